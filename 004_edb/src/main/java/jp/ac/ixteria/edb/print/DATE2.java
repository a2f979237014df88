/*
 * Formats the date range from a datum's getDate2 pair of start and end for the type "DATE2", and
 * only captionYM is registered for it. Both classes return false without output when both ends are
 * unusable or the end's toDate value is smaller than the start's. Either end may be missing, and
 * in that case only the other end and the range mark are written. captionYM writes months through
 * printMonth and omits the start year when both ends share a year. captionY writes years only.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPrint;

/**
 * 年月度幅示スタイル
 */
public class DATE2 {

    static final String TYPE = "DATE2";

    /**
     * Writes a month name followed by a space in English, or the month number with "月" otherwise.
     * It returns false and writes nothing for a month outside 1 to 12.
     */
    private static boolean printMonth(EdbPrint ep, int m) {
        if(0 < m && m <= 12) {
            if(ep.languageIsEnglish()) {
		// In TeX the space after the abbreviation is written as "\ " so that it is not stretched
		// like a sentence end.
		ep.puts(month2string[m - 1] + (ep.getDoc().isTeX() ? "\\ " : " "));
            } else {
		ep.puts(m + "月");
            }
            return true;
        }
        return false;
    }

    static String[] month2string = {"Jan.", "Feb.", "Mar.", "Apr.", "May", "Jun.", "Jul.", "Aug.", "Sep.", "Oct.", "Nov.", "Dec."};
    
    public static class captionYM extends CAPTION {
	// 1999年1月 ～ 2007年7月  or  Jan. 1999 - Jul. 2007
        public boolean epPrintValue(EdbDatum datum) {
            if(datum == null) return false;
            EdbDate[] date = datum.getDate2(); // 最初の年月~の最後の年月
            if(!date[0].isUsable() && !date[1].isUsable()) return false;
            // A reversed range is rejected before anything is written, so nothing partial is
            // printed.
            if(date[1].toDate() < date[0].toDate()) return false; // 何か間違えた場合
            boolean tex = ep.getDoc().isTeX();
            int y0 = date[0].year(),  m0 = date[0].month();
            int y1 = date[1].year(),  m1 = date[1].month();
            if(ep.languageIsEnglish()) {
                if(date[0].isUsable()) {
                    printMonth(ep, m0);
		    // The start year is left out when it equals the end year: Jan. to Jul. 2007 prints
		    // "Jan. -Jul. 2007", while Jan. 1999 to Jul. 2007 prints "Jan. 1999-Jul. 2007".
		    if(y0 != y1) ep.puts(y0 + "");
                }
                // TeX gets "--" as the range dash and other output gets a plain hyphen.
                ep.puts(tex?"--":"-");
                if(date[1].isUsable()) {
                    printMonth(ep, m1);
		    ep.puts(y1 + "");
                }
            } else {
                if(date[0].isUsable()) {
                    ep.puts(y0 + "年");
                    printMonth(ep, m0);
                }
                // U+301C is the wave dash used for ranges in Japanese, as in "1999年1月〜2007年7月".
                ep.puts("\u301c");
                if(date[1].isUsable()) {
		    // In Japanese the end year is dropped instead, so January to July 2007 prints
		    // "2007年1月〜7月".
		    if(y0 != y1) ep.puts(y1 + "年");
                    printMonth(ep, m1);
                }
            }
            return true;
        }
    }
    
    public static class captionY extends CAPTION {
	// 1999年 ～ 2007年  or  1999 - 2007
        public boolean epPrintValue(EdbDatum datum) {
            if(datum == null) return false;
            EdbDate[] date = datum.getDate2(); // 最初の年月~の最後の年月
            if(!date[0].isUsable() && !date[1].isUsable()) return false;
            if(date[1].toDate() < date[0].toDate()) return false; // 何か間違えた場合
            int y0 = date[0].year();
            int y1 = date[1].year();
            if(ep.languageIsEnglish()) {
                if(date[0].isUsable()) ep.puts(y0 + "");
                // Equal years print a single year, such as "2007", with no dash.
                if(y0 != y1) ep.puts("-");
                if(date[1].isUsable() && y0 != y1) ep.puts(y1 + "");
            } else {
                if(date[0].isUsable()) ep.puts(y0 + "");
		if(y0 == y1) {
		    ep.puts("年");
		} else {
		    // Different years give "1999〜2007年"; with the end unusable the output is "1999年〜", an
		    // open range.
		    if(date[1].isUsable()) ep.puts("\u301c" + y1 + "年");
		    else                   ep.puts("年\u301c");
		}
            }
            return true;
        }
    }
    
    static {
        // Registers captionYM for every style ("*") under the type DATE2.
        EdbPrint.registerTypeSpi("*", TYPE, captionYM.class);
    }

}
