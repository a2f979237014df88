/*
 * Shows a permission as prefix text, the permission text itself and postfix text inside one white
 * panel. While the editor is editing, the value can be changed from a popup opened on the
 * permission text, or by dropping another EdbPermissionPane onto the panel. The pane is also its
 * own drag payload: a copy drag hands over this object, and the receiving pane reads its
 * getPermission(). A popup choice or a drop ends with editorObjectNotifyChanged followed by
 * editorObjectInnovateEditor. The label text is set only by show(), which rebuilds it from myPerm
 * and myLast, so setPermission alone leaves the old text on screen.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import jp.ac.ixteria.edb.EdbPermission;

/**
 * 利用範囲表示パネル (マウス右ボタン選択で権限変更可能)
 */
public class EdbPermissionPane
    extends EdbEditorUnit
    implements MouseListener, ActionListener, DragSourceListener, DragGestureListener, Transferable
{
    // 利権情報
    /**
     * 利権情報
     */
    protected int myPerm = 0;
    /**
     * 利権情報
     */
    protected boolean myLast = false;

    /**
     * 編集可能性変数
     */
    protected boolean editable = true;

    // GUI部品

    /**
     * 表示パネル
     */
    protected EdbPanel panel;
    /**
     * パネルを得る
     */
    protected EdbPanel getPanel() { return panel; }

    /**
     * 前段表示文字列
     */
    protected EdbLabel prefix;

    /**
     * 利権表示ラベル
     */
    protected EdbLabel label;

    /**
     * 後段表示文字列
     */
    protected EdbLabel postfix;

    /**
     * 利権表示パネル
     * @param pre 利権表示前段文字列
     * @param perm 利権情報
     * @param last 利権情報
     * @param post 利権表示後段文字列
     */
    EdbPermissionPane(EdbEditorOwner eo, String pre, int perm, boolean last, String post) {
	super(eo);
        myPerm = perm;
        myLast = last;
        panel = new EdbPanel(Color.WHITE);
        panel.setBorder(EdbGUI.etchedBorder);
	panel.add(0, 0, prefix = new EdbLabel(pre));
	// The permission label starts empty and gets its text only when show() runs.
	panel.add(0, 1, label = new EdbLabel());
	panel.add(0, 2, postfix = new EdbLabel(post));
	// Only the permission label listens for the mouse, so the popup opens over the permission text
	// and not over the prefix or postfix.
	label.addMouseListener(this);
        EdbDnD.createDefaultDragGestureRecognizer(panel, DnDConstants.ACTION_COPY, this);
        // Recognizers on both the panel and the label let a drag start from either of them.
        EdbDnD.createDefaultDragGestureRecognizer(label, DnDConstants.ACTION_COPY, this);
	// Goes through the overridden setToolTipText, which sets the tip on the label, so the label
	// must already exist here.
	setToolTipText("範囲");
        // Only the outer panel accepts drops, handled by PermissionDropListener.
        new DropTarget(panel, new PermissionDropListener());
    }

    /**
     * ツールチップを設定
     */
    public void setToolTipText(String t) { label.setToolTipText(t); }

    /**
     * 利権文字列フォントを設定
     */
    public void setLabelFont(Font f) { label.setFont(f); }

    /**
     * 前後段文字列フォントを設定
     */
    public void setSubFont(Font f) { prefix.setFont(f); postfix.setFont(f); }

    /**
     * フォントを設定
     */
    public void setFont(Font f) { setLabelFont(f); setSubFont(f); }

    /**
     * 利権表示ラベルカラーを設定
     */
    public void setLabelFgc(Color c) { label.setForeground(c); }

    /**
     * 前後段文字列カラーを設定
     */
    public void setSubFgc(Color c) { prefix.setForeground(c); postfix.setForeground(c); }

    /**
     * 前景色を設定
     */
    public void setFgc(Color c) { setLabelFgc(c); setSubFgc(c); }

    // 表示更新通知設定

    /**
     * ActionListener (Not Used)
     */
    public void actionPerformed(ActionEvent e) {}

    /**
     * 利権変更を表示更新
     */
    private void notifyObjectChanged() {
	editorObjectNotifyChanged();
	editorObjectInnovateEditor();
    }

    // マウスイベント処理

    /**
     * クリック時処理未使用
     */
    public void mouseClicked(MouseEvent e) {}

    /**
     * popup menu処理
     * Note: ポップアップメニューを表示するmousePressed,mouseReleasedは
     * OS依存のトリガを持つことが多いので，どちらでもisPopupTriggerを呼び出
     * す必要有り．popupMakeで既設のポップアップメニューを削除すればトリ
     * ガが重複しても問題が起こらない．
     */
    private void mousePopupShow(MouseEvent e) {
	EdbEditor editor = getEditor();
	EdbBrowser browser = getBrowser();
	browser.popupMake(e);
	// Permission items are added only while the editor is editing; otherwise the popup shows only
	// what popupMake left in it.
	if (editor.isEditting())
	    EdbMenu.createPermissionSelector
		(browser.popupMenu, myPerm, myLast, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    Object co = e.getSource();
			    if (co instanceof EdbMenu.PermissionItem) {
				// Only myPerm is replaced by the chosen item's value; myLast keeps the value
				// passed to the constructor.
				myPerm = ((EdbMenu.PermissionItem)co).getValue();
				notifyObjectChanged();
			    }
			}
		    });
	browser.popupShow(e);
    }

    /**
     * マウスpressed時処理
     */
    public void mousePressed(MouseEvent e) {
	if (e.isPopupTrigger())
	    mousePopupShow(e);
    }

    /**
     * マウスreleased時処理
     */
    public void mouseReleased(MouseEvent e) {
	if (e.isPopupTrigger())
	    mousePopupShow(e);
    }

    /**
     * マウスカーソル変更
     */
    public void mouseEntered(MouseEvent e) { EdbCursor.setHandCursor(e); }

    /**
     * マウスカーソル変更
     */
    public void mouseExited(MouseEvent e) { EdbCursor.setNormalCursor(e); }

    /**
     * 表示
     */
    void show() {
	// The text depends on both values, so the same myPerm can show differently when myLast
	// differs.
	label.setText(EdbPermission.getString(myPerm, myLast));
    }

    /**
     * データを設定
     */
    public boolean setPermission(int perm) {
	// Stores the value without refreshing the label or notifying the editor, and always reports
	// true.
	myPerm = perm;
	return true;
    }

    /**
     * データを取得
     */
    public int getPermission() { return myPerm; }

    /**
     * 編集可能ですか？
     */
    boolean isEditable() {
	// Both the pane's own flag and the editor's editing state must allow it; drop handling checks
	// this before changing anything.
	return editable && editorOwner.getEditor().isEditting();
    }

    // DnD: Transferable

    public Object getTransferData(DataFlavor flavor) { return this; }
    public DataFlavor[] getTransferDataFlavors() {
        try {
            // The flavor names this class, so a drop target gets the pane object itself rather
            // than a copy of its value.
            return new DataFlavor[] { new DataFlavor(EdbPermissionPane.class, "EdbPermissionPane") };
        } catch (Exception e) { System.out.println(e); return null; }
    }
    /**
     * Answers true for any flavor, and getTransferData returns this pane whatever flavor is asked.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) { return true; }

    // DragGestureListener
    // このオブジェクトをDragさせる．
    // Drag元ならEn/Exit/drop処理なし．
    public void dragGestureRecognized(DragGestureEvent dge) {
        // Starts a copy drag with this pane as both the transferable and the drag-source listener.
        EdbDnD.startDrag(dge, DragSource.DefaultCopyDrop, label, this, this);
    }
    public void dragEnter(DragSourceDragEvent dsde) { }
    public void dragExit(DragSourceEvent dse) { }
    public void dragOver(DragSourceDragEvent dsde) { }
    public void dragDropEnd(DragSourceDropEvent dsde) { if (dsde.getDropSuccess()) {} }
    public void dropActionChanged(DragSourceDragEvent dsde) { }

    /**
     * DnDドラッグ要素のドロップ処理
     */
    public class PermissionDropListener implements DropTargetListener {
        /**
         * The panel is highlighted only when a drop could be accepted.
         */
        public void dragEnter(DropTargetDragEvent dtde) { if (isEditable()) panel.setSelected(true); }
        public void dragExit(DropTargetEvent dte) { if (isEditable()) panel.setSelected(false); }
        public void dragOver(DropTargetDragEvent dtde) {  }
        public void dropActionChanged(DropTargetDragEvent dtde) {}
        public void drop(DropTargetDropEvent dtde) {
            panel.setSelected(false);
            // The highlight is cleared first, so a rejected drop does not leave the panel marked.
            if (!isEditable()) { dtde.rejectDrop(); return; }
            try {
                Transferable tr = dtde.getTransferable();
                DataFlavor[] flavor = tr.getTransferDataFlavors();
                for (int i=0; i<flavor.length; i++) {
                    // The first non-remote flavor decides the outcome: if its data is an
                    // EdbPermissionPane the drop is accepted, otherwise it completes as failed
                    // without trying later flavors.
                    if ( !flavor[i].isFlavorRemoteObjectType()) {
                        Object o = tr.getTransferData(flavor[i]);
                        if (o instanceof EdbPermissionPane) {
                            dtde.acceptDrop(DnDConstants.ACTION_COPY);
                            EdbPermissionPane pobj = (EdbPermissionPane)o;
                            // Copies the source's value, so dragging a pane holding 3 onto this
                            // one sets myPerm to 3.
                            dropPermission(pobj.getPermission());
                            dtde.dropComplete(true);
                            return;
                        }
                        dtde.dropComplete(false);
                        return;
                    }
                }
                // Reached when every offered flavor is a remote-object type.
                dtde.rejectDrop(); return;
            } catch(Exception ex) {
                ex.printStackTrace();
                dtde.rejectDrop();
            }
        }
    }

    /**
     * ドロップされた利権を設定
     */
    private void dropPermission(int perm) {
	// Same steps as a popup choice: store the value, then notify and refresh the editor.
	setPermission(perm);
	editorObjectNotifyChanged();
	editorObjectInnovateEditor();
    }
}
