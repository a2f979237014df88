package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

public  class  EdbPicture	extends EdbTupleSpi
	{
  // コンストラクタ
  public  EdbPicture(EDB ec, Element elm)	 throws Exception
					{super(ec, elm);}

  public  EdbPicture(EDB ec, EdbTable etp)
					{super(ec, etp);}
  public boolean isPicture(){return true;}

  public	static final String	TUPLE_SPI_XML_XN="picture";
  static	{
    // Registers this class under "picture" when it is loaded, so matching tuples are built as
    // EdbPicture.
    registerTupleSpiModule(
	TUPLE_SPI_XML_XN,
	EdbPicture.class
	);
  }
}
