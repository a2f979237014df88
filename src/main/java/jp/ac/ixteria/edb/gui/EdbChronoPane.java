/*
 * Shows and edits a date period as a panel of three labels, where show() builds the middle label's
 * text from myDateFrom and myDateTo. In those fields, 0 and 99999999 mean an open start and an
 * open end. Changes come from a click on the label (edit() opens a dialog with two date editors),
 * from popup-menu shortcuts or from a drop, and each one reaches the owner through
 * notifyObjectChanged. The pane is also its own drag source and Transferable, handing itself over
 * as the transfer data. Its inner ChronoDropListener copies another pane's period into this one.
 * Editing, popup actions and drops work only while the editor is in editing mode, and editable
 * further gates edit() and the menu items.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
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
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbText;

/**
 * One object serves as mouse listener, drag gesture and drag source listener, and the Transferable
 * of its own drags, so all events of the widget land here.
 */
public class EdbChronoPane extends EdbEditorUnit
  implements MouseListener, DragSourceListener,
	     DragGestureListener, Transferable {

  // 0 and 99999999 stand for an open start and an open end of the period
  protected int myDateFrom=0;
  protected int myDateTo=99999999;

  protected JPanel panel;
  protected JLabel prefix, label, postfix;
  protected JPanel getPanel(){return panel;}
  protected DragSource dragSource;

  /**
   * When false, edit() returns at once and every popup item is disabled, even while the editor is
   * in editing mode.
   */
  private boolean editable=true;
  void setEditable(boolean e){ this.editable=e; }

  /**
   * Stores df and dt but does not call show(), so the middle label stays empty until show() runs.
   */
  EdbChronoPane(EdbEditorOwner eo,
		String pre,int df,int dt,String post){
    super(eo);
    this.myDateFrom=df;
    this.myDateTo=dt;

    panel=new JPanel(new GridBagLayout());
    panel.setBorder(EdbGUI.etchedBorder);
    panel.setBackground(Color.WHITE);
    EdbGUI.addGridBag(panel,0,0,prefix=new JLabel(pre));
    EdbGUI.addGridBag(panel,0,1,label=new JLabel());
    EdbGUI.addGridBag(panel,0,2,postfix=new JLabel(post));
    // Only the middle label takes mouse events and starts drags, while the whole panel is the drop
    // target.
    label.addMouseListener(this);


    dragSource = new DragSource();
    // Drags start only from the label and only as copies, and the recognized gesture is passed to
    // dragGestureRecognized.
    dragSource.createDefaultDragGestureRecognizer(label,DnDConstants.ACTION_COPY,this);

    // Calls the overriding setToolTipText, which writes to label, so this line must come after
    // label is created.
    setToolTipText("期間限定");

    new DropTarget(panel, new ChronoDropListener(this));
  }

  /**
   * Opens a modal OK/Cancel dialog seeded with the current bounds. Only OK copies both editors'
   * dates back, so Cancel or closing the window leaves the period unchanged.
   */
  public void edit(){
    if(!editable){ return; }

    JPanel cpanel=new JPanel(new GridBagLayout());

    EdbDatePane.DateEditor fromPanel=new EdbDatePane.DateEditor
      (editorOwner,"(開始)","",myDateFrom,"");
    EdbDatePane.DateEditor toPanel=new EdbDatePane.DateEditor
      (editorOwner,"(終了)","",myDateTo,"");
    EdbGUI.addGridBag(cpanel,0,0,new JLabel("開始: "));
    EdbGUI.addGridBag(cpanel,0,1,fromPanel.getPanel());
    EdbGUI.addGridBag(cpanel,1,0,new JLabel("終了: "));
    EdbGUI.addGridBag(cpanel,1,1,toPanel.getPanel());

    int result=JOptionPane.showOptionDialog(panel,
					    new Object[]{"期間を指定してください．",cpanel},
					    "Chronological Period",
					    JOptionPane.OK_CANCEL_OPTION,
					    JOptionPane.QUESTION_MESSAGE,
					    null,null,null);
    boolean st=false;
    if(result==JOptionPane.OK_OPTION){
      myDateFrom=fromPanel.getDate();
      myDateTo=toPanel.getDate();
      notifyObjectChanged();
    }
  }

  /**
   * Only the middle label gets the tooltip, and mouseEntered reads it back as the first assistance
   * message.
   */
  public void setToolTipText(String t){
    label.setToolTipText(t);
  }
  public void setLabelFont(Font f){
    label.setFont(f);
  }
  public void setSubFont(Font f){
    prefix.setFont(f);
    postfix.setFont(f);
  }
  public void setFont(Font f){
    setLabelFont(f);
    setSubFont(f);
  }
  public void setLabelFgc(Color c){
    label.setForeground(c);
  }
  public void setSubFgc(Color c){
    prefix.setForeground(c);
    postfix.setForeground(c);
  }
  public void setFgc(Color c){
    setLabelFgc(c);
    setSubFgc(c);
  }

  /**
   * Reports the change first and then asks for the editor to be refreshed. The drop listener also
   * calls this private method, which is allowed because it is an inner class.
   */
  private void notifyObjectChanged(){
    editorObjectNotifyChanged();
    editorObjectInnovateEditor();
  }

  /**
   * Clicks do nothing outside editing mode, and isSimpleButton1Click decides which clicks open the
   * dialog.
   */
  public void mouseClicked(MouseEvent e){
    if(!getEditor().isEditting()){ return; }
    if(isSimpleButton1Click(e)){
      edit();
    }
  }

  /**
   * Builds the menu afresh on each trigger, so each item's enabled flag reflects the period at
   * that moment. For example, with myDateFrom 0 and myDateTo 5, "start←end" is enabled because 5
   * differs from both 0 and 99999999, while "end←start" is disabled because the start is 0.
   */
  private void mousePopupShow(MouseEvent e){
    final EdbEditor editor=getEditor();
    EdbBrowser browser=getBrowser();
    browser.popupMake(e);
    browser.popupAdd(new EdbMenu.Item("期間限定を編集",
				      new ActionListener(){
	public void actionPerformed(ActionEvent e){
	  edit();
	}
      },editor.isEditting() && editable));
    browser.popupAdd(new EdbMenu.Item("期間の開始←終り",
				      new ActionListener(){
	public void actionPerformed(ActionEvent e){
	  myDateFrom=myDateTo;
	  notifyObjectChanged();
	}
      },editor.isEditting() && editable
			&& myDateFrom!=myDateTo && myDateTo!=99999999));
    browser.popupAdd(new EdbMenu.Item("期間の終り←開始",
				      new ActionListener(){
	public void actionPerformed(ActionEvent e){
	  myDateTo=myDateFrom;
	  notifyObjectChanged();
	}
      },editor.isEditting() && editable
			&& myDateFrom!=myDateTo && myDateFrom!=0));
    browser.popupAdd(new EdbMenu.Item("期間の開始を解除",
				      new ActionListener(){
	public void actionPerformed(ActionEvent e){
	  myDateFrom=0;
	  notifyObjectChanged();
	}
      },editor.isEditting() && editable && myDateFrom!=0));
    browser.popupAdd(new EdbMenu.Item("期間の終りを解除",
				      new ActionListener(){
	public void actionPerformed(ActionEvent e){
	  myDateTo=99999999;
	  notifyObjectChanged();
	}
      },editor.isEditting() && editable && myDateTo!=99999999));
    browser.popupAdd(new EdbMenu.Item("期間限定を解除",
				      new ActionListener(){
	public void actionPerformed(ActionEvent e){
	  myDateFrom=0;
	  myDateTo=99999999;
	  notifyObjectChanged();
	}
      },editor.isEditting() && editable));

    browser.popupShow(e);
  }
  /**
   * Popup triggers are checked on both press and release because platforms differ in which event
   * reports the trigger.
   */
  public void mousePressed(MouseEvent e){
    if(e.isPopupTrigger()){
      mousePopupShow(e);
    }
  }
  public void mouseReleased(MouseEvent e){
    if(e.isPopupTrigger()){
      mousePopupShow(e);
    }
  }
  public void mouseEntered(MouseEvent e){
    EdbCursor.setHandCursor(e);
    EdbGUI.clearAssistanceMessage();
    EdbGUI.showAssistanceMessage(label.getToolTipText());
    EdbGUI.showAssistanceMessage("ポップアップメニューが表示されます．");
    if(getEditor().isEditting()){
      EdbGUI.showAssistanceMessage("ダブルクリックする編集のためのウィンドウが表示されます．");
    }
    else{
      EdbGUI.showAssistanceMessage("編集を行うにはプルダウンメニューから「編集開始」を選択してください．");
    }
  }
  public void mouseExited(MouseEvent e){
    EdbCursor.setNormalCursor(e);
  }

  /**
   * Each bounded side is formatted as year, month and day, and an open side gives an empty string.
   * With only the end set, the text is "〜" followed by the end date. With both sides open, the
   * fixed placeholder stays.
   */
  void show(){
    String sf="",st="";
    String s="指定なし";
    if(0<myDateFrom){
      sf=EdbDate.year(myDateFrom)+"年"
	+EdbDate.month(myDateFrom)+"月"
	+EdbDate.day(myDateFrom)+"日";
    }
    if(myDateTo<99999999){
      st=EdbDate.year(myDateTo)+"年"
	+EdbDate.month(myDateTo)+"月"
	+EdbDate.day(myDateTo)+"日";
    }
    if(EdbText.isValid(sf) || EdbText.isValid(st)){
      s=sf+"〜"+st;
    }
    label.setText(s);
  }

  /**
   * The setters store values without checks and always return true. They neither notify the owner
   * nor refresh the label.
   */
  public boolean setDateFrom(int d){
    myDateFrom=d;
    return true;
  }
  public boolean setDateTo(int d){
    myDateTo=d;
    return true;
  }
  public boolean setDateFrom(EdbDate d){
    myDateFrom=d.toDate();
    return true;
  }
  public boolean setDateTo(EdbDate d){
    myDateTo=d.toDate();
    return true;
  }
  public boolean setDateFromTo(EdbDate f,EdbDate t){
    myDateFrom=f.toDate();
    myDateTo=t.toDate();
    return true;
  }
  /**
   * Builds a new EdbDate from the stored int, so an open side comes back as an EdbDate of 0 or
   * 99999999.
   */
  public EdbDate getDateFrom(){
    return new EdbDate(myDateFrom);
  }
  public EdbDate getDateTo(){
    return new EdbDate(myDateTo);
  }

  /**
   * The grey background marks the pane as a possible drop target, and dragExited restores white.
   */
  public void dragEntered(){
    panel.setBackground(Color.LIGHT_GRAY);
  }
  public void dragExited(){
    panel.setBackground(Color.WHITE);
  }

  /**
   * Returns the pane itself for any flavor, so the receiver reads the source's period at the
   * moment of the drop.
   */
  public Object getTransferData(DataFlavor flavor){
    return this;
  }
  /**
   * The human-presentable name "EdbChronoPane" is what ChronoDropListener.dragEnter matches to
   * highlight the target.
   */
  public DataFlavor[]getTransferDataFlavors(){
    try{
      return new DataFlavor[]{
	    new DataFlavor(EdbChronoPane.class,"EdbChronoPane")
	      };
    }
    catch(Exception ex){System.out.println(ex);}
    return null;
  }
  public boolean isDataFlavorSupported(DataFlavor flavor){
    return true;
  }

  /**
   * Uses the panel as the drag component and this object as both the transferable and the source
   * listener.
   */
  public void dragGestureRecognized(DragGestureEvent dge) {
    EdbDnD.startDrag(dge, DragSource.DefaultCopyDrop,
		     panel,this,this);
  }

  public void dragEnter(DragSourceDragEvent dsde) {}
  public void dragExit(DragSourceEvent dse) { }
  public void dragOver(DragSourceDragEvent dsde) {}
  public void dragDropEnd(DragSourceDropEvent dsde) {
    if (dsde.getDropSuccess() == true){}
  }
  public void dropActionChanged(DragSourceDragEvent dsde) {}

  public class ChronoDropListener
    implements DropTargetListener {
    
    /**
     * This is the pane whose period a drop overwrites and whose background is highlighted.
     */
    EdbChronoPane chronoObject=null;
    ChronoDropListener(EdbChronoPane cobj){
      chronoObject=cobj;
    }
    private void animateDropTarget(){
      chronoObject.dragEntered();
    }
    /**
     * Highlights only in editing mode, and only when some non-text flavor carries the name set in
     * getTransferDataFlavors. It never accepts or rejects the drag.
     */
    public void dragEnter(DropTargetDragEvent dtde){
      if(!getEditor().isEditting()){ return; }
      DataFlavor[] flavors=dtde.getCurrentDataFlavors();
      boolean willBeAccepted=false;
      try{
	for(int i=0;i<flavors.length;i++){
	  if(flavors[i].isFlavorTextType()){}
	  else{
	    String s=flavors[i].getHumanPresentableName();
	    if(s.equals("EdbChronoPane")){
	      willBeAccepted=true;
	    }
	  }
	}
      }
      catch(Exception ex){
	ex.printStackTrace();
      }
      if(willBeAccepted){
	animateDropTarget();
      }
    }

    /**
     * The highlight is cleared only in editing mode, matching dragEnter, which sets it only in
     * that mode.
     */
    public void dragExit(DropTargetEvent dte){
      if(getEditor().isEditting()){
	chronoObject.dragExited();
      }
    }
    public void dragOver(DropTargetDragEvent dtde){}
    public void dropActionChanged(DropTargetDragEvent dtde){}
    
    /**
     * Copies the dropped object's period into this one and completes the drop; returns false when
     * the data can't be read or isn't an EdbChronoPane, leaving the drop open so the caller can
     * try the next flavor.
     */
    private boolean getDropObject(DropTargetDropEvent dtde,DataFlavor flavor,boolean accepted){
      Object o=null;
      try{
	Transferable tr=dtde.getTransferable();
	o=tr.getTransferData(flavor);
      }
      catch(Exception ex){
	return false;
      }
      // A null result counts as failure, so drop() moves on to the next flavor.
      if(o==null){
	return false;
      }
      else if(o instanceof EdbChronoPane){
	EdbChronoPane cobj=(EdbChronoPane)o;
	chronoObject.setDateFromTo(cobj.getDateFrom(),cobj.getDateTo());
	chronoObject.notifyObjectChanged();
	editorObjectInnovateEditor();
	// drop() has already accepted when the flavor is a remote-object type, so acceptance happens
	// here only for other flavors.
	if(!accepted){ dtde.acceptDrop(dtde.getDropAction()); }
	dtde.dropComplete(true);
	return true;
      }
      return false;
    }
    
    /**
     * Clears the highlight first so it goes away whatever the outcome. A remote-object flavor is
     * accepted before it is read and ends the loop even if reading fails, while other flavors are
     * tried in order until one yields an EdbChronoPane.
     */
    public void drop(DropTargetDropEvent dtde){
      chronoObject.dragExited();
      if(!getEditor().isEditting()){
	dtde.rejectDrop();
	return;
      }
      try{
	Transferable tr = dtde.getTransferable();
	DataFlavor[] flavors = tr.getTransferDataFlavors();
	for(int i=0;i<flavors.length;i++){
	  if(flavors[i].isFlavorRemoteObjectType()){
	    dtde.acceptDrop(DnDConstants.ACTION_COPY);
	    getDropObject(dtde,flavors[i],true);
	    return;
	  }
	  else if(getDropObject(dtde,flavors[i],false)){
	    return;
	  }
	}
	// Reached only when no flavor produced an EdbChronoPane.
	dtde.rejectDrop();
      }
      catch (Exception e){e.printStackTrace();dtde.rejectDrop();}
    }
  }
}
