/*
 * Writes EDB records as LaTeX markup and registers itself under the style name "LaTeX". Each tuple
 * becomes an environment named from its table's XN, opening with \EdbEID and \EdbEOID macros and
 * followed by its columns. Each datum becomes \EdbColDef lines carrying the element name, an index
 * and a language flag: E, J, or "@" for an EID reference. The index lives in the field tcdIdx,
 * which epPrint for a column extends with each datum's 1-based position before printing it.
 * Children therefore see their parent's index as a prefix.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbXML;

public class LaTeX extends EdbPrintSpi {
    static { registerPrintSpiModule("LaTeX", LaTeX.class); }

    @Override
    public void epInit(){
    }
    @Override
    public String getStyle(){ return "LaTeX"; }
    @Override
    public boolean epPrintStart(){ return false; }
    @Override
    public boolean epPrintEnd(){ return false; }

    @Override
    public boolean epListingStart(int m){
        // Whatever m is, the listing mode is reset to 0.
        ep.setListingMode(0);
        return true;
    }
    @Override
    public boolean epListingEnd(int m){
        ep.setListingMode(0);
        return true;
    }
    public boolean epPrint(EdbTable table){
        return true;
    }

    @Override
    public boolean epPrint(EdbTuple tuple){
        if(tuple == null){
            return false;
        }
	// Underlining is disabled per tuple here, because epInit does nothing in this style.
	ep.setUnderlineEnabled(false);
        // Begin and end both derive the name through EdbXML.makeNSEN on the same XN, so they
        // always match. The trailing "%" keeps LaTeX from adding a space at the line end.
        ep.puts("\\begin{"+EdbXML.makeNSEN(tuple.getTable().getXN())+"}%\n");
        ep.puts("\\EdbEID{"+tuple.getEID()+"}"+"\\EdbEOID{"+tuple.getEOID()+"}%\n");
        // Every column is passed on, usable or not; unusable ones return false from epPrint(EdbTC)
        // without output.
        for(EdbTC tc=tuple.getFirstTC(); tc != null; tc = tc.next()){
            ep.print(tc);
        }
        ep.puts("\\end{"+EdbXML.makeNSEN(tuple.getTable().getXN())+"}%\n");
        return true;
    }
    @Override
    public boolean epPrint(EdbTC tc){
        if(!EdbTC.isUsable(tc)){
            return false;
        }
        // The index held when the column starts becomes a prefix with a colon. With tcdIdx "2" the
        // data become "2:1", "2:2"; with an invalid tcdIdx they become "1", "2".
        String s = EdbText.isValid(tcdIdx) ? (tcdIdx+":") : "";
       	int i = 1;
        for(EdbDatum datum=tc.getFirstDatum(); datum != null; datum = datum.next()){
            tcdIdx = s + (i++);
            ep.print(datum);
        }
        return true;
    }
    /**
     * Builds the opening of an \EdbColDef with E or J taken from the current language;
     * datumPostfix closes it. epPrint(EdbDatum) in this class composes its own prefix rather than
     * calling these.
     */
    public String datumPrefix(EdbDatum datum){
	if(ep.languageIsEnglish()){
	    return "\\EdbColDef{"+EdbXML.makeNSEN(datum.getXN())+"}{"+tcdIdx+"}{E}{";
	}
	else {
	    return "\\EdbColDef{"+EdbXML.makeNSEN(datum.getXN())+"}{"+tcdIdx+"}{J}{";
	}
    }
    public String datumPostfix(EdbDatum datum){
	return "}%\n";
    }
    @Override
    public boolean epPrint(EdbDatum datum){
        String prefix = "\\EdbColDef{"+EdbXML.makeNSEN(datum.getXN())+"}{"+tcdIdx+"}";
        // An EID reference first writes the raw EID with "@" as the flag. It then prints the
        // referenced caption under the CAPTION style in both languages, the other language first.
        // The last language set is the one that was in effect before.
        if(datum.EIDisValid()){
            ep.puts(prefix + "{@}{"+datum.getEID()+"}%\n");

            ep.push("CAPTION");
            // 1: English, 2: Japanese
            if(ep.languageIsEnglish()){
                ep.setLanguage(2);
                ep.print(prefix + "{J}{",new EdbEID(datum.getEID()),"}%\n",null);
                ep.setLanguage(1);
                ep.print(prefix + "{E}{",new EdbEID(datum.getEID()),"}%\n",null);
            }
            else {
                ep.setLanguage(1);
                ep.print(prefix + "{E}{",new EdbEID(datum.getEID()),"}%\n",null);
                ep.setLanguage(2);
                ep.print(prefix + "{J}{",new EdbEID(datum.getEID()),"}%\n",null);
            }
            ep.pop();
        }
        else if(datum.isUsable()){
            // For plain values the other language is printed between push and pop, so its language
            // change is undone. The current language's line follows, using the same prefix with
            // the other flag.
            if(ep.languageIsEnglish()){
		ep.push();
		ep.setLanguage(2);
                ep.printValue(prefix + "{J}{",datum,"}%\n");
		ep.pop();
                ep.printValue(prefix + "{E}{",datum,"}%\n");
            }
            else {
		ep.push();
		ep.setLanguage(1);
                ep.printValue(prefix + "{E}{",datum,"}%\n");
		ep.pop();
                ep.printValue(prefix + "{J}{",datum,"}%\n");
            }
        }
        // Children print after the datum's own lines while tcdIdx still holds this datum's index,
        // so their indices nest under it.
        for(EdbTC tc=datum.getFirstChild(); tc != null; tc = tc.next()){
            ep.print(tc);
        }
        return true;
    }
    @Override
    public boolean epPrintValue(EdbDatum datum){
        if(!datum.isUsable()){
            return false;
        }
        // Prefers the current language's text and falls back to the other language when it is not
        // usable.
        if(ep.languageIsEnglish()){
            return datum.EnglishIsUsable() ? ep.putEnglish(datum) : ep.putJapanese(datum);
        }
        else {
            return datum.JapaneseIsUsable() ? ep.putJapanese(datum) : ep.putEnglish(datum);
        }
    }
}
