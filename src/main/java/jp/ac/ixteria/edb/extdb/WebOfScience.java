/*
 * Opens Web of Science pages and builds its advanced-search queries. searchPage writes a
 * "field=(value)" query into the search URL, and search uses the topic field. The nested
 * Researcher class reuses this adapter for ResearcherIDs through the package-private constructor,
 * with its own handler, name and home page. Nothing is imported, because importURL and createTuple
 * return null.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.URL;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 外部データベース Web of Science(Clarivate)の論文(Accession Number)の処理クラス
 */
public class WebOfScience extends EdbExtDBSpi {
  static String NAME = "Web of Science";
  public String getName() { return NAME; }

  private Color Color_BGC;
  public Color getColor(){
    if(Color_BGC==null) Color_BGC = new Color(1.0F, 0.88F, 0.75F);
    return Color_BGC;
  }

  static String WWWHOME = "https://www.webofscience.com/";
  /** 検索式は "欄=(値)"，例えば "DO=(10.1000/xyz)"． */
  static String SEARCH = "https://www.webofscience.com/wos/woscc/advanced-search?query=$query$";
  static String HELPPAGE = "https://webofscience.help.clarivate.com/";
  public URL getHelpPage(){ return ExtDBCommon.createURL(HELPPAGE); }

  public WebOfScience(EDB ec){
    this(ec, jp.ac.ixteria.db.logistics.WebOfScience.idHandler);
  }

  /**
   * Package-private so that Researcher can pass its own handler.
   */
  WebOfScience(EDB ec, Logistics.IdHandler hdr){
    super(ec, hdr);
  }

  /** 欄 field(DO, PMID など)が value の論文の検索ページを開く． */
  public void searchPage(String field, String value){
    // Example: "DO" with "10.1000/xyz" becomes "DO=(10.1000/xyz)", which is URL-encoded and put in
    // place of $query$. The string is opened directly, with no null check of the kind
    // Scopus.searchPage makes.
    EdbFile.openURL(edb, SEARCH.replace("$query$", TextUtility.textURLEncode(field+"=("+TextUtility.textToOneLine(value)+")")));
  }

  @Override
  public void openHome() { EdbFile.openURL(edb, WWWHOME); }

  @Override
  public void openPage(String id){ ExtDBCommon.openIdPage(this, id); }

  /**
   * "TS" is the topic field of the advanced-search syntax.
   */
  @Override
  public void search(String term) { searchPage("TS", term); }

  @Override
  public URL importURL(String id){ return null; }

  @Override
  public EdbTuple createTuple(String id) { return null; }

  /**
   * Web of Science の研究者ID(ResearcherID，例 "A-1234-2008")の処理クラス
   */
  public static class Researcher extends WebOfScience {
    static String NAME = "ResearcherID";
    public String getName() { return NAME; }

    /**
     * The pattern accepts "ResearcherID=A-1234-2008": one to three capital letters, then two
     * groups of four digits. Lowercase letters or a fourth letter do not match.
     */
    static final Logistics.IdHandler idHandler = new Logistics.IdHandler("webofscience.com", "ResearcherID=%s", "^ResearcherID=([A-Z]{1,3}-[0-9]{4}-[0-9]{4})$", "https://www.webofscience.com/wos/author/rid/%s");
    static String WWWHOME = "https://www.webofscience.com/wos/author/search";

    public Researcher(EDB ec){
      super(ec, idHandler);
    }

    /**
     * Needed because the inherited openHome reads WebOfScience.WWWHOME, not the field hidden here.
     */
    @Override
    public void openHome() { EdbFile.openURL(edb, WWWHOME); }
  }
}
