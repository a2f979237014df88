/*
 * Holds one database record as a table plus a list of per-column containers (EdbTC), built either
 * from an XML element named "prefix:table" or empty for a given table. Containers hold datums that
 * can have child containers, and the TCDCallback and TCCallback walkers traverse that tree
 * depth-first; seek, getHierarchyParent, getReferences and getReferenceAsPhantom are built on
 * them. When the record points to another one through getMapto, mapping fills in the missing
 * columns by copying them from the target, and the caption builders call mapping first, giving
 * "(loading...)" until it has finished.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class EdbTuple
  extends EdbObject implements EdbXMLSpi, Cloneable
{
  /**
   * Table whose column list drives construction and mapping; it stays null when the root name has
   * no single colon or names an unknown table.
   */
  EdbTable ti;
  /**
   * List of EdbTC. The constructor, duplicate and mapping store null instead of an empty list, so
   * readers check for null before iterating.
   */
  protected ArrayList columns;
  /**
   * Zero means unmapped, as isMapped reports; mapping stores the target's EOID here and remove
   * puts it back to 0.
   */
  int tuple_mapped;
  boolean tuple_perm_checked;
  boolean tuple_perm_eliminated;
  int tuple_auth_check;
  boolean expand_checked;
  int number_of_histories;

  /**
   * Depth limits for parent-caption recursion and for following chains of mapped records; at zero,
   * a caption part is empty and mapping stops.
   */
  static final int MAX_CAP_RECURSE = 10;
  static final int MAX_MAP_RECURSE = 10;

  @Override
  public boolean isTuple() {return true;}

  public ArrayList getColumns(){return columns;}
  public Iterator getTCIterator(){return columns != null ? columns.iterator() : null;}


  EdbTuple(EDB edb_context, Element root)
    throws Exception
  {
    super(edb_context,root);

    // For a name such as "p:t" this gives ["p","t"]. A name with no prefix or with extra colons
    // gives another length and leaves ti and columns null.
    String[] rootxn = root.getNodeName().split(":");
    if (rootxn.length != 2)
      return;

    ti = ec.getTable(rootxn[1]);
    if (ti == null)
      return;

    columns       = new ArrayList();

    Iterator iter = ti.l_column.iterator();
    while (iter.hasNext()) {
      // Creates one container per table column, in table order, and drops the empty ones.
      EdbTC tc = new EdbTC(this, (EdbColumn)iter.next(), root);
      if (tc != null && !tc.isEmpty()) columns.add(tc);
    }

    if (columns.isEmpty()) columns = null;
  }

  EdbTuple(EDB edb_context, EdbTable table)
  {
    super(edb_context);

    ti = table;
  }


  @Override
  public StringBuffer makeXML(int mode)
  {
    StringBuffer xml = new StringBuffer();
    // The same mode goes to the base part and to each column; makeXML passes 0 and
    // makeCompletedXML passes 2.
    xml.append(base.makeXML(mode));

    if (columns != null) {
      Iterator iter = columns.iterator();
      while (iter.hasNext()) xml.append(((EdbTC)iter.next()).makeXML(mode));
    }

    return EdbXML.makeEncloseRoot(ti.xmlname, ti.xmlname, mode, xml);
  }

  @Override
  public StringBuffer makeXML()
  {
    return makeXML(0);
  }
  @Override
  public StringBuffer makeCompletedXML()
  {
    return makeXML(2);
  }

  public EdbTable getTable(){return ti;}


  public EdbTuple duplicate()
  {
    EdbTuple n =  null;

    try{
      // The copy is given its own base and its own column list, whose containers come from
      // duplicate(n), so the copy owns them. The method returns null if cloning or the base copy
      // fails.
      n = (EdbTuple)clone();
    }catch(CloneNotSupportedException ex){
      getEDB().trace(ex);
    }
    if (n == null) return null;

    n.base = base.duplicate(ec);
    if (n.base == null) return null;

    if (columns != null) {
      n.columns = new ArrayList();
      Iterator iter = columns.iterator();
      while (iter.hasNext()) n.columns.add(((EdbTC)iter.next()).duplicate(n));
      if (n.columns.isEmpty()) n.columns = null;
    }

    return n;
  }


  public String normalizeXN(EdbDatum datum, String xn)
  {
    return EDB.normalizeXN(this, datum, xn);
  }

  public String normalizeXN(String xn)
  {
    return EDB.normalizeXN(this, xn);
  }


  /**
   * Walks every datum depth-first and takes the first one whose column is flagged hierarchyparent,
   * whose EID is valid and which is atPresent; the false return stops the search there. Returns 0
   * when the table is missing or not hierarchical.
   */
  public int getHierarchyParent()
  {
    EdbTable ti = getTable();
    if (ti == null) return 0;

    if (!ti.isHierarchical()) return 0;

    EdbEID cbd = new EdbEID();
    TCDCallback(new TCDCallbackListener(cbd){

      @Override
      public boolean callback(EdbDatum datum)
      {
        EdbColumn ci;
        if ((ci = datum.getColumn()) != null
            && ci.hierarchyparent
            && datum.EIDisValid()
            && datum.atPresent()
            ) {
          EdbEID cbd = (EdbEID)getData();
          cbd.set(datum.getEID());
          return false;
        }

        return true;
      }});

    return cbd.get();
  }

  public boolean isEmpty()
  {
    // A mapping reference alone makes the record non-empty, even when it has no columns of its
    // own.
    if (EDB.EIDisValid(getMapto())) return false;

    if (columns == null) return true;

    Iterator iter = columns.iterator();
    while (iter.hasNext()) {
      EdbTC tc = (EdbTC)iter.next();
      if (!tc.isEmpty()) return false;
    }
    return true;
  }


  /**
   * Joins the column captions with " " for person tables and with "/" for other tables. In
   * recursive mode on a hierarchical table, each part is prefixed with the parent caption and a
   * dot: with parent "A" and columns "x" and "y", pcap becomes "A." and cap becomes "A.x" and then
   * "A.x/A.y".
   */
  private String makeCaption(int mode, EdbPhantomListener lis, int recurse)
  {
    String cap  = "";
    String pcap = "";

    if (recurse <= 0) return cap;

    int meid = getMapto();
    if (EDB.EIDisValid(meid)) {
      mapping(lis);
      // When a listener is given, mapping may return while the target is still loading, which
      // leaves this record unmapped.
      if (!isMapped()) return "(loading...)";
    }

    if (EdbCaption.isCapRecurse(mode) && getTable().isHierarchical()) {
      int parent = getHierarchyParent();
      if (EDB.EIDisValid(parent) && !getEDB().captionIsOmitted(parent))  {
        EdbObject ptuple = null;
        if (lis != null) {
          ptuple = getEDB().getPhantom(parent, lis);
        }
        else
          ptuple = getEDB().getTuple(parent);

        // A parent fetched as a phantom that is not yet a tuple shows "(loading...)" instead of
        // its caption.
        if (ptuple == null)
          pcap = "";
        else if (ptuple.isTuple())
          pcap = ((EdbTuple)ptuple).makeCaption(mode, lis, recurse - 1);
        else pcap = "(loading...)";
      }

      if (EdbText.isValid(pcap)) pcap += ".";
    }

    if (columns != null) {
      Iterator iter = columns.iterator();
      while (iter.hasNext()) {
        EdbTC tc = (EdbTC)iter.next();
        String s = tc.makeCaption(lis);
        if (EdbText.isValid(s)) {
          if (EdbText.isValid(cap)) {
            if (getTable().isPerson())
              cap += " ";
            else
              cap += "/";
          }
          cap += pcap + s;
        }
      }
    }

    return cap;
  }

  public String makeCaption(int mode, EdbPhantomListener lis)
  {
    return makeCaption(mode, lis, MAX_CAP_RECURSE);
  }

  public String makeCaption(EdbPhantomListener lis)
  {
    return makeCaption(0, lis, MAX_CAP_RECURSE);
  }

  public String makeCaption(int mode)
  {
    return makeCaption(mode, null, MAX_CAP_RECURSE);
  }

  public String makeCaption()
  {
    return makeCaption(0, null, MAX_CAP_RECURSE);
  }


  /**
   * Structured form of makeCaption. Columns with caption kind 1 are added as main parts; kind 2 is
   * added as a sub-caption only when bit 1 of mode is set, with bits 1 and 2 cleared; any other
   * kind adds nothing. The result is the parent's caption followed by this record's caption,
   * joined with ".".
   */
  protected EdbCaption getCaption(int mode, EdbPhantomListener lis, int recurse)
  {
    EdbCaption cap = new EdbCaption(mode);

    if (recurse <= 0) return cap;

    int meid = getMapto();
    if (EDB.EIDisValid(meid)) {
      mapping(lis);
      if (!isMapped()) {
        cap.concatenate("(loading...)");
        cap.complete = false;
        return cap;
      }
    }

    EdbCaption pcap = new EdbCaption();
    if (EdbCaption.isCapRecurse(mode) && getTable().isHierarchical()) {
      int parent = getHierarchyParent();
      if (EDB.EIDisValid(parent) && !getEDB().captionIsOmitted(parent)) {
        pcap = getEDB().getCaption(parent, mode, lis, recurse - 1);
      }
    }

    if (columns != null) {
      Iterator iter = columns.iterator();
      while (iter.hasNext()) {
        EdbTC tc = (EdbTC)iter.next();
        int m = mode;
        if (getTable().isHierarchical()) {
          // The parent-pointer column is skipped because the parent's caption already comes
          // through pcap; every other column of a hierarchical table is rendered with bit 2
          // cleared.
          if (tc.ci.hierarchyparent && EdbCaption.isCapRecurse(mode)) continue;

          m &= ~2;
        }
        switch (tc.ci.caption) {
        case 1:
          cap.concatenate(isPerson() ? " " : "/", tc.getCaption(m, lis));
          break;
        case 2:
          if ((mode & 1) != 0) {
            cap.concatenateSub(isPerson() ? " " : "/", tc.getCaption(m & ~3, lis));
          }
          break;
        }
      }
    }

    pcap.concatenate(".", cap);
    return pcap;
  }

  public EdbCaption getCaption(int mode, EdbPhantomListener lis)
  {
    return getCaption(mode, lis, MAX_CAP_RECURSE);
  }

  /**
   * Uses only this record's own columns, with no mapping and no parent lookup.
   */
  public String makeLongCaption(EdbPhantomListener lis)
  {
    String cap  = "";

    if (columns != null) {
      Iterator iter = columns.iterator();
      while (iter.hasNext()) {
        EdbTC tc = (EdbTC)iter.next();
        String s = tc.makeLongCaption(lis);
        if (EdbText.isValid(s)) {
          if (EdbText.isValid(cap)) {
            if (getTable().isPerson())
              cap += " ";
            else
              cap += "/";
          }
          cap += s;
        }
      }
    }

    return cap;
  }

  public String makeLongCaption()
  {
    return makeLongCaption(null);
  }


  /**
   * Resetting tuple_mapped makes isMapped false, so a later mapping call rebuilds the columns.
   */
  public boolean remove(EdbTC tc)
  {
    boolean st = columns.remove(tc);
    if (st) {
      tuple_mapped = 0;
    }
    return st;
  }

  public boolean append(EdbTC tc)
  {
    if (columns == null) columns = new ArrayList();
    return columns.add(tc);
  }


  /**
   * Carries a result holder that anonymous subclasses reach through getData, since the callback
   * returns only a continue flag.
   */
  public static abstract class TCDCallbackListener
  {
    private Object user_data;

    public TCDCallbackListener(Object ud){ user_data = ud; }
    protected Object getData(){ return user_data;}
    public abstract boolean callback(EdbDatum datum);
  }

  /**
   * Visits datums in pre-order: each datum's callback runs first, then the containers below it. A
   * false result stops the later siblings at every level, but the children of the datum that
   * returned false are still walked.
   */
  public boolean TCDCallback(EdbDatum pdatum, TCDCallbackListener listener)
  {
    List tcs = pdatum == null ? columns : pdatum.getChildren();
    //null pdatum means the top-level columns
    if (tcs == null) return true;

    boolean cont = true;
    Iterator iter = tcs.iterator();
    while (cont && iter.hasNext()) {
      EdbTC tc = (EdbTC)iter.next();
      if (tc == null) continue;

      if (!TCDCallback(tc, listener)) cont = false;
     }

    return cont;
  }

  public boolean TCDCallback(EdbTC tc, TCDCallbackListener listener)
  {
    if (tc == null || tc.datumList == null) return true;

    boolean cont = true;
    Iterator iter = tc.datumList.iterator();
    while (cont && iter.hasNext()) {
      EdbDatum datum = (EdbDatum)iter.next();
      if (datum == null) continue;

      if (!listener.callback(datum)) cont = false;
      if (!TCDCallback(datum, listener)) cont = false;
    }

    return cont;
  }

  public boolean TCDCallback(TCDCallbackListener listener)
  {
    return TCDCallback((EdbDatum)null, listener);
  }


  public static abstract class TCCallbackListener
  {
    private Object user_data;

    public TCCallbackListener(Object ud){ user_data = ud; }
    protected Object getData(){ return user_data;}
    public abstract boolean callback(EdbTC tc);
  }

  /**
   * Visits containers rather than datums, in pre-order; a false result stops later siblings, but
   * the rejected container's children are still visited.
   */
  public boolean TCCallback(EdbDatum pdatum, TCCallbackListener listener)
  {
    List tcs = pdatum == null ? columns : pdatum.getChildren();
    //null pdatum means the top-level columns
    if (tcs == null) return true;

    boolean cont = true;
    Iterator iter = tcs.iterator();
    while (cont && iter.hasNext()) {
      EdbTC tc = (EdbTC)iter.next();
      if (tc == null) continue;

      if (!listener.callback(tc)) cont = false;
      if (!TCCallback(tc, listener)) cont = false;
    }

    return cont;
  }

  public boolean TCCallback(EdbTC tc, TCCallbackListener listener)
  {
    if (tc == null || tc.datumList == null) return true;

    boolean cont = true;
    Iterator iter = tc.datumList.iterator();
    while (cont && iter.hasNext()) {
      EdbDatum datum = (EdbDatum)iter.next();
      if (datum == null) continue;

      if (!TCCallback(datum, listener)) cont = false;
    }

    return cont;
  }

  public boolean TCCallback(TCCallbackListener listener)
  {
    return TCCallback((EdbDatum)null, listener);
  }


  private static class CBD_seekTC{
    EdbTC tc;
    String xn;
    CBD_seekTC(String xn){this.xn = xn;}
  }

  /**
   * Normalizes xn against pdatum and returns the first container, in pre-order, whose column XN
   * equals it. Returns null when nothing matches or when this record has no top-level columns.
   */
  public EdbTC seek(EdbDatum pdatum, String xn)
  {
    if (columns == null) return null;

    xn = normalizeXN(pdatum, xn);

    CBD_seekTC cbd_seek = new CBD_seekTC(xn);

    TCCallback(pdatum, new TCCallbackListener(cbd_seek){

      @Override
      public boolean callback(EdbTC tc)
      {
        CBD_seekTC cbd = (CBD_seekTC)getData();
        if (tc.getColumn().getXN().equals(cbd.xn)) {
          cbd.tc = tc;
          return false;
        }
        return true;
      }});

    return cbd_seek.tc;
  }

  public EdbTC seek(String xn)
  {
    return seek(null, xn);
  }

  public EdbTC seekTC(EdbDatum pdatum, String xn)
  {
    return seek(pdatum, xn);
  }

  public EdbTC seekTC(String xn)
  {
    return seek(null, xn);
  }


  private static class CBD_grp{
    int depth;
    EdbPhantom listener;

    CBD_grp(int d, EdbPhantom lis){
      depth    = d;
      listener = lis;
    }
  }

  /**
   * Requests a phantom at the given depth for the mapping target and for every datum EID; the ones
   * still loading are added to the listener's wait list.
   */
  void getReferenceAsPhantom(int depth, EdbPhantom listener)
  {
    int meid = getMapto();
    if (EDB.EIDisValid(meid)) {
      EdbObject obj = getEDB().getPhantom(meid, depth, listener);
      if (obj.isPhantom())
        listener.addWaitPhantom((EdbPhantom)obj);
    }

    CBD_grp cbd_grp = new CBD_grp(depth, listener);
    TCDCallback(new TCDCallbackListener(cbd_grp){
      @Override
      public boolean callback(EdbDatum datum)
      {
        if (datum.EIDisValid()) {
          CBD_grp cbd_grp = (CBD_grp)getData();
          EdbObject obj = datum.getEDB().getPhantom(datum.getEID(), cbd_grp.depth, cbd_grp.listener);
          if (obj.isPhantom())
            cbd_grp.listener.addWaitPhantom((EdbPhantom)obj);
        }
        return true;
      }});
  }


  /**
   * Maps first, so that references in inherited columns are included, and then collects each valid
   * datum EID once, in traversal order.
   */
  public EdbCatalogue getReferences()
  {
    final EdbCatalogue ca = new EdbCatalogue();
    mapping();
    TCDCallback(new TCDCallbackListener(ca){

      @Override
      public boolean callback(EdbDatum datum)
      {
        if (!datum.EIDisValid()) return true;

        EdbCatalogue ca = (EdbCatalogue)getData();
        if (!ca.contains(datum.getEID()))
          ca.add(datum.getEID());

        return true;
      }});

    return ca;
  }


  public String getXN(){return getTable().getXN();}

  public boolean isPerson(){return false;}
  public boolean isPersonification(){return false;}
  public boolean isOrganization(){return false;}


  /**
   * Follows a chain of mapped records up to recurse levels. With a listener, an unmapped target
   * ends the call early so that it can be repeated later. The rebuild keeps this record's own
   * container for each table column and otherwise copies the target's container, marked mapped;
   * own containers for columns that are not in the table are dropped.
   */
  private void mapping(EdbPhantomListener lis, int recurse)
  {
    if (EDB.EOIDisValid(tuple_mapped)) return;

    if (recurse <= 0) return;

    int meid = getMapto();
    if (!EDB.EIDisValid(meid)) return;

    EdbTuple mtuple = null;
    if (lis != null) {
      EdbObject obj = getEDB().getPhantom(meid, lis);
      if (obj.isTuple()) mtuple = (EdbTuple)obj;
    }
    else mtuple = getEDB().getTuple(meid);

    if (mtuple != null && mtuple.isTuple()) {
      if (EDB.EIDisValid(mtuple.getMapto())) {
        mtuple.mapping(lis, recurse - 1);
        if (lis != null && !mtuple.isMapped())
          return;
      }

      // Only the rebuild holds this tuple's lock, not the target's mapping above.
      synchronized (this) {
        // Checked again under the lock because another thread may have finished the rebuild while
        // this one was resolving the target.
        if (EDB.EOIDisValid(tuple_mapped)) return;

        ArrayList ncolumns = new ArrayList();
        Iterator iter      = getTable().getColumns().iterator();
        while (iter.hasNext()) {
          EdbColumn ci = (EdbColumn)iter.next();
          EdbTC tc     = null;

          //override
          if ((tc = seek(ci.getXN())) == null)
            if ((tc = mtuple.seek(ci.getXN())) != null) {
              tc = tc.duplicate(this);
              tc.mapped = true;
            }

          if (tc != null) ncolumns.add(tc);
        }

        if (ncolumns.isEmpty()) ncolumns = null;

        columns      = ncolumns;
        tuple_mapped = mtuple.getEOID();
      }
    }
  }

  public void mapping()
  {
    mapping(null, MAX_MAP_RECURSE);
  }

  public void mapping(EdbPhantomListener lis)
  {
    mapping(lis, MAX_MAP_RECURSE);
  }

  public boolean isMapped()
  {
    return (tuple_mapped != 0);
  }
}
