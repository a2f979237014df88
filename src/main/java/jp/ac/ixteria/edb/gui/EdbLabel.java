/*
 * A Swing label that is opaque only when it has a background colour. It has an optional width cap
 * applied to its minimum, preferred and maximum sizes.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class EdbLabel extends JLabel
{
    public EdbLabel(String text, Font font, Color bgc) {
        super(text);
        setFont(font);
        setBackground(bgc);
    }
    public EdbLabel(Font font, Color bgc) {
        setFont(font);
        setBackground(bgc);
    }
    public EdbLabel(String text, Font font) {
        this(text,font,null);
    }
    public EdbLabel(String text) {
        this(text,EdbGUI.NORMAL_FONT,null);
    }
    public EdbLabel() {
        this(EdbGUI.NORMAL_FONT,null);
    }
    public EdbLabel(Font font) {
        this(font,null);
    }
    public EdbLabel(ImageIcon icon) {
        super(icon);
        setFont(EdbGUI.NORMAL_FONT);
        setBackground(null);
    }
    /**
     * Opacity follows the colour, so a null background leaves the label transparent and lets its
     * parent show through.
     */
    public void setBackground(Color bgc) {
        setOpaque(bgc!=null);
        super.setBackground(bgc);
    }

    /**
     * A negative value means no cap. The size methods then return the superclass size unchanged.
     */
    private int maxWidth = -1;
    public void setMaximumWidth(int w) {maxWidth = w;}
    public Dimension getMaximumSize() {
        Dimension d = super.getMaximumSize();
        if (maxWidth < 0) return d;
        int w = (int)d.getWidth();
        if (w > maxWidth) w = maxWidth;
        return new Dimension(w,(int)d.getHeight());
    } 
    public Dimension getMinimumSize() {
        Dimension d = super.getMinimumSize();
        if (maxWidth < 0) return d;
        int w = (int)d.getWidth();
        if (w > maxWidth) w = maxWidth;
        return new Dimension(w,(int)d.getHeight());
    } 
    /**
     * Only the width is capped. A preferred size of 300 by 20 with a cap of 200 becomes 200 by 20,
     * while a narrower label keeps its own width.
     */
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (maxWidth < 0) return d;
        int w = (int)d.getWidth();
        if (w > maxWidth) w = maxWidth;
        return new Dimension(w,(int)d.getHeight());
    } 
}
