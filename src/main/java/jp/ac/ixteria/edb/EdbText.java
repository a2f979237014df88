/*
 * Gathers static text tests and conversions, a parser for EDB escape sequences, and per-instance
 * character table lookups. Most static tests delegate to TextUtility; the local ones use regular
 * expressions or an ISO-2022-JP encoder. An instance holds two maps filled by ccInitialize from
 * the gate's CTABLE rows, one keyed by character name and one by the inner character, and every
 * cc* method and toEnglish/toJapanese read those maps. ccInitialize must run while the gate is
 * connected; before that, or when the gate is absent, lookups find nothing and names or text come
 * back unchanged.
 */
package jp.ac.ixteria.edb;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.TextUtility;

/**
 * EDBテキストの操作。
 * 静的関数はテキストの判定・変換（jp.ac.ixteria.db.common.TextUtility と共通のものはそちらを呼ぶ），
 * インスタンスはEDBゲートから得た文字コード表（CTABLE）によるEDBテキストの文字変換を行う。
 *
 * EDBテキストのエスケープ: \{ \} \\ は文字そのもの，\L は改行，
 * \C{name}（文字名），\M{数式} \_{下付き} \^{上付き} \P{画像EID} \N{...} \D{...} \I{...}。
 */
public class EdbText {

    // ------------------------------------------------------------------
    // テキストの判定
    // ------------------------------------------------------------------

    public static boolean isValid(CharSequence s) { return TextUtility.textIsValid(s); }
    public static boolean isUsable(String s) { return TextUtility.textIsUsable(s); }
    public static String getUsable(String s) { return isUsable(s) ? s : ""; }

    public static boolean isInteger(String s) { return TextUtility.textIsInteger(s); }
    public static boolean isReal(String s) { return TextUtility.textIsReal(s); }

    /** 数字のみからなるテキスト */
    public static boolean isDigit(String s) {
        // Digits only, ASCII 0 to 9; full-width digits fail.
        return isValid(s) && s.chars().allMatch(c -> '0' <= c && c <= '9');
    }

    public static boolean isEnglish(String s) { return TextUtility.textIsEnglish(s); }
    /**
     * Printable ASCII only; Java bytes are signed, so every byte of 0x80 or above is negative and
     * fails.
     */
    public static boolean isEnglish(byte b) { return 0x20 <= b && b <= 0x7E; }

    private static final Charset JIS = Charset.forName("ISO-2022-JP");

    /** Latin文字と和文に関連するUnicode文字（JIS X 0208，機種依存文字を除く）のみからなるテキスト */
    public static boolean isJapanese(String s) {
        // Null counts as Japanese. A fresh encoder is made on each call because a CharsetEncoder
        // holds state between uses.
        return s == null || JIS.newEncoder().canEncode(s);
    }

    public static boolean isPronounce(String s) { return TextUtility.textIsPronounce(s); }

    public static boolean isEMail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    public static boolean isURL(String s) {
        return s != null && s.matches("[A-Za-z][A-Za-z0-9+.\\-]*://[^\\s/]+\\S*");
    }

    /** 電話番号（「市外局番-市内局番-番号」，「番号」，国番号「+81-」など） */
    public static boolean isPhone(String s) {
        // Groups of digits and parentheses joined by single hyphens, with an optional leading
        // plus: "+81-3-1234-5678" passes, "03--1234" does not.
        return s != null && s.matches("\\+?[0-9()]+(-[0-9()]+)*");
    }

    /**
     * Year, separator, month, then either a separator and day (with optional 日) or 月 alone;
     * without the day part group 3 is null.
     */
    private static final Pattern DATE_YMD = Pattern.compile("(\\d{4})[/.\\-年](\\d{1,2})(?:[/.\\-月](\\d{1,2})日?|月)?");
    /**
     * Eight digits with no separators, always giving all three groups.
     */
    private static final Pattern DATE_8 = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})");

    /** 日付のテキスト（2024/4/1，2024-04-01，2024年4月1日，20240401，2024/4 など）をEdbDateにする。日付でなければnull */
    public static EdbDate toDate(String s) {
        if (!isValid(s)) return null;
        // Matching runs on the converted text, not on the argument itself.
        String t = TextUtility.textConversionOL(s, false);
        Matcher m = DATE_YMD.matcher(t);
        // "20240401" fails the first pattern because a separator must follow the year, so it falls
        // to the eight-digit form.
        if (!m.matches()) m = DATE_8.matcher(t);
        if (!m.matches()) return null;
        int y = atoi(m.group(1)), mo = atoi(m.group(2)), d = atoi(m.group(3));
        // Only ranges are checked: month 1 to 12 and day up to 31, with day 0 allowed only when
        // the day group is absent, as in "2024/4" or "2024年4月".
        if (mo < 1 || 12 < mo || d < 0 || 31 < d || (d == 0 && m.group(3) != null)) return null;
        return new EdbDate(y, mo, d);
    }

    public static boolean isDate(String s) { return toDate(s) != null; }

    /** 登録されているEIDか */
    public static boolean EIDisValid(EDB edb, int eid) {
        // Both a valid EID number and an object registered in this EDB are required; a null edb
        // gives false.
        return EDB.EIDisValid(eid) && edb != null && edb.getObject(eid) != null;
    }

    public static boolean isEID(EDB edb, int eid) { return EIDisValid(edb, eid); }

    /** EdbCopyPanelで表示するテキストのデータ型 */
    public static String get_jtextType(EDB edb, String s) {
        // Tests go in order, so "20240401" is reported as a date before it can count as an
        // integer, and an integer naming a registered object is a reference.
        if (!isValid(s)) return "データ型：テキスト";
        if (isURL(s)) return "データ型：URL";
        if (isDate(s)) return "データ型：日付";
        if (isInteger(s)) return isEID(edb, atoi(s)) ? "データ型：参照" : "データ型：整数";
        // A single line of at most 32 characters after making it one line is treated as a name.
        if (s.indexOf('\n') < 0 && makeOneLine(s).length() <= 32) return "データ型：名称";
        return "データ型：テキスト";
    }

    // ------------------------------------------------------------------
    // テキストの変換
    // ------------------------------------------------------------------

    public static int atoi(String s) { return TextUtility.textToInteger(s); }
    public static double atof(String s) { return TextUtility.textToReal(s); }
    public static String dtoa3g(int digits, double d) { return TextUtility.textFromReal3g(digits, d); }

    public static String makeOneLine(String s) { return TextUtility.textToOneLine(s); }
    public static String makeOnePhrase(String s) { return TextUtility.textToOneWord(s); }

    /** 区切り文字cより前の部分 */
    public static String car(String s, char c) {
        if (s == null) return "";
        s = s.trim();
        int i = s.indexOf(c);
        // Both ends are trimmed: car("a b c", ' ') is "a", and with no separator the whole trimmed
        // text is returned.
        return (i < 0 ? s : s.substring(0, i)).trim();
    }

    /** 区切り文字cより後の部分（区切り文字が無ければ""） */
    public static String cdr(String s, char c) {
        if (s == null) return "";
        s = s.trim();
        int i = s.indexOf(c);
        // cdr("a b c", ' ') is "b c"; with no separator the result is empty.
        return (i < 0) ? "" : s.substring(i + 1).trim();
    }

    public static String car(String s) { return car(s, ' '); }
    public static String cdr(String s) { return cdr(s, ' '); }

    /** 空白で区切られた語を逆順に並べる（"Taro Yamada" → "Yamada Taro"） */
    public static String reverseWords(String s) {
        String[] w = makeOneLine(s).split(" ");
        StringBuilder b = new StringBuilder();
        // Words are taken from the end, with a space added only between them.
        for (int i = w.length - 1; i >= 0; i--) {
            if (b.length() > 0) b.append(' ');
            b.append(w[i]);
        }
        return b.toString();
    }

    /** 正規表現の特殊文字をエスケープする。条件の引用符を閉じないよう"は任意の1文字とする */
    private static String regexQuote(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            // A double quote becomes ".", which matches any single character, the quote included.
            if (c == '"') b.append('.');
            else {
                // Only these regex metacharacters are escaped: "a.b" becomes "a\.b".
                if ("\\.[]{}()*+?^$|".indexOf(c) >= 0) b.append('\\');
                b.append(c);
            }
        }
        return b.toString();
    }

    /** テキストそのものに一致する正規表現 */
    public static String toRegexText(String s) {
        return regexQuote(makeOneLine(s));
    }

    /** テキストの各語をこの順に含むキャプションに一致する正規表現 */
    public static String toRegexCaption(String s) {
        StringBuilder b = new StringBuilder();
        for (String w : makeOneLine(s).split(" ")) {
            // Words are joined by ".*", so "foo bar" becomes "foo.*bar" and needs the words in
            // that order with anything between them.
            if (b.length() > 0) b.append(".*");
            b.append(regexQuote(w));
        }
        return b.toString();
    }

    // ------------------------------------------------------------------
    // EDBテキストの解析
    // ------------------------------------------------------------------

    public static abstract class ParseListener {
        /** cmd: エスケープ文字の次の文字，s: {}で囲まれた引数（無い場合はnull） */
        public abstract void callback(char cmd, String s);
    }

    /**
     * エスケープ文字（\）の直後からのテキストsを解析し，エスケープ命令をlistenerに渡す。
     * @return 解析で消費した（エスケープ文字の後の）文字数
     */
    public static int parse(String s, ParseListener listener) {
        // Nothing is consumed from invalid text.
        if (!isValid(s)) return 0;
        char cmd = s.charAt(0);
        // Escaped braces, backslash, L, and any command not followed by '{' are single-character
        // commands with no argument and consume one character.
        if (cmd == '{' || cmd == '}' || cmd == '\\' || cmd == 'L' || s.length() < 2 || s.charAt(1) != '{') {
            listener.callback(cmd, null);
            return 1;
        }
        int depth = 0;
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash skips the next character, so escaped braces inside the argument do not
            // change the depth.
            if (c == '\\') i++;
            else if (c == '{') depth++;
            else if (c == '}' && --depth == 0) {
                // Nested braces stay in the argument: for "M{a{b}c}rest" the depth returns to 0 at
                // index 7, the argument is "a{b}c" and 8 is returned.
                listener.callback(cmd, s.substring(2, i));
                return i + 1;
            }
        }
        // 閉じられていない引数は末尾まで
        listener.callback(cmd, s.substring(2));
        // An unclosed argument takes everything after the opening brace and consumes the whole
        // text.
        return s.length();
    }

    // ------------------------------------------------------------------
    // 文字コード表による変換
    // ------------------------------------------------------------------

    private final EDB edb;
    /**
     * Character table rows keyed by character name.
     */
    private final HashMap<String, EdbGate.ResCTABLE> ccByName = new HashMap<>();
    /**
     * The same rows keyed by the inner character, used for reverse lookups from text.
     */
    private final HashMap<String, EdbGate.ResCTABLE> ccByInner = new HashMap<>();

    public EdbText(EDB edb) {
        this.edb = edb;
    }

    /** 文字コード表（name, input, inner, html, tex）をEDBゲートから読む */
    public void ccInitialize() {
        // Both maps are cleared first so a later call does not keep rows from an earlier table;
        // with no connected gate they stay empty.
        ccByName.clear();
        ccByInner.clear();
        EdbGate gate = edb.edbgate;
        if (gate == null || !gate.connected()) return;
        for (Object o : gate.command_CTABLE()) {
            EdbGate.ResCTABLE r = (EdbGate.ResCTABLE) o;
            if (!isValid(r.name)) continue;
            ccByName.put(r.name, r);
            // For the same inner character the first row wins, while a repeated name is
            // overwritten by the later row.
            if (isValid(r.inner)) ccByInner.putIfAbsent(r.inner, r);
        }
    }

    private EdbGate.ResCTABLE cc(String name) {
        EdbGate.ResCTABLE r = ccByName.get(name);
        // Names are looked up first, then the literal character, so a name or the character itself
        // both work as keys.
        return (r != null) ? r : ccByInner.get(name);
    }

    /** 文字名に対応する文字（表に無ければ文字名そのもの） */
    public String ccNameToText(String name) {
        EdbGate.ResCTABLE r = cc(name);
        // Unknown names come back unchanged.
        return (r != null && isValid(r.inner)) ? r.inner : name;
    }

    public String ccNameToHTML(String name) {
        EdbGate.ResCTABLE r = cc(name);
        // Without an HTML form the plain character is used, and failing that the name.
        return (r != null && isValid(r.html)) ? r.html : ccNameToText(name);
    }

    public String ccNameToTeX(String name) {
        EdbGate.ResCTABLE r = cc(name);
        return (r != null && isValid(r.tex)) ? r.tex : ccNameToText(name);
    }

    /** 文字のTeX表記（表に無ければnull） */
    public String ccUnicodeToTeX(char c) {
        // Looks up one char by inner character only; names are not consulted here.
        EdbGate.ResCTABLE r = ccByInner.get(String.valueOf(c));
        return (r != null && isValid(r.tex)) ? r.tex : null;
    }

    /**
     * 標準形への変換。Unicode互換文字を正規化し，EDBゲートに接続していればゲートの変換（CTEXT）を施す。
     */
    public String conversion(String text, boolean verbose) {
        // Compatibility characters are normalised locally first, then the gate's CTEXT conversion
        // is applied to that result.
        String s = TextUtility.textConversionOL(text, verbose);
        EdbGate gate = edb.edbgate;
        if (gate != null && gate.connected()) {
            String c = gate.command_CTEXT(s);
            // Tracing happens only when verbose, not forced silent, and the gate actually changed
            // the text.
            if (verbose && !TextUtility.text_operation_force_silent && !c.equals(s))
                edb.trace("conversion: \"" + s + "\" -> \"" + c + "\"");
            s = c;
        }
        return s;
    }

    /** 英文テキスト: Latin文字以外で文字コード表にある文字を\C{name}にする */
    public String toEnglish(String s) {
        if (s == null) return null;
        StringBuilder b = new StringBuilder(s.length());
        s.codePoints().forEach(cp -> {
            // Walking by code point keeps surrogate pairs whole; printable ASCII is never
            // replaced, and characters missing from the table pass through unchanged.
            EdbGate.ResCTABLE r = (0x20 <= cp && cp <= 0x7E) ? null : ccByInner.get(new String(Character.toChars(cp)));
            if (r != null) b.append("\\C{").append(r.name).append('}');
            else b.appendCodePoint(cp);
        });
        return b.toString();
    }

    /**
     * Matches \C{name} where the name itself has no braces.
     */
    private static final Pattern CC_NAME = Pattern.compile("\\\\C\\{([^{}]*)\\}");

    /** 和文テキスト: 和文で使える文字を表す\C{name}をその文字にする */
    public String toJapanese(String s) {
        if (s == null) return null;
        Matcher m = CC_NAME.matcher(s);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            EdbGate.ResCTABLE r = cc(m.group(1));
            // A name is replaced only when its character encodes in ISO-2022-JP; otherwise the
            // original \C{...} text is kept.
            String t = (r != null && isValid(r.inner) && isJapanese(r.inner)) ? r.inner : m.group();
            // quoteReplacement keeps any backslash or dollar sign in the replacement literal
            // instead of letting appendReplacement read it as a group reference.
            m.appendReplacement(b, Matcher.quoteReplacement(t));
        }
        m.appendTail(b);
        return b.toString();
    }

    /** 読み: カタカナをひらがなにする */
    public String toPronounce(String s) {
        return TextUtility.textKatakanaToHiragana(s);
    }
}
