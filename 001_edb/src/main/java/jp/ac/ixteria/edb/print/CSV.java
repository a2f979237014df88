/*
 * A print style registered as "CSV" that writes each tuple as one tab-separated line, with one
 * field per table column in column order. Several values in a field are joined by ", ". A datum
 * that refers to another entry by EID is printed as its caption, followed by its child columns in
 * parentheses. The tuple postfix writes nothing, because epPrint(EdbTuple) ends the line itself.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * EdbPrintSpi: CSV
*/
public class CSV extends EdbPrintSpi {

    static {
        registerPrintSpiModule("CSV", CSV.class);
    }

	public CSV(){ super();}

	@Override
	public void epInit(){}

	@Override
	public String getStyle(){ return "CSV";}

	@Override
	public boolean epPrintStart(){ return false;}

	@Override
	public boolean epPrintEnd(){ return false;}

	@Override
	public boolean epListingStart(int m){
		// Only bit 4 of the requested listing mode is kept; epListingEnd clears the mode to 0.
		ep.setListingMode(m & 4);
		return true;
	}

	@Override
	public boolean epListingEnd(int m){
		ep.setListingMode(0);
		return true;
	}

	@Override
	public boolean epPrint(EdbTable table){ return true;}

	@Override
	public boolean epPrintPrefix(EdbTuple tuple){
        return ep.puts(new StringBuffer().append(tuple.getEID()).append("\t").append(tuple.getEOID()).append("\t").toString());
	}

	@Override
	public boolean epPrintPostfix(EdbTuple tuple){
		return false;
	}

	@Override
	public boolean epPrint(EdbTuple tuple){
		if( tuple==null ){ return false;}
		// one tab-separated field per column of the table, in column order
		for( EdbColumn ci=tuple.getTable().getFirstColumn(); ci!=null; ci=ci.next() ){
			EdbTC tc = tuple.seek(ci.getXN());
			// A missing column still gets its tab, so fields stay aligned: with columns a, b, c
			// and no b, the line is "a\t\tc\t\n".
			if( tc!=null ){ ep.print(tc);}
			ep.puts("\t");
		}
		ep.puts("\n");
		return true;
	}


	@Override
	public boolean epPrint(EdbTC tc){
		if( !EdbTC.isUsable(tc) ){ return false;}
		for( EdbDatum datum=tc.getFirstDatum(); datum!=null; datum=datum.next() ){
			ep.print(datum);
			if( tc.getColumn().isAlias() ){ break;}
			if( datum.hasNext() ){ ep.puts(", ");}
		}
		return true;
	}


	@Override
	public boolean epPrintPrefix(EdbDatum d){
		return d!=null ? epPrintPrefix(d.getColumn()) : false;
	}


	@Override
	public boolean epPrintPostfix(EdbDatum d){
		return d!=null ? epPrintPostfix(d.getColumn()) : false;
	}

	@Override
	public boolean epPrint(EdbDatum datum){
		boolean st = false;
		if( datum.EIDisValid() ){
			ep.push("CAPTION");
			st = ep.print(new EdbEID(datum.getEID()));
			if( datum.hasChildren() ){
				ep.puts("(");
				boolean first = true;
				for( EdbTC tc=datum.getFirstChild(); tc!=null; tc=tc.next() ){
					// The first child gets an empty prefix and later ones get ", ", giving "(x,
					// y)".
					ep.print(new EdbPrint.TCPrint(first ? "" : ", ", "", tc, ", ", "", "", 0));
					first = false;
				}
				ep.puts(")");
			}
			ep.pop();
		}
		else{
			ep.printValue("", datum, "");
		}
		// Only the EID branch sets st; a plain value always returns false.
		return st;
	}

}
