/*
 * Text pane whose text is opened as a URL by a qualifying click while it is not editable; all
 * other clicks go to EdbTextPane.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.event.MouseEvent;

import jp.ac.ixteria.edb.EdbFile;

// TextPaneをURLとして扱う版
public class EdbURLPane extends EdbTextPane {
    EdbURLPane(EdbEditorOwner eo,String tit,String text) { this(eo,tit,"",text,""); }
    EdbURLPane(EdbEditorOwner eo,String tit,String pre,String text,String post) {
	this(eo,false,tit,pre,text,post);
    }

    EdbURLPane(EdbEditorOwner eo,boolean para,String tit,String pre,String text,String post) {
	super(eo,para,tit,pre,text,post);
    }
    
    public void mouseClicked(MouseEvent e) {
	if(!isEditable() && isSimpleButton1Click2(e)) {
	    EdbFile.openURL(getEDB(),getText());
	} else super.mouseClicked(e);
    }
}
