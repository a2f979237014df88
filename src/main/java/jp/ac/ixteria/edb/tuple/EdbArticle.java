package jp.ac.ixteria.edb.tuple;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.logistics.CiNii;
import jp.ac.ixteria.db.logistics.DOI;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.WebOfScience;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * 業績 Tuple.
 */
public  class  EdbArticle	extends EdbTupleSpi
		{
  // コンストラクタ
  public  EdbArticle(EDB ec, Element elm)	 throws Exception
						{super(ec, elm);}

  public  EdbArticle(EDB ec, EdbTable etp)
						{super(ec, etp);}

  public boolean isArticle(){return true;}

  // 著者
  public Iterable<EdbDatum> authors()	{return iterable("@.author");}
  // 単著か
  public boolean isSingleAuthor(){
    // Only usable author data are counted, so a record with no author also counts as
    // single-authored.
    int n=0;
    for(EdbDatum d : authors()){if(d.isUsable()){n++;}}
    return n<=1;
  }
  /**
   * The role ("@.author.role") written for the first author datum that is one of the given
   * persons; an empty caption when there is none.
   */
  public EdbCaption getAuthorRole(Set<EdbEID> persons){
    for(EdbDatum d : authors()){
      // Authors without a valid EID are skipped. The first usable role of the first matching
      // author is returned, even if a later author also matches.
      if(!d.eidIsValid() || !persons.contains(d.eid())){continue;}
      for(EdbDatum r : d.iterable("@.role")){
	if(r.isUsable()){return r.getCaption();}
      }
    }
    return new EdbCaption();
  }

  // 現在有効な最初の記述
  public EdbDatum getFirstAvailableDatum(String xn){
    // Both checks must hold, so a usable datum that is not in effect now is skipped.
    for(EdbDatum d : iterable(xn)){
      if(d.atPresent() && d.isUsable()){return d;}
    }
    return null;
  }
  // 現在有効な最初の記述のEID（無ければ EdbEID.NULL）
  public EdbEID getFirstAvailableEID(String xn){
    for(EdbDatum d : iterable(xn)){
      if(d.atPresent() && d.eidIsValid()){return d.eid();}
    }
    return EdbEID.NULL;
  }
  // 最初の記述の英語表記（無ければ null）
  private String getFirstText(String xn){
    EdbDatum d=getFirstAvailableDatum(xn);
    // Only the English text is read, so a datum with usable Japanese text alone gives null.
    return (d!=null && d.EnglishIsUsable())?d.getUsableEnglish():null;
  }

  // 種別
  public EdbEID getKind()		{return getFirstAvailableEID("@.kind");}
  // 招待の有無
  public EdbEID getInvitation()		{return getFirstAvailableEID("@.invitation");}
  // 査読の有無
  public boolean isPeerReviewed()	{return getFirstAvailableEID("@.judge").isValid();}
  // 共著区分
  public EdbEID getCollaboration()	{return getFirstAvailableEID("@.collaboration");}
  /**
   * Times cited; the EDB record itself holds none, so -1 (unknown). Records of outside databases
   * give their count.
   */
  public int getCitation()		{return -1;}

  // 識別子（無ければ null）
  public DOI getDOI(){
    String s=getFirstText("@.doi");
    return s!=null?new DOI(s):null;
  }
  public PubMed.PMID getPMID(){
    String s=getFirstText("@.pmid");
    return s!=null?new PubMed.PMID(s):null;
  }
  public CiNii.CRID getCRID(){
    String s=getFirstText("@.crid");
    return s!=null?new CiNii.CRID(s):null;
  }
  public WebOfScience.ArticleNumber getWOS(){
    String s=getFirstText("@.wos");
    return s!=null?new WebOfScience.ArticleNumber(s):null;
  }
  // ScopusのEID ("2-s2.0-...")
  public String getScopus()		{return getFirstText("@.scopus");}
  public Set<Scopus.ScopusArticleId> getScopusArticleIds(){
    Set<Scopus.ScopusArticleId> s_ids=new LinkedHashSet<>();
    // The LinkedHashSet keeps the record order and drops duplicate ids.
    for(EdbDatum d : iterable("@.scopus")){
      if(d.EnglishIsUsable()){s_ids.add(new Scopus.ScopusArticleId(d.getUsableEnglish()));}
    }
    return s_ids;
  }
  // 掲載誌のISSN（無ければ null）
  public ISSN getISSN(){
    for(EdbDatum m : iterable("@.magazine")){
      for(EdbDatum d : m.iterable("@.issn")){
	if(d.EnglishIsUsable()){return new ISSN(d.getUsableEnglish());}
      }
    }
    return null;
  }
  /**
   * The valid outside identifiers of the article (DOI, PMID, CRID, Web of Science, Scopus), in a
   * new set each call.
   */
  public Set<Logistics.Id> getLogisticsIds(){
    Set<Logistics.Id> set=new LinkedHashSet<>();
    // Only ids that pass Logistics.isValid are added. The order is DOI, PMID, CRID, Web of
    // Science, then the Scopus ids.
    for(Logistics.Id id : new Logistics.Id[]{getDOI(),getPMID(),getCRID(),getWOS()}){
      if(Logistics.isValid(id)){set.add(id);}
    }
    for(Scopus.ScopusArticleId id : getScopusArticleIds()){
      if(Logistics.isValid(id)){set.add(id);}
    }
    return set;
  }

  // Scopus の記録（Scopus の EID ごと．記録の無いものは除く）
  public List<jp.ac.ixteria.edb.extdb.Scopus.Article> getScopusArticles(){
    List<jp.ac.ixteria.edb.extdb.Scopus.Article> l=new ArrayList<>();
    for(Scopus.ScopusArticleId id : getScopusArticleIds()){
      // Ids with no stored Scopus record are left out of the list.
      jp.ac.ixteria.edb.extdb.Scopus.Article a=jp.ac.ixteria.edb.extdb.Scopus.Article.retrieve(getEDB(),id);
      if(a!=null){l.add(a);}
    }
    return l;
  }
  // 最初の Scopus の記録（無ければ null）
  public jp.ac.ixteria.edb.extdb.Scopus.Article getScopusArticle(){
    List<jp.ac.ixteria.edb.extdb.Scopus.Article> l=getScopusArticles();
    return l.isEmpty()?null:l.get(0);
  }
  // Scopus での被引用数（Scopus の記録の被引用数の最大．Scopus に無ければ -1）
  public int getTimesCitedOnScopus(){
    // Starting at -1 means no records give -1. Records cited 3 and 7 times give 7.
    int n=-1;
    for(EdbArticle a : getScopusArticles()){n=Math.max(n,a.getCitation());}
    return n;
  }
  // Web of Science の記録（Web of Science の記録は取り出せないので null）
  public EdbArticle getWOSArticle(){return null;}

  // 新しい(空の)業績 Tuple（業績のテーブルが無ければ null）
  public static EdbArticle createTuple(EDB ec){
    EdbTable table=ec.getTable(TUPLE_SPI_XML_XN);
    // Returns null when the database has no article table.
    return table!=null?(EdbArticle)table.createTuple():null;
  }

  public	static final String	TUPLE_SPI_XML_XN="article";
  static	{
    registerTupleSpiModule(
	TUPLE_SPI_XML_XN,
	EdbArticle.class
	);
  }
}
