/*
 * Edits a picture held as base64 text, showing a title, prefix, a thumbnail with its size
 * description, and a postfix. setText decodes the text into an AWT Image and asks for its width
 * and height with this pane as ImageObserver; imageUpdate then records the sizes and sets
 * pictureLoaded. show, getTransferDataFlavors and getTransferData all check pictureLoaded. While
 * editing, the picture can be replaced by dropping a file (JPEG or PNG, at most 65536 bytes) or
 * cleared from the popup. A loaded picture can be dragged or copied out as an image or as a
 * temporary file. Replacing or clearing ends with editorObjectNotifyChanged then
 * editorObjectInnovateEditor.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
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
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.ImageIcon;

import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbMisc;
import jp.ac.ixteria.edb.EdbText;

/**
 * 画像編集ペイン
 */
public class EdbPicturePane
    extends EdbEditorObject
    implements MouseListener, ActionListener, FocusListener, ImageObserver,
	       ClipboardOwner, DragSourceListener, DragGestureListener, Transferable
{
    // 画像情報
    /**
     * 画像テキスト 内部データ
     */
    protected String myText;
    /**
     * 画像 内部データ
     */
    protected Image myPicture;

    /**
     * 編集可能性変数
     */
    protected boolean editable = true;

    /**
     * 画像幅
     */
    protected int pictureXsize;
    /**
     * 画像高さ
     */
    protected int pictureYsize;
    /**
     * 画像バイト数
     */
    protected int pictureBytes;

    // GUI部品

    /**
     * 表示パネル
     */
    protected EdbPanel panel;
    /**
     * パネルを得る
     */
    EdbPanel getPanel() { return panel; }
    /**
     * 幅を得る
     */
    int getWidth() { return (panel != null) ? (int)panel.getSize().getWidth() : 0; }

    /**
     * 画像パネル
     */
    protected EdbPanel picturePanel;

    /**
     * 上段表示文字列
     */
    protected String title;
    /**
     * 前段表示文字列
     */
    protected String prefix;
    /**
     * 後段表示文字列
     */
    protected String postfix;

    /**
     * 上段表示文字列ラベル
     */
    protected EdbLabel titleLabel;
    /**
     * 前段表示文字列ラベル
     */
    protected EdbLabel prefixLabel;
    /**
     * 後段表示文字列ラベル
     */
    protected EdbLabel postfixLabel;
    /**
     * ピクチャ表示ラベル
     */
    protected EdbLabel pictureBox;
    /**
     * 画像情報表示ラベル
     */
    protected EdbLabel descriptionBox;

    /**
     * 画像の読込み完了状態を保持 (for ImageObserver)
     */
    private boolean pictureLoaded = false;

    /**
     * ImageObserver
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
	// Either the complete-image flag, or both the width and height flags together, counts as
	// loaded.
	if ((infoflags&ImageObserver.ALLBITS) != 0) {
	    pictureLoaded = true;
	} else if ((infoflags&(ImageObserver.WIDTH|ImageObserver.HEIGHT)) == (ImageObserver.WIDTH|ImageObserver.HEIGHT)) {
	    pictureLoaded = true;
	}
	if (pictureLoaded) {
	    // The sizes are taken from the arguments of the update that marked the picture as loaded.
	    pictureXsize = width;
	    pictureYsize = height;
	}
	// Returning false after loading tells the image producer no more updates are wanted;
	// pictureLoaded stays true until setText gets different text.
	return !pictureLoaded;
    }

    /**
     * Image変換
     */
    Image text2image(String text) {
	byte b[] = EdbMisc.base64Decode(text);
	// Records the decoded length shown as the byte size; for example, 8 base64 characters without
	// padding decode to 6 bytes.
	pictureBytes = b.length;
	// Image creation is asynchronous, so the width and height come later through imageUpdate.
	return Toolkit.getDefaultToolkit().createImage(b);
    }

    /**
     * 画像エディタ部品コンストラクタ
     */
    EdbPicturePane(EdbEditorOwner eo, String tit, String text) { this(eo, tit, "", text, ""); }

    /**
     * 画像エディタ部品コンストラクタ
     */
    EdbPicturePane(EdbEditorOwner eo, String tit, String pre, String text, String post) {
	super(eo);
	// Only the text is stored here; myPicture stays null until setText decodes it.
	myText = text;
	title = tit;
	prefix = pre;
	postfix = post;
	panel = new EdbPanel();
	// Text that EdbText rejects is replaced by an empty string.
	if (!EdbText.isValid(myText))
	    myText = "";
	picturePanel = new EdbPanel();
	pictureBox = new EdbLabel(EdbGUI.NORMAL_FONT, Color.WHITE);
	picturePanel.add(0, 0, pictureBox);
	descriptionBox = new EdbLabel(EdbGUI.SMALL_FONT);
	picturePanel.add(0, 1, descriptionBox);
	pictureBox.setBorder(EdbGUI.etchedBorder);
	panel.add(0, 0, titleLabel = new EdbLabel(title, EdbGUI.SMALL_FONT));
	panel.add(0, 1, prefixLabel = new EdbLabel(prefix, EdbGUI.SMALL_FONT));
	panel.add(0, 2, picturePanel);
	panel.add(0, 4, postfixLabel = new EdbLabel(postfix, EdbGUI.SMALL_FONT));
	// The mouse listener is on both the thumbnail and its panel, so the popup opens over the
	// description area too.
	picturePanel.addFocusListener(this);
	pictureBox.addMouseListener(this);
	picturePanel.addMouseListener(this);
	// Drags start only from the thumbnail, while drops land on the whole picture panel.
	EdbDnD.createDefaultDragGestureRecognizer(pictureBox, DnDConstants.ACTION_COPY, this);
        new DropTarget(picturePanel, new PictureDropListener());
    }

    /**
     * マウスイベント処理
     */
    public void addMouseListener(MouseListener ml) { panel.addMouseListener(ml); }

    /**
     * ツールチップを設定
     */
    public void setToolTipText(String t) { pictureBox.setToolTipText(t); }

    /**
     * フォントを設定
     */
    public void setLabelFont(Font f) { pictureBox.setFont(f); }

    /**
     * 前後段文字列フォントを設定
     */
    public void setSubFont(Font f) { prefixLabel.setFont(f); descriptionBox.setFont(f); postfixLabel.setFont(f); }

    /**
     * タイトル文字列フォントを設定
     */
    public void setTitleFont(Font f) { titleLabel.setFont(f); }

    /**
     * フォントを設定
     */
    public void setFont(Font f) { setLabelFont(f); setSubFont(f); setTitleFont(f); }

    /**
     * フォントカラーを設定
     */
    public void setLabelFgc(Color c) { pictureBox.setForeground(c); }

    /**
     * 前後段文字列カラーを設定
     */
    public void setSubFgc(Color c) { titleLabel.setForeground(c); prefixLabel.setForeground(c); descriptionBox.setForeground(c); postfixLabel.setForeground(c); }

    /**
     * 前景色を設定
     */
    public void setFgc(Color c) { setLabelFgc(c); setSubFgc(c); }

    // 表示更新通知設定

    /**
     * ActionListener (Not Used)
     */
    public void actionPerformed(ActionEvent e) {}

    /**
     * FocusListener (Not Used)
     */
    public void focusGained(FocusEvent e) {}

    /**
     * FocusListener (Not Used)
     */
    public void focusLost(FocusEvent e) {}

    // マウスイベント処理

    /**
     * クリック時処理未使用
     */
    public void mouseClicked(MouseEvent e) {}

    /**
     * マウスpopup menu
     */
    private void mousePopupShow(MouseEvent e) {
	EdbBrowser browser = getBrowser();
	browser.popupMake(e);
	ActionListener o = new ActionListener() { public void actionPerformed(ActionEvent e) { cut(); } };
	if (isEditable() && myPicture != null) {}
	// Cut is always added disabled.
	browser.popupAdd(new EdbMenu.Item("カット", o, false));
	// Copy is enabled whenever a picture exists, even when not editing.
	browser.popupAdd(new EdbMenu.Item("コピー", new ActionListener() { public void actionPerformed(ActionEvent e) { copy(); } }, myPicture != null));
	// Paste needs editing plus pastable(), which currently answers false.
	browser.popupAdd(new EdbMenu.Item("ペースト", new ActionListener() { public void actionPerformed(ActionEvent e) { paste(); } }, isEditable() && pastable()));
	// Delete is enabled while editing, even when there is no picture.
	browser.popupAdd(new EdbMenu.Item("削除", new ActionListener() { public void actionPerformed(ActionEvent e) { delete(); } }, isEditable()));
	browser.popupShow(e);
    }

    /**
     * マウスpressed時処理
     */
    public void mousePressed(MouseEvent e) {
	if (e.isPopupTrigger())
	    mousePopupShow(e);
    }

    /**
     * マウスreleased時処理
     */
    public void mouseReleased(MouseEvent e) {
	if (e.isPopupTrigger())
	    mousePopupShow(e);
    }

    /**
     * マウスカーソル変更
     */
    public void mouseEntered(MouseEvent e) { EdbCursor.setHandCursor(e); }

    /**
     * マウスカーソル変更
     */
    public void mouseExited(MouseEvent e) { EdbCursor.setNormalCursor(e); }

    /**
     * 画像Loader処理
     */
    private boolean loadPicture() {
	// Blocks until myPicture has finished loading or failed; an interrupt only ends the wait
	// early, and the result is always true.
	MediaTracker mt = new MediaTracker(new EdbLabel());
	mt.addImage(myPicture, 0);
	try { mt.waitForID(0); } catch(InterruptedException ex) {}
	return true;
    }

    /**
     * 表示
     */
    void show() {
	if (myPicture != null) {
	    // A width of 128 with a negative height keeps the aspect ratio, so a 256 by 192 picture
	    // shows as 128 by 96.
	    pictureBox.setIcon(new ImageIcon(myPicture.getScaledInstance(128,-1,0)));
	    // Until imageUpdate reports the sizes, the previous description text stays in place.
	    if (pictureLoaded)
		descriptionBox.setText("<html>xsize = " + pictureXsize + " [pixels]<br>ysize = " + pictureYsize + " [pixels]<br>size = " + pictureBytes + " [bytes]</html>");
	    pictureBox.setText("");
	} else {
	    pictureBox.setIcon(null);
	    pictureBox.setText("    ");
	    // With no picture, the description becomes a prompt to drop an image.
	    descriptionBox.setText("←(ここに画像をドロップ)");
	}
	// show always makes the outer panel visible, whether or not there is a picture.
	setVisible(true);
    }

    /**
     * 可視化
     */
    public void setVisible(boolean v) { panel.setVisible(v); }

    /**
     * 可視化されていますか？
     */
    public boolean isVisible() { return panel.isVisible(); }

    /**
     * データを設定
     */
    public boolean setText(String t) {
	// Another text is another picture, not loaded until imageUpdate reports it; the same text
	// keeps the sizes already reported.
	if (!Objects.equals(myText, t))
	    pictureLoaded = false;
	myText = t;
	if (EdbText.isValid(myText)) {
	    myPicture = text2image(myText);
	    // These calls register this pane as observer so imageUpdate runs; their return values are
	    // ignored here.
	    myPicture.getWidth(this);
	    myPicture.getHeight(this);
	} else {
	    // Invalid text clears both the text and the picture, so a later show() displays the drop
	    // prompt.
	    myText = "";
	    myPicture = null;
	}
	return true;
    }

    /**
     * データを取得
     */
    public String getText() { return myText; }

    // 管理系システムコール

    /**
     * 編集可能性設定 (ロック時のユーザ操作を禁止する場合にfalse will be set)
     */
    void setEditable(boolean e) { editable = e; }
    /**
     * 編集可能ですか？ (startEdit/endEdit前にチェック)
     */
    boolean isEditable() { return editable && getEditor().isEditting(); }
    /**
     * ロック時のユーザ操作を開始
     */
    boolean startEdit() { return false; }
    /**
     * ロック時のユーザ操作を終了
     */
    boolean endEdit() { return false; }

    // Picture処理

    /**
     * 画像サポートmagic判定
     */
    private String pictureTypeExtension(byte body[]) {
	// Recognises JPEG by the leading bytes FF D8 FF and PNG by 89 followed by "PNG". Anything else
	// gives ".txt", which dropImage treats as an unsupported format and which is also the
	// temporary-file suffix.
	if (body.length > 2 && (body[0]&0xff) == 0xff 
	    && (body[1]&0xff) == 0xd8 && (body[2]&0xff) == 0xff)
	    return ".jpg";
	else if (body.length > 3 && (body[0]&0xff) == 0x89 
		 && body[1] == 0x50 && body[2] == 0x4e && body[3] == 0x47)
	    return ".png";
	else
	    return ".txt";
    }

    // DnD: DataTransferable

    public boolean isDataFlavorSupported(DataFlavor flavor) {
	if (flavor.match(DataFlavor.imageFlavor))
	    return true;
	else if (flavor.isFlavorJavaFileListType())
	    return true;
	return false;
    }

    public Object getTransferData(DataFlavor flavor) {
	// Nothing is handed out while the text is empty or invalid.
	if (!EdbText.isValid(myText))
	    return null;
	if (flavor.match(DataFlavor.imageFlavor)) {
	    // The image is returned only after imageUpdate has marked it loaded; otherwise the call
	    // falls through to null.
	    if (myPicture != null && pictureLoaded)
		return myPicture;
	} else if (flavor.isFlavorJavaFileListType()) {
	    try {
		byte body[] = EdbMisc.base64Decode(myText);
		// Each request writes a new temporary file named with the editor ID and a suffix taken
		// from the file's leading bytes; deleteOnExit removes it when the JVM exits.
		File file = File.createTempFile("EDB" + getEditor().getEID() + "-", pictureTypeExtension(body));
		file.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(body);
		fos.close();
		ArrayList<File> list = new ArrayList<File>();
		list.add(file);
		return list;
	    } catch(IOException ex) {
		System.err.println(ex);
		return null;
	    }
	}
        return null;
    }

    public DataFlavor[] getTransferDataFlavors() {
	// Without a loaded picture this returns null instead of an empty array, so callers must handle
	// null.
	if (myPicture != null && pictureLoaded)
	    return new DataFlavor[] { DataFlavor.imageFlavor, DataFlavor.javaFileListFlavor };
	else
	    return null;
    }

    // DnD: DragSourceListener

    public void dragGestureRecognized(DragGestureEvent dge) {
	// A drag starts only when there is a picture, after waiting for it to finish loading.
	if (myPicture != null && loadPicture())
	    EdbDnD.startDrag(dge, DragSource.DefaultCopyDrop, picturePanel, this, this);
    }
    public void dragEnter(DragSourceDragEvent dsde) { }
    public void dragExit(DragSourceEvent dse) { }
    public void dragOver(DragSourceDragEvent dsde) { }
    public void dragDropEnd(DragSourceDropEvent dsde) { }
    public void dropActionChanged(DragSourceDragEvent dsde) { }

    /**
     * DnDドラッグ要素のドロップ処理
     */
    public class PictureDropListener implements DropTargetListener {
        /**
         * The highlight appears only when a drop could be accepted.
         */
        public void dragEnter(DropTargetDragEvent dtde) { if (!isEditable()) return; picturePanel.setSelected(true); }
        public void dragExit(DropTargetEvent dte) { if (!isEditable()) return; picturePanel.setSelected(false); }
        public void dragOver(DropTargetDragEvent dtde) {  }
        public void dropActionChanged(DropTargetDragEvent dtde) {}
        public void drop(DropTargetDropEvent dtde) {
	    picturePanel.setSelected(false);
	    // The highlight is cleared before deciding, so a rejected drop does not leave the panel
	    // marked.
	    if (!isEditable()) { dtde.rejectDrop(); return; }
            try {
                Transferable tr = dtde.getTransferable();
		if (tr.isDataFlavorSupported(DataFlavor.imageFlavor))
		    System.out.println("ImageFlavor is supported");
                DataFlavor[] flavor = tr.getTransferDataFlavors();
                // The drop is accepted before the flavors are inspected, so a drop that carries no
                // file list still completes as successful.
                dtde.acceptDrop(DnDConstants.ACTION_COPY);
                for (int i=0; i<flavor.length; i++) {
		    // Only file-list flavors are used; from each one, just the first file is loaded.
		    if (flavor[i].isFlavorJavaFileListType()) {
			List list = (List)tr.getTransferData(flavor[i]);
			if (list.size() > 0) {
			    byte b[] = EdbFile.loadBinary(getEDB(), (File)list.get(0));
			    // dropImage can still refuse the bytes with an alert, yet the drop is reported
			    // complete.
			    dropImage(b);
			}
		    }
		}
		dtde.dropComplete(true);
                // A successful drop ends with dropComplete only.
                return;
            } catch(Exception ex) {
                ex.printStackTrace();
                dtde.rejectDrop();
            }
        }
    }

    /**
     * Image drop
     */
    private void dropImage(byte b[]) {
	EdbGUI.clearAssistanceMessage();
	// Exactly 65536 bytes is allowed; 65537 is refused.
	if (b.length > 65536) {
	    EdbGUI.showAssistanceAlert("画像のサイズが大きすぎます．(上限: 65536バイト)");
	    return;
	}
	// The leading bytes must mark JPEG or PNG before any decoding is tried.
	if (pictureTypeExtension(b).equals(".txt")) {
	    EdbGUI.showAssistanceAlert("画像のフォーマットが不適切です．");
	    EdbGUI.showAssistanceMessage("JPEGまたはPNGフォーマットの画像をドロップして下さい");
	    return;
	}
	Image image = Toolkit.getDefaultToolkit().createImage(b);
	if (image == null) {
	    EdbGUI.showAssistanceAlert("画像のフォーマットが不適切です．");
	    return;
	}
	MediaTracker mt = new MediaTracker(new EdbLabel());
	mt.addImage(image, 0);
	// Waits for a full decode so that corrupt data is caught by isErrorAny before anything is
	// stored.
	try { mt.waitForID(0); } catch(InterruptedException ex) { System.err.println(ex); }
	if (mt.isErrorAny()) {
	    EdbGUI.showAssistanceAlert("画像のフォーマットが不適切です．");
	    return;
	}
	// The raw bytes are stored re-encoded as base64, and setText then builds the displayed image
	// from that text.
	setText(EdbMisc.base64Encode(b));
	editorObjectNotifyChanged();
	editorObjectInnovateEditor();
    }

    /**
     * 画像Cut
     */
    private void cut() {
    }

    /**
     * 画像Copy
     */
    private void copy() {
	if (myPicture == null) return;
	// Waits for the full load so that getTransferData can hand out the image itself.
	loadPicture();
	// This pane is both the clipboard content and its owner.
	EdbGUI.clipboardPut(this, this);
    }

    /**
     * 画像Pastable
     */
    private boolean pastable() {
	return false;
    }

    /**
     * 画像Paste
     */
    private void paste() {
    }

    /**
     * 画像削除
     */
    private void delete() {
	// Clears the stored text, then notifies and refreshes the editor the same way a drop does.
	setText("");
	editorObjectNotifyChanged();
	editorObjectInnovateEditor();
    }

    /**
     * Clipboard
     */
    public void lostOwnership(Clipboard cb, Transferable tr) {}
}
