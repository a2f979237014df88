/*
 * Tuple type for prize records, built from an XML element or from a table, and registered in a
 * static block under the XML name prize.
 */
package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * 受賞 Tuple.
 */
public  class  EdbPrize	extends EdbTupleSpi
		{
  // コンストラクタ
  public  EdbPrize(EDB ec, Element elm)	 throws Exception
						{super(ec, elm);}

  public  EdbPrize(EDB ec, EdbTable etp)
						{super(ec, etp);}

  public	static final String	TUPLE_SPI_XML_XN="prize";
  static	{
    registerTupleSpiModule(
	TUPLE_SPI_XML_XN,
	EdbPrize.class
	);
  }
}
