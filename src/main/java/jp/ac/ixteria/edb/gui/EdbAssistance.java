/*
 * A small window in the bottom-right corner of the screen that collects lines of message text in a
 * read-only pane, in black, warning or alert colours, with an optional icon above them. Each show
 * method appends a line and sets changed. The scroll bar listeners use that flag to snap the view
 * back to the left edge and down to the bottom, so the newest line stays in sight. Closing the
 * window hides it and does not dispose of it. The window is added to the EdbMenu window list.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class EdbAssistance extends JFrame implements EdbWindow {
    //Const
    private static final int WIDTH=384;
    private static final int HEIGHT=192;
    //
    //Styles
    SimpleAttributeSet textMessage,textWarning,textAlert;
    //Components
    JScrollPane sp;
    JScrollBar sbh,sbv;
    JTextPane tp;
    JLabel iconLabel;
    // Flags and action states
    boolean changed;
    //
    //Constructor
    public EdbAssistance(){
        //Frame style
        Dimension screen=EdbGUI.getScreenSize();
        // Places the frame against the bottom-right corner: a 1920x1080 screen gives x=1536 and
        // y=888.
        int x=screen.width-WIDTH;
        int y=screen.height-HEIGHT;
        setBounds(x,y,WIDTH,HEIGHT);
        setTitle("Assistance");
        //This
        tp=new JTextPane();
        tp.setEditable(false);
        //ScrollPane
        Container panel=Box.createVerticalBox();
        panel.add( iconLabel=new JLabel() );
        panel.add( sp=new JScrollPane(tp) );
        getContentPane().add(panel);
        // All three styles use font size 13 and differ only in colour.
        textMessage=new SimpleAttributeSet();
        StyleConstants.setFontSize(textMessage,13);
        StyleConstants.setForeground(textMessage,Color.BLACK);
        textWarning=new SimpleAttributeSet();
        StyleConstants.setFontSize(textWarning,13);
        StyleConstants.setForeground(textWarning,EdbGUI.WARNING_COLOR);
        textAlert=new SimpleAttributeSet();
        StyleConstants.setFontSize(textAlert,13);
        StyleConstants.setForeground(textAlert,EdbGUI.ALERT_COLOR);
        //Frame Operations
        setBackground(Color.WHITE);
        setVisible(true);
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        //
        //Adjustment Listeners
        sbh=sp.getHorizontalScrollBar();
        sbv=sp.getVerticalScrollBar();
        // When a change is pending, the next adjustment snaps the view; the flag is cleared on any
        // adjustment event, whether or not it was set.
        sbh.addAdjustmentListener( new AdjustmentListener(){
                public void adjustmentValueChanged(AdjustmentEvent e){
                    if(changed)
                        sbh.setValue(0);
                    changed=false;
                }
            });
        sbv.addAdjustmentListener( new AdjustmentListener(){
                public void adjustmentValueChanged(AdjustmentEvent e){
                    if(changed)
                        sbv.setValue( sbv.getMaximum() );
                    changed=false;
                }
            });
        //EDBWindow list
        EdbMenu.addWindow(this);
        // The window never takes keyboard focus, so new messages don't pull focus away from other
        // windows.
        setFocusableWindowState(false);
    }
    //
    
    //Show and clear message
    void showMessage(String message){
        Document doc=tp.getDocument();
        try{
            // Appends the message with a newline at the end of the document, so each call adds one
            // line.
            doc.insertString( doc.getLength(),
                              new StringBuffer().append(message).append("\n").toString(), textMessage );
        }
        catch(BadLocationException ex){
            // If the insert fails, the error goes to stderr and the message is dropped, but
            // changed is still set.
            System.err.println(ex);
        }
        changed=true;
        toFront();
    }
    void showWarning(String message){
        Document doc=tp.getDocument();
        try{
            doc.insertString( doc.getLength(),
                              new StringBuffer().append(message).append("\n").toString(), textWarning );
        }
        catch(BadLocationException ex){
            System.err.println(ex);
        }
        changed=true;
        // Unlike plain messages, warnings and alerts reopen a hidden window.
        if(!isVisible())
            setVisible(true);
        toFront();
    }
    void showAlert(String message){
        Document doc=tp.getDocument();
        try{
            doc.insertString( doc.getLength(),
                              new StringBuffer().append(message).append("\n").toString(), textAlert );
        }
        catch(BadLocationException ex){
            System.err.println(ex);
        }
        changed=true;
        if(!isVisible())
            setVisible(true);
        toFront();
    }
    void showIcon(Icon icon){
        iconLabel.setIcon(icon);
        changed=true;
    }
    /**
     * Removes the icon and all the text.
     */
    void clearMessage(){
        iconLabel.setIcon(null);
        tp.setText("");
        changed=true;
    }
    //EDBWindow interface
    public String edbWindowGetTitle(){
        return getTitle();
    }
    public void edbWindowRedraw(){}
    public void edbWindowSetVisible(boolean visible){
        setVisible(visible);
    }
    /**
     * Always hides the window and reports success, whatever force is.
     */
    public boolean edbWindowClose(boolean force){
        setVisible(false);
        return true;
    }
    //
    // 閉じるボタンのイベント処理
    public void processWindowEvent(WindowEvent ev) {
        // Every window event goes to the superclass, so closing follows HIDE_ON_CLOSE.
        switch(ev.getID()){
        default:
            super.processWindowEvent(ev);
            return;
        }
    }
}
