/*
 * Does the same for DATE2 values as DATE does for DATE, with a year variant and a year-month
 * variant, and registers year-month as the default for every style. The value is passed to
 * putDATE2 as an array, with the same language-dependent format codes as DATE.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPrint;

public class DATE2 {
    static final String TYPE = "DATE2";
    
    static {
	EdbPrint.registerTypeSpi("*", TYPE, captionYM.class);
    }

    //captionyear
    public static class captionY extends CAPTION {
	public captionY () { super(); }
	public boolean epPrintValue (EdbDatum datum) {
	    if (datum != null) {
		int format = ep.languageIsEnglish() ? 4 : 12;
		// A null datum gives false. Otherwise the result is true only when putDATE2 reports a
		// positive length.
		int len = ep.getDoc().putDATE2(datum.getDate2().toArray(), format);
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
		int format = ep.languageIsEnglish() ? 6 : 14;
		int len = ep.getDoc().putDATE2(datum.getDate2().toArray(), format);
		if (len > 0) return true;
	    }
	    return false;
	}
    }
}
