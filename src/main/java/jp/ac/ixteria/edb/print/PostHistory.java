/*
 * Prints a post-history tuple in the CAPTION and STANDARD styles as person, class and post
 * separated by commas, followed by the period in parentheses and a closing full stop. Both classes
 * behave the same and always use language 2.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

//
// E-DB filter for posthistory print
//

public class PostHistory {

  static final String XN = "posthistory";

  // service providers

  static {
    EdbPrint.registerXNSpi("CAPTION", XN, caption.class);
    EdbPrint.registerXNSpi("STANDARD", XN, standard.class);
  }

  // CAPTION

  public static class caption extends CAPTION {

    public int epDecideLanguage(EdbTuple tuple) {
      // The language is fixed at 2 whatever the tuple contains.
      return 2;
    }

    public boolean epPrint(EdbTuple tuple) {
      boolean status = false;

      // Fields are printed in a fixed order, and the method returns true whatever was printed.
      status = ep.print(tuple, "", "", "@.person", ", ", ", ", 2);
      status = ep.print(tuple, "", "", "@.class", ", ", ", ", 2);
      status = ep.print(tuple, "", "", "@.post", ", ", ", ", 2);
      status = ep.print(tuple, " (", "", "@.period", ", ", ").", 2);

      return true;
    }
  }

  // STANDARD

  public static class standard extends STANDARD {

    public int epDecideLanguage(EdbTuple tuple) {
      return 2;
    }

    /**
     * Same sequence as caption.epPrint.
     */
    public boolean epPrint(EdbTuple tuple) {
      boolean status = false;

      status = ep.print(tuple, "", "", "@.person", ", ", ", ", 2);
      status = ep.print(tuple, "", "", "@.class", ", ", ", ", 2);
      status = ep.print(tuple, "", "", "@.post", ", ", ", ", 2);
      status = ep.print(tuple, " (", "", "@.period", ", ", ").", 2);

      return true;
    }
  }

}
