package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

/**
 * EdbEditorObject : Edb object that can be displayed on an EdbEditor
 */
public abstract class EdbEditorObject extends EdbEditorUnit {

    /**
     * Constructor for the object
     * @param eo Owner that displays the object
     */
    EdbEditorObject(EdbEditorOwner eo) {
        super(eo);
    }

    /**
     * Owner callbacks are no-ops by default. Subclasses that hold child objects override them.
     */
    public void editorOwnerObjectChanged(Object obj) {
    }
    ;
    public void editorOwnerDuplicateObject(Object obj) {
    }
    ;
    public void editorOwnerRemoveObject(Object obj) {
    }
    ;

    // Basic methods for the object
    /**
     * Show the object
     */
    abstract void show();
    /**
     * Set visible
     * @param visible True if visible
     */
    abstract void setVisible(boolean visible);
    /**
     * Check if visible
     * @return True if visible
     */
    abstract boolean isVisible();
    /**
     * Set font
     * @param font Font
     */
    abstract void setFont(Font font);
    /**
     * Set subsidiary font
     * @param font Font
     */
    abstract void setSubFont(Font font);
    /**
     * Set foreground color
     * @param color Foreground color
     */
    abstract void setFgc(Color color);
    /**
     * Set subsidiary foreground color
     * @param color Subsidiary foreground color
     */
    abstract void setSubFgc(Color color);
    /**
     * Get main panel that displays the object
     * @return Main panel
     */
    abstract JPanel getPanel();
    /**
     * Set mouse listener
     * @param listener Mouse listener
     */
    abstract void addMouseListener(MouseListener listener);

    /**
     * Tool tip message
     * @param tip Tool tip message
     */
    abstract void setToolTipText(String tip);
    /**
     * Get text represents of the object
     * @return Text represents of the object
     */
    abstract String getText();
    /**
     * Set text to the object
     * @param text Text to parse
     * @return True if success
     */
    abstract boolean setText(String text);

    /**
     * Start editting object
     * @return True if success
     */
    abstract boolean startEdit();
    /**
     * Stop editting object
     * @return True is success
     */
    abstract boolean endEdit();
    /**
     * Set editable
     * @param editable True if set editable
     */
    abstract void setEditable(boolean editable);
    /**
     * Check if the object is editable
     * @return True if editable
     */
    abstract boolean isEditable();
    /**
     * Get width of the object
     *
     * This method must return width of the part that holds the actual
     * object even the object is wrapped by other components.
     *
     * @return Width of the object
     */
    abstract int getWidth();

}
