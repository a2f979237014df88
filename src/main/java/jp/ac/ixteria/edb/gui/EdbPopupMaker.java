package jp.ac.ixteria.edb.gui;

import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;

/**
 * ポップアップメニューを作る係（ブラウザが担う）
 */
public interface EdbPopupMaker {
    /** ポップアップメニューの作成開始 */
    void popupMake(MouseEvent e);
    /** 項目の追加 */
    void popupAdd(JMenuItem item);
    /** 区切りの追加 */
    void popupSeparator();
    /** ポップアップメニューの表示 */
    void popupShow(MouseEvent e);
    /** ポップアップ表示中でない左ダブルクリック */
    boolean isSimpleButton1Click2(MouseEvent e);
}
