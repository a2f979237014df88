package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.URL;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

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

  @Override
  public URL importURL(String id){ return ExtDBCommon.createURL(EFETCH.replace("$id$", modifyIDText(id))); }

  @Override
  public EdbTuple createTuple(String id) { return null; }
}
