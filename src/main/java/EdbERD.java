/*
 * Builds the static educator and researcher directory: `main` parses options, connects to the EDB
 * databases, loads a UTLF configuration and side tables into shared static fields, then calls
 * `make`. `make` and `makeERD` write the JS and CSS files, every person page in staged parallel
 * passes, the organisation pages, a bilingual top page and EID list files under the output
 * directory. The class also serves as the `ErdMgr` that `ErdCommon` code queries through `erdMgr`,
 * reporting the time span, teacher status, omitted people and listing orders. Several paths end
 * the process early: the search mode, the profile-retrieval mode and any failed setup step. The
 * order matters: `initialize` builds catalogues that the config loader fills, and the time span
 * set in `make` is read by the budget loading and the period helpers.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.HttpsURLConnection;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.ExtSSLHandler;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextProgress;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PA;
import jp.ac.ixteria.db.logistics.TUIR;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson;
import jp.ac.ixteria.db.media.EdbDocUSS;
import jp.ac.ixteria.db.media.GraphPlotter;
import jp.ac.ixteria.db.media.Media;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.media.UWorkbook;
import jp.ac.ixteria.db.rmi.impl.RMSSLClientSocketFactory;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.db.utlf.repository.UTLFRepositoryClient;
import jp.ac.ixteria.db.utlf.repository.UTLFRepositoryResolver;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.erd.CoreFaculties;
import jp.ac.ixteria.edb.erd.ErdBudget;
import jp.ac.ixteria.edb.erd.ErdCommon;
import jp.ac.ixteria.edb.erd.ErdDict;
import jp.ac.ixteria.edb.erd.ErdEKPI;
import jp.ac.ixteria.edb.erd.ErdEvalSheet;
import jp.ac.ixteria.edb.erd.ErdField;
import jp.ac.ixteria.edb.erd.ErdIndex;
import jp.ac.ixteria.edb.erd.ErdKeyword;
import jp.ac.ixteria.edb.erd.ErdOrganization;
import jp.ac.ixteria.edb.erd.ErdPage;
import jp.ac.ixteria.edb.erd.ErdPerson;
import jp.ac.ixteria.edb.erd.ErdRDB;
import jp.ac.ixteria.edb.erd.ErdScopusSubject;
import jp.ac.ixteria.edb.erd.ErdSearch;
import jp.ac.ixteria.edb.erd.JUIR;
import jp.ac.ixteria.edb.erd.ProfessorEmeritus;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.works.ExtDBArticleResolver;
import jp.ac.ixteria.edb.works.JournalMetricResolver;
import jp.telvabex.CKPI;
import jp.ixdevel.RMapAPI;
import jp.ixdevel.Ixdevel;

import static jp.ac.ixteria.db.common.IOUtility.openPrintWriter;
import static jp.ac.ixteria.db.common.TextUtility.textIsValid;
import static jp.ac.ixteria.db.common.TextUtility.textToInteger;
import static jp.ac.ixteria.edb.erd.ErdCommon.*;

//=============================================================================
//		Educator and Researcher Directory
//=============================================================================
public class EdbERD extends ErdMgr {
	//-------------------------------------------------------------------------
	//	バージョン
	//-------------------------------------------------------------------------
	private static final double	EdbERD_VERSION = 1.0;

	//-------------------------------------------------------------------------
	//	EDB アクセス
	//-------------------------------------------------------------------------
	private static	EDB	edb;
	/**
	 * Second database handle, used for the university-side data. `edb_connect(String, char[])`
	 * makes it the same object as `edb` in special edition, and the search mode does the same.
	 * Code throughout compares `edb != edb_univ` before it configures or closes this handle, so a
	 * shared instance is only set up once.
	 */
	private static	EDB	edb_univ;
	@Override
	public	EDB	getEDB() { return edb; }
	@Override
	public	EDB	getEDB_university() { return edb_univ; }

	//-------------------------------------------------------------------------
	//	ヘルプメッセージ
	//-------------------------------------------------------------------------
	private static String[] usage = {
		"Usage: EdbERD -version",
		"Usage: EdbERD [-top EID] [-conf config-file] directory",
	};

	//-------------------------------------------------------------------------
	//	erd config
	//-------------------------------------------------------------------------
	// Web サーバー名
	static final String	WHOIS_SERVER = "db.erd.example";
	/**
	 * Host name also put into the admin mail address and into the browse URL that the generated
	 * JavaScript opens.
	 */
	static final String	WEB_SERVER = "web.erd.example";
	// Web 管理者メールアドレス
	static final String	EDB_ADMIN_MAILADDR = "edb-admin@"+WEB_SERVER;

	// 必要なファイル群
	static final String	ERD_JS_DIR = "js";
	/**
	 * Relative to the output directory; `makeJS` writes the file here and `getJSPath` hands the
	 * same path to pages in both languages.
	 */
	static final String	ERD_JS_NAME = ERD_JS_DIR + "/erd" + ".js";

	static final String	ERD_CSS_DIR = "css";
	static final String	ERD_CSS_NAME_ja = ERD_CSS_DIR + "/erd" + "-ja.css";
	static final String	ERD_CSS_NAME_en = ERD_CSS_DIR + "/erd" + "-en.css";
	/**
	 * The same script file serves both languages, so the flag is ignored here, unlike `getCSSPath`
	 * below.
	 */
	@Override
	public	String	getJSPath(boolean japanese) { return ERD_JS_NAME; }
	@Override
	public	String	getCSSPath(boolean japanese) {
		return BILINGUAL(japanese, ERD_CSS_NAME_ja, ERD_CSS_NAME_en);
	}

	//-------------------------------------------------------------------------
	//	所属組織
	//-------------------------------------------------------------------------
	private static EdbEID	MY_ORGAN_EID = EDB.EID_MyOrganizationTop;
	/**
	 * Japanese and English display names of the top organisation; the Japanese one is also the
	 * start of `NAME_OF_CONTENTS_ja`.
	 */
	static final String		MY_ORGAN_NAME_ja = "サンプル大学";
	static final String		MY_ORGAN_NAME_en = " Sample University";
	@Override
	public	EdbEID	getTopOrganization() { return MY_ORGAN_EID; }
	@Override
	public	String	getTopOrganizationName(boolean japanese) {
		return BILINGUAL(japanese, MY_ORGAN_NAME_ja, MY_ORGAN_NAME_en);
	}

	//-------------------------------------------------------------------------
	//	NAMEs
	//-------------------------------------------------------------------------
	static String	NAME_OF_CONTENTS_ja = MY_ORGAN_NAME_ja + " / "+"教育研究者総覧";
	/**
	 * Used as the base of the top page title; `makeERD` appends the present year in parentheses
	 * and `makePersonageERD` appends "(Personage)".
	 */
	static String	NAME_OF_CONTENTS_en = "Sample University" + " / "+"Educator and Researcher Directory";
	@Override
	public	String	getNameOfContents(boolean japanese) {
		return BILINGUAL(japanese, NAME_OF_CONTENTS_ja, NAME_OF_CONTENTS_en);
	}

	//-------------------------------------------------------------------------
	//	ICONSs
	//-------------------------------------------------------------------------
	private static final String	ERD_ICONS_DIR = "icons";
	/**
	 * Referenced from both stylesheets as `../icons/bgimage.png`, which resolves from the `css`
	 * directory back up to the output directory's `icons` folder.
	 */
	private static final String	ERD_BACKGROUND_IMAGE = ERD_ICONS_DIR + "/bgimage.png";
	private static final String	ICON_BROKEN_PORTRAIT = ERD_ICONS_DIR + "/broken-portrait.jpg";
	private static final String	ICON_DUMMY_PORTRAIT = ERD_ICONS_DIR + "/dummy-portrait.gif";
	@Override
	public	String	getIconPath() { return ERD_ICONS_DIR; }
	@Override
	public	String	getIconBrokenPortraitPath() { return ICON_BROKEN_PORTRAIT; }
	@Override
	public	String	getIconDummyPortraitPath() { return ICON_DUMMY_PORTRAIT; }

	//-------------------------------------------------------------------------
	//	時間範囲
	//-------------------------------------------------------------------------
	private static enum TimeSpan {
		DATE,
		PERIOD,
	}
	/**
	 * Selects how work data is filtered: DATE, the default, lists only current data, and PERIOD
	 * (set by `-timespan-period`) also lists data overlapping `erd_timespanPeriod`.
	 */
	private static	TimeSpan	erd_timespanMode = TimeSpan.DATE;
	/**
	 * Set in `make` to run from `erd_recent_years` years before the present date up to the present
	 * date. Methods that read it, such as `isRecent`, `availablePeriod` and `loadBudget`, expect
	 * `make` to have run first.
	 */
	private static	EdbDate2	erd_timespanPeriod;

	/**
	 * Returns null in DATE mode, so callers get a period only when PERIOD mode is active.
	 */
	@Override
	public	EdbDate2	getTimespan() {
		switch(erd_timespanMode) {
		case PERIOD:
			return erd_timespanPeriod;
		default:
			return null;
		}
	}
	/**
	 * In PERIOD mode a datum is listed when it is current or when its period overlaps the recent
	 * window; in DATE mode only current data is listed.
	 */
	@Override
	public	boolean	tobeListing(EdbDatum datum) {
		switch(erd_timespanMode) {
		case PERIOD:
			return datum.atPresent() || datum.overlapPeriod(erd_timespanPeriod);
		default:
			return datum.atPresent();
		}
	}
	/**
	 * Checks against the recent window whatever the mode, so it relies on `make` having set
	 * `erd_timespanPeriod`.
	 */
	@Override
	public	boolean	isRecent(EdbDate date) { return erd_timespanPeriod.isInner(date); }
	/**
	 * Widens a date to the end of its month: the day becomes 99, and a December month also becomes
	 * 99. `availablePeriod` uses it on the end of a period, so 2023-12-05 becomes (2023, 99, 99).
	 */
	private EdbDate	dateCeil(EdbDate date) {
		int	y = date.year();
		int	m = date.month();
		if(m == 12) m = 99;
		return new EdbDate(y, m, 99);
	}
	/**
	 * Widens a date to the start of its month: the day becomes 0, and a January month also becomes
	 * 0. For example, 2021-01-20 becomes (2021, 0, 0).
	 */
	private EdbDate	dateFloor(EdbDate date) {
		int	y = date.year();
		int	m = date.month();
		if(m == 1) m = 0;
		return new EdbDate(y, m, 0);
	}
	/**
	 * In PERIOD mode, clips the given period to the recent window after widening it to whole
	 * months with `dateFloor` and `dateCeil`. In DATE mode the period is returned unchanged.
	 */
	@Override
	public	EdbDate2	availablePeriod(EdbDate2 p) {
		switch(erd_timespanMode) {
		case PERIOD:
			return erd_timespanPeriod.intersection(
				new EdbDate2(dateFloor(p.getDateFrom()), dateCeil(p.getDateTo())));
		default:
			return p;
		}
	}
	/**
	 * Counts whole months from the start month to the end month inclusive and divides by 12.
	 * Months are clamped to 1..12, so the 0 and 99 values from `dateFloor`/`dateCeil` count as
	 * January and December. Example: 2020-04 to 2023-03 gives (2023-2020)*12 = 36, plus 3 is 39,
	 * minus (4-1) is 36 months, so 3.0 years.
	 */
	@Override
	public	double	getAvailableYears(EdbDate2 period) {
		EdbDate	df = period.getDateFrom();
		EdbDate dt = period.getDateTo();
		double	monthes = 0;
		monthes = (dt.year()-df.year())*12.0;
		double	m = dt.month();
		if(m <= 0) m = 1;
		if(m >= 12) m = 12;
		monthes += m;
		m = df.month();
		if(m <= 0) m = 1;
		if(m >= 12) m = 12;
		monthes -= m-1;
		return monthes/12.0;
	}
	/**
	 * Expresses a period as a fraction of the recent window. For example, 3.0 available years with
	 * `erd_recent_years` = 5 gives 0.6.
	 */
	@Override
	public	double	getAvailableRatio(EdbDate2 period) {
		return getAvailableYears(period)/erd_recent_years;
	}

	//-------------------------------------------------------------------------
	//	いにしえのヘルプメッセージ
	//-------------------------------------------------------------------------
	private static void usage_and_exit(int state) {
		// Prints every usage line to stderr and ends the process with the given status; `main`
		// passes 0 for `-help` and 1 for setup failures.
		for(int i=0; i<usage.length; i++) System.err.println(usage[i]);
		System.exit(state);
	}

	//-------------------------------------------------------------------------
	//	教員の判定
	//-------------------------------------------------------------------------
	private static Map<EdbEID,Boolean>	m_is_teacher = Collections.synchronizedMap(new HashMap<>());
	/**
	 * In PERIOD mode the teacher test depends on the recent window, so its result is cached per
	 * EID in `m_is_teacher`, a synchronized map because page workers call this in parallel. In
	 * DATE mode each call asks the person directly and nothing is cached.
	 */
	@Override
	public boolean	isTeacher(EdbPerson p) {
		switch(erd_timespanMode) {
		case PERIOD:
			Boolean	b = m_is_teacher.get(p.eid());
			if(b == null) m_is_teacher.put(p.eid(), b = p.isTeacher(erd_timespanPeriod));
			return b;
		default:
			return p.isTeacher();
		}
	}

	//-------------------------------------------------------------------------
	//	EDB 接続
	//-------------------------------------------------------------------------
	private static boolean	edb_connect() {
		// Plain connection used when neither special edition nor repository access is requested.
		// The main handle is switched to the "public" database, and the second handle is opened as
		// a separate connection.
		edb = new EDB();
		if(!edb.connect()) {
			System.err.println("Cannot connect to EDB");
			return false;
		}
		edb.egChooseDB("public");
		edb_univ = new EDB();
		if(!edb_univ.connect()) {
			System.err.println("Cannot connect to EDB");
			return false;
		}

		return true;
	}
	/**
	 * Connection through a PKCS#12 credential. In special edition both fields point at one
	 * connection. Otherwise the main handle uses the "public" database and a second, plain
	 * connection is switched to "university". Returns false on the first failed connect; the
	 * caller then exits.
	 */
	private static boolean	edb_connect(String pkcs12file, char[] pas) {
		edb = new EDB();
		if(!edb.connect(pkcs12file, pas)) {
			System.err.println("Cannot connect to EDB");
			return false;
		}
		if(erd_specialEdition) edb_univ = edb;
		else {
			edb.egChooseDB("public");
			edb_univ = new EDB();
			if(!edb_univ.connect()) {
				System.err.println("Cannot connect to EDB");
				return false;
			}
			edb_univ.egChooseDB("university");
		}

		return true;
	}

	//-------------------------------------------------------------------------
	//	出力先ディレクトリ
	//-------------------------------------------------------------------------
	private static	File	storeDir = null;
	@Override
	public	File	getStoreDir() { return storeDir; }

	//-------------------------------------------------------------------------
	//	設定ファイルと対象人物
	//-------------------------------------------------------------------------
	private static	URL config = null;
	/**
	 * Target EIDs for the `-personage` edition, filled from the comma-separated option value; null
	 * unless that option was given.
	 */
	static List<EdbEID>	personages;

	//-------------------------------------------------------------------------
	//	時間割登録者
	//-------------------------------------------------------------------------
	static	File	timetableTakerDir = new File("/WWW/cms/data/Logistics/SA/timetable-taker");
	/**
	 * Defaults to the fixed path in the field above and can be replaced by `-timetable-taker`.
	 */
	@Override
	public	File	getTimetableTakerPath() { return timetableTakerDir; }
	static	File	subjectResultDir = null;
	@Override
	public	File	getSubjectResultPath() { return subjectResultDir; }

	//-------------------------------------------------------------------------
	//	CSS/JS content
	//-------------------------------------------------------------------------
	private static StringBuilder	css_content = new StringBuilder();
	private static StringBuilder	javascript_content = new StringBuilder();

	//-------------------------------------------------------------------------
	//	除外教員
	//-------------------------------------------------------------------------
	private static EdbCatalogue	ca_omit = new EdbCatalogue();
	/**
	 * Membership in `ca_omit`, which is filled from the OMIT-EID entries of the config file.
	 */
	@Override
	public	boolean	isOmitted(EdbEIDHolder eh) { return ca_omit.contains(eh.eid()); }

	//-------------------------------------------------------------------------
	//	RDB 登録
	//-------------------------------------------------------------------------
	static final	String		RDBCONF = "erd-rdb.utlf";
	/**
	 * Set by `-rdb`. When present, `main` builds the RDB cluster, and `makeERD` saves this URL
	 * into `erd-rdb.utlf` in the output directory, which the search mode later reads back from its
	 * working directory.
	 */
	private static String		rdbURL = null;
	private static PgRDB.Cluster<ErdRDB>	rdb = null;
	@Override
	public	PgRDB.Cluster<ErdRDB>	getRDB() { return rdb; }

	//-------------------------------------------------------------------------
	//	検索専用モード
	//-------------------------------------------------------------------------
	static boolean	searchMode = false;

	//-------------------------------------------------------------------------
	//	EDBのconfigurations
	//-------------------------------------------------------------------------
	private static boolean	load_utlf_config(URL url) {
		// Collects the pronunciation dictionary entries read below into a local list.
		List<UDict>	al_wordDict = new ArrayList<UDict>();

		System.err.println("Config file: "+url);
		int	line = 0;
		try {
			UTLF		config = new UTLF(url);
			UDict		dict = config.getContentDict();

			//
			//	OMIT-EID   : NODE
			//
			for(UDict d : dict.getObjectList(UDict.class, "OMIT-EID")) {
				// Each config section is a list of dictionaries, and a missing "EID" key yields
				// EID 0. Repeated entries simply add more members to the target collection.
				ca_omit.add((int)d.getInteger("EID", 0));
			}

			//
			//	Person TITLE listing order		: NODE
			//
			for(UDict d : dict.getObjectList(UDict.class, "PERSON-TITLE-LISTING-ORDER"))
				al_erd_person_title_listing_order.add(new EdbEID((int)d.getInteger("EID", 0)));

			//
			//	PERFER-LISTING-TOP		: NODE
			//
			for(UDict d : dict.getObjectList(UDict.class, "PERFER-LISTING-TOP"))
				ca_erd_prefer_listing_top_eid.add(new EdbEID((int)d.getInteger("EID", 0)));

			//
			//	PERSON-WORK-LIST : NODE
			//
			for(UDict d : dict.getObjectList(UDict.class, "PERSON-WORK-LIST"))
				erd_person_work_list.add(new ErdPersonWork(
					d.getText("XN",""),
					d.getText("KIND",""),
					d.getText("ANCHOR", ""),
					d.getText("CAPTION-JA",""), d.getText("CAPTION-EN","")));


			//
			//	History Academic Kind
			//
			for(UDict d : dict.getObjectList(UDict.class, "HISTORY-ACADEMIC-KIND"))
				erd_history_academic_kind = new EdbEID((int)d.getInteger("EID", 0));

			//
			//	History work Kind
			//
			for(UDict d : dict.getObjectList(UDict.class, "HISTORY-WORK-KIND"))
				erd_history_work_kind = new EdbEID((int)d.getInteger("EID", 0));

			//
			//	Lecture Course to Name
			//
			for(UDict d : dict.getObjectList(UDict.class, "LECTURE-COURSE-TO-NAME")) {
				// Course, faculty and style name tables are keyed by the entry's EID or faculty
				// text, so a later entry with the same key replaces an earlier one.
				ErdLectureCourseToName	lc2n = new ErdLectureCourseToName(
					d.getText("EID", ""),
					d.getText("NAME-JA", ""),
					d.getText("NAME-EN", ""),
					d.getText("ORDER", ""));
				ht_erd_lecture_course_to_name.put(lc2n.eid(), lc2n);
			}

			//
			//	Lecture Faculty to Name
			//
			for(UDict d : dict.getObjectList(UDict.class, "LECTURE-FACULTY-TO-NAME")) {
				// One LECTURE-FACULTY-TO-NAME entry can list several FACULTY strings; each of them
				// gets its own mapping carrying the same names and order.
				for(UString faculty : d.getNodeObjectList(UString.class, "FACULTY")) {
					ErdLectureFacultyToName	lf2n = new ErdLectureFacultyToName(
						faculty.getText(),
						d.getText("NAME-JA",""),
						d.getText("NAME-EN",""),
						d.getText("ORDER",""));
					ht_erd_lecture_faculty_to_name.put(lf2n.getFaculty(), lf2n);
				}
			}

			//
			//	Lecture Style to Name
			//
			for(UDict d : dict.getObjectList(UDict.class, "LECTURE-STYLE-TO-NAME")) {
				ErdLectureStyleToName	ls2n = new ErdLectureStyleToName(
					d.getText("EID", ""),
					d.getText("NAME-JA", ""),
					d.getText("NAME-EN", ""),
					d.getText("ORDER", ""));
				ht_erd_lecture_style_to_name.put(ls2n.eid(), ls2n);
			}

			//
			//	Layer1-ORDER		: NODE
			//
			for(UDict d : dict.getObjectList(UDict.class, "LAYER1-ORDER"))
				al_erd_layer1_listing_order.add(new EdbEID((int)d.getInteger("EID", 0)));

			//
			//	教授以外の一覧表を提示する名誉教授など
			//
			erd_professors_emeriti_organization = new EdbEID((int)
				dict.getInteger(new UPath("PROFESSORS-EMERITI", "ORGAN-EID"), 0));
			// Keeps the current value (initially 0) when TEXT-LISTING-TO is absent, while a
			// missing ORGAN-EID above gives EID 0.
			erd_professors_emeriti_text_listing_year_to = (int)dict.getInteger(
				new UPath("PROFESSORS-EMERITI", "TEXT-LISTING-TO"), erd_professors_emeriti_text_listing_year_to);
			// Each PERSON-LIST reference is a URI of a further UTLF file, fetched and parsed here,
			// and every dictionary in it becomes one `ProfessorEmeritus` entry.
			for(UReference ur :
					dict.getObjectList(UReference.class, new UPath("PROFESSORS-EMERITI", "PERSON-LIST"))) {
				System.err.println("Professor Emeritus: "+ur.getText());
				// A malformed URI or an unreadable file throws, which ends the whole load through
				// the catch below.
				UTLF	pu = new UTLF(new URI(ur.getText()).toURL());
				if(pu == null) continue;
				for(UDict d : pu.getObjectList(UDict.class))
					al_erd_professors_emeriti_text_listing_persons.add(new ProfessorEmeritus(d));
			}

			//
			//	業績表示の範囲（直近xx年）
			//
			erd_recent_years =
				(int)dict.getInteger(new UPath("TIME-SPAN", "RECENT-YEARS"), erd_recent_years);
			erd_fresh_days =
				(int)dict.getInteger(new UPath("TIME-SPAN", "FRESH-DAYS"), erd_fresh_days);

			//
			//	NAME解釈
			//
			for(UDict d : dict.getObjectList(UDict.class, "WELLKNOWN-TITLE"))
				ErdPerson.addWellknownTitle(d.getText("NAME-JA", ""), d.getText("NAME-EN", ""));
			for(UDict d : dict.getObjectList(UDict.class, "WELLKNOWN-PROFESSOR"))
				ErdPerson.addWellknownProfessor(d.getText("NAME-JA", ""), d.getText("NAME-EN", ""));
			for(UDict d : dict.getObjectList(UDict.class, "WELLKNOWN-DIVISION"))
				ErdPerson.addWellknownDivision(d.getText("NAME-JA", ""), d.getText("NAME-EN", ""));
			// Each PRONOUNCE reference names a UTLF file of Word/Pronounce pairs, and each pair is
			// registered in `ErdDict` as a configuration entry.
			for(UReference ur : dict.getObjectList(UReference.class, new UPath("PRONOUNCE"))) {
				System.err.println("Pronounce: "+ur.getText());
				UTLF	pu = new UTLF(new URI(ur.getText()).toURL());
				if(pu == null) continue;
				for(UDict d : pu.getObjectList(UDict.class)) {
					ErdDict.register(
						d.getText("Word", ""),
						d.getText("Pronounce", ""),
						ErdDict.DICT_CONF);
					al_wordDict.add(d);
				}
			}

			// KAKEN
			erd_kakenDict = dict.getObject(UDict.class, new UPath("KAKEN"));

		} catch(Exception ex) {
			// Any failure stops the load and returns false, which makes `main` exit. Sections
			// processed before the failure keep whatever they already added.
			System.err.println(ex);
			return false;
		}

		return true;
	}

	//-------------------------------------------------------------------------
	//	EDB2AIT table
	//-------------------------------------------------------------------------
	static void	loadEDB2AITTable(File fn) {
		// Replaces `erd_edb2aitDict` only when the file parses and has a content dictionary; on
		// errors the message is printed and the previous value stays.
		try {
			UTLF	u = new UTLF(fn);
			if(u != null) {
				UDict	d = u.getContentDict();
				if(d != null)
					ErdCommon.erd_edb2aitDict = d;
			}
		} catch (UTLFException | IOException ex) {
			System.err.println(ex);
		}
	}

	//-------------------------------------------------------------------------
	//	予算の読み込み
	//-------------------------------------------------------------------------
	static void	loadBudget(ErdMgr mgr, File dir) {
		// Starts a fresh budget and loads one file per fiscal year, named by the year, from the
		// start of the recent window through the present fiscal year. For example, a window
		// starting in fiscal 2019 with present fiscal year 2024 reads the files `2019` through
		// `2024`. A failed year is logged and skipped.
		erd_budget = new ErdBudget();
		for(int y=erd_timespanPeriod.getDateFrom().getFiscalYear(); y<=erd_presentFiscalYear; ++y) {
			try {
				System.err.print("Loading Budget ("+y+") :");
				erd_budget.load(y, new File(dir, ""+y));
			} catch (UTLFException | IOException ex) {
				System.err.println(ex);
			}
		}
	}

	//-------------------------------------------------------------------------
	//	評価シートの読み込み
	//-------------------------------------------------------------------------
	ArrayList<String>				l_evalsheet_years = new ArrayList<>();
	/**
	 * Evaluation sheets are keyed by the year string given on the command line, and
	 * `l_evalsheet_years` keeps the order in which they were loaded.
	 */
	HashMap<String, ErdEvalSheet>	m_year_evalsheet = new HashMap<>();
	@Override
	public List<String>	getEvalSheetYearList() { return l_evalsheet_years; }
	@Override
	public ErdEvalSheet	getEvalSheet(String year) { return m_year_evalsheet.get(year); }

	/**
	 * Called while the arguments are being parsed, before any database connection. The file is
	 * read as a UTLF document and wrapped as a spreadsheet.
	 */
	void	loadEvalSheet(String year, String file) {
		try {
			System.err.print("Loading EvalSheet ("+year+", "+file+") :");
			USS	uss = new USS(new UTLF(new File(file)));
			ErdEvalSheet	evalsheet = new ErdEvalSheet();
			evalsheet.load(uss);
			// The map and the year list are updated only after a successful load, so a failed file
			// leaves both unchanged. Loading the same year twice replaces the map entry but adds
			// the year to the list a second time.
			m_year_evalsheet.put(year, evalsheet);
			l_evalsheet_years.add(year);
			System.err.println();
		} catch(UTLFException | IOException ex) {
			System.err.println(ex);
		}
	}

	//-------------------------------------------------------------------------
	//	EKPIの読み込み
	//-------------------------------------------------------------------------
	ArrayList<String>	l_ekpi_years = new ArrayList<>();
	HashMap<String, ErdEKPI>	m_year_ekpi = new HashMap<>();
	@Override
	public List<String>	getEKPIYearList() { return l_ekpi_years; }
	@Override
	public ErdEKPI	getEKPI(String year) { return m_year_ekpi.get(year); }

	/**
	 * Same flow as `loadEvalSheet`, but for EKPI data: parse, load, and record the year only on
	 * success.
	 */
	void	loadEKPI(String year, String file) {
		try {
			System.err.print("Loading EKPI ("+year+", "+file+") :");
			USS	uss = new USS(new UTLF(new File(file)));
			ErdEKPI	ekpi = new ErdEKPI();
			ekpi.load(uss);
			m_year_ekpi.put(year, ekpi);
			l_ekpi_years.add(year);
			System.err.println();
		} catch(UTLFException | IOException ex) {
			System.err.println(ex);
		}
	}

	//-------------------------------------------------------------------------
	//	PKI
	//-------------------------------------------------------------------------
	private static	Set<File>	pkiCACerts = new HashSet<>();
	/**
	 * Collected from `-pki-ca-crt` and `-pki-crl-url`; the client SSL factory is set up only when
	 * both sets are non-empty and `-pkcs12` and `-pass` are both given.
	 */
	private static	Set<File>	pkiCRLURLs = new HashSet<>();
	/**
	 * Required whenever special edition or repository access is on; `main` exits with usage
	 * otherwise.
	 */
	private static	String		pkcs12file = null;
	/**
	 * Holds a file path, not the secret itself: the first line of that file is read as the PKCS#12
	 * password, and the same path is passed to the RMI socket factory.
	 */
	private static	String		pkcs12pass = null;
	private static	boolean		rmiSSL = false;

	//-------------------------------------------------------------------------
	//	erdの実体
	//-------------------------------------------------------------------------
	static	EdbERD	erd;

	//-------------------------------------------------------------------------
	//	設定内容の表示
	//-------------------------------------------------------------------------
	@SuppressWarnings("unused")
	private static	void	printConfig(List<UDict> al_wordDict) {
		for(EdbEID e : ca_omit.eidList())
			System.err.println("omit-eid: "+e);
		for(EdbEID e : al_erd_person_title_listing_order)
			System.err.println("person_title_listing_order: "+e);
		for(EdbEID e : ca_erd_prefer_listing_top_eid.eidList())
			System.err.println("prefer_listing_top_eid: "+e);
		for(ErdPersonWork pw : erd_person_work_list)
			System.err.println("person_work_list: "+pw.getTableName()+":"+pw.getKind()+":"+pw.getAnchor()+":"+pw.getCaption(true)+":"+pw.getCaption(false));
		System.err.println("history_academic_kind: "+erd_history_academic_kind);
		System.err.println("history_work_kind: "+erd_history_work_kind);
		for(ErdLectureCourseToName	lc2n : ht_erd_lecture_course_to_name.values())
			System.err.println("lecture_course_to_name: "+lc2n.eid()+":"+lc2n.getName(true)+":"+lc2n.getName(false)+":"+lc2n.getOrder());
		for(ErdLectureStyleToName	ls2n : ht_erd_lecture_style_to_name.values())
			System.err.println("lecture_style_to_name: "+ls2n.eid()+":"+ls2n.getName(true)+":"+ls2n.getName(false)+":"+ls2n.getOrder());
		for(EdbEID e : al_erd_layer1_listing_order)
			System.err.println("layer1order: "+e);
		try {
			for(UDict wd : al_wordDict)
				System.err.println("pronounce: "+wd.getText("Word", "")+":"+wd.getText("Pronounce",""));
		} catch (Exception ex) { System.err.println(ex); }
	}

	//-------------------------------------------------------------------------
	//	グラフ
	//-------------------------------------------------------------------------
	UDict	graph_config = null;
	GraphPlotter.Config	grapher = null;
	@Override
	public	GraphPlotter.Config	getGrapher() { return grapher; }
	/**
	 * Does nothing unless `-graph-conf` supplied a configuration. `make` calls it after the time
	 * span is set and calls `grapherTerminate` once all workers have finished.
	 */
	void	grapherStart() {
		if(graph_config == null) return;
		grapher = new GraphPlotter.Config(graph_config);
		// Target is set to -1 before `initialize()` is called on the plotter configuration.
		grapher.target = -1;
		grapher.initialize();
	}
	void	grapherTerminate() {
		grapher.terminate();
		grapher = null;
	}

	//-------------------------------------------------------------------------
	//	研究分野
	//-------------------------------------------------------------------------
	private	HashMap<UTLFId,String>	m_researcher_fields = new HashMap<>();
	@Override
	public	String	getResearcherField(UTLFId id) { return m_researcher_fields.get(id); }
	/**
	 * Reads every sheet of a researcher-field workbook and maps each person number (column 個人番号)
	 * to a field name (column 分野名). Rows lacking either value are skipped.
	 */
	private void	appendResearcherFieldTable(USS fields) {
		Logistics.IdHandler	idhdr_Personnel = PA.idHandler_Personnel;
		for(USS.USheet sheet: fields.getSheetList()) {
			for(USS.URow row : sheet.getRows()) {
				String	pin = "";
				UTLFId	id = null;
				String	name = "";
				UObject	uo;
				// Absent cells leave the empty defaults, and the `textIsValid` check below then
				// skips the row.
				uo = row.getValue(sheet, "個人番号");	if(uo != null) pin = uo.getText();
				// A PIN shorter than 8 characters is reported but still used.
				if(textIsValid(pin) && pin.length() < 8) System.err.println("PIN: "+pin+" is short!!!!!");
				uo = row.getValue(sheet, "分野名");		if(uo != null) name = uo.getText();

				if(textIsValid(pin) && textIsValid(name)) {
					id = idhdr_Personnel.createId(pin);
					// Files are applied in command-line order, so a later file wins for the same
					// person. A changed name is logged with the old and new values.
					String	old = m_researcher_fields.put(id, name);
					if(old != null && !old.equals(name)) System.err.println("appendResearcherFieldTable: overwrite PIN="+pin+" : "+old+" -> "+name);
				}
			}
		}
	}

	//-------------------------------------------------------------------------
	//	日付指定・追加データ
	//-------------------------------------------------------------------------
	private	int		today = 0;
	/**
	 * Set by `-edb2ait` and `-budget`. `make` uses the EDB2AIT path only in the establish-council
	 * mode, and `createPersonPages` loads budgets only when this directory is set.
	 */
	private String	edb2aitFile = null;
	private String	budgetDir = null;

	//-------------------------------------------------------------------------
	//	GRID用スペック
	//-------------------------------------------------------------------------
	private static String	gridName = null;

	//-------------------------------------------------------------------------
	//	分野
	//-------------------------------------------------------------------------
	private static ErdField	erd_fields;

	//-------------------------------------------------------------------------
	//	キーワード
	//-------------------------------------------------------------------------
	private static ErdKeyword	erd_keywords;

	//-------------------------------------------------------------------------
	//	main
	//-------------------------------------------------------------------------
	public static void main(String[] args) throws Exception {
		//	バージョン
		if((args.length >= 1) && (args[0].equals("-version"))) {
			// `-version` is honoured only as the first argument and prints `EdbERD_VERSION` before
			// any other work is done.
			System.out.println(Double.toString(EdbERD_VERSION));
			System.exit(0);
		}

		// Option values collected here are acted on after the argument loop, in a fixed order that
		// does not depend on the order of the options.
		List<File>			l_researcherFieldFiles = new ArrayList<>();
		File				ckpiSubjectFile = null;
		File				ckpiRoleFile = null;
		File				ckpiKakenDivideFile = null;
		File				dir_coreFaculties = null;
		// RMapAPI関係
		String				rmapAPIConfig = null;
		File				rmapTopDir = new File("rmap");
		File				rmapPropagateList = null;
		boolean				rmapAPIRetrieveProfiles = false;

		//	erdマネージャのインスタンスを作成
		erd = new EdbERD();
		//	ErdCommonからインスタンスへの参照を作っておく
		erdMgr = erd;
		//	EdbEIDのトップ指定（わが校）
		EdbEID	topEID = EDB.EID_MyOrganizationTop;

		//	引数の解析
		boolean	useUTLFDB = false;
		// An option needing a value that appears last on the line fails its length check and falls
		// through to the "Unknown options" branch. Any word not starting with "-" becomes the
		// output directory, and the last such word wins.
		for(int i=0; i<args.length; i++) {
			// The top EID parsed here is stored only in a local variable; page generation below
			// starts from `MY_ORGAN_EID`.
			if((args[i].equals("-top")) && (i+1 < args.length)) {
				topEID = new EdbEID(textToInteger(args[++i]));
			} else if((args[i].equals("-conf")) && (i+1 < args.length)) {
				config = new URI(args[++i]).toURL();
			} else if((args[i].equals("-preview"))) {
				erd_preview = true;
				System.err.println("Making Preview Version.");
			} else if((args[i].equals("-today")) && (i+1 < args.length)) {
				// A positive value replaces the present date of both databases in `make`; 0 keeps
				// the database's own present date.
				erd.today = textToInteger(args[++i]);
				System.err.println("Making "+erd.today+" Version.");
			} else if((args[i].equals("-special"))) {
				// Special edition, directors' edition, the joint IR mode, the Scopus, KAKEN and
				// project lists, and `-use-repository` all turn on repository access, which later
				// requires `-pkcs12`.
				erd_specialEdition = true;
				useRepository = true;
				System.err.println("Making Special Edition.");
			} else if((args[i].equals("-new-professors"))) {
				erd_new_professors = true;
				System.err.println("Making New Professors pages.");
			} else if((args[i].equals("-make-organization-xml"))) {
				erd_makeOrganizationXML = true;
				System.err.println("Making Organization XML.");
			} else if((args[i].equals("-organization-dtd")) && (i+1 < args.length)) {
				erd_organizationDTD = args[++i];
				System.err.println("organization DTD: "+erd_organizationDTD);
			} else if((args[i].equals("-for-directors"))) {
				erd_specialEdition = true;
				erd_special_for_directors = true;
				useRepository = true;
				System.err.println("Making Special Edition (for Directors).");
			} else if((args[i].equals("-for-ixdevel"))) {
				erd_ixdevel = true;
				System.err.println("Making for Ixdevel.");
			} else if((args[i].equals("-for-JOINT-U-IR"))) {
				erd_TELVABEX = true;
				useRepository = true;
				System.err.println("Making for JOINT-U-IR.");
			} else if((args[i].equals("-JOINT-U-IR-dir") && (i+1 < args.length))) {
				// Stored in the shared field `dir_TELVABEX`; this class does not read it.
				dir_TELVABEX = new File(args[++i]);
				System.err.println("joint-u-ir-dir: "+dir_TELVABEX);
			} else if((args[i].equals("-researcher-field")) && (i+1 < args.length)) {
				File	file;
				l_researcherFieldFiles.add(file = new File(args[++i]));
				System.err.println("ResearcherField: "+file);
			} else if((args[i].equals("-core-faculties")) && (i+1 < args.length)) {
				dir_coreFaculties = new File(args[++i]);
				System.err.println("CoreFaculties: "+dir_coreFaculties);
			} else if((args[i].equals("-CKPI-subject")) && (i+1 < args.length)) {
				ckpiSubjectFile = new File(args[++i]);
				System.err.println("CKPI-subject: "+ckpiSubjectFile);
			} else if((args[i].equals("-CKPI-role")) && (i+1 < args.length)) {
				ckpiRoleFile = new File(args[++i]);
				System.err.println("CKPI-role: "+ckpiRoleFile);
			} else if((args[i].equals("-CKPI-kaken-divide")) && (i+1 < args.length)) {
				ckpiKakenDivideFile = new File(args[++i]);
				System.err.println("Making KAKEN Divide.");
			} else if((args[i].equals("-make-scopus-masterlist"))) {
				erd_ScopusMasterlist = true;
				useRepository = true;
				System.err.println("Making Scopus Masterlist.");
			} else if((args[i].equals("-make-kaken-list"))) {
				erd_KakenList = true;
				useRepository = true;
				System.err.println("Making KAKEN List.");
			} else if((args[i].equals("-make-project-list"))) {
				erd_ProjectList = true;
				useRepository = true;
				System.err.println("Making Project List.");
			} else if((args[i].equals("-timespan-period"))) {
				erd_timespanMode = TimeSpan.PERIOD;
				System.err.println("Making for TimeSpan: Period.");
			} else if((args[i].equals("-use-repository"))) {
				useRepository = true;
				System.err.println("Using Repository.");
			} else if((args[i].equals("-pkcs12")) && (i+1 < args.length)) {
				pkcs12file = args[++i];
			} else if((args[i].equals("-pass")) && (i+1 < args.length)) {
				pkcs12pass = args[++i];
			} else if((args[i].equals("-help"))) {
				usage_and_exit(0);
			} else if((args[i].equals("-rdb")) && (i+1 < args.length)) {
				rdbURL = args[++i];
			} else if((args[i].equals("-search"))) {
				searchMode = true;
			} else if((args[i].equals("-use-utlf-db"))) {
				useUTLFDB = true;
			} else if((args[i].equals("-person-list"))) {
				erd_makeOrganizationPersonList = true;
			} else if((args[i].equals("-timetable-taker") && (i+1 < args.length))) {
				timetableTakerDir = new File(args[++i]);
			} else if((args[i].equals("-subject-result") && (i+1 < args.length))) {
				subjectResultDir = new File(args[++i]);
			} else if((args[i].equals("-establish-council"))) {
				erd_makeForEstablishCouncil = true;
			} else if((args[i].equals("-budget") && (i+1 < args.length))) {
				erd.budgetDir = args[++i];
			} else if((args[i].equals("-evalsheet")) && (i+2 < args.length)) {
				// Each of these three-part options consumes the option and two values, hence `i +=
				// 2`. The check `i+2 < args.length` makes sure both values exist.
				erd.loadEvalSheet(args[i+1], args[i+2]);
				i += 2;
			} else if((args[i].equals("-evalsheet-data-dir")) && (i+2 < args.length)) {
				JUIR.setEvalSheetDataDir(args[i+1], args[i+2]);
				i += 2;
			} else if((args[i].equals("-ekpi")) && (i+2 < args.length)) {
				erd.loadEKPI(args[i+1], args[i+2]);
				i += 2;
			} else if((args[i].equals("-edb2ait")) && (i+1 < args.length)) {
				erd.edb2aitFile = args[++i];
			} else if((args[i].equals("-personage") && (i+1 < args.length))) {
				// Switches `make` to the personage edition. The value is a comma-separated EID
				// list: "120,345" gives two EIDs.
				erd_personageEdition = true;
				personages = new ArrayList<>();
				for(String s : args[++i].split(","))
					personages.add(new EdbEID(textToInteger(s)));
			} else if((args[i].equals("-grid") && (i+1 < args.length))) {
				gridName = args[++i];
			} else if("-pki-ca-crt".equals(args[i]) && i+1<args.length) {
				pkiCACerts.add(new File(args[++i]));
			} else if("-pki-crl-url".equals(args[i]) && i+1<args.length) {
				pkiCRLURLs.add(new File(args[++i]));
			} else if(args[i].equals("-rmi-ssl")) {
				rmiSSL = true;
			} else if("-graph-conf".equals(args[i]) && i+1<args.length) {
				try {
					// The graph configuration is parsed immediately; a failure only prints the
					// error and leaves `graph_config` null, which turns the plotter off.
					UTLF	u =  new UTLF(new File(args[++i]));
					if(u != null) erd.graph_config = u.getContentDict();
				} catch (UTLFException | IOException ex) {
					System.err.println(ex);
				}
			} else if("-rmap-api-config".equals(args[i]) && i+1<args.length) {
				rmapAPIConfig = args[++i];
			} else if("-rmap-top-dir".equals(args[i]) && i+1<args.length) {
				rmapTopDir = new File(args[++i]);
			} else if("-rmap-propagate-list".equals(args[i]) && i+1<args.length) {
				rmapPropagateList = new File(args[++i]);
			} else if("-rmap-api-retrieve-profiles".equals(args[i])) {
				rmapAPIRetrieveProfiles = true;
			} else if("-rmap-api-regist".equals(args[i])) {
				erd_rmap_api_regist = true;
			} else if("-lifetime".equals(args[i]) && i+1<args.length) {
				long	now = ChronoUtility.nowAsEpochMillisecond();
				// The value is in seconds and is added to the current epoch milliseconds. For
				// example, 3600 sets the end of life to now + 3,600,000 ms.
				erd_end_of_life = now+textToInteger(args[++i])*1000L;
			} else if(args[i].startsWith("-")) {
				// Unknown options are reported but do not stop the run.
				System.err.println("Unknown options: "+args[i]);
			} else storeDir = new File(args[i]);
		}

		// JOINT-U-IR 向けの場合
		if(erd_TELVABEX) CKPI.initialize();

		// 研究分野対応表の読み込み
		if(l_researcherFieldFiles.size() > 0) {
			// Each file is parsed as a workbook and merged into the researcher-field table in
			// argument order. A missing file is printed and reported as failed to load.
			for(File file : l_researcherFieldFiles) {
				USS	researcherField_uss = null;
				try (FileInputStream fin = new FileInputStream(file)) {
					researcherField_uss = UWorkbook.loadAsUSS(fin, 1, 0, null, 0);
				} catch (FileNotFoundException ex) {
					System.err.println(ex);
				}
				if(researcherField_uss != null) erd.appendResearcherFieldTable(researcherField_uss);
				else System.err.println("Failed to Load: "+file);
			}
		}

		// CoreFaculties
		if(dir_coreFaculties != null) CoreFaculties.load(dir_coreFaculties);

		// JOINT-U-IRの研究者情報を腑分け
		if(ckpiSubjectFile != null) {
			// The subject and role workbooks are loaded with different leading arguments to
			// `UWorkbook.loadAsUSS`. Each table is built only when its file loaded.
			USS	ckpi_subject_uss = null;
			try (FileInputStream fin = new FileInputStream(ckpiSubjectFile)) {
				ckpi_subject_uss = UWorkbook.loadAsUSS(fin, 1, 0, null, 0);
			} catch (FileNotFoundException ex) {
				System.err.println(ex);
			}
			if(ckpi_subject_uss != null) JUIR.makeSubjectTable(ckpi_subject_uss);
			else System.err.println("Failed to Load: "+ckpiSubjectFile);
		}
		if(ckpiRoleFile != null) {
			USS	ckpi_role_uss = null;
			try (FileInputStream fin = new FileInputStream(ckpiRoleFile)) {
				ckpi_role_uss = UWorkbook.loadAsUSS(fin, 0, 0, null, 0);
			} catch (FileNotFoundException ex) {
				System.err.println(ex);
			}
			if(ckpi_role_uss != null) JUIR.makeRoleTable(ckpi_role_uss);
			else System.err.println("Failed to Load: "+ckpiRoleFile);
		}
		if(ckpiKakenDivideFile != null) {
			UTLF	ckpi_kaken_divide = null;
			try {
				ckpi_kaken_divide = new UTLF(ckpiKakenDivideFile);
			} catch (UTLFException ex) {
				System.err.println(ex);
			}
			if(ckpi_kaken_divide != null) JUIR.makeKakenDivideTable(ckpi_kaken_divide);
			else System.err.println("Failed to Load: "+ckpiKakenDivideFile);
		}

		// 探し物モード
		if(searchMode) {
			// System.err への出力を UTF-8 にする
			System.setErr(new java.io.PrintStream(System.err, true, "UTF-8"));
			// Search mode skips the main-server connection and uses one EDB object for both
			// handles. It runs `ErdSearch` with the `erd-rdb.utlf` found in the PWD directory, or
			// with null when PWD is unset or the file fails to parse, and then exits.
			EdbGate.selectMainServer = false;	// メインサーバーに接続しない
			edb = new EDB(); edb_univ = edb;	// 同じインスタンスとしておく
			// RDB 接続
			String	pwd = System.getenv("PWD");
			UDict	rdbconf = null;
			if(pwd != null) {
				try {
					UTLF	u = new UTLF(new File(pwd+"/"+RDBCONF));
					rdbconf = u.getContentDict();
				} catch (UTLFException ex) {
					System.err.println(ex);
				}
			}
			// Search mode never reaches the PKI, config or directory checks below; it closes the
			// database and ends the process here.
			new ErdSearch(edb).search(rdbconf);
			edb.egClose();
			System.exit(0);
		}

		// System.out と System.err への出力を UTF-8 にする
		System.setOut(new java.io.PrintStream(System.out, true, "UTF-8"));
		// Output is rewrapped as UTF-8 only after the search branch, which switches stderr itself.
		System.setErr(new java.io.PrintStream(System.err, true, "UTF-8"));

		// PKI の初期化
		if(pkiCACerts.size()>0 && textIsValid(pkcs12file)&&textIsValid(pkcs12pass) && pkiCRLURLs.size()>0)
			RMSSLClientSocketFactory.initialize(
				pkiCACerts.toArray(new File[0]),
				new File(pkcs12file),
				new File(pkcs12pass),
				pkiCRLURLs.toArray(new File[0]));
		// Repository access and special edition need client credentials, so a missing `-pkcs12`
		// ends the run with usage.
		if(pkcs12file == null && (erd_specialEdition || useRepository)) {
			System.err.println("Special Edition or Using Repository needs -pkcs12 parameter");
			usage_and_exit(1);
		}
		if(textIsValid(gridName)) Media.setupDefaultGrid(gridName);
		if(erd_specialEdition || useRepository) {
			String s = null;
			// The password comes from the first line of the `-pass` file when that option is
			// given, and from a line typed on stdin otherwise.
			if(textIsValid(pkcs12pass)) {
				BufferedReader	sin = new BufferedReader(new InputStreamReader(
					EdbFile.openForRead(new File(pkcs12pass))));
				s = sin.readLine();
				sin.close();
			}
			if(s == null) {
				BufferedReader	sin = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
				System.err.print("pkcs12 decryption password: ");
				s = sin.readLine();
			}
			// Both connect variants print their own message; a false return ends the run with
			// status 1.
			if(!edb_connect(pkcs12file, s.toCharArray())) usage_and_exit(1);
		} else {
			if(!edb_connect()) usage_and_exit(1);
		}
		// `initialize` must run before the config is loaded, because it creates the
		// `ca_erd_prefer_listing_top_eid` catalogue that the PERFER-LISTING-TOP section adds to.
		if(!initialize()) System.exit(1);

		//　コンフィグ読み込み
		if(config == null || !load_utlf_config(config)) {
			// A missing `-conf` and a failed load both end with the usage text.
			System.err.println("Cannot load config file.");
			usage_and_exit(1);
		}
		// The joint IR mode fixes the recent window at 3 years, overriding any RECENT-YEARS value
		// from the config.
		if(erd_TELVABEX) erd_recent_years = 3;
		if(erd_new_professors) {
			System.err.println("Fresh Days : "+erd_fresh_days);
		}
		//	ディレクトリ指定ヘルプ
		if(storeDir == null) usage_and_exit(1);
		// The output directory must already exist; only its `js`, `css` and `icons` subdirectories
		// are created later.
		if(!storeDir.exists()) {
			System.err.println("Directory ("+storeDir+") is not exist.");
			usage_and_exit(1);
		}

		// UTLF Repository
		UTLFRepositoryClient	repository = null;
		// The repository client is built with the authenticated, optionally SSL variant only when
		// repository access is on. Either way it feeds one shared resolver that is installed in
		// Logistics and the main EDB.
		if(useRepository) {
			repository = Logistics.createRepositoryClient(true, rmiSSL);
		} else {
			repository = Logistics.createRepositoryClient();
		}
		utlfResolver = new UTLFRepositoryResolver(repository, 1);
		// The resolver and database caches are sized with fixed capacities: 262144 here, 196608
		// for the main EDB, and 65536 for the university EDB below.
		utlfResolver.setCacheCapacity(262144);
		eqIdRetriever = new Logistics.EqIdRetriever(utlfResolver, true);
		Logistics.setUTLFResolver(utlfResolver);
		edb.setUTLFResolver(utlfResolver);
		edb.setCacheCapacity(196608);

		// RMapAPI関係
		boolean		httpsSetupped = false;
		// The top directory is always set, while the API itself is initialised only when
		// `-rmap-api-config` names a UTLF id. HTTPS is then set up at once and is not set up again
		// later.
		RMapAPI.setTopDir(rmapTopDir, erd_rmap_api_regist);
		if(textIsValid(rmapAPIConfig)) {
			RMapAPI.initialize(utlfResolver.resolve(new UTLFId(rmapAPIConfig)));
			setupForHTTPS();
			httpsSetupped = true;
		}
		// Reads the propagation workbook. A row whose 自動反映 cell text occurs in the three
		// circle-mark string (○, ◯ or 〇) adds its ID as a propagated user, and other non-empty
		// marks are reported.
		if(rmapPropagateList != null) {
			int		persons = 0;
			USS		uss = UWorkbook.loadAsUSS(rmapPropagateList, 0, 0, "", 0);
			for(USS.USheet sheet : uss) {
				for(USS.URow row : sheet) {
					UObject	auto = row.getValue(sheet, "自動反映");
					UObject	id = row.getValue(sheet, "ID");
					UObject	name = row.getValue(sheet, "Name(JA)");
					String	s = (auto != null)? auto.getText(): "";
					if(textIsValid(s)) {
						if("○◯〇".indexOf(s)>=0) {
							Ixdevel.addPropagateUser(id.getText());
							++persons;
						} else System.err.println("(ixdevel) Unknown 自動反映: "+auto.getText()+","+id.getText()+","+name.getText());
					}
				}
			}
			System.err.println("(ixdevel) "+persons+" persons to be propagated.");
		}
		// Profile-retrieval mode fetches the public profiles, then the complete set into a map,
		// writes the profile list and terminates the API. It exits before any pages are generated.
		if(rmapAPIRetrieveProfiles) {
			RMapAPI.retrieveResearcherProfiles(RMapAPI.RMapScope.PublicOnly, true, null);
			Map<String, RMJson.RM_Profile>	m_profiles = RMapAPI.retrieveResearcherProfiles(RMapAPI.RMapScope.Complete, true, new HashMap<>());
			if(m_profiles != null) makeResearcherProfileList(rmapTopDir, m_profiles);
			RMapAPI.terminate(ErdCommon::timeToDie);
			System.exit(0);
		}

		// 大学EDBの設定
		if(edb != edb_univ) {
			// A separate university connection gets the same resolver but a smaller cache. When
			// the two fields share one object, it was already configured above.
			edb_univ.setUTLFResolver(utlfResolver);
			edb_univ.setCacheCapacity(65536);
		}

		// 部局長向け特殊版
		if(erd_special_for_directors) {
			// The directors' edition sets the manager's worker count to 8 and initialises the
			// subject data that the edition uses.
			erd.setWorkers(8);

			ErdScopusSubject.initialize();
		}

		// 特殊版の場合は，Web of Science・Scopus・学術誌指標の登録
		if(erd_specialEdition) {
			// Special edition silences text-operation messages on both databases and creates the
			// two external article resolvers and the journal metric resolver used during page
			// generation.
			edb.setTextOperationVerbose(false);
			TextUtility.text_operation_force_silent = true;
			if(edb != edb_univ) edb_univ.setTextOperationVerbose(false);
			res_wos = new ExtDBArticleResolver.WebOfScience();
			res_scopus = new ExtDBArticleResolver.Scopus();
			journalMetricResolver = new JournalMetricResolver(edb);
		}

		//	RDB
		if(rdbURL != null) {
			// The cluster is started and the person and organisation tables are created before
			// `make`, and `make` builds their indexes after all rows are in.
			rdb = ErdRDB.createCluster(ErdRDB::new, rdbURL, 8, 600000L);
			rdb.start();
			ErdPerson.makeRDBTable(rdb);
			ErdOrganization.makeRDBTable(rdb);
		}

		// HTTPS が未設定なら設定する
		if(!httpsSetupped) {
			// Covers runs where no `-rmap-api-config` was given, so HTTPS is set up exactly once
			// before `TUIR.retrieveArticleList` and the page generation.
			setupForHTTPS();
			httpsSetupped = true;
		}

		// TUIR
		TUIR.retrieveArticleList();

		//	ERDをつくっちゃう
		erd.make();

		// RMapAPI
		// もしRMapAPIに登録・取得が発生するなら
		if(textIsValid(rmapAPIConfig)) {
			// After the pages are built, the registration mode retrieves all profiles, while the
			// other mode fetches only the complete profile set. Both write the profile list, and
			// the summary check runs only when registering.
			if(erd_rmap_api_regist) {
				RMapAPI.retrieveResearcherProfiles(RMapAPI.RMapScope.PublicOnly, true, null);
				Map<String, RMJson.RM_Profile>	m_profiles = RMapAPI.retrieveAll(true);
				if(m_profiles != null) makeResearcherProfileList(rmapTopDir, m_profiles);
			} else {
				RMapAPI.retrieveResearcherProfiles(RMapAPI.RMapScope.PublicOnly, false, null);
				Map<String, RMJson.RM_Profile>	m_profiles = RMapAPI.retrieveResearcherProfiles(RMapAPI.RMapScope.Complete, false, new HashMap<>());
				if(m_profiles != null) makeResearcherProfileList(rmapTopDir, m_profiles);
			}
			RMapAPI.terminate(ErdCommon::timeToDie);
			if(erd_rmap_api_regist) Ixdevel.check_summary();
		}

		// CoreFaculties
		if(dir_coreFaculties != null) CoreFaculties.printUnreferredRecord(System.err);

		// The university connection is closed only when it is a separate object, so a shared
		// connection is not closed twice.
		if(edb != edb_univ) edb_univ.egClose();
		edb.egClose();
		System.exit(0);
	}

	//-------------------------------------------------------------------------
	//	constructor
	//-------------------------------------------------------------------------
	EdbERD() { super(16); }

	//-------------------------------------------------------------------------
	//	erdを作成
	//-------------------------------------------------------------------------
	void	make() throws SQLException {
		// Runs the whole generation. It opens transactions on both databases, fixes the present
		// date and recent window, builds the pages, then waits for every worker pool before ending
		// the transactions and closing the plotter and RDB.
		System.out.println("Begin");

		// `egBegin` is called once per distinct connection, matching the `egEnd` calls during
		// clean-up.
		edb.egBegin();
		if(edb != edb_univ) edb_univ.egBegin();
		// The EDB worker pool of 32 with keep-alive runs the staged person work. The USS saver
		// manager created here is shared through `ErdCommon` and drained during clean-up.
		edb.setWorkers(32);
		edb.setWorkerKeepAlive(true);
		ErdCommon.ussSaverMgr = new USS.SaverMgr(64);

		// Applied to both handles so both use the date chosen with `-today`.
		if(today > 0) {
			edb.setPresent(today);
			edb_univ.setPresent(today);
		}
		erd_presentDate = edb.getPresentDate();
		erd_presentFiscalYear = erd_presentDate.getFiscalYear();
		// The window keeps the present month and day. For example, a present date of 2024-06-15
		// with `erd_recent_years` = 5 gives 2019-06-15 to 2024-06-15.
		erd_timespanPeriod = new EdbDate2(
			new EdbDate(erd_presentDate.year()-erd_recent_years, erd_presentDate.month(), erd_presentDate.day()),
			erd_presentDate);
		if(erd_timespanMode == TimeSpan.PERIOD) System.err.println("TimeSpan: "+erd_timespanPeriod);

		// Started only after the time span is fixed, so the plotter can use it while pages are
		// being drawn.
		if(graph_config != null) grapherStart();

		// EDB2AIT 表の読み込み
		if(erd_makeForEstablishCouncil) loadEDB2AITTable(new File(edb2aitFile));

		// キーワード・分野の初期化
		ErdKeyword.initialize();
		// Keyword and field tables are initialised after the time span is set and before any page
		// is built.
		ErdField.initialize();

		//	ERDを作る！！
		try {
			System.out.println("Making ERD Start");
			// The personage edition builds only the listed people and a simple top page; otherwise
			// the full directory is built from `MY_ORGAN_EID`.
			if(erd_personageEdition) {
				makePersonageERD(edb, getStoreDir(), personages, System.out);
			} else {
				makeERD(edb, getStoreDir(), System.out);
			}
			System.out.println("Making ERD End");
		} catch (FileNotFoundException ex) {
			// Generation errors are printed but not rethrown, so the clean-up below always waits
			// for outstanding work and closes the transactions.
			System.err.println(ex);
		} catch (UnsupportedEncodingException ex) {
			System.err.println(ex);
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}

		// 片付け開始
		System.out.println("wait for Workers");
		// The EDB pool, the manager's own workers and the USS saver are drained in this order
		// before `egEnd`, so no background work is still writing when the transactions end.
		edb.waitForWorkers();
		waitForWorkers();
		ErdCommon.ussSaverMgr.waitForWorkers();
		System.out.println("End");
		if(edb != edb_univ) edb_univ.egEnd();
		edb.egEnd();
		if(grapher != null) grapherTerminate();
		// Indexes are built only after all person and organisation rows are registered, and then
		// the cluster is terminated.
		if(rdb != null) {
			ErdPerson.makeRDBIndex(rdb);
			ErdOrganization.makeRDBIndex(rdb);
			rdb.terminate();
		}
	}

	//-------------------------------------------------------------------------
	//	優遇指定教員
	//-------------------------------------------------------------------------
	static EdbCatalogue	ca_erd_prefer_listing_top_eid = null;
	/**
	 * Null until `initialize` creates it, so calls before that would fail; it is then filled by
	 * the config loader.
	 */
	@Override
	public boolean	preferListingTop(EdbEID eid) { return ca_erd_prefer_listing_top_eid.contains(eid); }

	//-------------------------------------------------------------------------
	//	教員EIDリスト（日本語順）
	//-------------------------------------------------------------------------
	private static	EdbCatalogue	ca_person_eid_order_ja = null;
	//-------------------------------------------------------------------------
	//	教員EIDリスト（英語順）
	//-------------------------------------------------------------------------
	private static	EdbCatalogue	ca_person_eid_order_en = null;
	//-------------------------------------------------------------------------
	//	教員EIDリストの取得
	//-------------------------------------------------------------------------
	@Override
	public	List<EdbEID>	getPersonOrder(boolean japanese) { return (japanese? ca_person_eid_order_ja: ca_person_eid_order_en).eidList(); }

	//-------------------------------------------------------------------------
	//	教員TITLEリスト
	//-------------------------------------------------------------------------
	private static	List<EdbEID>	al_erd_person_title_listing_order = new ArrayList<EdbEID>();
	/**
	 * Person-title listing order as given in PERSON-TITLE-LISTING-ORDER, kept in config order.
	 */
	@Override
	public	List<EdbEID>	getPersonTitleOrder() { return al_erd_person_title_listing_order; }

	//-------------------------------------------------------------------------
	//	一覧の大分類順
	//-------------------------------------------------------------------------
	static	List<EdbEID>	al_erd_layer1_listing_order = new ArrayList<EdbEID>();
	@Override
	public	List<EdbEID>	getLayer1ListingOrder() { return al_erd_layer1_listing_order; }

	//-------------------------------------------------------------------------
	//	教授以外の一覧表を提示する名誉教授など
	//-------------------------------------------------------------------------
	private static	EdbEID	erd_professors_emeriti_organization = EdbEID.NULL;
	@Override
	public EdbEID	getProfessorsEmeritiOrganization() { return erd_professors_emeriti_organization; }
	/**
	 * Defaults to 0 when the config gives no TEXT-LISTING-TO.
	 */
	static	int	erd_professors_emeriti_text_listing_year_to = 0;
	@Override
	public int	getProfessorsEmeritiTextListingYearTo() { return erd_professors_emeriti_text_listing_year_to; }
	static	List<ProfessorEmeritus>	al_erd_professors_emeriti_text_listing_persons = new ArrayList<ProfessorEmeritus>();
	@Override
	public List<ProfessorEmeritus>	getProfessorsEmeritiTextListingPersons() {
		return al_erd_professors_emeriti_text_listing_persons;
	}

	//-------------------------------------------------------------------------
	//	ERD用JavaScript記述の生成
	//-------------------------------------------------------------------------
	static boolean	makeJS() throws Exception {
		// Common script written into every edition. The browse button opens the EID browse page on
		// `WEB_SERVER`. `write_if_top` writes only when the page is not inside a frame.
		// `blockonoff` toggles an element and switches its button between ▶ (hidden) and ▼
		// (shown).
		String[] scripts = {
			"var lang_is_japanese = true;", "",
			"function",
			"edb_ref_by_eid(eid, cls)",
			"{",
			"	var	doc = self.window.document;", "",
			"	doc.write('<input type=\"button\" value=\"EDB\" onclick=\"window.open(');",
			"	doc.write(\"'https://"+WEB_SERVER+"/Assistance/browse?eid=\"+eid);",
			"	doc.write(\"', '_blank');\");",
			"	doc.writeln('\" class=\"'+cls+'\">');",
			"	return true;",
			"}", "",
			"function",
			"utlf_ref_by_id(id, cls)",
			"{",
			"	var	doc = self.window.document;", "",
			"	doc.write('<input type=\"button\" value=\"UTLF\" onclick=\"window.open(');",
			"	doc.write(\"'https://utlf2.erd.example/cgi-bin/rep-print?ID=\"+id);",
			"	doc.write(\"', '_blank');\");",
			"	doc.writeln('\" class=\"'+cls+'\">');",
			"	return true;",
			"}", "",
			"function",
			"write_if_top(s)",
			"{",
			"	var	doc = self.window.document;", "",
			"	if(top==self) doc.write(s);",
			"	return true;",
			"}", "",
			"function", "work_frame_by_selection(sel)",
			"{", "",
			"	if(sel.selectedIndex!=0) {",
			"		moveto_anchor(sel.options[sel.selectedIndex].value);",
			"		sel.selectedIndex = 0;",
			"	}",
			"	return true;",
			"}", "",
			"function", "move_page(sel) {", "",
			"	v = sel.options[sel.selectedIndex].value;",
			"	if(v) {",
			"		top.document.location.href=v;",
			"	}",
			"	sel.selectedIndex = 0;",
			"}", "",
			"function", "blockonoff(b, id) {",
			"	elem = document.getElementById(id);",
			"	if(elem.style.display == 'block') {",
			"		elem.style.display = 'none';",
			"		b.value = '\u25b6';",
			"	} else {",
			"		elem.style.display = 'block';",
			"		b.value = '\u25bc';",
			"	}",
			"}", ""
		};
		// Regular-edition expander: it reveals a hidden block once and hides its own button, so
		// the block cannot be closed again.
		String[] scripts2 = {
			"function", "block_expander(b, id) {",
			"	elem = document.getElementById(id);",
			"	if(elem.style.display == 'none'){",
			"		elem.style.display = 'block';",
			"		b.style.display = 'none';",
			"	}",
			"}", ""
		};
		// Special-edition expanders toggle both ways and relabel the button 閉じる/展開.
		// `block_expander2` also shows or hides a second element, if it exists, in the opposite
		// state.
		String[] scripts2_for_special_edition = {
			"function", "block_expander(b, id) {",
			"	elem = document.getElementById(id);",
			"	if(elem.style.display == 'none'){",
			"		elem.style.display = 'block';",
			"		b.value = '閉じる';",
			"	} else {",
			"		elem.style.display = 'none';",
			"		b.value = '展開';",
			"	}",
			"}",
			"function", "block_expander2(b, id, id2) {",
			"	elem = document.getElementById(id);",
			"	elem2 = document.getElementById(id2);",
			"	if(elem.style.display == 'none'){",
			"		elem.style.display = 'block';",
			"		if(elem2) elem2.style.display = 'none';",
			"		b.value = '閉じる';",
			"	} else {",
			"		elem.style.display = 'none';",
			"		if(elem2) elem2.style.display = 'block';",
			"		b.value = '展開';",
			"	}",
			"}", ""
		};
		// `mkdir` does nothing when the directory already exists.
		File		dir = new File(storeDir, ERD_JS_DIR);
		dir.mkdir();
		File		file = new File(storeDir, ERD_JS_NAME);
		// The script is written to a `.tmp` file and renamed at the end, so the file appears under
		// its final name only once it is complete.
		File		tmp = new File(file.toString()+".tmp");
		PrintWriter	pw = openPrintWriter(tmp);
		for(String s : scripts) pw.println(s);
		if(erd_specialEdition) {
			for(String s : scripts2_for_special_edition) pw.println(s);
		} else {
			for(String s : scripts2) pw.println(s);
		}
		pw.close();
		// `renameTo` returns a boolean that is not checked here.
		tmp.renameTo(file);
		return true;
	}

	//-------------------------------------------------------------------------
	//	ERD用css記述の生成
	//-------------------------------------------------------------------------
	static boolean	makeCSS() throws Exception {
		// Japanese stylesheet; it uses the same selectors as the English one, with larger sizes
		// for body text, affiliations, title bars and captions.
		String[] style_ja = {
			"body {",
			"	background-image: url(../"+ERD_BACKGROUND_IMAGE+");",
			"}",
			"* {",
			"	font-family: Helvetica, sans-serif;",
			"}",
			"body {",
			"	font-size: 10pt;",
			"}",
			".affiliation {",
			"	font-size: 12pt;",
			"	font-weight: bolder;",
			"}",
			".affiliation2 {",
			"	font-size: 10pt;",
			"	font-weight: bolder;",
			"}",
			".titlebar {",
			"	font-size: 14pt;",
			"	font-weight: bolder;",
			"}",
			".subtitlebar {",
			"	font-size: 12pt;",
			"	font-weight: bolder;",
			"}",
			".subsubtitlebar {",
			"	font-size: 11pt;",
			"}",
			".listing {",
			"	font-size: 8pt;",
			"}",
			".listing2 {",
			"	font-size: 6pt;",
			"}",
			".cap {",
			"	font-size: 14pt;",
			"	font-weight: bolder;",
			"}",
			".button1 {",
			"	font-size: 10pt;",
			"}",
			".button2 {",
			"	font-size: 8pt;",
			"}",
			".button3 {",
			"	font-size: 6pt;",
			"}",
			".colophon {",
			"	font-size: 8pt;",
			"	font-style: italic;",
			"}",
			"a {",
			"	behavior: url(#default#AnchorClick);",
			"	text-decoration: none;",
			"}",
			"a:hover {",
			"	behavior: url(#default#AnchorClick);",
			"	text-decoration: none;",
			"}"
		};

		// English stylesheet: body 9pt instead of 10pt, and headings and affiliations 2pt smaller.
		// Listing and button sizes match the Japanese sheet.
		String[] style_en = {
			"body {",
			"	background-image: url(../"+ERD_BACKGROUND_IMAGE+");",
			"}",
			"* {",
			"	font-family: Helvetica, sans-serif;",
			"}",
			"body {",
			"	font-size: 9pt;",
			"}",
			".affiliation {",
			"	font-size: 10pt;",
			"	font-weight: bolder;",
			"}",
			".affiliation2 {",
			"	font-size: 8pt;",
			"	font-weight: bolder;",
			"}",
			".titlebar {",
			"	font-size: 12pt;",
			"	font-weight: bolder;",
			"}",
			".subtitlebar {",
			"	font-size: 10pt;",
			"	font-weight: bolder;",
			"}",
			".subsubtitlebar {",
			"	font-size: 9pt;",
			"}",
			".listing {",
			"	font-size: 8pt;",
			"}",
			".listing2 {",
			"	font-size: 6pt;",
			"}",
			".cap {",
			"	font-size: 12pt;",
			"	font-weight: bolder;",
			"}",
			".button1 {",
			"	font-size: 10pt;",
			"}",
			".button2 {",
			"	font-size: 8pt;",
			"}",
			".button3 {",
			"	font-size: 6pt;",
			"}",
			".colophon {",
			"	font-size: 8pt;",
			"	font-style: italic;",
			"}",
			"a {",
			"	behavior: url(#default#AnchorClick);",
			"	text-decoration: none;",
			"}",
			"a:hover {",
			"	behavior: url(#default#AnchorClick);",
			"	text-decoration: none;",
			"}"
		};

		// Both stylesheets use the same temporary-file-then-rename pattern as `makeJS`, one
		// language after the other.
		File		dir = new File(storeDir, ERD_CSS_DIR);
		dir.mkdir();
		File		file = new File(storeDir, ERD_CSS_NAME_ja);
		File		tmp = new File(file.toString()+".tmp");
		PrintWriter	pw = openPrintWriter(tmp);
		for(String s : style_ja) pw.println(s);
		pw.close();
		tmp.renameTo(file);
		file = new File(storeDir, ERD_CSS_NAME_en);
		tmp = new File(file.toString()+".tmp");
		pw = openPrintWriter(tmp);
		for(String s : style_en) pw.println(s);
		pw.close();
		tmp.renameTo(file);
		return true;
	}

	//-------------------------------------------------------------------------
	//	初期化
	//-------------------------------------------------------------------------
	static boolean	initialize() {
		//	テーブルの取得と先読み
		for(ErdPreloadTable pt : preload_tables) {
			// Every preload table must resolve; the first missing one makes `initialize` return
			// false, and `main` then exits. Tables marked for prefetch load all their objects now.
			pt.table = edb.getTable(pt.xmlname);
			// Tables already resolved keep their values when a later one fails.
			if(pt.table == null) return false;
			if(pt.do_prefetch)
				edb.egLook(pt.table.getXN()).prefetchObjects(edb);
		}

		//	優遇指定教員カタログの作成
		ca_erd_prefer_listing_top_eid = new EdbCatalogue(edb);

		// 和名・英名順を持って来る
		ca_person_eid_order_ja = edb.egLook("person", null, "Japanese");
		// Person EIDs in Japanese and English name order; `makeERD` and `makePersonageERD` later
		// cut these down to people who actually got a page.
		ca_person_eid_order_en = edb.egLook("person", null, "English");
		// 大学のEDBの教員を先読み
		EdbCatalogue	ca = edb_univ.egLook("person");
		// Preloads every person of the university database, which the person pages read later.
		ca.prefetchObjects(edb_univ);

		return true;
	}

	//-------------------------------------------------------------------------
	//	教員ページを生成
	//-------------------------------------------------------------------------
	void	createPersonPages(EDB ec, EdbEID top) {
		// Registering the top organisation fills `hm_erd_person_page`, the map that every stage
		// loop below walks.
		ErdOrganization.createPersonPage(top, 0, false);
		// 各 stage は前の stage が全員分終わってから行う
		for(int stage=0; stage<=2; ++stage) {
			// Stages 0 to 2 run in map order. Each stage starts one worker per person and waits
			// for all of them before the next stage begins.
			System.out.print("(stage="+stage+")");
			TextProgress	tprog = new TextProgress(System.out, 64, 256);
			tprog.begin();
			for(ErdPerson p : hm_erd_person_page.values()) {
				edb.startWorker(p::executeStage, Integer.valueOf(stage));
				tprog.incrementAndGet();
			}
			edb.waitForWorkers();
			tprog.end();
			// Budgets are loaded once stage 1 has finished for everyone, so they are in place
			// before stage 2 starts. This also relies on `make` having set the recent window.
			if(stage == 1 && textIsValid(budgetDir)) loadBudget(this, new File(budgetDir));
		}
		// 各研究者の業績件数によるソート
		TreeSet<ErdPerson>	s_persons = new TreeSet<>(new Comparator<ErdPerson>() {
			// Orders people by article count, highest first, with ties broken by ascending EID.
			// For example, counts 40, 12 and 12 give the 40 first and then the two 12s by EID. Two
			// entries compare equal only for the same count and EID.
			@Override public int compare(ErdPerson p1, ErdPerson p2) {
				int	v = p2.getNumberOfArticles()-p1.getNumberOfArticles();
				if(v != 0) return v;
				return p1.getPerson().eid().compareTo(p2.getPerson().eid());
			}
		});
		// Built after stage 2, so the counts read by the comparator are those available at that
		// point.
		s_persons.addAll(hm_erd_person_page.values());
		// 以下の stage は業績件数順に処理
		for(int stage=3; stage < 8; ++stage) {
			System.out.print("(stage="+stage+")");
			TextProgress	tprog = new TextProgress(System.out, 64, 256);
			tprog.begin();
			// Stages 3 to 7 run over the sorted set, so the people with the most articles are
			// queued first in each stage.
			for(ErdPerson p : s_persons) {
				edb.startWorker(p::executeStage, Integer.valueOf(stage));
				tprog.incrementAndGet();
			}
			edb.waitForWorkers();
			tprog.end();
		}
		// RDBへの出力
		if(rdb != null) {
			System.out.print("(rdb)");
			TextProgress	tprog = new TextProgress(System.out, 64, 256);
			tprog.begin();
			// RDB registration runs one worker per person and waits before the optional export
			// step.
			for(ErdPerson p : s_persons) {
				edb.startWorker(p::rdbRegist, rdb);
				tprog.incrementAndGet();
			}
			edb.waitForWorkers();
			tprog.end();
		}
		// ResearchmapのExportとDownload
		if(erd_ixdevel) {
			// The export and download step disables text-operation messages on the main EDB before
			// it starts.
			System.out.print("(ixdevel)");
			edb.setTextOperationVerbose(false);
			TextProgress	tprog = new TextProgress(System.out, 64, 256);
			tprog.begin();
			for(ErdPerson p : s_persons) {
				edb.startWorker(p::createIxdevelExportsAndDownloads);
				tprog.incrementAndGet();
			}
			edb.waitForWorkers();
			tprog.end();
		}
	}

	//-------------------------------------------------------------------------
	//	ERD用HTML記述の生成（erd）
	//-------------------------------------------------------------------------
	boolean	makeERD(EDB ec, File www_path, PrintStream fp) throws Exception {

		//	ディレクトリを作成
		www_path.mkdir();
		// Creates the output and icon directories and writes the script and stylesheets before any
		// page refers to them.
		new File(storeDir, ERD_ICONS_DIR).mkdir();

		makeJS();

		makeCSS();

		// 所属組織の見出しを省略
		edb.ca_omitCaption.add(MY_ORGAN_EID);

		// TOPページ
		ErdPage	top_page = new ErdPage(ec, erd_top_page_template, null);
		//	ページを開く
		top_page.open();
		// The HTML print target for the Japanese half of the top page; the English half is written
		// to it further down, after the Japanese footer.
		EdbPrint		ep = top_page.getHTML(true);

		//	タイトル
		top_page.setTitle(NAME_OF_CONTENTS_ja+" ("+edb.getPresentDate().year()+")", NAME_OF_CONTENTS_en+" ("+edb.getPresentDate().year()+")");

		//	見出し
		top_page.begin(true);
		// The Japanese heading and the table-of-contents division are opened here, but the list is
		// written only after all pages exist, so it can link to them.
		ep.print(EdbDoc.createHeading(1, top_page.getTitle(true)).enclosedBy(EdbDoc.CT.Division, HTML.Attr.v_id("header")));
		ep.print(EdbDoc.createHeading(2, "目次"));
		ep.puts("<div class=\"contents\">\n");

		//　組織の配下の個人ページの生成
		createPersonPages(edb, MY_ORGAN_EID);

		// The first call keeps its result for the contents list; the second builds the pages for
		// the other language flag.
		ErdOrganization	topOrganization = ErdOrganization.createPage(MY_ORGAN_EID, 0, true, true, false);
		ErdOrganization.createPage(MY_ORGAN_EID, 0, false, true, false);
		//	個人ページの順番を処理
		EdbCatalogue	ca_eid = new EdbCatalogue();
		// Keeps the name orders but drops everyone without a page. The catalogues are replaced, so
		// `getPersonOrder` returns only people who have pages.
		for(EdbEID eid : ca_person_eid_order_ja.eidList())
			if(hm_erd_person_page.containsKey(eid)) ca_eid.add(eid);
		ca_person_eid_order_ja = ca_eid;
		ca_eid = new EdbCatalogue();
		for(EdbEID eid : ca_person_eid_order_en.eidList())
			if(hm_erd_person_page.containsKey(eid)) ca_eid.add(eid);
		ca_person_eid_order_en = ca_eid;

		// 各方面向け一覧
		ErdPage	oidx_page = new ErdPage(ec, erd_organization_index_pages, null);	// TOP_PAGEと違う name
		// The organisation index page is written for both languages between one open and one
		// close.
		oidx_page.open();
		ErdOrganization.makeOrganizationIndexPage(oidx_page, true);
		ErdOrganization.makeOrganizationIndexPage(oidx_page, false);
		oidx_page.close();

		// RDBへの出力
		if(rdb != null) {
			// Organisation rows are written in this thread one by one, with a dash printed after
			// every 16. An SQL error stops the remaining rows and is only printed.
			try {
				int	n = 0;
				for(ErdOrganization o: hm_erd_organization_page.values())  {
					o.rdbRegist(rdb);
					if(++n%16 == 0) System.out.print("-");
				}
				System.out.println();
			} catch (SQLException ex) {
				System.err.println(ex);
			}
		}

		// 目次リスト
		EdbDoc.Container	listing = EdbDoc.createListing(EdbDoc.ListingType.Unordered);
		// One bold contents entry per sub-page of the top organisation, then one entry for the
		// organisation index page.
		for(ErdPage p : topOrganization.myPages)
			listing.add(EdbDoc.createListItem(EdbDoc.TextWeight.Bold).add(new EdbDoc.Text(p.getSubTitle(true)).linkTo(p.getPathHTML(true))));
		listing.add(EdbDoc.createListItem(EdbDoc.TextWeight.Bold)
			.add(new EdbDoc.Text(oidx_page.getTitle(true)).linkTo(oidx_page.getNameHTML(true))));
		ep.print(listing);
		ep.puts("</div>\n");
		top_page.footer(true);

		// The English part starts after the Japanese footer on the same page with a level-3
		// heading and a note about the English version, and `end(false)` and `close(false)` finish
		// it.
		ep.print(EdbDoc.createHeading(3, top_page.getTitle(false)).enclosedBy(EdbDoc.CT.Division, HTML.Attr.v_id("header")));
		ep.print(EdbDoc.createListing(EdbDoc.ListingType.Definition).add(
			EdbDoc.createDefinitionTerm("English oriented version.", EdbDoc.TextWeight.Bold),
			EdbDoc.createDefinitionDescription().add(
				new EdbDoc.Text("This means that the pages are described in English as possible."), EdbDoc.RawText.NewLine,
				new EdbDoc.Text("Since these pages still contain many Asian characters,"), EdbDoc.RawText.NewLine,
				new EdbDoc.Text("we recommend you to look these pages with browser which is able to handle Asian character set."))));
		ep.print(EdbDoc.createHeading(2, "Table of Contents"));
		ep.puts("<div class=\"contents\">\n");
		EdbDoc.Container	listing1 = EdbDoc.createListing(EdbDoc.ListingType.Unordered);
		for(ErdPage p : topOrganization.myPages)
			listing1.add(EdbDoc.createListItem(EdbDoc.TextWeight.Bold).add(new EdbDoc.Text(p.getSubTitle(false)).linkTo(p.getPathHTML(false))));
		listing1.add(EdbDoc.createListItem(EdbDoc.TextWeight.Bold)
			.add(new EdbDoc.Text(oidx_page.getTitle(false)).linkTo(oidx_page.getNameHTML(false))));
		ep.print(listing1);
		ep.puts("</div>\n");

		top_page.end(false);
		top_page.close(false);

		// Writes the teacher EIDs, one number per line, through the same temp-file-then-rename
		// pattern.
		File			tmp = new File(getStoreDir(), "teachers.txt.tmp");
		PrintWriter		wr = openPrintWriter(tmp);
		for(EdbEID eid : ErdIndex.ca_teachers.eidList()) wr.println(eid.get());
		wr.close();
		tmp.renameTo(new File(getStoreDir(), "teachers.txt"));

		// The same teacher EIDs also go into a UTLF document, one "Teacher" node each, holding the
		// decimal text of the EID.
		UDict	dict = new UDict();
		for(EdbEID eid : ErdIndex.ca_teachers.eidList()) dict.addNodeObject("Teacher", new UString(""+eid.get()));
		UTLF u = new UTLF();
		u.setContentDict(dict);
		tmp = new File(getStoreDir(), "teachers.utlf.tmp");
		u.save(tmp);
		tmp.renameTo(new File(getStoreDir(), "teachers.utlf"));

		// RDB の接続先を保存
		if(rdbURL != null && !erd_rmap_api_regist) {
			// key: database   text: rdbURL
			dict = new UDict();
			// Written only when `-rdb` was given and registration mode is off. Search mode later
			// reads this file from its working directory.
			dict.addNodeObject("database", new UString(rdbURL));
			u = new UTLF();
			u.setContentDict(dict);
			tmp = new File(getStoreDir(), RDBCONF+".tmp");
			u.save(tmp);
			tmp.renameTo(new File(getStoreDir(), RDBCONF));
		}

		return true;
	}

	//-------------------------------------------------------------------------
	//	教員ページを生成
	//-------------------------------------------------------------------------
	void	createPersonagePages(List<EdbEID> personages) {
		// Creates a page for each listed EID, printing ">" per person, before the staged work
		// starts.
		for(EdbEID eid : personages) {
			ErdPerson.createPage(eid, null, true);
			System.out.print(">");
		}
		System.out.println();

		// 各 stage は前の stage が全員分終わってから行う
		for(int	task=0; task<8; ++task) {
			// All eight stages run in map order with no sorting and no budget loading, waiting
			// after each stage before the next.
			for(ErdPerson p : hm_erd_person_page.values()) {
				edb.startWorker(p::executeStage, Integer.valueOf(task));
				System.out.print(".");
			}
			edb.waitForWorkers();
			System.out.println();
		}
		// RDBへの出力
		if(rdb != null) {
			// Starts one registration worker per person, printing "+" for each.
			for(ErdPerson p : hm_erd_person_page.values()) {
				edb.startWorker(p::rdbRegist, rdb);
				System.out.print("+");
			}
			System.out.println();
		}
		// ResearchmapのExport
		if(erd_ixdevel) {
			System.out.print("(ixdevel)");
			edb.setTextOperationVerbose(false);
			TextProgress	tprog = new TextProgress(System.out, 64, 256);
			tprog.begin();
			// Two separate workers per person, one for exports and one for downloads, followed by
			// one wait for all of them.
			for(ErdPerson p : hm_erd_person_page.values()) {
				edb.startWorker(p::createIxdevelExports);
				edb.startWorker(p::createIxdevelDownloads);
				tprog.incrementAndGet();
			}
			edb.waitForWorkers();
			tprog.end();
		}
	}

	//-------------------------------------------------------------------------
	//	ERD用HTML記述の生成（生成する）
	//-------------------------------------------------------------------------
	private void	makePersonageList(ErdPage page, EdbCatalogue personages, boolean japanese) {
		// Writes one brief-profile row per EID into an HTML table. For the Japanese version it
		// also writes `%%PERSON` and `\PERSON{}` markers into the LaTeX output.
		EdbPrint	ep_html = page.getHTML(true);
		EdbPrint	ep_tex = page.getLaTeX(true);
		ep_html.puts("<table border=\"0\" class=\"listing\" width=\"90%\">\n");
		ep_html.addEOI(MY_ORGAN_EID);
		ep_tex.addEOI(MY_ORGAN_EID);
		for(EdbEID eid : personages.eidList()) {
			EdbPerson	person = edb.getPerson(eid);
			ErdPerson	ppage = ErdPerson.createPage(person, null, false);
			// The integer 34 and the -1 and `EdbEID.NULL` values are passed unchanged to
			// `createLinkToPageBriefProfile`.
			ep_html.print(ppage.createLinkToPageBriefProfile(page, 34, japanese, null, -1, EdbEID.NULL));
			if(japanese) {
				ep_tex.puts("%%PERSON "+ppage.getPerson().eid()+"\n");
				ep_tex.puts("\\PERSON{"+ppage.getPerson().eid()+"}%\n");
			}
		}
		ep_html.puts("</table>\n");
	}
	boolean	makePersonageERD(EDB ec, File www_path, List<EdbEID> personages, PrintStream fp) throws Exception {

		//	ディレクトリを作成
		www_path.mkdir();
		// Same setup as `makeERD`, but the top page is titled "(Personage)" and only lists the
		// selected people.
		new File(storeDir, ERD_ICONS_DIR).mkdir();

		makeJS();

		makeCSS();

		// 所属組織の見出しを省略
		edb.ca_omitCaption.add(MY_ORGAN_EID);

		// TOPページ
		ErdPage	top_page = new ErdPage(ec, erd_top_page_template, null);
		//	ページを開く
		top_page.open();
		EdbPrint		ep = top_page.getHTML(true);

		//	タイトル
		top_page.setTitle(NAME_OF_CONTENTS_ja+" (Personage)", NAME_OF_CONTENTS_en+" (Personage)");

		//	見出し
		top_page.begin(true);
		// Heading, contents division and an open `<ul>` are written before the person pages are
		// built and are closed after the list.
		ep.print(EdbDoc.createHeading(1, top_page.getTitle(true)).enclosedBy(EdbDoc.CT.Division, HTML.Attr.v_id("header")));
		ep.print(EdbDoc.createHeading(2, "目次"));
		ep.puts("<div class=\"contents\">\n");
		ep.puts("<ul>\n");

		//　指定された人物の個人ページの生成
		createPersonagePages(personages);

		//	個人ページの順番を処理
		EdbCatalogue	ca_eid = new EdbCatalogue();
		// Reduces both name orders to the people who got pages, as in `makeERD`, so the list below
		// follows Japanese name order.
		for(EdbEID eid : ca_person_eid_order_ja.eidList())
			if(hm_erd_person_page.containsKey(eid)) ca_eid.add(eid);
		ca_person_eid_order_ja = ca_eid;
		ca_eid = new EdbCatalogue();
		for(EdbEID eid : ca_person_eid_order_en.eidList())
			if(hm_erd_person_page.containsKey(eid)) ca_eid.add(eid);
		ca_person_eid_order_en = ca_eid;

		// The list is written only in Japanese, into the top page that `close()` then finishes.
		makePersonageList(top_page, ca_person_eid_order_ja, true);

		ep.puts("</ul>\n");
		ep.puts("</div>\n");
		top_page.end(true);
		top_page.close();

		File			tmp = new File(getStoreDir(), "teachers.txt.tmp");
		PrintWriter		wr = openPrintWriter(tmp);
		for(EdbEID eid : ErdIndex.ca_teachers.eidList()) wr.println(eid.get());
		wr.close();
		tmp.renameTo(new File(getStoreDir(), "teachers.txt"));

		UDict	dict = new UDict();
		for(EdbEID eid : ErdIndex.ca_teachers.eidList()) dict.addNodeObject("Teacher", new UString(""+eid.get()));
		UTLF u = new UTLF();
		u.setContentDict(dict);
		tmp = new File(getStoreDir(), "teachers.utlf.tmp");
		u.save(tmp);
		tmp.renameTo(new File(getStoreDir(), "teachers.utlf"));

		// RDB の接続先を保存
		if(rdbURL != null && !erd_rmap_api_regist) {
			// key: database   text: rdbURL
			dict = new UDict();
			dict.addNodeObject("database", new UString(rdbURL));
			u = new UTLF();
			u.setContentDict(dict);
			tmp = new File(getStoreDir(), RDBCONF+".tmp");
			u.save(tmp);
			tmp.renameTo(new File(getStoreDir(), RDBCONF));
		}

		return true;
	}

	//-------------------------------------------------------------------------
	//	HTTPS の設定
	//-------------------------------------------------------------------------
	static	ExtSSLHandler extdbSSL;
	/**
	 * Builds an SSL handler from the root certificates that Logistics reports and makes its socket
	 * factory the default for every `HttpsURLConnection`. A failure is printed and leaves the
	 * previous default in place.
	 */
	static void	setupForHTTPS() {
		try {
			List<String>	l_roots = new ArrayList<String>();
			l_roots.addAll(Logistics.getRootCertificates());
			// The handler is kept in the static `extdbSSL` field.
			extdbSSL = new ExtSSLHandler(l_roots, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(extdbSSL.getSSLSocketFactory());
		} catch(Exception ex) {
			System.err.println(ex);
		}
	}

	//-------------------------------------------------------------------------
	//	Researchmapプロファイル一覧
	//-------------------------------------------------------------------------
	private static void		makeResearcherProfileList(File dstDir, Map<String, RMJson.RM_Profile> m_profiles) {
		// Builds a spreadsheet of the fetched profiles. It first finds, in parallel, the
		// university-database persons whose researchmap attribute equals each user id; the map is
		// synchronized because the workers write to it concurrently.
		Map<String,Set<EdbEID>>	m_rmap2eids = Collections.synchronizedMap(new HashMap<>());
		TextProgress	tprog = new TextProgress(System.out, "(rmap-eid)", 64, 256);
		tprog.begin();
		for(String uid : m_profiles.keySet()) {
			// The user id is passed to the worker as an argument and spliced into an `egLook`
			// query of the form `person.{@.researchmap="<id>"}`.
			edb.startWorker(userId -> {
				HashSet<EdbEID>	eids = new HashSet<>();
				EdbCatalogue	ca = edb_univ.egLook("person.{@.researchmap=\""+userId+"\"}");
				for(EdbEID eid : ca.eidList()) eids.add(eid);
				m_rmap2eids.put(userId, eids);
			}, uid);
			tprog.incrementAndGet();
		}
		edb.waitForWorkers();
		tprog.end();
		// Sorts by the modified text, then by user id. When either profile lacks a modified value,
		// the user id alone decides. Because the comparator is total over user ids, distinct users
		// are never merged by the TreeSet.
		Set<RMJson.RM_Profile>			s_profiles = new TreeSet<>(new Comparator<RMJson.RM_Profile>() {
			@Override	public int compare(RMJson.RM_Profile p1, RMJson.RM_Profile p2) {
				int	st = 0;
				String	m1 = p1.getModified();
				String	m2 = p2.getModified();
				if(textIsValid(m1) && textIsValid(m2)) st = m1.compareTo(m2);
				if(st != 0) return st;
				String	u1 = p1.getUserId();
				String	u2 = p2.getUserId();
				return u1.compareTo(u2);
			}
		});
		// The sort happens only after `waitForWorkers`, so every id already has its EID set when
		// rows are built.
		s_profiles.addAll(m_profiles.values());
		// A spreadsheet-backed print target; the collected document is saved as a workbook after
		// `printEnd`.
		EdbPrint	ep = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));
		ep.printStart("Researchmapの研究者リスト");
		EdbDoc.Container	head = EdbDoc.createTableHead(), row;
			row = EdbDoc.createTableRow();
			// Twelve header columns, matching the twelve cells added per row below.
			for(String s : new String[]{
				"自動反映",
				"ID",
				"EID",
				"総覧",
				"Name(JA)",
				"Name(EN)",
				"Affiliation",
				"Section",
				"Permalink",
				"Modified",
				"ERAD",
				"ORCID",
			}) row.add(EdbDoc.createCell(s));
			head.add(row);
		EdbDoc.Container	body = EdbDoc.createTableBody(), row1;
		for(RMJson.RM_Profile profile : s_profiles) {
			// First two cells: a circle when the user is in the propagation list, then the user
			// id.
			row1 = EdbDoc.createTableRow();
			String	uid = profile.getUserId();
			row1.add(EdbDoc.createCell(Ixdevel.toBePropagatedUser(uid)? "○": ""));
			row1.add(EdbDoc.createCell(uid));
			StringBuilder	sb = new StringBuilder();
			boolean			pageExists = false;
			// EIDs are joined with newlines. The 総覧 column shows 有 when any of those EIDs has a
			// `person/<eid>` entry in the output directory.
			for(EdbEID eid : m_rmap2eids.get(uid)) {
				if(textIsValid(sb)) sb.append("\n");
				sb.append(""+eid.get());
				if(new File(storeDir, "person/"+eid).exists()) pageExists = true;
			}
			row1.add(EdbDoc.createCell(sb));
			row1.add(EdbDoc.createCell(pageExists? "有": ""));
			MLText	mlname = profile.getMLName();
			row1.add(EdbDoc.createCell(mlname.get(MLText.JA)));
			row1.add(EdbDoc.createCell(mlname.get(MLText.EN)));
			String	affname1 = "", affname2 = "";
			// Only the first affiliation is used because the loop breaks at once; with no
			// affiliations both cells stay empty.
			for(RMJson.RM_Affiliation aff : profile.affiliations) {
				affname1 = aff.affiliation.getMLText().get();
				affname2 = aff.section.getMLText().get();
				break;
			}
			row1.add(EdbDoc.createCell(affname1));
			row1.add(EdbDoc.createCell(affname2));
			// The permalink cell is the profile site address followed by the permalink.
			row1.add(EdbDoc.createCell("https://ixdevel.jp/"+profile.permalink.get()));
			row1.add(EdbDoc.createCell(profile.getModified()));
			StringBuilder	sb1 = new StringBuilder();
			// ERAD and ORCID identifiers are each joined with newlines into one cell.
			for(RMJson.RM_ID id : profile.identifiers.erad_id) {
				if(textIsValid(sb1)) sb1.append("\n");
				sb1.append(id.get());
			}
			row1.add(EdbDoc.createCell(sb1));
			StringBuilder	sb2 = new StringBuilder();
			for(RMJson.RM_ID id : profile.identifiers.orc_id) {
				if(textIsValid(sb2)) sb2.append("\n");
				sb2.append(id.get());
			}
			row1.add(EdbDoc.createCell(sb2));
			body.add(row1);
		}
		ep.print(EdbDoc.createTable().add(
			EdbDoc.createTableTitle("自動反映"),
			head,
			body));
		ep.printEnd();
		// Saved as `rmap-profiles` under the given directory. The argument 69 is passed unchanged,
		// and an I/O failure is only printed.
		try {
			((EdbDocUSS)ep.getDoc().getEngine()).getUSS().saveSpreadSheets(new File(dstDir, "rmap-profiles"), 69);
		} catch (IOException ex) {
			System.err.println(ex);
		}
	}
}
