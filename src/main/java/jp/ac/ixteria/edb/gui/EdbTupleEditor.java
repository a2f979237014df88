/*
 * Edits one tuple inside a browser. The upper side of a vertical split holds a caption, a base
 * pane and the column content pane; the lower side holds a resemblance pane; a candidate list is
 * added under the tuple on demand. setTuple keeps the tuple plus a duplicate as the original,
 * builds the panes once and fills them on the event thread. Pane changes arrive in editorInnovate,
 * which collects values, recolours by edit state and updates caption and resemblance. isModified
 * compares the XML of the original and the collected tuple, and text dropped while editing becomes
 * a candidate string.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTuple;

public class EdbTupleEditor implements EdbEditor {

  /**
   * Holds a copy of the tuple as it was loaded, which isModified compares against the edited one.
   */
  EdbTuple originalTuple = null;
  private EdbTuple currentTuple = null;

  // ## GUI部品
  EdbCaptionPane caption;
  EdbBasePane     base;
  EdbTupleContentPane content;
  JScrollPane candidateSP;
  EdbCopyPanel ecp;
  EdbTupleResemblancePane resemblance;
  private EdbPanel tupleBodyPane;
  private JScrollPane tupleSP;
  private JScrollPane resemblanceSP;
  private JSplitPane mainPanel;
  private JPanel tuplePane;
  boolean contentMade;

  static final double DEFAULT_DIVIDER_RATIO = 0.9;

  // EdbBrowser
  EdbBrowser browser;
  
  // EdbTupleEditor
  EdbTupleEditor(EdbBrowser b) {
    browser = b;
    caption = new EdbCaptionPane(getBrowser(),null);
    tupleBodyPane = new EdbPanel();

    resemblance = new EdbTupleResemblancePane(getEditor());

    // currentTuple is still null here, so originalTuple stays null until setTuple runs.
    originalTuple = (currentTuple == null ? null : currentTuple.duplicate());
    tupleSP = new JScrollPane(tupleBodyPane);
    tupleSP.setOpaque(false);
    tupleSP.getViewport().setOpaque(false);
    resemblanceSP = new JScrollPane(resemblance.getPanel());
    tuplePane = new JPanel(new BorderLayout());
      tuplePane.setOpaque(true);
      tuplePane.add(caption.getPanel(),BorderLayout.NORTH);
      tuplePane.add(tupleSP,BorderLayout.CENTER);
    mainPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT,tuplePane,resemblanceSP);
    // This 512-pixel start is later replaced by the DEFAULT_DIVIDER_RATIO proportion in setTuple
    // and show.
    mainPanel.setDividerLocation(512); // 上側のTupleの高さ
    // Drops onto the tuple side feed the candidate panel; see TextDropListener.
    new DropTarget(tuplePane,new TextDropListener());
  }

  JComponent getPanel() {
    return mainPanel;
  }

  private boolean editting = false;
  /**
   * Set by editorInnovate and cleared by setTuple. While false, isModified reports no change and
   * getCollectedTuple skips collecting from the panes.
   */
  private boolean innovated = false;

  public void setEditting(boolean v) {
    editting = v;
    // Leaving edit mode removes the candidate panel, while entering it keeps whatever is there.
    if(candidateSP != null && !editting) {
      tuplePane.remove(candidateSP);
      candidateSP = null;
      tuplePane.revalidate();
    }
    // Without a tuple, neither the colour nor the browser is updated.
    if(currentTuple == null) {
      return;
    }
    bgc = decideBgc(currentTuple);
    setBgc(bgc);
    if(content != null) {
      content.show();
    }
    browser.editorStateChanged(this);
  }

  public boolean isEditting() {
    return editting;
  }

  // ## 他のpaneからのリンク
  public EdbBrowser getBrowser() {
    return browser;
  }

  public EDB getEDB() {
    return(browser.edb);
  }

  public EdbObject getObject() {
    return(currentTuple);
  }
  
  public int getEID() {
    if(currentTuple != null) return(currentTuple.getEID());
    return(0);
  }
  
  // ## EdbEditor
  EdbEditorObject editorObject = null;
  public void registEditorObject(EdbEditorObject eo) {
    // Re-registering the current object does nothing, so its edit is not ended and restarted.
    if(editorObject == eo) return;
    if(editorObject != null) {
      // A true result from endEdit is treated as a change and refreshes the editor.
      if(editorObject.endEdit()) editorInnovate();
      editorObject = null;
    }
    // If eo is null or refuses to start editing, focus goes back to the browser.
    if(eo != null && eo.startEdit()) {
      editorObject = eo;
      eo.getPanel().scrollRectToVisible(eo.getPanel().getBounds(null));
    }
    else {
      getBrowser().requestFocus();
    }
  }
  public void editorOwnerObjectChanged(Object o) {
  }
  public void editorOwnerDuplicateObject(Object o) {
  }
  public void editorOwnerRemoveObject(Object o) {
  }
  public boolean editorOwnerRotateFocus(Object o) {
    return(false);
  }

  //　現在の編集部分の内容を，リアルタイム更新したい（類似検索など）
  public void editorInnovate() {
    innovated = true;
    // Because innovated is now true, this collects the panes' values, so the colour and the
    // similarity search use the edited state.
    EdbTuple tuple = getCollectedTuple();
    bgc = decideBgc(tuple);
    setBgc(bgc);
    if(caption != null) {
      // caption is always non-null, so a missing tuple is passed on as null.
      caption.setTuple(currentTuple == null ? null : currentTuple.duplicate());
    if(caption.isVisible()) caption.show();
    }
    resemblance.setTuple(tuple);
    browser.editorStateChanged(this);
  }

  // ## 再描画
  public void redraw(boolean all) {
    content.redraw(all);
  }

  private Color decideBgc(EdbTuple tuple) {
    Color c = Color.WHITE;
    if(tuple == null) {
      return(c);
    }
    // For example, editing a tuple whose EID is not valid gives MODIFIED_COLOR, and editing a
    // stored, unchanged one gives EDITTING_COLOR. Outside editing, an unavailable tuple is light
    // grey.
    if(isEditting()) {
        if(!tuple.EIDisValid())
          c=EdbGUI.MODIFIED_COLOR; //新しく作った要素
        else
          c=(isModified() ? EdbGUI.MODIFIED_COLOR : EdbGUI.EDITTING_COLOR);//編集中の要素なら・・
    }
    else {
      c = (!tuple.getAvailable() ? Color.LIGHT_GRAY : Color.WHITE);
    }
    return c;
  }
  
  public EdbEditor getEditor() {
    return(this);
  }
  
  // 比較 if innovated == true
  public boolean isModified() {
    // Once innovated, a collected tuple with an invalid EID counts as modified. The comparison
    // result is written back to innovated, so after a check finds no difference, later calls
    // return false until editorInnovate runs again.
    if(!innovated) return(false);
    String originalXML = (originalTuple != null ? originalTuple.makeXML().toString(): "");
    EdbTuple myTuple = getCollectedTuple();
    if(!myTuple.EIDisValid()) return(true);
    String edittingXML = myTuple.makeXML().toString();
    innovated = !originalXML.equals(edittingXML);
    return innovated;
  }

  private Color bgc = Color.WHITE;

  private void setBgc(Color c) {
    bgc = c;
    tupleBodyPane.setBackground(bgc);
    tuplePane.setBackground(bgc);
  }

  
  public void mouseClicked(MouseEvent e) {
    registEditorObject(null);
  }
  public void mousePressed(MouseEvent e) {
  }
  public void mouseReleased(MouseEvent e) {
  }
  public void mouseEntered(MouseEvent e) {
  }
  public void mouseExited(MouseEvent e) {
  }

  // ## Tuple Content Pane
  
  void makeContent() {
    // The base and content panes are built only once per editor, and the caption is hidden beside
    // them.
    if(contentMade) return;

    base = new EdbBasePane(getEditor(),null,null);
    caption.setVisible(false);
    content = new EdbTupleContentPane(getEditor());
    tupleBodyPane.add(0,0,1.0,base.getPanel());
    tupleBodyPane.add(1,0,1.0,content.getPanel());
    // The dummy label fills the grid's third row beneath base and content.
    tupleBodyPane.addDummy(2,0,new EdbLabel(""));

    contentMade = true;

  }
      
  // ## タプル書き換え
  void setTuple(EdbTuple tuple) {
    // Cleared first, so decideBgc sees an unmodified tuple when colouring the new one.
    innovated = false;
    bgc = decideBgc(tuple);
    makeContent();
    setBgc(bgc);
    currentTuple = tuple;
    originalTuple = (currentTuple == null ? null : currentTuple.duplicate());
    // The panes are rebuilt later on the event thread, so setTuple returns before they are filled. The
    // copies passed to caption and resemblance keep them from sharing the edited tuple.
    if(currentTuple != null) currentTuple.mapping();
    final EdbTuple t = currentTuple;
    SwingUtilities.invokeLater(new Runnable() {
          public void run() {
      if(t != null) {
        content.remakeTopColumnPanes(t);
        caption.setTuple(t.duplicate());
        base.setBase(t.getTable(),t.getBase());
        resemblance.setTuple(t.duplicate());
      }
      else {
        content.remakeTopColumnPanes(null);
        caption.setTuple(null);
        base.setBase(null,null);
      }
      caption.show();
      base.show();
      content.show();
      resemblance.show();
      // A fraction of 0.9 gives most of the split pane's height to the tuple side.
      mainPanel.setDividerLocation(DEFAULT_DIVIDER_RATIO);
      mainPanel.revalidate();
      if(candidateSP != null && ecp != null) { // candPane更新
        ecp.refresh();
      }
          }
        });
  }

  /**
   * makeContent hides the caption, so it must run before v is applied, or it would override v.
   */
  void setCaptionVisible(boolean v) {
    if(!contentMade) makeContent();
    caption.setVisible(v);
  }
  public void setTupleAvailable(boolean a) {
    if(currentTuple != null){
      currentTuple.getBase().setAvailable(a);
      // Refreshes the colour, for example to light grey when the tuple is made unavailable outside
      // editing.
      editorInnovate();
    }
  }
  public boolean getTupleAvailable() {
    if(currentTuple != null) return(currentTuple.getAvailable());
    return(false);
  }
  // ## 内容抽出
  public EdbTuple getCollectedTuple() {
    // Panes are collected only after a change has been reported; otherwise the tuple is returned
    // as last set or collected.
    if(innovated && content != null) content.collect();
    return(currentTuple);
  }
  public EdbTuple getTuple() {
    return(currentTuple);
  }
  // ## 表示
  
  public void show() {
    mainPanel.setDividerLocation(DEFAULT_DIVIDER_RATIO);
    mainPanel.revalidate();
    if(candidateSP != null && ecp != null) {
      ecp.refresh();
      Dimension d = candidateSP.getSize();
      // A candidate area squeezed below 64 pixels high is grown back to 128.
      if(d.getHeight() < 64) {
        candidateSP.setSize(new Dimension((int)d.getWidth(),128));
      }
    }
  }

  // ## 候補欄

  private static javax.swing.border.TitledBorder candidateBorder = 
      EdbGUI.createTitledEtchedBorder("Candidate",EdbGUI.MENU_FONT);

  
  public void addCandidateString(String s) {
    // The candidate panel and its scroll pane are created on the first string and placed under the
    // tuple, and later strings are appended to it.
    if(candidateSP == null) {
      ecp = new EdbCopyPanel(getEDB(),tuplePane);
      candidateSP = new JScrollPane(ecp);
      candidateSP.setPreferredSize(new Dimension(512,128));
      // candidateBorder is static, so every editor's candidate area shares one border instance.
      candidateSP.setBorder(candidateBorder);
      tuplePane.add(candidateSP,BorderLayout.SOUTH);
      candidateSP.setOpaque(false);
      candidateSP.getViewport().setOpaque(false);
      ecp.setScroll(candidateSP);
    }
    ecp.addMessage(s);
  }

  public class TextDropListener implements DropTargetListener {
    public void dragEnter(DropTargetDragEvent dtde) {
      // Highlights the tuple side only while editing, and only if a text flavour is offered.
      if(!isEditting()) return;
      DataFlavor[] flavors = dtde.getCurrentDataFlavors();
      try {
        for(int i=0;i<flavors.length;i++) {
          if(flavors[i].isFlavorTextType()) {
            tuplePane.setBackground(EdbGUI.SELECTION_COLOR);
            return;
          }
        }
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
    }
    public void dragExit(DropTargetEvent dte) {
      if(!isEditting()) return;
      tuplePane.setBackground(bgc);
    }
    public void dragOver(DropTargetDragEvent dtde) {
    }
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }
    public void drop(DropTargetDropEvent dtde) {
      // The background is restored first, whatever the outcome of the drop.
      tuplePane.setBackground(bgc);
      if(!isEditting()) {
        dtde.rejectDrop();
        return;
    }
      try {
        Transferable tr = dtde.getTransferable();
        DataFlavor[] flavors = tr.getTransferDataFlavors();

        for(int i=0;i<flavors.length;i++) {
          // Only the first serialized-object flavour is tried: a String is added as a candidate,
          // and any other object completes the drop as failed. If no such flavour is offered, the
          // drop is rejected.
          if(flavors[i].isFlavorSerializedObjectType()) {
            dtde.acceptDrop(DnDConstants.ACTION_COPY);
            Object o = tr.getTransferData(flavors[i]);
            if(o instanceof String) {
              addCandidateString((String)o);
              dtde.dropComplete(true);
              return;
        }
            dtde.dropComplete(false);
            return;
          }
        }
        dtde.rejectDrop();
      }
      catch(Exception ex) {
        ex.printStackTrace();
        dtde.rejectDrop();
      }
    }
  }

}
