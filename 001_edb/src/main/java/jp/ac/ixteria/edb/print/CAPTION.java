/*
 * A print style registered as "CAPTION" that writes each tuple on one line. The line is the
 * tuple's EID and EOID, each followed by a tab, then the values of caption columns joined by "/",
 * then a newline. A datum that refers to another entry by EID is printed as that entry under the
 * CAPTION style. Any other datum goes through printValue. Listing start and end pass the mode
 * through unchanged.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * EdbPrintSpi: CAPTION
*/
public class CAPTION extends EdbPrintSpi {

    static {
        // Runs when the class is loaded and binds the style name "CAPTION" to this class.
        registerPrintSpiModule("CAPTION", CAPTION.class);
    }

	public CAPTION(){ super();}

	@Override
	public void epInit(){}

	@Override
	public String getStyle(){ return "CAPTION";}

	@Override
	public boolean epPrintStart(){ return false;}

	@Override
	public boolean epPrintEnd(){ return false;}

	@Override
	public boolean epListingStart(int m){
		ep.setListingMode(m);
		return true;
	}

	@Override
	public boolean epListingEnd(int m){
		ep.setListingMode(m);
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
		return ep.puts("\n");
	}

	@Override
	public boolean epPrint(EdbTuple tuple){
		ep.getDoc();
		if( tuple==null ){ return false;}
		String delim = "";
		for( EdbTC tc=tuple.getFirstTC(); tc!=null; tc=tc.next() ){
			// Only columns with caption mode 1 are printed; delim is empty before the first one,
			// so two such columns give "A/B".
			if( tc.getColumn().captionMode()==1 ){
				ep.puts(delim);
				ep.print(tc);
				delim = "/";
			}
		}

		return true;
	}


	@Override
	public boolean epPrint(EdbTC tc){
		if( !EdbTC.isUsable(tc) ){ return false;}
		boolean status = false;
		for( EdbDatum datum=tc.getFirstDatum(); datum!=null; datum=datum.next() ){
			boolean st = ep.print(datum);
			// The result is true if at least one datum printed successfully.
			if( st ){ status = true;}
			// An alias column prints only its first datum.
			if( tc.getColumn().isAlias() ){ break;}
			if( datum.hasNext() ){ ep.puts(", ");}
		}

		return status;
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
			// Push and pop keep the CAPTION style scoped to printing the referenced entry.
			ep.push("CAPTION");
			st = ep.print(new EdbEID(datum.getEID()));
			ep.pop();
		}
		else{
			st = ep.printValue("", datum, "");
		}
		return st;
	}

}
