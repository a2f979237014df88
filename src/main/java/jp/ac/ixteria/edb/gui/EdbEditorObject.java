package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

/**
 * エディタ要素（基本型）
 */
public abstract class EdbEditorObject extends EdbEditorUnit {
    /**
     * 要素
     * @param eo 上位の編集情報
     */
    EdbEditorObject(EdbEditorOwner eo) {
        super(eo);
    }
    /**
     * 対象外
     * @param o オブジェクト
     */
    public void editorOwnerObjectChanged(Object o) { }
    /**
     * 対象外
     * @param o オブジェクト
     */
    public void editorOwnerDuplicateObject(Object o) { }
    /**
     * 対象外
     * @param o オブジェクト
     */
    public void editorOwnerRemoveObject(Object o) { }
    /**
     * 情報の表示
     */
    abstract void show();
    /**
     * 表示・非表示の設定
     * @param v 表示する
     */
    abstract void setVisible(boolean v);
    /**
     * 表示・非表示の確認
     * @return 表示の真偽
     */
    abstract boolean isVisible();
    /**
     * 全要素フォントの設定
     * @param f フォント
     */
    abstract void setFont(Font f);
    /**
     * 書き出し・題目文のフォントの設定
     * @param f フォント
     */
    abstract void setSubFont(Font f);
    /**
     * 全要素テキストカラーの設定
     * @param c テキストカラー
     */
    abstract void setFgc(Color c);
    /**
     * 書き出し・題目文のテキストカラーの設定
     * @param c テキストカラー
     */
    abstract void setSubFgc(Color c);
    /**
     * 表示コンポネントの読み出し
     * @return 表示コンポネント
     */
    abstract JPanel getPanel();
    /**
     * 表示領域に対するマウスリスナの登録
     * @param ml マウスリスナ
     */
    abstract void addMouseListener(MouseListener ml);
    /**
     * ツールチップスの設定
     * @param s テキスト
     */
    abstract void setToolTipText(String s);
    /**
     * テキストの読み出し
     * @return テキスト
     */
    abstract String getText();
    /**
     * テキストの設定
     * @param s テキスト
     */
    abstract boolean setText(String s);
    /**
     * 編集モードへの移行
     */
    abstract boolean startEdit();
    /**
     * 表示モードへの移行
     */
    abstract boolean endEdit();
    /**
     * 編集可能状態の設定
     * @param e 編集可能
     */
    abstract void setEditable(boolean e);
    /**
     * 編集可能状態の確認
     */
    abstract boolean isEditable();
    /**
     * 表示領域の幅
     */
    abstract int getWidth();
}
