package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbPerson;

public class ErdPerson implements ImageObserver, ErdTable.DataProvider {
	EDB edb;
	EdbPerson person;
	ErdPage myProfilePage;
	private ErdPage myEducationPage;
	private ErdPage myWorkPage;
	private ErdPage myEtceteraPage;
	private String name_ja;
	private String name_en;
	private String name_pr;
	private EdbDate birthdate;
	boolean personage;
	EdbDate professorEmeritusDate;
	
	EdbCatalogue ca_scope = new EdbCatalogue();
	EdbCatalogue ca_teaching = new EdbCatalogue();
	EdbCatalogue ca_lecture = new EdbCatalogue();
	EdbCatalogue ca_study = new EdbCatalogue();
	EdbCatalogue ca_asa = new EdbCatalogue();
	EdbCatalogue ca_sa = new EdbCatalogue();
	EdbCatalogue ca_ph = new EdbCatalogue();
	EdbCatalogue ca_prize = new EdbCatalogue();
	EdbCatalogue[] ca_work;

	private List<UDict> dict_pa = new ArrayList<>();

	Map<String,UDict> dict_teaching = new TreeMap<>();
	
	/**
	 * Renders one entry for a catalogue row from a tuple, a UDict or a ixdevel item.
	 */
	abstract class CreateContentFunc {
		abstract EdbDoc.Content create(EdbPrint ep, EdbTuple tuple);
		abstract EdbDoc.Content create(EdbPrint ep, UDict dict);
		abstract EdbDoc.Content create(EdbPrint ep, RMJson.RM_BaseSet item);
	}
	/**
	 * Renders only tuples; dicts and ixdevel items give a blank text.
	 */
	class CreateContent_Tuple extends CreateContentFunc {
		CreateContent_Tuple(){super();}
		@Override
		EdbDoc.Content create(EdbPrint ep, EdbTuple tuple) {
			return ep.createContent(tuple);
		}
		@Override
		EdbDoc.Content create(EdbPrint ep, UDict dict) {
			return EdbDoc.Text.Blank;
		}
		@Override
		EdbDoc.Content create(EdbPrint ep, RMJson.RM_BaseSet item) {
			return EdbDoc.Text.Blank;
		}
	}
	static class RdbPersonTable extends PgRDB.Table {
		private AtomicInteger index = new AtomicInteger(0);
		RdbPersonTable(String t){super(t);}
	}
	static RdbPersonTable rdbTableProfile = new RdbPersonTable("profile");
	static RdbPersonTable rdbTableEducation = new RdbPersonTable("education");
	static RdbPersonTable rdbTableResearch = new RdbPersonTable("research");
	static RdbPersonTable rdbTableEtcetera = new RdbPersonTable("etcetera");
	static PgRDB.Column rdbCT_Index = new PgRDB.Column("c_idx","integer");
	static PgRDB.Column rdbCT_PersonEID = new PgRDB.Column("c_person","integer");
	static PgRDB.Column rdbCT_Scope = new PgRDB.Column("c_scope","integer",true);
	static PgRDB.Column rdbCT_Path_en = new PgRDB.Column("c_path_en");
	static PgRDB.Column rdbCT_Path_ja = new PgRDB.Column("c_path_ja");
	static PgRDB.Column rdbCT_Kind = new PgRDB.Column("c_kind");
	static PgRDB.Column rdbCT_Value_en = new PgRDB.Column("c_value_en");
	static PgRDB.Column rdbCT_Value_ja = new PgRDB.Column("c_value_ja");
	static PgRDB.Column rdbCT_Order = new PgRDB.Column("c_order");
	static PgRDB.Column rdbCT_Name_en = new PgRDB.Column("c_name_en");
	static PgRDB.Column rdbCT_Name_ja = new PgRDB.Column("c_name_ja");
	static PgRDB.Column rdbCT_Name_pr = new PgRDB.Column("c_name_pr");
	static PgRDB.Column rdbCT_Title_en = new PgRDB.Column("c_title_en");
	static PgRDB.Column rdbCT_Title_ja = new PgRDB.Column("c_title_ja");
	static PgRDB.Column rdbCT_Field_en = new PgRDB.Column("c_field_en");
	static PgRDB.Column rdbCT_Field_ja = new PgRDB.Column("c_field_ja");
	static final PgRDB.Column getRdbCT_Field(boolean japanese) {
		return japanese ? rdbCT_Field_ja : rdbCT_Field_en;
	}
	static List<PgRDB.Column> createBaseColumn(PgRDB.Cluster<ErdRDB> rdb) {
		List<PgRDB.Column> columns = new ArrayList<>();
		columns.add(rdbCT_Index);
		columns.add(rdbCT_PersonEID);
		columns.add(rdbCT_Scope);
		columns.add(rdbCT_Path_en);
		columns.add(rdbCT_Path_ja);
		columns.add(rdbCT_Kind);
		columns.add(rdbCT_Value_en);
		columns.add(rdbCT_Value_ja);
		columns.add(rdbCT_Order);
		return columns;
	}
	List<PgRDB.Value> createBaseValues(PgRDB.Cluster<ErdRDB> rdb,RdbPersonTable table,ErdPage page,String anchor) {
		List<PgRDB.Value> columns = new ArrayList<>();
		// The counter is static per table and shared by every ErdPerson, so c_idx numbers rows 1,
		// 2, 3… across all persons within one process. It is taken before the empty-text checks in
		// the register methods, so skipped rows leave gaps.
		columns.add(rdbCT_Index.createValue(table.index.incrementAndGet()));
		columns.add(rdbCT_PersonEID.createValue(person.eid().get()));
		// One entry per ca_scope element, as text. An empty scope catalogue gives an empty array.
		String[] values = new String[ca_scope.size()];
		for (int i=0; i<values.length; ++i) {
			values[i] = ""+ca_scope.getID(i);
		}
		columns.add(rdbCT_Scope.createValue(values));
		// The anchor becomes a URL fragment, e.g. "eid-42" gives path + "#eid-42". A null or empty
		// anchor adds nothing, which is what the profile row uses.
		String anc = TextUtility.textIsValid(anchor) ? "#"+anchor : "";
		columns.add(rdbCT_Path_en.createValue(page.getPathHTML(false)+anc));
		columns.add(rdbCT_Path_ja.createValue(page.getPathHTML(true)+anc));
		return columns;
	}
	public static void makeRDBTable(PgRDB.Cluster<ErdRDB> rdb) throws SQLException {
		List<PgRDB.Column> columns = createBaseColumn(rdb);
		columns.add(rdbCT_Name_en);
		columns.add(rdbCT_Name_ja);
		columns.add(rdbCT_Name_pr);
		columns.add(rdbCT_Title_en);
		columns.add(rdbCT_Title_ja);
		columns.add(rdbCT_Field_en);
		columns.add(rdbCT_Field_ja);
		rdb.createTable(rdbTableProfile,columns);
		// Fresh list, because the profile list was extended with the name, title and field
		// columns.
		columns = createBaseColumn(rdb);
		rdb.createTable(rdbTableEducation,columns);
		columns = createBaseColumn(rdb);
		rdb.createTable(rdbTableResearch,columns);
		columns = createBaseColumn(rdb);
		rdb.createTable(rdbTableEtcetera,columns);
	}
	public static void makeRDBIndex(PgRDB.Cluster<ErdRDB> rdb) throws SQLException {
		rdb.createIndex(rdbTableProfile,rdbCT_Index,true);
		// Unique index: each person can have at most one profile row, so calling rdbRegist twice
		// for the same person makes the insert fail. The other tables allow many rows per person.
		rdb.createIndex(rdbTableProfile,rdbCT_PersonEID,true);
		rdb.createIndex(rdbTableProfile,rdbCT_Kind,false);
		rdb.createIndex(rdbTableProfile,rdbCT_Name_en,false);
		rdb.createIndex(rdbTableProfile,rdbCT_Name_ja,false);
		rdb.createIndex(rdbTableProfile,rdbCT_Name_pr,false);
		rdb.createIndex(rdbTableEducation,rdbCT_Index,false);
		rdb.createIndex(rdbTableEducation,rdbCT_PersonEID,false);
		rdb.createIndex(rdbTableEducation,rdbCT_Kind,false);
		rdb.createIndex(rdbTableResearch,rdbCT_Index,false);
		rdb.createIndex(rdbTableResearch,rdbCT_PersonEID,false);
		rdb.createIndex(rdbTableResearch,rdbCT_Kind,false);
		rdb.createIndex(rdbTableEtcetera,rdbCT_Index,false);
		rdb.createIndex(rdbTableEtcetera,rdbCT_PersonEID,false);
		rdb.createIndex(rdbTableEtcetera,rdbCT_Kind,false);
	}
	public void rdbRegist(PgRDB.Cluster<ErdRDB> rdb) throws SQLException {
		List<PgRDB.Value> columns = createBaseValues(rdb,rdbTableProfile,myProfilePage,null);
		columns.add(rdbCT_Name_en.createValue(this.name_en));
		columns.add(rdbCT_Name_ja.createValue(this.name_ja));
		columns.add(rdbCT_Name_pr.createValue(this.name_pr));
		// An emeritus date takes precedence over the title held on the person tuple.
		if (professorEmeritusDate!=null) {
			columns.add(rdbCT_Title_en.createValue(ProfessorEmeritus.getTitle(person, null, false).toString()));
			columns.add(rdbCT_Title_ja.createValue(ProfessorEmeritus.getTitle(person, null, true).toString()));
		} else {
			EdbEID title = person.getTitle();
			if (title.isValid()) {
				EdbCaption cap = edb.getCaption(title);
				String s = cap.getMainEnglish();
				if (TextUtility.textIsValid(s)) {
					columns.add(rdbCT_Title_en.createValue(s));
				}
				s = cap.getMainJapanese();
				if (TextUtility.textIsValid(s)) {
					columns.add(rdbCT_Title_ja.createValue(s));
				}
			}
		}
		// Mode 1 fills the English column and mode 2 the Japanese one, the same pairing used for
		// every row below.
		String s = erd_collect(edb,ca_study,new CreateContent_Study1(false),1);
		if (TextUtility.textIsValid(s)) columns.add(rdbCT_Field_en.createValue(s));
		s = erd_collect(edb,ca_study,new CreateContent_Study1(false),2);
		if (TextUtility.textIsValid(s)) columns.add(rdbCT_Field_ja.createValue(s));
		rdb.insertInto(rdbTableProfile,columns);
		// Education rows are not written for personage entries. Teaching comes from only one
		// source, in priority order: ca_teaching, then dict_teaching, then ca_lecture.
		if (!personage) {
			rdbRegistCatalogue(rdb,rdbTableEducation,myEducationPage,
					ca_study, new CreateContent_Study1(false),false,"study1",null);
			if (ca_teaching!=null && ca_teaching.size()>0) {
				rdbRegistCatalogue(rdb,rdbTableEducation,myEducationPage,
						ca_teaching, new CreateContent_Teaching(),false,"lecture",null);
			} else if (dict_teaching.size()>0) {
				rdbRegistCollection(rdb,rdbTableEducation,myEducationPage,
						dict_teaching.values(), new CreateContent_Teaching(),false,"lecture");
			} else if (ca_lecture!=null && ca_lecture.size()>0) {
				rdbRegistCatalogue(rdb,rdbTableEducation,myEducationPage,
						ca_lecture, new CreateContent_Teaching(),false,"lecture",null);
			}
		}
		rdbRegistCatalogue(rdb,rdbTableResearch,myWorkPage,
				ca_study, new CreateContent_Study1(false),false,"study1",null);
		rdbRegistCatalogue(rdb,rdbTableResearch,myWorkPage,
				ca_study, new CreateContent_Study2(false),false,"study2",null);
		// ca_work must be non-null here. Null elements are tolerated because rdbRegistCatalogue
		// returns on them.
		for (EdbCatalogue ca : ca_work) {
			rdbRegistCatalogue(rdb,rdbTableResearch,myWorkPage,
					ca,new CreateContent_Tuple(),true,"work","@.date");
		}
		rdbRegistCatalogue(rdb,rdbTableEtcetera,myEtceteraPage,
				ca_study, new CreateContent_Study1(false),false,"study1",null);
		rdbRegistCatalogue(rdb,rdbTableEtcetera,myEtceteraPage,
				ca_asa,new CreateContent_ASA(),false,"academicsocietyactivity",null);
		rdbRegistCatalogue(rdb,rdbTableEtcetera,myEtceteraPage,
				ca_sa, new CreateContent_SAandPH(),false,"sa",null);
		rdbRegistCatalogue(rdb,rdbTableEtcetera,myEtceteraPage,
				ca_ph, new CreateContent_SAandPH(),false,"ph",null);
		rdbRegistCatalogue(rdb,rdbTableEtcetera,myEtceteraPage,
				ca_prize,new CreateContent_Prize(),false,"prize","@.date");
	}
	private void rdbRegistCatalogue(PgRDB.Cluster<ErdRDB> rdb,RdbPersonTable rpt,ErdPage page,
	EdbCatalogue ca,CreateContentFunc pfunc,boolean langAuto,String kind,String ocn) throws SQLException {
		// A null or empty catalogue writes no rows.
		if (ca==null || ca.size()==0) return;
		for (EdbEID eid : ca.eidList()) {
			EdbTuple tuple = edb.getTuple(eid);
			// Missing tuples are skipped before a row index is taken.
			if (tuple==null) continue;
			tuple.mapping();
			List<PgRDB.Value> columns = createBaseValues(rdb,rpt,page,"eid-"+eid.get());
			// 「まず create でチェック」を別関数でできるようにしたい。
			String en = erd_collect(edb,tuple,pfunc,1);
			// With langAuto the Japanese column is collected in mode 0 instead of 2.
			String ja = erd_collect(edb,tuple,pfunc,langAuto?0:2);
			// A row with text in neither language is not inserted.
			if (!TextUtility.textIsValid(en) && !TextUtility.textIsValid(ja)) continue;
			columns.add(rdbCT_Kind.createValue(kind));
			if (TextUtility.textIsValid(en)) columns.add(rdbCT_Value_en.createValue(en));
			if (TextUtility.textIsValid(ja)) columns.add(rdbCT_Value_ja.createValue(ja));
			// The order value comes from the first datum at this path. It is "" when that datum
			// has no valid English text, and the column is omitted when there is no datum.
			if (TextUtility.textIsValid(ocn)) {
				Iterator ii = tuple.iterable(ocn).iterator();
				if (ii.hasNext()) {
					EdbDatum datum = (EdbDatum)ii.next();
					columns.add(rdbCT_Order.createValue(datum.EnglishIsValid() ? datum.getEnglish() : ""));
				}
			}
			rdb.insertInto(rpt,columns);
		}
	}
	private void rdbRegistCollection(PgRDB.Cluster<ErdRDB> rdb,RdbPersonTable rpt,ErdPage page,
			Collection<UDict> list,CreateContentFunc pfunc,boolean langAuto,String kind) throws SQLException {
		if (list==null || list.size()==0) return;
		for (UDict dict : list) {
			// All rows of a collection share one anchor, the kind itself, e.g. "#lecture".
			List<PgRDB.Value> columns = createBaseValues(rdb,rpt,page,kind);
			// 「まず create でチェック」を別関数でできるようにしたい。
			String en = erd_collect(edb,dict,pfunc,1);
			String ja = erd_collect(edb,dict,pfunc,langAuto?0:2);
			if (!TextUtility.textIsValid(en) && !TextUtility.textIsValid(ja)) continue;
			columns.add(rdbCT_Kind.createValue(kind));
			if (TextUtility.textIsValid(en)) columns.add(rdbCT_Value_en.createValue(en));
			if (TextUtility.textIsValid(ja)) columns.add(rdbCT_Value_ja.createValue(ja));
			rdb.insertInto(rpt,columns);
		}
	}
	static class RdbPersonProfile implements EdbEIDHolder {
		EdbEID eid = EdbEID.NULL;
		@Override
		public EdbEID eid() {return eid;}
		String path_en,path_ja;
		String name_en,name_ja,name_pr;
		String title_en,title_ja;
		String field_en,field_ja;
		String getPath(boolean japanese) {
			return japanese ? path_ja : path_en;
		}
		String getField(boolean japanese) {
			return japanese ? field_ja : field_en;
		}
	}
	/**
	 * Returns null when the person has no profile row; otherwise only the first row is read.
	 */
	static RdbPersonProfile getRdbPersonProfile(ErdRDB rdb,int eid) throws SQLException {
		PgRDB.Fields resultFields = new PgRDB.Fields(rdbCT_PersonEID,
				rdbCT_Path_en,rdbCT_Path_ja,
				rdbCT_Name_en,rdbCT_Name_ja,rdbCT_Name_pr,
				rdbCT_Title_en,rdbCT_Title_ja,
				rdbCT_Field_en,rdbCT_Field_ja);
		PgRDB.Where condition = new PgRDB.Where(rdbCT_PersonEID.eq(""+eid));
		List<List<String>> results = rdb.select(resultFields,new PgRDB.From(rdbTableProfile),condition);
		if (results==null || results.size()==0) return null;
		List<String> fields = results.get(0);
		if (fields==null || fields.size()==0) return null;
		RdbPersonProfile profile = new RdbPersonProfile();
		int n = 0;
		// The reads below must follow the column order given to Fields above; inserting a column
		// there shifts every later field.
		profile.eid = new EdbEID(TextUtility.textToInteger(fields.get(n++)));
		profile.path_en = fields.get(n++);
		profile.path_ja = fields.get(n++);
		profile.name_en = fields.get(n++);
		profile.name_ja = fields.get(n++);
		profile.name_pr = fields.get(n++);
		profile.title_en = fields.get(n++);
		profile.title_ja = fields.get(n++);
		profile.field_en = fields.get(n++);
		profile.field_ja = fields.get(n++);
		return profile;
	}
	/**
	 * Japanese caption first, English as fallback. A null datum gives "".
	 */
	private CharSequence getPrimaryText(EdbDatum datum) {
		if (datum==null) return "";
		EdbCaption cap = datum.getCaption(8);
		String s = cap.getMainJapanese();
		if (TextUtility.textIsValid(s)) return s;
		s = cap.getMainEnglish();
		return s;
	}

	EdbDoc.Content createForEstablishCouncil(EdbPrint ep,EdbDate establishDate,String orgname) {
		EdbDoc.Container container = new EdbDoc.Container();
		String delim = "";
		String title_string = "";
		EdbEID title = person.getTitle();
		if (title.isValid()) {
			title_string = edb.getCaption(title).getMainJapanese();
		}
		container.add(EdbDoc.createCell(title_string));
		// The reading is shown in katakana above the Japanese name. establishDate must be
		// non-null, as it is dereferenced here and below.
		container.add(EdbDoc.createCell(
				TextUtility.textHiraganaToKatakana(name_pr)+"\n"+
				name_ja+"\n＜"+establishDate.toJEraYearString()+establishDate.month()+"月＞"));
		if (birthdate!=null && birthdate.isUsable()) {
			int age = (establishDate.intValue()-birthdate.intValue())/10000;
			container.add(EdbDoc.createCell(""+age));
		} else {
			container.add(EdbDoc.createCell());
		}
		container.add(EdbDoc.createCell(createDegree_BriefContent(ep)));
		//専門分野
		String s = erd_collect(edb,ca_study,new CreateContent_Study1(false),2);
		container.add(EdbDoc.createCell(s));
		container.add(EdbDoc.createCell());
		StringBuilder teaching_credit = new StringBuilder();
		StringBuilder teaching_end = new StringBuilder();
		//担当授業科目
		EdbDoc.Container cell = EdbDoc.createCell();
		delim = "";
		// dict_teaching is a TreeMap, so courses appear in key order.
		for (UDict dict : dict_teaching.values()) {
			String faculty = dict.getText("FACULTY", null);
			String course = null;
			if (faculty!=null) {
				ErdCommon.ErdLectureFacultyToName lf2n = ErdCommon.ht_erd_lecture_faculty_to_name.get(faculty);
				if (lf2n!=null) {
					course = lf2n.getName(!ep.languageIsEnglish());
				}
			}
			// "大学院" courses are left out, and "学部" courses are listed without a course suffix.
			if ("大学院".equals(course))
				continue;
			else if ("学部".equals(course))
				course = "";
			String name = null;
			if (name==null)
				name=dict.getText("NAME", null);
			// Entries without NAME are skipped entirely, so the name, credit and year cells stay
			// aligned line by line.
			if (name==null) continue;
			cell.addText(delim+name);
			if (TextUtility.textIsValid(course)) {
				cell.addText(" ("+course+")");
			}
			teaching_credit.append(delim+dict.getText("単位数", ""));
			teaching_end.append(delim
					+dict.getText("YEAR_bgn","")+"\u301C"
					+dict.getText("YEAR_end","")
					);
			// The delimiter is set only after the first entry, so no cell starts with a newline.
			delim = "\n";
		}
		container.add(cell);
		container.add(EdbDoc.createCell());
		//担当授業科目 単位数
		container.add(EdbDoc.createCell(teaching_credit));
		//担当授業科目 授業開設年度
		container.add(EdbDoc.createCell(teaching_end));
		container.add(EdbDoc.createCell());
		//構成員となる組織
		EdbDoc.Container cell1 = EdbDoc.createCell();
		cell1.addText(orgname+"\n");
		cell1.addText(title_string+"\n");
		// The first history entry carrying either date ends the loop. Within an entry, 現機関発令年月日 is
		// checked before 任用年月日.
		for (UDict dict : makeWorkHistory(dict_pa)) {
			UDate uo = dict.getNodeObject(UDate.class,new UPath("現機関発令年月日"));
			if (uo!=null) {
				EdbDate date = new EdbDate(uo.year(),uo.month(),uo.day());
				cell1.addText("（"+date.toJEraYearString()+date.month()+"月）");
				break;
			}
			uo = dict.getNodeObject(UDate.class,new UPath("任用年月日"));
			if (uo!=null) {
				EdbDate date = new EdbDate(uo.year(),uo.month(),uo.day());
				cell1.addText("（"+date.toJEraYearString()+date.month()+"月）");
				break;
			}
		}
		container.add(cell1);
		return container;
	}
	private ErdPersonProfileForEstablishCouncil profileForEstablishCouncilMaker = null;
	/**
	 * The maker is created once per person and reused, so only the first call's establishDate is
	 * used. Every call schedules another execute on the worker manager.
	 */
	synchronized void makeProfileForEstablishCouncil(TaskWorkers mgr,File file,EdbDate establishDate) {
		if (profileForEstablishCouncilMaker==null) {
			profileForEstablishCouncilMaker = new ErdPersonProfileForEstablishCouncil(this.edb, this, establishDate);
		}
		mgr.startWorker(profileForEstablishCouncilMaker::execute, file, 0);
	}

}
