/*
 * Holds a caption as English and Japanese main and sub texts plus a pronunciation text, built up
 * by appending other captions or strings. Mode bit flags, tested by the static helpers, choose the
 * delimiter and other caption options, and childMode passes these on with the delimiter choice
 * removed. The complete flag is combined with logical AND across appended captions, so a single
 * incomplete part marks the whole caption as still loading. Japanese getters fall back to the
 * English text when no valid Japanese text is present.
 */
package jp.ac.ixteria.edb;

/**
* EDB カタログ見出し
*/
public class EdbCaption
{
	/**
	 * Bit flags combined into the mode value; each helper below tests one bit, and the "Recurse"
	 * and "Reverse" helpers are true when the matching "no" bit is clear.
	 */
	public static final int CAP_long		= 0x0001;	// long
	public static final int CAP_norecurse	= 0x0002;	// not recursive 
	public static final int CAP_nomapto		= 0x0004;	// no mapto
	public static final int CAP_nobracket	= 0x0008;	// no bracket concatenation
	public static final int CAP_noreverse	= 0x0010;	// no reverse
	public static final int CAP_delimiter_comma		= 0x0020;	// concat with comma
	public static final int CAP_delimiter_newline	= 0x0040;	// concat with newline

	public static boolean isCapLong  (int m) { return (m & CAP_long) != 0; }
	public static boolean isCapRecurse  (int m) { return (m & CAP_norecurse) == 0; }
	public static boolean isCapNoRecurse(int m) { return (m & CAP_norecurse) != 0; }
	public static boolean isCapNoMapto  (int m) { return (m & CAP_nomapto) != 0; }
	public static boolean isCapNoBracket(int m) { return (m & CAP_nobracket) != 0; }
	public static boolean isCapReverse  (int m) { return (m & CAP_noreverse) == 0; }
	public static boolean isCapNoReverse(int m) { return (m & CAP_noreverse) != 0; }
	public static boolean isCapDelimiterComma  (int m) { return (m & CAP_delimiter_comma) != 0; }
	public static boolean isCapDelimiterNewline(int m) { return (m & CAP_delimiter_newline) != 0; }

	static final int MAX_CAP_RECURSE = 10;

	int mode;

	String main_en = "";
	String main_ja = "";
	String main_pr = "";
	String sub_en = "";
	String sub_ja = "";
	boolean complete = true;

	public EdbCaption() { this(0); }
	public EdbCaption(int m) {  mode = m; }

	public boolean mainIsEmpty() {
		if (EdbText.isValid(main_en)) return false;
		if (EdbText.isValid(main_ja)) return false;
		if (EdbText.isValid(main_pr)) return false;
		return true;
	}
	public boolean subIsEmpty() {
		if (EdbText.isValid(sub_en)) return false;
		if (EdbText.isValid(sub_ja)) return false;
		return true;
	}
	public boolean isEmpty() {
		if (!mainIsEmpty()) return false;
		if (!subIsEmpty()) return false;
		return true;
	}

	public String getMainEnglish() { return main_en; }
	public String getMainJapanese() { return EdbText.isValid(main_ja) ? main_ja : main_en; }
	public String getMainPronounce() { return main_pr; }
	public String getMain() { return getMainJapanese(); }

	public String getSubEnglish() { return sub_en; }
	public String getSubJapanese() { return EdbText.isValid(sub_ja) ? sub_ja : sub_en; }
	public String getSub() { return getSubJapanese(); }

	public boolean isLoading() { return !complete; }
	public boolean isComplete() { return complete; }
	public void setComplete(boolean c) { complete = c; }

	public int getMode() { return mode; }
	/**
	 * Clears both delimiter bits so nested captions fall back to the "/" delimiter; for example
	 * mode 0x0021 becomes 0x0001.
	 */
	public int childMode() { return (mode & ~(CAP_delimiter_comma | CAP_delimiter_newline)); }

	public String toString() {
		String sub = getSub();
		return getMain() + (EdbText.isValid(sub) ? (" (" + sub + ")") : "");
	}

	/**
	 * The delimiter is inserted only when this side already has valid text. For example, main_en
	 * "A" plus "B" with "," gives "A,B", while an empty main_en gives just "B".
	 */
	public void concatenate(String delim, EdbCaption c) {
		String s = c.getMainEnglish();
		if (EdbText.isValid(s)) main_en = main_en + (EdbText.isValid(main_en) ? delim : "") + s;
		// getMainJapanese falls back to English, so a caption with no Japanese text still adds its
		// English text to main_ja.
		s = c.getMainJapanese();
		if (EdbText.isValid(s)) main_ja = main_ja + (EdbText.isValid(main_ja) ? delim : "") + s;
		s = c.getMainPronounce();
		if (EdbText.isValid(s)) main_pr = main_pr + (EdbText.isValid(main_pr) ? delim : "") + s;
		s = c.getSubEnglish();
		if (EdbText.isValid(s)) sub_en = sub_en + (EdbText.isValid(sub_en) ? delim : "") + s;
		s = c.getSubJapanese();
		if (EdbText.isValid(s)) sub_ja = sub_ja + (EdbText.isValid(sub_ja) ? delim : "") + s;
		// Once any appended caption is incomplete, this caption stays incomplete.
		complete = complete && c.complete;
	}
	/**
	 * Newline takes precedence over comma when both bits are set; with neither bit set, "/" is
	 * used.
	 */
	public void concatenate(EdbCaption c) {
		if (isCapDelimiterNewline(mode)) concatenate("\n", c);
		else if (isCapDelimiterComma(mode)) concatenate(",", c);
		else concatenate("/", c);
	}

	public void concatenate(String en, String ja) {
		if (EdbText.isValid(en)) main_en = main_en + (EdbText.isValid(main_en) ? "/" : "") + en;
		if (EdbText.isValid(ja)) main_ja = main_ja + (EdbText.isValid(main_ja) ? "/" : "") + ja;
	}
	/**
	 * Pronunciations are joined with a space, while the English and Japanese texts use "/".
	 */
	public void concatenate(String en, String ja, String pr) {
		if (EdbText.isValid(en)) main_en = main_en + (EdbText.isValid(main_en) ? "/" : "") + en;
		if (EdbText.isValid(ja)) main_ja = main_ja + (EdbText.isValid(main_ja) ? "/" : "") + ja;
		if (EdbText.isValid(pr)) main_pr = main_pr + (EdbText.isValid(main_pr) ? " " : "") + pr;
	}
	public void concatenate(String s) { concatenate(s, s); }

	/**
	 * Appends the other caption's main texts to this caption's sub texts, which fills a bracketed
	 * subtitle from a full caption; its sub texts and pronunciation are ignored.
	 */
	public void concatenateSub(String delim, EdbCaption c) {
		String s = c.getMainEnglish();
		if (EdbText.isValid(s)) sub_en = sub_en + (EdbText.isValid(sub_en) ? delim : "") + s;
		s = c.getMainJapanese();
		if (EdbText.isValid(s)) sub_ja = sub_ja + (EdbText.isValid(sub_ja) ? delim : "") + s;
		complete = complete && c.complete;
	}
	public void concatenateSub(EdbCaption c) {
		concatenateSub("/", c);
	}

	public void mainToLowerCase() {
		main_en = main_en.toLowerCase();
		main_ja = main_ja.toLowerCase();
	}
	public void subToLowerCase() {
		sub_en = sub_en.toLowerCase();
		sub_ja = sub_ja.toLowerCase();
	}
}
