/*
 * A date field for the editor that keeps the date as an int in myDate next to its text form in
 * myText. When not editing, it shows the date read-only: Western-year text in textBox and a
 * Japanese-era string in postfixLabel. During editing, a nested DateEditor with a year spinner and
 * month and day combo boxes takes their place. startEdit hides the display labels and builds the
 * DateEditor from the current myDate. endEdit removes that panel, parses its text back through
 * setText and shows the labels again, so the two calls are meant to be paired.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.Calendar;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbText;

public class EdbDateObject extends EdbTextObject {

    /**
     * The date is a single int encoded by EdbDate; setText, setDate and show treat a value of zero
     * or less as no date.
     */
    int myDate;

    EdbDateObject(EdbEditorOwner eo,String tit,String pre,int date,String post) {
        // The superclass gets the text form of date, so myText starts out matching myDate.
        super(eo,tit,pre, EdbDate.toString(date),post);
        myDate = date;
        setLatin(true);
    }

    /**
     * Combo-box entry that pairs a shown label with the numeric value handed to EdbDate; JComboBox
     * displays it through toString.
     */
    class CBItemObj {
        String name; int value;
        CBItemObj(String itemName,int itemValue) {
            name=itemName; value=itemValue;
        }
        public String toString() { return name; }
        public int getValue() { return value; }
    }

    /**
     * Built anew for each edit session; it places the inherited postfixLabel in its own panel as a
     * live era preview of the selection.
     */
    static class DateEditor extends EdbDateObject implements ActionListener,ChangeListener {

        JPanel ymdPanel;

        SpinnerNumberModel yModel;
        JSpinner year;
        JComboBox month;
        JComboBox day;

        DateEditor(EdbEditorOwner eo,String tit,String pre,int date,String post) {
            super(eo,tit,pre,date,post);
            int y=EdbDate.year(date);
            int m=EdbDate.month(date);
            int d=EdbDate.day(date);
            ymdPanel=new JPanel(new GridBagLayout());
            yModel=new SpinnerNumberModel(y,0,9999,1);
            // Fourteen entries: a leading sentinel worth 0, months 1 to 12, and a trailing
            // sentinel worth 99. For example, m=5 selects the fifth-month entry, m=13 or more
            // selects the trailing one, and any other value leaves the leading one selected.
            CBItemObj [] mList=new CBItemObj[12+2];
            CBItemObj mSelected=mList[0]=new CBItemObj("初月",0);
            for (int i=1;i<=12;i++) {
                mList[i]=new CBItemObj(i+"月",i);
                if (i==m)
                    mSelected=mList[i];
            }
            mList[13]=new CBItemObj("末月",99);
            if (m>=13)
                mSelected=mList[13];
            // Same layout for days: index 0 is worth 0, indexes 1 to 31 are the days, and index 32
            // is worth 99, which d>=32 selects.
            CBItemObj [] dList=new CBItemObj[31+1+1];
            CBItemObj dSelected=dList[0]=new CBItemObj("初日",0);
            for (int i=1;i<=31;i++) {
                dList[i]=new CBItemObj(i+"日",i);
                if (i==d)
                    dSelected=dList[i];
            }
            dList[32]=new CBItemObj("末日",99);
            if (d>=32)
                dSelected=dList[32];
            year=new JSpinner(yModel);
            year.setFont(EdbGUI.NORMAL_FONT);
            month=new JComboBox(mList);
            month.setFont(EdbGUI.NORMAL_FONT);
            month.setSelectedItem(mSelected);
            day=new JComboBox(dList);
            day.setFont(EdbGUI.NORMAL_FONT);
            day.setSelectedItem(dSelected);
            EdbGUI.addGridBag(ymdPanel,0,0,new JLabel("西暦"));
            EdbGUI.addGridBag(ymdPanel,0,1,year);
            EdbGUI.addGridBag(ymdPanel,0,2,new JLabel("年"));
            EdbGUI.addGridBag(ymdPanel,0,3,month);
            EdbGUI.addGridBag(ymdPanel,0,4,day);
            EdbGUI.addGridBag(ymdPanel,0,5,postfixLabel);
            // Listeners are added only after the initial setSelectedItem calls, so those calls
            // fire nothing; updateComment then runs once explicitly to fill the preview.
            year.addChangeListener(this);
            month.addActionListener(this);
            day.addActionListener(this);
            updateComment();
            ymdPanel.setBackground(Color.white);
            year.setOpaque(false);
            month.setOpaque(false);
            day.setOpaque(false);
        }
        /**
         * Rebuilds an EdbDate from the three controls on every change and shows its era form, or
         * blanks the label when EdbDate reports the date unusable.
         */
        private void updateComment() {
            EdbDate date=new EdbDate(yModel.getNumber().intValue()
                                     ,((CBItemObj)month.getSelectedItem()).getValue()
                                     ,((CBItemObj)day.getSelectedItem()).getValue());
            if (date.isUsable()) postfixLabel.setText("("+date.toJEraString()+")");
            else postfixLabel.setText("");
        }
        public void actionPerformed(ActionEvent e) {
            updateComment();
        }
        public void stateChanged(ChangeEvent e) {
            updateComment();
        }
        int getDate() {
            try {
                // Moves any text typed into the spinner into yModel before it is read; a
                // ParseException is ignored, so the last committed year is used.
                year.commitEdit();
            }
            catch (ParseException e) { }
            return EdbDate.YMD(yModel.getNumber().intValue()
                               ,((CBItemObj)month.getSelectedItem()).getValue()
                               ,((CBItemObj)day.getSelectedItem()).getValue());
        }
        public String getText() {
            return EdbDate.toString(getDate());
        }
        public JPanel getPanel() {
            return ymdPanel;
        }
        public void setToolTipText(String tip) {
            ymdPanel.setToolTipText(tip);
            year.setToolTipText(tip);
            month.setToolTipText(tip);
            day.setToolTipText(tip);
        }
        public void setFont(Font f) {
            ymdPanel.setFont(f);
            year.setFont(f);
            month.setFont(f);
            day.setFont(f);
        }
    }

    public boolean setText(String s) {
        // myText is regenerated from the parsed int rather than copied from s, and a result of
        // zero or less clears it; the method always returns true.
        myDate=EdbDate.toDate(s);
        myText = myDate>0 ? EdbDate.toString(myDate) : "";
        return true;
    }
    int getDate() {
        return myDate;
    }
    void setDate(int d) {
        myDate=d;
        myText = myDate>0 ? EdbDate.toString(myDate) : "";
    }

    void show() {
        if (myDate>0) {
            EdbDate date=new EdbDate(myDate);
            textBox.setText(" "+date.toADString()+" ");
            postfixLabel.setText("("+date.toJEraString()+")");
        }
        else {
            textBox.setText("  ");
            postfixLabel.setText("");
        }
        // A white background marks the field as editable; null lets the parent's background show
        // through.
        textPanel.setBackground(editable?Color.white:null);
        setVisible(true);
    }

    /**
     * Non-null only while an edit session is open; startEdit returns early while it is set, so
     * repeated calls do not stack editors.
     */
    DateEditor dateEditor=null;
    boolean startEdit() {
        if (dateEditor!=null)
            return true;
        textBox.setVisible(false);
        postfixLabel.setVisible(false);
        // The editor gets the current myDate and the same title, prefix and postfix; its panel
        // goes into grid cell 0,0 of textPanel while the display labels are hidden.
        dateEditor=new DateEditor(editorOwner,title,prefix,myDate,postfix);
        String tip=textBox.getToolTipText();
        if (EdbText.isValid(tip))
            dateEditor.setToolTipText(tip);
        dateEditor.setFont(textBox.getFont());
        EdbGUI.addGridBag(textPanel,0,0,dateEditor.getPanel());
        return true;
    }
    boolean endEdit() {
        // Without an open editor, this still shows the labels again and notifies the owner; the
        // method always returns true.
        if (dateEditor!=null) {
            JPanel p=dateEditor.getPanel();
            if (p.getParent()!=null)
                p.getParent().remove(p);
            // The edited text is collapsed to one line and parsed by setText, which updates both
            // myDate and myText.
            setText(EdbText.makeOneLine(dateEditor.getText()));
            dateEditor=null;
        }
        textBox.setVisible(true);
        postfixLabel.setVisible(true);
        editorObjectNotifyChanged();
        return true;
    }

    protected void mousePopupShow(MouseEvent e) {
        String text=EdbText.makeOneLine(getText());
        String [] ss=text.split(" ");
        int n=ss.length;
        EdbBrowser browser=getBrowser();
        browser.popupMake(e);
        // Each item carries an enabled flag: edit, cut, paste, delete and set-today need the
        // object to be editable, while cut and copy also need myText to pass EdbText.isValid.
        browser.popupAdd(new EdbMenu.Item("編集",new ActionListener() {
                public void actionPerformed(ActionEvent e) { edit(); }
            },isEditable()));
        browser.popupAdd(new EdbMenu.Item("カット",new ActionListener() {
                public void actionPerformed(ActionEvent e) { cut(); }
            },isEditable()&&(EdbText.isValid(myText))));
        browser.popupAdd(new EdbMenu.Item("コピー",new ActionListener() {
                public void actionPerformed(ActionEvent e) { copy(); }
            },EdbText.isValid(myText)));
        browser.popupAdd(new EdbMenu.Item("ペースト",new ActionListener() {
                public void actionPerformed(ActionEvent e) { paste(); }
            },isEditable()&&pastable()));
        browser.popupAdd(new EdbMenu.Item("削除",new ActionListener() {
                public void actionPerformed(ActionEvent e) { delete(); }
            },isEditable()));
        browser.popupAdd(new EdbMenu.Item("今日をセット",new ActionListener() {
                public void actionPerformed(ActionEvent e) { setToday(); }
            },isEditable()));
        browser.popupShow(e);
    }

    protected void setToday() {
        Calendar cal=Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Calendar.MONTH counts from zero, so adding 1 gives the 1 to 12 that EdbDate expects; for
        // example, March reads as 2 and is passed as 3.
        setDate(new EdbDate(cal.get(Calendar.YEAR)
                            ,cal.get(Calendar.MONTH)+1
                            ,cal.get(Calendar.DAY_OF_MONTH)).toDate());
        // After storing the date, the owner is notified of the change and the editor is refreshed.
        editorObjectNotifyChanged();
        editorObjectInnovateEditor();
    }

}
