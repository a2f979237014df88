/*
 * Renders EDB records as nested listings for the print engine held in ep, and registers itself
 * under the style name "LEDGER" when the class loads. A tuple prints a header line with its table
 * caption and EID, then one listing item per usable column, headed by the column caption in square
 * brackets. Each column prints its data, inline when there is one and as a sub-listing when there
 * are several. Each datum prints a linked caption for an EID reference, a three-line multilingual
 * block, or a plain value, and then nests its own child columns. Nesting is reached by handing
 * columns and data back to ep.print.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

public class LEDGER extends EdbPrintSpi {
    static { registerPrintSpiModule("LEDGER", LEDGER.class); }

    @Override
    public void epInit(){
	// Underlining is switched off once, at initialization, for all ledger output.
	ep.setUnderlineEnabled(false);
    }
    @Override
    public String getStyle(){ return "LEDGER"; }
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

    @Override
    public boolean epPrint(EdbTuple tuple){
        if(tuple == null){
            return false;
        }
        // The header puts the table caption inside full-width brackets and appends the EID, so EID
        // 42 ends the line with "(EID=42)".
        ep.textPuts3("【",tuple.getTable().makeCaption(),"】(EID="+tuple.getEID()+")\n");
        ep.listingStart(1);
        // Unusable columns are skipped entirely, so they get neither an item nor a caption.
        for(EdbTC tc=tuple.getFirstTC(); tc != null; tc = tc.next()){
            if(tc.isUsable()){
                ep.listingItemStart(0);
                ep.textPuts3("[",tc.getColumn().makeCaption(),"]\n");
                ep.print(tc);
                ep.listingItemEnd(0);
            }
        }
        ep.listingEnd();
        return true;
    }
    @Override
    public boolean epPrint(EdbTC tc){
        if(!EdbTC.isUsable(tc)){
            return false;
        }
        // The size is read once before the loop. A single datum prints inline; with n=3 the data
        // go into a level-3 listing with three items.
        int n = tc.size();
        if(n > 1){
            ep.listingStart(3);
        }
        for(EdbDatum datum=tc.getFirstDatum(); datum != null; datum = datum.next()){
            if(n > 1){
		ep.listingItemStart(0);
            }
            ep.print(datum);
            if(n > 1){
		ep.listingItemEnd(0);
            }
        }
        if(n > 1){
            ep.listingEnd();
        }
        return true;
    }
    @Override
    public boolean epPrint(EdbDatum datum){
        // An EID reference becomes a link to its web browser URL that opens in a new window,
        // labelled with the main caption fetched at level 1. The sub caption follows in
        // parentheses only when it is not empty.
        if(datum.EIDisValid()){
            ep.puts("<a href=\""+EDB.createWebBrowserURL(datum.getEID())+"\" target=\"_blank\">");
            EdbCaption cap = ep.getEDB().getCaption(datum.getEID(),1);
            ep.textPuts(cap.getMain());
            ep.puts("</a>");
            if(!cap.subIsEmpty()){
                ep.textPuts3(" (",cap.getSub(),")\n");
            }
        }
        else if(datum.isUsable()){
            // Multilingual values always print all three labelled lines, English, Japanese and
            // pronunciation, whatever the current output language.
            if(datum.getType().isMultilingual()){
                ep.puts("(英) ");
                ep.putEnglish(datum);
                ep.puts("\n");
                ep.puts("(日) ");
                ep.putJapanese(datum);
                ep.puts("\n");
                ep.puts("(読) ");
                ep.putPronounce(datum);
                ep.puts("\n");
            }
            else {
                ep.printValue(datum);
            }
        }
        // Children are checked even for a datum that is neither an EID reference nor usable. They
        // nest as a level-1 listing in the same caption-then-content form used for tuple columns.
        if(datum.hasChildren()){
	    ep.listingStart(1);
            for(EdbTC tc=datum.getFirstChild(); tc != null; tc = tc.next()){
                if(tc.isUsable()){
		    ep.listingItemStart(0);
                    ep.textPuts3("[",tc.getColumn().makeCaption(),"]\n");
                    ep.print(tc);
		    ep.listingItemEnd(0);
                }
            }
	    ep.listingEnd();
        }
        return true;
    }
    @Override
    public boolean epPrintPageNumber(EdbDatum datum){
        // Prints only when the English text is usable, joining the two parts from getText2 with
        // "--", so "12" and "18" give "12--18".
        if(!datum.EnglishIsUsable()){
            return false;
        }
        String[] s = datum.getText2();
        ep.textPuts(s[0]+"--"+s[1]);
        return true;
    }
    @Override
    public boolean epPrintValue(EdbDatum datum){
        if(!datum.isUsable()){
            return false;
        }
        // Prefers text in the current output language and falls back to the other language when
        // that text is not usable.
        if(ep.languageIsEnglish()){
            return datum.EnglishIsUsable() ? ep.putEnglish(datum) : ep.putJapanese(datum);
        }
        return datum.JapaneseIsUsable() ? ep.putJapanese(datum) : ep.putEnglish(datum);
    }
}
