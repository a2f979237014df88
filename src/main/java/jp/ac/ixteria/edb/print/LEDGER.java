/*
 * Prints records as a ledger. Each record gets a heading with its table caption and EID, then a
 * nested listing with one item per usable column, headed by the column caption in brackets. A
 * column with several values gets an inner mode-3 listing, and a single value prints bare. A value
 * that references another record becomes an HTML link showing the target's caption. Multilingual
 * values print their English, Japanese and reading forms on separate labelled lines, and child
 * columns nest recursively. The class registers itself under "LEDGER" when it is loaded.
 */
package jp.ac.ixteria.edb.print;

import java.util.Iterator;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

/** 台帳形式の印刷書式
 */
public class LEDGER extends EdbPrintSpi {

  /**
   * Holds the Class object used for registration; the static block fills it on first use.
   */
  static Class ledgerClass;
  static {
    // Registration runs during class initialisation, so the "LEDGER" style can be looked up as
    // soon as the class is loaded.
    registerPrintSpiModule("LEDGER", (ledgerClass==null?(ledgerClass=classForName("jp.ac.ixteria.edb.print.LEDGER")):ledgerClass));
  }
  /**
   * Underlining is switched off once for the whole style.
   */
  public void epInit(){ ep.setUnderlineEnabled(false); }
  public String getStyle(){ return "LEDGER"; }

  public boolean epPrintStart(){ return false; }
  public boolean epPrintEnd(){ return false; }
  /**
   * Both listing hooks pass the requested mode straight through to ep.
   */
  public boolean epListingStart(int m){ ep.setListingMode(m); return true; }
  public boolean epListingEnd(int m){ ep.setListingMode(m); return true; }

  /**
   * Table-level printing emits nothing but still reports success.
   */
  public boolean epPrint(EdbTable table){ return true; }

  public boolean epPrint(EdbTuple tuple){
    if(tuple == null){ return false; }
    // For example, a record with EID 123 gets the table caption in lenticular brackets followed by
    // "(EID=123)".
    ep.textPuts3("【",tuple.getTable().makeCaption(),"】(EID="+tuple.getEID()+")\n");
    ep.listingStart(1);
    // A null iterator simply ends the loop, so a record without columns prints only its heading
    // and an empty listing.
    for(Iterator iter = tuple.getTCIterator(); iter != null && iter.hasNext(); ){
      EdbTC tc = (EdbTC)(iter.next());
      // Unusable columns are skipped entirely, so no caption is printed without values beneath it.
      if(! tc.isUsable()){ continue; }
      ep.listingItemStart(0);
      ep.textPuts3("[",tc.getColumn().makeCaption(),"]\n");
      // The column is printed back through ep rather than by a direct call to epPrint(EdbTC).
      ep.print(tc);
      ep.listingItemEnd(0);
    }
    ep.listingEnd();
    return true;
  }

  public boolean epPrint(EdbTC tc){
    if(! EdbTC.isUsable(tc)){ return false; }
    // The size is read once and controls the whole loop. With 3 values, each becomes an item of a
    // mode-3 listing, while 1 value prints with no listing around it.
    int size = tc.size();
    if(size > 1){ ep.listingStart(3); }
    for(Iterator iter = tc.getDatumIterator(); iter != null && iter.hasNext(); ){
      if(size > 1){ ep.listingItemStart(0); }
      ep.print((EdbDatum)(iter.next()));
      if(size > 1){ ep.listingItemEnd(0); }
    }
    if(size > 1){ ep.listingEnd(); }
    return true;
  }

  public boolean epPrint(EdbDatum datum){
    if(datum.EIDisValid()){
      // The link target comes from EDB.createWebBrowserURL for the referenced EID and opens in a
      // new window; its text is the referenced record's main caption.
      ep.puts("<a href=\"" + EDB.createWebBrowserURL(datum.getEID()) + "\" target=\"_blank\">");
      EdbCaption cap = (ep.getEDB().getCaption(datum.getEID(), 1));
      ep.textPuts(cap.getMain());
      ep.puts("</a>");
      // The sub-caption is added in parentheses only when it is not empty.
      if(! cap.subIsEmpty()){
        ep.textPuts3(" (",cap.getSub(),")\n");
      }
    }else if(datum.isUsable()){
      // Each of the three language forms is preceded by its own label and followed by a newline.
      if(datum.getType().isMultilingual()){
        ep.puts("(英) ");
        ep.putEnglish(datum);
        ep.puts("\n");
        ep.puts("(日) ");
        ep.putJapanese(datum);
        ep.puts("\n");
        ep.puts("(読) ");
        ep.putPronounce(datum);
        ep.puts("\n");
      }else{
        ep.printValue(datum);
      }
    }
    // Child columns use the same bracketed-caption listing as epPrint(EdbTuple), so the nesting
    // can go to any depth.
    if(datum.hasChildren()){
      ep.listingStart(1);
      for(Iterator iter = datum.getChildrenIterator(); iter != null && iter.hasNext(); ){
        EdbTC tc = (EdbTC)(iter.next());
        if(! tc.isUsable()){ continue; }
        ep.listingItemStart(0);
        ep.textPuts3("[",tc.getColumn().makeCaption(),"]\n");
        ep.print(tc);
        ep.listingItemEnd(0);
      }
      ep.listingEnd();
    }
    return true;
  }

  public boolean epPrintPageNumber(EdbDatum datum){
    // Requires usable English text. The first two strings of getText2 are joined with "--", so
    // {"12","34"} prints "12--34".
    if(! (datum.EnglishIsUsable())){ return false; }
    String s[] = datum.getText2();
    ep.textPuts(s[0]+"--"+s[1]);
    return true;
  }

  /**
   * Prefers the current language and falls back to the other one: in English mode, unusable
   * English text means the Japanese is printed instead, and the reverse holds in Japanese mode.
   */
  public boolean epPrintValue(EdbDatum datum){
    if(! datum.isUsable()){ return false; }
    if(ep.languageIsEnglish()){
      return datum.EnglishIsUsable() ?
        ep.putEnglish(datum) : ep.putJapanese(datum) ;
    }else{
      return datum.JapaneseIsUsable() ?
        ep.putJapanese(datum) : ep.putEnglish(datum) ;
    }
  }

  /**
   * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError so that it can
   * be thrown from the static initialiser.
   */
  static Class classForName(String className){try{return Class.forName(className);} catch(ClassNotFoundException e){throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));}}
}
