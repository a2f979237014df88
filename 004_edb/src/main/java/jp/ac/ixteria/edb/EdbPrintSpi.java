/*
 * Renders EDB tables, tuples, column contents and single data through the shared EdbPrint object
 * ep, with subclasses supplying the style-specific abstract hooks. Static registration hands style
 * names and classes to EdbPrint, while each instance keeps a table of module classes searched from
 * the most to the least specific key. Copies made by duplicate share that table until
 * putPrintModule copies it on the first write. epPrint(TCPrint) picks the data to show and wraps
 * each in a DPrint, and epPrint(DPrint) writes the prefix, styling, the datum body via the
 * subclass, nested child columns, then the postfix. The remaining helpers format person names,
 * page ranges and patent numbers for English or Japanese output, each in a TeX and a non-TeX form.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public abstract class EdbPrintSpi implements Cloneable {
    protected EdbPrint ep;
    /**
     * Registers a module class in EdbPrint's registry under a style; the overload below registers
     * it under a style plus xn key.
     */
    protected static void registerPrintSpiModule(String style,Class c)
    {EdbPrint.registerSpi(style,c);}
    protected static void registerPrintSpiModule(String style,String xn,Class c)
    {EdbPrint.registerXNSpi(style,xn,c);}
    EdbPrintSpi p=null;
    
    int language=0;
    boolean underlineEnabled=true;
    boolean anytime=false;
    protected String tcdIdx="";
    int listingMode=0;
    int listingNo=0;
    
    /**
     * Shares the same printModules table object and copies the listing, language and filtering
     * settings, so a nested printer behaves like its parent.
     */
    void propagate(EdbPrintSpi e)
    {printModules=e.printModules;
    language=e.language; tcdIdx=e.tcdIdx; listingMode=e.listingMode; listingNo=e.listingNo;
    underlineEnabled=e.underlineEnabled; anytime=e.anytime;
    }
    
    /**
     * Module classes keyed by style, xn or type names, copied on write: own_printModules tells
     * whether this instance may change the table in place.
     */
    private Hashtable printModules=null;
    private boolean own_printModules=false;
    
    /**
     * Stores a clone so that later puts never alter the caller's table; pm must not be null.
     */
    void setPrintModules(Hashtable pm)
    {printModules=(Hashtable)pm.clone();
    own_printModules=true;
    }
    /**
     * printModules must already be set through setPrintModules, propagate or putPrintModule, or
     * the lookup throws NullPointerException.
     */
    Class getPrintModule(String sty)
    {return (Class)printModules.get(sty);
    }
    Class getPrintModule(String sty,String xn0)
    {Class c;
    c=(Class)printModules.get(EdbPrint.xnModuleName(sty,xn0)); if (c!=null) return c;
    return getPrintModule(sty);
    }
    Class getPrintModule(String sty,String xn0,String xn)
    {Class c;
    c=(Class)printModules.get(EdbPrint.xnModuleName(sty,xn)); if (c!=null) return c;
    return getPrintModule(sty,xn0);
    }
    /**
     * Search order is the type module for this style, then the "*" type module, then xn, then xn0,
     * then the bare style, and the first non-null result wins.
     */
    Class getPrintModule(String sty,String xn0,String xn,String type) // Type check only here
    {Class c;
    c=(Class)printModules.get(EdbPrint.typeModuleName(sty,type)); if (c!=null) return c;
    c=(Class)printModules.get(EdbPrint.typeModuleName("*",type)); if (c!=null) return c;
    return getPrintModule(sty,xn0,xn);
    }
    /**
     * Creates the table if none exists, or clones a shared one before the first put, so that puts
     * never reach tables held by other instances.
     */
    void putPrintModule(String mn,Class c)
    {if (printModules==null) {printModules=new Hashtable(); own_printModules=true;}
    else if (!own_printModules) {printModules=(Hashtable)printModules.clone(); own_printModules=true;}
    printModules.put(mn,c);
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares printModules and clears its ownership
     * flag to force copy-on-write. Returns null after tracing if cloning fails.
     */
    public EdbPrintSpi duplicate()
    {EdbPrintSpi n=null;
    try {n=(EdbPrintSpi)clone(); n.own_printModules=false;}
    catch (CloneNotSupportedException ex){ep.getEDB().trace(ex);}
    return n;
    }

    public abstract void epInit();
    public abstract String getStyle();

    public abstract boolean epPrintStart();
    public abstract boolean epPrintEnd();

    public abstract boolean epListingStart(int no);
    public abstract boolean epListingEnd(int no);
    
    /**
     * Objects that are neither tables nor tuples print nothing and give false.
     */
    public boolean epPrint(EdbObject object)
    {if (object.isTable())
        return ep.print((EdbTable)object);
    if (object.isTuple())
        return ep.print((EdbTuple)object);
    return false;
    }
    /**
     * Language codes here follow the helpers below: 2 for Japanese, 1 for English, 0 when
     * undecided.
     */
    public int epDecideLanguage(EdbTable table) {return 2;}
    public int epDecideLanguage(EdbTuple tuple) {return 2;}
    public boolean epPrintPrefix(EdbTable table) {return false;}
    public abstract boolean epPrint(EdbTable table);
    public boolean epPrintPostfix(EdbTable table) {return false;}
    public boolean epPrintPrefix(EdbTuple tuple) {return false;}
    public abstract boolean epPrint(EdbTuple tuple);
    public boolean epPrintPostfix(EdbTuple tuple) {return false;}
    public boolean epPrint(EdbPrint.TCPrint tcp)
    {EdbTC tc=tcp.tc;
    // Without a bound column, the column is looked up by xn under tcp.parent in the tuple; if none
    // is found, nothing is printed.
    if (tc==null) tc=tcp.tuple.seek(tcp.parent,tcp.xn);
    if (tc==null) return false;
    boolean status=false;
    ArrayList<EdbDatum> list=new ArrayList<EdbDatum>();
    String prefix=tcdIdx;
    if (EdbText.isValid(prefix)) prefix=prefix+":";
    // Keeps only data valid now, unless anytime is set.
    for (Iterator iter=tc.getDatumList().iterator(); iter.hasNext(); )
        {EdbDatum datum=(EdbDatum)iter.next();
        if (anytime || datum.atPresent())
            list.add(datum);
        }
    int size=list.size();
    if (size==0) //  No datum valid at present: take all of them
        for (Iterator iter=tc.getDatumList().iterator(); iter.hasNext(); )
            {EdbDatum datum=(EdbDatum)iter.next(); list.add(datum);}
    size=list.size();
    if (size==0) return false;
    //--Tag Prefix
    if (ep.puts(tcp.prefix))
        status=true;
    int idx=0;
    for (Iterator iter=list.iterator(); iter.hasNext(); )
        {EdbDatum datum=(EdbDatum)iter.next();
            // Numbers each datum for nested printing: with tcdIdx "3" the data become "3:1",
            // "3:2", and so on.
            tcdIdx=prefix+(idx+1);
        // dprefix goes before every datum but the first. With AND set and three data, dpostfix
        // follows only the first; the English "and" then goes between the second and the last.
        // Without AND, every datum but the last gets dpostfix.
        EdbPrint.DPrint dp=new EdbPrint.DPrint((idx>0)?tcp.dprefix:null,
            datum,tcp.children,
            ((idx+1<size) && ((idx+2<size) || (!tcp.AND)))?tcp.dpostfix:null,
            null,tcp.alert
            );
        dp.setBold(tcp.isBold());
        dp.setItalic(tcp.isItalic());
        // status ends up as the result of the last datum printed, replacing the tag-prefix result.
        status=ep.print(dp);
        // Alias columns print only their first datum.
        if (tc.getColumn().isAlias()) break;
        if (tcp.AND && (idx+2==size) && ep.languageIsEnglish()) ep.putAND();
	idx++;
        }
    //--Tag Postfix
    if (ep.puts(tcp.postfix))
        status=true;
    return status;
    }
    /**
     * Empty columns print nothing. SENTENCE and PARAGRAPH columns differ from all other types only
     * in the fifth TCPrint argument: "" instead of ", ".
     */
    public boolean epPrint(EdbTC tc)
    {if (tc.isEmpty()) return false;
    EdbColumn ci=tc.getColumn();
    String tn=ci.getTypeName();
    boolean st;
    if (tn.equals("SENTENCE") || tn.equals("PARAGRAPH"))
        st=epPrint(new EdbPrint.TCPrint("","",tc,null,"","",null,0));
    else
        st=epPrint(new EdbPrint.TCPrint("","",tc,null,", ","",null,0));
    return st;
    }
    /**
     * An unusable datum prints nothing, not even its prefix. Bold and italic are closed before the
     * children are printed, so child columns come out unstyled. Each child template is rebuilt
     * with this datum's tuple and the datum itself.
     */
    public boolean epPrint(EdbPrint.DPrint dp)
    {if (!EdbDatum.isUsable(dp.datum)) return false;
    boolean st=false;
    //--Data Prefix
    ep.puts(dp.prefix);
    if (dp.isBold()) ep.boldBegin();
    if (dp.isItalic()) ep.italicBegin();
    epPrintPrefix(dp.datum);
    if (dp.eoi) st=epPrintEOI(dp.datum);
    else st=epPrint(dp.datum);
    epPrintPostfix(dp.datum);
    if (dp.isItalic()) ep.italicEnd();
    if (dp.isBold()) ep.boldEnd();
    if (dp.children!=null)
        for (int i=0; i<dp.children.length; i++)
            {EdbPrint.TCPrint t=dp.children[i];
            if (t != null)
                ep.print(new EdbPrint.TCPrint(dp.datum.getTuple(),dp.datum,t.prefix,t.dprefix,t.xn,t.children,t.dpostfix,t.postfix,t.substitute,t.alert));
                }
    //--Data Postfix
    ep.puts(dp.postfix);
    return st;
    }
    public abstract boolean epPrint(EdbDatum datum);
    /**
     * Wraps the datum in EOI markers carrying its EID, or 0 when the datum is null.
     */
    public boolean epPrintEOI(EdbDatum datum)
    {ep.eoiBegin((datum!=null)?datum.getEID():0);
    boolean st=epPrint(datum);
    ep.eoiEnd((datum!=null)?datum.getEID():0);
    return st;
    }
    public abstract boolean epPrintValue(EdbDatum datum);
    /**
     * Prints the column's prefix text in the current language, or returns false when there is no
     * column or no prefix.
     */
    public boolean epPrintPrefix(EdbColumn ci)
    {if (ci==null || (ci.prefix==null)) return false;
    return ep.textPuts
        ((ep.languageIsEnglish())?ci.prefix.english:ci.prefix.japanese);
    }
    public boolean epPrintPostfix(EdbColumn ci)
    {if (ci==null || (ci.suffix==null)) return false;
    return ep.textPuts
        ((ep.languageIsEnglish())?ci.suffix.english:ci.suffix.japanese);
    }
    public boolean epPrintPrefix(EdbDatum datum) {return false;}
    public boolean epPrintPostfix(EdbDatum datum) {return false;}
    //--Utilities
    protected int decideLanguageByDatumEID(EdbTuple tuple,String xn)
    {int lang=0;
    EdbTC tc=tuple.seek(xn);
    if (tc==null || tc.isEmpty())
        return lang;
    for (Iterator iter=tc.getDatumIterator(); iter!=null && iter.hasNext(); )
        {EdbDatum d=(EdbDatum)iter.next();
        if (d==null || (!d.EIDisValid())) continue;
        if (tuple.getEDB().languageAsJapanese(d.getEID()))
            return 2;
        return 1;
        }
    return lang;
    }
    /**
     * The first non-empty datum with usable text decides: Japanese beats English, and a datum with
     * neither is skipped.
     */
    protected int decideLanguageByDatumText(EdbTuple tuple,String xn)
    {int lang=0;
    EdbTC tc=tuple.seek(xn);
    if (tc==null || tc.isEmpty())
        return lang;
    for (Iterator iter=tc.getDatumIterator(); iter!=null && iter.hasNext(); )
        {EdbDatum d=(EdbDatum)iter.next();
        if (d==null || d.isEmpty()) continue;
        if (d.JapaneseIsUsable()) return 2;
        else if (d.EnglishIsUsable()) return 1;
        }
    return lang;
    }
    /**
     * Switches to the language in which the name exists. Falling back from English to Japanese
     * also marks the output with alert. Neither branch restores the previous language afterwards.
     */
    public boolean epPrintPersonName(EdbDatum datum)
    {boolean isTeX=ep.getDoc().isTeX();
    boolean alert=false;
    if (ep.languageIsJapanese())
        { //--JST
	if (datum.EnglishIsValid() && (!datum.JapaneseIsValid())) ep.setLanguage(1);
        }
    else
        { //--US
	if ((!datum.EnglishIsValid()) && datum.JapaneseIsValid())
            { ep.setLanguage(2); alert=true; }
        }
    if (alert) ep.alertBegin();
    if (ep.languageIsJapanese() && datum.JapaneseIsUsable())
        { //--JST: 姓／名（，）
	String ja=datum.getJapanese();
        // A leading '.' prints the rest verbatim, with no name splitting.
        if (ja.charAt(0)=='.')
            ep.textPuts(ja.substring(1));
	else
            {ja=EdbText.makeOneLine(ja.replaceAll(",", " "));
            String ss[]=ja.split(" ");
            int nfields=ss.length;
            if (isTeX) ep.puts("\\EdbSMG{"); //\EdbSMG{姓}{...}{名}
            switch (nfields)
                {case 0:
                ep.putAlert("(姓)");
                ep.puts(isTeX?"}{}{":" "); ep.putAlert("(名)");
                break;
                case 1:
                ep.textPuts(ss[0]);
                ep.puts(isTeX?"}{}{":" ");
                ep.putAlert("(名)");
                break;
                case 2:
                ep.textPuts(ss[0]);
                ep.puts(isTeX?"}{}{":" ");
                ep.textPuts(ss[1]);
                break;
                // With more than two fields, the first and last go in the outer groups and the
                // middle ones are joined with \, in TeX, or with spaces otherwise.
                default:
                ep.textPuts(ss[0]);
                if (isTeX) ep.puts("}{");
                for (int i=1; i<(nfields-1); i++)
                    {if (isTeX)
                        { if (i>1) ep.puts("\\,"); }
                    else ep.puts(" ");
                    ep.textPuts(ss[i]);
                    }
                ep.puts(isTeX?"}{":" ");
                ep.textPuts(ss[nfields-1]);
                break;
                }
            if (isTeX) ep.puts("}");
            }
        }
    else if (datum.EnglishIsValid())
        { //--US: 姓, 名 -> 名 姓
	// English output reverses the order: with "A B C" the result is "C B A", or \EdbGMS{C}{B}{A}
	// in TeX.
	String en=datum.getEnglish();
        if (en.charAt(0)=='.')
            ep.textPuts(en.substring(1));
	else
            {en=EdbText.makeOneLine(en.replaceAll(",", " "));
            String ss[]=en.split(" ");
            int nfields=ss.length;
            String s;
            switch (nfields)
                {case 0:
                if (isTeX) ep.puts("\\EdbGMS{");
                ep.putAlert("(名)");
                ep.puts(isTeX?"}{}{":" ");
                ep.putAlert("(姓)");
                if (isTeX) ep.puts("}");
                break;
                case 1:
                if (isTeX) ep.puts("\\EdbGMS{");
                ep.putAlert("(名)");
                ep.puts(isTeX?"}{}{":" ");
                ep.textPuts(ss[0]);
                if (isTeX) ep.puts("}");
                break;
                case 2:
                s=ss[1];
                if (isTeX) ep.puts("\\EdbGMS{");
                ep.textPuts(s);
                ep.puts(isTeX?"}{}{":" ");
                s=ss[0];
                // ss[0] is printed inside warning markers if it contains '.' or has fewer than two
                // characters, such as the initial "K.".
                if (s.indexOf('.')<0 && (s.length()>=2)) ep.textPuts(s);
                else {ep.warningBegin(); ep.textPuts(s); ep.warningEnd();}
                if (isTeX) ep.puts("}");
                break;
                default:
                s=ss[nfields-1];
                if (isTeX) ep.puts("\\EdbGMS{");
                ep.textPuts(s);
                if (isTeX) ep.puts("}{");
                for (int i=1; i<(nfields-1); i++)
                    {if (isTeX)
                        {if (i>1) ep.puts("\\,");}
                    else ep.puts(" ");
                    s=ss[i];
                    ep.textPuts(s);
                    }
                ep.puts(isTeX?"}{":" ");
                s=ss[0];
                if (s.indexOf('.')<0 && (s.length()>=2)) ep.textPuts(s);
                else {ep.warningBegin(); ep.textPuts(s); ep.warningEnd();}
                if (isTeX) ep.puts("}");
                break;
                }
            }
        }
    if (alert) ep.alertEnd();
    return true;
    }
    /**
     * getText2 supplies the first and last page, e.g. 15 and 24. English prints "p." when they are
     * equal and "pp." with a hyphen otherwise; Japanese appends 頁 and joins a range with 〜.
     */
    public boolean epPrintPageNumber(EdbDatum datum)
    {if (!datum.EnglishIsUsable()) return false;
    String [] s=datum.getText2();
    if (ep.getDoc().isTeX()) //\EdbPage{first}{last}
        ep.textPuts5("\\EdbPage{",s[0],"}{",s[1],"}");
    else if (ep.languageIsEnglish())
        if (s[0].equals(s[1])) ep.textPuts3("p.",s[0],""); // p. 15
        else ep.textPuts5("pp.",s[0],"-",s[1],""); // pp. 15-24
    else if (ep.languageIsJapanese())
        if (s[0].equals(s[1])) ep.textPuts3("",s[0],"頁");
        else ep.textPuts5("",s[0],"〜",s[1],"頁");
    return true;
    }
    /**
     * English prints the number as stored. Japanese adds a kind prefix chosen by xn, plus 号 only
     * for patent.number.
     */
    public boolean epPrintPatentNumber(EdbDatum datum)
    {if (!datum.EnglishIsUsable()) return false;
    if (ep.languageIsEnglish())
        ep.textPuts(datum.getEnglish());
    else if (ep.languageIsJapanese())
        {String xn=datum.getXN();
        String postfix="";
        if (xn.equals("patent.apply")) ep.puts("特願");
        else if (xn.equals("patent.disclosure")) ep.puts("特開");
        else if (xn.equals("patent.number")) {ep.puts("特許第"); postfix="号";}
        String s=datum.getEnglish();
        // A leading S, H, M or T is swapped for the matching era character; any other first
        // character is kept.
        char c=s.charAt(0);
        switch (c)
            {case 'S': ep.puts("昭"); s=s.substring(1); break;
            case 'H': ep.puts("平"); s=s.substring(1); break;
            case 'M': ep.puts("明"); s=s.substring(1); break;
            case 'T': ep.puts("大"); s=s.substring(1); break;
            }
        ep.textPuts(s);
        ep.puts(postfix);
        }
    return true;
    }
    }
