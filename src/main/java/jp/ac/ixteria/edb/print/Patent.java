/*
 * Prints a patent tuple as a citation line in the CAPTION and STANDARD styles, and the two classes
 * are identical. The language is taken from the @.name text and defaults to 2. Inventors come
 * first in bold, then the name, then the application and disclosure each with a nested date, then
 * the number and a date, ending with a period. isPatent reads @.kind and changes only the last
 * argument of the application print.
 */
package jp.ac.ixteria.edb.print;

import java.util.Iterator;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;

//
// E-DB filter for patent
//

public class Patent {

  static final String XN = "patent";

  // kind

  static final int PATENT_KIND_EID = 10463;  // 特許
  static final int PRACTICALMODEL_KIND_EID = 10464;  // 実用新案

  // service providers

  static {
    EdbPrint.registerXNSpi("CAPTION", XN, caption.class);
    EdbPrint.registerXNSpi("STANDARD", XN, standard.class);
  }

  // CAPTION

  public static class caption extends CAPTION {

    /**
     * decideLanguageByDatumText returns 0 when @.name does not settle the language, and that case
     * falls back to 2.
     */
    public int epDecideLanguage(EdbTuple tuple) {
      int lang = decideLanguageByDatumText(tuple, "@.name");
      if (lang != 0) { return lang; }
      return 2;
    }

    boolean noauthor = false;

    /**
     * Treats the tuple as a patent when @.kind is absent or has no datum with a valid EID.
     * Otherwise the first datum with a valid EID decides, by comparison with PATENT_KIND_EID.
     */
    private boolean isPatent(EdbTuple tuple) {
      EdbTC tc = tuple.seek("@.kind");
      if (tc == null) { return true; }
      for (Iterator iter = tc.getDatumIterator(); iter != null && iter.hasNext();) {
        EdbDatum d = (EdbDatum) iter.next();
        if (d != null && d.EIDisValid()) { return d.getEID() == PATENT_KIND_EID; }
      }
      return true;
    }

    public boolean epPrint(EdbTuple tuple) {
      boolean status = false;

      boolean patent = isPatent(tuple);

      if (!noauthor) {
        // Inventors are separated by ", " and followed by " : "; setAND is turned on only in
        // English.
        EdbPrint.TCPrint tcp = new EdbPrint.TCPrint(tuple, "", "", "@.inventor", ", ", " : ", 2);
        tcp.setAND(ep.languageIsEnglish());
        tcp.setBold(true);
        status = ep.print(tcp);
      }

      boolean stat = ep.print(tuple, "", "", "@.name", ", ", ", ", 2);
      // The final argument is 2 for the patent kind and 1 for any other kind.
      stat = ep.print(tuple, "", "", "@.apply", new EdbPrint.TCPrint(tuple, " (", "", "@.date", ", ", ")", 2), ", ", ", ",
						 patent ? 2 : 1);
      stat = ep.print(tuple, "", "", "@.disclosure", new EdbPrint.TCPrint(tuple, " (", "", "@.date", ", ", ")", 2), ", ", ", ", 1);
      // Only the number print's result is used afterwards. The tuple-level date after it is
      // printed only when that result is true, because && skips the second call otherwise.
      stat = ep.print(tuple, "", "", "@.number", ", ", "", 1);
      if (stat && ep.print(tuple, " (", "", "@.date", ", ", ")", 2)) ;
      // The closing period is always written, and the method returns true whatever was printed.
      ep.puts(".");
      return true;
    }
  }

  // STANDARD

  public static class standard extends STANDARD {

    public int epDecideLanguage(EdbTuple tuple) {
      int lang = decideLanguageByDatumText(tuple, "@.name");
      if (lang != 0) { return lang; }
      return 2;
    }

    boolean noauthor = false;

    private boolean isPatent(EdbTuple tuple) {
      EdbTC tc = tuple.seek("@.kind");
      if (tc == null) { return true; }
      for (Iterator iter = tc.getDatumIterator(); iter != null && iter.hasNext();) {
        EdbDatum d = (EdbDatum) iter.next();
        if (d != null && d.EIDisValid()) { return d.getEID() == PATENT_KIND_EID; }
      }
      return true;
    }

    /**
     * Same steps as caption.epPrint; keep the two in step when changing the layout.
     */
    public boolean epPrint(EdbTuple tuple) {
      boolean status = false;

      boolean patent = isPatent(tuple);

      if (!noauthor) {
        EdbPrint.TCPrint tcp = new EdbPrint.TCPrint(tuple, "", "", "@.inventor", ", ", " : ", 2);
        tcp.setAND(ep.languageIsEnglish());
        tcp.setBold(true);
        status = ep.print(tcp);
      }

      boolean stat = ep.print(tuple, "", "", "@.name", ", ", ", ", 2);
      stat = ep.print(tuple, "", "", "@.apply", new EdbPrint.TCPrint(tuple, " (", "", "@.date", ", ", ")", 2), ", ", ", ",
						 patent ? 2 : 1);
      stat = ep.print(tuple, "", "", "@.disclosure", new EdbPrint.TCPrint(tuple, " (", "", "@.date", ", ", ")", 2), ", ", ", ", 1);
      stat = ep.print(tuple, "", "", "@.number", ", ", "", 1);
      if (stat && ep.print(tuple, " (", "", "@.date", ", ", ")", 2)) ;
      ep.puts(".");
      return true;
    }
  }

}
