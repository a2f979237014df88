/*
 * Static text helpers: predicates on code points and whole strings, normalization into the
 * database's canonical one-line form, kana conversion and reading-order keys, ISSN and URL
 * handling, and lenient C-style number parsing. Most of the functions that take text accept null
 * and return a defined value instead of throwing.
 */
package jp.ac.ixteria.db.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * テキスト操作の共通関数群（旧 jp.ac.ixteria.edb.EdbText の静的関数の後継）。
 */
public class TextUtility {

    /** trueの場合，変換処理の冗長出力を一切行わない */
    public static boolean text_operation_force_silent = false;

    // ------------------------------------------------------------------
    // 判定
    // ------------------------------------------------------------------

    /** nullでも空文字列でもないテキスト */
    public static boolean textIsValid(CharSequence s) {
        return s != null && s.length() > 0;
    }

    /** 空白以外の文字を含むテキスト */
    public static boolean textIsUsable(CharSequence s) {
        if (!textIsValid(s)) return false;
        // Checks code points, so supplementary characters count whole; e.g. "  \t" is false and "
        // a" is true.
        return s.codePoints().anyMatch(cp -> !Character.isWhitespace(cp));
    }

    /** Latin文字（いわゆる半角英数記号: 0x20～0x7E）のみからなるテキスト */
    public static boolean textIsEnglish(CharSequence s) {
        // Tests UTF-16 chars, so any surrogate fails, as do control characters like tab or
        // newline: "a\tb" is false. null counts as English.
        return s == null || s.chars().allMatch(c -> 0x20 <= c && c <= 0x7E);
    }

    public static boolean textIsAscii(CharSequence s) {
        // Unlike textIsEnglish, control characters below 0x20 pass here.
        return s == null || s.codePoints().allMatch(TextUtility::textIsAscii);
    }

    public static boolean textIsAscii(int cp) {
        return cp < 0x80;
    }

    public static boolean textIsAlNum(int cp) {
        return ('0' <= cp && cp <= '9') || ('A' <= cp && cp <= 'Z') || ('a' <= cp && cp <= 'z');
    }

    public static boolean textIsKatakana(int cp) {
        return 0x30A0 <= cp && cp <= 0x30FF;
    }

    /** 全ての文字が大文字のアルファベット */
    public static boolean textIsUpper(CharSequence s) {
        // Empty text is false, and a digit or space anywhere makes it false because neither is
        // upper case.
        return textIsValid(s) && s.codePoints().allMatch(Character::isUpperCase);
    }

    /** 読み（ひらがな・カタカナ・長音・空白）のみからなるテキスト */
    public static boolean textIsPronounce(CharSequence s) {
        // The range covers both kana blocks, so marks such as ー and ・ also pass; null counts as a
        // reading.
        return s == null || s.codePoints().allMatch(cp -> (0x3041 <= cp && cp <= 0x30FF) || Character.isWhitespace(cp));
    }

    public static boolean textIsLong(CharSequence s) {
        if (!textIsValid(s)) return false;
        try {
            // Trims before parsing, so " 42 " is a long while "42abc" and "4.0" are not; values
            // beyond the long range fail as well.
            Long.parseLong(s.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean textIsInteger(CharSequence s) {
        if (!textIsLong(s)) return false;
        long v = Long.parseLong(s.toString().trim());
        // Range check on the parsed long, e.g. 2147483648 is a long but not an integer.
        return Integer.MIN_VALUE <= v && v <= Integer.MAX_VALUE;
    }

    /**
     * Accepts forms such as "1.", ".5" and "1e3", but not "." alone or "e3".
     */
    private static final Pattern REAL = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    public static boolean textIsReal(CharSequence s) {
        return textIsValid(s) && REAL.matcher(s.toString().trim()).matches();
    }

    /** ISSN（NNNN-NNNC，Cはチェック数字またはX） */
    public static boolean textIsISSN(String s) {
        if (s == null || !s.matches("\\d{4}-\\d{3}[\\dX]")) return false;
        int sum = 0;
        // Weights run from 8 down to 2, skipping the hyphen: for 0317-8471 the sum is
        // 0*8+3*7+1*6+7*5+8*4+4*3+7*2 = 120, 120 % 11 = 10, (11-10) % 11 = 1, which matches the
        // last digit. A result of 10 is written X.
        for (int i = 0, w = 8; i < 8; i++) {
            if (i == 4) continue;
            sum += (s.charAt(i) - '0') * w--;
        }
        int c = (11 - sum % 11) % 11;
        return s.charAt(8) == (c == 10 ? 'X' : (char) ('0' + c));
    }

    public static boolean textIsDOI(String s) {
        // A "10." prefix with 4 to 9 digits, a slash, then a suffix without whitespace;
        // surrounding whitespace is trimmed first.
        return s != null && s.trim().matches("10\\.\\d{4,9}/\\S+");
    }

    // ------------------------------------------------------------------
    // 変換
    // ------------------------------------------------------------------

    /** 改行・タブ等の空白の並びを1つの空白にまとめ，前後の空白を除いた1行テキスト（nullは""） */
    public static String textToOneLine(CharSequence s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                // space turns true only once some text has been kept, so leading whitespace is
                // dropped, and a space is written only before the next non-space, so trailing
                // whitespace vanishes; e.g. "  a \n b  " gives "a b".
                space = b.length() > 0;
            } else {
                if (space) b.append(' ');
                space = false;
                b.append(c);
            }
        }
        return b.toString();
    }

    /** 空白を全て除いた1語のテキスト（nullは""） */
    public static String textToOneWord(String s) {
        if (s == null) return "";
        // Java's \s matches only ASCII whitespace by default, so an ideographic space survives
        // here.
        return s.replaceAll("\\s+", "");
    }

    /**
     * データベース内での標準形への変換（Unicode互換文字の正規化: 全角英数記号・全角空白→Latin文字，
     * 半角カナ→全角カナ，機種依存文字の分解）をした1行テキスト。
     * verboseの場合，変換が起きたことを報告する。
     */
    public static String textConversionOL(String s, boolean verbose) {
        String t = textToOneLine(s);
        // NFKC folds compatibility forms, e.g. full-width "ＡＢ１" to "AB1" and half-width katakana
        // to full-width; the full-width space becomes an ordinary space, which is why the result
        // passes through textToOneLine again.
        String c = Normalizer.normalize(t, Normalizer.Form.NFKC);
        if (verbose && !text_operation_force_silent && !c.equals(t))
            System.err.println("textConversion: \"" + t + "\" -> \"" + c + "\"");
        return textToOneLine(c);
    }

    // ひらがな（ぁ～ゖ，ゝゞ）とカタカナ（ァ～ヶ，ヽヾ）の対応はコード位置の差0x60
    private static String shiftKana(String s, int base, int delta) {
        if (s == null) return null;
        StringBuilder b = new StringBuilder(s.length());
        s.codePoints().forEach(cp -> {
            int o = cp - base;
            // Only the offsets listed in the mapping above are shifted; any other code point, such
            // as ー, is copied unchanged.
            b.appendCodePoint((0x01 <= o && o <= 0x56) || o == 0x5D || o == 0x5E ? cp + delta : cp);
        });
        return b.toString();
    }

    public static String textHiraganaToKatakana(String s) {
        return shiftKana(s, 0x3040, 0x60);
    }

    public static String textKatakanaToHiragana(String s) {
        return shiftKana(s, 0x30A0, -0x60);
    }

    private static final String SMALL_KANA = "ぁぃぅぇぉっゃゅょゎゕゖ";
    private static final String LARGE_KANA = "あいうえおつやゆよわかけ";

    /** 読みの並び順のキー（濁点・半濁点と小書きを除いた清音のカタカナ，空白なし．索引の見出しの順列表記と同じ） */
    public static String textToPronounceOrder(String s) {
        if (s == null) return "";
        // NFD of the hiragana splits voiced kana into a base plus a combining mark, so dropping
        // those marks below turns が into か; e.g. "ガッコウ" yields "カツコウ".
        String t = Normalizer.normalize(textKatakanaToHiragana(s), Normalizer.Form.NFD);
        StringBuilder b = new StringBuilder(t.length());
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '\u3099' || c == '\u309A' || Character.isWhitespace(c)) continue;
            int k = SMALL_KANA.indexOf(c);
            b.append(k >= 0 ? LARGE_KANA.charAt(k) : c);
        }
        return textHiraganaToKatakana(Normalizer.normalize(b, Normalizer.Form.NFC));
    }

    /** ISSNの表記を整える（空白除去，大文字化，8桁ならハイフン挿入） */
    public static String textBeISSN(String s) {
        if (s == null) return null;
        String t = textToOneWord(s).toUpperCase();
        // e.g. " 0317 847x " becomes "0317-847X"; anything that is not eight digits with an
        // optional final X comes back without a hyphen.
        if (t.matches("\\d{7}[\\dX]")) t = t.substring(0, 4) + "-" + t.substring(4);
        return t;
    }

    public static CharSequence textURLEncode(String s) {
        // URLEncoder uses form encoding, so a space becomes "+" rather than "%20".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public static String textURLDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Malformed escapes such as "%zz" return the input unchanged instead of throwing.
            return s;
        }
    }

    // ------------------------------------------------------------------
    // 数値
    // ------------------------------------------------------------------

    private static final Pattern LEADING_INTEGER = Pattern.compile("^\\s*([+-]?\\d+)");
    private static final Pattern LEADING_REAL = Pattern.compile("^\\s*([+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)");

    /** 先頭の整数部分を読む（C言語のatoiと同様）。読めない場合は0 */
    public static int textToInteger(CharSequence s) {
        return textToInteger(s, 0);
    }

    public static int textToInteger(CharSequence s, int defaultValue) {
        // Narrowed by a plain cast, so values beyond int range wrap, e.g. "4294967297" gives 1.
        return (int) textToLong(s, defaultValue);
    }

    public static long textToLong(CharSequence s) {
        return textToLong(s, 0L);
    }

    private static long textToLong(CharSequence s, long defaultValue) {
        if (s == null) return defaultValue;
        Matcher m = LEADING_INTEGER.matcher(s);
        if (!m.find()) return defaultValue;
        try {
            // Only the leading run is read: " -12abc" gives -12; digits beyond the long range fail
            // to parse and give the default.
            return Long.parseLong(m.group(1));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** 先頭の実数部分を読む（C言語のatofと同様）。読めない場合は0.0 */
    public static double textToReal(CharSequence s) {
        return textToReal(s, 0.0);
    }

    public static double textToReal(CharSequence s, double defaultValue) {
        if (s == null) return defaultValue;
        Matcher m = LEADING_REAL.matcher(s);
        if (!m.find()) return defaultValue;
        // The regex only captures text that Double.parseDouble accepts; e.g. "3.5kg" gives 3.5 and
        // "1e400" gives Infinity.
        return Double.parseDouble(m.group(1));
    }

    /** 小数点以下digits桁（四捨五入）の固定小数点表記 */
    public static String textFromReal(int digits, double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) return Double.toString(d);
        // new BigDecimal(d) keeps the exact binary value, so 2.675 becomes "2.67" at 2 digits,
        // because it is stored slightly below 2.675.
        return new BigDecimal(d).setScale(digits, RoundingMode.HALF_UP).toPlainString();
    }

    public static String textFromReal3g(int digits, double d) {
        // Delegates to textFromReal, so digits counts decimal places here too.
        return textFromReal(digits, d);
    }
}
