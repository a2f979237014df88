/*
 * Shows one editable text value as an HTML-rendered label inside a five-row panel: title, prefix,
 * bordered text area, status icon and postfix. The stored string myText is the single source of
 * truth; setText normalises it and calls show, which either redraws the label or, while an inline
 * TextEditor is open, refreshes the editor contents. startEdit swaps the label for the TextEditor
 * and endEdit removes it, commits the one-lined result and reports a change. Popup menus,
 * clipboard actions, drag out and drop in all end in setText followed by the owner notifications
 * editorObjectNotifyChanged and editorObjectInnovateEditor, so the label and the surrounding
 * editor stay in step.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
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
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.Document;
import javax.swing.text.Keymap;

import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbText;

/**
 * テキストペイン
 */
public class EdbTextPane extends EdbEditorObject implements ClipboardOwner, DragSourceListener, ComponentListener, DragGestureListener {
    /**
     * The committed text; the constructor and setText replace any value that EdbText.isValid
     * rejects with an empty string, so later equals calls on it have a non-null receiver.
     */
    protected String myText;
    /**
     * Per-object permission; isEditable combines it with the editor's editing mode, so both must
     * be true before editing, cut, paste or drop take effect.
     */
    protected boolean editable = true;

    protected EdbPanel panel;
    protected EdbPanel textPanel;
    protected String title;
    protected String prefix;
    protected String postfix;

    protected EdbLabel titleLabel;
    protected EdbLabel prefixLabel;
    protected EdbLabel statusLabel;
    protected EdbLabel postfixLabel;

    /**
     * Label that displays the rendered text when no inline editor is open; it is hidden for as
     * long as textEditor is non-null.
     */
    protected EdbLabel textBox;

    /**
     * Non-null only between startEdit and endEdit; show and startEdit test it to decide whether an
     * edit session is open.
     */
    protected TextEditor textEditor;
    /**
     * The component actually added to textPanel: the editor itself, or the scroll pane that wraps
     * it in paragraph mode. endEdit removes this one, not textEditor.
     */
    protected JComponent textEditorPane;

    private boolean editting = false; //NonUse

    EdbPanel getPanel() {
        return panel;
    }

    int getWidth() {
        // Reports 0 when the panel has not been created yet.
        return panel != null ? (int) panel.getSize().getWidth() : 0;
    }

    private boolean paragraph = false;
    private boolean latin = false;

    private boolean pronounce = false;
    private boolean personname = false;
    /**
     * Message behind the status-label alert icon; show sets it for a person name without a space
     * and clears it otherwise, and mouse clicks and mouseEntered display it only when it is valid.
     */
    protected String alertReason = null;

    /**
     * Width cap in pixels for the rendered label; componentResized and show compare against it.
     */
    int maxWidth = 512;
    /**
     * Stays 0 until componentResized first finds the label wider than maxWidth; any nonzero value
     * stops further resize handling and makes show emit a width attribute.
     */
    int width = 0;

    void setMaximumWidth(int w) {
        maxWidth = w;
    }

    /**
     * Short form: empty prefix and postfix.
     */
    EdbTextPane(EdbEditorOwner eo, String tit, String text) {
        this(eo, tit, "", text, "");
    }

    /**
     * Single-line form: paragraph is false.
     */
    EdbTextPane(EdbEditorOwner eo, String tit, String pre, String text, String post) {
        this(eo, false, tit, pre, text, post);
    }

    /**
     * Builds the panel rows 0 to 4 top to bottom, listens to clicks on the label and status icon,
     * and makes both the text panel and the label drag sources and the label a drop target. The
     * value 1 passed as the drag action is DnDConstants.ACTION_COPY.
     */
    EdbTextPane(EdbEditorOwner eo, boolean para, String tit, String pre, String text, String post) {
        super(eo);
        myText = text;
        paragraph = para;
        title = tit;
        prefix = pre;
        postfix = post;
        panel = new EdbPanel();
        // Normalises before any widget uses the text, the same rule setText applies.
        if (!EdbText.isValid(myText)) {
            myText = "";
        }
        textBox = new EdbLabel(EdbGUI.NORMAL_FONT);
        textPanel = new EdbPanel(Color.WHITE);
        textPanel.add(textBox);
        textPanel.setBorder(EdbGUI.etchedBorder);
        panel.add(0, 0, titleLabel = new EdbLabel(title, EdbGUI.SMALL_FONT));
        panel.add(0, 1, prefixLabel = new EdbLabel(prefix, EdbGUI.SMALL_FONT));
        panel.add(0, 2, textPanel);
        panel.add(0, 3, statusLabel = new EdbLabel());
        panel.add(0, 4, postfixLabel = new EdbLabel(postfix, EdbGUI.SMALL_FONT));
        textBox.addComponentListener(this);
        textBox.addMouseListener(this);
        statusLabel.addMouseListener(this);
        EdbDnD.createDefaultDragGestureRecognizer(textPanel, 1, this);
        EdbDnD.createDefaultDragGestureRecognizer(textBox, 1, this);
        new DropTarget(textBox, new TextDropListener());
    }

    public void addMouseListener(MouseListener ml) {
        panel.addMouseListener(ml);
    }

    public void componentHidden(ComponentEvent ce) {
    }

    public void componentMoved(ComponentEvent ce) {
    }

    /**
     * Applies the width cap at most once. With maxWidth 512 and a preferred label width of 600,
     * changed becomes true, width becomes 504 and show re-renders with a width attribute; from
     * then on width is nonzero and every later resize returns at once. A label at or under 512
     * leaves width at 0 and only revalidates.
     */
    public void componentResized(ComponentEvent ce) {
        if (width != 0) {
            return;
        }
        Dimension d = textBox.getPreferredSize();
        boolean changed = false;
        int w = (int) d.getWidth();
        if (w > maxWidth) {
            changed = width != maxWidth;
            width = maxWidth - 8;
        }
        if (changed) {
            show();
        }
        panel.revalidate();
    }

    public void componentShown(ComponentEvent ce) {
    }

    /**
     * Inline editor shown in place of the label while editing; its popup actions work only on the
     * editor contents, and nothing reaches myText until endEdit reads the editor text.
     */
    private class TextEditor extends JTextPane implements MouseListener {

        private JPopupMenu pm;

        TextEditor() {
            // Enter ends editing by registering no editor object. Tab does the same and then moves
            // focus to the next object. Neither key inserts a character.
            // A keymap of its own: the look and feel's keymap is shared by every text pane.
            Keymap km = addKeymap(null, getKeymap());
            setKeymap(km);
            km.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                    new AbstractAction() {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            getEditor().registEditorObject(null);
                        }
                    });
            km.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0),
                    new AbstractAction() {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            getEditor().registEditorObject(null);
                            editorObjectRotateFocus();
                        }
                    });
            addMouseListener(this);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        private void edit() {
        }

        /**
         * Wraps the selection in a markup pair. The closing string is inserted at the end offset
         * first so the start offset is still correct: selecting offsets 2 to 5 and applying
         * superscript puts "}" at 5, then "\^{" at 2. Inserting the opening first would shift the
         * end by three characters.
         */
        private void beAttributed(String s, String e) {
            int st = getSelectionStart(), en = getSelectionEnd();
            try {
                Document d = getDocument();
                d.insertString(en, e, null);
                d.insertString(st, s, null);
            } catch (Exception ex) {
            }
        }

        /**
         * Builds a fresh menu on each popup trigger. Cut, copy and delete need a valid selection;
         * undo is enabled when the one-lined editor text differs from myText; the reorder items
         * need at least two space-separated words. The markup items are always enabled and wrap
         * the current selection.
         */
        private void mousePopupShow(MouseEvent e) {
            pm = new JPopupMenu();
            String s = getSelectedText();
            // The word count n is taken from the one-lined editor text, the same form the reorder
            // methods split.
            String text = EdbText.makeOneLine(getText());
            String[] ss = text.split(" ");
            int n = ss.length;
            pm.add(new EdbMenu.Item("編集終了", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    getEditor().registEditorObject(null);
                }
            }, true));
            pm.addSeparator();
            pm.add(new EdbMenu.Item("カット", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cut();
                }
            }, EdbText.isValid(s)));
            pm.add(new EdbMenu.Item("コピー", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    copy();
                }
            }, EdbText.isValid(s)));
            pm.add(new EdbMenu.Item("ペースト", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    paste();
                }
            }, pastable()));
            pm.add(new EdbMenu.Item("削除", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    deleteText();
                }
            }, EdbText.isValid(s)));
            pm.addSeparator();
            pm.add(new EdbMenu.Item("元に戻す", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    rewind();
                }
            }, !myText.equals(text)));
            pm.add(new EdbMenu.Item("逆順", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    reverse();
                }
            }, EdbText.isValid(text) && n > 1));
            pm.add(new EdbMenu.Item("左回転", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    rotateLeft();
                }
            }, EdbText.isValid(text) && n > 1));
            pm.add(new EdbMenu.Item("右回転", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    rotateRight();
                }
            }, EdbText.isValid(text) && n > 1));
            pm.addSeparator();
            pm.add(new EdbMenu.Item("上付き", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    beAttributed("\\^{", "}");
                }
            }, true));
            pm.add(new EdbMenu.Item("下付き", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    beAttributed("\\_{", "}");
                }
            }, true));
            pm.add(new EdbMenu.Item("数式", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    beAttributed("\\M{", "}");
                }
            }, true));
            pm.add(new EdbMenu.Item("テクニカルターム", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    beAttributed("\\N{", "}");
                }
            }, true));
            pm.add(new EdbMenu.Item("削除線", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    beAttributed("\\D{", "}");
                }
            }, true));
            pm.add(new EdbMenu.Item("挿入印", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    beAttributed("\\I{", "}");
                }
            }, true));
            if (pm.getComponentCount() > 0) {
                // Offsets the menu 8 pixels right of the pointer.
                pm.show(e.getComponent(), e.getX() + 8, e.getY());
            } else {
                pm = null;
            }
        }

        /**
         * Discards the session's changes by reloading the committed text, with the same two-space
         * padding startEdit uses.
         */
        private void rewind() {
            setText("  " + myText + "  ");
        }

        private void deleteText() {
            replaceSelection("");
        }

        /**
         * Reverses the word order in the editor only; "a b c" builds " c b a", which is passed
         * through EdbText.makeOneLine and padded again. myText is unchanged until endEdit.
         */
        private void reverse() {
            String text = EdbText.makeOneLine(getText());
            String[] ss = text.split(" ");
            String s = "";
            for (int i = ss.length - 1; i >= 0; i--) {
                s = s + " " + ss[i];
            }
            setText("  " + EdbText.makeOneLine(s) + "  ");
        }

        /**
         * Moves the first word to the end: "a b c" becomes " b c a" before EdbText.makeOneLine and
         * padding.
         */
        private void rotateLeft() {
            String text = EdbText.makeOneLine(getText());
            String[] ss = text.split(" ");
            String s = "";
            for (int i = 1; i < ss.length; i++) {
                s = s + " " + ss[i];
            }
            s = s + " " + ss[0];
            setText("  " + EdbText.makeOneLine(s) + "  ");
        }

        /**
         * Moves the last word to the front: "a b c" becomes " c a b" before EdbText.makeOneLine
         * and padding.
         */
        private void rotateRight() {
            String text = EdbText.makeOneLine(getText());
            String[] ss = text.split(" ");
            String s = "";
            s = s + " " + ss[ss.length - 1];
            for (int i = 0; i < ss.length - 1; i++) {
                s = s + " " + ss[i];
            }
            setText("  " + EdbText.makeOneLine(s) + "  ");
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                mousePopupShow(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                mousePopupShow(e);
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

    }// TextEditor

    public void setToolTipText(String t) {
        textBox.setToolTipText(t);
    }

    public void setLabelFont(Font f) {
        textBox.setFont(f);
    }

    public void setSubFont(Font f) {
        prefixLabel.setFont(f);
        postfixLabel.setFont(f);
    }

    public void setTitleFont(Font f) {
        titleLabel.setFont(f);
    }

    public void setFont(Font f) {
        setLabelFont(f);
        setSubFont(f);
        setTitleFont(f);
    }

    public void setLabelFgc(Color c) {
        textBox.setForeground(c);
    }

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
     * True only when this object allows editing and the editor is in editing mode.
     */
    public boolean isEditable() {
        return editable && getEditor().isEditting();
    }

    /**
     * Also repaints the text panel background: white when editable, cleared to the parent's
     * default otherwise; show applies the same rule.
     */
    void setEditable(boolean e) {
        editable = e;
        if (textPanel != null) {
            textPanel.setBackground(editable ? Color.WHITE : null);
        }
    }

    /**
     * Opens an edit session. A second call while one is open returns true without creating another
     * editor. The editor gets the label's tooltip and font, the text padded with two spaces on
     * each side, and takes the label's grid cell 0,0. Paragraph mode wraps it in a scroll pane 512
     * wide and twice the panel's current height. Focus plus selectAll make the first keystroke
     * replace the whole text.
     */
    boolean startEdit() {
        if (textEditor != null) {
            return true;
        }
        textBox.setVisible(false);
        textEditor = new TextEditor();
        String tip = textBox.getToolTipText();
        if (EdbText.isValid(tip)) {
            textEditor.setToolTipText(tip);
        }
        textEditor.setText("  " + myText + "  ");
        textEditor.setFont(textBox.getFont());
        textEditor.setBorder(EdbGUI.etchedBorder);
        textEditor.setEditable(true);
        if (paragraph) {
            Dimension dim = textPanel.getSize();
            JScrollPane sp;
            textPanel.add(0, 0, sp = new JScrollPane(textEditor));
            sp.setPreferredSize(new Dimension(512, (int) (dim.getHeight() * 2)));
            textEditorPane = sp;
        } else {
            textPanel.add(0, 0, textEditor);
            textEditorPane = textEditor;
        }
        textEditor.requestFocus();
        textEditor.selectAll();
        return true;
    }

    /**
     * Closes the edit session and returns whether the text changed. The editor text is one-lined
     * before comparison, so a session that only touched the padding counts as unchanged. The
     * editor fields are cleared before setText so show renders the label instead of writing back
     * into the closed editor. With no session open, it only makes the label visible again and
     * returns false.
     */
    boolean endEdit() {
        boolean changed = false;
        if (textEditor != null) {
            if (textEditorPane.getParent() != null) {
                textEditorPane.getParent().remove(textEditorPane);
            }
            String s = EdbText.makeOneLine(textEditor.getText());
            changed = !myText.equals(s);
            textEditorPane = null;
            textEditor = null;
            if (changed) {
                setText(s);
            }
        }
        textBox.setVisible(true);
        if (changed) {
            editorObjectNotifyChanged();
        }
        return changed;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        Component co = e.getComponent();
        // A simple left click on the label, while editable, registers this object with the editor.
        if (isEditable() && co == textBox && isSimpleButton1Click(e)) {
            getEditor().registEditorObject(this);
        }
        // A simple left click on the status icon explains the alert in a dialog, but only when an
        // alert is set.
        if (co == statusLabel && isSimpleButton1Click(e) && EdbText.isValid(alertReason)) {
            JOptionPane.showMessageDialog(null, alertReason);
        }
    }

    /**
     * Registers this object with the editor; the popup's edit item calls it.
     */
    protected void edit() {
        getEditor().registEditorObject(this);
    }

    /**
     * Label-side variant of the editor's reverse: it works on the committed text, returns at once
     * unless editable, and notifies the owner immediately. For example, "x y" is stored as the
     * one-lined form of " y x".
     */
    private void reverse() {
        if (!isEditable()) {
            return;
        }
        String text = EdbText.makeOneLine(getText());
        String[] ss = text.split(" ");
        String s = "";
        for (int i = ss.length - 1; i >= 0; i--) {
            s = s + " " + ss[i];
        }
        setText(EdbText.makeOneLine(s));
        editorObjectNotifyChanged();
        editorObjectInnovateEditor();
    }

    /**
     * Committed-text version of rotate left; "a b c" is stored as the one-lined form of " b c a",
     * followed by the same two notifications.
     */
    private void rotateLeft() {
        if (!isEditable()) {
            return;
        }
        String text = EdbText.makeOneLine(getText());
        String[] ss = text.split(" ");
        String s = "";
        for (int i = 1; i < ss.length; i++) {
            s = s + " " + ss[i];
        }
        s = s + " " + ss[0];
        setText(EdbText.makeOneLine(s));
        editorObjectNotifyChanged();
        editorObjectInnovateEditor();
    }

    /**
     * Committed-text version of rotate right; "a b c" is stored as the one-lined form of " c a b".
     */
    private void rotateRight() {
        if (!isEditable()) {
            return;
        }
        String text = EdbText.makeOneLine(getText());
        String[] ss = text.split(" ");
        String s = "";
        s = s + " " + ss[ss.length - 1];
        for (int i = 0; i < ss.length - 1; i++) {
            s = s + " " + ss[i];
        }
        setText(EdbText.makeOneLine(s));
        editorObjectNotifyChanged();
        editorObjectInnovateEditor();
    }

    /**
     * Builds the browser's shared popup in a fixed order, clipboard group, separator, reorder
     * group, and must call popupMake before adding items and popupShow last.
     */
    protected void mousePopupShow(MouseEvent e) {
        EdbBrowser browser = getBrowser();
        browser.popupMake(e);
        popupAddMenuSetECCPD();
        browser.popupSeparator();
        popupAddMenuSetRRR();
        browser.popupShow(e);
    }

    /**
     * 編集・カット・コピー・ペースト・削除の項目をポップアップに加える
     */
    protected void popupAddMenuSetECCPD() {
        // Copy needs only valid text; edit, cut, paste and delete also require isEditable, and
        // paste additionally requires valid clipboard text.
        EdbBrowser browser = getBrowser();
        browser.popupAdd(new EdbMenu.Item("編集", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                edit();
            }
        }, isEditable()));
        browser.popupAdd(new EdbMenu.Item("カット", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cut();
            }
        }, isEditable() && EdbText.isValid(myText)));
        browser.popupAdd(new EdbMenu.Item("コピー", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copy();
            }
        }, EdbText.isValid(myText)));
        browser.popupAdd(new EdbMenu.Item("ペースト", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                paste();
            }
        }, isEditable() && pastable()));
        browser.popupAdd(new EdbMenu.Item("削除", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                delete();
            }
        }, isEditable()));
    }

    /**
     * 逆順・左回転・右回転の項目をポップアップに加える
     */
    protected void popupAddMenuSetRRR() {
        // Reorder items need at least two words after one-lining: "a b" gives n 2 and enables
        // them, while a single word gives n 1 and disables them.
        String text = EdbText.makeOneLine(getText());
        String[] ss = text.split(" ");
        int n = ss.length;
        EdbBrowser browser = getBrowser();
        browser.popupAdd(new EdbMenu.Item("逆順", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                reverse();
            }
        }, isEditable() && EdbText.isValid(text) && n > 1));
        browser.popupAdd(new EdbMenu.Item("左回転", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                rotateLeft();
            }
        }, isEditable() && EdbText.isValid(text) && n > 1));
        browser.popupAdd(new EdbMenu.Item("右回転", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                rotateRight();
            }
        }, isEditable() && EdbText.isValid(text) && n > 1));
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            mousePopupShow(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            mousePopupShow(e);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // Fills the assistance area from scratch for this field: tooltip, popup hint, a click or
        // menu hint depending on editing mode, person-name rules, and any current alert.
        EdbCursor.setHandCursor(e);
        EdbGUI.clearAssistanceMessage();
        EdbGUI.showAssistanceMessage(textBox.getToolTipText());
        EdbGUI.showAssistanceMessage("ポップアップメニューが表示されます．");
        if (getEditor().isEditting()) {
            EdbGUI.showAssistanceMessage("クリックで編集を開始します．");
        } else {
            EdbGUI.showAssistanceMessage("編集を行うにはプルダウンメニューから「編集開始」を選択してください．");
        }
        // Person-name fields describe the surname, given name and space rule; the leading-period
        // escape is offered only when the field is not a pronunciation field.
        if (personname) {
            EdbGUI.showAssistanceMessage("人名の記述は，英語の場合でも，必ず「姓」「名」の順に記述してください．");
            EdbGUI.showAssistanceMessage("「姓」と「名」間には空白を入れてください．");
            if (!pronounce) {
                EdbGUI.showAssistanceMessage("人名以外を記述する場合には，最初に半角の「.」を記してください．");
            }
        }
        if (EdbText.isValid(alertReason)) {
            EdbGUI.showAssistanceAlert(alertReason);
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        EdbCursor.setNormalCursor(e);
    }

    /**
     * While an edit session is open it only reloads the padded text into the editor. Otherwise it
     * renders myText through an HTML EdbDoc, sets the label, repaints the background and
     * recomputes the person-name alert.
     */
    void show() {
        if (textEditor != null) {
            textEditor.setText("  " + myText + "  ");
        } else {
            EdbDoc doc = EdbDoc.getInstance(getEDB(), "HTML");
            doc.textPuts(myText);
            String wstr;
            // A width attribute is emitted when the label is already wider than maxWidth or once
            // componentResized has set width; the attribute always carries maxWidth. It only
            // affects paragraph mode, where the text sits in a table.
            if (textBox.getWidth() > maxWidth) {
                wstr = " width=\"" + maxWidth + "\"";
            } else {
                wstr = width != 0 ? " width=\"" + maxWidth + "\"" : "";
            }
            if (!EdbText.isValid(myText)) {
                // Invalid text is shown as four spaces instead of an empty label.
                textBox.setText("    ");
            } else if (paragraph) {
                String s = doc.getString();
                textBox.setText("<html><table" + wstr
                        + " border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td>" + s
                        + "</td></tr></table></html>");
            } else {
                String s = doc.getString();
                textBox.setText("<html>" + s + "</html>");
            }
            textPanel.setBackground(editable ? Color.WHITE : null);
            // Alert case: a non-pronunciation person-name field whose non-empty text neither
            // starts with "." nor contains a space. For example, "Smith" raises the alert, while
            // "Smith John" and ".Committee" clear it.
            if (personname && !pronounce && myText.length() > 0 && myText.charAt(0) != '.'
                    && myText.indexOf(" ") < 0) {
                statusLabel.setIcon(EdbGUI.ICON_ALERT);
                alertReason = "人名の「姓」と「名」の間に空白をいれてください．";
                statusLabel.setToolTipText(alertReason);
            } else {
                statusLabel.setIcon(null);
                alertReason = null;
                statusLabel.setToolTipText("");
            }
        }
        setVisible(true);
    }

    public void setVisible(boolean v) {
        panel.setVisible(v);
    }

    public boolean isVisible() {
        return panel.isVisible();
    }

    public boolean isParagraph() {
        return paragraph;
    }

    public void setLatin(boolean b) {
        latin = b;
    }

    public boolean isLatin() {
        return latin;
    }

    public void setPronounce(boolean b) {
        pronounce = b;
    }

    public boolean isPronounce() {
        return pronounce;
    }

    public void setPersonname(boolean b) {
        personname = b;
    }

    public boolean isPersonname() {
        return personname;
    }

    /**
     * Sole writer of myText after construction; it normalises invalid input to "" and always
     * re-renders, returning true in every case. Callers that want the owner informed must notify
     * afterwards themselves.
     */
    public boolean setText(String t) {
        myText = t;
        if (!EdbText.isValid(myText)) {
            myText = "";
        }
        show();
        return true;
    }

    public String getText() {
        return myText;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return true;
    }

    // DragGestureListener

    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        if (EdbText.isValid(myText)) {
            Transferable tr = new StringSelection(myText);
            EdbDnD.startDrag(dge, DragSource.DefaultCopyDrop, textBox, tr, this);
        }
    }

    // DragSourceListener

    @Override
    public void dragEnter(DragSourceDragEvent dsde) {
    }

    @Override
    public void dragExit(DragSourceEvent dse) {
    }

    @Override
    public void dragOver(DragSourceDragEvent dsde) {
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent dsde) {
    }

    @Override
    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

    // DropTargetListener

    public class TextDropListener implements DropTargetListener {

        @Override
        public void dragEnter(DropTargetDragEvent dtde) {
            // Non-editable fields never highlight, which is why dragExit also returns early for
            // them.
            if (!isEditable()) {
                return;
            }
            DataFlavor[] flavors = dtde.getCurrentDataFlavors();
            try {
                for (int i = 0; i < flavors.length; i++) {
                    if (flavors[i].isFlavorTextType()) {
                        textPanel.setSelected(true);
                        return;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void dragExit(DropTargetEvent dte) {
            if (!isEditable()) {
                return;
            }
            textPanel.setSelected(false);
        }

        @Override
        public void dragOver(DropTargetDragEvent dtde) {
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent dtde) {
        }

        @Override
        public void drop(DropTargetDropEvent dtde) {
            textPanel.setSelected(false);
            if (!isEditable()) {
                dtde.rejectDrop();
                return;
            }
            try {
                Transferable tr = dtde.getTransferable();
                DataFlavor[] flavors = tr.getTransferDataFlavors();
                for (int i = 0; i < flavors.length; i++) {
                    // Only the first serialized-object flavor is tried; if its data is not a
                    // String the drop completes as failed instead of trying further flavors.
                    if (flavors[i].isFlavorSerializedObjectType()) {
                        dtde.acceptDrop(DnDConstants.ACTION_COPY);
                        Object o = tr.getTransferData(flavors[i]);
                        if (o instanceof String) {
                            dropSetText((String) o);
                            dtde.dropComplete(true);
                        } else {
                            dtde.dropComplete(false);
                        }
                        return;
                    }
                }
                // Reached when no serialized-object flavor is offered.
                dtde.rejectDrop();
            } catch (Exception ex) {
                ex.printStackTrace();
                dtde.rejectDrop();
            }
        }
    }// TextDropListener

    /**
     * Shared by drop and paste. An identical string returns before setText, so the owner is not
     * notified of a non-change.
     */
    private void dropSetText(String s) {
        if (myText.equals(s)) {
            return;
        }
        setText(s);
        editorObjectNotifyChanged();
        editorObjectInnovateEditor();
    }

    @Override
    public void lostOwnership(Clipboard cb, Transferable tr) {
    }

    /**
     * Puts the text on the clipboard with this object as owner, then clears it and notifies; an
     * invalid text returns before touching the clipboard.
     */
    protected void cut() {
        if (!EdbText.isValid(myText)) {
            return;
        }
        EdbGUI.clipboardPutString(myText, this);
        setText("");
        editorObjectNotifyChanged();
        editorObjectInnovateEditor();
    }

    protected void copy() {
        if (!EdbText.isValid(myText)) {
            return;
        }
        EdbGUI.clipboardPutString(myText, this);
    }

    /**
     * Reads the clipboard each time it is called, so menu items reflect the clipboard when the
     * popup is built.
     */
    protected boolean pastable() {
        String s = EdbGUI.clipboardGetString();
        return EdbText.isValid(s);
    }

    /**
     * Goes through dropSetText, so pasting the text already stored does nothing.
     */
    protected void paste() {
        String s = EdbGUI.clipboardGetString();
        if (EdbText.isValid(s)) {
            dropSetText(s);
        }
    }

    /**
     * Unlike cut, it does not check the current text and notifies even when the field was already
     * empty.
     */
    protected void delete() {
        setText("");
        editorObjectNotifyChanged();
        editorObjectInnovateEditor();
    }
}
