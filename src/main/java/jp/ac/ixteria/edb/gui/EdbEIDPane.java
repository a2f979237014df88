/*
 * Shows one integer EID as three labels (prefix text, the number, postfix text) inside an etched
 * panel, and serves as that display's mouse listener, drag source and Transferable at once. setEID
 * and setText only store the number; the middle label's text changes only when show() runs. A
 * qualifying click, or a platform popup trigger, builds a menu through getBrowser() whose
 * web-browse, history and related-information entries are enabled only when EDB.EIDisValid accepts
 * the EID. Dragging from the panel or the number label copies the EID as an EdbEID or as a
 * one-entry EdbCatalogue, and nothing is dragged while the EID is invalid.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbText;

/**
 * 情報識別子(EID)の表示要素
 */
public class EdbEIDPane extends EdbEditorObject implements DragSourceListener, DragGestureListener, Transferable {
    /**
     * ユーザーインターフェースを構成する場合のコンテナ
     */
    protected EdbPanel panel;
    EdbPanel getPanel() { return panel; }
    /**
     * Reports 0 when no panel exists; otherwise the panel's current width, which is also 0 until a
     * layout has sized it.
     */
    int getWidth() { return (panel != null ? (int)panel.getSize().getWidth() : 0); }
    /**
     * Tears the panel down through EdbGUI.discard, which detaches it, strips its listeners and
     * recurses into the three labels, before the superclass finalizer runs.
     */
    protected void finalize() throws Throwable { EdbGUI.discard(panel); super.finalize(); }
    /**
     * 前文・後文をもつ場合のラベル
     */
    protected EdbLabel prefix, eidLabel, postfix;
    /**
     * EID
     */
    protected int myEID;

    /**
     * 要素
     * @param eo 上位の編集情報
     * @param pre 文先頭に付加する文字列
     * @param eid EID
     * @param post 文直後に付加する文字列
     */
    EdbEIDPane(EdbEditorOwner eo, String pre, int eid, String post) {
        super(eo);
        // Only stored here; the number label stays empty until show() writes it.
        myEID = eid;
        //
        panel = new EdbPanel();
        panel.setBorder(EdbGUI.etchedBorder);
        // The three labels go into adjacent cells in the order prefix, number, postfix, so the
        // number reads between the two surrounding texts.
        panel.add(0, 0, prefix = new EdbLabel(pre)); // ラベル・先頭(前文あり)
        panel.add(0, 1, eidLabel = new EdbLabel()); // ラベル
        panel.add(0, 2, postfix = new EdbLabel(post)); // ラベル・末尾(後文あり)
        //
        eidLabel.addMouseListener(this); // マウス反応
        //
        EdbDnD.createDefaultDragGestureRecognizer(panel, DnDConstants.ACTION_COPY, this);
        // Recognizers on both the panel and the label let a drag start from either one; both
        // report to dragGestureRecognized and offer copy only.
        EdbDnD.createDefaultDragGestureRecognizer(eidLabel, DnDConstants.ACTION_COPY, this);
        //
        setToolTipText("情報識別子");
    }
    /**
     * ツールチップスの設定
     * @param t テキスト
     */
    public void setToolTipText(String t) {
        // Only the number label carries the tooltip; mouseEntered reuses this same text as the
        // assistance message.
        eidLabel.setToolTipText(t);
    }
    /**
     * ツールチップスの読み出し
     * @return ツールチップス
     */
    public String getToolTipText() {
        return eidLabel.getToolTipText();
    }
    /**
     * ラベル要素フォントの設定
     * @param f フォント
     */
    public void setLabelFont(Font f) {
        eidLabel.setFont(f);
    }
    /**
     * 前文・後文のフォントの設定
     * @param f フォント
     */
    public void setSubFont(Font f) {
        prefix.setFont(f);
        postfix.setFont(f);
    }
    /**
     * 全要素フォントの設定
     * @param f フォント
     */
    public void setFont(Font f) {
        eidLabel.setFont(f);
        prefix.setFont(f);
        postfix.setFont(f);
    }
    /**
     * EID 0 の許可
     */
    boolean acceptNullEID() { return true; }
    /**
     * EID 0 の許可
     * @param b 許可
     */
    void setAcceptNullEID(boolean b) { }
    /**
     * 禁止するEIDの追加
     * @param e 禁止
     */
    void addForbiddenEID(int e) { }
    /**
     * EID 表示領域に対するマウスリスナの登録
     * @param ml マウスリスナ
     */
    void addMouseListener(MouseListener ml) {
        // Extra listeners go on the number label beside this pane itself, which the constructor
        // already registered, so both receive the same events.
        eidLabel.addMouseListener(ml);
    }
    /**
     * 表示・非表示の設定
     * @param b 表示する
     */
    public void setVisible(boolean b) {
        panel.setVisible(b);
    }
    public boolean isVisible() { return panel.isVisible(); }
    /**
     * ラベル要素テキストカラーの設定
     * @param c テキストカラー
     */
    public void setLabelFgc(Color c) {
        eidLabel.setForeground(c);
    }
    /**
     * 前文・後文のテキストカラーの設定
     * @param c テキストカラー
     */
    public void setSubFgc(Color c) {
        prefix.setForeground(c);
        postfix.setForeground(c);
    }
    /**
     * 全要素テキストカラーの設定
     * @param c テキストカラー
     */
    public void setFgc(Color c) {
        eidLabel.setForeground(c);
        prefix.setForeground(c);
        postfix.setForeground(c);
    }
    /**
     * マウス処理
     * @param e マウスイベント
     */
    public void mouseClicked(MouseEvent e) {
        e.getComponent();
	// A click passing the inherited isSimpleButton1Click2 test opens the same menu that a popup
	// trigger opens in mousePressed or mouseReleased.
	if(isSimpleButton1Click2(e)) {
	    mousePopupShow(e);
        }
    }
    private void mousePopupShow(MouseEvent e) {
        e.getComponent();
        // ブラウザの生成
        EdbBrowser browser = getBrowser();
        browser.popupMake(e);
        // コマンドの追加
        browser.popupSeparator();
        // Each item is enabled only for a valid EID; its listener reads myEID when chosen, not
        // when the menu was built, so it opens whatever EID the pane holds at that moment.
        browser.popupAdd(new EdbMenu.Item("情報(EID="+myEID+")をWeb閲覧",
                                          new ActionListener() {
                                              public void actionPerformed(ActionEvent e) {
                                                  EdbBrowser.openWebBrowser(getEDB(), myEID);
                                              }
                                          }, EDB.EIDisValid(myEID)));
        browser.popupAdd(new EdbMenu.Item("情報(EID="+myEID+")の変更履歴をWeb閲覧",
                                          new ActionListener() {
                                              public void actionPerformed(ActionEvent e) {
                                                  EdbBrowser.openWebHistoryBrowser(getEDB(), myEID);
                                              }
                                          }, EDB.EIDisValid(myEID)));
        browser.popupAdd(new EdbMenu.RelationalMenu(getEDB(),"情報(EID="+myEID+")の関連情報", myEID, EDB.EIDisValid(myEID)));
        //
        browser.popupShow(e);
    }
    /**
     * Popup triggers are checked on both press and release because platforms differ on which of
     * the two events reports isPopupTrigger.
     */
    public void mousePressed(MouseEvent e) {
        if(e.isPopupTrigger()) {
            mousePopupShow(e);
        }
    }
    public void mouseReleased(MouseEvent e) {
        if(e.isPopupTrigger()) {
            mousePopupShow(e);
        }
    }
    /**
     * The assistance area is cleared first and then shows the tooltip text, so setToolTipText also
     * controls this hover message.
     */
    public void mouseEntered(MouseEvent e) {
        EdbCursor.setHandCursor(e);
        EdbGUI.clearAssistanceMessage();
        EdbGUI.showAssistanceMessage(eidLabel.getToolTipText());
    }
    public void mouseExited(MouseEvent e) {
        EdbCursor.setNormalCursor(e);
    }
    /**
     * 情報の表示
     */
    void show() {
        // The only place the label text is written: the EID in plain decimal, so 12345 becomes
        // "12345", and 0 or negative values are shown the same way.
        eidLabel.setText(Integer.toString(myEID));
        panel.setVisible(true);
    }
    /**
     * EIDの設定
     * @param e EID
     */
    public boolean setEID(int e) {
        // Always reports success and does not touch the label, so a caller must call show()
        // afterwards for the new number to appear.
        myEID = e;
        return true;
    }
    /**
     * EIDの読み出し
     * @return EID
     */
    public int getEID() {
        return myEID;
    }
    /**
     * テキストの設定
     * @param s テキスト
     */
    public boolean setText(String s) {
        // The text is converted by EdbText.atoi and the result goes through setEID, so the same
        // show() requirement applies.
        return setEID(EdbText.atoi(s));
    }
    /**
     * テキストの読み出し
     * @return テキスト
     */
    public String getText() {
        // Decimal form of the stored EID, matching what show() puts on the label.
        return "" + myEID;
    }
    /**
     * 編集可能状態
     */
    protected boolean editable = false;
    void setEditable(boolean e) {
        editable = e;
        if(panel != null) {
            // A null background lets the panel take its parent's background again when editing is
            // turned off.
            panel.setBackground(editable ? Color.WHITE : null);
        }
    }
    /**
     * 編集可能状態の確認
     */
    boolean isEditable() { return editable; }
    boolean startEdit() { return false; }
    boolean endEdit() { return false; }


    // DnD

    /**
     * 転送データの読み出し（継承メソッド）
     * @param flavor データフレーバ
     */
    public Object getTransferData(DataFlavor flavor) {
	// An invalid EID yields null for every flavor, even those isDataFlavorSupported accepts.
	if(!EDB.EIDisValid(myEID)) { return null; }
        if(flavor.isFlavorSerializedObjectType()) {
            Class c = flavor.getRepresentationClass();
            // Classes are compared by identity with the flavor's representation class; each call
            // builds a new object, and the catalogue holds just this one EID.
            if(c == EdbEID.class) {
                return new EdbEID(myEID);
            } else if(c == EdbCatalogue.class) {
		EdbCatalogue ca = new EdbCatalogue();
		ca.add(myEID);
                return ca;
            }
        }
	return null;
    }
    /**
     * 扱うことができるデータフレーバ（継承メソッド）
     */
    public DataFlavor[] getTransferDataFlavors() {
	try {
	    // A new array each call, with EdbEID listed before EdbCatalogue, so a receiver that picks
	    // the first usable flavor gets the single-EID form.
	    return new DataFlavor[]{
		new DataFlavor(EdbEID.class, "EdbEID"),
		new DataFlavor(EdbCatalogue.class, "EdbCatalogue"),
	    };
	} catch(Exception ex) {
	    System.out.println(ex);
	    return null;
	}
    }
    /**
     * サポートされているデータフレーバか。（継承メソッド）
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Mirrors the class checks in getTransferData but does not look at the EID, so a true
        // answer here can still lead to null data.
        if(flavor.isFlavorSerializedObjectType()) {
            Class c = flavor.getRepresentationClass();
            if(c == EdbEID.class) {
                return true;
            } else if(c == EdbCatalogue.class) {
                return true;
            }
        }
        return false;
    }
    /**
     * ジェスチャー
     * @param dge ドラッグジェスチャーイベント
     */
    public void dragGestureRecognized(DragGestureEvent dge) {
	// Gestures on an invalid EID are ignored, so no drag begins; otherwise the number label is the
	// dragged component and this pane fills both remaining arguments, matching its roles as
	// Transferable and DragSourceListener.
	if(!EDB.EIDisValid(myEID)) { return; }
        EdbDnD.startDrag(dge, DragSource.DefaultCopyDrop, eidLabel, this, this);
    }
    /**
     * ドラッグDnDの受付処理(AWT イベント処理用）
     * @param dsde ドラッグSourceイベント
     */
    public void dragEnter(DragSourceDragEvent dsde) { }
    /**
     * ドラッグのソース領域からの退出通知（AWT イベント処理用）
     * @param dse ドラッグSourceイベント
     */
    public void dragExit(DragSourceEvent dse) { }
    /**
     * ドラッグのソース領域での動作（AWT イベント処理用）
     * @param dsde ドラッグSourceイベント
     */
    public void dragOver(DragSourceDragEvent dsde) { }
    /**
     * ドロップの完了（AWT イベント処理用）
     * @param dsde ドラッグSourceイベント
     */
    public void dragDropEnd(DragSourceDropEvent dsde) { }
    /**
     * ドロップ動作の変更（AWT イベント処理用）
     * @param dsde ドラッグSourceイベント
     */
    public void dropActionChanged(DragSourceDragEvent dsde) { }
}
