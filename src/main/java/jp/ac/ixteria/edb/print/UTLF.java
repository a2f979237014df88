/*
 * Registers the "UTLF" style. Its tuple, column, datum and table methods only check their input
 * and return true without writing anything. Within this class, output comes only from the prefix
 * methods, which write a tab-separated EID and EOID for a table or a tuple. Postfix and
 * epPrintValue write nothing and return false.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

/**
   Unique Text Line Format for EDB. 
*/
public class UTLF extends EdbPrintSpi {
    static { registerPrintSpiModule("UTLF", UTLF.class); }

    @Override
    public void epInit(){
    }
    @Override
    public String getStyle(){ return "UTLF"; }
    @Override
    public boolean epPrintStart(){ return false; }
    @Override
    public boolean epPrintEnd(){ return false; }

    /**
     * m=5 becomes 4, and m=3 becomes 0.
     */
    @Override
    public boolean epListingStart(int m){
        // keep only bit 4 of the listing mode
        ep.setListingMode(m & 4);
        return true;
    }
    @Override
    public boolean epListingEnd(int m){
        // Ending a listing clears the mode to 0, whatever m was.
        ep.setListingMode(0);
        return true;
    }
    /**
     * A table with EID 7 and EOID 8 writes "7\t8\t".
     */
    public boolean epPrintPrefix(EdbTable table){
	return ep.puts(table.getEID() + "\t" + table.getEOID() + "\t");
    }
    public boolean epPrintPostfix(EdbTable table){
	return false;
    }
    public boolean epPrint(EdbTable table){
        if(table == null){
            return false;
        }
        return true;
    }
    public boolean epPrintPrefix(EdbTuple tuple){
	return ep.puts(tuple.getEID() + "\t" + tuple.getEOID() + "\t");
    }
    public boolean epPrintPostfix(EdbTuple tuple){
	return false;
    }
    @Override
    public boolean epPrint(EdbTuple tuple){
        if(tuple == null){
            return false;
        }
        return true;
    }
    @Override
    public boolean epPrint(EdbTC tc){
        if(!EdbTC.isUsable(tc)){
            return false;
        }
        return true;
    }
    /**
     * Returns false for a null or unusable datum and true otherwise; neither case produces output.
     */
    public boolean epPrint(EdbDatum datum){
        if(!EdbDatum.isUsable(datum)){
            return false;
        }
        return true;
    }
    public boolean epPrintValue(EdbDatum datum){ return false; }
}
