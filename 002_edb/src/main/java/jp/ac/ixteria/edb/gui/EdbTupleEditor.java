/*
 * Edits one tuple in a vertical split pane: the upper part holds a caption and a body with the
 * base and content editors, and the lower part holds a resemblance view. setTuple installs a
 * tuple, keeps a duplicate as originalTuple, and rebuilds the sub-editors later on the Swing event
 * thread. Sub-editors report changes through editorInnovate, which marks the editor innovated,
 * recolours the background and notifies the browser. getTuple pulls edited values back from the
 * content editor, and isModified compares that tuple's XML with the saved duplicate. Text dropped
 * while editing is collected into a Candidate panel, which is created on demand and removed when
 * editing ends.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTuple;

/**
 *  タプルを編集するためのGUIオブジェクトを表すクラスです．
 */
public class EdbTupleEditor implements EdbEditor {

    /*==============================================================================
     * データ
     *==============================================================================*/

    EdbTuple originalTuple = null;
    /**
     * currentTuple is the live tuple that the content editors write into; originalTuple is a
     * duplicate taken in setTuple and serves as the baseline for isModified.
     */
    EdbTuple currentTuple = null;

    /*==============================================================================
     * ユーザインターフェース部品
     *==============================================================================*/

    // Caption panel
    EdbCaptionObject caption;

    /**
     * base and content stay null until makeContent runs on the first setTuple or setCaptionVisible
     * call.
     */
    EdbBaseObject base;
    EdbTupleContentObject content;

    /**
     * candidateSP is non-null only while the Candidate panel is attached; addCandidateString
     * creates it together with ecp, and setEditting(false) detaches it.
     */
    JScrollPane candidateSP;
    EdbCopyPanel ecp;
    EdbTupleResemblancePane resemblance;

    /*==============================================================================
     * このユーザインターフェース部品の構造
     *     
     * mainPanel
     *   tuplePane
     *     caption.getPanel()
     *     tupleBodyPane
     *       base.getPanel()
     *       content.getPanel()
     *   resemblanceSP
     *     resemblance.getPanel()
     *     
     *==============================================================================*/

    private JPanel tupleBodyPane;
    private JScrollPane tupleSP;
    private JScrollPane resemblanceSP;
    private JSplitPane mainPanel;
    private JPanel tuplePane;

    EdbTupleEditor(EdbBrowser b) {
	browser = b;
	caption = new EdbCaptionObject(getBrowser(),null);
	tupleBodyPane = new JPanel(new GridBagLayout());
	resemblance = new EdbTupleResemblancePane(getEditor());
	originalTuple = (currentTuple != null ? currentTuple.duplicate() : null);
	tupleSP = new JScrollPane(tupleBodyPane);
	tupleBodyPane.setOpaque(false);
	tupleSP.setOpaque(false);
	tupleSP.getViewport().setOpaque(false);
	resemblanceSP = new JScrollPane(resemblance.getPanel());
	tuplePane = new JPanel(new BorderLayout());
	tuplePane.add(caption.getPanel(),BorderLayout.NORTH);
	tuplePane.add(tupleSP,BorderLayout.CENTER);
	mainPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT,tuplePane,resemblanceSP);
	// The initial divider position is in pixels; setTuple and show later replace it with the
	// proportional 0.9 position.
	mainPanel.setDividerLocation(512);
	// ドラッグアンドドロップ
	new DropTarget(tuplePane,new TextDropListener());
    }

    JComponent getPanel() {
	return mainPanel;
    }

    /**
     *  ドラッグアンドドロップを処理するリスナです．
     */
    public class TextDropListener implements DropTargetListener {

	/**
	 * The tuple area turns light gray only while editing and only when the drag offers at least
	 * one text flavor.
	 */
	public void dragEnter(DropTargetDragEvent dtde) {
	    if (!isEditting()) return;
	    DataFlavor[] flavors = dtde.getCurrentDataFlavors();
	    try {
		for (int i = 0;i < flavors.length;i++) {
		    if (flavors[i].isFlavorTextType()) {
			tuplePane.setBackground(Color.LIGHT_GRAY);
			return;
		    }
		}
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
        }

	public void dragOver(DropTargetDragEvent dtde) { }
	public void dropActionChanged(DropTargetDragEvent dtde) { }

	public void dragExit(DropTargetEvent dte) {
	    if (!isEditting()) return;
	    // This restores the colour that decideBgc last chose for the current state.
	    tuplePane.setBackground(bgc);
	}

	public void drop(DropTargetDropEvent dtde) {
	    // The highlight is cleared first so that it does not remain when the drop is rejected.
	    tuplePane.setBackground(bgc);
	    if (!isEditting()) {
		dtde.rejectDrop();
		return;
	    }
	    try {
		Transferable tr = dtde.getTransferable();
		DataFlavor[] flavors = tr.getTransferDataFlavors();
		for (int i = 0;i < flavors.length;i++) {
		    // Only the first serialized-object flavor is tried. The drop is accepted as a copy and
		    // completes successfully only when the data is a String, which becomes a candidate;
		    // any other object ends the drop as failed without trying further flavors.
		    if (flavors[i].isFlavorSerializedObjectType()) {
			dtde.acceptDrop(DnDConstants.ACTION_COPY);
			Object o = tr.getTransferData(flavors[i]);
			if (o instanceof String) {
			    EdbTupleEditor.this.addCandidateString((String)o);
			    dtde.dropComplete(true);
			} else {
			    dtde.dropComplete(false);
			}
			return;
		    }
		}
		// This is reached when no offered flavor is a serialized object type.
		dtde.rejectDrop();
	    } catch (Exception ex) {
		ex.printStackTrace();
		dtde.rejectDrop();
	    }
	}
    }

    /*==============================================================================
     * 状態管理
     *==============================================================================*/

    // 編集中状態かどうか
    private boolean editting = false;

    public void setEditting(boolean v) {
	editting = v;
	// Leaving edit mode removes the Candidate panel and revalidates so the layout closes the gap;
	// entering edit mode leaves an existing panel in place.
	if (candidateSP != null && !editting) {
	    tuplePane.remove(candidateSP);
	    candidateSP = null;
	    tuplePane.revalidate();
	}
	// Without a tuple, neither the background nor the browser is updated.
	if (currentTuple == null) return;
	bgc = decideBgc(currentTuple);
	setBgc(bgc);
	browser.editorStateChanged(this);
    }

    public boolean isEditting() {
	return editting;
    }

    /*==============================================================================
     * オーナーのインターフェース
     *==============================================================================*/

    EdbBrowser browser;

    public EdbBrowser getBrowser() {
	return browser;
    }

    public EDB getEDB() {
	return browser.edb;
    }

    public EdbObject getObject() {
	return currentTuple;
    }

    public int getEID() {
	// 0 is returned when no tuple is loaded.
	if (currentTuple != null) return currentTuple.getEID();
	return 0;
    }

    /*==============================================================================
     * 各EDBオブジェクトでの編集状態管理
     *==============================================================================*/

    /** EDBオブジェクトエディタを保持します．
     */
    EdbEditorObject editorObject = null;

    /** EDBオブジェクトエディタを登録します．
     */
    public void registEditorObject(EdbEditorObject eo) {
	// Registering the same object again does nothing. Otherwise the previous object's edit is
	// ended first, and if endEdit reports a change the editor is marked innovated. The new object
	// becomes current only when its startEdit agrees, and its panel is then scrolled into view;
	// passing null, or a refusal, returns focus to the browser.
	if (editorObject == eo) return;
	if (editorObject != null) {
	    if (editorObject.endEdit()) editorInnovate();
	    editorObject = null;
	}
	if (eo != null && eo.startEdit()) {
	    editorObject = eo;
	    eo.getPanel().scrollRectToVisible(eo.getPanel().getBounds(null));
	} else {
	    getBrowser().requestFocus();
	}
    }

    public void editorOwnerObjectChanged(Object c) {
    }
    public void editorOwnerDuplicateObject(Object c) {
    }
    public void editorOwnerRemoveObject(Object c) {
    }
    public boolean editorOwnerRotateFocus(Object c) {
	return false;
    }

    public void editorInnovate() {
	// The flag is set before getTuple so that getTuple collects the edited values from the content
	// editor.
	innovated = true;
	EdbTuple tuple = getTuple();
	bgc = decideBgc(tuple);
	setBgc(bgc);
	if (caption != null) {
	    // A missing tuple is passed on as null.
	    caption.setTuple(currentTuple == null ? null : currentTuple.duplicate());
	    if (caption.isVisible()) caption.show();
	}
	// resemblance gets the live tuple here, whereas setTuple passes it a duplicate.
	resemblance.setTuple(tuple);
	browser.editorStateChanged(this);
    }

    /**
     * Colour precedence: no tuple gives white. While editing, a tuple with an invalid EID or a
     * modified tuple gives MODIFIED_COLOR, and an unmodified one gives EDITTING_COLOR. Outside
     * editing, an unavailable tuple is light gray and any other tuple is white.
     */
    private Color decideBgc(EdbTuple tuple) {
	Color c = Color.white;
	if (tuple == null) {
	} else if (isEditting()) {
	    if (!tuple.EIDisValid()) c = EdbGUI.MODIFIED_COLOR;
	    else c = (isModified() ? EdbGUI.MODIFIED_COLOR : EdbGUI.EDITTING_COLOR);
	} else if (!tuple.getAvailable()) {
	    c = Color.LIGHT_GRAY;
	} else {
	    c = Color.WHITE;
	}
	return c;
    }

    public EdbEditor getEditor() {
	return this;
    }

    private boolean innovated = false;

    // 最後に取得したタプルの状態と最後に変更があった（取得された）タプルの状態を比較します．
    public boolean isModified() {
	// Nothing counts as changed until editorInnovate has run after setTuple. A tuple without a
	// valid EID counts as modified. Otherwise the flag is recomputed from an XML comparison, so
	// undoing every edit clears innovated again, and later getTuple calls stop collecting.
	if (!innovated) return false;
	String originalXML = (originalTuple != null ? originalTuple.makeXML().toString() : "");
	EdbTuple myTuple = getTuple();
	if (!myTuple.EIDisValid()) return true;
	String edittingXML = myTuple.makeXML().toString();
	innovated = !originalXML.equals(edittingXML);
	return innovated;
    }

    private Color bgc = Color.WHITE;

    private void setBgc(Color c) {
	// The colour is stored in bgc so that dragExit and drop can restore it after the drag
	// highlight.
	bgc = c;
	tuplePane.setBackground(bgc);
    }

    /*==============================================================================
     * マウス
     * ・フォーカス移動の為の痩身
     *==============================================================================*/

    public void mouseClicked(MouseEvent e) {
	// A click on the editor background ends any object edit that is in progress.
	registEditorObject(null);
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /*==============================================================================
     * タプル編集
     *==============================================================================*/

    boolean contentMade;

    void makeContent() {
	// This runs once per editor, and later tuples reuse the same base and content objects; the
	// caption is hidden when the body is built.
	if (contentMade) return;
	base = new EdbBaseObject(getEditor(),null,null);
	caption.setVisible(false);
	content = new EdbTupleContentObject(getEditor());
	EdbGUI.addGridBag(tupleBodyPane,0,0,1.0,base.getPanel());
	EdbGUI.addGridBag(tupleBodyPane,1,0,1.0,content.getPanel());
	EdbGUI.addGridBagDummy(tupleBodyPane,2,0,new JLabel(""));
	contentMade = true;
    }

    // 引数のタプルを表示します．編集中の値は失われるので，その点は注意してください．
    void setTuple(EdbTuple tuple) {
	// innovated is reset before decideBgc, so the colour is computed as for an unmodified tuple.
	innovated = false;
	bgc = decideBgc(tuple);
	makeContent();
	setBgc(bgc);
	currentTuple = tuple;
	// The duplicate taken here is the baseline that isModified compares against.
	originalTuple = (currentTuple != null ? currentTuple.duplicate() : null);
	// UI更新
	final EdbTuple t = currentTuple;
	// The rebuild is deferred to the Swing event thread; until it runs, the panels still show the
	// previous tuple's editors.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    if (t != null) {
			content.remakeTopColumnObjects(t);
			caption.setTuple(t.duplicate());
			base.setBase(t.getTable(),t.getBase());
			resemblance.setTuple(t.duplicate());
		    } else {
			content.remakeTopColumnObjects(null);
			caption.setTuple(null);
			base.setBase(null,null);
		    }
		    caption.show();
		    base.show();
		    content.show();
		    resemblance.show();
		    // 0.9 places the divider at 90% of the split height, which leaves a tenth for the
		    // resemblance view.
		    mainPanel.setDividerLocation(EdbTupleEditor.DEFAULT_DIVIDER_RATIO);
		    mainPanel.revalidate();
		    if (candidateSP != null && ecp != null) ecp.refresh();
		}
	    });
    }

    void setCaptionVisible(boolean v) {
	if (!contentMade) makeContent();
	caption.setVisible(v);
    }

    public void setTupleAvailable(boolean a) {
	if (currentTuple != null) {
	    // Availability is written on the tuple's base, and editorInnovate then records the change
	    // and recolours; for example, an unavailable tuple outside edit mode turns light gray.
	    currentTuple.getBase().setAvailable(a);
	    editorInnovate();
	}
    }

    public boolean getTupleAvailable() {
	if (currentTuple != null) {
	    return currentTuple.getAvailable();
	}
	// false is returned when no tuple is loaded.
	return false;
    }

    // ユーザインターフェースで変更されたデータ値を回収します．
    public EdbTuple getTuple() {
	// Values are collected only after a change has been reported, so an untouched tuple is
	// returned exactly as it was loaded.
	if (innovated && content != null) content.collect();
	return currentTuple;
    }

    static final double DEFAULT_DIVIDER_RATIO = 0.9;

    // 画面構成を変更します．
    public void show() {
	mainPanel.setDividerLocation(DEFAULT_DIVIDER_RATIO);
	mainPanel.revalidate();
	if (candidateSP != null && ecp != null) {
	    ecp.refresh();
	    Dimension d = candidateSP.getSize();
	    // A candidate area shorter than 64 pixels is enlarged to 128 pixels and keeps its width.
	    if (d.getHeight() < 64) candidateSP.setSize(new Dimension((int)d.getWidth(),128));
	}
    }

    public void addCandidateString(String s) {
	// The Candidate panel is created on the first string and attached below the tuple body; later
	// strings are appended to the same panel.
	if (candidateSP == null) {
	    ecp = new EdbCopyPanel(getEDB(),tuplePane);
	    candidateSP = new JScrollPane(ecp);
	    candidateSP.setPreferredSize(new Dimension(512,128));
	    candidateSP.setBorder(BorderFactory.createTitledBorder(
		    BorderFactory.createEtchedBorder(),"Candidate"));
	    tuplePane.add(candidateSP,BorderLayout.SOUTH);
	    candidateSP.setOpaque(false);
	    candidateSP.getViewport().setOpaque(false);
	    ecp.setScroll(candidateSP);
	}
	ecp.addMessage(s);
    }
}
