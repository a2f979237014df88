/*
 * Opens PubMed pages and builds article tuples from PubMed's efetch XML. createTuple fetches the
 * XML through importURL and ExtDBCommon.parseXML, then reads each field with the elements and text
 * helpers. Those helpers tolerate missing nodes by returning an empty list or "". Fields are added
 * through addDatum, which skips values that fail textIsValid. Authors, pages and dates need the
 * extra conversion commented below, and the operator's person record is linked to at most one
 * author.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.URL;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/**
 * 外部データベース PubMed(米国国立医学図書館)の処理クラス
 */
public class PubMed extends EdbExtDBSpi {
  static String NAME = "PubMed";
  public String getName() { return NAME; }

  private Color Color_BGC;
  public Color getColor(){
    if(Color_BGC==null) Color_BGC = new Color(0.88F, 0.88F, 1.0F);
    return Color_BGC;
  }

  static String WWWHOME = "https://pubmed.ncbi.nlm.nih.gov/";
  static String SEARCH = "https://pubmed.ncbi.nlm.nih.gov/?term=$term$";
  static String EFETCH = "https://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=pubmed&retmode=xml&id=$id$";
  static String HELPPAGE = "https://pubmed.ncbi.nlm.nih.gov/help/";
  public URL getHelpPage(){ return ExtDBCommon.createURL(HELPPAGE); }

  public PubMed(EDB ec){
    super(ec, jp.ac.ixteria.db.logistics.PubMed.idHandler);
  }

  @Override
  public void openHome() { EdbFile.openURL(edb, WWWHOME); }

  @Override
  public void openPage(String id){ ExtDBCommon.openIdPage(this, id); }

  @Override
  public void search(String term) { ExtDBCommon.openSearchPage(edb, SEARCH, term); }

  // -Dedb.pubmed=<URL> は EFETCH のホスト(scheme://host[:port])を置き換える(例えば PubMed の代役 stubs/pubmed)
  @Override
  public URL importURL(String id){
    String host = EFETCH.substring(0, EFETCH.indexOf('/', "https://".length()));
    return ExtDBCommon.createURL(EFETCH.replace(host, System.getProperty("edb.pubmed", host)).replace("$id$", modifyIDText(id)));
  }

  /**
   * Three-letter English month names; a name's index plus one is its month number, so "Mar" maps
   * to 3.
   */
  private static final List<String> MONTHS = List.of("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec");

  /** e から path の名前の子要素を順に辿った要素の並び(無ければ空) */
  private static List<XMLUtility.XMLElement> elements(XMLUtility.XMLElement e, String... path){
    // Only the first match is followed at each step, and an empty list stays empty. For example,
    // ("AuthorList", "Author") returns every Author under the first AuthorList.
    List<XMLUtility.XMLElement> list = e!=null ? List.of(e) : List.of();
    for(String n : path)
      list = list.isEmpty() ? list : list.get(0).children(n);
    return list;
  }

  /** e から path を辿った最初の要素の文字列(1行にそろえる．無ければ "") */
  private static String text(XMLUtility.XMLElement e, String... path){
    List<XMLUtility.XMLElement> list = elements(e, path);
    // Returns "" rather than null, so callers can call matches or split on the result without a
    // null check.
    return list.isEmpty() ? "" : TextUtility.textToOneLine(list.get(0).text());
  }

  private static void addDatum(EdbTuple tuple, String xn, String en){
    // Values are added without a linked EID, and only when textIsValid accepts them.
    if(TextUtility.textIsValid(en))
      ExtDBCommon.addDatum(tuple, xn, EdbEID.NULL, en, null, null);
  }

  /**
   * PMID id の論文の情報を PubMed の efetch の XML(importURL)から作る．
   * PubMed に無い id や読めない記録なら null．
   */
  @Override
  public EdbTuple createTuple(String id) {
    URL url = importURL(id);
    // A null URL or a null parse result reaches elements as null and yields an empty list, so the
    // method returns null.
    List<XMLUtility.XMLElement> list = elements(url!=null ? ExtDBCommon.parseXML(edb, url.toString(), null, null) : null, "PubmedArticle");
    if(list.isEmpty())
      return null;
    XMLUtility.XMLElement pa = list.get(0);
    XMLUtility.XMLElement a = elements(pa, "MedlineCitation", "Article").get(0);
    EdbArticle article = EdbArticle.createTuple(edb);
    article.getBase().setAvailable(true);
    addDatum(article, "@.title", text(a, "ArticleTitle"));
    // 著者は順に．名前(名 姓，または姓 名)が操作者の英語名と同じ最初の著者は操作者に結ぶ(CiNii と同じ)
    EdbEID op = new EdbEID(edb.getOperator());
    // The operator's person record is looked up only when the operator EID is valid; otherwise no
    // author is linked.
    EdbPerson person = op.isValid() ? edb.getPerson(op) : null;
    for(XMLUtility.XMLElement au : elements(a, "AuthorList", "Author")){
      String last = text(au, "LastName"), fore = text(au, "ForeName");
      String en = TextUtility.textToOneLine(fore+" "+last);
      // Both name orders are compared case-insensitively. LastName "Tanaka" with ForeName "Taro"
      // matches the English name "Taro Tanaka" or "tanaka taro".
      boolean me = person!=null && (en.equalsIgnoreCase(person.getNameEnglish()) || (last+" "+fore).equalsIgnoreCase(person.getNameEnglish()));
      ExtDBCommon.addDatum(article, "@.author", me ? op : EdbEID.NULL, en, null, null);
      // Clearing person stops later authors with the same name from also being linked to the
      // operator.
      if(me) person = null;
    }
    addDatum(article, "@.magazine", text(a, "Journal", "Title"));
    EdbDatum magazine = EdbTC.getFirstDatum(article.seek("@.magazine"));
    // The ISSN becomes a sub-datum of the magazine datum, so it is kept only when a journal title
    // was added.
    if(magazine!=null && TextUtility.textIsValid(text(a, "Journal", "ISSN")))
      ExtDBCommon.addDatum(article, magazine, "@.issn", EdbEID.NULL, text(a, "Journal", "ISSN"), null, null);
    addDatum(article, "@.volume", text(a, "Journal", "JournalIssue", "Volume"));
    addDatum(article, "@.number", text(a, "Journal", "JournalIssue", "Issue"));
    // MedlinePgn は "123-9" のように終わりの頁を略すので，始めの頁の上の桁で補って "123 129" にする(1頁なら "12 12")
    String[] pages = text(a, "Pagination", "MedlinePgn").split("-");
    // Example: "1234-56" gives pieces of lengths 4 and 2, so "12" is prefixed and the end page
    // becomes "1256". Three pieces, as in "1-2-3", skip this step.
    if(pages.length==2 && pages[1].length() < pages[0].length())
      pages[1] = pages[0].substring(0, pages[0].length()-pages[1].length())+pages[1];
    // pages[pages.length-1] is the end page. It falls back to the start page when there was no
    // hyphen, and "1-2-3" yields "1 3".
    addDatum(article, "@.page", TextUtility.textIsValid(pages[0]) ? pages[0]+" "+pages[pages.length-1] : null);
    // 年月日は "20190400" のように(無い部分は 0)．月は "Mar" のような略称か数字
    XMLUtility.XMLElement date = elements(a, "Journal", "JournalIssue", "PubDate").get(0);
    String y = text(date, "Year"), m = text(date, "Month"), d = text(date, "Day");
    // A date is added only when the year is exactly four digits.
    if(y.matches("[0-9]{4}"))
      addDatum(article, "@.date", String.format("%s%02d%02d", y, m.matches("[0-9]+") ? Integer.parseInt(m) : MONTHS.indexOf(m)+1, d.matches("[0-9]+") ? Integer.parseInt(d) : 0));
    for(XMLUtility.XMLElement ai : elements(pa, "PubmedData", "ArticleIdList", "ArticleId")){
      // Other IdType values are ignored. Here the raw element text is used, without the one-line
      // normalisation that text applies.
      if("doi".equals(ai.attribute("IdType")))
        addDatum(article, "@.doi", ai.text());
      if("pubmed".equals(ai.attribute("IdType")))
        addDatum(article, "@.pmid", ai.text());
    }
    return article;
  }
}
