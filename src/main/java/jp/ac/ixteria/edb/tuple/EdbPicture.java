/*
 * Wraps a picture tuple whose image is stored as base64 text in a PICTURE-typed item. getBody
 * finds that text, getDecodedBody turns it into bytes and getMimeType guesses the type from those
 * bytes; each call searches and decodes again. The static block registers the class under the
 * "picture" key.
 */
package jp.ac.ixteria.edb.tuple;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Iterator;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbMisc;
import jp.ac.ixteria.edb.EdbTC;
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

  // 画像（最初のPICTURE型の値，base64）．無ければ null
  public String getBody(){
    mapping();
    for(Iterator iter=getTCIterator(); iter!=null && iter.hasNext();){
      EdbTC tc=(EdbTC)iter.next();
      // Non-PICTURE or empty TCs are skipped, and so is a PICTURE TC whose first datum has invalid
      // English.
      if(!tc.getTypeName().equals("PICTURE") || tc.isEmpty()){continue;}
      EdbDatum datum=tc.getFirstDatum();
      if(datum.EnglishIsValid()){return datum.getEnglish();}
    }
    return null;
  }
  // 画像のバイト列．無ければ空
  public byte[] getDecodedBody(){
    String body=getBody();
    // An empty array takes the place of null, so getMimeType always has a stream to read.
    return body!=null?EdbMisc.base64Decode(body):new byte[0];
  }
  // 画像のMIMEタイプ（バイト列から判定）．判定できなければ null
  public String getMimeType(){
    try{
      // ByteArrayInputStream supports mark/reset, which the guess needs to read the leading bytes.
      // An unknown format gives null, and so does the IOException case.
      return URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(getDecodedBody()));
    }catch(IOException ex){
      return null;
    }
  }

  public	static final String	TUPLE_SPI_XML_XN="picture";
  static	{
    registerTupleSpiModule(
	TUPLE_SPI_XML_XN,
	EdbPicture.class
	);
  }
}
