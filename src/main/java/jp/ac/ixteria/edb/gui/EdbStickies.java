/*
 * Shows a small window of paged EdbCopyPanel sheets, one at a time, in a scroll pane, with a pager
 * row made of a "<" button, a page-number label and a ">" button. page indexes the current panel
 * in ppage. The buttons, a popup on the label and drag hovers over the buttons all switch pages,
 * and nextpage appends a new panel when stepping past the last. Closing hides the window rather
 * than disposing it.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.TooManyListenersException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import jp.ac.ixteria.edb.EDB;

public class EdbStickies extends JFrame implements EdbWindow {

    /**
     * The window is 384×192 pixels.
     */
    private final static int WIDTH=384, HEIGHT=192;
    
    EDB myedb;
    /**
     * Raw list of EdbCopyPanel pages indexed by page number; the constructor adds page 0, so it is
     * never empty.
     */
    ArrayList ppage=new ArrayList();
    JScrollPane jsp;
    JLabel iconLabel;
    JButton lp,rp;
    boolean changed;
    JPanel pager;
    int page=0;
    JPopupMenu pMenu;
    /**
     * Each button gets its own DropTarget so the two listeners can step in opposite directions.
     */
    DropTarget rtarget=new DropTarget();
    DropTarget ltarget=new DropTarget();

    public EdbStickies(EDB edb) {

	myedb = edb;
	
	Dimension screen = EdbGUI.getScreenSize();
	// x is screen width minus 384, and y is screen height minus 384 as well, so a 1920×1080 screen
	// places the window at (1536, 696).
	int x = screen.width-WIDTH; int y = screen.height-WIDTH;
	setBounds(x,y,WIDTH,HEIGHT);
	setTitle("Stickies");
    
	// Zero rows and three columns lay the three pager cells side by side in equal widths.
	pager = new JPanel(new GridLayout(0,3));


	lp = new JButton("<html>&lt;</html>");
	lp.setBorder(BorderFactory.createEmptyBorder());
	rp = new JButton("<html>&gt;</html>");
	rp.setBorder(BorderFactory.createEmptyBorder());
	pager.add(lp);
	iconLabel = new JLabel("0");
	iconLabel.setHorizontalAlignment(0);
	iconLabel.setBorder(BorderFactory.createLineBorder(Color.black));

	iconLabel.addMouseListener(new MouseListener(){
		public void mousePressed(MouseEvent e){
		    showPopup(e);
		}
		public void mouseReleased(MouseEvent e){}
		public void mouseClicked(MouseEvent e){
		    showPopup(e);
		}
	  
		// A fresh menu is built on each press or click and lists every page except the current
		// one; choosing an entry calls topage.
		public void showPopup(MouseEvent e){
		    Component com =(Component)e.getSource();
		    pMenu=new JPopupMenu();
		    pMenu.addPopupMenuListener(new PopupMenuListener(){
			    public void popupMenuCanceled(PopupMenuEvent e){
				pMenu=null;
			    }
			    public void popupMenuWillBecomeVisible(PopupMenuEvent e){}
			    public void popupMenuWillBecomeInvisible(PopupMenuEvent e){
				pMenu=null;
			    }
			});
		    
		    final int page_count;
		    page_count=ppage.size()-1;

		    for(int i=0;i<ppage.size();i++){
			if(i!=page){
			    final int p;
			    p=i;
			    pMenu.add( new EdbMenu.Item(""+p,new ActionListener(){ public void actionPerformed(ActionEvent e){ topage(p); } }, true ) );
			}	
		    }
		    
		    if (ppage.size()>0) pMenu.show(com,e.getX(),e.getY());
		}
		public void mouseEntered(MouseEvent e){}
		public void mouseExited(MouseEvent e){}
	    });
	
	pager.add(iconLabel);
	pager.add(rp);
	pager.setBackground(Color.WHITE);
	lp.setBackground(Color.WHITE);
	rp.setBackground(Color.WHITE);
	iconLabel.setBackground(Color.WHITE);
	lp.setFont(EdbGUI.SMALL_FONT);
	rp.setFont(EdbGUI.SMALL_FONT);
	iconLabel.setFont(EdbGUI.SMALL_FONT);
	// Page 0 uses the two-argument EdbCopyPanel constructor, while pages added later pass an extra
	// empty string.
	EdbCopyPanel ecp=new EdbCopyPanel(edb,getContentPane());
	ppage.add(ecp);
	ecp.setColor(Color.white);
	jsp=new JScrollPane(ecp);
	getContentPane().add(jsp,BorderLayout.CENTER);
	getContentPane().add(pager,BorderLayout.SOUTH);
	ecp.setScroll(jsp);


	
	lp.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e){
	
		    prevpage();

		}
	    });

	
	rp.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e){
		    
		    nextpage();


		}
	    });

	// Each DropTarget is new and receives exactly one listener here, so the
	// TooManyListenersException handler only prints.
	try{
	    rtarget.addDropTargetListener(new PagerDropListener(+1));
	}catch(TooManyListenersException e){
	    e.printStackTrace();;
	}
	rp.setDropTarget(rtarget);
	
	try{
	    ltarget.addDropTargetListener(new PagerDropListener(-1));
	}catch(TooManyListenersException e){
	    e.printStackTrace();;
	}
	lp.setDropTarget(ltarget);

	setBackground(Color.WHITE);
	setVisible(true);
	// Hiding on close keeps every page's panel alive for when the window is shown again.
	setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	EdbMenu.addWindow(this);
	
    }


    /**
     * adder's sign chooses the direction. state is set on dragEnter and cleared after the first
     * dragOver, so hovering over a button flips one page until the drag leaves and re-enters.
     * Dropping does nothing.
     */
    public class PagerDropListener extends Exception implements DropTargetListener{
	int adder=0;
	boolean state=false;
	PagerDropListener(int adder){ this.adder=adder; }
	public void drop(DropTargetDropEvent e){}
	public void dragEnter(DropTargetDragEvent dtde){ state=true; }
	public void dragOver(DropTargetDragEvent dtde){
	    if(state){
		if(adder>0) nextpage();
		else prevpage();
		state=false;
	    }
	}
	public void dropActionChanged(DropTargetDragEvent dtde){}
	public void dragExit(DropTargetEvent dte){ state=false; }
    }

    /**
     * Negative numbers are ignored; otherwise the label and the viewport switch to the chosen
     * page.
     */
    public void topage(int p){
	if(p>=0&&p<=ppage.size()){
	    page=p;
	    iconLabel.setText(""+page+"");
	    EdbCopyPanel ecp = (EdbCopyPanel)ppage.get(page);
	    ecp.setColor(Color.white);
	    jsp.setViewportView(ecp);
	}
    }


    public void prevpage(){

	

	// Stops at page 0.
	if(page>0){
	    page--;
	    iconLabel.setText(""+page+"");
	    EdbCopyPanel ecp = (EdbCopyPanel)ppage.get(page);
	    ecp.setColor(Color.white);
	    jsp.setViewportView(ecp);
	}
    }

    public void nextpage(){


	// page never goes past 10, so at most 11 pages, 0 to 10, ever exist. Pages are appended one at
	// a time, so page equals ppage.size() exactly when a new panel is needed.
	if(page<10){
	    page++;
	    iconLabel.setText(""+page+"");
	    if(page>=ppage.size()){
		EdbCopyPanel ecp = new EdbCopyPanel(myedb,getContentPane(),"");
		ppage.add(ecp);
		ecp.setColor(Color.white);
		jsp.setViewportView(ecp);
		ecp.setScroll(jsp);
	    }else{
		EdbCopyPanel ecp = (EdbCopyPanel)ppage.get(page);
		ecp.setColor(Color.white);
		jsp.setViewportView(ecp);
	    }
	}
    }
    
    public String edbWindowGetTitle(){ return getTitle(); }
    public void edbWindowRedraw(){}
    public void edbWindowSetVisible(boolean v){ setVisible(v); }
    /**
     * Hides the window whatever force is, and always reports success.
     */
    public boolean edbWindowClose(boolean force){ setVisible(false); return true; }

    /**
     * Every window event goes to JFrame's default handling.
     */
    public void processWindowEvent(WindowEvent ev){
	switch(ev.getID()){
	default:
	    super.processWindowEvent(ev);
	    return;
	}
    }


}
