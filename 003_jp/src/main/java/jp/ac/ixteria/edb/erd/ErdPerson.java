package jp.ac.ixteria.edb.erd;

import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ERAD;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.ORCID;
import jp.ac.ixteria.db.logistics.PA;
import jp.ac.ixteria.db.logistics.Ixdevel;
import jp.ac.ixteria.db.logistics.ixdevel.RID;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.print.STANDARD;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.tuple.EdbPicture;
import jp.ixdevel.RMapAPI;
import jp.ixdevel.Ixdevel_definition;

public class ErdPerson implements ImageObserver, ErdTable.DataProvider{
  
  //////////////////////////////////////////////////////////////////////////
  //// 配分額カタログ
  HashSet<UTLFId> s_budget_incomes = new HashSet<>();
  HashSet<UTLFId> s_budget_incomes2 = new HashSet<>();

  
  //////////////////////////////////////////////////////////////////////////
  //// 肖像画の読み込みチェック
  
  private boolean pictureLoaded = false;
  private int pictureXsize;
  private int pictureYsize;

  /**
   * Returning false tells the image producer to stop sending updates, so this returns true until
   * the picture is loaded. Loading counts as done once ALLBITS arrives or once WIDTH and HEIGHT
   * are both reported; pictureLoaded is never set back to false.
   */
  public boolean imageUpdate(java.awt.Image img,int infoflags,int x,int y,int width,int height){
    if((infoflags & ImageObserver.ALLBITS)!=0){
      pictureLoaded = true;
    }else if((infoflags & (ImageObserver.WIDTH | ImageObserver.HEIGHT)) == (ImageObserver.WIDTH | ImageObserver.HEIGHT)){
      pictureLoaded = true;
    }
    // The size is recorded on this call and on any later call, so the last reported width and
    // height win.
    if(pictureLoaded){
      pictureXsize = width;
      pictureYsize = height;
    }
    return (!pictureLoaded);
  }

  
  //////////////////////////////////////////////////////////////////////////
  //// 業績

  HashSet<EdbEID> s_recent_scopus_articles = new HashSet<>();
  HashSet<EdbEID> getRecentArticles(){ return s_recent_scopus_articles; };

  //////////////////////////////////////////////////////////////////////////
  //// 退職等の有無
  EdbDate2 availablePeriod = null;
  EdbDate2 availablePeriod_regular = null;
  static final int MAX_TEX_PRINT_WORKs = 1000;

  double getAvailableYears(){
    // Yields 0 when no availablePeriod is set.
    return availablePeriod==null? 0: ErdCommon.erdMgr.getAvailableYears(availablePeriod);
  };
  double getAvailableRatio(){
    // Yields 0 when no availablePeriod is set.
    return availablePeriod==null? 0: ErdCommon.erdMgr.getAvailableRatio(availablePeriod);
  }

  boolean isPresent(){
    // With no availablePeriod the person counts as present unless retired.
    return ((availablePeriod==null || availablePeriod.isInner(ErdCommon.erd_presentDate)) && !hasBeenRetired());
  }

  //////////////////////////////////////////////////////////////////////////
  //// 肖像画
  
  static final EdbEID EID_NoPortrait_Male    = new EdbEID(225783);
  static final EdbEID EID_NoPortrait_Female  = new EdbEID(225785);
  static final EdbEID EID_NoPortrait = new EdbEID(382711);

  // 個人名対応肖像画（true）のときに利用するEID
  static final EdbEID EID_Personage_Male    = new EdbEID(272524);
  static final EdbEID EID_Personage_Female  = new EdbEID(272525);

  //////////////////////////////////////////////////////////////////////////
  //// HTMLのID（各属性定数）
  static final String HTML_Id_Profile = "profile";
  static final String HTML_Id_ProfileName = "profile.name";
  static final String HTML_Id_ProfileTitle = "profile.title";
  static final String HTML_Id_ProfileSex = "profile.sex";
  static final String HTML_Id_ProfileBirth = "profile.birth";
  static final String HTML_Id_ProfilePhone = "profile.phone";
  static final String HTML_Id_ProfilePhone2 = "profile.phone2";
  static final String HTML_Id_ProfileEMail = "profile.email";
  static final String HTML_Id_ProfileAcademicBackground = "profile.academic-background";
  static final String HTML_Id_ProfileWorkHistory = "profile.work-history";
  static final String HTML_Id_ProfileDegree = "profile.degree";
  static final String HTML_Id_ProfileRetiredDate = "profile.retired-date";
  static final String HTML_Id_ProfileStudyField = "profile.study-field";
  static final String HTML_Id_Study1 = "study1";
  static final String HTML_Id_Study2 = "study2";
  static final String HTML_Id_Curriculum = "curriculum";
  static final String HTML_Id_Lecture = "lecture";
  static final String HTML_Id_Leading = "leading";
  static final String HTML_Id_Work = "work";
  static final String HTML_Id_Prize = "prize";
  static final String HTML_Id_ASA = "academicsocietyactivity";
  static final String HTML_Id_SocialActivity = "socialactivity";
  static final String HTML_Id_SA = "sa";
  static final String HTML_Id_PH = "ph";
  static final String HTML_Id_Kaken = "kaken";
  static final String HTML_Id_PersonalWebPage = "personalwebpage";
  static final String HTML_Id_RelatedResearcher = "relatedresearcher";

  /**
   * Prefix for HTML ids of data entries.
   */
  final static String HTML_Id_DATA_prefix = "DATA:";

  //////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////

  /**
   * 対応するEDBオブジェクト
   */
  EDB edb;
  EdbPerson person;
  
  /**
   * このインスタンスに対応するページ群
   */
  ErdPage myProfilePage;
  private ErdPage myEducationPage;
  private ErdPage myWorkPage;
  private ErdPage myEtceteraPage;
  private ErdPage myRelatedPage;
  private ErdPage myDataSetPage;
  
  //////////////////////////////////////////////////////////////////////////
  //// 個人情報（氏名，氏名よみ，性別，生年月日，電話番号）
  
  private String name_ja;
  private String name_en;
  private String name_pr;

  private EdbDate birthdate;
  private String sexString;
  private String phone;
  private String phone2;
  
  //////////////////////////////////////////////////////////////////////////
  
  /**
   * この個人に該当するEDBオブジェクト
   */
  Set<EdbEID> s_person;
  
  //////////////////////////////////////////////////////////////////////////

  String order_ja, order_en;
  boolean portrait_is_set;
  private EdbPicture portrait;
  private String portrait_name;
  private String portrait_thumbnail;
  private boolean hasPortrait;
  boolean personage;
  EdbDate professorEmeritusDate;

  public EdbPerson getPerson(){return person;};
  String getNameJapanese(){return name_ja;};
  String getNamePronounce(){return name_pr;};
  EdbDate getBirthdate(){return birthdate;};
  String getSexString(){return sexString;};
  //////////////////////////////////////////////////////////////////////////
  boolean is_fresh_professor = false;
  EdbDate fresh_professor_date;

  //////////////////////////////////////////////////////////////////////////
  //// 各種カタログ参照
  
  EdbCatalogue ca_scope = new EdbCatalogue();
  CatalogueReader cr_affiliate;
  CatalogueReader cr_teaching;
  CatalogueReader cr_lecture;
  CatalogueReader cr_lecture_all;
  CatalogueReader cr_leading;
  CatalogueReader cr_study;
  CatalogueReader cr_history_a;
  CatalogueReader cr_history_w;
  CatalogueReader cr_asa;
  CatalogueReader cr_sa;
  CatalogueReader cr_ph;
  CatalogueReader cr_prize;
  CatalogueReader[] cr_work;

  class CatalogueReader implements EdbGate.LookListener {
    EDB edb;
    EdbGate.Request req;
    CatalogueReader(EDB ec,EdbTableCondition tcon){
      // The request is issued at construction with this reader as its listener, so results can
      // arrive before getCatalogue is called.
      edb = ec; req = edb.egLook_request(tcon,this); }
    public void edbgateLookResponsed(EdbGate.Request req){
      EdbCatalogue ca0 = edb.egLook_scan(req);
      // A null or empty scan result skips the prefetch.
      if(ca0==null || ca0.size()==0) return;
      ca0.prefetchObjects(1);
    }
    /**
     * Returns the catalogue answered for the request made in the constructor.
     */
    EdbCatalogue getCatalogue(){
      return edb.egLook_response(req);
    }
  }

  EdbCatalogue ca_affiliate = new EdbCatalogue();
  EdbCatalogue ca_teaching = new EdbCatalogue();
  EdbCatalogue ca_lecture = new EdbCatalogue();
  EdbCatalogue ca_lecture_all = new EdbCatalogue();
  EdbCatalogue ca_leading = new EdbCatalogue();
  EdbCatalogue ca_study = new EdbCatalogue();
  EdbCatalogue ca_history_a = new EdbCatalogue();
  EdbCatalogue ca_history_w = new EdbCatalogue();
  EdbCatalogue ca_asa = new EdbCatalogue();
  EdbCatalogue ca_sa = new EdbCatalogue();
  EdbCatalogue ca_ph = new EdbCatalogue();
  EdbCatalogue ca_sa_and_ph = new EdbCatalogue();
  EdbCatalogue ca_prize = new EdbCatalogue();
  EdbCatalogue[] ca_work;
  boolean has_work;
  static Ixdevel.RIDHandler idhdr_IxdevelRID = RID.idHandler;
  static ORCID.IDHandler idhdr_ORCID = ORCID.orcidHandler;

  Set<Logistics.Id<Logistics.DefaultUTLFHandler>> getPersonnelIds(){
    return ErdCommon.eqIdRetriever.retrieveEqIds(person.createLogisticsId(),PA.idHandler_Personnel);
  }
  
  //////////////////////////////////////////////////////////////////////////
  //// 所属における各種役職
  
  Set<CoreFaculties.ParticipantCurriculum> getParticipantCurriculums(){
    Set<String> s_pids = new HashSet<>();
    // Keeps component 1 of each personnel id. With no personnel ids, an empty set is returned
    // without calling CoreFaculties.
    for(Logistics.Id pid: getPersonnelIds()) s_pids.add(pid.getLocalId(1));
    if(s_pids.size()>0)
      return CoreFaculties.getParticipantCurriculums(s_pids,person.eid());
    else
      return new TreeSet<>();
  }

  /**
   * 対象部局で指定のコースで，指定所属種別（教員組織種別）が存在するか？
   * @return 所属種別が存在すればtrue
   */
  boolean hasCurriculumnPrticipantTypeIs(EdbEID oeid,CoreFaculties.TYPE type){
    Set<CoreFaculties.ParticipantCurriculum> pcset = new TreeSet<>();
    for(CoreFaculties.ParticipantCurriculum pc: getParticipantCurriculums()){
      if(pc.type!=type) continue;
      pcset.add(pc);
    }
    if(pcset.isEmpty()) return false;
    // Walks from oeid up through organization parents until a matching course EID is found. It
    // returns false when an organization cannot be resolved or the parent EID is invalid.
    for(;;){
      for(CoreFaculties.ParticipantCurriculum pc: pcset){
        if(pc.type!=type) continue;
        if(oeid.equals(pc.getCourseEID())) return true;
      }
      EdbOrganization org = edb.getOrganization(oeid);
      if(org==null) return false;
      oeid = org.getParent();
      if(!oeid.isValid()) return false;
    }
  }

  /**
   * 所属種別のMLText（日本語・英語）。
   * 同一の場合は、コア教員、研究指導教員、研究補助指導教員の順。
   */
  MLText getParticipantTypeMLName(EdbEID ref_org){
    // The order of these checks sets the priority. CoreFaculty beats ResearchSupervisor, which
    // beats ResearchAssistantSupervisor. The result is null when none applies.
    if(hasCurriculumnPrticipantTypeIs(ref_org,CoreFaculties.TYPE.CoreFaculty))
      return ErdCommon.mlt_CoreFaculty;
    if(hasCurriculumnPrticipantTypeIs(ref_org,CoreFaculties.TYPE.ResearchSupervisor))
      return ErdCommon.mlt_ResearchSupervisor;
    if(hasCurriculumnPrticipantTypeIs(ref_org,CoreFaculties.TYPE.ResearchAssistantSupervisor))
      return ErdCommon.mlt_ResearchAssistantSupervisor;
    return null;
  }

  //////////////////////////////////////////////////////////////////////////
  //// ResearcherNumberの名寄せ
  static ERAD.RIDHandler idhdr_ERAD_RID = ERAD.eradHandler;
  Set<UTLFId> s_erad_rid = new TreeSet<>();

  /**
   * s_erad_rid is a TreeSet, so "primary" is the smallest id in its natural order. Returns null
   * when the set is empty.
   */
  UTLFId getPrimaryERAD_RID(){
    for (UTLFId id : s_erad_rid) {
      return id;
    }
    return null;
  }
  /**
   * Same ordering as getPrimaryERAD_RID, but returns "" instead of null when there is no id.
   */
  String getPrimaryResearcherNumber(){
    for (UTLFId id : s_erad_rid) {
      return idhdr_ERAD_RID.getResearcherNumber(id);
    }
    return "";
  }
  Set<String> getResearchNumbers(){
    Set<String> set = new TreeSet<>();
    for (UTLFId id : s_erad_rid) {
      set.add(idhdr_ERAD_RID.getResearcherNumber(id));
    }
    return set;
  }
  
  //////////////////////////////////////////////////////////////////////////
  //// ixdevel-ID の名寄せ
  Set<String> s_rmap_user_id = new TreeSet<>();
  private boolean has_teaching, has_leading;
  /**
   * Skips ids that are not valid text. Returns the first valid one in sorted order, or "" when
   * none is valid.
   */
  String getPrimaryIxdevelUserId(){
    for (String id : s_rmap_user_id) {
      if(TextUtility.textIsValid(id)) return id;
    }
    return "";
  }
  Set<String> getIxdevelUserIds(){ return s_rmap_user_id;}
  List<RMJson.RM_Profile> getIxdevelPublicProfiles(){
    // Each call fetches one repository entry per user id, and profiles that are not available are
    // dropped. The list follows the sorted order of the user ids.
    return s_rmap_user_id.stream()
      .map(user_id->new RID.ProfilePublic(
                      edb.egRepGet( RID.ProfilePublic.idHandler.createId(user_id) ),
                      null))
      .filter(rid->rid!=null)
      .filter(rid->rid.isAvailable())
      .map(rid->rid.getContent())
      .collect(ArrayList::new,ArrayList::add,ArrayList::addAll);
  }

  List<String> getIxdevelPermalinkURLs(){
    // Only profiles with a valid permalink yield a URL, formed by prefixing the ixdevel host
    // to the permalink.
    return getIxdevelPublicProfiles().stream()
      .map(prof->prof.getPermalink())
      .filter(str->TextUtility.textIsValid(str))
      .map(str->"https://ixdevel.jp/"+str)
      .collect(ArrayList::new,ArrayList::add,ArrayList::addAll);
  }

  <T extends RMJson.RM_BaseSet> List<T> getIxdevelItems(Ixdevel_definition.RMapTable<T> rmapTable){
    // Queries the ixdevel API once per user id on every call. Using addAll as the accumulator
    // flattens the per-user lists into one list.
    return s_rmap_user_id.stream()
      .map(user_id->(new RMapAPI.Researcher(user_id)).retrieveItems(rmapTable,RMapAPI.RMapScope.PublicOnly,false))
      .collect(ArrayList::new,ArrayList::addAll,ArrayList::addAll);
  }

  //////////////////////////////////////////////////////////////////////////
  //// 集計（指導学生、共同研究者）

  private int leading_bachelor=0, leading_master=0, leading_doctor=0;
  Set<ErdPerson> s_collaborators = new HashSet<>();
  Set<ErdPerson> s_collaboratorsL = new HashSet<>();

  /**
   * 指導学生．
   */
  Set<UTLFId> s_leading_all = new HashSet<>();
  Set<UTLFId> s_leading_bachelor = new HashSet<>();
  Set<UTLFId> s_leading_master = new HashSet<>();
  Set<UTLFId> s_leading_doctor = new HashSet<>();
  Set<UTLFId> s_leading_bachelor2 = new HashSet<>();
  Set<UTLFId> s_leading_master2 = new HashSet<>();
  Set<UTLFId> s_leading_doctor2 = new HashSet<>();
  Set<UTLFId> s_foreign_bachelor = new HashSet<>();
  Set<UTLFId> s_foreign_master = new HashSet<>();
  Set<UTLFId> s_foreign_doctor = new HashSet<>();

  //////////////////////////////////////////////////////////////////////////
  //// アンチャーリスト
  static final String ANC_Collaborator = "collaborator";
  static final String ANC_Teaching = "teaching";
  static final String ANC_Articles = "articles";
  static final String ANC_Subject = "subject";
  static final String ANC_LeadingStudents = "leading-students";
  static final String ANC_LeadingForeignStudents = "leading-foreign-students";
  static final String ANC_Income = "income";
  static final String ANC_Income2 = "income2";
  static final String ANC_EvalSheet = "evalsheet";
  static final String ANC_EKPI = "ekpi";

  //////////////////////////////////////////////////////////////////////////
  //// ERDテーブル
  
  public ErdTable.RD_Collaborator getTableRD(ErdTable.RD_Collaborator rd){
    // t_collaborators is overwritten, but the senior and youth counters are incremented onto
    // whatever the passed rd already holds.
    rd.t_collaborators = s_collaborators.size();
    for(ErdPerson p: s_collaborators){
      // A collaborator is left out of both senior and youth when either birthdate is unknown, so
      // t_senior + t_youth can be less than t_collaborators.
      if(p.birthdate==null || birthdate==null) continue;
      // compareTo <= 0 places a same-day birthdate among the seniors.
      if(p.birthdate.compareTo(birthdate)<=0){
        ++rd.t_senior;
        if(s_collaboratorsL.contains(p)) ++rd.t_seniorL;
      }else{
        ++rd.t_youth;
        if(s_collaboratorsL.contains(p)) ++rd.t_youthL;
      }
    }
    rd.provider = this;
    rd.link = "dataset.html";
    rd.anchor = ANC_Collaborator;
    return rd;
  }
  
  public ErdTable.RD_LeadingStudent getTableRD(ErdTable.RD_LeadingStudent rd){
    // r1 is filled from the plain leading sets and r2 from the sets ending in 2.
    rd.r1.bachelors = s_leading_bachelor.size();
    rd.r1.masters = s_leading_master.size();
    rd.r1.doctors = s_leading_doctor.size();
    rd.r2.bachelors = s_leading_bachelor2.size();
    rd.r2.masters = s_leading_master2.size();
    rd.r2.doctors = s_leading_doctor2.size();
    rd.provider = this;
    rd.link = "dataset.html";
    rd.anchor = ANC_LeadingStudents ;
    return rd;
  }
  
  public ErdTable.RD_ForeignStudent getTableRD(ErdTable.RD_ForeignStudent rd){
    // Each count is the size of a set, so a duplicate id is counted once.
    rd.bachelors = s_foreign_bachelor.size();
    rd.masters = s_foreign_master.size();
    rd.doctors = s_foreign_doctor.size();
    rd.provider = this;
    rd.link = "dataset.html";
    rd.anchor = ANC_LeadingForeignStudents;
    return rd;
  }

  /**
   * primary selects s_budget_incomes, otherwise s_budget_incomes2. When erd_budget is null, the
   * income fields of rd are left as passed in.
   */
  public ErdTable.RD_Income getTableRD(ErdTable.RD_Income rd,boolean primary){
    if(ErdCommon.erd_budget!=null){
      // Accumulating into a fresh record means rd receives only this person's totals.
      ErdTable.RD_Income r = new ErdTable.RD_Income();
      ErdCommon.erd_budget.accumulate(r,primary ? s_budget_incomes : s_budget_incomes2,0);
      rd.copyFrom(r);
    }
    rd.provider = this;
    rd.link = "dataset.html";
    rd.anchor = primary ? ANC_Income : ANC_Income2;
    return rd;
  }


  /*
    教員個人要覧の大分類単元区分（6種）
  */

  static ErdPage person_profile_pages_template = ErdPage.createTemplate(
                                                             "profile-ja.html","profile-en.html","profile-ja.tex","profile-en.tex",
                                                             "個人","Person",true,2,null);
  static ErdPage person_education_pages_template = ErdPage.createTemplate("education-ja.html","education-en.html",null,null,"個人","Person",false,2,null);
  static ErdPage person_work_pages_template = ErdPage.createTemplate("work-ja.html","work-en.html",null,null,"個人","Person",false,2,null);
  static ErdPage person_etcetera_pages_template = ErdPage.createTemplate("etcetera-ja.html","etcetera-en.html",null,null,"個人","Person",false,2,null);
  static ErdPage person_related_pages_template = ErdPage.createTemplate("related-ja.html","related-en.html",null,null,"個人","Person",false,2,null);
  static ErdPage person_dataset_pages_template = ErdPage.createTemplate("dataset.html","dataset.html",null,null,"個人","Person",false,2,null);

  /**
   * このインスタンスのページ一覧
   */
  private List<ErdPage> myPages = new ArrayList<>();

  private static final String PortraitMakerPath = "./make-portrait.sh";

  /**
   * Every page is built for the same EdbPerson t. The order in myPages is profile, education,
   * work, etcetera, related, and the dataset page is appended last when present.
   */
  ErdPerson(EdbPerson t){
    edb = ErdCommon.erdMgr.getEDB();
    person = t;
    ca_scope.add(person);
    myProfilePage = new ErdPage(ErdCommon.erdMgr.getEDB(),person_profile_pages_template,t);
    myProfilePage.setSubTitle("プロフィール","Profile");
    myEducationPage = new ErdPage(ErdCommon.erdMgr.getEDB(),person_education_pages_template,t);
    myEducationPage.setSubTitle("教育活動","Education");
    myWorkPage = new ErdPage(ErdCommon.erdMgr.getEDB(),person_work_pages_template,t);
    myWorkPage.setSubTitle("研究活動","Research");
    myEtceteraPage = new ErdPage(ErdCommon.erdMgr.getEDB(),person_etcetera_pages_template,t);
    myEtceteraPage.setSubTitle("社会活動・その他","Social, etc.");
    myRelatedPage = new ErdPage(ErdCommon.erdMgr.getEDB(),person_related_pages_template,t);
    myRelatedPage.setSubTitle("関連情報","Related");
    // The dataset page object is created only under erd_specialEdition.
    if(ErdCommon.erd_specialEdition){
      myDataSetPage = new ErdPage(ErdCommon.erdMgr.getEDB(),person_dataset_pages_template,t);
      myDataSetPage.setSubTitle("DataSet","DataSet");
    }
    myPages.add(myProfilePage);
    myPages.add(myEducationPage);
    myPages.add(myWorkPage);
    myPages.add(myEtceteraPage);
    myPages.add(myRelatedPage);
    // Whether the dataset page is listed depends on erd_special_for_directors, a separate flag
    // from the one that creates it.
    if(ErdCommon.erd_special_for_directors){
      myPages.add(myDataSetPage);
    }
  }

  //////////////////////////////////////////////////////////////////////////
  //// 日付の印刷

  /**
   * 生年（TeX以外では西暦表記を付ける）
   */
  public static class ErdPrintBirthday extends STANDARD {
    @Override
    protected EdbDoc.Content epCreate(EdbDatum datum){
      // Prints nothing when the English form of the datum is not valid.
      if(!datum.EnglishIsValid()) return EdbDoc.Text.Blank;
      EdbDate date = datum.getDate();
      String y = ""+date.year();
      // TeX gets the bare year. For year 1970, English prints "1970 A.D." and Japanese prints
      // "西暦1970年".
      if(!ep.getDML().equals("TeX")){
        if(ep.languageIsEnglish())
          y = y+" A.D.";
        else
          y = "西暦"+y+"年";
      }
      return new EdbDoc.Text(y);
    }
  }

  /**
   * 年月（TeX）
   */
  public static class ErdPrintYMTeX extends STANDARD {
    @Override
    protected EdbDoc.Content epCreate(EdbDatum datum){
      if(!datum.EnglishIsValid()) return EdbDoc.Text.Blank;
      EdbDate date = datum.getDate();
      int y = date.year();
      int m = date.month();
      String s = "";
      // A month in 1..12 gives "\年月{2001.{\EdbZSp}4.}" for April 2001. Any other month value
      // prints the year only, as "\年月{2001.}".
      if(0<m && m<=12)
        s = "\\年月{"+y+".{\\EdbZSp}"+m+".}";
      else
        s = "\\年月{"+y+".}";
      return new EdbDoc.RawText(s);
    }
  }

  /**
   * 学位取得年月（TeX）
   */
  public static class ErdPrintOfficialNameOfDegreeDate extends STANDARD {
    @Override
    protected EdbDoc.Content epCreate(EdbDatum datum){
      if(!datum.EnglishIsValid()) return EdbDoc.Text.Blank;
      EdbDate date = datum.getDate();
      int y = date.year();
      int m = date.month();
      String s = "";
      // Like ErdPrintYMTeX, but uses \DateYM without trailing dots, as "\DateYM{2001.{\EdbZSp}4}".
      // An out-of-range month gives "\DateYM{2001}".
      if(0<m && m<=12)
        s = "\\DateYM{"+y+".{\\EdbZSp}"+m+"}";
      else
        s = "\\DateYM{"+y+"}";
      return new EdbDoc.RawText(s);
    }
  }

}
