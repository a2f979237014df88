/*
 * Prints a "history" tuple as subject, attribute, date and event in both the CAPTION and the
 * STANDARD style, with both classes registered by XN "history". Both classes return 2 from
 * epDecideLanguage and pass 2 to each print.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 履歴コラムスタイル
 */
public class History {

    static final String XN = "history";

    public static class caption extends CAPTION {
        public int epDecideLanguage(EdbTuple tuple) { return 2; }
        public boolean epPrint(EdbTuple tuple) {
            boolean status = false;
            // Subject and attribute are followed by " : ", the date by ", " and the event by ".",
            // so an entry reads like "subject : attribute : date, event.".
            status = ep.print(tuple, "", "", "@.subject", ", ", " : ", 2);
            status = ep.print(tuple, "", "", "@.attribute",  ", ", " : ", 2);
            status = ep.print(tuple, "", "", "@.date",  ", ", ", ", 2);
            status = ep.print(tuple, "", "", "@.event",  ", ", ".", 2);
            return true;
        }
    }
    public static class standard extends STANDARD {
        public int epDecideLanguage(EdbTuple tuple) { return 2; }
        public boolean epPrint(EdbTuple tuple) {
            boolean status = false;
            status = ep.print(tuple, "", "", "@.subject", ", ", " : ", 2);
            status = ep.print(tuple, "", "", "@.attribute",  ", ", " : ", 2);
            status = ep.print(tuple, "", "", "@.date",  ", ", ", ", 2);
            status = ep.print(tuple, "", "", "@.event",  ", ", ".", 2);
            return true;
        }
    }

    static {
        // Both styles are registered for the XN "history", each with its own nested class.
        EdbPrint.registerXNSpi("CAPTION", XN, caption.class);
        EdbPrint.registerXNSpi("STANDARD", XN, standard.class);
    }

}
