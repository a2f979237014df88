package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ERAD;
import jp.ac.ixteria.db.logistics.KAKEN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PA;
import jp.ac.ixteria.db.logistics.kaken.GrantAward;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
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
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.PLAIN;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.telvabex.CKPI;

/**
 * Holds one person's affiliations, work catalogues and linked ids, and builds table rows and CKPI
 * records from them.
 */
public class ErdPerson implements ImageObserver,ErdTable.DataProvider {

    EDB edb;
    EdbPerson person;

    /** 所属 */
    EdbCatalogue ca_affiliate=new EdbCatalogue();

    /** 業績 */
    EdbCatalogue[] ca_work;

    static ERAD.RIDHandler idhdr_ERAD_RID=ERAD.eradHandler;

    /** eRAD */
    Set<UTLFId> s_erad_rid=new TreeSet<>();

    /** 主指導学生 */
    Set<UTLFId> s_leading_all=new HashSet<>();

    /** 外国人留学生(博士課程) */
    Set<UTLFId> s_foreign_doctor=new HashSet<>();

    /** 予算 */
    HashSet<UTLFId> s_budget_incomes=new HashSet<>();

    /**
     * 改行区切りで連結する文字列集合
     */
    private static class SMValue extends TreeSet<String> {
	/**
	 * The TreeSet yields entries sorted and without duplicates, joined by newlines.
	 */
	@Override
	public String toString() {
	    StringBuilder sb=new StringBuilder();
	    for(String s:this) {
		if(sb.length()>0) sb.append("\n");
		if(TextUtility.textIsValid(s)) {
		    sb.append(s);
		}
	    }
	    return sb.toString();
	}
    }
    /** KAKEN 研究課題リスト：エントリー作成 @param year_from 最小年度 @param year_to 最大年度
     * @param m_ga 研究課題一覧 @return 併置するセル */
    EdbDoc.Container createKakenList(int year_from,int year_to,TreeMap<String,KakenList.GA> m_ga) {
	EdbDoc.Container container=new EdbDoc.Container();
	container.add(createKakenPersonCells());
	Set<GrantAward> s_ga=new TreeSet<>();
	// A lookup failure for one researcher number is logged and skipped, so awards from the others
	// are still collected. The TreeSet merges awards found under several numbers.
	for(UTLFId id_erad:s_erad_rid) {
	    String erad=idhdr_ERAD_RID.getResearcherNumber(id_erad);
	    try {
		UTLF u=ErdCommon.utlfResolver.resolve(KAKEN.idHandler_API_GrantAwards_XML.createId(erad));
		if(u==null) continue;
		s_ga.addAll(GrantAward.parse(u,null));
	    } catch(UTLFException|IOException ex) {
		System.err.println(ex);
	    }
	}
	// Each year adds six cells in fixed order: all, principal, new, principal amount, total
	// amount, award list. Zero values give empty cells so columns stay aligned.
	for(int year=year_from;year<=year_to;year++) {
	    int count_all=0;
	    int count_pri=0;
	    int count_new=0;
	    long amount=0,pamount=0;
	    SMValue numbers=new SMValue();
	    new EdbDate(year,10,1);
	    for(GrantAward ga:s_ga) {
		GrantAward.GA_AwardAmount aa=ga.getAwardAmount(year);
		if(aa==null) continue;
		long cost=aa.getTotalCost();
		String pn=ga.getAwardNumber();
		KakenList.GA g=m_ga.get(pn);
		// m_ga is shared across calls and keyed by award number. Entries are created on first
		// sight and only accumulate years and the principal flag.
		if(g==null) m_ga.put(pn,g=new KakenList.GA(ga));
		g.s_years.add(year);
		count_all++;
		amount+=cost;
		GrantAward.GA_Member m=ga.getPrincipalInvestigator();
		if(m!=null) {
		    String id=m.getId();
		    // An award counts as principal only when its investigator's id is one of this person's
		    // researcher numbers.
		    if(TextUtility.textIsValid(id)&&s_erad_rid.contains(idhdr_ERAD_RID.createId(id))) {
			count_pri++;
			pamount+=cost;
			g.principal=true;
		    }
		}
		// An award is new only in its first award year.
		if(year==ga.getFirstAwardYear()) count_new++;
		numbers.add(ga.getCategory().getText()+"("+pn+")");
	    }
	    if(count_all>0) {
		container.add(EdbDoc.createCell(new EdbDoc.IntegerText(count_all)));
	    } else {
		container.add(EdbDoc.createCell());
	    }
	    if(count_pri>0) {
		container.add(EdbDoc.createCell(new EdbDoc.IntegerText(count_pri)));
	    } else {
		container.add(EdbDoc.createCell());
	    }
	    if(count_new>0) {
		container.add(EdbDoc.createCell(new EdbDoc.IntegerText(count_new)));
	    } else {
		container.add(EdbDoc.createCell());
	    }
	    if(pamount>0) {
		container.add(EdbDoc.createCell(new EdbDoc.RealText(3,pamount)));
	    } else {
		container.add(EdbDoc.createCell());
	    }
	    if(amount>0) {
		container.add(EdbDoc.createCell(new EdbDoc.RealText(3,amount)));
	    } else {
		container.add(EdbDoc.createCell());
	    }
	    container.add(EdbDoc.createCell(numbers.toString()));
	}
	// All years end up in a single table row.
	return container.enclosedBy(EdbDoc.CT.TableRow);
    }
    /** KAKEN 研究課題リスト：エントリー作成 @param year_from 最小年度 @param year_to 最大年度
     * @param m_ga 研究課題一覧 */
    EdbDoc.Container createKakenList2(int year_from,int year_to,TreeMap<String,KakenList.GA> m_ga) {
	EdbDoc.Container container=new EdbDoc.Container();
	EdbDoc.Container personCells=createKakenPersonCells();
	Set<GrantAward> s_ga=new TreeSet<>();
	for(UTLFId id_erad:s_erad_rid) {
	    String erad=idhdr_ERAD_RID.getResearcherNumber(id_erad);
	    try {
		UTLF u=ErdCommon.utlfResolver.resolve(KAKEN.idHandler_API_GrantAwards_XML.createId(erad));
		if(u==null) continue;
		s_ga.addAll(GrantAward.parse(u,null));
	    } catch(UTLFException|IOException ex) {
		System.err.println(ex);
	    }
	}
	for(GrantAward ga:s_ga) {
	    boolean avail=false;
	    boolean principal=false;
	    for(int year=year_from;year<=year_to;year++) {
		GrantAward.GA_AwardAmount aa=ga.getAwardAmount(year);
		if(aa==null) continue;
		aa.getTotalCost();
		avail=true;
		String pn=ga.getAwardNumber();
		KakenList.GA g=m_ga.get(pn);
		if(g==null) m_ga.put(pn,g=new KakenList.GA(ga));
		g.s_years.add(year);
		GrantAward.GA_Member m=ga.getPrincipalInvestigator();
		if(m!=null) {
		    String id=m.getId();
		    if(TextUtility.textIsValid(id)&&s_erad_rid.contains(idhdr_ERAD_RID.createId(id))) {
			g.principal=true;
			principal=true;
		    }
		}
	    }
	    if(avail) {
		// One row per award funded in any year of the range. The same person cells lead every row.
		container.add(EdbDoc.createTableRow().add(personCells,KakenList.createKakenBaseContent(ga,principal)));
	    }
	}
	return container;
    }

    /** プロジェクトリスト：エントリー作成 @param year_from 最小年度 @param year_to 最大年度
     * @return 併置するセル */
    EdbDoc.Container createProjectList(int year_from,int year_to) {
	EdbDoc.Container container=new EdbDoc.Container();
	EdbDoc.Container personCells=createKakenPersonCells();
	for(UTLFId bid:s_budget_incomes) {
	    UDict dict=ErdCommon.erd_budget.m_budgets.get(bid);
	    if(dict==null) continue;
	    try {
		EdbDoc.Container row=EdbDoc.createTableRow()
		    .add(personCells);
		// Only budgets that are both direct and real income produce a row.
		if(ErdCommon.erd_budget.isDirectIncome(dict)&&ErdCommon.erd_budget.isRealIncome(dict)) {
		    row.add(ErdBudget.createBudgetCells(dict));
		    container.add(row);
		}
	    } catch(UTLFException ex) {
		System.err.println(ex);
	    }
	}
	return container;
    }

    /** 研究クラスタリスト用行の作成
     * @return 作成された行 */
    EdbDoc.Container createResearchClusterRows() {
	Set<EdbEID> s_affiliates=new TreeSet<>();
	for(EdbDatum d:person.iterable("@.affiliation")) {
	    if(!d.eidIsValid()||!ErdCommon.erdMgr.tobeListing(d)) continue;
	    edb.getTuple(d);
	}
	if(ca_affiliate!=null) s_affiliates.addAll(ca_affiliate.eidList());
	Set<EdbEID> s_researchClusters=new HashSet<>();
	for(EdbEID o:new ArrayList<>(s_affiliates)) {
	    EdbOrganization org=edb.getOrganization(o);
	    if(org==null||!org.isResearchCluster()) continue;
	    s_researchClusters.add(o);
	}
	// Returns null when the person belongs to no research cluster; callers must handle that.
	if(s_researchClusters.isEmpty()) return null;
	EdbDoc.Container container=new EdbDoc.Container();
	// One row per personnel id and research cluster pair.
	for(Logistics.Id<Logistics.DefaultUTLFHandler> id:ErdCommon.eqIdRetriever.retrieveEqIds(person.createLogisticsId(),PA.idHandler_Personnel)) {
	    String pin=id.getLocalId(1);
	    for(EdbEID o:s_researchClusters) {
		EdbOrganization org=edb.getOrganization(o);
		if(org==null) continue;
		EdbDoc.Container row=EdbDoc.createTableRow();
		row.add(EdbDoc.createCell(pin));
		row.add(EdbDoc.createCell(getNameJapanese()));
		EdbCaption cap=org.getCaption(130);
		String name=cap.getMainJapanese();
		String rcid=name;
		if(TextUtility.textIsValid(name)) {
		    // The caption is split at its first space into cluster id and name. Without a space
		    // after the first character, the whole caption fills both cells.
		    int idx=name.indexOf(" ");
		    if(idx>0) {
			rcid=name.substring(0,idx);
			name=name.substring(idx+1);
		    }
		}
		row.add(EdbDoc.createCell(rcid));
		row.add(EdbDoc.createCell(name));
		container.add(row);
	    }
	}
	return container;
    }

    /** 受け持ち講義リストの作成 @param creator 作成元 */
    public void createJUIR_class_responsible(JUIR.Creator creator) {
	int year=creator.getDate().year();
	TreeSet<ListingLecture> list=new TreeSet<>();
	collectLecture(list,year);
	for(ListingLecture ll:list) {
	    double credits=ll.getCredits();
	    double takers=ll.getTakers();
	    boolean credits_is_synthesis=false;
	    // Lectures with takers but no own credit value take the subject's credits. The flag adds
	    // an explanation to 備考.
	    if(credits==0&&takers>0) {
		credits=creator.getSubjectCredits(ll.getSubject());
		credits_is_synthesis=true;
	    }
	    int nteachers=0;
	    for(UTLFId id:ll.getTeacherIDs()) if(creator.isCountPerson(id)) nteachers++;
	    // A lecture with no counted teacher is treated as taught by one, so the shares below never
	    // divide by zero.
	    if(nteachers==0) nteachers=1;
	    if(credits<=0||takers<=0) continue;
	    CKPI.Record record=creator.createRecord(this);
	    record.put("科目区分",creator.getSubjectClass(ll.getSubject()));
	    double d_r=0,d_nr=0;
	    if(nteachers>0) {
		// Credits are split evenly among counted teachers, e.g. 2 credits × 30 regular takers / 3
		// teachers = 20.
		d_r=credits*ll.takers_r/nteachers;
		d_nr=credits*ll.takers_nr/nteachers;
	    }
	    record.put("正規生credits",""+d_r);
	    record.put("非正規生credits",""+d_nr);
	    record.put("言語区分",creator.getSubjectLanguage(ll.getSubject()));
	    record.put("講義ID",year+"-"+ll.getTimetable());
	    record.put("開講部局名",ll.faculty);
	    record.put("開講科目名",ll.name);
	    record.put("開講区分",ll.term);
	    // Whole credit values go into 単位数; fractional ones such as 1.5 are reported only in 備考.
	    if(credits-(int)credits==0) record.put("単位数",""+((int)credits));
	    record.put("授業形態",creator.getSubjectStyle(ll.getSubject()));
	    if(nteachers>0) record.put("担当教員数",""+nteachers);
	    if(nteachers>0) record.put("担当割合",""+(1./nteachers));
	    record.put("受講者数_正規生",""+ll.takers_r);
	    record.put("受講者数_非正規生",""+ll.takers_nr);
	    StringBuilder sb=new StringBuilder();
	    if(credits-(int)credits!=0) {
		if(TextUtility.textIsValid(sb)) sb.append("\n");
		sb.append("単位数="+credits);
	    }
	    if(credits_is_synthesis) {
		if(TextUtility.textIsValid(sb)) sb.append("\n");
		sb.append("科目群に属する科目であり，個別に単位数が定義されていない科目(開講時間数等で按分した単位数)．");
	    }
	    record.put("備考",sb);
	    creator.add(record);
	}
    }

    /** 対象学生リスト(学部/大学院)の作成 @param creator 作成元 */
    public void createJUIR_student_advising(JUIR.Creator creator) {
	int year=creator.getDate().year();
	for(UTLFId sid:s_leading_all) {
	    try {
		UTLF student=ErdCommon.utlfResolver.resolve(sid);
		if(student==null) continue;
		UDict dict=student.getContentDict();
		if(dict==null) continue;
		UDate enterDate=dict.getNodeObject(UDate.class,new UPath("入学","年月日"));
		// Keeps students enrolled at some point in fiscal year `year`. They must have entered by
		// year+1/3/31 and not left before year/4/1; for 2020 that is 2020-04-01 to 2021-03-31.
		// Dates are compared by their text form.
		if(enterDate==null||enterDate.getText().compareTo(new UDate(year+1,3,31).getText())>0) continue;
		UDate leaveDate=dict.getNodeObject(UDate.class,new UPath("出学","年月日"));
		if(leaveDate!=null&&leaveDate.getText().compareTo(new UDate(year,4,1).getText())<0) continue;
		String k=dict.getText(new UPath("所属","学生等区分"),"");
		String position="";
		// 研究生 and 特別研究学生 share one bucket, and any other status becomes その他. A graduate student
		// whose FACULTY text names no known course keeps an empty position; this is logged but
		// still recorded.
		switch(k) {
		    case "学部学生":
		    case "学部学生(夜間)":
		    case "学部学生(6年一貫)":
		    case "学部学生(夜間6年一貫)":
			position="学部生";
			break;
		    case "大学院学生":{
			k=dict.getText(new UPath("所属","FACULTY"),"");
			if(k.indexOf("博士前期課程")>=0||k.indexOf("修士課程")>=0) position="大学院生（修士）";
			else if(k.indexOf("博士後期課程")>0||k.indexOf("博士課程")>0) position="大学院生（博士）";
			else {
			    System.err.println("Unknown degree: "+k);
			}
		    }
			break;
		    case "研究生":
			position="研究生・特別研究学生等";
			break;
		    case "特別研究学生":
			position="研究生・特別研究学生等";
			break;
		    default:
			position="その他";
			break;
		}
		CKPI.Record record=creator.createRecord(this);
		record.put("学生身分",position);
		record.put("在留資格区分",TextUtility.textIsValid(dict.getText(new UPath("ABROAD"),""))?"留学":"");
		record.put("学生所属",dict.getText(new UPath("所属","FACULTY"),""));
		creator.add(record);
	    } catch(UTLFException|IOException ex) {
		System.err.println(ex);
	    }
	}
    }

    /** 対象留学生の作成 @param creator 作成元 */
    public void createJUIR_international_student_advising(JUIR.Creator creator) {
	creator.getDate().year();
	creator.createRecord(this);
    }

    /** 学位(博士)リストの作成 @param creator 作成元 */
    public void createJUIR_phd_advising(JUIR.Creator creator) {
	int year=creator.getDate().year();
	for(UTLFId sid:s_leading_all) {
	    try {
		UTLF student=ErdCommon.utlfResolver.resolve(sid);
		if(student==null) continue;
		UDict dict=student.getContentDict();
		if(dict==null) continue;
		UDate degreeDate=dict.getNodeObject(UDate.class,new UPath("学位","取得年月日"));
		// Counts only degrees conferred within fiscal year `year`, bounded the same way as
		// enrolment.
		if(degreeDate==null||degreeDate.getText().compareTo(new UDate(year+1,3,31).getText())>0) continue;
		if(degreeDate.getText().compareTo(new UDate(year,4,1).getText())<0) continue;
		String k=dict.getText(new UPath("学位","授与学位"),"");
		if(k.indexOf("博士")<0) continue;
		boolean course=false;
		k=dict.getText(new UPath("所属","学生等区分"),"");
		// Undergraduates are never listed for a doctoral degree.
		if(k.equals("学部学生")||k.equals("学部学生(夜間)")||k.equals("学部学生(6年一貫)")||k.equals("学部学生(夜間6年一貫)")) continue;
		if(k.equals("大学院学生")) {
		    k=dict.getText(new UPath("所属","FACULTY"),"");
		    if(k.indexOf("博士後期課程")>0||k.indexOf("博士課程")>0) course=true;
		}
		CKPI.Record record=creator.createRecord(this);
		// Enrolled doctoral-course students get 甲; everyone else, including non-graduate statuses,
		// gets 乙.
		record.put("学位種別",course?"甲":"乙");
		record.put("学位名称",dict.getText(new UPath("学位","授与学位"),""));
		// Residence status here comes from s_foreign_doctor membership, not from the ABROAD field
		// used for advising records.
		record.put("在留資格区分",s_foreign_doctor.contains(sid)?"留学":"");
		record.put("学生所属",dict.getText(new UPath("所属","FACULTY"),""));
		creator.add(record);
	    } catch(UTLFException|IOException ex) {
		System.err.println(ex);
	    }
	}
    }

    private static HashSet<EdbEID> JUIR_book_s_kinds=new HashSet<>(Arrays.asList(new EdbEID[] {
		new EdbEID(10442)
	    }));
    private static HashSet<EdbEID> JUIR_paper_s_kinds=new HashSet<>(Arrays.asList(new EdbEID[] {
		new EdbEID(10443),
		new EdbEID(60752),
		new EdbEID(10444),
		new EdbEID(10445),
	    }));
    private static HashSet<EdbEID> JUIR_presentation_s_kinds=new HashSet<>(Arrays.asList(new EdbEID[] {
		new EdbEID(10446),
		new EdbEID(20015),
		new EdbEID(10447),
		new EdbEID(60746),
	    }));

    /** 論文をEID一覧で取得
     * {@code fiscal} が {@code true} ならば年度を，そうでないなら暦年を参照する．
     * @param year 年
     * @param fiscal year の起点指定
     * @param s_kind 有効とする種別IDの集合
     * @return 論文一覧 */
    private List<EdbEID> getJUIRArticles(int year,boolean fiscal,HashSet<EdbEID> s_kind) {
	ArrayList<EdbEID> l_eids=new ArrayList<>();
	// Index k must address the same work kind in erd_person_work_list and ca_work, so both keep
	// the same order and length.
	for(int k=0,kindSize=ErdCommon.erd_person_work_list.size();k<kindSize;k++) {
	    ErdCommon.ErdPersonWork pw=ErdCommon.erd_person_work_list.get(k);
	    if(!"article".equals(pw.getTableName())) continue;
	    if(!s_kind.contains(pw.getKind())) continue;
	    for(EdbEID eid:ca_work[k].eidList()) {
		EdbArticle article=edb.getArticle(eid);
		if(article==null) continue;
		EdbDate date=article.getDate();
		// The fiscal flag selects fiscal year or calendar year of the article date.
		int y=(fiscal?date.getFiscalYear():date.year());
		if(y!=year) continue;
		l_eids.add(eid);
	    }
	}
	return l_eids;
    }

    private CharSequence getColumnValueForJUIR(EdbTuple tuple,int lang,String cxn) {
	for(EdbDatum d:tuple.iterable(cxn)) {
	    // If any datum of the column is read-restricted, the whole column is output empty.
	    if(d.getReadPermission()!=0) return new StringBuilder();
	}
	EdbPrint ep=EdbPrint.getInstance(edb,"STANDARD",EdbDoc.getInstance(edb,PLAIN.class));
	ep.setLanguage(lang);	// JA:2, EN:1
	ep.print(ep.createContent(tuple,null,null,cxn,", ",null,null,0));
	return ep.getOutputSequence();
    }

    private void putJUIRRecord(CKPI.Record record,String field_ja,String field_en,EdbTuple tuple,String cxn) {
	// Japanese is printed first and English second, matching field_ja then field_en.
	record.putBL(field_ja,field_en,getColumnValueForJUIR(tuple,2,cxn),getColumnValueForJUIR(tuple,1,cxn));
    }

    private static HashMap<String,String>JUIR_lut_lang=new HashMap<>();
}
