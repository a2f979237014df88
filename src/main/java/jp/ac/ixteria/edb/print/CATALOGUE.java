/*
 * Writes tables, tuples, columns and data as XML wrapped in a "database" header and trailer.
 * epInit sets xmlMode to 5, and the CompletedCATALOGUE subclass sets it to 7 under the
 * "cCATALOGUE" style. Every makeXML call and the header and trailer use that mode, so epInit must
 * run before printing. Listing mode is always forced to 0, and plain value printing is refused.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbXML;

public class CATALOGUE
    extends EdbPrintSpi
{
    /**
     * Stays 0 until epInit runs.
     */
    protected int xmlMode = 0;

    static Class catalogueClass;
    static Class completedCatalogueClass;

    static {
	registerPrintSpiModule("CATALOGUE", catalogueClass != null ? catalogueClass : (catalogueClass = classForName("jp.ac.ixteria.edb.print.CATALOGUE")));
	registerPrintSpiModule("cCATALOGUE", completedCatalogueClass != null ? completedCatalogueClass : (completedCatalogueClass = classForName("jp.ac.ixteria.edb.print.CATALOGUE$CompletedCATALOGUE")));
    }

    public void epInit()
    {
	xmlMode = 5;
    }

    public String getStyle()
    {
	return "CATALOGUE";
    }

    public boolean epPrintStart()
    {
	return ep.puts(EdbXML.makeXMLHeader("database", "edb", xmlMode));
    }

    public boolean epPrintEnd()
    {
	return ep.puts(EdbXML.makeXMLTrailer("database", xmlMode));
    }

    public boolean epListingStart(int nth)
    {
	ep.setListingMode(0);
	return true;
    }

    public boolean epListingEnd(int nth)
    {
	ep.setListingMode(0);
	return true;
    }

    public boolean epPrint(EdbTable t)
    {
	if (t == null) return false;
	String xml = t.makeXML(xmlMode).toString();
	// A string that EdbText rejects writes nothing and returns false.
	if (EdbText.isValid(xml)) {
	    ep.puts(xml);
	    return true;
	}
	return false;
    }

    public boolean epPrint(EdbTuple t)
    {
	if (t == null) return false;
	String xml = t.makeXML(xmlMode).toString();
	if (EdbText.isValid(xml)) {
	    // In multi-line mode the tuple's first line gets a leading tab.
	    if (EdbXML.isMultiLine(xmlMode)) ep.puts("\t");
	    // A tab is added after each newline that has a following character, so a final newline is
	    // not indented. "<a>\n<b/>\n" becomes "<a>\n\t<b/>\n".
	    ep.puts(xml.replaceAll("\\n(.)", "\n\t$1"));
	    return true;
	}
	return false;
    }

    public boolean epPrint(EdbTC t)
    {
	if (!EdbTC.isUsable(t)) return false;
	String xml = t.makeXML(xmlMode).toString();
	if (EdbText.isValid(xml)) {
	    ep.puts(xml);
	    return true;
	}
	return false;
    }

    public boolean epPrint(EdbDatum d)
    {
	if (!EdbDatum.isUsable(d)) return false;
	String xml = d.makeXML(xmlMode).toString();
	if (EdbText.isValid(xml)) {
	    ep.puts(xml);
	    return true;
	}
	return false;
    }

    public boolean epPrintValue(EdbDatum d)
    {
	return false;
    }

    /**
     * Differs from its parent only in the XML mode and the style name.
     */
    public static class CompletedCATALOGUE
	extends CATALOGUE
    {
	public void epInit()
	{
	    xmlMode = 7;
	}

	public String getStyle()
	{
	    return "cCATALOGUE";
	}
    }

    static Class classForName(String className)
    {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
    }
}
