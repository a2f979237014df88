/*
 * Holds the process-wide shared state and helpers for a generator of bilingual (Japanese and
 * English) HTML and TeX pages about persons and organizations, plus a small XML export. Public
 * static flags and numbers set up each run, and static maps cache persons, organizations and
 * lecture names for other classes to fill and read. The abstract ErdMgr supplies the configuration
 * and database access, and the erdMgr field must be assigned before any helper that reads captions
 * through it. The erdXML_* methods build DOM elements with en, ja and pr children and an optional
 * mapto attribute, and add an element to its parent only when it has content.
 */
package jp.ac.ixteria.edb.erd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.media.GraphPlotter;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.UTLFResolver;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.works.ExtDBArticleResolver;
import jp.ac.ixteria.edb.works.JournalMetricResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ErdCommon {
	/**
	 * Plain mutable statics with no volatile or locking, so values written after worker threads
	 * have started are not guaranteed to be visible to those threads.
	 */
	public static boolean erd_specialEdition=false;
	public static boolean erd_special_for_directors=false;
	public static boolean erd_ixdevel=false;
	public static String erd_ixdevel_dir="ixdevel";
	public static String url_ixdevel_manual="http://cms.db.example/dist/EDB/Java/EdbERD/ixdevel/export-to-ixdevel.pdf";
	public static String url_ixdevel_propagate_manual="http://cms.db.example/dist/EDB/Java/EdbERD/ixdevel/propagate-to-ixdevel.html";
	public static boolean erd_TELVABEX=false;
	public static File dir_TELVABEX=null;
	public static boolean erd_ScopusMasterlist=false;
	public static boolean erd_KakenList=false;
	public static boolean erd_ProjectList=false;
	public static boolean erd_personageEdition=false;
	public static boolean erd_makeForEstablishCouncil=false;
	public static boolean erd_makeOrganizationPersonList=false;
	public static boolean erd_makeOrganizationXML=false;
	public static String erd_organizationDTD="";
	public static boolean erd_new_professors=false;
	public static boolean erd_rmap_api_regist=false;
	/**
	 * Zero means no deadline. Any other value is an epoch-millisecond instant, compared against
	 * the current time.
	 */
	static public long erd_end_of_life=0;
	/**
	 * Strictly greater: with an end of 1000, a current time of 1000 gives false and 1001 gives
	 * true.
	 */
	public static boolean timeToDie(){
		if(erd_end_of_life==0)return false;
		return ChronoUtility.nowAsEpochMillisecond()>erd_end_of_life;
	}
	
	public static Logistics.EqIdRetriever eqIdRetriever;
	public static UTLFResolver utlfResolver;
	
	
	
	
	public static boolean useRepository=false;
	public static ExtDBArticleResolver.WebOfScience res_wos;
	public static ExtDBArticleResolver.Scopus res_scopus;
	public static JournalMetricResolver journalMetricResolver;
	public static USS.SaverMgr ussSaverMgr;
	
	/**
	 * Kana in traditional gojūon order, including ゐ and ゑ, as the Japanese counterpart of the A–Z
	 * sequence below.
	 */
	public static final String LEXICOGRAPHICAL_ORDER_ja="あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわゐゑをん";
	public static final String LEXICOGRAPHICAL_ORDER_en="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	public static boolean erd_preview=false;
	
	/**
	 * These two page maps are plain HashMaps, unlike the synchronized m_eRad_person, so concurrent
	 * writers must take their own lock.
	 */
	public static Map<EdbEID,ErdPerson> hm_erd_person_page=new HashMap<>();
	public static Map<EdbEID,ErdOrganization> hm_erd_organization_page=new HashMap<>();
	public static UDict erd_edb2aitDict=new UDict();
	public static UDict erd_kakenDict=new UDict();
	public static Map<UTLFId,ErdPerson> m_eRad_person=Collections.synchronizedMap(new HashMap<>());
	public static ErdBudget erd_budget;
	
	public static EdbDate erd_presentDate;
	
	/**
	 * erd_recent_years and erd_fresh_days are only default values here. 183 days is roughly half a
	 * year.
	 */
	public static int erd_presentFiscalYear;
	public static int erd_recent_years=6;
	public static int erd_fresh_days=183;
	
	public static final String ERD_NAME_OF_DATABASE_ja="徳島大学 教育・研究者情報データベース";
	public static final String ERD_NAME_OF_DATABASE_en="Educators and Researchers Information Database (Tokushima University)";
	public static final String ERD_ORGANIZATION_PAGE_HTML_ja="index-ja.html";
	public static final String ERD_ORGANIZATION_PAGE_HTML_en="index-en.html";
	public static final String ERD_ORGANIZATION_PAGE_TeX_ja="index-ja.tex";
	public static final String ERD_ORGANIZATION_PAGE_TeX_en="index-en.tex";
	public static final String ERD_PERSON_PROFILE_HTML_ja="profile-ja.html";
	public static final String ERD_PERSON_PROFILE_HTML_en="profile-en.html";
	public static final String ERD_PERSON_EDUCATION_HTML_ja="education-ja.html";
	public static final String ERD_PERSON_EDUCATION_HTML_en="education-en.html";
	public static final String ERD_PERSON_WORK_HTML_ja="work-ja.html";
	public static final String ERD_PERSON_WORK_HTML_en="work-en.html";
	public static final String ERD_PERSON_ETCETERA_HTML_ja="etcetera-ja.html";
	public static final String ERD_PERSON_ETCETERA_HTML_en="etcetera-en.html";
	public static final String ERD_PERSON_RELATED_HTML_ja="related-ja.html";
	public static final String ERD_PERSON_RELATED_HTML_en="related-en.html";
	public static final String ERD_PERSON_DATASET_HTML_ja="dataset.html";
	/**
	 * Both languages share one file name, so the Japanese and English dataset pages resolve to the
	 * same file.
	 */
	public static final String ERD_PERSON_DATASET_HTML_en=ERD_PERSON_DATASET_HTML_ja;
	public static final String ERD_PERSON_PROFILE_TeX_ja="profile-ja.tex";
	public static final String ERD_PERSON_PROFILE_TeX_en="profile-en.tex";
	public static final String ERD_NEW_PROFESSORS_PAGE_HTML_ja="new-professors-ja.html";
	public static final String ERD_NEW_PROFESSORS_PAGE_HTML_en="new-professors-en.html";
	public static final String ERD_NEW_PROFESSORS_PAGE_TeX_ja="new-professors-ja.tex";
	public static final String ERD_NEW_PROFESSORS_PAGE_TeX_en="new-professors-en.tex";
	
	public static final String ERD_PERSON_INDEX_PAGE_HTML_ja="person-idx-ja.html";
	public static final String ERD_PERSON_INDEX_PAGE_HTML_en="person-idx-en.html";
	
	public static final String ERD_PERSON_INDEX_PAGE_TeX_ja="person-idx-ja.tex";
	public static final String ERD_PERSON_INDEX_PAGE_TeX_en="person-idx-en.tex";
	public static final String ERD_PERSON_INDEX2_PAGE_HTML_ja="person-idx2-ja.html";
	public static final String ERD_PERSON_INDEX2_PAGE_HTML_en="person-idx2-en.html";
	
	public static final String ERD_PERSON_ALL_PAGE_HTML_ja="person-all-ja.html";
	public static final String ERD_PERSON_ALL_PAGE_HTML_en="person-all-en.html";
	public static final String ERD_PERSON_ALL_PAGE_TeX_ja="person-all-ja.tex";
	public static final String ERD_PERSON_ALL_PAGE_TeX_en="person-all-en.tex";
	public static final boolean ERD_MAKE_PERSON_ALL_PAGE=true;

	public static final String ERD_FIELD_INDEX_PAGE_HTML_ja="field-idx-ja.html";
	public static final String ERD_FIELD_INDEX_PAGE_HTML_en="field-idx-en.html";
	public static final String ERD_FIELD_INDEX_PAGE_TeX_ja="field-idx-ja.tex";
	public static final String ERD_FIELD_INDEX_PAGE_TeX_en="field-idx-en.tex";
	
	public static final String ERD_KEYWORD_INDEX_PAGE_HTML_ja="keyword-idx-ja.html";
	public static final String ERD_KEYWORD_INDEX_PAGE_HTML_en="keyword-idx-en.html";
	public static final String ERD_KEYWORD_INDEX_PAGE_TeX_ja="keyword-idx-ja.tex";
	public static final String ERD_KEYWORD_INDEX_PAGE_TeX_en="keyword-idx-en.tex";
	
	public static final String ERD_TEACHER_INDEX_PAGE_HTML_ja="teacher-idx-ja.html";
	public static final String ERD_TEACHER_INDEX_PAGE_HTML_en="teacher-idx-en.html";
	public static final String ERD_TEACHER_INDEX_PAGE_TeX_ja="teacher-idx-ja.tex";
	public static final String ERD_TEACHER_INDEX_PAGE_TeX_en="teacher-idx-en.tex";
	/**
	 * Pairs the Japanese and English teacher-index file names in a single multilingual value.
	 */
	public static final MLText mlt_TeacherIndexHTMLPage=new MLText(ERD_TEACHER_INDEX_PAGE_HTML_ja,ERD_TEACHER_INDEX_PAGE_HTML_en);
	public static final String ERD_DATASET_PAGE_HTML_ja="dataset.html";
	public static final String ERD_DATASET_PAGE_HTML_en=ERD_DATASET_PAGE_HTML_ja;
	
	public static final String ERD_ORGANIZATION_INDEX_PAGE_HTML_ja="organization-idx-ja.html";
	public static final String ERD_ORGANIZATION_INDEX_PAGE_HTML_en="organization-idx-en.html";
	public static final String ERD_ORGANIZATION_INDEX_PAGE_TeX_ja="organization-idx-ja.tex";
	public static final String ERD_ORGANIZATION_INDEX_PAGE_TeX_en="organization-idx-en.tex";
	
	/**
	 * Colours are #rrggbb hex strings. For example, ERD_VANISH_FGC is a medium grey with all three
	 * channels at 0x60.
	 */
	public static final String ERD_ITEM_BGC1="#e0ffd0";
	public static final String ERD_ITEM_BGC2="#e0e0ff";
	public static final String ERD_PERSON_NAME_BGC="#ffff80";
	public static final String ERD_PERSON_COLUMN_BGC="#ffffc0";
	public static final String ERD_ORGANIZATION_NAME_BGC="#80ffff";
	public static final String ERD_ORGANIZATION_NAME_BGC2="#c0ffff";
	public static final String ERD_INDEX_TITLE_BGC="#ffc0c0";
	public static final String ERD_VANISH_FGC="#606060";

	
	
	/**
	 * Shared attribute instances: three id values (header, footer, menu) and eight class names,
	 * reused instead of being rebuilt for each page.
	 */
	static HTML.Attr	
		HTML_id_header=HTML.Attr.v_id("header"),
		HTML_id_footer=HTML.Attr.v_id("footer"),
		HTML_id_menu=HTML.Attr.v_id("menu"),
		HTML_class_button1=HTML.Attr.v_class("button1"),
		HTML_class_cap=HTML.Attr.v_class("cap"),
		HTML_class_listing=HTML.Attr.v_class("listing"),
		HTML_class_noBorder=HTML.Attr.v_class("noborder"),
		HTML_class_activePage=HTML.Attr.v_class("activePage"),
		HTML_class_briefProfile=HTML.Attr.v_class("briefprofile"),
		HTML_class_smallScreen=HTML.Attr.v_class("smallscreen"),
		HTML_class_wideScreen=HTML.Attr.v_class("widescreen")
	;

	/**
	 * Anchor name that the two buttons below jump to. A page must contain an anchor with this name
	 * for the buttons to land anywhere.
	 */
	public final static String ERD_TOPANC="page.top";
	/**
	 * The onclick handler runs top.location.replace("#page.top"). replace changes the location of
	 * the top window without adding a browser history entry.
	 */
	public static final EdbDoc.Content ERD_RtnTOP_ja=HTML.createInput_button(new EdbDoc.Text("△"),HTML.Attr.v_onclick("top.location.replace('#"+ERD_TOPANC+"');"),HTML_class_button1);  
	public static final EdbDoc.Content ERD_RtnTOP_en=HTML.createInput_button(new EdbDoc.Text("Top"),HTML.Attr.v_onclick("top.location.replace('#"+ERD_TOPANC+"');"),HTML_class_button1);
	
	/**
	 * Single-bit flags, each a power of two, so they combine with |. For example,
	 * ERD_P_SMALL|ERD_P_BOLD is 33, and (33 & ERD_P_BOLD)!=0 tests for bold.
	 */
	public static final int  // EdbPerson
		ERD_P_SMALL=		1
		,ERD_P_PORTRAIT=	2
		,ERD_P_TITLE=		4
		,ERD_P_AFFILIATION=	8
		,ERD_P_InTABLE=		16
		,ERD_P_BOLD=		32
		,ERD_P_DEGREE=		64
		,ERD_P_THEME=		128
		,ERD_P_CURRICULUM=	256
	;
	/**
	 * Both sizes have a 3:4 aspect ratio. The icon is the portrait scaled by 0.4, since 96/240 =
	 * 128/320 = 0.4.
	 */
	public static final int 
		ERD_PORTRAIT_WIDTH=240
		,ERD_PORTRAIT_HEIGHT=320
		,ERD_PORTRAIT_ICON_WIDTH=96
		,ERD_PORTRAIT_ICON_HEIGHT=128
	;
	
	
	/**
	 * Built at class initialization with Japanese and English HTML names, Japanese and English TeX
	 * names, and Japanese and English titles. The index2 and dataset templates pass null for both
	 * TeX names. The core-faculty and research-supervisor templates share the same teacher-index
	 * file names.
	 */
	public static ErdPage
		erd_top_page_template=ErdPage.createTemplate("index.html","index.html","index.tex","index.tex","","",true,0,null),
		erd_new_professors_pages=ErdPage.createTemplate(ERD_NEW_PROFESSORS_PAGE_HTML_ja,ERD_NEW_PROFESSORS_PAGE_HTML_en,ERD_NEW_PROFESSORS_PAGE_TeX_ja,ERD_NEW_PROFESSORS_PAGE_TeX_en,"新任教授","New Professors",true,0,null),
		erd_person_index_pages=ErdPage.createTemplate(ERD_PERSON_INDEX_PAGE_HTML_ja,ERD_PERSON_INDEX_PAGE_HTML_en,ERD_PERSON_INDEX_PAGE_TeX_ja,ERD_PERSON_INDEX_PAGE_TeX_en,"氏名索引 (顔写真付)","Faculty Index (with portrait)",true,0,null),
		erd_person_index2_pages=ErdPage.createTemplate(ERD_PERSON_INDEX2_PAGE_HTML_ja,ERD_PERSON_INDEX2_PAGE_HTML_en,null,null,"氏名索引","Faculty Index",true,0,null),
		erd_field_index_pages=ErdPage.createTemplate(ERD_FIELD_INDEX_PAGE_HTML_ja,ERD_FIELD_INDEX_PAGE_HTML_en,ERD_FIELD_INDEX_PAGE_TeX_ja,ERD_FIELD_INDEX_PAGE_TeX_en,"研究分野索引","Field Index",true,0,null),
		erd_keyword_index_pages=ErdPage.createTemplate(ERD_KEYWORD_INDEX_PAGE_HTML_ja,ERD_KEYWORD_INDEX_PAGE_HTML_en,ERD_KEYWORD_INDEX_PAGE_TeX_ja,ERD_KEYWORD_INDEX_PAGE_TeX_en,"キーワード索引","Keyword Index",true,0,null),
		erd_coreFaculties_index_pages=ErdPage.createTemplate(ERD_TEACHER_INDEX_PAGE_HTML_ja,ERD_TEACHER_INDEX_PAGE_HTML_en,ERD_TEACHER_INDEX_PAGE_TeX_ja,ERD_TEACHER_INDEX_PAGE_TeX_en,"基幹教員","Core Faculties",true,0,null),
		erd_researchSupervisors_index_pages=ErdPage.createTemplate(ERD_TEACHER_INDEX_PAGE_HTML_ja,ERD_TEACHER_INDEX_PAGE_HTML_en,ERD_TEACHER_INDEX_PAGE_TeX_ja,ERD_TEACHER_INDEX_PAGE_TeX_en,"研究指導教員","Research Supervisors",true,0,null),
		erd_dataset_pages=ErdPage.createTemplate(ERD_DATASET_PAGE_HTML_ja,ERD_DATASET_PAGE_HTML_en,null,null,"Teaching","Teaching",true,0,null),
		erd_organization_index_pages=ErdPage.createTemplate(ERD_ORGANIZATION_INDEX_PAGE_HTML_ja,ERD_ORGANIZATION_INDEX_PAGE_HTML_en,ERD_ORGANIZATION_INDEX_PAGE_TeX_ja,ERD_ORGANIZATION_INDEX_PAGE_TeX_en,"組織名索引","Affiliation Index",true,0,null)
	;
	
	/**
	 * Pairs a table name with a prefetch switch. The constructor leaves table null, so readers
	 * must handle null until something assigns it.
	 */
	public static class ErdPreloadTable{
		public EdbTable table;
		public String xmlname;public boolean do_prefetch;
		ErdPreloadTable(String xn,boolean pl){xmlname=xn;do_prefetch=pl;}
		
	}
	public static ErdPreloadTable 
		erd_table_organization,erd_table_person,erd_table_studyfield,erd_table_keyword
		,erd_table_article,erd_table_patent,erd_table_history,erd_table_lecture,erd_table_teaching
		,erd_table_thesis,erd_table_study,erd_table_asa,erd_table_sa,erd_table_posthistory,erd_table_prize
		;
	/**
	 * Each element both assigns its named static field and stores the same object in the array, so
	 * the field and the array entry are one instance. Of the 15 entries, only the first four
	 * (organization, person, studyfield, keyword) have do_prefetch set to true.
	 */
	public static ErdPreloadTable[] preload_tables={
			erd_table_organization=new ErdPreloadTable("organization",true)
			,erd_table_person=new ErdPreloadTable("person",true)
			,erd_table_studyfield=new ErdPreloadTable("studyfield",true)
			,erd_table_keyword=new ErdPreloadTable("keyword",true)
			,erd_table_article=new ErdPreloadTable("article",false)
			,erd_table_patent=new ErdPreloadTable("patent",false)
			,erd_table_history=new ErdPreloadTable("history",false)
			,erd_table_lecture=new ErdPreloadTable("lecture",false)
			,erd_table_teaching=new ErdPreloadTable("teaching",false)
			,erd_table_thesis=new ErdPreloadTable("thesis",false)
			,erd_table_study=new ErdPreloadTable("study",false)
			,erd_table_asa=new ErdPreloadTable("academicsocietyactivity",false)
			,erd_table_sa=new ErdPreloadTable("socialactivity",false)
			,erd_table_posthistory=new ErdPreloadTable("posthistory",false)
			,erd_table_prize=new ErdPreloadTable("prize",false)
	};
	
	/**
	 * Built from four strings: an integer id, the Japanese name, the English name and an integer
	 * sort order. For example, ("12","…","Lecture","3") gives eid 12 and order 3.
	 */
	public static class ErdLectureCourseToName{
		EdbEID eid=EdbEID.NULL;
		public EdbEID eid() {return eid;}
		String name_ja,name_en;
		int order;
		public int getOrder() {return order;}
		public ErdLectureCourseToName(String s1,String s2,String s3,String s4) {
			eid=new EdbEID(TextUtility.textToInteger(s1));
			name_ja=s2;
			name_en=s3;
			order=TextUtility.textToInteger(s4);
		}
		/**
		 * Returns name_ja when japanese is true and name_en otherwise.
		 */
		public String getName(boolean japanese) {return BILINGUAL(japanese,name_ja,name_en);}
	}
	/**
	 * Same four-string shape, except that the first string is kept as the raw faculty key,
	 * matching the String keys of ht_erd_lecture_faculty_to_name.
	 */
	public static class ErdLectureFacultyToName{
		String faculty;
		public String getFaculty() {return faculty;}
		String name_ja,name_en;
		int order;
		public int getOrder() {return order;}
		public ErdLectureFacultyToName(String s1,String s2,String s3,String s4) {
			faculty=s1;
			name_ja=s2;
			name_en=s3;
			order=TextUtility.textToInteger(s4);
		}
		public String getName(boolean japanese) {return BILINGUAL(japanese,name_ja,name_en);}
	}
	/**
	 * Same shape as the course mapping: the first string is parsed into an EdbEID.
	 */
	public static class ErdLectureStyleToName{
		EdbEID eid=EdbEID.NULL;
		public EdbEID eid() {return eid;}
		String name_ja,name_en;
		int order;
		public int getOrder() {return order;}
		public ErdLectureStyleToName(String s1,String s2,String s3,String s4) {
			eid=new EdbEID(TextUtility.textToInteger(s1));
			name_ja=s2;
			name_en=s3;
			order=TextUtility.textToInteger(s4);
		}
		public String getName(boolean japanese) {return BILINGUAL(japanese,name_ja,name_en);}
	}
	/**
	 * Synchronized lookup tables from ids or faculty strings to the bilingual name records above.
	 */
	public static Map<EdbEID,ErdLectureCourseToName> ht_erd_lecture_course_to_name=Collections.synchronizedMap(new HashMap<>());
	public static Map<String,ErdLectureFacultyToName> ht_erd_lecture_faculty_to_name=Collections.synchronizedMap(new HashMap<>());
	public static Map<EdbEID,ErdLectureStyleToName> ht_erd_lecture_style_to_name=Collections.synchronizedMap(new HashMap<>());

	/**
	 * These start as EdbEID.NULL, so an eid validity check on them fails until they are assigned.
	 */
	public static EdbEID erd_history_academic_kind=EdbEID.NULL;
	public static EdbEID erd_history_work_kind=EdbEID.NULL;

	/**
	 * The derived year count and range label are computed once at class initialization. 2011..2015
	 * gives ErdBudgetYears = 2015-2011+1 = 5 and the label "2011-2015". Reassigning Start or End
	 * later does not update either value.
	 */
	static public int ErdBudgetYear_Start=2011,ErdBudgetYear_End=2015;
	static public int ErdBudgetYears=ErdBudgetYear_End-ErdBudgetYear_Start+1;
	static public String ErdBudgetYears_String=ErdBudgetYear_Start+"-"+ErdBudgetYear_End;

	/**
	 * Built from five strings: the table name, the kind as an integer id, a page anchor, and the
	 * Japanese and English captions.
	 */
	public static class ErdPersonWork{
		String tablename;
		public String getTableName() {return tablename;}
		EdbEID kind=EdbEID.NULL;
		public EdbEID getKind() {return kind;}
		String anchor;
		public String getAnchor() {return anchor;}
		String caption_ja,caption_en;
		public ErdPersonWork(String s1,String s2,String s3,String s4,String s5) {
			tablename=s1;
			kind=new EdbEID(TextUtility.textToInteger(s2));
			anchor=s3;
			caption_ja=s4;
			caption_en=s5;
		}
		public String getCaption(boolean japanese) {return BILINGUAL(japanese,caption_ja,caption_en);}
	}
	/**
	 * A plain ArrayList, so filling it concurrently needs outside synchronization.
	 */
	public static List<ErdPersonWork> erd_person_work_list=new ArrayList<>();
	
	/**
	 * Abstract source of configuration and data for one run. It extends TaskWorkers with a
	 * processor count passed to that constructor, and a subclass supplies paths, ordering, listing
	 * rules, database handles and year-based report sheets.
	 */
	public abstract static class ErdMgr extends TaskWorkers{
		public ErdMgr(int processors) {super(processors);}
		public abstract File getStoreDir();
		public abstract String getNameOfContents(boolean j);
		public abstract EdbEID getTopOrganization();
		public abstract String getTopOrganizationName(boolean j);
		public abstract EdbEID getProfessorsEmeritiOrganization();
		public abstract int getProfessorsEmeritiTextListingYearTo();
		public abstract List<ProfessorEmeritus> getProfessorsEmeritiTextListingPersons();
		public abstract String getCSSPath(boolean relative);
		public abstract String getJSPath(boolean relative);
		public abstract String getIconPath();
		public abstract String getIconBrokenPortraitPath();
		public abstract String getIconDummyPortraitPath();
		public abstract File getTimetableTakerPath();
		public abstract File getSubjectResultPath();
		public abstract boolean isOmitted(EdbEIDHolder eh);
		public abstract List<EdbEID> getPersonOrder(boolean include_hidden);
		public abstract List<EdbEID> getPersonTitleOrder();
		public abstract EDB getEDB();
		public abstract EDB getEDB_university();
		public abstract PgRDB.Cluster<ErdRDB> getRDB();
		public abstract boolean tobeListing(EdbDatum item);
		public abstract boolean isRecent(EdbDate date);
		public abstract boolean preferListingTop(EdbEID eid);
		public abstract List<EdbEID> getLayer1ListingOrder();
		public abstract EdbDate2 getTimespan();
		public abstract EdbDate2 availablePeriod(EdbDate2 period);
		public abstract double getAvailableYears(EdbDate2 period);
		public abstract double getAvailableRatio(EdbDate2 period);
		public abstract boolean isTeacher(EdbPerson p);
		public abstract GraphPlotter.Config getGrapher();
		public abstract List<String> getEvalSheetYearList();
		public abstract ErdEvalSheet getEvalSheet(String year);
		public abstract List<String> getEKPIYearList();
		public abstract ErdEKPI getEKPI(String year);
		public abstract String getResearcherField(UTLFId utlf);
	}
	/**
	 * Starts null. Helpers such as erdXML_createMultilingualElement dereference it and throw
	 * NullPointerException if it has not been set.
	 */
	public static ErdMgr erdMgr=null;
	
	
	
	/**
	 * Picks the Japanese value when condition is true. For example, BILINGUAL(false,"氏名","Name")
	 * returns "Name".
	 */
	public static String BILINGUAL(boolean condition,String ja,String en){
		return condition?ja:en;
	}
	public static EdbDoc.Content BILINGUAL(boolean condition,EdbDoc.Content ja,EdbDoc.Content en){
		return condition?ja:en;
	}
	/**
	 * Wraps the chosen text in a shared prefix and postfix. For example, (false,"(","和","en",")")
	 * gives "(en)".
	 */
	public static String BILINGUAL3(boolean condition,String prefix,String ja,String en,String postfix){
		return condition?prefix+ja+postfix:prefix+en+postfix;
	}

	/**
	 * Left-pads with zeros and keeps the last 8 characters, giving lowercase hex: 255 →
	 * "000000ff". Negative input already yields 8 digits in two's complement, so -1 → "ffffffff".
	 */
	public static String toHex08(int c){
		String cap="00000000"+Integer.toHexString(c);
		cap=cap.substring(cap.length()-8);
		return cap;
	}
	public static EdbEID EID_Title_ResearchClusterLeader=new EdbEID(333947);

	public static Map<EdbEID,ErdPerson> m_expanded_available_staffs=Collections.synchronizedMap(new HashMap<>());
	/**
	 * Returns null when the person is not cached, has no availablePeriod, or when isInner rejects
	 * the date. Otherwise returns the cached person.
	 */
	public static ErdPerson getAvailablePerson(EdbEIDHolder eh,EdbDate date){
		ErdPerson p=m_expanded_available_staffs.get(eh.eid());
		return p==null||p.availablePeriod==null||!p.availablePeriod.isInner(date)?null:p;
	}
	public static final MLText mlt_CoreFaculty=new MLText("基幹教員","Core Faculty");
	public static final MLText mlt_ResearchSupervisor=new MLText("研究指導教員","Research Supervisor");
	public static final MLText mlt_ResearchAssistantSupervisor=new MLText("研究指導補助教員","Research Assistant-Supervisor");
	public static EdbDoc.Text text_MathRightAngleBracket=new EdbDoc.Text("〉");
	
	public static enum PersonListType{
		Basic,Extension,AcademicProfile
	}
	/**
	 * Skips null elements and elements whose text is not valid. The delimiter goes in only before
	 * a kept element that follows another kept one, so {"a",null,"b"} with ", " gives "a, b".
	 * Output order follows the set's iteration order, and an empty set gives an empty builder.
	 */
	public static CharSequence set2cseq(Set<?> set,String delimiter){
		StringBuilder csb=new StringBuilder();
		for(Object e:set){
			if(e==null)continue;
			CharSequence cs=e.toString();
			if(!TextUtility.textIsValid(cs))continue;
			if(TextUtility.textIsValid(csb))csb.append(delimiter);
			csb.append(cs);
		}
		return csb;
	}
	public static enum DataSource{
		EDB,PersonnelAffairs,ixdevel
	}
	/**
	 * EDB and ixdevel get a single-text name, while PersonnelAffairs gets Japanese and English
	 * names. The default branch returns empty text, and a null src throws NullPointerException
	 * when the switch runs.
	 */
	public static MLText dataSourceToMLName(DataSource src){
		switch(src){
		case EDB:return new MLText("EDB");
		case PersonnelAffairs:return new MLText("人事情報システム","Personnel Affairs Database");
		case ixdevel:return new MLText("ixdevel");
		default:return new MLText("");
		}
	}
	
	/**
	 * Child element names for the English, Japanese and pronunciation texts, and the attribute
	 * that carries an EID.
	 */
	static final String ERDXML_EN_en="en",ERDXML_EN_ja="ja",ERDXML_EN_pr="pr";
	static final String ERDXML_AN_mapto="mapto";
	/**
	 * Writes nothing for an invalid EID, so callers can pass optional ids without checking them
	 * first.
	 */
	static void erdXML_createElement(Element pnode,Document document,String ename,EdbEID eid){
		if(!eid.isValid())return;
		Element item=document.createElement(ename);
		item.appendChild(document.createTextNode(eid.toString()));
		pnode.appendChild(item);
	}
	/**
	 * Writes nothing for null or invalid text, so missing caption parts simply drop out.
	 */
	static void erdXML_createElement(Element pnode,Document document,String ename,CharSequence text){
		if(!TextUtility.textIsValid(text))return;
		Element item=document.createElement(ename);
		item.appendChild(document.createTextNode(text.toString()));
		pnode.appendChild(item);
	}
	/**
	 * With a valid EID, the texts come from the caption that erdMgr's EDB holds for the datum, and
	 * mapto is set only when doMapto is true. Otherwise the datum's own usable texts are used.
	 * Children always go in en, ja, pr order. The element is added only if it got an attribute or
	 * a child, so an empty datum leaves no trace.
	 */
	static void erdXML_createMultilingualElement(Element pnode,Document document,String ename,EdbDatum datum,boolean doMapto){
		Element item=document.createElement(ename);
		if(datum.eidIsValid()){
			if(doMapto)item.setAttribute(ERDXML_AN_mapto,datum.eid().toString());
			EdbCaption cap=erdMgr.getEDB().getCaption(datum);
			erdXML_createElement(item,document,ERDXML_EN_en,cap.getMainEnglish());
			erdXML_createElement(item,document,ERDXML_EN_ja,cap.getMainJapanese());
			erdXML_createElement(item,document,ERDXML_EN_pr,cap.getMainPronounce());
		}else{
			if(datum.EnglishIsUsable())erdXML_createElement(item,document,ERDXML_EN_en,datum.getUsableEnglish());
			if(datum.JapaneseIsUsable())erdXML_createElement(item,document,ERDXML_EN_ja,datum.getUsableJapanese());
			if(datum.PronounceIsUsable())erdXML_createElement(item,document,ERDXML_EN_pr,datum.getUsablePronounce());
		}
		if(item.hasAttributes()||item.hasChildNodes())pnode.appendChild(item);
	}
	/**
	 * Each datum adds zero or one element, as decided by the single-datum overload.
	 */
	static void erdXML_createMultilingualElements(Element pnode,Document document,String ename,Iterable<EdbDatum> data,boolean doMapto){
		for(EdbDatum datum:data)erdXML_createMultilingualElement(pnode,document,ename,datum,doMapto);
	}
	/**
	 * Has no attribute, so the element is added only when at least one of the three texts is
	 * valid.
	 */
	static void erdXML_createMultilingualElement(Element pnode,Document document,String ename,String en,String ja,String pr){
		Element item=document.createElement(ename);
		if(TextUtility.textIsValid(en))erdXML_createElement(item,document,ERDXML_EN_en,en);
		if(TextUtility.textIsValid(ja))erdXML_createElement(item,document,ERDXML_EN_ja,ja);
		if(TextUtility.textIsValid(pr))erdXML_createElement(item,document,ERDXML_EN_pr,pr);
		if(item.hasChildNodes())pnode.appendChild(item);
	}
	/**
	 * Same as the overload above, but also sets mapto when the EID is valid. A valid EID alone is
	 * enough for the element to be added.
	 */
	static void erdXML_createMultilingualElement(Element pnode,Document document,String ename,EdbEID mapto,String en,String ja,String pr){
		Element item=document.createElement(ename);
		if(mapto.isValid())item.setAttribute(ERDXML_AN_mapto,mapto.toString());
		if(TextUtility.textIsValid(en))erdXML_createElement(item,document,ERDXML_EN_en,en);
		if(TextUtility.textIsValid(ja))erdXML_createElement(item,document,ERDXML_EN_ja,ja);
		if(TextUtility.textIsValid(pr))erdXML_createElement(item,document,ERDXML_EN_pr,pr);
		if(item.hasAttributes()||item.hasChildNodes())pnode.appendChild(item);
	}
	
	
}
