/*
 * Formats the date held by a datum for the type "DATE", and only captionYM is registered for it.
 * captionYM writes year and month: TeX documents get \EdbDate{...} around the date's string form,
 * English output gets for example "Jan. 1999", and other output gets "1999年1月". captionY writes
 * the year alone and plainDate writes the date's string form. Each of the three returns false
 * without output for a null datum or an unusable date.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPrint;

/**
 * 年月度表示スタイル
 */
public class DATE {

    static final String TYPE = "DATE";

    /**
     * Indexed by month minus one, so month 1 maps to slot 0.
     */
    static String[] month2string = {"Jan.", "Feb.", "Mar.", "Apr.", "May", "Jun.", "Jul.", "Aug.", "Sep.", "Oct.", "Nov.", "Dec."};
    
    public static class captionYM extends CAPTION {
	// 1999年1月  or Jan. 1999
        public boolean epPrintValue(EdbDatum datum) {
            if(datum == null) return false;
            EdbDate date = datum.getDate(); // 最初の年月
            // An unusable date returns false and writes nothing.
            if(!date.isUsable()) return false;
            if(ep.getDoc().isTeX()) {
                ep.puts("\\EdbDate{" + date.toString() + "}");
            } else if(ep.languageIsEnglish()) {
                int m = date.month();
                int y = date.year();
                // A month outside 1 to 12 drops the month part; month 0 of 1999 prints only
                // "1999".
                ep.puts(((0 < m && m <= 12) ? (month2string[m - 1] + " ") : "") + y);
            } else {
                int m = date.month();
                int y = date.year();
                // A month outside 1 to 12 leaves just the year, so month 0 of 1999 gives "1999年".
                ep.puts(y + "年" + ((0 < m && m <= 12) ? (m + "月") : ""));
            }
            return true;
        }
    }

    public static class captionY extends CAPTION {
	// 1999年  or 1999
        public boolean epPrintValue(EdbDatum datum) {
            if(datum == null) return false;
            EdbDate date = datum.getDate(); // 最初の年月
            if(!date.isUsable()) return false;
            if(ep.languageIsEnglish()) {
                // Prepending "" turns the int year into a String for puts.
                ep.puts("" + date.year());
            } else {
                ep.puts(date.year() + "年");
            }
            return true;
        }
    }
    
    public static class plainDate extends CAPTION {
        public boolean epPrintValue(EdbDatum datum) {
            if(datum == null) return false;
            EdbDate date = datum.getDate(); // 最初の年月
            if(!date.isUsable()) return false;
            ep.puts("" + date.toString());
            return true;
        }
    }

    static {
        // Registers captionYM for every style ("*"), so DATE values print as year and month unless
        // another registration takes the place of it.
        EdbPrint.registerTypeSpi("*", TYPE, captionYM.class);
    }

}
