/*
 * Window contract: title, redraw, visibility, closing and bounds.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Rectangle;

public interface EdbWindow {
    String edbWindowGetTitle();
    void edbWindowRedraw();
    void edbWindowSetVisible(boolean visible);
    boolean edbWindowClose(boolean modify);

    Rectangle getBounds();
    void setBounds(Rectangle r);
}
