/*
 * Prints each tuple as one tab-separated caption line: its EID, its EOID, then the values of every
 * column whose caption mode is 1, joined by "/". The static block registers the class under the
 * "CAPTION" style. Tuples pass through prefix, body and postfix hooks. Each column prints its data
 * separated by ", ". Each datum prints either as a referenced entity, with "CAPTION" pushed, or as
 * text chosen by the current language. The start and end hooks write nothing and return false.
 */
package jp.ac.ixteria.edb.print;

import java.util.Iterator;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

public class CAPTION
    extends EdbPrintSpi
{
    /**
     * Caches the loaded Class so that classForName runs only while the field is still null.
     */
    static Class captionClass;

    static {
	registerPrintSpiModule("CAPTION", captionClass != null ? captionClass : (captionClass = classForName("jp.ac.ixteria.edb.print.CAPTION")));
    }

    public void epInit()
    {
    }

    public String getStyle()
    {
	return "CAPTION";
    }

    public boolean epPrintStart()
    {
	return false;
    }

    public boolean epPrintEnd()
    {
	return false;
    }

    public boolean epListingStart(int nth)
    {
	// Start and end both set the listing mode to the same nth.
	ep.setListingMode(nth);
	return true;
    }

    public boolean epListingEnd(int nth)
    {
	ep.setListingMode(nth);
	return true;
    }

    public boolean epPrint(EdbTable t)
    {
	return true;
    }

    public boolean epPrintPrefix(EdbTuple t)
    {
	// With EID 123 and EOID 4 this writes "123\t4\t", and the caption text follows on the same
	// line.
	return ep.puts(t.getEID() + "\t" + t.getEOID() + "\t");
    }

    public boolean epPrintPostfix(EdbTuple t)
    {
	return ep.puts("\n");
    }

    public boolean epPrint(EdbTuple t)
    {
	ep.getDoc();
	if (t == null) return false;

	// The delimiter starts empty, so the first caption column gets no slash. Columns A and B print
	// as "A/B".
	String delim = "";
	for (Iterator iter = t.getTCIterator(); iter != null && iter.hasNext();) {
	    EdbTC tc = (EdbTC) iter.next();
	    if (tc.getColumn().captionMode() == 1) {
		ep.puts(delim);
		ep.print(tc);
		delim = "/";
	    }
	}
	return true;
    }

    public boolean epPrint(EdbTC t)
    {
	if (!EdbTC.isUsable(t)) return false;

	// Becomes true if any one datum prints successfully, even if others fail.
	boolean status = false;
	for (Iterator iter = t.getDatumIterator(); iter != null && iter.hasNext();) {
	    boolean st = ep.print((EdbDatum) iter.next());
	    if (st) status = true;

	    // For an alias column only the first datum is printed, so no ", " separator is written.
	    if (t.getColumn().isAlias()) break;
	    if (iter.hasNext()) ep.puts(", ");
	}
	return status;
    }

    public boolean epPrintPrefix(EdbDatum d)
    {
	return d != null ? epPrintPrefix(d.getColumn()) : false;
    }

    public boolean epPrintPostfix(EdbDatum d)
    {
	return d != null ? epPrintPostfix(d.getColumn()) : false;
    }

    public boolean epPrint(EdbDatum d)
    {
	boolean st = false;
	// A datum that references another entity is printed through an EdbEID under the "CAPTION"
	// style, and pop restores the earlier style.
	if (d.EIDisValid()) {
	    ep.push("CAPTION");
	    st = ep.print(new EdbEID(d.getEID()));
	    ep.pop();
	} else {
	    // Otherwise the value is printed with an empty prefix and suffix.
	    st = ep.printValue("", d, "");
	}
	return st;
    }

    public boolean epPrintValue(EdbDatum d)
    {
	String value;

	if (!d.isUsable()) return false;
	
	// In English mode English text is preferred, with Japanese as the fallback; otherwise the
	// order is reversed. If neither is usable an empty string is written and true is still
	// returned.
	if (ep.languageIsEnglish()) {
	    value = d.EnglishIsUsable() ? d.getEnglish() : d.JapaneseIsUsable() ? d.getJapanese() : "";
	} else {
	    value = d.JapaneseIsUsable() ? d.getJapanese() : d.EnglishIsUsable() ? d.getEnglish() : "";
	}

	ep.textPuts(value);

	return true;
    }

    static Class classForName(String className)
    {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    // Turns the checked exception into an Error so static initializers can call this without a
	    // try block, keeping the original cause.
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
    }
}
