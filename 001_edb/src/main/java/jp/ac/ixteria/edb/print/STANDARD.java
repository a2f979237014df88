/*
 * Produces a compact one-line rendering of EDB records and registers itself under the style name
 * "STANDARD". A tuple prints its columns separated by ", ", skipping PARAGRAPH, PASSWORD and
 * CERTIFICATE columns. A column prints its data separated by ", ", or only the first datum for an
 * alias column. A datum that references an EID prints that record's caption under the CAPTION
 * style; otherwise it prints its value. The tuple prefix and postfix wrap this output in a
 * tab-separated EID and EOID and a newline.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

/** Standard output style class.
*/
public class STANDARD extends EdbPrintSpi {
    static { registerPrintSpiModule("STANDARD", STANDARD.class); }

    @Override
    public void epInit(){
    }
    @Override
    public String getStyle(){ return "STANDARD"; }
    @Override
    public boolean epPrintStart(){ return false; }
    @Override
    public boolean epPrintEnd(){ return false; }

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
    public boolean epPrint(EdbTable table){
        return true;
    }
    /**
     * With EID 5 and EOID 9 this writes "5\t9\t" ahead of the tuple.
     */
    public boolean epPrintPrefix(EdbTuple tuple){
        return ep.puts(tuple.getEID() + "\t" + tuple.getEOID() + "\t");
    }
    public boolean epPrintPostfix(EdbTuple tuple){
        return ep.puts("\n");
    }

    @Override
    public boolean epPrint(EdbTuple tuple){
        ep.getDoc();
        if(tuple == null){
            return false;
        }
	// delim is empty before the first written column and ", " afterwards, so separators fall only
	// between columns. A column that prints nothing still gets a separator before it.
	String delim = "";
        for(EdbTC tc=tuple.getFirstTC(); tc != null; tc = tc.next()){
            String tn = tc.getColumn().getTypeName();
            // Type names are compared exactly, so other spellings are not filtered.
            if(tn.equals("PARAGRAPH") || tn.equals("PASSWORD") || tn.equals("CERTIFICATE")){
                continue;
            }
	    ep.puts(delim);
            ep.print(tc);
	    delim = ", ";
        }
        return true;
    }
    @Override
    public boolean epPrint(EdbTC tc){
        if(!EdbTC.isUsable(tc)){
            return false;
        }
        boolean status = false;
	for(EdbDatum datum=tc.getFirstDatum(); datum != null; datum = datum.next()){
            boolean st = ep.print(datum);
            if(st){
                status = true;
            }
            // The alias break comes before the separator, so no trailing ", " is written after the
            // single datum.
            if(tc.getColumn().isAlias()){ // alias
                break; // print only first datum
            }
            // The separator depends only on hasNext, so it is written even if the next datum
            // prints nothing.
            if(datum.hasNext()){
                ep.puts(", ");
            }
        }
        return status; // true if any datum was printed
    }
    /**
     * A null datum has no column to delegate to, so false is returned.
     */
    public boolean epPrintPrefix(EdbDatum d){
        if(d != null){
            return epPrintPrefix(d.getColumn());
        }
        return false;
    }
    public boolean epPrintPostfix(EdbDatum d){
        if(d != null){
            return epPrintPostfix(d.getColumn());
        }
        return false;
    }
    @Override
    public boolean epPrint(EdbDatum datum){
	boolean st = false;
        if(datum.EIDisValid()){
	    // Switching to CAPTION between push and pop limits the style change to printing the
	    // referenced record.
	    ep.push("CAPTION");
	    st = ep.print(new EdbEID(datum.getEID()));
	    ep.pop();
	}
	else {
            st = ep.printValue("",datum,"");
        }
	return st;
    }
}
