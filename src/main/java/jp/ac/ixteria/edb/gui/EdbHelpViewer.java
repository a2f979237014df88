/*
 * Shows HTML pages in a read-only JEditorPane inside its own window, and an activated link loads
 * its target into the same pane. The constructor builds and shows the window immediately. The
 * nested Action first asks EDB to open the URL externally and creates a viewer only when that
 * fails.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbText;

public class EdbHelpViewer
    extends JFrame
{
    EDB edb;
    protected JEditorPane mEditorPane;
    //------------------------------------------------------
    // Constructor and creating GUI
    //------------------------------------------------------
    public EdbHelpViewer(EDB ec,String urlString)
    {
	// The title keeps the starting URL; following links does not change it.
	super("Help: "+urlString);
	edb=ec;
	createGUI(urlString);
    }

    protected void createGUI(String urlString)
    {
	Container content=getContentPane();
	content.setLayout(new BorderLayout());
	mEditorPane=new JEditorPane();
	mEditorPane.setEditable(false);
	content.add(new JScrollPane(mEditorPane),BorderLayout.CENTER);
	openURL(urlString);
        mEditorPane.addHyperlinkListener(new LinkActivator());
	setSize(500,600);
	// Closing the help window disposes only this frame and leaves the application running.
	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	setVisible(true);
    }

    protected void openURL(String urlString)
    {
	// A malformed URL or load failure is only traced, and the pane keeps whatever it showed
	// before.
	try {
	    mEditorPane.setPage(new URL(urlString));
	} catch (Exception ex) {
	    edb.trace(ex);
	}
    }

    class LinkActivator extends Object implements HyperlinkListener
    {
	public void hyperlinkUpdate(HyperlinkEvent he)
	{
	    HyperlinkEvent.EventType type=he.getEventType();
	    // Only clicks (ACTIVATED) navigate; hover enter and exit events are ignored.
	    if (type==HyperlinkEvent.EventType.ACTIVATED) {
		openURL(he.getURL().toExternalForm());
	    }
	}
    }

    public static class Action
	extends EdbAction
    {
	String url;
	public Action(EDB ec,MLText title,String u) {
	    // Both the Japanese and English titles get "..." appended, marking that the action opens
	    // another window.
	    super(ec,new MLText(title.get(MLText.JA)+"...",title.get(MLText.EN)+"..."));
	    url=u;
	}
	public Action(EDB ec,String title,String u) {
	    this(ec,new MLText(title),u);
	}
	public Action(EDB ec,String title,int eid,String opt) {
	    // The opt string is appended after "&" to the web browser URL built for eid.
	    this(ec,title,EDB.createWebBrowserURL(eid).toString()+"&"+opt);
	}
	public void actionPerformed(ActionEvent ae) {
	    // A missing or invalid URL makes the action do nothing.
	    if (!EdbText.isValid(url)) return;
	    // An external browser is tried first; a new viewer window opens only when openURL returns
	    // false.
	    if (!edb.openURL(url)) {
		new EdbHelpViewer(edb,url);
	    }
	}
    }
}
