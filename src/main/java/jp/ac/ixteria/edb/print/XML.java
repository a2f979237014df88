/*
 * Print plugin that writes tables, tuples, columns and data as the XML each object builds with
 * makeXML(xmlMode). Tables and tuples are preceded by "EID<tab>EOID<tab>" and followed by a
 * newline. Columns and data are written with no separator. The print start and end hooks, the
 * postfix hooks and the value hook write nothing and return false. CompletedXML differs only in
 * setting mode 2 in epInit, and it is registered as "cXML" next to "XML".
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * XMLで印刷するタプル印刷プラグイン
 */
public class XML extends EdbPrintSpi {

    /**
     * Passed to every makeXML call. epInit resets it to 0, and the subclass sets it to 2.
     */
    protected int xmlMode = 0;

    @Override
    public void epInit() {
	xmlMode = 0;
    }
    
    @Override
    public String getStyle(){
	return "XML";
    }

    @Override
    public boolean epPrintStart() {
	return false;
    }

    @Override
    public boolean epPrintEnd() {
	return false;
    }

    @Override
    public boolean epListingStart(final int mode) {
	// Keeps only bit 4 of the listing mode, so mode 7 sets 4 and mode 3 sets 0. epListingEnd
	// clears it back to 0.
	ep.setListingMode(mode & 4);
	return true;
    }

    @Override
    public boolean epListingEnd(final int mode) {
	ep.setListingMode(0);
	return true;
    }

    @Override
    public boolean epPrintPrefix(final EdbTable edbTable) {
	return ep.puts(edbTable.getEID() + "\t" + edbTable.getEOID() + "\t");
    }

    @Override
    public boolean epPrintPostfix(final EdbTable edbTable) {
	return false;
    }

    @Override
    public boolean epPrint(final EdbTable edbTable) {
	if(edbTable == null) return false;
	
	// If makeXML yields text that EdbText.isValid rejects, the table is not printed and false is
	// returned.
	final String s = edbTable.makeXML(this.xmlMode).toString();
	if(!EdbText.isValid(s)) return false;
	
	ep.puts(s + "\n");
	return true;
    }

    @Override
    public boolean epPrintPrefix(final EdbTuple empTuple) {
	return ep.puts(empTuple.getEID() + "\t" + empTuple.getEOID() + "\t");
    }

    @Override
    public boolean epPrintPostfix(final EdbTuple empTuple) {
	return false;
    }
    
    @Override
    public boolean epPrint(final EdbTuple empTuple) {
	if(empTuple == null) return false;
	
	final String s = empTuple.makeXML(this.xmlMode).toString();
	if(!EdbText.isValid(s)) return false;
	ep.puts(s + "\n");
	return true;

    }

    @Override
    public boolean epPrint(final EdbTC edbColumn) {
	// An unusable column, or an invalid XML string, writes nothing and returns false.
	if(!EdbTC.isUsable(edbColumn)) return false;
	
	final String s = edbColumn.makeXML(this.xmlMode).toString();
	if(!EdbText.isValid(s)) return false;
	
	ep.puts(s);
	return true;
    }

    @Override
    public boolean epPrint(final EdbDatum edbData) {
	if(!EdbDatum.isUsable(edbData)) return false;
	
	final String s = edbData.makeXML(this.xmlMode).toString();
	if(!EdbText.isValid(s)) return false;
	
	ep.puts(s);
	return true;
    }
    
    @Override
    public boolean epPrintValue(final EdbDatum edbData) {
	return false;
    }
    
    /**
     * Same output as XML, but epInit sets mode 2 on each initialization instead of 0.
     */
    public static class CompletedXML extends XML {
	@Override
	public void epInit() {
	    this.xmlMode = 2;
	}
	
	@Override
	public String getStyle(){
	    return "cXML";
	}
    }

    static Class xmlClass;
    static Class completedXMLClass;
    static {
	// Both styles are registered when XML is initialized, so the subclass is available only once
	// the outer class has loaded.
	EdbPrintSpi.registerPrintSpiModule("XML", (xmlClass == null ? class$("jp.ac.ixteria.edb.print.XML") : xmlClass));
	EdbPrintSpi.registerPrintSpiModule("cXML", (completedXMLClass == null ? class$("jp.ac.ixteria.edb.print.XML$CompletedXML") : completedXMLClass));
    }
    static Class class$(String s) {
	try {
	    return Class.forName(s);
	} catch(ClassNotFoundException classnotfoundexception) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
	}
    }
}
