/*
 * Holds a Japanese and an English string, neither ever null, and returns the requested language or
 * falls back to the other one when the requested text is empty. The static primary language is
 * shared by all instances. It decides what get(), toString and the CharSequence methods return,
 * and which language Secondary resolves to. The varargs constructor concatenates per language
 * after applying each part's fallback.
 */
package jp.ac.ixteria.db.common;

/**
 * 多言語（日本語・英語）テキスト。
 * 一方の言語のテキストが無い場合は，他方の言語のテキストを参照する。
 * 文字列としては主言語のテキスト。
 */
public class MLText implements CharSequence {

    /** 言語。Secondaryは主言語でない方の言語を表す */
    public enum ML { JA, EN, Secondary }

    public static final ML JA = ML.JA;
    public static final ML EN = ML.EN;
    public static final ML Secondary = ML.Secondary;

    /** 引数なしのget()が参照する主言語 */
    private static ML primary = ML.JA;

    public static ML getPrimary() { return primary; }
    /**
     * Secondary and null are ignored, so primary always stays JA or EN.
     */
    public static void setPrimary(ML ml) { if (ml == ML.JA || ml == ML.EN) primary = ml; }

    private String ja = "";
    private String en = "";

    public MLText() {
    }

    /** 言語に依らないテキスト */
    public MLText(String s) {
        this(s, s);
    }

    public MLText(CharSequence ja, CharSequence en) {
        if (ja != null) this.ja = ja.toString();
        if (en != null) this.en = en.toString();
    }

    /** 各言語ごとに連結したテキスト (2つのMLTextを日英の組と取り違えないように) */
    public MLText(MLText a, MLText b) {
        this(new MLText[] { a, b });
    }

    /** 各言語ごとに連結したテキスト */
    public MLText(MLText... texts) {
        StringBuilder j = new StringBuilder(), e = new StringBuilder();
        for (MLText t : texts) {
            if (t == null) continue;
            // get applies fallback per part: parts ("犬", "") and ("", "cat") join to ja "犬cat" and
            // en "犬cat", not to "犬" and "cat".
            j.append(t.get(ML.JA));
            e.append(t.get(ML.EN));
        }
        this.ja = j.toString();
        this.en = e.toString();
    }

    public String get() {
        return get(primary);
    }

    private static ML resolve(ML ml) {
        // With primary JA, Secondary means EN, and with primary EN it means JA.
        if (ml == ML.Secondary) return (primary == ML.JA) ? ML.EN : ML.JA;
        return ml;
    }

    public String get(ML ml) {
        ml = resolve(ml);
        String s = (ml == ML.EN) ? en : ja;
        if (TextUtility.textIsValid(s)) return s;
        // Falls back to the other language, which may itself be empty.
        return (ml == ML.EN) ? ja : en;
    }

    public boolean isValid() {
        return TextUtility.textIsValid(ja) || TextUtility.textIsValid(en);
    }

    /** 表示すべき第2言語のテキストが無い */
    public boolean isMonolingual() {
        // True when either side is empty or both are equal, as with MLText(String), which stores
        // the same text in both languages.
        return !TextUtility.textIsValid(ja) || !TextUtility.textIsValid(en) || ja.equals(en);
    }

    @Override
    public String toString() { return get(); }
    @Override
    public int length() { return get().length(); }
    @Override
    public char charAt(int index) { return get().charAt(index); }
    @Override
    public CharSequence subSequence(int start, int end) { return get().subSequence(start, end); }

    public static MLText getHumanReadableName(ML ml) {
        // The name is itself bilingual, so it displays correctly under either primary language.
        if (resolve(ml) == ML.EN) return new MLText("英語", "English");
        return new MLText("日本語", "Japanese");
    }
}
