/*
 * Edits a single date stored as an int in myDate, with myText holding its string form, or empty
 * when myDate is not positive. show renders the AD form in textBox and the Japanese-era form in
 * postfixLabel. startEdit replaces that display with a DateEditor, a subclass of this pane that
 * offers a year spinner and month and day combo boxes. endEdit parses the editor's text back
 * through setText. EdbDate2Pane reuses the nested DateEditor for each end of a range.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.Calendar;

import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbText;

public class EdbDatePane extends EdbTextPane {
	/**
	 * setText, setDate and show all treat a value of zero or below as no date.
	 */
	int myDate;

	EdbDatePane(EdbEditorOwner eo,String tit,String pre,int date,String post){
		super(eo,tit,pre,EdbDate.toString(date),post);
		myDate = date;
		setLatin(true);
	}

	//##################################################
	class CBItemObj {
		String name;
		int value;

		CBItemObj(String n,int v){
			name = n;
			value = v;
		}

		public String toString(){ return name; }

		public int getValue(){ return value; }
	}

	/**
	 * Builds its own controls on top of the pane it extends. It reuses the inherited postfixLabel
	 * as a live Japanese-era preview next to the day box.
	 */
	static class DateEditor extends EdbDatePane implements ActionListener,ChangeListener {
		EdbPanel ymdPanel;
		SpinnerNumberModel yModel;

		JSpinner year;
		JComboBox month;
		JComboBox day;

		DateEditor(EdbEditorOwner eo,String tit,String pre,int date,String post){
			super(eo,tit,pre,date,post);

			int y = EdbDate.year(date);
			int m = EdbDate.month(date);
			int d = EdbDate.day(date);

			ymdPanel = new EdbPanel(Color.WHITE);

			// The year spinner runs from 0 to 9999 in steps of one. SpinnerNumberModel throws
			// IllegalArgumentException if the starting year falls outside that range.
			yModel = new SpinnerNumberModel(y,0,9999,1);

			// Months use 14 entries: 初月 with value 0 at index 0, 1月 to 12月 at indexes 1 to 12, and
			// 末月 with value 99 at index 13. A stored month of 13 or more selects 末月, a month of 5
			// selects index 5, and anything below 1 leaves 初月 selected.
			CBItemObj[] mList = new CBItemObj[14];
			CBItemObj mSelected = mList[0] = new CBItemObj("初月",0);
			for(int i=1;i<=12;i++){
				mList[i] = new CBItemObj(i + "月",i);
				if(i == m) mSelected = mList[i];
			}
			mList[13] = new CBItemObj("末月",99);
			if(m >= 13) mSelected = mList[13];

			// Days follow the same pattern with 33 entries: 初日 (0), then 1日 to 31日, then 末日 (99).
			// 末日 is selected when the stored day is 32 or more.
			CBItemObj[] dList = new CBItemObj[33];
			CBItemObj dSelected = dList[0] = new CBItemObj("初日",0);
			for(int i=1;i<=31;i++){
				dList[i] = new CBItemObj(i + "日",i);
				if(i == d) dSelected = dList[i];
			}
			dList[32] = new CBItemObj("末日",99);
			if(d >= 32) dSelected = dList[32];

			year = new JSpinner(yModel);
			year.setFont(EdbGUI.NORMAL_FONT);
			month = new JComboBox(mList);
			month.setFont(EdbGUI.NORMAL_FONT);
			month.setSelectedItem(mSelected);

			day = new JComboBox(dList);
			day.setFont(EdbGUI.NORMAL_FONT);
			day.setSelectedItem(dSelected);

			ymdPanel.add(0,0,new EdbLabel("西暦"));
			ymdPanel.add(0,1,year);
			ymdPanel.add(0,2,new EdbLabel("年"));
			ymdPanel.add(0,3,month);
			ymdPanel.add(0,4,day);
			ymdPanel.add(0,5,postfixLabel);

			// Every change to year, month or day reruns updateComment, so the era preview follows
			// the selection.
			year.addChangeListener(this);
			month.addActionListener(this);
			day.addActionListener(this);

			updateComment();

			year.setOpaque(false);
			month.setOpaque(false);
			day.setOpaque(false);
		}

		private void updateComment(){
			// The preview is filled only when the chosen year, month and day form a usable
			// EdbDate; otherwise the label is cleared.
			EdbDate date = new EdbDate(yModel.getNumber().intValue(),((CBItemObj)month.getSelectedItem()).getValue(),((CBItemObj)day.getSelectedItem()).getValue());
			if(date.isUsable())
				postfixLabel.setText("(" + date.toJEraString() + ")");
			else
				postfixLabel.setText("");
		}

		public void actionPerformed(ActionEvent e){ updateComment(); }
		public void stateChanged(ChangeEvent e){ updateComment(); }

		int getDate(){
			try {
				// Commits text typed into the spinner's field to yModel before reading it. If that
				// text does not parse, the exception is ignored and the last valid year is used.
				year.commitEdit();
			} catch(ParseException ex){}
			return EdbDate.YMD(yModel.getNumber().intValue(),((CBItemObj)month.getSelectedItem()).getValue(),((CBItemObj)day.getSelectedItem()).getValue());
		}

		@Override
		public String getText(){
			return EdbDate.toString(getDate());
		}

		@Override
		public EdbPanel getPanel(){ return ymdPanel; }

		@Override
		public void setToolTipText(String tip){
			ymdPanel.setToolTipText(tip);
			year.setToolTipText(tip);
			month.setToolTipText(tip);
			day.setToolTipText(tip);
		}

		@Override
		public void setFont(Font f){
			ymdPanel.setFont(f);
			year.setFont(f);
			month.setFont(f);
			day.setFont(f);
		}
	}

	//############################################## Read/Write Buffer
	public boolean setText(String s){
		myDate = EdbDate.toDate(s);
		// A result of zero or below leaves myText empty instead of formatting it.
		myText = myDate > 0 ? EdbDate.toString(myDate) : "";
		return true;
	}

	//############################################## Data Setter/Getter
	int getDate(){ return myDate; }

	void setDate(int d){
		myDate = d;
		myText = myDate > 0 ? EdbDate.toString(myDate) : "";
	}

	//############################################## Show/Edit
	void show(){
		if(myDate > 0){
			EdbDate date = new EdbDate(myDate);
			textBox.setText(" " + date.toADString() + " ");
			postfixLabel.setText("(" + date.toJEraString() + ")");
		} else {
			textBox.setText("    ");
			postfixLabel.setText("");
		}

		textPanel.setBackground(editable ? Color.WHITE : null); //null:Use parent color.

		setVisible(true);
	}

	DateEditor dateEditor = null;

	boolean startEdit(){
		// A second call while editing keeps the open editor.
		if(dateEditor != null) return true;

		textBox.setVisible(false);
		postfixLabel.setVisible(false);

		// The editor starts from the stored date and takes over the title, prefix and postfix,
		// then copies the display's tooltip (when valid) and font.
		dateEditor = new DateEditor(editorOwner,title,prefix,myDate,postfix);

		String tip = textBox.getToolTipText();
		if(EdbText.isValid(tip)) dateEditor.setToolTipText(tip);
		dateEditor.setFont(textBox.getFont());

		textPanel.add(0,0,dateEditor.getPanel());

		return true;
	}

	boolean endEdit(){
		if(dateEditor != null){
			EdbPanel p = dateEditor.getPanel();
			if(p.getParent() != null) p.getParent().remove(p);

			// The text must be reparsed before dateEditor is cleared. The flattened text goes
			// through setText so that myDate and myText stay in step.
			setText(EdbText.makeOneLine(dateEditor.getText()));

			dateEditor = null;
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

		// Each item's flag sets whether it is enabled. Editing actions need isEditable; cut and
		// copy also need a valid myText, and paste needs pastable.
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

		browser.popupAdd(new EdbMenu.Item("今日をセット",new ActionListener(){ public void actionPerformed(ActionEvent e){
			setToday();
		}},isEditable()));

		browser.popupShow(e);
	}

	//##################################################
	protected void setToday(){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Calendar.MONTH is zero-based, so one is added before building the EdbDate. The owner is
		// then notified and the editor refreshed.
		setDate((new EdbDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH) + 1,cal.get(Calendar.DAY_OF_MONTH))).toDate());
		editorObjectNotifyChanged();
		editorObjectInnovateEditor();
	}
}
