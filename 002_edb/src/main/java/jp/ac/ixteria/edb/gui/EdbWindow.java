package jp.ac.ixteria.edb.gui;

/**
 * EDBのウィンドウのインターフェース
 */
public interface EdbWindow
{
    /**
     * 自分のWindowタイトルを戻す。
     * @return String
     */
    String getEdbWindowTitle();

    /**
     * 自分のウィンドウを再描画する。
     */
    void redrawEdbWindow();

    /**
     * 自分のウィンドウの表示／非表示を切り替える。
     * @param visible true なら表示する。
     */
    void setEdbWindowVisible(boolean visible);

    /**
     * 自分のウィンドウを閉じる。
     * @param force 閉じる際の指定
     * @return 閉じたか否か
     */
    boolean closeEdbWindow(boolean force);

}
