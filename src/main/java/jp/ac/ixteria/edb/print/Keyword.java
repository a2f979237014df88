/*
 * Customises how the "keyword" column prints, for both the CAPTION and STANDARD styles. The two
 * nested classes apply the same logic on different base styles. The language is chosen from the
 * "@.word" text, and a tuple's words print in that language, followed by a parenthesised second
 * pass in language 1 when the current language is not English.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

public class Keyword {
    static final String XN = "keyword";

    static {
	EdbPrint.registerXNSpi("CAPTION", XN, caption.class);
	EdbPrint.registerXNSpi("STANDARD", XN, standard.class);
    }

    //caption
    public static class caption extends CAPTION {
	public int epDecideLanguage (EdbTuple tuple) {
	    int lang = decideLanguageByDatumText(tuple, "@.word");
	    // Zero means the text could not decide the language, so 2 is used.
	    if (lang != 0) return lang;
	    return 2;
	}
	public boolean epPrint (EdbTuple tuple) {
	    boolean status = false;
	    status = ep.print(tuple, "", "", "@.word", ", ", "", 2);
	    // The second pass runs only when the current language is not English, wrapped in " (" and
	    // ")". Push and pop put the language back afterwards.
	    if (!ep.languageIsEnglish()) {
		ep.push();
		ep.setLanguage(1);
		status = ep.print(tuple, " (", "", "@.word", ", ", ")", 2);
		ep.pop();
	    }
	    return true;
	}
	public boolean epPrintValue (EdbDatum datum) {
	    // There is no fallback: if the current language's text is unusable, nothing is written and
	    // the result is false.
	    if (!datum.isUsable()) return false;
	    if (ep.languageIsEnglish()) {
		return datum.EnglishIsUsable() ? ep.putEnglish(datum) : false;
	    } else {
		return datum.JapaneseIsUsable() ? ep.putJapanese(datum) : false;
	    }
	}
    }

    //standard
    public static class standard extends STANDARD {
	/**
	 * Same rule as caption: language 2 unless the "@.word" text decides otherwise.
	 */
	public int epDecideLanguage (EdbTuple tuple) {
	    int lang = decideLanguageByDatumText(tuple, "@.word");
	    if (lang != 0) return lang;
	    return 2;
	}
	public boolean epPrint (EdbTuple tuple) {
	    boolean status = false;
	    status = ep.print(tuple, "", "", "@.word", ", ", "", 2);
	    // Same two-pass output as caption, on the STANDARD base.
	    if (!ep.languageIsEnglish()) {
		ep.push();
		ep.setLanguage(1);
		status = ep.print(tuple, " (", "", "@.word", ", ", ")", 2);
		ep.pop();
	    }
	    return true;
	}
	public boolean epPrintValue (EdbDatum datum) {
	    if (!datum.isUsable()) return false;
	    if (ep.languageIsEnglish()) {
		return datum.EnglishIsUsable() ? ep.putEnglish(datum) : false;
	    } else {
		return datum.JapaneseIsUsable() ? ep.putJapanese(datum) : false;
	    }
	}
    }
}
