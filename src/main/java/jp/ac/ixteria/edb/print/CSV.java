/*
 * Writes records as tab-separated rows and registers itself under the style "CSV". A row holds one
 * cell for every column of the tuple's table, in table order. A cell lists the column's datums
 * joined by ", ". A referenced entity prints as its caption, followed by its own child columns in
 * parentheses.
 */
package jp.ac.ixteria.edb.print;

import java.util.Iterator;

import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

public class CSV extends EdbPrintSpi {
    
    static {
	registerPrintSpiModule("CSV", CSV.class);
    }
    
    //¥³¥ó¥¹¥È¥é¥¯¥¿
    public CSV () { super(); }

    public void epInit () {}
    
    //type¤ÎÄêµÁ
    public String getStyle () {
	return "CSV";
    }

    //»È¤ï¤Ê¤¤¥á¥½¥Ã¥É¤ÎÄêµÁ
    public boolean epPrintStart () {
	return false;
    }
    public boolean epPrintEnd () {
	return false;
    }

    public boolean epListingStart (int listing_mode) {
	// Keeps only the bit with value 4 of the requested listing mode; epListingEnd then resets the
	// mode to 0.
	ep.setListingMode(listing_mode & 4);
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
	return ep.puts(tuple.getEID()+"\t"+tuple.getEOID()+"\t");
    }
    public boolean epPrintPostfix (EdbTuple tuple) {
	// Writes nothing here, because epPrint(EdbTuple) already ends each row with a newline.
	return false;
    }
    public boolean epPrint (EdbTuple tuple) {
	if (tuple == null) return false;
	// Loops over the table's columns rather than the tuple's own, and writes a tab even when the
	// tuple has no value. With columns a, b, c and values only for a and c, the row is
	// "A<TAB><TAB>C<TAB>" plus a newline, so cells stay aligned with the columns.
	for (Iterator iter = tuple.getTable().iterator(); iter != null && iter.hasNext(); ) {
	    EdbColumn column = (EdbColumn) iter.next();
	    EdbTC tc = tuple.seek(column.getXN());
	    if (tc != null) {
		ep.print(tc);
	    }
	    ep.puts("\t");
	}
	ep.puts("\n");
	return true;
    }
    
    public boolean epPrint (EdbTC tc) {
	if (!EdbTC.isUsable(tc)) return false;
	for (Iterator iter = tc.getDatumIterator(); iter != null && iter.hasNext(); ) {
	    EdbDatum datum = (EdbDatum) iter.next();
	    ep.print(datum);
	    // An alias column stops after its first datum.
	    if (tc.getColumn().isAlias()) break;
	    if (iter.hasNext()) {
		ep.puts(", ");
	    }
	}
	return true;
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
	if (datum.EIDisValid()) {
	    ep.push("CAPTION");
	    status = ep.print(new EdbEID(datum.getEID()));
	    // Children follow the entity caption inside parentheses, as "Name(x, y)". The first child
	    // gets an empty leading string and each later child gets ", ".
	    if (datum.hasChildren()) {
		ep.puts("(");
		boolean comma = false;
		for (Iterator iter = datum.getChildrenIterator(); iter != null && iter.hasNext(); ) {
		    EdbTC tc = (EdbTC) iter.next();
		    ep.print(new EdbPrint.TCPrint((comma) ? ", " : "", "", tc, ", ", "", "", 0));
		    comma = true;
		}
		ep.puts(")");
	    }
	    ep.pop();
	} else {
	    ep.printValue("", datum, "");
	}
	return status;
    }
}
