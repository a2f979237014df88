package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.ait.UID;
import jp.ac.ixteria.db.logistics.pa.Personnel;
import jp.ac.ixteria.db.logistics.sa.Staff;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 外部データベース UTLFIDの処理クラス
 */
public abstract class UTLFID extends EdbExtDBSpi {

  /**
   * Each subclass passes its own ID handler here, and openPage later uses it through the inherited
   * idhdr field to turn an id into the value put into the search URL.
   */
  UTLFID(EDB ec, Logistics.IdHandler hdr) {
    super(ec,  hdr);
  }

  /**
   * 個人情報システム場合の外部データベース処理
   */
  public static class PAPersonnel extends UTLFID {
    
    static String NAME = "PID";
    public String getName() { return NAME; }

    public static final String HTML_BGC = "#ffa0a0";

    /**
     * Created on the first getColor call and reused afterwards; the method is synchronized so
     * concurrent first calls cannot create two instances.
     */
    private Color Color_BGC = null;
    @Override
    public synchronized Color getColor() { 
      if(Color_BGC == null) { 
        Color_BGC = new Color(1.0f, 0.7f, 0.7f);
      }
      return Color_BGC;
    }
    
    public  PAPersonnel(EDB ec) {
      super(ec, Personnel.idHandler);
    }
  }
  
  /**
   * SAシステムスタッフの外部データベース処理
   */
  public static class SAStaff extends UTLFID {
    
    static String NAME = "SASTAFF";
    public String getName() { return NAME; }

    public static final String HTML_BGC = "#a0ffa0";
    /**
     * Lazily created like the other subclasses' colors, but with green as the strongest component.
     */
    private Color Color_BGC = null;
    @Override
    public synchronized Color getColor() { 
      if(Color_BGC == null) { 
        Color_BGC = new Color(0.7f, 1.0f, 0.7f);
      }
      return Color_BGC;
    }
    
    public SAStaff(EDB ec) {
      super(ec, Staff.idHandler);
    }
  }
   
  /**
   * AITのアカウントに対する外部データベース処理
   */
  public static class AITUID extends UTLFID {
    
    static String NAME = "AITUID";
    public String getName() { return NAME; }

    public static final String HTML_BGC = "#ffffff";
    private Color Color_BGC = null;
    @Override
    public synchronized Color getColor() { 
      if(Color_BGC == null) { 
        Color_BGC = new Color(1.0f, 1.0f, 1.0f);
      }
      return Color_BGC;
    }
    
    public AITUID(EDB ec) {
      super(ec, UID.idHandler);
    }
  }
  
  static String WWWHOME = "http://portal.example/";
  /**
   * openPage replaces the $id$ marker; for example, if the handler's id prints as 123, the opened
   * address ends with rep-print?ID=123.
   */
  static String SEARCH = "https://search.example/cgi-bin/rep-print?ID=$id$";
  static String HELPPAGE = "http://portal.example/";

  @Override 
  public URL getHelpPage() {
    // If HELPPAGE is malformed, the exception goes to standard error and null is returned, while
    // openHome and openPage pass such exceptions to edb.trace.
    try {
      return new URL(HELPPAGE);
    } catch(MalformedURLException ex) {
      System.err.println(ex);
      return null;
    }
  }
  
  @Override
  public void openHome() {
    try {
      EdbFile.open(new URL(WWWHOME));
    } catch(MalformedURLException ex) {
      edb.trace(ex); 
    }
  }

  @Override
  public void openPage(String id) {
    // The id is adjusted by modifyIDText before the handler converts it.
    id = modifyIDText(id);
    
    try {
      // When edb.isStaff() is false, nothing is opened and nothing is reported.
      if(edb.isStaff())
        EdbFile.open(new URL(SEARCH.replace("$id$", idhdr.createId(id).toString())));
    } catch(MalformedURLException ex) {
      edb.trace(ex);
    }
  }

  /**
   * Importing, searching and tuple creation are not handled here: importURL and createTuple return
   * null and search does nothing.
   */
  @Override
  public URL importURL(String pmid) {
    return null;
  }

  @Override
  public void search(String term) {
  }

  @Override
  public EdbTuple createTuple(String id) {
    return null;
  }
}
