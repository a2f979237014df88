/*
 * Base class for collecting EDB entries of one table over a period and sorting them into sets. The
 * static initialize method takes a WorksManager and stores the shared EDB, the year count and two
 * tables, organization and person. For each table it looks up all entries and preloads every tuple
 * on the manager's workers, then waits for them. It has to run before subclasses use the static
 * fields. Subclasses supply the base query condition and implement request, retrieve and classify.
 * Retriever objects issue an asynchronous look, prefetch partial responses as they arrive, and
 * collect entry IDs. Helpers build EIDSet arrays, decide a tuple's language, and gather Scopus
 * article IDs.
 */
package jp.ac.ixteria.edb.works;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextProgress;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.scopus.Author;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbPerson;

public abstract class WorksRetriever {
	protected static WorksManager manager;
	protected static EDB edb;
	protected static int YEARs;

	static public class TableInfo {
		/**
		 * Resolved from txn on the first getTable call and cached after that.
		 */
		private EdbTable ti = null;
		public String txn;
		public String name;
		/**
		 * Set only by one of the prefetch overloads, and null until then.
		 */
		public ArrayList<EdbEID> l_all;

		public EdbTable getTable() {
			if (ti == null) ti = edb.getTable(txn);
			return ti;
		}

		public String getName() {
			return name;
		}

		public List<EdbEID> getList() {
			return l_all;
		}

		public TableInfo(String n, String xn) {
			name = n;
			txn = xn;
		}

		/**
		 * Runs a single blocking look for the condition and keeps its entry IDs. Objects are
		 * prefetched only when fetchObject is true.
		 */
		void prefetch(EdbTableCondition tcon, boolean fetchObject) {
			EdbCatalogue ca_all = edb.egLook(tcon.makeEGCondition());
			l_all = new ArrayList<EdbEID>(ca_all.eidList());
			System.err.println("TableInfo: "+name);
			if (fetchObject)
				ca_all.prefetchObjects(edb);
		}
		/**
		 * Splits the look into a request and a response, and always prefetches objects to the
		 * given depth.
		 */
		void prefetch(EdbTableCondition tcon, int depth) {
			String con = tcon.makeEGCondition();
			EdbCatalogue ca_all = edb.egLook_response(edb.egLook_request(con));
			l_all = new ArrayList<EdbEID>(ca_all.eidList());
			System.err.println("TableInfo: " + name);
			ca_all.prefetchObjects(edb, depth);
		}
	}
	public TableInfo tbl;
	static public TableInfo tbl_organization;
	static public TableInfo tbl_person;

	static public class WorkKind {
		public int eid;
		public String sname;
		public String name;
		public String kname;
		public String getShortName()  { return sname; }
		public String getName()  { return name; }
		public String getKindName()  { return kname; }
		public WorkKind(int id, String n) { eid = id; sname = n; name = n; kname = n; }
		public WorkKind(int id, String s, String n) { eid = id; sname = s; name = n; kname = n; }
		public WorkKind(int id, String s, String n, String kn) { eid = id; sname = s; name = n; kname = kn; }
	}

	/**
	 * Fetches a tuple and expands it so it is loaded ahead of use. An entry with no tuple is
	 * skipped. This runs on a worker thread.
	 */
	private static void preloadTuple(EdbEID e) {
		EdbTuple t = edb.getTuple(e);
		if (t != null) t.getExpand();
	}

	static public void initialize(WorksManager mgr) {
		manager = mgr;
		edb = manager.getEDB();
		YEARs = manager.getYears();
		tbl_organization = new TableInfo("組織", "organization");
		tbl_organization.prefetch(new EdbTableCondition(tbl_organization.getTable()), 2);
		// The progress count advances as workers are started, not as they finish. The end is
		// marked only after waitForWorkers returns.
		TextProgress tprog = new TextProgress(System.err, 256, 1024, tbl_organization.l_all.size());
		tprog.begin();
		for (EdbEID e : tbl_organization.l_all) {
			mgr.startWorker(WorksRetriever::preloadTuple, e);
			tprog.incrementAndGet();
		}
		// Blocks until every organization preload has finished, so the two tables load one after
		// the other.
		mgr.waitForWorkers();
		tprog.end();
		tbl_person = new TableInfo("個人", "person");
		tbl_person.prefetch(new EdbTableCondition(tbl_person.getTable()), 2);
		tprog = new TextProgress(System.err, 256, 1024, tbl_person.l_all.size());
		tprog.begin();
		for (EdbEID e : tbl_person.l_all) {
			mgr.startWorker(WorksRetriever::preloadTuple, e);
			tprog.incrementAndGet();
		}
		mgr.waitForWorkers();
		tprog.end();
	}

	abstract public void request(EdbDate2 period, EdbTuple tuple);
	abstract public void request(EdbDate2 period, EdbTuple tuple, boolean fullCheck);
	abstract public void retrieve();
	abstract public void classify();
	abstract public void classify(boolean full);

	private static Set<EdbEID>s_printed = Collections.synchronizedSet(new HashSet<EdbEID>());

	static public class Retriever
	implements EdbGate.LookListener {
		private EdbTableCondition tcon = null;
		private EdbGate.Request req = null;
		private boolean queried = false;
		/**
		 * Insertion order keeps IDs in first-seen order. Duplicates from add, merge or several
		 * responses are dropped.
		 */
		private LinkedHashSet<EdbEID> s_eids = new LinkedHashSet<EdbEID>();

		/**
		 * A null condition leaves the retriever untouched, so queried stays false. Passing this as
		 * the listener routes partial responses to edbgateLookResponsed.
		 */
		public void request(EdbTableCondition c) {
			if (c == null) return;
			EDB edb = WorksRetriever.edb;
			tcon = c;
			req = edb.egLook_request(c, this);
			queried = true;
		}
		/**
		 * Blocks on the pending request and then clears it, so a second call adds nothing. The IDs
		 * join any that were already merged or added.
		 */
		public void retrieve() {
			EdbCatalogue ca = null;
			if (req != null)
				ca = edb.egLook_response(req);
			req = null;
			if (ca == null) return;
			s_eids.addAll(ca.eidList());
		}

		// Prefetches the tuples of a partial look response as it arrives.
		@Override
		public void edbgateLookResponsed(EdbGate.Request req) {
			EdbCatalogue ca = edb.egLook_scan(req);
			if (ca == null || ca.size() == 0) return;
			ca.prefetchObjects(edb, 1);
		}

		public void merge(Retriever r) {
			s_eids.addAll(r.s_eids);
		}
		public void add(EdbEID e) {
			s_eids.add(e);
		}
		public boolean contains(EdbEID e) {
			return s_eids.contains(e);
		}
		/**
		 * Collects the outstanding response first, if there is one. It returns a new list, so
		 * callers cannot change the set.
		 */
		public List<EdbEID> getResultEIDList() {
			if (req != null) retrieve();
			if (s_eids != null)
				return new ArrayList<EdbEID>(s_eids);
			return new ArrayList<EdbEID>();
		}
		public boolean queried() {
			return queried;
		}
		public EdbTableCondition getCondition() {
			return tcon;
		}
		public boolean isEmpty()  {
			List<EdbEID> l_eids = getResultEIDList();
			return l_eids.isEmpty();
		}
		/**
		 * Uses the largest modification time among the result tuples, read as seconds, and turns
		 * it into a date in the system zone. For example, mtime 86400 becomes 86,400,000 ms, which
		 * is 1970-01-02 in UTC. If no tuple is found, latest stays 0 and the date of epoch zero is
		 * returned.
		 */
		public EdbDate getLatestUpdateDate() {
			List<EdbEID> l_eids = getResultEIDList();
			if (l_eids == null || l_eids.isEmpty())
				return null;
			int latest = 0;
			for (EdbEID e : l_eids) {
				EdbTuple tuple = edb.getTuple(e);
				if (tuple == null)
					continue;
				int mtime = tuple.getMTime();
				if (latest < mtime)
					latest = mtime;
			}
			ZonedDateTime zdt = 
				ChronoUtility.epochMillisecondToDateTime(latest*1000L)
				.withZoneSameInstant(ZoneId.systemDefault());
			return new EdbDate(
				zdt.get(ChronoField.YEAR),
				zdt.get(ChronoField.MONTH_OF_YEAR),
				zdt.get(ChronoField.DAY_OF_MONTH));
		}
	}
	/**
	 * Each retriever starts with no condition, no request and an empty result set.
	 */
	public Retriever[] createRetrievers(int num) {
		Retriever[] rets = new Retriever[num];
		for (int i = 0; i < num; i++)
			rets[i] = new Retriever();
		return rets;
	}

	static public class EIDSet extends HashSet<EdbEID> {
		public EIDSet() {
		}
		public EIDSet(Collection<EdbEID> set) {
			super(set);
		}
	}
	public EIDSet[] createEIDSets(int num) {
		EIDSet[] cats = new EIDSet[num];
		for (int i = 0; i < num; i++)
			cats[i] = new EIDSet();
		return cats;
	}
	/**
	 * Every cell gets its own set, so adding to one cell never affects another.
	 */
	public EIDSet[][] createEIDSets(int num1, int num2) {
		EIDSet[][] cats = new EIDSet[num1][num2];
		for (int i = 0; i < num1; i++)
			for (int j = 0; j < num2; j++)
				cats[i][j] = new EIDSet();
		return cats;
	}

	public WorksRetriever(TableInfo t) {
		tbl = t;
	}
	public EdbTable getTable() {
		return tbl.getTable();
	}
	abstract public EdbTableCondition baseCondition(EdbDate2 period);
	abstract public List<String> getPersonXN();
	abstract public List<String> getOrganizationXN();

	public void prefetch(EdbDate2 period, boolean fetchObject) {
		tbl.prefetch(baseCondition(period), fetchObject);
	}

	public void prefetch(EdbDate2 period, int depth) {
		tbl.prefetch(baseCondition(period), depth);
	}
	/**
	 * Only the first datum under xn with a valid EID decides the result: 2 for Japanese, 1
	 * otherwise. If no datum has a valid EID, the result is 0.
	 */
	protected int decideLanguageByDatumEID(EdbTuple tuple, String xn) {
		int lang = 0;
		for (EdbDatum d : tuple.iterable(xn)) {
			if (!d.eidIsValid())
				continue;
			if (tuple.getEDB().languageAsJapanese(d))
				return 2;
			else 
				return 1;
		}
		return lang;
	}
	/**
	 * Empty data are skipped. The first datum with usable Japanese text gives 2; otherwise usable
	 * English gives 1. Japanese wins when both are usable, and a datum with neither is passed
	 * over.
	 */
	protected int decideLanguageByDatumText(EdbTuple tuple, String xn) {
		int lang = 0;
		for (EdbDatum d : tuple.iterable(xn)) {
			if (d == null || d.isEmpty())
				continue;
			if (d.JapaneseIsUsable())
				return 2;
			if (d.EnglishIsUsable())
				return 1;
		}
		return lang;
	}
	/**
	 * Tries the EID-based check on c1 first and falls back to the text of c2. If neither decides,
	 * the tuple is treated as not Latin.
	 */
	public boolean languageIsLatin(EdbTuple tuple, String c1, String c2) {
		int lang = decideLanguageByDatumEID(tuple, c1);
		if (lang != 0) 
			return (lang == 1);
		lang = decideLanguageByDatumText(tuple, c2);
		if (lang != 0)
			return (lang == 1);
		return false;
	}
	/**
	 * Invalid article IDs are dropped. The set keeps only one copy of an article that is reached
	 * through more than one author ID.
	 */
	public Set<Logistics.Id<Scopus.ArticleIdHandler>> retrieveScopusArticleIdsViaAUID(EdbPerson person) {
		Set<Logistics.Id<Scopus.ArticleIdHandler>> s_ids = new HashSet<>();
		for (Logistics.Id<Scopus.AuthorIdHandler> auid : person.getScopusIds()) {
			for (Logistics.Id<Scopus.ArticleIdHandler> scopusid : Author.idHandler.getArticleIds(auid)) {
				if (!Logistics.isValid(scopusid))
					continue;
				s_ids.add(scopusid);
			}
		}
		return s_ids;
	}
}
