/*
 * External-database plugin for DOIs. It opens the home page and searches by putting the term into
 * a search template. It opens an identifier's page through the shared DOI id handler. importURL
 * puts the normalized identifier into a works-API template. createTuple always returns null, so no
 * tuple is built from a DOI here.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.URL;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 外部データベース DOI(出版社のページ)の処理クラス
 */
public class DOI extends EdbExtDBSpi {
  static String NAME = "DOI";
  public String getName() { return NAME; }

  private Color Color_BGC;
  public Color getColor(){
    // The colour is created on the first call and reused after that.
    if(Color_BGC==null) Color_BGC = new Color(1.0F, 0.94F, 0.82F);
    return Color_BGC;
  }

  static String WWWHOME = "https://www.doi.org/";
  static String SEARCH = "https://search.crossref.org/?q=$term$";
  static String EFETCH = "https://api.crossref.org/works/$id$";
  static String HELPPAGE = "https://www.doi.org/the-identifier/what-is-a-doi/";
  public URL getHelpPage(){ return ExtDBCommon.createURL(HELPPAGE); }

  public DOI(EDB ec){
    super(ec, jp.ac.ixteria.db.logistics.DOI.idHandler);
  }

  @Override
  public void openHome() { EdbFile.openURL(edb, WWWHOME); }

  @Override
  public void openPage(String id){ ExtDBCommon.openIdPage(this, id); }

  @Override
  public void search(String term) { ExtDBCommon.openSearchPage(edb, SEARCH, term); }

  /**
   * The id is normalized by modifyIDText before it replaces "$id$"; a malformed result gives null
   * through createURL.
   */
  @Override
  public URL importURL(String id){ return ExtDBCommon.createURL(EFETCH.replace("$id$", modifyIDText(id))); }

  @Override
  public EdbTuple createTuple(String id) { return null; }
}
