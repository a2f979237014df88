/*
 * A text object holding a URL: when it is not editable, a click that isSimpleButton1Click2 accepts
 * opens its text through EdbFile.openURL, and every other click, and every click while editable,
 * goes to the text object's own handling.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.event.MouseEvent;

import jp.ac.ixteria.edb.EdbFile;

/**
 * URL参照オブジェクト
 * <P>
 * 編集中でなければ、DoubleクリックでURLを開く
 */
@SuppressWarnings("serial")
public class EdbURLObject extends EdbTextObject
{
    //////////////////////////////////////////////////////////////
    //コンストラクタ
    EdbURLObject(EdbEditorOwner eo,String tit,String text){
        // Both shorter constructors chain to the full one, using empty prefix and postfix and para
        // false.
        this(eo,tit,"",text,"");
    }
    EdbURLObject(EdbEditorOwner eo,String tit,String pre,String text,String post){
        this(eo,false,tit,pre,text,post);
    }
    EdbURLObject(EdbEditorOwner eo,boolean para,String tit,String pre,String text,String post){
        super(eo,para,tit,pre,text,post);
    }
    
    //////////////////////////////////////////////////////////////
    //ダブルクリックのURL起動 
    @Override
    public void mouseClicked(MouseEvent e){
        // In edit mode clicks must keep their editing behaviour, so no URL is opened.
        if (isEditable()){
            super.mouseClicked(e);
        }
        else{
            if (isSimpleButton1Click2(e)){
                EdbFile.openURL(getEDB(),getText());
            }
            else{
                super.mouseClicked(e);
            }
        }
    }
}
