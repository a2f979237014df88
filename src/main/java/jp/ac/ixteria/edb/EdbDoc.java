/*
 * Drives document output through a pluggable engine. The static getInstance overloads pick an
 * EdbDocSpi subclass by registered markup-language name, by class or by instance. They bind it to
 * a PrintStream, a PrintWriter or an internal buffer and then call its engineInitialize. Each
 * public put, begin and end method forwards to the matching engine hook and returns how far the
 * output grew, measured with length(). Engines write back through append, putc and puts, so
 * pending prefixes and character counts apply, and textPuts hands backslash escapes to
 * EdbText.parse and closes engine math mode after the outermost text call. The nested Content,
 * Text and Container classes build a tree that print passes to the engine's enginePrint.
 */
package jp.ac.ixteria.edb;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public final class EdbDoc {

    /**
     * Engine chosen in getInstance; every output method here calls into it, and it writes back
     * through append, putc and puts of this same object.
     */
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
     * Used only when output_stream is null, because append checks the stream first.
     */
    private PrintWriter output_writer;
    /**
     * Characters sent to the stream or writer through append; length() reports this count because
     * printed text cannot be measured afterwards. It is not updated in buffer mode, where the
     * buffer's own length is used.
     */
    private int output_length;
    /**
     * Collects output when neither stream nor writer is set; getSequence exposes it, and getString
     * hands it over and starts a fresh one.
     */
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
        // Registers the five built-in engines under their DML names. Each engine class field is
        // still null here, so loadClass runs; a missing class makes it throw NoClassDefFoundError,
        // which propagates out of this initializer and leaves EdbDoc unusable.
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
        try {
            // Needs an accessible no-argument constructor; the instance is made only to ask for
            // its DML name, which becomes the registry key.
            Object	spi_ = c.newInstance();
            if (spi_ instanceof EdbDocSpi) {
                // Hashtable replaces any class already registered under the same name, and a null
                // name throws NullPointerException, which the catch below prints instead of
                // rethrowing.
                builtinEngines.put(((EdbDocSpi)spi_).engineGetDML(), c );
            } else {
                System.err.println("EdbDoc.addEngine: not match EdbDocSpi");
            }
        } catch(Exception ex) {
            // Instantiation failures are only printed, and the class is then simply not
            // registered.
            System.err.println(ex);
        }
    }
    /**
     * DMLエンジン登録 (DML文字列を指定)
     */
    public static void addEngine(String dml, Class c) {
        // No instance is made, so the class is not checked against EdbDocSpi until getInstance
        // casts it; a null dml or class throws NullPointerException from Hashtable.
        builtinEngines.put(dml, c);
    }

    /**
     * PrintStreamを指定してドキュメント生成エンジンを初期化。
     */
    public static EdbDoc getInstance(EDB edb, Class	c, PrintStream ps) {
        // Only the two reflective exceptions are caught and traced; if c is not an EdbDocSpi
        // subclass, the cast throws ClassCastException to the caller instead of returning null.
        EdbDoc	doc = new EdbDoc();
        doc.spi = null;
        try {
            doc.spi = (EdbDocSpi)c.newInstance();
        } catch(InstantiationException ex) {
            edb.trace(ex);
        } catch(IllegalAccessException ex) {
            edb.trace(ex);
        }
        // Failed instantiation yields null, so callers of every getInstance form that goes through
        // here must check for null.
        if (doc.spi == null) {
            return null;
        }
        // A null ps leaves both stream and writer unset, so output accumulates in output_buf.
        doc.output_stream = ps;
        doc.output_length = 0;
        doc.inside = false;
        // Initialization runs last so that the engine already sees the chosen output target and
        // can write during engineInitialize.
        doc.spi.engineInitialize(edb, doc);
        return doc;
    }
    /**
     * PrintWriterを指定してドキュメント生成エンジンを初期化。
     */
    public static EdbDoc getInstance(EDB edb, Class	c, PrintWriter ps) {
        // Same steps as the PrintStream form, but output goes to the writer, and getOutputStream
        // then returns null for this document.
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
     * エンジンのインスタンスとPrintStreamを指定してドキュメント生成エンジンを初期化。
     * 名前で登録されていないエンジン(db.media.EdbDocUSS など)もこれで使える。
     */
    public static EdbDoc getInstance(EDB edb, EdbDocSpi engine, PrintStream ps) {
        EdbDoc	doc = new EdbDoc();
        // The given instance is bound directly, without the registry. Passing the same instance to
        // two documents re-initializes it, so it points at the last one; a null engine throws at
        // engineInitialize.
        doc.spi = engine;
        doc.output_stream = ps;
        doc.output_length = 0;
        doc.inside = false;
        doc.spi.engineInitialize(edb, doc);
        return doc;
    }
    /**
     * エンジンのインスタンスを指定してドキュメント生成エンジンを初期化。
     */
    public static EdbDoc getInstance(EDB edb, EdbDocSpi engine) {
        // Buffer mode: the cast selects the PrintStream overload, and null sends output to
        // output_buf.
        return getInstance(edb, engine, (PrintStream)null);
    }
    /**
     * PrintStreamを指定してドキュメント生成エンジンを初期化。
     */
    public static EdbDoc getInstance(EDB edb, String dml, PrintStream ps) {
        // The lookup is case sensitive and must match a registered key exactly, such as "TeX".
        Class c = builtinEngines.get(dml);
        if (c == null) {
            // An unknown name is traced and turned into a null result instead of an exception.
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
        // Buffer mode; read the result with getString or getSequence.
        return getInstance(edb, c, (PrintStream)null);
    }
    /**
     * ドキュメント生成エンジンを初期化。
     */
    public static EdbDoc getInstance(EDB edb, String dml) {
        // Buffer mode via the name registry, so an unknown name returns null.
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
     * ドキュメント生成エンジンを取得。
     * @return エンジン
     */
    public EdbDocSpi getEngine() {
        return spi;
    }

    /**
     * 累積された文字列を，消さずに取得。
     * @return 出力文字列
     */
    public CharSequence getSequence() {
        // Returns the live buffer itself rather than a copy, so later output shows through it;
        // with a stream or writer target it stays empty.
        return output_buf == null ? "" : output_buf;
    }

    /**
     * EDBテキストを指定エンジンのDMLテキストに変換。
     * @param edb EDB
     * @param c エンジンクラス
     * @param s EDBテキスト
     * @return DMLテキスト
     */
    public static CharSequence textToDMLText(EDB edb, Class c, String s) {
        // Uses a fresh buffer-mode document, so nothing is written elsewhere. textPuts parses
        // escapes and closes math mode at the end; a string without backslashes reaches
        // engineTextPutc one character at a time.
        EdbDoc doc = getInstance(edb, c);
        doc.textPuts(s);
        return doc.getSequence();
    }

    // バイナリを出力するエンジン(DOCX)のための出力ストリーム
    OutputStream getOutputStream() {
        // Returns null unless the document was created with a PrintStream.
        return output_stream;
    }

    /**
     * 累積された文字列を取得。
     * @return 出力文字列
     */
    public String getString() {
        if (output_buf == null) return "";
        // Replacing the buffer means each call returns only what was written since the previous
        // call, whereas getSequence leaves the buffer in place.
        String s = output_buf.toString();
        output_buf = new StringBuffer();
        return s;
    }

    int append(String s) {
        // Targets are checked in a fixed order: stream, then writer, then buffer; getInstance only
        // ever sets one of them.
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
        // Always returns the string length, whatever the target, and no prefix is involved,
        // because append writes straight to the target.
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
    private int length()
    {
        // Stream and writer output cannot be read back, so the running count kept by append is
        // used; text printed to them outside append is not counted.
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
        // Replaces any pending prefix instead of extending it; appendPrefix adds to it.
        resetPrefix();
        prefix = s;
    }

    /**
     * プレフィックス文字列を追加。
     * @param s プレフィックス文字列
     */
    public void appendPrefix(String s)
    {
        // Example: prefix "(" followed by appendPrefix("x") gives "(x". A null s leaves an
        // existing prefix unchanged, but with no prefix it stores null.
        if (prefix == null) {
            prefix = s;
        } else {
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
        // The prefix is written before the character only when EdbText.isValid accepts it, and the
        // returned count includes those prefix characters.
        int len = length();
        if (EdbText.isValid(prefix) ) {
            String s = prefix;
            // Clearing before puts(s) matters: puts calls putc for each prefix character, which
            // would otherwise find the prefix again and recurse without end.
            resetPrefix();
            puts(s);
        }
        // The engine decides how the character is written; it writes through append, which is what
        // moves length().
        spi.enginePutc(c);
        return length() - len;
    }
    /**
     * 文字列出力。SMG/GMS変換はしない。
     * @param s 出力文字列
     * @return 出力された文字数
     */
    public int puts(String s) {
        // A null string writes nothing and leaves a pending prefix in place; an empty string does
        // the same through the empty loop.
        if (s == null) return 0;
        int		l = s.length();
        int	len = length();
        for(int i = 0; i < l; i++) {
            char	c = s.charAt(i);
            // Going through putc per character means a pending prefix is emitted once, before the
            // first character, and the engine sees each character individually.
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
        // Saving the flag lets text output nest: only the outermost textPutc or textPuts call,
        // entered with inside false, closes math mode.
        boolean isave = inside;
        int len = length();
        inside = true;
        spi.engineTextPutc(c);
        if (isave == false) {
            // Example: textPuts("ab") sets inside first, so the two inner textPutc calls skip this
            // step, and math mode is left once after both characters.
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
        // Returns before inside is touched, so a null string changes no state.
        if (s == null) {
            return 0;
        }
        inside = true;
        int	l = s.length();
        for(int i = 0; i < l; i++) {
            char	c = s.charAt(i);
            // A backslash that is the last character cannot start an escape and is output as an
            // ordinary character.
            if (c != '\\' || i + 1 >= l) {
                textPutc(c);
            } else {
                // The rest of the string after the backslash goes to EdbText.parse, whose
                // callbacks reach the engine through textParseListener. Its return value is added
                // to i, and the loop increment then moves one further, which also steps past the
                // backslash.
                i += EdbText.parse(s.substring(i + 1), this.new textParseListener());
            }
        }
        // Math mode opened by the engine while writing this string is closed here, but only when
        // this call is the outermost text call.
        if (isave == false) {
            spi.mathLeave();
        }
        inside = isave;
        return length() - len;
    }
    /**
     * A non-static inner class, so each callback reaches the spi of the document whose textPuts
     * created it.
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
        int len = length();
        // The leading and trailing strings are written with puts as markup, without escape parsing
        // or math handling; only the middle string goes through textPuts.
        if (l != null) {
            this.puts(l);
        }
        // Called even when s is null, where textPuts returns 0, so l and t are still written
        // around it.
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
        // Like the other forwarding methods below, the result is how much length() grew around the
        // engine call. It counts whatever the engine appended, including any prefix written by
        // putc, and is 0 when the engine writes nothing.
        int	len = length();
        spi.enginePutComment(s);
        return length() - len;
    }

    /**
     * SMG処理開始コード出力。
     * @return 出力された文字数
     */
    public int putSMGBegin() {
        // Begin, delimiter and end are separate calls so the caller places content between them;
        // nothing here checks that they are paired.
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
        // Counterpart of the SMG calls above, with pairing likewise left to the caller.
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
        // The title is handed to the engine unchanged.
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
        // Nothing here tracks open lists, so matching listingBegin with listingEnd is left to the
        // caller.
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
        // The item string is forwarded as is; the tree printer in EdbDocSpi passes null here.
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
        // fgc is passed unchanged; EdbDocSpi.engineDecorationBegin derives it from a "#rrggbb"
        // string.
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
        // Each begin and end is an independent engine hook; the tree printer calls them in the
        // order colour, bold, italic, underline and closes them in reverse.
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
        // eoiEnd takes the same id, so both ends of the element carry it.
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
        // Formatting is left to the engine; the default in EdbDocSpi writes date.toText(fmt)
        // through textPuts.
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
        // date holds the start at index 0 and the end at index 1; the default engine writes
        // nothing for a reversed range or one where neither date is usable.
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
        // The default engine reads both page[0] and page[1], so a shorter array throws
        // ArrayIndexOutOfBoundsException there.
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
        // The default engine multiplies amount by 1000 in the latin form and writes it unscaled
        // otherwise.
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
        // The defaults for this and putURL write the string through textPuts, so backslashes in it
        // are parsed as escapes.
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
     * 文書要素出力。
     * @param cs 文書要素 (nullは飛ばす)
     * @return 出力された文字数
     */
    public int print(Content... cs) {
        // Each element goes to enginePrint in order; the default there drops null and any element
        // excluded for this engine's DML set. A call with no arguments writes nothing and returns
        // 0.
        int len = length();
        for (Content c : cs) {
            spi.enginePrint(c);
        }
        return length() - len;
    }

    static Class loadClass(String className) {
        try {
            // Class.forName also initializes the engine class, running its static initializers.
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            // The checked exception becomes an Error that carries the original cause, so the
            // static block can call this without a try.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

    //------------------------------------------------------------------------
    //  文書ツリー
    //  Content (Text, RawText, Container ...) を組み立てて print(Content...) で出力する。
    //  各エンジンは EdbDocSpi.enginePrint() で要素の種類(CT)と属性を解釈し，
    //  解釈できない属性は無視する。
    //------------------------------------------------------------------------

    /**
     * 文書要素の属性。エンジンが種類を見て解釈する。
     */
    public interface AttributeSpi {
    }

    /**
     * 汎用の属性。
     */
    public interface Attribute extends AttributeSpi {
        /**
         * 折り返し禁止
         */
        Attribute NoWrap = new Attribute() {};
    }

    /**
     * 要素の種類
     */
    public enum CT {
        /**
         * The default EdbDocSpi printer acts at the start only for NewLine, TableRow, Cell,
         * UnorderedList and ListItem. It adds a line break after Division, Paragraph, Heading,
         * TableTitle, TableRow, DefinitionTerm and DefinitionDescription.
         */
        Division, Block, Paragraph, Heading,
        Table, TableTitle, TableHead, TableBody, TableRow, Cell,
        UnorderedList, DefinitionList, ListItem, DefinitionTerm, DefinitionDescription,
        Link, Image, NewLine, NewPage
    }

    /**
     * 文字の配置
     */
    public enum TextAlign implements Attribute {
        Left, Center, Right, Top, Middle, Bottom
    }

    /**
     * セル内の配置
     */
    public enum CellAlign implements Attribute {
        Left, Center, Right, Both, Top, Middle, Bottom
    }

    /**
     * 文字の太さ
     */
    public enum TextWeight implements Attribute {
        /**
         * The default decoration code acts on Bold; Normal adds nothing there.
         */
        Normal, Bold
    }

    /**
     * 文字の形
     */
    public enum TextShape implements Attribute {
        Italic
    }

    /**
     * 文字の飾り
     */
    public enum TextDecoration implements Attribute {
        Underline
    }

    /**
     * セルの種類
     */
    public enum CellType implements Attribute {
        Header
    }

    /**
     * リストの種類
     */
    public enum ListingType {
        /**
         * Not an element kind itself; createListing maps it to CT.DefinitionList or
         * CT.UnorderedList.
         */
        Unordered, Definition
    }

    /**
     * 辺の指定 (罫線など)
     */
    public enum DIRECTION {
        ALL, TOP, BOTTOM, LEFT, RIGHT
    }

    /**
     * 文字の大きさ (標準に対する百分率: "90%" など)
     */
    public static class TextSize implements Attribute {
        /**
         * Attributes are matched with List.contains, which uses equals, and TextSize does not
         * override equals, so an instance matches only itself.
         */
        public static final TextSize p70 = new TextSize("70%");
        public static final TextSize p80 = new TextSize("80%");
        public static final TextSize p90 = new TextSize("90%");
        public static final TextSize p95 = new TextSize("95%");
        public static final TextSize p100 = new TextSize("100%");
        public static final TextSize p110 = new TextSize("110%");
        public static final TextSize p120 = new TextSize("120%");
        public static final TextSize p150 = new TextSize("150%");
        public static final TextSize p200 = new TextSize("200%");
        private String size;
        public TextSize(String size) {
            this.size = size;
        }
        /**
         * @return "90%" などの指定文字列
         */
        public String getSize() {
            return size;
        }
        /**
         * @return 百分率 (数値でなければ100)
         */
        public double getPercent() {
            try {
                // Example: "90%" gives 90.0, and " 120 % " gives 120.0 once % is removed and the
                // rest trimmed; text such as "large" falls back to 100.0.
                return Double.parseDouble(size.replace("%", "").trim());
            } catch (NumberFormatException ex) {
                return 100.0;
            }
        }
    }

    /**
     * 表の幅と各列の幅 (百分率)
     */
    public static class TableWidth implements Attribute {
        private double width;
        private double[] columns;
        /**
         * The columns array is stored as given, so later changes to it show through getColumns.
         */
        public TableWidth(double width, double[] columns) {
            this.width = width;
            this.columns = columns;
        }
        public double getWidth() {
            return width;
        }
        public double[] getColumns() {
            return columns;
        }
    }

    /**
     * 文書要素
     */
    public static abstract class Content {
        /**
         * Kept in insertion order, duplicates allowed; hasAttribute needs only one match.
         */
        private List<AttributeSpi> attributes = new ArrayList<AttributeSpi>();
        private String fgc, bgc;
        // 出力するDML (limitDML) または出力しないDML (limitExceptDML)
        private Set<String> dmls;
        /**
         * Read only when dmls is set: false prints only for the listed DMLs, true prints for all
         * others.
         */
        private boolean dmlsExcept;

        /**
         * 属性追加 (nullは飛ばす)。
         */
        public Content add(AttributeSpi... attrs) {
            for (AttributeSpi a : attrs) {
                // Null entries are skipped, so optional attributes can be passed directly.
                if (a != null) attributes.add(a);
            }
            return this;
        }
        /**
         * 文字色 (0xRRGGBB)
         */
        public Content fgc(int rgb) {
            // Masks to 24 bits and left-pads to six hex digits. Example: 0xff gives "ff", padded
            // to "00000ff", last six "0000ff", so "#0000ff"; 0x12345678 keeps only "345678".
            String s = "00000" + Integer.toHexString(rgb & 0xffffff);
            return fgc("#" + s.substring(s.length() - 6));
        }
        /**
         * 文字色 ("#rrggbb" または色名，nullは指定なし)
         */
        public Content fgc(String color) {
            fgc = color;
            return this;
        }
        /**
         * 背景色 ("#rrggbb" または色名，nullは指定なし)
         */
        public Content bgc(String color) {
            bgc = color;
            return this;
        }
        /**
         * この要素をリンクにする。
         * @param url リンク先
         * @param attrs リンクの属性
         * @return この要素を入れたリンク要素
         */
        public Container linkTo(CharSequence url, AttributeSpi... attrs) {
            // Returns the new Link container, not this element, so chained calls after linkTo act
            // on the link; a null url leaves source null.
            Container c = enclosedBy(CT.Link, attrs);
            c.source = (url == null ? null : url.toString());
            return c;
        }
        public Container linkTo(java.net.URL url, AttributeSpi... attrs) {
            return linkTo(url == null ? null : url.toString(), attrs);
        }
        /**
         * 指定したDMLでだけ出力する。
         */
        public Content limitDML(String... dml) {
            // Replaces any earlier limitDML or limitExceptDML setting, so the last call wins.
            dmls = new HashSet<String>(Arrays.asList(dml));
            dmlsExcept = false;
            return this;
        }
        /**
         * 指定したDML以外で出力する。
         */
        public Content limitExceptDML(String... dml) {
            dmls = new HashSet<String>(Arrays.asList(dml));
            dmlsExcept = true;
            return this;
        }
        /**
         * この要素を包む要素を作る。
         */
        public Container enclosedBy(CT type, AttributeSpi... attrs) {
            // The new container holds this element as its only child; this element itself is
            // unchanged.
            return new Container(type, attrs).add(this);
        }

        public List<AttributeSpi> getAttributes() {
            return attributes;
        }
        public String getFGC() {
            return fgc;
        }
        public String getBGC() {
            return bgc;
        }
        /**
         * 属性を持つか。
         */
        public boolean hasAttribute(AttributeSpi a) {
            // Uses equals, so enum values and shared constants such as Attribute.NoWrap match by
            // identity.
            return attributes.contains(a);
        }
        /**
         * 指定したDMLの組で出力されるか。
         * @param dmlSet エンジンのDMLの組
         */
        public boolean isToBePrinted(Set<String> dmlSet) {
            // Example: after limitDML("HTML"), an engine whose set is {"HTML"} prints the element
            // and a TeX engine skips it; after limitExceptDML("HTML") the results swap. An empty
            // limitDML() never prints and an empty limitExceptDML() always prints, since no entry
            // can match.
            if (dmls == null) return true;
            for (String d : dmls) {
                if (dmlSet.contains(d)) return !dmlsExcept;
            }
            return dmlsExcept;
        }
        // duplicate用
        void copyTo(Content c) {
            // Attributes go into the copy's own list, but the dmls set object is shared; limitDML
            // and limitExceptDML replace the set instead of editing it, so later calls on one side
            // leave the other alone.
            c.attributes.addAll(attributes);
            c.fgc = fgc;
            c.bgc = bgc;
            c.dmls = dmls;
            c.dmlsExcept = dmlsExcept;
        }
    }

    /**
     * 文字列要素。EDBテキスト(\M{..}などのエスケープを含む)として出力される。
     */
    public static class Text extends Content {
        /**
         * 空の要素
         */
        public static final Content Blank = new Text("");
        /**
         * 改行
         */
        public static final Content NewLine = new Container(CT.NewLine);
        /**
         * 空白
         */
        public static final Content Space = new Text(" ");

        private CharSequence text;
        public Text(CharSequence s) {
            // Null becomes an empty string, so getText never returns null.
            text = (s == null ? "" : s);
        }
        public CharSequence getText() {
            return text;
        }
        /**
         * Overridden only to return Text, so calls chain without a cast.
         */
        public Text add(AttributeSpi... attrs) {
            super.add(attrs);
            return this;
        }
    }

    /**
     * 生の文字列要素。DMLのマークアップとしてそのまま出力される。
     */
    public static class RawText extends Text {
        /**
         * 出力上の改行
         */
        public static final Content NewLine = new RawText("\n");
        /**
         * Being a Text, it goes through engineTextPrint, which tells it apart with instanceof and
         * writes it with puts, without escape parsing. RawText.NewLine is a literal "\n" written
         * as is, whereas Text.NewLine is a CT.NewLine container.
         */
        public RawText(CharSequence s) {
            super(s);
        }
    }

    /**
     * 整数の要素
     */
    public static class IntegerText extends Text {
        private long value;
        public IntegerText(long v) {
            // The displayed text is the plain decimal form of v; the two-argument form allows
            // display text that differs from the value getValue reports.
            this(v, "" + v);
        }
        public IntegerText(long v, String s) {
            super(s);
            value = v;
        }
        public long getValue() {
            return value;
        }
    }

    /**
     * 実数の要素
     */
    public static class RealText extends Text {
        private double value;
        /**
         * 小数点以下3桁まで (末尾の0は省く．NaN・無限大はそのまま)
         */
        public RealText(double v) {
            // Rounds half up to three places, strips trailing zeros, and uses toPlainString to
            // avoid exponent form. Example: 1.23456 gives "1.235", 2.5 gives "2.5", and 100.0
            // becomes 1E+2 after stripping but prints as "100".
            this(v, Double.isFinite(v) ? java.math.BigDecimal.valueOf(v).setScale(3, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() : Double.toString(v));
        }
        /**
         * 小数点以下の桁数を指定
         */
        public RealText(int digits, double v) {
            // String.format uses the default locale, so the decimal separator can differ from the
            // three-place constructor; 2 digits and 3.14159 give "3.14" where the separator is a
            // dot.
            this(v, String.format("%." + digits + "f", v));
        }
        public RealText(double v, String s) {
            super(s);
            value = v;
        }
        public double getValue() {
            return value;
        }
    }

    /**
     * 要素を入れる要素。種類(CT)がnullなら単なるまとまり。
     */
    public static class Container extends Content {
        /**
         * Null makes a plain grouping; the default printer adds no structure for it, only its
         * decorations.
         */
        private CT type;
        private int level;
        /**
         * Spans default to 1 and are changed only by createCell and setColSpan, without checks for
         * zero or negative values.
         */
        private int rowSpan = 1, colSpan = 1;
        /**
         * Link target for CT.Link, file name or URL for CT.Image.
         */
        private String source;
        private List<Content> contents = new ArrayList<Content>();

        public Container() {
        }
        /**
         * Builds a typeless grouping of the given elements, skipping nulls.
         */
        public Container(Content... cs) {
            add(cs);
        }
        public Container(CT type, AttributeSpi... attrs) {
            this.type = type;
            add(attrs);
        }

        /**
         * 要素追加 (nullは飛ばす)。
         */
        public Container add(Content... cs) {
            for (Content c : cs) {
                if (c != null) contents.add(c);
            }
            return this;
        }
        public Container add(Collection<? extends Content> cs) {
            // Converts to an array so that the null-skipping add also applies to collection
            // members.
            return add(cs.toArray(new Content[0]));
        }
        public Container add(AttributeSpi... attrs) {
            super.add(attrs);
            return this;
        }
        /**
         * 文字列要素追加。
         */
        public Container addText(CharSequence s) {
            return add(new Text(s));
        }
        /**
         * 既に要素があれば区切りを追加。
         */
        public Container delimit(Content delimiter) {
            // Example: calling delimit(Text.Space) before each add yields "a b c" with no leading
            // space, because the first call finds the container empty.
            if (hasContent()) add(delimiter);
            return this;
        }
        /**
         * 要素をn回追加。
         */
        public Container repeatAdd(int n, Content... cs) {
            // The same element objects are added n times, not copies; n of zero or less adds
            // nothing.
            for (int i = 0; i < n; i++) {
                add(cs);
            }
            return this;
        }
        /**
         * 複製 (属性と要素の並びを写す。要素そのものは共有)。
         */
        public Container duplicate() {
            // Shallow copy: the child list is new but holds the same child objects, so editing a
            // child shows in both containers, while adding children or attributes to one does not.
            Container c = new Container(type);
            copyTo(c);
            c.level = level;
            c.rowSpan = rowSpan;
            c.colSpan = colSpan;
            c.source = source;
            c.contents.addAll(contents);
            return c;
        }
        public boolean hasContent() {
            return !contents.isEmpty();
        }
        public int contentSize() {
            return contents.size();
        }
        /**
         * 含まれる文字列を集める (改行は'\n')。
         * @param sb 追加先 (nullなら新しく作る)
         */
        public StringBuilder collectText(StringBuilder sb) {
            if (sb == null) sb = new StringBuilder();
            // A NewLine container contributes its break before any children; attributes and DML
            // limits are ignored here.
            if (type == CT.NewLine) sb.append('\n');
            for (Content c : contents) {
                // Every Text subclass, RawText included, contributes its text unchanged.
                if (c instanceof Container) ((Container)c).collectText(sb);
                else if (c instanceof Text) sb.append(((Text)c).getText());
            }
            return sb;
        }
        public void setColSpan(int n) {
            colSpan = n;
        }
        public Container fgc(String color) {
            super.fgc(color);
            return this;
        }
        public Container bgc(String color) {
            super.bgc(color);
            return this;
        }
        public Container limitDML(String... dml) {
            super.limitDML(dml);
            return this;
        }
        public Container limitExceptDML(String... dml) {
            super.limitExceptDML(dml);
            return this;
        }

        public CT getType() {
            return type;
        }
        /**
         * @return 見出しのレベル
         */
        public int getLevel() {
            return level;
        }
        public int getRowSpan() {
            return rowSpan;
        }
        public int getColSpan() {
            return colSpan;
        }
        /**
         * @return 画像のファイル名・URL，リンク先
         */
        public String getSource() {
            return source;
        }
        public List<Content> getContents() {
            return contents;
        }
        /**
         * 表の列数 (行ごとのセルのcolSpanの和の最大)。
         */
        public int countColumns() {
            // Example: a row whose cells have colSpan 1 and 2, plus a row with one cell, gives
            // max(3, 1) = 3. rowSpan is not considered, so a row below a tall cell counts only its
            // own cells.
            int n = 0;
            for (Content c : contents) {
                if (!(c instanceof Container)) continue;
                Container cc = (Container)c;
                if (cc.type == CT.TableRow) {
                    int m = 0;
                    for (Content cell : cc.contents) {
                        if (cell instanceof Container) m += ((Container)cell).colSpan;
                    }
                    n = Math.max(n, m);
                } else if (cc.type == CT.TableHead || cc.type == CT.TableBody || cc.type == null) {
                    n = Math.max(n, cc.countColumns());
                }
            }
            return n;
        }
    }

    /**
     * 空のセル
     */
    public static final Content BlankCell = createCell();

    // 要素を作る
    private static Container create(CT type, Content c, AttributeSpi[] attrs) {
        // add skips a null c, in which case the result is an empty container of that type.
        return new Container(type, attrs).add(c);
    }

    /**
     * 表
     */
    public static Container createTable(AttributeSpi... attrs) {
        return new Container(CT.Table, attrs);
    }
    /**
     * 題名つきの表
     */
    public static Container createTable(CharSequence title, AttributeSpi... attrs) {
        // The title becomes the table's first child, ahead of any rows added later.
        return createTable(attrs).add(createTableTitle(title));
    }
    /**
     * 表の題名 (USSではシート名)
     */
    public static Container createTableTitle(CharSequence title) {
        return create(CT.TableTitle, new Text(title), new AttributeSpi[0]);
    }
    public static Container createTableHead() {
        return new Container(CT.TableHead);
    }
    public static Container createTableBody() {
        return new Container(CT.TableBody);
    }
    public static Container createTableRow(AttributeSpi... attrs) {
        return new Container(CT.TableRow, attrs);
    }
    public static Container createCell(AttributeSpi... attrs) {
        return new Container(CT.Cell, attrs);
    }
    public static Container createCell(CharSequence s, AttributeSpi... attrs) {
        return create(CT.Cell, new Text(s), attrs);
    }
    public static Container createCell(Content c, AttributeSpi... attrs) {
        return create(CT.Cell, c, attrs);
    }
    /**
     * 行・列をまたぐセル
     * @param rows 行数
     * @param cols 列数
     */
    public static Container createCell(int rows, int cols, AttributeSpi... attrs) {
        Container c = createCell(attrs);
        // rows and cols are stored unchecked; countColumns sums cols across a row.
        c.rowSpan = rows;
        c.colSpan = cols;
        return c;
    }
    public static Container createCell(int rows, int cols, CharSequence s, AttributeSpi... attrs) {
        return createCell(rows, cols, attrs).add(new Text(s));
    }
    /**
     * 見出し
     * @param level レベル (1〜)
     */
    public static Container createHeading(int level, AttributeSpi... attrs) {
        Container c = new Container(CT.Heading, attrs);
        // level is stored unchecked, and the default printer in EdbDocSpi does not read it.
        c.level = level;
        return c;
    }
    public static Container createHeading(int level, CharSequence s, AttributeSpi... attrs) {
        return createHeading(level, attrs).add(new Text(s));
    }
    /**
     * 行内のまとまり
     */
    public static Container createBlock(AttributeSpi... attrs) {
        return new Container(CT.Block, attrs);
    }
    public static Container createBlock(CharSequence s, AttributeSpi... attrs) {
        return create(CT.Block, new Text(s), attrs);
    }
    public static Container createBlock(Content c, AttributeSpi... attrs) {
        return create(CT.Block, c, attrs);
    }
    /**
     * 段落
     */
    public static Container createParagraph(AttributeSpi... attrs) {
        return new Container(CT.Paragraph, attrs);
    }
    public static Container createParagraph(CharSequence s, AttributeSpi... attrs) {
        return create(CT.Paragraph, new Text(s), attrs);
    }
    /**
     * リスト
     */
    public static Container createListing(ListingType t, AttributeSpi... attrs) {
        // Any type other than Definition, null included, gives an unordered list.
        return new Container(t == ListingType.Definition ? CT.DefinitionList : CT.UnorderedList, attrs);
    }
    public static Container createListItem(AttributeSpi... attrs) {
        return new Container(CT.ListItem, attrs);
    }
    public static Container createListItem(CharSequence s, AttributeSpi... attrs) {
        return create(CT.ListItem, new Text(s), attrs);
    }
    public static Container createDefinitionTerm(AttributeSpi... attrs) {
        return new Container(CT.DefinitionTerm, attrs);
    }
    public static Container createDefinitionTerm(CharSequence s, AttributeSpi... attrs) {
        return create(CT.DefinitionTerm, new Text(s), attrs);
    }
    public static Container createDefinitionDescription(AttributeSpi... attrs) {
        return new Container(CT.DefinitionDescription, attrs);
    }
    public static Container createDefinitionDescription(CharSequence s, AttributeSpi... attrs) {
        return create(CT.DefinitionDescription, new Text(s), attrs);
    }
    /**
     * 画像
     * @param src ファイル名・URL
     */
    public static Container createImage(String src, AttributeSpi... attrs) {
        Container c = new Container(CT.Image, attrs);
        // A null src is kept as null.
        c.source = src;
        return c;
    }
    /**
     * 改ページ
     */
    public static Container createNewPage() {
        return new Container(CT.NewPage);
    }
}
