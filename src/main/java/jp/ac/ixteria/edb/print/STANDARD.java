/*
 * Default print style. A record is printed as a comma-separated run of its column values, skipping
 * PARAGRAPH, PASSWORD and CERTIFICATE columns. Each record is framed by an "EID tab EOID tab"
 * prefix and a newline postfix. A column's values are joined with commas, but an alias column
 * prints only its first value. A value that references another record is printed in the CAPTION
 * style.
 */
package jp.ac.ixteria.edb.print;

import java.util.Iterator;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

/** 標準の印刷書式
 */
public class STANDARD extends EdbPrintSpi {

  static Class standardClass;
  static {
    registerPrintSpiModule("STANDARD", (standardClass==null?(standardClass=classForName("jp.ac.ixteria.edb.print.STANDARD")):standardClass));
  }
  public void epInit(){ }
  public String getStyle(){ return "STANDARD"; }

  public boolean epPrintStart(){ return false; }
  public boolean epPrintEnd(){ return false; }
  public boolean epListingStart(int m){ ep.setListingMode(m); return true; }
  public boolean epListingEnd(int m){ ep.setListingMode(m); return true; }

  public boolean epPrint(EdbTable table){ return true; }

  /**
   * For example, EID 123 with EOID 45 gives "123\t45\t".
   */
  public boolean epPrintPrefix(EdbTuple tuple){
    return ep.puts(tuple.getEID() + "\t" + tuple.getEOID() + "\t");
  }

  public boolean epPrintPostfix(EdbTuple tuple){ return ep.puts("\n"); }

  public boolean epPrint(EdbTuple tuple){
    ep.getDoc();
    if(tuple == null){ return false; }
    // The delimiter starts empty and is set only after a printed column, so commas fall only
    // between columns. With columns a, a password and c, the output is "a, c".
    String delim = "";
    for(Iterator iter = tuple.getTCIterator(); iter != null && iter.hasNext(); ){
      EdbTC tc = (EdbTC)(iter.next());
      String tn = tc.getColumn().getTypeName();
      // Columns are excluded by their type name.
      if(tn.equals("PARAGRAPH") || tn.equals("PASSWORD") || tn.equals("CERTIFICATE")){   // スキップ
      }else{
        ep.puts(delim);
        ep.print(tc);
        delim = ", ";
      }
    }
    return true;
  }

  public boolean epPrint(EdbTC tc){
    if(! EdbTC.isUsable(tc)){ return false; }
    // Becomes true if any single value printed, even when others did not.
    boolean status = false;
    for(Iterator iter = tc.getDatumIterator(); iter != null && iter.hasNext(); ){
      boolean st = ep.print((EdbDatum)(iter.next()));
      if(st){ status = true; }
      // For an alias column the loop stops after the first value, before any separator is written.
      if(tc.getColumn().isAlias()){ break; }
      // A separator is written only when another value follows.
      if(iter.hasNext()){
        ep.puts(", ");
      }
    }
    return status;
  }

  /**
   * The datum prefix and postfix delegate to those of the datum's column; a null datum returns
   * false.
   */
  public boolean epPrintPrefix(EdbDatum d){ return (d != null ? (epPrintPrefix(d.getColumn())):false); }

  public boolean epPrintPostfix(EdbDatum d){ return (d != null ? (epPrintPostfix(d.getColumn())):false); }

  public boolean epPrint(EdbDatum datum){
    boolean st = false;
    if(datum.EIDisValid()){
      // The referenced record is printed in CAPTION style, and pop restores the current style.
      ep.push("CAPTION");    // 参照先はCAPTION書式で印刷
      st = ep.print(new EdbEID(datum.getEID()));
      ep.pop();
    }else{
      // Plain values are printed with no prefix or postfix.
      st = ep.printValue("", datum, "");
    }
    return st;
  }

  static Class classForName(String className){try{return Class.forName(className);} catch(ClassNotFoundException e){throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));}}
}
