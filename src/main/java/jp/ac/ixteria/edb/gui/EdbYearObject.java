/*
 * An integer object for years, limited to 0–9999 with the postfix "年". Both its display comment
 * and its editor's live comment show the Japanese era year of April 1 of the value.
 */
package jp.ac.ixteria.edb.gui;

import jp.ac.ixteria.edb.EdbDate;

/**
 * 年を表す整数のオブジェクト
 * 値の範囲は0〜9999で、和暦のコメントを付けて表示する。
 */
@SuppressWarnings("serial")
public class EdbYearObject extends EdbIntegerObject 
{

    ////////////////////////////////////////////////////////////////
    //コンストラクタ
    EdbYearObject(EdbEditorOwner eo,String tit,String text){
        this(eo,tit,"",text);
    }
    EdbYearObject(EdbEditorOwner eo,String tit,String pre,String text){
        super(eo,tit,pre,text,"年");
        // The bounds are set after super() and passed on when createEditor builds the editor.
        vmin=0;
        vmax=9999;
    }

    ////////////////////////////////////////////////////////////////
    //年の入力用Editor
    ////////////////////////////////////////////////////////////////
    static class YearEditor extends IntegerEditor
    {
        YearEditor(EdbEditorOwner eo,String tit,String pre,int v,int vmin,int vmax,String post){
            super(eo,tit,pre,v,vmin,vmax,post);
        }

        //現在の数値から和暦のコメントを生成する。
        @Override
        void updateComment(){
            // Runs on every value change; a value outside vmin..vmax shows just the postfix.
            int y=integerModel.getNumber().intValue();
            if (vmin<=y && y<=vmax){
                // April 1 of the year is used, so the era shown is the one in effect on that day.
                postfixLabel.setText(postfix
                                     +" ("+new EdbDate(y,4,1).toJEraYearString()+")");
            }
            else postfixLabel.setText(postfix);
        }
    }

    //yearパラメータからコメントを作製する。
    @Override
    protected String makeComment(int y){
        // Year 0 is accepted by the range, but it gets no era comment.
        if (y>0){ return " ("+new EdbDate(y,4,1).toJEraYearString()+")"; }
        return "";
    }
    @Override
    protected void createEditor(){
        integerEditor=new YearEditor(editorOwner,title,prefix,myInteger,vmin,vmax,postfix);
    }
}
