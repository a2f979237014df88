/*
 * Formats MONETARY values, registered for every style through "*", with exactly one fractional
 * digit. English shows plain yen, while Japanese shows the stored figure with a thousand-yen unit.
 */
package jp.ac.ixteria.edb.print;

import java.text.NumberFormat;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPrint;

//
// E-DB filter for TC class MONETARY
//

public class MONETARY {

  static final String TYPE = "MONETARY";

  static {
    EdbPrint.registerTypeSpi("*", TYPE, captionMonetary.class);
  }

  public static class captionMonetary extends CAPTION {
    public boolean epPrintValue(EdbDatum datum) {
      if (datum == null) { return false; }
      return printMonetary(ep, datum.getReal());
    }
  }

  /**
   * The stored value is in thousands of yen. For example, 12.34 prints as 12,340.0JYEN in English
   * and 12.3×千円 in Japanese, with digit grouping following the default locale.
   */
  private static boolean printMonetary(EdbPrint ep, double m) {
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(1);
    nf.setMinimumFractionDigits(1);
    if (ep.languageIsEnglish()) {
      ep.puts(nf.format(m * 1000.0) + "JYEN");
    } else {
      ep.puts(nf.format(m) + "×千円");
    }
    return true;
  }
}
