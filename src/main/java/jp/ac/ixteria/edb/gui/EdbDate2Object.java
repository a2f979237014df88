/*
 * Shows and edits a date range as two integer dates kept in sync with a text form, the two
 * EdbDate.toString values joined by one space. setText parses that form, and show renders the
 * range for display. startEdit swaps the display for a Date2Editor holding two
 * EdbDateObject.DateEditor panels. endEdit reads that editor's text back through setText, so the
 * pair must be called in that order. The popup menu adds actions that set either end to today.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbText;

public class EdbDate2Object extends EdbTextObject {
    /**
     * These integers are the source of truth, and myText is rebuilt from them on every change.
     */
    int myDateFrom = 0, myDateTo = 99999999;

    EdbDate2Object(EdbEditorOwner owner,String title,String prefix,int dateFrom,int dateTo,String postfix){
	super(owner,title,prefix,EdbDate.toString(dateFrom) + " " + EdbDate.toString(dateTo),postfix);
	myDateFrom = dateFrom;
	myDateTo = dateTo;
	setLatin(true);
    }

    /**
     * Lays out two DateEditor panels: the start at row 0, column 1 and the end at row 1, column 1,
     * with a tilde label before the end. getText joins both dates in the same space-separated form
     * setText reads.
     */
    static class Date2Editor extends EdbTextObject {
	JPanel cpanel = new JPanel(new GridBagLayout());
	EdbDateObject.DateEditor fromPanel, toPanel;

	Date2Editor(EdbEditorOwner owner,String title,String prefix,int dateFrom,int dateTo, String postfix){
	    super(owner,title,prefix,EdbDate.toString(dateFrom) + " " + EdbDate.toString(dateTo),postfix);
	    cpanel.setOpaque(false);
	    fromPanel = new EdbDateObject.DateEditor(editorOwner,"(開始)","",dateFrom,"");
	    toPanel = new EdbDateObject.DateEditor(editorOwner,"(終了)","",dateTo,"");
	    EdbGUI.addGridBag(cpanel,0,1,fromPanel.getPanel());
	    EdbGUI.addGridBag(cpanel,1,0,new JLabel(" 〜 "));
	    EdbGUI.addGridBag(cpanel,1,1,toPanel.getPanel());
	}

	public JPanel getPanel() { return cpanel; }
	public String getText() { return EdbDate.toString(fromPanel.getDate()) + " " + EdbDate.toString(toPanel.getDate()); }

	public void setToolTipText(String tip) {
	    cpanel.setToolTipText(tip);
	    fromPanel.setToolTipText(tip);
	    toPanel.setToolTipText(tip);
	}
	/**
	 * Only the two date editors get the font; cpanel holds no text of its own.
	 */
	public void setFont(Font font) {
	    fromPanel.setFont(font);
	    toPanel.setFont(font);
	}
    }

    /**
     * The text is split with EdbText.car and EdbText.cdr, and each part is converted by
     * EdbDate.toDate. myText is then regenerated from the parsed integers, not copied from the
     * input, and the method returns true without checking the parts.
     */
    public boolean setText(String text){
	String fromText = EdbText.car(text);
	String toText = EdbText.cdr(text);
	myDateFrom = EdbDate.toDate(fromText);
	myDateTo = EdbDate.toDate(toText);
	myText = EdbDate.toString(myDateFrom) + " " + EdbDate.toString(myDateTo);
	return true;
    }

    EdbDate getDateFrom() { return new EdbDate(myDateFrom); }
    EdbDate getDateTo() { return new EdbDate(myDateTo); }

    void setDateFromTo(int dateFrom, int dateTo) {
	myDateFrom = dateFrom;
	myDateTo = dateTo;
	myText = EdbDate.toString(myDateFrom) + " " + EdbDate.toString(myDateTo);
    }
    void setDateFromTo(EdbDate dateFrom, EdbDate dateTo) { setDateFromTo(dateFrom.toDate(), dateTo.toDate()); }

    void setDate2(int[] date) { setDateFromTo(date[0],date[1]); }

    /**
     * When neither end is usable, the box shows only spaces and the postfix is cleared. Otherwise
     * the box shows both AD forms and the postfix shows both toJEraString forms in brackets.
     */
    void show() {
	EdbDate from = new EdbDate(myDateFrom);
	EdbDate to = new EdbDate(myDateTo);
	if (!from.isUsable() && !to.isUsable()) {
	    textBox.setText("  ");
	    postfixLabel.setText("");
	} else {
	    textBox.setText(" " + from.toADString() + "〜" + to.toADString() + " ");
	    postfixLabel.setText("(" + from.toJEraString() + "〜" + to.toJEraString() + ")");
	}
	textPanel.setBackground(editable ? Color.WHITE : null);
	setVisible(true);
    }

    Date2Editor date2Editor = null;

    /**
     * Calling this again while an editor is open does nothing, so a second editor is never stacked
     * into textPanel.
     */
    boolean startEdit() {
	if (date2Editor != null) return true;
	textBox.setVisible(false);
	postfixLabel.setVisible(false);
	date2Editor = new Date2Editor(editorOwner,title,prefix,myDateFrom,myDateTo,postfix);
	String tip = textBox.getToolTipText();
	if (EdbText.isValid(tip)) date2Editor.setToolTipText(tip);
	date2Editor.setFont(textBox.getFont());
	EdbGUI.addGridBag(textPanel,0,0,date2Editor.getPanel());
	return true;
    }

    /**
     * Detaches the editor panel before parsing its text, then restores the display widgets and
     * notifies the owner. The notification happens even when no editor was open.
     */
    boolean endEdit() {
	if (date2Editor != null) {
	    JPanel p = date2Editor.getPanel();
	    if (p.getParent() != null) p.getParent().remove(p);
	    setText(EdbText.makeOneLine(date2Editor.getText()));
	    date2Editor = null;
	}
	textBox.setVisible(true);
	postfixLabel.setVisible(true);
	editorObjectNotifyChanged();
	return true;
    }

    protected void mousePopupShow(MouseEvent e){
	String text = EdbText.makeOneLine(getText());
	String[] parts = text.split(" ");
	int n = parts.length;
	EdbBrowser browser = getBrowser();
	browser.popupMake(e);
	browser.popupAdd(new EdbMenu.Item("編集",new ActionListener(){
		public void actionPerformed(ActionEvent e){ edit(); }
	    },isEditable()));
	browser.popupAdd(new EdbMenu.Item("カット",new ActionListener(){
		public void actionPerformed(ActionEvent e){ cut(); }
	    },isEditable()&&EdbText.isValid(myText)));
	browser.popupAdd(new EdbMenu.Item("コピー",new ActionListener(){
		public void actionPerformed(ActionEvent e){ copy(); }
	    },EdbText.isValid(myText)));
	browser.popupAdd(new EdbMenu.Item("ペースト",new ActionListener(){
		public void actionPerformed(ActionEvent e){ paste(); }
	    },isEditable()&&pastable()));
	browser.popupAdd(new EdbMenu.Item("削除",new ActionListener(){
		public void actionPerformed(ActionEvent e){ delete(); }
	    },isEditable()));
	browser.popupAdd(new EdbMenu.Item("開始に今日をセット",new ActionListener(){
		public void actionPerformed(ActionEvent e){ setTodayFrom(); }
	    },isEditable()));
	browser.popupAdd(new EdbMenu.Item("終了に今日をセット",new ActionListener(){
		public void actionPerformed(ActionEvent e){ setTodayTo(); }
	    },isEditable()));
	browser.popupShow(e);
    }

    protected void setTodayFrom(){
	Calendar cal = Calendar.getInstance();
	cal.setTimeInMillis(System.currentTimeMillis());
	// Calendar.MONTH counts from zero, so January gives 0 and the EdbDate receives month 1; the
	// end date is kept as it is.
	setDateFromTo((new EdbDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH))).toDate(),myDateTo);
	editorObjectNotifyChanged();
	editorObjectInnovateEditor();
    }
    protected void setTodayTo(){
	Calendar cal = Calendar.getInstance();
	cal.setTimeInMillis(System.currentTimeMillis());
	setDateFromTo(myDateFrom,(new EdbDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH))).toDate());
	editorObjectNotifyChanged();
	editorObjectInnovateEditor();
    }
}
