/*
 * Opens Scopus pages and builds field-based Scopus searches, and supplies two nested types.
 * Article reads the citation count and collaboration class of a Scopus article from the UTLF
 * repository and overrides EdbArticle's getters with them. Author reuses the Scopus adapter for
 * author IDs. The only differences are its handler, name and home page, which it passes through
 * the package-private constructor. Nothing is imported from Scopus itself, because importURL and
 * createTuple return null.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.URL;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbArticle;

/**
 * 外部データベース Scopus(Elsevier)の論文(EID)の処理クラス
 */
public class Scopus extends EdbExtDBSpi {
  static String NAME = "Scopus";
  public String getName() { return NAME; }

  private Color Color_BGC;
  public Color getColor(){
    if(Color_BGC==null) Color_BGC = new Color(0.75F, 1.0F, 0.88F);
    return Color_BGC;
  }

  static String WWWHOME = "https://www.scopus.com/";
  /** 検索式は "欄(値)"，例えば "DOI(10.1000/xyz)"． */
  static String SEARCH = "https://www.scopus.com/results/results.uri?src=s&sot=a&s=$query$";
  static String HELPPAGE = "https://www.elsevier.com/products/scopus";
  public URL getHelpPage(){ return ExtDBCommon.createURL(HELPPAGE); }

  public Scopus(EDB ec){
    // The public constructor uses the article EID handler; the subclass Author supplies a
    // different handler through the constructor below.
    this(ec, jp.ac.ixteria.db.logistics.Scopus.eidHandler);
  }

  Scopus(EDB ec, Logistics.IdHandler hdr){
    super(ec, hdr);
  }

  /** 欄 field(DOI, PMID など)が value の論文を探す検索ページ． */
  public URL getSearchURL(String field, String value){
    // Example: field "DOI" and value "10.1000/xyz" form "DOI(10.1000/xyz)". That string is
    // URL-encoded as a whole and put in place of $query$.
    return ExtDBCommon.createURL(SEARCH.replace("$query$", TextUtility.textURLEncode(field+"("+TextUtility.textToOneLine(value)+")")));
  }

  public void searchPage(String field, String value){
    URL url = getSearchURL(field, value);
    // Nothing is opened when createURL gives no URL.
    if(url!=null)
      EdbFile.open(edb, url);
  }

  @Override
  public void openHome() { EdbFile.openURL(edb, WWWHOME); }

  @Override
  public void openPage(String id){ ExtDBCommon.openIdPage(this, id); }

  /**
   * Free-text search runs over title, abstract and keywords through the field-search form.
   */
  @Override
  public void search(String term) { searchPage("TITLE-ABS-KEY", term); }

  @Override
  public URL importURL(String id){ return null; }

  @Override
  public EdbTuple createTuple(String id) { return null; }

  /**
   * Scopus の収録する論文(業績と同じ形の記述)
   */
  public static class Article extends EdbArticle {
    public Article(EDB ec, EdbTable etp){ super(ec, etp); }

    /**
     * Stays -1 unless retrieve reads a CitedBy value.
     */
    private int citation = -1;
    /**
     * While this is not valid, getCollaboration falls back to the article's own description.
     */
    private EdbEID collaboration = EdbEID.NULL;

    /** 被引用数．分からなければ -1 */
    @Override
    public int getCitation() { return citation; }

    /** 共著区分(Scopus の記録に無ければ業績の記述による) */
    @Override
    public EdbEID getCollaboration() { return collaboration.isValid() ? collaboration : super.getCollaboration(); }

    /**
     * 論文 eid の Scopus の記録．記録は UTLF リポジトリの文書 "eid=2-s2.0-…/Scopus.com" で，
     * 「CitedBy」(被引用数)と「Collaboration」(共著区分の EID)を持つ．文書が無ければ null．
     */
    public static Article retrieve(EDB edb, Logistics.Id<?> eid) {
      EdbTable table = edb.getTable(TUPLE_SPI_XML_XN);
      // Returns null when there is no article table, the id is invalid, or the repository has no
      // document.
      UTLF u = (table != null && Logistics.isValid(eid)) ? edb.egRepGet(eid) : null;
      UDict dict = (u != null) ? u.getContentDict() : null;
      if(dict == null) return null;
      Article article = new Article(edb, table);
      try {
        // If reading CitedBy throws, the catch leaves citation at -1 and collaboration at NULL.
        // The article is still returned.
        article.citation = (int)dict.getInteger("CitedBy", -1);
        article.collaboration = new EdbEID((int)dict.getInteger("Collaboration", 0));
      } catch(UTLFException ex) {
        edb.trace(ex);
      }
      return article;
    }
  }

  /**
   * Scopus の著者ID の処理クラス
   */
  public static class Author extends Scopus {
    /**
     * The static NAME hides the parent's field, so getName must be overridden to return it.
     */
    static String NAME = "Scopus Author";
    public String getName() { return NAME; }

    /**
     * The parent's openHome reads Scopus.WWWHOME directly, so this hiding field takes effect only
     * through the openHome override below.
     */
    static String WWWHOME = "https://www.scopus.com/freelookup/form/author.uri";

    public Author(EDB ec){
      super(ec, jp.ac.ixteria.db.logistics.Scopus.auidHandler);
    }

    @Override
    public void openHome() { EdbFile.openURL(edb, WWWHOME); }
  }
}
