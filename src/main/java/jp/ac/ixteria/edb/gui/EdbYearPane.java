/*
 * Integer pane for years from 0 to 9999 with the unit "年", annotated with the Japanese era year of
 * April 1 of that year.
 */
package jp.ac.ixteria.edb.gui;

import jp.ac.ixteria.edb.EdbDate;

// 和暦表記をともなうIntegerPane
public class EdbYearPane extends EdbIntegerPane {
    EdbYearPane(EdbEditorOwner eo,String tit,String text) {
        this(eo, tit, "", text);
    }
    EdbYearPane(EdbEditorOwner eo,String tit,String pre,String text) {
        super(eo, tit, pre, text, "\u5e74");
	vmin=0;
	vmax=9999;
    }
    static class YearEditor extends IntegerEditor {
	YearEditor(EdbEditorOwner eo,String tit,String pre,int v,int vmin,int vmax,
		   String post) {
	    super(eo,tit,pre,v,vmin,vmax,post);
	}
	void updateComment() {
	    int y=integerModel.getNumber().intValue();
	    // The editor annotates only years within vmin..vmax; outside it shows the unit alone.
	    if(vmin<=y && y<=vmax)
		postfixLabel.setText(postfix+" ("+new EdbDate(y,4,1).toJEraYearString()+")");
	    else
		postfixLabel.setText(postfix);
	}
    }
    /**
     * Year 0 or below gives an empty comment; otherwise, for example, " (" plus the era string
     * ")".
     */
    protected String makeComment(int y) {
	if(y>0) return " ("+new EdbDate(y,4,1).toJEraYearString()+")";
	return "";
    }
    protected void createEditor() {
	integerEditor=new YearEditor(editorOwner, title, prefix, myInteger, vmin, vmax, postfix);
    }
}
