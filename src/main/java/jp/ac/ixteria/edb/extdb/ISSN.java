/*
 * External-database plugin for ISSNs. It opens the home page, an identifier's page and a search
 * page the same way as the DOI plugin. importURL and createTuple always return null. getUTLF
 * normalizes and checks the ISSN, builds an id with the ISSN id handler and fetches the journal's
 * UTLF document from the repository through edb.egRepGet.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.URL;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 外部データベース ISSN(逐次刊行物)の処理クラス．雑誌の文書(書誌，Scopus の指標など)は
 * UTLF リポジトリの "ISSN=NNNN-NNNC/issn.org" にあり，EDB を通して取り出す．
 */
public class ISSN extends EdbExtDBSpi {
  static String NAME = "ISSN";
  public String getName() { return NAME; }

  private Color Color_BGC;
  public Color getColor(){
    // The colour is created on the first call and reused after that.
    if(Color_BGC==null) Color_BGC = new Color(1.0F, 1.0F, 0.82F);
    return Color_BGC;
  }

  static String WWWHOME = "https://portal.issn.org/";
  static String SEARCH = "https://portal.issn.org/?q=$term$";
  static String HELPPAGE = "https://www.issn.org/understanding-the-issn/what-is-an-issn/";
  public URL getHelpPage(){ return ExtDBCommon.createURL(HELPPAGE); }

  public ISSN(EDB ec){
    super(ec, jp.ac.ixteria.db.logistics.ISSN.idHandler);
  }

  /** ISSN の雑誌の文書．正しい ISSN でないか，文書が無ければ null． */
  public UTLF getUTLF(String issn){
    // The ISSN is normalized before the check, so only the normalized form has to be valid; an
    // invalid ISSN returns null without reaching the repository.
    issn = modifyIDText(issn);
    if(!checkIDText(issn))
      return null;
    Logistics.Id id = createId(issn);
    // The result is whatever the repository returns, so it is null when no document is stored for
    // this id.
    return edb.egRepGet(id);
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
