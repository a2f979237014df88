/*
 * Tuple type for job titles, built from an XML element or a table and registered under the XML
 * name title; each of its three queries asks the EDB that owns the tuple, passing either the tuple
 * itself or only its EID.
 */
package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * 職名 Tuple. 職名の分類は EDB の職名リストによる。
 */
public  class  EdbTitle	extends EdbTupleSpi
		{
  // コンストラクタ
  public  EdbTitle(EDB ec, Element elm)	 throws Exception
						{super(ec, elm);}

  public  EdbTitle(EDB ec, EdbTable etp)
						{super(ec, etp);}

  // 教員の職名か
  public boolean isTeacher()		{return getEDB().titleIsTeacher(this);}
  // 常勤の教員の職名か
  public boolean isRegularTeacher()	{return getEDB().titleIsRegularTeacher(this);}
  // 常勤（人員）の職名か
  public boolean isFullTime()		{return getEDB().titleIsPersonnel(getEID());}

  public	static final String	TUPLE_SPI_XML_XN="title";
  static	{
    registerTupleSpiModule(
	TUPLE_SPI_XML_XN,
	EdbTitle.class
	);
  }
}
