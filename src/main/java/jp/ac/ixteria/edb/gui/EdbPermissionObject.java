/*
 * Provides a permission chooser: a white bordered panel holds a prefix, a label with the text
 * EdbPermission.getString makes from myPerm and myLast, and a postfix. While the editor is
 * editing, the popup menu offers permission items built by EdbMenu.createPermissionSelector, and
 * choosing one stores its value and notifies the editor. The object is also its own drag source
 * and Transferable, so dragging the panel or label carries the object itself. Dropping another
 * permission object onto the panel copies its value when this object is editable. The label text
 * changes only when show is called.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;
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

import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.ac.ixteria.edb.EdbPermission;

/**
   <ja>
   e.lwB閲覧権限オブジェクト
   </ja>
   <en>
   Permission object on e.lwB
   </en>
*/
public class EdbPermissionObject extends EdbEditorUnit
implements MouseListener, ActionListener,
        DragSourceListener, DragGestureListener, Transferable {
    /**
     * The permission value, turned into text together with myLast by EdbPermission.getString.
     */
    protected int myPerm;
    /**
     * Within this class it is set only by the constructor, and it is passed to the menu selector
     * and to getString.
     */
    protected boolean myLast = false;
    protected boolean editable = true;

    protected JPanel panel; protected JPanel getPanel() { return panel; }
    protected JLabel prefix, label, postfix;
    EdbPermissionObject(EdbEditorOwner eo, String pre, int perm, boolean last, String post) {
        super(eo);
        myPerm = perm;
        myLast = last;
        panel = new JPanel(new GridBagLayout());
        panel.setBorder(EdbGUI.etchedBorder);
        panel.setBackground(Color.WHITE);
        EdbGUI.addGridBag(panel, 0, 0, prefix = new JLabel(pre));
        EdbGUI.addGridBag(panel, 0, 1, label = new JLabel());
        EdbGUI.addGridBag(panel, 0, 2, postfix = new JLabel(post));
        label.addMouseListener(this);

        // Two recognizers let a drag start from either the panel or the label, in both cases as a
        // copy.
        dragSource = new DragSource();
        dragSource.createDefaultDragGestureRecognizer(
                                                panel, DnDConstants.ACTION_COPY, this);
        dragSource.createDefaultDragGestureRecognizer(
                                                label, DnDConstants.ACTION_COPY, this);
        setToolTipText("範囲");
        // Only the panel accepts drops; its listener handles highlighting and copying the value.
        new DropTarget(panel, new PermissionDropListener());
    }

    public void setToolTipText(String t) { label.setToolTipText(t); }
    public void setLabelFont(Font f) { label.setFont(f); }
    public void setSubFont(Font f) {
        prefix.setFont(f);
        postfix.setFont(f);
    }
    public void setFont(Font f) {
        setLabelFont(f);
        setSubFont(f);
    }

    public void setLabelFgc(Color c) { label.setForeground(c); }
    public void setSubFgc(Color c) {
        prefix.setForeground(c);
        postfix.setForeground(c);
    }
    public void setFgc(Color c) {
        setLabelFgc(c);
        setSubFgc(c);
    }

    public void actionPerformed(ActionEvent e) { }

    /**
     * Makes the same pair of editor calls as dropPermission, used after a menu choice.
     */
    private void notifyObjectChanged() {
        editorObjectNotifyChanged();
        editorObjectInnovateEditor();
    }

    public void mouseClicked(MouseEvent e) { }
    /**
     * When the editor is not editing, the browser popup is still made and shown, but no permission
     * items are added here.
     */
    private void mousePopupShow(MouseEvent e) {
        EdbEditor editor = getEditor();
        EdbBrowser browser = getBrowser();
        browser.popupMake(e);
        if(editor.isEditting()) {
            EdbMenu.createPermissionSelector(browser.popupMenu, myPerm, myLast,
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        Object co = e.getSource();
                        if(co instanceof EdbMenu.PermissionItem) {
                            // Stores the chosen item's value and notifies the editor; the label
                            // itself is redrawn only by show.
                            myPerm = ((EdbMenu.PermissionItem)co).getValue();
                            notifyObjectChanged();
                        }
                    }
                });
        }
        browser.popupShow(e);
    }

    public void mousePressed(MouseEvent e) {
        if(e.isPopupTrigger()) { mousePopupShow(e); }
    }
    public void mouseReleased(MouseEvent e) {
        if(e.isPopupTrigger()) { mousePopupShow(e); }
    }
    public void mouseEntered(MouseEvent e) { EdbCursor.setHandCursor(e); }
    public void mouseExited(MouseEvent e) { EdbCursor.setNormalCursor(e); }

    /**
     * Builds the label text from both the permission and the myLast flag.
     */
    void show() {
        label.setText(EdbPermission.getString(myPerm, myLast));
    }

    /**
     * Accepts any int without a range check, always returns true and does not redraw the label.
     */
    public boolean setPermission(int d) {
        myPerm = d;
        return true;
    }
    public int getPermission() { return myPerm; }

    /**
       <ja>
       編集可能かどうか
       </ja>
       <en>
       Return whether editable.
       </en>
    */
    boolean isEditable() { return editable && editorOwner.getEditor().isEditting(); }

    /* For Dragging Object */
    public Object getTransferData(DataFlavor flavor) { return this; }
    /**
     * Offers a single flavor made from this class; if building it throws, the exception is printed
     * and null is returned.
     */
    public DataFlavor[] getTransferDataFlavors() {
        try {
            return new DataFlavor[] {
                new DataFlavor(EdbPermissionObject.class,
                                "EdbPermissionObject") };
        } catch(Exception ex) { System.out.println(ex); }
        return null;
    }
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return true;
    }

    protected DragSource dragSource = null;
    /**
     * The drag uses the default copy cursor and the label, with this object as both the
     * transferred data and the drag listener.
     */
    public void dragGestureRecognized(DragGestureEvent dge) {
        EdbDnD.startDrag(dge, DragSource.DefaultCopyDrop, label, (Transferable)this, (DragSourceListener)this);
    }

    public void dragEnter(DragSourceDragEvent dsde) { }
    public void dragExit(DragSourceEvent dse) { }
    public void dragOver(DragSourceDragEvent dsde) { }
    public void dragDropEnd(DragSourceDropEvent dsde) {
        if(dsde.getDropSuccess()) { }
    }
    public void dropActionChanged(DragSourceDragEvent dsde) { }

    /**
     * Copies a dropped value, then makes the same two editor calls as a menu choice.
     */
    private void dropPermission(int p) {
        setPermission(p);
        editorObjectNotifyChanged();
        editorObjectInnovateEditor();
    }

    /**
     * Highlights the panel light gray while an editable target is dragged over, and turns it white
     * again on exit or drop.
     */
    public class PermissionDropListener implements DropTargetListener {
        public void dragEnter(DropTargetDragEvent dtde) {
            if(isEditable()) panel.setBackground(Color.LIGHT_GRAY);
        }
        public void dragExit(DropTargetEvent dte) {
            if(isEditable()) panel.setBackground(Color.WHITE);
        }
        public void dragOver(DropTargetDragEvent dtde) { }
        public void dropActionChanged(DropTargetDragEvent dtde) { }
        public void drop(DropTargetDropEvent dtde) {
            // The highlight is reset first so that every drop outcome, even a rejected one, clears
            // it.
            panel.setBackground(Color.WHITE);
            if(!isEditable()) {
                dtde.rejectDrop();
            } else {
                // Any exception while reading the transfer is printed and the drop is rejected.
                try {
                    Transferable tr = dtde.getTransferable();
                    DataFlavor[] flavors = tr.getTransferDataFlavors();
                    // Only the first non-remote flavor decides the drop: with [remote, local] the
                    // remote one is skipped and the local data is checked. If every flavor is
                    // remote, the drop is rejected after the loop.
                    for(int i = 0; i < flavors.length; i++) {
                        if(flavors[i].isFlavorRemoteObjectType()) continue;
                        Object o = tr.getTransferData(flavors[i]);
                        if(o instanceof EdbPermissionObject) {
                            dtde.acceptDrop(DnDConstants.ACTION_COPY);
                            EdbPermissionObject pobj = (EdbPermissionObject)o;
                            dropPermission(pobj.getPermission());
                            dtde.dropComplete(true);
                        } else {
                            dtde.dropComplete(false);
                        }
                        return;
                    }
                    dtde.rejectDrop();
                    return;
                } catch(Exception ex) { ex.printStackTrace(); dtde.rejectDrop(); }
            }
        }
    }
}
