/*
 * Text object that holds a single int, showing it as text with an optional postfix comment and
 * storing zero as empty text. Values set through setText or setInteger are clamped to vmin..vmax.
 * startEdit hides the text box and postfix label and puts a spinner panel (IntegerEditor) in their
 * place. endEdit reads the spinner back through setText, removes the panel and notifies the owner,
 * so the two calls must come in that order to keep the value.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.edb.EdbText;

public class EdbIntegerObject
    extends EdbTextObject
{
    /**
     * Kept in step with myText, where 0 is stored as empty text.
     */
    int myInteger;
    /**
     * The bounds default to the full int range, so no clamping happens unless they are narrowed.
     */
    int vmin=Integer.MIN_VALUE;
    int vmax=Integer.MAX_VALUE;
    EdbIntegerObject(EdbEditorOwner eo,String tit,String text) { this(eo,tit,"",text,""); }
    EdbIntegerObject(EdbEditorOwner eo,String tit,String pre,String text,String post) {
	super(eo,false,tit,pre,text,post);
    }
    //--------------------------------------------------------------------------------
    static class IntegerEditor extends EdbIntegerObject implements ActionListener,ChangeListener {
	JPanel integerPanel;
	SpinnerNumberModel integerModel;
	JSpinner integer;
	/**
	 * These hide the outer fields, so setText and setInteger inherited by the editor still clamp
	 * against the outer vmin and vmax.
	 */
	int vmin,vmax;
	IntegerEditor(EdbEditorOwner eo,String tit,String pre,int v,int vmi,int vma,String post) {
	    super(eo,tit,pre,String.valueOf(v),post);
	    vmin=vmi; vmax=vma;
	    integerPanel=new JPanel(new GridBagLayout());
	    // Step is 1; SpinnerNumberModel throws IllegalArgumentException when v lies outside [vmin,
	    // vmax].
	    integerModel=new SpinnerNumberModel(v,vmin,vmax,1);
	    integer=new JSpinner(integerModel);
	    integer.setFont(EdbGUI.NORMAL_FONT);
	    EdbGUI.addGridBag(integerPanel,0,1,integer);
	    // The inherited postfix label sits beside the spinner so its comment can follow the
	    // spinner value.
	    EdbGUI.addGridBag(integerPanel,0,5,postfixLabel);
	    integer.addChangeListener(this);
	    updateComment();
	    integerPanel.setBackground(Color.WHITE);
	    integer.setOpaque(false);
	}
	void updateComment() {
	    // A non-empty comment from makeComment is appended to the postfix, otherwise only the
	    // postfix is shown.
	    String s=makeComment(integerModel.getNumber().intValue());
	    if (EdbText.isValid(s)) {
		postfixLabel.setText(postfix+s);
	    } else {
		postfixLabel.setText(postfix);
	    }
	}
	public void actionPerformed(ActionEvent e) { updateComment(); }
	public void stateChanged(ChangeEvent e) { updateComment(); }
	int getInteger() {
	    try {
		// commitEdit pushes typed but uncommitted text into the model; if it does not parse, the
		// last valid model value is returned.
		integer.commitEdit();
	    } catch (ParseException ex) {}
	    return integerModel.getNumber().intValue();
	}
	public String getText() { return String.valueOf(getInteger()); }
	public JPanel getPanel() { return integerPanel; }
	public void setToolTipText(String tip) { integerPanel.setToolTipText(tip); integer.setToolTipText(tip); }
	public void setFont(Font f) { integerPanel.setFont(f); integer.setFont(f); }
    }
    public boolean setText(String s)
    {
        // Example: with vmin 1 and vmax 12, "15" becomes 12 and myText "12"; with default bounds,
        // "0" gives myText "".
        myInteger=EdbText.atoi(s);
	if (myInteger<vmin) myInteger=vmin;
	if (myInteger>vmax) myInteger=vmax;
	myText=(myInteger!=0) ? String.valueOf(myInteger) : "";
	return true;
    }
    int getInteger() { return myInteger; }
    void setInteger(int v) {
	myInteger=v;
	if (myInteger<vmin) myInteger=vmin;
	if (myInteger>vmax) myInteger=vmax;
	myText=(myInteger!=0) ? String.valueOf(myInteger) : "";
    }
    /**
     * Hook for subclasses to add a comment for a value; the default adds none.
     */
    protected String makeComment(int v) { return ""; }
    void show()
    {
	// Zero shows as a blank box with the plain postfix, matching its empty text.
	if (myInteger!=0) {
	    textBox.setText(" "+myInteger+" ");
	    postfixLabel.setText(postfix+makeComment(myInteger));
	} else {
	    textBox.setText("  ");
	    postfixLabel.setText(postfix);
	}
	// When not editable the background is null, so it takes the parent's color.
	textPanel.setBackground(editable ? Color.WHITE : null);
	setVisible(true);
    }
    IntegerEditor integerEditor=null;
    protected void createEditor() { integerEditor=new IntegerEditor(editorOwner,title,prefix,myInteger,vmin,vmax,postfix); }
    boolean startEdit() {
	// A second call while editing keeps the existing editor instead of creating another.
	if (integerEditor!=null) return true;
	textBox.setVisible(false);
	postfixLabel.setVisible(false);
	createEditor();
	String tip=textBox.getToolTipText();
	if (EdbText.isValid(tip)) integerEditor.setToolTipText(tip);
	integerEditor.setFont(textBox.getFont());
	EdbGUI.addGridBag(textPanel,0,0,integerEditor.getPanel());
	return true;
    }
    boolean endEdit() {
	if (integerEditor!=null) {
	    JPanel p=integerEditor.getPanel();
	    // Detaches the spinner panel from textPanel before reading its value back.
	    if (p.getParent()!=null) {
		p.getParent().remove(p);
	    }
	    // setText clamps and refreshes myText, and clearing integerEditor lets the next startEdit
	    // build a fresh editor.
	    setText(EdbText.makeOneLine(integerEditor.getText()));
	    integerEditor=null;
	}
	textBox.setVisible(true);
	postfixLabel.setVisible(true);
	// The owner is notified even when no edit was in progress.
	editorObjectNotifyChanged();
	return true;
    }
}
