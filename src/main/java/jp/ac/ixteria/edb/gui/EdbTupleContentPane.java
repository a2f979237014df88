/*
 * Builds the Content panel of a tuple editor, with one EdbColumnPane per non-obsoleted column of
 * the tuple's table, each laid out as a label and an editing panel on its own grid row.
 * remakeTopColumnPanes must run before show, collect or redraw have anything to work on. collect
 * asks every pane to gather its value, and a change reported by any pane makes the owning editor
 * re-collect and refresh.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.GridBagConstraints;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.border.TitledBorder;

import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTuple;

public class EdbTupleContentPane extends EdbEditorUnit {
  private EdbPanel myPanel;
  EdbPanel getPanel() {
    return myPanel;
  }
  private javax.swing.border.TitledBorder panelTitleBorder;
  
  EdbTupleContentPane(EdbEditor e) {
    super(e);

    myPanel = new EdbPanel();
    myPanel.setBorder(panelTitleBorder = EdbGUI.createTitledEtchedBorder("Content",EdbGUI.MENU_FONT));
    myPanel.addMouseListener(this);
  }
  
  // ## Panel管理
  void show() {
    myPanel.removeAll();
    // Row numbers start at 1 and advance for every pane, shown or hidden, so each column keeps a
    // fixed row.
    int y = 1;
    Iterator iter = topChildren.iterator();
    while(iter.hasNext()) {
      EdbColumnPane cobj = (EdbColumnPane)iter.next();
      if(cobj.toBeShown()) {
        myPanel.add(y,0,cobj.getLabel(),GridBagConstraints.NORTHEAST);
        myPanel.add(y,1,1,1.0,cobj.getPanel());
        cobj.show();
      }
      y++;
    }
    myPanel.revalidate();
  }
  
  // ## クラスラベルによるカラムの階層構造の構築
  ArrayList topChildren = new ArrayList(); // 各Children
  
  //  各カラムに対応するコンポーネントを作成
  //    リストで返す
  private ArrayList makeColumnPanes(Object parent,EdbDatum datum,EdbColumn columns) {
    ArrayList children = new ArrayList();
    if(columns == null) return(children);
    
    //全カラムについてループ
    for(EdbColumn ci = columns;ci != null;ci = ci.next()) {
      // 陳腐化ラベルを処理
      if(ci.isObsoleted()) continue;
      //　この値に対応するコンポーネント(EdbColumnPane)の生成
      EdbColumnPane cobj = new EdbColumnPane(this,datum,ci);
      children.add(cobj);
    }
    return(children);
  }
  
  void remakeTopColumnPanes(EdbTuple tuple) {
    // With no tuple, the title is reset and the list emptied, so a later show clears the panel.
    if(tuple == null) {
      panelTitleBorder.setTitle("Content");
      topChildren = new ArrayList();
      return;
    }
    else {
      panelTitleBorder.setTitle("Content【" + tuple.getTable().makeCaption() + "】");
      // The tuple is mapped before its panes are built, and top-level panes get a null datum.
      tuple.mapping();
      topChildren = makeColumnPanes(this,null,tuple.getTable().getFirstColumn());
    }
  }
  
  // ## 値の抽出
  void collect() {
    if(topChildren == null) return;
    Iterator iter = topChildren.iterator();
    while(iter.hasNext()) {
      EdbColumnPane cobj = (EdbColumnPane)iter.next();
      cobj.collect();
    }
  }

  // ## 再描画
  public void redraw(boolean all) {
    if(topChildren == null) return;
    Iterator iter = topChildren.iterator();
    while(iter.hasNext()) {
      EdbColumnPane cobj = (EdbColumnPane)iter.next();
      cobj.redraw(all);
    }
    // The grid is rebuilt only after every pane has redrawn.
    show();
  }
  
  
  // ## 以下，マウスやフォーカスの切り替えによる変更
  public void editorOwnerObjectChanged(Object o) {
    // Any change in a column pane triggers the editor's re-collect, recolour and similarity
    // update.
    getEditor().editorInnovate();
  }
  public void editorOwnerDuplicateObject(Object o) {
  }
  public void editorOwnerRemoveObject(Object o) {
  }
  // o のあとの columnpane にフォーカスを移す
  public boolean editorOwnerRotateFocus(Object o) {
    int idx = 0;
    // If o is not a column pane, focus goes to the first pane. An o missing from the list gives
    // indexOf -1, so idx is 0 and also the first pane. With panes A, B, C and o=A, focus goes to
    // B. When o is the last pane, idx equals the size and false is returned.
    if(o != null && o instanceof EdbColumnPane) {
      idx = topChildren.indexOf(o) + 1;
    }
    int size = topChildren.size();
    for(int i=idx;i<size;i++) {
      EdbColumnPane cobj = (EdbColumnPane)topChildren.get(i);
      return(cobj.editorOwnerRotateFocus(null));
    }
    return(false);
  }
  
  public void mouseClicked(MouseEvent e) {
    // Clicking empty panel space ends the current edit by registering no editor object.
    getEditor().registEditorObject(null);
  }
  public void mousePressed(MouseEvent e) {
  }
  public void mouseReleased(MouseEvent e) {
  }
  public void mouseEntered(MouseEvent e) {
  }
  public void mouseExited(MouseEvent e) {
  }
}
