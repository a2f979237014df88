/*
 * Registers printers for "person" records in the CAPTION and STANDARD styles. Both build a name
 * from the given-name, middle-name and surname columns. In English the order is given, middle,
 * surname, with GMS markers; otherwise it is surname, middle, given, with SMG markers. Missing
 * columns are skipped. The second delimiter is told whether a middle name was actually printed.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;

public class Person {

  static final String XN = "person";

  /**
   * Holds the caption printer's Class object, which is registered under CAPTION for the person XN.
   */
  static Class captionClass;
  static { EdbPrint.registerXNSpi("CAPTION", XN, (captionClass==null?(captionClass=classForName("jp.ac.ixteria.edb.print.Person$caption")):captionClass)); }

  public static class caption extends CAPTION {
    public boolean epPrint(EdbTuple tuple){
      if(tuple == null){ return false; }
      if(ep.languageIsEnglish()){
        // st records only whether the middle name was printed.
        boolean st = false;
        EdbTC tc;
        ep.putGMSBegin();
        if((tc=tuple.seek("@.givenname")) != null){ ep.print(tc); }
        // The delimiter after the first name part is always passed true, whether or not that part
        // was found.
        ep.putGMSDelimiter(true);
        st = false;
        // st becomes true only if the middle-name column exists and printing it returned true.
        if((tc=tuple.seek("@.middlename")) != null){ st = ep.print(tc); }
        ep.putGMSDelimiter(st);
        if((tc=tuple.seek("@.surname")) != null){ ep.print(tc); }
        ep.putGMSEnd();
      }else{
        boolean st = false;
        EdbTC tc;
        // Outside English the order is reversed to surname first, with the SMG markers.
        ep.putSMGBegin();
        if((tc=tuple.seek("@.surname")) != null){ ep.print(tc); }
        ep.putSMGDelimiter(true);
        st = false;
        if((tc=tuple.seek("@.middlename")) != null){ st = ep.print(tc); }
        ep.putSMGDelimiter(st);
        if((tc=tuple.seek("@.givenname")) != null){ ep.print(tc); }
        ep.putSMGEnd();
      }
      // Success is reported even when none of the name columns exists.
      return true;
    }
  }

  static Class standardClass;
  static { EdbPrint.registerXNSpi("STANDARD", XN, (standardClass==null?(standardClass=classForName("jp.ac.ixteria.edb.print.Person$standard")):standardClass)); }

  /**
   * Applies the same name ordering as the caption class, registered for the STANDARD style.
   */
  public static class standard extends STANDARD {
    public boolean epPrint(EdbTuple tuple){
      if(tuple == null){ return false; }
      if(ep.languageIsEnglish()){
        boolean st = false;
        EdbTC tc;
        ep.putGMSBegin();
        if((tc=tuple.seek("@.givenname")) != null){ ep.print(tc); }
        ep.putGMSDelimiter(true);
        st = false;
        if((tc=tuple.seek("@.middlename")) != null){ st = ep.print(tc); }
        ep.putGMSDelimiter(st);
        if((tc=tuple.seek("@.surname")) != null){ ep.print(tc); }
        ep.putGMSEnd();
      }else{
        boolean st = false;
        EdbTC tc;
        ep.putSMGBegin();
        if((tc=tuple.seek("@.surname")) != null){ ep.print(tc); }
        ep.putSMGDelimiter(true);
        st = false;
        if((tc=tuple.seek("@.middlename")) != null){ st = ep.print(tc); }
        ep.putSMGDelimiter(st);
        if((tc=tuple.seek("@.givenname")) != null){ ep.print(tc); }
        ep.putSMGEnd();
      }
      return true;
    }
  }
  static Class classForName(String className){try{return Class.forName(className);} catch(ClassNotFoundException e){throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));}}
}
