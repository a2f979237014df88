/*
 * A patent tuple, registered under "patent". getKind returns the EID of the first current kind
 * datum, or EdbEID.NULL when there is none.
 */
package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * 特許 Tuple.
 */
public  class  EdbPatent	extends EdbTupleSpi
		{
  // コンストラクタ
  public  EdbPatent(EDB ec, Element elm)	 throws Exception
						{super(ec, elm);}

  public  EdbPatent(EDB ec, EdbTable etp)
						{super(ec, etp);}

  // 種別（現在有効な最初の記述，無ければ EdbEID.NULL）
  public EdbEID getKind(){
    // Data outside the present period, or without a valid EID, are skipped rather than ending the
    // search.
    for(EdbDatum d : iterable("@.kind")){
      if(d.atPresent() && d.eidIsValid()){return d.eid();}
    }
    return EdbEID.NULL;
  }

  public	static final String	TUPLE_SPI_XML_XN="patent";
  static	{
    // Runs at class load and binds this class to "patent" tuples.
    registerTupleSpiModule(
	TUPLE_SPI_XML_XN,
	EdbPatent.class
	);
  }
}
