package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ERAD;
import jp.ac.ixteria.db.logistics.pa.PersonnelBook;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbPerson;

public class ErdPerson implements ImageObserver, ErdTable.DataProvider
{
	EdbPerson person;

	private EdbDate birthdate;

	private String sexString;

	/**
	 * Issues the table lookup as soon as it is constructed. When the response arrives, objects of
	 * a non-empty catalogue are prefetched.
	 */
	class CatalogueReader implements EdbGate.LookListener
	{
		EDB edb;
		EdbGate.Request req;

		CatalogueReader(EDB ec, EdbTableCondition tcon)
		{
			edb = ec;
			req = edb.egLook_request(tcon, this);
		}

		@Override
		public void edbgateLookResponsed(EdbGate.Request req)
		{
			EdbCatalogue ca0 = edb.egLook_scan(req);
			if (ca0 != null && ca0.size() != 0) {
				ca0.prefetchObjects(1);
			}
		}

		EdbCatalogue getCatalogue()
		{
			return edb.egLook_response(req);
		}
	}

	EdbCatalogue ca_study = new EdbCatalogue();
	static ERAD.RIDHandler idhdr_ERAD_RID = ERAD.eradHandler;
	Set<UTLFId> s_erad_rid = new TreeSet<>();
	private TreeSet<ListingLecture> sa_lecture_dicts = new TreeSet<>();

	private CatalogueReader getPrize()
	{
		EdbTable table = ErdCommon.erd_table_prize.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(table, "@.awardee", person.eid()));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	private CatalogueReader getArticleByKind(EdbEID kind)
	{
		EdbTable table = ErdCommon.erd_table_article.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(table, "@.author", person.eid()));
		tcon.addCondition(EdbColumnCondition.createCondition(table, "@.kind", kind));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	private CatalogueReader getPatentByKind(EdbEID kind)
	{
		EdbTable table = ErdCommon.erd_table_patent.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(table, "@.inventor", person.eid()));
		tcon.addCondition(EdbColumnCondition.createCondition(table, "@.kind", kind));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	class CBForField
	{
		ErdPerson page;
		ErdField fields;
	}

	/**
	 * Registers every "study.field" datum of each study tuple in the catalogue with the given
	 * fields. Tuples that cannot be loaded are skipped.
	 */
	void registField(ErdField fields)
	{
		if (ca_study != null && ca_study.size() > 0) {
			CBForField cb = new CBForField();
			cb.page = this;
			cb.fields = fields;
			for (EdbEID eid : ca_study.eidList()) {
				EdbTuple study = ErdCommon.erdMgr.getEDB().getTuple(eid);
				if (study == null) {
					continue;
				}
				// The page and target travel as listener context and are read back with getContext
				// inside the callback.
				study.TCDCallback(new EdbTuple.TCDCallbackListener<CBForField>(cb) {
					@Override
					public boolean callback(EdbDatum datum)
					{
						if (!"study.field".equals(datum.getXN())) {
							return true;
						}
						CBForField cb = getContext();
						cb.fields.regist(datum, cb.page);
						return true;
					}
				});
			}
		}
	}

	class CBForKeyword
	{
		ErdPerson page;
		ErdKeyword keywords;
	}

	/**
	 * Same walk as registField, but for "study.keyword" data.
	 */
	void registKeyword(ErdKeyword keywords)
	{
		if (ca_study != null && ca_study.size() > 0) {
			CBForKeyword cb = new CBForKeyword();
			cb.page = this;
			cb.keywords = keywords;
			for (EdbEID eid : ca_study.eidList()) {
				EdbTuple study = ErdCommon.erdMgr.getEDB().getTuple(eid);
				if (study == null) {
					continue;
				}
				study.TCDCallback(new EdbTuple.TCDCallbackListener<CBForKeyword>(cb) {
					@Override
					public boolean callback(EdbDatum datum)
					{
						if (!"study.keyword".equals(datum.getXN())) {
							return true;
						}
						CBForKeyword cb = getContext();
						cb.keywords.regist(datum, cb.page);
						return true;
					}
				});
			}
		}
	}

	private void makePictureFile(String picpath, String picdir, String thumbnail, int left, int right, int top, int bottom)
	{
		try {
			// Clears any pending interrupt on this thread before the script is started.
			Thread.interrupted();
			Process proc = null;
			// String literals are interned, so every block locking this literal shares one lock.
			// It serialises only the launch of the script, not its run.
			synchronized ("./make-portrait.sh") {
				proc = new ProcessBuilder("./make-portrait.sh",
					new File(ErdCommon.erdMgr.getStoreDir(), picpath).toString(),
					new File(ErdCommon.erdMgr.getStoreDir(), picdir).toString(),
					new File(ErdCommon.erdMgr.getStoreDir(), ErdCommon.erdMgr.getIconPath() + "/" + thumbnail).toString(),
					"" + left, "" + right, "" + top, "" + bottom
				).start();
			}
			OutputStream out = proc.getOutputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			// Retries after each interrupt, so the method always waits for the script to exit.
			for (;;) {
				try {
					proc.waitFor();
					break;
				} catch (InterruptedException ex) {
				}
			}
			out.close();
			// Error output is echoed only after exit, and only while lines are ready without
			// blocking.
			for (String s; br.ready() && (s = br.readLine()) != null;)
				System.err.println(s);
			br.close();
		} catch (IOException ex) {
			System.err.println(ex);
		}
	}

	private List<UDict> dict_pa = new ArrayList<>();

	HashSet<UTLFId> s_budget_incomes = new HashSet<>();
	HashSet<UTLFId> s_budget_incomes2 = new HashSet<>();

	Map<String,UDict> dict_teaching = new TreeMap<>();
	Map<String,UDict> dict_teaching_all = new TreeMap<>();
	Map<String,UDict> dict_leading = new TreeMap<>();

	/**
	 * Returns null after logging when the repository has no entry for the id.
	 */
	private UDict retrieveDict(UTLFId id) throws UTLFException, IOException
	{
		int opt = 1;
		UTLF u = ErdCommon.erdMgr.getEDB().egRepGet(id, opt, 0);
		if (u == null) {
			System.err.println("retrieveDict: cannot get " + id);
			return null;
		}
		return u.getContentDict();
	}

	private void retrieveFromRepository()
	{
		// Every ERAD id of this person is mapped to this page in the shared map. A later page with
		// the same id replaces the earlier one.
		s_erad_rid.addAll(ErdCommon.eqIdRetriever.retrieveEqIds(person.createLogisticsId(), idhdr_ERAD_RID));
		for (UTLFId id : s_erad_rid) {
			ErdCommon.m_eRad_person.put(id, this);
		}
		boolean special = ErdCommon.erd_specialEdition || ErdCommon.erd_special_for_directors;
		try {
			UTLFId id = person.createFormedUTLFId();
			UDict edict = retrieveDict(id);
			if (edict != null) {
				for (UDict pdict : edict.getObjectList(UDict.class, new UPath("@.personnelnumber"))) {
					dict_pa.add(pdict);
				}
				for (UReference ur : edict.getObjectList(UReference.class, new UPath("@.gasr"))) {
					ErdCommon.m_eRad_person.put(ur.toUTLFId(), this);
				}
			}
			// Missing personnel data is reported only for teachers.
			if (dict_pa.size() == 0) {
				if (ErdCommon.erdMgr.isTeacher(person)) {
					System.err.println("retrieveFromRepository: There are no PA information: " + id);
				}
			}
			// Birthdate is read only in the special edition and only from text with exactly three
			// hyphen-separated parts.
			if (birthdate == null && ErdCommon.erd_specialEdition) {
				for (UDict d : dict_pa) {
					for (UDate oo : d.getObjectList(UDate.class, PersonnelBook.Path_Birthdate)) {
						String[] ymd = oo.getText().split("-");
						if (ymd.length == 3) {
							birthdate = new EdbDate(TextUtility.textToInteger(ymd[0]), TextUtility.textToInteger(ymd[1]), TextUtility.textToInteger(ymd[2]));
						}
						if (birthdate != null) {
							break;
						}
					}
				}
			}
			// The first valid sex text across all personnel dicts is kept.
			if (!TextUtility.textIsValid(sexString)) {
				for (UDict d : dict_pa) {
					for (UString oo : d.getObjectList(UString.class, PersonnelBook.Path_Sex)) {
						sexString = oo.getText();
						if (TextUtility.textIsValid(sexString)) {
							break;
						}
					}
					if (TextUtility.textIsValid(sexString)) {
						break;
					}
				}
			}
			UPath path_lecture = new UPath("担当科目");
			for (UDict d : dict_pa) {
				for (UDict staff : d.getObjectList(UDict.class, new UPath("StaffID"))) {
					for (UDict ldict : staff.getObjectList(UDict.class, new UPath(path_lecture, "" + ErdCommon.erd_presentFiscalYear))) {
						for (UDict sdict : ldict.getObjectList(UDict.class, "Subject")) {
							String name = sdict.getText("NAME", "");
							UDict d1 = dict_teaching.get(name);
							// Keeps one subject per name, the one with the latest YEAR_bgn. A
							// missing YEAR_bgn counts as 2100, so such an entry replaces dated
							// ones. On equal years the first one stays.
							if (d1 == null || d1.getInteger("YEAR_bgn", 2100L) < sdict.getInteger("YEAR_bgn", 2100L)) {
								dict_teaching.put(name, sdict);
							}
						}
					}
					for (UDict ldict0 : staff.getObjectList(UDict.class, new UPath(path_lecture))) {
						for (String year : ldict0.getKeySet()) {
							for (UDict ldict : ldict0.getObjectList(UDict.class, new UPath(year))) {
								for (UDict sdict : ldict.getObjectList(UDict.class, "Subject")) {
									String name = sdict.getText("NAME", "");
									UDict d1 = dict_teaching_all.get(name);
									if (d1 == null || d1.getInteger("YEAR_bgn", 2100L) < sdict.getInteger("YEAR_bgn", 2100L)) {
										dict_teaching_all.put(name, sdict);
									}
								}
							}
						}
					}
					if (ErdCommon.erd_makeForEstablishCouncil || ErdCommon.erd_makeOrganizationPersonList) {
						// Covers erd_recent_years fiscal years ending at the present one, e.g.
						// present 2023 and 3 recent years gives 2021 to 2023.
						for (int year = ErdCommon.erd_presentFiscalYear - ErdCommon.erd_recent_years + 1; year <= ErdCommon.erd_presentFiscalYear; year++) {
							for (UDict ldict : staff.getObjectList(UDict.class, new UPath(path_lecture, "" + year))) {
								// Removes duplicate lecture references within one year before each
								// is fetched from the repository.
								Set<UReference> set = new HashSet<>();
								for (UReference lur : ldict.getNodeObjectList(UReference.class, "Lecture")) {
									set.add(lur);
								}
								for (UReference ur : set) {
									UDict d1 = retrieveDict(ur.toUTLFId());
									if (d1 != null) {
										ListingLecture ll = new ListingLecture(d1, year, true);
										sa_lecture_dicts.add(ll);
										// A through-year lecture is listed twice, once with the
										// flag true and once false.
										if (ll.isThroughYear()) {
											sa_lecture_dicts.add(new ListingLecture(d1, year, false));
										}
									}
								}
							}
						}
					}
					// Students are keyed by student number. A repeated or missing number
					// overwrites the previous entry.
					for (UDict sdict : staff.getObjectList(UDict.class, new UPath("指導学生"))) {
						dict_leading.put(sdict.getText("学籍番号", ""), sdict);
					}
				}
			}
		} catch (UTLFException | IOException ex) {
			System.err.println(ex);
		}
	}

	/**
	 * Shared by all instances. Adding the same Japanese key again replaces the English text.
	 */
	static Map<String,String> wellknownTitles = new HashMap<>();
	public static void addWellknownTitle(String ja, String en) {
		wellknownTitles.put(ja, en);
	}

	static Map<String,String> wellknownProfessors = new HashMap<>();
	public static void addWellknownProfessor(String ja, String en) {
		wellknownProfessors.put(ja, en);
	}

	static Map<String,String> wellknownDivisions = new HashMap<>();
	List<UDict> pa_workhistory;
	PossessDegreeInfo pa_degree;
	List<UDict> pa_retireddate;

	/**
	 * Distinct powers of two, so the modes can be combined with bitwise OR.
	 */
	static final int M_BULLET = 1;
	static final int M_WIDE = 2;
	static final int M_SMALL = 4;
	static final int M_NARROW = 8;
	static final int M_NOEDBLINK = 16;
	static final int M_ORDER = 32;
	static final int M_MULTICOL = 64;
	static final int M_NOLINK = 128;

	public static void addWellknownDivision(String ja, String en) {
		wellknownDivisions.put(ja, en);
	}

	private boolean personDegreeNameIsUsable()
	{
		for (EdbDatum d : person.iterable("@.officialnameofdegree")) {
			if (d.EnglishIsUsable() || d.JapaneseIsUsable()) {
				return true;
			}
		}
		return false;
	}

	private boolean personDegreeIsUsable()
	{
		for (EdbDatum d : person.iterable("@.degree")) {
			if (d.eidIsValid()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * HTML shows both the degree and its official name, joined by " / ". Other formats show only
	 * one, preferring the official name. Personnel degree data is used only when neither exists,
	 * and Blank when nothing is found.
	 */
	private EdbDoc.Content createDegree_BriefContent(EdbPrint ep)
	{
		if (ep.getDML().equals("HTML")) {
			EdbDoc.Container con = new EdbDoc.Container();
			if (personDegreeIsUsable()) {
				con.add(ep.createContent(person, "", "", "@.degree", ", ", "", "( <i>not registered</i> )", 2));
			}
			if (personDegreeNameIsUsable()) {
				if (con.hasContent()) {
					con.add(new EdbDoc.Text(" / "));
				}
				con.add(ep.createContent(person, "", "", "@.officialnameofdegree", ", ", "", "( <i>not registered</i> )", 2));
			}
			if (con.hasContent()) {
				return con;
			}
			if (pa_degree != null) {
				return pa_degree.getDegreeContent(new EdbDoc.Text(", "));
			}
		} else {
			if (personDegreeNameIsUsable()) {
				return erd_create_person_brief_column(ep, person, "", "", "@.officialnameofdegree", ", ", "", 2);
			}
			if (personDegreeIsUsable()) {
				return erd_create_person_brief_column(ep, person, "", "", "@.degree", ", ", "", 2);
			}
			if (pa_degree != null) {
				return pa_degree.getDegreeContent(new EdbDoc.Text(", "));
			}
		}
		return EdbDoc.Text.Blank;
	}

	/**
	 * Same precedence as the brief form, with a definition term and description in HTML. The
	 * substitute is shown when no degree data exists at all.
	 */
	private EdbDoc.Content createDegree_Content(EdbPrint ep, String title, String id, String delim, EdbDoc.Content substitute)
	{
		if (ep.getDML().equals("HTML")) {
			EdbDoc.Container container = new EdbDoc.Container();
			container.add(EdbDoc.createDefinitionTerm(TextUtility.textIsValid(id) ? HTML.Attr.v_id(id) : null).add(new EdbDoc.RawText(title)));
			EdbDoc.Container con = new EdbDoc.Container();
			if (personDegreeIsUsable()) {
				con.add(ep.createContent(person, "", "", "@.degree", delim, "", "( <i>not registered</i> )", 2));
			}
			if (personDegreeNameIsUsable()) {
				if (con.hasContent()) {
					con.add(new EdbDoc.Text(" / "));
				}
				con.add(ep.createContent(person, "", "", "@.officialnameofdegree", delim, "", "( <i>not registered</i> )", 2));
			}
			if (con.hasContent()) {
				return container.add(EdbDoc.createDefinitionDescription(TextUtility.textIsValid(id) ? HTML.Attr.v_id("DATA:" + id) : null).add(con));
			}
			if (pa_degree != null) {
				return erd_create_person_column(ep, new EdbDoc.RawText(title), id, pa_degree.getDegreeContent(EdbDoc.Text.NewLine), 2);
			}
			return erd_create_person_column(ep, new EdbDoc.RawText(title), id, substitute, 2);
		}

		if (personDegreeNameIsUsable()) {
			return erd_create_person_column(ep, person, title, id, "", "@.officialnameofdegree", delim, 2);
		}
		if (personDegreeIsUsable()) {
			return erd_create_person_column(ep, person, title, id, "", "@.degree", delim, 2);
		}
		if (pa_degree != null) {
			return erd_create_person_column(ep, new EdbDoc.RawText(title), id, pa_degree.getDegreeContent(EdbDoc.Text.NewLine), 2);
		}
		return erd_create_person_column(ep, new EdbDoc.RawText(title), id, substitute, 2);
	}

	/**
	 * Official degree names take precedence over personnel degree info. Entries from @.degree are
	 * always added. ixdevel is consulted only when the list is still empty.
	 */
	private List<DegreeInfo> retrieveDegreeInfo()
	{
		List<DegreeInfo> list = new ArrayList<>();

		if (personDegreeNameIsUsable()) {
			for (EdbDatum datum : person.iterable("@.officialnameofdegree")) {
				DegreeInfo di = new DegreeInfo();
				di.name = datum.getMLName();
				// If several conferrers or dates are present, the last one read wins.
				for (EdbDatum datum1 : datum.iterable("@.conferrer")) {
					di.conferrer = datum1.getMLName();
				}
				for (EdbDatum datum1 : datum.iterable("@.date")) {
					di.date = datum1.getDate();
				}
				di.source = ErdCommon.DataSource.EDB;
				di.adjust();
				list.add(di);
			}
		} else if (pa_degree != null) {
			list.addAll(pa_degree.getDegreeInfo());
		}

		if (personDegreeIsUsable()) {
			for (EdbDatum datum : person.iterable("@.degree")) {
				DegreeInfo di = new DegreeInfo();
				di.degree = datum.getMLName();
				di.source = ErdCommon.DataSource.EDB;
				di.adjust();
				list.add(di);
			}
		}

		if (list.isEmpty()) {
			for (String rmap_id : getIxdevelUserIds()) {
				jp.ixdevel.Ixdevel.DataSet rmap = new jp.ixdevel.Ixdevel.DataSet(rmap_id);
				rmap.retrieveFromIxdevel(false);
				if (rmap.researcher != null) {
					if (rmap.researcher.profile != null && rmap.researcher.profile.degrees != null) {
						for (RMJson.RM_Degree degree : rmap.researcher.profile.degrees) {
							DegreeInfo di = new DegreeInfo();
							di.name = degree.degree.getMLText();
							di.conferrer = degree.degree_institution.getMLText();
							if (degree.degree_date.isValid()) {
								// Pads a ixdevel date to eight digits, e.g. "2001-03" becomes
								// "200103" + "00000000", cut to "20010300"; "2001-03-25" gives
								// "20010325".
								di.date = new EdbDate((degree.degree_date.get().replaceAll(Pattern.quote("-"), "") + "00000000").substring(0, 8));
							}
							di.source = ErdCommon.DataSource.ixdevel;
							di.adjust();
							list.add(di);
						}
					}
				}
			}
		}

		return list;
	}

	static class DegreeInfo implements Comparable<DegreeInfo>
	{
		MLText degree = new MLText();
		MLText name = new MLText();
		MLText conferrer = new MLText();
		EdbDate date;
		int level = -1;
		ErdCommon.DataSource source;

		/**
		 * Level -1 means the degree was not recognised. When no degree is set, it is guessed from
		 * the name by keyword, with Doctor checked before Master and Master before Bachelor.
		 */
		void adjust()
		{
			if (degree == null || !degree.isValid()) {
				if (name != null && name.isValid()) {
					String ja = name.get(MLText.JA).toLowerCase();
					String en = name.get(MLText.EN).toLowerCase();
					if (ja.indexOf("博士") >= 0 || en.indexOf("doctor") >= 0 || (TextUtility.textIsValid(ja) && (ja.startsWith("phd") || ja.startsWith("ph.d.") || ja.startsWith("ph.d "))) || (TextUtility.textIsValid(en) && (en.startsWith("phd") || en.startsWith("ph.d.") || en.startsWith("ph.d ")))) {
						degree = new MLText("博士", "Doctor");
						level = 3;
					} else if (ja.indexOf("修士") >= 0 || en.indexOf("master") >= 0) {
						degree = new MLText("修士", "Master");
						level = 2;
					} else if (ja.indexOf("学士") >= 0 || en.indexOf("bachelor") >= 0) {
						degree = new MLText("学士", "Bachelor");
						level = 1;
					}
				}
			}
			// Level 0 is only reached when the degree text itself is "準学士"; the name-based guess
			// never yields it.
			if (level == -1) {
				if (degree.isValid()) {
					switch (degree.get(MLText.JA)) {
					case "博士":
						level = 3;
						break;
					case "修士":
						level = 2;
						break;
					case "学士":
						level = 1;
						break;
					case "準学士":
						level = 0;
						break;
					}
				}
			}
		}

		/**
		 * Sorts higher levels first (Doctor 3 before Bachelor 1), then an entry without a date
		 * before dated ones, then later dates first, then names in reverse text order.
		 */
		@Override
		public int compareTo(DegreeInfo o)
		{
			int v = -(level - o.level);
			if (v != 0) {
				return v;
			}
			if (date != null || o.date != null) {
				if (date == null) {
					return -1;
				}
				if (o.date == null) {
					return 1;
				}
				v = -(date.intValue() - o.date.intValue());
				if (v != 0) {
					return v;
				}
			}
			if (name == null && o.name == null) {
				return 0;
			}
			String n = name.get();
			// An entry whose own name text is not valid sorts after the other.
			if (!TextUtility.textIsValid(n)) {
				return 1;
			}
			return -n.compareTo(o.name.get());
		}
	}
}
