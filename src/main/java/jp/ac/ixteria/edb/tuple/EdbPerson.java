/*
 * Wraps a person tuple of the EDB store and reads its items, such as titles, degree, sex,
 * birthday, contact text and external IDs, from the tuple's content trees. Most readers call
 * mapping() first. They then either scan every TC by type name or seek an item path and walk its
 * data, taking the first datum that is current or covers a given date. The role checks (personnel,
 * teacher, user, staff, isOdiin) return false for an unavailable tuple and otherwise cache their
 * first answer in instance fields, so one object never sees later changes in the store. The static
 * block registers the class under the "person" key.
 */
package jp.ac.ixteria.edb.tuple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.logistics.Ixdevel;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.ORCID;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLFId;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

public  class  EdbPerson	extends EdbTupleSpi
		{
  // コンストラクタ
  public  EdbPerson(EDB ec, Element elm)	 throws Exception
						{super(ec, elm);}

  public  EdbPerson(EDB ec, EdbTable etp)
						{super(ec, etp);}

  public boolean isPerson(){return true;}

  // タプルのキャプション取得
  public String getName()		{return makeCaption();}
  public String getNameEnglish()	{return getCaption().getMainEnglish();}
  public String getNameJapanese()	{return getCaption().getMainJapanese();}
  public String getNamePronounce()	{return getCaption().getMainPronounce();}
  // first valid EMAIL value
  public String getEMail()		{
    mapping();
    // Stops at the first non-empty EMAIL-typed TC whose first datum has valid English. A non-empty
    // EMAIL TC with invalid English is skipped and the scan goes on.
    for(Iterator iter=getTCIterator(); iter!=null && iter.hasNext();){
      EdbTC tc=(EdbTC)iter.next();
      if(tc.getTypeName().equals("EMAIL") && !tc.isEmpty()){
	EdbDatum datum=tc.getFirstDatum();
	if(datum.EnglishIsValid()){
	  return datum.getEnglish();
	}
      }
    }
    return null;
  }
  // current title
  public String getTitleString(){
    mapping();
    // Data are taken in stored order and the first current one wins, so with several current
    // titles only the earliest listed is shown. Returns "" when there is none.
    for(Iterator iter=EdbTC.getDatumIterator(seek("@.title")); iter!=null && iter.hasNext();){
      EdbDatum datum=(EdbDatum)iter.next();
      if(datum.atPresent()){return datum.makeCaption();}
    }
    return "";
  }
  /**
   * Same rule as getTitleString, but yields the EID; EdbEID.NULL means no current title.
   */
  public EdbEID getTitle(){
    mapping();
    // The iterator may be null when seek finds nothing; the null check then falls through to
    // EdbEID.NULL.
    for(Iterator iter=EdbTC.getDatumIterator(seek("@.title")); iter!=null && iter.hasNext();){
      EdbDatum datum=(EdbDatum)iter.next();
      if(datum.atPresent()){return datum.eid();}
    }
    return EdbEID.NULL;
  }
  /** 期間内で項目を取得
   *
   * @param cxn 項目遂行番号
   * @param d 期間
   * @return 項目対応ＥＩＤ
   */
  public EdbEID getXXX(String cxn,EdbDate d){
    mapping();
    // The first entry whose period contains d wins; EdbEID.NULL means none matched.
    for(EdbDatum od : iterable(cxn)){
      if(!od.inPeriod(d))continue;
      return od.eid();
    }
    return EdbEID.NULL;
  }
  /** 期間内で職名を取得
   *
   * @param d 期間
   * @return 職名の分類ＥＩＤ
   */
  public EdbEID getTitle(EdbDate d){
    return getXXX("@.title",d);
  }
  /** 期間中に教員の職名を持つか
   *
   * @param period 期間
   * @return 教員か否か
   */
  public boolean isTeacher(EdbDate2 period){
    // A title counts only if its EID is valid, its period overlaps the range from getDateFrom to
    // getDateTo, and the EDB classifies it as a teacher title. One such entry is enough.
    for(EdbDatum od : iterable("@.title")){
      if(od.eidIsValid() && od.overlapPeriod(period.getDateFrom(),period.getDateTo()) && getEDB().titleIsTeacher(od)){return true;}
    }
    return false;
  }
  /** 生年月日を取得
   *
   * @return 生年月日
   */
  public EdbDate getBirthday(){
    mapping();
    // Only the first datum is read. The result is null when there is no birthday item or no datum.
    EdbDatum d=EdbTC.getFirstDatum(seek("@.birthday"));
    return d!=null?d.getDate():null;
  }
  // 性別（現在有効な "@.sex" の英語表記による）
  private boolean sexIs(String sex){
    for(EdbDatum od : iterable("@.sex")){
      // Only the first current datum decides. If it names another sex the answer is false even
      // when a later datum matches. Case is ignored, so "Male" matches "male".
      if(od.atPresent()){return sex.equalsIgnoreCase(od.getCaption().getMainEnglish());}
    }
    return false;
  }
  public boolean isMale()	{return sexIs("male");}
  public boolean isFemale()	{return sexIs("female");}
  // 利用者ID（"S"＋EID）
  public String getUID()	{return "S"+getEID();}
  // 記述の英語表記（使用可能なもの全て）
  private List<String> getTexts(String xn){
    List<String> l=new ArrayList<>();
    for(EdbDatum od : iterable(xn)){
      // Entries whose English is not usable are dropped, and the stored order is kept.
      if(od.EnglishIsUsable()){l.add(od.getUsableEnglish());}
    }
    return l;
  }
  // 個人番号
  public List<String> getPIN()	{return getTexts("@.personnelnumber");}
  // ORCID iD
  public Set<ORCID> getORCIDs(){
    Set<ORCID> set=new LinkedHashSet<>();
    // LinkedHashSet keeps the first-seen order and drops entries equal under ORCID.equals.
    for(String s : getTexts("@.orcid")){set.add(new ORCID(s));}
    return set;
  }
  // Scopusの著者ID
  public Set<Scopus.ScopusAuId> getScopusAuIds(){
    Set<Scopus.ScopusAuId> set=new LinkedHashSet<>();
    for(String s : getTexts("@.scopus")){set.add(new Scopus.ScopusAuId(s));}
    return set;
  }
  public Set<Scopus.ScopusAuId> getScopusIds()	{return getScopusAuIds();}
  /**
   * One static handler is shared by all persons and turns each researchmap text into an ID.
   */
  private static final Ixdevel.RIDHandler ixdevelHandler=new Ixdevel.RIDHandler();
  // ixdevelの利用者ID
  public Set<Logistics.Id<? extends Logistics.IdHandler>> getResearchmaps(){
    Set<Logistics.Id<? extends Logistics.IdHandler>> set=new LinkedHashSet<>();
    for(String s : getTexts("@.researchmap")){set.add(ixdevelHandler.createId(s));}
    return set;
  }
  // リポジトリでのこの個人の識別子（EIDを整えたもの）
  public UTLFId createFormedUTLFId()	{return createLogisticsId();}
  // current degree
  public String getDegreeString(){
    mapping();
    for(Iterator iter=EdbTC.getDatumIterator(seek("@.degree")); iter!=null && iter.hasNext();){
      EdbDatum datum=(EdbDatum)iter.next();
      if(datum.atPresent()){return datum.makeCaption();}
    }
    return "";
  }
  public int getDegree(){
    mapping();
    for(Iterator iter=EdbTC.getDatumIterator(seek("@.degree")); iter!=null && iter.hasNext();){
      EdbDatum datum=(EdbDatum)iter.next();
      // The result is the int EID of the first current degree, or 0 when there is none.
      if(datum.atPresent()){return datum.getEID();}
    }
    return 0;
  }
  // first valid PASSPHRASE value
  public String getPassword(){
    mapping();
    for(Iterator iter=getTCIterator(); iter!=null && iter.hasNext();){
      EdbTC tc=(EdbTC)iter.next();
      if(tc.getTypeName().equals("PASSPHRASE") && !tc.isEmpty()){
	EdbDatum datum=tc.getFirstDatum();
	if(datum.EnglishIsValid()){
	  return datum.getEnglish();
	}
      }
    }
    return null;
  }
  // determine personnel/teacher status from member titles in organizations under 10992
  private boolean position_checked;
  /**
   * Finds organizations whose upper is 10992 and that list this person as a member. For each
   * valid, available one that is still inside 10992, it reads the current member data with this
   * person's EID and their current, valid title children. Each such title can set is_personnel and
   * is_teacher; nothing here sets either flag back to false.
   */
  private void check_position(){
    mapping();
    EdbCatalogue ca_org=getEDB().egLook("organization.{@.upper=\\E{10992} "+
					"@.member=\\E{"+getEID()+"}"+
					"}");
    int size=ca_org.size();
    for(int i=0; i<size; i++){
      int oeid=ca_org.getEID(i);
      if(EDB.EIDisValid(oeid)){
	EdbOrganization otuple=getEDB().getOrganization(oeid);
	if(otuple!=null && otuple.getAvailable()){
	  otuple.mapping();
	  if(otuple.isInsideOf(10992)){
	    for(Iterator iter=EdbTC.getDatumIterator(otuple.seek(EdbPerson.ORGAN_MEMEBER_XN)); iter!=null && iter.hasNext();){
	      EdbDatum datum=(EdbDatum)iter.next();
	      if(!datum.atPresent()){continue;}
	      if(datum.getEID()==getEID()){
		for(Iterator itc=datum.getChildrenIterator(); itc!=null && itc.hasNext();){
		  EdbTC ttc=(EdbTC)itc.next();
		  if(ttc.getXN().equals(ORGAN_MEMEBER_TITLE_XN)){
		    for(Iterator itd=ttc.getDatumIterator(); itd!=null && itd.hasNext();){
		      EdbDatum td=(EdbDatum)itd.next();
		      if(!td.atPresent() || !td.EIDisValid()){continue;}
		      if(getEDB().titleIsPersonnel(td.getEID())){is_personnel=true;}
		      if(getEDB().titleIsTeacher(td.getEID())){is_teacher=true;}
		    }
		  }
		}
	      }
	      // Stops scanning members once both flags are true, and the next check then stops
	      // scanning organizations.
	      if(is_personnel && is_teacher){break;}
	    }
	    if(is_personnel && is_teacher){return;}
	  }
	}
      }
    }
  }
  private boolean is_personnel;
  public boolean isPersonnel()	{
    if(!getAvailable()){return false;}
    // position_checked is set only after the scan ends. isPersonnel and isTeacher share this one
    // scan, so whichever is called first fills both flags.
    if(!position_checked){
      check_position();
      position_checked=true;
    }
    return is_personnel;
  }
  private boolean is_teacher;
  public boolean isTeacher()	{
    if(!getAvailable()){return false;}
    if(!position_checked){
      check_position();
      position_checked=true;
    }
    return is_teacher;
  }
  private  static final String ORGAN_MEMEBER_XN="organization.member";
  private  static final String ORGAN_MEMEBER_TITLE_XN="organization.member.title";
  private  static final int IS_UNKNOWN=0;
  private  static final int IS_TRUE=1;
  private  static final int IS_FALSE=2;
  /**
   * An int with three states tells a cached false (IS_FALSE) apart from not yet asked (IS_UNKNOWN,
   * which is also the field default 0).
   */
  private  int		is_user=IS_UNKNOWN;
  public boolean isUser()	{
    if(!getAvailable()){return false;}
    if(is_user==IS_UNKNOWN){
      // The EDB is asked only on the first call for an available tuple. Calls on an unavailable
      // tuple return false without caching anything.
      is_user=getEDB().egIsUser(getEID())?IS_TRUE:IS_FALSE;
    }
    return (is_user==IS_TRUE);
  }
  private  int		is_staff=IS_UNKNOWN;
  public boolean isStaff()	{
    if(!getAvailable()){return false;}
    if(is_staff==IS_UNKNOWN){
      is_staff=getEDB().egIsStaff(getEID())?IS_TRUE:IS_FALSE;
    }
    return (is_staff==IS_TRUE);
  }
  private  int		is_odin=IS_UNKNOWN;
  public boolean isOdiin()	{
    if(!getAvailable()){return false;}
    if(is_odin==IS_UNKNOWN){
      is_odin=getEDB().egIsOdin(getEID())?IS_TRUE:IS_FALSE;
    }
    return (is_odin==IS_TRUE);
  }
    /** 自らのＣＭＳ上の位置を取得
     *
     * @return ＣＭＳ上の位置
     */
    public String getCMSLocation(){
	return "http://cms.db.example/DAV/"+getXN()+"/S"+getEID();
    }
  public	static final String	TUPLE_SPI_XML_XN="person";
  static	{
    registerTupleSpiModule(
	TUPLE_SPI_XML_XN,
	EdbPerson.class
	);
  }
}
