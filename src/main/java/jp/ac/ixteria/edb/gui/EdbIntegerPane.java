/*
 * Shows an integer as read-only text with an optional suffix, and swaps in a spinner editor while
 * it is being edited. setText and setInteger clamp the value into vmin..vmax and keep myText empty
 * for zero, and show renders from myInteger. startEdit hides the text box and suffix label and
 * puts the spinner panel in their place. endEdit writes the spinner value back through setText and
 * restores the labels. makeComment adds text after the suffix, both in show and live in the
 * editor.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.edb.EdbText;

public class EdbIntegerPane extends EdbTextPane {

    /**
     * Current value. Zero is shown as a blank box and stored as empty text.
     */
    int myInteger ;

    /**
     * Clamp bounds for setText and setInteger. The defaults span the whole int range, so nothing
     * is clamped unless they are changed.
     */
    int vmin = Integer.MIN_VALUE;
    int vmax = Integer.MAX_VALUE;

    EdbIntegerPane(EdbEditorOwner eo, String tit, String text) {
	this(eo,tit,"",text,"");
    }

    EdbIntegerPane(EdbEditorOwner eo, String tit, String pre, String text, String post) {
        super(eo,false,tit,pre,text,post);
    }

    /**
     * Spinner-based editor. Its value stays apart from the pane's myInteger until endEdit reads it
     * back through getText.
     */
    static class IntegerEditor extends EdbIntegerPane implements ActionListener, ChangeListener {
        EdbPanel integerPanel;
        SpinnerNumberModel integerModel;
        JSpinner integer;
	int vmin, vmax;
        IntegerEditor(EdbEditorOwner eo, String tit, String pre, int v, int vmi, int vma, String post) {
            super(eo,tit,pre,String.valueOf(v),post);
            int value = v;
	    vmin = vmi; vmax = vma;
            integerPanel = new EdbPanel(Color.WHITE);
            integerModel = new SpinnerNumberModel(value,vmin,vmax,1);
            integer = new JSpinner(integerModel);
            integer.setFont(EdbGUI.NORMAL_FONT);
            integerPanel.add(0,1,integer);
            integerPanel.add(0,5,postfixLabel);
            integer.addChangeListener(this);
	    // Sets the suffix once for the initial value. After that, stateChanged refreshes it on
	    // each spinner change.
	    updateComment();
	    integer.setOpaque(false);
        }
	void updateComment() {
	    String s = makeComment(integerModel.getNumber().intValue());
	    if (EdbText.isValid(s)) postfixLabel.setText(postfix+s);
	    else postfixLabel.setText(postfix);
	}
        public void actionPerformed(ActionEvent e) {
	    updateComment();
	}
        public void stateChanged(ChangeEvent e) {
	    updateComment();
	}
        int getInteger() {
            // Pushes typed but uncommitted text into the model. If the text does not parse, the
            // exception is ignored and the model's last value is returned.
            try {integer.commitEdit();} catch (ParseException ex) {}
            return integerModel.getNumber().intValue();
        }
        public String getText() {
            return String.valueOf(getInteger());
        }
        public EdbPanel getPanel() {
            return integerPanel;
        }
        public void setToolTipText(String tip) {
            integerPanel.setToolTipText(tip);
            integer.setToolTipText(tip);
        }
        public void setFont(Font f) {
            integerPanel.setFont(f);
            integer.setFont(f);
        }
    }
    /**
     * Clamps after parsing. With vmin 1 and vmax 12, text that atoi reads as 15 becomes 12 and
     * myText becomes "12". Always reports success.
     */
    public boolean setText(String s)  {
	myInteger = EdbText.atoi(s);
	if (myInteger < vmin) myInteger = vmin;
	if (myInteger > vmax) myInteger = vmax;
	myText = (myInteger != 0 ? String.valueOf(myInteger) : "");
	return true;
    }
    int getInteger() {
	return myInteger;
    }
    void setInteger(int v) {
	myInteger = v;
	if (myInteger < vmin) myInteger = vmin;
	if (myInteger > vmax) myInteger = vmax;
	myText = (myInteger != 0 ? String.valueOf(myInteger) : "");
    }

    protected String makeComment(int v) {
	return "";
    }

    void show() {
	if (myInteger != 0) {
	    textBox.setText(" "+myInteger+" ");
	    postfixLabel.setText(postfix+makeComment(myInteger));
	} else {
	    textBox.setText("    ");
	    postfixLabel.setText(postfix);	
	}
	textPanel.setBackground(editable?Color.WHITE:null);
	setVisible(true);
    }

    IntegerEditor integerEditor = null;
    protected void createEditor() {
        integerEditor = new IntegerEditor(editorOwner,title,prefix,myInteger,vmin,vmax,postfix);
    }

    boolean startEdit() {
        // Returning here while already editing avoids adding a second spinner panel.
        if (integerEditor != null) return true;
        textBox.setVisible(false);
        postfixLabel.setVisible(false);
	createEditor();
        String tip = textBox.getToolTipText();
        if (EdbText.isValid(tip)) integerEditor.setToolTipText(tip);
        integerEditor.setFont(textBox.getFont());
        textPanel.add(0,0,integerEditor.getPanel());
	return true;
    }

    boolean endEdit() {
        if (integerEditor != null) {
            EdbPanel p = integerEditor.getPanel();
            if (p.getParent() != null) p.getParent().remove(p);
            // Goes through setText, so the spinner value is clamped again against this pane's own
            // bounds.
            setText(EdbText.makeOneLine(integerEditor.getText()));
	    integerEditor = null;
        }
        textBox.setVisible(true);
        postfixLabel.setVisible(true);
        editorObjectNotifyChanged();
	return true;
    }




}
