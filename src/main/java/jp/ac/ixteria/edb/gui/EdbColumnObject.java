/*
 * Shows and edits one column of a record in the editor. It finds or creates the column's container
 * (tc) under the editor's tuple or under a parent datum, and keeps a Vector of EdbDatumObject
 * children, one per value. For columns with no fixed element count, the children alternate between
 * empty separator entries and value entries. remakeChildren restores that pattern after every
 * insert, removal or drop, and show lays the children out in datumPanel. The ColumnLabel caption
 * handles clicks, popup menus and alert icons, and is both drag source and drop target, so dropped
 * values or EIDs are appended after checks against the column's maplookups. Edits stay in the
 * children until collect rebuilds tc from them.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * EDBエディタのデータの項目を表すデータオブジェクト
 */
public class EdbColumnObject extends EdbEditorUnit
  implements MouseListener, DragSourceListener,DragGestureListener,Transferable
  {
    /**
     * Datum this column sits inside; null when the column belongs directly to the editor's tuple,
     * and then tc is parented by the tuple.
     */
    protected EdbDatum pdatum;
    protected EdbColumn ci;
    protected EdbTC tc;
    /**
     * EdbDatumObject entries in display order; an entry whose datum is null is a separator slot,
     * not a value.
     */
    protected Vector children=new Vector();
    protected ColumnLabel columnLabel;
    protected JPanel datumPanel;
    DragSource dragSource;
    /**
     * Caption foreground colour, recomputed by show from the mapped state of tc or pdatum.
     */
    protected Color fgc;

    EdbTC getTC(){ return tc;}
    JComponent getLabel(){ return columnLabel;}
    JPanel getPanel(){ return datumPanel;}
    /**
     * Returns null when the editor's object is not a tuple.
     */
    private EdbTuple getMyTuple(){ EdbObject o=getEditor().getTuple(); if(o.isTuple()) return (EdbTuple)o; else return null;}

    EdbColumnObject(EdbEditorOwner eo,EdbDatum pd,EdbColumn ci)
      {
        super(eo);
        pdatum=pd;
        this.ci=ci;
        // Looks up an existing container for this column's XN under pd; when none exists, a new
        // empty one is created and appended to pd, or to the tuple when pd is null.
        tc=getMyTuple().seek(pd,ci.getXN());
        if(tc==null)
          {
            tc=new EdbTC(pd==null?getMyTuple():pd,ci);
            if(pd==null) getMyTuple().append(tc);
            else pd.append(tc);
          }
        // Children are built before the label and panel exist, but nothing is laid out until show
        // is called.
        makeChildren();
        columnLabel=new ColumnLabel(this,ci);
        columnLabel.setFgc(fgc);
        datumPanel=new JPanel(new GridBagLayout());
        datumPanel.setOpaque(false);

        // Mouse events on the value area go to the editor owner, not to this object.
        datumPanel.addMouseListener(editorOwner);
        dragSource=new DragSource();
        columnLabel.createDGR(dragSource,this);
        // Drops are taken only on the caption, not on the value area.
        new DropTarget(columnLabel,new ColumnDropListener(this));
      }
    private void makeChildren()
      {
        if(tc==null) return;
        // An empty container still gets one child holding a fresh datum, so there is always a
        // field to type into.
        if(tc.isEmpty())
          {
            children.add(new EdbDatumObject(this,tc,new EdbDatum(tc)));
            return;
          }

        // Zero from getXMLElements means no fixed element count; then a separator precedes the
        // first value and follows each value, e.g. two values give [sep, v1, sep, v2, sep].
        int xmlelements=ci.getXMLElements(ci.getParent());
        if(xmlelements==0) children.add(new EdbDatumObject(this,tc,null));
        Iterator iter=tc.getDatumIterator();
        while(iter!=null&&iter.hasNext())
          {
            EdbDatum cdatum=(EdbDatum)iter.next();
            children.add(new EdbDatumObject(this,tc,cdatum));
            if(xmlelements==0) children.add(new EdbDatumObject(this,tc,null));
          }
      }
    /**
     * Normalizes children after any change and returns whether the list was altered, so callers
     * redraw only when needed.
     */
    private boolean remakeChildren()
      {
        if(tc==null) return false;
        boolean changed=false;
        int i=0;
        EdbDatumObject dobj;

        int xmlelements=ci.getXMLElements(ci.getParent());

        if(xmlelements==0)
          {
            boolean lastDatumIsEmpty=true;
            int vn=0;

            // Forces separators at even positions and values at odd ones. Example: [v1, v2] gets a
            // separator inserted at 0 and another before v2, giving [sep, v1, sep, v2]; the step
            // below then appends a closing separator.
            for(i=0;i<children.size();i++)
              {
                dobj=(EdbDatumObject)children.get(i);

                if(dobj.getDatum()!=null)
                  {
                    // lastDatumIsEmpty ends up describing the last value seen; vn is only compared
                    // with zero.
                    lastDatumIsEmpty=dobj.getDatum().isEmpty();
                    vn++;
                  }

                if(i%2==0)
                  {
                    if(dobj.getDatum()!=null){ children.add(i,new EdbDatumObject(this,tc,null));changed=true;}
                  }
                else
                  {
                    // A separator found at an odd position is removed and its components taken off
                    // the panel.
                    if(dobj.getDatum()==null){ children.remove(dobj); detachDatumObject(dobj);changed=true;}
                  }
              }
            // An even size means the list does not end with a separator, so one is appended.
            if(children.size()%2==0){ children.add(new EdbDatumObject(this,tc,null));changed=true;}
            // When there are no values, or while editing the last value already holds data, a
            // blank value and a closing separator are appended so a blank entry is always last.
            if(vn==0||(getEditor().isEditting()&&!lastDatumIsEmpty))
              { children.add(new EdbDatumObject(this,tc,new EdbDatum(tc)));children.add(new EdbDatumObject(this,tc,null));changed=true;}
          }
        else
          {
            // Fixed-count columns have no separators: any are removed, then blank values pad the
            // list up to xmlelements; surplus values are kept for checkNumberOfDatum to flag.
            for(i=0;i<children.size();i++)
              {
                dobj=(EdbDatumObject)children.get(i);
                if(dobj.getDatum()==null)
                  { children.remove(dobj); detachDatumObject(dobj);changed=true;}
              }
            while(children.size()<xmlelements)
              { children.add(new EdbDatumObject(this,tc,new EdbDatum(tc)));changed=true;}
          }
        // The alert icon is re-evaluated on every pass, whether or not the list changed.
        checkNumberOfDatum();
        return changed;
      }

    public void mouseClicked(MouseEvent e)
      {
        Component c=e.getComponent();
        // The registered editor object is cleared first; the rebuild happens only for clicks from
        // within the caption.
        getEditor().registEditorObject(null);
        if(columnLabel.isAncestorOf(c))
          {
            if(remakeChildren()) show();
          }
      }

    public void mousePopupShow(MouseEvent e)
      {
        Component c=e.getComponent();
        EdbBrowser browser=getBrowser();
        browser.popupMake(e);
        // Expand-all and collapse-all items are offered only for columns with sub-columns and at
        // least one child.
        if(ci.hasChildren()&&children!=null&&children.size()>0)
          {
            browser.popupMenu.add(new EdbMenu.Item("全て展開",new ActionListener()
              {
                public void actionPerformed(ActionEvent e)
                  {
                    expand(true,true);
                    show();
                    editorObjectInnovateEditor();
                  }
              }
            ));
            browser.popupMenu.add(new EdbMenu.Item("全て収縮",new ActionListener()
              {
                public void actionPerformed(ActionEvent e)
                  {
                    expand(false,true);
                    show();
                    editorObjectInnovateEditor();
                  }
              }
            ));
          }

        if(getEditor().isEditting())
          {
            // Import is offered only when tc hangs directly off the editor's tuple and is mapped;
            // the action rechecks this because tc may have been replaced, e.g. by
            // removeAllDatumObjects, after the menu was built.
            if(tc!=null&&tc.getParent()==getMyTuple()&&tc.isMapped())
              browser.popupMenu.add(new EdbMenu.Item("インポート",new ActionListener()
                {
                  public void actionPerformed(ActionEvent e)
                    {
                      if(tc!=null&&tc.getParent()==getMyTuple()&&tc.isMapped())
                        {
                          tc.importMap();
                          show(); 
                          editorObjectInnovateEditor();
                        }
                    }
                }
              ));

            // Map-to selector items are built from the column's maplookups against a blank value
            // of tc.
            for(JMenuItem mi:EdbMenu.createMaptoSelector((ArrayList<EdbMaplookup>)tc.getColumn().getMaplookups(),new EdbDatum(tc))) browser.popupAdd(mi);
            int elems=ci.getXMLElements(ci.getParent());
            // Add-item appears for unbounded columns or while below the fixed count; the boolean
            // passed with it is true only when tc is null or not mapped.
            if(elems==0||children.size()<elems)
              browser.popupMenu.add(new EdbMenu.Item("項目を追加",new ActionListener()
                {
                  public void actionPerformed(ActionEvent e)
                    {
                      addNewDatum();
                    }
                },(tc==null||!tc.isMapped())));
            // The boolean passed with delete-all is true only when tc exists and is not mapped.
            browser.popupMenu.add(new EdbMenu.Item("全て削除",new ActionListener()
              {
                public void actionPerformed(ActionEvent e)
                  {
                    removeAllDatumObjects();
                    editorObjectInnovateEditor();
                  }
              },
              (tc!=null&&!tc.isMapped())
            ));
          }

        browser.popupShow(e);
      }

    void addNewDatum()
      {
        // Creates and attaches the container when tc is null, the same way the constructor does.
        if(tc==null)
          {
            tc=new EdbTC(pdatum==null?getMyTuple():pdatum,ci);
            if(pdatum==null) getMyTuple().append(tc);
            else pdatum.append(tc);
          }
        int elems=tc.getColumn().getXMLElements(ci.getParent());
        // The blank value goes both into tc and, through addDatumObject, into children, which also
        // normalizes and redraws.
        if(elems==0||children.size()<elems)
          {
            EdbDatum datum;
            tc.add(datum=new EdbDatum(tc));
            EdbDatumObject dobj;
            addDatumObject(dobj=new EdbDatumObject(this,tc,datum));
          }
      }

// MouseListener
    public void mousePressed(MouseEvent e)
      {
        if(e.isPopupTrigger()) mousePopupShow(e);
      }
    public void mouseReleased(MouseEvent e)
      {
        if(e.isPopupTrigger()) mousePopupShow(e);
      }
    public void mouseEntered(MouseEvent e)
      {
        EdbCursor.setHandCursor(e);
      }
    public void mouseExited(MouseEvent e)
      {
        EdbCursor.setNormalCursor(e);
      }

    private Color getFGC()
      {
        // Mapped colour when tc is mapped; when tc is null the parent datum's mapped state
        // decides; otherwise black.
        return tc!=null?(tc.isMapped()?EdbGUI.MAPPED_COLOR:Color.BLACK):pdatum!=null?(pdatum.isMapped()?EdbGUI.MAPPED_COLOR:Color.BLACK):Color.BLACK;
      }
    /**
     * With tdobj null every child is reattached; otherwise only tdobj, while positions and
     * numbering are still counted over the whole list so that entry lands where a full redraw
     * would put it.
     */
    private synchronized void show(EdbDatumObject tdobj)
      {
        fgc=getFGC();
        columnLabel.setFgc(fgc);

        int n=0;
        int no=0;
        EdbDatumObject dobj;
        for(Iterator iter=children.iterator();iter.hasNext();)
          {
            dobj=(EdbDatumObject)iter.next();
            if(dobj.getDatum()!=null)
              {
                if(tdobj==null||tdobj==dobj)
                  {
                    // Values are numbered from 1 skipping separators, so [sep, v1, sep, v2, sep]
                    // labels v1 "1. " and v2 "2. "; a column limited to one element shows a
                    // diamond marker instead.
                    dobj.makeIndexLabel(ci.getXMLElements(ci.getParent())==1?" ◇ ":(""+Integer.toString(no+1)+". "));
                    dobj.makeExpandLabel();
                    attachDatumObject(n,dobj);
                    dobj.show();
                  }
                no++;
              }
            else if(tdobj==null||tdobj==dobj)
              {
                dobj.show();
                attachDatumObject(n,dobj);
              }
            // n counts every child, separators included, and is the position handed to
            // attachDatumObject.
            n++;
          }

        datumPanel.revalidate();
      }
    protected void attachDatumObject(int n,EdbDatumObject dobj)
      {
        // A value places its index label, its expand label (only when the column has sub-columns)
        // and its panel, with weight 1.0, at coordinates 1, 2 and 3; a separator's panel goes in
        // at coordinate 2 through a different addGridBag overload.
        if(dobj.getDatum()!=null)
          {
            EdbGUI.addGridBag(datumPanel,n,1,dobj.indexLabel,GridBagConstraints.NORTHEAST);
            if(ci.hasChildren())
              EdbGUI.addGridBag(datumPanel,n,2,dobj.expandLabel,GridBagConstraints.NORTHEAST);
            EdbGUI.addGridBag(datumPanel,n,3,1.0,dobj.getPanel());
          }
        else EdbGUI.addGridBag(datumPanel,n,2,2,1.0,dobj.getPanel());
      }
    protected void detachDatumObject(EdbDatumObject dobj)
      {
        // Each component is removed from whatever container holds it; components without a parent
        // are skipped.
        if(dobj.indexLabel!=null&&dobj.indexLabel.getParent()!=null) dobj.indexLabel.getParent().remove(dobj.indexLabel);
        if(dobj.expandLabel!=null&&dobj.expandLabel.getParent()!=null) dobj.expandLabel.getParent().remove(dobj.expandLabel);
        if(dobj.panel.getParent()!=null) dobj.panel.getParent().remove(dobj.panel);
      }

    void show()
      {
        show(null);
      }
    void expand(boolean ex,boolean all)
      {
        // Only acts when all is true, passing the flags to every child; with all false nothing
        // happens.
        if(all&&children!=null)
          {
            for(Iterator iter=children.iterator();iter.hasNext();)
              ((EdbDatumObject)iter.next()).expand(ex,all);
          }
      }
    private void notifyChanged()
      {
        editorOwner.editorOwnerObjectChanged(this);
      }

    /**
     * Recursively searches for more than th values whose date ranges overlap at once. [f,t] is the
     * intersection of the ranges picked so far and acc their count; a picked entry is nulled in
     * dobjs so it is not reused, then restored when backtracking. Example with th=1, ranges 10..20
     * and 15..30: the first fits the start window, acc becomes 1 with window 10..20, the second
     * overlaps it, acc+1=2 exceeds 1, so true is returned.
     */
    private boolean exceedOverlaps(EdbDatumObject[] dobjs,int th,int acc,int f,int t)
      {
        for(int i=0;i<dobjs.length;i++)
          {
            if(dobjs[i]!=null&&!dobjs[i].isEmpty())
              {
                EdbDatum d=dobjs[i].getDatum();
                if(d!=null&&!d.isEmpty())
                  {
                    int f1=d.getDateFrom().toDate();
                    int t1=d.getDateTo().toDate();
                    // Ranges whose start is after their end never count.
                    if(f1<=t1&&EdbDate.isOverlap(f,t,f1,t1))
                      {
                        if(acc+1>th) return true;
                        EdbDatumObject save=dobjs[i];
                        dobjs[i]=null;
                        if(exceedOverlaps(dobjs,th,acc+1,Math.max(f,f1),Math.min(t,t1))) return true;
                        dobjs[i]=save;
                      }
                  }
              }
          }
        return false;
      }

    /**
     * Drag highlighting and drops take effect only while the editor is editing.
     */
    public class ColumnDropListener
      implements DropTargetListener
      {
        EdbColumnObject columnObject=null;

        ColumnDropListener(EdbColumnObject cobj){ columnObject=cobj;}
        public void dragEnter(DropTargetDragEvent dtde)
          {
            if(!getEditor().isEditting()) return;
            columnLabel.dragEntered();
          }
        public void dragExit(DropTargetEvent dte)
          {
            if(!getEditor().isEditting()) return;
            columnLabel.dragExited();
          }
        public void dragOver(DropTargetDragEvent dtde){}
        public void dropActionChanged(DropTargetDragEvent dtde){}

      /**
       * Reads the payload in one flavor and appends it if it is a value or EID this column
       * accepts, then completes the drop. accepted tells whether acceptDrop was already called, so
       * it is not called twice. A payload of any other type returns false without rejecting,
       * letting drop try the next flavor.
       */
      private boolean getDropObject(DropTargetDropEvent dtde,DataFlavor flavor,boolean accepted)
        {
          Object o=null;
          try
            {
              Transferable tr=dtde.getTransferable();
              o=tr.getTransferData(flavor);
            }
          catch(Exception ex){return false;}
          if(o==null) return false;

          if(o instanceof EdbDatumObject)
            {
              EdbDatumObject dobj=(EdbDatumObject)o;
              EdbDatum datum=dobj.getDatum();
              if(datum!=null&&acceptableDatum(datum))
                {
                  // addDatumObject adds d.duplicate(tc) rather than the dropped datum itself, and
                  // already normalizes and redraws; the editor is then notified.
                  addDatumObject(datum);
                  remakeChildren();
                  editorObjectInnovateEditor();
                  if(!accepted) dtde.acceptDrop(DnDConstants.ACTION_COPY);
                  dtde.dropComplete(true);
                  return true;
                }
              dtde.rejectDrop();
              return false;
            }
          else if(o instanceof EdbEID)
            {
              EdbEID eidobj=(EdbEID)o;
              int eid=eidobj.get();
              // The EID must be valid and pass the column's maplookup check before it becomes a
              // new value.
              if(EDB.EIDisValid(eid)&&columnObject.acceptableEID(eid))
                {
                  addDatumObject(eid);
                  remakeChildren();
                  editorObjectInnovateEditor();
                  if(!accepted) dtde.acceptDrop(DnDConstants.ACTION_COPY);
                  dtde.dropComplete(true);
                  return true;
                }
              dtde.rejectDrop();
              return false;
            }
          return false;
        }

        /**
         * Tries each offered flavor in turn: a remote-object flavor is accepted up front and is
         * the only attempt, other flavors are tried until one succeeds, and the drop is rejected
         * if none does.
         */
        public void drop(DropTargetDropEvent dtde)
          {
            columnLabel.dragExited();
            if(!getEditor().isEditting()){ dtde.rejectDrop(); return;}
            try
              {
                Transferable tr=dtde.getTransferable();
                DataFlavor[] flavors=tr.getTransferDataFlavors();
                for(int i=0;i<flavors.length;i++)
                  {
System.out.println("Possible flavor: "+flavors[i].getMimeType());
                    if(flavors[i].isFlavorRemoteObjectType())
                      {
                        dtde.acceptDrop(DnDConstants.ACTION_COPY);
                        getDropObject(dtde,flavors[i],true);
                        return;
                      }
                    if(getDropObject(dtde,flavors[i],false)) return;
                  }
                dtde.rejectDrop();
                return;
              }
            catch(Exception ex){ ex.printStackTrace();dtde.rejectDrop();}
          }
      }

    /**
     * Every insertion ends here: insert at idx, normalize, redraw. Values added this way reach tc
     * only when collect runs.
     */
    void addDatumObject(int idx,EdbDatumObject dobj)
      {
        children.add(idx,dobj);
        remakeChildren();
        show();
      }
    void addDatumObject(EdbDatumObject dobj)
      {
        addDatumObject(children.size(),dobj);
      }
    void addDatumObject(EdbDatum d)
      {
        addDatumObject(new EdbDatumObject(this,tc,d.duplicate(tc)));
      }
    /**
     * Builds a value carrying only the EID, with the other three fields passed to set as empty
     * strings.
     */
    void addDatumObject(int eid)
      {
        EdbDatum d=new EdbDatum(tc);
        d.set(eid,"","","");
        addDatumObject(new EdbDatumObject(this,tc,d));
      }

// for EdbEditorOwner methods

    public void editorOwnerDuplicateObject(Object o)
      {
        if(!(o instanceof EdbDatumObject)) return;
        EdbDatumObject dobj=(EdbDatumObject)o;
        // Inserts the duplicate right after the original; if o is not in children, indexOf gives
        // -1 and the duplicate goes to position 0.
        addDatumObject(children.indexOf(dobj)+1,new EdbDatumObject(this,tc,dobj.getDatum().duplicate(tc)));
      }
    public void editorOwnerRemoveObject(Object o)
      {
        if(!(o instanceof EdbDatumObject)) return;
        EdbDatumObject dobj=(EdbDatumObject)o;
        // Removing an entry not in children does nothing; otherwise it is detached, the list
        // normalized and redrawn, and the owner notified.
        if(children.remove(dobj))
          {
            detachDatumObject(dobj);
            remakeChildren();
            show();
            notifyChanged();
          }
      }
    void removeAllDatumObjects()
      {
        while(children.size()>0)
          {
            EdbDatumObject dobj=(EdbDatumObject)children.get(0);
            children.remove(dobj);
            detachDatumObject(dobj);
          }
        // When tc sits directly in a tuple that maps to a valid EID, tc is removed and
        // tuple.mapping() runs again; the container for this XN is then looked up anew, or created
        // empty, and children rebuilt, so mapped content can reappear after clearing.
        if(tc.getParent() instanceof EdbTuple && EDB.EIDisValid(getMyTuple().getMapto()))
          {
            EdbTuple tuple=getMyTuple();
            String xn=tc.getColumn().getXN();
            tuple.remove(tc);
            tuple.mapping();
            tc=tuple.seek(xn);
            if(tc==null) { tc=new EdbTC(getMyTuple(),ci);tuple.append(tc);}
            makeChildren();
          }
        remakeChildren();
        show();
        notifyChanged();
      }
    /**
     * Moves focus to the first value after o, or from the start when o is not a datum object;
     * separators are skipped, and if no value remains focus leaves the column through
     * editorObjectRotateFocus.
     */
    public boolean editorOwnerRotateFocus(Object o)
      {
        int idx=0;
        if(o!=null&&o instanceof EdbDatumObject) idx=children.indexOf(o)+1;
        int size=children.size();
        for(int i=idx;i<size;i++)
          {
            EdbDatumObject ddobj=(EdbDatumObject)children.get(i);
            if(ddobj.getDatum()!=null) return ddobj.editorOwnerRotateFocus(null);
          }
        return editorObjectRotateFocus();
      }

    /**
     * Rebuilds tc from children in display order: each child first stores its edits into its
     * datum, then only non-empty values are added, so separators and blank values drop out.
     */
    void collect()
      {
        if(tc==null) return;

        tc.removeAll();
        // Iterates a copy, so changes to children during a child's collect do not disturb the
        // loop.
        Vector cld=(Vector)children.clone();
        EdbDatumObject dobj;
        EdbDatum datum;
        for(Iterator iter=cld.iterator();iter.hasNext();)
          {
            dobj=(EdbDatumObject)iter.next();
            dobj.collect();
            datum=dobj.getDatum();
            if(datum!=null&&!datum.isEmpty()) tc.add(datum);
          }
      }
    public boolean acceptableEID(int eid)
      {
        return EdbMaplookup.acceptableEID(getEDB(),tc.getColumn().getMaplookups(),eid);
      }
    public boolean acceptableDatum(EdbDatum d)
      {
        // A value is accepted only from a column with the same XN; if it carries a valid EID, that
        // EID must also pass the maplookup check.
        if(!d.getColumn().getXN().equals(tc.getColumn().getXN())) return false;
        if(d.EIDisValid()) return acceptableEID(d.getEID());
        return true;
      }

// Transferable methods

    public Object getTransferData(DataFlavor flavor)
      {
        if(tc==null) return null;
        // Only the flavor whose human-presentable name is "EdbTC" yields data, and then this
        // object itself; nothing is returned while tc is null.
        if(flavor.getHumanPresentableName().equals("EdbTC")) return this;
        return null;
      }
    /**
     * Class for the flavor, resolved on first use and then reused.
     */
    static Class columnObjectClass;
    /**
     * Offers a single flavor for EdbColumnObject named "EdbTC"; returns null when tc is null or
     * the flavor cannot be built.
     */
    public DataFlavor[] getTransferDataFlavors()
      {
        if(tc!=null)
          {
            try
              {
                DataFlavor cobj=new DataFlavor(columnObjectClass==null?(columnObjectClass=classForName("jp.ac.ixteria.edb.gui.EdbColumnObject")):columnObjectClass,"EdbTC");
                DataFlavor[] dfs={
                  cobj,
                };
                return dfs;
              }
            catch(Exception ex){ System.out.println(ex);return null;}
          }
        return null;
      }
    /**
     * Reports every flavor as supported, though getTransferData returns null for any but "EdbTC".
     */
    public boolean isDataFlavorSupported(DataFlavor flavor){ return true;}

// DragGestureListener methods

    public void dragGestureRecognized(DragGestureEvent dge)
      {
        // Columns without values never start a drag; otherwise this object is both the payload and
        // the drag listener.
        if(tc==null||tc.isEmpty()) return;
        EdbDnD.startDrag(dge,DragSource.DefaultMoveDrop,datumPanel,this,this);
      }

// DragSourceListener methods

    public void dragEnter(DragSourceDragEvent dsde){}
    public void dragExit(DragSourceEvent dse){}
    public void dragOver(DragSourceDragEvent dsde){}
  
    public void dragDropEnd(DragSourceDropEvent dsde)
      {
        // After a successful move the owner is asked to remove this column object; a copy leaves
        // it in place.
        if(dsde.getDropSuccess()&&dsde.getDropAction()==DnDConstants.ACTION_MOVE)
          editorOwner.editorOwnerRemoveObject(this);
      }
    public void dropActionChanged(DragSourceDragEvent dsde){}

// inner class
    static class ColumnLabel extends JPanel
      implements MouseListener
      {
        /**
         * Owning column object whose editor, children and menus this label's mouse events act on.
         */
        EdbColumnObject cobj;
        JLabel label;
        JLabel statusLabel;
        /**
         * Reason shown on hover and by clicking the alert icon; set together with statusLabel by
         * setAlert.
         */
        String statusReason;

        ColumnLabel(EdbColumnObject p,EdbColumn ci)
          {
            setLayout(new GridBagLayout());
            label=new JLabel(ci.makeCaption());
            EdbGUI.addGridBag(this,0,0,label);
            setOpaque(false);
            cobj=p;
            label.setFont(EdbGUI.MEDIUM_FONT);
            setToolTipText(ci.getDescription());
            label.setBorder(EdbGUI.etchedBorder);
            addMouseListener(this);
            label.addMouseListener(this);
          }
        public void setFgc(Color fgc){super.setForeground(fgc);}

        void createDGR(DragSource ds,DragGestureListener lis)
          {
            // Recognizers on both the panel and its inner label, so dragging either starts a drag
            // of the column object.
            ds.createDefaultDragGestureRecognizer(this,DnDConstants.ACTION_COPY_OR_MOVE, lis);
            ds.createDefaultDragGestureRecognizer(label,DnDConstants.ACTION_COPY_OR_MOVE, lis);
          }

        public void mouseClicked(MouseEvent e)
          {
            Component c=e.getComponent();
            cobj.getEditor().registEditorObject(null);
            // A single plain left click on the alert icon shows the stored reason in a dialog;
            // every click then rebuilds and, if the list changed, redraws.
            if(statusLabel!=null&&c==statusLabel&&e.getButton()==MouseEvent.BUTTON1&&!e.isPopupTrigger()&&e.getClickCount()==1&&EdbText.isValid(statusReason)) JOptionPane.showMessageDialog(null,statusReason);
            if(cobj.remakeChildren()) cobj.show();
          }
        public void mousePressed(MouseEvent e)
          {
            if(e.isPopupTrigger()) cobj.mousePopupShow(e);
          }
        public void mouseReleased(MouseEvent e)
          {
            if(e.isPopupTrigger()) cobj.mousePopupShow(e);
          }
        public void mouseEntered(MouseEvent e)
          {
            EdbCursor.setHandCursor(e);
            // Any previous assistance message is cleared; while an alert is set its reason is
            // shown instead.
            EdbGUI.clearAssistanceMessage();
            if(statusLabel!=null&&EdbText.isValid(statusReason)) EdbGUI.showAssistanceAlert(statusReason);
          }
        public void mouseExited(MouseEvent e)
          {
            EdbCursor.setNormalCursor(e);
          }
        public void dragEntered()
          {
            // Highlights the caption while something is dragged over it; dragExited restores the
            // transparent look.
            setOpaque(true);
            setBackground(Color.LIGHT_GRAY);
          }
        public void dragExited()
          {
            setBackground(null);
            setOpaque(false);
          }
        public void setAlert(String reason)
          {
            // The alert icon label is created once, below the caption, and reused; later calls
            // only replace icon and reason.
            if(statusLabel==null){ statusLabel=new JLabel(); EdbGUI.addGridBag(this,0,1,statusLabel);statusLabel.addMouseListener(this);}
            statusLabel.setIcon(new ImageIcon(EdbGUI.ICON_IMAGE_ALERT));
            statusReason=reason;
            statusLabel.setToolTipText(statusReason);
          }
        public void resetAlert()
          {
            // Nulling the label means the next setAlert builds a fresh one.
            if(statusLabel!=null){ remove(statusLabel);statusLabel=null;}
          }
      }
    /**
     * Flags the caption when the child count exceeds getElements, where zero disables the check;
     * num counts every child, separators included. Non-chronological columns are flagged only when
     * the count also exceeds getXMLElements.
     */
    private void checkNumberOfDatum()
      {
        columnLabel.resetAlert();
        int elements=ci.getElements(ci.getParent());
        int xmlElements=ci.getXMLElements(ci.getParent());
        if(elements==0) return;
        int num=children.size();
        if(num<=elements) return;
        // For chronological columns the limit applies to periods overlapping at once, searched
        // over the window 0..99999999: with a limit of 1, two values with overlapping ranges raise
        // the single-overlap message, while back-to-back ranges raise nothing.
        if(ci.isChronological())
          {
            EdbDatumObject[] dobjs=new EdbDatumObject[children.size()];;
            System.arraycopy(children.toArray(),0,dobjs,0,children.size());
            if(exceedOverlaps(dobjs,elements,0,0,99999999))
              {
                if(elements==1)
                  columnLabel.setAlert("期間限定の範囲がオーバラップしています．\n期間を重複しないように調節して下さい．");
                else
                  columnLabel.setAlert("期間限定のオーバラップ数が既定の数を越えています．\n期間限定の範囲を調節して下さい．");
              }
          }
        else if(num>xmlElements)
          columnLabel.setAlert("データ数が既定の数を越えています．\n余分なデータを削除して下さい．");
      }

    public void editorOwnerObjectChanged(Object o)
      {
        // Notifications for objects outside this column are ignored; when normalizing changed the
        // list everything is laid out again, otherwise only the changed entry is redrawn.
        if(!(o instanceof EdbDatumObject)) return;
        EdbDatumObject dobj=(EdbDatumObject)o;
        if(!children.contains(dobj)) return;
        if(remakeChildren()) show();
        else show(dobj);
      }
    /**
     * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError; rethrow
     * uses an unchecked generic cast so any Throwable propagates without being declared.
     */
    static Class classForName(String className) {try{try{return Class.forName(className);}catch(ClassNotFoundException _e){throw new NoClassDefFoundError().initCause(_e);}}catch(Throwable _t){throw rethrow(_t);}}private static<T extends Throwable>RuntimeException rethrow(Throwable t)throws T{throw(T)t;}}
