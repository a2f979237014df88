/*
 * Registers printers for "teaching" records in the CAPTION and STANDARD styles. Both fix the
 * language to 2 for every record and print the teacher, year, subject, course and term columns in
 * that order. The standard form also prints the time and ends with a period. It adds a suffix to
 * the year and the time and wraps the subject in corner brackets. The separating commas are
 * written unconditionally, so an empty field still leaves its comma.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

public class Teaching {
  static final String XN = "teaching";

  static Class captionClass;
  static { EdbPrint.registerXNSpi("CAPTION", XN, (captionClass==null?(captionClass=classForName("jp.ac.ixteria.edb.print.Teaching$caption")):captionClass)); }

  public static class caption extends CAPTION {
    /**
     * Returns language 2 for every record, whatever its contents.
     */
    public int epDecideLanguage(EdbTuple tuple){ return 2; }
    public boolean epPrint(EdbTuple tuple){
      boolean status = false;
      // Each call prints one column by path, and status is overwritten by each call.
      status = ep.print(tuple, "", "", "@.teacher", ", ", "", 2);
      ep.puts(", ");
      status = ep.print(tuple, "", "", "@.year", ", ", "", 2);
      ep.puts(", ");
      status = ep.print(tuple, "", "", "@.subject", ", ", "", 2);
      ep.puts(", ");
      status = ep.print(tuple, "", "", "@.course", ", ", "", 2);
      ep.puts(", ");
      status = ep.print(tuple, "", "", "@.term", ", ", "", 2);
      ep.puts(".");
      // Success is reported whatever the individual column calls returned.
      return true;
    }
  }

  static Class standardClass;
  static { EdbPrint.registerXNSpi("STANDARD", XN, (standardClass==null?(standardClass=classForName("jp.ac.ixteria.edb.print.Teaching$standard")):standardClass)); }

  public static class standard extends STANDARD {
    /**
     * Fixes language 2 for every record, as the caption form does.
     */
    public int epDecideLanguage(EdbTuple tuple){ return 2; }
    public boolean epPrint(EdbTuple tuple){
      boolean status = false;
      status = ep.print(tuple, "", "", "@.teacher", ", ", "", 2);
      ep.puts(", ");
      status = ep.print(tuple, "", "", "@.year", ", ", "年度", 2);
      ep.puts(", ");
      // Corner brackets surround the subject values.
      status = ep.print(tuple, "『", "『", "@.subject", "』, ", "』", 2);
      ep.puts(", ");
      status = ep.print(tuple, "", "", "@.course", ", ", "", 2);
      ep.puts(", ");
      status = ep.print(tuple, "", "", "@.term", ", ", "", 2);
      ep.puts(", ");
      // Adds the time column, which the caption form does not print, with a suffix after it.
      status = ep.print(tuple, "", "", "@.time", ", ", "分", 2);
      ep.puts(".");
      return true;
    }
  }
  static Class classForName(String className){try{return Class.forName(className);} catch(ClassNotFoundException e){throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));}}
}
