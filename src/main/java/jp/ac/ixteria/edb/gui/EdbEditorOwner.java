package jp.ac.ixteria.edb.gui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import jp.ac.ixteria.edb.EDB;

/**
 * EdbEditorOwner: Holds EdbObejct on EDBE editor
 */
public interface EdbEditorOwner extends MouseListener {

    /**
     * Get EdbEditor
     * @return EdbEditor
     */
    EdbEditor getEditor();

    /**
     * Get Browser object
     * @return Browser
     */
    EdbBrowser getBrowser();

    /**
     * Get EDB
     * @return EDB
     */
    EDB getEDB();

    /**
     * Called when the object is changed
     * @param obj Object
     */
    void editorOwnerObjectChanged(Object obj);
    /**
     * Called when the object is duplicated
     * @param obj Object
     */
    void editorOwnerDuplicateObject(Object obj);
    /**
     * Called when the object is removed
     * @param obj Object
     */
    void editorOwnerRemoveObject(Object obj);
    /**
     * Rotate focus among object managed by the owner
     * @param obj Object
     * @return True if success
     */
    boolean editorOwnerRotateFocus(Object obj);

    /**
     * When mouseClicked
     * @param e Mouse event
     */
    void mouseClicked(MouseEvent e);
    /**
     * When mousePressed
     * @param e Mouse event
     */
    void mousePressed(MouseEvent e);
    /**
     * When mouseReleased
     * @param e Mouse event
     */
    void mouseReleased(MouseEvent e);
    /**
     * When mouseEntered
     * @param e Mouse event
     */
    void mouseEntered(MouseEvent e);
    /**
     * When mouseExited
     * @param e Mouse event
     */
    void mouseExited(MouseEvent e);

}
