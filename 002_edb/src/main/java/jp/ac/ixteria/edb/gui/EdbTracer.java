/*
 * Shows a running log of processing messages in a read-only styled text window placed at the
 * bottom-right corner of the screen. Each of the three print methods appends one line through
 * tracePrint with its own attribute set, and the warning and alert variants also show the window
 * and raise it. tracePrint sets the shared changed flag, and the scroll bar listeners consume it
 * so that after new text the view jumps to the left edge and to the bottom. Closing only hides the
 * window, and the window registers itself with EdbMenu when it is built.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import jp.ac.ixteria.edb.EdbTrace;

/**
 *  処理の経過を表示するウィンドウを表すクラスです．
 */
public class EdbTracer extends JFrame implements EdbTrace,EdbWindow {

    private static final int WIDTH = 384;
    private static final int HEIGHT = 192;

    SimpleAttributeSet text;
    SimpleAttributeSet warning;
    SimpleAttributeSet alert;

    JScrollPane sp;
    JScrollBar sbh,sbv;
    JTextPane tp;

    boolean changed;

    public EdbTracer() {
	Dimension screen = EdbGUI.getScreenSize();
	// The origin is the screen size minus the window size; for example, a 1920x1080 screen gives
	// x=1536 and y=888, so the 384x192 window touches the bottom-right corner.
	int x = screen.width-WIDTH;
	int y = screen.height-HEIGHT;
	setBounds(x,y,WIDTH,HEIGHT);
	setTitle("Processing");
	tp = new JTextPane();
	tp.setEditable(false);
	getContentPane().add(sp = new JScrollPane(tp));

	text = new SimpleAttributeSet();
	StyleConstants.setFontSize(text,10);
	StyleConstants.setForeground(text,Color.BLACK);
	warning = new SimpleAttributeSet();
	StyleConstants.setFontSize(warning,10);
	StyleConstants.setForeground(warning,EdbGUI.ALERT_COLOR);
	alert = new SimpleAttributeSet();
	StyleConstants.setFontSize(alert,10);
	StyleConstants.setForeground(alert,EdbGUI.ALERT_COLOR);

	setVisible(true);
	setDefaultCloseOperation(HIDE_ON_CLOSE);

	sbh = sp.getHorizontalScrollBar();
	sbv = sp.getVerticalScrollBar();
	sbh.addAdjustmentListener(new AdjustmentListener() {
		public void adjustmentValueChanged(AdjustmentEvent e) {
		    // Only an adjustment that follows an append is overridden. Both listeners clear the
		    // same flag, so the first scroll bar event after an append consumes it and the user
		    // can then scroll freely.
		    if (changed) sbh.setValue(0);
		    changed = false;
		}
	    });
	sbv.addAdjustmentListener(new AdjustmentListener() {
		public void adjustmentValueChanged(AdjustmentEvent e) {
		    // Jumping to the maximum keeps the newest line in view.
		    if (changed) sbv.setValue(sbv.getMaximum());
		    changed = false;
		}
	    });

	EdbMenu.addWindow(this);
    }

    private void tracePrint(String s,SimpleAttributeSet attr) {
	Document d = tp.getDocument();
	// Each message is appended at the current end with a newline, so each call adds one line; a
	// BadLocationException is only printed to stderr, and the changed flag is still set.
	try { d.insertString(d.getLength(),s+"\n",attr);
	} catch (BadLocationException ex) { System.err.println(ex); }
	changed = true;
    }

    public void edbTracePrint(String s) {
	tracePrint(s,text);
    }

    public void edbTraceWarningPrint(String s) {
	tracePrint(s,warning);
	// Warnings and alerts reopen a window that was hidden by closing it and raise it above other
	// windows; plain messages leave visibility unchanged.
	if (!isVisible()) setVisible(true);
	toFront();
    }

    public void edbTraceAlertPrint(String s) {
	tracePrint(s,alert);
	if (!isVisible()) setVisible(true);
	toFront();
    }

    /**
     *  EdbWindowインターフェースに定義されるウィンドウタイトルを返します．
     */
    public String getEdbWindowTitle() {
	return getTitle();
    }

    /**
     *  EdbWindowインターフェースに定義される再描画メソッドです．
     */
    public void redrawEdbWindow() {
    }

    /**
     *  EdbWindowインターフェースに定義される可視化メソッドです．
     */
    public void setEdbWindowVisible(boolean v) {
	setVisible(v);
    }

    /**
     *  EdbWindowインターフェースに定義される閉めるメソッドです．
     */
    public boolean closeEdbWindow(boolean force) { 
	// Closing always succeeds because the window is only hidden, so its log is kept and it can be
	// shown again.
	setVisible(false);
	return true;
    }

    public void processWindowEvent(WindowEvent ev) {
	// Every event ID reaches the default branch and JFrame handles it, so closing follows
	// HIDE_ON_CLOSE.
	switch (ev.getID()) {
	default:
	    super.processWindowEvent(ev);
	    return;
	}
    }
}
