/*
 * Shows one picture, stored as base64 text, in a Swing panel with title, prefix and postfix labels
 * and a caption giving its pixel size and byte count. setText decodes the text into an Image and
 * asks for its width and height with this object as observer; imageUpdate then records the
 * dimensions and marks the picture loaded, and show() renders a 128-pixel-wide icon plus the
 * caption. Dropping a JPEG or PNG file onto the picture area checks it, stores it through setText
 * and notifies the editor. Dragging or copying the picture offers this object as a Transferable
 * that yields the Image or a temporary file. Editing needs both the editable flag and the editor's
 * editing mode.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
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
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbMisc;
import jp.ac.ixteria.edb.EdbText;

public class EdbPictureObject extends EdbEditorObject implements MouseListener,ActionListener,FocusListener,ImageObserver,ClipboardOwner,DragSourceListener,DragGestureListener,Transferable {

  protected String myText;
  protected Image myPicture;
  protected boolean editable=true;

  /**
   * Width and height come from imageUpdate; the byte count is the decoded length set in
   * text2image.
   */
  protected int pictureXsize,pictureYsize,pictureBytes;

  protected JPanel panel;
  protected JPanel picturePanel;
  protected String title, prefix, postfix;
  protected JLabel titleLabel;
  protected JLabel prefixLabel, postfixLabel;
  protected JLabel pictureBox;
  protected JLabel descriptionBox;

  protected DragSource dragSource;

  JPanel getPanel(){ return panel; }
  int getWidth(){ return (panel!=null)?(int)panel.getSize().getWidth():0; }

  /**
   * Reset by setText when the text changes; the caption, the image flavor and the flavor list all
   * depend on it.
   */
  private boolean pictureLoaded=false;
  // The picture counts as loaded once all bits arrived or both dimensions are known
  public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height){
    if((infoflags&ALLBITS)!=0) pictureLoaded=true;
    else if((infoflags&(WIDTH|HEIGHT))==(WIDTH|HEIGHT)) pictureLoaded=true;
    if(pictureLoaded){
      pictureXsize=width;
      pictureYsize=height;
    }
    // Returning false tells the image producer to stop sending updates, so notifications continue
    // only until the picture counts as loaded.
    return !pictureLoaded;
  }
  Image text2image(String text){
    // pictureBytes holds the decoded size: every 4 base64 characters give 3 bytes, so 16
    // characters without padding give 12 bytes.
    byte[] b=EdbMisc.base64Decode(text);
    pictureBytes=b.length;
    // Toolkit images load lazily, so no dimensions are known until an observer asks for them.
    return Toolkit.getDefaultToolkit().createImage(b);
  }

  EdbPictureObject(EdbEditorOwner eo,String tit,String text){
    this(eo,tit,"",text,"");
  }

  EdbPictureObject(EdbEditorOwner eo,String tit,String pre,String text,String post){
    super(eo);

    myText=text;
    title=tit;
    prefix=pre;
    postfix=post;
    panel=new JPanel(new GridBagLayout());
    panel.setOpaque(false);
    // Invalid text is replaced by the empty string here; myPicture stays null until setText
    // decodes something.
    if(!EdbText.isValid(myText)) myText="";

    picturePanel=new JPanel(new GridBagLayout());
    picturePanel.setOpaque(false);
    // Inside picturePanel the picture sits in row 0 and its caption in row 1; the outer panel uses
    // rows 0, 1, 2 and 4.
    EdbGUI.addGridBag(picturePanel,0,0,pictureBox=new JLabel());
    pictureBox.setFont(EdbGUI.NORMAL_FONT);
    pictureBox.setOpaque(true);
    pictureBox.setBackground(Color.WHITE);
    EdbGUI.addGridBag(picturePanel,0,1,descriptionBox=new JLabel(""));
    descriptionBox.setFont(EdbGUI.SMALL_FONT);
    pictureBox.setBorder(EdbGUI.etchedBorder);
    EdbGUI.addGridBag(panel,0,0,titleLabel=new JLabel(title));
    titleLabel.setFont(EdbGUI.SMALL_FONT);
    EdbGUI.addGridBag(panel,0,1,prefixLabel=new JLabel(prefix));
    prefixLabel.setFont(EdbGUI.SMALL_FONT);
    EdbGUI.addGridBag(panel,0,2,picturePanel);
    EdbGUI.addGridBag(panel,0,4,postfixLabel=new JLabel(postfix));
    postfixLabel.setFont(EdbGUI.SMALL_FONT);

    picturePanel.addFocusListener(this);

    pictureBox.addMouseListener(this);
    picturePanel.addMouseListener(this);

    // Drags start from the picture label as copies, while drops land on the surrounding
    // picturePanel.
    dragSource=new DragSource();
    dragSource.createDefaultDragGestureRecognizer(pictureBox,DnDConstants.ACTION_COPY,this);
    new DropTarget(picturePanel,new PictureDropListener());

  }

  /**
   * The listener is attached to the outer panel, not to the picture label, which already has this
   * object as its listener.
   */
  public void addMouseListener(MouseListener ml){
    panel.addMouseListener(ml);
  }

  public void setToolTipText(String t){
    pictureBox.setToolTipText(t);
  }
  public void setLabelFont(Font f){
    pictureBox.setFont(f);
  }
  public void setSubFont(Font f){
    prefixLabel.setFont(f);
    descriptionBox.setFont(f);
    postfixLabel.setFont(f);
  }
  public void setTitleFont(Font f){
    titleLabel.setFont(f);
  }
  public void setFont(Font f){
    setLabelFont(f); setSubFont(f); setTitleFont(f);
  }

  public void setLabelFgc(Color c){
    pictureBox.setForeground(c);
  }
  public void setSubFgc(Color c){
    titleLabel.setForeground(c);
    prefixLabel.setForeground(c);
    descriptionBox.setForeground(c);
    postfixLabel.setForeground(c);
  }
  public void setFgc(Color c){
    setLabelFgc(c); setSubFgc(c);
  }

  public void actionPerformed(ActionEvent e){
  }
  public void focusGained(FocusEvent e) {
  }
  public void focusLost(FocusEvent e) {
  }

  public void mouseClicked(MouseEvent event){
  }

  /**
   * The third argument of each item is a condition: false for cut, a picture present for copy,
   * editable and pastable for paste, and editable for delete.
   */
  private void mousePopupShow(MouseEvent e){
    EdbBrowser browser=getBrowser();
    browser.popupMake(e);
    ActionListener o=new ActionListener(){ public void actionPerformed(ActionEvent e){ cut(); } };
    if(isEditable()&&myPicture!=null){}
    browser.popupAdd(new EdbMenu.Item("カット", o ,false ));
    browser.popupAdd(new EdbMenu.Item("コピー", new ActionListener(){ public void actionPerformed(ActionEvent e){ copy(); } },myPicture!=null ));
    browser.popupAdd(new EdbMenu.Item("ペースト", new ActionListener(){ public void actionPerformed(ActionEvent e){ paste(); } },isEditable()&&pastable() ));
    browser.popupAdd(new EdbMenu.Item("削除", new ActionListener(){ public void actionPerformed(ActionEvent e){ delete(); } },isEditable() ));
    browser.popupShow(e);
  }

  /**
   * Popups are checked on both press and release because Swing platforms differ in which event is
   * the popup trigger.
   */
  public void mousePressed(MouseEvent e){
    if(e.isPopupTrigger()) mousePopupShow(e);
  }

  public void mouseReleased(MouseEvent e){
    if(e.isPopupTrigger()) mousePopupShow(e);
  }

  public void mouseEntered(MouseEvent event){
    EdbCursor.setHandCursor(event);
  }
  public void mouseExited(MouseEvent event){
    EdbCursor.setNormalCursor(event);
  }

  /**
   * Blocks until the MediaTracker finishes with myPicture, using a throwaway label as the
   * tracker's component; an interrupt ends the wait silently and the result is always true.
   */
  private boolean loadPicture(){
    MediaTracker mt=new MediaTracker(new JLabel());
    mt.addImage(myPicture,0);
    try{ mt.waitForID(0); }catch(InterruptedException ex){};
    return true;
  }

  void show(){
    if(myPicture!=null){
      // A width of 128 with a negative height keeps the aspect ratio, so a 256×100 picture is
      // shown as 128×50.
      pictureBox.setIcon(new ImageIcon(myPicture.getScaledInstance(128,-1,0)));
      // Until imageUpdate has marked the picture loaded, the caption keeps whatever text it had
      // before.
      if(pictureLoaded){
        descriptionBox.setText(new StringBuffer()
                               .append("<html>")
                               .append("xsize = ").append(pictureXsize).append(" [pixels]<br>")
                               .append("ysize = ").append(pictureYsize).append(" [pixels]<br>")
                               .append("size = ").append(pictureBytes).append(" [bytes]")
                               .append("</html>").toString());
      }
      pictureBox.setText("");
    } else {
      // With no picture, the label is left blank and the caption shows an arrow with a hint to
      // drop an image there.
      pictureBox.setIcon(null);
      pictureBox.setText("  ");
      descriptionBox.setText("\u2190(ここに画像をドロップ)");
    }
    setVisible(true);
  }

  public void setVisible(boolean v){
    panel.setVisible(v);
  }

  public boolean isVisible(){
    return panel.isVisible();
  }

  /**
   * Always returns true. Valid text is decoded, and the getWidth/getHeight calls register this
   * object as observer so imageUpdate gets called; invalid text clears both the text and the
   * picture.
   */
  public boolean setText(String t){

    // Another text is another picture, not loaded until imageUpdate reports it
    if(!Objects.equals(myText,t)) pictureLoaded=false;
    myText=t;
    if(EdbText.isValid(myText)){
      myPicture=text2image(myText);
      myPicture.getWidth(this);
      myPicture.getHeight(this);
    } else {
      myText="";
      myPicture=null;
    }
    return true;
  }

  public String getText(){ return myText; }

  void setEditable(boolean e){ editable=e; }
  /**
   * Both the object's own flag and the owning editor's editing state must allow changes.
   */
  boolean isEditable(){ return editable&&getEditor().isEditting(); }
  boolean startEdit(){ return false; }
  boolean endEdit(){ return false; }

  /**
   * Identifies the type by its leading bytes: FF D8 FF for JPEG and 0x89 followed by "PNG" for
   * PNG. ".txt" means unrecognized, which dropImage treats as a rejection.
   */
  private String pictureTypeExtension(byte[] body){
    if(body.length>2 && (body[0]&0xff)==0xff && (body[1]&0xff)==0xd8 && (body[2]&0xff)==0xff)
      return ".jpg";
    if(body.length>3 && (body[0]&0xff)==0x89 && body[1]==0x50 && body[2]==0x4e && body[3]==0x47)
      return ".png";
    return ".txt";
  }

  public boolean isDataFlavorSupported(DataFlavor flavor){
    if(flavor.match(DataFlavor.imageFlavor)) return true;
    if(flavor.isFlavorJavaFileListType()) return true;
    return false;
  }
  /**
   * Image requests return the Image only once it is loaded. File-list requests write the decoded
   * bytes to a temporary file named with the editor's EID and the detected extension, deleted when
   * the JVM exits. An IOException is printed and yields null.
   */
  public Object getTransferData(DataFlavor flavor){
    if(!EdbText.isValid(myText)) return null;
    if(flavor.match(DataFlavor.imageFlavor)){
      if(myPicture!=null && pictureLoaded) return myPicture;
    } else if(flavor.isFlavorJavaFileListType()){
      try{
        final byte[] body=EdbMisc.base64Decode(myText);
        File file=File.createTempFile("EDB"+getEditor().getEID()+"-",pictureTypeExtension(body));
        file.deleteOnExit();
        FileOutputStream fos=new FileOutputStream(file);
        fos.write(body);
        fos.close();
        List<File> list=new ArrayList<File>();
        list.add(file);
        return list;
      } catch(IOException ex){
        System.err.println(ex);
        return null;
      }
    }
    return null;
  }
  public DataFlavor[] getTransferDataFlavors(){

    // Until the picture is loaded no flavors are offered at all.
    if(myPicture!=null && pictureLoaded) return new DataFlavor[]{DataFlavor.imageFlavor,DataFlavor.javaFileListFlavor};
    return null;
  }

  public void dragGestureRecognized(DragGestureEvent dge){
    // Waits for the picture to finish loading before the drag starts, so the transfer methods see
    // decoded data.
    if(myPicture!=null && loadPicture()) EdbDnD.startDrag(dge,DragSource.DefaultCopyDrop,picturePanel,this,this);
  }
  public void dragEnter(DragSourceDragEvent dsde){}
  public void dragExit(DragSourceEvent dse){}
  public void dragOver(DragSourceDragEvent dsde){}
  public void dragDropEnd(DragSourceDropEvent dsde){}
  public void dropActionChanged(DragSourceDragEvent dsde){}

  public class PictureDropListener implements DropTargetListener {

    /**
     * The drop area is shown in grey only while editing is possible; dragExit and drop restore
     * white and transparency.
     */
    public void dragEnter(DropTargetDragEvent dtde){
      if(!isEditable()) return;
      picturePanel.setOpaque(true);
      picturePanel.setBackground(Color.LIGHT_GRAY);
    }
    public void dragExit(DropTargetEvent dte){
      if(!isEditable()) return;
      picturePanel.setBackground(Color.WHITE);
      picturePanel.setOpaque(false);
    }
    public void dragOver(DropTargetDragEvent dtde){
    }
    public void dropActionChanged(DropTargetDragEvent dtde){}

    /**
     * Starts by resetting the highlight even when the drop is rejected. The drop is accepted as a
     * copy, and for each file-list flavor only the first file's bytes reach dropImage; other
     * flavors are ignored. Any exception is printed and the drop is rejected.
     */
    public void drop(DropTargetDropEvent dtde){
      picturePanel.setBackground(Color.WHITE);
      picturePanel.setOpaque(false);
      if(!isEditable()){ dtde.rejectDrop(); return; }

      try{
        Transferable tr=dtde.getTransferable();
        if(tr.isDataFlavorSupported(DataFlavor.imageFlavor)){
          System.out.println("ImageFlavor is supported");
        }
        DataFlavor[] flavors=tr.getTransferDataFlavors();
        dtde.acceptDrop(DnDConstants.ACTION_COPY);

        for(int i=0; i<flavors.length ; i++){
          if(flavors[i].isFlavorJavaFileListType()){
            List list=(List)tr.getTransferData(flavors[i]);
            if(list.size()>0){
              byte[] b=EdbFile.loadBinary(getEDB(),(File)(list.get(0)));
              dropImage(b);
            }
          }
        }
        dtde.dropComplete(true);
      } catch (Exception ex){
        ex.printStackTrace();
        dtde.rejectDrop();
      }
    }
  }
  /**
   * Checks run in this order: size, leading bytes, createImage, then MediaTracker errors. Each
   * failure shows an alert and leaves the current picture untouched; for example, 65536 bytes pass
   * the size check and 65537 do not.
   */
  private void dropImage(byte[] b){

    EdbGUI.clearAssistanceMessage();

    if(b.length>65536){
      EdbGUI.showAssistanceAlert("画像のサイズが大きすぎます．(上限: 65536バイト)");
      return;
    }
    if(pictureTypeExtension(b).equals(".txt")){
      EdbGUI.showAssistanceAlert("画像のフォーマットが不適切です．");
      EdbGUI.showAssistanceMessage("JPEGまたはPNGフォーマットの画像をドロップして下さい");
      return;
    }

    Image image=Toolkit.getDefaultToolkit().createImage(b);
    if(image==null){
      EdbGUI.showAssistanceAlert("画像のフォーマットが不適切です．");
      return;
    }

    MediaTracker mt=new MediaTracker(new JLabel());
    mt.addImage(image,0);
    try{ mt.waitForID(0); } catch(InterruptedException ex){ System.err.println(ex); }
    if(mt.isErrorAny()){
      EdbGUI.showAssistanceAlert("画像のフォーマットが不適切です．");
      return;
    }

    // Only after every check passes is the picture replaced, and then the editor is told of the
    // change.
    setText(EdbMisc.base64Encode(b));
    editorObjectNotifyChanged();
    editorObjectInnovateEditor();

  }

  private void cut(){
  }

  /**
   * This object is both clipboard owner and content, so the clipboard reads the picture through
   * getTransferData.
   */
  private void copy(){

    if(myPicture==null) return;
    loadPicture();
    EdbGUI.clipboardPut(this,this);

  }

  private boolean pastable(){ return false; }

  private void paste(){
  }

  /**
   * setText with an empty string clears both the text and the picture before the editor is
   * notified.
   */
  private void delete(){
    setText("");
    editorObjectNotifyChanged();
    editorObjectInnovateEditor();
  }

  public void lostOwnership(Clipboard cb,Transferable tr){}

}
