/*
 * Integer field for a time in minutes with the unit shown as a suffix. The minimum is 0, and
 * values of 60 or more also get an hours-and-minutes remark.
 */
package jp.ac.ixteria.edb.gui;

/**
 *単位時間(分)用にIntegerを拡張
 */
public class EdbMinuteObject extends EdbIntegerObject {
    
    EdbMinuteObject(EdbEditorOwner eo,String tit,String text){
	this(eo,tit,"",text);
    }
    EdbMinuteObject(EdbEditorOwner eo,String tit,String pre,String text){
        super(eo,tit,pre,text,"分");
	// Replaces the inherited lower bound with 0, and createEditor passes the bound on to the
	// editor.
	vmin=0;
    }

    //単位時間(分)のエディタ
    static class MinuteEditor extends IntegerEditor{
        MinuteEditor(EdbEditorOwner eo,String tit,String pre,int v,int vmin,int vmax,String post){
            super(eo,tit,pre,v,vmin,vmax,post);
    	}
    
        void updateComment() {
	    int m = integerModel.getNumber().intValue();
	    // The remark is added only for an in-range value of at least 60, e.g. 135 gives 2 hours
	    // and 15 minutes.
	    if(vmin<=m && m<=vmax && m>=60){
		postfixLabel.setText(postfix+" ("+(m/60)+"時間"+(m%60)+"分"+")");
	    }else{
		postfixLabel.setText(postfix);
	    }
	}
    }

    protected String makeComment(int v){
        // Returns an empty string below 60; 60 gives 1 hour and 0 minutes.
        return v>=60?" ("+(v/60)+"時間"+(v%60)+"分"+")":"";
    }

    protected void createEditor(){  //EdbIntegerObjectのものと差し替えている
        integerEditor=new MinuteEditor(editorOwner,title,prefix,myInteger,vmin,vmax,postfix);
    }

}
