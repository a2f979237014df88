/*
 * Holds the print variants for DATE values and registers captionYM as the default for that type
 * under every style ("*"). Each variant extends CAPTION and overrides only how the value itself is
 * written.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPrint;

public class DATE {
    static final String TYPE = "DATE";
    
    static {
	EdbPrint.registerTypeSpi("*", TYPE, captionYM.class);
    }

    //ÀÊÎó
    public static class plainDate extends CAPTION {
	public plainDate () { super(); }
	public boolean epPrintValue (EdbDatum datum) {
	    if (datum != null) {
		EdbDate date = datum.getDate();
		if (date.isUsable()) {
		    // Writes the date's own string form, but only when the date is usable.
		    return ep.puts(date.toString());
		}
	    }
	    return false;
	}
    }
    
    //captionyear
    public static class captionY extends CAPTION {
	public captionY () { super(); }
	public boolean epPrintValue (EdbDatum datum) {
	    if (datum != null) {
		EdbDate date = datum.getDate();
		// The format code depends on the language: 4 or 12 here, 6 or 14 in captionYM. putDATE
		// interprets the code, and success means it wrote at least one character.
		int format = ep.languageIsEnglish() ? 4 : 12;
		int len = ep.getDoc().putDATE(date, format);
		if (len > 0) return true;
	    }
	    return false;
	}
    }
    
    //captionyear - month
    public static class captionYM extends CAPTION {
	public captionYM () { super(); }
	public boolean epPrintValue (EdbDatum datum) {
	    if (datum != null) {
		EdbDate date = datum.getDate();
		int format = ep.languageIsEnglish() ? 6 : 14;
		int len = ep.getDoc().putDATE(date, format);
		if (len > 0) return true;
	    }
	    return false;
	}
    }
}
