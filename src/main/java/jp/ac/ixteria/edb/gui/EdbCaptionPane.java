/*
 * Shows a one-cell caption label for an EDB record, given either as a tuple or as a bare EID, with
 * the text rendered as HTML by the EdbPrint "CAPTION" formatter. show() builds that text at the
 * current labelWidth. It runs again when a panel resize changes the clamped width, and when a
 * phantom the printer registered for finishes loading, so the caption is redrawn once late data
 * arrives. The same object handles the mouse, acts as drag source and is the Transferable: a
 * qualifying click on the label opens a browser, the platform popup trigger shows a menu of
 * viewing actions, and a drag exports the EID as an EdbEID. setTuple and setEID change the target
 * and tooltip, but the label text stays as it is until show() runs next.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * EDB用キャプション部品.
 */
public class EdbCaptionPane implements EdbPhantomListener, MouseListener, ActionListener, DragSourceListener, DragGestureListener, ComponentListener, Transferable {
	EdbBrowser browser;
	/**
	 * When non-null it takes precedence over myEID in show() and getEID(); setEID clears it.
	 */
	protected EdbTuple myTuple;
	/**
	 * Zero when built from a null tuple; every click, popup and drag action checks it with
	 * EDB.EIDisValid first.
	 */
	protected int myEID;

	protected JPanel panel;
	JPanel getPanel() { return panel; }
	protected JLabel eidLabel;
	protected boolean editable=false;	
	/**
	 * Pixel width written into the HTML table by show(); componentResized keeps it within
	 * 256..2048.
	 */
	protected int labelWidth=512;
	
	/**
	 * Chooses x-small instead of small as the font size in show(); it takes effect only on the
	 * next show().
	 */
	boolean small;
	void setSmall(boolean s) {small=s;}
	
	EdbCaptionPane(EdbBrowser b, EdbTuple tuple) {
		super();
		browser=b;
		myTuple=tuple;
		myEID=(tuple!=null)?tuple.getEID():0;
		panel=new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(EdbGUI.etchedBorder,"caption"));
		initialize();
	}
	
	/**
	 * Unlike the tuple constructor, this one uses an untitled etched border and leaves myTuple
	 * null, so show() prints from the EID alone.
	 */
	EdbCaptionPane(EdbBrowser b, int eid) {
		super();
		browser=b;
		myEID=eid;
		panel=new JPanel(new GridBagLayout());
		panel.setBorder(EdbGUI.etchedBorder);
		initialize();
	}
	
	/**
	 * Gesture recognizers go on both the panel and the label so a drag can start anywhere on the
	 * caption; the label receives mouse events and the panel receives resize events.
	 */
	private void initialize() {
		panel.setOpaque(false);
		panel.setMinimumSize(new Dimension(16,16));
		EdbGUI.addGridBag(panel,0,0,eidLabel=new JLabel());
		eidLabel.setOpaque(false);
		eidLabel.setBackground(Color.WHITE);
		panel.addComponentListener(this);
		eidLabel.addMouseListener(this);
		dragSource= new DragSource();
		dragSource.createDefaultDragGestureRecognizer(panel, DnDConstants.ACTION_COPY, this);
		dragSource.createDefaultDragGestureRecognizer(eidLabel, DnDConstants.ACTION_COPY, this);
		setToolTipText("情報の見出し (EID="+myEID+")");
	}
	
	public void setToolTipText(String t) {
		eidLabel.setToolTipText(t);
	}
	public void setLabelFont(Font f) {
		eidLabel.setFont(f);
	}
	public void setSubFont(Font f) {
	}
	public void setFont(Font f) {
		eidLabel.setFont(f);
	}
	
	void addMouseListener(MouseListener ml) {
		eidLabel.addMouseListener(ml);
	}
	
	public void setVisible(boolean b) {
		panel.setVisible(b);
	}
	
	public boolean isVisible() {
		return panel.isVisible();
	}
	
	public void setLabelFgc(Color c) {
		eidLabel.setForeground(c);
	}

	public void setSubFgc(Color c) {
	}
	
	public void setFgc(Color c) {
		eidLabel.setForeground(c);
	}
	
	public void actionPerformed(ActionEvent e) {
	}
	/**
	 * On the label with a valid EID, a click that passes browser.isSimpleButton1Click2 opens a new
	 * browser for the EID; otherwise, for example when the EID is not valid, the same click test
	 * shows the popup instead.
	 */
	public void mouseClicked(MouseEvent e) {
		Component c=e.getComponent();
		if(c==eidLabel && EDB.EIDisValid(myEID)) {
			if(browser.isSimpleButton1Click2(e)) {
				EdbBrowser.openBrowser(browser.getEDB(),myEID);
			}
		}
		else {
			if(browser.isSimpleButton1Click2(e)) {
				mousePopupShow(e);
			}
		}
	}
	/**
	 * The browser's shared popup is rebuilt on every call, and each entry gets
	 * EDB.EIDisValid(myEID) as its last argument, so the four entries follow whether the EID is
	 * valid.
	 */
	private void mousePopupShow(MouseEvent e) {
		Component c=e.getComponent();
		browser.popupMake(e);
		browser.popupSeparator();
		browser.popupAdd(new EdbMenu.Item("情報(EID="+myEID+")を閲覧",
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					browser.openBrowser(myEID);
				}
			}
			,EDB.EIDisValid(myEID)
		));
		browser.popupAdd(new EdbMenu.Item("情報(EID="+myEID+")をWeb閲覧",
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					browser.openWebBrowser(myEID);
				}
			}
			,EDB.EIDisValid(myEID)
		));
		browser.popupAdd(new EdbMenu.Item("情報(EID="+myEID+")の変更履歴をWeb閲覧",
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					browser.openWebHistoryBrowser(myEID);
				}
			}
			,EDB.EIDisValid(myEID)
		));
		browser.popupAdd(new EdbMenu.RelationalMenu(browser.getEDB(),"情報(EID="+myEID+")の関連情報",myEID,EDB.EIDisValid(myEID)));
		browser.popupShow(e);
	}
	/**
	 * The popup trigger is checked on both press and release because platforms differ in which of
	 * the two events reports it.
	 */
	public void mousePressed(MouseEvent e) {
		if(e.isPopupTrigger()) {
			mousePopupShow(e);
		}
	}
	public void mouseReleased(MouseEvent e) {
		if(e.isPopupTrigger()) {
			mousePopupShow(e);
		}
	}
	/**
	 * Old assistance text is cleared first, then the tooltip and the usage hints are shown in
	 * order.
	 */
	public void mouseEntered(MouseEvent e) {
		EdbCursor.setHandCursor(e);
		EdbGUI.clearAssistanceMessage();
		EdbGUI.showAssistanceMessage(eidLabel.getToolTipText());
		EdbGUI.showAssistanceMessage("情報(EID="+myEID+")の見出しです");
		EdbGUI.showAssistanceMessage("ダブルクリックすると情報ブラウザを開きます．");
		EdbGUI.showAssistanceMessage("ポップアップメニューを表示します．");
	}
	public void mouseExited(MouseEvent e) {
		EdbCursor.setNormalCursor(e);
	}
	
	public void componentHidden(ComponentEvent e) {
	}
	
	public void componentMoved(ComponentEvent e) {
	}
	
	/**
	 * Width is the panel width minus 32, clamped; for example a 200-pixel panel gives 168, raised
	 * to 256, and a 3000-pixel panel gives 2968, cut to 2048. The caption is reprinted only when
	 * the clamped value actually changes.
	 */
	public void componentResized(ComponentEvent e) {
		int w=panel.getWidth()-32;
		if(w>2048)w=2048;
		if(w<256)w=256;
		if(labelWidth!=w) {
			labelWidth=w;
			show();
		}
	}
	
	public void componentShown(ComponentEvent e) {
	}
	
	/**
	 * Called back by the EdbPrint instance that show() registered this pane with, so the caption
	 * is redrawn with the loaded data.
	 */
	public void phantomLoaded(EdbPhantom p) {
		show();
	}
	/**
	 * There are three cases. A held tuple is printed directly and the label turns grey when it is
	 * not available. A valid EID alone is printed as an EdbEID and turns grey only if its phantom
	 * is a tuple that is not available. Anything else leaves a blank label. setOpaque(true) is
	 * needed for the grey background to be painted at all.
	 */
	void show() {
		String style=small?"style=\"font-size:x-small\"":"style=\"font-size:small\"";
		if(myTuple!=null) {
			EdbPrint ep=EdbPrint.getInstance(browser.edb,"CAPTION","HTML");
			ep.setPhantomListener(this);
			ep.setPrintAlert(true);
			ep.print(myTuple);
			String s=ep.getOutput();
			// With labelWidth 512 and small false this produces <table width="512"
			// style="font-size:small"> around the printer output.
			eidLabel.setText("<html><body><table width=\""+labelWidth+"\" "+style+"><tr><td>"+s+"</td></tr></table></body></html>");
			if(myTuple.getAvailable()) {
				eidLabel.setOpaque(false);
				eidLabel.setBackground(Color.WHITE);
			}
			else {
				eidLabel.setOpaque(true);
				eidLabel.setBackground(Color.LIGHT_GRAY);
			}
		}
		else {
			if(EDB.EIDisValid(myEID)) {
				EdbPrint ep=EdbPrint.getInstance(browser.edb,"CAPTION","HTML");
				ep.setPhantomListener(this);
				ep.setPrintAlert(true);
				ep.print(new EdbEID(myEID));
				String s=ep.getOutput();
				eidLabel.setText("<html><body><table width=\""+labelWidth+"\" "+style+"><tr><td>"+s+"</td></tr></table></body></html>");
				// With no tuple held, availability is read from the EDB's phantom for this EID.
				EdbObject obj=browser.edb.getPhantom(myEID);
				if(obj.isTuple() && !obj.getAvailable()) {
					eidLabel.setOpaque(true);
					eidLabel.setBackground(Color.LIGHT_GRAY);
				}
				else {
					eidLabel.setOpaque(false);
					eidLabel.setBackground(Color.WHITE);
				}
			}
			else {
				eidLabel.setText("  ");
				eidLabel.setOpaque(false);
				eidLabel.setBackground(Color.WHITE);
			}
		}
	}
	
	/**
	 * Resets the EID from the tuple, or to 0 for null; the label text is not reprinted here.
	 */
	public boolean setTuple(EdbTuple t) {
		myTuple=t;
		myEID=(t!=null)?t.getEID():0;
		setToolTipText("情報の見出し (EID="+myEID+")");
		return true;
	}
	public boolean setEID(int eid) {
		myTuple=null;
		myEID=eid;
		setToolTipText("情報の見出し (EID="+myEID+")");
		return true;
	}
	
	/**
	 * Asks the held tuple for its current EID rather than the value cached when it was set.
	 */
	public int getEID() {
		if(myTuple!=null) return myTuple.getEID();
		else return myEID;
	}
	public EdbTuple getTuple() {
		return myTuple;
	}
	public String getText() {
		return eidLabel.getText();
	}
	
	void setEditable(boolean e) {editable=e;}
	boolean isEditable() {return editable;}
	boolean startEdit() {
		return false;
	}
	boolean endEdit() {
		return false;
	}

	/**
	 * Returns an EdbEID whatever flavor is asked for, or null when the EID is not valid.
	 */
	public Object getTransferData(DataFlavor flavor) {
		return EDB.EIDisValid(myEID)?new EdbEID(myEID):null;
	}
	/**
	 * Offers a single flavor with EdbEID as its representation class; if building it throws, the
	 * exception is printed and null is returned.
	 */
	public DataFlavor[] getTransferDataFlavors() {
		try {
			return new DataFlavor[]{
				new DataFlavor(EdbEID.class,"EdbEID")
			};
		}
		catch(Exception ex) {System.out.println(ex);return null;}
	}
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return true;
	}
	protected DragSource dragSource;
	/**
	 * A drag starts only for a valid EID; this pane is passed both as the Transferable and as the
	 * drag-source listener.
	 */
	public void dragGestureRecognized(DragGestureEvent dge) {
		if(EDB.EIDisValid(myEID)) {
			EdbDnD.startDrag(dge, DragSource.DefaultCopyDrop, eidLabel, this, this);
		}
	}

	public void dragEnter(DragSourceDragEvent dsde) {
	}
	public void dragExit(DragSourceEvent dse) {
	}
	public void dragOver(DragSourceDragEvent dsde) {
	}
	public void dragDropEnd(DragSourceDropEvent dsde) {                      
		if(dsde.getDropSuccess()) {
		}
	}
	public void dropActionChanged(DragSourceDragEvent dsde) {
	}

}
