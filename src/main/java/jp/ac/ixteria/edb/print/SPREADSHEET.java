package jp.ac.ixteria.edb.print;

import java.util.Iterator;

import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * Print style "SPREADSHEET": the style of the spreadsheet documents (db.media.EdbDocUSS). A tuple
 * is one table row with a cell for every column of the table, in column order; the values of a
 * column print as in CSV, and the per-column modules registered for "SPREADSHEET" replace them.
 */
public class SPREADSHEET extends CSV {

    static {
	registerPrintSpiModule("SPREADSHEET", SPREADSHEET.class);
    }

    public SPREADSHEET () { super(); }

    public String getStyle () {
	return "SPREADSHEET";
    }

    /**
     * Unlike CSV there is no EID/EOID prefix, so the row holds only the column cells.
     */
    public boolean epPrintPrefix (EdbTuple tuple) {
	return false;
    }
    public boolean epPrint (EdbTuple tuple) {
	if (tuple == null) return false;
	return ep.print(epCreate(tuple));
    }
    /** The row of a tuple (a document element of its own, so the cells reach the spreadsheet). */
    protected EdbDoc.Content epCreate (EdbTuple tuple) {
	EdbDoc.Container row = EdbDoc.createTableRow();
	for (Iterator iter = tuple.getTable().iterator(); iter != null && iter.hasNext(); ) {
	    EdbColumn column = (EdbColumn) iter.next();
	    EdbTC tc = tuple.seek(column.getXN());
	    // A column without a value still gets an empty cell, so each cell keeps its column
	    // position.
	    row.add(tc != null ? EdbDoc.createCell(ep.createContent(tc)) : EdbDoc.createCell());
	}
	return row;
    }
}
