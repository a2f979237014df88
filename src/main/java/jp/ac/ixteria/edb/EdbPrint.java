package jp.ac.ixteria.edb;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

/**
 * <P>
 * EdbPrint ... document printer that delegates the actual output to EdbPrintSpi modules.
 * </P>
 */
public class EdbPrint
{
    /**
     * This is a shared static table keyed by bare style names and by the derived keys from
     * xnModuleName and typeModuleName. For example, style "html" with xn "name" gives the key
     * "html:XN:name". A later registration under the same key replaces the earlier one.
     */
    private static Hashtable spiModules = new Hashtable(); // {{{

    public static void registerSpi(String sty, Class c)
    {
        spiModules.put(sty, c);
    }

    /**
     * The ":XN:" and ":TYPE:" separators keep the XN keys and type keys for one style apart from
     * each other and from the plain style key.
     */
    static String xnModuleName(String sty, String xn)
    {
        return sty + ":XN:" + xn;
    }

    static String typeModuleName(String sty, String type)
    {
        return sty + ":TYPE:" + type;
    }
    public static void registerXNSpi(String sty, String xn, Class c)
    {
        spiModules.put(xnModuleName(sty,xn), c);
    }

    public static void registerTypeSpi(String sty, String type, Class c)
    {
        spiModules.put(typeModuleName(sty,type), c);
    }

    /**
     * These instance variants register the module on the current engine only, whereas the static
     * variants affect every EdbPrint created afterwards.
     */
    public void addXNSpi(String sty, String xn, Class c)
    {
        engine.putPrintModule(xnModuleName(sty,xn), c);
    }

    public void addTypeSpi(String sty, String type, Class c)
    {
        engine.putPrintModule(typeModuleName(sty,type), c);
    }

    // }}}

    private EDB edb;
    private EdbPrintSpi engine;
    private EdbDoc doc;

    /**
     * @return EDB
     */
    public EDB getEDB() { return edb; }

    /**
     * @return EdbDoc
     */
    public EdbDoc getDoc() { return doc; }

    /**
     * @return the markup language of the document ("PLAIN", "HTML", "TeX" ...)
     */
    public String getDML() { return doc.getDML(); }

    /**
     * @return the style of the current print module
     */
    public String getStyle() { return engine.getStyle(); }

    private boolean doPrintAlert = false; // {{{
    /**
     * Enables or disables printing of alerts and warnings.
     * @param p true to print alerts
     */
    public void setPrintAlert(boolean p) { doPrintAlert = p; }
    /**
     * @return true if alerts are printed
     */
    public boolean isPrintAlert() { return doPrintAlert; }
// }}}

    private boolean usingColor = true; // {{{
    /**
     * Enables or disables colored output.
     * @param p true to use colors
     */
    public void setUsingColor(boolean p) { usingColor = p; }
    /**
     * @return true if colors are used
     */
    public boolean isUsingColor() { return usingColor; }
// }}}

    /**
     * listing mode flag: LISTING
     */
    public static final int LISTING = 1; /* listing */
    /**
     * listing mode flag: number the items
     */
    public static final int LISTING_number = 2;
    /**
     * listing mode flag: print the item prefix
     */
    public static final int LISTING_prefix = 4;
    /**
     * listing mode flag: print the item postfix
     */
    public static final int LISTING_postfix = 8;

    /**
     * A null catalogue means every valid EID counts as EOI; a non-null one restricts EOI to the
     * EIDs it contains.
     */
    EdbCatalogue ca_eoi;

    /**
     * Resets the EOI catalogue (every EID counts as EOI).
     */
    public void resetEOI() { ca_eoi=null; }
    /**
     * Clears the EOI catalogue.
     */
    public void clearEOI() { ca_eoi = new EdbCatalogue(); }
    /**
     * Adds an EID to the EOI catalogue.
     * @param eid EID
     */
    public void addEOI(int eid) {
        // If the catalogue was null (every EID counts as EOI), the first addEOI switches to "only
        // listed EIDs count".
        if (ca_eoi == null) ca_eoi = new EdbCatalogue();
        ca_eoi.add(eid);
    }
    /**
     * Adds an EID to the EOI catalogue.
     * @param eh EID holder
     */
    public void addEOI(EdbEIDHolder eh) { addEOI(eh.eid().get()); }
    /**
     * Adds EIDs to the EOI catalogue.
     * @param ehs EID holders
     */
    public void addEOI(Collection<? extends EdbEIDHolder> ehs) {
        for (EdbEIDHolder eh : ehs) addEOI(eh);
    }
    /**
     * Makes the EOI catalogue the same as that of another EdbPrint.
     * @param ep EdbPrint
     */
    public void copyEOI(EdbPrint ep) {
        if (ep.ca_eoi == null) {
            resetEOI();
            return;
        }
        clearEOI();
        for (EdbEID eid : ep.ca_eoi.eidList()) ca_eoi.add(eid);
    }

    /**
     * Listener used when objects are fetched as phantoms.
     */
    public EdbPhantomListener phantomListener = null;

    /**
     * notice level: warning
     */
    public static final int EP_WARNING = 1;
    /**
     * notice level: alert
     */
    public static final int EP_ALERT = 2;

    private static final int EP_ALERT_FGC   = 16711680;
    private static final int EP_WARNING_FGC = 16728256;

    /**
     * language: automatic
     */
    public static final int LANG_Auto     = 0;
    /**
     * language: English
     */
    public static final int LANG_English  = 1;
    /**
     * language: Japanese
     */
    public static final int LANG_Japanese = 2;

    /* **************
     * Accessor/Mutator for phantomListener
     * **************
     */
    /**
     * @param lis listener
     */
    public void setPhantomListener(EdbPhantomListener lis)
    {
        this.phantomListener = lis;
    }

    /**
     * Gets a tuple by EID, through getPhantom when a phantomListener is set.
     * @param eid EID
     * @return tuple, or null
     */
    public EdbTuple attemptGetTuple(int eid)
    {
        // With a listener set, the object may still be a phantom placeholder. Only a real tuple is
        // returned, otherwise null; obj is assumed to be non-null here.
        if (phantomListener != null) {
            EdbObject obj = edb.getPhantom(eid, phantomListener);
            if (obj.isTuple()) return (EdbTuple)obj;
            else return null;
        }
        return edb.getTuple(eid);
    }

    /**
     * @param ec EDB
     * @param e EdbPrintSpi
     * @param d EdbDoc
     */
    private EdbPrint(EDB ec, EdbPrintSpi e, EdbDoc d)
    {
        edb = ec; engine = e; doc = d;
    } /* EdbPrint */

    /**
     * static method  to create EdbPrint
     * @param edb EDB
     * @param engine EdbPrintSpi
     * @param doc EdbDoc
     * @return EdbPrint
     */
    public static EdbPrint getInstance(EDB edb, EdbPrintSpi engine, EdbDoc doc)
    {
        // The instance is published on the engine's ep field before epInit runs, so initialization
        // can call back into this EdbPrint. Every engine starts with the statically registered
        // module table.
        engine.ep = new EdbPrint(edb, engine, doc);
        engine.setPrintModules(spiModules);
        engine.epInit();
        return engine.ep;
    }

    /**
     * static method to create EdbPrint from a registered style
     *
     * @param edb EDB
     * @param style String
     * @param doc EdbDoc
     * @return EdbPrint
     */
    public static EdbPrint getInstance(EDB edb, String style, EdbDoc doc)
    {
        EdbPrintSpi e = null;
        // The style must have been registered with registerSpi beforehand. An unknown style, or a
        // class without a public no-argument constructor, yields null after tracing.
        Class c = (Class)spiModules.get(style);
        if (c == null) {
            edb.traceAlert("EdbPrint : cannot create EdbPrint ("+style+")!");
            return null;
        }
        try {
            e = (EdbPrintSpi)c.newInstance();
        } catch (InstantiationException ex) {
            edb.traceAlert(ex);
        } catch (IllegalAccessException ex) {
            edb.traceAlert(ex);
        }
        if (e == null) {
            edb.traceAlert("EdbPrint : "+style+" is not found.");
            return null;
        }
        return getInstance(edb, e, doc);
    }

    /**
     * <P>static method to create EdbPrint</P>
     * @param edb EDB
     * @param engine EdbPrintSpi
     * @param style String
     * @param ps PrintStream
     * @return EdbPrint
     */
    public static EdbPrint getInstance(EDB edb, EdbPrintSpi engine, String style, PrintStream ps)
    {
        // This overload creates the EdbDoc from the style name, while the dml overload at 279
        // creates it from dml and uses style only for engine lookup.
        EdbDoc doc = EdbDoc.getInstance(edb, style, ps);
        if (doc == null) {
            edb.traceAlert("EdbPrint : cannot create EdbDoc ("+style+")!");
            return null;
        }
        return getInstance(edb, engine, doc);
    }


    /**
     * <P>static method to create EdbPrint</P>
     * @param edb EDB
     * @param engine EdbPrintSpi
     * @param style String
     * @return EdbPrint
     */
    public static EdbPrint getInstance(EDB edb, EdbPrintSpi engine, String style)
    {
        // A null PrintStream is passed to EdbDoc.getInstance. Output can then be read back through
        // getOutput().
        return getInstance(edb, engine, style, null);
    }

    /**
     * static method to create EdbPrint
     * @param edb EDB
     * @param style String
     * @param dml String
     * @param ps PrintStream
     * @return EdbPrint
     */
    public static EdbPrint getInstance(EDB edb, String style, String dml, PrintStream ps)
    {
        EdbDoc doc = EdbDoc.getInstance(edb, dml, ps);
        if (doc == null) {
            edb.traceAlert("EdbPrint : cannot create EdbDoc!");
            return null;
        }
        return getInstance(edb, style, doc);
    }

    /**
     * static method to create EdbPrint
     *
     * @param edb EDB
     * @param style String
     * @param dml String
     * @return EdbPrint
     */
    public static EdbPrint getInstance(EDB edb, String style, String dml)
    {
        return getInstance(edb, style, dml, null);
    }


    /* puts # {{{ */
    /**
     * @return the output of the document
     */
    public String getOutput() { return doc.getString(); }

    /**
     * @return the output of the document collected so far (taken out, as getOutput does)
     */
    public CharSequence getOutputSequence() { return doc.getString(); }

    /**
     * @param s String
     * @return boolean : true: OK
     */
    public boolean puts(String s) { return doc.puts(s)>0; }
    /**
     * @param s StringBuffer
     * @return boolean : true: OK
     */
    public boolean puts(StringBuffer s) { return doc.puts(s.toString())>0; }
    /**
     * @return boolean: true if OK
     */
    public boolean putSMGBegin() { return doc.putSMGBegin() > 0; }
    /**
     * @param v boolean
     * @return boolean: true if OK
     */
    public boolean putSMGDelimiter(boolean v) {
        if (v && useLuxurySpace && languageIsJapanese()) return textPuts(LUXURY_SPACE);
        return doc.putSMGDelimiter(v) > 0;
    }
    /**
     * @return boolean: true if OK
     */
    public boolean putSMGEnd() { return doc.putSMGEnd() > 0; }
    /**
     * same as putSMGBegin
     * @return boolean: true if OK
     */
    public boolean putGMSBegin() { return doc.putSMGBegin() > 0; }
    /**
     * @param v boolean
     * @return boolean: true if OK
     */
    public boolean putGMSDelimiter(boolean v) {
        if (v && useLuxurySpace && languageIsJapanese()) return textPuts(LUXURY_SPACE);
        return doc.putGMSDelimiter(v) > 0;
    }

    private boolean useLuxurySpace = false;
    /**
     * The full-width space put between the parts of a name in Japanese when luxury spacing is used.
     */
    private static final String LUXURY_SPACE = "\u3000";
    /**
     * Uses a full-width space between the parts of a name (surname, middle and given names) in
     * Japanese.
     * @param u true to use it
     */
    public void setUseLuxurySpace(boolean u) { useLuxurySpace = u; }
    /**
     * @return boolean: true if OK
     */
    public boolean putGMSEnd() { return doc.putGMSEnd() > 0; }
    /**
     * @return boolean: true if OK
     */
    public boolean putAND() { return doc.putAND() > 0; }

    /**
     * @param s String
     * @return boolean : true: OK
     */
    public boolean textPuts(String s) { return doc.textPuts(s)>0; }

    /**
     * @param l String
     * @param s String
     * @param t String
     * @return boolean
     */
    public boolean textPuts3(String l, String s, String t)
    {
        return doc.textPuts3(l, s, t)>0;
    }

    /**
     * @param l1 String
     * @param s1 String
     * @param m String
     * @param s2 String
     * @param t String
     * @return boolean
     */
    public boolean textPuts5(String l1, String s1, String m, String s2, String t)
    {
        // Both halves are always attempted; the second passes null as its leading text, so l1
        // appears only once. The result is true if either half wrote output.
        boolean st1 = doc.textPuts3(l1, s1, m)>0;
        boolean st2 = doc.textPuts3(null, s2, t)>0;
        return st1 ||  st2;
    }

    /**
     * Starts colored output (only when colors are used).
     *
     * @param fgc int
     * @return boolean : if OK
     */
    public boolean colorBegin(int fgc) {
        // When colors are disabled, nothing is written and false is returned. Callers such as
        // alertBegin therefore get false without this meaning an error.
        return (usingColor)?doc.colorBegin(fgc) > 0: false;
    }

    /**
     * Ends colored output (only when colors are used).
     * @return boolean : if OK
     */
    public boolean colorEnd() {
        return (usingColor)? doc.colorEnd() > 0: false;
    }

    /**
     * @return boolean:true if succeeded
     */
    public boolean boldBegin() { return doc.boldBegin() > 0; }
    /**
     * @return boolean:true if succeeded
     */
    public boolean boldEnd() { return doc.boldEnd() > 0; }
    /**
     * @return boolean:true if succeeded
     */
    public boolean italicBegin() { return doc.italicBegin() > 0; }
    /**
     * @return boolean:true if succeeded
     */
    public boolean italicEnd() { return doc.italicEnd() > 0; }
    /**
     * @return boolean:true if succeeded
     */
    public boolean underlineBegin() { return doc.underlineBegin() > 0; }
    /**
     * @return boolean:true if succeeded
     */
    public boolean underlineEnd() { return doc.underlineEnd() > 0; }
    /**
     * @param eid int : EID
     * @return boolean:true if succeeded
     */
    public boolean eoiBegin(int eid) { return doc.eoiBegin(eid) > 0; }
    /**
     * @param eid int : EID
     * @return boolean:true if succeeded
     */
    public boolean eoiEnd(int eid) { return doc.eoiEnd(eid) > 0; }

    /**
     * Puts a string in the given color, regardless of usingColor.
     *
     * @param s String
     * @param fgc int
     * @return boolean
     */
    private boolean coloredPuts(String s, int fgc) {
        // Unlike colorBegin, this writes the color markers even when usingColor is false. Invalid
        // text writes nothing at all.
        if (!EdbText.isValid(s)) return false;
        int len = 0;
        len += doc.colorBegin(fgc);
        len += doc.puts(s);
        len += doc.colorEnd();
        return len > 0;
    }

    /**
     * Same as coloredPuts, using textPuts.
     *
     * @param s String
     * @param fgc int
     * @return boolean
     */
    private boolean coloredTextPuts(String s, int fgc) {
        if (!EdbText.isValid(s)) return false;
        int len = 0;
        len += doc.colorBegin(fgc);
        len += doc.textPuts(s);
        len += doc.colorEnd();
        return len > 0;
    }

    /**
     * @return boolean
     */
    public boolean alertBegin() { return colorBegin(EP_ALERT_FGC);}
    /**
     * @return boolean
     */
    public boolean alertEnd() { return colorEnd();}
    /**
     * @return boolean
     */
    public boolean warningBegin() { return colorBegin(EP_WARNING_FGC);}
    /**
     * @return boolean
     */
    public boolean warningEnd() { return colorEnd();}

    /**
     * Puts an alert message (only when alerts are printed).
     *
     * @param s String
     * @return boolean
     */
    public boolean putAlert(String s) {
        // Alerts and warnings are dropped entirely unless setPrintAlert(true) was called.
        if (!doPrintAlert) return false;
        return coloredPuts(s, EP_ALERT_FGC);
    }

    /**
     * Puts a warning message (only when alerts are printed).
     * @param s String
     * @return boolean
     */
    public boolean putWarning(String s) {
        if (!doPrintAlert) return false;
        return coloredPuts(s,EP_WARNING_FGC);
    }

    /**
     * Puts an alert with the column name of xn.
     *
     * @param table EdbTable
     * @param xn String
     * @return boolean
     */
    public boolean putAlert(EdbTable table, String xn) {
        if (!doPrintAlert) return false;
        EdbColumn ci = table.seek(xn);
        if (ci != null)
            return putAlert("("+ci.getName()+")");
        else
            return putAlert("("+xn+")");
    }

    /**
     * Puts a warning with the column name of xn.
     * @param table EdbTable
     * @param xn String
     * @return boolean
     */
    public boolean putWarning(EdbTable table, String xn) {
        if (!doPrintAlert) return false;
        EdbColumn ci = table.seek(xn);
        if (ci != null)
            return putWarning("("+ci.getName()+")");
        else
            return putWarning("("+xn+")");
    }

    /**
     * Puts an alert or a warning according to the alert level.
     *
     * @param table EdbTable
     * @param d EdbDatum
     * @param xn String
     * @param alert int
     * @return boolean
     */
    public boolean putNotice(EdbTable table, EdbDatum d, String xn, int alert) {
        if (!doPrintAlert) return false;
        // The XN is normalized against the datum before the column lookup, so the notice shows the
        // column's display name when the column is found.
        xn = EDB.normalizeXN(table, d, xn);
        // Any alert value other than EP_ALERT or EP_WARNING prints nothing.
        if (alert == EP_ALERT) { return putAlert(table, xn); }
        else if (alert == EP_WARNING) { return putWarning(table, xn); }
        return false;
    }

    /**
     * @return boolean
     */
    public boolean printStart() {
        // The header is written before the engine starts, and printEnd reverses this order so that
        // the engine's closing output precedes the trailer.
        boolean st1 =  doc.putDocumentHeader("") > 0;
        boolean st2 = engine.epPrintStart();
        return st1 || st2;
    }

    /**
     * @param title document title
     * @return boolean
     */
    public boolean printStart(String title) {
        boolean st1 = doc.putDocumentHeader(title) > 0;
        boolean st2 = engine.epPrintStart();
        return st1 || st2;
    }

    /**
     * @return boolean
     */
    public boolean printEnd() {
        boolean st1 = engine.epPrintEnd();
        boolean st2 = doc.putDocumentTrailer() > 0;
        return st1 || st2;
    }

    /**
     * @param m int
     * @return boolean
     */
    public boolean listingStart(int m) {
        // The engine is pushed before epListingStart, so the listing mode and the counter reset
        // apply only until the pop() in listingEnd. listingStart and listingEnd must therefore be
        // called in pairs.
        boolean st = false;
        push();
        engine.epListingStart(m);
        engine.listingNo = 0;
        if (isListing()) st = doc.listingBegin(isListingNumber(engine.listingMode)) > 0;
        return st;
    }

    /**
     * @return boolean
     */
    public boolean listingEnd() {
        boolean st = false;
        // The number flag is read from the same engine that listingStart configured. This assumes
        // every push made inside the listing has been popped again.
        if (isListing()) st = doc.listingEnd(isListingNumber(engine.listingMode)) > 0;
        engine.epListingEnd(0);
        pop();
        return st;
    }

    /**
     * @param n int
     * @return boolean
     */
    public boolean listingItemStart(int n) {
        boolean st1 = false;
        if (isListing()) st1 = doc.listingItemBegin("" + n) > 0;
        return st1;
    }

    /**
     * @param n int
     * @return boolean
     */
    public boolean listingItemEnd(int n) {
        boolean st1 = false;
        if (isListing()) st1 = doc.listingItemEnd("" + n) > 0;
        return st1;
    }

    /**
     * @param l String
     * @param obj EdbObject
     * @param t String
     * @param r String
     * @return boolean
     */
    public boolean print(String l, EdbObject obj, String t, String r) {
        // The prefix is appended to the document before the body. If the body fails, it is reset
        // so that only the substitute r appears.
        doc.appendPrefix(l);
        boolean st = engine.epPrint(obj);
        if (st)
            puts(t);
        else {
            doc.resetPrefix();
            st = puts(r);
        }
        return st;
    }

    /**
     * @param obj EdbObject
     * @return boolean
     */
    public boolean print(EdbObject obj) {
        return engine.epPrint(obj);
    }

    /**
     * @param table EdbTable
     * @return boolean
     */
    public boolean print(EdbTable table) {
        return engine.epPrint(table);
    }

    /* print for EdbTuple  {{{ */
    /* ------------------------------------------------------- */
    /**
     * @param l String
     * @param tuple EdbTuple
     * @param t String
     * @param r String
     * @return boolean
     */
    public boolean print(String l, EdbTuple tuple, String t, String r) {
        // A tuple that has a valid mapping target is mapped before printing, so XN and module
        // lookup act on the mapped content.
        if (tuple.maptoIsValid() && ! tuple.isMapped()) {
            tuple.mapping(phantomListener);
        }
        // The first push selects the module registered for this tuple's XN. The inner push()/pop()
        // at 677/686 wraps the body so that setListingMode(0) affects only nested output, and
        // prefix and postfix still see the outer listing mode.
        int no = ++engine.listingNo;
        push(engine.getPrintModule(engine.getStyle(), tuple.getXN()));
        doc.appendPrefix(l);
        // The language is decided per tuple only while it is LANG_Auto. setLanguage writes to the
        // pushed engine, so the choice is undone by the matching pop().
        if (languageIsAuto()) setLanguage(engine.epDecideLanguage(tuple));
        // listingNo is stored on the engine. It is pre-incremented on the listing engine before
        // the push above, so items are numbered from 1 after listingStart resets it to 0; for
        // example, three tuples print items 1, 2 and 3.
        boolean st1 = listingItemStart(no);
        if (isListingPrefix()) engine.epPrintPrefix(tuple);
        push();
        setListingMode(0);
        boolean st = engine.overrides("epCreate", EdbTuple.class) ? print(engine.epCreate(tuple)) : engine.epPrint(tuple);
        if (st)
            puts(t);
        else {
            doc.resetPrefix();
            st = puts(r);
        }
        pop();
        if (isListingPostfix()) engine.epPrintPostfix(tuple);
        boolean st2 = listingItemEnd(no);
        pop();
        // The result is true if the body, the substitute, or either listing item marker produced
        // output.
        return st || st1 || st2;
    }

    /**
     * @param tuple EdbTuple
     * @return boolean
     */
    public boolean print(EdbTuple tuple) {
        return print(null, tuple, null, null);
    }
    /* print for EdbTuple }}} */

    /**
     * @param l String
     * @param ee EdbEID
     * @param t String
     * @param r String
     * @return boolean
     */
    public boolean print(String l, EdbEID ee, String t, String r) {
        int eid = ee.get();
        EdbObject obj = null;
        // A phantom that has not loaded yet prints a loading marker wrapped in l and t instead of
        // its content. A missing object falls back to the substitute r.
        if (phantomListener != null) {
            obj = edb.getPhantom(eid, phantomListener);
        } else {
            obj = edb.getObject(eid);
        }
        if (obj == null) {
            return puts(r);
        } else {
            if (obj.isPhantom()) {
                return puts((l != null ? l : "") + "(loading...)" + (t != null ? t : ""));
            } else {
                return print(l, obj, t, r);
            }
        }
    }

    /**
     * @param ee EdbEID
     * @return boolean
     */
    public boolean print(EdbEID ee) {
        return print(null, ee, null, null);
    }

    /**
     * @param cs EdbDoc.Content (文書要素)
     * @return boolean
     */
    public boolean print(EdbDoc.Content... cs) {
        return doc.print(cs) > 0;
    }

    /* document elements {{{ */
    /* ------------------------------------------------------- */
    /**
     * Runs the printing into a new document and returns what it wrote, as raw text of the
     * document's markup. Only the engines of markup text (HTML, TeX, XML) write their output as
     * text; for the others (PLAIN, RTF, DOCX, USS ...) the output is taken as plain text.
     *
     * @param printing printing into this EdbPrint
     * @return EdbDoc.RawText
     */
    EdbDoc.RawText capture(BooleanSupplier printing) {
        EdbDoc d = doc;
        String dml = d.getDML();
        if (dml.equals(EdbDoc.DocML_HTML) || dml.equals(EdbDoc.DocML_TeX) || dml.equals(EdbDoc.DocML_XML))
            doc = EdbDoc.getInstance(edb, d.getEngine().getClass());
        else
            doc = EdbDoc.getInstance(edb, EdbDoc.DocML_PLAIN);
        try {
            printing.getAsBoolean();
            return new EdbDoc.RawText(doc.getString());
        } finally {
            doc = d;
        }
    }

    /**
     * @param c EdbDoc.Content
     * @return the markup of c (null for null)
     */
    private String dmlText(EdbDoc.Content c) {
        return (c == null) ? null : capture(() -> print(c)).getText().toString();
    }

    /**
     * Turns the document elements given to a TCPrint (and its children) into markup.
     */
    private void resolveContents(TCPrint tcp) {
        if (tcp.contents != null) {
            tcp.prefix = dmlText(tcp.contents[0]);
            tcp.dprefix = dmlText(tcp.contents[1]);
            tcp.dpostfix = dmlText(tcp.contents[2]);
            tcp.postfix = dmlText(tcp.contents[3]);
            tcp.substitute = dmlText(tcp.contents[4]);
            tcp.contents = null;
        }
        if (tcp.children != null) {
            for (TCPrint c : tcp.children) if (c != null) resolveContents(c);
        }
    }

    /**
     * @param tuple EdbTuple
     * @return document element of the tuple
     */
    public EdbDoc.Content createContent(EdbTuple tuple) { return capture(() -> print(tuple)); }
    /**
     * @param tuple EdbTuple
     * @param xn String
     * @return document element of the item xn of the tuple
     */
    public EdbDoc.Content createContent(EdbTuple tuple, String xn) { return capture(() -> print(tuple, xn)); }
    /**
     * @param tc EdbTC
     * @return document element of the tuple component
     */
    public EdbDoc.Content createContent(EdbTC tc) { return capture(() -> print(tc)); }
    /**
     * @param eh EID holder
     * @return document element of the object of the EID
     */
    public EdbDoc.Content createContent(EdbEIDHolder eh) { return capture(() -> print(eh.eid())); }
    /**
     * @param tcp TCPrint
     * @return document element of the tuple component
     */
    public EdbDoc.Content createContent(TCPrint tcp) { return capture(() -> print(tcp)); }
    /**
     * @return document element, as print(EdbTuple, String, String, String, String, String, String, int)
     */
    public EdbDoc.Content createContent(EdbTuple tuple, String l1, String l2, String xn, String t2, String t1, String r, int alert) {
        return createContent(new TCPrint(tuple, l1, l2, xn, t2, t1, r, alert));
    }
    /**
     * @return document element, with document elements as the prefixes and postfixes
     */
    public EdbDoc.Content createContent(EdbTuple tuple, EdbDoc.Content l1, EdbDoc.Content l2, String xn, EdbDoc.Content t2, EdbDoc.Content t1, EdbDoc.Content r, int alert) {
        return createContent(new TCPrint(tuple, l1, l2, xn, t2, t1, r, alert));
    }
    /**
     * @return document element of the item xn under the datum p
     */
    public EdbDoc.Content createContent(EdbTuple tuple, EdbDatum p, EdbDoc.Content l1, EdbDoc.Content l2, String xn, EdbDoc.Content t2, EdbDoc.Content t1, EdbDoc.Content r, int alert) {
        return createContent(new TCPrint(tuple, p, l1, l2, xn, (TCPrint[])null, t2, t1, r, alert));
    }

    /**
     * @param text EdbDoc.Text
     * @return the text in the warning color (when colors are used)
     */
    public EdbDoc.Content createWarning(EdbDoc.Text text) {
        return usingColor ? text.fgc(EP_WARNING_FGC) : text;
    }

    /**
     * Starts a table (its head or body follow).
     * @param rows number of rows (0: not given)
     * @param cols number of columns (0: not given)
     * @return boolean
     */
    public boolean tableStart(int rows, int cols) {
        doc.getEngine().engineContainerBegin(EdbDoc.createTable());
        return true;
    }
    /**
     * @return boolean
     */
    public boolean tableEnd() {
        doc.getEngine().engineContainerEnd(EdbDoc.createTable());
        return true;
    }
    /**
     * @return boolean
     */
    public boolean tableBodyStart() {
        doc.getEngine().engineContainerBegin(EdbDoc.createTableBody());
        return true;
    }
    /**
     * @return boolean
     */
    public boolean tableBodyEnd() {
        doc.getEngine().engineContainerEnd(EdbDoc.createTableBody());
        return true;
    }
    /* document elements }}} */

    /* print for EdbTC {{{ */
    /* ------------------------------------------------------- */
    /**
     * @param tuple EdbTuple
     * @param xn String
     * @return boolean
     */
    public boolean print(EdbTuple tuple, String xn){
        // A column missing from the tuple produces a warning, which is shown only when alerts are
        // enabled.
        EdbTC tc = tuple.seek(xn);
        if (tc != null) {
            return print(tc);
        } else {
            return putWarning(tuple.getTable(), xn);
        }
    }


    /**
     * print parameters for a TC
     */
    public static class TCPrint {
        EdbTuple tuple;
        EdbDatum parent;
        EdbTC tc;
        String prefix;
        String dprefix;
        String xn;
        String dpostfix;
        String postfix;
        String substitute;
        TCPrint[] children;
        int alert;
        boolean AND;
        boolean bold;
        boolean italic;
        /**
         * Document elements given for prefix, dprefix, dpostfix, postfix and substitute; turned
         * into markup when printed.
         */
        EdbDoc.Content[] contents;

        /**
         * constructor with document elements
         *
         * @param t EdbTuple
         * @param p EdbDatum
         * @param l1 EdbDoc.Content
         * @param l2 EdbDoc.Content
         * @param xn String
         * @param ch TCPrint[]
         * @param t2 EdbDoc.Content
         * @param t1 EdbDoc.Content
         * @param r EdbDoc.Content
         * @param alert int
         */
        public TCPrint(EdbTuple t, EdbDatum p, EdbDoc.Content l1, EdbDoc.Content l2, String xn, TCPrint[] ch, EdbDoc.Content t2, EdbDoc.Content t1, EdbDoc.Content r, int alert) {
            this(t, p, (String)null, (String)null, xn, ch, (String)null, (String)null, (String)null, alert);
            contents = new EdbDoc.Content[] {l1, l2, t2, t1, r};
        }

        /**
         * constructor with document elements
         *
         * @param t EdbTuple
         * @param l1 EdbDoc.Content
         * @param l2 EdbDoc.Content
         * @param xn String
         * @param t2 EdbDoc.Content
         * @param t1 EdbDoc.Content
         * @param r EdbDoc.Content
         * @param alert int
         */
        public TCPrint(EdbTuple t, EdbDoc.Content l1, EdbDoc.Content l2, String xn, EdbDoc.Content t2, EdbDoc.Content t1, EdbDoc.Content r, int alert) {
            this(t, null, l1, l2, xn, (TCPrint[])null, t2, t1, r, alert);
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param p EdbDatum
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param ch TCPrint[]
         * @param t2 String
         * @param t1 String
         * @param r String
         * @param alert int
         */
        public TCPrint(EdbTuple t, EdbDatum p, String l1, String l2, String xn, TCPrint[] ch, String t2, String t1, String r, int alert) {
            // The l1/t1 values are the outer prefix and postfix around the whole TC, while l2/t2
            // are stored separately as the per-datum prefix and postfix.
            tuple = t; parent = p; prefix = l1; dprefix = l2;
            this.xn = xn; children = ch;
            dpostfix = t2;
            postfix = t1; substitute = r;
            this.alert = alert;
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param p EdbDatum
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param ch TCPrint
         * @param t2 String
         * @param t1 String
         * @param r String
         * @param alert int
         */
        public TCPrint(EdbTuple t, EdbDatum p, String l1, String l2, String xn, TCPrint ch, String t2, String t1, String r, int alert) {
            // A single child is wrapped in a one-element array; a null child becomes an array
            // holding null rather than a null array.
            this(t, p, l1, l2, xn, new TCPrint[] {ch}, t2, t1, r, alert);
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param p EdbDatum
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param ch TCPrint
         * @param t2 String
         * @param t1 String
         * @param alert int
         */
        public TCPrint(EdbTuple t, EdbDatum p, String l1, String l2, String xn, TCPrint ch, String t2, String t1, int alert) {
            this(t, p, l1, l2, xn, new TCPrint[] {ch}, t2, t1, null, alert);
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param p EdbDatum
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param t2 String
         * @param t1 String
         * @param r String
         * @param alert int
         */
        public TCPrint(EdbTuple t, EdbDatum p, String l1, String l2, String xn, String t2, String t1, String r, int alert) {
            this(t, p, l1, l2, xn, (TCPrint[])null, t2, t1, r, alert);
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param p EdbDatum
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param t2 String
         * @param t1 String
         * @param r String
         */
        public TCPrint(EdbTuple t, EdbDatum p, String l1, String l2, String xn, String t2, String t1, String r) {
            this(t, p, l1, l2, xn, (TCPrint[])null, t2, t1, r, 0);
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param p EdbDatum
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param t2 String
         * @param t1 String
         * @param alert int
         */
        public TCPrint(EdbTuple t, EdbDatum p, String l1, String l2, String xn, String t2, String t1, int alert) {
            this(t, p, l1, l2, xn, (TCPrint[])null, t2, t1, null, alert);
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param ch TCPrint[]
         * @param t2 String
         * @param t1 String
         * @param r String
         * @param alert int
         */
        public TCPrint(EdbTuple t, String l1, String l2, String xn, TCPrint[] ch, String t2, String t1, String r, int alert) {
            this(t, null, l1, l2, xn, ch, t2, t1, r, alert);
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param ch TCPrint
         * @param t2 String
         * @param t1 String
         * @param r String
         * @param alert int
         */
        public TCPrint(EdbTuple t, String l1, String l2, String xn, TCPrint ch, String t2, String t1, String r, int alert) {
            this(t, null, l1, l2, xn, new TCPrint[] {ch}, t2, t1, r, alert);
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param ch TCPrint[]
         * @param t2 String
         * @param t1 String
         * @param alert int
         */
        public TCPrint(EdbTuple t, String l1, String l2, String xn, TCPrint[] ch, String t2, String t1, int alert) {
            this(t, null, l1, l2, xn, ch, t2, t1, null, alert);
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param ch TCPrint
         * @param t2 String
         * @param t1 String
         * @param alert int
         */
        public TCPrint(EdbTuple t, String l1, String l2, String xn, TCPrint ch, String t2, String t1, int alert) {
            this(t, null, l1, l2, xn, new TCPrint[] {ch}, t2, t1, null, alert);
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param t2 String
         * @param t1 String
         * @param r String
         * @param alert int
         */
        public TCPrint(EdbTuple t, String l1, String l2, String xn, String t2, String t1, String r, int alert) {
            this(t, null, l1, l2, xn, (TCPrint[])null, t2, t1, r, alert);
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param t2 String
         * @param t1 String
         * @param alert int
         */
        public TCPrint(EdbTuple t, String l1, String l2, String xn, String t2, String t1, int alert) {
            this(t, null, l1, l2, xn, (TCPrint[])null, t2, t1, null, alert);
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param ch TCPrint[]
         * @param t2 String
         * @param t1 String
         * @param r String
         */
        public TCPrint(EdbTuple t, String l1, String l2, String xn, TCPrint[] ch, String t2, String t1, String r) {
            this(t, null, l1, l2, xn, ch, t2, t1, r, 0);
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param ch TCPrint
         * @param t2 String
         * @param t1 String
         * @param r String
         */
        public TCPrint(EdbTuple t, String l1, String l2, String xn, TCPrint ch, String t2, String t1, String r) {
            this(t, null, l1, l2, xn, new TCPrint[] {ch}, t2, t1, r, 0);
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param ch TCPrint[]
         * @param t2 String
         * @param t1 String
         */
        public TCPrint(EdbTuple t, String l1, String l2, String xn, TCPrint[] ch, String t2, String t1) {
            this(t, null, l1, l2, xn, ch, t2, t1, null, 0);
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param ch TCPrint
         * @param t2 String
         * @param t1 String
         */
        public TCPrint(EdbTuple t, String l1, String l2, String xn, TCPrint ch, String t2, String t1) {
            this(t, null, l1, l2, xn, new TCPrint[] {ch}, t2, t1, null, 0);
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param t2 String
         * @param t1 String
         * @param r String
         */
        public TCPrint(EdbTuple t, String l1, String l2, String xn, String t2, String t1, String r) {
            this(t, null, l1, l2, xn, (TCPrint[])null, t2, t1, r, 0);
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param t2 String
         * @param t1 String
         */
        public TCPrint(EdbTuple t, String l1, String l2, String xn, String t2, String t1) {
            this(t, null, l1, l2, xn, (TCPrint[])null, t2, t1, null, 0);
        }

        /**
         * constructor
         *
         * @param t EdbTuple
         * @param p EdbDatum
         * @param l1 String
         * @param l2 String
         * @param xn String
         * @param t2 String
         * @param t1 String
         */
        public TCPrint(EdbTuple t, EdbDatum p, String l1, String l2, String xn, String t2, String t1) {
            this(t, p, l1, l2, xn, (TCPrint[])null, t2, t1, null, 0);
        }

        /**
         * constructor
         *
         * @param l1 String
         * @param l2 String
         * @param tc EdbTC
         * @param ch TCPrint[]
         * @param t2 String
         * @param t1 String
         * @param r String
         * @param alert int
         */
        public TCPrint(String l1, String l2, EdbTC tc, TCPrint[] ch, String t2, String t1, String r, int alert) {
            // A null tc leaves tuple, parent and xn unset. print(TCPrint) then skips the TC lookup
            // and relies on the substitute or returns false.
            if (tc != null) {
                tuple = tc.getTuple();
                parent = tc.getParentDatum();
                xn = tc.getXN();
            }
            prefix = l1; dprefix = l2;
            this.tc = tc;
            children = ch;
            dpostfix = t2;
            postfix = t1; substitute = r;
            this.alert = alert;
        }

        /**
         * constructor
         *
         * @param l1 String
         * @param l2 String
         * @param tc EdbTC
         * @param ch TCPrint[]
         * @param t2 String
         * @param t1 String
         * @param alert int
         */
        public TCPrint(String l1, String l2, EdbTC tc, TCPrint[] ch, String t2, String t1, int alert) {
            this(l1, l2, tc, ch, t2, t1, null, alert);
        }

        /**
         * constructor
         *
         * @param l1 String
         * @param l2 String
         * @param tc EdbTC
         * @param t2 String
         * @param t1 String
         * @param r String
         * @param alert int
         */
        public TCPrint(String l1, String l2, EdbTC tc, String t2, String t1, String r, int alert) {
            this(l1, l2, tc, (TCPrint[])null, t2, t1, r, alert);
        }

        /**
         * constructor
         *
         * @param l1 String
         * @param l2 String
         * @param tc EdbTC
         * @param t2 String
         * @param t1 String
         * @param alert int
         */
        public TCPrint(String l1, String l2, EdbTC tc, String t2, String t1, int alert) {
            this(l1, l2, tc, (TCPrint[])null, t2, t1, null, alert);
        }

        /**
         * setter method
         *
         * @param a boolean
         */
        public void setAND(boolean a) { AND = a; }
        /**
         * getter method
         *
         * @return boolean
         */
        public boolean getAND() { return AND; }

        /**
         * setter method
         *
         * @param b boolean
         */
        public void setBold(boolean b) { bold = b; }

        /**
         * getter method
         *
         * @return boolean
         */
        public boolean isBold() { return bold; }

        /**
         * setter method
         *
         * @param b boolean
         */
        public void setItalic(boolean b) { italic = b; }
        /**
         * getter method
         *
         * @return boolean
         */
        public boolean isItalic() { return italic; }
    }

    /**
     * general flexible method
     *
     * @param tcp TCPrint
     * @return boolean
     */
    public boolean print(TCPrint tcp) {
        resolveContents(tcp);
        // A TCPrint built from a tuple and xn resolves its TC lazily here, and the result is
        // cached in tcp.tc so later prints of the same object skip the seek.
        if (tcp.tc == null && tcp.tuple != null) {
            tcp.tc = tcp.tuple.seek(tcp.parent, tcp.xn);
        }
        if (EdbTC.isUsable(tcp.tc)) {
            push(engine.getPrintModule(engine.getStyle(), tcp.tc.getTuple().getXN(), tcp.tc.getXN()));
            boolean st = engine.epPrint(tcp);
            pop();
            // Fallback order: engine output, then the substitute text, then an alert or warning
            // notice if one was requested and alerts are enabled. Otherwise nothing is printed and
            // the method returns false.
            if (st) return st;
        }
        if (tcp.substitute != null) {
            return puts(tcp.substitute);
        }
        else if (tcp.alert != 0 && doPrintAlert) {
            // This path dereferences tcp.tuple, so an alert-only TCPrint built from an EdbTC
            // requires that TC to be non-null.
            puts(tcp.prefix);
            putNotice(tcp.tuple.getTable(), tcp.parent, tcp.xn, tcp.alert);
            puts(tcp.postfix);
            return true;
        }
        return false;
    }

    /**
     * general method
     *
     * @param tuple EdbTuple
     * @param p EdbDatum
     * @param l1 String
     * @param l2 String
     * @param xn String
     * @param ch TCPrint[]
     * @param t2 String
     * @param t1 String
     * @param r String
     * @param alert int
     * @return boolean
     */
    public boolean print(EdbTuple tuple, EdbDatum p, String l1, String l2, String xn, TCPrint[] ch, String t2, String t1, String r, int alert) {
        return print(new TCPrint(tuple, p, l1, l2, xn, ch, t2, t1, r, alert));
    }
    /**
     * general method
     *
     * @param tuple EdbTuple
     * @param p EdbDatum
     * @param l1 String
     * @param l2 String
     * @param xn String
     * @param ch TCPrint
     * @param t2 String
     * @param t1 String
     * @param r String
     * @param alert int
     * @return boolean
     */
    public boolean print(EdbTuple tuple, EdbDatum p, String l1, String l2, String xn, TCPrint ch, String t2, String t1, String r, int alert) {
        return print(new TCPrint(tuple, p, l1, l2, xn, ch, t2, t1, r, alert));
    }

    /**
     * general method
     *
     * @param tuple EdbTuple
     * @param p EdbDatum
     * @param l1 String
     * @param l2 String
     * @param xn String
     * @param ch TCPrint
     * @param t2 String
     * @param t1 String
     * @param alert int
     * @return boolean
     */
    public boolean print(EdbTuple tuple, EdbDatum p, String l1, String l2, String xn, TCPrint ch, String t2, String t1, int alert) {
        return print(new TCPrint(tuple, p, l1, l2, xn, ch, t2, t1, alert));
    }

    /**
     * general method
     *
     * @param tuple EdbTuple
     * @param l1 String
     * @param l2 String
     * @param xn String
     * @param ch TCPrint
     * @param t2 String
     * @param t1 String
     * @param alert int
     * @return boolean
     */
    public boolean print(EdbTuple tuple, String l1, String l2, String xn, TCPrint ch, String t2, String t1, int alert) {
        return print(new TCPrint(tuple, l1, l2, xn, ch, t2, t1, alert));
    }
    /**
     * general method
     *
     * @param tuple EdbTuple
     * @param p EdbDatum
     * @param l1 String
     * @param l2 String
     * @param xn String
     * @param t2 String
     * @param t1 String
     * @param r String
     * @param alert int
     * @return boolean
     */
    public boolean print(EdbTuple tuple, EdbDatum p, String l1, String l2, String xn, String t2, String t1, String r, int alert) {
        return print(new TCPrint(tuple, p, l1, l2, xn, t2, t1, r, alert));
    }
    /**
     * general method
     *
     * @param tuple EdbTuple
     * @param p EdbDatum
     * @param l1 String
     * @param l2 String
     * @param xn String
     * @param t2 String
     * @param t1 String
     * @param alert int
     * @return boolean
     */
    public boolean print(EdbTuple tuple, EdbDatum p, String l1, String l2, String xn, String t2, String t1, int alert) {
        return print(new TCPrint(tuple, p, l1, l2, xn, t2, t1, alert));
    }

    /**
     * general method
     *
     * @param tuple EdbTuple
     * @param l1 String
     * @param l2 String
     * @param xn String
     * @param t2 String
     * @param t1 String
     * @param r String
     * @param alert int
     * @return boolean
     */
    public boolean print(EdbTuple tuple, String l1, String l2, String xn, String t2, String t1, String r, int alert) {
        return print(new TCPrint(tuple, l1, l2, xn, t2, t1, r, alert));
    }
    /**
     * general method
     *
     * @param tuple EdbTuple
     * @param l1 String
     * @param l2 String
     * @param xn String
     * @param t2 String
     * @param t1 String
     * @param r String
     * @return boolean
     */
    public boolean print(EdbTuple tuple, String l1, String l2, String xn, String t2, String t1, String r) {
        return print(new TCPrint(tuple, l1, l2, xn, t2, t1, r, 0));
    }
    /**
     * general method
     *
     * @param tuple EdbTuple
     * @param l1 String
     * @param l2 String
     * @param xn String
     * @param t2 String
     * @param t1 String
     * @param alert int
     * @return boolean
     */
    public boolean print(EdbTuple tuple, String l1, String l2, String xn, String t2, String t1, int alert) {
        return print(new TCPrint(tuple, l1, l2, xn, t2, t1, alert));
    }

    /**
     * general method
     *
     * @param l1 String
     * @param l2 String
     * @param tc EdbTC
     * @param ch TCPrint[]
     * @param t2 String
     * @param t1 String
     * @param r String
     * @param alert int
     * @return boolean
     */
    public boolean print(String l1, String l2, EdbTC tc, TCPrint[] ch, String t2, String t1, String r, int alert) {
        return print(new TCPrint(l1, l2, tc, ch, t2, t1, r, alert));
    }

    /**
     * @param tc EdbTC
     * @return boolean
     */
    public boolean print(EdbTC tc) {
        // Each TC is printed with the module chosen by tuple XN and TC XN. The pop() runs after
        // epPrint returns, so an exception from epPrint would leave the stack unbalanced.
        push(engine.getPrintModule(engine.getStyle(), tc.getTuple().getXN(), tc.getXN()));
        boolean st = engine.overrides("epCreate", EdbTC.class) ? print(engine.epCreate(tc)) : engine.epPrint(tc);
        pop();
        return st;
    }
    /* print for EdbTC }}} */

    /**
     * print parameters for a datum
     */
    public static class DPrint {
        EdbDatum datum;
        String prefix;
        String postfix;
        String substitute;
        int alert;
        TCPrint[] children;
        boolean bold;
        boolean italic;
        boolean eoi;

        /**
         * constructor
         *
         * @param l String
         * @param d EdbDatum
         * @param ch TCPrint[]
         * @param t String
         * @param r String
         * @param a int
         */
        public DPrint(String l, EdbDatum d, TCPrint[] ch, String t, String r, int a) {
            prefix = l; datum = d;
            children = ch;
            postfix = t; substitute = r;
            alert = a;
        }

        /**
         * constructor
         *
         * @param l String
         * @param d EdbDatum
         * @param ch TCPrint[]
         * @param t String
         * @param a int
         */
        public DPrint(String l, EdbDatum d, TCPrint[] ch, String t, int a) {
            this(l, d, ch, t, null, a);
        }

        /**
         * constructor
         *
         * @param l String
         * @param d EdbDatum
         * @param ch TCPrint[]
         * @param t String
         * @param r String
         */
        public DPrint(String l, EdbDatum d, TCPrint[] ch, String t, String r) {
            this(l, d, ch, t, r, 0);
        }

        /**
         * constructor
         *
         * @param l String
         * @param d EdbDatum
         * @param ch TCPrint[]
         * @param t String
         */
        public DPrint(String l, EdbDatum d, TCPrint[] ch, String t) {
            this(l, d, ch, t, null, 0);
        }

        /**
         * constructor
         *
         * @param l String
         * @param d EdbDatum
         * @param ch TCPrint
         * @param t String
         * @param a int
         */
        public DPrint(String l, EdbDatum d, TCPrint ch, String t, int a) {
            this(l, d, new TCPrint[] {ch}, t, null, a);
        }

        /**
         * constructor
         *
         * @param l String
         * @param d EdbDatum
         * @param ch TCPrint
         * @param t String
         * @param r String
         */
        public DPrint(String l, EdbDatum d, TCPrint ch, String t, String r) {
            this(l, d, new TCPrint[] {ch}, t, r, 0);
        }

        /**
         * constructor
         *
         * @param l String
         * @param d EdbDatum
         * @param ch TCPrint
         * @param t String
         */
        public DPrint(String l, EdbDatum d, TCPrint ch, String t) {
            this(l, d, new TCPrint[] {ch}, t, null, 0);
        }

        /**
         * constructor
         *
         * @param l String
         * @param d EdbDatum
         * @param t String
         * @param a int
         */
        public DPrint(String l, EdbDatum d, String t, int a) {
            this(l, d, (TCPrint[])null, t, null, a);
        }

        /**
         * constructor
         *
         * @param l String
         * @param d EdbDatum
         * @param t String
         * @param r String
         */
        public DPrint(String l, EdbDatum d, String t, String r) {
            this(l, d, (TCPrint[])null, t, r, 0);
        }

        /**
         * constructor
         *
         * @param l String
         * @param d EdbDatum
         * @param t String
         */
        public DPrint(String l, EdbDatum d, String t) {
            this(l, d, (TCPrint[])null, t, null, 0);
        }

        /**
         * setter / getter method
         *
         * @param b boolean
         */
        public void setBold(boolean b) { bold = b; }

        /**
         * setter / getter method
         *
         * @return boolean
         */
        public boolean isBold() { return bold; }

        /**
         * setter / getter method
         *
         * @param b boolean
         */
        public void setItalic(boolean b) { italic = b; };
        /**
         * setter / getter method
         *
         * @return boolean
         */
        public boolean isItalic() { return italic; }
    }

    /**
     * General (abstract) method
     *
     * @param dp DPrint
     * @return boolean
     */
    public boolean print(DPrint dp) {
        boolean st = false;
        if (EdbDatum.isUsable(dp.datum)) {
            // The EOI rule: a datum with a valid EID counts as EOI when ca_eoi is null (every EID
            // qualifies) or when the catalogue contains its EID. An empty catalogue from clearEOI
            // matches nothing.
            dp.eoi = false;
            if (dp.datum != null && dp.datum.EIDisValid()) {
                if (ca_eoi == null || ca_eoi.lookup(dp.datum.getEID()) != null)
                    dp.eoi = true;
            }
            st = engine.epPrint(dp);
            if (st) return st;
        }
        if (dp.substitute != null) {
            return puts(dp.substitute);
        }
        else if (dp.alert != 0 && doPrintAlert) {
            puts(dp.prefix);
            // With no datum, no column name is known, so a placeholder is printed at the requested
            // level.
            if (dp.datum != null)
                putNotice(dp.datum.getTuple().getTable(), null, dp.datum.getXN(), dp.alert);
            else {
                if (dp.alert == EP_ALERT) putAlert("(???)");
                else if (dp.alert == EP_WARNING) putWarning("(???)");
            }
            puts(dp.postfix);
            return true;
        }
        return false;
    }

    /* print for EdbDatum {{{ */
    /* ------------------------------------------------------- */
    /**
     * Prints a datum, as EOI when its EID is in the EOI catalogue.
     *
     * @param datum EdbDatum
     * @return boolean : OK
     */
    public boolean print(EdbDatum datum) {
        // This uses the same EOI rule as print(DPrint). The prefix and postfix are printed whether
        // or not the body succeeds, and only the body's result is returned.
        boolean st = false;
        boolean eoi = false;
        if (datum != null && datum.EIDisValid()) {
            if (ca_eoi == null || ca_eoi.lookup(datum.getEID()) != null) eoi = true;
        }
        engine.epPrintPrefix(datum);
        st  = (eoi)? engine.epPrintEOI(datum): engine.overrides("epCreate", EdbDatum.class) ? print(engine.epCreate(datum)) : engine.epPrint(datum);
        engine.epPrintPostfix(datum);
        return st;
    }

    /**
     * Prints the value of a datum.
     *
     * @param l String
     * @param datum EdbDatum
     * @param t String
     * @param r String
     * @return boolean : OK
     */
    public boolean printValue(String l, EdbDatum datum, String t, String r) {
        // Module lookup goes from most to least specific: style, tuple XN, datum XN and type name.
        // This push is balanced by the pop() at the end of the method.
        push(engine.getPrintModule(engine.getStyle(),
                datum.getTuple().getXN(),
                datum.getXN(),
                datum.getTypeName()));
        boolean st = false;
        // getTuple() and getColumn() are called before the usability check, so datum must be
        // non-null.
        EdbColumn ci = datum.getColumn();
        // Dispatch is by column kind: person names, page numbers and patent numbers have dedicated
        // engine methods. Any usable datum reports true even if the engine printed nothing, so l
        // and t are always written for it.
        if (EdbDatum.isUsable(datum)) {
            puts(l);
            if (ci.isPersonname()) st = engine.epPrintPersonName(datum);
            else if (ci.isPagenumber()) st = engine.epPrintPageNumber(datum);
            else if (ci.isPatentnumber()) st = engine.epPrintPatentNumber(datum);
            else st = engine.epPrintValue(datum);
            puts(t);
            st = true;
        } else {
            // For an unusable datum, the surrounding l and t are printed only when a valid
            // substitute r is present. Otherwise nothing is written and false is returned.
            if (EdbText.isValid(r)) {
                puts(l);
                st = puts(r);
                puts(t);
            }
        }
        pop();
        return st;
    }

    /**
     * Prints the value of a datum.
     *
     * @param l String
     * @param datum EdbDatum
     * @param t String
     * @return boolean : OK
     */
    public boolean printValue(String l, EdbDatum datum, String t) {
        return printValue(l, datum, t, null);
    }

    /**
     * Prints the value of a datum.
     *
     * @param datum EdbDatum
     * @return boolean : OK
     */
    public boolean printValue(EdbDatum datum) {
        push(engine.getPrintModule(engine.getStyle(),
                datum.getTuple().getXN(),
                datum.getXN(),
                datum.getTypeName()));
        boolean st = false;
        EdbColumn ci = datum.getColumn();
        if (EdbDatum.isUsable(datum)) {
            if (ci.isPersonname()) st = engine.epPrintPersonName(datum);
            else if (ci.isPagenumber()) st = engine.epPrintPageNumber(datum);
            else if (ci.isPatentnumber()) st = engine.epPrintPatentNumber(datum);
            else st = engine.epPrintValue(datum);
            st = true;
        }
        pop();
        return st;
    }
    /* print for EdbDatum }}} */

    /**
     * Pushes a new engine of the given class (or of the current engine's class when null).
     *
     * @param spi Class
     */
    public void push(Class spi){
        // Engines form a linked stack through the p field; the new engine links back to the
        // current one so pop() can restore it. If the class cannot be instantiated, the stack is
        // left unchanged, so the matching pop() removes the caller's engine instead.
        EdbPrintSpi e = engine;
        EdbPrintSpi ne = null;
        if (spi == null) spi = e.getClass();
        try {
            ne = (EdbPrintSpi)spi.newInstance();
        } catch (InstantiationException ex) {
            edb.traceAlert(ex);
        } catch (IllegalAccessException ex) {
            edb.traceAlert(ex);
        }
        if (ne == null) {
            edb.traceAlert("EdbPrint : push : " + spi + " cannot be instantiated.");
        } else {
            // The order matters: p and ep are set before propagate and epInit, so the new engine
            // can read the state of the engine below it while it initializes.
            engine = ne;
            engine.p = e;
            engine.ep = this;
            engine.propagate(e);
            engine.epInit();
        }
    } /* push */

    /**
     * Pushes a duplicate of the current engine.
     */
    public void push(){
        // Unlike push(Class), this duplicates the current engine and does not call epInit.
        // Settings such as language and listingMode are carried over through duplicate() and can
        // then be changed without touching the engine below.
        EdbPrintSpi e = engine;
        engine = engine.duplicate();
        engine.p = e;
    } /* push */

    /**
     * Pushes the print module registered for the style.
     *
     * @param style String
     */
    public void push(String style) {
        // When no module is found, c is null and push(null) then pushes a fresh instance of the
        // current engine's class. The stack depth therefore stays balanced for the caller's pop().
        Class c = engine.getPrintModule(style);
        if (c == null)
            edb.traceAlert("EdbPrint : push : " + style + " is not found.");
        push(c);
    }

    /**
     * Pops the current engine.
     */
    public void pop(){
        // The bottom engine has p == null. An unbalanced pop is traced and ignored, so the bottom
        // engine always stays in place.
        if (engine.p == null) {
            edb.traceAlert("EdbPrint: pop : stack underflow");
        } else
            engine = engine.p;
    } /* pop */

    /**
     * @return boolean : true if the language is AUTO
     */
    public boolean languageIsAuto() { return engine.language == LANG_Auto; }

    /**
     * @return boolean : true if the language is ENGLISH
     */
    public boolean languageIsEnglish() { return engine.language == LANG_English; }

    /**
     * @return boolean : true unless the language is ENGLISH
     */
    public boolean languageIsJapanese() { return !languageIsEnglish(); }

    /**
     * @return int : language
     */
    public int getLanguage(){ return engine.language;}

    /**
     * @param lang int
     */
    public void setLanguage(int lang){ engine.language = lang;}

    /**
     * anytime setter
     * @param a boolean
     */
    public void setAnyTime(boolean a){engine.anytime = a;}

    /**
     * anytime getter
     * @return boolean
     */
    public boolean isAnyTime(){ return engine.anytime; }

    /**
     * @param m int
     * @return boolean : true if LISTING is set
     */
    public boolean isListing(int m) { return (m&LISTING) != 0; }

    /**
     * @param m int
     * @return boolean : true if LISTING_number is set
     */
    public boolean isListingNumber(int m) { return (m&LISTING_number) != 0; }

    /**
     * @param m int
     * @return boolean : true if LISTING_prefix is set
     */
    public boolean isListingPrefix(int m) { return (m&LISTING_prefix) != 0; }

    /**
     * @param m int
     * @return boolean : true if LISTING_postfix is set
     */
    public boolean isListingPostfix(int m) { return (m&LISTING_postfix) != 0; }

    /**
     * @return boolean
     */
    public boolean isListing() { return isListing(engine.listingMode); }
    /**
     * @return boolean
     */
    public boolean isListingNumber() { return isListingNumber(engine.listingMode); }
    /**
     * @return boolean
     */
    public boolean isListingPrefix() { return isListingPrefix(engine.listingMode); }
    /**
     * @return boolean
     */
    public boolean isListingPostfix() { return isListingPostfix(engine.listingMode); }

    /**
     * LISTING mode setter
     *
     * @param m int
     */
    public void setListingMode(int m) { engine.listingMode = m; }

    /**
     * LISTING mode getter
     * @return int
     */
    public int getListingMode() { return engine.listingMode; }


    // accessor methods for underlineEnabled
    /**
     * mutator method for underlineEnabled
     *
     * @param u boolean
     */
    public void setUnderlineEnabled(boolean u) { engine.underlineEnabled = u; }

    /**
     * @param datum EdbDatum
     * @return boolean: true:success
     */
    public boolean putEnglish(EdbDatum datum) {
        if (datum == null) return false;
        // A null datum is rejected before its type is queried; success means the type wrote at
        // least one character to the document.
        return datum.getType().docPutEnglish(doc, datum) > 0;
    }

    /**
     * @param datum EdbDatum
     * @return boolean: true:success
     */
    public boolean putJapanese(EdbDatum datum) {
        if (datum == null) return false;
        return datum.getType().docPutJapanese(doc, datum) > 0;
    }

    /**
     * @param datum EdbDatum
     * @return boolean: true:success
     */
    public boolean putPronounce(EdbDatum datum) {
        if (datum == null) return false;
        return datum.getType().docPutPronounce(doc, datum) > 0;
    }
}
