/*
 * Shows a read-only log window in the bottom-right corner of the screen and appends each trace
 * message as its own line, using one of three attribute sets. Plain messages are appended quietly,
 * while warnings, alerts and abnormal disconnections also re-show the window and raise it. After
 * each append, a shared flag makes the next scroll-bar adjustment snap the view, so the newest
 * line stays in sight.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import jp.ac.ixteria.edb.EdbTrace;

public class EdbTracer extends JFrame implements EdbWindow,EdbTrace {
  private static final int WIDTH = 384;
  private static final int HEIGHT = 192;
  private SimpleAttributeSet text,warning,alert;
  private JScrollPane sp;
  private JScrollBar sbh,sbv;
  private JTextPane tp;
  private boolean changed;

  public EdbTracer() {
    Dimension screen = EdbGUI.getScreenSize();
    // Subtracting the fixed size from the screen size anchors the frame to the bottom-right
    // corner. For example, a 1920x1080 screen gives x=1536 and y=888.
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
    // Closing only hides the frame, so later warnings and alerts can show it again with its log
    // intact.
    setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    sbh = sp.getHorizontalScrollBar();
    sbv = sp.getVerticalScrollBar();

    sbh.addAdjustmentListener(
      new AdjustmentListener() {
        public void adjustmentValueChanged(AdjustmentEvent e) {
          // The flag is shared with the vertical listener, so only the first adjustment event
          // after an insertion moves a bar. The horizontal bar is reset to 0, and the vertical bar
          // is moved to its maximum to reveal the last line.
          if(changed) {
            sbh.setValue(0);
          }
          changed = false;
        }
      }
    );
    sbv.addAdjustmentListener(
      new AdjustmentListener() {
        public void adjustmentValueChanged(AdjustmentEvent e) {
          if(changed) {
            sbv.setValue(sbv.getMaximum());
          }
          changed = false;
        }
      }
    );
    EdbMenu.addWindow(this);
  }

  // ## tracer
  private void tracePrint(CharSequence s,SimpleAttributeSet attr) {
    Document d =  tp.getDocument();
    try {
      // Inserting at the current length keeps messages in arrival order, and the added newline
      // makes each call one line.
      d.insertString(d.getLength(),s + "\n",attr);
    }
    catch(BadLocationException ex) {
      // A failed insert is only reported on standard error, and the flag below is still set.
      System.err.println(ex);
    }
    changed = true;
  }
  public void edbTracePrint(CharSequence s) {
    tracePrint(s,text);
  }
  public void edbTraceWarningPrint(CharSequence s) {
    tracePrint(s,warning);
    if(!isVisible()) setVisible(true);
    toFront();
  }
  public void edbTraceAlertPrint(CharSequence s) {
    tracePrint(s,alert);
    if(!isVisible()) setVisible(true);
    toFront();
  }
  public void edbAbnormallyDisconnected(CharSequence s) {
    edbTraceAlertPrint(s);
  }

  // ## EdbWindow
  public String edbWindowGetTitle() {
    return getTitle();
  }
  public void edbWindowRedraw() {
  }
  public void edbWindowSetVisible(boolean v) {
    setVisible(v);
  }
  /**
   * The force argument is ignored: closing just hides the window and always reports success.
   */
  public boolean edbWindowClose(boolean force) {
    setVisible(false);
    return true;
  }

}
