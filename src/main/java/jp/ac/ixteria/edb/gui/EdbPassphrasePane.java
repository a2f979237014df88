/*
 * Shows a passphrase as a masked label in a bordered box, between a title and prefix and a note
 * giving the allowed length range. A password field replaces the label while editing. Clicking the
 * label or choosing the popup's edit item registers this object with the editor. startEdit swaps
 * in a blank field. endEdit removes the field, stores its text only when the length is within
 * bounds, and notifies the owner. Enter, Tab and the field's own popup end editing by registering
 * null. The stored text is never displayed; show() renders a fixed placeholder instead.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.Keymap;

import jp.ac.ixteria.edb.EdbText;

public class EdbPassphrasePane extends EdbEditorObject {
	/**
	 * Holds the current passphrase, replaced with an empty string whenever EdbText.isValid rejects
	 * it.
	 */
	protected String myText;
	protected boolean editable=true;
	protected EdbPanel panel;
	protected EdbPanel textPanel;

	EdbPanel getPanel() { return panel; }
	int getWidth() { return panel!=null?(int)panel.getSize().getWidth():0; }
	protected String title, prefix, postfix;
	protected EdbLabel titleLabel;
	protected EdbLabel prefixLabel;
	protected EdbLabel postfixLabel;
	protected EdbLabel textBox; // view only; masked while not editing
        protected PassphraseEditor passphraseEditor;
	protected JComponent passphraseEditorPane; // the editor, as a component
	private boolean editting=false;

	private class PassphraseEditor extends JPasswordField 
		implements MouseListener {
		PassphraseEditor() {
			/* action listener; key bindings, on a keymap of its own (the look and feel's is shared) */
			Keymap km=addKeymap(null, getKeymap());
			setKeymap(km);
			km.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						getEditor().registEditorObject(null);
					}
				});  // enter: quit editing
			km.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						getEditor().registEditorObject(null);
						editorObjectRotateFocus();
					}
				}); // tab: quit editing; rotate focal editor object
			// field width in columns
			setColumns(maximumLength);
			// mouse listener
			addMouseListener(this);
		}
		public void mouseClicked(MouseEvent e) { }
		private void edit() { }
		private JPopupMenu pm;
		/**
		 * The clear item is enabled only when the field holds valid text. The menu opens 8 pixels
		 * right of the pointer.
		 */
		private void mousePopupShow(MouseEvent e) {
			pm=new JPopupMenu();
			// done
			String s=new String(getPassword());
			pm.add(new EdbMenu.Item("編集終了", new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						getEditor().registEditorObject(null);
					}
				}, true));
			pm.addSeparator();
			// clear
			pm.add(new EdbMenu.Item("クリア", new ActionListener() {
					public void actionPerformed(ActionEvent e) { clearText(); }
				}, EdbText.isValid(s)));
			if(pm.getComponentCount()>0) pm.show(e.getComponent(), e.getX()+8, e.getY());
			else pm=null;
	        }
		private void clearText() {
			setText(""); 
		}
		public void mousePressed(MouseEvent e) { if(e.isPopupTrigger()) mousePopupShow(e); }
		public void mouseReleased(MouseEvent e) { if(e.isPopupTrigger()) mousePopupShow(e); }
		public void mouseEntered(MouseEvent e) { }
		public void mouseExited(MouseEvent e) { }
	}
	private int minimumLength, maximumLength;
	/**
	 * The postfix label shows the length bounds built from minL and maxL instead of post. The four
	 * pieces sit in row 0, columns 0 to 3.
	 */
	EdbPassphrasePane(EdbEditorOwner eo, String tit, String pre, String text, String post, int minL, int maxL) {
		super(eo);
		myText=text; 
		title=tit; prefix=pre; postfix=post;
		minimumLength=minL;
		maximumLength=maxL;
		panel=new EdbPanel();
		if(!EdbText.isValid(myText)) myText="";
		postfix="("+minimumLength+"文字以上，"+maximumLength+"文字以下)";
		textBox=new EdbLabel(EdbGUI.NORMAL_FONT);
		textPanel=new EdbPanel(Color.WHITE);
		textPanel.add(textBox);
		textPanel.setBorder(EdbGUI.etchedBorder);
		panel.add(0,0,titleLabel=new EdbLabel(title, EdbGUI.SMALL_FONT));
		panel.add(0,1,prefixLabel=new EdbLabel(prefix, EdbGUI.SMALL_FONT));
		panel.add(0,2,textPanel);
		panel.add(0,3,postfixLabel=new EdbLabel(postfix, EdbGUI.SMALL_FONT));
		// The listener sits on the label, so clicks and popups on the masked text reach this
		// object.
		textBox.addMouseListener(this);
	}
	public void addMouseListener(MouseListener ml) { panel.addMouseListener(ml); }
	public void setToolTipText(String t) { textBox.setToolTipText(t); } 
	public void setLabelFont(Font f) { textBox.setFont(f); }
	public void setSubFont(Font f) { prefixLabel.setFont(f); postfixLabel.setFont(f); }
	public void setTitleFont(Font f) { titleLabel.setFont(f); }
	public void setFont(Font f) { setLabelFont(f); setSubFont(f); setTitleFont(f);  }
	public void setLabelFgc(Color c) { textBox.setForeground(c); }
	public void setSubFgc(Color c) { titleLabel.setForeground(c); prefixLabel.setForeground(c); postfixLabel.setForeground(c); }
	public void setFgc(Color c) { setLabelFgc(c); setSubFgc(c); }
	/**
	 * Requires both this object's flag and the owning editor to be in editing mode.
	 */
	public boolean isEditable() { return editable&&getEditor().isEditting(); }
	void setEditable(boolean e) { 
		editable=e; 
		// Passing null to EdbPanel.setBackground also makes textPanel transparent, which visibly
		// marks the field as read-only.
		if(textPanel!=null) textPanel.setBackground(editable?Color.WHITE:null);
	} 
	/**
	 * Repeated calls while a field exists return true without rebuilding. The field starts blank
	 * rather than holding the stored passphrase, so leaving it empty keeps the old value.
	 */
	boolean startEdit() {
		if(passphraseEditor!=null) return true;
		textBox.setVisible(false);
		passphraseEditor=new PassphraseEditor();
		String tip=textBox.getToolTipText();
		if(EdbText.isValid(tip)) {
			passphraseEditor.setToolTipText(tip);
		}
		passphraseEditor.setText(""); // blank text
		passphraseEditor.setFont(textBox.getFont());
		passphraseEditor.setBorder(EdbGUI.etchedBorder);
		passphraseEditor.setEditable(true);
		textPanel.add(0,0,passphraseEditor);
		passphraseEditorPane=passphraseEditor;
		passphraseEditorPane.requestFocus();
		return true;
	}
	/**
	 * The typed text is flattened to one line. Empty input changes nothing. Otherwise the text is
	 * stored only when minimumLength <= length <= maximumLength, and an alert is shown and the old
	 * value kept when it falls outside. With bounds 8..32, five characters alert, while twelve are
	 * stored and reported through editorObjectNotifyChanged.
	 */
	boolean endEdit() {
		boolean changed=false;
		if(passphraseEditor!=null) {
			if(passphraseEditorPane.getParent()!=null) passphraseEditorPane.getParent().remove(passphraseEditorPane);
			String s=EdbText.makeOneLine(new String(passphraseEditor.getPassword()));
			// The editor is dropped in every case, before setText, so show() renders the label
			// and the next startEdit builds a fresh, blank field.
			passphraseEditorPane=null;
			passphraseEditor=null;
			if(s.length()>0) {
				if(s.length()<minimumLength) {
					EdbGUI.showAlert(getBrowser(), "文字列が短すぎます．");
				} else if(s.length()>maximumLength) {
					EdbGUI.showAlert(getBrowser(), "文字列が長過ぎます．");
					
				} else { changed=true; setText(s); }
			}
		}
		// The label is restored however editing ended.
		textBox.setVisible(true);
		if(changed) { editorObjectNotifyChanged(); }
		return changed;
	}
	/* mouse events */
	public void mouseClicked(MouseEvent e) { 
		Component co=e.getComponent();
		if(isEditable()&&co==textBox&&isSimpleButton1Click(e)) { getEditor().registEditorObject(this); }
	}
	private void edit() {
		getEditor().registEditorObject(this);
	}
	/**
	 * Builds the popup through the browser; the edit and delete items are enabled only while
	 * isEditable holds.
	 */
	private void mousePopupShow(MouseEvent e) {
		EdbText.makeOneLine(getText());
		EdbBrowser browser=getBrowser();
		browser.popupMake(e);
		browser.popupAdd(new EdbMenu.Item("編集", new ActionListener() {
				public void actionPerformed(ActionEvent e) { edit(); }
			}, isEditable()));
		browser.popupAdd(new EdbMenu.Item("削除", new ActionListener() {
				public void actionPerformed(ActionEvent e) { delete(); }
			}, isEditable()));
		browser.popupShow(e);
	}

	public void mousePressed(MouseEvent e) { if(e.isPopupTrigger()) mousePopupShow(e); }
	public void mouseReleased(MouseEvent e) { if(e.isPopupTrigger()) mousePopupShow(e); }
	/**
	 * Clears the assistance area, then posts the tooltip and a popup hint. It adds a click hint
	 * with the length range when the editor is in editing mode, otherwise a hint on how to start
	 * editing.
	 */
	public void mouseEntered(MouseEvent e) { 
		EdbCursor.setHandCursor(e);  EdbGUI.clearAssistanceMessage();
		EdbGUI.showAssistanceMessage(textBox.getToolTipText());
		EdbGUI.showAssistanceMessage("ポップアップメニューが表示されます．");
		if(getEditor().isEditting()) {
			EdbGUI.showAssistanceMessage("クリックで新しいパスワードを登録します．");
			EdbGUI.showAssistanceAlert(minimumLength+"文字以上，"+maximumLength+"文字以下の文字列を入力して下さい．");
		} else 
			EdbGUI.showAssistanceMessage("変更するにはプルダウンメニューから「編集開始」を選択してください．");
	}
	public void mouseExited(MouseEvent e) { EdbCursor.setNormalCursor(e); }

	/**
	 * While the password field exists, the label text is left alone. Otherwise the label shows a
	 * fixed placeholder when a passphrase exists and spaces when it is empty.
	 */
	void show() { 
		if(passphraseEditor==null) {
			textBox.setText(EdbText.isValid(myText)?" (PASSPHRASE) ":"    ");
			setVisible(true);
		}
		setVisible(true);
	}
	public void setVisible(boolean v) { panel.setVisible(v); }
	public boolean isVisible() { return panel.isVisible(); }
	/**
	 * Always returns true. Invalid input is stored as the empty string before the label refreshes.
	 */
	public boolean setText(String t) { 
		myText=t; 
		if(!EdbText.isValid(myText)) myText="";
		show();
		return true;
	}
	public String getText() { return myText; }
	/**
	 * Clears the value, notifies the owner of the change, then calls editorObjectInnovateEditor.
	 */
	private void delete() { 
		setText(""); 
		editorObjectNotifyChanged();
		editorObjectInnovateEditor(); 
	}
}
