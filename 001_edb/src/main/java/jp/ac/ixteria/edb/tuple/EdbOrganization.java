/*
 * Models an organization tuple whose "@.upper" and "@.member" columns link it to other tuples, and
 * answers questions by walking those links. It looks up the first upper organization, tests
 * whether a person belongs somewhere under it, and tests whether it sits under a given ancestor,
 * caching that answer for organization 10992. It also gathers every member at any depth, then
 * filters the result to persons, personifications, nested organizations, or persons whose
 * membership carries one of a set of titles. Each recursive walk carries an EdbCatalogue of
 * visited EIDs, so a cycle of links ends instead of recursing forever.
 */
package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

public class EdbOrganization extends EdbTupleSpi {
    public static final String TUPLE_SPI_XML_XN = "organization";
    private static final int LOCATION_UNKNOWN = 0;
    private static final int LOCATION_INSIDE = 1;
    private static final int LOCATION_OUTSIDE = 2;
    /**
     * Only the public isInsideOf(int) assigns this, when asked about 10992; after that it stays
     * INSIDE or OUTSIDE for the life of the object, whatever date later calls use.
     */
    private int location = LOCATION_UNKNOWN;		// 組織10992の内側か外側かを記憶するために使う

    static {
	registerTupleSpiModule(EdbOrganization.TUPLE_SPI_XML_XN,EdbOrganization.tupleClass != null ? EdbOrganization.tupleClass : (EdbOrganization.tupleClass = EdbOrganization.classForName("jp.ac.ixteria.edb.tuple.EdbOrganization")));
    }

    public EdbOrganization(EDB ec,Element elem)
    {
	super(ec,elem);
    }
        
    public EdbOrganization(EDB ec,EdbTable tbl)
    {
	super(ec,tbl);
    }

    public boolean isOrganization()
    {
	return true;
    }

    /**
     * Returns the EID of the first present, valid "@.upper" entry, or 0 when there is none.
     */
    public int getParent()
    {
	mapping();
	for (EdbDatum datum=EdbTC.getFirstDatum(seek("@.upper"));datum != null;datum=datum.next()){
	    if (datum.atPresent() && datum.EIDisValid()) return datum.getEID();
	}
	return 0;
    }
    
    /**
     * Depth-first search of members valid at date: true when a direct member has the person's EID
     * or a member organization finds it. For example, if A lists B and B lists A, the second visit
     * to A stops at the visited check and returns false.
     */
    private boolean personIsBelongedAt(EdbPerson person,EdbCatalogue ca_chk,final EdbDate date)
    {
	if (ca_chk.contains(getEID())) return false;
	// Members are prefetched before this EID is marked visited and before the member list is
	// walked.
	prefetchMembers();
	ca_chk.add(getEID());
	mapping();
	for (EdbDatum datum=EdbTC.getFirstDatum(seek("@.member"));datum != null;datum=datum.next()){
	    if (!datum.EIDisValid() || !datum.inPeriod(date)) continue;
	    final EdbTuple member = getEDB().getTuple(datum.getEID());
	    if (member != null){
		if (member.isPerson() && member.getEID() == person.getEID()) return true;
		else if (member.isOrganization() && ((EdbOrganization )member).personIsBelongedAt(person,ca_chk,date)) return true;
	    }
	}
	return false;
    }
    /**
     * A null person gives false; otherwise the search starts from a fresh visited set and the
     * present date.
     */
    public boolean personIsBelonged(EdbPerson person)
    {
	if (person == null) return false;
	return personIsBelongedAt(person,new EdbCatalogue(),getEDB().getPresentDate());
    }

    /**
     * Walks upward: an upper organization counts only if its own "@.member" list also names this
     * EID at the date, and only then is it searched in turn.
     */
    private boolean isInsideOf(final int ancestor,EdbCatalogue ca_chk,final EdbDate date)
    {
	if (!getAvailable()) return false;	// 組織が期限切れ状態の場合はfalseを返す
	if (!inPeriod(date)) return false;	// 指定期間中に組織が存在しない場合はfalseを返す
	if (getEID() == ancestor) return true;	// 自分自身の場合はtrueを返す
	if (ancestor == 10992){
	    if (location == LOCATION_INSIDE) return true;	// 内側と確定している場合はtrueを返す
	    else if (location == LOCATION_OUTSIDE) return false;	// 外側と確定している場合はfalseを返す
	}
	if (ca_chk.contains(getEID())) return false;	// 無限ループしてしまうような場合はfalseを返す
	ca_chk.add(getEID());	// 検査対象に加える
	mapping();
	for (EdbDatum datum=EdbTC.getFirstDatum(seek("@.upper"));datum != null;datum=datum.next()){
	    if (!datum.inPeriod(date) || !datum.EIDisValid()) continue;
	    final EdbOrganization u = getEDB().getOrganization(datum.getEID());
	    if (u == null) continue;
	    for (EdbDatum md=EdbTC.getFirstDatum(u.seek("@.member"));md != null;md=md.next()){
		if (!md.inPeriod(date) || !md.EIDisValid()) continue;
		if (md.getEID() == getEID()){
		    if (u.isInsideOf(ancestor,ca_chk,date)) return true;
		    // Only the first matching member entry of each upper is tried; if it fails, the loop
		    // goes on to the next upper.
		    break;
		}
	    }
	}
	return false;
    }
    /**
     * For 10992 the first call computes the answer at the present date and stores it, so later
     * calls return the stored answer without walking again.
     */
    public boolean isInsideOf(final int ancestor)
    {
	if (ancestor == 10992){
	    switch (location){
	    case LOCATION_INSIDE:
		return true;
	    case LOCATION_OUTSIDE:
		return false;
	    default:
		{
		    boolean inside = isInsideOf(ancestor,new EdbCatalogue(),getEDB().getPresentDate());
		    location = inside ? LOCATION_INSIDE : LOCATION_OUTSIDE;
		    return inside;
		}
	    }
	}
	// Works out and caches the position relative to 10992 first.
	if (location == LOCATION_UNKNOWN) isInsideOf(10992);
	// For any other ancestor, the result is false whenever organization 10992 cannot be fetched,
	// before any walk starts.
	final EdbOrganization u = getEDB().getOrganization(10992);
	if (u == null) return false;	// 基準となる組織が無い場合は判定できない
	// Whether this organization is inside or outside 10992, the answer comes from a walk from this
	// node over its upper links.
	return isInsideOf(ancestor,new EdbCatalogue(),getEDB().getPresentDate());
    }

    /**
     * Calls getPhantom for every valid member EID and discards the result, so that the member
     * walks that follow find those EIDs already requested.
     */
    private void prefetchMembers()
    {
	mapping();
	for (EdbDatum datum=EdbTC.getFirstDatum(seek("@.member"));datum != null;datum=datum.next()){
	    if (!datum.EIDisValid()) continue;
	    getEDB().getPhantom(datum.getEID());
	}
    }
    /**
     * Adds this organization and then, recursively, every member; non-organization members are
     * added as they are. The catalogue therefore mixes organizations, persons and any other kind.
     */
    private void collectMembersAt(EdbCatalogue ca,EdbDate date)
    {
	if (ca.contains(getEID())) return;
	prefetchMembers();
	ca.add(getEID(),this);
	mapping();
	for (EdbDatum datum=EdbTC.getFirstDatum(seek("@.member"));datum != null;datum=datum.next()){
	    if (!datum.EIDisValid()) continue;
	    // A null date turns off the period filter, which is how collectPersonsAtAnytime includes
	    // past and future members.
	    if (date != null && !datum.inPeriod(date)) continue;
	    final EdbTuple member = getEDB().getTuple(datum.getEID());
	    if (member != null){
		if (member.isOrganization()) ((EdbOrganization )member).collectMembersAt(ca,date);
		else ca.add(member.getEID(),member);
	    }
	}
    }
    /**
     * If A lists person P and sub-organization B, and B lists person Q, the walk yields A, P, B
     * and Q, and this keeps only P and Q.
     */
    public EdbCatalogue collectPersonsAt(EdbDate date)
    {
	EdbCatalogue ca = new EdbCatalogue();
	collectMembersAt(ca,date);
	EdbCatalogue ca_person = new EdbCatalogue();
	for (int i=0,size=ca.size();i<size;i++){
	    final EdbTuple tuple = (EdbTuple )ca.getObject(i);
	    if (tuple == null || !tuple.isPerson()) continue;
	    ca_person.add(tuple.getEID(),tuple);
	}
	return ca_person;
    }
    public EdbCatalogue collectPersonsAtAnytime()
    {
	return collectPersonsAt(null);
    }
    public EdbCatalogue collectPersons()
    {
	return collectPersonsAt(getEDB().getPresentDate());
    }
    public EdbCatalogue collectPersonificationsAt(EdbDate date)
    {
	EdbCatalogue ca = new EdbCatalogue();
	collectMembersAt(ca,date);
	EdbCatalogue ca_personification = new EdbCatalogue();
	for (int i=0,size=ca.size();i<size;i++){
	    final EdbTuple tuple = (EdbTuple )ca.getObject(i);
	    if (tuple == null || !tuple.isPersonification()) continue;
	    ca_personification.add(tuple.getEID(),tuple);
	}
	return ca_personification;
    }
    public EdbCatalogue collectPersonifications()
    {
	return collectPersonificationsAt(getEDB().getPresentDate());
    }
    public EdbCatalogue collectDescendantsAt(final EdbDate date)
    {
	EdbCatalogue ca = new EdbCatalogue();
	collectMembersAt(ca,date);
	EdbCatalogue ca_organization = new EdbCatalogue();
	for (int i=0,size=ca.size();i<size;i++){
	    final EdbTuple tuple = (EdbTuple )ca.getObject(i);
	    // The starting organization is in the walked catalogue too, so its own EID is dropped here
	    // to leave only nested organizations.
	    if (tuple == null || !tuple.isOrganization() || tuple.getEID() == getEID()) continue;
	    ca_organization.add(tuple.getEID(),tuple);
	}
	return ca_organization;
    }
    public EdbCatalogue collectDescendants()
    {
	return collectDescendantsAt(getEDB().getPresentDate());
    }
    
    /**
     * Like collectMembersAt, but a person is added only when its membership entry has a title
     * valid at the date whose EID is in ca_title; visited organizations share the same catalogue.
     */
    private void collectTitledPersonsAt(EdbCatalogue ca,EdbCatalogue ca_title,final EdbDate date)
    {
	if (ca.contains(getEID())) return;
	prefetchMembers();
	ca.add(getEID(),this);
	mapping();
	for (EdbDatum datum=EdbTC.getFirstDatum(seek("@.member"));datum != null;datum=datum.next()){
	    if (!datum.EIDisValid() || !datum.inPeriod(date)) continue;
	    final EdbTuple member = getEDB().getTuple(datum.getEID());
	    if (member != null){
		if (member.isOrganization()) ((EdbOrganization )member).collectTitledPersonsAt(ca,ca_title,date);
		else if (member.isPerson()){
		    // The titles are read under the member datum itself, through its owning tuple, not
		    // from the person tuple.
		    for (EdbDatum d=EdbTC.getFirstDatum(datum.getTuple().seek(datum,"@.title"));d != null;d=d.next()){
			if (d.EIDisValid() && d.inPeriod(date) && ca_title.contains(d.getEID())){
			    ca.add(member.getEID(),member);
			    // Stops at the first matching title, so a person with two qualifying titles is
			    // added once here.
			    break;
			}
		    }
		}
	    }
	}
    }
    public EdbCatalogue collectTitledPersonsAt(EdbCatalogue ca_title,EdbDate date)
    {
	EdbCatalogue ca = new EdbCatalogue();
	collectTitledPersonsAt(ca,ca_title,date);
	EdbCatalogue ca_person = new EdbCatalogue();
	for (int i=0,size=ca.size();i<size;i++){
	    final EdbTuple tuple = (EdbTuple )ca.getObject(i);
	    if (tuple == null || !tuple.isPerson()) continue;
	    ca_person.add(tuple.getEID(),tuple);
	}
	return ca_person;
    }
    public EdbCatalogue collectTitledPersons(EdbCatalogue ca_title)
    {
	return collectTitledPersonsAt(ca_title,getEDB().getPresentDate());
    }
    /**
     * These four wrappers pass the database's teacher-title or personnel-title catalogue as
     * ca_title.
     */
    public EdbCatalogue collectTeachersAt(EdbDate date)
    {
	return collectTitledPersonsAt(getEDB().ca_teacherTitles,date);
    }
    public EdbCatalogue collectTeachers()
    {
	return collectTitledPersons(getEDB().ca_teacherTitles);
    }
    public EdbCatalogue collectPersonnelsAt(EdbDate date)
    {
	return collectTitledPersonsAt(getEDB().ca_personnelTitles,date);
    }
    public EdbCatalogue collectPersonnels()
    {
	return collectTitledPersons(getEDB().ca_personnelTitles);
    }

    /**
     * Direct members only, with no recursion; a member is kept only when getOrganization returns
     * an organization for its EID.
     */
    public EdbCatalogue getChildrenAt(EdbDate date)
    {
	EdbCatalogue ca = new EdbCatalogue();
	for (EdbDatum datum=EdbTC.getFirstDatum(seek("@.member"));datum != null;datum=datum.next()){
	    if (!datum.EIDisValid() || !datum.inPeriod(date)) continue;
	    final EdbOrganization co = getEDB().getOrganization(datum.getEID());
	    if (co != null) ca.add(co.getEID(),co);
	}
	return ca;
    }
    public EdbCatalogue getChildren()
    {
	return getChildrenAt(getEDB().getPresentDate());
    }

    static Class tupleClass;

    /**
     * A missing class is rethrown as NoClassDefFoundError, with the ClassNotFoundException as its
     * cause.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch(ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

}
