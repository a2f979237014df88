/*
 * Gathers static GUI state and helpers shared by the editor windows: fonts, colors, icons,
 * multilingual menu labels, a cached screen size, cascading window placement, recursive component
 * teardown, borders, dialogs, clipboard access, GridBag placement, and lazily created assistance
 * and stickies singletons. Two static initializers run in textual order at class load: the first
 * routes EDB notify messages into message dialogs, the second restores the display language and
 * font magnification from EdbPreferences. The font fields are not final; magnifyFonts replaces
 * them, so only components built afterwards pick up new sizes. The language and magnification
 * setters write to preferences so the next start reads them back.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.basic.BasicGraphicsUtils;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbNotifyMessageListener;
import jp.ac.ixteria.edb.EdbPreferences;

/**
 * GUIサポートユーティリティ
 */
public class EdbGUI {
    /**
     * フォント
     */
    // largeのみ18,それ以外は13,12,11,10
    public static Font LARGE_FONT = new Font("sansSerif", Font.PLAIN, 18);
    public static Font NORMAL_FONT = new Font("sansSerif", Font.PLAIN, 13);
    public static Font MENU_FONT = new Font("sansSerif", Font.PLAIN, 12);
    public static Font MENUBAR_FONT = new Font("sansSerif", Font.BOLD, 12);
    public static Font MEDIUM_FONT = new Font("sansSerif", Font.PLAIN, 11);
    public static Font SMALL_FONT = new Font("sansSerif", Font.PLAIN, 10);
    /**
     * 色
     */
    public static Color MAPPED_COLOR = new Color(0f, 0.5f, 0f);
    public static Color EDITTING_COLOR = new Color(0.8f, 1f, 0.8f);
    public static Color MODIFIED_COLOR = new Color(1f, 0.9f, 0.8f);
    public static Color PERM_COLOR = new Color(1f, 0f, 0f);
    public static Color STAFF_COLOR = new Color(1f, 0.8f, 0.8f);
    public static Color WARNING_COLOR = new Color(1f, 0.25f, 0.75f);
    public static Color ALERT_COLOR = new Color(1f, 0f, 0f);
    public static Color SELECTION_COLOR = new Color(0.70980394f, 0.83529411f, 1f);

    /**
     * スクリーンサイズ
     */
    static Dimension screen = null;
    /**
     * Measured once on first use and cached in screen; later changes to the display are not picked
     * up.
     */
    public static Dimension getScreenSize() { if(screen == null) { screen = Toolkit.getDefaultToolkit().getScreenSize(); } return screen; }
    public static int getScreenWidth() { return (int)getScreenSize().getWidth(); }
    public static int getScreenHeight() { return (int)getScreenSize().getHeight(); }

    /**
     * 位置
     */
    static final int deltaX = 4, deltaY = 4;
    /**
     * Cascade offset shared by every caller of getPreferredBounds; each call moves the next window
     * 4 pixels right and 4 down.
     */
    static int posX = 0, posY = 0;
    /**
     * ウィンドウ矩形（適切な大きさ、位置）
     * @param w 幅
     * @param h 高さ
     */
    public static Rectangle getPreferredBounds(int w, int h) {
        // Example on a 1920x1080 screen with w=800, h=600: successive calls return (0,0), (4,4),
        // (8,8) and so on; once y passes 480 it is held at 480 while x keeps growing, and at the
        // call where x reaches 1120 both limits are hit, so that window lands at (1120,480) and
        // the counters restart at 0.
        Dimension scrn = getScreenSize();
	//
        int x = posX, y = posY;
        // The counters advance before any clamping, so the cascade keeps moving even while the
        // returned position is pinned to an edge.
        posX += deltaX; posY += deltaY;
        //
	if(w > scrn.getWidth()) { w = (int)scrn.getWidth(); }
	// A window larger than the screen is shrunk to it first, so the edge tests below never produce
	// a negative position.
	if(h > scrn.getHeight()) { h = (int)scrn.getHeight(); }
		
        //
        if(x >= scrn.getWidth() - w && y >= scrn.getHeight() - h) { // 右下
            // Overrides the increment above so the next call starts again at the top-left corner.
            posY = posX = 0;
        }
        // Pins the right edge to the screen; the bottom check below works independently of this
        // one.
        if(x >= scrn.getWidth() - w) { // 右
            x = (int)(scrn.getWidth() - w);
        }
        if(y >= scrn.getHeight() - h) { // 下
            y = (int)(scrn.getHeight() - h);
        }
        //
        return new Rectangle(x, y, w, h);
    }
    /**
     * The next getPreferredBounds call starts again at (0,0).
     */
    public static void resetPreferredBounds() { posX = posY = 0; }
    /**
     * 部品の破棄
     * @param co 対象部品
     */
    public static void discard(Component co) {
	// Null is ignored.
	if(co == null) { return; }
	//
	Container pa = co.getParent();
	// The component is detached from its parent before its own subtree is torn down.
	if(pa != null) { pa.remove(co); }
	//
	if(co instanceof Container) {
	    // Depth first: every child is discarded, and so detached, before removeAll clears whatever
	    // remains.
	    Component[] comp = ((Container)co).getComponents();
	    for(int i = 0; i < comp.length; i++) {
		discard(comp[i]);
	    }
	    ((Container)co).removeAll();
	}
	//
	ComponentListener[] cl = co.getComponentListeners();
	// Each get...Listeners call returns an array, so removing listeners while looping over it does
	// not disturb the loop.
	for(int i = 0; i < cl.length; i++) {
	    co.removeComponentListener(cl[i]);
	}
	//
	FocusListener[] fl = co.getFocusListeners();
	for(int i = 0; i < fl.length; i++) {
	    co.removeFocusListener(fl[i]);
	}
	//
	MouseListener[] ml = co.getMouseListeners();
	for(int i = 0; i < ml.length; i++) {
	    co.removeMouseListener(ml[i]);
	}
	// Swing-specific state is cleared as well, and removeNotify is called directly on the
	// component.
	if(co instanceof JComponent) {
	    ((JComponent)co).setLayout(null);
	    ((JComponent)co).setBorder(null);
	    ((JComponent)co).setBackground(null);
	    ((JComponent)co).setForeground(null);
	    ((JComponent)co).removeNotify();
	}
	// Clearing the drop target and invalidating finish the teardown for plain AWT components too.
	co.setDropTarget(null);
	co.invalidate();
    }
    /**
     * 縁取り
     */
    public static Border etchedBorder = BorderFactory.createEtchedBorder();
    /**
     * 題目つき縁取り
     * @param title 題目
     * @param fnt フォント       
     */
    public static TitledBorder createTitledEtchedBorder(String title, Font fnt) {
	// Every titled border wraps the one shared etchedBorder instance.
	TitledBorder tb = BorderFactory.createTitledBorder(etchedBorder, title);
	tb.setTitleFont(fnt);
	return tb;
    }
    /**
     * 題目つき縁取り
     * @param title 題目
     */
    public static TitledBorder createTitledEtchedBorder(String title) {
	// SMALL_FONT is read at call time, so a magnification applied earlier is reflected in the
	// title.
	return createTitledEtchedBorder(title, SMALL_FONT);
    }
    /**
     * 点線縁取り
     */
    public static Border dashedBorder = new DashedBorder();
    /**
     * Keeps LineBorder's one-pixel black outline for its insets but replaces the painting with a
     * dashed rectangle.
     */
    private static class DashedBorder extends LineBorder {
	DashedBorder() { super(Color.BLACK); }
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // Paint border
            BasicGraphicsUtils.drawDashedRect(g, x, y, width, height);
        }
    }
    /**
     * 確認開示
     * @param f 親GUI
     * @param title タイトル
     * @param message メッセージ
     */
    public static boolean confirm(JFrame f, String title, String message) {
	// Only an explicit No returns false; Yes and closing the dialog without choosing
	// (CLOSED_OPTION) both count as confirmation.
	int result = JOptionPane.showConfirmDialog(f, message, title, JOptionPane.YES_NO_OPTION);
	switch(result) {
	case JOptionPane.NO_OPTION:
	    return false;
	default:
	    return true;
	}
    }
    /**
     * 確認開示
     * @param message メッセージ
     */
    public static boolean confirm(String message) {
	// Uses no parent frame and the fixed English title Confirm.
	return confirm(null, "Confirm", message);
    }

    /**
     * 選択テキストのクリップボード格納
     * @param s テキスト
     * @param owner クリップボードの所有者
     */
    public static void clipboardPutString(String s, ClipboardOwner owner) {
	Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(s), owner);
    }
    /**
     * 任意トランスファブルのクリップボード格納
     * @param tr 任意トランスファブル
     * @param owner クリップボードの所有者
     */
    public static void clipboardPut(Transferable tr, ClipboardOwner owner) {
	Toolkit.getDefaultToolkit().getSystemClipboard().setContents(tr, owner);
    }
    /**
     * クリップボードから文字列の読み出し
     * @return 文字列
     */
    public static String clipboardGetString() {
	// Only serialized-object flavors are tried, in the order the clipboard lists them, and the
	// first one yielding a String wins; DataFlavor.stringFlavor is such a flavor with String as
	// its class.
	Transferable tr = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
	DataFlavor[] flavors = tr.getTransferDataFlavors();
	for(int i = 0; i < flavors.length; i++) {
	    if(flavors[i].isFlavorSerializedObjectType()) {
		try {
		    Object o = tr.getTransferData(flavors[i]);
		    if(o instanceof String) {
			return (String)o;
		    }
		} catch(Exception ex) {
		    // A failing flavor is logged and the loop moves on; null comes back when no flavor
		    // gives a String.
		    ex.printStackTrace();
		} // try
	    }
	}
	return null;
    }

    /**
     * アシスタントメッセージ
     */
    static EdbAssistance assistance = null;
    /**
     * アシスタント生成
     */
    public static void makeAssistance() {
	// Created once; until then the clear and show methods below quietly drop their messages.
	if(assistance == null) { assistance = new EdbAssistance(); }
    }
    /**
     * アシスタントメッセージの削除
     */
    public static void clearAssistanceMessage() {
	if(assistance != null) { assistance.clearMessage(); }
    }
    /**
     * アシスタントメッセージの表示
     * @param s メッセージ
     */
    public static void showAssistanceMessage(String s) {
	if(assistance != null) { assistance.showMessage(s); }
    }
    public static void showAssistanceMessage(MLText s) {
	// MLText.get() picks the text in the current primary language.
	showAssistanceMessage(s.get());
    }
    /**
     * アシスタントに警告を伝達
     * @param s 警告
     */
    public static void showAssistanceWarning(String s) {
	if(assistance != null) { assistance.showWarning(s); }
    }
    /**
     * アシスタントに警報を伝達
     * @param s 警報
     */
    public static void showAssistanceAlert(String s) {
	if(assistance != null) { assistance.showAlert(s); }
    }

    /**
     * 付箋作成
     * @param edb EDBの対象オブジェクト
     */
    static EdbStickies stickies = null;
    public static void makeStickies(EDB edb) {
	// Only the first call creates the stickies; later calls ignore their edb argument.
	if(stickies == null) { stickies = new EdbStickies(edb); }
    }
    
    /**
     * アイコン
     */
    public static final Image ICON_IMAGE_NULL	= EdbIcon.ICON_IMAGE_NULL;
    public static final Image ICON_IMAGE_LEFT	= EdbIcon.ICON_IMAGE_LEFT;
    public static final Image ICON_IMAGE_RIGHT	= EdbIcon.ICON_IMAGE_RIGHT;
    public static final Image ICON_IMAGE_UP	= EdbIcon.ICON_IMAGE_UP;
    public static final Image ICON_IMAGE_DOWN	= EdbIcon.ICON_IMAGE_DOWN;
    public static final Image ICON_IMAGE_WARNING = EdbIcon.ICON_IMAGE_WARNING;
    public static final Image ICON_IMAGE_ALERT = EdbIcon.ICON_IMAGE_ALERT;
    public static final Image ICON_IMAGE_CERTIFICATE = EdbIcon.ICON_IMAGE_CERTIFICATE;
    public static final Image ICON_IMAGE_CERTIFICATE_REVOKED = EdbIcon.ICON_IMAGE_CERTIFICATE_REVOKED;

    public static final ImageIcon ICON_NULL	= EdbIcon.ICON_NULL;
    public static final ImageIcon ICON_LEFT	= EdbIcon.ICON_LEFT;
    public static final ImageIcon ICON_RIGHT	= EdbIcon.ICON_RIGHT;
    public static final ImageIcon ICON_UP	= EdbIcon.ICON_UP;
    public static final ImageIcon ICON_DOWN	= EdbIcon.ICON_DOWN;
    public static final ImageIcon ICON_LEFT_disabled	= EdbIcon.ICON_LEFT_disabled;
    public static final ImageIcon ICON_RIGHT_disabled	= EdbIcon.ICON_RIGHT_disabled;
    public static final ImageIcon ICON_UP_disabled	= EdbIcon.ICON_UP_disabled;
    public static final ImageIcon ICON_DOWN_disabled	= EdbIcon.ICON_DOWN_disabled;
    public static final ImageIcon ICON_WARNING = EdbIcon.ICON_WARNING;
    public static final ImageIcon ICON_ALERT = EdbIcon.ICON_ALERT;
    public static final ImageIcon ICON_NOTICE = EdbIcon.ICON_NOTICE;
    public static final ImageIcon ICON_CERTIFICATE = EdbIcon.ICON_CERTIFICATE;
    public static final ImageIcon ICON_CERTIFICATE_REVOKED = EdbIcon.ICON_CERTIFICATE_REVOKED;

    /**
     * 初期化
     */
    static {
	// Registered when the class loads, so any EDB notice from then on opens a message dialog with
	// no parent component.
	EDB.setNotifyMessageListener(new EdbNotifyMessageListener() {
		public void edbNotifyMessage(String s) {
		    EdbGUI.showNotice(null, s);
		}
	    });
    }
    /**
     * 警告通知
     * @param co 部品
     * @param s メッセージ
     */
    public static void showAlert(Component co, String s) {
	// showAlert, showWarning and showNotice all open the same plain message dialog and differ only
	// in name.
	JOptionPane.showMessageDialog(co, s);
    }
    /**
     * 注意通知
     * @param co 部品
     * @param s メッセージ
     */
    public static void showWarning(Component co, String s) {
	JOptionPane.showMessageDialog(co, s);
    }
    /**
     * 通知
     * @param co 部品
     * @param s メッセージ
     */
    public static void showNotice(Component co, String s) {
	JOptionPane.showMessageDialog(co, s);
    }

    /**
     * 多言語の通知
     * @param co 部品
     * @param s メッセージ
     */
    public static void showNotice(Component co, MLText s) {
	JOptionPane.showMessageDialog(co, s.get());
    }
    /**
     * 処理されなかったメニューのアクション
     * @param ae アクション
     */
    public static void defaultActionPerformed(ActionEvent ae) {
	// Logs the unhandled command to standard error rather than raising an error.
	System.err.println("EdbGUI: no action for "+ae.getActionCommand());
    }

    /**
     * 共通メニューの名前
     */
    public static final MLText mlt_Help = new MLText("ヘルプ", "Help");
    public static final MLText mlt_Undo = new MLText("取り消し", "Undo");
    public static final MLText mlt_Cut = new MLText("カット", "Cut");
    public static final MLText mlt_Copy = new MLText("コピー", "Copy");
    public static final MLText mlt_Paste = new MLText("ペースト", "Paste");
    public static final MLText mlt_Clear = new MLText("消去", "Clear");
    public static final MLText mlt_Duplicate = new MLText("複製", "Duplicate");
    public static final MLText mlt_SelectAll = new MLText("全てを選択", "Select All");
    public static final MLText mlt_PopupWillBeShown = new MLText("ポップアップメニューが表示されます．", "Popup menu will be shown.");
    /**
     * 外部データベースの識別子のメニューの名前
     */
    public static final MLText mlt_SearchScopus = new MLText("Scopusで検索", "Search in Scopus");
    public static final MLText mlt_ReImportPubMed = new MLText("PubMedから取り込み直す", "Re-import from PubMed");
    public static final MLText mlt_ReImportCiNii_CRID = new MLText("CiNii Research (CRID)から取り込み直す", "Re-import from CiNii Research (CRID)");
    public static final MLText mlt_ReImportCiNii_NAID = new MLText("CiNii Article (NAID)から取り込み直す", "Re-import from CiNii Article (NAID)");
    /**
     * Each label embeds the holder's eid() at call time, so a new MLText is needed whenever the
     * EID changes.
     */
    public static MLText mlt_info_Browse(EdbEIDHolder eh) {
	return new MLText("情報(EID="+eh.eid()+")を閲覧", "Browse (EID="+eh.eid()+")");
    }
    public static MLText mlt_info_BrowseWeb(EdbEIDHolder eh) {
	return new MLText("情報(EID="+eh.eid()+")をWeb閲覧", "Browse (EID="+eh.eid()+") on the Web");
    }
    public static MLText mlt_info_BrowseHistoryWeb(EdbEIDHolder eh) {
	return new MLText("情報(EID="+eh.eid()+")の変更履歴をWeb閲覧", "Browse the history of (EID="+eh.eid()+") on the Web");
    }
    public static MLText mlt_info_BrowseEdbAssistance(EdbEIDHolder eh) {
	return new MLText("情報(EID="+eh.eid()+")をEdbAssistance閲覧", "Browse (EID="+eh.eid()+") on EdbAssistance");
    }

    /**
     * 表示言語（MLText.get() の主言語，次回の起動にも引き継ぐ）
     */
    public static MLText.ML getLanguage() { return MLText.getPrimary(); }
    /**
     * Stored by enum name() so the static initializer below can turn it back with valueOf on the
     * next start.
     */
    public static void setLanguage(MLText.ML ml) {
	MLText.setPrimary(ml);
	EdbPreferences.putString("GUI/LANGUAGE", MLText.getPrimary().name());
    }
    /**
     * 文字の拡大率（新規に開くウィンドウの文字から適用する）
     */
    public static double getMagnification() { return EdbPreferences.getDouble("GUI/MAGNIFICATION", 1.0); }
    /**
     * Saves the factor and rescales the font fields at once; components built earlier keep their
     * old fonts.
     */
    public static void setMagnification(double mag) {
	EdbPreferences.putDouble("GUI/MAGNIFICATION", mag);
	magnifyFonts(mag);
    }
    /**
     * メニューなどに用いる控えめな拡大（拡大率の平方根）
     * @param v 大きさ
     */
    public static int applySlightMagnification(int v) { return (int)Math.round(v*Math.sqrt(getMagnification())); }
    /**
     * Body fonts scale by mag and menu fonts by its square root; for mag 1.44 (root 1.2) NORMAL
     * becomes round(18.72)=19, LARGE 26, MEDIUM 16, SMALL 14, and MENU and MENUBAR round(14.4)=14.
     */
    private static void magnifyFonts(double mag) {
	double slight = Math.sqrt(mag);
	LARGE_FONT = new Font("sansSerif", Font.PLAIN, (int)Math.round(18*mag));
	NORMAL_FONT = new Font("sansSerif", Font.PLAIN, (int)Math.round(13*mag));
	MENU_FONT = new Font("sansSerif", Font.PLAIN, (int)Math.round(12*slight));
	MENUBAR_FONT = new Font("sansSerif", Font.BOLD, (int)Math.round(12*slight));
	MEDIUM_FONT = new Font("sansSerif", Font.PLAIN, (int)Math.round(11*mag));
	SMALL_FONT = new Font("sansSerif", Font.PLAIN, (int)Math.round(10*mag));
    }
    /**
     * ポインターによるスクロール速度（スクロール1回あたりの画素数）
     */
    public static double getScrollingSpeed() { return EdbPreferences.getDouble("GUI/SCROLLING_SPEED", 1.0); }
    /**
     * Only persisted here; readers fetch the value through getScrollingSpeed each time.
     */
    public static void setScrollingSpeed(double speed) { EdbPreferences.putDouble("GUI/SCROLLING_SPEED", speed); }
    static {
	// Runs after the font fields above are initialized, so magnifyFonts overwrites the defaults
	// rather than the reverse; with no stored language the current primary one is kept.
	MLText.setPrimary(MLText.ML.valueOf(EdbPreferences.getString("GUI/LANGUAGE", MLText.getPrimary().name())));
	// Rescaling is skipped at 1.0 because the field defaults already equal the unmagnified sizes.
	if(getMagnification() != 1.0) { magnifyFonts(getMagnification()); }
    }

    /**
     * GridBagLayout の升目への配置（EdbPanel.add と同じ配置）
     */
    private static void addGridBag(Container p, Component co, int y, int x, int w, int h, double wx, double wy, int align, int fill) {
	GridBagConstraints constraints = new GridBagConstraints();
	// The component is removed from any previous parent first so it can be moved between
	// containers; in every public variant below, row y comes before column x.
	if(co.getParent() != null) { co.getParent().remove(co); }
	constraints.gridx = x; constraints.gridwidth = w; constraints.gridheight = h; constraints.gridy = y;
	constraints.weightx = wx; constraints.weighty = wy; constraints.anchor = align; constraints.fill = fill;
	p.add(co, constraints);
    }
    /**
     * Default cell: one by one, no extra space, anchored top-left, not stretched.
     */
    public static void addGridBag(Container p, int y, int x, Component co) {
	addGridBag(p, co, y, x, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE);
    }
    public static void addGridBag(Container p, int y, int x, Component co, int align) {
	addGridBag(p, co, y, x, 1, 1, 0.0, 0.0, align, GridBagConstraints.NONE);
    }
    public static void addGridBag(Container p, int y, int x, int w, int h, Component co, int align) {
	addGridBag(p, co, y, x, w, h, 0.0, 0.0, align, GridBagConstraints.NONE);
    }
    /**
     * Stretches horizontally and takes the share wx of extra width.
     */
    public static void addGridBag(Container p, int y, int x, double wx, Component co) {
	addGridBag(p, co, y, x, 1, 1, wx, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL);
    }
    public static void addGridBag(Container p, int y, int x, int w, double wx, Component co) {
	addGridBag(p, co, y, x, w, 1, wx, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL);
    }
    public static void addGridBagFill(Container p, int y, int x, int w, int h, Component co, int align) {
	// Fills its cells in both directions and takes a full weight of extra space.
	addGridBag(p, co, y, x, w, h, 1.0, 1.0, align, GridBagConstraints.BOTH);
    }
    public static void addGridBagFill(Container p, int y, int x, Component co, int align) {
	addGridBagFill(p, y, x, 1, 1, co, align);
    }
    public static void addGridBagDummy(Container p, int y, int x, Component co) {
	// A centred filler with full weights in both directions, used to absorb leftover space in the
	// grid.
	addGridBag(p, co, y, x, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
    }
}
