/*
 * Holds the values of one column (an EdbColumn) inside a parent that is either an EdbTuple or an
 * EdbDatum, as a list of EdbDatum objects. It can be built empty or from the child elements of an
 * XML node, and it can be copied together with its data, edited and turned back into XML or
 * captions. The list is kept null instead of empty, so a null check is the test for "no data".
 * Reads hand out copies of the list. Captions mostly combine the first datum with any datum marked
 * present, joined by "/".
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class EdbTC implements EdbXMLSpi, Cloneable {
    /**
     * An EdbTuple or an EdbDatum; getEDB and getTuple only recognize these two types and return
     * null for anything else.
     */
    Object parent;
    EdbColumn ci;
    /**
     * Never left empty by this class: each method that could empty it sets it to null instead,
     * which hasDatum and getFirstDatum rely on.
     */
    protected ArrayList datumList;
    /**
     * Only read when the parent is not a datum. Cleared by importMap.
     */
    boolean mapped;

    public Object getParent() { return parent; }
    public EdbDatum getParentDatum() {
	return parent instanceof EdbDatum ? (EdbDatum)parent : null;
    }
    public EdbColumn getColumn() { return ci; }

    /**
     * Returns a shallow copy, so changing the returned list leaves this column alone, but the
     * EdbDatum objects are shared.
     */
    @SuppressWarnings("unchecked")
    public ArrayList getDatumList() {
	if ( datumList == null ) return null;
	return (ArrayList)datumList.clone();
    }
    /**
     * Iterates over a copy, so the caller may call remove or add on this column while iterating
     * without a ConcurrentModificationException.
     */
    @SuppressWarnings("unchecked")
    public Iterator getDatumIterator() {
	if ( datumList == null ) return null;
	return ((ArrayList)datumList.clone()).iterator();
    }
    public static Iterator getDatumIterator(EdbTC tc)
    { return tc != null ? tc.getDatumIterator() : null; }
    /**
     * No emptiness check is needed because a non-null list always holds at least one element.
     */
    public EdbDatum getFirstDatum() {
	if ( datumList == null ) return null;
	return (EdbDatum)datumList.get(0);
    }
    public static EdbDatum getFirstDatum(EdbTC tc)
    { return tc != null ? tc.getFirstDatum() : null; }
    public boolean hasDatum() { return datumList != null; }
    /**
     * Skips null entries and data whose EID is not valid. Returns EdbEID.NULL, not null, when
     * nothing qualifies.
     */
    public EdbEID getFirstValidEID() {
	if ( datumList == null ) return EdbEID.NULL;
	for ( Iterator iter = getDatumIterator(); iter.hasNext(); ) {
	    EdbDatum datum = (EdbDatum)iter.next();
	    if ( datum != null && datum.EIDisValid() ) return datum.eid();
	}
	return EdbEID.NULL;
    }
    public static EdbEID getFirstValidEID(EdbTC tc)
    { return tc != null ? tc.getFirstValidEID() : EdbEID.NULL; }
    public String getXN() { return ci.getXN(); }
    /**
     * Normalizes the argument in the context of the parent, which must implement EdbXMLSpi or the
     * cast throws.
     */
    public boolean equalsXN(String xn)
    { return getXN().equals(EDB.normalizeXN((EdbXMLSpi)parent, xn)); }
    public EdbType getType() { return ci.getType(); }
    public String getTypeName() { return ci.getTypeName(); }

    /**
     * A column nested in a datum takes its state from that datum, so the own flag only matters for
     * columns whose parent is not a datum.
     */
    public boolean isMapped() {
	if ( parent instanceof EdbDatum )
	    return ((EdbDatum)parent).isMapped();
	return mapped;
    }

    public EdbTC(Object parent, EdbColumn column) {
	this.parent = parent;
	ci = column;
    }
    /**
     * Each child element named by the column's xmlname becomes a datum, empty data are dropped,
     * and the list becomes null if none survive.
     */
    @SuppressWarnings("unchecked")
    EdbTC(Object parent, EdbColumn column, Element pnode) {
	this.parent = parent;
	ci = column;
	List al = EdbXML.getElementNodeList(pnode, column.xmlname);
	datumList = new ArrayList();
	for ( Iterator iter = al.iterator(); iter.hasNext(); ) {
	    EdbDatum d = new EdbDatum(this, (Element)iter.next());
	    if ( d != null && ! d.isEmpty() ) datumList.add(d);
	}
	if ( datumList.isEmpty() ) datumList = null;
    }

    /**
     * True when there is no list or every datum reports empty.
     */
    public boolean isEmpty() {
	if ( datumList != null ) {
	    for ( Iterator iter = datumList.iterator(); iter.hasNext(); )
		if ( ! ((EdbDatum)iter.next()).isEmpty() ) return false;
	}
	return true;
    }
    public static boolean isEmpty(EdbTC tc) {
	return tc == null || tc.isEmpty();
    }
    // オブジェクトが正常に作れればtrue
    public boolean isUsable() {
	// True as soon as one datum is usable; a column with no data is not usable.
	if ( datumList != null ) {
	    for ( Iterator iter = datumList.iterator(); iter.hasNext(); )
		if ( ((EdbDatum)iter.next()).isUsable() ) return true;
	}
	return false;
    }
    public static boolean isUsable(EdbTC tc) {
	return tc != null && tc.isUsable();
    }
    public StringBuffer makeXML(int mode) {
	// Mapped columns are emitted as an empty buffer unless EdbXML.isCompletion accepts the mode,
	// so makeXML() (mode 0) and makeCompletedXML() (mode 2) can differ for the same column.
	if ( ! EdbXML.isCompletion(mode) && mapped )
	    return new StringBuffer();
	StringBuffer xml = new StringBuffer();
	if ( datumList != null ) {
	    for ( Iterator iter = datumList.iterator(); iter.hasNext(); )
		xml.append(((EdbDatum)iter.next()).makeXML(mode));
	}
	return xml;
    }
    public StringBuffer makeXML() { return makeXML(0); }
    public StringBuffer makeCompletedXML()
    { return makeXML(2); }

    public EDB getEDB() {
	if ( parent == null ) return null;
	if ( parent instanceof EdbTuple ) return ((EdbTuple)parent).getEDB();
	if ( parent instanceof EdbDatum ) return ((EdbDatum)parent).getEDB();
	return null;
    }
    /**
     * Throws NullPointerException when getTuple returns null, for example when the column is
     * detached or its parent is neither a tuple nor a datum.
     */
    public EdbTable getTable() {
	return getTuple().getTable();
    }
    public EdbTuple getTuple() {
	if ( parent == null ) return null;
	if ( parent instanceof EdbTuple ) return (EdbTuple)parent;
	if ( parent instanceof EdbDatum ) return ((EdbDatum)parent).getTuple();
	return null;
    }

    /**
     * clone() copies the fields shallowly, so the clone would share datumList. A new list is
     * filled with each datum duplicated under the clone, so the copies point back to the new
     * column. If cloning fails, the error goes to the EDB trace and null is returned.
     */
    @SuppressWarnings("unchecked")
    public EdbTC duplicate(Object parent) {
	EdbTC tc = null;
	try {
	    tc = (EdbTC)clone();
	} catch ( CloneNotSupportedException ex ) {
	    getEDB().trace(ex);
	}
	if ( tc != null ) {
	    tc.parent = parent;
	    if ( datumList != null ) {
		ArrayList list = (ArrayList)datumList.clone();
		tc.datumList = new ArrayList();
		for ( Iterator iter = list.iterator(); iter.hasNext(); )
		    tc.datumList.add(((EdbDatum)iter.next()).duplicate(tc));
		if ( tc.datumList.isEmpty() ) tc.datumList = null;
	    }
	}
	return tc;
    }

    /**
     * The first datum marked present wins; otherwise the first datum is used; null when there are
     * none.
     */
    public EdbDatum getPrimaryDatum() {
	if ( datumList == null ) return null;
	for ( Iterator iter = datumList.iterator(); iter.hasNext(); ) {
	    EdbDatum datum = (EdbDatum)iter.next();
	    if ( datum.atPresent() ) return datum;
	}
	return getFirstDatum();
    }
    /**
     * Only columns whose caption setting is 1 produce text here; otherwise the result is "".
     */
    public String makeCaption(EdbPhantomListener lis) {
	String cap = "";
	if ( ci.caption == 1 && datumList != null ) {
	    for ( Iterator iter = datumList.iterator(); iter.hasNext(); ) {
		EdbDatum datum = (EdbDatum)iter.next();
		// Once some text is collected, only present data are added. Example: A (not present, "x"),
		// B (present, "y"), C (not present, "z") gives "x/y".
		if ( EdbText.isValid(cap) && ! datum.atPresent() ) continue;
		String s = datum.makeCaption(lis);
		if ( EdbText.isValid(s) ) {
		    if ( EdbText.isValid(cap) ) cap += "/";
		    cap += s;
		    // For an alias column, only the first non-empty caption is used, so the example above
		    // gives "x".
		    if ( ci.alias ) break;
		}
	    }
	}
	return cap;
    }
    public String makeCaption() { return makeCaption(null); }
    /**
     * Same collection rules as makeCaption, but only for columns whose caption setting is 2.
     */
    public String makeLongCaption(EdbPhantomListener lis) {
	String cap = "";
	if ( ci.caption == 2 && datumList != null ) {
	    for ( Iterator iter = datumList.iterator(); iter.hasNext(); ) {
		EdbDatum datum = (EdbDatum)iter.next();
		if ( EdbText.isValid(cap) && ! datum.atPresent() ) continue;
		String s = datum.makeCaption(lis);
		if ( EdbText.isValid(s) ) {
		    if ( EdbText.isValid(cap) ) cap += "/";
		    cap += s;
		    if ( ci.alias ) break;
		}
	    }
	}
	return cap;
    }
    public String makeLongCaption() { return makeLongCaption(null); }

    /**
     * Unlike the string variants, this ignores the caption setting. Each chosen datum is rendered
     * in the child mode of the caption and merged in; a datum is taken while the main part is
     * still empty or when it is present.
     */
    public EdbCaption getCaption(int mode, EdbPhantomListener lis) {
	EdbCaption cap = new EdbCaption(mode);
	if ( datumList != null ) {
	    for ( Iterator iter = datumList.iterator(); iter.hasNext(); ) {
		EdbDatum datum = (EdbDatum)iter.next();
		if ( cap.mainIsEmpty() || datum.atPresent() ) {
		    cap.concatenate(datum.getCaption(cap.childMode(), lis));
		    if ( ci.alias ) break;
		}
	    }
	}
	return cap;
    }
    public EdbCaption getCaption(EdbPhantomListener lis)
    { return getCaption(0, lis); }
    public EdbCaption getCaption(int mode)
    { return getCaption(mode, null); }
    public EdbCaption getCaption()
    { return getCaption(null); }

    /**
     * Ignores the caption setting, and the alias stop applies to the first datum considered even
     * if its caption is empty. For example, an alias column whose first datum gives "" returns "".
     */
    public String toString(EdbPhantomListener lis) {
	String cap = "";
	if ( datumList != null ) {
	    for ( Iterator iter = datumList.iterator(); iter.hasNext(); ) {
		EdbDatum datum = (EdbDatum)iter.next();
		if ( ! EdbText.isValid(cap) || datum.atPresent() ) {
		    String s = datum.makeCaption(lis);
		    if ( EdbText.isValid(s) ) {
			if ( EdbText.isValid(cap) ) s = "/" + s;
			cap += s;
		    }
		    if ( ci.alias ) break;
		}
	    }
	}
	return cap;
    }
    public String toString() { return toString(null); }

    /**
     * Clears only this column's own flag; when the parent is a datum, isMapped keeps following
     * that datum.
     */
    public void importMap() { mapped = false; }


    /**
     * Removes the first element equal to the argument and nulls the list when it becomes empty.
     */
    public boolean remove(EdbDatum datum) {
	if ( datumList != null && datumList.remove(datum) ) {
	    if ( datumList.isEmpty() ) datumList = null;
	    return true;
	}
	return false;
    }
    public boolean removeAll() {
	datumList = null;
	return true;
    }
    /**
     * Takes this column out of the datum or tuple it stood in, before it is appended elsewhere.
     */
    public void isolate() {
	// The parent field itself is left unchanged here.
	if ( parent instanceof EdbDatum ) ((EdbDatum)parent).remove(this);
	else if ( parent instanceof EdbTuple ) ((EdbTuple)parent).remove(this);
    }
    public int size() {
	if ( datumList == null ) return 0;
	return datumList.size();
    }
    /**
     * Returns -1 when the argument is null or the column holds no data.
     */
    @SuppressWarnings("unchecked")
    public int indexOf(EdbDatum datum) {
	if ( datumList == null || datum == null ) return -1;
	return datumList.indexOf(datum);
    }
    /**
     * An index past the end returns false and restores the null list if it was only just created.
     * A negative index makes ArrayList throw IndexOutOfBoundsException.
     */
    @SuppressWarnings("unchecked")
    public boolean add(int idx, EdbDatum datum) {
	if ( datum == null ) return false;
	if ( datumList == null ) datumList = new ArrayList();
	if ( idx <= datumList.size() ) {
	    datumList.add(idx, datum);
	    return true;
	} else {
	    if ( datumList.isEmpty() ) datumList = null;
	    return false;
	}
    }
    /**
     * Appends at the end; a null datum is refused, so the list never holds null entries added
     * here.
     */
    @SuppressWarnings("unchecked")
    public boolean add(EdbDatum datum) {
	if ( datum == null ) return false;
	if ( datumList == null ) datumList = new ArrayList();
	return datumList.add(datum);
    }
}
