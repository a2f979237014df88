package jp.ac.ixteria.edb.tuple;

import java.util.Hashtable;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * 言語 Tuple.
 */
public  class  EdbLanguage	extends EdbTupleSpi
		{
  // コンストラクタ
  public  EdbLanguage(EDB ec, Element elm)	 throws Exception
						{super(ec, elm);}

  public  EdbLanguage(EDB ec, EdbTable etp)
						{super(ec, etp);}

  // MARCの言語コード（"jpn"，"eng"…）→ 言語のEID
  private static Hashtable<String,EdbEID> marc2eid=new Hashtable<>();
  /**
   * The language whose "@.marc" is the code; EdbEID.NULL when there is none. Answers are kept per
   * code.
   */
  public static EdbEID lookupByMARC(EDB edb, String code){
    // Misses are cached too, as EdbEID.NULL, so each code is looked up only once. Entries are
    // never removed here, so a language added later is not seen for a code already asked.
    EdbEID eid=marc2eid.get(code);
    if(eid!=null){return eid;}
    EdbCatalogue ca=edb.egLook(TUPLE_SPI_XML_XN+".{@.marc=\""+code+"\"}");
    eid=ca.size()>0?ca.eid(0):EdbEID.NULL;
    marc2eid.put(code,eid);
    return eid;
  }

  public	static final String	TUPLE_SPI_XML_XN="language";
  static	{
    registerTupleSpiModule(
	TUPLE_SPI_XML_XN,
	EdbLanguage.class
	);
  }
}
