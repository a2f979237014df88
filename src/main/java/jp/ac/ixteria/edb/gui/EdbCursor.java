package jp.ac.ixteria.edb.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

/**
 * マウスカーソルの切り替え
 */
public class EdbCursor {
    /**
     * 待ちカーソル
     * @param co 部品
     */
    public static void setWaitCursor(Component co) {
	// Null components are ignored, so each method here can be handed a missing component and does
	// nothing.
	if(co != null) { co.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); }
    }
    /**
     * 通常カーソル
     * @param co 部品
     */
    public static void setNormalCursor(Component co) {
	if(co != null) { co.setCursor(Cursor.getDefaultCursor()); }
    }
    /**
     * 通常カーソル（マウスが離れた部品）
     * @param e マウスイベント
     */
    public static void setNormalCursor(MouseEvent e) {
	setNormalCursor(e.getComponent());
    }
    /**
     * 手の形のカーソル（マウスが入った部品）
     * @param e マウスイベント
     */
    public static void setHandCursor(MouseEvent e) {
	// This uses the same null check as the other methods, since an event may carry no component.
	Component co = e.getComponent();
	if(co != null) { co.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); }
    }
}
