/*
 * Adds patent-specific layouts for records whose XN is "patent". When the class loads,
 * EdbPrint.registerXNSpi registers one layout under the CAPTION style and one under STANDARD. Both
 * nested classes hold the same logic. Each picks the language from the title column, defaulting to
 * 2. It then prints bold inventors, the title, the application and disclosure entries each with a
 * parenthesized date, and the publication number with its date, finishing with a period. The kind
 * column decides whether the application entry gets 2 or 1 as its final print argument.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;

public class Patent {
    static final String XN = "patent";
    /**
     * The EID that the first EID-valid datum of "@.kind" must equal for a record to count as a
     * patent.
     */
    static final int PATENT_KIND_EID = 10463;
    static final int PRACTICALMODEL_KIND_EID = 10464;
    
    static {
        EdbPrint.registerXNSpi("CAPTION",XN,Patent.caption.class);
        EdbPrint.registerXNSpi("STANDARD",XN,Patent.standard.class);

    }
    public static class caption extends CAPTION {
        @Override
        public int epDecideLanguage(EdbTuple tuple){
            // A result of 0 from decideLanguageByDatumText means the title did not settle the
            // language, so 2 is used.
            int lang = decideLanguageByDatumText(tuple,"@.name");
            if(lang != 0){
                return lang;
            }
            return 2;
        }
        /**
         * When true, the inventor list is left out.
         */
        boolean noauthor = false;
        /**
         * Returns true when the kind column is absent or holds no EID-valid datum. Otherwise only
         * the first EID-valid datum decides, so a kind referencing 10464 gives false.
         */
        private boolean isPatent(EdbTuple tuple){
            EdbTC tc = tuple.seek("@.kind");
            if(tc == null){
                return true;
            }
            for(EdbDatum d=tc.getFirstDatum(); d != null; d=d.next()){
                if(d.EIDisValid()){
                    return (d.getEID() == PATENT_KIND_EID);
                }
            }
            return true;
        }
        public boolean epPrint(EdbTuple tuple){
            boolean status = false;
            boolean pt = isPatent(tuple);
            if(!noauthor){// authors
                // Inventors are joined with ", " and followed by " : ", printed in bold, with
                // setAND switched on only for English output.
                EdbPrint.TCPrint tcp = new EdbPrint.TCPrint(tuple,"","","@.inventor",", "," : ",2);
                tcp.setAND(ep.languageIsEnglish());
                tcp.setBold(true);
                status = ep.print(tcp);
            }
            boolean st = false;
            // Each call overwrites st, so only the result for "@.number" reaches the date check
            // below.
            st = ep.print(tuple,"","","@.name",", ",", ",2); // title
            st = ep.print(tuple,"","","@.apply",new EdbPrint.TCPrint(tuple," (","","@.date",", ",")",2),", ",", ",(pt ? 2 : 1)); // application
            st = ep.print(tuple,"","","@.disclosure",new EdbPrint.TCPrint(tuple," (","","@.date",", ",")",2),", ",", ",1); // disclosure
            st = ep.print(tuple,"","","@.number",", ","",1); // publication number
            // The parenthesized publication date is tried only when the number printed; the empty
            // body means its own result is not used.
            if(st && ep.print(tuple," (","","@.date",", ",")",2)){
            }
            // The period is written unconditionally, so a record with nothing printable still
            // yields ".".
            ep.puts(".");
            return true;
        }
	
    }
    /**
     * Repeats caption's logic line for line under the STANDARD style; an edit to one does not
     * reach the other.
     */
    public static class standard extends STANDARD {
        @Override
        public int epDecideLanguage(EdbTuple tuple){
            int lang = decideLanguageByDatumText(tuple,"@.name");
            if(lang != 0){
                return lang;
            }
            return 2;
        }
        boolean noauthor = false;
        private boolean isPatent(EdbTuple tuple){
            EdbTC tc = tuple.seek("@.kind");
            if(tc == null){
                return true;
            }
            for(EdbDatum d=tc.getFirstDatum(); d != null; d=d.next()){
                if(d.EIDisValid()){
                    return (d.getEID() == PATENT_KIND_EID);
                }
            }
            return true;
        }
        public boolean epPrint(EdbTuple tuple){
            boolean status = false;
            boolean pt = isPatent(tuple);
            if(!noauthor){// authors
                EdbPrint.TCPrint tcp = new EdbPrint.TCPrint(tuple,"","","@.inventor",", "," : ",2);
                tcp.setAND(ep.languageIsEnglish());
                tcp.setBold(true);
                status = ep.print(tcp);
            }
            boolean st = false;
            st = ep.print(tuple,"","","@.name",", ",", ",2); // title
            st = ep.print(tuple,"","","@.apply",new EdbPrint.TCPrint(tuple," (","","@.date",", ",")",2),", ",", ",(pt ? 2 : 1)); // application
            st = ep.print(tuple,"","","@.disclosure",new EdbPrint.TCPrint(tuple," (","","@.date",", ",")",2),", ",", ",1); // disclosure
            st = ep.print(tuple,"","","@.number",", ","",1); // publication number
            if(st && ep.print(tuple," (","","@.date",", ",")",2)){
            }
            ep.puts(".");
            return true;
        }
	
    }
}
