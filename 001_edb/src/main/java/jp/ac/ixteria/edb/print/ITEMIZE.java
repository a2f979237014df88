/*
 * A print style registered as "ITEMIZE" that writes one "key\tvalue" line per value. The key is a
 * path built in the shared field tcdIdx, made of the tuple EID, then the column's last XN segment,
 * then "[n]" for the datum's position. A ".@" key carries a referenced EID. ".E" and ".J" keys
 * carry the value in each of the two languages, with the current language written second. Child
 * columns of a datum are printed after it, so their keys extend the datum's path.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * EdbPrintSpi: ITEMIZE
*/
public class ITEMIZE extends EdbPrintSpi {

    static {
        registerPrintSpiModule("ITEMIZE", ITEMIZE.class);
    }

	@Override
	public void epInit(){}

	@Override
	public String getStyle(){ return "ITEMIZE";}

	@Override
	public boolean epPrintStart(){ return false;}

	@Override
	public boolean epPrintEnd(){ return false;}

	@Override
	public boolean epListingStart(int m){
		// The mask 0xc keeps bits 4 and 8 of the listing mode.
		ep.setListingMode(m & 0xc);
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
        return ep.puts(new StringBuffer().append(tuple.getXN()).append(".@\t").append(tuple.getEID()).append("\n").toString());
	}

	@Override
	public boolean epPrintPostfix(EdbTuple tuple){
		return ep.puts("\n");
	}

	@Override
	public boolean epPrint(EdbTuple tuple){
		if( tuple==null ){ return false;}
		ep.setUnderlineEnabled(false);
        // tcdIdx is reset to the tuple EID, so paths from an earlier tuple do not carry over.
        tcdIdx = new StringBuffer().append("").append(tuple.getEID()).toString();
		for( EdbTC tc=tuple.getFirstTC(); tc!=null; tc=tc.next() ){
			ep.print(tc);
		}
		return true;
	}


	@Override
	public boolean epPrint(EdbTC tc){
		if( !EdbTC.isUsable(tc) ){ return false;}
		int i = 1;
		String xn = tc.getXN();
        // For example, tcdIdx "123" and XN "a.b.title" give "123.title", and the datums become
        // "123.title[1]", "123.title[2]", and so on.
        String prefix = new StringBuffer().append(tcdIdx).append(xn.substring(xn.lastIndexOf('.'))).toString();
		for( EdbDatum datum=tc.getFirstDatum(); datum!=null; datum=datum.next() ){
            // tcdIdx is overwritten for each datum, and child columns extend it further. The
            // prefix is fixed before the loop so sibling datums are unaffected.
            tcdIdx = new StringBuffer().append(prefix).append("[").append(i++).append("]").toString();
            ep.print(datum);
		}
		return true;
	}

	@Override
	public String datumPrefix(EdbDatum datum){
		if( ep.languageIsEnglish() ){ return new StringBuffer().append(tcdIdx).append(".E").toString();}
		else{ return new StringBuffer().append(tcdIdx).append(".J").toString();}
	}
	@Override
	public String datumPostfix(EdbDatum datum){ return "}%\n";}

	@Override
	public boolean epPrint(EdbDatum datum){
		// tcdIdx is copied first because printing child columns below overwrites it.
		String prefix = tcdIdx;
		if( datum.EIDisValid() ){
			ep.puts(new StringBuffer().append(prefix).append(".@\t").append(datum.getEID()).append("\n").toString());
			ep.push("CAPTION");
			// When English is current, the Japanese line (language 2) is written first and the
			// English line (language 1) second; the else branch reverses this.
			if( ep.languageIsEnglish() ){
				ep.setLanguage(2);
				ep.print(new StringBuffer().append(prefix).append(".J\t").toString(), new EdbEID(datum.getEID()), "\n", null);
				ep.setLanguage(1);
				ep.print(new StringBuffer().append(prefix).append(".E\t").toString(), new EdbEID(datum.getEID()), "\n", null);
			}
			else{
				ep.setLanguage(1);
				ep.print(new StringBuffer().append(prefix).append(".E\t").toString(), new EdbEID(datum.getEID()), "\n", null);
				ep.setLanguage(2);
				ep.print(new StringBuffer().append(prefix).append(".J\t").toString(), new EdbEID(datum.getEID()), "\n", null);
			}
			ep.pop();
		}
		else if( datum.isUsable() ){
			if( ep.languageIsEnglish() ){
				// Push and pop wrap setLanguage so that the second printValue runs in the original
				// language.
				ep.push();
				ep.setLanguage(2);
				ep.printValue(new StringBuffer().append(prefix).append(".J\t").toString(), datum, "\n");
				ep.pop();
				ep.printValue(new StringBuffer().append(prefix).append(".E\t").toString(), datum, "\n");
			}
			else{
				ep.push();
				ep.setLanguage(1);
				ep.printValue(new StringBuffer().append(prefix).append(".E\t").toString(), datum, "\n");
				ep.pop();
				ep.printValue(new StringBuffer().append(prefix).append(".J\t").toString(), datum, "\n");
			}
		}
		// Children are printed even when the datum itself printed nothing.
		for( EdbTC tc=datum.getFirstChild(); tc!=null; tc=tc.next() ){
			ep.print(tc);
		}
		return true;
	}

}
