package jp.ac.ixteria.edb.print;

import java.util.Iterator;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

/**
   <h1>The implementation of Style Module "STANDARD"</h1>
*/
public class STANDARD extends EdbPrintSpi{
    static Class standardClass;
    static{
        // Registers this module under the style name "STANDARD" when the class is first
        // initialized.
        registerPrintSpiModule("STANDARD", standardClass==null ? (standardClass=loadClass("jp.ac.ixteria.edb.print.STANDARD")): standardClass);
    }

	/** constructor */
	public STANDARD(){super();}

	public void epInit(){}

	/** This returns the name of this Style Module ("STANDARD").	 */
	public String getStyle(){return"STANDARD";}

	/** This does nothing, and returns <i>false</i>.
		@return <i>false</i>
	*/
	public boolean epPrintStart(){
		return false;
	}

	/** This does nothing, and returns <i>false</i>.
		@return <i>false</i>
	*/
	public boolean epPrintEnd(){
		return false;
	}

	/** This sets the listing state of this Style Module.
		@return <i>true</i>
	*/
	public boolean epListingStart(final int m){
		// Start and end both just store the given mode; the caller decides which mode each phase
		// uses.
		ep.setListingMode(m);
		return true;
	}

	/** This  sets the listing state of this Style Module.
		@return <i>true</i>
	*/
	public boolean epListingEnd(final int m){
		ep.setListingMode(m);
        return true;
    }

	/** do nothing.
		@return <i>true</i>
	*/
	public boolean epPrint(final EdbTable table){
		return true;
	}

	/** This prints the EID and EOID of the tuple, each followed by a tab.
		@param t an EDB Tuple
		@return <i>the return value of the <code>puts()</code> method</i>
		@see EdbPrint#puts
	*/
	public boolean epPrintPrefix(final EdbTuple t){
		return ep.puts(t.getEID()+"\t"+t.getEOID()+"\t");
	}

	/** This prints a newline after the tuple.
		@param t an EDB Tuple
		@return <i>the return value of the <code>puts()</code> method</i>
		@see EdbPrint#puts
	*/
	public boolean epPrintPostfix(final EdbTuple t){
		return ep.puts("\n");
	}


    /** This prints one tuple to the current PrintWriter object.
		@param t an EDB Tuple
		@return <i>false</i> if the tuple is null, otherwise <i>true</i>
	*/
    public boolean epPrint(final EdbTuple t){
 		// Called before the null check, so it runs even when t is null.
 		ep.getDoc();

		if( t == null ) return false;

		String delim="";

		for(Iterator iter=t.getTCIterator() ;iter != null && iter.hasNext(); ){
			final EdbTC tc=(EdbTC)iter.next();
			final String tn=tc.getColumn().getTypeName();
			// Paragraph, password and certificate columns are never printed by this generic
			// listing.
			if( tn.equals("PARAGRAPH") || tn.equals("PASSWORD") || tn.equals("CERTIFICATE") ) continue;

			// The delimiter starts empty, so the first printed TC gets no leading ", " and later
			// ones do.
			ep.puts(delim);
			ep.print(tc);
			delim=", ";
		}

		return true;
	}//epPrint

	/** This prints TCs to the current PrintWriter object.
		@param tc an EDB TC
		@return true if success
	*/
	public boolean epPrint(final EdbTC tc){
		// An unusable TC returns false without printing anything.
		if( !EdbTC.isUsable(tc) ) return false;
		boolean s=false;

		for(final Iterator iter=tc.getDatumIterator();iter != null && iter.hasNext() ; ){
			final EdbDatum datum=(EdbDatum)iter.next();
			final boolean b=ep.print(datum);
			// The result is true if any one datum printed, even when others failed.
			if( b ) s=true;
			// For an alias column only the first datum is printed, and no separator follows it.
			if( tc.getColumn().isAlias() ) break;
			if( iter.hasNext() ) ep.puts(", ");
		}

		return s;
	}

	/** This prints the prefix of the datum's column.
		@param d an EDB Datum
		@return The return value of the <code>epPrintPrefix(column)</code>
		@see #epPrintPostfix(EdbDatum)
	*/
	public boolean epPrintPrefix(final EdbDatum d){
		return d!=null ? epPrintPrefix(d.getColumn()) : false;
	}

	/** This prints the postfix of the datum's column.
		@param d an EDB Datum
		@return The return value of the <code>epPrintPostfix(column)</code>
		@see #epPrintPrefix(EdbDatum)
	*/
	public boolean epPrintPostfix(final EdbDatum d){
		return d!=null ? epPrintPostfix(d.getColumn()) : false;
	}

    public boolean epPrint(final EdbDatum datum){
		boolean st=false;
		// A datum that refers to another entry is printed through the CAPTION style; push and pop
		// must stay paired so the active style is restored.
		if( datum.EIDisValid() ){
			ep.push("CAPTION");
			st=ep.print(new EdbEID(datum.getEID()));
			ep.pop();
		} else st=ep.printValue("", datum, "");
	    return st;
	}

	/** This prints the value of the specified datum.
		@param datum an EDB Datum
	*/
	public boolean epPrintValue(final EdbDatum datum){
		// The language preference picks the text, falling back to the other language; if neither
		// is usable an empty string is still written and true is returned.
		if( !datum.isUsable() ) return false;

		String s="";
		if( ep.languageIsEnglish() ){
			if( datum.EnglishIsUsable() ) s=datum.getEnglish();
			else if( datum.JapaneseIsUsable() ) s=datum.getJapanese();
		}
		else{
			if( datum.JapaneseIsUsable() ) s=datum.getJapanese();
			else if( datum.EnglishIsUsable() ) s=datum.getEnglish();
		}
		ep.textPuts(s);
		return true;
	}


    static Class loadClass(final String s){
        try{
            return Class.forName(s);
        }
        catch(ClassNotFoundException e){
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
