/*
 * Models an organization tuple whose hierarchy lives in two reference columns: "@.upper" points to
 * higher organizations and "@.member" lists persons, personifications and sub-organizations. Each
 * recursive walk carries an EdbCatalogue of EIDs already visited, so cycles in the data end the
 * search instead of looping. Member collection goes downward through "@.member", while isInsideOf
 * goes upward through "@.upper" and only follows a link that the upper organization confirms in
 * its own member list. Answers about the reference organization 10992 are kept per instance in the
 * location field. The class registers itself under "organization" when it is first initialized.
 */
package jp.ac.ixteria.edb.tuple;

import java.util.Iterator;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * 所属 Tuple.
 */
public class EdbOrganization extends EdbTupleSpi {

	/**
	 * CONSYS.xml での識別子
	 */
	public static final String TUPLE_SPI_XML_XN="organization";

	/**
	 * コンストラクタ．
	 * @param ec 所属すべきデータベース
	 * @param ele 作成元のXML要素
	 * @throws Exception 構築中に生じた例外
	 */
	public EdbOrganization(EDB ec,Element ele) throws Exception { super(ec,ele); }

	/**
	 * コンストラクタ．
	 * @param ec 所属すべきデータベース
	 * @param tb 所属すべきテーブル
	 */
	public EdbOrganization(EDB ec,EdbTable tb) {
		super(ec,tb);
	}

	@Override
	public boolean isOrganization() { return true; }

	/**
	 * 上級の所属を返します。
	 * @return 所属EID(EdbEID.NULLは存在しなかったことを意味する)
	 */
	public EdbEID getParent() {
		// Resolves the mapping before "@.upper" is read.
		mapping();
		Iterator iter=EdbTC.getDatumIterator(seek("@.upper"));
		while(iter!=null&&iter.hasNext()) {
			EdbDatum datum=(EdbDatum)iter.next();
			// Entries are skipped one by one, so an upper link that has ended or has no valid EID
			// never hides a later valid one.
			if(datum==null) continue;
			if(!datum.atPresent()) continue;
			if(!datum.EIDisValid()) continue;
			// Only the first present entry with a valid EID counts; further upper organizations
			// are ignored and EdbEID.NULL means none.
			return datum.eid();
		}
		return EdbEID.NULL;
	}

	/**
	 * 所属員の記述を返します。
	 * @return "@.member" の記述
	 */
	public Iterable<EdbDatum> members() {
		return iterable("@.member");
	}

	// 現在有効な最初の記述のEID（無ければ EdbEID.NULL）
	private EdbEID getFirstEID(String xn) {
		for(EdbDatum datum : iterable(xn)) {
			if(datum.atPresent() && datum.eidIsValid()) return datum.eid();
		}
		return EdbEID.NULL;
	}

	/**
	 * 所属の属性を返します。
	 * @return 属性EID(EdbEID.NULLは存在しなかったことを意味する)
	 */
	public EdbEID getAttribute() {
		return getFirstEID("@.attribute");
	}

	/**
	 * 研究クラスタかどうかを返します。
	 * @return 属性が研究クラスタならtrue
	 */
	public boolean isResearchCluster() {
		// With no attribute, EdbEID.NULL is compared and the result is false.
		return getAttribute().equals(EDB.ORGAN_ATTRIBUTE_RESEARCH_CLUSTER_EID);
	}

	/**
	 * 後継の所属を返します。
	 * @return 所属EID(EdbEID.NULLは存在しなかったことを意味する)
	 */
	public EdbEID getSuccessor() {
		return getFirstEID("@.successor");
	}

	/**
	 * 後継の所属を返します。
	 * @return 後継の所属(無ければnull)
	 */
	public EdbOrganization getSuccessorOrganization() {
		EdbEID eid=getSuccessor();
		// An invalid successor EID returns null without any lookup; getOrganization may also
		// return null for a valid one.
		return eid.isValid() ? getEDB().getOrganization(eid) : null;
	}

	/**
	 * ある人物が、この所属に所属しているかどうかを返します。
	 * @param person 人
	 * @param ca_chk 探索済みリスト
	 * @return 所属していたらtrue
	 */
	private boolean personIsBelonged(EdbPerson person,EdbCatalogue ca_chk) {
		// An organization already in ca_chk yields false, so a cyclic member list such as A→B→A
		// ends after each is visited once.
		if(ca_chk.contains(getEID())) return false;
		ca_chk.add(getEID());
		mapping();
		Iterator iter=EdbTC.getDatumIterator(seek("@.member"));
		while(iter!=null&&iter.hasNext()) {
			EdbDatum datum=(EdbDatum)iter.next();
			// Ended or invalid memberships are ignored, so only current members count.
			if(!datum.EIDisValid()||!datum.atPresent()) continue;
			EdbTuple member=getEDB().getTuple(datum.getEID());
			if(member==null) continue;
			if(member.isPerson()) {
				// The person and organization checks are independent ifs, so one member tuple can
				// take either path.
				if(member.getEID()==person.getEID()) return true;
			}
			if(member.isOrganization())
				if(((EdbOrganization)member).personIsBelonged(person,ca_chk)) return true;
		}
		return false;
	}
	/**
	 * ある人物が、この所属に所属しているかどうかを返します。
	 * @param person 人
	 * @return 所属していたらtrue
	 */
	public boolean personIsBelonged(EdbPerson person) {
		if(person==null) return false;
		return personIsBelonged(person,new EdbCatalogue());
	}

	/**
	 * この所属が、指定された所属配下にあるかどうかを返します。
	 * @param ancestor 探索上の先祖の所属EID
	 * @param ca_chk 探索済みリスト
	 * @return 配下にあったらtrue
	 */
	private boolean isInsideOf(int ancestor,EdbCatalogue ca_chk) {
		// Availability and presence are checked before the EID comparison, so an unavailable or
		// ended organization is not inside even the ancestor equal to itself.
		if(!getAvailable()) return false;
		if(!atPresent()) return false;
		if(getEID()==ancestor) return true;
		if(ancestor==10992) { // 判定結果をキャッシュする基準所属
			if(location==LOCATION_INSIDE) return true;
			if(location==LOCATION_OUTSIDE) return false;
		}
		// Marking the organization visited only after the cache check means a cached answer is
		// returned without touching ca_chk.
		if(ca_chk.contains(getEID())) return false;
		ca_chk.add(getEID());
		mapping();
		Iterator iter=EdbTC.getDatumIterator(seek("@.upper"));
		while(iter!=null&&iter.hasNext()) {
			EdbDatum datum=(EdbDatum)iter.next();
			// An upper link is followed only when the upper organization u also lists this
			// organization as a current member. If A names B in "@.upper" but B's "@.member" lacks
			// A, B is not searched.
			if(!datum.atPresent()||!datum.EIDisValid()) continue;
			EdbOrganization u=getEDB().getOrganization(datum.getEID());
			if(u==null) continue;
			Iterator it=EdbTC.getDatumIterator(u.seek("@.member"));
			while(it!=null&&it.hasNext()) {
				EdbDatum md=(EdbDatum)it.next();
				if(!md.atPresent()||!md.EIDisValid()) continue;
				if(md.getEID()==getEID()) {
					if(u.isInsideOf(ancestor,ca_chk)) return true;
					// The inner loop stops at the first matching membership; whatever u answered,
					// the next upper link is tried.
					break;
				}
			}
		}
		return false;
	}
	/**
	 * この所属が、指定された所属配下にあるかどうかを返します。
	 * @param ancestor 探索上の先祖の所属
	 * @return 配下にあったらtrue
	 */
	public boolean isInsideOf(EdbEIDHolder ancestor) {
		return isInsideOf(ancestor.eid().get());
	}
	/**
	 * この所属が、指定された所属配下にあるかどうかを返します。
	 * @param ancestor 探索上の先祖の所属EID
	 * @return 配下にあったらtrue
	 */
	public boolean isInsideOf(int ancestor) {
		/*
		 * 基準所属に対する判定結果は location にキャッシュする
		 */
		if(ancestor==10992) {
			switch(location) {
				case LOCATION_INSIDE:
					return true;
				case LOCATION_OUTSIDE:
					return false;
			}
			// The search runs only on the first call for 10992; later calls read location.
			boolean inside=isInsideOf(ancestor,new EdbCatalogue());
			if(inside) location=LOCATION_INSIDE;
			else location=LOCATION_OUTSIDE;
			return inside;
		}
		// The cache is filled first, then the question is delegated to organization 10992 itself:
		// inside it, a positive answer of its own holds; outside, the search is done directly.
		if(location==LOCATION_UNKNOWN) isInsideOf(10992);
		// A missing organization 10992 makes the answer false for every other ancestor.
		EdbOrganization u=getEDB().getOrganization(10992);
		if(u==null) return false;
		if(location==LOCATION_INSIDE && u.isInsideOf(ancestor,new EdbCatalogue())) return true;
		if(location==LOCATION_OUTSIDE) return isInsideOf(ancestor,new EdbCatalogue());
		// Reached if location is still unknown, or if 10992 itself is not under the ancestor.
		return isInsideOf(ancestor,new EdbCatalogue());
	}

	/**
	 * この所属に含まれる所属員を収集します。
	 * @param ca 収集結果
	 */
	private void collectMembers(EdbCatalogue ca) {
		// The catalogue doubles as the visited set and the result: this organization is added
		// before its members, so a member organization met again is not entered twice.
		if(ca.contains(getEID())) return;
		ca.add(getEID(),this);
		mapping();
		Iterator iter=EdbTC.getDatumIterator(seek("@.member"));
		while(iter!=null&&iter.hasNext()) {
			EdbDatum datum=(EdbDatum)iter.next();
			if(!datum.EIDisValid()||!datum.atPresent()) continue;
			EdbTuple member=getEDB().getTuple(datum.getEID());
			if(member==null) continue;
			// Member organizations are recursed into and never added here directly; they enter the
			// catalogue at the start of their own call.
			if(member.isOrganization())
				((EdbOrganization)member).collectMembers(ca);
			else
				ca.add(member.getEID(),member);
		}
	}

	private void prefetchMembers() {
		mapping();
		// Requests a phantom for each valid member EID before collectMembersAt fetches the member
		// tuples one by one.
		for(EdbDatum datum : members()) {
			if(!datum.EIDisValid()) continue;
			getEDB().getPhantom(datum.getEID());
		}
	}
	/**
	 * この所属に含まれる所属員を、指定された日(nullなら期間を問わない)について収集します。
	 * @param ca 収集結果
	 * @param date 日付
	 */
	private void collectMembersAt(EdbCatalogue ca,EdbDate date) {
		if(ca.contains(getEID())) return;
		prefetchMembers();
		ca.add(getEID(),this);
		for(EdbDatum datum : members()) {
			if(!datum.EIDisValid()) continue;
			// Unlike collectMembers, presence is not tested: a member is kept if its period covers
			// the date, or always when date is null.
			if(date!=null && !datum.inPeriod(date)) continue;
			EdbTuple member=getEDB().getTuple(datum.getEID());
			if(member==null) continue;
			if(member.isOrganization())
				((EdbOrganization)member).collectMembersAt(ca,date);
			else
				ca.add(member.getEID(),member);
		}
	}
	/**
	 * この所属下に指定された日にいた個人を収集します。
	 * @param date 日付(nullなら期間を問わない)
	 * @return 個人のリスト(Tupleが EdbPerson である)
	 */
	public EdbCatalogue collectPersonsAt(EdbDate date) {
		EdbCatalogue ca=new EdbCatalogue();
		collectMembersAt(ca,date);
		EdbCatalogue ca_person=new EdbCatalogue();
		// The collected catalogue also holds this organization and every nested one, so only
		// person tuples are copied out.
		for(int i=0,size=ca.size();i<size;i++) {
			EdbTuple tuple=(EdbTuple)ca.getObject(i);
			if(tuple==null || !tuple.isPerson()) continue;
			ca_person.add(tuple.getEID(),tuple);
		}
		return ca_person;
	}
	/**
	 * この所属下にいたことのある個人を収集します。
	 * @return 個人のリスト(Tupleが EdbPerson である)
	 */
	public EdbCatalogue collectPersonsAtAnytime() {
		return collectPersonsAt(null);
	}

	/**
	 * この所属下にいる個人を収集します。
	 * @return 個人のリスト(Tupleが EdbPerson である)
	 */
	public EdbCatalogue collectPersons() {
		EdbCatalogue ca;
		// Returns only members current now; collectPersonsAt(null) also includes past ones.
		collectMembers(ca=new EdbCatalogue());
		EdbCatalogue ca_person=new EdbCatalogue();
		int size=ca.size();
		for(int i=0;i<size;i++) {
			EdbTuple tuple=(EdbTuple)ca.getObject(i);
			if(tuple==null) continue;
			if(tuple.isPerson()) ca_person.add(tuple.getEID(),tuple);
		}
		return ca_person;
	}

	/**
	 * この所属下にいる擬人を収集します。
	 * @return 擬人のリスト(Tupleが EdbPersonification である)
	 */
	public EdbCatalogue collectPersonifications() {
		EdbCatalogue ca;
		collectMembers(ca=new EdbCatalogue());
		EdbCatalogue ca_personification=new EdbCatalogue();
		int size=ca.size();
		for(int i=0;i<size;i++) {
			EdbTuple tuple=(EdbTuple)ca.getObject(i);
			if(tuple==null) continue;
			if(tuple.isPersonification()) ca_personification.add(tuple.getEID(),tuple);
		}
		return ca_personification;
	}

	/**
	 * この所属下にある所属を収集します。このオブジェクトは含まれません。
	 * @return 所属のリスト(Tupleが EdbOrganization である)
	 */
	public EdbCatalogue collectDescendants() {
		EdbCatalogue ca;
		collectMembers(ca=new EdbCatalogue());
		EdbCatalogue ca_organization=new EdbCatalogue();
		int size=ca.size();
		for(int i=0;i<size;i++) {
			EdbTuple tuple=(EdbTuple)ca.getObject(i);
			if(tuple==null) continue;
			// This organization was added first by collectMembers, so its own EID is filtered out
			// here.
			if(tuple.isOrganization())
				if(tuple.getEID()!=getEID())
					ca_organization.add(tuple.getEID(),tuple);
		}
		return ca_organization;
	}

	/**
	 * 指定された職名を持つ所属員を収集します。
	 * @param ca 収集結果
	 * @param ca_title 職名のリスト
	 */
	private void collectTitledPersons(EdbCatalogue ca,EdbCatalogue ca_title) {
		// ca holds both the visited organizations and the matching persons; the public overload
		// filters the persons out.
		if(ca.contains(getEID())) return;
		ca.add(getEID(),this);
		mapping();
		Iterator iter=EdbTC.getDatumIterator(seek("@.member"));
		while(iter!=null&&iter.hasNext()) {
			EdbDatum datum=(EdbDatum)iter.next();
			if(!datum.EIDisValid()||!datum.atPresent()) continue;
			EdbTuple member=getEDB().getTuple(datum.getEID());
			if(member==null) continue;
			if(member.isOrganization()) {
				((EdbOrganization)member).collectTitledPersons(ca,ca_title);
			} else if(member.isPerson()) {
				// The titles are read relative to the membership datum, not from the person tuple
				// as a whole.
				EdbTC tc=datum.getTuple().seek(datum,"@.title");
				Iterator it=EdbTC.getDatumIterator(tc);
				while(it!=null&&it.hasNext()) {
					EdbDatum d=(EdbDatum)it.next();
					// One present title whose EID is in ca_title is enough; the person is added
					// once and the loop stops.
					if(d.EIDisValid()&&d.atPresent()&&ca_title.contains(d.getEID())) {
						ca.add(member.getEID(),member);
						break;
					}
				}
			}
		}
	}
	/**
	 * この所属下で指定された職名を持つ個人を収集します。
	 * @param ca_title 職名のリスト
	 * @return 個人のリスト
	 */
	public EdbCatalogue collectTitledPersons(EdbCatalogue ca_title) {
		EdbCatalogue ca;
		collectTitledPersons(ca=new EdbCatalogue(),ca_title);
		EdbCatalogue ca_person=new EdbCatalogue();
		int size=ca.size();
		for(int i=0;i<size;i++) {
			EdbTuple tuple=(EdbTuple)ca.getObject(i);
			if(tuple==null) continue;
			if(tuple.isPerson()) ca_person.add(tuple.getEID(),tuple);
		}
		return ca_person;
	}

	/**
	 * この所属下の教員を収集します。
	 * @return 教員のリスト
	 */
	public EdbCatalogue collectTeachers() {
		// The title list comes from the database-wide teacher titles set on EDB.
		return collectTitledPersons(getEDB().ca_teacherTitles);
	}

	/**
	 * この所属下の職員を収集します。
	 * @return 職員のリスト
	 */
	public EdbCatalogue collectPersonnels() {
		return collectTitledPersons(getEDB().ca_personnelTitles);
	}

	/**
	 * 直下の所属を返します。
	 * @return 下位の所属
	 */
	public EdbCatalogue getChildren() {
		// Only direct members that resolve to organizations are returned; there is no recursion
		// and no mapping() call first.
		EdbCatalogue ca=new EdbCatalogue();
		Iterator it=EdbTC.getDatumIterator(seek("@.member"));
		while(it!=null&&it.hasNext()) {
			EdbDatum datum=(EdbDatum)it.next();
			if(!datum.EIDisValid()||!datum.atPresent()) continue;
			EdbOrganization co=getEDB().getOrganization(datum.getEID());
			if(co==null) continue;
			ca.add(co.getEID(),co);
		}
		return ca;
	}

	/**
	 * Values for location: unknown until isInsideOf(10992) has run, then inside or outside.
	 */
	private static final int LOCATION_UNKNOWN=0;
	private static final int LOCATION_INSIDE=1;
	private static final int LOCATION_OUTSIDE=2;
	/**
	 * Set only by isInsideOf(int) in this class, and read by both isInsideOf methods.
	 */
	private int location=LOCATION_UNKNOWN;

	static Class moduleClass;
	static {
		// Registers this class with the tuple SPI under "organization" when the class is
		// initialized; moduleClass is loaded only if still null.
		registerTupleSpiModule(TUPLE_SPI_XML_XN,moduleClass==null?(moduleClass=loadClass("jp.ac.ixteria.edb.tuple.EdbOrganization")):moduleClass);
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException cnfe) {
			// A ClassNotFoundException is rethrown as NoClassDefFoundError with the original as
			// its cause, so it can escape the static initializer.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
		}
	}
}
