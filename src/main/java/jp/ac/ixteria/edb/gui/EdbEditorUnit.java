/*
 * Base for editable units that sit inside an owner: it keeps the owner given at construction and
 * forwards mouse events and change, duplicate, remove and focus-rotation requests to it, passing
 * itself so the owner can tell which unit asked. The editor, browser, EDB and frame are found
 * through the owner chain rather than stored here. A unit can also act as an owner for nested
 * objects, and by default it ignores their requests.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.event.MouseEvent;

import javax.swing.JFrame;

import jp.ac.ixteria.edb.EDB;

public abstract class EdbEditorUnit
    implements EdbEditorOwner
{
    EdbEditorOwner editorOwner;
    /**
     * The owner may be null; the forwarding methods check for that, but getEditor and the lookups
     * built on it need a non-null owner.
     */
    EdbEditorUnit(EdbEditorOwner eo) { editorOwner=eo; }
    boolean isSimpleButton1Click(MouseEvent e) { return getBrowser().isSimpleButton1Click(e); }
    boolean isSimpleButton1Click2(MouseEvent e) { return getBrowser().isSimpleButton1Click2(e); }
    /**
     * Default owner callbacks do nothing, and focus rotation reports false, meaning focus was not
     * moved.
     */
    public void editorOwnerObjectChanged(Object o) {}
    public void editorOwnerDuplicateObject(Object o) {}
    public void editorOwnerRemoveObject(Object o) {}
    public boolean editorOwnerRotateFocus(Object o) { return false; }
    public EdbEditor getEditor() { return editorOwner.getEditor(); }
    public EdbBrowser getBrowser() { return getEditor().getBrowser(); }
    public EDB getEDB() { return getEditor().getEDB(); }
    /**
     * The browser itself serves as the frame, so dialogs opened from a unit are parented to the
     * browser window.
     */
    public JFrame getFrame() { return getBrowser(); }
    public void mouseClicked(MouseEvent e) {
	if (editorOwner!=null) editorOwner.mouseClicked(e);
    }
    public void mousePressed(MouseEvent e) {
	if (editorOwner!=null) editorOwner.mousePressed(e);
    }
    public void mouseReleased(MouseEvent e) {
	if (editorOwner!=null) editorOwner.mouseReleased(e);
    }
    public void mouseEntered(MouseEvent e) {
	if (editorOwner!=null) editorOwner.mouseEntered(e);
    }
    public void mouseExited(MouseEvent e) {
	if (editorOwner!=null) editorOwner.mouseExited(e);
    }
    void editorObjectNotifyChanged() {
	if (editorOwner!=null) editorOwner.editorOwnerObjectChanged(this);
    }
    void editorObjectRequestDuplicate() {
	if (editorOwner!=null) editorOwner.editorOwnerDuplicateObject(this);
    }
    void editorObjectRequestRemove() {
	if (editorOwner!=null) editorOwner.editorOwnerRemoveObject(this);
    }
    /**
     * Returns false when there is no owner, the same result as an owner that declines to move
     * focus.
     */
    boolean editorObjectRotateFocus() {
	if (editorOwner!=null) return editorOwner.editorOwnerRotateFocus(this);
	return false;
    }
    void editorObjectInnovateEditor() {
	getEditor().editorInnovate();
    }
    /**
     * 別スレッドから表示を書き換える間，ブラウザを占有する
     */
    void lockBrowser() { getBrowser().browserLock.lock(); }
    /**
     * Call only after a matching lockBrowser, once per lock, so the browser is released for the
     * next thread that wants to redraw.
     */
    void unlockBrowser() { getBrowser().browserLock.unlock(); }
}
