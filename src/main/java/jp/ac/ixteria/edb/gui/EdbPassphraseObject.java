/*
 * Provides a passphrase field for the e.lwB editor: a panel stacks a title, a prefix, a bordered
 * box and a length hint, and the box only ever shows a placeholder, never the stored text. While
 * the editor is editing, a single button-1 click on the box registers this object with the editor.
 * startEdit hides the box's label and puts a fresh, empty password field in its place. endEdit
 * removes that field, checks the entry's length against the minimum and maximum, stores an
 * accepted entry through setText and notifies the editor. passphraseEditor is set in startEdit and
 * cleared in endEdit, and show uses it to know whether a field is open.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.Keymap;

import jp.ac.ixteria.edb.EdbText;

/**
   <ja>
   e.lwBオブジェクト
   </ja>
   <en>
   Passphrase object on e.LwB
   </en>
*/
public class EdbPassphraseObject extends EdbEditorObject {
    /**
     * The stored passphrase, kept non-null: the constructor and setText turn any value that
     * EdbText.isValid rejects into "".
     */
    protected String myText;
    protected boolean editable = true;

    /**
       <ja>
       パネルを取得
       </ja>
       <en>
       Get panel.
       </en>
    */
    JPanel getPanel() { return panel; }
    /**
       <ja>
       幅を取得
       </ja>
       <en>
       Get width.
       </en>
    */
    int getWidth() { return (panel != null ? (int)(panel.getSize()).getWidth() : 0); }

    protected JPanel panel, textPanel;
    protected String title, prefix, postfix;
    protected JLabel titleLabel, prefixLabel, postfixLabel, textBox;
    EdbPassphraseObject(EdbEditorOwner eo,
                       String tit, String pre, String text, String post,
                       int minL, int maxL) {
        super(eo);
        myText = text;
        title = tit; prefix = pre; postfix = post;
        // Both bounds are set before the hint text below and the editor's column count use them.
        minimumLength = minL; maximumLength=maxL;
        panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        if(!EdbText.isValid(myText)) myText = "";
        // The hint always states the allowed range, so minL 8 and maxL 32 give "(8文字以上，32文字以下)".
        postfix = "("+minimumLength+"文字以上，"+maximumLength+"文字以下)";

        textBox = new JLabel();
        textPanel = new JPanel(new GridBagLayout());
        textPanel.add(textBox); textPanel.setBorder(EdbGUI.etchedBorder);
        EdbGUI.addGridBag(panel, 0, 0, titleLabel = new JLabel(title));
        titleLabel.setFont(EdbGUI.SMALL_FONT);
        EdbGUI.addGridBag(panel, 0, 1, prefixLabel = new JLabel(prefix));
        prefixLabel.setFont(EdbGUI.SMALL_FONT);
        EdbGUI.addGridBag(panel, 0, 2, textPanel);
        textBox.setFont(EdbGUI.NORMAL_FONT);
        EdbGUI.addGridBag(panel, 0, 3, postfixLabel = new JLabel(postfix));
        postfixLabel.setFont(EdbGUI.SMALL_FONT);
        // This object's mouseClicked, pressed and released handlers start editing or show the
        // popup from the box label.
        textBox.addMouseListener(this);
    }

    public void addMouseListener(MouseListener ml) { panel.addMouseListener(ml); }

    /**
     * The password field that stands in for the box while editing; it listens to its own mouse
     * events only to offer its own popup.
     */
    private class PassphraseEditor extends JPasswordField implements MouseListener {
        PassphraseEditor() {
            // A keymap of its own: the look and feel's keymap is shared by every password field.
            Keymap km = addKeymap(null, getKeymap());
            setKeymap(km);
            // Enter passes null to the editor's registEditorObject in place of this object,
            // leaving the typed value in the field.
            km.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                                        new AbstractAction() {
                                            public void actionPerformed(ActionEvent ae) {
                                                EdbPassphraseObject.this.
                                                getEditor().registEditorObject(null);
                                            }
                                        } );
            // Tab does the same and then calls editorObjectRotateFocus, so the null registration
            // comes before the focus move.
            km.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0),
                                        new AbstractAction() {
                                            public void actionPerformed(ActionEvent ae) {
                                                EdbPassphraseObject.this.
                                                getEditor().registEditorObject(null);
                                                EdbPassphraseObject.this.editorObjectRotateFocus();
                                            }
                                        } );
            // Sizes the field to maximumLength columns, so a limit of 32 gives a field 32 columns
            // wide.
            setColumns(maximumLength); addMouseListener(this);
        }
        public void mouseClicked(MouseEvent e) { }
        private void edit() {
        }

        private JPopupMenu pm;
        /**
         * Builds a new menu on each trigger, with an end-editing item and a Clear item.
         */
        private void mousePopupShow(MouseEvent e) {
            pm = new JPopupMenu();
            // The typed password is copied into a String only to decide whether Clear is enabled.
            String s = new String(getPassword());
            pm.add(new EdbMenu.Item("編集終了", new ActionListener() {
                                       public void actionPerformed(ActionEvent e) {
                                           EdbPassphraseObject.this.getEditor().registEditorObject(null);
                                       }
                                   }, true));
            pm.addSeparator();
            pm.add(new EdbMenu.Item("クリア",  new ActionListener() {
                                       public void actionPerformed(ActionEvent e) { clearText(); }
                                   }, EdbText.isValid(s)));
            if(pm.getComponentCount() > 0) { pm.show(e.getComponent(), e.getX()+8, e.getY()); }
            else { pm = null; }
        }
        private void clearText() { setText(""); }
        public void mousePressed(MouseEvent e) { if(e.isPopupTrigger()) { mousePopupShow(e); } }
        public void mouseReleased(MouseEvent e) { if(e.isPopupTrigger()) { mousePopupShow(e); } }
        public void mouseEntered(MouseEvent e) { }
        public void mouseExited(MouseEvent e) { }
    }

    /**
     * The tooltip lives on the box label; startEdit copies it to the password field when it is
     * valid.
     */
    public void setToolTipText(String t) { textBox.setToolTipText(t); }
    public void setLabelFont(Font f) { textBox.setFont(f); }
    public void setSubFont(Font f) {
        prefixLabel.setFont(f);
        postfixLabel.setFont(f);
    }
    public void setTitleFont(Font f) { titleLabel.setFont(f); }
    /**
     * Sets one font on the box label, the prefix and hint labels, and the title.
     */
    public void setFont(Font f) {
        setLabelFont(f);
        setSubFont(f);
        setTitleFont(f);
    }

    public void setLabelFgc(Color c) { textBox.setForeground(c); }
    /**
     * Unlike setSubFont, this also recolours the title label.
     */
    public void setSubFgc(Color c) {
        titleLabel.setForeground(c);
        prefixLabel.setForeground(c);
        postfixLabel.setForeground(c);
    }
    public void setFgc(Color c) {
        setLabelFgc(c);
        setSubFgc(c);
    }

    /**
       <ja>
       編集可能かどうか
       </ja>
       <en>
       Return whether editable.
       </en>
    */
    public boolean isEditable() { return editable && getEditor().isEditting(); }

    /**
       <ja>
       編集可能を設定
       </ja>
       <en>
       Set editable.
       </en>
    */
    void setEditable(boolean e) {
        // An editable box gets a white background; null lets the panel take its parent's
        // background.
        editable = e;
        if(textPanel != null) {
            textPanel.setBackground(editable ? Color.WHITE : null);
        }
    }

    /**
     * Bounds for the length check in endEdit and for the hint and assistance texts.
     */
    private int minimumLength, maximumLength;

    private boolean editting = false;
    /**
     * Both fields point to the same password field while editing and are null otherwise.
     */
    protected PassphraseEditor passphraseEditor; protected JComponent passphraseEditorPane;
    /**
       <ja>
       編集を開始
       </ja>
       <en>
       Start edit.
       </en>
    */
    boolean startEdit() {
        // A repeated call while a field is already open keeps that field and still reports
        // success.
        if(passphraseEditor != null) return true;
        textBox.setVisible(false);
        passphraseEditor = new PassphraseEditor();
        String tip = textBox.getToolTipText();
        if(EdbText.isValid(tip)) passphraseEditor.setToolTipText(tip);
        // The field starts empty, so the old passphrase is never loaded into it, and leaving it
        // empty keeps the old value.
        passphraseEditor.setText("");
        passphraseEditor.setFont(textBox.getFont());
        passphraseEditor.setBorder(EdbGUI.etchedBorder);
        passphraseEditor.setEditable(true);
        EdbGUI.addGridBag(textPanel, 0, 0, passphraseEditor);
        passphraseEditorPane = passphraseEditor;
        // Focus moves to the field so typing goes into it at once.
        passphraseEditorPane.requestFocus();
        return true;
    }
    /**
       <ja>
       編集を終了
       </ja>
       <en>
       End edit.
       </en>
    */
    boolean endEdit() {
        // Reports true only when a new passphrase was accepted and stored.
        boolean changed = false;
        if(passphraseEditor != null) {
            // The field is detached only if it still has a parent, so a field already removed
            // elsewhere causes no error.
            if(passphraseEditorPane.getParent() != null) {
                passphraseEditorPane.getParent().remove(passphraseEditorPane);
            }
            // makeOneLine is applied before the length checks, so the lengths are measured on the
            // one-line form.
            String s = EdbText.makeOneLine(new String(passphraseEditor.getPassword()));
            passphraseEditorPane = null;
            passphraseEditor = null;
            // An empty entry is dropped silently; with bounds 8 and 32, "abc" triggers the
            // too-short alert and keeps the old value, while a 10-character entry is stored.
            if(s.length() > 0) {
                if(s.length() < minimumLength) {
                    EdbGUI.showAlert(getBrowser(), "文字列が短すぎます．");
                } else if(s.length() > maximumLength) {
                    EdbGUI.showAlert(getBrowser(), "文字列が長過ぎます．");
                } else {
                    changed = true;
                    setText(s);
                }
            }
        }
        // The placeholder label comes back whether or not the entry was accepted.
        textBox.setVisible(true);
        // The editor is told about a change only when a valid new value was stored.
        if(changed) {
            editorObjectNotifyChanged();
        }
        return changed;
    }

    /**
     * Only a single button-1 click on the box label, while the editor is editing and this object
     * is editable, registers this object with the editor.
     */
    public void mouseClicked(MouseEvent e) {
        Component co = e.getComponent();
        if(isEditable()) {
            if(co == textBox) {
                if(isSimpleButton1Click(e)) {
                    getEditor().registEditorObject(this);
                }
            }
        }
    }
    private void edit() {
        getEditor().registEditorObject(this);
    }
    /**
     * Adds Edit and Delete items to the browser's shared popup, both enabled only when isEditable
     * holds.
     */
    private void mousePopupShow(MouseEvent e) {
        EdbText.makeOneLine(getText());
        EdbBrowser browser = getBrowser();
        browser.popupMake(e);
        browser.popupAdd(new EdbMenu.Item("編集", new ActionListener() {
                          public void actionPerformed(ActionEvent e) { edit(); }
                      }, isEditable()));
        browser.popupAdd(new EdbMenu.Item("削除", new ActionListener() {
                          public void actionPerformed(ActionEvent e) { delete(); }
                      }, isEditable()));
        browser.popupShow(e);
    }

    public void mousePressed(MouseEvent e) { if(e.isPopupTrigger()) { mousePopupShow(e); } }
    public void mouseReleased(MouseEvent e) { if(e.isPopupTrigger()) { mousePopupShow(e); } }
    /**
     * Shows the tooltip and popup hints; in editing mode it also states the range, e.g.
     * "8文字以上，32文字以下…" for bounds 8 and 32.
     */
    public void mouseEntered(MouseEvent e) {
        EdbCursor.setHandCursor(e); EdbGUI.clearAssistanceMessage();
        EdbGUI.showAssistanceMessage(textBox.getToolTipText());
        EdbGUI.showAssistanceMessage("ポップアップメニューが表示されます．");
        if(getEditor().isEditting()) {
            EdbGUI.showAssistanceMessage("クリックで新しいパスワードを登録します．");
            EdbGUI.showAssistanceAlert(minimumLength+"文字以上，"+maximumLength+"文字以下の文字列を入力して下さい．");
        } else {
            EdbGUI.showAssistanceMessage("変更するにはプルダウンメニューから「編集開始」を選択してください．");
        }
    }
    public void mouseExited(MouseEvent e) { EdbCursor.setNormalCursor(e); }

    /**
     * The placeholder is refreshed only when no password field is open: a stored value shows "
     * (PASSPHRASE) ", an empty one shows blanks.
     */
    void show() {
        if(passphraseEditor == null) {
            textBox.setText(EdbText.isValid(myText) ? " (PASSPHRASE) " : "  ");
            setVisible(true);
        }
        setVisible(true);
    }
    public void setVisible(boolean v) { panel.setVisible(v); }
    public boolean isVisible() { return panel.isVisible(); }

    /**
       <ja>
       テキストを設定
       </ja>
       <en>
       Set text.
       </en>
    */
    public boolean setText(String t) {
        // Invalid input is stored as "", then show refreshes the placeholder; the result is always
        // true.
        myText = t;
        if(!EdbText.isValid(myText)) myText = "";
        show();
        return true;
    }
    /**
       <ja>
       テキストを取得
       </ja>
       <en>
       Get text.
       </en>
    */
    public String getText() { return myText; }

    /**
       <ja>
       削除
       </ja>
       <en>
       Delete.
       </en>
    */
    private void delete() {
        // Clears the passphrase, notifies the editor of the change and then calls
        // editorObjectInnovateEditor.
        setText("");
        editorObjectNotifyChanged();
        editorObjectInnovateEditor();
    }
}
