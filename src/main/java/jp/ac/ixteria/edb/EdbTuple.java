/*
 * Holds one record of an EdbTable as a list of EdbTC column values, built from an XML element or
 * filled later with append. Readers such as captions, seek and reference collection walk a tree:
 * each EdbTC holds EdbDatum values, and each datum may hold child EdbTCs. The TCDCallback and
 * TCCallback traversals do this walk and stop early when a listener returns false. A tuple with a
 * valid mapto target copies the columns it lacks from that target in mapping(), and tuple_mapped
 * records that this is done. getDate, iterable, getReferences and getCertificate call mapping()
 * before they read, so mapped columns are included.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import jp.ac.ixteria.db.common.MLText;

import org.w3c.dom.Element;

/**
 * isTuple answers true here, and callers such as makeCaption and mapping use it to tell a loaded
 * tuple from a phantom placeholder returned by getPhantom.
 */
public class EdbTuple extends EdbObject implements EdbXMLSpi, Cloneable {
	public boolean isTuple() {
		return true;
	}

	EdbTable ti;
	/**
	 * Columns are kept in table column order, and null stands for no columns instead of an empty
	 * list; readers test for null before they iterate.
	 */
	protected ArrayList columns; //EdbTC
	/**
	 * Iterates a shallow copy of the list, so a callback that changes columns does not disturb the
	 * walk; the result is null when there are no columns.
	 */
	public Iterator getTCIterator() {
		if (columns == null)
			return null;
		ArrayList cols = (ArrayList) columns.clone();
		return cols.iterator();
	}

	/**
	 * Zero means not mapped; otherwise it holds the EOID of the mapto target when the columns were
	 * last rebuilt. removeAll and a successful remove reset it to zero.
	 */
	int tuple_mapped;
	boolean tuple_perm_checked;
	boolean tuple_perm_eliminated;
	int tuple_auth_check;

	int number_of_histories;

	/**
	 * Depth limits: one unit per hierarchy-parent hop in captions and one per mapto hop in
	 * mapping.
	 */
	static final int MAX_CAP_RECURSE=10;
	static final int MAX_MAP_RECURSE=10;

	EdbTuple(EDB edb_context, Element root) throws Exception {
		super(edb_context, root);

		// The element name must split on ":" into exactly two parts, for example "p:t"; the second
		// part is looked up with edb.getTable. Otherwise the tuple is left with no table and null
		// columns.
		String rootxn[] = root.getNodeName().split(":");
		if (rootxn.length != 2) {
			return;
		}

		ti = edb.getTable(rootxn[1]);
		if (ti == null) {
			return;
		}

		columns = new ArrayList();

		Iterator iter = ti.iterator();
		while (iter.hasNext()) {
			EdbTC tc = new EdbTC(this, (EdbColumn) iter.next(), root);
			// Empty column values are dropped, so columns only holds columns with content.
			if (tc == null || tc.isEmpty()) {
				continue;
			}
			columns.add(tc);
		}

		// Turning an empty list into null keeps the convention that the other methods test columns
		// against null.
		if(columns.isEmpty()){
			columns = null;
		}
	}

	/**
	 * Starts with null columns; content is added later with append.
	 */
	EdbTuple(EDB edb_context, EdbTable table) {
		super(edb_context);

		ti = table;
	}

	private Iterator getColumnIterator() {
		return ((ArrayList) columns.clone()).iterator();
	}

	/**
	 * Writes the base XML first and then each column in list order, enclosed in an element named
	 * by the table's xmlname; makeXML() passes mode 0 and makeCompletedXML passes 2.
	 */
	public StringBuffer makeXML(int mode) {
		StringBuffer xml = new StringBuffer();
		xml.append(base.makeXML(mode));

		if (columns != null) {
			Iterator iter = getColumnIterator();

			while (iter.hasNext()) {
				xml.append(((EdbTC) iter.next()).makeXML(mode));
			}
		}

		return EdbXML.makeEncloseRoot(ti.xmlname, ti.xmlname, mode, xml);
	}

	public StringBuffer makeXML() {
		return makeXML(0);
	}

	public StringBuffer makeCompletedXML() {
		return makeXML(2);
	}

	public EdbTable getTable() {
		return ti;
	}

	/**
	 * Only columns this tuple owns are deep-copied; inherited (mapped) columns are left out.
	 * tuple_mapped is reset on the copy, so the copy will rebuild its mapping on the next call.
	 */
	public EdbTuple duplicate(){
		EdbTuple n=null;
		try {
			n = (EdbTuple) clone();
		} catch (CloneNotSupportedException ex) {
			edb.trace(ex);
		}
		if(n==null)return null;
		n.tuple_mapped=0;

		// clone() is shallow, so base and columns would be shared with the original; both are
		// replaced with copies owned by n.
		n.base = base.duplicate(edb);
		if(n.base == null)return null;

		if(columns != null){
			n.columns = new ArrayList();

			Iterator iter = getColumnIterator();
			while(iter.hasNext()){
				EdbTC tc=((EdbTC)iter.next()).duplicate(n);

				if(tc.isMapped()){
					continue;
				}

				n.columns.add(tc);
			}

			if(n.columns.isEmpty()){
				n.columns = null;
			}
		}

		return n;
	}

	public String normalizeXN(EdbDatum datum, String xn) {
		return EDB.normalizeXN(this, datum, xn);
	}

	public String normalizeXN(String xn) {
		return EDB.normalizeXN(this, xn);
	}

	/**
	 * Returns the EID of the first datum in tree order whose column is marked hierarchyparent,
	 * whose EID is valid and which is current. It returns 0 for a table that is missing or not
	 * hierarchical.
	 */
	public int getHierarchyParent() {
		EdbTable ti = getTable();
		if (ti == null)return 0;
		if (!ti.isHierarchical())return 0;

		EdbEID cbd = new EdbEID();
		// The EdbEID travels as listener data so the anonymous callback can write the result back;
		// returning false ends the walk after the first match.
		TCDCallback(new TCDCallbackListener(cbd) {
			public boolean callback(EdbDatum datum) {
				EdbColumn ci;

				if ((ci = datum.getColumn()) != null && ci.hierarchyparent && datum.EIDisValid() && datum.atPresent()) {
					EdbEID cbd = (EdbEID) getData();
					cbd.set(datum.getEID());

					return false; //第一候補だけでよい。
				}
				return true;
			}
		});

		return cbd.get();
	}

	public boolean isEmpty() {
		// A tuple with a valid mapto counts as non-empty even without its own columns, because
		// mapping can supply its content.
		if (EIDisValid(getMapto()))return false;
		if (columns == null)return true;

		Iterator iter = getColumnIterator();
		while (iter.hasNext()) {
			EdbTC tc = (EdbTC) iter.next();
			if (!tc.isEmpty()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * With a listener, a mapto target that has not loaded yet gives "(loading...)". The parent
	 * caption plus "." is put before every column piece, not only the first: parent "A" and
	 * columns "x", "y" give "A.x/A.y" (a space instead of "/" for person tables). When recurse
	 * reaches 0 the result is "".
	 */
	private String makeCaption(int mode, EdbPhantomListener lis, int recurse) {
		String cap = "";
		String pcap = "";

		if(recurse<=0)return cap;

		int meid = getMapto();
		if (EIDisValid(meid)) {
			mapping(lis);
			if (!isMapped())return ("(loading...)");
		}

		if (EdbCaption.isCapRecurse(mode)) {
			if (getTable().isHierarchical()) {
				int parent = getHierarchyParent();
				if (EIDisValid(parent) && !edb.captionIsOmitted(parent)) {
					EdbObject ptuple = null;
					if (lis != null) {
						// With a listener, getPhantom can return a placeholder that is not a tuple
						// yet, and that case gives "(loading...)".
						ptuple = edb.getPhantom(parent, lis);
					}else{
						ptuple = edb.getTuple(parent);
					}
					if (ptuple == null) {
						pcap = "";
					} else if (ptuple.isTuple()) {
						pcap =((EdbTuple) ptuple).makeCaption(mode, lis, recurse-1);
					} else {
						pcap="(loading...)";
					}
				}
				if (EdbText.isValid(pcap)) {
					pcap += ".";
				}
			}
		}

		if (columns != null) {
			Iterator iter = getColumnIterator();

			while (iter.hasNext()) {
				EdbTC tc = (EdbTC) iter.next();
				String s = tc.makeCaption(lis);
				if (EdbText.isValid(s)) {
					if (EdbText.isValid(cap)) {
						if (getTable().isPerson()) {
							cap += " ";
						} else {
							cap += "/";
						}
					}
					cap += pcap + s;
				}
			}
		}

		return cap;
	}

	public String makeCaption(int mode,EdbPhantomListener lis) {
		return makeCaption(mode, lis, MAX_CAP_RECURSE);
	}

	public String makeCaption(EdbPhantomListener lis) {
		return makeCaption(0, lis, MAX_CAP_RECURSE);
	}

	public String makeCaption(int mode) {
		return makeCaption(mode, null, MAX_CAP_RECURSE);
	}

	public String makeCaption() {
		return makeCaption(0, null, MAX_CAP_RECURSE);
	}

	/**
	 * Builds a structured caption. Columns whose caption setting is 1 go into the main text, and
	 * those set to 2 go into the sub text only when mode bit 1 is set. For a hierarchical table in
	 * recurse mode, the hierarchyparent column is skipped because the parent caption supplies it.
	 * Bit value 2 is also cleared for every column of a hierarchical table. For example, mode 3
	 * gives m=1 for main columns and m & ~3 = 0 for sub columns.
	 */
	protected EdbCaption getCaption(int mode, EdbPhantomListener lis, int recurse) {
		EdbCaption cap = new EdbCaption(mode);

		if(recurse<=0)return cap;

		int meid = getMapto();
		if (EIDisValid(meid)) {
			mapping(lis);
			if (!isMapped()) {
				cap.concatenate("(loading...)");
				// complete=false marks the caption as unfinished, so callers can tell it must be
				// built again once the target has loaded.
				cap.complete=false;
				return cap;
			}
		}

		EdbCaption pcap = new EdbCaption();

		if (EdbCaption.isCapRecurse(mode)) {
			if (getTable().isHierarchical()) {
				int parent = getHierarchyParent();
				if (EIDisValid(parent) && !edb.captionIsOmitted(parent)) {
					// The parent caption is fetched by EID through edb with one less unit of
					// recurse.
					pcap = edb.getCaption(parent, mode, lis, recurse - 1);
				}
			}
		}

		if (columns != null) {
			Iterator iter = getColumnIterator();

			while (iter.hasNext()) {
				EdbTC tc = (EdbTC) iter.next();

				int m=mode;
				if (getTable().isHierarchical()) {
					if (tc.ci.hierarchyparent && EdbCaption.isCapRecurse(mode))continue;
					m &= ~2;
				}

				switch (tc.ci.caption) {
					case 1:
						cap.concatenate((isPerson()) ? " " : "/", tc.getCaption(m, lis));
						break;
					case 2:
						if ((mode & 1) != 0) {
							cap.concatenateSub((isPerson()) ? " " : "/", tc.getCaption(m & ~3, lis));
						}
						break;
				}
			}
		}

		// The result is the parent caption, or an empty one when there is no parent, joined by "."
		// with this tuple's own caption.
		pcap.concatenate(".", cap);
		return pcap;
	}

	public EdbCaption getCaption(int mode,EdbPhantomListener lis) {
		return getCaption(mode, lis, MAX_CAP_RECURSE);
	}

	/**
	 * Unlike makeCaption, this does not call mapping and adds no parent prefix; it only joins the
	 * long captions of the columns currently held.
	 */
	public String makeLongCaption(EdbPhantomListener lis) {
		String cap = "";

		if (columns != null) {
			Iterator iter = getColumnIterator();

			while (iter.hasNext()) {
				EdbTC tc = (EdbTC) iter.next();
				String s = tc.makeLongCaption(lis);
				if (EdbText.isValid(s)) {
					if (EdbText.isValid(cap)) {
						if (getTable().isPerson()) {
							cap += " ";
						} else {
							cap += "/";
						}
					}
					cap += s;
				}
			}
		}

		return cap;
	}

	public String makeLongCaption() {
		return makeLongCaption(null);
	}

	/**
	 * Uses the full recursion limit and keeps only the main Japanese and English texts of the
	 * caption.
	 */
	public MLText getMLName(int mode,EdbPhantomListener lis) {
		EdbCaption cap=getCaption(mode,lis);
		return new MLText(cap.getMainJapanese(),cap.getMainEnglish());
	}

	public boolean removeAll() {
		// Clearing the marker makes the next mapping call rebuild the columns from the target.
		columns = null;
		tuple_mapped = 0;
		return true;
	}

	public boolean remove(EdbTC tc) {
		boolean st = columns.remove(tc);
		if (st) {
			// The marker is cleared only when a column was actually removed; append below leaves
			// it unchanged.
			tuple_mapped = 0;
		}
		return st;
	}

	public boolean append(EdbTC tc) {
		if (columns == null) {
			columns = new ArrayList();
		}
		return columns.add(tc);
	}
	
	/**
	 * Carries a user object into anonymous listeners; getData and getContext return the same
	 * object.
	 */
	public static abstract class TCDCallbackListener<T> {
		private T user_data;

		public TCDCallbackListener(T ud) {
			user_data = ud;
		}

		protected T getData() {
			return user_data;
		}

		protected T getContext() {
			return user_data;
		}

		abstract public boolean callback(EdbDatum datum);
	}

	/**
	 * Walks the EdbTCs under pdatum, or the top-level columns when pdatum is null, and passes
	 * every datum to the listener depth first, each before its children. Returns false once a
	 * listener has returned false.
	 */
	public boolean TCDCallback(EdbDatum pdatum, TCDCallbackListener listener) {
		Iterator iter = (pdatum == null) ? getTCIterator() : pdatum.getChildrenIterator();
		if (iter == null) return true;

		boolean cont = true;
		while (cont && iter != null && iter.hasNext()) {
			EdbTC tc = (EdbTC) iter.next();
			if(tc == null)continue;
			if (!TCDCallback(tc, listener)) {
				cont = false;
			}
		}

		return cont;
	}

	public boolean TCDCallback(EdbTC tc, TCDCallbackListener listener) {
		if (tc == null || tc.datumList == null) return true;

		boolean cont = true;
		Iterator iter = tc.datumList.iterator();
		while (cont && iter.hasNext()) {
			EdbDatum datum = (EdbDatum) iter.next();
			if(datum == null)continue;
			if (!listener.callback(datum))cont = false;
			// Children are walked even when the listener has just returned false for this datum;
			// the loop stops only after that.
			if (!TCDCallback(datum, listener))cont = false;
		}
		return cont;
	}

	public boolean TCDCallback(TCDCallbackListener listener) {
		return TCDCallback((EdbDatum) null, listener);
	}

	public static abstract class TCCallbackListener {
		private Object user_data;

		public TCCallbackListener(Object ud) {
			user_data = ud;
		}

		protected Object getData() {
			return user_data;
		}

		abstract public boolean callback(EdbTC tc);
	}
	
	/**
	 * Visits EdbTCs instead of data: each tc goes to the listener, then the child EdbTCs of its
	 * data are walked. As above, a false result still lets that tc's subtree be walked before the
	 * loop stops.
	 */
	public boolean TCCallback(EdbDatum pdatum,TCCallbackListener listener){
		Iterator iter=(pdatum==null)?getTCIterator():pdatum.getChildrenIterator();
		if(iter==null)return true;
		
		boolean cont=true;
		while(cont && iter!=null && iter.hasNext()){
			EdbTC tc=(EdbTC)iter.next();
			if(tc==null)continue;
			
			if(!listener.callback(tc))cont=false;
			if(!TCCallback(tc,listener))cont=false;
		}

		return cont;
	}
	public boolean TCCallback(EdbTC tc,TCCallbackListener listener){
		if(tc==null || tc.datumList==null)return true;
		
		boolean cont=true;
		Iterator iter=tc.datumList.iterator();
		while(cont && iter.hasNext()){
			EdbDatum datum=(EdbDatum)iter.next();
			if(datum==null)continue;
			
			if(!TCCallback(datum,listener))cont=false;
		}
		return cont;
	}
	public boolean TCCallback(TCCallbackListener listener){
		return TCCallback((EdbDatum)null,listener);
	}

	private static class CBD_seekTC{
		EdbTC tc;
		String xn;
		
		CBD_seekTC(String xn){
			this.xn=xn;
		}
	}

	/**
	 * The name is normalized relative to pdatum first; the first EdbTC in walk order whose column
	 * XN equals it is returned. seek does not call mapping, so on an unmapped tuple it sees only
	 * the tuple's own columns, and it returns null whenever columns is null, even with pdatum
	 * given.
	 */
	public EdbTC seek(EdbDatum pdatum,String xn){
		if(columns==null)return null;

		xn=normalizeXN(pdatum,xn);

		CBD_seekTC cbd_seek=new CBD_seekTC(xn);
		TCCallback(pdatum,new TCCallbackListener(cbd_seek){
			public boolean callback(EdbTC tc){
				CBD_seekTC cbd=(CBD_seekTC)getData();

				if(tc.getColumn().getXN().equals(cbd.xn)){
					cbd.tc=tc;
					return false;
				}
				return true;
			}
		});

		return cbd_seek.tc;
	}

	public EdbTC seek(String xn) {
		return seek(null,xn);
	}

	public EdbTC seekTC(EdbDatum pdatum,String xn) {
		return seek(pdatum,xn);
	}

	/**
	 * The data of the column in order, after mapping; an empty list when the column has none.
	 */
	@SuppressWarnings("unchecked")
	public Iterable<EdbDatum> iterable(EdbDatum pdatum,String xn) {
		mapping();
		EdbTC tc=seek(pdatum,xn);
		if(tc==null || tc.datumList==null)return new ArrayList<EdbDatum>();
		return tc.getDatumList();
	}

	public Iterable<EdbDatum> iterable(String xn) {
		return iterable(null,xn);
	}

	/** The date of the tuple (the first datum of "@.date"); unusable when there is none. */
	public EdbDate getDate() {
		mapping();
		EdbDatum datum=EdbTC.getFirstDatum(seek("@.date"));
		return datum!=null ? datum.getDate() : new EdbDate(0);
	}

	public EdbTC seekTC(String xn) {
		return seek(null,xn);
	}

	public EdbDatum getPrimaryDatum(EdbDatum pdatum,String xn){
		EdbTC tc=seek(pdatum,xn);
		if(tc==null)return null;
		return tc.getPrimaryDatum();
	}

	/**
	 * Returns null when the column is missing or has no primary datum.
	 */
	public String getPrimaryText(EdbDatum pdatum,String xn){
		EdbTC tc=seek(pdatum,xn);
		if(tc==null)return null;

		EdbDatum datum=tc.getPrimaryDatum();
		if(datum==null)return null;

		return datum.getPrimaryText();
	}

	public String getPrimaryText(String xn){
		return getPrimaryText(null,xn);
	}

	/**
	 * Carries the phantom depth and listener into the anonymous callback.
	 */
	private static class CBD_grp {
		int depth;
		EdbPhantom listener;

		CBD_grp(int d, EdbPhantom lis) {
			depth = d;
			listener = lis;
		}
	}

	/**
	 * Asks for the mapto target and for every EID referenced by a datum as phantoms at the given
	 * depth. Those not loaded yet are registered with the listener so it waits for them. mapping
	 * is not called, so only references in the tuple's own columns are requested.
	 */
	void getReferenceAsPhantom(int depth, EdbPhantom listener) {
		int meid = getMapto();
		if (EIDisValid(meid)) {
			EdbObject obj = edb.getPhantom(meid, depth,listener);
			if (obj.isPhantom()) {
				listener.addWaitPhantom((EdbPhantom)obj);
			}
		}

		CBD_grp cbd_grp = new CBD_grp(depth, listener);
		TCDCallback(new TCDCallbackListener(cbd_grp) {
			public boolean callback(EdbDatum datum) {
				if (datum.EIDisValid()) {
					CBD_grp cbd_grp = (CBD_grp) getData();
					EdbObject obj = datum.getEDB().getPhantom(datum.getEID(), cbd_grp.depth, cbd_grp.listener);
					if (obj.isPhantom()) {
						cbd_grp.listener.addWaitPhantom((EdbPhantom)obj);
					}
				}
				return true;
			}
		});
	}
	
	public EdbCatalogue getReferences(){
		EdbCatalogue ca=new EdbCatalogue();

		// Mapping first lets references held in inherited columns be collected as well; the
		// contains test adds each EID only once.
		mapping();
		
		TCDCallback(new TCDCallbackListener(ca){
			public boolean callback(EdbDatum datum){
				if(!datum.EIDisValid())return true;
				
				EdbCatalogue ca=(EdbCatalogue)getData();
				if(!ca.contains(datum.getEID())){
					ca.add(datum.getEID());
				}
				
				return true;
			}
		});

		return ca;
	}

	public String getXN() {
		return getTable().getXN();
	}

	/** 項目の用途 (廃止された項目か否か)。呼ばれるたびに項目から求める */
	public EdbUsage getUsage(EdbColumn ci) {
		return new EdbUsage(ci.isObsoleted() ? EdbUsage.OBSOLETED : EdbUsage.NORMAL);
	}

	/** 活動記述列の変更後に用途を求め直す。用途は保持していないので、消すものはない */
	public void resetUsage() {
	}

	public boolean isPerson() {
		return false;
	}

	/** 自らのＣＭＳ上の位置を取得
	 * @return ＣＭＳ上の位置、なければ null
	 */
	public String getCMSLocation() {
		return null;
	}

	/** ログインの権限 (EdbAuthentication.LEVEL_*)。初めに問うた答えを保持する */
	public String getAuthLevel() {
		if (authLevel == null) {
			EDB edb = getEDB();
			int eid = getEID();
			// The tests run in the order egIsOdin, egIsStaff, egIsUser, and the first true one
			// decides; LEVEL_NONE is the result when none holds.
			authLevel = edb.egIsOdin(eid) ? EdbAuthentication.LEVEL_ODIN : edb.egIsStaff(eid) ? EdbAuthentication.LEVEL_STAFF
				: edb.egIsUser(eid) ? EdbAuthentication.LEVEL_USER : EdbAuthentication.LEVEL_NONE;
		}
		return authLevel;
	}
	private String authLevel;

	public boolean isPersonification() {
		return false;
	}

	public boolean isOrganization() {
		return false;
	}

	public boolean isPicture() {
		return false;
	}

	public boolean isArticle() {
		return false;
	}

	/**
	 * The rebuild is synchronized so that one tuple is never rebuilt by two threads at once; the
	 * lock is not held while the target is mapped. A nonzero
	 * tuple_mapped is the done marker, so a finished tuple returns at once. Each hop through a
	 * chain of mapto links costs one unit of recurse, which keeps cycles of mapto links finite.
	 */
	private void mapping(EdbPhantomListener lis,int recurse) {
		if (EDB.EOIDisValid(tuple_mapped))return;
		if(recurse<=0)return;
		
		int meid = getMapto();
		if (!EIDisValid(meid)) return;

		//Map先のタプルを取得する
		EdbTuple mtuple=null;
		if(lis!=null){
			EdbObject obj=edb.getPhantom(meid, lis);
			if(obj.isTuple()){
				mtuple=(EdbTuple)obj;
			}
		}else{
			mtuple=edb.getTuple(meid);
		}

		// With a listener the target may still be a phantom; nothing is marked then, so a later
		// call tries again.
		if (mtuple == null || !mtuple.isTuple())return;
		// The target is mapped first so that its own inherited columns can be copied too. With a
		// listener, an unfinished target stops here so no partial copy is marked done; without
		// one, the copy goes ahead.
		if(EIDisValid(mtuple.getMapto())){
			mtuple.mapping(lis,recurse-1);
			if(lis!=null){
				if(!mtuple.isMapped())return;
			}
		}

		synchronized (this) {
			// Checked again under the lock because another thread may have finished while this one
			// was mapping the target.
			if (EDB.EOIDisValid(tuple_mapped))return;

			ArrayList ncolumns = new ArrayList();

			Iterator iter = getTable().iterator();
			while (iter.hasNext()) {
				EdbColumn ci = (EdbColumn) iter.next();

				EdbTC tc = null;
				// The tuple's own column wins; only missing columns are copied from the target,
				// owned by this tuple and flagged mapped so duplicate drops them. For example, own
				// "title" plus target "title" and "date" gives own title and a copy of the
				// target's date, in table order.
				if ((tc = seek(ci.getXN())) == null) { //自身は空
					if ((tc = mtuple.seek(ci.getXN())) != null) {
						tc = tc.duplicate(this);
						tc.mapped = true;
					}
				}
				if (tc != null) {
					ncolumns.add(tc);
				}
			}
			
			if(ncolumns.isEmpty())ncolumns = null;
			columns = ncolumns;

			// The target's EOID becomes the done marker that the first check tests.
			tuple_mapped = mtuple.getEOID();
		}
	}

	public void mapping(){
		mapping(null,MAX_MAP_RECURSE);
	}

	public void mapping(EdbPhantomListener lis){
		mapping(lis,MAX_MAP_RECURSE);
	}

	public boolean isMapped(){
		return tuple_mapped!=0;
	}

	public boolean isCertifiable(){
		return getTable().getCertificateColumn()!=null;
	}

	/**
	 * Maps first so the certificate can come from the mapto target when the tuple lacks it.
	 */
	public String getCertificate(){
		if(!isCertifiable())return null;

		EdbColumn ci=getTable().getCertificateColumn();
		if(ci==null)return null;

		mapping();
		return getPrimaryText(ci.getXN());
	}

	/**
	 * Each of these is computed once per object. The lookup holds the tuples of the same table
	 * whose MAP column equals this EID, and ca_expand holds the result of getExpand.
	 */
	boolean expand_checked;
	EdbCatalogue ca_expand_map;
	EdbCatalogue ca_expand;

	private void expand_check(){
		if(expand_checked)return;

		EdbTableCondition tcon=new EdbTableCondition(getTable());
		tcon.addCondition(EdbColumnCondition.createCondition(edb, "MAP", new EdbEID(getEID())));
		ca_expand_map=edb.egLook(tcon);
		expand_checked=true;
	}

	private void expandSub(EdbCatalogue ca){
		// Adding this tuple before recursing ends the walk on cycles. The walk follows tuples that
		// map to this one and this one's own target, so the result is the connected group. For
		// example, if A and C both map to B, starting at A collects A, B and then C.
		if(ca.contain(getEID()))return; //すでにチェック済み
		ca.add(getEID(),this);

		expand_check();

		int size=ca_expand_map.size();
		for(int i=0;i<size;i++){
			int eid=ca_expand_map.getEID(i);
			EdbTuple tuple=edb.getTuple(eid);
			if(tuple!=null){
				tuple.expandSub(ca);
			}
		}

		int map=getMapto();
		if(EIDisValid(map)){
			EdbTuple tuple=edb.getTuple(map);
			if(tuple!=null){
				tuple.expandSub(ca);
			}
		}
	}

	/**
	 * The EIDs of this tuple and of the tuples mapped to or from it, in a new set each call.
	 */
	public Set<EdbEID> getExpand(){
		// The group is gathered on the first call and then reused.
		if(ca_expand==null){
			ca_expand=new EdbCatalogue(edb);
			expandSub(ca_expand);
		}
		return new LinkedHashSet<EdbEID>(ca_expand.eidList());
	}
}
