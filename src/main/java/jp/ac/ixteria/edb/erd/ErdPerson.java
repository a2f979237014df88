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
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.TreeMap;
import jp.ac.ixteria.db.logistics.pa.PersonnelBook;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbPrint;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.utlf.content.UObject;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.FileOutputStream;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import java.net.URL;
import java.util.Collection;
import jp.ac.ixteria.db.logistics.CiNii;
import jp.ac.ixteria.db.logistics.DOI;
import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.TUIR;
import jp.ac.ixteria.db.logistics.tuir.ArticleID;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import java.io.PrintWriter;
import java.io.StringWriter;
import jp.ac.ixteria.edb.doc.PLAIN;
import jp.ac.ixteria.edb.print.CAPTION;
import java.util.Collections;
import jp.ac.ixteria.db.logistics.kaken.GrantAward;
import jp.ac.ixteria.db.utlf.content.UBoolean;
import jp.ac.ixteria.edb.EdbDoc.CT;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.IntegerText;
import jp.ac.ixteria.edb.EdbDoc.ListingType;
import jp.ac.ixteria.edb.EdbDoc.RawText;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import static jp.ac.ixteria.edb.EdbDoc.createCell;
import static jp.ac.ixteria.edb.EdbDoc.createDefinitionDescription;
import static jp.ac.ixteria.edb.EdbDoc.createHeading;
import static jp.ac.ixteria.edb.EdbDoc.createListItem;
import static jp.ac.ixteria.edb.EdbDoc.createListing;
import static jp.ac.ixteria.edb.EdbDoc.createParagraph;
import static jp.ac.ixteria.edb.EdbDoc.createTable;
import static jp.ac.ixteria.edb.EdbDoc.createTableRow;
import static jp.ac.ixteria.edb.doc.HTML.Attr.Class_contents;
import static jp.ac.ixteria.edb.doc.HTML.Attr.Target_blank;
import static jp.ac.ixteria.edb.doc.HTML.Attr.Width_p100;
import static jp.ac.ixteria.edb.doc.HTML.Attr.v_id;
import static jp.ac.ixteria.edb.doc.HTML.Style.Border_none;
import static jp.ac.ixteria.edb.erd.ErdCommon.BILINGUAL;
import static jp.ac.ixteria.edb.erd.ErdCommon.HTML_class_listing;
import static jp.ac.ixteria.edb.erd.ErdCommon.erd_kakenDict;
import static jp.ac.ixteria.edb.erd.ErdCommon.erd_presentFiscalYear;
import static jp.ac.ixteria.edb.erd.ErdCommon.erd_recent_years;
import static jp.ac.ixteria.edb.erd.ErdCommon.mlt_TeacherIndexHTMLPage;
import static jp.ac.ixteria.edb.erd.ErdCommon.utlfResolver;
import static jp.ixdevel.Ixdevel_definition.rmap_ResearchAreas;
import jp.ac.ixteria.db.logistics.KAKEN;
import jp.ac.ixteria.db.logistics.scopus.ASJCSubject;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import static jp.ac.ixteria.db.common.TextUtility.textIsValid;
import static jp.ac.ixteria.edb.EdbDoc.createBlock;
import static jp.ac.ixteria.edb.EdbDoc.CT.Division;
import static jp.ac.ixteria.edb.EdbDoc.TextSize.p95;
import static jp.ac.ixteria.edb.erd.ErdCommon.HTML_class_noBorder;
import static jp.ac.ixteria.edb.erd.ErdCommon.hm_erd_person_page;
import java.util.concurrent.atomic.AtomicInteger;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.media.EdbDocUSS;
import jp.ac.ixteria.edb.EdbEIDHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import java.sql.SQLException;
import java.util.Iterator;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.edb.EdbCaption;
import java.util.LinkedHashSet;
import jp.ac.ixteria.db.logistics.ait.UID;
import jp.ac.ixteria.db.logistics.sa.StaffBook;
import jp.ac.ixteria.db.logistics.sa.Subject;
import jp.telvabex.CKPI;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.logistics.WebOfScience;
import jp.ac.ixteria.edb.tuple.EdbMagazine;
import jp.ac.ixteria.edb.tuple.EdbPrize;
import jp.ac.ixteria.db.common.JSONUtility;
import jp.ac.ixteria.edb.extdb.ExtDBCommon;
import jp.ac.ixteria.edb.tuple.EdbPatent;
import jp.ac.ixteria.db.common.JSONUtility.JSONPath;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.logistics.edb.EID;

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

	/**
	 * 期間プリンタ (TeX)
	 */
	public static class ErdPrintPeriodTeX extends STANDARD {
		@Override
		protected EdbDoc.Content epCreate(EdbDatum datum) {
			if(!datum.EnglishIsValid()) return EdbDoc.Text.Blank;
			EdbDate2 dat2 = datum.getDate2();
			EdbDate date1 = dat2.getDateFrom();
			EdbDate date2 = dat2.getDateTo();
			if(!date1.isUsable() && !date2.isUsable()) return EdbDoc.Text.Blank;
			EdbDoc.Container container = new EdbDoc.Container();
			int y1 = date1.year(); int m1 = date1.month();
			int y2 = date2.year(); int m2 = date2.month();
			container.add(new EdbDoc.RawText("\\期間{"));
			if(date1.compareTo(0) > 0) {
				container.add(new EdbDoc.RawText(""+y1));
				// A month is printed only when it is between 1 and 12, so a year-only date shows
				// just the year.
				if(1 <= m1 && m1 <= 12)
					container.add(new EdbDoc.RawText(".{\\EdbZSp}"+m1));
			}
			// When the end date compares equal to 99999999, no end value is printed, only the
			// tilde after a positive start. An end that is not later than the start prints nothing
			// after the start.
			if(date2.compareTo(99999999) == 0) {
				if(date1.compareTo(0) > 0)
					container.add(new EdbDoc.RawText("{\\EdbZSp}$\\sim${\\EdbZSp}"));
			} else if(y1 == y2 && m2 > m1) {
				container.add(new EdbDoc.RawText("{\\EdbZSp}$\\sim${\\EdbZSp}"));
				if(1 <= m2 && m2 <= 12) container.add(new EdbDoc.RawText(""+m2));
			} else if(y2 > y1) {
				container.add(new EdbDoc.RawText("{\\EdbZSp}$\\sim${\\EdbZSp}"));
				container.add(new EdbDoc.RawText(""+y2));
				if(1 <= m2 && m2 <= 12)
					container.add(new EdbDoc.RawText(".{\\EdbZSp}"+m2));
			}
			container.add(new EdbDoc.RawText("}"));
			return container;
		}
	}

	/**
	 * E-Mail プリンタ
	 *	<br>「@」「.」と各文字の間に白い小さな文字を挟んで出力する。
	 */
	public static class ErdPrintEMail extends STANDARD {
		private static EdbDoc.Content content_At = new EdbDoc.Container(
			new EdbDoc.RawText("<span style=\"color:white;font-size:30%;\">(</span>"),
			new EdbDoc.RawText("@"),
			new EdbDoc.RawText("<span style=\"color:white;font-size:30%;\">)</span>")
		);

		private static EdbDoc.Content content_Period = new EdbDoc.Container(
			new EdbDoc.RawText("<span style=\"color:white;font-size:30%;\">\u208d</span>"),
			new EdbDoc.RawText("."),
			new EdbDoc.RawText("<span style=\"color:white;font-size:30%;\">\u208e</span>")
		);

		private static EdbDoc.Content content_Space = new EdbDoc.Container(
			new EdbDoc.RawText(
				"<span\n style=\"color:white;font-size:30%;\">\u00a0</span>"));

		@Override
		protected EdbDoc.Content epCreateValue(EdbDatum datum) {
			// In the special edition, addresses are printed as-is by the standard printer.
			if(ErdCommon.erd_specialEdition)
				return super.epCreateValue(datum);
			if(!datum.EnglishIsValid()) return EdbDoc.Text.Blank;
			String s = datum.getEnglish();
			EdbDoc.Container container = new EdbDoc.Container();
			// A hidden space goes before the first character and after every character. The shared
			// static containers are reused for each occurrence.
			container.add(content_Space);
			// Iterating by code point keeps surrogate pairs together in a single RawText.
			for (int cp : s.codePoints().toArray()) {
				switch (cp) {
				case '@' :
					container.add(content_At);
					break;
				case '.' :
					container.add(content_Period);
					break;
				default:
					container.add(new EdbDoc.RawText(String.valueOf(Character.toChars(cp))));
					break;
				}
				container.add(content_Space);
			}
			return EdbDoc.createBlock(container,
									  new HTML.Style("font-family","cursive"))
				.bgc("white");
		}
	}

	/**
	 * 電話番号 プリンタ
	 *	<br>HTML 出力では - の前後に空白を入れる。
	 *	<br>また、英語表記では先頭の 0 を +81- に置き換える。
	 */
	public static class ErdPrintPhone extends STANDARD {
		@Override
		protected EdbDoc.Content epCreateValue(EdbDatum datum) {
			if(!datum.EnglishIsValid()) return EdbDoc.Text.Blank;
			String s = datum.getEnglish();
			// Only a leading 0 is replaced. This runs before the HTML step, so the hyphen in
			// "+81-" is padded too: "088-123" becomes "+81&nbsp;-&nbsp;88&nbsp;-&nbsp;123".
			if(ep.languageIsEnglish()) s = s.replaceAll("^0", "+81-");
			if(ep.getDML().equals("HTML")) {
				s = s.replaceAll(
					Pattern.quote("-"),
					Matcher.quoteReplacement("&nbsp;-&nbsp;"));
			}
			return new EdbDoc.RawText(s);
		}
	}

	/**
	 * 歴史の受け取りようのカタログ読みとりオブジェクト
	 * @param kind 歴史の種類
	 */
	private CatalogueReader getHistory(EdbEID kind) {
		EdbTable table = ErdCommon.erd_table_history.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.subject", person.eid()));
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.attribute", kind));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	/**
	 * 組織の受け取りようのカタログ読みとりオブジェクト
	 */
	private CatalogueReader getAffiliate() {
		EdbTable table = ErdCommon.erd_table_organization.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.member", person.eid()));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	/**
	 * 組織カタログの選別
	 * @param ca 元のカタログ
	 * @return 所属を持っているものだけがピックアップされたカタログ
	 */
	private EdbCatalogue processAffiliate(EdbCatalogue ca) {
		// The filters run in order, and a tuple is kept only if it passes all of them. Kept
		// entries carry the tuple along with the EID.
		EdbCatalogue ca_new = new EdbCatalogue();
		for(EdbEID oeid : ca.eidList()) {
			EdbOrganization otuple = ErdCommon.erdMgr.getEDB().
				getOrganization(oeid);
			if(otuple == null) continue;
			if(ErdCommon.erdMgr.isOmitted(otuple)) continue;
			EdbEID oattribute = otuple.getAttribute();
			if(!oattribute.isValid()) continue;
			if(ErdCommon.erdMgr.isOmitted(oattribute)) continue;
			if(!otuple.isInsideOf(ErdCommon.erdMgr.getTopOrganization())) continue;
			if(!ErdPage.exists(otuple)) continue;
			if(!otuple.personIsBelonged(person)) continue;
			ca_new.add(otuple.eid(), otuple);
		}
		return ca_new;
	}

	/**
	 * 授業のソートに供されるデータ
	 */
	class TEACHING_SORT_DATA {
		/** 授業のeid */
		EdbEID eid = EdbEID.NULL;

		/** 授業の順序計算用のオーダー */
		int order_course;

		/** 授業スタイルの順序計算用のオーダー */
		int order_style;

		/** 元のカタログ内の順序 */
		int order_name;
	}

	/**
	 * 授業の科目名と形態をもとにした順序づけ
	 * @param sd 授業のソートに供されるデータ
	 */
	private void teaching_sort_aux(TEACHING_SORT_DATA sd) {
		sd.order_course = 0;
		sd.order_style = 0;

		EdbTuple teaching = ErdCommon.erdMgr.getEDB().getTuple(sd.eid);
		if(teaching == null) return;

		for(EdbDatum program_datum : teaching.iterable("@.course")) {
			if(program_datum == null) continue;
			if(!program_datum.eidIsValid()) continue;

			ErdCommon.ErdLectureCourseToName lc2n;
			lc2n = ErdCommon.ht_erd_lecture_course_to_name.get(
				program_datum.eid());
			// A direct mapping is tried first. Otherwise the referenced course's own @.course is
			// searched one level deep. Only the first valid datum is ever examined, because the
			// loop always breaks at the end.
			if(lc2n != null) sd.order_course = lc2n.getOrder();
			if(sd.order_course != 0) break;

			EdbTuple course = ErdCommon.erdMgr.getEDB().getTuple(program_datum);
			if(course == null) continue;

			for(EdbDatum course_datum : course.iterable("@.course")) {
				if(!course_datum.eidIsValid()) continue;
				lc2n = ErdCommon.ht_erd_lecture_course_to_name.get(
					course_datum.eid());
				if(lc2n == null) continue;
				sd.order_course = lc2n.getOrder();
				break;
			}
			break;
		}

		for(EdbDatum program_datum : teaching.iterable("@.style")) {
			if(program_datum == null) continue;
			if(!program_datum.eidIsValid()) continue;

			ErdCommon.ErdLectureStyleToName ls2n;
			ls2n = ErdCommon.ht_erd_lecture_style_to_name.get(
				program_datum.eid());
			if(ls2n != null) sd.order_style = ls2n.getOrder();
			if(sd.order_style != 0) break;

			EdbTuple style = ErdCommon.erdMgr.getEDB().getTuple(program_datum);
			if(style == null) continue;

			for(EdbDatum style_datum : style.iterable("@.style")) {
				if(!style_datum.eidIsValid()) continue;
				ls2n = ErdCommon.ht_erd_lecture_style_to_name.get(
					style_datum.eid());
				if(ls2n == null) continue;
				sd.order_style = ls2n.getOrder();
				break;
			}
			break;
		}

		// 1000000 sorts teachings with no mapped course or style after every mapped one, as long
		// as the real orders stay below it.
		if(sd.order_course == 0) sd.order_course = 1000000;
		if(sd.order_style == 0) sd.order_style = 1000000;
	}

	/**
	 * 授業の受け取りのようのカタログ読みとるオブジェクト
	 * @return 授業の教員による照会のための
	 *	currentな(今年度の)カタログ
	 */
	private CatalogueReader getTeaching() {
		EdbTable table = ErdCommon.erd_table_teaching.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.teacher", person.eid()));
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.year",
							  ErdCommon.erd_presentFiscalYear));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	/**
	 * 講義 の受け取りのようのカタログ読みとるオブジェクト
	 * @return 教員による照会のためのcurrentカタログ
	 */
	private CatalogueReader getLecture() {
		EdbTable table = ErdCommon.erd_table_lecture.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.lecturer", person.eid()));
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.entryyear",
							  ErdCommon.erd_presentFiscalYear));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	/**
	 * 講義の受け取りのようのカタログ読み取るオブジェクト
	 * @return 教員による照会のための 全データ
	 */
	private CatalogueReader getLectureAll() {
		EdbTable table = ErdCommon.erd_table_lecture.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.lecturer", person.eid()));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	/**
	 * 指導の受け取りのようのカタログ読みとるオブジェクト
	 * @return 教員による照会のためのcurrentカタログ
	 */
	private CatalogueReader getLeading() {
		EdbTable table = ErdCommon.erd_table_thesis.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbCondition.applyLogic(
			ErdCommon.erdMgr.getEDB(), 2,
			EdbColumnCondition.createCondition(
				table, "@.teacher", person.eid()),
			EdbColumnCondition.createCondition(
				table, "@.teacher2", person.eid())));
		// Only theses dated from erd_recent_years ago up to today are requested.
		EdbDate today = ErdCommon.erdMgr.getEDB().getPresentDate();
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.date",
							  new EdbDate(
								  today.year()-ErdCommon.erd_recent_years,
								  today.month(), today.day()),
							  today));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	/**
	 * 教員を担当している授業カタログの並べ替え
	 * @param ca 授業カタログ
	 * @return 科目と形態の順序によるソートがかかった授業カタログ
	 */
	private EdbCatalogue processTeaching(EdbCatalogue ca) {
		// A catalogue of zero or one entry is returned unchanged, without any tuple lookups.
		if(ca.size() <= 1) return ca;
		TEACHING_SORT_DATA[] teachingSortData =
			new TEACHING_SORT_DATA[ca.size()];
		int i = 0;
		for(EdbEID eid : ca.eidList()) {
			teachingSortData[i] = new TEACHING_SORT_DATA();
			teachingSortData[i].eid = eid;
			// The original catalogue position is the last tie-breaker, so entries with equal
			// course and style keep their input order.
			teachingSortData[i].order_name = i;
			teaching_sort_aux(teachingSortData[i]);
			i++;
		}
		Arrays.sort(teachingSortData, new Comparator<TEACHING_SORT_DATA> () {
				public int compare(TEACHING_SORT_DATA sd1,
								   TEACHING_SORT_DATA sd2) {
					if(sd1.order_course < sd2.order_course) return -1;
					if(sd1.order_course > sd2.order_course) return 1;
					if(sd1.order_style < sd2.order_style) return -1;
					if(sd1.order_style > sd2.order_style) return 1;
					if(sd1.order_name < sd2.order_name) return -1;
					if(sd1.order_name > sd2.order_name) return 1;
					return 0;
				}
				public boolean equals(Object obj) {
					return false;
				}
			} );
		// The rebuilt catalogue holds only EIDs, not the tuples.
		ca = new EdbCatalogue();
		for(i = 0; i < teachingSortData.length; i++) {
			ca.add(teachingSortData[i].eid);
		}
		return ca;
	}

	/**
	 * 講義のカタログを科目(@.course)を持つものだけに篩にかける
	 * @param ca 元のカタログ
	 * @return 限定されたカタログ
	 */
	private EdbCatalogue processLecture(EdbCatalogue ca) {
		EdbCatalogue new_ca = new EdbCatalogue();
		for(EdbEID eid : ca.eidList()) {
			EdbTuple lecture = ErdCommon.erdMgr.getEDB().getTuple(eid);
			if(lecture.seek("@.course")==null) continue;
			new_ca.add(eid, lecture);
		}
		return new_ca;
	}

	/**
	 * 指導カタログの後処理
	 * @param ca 元のカタログ
	 * @param utlfs 学生情報
	 */
	private EdbCatalogue processLeading(
		EdbCatalogue ca, Map<String, UDict> utlfs)
	{
		// The counters accumulate across calls and nothing here resets them. Only the first valid
		// EID in @.degree decides the bucket, and values not listed leave every counter unchanged.
		if(ca.size() > 0) {
			for(EdbEID e : ca.eidList()) {
				EdbTuple t = ErdCommon.erdMgr.getEDB().getTuple(e);
				switch(EdbTC.getFirstValidEID(
						   t.seek("@.degree")).get()) {
				case 10501:
					++leading_bachelor;
					break;
				case 10502:
					++leading_master;
					break;
				case 10503:case 10504:
					++leading_doctor;
					break;
				default:
					break;
				}
			}
		}
		if(utlfs.size() > 0) {
			EdbDate today = ErdCommon.erdMgr.getEDB().getPresentDate();
			// The window starts erd_recent_years before today, on the same month and day. With
			// erd_recent_years = 5, year Y gives Y-5.
			String f = new UDate(
				today.year()-ErdCommon.erd_recent_years,
				today.month(), today.day()).getText();
			String t = new UDate(
				today.year(), today.month(), today.day()).getText();
			int bachelor = 0; int master = 0; int doctor = 0;
			for(UDict dict : utlfs.values()) {
				if(dict == null) continue;
				// The first SID reference that converts to a UTLFId is used. References that throw
				// are skipped, and a record with none is still counted in the totals, just not in
				// any set.
				UTLFId sid = null;
				for(UReference ur: dict.getObjectList(
						UReference.class, new UPath("SID")))
				{
					try {
						sid = ur.toUTLFId();
					} catch(UTLFException ue) {
						sid = null;
					}
					if(sid != null) break;
				}
				// Every student with a usable SID enters s_leading_all before the date and
				// exit-status filters, so this set can be larger than the bachelor, master and
				// doctor sets combined.
				if(sid != null) s_leading_all.add(sid);
				// The ABROAD text only has to be valid text for the student to be marked foreign.
				// Its content is not inspected.
				boolean foreign = TextUtility.textIsValid(
					dict.getText(new UPath("ABROAD"),""));

				String d = dict.getText(new UPath("出学","年月日"),null);
				if(d == null) continue;
				// The window is inclusive at both ends and is compared as text, so d must be in
				// the same form UDate.getText gives the bounds for the order to hold.
				if(!(f.compareTo(d)<=0 && d.compareTo(t)<=0))
					continue;
				String s = dict.getText(new UPath("出学","区分"),null);
				if(s == null) continue;
				// Only these completion statuses are counted. The listed exit statuses are skipped
				// silently, and any other status is printed to stderr.
				if(s.equals("卒業") ||
				   s.equals("修了") ||
				   s.equals("早期卒業・短縮修了")) {
					String k = dict.getText(new UPath("所属","学生等区分"),"");
					if(k.equals("学部学生") ||
					   k.equals("学部学生(夜間)") ||
					   k.equals("学部学生(6年一貫)") ||
					   k.equals("学部学生(夜間6年一貫)")) {
						++bachelor;
						if(sid != null)
							s_leading_bachelor.add(sid);
						if(sid != null && foreign)
							s_foreign_bachelor.add(sid);
					} else if(k.equals("大学院学生")) {
						// Graduate students are classified by a substring of FACULTY, checked in
						// this order, so the first match wins.
						k = dict.getText(new UPath("所属","FACULTY"),"");
						if(k.indexOf("博士前期課程") >= 0) {// master
							++master;
							if(sid != null)
								s_leading_master.add(sid);
							if(sid != null && foreign)
								s_foreign_master.add(sid);
						} else if(k.indexOf(("修士課程")) >= 0) {
							++master;
							if(sid != null)
								s_leading_master.add(sid);
							if(sid != null && foreign)
								s_foreign_master.add(sid);
						} else if(k.indexOf("博士後期課程") > 0) { // doctor
							++doctor;
							if(sid != null)
								s_leading_doctor.add(sid);
							if(sid != null && foreign)
								s_foreign_doctor.add(sid);
						} else if(k.indexOf(("博士課程")) > 0) {
							++doctor;
							if(sid != null)
								s_leading_doctor.add(sid);
							if(sid != null && foreign)
								s_foreign_doctor.add(sid);
						} else {
							System.err.println("Unknown degree: " + k);
						}
					} else if(k.equals("研究生")) {
					} else {
						System.err.println("Unknown degree: " + k);
					}
				} else if(s.equals("満了") ||
						  s.equals("退学") ||
						  s.equals("懲戒退学") ||
						  s.equals("除籍") ||
						  s.equals("転学") ||
						  s.equals("転出(転専攻)") ||
						  s.equals("転出(転研究科・教育") ||
						  s.equals("転出(転コース)") ||
						  s.equals("死亡") ||
						  s.equals("単位取得退学") ||
						  s.equals("単位修得退学")) {
					// bypass
				} else {
					System.err.println(s);
				}
			}
			// Each degree count becomes the larger of the thesis-catalogue count and the
			// student-record count, not their sum, so a student found in both sources is not
			// counted twice. For example, 3 from theses and 5 from records gives 5.
			if(bachelor > leading_bachelor) leading_bachelor = bachelor;
			if(master > leading_master) leading_master = master;
			if(doctor > leading_doctor) leading_doctor = doctor;
		}
		return ca;
	}

	/**
	 * 研究の受け取りのようのカタログ読み取るオブジェクト
	 * @return 教員の研究
	 */
	private CatalogueReader getStudy() {
		EdbTable table = ErdCommon.erd_table_study.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.researcher", person.eid()));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	/**
	 * ASA テーブルの受け取りようのカタログ読みとるオブジェクト
	 * @return 該当者のカタログ
	 */
	private CatalogueReader getASA() {
		EdbTable table = ErdCommon.erd_table_asa.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.person", person.eid()));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	/**
	 * SA テーブルの受け取りようのカタログ読み取るオブジェクト
	 * @return 該当者のカタログ
	 */
	private CatalogueReader getSA() {
		EdbTable table = ErdCommon.erd_table_sa.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.person", person.eid()));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	/**
	 * 役職歴の受け取りようのカタログ読み取るオブジェクト
	 * @return 役職歴
	 */
	private CatalogueReader getPostHistory() {
		EdbTable table = ErdCommon.erd_table_posthistory.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.person", person.eid()));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}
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

    class PossessDegreeInfo {
        List<UDict> l_other = new ArrayList<>();
        List<UDict> l_bachelor = new ArrayList<>();
        List<UDict> l_master = new ArrayList<>();
        List<UDict> l_doctor = new ArrayList<>();

        /**
         * A dict with several 区分 values goes into every matching list. A dict with no valid 区分 is
         * logged and stored nowhere.
         */
        void add(UDict dict) {
            for (UString us : dict.getNodeObjectList(UString.class, "区分")) {
                String kind = us.getText();
                if(!TextUtility.textIsValid(kind)){
                    System.err.println("PossessDegreeInfo: unknown kind (none)");
                }else {
                    switch (kind) {
                        case "学士": {
                            l_bachelor.add(dict);
                            break;
                        }
                        case "修士": {
                            l_master.add(dict);
                            break;
                        }
                        case "博士": {
                            l_doctor.add(dict);
                            break;
                        }
                        default: {
                            System.err.println("PossessDegreeInfo: unknown kind: " + kind);
                            l_other.add(dict);
                            break;
                        }
                    }
                }
            }
        }

        EdbDoc.Content getDegreeContent(EdbDoc.Content delim) {
            EdbDoc.Container container = new EdbDoc.Container();

            // doctor => master => bachelorの順に表示する(第一候補)
            List<UDict> list = l_doctor;
            if (list.isEmpty()) {
                list = l_master;
            }
            if (list.isEmpty()) {
                list = l_bachelor;
            }
            if (list.isEmpty()) {
                list = l_other;
            }

            //区分＋名称が等しいものは、一つにする．
            HashSet<String> s_printed = new HashSet<>();

            for (UDict d : list) {
                String name = null;
                for (UString us : d.getNodeObjectList(UString.class, new UPath("名称"))) {
                    String n = us.getText();
                    if (TextUtility.textIsValid(n)) {
                        name = n;
                        break;
                    }
                }
                String kind = null;
                for (UString us : d.getNodeObjectList(UString.class, new UPath("区分"))) {
                    String n = us.getText();
                    if (TextUtility.textIsValid(n)) {
                        kind = n;
                        break;
                    }
                }
                // Entries with no valid 名称 are skipped even when a 区分 exists.
                if (!TextUtility.textIsValid(name)) {
                    continue;
                }
                //区分もある場合
                if (TextUtility.textIsValid(kind)) {
                    name = kind + " / " + name;
                }
                //改行コードによる変換
                name=TextUtility.textToOneLine(name);
                //すでにあるなら追加しない．
                if (!s_printed.add(name)) {
                    continue;
                }
                container.delimit(delim).add(new EdbDoc.Text(name));
            }
            return container;
        }

        //DegreeInfo のリスト．
        List<DegreeInfo> getDegreeInfo(){
            ArrayList<DegreeInfo> l_di = new ArrayList<>();

            // Uses the same tier choice as getDegreeContent.
            List<UDict> list = l_doctor;
            if (list.isEmpty()) {
                list = l_master;
            }
            if (list.isEmpty()) {
                list = l_bachelor;
            }
            if (list.isEmpty()) {
                list = l_other;
            }

            // Unlike getDegreeContent, duplicates here are detected by 名称 alone.
            HashSet<String> s_printed = new HashSet<>();

            for (UDict d : list) {
                DegreeInfo di=new DegreeInfo();
                String name = null;
                for (UString us : d.getNodeObjectList(UString.class, new UPath("区分"))) {
                    String n = us.getText();
                    if (TextUtility.textIsValid(n)) {
                        di.degree=new MLText(n);
                        break;
                    }
                }
                for (UString us : d.getNodeObjectList(UString.class, new UPath("名称"))) {
                    String n = us.getText();
                    if (TextUtility.textIsValid(n)) {
                        name = n;
                        break;
                    }
                }
                for(UString us : d.getNodeObjectList(UString.class,new UPath("取得学校"))){
                    String n = us.getText();
                    if(TextUtility.textIsValid(n)){
                        di.conferrer=new MLText(n);
                        break;
                    }
                }

                if (!TextUtility.textIsValid(name)) {
                    continue;
                }

                //名称だけでいいや．すでにあるなら追加しない．
                if (!s_printed.add(name)) {
                    continue;
                }

                di.name=new MLText(name);
                di.source= ErdCommon.DataSource.PersonnelAffairs;
                di.adjust();
                l_di.add(di);

            }
            return l_di;
        }

    }

    /**
     * True once makeRetiredDate has collected at least one 退職等 entry.
     */
    boolean hasBeenRetired(){
        return pa_retireddate != null && pa_retireddate.size() > 0;
    }
    static class WorkHistory implements Comparable<WorkHistory> {

        private UDict dict;
        private EdbDate dateFrom;
        private EdbDate dateTo;
        private int sequence;

        WorkHistory(UDict d, int seq){
            dict = d;
            sequence = seq;
            dateFrom = new EdbDate(0);
            dateTo = new EdbDate(99999999);
            String s;
            UDate udbegin = dict.getDate(new UPath("期間", "BEGIN"), null);
            s = udbegin != null ? udbegin.getText() : "0000-00-00";
            // BEGIN is compared as a zero-padded string, so only dates after 2000-00-00 with three
            // parts are parsed. Anything else, such as "1999-04-01" or a missing value, leaves
            // dateFrom at EdbDate(0).
            if("2000-00-00".compareTo(s) < 0){//年が2000年より大きい場合
                String[] ymd = s.split("-");
                if(ymd.length == 3){
                    dateFrom = new EdbDate(
                            TextUtility.textToInteger(ymd[0]),
                            TextUtility.textToInteger(ymd[1]),
                            TextUtility.textToInteger(ymd[2]));
                }
            }
            UDate udend = dict.getDate(new UPath("期間", "END"), null);
            s = udend != null ? udend.getText() : "9999-99-99";
            // Only ENDs before 2100-00-00 are parsed. The default "9999-99-99" keeps dateTo at
            // EdbDate(99999999), which marks an open-ended post.
            if("2100-00-00".compareTo(s) > 0){//年が2100年より小さい場合
                String[] ymd = s.split("-");
                if(ymd.length == 3){
                    dateTo = new EdbDate(
                            TextUtility.textToInteger(ymd[0]),
                            TextUtility.textToInteger(ymd[1]),
                            TextUtility.textToInteger(ymd[2]));
                }
            }
        }

        WorkHistory(UDict d){
            this(d, 0);
        }

        public UDict getDict() {
            return dict;
        }

        public String getPID() {
            return dict.getText(
                       new UPath("職員番号"),
                       "");
        }

        public EdbDate getFrom() {
            return dateFrom;
        }

        public EdbDate getTo() {
            return dateTo;
        }

        public void setTo(EdbDate d) {
            dateTo = d;
            dict.putNodeObject(
                new UPath("期間", "END"),
                new UDate(dateTo.year(), dateTo.month(), dateTo.day())
            );
        }

        /**
         * Days are ignored. Any start month in the same year that is not earlier than this end
         * month counts as adjacent. Across years, only a December-or-later end followed by a
         * January start counts: 2019-12-99 then 2020-01-01 is adjacent.
         */
        public boolean isAdjacent(WorkHistory post){
            if(post.dateFrom.year() == dateTo.year()){
                if(post.dateFrom.month() - dateTo.month() >= 0){
                    return true;
                }else{
                    return false;
                }
            }else if(post.dateFrom.year() - dateTo.year() == 1
                     && post.dateFrom.month() <= 1
                     && dateTo.month() >= 12){
                return true;
            }else{
                return false;
            }
        }

        public String getTitle() {
            String title = dict.getText(
                               new UPath("職種"),
                               "");
            // 職種 is used only when it is a known title. Otherwise 職名 is normalised, and anything
            // still unknown becomes "○○".
            if ( !TextUtility.textIsValid(title) || !ErdPerson.wellknownTitles.containsKey(title)) {
                title = dict.getText(
                            new UPath("職名"),
                            "○○");
                if (TextUtility.textIsValid(title)) {
                    if (title.equals("教授(指定)")) {
                        title = "教授";
                    }
                    if (title.equals("教務補佐員(委任経理金)")) {
                        title = "教務補佐員";
                    }
                }
                if (!ErdPerson.wellknownTitles.containsKey(title)) {
                    System.err.println("Unknown title: " + title);
                    title = "○○";
                }
            }
            // Applied last, so this only affects a title that survived the checks above.
            if (title.equals("病院長(指定)")) {
                title = "病院長";
            }
            return title;
        }

        public String getEvent() {
            String title = getTitle();
            String affiliate = dict.getText(
                                   new UPath("所属"),
                                   "");
            //人事発令
            String event = "徳島大学 " + title;
            if (TextUtility.textIsValid(affiliate)) {
                event += ", " + affiliate;
            }
            return event;
        }

        public String getEvent(boolean japanese) {
            String title = getTitle();
            String affiliate = dict.getText(
                                   new UPath("所属"),
                                   "");
            //人事発令
            String event = "";
            // 事務局付 produces an empty event in both languages.
            if ("事務局付".equals(affiliate)) {
                //事務局付は無視
            } else {
				if(japanese) {
					event = "徳島大学 " + title;
					if (TextUtility.textIsValid(affiliate)) {
						event += ", " + affiliate;
					}
				}else{
					// The English form uses the values mapped in wellknownTitles and
					// wellknownDivisions. An unknown affiliate is logged and left off.
					event=ErdPerson.wellknownTitles.get(title)+" at Tokushima University";
					if (TextUtility.textIsValid(affiliate)) {
						if(ErdPerson.wellknownDivisions.containsKey(affiliate)) {
							event += ", " + ErdPerson.wellknownDivisions.get(affiliate);
						}else{
							System.err.println("Unknown affiliate: " + affiliate);
						}
					}
				}
            }
            return event;
        }

        /*
         *  期間の開始日、読み込み順、職名の順に比較する。
         */
        @Override
        public int compareTo(WorkHistory wh){
            // A non-null history sorts after null.
            if(wh == null){
                return 1;
            }
            // Raw BEGIN strings are compared here, not the parsed dates. This keeps pre-2000
            // entries, whose dateFrom is 0, in their real order.
            String s1 = (dict != null) ? dict.getText(new UPath("期間", "BEGIN"), "0000-00-00") : "0000-00-00";
            String s2 = (wh.dict != null) ? wh.dict.getText(new UPath("期間", "BEGIN"), "0000-00-00") : "0000-00-00";
            int st = s1.compareTo(s2);
            if(st != 0){
                return st;
            }
            st = sequence - wh.sequence;
            if(st != 0){
                return st;
            }
            s1 = (dict != null) ? getTitle() : "○○";
            s2 = (wh.dict != null) ? wh.getTitle() : "○○";
            return s1.compareTo(s2);
        }
    }

    private List<UDict> makeWorkHistory(List<UDict> dicts) {
        Set<WorkHistory> whs = new TreeSet<>();

        EdbDate today = ErdCommon.erdMgr.getEDB().getPresentDate();
        UDate utoday = new UDate(today.year(), today.month(), today.day());

        int seq = 0;
        for (UDict dict : dicts) {
            Set<WorkHistory> ts_whs = new TreeSet<>();
            for (UDict hdict : dict.getObjectList(UDict.class, PersonnelBook.Path_History)) {
                UDate begin = hdict.getDate(new UPath("期間", "BEGIN"), null);
                // Histories with no BEGIN or a BEGIN after today are left out.
                if (begin != null && begin.compareTo(utoday) <= 0) {
                    // seq runs across all input dicts. Entries with equal BEGIN strings therefore
                    // keep read order and never compare equal, so the TreeSet drops none of them.
                    ts_whs.add(new WorkHistory(hdict, ++seq));
                }
            }
            WorkHistory prev = null;
            for(WorkHistory wh : ts_whs) {
                if(prev != null && !prev.getTo().isUsable()) {
                    EdbDate from = wh.getFrom();
                    int y = from.year();
                    int m = from.month();
                    // When the next post's start date has no usable end date before it, the end
                    // becomes the day before it. Day 1 becomes day 99 of the previous month, and
                    // January rolls back a year: a start of 2020-01-01 gives 2019-12-99. setTo
                    // also writes this end into the source UDict.
                    int d = from.day() - 1;
                    if (d <= 0) {
                        d = 99;
                                   if (--m <= 0) {
                            y--; m = 12;
                        }
                    }
                    prev.setTo(new EdbDate(y, m, d));
                }
                prev = wh;
            }
            for(WorkHistory wh : ts_whs) {
                String div = wh.getDict().getText(new UPath("任免区分"), null);
                // Only the listed active statuses are kept. A null status, 退職者, the transfer-out
                // statuses and any unlisted status are all dropped, and unlisted ones are logged.
                if (div == null) {
                } else if (div.equals("退職者")) {
                } else if (div.equals("一般在職者") || div.equals("在職者") ||
                           div.equals("任期付教員(1号)") ||
                           div.equals("その他の任期付職員(4号)") ||
                           div.equals("休職者") ||
                           div.equals("休職者(研究)") ||
                           div.equals("休職者(病気)") ||
                           div.equals("休職者(その他)") ||
                           div.equals("配偶者同行休業者") ||
                           div.equals("育児休業者") ||
                           div.equals("育児短時間勤務者") ||
                           div.equals("育休代替職員(3号)") ||
                           div.equals("代替採用者") ||
                           div.equals("代替採用者(社保)") ||
                           div.equals("俸給半減者") ||
                           div.equals("在籍出向者") ||
                           div.equals("再雇用(月給)")) {
                    whs.add(wh);
                } else if (div.equals("離職他省庁") ||
                           div.equals("文部転出者") ||
                           div.equals("転出者") ||
                           div.equals("-")) {
                    continue;
                } else {
                    System.err.println("AppDis: " + div);
                }
            }
        }
        // 同一事跡が重複したエントリを削除
        {
            String pevent = null;
            WorkHistory pwh = null;
            List<WorkHistory> rlist = new ArrayList<>();
            for (WorkHistory wh : whs) {
                String event = wh.getEvent();
                //事跡が重複
                if (event.equals(pevent)
                        //かつ前の職歴があって
                        && pwh != null
                        //かつ期間がつながっているなら
                        && pwh.isAdjacent(wh)){
                    //破棄リストに突っ込む．
                    rlist.add(wh);
                    //さらに，前の職歴の期限をこの職歴の期限まで延長する．
                    pwh.setTo(wh.getTo());
                } else {
                    pevent = event;
                    pwh = wh;
                }
            }
            // Removal waits until after the loop because the TreeSet is being iterated above.
            whs.removeAll(rlist);
        }
        // Built after merging, so merged duplicates never reach the result.
        List<UDict> al_dicts = new ArrayList<>();
        for (WorkHistory wh : whs) {
            al_dicts.add(wh.getDict());
        }
        //教授の着任時期把握用
        if(ErdCommon.erd_new_professors && whs.size() > 0){
            // Walks from the newest post back through adjacent posts whose titles are in
            // wellknownProfessors. date ends as the start of the earliest post in that unbroken
            // chain.
            WorkHistory[] a_whs = whs.toArray(new WorkHistory[0]);
            EdbDate date = null;
            WorkHistory pwh=null;
            for(int i=a_whs.length-1; i>=0; i--){
                WorkHistory wh = a_whs[i];
                //wellknownProfessorsに含まれないなら，着任後の異動とかは見ない．
                if(!wellknownProfessors.containsKey(wh.getTitle())){
                    break;
                }
                if (pwh != null){
                    //最新(i=n)の次の職歴(i=n-1)は，連続する職歴のみ対象とする．
                    if(!wh.isAdjacent(pwh)){
                        //離れている場合，処理は終了
                        break;
                    }
                }else{
                    //最新処理の場合．
                    EdbDate to = wh.getTo();
                    // An open-ended newest post has dateTo 99999999, so it never stops here.
                    if(to != null && to.compareTo(today)<0){
                        //最新の辞令の期限が現在を過ぎていたら、処理を終了する。
                        break;
                    }
                }
                date=wh.getFrom();
                pwh=wh;
            }
            if(date != null){
                LocalDateTime tdt = ChronoUtility.localDateTimeOf(today.year(), today.month(), today.day(), 0, 0, 0, 0);
                LocalDateTime edt = ChronoUtility.localDateTimeOf(date.year(), date.month(), date.day(), 0, 0, 0, 0);
                //赴任日から今日までがn日未満なら，赴任日を記録する（ハイライト判定）
                if(edt.until(tdt, ChronoUnit.DAYS) < ErdCommon.erd_fresh_days){
                    is_fresh_professor = true;
                    fresh_professor_date = date;
                }
            }
        }
        return al_dicts;
    }

    private PossessDegreeInfo makeDegree(List<UDict> dicts) {
        PossessDegreeInfo di = new PossessDegreeInfo();
        for (UDict dict : dicts) {
            for (UDict d : dict.getObjectList(UDict.class,
                                              PersonnelBook.Path_Degree)) {
                di.add(d);
            }
        }

        return di;
    }

    private List<UDict> makeRetiredDate(List<UDict> dicts) {
        List<UDict> al_dicts = new ArrayList<>();

        for (UDict dict : dicts) {
            // Only dicts carrying 官名 contribute their 退職等 entries.
            UObject uo = dict.getObject(new UPath("官名"));
            if(uo==null){
                continue;
            }

            for (UDict rdict : dict.getObjectList(UDict.class, new UPath("退職等"))) {
                al_dicts.add(rdict);
            }
        }
        return al_dicts;
    }

	/**
	 * Called once per phase in order 0, 1, 2: phase 0 only issues lookups, phase 1 collects them
	 * and fills personal fields, and phase 2 derives flags and the portrait from both. Phase 1 and
	 * 2 null the readers they consume, so neither can run twice.
	 */
	private void getPersonInfo(int phase){
		if(phase==0){
			String en="", ja="", pr="";
			EdbTC tc;
			EdbDatum d;
			//姓名の表示
			if((tc=person.seek("@.surname"))!=null && ((d=tc.getFirstDatum())!=null)){ //「Surname」値取得
				// Each language falls back to the other one, so both names are filled if either is
				// present.
				if(d.EnglishIsValid()) en+=d.getEnglish(); //英語表記「Surname」の場合
				else if(d.JapaneseIsValid()) en+=d.getJapanese(); //日本語表記「Surname」の場合
				if(d.JapaneseIsValid()) ja+=d.getJapanese(); //日本語表記「Surname」の場合
				else if(d.EnglishIsValid()) ja+=d.getEnglish(); //英語表記「Surname」の場合
				if(d.PronounceIsValid()) pr+=d.getPronounce(); //ローマ字読み表記「Surname」の場合
			}
			// Separators are added even when a part is missing; textToOneLine below collapses the
			// extra spaces.
			en+=", "; ja+=" "; pr+=" ";

			if((tc=person.seek("@.givenname"))!=null && ((d=tc.getFirstDatum())!=null)){ //「Givenname」値取得
				if(d.EnglishIsValid()) en+=d.getEnglish(); //英語表記「Givenname」の場合
				else if(d.JapaneseIsValid()) en+=d.getJapanese(); //日本語表記「Givenname」の場合
				if(d.JapaneseIsValid()) ja+=d.getJapanese(); //日本語表記「Givenname」の場合
				else if(d.EnglishIsValid()) ja+=d.getEnglish(); //英語表記「Givenname」の場合
				if(d.PronounceIsValid()) pr+=d.getPronounce(); //ローマ字読み表記「Givenname」の場合
			}
			en+=" "; ja+=" "; pr+=" ";

			if((tc=person.seek("@.middlename"))!=null && ((d=tc.getFirstDatum())!=null)){ //「Middlename」値取得
				if(d.EnglishIsValid()) en+=d.getEnglish(); //英語表記「Middlename」の場合
				else if(d.JapaneseIsValid()) en+=d.getJapanese(); //日本語表記「Middlename」の場合
				if(d.JapaneseIsValid()) ja+=d.getJapanese(); //日本語表記「Middlename」の場合
				else if(d.EnglishIsValid()) ja+=d.getEnglish(); //英語表記「Middlename」の場合
				if(d.PronounceIsValid()) pr+=d.getPronounce(); //ローマ字読み表記「Middlename」の場合
			}

			name_en=TextUtility.textToOneLine(en); //英語表記文字列の半角スペース数を1個に集約
			name_ja=TextUtility.textToOneLine(ja); //日本語表記文字列の半角スペース数を1個に集約
			name_pr=TextUtility.textToOneLine(pr); //ローマ字読み・表記文字列の半角スペース数を1個に集約

			order_ja=TextUtility.textToPronounceOrder(name_pr); //日本語読み順
			order_en=name_en.toUpperCase(); //英語読み順
			// A Japanese fallback in the English name would give a non-ASCII key, so it is left
			// empty.
			if(!TextUtility.textIsAscii(order_en)) order_en=""; 
		}

		if(phase==0){
			if(!personage){
				cr_affiliate=getAffiliate(); //所属
				cr_teaching=getTeaching(); //教育担当事項
				cr_lecture=getLecture(); //特別講義・非常勤講師
				cr_lecture_all=getLectureAll(); //特別講義・非常勤講師
				cr_leading=getLeading(); //卒業生の卒業論文題目
			}
			cr_study=getStudy(); //留学歴
			cr_asa=getASA(); //並行勤務
			cr_sa=getSA(); //学術団体
			cr_ph=getPostHistory(); //役職歴
			cr_prize=getPrize(); //受賞歴
			cr_history_a=getHistory(ErdCommon.erd_history_academic_kind); //学歴・学位
			cr_history_w=getHistory(ErdCommon.erd_history_work_kind); //職歴
		}
		if(phase==1){
			if(ErdCommon.useRepository && ErdCommon.utlfResolver!=null){
				retrieveFromRepository();
			}
		}
		// These readers exist only when not personage, since phase 0 creates them under the same
		// condition.
		if(phase==1){
			if(!personage){
				ca_affiliate=processAffiliate(cr_affiliate.getCatalogue()); //所属
				cr_affiliate=null;
				ca_teaching=processTeaching(cr_teaching.getCatalogue()); //教育担当事項
				cr_teaching=null;
				ca_lecture=processLecture(cr_lecture.getCatalogue()); //特別講義・非常勤講師
				cr_lecture=null;
				ca_lecture_all=processLecture(cr_lecture_all.getCatalogue()); //特別講義
				cr_lecture_all=null;
				ca_leading=processLeading(cr_leading.getCatalogue(),dict_leading); //卒論題目
				cr_leading=null;
				dict_leading=null;
			}
			ca_study=cr_study.getCatalogue(); //留学歴
			cr_study=null;
			ca_asa=cr_asa.getCatalogue(); //並行勤務
			cr_asa=null;
			ca_sa=cr_sa.getCatalogue(); //学術団体
			cr_sa=null;
			ca_ph=cr_ph.getCatalogue(); //役職歴
			cr_ph=null;
			// SA & PH
			for(EdbEID e : ca_sa.eidList())
				ca_sa_and_ph.add(e,ca_sa.lookup(e));
			for(EdbEID e : ca_ph.eidList())
				ca_sa_and_ph.add(e,ca_ph.lookup(e));
			ca_prize=cr_prize.getCatalogue(); //受賞歴
			cr_prize=null;
			ca_history_a=cr_history_a.getCatalogue(); //学歴・学位
			cr_history_a=null;
			if(ca_history_a!=null){
				// Walks a copy because entries are removed from the catalogue during the loop;
				// entries whose @.event has no datum are dropped.
				for(EdbEID e : new ArrayList<>(ca_history_a.eidList())){
					EdbTuple tuple=edb.getTuple(e);
					EdbTC tc=(tuple!=null?tuple.seek("@.event"):null);
					if(tc!=null && tc.hasDatum()) continue;
					ca_history_a.remove(e);
				}
			}
			ca_history_w=cr_history_w.getCatalogue(); //職歴
			cr_history_w=null;
			if(ca_history_w!=null){
				for(EdbEID e : new ArrayList<>(ca_history_w.eidList())){
					EdbTuple tuple=edb.getTuple(e);
					EdbTC tc=(tuple!=null?tuple.seek("@.event"):null);
					if(tc!=null && tc.hasDatum()) continue;
					ca_history_w.remove(e);
				}
			}
		}

		if(phase==2){
			has_teaching=false;
			if(!personage){
				// Any one of the three sources is enough to show the teaching section.
				if(ca_teaching!=null && ca_teaching.size()>0){ //教育担当事項
					has_teaching=true;
				}
				else if(dict_teaching.size()>0){ //兼担教員
					has_teaching=true;
				}
				else if(ca_lecture!=null && ca_lecture.size()>0){ //特別講義
					has_teaching=true;
				}
			}
			// Work history from dict_pa is built when no work-history catalogue exists, or always
			// when erd_new_professors is set.
			if(ca_history_w!=null && ca_history_w.size()>0){
				if(ErdCommon.erd_new_professors){
					pa_workhistory=makeWorkHistory(dict_pa);
				}
			}
			else{
				pa_workhistory=makeWorkHistory(dict_pa);
			}
			pa_degree=makeDegree(dict_pa); //学位番号
			if(personage){
				pa_retireddate=makeRetiredDate(dict_pa); //退官日
			}
		}
		if(phase==2){
			has_leading=false;
			if(!personage){
				if(ca_leading!=null && ca_leading.size()>0){ //卒業論文数
					has_leading=true;
				}
				else if(leading_bachelor+leading_master+leading_doctor>0){
					has_leading=true;
				}
			}
		}
		// Falls back to the local record when the university EDB has no such person; only fields
		// still unset are filled, so values found earlier win.
		if(phase==1){
			EdbPerson uperson=(ErdCommon.erdMgr)
				.getEDB_university()
				.getPerson(person.eid());
			if(uperson==null) uperson=person;
			
			if(birthdate==null){ //生年月日
				birthdate=uperson.getBirthday();
			}
			
			// These exact strings select the fallback portrait in phase 2, so this must run before
			// it.
			if(!TextUtility.textIsValid(sexString)){ //性別
				sexString=
					uperson.isMale()?"男性"
					:uperson.isFemale()?"女性":null;
			}
			if(!TextUtility.textIsValid(phone)){
				// Takes the first datum with a usable English value.
				for(EdbDatum d : uperson.iterable("@.phone")){ //「phone」値取得
				if(d!=null && d.EnglishIsUsable()){ //英語表記の場合
					phone=d.getEnglish(); //代入
					break;
				}
				}
			}
			if(!TextUtility.textIsValid(phone2)){
			for(EdbDatum d : uperson.iterable("@.phone2")){ //「phone2」値取得
				if(d!=null && d.EnglishIsUsable()){ //英語表記の場合
					phone2=d.getEnglish(); //代入
					break;
				}
			}
			}
			// The TreeSet keeps each IxdeVel id once, in sorted order.
			for(Logistics.Id id : uperson.getResearchmaps()){
				s_rmap_user_id.add(id.getLocalId(1));
			}
		}

		if(phase==0){
			// Slots line up by index with erd_person_work_list and are read back by the same index
			// in phase 2.
			cr_work=new CatalogueReader[ErdCommon.erd_person_work_list.size()];
			int i=0;
			for(ErdCommon.ErdPersonWork pw : ErdCommon.erd_person_work_list){
				if("article".equals(pw.getTableName())){
					cr_work[i]=getArticleByKind(pw.getKind());
				}
				else if("patent".equals(pw.getTableName())){
					cr_work[i]=getPatentByKind(pw.getKind());
				}
				i++;
			}

			portrait_thumbnail=person.eid()+".jpg"; //サムネイル拡張子追記
		}
		else if(phase==2){
			ca_work=new EdbCatalogue[ErdCommon.erd_person_work_list.size()];
			int i=0;
			has_work=false;
			for(ErdCommon.ErdPersonWork pw : ErdCommon.erd_person_work_list){
				EdbCatalogue ca=cr_work[i].getCatalogue();
				ca_work[i]=new EdbCatalogue();
				// 逆順に並べ替える
				for(int size=ca.size(),n=size-1;n>=0;--n){
					ca_work[i].add(ca.eid(n));
				}
				if(ca_work[i].size()>0){
					has_work=true;
				}
				++i;
			}
			cr_work=null;
		}

		if(phase==2){
			String picsrc=ErdCommon.erdMgr.getIconBrokenPortraitPath();
			String picdir=person.getXN()+"/"+person.eid();
			hasPortrait=false;
			boolean dummyPortrait=false; // 一時的につけたダミー画像フラグ
			int inc_x=0, inc_y=0;

			// The last non-omitted entry with a valid EID decides; one whose body is empty leaves
			// no portrait.
			for(EdbDatum e : person.iterable("@.portrait")){
				if(e.eidIsValid()){
					if(ErdCommon.erdMgr.isOmitted(e)) continue;
					portrait
						=ErdCommon.erdMgr.getEDB()
						.getTuple(EdbPicture.class,e); //顔写真
					if(portrait!=null
					   && !TextUtility.textIsValid(portrait.getBody()))
						portrait=null;
				}
			}
			// In the special edition a person with no recorded sex gets no fallback, yet is still
			// marked as a dummy.
			if(portrait==null){ //顔写真なし
				if(ErdCommon.erd_specialEdition){ // 特別編集の場合
					if("男性".equals(this.sexString)){
						portrait=ErdCommon.erdMgr.getEDB()
						.getTuple(EdbPicture.class,
							personage?
							EID_Personage_Male:EID_NoPortrait_Male); //「(N/A)Male」適用
					}
					if("女性".equals(this.sexString)){
						portrait=ErdCommon.erdMgr.getEDB()
						.getTuple(EdbPicture.class,
							personage?
							EID_Personage_Female:EID_NoPortrait_Female); //「(N/A)Female」適用
					}
				}
				else{ // マスク処理の場合
					portrait=ErdCommon.erdMgr.getEDB()
						.getTuple(EdbPicture.class,
							personage?
							EID_Personage_Male:EID_NoPortrait); //「(N/A)」適用
				}
				dummyPortrait=true; // 一時的につけたダミー画像
			}
			if(portrait!=null){ //顔写真あり
				int xsize=0, ysize=0;
				String mimetype=portrait.getMimeType(); //MIMETYPE取得
				portrait_name=null; //顔写真ファイル名初期化

				if("image/jpeg".equals(mimetype)) portrait_name="portrait.jpg"; //「jpg」ファイルの場合
				else if("image/png".equals(mimetype))  portrait_name="portrait.jpg"; //「png」ファイルの場合

				// Other MIME types write no file, and picsrc stays the broken-portrait icon.
				if(portrait_name!=null){
					// get image size
					Image image=Toolkit //AWTイメージ取得
						.getDefaultToolkit()
						.createImage(portrait.getDecodedBody()); //イメージオブジェクト作成
					if(image!=null){
						// Clears any pending interrupt so the sleeps below wait instead of
						// throwing at once.
						Thread.interrupted();
						xsize=image.getWidth(this); //「幅」サイズ取得
						ysize=image.getHeight(this); //「高」サイズ取得
						// 読み込み完了まで最大約10秒待つ
						for(int w=0;w<1000 && !pictureLoaded;++w){
							try{ Thread.sleep(10); }catch(InterruptedException e){}
						}
						xsize=image.getWidth(this); //「幅」サイズ代入
						ysize=image.getHeight(this); //「高」サイズ代入
					}

					picsrc=ErdCommon.erdMgr.getIconPath()
						+"/edb_erd."+person.eid(); //顔写真ファイル名作成
					hasPortrait=true; //顔写真あり
					 try{
						 FileOutputStream os=new FileOutputStream(new File(ErdCommon.erdMgr.getStoreDir(),picsrc)); //ファイル作成
						 os.write(portrait.getDecodedBody()); //書込
						 os.close(); //クローズ
						 // True only when the file was written and the picture is the person's
						 // own, not a fallback.
						 portrait_is_set=!dummyPortrait; //ダミー画像のフラグ
					}
					catch(IOException ex){
						System.err.println(ex); //エラー
					}

					// 画像の大きさから拡張する領域を決める
					if(xsize*4<ysize*3){ // 縦長の場合は、 横幅を縦幅*3/4に拡大
						inc_x=ysize*3/4-xsize;
						if(inc_x<0) inc_x=0;
					}
					else if(xsize*4>ysize*3){ // 横長の場合は、 縦幅を横幅*4/3に拡大
						inc_y=xsize*4/3-ysize;
						if(inc_y<0) inc_y=0;
					}
				}
			}
			makePictureFile(picsrc,picdir,
				portrait_thumbnail,
				inc_x/2,inc_x-inc_x/2,0,inc_y);
		}
	}
	
	abstract class CreateContentFunc {
		abstract EdbDoc.Content create(EdbPrint ep,EdbTuple tuple);
		abstract EdbDoc.Content create(EdbPrint ep,UDict dict);
		abstract EdbDoc.Content create(EdbPrint ep,RMJson.RM_BaseSet item);
	}
	/**
	 * Only tuples are rendered; dictionary and IxdeVel items give a blank.
	 */
	class CreateContent_Tuple extends CreateContentFunc {
		@Override EdbDoc.Content create(EdbPrint ep,EdbTuple tuple){
			return ep.createContent(tuple);
		}
		@Override EdbDoc.Content create(EdbPrint ep,UDict dict){
			return EdbDoc.Text.Blank;
		}
		@Override EdbDoc.Content create(EdbPrint ep,RMJson.RM_BaseSet item){
			return EdbDoc.Text.Blank;
		}
		CreateContent_Tuple(){super();}
	}
	
	private static final MLText mlt_Detail
		=new MLText("詳細","Detail");
	private static final MLText mlt_ShowDetail
		=new MLText("詳細を表示","Show Detail");
	private static final MLText mlt_Summary
		=new MLText("要約","Summary");
	private static final MLText mlt_Keyword
		=new MLText("キーワード","Keyword");

	private void erd_print_article_detail(EdbPrint ep,EdbArticle article){
		ep.print(erd_create_article_detail(ep,article));
	}

    /**
     * リストコンテントの生成
     *
     * @param ep       EdbPrint
     * @param list     リスト
     * @param pfunc    コンテント生成ルーチン
     * @param mode     コントロールモード
     * @param footnote 脚注
     * @param all      TeX出力で件数を制限しない
     * @return リスト情報のコンテント
     */
    private EdbDoc.Container erd_catalogue_create_in_table(EdbPrint ep,
                                                           Collection<? extends Object> list,
                                                           CreateContentFunc pfunc,
                                                           int mode,
                                                           EdbDoc.Content footnote,
                                                           boolean all) {
        EdbDoc.Container container = new EdbDoc.Container();
        int n = 1;
        // Bits of mode used for HTML: 1 ○ mark, 2 table width 100%, 4 "listing" class, 8 no 100%
        // width on the content cell, 16 no reference button, 32 row number, 64 tuple content
        // without a wrapping cell or article detail, 128 no ixdevel button. Any DML other than
        // HTML or TeX returns an empty container.
        if (ep.getDML().equals("HTML")) { // HTML-DML
            // An empty or null list in HTML gives an empty container, so the footnote is dropped
            // as well.
            if (list != null && list.size() > 0) {
                EdbDoc.Container table = EdbDoc.createTable(HTML.Style.Border_none).bgc("white");
                if ((mode & 2) != 0) // 表の幅を100%
                    table.add(HTML.Attr.Width_p100);
                if ((mode & 4) != 0) // "listing"
                    table.add(ErdCommon.HTML_class_listing);
                // Items of other types still get the mark and number cells and still advance n.
                for (Object obj : list) {
                    EdbDoc.Container tr = EdbDoc.createTableRow(EdbDoc.TextAlign.Top);
                    if (obj instanceof EdbTuple) {
                        // The row id "eid-" plus the EID lets a page anchor jump to this row.
                        tr.add(HTML.Attr.v_id("eid-" + ((EdbTuple) obj).eid().get()));
                    }
                    if ((mode & 1) != 0) // ○印
                        tr.add(EdbDoc.createCell("○", new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
                    if ((mode & 32) != 0) // 番号つけ
                        tr.add(EdbDoc.createCell(n + ".", new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
                    if (obj instanceof EdbTuple) {
                        EdbTuple tuple = (EdbTuple) obj;
                        if ((mode & 64) != 0) {
                            tr.add(pfunc.create(ep, tuple));
                        } else {
                            EdbDoc.Container td = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,
                                    ((mode & 8) != 0 ? null : HTML.Attr.Width_p100)});
                            td.add(pfunc.create(ep, tuple));
                            if (tuple.isArticle()) {
                                td.add(erd_create_article_detail(ep, (EdbArticle) tuple));
                            }
                            tr.add(td);
                        }
                        if ((mode & 16) == 0) {
                            tr.add(EdbDoc.createCell(HTML.createJavaScript("edb_ref_by_eid(" + tuple.eid().get() + ",'button2');"),
                                    new EdbDoc.AttributeSpi[]{ErdCommon.HTML_class_wideScreen}));
                        }
                    } else if (obj instanceof UDict) {
                        UDict ngram = (UDict) obj;
                        tr.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,
                                ((mode & 8) != 0 ? null : HTML.Attr.Width_p100)}).add(pfunc.create(ep, ngram)));
                    } else if (obj instanceof RMJson.RM_BaseSet) {
                        RMJson.RM_BaseSet bs = (RMJson.RM_BaseSet) obj;
                        tr.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,
                                (((mode & 8) != 0) ? null : HTML.Attr.Width_p100)}).add(pfunc.create(ep, bs)));
                        if ((mode & 128) == 0) {
                            EdbDoc.Container cell = EdbDoc.createCell();
                            String url = bs.getAtId();
                            if (TextUtility.textIsValid(url)) {
                                // The id names the API host, so it is rewritten to the public host
                                // that a browser can open in a new window.
                                url = url.replace("api.ixdevel.jp", "ixdevel.jp");
                                cell.delimit(EdbDoc.Text.NewLine).add(HTML.createInput_button(new EdbDoc.Text("ixdevel"),
                                        HTML.Attr.v_class("button2"),
                                        HTML.Attr.v_onclick("window.open('" + url + "', '_blank');")));
                            }
                            tr.add(cell);
                        }
                    }
                    table.add(tr);
                    n++;
                }
                container.add(table);
                if (footnote != null) {
                    container.add(EdbDoc.createParagraph(EdbDoc.TextSize.p90).addText("(").add(footnote).addText(")"));
                }
            }
        } else if (ep.getDML().equals("TeX")) {
            if (list != null && list.size() > 0) {
                for (Object obj : list) {
                    // Mask 33 is bits 1 and 32, so either the ○ mark or numbering gives a bullet
                    // in TeX, which shows no number.
                    if ((mode & 33) != 0) // ○印・番号つけ
                        container.add(new EdbDoc.RawText("\\BULLET{}"));
                    if (obj instanceof EdbTuple)
                        container.add(pfunc.create(ep, (EdbTuple) obj), new EdbDoc.RawText(" %\n"));
                    else if (obj instanceof UDict)
                        container.add(pfunc.create(ep, (UDict) obj), new EdbDoc.RawText(" %\n"));
                    else if (obj instanceof RMJson.RM_BaseSet)
                        container.add(pfunc.create(ep, (RMJson.RM_BaseSet) obj), new EdbDoc.RawText(" %\n"));
                    n++;
                    // TeX output stops after 1000 items unless all is true. n starts at 1 and is
                    // raised after each item, so it first exceeds 1000 right after the 1000th
                    // item. For a list of 1500 items, 1000 are printed and the rest is summarised
                    // as \他{500}. A list of exactly 1000 items prints in full with no summary.
                    if ((all == false) && n > 1000 && list.size() > 1000) {
                        container.add(new EdbDoc.RawText("\\他{" + (list.size() - 1000) + "}%\n"));
                        break;
                    }
                }
            } else {
                // In TeX an empty or null list still produces a marker, unlike in HTML.
                container.add(new EdbDoc.RawText("{\\NONE}"));
            }
        }
        return container;
    }

    /* 論文URLリスト */
    final SMValue s_DOIs = new SMValue();
    final SMValue s_PubMed_PMIDs = new SMValue();
    final SMValue s_CiNii_CRIDs = new SMValue();
    final SMValue s_scopus_eids = new SMValue();

    /**
     * Rendering an article also fills this person's state as a side effect. It records DOI, PMID,
     * CRID and Scopus ids when erd_ScopusMasterlist is set, recent Scopus articles, collaborators,
     * and the combined supervision and budget sets. The caller must render every article before
     * using those sets.
     */
    private EdbDoc.Content erd_create_article_detail(EdbPrint ep, EdbArticle article) {
        boolean japanese = !ep.languageIsEnglish();
        EdbDatum summary = EdbTC.getFirstDatum(article.seek("@.summary"));
        EdbTC keywords = article.seek("@.keyword");
        DOI doi = article.getDOI();
        PubMed.PMID pmid = article.getPMID();
        CiNii.CRID crid = article.getCRID();
        article.getWOS();
        Set<Scopus.ScopusArticleId> s_scopusIds = article.getScopusArticleIds();
        Logistics.Id repo_id = TUIR.retrieveArticleID(article.createLogisticsId());
        String repositoryid = (repo_id != null) ? repo_id.getLocalId(1) : null;

        EdbDoc.Container container = new EdbDoc.Container();

        MLText.ML ml = japanese ? MLText.JA : MLText.EN;

        EdbDoc.Container detailList = EdbDoc.createListing(EdbDoc.ListingType.Definition);
        // The summary term is added only when at least one language version is usable, so the list
        // never gets an empty entry.
        if (summary != null &&
                (summary.EnglishIsUsable() || summary.JapaneseIsUsable()))
            detailList.add(EdbDoc.createDefinitionTerm("(" + mlt_Summary.get(ml) + ")"),
                    EdbDoc.createDefinitionDescription(HTML.Style.TextIndent_1em).add(
                            ep.createContent(article, null, null, "@.summary", new EdbDoc.Text(", "), null, null, 0)));
        if (keywords != null && keywords.hasDatum())
            detailList.add(EdbDoc.createDefinitionTerm("(" + mlt_Keyword.get(ml) + ")"),
                    EdbDoc.createDefinitionDescription(HTML.Style.TextIndent_1em).
                            add(ep.createContent(article, null, null, "@.keyword", new EdbDoc.Text(" / "), null, null, 0)));
        if (TextUtility.textIsValid(repositoryid)) {
            detailList.add(EdbDoc.createDefinitionTerm("(" + TUIR.getName().get(ml) + ")"),
                    EdbDoc.createDefinitionDescription().add(new EdbDoc.Text("● Metadata: "),
                            new EdbDoc.Text(repositoryid).linkTo(ArticleID.getArticleURL(repo_id).get(ml),
                                    HTML.Attr.Target_blank,
                                    EdbDoc.TextWeight.Bold)
                    ));
        }
        if (Logistics.isValid(doi))
            detailList.add(EdbDoc.createDefinitionTerm("(" + new MLText("出版サイトへのリンク", "Link to Publication Site").get(ml) + ")"),
                    EdbDoc.createDefinitionDescription().add(new EdbDoc.Text("● Publication site (DOI): "), new EdbDoc.Text(doi.getLocalId(1)).linkTo(doi.createURL(), HTML.Attr.Target_blank, EdbDoc.TextWeight.Bold)));
        EdbDoc.Container searchSiteLinks = new EdbDoc.Container();
        if (Logistics.isValid(pmid)) searchSiteLinks.add(EdbDoc.createDefinitionDescription().add(new EdbDoc.Text("● PubMed @ National Institutes of Health, US National Library of Medicine (PMID): "), new EdbDoc.Text(pmid.getLocalId(1)).linkTo(pmid.createURL(), HTML.Attr.Target_blank, EdbDoc.TextWeight.Bold)));
        if (Logistics.isValid(crid)) searchSiteLinks.add(EdbDoc.createDefinitionDescription().add(new EdbDoc.Text("● CiNii @ " + new MLText("国立情報学研究所", "National Institute of Informatics").get(ml) + " (CRID): "), new EdbDoc.Text(crid.getLocalId(1)).linkTo(crid.createURL(), HTML.Attr.Target_blank, EdbDoc.TextWeight.Bold)));
        URL url = null;
        boolean linked = false;
        // Used only to build search URLs when no direct Scopus link exists.
        EdbExtDB_Scopus scopus = new EdbExtDB_Scopus(ErdCommon.erdMgr.getEDB());
        for (Scopus.ScopusArticleId scopusid : s_scopusIds) {
            if ((url = scopusid.createURL()) != null) {
                searchSiteLinks.add(EdbDoc.createDefinitionDescription().add(new EdbDoc.Text("● Summary page in Scopus @ Elsevier: "),
                        new EdbDoc.Text(scopusid.getLocalId(1)).linkTo(
                                url, HTML.Attr.Target_blank,
                                HTML.Attr.v_title("You must login to 'Scopus', before referring this link."), EdbDoc.TextWeight.Bold)));
                linked = true;
            }
        }
        // Scopus search links by PMID and DOI are offered only when no article id gave a direct
        // Scopus URL. Both search links may appear together.
        if (linked == false) {
            if (Logistics.isValid(pmid)) {
                if ((url = scopus.getSearchURL("PMID", pmid.getLocalId(1))) != null) {
                    searchSiteLinks.add(EdbDoc.createDefinitionDescription().add(new EdbDoc.Text("● Search Scopus @ Elsevier (PMID): "),
                            new EdbDoc.Text(pmid.getLocalId(1)).linkTo(
                                    url, HTML.Attr.Target_blank,
                                    HTML.Attr.v_title("You must login to 'Scopus', before referring this link."), EdbDoc.TextWeight.Bold)));
                }
            }
            if (Logistics.isValid(doi)) {
                if ((url = scopus.getSearchURL("DOI", doi.getLocalId(1))) != null) {
                    searchSiteLinks.add(EdbDoc.createDefinitionDescription().add(new EdbDoc.Text("● Search Scopus @ Elsevier (DOI): "),
                            new EdbDoc.Text(doi.getLocalId(1)).linkTo(
                                    url, HTML.Attr.Target_blank,
                                    HTML.Attr.v_title("You must login to 'Scopus', before referring this link."), EdbDoc.TextWeight.Bold)));
                }
            }
        }
        // The search-site term is added only when at least one link was found.
        if (searchSiteLinks.hasContent()) {
            detailList.add(EdbDoc.createDefinitionTerm("(" + new MLText("文献検索サイトへのリンク", "Link to Search Site for Scientific Articles").get(ml) + ")"), searchSiteLinks);
        }
        // The expander and the hidden division share the id "<eid>-summary". Both must change
        // together, or the button reveals nothing.
        if (detailList.hasContent())
            container.add(ErdPage.createBlockExpander(article.eid() + "-summary", mlt_Detail.get(ml),
                    mlt_ShowDetail.get(ml), "button1"),
                    new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_id(article.eid() + "-summary"),
                            HTML.Attr.Class_contents, HTML.Style.Display_none).add(detailList));

        // 外部ID
        ArrayList<EdbDoc.Container> l_externalLinks = new ArrayList<>();
        if (TextUtility.textIsValid(repositoryid)) {
            MLText.ML ml1 = japanese ? MLText.JA : MLText.EN;
            l_externalLinks.add(new EdbDoc.Container(new EdbDoc.Text(TUIR.getName().get(ml1) + ": "),
                    new EdbDoc.Text(repositoryid).
                            linkTo(ArticleID.getArticleURL(repo_id).get(ml1),
                                    HTML.Attr.Target_blank)));
        }
        if (Logistics.isValid(doi)) {
            l_externalLinks.add(new EdbDoc.Container(new EdbDoc.Text("DOI: "),
                    new EdbDoc.Text(doi.getLocalId(1)).linkTo(doi.createURL(),
                            HTML.Attr.Target_blank)));
            if (ErdCommon.erd_ScopusMasterlist)
                s_DOIs.add(doi.getLocalId(1));
        }
        if (Logistics.isValid(pmid)) {
            l_externalLinks.add(new EdbDoc.Container(new EdbDoc.Text("PubMed: "), new EdbDoc.Text(pmid.getLocalId(1)).linkTo(pmid.createURL(), HTML.Attr.Target_blank)));
            if (ErdCommon.erd_ScopusMasterlist)
                s_PubMed_PMIDs.add(pmid.getLocalId(1));
        }
        if (Logistics.isValid(crid)) {
            l_externalLinks.add(new EdbDoc.Container(new EdbDoc.Text("CiNii: "), new EdbDoc.Text(crid.getLocalId(1)).linkTo(crid.createURL(), HTML.Attr.Target_blank)));
            if (ErdCommon.erd_ScopusMasterlist)
                s_CiNii_CRIDs.add(crid.getLocalId(1));
        }
        if (s_scopusIds.isEmpty() == false) {
            URL url1 = null;
            new EdbExtDB_Scopus(ErdCommon.erdMgr.getEDB());
            for (Scopus.ScopusArticleId scopusid : s_scopusIds) {
                if ((url1 = scopusid.createURL()) != null) {
                    l_externalLinks.add(new EdbDoc.Container(new EdbDoc.Text("Elsevier: "),
                            new EdbDoc.Text("Scopus").linkTo(url1,
                                    HTML.Attr.Target_blank,
                                    HTML.Attr.v_title("You must login to 'Scopus', before referring this link."))));
                }
                if (ErdCommon.erd_ScopusMasterlist)
                    s_scopus_eids.add(scopusid.getLocalId(1));
            }
        }
        if (l_externalLinks.size() > 0) { // EID以外の外部ID
            EdbDoc.Container block = EdbDoc.createBlock(EdbDoc.TextSize.p95, EdbDoc.TextWeight.Bold);
            block.addText("(");
            int no = 0;
            for (EdbDoc.Container con : l_externalLinks) {
                // The separator goes before every entry except the first.
                if (no++ > 0) {
                    block.addText(", ").add(HTML.RawText.NBSpace).add(EdbDoc.Text.Space);
                }
                block.add(con);
            }
            block.addText(")");
            container.add(EdbDoc.Text.NewLine, block);
        }

        int no = 0;
        // The Scopus block is built only when WoS or Scopus results are loaded. It appears only
        // when tc_scopus is non-negative.
        if (ErdCommon.res_wos != null || ErdCommon.res_scopus != null) {
            ErdArticle am = ErdArticle.resolve(article);
            EdbDoc.Container list = EdbDoc.createListing(EdbDoc.ListingType.Definition);
            if (am.tc_scopus >= 0.0) {
                EdbDoc.Container dt = EdbDoc.createDefinitionTerm().bgc("#c0ffe0");
                if (am.jm_scopus != null) {
                    if (TextUtility.textIsValid(am.jm_scopus.title))
                        dt.add(EdbDoc.createBlock(am.jm_scopus.title, EdbDoc.TextShape.Italic));
                    if (TextUtility.textIsISSN(am.jm_scopus.issn))
                        dt.addText(" [ ").addText(am.jm_scopus.issn).addText(" ]");
                    if (am.jm_scopus.year > 0)
                        dt.addText(" @ " + am.jm_scopus.year);
                }
                list.add(dt);
                // Journal metrics show only when m_snip is non-negative. Each metric is then
                // printed only when it is strictly positive.
                if (am.jm_scopus != null && am.jm_scopus.m_snip >= 0.0) {
                    if (am.jm_scopus.m_citescore > 0.0) {
                        list.add(EdbDoc.createDefinitionDescription("CiteScore: ").add(EdbDoc.createBlock(TextUtility.textFromReal3g(3, am.jm_scopus.m_citescore), EdbDoc.TextWeight.Bold)));
                    }
                    if (am.jm_scopus.m_sjr > 0.0) {
                        list.add(EdbDoc.createDefinitionDescription("Scimago Journal Rank (SJR): ").add(EdbDoc.createBlock(TextUtility.textFromReal3g(3, am.jm_scopus.m_sjr), EdbDoc.TextWeight.Bold)));
                    }
                    if (am.jm_scopus.m_snip > 0.0) {
                        list.add(EdbDoc.createDefinitionDescription("Source Normalized Impact per Paper (SNIP): ").add(EdbDoc.createBlock(TextUtility.textFromReal3g(3, am.jm_scopus.m_snip), EdbDoc.TextWeight.Bold)));
                    }
                }
                // Zero digits for the raw count, three for the normalized value.
                list.add(EdbDoc.createDefinitionDescription("Times Cited: ").add(EdbDoc.createBlock(TextUtility.textFromReal3g(0, am.tc_scopus), EdbDoc.TextWeight.Bold)));
                list.add(EdbDoc.createDefinitionDescription("Normalized Times Cited: ").add(EdbDoc.createBlock(TextUtility.textFromReal3g(3, am.ntc_scopus), EdbDoc.TextWeight.Bold)));
                // 共同研究の種別
                switch (am.collaboration.get()) {
                    // Unlisted collaboration codes add no line.
                    case 309492:
                        list.add(EdbDoc.createDefinitionDescription("Collaboration: 国内共同研究"));
                        break;
                    case 309493:
                        list.add(EdbDoc.createDefinitionDescription("Collaboration: 国際共同研究"));
                        break;
                    case 309551:
                        list.add(EdbDoc.createDefinitionDescription("Collaboration: 徳島大学以外での国内共同研究"));
                        break;
                    case 309552:
                        list.add(EdbDoc.createDefinitionDescription("Collaboration: 徳島大学以外での国際共同研究"));
                        break;
                    default:
                        break;
                }
                if (ErdCommon.erdMgr.isRecent(article.getDate()) &&
                        availablePeriod != null &&
                        availablePeriod.isInner(article.getDate()))
                    s_recent_scopus_articles.add(article.eid());
            }
            if (list.hasContent())
                container.add(list);
        }
        //共同研究者探索
        boolean found_me = false;
        // Authors without a valid EID, or with no person available at the article date, are
        // skipped. Coauthors seen before this person reach s_collaboratorsL as well. If this
        // person is not among the authors at all, every coauthor goes there.
        for (EdbDatum datum : article.authors()) {
            if (datum.eidIsValid() == false)
                continue;
            ErdPerson p = ErdCommon.getAvailablePerson(datum, article.getDate());
            if (p == null)
                continue;
            if (p == this)
                found_me = true;
            else {
                s_collaborators.add(p);
                if (!found_me)
                    s_collaboratorsL.add(p);
            }
            // This also runs when p is this person, so the "2" sets hold this person's own entries
            // plus every coauthor's. A coauthor's entries are picked up only if that coauthor's
            // sets are already filled when this runs.
            s_leading_bachelor2.addAll(p.s_leading_bachelor);
            s_leading_master2.addAll(p.s_leading_master);
            s_leading_doctor2.addAll(p.s_leading_doctor);
            s_budget_incomes2.addAll(p.s_budget_incomes);
        }
        return container;
    }

	/**
	 * Dispatches each element by its runtime type to the matching create overload. A null or empty
	 * list gives an empty container. delimit runs before the type check, so an element of any
	 * other type gets a delimiter but no content.
	 */
	private EdbDoc.Content erd_catalogue_create_brief(EdbPrint ep,Collection<? extends Object> list,CreateContentFunc pfunc,EdbDoc.Content delim,boolean all){
		EdbDoc.Container container=new EdbDoc.Container();
		if(list!=null && list.size()>0){
			for(Object obj:list){
				container.delimit(delim);
				if(obj instanceof EdbTuple)
					container.add(pfunc.create(ep, (EdbTuple)obj));
				else if(obj instanceof UDict)
					container.add(pfunc.create(ep, (UDict)obj));
				else if(obj instanceof RMJson.RM_BaseSet)
					container.add(pfunc.create(ep, (RMJson.RM_BaseSet)obj));
			}
		}
		return(container);
	}

	////////////////////////////////////////////////////////////////////////////
	// information collecting
	////////////////////////////////////////////////////////////////////////////

	private EdbDoc.Content erd_person_work_create_all(EdbPrint ep){
		EdbDoc.Container container=new EdbDoc.Container();
		// push saves the print state, so the language forced here is undone by the pop at the end.
		ep.push();
		if(!ep.languageIsEnglish())
			ep.setLanguage(0);

		// i walks ca_work in step with erd_person_work_list. ca_work needs an entry per work kind,
		// and here each entry must be non-null.
		int i=0;
		for(ErdCommon.ErdPersonWork pw:ErdCommon.erd_person_work_list){
			if(ca_work[i].size()>0){
				// Only HTML and TeX produce output; any other DML yields an empty container.
				if(ep.getDML().equals("HTML")){
					container.add(
							EdbDoc.createHeading(4
									,pw.getCaption(!ep.languageIsEnglish())+":"
									,HTML.Attr.v_id(pw.getAnchor())
									),
							new EdbDoc.Container(EdbDoc.CT.Division
									,HTML.Attr.v_id("DATA:"+pw.getAnchor())
									)
							.add(erd_catalogue_create_in_table(ep
									,catalogueToTuples(ca_work[i])
									,new CreateContent_Tuple()
									,36
									,null
									,true
									)));
				}
				else if(ep.getDML().equals("TeX")){
					container.add(
							new EdbDoc.RawText("\\item[]---("+pw.getCaption(!ep.languageIsEnglish())+")---"),
							erd_catalogue_create_in_table(ep
									,catalogueToTuples(ca_work[i])
									,new CreateContent_Tuple()
									,5
									,null
									,true
									),
							new EdbDoc.RawText("%\n")
							);
				}
			}
			i++;
		}
		ep.pop();
		return(container);
	}


	/**
	 * -1 means not yet counted. The sum is cached on first call, so later changes to ca_work are
	 * not reflected.
	 */
	private int number_of_articles=-1;
	public int getNumberOfArticles(){
		if(number_of_articles<0){
			int num=0;
			int i=0;
			for(ErdCommon.ErdPersonWork pw:ErdCommon.erd_person_work_list){
				// Only tables named "article" count, and null catalogue entries are skipped.
				if("article".equals(pw.getTableName()) && ca_work[i]!=null){
					num+=ca_work[i].size();
				}
				i++;
			}
			number_of_articles=num;
		}
		return(number_of_articles);
	}

	// 著作件数
	private EdbDoc.Content erd_person_work_create_num(EdbPrint ep){
		EdbDoc.Container container=new EdbDoc.Container();
		ep.push();
		if(!ep.languageIsEnglish())
			ep.setLanguage(0);
		int i=0;
		for(ErdCommon.ErdPersonWork pw:ErdCommon.erd_person_work_list){
			if(ca_work[i].size()>0){
				// HTML emits nothing for counts; only TeX writes a \著作件数{caption}{n} entry per
				// non-empty kind.
				if(ep.getDML().equals("HTML")){

				}else if(ep.getDML().equals("TeX")){
					container.add(
							new EdbDoc.RawText("\\著作件数{"),
							new EdbDoc.Text(pw.getCaption(!ep.languageIsEnglish())),
							new EdbDoc.RawText("}{"+ca_work[i].size()+"}")
							);
				}
			}
			i++;
		}
		ep.pop();
		return(container);
	}

	/**
	 * Renders the catalogue as plain text with a fresh printer. Nothing precedes the first tuple
	 * and a newline comes before each later one. A null or empty catalogue gives "".
	 */
	private String erd_collect(EDB edb, EdbCatalogue ca,CreateContentFunc pfunc,int lang){
		boolean status=false;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		EdbPrint ep=EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, PLAIN.class, pw));
		// The lecture printer must be registered on this printer before anything is printed.
		erd_print_setup(ep);
		ep.setLanguage(lang);
		if(ca!=null && ca.size()>0){
			EdbDoc.Content dlmt=EdbDoc.Text.Blank;
			for(EdbEID eid:ca.eidList()){
				ep.print(dlmt);
				ep.print(pfunc.create(ep,edb.getTuple(eid)));
				dlmt=EdbDoc.Text.NewLine;
			}
			status=true;
		}
		pw.flush();
		pw.close();
		return(sw.toString());
	}

	private String erd_collect(EDB edb,EdbTuple tp,CreateContentFunc pfunc,int lang){
		StringWriter sw=new StringWriter();
		PrintWriter pw=new PrintWriter(sw);
		EdbPrint ep=EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, PLAIN.class, pw));
		erd_print_setup(ep);
		ep.setLanguage(lang);
		ep.print(pfunc.create(ep,tp));
		pw.flush();
		pw.close();
		return(sw.toString());
	}
	private String erd_collect(EDB edb,Collection<UDict> list,CreateContentFunc pfunc,int lang){
		boolean status=false;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		EdbPrint ep=EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, PLAIN.class, pw));
		erd_print_setup(ep);
		ep.setLanguage(lang);
		if(list!=null && list.size()>0){
			// Joins entries with "\n" only between them, so three dicts give "a\nb\nc".
			String dlmt="";
			for(UDict dict:list){
				ep.print(new EdbDoc.Text(dlmt));
				ep.print(pfunc.create(ep,dict));
				dlmt="\n";
			}
			status=true;
		}
		return(sw.toString());
	}
	private String erd_collect(EDB edb,UDict dict,CreateContentFunc pfunc,int lang){
		boolean status=false;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		EdbPrint ep=EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, PLAIN.class, pw));
		erd_print_setup(ep);
		ep.setLanguage(lang);
		ep.print(pfunc.create(ep,dict));
		return(sw.toString());
	}

	static final EdbDoc.Container TR_template=EdbDoc.createTableRow(new HTML.Attr("align", "left"), new HTML.Attr("valign", "top"));
	static final String BGC_ProfessorEmeritus="#004C71";
	static final String BGC_ExecutiveStaff="#003399"; //r,g,b =0,0x33,0x99
	static final String BGC_Professor="#4477DD";
	static final String BGC_Teacher="#66DDDD";
	static final String BGC_Retired="#e0e0e0";
	static final String BGC_Other="#f0f0f0";

	/**
	 * English HTML shows only name_en. Japanese HTML shows name_ja, the reading in full-width
	 * parentheses, then name_en on a new line. TeX defines all three macros whatever the language.
	 */
	private EdbDoc.Content createName(EdbPrint ep){
		EdbDoc.Container container=new EdbDoc.Container();
		if(ep.getDML().equals("HTML")){
			if(ep.languageIsEnglish()){
				container.add(
						EdbDoc.createDefinitionTerm(HTML.Attr.v_id("profile.name")).add(new EdbDoc.Text("Name")),
						EdbDoc.createDefinitionDescription(HTML.Attr.v_id("DATA:profile.name"), EdbDoc.TextWeight.Bold).add(
								new EdbDoc.Text(name_en)
								)
						);
			}else{
				container.add(
						EdbDoc.createDefinitionTerm(HTML.Attr.v_id("profile.name")).add(new EdbDoc.Text("氏名")),
						EdbDoc.createDefinitionDescription(HTML.Attr.v_id("DATA:profile.name"), EdbDoc.TextWeight.Bold).add(
								new EdbDoc.Text(name_ja),
								EdbDoc.Text.Space,
								EdbDoc.createBlock("（ "+name_pr+" ）", EdbDoc.TextSize.p90),
								EdbDoc.Text.NewLine,
								new EdbDoc.Text(name_en)
								)
						);
			}
		}else if(ep.getDML().equals("TeX")){
			container.add(
					new EdbDoc.RawText("\\DEF{名前:日}{"),
					new EdbDoc.Text(name_ja),
					new EdbDoc.RawText("}%\n")
					,new EdbDoc.RawText("\\DEF{名前:読}{"),
					new EdbDoc.Text(name_pr),
					new EdbDoc.RawText("}%\n")
					,new EdbDoc.RawText("\\DEF{名前:英}{"),
					new EdbDoc.Text(name_en),
					new EdbDoc.RawText("}%\n")
					);
		}
		return(container);
	}

/**
 * 学位の正式名称を印刷します。
 *
 */
	public static class ErdPrintOfficialNameOfDegree extends STANDARD{
		/**
		 * Appends the conferrer and the date, each in its own parentheses, after the standard
		 * text, as in "X (conferrer) (date)".
		 */
		@Override protected EdbDoc.Content epCreate(EdbDatum datum){
			return(new EdbDoc.Container(super.epCreate(datum),
						ep.createContent(datum.getTuple(), datum,
								new EdbDoc.Text(" ("),null,
								"@.conferrer",
								new EdbDoc.Text(", "),
								new EdbDoc.Text(")"),null,2),
						ep.createContent(datum.getTuple(), datum,
								new EdbDoc.Text(" ("),null,
								"@.date",
								new EdbDoc.Text(", "),
								new EdbDoc.Text(")"),null,2)
						));
		}
	}
/**
 * 講義担当情報を印刷します。
 *
 */
	public static class ErdPrintLecture extends CAPTION{
		/**
		 * A null tuple or one without @.name prints blank rather than failing.
		 */
		@Override protected EdbDoc.Content epCreate(EdbTuple tuple){
			if(tuple==null)
				return(EdbDoc.Text.Blank);
			EdbTC
				tc=tuple.seek("@.name");
			if(tc==null)
				return(EdbDoc.Text.Blank);
			return(ep.createContent(tc));
		}
	}
	/**
	 * Makes "lecture" tuples print through ErdPrintLecture under the CAPTION style.
	 */
	static void erd_print_setup(EdbPrint ep){
		ep.addXNSpi("CAPTION","lecture",ErdPrintLecture.class);
	}

	/**
	 * lecture must not be null. Only the first course entry with a valid EID and an existing tuple
	 * is used, since the method returns inside the loop. With none, the container is empty.
	 */
	private EdbDoc.Content create_lecture(EdbPrint ep,EdbTuple lecture){
		EdbDoc.Container container=new EdbDoc.Container();
		lecture_list: for(EdbDatum datum: lecture.iterable("@.course")){
			if(!datum.eidIsValid())
				continue lecture_list;
			EdbTuple program=edb.getTuple(datum);
			if(program==null)
				continue lecture_list;
			boolean printed=false;
			program_list: for(EdbDatum program_datum: program.iterable("@.course")){
				if(!program_datum.eidIsValid())
					continue program_list;
				ErdCommon.ErdLectureCourseToName lc2n;
				if((lc2n=ErdCommon.ht_erd_lecture_course_to_name.get(program_datum.eid()))!=null){
					container.add(
							new EdbDoc.RawText(" ("),
							new EdbDoc.Text(lc2n.getName(!ep.languageIsEnglish())),
							new EdbDoc.RawText(")")
							);
					printed=true;
				}
				// Only the program's first valid course is looked up; later ones are ignored.
				break program_list;
			}
			// Without a mapped name, the program's own @.course list is printed instead.
			if(!printed){
				container.add(ep.createContent(program," (",null,"@.course",", ",")",null,0));
				printed=true;
			}
			return(container);
		}
		return(container);
	}

	class CreateContent_Teaching extends CreateContentFunc {
		/**
		 * Lectures print their bold name followed by the course from create_lecture. Other
		 * teachings print the subject, then resolve the course through up to two levels of
		 * @.course links. Failing that, they use the first valid subject as a lecture.
		 */
		EdbDoc.Content create(EdbPrint ep,EdbTuple teaching){
			EdbDoc.Container container=new EdbDoc.Container();
			boolean printed=false;
			if(teaching.getXN().equals("lecture")){
				ep.push();
				EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(teaching,null,null,"@.name",new EdbDoc.Text(", "),null,null,2);
				// Bold is applied only in HTML; other DMLs get null added.
				container.add(ep.createContent(tcp).add(ep.getDML().equals("HTML") ? EdbDoc.TextWeight.Bold : null));
				ep.pop();
				container.add(create_lecture(ep, teaching));
			}else{
				ep.push();
				EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(teaching,null,null,"@.subject",new EdbDoc.Text(", "),null,null,2);
				container.add(ep.createContent(tcp).add(ep.getDML().equals("HTML") ? EdbDoc.TextWeight.Bold : null));
				ep.pop();
				program_list: for(EdbDatum program_datum: teaching.iterable("@.course")){
					if(!program_datum.eidIsValid())
						continue program_list;
					ErdCommon.ErdLectureCourseToName lc2n;
					if((lc2n=ErdCommon.ht_erd_lecture_course_to_name.get(program_datum.eid()))!=null){
						container.add(EdbDoc.createBlock(EdbDoc.TextWeight.Normal).add(
								new EdbDoc.RawText(" ("),
								new EdbDoc.Text(lc2n.getName(!ep.languageIsEnglish())),
								new EdbDoc.RawText(")")
								));
						printed=true;
					}else{
						// Not mapped directly, so the linked tuple's first valid @.course is tried
						// once.
						EdbTuple course=edb.getTuple(program_datum);
						if(course!=null){
							course_list: for(EdbDatum course_datum: course.iterable("@.course")){
								if(!course_datum.eidIsValid())
									continue course_list;
								if((lc2n=ErdCommon.ht_erd_lecture_course_to_name.get(course_datum.eid()))!=null){
									container.add(EdbDoc.createBlock(EdbDoc.TextWeight.Normal).add(
											new EdbDoc.RawText(" ("),
											new EdbDoc.Text(lc2n.getName(!ep.languageIsEnglish())),
											new EdbDoc.RawText(")")
											));
									printed=true;
								}
								break course_list;
							}
						}
					}
					// Neither level gave a name, so the raw @.course list is printed.
					if(!printed){
						container.add(ep.createContent(teaching," (",null,"@.course",", ",")",null,0));
						printed=true;
					}
					break program_list;
				}
				// Reached only when no @.course entry had a valid EID.
				if(!printed){
					subject_list: for(EdbDatum datum:teaching.iterable("@.subject")){
						if(!datum.eidIsValid())
							continue subject_list;
						EdbTuple lecture=edb.getTuple(datum);
						container.add(create_lecture(ep, lecture));
						break subject_list;
					}
				}
			}
			return(container);
		}
		/**
		 * A null dict or one without a name gives an empty container. English prefers NAME_en and
		 * falls back to NAME.
		 */
		EdbDoc.Content create(EdbPrint ep,UDict dict){
			EdbDoc.Container container=new EdbDoc.Container();
			if(dict==null) return(container);
			String
				name=null;
			if(ep.languageIsEnglish())
				name=dict.getText("NAME_en",null);
			if(name==null)
				name=dict.getText("NAME",null);
			if(name==null)
				return(container);
			container.add(new EdbDoc.Text(name).add(EdbDoc.TextWeight.Bold));
			String
				faculty=dict.getText("FACULTY",null);
			if(faculty!=null){
				ErdCommon.ErdLectureFacultyToName lf2n;
				if((lf2n=ErdCommon.ht_erd_lecture_faculty_to_name.get(faculty))!=null){
					String
						course=lf2n.getName(!ep.languageIsEnglish());
					container.add(EdbDoc.createBlock(EdbDoc.TextWeight.Normal).add(
							new EdbDoc.RawText(" ("),
							new EdbDoc.Text(course),
							new EdbDoc.RawText(")")
							));
				}else
					if(!"ダミー学部".equals(faculty))
						System.err.println(faculty);
			}
			return(container);
		}
		EdbDoc.Content create(EdbPrint ep,RMJson.RM_BaseSet rm){ return(EdbDoc.Text.Blank); };
	}

	//////////////////////////////////////////////////////////////////////////////
	class CreateContent_Study1 extends CreateContentFunc {
		boolean withSummary=false;
		CreateContent_Study1(boolean ws){ super(); withSummary=ws; }
		/**
		 * Prints the bold @.field, followed by @.summary when withSummary is set.
		 */
		EdbDoc.Content create(EdbPrint ep,EdbTuple study){
			EdbDoc.Container container=new EdbDoc.Container();
			ep.push();
			EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(study,null,null,"@.field",new EdbDoc.Text(", "),null,null,2);
			container.add(ep.createContent(tcp).add(EdbDoc.TextWeight.Bold));
			if(withSummary)
				container.add(ep.createContent(new EdbPrint.TCPrint(study,null,null,"@.summary",new EdbDoc.Text(", "),null,null,2)));
			ep.pop();
			return(container);
		}
		EdbDoc.Content create(EdbPrint ep,UDict study){ return(EdbDoc.Text.Blank); }
		/**
		 * Only research areas produce text; other ixdevel records print blank.
		 */
		EdbDoc.Content create(EdbPrint ep,RMJson.RM_BaseSet rm){
			if(!(rm instanceof Ixdevel_definition.RM_ResearchArea))
				return(EdbDoc.Text.Blank);
			Ixdevel_definition.RM_ResearchArea
				area=(Ixdevel_definition.RM_ResearchArea)rm;
			EdbDoc.Container
				container=new EdbDoc.Container();
			StringBuilder
				sb=new StringBuilder();
			MLText
				mlt=area.discipline.getMLText();
			// The result is the discipline followed by the research field in brackets. A space is
			// inserted only when the discipline gave text, e.g. "A [B]", or "[B]" alone.
			if(!ep.languageIsEnglish()){
				if(mlt!=null && mlt.isValid()){
					String
						ja=mlt2JaEn(mlt);
					sb.append(ja);
				}
				mlt=area.research_field.getMLText();
				if(mlt!=null && mlt.isValid()){
					String
						ja=mlt2JaEn(mlt);
					if(TextUtility.textIsValid(ja))
						sb.append(TextUtility.textIsValid(sb) ? " " : "").append("["+ja+"]");
				}
			}else{
				// English uses the EN part directly instead of mlt2JaEn.
				if(mlt!=null && mlt.isValid()){
					String
						en=mlt.get(MLText.EN);
					sb.append(en);
				}
				mlt=area.research_field.getMLText();
				if(mlt!=null && mlt.isValid()){
					String
						en=mlt.get(MLText.EN);
					if(TextUtility.textIsValid(en))
						sb.append(TextUtility.textIsValid(sb) ? " " : "").append("["+en+"]");
				}
			}
			if(TextUtility.textIsValid(sb))
				container.add(new EdbDoc.Text(sb).add(EdbDoc.TextWeight.Bold));
			return(container);
		}
	}
	/**
	 * Same as CreateContent_Study1 without summary, and never bold.
	 */
	class CreateContent_Study1_noBold extends CreateContentFunc {
		CreateContent_Study1_noBold(){ super(); }
		EdbDoc.Content create(EdbPrint ep,EdbTuple study){
			EdbDoc.Container container=new EdbDoc.Container();
			ep.push();
			EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(study,null,null,"@.field",new EdbDoc.Text(", "),null,null,2);
			container.add(ep.createContent(tcp));
			ep.pop();
			return(container);
		}
		EdbDoc.Content create(EdbPrint ep,UDict study){ return(EdbDoc.Text.Blank); }
		EdbDoc.Content create(EdbPrint ep,RMJson.RM_BaseSet rm){
			if(!(rm instanceof Ixdevel_definition.RM_ResearchArea))
				return(EdbDoc.Text.Blank);
			Ixdevel_definition.RM_ResearchArea
				area=(Ixdevel_definition.RM_ResearchArea)rm;
			EdbDoc.Container
				container=new EdbDoc.Container();
			StringBuilder
				sb=new StringBuilder();
			MLText
				mlt=area.discipline.getMLText();
			if(!ep.languageIsEnglish()){
				if(mlt!=null && mlt.isValid()){
					String
						ja=mlt2JaEn(mlt);
					sb.append(ja);
				}
				mlt=area.research_field.getMLText();
				if(mlt!=null && mlt.isValid()){
					String
						ja=mlt2JaEn(mlt);
					if(TextUtility.textIsValid(ja))
						sb.append(TextUtility.textIsValid(sb) ? " " : "").append("["+ja+"]");
				}
			}else{
				if(mlt!=null && mlt.isValid()){
					String
						en=mlt.get(MLText.EN);
					sb.append(en);
				}
				mlt=area.research_field.getMLText();
				if(mlt!=null && mlt.isValid()){
					String
						en=mlt.get(MLText.EN);
					if(TextUtility.textIsValid(en))
						sb.append(TextUtility.textIsValid(sb) ? " " : "").append("["+en+"]");
				}
			}
			if(TextUtility.textIsValid(sb))
				container.add(new EdbDoc.Text(sb));
			return(container);
		}
	}
	class CreateContent_Study2 extends CreateContentFunc{
		boolean withSummary=false;
		CreateContent_Study2(boolean ws){
			super();
			withSummary=ws;
		}
		@Override
		EdbDoc.Content create(EdbPrint ep, EdbTuple study){
			EdbDoc.Container container=new EdbDoc.Container();
			// Only HTML can append the summary. An unknown DML gets an empty container.
			if(ep.getDML().equals("HTML")){
				container.add(ep.createContent(study, null, null, "@.theme", ", ", null, null, 0));
				ep.push();{
					EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(study, new EdbDoc.Text(" ("), null, "@.keyword", new EdbDoc.Text(", "), new EdbDoc.Text(")"), null, 0);
					container.add(ep.createContent(tcp));
					if(withSummary){
						container.add(ep.createContent(new EdbPrint.TCPrint(study, new EdbDoc.Text(" ("), null, "@.summary", new EdbDoc.Text(", "), new EdbDoc.Text(")"), null, 0)));
					}
				}ep.pop();
			}else if(ep.getDML().equals("TeX")){
				container.add(ep.createContent(study, null, null, "@.theme", ", ", null, null, 0));
				ep.push();{
					// With TeX, each keyword goes into a \KEYWORD{} macro. The " (" opener and ")"
					// closer wrap the whole list.
					EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(study, new EdbDoc.RawText(" (\\KEYWORD{"), new EdbDoc.RawText("\\KEYWORD{"), "@.keyword", new EdbDoc.RawText("}, "), new EdbDoc.RawText("})"), null, 0);
					container.add(ep.createContent(tcp));
				}ep.pop();
			}else if(ep.getDML().equals("PLAIN")){
				container.add(ep.createContent(study, null, null, "@.theme", ", ", null, null, 0));
				ep.push();{
					EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(study, new EdbDoc.Text(" ("), null, "@.keyword", new EdbDoc.Text(", "), new EdbDoc.Text(")"), null, 0);
					container.add(ep.createContent(tcp));
				}ep.pop();
			}
			return container;
		}
		EdbDoc.Content create(EdbPrint ep, UDict dict){
			return EdbDoc.Text.Blank;
		}
		EdbDoc.Content create(EdbPrint ep, RMJson.RM_BaseSet item){
			return EdbDoc.Text.Blank;
		}
	}
	
	class CreateContent_ASA extends CreateContentFunc{
		CreateContent_ASA(){
			super();
		}
		@Override
		EdbDoc.Content create(EdbPrint ep, EdbTuple asa){
			EdbDoc.Container container=new EdbDoc.Container();
			boolean isHTML= ep.getDML().equals("HTML");
			boolean isTeX= ep.getDML().equals("TeX");
			ep.push();{
				ep.setAnyTime(true);
				if(isTeX){
					// TeX output has the form \項目II{society}{posts}. The RawText braces here, at
					// the "}{" and at the closing "}" must stay in this order.
					container.add(new EdbDoc.RawText("\\項目II{"));
				}
				ep.push();{
					EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(asa, null, null, "@.academicsociety", new EdbDoc.Text(", "), null, null, 2);
					container.add(ep.createContent(tcp).add(isHTML ? EdbDoc.TextWeight.Bold : null));
				}ep.pop();
				if(isTeX){
					container.add(new EdbDoc.RawText("}{"));
				}
				EdbPrint.TCPrint tcp0=new EdbPrint.TCPrint(asa, new EdbDoc.Text(" ["), null, "@.period", new EdbDoc.Text(", "), new EdbDoc.Text("]"), null, 2);
				// The period print is nested inside the post print, so each post carries its own "
				// [period]".
				EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(asa, null, new EdbDoc.Text(" ("), null, "@.post", new EdbPrint.TCPrint[]{tcp0}, new EdbDoc.Text(", "), new EdbDoc.Text(")"), null, 0);
				container.add(ep.createContent(tcp));
				if(isTeX){
					container.add(new EdbDoc.RawText("}"));
				}
			}ep.pop();
			return container;
		}
		EdbDoc.Content create(EdbPrint ep, UDict dict){
			return EdbDoc.Text.Blank;
		}
		EdbDoc.Content create(EdbPrint ep, RMJson.RM_BaseSet item){
			return EdbDoc.Text.Blank;
		}
	}
	
	class CreateContent_SAandPH extends CreateContentFunc{
		CreateContent_SAandPH(){
			super();
		}
		@Override
		EdbDoc.Content create(EdbPrint ep, EdbTuple tuple){
			EdbDoc.Container container=new EdbDoc.Container();
			boolean isHTML= ep.getDML().equals("HTML");
			boolean isTeX= ep.getDML().equals("TeX");
			ep.push();{
				if(isTeX){
					container.add(new EdbDoc.RawText("\\項目II{"));
				}
				ep.setAnyTime(true);
				// Only the sa table and the posthistory table are rendered. A tuple from any other
				// table adds only the TeX braces.
				if(tuple.getTable().eid().equals(ErdCommon.erd_table_sa.table.eid())){
					ep.push();{
						EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(tuple, null, null, "@.organization", new EdbDoc.Text(", "), null, null, 2);
						container.add(ep.createContent(tcp).add(EdbDoc.TextWeight.Bold));
					}ep.pop();
					if(isTeX){
						container.add(new EdbDoc.RawText("}{"));
					}
					EdbPrint.TCPrint tcp0=new EdbPrint.TCPrint(tuple, new EdbDoc.Text(" ["), null, "@.period", new EdbDoc.Text(", "), new EdbDoc.Text("]"), null, 2);
					EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(tuple, null, new EdbDoc.Text(" ("), null, "@.post", new EdbPrint.TCPrint[]{tcp0}, new EdbDoc.Text(", "), new EdbDoc.Text(")"), null, 0);
					container.add(ep.createContent(tcp));
				}else if(tuple.getTable().eid().equals(ErdCommon.erd_table_posthistory.table.eid())){
					ep.push();{
						EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(tuple, null, null, "@.post", new EdbDoc.Text(", "), null, null, 0);
						container.add(ep.createContent(tcp).add(isHTML ? EdbDoc.TextWeight.Bold : null));
					}ep.pop();
					if(isTeX){
						container.add(new EdbDoc.RawText("}{"));
					}
					container.add(ep.createContent(tuple, " (", null, "@.period", ", ", ")", null, 0));
				}
				if(isTeX){
					container.add(new EdbDoc.RawText("}"));
				}
			}ep.pop();
			return container;
		}
		EdbDoc.Content create(EdbPrint ep, UDict dict){
			return EdbDoc.Text.Blank;
		}
		EdbDoc.Content create(EdbPrint ep, RMJson.RM_BaseSet item){
			return EdbDoc.Text.Blank;
		}
	}
	
	class CreateContent_Prize extends CreateContentFunc{
		CreateContent_Prize(){
			super();
		}
		@Override
		EdbDoc.Content create(EdbPrint ep, EdbTuple prize){
			EdbDoc.Container container=new EdbDoc.Container();
			if(ep.getDML().equals("HTML")){
				// In HTML the date is followed by ", ". TeX and PLAIN only get the space that
				// comes before the name.
				container.add(ep.createContent(prize, null, null, "@.date", ", ", ", ", null, 2));
			}else if(ep.getDML().equals("TeX")){
				container.add(ep.createContent(prize, null, null, "@.date", ", ", null, null, 2));
			}else if(ep.getDML().equals("PLAIN")){
				container.add(ep.createContent(prize, null, null, "@.date", ", ", null, null, 2));
			}
			ep.push();{
				EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(prize, EdbDoc.Text.Space, null, "@.name", new EdbDoc.Text(", "), null, null, 0);
				container.add(ep.createContent(tcp).add(ep.getDML().equals("HTML") ? EdbDoc.TextWeight.Bold : null));
			}ep.pop();
			container.add(ep.createContent(prize, " (", null, "@.awarder", ", ", ")", null, 0));
			return container;
		}
		EdbDoc.Content create(EdbPrint ep, UDict dict){
			return EdbDoc.Text.Blank;
		}
		@Override
		EdbDoc.Content create(EdbPrint ep, RMJson.RM_BaseSet item){
			return EdbDoc.Text.Blank;
		}
	}
	
	class CreateContent_History extends CreateContentFunc{
		CreateContent_History(){
			super();
		}
		@Override
		EdbDoc.Content create(EdbPrint ep, EdbTuple history){
			EdbDoc.Container container=new EdbDoc.Container();
			EdbTC tc=history.seek("@.date");
			if(ep.getDML().equals("HTML")){
				EdbDatum datum;
				// The date cells are filled only when a first datum exists and EnglishIsValid()
				// holds. Otherwise "????." placeholders keep the HTML row at three cells: year,
				// month and event.
				if(tc!=null && (datum=tc.getFirstDatum())!=null && datum.EnglishIsValid()){
					EdbDate ymd=datum.getDate();
					container.add(EdbDoc.createCell(ymd.year()+"."));
					// A month below 10 is padded with two non-breaking spaces. This lines it up
					// with two-digit months in the right-aligned cell.
					if(ymd.month()<10){
						container.add(EdbDoc.createCell(new EdbDoc.Container(HTML.RawText.NBSpace,HTML.RawText.NBSpace,new EdbDoc.Text(ymd.month()+".")), new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
					}else{
						container.add(EdbDoc.createCell(new StringBuilder().append(ymd.month()).append(".").toString(), new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
					}
				}else{
					container.add(EdbDoc.createCell("????."));
					container.add(EdbDoc.createCell("??.", new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
				}
				container.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,HTML.Attr.Width_p100}).add(ep.createContent(history, null, null, "@.event", ", ", null, null, 2)));
			}else if(ep.getDML().equals("TeX")){
				// A TeX row has the form \履歴{date}{event}. The trailing "%" ends the line without
				// adding TeX whitespace.
				container.add(new EdbDoc.RawText("\t\\履歴{"));
				EdbDatum datum;
				if(tc!=null && (datum=tc.getFirstDatum())!=null && datum.EnglishIsValid()){
					EdbDate ymd=datum.getDate();
					container.add(new EdbDoc.RawText(ymd.year()+".{\\EdbZSp}"+ymd.month()+"."));
				}else{
					container.add(new EdbDoc.RawText("????.{\\EdbZSp}??."));
				}
				container.add(new EdbDoc.RawText("}{"));
				container.add(ep.createContent(history, null, null, "@.event", ", ", null, null, 2));
				container.add(new EdbDoc.RawText("}%\n"));
			}
			return container;
		}
		EdbDoc.Content create(EdbPrint ep, UDict dict){
			EdbDoc.Container container=new EdbDoc.Container();
			WorkHistory wh=new WorkHistory(dict);
			EdbDate date=wh.getFrom();
			EdbDate to=wh.getTo();
			String event=wh.getEvent(ep.languageIsJapanese());
			if(ep.getDML().equals("HTML")){
				if(date.isUsable()){
					container.add(EdbDoc.createCell(date.year()+"."));
					if(date.month()<10){
						container.add(EdbDoc.createCell(new EdbDoc.Container(HTML.RawText.NBSpace,HTML.RawText.NBSpace,new EdbDoc.Text(date.month()+".")), new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
					}else{
						container.add(EdbDoc.createCell(new StringBuilder().append(date.month()).append(".").toString(), new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
					}
				}else{
					// An undated entry keeps its three cells. The year cell is blank and the month
					// cell holds a wave dash.
					container.add(EdbDoc.BlankCell);
					container.add(EdbDoc.createCell("\u301c", new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
				}
				EdbDoc.Container td=EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,HTML.Attr.Width_p100});
				if(ep.languageIsEnglish() && !TextUtility.textIsEnglish(event)){ // 英語モードで英語でない文字列は警告付き
					td.add(ep.createWarning(new EdbDoc.Text(event)));
				}else{
					td.add(new EdbDoc.Text(event));
				}
				if(to.isUsable()){
					// A usable end date is appended as " (-YYYY.M.)", for example " (-2015.3.)".
					td.add(new EdbDoc.RawText(" (-"), new EdbDoc.Text(to.year()+"."+to.month()+"."), new EdbDoc.RawText(")"));
				}
				container.add(td);
			}else if(ep.getDML().equals("TeX")){ // ########-TeX-########
				container.add(new EdbDoc.RawText("\t\\履歴{"));
				if(date.isUsable()){
					container.add(new EdbDoc.RawText(date.year()+".{\\EdbZSp}"+date.month()+"."));
				}else{
					container.add(new EdbDoc.RawText("????.{\\EdbZSp}??."));
				}
				container.add(new EdbDoc.RawText("}{"));
				container.add(new EdbDoc.Text(event));
				if(to.isUsable()){
					container.add(new EdbDoc.RawText(" (-"), new EdbDoc.Text(to.year()+"."+to.month()+"."), new EdbDoc.RawText(")"));
				}
				container.add(new EdbDoc.RawText("}%\n"));
				// ########-TeX-########
			}
			return container;
		}
		EdbDoc.Content create(EdbPrint ep, RMJson.RM_BaseSet item){
			// Only RM_Education items are rendered. Any other ixdevel item yields
			// EdbDoc.Text.Blank.
			if(item instanceof Ixdevel_definition.RM_Education){
				Ixdevel_definition.RM_Education education=(Ixdevel_definition.RM_Education)item;
				EdbDoc.Container container=new EdbDoc.Container();
				// This placeholder is used when the source date is not valid.
				EdbDate from_date=new EdbDate(0);
				if(education.from_date.isValid()){
					// Dashes are removed and the value is zero-padded to 8 digits. "2010-04"
					// becomes "20100400" and "2010" becomes "20100000", so a missing month or day
					// reads as 00.
					from_date=new EdbDate((education.from_date.get().replaceAll(Pattern.quote("-"), "")+"00000000").substring(0,8));
				}
				EdbDate to_date=new EdbDate(0);
				if(education.to_date.isValid()){
					to_date=new EdbDate((education.to_date.get().replaceAll(Pattern.quote("-"), "")+"00000000").substring(0,8));
				}
				StringBuilder event=new StringBuilder();
				{
					// Japanese goes from broad to narrow: affiliation, department, course. English
					// runs the reverse way with commas. A separator is added only when the text is
					// already non-empty, so the result never starts with one.
					if(!ep.languageIsEnglish()){ // 日本語
						event.append(education.affiliation.getMLText().get(MLText.JA));
						MLText mlt=education.department.getMLText();
						if(mlt.isValid()){
							if(TextUtility.textIsValid(event)){
								event.append(" ");
							}
							event.append(mlt.get(MLText.JA));
						}
						mlt=education.course.getMLText();
						if(mlt.isValid()){
							if(TextUtility.textIsValid(event)){
								event.append(" ");
							}
							event.append(mlt.get(MLText.JA));
						}
						if(to_date.isUsable()){
							if(TextUtility.textIsValid(event)){
								event.append(" ");
							}
							event.append("( - ").append(to_date.year()+".");
							int month=to_date.month();
							// A padded month can be 00, so only 1 to 12 is printed. A single-digit
							// month gets a leading space, for example " 4.".
							if(1<=month && month <=12){
								event.append(((month<10)? " ":"")+month+".");
							}
							event.append(")");
						}
						mlt=education.note.getMLText();
						if(mlt.isValid()){
							if(TextUtility.textIsValid(event)){
								event.append(" ");
							}
							event.append("("+mlt.get(MLText.JA)+")");
						}
					}else{ // English
						event.append(education.course.getMLText().get(MLText.EN));
						MLText mlt=education.department.getMLText();
						if(mlt.isValid()){
							if(TextUtility.textIsValid(event)){
								event.append(", ");
							}
							event.append(mlt.get(MLText.EN));
						}
						mlt=education.affiliation.getMLText();
						if(mlt.isValid()){
							if(TextUtility.textIsValid(event)){
								event.append(", ");
							}
							event.append(mlt.get(MLText.EN));
						}
						if(to_date.isUsable()){
							if(TextUtility.textIsValid(event)){
								event.append(" ");
							}
							event.append("( - ").append(to_date.year()+".");
							int month=to_date.month();
							if(1<=month && month <=12){
								event.append(((month<10)? " ":"")+month+".");
							}
							event.append(")");
						}
						mlt=education.note.getMLText();
						if(mlt.isValid()){
							if(TextUtility.textIsValid(event)){
								event.append(" ");
							}
							event.append("("+mlt.get(MLText.EN)+")");
						}
					}
				}
				
				if(ep.getDML().equals("HTML")){
					if(from_date.isUsable()){
						container.add(EdbDoc.createCell(from_date.year()+"."));
						int month=from_date.month();
						// Months 1 to 9 get padded, and 10 to 12 are printed as they are. Any
						// other month, such as 00 from padding, leaves a blank cell so the row
						// still has three cells.
						if(0<month && month<10){
							container.add(EdbDoc.createCell(new EdbDoc.Container(HTML.RawText.NBSpace,HTML.RawText.NBSpace,new EdbDoc.Text(month+".")), new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
						}else if(0<month && month <=12){
							container.add(EdbDoc.createCell(new StringBuilder().append(month).append(".").toString(), new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
						}else{
							container.add(EdbDoc.BlankCell);
						}
					}else{
						container.add(EdbDoc.createCell("????."));
						container.add(EdbDoc.createCell("??.", new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
					}
					container.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,HTML.Attr.Width_p100}).add(new EdbDoc.Text(event)));
				}else if(ep.getDML().equals("TeX")){ // ########-TeX-########
					container.add(new EdbDoc.RawText("\t\\履歴{"));
					if(from_date.isUsable()){
						container.add(new EdbDoc.RawText(from_date.year()+".{\\EdbZSp}"+from_date.month()+"."));
					}else{
						container.add(new EdbDoc.RawText("????.{\\EdbZSp}??."));
					}
					container.add(new EdbDoc.RawText("}{"));
					/////////////////////////////
					container.add(new EdbDoc.Text(event));
					/////////////////////////////
					container.add(new EdbDoc.RawText("}%\n"));
					// ########-TeX-########
				}
				return container;
			}else{
				return EdbDoc.Text.Blank;
			}
		}
	}
	
	class CreateContent_RetiredDate extends CreateContentFunc{
		CreateContent_RetiredDate(){
			super();
		}
		@Override
		EdbDoc.Content create(EdbPrint ep, EdbTuple hisotry){
			// Only UDict input is rendered here. Tuples yield EdbDoc.Text.Blank.
			return EdbDoc.Text.Blank;
		}
		@Override
		EdbDoc.Content create(EdbPrint ep, UDict dict){
			EdbDoc.Container container=new EdbDoc.Container();
			// DATE is split on "-" and needs at least three parts. Otherwise the result is an
			// empty container. "2020-3-31" gives 2020, 3 and 31, and any parts after the third are
			// ignored.
			String s=dict.getText(new UPath("DATE"), null);
			if(!TextUtility.textIsValid(s)){
				return container;
			}
			String ymd[]=s.split("-");
			if(ymd.length<3){
				return container;
			}
			EdbDate date=new EdbDate(TextUtility.textToInteger(ymd[0]),TextUtility.textToInteger(ymd[1]),TextUtility.textToInteger(ymd[2]));
			if(ep.getDML().equals("HTML")){
				if(date.isUsable()){
					container.add(new EdbDoc.RawText(date.year()+"."));
					// Month and day below 10 get two non-breaking spaces each, so they line up
					// with two-digit values.
					if(date.month()<10){
						container.add(HTML.RawText.NBSpace, HTML.RawText.NBSpace);
					}
					container.add(new EdbDoc.RawText(date.month()+"."));
					if(date.day()<10){
						container.add(HTML.RawText.NBSpace, HTML.RawText.NBSpace);
					}
					container.add(new EdbDoc.RawText(""+date.day()));
				}else{
					container.add(new EdbDoc.RawText("〜"));
				}
			}else if(ep.getDML().equals("TeX")){ // ########-TeX-########
				if(date.isUsable()){
					container.add(new EdbDoc.RawText(date.year()+".{\\EdbZSp}"+date.month()+".{\\EdbZSp}"+date.day()));
				}else{
					container.add(new EdbDoc.RawText("????.{\\EdbZSp}??.??"));
				}
				// ########-TeX-########
			}
			return container;
		}
		EdbDoc.Content create(EdbPrint ep, RMJson.RM_BaseSet item){
			return EdbDoc.Text.Blank;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	
	String titleToBackgroundColor(EdbTuple title){
		// Starting from EdbEID.NULL keeps eid non-null when title is null.
		EdbEID eid=EdbEID.NULL;
		if(title!=null){
			eid=title.eid();
		}
		if(eid.equals(74016)){
			return BGC_ProfessorEmeritus;
		}
		if(!isPresent()){
			if(professorEmeritusDate!=null){
				return BGC_ProfessorEmeritus; // 名誉教授
			}
			return BGC_Retired; // 現在在籍していない
		}
		eid=person.getTitle(ErdCommon.erd_presentDate);
		if((!eid.isValid()) && title!=null){ // 現在の職名が無ければ引数の職名で判定
			eid=title.eid();
		}
		if(!eid.isValid()){ // 職名が未定
			return BGC_Other;
		}
		for(int e:new int[]{
			10045,
			104093,
			143817,
			176537,
			289837,
			331810,
		}){
			if(eid.equals(e)){
				return BGC_Professor;
			}
		}
		if(edb.titleIsExecutiveStaff(eid)){
			return BGC_ExecutiveStaff;
		}
		if(edb.titleIsTeacher(eid)){
			return BGC_Teacher;
		}
		return BGC_Other;
	}
	
	public EdbDoc.Content createLinkToPageBriefProfile (ErdPage page,int mode,boolean japanese,EdbTuple title,double percent, EdbEID ref_org) {
		EdbPrint ep=page.getHTML(japanese);
		String dirprefix="";
		// Relative prefix from the page's depth to the site root, applied to every link and image
		// path below: depth 2 gives "../../", depth 1 gives "../", anything else none.
		if (page.getDepth()==2) {
			dirprefix="../../";
		}else if (page.getDepth()==1) {
			dirprefix="../";
		} else {
			dirprefix="";
		}
		//////////////////////////////////////////////////////////////////////////////////////////////////
		// Entity
		
		ep.push();
		{
			ep.addXNSpi(ep.getStyle(), "person.birthday", ErdPrintBirthday.class);
			ep.addTypeSpi(ep.getStyle(), "EMAIL", ErdPrintEMail.class);
			ep.addTypeSpi(ep.getStyle(), "PHONE", ErdPrintPhone.class);
			ep.addXNSpi("CAPTION", "lecture", ErdPrintLecture.class);
			ErdCommon.erdMgr.isTeacher(person);
			EdbDoc.Container container=new EdbDoc.Container();
			EdbDoc.Container cell,row;
			EdbDoc.Container con;
			cell=EdbDoc.createCell(1,2,EdbDoc.TextSize.p120,
					new HTML.Style("padding-left", "10px"), // 左マージン.
					EdbDoc.TextAlign.Middle
					);
			con=new EdbDoc.Container();
			// A name shown in parentheses marks someone no longer present.
			if (isPresent()) con.add(new EdbDoc.Text(myProfilePage.getTitle(japanese))); // 在職者の場合
			else con.add(
					new EdbDoc.RawText(ErdCommon.BILINGUAL(japanese,"（","(")),
					new EdbDoc.Text(myProfilePage.getTitle(japanese)),
					new EdbDoc.RawText(ErdCommon.BILINGUAL(japanese,"）",")"))); // 退職者の場合はカッコ付で
			// Mode bits: 0x20 makes the name bold, 2 shows the portrait, 8 lists affiliations.
			if ((mode&0x20)!=0) con=con.add(EdbDoc.TextWeight.Bold);
			con.add(EdbDoc.TextSize.p150);
			con=con.linkTo(dirprefix+myProfilePage.getPathHTML(japanese));
			cell.add(con);
			// A negative percent means no share is shown and nothing is scaled.
			if (percent>=0) {
				cell.add(EdbDoc.createBlock(EdbDoc.TextSize.p90).addText(" ("+TextUtility.textFromReal(1,percent)+"%)"));
			}
			cell.add(new EdbDoc.Text(" / "));
			EdbDoc.Container block=EdbDoc.createBlock(EdbDoc.TextWeight.Bold);
			if (title!=null) {
					// For this title EID, when an emeritus date is known, the title text comes
					// from ProfessorEmeritus instead of the title's own name.
					if (title.eid().equals(74016)&&professorEmeritusDate!=null) {
						block.add(new EdbDoc.Text(ProfessorEmeritus.getTitle(person, professorEmeritusDate, japanese)));
					}else{
						block.add(ep.createContent(title, "@.name"));
					}
			} else if (professorEmeritusDate!=null) {
				block.add(new EdbDoc.Text(ProfessorEmeritus.getTitle(null, null, japanese)));
			} else if (!isPresent()) {
				block.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"（退職）","(Retired)")));
			} else {
				block.add(ep.createContent(person,null,null,"@.title",", ",null,null,0));
			}
			cell.add(block);
			// The participant type is added only for a valid reference organization that has a
			// name for it.
			if(ref_org.isValid()) {
				MLText mlt=getParticipantTypeMLName(ref_org);
				if (mlt!=null) cell.add(new EdbDoc.Text(" / "),new EdbDoc.Text(mlt.get(japanese?MLText.JA:MLText.EN)).add(EdbDoc.TextWeight.Bold));
			}
			
			//詳細ページへのリンクボタン
			cell.add(HTML.RawText.NBSpace,HTML.RawText.NBSpace,HTML.RawText.NBSpace);
			cell.add(EdbDoc.createBlock(EdbDoc.TextSize.p80).add(new EdbDoc.Text("["),new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"詳細","Detail")).linkTo(dirprefix+myProfilePage.getPathHTML(japanese)),new EdbDoc.Text("]")));
			row=EdbDoc.createTableRow(EdbDoc.TextAlign.Top)
					.add(cell)
					.add(
							new HTML.Style("border-top","solid 2px"),
							new HTML.Style("border-left","solid 10px"),
							new HTML.Style("border-color",titleToBackgroundColor(title)));
			// The row's text size grows with percent: 40 gives "140%", 0 gives "100%".
			if (percent>=0) row=row.add(new EdbDoc.TextSize(((int)(percent+100))+"%"));
			container.add(row);
			
			
			EdbDoc.Container table;
			
			EdbDoc.Container tr0=EdbDoc.createTableRow(new HTML.Attr("valign","top"));

			// col1
			cell=EdbDoc.createCell(
					HTML.Attr.v_width("96"),
					new HTML.Attr("align","right"));
			if ((mode&2)!=0) {
				int w=96;
				int h=128;
				if (percent>=0) {
					// Negative percent keeps the 96x128 portrait. Otherwise it scales from half
					// size at 0 to full size at 100; percent 40 gives a factor of 0.7, so 67x89.
					w=(int)(w* ((50+(percent/2)) /100));
					h=(int)(h* ((50+(percent/2)) /100));
				}
				EdbDoc.Container img=null;
				// Without a thumbnail, the placeholder image with alt "N/A" is shown at the same
				// size.
				if (TextUtility.textIsValid(portrait_thumbnail)) {
					img=EdbDoc.createImage(dirprefix+ErdCommon.erdMgr.getIconPath()+"/"+portrait_thumbnail, HTML.Attr.v_alt("Portrait"));
				} else {
					img=EdbDoc.createImage(dirprefix+ErdCommon.erdMgr.getIconBrokenPortraitPath(), HTML.Attr.v_alt("N/A"));
				}
				img.add(HTML.Attr.v_width(""+w),HTML.Attr.v_height(""+h),HTML.Style.Border_none);
				cell.add(img.linkTo(dirprefix+myProfilePage.getPathHTML(japanese)));
			}
			tr0.add(cell);

			// col2
			cell=EdbDoc.createCell();
			if ((mode&8)!=0) {
				EdbDoc.Container block1=EdbDoc.createBlock(EdbDoc.TextSize.p95);
				HashSet<EdbEID> s_aff_printed=new HashSet<EdbEID>();
				int size;
				for (EdbDatum d : person.iterable("@.affiliation")) {
					// The count is taken before any skip, so a line break goes only between
					// printed affiliations, never before the first.
					size=s_aff_printed.size();
					if (!d.eidIsValid()) continue;
					// 一覧に載せる所属のみ
					if (!ErdCommon.erdMgr.tobeListing(d)) continue;
					EdbTuple otuple=edb.getTuple(d);
					if (otuple==null) continue;
					if (!ErdPage.exists(otuple)) continue;
					if (size>0) block1.add(EdbDoc.Text.NewLine,EdbDoc.RawText.NewLine);
					block1
								.add(ErdOrganization.erd_organization_create_upper(ep,page,otuple.eid())
								.add(EdbDoc.TextWeight.Bold)
						);
					s_aff_printed.add(otuple.eid());
				}
				// Catalogue affiliations come after those from the person record.
				if (ca_affiliate!=null && ca_affiliate.size()>0) {
					for (EdbEID aeid : ca_affiliate.eidList()) {
						EdbOrganization otuple=edb.getOrganization(aeid);
						size=s_aff_printed.size();
						// Catalogue affiliations already printed from "@.affiliation" are skipped,
						// so each organization appears once.
						if(s_aff_printed.contains(otuple.eid()))continue;
						if (size>0) block1.add(EdbDoc.Text.NewLine,EdbDoc.RawText.NewLine);
						block1
									.add(ErdOrganization.erd_organization_create_upper(ep,page,otuple.eid())
									.add(EdbDoc.TextWeight.Bold)
							);
						s_aff_printed.add(otuple.eid());
					}
				}
				cell.add(block1);
			}
			table=EdbDoc.createTable(
					new HTML.Attr("border","1"),
					HTML.Attr.Width_p100
					,ErdCommon.HTML_class_briefProfile);
			// Cell templates are likewise used only through duplicate().
			EdbDoc.Container TH1_template=EdbDoc.createCell(EdbDoc.CellType.Header,EdbDoc.Attribute.NoWrap);
			EdbDoc.Container TD2_template=EdbDoc.createCell(HTML.Attr.v_width("90%"),EdbDoc.TextWeight.Bold);

			// 学位
			table.add(TR_template.duplicate().add(
					TH1_template.duplicate()
					.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"学位(又は称号)","Academic Degree")+":"))
				,
					TD2_template.duplicate()
					.add(createDegree_BriefContent(ep))
			));

			// 生年月日
			if(ErdCommon.erd_specialEdition) {
				table.add(TR_template.duplicate().add(
						TH1_template.duplicate()
						.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"生年月日","Date of Birth")+":"))
					,
						TD2_template.duplicate()
						.add(erd_create_person_brief_birthday(ep,"", birthdate, 1))
				));
			}

			// 性別
			if (ErdCommon.erd_specialEdition) {
				table.add(TR_template.duplicate().add(
						TH1_template.duplicate().add(
								new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"性別","Sex")+":"))
							,
							TD2_template.duplicate()
							.add(erd_create_person_brief_sex(ep, "", sexString, 2))
					));
			}

			// 専門分野
			table.add(TR_template.duplicate().add(
					TH1_template.duplicate()
					.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"専門分野","Field of Study")+":"))
				,
					TD2_template.duplicate()
					.add(erd_catalogue_create_brief(ep,
						(ca_study!=null && ca_study.size()>0) ?
								catalogueToTuples(ca_study):
								getIxdevelItems(Ixdevel_definition.rmap_ResearchAreas),
								new CreateContent_Study1_noBold(),
								new EdbDoc.Text(", "),true)))
			);

			// The lecture row is left out when personage is set.
			if (!personage) {
				row=TR_template.duplicate();
				EdbDoc.Container th1=TH1_template.duplicate().add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"担当授業科目","Lecture")+":"));
				EdbDoc.Container td2=TD2_template.duplicate().add(EdbDoc.TextSize.p95);
				// Lecture sources are tried in order: teaching catalogue, teaching dictionary,
				// then lecture catalogue. Only the first with entries is shown.
				if (ca_teaching!=null && ca_teaching.size()>0) {
					row.add(th1,td2.add(erd_catalogue_create_brief(ep,		// 担当授業科目
							catalogueToTuples(ca_teaching), new CreateContent_Teaching(),new EdbDoc.Text(", "),true)));
				} else if (dict_teaching.size()>0) {
					row.add(th1,td2.add(erd_catalogue_create_brief(ep,		// 担当授業科目
								dict_teaching.values(), new CreateContent_Teaching(),new EdbDoc.Text(", "),true)));
				} else if (ca_lecture!=null && ca_lecture.size()>0) {
					row.add(th1,td2.add(erd_catalogue_create_brief(ep,
							catalogueToTuples(ca_lecture), new CreateContent_Teaching(),new EdbDoc.Text(", "),true)));
				}
				table.add(row);
			}
			table.add(TR_template.duplicate().add(TH1_template.duplicate().add(
					new EdbDoc.Text(ErdCommon.BILINGUAL(
							japanese,
							"研究テーマ",
							"Subject of Study")
					+":")),
					TD2_template.duplicate().add(EdbDoc.TextSize.p95)
						.add(erd_catalogue_create_brief(
						ep,
						catalogueToTuples(ca_study),
						new CreateContent_Study2(false),
						new EdbDoc.Text(", "),true)))
				);
			cell.add(table);
			tr0.add(cell);
			container.add(tr0);
			ep.pop();
			return container;
		}
	}

	int num_academic_backgrounds=0;
	int num_studies=0;
	private static final String DataSet_Name="dataset";

  /**
   * The mode bits select the parts. 0x02 is the portrait card, 0x04 the title line, 0x20 a bold
   * name and 0x10 table cells. In the non-portrait form, 0x40 adds degrees, 0x0100 curricula, 0x08
   * affiliation and 0x80 study fields. 0x01 adds the listing wrapper, but only without 0x10.
   * ref_org must not be null when 0x04 is set.
   */
  EdbDoc.Container linktoPage(ErdPage page, int mode, boolean japanese,EdbEID ref_org) {
    EdbPrint ep = page.getHTML(japanese);

    String dirprefix  = "";
    EdbDoc.Container container=new EdbDoc.Container();
    // Links are written relative to the page. Depth 2 gets "../../", depth 1 gets "../", and any
    // other depth gets no prefix.
    if (page.getDepth() == 2) {
      dirprefix = "../../";
    } else if (page.getDepth() == 1) {
      dirprefix = "../";
    } else {
      dirprefix = "";
    }

    if ((mode & 0x02) != 0) {
      EdbDoc.Container img =null;
      if (TextUtility.textIsValid(portrait_thumbnail)) {
	img=EdbDoc.createImage(dirprefix + ErdCommon.erdMgr.getIconPath() + "/" + portrait_thumbnail,
		        HTML.Attr.v_alt("Portrait"));
      }else{
	img=EdbDoc.createImage(  dirprefix + ErdCommon.erdMgr.getIconBrokenPortraitPath(),
			HTML.Attr.v_alt("N/A"));
      }
      img.add(HTML.Attr.v_width("96"),HTML.Attr.v_height("128"),HTML.Style.Border_none,HTML.Style.Display_inlineBlock);
      EdbDoc.Content con=new EdbDoc.Text(myProfilePage.getTitle(japanese));
      // A person who is not present has the name wrapped in brackets, full-width in Japanese.
      // Bolding is applied after this, so the brackets are bold too.
      if(!this.isPresent()){
	con=new EdbDoc.Container(
			  new EdbDoc.RawText(ErdCommon.BILINGUAL(japanese, "（", "(")),
			  con,
			  new EdbDoc.RawText(ErdCommon.BILINGUAL(japanese, "）", ")")));
      }
      if((mode&0x20)!=0)con=EdbDoc.createBlock(EdbDoc.TextWeight.Bold).add(con);
      container.add(
	  new EdbDoc.Container(
	      img,
	      EdbDoc.Text.NewLine,
	      con
	      ).linkTo(dirprefix + myProfilePage.getPathHTML(japanese))
      );
      if((mode&0x04)!=0){
	// The title line prefers the emeritus title, then a retired mark, then the registered titles.
	if(this.professorEmeritusDate!=null){
	  container.add(	    EdbDoc.Text.NewLine,
	      EdbDoc.createBlock(HTML.Attr.v_class("ptitle")).
		  addText(ProfessorEmeritus.getTitle(person, null, japanese))
	      );
	}else if(!this.isPresent()){
	  container.add(	    EdbDoc.Text.NewLine,
	      new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "（退職）", "(Retired)"))
	      );
	}else{
	  container.add(EdbDoc.Text.NewLine,
			  EdbDoc.createBlock(HTML.Attr.v_class("ptitle")).add(
			      ep.createContent(person, "", null, "@.title", ", ", "", null, 0))
	      );
	}
	if(ref_org.isValid()){
	  MLText mlt=getParticipantTypeMLName(ref_org);
	  if(mlt!=null){
	    container.add(
			  EdbDoc.Text.NewLine,
			  new EdbDoc.Text(mlt.get(japanese ? MLText.JA : MLText.EN)).add(HTML.Attr.v_class("ptitle"))
		);
	  }
	}
      }
    } else {
      EdbDoc.Content delimiter=new EdbDoc.RawText(" : ");
      EdbDoc.Content con=new EdbDoc.Text(myProfilePage.getTitle(japanese));
      if(!this.isPresent()){
	con=new EdbDoc.Container(
			  new EdbDoc.RawText(ErdCommon.BILINGUAL(japanese, "（", "(")),
			  con,
			  new EdbDoc.RawText(ErdCommon.BILINGUAL(japanese, "）", ")")));
      }
      if((mode&0x20)!=0)con=EdbDoc.createBlock(EdbDoc.TextWeight.Bold).add(con);
      con=new EdbDoc.Container(con).linkTo(dirprefix + myProfilePage.getPathHTML(japanese));
      if((mode&0x10)!=0)con=EdbDoc.createCell(con);
      container.add(con);
      if((mode&0x04)!=0){
	EdbDoc.Container con2=new EdbDoc.Container();
	if(this.professorEmeritusDate!=null){
	  con2.add(new EdbDoc.Text(ProfessorEmeritus.getTitle(person, null, japanese)));
	}else if(!this.isPresent()){
	  con2.add(
	      new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "（退職）", "(Retired)"))
	      );
	}else{
	  con2.add(ep.createContent(person,  null, null, "@.title", ", ", null, null, 0));
	}
	if(ref_org.isValid()){
	  MLText mlt=getParticipantTypeMLName(ref_org);
	  if(mlt!=null){
	    con2.add(new EdbDoc.Text(" / "),
			    new EdbDoc.Text(mlt.get(japanese ? MLText.JA : MLText.EN)));
	  }
	}
	if((mode&0x10)!=0)container.add(EdbDoc.createCell(con2));
	else container.add(delimiter,con2);
      }
      if((mode&0x40)!=0){
	EdbDoc.Content con2=null;
	if(ErdCommon.erd_specialEdition){
	  // push/pop keeps the degree printer override limited to this one rendering. Degrees
	  // elsewhere on the page keep the style's normal printer.
	  ep.push();
	  ep.addXNSpi(ep.getStyle(), "person.officialnameofdegree", ErdPrintOfficialNameOfDegree.class);
	  con2=createDegree_BriefContent(ep);
	  ep.pop();
	}else{
	  con2=createDegree_BriefContent(ep);
	}
	if((mode&0x10)!=0)container.add(EdbDoc.createCell(con2));
	else container.add(delimiter,con2);
      }
      if((mode&0x0100)!=0){
	EdbDoc.Container con2=new EdbDoc.Container();
	for(CoreFaculties.ParticipantCurriculum pc: getParticipantCurriculums()){
	  if(con2.hasContent())con2.add(EdbDoc.Text.NewLine);
	  String path=ErdPage.relativePathToLink(page,edb.getOrganization(pc.curriculumInfo.eid_dept),ErdCommon.mlt_TeacherIndexHTMLPage.get(japanese ? MLText.JA : MLText.EN));
	  con2.add(new EdbDoc.Text(pc.curriculumInfo.mlt_name.get(japanese?MLText.ML.JA:MLText.ML.EN)).linkTo(path),
		  new EdbDoc.Text(" ("),new EdbDoc.Text(pc.mlt_type.get(japanese?MLText.ML.JA:MLText.ML.EN)),new EdbDoc.Text(")"));
	}
	// Outside table cells the curriculum list is flattened to plain text, so its links are
	// dropped.
	if((mode&0x10)!=0)container.add(EdbDoc.createCell(con2));
	else container.add(delimiter,new EdbDoc.Text(con2.collectText(null)));
      }
      if((mode&0x08)!=0){
	if(this.professorEmeritusDate!=null){
	  con =new EdbDoc.Text(ProfessorEmeritus.getTitle(person, null, japanese));
	}else if(personage){
	  con=null;
	}else{
	  con = ep.createContent(person, "", null, "@.affiliation", " / ", null, "", 0);
	}
	if((mode&0x10)!=0)container.add(EdbDoc.createCell( con ));
	else container.add(delimiter,con);
      }
      if((mode&0x80)!=0){
	if(this.professorEmeritusDate!=null){
	  con =new EdbDoc.Text(ProfessorEmeritus.getTitle(person, null, japanese));
	}else if(personage){
	  con=null;
	}else{
	  // Registered study entries win. Research areas from Ixdevel are used only when there are
	  // none.
	  con=erd_catalogue_create_brief(ep,ca_study!=null&&ca_study.size()>0?
			catalogueToTuples(ca_study):getIxdevelItems(Ixdevel_definition.rmap_ResearchAreas), 
			new CreateContent_Study2(false), new EdbDoc.Text(", "), true);
	}
	if((mode&0x10)!=0)container.add(EdbDoc.createCell( con ));
	else container.add(delimiter,con);
      }
    }
    // The listing wrapper applies only outside cell mode. Cells must stay direct children of the
    // row.
    if((mode&0x10)==0)
    if ((mode & 1) != 0) { // listing
      container=new EdbDoc.Container().add(ErdCommon.HTML_class_listing).add(container);
    }
    return container;
  }

  /**
   * With HTML and no datum, only prefix+postfix is written, without the "not registered" text. TeX
   * always emits \DEF{prefix}{...}, and \NONE is the fallback. Other DMLs yield an empty
   * container.
   */
  private EdbDoc.Content erd_create_person_brief_column(EdbPrint ep, EdbTuple tuple, String prefix, String dprefix, String xn, String dpostfix, String postfix, int alert)
  {
    EdbDoc.Container container = new EdbDoc.Container();
    EdbTC tc = tuple.seek(xn);
    if (ep.getDML().equals("HTML")) {
      if (tc == null || tc.hasDatum() == false) {
	container.add(new EdbDoc.RawText(prefix + postfix));
	return container;
      }
      String substitute = prefix + "( <i>not registered</i> )" + postfix;
      container.add(ep.createContent(tuple, prefix, dprefix, xn, dpostfix, postfix, substitute, alert));
    } else if (ep.getDML().equals("TeX")) {
      String pre = "";
      String post = "";
      if (tc != null && tc.hasDatum()) {
	pre = "\\DEF{" + prefix + "}{";
	post = postfix + "}%\n";
      } else {
	pre = "\\DEF{" + prefix + "}{";
	post = postfix + "}%\n";
      }
      String substitute = pre + "{\\NONE}" + post;
      container.add(ep.createContent(tuple, pre, dprefix, xn, dpostfix, post, substitute, alert));
    }
    return container;
  }

  private EdbDoc.Content erd_create_person_column(EdbPrint ep, EdbTuple tuple, String prefix, String id, String dprefix, String xn, String dpostfix, int alert)
  {
    EdbDoc.Container container = new EdbDoc.Container();
    EdbTC tc = tuple.seek(xn);
    if (ep.getDML().equals("HTML")) {
      // The term gets the id and the description gets "DATA:"+id, so both can be addressed
      // separately. A blank id sets no id at all.
      container.add(EdbDoc.createDefinitionTerm((TextUtility.textIsValid(id) ? HTML.Attr.v_id(id) : null)).
		      add(new EdbDoc.RawText(prefix)));
      EdbDoc.Content con=null;
      // With no datum, con stays null and the description is left empty.
      if (tc != null && tc.hasDatum()) {
	String substitute = "( <i>not registered</i> )";
	con = ep.createContent(tuple, "", dprefix, xn, dpostfix, "", substitute, alert);
      }
      container.add(EdbDoc.createDefinitionDescription((TextUtility.textIsValid(id) ? HTML.Attr.v_id("DATA:" + id) : null)).add(con));
    } else if (ep.getDML().equals("TeX")) {
      String pre = "";
      String post = "";
      if (tc != null && tc.hasDatum()) {
	pre = "\\DEF{" + prefix + "}{";
	post = "}%\n";
      } else {
	pre = "\\DEF{" + prefix + "}{";
	post = "}%\n";
      }
      String substitute = pre + "{\\NONE}" + post;
      container.add(ep.createContent(tuple, pre, dprefix, xn, dpostfix, post, substitute, alert));
    }
    return container;
  }

  private EdbDoc.Container erd_create_person_column(EdbPrint ep, EdbDoc.Content title, String id, EdbDoc.Content con, int alert)
  {
    EdbDoc.Container container = new EdbDoc.Container();
    if (ep.getDML().equals("HTML")) {
      container.
	add(		EdbDoc.createDefinitionTerm(TextUtility.textIsValid(id) ? HTML.Attr.v_id(id) : null).add(title),
				EdbDoc.createDefinitionDescription(TextUtility.textIsValid(id) ? HTML.Attr.v_id("DATA:"+id) : null).add(con));
    } else if (ep.getDML().equals("TeX")) {
      container.add(
	      new EdbDoc.RawText("\\DEF{"),
	      title,		    new EdbDoc.RawText("}{"),
	      (con != null ? con : new EdbDoc.RawText("\\NONE")),
	      new EdbDoc.RawText("}%\n"));
    }
    return container;
  }

  private EdbDoc.Content erd_create_person_brief_value(EdbPrint ep, String prefix, String value, int alert)
  {
    String pre = "";
    String post = "";
    String substitute = "";
    EdbDoc.Container container = new EdbDoc.Container();
    if (ep.getDML().equals("HTML")) {
      // With HTML, a null value yields the prefix alone.
      if (value == null) {
	return container.add(new EdbDoc.RawText(prefix));
      }
      substitute = prefix + "( <i>not registered</i> )";
      container.add(new EdbDoc.RawText(((value != null) ? prefix + value : substitute)));
    } else if (ep.getDML().equals("TeX")) {
      if (value != null) {
	pre = "\\DEF{" + prefix + "}{";
	post = "}%\n";
      } else {
	pre = "\\DEF{" + prefix + "}{";
	post = "}%\n";
      }
      substitute = pre + "{\\NONE}" + post;
      container.add(new EdbDoc.RawText(((value != null) ? pre + value + post : substitute)));
    }
    return container;
  }

  private EdbDoc.Content erd_create_person_value(EdbPrint ep, String prefix,String id, String value, int alert)
  {
    String pre = "";
    String post = "";
    String substitute = "";
    EdbDoc.Container container = new EdbDoc.Container();
    if (ep.getDML().equals("HTML")) {
      container.add(
				EdbDoc.createDefinitionTerm(TextUtility.textIsValid(id) ? HTML.Attr.v_id(id) : null).add(new EdbDoc.RawText(prefix)),
				EdbDoc.createDefinitionDescription(TextUtility.textIsValid(id) ? HTML.Attr.v_id("DATA:"+id) : null).add(new EdbDoc.RawText(value)));
      return container;
    } else if (ep.getDML().equals("TeX")) {
      if (value != null) {
	pre = "\\DEF{" + prefix + "}{";
	post = "}%\n";
      } else {
	pre = "\\DEF{" + prefix + "}{";
	post = "}%\n";
      }
      substitute = pre + "{\\NONE}" + post;
      container.add(new EdbDoc.RawText(((value != null) ? pre + value + post : substitute)));
      return container;
    }
    return container;
  }

  /**
   * Only the two registered Japanese values are recognised. Any other or null value gives null,
   * which the callers render as an empty or \NONE field.
   */
  private String person_sex_value(EdbPrint ep,String sex)
  {
    String ss = null;
    if ("男性".equals(sex)) {
      ss =(ep.languageIsEnglish() ? "Male" : "男性");
    } else if ("女性".equals(sex)) {
      ss = (ep.languageIsEnglish() ? "Female" : "女性");
    }
    return ss;
  }

  private EdbDoc.Content erd_create_person_brief_sex(EdbPrint ep, String prefix,String sex, int alert)
  {
    return erd_create_person_brief_value(ep,prefix,person_sex_value(ep,sex),alert);
  }
  private EdbDoc.Content erd_create_person_sex(EdbPrint ep, String title,String id, String sex, int alert)
  {
    return erd_create_person_value(ep,title, id, person_sex_value(ep,sex),alert);
  }

  /**
   * Returns null for a missing or unusable date. Otherwise the special edition gives "1970.4.1"
   * plus the age. TeX gives just "1970". Other DMLs give "1970 A.D." or "西暦1970年", by language.
   */
  private String person_birthday_value(EdbPrint ep, EdbDate date)
  {
    String value = null;
    if (date != null && date.isUsable()) {
      value = date.year() + "";
      // The age is the year part of an EdbDate built from the difference of the two int values. It
      // is shown only when positive.
      EdbDate d_age=new EdbDate(edb.getPresentDate().intValue()-date.intValue());
      int age = d_age.year();
      if (ErdCommon.erd_specialEdition) {
	value = date.year() + "." + date.month() + "." + date.day();
	if(age>0){
	  if(ep.languageIsEnglish()){
	    value += " ( "+age+" years of age )";
	  }else{
	    value+=" ( "+age+"歳 )";
	  }
	}
      } else if (ep.getDML().equals("TeX")) {
      } else {
	if (ep.languageIsEnglish()) {
	  value = value + " A.D.";
	} else {
	  value = "西暦" + value + "年";
	}
      }
    }
    return value;
  }

  private EdbDoc.Content erd_create_person_brief_birthday(EdbPrint ep, String prefix, EdbDate date, int alert)
  {
    return erd_create_person_brief_value(ep,prefix,person_birthday_value(ep,date), alert);
  }

  private EdbDoc.Content erd_create_person_birthday(EdbPrint ep, String title, String id, EdbDate date, int alert)
  {
    return erd_create_person_value(ep, title, id, person_birthday_value(ep,date), alert);
  }

  private String person_phone_value(EdbPrint ep, String phone)
  {
    String value = null;
    if (TextUtility.textIsUsable(phone)) {
      value = phone;
      if(ep.languageIsEnglish()){
	// The English form swaps a leading 0 for the country code: "03-1234-5678" becomes
	// "+81-3-1234-5678". This runs before the HTML step, so the inserted dash is padded as well.
	value=value.replaceAll("^0","+81-");
      }
      if (ep.getDML().equals("HTML")) {
	// Each dash becomes a dash padded by non-breaking spaces, so HTML output keeps the number on
	// one line.
	value = value.replaceAll("-","&nbsp;-&nbsp;");
      }
    }
    return value;
  }
  private EdbDoc.Content erd_create_person_brief_phone(EdbPrint ep, String prefix, String phone, int alert)
  {
    return erd_create_person_brief_value(ep,prefix,person_phone_value(ep,phone),alert);
  }
  private EdbDoc.Content erd_create_person_phone(EdbPrint ep, String title, String id, String phone, int alert)
  {
    return erd_create_person_value(ep, title, id, person_phone_value(ep,phone), alert);
  }
  /**
   * Same as erd_create_person_phone but without the country-code rewrite.
   */
  private EdbDoc.Content erd_create_person_phone2(EdbPrint ep, String title, String id, String phone, int alert)
  {
    String value=null;
    if (TextUtility.textIsUsable(phone)) {
      value=phone;
      if (ep.getDML().equals("HTML")) {
	value = value.replaceAll("-","&nbsp;-&nbsp;");
      }
    }
    return erd_create_person_value(ep, title,id,value, alert);    
  }

  /**
   * Coauthor tally. Ordering is by descending count, then descending eid. Equality and hash use
   * the eid only.
   */
  class RR implements Comparable
  {
    EdbEID eid = EdbEID.NULL;
    int num = 0;
    RR(EdbEID e){eid=e;}
    public final int compareTo(RR rr){
      if (num != rr.num) return rr.num - num;
      return rr.eid.get() - eid.get();
    }
    public final int compareTo(Object o){
      if (this == o) return 0;
      if(o instanceof RR) return compareTo((RR)o);
      return -1;
    }
    public final int hashCode(){return eid.hashCode();}
    public final boolean equals(int e){
      return eid.equals(e);
    }
    public final boolean equals(RR e){
      return eid.equals(e.eid);
    }
    public final boolean equals(Object o){
      if(this==o) return true;
      else if(o instanceof RR) return equals((RR)o);
      else return false;
    }
  }
  /**
   * For each coauthor eid, adds one per author entry in each article of ca. A null catalogue adds
   * nothing. The person's own eid is skipped, and so are unknown articles, invalid eids and
   * authors not to be listed.
   */
  private void collect_coauthors(Map<EdbEID,RR> coauthors, EdbCatalogue ca){
    if(ca==null)return;
    eid_loop:
    for(EdbEID eid:ca.eidList()){
      EdbArticle article=edb.getArticle(eid);
      if(article==null)continue eid_loop;
      // mapping() is called before authors() is read.
      article.mapping();
      for(EdbDatum datum:article.authors()){
	if(!datum.eidIsValid())continue;
	if(!ErdCommon.erdMgr.tobeListing(datum))continue;
	EdbPerson author=edb.getPerson(datum);
	if(author==null)continue;
	// One author entry may expand to several eids, and each of them is counted.
	for(EdbEID a_eid:author.getExpand()){
          if(a_eid.equals(person.eid()))continue;
	  RR auth=coauthors.get(a_eid);
	  if(auth==null){
	    auth=new RR(a_eid);
	    coauthors.put(a_eid, auth);
	  }
	  ++auth.num;
	}
      }
    }
  }

	private boolean openingForHTML(ErdPage page,boolean japanese) {
		EdbPrint ep=page.getHTML(japanese);

		page.menu(japanese,true);

		EdbDoc.Container tr=EdbDoc.createTableRow();
		{//所属教員群
			// Personage entries get no affiliation cell, so the row may hold only the ixdevel
			// cell or nothing at all.
			if(!personage){
				EdbDoc.Container td=EdbDoc.createCell(EdbDoc.TextSize.p90);
				{
					HashSet<EdbEID> s_aff_printed=new HashSet<>();
					for(EdbDatum d:person.iterable("@.affiliation")){
						// The size is read before the filters run, so a separator is added only
						// when an earlier organization was already printed.
						int size=s_aff_printed.size();
						if(!d.eidIsValid() || !ErdCommon.erdMgr.tobeListing(d))continue;
						EdbTuple otuple=edb.getTuple(d);
						if(otuple==null || !ErdPage.exists(otuple))continue;
						if(size>0)td.add(EdbDoc.Text.NewLine,EdbDoc.RawText.NewLine);
						td.add(EdbDoc.createBlock(ErdOrganization.erd_organization_create_upper(ep,page,otuple.eid()),EdbDoc.TextWeight.Bold),EdbDoc.RawText.NewLine);
						s_aff_printed.add(otuple.eid());
					}
					// Organizations from the catalogue that the affiliation loop already printed
					// are skipped, so each one appears once.
					if(ca_affiliate!=null && ca_affiliate.size()>0){
						for(EdbEID aeid:ca_affiliate.eidList()){
							EdbOrganization otuple=edb.getOrganization(aeid);
							int size=s_aff_printed.size();
							if(s_aff_printed.contains(otuple.eid()))continue;
							if(size>0)td.add(EdbDoc.Text.NewLine,EdbDoc.RawText.NewLine);
							td.add(EdbDoc.createBlock(ErdOrganization.erd_organization_create_upper(ep,page,otuple.eid()),EdbDoc.TextWeight.Bold),EdbDoc.RawText.NewLine);
							s_aff_printed.add(otuple.eid());
						}
					}
				}
				tr.add(td);
			}
		}

		if(ErdCommon.erd_ixdevel) {
			tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right,EdbDoc.TextAlign.Bottom)
				.add(EdbDoc.createBlock(EdbDoc.Attribute.NoWrap)
					.add(new HTML.Text("("),
						new HTML.Text(ErdCommon.BILINGUAL(japanese,
							"researchmapへのインポート用ファイル",
							"Files for ixdevel"))
							.linkTo(ErdCommon.erd_ixdevel_dir+"/"),
						new HTML.Text(")"))
					,HTML.Text.Space
				,EdbDoc.createBlock(EdbDoc.Attribute.NoWrap)
					.add(new HTML.Text("["),
						new HTML.Text(ErdCommon.BILINGUAL(japanese,"PDF解説","PDF manual"))
						.linkTo(ErdCommon.url_ixdevel_manual,HTML.Attr.Target_blank),
						new HTML.Text("]"))
				,HTML.Text.Space
				,EdbDoc.createBlock(EdbDoc.Attribute.NoWrap)
					.add(new HTML.Text("["),
						new HTML.Text(ErdCommon.BILINGUAL(japanese,
							"researchmapへの自動反映について",
							"Auto-propagate to ixdevel"))
							.linkTo(ErdCommon.url_ixdevel_propagate_manual,HTML.Attr.Target_blank),
						new HTML.Text("]"))
				)
			);
		}
		ep.print(tr.enclosedBy(EdbDoc.CT.Table,HTML.Attr.Width_p100,HTML.Style.Border_none).enclosedBy(EdbDoc.CT.Division,ErdCommon.HTML_class_wideScreen));
		ep.print(EdbDoc.RawText.NewLine);

		//職名
		EdbDoc.Container h1=EdbDoc.createHeading(1);
		// The emeritus title takes precedence. The current title is shown only while the person is
		// present, so a former member gets the name alone.
		if(professorEmeritusDate!=null) h1.add(new EdbDoc.Text(ProfessorEmeritus.getTitle(person, null, japanese)+" : "));
		else if(isPresent()) h1.add(ep.createContent(person, null, null, "@.title", ", ", " : ", null, 2));
		h1.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,this.name_ja,this.name_en)));

		ep.print(EdbDoc.createTableRow()
			.add(EdbDoc.createCell(h1,HTML.Attr.Width_p100)
				,EdbDoc.createCell(page.createLanguageButton(japanese))
				,EdbDoc.createCell(HTML.createJavaScript("edb_ref_by_eid("+person.eid()+",'button1');")
					,ErdCommon.HTML_class_wideScreen)
			).enclosedBy(EdbDoc.CT.Table,HTML.Style.Border_none).enclosedBy(EdbDoc.CT.Division,ErdCommon.HTML_id_header));

		if(ErdCommon.erd_specialEdition){
			EdbDoc.Container ul=new EdbDoc.Container(EdbDoc.CT.UnorderedList);
			// The TreeSet puts the linked IDs in a stable order and drops duplicates before
			// listing.
			for(UTLFId id:new TreeSet<UTLFId>(ErdCommon.eqIdRetriever.retrieveEqIds(person.createLogisticsId()))){
				EdbDoc.Container li=EdbDoc.createListItem();
				if(Scopus.auidHandler.isHandlerOf(id)){
					li.add(EdbDoc.createBlock("Scopus AuthorID:",EdbDoc.TextWeight.Bold));
					String lid=Scopus.auidHandler.getLocalId(id,1);
					li.add(new EdbDoc.Text(" "+lid+" ⇒ "));
					li.add(new EdbDoc.Text("Scopus").linkTo("https://www.scopus.com/authid/detail.url?authorId="+lid,HTML.Attr.Target_blank));
				}
				else if(idhdr_ERAD_RID.isHandlerOf(id)){
					String eradCode=idhdr_ERAD_RID.getResearcherNumber(id);
					li.add(EdbDoc.createBlock("eRad ResearcherID:",EdbDoc.TextWeight.Bold));
					li.add(new EdbDoc.Text(" "+eradCode+" ⇒ "));
					// Left-pad to at least 12 digits, keep the last 12, then prefix "1". For
					// example, "12345678" becomes "000012345678", giving "1000012345678". Numbers
					// longer than 12 digits lose their leading digits.
					StringBuilder erad12=new StringBuilder();erad12.append("000000000000").append(eradCode);
					String erad13="1"+erad12.substring(erad12.length()-12);
					li.add(new EdbDoc.Text("KAKEN").linkTo("https://nrid.nii.ac.jp/"+ErdCommon.BILINGUAL(japanese,"ja","en")+"/nrid/"+erad13+"/",HTML.Attr.Target_blank));
				}
				else {
					li.add(new EdbDoc.Text(id.toString()+" ⇒ "));
					li.add(new EdbDoc.Text("UTLF").linkTo("https://utlf.repository.example/cgi-bin/rep-print?ID="+id,HTML.Attr.Target_blank));
				}
				ul.add(li);
			}
			ep.print(ul.enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents));
		}

		return true;
	}
	/**
	 * Writes the affiliation definition only, and returns true in every case, just as the HTML
	 * opening does.
	 */
	private boolean openingForTeX(ErdPage page,boolean japanese){
		EdbPrint ep_tex=page.getLaTeX(japanese);
		if(!personage){
			HashSet<EdbEID> s_aff_printed=new HashSet<>();
			ep_tex.puts("\\DEF{所属}{");
			for(EdbDatum d:person.iterable("@.affiliation")){
				int size=s_aff_printed.size();
				if(!d.eidIsValid() || !ErdCommon.erdMgr.tobeListing(d))continue;
				EdbTuple otuple=edb.getTuple(d);
				if(otuple==null || !ErdPage.exists(otuple))continue;
				// The first organization is written with \所属P and every later one with \所属S,
				// mirroring the separator logic on the HTML side.
				ep_tex.puts((size==0?"\\所属P{" : "\\所属S{")+otuple.eid()+"}{");
				ep_tex.print(ErdOrganization.erd_organization_create_upper(ep_tex,page,otuple.eid()));
				ep_tex.puts("}");
				s_aff_printed.add(otuple.eid());
			}
			if(ca_affiliate!=null && ca_affiliate.size()>0){
				for(EdbEID aeid:ca_affiliate.eidList()){
					EdbOrganization otuple=edb.getOrganization(aeid);
					int size=s_aff_printed.size();
					if(s_aff_printed.contains(otuple.eid()))continue;
					ep_tex.puts((size==0?"\\所属P{" : "\\所属S{")+otuple.eid()+"}{");
					ep_tex.print(ErdOrganization.erd_organization_create_upper(ep_tex,page,otuple.eid()));
					ep_tex.puts("}");
					s_aff_printed.add(otuple.eid());
				}
			}
			ep_tex.puts("}%\n");
		}
		return true;
	}

	//ページメニュー
	private EdbDoc.Content createPageMenu(ErdPage page,boolean japanese){
		EdbDoc.Container listing=new EdbDoc.Container(EdbDoc.CT.UnorderedList,ErdCommon.HTML_id_menu);
		for(ErdPage o:myPages) {
			EdbDoc.Content con=new EdbDoc.Text(o.getSubTitle(japanese)).linkTo(o.getNameHTML(japanese));
			// The entry for the page being rendered is marked as active, and every page in myPages
			// still gets a link.
			if(o==page)con=con.add(ErdCommon.HTML_class_activePage);
			listing.add(EdbDoc.createListItem().add(con));
		}
		// The search link is offered only when a relational database is configured, and it is
		// scoped to this person's EID.
		if(ErdCommon.erdMgr.getRDB()!=null){
			EdbDoc.Content con=new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"検索","Search"))
				.linkTo("../../search.cgi?LANG="+(japanese?"ja":"en")+"&SCOPE="+person.eid());
			listing.add(EdbDoc.createListItem().add(con));
		}
		return listing;
	}//プロファイル:　の個別のものを作成
	private EdbDoc.Content createProfileItem(EdbDoc.Content title,String id,EdbDoc.Content con){
		return new EdbDoc.Container(EdbDoc.createDefinitionTerm(HTML.Attr.v_id(id)).add(title),
				EdbDoc.createDefinitionDescription(HTML.Attr.v_id("DATA:"+id),HTML.Attr.v_class("list")).add(con));
	}

	//TODO: why not TreeSet
	private List<EdbTuple> catalogueToTuples(EdbCatalogue ca){
		List<EdbTuple> l_tuples=new ArrayList<>();
		for(Map.Entry<EdbEID,Object> entry:ca.entrySet()){
			Object obj=entry.getValue();
			// Stored values that are already tuples are used directly, and any other value is
			// looked up by its key. The list follows the catalogue's iteration order.
			l_tuples.add(obj instanceof EdbTuple?(EdbTuple)obj:ErdCommon.erdMgr.getEDB().getTuple(entry.getKey()));
		}
		return l_tuples;
	}

	//開始日・終了日・IDの順に並べる
	private Collection<Ixdevel_definition.RM_Education> sortHistory(List<Ixdevel_definition.RM_Education> list){
		// With fewer than two entries the caller's own list is returned as is, unsorted and not
		// deduplicated.
		if(list.size()<2)return list;

		// Entries that tie on start date, end date and id count as equal here, so the TreeSet
		// keeps only one of them. A list of two or more can therefore come back shorter.
		Set<Ixdevel_definition.RM_Education>set=new TreeSet<>(new Comparator<Ixdevel_definition.RM_Education>(){
			private int compare2string(String s1,String s2){
				// A null value sorts before any string, so entries with no date come first.
				if(s1==null && s2==null)return 0;
				else if(s1==null && s2!=null)return -1;
				else if(s1!=null && s2==null)return 1;
				else return s1.compareTo(s2);
			}
			@Override public int compare(Ixdevel_definition.RM_Education e1,Ixdevel_definition.RM_Education e2){
				int v;
				if((v=compare2string(e1.from_date.get(),e2.from_date.get()))!=0)return v;
				if((v=compare2string(e1.to_date.get(),e2.to_date.get()))!=0)return v;
				return compare2string(e1.getId(),e2.getId());
			}
		});
		set.addAll(list);
		return set;
	}

  /**
   * This builds one profile page in the given language, writing the HTML and LaTeX versions side
   * by side. It always returns true.
   */
  private boolean makeProfilePage(ErdPage page,boolean japanese) {
        EdbPrint ep_html = page.getHTML(japanese);
	EdbPrint ep_tex = page.getLaTeX(japanese);
	// By default the portrait is the broken-portrait icon, reached two directory levels up. A
	// non-empty portrait_name replaces it.
	String pname = "../../"+ErdCommon.erdMgr.getIconBrokenPortraitPath();

	// The printer overrides must be registered before page.begin and any print, so every item on
	// this page is rendered through them.
	ep_html.addXNSpi(ep_html.getStyle(),"person.birthday",ErdPrintBirthday.class);
	ep_html.addTypeSpi(ep_html.getStyle(),"EMAIL",ErdPrintEMail.class);
	ep_html.addTypeSpi(ep_html.getStyle(),"PHONE",ErdPrintPhone.class);
	ep_html.addXNSpi(ep_html.getStyle(),"person.officialnameofdegree",ErdPrintOfficialNameOfDegree.class);
	ep_html.addXNSpi("CAPTION","lecture",ErdPrintLecture.class);
	ep_html.addEOI(s_person);

	ep_tex.addXNSpi(ep_tex.getStyle(),"person.birthday",ErdPrintBirthday.class);
	ep_tex.addXNSpi(ep_tex.getStyle(),"person.officialnameofdegree.date",ErdPrintOfficialNameOfDegreeDate.class);
	ep_tex.addXNSpi(ep_tex.getStyle(),"person.officialnameofdegree",ErdPrintOfficialNameOfDegree.class);
	ep_tex.addTypeSpi(ep_tex.getStyle(),"PHONE",ErdPrintPhone.class);
	ep_tex.addXNSpi("CAPTION","lecture",ErdPrintLecture.class);
	ep_tex.addXNSpi(ep_tex.getStyle(),"prize.date",ErdPrintYMTeX.class);
	ep_tex.addXNSpi(ep_tex.getStyle(),"socialactivity.post.period",ErdPrintPeriodTeX.class);
	ep_tex.addXNSpi(ep_tex.getStyle(),"posthistory.period",ErdPrintPeriodTeX.class);
	ep_tex.addXNSpi(ep_tex.getStyle(),"academicsocietyactivity.post.period",ErdPrintPeriodTeX.class);
	ep_tex.addEOI(s_person);

	page.begin(japanese);

	if(TextUtility.textIsValid(portrait_name))
	  pname = portrait_name;

	{//TeX Profile body
	  // This opens the PROFILE environment before the TeX opening is written. It is closed by the
	  // \end{PROFILE} at the end of tex_contents.
	  ep_tex.print(new EdbDoc.RawText("\\begin{PROFILE}\n"));
	  // The TeX portrait flag follows hasPortrait, while the HTML image below uses pname. The two
	  // are set independently.
	  ep_tex.print(new EdbDoc.RawText("\\HavePortrait"+(hasPortrait?"true":"false")+"%\n"));
	}

	openingForHTML(page,japanese);
	openingForTeX(page,japanese);

	ep_html.print(createPageMenu(page,japanese));
	ep_html.print(EdbDoc.createHeading(2, page.getSubTitle(japanese)));

	EdbDoc.Container division = new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents);
	division
	  .add(EdbDoc.createTableRow().add(
					   EdbDoc.createCell(
							     EdbDoc.createImage(
										pname,
										HTML.Attr.v_alt("Portrait"),
										HTML.Attr.v_width("180"),
										HTML.Attr.v_height("240")
										),
							     new EdbDoc.AttributeSpi[]{
							       new HTML.Style("padding","10px"),
							       new HTML.Style("border-width","0px")
							     }
							     ))
	       .enclosedBy(EdbDoc.CT.Table,HTML.Style.Display_block,HTML.Style.v_float("right"))
	       .bgc("white"))
	  ;

	EdbDoc.Container dl = EdbDoc.createListing(EdbDoc.ListingType.Definition,HTML.Attr.v_id("profile"), HTML.Attr.v_class("profile"));
	dl.add(createName(ep_html));
	// For a personage a title row appears only when an emeritus date is known; otherwise the row
	// is omitted. Other persons get their @.title values.
	if (personage) {
	    if (professorEmeritusDate != null) {
		dl.add(createProfileItem(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "称号", "Title")), "profile.title", new EdbDoc.Text(ProfessorEmeritus.getTitle(person, professorEmeritusDate, japanese))));
            }
        }
	else
	    dl.add(erd_create_person_column(ep_html, person, ErdCommon.BILINGUAL(japanese, "職名", "Title"), "profile.title", "", "@.title", ", ", 2));
	// In the special edition, sex is shown and the birth label reads "date of birth"; otherwise
	// only a year-of-birth row is added.
	if (ErdCommon.erd_specialEdition)
	  dl.add(erd_create_person_sex(ep_html,ErdCommon.BILINGUAL(japanese, "性別", "Sex"),"profile.sex",sexString,1));
	if (ErdCommon.erd_specialEdition)
	  dl.add(erd_create_person_birthday(ep_html,ErdCommon.BILINGUAL(japanese, "生年月日", "Date of Birth"),"profile.birth",birthdate,1));
	else
	  dl.add(erd_create_person_birthday(ep_html,ErdCommon.BILINGUAL(japanese, "生年", "Year of Birth"),"profile.birth",birthdate,1));
	// Phone, extension and e-mail are listed only for persons who are not personages. The
	// extension appears only in the special edition.
	if (!personage) {
	  dl.add(erd_create_person_phone(ep_html,ErdCommon.BILINGUAL(japanese, "電話", "Phone"),"profile.phone",phone,1));
	  if (ErdCommon.erd_specialEdition)
	    dl.add(erd_create_person_phone2(ep_html,ErdCommon.BILINGUAL(japanese, "内線", "Inner-Phone"),"profile.phone2",phone2,1));
	  dl.add(erd_create_person_column(ep_html, person, ErdCommon.BILINGUAL(japanese, "電子メール", "E-mail"), "profile.email", "", "@.email", ", ", 1));
        }

	// The catalogue history is preferred. Only when it is empty does the ixdevel education
	// list, sorted, take its place.
	Collection<? extends Object> list_academic_backgrounds =
	  (ca_history_a != null && ca_history_a.size()>0) ?
	  catalogueToTuples(ca_history_a) :
	  sortHistory(getIxdevelItems(Ixdevel_definition.rmap_Education))
	  ;
	// The count covers whichever source was used, and is 0 when that source is null.
	num_academic_backgrounds = (list_academic_backgrounds == null ? 0 : list_academic_backgrounds.size());
	dl.add(createProfileItem(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "学歴", "Academic Background")), "profile.academic-background",
				 erd_catalogue_create_in_table(ep_html, list_academic_backgrounds, new CreateContent_History(), 78, null, true)));
	dl.add(createDegree_Content(ep_html,ErdCommon.BILINGUAL(japanese, "学位 (又は称号)", "Academic Degree"),"profile.degree","<br />",EdbDoc.Text.Blank));
	// Without catalogue entries, the work history falls back to pa_workhistory, with a note that
	// only histories at this university from 2004 on are listed.
	if(ca_history_w != null && ca_history_w.size()>0)
	  dl.add(createProfileItem(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "職歴", "Work History")), "profile.work-history", erd_catalogue_create_in_table(ep_html, catalogueToTuples(ca_history_w), new CreateContent_History(), 78, null, true)));
        else
	  dl.add(createProfileItem(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "職歴", "Work History")), "profile.work-history", erd_catalogue_create_in_table(ep_html,pa_workhistory, new CreateContent_History(), 78, new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "2004年度以降の本学における職歴のみを掲載しています", "Display only working histories at our university after 2004.")), true)));
	// The retirement date is shown only for a personage with at least one entry in pa_retireddate.
	if (personage)
		if (pa_retireddate != null && pa_retireddate.size() > 0)
	  dl.add(createProfileItem(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "退職日", "Date of Retired")), "profile.retired-date", erd_catalogue_create_in_table(ep_html,pa_retireddate, new CreateContent_RetiredDate(), 14, new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "2004年度以降の本学における職歴のみを掲載しています", "Display only working histories at our university after 2004.")), true)));

	Collection<? extends Object> list_studies =
	  (ca_study != null && ca_study.size()>0) ?
	  catalogueToTuples(ca_study) :
	  getIxdevelItems(Ixdevel_definition.rmap_ResearchAreas)
	  ;

	num_studies = (list_studies == null ? 0 : list_studies.size());
	dl.add(createProfileItem(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "専門分野", "Field of Study")), "profile.study-field",
				 erd_catalogue_create_in_table(ep_html, list_studies, new CreateContent_Study1(false), 5, null, true)));

	EdbDoc.Container table =
	  EdbDoc.createTable(ErdCommon.HTML_class_listing, HTML.Style.Border_none)
	  .bgc("white");
	// Links come from @.url, then ixdevel permalinks, then ORCIDs. An ORCID whose URL cannot
	// be built is skipped.
	for(EdbDatum datum:person.iterable("@.url")){
	  table
	    .add(EdbDoc.createTableRow(EdbDoc.TextAlign.Top)
		 .add(
		      EdbDoc.createCell("○",new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}),
		      EdbDoc.createCell(
					new EdbDoc.Text(datum.getEnglish()).linkTo(datum.getEnglish(),HTML.Attr.Target_blank),
					new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,HTML.Attr.Width_p100}
					)
		      )
		 )
	    ;
        }
        for (String url: getIxdevelPermalinkURLs()) {
		table.add(EdbDoc.createTableRow(EdbDoc.TextAlign.Top)
			  .add(EdbDoc.createCell("○", new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}),
			       EdbDoc.createCell(new EdbDoc.Container()
						 .add(new EdbDoc.Text(url).linkTo(url, HTML.Attr.Target_blank),
						      new EdbDoc.Text(" (ixdevel)")
						      ),
						 new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left, HTML.Attr.Width_p100})
			       )
			  );
        }
	for(Logistics.Id orcid:person.getORCIDs()){
	  URL url = orcid.createURL();
	  if(url != null)
	    table.add(EdbDoc.createTableRow(EdbDoc.TextAlign.Top)
		      .add(
			   EdbDoc.createCell("○",new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}),
			   EdbDoc.createCell(new EdbDoc.Container()
					     .add(new EdbDoc.Text(url.toString()).linkTo(url,HTML.Attr.Target_blank),
						  new EdbDoc.Text(" (ORCID)")
						  ),
					     new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,HTML.Attr.Width_p100}
					     )
			   )
		      )
	      ;
        }
	// The web-page row is added only when at least one link row exists.
	if(table.hasContent())
	  dl.add(createProfileItem(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "個人のホームページ", "Personal Web Page")),"personalwebpage",table));

	// The trailing br with clear=all keeps later content below the right-floated portrait table.
	ep_html.print(division.add(dl, new HTML.Tag("br",new HTML.Attr("clear","all"))));

	{//TeX Profile body
	  EdbDoc.Container tex_contents = new EdbDoc.Container();

	  { //EID
	    // Each field is written as \DEF{key}{value}. The trailing % keeps the newline from adding
	    // a space in TeX.
	    tex_contents.add(new EdbDoc.RawText("\\DEF{EID}{"+person.eid()+"}%\n"));
	  }
	  { //肩書
	    // The emeritus title carries the date as year.month, e.g. "(2020.3)".
	    if(professorEmeritusDate != null)
	      tex_contents.add(new EdbDoc.RawText("\\DEF{肩書}{"),new EdbDoc.Text(ProfessorEmeritus.getTitle(null,null,japanese)+" ("+professorEmeritusDate.year()+"."+professorEmeritusDate.month()+")"),new EdbDoc.RawText("}%\n"));
	    else
	      tex_contents.add(ep_tex.createContent(person, "\\DEF{肩書}{", null, "@.title", ", ", "}%\n", null, 2));
	  }
	  { //姓名
	    tex_contents.add(new EdbDoc.RawText("\\DEF{名前}{"),new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, name_ja, name_en)),new EdbDoc.RawText("}%\n"));
	    tex_contents.add(createName(ep_tex));
	  }
	  { //職名
	    if(professorEmeritusDate != null)
	      tex_contents.add(new EdbDoc.RawText("\\DEF{職名}{"),new EdbDoc.Text(ProfessorEmeritus.getTitle(person,professorEmeritusDate,japanese)),new EdbDoc.RawText("}%\n"));
	    else
	      tex_contents.add(erd_create_person_column(ep_tex, person, "職名", null, "", "@.title", ", ", 2));
	  }
	  { //性別
	    // Outside the special edition an empty string is passed, instead of skipping the call.
	    tex_contents.add(erd_create_person_sex(ep_tex,"性別",null,ErdCommon.erd_specialEdition?sexString:"",1));
	  }
	  { //生年月日
	    tex_contents.add(erd_create_person_birthday(ep_tex,(ErdCommon.erd_specialEdition?"生年月日":"生年"),null,birthdate,1));
	  }
	  if(!personage){ //電話・内線・電子メール
	    tex_contents.add(erd_create_person_phone(ep_tex,"電話",null,phone,1));
	    if (ErdCommon.erd_specialEdition)
	      tex_contents.add(erd_create_person_phone2(ep_tex, "内線", null, phone2, 1));
	    tex_contents.add(erd_create_person_column(ep_tex, person, "電子メール", null, "", "@.email", ", ", 1));
	  }
	  { //学歴
	    // This uses the same source choice as the HTML academic background, recomputed here with
	    // width 14 instead of 78.
	    tex_contents.add(new EdbDoc.RawText("\\DEF{学歴}{%\n"),
			     erd_catalogue_create_in_table(ep_tex,
							   (ca_history_a != null && ca_history_a.size() > 0) ?
							   catalogueToTuples(ca_history_a) :
							   sortHistory(getIxdevelItems(Ixdevel_definition.rmap_Education)),
							   new CreateContent_History(), 14, null, true),
			     new EdbDoc.RawText("}%\n")
			     );
	    tex_contents.add(createDegree_Content(ep_tex,"学位",null,"\n",new EdbDoc.RawText("\\NONE")));
	  }
	  { //職歴
	    if (ca_history_w != null && ca_history_w.size() > 0)
	      tex_contents.add(new EdbDoc.RawText("\\DEF{職歴}{%\n"), erd_catalogue_create_in_table(ep_tex, catalogueToTuples(ca_history_w), new CreateContent_History(), 14, null, true), new EdbDoc.RawText("}%\n"));
            else
	      tex_contents.add(new EdbDoc.RawText("\\DEF{職歴}{%\n"), erd_catalogue_create_in_table(ep_tex, pa_workhistory, new CreateContent_History(), 14, null, true), new EdbDoc.RawText("}%\n"));
	  }
	  { //退職日
	    if (personage) {
	      if (pa_retireddate != null && pa_retireddate.size() > 0)
		tex_contents.add(new EdbDoc.RawText("\\DEF{退職日}{%\n"), erd_catalogue_create_in_table(ep_tex, pa_retireddate, new CreateContent_RetiredDate(), 14, null, true), new EdbDoc.RawText("}%\n"));
            }
	  }
	  if(!personage) {
	    EdbDoc.Content con = null;
	    { //担当授業科目
	      if (ca_teaching != null && ca_teaching.size() > 0)
		con = erd_catalogue_create_in_table(ep_tex, catalogueToTuples(ca_teaching), new CreateContent_Teaching(), 5, null, true);
	      else if (dict_teaching.size() > 0)
		con = erd_catalogue_create_in_table(ep_tex, dict_teaching.values(), new CreateContent_Teaching(), 5, null, true);
	      else if (ca_lecture != null && ca_lecture.size() > 0)
		con = erd_catalogue_create_in_table(ep_tex, catalogueToTuples(ca_lecture), new CreateContent_Teaching(), 5, null, true);
	      if (con != null)
		tex_contents.add(new EdbDoc.RawText("\\DEF{担当授業科目}{%\n"), con, new EdbDoc.RawText("}%\n"));
            }
	    { //学生指導経験数
	      // Only positive counts are listed, each after a ", " delimiter. Bachelor 3 and doctor 1
	      // give "3人 (学士), 1人 (博士)" in Japanese. If every count is zero, the fixed text なし is used
	      // whatever the language.
	      if (has_leading) {
		EdbDoc.Container con1 = new EdbDoc.Container();
		if (leading_bachelor > 0) {
		  con1.delimit(new EdbDoc.RawText(", ")).add(new EdbDoc.Text("" + leading_bachelor));
		  con1.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "人 (学士)", " students (bachelor)")));
		}
		if (leading_master > 0) {
		  con1.delimit(new EdbDoc.RawText(", ")).add(new EdbDoc.Text("" + leading_master));
		  con1.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "人 (修士)", " students (master)")));
		}
		if (leading_doctor > 0) {
		  con1.delimit(new EdbDoc.RawText(", ")).add(new EdbDoc.Text("" + leading_doctor));
		  con1.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "人 (博士)", " students (doctor)")));
		}
		if (!con1.hasContent())
		  con1.add(new EdbDoc.RawText("なし"));
		tex_contents.add(new EdbDoc.RawText("\\DEF{学生指導経験数}{%\n"), con1, new EdbDoc.RawText("}%\n"));
              }
            }
	  }

	  { //専門分野
	    tex_contents.add(new EdbDoc.RawText("\\DEF{専門分野}{%\n"),
			     erd_catalogue_create_in_table(ep_tex,
							   (ca_study != null && ca_study.size() > 0) ?
							   catalogueToTuples(ca_study) :
							   getIxdevelItems(Ixdevel_definition.rmap_ResearchAreas),
							   new CreateContent_Study1(false), 5, null, true),
			     new EdbDoc.RawText("}%\n")
			     );
	    tex_contents.add(new EdbDoc.RawText("\\DEF{研究概要}{%\n"), erd_catalogue_create_in_table(ep_tex, catalogueToTuples(ca_study), new CreateContent_Study2(false), 5, null, true), new EdbDoc.RawText("}%\n"));
	  }

	  //著書・論文
	  tex_contents.add(new EdbDoc.RawText("\\DEF{著書・論文:数}{%\n")); tex_contents.add(has_work?erd_person_work_create_num(ep_tex):new EdbDoc.RawText("{\\NONE}")); tex_contents.add(new EdbDoc.RawText("}%\n"));
	  // The 著書・論文 macro is always written, but its list is filled only in the personage edition.
	  tex_contents.add(new EdbDoc.RawText("\\DEF{著書・論文}{%\n")); if (ErdCommon.erd_personageEdition) tex_contents.add(has_work?erd_person_work_create_all(ep_tex):new EdbDoc.RawText("{\\NONE}")); tex_contents.add(new EdbDoc.RawText("}%\n"));
	  //所属学会(役職):数
	  tex_contents.add(new EdbDoc.RawText("\\DEF{所属学会(役職):数}{"+ca_asa.size()+"}%\n"));
	  //社会・学内活動等:数
	  tex_contents.add(new EdbDoc.RawText("\\DEF{社会・学内活動等:数}{"+ca_sa_and_ph.size()+"}%\n"));
	  //受賞等:数
	  tex_contents.add(new EdbDoc.RawText("\\DEF{受賞等:数}{"+ca_prize.size()+"}%\n"));

	  tex_contents.add(new EdbDoc.RawText("\\DEF{所属学会(役職)}{%\n"),
			   erd_catalogue_create_in_table(ep_tex, catalogueToTuples(ca_asa), new CreateContent_ASA(), 5, null, false),
			   new EdbDoc.RawText("}%\n")
			   );
	  tex_contents.add(new EdbDoc.RawText("\\DEF{社会・学内活動等}{%\n"),
			   erd_catalogue_create_in_table(ep_tex, catalogueToTuples(ca_sa_and_ph), new CreateContent_SAandPH(), 5, null, false),
			   new EdbDoc.RawText("}%\n")
			   );
	  tex_contents.add(new EdbDoc.RawText("\\DEF{受賞等}{"),
			   erd_catalogue_create_in_table(ep_tex, catalogueToTuples(ca_prize), new CreateContent_Prize(), 5, null, false),
			   new EdbDoc.RawText("}%\n")
			   );
	  // Everything is collected in tex_contents and printed in one call, so the PROFILE
	  // environment closes after all \DEF entries.
	  tex_contents.add(new EdbDoc.RawText("\\end{PROFILE}\n"));

	  //全部まとめてTeXのテンプレートファイル
	  ep_tex.print(tex_contents);
	}

	page.end(japanese);
	return true;
  }

    /**
     * The heading gets the given id and the content division gets "DATA:" plus it, so "study1"
     * becomes "DATA:study1".
     */
    private EdbDoc.Container createListingContentWithHeading3(
	Content title,String id,Content content){
	return new EdbDoc.Container(
	    createHeading(3,v_id(id)).add(title),
	    new EdbDoc.Container(CT.Division,Class_contents,v_id("DATA:"+id),Border_none)
	    .add(content)
	    );
    }

    private EdbDoc.Container createPersonalPageList(boolean japanese){
	Container list=createListing(ListingType.Definition);
	// The English value of each @.url is used both as link text and as link target.
	for(EdbDatum datum:person.iterable("@.url")){
	    list.add(
		createDefinitionDescription(TextWeight.Bold).add(
		    new Text(datum.getEnglish())
		    .linkTo(datum.getEnglish(),Target_blank)
		    )
		);
	}
	for(String url:getIxdevelPermalinkURLs()){
	    list.add(
		createDefinitionDescription(TextWeight.Bold).add(
		    new Text(url).linkTo(url,Target_blank),
		    new Text(" (ixdevel)")
		    )
		);
	}
	for(Logistics.Id orcid:person.getORCIDs()){
	    URL url=orcid.createURL();
	    // An ORCID that yields no URL is skipped.
	    if(url==null)continue;
	    list.add(
		createDefinitionDescription(TextWeight.Bold).add(
		    new Text(url.toString()).linkTo(url,Target_blank),
		    new Text(" (ORCID)")
		    )
		);
	}
	// This returns null when there is no homepage, ixdevel or ORCID link, and that null is
	// passed to division.add.
	if(list.hasContent())
	    return createListingContentWithHeading3(
	    new Text(BILINGUAL(japanese,"個人のホームページ","Personal Web Page")),
		"personalwebpage",
		list
		);
	else
	    return null;
    }
    
    private boolean makeEducationPage(ErdPage page,boolean japanese){
	// Print handlers and the EOI set are registered before page.begin and any print, so all
	// printed content on this page goes through them.
	EdbPrint ep_html=page.getHTML(japanese);
	ep_html.addXNSpi(ep_html.getStyle(),"person.birthday",ErdPrintBirthday.class);
	ep_html.addTypeSpi(ep_html.getStyle(),"EMAIL",ErdPrintEMail.class);
	ep_html.addXNSpi("CAPTION","lecture",ErdPrintLecture.class);
	ep_html.addEOI(s_person);
	
	page.begin(japanese);
	
	openingForHTML(page,japanese);

	ep_html.print(createPageMenu(page,japanese));
	ep_html.print(createHeading(2,page.getSubTitle(japanese)));

	Container division=new Container(CT.Division,Class_contents);

	division.add(createPersonalPageList(japanese));

	division.add(
	    createListingContentWithHeading3(
		new Text(BILINGUAL(japanese,"専門分野","Field of Study")),
		"study1",
		erd_catalogue_create_in_table(
		    ep_html,
		    (ca_study!=null&&ca_study.size()>0)?catalogueToTuples(ca_study):getIxdevelItems(rmap_ResearchAreas),
		    new CreateContent_Study1(false),
		    5,
		    null,
		    true
		    )
		)
	    );

	{
	    Container ul=new Container(CT.UnorderedList);
	    // There is one item per participant curriculum, linked to the teacher index page of the
	    // curriculum's department in the page language.
	    for(CoreFaculties.ParticipantCurriculum pc:getParticipantCurriculums()){
		String path=
		    ErdPage.relativePathToLink(
			page,
			edb.getOrganization(pc.curriculumInfo.eid_dept),
			mlt_TeacherIndexHTMLPage.get(japanese?MLText.JA:MLText.EN)
			);
		ul.add(
		    createListItem().add(
			new Text(pc.curriculumInfo.mlt_name.get(japanese?MLText.ML.JA:MLText.ML.EN)).linkTo(path),
			new Text(" ("),
			new Text(pc.mlt_type.get(japanese?MLText.ML.JA:MLText.ML.EN)),
			new Text(")")
			)
		    );
	    }

	    // The curriculum section and its note are added only when at least one curriculum was
	    // listed.
	    if(ul.hasContent()){
		Container container2=new Container();
		container2.add(ul);
		container2.add(
		    EdbDoc.createParagraph(EdbDoc.TextSize.p90)
		    .addText("(")
		    .add(
			new Text(BILINGUAL(japanese,
			    "基幹教員または研究指導教員(補助を含む)として関与している教育課程を表示しています．",
			    "Listing participant curriculums as Core Faculty or Research Supervisor (including assistant).")
		    )
		    )
		    .addText(")")
		    );

		division.add(
		    createListingContentWithHeading3(
			new Text(BILINGUAL(japanese,"担当教育課程","Participant Curriculum")),
			"curriculum",
			container2
		    )
		);
	    }
	}

	// For a personage, both the lecture and the student-supervision sections are skipped.
	if(!personage){
	    // 担当講義
	    Content content=null;

	    // Lecture sources are tried in a fixed order: ca_teaching, then dict_teaching, then
	    // ca_lecture. The first non-empty one is used alone, and if all are empty the lecture
	    // section is omitted.
	    if(ca_teaching!=null&&ca_teaching.size()>0){
		content=erd_catalogue_create_in_table(
		    ep_html,
		    catalogueToTuples(ca_teaching),
		    new CreateContent_Teaching(),
		    5,
		    null,
		    true
		    );
	    }else if(dict_teaching.size()>0){
		content=erd_catalogue_create_in_table(
		    ep_html,
		    dict_teaching.values(),
		    new CreateContent_Teaching(),
		    5,
		    new Text(BILINGUAL(japanese,
			"本学教務システムに登録されている授業担当教員により担当授業を掲載しています．授業を複数教員で担当している場合には担当授業が掲載されていないことがあります",
			"Lectures are listed by lecturer for subjects registered in our student affair database system.")
		    ),
		    true
		    );
	    }else if(ca_lecture!=null&&ca_lecture.size()>0){
		content=erd_catalogue_create_in_table(
		    ep_html,
		    catalogueToTuples(ca_lecture),
		    new CreateContent_Teaching(),
		    5,
		    new Text(BILINGUAL(japanese,
			"本年度入学生対象の授業概要より抽出した授業担当です",
			"Lectures are listed by lecturer of subjects recorded in syllabuses for students entered in this year.")
		    ),
		    true
		    );
	    }

	    if(content!=null){
		division.add(
		    createListingContentWithHeading3(
			new Text(BILINGUAL(japanese,
			    "担当授業科目 ("+erd_presentFiscalYear+"年度)",
			    "Lecture ("+erd_presentFiscalYear+")")),
			"lecture",
			content
			)
		    );
	    }

	    // 学生指導
	    if(has_leading){

		Container con=new Container();
		Container table=createTable(HTML_class_listing,Border_none).bgc("white");
		Container tr=createTableRow(EdbDoc.TextAlign.Top);
		tr.add(createCell("○",EdbDoc.TextAlign.Right));
		Container td=createCell(EdbDoc.TextAlign.Left,Width_p100);
		// Each degree level is shown only when its count is above zero, so with all three at zero
		// the cell stays empty even though has_leading is set.
		if(leading_bachelor>0)
		    td.delimit(new RawText(", "))
			.add(
			    new IntegerText(leading_bachelor).add(TextWeight.Bold),
			    new Text(BILINGUAL(japanese,"人 (学士)"," students (bachelor)"))
			    );
		if(leading_master>0)
		    td.delimit(new RawText(", "))
			.add(
			    new IntegerText(leading_master).add(TextWeight.Bold),
			    new Text(BILINGUAL(japanese,"人 (修士)"," students (master)"))
			    );
		if(leading_doctor>0)
		    td.delimit(new RawText(", "))
			.add(
			    new IntegerText(leading_doctor).add(TextWeight.Bold),
			    new Text(BILINGUAL(japanese,"人 (博士)"," students (doctor)"))
			    );

		con.add(
		    table.add(tr.add(td))
		    );
		// The note about student-affair data is added only when ca_leading is empty.
		if(ca_leading==null||ca_leading.size()==0){
		    con.add(
			createParagraph(EdbDoc.TextSize.p90).add(
			    new Text("("),
			    new Text(BILINGUAL(japanese,
				"本学教務システムに登録されている学生指導教員により指導学生数を掲載しています．実際に学生指導を行っていても，主任指導教員でない場合には，指導学生数に反映していない場合があります．",
				"Number of students is based on supervisory teacher of students registered in our student affair database system. In the case that teacher is not chief supervisor, these number may not include the students even if they were actually supervised.")),
			    new Text(")")
			    )
			);
		}

		division.add(
		    createListingContentWithHeading3(
			new Text(BILINGUAL(japanese, "学生指導経験数 ( 過去"+erd_recent_years+"年間 )", "Research Supervisory ( last "+ erd_recent_years+" years )")),
			"leading",
			con
			)
		    );
	    }
	}
	
	ep_html.print(division);
	
	page.end(japanese);
	// This always returns true.
	return true;
    }


    private boolean makeWorkPage(ErdPage page,boolean japanese){
	EdbPrint ep_html=page.getHTML(japanese);
	ep_html.addXNSpi(ep_html.getStyle(),"person.birthday",ErdPrintBirthday.class);
	ep_html.addTypeSpi(ep_html.getStyle(),"EMAIL",ErdPrintEMail.class);
	ep_html.addXNSpi("CAPTION","lecture",ErdPrintLecture.class);
	ep_html.addEOI(s_person);

	
	page.begin(japanese);
	
	openingForHTML(page,japanese);

	ep_html.print(createPageMenu(page,japanese));
	ep_html.print(createHeading(2,page.getSubTitle(japanese)));

	Container division=new Container(CT.Division,Class_contents);

	division.add(createPersonalPageList(japanese));
	
	// 専門分野
	division.add(
	    createListingContentWithHeading3(
		new Text(BILINGUAL(japanese,"専門分野","Field of Study")),
		"study1",
		erd_catalogue_create_in_table(
		    ep_html,
		    (ca_study!=null&&ca_study.size()>0)?catalogueToTuples(ca_study):getIxdevelItems(rmap_ResearchAreas),
		    new CreateContent_Study1(false),
		    5,
		    null,
		    true
		    )
		)
	    );

	// 研究テーマ
	division.add(
	    createListingContentWithHeading3(
		new Text(BILINGUAL(japanese,"研究テーマ","Subject of Study")),
		"study2",
		erd_catalogue_create_in_table(
		    ep_html,
		    catalogueToTuples(ca_study),
		    new CreateContent_Study2(true),
		    5,
		    null,
		    true
		    )
		)
	    );

	// 論文
	if(!has_work&&hasWorksInIxdevel()&&getIxdevelPermalinkURLs().size()>0){
	    // This branch runs when has_work is false and ixdevel has works with a permalink; the
	    // section then holds only links to ixdevel.
	    Container ul=new Container(CT.UnorderedList);
	    for(String url:getIxdevelPermalinkURLs()){
		ul.add(createListItem().add(
		    new Text(japanese?"著書・論文等の業績については":"Please see "),
		    new Text(url).linkTo(url,Target_blank),
		    new Text(" (ixdevel)"),
		    new Text(japanese?"を御覧ください．":" for Published Book / Papers / Presentations.")
		    )
		    );
	    }
	    division.add(
		createListingContentWithHeading3(
		    new Text(BILINGUAL(japanese,"著書・論文","Book / Paper")),
		    "work",
		    ul
		    )
		);
	}else{
	    // Otherwise the works listing is always printed. It is preceded by ixdevel links only
	    // when ixdevel has works and a permalink, since an empty list is replaced by null.
	    Container ul=new Container(CT.UnorderedList);
	    if(hasWorksInIxdevel()&&getIxdevelPermalinkURLs().size()>0){
		for(String url:getIxdevelPermalinkURLs()){
		    ul.add(createListItem().add(
			new Text(japanese?"(著書・論文等の業績については":"(See "),
			new Text(url).linkTo(url,Target_blank),
			new Text(" (ixdevel)"),
			new Text(japanese?"でも御覧頂けます．)":" for Published Book / Papers / Presentations.)")
			)
			);
		}
	    }
	    division.add(
		createListingContentWithHeading3(
		    new Text(BILINGUAL(japanese,"著書・論文","Book / Paper")),
		    "work",
		    new Container()
		    .add(
			ul.hasContent()?ul:null,
			erd_person_work_create_all(ep_html)
			)
		    )
		);
	}

	// KAKEN
	if(!s_erad_rid.isEmpty()){
	    // Without a resolver or the KAKEN dictionary, the whole KAKEN section is left out,
	    // including the researcher-number search links.
	    if(utlfResolver==null||erd_kakenDict==null)
		;
	    else{
		Container table=new Container();
		Container ul=new Container(CT.UnorderedList);

		List<GrantAward> l_ga=getGrantAwardList();
		// This reverses the returned list in place, so awards are listed in the opposite order to
		// the one getGrantAwardList gives.
		Collections.reverse(l_ga);
		for(GrantAward ga:l_ga){
		    String id=ga.getId();
		    String anum=ga.getAwardNumber();
		    // An award needs both an id and an award number to be listed; otherwise it is passed
		    // over without notice.
		    if(TextUtility.textIsValid(id)&&TextUtility.textIsValid(anum)){
			String statusCode=ga.getProjectStatus().getStatusCode();
			if(!TextUtility.textIsValid(statusCode))continue; // statuscode not set
			// The status code is looked up under ProjectStatusCode/<code>/Display in the KAKEN
			// dictionary. An unknown code is reported on stderr and skipped, and only a true
			// Display value lists the award.
			UBoolean v=erd_kakenDict.getNodeObject(UBoolean.class,new UPath("ProjectStatusCode",statusCode,"Display"));
			if(v==null){
			    System.err.println("Unknown status code of GrantAward: "+statusCode);
			    continue;
			}
			if(!v.isTrue())continue;
			ul.add(
			    createListItem().add(
				new Text(ga.getTitle().get(japanese?MLText.ML.JA:MLText.ML.EN)),
				new Text(" ("),
				new Text(BILINGUAL(japanese,"研究課題/領域番号: ","Project/Area Number: ")),
				new Text(anum).linkTo(ga.createURL(),Target_blank),
				new Text(" )")
				)
			    );
		    }
		}

		// One search link is added per ERAD researcher id, after all the award items.
		for(UTLFId id_erad:s_erad_rid){
		    String erad=idhdr_ERAD_RID.getResearcherNumber(id_erad);
		    StringBuilder erad12=new StringBuilder();
		    erad12.append("000000000000").append(erad);
		    
		    // The researcher number is left-padded with zeros to 12 digits, then prefixed with
		    // "1". For example, "12345678" becomes "000012345678" and then "1000012345678" in the
		    // link. Only the last 12 characters are kept, so a longer number would lose its
		    // leading digits.
		    String erad13="1"+erad12.substring(erad12.length()-12);
		    
		    ul.add(
			createListItem().add(
			    new Text(BILINGUAL(japanese,
				"研究者番号（"+erad+"）による検索",
				"Search by Researcher Number ("+erad+")"))
			    .linkTo("https://nrid.nii.ac.jp/"+BILINGUAL(japanese,"ja","en")+"/nrid/"+erad13+"/",Target_blank)
			    )
			);
		}

		// The section appears only if at least one award or search link was added.
		if(ul.hasContent()){
		    division.add(
			createListingContentWithHeading3(
			    new Container(
				new Text(BILINGUAL(japanese,"科学研究費補助金","Grants-in-Aid for Scientific Research")),
				new Text(" ("),
				new Text("KAKEN Grants Database @ NII.ac.jp")
				.linkTo("https://KAKEN.nii.ac.jp",Target_blank),
				new Text(")")
				),
			    "kaken",
			    ul
			    )
			);
		}
	    }
	}

	ep_html.print(division);
	
	page.end(japanese);


	return true;
    }

  private boolean makeEtceteraPage(ErdPage page, boolean japanese) {
    EdbPrint ep_html = page.getHTML(japanese);
    // Printers are registered before page.begin, so they apply to everything printed on the page.
    ep_html.addXNSpi(ep_html.getStyle(), "person.birthday", ErdPrintBirthday.class);
    ep_html.addTypeSpi(ep_html.getStyle(), "EMAIL", ErdPrintEMail.class);
    ep_html.addXNSpi("CAPTION", "lecture", ErdPrintLecture.class);
    ep_html.addEOI(s_person);
    page.begin(japanese);
    openingForHTML(page, japanese);
    ep_html.print(createPageMenu(page, japanese));

    ep_html.print(createHeading(2, page.getSubTitle(japanese)));

    Container division = new Container(Division, Class_contents);
    division.add(createPersonalPageList(japanese));

    // When ca_study is null or empty, the ixdevel research areas are listed instead.
    division.add(createListingContentWithHeading3(new Text(BILINGUAL(japanese, "専門分野", "Field of Study")), "study1",
      erd_catalogue_create_in_table(ep_html, ca_study != null && ca_study.size() > 0 ? catalogueToTuples(ca_study) : getIxdevelItems(Ixdevel_definition.rmap_ResearchAreas), new CreateContent_Study1(false), 5, null, true)
    ));

    division.add(createListingContentWithHeading3(new Text(BILINGUAL(japanese, "所属学会(役職)", "Activity of Academic Society (Post)")), "academicsocietyactivity",
      erd_catalogue_create_in_table(ep_html, catalogueToTuples(ca_asa), new CreateContent_ASA(), 5, null, true)
    ));

    {
      Container con = new Container();
      // Each subsection is added only when its catalogue has entries; ca_sa and ca_ph must not be
      // null.
      if(ca_sa.size() > 0){
        con.add(createHeading(4, BILINGUAL(japanese, "社会活動", "Social Activity"), Attr.v_id("sa")), new Container(Division, Attr.v_id("DATA:sa")).add(erd_catalogue_create_in_table(ep_html, catalogueToTuples(ca_sa), new CreateContent_SAandPH(), 5, null, true)));
      }
      if(ca_ph.size() > 0){
        con.add(createHeading(4, BILINGUAL(japanese, "学内活動", "University Management"), Attr.v_id("ph")), new Container(Division, Attr.v_id("DATA:ph")).add(erd_catalogue_create_in_table(ep_html, catalogueToTuples(ca_ph), new CreateContent_SAandPH(), 5, null, true)));
      }

      division.add(createListingContentWithHeading3(new Text(BILINGUAL(japanese, "社会・学内活動等", "Social Activity / University Management")), "socialactivity", con
      ));
    }
    division.add(createListingContentWithHeading3(new Text(BILINGUAL(japanese, "受賞等", "Prize / Award")), "prize",
      erd_catalogue_create_in_table(ep_html, catalogueToTuples(ca_prize), new CreateContent_Prize(), 5, null, true)
    ));
    ep_html.print(division);

    page.end(japanese);
    return true;
  }

  List<GrantAward> getGrantAwardList(){
    // The TreeSet drops an award returned under more than one e-Rad number and keeps the awards in
    // their natural order.
    Set<GrantAward> s_ga = new TreeSet<>();
    for(UTLFId id_erad : s_erad_rid){
      String erad = idhdr_ERAD_RID.getResearcherNumber(id_erad);
      // A failed lookup is logged and skipped, so the remaining numbers are still queried.
      try{
        UTLF u = ErdCommon.utlfResolver.resolve(KAKEN.idHandler_API_GrantAwards_XML.createId(erad));
        if(u == null){
          continue;
        }
        s_ga.addAll(GrantAward.parse(u, null));
      }catch(UTLFException | IOException ex){
        System.err.println(ex);
      }
    }
    // A fresh list is returned, so callers may reverse it freely.
    return new ArrayList<>(s_ga);
  }

  List<MLText> getGrantAwardFields() {
    List<MLText> l_fields = new ArrayList<>();
    List<GrantAward> l_ga = getGrantAwardList();
    // The fields follow the reverse of the awards' natural order. Null or invalid texts are
    // dropped, and repeats across awards are kept.
    Collections.reverse(l_ga);
    for(GrantAward ga : l_ga){
      for(GrantAward.GA_Field field : ga.getFields()){
        MLText mlt = field.getMLText();
        if (mlt != null && mlt.isValid()) {
          l_fields.add(mlt);
        }
      }
    }
    return l_fields;
  }

  List<MLText> getGrantAwardReviewSections() {
    List<MLText> l_reviewSections = new ArrayList<>();
    List<GrantAward> l_ga = getGrantAwardList();
    // The sections follow the reverse of the awards' natural order. Null or invalid texts are
    // dropped, and repeats across awards are kept.
    Collections.reverse(l_ga);
    for(GrantAward ga : l_ga){
      for(GrantAward.GA_ReviewSection field : ga.getReviewSections()){
        MLText mlt = field.getMLText();
        if (mlt != null && mlt.isValid()) {
          l_reviewSections.add(mlt);
        }
      }
    }
    return l_reviewSections;
  }
  
  ErdTable.RD_Articles getTableRD(ErdTable.RD_Articles rd, boolean doYearly) {
    // rd is overwritten in place and returned, so the caller's object holds the result.
    rd.copyFrom(new ErdTable.RD_Articles(s_recent_scopus_articles));
    if (doYearly) {
      double years = getAvailableYears();
      // Division happens only for a positive span, so with no available years the raw totals
      // remain; for example, 12 articles over 3 years gives 4.
      if (years > 0) {
        rd.divideBy(years);
      }
    }
    rd.provider = this;
    rd.link = "dataset.html";
    rd.anchor = "articles";
    return rd;
  }
  ErdTable.RD_Articles getTableRD(ErdTable.RD_Articles rd, ASJCSubject subject, boolean doYearly) {
    // The counts are limited to the given subject; otherwise this matches the method above.
    rd.copyFrom(new ErdTable.RD_Articles(s_recent_scopus_articles, subject));
    if (doYearly) {
      double years = getAvailableYears();
      if(years > 0){
        rd.divideBy(years);
      }
    }
    rd.provider = this;
    rd.link = "dataset.html";
    rd.anchor = "articles";
    return rd;
  }
  
  private boolean makeRelatedPage(ErdPage page, boolean japanese) {
    EdbPrint ep_html = page.getHTML(japanese);
    ep_html.addXNSpi(ep_html.getStyle(), "person.birthday", ErdPrintBirthday.class);
    ep_html.addTypeSpi(ep_html.getStyle(), "EMAIL", ErdPrintEMail.class);
    ep_html.addXNSpi("CAPTION", "lecture", ErdPrintLecture.class);
    ep_html.addEOI(s_person);
    page.begin(japanese);
    openingForHTML(page, japanese);
    ep_html.print(createPageMenu(page, japanese));

    ep_html.print(createHeading(2, page.getSubTitle(japanese)));
    
    Container division = new Container(Division, Class_contents);
    division.add(createPersonalPageList(japanese));

    {
      int num = 0;
      // Null catalogues are skipped. num totals the items of every catalogue and is the
      // denominator for the percentages below.
      for (EdbCatalogue ca : ca_work) {
        if (ca != null) {
          // Objects are prefetched before any co-author is collected from the catalogue.
          ca.prefetchObjects(edb);
          num += ca.size();
        }
      }
      Map<EdbEID, RR> coauthors = new HashMap<>();
      for (EdbCatalogue ca : ca_work) {
        collect_coauthors(coauthors, ca);
      }

      {
        // Only co-authors who have their own personal page are listed.
        Set<RR> coauthors2 = new TreeSet<>();
        // The map is keyed by EID, so each co-author enters the TreeSet once, ordered by count.
        for (RR auth: coauthors.values()) {
          if(hm_erd_person_page.containsKey(auth.eid)){
            coauthors2.add(auth);
          }
        }
        if (coauthors2.size() > 0) {
          Container table = createTable(HTML_class_noBorder, Attr.v_width("100%"));
          for (RR auth: coauthors2) {
            ErdPerson ppage = hm_erd_person_page.get(auth.eid);
            // A key that is present may still map to null.
            if(ppage == null){
              continue;
            }
            // The share is this co-author's count as a percentage of all items in ca_work; for
            // example, 3 of 60 items gives 5.0.
            table.add(ppage.createLinkToPageBriefProfile(page, 34, japanese, null, 100.0 * auth.num / num, EdbEID.NULL));
          }
          division.add(createListingContentWithHeading3(new Text(BILINGUAL(japanese, "関連のある学内の研究者", "Related Researchers in Our University")), "relatedresearcher", table.enclosedBy(Division, Class_contents, Border_none)));
        }
      }
    }

    ep_html.print(division);

    page.end(japanese);
    return true;
  }

  private void dataSetBeginSection(EdbPrint ep, String title, String anc) {
    Container heading = createHeading(3, title);
    // The heading gets an id only when the anchor is valid text.
    if (textIsValid(anc)) {
      heading.add(Attr.v_id(anc));
    }
    ep.print(heading.add(Text.Space, createBlock(p95).add(new Text("⇒ "), new Text("Excel").linkTo("dataset.xlsx")), new Text("for Microsoft Excel.</span>")));
    // This opens a div that only dataSetEndSection closes, so the two calls must be paired.
    ep.puts("<div class=\"contents\" style=\"border-width:0px\">\n");
  }
  private void dataSetEndSection(EdbPrint ep) {
    ep.puts("</div>\n\n");
  }

    /**
     * データセットページを作成する
     */
    private boolean makeDataSetPage(ErdPage page, boolean japanese) {
        File personDir
                = new File(ErdCommon.erdMgr.getStoreDir(), page.getDir());
        // ep_html writes the web page and ecuss writes the spreadsheet. Each table below is
        // printed to both, but the section markers go only to the HTML.
        EdbPrint ep_html = page.getHTML(japanese), ecuss;

        ecuss = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));
        ecuss.printStart("データセット");
        ep_html.addEOI(s_person);
        ecuss.addEOI(s_person);
        // These print classes are registered only on the HTML printer, so the spreadsheet renders
        // birthday, e-mail and lecture fields with its default printers.
        ep_html.addXNSpi(ep_html.getStyle(), "person.birthday", ErdPrintBirthday.class);
        ep_html.addTypeSpi(ep_html.getStyle(), "EMAIL", ErdPrintEMail.class);

        ep_html.addXNSpi("CAPTION", "lecture", ErdPrintLecture.class);
        ep_html.addEOI(s_person);

        page.begin(japanese);

        openingForHTML(page, japanese);
        ep_html.print(createPageMenu(page, japanese));
        ep_html.print(EdbDoc.createHeading(2, page.getSubTitle(japanese)));
        ep_html.puts("<div class=\"contents\">");
        try {
            if (ErdCommon.erd_special_for_directors) {
                // 担当授業科目
                dataSetBeginSection(ep_html, "担当授業科目(過去" + ErdCommon.erd_recent_years + "年間)" + " (単位×履修数)", "teaching");
                // Covers the last erd_recent_years fiscal years, ending with the present one. With
                // present year P and 3 recent years, the loop runs P-2, P-1, P.
                for (int year = ErdCommon.erd_presentFiscalYear - ErdCommon.erd_recent_years + 1;
                        year <= ErdCommon.erd_presentFiscalYear; year++) {
                    ep_html.print(EdbDoc.createHeading(4, year + "年度"));
                    for (EdbPrint ep : new EdbPrint[]{ep_html, ecuss}) {
                        EdbDoc.Container table = EdbDoc.createTable(HTML.Style.Width_p100);
                        table.add(EdbDoc.createTableTitle("担当授業(" + year + "年度)"));
                        table.add(new ErdTable.T_Lecture(ErdTable.Type.N, ErdTable.erd_numberingColumns).createHeader().enclosedBy(EdbDoc.CT.TableHead));
                        table.add(createForPersonLectureList(null, year).enclosedBy(EdbDoc.CT.TableBody));
                        ep.print(table);
                    }
                }
                dataSetEndSection(ep_html);
            }
            // 学生指導
            if (ErdCommon.erd_special_for_directors) {
                String title = "学生指導(過去" + ErdCommon.erd_recent_years + "年間)";
                String anc = "leading-students";
                dataSetBeginSection(ep_html, title, anc);
                List<ErdTable.RD_LeadingStudent> list = new ArrayList<>();
                // Rows are grouped bachelor, then master, then doctor. Inside each group the order
                // follows HashSet iteration and is not sorted.
                for (UTLFId id : s_leading_bachelor) {
                    list.add(new ErdStudentThesis(id, ErdStudentThesis.Thesis.BACHELOR).getTableRD(new ErdTable.RD_LeadingStudent()));
                }
                for (UTLFId id : s_leading_master) {
                    list.add(new ErdStudentThesis(id, ErdStudentThesis.Thesis.MASTER).getTableRD(new ErdTable.RD_LeadingStudent()));
                }
                for (UTLFId id : s_leading_doctor) {
                    list.add(new ErdStudentThesis(id, ErdStudentThesis.Thesis.DOCTOR).getTableRD(new ErdTable.RD_LeadingStudent()));
                }
                for (EdbPrint ep : new EdbPrint[]{ep_html, ecuss}) {
                    ErdTable.T_LeadingStudent et = new ErdTable.T_LeadingStudent(ErdTable.Type.N, ErdStudentThesis.erd_studentColumns);
                    ep.print(createDataSetTable(et, title, list));
                }
                dataSetEndSection(ep_html);
            }

            //留学生指導
            if (ErdCommon.erd_special_for_directors) {
                String title = "留学生指導(過去" + ErdCommon.erd_recent_years + "年間)";
                String anc = "leading-foreign-students";
                dataSetBeginSection(ep_html, title, anc);
                List<ErdTable.RD_ForeignStudent> list = new ArrayList<>();
                for (UTLFId id : s_foreign_bachelor) {
                    list.add(new ErdStudentThesis(id, ErdStudentThesis.Thesis.BACHELOR).getTableRD(new ErdTable.RD_ForeignStudent()));
                }
                for (UTLFId id : s_foreign_master) {
                    list.add(new ErdStudentThesis(id, ErdStudentThesis.Thesis.MASTER).getTableRD(new ErdTable.RD_ForeignStudent()));
                }
                for (UTLFId id : s_foreign_doctor) {
                    list.add(new ErdStudentThesis(id, ErdStudentThesis.Thesis.DOCTOR).getTableRD(new ErdTable.RD_ForeignStudent()));
                }
                for (EdbPrint ep : new EdbPrint[]{ep_html, ecuss}) {
                    ErdTable.T_ForeignStudent et = new ErdTable.T_ForeignStudent(ErdTable.Type.N, ErdStudentThesis.erd_studentColumns);
                    ep.print(createDataSetTable(et, title, list));
                }
                dataSetEndSection(ep_html);
            }

            //Scopus論文情報 
            if (ErdCommon.erd_special_for_directors) {
                String title = "Scopus論文情報 (過去" + ErdCommon.erd_recent_years + "年間)";
                String anc = "articles";
                dataSetBeginSection(ep_html, title, anc);
                List<ErdTable.RD_Article> list = new ArrayList<>();
                ErdTable.PrefixNumbering prefix = new ErdTable.PrefixNumbering();
                for (EdbEID eid : s_recent_scopus_articles) {
                    // Each article row gets its own copy of s_person, so the row cannot change the
                    // person's EID set.
                    ErdTable.RD_Article rd = new ErdTable.RD_Article(eid, new HashSet<>(s_person));
                    rd.provider = prefix;
                    rd.link = null;
                    rd.anchor = null;
                    list.add(rd);
                }
                // The TreeSet sorts the rows, and it also drops any rows its comparator counts as
                // equal.
                TreeSet<ErdTable.RD_Article> set = new TreeSet<>(ErdTable.RD_Article.createComparator(true));
                set.addAll(list);
                list = new ArrayList<>(set);
                for (EdbPrint ep : new EdbPrint[]{ep_html, ecuss}) {
                    ErdTable.T_ArticleList et = new ErdTable.T_ArticleList(ErdTable.Type.N, ErdTable.erd_numberingColumns);
                    ep.print(createDataSetTable(et, title, list));
                }
                dataSetEndSection(ep_html);
            }

            //Scopus分野情報
            String title = "Scopus分野情報 (過去" + ErdCommon.erd_recent_years + "年間)";
            String anc = "subject";
            dataSetBeginSection(ep_html, title, anc);
            List<ErdTable.RD_Articles> list = new ArrayList<>();
            for (ErdScopusSubject s : ErdScopusSubject.makeSubjects(s_recent_scopus_articles, true)) {
                list.add(s.getTableRD(new ErdTable.RD_Articles()));
            }
            // 分野ごとにソートして出力
            for (EdbPrint ep : new EdbPrint[]{ep_html, ecuss}) {
                ErdTable.T_Articles et = new ErdTable.T_Articles(ErdTable.Type.N, ErdScopusSubject.erd_subjectColumns);
                ep.print(createDataSetTable(et, title, et.sort(list, ErdTable.RD_Articles.createComparator(true))));
            }
            dataSetEndSection(ep_html);

            // 外部資金
            if (ErdCommon.erd_special_for_directors) {
                String title1 = "外部資金";
                String anc1 = "income";
                dataSetBeginSection(ep_html, title1, anc1);
                List<ErdTable.RD_Income> list1 = new ArrayList<>();
                for (UTLFId id : s_budget_incomes) {
                    list1.add(ErdCommon.erd_budget.createABudget(id).getTableRD(new ErdTable.RD_Income()));
                }
                for (EdbPrint ep : new EdbPrint[]{ep_html, ecuss}) {
                    ErdTable.T_Income et = new ErdTable.T_Income(ErdTable.Type.N, ErdBudget.erd_budgetColumns);
                    ep.print(createDataSetTable(et, title1, et.sort(list1, ErdTable.RD_Income.createComparator())));
                }
                dataSetEndSection(ep_html);
            }

            if (ErdCommon.erd_special_for_directors) {}

            // 業績評価(年度ごと)
            if (ErdCommon.erd_special_for_directors) {
                String title1 = "業績評価";
                String anc1 = "evalsheet";
                dataSetBeginSection(ep_html, title1, anc1);
                List<ErdEvalSheet.RD_EvalSheet> list1 = new ArrayList<>();
                for (String year : ErdCommon.erdMgr.getEvalSheetYearList()) {
                    ErdEvalSheet.RD_EvalSheet rd = getTableRD(year, new ErdEvalSheet.RD_EvalSheet());
                    rd.provider = new ErdEvalSheet.PrefixYear(year);
                    rd.link = null;
                    rd.anchor = null;
                    list1.add(rd);
                }
                for (EdbPrint ep : new EdbPrint[]{ep_html, ecuss}) {
                    ErdEvalSheet.T_EvalSheet et = new ErdEvalSheet.T_EvalSheet(ErdTable.Type.N, ErdEvalSheet.erd_yearColumns);
                    ep.print(createDataSetTable(et, title1, list1));
                }
                dataSetEndSection(ep_html);
            }

            // EKPI(年度ごと)
            if (ErdCommon.erd_special_for_directors) {
                String title1 = "EKPI";
                String anc1 = "ekpi";
                dataSetBeginSection(ep_html, title1, anc1);
                List<ErdEKPI.RD_EKPI> list1 = new ArrayList<>();
                for (String year : ErdCommon.erdMgr.getEKPIYearList()) {
                    ErdEKPI.RD_EKPI rd = getTableRD(year, new ErdEKPI.RD_EKPI());
                    rd.provider = new ErdEKPI.PrefixYear(year);
                    rd.link = null;
                    rd.anchor = null;
                    list1.add(rd);
                }
                for (EdbPrint ep : new EdbPrint[]{ep_html, ecuss}) {
                    ErdEKPI.T_EKPI et = new ErdEKPI.T_EKPI(ErdTable.Type.N, ErdEKPI.erd_yearColumns);
                    ep.print(createDataSetTable(et, title1, list1));
                }
                dataSetEndSection(ep_html);
            }

            // The HTML page is closed before the spreadsheet is ended and saved.
            ep_html.puts("</div>\n");
            page.end(japanese);
            ecuss.printEnd();
            ((EdbDocUSS) ecuss.getDoc().getEngine()).getUSS()
                    .saveSpreadSheets(new File(personDir, "dataset"), 65, ErdCommon.ussSaverMgr);
        } catch (IOException ex) {
            System.err.println(ex);
        }
        return true;
    }

    /**
     * Empty rows are skipped and left out of the running totals. The total row 合計 is always
     * appended, so an empty list still gives a header and a total line.
     */
    private <D extends ErdTable.RowData> EdbDoc.Content createDataSetTable(ErdTable<D> et, String title, List<D> list) {
        EdbDoc.Container table = EdbDoc.createTable(HTML.Style.Width_p100);
        table.add(EdbDoc.createTableTitle(title));
        table.add(et.createHeader().enclosedBy(EdbDoc.CT.TableHead));
        EdbDoc.Container body = EdbDoc.createTableBody();
        for (D rd : list) {
            if (rd.isEmpty()) {
                continue;
            }
            body.add(et.createCells(rd.provider, rd).enclosedBy(EdbDoc.CT.TableRow));
            et.accumulate(rd);
        }
        body.add(et.createCells("合計").enclosedBy(EdbDoc.CT.TableRow));
        table.add(body);
        return table;
    }

    /**
     * ErdPerson を取得または作成する(ErdCommon の hm に登録)
     */
    public static ErdPerson createPage(EdbEIDHolder eh, EdbDate2 period, boolean notRegular) {
        // Returns the cached ErdPerson for this EID, or builds and registers one, so repeated
        // calls for the same person share one object. Returns null only when the person is not
        // cached and the database has no such person.
        ErdPerson page = null;
        page = ErdCommon.hm_erd_person_page.get(eh.eid());
        if (page == null) {
            EdbPerson person = ErdCommon.erdMgr.getEDB().getPerson(eh);
            if (person == null) {
                return null;
            }
            page = new ErdPerson(person);
            page.personage = notRegular;
            ErdCommon.hm_erd_person_page.put(eh.eid(), page);
        }
        // personage stays true only while every call so far passed notRegular; a single regular
        // call clears it for good, and no later call sets it back.
        if (!notRegular) {
            page.personage = false;
        }
        if (period != null) {
            // The period grows as the union of every period passed in, then goes through
            // erdMgr.availablePeriod. A null period leaves both periods unchanged.
            page.availablePeriod = (page.availablePeriod == null) ? period : page.availablePeriod.union(period);
            page.availablePeriod = ErdCommon.erdMgr.availablePeriod(page.availablePeriod);
            if (!notRegular) {
                // The regular period is built only from calls with notRegular false, so it can be
                // narrower than availablePeriod or stay null.
                page.availablePeriod_regular
                        = (page.availablePeriod_regular == null)
                                ? period : page.availablePeriod_regular.union(period);
                page.availablePeriod_regular = ErdCommon.erdMgr.availablePeriod(page.availablePeriod_regular);
            }
        }
        return page;
    }

    boolean page_is_created = false;
    public static final int STAGEs = 8;

    /**
     * Reads basic person data, sets both titles on every page in myPages, and expands the person's
     * EIDs into s_person.
     */
    private void makePage0() {
        boolean is_teacher = ErdCommon.erdMgr.isTeacher(person);
        getPersonInfo(0);
        for (ErdPage page : myPages) {
            page.setTitle(name_ja, name_en);
        }
        s_person = person.getExpand();
        if (is_teacher) {
            // Every expanded EID of a teacher maps to this same object, so a lookup by any of the
            // person's EIDs reaches one page.
            for (EdbEID e : s_person) {
                ErdCommon.m_expanded_available_staffs.put(e, this);
            }
        }
        // Set last, so it is true only after s_person and the titles are in place.
        page_is_created = true;
    }

    /** ページ作成の各段階を実行する */
    public void executeStage(int stage) {
        try {
            switch (stage) {
                case 0:
                    makePage0();
                    break;
                case 1:
                    getPersonInfo(1);
                    break;
                // getPersonInfo(2) runs before the profile page is written, and each page is
                // written in Japanese and then in English between open and close.
                case 2:
                    getPersonInfo(2);
                    myProfilePage.open();
                    makeProfilePage(myProfilePage, true);
                    makeProfilePage(myProfilePage, false);
                    myProfilePage.close();
                    break;
                case 3:
                    myEducationPage.open();
                    makeEducationPage(myEducationPage, true);
                    makeEducationPage(myEducationPage, false);
                    myEducationPage.close();
                    break;
                case 4:
                    myWorkPage.open();
                    makeWorkPage(myWorkPage, true);
                    makeWorkPage(myWorkPage, false);
                    myWorkPage.close();
                    break;
                case 5:
                    myEtceteraPage.open();
                    makeEtceteraPage(myEtceteraPage, true);
                    makeEtceteraPage(myEtceteraPage, false);
                    myEtceteraPage.close();
                    break;
                case 6:
                    myRelatedPage.open();
                    makeRelatedPage(myRelatedPage, true);
                    makeRelatedPage(myRelatedPage, false);
                    myRelatedPage.close();
                    break;
                // The data set page is built only for directors and only in Japanese.
                case 7:
                    if (ErdCommon.erd_special_for_directors) {
                        myDataSetPage.open();
                        makeDataSetPage(myDataSetPage, true);
                        myDataSetPage.close();
                    }
                    break;
            }
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }

    void createOrganizataionXML_person(Element pnode, Document document) {
        // create the person node
        ErdCommon.erdXML_createElement(pnode, document, "EID", person.eid());
        ErdCommon.erdXML_createMultilingualElement(pnode, document, "name", name_en, name_ja, name_pr);
        // The portrait path is built as "/" + profile page directory + "/" + file name, and it is
        // written only when hasPortrait is set and the name is valid text.
        if (hasPortrait && TextUtility.textIsValid(portrait_name)) {
            ErdCommon.erdXML_createElement(pnode, document,
                    "portrait", "/" + myProfilePage.getDir() + "/" + portrait_name);
        }

        Element elem_degree = document.createElement("degree");
        {
            // Only the first degree datum is used.
            for (EdbDatum datum : person.iterable("@.degree")) {
                ErdCommon.erdXML_createMultilingualElement(elem_degree, document,
                        "kind", datum, true);
                break;
            }
            for (EdbDatum datum : person.iterable("@.officialnameofdegree")) {
                Element elem_officialname = document.createElement("officialname");
                ErdCommon.erdXML_createMultilingualElement(elem_officialname, document,
                        "name", datum, false);
                // Only the first conferrer is written, and only the first usable date, written as
                // year-month-day text.
                for (EdbDatum datum2 : datum.iterable("@.conferrer")) {
                    ErdCommon.erdXML_createMultilingualElement(elem_officialname, document,
                            "conferrer", datum2, false);
                    break;
                }
                for (EdbDatum datum2 : datum.iterable("@.date")) {
                    EdbDate date = datum2.getDate();
                    if (date.isUsable()) {
                        ErdCommon.erdXML_createElement(elem_officialname, document,
                                "date", date.toUDate().getYMDText());
                        break;
                    }
                }
                // An officialname, and then the degree element itself, is attached only when it
                // got at least one child, so empty tags never appear.
                if (elem_officialname.hasChildNodes()) {
                    elem_degree.appendChild(elem_officialname);
                }
            }
        }
        if (elem_degree.hasChildNodes()) {
            pnode.appendChild(elem_degree);
        }

        // e-mail address, obscured against harvesting
        for (EdbDatum datum : person.iterable("@.email")) {
            if (datum.EnglishIsUsable()) {
                String SPACE = "\u00A0";// NO-WRAP
                StringBuilder cb = new StringBuilder();
                cb.append(SPACE);
                for (int cp : datum.getUsableEnglish().codePoints().toArray()) {
                    switch (cp) {
                        case (int) '@':
                            cb.append("(@)");
                            break;
                        case (int) '.':
                            cb.append("₍.₎");
                            break;
                        default:
                            cb.appendCodePoint(cp);
                            break;
                    }
                    cb.append(SPACE);
                }
                if (TextUtility.textIsValid(cb)) {
                    ErdCommon.erdXML_createElement(pnode, document, "email", cb.toString());
                }
            }
            break;
        }

        // study information
        for (EdbTuple study : catalogueToTuples(ca_study)) {
            Element elem_study = document.createElement("study");

            ErdCommon.erdXML_createMultilingualElements(elem_study, document,
                    "field", study.iterable("@.field"), false);
            ErdCommon.erdXML_createMultilingualElements(elem_study, document,
                    "theme", study.iterable("@.theme"), false);
            ErdCommon.erdXML_createMultilingualElements(elem_study, document,
                    "keyword", study.iterable("@.keyword"), false);

            // One study element is made per catalogue tuple and kept only when it holds a field,
            // theme or keyword.
            if (elem_study.hasChildNodes()) {
                pnode.appendChild(elem_study);
            }
        }
    }

    //その他
    static class RdbPersonTable extends PgRDB.Table {

        private AtomicInteger index = new AtomicInteger(0);

        RdbPersonTable(String t) {
            super(t);
        }
    }
    static RdbPersonTable rdbTableProfile = new RdbPersonTable("profile");
    static RdbPersonTable rdbTableEducation = new RdbPersonTable("education");
    static RdbPersonTable rdbTableResearch = new RdbPersonTable("research");
    static RdbPersonTable rdbTableEtcetera = new RdbPersonTable("etcetera");
    static PgRDB.Column rdbCT_Index = new PgRDB.Column("c_idx" , "integer");
    static PgRDB.Column rdbCT_PersonEID = new PgRDB.Column("c_person", "integer");
    static PgRDB.Column rdbCT_Scope = new PgRDB.Column("c_scope", "integer", true);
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
	//
	EdbDoc.Content createForPersonList(ErdCommon.PersonListType listType,boolean includeBirthdate) {
		EdbDoc.Container container = new EdbDoc.Container();
		//
		UDict dict = null;
		EdbPrint uss = EdbPrint.getInstance(edb,"STANDARD",EdbDoc.getInstance(edb,new EdbDocUSS()));
		if(true) {
			// Picks the record with the greatest 職員番号 by string comparison, so "9" beats "10". The
			// first record seeds the choice. With no records, dict stays null and every personnel
			// cell below is "".
			for(UDict d : dict_pa) {
				if(dict == null) { dict = d; continue; }
				String currentNumber = dict.getText(new UPath("職員番号"),"");
				String candidateNumber = d.getText(new UPath("職員番号"),"");
				if(currentNumber != null && candidateNumber != null && currentNumber.compareTo(candidateNumber) < 0) { dict = d; continue; }
			}
		}
		//
		switch(listType) {
		case Basic:
			// UID
			{
				StringBuilder content = new StringBuilder();
				// The TreeSet sorts the ids and the break keeps only the smallest one. The
				// Logistics_ID column below lists them all, unsorted.
				for(Logistics.Id id : new TreeSet<Logistics.Id>(ErdCommon.eqIdRetriever.retrieveEqIds(person.createLogisticsId(),UID.idHandler))) {
					if(content.length() > 0) content.append("\n");
					content.append(id.getLocalId(1));
					break;
				}
				container.add(EdbDoc.createCell(content));
			}
			// 職員番号
			container.add(EdbDoc.createCell(dict != null ? dict.getText(new UPath("職員番号"),"") : ""));
			break;
		case Extension:
			// ERdID
			if(ErdCommon.erd_TELVABEX) {
				// In joint mode the cell lists every EID in s_person, sorted and comma-separated.
				// Otherwise it holds only this person's EID.
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(new TreeSet<EdbEID>(s_person),",")));
			} else {
				container.add(EdbDoc.createCell(""+person.eid().get()));
			}
			// 職員番号
			container.add(EdbDoc.createCell(dict != null ? dict.getText(new UPath("職員番号"),"") : ""));
			// ERAD_RID
			{
				StringBuilder erad = new StringBuilder();
				for(UTLFId id : s_erad_rid) {
					if(erad.length() > 0) erad.append("\n");
					erad.append(idhdr_ERAD_RID.getResearcherNumber(id));
				}
				container.add(EdbDoc.createCell(erad));
			}
			break;
		case AcademicProfile:
			// ERdID
			if(ErdCommon.erd_TELVABEX) {
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(new TreeSet<EdbEID>(s_person),",")));
			} else {
				container.add(EdbDoc.createCell(""+person.eid().get()));
			}
			// ERAD研究者番号
			container.add(EdbDoc.createCell(ErdCommon.set2cseq(getResearchNumbers(),",")));
			// researchmapユーザID
			container.add(EdbDoc.createCell(ErdCommon.set2cseq(getIxdevelUserIds(),",")));
			// 職種
			container.add(EdbDoc.createCell(dict != null ? dict.getText(new UPath("職種"),"") : ""));
			break;
		}
		// 職名
		container.add(EdbDoc.createCell(dict != null ? dict.getText(new UPath("職名"),"") : ""));
		// 氏名
		container.add(EdbDoc.createCell(dict != null ? dict.getText(PersonnelBook.Path_Name,"") : ""));
		// 氏名（フリガナ）
		container.add(EdbDoc.createCell(dict != null ? TextUtility.textHiraganaToKatakana(dict.getText(PersonnelBook.Path_NamePr,"")) : ""));
		// Basic and AcademicProfile add no columns here. Only Extension inserts the name-detail
		// and birthdate columns.
		switch(listType) {
		case Extension:
			// 氏名（英字表記）
			container.add(EdbDoc.createCell(name_en));
			{
				StringBuilder content;
				// For surname and then given name, this adds three cells: Japanese, English and
				// reading. Each joins only the data that is current, one per line.
				for(String cxn : new String[]{"@.surname","@.givenname"}) {
					// 姓・名（期間）
					content = null;
					content = new StringBuilder();
					for(EdbDatum datum : person.iterable(cxn)) {
						if(!datum.atPresent()) continue;
						if(content.length() > 0) content.append("\n");
						content.append(datum.getUsableJapanese());
					}
					container.add(EdbDoc.createCell(content));
					// 姓・名（英字表記）（期間）
					content = null;
					content = new StringBuilder();
					for(EdbDatum datum : person.iterable(cxn)) {
						if(!datum.atPresent()) continue;
						if(content.length() > 0) content.append("\n");
						content.append(datum.getUsableEnglish());
					}
					container.add(EdbDoc.createCell(content));
					// 姓・名（読み）（期間）
					content = null;
					content = new StringBuilder();
					for(EdbDatum datum : person.iterable(cxn)) {
						if(!datum.atPresent()) continue;
						if(content.length() > 0) content.append("\n");
						content.append(datum.getUsablePronounce());
					}
					container.add(EdbDoc.createCell(content));
				}
			}
			// 生年月日
			if(includeBirthdate) {
				// The column exists only when includeBirthdate is set. An unusable date still adds
				// a blank cell so later columns stay aligned.
				if(birthdate != null && birthdate.isUsable()) container.add(EdbDoc.createCell(birthdate.toUDate().getText()));
				else container.add(EdbDoc.createCell());
			}
			break;
		}
		// 旧氏名
		container.add(EdbDoc.createCell(dict != null ? dict.getText(PersonnelBook.Path_OldName,"") : ""));
		// 所属
		container.add(EdbDoc.createCell(dict != null ? dict.getText(new UPath("所属"),"") : ""));
		switch(listType) {
		case Extension:
			// 系
			container.add(EdbDoc.createCell(dict != null ? dict.getText(new UPath("系","NAME"),"") : ""));
			break;
		}
		// 系・講座
		container.add(EdbDoc.createCell(dict != null ? dict.getText(new UPath("系・講座"),"") : ""));
		switch(listType) {
		case Extension:
			// 電子メールアドレス
			if(true) {
				StringBuilder content = new StringBuilder();
				for(EdbDatum datum : person.iterable("@.email")) {
					if(!datum.atPresent()) continue;
					if(content.length() > 0) content.append("\n");
					content.append(datum.getUsableEnglish());
				}
				container.add(EdbDoc.createCell(content));
			}
			// Logistics_ID
			{
				StringBuilder content = new StringBuilder();
				for(Logistics.Id id : ErdCommon.eqIdRetriever.retrieveEqIds(person.createLogisticsId(),UID.idHandler)) {
					if(content.length() > 0) content.append("\n");
					content.append(id.getLocalId(1));
				}
				container.add(EdbDoc.createCell(content));
			}
			break;
		case AcademicProfile:
			// 論文(原著論文)
			{
				int article_num = getNumberOfArticles();
				// Zero articles gives a blank cell rather than "0".
				if(article_num > 0) container.add(EdbDoc.createCell(new EdbDoc.IntegerText(article_num)));
				else container.add(EdbDoc.BlankCell);
			}
			// 所属教育プログラム
			if(true) {
				StringBuilder sb = new StringBuilder();
				for(CoreFaculties.ParticipantCurriculum pc : getParticipantCurriculums()) {
					if(TextUtility.textIsValid(sb)) sb.append("\n");
					sb.append(pc.getMLName().get());
				}
				container.add(EdbDoc.createCell(sb));
			}
			// 教育業績
			if((ca_teaching != null && ca_teaching.size() > 0) || dict_teaching.size() > 0) container.add(EdbDoc.createCell("◯"));
			else container.add(EdbDoc.BlankCell);
			// 学位（最新のものとその他）
			if(true) {
				LinkedHashSet<CharSequence> s_degree = new LinkedHashSet<CharSequence>();
				LinkedHashSet<CharSequence> s_name = new LinkedHashSet<CharSequence>();
				LinkedHashSet<CharSequence> s_conferrer = new LinkedHashSet<CharSequence>();
				LinkedHashSet<CharSequence> s_date = new LinkedHashSet<CharSequence>();
				LinkedHashSet<CharSequence> s_source = new LinkedHashSet<CharSequence>();
				//
				LinkedHashSet<CharSequence> s_degree_etc = new LinkedHashSet<CharSequence>();
				LinkedHashSet<CharSequence> s_name_etc = new LinkedHashSet<CharSequence>();
				LinkedHashSet<CharSequence> s_conferrer_etc = new LinkedHashSet<CharSequence>();
				LinkedHashSet<CharSequence> s_date_etc = new LinkedHashSet<CharSequence>();
				LinkedHashSet<CharSequence> s_source_etc = new LinkedHashSet<CharSequence>();
				//
				boolean primary = true;
				// DegreeInfo's natural order decides which degree is primary. Only the first fills
				// the main five columns, and all later ones go to the _etc columns. The first
				// entry counts as primary even when none of its fields are valid. LinkedHashSet
				// drops repeated text and keeps first-seen order.
				for(DegreeInfo di : new TreeSet<DegreeInfo>(retrieveDegreeInfo())) {
					MLText mlt;
					mlt = di.degree;
					if(mlt != null && mlt.isValid()) {
						String str = mlt.get(MLText.JA);
						if(TextUtility.textIsValid(str)) (primary ? s_degree : s_degree_etc).add(str);
					}
					mlt = di.name;
					if(mlt != null && mlt.isValid()) {
						String str = mlt.get(MLText.JA);
						if(TextUtility.textIsValid(str)) (primary ? s_name : s_name_etc).add(str);
					}
					mlt = di.conferrer;
					if(mlt != null && mlt.isValid()) {
						String str = mlt.get(MLText.JA);
						if(TextUtility.textIsValid(str)) (primary ? s_conferrer : s_conferrer_etc).add(str);
					}
					if(di.date != null && di.date.isUsable()) (primary ? s_date : s_date_etc).add(di.date.toUDate().getYMDText());
					{
						String str = ErdCommon.dataSourceToMLName(di.source).get(MLText.JA);
						if(TextUtility.textIsValid(str)) (primary ? s_source : s_source_etc).add(str);
					}
					primary = false;
				}
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_degree,"\n")));
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_name,"\n")));
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_conferrer,"\n")));
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_date,"\n")));
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_source,"\n")));
				//
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_degree_etc,"\n")));
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_name_etc,"\n")));
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_conferrer_etc,"\n")));
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_date_etc,"\n")));
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_source_etc,"\n")));
			}
			// 研究分野（ixdevel）
			Set<String> rmap_fields = new LinkedHashSet<String>();
			if(true) {
				for(String user_id : getIxdevelUserIds()) {
					jp.ixdevel.Ixdevel.DataSet rmap = new jp.ixdevel.Ixdevel.DataSet(user_id);
					rmap.retrieveFromIxdevel(false);
					// Users with no researcher data are skipped.
					if(rmap.researcher == null) continue;
					for(Ixdevel_definition.RM_ResearchArea area : rmap.researcher.retrieveItems(Ixdevel_definition.rmap_ResearchAreas,RMapAPI.RMapScope.Complete,false)) {
						StringBuilder sb = new StringBuilder();
						//
						MLText mlt;
						mlt = area.discipline.getMLText();
						if(mlt != null && mlt.isValid()) {
							String str = mlt2JaEn(mlt);
							sb.append(str);
						}
						//
						mlt = area.research_field.getMLText();
						if(mlt != null && mlt.isValid()) {
							String str = mlt2JaEn(mlt);
							// Gives "discipline [field]". Without a discipline, the result is
							// "[field]" with no leading space.
							if(TextUtility.textIsValid(str)) sb.append(TextUtility.textIsValid(sb) ? " " : "").append("["+str+"]");
						}
						// add to Set
						if(TextUtility.textIsValid(sb)) rmap_fields.add(sb.toString());
					}
				}
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(getResearcherFields(),"\n")));
			}
			// 研究業績
			container.add(EdbDoc.createCell(erd_catalogue_create_brief(uss,catalogueToTuples(ca_study),new CreateContent_Study1_noBold(),EdbDoc.Text.NewLine,true)));
			// 科研費（研究者）
			{
				List<MLText> list = getGrantAwardFields();
				// Review sections are used only when no award fields exist.
				if(list.isEmpty()) list = getGrantAwardReviewSections();
				// HashSet removes duplicates, but the cell order then follows hash order, not list
				// order.
				Set<String> set = new HashSet<>();
				for(MLText mlt : list) {
					String str = mlt2JaEn(mlt);
					if(!TextUtility.textIsValid(str)) continue;
					if(set.contains(str)) continue;
					set.add(str);
				}
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(set,"\n")));
			}
			// ixdevel
			container.add(EdbDoc.createCell(ErdCommon.set2cseq(rmap_fields,"\n")));
			// ERdLocationURL
			if(true) {
				String url = edb.getERDLocation(person);
				// Only a present person gets the link. Otherwise the cell is blank.
				container.add(isPresent() ? EdbDoc.createCell(new EdbDoc.Text(url).linkTo(url)) : EdbDoc.BlankCell);
			}
			break;
		}
		return container;
	}
	//
	private static String mlt2JaEn(MLText mlt) {
		if(mlt == null || !mlt.isValid()) return "";
		String ja = TextUtility.textToOneLine(mlt.get(MLText.JA));
		String en = TextUtility.textToOneLine(mlt.get(MLText.EN));
		if(!TextUtility.textIsValid(ja)) ja = en;
		if(en != null && TextUtility.textIsValid(en) && !en.equals(ja)) ja += " ("+en+")";
		return ja;
	}
	//
	// language codes: 1 = English, 2 = Japanese, 0 = undecided
	int decideLanguage(EdbArticle tuple) {
		int lang = 0;
		lang = decideLanguageByDatumEID(tuple,"@.language");
		if(lang != 0) return lang;
		lang = decideLanguageByDatumText(tuple,"@.title");
		if(lang != 0) return lang;
		return 2;
	}
	//
	int decideLanguageByDatumEID(EdbArticle tuple,String xn) {
		int lang = 0;
		for(EdbDatum d : tuple.iterable(xn)) {
			if(!d.eidIsValid()) continue;
			// The first datum with a valid EID decides. Any language not taken as Japanese counts
			// as English.
			if(tuple.getEDB().languageAsJapanese(d)) { lang = 2; break; }
			else { lang = 1; break; }
		}
		return lang;
	}
	//
	int decideLanguageByDatumText(EdbArticle tuple,String xn) {
		int lang = 0;
		for(EdbDatum d : tuple.iterable(xn)) {
			if(d.isEmpty()) continue;
			// Japanese wins when a datum has both Japanese and English usable.
			if(d.JapaneseIsUsable()) { lang = 2; break; }
			if(d.EnglishIsUsable()) { lang = 1; break; }
		}
		return lang;
	}
	/**
	 * One lecture listing built from a UDict; a lecture can be listed twice (first and second),
	 * and the second listing swaps the term and reads the other timetable list.
	 */
	static class ListingLecture implements Comparable
		{
		private	UDict	dict ;
		String faculty ;					// ユニットの所属学部
		String department;					// ユニットの所属学科
		String division;					// ユニットの所属課程
		String course ;
		int course_code ;
		String term ;
		int term_code ;
		String period ;
		String name ;
		int takers ;
		int takers_r;
		int takers_nr;
		List<UDict> timetables ;
		int listingYear;
		boolean first ;

		ListingLecture(UDict d, int year, boolean fi)
			{
			dict = d ;
			listingYear = year;
			first = fi ;
			
			course = "" ;
			faculty = dict.getText(new UPath("FACULTY"), null) ;
			if (faculty != null) {
				ErdCommon.ErdLectureFacultyToName lf2n = ErdCommon.ht_erd_lecture_faculty_to_name.get(faculty) ;
				if (lf2n != null) course = lf2n.getName(true) ;
			}
			department = dict.getText(new UPath("DEPARTMENT"), "") ;
			division = dict.getText(new UPath("DIVISION"), "") ;
			// Default 4 for any other or empty course; the three names below map to 1–3, and
			// compareTo sorts on this code right after the term.
			course_code = 4 ;
			if ("共通教育".equals(course) || "教養教育院".equals(course)) {
				course_code = 1 ;
				}
			if ("学部".equals(course)) {
				course_code = 2 ;
				}
			if ("大学院".equals(course)) {
				course_code = 3 ;
				}
			// the second listing swaps the first and second semester
			if (first) {
				term = dict.getText("開講学期", "") ;				
			} else {
				term = dict.getText("開講学期", "") ;
				if ("前期".equals(term)) term = "後期" ;
				else if ("後期".equals(term)) term = "前期" ;
			}
			// Set after the swap, so a second listing sorts under its swapped term; any term but
			// the two named ones gets 3.
			term_code = 3 ;
			if ("前期".equals(term)) term_code = 1 ;
			if ("後期".equals(term)) term_code = 2 ;	
			period = dict.getText("期間", "") ;

			if (first) {
				timetables = dict.getObjectList(UDict.class, "開講A") ;
			} else {
				timetables = dict.getObjectList(UDict.class, "開講B") ;
			}
				

			name = dict.getText("科目名称", "") ;
			// Falls back to the subject's NAME when 科目名称 is missing or invalid.
			if (!TextUtility.textIsValid(name))
				name = dict.getText(new UPath("Subject","NAME"), "") ;

			// Each count is -1 when the timetable code is invalid; the second and third counts
			// read only the regular and non-regular sub-lists.
			takers = getNumberOfTimetableTakers(dict.getText("時間割コード", ""),    listingYear, null);
			takers_r = getNumberOfTimetableTakers(dict.getText("時間割コード", ""), listingYear, "正規学生");
			takers_nr= getNumberOfTimetableTakers(dict.getText("時間割コード", ""), listingYear, "非正規学生");
			}

		public	boolean	isThroughYear() {
			return (period.startsWith("通年") || period.equals("変則通年")) ;
			}

		public	String getCourse() {
			return course ;
			}
		public	String getTimetable() {
			return dict.getText("時間割コード", "") ;
			}
		public	double getCredits() {
			try {
				double credits = dict.getReal(new UPath("Subject", "単位数"), 0) ;
				// Through-year lectures count half, e.g. 2 credits give 1.0 per listing.
				if (isThroughYear()) credits /= 2.0 ;
				return credits ;
				} catch (UTLFException e) {
				return 0 ;
				}
			}
		public	double getTakers() {
			return takers ;
			}
		public	double getTeachers() {
			int n = 0 ;
			for (UDict d : dict.getObjectList(UDict.class, "担当教員")) {
				n ++ ;
				}
			// Never below 1, so it can be used as a divisor; numberOfTeachers gives the raw count,
			// which may be 0.
			return n > 0 ? n : 1 ;
			}
		public	UTLFId getSubject() {
			// Returns the first Subject reference that converts; failing ones are printed and
			// skipped, and null means none converted.
			for (UReference ur : dict.getObjectList(UReference.class, "Subject")) {
				try {
					return ur.toUTLFId() ;
					} catch (UTLFException ex) {
					System.err.println(ex) ;
					}
				}
			return null ;
			}
		public	List<UTLFId>	getTeacherIDs() {
			ArrayList<UTLFId> l_ids = new ArrayList<UTLFId>() ;
			for (UReference ur : dict.getObjectList(UReference.class, "担当教員")) {
				try {
					l_ids.add(ur.toUTLFId()) ;	
					}
				catch (UTLFException ex) {
					System.err.println(ex) ;
					}
				}
			return l_ids ;
			}
		/**
		 * Order: term, course code, class, timetable, name, takers (larger first), Lecture, then
		 * first before second listing. Only listings equal in all of these compare as 0, and
		 * sa_lecture_dicts keeps just one of them.
		 */
		public final int compareTo(ListingLecture l) {
			int v = term_code - l.term_code ;
			if (v != 0) return v ;
			v = course_code - l.course_code ;
			if (v != 0) return v ;
			String s1 = dict.getText("クラス", "") ;
			String s2 = l.dict.getText("クラス", "") ;
			v = s1.compareTo(s2) ;
			if (v != 0) return v ;
			s1 = getTimetable() ;
			s2 = l.getTimetable() ;
			v = s1.compareTo(s2) ;
			if (v != 0) return v ;
			v = name.compareTo(l.name) ;
			if (v != 0) return v ;
			v = l.takers - takers ;
			if (v != 0) return v ;
			s1 = dict.getText("Lecture", "") ;
			s2 = l.dict.getText("Lecture", "") ;
			v = s1.compareTo(s2) ;
			if (v != 0) return v ;
			if (first && !l.first) return -1 ;
			if (!first && l.first) return  1 ;
			return 0 ;
			}
		@Override
		public	final int compareTo(Object o) {
			if (this == o) return 0 ;
			if (o instanceof ListingLecture)
				return compareTo((ListingLecture) o) ;
			return -1 ;
			}
		public	int numberOfTeachers() {
			int n = 0 ;
			for (UDict d : dict.getObjectList(UDict.class, "担当教員")) {
				n ++ ;
				}
			return n ;
			}
		/**
		 * Cells in this order: term, course, timetable, name, period, teachers, class, schedule,
		 * takers, credits, credits×takers, and both per teacher. E.g. 2 credits, 30 takers, 3
		 * teachers give 60, 0.667 and 20.
		 */
		EdbDoc.Container createCells()
            throws UTLFException {
        	EdbDoc.Container container = new EdbDoc.Container() ;
			String delim ="" ;
			container.add(EdbDoc.createCell(term)) ;
			container.add(EdbDoc.createCell(course)) ;
			container.add(EdbDoc.createCell(getTimetable())) ;
			container.add(EdbDoc.createCell(name)) ;
			container.add(EdbDoc.createCell(dict.getText("期間", ""))) ;
			EdbDoc.Container cell = EdbDoc.createCell() ;
			delim = "" ;
			// Null teacher entries are skipped; names are joined by newlines.
			for (UDict po : dict.getObjectList(UDict.class, "担当教員")) {
				if (po == null)
					continue ;
				cell.addText(delim + po.getText(StaffBook.Path_NameJa, "")) ;
				delim = "\n" ;
      			}
			container.add(cell) ;
			container.add(EdbDoc.createCell(dict.getText("クラス", ""))) ;
			cell = EdbDoc.createCell() ;
			delim = "" ;
			for (UDict d : timetables) {
				cell.addText(delim) ;
				delim = "\n" ;
				String wday = d.getText("曜日","") ;
				cell.addText(wday) ;
				// 集中 and 実習 slots get no time range; building and room are shown when either one
				// is valid.
				if (!"集中".equals(wday) && !"実習".equals(wday))
					cell.addText("［"+d.getText("開始","")+"〜"+d.getText("終了","")+"］") ;
				String bldg = d.getText("棟","") ;
				String room = d.getText("教室","") ;
				if (TextUtility.textIsValid(bldg) || TextUtility.textIsValid(room))
					cell.addText("（"+bldg+"-"+room+"）") ;
                }
			container.add(cell) ;
			container.add(EdbDoc.createCell(new EdbDoc.IntegerText(takers), EdbDoc.TextAlign.Right)) ;
			double credits = getCredits() ;
			container.add(EdbDoc.createCell(new EdbDoc.RealText(credits), EdbDoc.TextAlign.Right)) ;
			container.add(EdbDoc.createCell(new EdbDoc.RealText(credits * takers), EdbDoc.TextAlign.Right)) ;
			int nteachers = numberOfTeachers() ;
			if (nteachers > 0) {
				container.add(EdbDoc.createCell(new EdbDoc.RealText(credits / nteachers), EdbDoc.TextAlign.Right)) ;
				container.add(EdbDoc.createCell(new EdbDoc.RealText(credits * takers/ nteachers), EdbDoc.TextAlign.Right)) ;
			} else {
				container.add(EdbDoc.createCell()) ;
				container.add(EdbDoc.createCell()) ;
			}
			return container ;
			}
		/**
		 * The cast selects the RD_Lecture overload, which fills the shared fields; calling without
		 * it would recurse into this method.
		 */
		ErdTable.RD_Lecture_TELVABEX getTableRD(ErdTable.RD_Lecture_TELVABEX rd) {
			getTableRD((ErdTable.RD_Lecture)rd) ;
			return rd ;
			}
		ErdTable.RD_Lecture getTableRD(ErdTable.RD_Lecture rd) {
			rd.c_term = term ;
			if (TextUtility.textIsValid(faculty))
				rd.c_faculty = faculty ;
			if (TextUtility.textIsValid(department))
				rd.c_department = department ;
			if (TextUtility.textIsValid(division))
				rd.c_division = division ;
			rd.c_course = course ;
			UTLFId id = getSubject() ;
			if (id != null)
				rd.c_subject = Subject.idHandler.getLocalId(id,1) ;
			rd.c_timetable = getTimetable() ;
			rd.c_name = name ;
			rd.c_period = dict.getText("期間", "") ;
			String delim = "" ;
			StringBuilder sb = new StringBuilder() ;
			// n_teachers counts only non-null entries, while the divisors below use
			// numberOfTeachers, which counts every entry.
			rd.n_teachers = 0 ;
			for (UDict po : dict.getObjectList(UDict.class, "担当教員")) {
				if (po == null)
					continue ;
				sb.append(delim + po.getText(StaffBook.Path_NameJa, "")) ;
				rd.n_teachers++ ;
				delim = "\n" ;
      			}			
			rd.c_teachers = sb.toString() ;
			rd.c_class = dict.getText("クラス", "") ;
			delim = "" ;
			sb = new StringBuilder() ;
			for (UDict d : timetables) {
				sb.append(delim) ;
				delim = "\n" ;
				String wday = d.getText("曜日","") ;
				sb.append(wday) ;
				if (!"集中".equals(wday) && !"実習".equals(wday))
					sb.append("［"+d.getText("開始","")+"〜"+d.getText("終了","")+"］") ;
				String bldg = d.getText("棟","") ;
				String room = d.getText("教室","") ;
				if (TextUtility.textIsValid(bldg) || TextUtility.textIsValid(room))
					sb.append("（"+bldg+"-"+room+"）") ;
                }
			rd.c_tt_list = sb.toString() ;
			rd.t_takers = takers ;
			rd.t_takers_r = takers_r ;
			rd.t_takers_nr = takers_nr ;
			double credits = getCredits() ;
			rd.t_credits = credits ;
			rd.t_credittakers = credits * takers ;
			rd.t_credittakers_r = credits * takers_r ;
			rd.t_credittakers_nr = credits * takers_nr ;
			int nteachers = numberOfTeachers() ;
			// With no teachers the per-teacher values are 0 rather than a division by zero.
			if (nteachers > 0) {
				rd.t_creditsD        = credits / nteachers ;
				rd.t_credittakersD   = credits * takers / nteachers ;
				rd.t_credittakersD_r = credits * takers_r / nteachers ;
				rd.t_credittakersD_nr = credits * takers_nr / nteachers ;
			} else {
				rd.t_creditsD        = 0 ;
				rd.t_credittakersD   = 0 ;
				rd.t_credittakersD_r = 0 ;
				rd.t_credittakersD_nr = 0 ;
			}
			return rd ;
			}
		}
	/**
	 * Union of the Students of every subject's result file at <subject result path>/<year>/<local
	 * id>.utlf. A file that is missing or can't be read (UTLFException) skips that subject silently.
	 */
	private static Set<UReference>
	getStudentSetFromSubjectResult(int year, List<UReference> l_subject) {
		Set<UReference> set = new  HashSet<UReference>() ;
		for (UReference subject_id : l_subject) {
			try {
				String subject = Subject.idHandler.getLocalId(subject_id.toUTLFId(), 1) ;
				UTLF u = new UTLF(new File(ErdCommon.erdMgr.getSubjectResultPath(), year + "/" + subject + ".utlf")) ;
				if (u != null) {
					UDict dict = u.getContentDict() ;
					if (dict != null) {
						set.addAll(dict.getNodeObjectList(UReference.class, "Students")) ;
						}
					}
				} catch (UTLFException e) {				
				} catch (IOException ex) {
					System.err.println(ex) ;
				}
			}
		return set ;
		}
	/**
	 * Counts takers under "<year>" or "<year>/<regular>" in <taker path>/<timetable>.utlf; -1 for
	 * an invalid code. On an error the count stays at whatever was reached.
	 */
	private static int
	getNumberOfTimetableTakers(String timetable, int year, String regular) {
		if (!TextUtility.textIsValid(timetable)) return -1 ;
		int takers = 0;				
		try {
			UTLF u_takers = new UTLF(new File(ErdCommon.erdMgr.getTimetableTakerPath(), timetable + ".utlf")) ;
			if (u_takers != null) {
				UDict tdict = u_takers.getContentDict() ;
				UPath path = new UPath(""+ year);
				if (TextUtility.textIsValid(regular)) {
					path = new UPath(path, regular); 
					}
				if (tdict != null) {
					// When subject results are configured, only takers also listed in those
					// results are counted.
					if (ErdCommon.erdMgr.getSubjectResultPath() != null) {
						Set<UReference> students =
						getStudentSetFromSubjectResult(year, tdict.getNodeObjectList(UReference.class, new UPath(""+ year, "Subject"))) ;
						for (UReference ur : tdict.getNodeObjectList(UReference.class, path)) {
							if (students.contains(ur)) takers ++ ;
							}
						} else {
						takers += tdict.getNodeObjectList(UReference.class, path).size() ;
						}
					}
				}				
			} catch (UTLFException e) {				
			} catch (IOException ex) {
				System.err.println(ex) ;
			}
		return takers ;
		}

	/**
	 * Cells must follow the order of getTCColumns. A null pdict gives empty text cells.
	 */
	EdbDoc.Container createPersonCells(final UDict pdict, String link, String anc) {
    	EdbDoc.Container container = new EdbDoc.Container() ;
        if (ErdCommon.erd_TELVABEX) {
        	// Only the first RID is shown, the smallest in the TreeSet's order; an empty cell
        	// keeps the column when there is none.
        	if (s_erad_rid.isEmpty())
        		container.add(EdbDoc.createCell()) ;
        	else for (Iterator<UTLFId> iterator = s_erad_rid.iterator(); iterator.hasNext();) {
				UTLFId id = iterator.next();
        		container.add(EdbDoc.createCell(id.toString())) ;
				break;
        		}
        	}
        container.add(EdbDoc.createCell(pdict != null ? pdict.getText(new UPath("職員番号"), "") : "")) ;
        container.add(EdbDoc.createCell(pdict != null ? pdict.getText(new UPath("職名"), "") : "")) ;
        String name = pdict != null ? pdict.getText(PersonnelBook.Path_Name,"") : "" ;
         // 退職者判定
        EdbDoc.Content con = new EdbDoc.Text(isPresent() ? name : "（" + name + "）") ;
        if (link != null) {
        	// Relative link to the person page: ../../person/<eid>/<link>#<anc>.
        	con = con.linkTo("../../person/"+ person.eid() +"/" + link + "#" + anc) ;
        }
        container.add(EdbDoc.createCell(con)) ;

        container.add(EdbDoc.createCell(pdict != null ? pdict.getText(new UPath("所属"), "") : "")) ;
        container.add(EdbDoc.createCell(pdict != null ? pdict.getText(new UPath("係・講座"), "") : "")) ;
        return container ;
        }
	
    /**
     * Used when erd_TELVABEX is set; it matches the extra leading RID cell.
     */
    private static ErdTable.TColumns 
    erd_personColumns_TELVABEX = 
    new ErdTable.TColumns(
			new ErdTable.ColumnDescription("研究者番号", "研究者番号．", "EDB"),
			new ErdTable.ColumnDescription("個人番号", "職員番号．", "人事システム"),
			new ErdTable.ColumnDescription("職名", "職名．", "人事システム"),
			new ErdTable.ColumnDescription("氏名", "氏名（括弧は退職した人）．", "人事システム"),
			new ErdTable.ColumnDescription("所属", "所属．", "人事システム"),
			new ErdTable.ColumnDescription("係・講座", "係・講座．", "人事システム")
			) ;    	   	
    private static ErdTable.TColumns 
    erd_personColumns = 
    new ErdTable.TColumns(
			new ErdTable.ColumnDescription("個人番号", "職員番号．", "人事システム"),
			new ErdTable.ColumnDescription("職名", "職名．", "人事システム"),
			new ErdTable.ColumnDescription("氏名", "氏名（括弧は退職した人）．", "人事システム"),
			new ErdTable.ColumnDescription("所属", "所属．", "人事システム"),
			new ErdTable.ColumnDescription("係・講座", "係・講座．", "人事システム")
			) ;    	
    
    static ErdTable.TColumns getTCColumns() {
        if (ErdCommon.erd_TELVABEX) {
        	return erd_personColumns_TELVABEX ;        	
        }
        return erd_personColumns ;
        }

	@Override
	public EdbDoc.Container createTablePrefix(String link, String anc) {
		return createPersonCells(getPrimaryPersonnelDict(), link, anc) ;
		}
	static class PersonLectureInfo {
		double credits = 0 ;
		double creditsD = 0 ;
		double credittakers = 0 ;
		double credittakersD = 0 ;
	}
    /**
     * Returns null when dict_pa is empty; otherwise starts from the first entry.
     */
    UDict getPrimaryPersonnelDict() {
    	UDict pdict = null ;
		for (UDict d : dict_pa) {
			if (pdict == null) {
				pdict = d ;
				continue ;
			}
			String pdictNo = pdict.getText(new UPath("職員番号"), "") ;
			String dictNo  = d.getText(new UPath("職員番号"), "") ;
			if (pdictNo == null && dictNo != null && pdictNo.compareTo(dictNo) < 0)
				pdict = d ;
		}
		return pdict ;
    };
	void printForPersonLectureSummary(EdbPrint ep,HashSet<String> s_courses,int year,boolean detail,PersonLectureInfo pli){
		UDict pdict=getPrimaryPersonnelDict();
		double credits=0.0,creditsD=0.0,credittakers=0.0,credittakersD=0.0;
		int takers=0;
		for(ListingLecture ll : sa_lecture_dicts){
			try{
				// If reading the "開講" flag throws, the exception is swallowed and the lecture is
				// kept, as long as its year matches.
				if(ll.listingYear!=year || !ll.dict.getBoolean("開講",false))continue;
			}catch(UTLFException e){}
			if(s_courses!=null && !s_courses.contains(ll.course))continue;
			ll.getTimetable();
			if(ll.getCredits()<=0.0)continue;
			if(ll.getTakers()<=0.0)continue;
			if(detail){
				EdbDoc.Container row=EdbDoc.createTableRow();
				try{
					row.add(createPersonCells(pdict,"education-ja.html","teaching"));
					row.add(ll.createCells());
				}catch(UTLFException e){}
				finally{ep.print(row);}
			}
			credits+=ll.getCredits();
			takers+=ll.getTakers();
			credittakers+=ll.getCredits()*ll.getTakers();
			int n=ll.numberOfTeachers();
			if(n>0){
				// Each teacher gets an equal share of a lecture. For example, 2 credits, 30 takers
				// and 3 teachers add 0.667 to creditsD and 20 to credittakersD. Lectures with no
				// teachers still count in the plain totals but add nothing to the shared ones.
				creditsD+=ll.getCredits()/n;
				credittakersD+=ll.getCredits()*ll.getTakers()/n;
			}
		}
		EdbDoc.Container row=EdbDoc.createTableRow();
		row.add(createPersonCells(pdict,"education-ja.html","teaching"));
		for(int i=0;i<5;++i)row.add(EdbDoc.createCell());
		for(int i=0;i<3;++i)row.add(EdbDoc.createCell());
		row.add(EdbDoc.createCell(new EdbDoc.IntegerText(takers),EdbDoc.TextAlign.Right));
		row.add(EdbDoc.createCell(new EdbDoc.RealText(credits),EdbDoc.TextAlign.Right));
		row.add(EdbDoc.createCell(new EdbDoc.RealText(credittakers),EdbDoc.TextAlign.Right));
		row.add(EdbDoc.createCell(new EdbDoc.RealText(creditsD),EdbDoc.TextAlign.Right));
		row.add(EdbDoc.createCell(new EdbDoc.RealText(credittakersD),EdbDoc.TextAlign.Right));
		ep.print(row);
		if(pli!=null){
			pli.credits=credits;
			pli.credittakers=credittakers;
			pli.creditsD=creditsD;
			// PersonLectureInfo has no takers field, so the takers total is only printed, never
			// handed back.
			pli.credittakersD=credittakersD;
		}
	}
	List<ListingLecture> getListingLectures(HashSet<String> s_courses,int year){
		ArrayList<ListingLecture> list=new ArrayList<>();
		for(ListingLecture ll : sa_lecture_dicts){
			try{
				if(ll.listingYear!=year || !ll.dict.getBoolean("開講",false))continue;
			}catch(UTLFException e){}
			if(s_courses!=null && !s_courses.contains(ll.course))continue;
			ll.getTimetable();
			if(ll.getCredits()<=0.0)continue;
			if(ll.getTakers()<=0.0)continue;
			list.add(ll);
		}
		return list;
	}
	ErdTable.RD_Teaching getTableRD(ErdTable.RD_Teaching rd,HashSet<String> s_courses,int year){
		double credits=0.0,creditsD=0.0,credittakers=0.0,credittakersD=0.0;
		int takers=0;
		// These are the same totals as printForPersonLectureSummary, and the filtering is shared
		// through getListingLectures.
		for(ListingLecture ll : getListingLectures(s_courses,year)){
			credits+=ll.getCredits();
			takers+=ll.getTakers();
			credittakers+=ll.getCredits()*ll.getTakers();
			int n=ll.numberOfTeachers();
			if(n>0){
				creditsD+=ll.getCredits()/n;
				credittakersD+=ll.getCredits()*ll.getTakers()/n;
			}
		}
		rd.t_takers=takers;
		rd.t_credits=credits;
		rd.t_credittakers=credittakers;
		rd.t_creditsD=creditsD;
		rd.t_credittakersD=credittakersD;
		rd.provider=this;
		rd.link="dataset.html";
		rd.anchor="teaching";
		return rd;
	}
	private EdbDoc.Container createForPersonLectureList(HashSet<String> s_courses,int year){
		EdbDoc.Container container=new EdbDoc.Container();
		ErdTable.T_Lecture et=new ErdTable.T_Lecture(ErdTable.Type.N,ErdTable.erd_numberingColumns);
		ErdTable.PrefixNumbering prefix=new ErdTable.PrefixNumbering();
		for(ListingLecture ll : getListingLectures(s_courses,year)){
			container.add(
				et.createCells(prefix,ll.getTableRD(new ErdTable.RD_Lecture())).
				enclosedBy(EdbDoc.CT.TableRow));
			// A fresh RD_Lecture is built for accumulation, separate from the one used for the
			// printed row.
			et.accumulate(ll.getTableRD(new ErdTable.RD_Lecture()));
		}
		container.add(et.createCells("合計").enclosedBy(EdbDoc.CT.TableRow));
		return container;
	}

	void collectLecture(TreeSet<ListingLecture> list,int year){
		for(ListingLecture ll : sa_lecture_dicts){
			try{
				if(ll.listingYear!=year || !ll.dict.getBoolean("開講",false))continue;
			}catch(UTLFException e){}
			list.add(ll);
		}
	}
	/**
	 * Keeps at most one lecture per subject. Lectures with no subject are dropped.
	 */
	void collectSubject(TreeSet<ListingLecture> list,int year){
		TreeSet<ListingLecture> l_lectures=new TreeSet<>();
		collectLecture(l_lectures,year);
		Map<UTLFId,ListingLecture> m_subject=new HashMap<>();
		// "Earlier" means earlier in TreeSet order, since the map is filled while walking
		// l_lectures.
		for(ListingLecture ll : l_lectures){
			UTLFId subject=ll.getSubject();
			if(subject==null)continue;
			ListingLecture ll0=m_subject.get(subject);
			if(ll0!=null){
				// 同一科目では、単位数・受講者数が劣らず、先の講義が集中講義であるときだけ置き換える。
				if(ll0.getCredits()>ll.getCredits())continue;
				if(ll0.getTakers()>ll.getTakers())continue;
				// This text is built only to test for "集中", and the test runs on the whole text,
				// including times and rooms.
				StringBuilder sb=new StringBuilder();
				String delim="";
				for(UDict d : ll0.timetables){
					sb.append(delim);delim="\n";
					String wday=d.getText("曜日","");
					sb.append(wday);
					if(!"集中".equals(wday) && !"実習".equals(wday))
						sb.append("［"+d.getText("開始","")+"〜"+d.getText("終了","")+"］");
					String bldg=d.getText("棟",""),room=d.getText("教室","");
					if(TextUtility.textIsValid(bldg) || TextUtility.textIsValid(room))
						sb.append("（"+bldg+"-"+room+"）");
				}
				if(sb.indexOf("集中")<0)continue;
			}
			m_subject.put(subject,ll);
		}
		// The HashMap's order does not matter, because the caller's TreeSet imposes its own
		// ordering.
		list.addAll(m_subject.values());
	}
	ErdEvalSheet.RD_EvalSheet getTableRD(String year,ErdEvalSheet.RD_EvalSheet rd){
		ErdEvalSheet erd_evalsheet=ErdCommon.erdMgr.getEvalSheet(year);
		if(erd_evalsheet!=null){
			ErdEvalSheet.ESV value=erd_evalsheet.m_eid_to_esvalue.get(person.eid());
			// rd is left unchanged when there is no sheet for the year or no entry for this
			// person, but provider, link and anchor are always set.
			if(value!=null)rd.copyFrom(value);
		}
		rd.provider=this;
		rd.link="dataset.html";
		rd.anchor="evalsheet";
		return rd;
	}
	ErdEKPI.RD_EKPI getTableRD(String year,ErdEKPI.RD_EKPI rd){
		ErdEKPI erd_ekpi=ErdCommon.erdMgr.getEKPI(year);
		if(erd_ekpi!=null){
			ErdEKPI.ESV value=erd_ekpi.m_eid_to_esvalue.get(person.eid());
			if(value!=null)rd.copyFrom(value);
		}
		rd.provider=this;
		rd.link="dataset.html";
		rd.anchor="ekpi";
		return rd;
	}
	/**
	 * Joined with newlines in sorted order. An invalid entry after a valid one leaves a blank
	 * line.
	 */
	private static class SMValue extends TreeSet<String>{
		@Override
		public String toString(){
			StringBuilder sb=new StringBuilder();
			for(String s : this){
				if(sb.length()>0)sb.append("\n");
				if(TextUtility.textIsValid(s))
					sb.append(s);
			}
			return sb.toString();
		}
	}
	/**
	 * The top organization is layer 0. Returns -1 when the parent chain breaks before reaching the
	 * top.
	 */
	private int sml_get_organization_layer(EdbEID o){
		// 最上位になるまで、親をたどってレイヤー番号を求める。
		for(int layer=0;;++layer){
			if(o.equals(ErdCommon.erdMgr.getTopOrganization()))return layer;
			EdbOrganization org=edb.getOrganization(o);
			if(org==null)return -1;
			EdbEID parent=org.getParent();
			if(!parent.isValid())return -1;
			o=parent;
		}
	}
	/**
	 * The layer is recomputed from scratch at every step up. Returns EdbEID.NULL when no ancestor
	 * sits at that level.
	 */
	private EdbEID sml_get_organization(EdbEID o,int level){
		// 指定されたレベルの親を求める。
		for(;;){
			if(sml_get_organization_layer(o)==level)return o;
			EdbOrganization org=edb.getOrganization(o);
			if(org==null)return EdbEID.NULL;
			EdbEID parent=org.getParent();
			if(!parent.isValid())return EdbEID.NULL;
			o=parent;
		}
	}
	/**
	 * Builds the ancestor ids from the top down, joined by "-". For example, with top 100, child
	 * 200 and o 300, the code is "100-200-300".
	 */
	private String sml_get_organization_code(EdbEID o){
		// 組織コードを生成。
		String code=""+o.eid();
		for(;;){
			if(o.equals(ErdCommon.erdMgr.getTopOrganization()))break;
			EdbOrganization org=edb.getOrganization(o);
			if(org==null)break;
			EdbEID parent=org.getParent();
			code=parent.eid()+"-"+code;
			if(!parent.isValid())break;
			o=parent;
		}
		return code;
	}
	private final int ScopusOrganization_LAYERs=4;
	/**
	 * Always emits exactly ScopusOrganization_LAYERs cells, one per layer from 0. A layer with no
	 * matching ancestor gives an empty cell.
	 */
	private EdbDoc.Content createScopusOrganization(EdbEID o,boolean japanese){
		EdbDoc.Container container=new EdbDoc.Container();
		for(int layer=0;layer<ScopusOrganization_LAYERs;++layer){
			SMValue smv=new SMValue();
			EdbEID oo=sml_get_organization(o,layer);
			if(oo.isValid()){
				EdbOrganization org=edb.getOrganization(oo);
				if(org!=null){
					EdbCaption cap=org.getCaption(130);
					String code=sml_get_organization_code(oo);
					if(japanese)smv.add(code+" "+cap.getMainJapanese());
					else if(oo.eid().equals(ErdCommon.erdMgr.getTopOrganization()))
						smv.add(code+" Northfield College (The College at Northfield)");
					else{
						// 英語名が未入力の部署には、部署ごとに決めた英語名を用いる。
						String name=cap.getMainEnglish();
						// A name that already passes as English is used as is. Any other name not
						// in this table is also kept unchanged.
						if(!TextUtility.textIsEnglish(name))
						switch(oo.eid().get()){
						case 310593:name="(Fujii Memorial Institute of Medical Sciences)";break;
						case 310629:name="(Diabetes Therapeutics and Research Center)";break;
						case 278667:name="(Enzyme Research)";break;
						case 310597:name="(Division of Pathology and Metabolome Research for Infectious Disease and Host Defense)";break;
						case 148399:name="(Life Clinical Pharmacology)";break;
						case 148400:name="(Medicinal Pharmacology)";break;
						case 148404:name="(Pharmaceutics)";break;
						case 148403:name="(Pharmaceutical Chemistry)";break;
						case 148402:name="(Pharmacognosy)";break;
						case 323658:name="(Division of Social Sciences)";break;
						case 323660:name="(Division of Bioscience and Bioindustry)";break;
						case 323661:name="(Comparative Studies in Sciety and Culture)";break;
						case 323662:name="(Human Sciences)";break;
						case 323663:name="(Public Policy Studies)";break;
						case 323664:name="(Community and Regional Information)";break;
						case 294727:name="(Pharmaceutical Sciences)";break;
						case 310207:name="(Division for Specific Research)";break;
						case 171738:name="(Cooperative Division)";break;
						case 293188:name="(Division for Cooperative Research)";break;
						case 312437:name="(Division for Specific Research)";break;
						case 312505:name="(Community and Regional Studies)";break;
						case 312506:name="(Archaeological Heritage Management)";break;
						case 312507:name="(Liberal Arts and Sciences Education)";break;
						case 334312:name="(Division for Cooperative Research)";break;
						case 334311:name="(Division for Cooperative Research)";break;
						case 312501:name="(Lifelong Education)";break;
						case 334302:name="(Division of Medicine)";break;
						case 334303:name="(Division of Dentistry)";break;
						case 334305:name="(Division of Pharmaceutical Sciences)";break;
						case 334306:name="(Division of Health Sciences)";break;
						}
						smv.add(code+" "+name);
					}
				}
			}
			container.add(EdbDoc.createCell(smv.toString()));
		}
		return container;
	}
	/**
	 * Emits empty cells when the organization is missing. Otherwise it emits the id, then the
	 * Japanese name split at its first space (the whole name twice when there is no space), then
	 * the parent's name only if the parent is valid. That gives 3 or 4 cells.
	 */
	private EdbDoc.Content createScopusCluster(EdbEID o){
		EdbDoc.Container container=new EdbDoc.Container();
		EdbOrganization org=edb.getOrganization(o);
		if(org==null){
			for(int i=0;i<ScopusOrganization_LAYERs;++i)
				container.add(EdbDoc.createCell(""));
			return container;
		}
		container.add(EdbDoc.createCell(""+o.get()));
		EdbCaption cap=org.getCaption(130);
		String oname=cap.getMainJapanese();
		int idx=oname.indexOf(" ");
		if(idx>=0){
			container.add(EdbDoc.createCell(oname.substring(0,idx)));
			container.add(EdbDoc.createCell(oname.substring(idx+1)));
		}else{
			container.add(EdbDoc.createCell(oname));
			container.add(EdbDoc.createCell(oname));
		}
		EdbEID p=org.getParent();
		if(p.isValid()){
			EdbOrganization porg=edb.getOrganization(p);
			if(porg==null)
				container.add(EdbDoc.createCell(""));
			else{
				EdbCaption pcap=porg.getCaption(130);
				String pname=pcap.getMainJapanese();
				container.add(EdbDoc.createCell(pname.toString()));
			}
		}
		return container;
	}
	private static Set<EdbEID> s_scopus_printed_organization=new HashSet<EdbEID>();

	/**
	 * Builds one master-list row whose cell order is fixed. As side effects, it prints newly seen
	 * organizations to ep2 and one row per directly assigned research cluster to ep3.
	 */
	EdbDoc.Content createScopusMasterlist(EdbPrint ep2,EdbPrint ep3){
		EdbDoc.Container container=new EdbDoc.Container();

		{
			// The sorted EID set gives a stable order. Unresolvable EIDs are skipped, and
			// mapping() runs before any data is read.
			TreeSet<EdbEID> s_eids=new TreeSet<>();
			s_eids.addAll(s_person);

			ArrayList<EdbPerson> l_persons=new ArrayList<>();
			for (EdbEID e:s_eids) {
				EdbPerson p=edb.getPerson(e);
				if (p==null) {
					continue;
				}
				p.mapping();
				l_persons.add(p);
			}

			/* names */
			{
				container.add(EdbDoc.createCell());

				container.add(EdbDoc.createCell(person.getNameEnglish()));
				for (String cxn:new String[] {"@.surname","@.givenname","@.middlename"}) {
					SMValue smv=new SMValue();
					for (EdbDatum datum:person.iterable(cxn)) {
						if (!datum.atPresent()) {
							continue;
						}
						smv.add(datum.getUsableEnglish());
					}
					container.add(EdbDoc.createCell(smv.toString()));
				}
				for (String cxn:new String[] {"@.surname"}) {
					SMValue smv=new SMValue();
					// Collects surnames from the other linked person records, leaving out this
					// person's own record.
					for (EdbPerson p:l_persons) {
						if (p.eid().equals(person.eid())) {
							continue;
						}
						for (EdbDatum datum:p.iterable(cxn)) {
							if (!datum.atPresent()) {
								continue;
							}
							smv.add(datum.getUsableEnglish());
						}
					}
					container.add(EdbDoc.createCell(smv.toString()));
				}
				{
					SMValue smv=new SMValue();
					for (EdbPerson p:l_persons) {
						if (p.eid().equals(person.eid())) {
							continue;
						}
						smv.add(p.getNameEnglish());
					}
					container.add(EdbDoc.createCell(smv.toString()));
				}
				container.add(EdbDoc.createCell(person.getNameJapanese()));
				for (String cxn:new String[] {"@.surname","@.givenname"}) {
					SMValue smv=new SMValue();
					for (EdbDatum datum:person.iterable(cxn)) {
						if (!datum.atPresent()) {
							continue;
						}
						smv.add(datum.getUsableJapanese());
					}
					container.add(EdbDoc.createCell(smv.toString()));
				}
				for (String cxn:new String[] {"@.surname"}) {
					SMValue smv=new SMValue();
					for (EdbPerson p:l_persons) {
						if (p.eid().equals(person.eid())) {
							continue;
						}
						for (EdbDatum datum:p.iterable(cxn)) {
							if (!datum.atPresent()) {
								continue;
							}
							smv.add(datum.getUsableJapanese());
						}
					}
					container.add(EdbDoc.createCell(smv.toString()));
				}

				String en="";
				String ja="";
				EdbEID title_eid=person.getTitle();
				// Without a valid title both title cells stay empty.
				if (title_eid.isValid()) {
					EdbCaption caption=edb.getCaption(title_eid);
					en=caption.getMainEnglish();
					ja=caption.getMainJapanese();
				}
				container.add(EdbDoc.createCell(en));
				container.add(EdbDoc.createCell(ja));

				/* organizations */
				Set<EdbEID> s_affiliates=new TreeSet<>();
				for (EdbDatum d:person.iterable("@.affiliation")) {
					if (!d.eidIsValid()) {
						continue;
					}
					// Only affiliations that the manager marks for listing are counted.
					if (!ErdCommon.erdMgr.tobeListing(d)) {
						continue;
					}
					EdbTuple otuple=edb.getTuple(d);
					if (otuple==null) {
						continue;
					}
					EdbEID oo=otuple.eid();
					int layer=sml_get_organization_layer(oo);
					// Organizations below layer 3 are collapsed to their layer-3 ancestor. A
					// negative layer drops the entry.
					if (layer>=4) { oo=sml_get_organization(oo,3); }
					if (layer>=0) {
						s_affiliates.add(oo);
					}
				}
				if (ca_affiliate!=null) {
					for (EdbEID o:ca_affiliate.eidList()) {
						EdbEID oo=o;
						int layer=sml_get_organization_layer(oo);
						if (layer>=4) { oo=sml_get_organization(oo,3); }
						if (layer>=0) {
							s_affiliates.add(oo);
						}
					}
				}
				// Iterates over a copy because the loop body removes from and adds to
				// s_affiliates.
				for (EdbEID o:new ArrayList<>(s_affiliates)) {
					EdbOrganization org=edb.getOrganization(o);
					if (org==null) {
						continue;
					}
					// In cluster mode only research clusters are kept. Otherwise clusters are
					// dropped, a skip-listed organization is replaced by its nearest ancestor not
					// on the list, and one whose Japanese name contains "プロジェクト" is replaced by
					// its parent.
					if (ScopusMasterlist.scopus_print_cluster) {
						if (!org.isResearchCluster()) {
							s_affiliates.remove(o);
						}
					} else {
						if (org.isResearchCluster()) {
							s_affiliates.remove(o);
						} else {
							Set<EdbEID> skip_org=new HashSet<>();
							{
								skip_org.add(new EdbEID(158312));
								skip_org.add(new EdbEID(164511));
							}
							if (skip_org.contains(o)) {
								s_affiliates.remove(o);
								EdbEID p=org.getParent();
								while (p.isValid() && skip_org.contains(p)) {
									EdbOrganization porg=edb.getOrganization(p);
									if (porg==null) {
										break;
									}
									p=porg.getParent();
								}
								if (p.isValid()) {
									s_affiliates.add(p);
								}
							} else {
								EdbCaption cap=org.getCaption(130);
								String name=cap.getMainJapanese();
								if (TextUtility.textIsValid(name)) {
									if (name.indexOf("プロジェクト")>=0) {
										s_affiliates.remove(o);
										EdbEID p=org.getParent();
										if (p.isValid()) {
											s_affiliates.add(p);
										}
									}
								}
							}
						}
					}
				}
				// Drops every ancestor of a listed organization, so only the most specific ones
				// remain. This runs over a copy for the same reason as above.
				for (EdbEID o:new ArrayList<>(s_affiliates)) {
					EdbEID oo=o;
					while (true) {
						EdbOrganization org=edb.getOrganization(oo);
						if (org==null) {
							break;
						}
						oo=org.getParent();
						if (oo.isValid()) {
							s_affiliates.remove(oo);
						} else {
							break;
						}
					}
				}
				List<EdbEID> l_affiliates=new ArrayList<>(s_affiliates);

				// Fixed slot count so that every row has the same columns. Affiliates beyond it
				// are never printed, only reported on stderr.
				int NORGs;
				if (ScopusMasterlist.scopus_print_cluster) {
					NORGs=10;
				} else {
					NORGs=7;
				}

				if (l_affiliates.size()>NORGs) {
					System.err.println("printScopusMasterlist: affiliates.size()="+l_affiliates.size());
				}
				// Two passes fill the same slots, first with the flag false and then true. Both
				// passes use the same list order.
				for (int no=0;no<NORGs;no++) {
					if (no<l_affiliates.size()) {
						container.add(createScopusOrganization(l_affiliates.get(no),false));
					} else {
						// Four blank cells stand in for a missing organization so that later
						// columns stay aligned.
						for (int layer=0;layer<4;layer++) {
							container.add(EdbDoc.createCell());
						}
					}
				}

				for (int no=0;no<NORGs;no++) {
					if (no<l_affiliates.size()) {
						container.add(createScopusOrganization(l_affiliates.get(no),true));
					} else {
						for (int layer=0;layer<4;layer++) {
							container.add(EdbDoc.createCell());
						}
					}
				}

				/* print organizations not yet listed */
				for (int no=0;no<NORGs;no++) {
					if (no<l_affiliates.size()) {
						EdbEID o=l_affiliates.get(no);
						for (int layer=0;layer<4;layer++) {
							EdbEID oo=sml_get_organization(o,layer);
							if (oo.isValid()) {

								// The set is static, so it is shared by every ErdPerson and every
								// call. Each organization reaches ep2 at most once per process,
								// and nothing here clears it. The check, add and print run under
								// one lock so that concurrent rows cannot print the same
								// organization twice.
								synchronized (s_scopus_printed_organization) {
									if (!s_scopus_printed_organization.contains(oo)) {
										s_scopus_printed_organization.add(oo);
										ep2.print(EdbDoc.createTableRow()
												.add(createScopusOrganization(oo,false),createScopusOrganization(oo,true))
												);
									}
								}

							}
						}
					}
				}

				/* if there is a research cluster assigned directly to the person */
				for (EdbEID o:l_affiliates) {
					EdbOrganization org=edb.getOrganization(o);
					if (org==null || !org.isResearchCluster()) {
						continue;
					}
					EdbDoc.Container row=EdbDoc.createTableRow();
					row.add(createScopusCluster(o));
					row.add(EdbDoc.createCell(person.getNameJapanese()));
					row.add(EdbDoc.createCell(person.getNameEnglish()));
					row.add(EdbDoc.createCell(""+person.eid()));
					SMValue smv=new SMValue();
					for (Scopus.ScopusAuId auid:person.getScopusAuIds()) {
						smv.add(auid.getLocalId(1));
					}
					row.add(EdbDoc.createCell(smv.toString()));
					ep3.print(row);
				}

				/* end of affiliation */
				container.add(EdbDoc.createCell());

				// There are three cases: recorded retirement dates, bracketed dates taken from the
				// pseudo-anonymization log, or a blank cell.
				if (hasBeenRetired()) { /* retired */
					SMValue smv=new SMValue();
					for (UDict dict:pa_retireddate) {
						smv.add(dict.getText(new UPath("DATE"),""));
					}
					container.add(EdbDoc.createCell(smv.toString()));
				} else if (dict_pa!=null) { /* accessable to pseudo anonymization log */
					SMValue smv=new SMValue();
					for (UDict dict:dict_pa) {
						// Log entries without "官名" are ignored.
						UObject uo=dict.getObject(new UPath("官名"));
						if (uo==null) {
							continue;
						}
						for (UDict rdict:dict.getObjectList(UDict.class,new UPath("退職等"))) {
							smv.add("["+rdict.getText(new UPath("DATE"),"")+"]");
						}
					}
					container.add(EdbDoc.createCell(smv.toString()));
				} else { /* otherwise */
					container.add(EdbDoc.createCell());
				}

				String email=person.getEMail();
				container.add(EdbDoc.createCell(TextUtility.textIsValid(email)?email:""));
			}

			// Researcher numbers are printed only when the resolver and dictionary are both
			// available. Otherwise one blank cell keeps the column.
			if (!s_erad_rid.isEmpty() && ErdCommon.utlfResolver!=null && ErdCommon.erd_kakenDict!=null) {
				SMValue smv=new SMValue();
				for (UTLFId id_erad:s_erad_rid) {
					smv.add(idhdr_ERAD_RID.getResearcherNumber(id_erad));
				}
				container.add(EdbDoc.createCell(smv.toString()));
			} else {
				container.add(EdbDoc.createCell());
			}

			// Three cells are always added, either the NRID links with English and Japanese KAKEN
			// names or three blanks.
			if (!s_erad_rid.isEmpty() && ErdCommon.utlfResolver!=null && ErdCommon.erd_kakenDict!=null) {
				SMValue smv=new SMValue();
				SMValue smv_kaken_en=new SMValue();
				SMValue smv_kaken_ja=new SMValue();
				for (UTLFId id_erad:s_erad_rid) {
					Set<GrantAward> s_ga=new TreeSet<>();
					String erad=idhdr_ERAD_RID.getResearcherNumber(id_erad);
					try {
						UTLF u=ErdCommon.utlfResolver.resolve(KAKEN.idHandler_API_GrantAwards_XML.createId(erad));
						// A null resolution skips this id entirely, so no NRID link is added for
						// it. A thrown exception instead falls through, so the link is still
						// added, with no names.
						if (u==null) {
							continue;
						}
						s_ga.addAll(GrantAward.parse(u,null));
					} catch (UTLFException|IOException ex) {
						System.err.println(ex);
					}

					StringBuilder builder=new StringBuilder();
					builder.append("000000000000").append(erad);
					// Left-pads the researcher number to 12 digits, keeping only the last 12, then
					// prefixes "1". For example, "12345678" becomes "000012345678", which gives
					// "1000012345678".
					String erad13="1"+builder.substring(builder.length()-12);

					// Names go through hash sets, but the SMValue they end in sorts them, so
					// output order is stable.
					Set<String> s_names_en=new HashSet<>();
					Set<String> s_names_ja=new HashSet<>();
					if (s_ga.size()>0) {
						for (GrantAward ga:s_ga) {
							String en="";
							String ja="";
							GrantAward.GA_Member m=ga.getMember(erad);
							if (m!=null) {
								MLText mlname=m.getFullName();
								en=mlname.get(MLText.ML.EN);
								ja=mlname.get(MLText.ML.JA);
							}
							// When the English and Japanese names are the same string, the script
							// decides which list the name goes to.
							if (TextUtility.textIsValid(en) && en.equals(ja)) {
								if (TextUtility.textIsEnglish(en)) {
									s_names_en.add(en);
								} else {
									s_names_ja.add(ja);
								}
							} else {
								if (TextUtility.textIsValid(en)) {
									s_names_en.add(en);
								}
								if (TextUtility.textIsValid(ja)) {
									s_names_ja.add(ja);
								}
							}
						}
					}

					/* ERAD_RID -> NInjaAL RID */
					smv.add("https://nrid.nii.ac.jp/en/nrid/"+erad13+"/");
					smv_kaken_en.addAll(s_names_en);
					smv_kaken_ja.addAll(s_names_ja);
				}
				container.add(EdbDoc.createCell(smv.toString()));
				container.add(EdbDoc.createCell(smv_kaken_en.toString()));
				container.add(EdbDoc.createCell(smv_kaken_ja.toString()));
			} else {
				container.add(EdbDoc.createCell());
				container.add(EdbDoc.createCell());
				container.add(EdbDoc.createCell());
			}

			container.add(EdbDoc.createCell("http://pub2.db.example/ERD/person/"+person.eid()+"/profile-en.html"));

			{
				container.add(EdbDoc.createCell());
			}

			if (birthdate!=null) {
				// With dates held as yyyymmdd integers, the difference divided by 10000 is whole
				// years. For example, (20240401-19800615)/10000=43, which is rounded down to 40
				// and printed as "40-45".
				int years=(edb.getPresentDate().intValue()-birthdate.intValue())/10000;
				years=(years/5)*5;
				container.add(EdbDoc.createCell(years+"-"+(years+5)));
			} else {
				container.add(EdbDoc.createCell());
			}
			String s=sexString;
			if (TextUtility.textIsValid(sexString)) {
				// Only the two listed values are mapped to M or F. Any other value is printed as
				// it is.
				switch (sexString) {
				case "男性":
					s="M";
					break;
				case "女性":
					s="F";
					break;
				}
			}
			container.add(EdbDoc.createCell(s));
			container.add(EdbDoc.createCell());

			{ /* EIDs */
				SMValue smv=new SMValue();
				for (EdbEID e:s_eids) {
					// This list writes logistics IDs, while the KAKEN list writes the raw EIDs.
					smv.add(""+e.createLogisticsId());
				}
				container.add(EdbDoc.createCell(smv.toString()));
			}

			{ /* Scopus AuIds */
				SMValue smv=new SMValue();
				for (Scopus.ScopusAuId auid:person.getScopusAuIds()) {
					smv.add(auid.getLocalId(1));
				}
				container.add(EdbDoc.createCell(smv.toString()));
			}

			container.add(EdbDoc.createCell(s_DOIs.toString()));
			container.add(EdbDoc.createCell(s_PubMed_PMIDs.toString()));
			// This is the only cell left out instead of blanked, so rows without CiNii IDs are one
			// cell shorter.
			if (!s_CiNii_CRIDs.isEmpty()) {
				container.add(EdbDoc.createCell(s_CiNii_CRIDs.toString()));
			}
			container.add(EdbDoc.createCell(s_scopus_eids.toString()));
		}

		return container;
	}

	/**
	 * Builds the KAKEN person-list cells in a fixed order, with a blank cell wherever data is
	 * missing.
	 */
	private EdbDoc.Container createKakenPersonCells() {
		EdbDoc.Container container=new EdbDoc.Container();
		TreeSet<EdbEID> s_eids=new TreeSet<>();
		s_eids.addAll(s_person);
		container.add(EdbDoc.createCell(person.getNameJapanese()));
		String ja="";
		EdbEID title_eid=person.getTitle();
		if (title_eid.isValid()) {
			EdbCaption caption=edb.getCaption(title_eid);
			ja=caption.getMainJapanese();
		}
		container.add(EdbDoc.createCell(ja));
		container.add(EdbDoc.createCell(birthdate!=null?(""+birthdate.intValue()):""));
		container.add(EdbDoc.createCell(sexString));
		if (hasBeenRetired()) { /* retired */
			SMValue smv=new SMValue();
			for (UDict dict:pa_retireddate) {
				smv.add(dict.getText(new UPath("DATE"),""));
			}
			container.add(EdbDoc.createCell(smv.toString()));
		} else if (dict_pa!=null) { /* accessable to pseudo anonymization log */
			SMValue smv=new SMValue();
			for (UDict dict:dict_pa) {
				UObject uo=dict.getObject(new UPath("官名"));
				if (uo==null) {
					continue;
				}
				for (UDict rdict:dict.getObjectList(UDict.class,new UPath("退職等"))) {
					smv.add("["+rdict.getText(new UPath("DATE"),"")+"]");
				}
			}
			container.add(EdbDoc.createCell(smv.toString()));
		} else { /* otherwise */
			container.add(EdbDoc.createCell());
		}
		{
			EdbDate2 timespan=ErdCommon.erdMgr.getTimespan();
			String from="";
			String to="";
			// A date is printed only where the regular period differs from the overall timespan. A
			// blank cell means it matches that boundary, or that either period is unset.
			if (timespan!=null && availablePeriod_regular!=null) {
				EdbDate date;
				date=availablePeriod_regular.getDateFrom();
				if (!timespan.getDateFrom().equals(date)) {
					from=date.toUDate().getText();
				}
				date=availablePeriod_regular.getDateTo();
				if (!timespan.getDateTo().equals(date)) {
					to=date.toUDate().getText();
				}
			}
			container.add(EdbDoc.createCell(from));
			container.add(EdbDoc.createCell(to));
		}
		if (!s_erad_rid.isEmpty() && ErdCommon.utlfResolver!=null && ErdCommon.erd_kakenDict!=null) { /* ERAD_RID */
			SMValue smv=new SMValue();
			for (UTLFId id_erad:s_erad_rid) {
				smv.add(idhdr_ERAD_RID.getResearcherNumber(id_erad));
			}
			container.add(EdbDoc.createCell(smv.toString()));
		} else {
			container.add(EdbDoc.createCell());
		}
		/* EIDs */
		{
			SMValue smv=new SMValue();
			for (EdbEID e:s_eids) {
				smv.add(""+e);
			}
			container.add(EdbDoc.createCell(smv.toString()));
		}
		{ /* staff number of the primary personnel record */
			UDict pdict=getPrimaryPersonnelDict();
			// The cell is empty when there is no primary personnel record.
			container.add(EdbDoc.createCell(pdict!=null ? pdict.getText(new UPath("職員番号"),"") : ""));
		}
		if (!s_erad_rid.isEmpty() && ErdCommon.utlfResolver!=null && ErdCommon.erd_kakenDict!=null) { /* ERAD_RID */
			SMValue smv=new SMValue();
			SMValue smv_kaken_en=new SMValue();
			SMValue smv_kaken_ja=new SMValue();
			for (UTLFId id_erad:s_erad_rid) {
				Set<GrantAward> s_ga=new TreeSet<>();
				String erad=idhdr_ERAD_RID.getResearcherNumber(id_erad);
				try {
					UTLF u=ErdCommon.utlfResolver.resolve(KAKEN.idHandler_API_GrantAwards_XML.createId(erad));
					if (u==null) {
						continue;
					}
					// Awards the person declined are left out here. Awards where the person is not
					// found as a member are kept.
					for (GrantAward ga:GrantAward.parse(u,null)) {
						GrantAward.GA_Member m=ga.getMember(erad);
						if (m!=null) {
							if (m.isDeclined()) {
								continue;
							}
						}
						s_ga.add(ga);
					}
				} catch (UTLFException|IOException ex) {
					System.err.println(ex);
				}

				StringBuilder builder=new StringBuilder();
				builder.append("000000000000").append(erad);
				String erad13="1"+builder.substring(builder.length()-12);

				Set<String> s_names_en=new HashSet<>();
				Set<String> s_names_ja=new HashSet<>();
				if (s_ga.size()>0) {
					for (GrantAward ga:s_ga) {
						String en="";
						String ja2="";
						GrantAward.GA_Member m=ga.getMember(erad);
						if (m!=null) {
							MLText mlname=m.getFullName();
							en=mlname.get(MLText.ML.EN);
							ja2=mlname.get(MLText.ML.JA);
						}
						if (TextUtility.textIsValid(en) && en.equals(ja2)) {
							if (TextUtility.textIsEnglish(en)) {
								s_names_en.add(en);
							} else {
								s_names_ja.add(ja2);
							}
						} else {
							if (TextUtility.textIsValid(en)) {
								s_names_en.add(en);
							}
							if (TextUtility.textIsValid(ja2)) {
								s_names_ja.add(ja2);
							}
						}
					}
				}

				/* ERAD_RID -> NInjaAL RID */
				smv.add("https://nrid.nii.ac.jp/en/nrid/"+erad13+"/");
				smv_kaken_en.addAll(s_names_en);
				smv_kaken_ja.addAll(s_names_ja);
			}
			container.add(EdbDoc.createCell(smv.toString()));
			container.add(EdbDoc.createCell(smv_kaken_en.toString()));
			container.add(EdbDoc.createCell(smv_kaken_ja.toString()));
		} else {
			container.add(EdbDoc.createCell());
			container.add(EdbDoc.createCell());
			container.add(EdbDoc.createCell());
		}
		container.add(EdbDoc.createCell("http://pub2.db.example/ERD/person/"+person.eid()+"/work-ja.html"));
		return container;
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

    //! JUIR言語名への変換表
    private static HashMap<String,String>JUIR_lut_lang=new HashMap<>();
	static {
		// Keys are EDB language names and values are JUIR language names. 韓国語 has no own JUIR name
		// and falls into その他外国語.
		JUIR_lut_lang.put("英語", "英語");
		JUIR_lut_lang.put("日本語", "日本語");
		JUIR_lut_lang.put("中国語", "中国語");
		JUIR_lut_lang.put("仏語", "フランス語");
		JUIR_lut_lang.put("独語", "ドイツ語");
		JUIR_lut_lang.put("露語", "ロシア語");
		JUIR_lut_lang.put("韓国語", "その他外国語");
	}
	//! JUIR性別の変換表
	private static HashMap<String,String> JUIR_lut_sex = new HashMap<>();
	static {
		// Keys are EDB sex names and values are the one-letter JUIR forms.
		JUIR_lut_sex.put("男性", "男");
		JUIR_lut_sex.put("女性", "女");
	}

	//! ResearchMap著作種別のEID集合(著書)
	private static HashSet<EdbEID> Ixdevel_biblio_s_kinds = 
		new HashSet<>(
			Arrays.asList(
						new EdbEID(10442) // 単行本（学術書）
						));

	//! ResearchMap著作種別のEID集合(論文)
	private static HashSet<EdbEID> Ixdevel_paper_s_kinds = 
		new HashSet<>(
			Arrays.asList(
						new EdbEID(10443), // 研究論文
						new EdbEID(60752), // 総説・解説（その他）
						new EdbEID(10444) // 速報，短報，研究ノート等（学術雑誌）
						));

	//! ResearchMap著作種別のEID集合(Misc)
	private static HashSet<EdbEID> Ixdevel_misc_s_kinds = 
		new HashSet<>(
			Arrays.asList(
						new EdbEID(10445), // 総説・解説（学術雑誌）
						new EdbEID(60753)
						));

	//! ResearchMap著作種別のEID集合(講演)
	private static HashSet<EdbEID> Ixdevel_conference_s_kinds = 
		new HashSet<>(
			Arrays.asList(
						new EdbEID(10446), // 国際会議
						new EdbEID(20015),
						new EdbEID(10447)
						));

	//! ResearchMap著作種別のEID集合(作品)
	private static HashSet<EdbEID> Ixdevel_work_s_kinds = 
		new HashSet<>(
			Arrays.asList(
						new EdbEID(60746)
						));

	//! ResearchMap言語名への変換表
	private static HashMap<String,String> Ixdevel_lut_lang = new HashMap<>();
	static {
		// Values are three-letter ISO 639 codes, e.g. 独語 → "deu".
		Ixdevel_lut_lang.put("英語", "eng");
		Ixdevel_lut_lang.put("日本語", "jpn");
		Ixdevel_lut_lang.put("中国語", "zho");
		Ixdevel_lut_lang.put("仏語", "fra");
		Ixdevel_lut_lang.put("スペイン語", "spa");
		Ixdevel_lut_lang.put("露語", "rus");
		Ixdevel_lut_lang.put("独語", "deu");
		Ixdevel_lut_lang.put("韓国語", "kor");
	}

	//! JUIR業績収集: 論文
	public void createJUIR_paper(JUIR.Creator creator){
		int year = creator.getDate().year();

		for(EdbEID eid:getJUIRArticles(year,false,JUIR_paper_s_kinds)){
			EdbArticle article = edb.getArticle(eid);
			int lang = decideLanguage(article);

			CKPI.Record record = creator.createRecord(this);

			// 学術論文サイト
			if (article.getTimesCitedOnScopus() >= 0) {
				// Scopusに登録されている論文
				record.put("学術論文サイト", "Web of ScienceまたはScopus");
			} else {
				// 未登録論文
				record.put("学術論文サイト", "");
			}

			//  国際共著論文フラグ
			List<EdbExtDB_Scopus.Article> l_articles_on_scopus = article.getScopusArticles();
			EdbEID eid_collab = article.getCollaboration();
			// When the article has no valid collaboration type, the first valid one among its
			// Scopus records is used. If none is valid, the flag is written as an empty string.
			if (!eid_collab.isValid()) {
					for(EdbExtDB_Scopus.Article article_on_scopus: l_articles_on_scopus) {
							eid_collab = article_on_scopus.getCollaboration();
							if (eid_collab.isValid()) break;
					}
			}							
			if (eid_collab.isValid()) {
					boolean intl_collabo = false;
					// Only these two collaboration EIDs give "1". Any other valid type gives "0".
					switch(eid_collab.get()){
					// 国際共著を表す共著区分
					case 309493:
					case 309552:
						intl_collabo = true; break;
					default: break;
					}
					record.put("国際共著論文フラグ", intl_collabo ? "1" : "0");
			} else {
					record.put("国際共著論文フラグ", "");
			}

			// Text written for each kind must match the labels JUIR expects for the kinds in
			// JUIR_paper_s_kinds.
			String kind = "";
			switch(article.getKind().get()){
			case 10443: kind = "研究論文"; break;
			case 10444: kind = "速報，短報，研究ノート等（学術雑誌）"; break;
			case 10445: kind = "総説・解説（学術雑誌）"; break;
			case 60752: kind = "総説・解説（その他）"; break;
			default:kind="";break;
			}
			// Kinds outside the four above leave 掲載種別 unset instead of writing an empty value.
			if(TextUtility.textIsValid(kind))record.put("掲載種別", kind);

			// Every exported paper is marked as peer-reviewed, whatever the article holds.
			record.put("査読付き", "有り");
			
			record.put("招待論文", 
					article.getInvitation().isValid() ? "有り" : "無し");
			
			// 著者数による按分
			{
				// 分担執筆数を取り出し
				int n = 0;
				// Only authors with a valid EID who are also count targets of the creator are
				// counted. Unlinked names never reduce the share.
				for(EdbDatum author:article.authors()){
					if(!author.eidIsValid()) continue;
					// カウント対象者のみ数える
					if(!creator.isCountPerson(author.createLogisticsId())) continue;
					n++;
				}
				// もし著者欄にデータが入っていなければ自分以外は数えない事とする
				if(n==0)n=1;
				// Proportional share is 1/n over counted co-authors, e.g. three counted authors
				// give "0.3333333333333333". When no author qualifies, n is forced to 1 first, so
				// the share is "1.0" rather than Infinity.
				record.put("按分比", ""+(1.0/n));
			}

			// 雑誌区分 IF(国内学術書) 国内学術書 ELSE  国際学術書
			record.put("雑誌区分", lang==2 ? "国内学術書" : "国際学術書");
			
			// 論文ID
			record.put("論文ID", article.createLogisticsId().toString());

			// 論文タイトル_日
			// 論文タイトル_英
			putJUIRRecord(record,"論文タイトル_日","論文タイトル_英",article,"@.title");

			// 掲載雑誌名_日
			// 掲載雑誌名_英
			putJUIRRecord(record,"掲載雑誌名_日","掲載雑誌名_英",article,"@.magazine");

			// （巻
			record.put("巻", getColumnValueForJUIR(article,0,"@.volume"));

			// 号）
			record.put("号", getColumnValueForJUIR(article,0,"@.number"));

			// 開始ページ　終了ページ
			for(EdbDatum d:article.iterable("@.page")){
				// Only page entries that are world-readable (permission 0) and have usable English
				// text are used. The text is split at the first space, e.g. "123 130" gives start
				// "123" and end "130". With no space, or a space at index 0, the whole text
				// becomes the start page and the end page is empty.
				if(d.getReadPermission()!=0)continue;
				if(!d.EnglishIsUsable())continue;
				String text1 = d.getEnglish();
				String text2 = "";
				int idx = text1.indexOf(" ");
				if(idx>0){
					text2=text1.substring(idx+1);
					text1=text1.substring(0,idx);
				}
				record.put("開始ページ", text1);
				record.put("終了ページ", text2);
			}
			// 発行年月日
			record.put("発行年月日", article.getDate().toUDate().getText());
			
			// 著者情報_日_複数
			// 著者情報_英_複数
			putJUIRRecord(record,"著者情報_日_複数","著者情報_英_複数",article,"@.author");
			
			// 記述言語
			record.put("記述言語",JUIR_lut_lang.get(getColumnValueForJUIR(article,2,"@.language").toString()));

			// 出版者_日
			// 出版者_英
			putJUIRRecord(record,"出版者_日","出版者_英",article,"@.publisher");

			// ISSN
			ISSN issn = article.getISSN();
			if (!Logistics.isValid(issn)) 
			{
				// The first magazine with a valid EID that loads supplies the ISSN, and the loop
				// stops there even if that ISSN is itself invalid.
				for(EdbDatum d:article.iterable("@.magazine")){
					if (!d.eidIsValid()) continue;
					EdbMagazine mag = edb.getTuple(EdbMagazine.class, d);
					if (mag != null) {
						issn = mag.getISSN();
						break;
					}
				}
			}
				
			record.put("ISSN", Logistics.isValid(issn) ? issn.getLocalId(1) : null);

			// DOI
			DOI doi = article.getDOI();
			if (!Logistics.isValid(doi))
			{
					// The first valid DOI among the Scopus records wins. If none is valid, null is
					// written.
					for(EdbExtDB_Scopus.Article article_on_scopus: l_articles_on_scopus) {
							doi = article_on_scopus.getDOI();
							if (Logistics.isValid(doi)) break;
					}
			}
			record.put("DOI", Logistics.isValid(doi) ? doi.getLocalId(1) : null);

			// PMID
			PubMed.PMID pmid = article.getPMID();
			if (!Logistics.isValid(pmid))
			{
					// The PMID falls back to the Scopus records in the same way as the DOI.
					for(EdbExtDB_Scopus.Article article_on_scopus: l_articles_on_scopus) {
							pmid = article_on_scopus.getPMID();
							if (Logistics.isValid(pmid)) break;
					}
			}
			record.put("PMID", Logistics.isValid(pmid) ? pmid.getLocalId(1) : null);

			// 概要_日
			// 概要_英
			putJUIRRecord(record,"概要_日","概要_英",article,"@.summary");

			//  WebOfScienceID
			WebOfScience.ArticleNumber wos = article.getWOS();
			record.put("WebOfScienceID", 
					Logistics.isValid(wos) ? wos.getLocalId(1) : null);
			
			// ScopusID
			Set<Scopus.ScopusArticleId> s_scopusIds = article.getScopusArticleIds();
			// When the article has no Scopus IDs of its own, the IDs of all linked Scopus records
			// are gathered into the same set.
			if (s_scopusIds.isEmpty()){
				for(EdbExtDB_Scopus.Article article_on_scopus: l_articles_on_scopus) {
					s_scopusIds.addAll(article_on_scopus.getScopusArticleIds());
				}
			}
			if(!s_scopusIds.isEmpty()){
				// Only the first ID the set yields is written, even when there are several.
				for(Scopus.ScopusArticleId id:s_scopusIds){
					record.put("ScopusID", id.getLocalId(1));
					break;
				}
			}else{
				record.put("ScopusID", null);
			}
				
			// 備考
			record.put("備考", EDB.createWebBrowserURL(article).toString());
			
			creator.add(record);
		}
	}

	//! JUIR業績収集: 著書
	public void createJUIR_book(JUIR.Creator creator){
		int year = creator.getDate().year();

		for(EdbEID eid:getJUIRArticles(year,false,JUIR_book_s_kinds)){
			EdbArticle article = edb.getArticle(eid);
			CKPI.Record record = creator.createRecord(this);
			
			// 書籍種別
			record.put("書籍種別", "単行本（学術書）");
			
			// 執筆区分 単著 IF(非共著) 共著 ELSE 単著
			record.put("執筆区分", 
					    article.isSingleAuthor()?"単著":"共著");
			
			// 著書ID
			record.put("著書ID", article.createLogisticsId().toString());

			// 発行年
			record.put("発行年", ""+article.getDate().year());
									  
			// 発行月
			record.put("発行月", ""+article.getDate().month());
									  
			// 発行年月日
			record.put("発行年月日", article.getDate().toUDate().getText());

			// 著書タイトル_日
			// 著書タイトル_英
			putJUIRRecord(record,"著書タイトル_日","著書タイトル_英",article,"@.title");

			// 出版社_日
			// 出版社_英
			putJUIRRecord(record,"出版社_日","出版社_英",article,"@.publisher");

			// 著者名_日_複数
			// 著者名_英_複数
			putJUIRRecord(record,"著者名_日_複数","著者名_英_複数",article,"@.author");

			// 備考
			record.put("備考", 
					EDB.createWebBrowserURL(article).toString());
			
			creator.add(record);
		}
	}

	//! JUIR業績収集: 知的財産権
	public void createJUIR_ip_right(JUIR.Creator creator){
		int year = creator.getDate().year();

		creator.createRecord(this);
	}

	//! JUIR業績収集: 特許
	public void createJUIR_patent_trans(JUIR.Creator creator){
		int year = creator.getDate().year();

		creator.createRecord(this);
	}

	//! JUIR業績収集: 口頭発表
	public void createJUIR_presentation(JUIR.Creator creator){
		int year = creator.getDate().year();

		for(EdbEID eid:getJUIRArticles(year,true,JUIR_presentation_s_kinds)){
			EdbArticle article = edb.getArticle(eid);
			
			CKPI.Record record = creator.createRecord(this);
			
			// 会議区分
			record.put("会議区分",
					   article.getKind().equals(10446) ? "国際会議" : "国内会議");

			// 会議種別　口頭発表（一般）
			record.put("会議種別",
					   "口頭発表（一般）");
			
			// 招待の有無　無し
			record.put("招待の有無",
					   "無し");
			
			// タイトル_日
			// タイトル_英
			putJUIRRecord(record,"タイトル_日","タイトル_英",
					article,"@.title");
			
			// 講演者_日_複数
			// 講演者_英_複数
			putJUIRRecord(record,"講演者_日_複数","講演者_英_複数",
					article,"@.author");

			// 会議名_日
			putJUIRRecord(record,"会議名_日","会議名_英",
					article,"@.magazine");

			// 開催年月日
			record.put("開催年月日", article.getDate().toUDate().getText());

			// 主催者_日
			putJUIRRecord(record,"主催者_日","主催者_英",
					article,"@.publisher");

			// 概要_日
			// 概要_英
			putJUIRRecord(record,"概要_日","概要_英",
					article,"@.summary");

			// 備考
			record.put("備考", 
					EDB.createWebBrowserURL(article).toString());
			
			creator.add(record);
		}
	}

	//! JUIR業績収集: 受賞(教員)
	public void createJUIR_teacher_award(JUIR.Creator creator){
		int year = creator.getDate().year();

		// A person with no prizes produces no award records.
		if(ca_prize==null || ca_prize.size()==0)return;
		for(EdbEID eid:ca_prize.eidList()){
			EdbTuple tuple = edb.getTuple(eid);
			if(tuple==null || !(tuple instanceof EdbPrize))continue;
			EdbPrize prize = (EdbPrize)tuple;

			// Prizes are matched by fiscal year, not calendar year, against the creator's year.
			if(prize.getDate().getFiscalYear()!=year)continue;

			CKPI.Record record = creator.createRecord(this);

			// 受賞区分
			record.put("受賞区分", "その他の賞");

			// 受賞年月日
			record.put("受賞年月日", prize.getDate().toUDate().getText());

			// 賞名_日
			// 賞名_英
			putJUIRRecord(record,"賞名_日","賞名_英",
					prize,"@.name");

			// 授与機関_日
			// 授与機関_英
			putJUIRRecord(record,"授与機関_日","授与機関_英",
					prize,"@.awarder");

			// 受賞者_グループ_日
			// 受賞者_グループ_英
			putJUIRRecord(record,"受賞者_グループ_日","受賞者_グループ_英",
					prize,"@.awardee");

			// 説明_日
			// 説明_英
			putJUIRRecord(record,"説明_日","説明_英",
					prize,"@.theme");

			// 備考
			record.put("備考", 
					EDB.createWebBrowserURL(prize).toString());
			
			creator.add(record);
		}

	}

	//! JUIR業績収集: 受賞(学生)
	public void createJUIR_students_award(JUIR.Creator creator){
		int year = creator.getDate().year();

		creator.createRecord(this);
	}

	//! JUIR業績収集: 外部資金
	public void createJUIR_external_fund(JUIR.Creator creator){
		int year = creator.getDate().year();

		ErdBudget.BudgetTotal bt;

		// Each of the three fund categories yields its own record, and only when its total for the
		// year is positive. The amount is cast to long, dropping any fraction. The same figure
		// fills both the combined and the direct-cost column, as 備考 states.
		bt = ErdCommon.erd_budget.findBudget(s_budget_incomes,year,ErdBudget.s_JUIR_source_fund_contract);
		if(bt!=null && bt.amount>0){
			CKPI.Record record = creator.createRecord(this);
			// 直接間接経費合計額
			record.put("直接間接経費合計額", ""+(long)bt.amount);
			// 外部資金種別　受託研究
			record.put("外部資金種別", "受託研究");
			// 直接経費　合計額
			record.put("直接経費", ""+(long)bt.amount);
			// 備考　直接経費のみ計上．
			record.put("備考", "直接経費のみ計上．");
			creator.add(record);
		}

		bt = ErdCommon.erd_budget.findBudget(s_budget_incomes,year,ErdBudget.s_JUIR_source_fund_collaboration);
		if(bt!=null && bt.amount>0){
			CKPI.Record record = creator.createRecord(this);
			// 直接間接経費合計額
			record.put("直接間接経費合計額", ""+(long)bt.amount);
			// 外部資金種別　共同研究
			record.put("外部資金種別", "共同研究");
			// 直接経費　合計額
			record.put("直接経費", ""+(long)bt.amount);
			// 備考　直接経費のみ計上．
			record.put("備考", "直接経費のみ計上．");
			creator.add(record);
		}

		bt = ErdCommon.erd_budget.findBudget(s_budget_incomes,year,ErdBudget.s_JUIR_source_fund_etc);
		if(bt!=null && bt.amount>0){
			CKPI.Record record = creator.createRecord(this);
			// 直接間接経費合計額
			record.put("直接間接経費合計額", ""+(long)bt.amount);
			// 外部資金種別　受託事業・共同事業
			record.put("外部資金種別", "受託事業・共同事業");
			// 直接経費　合計額
			record.put("直接経費", ""+(long)bt.amount);
			// 備考　直接経費のみ計上．
			record.put("備考", "直接経費のみ計上．");
			creator.add(record);
		}
	}

	//! JUIR業績収集: 寄附
	public void createJUIR_donation(JUIR.Creator creator){
		int year = creator.getDate().year();

		ErdBudget.BudgetTotal bt;

		bt = ErdCommon.erd_budget.findBudget(s_budget_incomes,year,ErdBudget.s_JUIR_source_donation);
		// Donations follow the same rule: one record only when the year's total is positive.
		if(bt!=null && bt.amount>0){
			CKPI.Record record = creator.createRecord(this);
			// 入金額
			record.put("入金額", ""+(long)bt.amount);
			creator.add(record);
		}
	}
	
	private String getJUIR_grant_in_aid_role(GrantAward ga){
		String role="代表";
		GrantAward.GA_Member m=ga.getPrincipalInvestigator();
		if(m!=null){
		  String id=m.getId();
		  // A principal investigator whose number is one of this person's e-Rad numbers makes the
		  // role 代表. Otherwise the PI's institution decides between an internal and an external
		  // co-investigator. With no PI the role stays 代表.
		  if(TextUtility.textIsValid(id) && s_erad_rid.contains(idhdr_ERAD_RID.createId(id))){
			role="代表";
		  }else if("徳島大学".equals(m.getInstitution().get(MLText.JA))){
			role="分担（学内）";
		  }else{
			role="分担（学外）";
		  }
		}
		return role;
	}
	public void createJUIR_grant_in_aid(JUIR.Creator creator){
		int year=creator.getDate().year();
		Set<GrantAward> s_ga=new TreeSet<>();
		for(UTLFId id_erad:s_erad_rid){
			String erad=idhdr_ERAD_RID.getResearcherNumber(id_erad);
			try{
				UTLF u=ErdCommon.utlfResolver.resolve(KAKEN.idHandler_API_GrantAwards_XML.createId(erad));
				if(u!=null){
					for(GrantAward ga:GrantAward.parse(u,null)){
						GrantAward.GA_Member m=ga.getMember(erad);
						// An award is kept when this researcher is not listed as a member or is
						// listed and has not declined.
						if(m==null || !m.isDeclined()){
							s_ga.add(ga);
						}
					}
				}
			}catch(UTLFException|IOException ex){
				System.err.println(ex);
			}
		}
		Map<String,GrantAward> m_year_ga=new HashMap<String,GrantAward>();
		for(GrantAward ga:s_ga){
			GrantAward.GA_PeriodOfAward period=ga.getPeriodOfAward();
			// Both fiscal-year bounds are inclusive. Awards are keyed by award number, so
			// duplicates collapse into one entry.
			if(year>=period.getStartFiscalYear() && period.getEndFiscalYear()>=year){
				m_year_ga.put(ga.getAwardNumber(),ga);
			}
		}
		ArrayList<UDict> l_divide=new ArrayList<>();
		for(UTLFId rid:s_erad_rid){
			l_divide.addAll(creator.getKakenDivideList(rid));
		}
		Set<String> s_printed=new HashSet<>();
		for(UDict dict:l_divide){
			try{
				// A missing 年度 reads as 0 and never matches, so that entry is skipped.
				if(dict.getInteger(new UPath("年度"),0L)!=year) continue;
				String pn=dict.getText(new UPath("課題番号"),"");
				// s_printed is shared with the award loop below, so a project already recorded
				// from the divide list is never recorded again from m_year_ga.
				if(!s_printed.add(pn)) continue;
				// 直接・間接
				UObject uo;
				// The direct amount is taken from the first path that exists, in this order:
				// requested amount, required amount, this year's direct amount, then the plain
				// direct amount.
				uo=dict.getNodeObject(new UPath("金額","本年度","直接","請求額"));
				if(uo==null) uo=dict.getNodeObject(new UPath("金額","本年度","直接","所要額"));
				if(uo==null) uo=dict.getNodeObject(new UPath("金額","本年度","直接"));
				if(uo==null) uo=dict.getNodeObject(new UPath("金額","直接"));
				long direct=0l;
				if(uo!=null){
					direct=TextUtility.textToInteger(uo.getText());
				}
				// Entries with no direct amount, or a zero one, produce no record.
				if(direct==0l) continue;
				// The default ratio is used when the award cannot be found or has no positive
				// direct cost. Direct 1,000,000 gives indirect 300,000 and total 1,300,000.
				double di_ratio=0.3;
				GrantAward ga=creator.getGrantAward(pn);
				if(ga==null){
					System.err.println("Warning GrantAward : ("+year+") "+pn+" is not found. "+getPrimaryResearcherNumber());
				}else{
					long ga_total=-1,ga_direct=-1,ga_indirect=-1;
					GrantAward.GA_AwardAmount aa=ga.getAwardAmount(year);
					if(aa==null) aa=ga.getAwardAmount();
					if(aa!=null){
						ga_total=aa.getTotalCost();
						ga_direct=aa.getDirectCost();
						ga_indirect=aa.getIndirectCost();
					}
					if(ga_direct>0)
						di_ratio=((double)ga_indirect)/ga_direct;
				}
				// The cast truncates toward zero, so fractional yen are dropped.
				long indirect=(long)(direct*di_ratio);
				long total=direct+indirect;
				CKPI.Record record=creator.createRecord(this);
				record.put("直接間接経費合計額",""+total);
				if(ga!=null) record.put("新規_継続区分",(ga.getFirstAwardYear()==year)?"新規":"継続");
				if(ga!=null) record.put("代表区分",getJUIR_grant_in_aid_role(ga));
				record.put("直接経費",""+direct);
				record.put("間接経費",""+indirect);
				record.put("制度名","科学研究費補助金事業");
				if(ga!=null) record.put("種目",ga.getCategory().getText());
				else record.put("種目",dict.getText(new UPath("課題番号","研究種目"),""));
				record.put("課題番号",pn);
				if(ga!=null) record.put("題目",ga.getTitle().get(MLText.JA));
				if(ga!=null) record.put("備考",ga.createURL()+"\n間接経費は全体の直接経費と間接経費の比より算定した．");
				creator.add(record);
			}catch(UTLFException ex){
				System.err.println(ex);
			}
		}
		for(GrantAward ga:m_year_ga.values()){
			String pn=ga.getAwardNumber();
			if(!s_printed.add(pn)) continue;
			if(ga.getAwardAmount().getTotalCost()==0l) continue;
			int members=0,ourMembers=0;
			for(GrantAward.GA_Member m:ga.getMembers()){
				if(m.isDeclined()) continue;
				members++;
				String id=m.getId();
				if(TextUtility.textIsValid(id) && creator.isCountPerson(idhdr_ERAD_RID.createId(id))){
					ourMembers++;
				}
			}
			long ga_total=0l,ga_direct=0l,ga_indirect=0l;
			GrantAward.GA_AwardAmount aa=ga.getAwardAmount(year);
			if(aa!=null){
				ga_total=aa.getTotalCost();
				ga_direct=aa.getDirectCost();
				ga_indirect=aa.getIndirectCost();
			}else{
				// Per-year amounts that exist but lack this year skip the award. Only an award
				// with no per-year list is spread evenly over its years with integer division:
				// 3,000,000 over 3 years gives 1,000,000.
				if(ga.getAwardAmountList().size()>0) continue;
				int years=ga.getYears();
				aa=ga.getAwardAmount();
				ga_total=aa.getTotalCost()/years;
				ga_direct=aa.getDirectCost()/years;
				ga_indirect=aa.getIndirectCost()/years;
			}
			if(ga_total==0l) continue;
			double di_radio=((double)ga_indirect)/ga_total;
			// evaluate budget in the case of joint works
			if(members>1){
				ErdBudget.BudgetTotal bt=ErdCommon.erd_budget.findBudgetGASR(s_budget_incomes,year,pn,ErdBudget.s_JUIR_source_grant_in_aid_MEXT);
				if(bt!=null && bt.count>0){
					ga_direct=(long)bt.amount;
					ga_indirect=(long)(ga_direct*di_radio);
					ga_total=ga_direct+ga_indirect;
				}else if(ourMembers>0 && (bt=ErdCommon.erd_budget.findBudgetGASR(null,year,pn,ErdBudget.s_JUIR_source_grant_in_aid_MEXT))!=null && bt.count>0){
					ga_direct=((long)bt.amount)/ourMembers;
					ga_indirect=(long)(ga_direct*di_radio);
					ga_total=ga_direct+ga_indirect;
				}else{
					continue;// 複数メンバーかつ予算未計上の場合は計上しない
				}
			}
			if(ga_total==0l) continue;
			CKPI.Record record=creator.createRecord(this);
			record.put("直接間接経費合計額",""+ga_total);
			record.put("新規_継続区分",(ga.getFirstAwardYear()==year)?"新規":"継続");
			record.put("代表区分",getJUIR_grant_in_aid_role(ga));
			record.put("直接経費",""+ga_direct);
			record.put("間接経費",""+ga_indirect);
			record.put("制度名","科学研究費助成事業");
			record.put("種目",ga.getCategory().getText());
			record.put("課題番号",pn);
			record.put("題目",ga.getTitle().get(MLText.JA));
			record.put("備考",ga.createURL()+"\n間接経費は全体の直接経費と間接経費の比より算定した．");
			creator.add(record);
		}
		ErdBudget.BudgetTotal bt;
		// MHLW and other grant budgets are recorded as direct cost only, truncated to whole units,
		// and only when positive.
		bt=ErdCommon.erd_budget.findBudget(s_budget_incomes, year,ErdBudget.s_JUIR_source_grant_in_aid_MHLW);
		if(bt!=null && bt.amount>0.0){
			CKPI.Record record=creator.createRecord(this);
			record.put("直接間接経費合計額",""+(long)bt.amount);
			record.put("制度名","厚生労働科研費補助金");
			record.put("直接経費",""+(long)bt.amount);
			record.put("備考","直接経費のみ計上．");
			creator.add(record);
		}
		bt=ErdCommon.erd_budget.findBudget(s_budget_incomes, year,ErdBudget.s_JUIR_source_grant_in_aid_ETC);
		if(bt!=null && bt.amount>0.0){
			CKPI.Record record=creator.createRecord(this);
			record.put("直接間接経費合計額",""+(long)bt.amount);
			record.put("制度名","科学研究費補助金(その他)");
			record.put("直接経費",""+(long)bt.amount);
			record.put("備考","直接経費のみ計上．");
			creator.add(record);
		}
	}
	/**
	 * Checks are cumulative: check 1 requires A, 2 requires A and B, and 3 requires A, B and C.
	 * Empty text fails every level. On false the caller drops the record, including any field
	 * already put into it.
	 */
	private boolean putJUIREvalSheetData(CKPI.Record record,UDict item,int check){
		String text=item.getText(new UPath("Work","TEXT"),"");
		if(!TextUtility.textIsValid(text)) return false;
		if(check>=1 && item.getObject(new UPath("A"))==null) return false;
		if(check>=2 && item.getObject(new UPath("B"))==null) return false;
		if(check>=3 && item.getObject(new UPath("C"))==null) return false;
		record.put("備考",text);
		return true;
	}
	public void createJUIR_trial(JUIR.Creator creator){
		// No record is added.
		int year=creator.getDate().year();
		CKPI.Record record=creator.createRecord(this);
	}
	public void createJUIR_other(JUIR.Creator creator){
		// No record is added.
		int year=creator.getDate().year();
		CKPI.Record record=creator.createRecord(this);
	}
	public void createJUIR_invitation(JUIR.Creator creator){
		// No record is added.
		int year=creator.getDate().year();
		CKPI.Record record=creator.createRecord(this);
	}
	public void createJUIR_dispatch(JUIR.Creator creator){
		// No record is added.
		int year=creator.getDate().year();
		CKPI.Record record=creator.createRecord(this);
	}
	public void createJUIR_social_educ(JUIR.Creator creator){
		int year=creator.getDate().year();
		UDict dict=creator.getEvalSheetData(year,getPrimaryERAD_RID());
		// Without an evaluation sheet for this year no records are added.
		if(dict==null) return;
		for(UDict item:dict.getObjectList(UDict.class,new UPath("(3)","④"))){
			CKPI.Record record=creator.createRecord(this);
			if(!putJUIREvalSheetData(record,item,2)) continue;
			creator.add(record);
		}
		for(UDict item:dict.getObjectList(UDict.class,new UPath("(3)","⑤"))){
			CKPI.Record record=creator.createRecord(this);
			if(!putJUIREvalSheetData(record,item,2)) continue;
			creator.add(record);
		}
		for(UDict item:dict.getObjectList(UDict.class,new UPath("(3)","⑥"))){
			CKPI.Record record=creator.createRecord(this);
			if(!putJUIREvalSheetData(record,item,3)) continue;
			creator.add(record);
		}
	}
	public void createJUIR_external_committee(JUIR.Creator creator){
		int year=creator.getDate().year();
		UDict dict=creator.getEvalSheetData(year,getPrimaryERAD_RID());
		if(dict==null) return;
		// 学協会
		for(UDict item:dict.getObjectList(UDict.class,new UPath("(3)","②"))){
			CKPI.Record record=creator.createRecord(this);
			record.put("区分","学協会");
			if(!putJUIREvalSheetData(record,item,2)) continue;
			creator.add(record);
		}
		for(UDict item:dict.getObjectList(UDict.class,new UPath("(3)","③"))){
			CKPI.Record record=creator.createRecord(this);
			String kind="その他";
			// Only the exact selections "国" and "県，市" map to a specific kind. Anything else,
			// including a missing selection, becomes その他.
			switch(item.getText(new UPath("A","SELECTION"),"")){
			case "国":
				kind="政府";
				break;
			case "県，市":
				kind="自治体";
				break;
			default:
				kind="その他";
				break;
			}
			record.put("区分",kind);
			if(!putJUIREvalSheetData(record,item,2)) continue;
			creator.add(record);
		}
	}
	public void createJUIR_medical_care(JUIR.Creator creator){
		// No record is added.
		int year=creator.getDate().year();
		CKPI.Record record=creator.createRecord(this);
	}
	public void createJUIR_duty_add_allowance(JUIR.Creator creator){
		int year=creator.getDate().year();
		UDict dict=creator.getEvalSheetData(year,getPrimaryERAD_RID());
		if(dict==null) return;
		for(UDict item:dict.getObjectList(UDict.class,new UPath("(4)","③"))){
			CKPI.Record record=creator.createRecord(this);
			record.put("全学_部局_委員会別","メンター");
			if(!putJUIREvalSheetData(record,item,3)) continue;
			creator.add(record);
		}
		for(UDict item:dict.getObjectList(UDict.class,new UPath("(4)","④"))){
			CKPI.Record record=creator.createRecord(this);
			String kind="部局";
			// Only the listed university-wide selections count as 全学. Every other value falls back
			// to 部局.
			switch(item.getText(new UPath("A","SELECTION"),"")){
			case "全学委員会":
			case "全学ワーキング":
			case "全学センター，室":
				kind="全学";
				break;
			default:
				kind="部局";
				break;
			}
			record.put("全学_部局_委員会別",kind);
			if(!putJUIREvalSheetData(record,item,2)) continue;
			creator.add(record);
		}
		for(UDict item:dict.getObjectList(UDict.class,new UPath("(4)","⑤"))){
			CKPI.Record record=creator.createRecord(this);
			String kind="部局";
			switch(item.getText(new UPath("A","SELECTION"),"")){
			case "全学委員会":
			case "全学ワーキング":
			case "全学センター等運営委員会":
				kind="全学";
				break;
			default:
				kind="部局";
				break;
			}
			record.put("全学_部局_委員会別",kind);
			if(!putJUIREvalSheetData(record,item,3)) continue;
			creator.add(record);
		}
	}
	public void createJUIR_administrative_allowance(JUIR.Creator creator){
		int year=creator.getDate().year();
		for(UDict dict:creator.getRole(getPrimaryERAD_RID())){
			try{
				// Role entries from other years, or without 年度, are skipped. A parse failure is
				// logged and the entry is skipped.
				if(dict.getInteger(new UPath("年度"),0L)!=year) continue;
			}catch(UTLFException ex){
				System.err.println(ex);
				continue;
			}
			CKPI.Record record=creator.createRecord(this);
			// A missing CKPI role name is recorded as その他役職.
			record.put("区分",dict.getText(new UPath("CKPI役職"),"その他役職"));
			record.put("役職等名",dict.getText(new UPath("組織"),"")+"/"+dict.getText(new UPath("職名"),""));
			creator.add(record);
		}
	}
    enum Ixdevel_LANG_MODE
    {
        BOTH,
        JAPANESE,
        ENGLISH,
        NONE
    }

    /**
     * Builds one CKPI record for this person as of the creator's reference date and adds it to the
     * creator.
     */
    public void createJUIR_teacher(JUIR.Creator creator)
    {
        EdbDate date = creator.getDate();
        int year = date.year();
        UDict pdict = getPrimaryPersonnelDict();
        UDate uDate = new UDate(date.year(), date.month(), date.day());
        UDate hDate = null;
        // use the latest personnel history entry that began on or before the reference date
        for (UDict hdict : pdict.getObjectList(UDict.class, PersonnelBook.Path_History)) {
            UDate begin = hdict.getDate(new UPath("期間", "BEGIN"), null);
            // The >= lets a later entry with the same begin date replace an earlier one. Entries
            // without a begin date are ignored. If none qualifies, pdict stays the primary
            // personnel dict.
            if (begin != null && begin.compareTo(uDate) <= 0 && (hDate == null || begin.compareTo(hDate) >= 0)) {
                pdict = hdict;
                hDate = begin;
            }
        }
        CKPI.Record record = creator.createRecord(this);
        record.put("基準日", "" + date.intValue());
        record.put("大学名", "徳島大学");
        record.put("性別", JUIR_lut_sex.get(sexString));
        record.put("生年", birthdate != null ? "" + birthdate.year() : "");
        // pdict may be null here, in which case the organisation is an empty string.
        String org1 = pdict != null ? pdict.getText(new UPath("所属"), "") : "";
        record.put("所属名称", org1);
        String ja = "";
        EdbEID title_eid = person.getTitle(date);
        if (title_eid.isValid()) {
            EdbCaption cap = edb.getCaption(title_eid);
            ja = cap.getMainJapanese();
            if (TextUtility.textIsValid(ja)) {
                // Titles are folded by prefix. Any vice-president title becomes 副学長 and a hospital
                // director counts as 教授. 特任, 特命 and 名誉 titles are blanked so they fall through to
                // the catch-all below.
                if (ja.startsWith("副学長"))
                    ja = "副学長";
                if (ja.startsWith("病院長"))
                    ja = "教授";
                if (ja.startsWith("特任"))
                    ja = "";
                if (ja.startsWith("特命"))
                    ja = "";
                if (ja.startsWith("名誉"))
                    ja = "";
            }
        }
        // Reached both when the title EID is invalid and when a title was blanked above.
        if (!TextUtility.textIsValid(ja))
            ja = "特任等その他フルタイム教員";
        String kind = "大学教員";
        switch (ja) {
            case "学長":
                kind = "役員";
                break;
            case "理事":
                kind = "役員";
                break;
            case "副学長":
                kind = "役員";
                // year comes from the reference date. In 2015 a vice-president is reported with
                // the catch-all teacher title; in other years as 理事. Either way the kind stays 役員.
                if (year == 2015) {
                    ja = "特任等その他フルタイム教員";
                    break;
                }
                ja = "理事";
                break;
            default:
                break;
        }
        record.put("職名", ja);
        record.put("職種名称", kind);
        Set<String> s_fields = getResearcherFields();
        // getResearcherFields returns a sorted set, so only the alphabetically first field is
        // reported.
        if (s_fields.isEmpty()) {
            record.put("専門分野", "");
        } else {
            Iterator<String> iterator = getResearcherFields().iterator();
            if (iterator.hasNext()) {
                String s = iterator.next();
                record.put("専門分野", s);
            }
        }
        record.put("カナ氏名", TextUtility.textHiraganaToKatakana(getNamePronounce()));
        record.put("氏名", getNameJapanese());
        String org2 = pdict != null ? pdict.getText(new UPath("係・講座"), "") : "";
        String org3 = "";
        // Splits 係・講座 into a department and a sub-unit, depending on the organisation name. For 病院
        // the split is at the first space: "A B C" gives "A" and "B C". A leading space or no
        // space leaves it whole.
        switch (org1) {
            case "役員会":
                break;
            case "病院": {
                int idx = org2.indexOf(" ");
                if (idx > 0) {
                    org3 = org2.substring(idx + 1);
                    org2 = org2.substring(0, idx);
                }
                break;
            }
            default:
                // The match must not be at position 0. 係・講座 is cut just after the first 部門, so
                // "X部門Y" gives "X部門" and "Y". Otherwise it is cut before the first "(", which
                // stays with the sub-unit.
                if (org1.indexOf("研究部") > 0) {
                    int idx;
                    if ((idx = org2.indexOf("部門")) > 0) {
                        idx += "部門".length();
                        org3 = org2.substring(idx);
                        org2 = org2.substring(0, idx);
                        break;
                    }
                    if ((idx = org2.indexOf("(")) > 0) {
                        org3 = org2.substring(idx);
                        org2 = org2.substring(0, idx);
                    }
                }
                break;
        }
        record.put("担当_講座名称", org2);
        record.put("専攻等", org3);
        if (pdict != null) {
            // Takes the first appointment date after 2012-01-01, in list order. If every date is
            // on or before it, 採用年月日 is left unset.
            for (UDate d : pdict.getObjectList(UDate.class, new UPath("現機関発令年月日"))) {
                if (d.compareTo(new UDate(2012, 1, 1)) <= 0)
                    continue;
                record.put("採用年月日", d.getText());
                break;
            }
        }
        record.put("備考", EDB.createWebBrowserURL(person).toString());
        creator.add(record);
    }

    /**
     * Distinct researcher fields in sorted order, gathered over every id equivalent to this
     * person. Blank names are dropped.
     */
    Set<String> getResearcherFields()
    {
        TreeSet<String> s_fields = new TreeSet<>();
        for (UTLFId id : ErdCommon.eqIdRetriever.retrieveEqIds(person.createLogisticsId())) {
            String name = ErdCommon.erdMgr.getResearcherField(id);
            if (TextUtility.textIsValid(name))
                s_fields.add(name);
        }
        return s_fields;
    }

    /**
     * Collects the articles of the requested kinds, skipping entries whose article cannot be
     * loaded.
     */
    private List<EdbEID> getIxdevelArticles(HashSet<EdbEID> s_kind)
    {
        ArrayList<EdbEID> l_eids = new ArrayList<>();
        int kindSize = ErdCommon.erd_person_work_list.size();
        for (int k = 0; k < kindSize; ++k) {
            ErdCommon.ErdPersonWork pw = ErdCommon.erd_person_work_list.get(k);
            if ("article".equals(pw.getTableName()) && s_kind.contains(pw.getKind())) {
                for (EdbEID eid : ca_work[k].eidList()) {
                    EdbArticle article = edb.getArticle(eid);
                    if (article == null)
                        continue;
                    l_eids.add(eid);
                }
            }
        }
        return l_eids;
    }

    /**
     * Collects patents from every patent work kind, skipping entries that cannot be loaded.
     */
    private List<EdbEID> getIxdevelPatents()
    {
        ArrayList<EdbEID> l_eids = new ArrayList<>();
        int kindSize = ErdCommon.erd_person_work_list.size();
        for (int k = 0; k < kindSize; ++k) {
            ErdCommon.ErdPersonWork pw = ErdCommon.erd_person_work_list.get(k);
            if ("patent".equals(pw.getTableName())) {
                for (EdbEID eid : ca_work[k].eidList()) {
                    EdbPatent patent = edb.getTuple(EdbPatent.class, eid);
                    if (patent == null)
                        continue;
                    l_eids.add(eid);
                }
            }
        }
        return l_eids;
    }

    private CharSequence getColumnValueForIxdevel(EdbTuple tuple, int lang, String cxn)
    {
        // Renders one column of the tuple as plain text in the given language, joining multiple
        // values with ", ".
        EdbPrint ep = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, PLAIN.class));
        ep.setLanguage(lang);
        ep.print(ep.createContent(tuple, null, null, cxn, ", ", null, null, 0));
        return ep.getOutputSequence();
    }

    private CharSequence getColumnValueForIxdevel(EdbTuple tuple, EdbDatum datum, int lang, String cxn)
    {
        EdbPrint ep = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, PLAIN.class));
        ep.setLanguage(lang);
        ep.print(ep.createContent(tuple, datum, null, null, cxn, new EdbDoc.RawText(", "), null, null, 0));
        return ep.getOutputSequence();
    }

    /**
     * Writes one multilingual field built from the given columns. It returns the languages that
     * actually ended up non-empty. Values from several columns are joined with " --- ". JAPANESE
     * mode falls back to the English text when there is no Japanese, and ENGLISH the other way.
     * For example, ja empty, en "Title" and mode JAPANESE store "Title" as Japanese and return
     * JAPANESE.
     */
    private Ixdevel_LANG_MODE putIxdevelRecord(jp.ixdevel.Ixdevel.Record record, String csv_field,
        JSONUtility.JSONPath json_field, Ixdevel_LANG_MODE langMode, int mLang, EdbTuple tuple, String... cxns)
    {
        StringBuilder ja = new StringBuilder();
        StringBuilder en = new StringBuilder();
        // collect the values in the requested language and in English
        for (String cxn : cxns) {
            CharSequence s = getColumnValueForIxdevel(tuple, mLang, cxn);
            if (TextUtility.textIsValid(s)) {
                if (TextUtility.textIsValid(ja))
                    ja.append(" --- ");
                ja.append(s);
            }
            // Language 1 is the English rendering; mLang gives the other side.
            CharSequence s1 = getColumnValueForIxdevel(tuple, 1, cxn);
            if (TextUtility.textIsValid(s1)) {
                if (TextUtility.textIsValid(en))
                    en.append(" --- ");
                en.append(s1);
            }
        }
        switch (langMode) {
            case NONE:
                en = null;
                ja = null;
                break;
            case JAPANESE:
                if (!TextUtility.textIsValid(ja))
                    ja = en;
                en = null;
                break;
            case ENGLISH:
                if (!TextUtility.textIsValid(en))
                    en = ja;
                ja = null;
                break;
            case BOTH:
            default:
                break;
        }
        Ixdevel_LANG_MODE lm = Ixdevel_LANG_MODE.BOTH;
        if (TextUtility.textIsValid(ja))
            if (TextUtility.textIsValid(en))
                lm = Ixdevel_LANG_MODE.BOTH;
            else
                lm = Ixdevel_LANG_MODE.JAPANESE;
        else if (TextUtility.textIsValid(en))
            lm = Ixdevel_LANG_MODE.ENGLISH;
        else
            lm = Ixdevel_LANG_MODE.NONE;
        record.putML(csv_field, json_field, new MLText(ja, en));
        return lm;
    }

    /**
     * Language selection works as in putIxdevelRecord. Each datum's caption is also written
     * under json_field/en/name and ja/name regardless of the mode.
     */
    private Ixdevel_LANG_MODE putIxdevelRecordForNames(jp.ixdevel.Ixdevel.Record record,
        JSONUtility.JSONPath json_field, Ixdevel_LANG_MODE langMode, int mLang, EdbTuple tuple, String cxn)
    {
        CharSequence ja = getColumnValueForIxdevel(tuple, mLang, cxn);
        CharSequence en = getColumnValueForIxdevel(tuple, 1, cxn);
        switch (langMode) {
            case NONE:
                en = null;
                ja = null;
                break;
            case JAPANESE:
                if (!TextUtility.textIsValid(ja))
                    ja = en;
                en = null;
                break;
            case ENGLISH:
                if (!TextUtility.textIsValid(en))
                    en = ja;
                ja = null;
                break;
            case BOTH:
            default:
                break;
        }
        Ixdevel_LANG_MODE lm = Ixdevel_LANG_MODE.BOTH;
        if (TextUtility.textIsValid(ja))
            if (TextUtility.textIsValid(en))
                lm = Ixdevel_LANG_MODE.BOTH;
            else
                lm = Ixdevel_LANG_MODE.JAPANESE;
        else if (TextUtility.textIsValid(en))
            lm = Ixdevel_LANG_MODE.ENGLISH;
        else
            lm = Ixdevel_LANG_MODE.NONE;
        JSONUtility.JSONPath path_en = new JSONUtility.JSONPath(json_field, "en", "name");
        JSONUtility.JSONPath path_ja = new JSONUtility.JSONPath(json_field, "ja", "name");
        for (EdbDatum datum : tuple.iterable(cxn)) {
            EdbCaption cap = datum.getCaption(136);
            String eng = cap.getMainEnglish();
            String jap = cap.getMainJapanese();
            // Each name falls back to the other, so both are filled whenever either exists. If
            // neither exists, both are empty strings.
            if (! TextUtility.textIsValid(eng))
                eng = "";
            if (! TextUtility.textIsValid(jap))
                jap = eng;
            if (! TextUtility.textIsValid(eng))
                eng = jap;
            record.putJSON(path_en, eng);
            record.putJSON(path_ja, jap);
        }
        return lm;
    }

    /**
     * Emits YYYY, YYYY-MM or YYYY-MM-DD; a day is only added after a valid month. Unusable dates
     * and years before 1900 write nothing. For example, 2020/4/0 gives "2020-04".
     */
    private static void putDateForIxdevel(jp.ixdevel.Ixdevel.Record record, String name_csv,
        JSONUtility.JSONPath name_json, EdbDate date)
    {
        if (date != null && date.isUsable()) {
            StringBuilder sb = new StringBuilder();
            int year = date.year();
            if (year < 1900)
                return;
            sb.append("" + year);
            int month = date.month();
            if (1 <= month && month <= 12) {
                // Zero-pads to two digits: "00" + 4 is "004", and its last two characters are
                // "04".
                String s = "00" + month;
                sb.append("-").append(s.substring(s.length() - 2));
                int day = date.day();
                if (1 <= day && day <= 31) {
                    s = "00" + day;
                    sb.append("-").append(s.substring(s.length() - 2));
                }
            }
            record.put(name_csv, name_json, sb);
        }
    }

    /**
     * Expects compact YYYY[MM[DD]] text: "20200401" gives "2020-04-01" and "202004" gives
     * "2020-04".
     */
    private static void putDateForIxdevel(jp.ixdevel.Ixdevel.Record record, String name_csv,
        JSONUtility.JSONPath name_json, String date)
    {
        if (TextUtility.textIsValid(date)) {
            StringBuilder sb = new StringBuilder();
            int len = date.length();
            sb.append(date.substring(0, 4));
            if (len >= 6) {
                sb.append("-").append(date.substring(4, 6));
                if (len >= 8) {
                    sb.append("-").append(date.substring(6, 8));
                }
            }
            record.put(name_csv, name_json, sb);
        }
    }

    /**
     * The original URL is the only link with a CSV column. The rest are written to JSON only (null
     * CSV name) and accumulate under see_also in this order.
     */
    private void ixdevelPutArticleSeeAlso(jp.ixdevel.Ixdevel.DataSet rmap,
        jp.ixdevel.Ixdevel.Record record, EdbArticle article)
    {
        // Original document
        record.putURL("URL", new JSONUtility.JSONPath("see_also"), getColumnValueForIxdevel(article, 0, "@.url"));
        // Repository
        UTLFId repo_id = TUIR.retrieveArticleID(article.createLogisticsId());
        if (repo_id != null) {
            record.putURL(null, new JSONUtility.JSONPath("see_also"), ArticleID.getArticleURL(repo_id).get());
        }
        // PubMed
        PubMed.PMID pmid = article.getPMID();
        if (Logistics.isValid(pmid)) {
            record.putURL(null, new JSONUtility.JSONPath("see_also"), pmid.createURL().toString());
        }
        // CiNii
        CiNii.CRID crid = article.getCRID();
        if (Logistics.isValid(crid)) {
            record.putURL(null, new JSONUtility.JSONPath("see_also"), crid.createURL().toString());
        }
        // Scopus
        for (Scopus.ScopusArticleId scopusid : article.getScopusArticleIds()) {
            record.putURL(null, new JSONUtility.JSONPath("see_also"), scopusid.createURL().toString());
        }
        // Local DB
        record.putURL(null, new JSONUtility.JSONPath("see_also"), EDB.createWebBrowserURL(article).toString());
    }

    /**
     * Finds column xn under pdatum, or at tuple level when pdatum is null. When absent, a new
     * empty column is attached there, so later adds end up in the tuple.
     */
    private static EdbTC retrieveTC(EdbTuple tuple, EdbDatum pdatum, String xn)
    {
        EdbTable ti = tuple.getTable();
        EdbTC tc = tuple.seek(pdatum, xn);
        if (tc == null) {
            if (pdatum != null) {
                tc = new EdbTC(tuple, ti.seek(pdatum.getColumn(), xn));
                if (tc == null) {
                    return null;
                }
                pdatum.append(tc);
            } else {
                tc = new EdbTC(tuple, ti.seek(xn));
                if (tc == null) {
                    return null;
                }
                tuple.append(tc);
            }
        }
        return tc;
    }

    /**
     * Texts are normalised and blank ones become "". When the English and Japanese texts are
     * equal, only one copy is kept. English-looking text is kept as English and the reading is
     * dropped; otherwise it is kept as Japanese.
     */
    private static void addDatum(EdbTuple tuple, String xn, EdbEID eid, String en, String ja, String pr)
    {
        EdbTC tc = retrieveTC(tuple, null, xn);
        if (tc == null)
            return;
        en = TextUtility.textIsValid(en) ? TextUtility.textConversionOL(en, false) : "";
        ja = TextUtility.textIsValid(ja) ? TextUtility.textConversionOL(ja, false) : "";
        pr = TextUtility.textIsValid(pr) ? TextUtility.textConversionOL(pr, false) : "";
        if (en.equals(ja)) {
            if (TextUtility.textIsEnglish(en)) {
                pr = null;
                ja = null;
            } else {
                en = null;
            }
        }
        tc.add(new EdbDatum(tc, eid, ExtDBCommon.extdb_EnglishConversion(en), ja, pr));
    }

    /**
     * Same as the tuple-level overload, but the column is sought under pdatum.
     */
    private static void addDatum(EdbTuple tuple, EdbDatum pdatum, String xn, EdbEID eid, String en, String ja, String pr)
    {
        EdbTC tc = retrieveTC(tuple, pdatum, xn);
        if (tc == null)
            return;
        en = TextUtility.textIsValid(en) ? TextUtility.textConversionOL(en, false) : "";
        ja = TextUtility.textIsValid(ja) ? TextUtility.textConversionOL(ja, false) : "";
        pr = TextUtility.textIsValid(pr) ? TextUtility.textConversionOL(pr, false) : "";
        if (en.equals(ja)) {
            if (TextUtility.textIsEnglish(en)) {
                pr = null;
                ja = null;
            } else {
                en = null;
            }
        }
        tc.add(new EdbDatum(tc, eid, ExtDBCommon.extdb_EnglishConversion(en), ja, pr));
    }

    private static void addDatum_DATE(EdbTuple tuple, String xn, EdbDate date)
    {
        if (date == null)
            return;
        EdbTC tc = retrieveTC(tuple, null, xn);
        if (tc == null)
            return;
        // A date is stored as its integer value, with no EID, Japanese text or reading.
        tc.add(new EdbDatum(tc, EdbEID.NULL, date.intValue() + "", null, null));
    }

    /**
     * Returns the EID for the first valid language code that has a mapping. Codes without one,
     * such as spa, move on to the next entry. Returns NULL when nothing matches.
     */
    private EdbEID rmapLanguageToEID(JSONUtility.JSONArray<RMJson.RM_Language> languages)
    {
        for (RMJson.RM_Language lang : languages) {
            if (!lang.isValid())
                continue;
            switch (lang.get()) {
                case "fra":
                    return new EdbEID(60003);
                case "eng":
                    return new EdbEID(60001);
                case "deu":
                    return new EdbEID(60004);
                case "rus":
                    return new EdbEID(60005);
                case "jpn":
                    return new EdbEID(60002);
                case "kor":
                    return new EdbEID(144757);
                case "zho":
                    return new EdbEID(60006);
                case "spa":
                    break;
            }
        }
        return EdbEID.NULL;
    }

    /**
     * Parses YYYY[-MM[-DD]], with missing parts left as 0; "2019-07" gives year 2019, month 7, day
     * 0. Null input or blank text gives null.
     */
    private EdbDate rmapDateToEdbDate(RMJson.RM_Date rm_date)
    {
        if (rm_date == null)
            return null;
        EdbDate date = null;
        String datestr = rm_date.get();
        if (TextUtility.textIsValid(datestr)) {
            int year = 0;
            int month = 0;
            int day = 0;
            String ymd[] = datestr.split("-");
            if (ymd.length >= 1)
                year = TextUtility.textToInteger(ymd[0]);
            if (ymd.length >= 2)
                month = TextUtility.textToInteger(ymd[1]);
            if (ymd.length >= 3)
                day = TextUtility.textToInteger(ymd[2]);
            date = new EdbDate(year, month, day);
        }
        return date;
    };

	private void rmapIdentifiersToArticle(EdbTuple tuple, Ixdevel_definition.RM_AchiIdentifiers identifiers)
	{
		// ISSNs are attached under the magazine datum. If the tuple has no magazine datum, no ISSN
		// is stored at all.
		EdbDatum mag_datum = EdbTC.getFirstDatum(tuple.seek("@.magazine"));
		if(mag_datum != null){
			// issn (e-ISSN first, then ISSN)
			boolean set = false;
			for(RMJson.RM_ID id : identifiers.e_issn){
				if(id.isValid()){
					addDatum(tuple, mag_datum, "@.issn", EdbEID.NULL, id.get(), null, null);
					set = true;
					break;
				}
			}
			// Plain ISSN is used only when no valid e-ISSN was found. Each identifier kind stores
			// just its first valid entry.
			if(!set){
				for(RMJson.RM_ID id  : identifiers.issn){
					if(id.isValid()){
						addDatum(tuple, mag_datum, "@.issn", EdbEID.NULL, id.get(), null, null);
						break;
					}
				}
			}
		}
		// doi
		for(RMJson.RM_ID id  : identifiers.doi){
			if(id.isValid()){
				addDatum(tuple, "@.doi", EdbEID.NULL, id.get(), null, null);
				break;
			}
		}
		// pmid
		for(RMJson.RM_ID id  : identifiers.pm_id){
			if(id.isValid()){
				addDatum(tuple, "@.pmid", EdbEID.NULL, id.get(), null, null);
				break;
			}
		}
		// scopus_id
		for(RMJson.RM_ID id  : identifiers.scopus_id){
			if(id.isValid()){
				// The Scopus id is stored with the "2-s2.0-" prefix, so "123" becomes
				// "2-s2.0-123".
				addDatum(tuple, "@.scopus", EdbEID.NULL, "2-s2.0-" + id.get(), null, null);
				break;
			}
		}
		// cinii_cr_id
		for(RMJson.RM_ID id  : identifiers.cinii_cr_id){
			if(id.isValid()){
				addDatum(tuple, "@.crid", EdbEID.NULL, id.get(), null, null);
				break;
			}
		}
	}

	private EdbTuple rmapToArticle(Ixdevel_definition.RM_PublishedPaper_MISC item)
	{
		// The tuple is only built here and handed back. Its owner is this person and it is marked
		// available.
		EdbTuple tuple = edb.getTable("article").createTuple();
		tuple.getBase().setOwner(person.eid());
		tuple.getBase().setAvailable(true);
		MLText mlt;
		// location
		String location = item.getLocation();
		if(TextUtility.textIsValid(location)){
			addDatum(tuple, "@.ixdevel", EdbEID.NULL, location, null, null);
		}
		// author
		for(MLText name : item.authors.getMLTexts()){
			addDatum(tuple, "@.author", EdbEID.NULL, name.get(MLText.EN), name.get(MLText.JA), null);
		}
		// title
		mlt = item.paper_title.getMLText();
		addDatum(tuple, "@.title", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// summary
		mlt = item.description.getMLText();
		addDatum(tuple, "@.summary", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// publisher
		mlt = item.publisher.getMLText();
		addDatum(tuple, "@.publisher", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// journal title
		mlt = item.publication_name.getMLText();
		addDatum(tuple, "@.magazine", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// volume
		String text = item.volume.get();
		if(TextUtility.textIsValid(text)){
			// Only the exact prefix "Vol." is removed. "Vol.12" becomes "12", but "Vol. 12" keeps
			// its leading space.
			if(text.startsWith("Vol.")) text = text.substring("Vol.".length());
			addDatum(tuple, "@.volume", EdbEID.NULL, text, null, null);
		}
		// number
		String text1 = item.number.get();
		if(TextUtility.textIsValid(text1)){
			// Likewise only the exact prefix "No." is removed.
			if(text1.startsWith("No.")) text1 = text1.substring("No.".length());
			addDatum(tuple, "@.number", EdbEID.NULL, text1, null, null);
		}
		// page
		addDatum(tuple, "@.page", EdbEID.NULL, TextUtility.textToOneLine(item.starting_page.get() + " " + item.ending_page.get()), null, null);
		// date
		addDatum_DATE(tuple, "@.date", rmapDateToEdbDate(item.publication_date));
		// identifiers
		rmapIdentifiersToArticle(tuple, item.identifiers);

		// Language, flags and kind are added only when some content datum exists. An item that
		// yielded nothing stays empty instead of carrying only flags.
		if(!tuple.isEmpty()){
			// language
			EdbEID eid_language = rmapLanguageToEID(item.languages); if(eid_language.isValid()) addDatum(tuple, "@.language", eid_language, null, null, null);
			// invitation
			if(item.invited.isTrue()) addDatum(tuple, "@.invitation", new EdbEID(60022), null, null, null);
			// judge
			if(item.referee.isTrue()) addDatum(tuple, "@.judge", new EdbEID(60021), null, null, null);
			// kind
			if(item instanceof Ixdevel_definition.RM_PublishedPaper){
				// The published-paper kind set here is one of the kinds the export maps to
				// "scientific_journal". Anything else gets the kind the export maps to
				// "research_institution".
				addDatum(tuple, "@.kind", new EdbEID(10443), null, null, null);
			}else{
				addDatum(tuple, "@.kind", new EdbEID(60752), null, null, null);
			}
		}
		return(tuple);
	}

	private EdbTuple rmapToArticle(Ixdevel_definition.RM_Presentation item)
	{
		EdbTuple tuple = edb.getTable("article").createTuple();
		tuple.getBase().setOwner(person.eid());
		tuple.getBase().setAvailable(true);
		MLText mlt;
		// location
		String location = item.getLocation();
		if(TextUtility.textIsValid(location)){
			addDatum(tuple, "@.ixdevel", EdbEID.NULL, location, null, null);
		}
		// author
		for(MLText name : item.presenters.getMLTexts()){
			addDatum(tuple, "@.author", EdbEID.NULL, name.get(MLText.EN), name.get(MLText.JA), null);
		}
		// title
		mlt = item.presentation_title.getMLText();
		addDatum(tuple, "@.title", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// summary
		mlt = item.description.getMLText();
		addDatum(tuple, "@.summary", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// publisher
		mlt = item.promoter.getMLText();
		addDatum(tuple, "@.publisher", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// magazine
		mlt = item.event.getMLText();
		addDatum(tuple, "@.magazine", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// date
		addDatum_DATE(tuple, "@.date", rmapDateToEdbDate(item.publication_date));
		// identifiers
		rmapIdentifiersToArticle(tuple, item.identifiers);

		if(!tuple.isEmpty()){
			// language
			EdbEID eid_language = rmapLanguageToEID(item.languages); if(eid_language.isValid()) addDatum(tuple, "@.language", eid_language, null, null, null);
			// invitation
			if(item.invited.isTrue()) addDatum(tuple, "@.invitation", new EdbEID(60022), null, null, null);
			// kind
			if(item.is_international_presentation.isTrue()){
				addDatum(tuple, "@.kind", new EdbEID(10446), null, null, null);
			}else{
				addDatum(tuple, "@.kind", new EdbEID(20015), null, null, null);
			}
		}
		return(tuple);
	}

	private EdbTuple rmapToArticle(Ixdevel_definition.RM_BookEtc item)
	{
		EdbTuple tuple = edb.getTable("article").createTuple();
		tuple.getBase().setOwner(person.eid());
		tuple.getBase().setAvailable(true);
		MLText mlt;
		// location
		String location = item.getLocation();
		if(TextUtility.textIsValid(location)){
			addDatum(tuple, "@.ixdevel", EdbEID.NULL, location, null, null);
		}
		// author
		for(MLText name : item.originators.getMLTexts()){
			addDatum(tuple, "@.author", EdbEID.NULL, name.get(MLText.EN), name.get(MLText.JA), null);
		}
		// Originators come before authors, and names appearing in both lists are added twice.
		for(MLText name : item.authors.getMLTexts()){
			addDatum(tuple, "@.author", EdbEID.NULL, name.get(MLText.EN), name.get(MLText.JA), null);
		}
		// title
		mlt = item.book_title.getMLText();
		addDatum(tuple, "@.title", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// summary
		mlt = item.description.getMLText();
		addDatum(tuple, "@.summary", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// publisher
		mlt = item.publisher.getMLText();
		addDatum(tuple, "@.publisher", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// date
		addDatum_DATE(tuple, "@.date", rmapDateToEdbDate(item.publication_date));
		// identifiers
		rmapIdentifiersToArticle(tuple, item.identifiers);

		if(!tuple.isEmpty()){
			// language
			EdbEID eid_language = rmapLanguageToEID(item.languages); if(eid_language.isValid()) addDatum(tuple, "@.language", eid_language, null, null, null);
			// judge
			if(item.referee.isTrue()) addDatum(tuple, "@.judge", new EdbEID(60021), null, null, null);
			// kind
			addDatum(tuple, "@.kind", new EdbEID(10442), null, null, null);
		}
		return(tuple);
	}

	private EdbTuple rmapToArticle(Ixdevel_definition.RM_Work item)
	{
		EdbTuple tuple = edb.getTable("article").createTuple();
		tuple.getBase().setOwner(person.eid());
		tuple.getBase().setAvailable(true);
		MLText mlt;
		// location
		String location = item.getLocation();
		if(TextUtility.textIsValid(location)){
			addDatum(tuple, "@.ixdevel", EdbEID.NULL, location, null, null);
		}
		// author
		for(MLText name : item.creators.getMLTexts()){
			addDatum(tuple, "@.author", EdbEID.NULL, name.get(MLText.EN), name.get(MLText.JA), null);
		}
		// title
		mlt = item.work_title.getMLText();
		addDatum(tuple, "@.title", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// summary
		mlt = item.description.getMLText();
		addDatum(tuple, "@.summary", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// date
		addDatum_DATE(tuple, "@.date", rmapDateToEdbDate(item.from_date));
		// identifiers
		rmapIdentifiersToArticle(tuple, item.identifiers);

		if(!tuple.isEmpty()){
			// kind
			addDatum(tuple, "@.kind", new EdbEID(60746), null, null, null);
		}
		return(tuple);
	}

	/**
	 * Unlike the article converters, prizes get no isEmpty check and no kind.
	 */
	private EdbTuple rmapToPrize(Ixdevel_definition.RM_Award item)
	{
		EdbTuple tuple = edb.getTable("prize").createTuple();
		tuple.getBase().setOwner(person.eid());
		tuple.getBase().setAvailable(true);
		MLText mlt;
		// awardee
		for(MLText name : item.winners.getMLTexts()){
			addDatum(tuple, "@.awardee", EdbEID.NULL, name.get(MLText.EN), name.get(MLText.JA), null);
		}
		// awarder
		mlt = item.association.getMLText();
		addDatum(tuple, "@.awarder", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// prize name
		mlt = item.award_name.getMLText();
		addDatum(tuple, "@.name", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// prize title
		mlt = item.award_title.getMLText();
		addDatum(tuple, "@.theme", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// date
		addDatum_DATE(tuple, "@.date", rmapDateToEdbDate(item.award_date));
		return(tuple);
	}

	/**
	 * Adds the records of published papers to the Ixdevel data set.
	 *
	 * @param rmap data set
	 */
	public void createIxdevel_PublishedPapers(jp.ixdevel.Ixdevel.DataSet rmap, Set<EdbEID> s_registered_publishedpapers, Set<EdbEID> s_registered_miscs)
	{
		// articles of the published paper kinds
		LinkedHashSet<EdbEID> l_publishedpapers = new LinkedHashSet<>(getIxdevelArticles(Ixdevel_paper_s_kinds));
		Set<EdbEID> s_miscs = new HashSet<>(getIxdevelArticles(Ixdevel_misc_s_kinds));
		// Avoiding information mismatch
		for(EdbEID eid : s_registered_miscs){
			if(!s_registered_publishedpapers.contains(eid)){//not registered as published paper
				if(l_publishedpapers.contains(eid)){//in found published paper entries
					l_publishedpapers.remove(eid);
				}
			}
		}
		// One registered as a published paper but whose kind is now a MISC kind is still exported
		// here. Appended ids go after the ones found by kind, because the set keeps insertion
		// order.
		for(EdbEID eid : s_registered_publishedpapers){
			if(s_miscs.contains(eid)){//in misc entries
				if(!l_publishedpapers.contains(eid)){//not in found published paper entries
					l_publishedpapers.add(eid);
				}
			}
		}
		for(EdbEID eid : l_publishedpapers){
			EdbArticle article = edb.getArticle(eid);
			int lang = decideLanguage(article);
			// The cast to long comes before the multiply, so seconds become milliseconds without
			// int overflow. For example, 1,700,000,000 s times 1000 would overflow an int.
			jp.ixdevel.Ixdevel.Record record = rmap.addRecord(Ixdevel_definition.rmap_PublishedPapers, eid.createLogisticsId(), ((long)(article.getMTime()))*1000);
			// kind: category
			String kind = "";
			// Two kinds both map to "scientific_journal". Any other kind writes no type field.
			switch(article.getKind().get()){
			case 10443:
				kind = "scientific_journal";
				break;
			case 10444:
				kind = "scientific_journal";
				break;
			case 60752:
				kind = "research_institution";
				break;
			default:
				kind = "";
				break;
			}
			if(TextUtility.textIsValid(kind)){
				record.put("\u63b2\u8f09\u7a2e\u5225", new JSONUtility.JSONPath("published_paper_type"), kind);
			}
			// paper_title
			Ixdevel_LANG_MODE langMode = putIxdevelRecord(record, "\u30bf\u30a4\u30c8\u30eb", new JSONUtility.JSONPath("paper_title"), Ixdevel_LANG_MODE.BOTH, lang, article, "@.title", "@.subtitle");
			// referee
			if(article.getKind().equals(10443)) record.put("\u67fb\u8aad\u306e\u6709\u7121", new JSONUtility.JSONPath("referee"), "true");
			// invited
			if(article.getInvitation().isValid()) record.put("\u62db\u5f85\u306e\u6709\u7121", new JSONUtility.JSONPath("invited"), "true");
			// author
			putIxdevelRecord(record, "\u8457\u8005", null, langMode, lang, article, "@.author");
			// authors
			putIxdevelRecordForNames(record, new JSONUtility.JSONPath("authors"), langMode, lang, article, "@.author");
			// publication_name
			putIxdevelRecord(record, "\u8a8c\u540d", new JSONUtility.JSONPath("publication_name"), langMode, lang, article, "@.magazine");
			// volume
			record.put("\u5dfb", new JSONUtility.JSONPath("volume"), getColumnValueForIxdevel(article, 0, "@.volume"));
			// number
			record.put("\u53f7", new JSONUtility.JSONPath("number"), getColumnValueForIxdevel(article, 0, "@.number"));
			// page
			for(EdbDatum d : article.iterable("@.page")){
				if(!d.EnglishIsUsable()) continue;
				String text1 = d.getEnglish();
				String text2 = "";
				// idx > 0 skips a leading space. Text starting with a space is kept whole as the
				// start page, and the end page is left empty.
				int idx = text1.indexOf(" ");
				if(idx > 0){
					text2 = text1.substring(idx + 1);
					text1 = text1.substring(0, idx);
				}
				record.put("\u958b\u59cb\u30da\u30fc\u30b8", new JSONUtility.JSONPath("starting_page"), text1);
				record.put("\u7d42\u4e86\u30da\u30fc\u30b8", new JSONUtility.JSONPath("ending_page"), text2);
			}
			// publication_date
			putDateForIxdevel(record, "\u51fa\u7248\u5e74\u6708", new JSONUtility.JSONPath("publication_date"), article.getDate());
			// languages
			record.put("\u8a18\u8ff0\u8a00\u8a9e", new JSONUtility.JSONPath("languages"), Ixdevel_lut_lang.get(getColumnValueForIxdevel(article, 2, "@.language").toString()));
			// identifiers
			// issn (from the magazine if the article has none)
			ISSN issn = article.getISSN();
			// The article's own ISSN wins. Otherwise the first magazine link that resolves to a
			// tuple is used. The loop stops there even if that magazine's ISSN is invalid, and
			// then no ISSN is written.
			if(!Logistics.isValid(issn)){
				for(EdbDatum d : article.iterable("@.magazine")){
					if(d.eidIsValid()){
						EdbMagazine mag = edb.getTuple(EdbMagazine.class, d);
						if(mag != null){
							issn = mag.getISSN();
							break;
						}
					}
				}
			}
			if(Logistics.isValid(issn)) record.put("ISSN", new JSONUtility.JSONPath("identifiers", "issn"), issn.getLocalId(1));
			// doi
			DOI doi = article.getDOI();
			// Unlike ISSN, the DOI key is always written, with null when there is no valid DOI.
			record.put("DOI", new JSONUtility.JSONPath("identifiers", "doi"), Logistics.isValid(doi) ? doi.getLocalId(1) : null);
			// see also
			ixdevelPutArticleSeeAlso(rmap, record, article);
			// description
			putIxdevelRecord(record, "\u6982\u8981", new JSONUtility.JSONPath("description"), langMode, 0, article, "@.summary");
		}
	}

	/**
	 * Adds the records of miscellaneous articles to the Ixdevel data set.
	 *
	 * @param rmap data set
	 */
	public void createIxdevel_MISC(jp.ixdevel.Ixdevel.DataSet rmap, Set<EdbEID> s_registered_publishedpapers, Set<EdbEID> s_registered_miscs)
	{
		// articles of the miscellaneous kinds
		LinkedHashSet<EdbEID> l_miscs = new LinkedHashSet<>(getIxdevelArticles(Ixdevel_misc_s_kinds));
		Set<EdbEID> s_publishedpapers = new HashSet<>(getIxdevelArticles(Ixdevel_paper_s_kinds));
		// Avoiding information mismatch
		for(EdbEID eid : s_registered_publishedpapers){
			if(!s_registered_miscs.contains(eid)){//not registered as misc
				if(l_miscs.contains(eid)){//in found misc entries
					l_miscs.remove(eid);
				}
			}
		}
		for(EdbEID eid : s_registered_miscs){
			if(s_publishedpapers.contains(eid)){//in published paper entries
				if(!l_miscs.contains(eid)){//not in found misc entries
					l_miscs.add(eid);
				}
			}
		}
		for(EdbEID eid : l_miscs){
			EdbArticle article = edb.getArticle(eid);
			int lang = decideLanguage(article);
			jp.ixdevel.Ixdevel.Record record = rmap.addRecord(Ixdevel_definition.rmap_MISC, eid.createLogisticsId(), ((long)(article.getMTime()))*1000);
			// kind: category
			String kind = "";
			// Only these two kinds write a MISC type; others write none.
			switch(article.getKind().get()){
			case 10445:
				kind = "introduction_scientific_journal";
				break;
			case 60753:
				kind = "others";
				break;
			default:
				kind = "";
				break;
			}
			if(TextUtility.textIsValid(kind)){
				record.put("\u63b2\u8f09\u7a2e\u5225", new JSONUtility.JSONPath("misc_type"), kind);
			}
			// paper_title
			Ixdevel_LANG_MODE langMode = putIxdevelRecord(record, "\u30bf\u30a4\u30c8\u30eb", new JSONUtility.JSONPath("paper_title"), Ixdevel_LANG_MODE.BOTH, lang, article, "@.title", "@.subtitle");
			// referee
			if(article.getKind().equals(10443)) record.put("\u67fb\u8aad\u306e\u6709\u7121", new JSONUtility.JSONPath("referee"), "true");
			// invited
			if(article.getInvitation().isValid()) record.put("\u62db\u5f85\u306e\u6709\u7121", new JSONUtility.JSONPath("invited"), "true");
			// author
			putIxdevelRecord(record, "\u8457\u8005", null, langMode, lang, article, "@.author");
			// authors
			putIxdevelRecordForNames(record, new JSONUtility.JSONPath("authors"), langMode, lang, article, "@.author");
			// publication_name
			putIxdevelRecord(record, "\u8a8c\u540d", new JSONUtility.JSONPath("publication_name"), langMode, lang, article, "@.magazine");
			// volume
			record.put("\u5dfb", new JSONUtility.JSONPath("volume"), getColumnValueForIxdevel(article, 0, "@.volume"));
			// number
			record.put("\u53f7", new JSONUtility.JSONPath("number"), getColumnValueForIxdevel(article, 0, "@.number"));
			// page
			for(EdbDatum d : article.iterable("@.page")){
				if(!d.EnglishIsUsable()) continue;
				String text1 = d.getEnglish();
				String text2 = "";
				int idx = text1.indexOf(" ");
				if(idx > 0){
					text2 = text1.substring(idx + 1);
					text1 = text1.substring(0, idx);
				}
				record.put("\u958b\u59cb\u30da\u30fc\u30b8", new JSONUtility.JSONPath("starting_page"), text1);
				record.put("\u7d42\u4e86\u30da\u30fc\u30b8", new JSONUtility.JSONPath("ending_page"), text2);
			}
			// publication_date
			putDateForIxdevel(record, "\u51fa\u7248\u5e74\u6708", new JSONUtility.JSONPath("publication_date"), article.getDate());
			// languages
			record.put("\u8a18\u8ff0\u8a00\u8a9e", new JSONUtility.JSONPath("languages"), Ixdevel_lut_lang.get(getColumnValueForIxdevel(article, 2, "@.language").toString()));
			// identifiers
			// issn (from the magazine if the article has none)
			ISSN issn = article.getISSN();
			// Same ISSN fallback as in published papers: the article's own ISSN first, then the
			// first magazine link that resolves to a tuple.
			if(!Logistics.isValid(issn)){
				for(EdbDatum d : article.iterable("@.magazine")){
					if(d.eidIsValid()){
						EdbMagazine mag = edb.getTuple(EdbMagazine.class, d);
						if(mag != null){
							issn = mag.getISSN();
							break;
						}
					}
				}
			}
			if(Logistics.isValid(issn)) record.put("ISSN", new JSONUtility.JSONPath("identifiers", "issn"), issn.getLocalId(1));
			// doi
			DOI doi = article.getDOI();
			// As in published papers, the DOI key is always written, with null when there is no
			// valid DOI.
			record.put("DOI", new JSONUtility.JSONPath("identifiers", "doi"), Logistics.isValid(doi) ? doi.getLocalId(1) : null);
			// see also
			ixdevelPutArticleSeeAlso(rmap, record, article);
			// description
			putIxdevelRecord(record, "\u6982\u8981", new JSONUtility.JSONPath("description"), langMode, 0, article, "@.summary");
		}
	};


	/**** Presentations ****/
	/**
	 * 国際・国内会議種別
	 * ---
	 * eng. is_international_presentation
	 */
	/**
	 * 招待の有無
	 * ---
	 * eng. invited
	 */
	/**
	 * 講演者
	 * ---
	 * eng. NO LABEL
	 */
	/**
	 * eng. presenters
	 */
	/**
	 * 会議名
	 * ---
	 * eng. event
	 */
	/**
	 * 発表年月日
	 * ---
	 * eng. publication_date
	 */
	/**
	 * 記述言語
	 * ---
	 * eng. languages
	 */
	/**
	 * 主催者
	 * ---
	 * eng. promoter
	 */
	/**
	 * 開催地
	 * -----------
	 * eng. location
	 */
	/**
	 * see_also
	 */
	/**
	 * 概要
	 * ----------
	 * eng. description
	 */
	public void createIxdevel_Presentations(jp.ixdevel.Ixdevel.DataSet rmap){
		for(EdbEID eid:getIxdevelArticles(Ixdevel_conference_s_kinds)){
			EdbArticle article=edb.getArticle(eid);
			int lang=decideLanguage(article);
			//get item description
			jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_Presentations,eid.createLogisticsId(),article.getMTime()*1000L);
			//連携メモ：国際・国内会議種別
			{
				String kind="";

				// 10447 and 20015 both map to "false". Any other kind leaves the string empty, and
				// the check below then omits is_international_presentation entirely.
				switch(article.getKind().get()){
				case 10446:
					kind="true";	/*国際会議*/
					break;
				case 10447:
					kind="false";	/*国内会議*/
					break;
				case 20015:
					kind="false";	/*国内会議*/
					break;
				default:
					kind="";	/* */
				}
				if(TextUtility.textIsValid(kind)){
					record.put("国際・国内会議",new JSONPath("is_international_presentation"),kind);
				}
			}
			//Title
			Ixdevel_LANG_MODE langMode=putIxdevelRecord(record,"タイトル",new JSONPath("presentation_title"),Ixdevel_LANG_MODE.BOTH,lang,article,"@.title","@.subtitle");
			if(article.getInvitation().isValid()){
				record.put("招待の有無",new JSONPath("invited"),"true");
			}
			// This call passes no JSON path. The structured presenters list is written by the next
			// call from the same column.
			putIxdevelRecord(record,"講演者",null,langMode,lang,article,"@.author");
			putIxdevelRecordForNames(record, new JSONPath("presenters"), langMode, lang, article, "@.author");
			putIxdevelRecord(record,"会議名",new JSONPath("event"),langMode,lang,article,"@.magazine");
			putDateForIxdevel(record,"発表年月日",new JSONPath("publication_date"),article.getDate());
			// The language code looked up here may be absent from the table, in which case get
			// returns null.
			record.put("記述言語",new JSONPath("languages"),Ixdevel_lut_lang.get(getColumnValueForIxdevel(article,2,"@.language").toString()));
			putIxdevelRecord(record,"主催者",new JSONPath("promoter"),langMode,lang,article,"@.publisher");
			putIxdevelRecord(record,"開催地",new JSONPath("location"),langMode,lang,article,"@.city");
			ixdevelPutArticleSeeAlso(rmap, record, article);
			putIxdevelRecord(record,"概要",new JSONPath("description"),langMode,lang,article,"@.summary");
		}
	}
	/**** BooksEtc ****/
	/**
	 * eng. authors
	 */
	/**
	 * eng. publisher
	 */
	/**
	 * eng. languages
	 */
	/**
	 * eng. description
	 */
	public void createIxdevel_BooksEtc(jp.ixdevel.Ixdevel.DataSet rmap){
		//書籍等
		for(EdbEID eid:getIxdevelArticles(Ixdevel_biblio_s_kinds)){
			EdbArticle article=edb.getArticle(eid);
			int lang=decideLanguage(article);
			//get item description
			jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_BooksEtc,eid.createLogisticsId(),article.getMTime()*1000L);
			//Title
			Ixdevel_LANG_MODE langMode=putIxdevelRecord(record,"タイトル",new JSONPath("book_title"),Ixdevel_LANG_MODE.BOTH,lang,article,"@.title","@.subtitle");
			putIxdevelRecord(record,"著者(翻訳者)",null,langMode,lang,article,"@.author");
			putIxdevelRecordForNames(record, new JSONPath("authors"), langMode, lang, article, "@.author");
			putDateForIxdevel(record,"出版年月",new JSONPath("publication_date"),article.getDate());
			putIxdevelRecord(record,"出版者・発行元",new JSONPath("publisher"),langMode,lang,article,"@.publisher");
			record.put("記述言語",new JSONPath("languages"),Ixdevel_lut_lang.get(getColumnValueForIxdevel(article,2,"@.language").toString()));
			putIxdevelRecord(record,"概要",new JSONPath("description"),langMode,lang,article,"@.summary");
			ixdevelPutArticleSeeAlso(rmap, record, article);
		}
	}
	/**** Works ****/
	/**
	 * eng. creators
	 */
	/**
	 * 年月(From)
	 * eng. from_date
	 */
	/**
	 * 発表場所
	 * --------------
	 * eng. location
	 */
	/**
	 * see_also
	 */
	/**
	 * 発表内容
	 * ----------------
	 * eng. description
	 */
	public void createIxdevel_Works(jp.ixdevel.Ixdevel.DataSet rmap){
		//Works(Records)
		for(EdbEID eid:getIxdevelArticles(Ixdevel_work_s_kinds)){
			EdbArticle article=edb.getArticle(eid);
			int lang=decideLanguage(article);
			//get item description
			jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_Works,eid.createLogisticsId(),article.getMTime()*1000L);
			//Title
			Ixdevel_LANG_MODE langMode=putIxdevelRecord(record,"作品名",new JSONPath("work_title"),Ixdevel_LANG_MODE.BOTH,2,article,"@.title","@.subtitle");
			putIxdevelRecord(record,"発表者",null,langMode,lang,article,"@.author");
			putIxdevelRecordForNames(record, new JSONPath("creators"), langMode, lang, article, "@.author");
			putDateForIxdevel(record,"年月(From)",new JSONPath("from_date"),article.getDate());
			putIxdevelRecord(record,"発表場所",new JSONPath("location"),langMode,lang,article,"@.city");
			ixdevelPutArticleSeeAlso(rmap, record, article);
			putIxdevelRecord(record,"発表内容",new JSONPath("description"),langMode,lang,article,"@.summary");
		}
	}
	/**** Awards ****/
	/**
	 * eng. award_date
	 */
	/**
	 * 賞名
	 * --------
	 * eng. award_name
	 */
	/**
	 * eng. award_title
	 */
	/**
	 * 受賞者・グループ
	 * -----------------
	 * eng. winners
	 */
	/**
	 * see_also
	 */
	public void createIxdevel_Awards(jp.ixdevel.Ixdevel.DataSet rmap){
		//受賞
		for(EdbEID eid: ca_prize.eidList()){
			// Null is skipped, so a missing tuple produces no record.
			EdbPrize tuple=edb.getTuple(EdbPrize.class,eid);
			if(tuple==null) continue;

			// Every award field uses language value 2, whatever the tuple's contents.
			int lang=2;
			//get item description
			jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_Awards,eid.createLogisticsId(),tuple.getMTime()*1000L);
			//受賞年月
			putDateForIxdevel(record,"受賞年月",new JSONPath("award_date"),tuple.getDate());
			//Title
			Ixdevel_LANG_MODE langMode=putIxdevelRecord(record,"賞名",new JSONPath("award_name"),Ixdevel_LANG_MODE.BOTH,lang,tuple,"@.name");
			//授与機関
			putIxdevelRecord(record,"授与機関",new JSONPath("association"),langMode,lang,tuple,"@.awarder");
			//タイトル
			putIxdevelRecord(record,"タイトル",new JSONPath("award_title"),langMode,lang,tuple,"@.theme");
			//受賞者・グループ
			putIxdevelRecord(record,"受賞者・グループ",null,langMode,lang,tuple,"@.awardee");
			putIxdevelRecordForNames(record, new JSONPath("winners"), langMode, lang, tuple, "@.awardee");
			//see_also
			record.putURL(null,new JSONPath("see_also"),EDB.createWebBrowserURL(tuple).toString());
		}
	}
	/**** IndustrialPropertyRights ****/
	/**
	 * eng. industrial_property_right_title
	 */
	/**
	 * 発明者
	 * -------------
	 * eng. inventors
	 */
	/**
	 * 出願日
	 * ----------
	 * eng. application_date
	 */
	/**
	 * 出願番号
	 * --------------
	 * eng. application_number
	 */
	/**
	 * 公開日
	 * ------------
	 * eng. patent_announcement_date
	 */
	/**
	 * 公開番号
	 * ------------
	 * eng. patent_announcement_number
	 */
	/**
	 * 特許番号/登録番号
	 * -------------
	 * eng. patent_number
	 */
	/**
	 * 発行日
	 * -------------
	 * eng. issue_date
	 */
	/**
	 * 出願人(機関)
	 * --------------
	 * eng. applicants.applicant
	 */
	public void createIxdevel_IndustrialPropertyRights(jp.ixdevel.Ixdevel.DataSet rmap){
		//特許
		for(EdbEID eid:getIxdevelPatents()){
			EdbPatent tuple=edb.getTuple(EdbPatent.class,eid);
			if(tuple==null) continue;

			//get item description
			jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_IndustrialPropertyRights,eid.createLogisticsId(),tuple.getMTime()*1000L);

			//連携メモ：種類
			String kind="patent_right";
			// An unlisted kind keeps the "patent_right" default rather than omitting the field,
			// which differs from the presentation kind mapping.
			switch(tuple.getKind().get()){
			case 10463:kind="patent_right";break;
			case 10464:kind="utility_model_right";break;
			case 373934:kind="design_right";break;
			default:
			}
			record.put("産業財産権の種類",new JSONPath("industrial_property_right_type"),kind);

			//Title
			Ixdevel_LANG_MODE langMode=putIxdevelRecord(record,"産業財産権名",new JSONPath("industrial_property_right_title"),Ixdevel_LANG_MODE.BOTH,0,tuple,"@.name");

			//発明者
			putIxdevelRecord(record,"発明者/考案者/創作者",null,langMode,0,tuple,"@.inventor");
			putIxdevelRecordForNames(record, new JSONPath("inventors"), langMode, 0, tuple, "@.inventor");
			{
				//日付
				for(EdbDatum d:tuple.iterable("@.apply")){
					record.put("出願番号",new JSONPath("application_number"),d.getUsableEnglish());
					for(EdbDatum dd:d.iterable("@.date")){
						putDateForIxdevel(record,"出願日",new JSONPath("application_date"),dd.getDate());
						break;
					}
					break;
				}
				for(EdbDatum d:tuple.iterable("@.disclosure")){
					record.put("公開番号",new JSONPath("patent_announcement_number"),d.getUsableEnglish());
					for(EdbDatum dd:d.iterable("@.date")){
						putDateForIxdevel(record,"公開日",new JSONPath("patent_announcement_date"),dd.getDate());
						break;
					}
					break;
				}
				// The patent number is taken from column 0 of "@.number".
				record.put("特許番号/登録番号",new JSONPath("patent_number"),getColumnValueForIxdevel(tuple,0,"@.number"));
				putDateForIxdevel(record,"発行日",new JSONPath("issue_date"),tuple.getDate());
			}
			//出願人(機関)
			putIxdevelRecord(record,"出願人(機関)",new JSONPath("applicants","applicant"),langMode,0,tuple,"@.applicant");
			//概要
			putIxdevelRecord(record,"概要",new JSONPath("description"),langMode,0,tuple,"@.summary");
		}
	}
	/**** ResearchInterests ****/
	/**
	 * eng. keyword
	 */
	public void createIxdevel_ResearchInterests(jp.ixdevel.Ixdevel.DataSet rmap){
		//研究分野
		for(EdbEID eid: ca_study.eidList()){
			EdbTuple study=edb.getTuple(eid);
			if(study==null) continue;

			// One record is made per keyword, with no logistics id. Several records can therefore
			// come from one study tuple.
			for(EdbDatum d:study.iterable("@.keyword")){
				//get item description
				jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_ResearchInterests,null,study.getMTime()*1000L);
				//キーワード
				record.putML("キーワード",new JSONPath("keyword"),d.getMLName());
			}
		}
	}
	/**** AssociationMemberships ****/
	public void createIxdevel_AssociationMemberships(jp.ixdevel.Ixdevel.DataSet rmap){
		//所属学協会
		for(EdbEID eid: ca_asa.eidList()){
			EdbTuple asa=edb.getTuple(eid);
			if(asa==null) continue;

			//現在に該当しないものは登録しない
			if(!asa.atPresent()) continue;

			for(EdbDatum d:asa.iterable("@.academicsociety")){
				//get item description
				jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_AssociationMemberships,null,asa.getMTime()*1000L);
				//所属学協会名
				record.putML("所属学協会名",new JSONPath("academic_society_name"),d.getMLName());
			}
		}
	}
	/**** CommitteeMemberships ****/
	/**
	 * eng. committee_name
	 */
	/**
	 * eng. from_date
	 */
	/**
	 * To (年月)
	 * eng. to_date
	 */
	/**
	 * 団体区分  ★
	 * -------------
	 * eng. committee_type
	 */
	public void createIxdevel_CommitteeMemberships(jp.ixdevel.Ixdevel.DataSet rmap){
		//委員歴/社会学会
		for(EdbEID eid: ca_sa.eidList()){
			EdbTuple tuple=edb.getTuple(eid);
			if(tuple==null) continue;

			for(EdbDatum d:tuple.iterable("@.post")){
				//フィールドを日英問わず取得
				String ja=d.getUsableJapanese();
				String en=d.getUsableEnglish();
				//どちらかのみの場合は片方に寄せる
				if(!TextUtility.textIsValid(ja)) ja=en;
				if(!TextUtility.textIsValid(en)) en=ja;
				//両方とも空であれば次へ
				if(!TextUtility.textIsValid(ja)&&!TextUtility.textIsValid(en))continue;

				//get item description
				jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_CommitteeMemberships,null,tuple.getMTime()*1000L);
				//委員名
				record.putML("委員名",new JSONPath("committee_name"),new MLText(ja,en));

				{
					//日付
					for(EdbDatum dd:d.iterable("@.period")){
						EdbDate2 period=dd.getDate2();
						if(period==null) continue;
						EdbDate from=period.getDateFrom();
						EdbDate to=period.getDateTo();
						putDateForIxdevel(record,"年月(From)",new JSONPath("from_date"),from);
						// An open-ended period, where the end date is not usable, is written as
						// "9999" for to_date.
						if(to.isUsable()){
							putDateForIxdevel(record,"年月(To)",new JSONPath("to_date"),to);
						}else{
							record.put("年月(To)",new JSONPath("to_date"),"9999");
						}
						// Only the first non-null period is written.
						break;
					}
				}

				//団体名（委員）
				CharSequence org=getColumnValueForIxdevel(tuple,0,"@.organization");
				// The organization is written in BOTH mode with language 0, independent of the
				// committee name.
				putIxdevelRecord(record,"団体名",new JSONPath("association"),Ixdevel_LANG_MODE.BOTH,0,tuple,"@.organization");
				//団体区分
				if(TextUtility.textIsValid(org)){
					String name=org.toString();
					// A committee type is set only when the organization name ends in one of these
					// suffixes, and the type is then "autonomy". Other organizations get no
					// committee_type.
					if(name.endsWith("県")||name.endsWith("都")||name.endsWith("府")||name.endsWith("道")||name.endsWith("市")){
						record.put("団体区分",new JSONPath("committee_type"),"autonomy");
					}
				}
			}
		}
		//委員歴/社会学会
		for(EdbEID eid: ca_asa.eidList()){
			EdbTuple tuple=edb.getTuple(eid);
			if(tuple==null) continue;

			for(EdbDatum d:tuple.iterable("@.post")){
				//フィールドを日英問わず取得
				String ja=d.getUsableJapanese();
				String en=d.getUsableEnglish();
				//どちらかのみの場合は片方に寄せる
				if(!TextUtility.textIsValid(ja)) ja=en;
				if(!TextUtility.textIsValid(en)) en=ja;
				//両方とも空であれば次へ
				if(!TextUtility.textIsValid(ja)&&!TextUtility.textIsValid(en))continue;

				//get item description
				jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_CommitteeMemberships,null,tuple.getMTime()*1000L);
				//委員名
				record.putML("委員名",new JSONPath("committee_name"),new MLText(ja,en));

				{
					//日付
					for(EdbDatum dd:d.iterable("@.period")){
						EdbDate2 period=dd.getDate2();
						if(period==null) continue;
						EdbDate from=period.getDateFrom();
						EdbDate to=period.getDateTo();
						putDateForIxdevel(record,"年月(From)",new JSONPath("from_date"),from);
						// This loop has no break. put is called for every non-null period in
						// order, and not just for the first one.
						if(to.isUsable()){
							putDateForIxdevel(record,"年月(To)",new JSONPath("to_date"),to);
						}else{
							record.put("年月(To)",new JSONPath("to_date"),"9999");
						}
					}
				}
				//団体名（委員）
				putIxdevelRecord(record,"団体名",new JSONPath("association"),Ixdevel_LANG_MODE.BOTH,0,tuple,"@.academicsociety");
				//団体区分
				record.put("団体区分",new JSONPath("committee_type"),"society");
			}
		}
	}

	/**** Education ****/
	/**
	 * 学校名
	 * eng. affiliation
	 */
	public void createIxdevel_Education(jp.ixdevel.Ixdevel.DataSet rmap){
		//学歴
		for(EdbEID eid: ca_history_a.eidList()){
			EdbTuple tuple=edb.getTuple(eid);
			if(tuple==null) continue;

			//get item description
			jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_Education,eid.createLogisticsId(),tuple.getMTime()*1000L);
			//日付
			putDateForIxdevel(record,"年月(From)",new JSONPath("from_date"),tuple.getDate());
			//学校名
			putIxdevelRecord(record,"学校名",new JSONPath("affiliation"),Ixdevel_LANG_MODE.BOTH,0,tuple,"@.event");
		}
	}
	/**** ResearchExperience ****/
	/**
	 * 所属機関
	 * ------------
	 * eng. affiliation
	 */
	/**
	 * eng. affiliation
	 */
	public void createIxdevel_ResearchExperience(jp.ixdevel.Ixdevel.DataSet rmap){
		//経歴
		for(EdbEID eid: ca_history_w.eidList()){
			EdbTuple tuple=edb.getTuple(eid);
			if(tuple==null) continue;

			//get item description
			jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_ResearchExperience,eid.createLogisticsId(),tuple.getMTime()*1000L);
			//日付
			putDateForIxdevel(record,"年月(From)",new JSONPath("from_date"),tuple.getDate());
			//所属機関
			putIxdevelRecord(record,"所属",new JSONPath("affiliation"),Ixdevel_LANG_MODE.BOTH,0,tuple,"@.event");
		}
	}
	/**** TeachingExperience ****/
	/**
	 * eng. subject_name
	 */
	/**
	 * eng. institution_name
	 */
	/**
	 * eng. address_country
	 */
	public void createIxdevel_TeachingExperience(jp.ixdevel.Ixdevel.DataSet rmap){
		//教授歴
		{
			// Subject names are keyed by their Japanese text. A name in both the lecture catalogue
			// and the dictionary yields one record.
			HashSet<String> s_names=new HashSet<String>();
			HashMap<String,String> m_ja2en=new HashMap<String,String>();

			for(EdbEID eid: ca_lecture_all.eidList()){
				EdbTuple tuple=edb.getTuple(eid);
				if(tuple==null) continue;

				String ja=getColumnValueForIxdevel(tuple,0,"@.name").toString();
				String en=getColumnValueForIxdevel(tuple,1,"@.name").toString();
				// Entries with no usable Japanese name are dropped. A missing English name falls
				// back to the Japanese one.
				if(!TextUtility.textIsValid(ja)) continue;

				s_names.add(ja);
				if(!TextUtility.textIsValid(en)) en=ja;
				m_ja2en.put(ja,en);
			}

			// The dictionary is read after the catalogue, so for a shared Japanese name the
			// dictionary's English text replaces the catalogue's.
			for(UDict dict:dict_teaching_all.values()){
				String ja=dict.getText("NAME",null);
				String en=dict.getText("NAME_en",null);
				if(!TextUtility.textIsValid(ja)) continue;

				s_names.add(ja);
				if(!TextUtility.textIsValid(en)) en=ja;
				m_ja2en.put(ja,en);
			}

			for(String name:s_names){
				//get item description
				jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_TeachingExperience,null,0L);
				//科目
				record.putML("科目",new JSONPath("subject_name"),new MLText(name,m_ja2en.get(name)));
				//機関名
				record.putML("機関名",new JSONPath("institution_name"),new MLText("徳島大学","Tokushima University"));
				//国名
				record.put("国名",new JSONPath("address_country"),"JPN");
			}
		}
	}

    public void createIxdevel_ResearchProjects(jp.ixdevel.Ixdevel.DataSet rmap) {
	List<GrantAward> l_ga = getGrantAwardList();
	for (GrantAward ga : l_ga) {
	    ga.getAwardNumber();
	    // A grant whose award amount is present but totals zero is skipped before any record is
	    // added.
	    if (ga.getAwardAmount() != null && ga.getAwardAmount().getTotalCost() == 0) continue;
	    GrantAward.GA_AwardAmount aa = ga.getAwardAmount();
	    long ga_total = 0, ga_direct = 0, ga_indirect = 0;
	    // With no single award amount but a non-empty amount list, the grant is skipped. With no
	    // amount at all, the total stays 0 and the check below skips it.
	    if (aa != null) {
		ga_total = aa.getTotalCost();
		ga_direct = aa.getDirectCost();
		ga_indirect = aa.getIndirectCost();
	    } else if (ga.getAwardAmountList().size() > 0) {
		continue;
	    }
	    if (ga_total == 0) continue;
	    jp.ixdevel.Ixdevel.Record record = rmap.addRecord(Ixdevel_definition.rmap_ResearchProjects, null, 0);
	    record.putML("制度名", new JSONUtility.JSONPath("system_name"), new MLText("科学研究費助成事業","Grants-in-Aid for Scientific Research"));
	    String ja = ga.getTitle().get(MLText.JA);
	    String en = ga.getTitle().get(MLText.EN);
	    // Each title language falls back to the other. If both are invalid, both stay as they are.
	    if (!TextUtility.textIsValid(en)) en = ja;
	    if (!TextUtility.textIsValid(ja)) ja = en;
	    record.putML("タイトル", new JSONUtility.JSONPath("research_project_title"), new MLText(ja,en));
	    GrantAward.GA_PeriodOfAward period = ga.getPeriodOfAward();
	    // A year-only period is widened to the fiscal year (April 1 .. March 31 of the next year)
	    String from = period.getStart().replaceAll(Pattern.quote("-"), "");
	    if (from.length() == 4) {
		from = period.getStartFiscalYear()+"0401";
	    }
	    String to = period.getEnd().replaceAll(Pattern.quote("-"), "");
	    if (to.length() == 4) {
		// With a numeric fiscal year, the addition happens before the string concatenation, so an
		// end fiscal year of 2021 gives "20220331", not "202110331".
		to = period.getEndFiscalYear()+1+"0331";
	    }
	    putDateForIxdevel(record, "研究期間(From)", new JSONUtility.JSONPath("from_date"), from);
	    putDateForIxdevel(record, "研究期間(To)", new JSONUtility.JSONPath("to_date"), to);
	    GrantAward.GA_Member m = ga.getPrincipalInvestigator();
	    if (m != null) {
		MLText fullname = m.getFullName();
		// The multilingual name has no JSON path, so each language is written under investigators
		// separately below.
		record.putML("担当研究者", null, fullname);
		record.putJSON(new JSONUtility.JSONPath("investigators", "en", "name"), fullname.get(MLText.EN));
		record.putJSON(new JSONUtility.JSONPath("investigators", "ja", "name"), fullname.get(MLText.JA));
	    }
	    // Only positive amounts are written. A zero or negative direct or indirect cost is left
	    // out of the record.
	    if (ga_total > 0) record.put("配分額(総額)", new JSONUtility.JSONPath("overall_grant_amount", "total_cost"), ga_total);
	    if (ga_direct > 0) record.put("配分額(直接経費)", new JSONUtility.JSONPath("overall_grant_amount", "direct_cost"), ga_direct);
	    if (ga_indirect > 0) record.put("配分額(間接経費)", new JSONUtility.JSONPath("overall_grant_amount", "indirect_cost"), ga_indirect);
	}
    }

    /**
     * Keeps only ids the EID handler recognises and whose local part parses to a valid EID.
     * Duplicates collapse, and the order is not kept.
     */
    private Set<EdbEID> convertUTLFIdToEID(Collection<UTLFId> utlfids) {
	Set<EdbEID> s_eids = new HashSet<>();
	for (UTLFId utlfid : utlfids) {
	    if (!EID.idHandler.isHandlerOf(utlfid)) continue;
	    EdbEID eid = new EdbEID(TextUtility.textToInteger(EID.idHandler.getLocalId(utlfid, 1)));
	    if (!eid.isValid()) continue;
	    s_eids.add(eid);
	}
	return s_eids;
    }

    public void createIxdevelExports() {
	// mkdir creates only the last directory, so the profile page directory must already exist.
	File dir = new File(ErdCommon.erdMgr.getStoreDir(), myProfilePage.getDir()+"/"+ErdCommon.erd_ixdevel_dir);
	if (!dir.exists() && !dir.mkdir()) {
	    System.err.println("ErdPerson.createIxdevelExports: cannot create "+dir);
	    return;
	}
	try {
	    String user_id = getPrimaryIxdevelUserId();
	    jp.ixdevel.Ixdevel.DataSet rmap = new jp.ixdevel.Ixdevel.DataSet(user_id);
	    rmap.retrieveFromIxdevel(ErdCommon.erd_rmap_api_regist);

	    // These identifier checks only report mismatches to stderr. They change neither the person
	    // nor the dataset.
	    if (ErdCommon.erd_rmap_api_regist) {
		{
		    // compare ORCID,e-Rad id & ixdevel.profile.identifier
		    if (rmap.researcher != null && rmap.researcher.profile != null) {
			for (RMJson.RM_ID id : rmap.researcher.profile.identifiers.erad_id) {
			    if (!id.isValid()) continue;
			    if (!s_erad_rid.contains(idhdr_ERAD_RID.createId(id.get()))) {
				System.err.println("EID="+person.eid()+"("+person.getMLName().get()+") has e-Rad("+id.get()+"). RMap.userId ("+user_id+")");
			    }
			}
		    }
		}
		{
		    if (rmap.researcher != null && rmap.researcher.profile != null) {
			Set<ORCID> s_orcid = person.getORCIDs();
			for (RMJson.RM_ID id : rmap.researcher.profile.identifiers.orc_id) {
			    if (!id.isValid()) continue;
			    if (!s_orcid.contains(idhdr_ORCID.createId(id.get()))) {
				System.err.println("EID="+person.eid()+"("+person.getMLName().get()+") has ORCID("+id.get()+"). RMap.userId ("+user_id+")");
			    }
			}
		    }
		}
	    }
	    
	    // Both registered sets are passed to both the PublishedPapers and MISC builders, so they
	    // must be computed before either runs.
	    Set<EdbEID> s_registered_publishedpapers = convertUTLFIdToEID(rmap.retrieveRegisteredAchievements(Ixdevel_definition.rmap_PublishedPapers.type));
	    Set<EdbEID> s_registered_miscs = convertUTLFIdToEID(rmap.retrieveRegisteredAchievements(Ixdevel_definition.rmap_MISC.type));

	    createIxdevel_PublishedPapers(rmap, s_registered_publishedpapers, s_registered_miscs);
	    createIxdevel_MISC(rmap, s_registered_publishedpapers, s_registered_miscs);
	    createIxdevel_Presentations(rmap);
	    createIxdevel_BooksEtc(rmap);
	    createIxdevel_Works(rmap);
	    createIxdevel_Awards(rmap);
	    createIxdevel_IndustrialPropertyRights(rmap);
	    createIxdevel_ResearchInterests(rmap);
	    createIxdevel_AssociationMemberships(rmap);
	    createIxdevel_CommitteeMemberships(rmap);
	    createIxdevel_Education(rmap);
	    createIxdevel_ResearchExperience(rmap);
	    createIxdevel_TeachingExperience(rmap);
	    createIxdevel_ResearchProjects(rmap);
	    // Files are written only after every category has been added. An IOException anywhere
	    // above means nothing is written.
	    rmap.writeToFiles(dir, ErdCommon.erd_rmap_api_regist);
	} catch (IOException ex) {
	    System.err.println("ErdPerson.createIxdevelExports: "+ex);
	}
    }
    
    public void createIxdevelDownloads() {
	File dir = new File(ErdCommon.erdMgr.getStoreDir(), myProfilePage.getDir()+"/"+ErdCommon.erd_ixdevel_dir);
	if (!dir.exists() && !dir.mkdir()) {
	    System.err.println("ErdPerson.createIxdevelDownloads: cannot create "+dir);
	    return;
	}
	// try-with-resources closes the writer even if printing fails midway.
	try (PrintWriter writer = IOUtility.openPrintWriter(new File(dir,"ixdevel-download.xml"));) {
	    EdbPrint ep = EdbPrint.getInstance(edb, "CATALOGUE", EdbDoc.getInstance(edb, "XML", writer));
	    // printStart and printEnd bracket every printed tuple. An exception before printEnd leaves
	    // the file unterminated.
	    ep.printStart();

	    getPrimaryIxdevelUserId();
	    for (Ixdevel_definition.RM_PublishedPaper item : getIxdevelItems(Ixdevel_definition.rmap_PublishedPapers)) {
		// Items that already carry a UTLFId are skipped, so only items without one are converted.
		if (item.getUTLFId() != null) continue;
		EdbTuple tuple = rmapToArticle(item);
		if (tuple != null) ep.print(ep.createContent(tuple));
	    }
	    for (Ixdevel_definition.RM_MISC item : getIxdevelItems(Ixdevel_definition.rmap_MISC)) {
		if (item.getUTLFId() != null) continue;
		EdbTuple tuple = rmapToArticle(item);
		if (tuple != null) ep.print(ep.createContent(tuple));
	    }
	    for (Ixdevel_definition.RM_Presentation item : getIxdevelItems(Ixdevel_definition.rmap_Presentations)) {
		if (item.getUTLFId() != null) continue;
		EdbTuple tuple = rmapToArticle(item);
		if (tuple != null) ep.print(ep.createContent(tuple));
	    }
	    for (Ixdevel_definition.RM_BookEtc item : getIxdevelItems(Ixdevel_definition.rmap_BooksEtc)) {
		if (item.getUTLFId() != null) continue;
		EdbTuple tuple = rmapToArticle(item);
		if (tuple != null) ep.print(ep.createContent(tuple));
	    }
	    for (Ixdevel_definition.RM_Work item : getIxdevelItems(Ixdevel_definition.rmap_Works)) {
		if (item.getUTLFId() != null) continue;
		EdbTuple tuple = rmapToArticle(item);
		if (tuple != null) ep.print(ep.createContent(tuple));
	    }
	    for (Ixdevel_definition.RM_Award item : getIxdevelItems(Ixdevel_definition.rmap_Awards)) {
		if (item.getUTLFId() != null) continue;
		EdbTuple tuple = rmapToPrize(item);
		if (tuple != null) ep.print(ep.createContent(tuple));
	    }
	    ep.printEnd();
	} catch (IOException ex) {
	    System.err.println("ErdPerson.createIxdevelDownloads: "+ex);
	}
    }

    public void createIxdevelExportsAndDownloads() {
	// Exports run first. Each method catches its own IOException, so a failure in one does not
	// stop the other.
	createIxdevelExports();
	createIxdevelDownloads();
    }

    boolean hasWorksInIxdevel() {
	// Works and Awards are not counted, so only these four categories decide the result.
	return
	    getIxdevelItems(Ixdevel_definition.rmap_PublishedPapers).size()>0 ||
	    getIxdevelItems(Ixdevel_definition.rmap_MISC).size()>0 ||
	    getIxdevelItems(Ixdevel_definition.rmap_BooksEtc).size()>0 ||
	    getIxdevelItems(Ixdevel_definition.rmap_Presentations).size()>0;
    }
}
