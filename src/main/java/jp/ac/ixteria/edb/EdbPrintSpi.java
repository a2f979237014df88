package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * 各出力書式に従ってデータベースの内容をタグなどを付して出力する出力モジュールの基底クラスです．
 */
public abstract class EdbPrintSpi implements Cloneable
{
    /**
     * @if english
     * Print service this module is connected to
     * @else
     * 出力サービスと各種出力モジュールの接続をするのに用いられます．
     * @endif
     */
    protected EdbPrint ep;

    /**
     * 書式に対する出力モジュールを登録します．
     *
     * @param style 書式
     * @param c     出力モジュールのクラス
     */
    protected static void registerPrintSpiModule(String style, Class c)
    {
        EdbPrint.registerSpi(style, c);
    }

    /**
     * 書式と項目名に対する出力モジュールを登録します．
     *
     * @param style 書式
     * @param xn    項目名
     * @param c     出力モジュールのクラス
     */
    protected static void registerPrintSpiModule(String style, String xn, Class c)
    {
        EdbPrint.registerXNSpi(style, xn, c);
    }

    EdbPrintSpi p = null;

    /**
     * 言語
     */
    int language = 0;

    /**
     * アンダーライン機能
     */
    boolean underlineEnabled = true;

    /**
     * 現在のデータに限らず全てのデータを出力するか
     */
    boolean anytime = false;

    /**
     * 出力中のデータの階層番号
     */
    protected String tcdIdx = "";

    /**
     * リストモード
     */
    int listingMode = 0;

    /**
     * リスト番号
     */
    int listingNo = 0;

    /**
     * Copies output state from e. The module table is shared, not copied, and ownership is
     * cleared so the next put copies it first.
     */
    void propagate(EdbPrintSpi e)
    {
        this.printModules = e.printModules;
        this.own_printModules = false;
        this.language     = e.language;
        this.tcdIdx       = e.tcdIdx;
        this.listingMode  = e.listingMode;
        this.listingNo    = e.listingNo;
        this.underlineEnabled = e.underlineEnabled;
        this.anytime      = e.anytime;
    }

    private Hashtable printModules = null;

    private boolean own_printModules = false;

    /**
     * Takes a private copy of pm, so later changes to pm do not reach this module.
     */
    void setPrintModules(Hashtable pm)
    {
        this.printModules = (Hashtable) pm.clone();
        this.own_printModules = true;
    }

    /**
     * Throws NullPointerException if no table was ever set or put.
     */
    Class getPrintModule(String sty)
    {
        return (Class) this.printModules.get(sty);
    }

    Class getPrintModule(String sty, String xn0)
    {
        Class c =
            (Class)this.printModules.get(EdbPrint.xnModuleName(sty, xn0));

        if (c != null) {
            return c;
        }
        return getPrintModule(sty);
    }

    /**
     * A module registered for xn takes precedence over one for xn0.
     */
    Class getPrintModule(String sty,
                         String xn0,
                         String xn)
    {
        Class c = (Class) this.printModules.get(EdbPrint.xnModuleName(sty, xn));

        if (c != null) {
            return c;
        }
        return getPrintModule(sty, xn0);
    }

    /**
     * Lookup order is type under this style, then type under the wildcard style "*", then item
     * name xn, then xn0, then the style alone. The first hit wins.
     */
    Class getPrintModule(String sty,
                         String xn0,
                         String xn,
                         String type)
    {
        Class c =
            (Class) this.printModules.get(EdbPrint.typeModuleName(sty, type));
        if (c != null) {
            return c;
        }
        c = (Class) this.printModules.get(EdbPrint.typeModuleName("*", type));
        if (c != null) {
            return c;
        }
        return getPrintModule(sty, xn0, xn);
    }

    /**
     * Copy-on-write: a table shared with another module through propagate or duplicate is cloned
     * before the first put, so registrations never leak into the module it came from.
     */
    void putPrintModule(String mn, Class c)
    {
        if (this.printModules == null) {
            this.printModules = new Hashtable();
            this.own_printModules = true;
        }
        else if (this.own_printModules == false) {
            this.printModules = (Hashtable) this.printModules.clone();
            this.own_printModules = true;
        }
        this.printModules.put(mn, c);
    }

    /**
     * duplicate this print module
     *
     * @return plugin
     */
    public EdbPrintSpi duplicate()
    {
        EdbPrintSpi n = null;

        try {
            // The shallow clone shares printModules with this module; clearing ownership makes the
            // next putPrintModule copy the table first.
            n = (EdbPrintSpi) this.clone();
            n.own_printModules = false;
        }
        catch (CloneNotSupportedException ex) {
            // Returns null when cloning fails, so callers must handle a null duplicate.
            this.ep.getEDB().trace(ex);
        }
        return n;
    }

    /**
     * initializes this ServiceProvider.
     */
    public abstract void epInit();

    /**
     * get print style.
     */
    public abstract String getStyle();

    /**
     * @if english
     * Start output system
     * @else
     * 書式の開始を処理します(戻り値は情報出力の有無を表します)．
     * @endif
     */
    public abstract boolean epPrintStart();

    /**
     * @if english
     * Finish output system
     * @else
     * 書式の終了を処理します(戻り値は情報出力の有無を表します)．
     * @endif
     */
    public abstract boolean epPrintEnd();

    /**
     * @if english
     * Execute print stream codes for given number of list
     * @else
     * 指定されたリストの開始を処理します．
     * @endif
     *
     * @param number
     * @return boolean
     */
    public abstract boolean epListingStart(int number);

    /**
     * @if english
     * Execute print stream codes for given number of list
     * @else
     * 指定されたリストの終了を処理します．
     * @endif
     *
     * @param number
     * @return boolean
     */
    public abstract boolean epListingEnd(int number);

    /**
     * @if english
     * Execute print stream codes for EdbTable or EdbTuple object
     * @else
     * データベースの中身を出力します．
     * @endif
     *
     * @param object データベース
     * @return boolean データベースの中身を出力した場合は true
     */
    public boolean epPrint(EdbObject object)
    {
        if (object.isTable()) {
            /* ---- EdbTable ---- */
            return this.ep.print((EdbTable)object);
        }
        else if (object.isTuple()) {
            /* ---- EdbTuple ---- */
            return this.ep.print((EdbTuple)object);
        }
        return false;
    }

    /**
     * @if english
     * Decide language for given table
     * @else
     * 指定されたテーブルに対して言語を判定します．
     * @endif
     *
     * @param table データベース
     */
    public int epDecideLanguage(EdbTable table)
    {
        return 2;
    }

    /**
     * @if english
     * Decide language for given tuple
     * @else
     * 指定されたタプルに対して言語を判定します．
     * @endif
     *
     * @param tuple タプル情報
     */
    public int epDecideLanguage(EdbTuple tuple)
    {
        return 2;
    }

    /**
     * @if english
     * Execute prefix strings for given table
     * @else
     * データベースの中身を表している表を先頭に配置します．
     * @endif
     *
     * @param table データベース情報
     * @return boolean
     */
    public boolean epPrintPrefix(EdbTable table)
    {
        return false;
    }

    /**
     * @if english
     * Execute print stream codes for given table
     * @else
     * データベースの中身を出力します．
     * @endif
     *
     * @param table データベース情報
     */
    public abstract boolean epPrint(EdbTable table);

    /**
     * @if english
     * Execute postfix strings for given table
     * @else
     * データベースの中身を表している表を末尾に配置します．
     * @endif
     *
     * @param table データベース情報
     * @return       boolean
     */
    public boolean epPrintPostfix(EdbTable table)
    {
        return false;
    }

    /**
     * @if english
     * Execute prefix strings for given tuple
     * @else
     * データベースの中身を表しているタプルを先頭に配置します．
     * @endif
     *
     * @param tuple タプル情報
     * @return boolean
     */
    public boolean epPrintPrefix(EdbTuple tuple)
    {
        return false;
    }

    /**
     * @if english
     * Execute print stream codes for given tuple
     * @else
     * データベースの中身を出力します．
     * @endif
     *
     * @param tuple タプル情報
     */
    public abstract boolean epPrint(EdbTuple tuple);

    /**
     * @if english
     * Execute postfix strings for given tuple
     * @else
     * データベースの中身を表しているタプルを末尾に配置します．
     * @endif
     *
     * @param tuple タプル情報
     * @return boolean
     */
    public boolean epPrintPostfix(EdbTuple tuple)
    {
        return false;
    }

    /**
     * @if english
     * Execute print stream codes for given tuple component
     * @else
     * タプルコンポーネント(タプル中の一つの項目)を出力し
     * ます．
     * @endif
     *
     * @param tcp タプルコンポーネント
     */
    public boolean epPrint(EdbPrint.TCPrint tcp)
    {
        EdbTC tc = tcp.tc;

        // A component print may carry only a tuple, parent and item name; the component is then
        // looked up.
        if (tc == null) {
            tc = tcp.tuple.seek(tcp.parent, tcp.xn);
        }
        if (tc == null) {
            return false;
        }

        boolean status = false;
        ArrayList list = new ArrayList();
        String prefix = this.tcdIdx;
        if (EdbText.isValid(prefix)) {
            prefix = prefix + ":";
        }

        for (Iterator iter=tc.getDatumIterator();
             iter != null && iter.hasNext();) {
            EdbDatum datum=(EdbDatum) iter.next();
            if (this.anytime || datum.atPresent()) {
                list.add(datum);
            }
        }
        int size = list.size();

        /*
         * pick up all data values when none is at present.
         */
        if (size == 0) {
            for (Iterator iter=tc.getDatumIterator();
                 iter != null && iter.hasNext();) {
                EdbDatum datum = (EdbDatum) iter.next();
                list.add(datum);
            }
        }
        size = list.size();

        // Only an empty component gets here; it prints nothing, not even the prefix or postfix.
        if (size == 0) {
            return false;
        }
        // Emits the component's opening text before any datum; status becomes true if that write
        // produced output, and later datum results overwrite it.
        if (this.ep.puts(tcp.prefix)) {
            status = true;
        }
        int idx = 0;
        for (Iterator iter=list.iterator(); iter.hasNext() ;) {
            EdbDatum datum = (EdbDatum) iter.next();

            // Each datum gets a hierarchical index built from the parent's index, e.g. parent "2"
            // gives "2:1", "2:2"; at top level it is "1", "2". The field is left at the last
            // datum's value after the loop.
            this.tcdIdx = prefix + (idx + 1);

            EdbPrint.DPrint dp =
                new EdbPrint.DPrint((idx > 0 ?
                                     tcp.dprefix :
                                     null),
                                    datum,
                                    tcp.children,
                                    ((idx + 1 < size &&
                                      (idx + 2 < size ||
                                       !(tcp.AND && this.ep.languageIsEnglish()))) ?
                                     tcp.dpostfix : null),
                                    null,
                                    tcp.alert);
            dp.setBold(tcp.isBold());
            dp.setItalic(tcp.isItalic());
            status = this.ep.print(dp);
            // An alias column prints only its first datum; the loop stops before the conjunction
            // and the index increment.
            if (tc.getColumn().isAlias()) {
                break;
            }
            // The conjunction is written only in English output, between the second-to-last and
            // last datum; Japanese output keeps the separator there instead.
            if (tcp.AND && idx+2 == size && this.ep.languageIsEnglish()) {
                this.ep.putAND();
            }
            idx++;
        }
        if (this.ep.puts(tcp.postfix)) {
            status = true;
        }
        return status;
    }

    /**
     * @if english
     * Execute print stream codes for given tuple component
     * @else
     * タプルコンポーネントを出力します．
     * @endif
     *
     * @param tc タプルコンポーネント
     */
    public boolean epPrint(EdbTC tc)
    {
        if (tc.isEmpty()) {
            return false;
        }

        boolean st;
        EdbColumn ci = tc.getColumn();
        String    tn = ci.getTypeName();

        // The separator is "" for sentence and paragraph columns and ", " for all other types.
        if (tn.equals("SENTENCE") || tn.equals("PARAGRAPH")) {
            /*
             * sentences are not separated by commas
             */
            st = epPrint(new EdbPrint.TCPrint("",
                                              "",
                                              tc,
                                              null,
                                              "",
                                              "",
                                              null,
                                              0));
        }
        else {
            st = epPrint(new EdbPrint.TCPrint("",
                                              "",
                                              tc,
                                              null,
                                              ", ",
                                              "",
                                              null,
                                              0));
        }
        return st;
    }

    /**
     * @if english
     * Execute print stream codes for given data value
     * @else
     * データベースアイテムを出力します．
     * @endif
     *
     * @param dp データベースの値
     */
    public boolean epPrint(EdbPrint.DPrint dp)
    {
        // An unusable datum prints nothing, including its prefix, postfix and children.
        if (!EdbDatum.isUsable(dp.datum)) {
            return false;
        }
        boolean st = false;

        this.ep.puts(dp.prefix);
        if (dp.isBold()) {
            this.ep.boldBegin();
        }
        if (dp.isItalic()) {
            this.ep.italicBegin();
        }
        // Tags open in this order: prefix, bold, italic, datum hooks. They close in reverse, so
        // formatting tags stay properly nested.
        epPrintPrefix(dp.datum);
        st = (dp.eoi ? epPrintEOI(dp.datum) : printDatum(dp.datum));
        epPrintPostfix(dp.datum);
        if (dp.isItalic()) {
            this.ep.italicEnd();
        }
        if (dp.isBold()) {
            this.ep.boldEnd();
        }
        // Child components are printed relative to this datum's tuple and the datum itself as
        // parent, after the formatting tags are closed.
        if (dp.children != null) {
            for (int i=0; i<dp.children.length; i++) {
                EdbPrint.TCPrint t = dp.children[i];
                if (t != null) {
                    this.ep.print(new EdbPrint.TCPrint(dp.datum.getTuple(),
                                                       dp.datum,
                                                       t.prefix,
                                                       t.dprefix,
                                                       t.xn,
                                                       t.children,
                                                       t.dpostfix,
                                                       t.postfix,
                                                       t.substitute,
                                                       t.alert));
                }
            }
        }
        this.ep.puts(dp.postfix);
        return st;
    }

    /**
     * @if english
     * Execute print stream codes for given data value
     * @else
     * データベースの値を出力します．
     * @endif
     *
     * @param datum データベースアイテムの値
     */
    public abstract boolean epPrint(EdbDatum datum);

    /**
     * @if english
     * Document element for given data value; by default what epPrint(datum) writes
     * @else
     * データベースアイテムの値の文書要素を作ります．(既定では epPrint(datum) の出力です)．
     * @endif
     *
     * @param datum データベースアイテムの値
     */
    protected EdbDoc.Content epCreate(EdbDatum datum)
    {
        return this.ep.capture(() -> epPrint(datum));
    }

    /**
     * Prints a datum through the document element of a module that makes its own, else with
     * epPrint, so the print stream keeps its formatting.
     */
    private boolean printDatum(EdbDatum datum)
    {
        return overrides("epCreate", EdbDatum.class) ? this.ep.print(epCreate(datum)) : epPrint(datum);
    }

    /**
     * @return true if this module (or a module between it and this class) declares name(type)
     */
    boolean overrides(String name, Class<?> type)
    {
        for (Class<?> c = getClass(); c != EdbPrintSpi.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 1 && m.getParameterTypes()[0] == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @if english
     * Document element for given tuple; by default what epPrint(tuple) writes
     * @else
     * タプルの文書要素を作ります．(既定では epPrint(tuple) の出力です)．
     * @endif
     *
     * @param tuple タプル情報
     */
    protected EdbDoc.Content epCreate(EdbTuple tuple)
    {
        return this.ep.capture(() -> epPrint(tuple));
    }

    /**
     * @if english
     * Document element for given tuple component; by default what epPrint(tc) writes
     * @else
     * タプルコンポーネントの文書要素を作ります．(既定では epPrint(tc) の出力です)．
     * @endif
     *
     * @param tc タプルコンポーネント
     */
    protected EdbDoc.Content epCreate(EdbTC tc)
    {
        return this.ep.capture(() -> epPrint(tc));
    }

    /**
     * @if english
     * Execute underline codes for given data value
     * @else
     * データベースアイテムの値に指定情報を与えます．
     * @endif
     *
     * @param datum データベースアイテムの値
     */
    public boolean epPrintEOI(EdbDatum datum)
    {
        // The same EID, or 0 for a null datum, is passed to begin and end so the marks pair up.
        if (this.underlineEnabled) {
            this.ep.eoiBegin(datum != null ? datum.getEID() : 0);
        }

        boolean st = printDatum(datum);

        if (this.underlineEnabled) {
            this.ep.eoiEnd(datum != null ? datum.getEID() : 0);
        }
        return st;
    }

    /**
     * @if english
     * Execute print stream codes for given data value
     * @else
     * データベースアイテムの値を出力します．
     * @endif
     *
     * @param datum データベースアイテムの値
     */
    public boolean epPrintValue(EdbDatum datum)
    {
        return overrides("epCreateValue", EdbDatum.class) ? this.ep.print(epCreateValue(datum)) : putValue(datum);
    }

    /**
     * @if english
     * Document element for the value of given data value
     * @else
     * データベースアイテムの値の文書要素を作ります．
     * @endif
     *
     * @param datum データベースアイテムの値
     */
    protected EdbDoc.Content epCreateValue(EdbDatum datum)
    {
        return this.ep.capture(() -> putValue(datum));
    }

    private boolean putValue(EdbDatum datum)
    {
        if (datum == null || !datum.isUsable()) {
            return false;
        }
        if (this.ep.languageIsEnglish()) {
            if (datum.EnglishIsUsable()) {
                return this.ep.putEnglish(datum);
            }
            boolean st = false;

            // Falls back to Japanese text inside warning marks when no English form is usable; the
            // result is true if any of the three writes produced output.
            if (this.ep.warningBegin()) {
                st = true;
            }
            if (this.ep.putJapanese(datum)) {
                st = true;
            }
            if (this.ep.warningEnd()) {
                st = true;
            }
            return st;
        }
        else {
            return this.ep.putJapanese(datum);
        }
    }

    /**
     * @if english
     * Execute column prefix output
     * @else
     * カラムの前置文字列を出力します．(データベース項目前方に出力します)．
     * @endif
     *
     * @param ci データベース情報
     */
    public boolean epPrintPrefix(EdbColumn ci)
    {
        if (ci != null && ci.prefix != null) {
            return this.ep.textPuts(this.ep.languageIsEnglish() ?
                                    ci.prefix.english :
                                    ci.prefix.japanese);
        }
        return false;
    }

    /**
     * @if english
     * Execute column suffix output
     * @else
     * カラムの後置文字列を出力します．(データベース項目後方に出力します)．
     * @endif
     *
     * @param ci データベース情報
     */
    public boolean epPrintPostfix(EdbColumn ci)
    {
        if (ci != null && ci.suffix != null) {
            return this.ep.textPuts(this.ep.languageIsEnglish() ?
                                    ci.suffix.english :
                                    ci.suffix.japanese);
        }
        return false;
    }

    /**
     * @if english
     * Execute data value output prefix
     * @else
     * データベースアイテムの前に任意のテキスト列を出力します．
     * @endif
     *
     * @param datum データベースアイテムの値
     */
    public boolean epPrintPrefix(EdbDatum datum)
    {
        return false;
    }

    /**
     * @if english
     * Execute data value output postfix
     * @else
     * データベースアイテムの後に任意のテキスト列を出力します．
     * @endif
     *
     * @param datum データベースアイテムの値
     */
    public boolean epPrintPostfix(EdbDatum datum)
    {
        return false;
    }

    /*
     * EID-XN-based Language decision function
     */
    protected int decideLanguageByDatumEID(EdbTuple tuple, String xn)
    {
        // 0 means undecided, 1 English, 2 Japanese. Only the first datum with a valid EID decides.
        int lang = 0;
        EdbTC tc = tuple.seek(xn);
        if (tc != null && !tc.isEmpty()) {
            for (Iterator iter=tc.getDatumIterator();
                 iter != null && iter.hasNext();) {
                EdbDatum d = (EdbDatum) iter.next();
                if (d != null && d.EIDisValid()) {
                    if (tuple.getEDB().languageAsJapanese(d.getEID())) {
                        lang = 2;
                    }
                    else {
                        lang = 1;
                    }
                    break;
                }
            }
        }
        return lang;
    }

    /*
     * EDB-Text-based Language decision function
     */
    protected int decideLanguageByDatumText(EdbTuple tuple, String xn)
    {
        int lang = 0;
        EdbTC tc = tuple.seek(xn);
        if (tc != null && !tc.isEmpty()) {
            for (Iterator iter=tc.getDatumIterator();
                 iter != null && iter.hasNext();) {
                EdbDatum d = (EdbDatum) iter.next();
                if (d == null || d.isEmpty()) {
                    continue;
                }
                // The first non-empty datum decides, and Japanese is checked before English.
                if (d.JapaneseIsUsable()) {
                    lang = 2;
                    break;
                }
                if (d.EnglishIsUsable()) {
                    lang = 1;
                    break;
                }
            }
        }
        return lang;
    }

    /**
     * @if english
     * Execute print stream codes for person name
     * @else
     * 人名データベースアイテムを出力します．
     * @endif
     *
     * @param datum データベースアイテムの値
     */
    public boolean epPrintPersonName(EdbDatum datum)
    {
        boolean alert = false;
        // Switches to English when only English is valid. Switching the other way is flagged with
        // alert marks. The changed language is not restored here.
        if (this.ep.languageIsJapanese()) {
            if (datum.EnglishIsValid() && !datum.JapaneseIsValid()) {
                this.ep.setLanguage(1);
            }
        }
        else {
            if (!datum.EnglishIsValid() && datum.JapaneseIsValid()) {
                this.ep.setLanguage(2);
                alert = true;
            }
        }
        if (alert) {
            this.ep.alertBegin();
        }

        if (this.ep.languageIsJapanese() && datum.JapaneseIsUsable()) {
            String ja = datum.getJapanese();
            // A leading '.' prints the rest verbatim with no name splitting. An empty string would
            // throw here.
            if (ja.charAt(0) == '.') {
                this.ep.textPuts(ja.substring(1));
            }
            else {
                // Commas count as spaces. Example: "Yamada,Taro" becomes fields ["Yamada",
                // "Taro"].
                ja = EdbText.makeOneLine(ja.replaceAll(",", " "));
                String[] ss = ja.split(" ");

                int  nfields = ss.length;
                this.ep.putSMGBegin();
                switch (nfields) {
                // Two fields are family then given name. Missing parts are shown as alert
                // placeholders.
                case 2:
                    this.ep.textPuts(ss[0]); // family
                    this.ep.putSMGDelimiter(true);
                    this.ep.putSMGDelimiter(false);
                    this.ep.textPuts(ss[1]);
                    break;
                case 1:
                    this.ep.textPuts(ss[0]);
                    this.ep.putSMGDelimiter(true);
                    this.ep.putSMGDelimiter(false);
                    this.ep.putAlert("(名)");
                    break;
                case 0:
                    this.ep.putAlert("(姓)");
                    this.ep.putSMGDelimiter(true);
                    this.ep.putSMGDelimiter(false);
                    this.ep.putAlert("(名)");
                    break;
                // With three or more fields, the first is the family name, the last is the given
                // name, and the middle fields go between the two delimiters.
                default:
                    this.ep.textPuts(ss[0]); // family
                    this.ep.putSMGDelimiter(true);
                    for (int i=1; i<nfields-1; i++) {
                        if (i > 1) {
                            this.ep.puts(" ");
                        }
                        this.ep.textPuts(ss[i]);
                    }
                    this.ep.putSMGDelimiter(true);
                    this.ep.textPuts(ss[nfields-1]);
                    break;
                }
                this.ep.putSMGEnd();
            }
        }
        else if (datum.EnglishIsValid()) {
            String en = datum.getEnglish();
            // An empty English string would throw here.
            if (en.charAt(0) == '.') {
                this.ep.textPuts(en.substring(1));
            }
            else {
                en = EdbText.makeOneLine(en.replaceAll(",", " "));
                String[] ss = en.split(" ");

                int  nfields = ss.length;
                String s;
                this.ep.putGMSBegin();
                // English names are given name first. In "Taro Yamada", "Yamada" is printed first
                // as the family name.
                switch (nfields) {
                case 2:
                    s = ss[1];
                    this.ep.textPuts(s);
                    this.ep.putGMSDelimiter(true);
                    this.ep.putGMSDelimiter(false);
                    s = ss[0];
                    // A given name with a '.' or shorter than two characters, such as an initial,
                    // is printed inside warning marks.
                    if (s.indexOf('.') < 0 &&
                        s.length() >= 2) {
                        this.ep.textPuts(s);
                    }
                    else {
                        this.ep.warningBegin();
                        this.ep.textPuts(s);
                        this.ep.warningEnd();
                    }
                    break;
                case 1:
                    this.ep.putAlert("(名)");
                    this.ep.putGMSDelimiter(true);
                    this.ep.putGMSDelimiter(false);
                    this.ep.textPuts(ss[0]);
                    break;
                case 0:
                    this.ep.putAlert("(名)");
                    this.ep.putGMSDelimiter(true);
                    this.ep.putGMSDelimiter(false);
                    this.ep.putAlert("(姓)");
                    break;
                default:
                    // Example: "Taro Q Yamada" prints Yamada, then Q, then Taro, where Taro passes
                    // the initial check.
                    s = ss[nfields-1];
                    this.ep.textPuts(s);
                    this.ep.putGMSDelimiter(true);
                    for (int i=1; i<nfields-1; i++) {
                        if (i > 1) {
                            this.ep.puts(" ");
                        }
                        this.ep.textPuts(ss[i]);
                    }
                    this.ep.putGMSDelimiter(true);
                    s = ss[0];
                    if (s.indexOf('.') < 0 &&
                        s.length() >= 2) {
                        this.ep.textPuts(s);
                    }
                    else {
                        this.ep.warningBegin();
                        this.ep.textPuts(s);
                        this.ep.warningEnd();
                    }
                    break;
                }
                this.ep.putGMSEnd();
            }
        }

        if (alert) {
            this.ep.alertEnd();
        }
        // Always reports output, even when only placeholders were printed or nothing matched.
        return true;
    }

    /**
     * @if english
     * Execute print stream codes for page number
     * @else
     * ページ番号を出力します．
     * @endif
     *
     * @param datum データベースアイテムの値
     */
    public boolean epPrintPageNumber(EdbDatum datum)
    {
        if (!datum.EnglishIsUsable()) {
            return false;
        }
        // Output counts only when putPageNumber returns a positive value.
        return (this.ep.getDoc().putPageNumber(datum.getText2(),
                                               this.ep.languageIsEnglish()) > 0);
    }

    /**
     * @if english
     * Execute print stream codes for JapanesePatentNumber
     * @else
     * 日本特許番号データベースアイテムを出力します．
     * <BR>
     * 項目に応じた種別を先頭に出力し、番号先頭の元号記号は元号名に置き換えます．
     * @endif
     *
     * @param datum データベースアイテムの値
     */
    public boolean epPrintPatentNumber(EdbDatum datum)
    {
        // The number is read from the English text, so a Japanese-only datum prints nothing.
        if (!datum.EnglishIsUsable()) {
            return false;
        }
        if (this.ep.languageIsEnglish()) {
            this.ep.textPuts(datum.getEnglish());
        }
        else if (this.ep.languageIsJapanese()) {
            String xn = datum.getXN();
            String postfix = "";

            if (xn.equals("patent.apply")) {
                this.ep.puts("特願");
            }
            else if (xn.equals("patent.disclosure")) {
                this.ep.puts("特開");
            }
            else if (xn.equals("patent.number")) {
                this.ep.puts("特許第");
                postfix = "号";
            }
            String s = datum.getEnglish();
            char   c = s.charAt(0);

            // A leading era letter is replaced by its era character. Any other first character is
            // left in the number.
            switch (c) {
            case 'H':
                this.ep.puts("平");
                s = s.substring(1);
                break;
            case 'S':
                this.ep.puts("昭");
                s = s.substring(1);
                break;
            case 'T':
                this.ep.puts("大");
                s = s.substring(1);
                break;
            case 'M':
                this.ep.puts("明");
                s = s.substring(1);
                break;
            }
            this.ep.textPuts(s);
            this.ep.puts(postfix);
        }
        return true;
    }
}
