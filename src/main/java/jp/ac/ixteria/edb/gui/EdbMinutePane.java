/*
 * Integer pane for a number of minutes, with the "分" suffix and a lower bound of 0; values of 60
 * or more get an hours-and-minutes comment.
 */
package jp.ac.ixteria.edb.gui;

/**
 * 分単位の時間を指定するパーツ<br>
 * 特殊な整数を指定するpane
 */
public class EdbMinutePane extends EdbIntegerPane{

  EdbMinutePane(EdbEditorOwner eo,String tit,String text) { this(eo,tit,"",text); }
  EdbMinutePane(EdbEditorOwner eo,String tit,String pre,String text) {
    super(eo,tit,pre,text,"分");
    // Set after super(...) so the minimum becomes 0.
    vmin=0;
  }

  /**
   * 分単位の時間を指定するエディタ<br>
   * 特殊な整数を指定するパネル
   */
  static class MinuteEditor extends IntegerEditor {
    MinuteEditor(EdbEditorOwner eo,final String tit,final String pre,int v,int vmin,int vmax,String post) {
      super(eo,tit,pre,v,vmin,vmax,post);
    }
    void updateComment() {
      int m=integerModel.getNumber().intValue();
      // Adds the comment only for in-range values of at least 60; for example, 135 shows
      // "(2時間15分)".
      if(vmin<=m&&m<=vmax&&m>=60)
	postfixLabel.setText(postfix+" ("+(m/60)+"時間"+(m%60)+"分"+")");
      else
	postfixLabel.setText(postfix);
    }
  }

  protected String makeComment(int v) {
    // 59 gives "", and 60 gives " (1時間0分)".
    if(v>=60)
      return " ("+(v/60)+"時間"+(v%60)+"分"+")";
    else
      return "";
  }

  protected void createEditor() {
    // Builds the minute editor from the pane's current value, bounds and labels.
    integerEditor=new MinuteEditor(editorOwner,title,prefix,myInteger,vmin,vmax,postfix);
  }
}
