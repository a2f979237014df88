/*
 * Writes records as LaTeX markup. Each record becomes an environment named from its table's XN
 * through EdbXML.makeNSEN, opened with \EdbEID and \EdbEOID. Every datum becomes \EdbColDef lines
 * of the form {name}{index}{language}{value}, written in both languages with the current one last.
 * The inherited field tcdIdx carries the datum's position between calls: epPrint(EdbTC) sets it,
 * and epPrint(EdbDatum) and datumPrefix read it. Nested columns extend it with a colon.
 */
package jp.ac.ixteria.edb.print;

import java.util.Iterator;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbXML;

/** LaTeX形式の印刷書式
 */
public class LaTeX extends EdbPrintSpi {

  static Class latexClass;
  static {
    registerPrintSpiModule("LaTeX", (latexClass==null?(latexClass=classForName("jp.ac.ixteria.edb.print.LaTeX")):latexClass));
  }
  public void epInit(){ }
  public String getStyle(){ return "LaTeX"; }

  public boolean epPrintStart(){ return false; }
  public boolean epPrintEnd(){ return false; }
  /**
   * Both listing hooks ignore the requested mode and always set mode 0, so listings add no
   * structure to the LaTeX output.
   */
  public boolean epListingStart(int m){ ep.setListingMode(0); return true; }
  public boolean epListingEnd(int m){ ep.setListingMode(0); return true; }

  public boolean epPrint(EdbTable table){ return true; }

  public boolean epPrint(EdbTuple tuple){
    if(tuple == null){ return false; }
    // Underlining is disabled for each record before any of its markup is written.
    ep.setUnderlineEnabled(false);
    ep.puts("\\begin{" + EdbXML.makeNSEN(tuple.getTable().getXN()) + "}%\n");
    ep.puts("\\EdbEID{"+tuple.getEID()+"}"+"\\EdbEOID{"+tuple.getEOID()+"}%\n");
    // Every column is passed on, because epPrint(EdbTC) itself returns without output for an
    // unusable column.
    for(Iterator iter = tuple.getTCIterator(); iter != null && iter.hasNext(); ){
      ep.print((EdbTC)(iter.next()));
    }
    ep.puts("\\end{" + EdbXML.makeNSEN(tuple.getTable().getXN()) + "}%\n");
    return true;
  }

  public boolean epPrint(EdbTC tc){
    if(! EdbTC.isUsable(tc)){ return false; }
    int i = 1;
    // The prefix is captured before the loop because the loop overwrites tcdIdx. Entering with
    // tcdIdx "2" numbers the values "2:1", "2:2" and so on, while an invalid tcdIdx gives "1",
    // "2".
    String prefix = (EdbText.isValid(tcdIdx) ? (tcdIdx + ":") : (""));
    for(Iterator iter = tc.getDatumIterator(); iter != null && iter.hasNext(); ){
      tcdIdx = prefix + (i++);
      ep.print((EdbDatum)(iter.next()));
    }
    return true;
  }

  /**
   * Builds the same \EdbColDef header as epPrint, with E or J chosen by the current language and
   * the current tcdIdx as the index; datumPostfix closes it.
   */
  public String datumPrefix(EdbDatum datum){
    return (ep.languageIsEnglish() ?
      "\\EdbColDef{" + EdbXML.makeNSEN(datum.getXN()) + "}{" + tcdIdx + "}{E}{" :
      "\\EdbColDef{" + EdbXML.makeNSEN(datum.getXN()) + "}{" + tcdIdx + "}{J}{") ;
  }

  public String datumPostfix(EdbDatum datum){ return "}%\n"; }

  public boolean epPrint(EdbDatum datum){
    // This prefix still lacks the language field, which each branch below appends.
    String prefix = "\\EdbColDef{" + EdbXML.makeNSEN(datum.getXN()) + "}{" + tcdIdx + "}";
    if(datum.EIDisValid()){
      // The "@" line records the raw EID of the referenced record.
      ep.puts(prefix + "{@}{"+datum.getEID()+"}%\n");
      // The referenced record is printed in CAPTION style, and pop restores the previous style
      // afterwards.
      ep.push("CAPTION");
      // The other language is printed first and the current one last. Language 1 is paired with
      // {E} and language 2 with {J}.
      if(ep.languageIsEnglish()){
        ep.setLanguage(2);
        ep.print(prefix + "{J}{", new EdbEID(datum.getEID()), "}%\n", null);
        ep.setLanguage(1);
        ep.print(prefix + "{E}{", new EdbEID(datum.getEID()), "}%\n", null);
      }else{
        ep.setLanguage(1);
        ep.print(prefix + "{E}{", new EdbEID(datum.getEID()), "}%\n", null);
        ep.setLanguage(2);
        ep.print(prefix + "{J}{", new EdbEID(datum.getEID()), "}%\n", null);
      }
      ep.pop();
    }else if(datum.isUsable()){
      // push and pop surround only the other-language line, so the second printValue runs in the
      // restored current language.
      if(ep.languageIsEnglish()){
        ep.push();
        ep.setLanguage(2);
        ep.printValue(prefix + "{J}{", datum, "}%\n");
        ep.pop();
        ep.printValue(prefix + "{E}{", datum, "}%\n");
      }else{
        ep.push();
        ep.setLanguage(1);
        ep.printValue(prefix + "{E}{", datum, "}%\n");
        ep.pop();
        ep.printValue(prefix + "{J}{", datum, "}%\n");
      }
    }
    // Child columns are printed after this datum's lines, and their indices nest under the current
    // tcdIdx.
    for(Iterator iter = datum.getChildrenIterator(); iter != null && iter.hasNext(); ){
      ep.print((EdbTC)(iter.next()));
    }
    return true;
  }

  /**
   * Prefers the current language and falls back to the other one when the preferred text is
   * unusable.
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

  static Class classForName(String className){try{return Class.forName(className);} catch(ClassNotFoundException e){throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));}}
}
