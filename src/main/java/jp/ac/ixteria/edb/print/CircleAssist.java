/*
 * Prints a "circleassist" tuple in both the CAPTION and the STANDARD style as its teacher, name
 * and period fields. Both classes are registered by XN in the static initializer. Both return 2
 * from epDecideLanguage and pass 2 to each print.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * サークルアシスト用スタイル
 */
public class CircleAssist {

    static final String XN = "circleassist";

    public static class caption extends CAPTION {
        public int epDecideLanguage(EdbTuple tuple) { return 2; }
        public boolean epPrint(EdbTuple tuple) {
            boolean status = false;
            // The call order fixes the output order; the last field passes "." where the others
            // pass ", ", so the entry ends with a period.
            status = ep.print(tuple, "", "", "@.teacher", ", ", ", ", 2);
            status = ep.print(tuple, "", "", "@.name",  ", ", ", ", 2);
            status = ep.print(tuple, "", "", "@.period",  ", ", ".", 2);
            return true;
        }
    }
    public static class standard extends STANDARD {
        public int epDecideLanguage(EdbTuple tuple) { return 2; }
        public boolean epPrint(EdbTuple tuple) {
            boolean status = false;
            status = ep.print(tuple, "", "", "@.teacher", ", ", ", ", 2);
            status = ep.print(tuple, "", "", "@.name",  ", ", ", ", 2);
            status = ep.print(tuple, "", "", "@.period",  ", ", ".", 2);
            return true;
        }
    }

    static {
        // Each style is mapped to its own nested class for the XN "circleassist".
        EdbPrint.registerXNSpi("CAPTION", XN, caption.class);
        EdbPrint.registerXNSpi("STANDARD", XN, standard.class);
    }
	
}
