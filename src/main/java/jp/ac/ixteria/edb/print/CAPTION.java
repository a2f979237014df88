/*
 * Renders database records as one-line captions, and registers itself under the style "CAPTION"
 * when the class loads. A tuple prints its caption-mode columns joined by "/". Each column prints
 * its datums joined by ", ". Each datum prints either the caption of the entity it references or
 * its own value.
 */
package jp.ac.ixteria.edb.print;

import java.util.Iterator;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

public class CAPTION extends EdbPrintSpi {
    
    static {
	registerPrintSpiModule("CAPTION", CAPTION.class);
    }
    
    //¥³¥ó¥¹¥È¥é¥¯¥¿
    public CAPTION () { super(); }

    public void epInit () {}
    
    //type¤ÎÄêµÁ
    public String getStyle () {
	return "CAPTION";
    }

    //»È¤ï¤Ê¤¤¥á¥½¥Ã¥É¤ÎÄêµÁ
    public boolean epPrintStart () {
	return false;
    }
    public boolean epPrintEnd () {
	return false;
    }

    public boolean epListingStart (int listing_mode) {
	ep.setListingMode(listing_mode);
	return true;
    }
    public boolean epListingEnd (int listing_mode) {
	ep.setListingMode(listing_mode);
	return true;
    }
    public boolean epPrint (EdbTable table) {
	return true;
    }
    public boolean epPrintPrefix (EdbTuple tuple) {
	// Each caption line begins "EID<TAB>EOID<TAB>", and epPrintPostfix ends it with a newline.
	return ep.puts(""+tuple.getEID()+"\t"+tuple.getEOID()+"\t");
    }
    public boolean epPrintPostfix (EdbTuple tuple) {
	return ep.puts("\n");
    }
    public boolean epPrint (EdbTuple tuple) {
	ep.getDoc();
	if (tuple == null) return false;
	
	String delim = "";
	// Only columns whose captionMode() is 1 are printed. The delimiter becomes "/" after the first
	// one is written, so modes 1, 0, 1 print "A/C" with no leading slash.
	for (Iterator iter = tuple.getTCIterator(); iter != null && iter.hasNext(); ) {
	    EdbTC tc = (EdbTC) iter.next();
	    if (tc.getColumn().captionMode() == 1) {
		ep.puts(delim);
		ep.print(tc);
		delim = "/";
	    }
	}
	return true;
    }
    
    public boolean epPrint (EdbTC tc) {
	if (!EdbTC.isUsable(tc)) return false;
	// Result is true if at least one datum printed.
	boolean status = false;
	for (Iterator iter = tc.getDatumIterator(); iter != null && iter.hasNext(); ) {
	    if (ep.print((EdbDatum) iter.next())) {
		status = true;
	    }
	    // An alias column prints only its first datum.
	    if (tc.getColumn().isAlias()) break;
	    if (iter.hasNext()) {
		ep.puts(", ");
	    }
	}
	return status;
    }
    
    public boolean epPrintPrefix (EdbDatum datum) {
	if (datum != null) {
	    return epPrintPrefix(datum.getColumn());
	}
	return false;
    }
    public boolean epPrintPostfix (EdbDatum datum) {
	if (datum != null) {
	    return epPrintPostfix(datum.getColumn());
	}
	return false;
    }
    public boolean epPrint (EdbDatum datum) {
	boolean status = false;
	// A datum that references another entity prints that entity in the CAPTION style. Push and pop
	// stop that style switch from leaking into later output.
	if (datum.EIDisValid()) {
	    ep.push("CAPTION");
	    status = ep.print(new EdbEID(datum.getEID()));
	    ep.pop();
	    return status;
	} else {
	    status = ep.printValue("", datum, "");
	    return status;
	}
    }
}
