/*
 * Dumps records as indexed "key<TAB>value" lines and registers itself under the style "ITEMIZE". A
 * path string built from the tuple EID, each column number and each datum's 1-based position
 * labels every line. Each datum gets a ".@" line for a referenced EID, then ".E" and ".J" lines,
 * and then its child columns, which extend the same path.
 */
package jp.ac.ixteria.edb.print;

import java.util.Iterator;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

public class ITEMIZE extends EdbPrintSpi {
    
    static {
	registerPrintSpiModule("ITEMIZE", ITEMIZE.class);
    }
    
    //ï¿½Rï¿½ï¿½ï¿½Xï¿½gï¿½ï¿½ï¿½Nï¿½^
    public ITEMIZE () { super(); }

    public void epInit () {}
    
    //typeï¿½Ìï¿½`
    public String getStyle () {
	return "ITEMIZE";
    }

    //ï¿½gï¿½ï¿½ï¿½È‚ï¿½ï¿½ï¿½ï¿½\ï¿½bï¿½hï¿½Ìï¿½`
    public boolean epPrintStart () {
	return false;
    }
    public boolean epPrintEnd () {
	return false;
    }

    public boolean epListingStart (int listing_mode) {
	// Keeps only the bits with values 4 and 8 of the requested listing mode; epListingEnd resets
	// the mode to 0.
	ep.setListingMode(listing_mode & 0xc);
	return true;
    }
    public boolean epListingEnd (int listing_mode) {
	ep.setListingMode(0);
	return true;
    }
    public boolean epPrint (EdbTable table) {
	return true;
    }
    public boolean epPrintPrefix (EdbTuple tuple) {
	return ep.puts("" + tuple.getXN() + ".@" + "\t" + tuple.getEID() + "\n");
    }
    public boolean epPrintPostfix (EdbTuple tuple) {
	return ep.puts("\n");
    }
    public boolean epPrint (EdbTuple tuple) {
	if (tuple == null) return false;
	ep.setUnderlineEnabled(false);
	// Seeds the shared path with the tuple EID; epPrint(EdbTC) and epPrint(EdbDatum) read and
	// extend it.
	tcdIdx = "" + tuple.getEID();
	for (Iterator iter = tuple.getTCIterator(); iter != null && iter.hasNext(); ) {
	    ep.print((EdbTC) iter.next());
	}
	return true;
    }
    public boolean epPrint (EdbTC tc) {
	if (!EdbTC.isUsable(tc)) return false;
	String xn = tc.getXN();
	// The column number is taken from the XN's last '.', keeping the dot. The XN must contain a
	// '.', or substring(-1) throws.
	String colno = xn.substring(xn.lastIndexOf('.'));

	int idx = 1;
	String outer = tcdIdx + colno;
	for (Iterator iter = tc.getDatumIterator(); iter != null && iter.hasNext(); ) {
	    // For EID 123 and XN "x.3", the datums get the paths "123.3[1]", "123.3[2]", and so on.
	    tcdIdx = outer  + "[" + (idx ++) + "]";
	    ep.print((EdbDatum) iter.next());
	}
	return true;
    }

    public String datumPrefix (EdbDatum datum) {
	if (ep.languageIsEnglish()) {
	    return "" + tcdIdx+".E";
	} else {
	    return "" + tcdIdx+".J";
	}
    }
    public String datumPostfix (EdbDatum datum) {
	return "}%\n";
    }
    public boolean epPrint (EdbDatum datum) {
	// The path is captured before children run, because printing them reassigns the shared field.
	String prefix = tcdIdx;
	if (datum.EIDisValid()) {
	    ep.puts("" + prefix + ".@" + "\t" + datum.getEID() + "\n");
	    ep.push("CAPTION");
	    // Both language lines are written, with the current language last. For a reference, the
	    // language is set explicitly twice, and pop restores the state saved by push("CAPTION").
	    if (ep.languageIsEnglish()) {
		ep.setLanguage(2);
		ep.print("" + prefix + ".J" + "\t", new EdbEID(datum.getEID()), "\n", null);
		ep.setLanguage(1);
		ep.print("" + prefix + ".E" + "\t", new EdbEID(datum.getEID()), "\n", null);
	    } else {
		ep.setLanguage(1);
		ep.print("" + prefix + ".E" + "\t", new EdbEID(datum.getEID()), "\n", null);
		ep.setLanguage(2);
		ep.print("" + prefix + ".J" + "\t", new EdbEID(datum.getEID()), "\n", null);
	    }
	    ep.pop();
	} else if (datum.isUsable()) {
	    if (ep.languageIsEnglish()) {
		// Push saves the state while the other language's line is printed. Pop restores it so the
		// second line uses the current language.
		ep.push();
		ep.setLanguage(2);
		ep.printValue("" + prefix + ".J" + "\t", datum, "\n");
		ep.pop();
		ep.printValue("" + prefix + ".E" + "\t", datum, "\n");
	    } else {
		ep.push();
		ep.setLanguage(1);
		ep.printValue("" + prefix + ".E" + "\t", datum, "\n");
		ep.pop();
		ep.printValue("" + prefix + ".J" + "\t", datum, "\n");
	    }
	}
	for (Iterator iter = datum.getChildrenIterator(); iter != null && iter.hasNext(); ) {
	    ep.print((EdbTC) iter.next());
	}
	return true;
    }
}
