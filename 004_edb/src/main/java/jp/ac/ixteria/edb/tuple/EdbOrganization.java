/*
 * Organization tuples linked by "@.upper" data, which point to parent organizations, and
 * "@.member" data, which point to persons or sub-organizations. Every recursive walk over these
 * links carries an EdbCatalogue of visited EIDs: an organization already in it is not entered
 * again, so cyclic membership ends. Membership queries walk down through members. Containment
 * queries walk up through uppers that also list this organization as a member. Whether the
 * organization lies inside organization 10992 is computed once, cached in location, and reused to
 * shortcut other containment queries.
 */
package jp.ac.ixteria.edb.tuple;

import java.util.Iterator;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * 部局 : EDBタプルSPI
 */
public class EdbOrganization extends EdbTupleSpi {
    
    /** XML文書要素名 : organization */
    public static final String TUPLE_SPI_XML_XN = "organization";

    @Override
    public boolean isOrganization() {
	return true;
    }

    /**
     * コンストラクタ
     */
    public EdbOrganization(final EDB edb, final Element xml) throws Exception {
	super(edb, xml);
    }

    /**
     * コンストラクタ
     */
    public EdbOrganization(final EDB edb, final EdbTable edbTable) {
	super(edb, edbTable);
    }

    /**
     * Loads the data, then returns the EID of the first "@.upper" datum that is current and has a
     * valid EID. Returns 0 when there is none.
     */
    public int getParent() {
	mapping();
	final Iterator i = EdbTC.getDatumIterator(seek("@.upper"));
	while(i != null && i.hasNext()) {
	    final EdbDatum edbData = (EdbDatum) i.next();
	    if(edbData == null) continue;
	    if(edbData.atPresent() && edbData.EIDisValid()) return edbData.getEID();
	}
	return 0;
    }

    /**
     * Returns false as soon as this organization is met again. A person matches by EID, and member
     * organizations are searched recursively with the same visited set. Data that are not current,
     * or have invalid EIDs, are skipped.
     */
    private boolean personIsBelonged(final EdbPerson edbPerson, final EdbCatalogue ca_chk) {
	if(ca_chk.contains(getEID())) return false;
	ca_chk.add(getEID());
	mapping();
	for(final Iterator ii = EdbTC.getDatumIterator(seek("@.member"));ii != null && ii.hasNext();) {
	    final EdbDatum edbData = (EdbDatum) ii.next();
	    if(!edbData.EIDisValid() || !edbData.atPresent()) continue;
	    final EdbTuple member = getEDB().getTuple(edbData.getEID());
	    if(member == null) continue;
	    if(member.isPerson() && member.getEID() == edbPerson.getEID()) return true;
	    if(member.isOrganization() && ((EdbOrganization) member).personIsBelonged(edbPerson, ca_chk)) return true;
	}
	return false;
    }

    public boolean personIsBelonged(final EdbPerson edbPerson) {
	if(edbPerson == null) return false;
	return personIsBelonged(edbPerson, new EdbCatalogue());
    }

    /**
     * The availability and present checks come before the EID match, so an unavailable
     * organization is not inside even itself. For target 10992, a settled cached location answers
     * at once.
     */
    private boolean isInsideOf(final int edbID, final EdbCatalogue ca_chk) {
	if(!getAvailable()) return false;
	if(!atPresent()) return false;
	if(getEID() == edbID) return true;
	if(edbID == 10992) {
	    switch(location) {
		case LOCATION_INSIDE: return true;
		case LOCATION_OUTSIDE: return false;
	    }
	}

	if(ca_chk.contains(getEID())) return false;
	ca_chk.add(getEID());
	mapping();
	
	// An upper counts only if it also lists this EID as a current member. In that case the search
	// continues from the upper, sharing the visited set.
	for(final Iterator i = EdbTC.getDatumIterator(seek("@.upper"));i != null && i.hasNext();) {
	    final EdbDatum edbData = (EdbDatum) i.next();
	    if(!edbData.atPresent() || !edbData.EIDisValid()) continue;
	    final EdbOrganization u = getEDB().getOrganization(edbData.getEID());
	    if(u == null) continue;
	    for(final Iterator ii = EdbTC.getDatumIterator(u.seek("@.member"));ii != null && ii.hasNext();) {
		final EdbDatum md = (EdbDatum) ii.next();
		if(!md.atPresent() || !md.EIDisValid()) continue;
		if(md.getEID() != getEID()) continue;
		if(u.isInsideOf(edbID, ca_chk)) return true;
		// Stops at the first matching member entry, whether or not the upper's search succeeded,
		// so each upper is tried at most once.
		break;
	    }
	}
	return false;
    }

    /**
     * この部局が指定された部局に含まれていればtrueを返す
     */
    public boolean isInsideOf(final int edbID) {
	// The first query for 10992 walks the uppers and stores the result in location. Later queries
	// read the cached value. The cache is never reset here.
	if(edbID == 10992) {
	    switch(location) {
		case LOCATION_INSIDE:
		    return true;
		case LOCATION_OUTSIDE:
		    return false;
		default:
		    final boolean inside = isInsideOf(edbID, new EdbCatalogue());
		    location = inside ? LOCATION_INSIDE : LOCATION_OUTSIDE;
		    return inside;
	    }
	}
	// Fills the cache first, because both shortcuts below depend on it.
	if(location == LOCATION_UNKNOWN) {
	    isInsideOf(10992);
	}
	final EdbOrganization u = getEDB().getOrganization(10992);
	if(u == null) return false;
	if(location == LOCATION_INSIDE) {
	    // If this organization is inside 10992 and 10992 is inside the target, then this
	    // organization is inside the target too.
	    if(u.isInsideOf(edbID, new EdbCatalogue())) return true;
	} else if(location == LOCATION_OUTSIDE) {
	    // An organization outside 10992 cannot be inside an organization that lies inside 10992.
	    final EdbOrganization t = getEDB().getOrganization(edbID);
	    if(t != null && t.isInsideOf(10992)) return false;
	}
	// Reached when the 10992 cache does not settle the answer.
	return isInsideOf(edbID, new EdbCatalogue());
    }

    /**
     * Depth-first walk that records this organization, with itself as the object, and every
     * reachable member. Sub-organizations recurse, and other tuples are added directly. The
     * visited check applies only to organizations.
     */
    private void collectMembers(final EdbCatalogue ca) {
	if(ca.contains(getEID())) return;
	ca.add(getEID(), this);
	mapping();
	for(final Iterator i = EdbTC.getDatumIterator(seek("@.member"));i != null && i.hasNext();) {
	    final EdbDatum edbData = (EdbDatum) i.next();
	    if(!edbData.EIDisValid() || !edbData.atPresent()) continue;
	    final EdbTuple member = getEDB().getTuple(edbData.getEID());
	    if(member == null) continue;
	    if(member.isOrganization()) {
		((EdbOrganization) member).collectMembers(ca);
	    } else {
		ca.add(member.getEID(), member);
	    }
	}
    }

    /**
     * Collects all members, then keeps only persons. Organizations reached by the walk are
     * dropped.
     */
    public EdbCatalogue collectPersons() {
	final EdbCatalogue ca;
	collectMembers(ca = new EdbCatalogue());
	final EdbCatalogue ca_person = new EdbCatalogue();
	for(int i = 0,size = ca.size();i < size;i++) {
	    final EdbTuple p = (EdbTuple) ca.getObject(i);
	    if(p != null && p.isPerson()) ca_person.add(p.getEID(), p);
	}
	return ca_person;
    }

    public EdbCatalogue collectPersonifications() {
	final EdbCatalogue ca;
	collectMembers(ca = new EdbCatalogue());
	final EdbCatalogue ca_personification = new EdbCatalogue();
	for(int i = 0,size = ca.size();i < size;i++) {
	    final EdbTuple p = (EdbTuple) ca.getObject(i);
	    if(p != null && p.isPersonification()) ca_personification.add(p.getEID(), p);
	}
	return ca_personification;
    }

    /**
     * Keeps the organizations reached by the walk, excluding this organization itself.
     */
    public EdbCatalogue collectDescendants() {
	final EdbCatalogue ca;
	collectMembers(ca = new EdbCatalogue());
	final EdbCatalogue ca_organization = new EdbCatalogue();
	for(int i = 0,size = ca.size();i < size;i++) {
	    final EdbTuple u = (EdbTuple) ca.getObject(i);
	    if(u != null && u.isOrganization() && u.getEID() != getEID()) {
		ca_organization.add(u.getEID(), u);
	    }
	}
	return ca_organization;
    }

    /**
     * A person is added only if a current, valid "@.title" datum under that membership entry is in
     * ca_title. The first matching title is enough.
     */
    private void collectTitledPersons(final EdbCatalogue ca, final EdbCatalogue ca_title) {
	if(ca.contains(getEID())) return;
	ca.add(getEID(), this);
	mapping();

	for(final Iterator i = EdbTC.getDatumIterator(seek("@.member"));i != null && i.hasNext();) {
	    final EdbDatum mm = (EdbDatum) i.next();
	    if(!mm.EIDisValid() || !mm.atPresent()) continue;
	    final EdbTuple member = getEDB().getTuple(mm.getEID());
	    if(member == null) continue;
	    if(member.isOrganization()) {
		((EdbOrganization) member).collectTitledPersons(ca, ca_title);
	    } else if(member.isPerson()) {
		final EdbTC tc = mm.getTuple().seek(mm, "@.title");
		for(final Iterator ii = EdbTC.getDatumIterator(tc);ii != null && ii.hasNext();) {
		    final EdbDatum d = (EdbDatum) ii.next();
		    if(!d.EIDisValid() || !d.atPresent()) continue;
		    if(!ca_title.contains(d.getEID())) continue;
		    ca.add(member.getEID(), member);
		    break;
		}
	    }
	}
    }

    /**
     * The walk also records the organizations it passes through, so the result is filtered down to
     * persons.
     */
    public EdbCatalogue collectTitledPersons(final EdbCatalogue ca_title) {
	final EdbCatalogue ca;
	collectTitledPersons(ca = new EdbCatalogue(), ca_title);
	final EdbCatalogue ca_person = new EdbCatalogue();
	for(int i = 0,size = ca.size();i < size;i++) {
	    final EdbTuple p = (EdbTuple) ca.getObject(i);
	    if(p != null && p.isPerson()) ca_person.add(p.getEID(), p);
	}
	return ca_person;
    }

    /**
     * Teachers are members whose title is listed in the EDB's ca_teacherTitles. Personnel use
     * ca_personnelTitles in the same way.
     */
    public EdbCatalogue collectTeachers() {
	return collectTitledPersons(getEDB().ca_teacherTitles);
    }

    public EdbCatalogue collectPersonnels() {
	return collectTitledPersons(getEDB().ca_personnelTitles);
    }
    /** 部局 10992 に含まれるかどうかの判定結果のキャッシュ */
    private int location = LOCATION_UNKNOWN;
    /**
     * Values of location: 0 means not yet computed, 1 means inside 10992, 2 means outside. The
     * value is kept separately for each organization instance.
     */
    private static final int LOCATION_UNKNOWN = 0;
    private static final int LOCATION_INSIDE = 1;
    private static final int LOCATION_OUTSIDE = 2;

    static Class edbOrganizationClass;
    static {
	EdbTupleSpi.registerTupleSpiModule("organization", (edbOrganizationClass == null ? class$("jp.ac.ixteria.edb.tuple.EdbOrganization") : edbOrganizationClass));
    }
    static Class class$(String s) {
	try {
	    return Class.forName(s);
	} catch(ClassNotFoundException classnotfoundexception) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
	}
    }
}
