/*
 * Connects the Ixdevel researcher-ID service to the external-database framework. The constructor
 * gives the base class a newly built RIDHandler. The overrides open the home page, open an ID page
 * through ExtDBCommon, or open the search URL after ExtDBCommon fills in $term$. Nothing is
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
 * 外部データベース Ixdevel(研究者の業績のサービス)の利用者IDの処理クラス
 */
public class Ixdevel extends EdbExtDBSpi {
  static String NAME = "Ixdevel";
  public String getName() { return NAME; }

  private Color Color_BGC;
  public Color getColor(){
    // Created on the first call and reused on every later call.
    if(Color_BGC==null) Color_BGC = new Color(0.94F, 0.88F, 1.0F);
    return Color_BGC;
  }

  static String WWWHOME = "https://ixdevel.jp/";
  static String SEARCH = "https://ixdevel.jp/researchers?q=$term$";
  static String HELPPAGE = "https://ixdevel.jp/";
  public URL getHelpPage(){ return ExtDBCommon.createURL(HELPPAGE); }

  public Ixdevel(EDB ec){
    super(ec, new jp.ac.ixteria.db.logistics.Ixdevel.RIDHandler());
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
