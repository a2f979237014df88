/*
 * A journal tuple, registered under "magazine", that yields its ISSN. getFirstText returns the
 * first datum whose English text is usable, whatever its period. getISSN tries the print ISSN
 * first and then the electronic one.
 */
package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * 学術誌 Tuple.
 */
public  class  EdbMagazine	extends EdbTupleSpi
		{
  // コンストラクタ
  public  EdbMagazine(EDB ec, Element elm)	 throws Exception
						{super(ec, elm);}

  public  EdbMagazine(EDB ec, EdbTable etp)
						{super(ec, etp);}

  // 最初の記述の英語表記（無ければ null）
  private String getFirstText(String xn){
    // Unlike EdbArticle's lookup, this does not check atPresent, so a datum from a past period can
    // be returned.
    for(EdbDatum d : iterable(xn)){
      if(d.EnglishIsUsable()){return d.getUsableEnglish();}
    }
    return null;
  }
  // 印刷版のISSN
  public String getPISSN()	{return getFirstText("@.issn");}
  // 電子版のISSN
  public String getEISSN()	{return getFirstText("@.eissn");}
  // ISSN（印刷版，無ければ電子版．どちらも無ければ null）
  public ISSN getISSN(){
    String s=getPISSN();
    // Example: with no print ISSN but an electronic one, the electronic value is returned; with
    // neither, the result is null.
    if(s==null){s=getEISSN();}
    return s!=null?new ISSN(s):null;
  }

  public	static final String	TUPLE_SPI_XML_XN="magazine";
  static	{
    // Runs at class load; makes this class the tuple type for the "magazine" table.
    registerTupleSpiModule(
	TUPLE_SPI_XML_XN,
	EdbMagazine.class
	);
  }
}
