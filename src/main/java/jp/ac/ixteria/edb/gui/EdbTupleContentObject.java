/*
 * Builds and lays out one column editor for each non-obsolete column of a tuple's table and keeps
 * them in topChildren. remakeTopColumnObjects replaces that list and retitles the border with the
 * table caption. show lays the list out as label and panel pairs, and collect asks each column
 * editor to write its value back. Change notices from children are forwarded to the owning
 * editor's editorInnovate. remakeTopColumnObjects only rebuilds the list, so show must be called
 * afterwards to display it.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTuple;

/**
 *  値List編集のためのGUIオブジェクトのまとまりを表すクラスです．
 */
public class EdbTupleContentObject extends EdbEditorUnit {

    /*==============================================================================
     * パネル
     *==============================================================================*/

    private JPanel myPanel;
    private TitledBorder panelTitleBorder;

    /*==============================================================================
     * 子要素
     *==============================================================================*/

    public void editorOwnerObjectChanged(Object c) {
	getEditor().editorInnovate();
    }
    public void editorOwnerDuplicateObject(Object c) {
    }
    public void editorOwnerRemoveObject(Object c) {
    }

    /** このオブジェクト内の子オブジェクトにフォーカスを移動します．
     *  @param c このメソッドを呼び出した呼び出し元の子オブジェクト
     *  @return このオブジェクト内でフォーカスが移動するなら真を返します．
     */
    public boolean editorOwnerRotateFocus(Object c) {
	int idx = 0;
	// The search starts at the child after c when c is a column editor, and otherwise at the first
	// child; a column editor not in the list gives indexOf -1, so idx becomes 0. Focus goes to
	// that one child and its answer is returned, and with no child at or after idx the result is
	// false.
	if (c != null && c instanceof EdbColumnObject) idx = topChildren.indexOf(c)+1;
	for (int i = idx;i < topChildren.size();i++) {
	    EdbColumnObject cobj = (EdbColumnObject)topChildren.get(i);
	    return cobj.editorOwnerRotateFocus(null);
	}
	return false;
    }

    /*==============================================================================
     * EdbEditorUnit: override
     *==============================================================================*/

    JPanel getPanel() {
	return myPanel;
    }

    /*==============================================================================
     * このオブジェクトの構造
     * 
     * topChildren
     * \ [0] EdbColumnObject
     * \ [1] EdbColumnObject
     * \ [2] EdbColumnObject
     * ...
     * 
     *==============================================================================*/

    EdbTupleContentObject(EdbEditor e) {
	super(e);
	myPanel = new JPanel(new GridBagLayout());
	myPanel.setOpaque(false);
	myPanel.setBorder(panelTitleBorder = BorderFactory.createTitledBorder(
		BorderFactory.createEtchedBorder(),"Content"));
	// Clicks on the panel background reach the mouseClicked handler below.
	myPanel.addMouseListener(this);
    }

    void show() {
	// The panel is cleared and refilled from topChildren on every call, with a counter starting at
	// 1 passed to addGridBag for each child, so it matches the latest list.
	myPanel.removeAll();
	int y = 1;
	Iterator iter = topChildren.iterator();
	while (iter.hasNext()) {
	    EdbColumnObject cobj = (EdbColumnObject)iter.next();
	    EdbGUI.addGridBag(myPanel,y,0,cobj.getLabel(),GridBagConstraints.NORTHEAST);
	    EdbGUI.addGridBag(myPanel,y,1,1,1.0,cobj.getPanel());
	    cobj.show();
	    y++;
	}
	myPanel.revalidate();
    }

    ArrayList topChildren = new ArrayList();

    /**
     * Obsoleted columns are skipped, and a null column list yields an empty list.
     */
    private ArrayList makeColumnObjects(Object parent,EdbDatum datum,ArrayList columns) {
	ArrayList children = new ArrayList();
	if (columns == null) return children;
	Iterator iter = columns.iterator();
	while (iter.hasNext()) {
	    EdbColumn ci = (EdbColumn)iter.next();
	    if (ci.isObsoleted()) continue;
	    EdbColumnObject cobj = new EdbColumnObject(this,datum,ci);
	    children.add(cobj);
	}
	return children;
    }

    void remakeTopColumnObjects(EdbTuple tuple) {
	if (tuple == null) {
	    panelTitleBorder.setTitle("Content");
	    topChildren = new ArrayList();
	} else {
	    // For example, a table whose caption is X gets the title Content【X】.
	    panelTitleBorder.setTitle("Content【"+tuple.getTable().makeCaption()+"】");
	    // mapping runs on the tuple before the column editors are built from the table's column
	    // list, which is first copied into a new ArrayList.
	    tuple.mapping();
	    topChildren = makeColumnObjects(this,null,new ArrayList(tuple.getTable().getColumnList()));
	}
    }

    // ユーザインターフェースで変更されたデータ値を回収します．
    void collect() {
	// EdbTupleEditor.getTuple calls this only after a change has been reported.
	if (topChildren == null) return;
	Iterator iter = topChildren.iterator();
	while (iter.hasNext()) {
	    EdbColumnObject cobj = (EdbColumnObject)iter.next();
	    cobj.collect();
	}
    }

    /*==============================================================================
     * マウス
     * ・フォーカス移動の為の痩身
     *==============================================================================*/

    public void mouseClicked(MouseEvent e) {
	// A click on the content background ends the current object edit through the owning editor.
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
