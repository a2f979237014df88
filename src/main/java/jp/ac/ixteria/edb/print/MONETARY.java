/*
 * Registers captionMonetary as the printer for the "MONETARY" type under the key "*". It prints a
 * datum's real value through the document's putMONETARY, passing whether the current language is
 * English. Printing succeeds only when that call returns a positive count.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPrint;

public class MONETARY {

  static final String TYPE = "MONETARY";

  static Class captionMonetaryClass;
  static { EdbPrint.registerTypeSpi("*", TYPE, (captionMonetaryClass==null?(captionMonetaryClass=classForName("jp.ac.ixteria.edb.print.MONETARY$captionMonetary")):captionMonetaryClass)); }

  public static class captionMonetary extends CAPTION {
    public boolean epPrintValue(EdbDatum datum){
      if(datum == null){ return false; }
      // A zero or negative return from putMONETARY is reported as nothing printed.
      return ep.getDoc().putMONETARY(datum.getReal(), ep.languageIsEnglish()) > 0;
    }
  }
  static Class classForName(String className){try{return Class.forName(className);} catch(ClassNotFoundException e){throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));}}
}
