/*
 * Edits a date range held as two int dates, with myText keeping both dates joined by one space.
 * show writes the AD forms to textBox and the Japanese-era forms to postfixLabel. startEdit swaps
 * that display for a Date2Editor built from two EdbDatePane.DateEditor panels, and endEdit reads
 * the editor's text back through setText before notifying the owner. A non-null date2Editor marks
 * an open edit, so startEdit and endEdit must be called in pairs. Popup actions change the dates
 * through setDateFromTo, which keeps the text in step.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Calendar;

import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbText;

public class EdbDate2Pane extends EdbTextPane {
	/**
	 * Until the constructor overwrites them, the defaults span the whole range from
	 * EdbDate.DATE_MIN to DATE_MAX.
	 */
	int myDateFrom = EdbDate.DATE_MIN;
	int myDateTo = EdbDate.DATE_MAX;


	/**
	 * The superclass gets the same space-joined text that setText and setDateFromTo build, so
	 * myText and the two ints start out consistent.
	 */
	EdbDate2Pane(EdbEditorOwner eo,String tit,String pre,int dateFrom,int dateTo,String post){
		super(eo,tit,pre,
			EdbDate.toString(dateFrom) + " " + EdbDate.toString(dateTo),
			post);

		myDateFrom = dateFrom;
		myDateTo = dateTo;

		setLatin(true);
	}

	//##################################################
	static class Date2Editor extends EdbTextPane {
		EdbPanel cpanel = new EdbPanel();

		EdbDatePane.DateEditor fromPanel;
		EdbDatePane.DateEditor toPanel;

		Date2Editor(EdbEditorOwner eo,String tit,String pre,int dateFrom,int dateTo,String post){
			super(eo,tit,pre,
				EdbDate.toString(dateFrom) + " " + EdbDate.toString(dateTo),
				post);

			fromPanel = new EdbDatePane.DateEditor(editorOwner,"(開始)","",dateFrom,"");
			toPanel = new EdbDatePane.DateEditor(editorOwner,"(終了)","",dateTo,"");

			// The start editor, the tilde label and the end editor are placed in cpanel at
			// positions (0,1), (1,0) and (1,1).
			cpanel.add(0,1,fromPanel.getPanel());
			cpanel.add(1,0,new EdbLabel(" 〜 "));
			cpanel.add(1,1,toPanel.getPanel());
		}

		@Override
		public EdbPanel getPanel(){ return cpanel; }

		@Override
		public String getText(){
			return EdbDate.toString(fromPanel.getDate()) + " " + EdbDate.toString(toPanel.getDate());
		}

		@Override
		public void setToolTipText(String tip){
			cpanel.setToolTipText(tip);
			fromPanel.setToolTipText(tip);
			toPanel.setToolTipText(tip);
		}

		@Override
		public void setFont(Font f){
			fromPanel.setFont(f);
			toPanel.setFont(f);
		}
	}

	//############################################## Read/Write Buffer
	public boolean setText(String s){
		// The input is split by EdbText.car and EdbText.cdr, and each piece is parsed with
		// EdbDate.toDate. myText is then rebuilt from the parsed ints rather than copied, so it
		// keeps the two-date form. Returns true in every case.
		String s1 = EdbText.car(s);
		String s2 = EdbText.cdr(s);
		myDateFrom = EdbDate.toDate(s1);
		myDateTo = EdbDate.toDate(s2);
		myText = EdbDate.toString(myDateFrom) + " " + EdbDate.toString(myDateTo);
		return true;
	}

	//############################################## Data Setter/Getter
	EdbDate getDateFrom(){ return new EdbDate(myDateFrom); }
	EdbDate getDateTo(){ return new EdbDate(myDateTo); }

	void setDateFromTo(int dateFrom,int dateTo){
		myDateFrom = dateFrom;
		myDateTo = dateTo;
		myText = EdbDate.toString(myDateFrom) + " " + EdbDate.toString(myDateTo);
	}

	void setDateFromTo(EdbDate dateFrom,EdbDate dateTo){ setDateFromTo(dateFrom.toDate(),dateTo.toDate()); }

	/**
	 * Takes date[0] as the start and date[1] as the end, so the array needs at least two elements.
	 */
	void setDate2(int[] date){ setDateFromTo(date[0],date[1]); }

	//############################################## Show/Edit
	void show(){
		EdbDate f = new EdbDate(myDateFrom);
		EdbDate t = new EdbDate(myDateTo);
		// The display is blanked only when both ends are unusable; if just one is usable, both are
		// still printed with a tilde between them.
		if(!f.isUsable() && !t.isUsable()){
			textBox.setText("    ");
			postfixLabel.setText("");
		} else {
			textBox.setText(" " + f.toADString() + "〜" + t.toADString() + " ");
			postfixLabel.setText("(" + f.toJEraString() + "〜" + t.toJEraString() + ")");
		}

		textPanel.setBackground(editable ? Color.WHITE : null);

		setVisible(true);
	}

	Date2Editor date2Editor = null;

	boolean startEdit(){
		// Calling again while an edit is open keeps the existing editor instead of building a
		// second one.
		if(date2Editor != null) return true;

		textBox.setVisible(false);
		postfixLabel.setVisible(false);

		date2Editor = new Date2Editor(editorOwner,title,prefix,myDateFrom,myDateTo,postfix);

		String tip = textBox.getToolTipText();
		if(EdbText.isValid(tip)) date2Editor.setToolTipText(tip);
		date2Editor.setFont(textBox.getFont());

		textPanel.add(0,0,date2Editor.getPanel());

		return true;
	}

	boolean endEdit(){
		if(date2Editor != null){
			EdbPanel p = date2Editor.getPanel();
			if(p.getParent() != null) p.getParent().remove(p);

			// The editor's text is flattened to one line and reparsed before date2Editor is
			// cleared, so the new dates reach myDateFrom and myDateTo.
			setText(EdbText.makeOneLine(date2Editor.getText()));

			date2Editor = null;
		}

		textBox.setVisible(true);
		postfixLabel.setVisible(true);

		editorObjectNotifyChanged();

		return true;
	}

	//############################################## mousePopupShow
	protected void mousePopupShow(MouseEvent e){
		String text = EdbText.makeOneLine(getText());
		String[] ss = text.split(" ");
		int n = ss.length;

		EdbBrowser browser = getBrowser();
		browser.popupMake(e);

		browser.popupAdd(new EdbMenu.Item("編集",new ActionListener(){ public void actionPerformed(ActionEvent e){
			edit();
		}},isEditable()));

		browser.popupAdd(new EdbMenu.Item("カット",new ActionListener(){ public void actionPerformed(ActionEvent e){
			cut();
		}},isEditable() && EdbText.isValid(myText)));

		browser.popupAdd(new EdbMenu.Item("コピー",new ActionListener(){ public void actionPerformed(ActionEvent e){
			copy();
		}},EdbText.isValid(myText)));

		browser.popupAdd(new EdbMenu.Item("ペースト",new ActionListener(){ public void actionPerformed(ActionEvent e){
			paste();
		}},isEditable() && pastable()));

		browser.popupAdd(new EdbMenu.Item("削除",new ActionListener(){ public void actionPerformed(ActionEvent e){
			delete();
		}},isEditable()));

		browser.popupAdd(new EdbMenu.Item("開始に今日をセット",new ActionListener(){ public void actionPerformed(ActionEvent e){
			setTodayFrom();
		}},isEditable()));

		browser.popupAdd(new EdbMenu.Item("終了に今日をセット",new ActionListener(){ public void actionPerformed(ActionEvent e){
			setTodayTo();
		}},isEditable()));

		browser.popupShow(e);
	}

	//##################################################
	protected void setTodayFrom(){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Calendar.MONTH counts from zero, hence the +1. The end date is kept as it is, then the
		// owner is notified and the editor refreshed.
		setDateFromTo((new EdbDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH) + 1,cal.get(Calendar.DAY_OF_MONTH))).toDate(),myDateTo);
		editorObjectNotifyChanged();
		editorObjectInnovateEditor();
	}

	protected void setTodayTo(){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		setDateFromTo(myDateFrom,(new EdbDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH) + 1,cal.get(Calendar.DAY_OF_MONTH))).toDate());
		editorObjectNotifyChanged();
		editorObjectInnovateEditor();
	}
}
