package jp.ac.ixteria.edb.gui;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * EdbEditor : An interface to manipulate "Edb Editor"
 *
 * @see EdbBrowser
 */

public interface EdbEditor extends EdbEditorOwner {

    /**
     * Check if the editor is in edit mode
     * @return True if in edit mode
     */
    boolean isEditting();
    /**
     * Check if modified
     * @return True if modified
     */
    boolean isModified();
    /**
     * Get browser
     * @return Browser
     */
    EdbBrowser getBrowser();
    /**
     * Get EDB
     * @return EDB
     */
    EDB getEDB();
    /**
     * Register editor object
     * @param obj Editor object
     */
    void registEditorObject(EdbEditorObject obj);
    /**
     * Get EdbObject
     * @return EdbObject
     */
    EdbObject getObject();
    /**
     * Get EdbTuple
     * @return EdbTuple
     */
    EdbTuple getTuple();
    /**
     * Get EID
     * @return EID
     */
    int getEID();
    /**
     * Make editor innovate
     */
    void editorInnovate();

    /**
     * Manager for Edb Editors
     */
    public static interface Manager {

        /**
         * When editor state changed
         * @param editor Editor
         */
        public void editorStateChanged(EdbEditor editor);

    }

}
