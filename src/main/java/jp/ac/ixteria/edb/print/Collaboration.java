/*
 * Prints a "collaboration" tuple as organization, theme and period in both the CAPTION and the
 * STANDARD style, with both classes registered by XN "collaboration". The organization print
 * carries a nested TCPrint, so the researcher appears in parentheses after the organization. Both
 * classes return 2 from epDecideLanguage and pass 2 to each print.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 研究分担者スタイル
 */
public class Collaboration {

    static final String XN = "collaboration";

    public static class caption extends CAPTION {
        public int epDecideLanguage(EdbTuple tuple) { return 2; }
        public boolean epPrint(EdbTuple tuple) {
            boolean status = false;
            // The nested TCPrint wraps the researcher field in " (" and ")" and separates several
            // researchers with ", ".
            status = ep.print(tuple, "", "", "@.organization", new EdbPrint.TCPrint(tuple, " (", "", "@.researcher", ", ", ")", 2), ", ", ", ", 2);
            status = ep.print(tuple, "", "", "@.theme",  ", ", ", ", 2);
            // The period is printed last with "." instead of ", ", so the entry closes with a
            // period.
            status = ep.print(tuple, "", "", "@.period",  ", ", ".", 2);
            return true;
        }
    }
    public static class standard extends STANDARD {
        public int epDecideLanguage(EdbTuple tuple) { return 2; }
        public boolean epPrint(EdbTuple tuple) {
            boolean status = false;
            status = ep.print(tuple, "", "", "@.organization", new EdbPrint.TCPrint(tuple, " (", "", "@.researcher", ", ", ")", 2), ", ", ", ", 2);
            status = ep.print(tuple, "", "", "@.theme",  ", ", ", ", 2);
            status = ep.print(tuple, "", "", "@.period",  ", ", ".", 2);
            return true;
        }
    }

    static {
        // Both styles share the XN "collaboration" and differ only in the base class they extend.
        EdbPrint.registerXNSpi("CAPTION", XN, caption.class);
        EdbPrint.registerXNSpi("STANDARD", XN, standard.class);
    }

}
