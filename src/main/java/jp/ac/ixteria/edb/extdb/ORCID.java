/*
 * Connects the ORCID researcher-identifier registry to the external-database framework. The base
 * class gets the shared static orcidHandler. The overrides open the home page, open an ID page
 * through ExtDBCommon, or open a search URL with $term$ filled in. ORCID records are never
 * imported, because importURL and createTuple both return null.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.URL;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 外部データベース ORCID(研究者の識別子)の処理クラス
 */
public class ORCID extends EdbExtDBSpi {
  static String NAME = "ORCID";
  public String getName() { return NAME; }

  private Color Color_BGC;
  public Color getColor(){
    // Created lazily on the first call and cached in Color_BGC.
    if(Color_BGC==null) Color_BGC = new Color(0.91F, 1.0F, 0.82F);
    return Color_BGC;
  }

  static String WWWHOME = "https://orcid.org/";
  static String SEARCH = "https://orcid.org/orcid-search/search?searchQuery=$term$";
  static String HELPPAGE = "https://info.orcid.org/faq/";
  public URL getHelpPage(){ return ExtDBCommon.createURL(HELPPAGE); }

  public ORCID(EDB ec){
    super(ec, jp.ac.ixteria.db.logistics.ORCID.orcidHandler);
  }

  @Override
  public void openHome() { EdbFile.openURL(edb, WWWHOME); }

  @Override
  public void openPage(String id){ ExtDBCommon.openIdPage(this, id); }

  @Override
  public void search(String term) { ExtDBCommon.openSearchPage(edb, SEARCH, term); }

  @Override
  public URL importURL(String id){ return null; }

  @Override
  public EdbTuple createTuple(String id) { return null; }
}
