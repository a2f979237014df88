package jp.ac.ixteria.edb;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * Facade over one EdbDocSpi engine: routes output to a stream, a writer or an internal buffer, and
 * returns each call's effect on output length.
 */
public final class EdbDoc {

    private EdbDocSpi spi;

    /**
     * 定義済みDML: "PLAIN"
     */
    public static final String DocML_PLAIN = "PLAIN";

    /**
     * 定義済みDML: "XML"
     */
    public static final String DocML_XML = "XML";

    /**
     * 定義済みDML: "HTML"
     */
    public static final String DocML_HTML = "HTML";

    /**
     * 定義済みDML: "TeX"
     */
    public static final String DocML_TeX = "TeX";

    /**
     * 定義済みDML: "RTF"
     */
    public static final String DocML_RTF = "RTF";

    // DML名 -> エンジンクラス
    private static Hashtable<String,Class> builtinEngines = new Hashtable<String,Class>();

    private int codeset;
    /**
     * コードセット: Unicode
     */
    public static final int DocCodeset_Unicode	= 0;

    /**
     * コードセット: Latin
     */
    public static final int DocCodeset_Latin	= 1;

    // textPutc/textPutsの処理中ならtrue
    private boolean inside;

    // 出力先 (stream, writer のどちらもなければ output_buf に蓄積)
    private PrintStream output_stream;
    /**
     * At most one of output_stream and output_writer is set, since each getInstance overload
     * assigns only one; with neither, text collects in output_buf.
     */
    private PrintWriter output_writer;
    /**
     * Counts characters sent to the stream or writer, so length() can report progress without
     * reading the sink back.
     */
    private int output_length;
    private StringBuffer output_buf = new StringBuffer();

    // PUTCやPUTSの直前に置き去りのプレフィックス文字列
    private String prefix;

    /**
     * 定義済みPLAIN変換エンジン登録。
     */
    static Class plainEngineClass;
    /**
     * 定義済みXML変換エンジン登録。
     */
    static Class xmlEngineClass;
    /**
     * 定義済みHTML変換エンジン登録。
     */
    static Class htmlEngineClass;
    /**
     * 定義済みTeX変換エンジン登録。
     */
    static Class texEngineClass;
    /**
     * 定義済みRTF変換エンジン登録。
     */
    static Class rtfEngineClass;
    static {
        // Each engine class is resolved by name at class load; a missing class raises
        // NoClassDefFoundError and EdbDoc itself then fails to initialize.
        addEngine("PLAIN",	plainEngineClass == null ? (plainEngineClass = loadClass("jp.ac.ixteria.edb.doc.PLAIN"))
                          : plainEngineClass);
        addEngine("XML",	xmlEngineClass == null ? (xmlEngineClass = loadClass("jp.ac.ixteria.edb.doc.XML"))
                          : xmlEngineClass);
        addEngine("HTML",	htmlEngineClass == null ? (htmlEngineClass = loadClass("jp.ac.ixteria.edb.doc.HTML"))
                          : htmlEngineClass);
        addEngine("TeX", 	texEngineClass == null ? (texEngineClass = loadClass("jp.ac.ixteria.edb.doc.TeX"))
                          : texEngineClass);
        addEngine("RTF",	rtfEngineClass == null ? (rtfEngineClass = loadClass("jp.ac.ixteria.edb.doc.RTF"))
                          : rtfEngineClass);
    }
    /**
     * DMLエンジン登録 (DMLはcから得る)
     */
    public static void addEngine(Class c) {
        // Creates a throwaway instance only to ask for its DML name; failures are printed to
        // stderr, and the engine stays unregistered.
        try {
            Object	spi_ = c.newInstance();
            if (spi_ instanceof EdbDocSpi) {
                builtinEngines.put(((EdbDocSpi)spi_).engineGetDML(), c );
            } else {
                System.err.println("EdbDoc.addEngine: not match EdbDocSpi");
            }
        } catch(Exception ex) {
            System.err.println(ex);
        }
    }
    /**
     * DMLエンジン登録 (DML文字列を指定)
     */
    public static void addEngine(String dml, Class c) {
        // A duplicate DML name replaces the earlier class.
        builtinEngines.put(dml, c);
    }

    /**
     * PrintStreamを指定してドキュメント生成エンジンを初期化。
     */
    public static EdbDoc getInstance(EDB edb, Class	c, PrintStream ps) {
        EdbDoc	doc = new EdbDoc();
        doc.spi = null;
        try {
            // A failed instantiation is traced and yields null rather than throwing.
            doc.spi = (EdbDocSpi)c.newInstance();
        } catch(InstantiationException ex) {
            edb.trace(ex);
        } catch(IllegalAccessException ex) {
            edb.trace(ex);
        }
        if (doc.spi == null) {
            return null;
        }
        // A null stream leaves output to the internal buffer, which the two-argument getInstance
        // overloads rely on.
        doc.output_stream = ps;
        doc.output_length = 0;
        doc.inside = false;
        // The engine gets its EDB and this EdbDoc only after the sink is fixed, since it may write
        // through the doc during setup.
        doc.spi.engineInitialize(edb, doc);
        return doc;
    }
    /**
     * PrintWriterを指定してドキュメント生成エンジンを初期化。
     */
    public static EdbDoc getInstance(EDB edb, Class	c, PrintWriter ps) {
        EdbDoc	doc = new EdbDoc();
        doc.spi = null;
        try {
            doc.spi = (EdbDocSpi)c.newInstance();
        } catch(InstantiationException ex) {
            edb.trace(ex);
        } catch(IllegalAccessException ex) {
            edb.trace(ex);
        }
        if (doc.spi == null) {
            return null;
        }
        doc.output_writer = ps;
        doc.output_length = 0;
        doc.inside = false;
        doc.spi.engineInitialize(edb, doc);
        return doc;
    }
    /**
     * PrintStreamを指定してドキュメント生成エンジンを初期化。
     */
    public static EdbDoc getInstance(EDB edb, String dml, PrintStream ps) {
        // Lookup is exact and case-sensitive, e.g. "TeX" matches but "TEX" does not.
        Class c = builtinEngines.get(dml);
        if (c == null) {
            edb.trace("EdbDoc: Unknown DML \"" + dml + "\"");
            return null;
        }
        return getInstance(edb, c, ps);
    }
    /**
     * PrintWriterを指定してドキュメント生成エンジンを初期化。
     */
    public static EdbDoc getInstance(EDB edb, String dml, PrintWriter ps) {
        Class c = builtinEngines.get(dml);
        if (c == null) {
            edb.trace("EdbDoc: Unknown DML \"" + dml + "\"");
            return null;
        }
        return getInstance(edb, c, ps);
    }
    /**
     * ドキュメント生成エンジンを初期化。
     */
    public static EdbDoc getInstance(EDB edb, Class c) {
        // The cast selects the PrintStream overload; a bare null would be ambiguous.
        return getInstance(edb, c, (PrintStream)null);
    }
    /**
     * ドキュメント生成エンジンを初期化。
     */
    public static EdbDoc getInstance(EDB edb, String dml) {
        return getInstance(edb, dml, (PrintStream)null);
    }

    /**
     * 文書マークアップ言語(DML)名を取得。
     * @return DML名
     */
    public String getDML() {
        return spi.engineGetDML();
    }

    /**
     * 累積された文字列を取得。
     * @return 出力文字列
     */
    public String getString() {
        // Returns and clears what has collected so far; output sent to a stream or writer never
        // appears here.
        if (output_buf == null) return "";
        String s = output_buf.toString();
        output_buf = new StringBuffer();
        return s;
    }

    /**
     * Returns the characters written, s.length(); the buffer is recreated lazily if it was
     * dropped.
     */
    int append(String s) {
        if (output_stream != null) {
            output_stream.print(s);
            output_length += s.length();
        } else if (output_writer != null) {
            output_writer.print(s);
            output_length += s.length();
        } else if (output_buf == null) {
            output_buf = new StringBuffer(s);
        } else {
            output_buf.append(s);
        }
        return s.length();
    }
    int append(char c) {
        if (output_stream != null) {
            output_stream.print(c);
            output_length += 1;
        } else if (output_writer != null) {
            output_writer.print(c);
            output_length += 1;
        } else if (output_buf == null) {
            output_buf = new StringBuffer(Character.toString(c) );
        } else {
            output_buf.append(c);
        }
        return 1;
    }
    /**
     * Output size so far, the baseline every put method subtracts to report how much a call wrote.
     */
    private int length()
    {
        if (output_stream != null) {
            return output_length;
        } else if (output_writer != null) {
            return output_length;
        } else if (output_buf == null) {
            return 0;
        } else {
            return output_buf.length();
        }
    }

    /**
     * 次に出力される文字列の前に挿入するプレフィックス文字列を指定。
     * @param s プレフィックス文字列
     */
    public void setPrefix(String s)
    {
        // A new prefix replaces any pending one rather than adding to it.
        resetPrefix();
        prefix = s;
    }

    /**
     * プレフィックス文字列を追加。
     * @param s プレフィックス文字列
     */
    public void appendPrefix(String s)
    {
        if (prefix == null) {
            prefix = s;
        } else {
            // A null s leaves the prefix unchanged, while a null prefix is replaced by s, even a
            // null s.
            prefix = (s == null ? prefix : prefix + s);
        }
    }

    /**
     * プレフィックス文字列をリセット。
     */
    public void resetPrefix()
    {
        prefix = null;
    }

    /**
     * １文字出力。SMG/GMS変換はしない。
     * @param c 出力文字
     * @return 出力された文字数
     */
    public int putc(char c) {
        // The pending prefix is cleared before it is written; puts calls putc again, so clearing
        // it first stops it from being emitted over and over.
        int len = length();
        if (EdbText.isValid(prefix) ) {
            String s = prefix;
            resetPrefix();
            puts(s);
        }
        spi.enginePutc(c);
        // The count includes the prefix and any markup the engine adds, so it can exceed 1.
        return length() - len;
    }
    /**
     * 文字列出力。SMG/GMS変換はしない。
     * @param s 出力文字列
     * @return 出力された文字数
     */
    public int puts(String s) {
        if (s == null) return 0;
        int		l = s.length();
        int	len = length();
        // Each character goes through putc, so a pending prefix is emitted once, before the first
        // character only.
        for(int i = 0; i < l; i++) {
            char	c = s.charAt(i);
            this.putc(c);
        }
        return length() - len;
    }
    /**
     * 文字出力。SMG/GMSの処理をする。
     * @param c 出力文字
     * @return 出力された文字数
     */
    public int textPutc(char c) {
        // Saves the outer state so nested calls through engine callbacks restore it rather than
        // clearing it.
        boolean isave = inside;
        int len = length();
        inside = true;
        spi.engineTextPutc(c);
        // Only the outermost text call leaves math mode, so math opened within one textPuts runs
        // on across its characters.
        if (isave == false) {
            spi.mathLeave();
        }
        inside = isave;
        return length() - len;
    }
    /**
     * 文字列出力。SMG/GMSの処理をする。
     * @param s 出力文字列
     * @return 出力された文字数
     */
    public int textPuts(String s) {
        boolean isave = inside;
        int len = length();
        // Null returns before inside is touched, so the saved state is never left half-changed.
        if (s == null) {
            return 0;
        }
        inside = true;
        int	l = s.length();
        for(int i = 0; i < l; i++) {
            char	c = s.charAt(i);
            // A trailing lone backslash is printed as is; otherwise the rest is handed to
            // EdbText.parse.
            if (c != '\\' || i + 1 >= l) {
                textPutc(c);
            } else {
                // The loop skips the characters parse reports consumed, on top of the i++ that
                // steps over the backslash.
                i += EdbText.parse(s.substring(i + 1), this.new textParseListener());
            }
        }
        if (isave == false) {
            spi.mathLeave();
        }
        inside = isave;
        return length() - len;
    }
    /**
     * Inner class so parse callbacks reach this document's engine.
     */
    class textParseListener extends EdbText.ParseListener {
        public void callback(char c, String s) { spi.engineTextParse(c, s); }
    }

    /**
     * 文字列をSMG/GMSの処理つきで文字列出力。
     * @param l 出力文字列
     * @param s 出力文字列
     * @param t 出力文字列
     * @return 出力された文字数
     */
    public int textPuts3(String l, String s, String t) {
        // l and t are written raw with puts; only s gets SMG/GMS handling, and a null l or t is
        // skipped.
        int len = length();
        if (l != null) {
            this.puts(l);
        }
        this.textPuts(s);
        if (t != null) {
            this.puts(t);
        }
        return length() - len;
    }

    /**
     * コメント出力。
     * @param s 出力文字列
     * @return 出力された文字数
     */
    public int putComment(String s) {
        int	len = length();
        spi.enginePutComment(s);
        return length() - len;
    }

    /**
     * SMG処理開始コード出力。
     * @return 出力された文字数
     */
    public int putSMGBegin() {
        int	len = length();
        spi.enginePutSMGBegin();
        return length() - len;
    }

    /**
     * SMG処理飾りコード出力。
     * @param verbose 詳細表示モードの場合はtrue
     * @return 出力された文字数
     */
    public int putSMGDelimiter(boolean verbose) {
        int	len = length();
        spi.enginePutSMGDelimiter(verbose);
        return length() - len;
    }

    /**
     * SMG処理終了コード出力。
     * @return 出力された文字数
     */
    public int putSMGEnd() {
        int	len = length();
        spi.enginePutSMGEnd();
        return length() - len;
    }

    /**
     * GMS処理開始コード出力。
     * @return 出力された文字数
     */
    public int putGMSBegin() {
        int	len = length();
        spi.enginePutGMSBegin();
        return length() - len;
    }

    /**
     * GMS処理飾りコード出力。
     * @param verbose 詳細表示モードの場合はtrue
     * @return 出力された文字数
     */
    public int putGMSDelimiter(boolean verbose) {
        int	len = length();
        spi.enginePutGMSDelimiter(verbose);
        return length() - len;
    }

    /**
     * GMS処理終了コード出力。
     * @return 出力された文字数
     */
    public int putGMSEnd() {
        int	len = length();
        spi.enginePutGMSEnd();
        return length() - len;
    }

    /**
     * AND記号出力。
     * @return 出力された文字数
     */
    public int putAND() {
        int	len = length();
        spi.enginePutAND();
        return length() - len;
    }

    /**
     * 文書開始コード出力。
     * @param title 文書名
     * @return 出力された文字数
     */
    public int putDocumentHeader(String title) {
        int	len = length();
        spi.enginePutDocumentHeader(title);
        return length() - len;
    }

    /**
     * 文書終了コード出力。
     * @return 出力された文字数
     */
    public int putDocumentTrailer() {
        int	len = length();
        spi.enginePutDocumentTrailer();
        return length() - len;
    }

    /**
     * リスト開始コード出力。
     * @param opt リストのオプション
     * @return 出力された文字数
     */
    public int listingBegin(boolean opt) {
        int	len = length();
        spi.engineListingBegin(opt);
        return length() - len;
    }

    /**
     * リスト終了コード出力。
     * @param opt リストのオプション
     * @return 出力された文字数
     */
    public int listingEnd(boolean opt) {
        int len = length();
        spi.engineListingEnd(opt);
        return length() - len;
    }

    /**
     * リスト項目開始コード出力。
     * @param p 項目文字列
     * @return 出力された文字数
     */
    public int listingItemBegin(String p) {
        int len = length();
        spi.engineListingItemBegin(p);
        return length() - len;
    }

    /**
     * リスト項目終了コード出力。
     * @param p 項目文字列
     * @return 出力された文字数
     */
    public int listingItemEnd(String p) {
        int len = length();
        spi.engineListingItemEnd(p);
        return length() - len;
    }

    /**
     * 飾りコード出力。
     * @param fgc 飾り色
     * @return 出力された文字数
     */
    public int colorBegin(int fgc) {
        int len = length();
        spi.engineColorBegin(fgc);
        return length() - len;
    }

    /**
     * 飾りコード出力。
     * @return 出力された文字数
     */
    public int colorEnd() {
        int len = length();
        spi.engineColorEnd();
        return length() - len;
    }

    /**
     * 飾りコード出力。
     * @return 出力された文字数
     */
    public int underlineBegin() {
        int	len = length();
        spi.engineUnderlineBegin();
        return length() - len;
    }

    /**
     * 飾りコード出力。
     * @return 出力された文字数
     */
    public int underlineEnd() {
        int	len = length();
        spi.engineUnderlineEnd();
        return length() - len;
    }

    /**
     * 飾りコード出力。
     * @return 出力された文字数
     */
    public int boldBegin() {
        int	len = length();
        spi.engineBoldBegin();
        return length() - len;
    }

    /**
     * 飾りコード出力。
     * @return 出力された文字数
     */
    public int boldEnd() {
        int	len = length();
        spi.engineBoldEnd();
        return length() - len;
    }

    /**
     * 飾りコード出力。
     * @return 出力された文字数
     */
    public int italicBegin() {
        int	len = length();
        spi.engineItalicBegin();
        return length() - len;
    }

    /**
     * 飾りコード出力。
     * @return 出力された文字数
     */
    public int italicEnd() {
        int	len = length();
        spi.engineItalicEnd();
        return length() - len;
    }

    /**
     * EOI開始コード出力。
     * @param eid 用語ID
     * @return 出力された文字数
     */
    public int eoiBegin(int eid) {
        int	len = length();
        spi.engineEOIBegin(eid);
        return length() - len;
    }

    /**
     * EOI終了コード出力。
     * @param eid 用語ID
     * @return 出力された文字数
     */
    public int eoiEnd(int eid) {
        int	len = length();
        spi.engineEOIEnd(eid);
        return length() - len;
    }

    /**
     * 年月日出力。
     * @param d 年月日
     * @param fmt 表記フォーマットタイプ
     * @return 出力された文字数
     */
    public int putDATE(EdbDate d, int fmt) {
        int	len = length();
        spi.enginePutDATE(d, fmt);
        return length() - len;
    }
    /**
     * 年月日出力。
     * @param date EdbDate
     * @param fmt 表記フォーマットタイプ
     * @return 出力された文字数
     */
    public int putDATE2(EdbDate[] date, int fmt) {
        int	len = length();
        spi.enginePutDATE2(date, fmt);
        return length() - len;
    }

    /**
     * ページ番号出力。
     * @param page ページ番号 [0]:開始 [1]:終了
     * @param latin TrueラテンFalse日本語
     * @return 出力された文字数
     */
    public int putPageNumber(String[] page, boolean latin) {
        int len = length();
        spi.enginePutPageNumber(page, latin);
        return length() - len;
    }

    /**
     * 金額出力。
     * @param amount 金額(×千円)
     * @param latin TrueラテンFalse日本語
     * @return 出力された文字数
     */
    public int putMONETARY(double amount, boolean latin) {
        int len = length();
        spi.enginePutMONETARY(amount, latin);
        return length() - len;
    }

    /**
     * メールアドレス出力。
     * @param addr メールアドレス
     * @return 出力された文字数
     */
    public int putEMAIL(String addr) {
        int len = length();
        spi.enginePutEMAIL(addr);
        return length() - len;
    }

    /**
     * ＵＲＬアドレス出力。
     * @param s ＵＲＬアドレス
     * @return 出力された文字数
     */
    public int putURL(String s) {
        int len = length();
        spi.enginePutURL(s);
        return length() - len;
    }

    /**
     * Turns the checked ClassNotFoundException into an error, keeping the cause, so the static
     * initializer can use it.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
