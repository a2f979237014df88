/*
 * Shared helpers for external-database plugins. They build URLs and open identifier or search
 * pages. They fetch and parse XML from a URL, file or reader into an XMLElement, logging failures
 * through edb.trace and returning null. They check and extract the first string content of a UTLF.
 * They add English, Japanese and reading text as a datum, keeping one text when English and
 * Japanese match. They also clean search terms and English punctuation.
 */
package jp.ac.ixteria.edb.extdb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.cache.DTDCache;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 外部データベースのプラグインの共通の道具
 */
public class ExtDBCommon {

  //--------------------------------------------------------------------
  //	URL
  //--------------------------------------------------------------------
  /** url の URL．正しくなければ標準エラーに書いて null． */
  static URL createURL(String url){
    // A malformed URL is printed to standard error and null is returned, so callers such as
    // getHelpPage can return null.
    try {
      return new URL(url);
    } catch (MalformedURLException ex) {
      System.err.println(ex);
      return null;
    }
  }

  /** 識別子 id の公開ページ(識別子の扱いの知るもの)を開く．正しい識別子でなければ何もしない． */
  static void openIdPage(EdbExtDBSpi xdb, String id){
    // The text is normalized before the id is built; if the id or its URL is null, nothing is
    // opened.
    Logistics.Id lid = xdb.createId(xdb.modifyIDText(id));
    URL url = lid!=null ? lid.createURL() : null;
    if(url!=null)
      EdbFile.open(xdb.getEDB(), url);
  }

  /** 検索ページ(template の "$term$" に検索語を入れたもの)を開く． */
  static void openSearchPage(EDB edb, String template, String term){
    // The term is first made one line and then URL-encoded; String.replace fills every "$term$" in
    // the template.
    EdbFile.openURL(edb, template.replace("$term$", TextUtility.textURLEncode(TextUtility.textToOneLine(term))));
  }

  //--------------------------------------------------------------------
  //	XML の読み込み
  //--------------------------------------------------------------------
  /**
   * url の XML を読む．HTTPS は ssl で繋ぎ，DTD などは dtd(null なら既定)で解決する．
   * 読めなければ edb に報告して null．
   */
  public static XMLUtility.XMLElement parseXML(EDB edb, String url, SSLSocketFactory ssl, DTDCache dtd){
    try {
      // Going through URI turns a malformed string into URISyntaxException, and toURL throws
      // IllegalArgumentException for a non-absolute URI; both are caught below.
      URLConnection con = new URI(url).toURL().openConnection();
      // The given socket factory is used only for HTTPS connections and only when it is not null;
      // otherwise the default is kept.
      if(con instanceof HttpsURLConnection && ssl!=null)
        ((HttpsURLConnection)con).setSSLSocketFactory(ssl);
      // The stream is closed once parsing returns, whether or not it succeeded.
      try(InputStream in = con.getInputStream()){
        return parseXML(edb, new InputSource(in), dtd);
      }
    } catch (IOException | URISyntaxException | IllegalArgumentException ex) {
      // Connection failures are traced together with the URL, and null is returned.
      edb.trace(url+": "+ex);
      return null;
    }
  }

  public static XMLUtility.XMLElement parseXML(EDB edb, File file, DTDCache dtd){
    // The file is passed as a URI system id, so the parser opens it itself and relative references
    // resolve against the file's location.
    return parseXML(edb, new InputSource(file.toURI().toString()), dtd);
  }

  public static XMLUtility.XMLElement parseXML(EDB edb, Reader rd, DTDCache dtd){
    return parseXML(edb, new InputSource(rd), dtd);
  }

  private static XMLUtility.XMLElement parseXML(EDB edb, InputSource is, DTDCache dtd){
    DocumentBuilder builder = XMLUtility.xmlCreateBuilder(false, true, false, dtd);
    try {
      Document doc = builder.parse(is);
      return new XMLUtility.XMLElement(doc.getDocumentElement());
    } catch (SAXException | IOException ex) {
      // Parse failures are traced without the source, and null is returned.
      edb.trace(ex);
      return null;
    }
  }

  /**
   * UTLF の中身(文字列)を読む Reader．中身が prefix で始まらなければ UTLFException．
   * 中身は文字列として(cs で読まれて)ある．
   */
  public static StringReader getContentReader(UTLF utlf, Charset cs, String prefix) throws UTLFException {
    List<UString> l_content = utlf.getObjectList(UString.class);
    // Only the first string object is used; if there is none, text is null and the exception below
    // is thrown.
    String text = l_content.size() > 0 ? l_content.get(0).getText() : null;
    if(text==null || !text.startsWith(prefix))
      throw new UTLFException("Content of "+utlf.getTitle()+" does not begin with \""+prefix+"\"");
    return new StringReader(text);
  }

  //--------------------------------------------------------------------
  //	記述の追加
  //--------------------------------------------------------------------
  /**
   * 属性 xn の記述を tuple に加える．表にその属性が無ければ何もしない．
   * 文字列は1行にそろえ，英語と日本語が同じなら一方だけにする(英語らしければ英語)．
   */
  public static void addDatum(EdbTuple tuple, String xn, EdbEID eid, String en, String ja, String pr){
    // A null parent datum places the attribute at the top level of the tuple.
    addDatum(tuple, null, xn, eid, en, ja, pr);
  }

  /**
   * 記述 pdatum の下の属性 xn の記述を加える．
   */
  public static void addDatum(EdbTuple tuple, EdbDatum pdatum, String xn, EdbEID eid, String en, String ja, String pr){
    // An existing attribute is reused; otherwise the column is looked up under the parent's column
    // or at the table's top level. If the column is missing, nothing is added.
    EdbTC tc = tuple.seek(pdatum, xn);
    if(tc==null){
      jp.ac.ixteria.edb.EdbColumn ci = pdatum!=null ? tuple.getTable().seek(pdatum.getColumn(), xn) : tuple.getTable().seek(xn);
      if(ci==null)
        return;
      tc = new EdbTC(tuple, ci);
      // The new attribute is attached to the parent datum or the tuple before the datum is added
      // to it.
      if(pdatum!=null) pdatum.append(tc);
      else tuple.append(tc);
    }
    // Each invalid string becomes "", and each valid one is converted to a single line.
    en = TextUtility.textIsValid(en) ? TextUtility.textConversionOL(en, false) : "";
    ja = TextUtility.textIsValid(ja) ? TextUtility.textConversionOL(ja, false) : "";
    pr = TextUtility.textIsValid(pr) ? TextUtility.textConversionOL(pr, false) : "";
    // When English and Japanese match, only one is kept. For en = ja = "Tokyo", textIsEnglish
    // holds, so the Japanese and the reading are dropped. For matching Japanese text, the English
    // is dropped instead and the reading is kept.
    if(en.equals(ja)){
      if(TextUtility.textIsEnglish(en)){
        pr = null;
        ja = null;
      } else {
        en = null;
      }
    }
    // Only the English text has its punctuation converted; a null English text stays null.
    tc.add(new EdbDatum(tc, eid, extdb_EnglishConversion(en), ja, pr));
  }

  //--------------------------------------------------------------------
  //	文字列
  //--------------------------------------------------------------------
  /** 検索語のうち，検索式の演算子と読まれてしまう語(AND, OR, NOT)を除く． */
  public static String eliminateFaultWord(String term){
    // Only whole, upper-case words are removed, so "cats AND dogs" becomes "cats dogs" while "and"
    // is kept.
    StringBuilder sb = new StringBuilder();
    for(String w : TextUtility.textToOneLine(term).split(" ")){
      if(w.equals("AND") || w.equals("OR") || w.equals("NOT"))
        continue;
      if(sb.length() > 0) sb.append(' ');
      sb.append(w);
    }
    return sb.toString();
  }

  /**
   * Each row is a regular expression and its replacement; the rows are applied in order.
   */
  private static final String[][] englishConversion = {
    {"[\u2018\u2019\u201A\u201B\u2032]", "'"},
    {"[\u201C\u201D\u201E\u201F\u2033]", "\""},
    {"[\u2010\u2011\u2012\u2013\u2014\u2015\u2212]", "-"},
    {"\u2026", "..."},
    {"\u00A0", " "},
  };

  /** 外部データベースの英語の文字列の，引用符・ダッシュ・三点リーダなどを ASCII の文字にする(null は null)． */
  public static String extdb_EnglishConversion(String en){
    if(en==null)
      return null;
    // replaceAll treats the first entry as a regular expression, so each character class maps all
    // the characters it lists to one ASCII text; the ellipsis becomes "...".
    for(String[] c : englishConversion)
      en = en.replaceAll(c[0], c[1]);
    return en;
  }
}
