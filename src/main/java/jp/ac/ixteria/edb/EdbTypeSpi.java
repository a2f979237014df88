/*
 * Defines the database's data types as an abstract base with one nested subclass per type. Each
 * type reports its name, descriptions and explanation, checks a datum, and rewrites the datum into
 * its stored form. A datum holds English, Japanese and pronunciation text plus an EID. checkDatum
 * only reads these fields, while modifyDatum overwrites them with normalised values through the
 * shared EDB instance. Types build on one another: TEXT keeps only English text, TEXT1 and TEXT2
 * narrow it to one or two words, and numeric, date and address types add tests after calling the
 * parent's check and modify. The edb field, and for numeric types ctype, must be set before
 * modifyDatum runs, since normalisation and range clamping read them.
 */
package jp.ac.ixteria.edb;

/** EDB:<BR> <B>データ型の実装.</B>
 * 各データ型の検査，正規化，ドキュメント出力を実装するクラス．
 */
public abstract class EdbTypeSpi {
  // ******************************************************************************
  // *** EDB/型定義
  // ******************************************************************************
  // ==== 共通機能: メンバーオブジェクト
  EDB edb;
  /**
   * Type definition this implementation serves. INTEGER and REAL, and the types derived from them,
   * read their clamping bounds from it in modifyDatum, so it must be non-null before those calls.
   * The package-private edb above supplies the text conversions used by every modifyDatum that
   * normalises text.
   */
  protected EdbType ctype;

  // ==== 派生クラスから項目の値を設定する
  protected static void datumSetEnglish(EdbDatum datum, String s) { datum.d_english = s; }
  /**
   * These static helpers write d_english and d_eid directly into the datum with no check or
   * normalisation, so a value set through them is stored exactly as given until modifyDatum next
   * runs.
   */
  protected static void datumSetEID(EdbDatum datum, int eid) { datum.d_eid = eid; }

  // ==== データ型の情報
  public abstract String  edbtype_getName();
  /**
   * Reports the type's multilingual constant. Among the types here it is true only for EID, NAME,
   * SENTENCE and PARAGRAPH.
   */
  public abstract boolean edbtype_isMultilingual();
  /**
   * Short label and longer label. Both are plain Japanese strings taken from the subclass
   * constants.
   */
  public abstract String  edbtype_getDescription();
  public abstract String  edbtype_getLongDescription();
  /**
   * Returns the bilingual explanation built once as a static EdbBText per type, so every caller
   * shares the same instance.
   */
  public abstract EdbBText edbtype_getExplain();

  // ==== データ型の編集機能
  public abstract boolean edbtype_checkDatum(EdbDatum datum);
  /**
   * Rewrites the datum in place into its stored form. Content that does not fit is mostly replaced
   * by an empty string, or by EID 0, rather than reported, so calling check after modify normally
   * succeeds.
   */
  public abstract void    edbtype_modifyDatum(EdbDatum datum);

  // ==== 範囲とドキュメント出力
  /** 最小値．
    */
  public String edbtype_getMinimum() { return ""; }
  /** 最大値．
    */
  public String edbtype_getMaximum() { return ""; }
  /** 英文テキスト項目登録処理．
   */
  public int edbtype_docPutEnglish(EdbDoc doc, EdbDatum datum) {
    // Prefers the English text and falls back to the Japanese text when English is not usable, so
    // a Japanese-only datum still produces output. The count returned by doc.textPuts is passed
    // through unchanged.
    if (datum.EnglishIsUsable()) return doc.textPuts(datum.getUsableEnglish());
    else                         return doc.textPuts(datum.getUsableJapanese());
  }
  /** 和文テキスト項目登録処理．
   */
  public int edbtype_docPutJapanese(EdbDoc doc, EdbDatum datum) {
    // Mirror of the English case: Japanese first, then English. An English-only datum therefore
    // shows its English text in Japanese output.
    if (datum.JapaneseIsUsable()) return doc.textPuts(datum.getUsableJapanese());
    else                          return doc.textPuts(datum.getUsableEnglish());
  }
  /** 読み項目登録処理．
   */
  public int edbtype_docPutPronounce(EdbDoc doc, EdbDatum datum) {
    // No fallback here: an unusable pronunciation is passed to doc as whatever getUsablePronounce
    // returns.
    return doc.textPuts(datum.getUsablePronounce());
  }

  // ==== 説明文章
  static final String DESC_LATIN = "Latin文字とは日本文化圏でいわゆる半角英数記号文字として知られている文字です．\n";
  /**
   * These fragments are concatenated into the Japanese explanation texts of several types.
   * DESC_LATIN is also used by TEXT, TEXT1 and TEXT2. Editing one fragment changes the help text
   * of every type that includes it.
   */
  static final String DESC_UNICODE = "和文に関連するUnicode文字とは日本文化圏でいわゆる全角文字として知られている文字のうち，OSに依存する特殊文字を除いた文字集合です．\n";
  static final String DESC_CONV = "全角文字を入力しても，データベース内での標準形に変換する際にLatin文字に変換されることがあります．\n";
  static final String DESC_ESCAPE = "上付き文字，下付き文字はそれぞれ\\\\^{superscript}, \\\\_{subscript}のように記入してください．「A\\\\^{x}」は「A\\^{x}」，「B\\\\_{y}」は「B\\_{y}」のようになります．\n";

  // ******************************************************************************
  // *** TEXT 型
  // ******************************************************************************
  public static class TEXT extends EdbTypeSpi {
    /**
     * Plain Latin text type. It is the base of TEXT1, and through it of most single-value types
     * below, so changes to its check or modify reach all of them.
     */
    static public final String NameOfType = "TEXT";
    static public final boolean multilingual = false;
    static public final String description = "テキスト";
    static public final String longdescription = "普通のテキスト（Latin文字）";
    static final public EdbBText explain = new EdbBText(
      "Type for storing text (only Latin character string)."
      , "Latin文字のみからなるテキストを記憶するための型です．\n" 
   +  DESC_LATIN
      );
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      // The test is applied to the English text. The next line then
      // requires the Japanese text to be empty.
      if (EdbText.isValid(datum.d_english) && !EdbText.isEnglish(datum.d_english)) return false;
      if (EdbText.isValid(datum.d_japanese)) return false;
      // The pronunciation must be empty too, so only a datum holding Latin English text, or
      // nothing at all, passes. For example, a datum with Japanese "x" and empty English fails on
      // the line above.
      if (EdbText.isValid(datum.d_pronounce)) return false;
      return true;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      // Calls run innermost first: textConversion, then textToEnglish, then textOneLine. Japanese
      // and pronunciation are cleared so that the check above passes on its last two tests after
      // any modify.
      datum.d_english = edb.textOneLine(edb.textToEnglish(edb.textConversion(datum.d_english)));
      datum.d_japanese = "";
      datum.d_pronounce = "";
    }
  }

  // ******************************************************************************
  // *** TEXT1 型
  // ******************************************************************************
  public static class TEXT1 extends TEXT {
    /**
     * One-word variant of TEXT. BOOL, INTEGER, REAL, EMAIL, URL, PHONE and the address types all
     * inherit its no-space rule.
     */
    static public final String NameOfType = "TEXT1";
    static public final boolean multilingual = false;
    static public final String description = "テキスト1語";
    static public final String longdescription = "1語のテキスト（Latin文字）";
    static final public EdbBText explain = new EdbBText(
      "Type for storing one word text (only Latin character string)."
      , "Latin文字のみからなる1語テキストを記憶するための型です．\n"
   +  DESC_LATIN
      );
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      // The TEXT rules run first. An empty English value then passes, and any other value must
      // contain no space: "ab" passes and "ab cd" returns false.
      if (!super.edbtype_checkDatum(datum)) return false;
      if (!EdbText.isValid(datum.d_english)) return true;
      if (datum.d_english.indexOf(' ') < 0) return true;
      return false;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
      // TEXT's modify has already normalised the text. The same conversions are applied once more,
      // ending in textOnePhrase instead of textOneLine, and the result replaces the English value.
      datum.d_english = edb.textOnePhrase(edb.textToEnglish(edb.textConversion(datum.d_english)));
    }
  }

  // ******************************************************************************
  // *** TEXT2 型
  // ******************************************************************************
  public static class TEXT2 extends TEXT {
    /**
     * Two-word variant of TEXT, used as the base of DATE2.
     */
    static public final String NameOfType = "TEXT2";
    static public final boolean multilingual = false;
    static public final String description = "テキスト2語";
    static public final String longdescription = "空白で区切られた2語のテキスト（Latin文字）";
    static final public EdbBText explain = new EdbBText(
      "Type for storing text (only Latin character string)."
      , "Latin文字のみからなるテキストを記憶するための型です．\n"
   +  DESC_LATIN
      );
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      if (!super.edbtype_checkDatum(datum)) return false;
      if (!EdbText.isValid(datum.d_english)) return true;
      // The first space must be at index 1 or later. "a b" passes, while "ab" with no space fails,
      // and so does a text whose only space is at index 0.
      if (datum.d_english.indexOf(' ') > 0) return true;
      return false;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
      String car = EdbText.car(datum.d_english);
      String cdr = EdbText.cdr(datum.d_english);
      // A missing second part is filled with the first part, so a single word "x" becomes "x x"
      // and the value always ends up with two words.
      if (!EdbText.isValid(cdr)) cdr = car;
      // Only rewritten when the first part is valid. Otherwise the English value stays as TEXT's
      // modify left it. The second part passes through textOnePhrase, while the first part is kept
      // as EdbText.car returned it.
      if (EdbText.isValid(car)) {
        datum.d_english = car+" "+edb.textOnePhrase(cdr);
      }
    }
  }

  // ******************************************************************************
  // *** EID 型
  // ******************************************************************************
  public static class EID extends EdbTypeSpi {
    /**
     * Reference type. It works on d_eid only and never touches the three text fields.
     */
    static public final String NameOfType = "EID";
    static public final boolean multilingual = true;
    static public final String description = "参照";
    static public final String longdescription = "情報識別子EID";
    static final public EdbBText explain = new EdbBText(
      "Type for referencing to other information."
      , "他の情報を参照するための型です．\n" 
   +  "情報識別子（各情報に固有に割り振られた整数値）を記憶します．")
      ;
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      // 0 means no reference and is accepted before EDB.EIDisValid is consulted. Any other value
      // must pass that test.
      if (datum.d_eid==0) return true;
      if (!EDB.EIDisValid(datum.d_eid)) return false;
      return true;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      // An EID that fails EDB.EIDisValid is reset to 0, which the check above then accepts.
      if (!EDB.EIDisValid(datum.d_eid)) datum.d_eid = 0;
    }
  }

  // ******************************************************************************
  // *** BOOL 型
  // ******************************************************************************
  public static class BOOL extends TEXT1 {
    /**
     * Boolean stored as English text, inheriting TEXT1's one-word rule.
     */
    static public final String NameOfType = "BOOL";
    static public final boolean multilingual = false;
    static public final String description = "論理値";
    static public final String longdescription = "論理値（true:真，false:偽）";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the boolean value.",
      "論理値（真，偽）を記憶するための型です．")
      ;
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      if (!super.edbtype_checkDatum(datum)) return false;
      if (!EdbText.isValid(datum.d_english)) return true;
      // Comparison uses String.equals, so only the exact strings "true" and "false" pass. A value
      // such as "yes" returns false.
      if (datum.d_english.equals("true")) return true;
      if (datum.d_english.equals("false")) return true;
      return false;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
      // TEXT1's normalisation runs first. The result is kept only if it equals "true" or "false"
      // exactly, and anything else, for example "yes", becomes the empty string.
      if (datum.d_english.equals("true")) return;
      if (datum.d_english.equals("false")) return;
      datum.d_english = "";
    }
  }

  // ******************************************************************************
  // *** INTEGER 型
  // ******************************************************************************
  public static class INTEGER extends TEXT1 {
    /**
     * Integer stored as its decimal text in the English field. YEAR, MINUTE and DATE extend it.
     */
    static public final String NameOfType = "INTEGER";
    static public final boolean multilingual = false;
    static public final String description = "整数";
    static public final String longdescription = "整数（範囲: -20億〜20億）";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the integer value.",
      "整数値（範囲: -2**31〜0〜2**31-1）を記憶するための型です．")
      ;
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      if (!super.edbtype_checkDatum(datum)) return false;
      if (!EdbText.isValid(datum.d_english)) return true;
      // After TEXT1's rules, a non-empty value must satisfy EdbText.isInteger. The definition's
      // bounds are not checked here; they are only applied in modifyDatum.
      if (EdbText.isInteger(datum.d_english)) return true;
      return false;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
      if (EdbText.isInteger(datum.d_english)) {
        // The parsed value is clamped into the definition's bounds before being printed again.
        // With minimum 0 and maximum 100, input "150" becomes 100 and is stored as "100".
        int i = EdbText.atoi(datum.d_english);
        { int min = ctype.getMinimumAsInteger(); if (i < min) i = min; }
        { int max = ctype.getMaximumAsInteger(); if (i > max) i = max; }
        // Integer.toString produces the canonical decimal form. Non-integer input takes the else
        // branch and is cleared.
        datum.d_english = Integer.toString(i);
      } else datum.d_english = "";
    }
  }
  
  // ******************************************************************************
  // *** YEAR 型
  // ******************************************************************************
  public static class YEAR extends INTEGER {
    /**
     * Year type, limited by this class to 1..9999 on top of INTEGER's rules.
     */
    static public final String NameOfType = "YEAR";
    static public final boolean multilingual = false;
    static public final String description = "西暦年";
    static public final String longdescription = "西暦年（範囲: 西暦1〜9999年）";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the year (A.D.) value.",
      "西暦年（範囲: 西暦1〜9999年）を記憶するための型です．")
      ;
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      if (!super.edbtype_checkDatum(datum)) return false;
      if (!EdbText.isValid(datum.d_english)) return true;
      // INTEGER's check has already ensured the text is an integer, so atoi parses a valid number
      // here. "12345" fails the range test and returns false.
      int y = EdbText.atoi(datum.d_english);
      if (1 <= y && 9999 >= y) return true;
      return false;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      // INTEGER's modify clamps to the definition's bounds first. This method then clears values
      // below 1 and caps values above 9999: "0" becomes "" and "12345" becomes "9999".
      super.edbtype_modifyDatum(datum);
      if (EdbText.isInteger(datum.d_english)) {
        int y = EdbText.atoi(datum.d_english);
        if (y < 1) datum.d_english = "";
        else {
          if (y > 9999) y = 9999;
          datum.d_english = Integer.toString(y);
        }
      } else datum.d_english = "";
    }
  }

  // ******************************************************************************
  // *** MINUTE 型
  // ******************************************************************************
  public static class MINUTE extends INTEGER {
    /**
     * Duration in minutes, stored as integer text.
     */
    static public final String NameOfType = "MINUTE";
    static public final boolean multilingual = false;
    static public final String description = "分";
    static public final String longdescription = "分（範囲: 0〜）";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the minute value.",
      "時間を分単位で記憶するための型です．")
      ;
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      if (!super.edbtype_checkDatum(datum)) return false;
      if (!EdbText.isValid(datum.d_english)) return true;
      int m = EdbText.atoi(datum.d_english);
      // Negative values fail and zero passes.
      if (m < 0) return false;
      return true;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
      if (EdbText.isInteger(datum.d_english)) {
        int m = EdbText.atoi(datum.d_english);
        // Unlike the check, zero is cleared here as well as negatives. "0" passes checkDatum but
        // modifyDatum turns it into "", and "45" stays "45".
        if (m <= 0) datum.d_english = "";
        else datum.d_english = Integer.toString(m);
      } else datum.d_english = "";
    }
  }

  // ******************************************************************************
  // *** REAL 型
  // ******************************************************************************
  public static class REAL extends TEXT1 {
    /**
     * Floating-point number stored as text. MONETARY extends it unchanged.
     */
    static public final String NameOfType = "REAL";
    static public final boolean multilingual = false;
    static public final String description = "実数";
    static public final String longdescription = "浮動小数点実数（有効桁数: 16桁）";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the real value.",
      "実数値（浮動小数点実数，有効桁数: 16桁）を記憶するための型です．")
      ;
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      if (!super.edbtype_checkDatum(datum)) return false;
      if (!EdbText.isValid(datum.d_english)) return true;
      // After TEXT1's rules, a non-empty value must satisfy EdbText.isReal. The bounds are applied
      // only by modifyDatum.
      if (EdbText.isReal(datum.d_english)) return true;
      return false;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
      if (EdbText.isReal(datum.d_english)) {
        // Parsed with EdbText.atof, then clamped to the definition's real bounds in the two blocks
        // below.
        double r = EdbText.atof(datum.d_english);
        { double min = ctype.getMinimumAsReal(); if (r < min) r = min; }
        { double max = ctype.getMaximumAsReal(); if (r > max) r = max; }
        // Double.toString fixes the stored form, so "3" is stored as "3.0" and very large or small
        // values may appear in exponent notation.
        datum.d_english = Double.toString(r);
      } else datum.d_english = "";
    }
  }

  // ******************************************************************************
  // *** MONETARY 型
  // ******************************************************************************
  public static class MONETARY extends REAL {
    /**
     * Monetary amount. Both methods defer entirely to REAL, so it differs only in name and
     * explanation.
     */
    static public final String NameOfType = "MONETARY";
    static public final boolean multilingual = false;
    static public final String description = "金額";
    static public final String longdescription = "金額（千円）";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the monetary value. Unit is thousand of Japanese Yen.",
      "金額（単位: 千円）を記憶するための型です．")
      ;
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      if (!super.edbtype_checkDatum(datum)) return false;
      return true;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
    }
  }

  // ******************************************************************************
  // *** NAME 型
  // ******************************************************************************
  public static class NAME extends EdbTypeSpi {
    /**
     * Multilingual name type that keeps all three text fields.
     */
    static public final String NameOfType = "NAME";
    static public final boolean multilingual = true;
    static public final String description = "名称";
    static public final String longdescription = "英名，和名，和名読みのセット";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the name."
      ,"名前を記憶するための型です．\n"
    + "英文テキストと和文テキスト，和文テキストの読みから成ります．\n"
    + "英文テキストにはLatin文字のみ，和文テキストにはLatin文字と和文に関連するUnicode文字，読みにはUnicode文字の平仮名，片仮名と「ー」（長音），空白文字を記述することができます．\n"
    + DESC_LATIN
    + DESC_UNICODE
    + DESC_CONV
    + "読みは主にデータベース検索結果出力時のソート（並べ替え）に利用されます．\n"
    + "読みには漢字や仮名文字，英単語の部分の読みを書き，記号，数字などに対応する部分は空白をいれておくと，通常の索引に近い順に並べられます．\n"
    + DESC_ESCAPE
    + "記述内容が英文のみの場合には，英文テキストのみを記入し，和文テキストを記入する必要はありません．\n"
    + "英文テキストのみ記入され，和文テキストが省略された場合には，和文参照時に英文テキストの内容が参照されます．\n"
    + "特別な場合として他の情報を参照するための情報参照子（データ型: EID）を記憶する場合があります．"
      );
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      // Each field is tested only when it is valid, and against its own rule: English, Japanese,
      // or pronunciation text. All three may be empty.
      if (EdbText.isValid(datum.d_english)    && !EdbText.isEnglish(datum.d_english)) return false;
      if (EdbText.isValid(datum.d_japanese)   && !EdbText.isJapanese(datum.d_japanese)) return false;
      if (EdbText.isValid(datum.d_pronounce)  && !EdbText.isPronounce(datum.d_pronounce)) return false;
      return true;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      // Each field goes through textConversion, then its language-specific conversion, then
      // textOneLine. None of them is cleared, unlike in TEXT and PARAGRAPH.
      datum.d_english = edb.textOneLine(edb.textToEnglish(edb.textConversion(datum.d_english)));
      datum.d_japanese = edb.textOneLine(edb.textToJapanese(edb.textConversion(datum.d_japanese)));
      datum.d_pronounce = edb.textOneLine(edb.textToPronounce(edb.textConversion(datum.d_pronounce)));
    }
  }

  // ******************************************************************************
  // *** SENTENCE 型
  // ******************************************************************************
  public static class SENTENCE extends PARAGRAPH {
    /**
     * Sentence type. It inherits all checking and normalisation from PARAGRAPH and differs only in
     * its name and explanation.
     */
    static public final String NameOfType = "SENTENCE";
    static public final boolean multilingual = true;
    static public final String description = "文";
    static public final String longdescription = "英文，和文のセット";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the sentence."
      ,"文を記憶するための型です．\n"
      + "英文テキストと和文テキストから成ります．\n"
      + "英文テキストにはLatin文字のみ，和文テキストにはLatin文字と和文に関連するUnicode文字を記述することができます．\n"
      + DESC_LATIN
      + DESC_UNICODE
      + DESC_CONV
      + DESC_ESCAPE
      + "記述内容が英文のみの場合には，英文テキストのみを記入し，和文テキストを記入する必要はありません．\n"
      + "英文テキストのみ記入され，和文テキストが省略された場合には，和文参照時に英文テキストの内容が参照されます．\n"
      );
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      // Delegates to PARAGRAPH, so the pronunciation must be empty here as well.
      return super.edbtype_checkDatum(datum);
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
    }
  }

  // ******************************************************************************
  // *** PARAGRAPH 型
  // ******************************************************************************
  public static class PARAGRAPH extends EdbTypeSpi {
    /**
     * Multilingual paragraph with English and Japanese text but no pronunciation. SENTENCE builds
     * on it.
     */
    static public final String NameOfType = "PARAGRAPH";
    static public final boolean multilingual = true;
    static public final String description = "段落";
    static public final String longdescription = "英文，和文のセット";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the paragraph."
      ,"段落を記憶するための型です．\n"
        + "英文テキストと和文テキストから成ります．\n"
        + "英文テキストにはLatin文字のみ，和文テキストにはLatin文字と和文に関連するUnicodeコード文字を記述することができます．\n"
        + DESC_LATIN
        + DESC_UNICODE
        + DESC_CONV
        + DESC_ESCAPE
        + "記述内容が英文のみの場合には，英文テキストのみを記入し，和文テキストを記入する必要はありません．\n"
        + "英文テキストのみ記入され，和文テキストが省略された場合には，和文参照時に英文テキストの内容が参照されます．\n"
        );
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      if (EdbText.isValid(datum.d_english)    && !EdbText.isEnglish(datum.d_english)) return false;
      if (EdbText.isValid(datum.d_japanese)   && !EdbText.isJapanese(datum.d_japanese)) return false;
      // A non-empty pronunciation always fails, which is the only difference from NAME's check.
      if (EdbText.isValid(datum.d_pronounce)) return false;
      return true;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      // English and Japanese are normalised as in NAME, and the pronunciation is cleared so the
      // check above accepts the result.
      datum.d_english = edb.textOneLine(edb.textToEnglish(edb.textConversion(datum.d_english)));
      datum.d_japanese = edb.textOneLine(edb.textToJapanese(edb.textConversion(datum.d_japanese)));
      datum.d_pronounce = "";
    }
  }

  // ******************************************************************************
  // *** PASSPHRASE 型
  // ******************************************************************************
  public static class PASSPHRASE extends TEXT {
    /**
     * Secret text stored through TEXT's normalisation.
     */
    static public final String NameOfType = "PASSPHRASE";
    static public final boolean multilingual = false;
    static public final String description = "パスフレーズ";
    static public final String longdescription = "認証のためのパスフレーズ";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the secret text, ex. passphrase.",
      "パスフレーズなどの秘密性を保持したテキストを記憶するための型です．")
      ;
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      // Accepts any datum without inspecting it. Only modifyDatum shapes the value, by clearing
      // Japanese and pronunciation as TEXT does.
      return true;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
    }
    /**
     * The only type here with a non-empty minimum and maximum. Both are returned as strings.
     */
    public String edbtype_getMinimum() { return "1"; }
    public String edbtype_getMaximum() { return "128"; }
  }

  // ******************************************************************************
  // *** EMAIL 型
  // ******************************************************************************
  public static class EMAIL extends TEXT1 {
    /**
     * E-mail address stored as one English word.
     */
    static public final String NameOfType = "EMAIL";
    static public final boolean multilingual = false;
    static public final String description = "メールアドレス";
    static public final String longdescription = "電子メールのアドレス";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the E-mail address."
      , "電子メールのアドレスを記憶するための型です．")
      ;
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      if (!super.edbtype_checkDatum(datum)) return false;
      if (!EdbText.isValid(datum.d_english)) return true;
      // After TEXT1's rules, a non-empty value must satisfy EdbText.isEMail.
      if (EdbText.isEMail(datum.d_english)) return true;
      return false;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
    }
    public int edbtype_docPutEnglish(EdbDoc doc, EdbDatum datum) {
      // Both languages print the English value through doc.putEMAIL. TEXT's modify clears the
      // Japanese field, so no Japanese text would be available anyway.
      return doc.putEMAIL(datum.getUsableEnglish());
    }
    public int edbtype_docPutJapanese(EdbDoc doc, EdbDatum datum) {
      return doc.putEMAIL(datum.getUsableEnglish());
    }
  }

  // ******************************************************************************
  // *** URL型
  // ******************************************************************************
  public static class URL extends TEXT1 {
    /**
     * URL stored as one English word.
     */
    static public final String NameOfType = "URL";
    static public final boolean multilingual = false;
    static public final String description = "URL";
    static public final String longdescription = "World Wide Webにおいて利用されるUniform Resource Locator";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the Uniform Resource Locator (URL).",
      "World Wide Web における Uniform Resource Locator (URL) を記憶するための型です．\n"
      + "「http://サーバ名/パス名」のように全て記述してください．")
      ;
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      if (!super.edbtype_checkDatum(datum)) return false;
      if (!EdbText.isValid(datum.d_english)) return true;
      // After TEXT1's rules, a non-empty value must satisfy EdbText.isURL. modifyDatum adds
      // nothing beyond TEXT1's normalisation.
      if (EdbText.isURL(datum.d_english)) return true;
      return false;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
    }
    public int edbtype_docPutEnglish(EdbDoc doc, EdbDatum datum) {
      return doc.putEMAIL(datum.getUsableEnglish());
    }
    public int edbtype_docPutJapanse(EdbDoc doc, EdbDatum datum) {
      return doc.putEMAIL(datum.getUsableEnglish());
    }
  }

  // ******************************************************************************
  // *** PHONE型
  // ******************************************************************************
  public static class PHONE extends TEXT1 {
    /**
     * Telephone number stored as one English word.
     */
    static public final String NameOfType = "PHONE";
    static public final boolean multilingual = false;
    static public final String description = "電話番号";
    static public final String longdescription = "電話番号";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the telephone number"
      , "電話番号を記憶するための型です．\n"
      + "公衆回線の場合には「市外局番-市内局番-番号」のように全て記入してください．\n"
      + "内線の場合には単に「番号」のように記入してください．\n"
      + "英文情報の作成時には自動的に「+81-00-000-????」のように国番号を挿入します．"
    );
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      if (!super.edbtype_checkDatum(datum)) return false;
      if (!EdbText.isValid(datum.d_english)) return true;
      // After TEXT1's rules, a non-empty value must satisfy EdbText.isPhone. modifyDatum leaves
      // any format changes to TEXT1.
      if (EdbText.isPhone(datum.d_english)) return true;
      return false;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
    }
  }

  // ******************************************************************************
  // *** DATE型
  // ******************************************************************************
  public static class DATE extends INTEGER {
    /**
     * Date stored as integer text, checked and rewritten with EdbDate.
     */
    static public final String NameOfType = "DATE";
    static public final boolean multilingual = false;
    static public final String description = "日付";
    static public final String longdescription = "日付（西暦年/月/日）";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the date."
      , "日付（西暦年/月/日）を記憶するための型です．\n"
      + "データベースでのデータ処理時に必要に応じて和歴に変換します．")
      ;
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      if (!super.edbtype_checkDatum(datum)) return false;
      if (!EdbText.isValid(datum.d_english)) return true;
      int date = EdbText.atoi(datum.d_english);
      // The number must come back unchanged from EdbDate.round. A value that rounding would alter
      // fails, and INTEGER's check has already required integer text.
      if (date != EdbDate.round(date)) return false;
      return true;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
      if (EdbText.isInteger(datum.d_english)) {
        int date = EdbText.atoi(datum.d_english);
        // Integers below 10000 are treated as no date and cleared; for example, "123" becomes "".
        // Other values are rounded and formatted by EdbDate.toString.
        if (date < 10000) datum.d_english = "";
        else datum.d_english = EdbDate.toString(EdbDate.round(date));
      } else datum.d_english = "";
    }
    public int edbtype_docPutEnglish(EdbDoc doc, EdbDatum datum) {
      // Output goes through datum.getDate and doc.putDATE rather than the text fallback of the
      // base class. English and Japanese differ only in the numeric argument passed.
      return doc.putDATE(datum.getDate(), 7);
    }
    public int edbtype_docPutJapanese(EdbDoc doc, EdbDatum datum) {
      return doc.putDATE(datum.getDate(), 15);
    }
  }


  // ******************************************************************************
  // *** DATE2 型
  // ******************************************************************************
  public static class DATE2 extends TEXT2 {
    /**
     * Period type holding a start and an end value, separated by one space, in the English field.
     */
    static public final String NameOfType = "DATE2";
    static public final boolean multilingual = false;
    static public final String description = "期間";
    static public final String longdescription = "期間（西暦年/月/日〜西暦年/月/日）";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the period."
      ,"期間（西暦年/月/日〜西暦年/月/日）を記憶するための型です．"
      + "最終日が未定の場合などには，西暦9999年99月99日を指定してください．\n"
      + "データベースでのデータ処理時に必要に応じて和歴に変換します．")
      ;
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      if (!super.edbtype_checkDatum(datum)) return false;
      if (!EdbText.isValid(datum.d_english)) return true;
      {
        String car = EdbText.car(datum.d_english);
        // Each of the two words must be exactly eight characters long and come back unchanged from
        // EdbDate.round. The later blocks re-parse the same words, which keeps each block
        // independent.
        if (car.length() != 8) return false;
        int date = EdbText.atoi(car);
        if (date != EdbDate.round(date)) return false;
      }
      {
        String cdr = EdbText.cdr(datum.d_english);
        if (cdr.length() != 8) return false;
        int date = EdbText.atoi(cdr);
        if (date != EdbDate.round(date)) return false;
      }
      {
        int car = EdbText.atoi(EdbText.car(datum.d_english));
        int cdr = EdbText.atoi(EdbText.cdr(datum.d_english));
        // The start must not be later than the end, so an equal start and end passes as a one-day
        // period.
        if (car > cdr) return false;
      }
      return true;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
      String car = EdbText.car(datum.d_english);
      String cdr = EdbText.cdr(datum.d_english);
      // TEXT2's modify has already doubled a single word. This fallback repeats that guard, so a
      // lone date still becomes a period whose start and end are the same.
      if (!EdbText.isValid(cdr)) cdr = car;
      if (EdbText.isInteger(car)) {
        int carint = EdbText.atoi(car);
        int cdrint = EdbText.atoi(cdr);
        // When both numbers are below 10000, the value counts as empty and is cleared, matching
        // DATE's cut-off.
        if (carint < 10000 && cdrint < 10000) {
          datum.d_english = "";
        } else {
          // An end earlier than the start is raised to the start before both are rounded and
          // formatted. For example, the pair 30000 20000 is stored with both ends formatted from
          // 30000.
          if (cdrint < carint) cdrint = carint;
          datum.d_english = EdbDate.toString(EdbDate.round(carint)) + " " + EdbDate.toString(EdbDate.round(cdrint));
        }
      } else datum.d_english = "";
    }
    public int edbtype_docPutEnglish(EdbDoc doc, EdbDatum datum) {
      // The period is taken from datum.getDate2 as an array for doc.putDATE2. As in DATE, the two
      // languages differ only in the numeric argument.
      return doc.putDATE2(datum.getDate2().toArray(), 7);
    }
    public int edbtype_docPutJapanese(EdbDoc doc, EdbDatum datum) {
      return doc.putDATE2(datum.getDate2().toArray(), 15);
    }
  }


  // ******************************************************************************
  // *** PICTURE 型
  // ******************************************************************************
  public static class PICTURE extends TEXT {
    /**
     * Picture type. Its check accepts anything, and its modify is TEXT's, so only English text
     * survives.
     */
    static public final String NameOfType = "PICTURE";
    static public final boolean multilingual = false;
    static public final String description = "画像";
    static public final String longdescription = "イメージ";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the picture"
      , "画像を記憶するための型です．")
      ;
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      // No content test. Any datum is accepted, and the stored form comes from TEXT's
      // normalisation alone.
      return true;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
    }
  }

  // ******************************************************************************
  // *** IPv4CIDR 型
  // ******************************************************************************
  public static class IPv4CIDR extends TEXT1 {
    /**
     * IPv4 network type. Apart from its descriptions, it behaves as TEXT1 without TEXT1's check.
     */
    static public final String NameOfType = "IPv4CIDR";
    static public final boolean multilingual = false;
    static public final String description = "ネットワークアドレス";
    static public final String longdescription = "ネットワークアドレス(IPv4)";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the IPv4 network address (CIDR)"
      , "ネットワークアドレス(IPv4)を記憶するための型です．")
      ;
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      // The overriding check accepts any datum and does not call TEXT1's no-space test.
      // modifyDatum still applies TEXT1's one-phrase normalisation.
      return true;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
    }
  }

  // ******************************************************************************
  // *** IPv4ADDR 型
  // ******************************************************************************
  public static class IPv4ADDR extends TEXT1 {
    /**
     * IPv4 address type with the same behaviour as IPv4CIDR: every datum passes, and values are
     * normalised by TEXT1.
     */
    static public final String NameOfType = "IPv4ADDR";
    static public final boolean multilingual = false;
    static public final String description = "IPアドレス";
    static public final String longdescription = "IPアドレス(IPv4)";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the IPv4 address"
      , "IPv4アドレスを記憶するための型です．")
      ;
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      return true;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
    }
  }

  
  // ******************************************************************************
  // *** INETNAME 型
  // ******************************************************************************
  public static class INETNAME extends TEXT1 {
    /**
     * Single-level DNS name type. Every datum passes its check, and TEXT1's normalisation shapes
     * the stored value.
     */
    static public final String NameOfType = "INETNAME";
    static public final boolean multilingual = false;
    static public final String description = "InetName";
    static public final String longdescription = "InetName";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the DNS name"
      , "DNS名(1層)を記憶するための型です．")
      ;
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      return true;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
    }
  }

  
  // ******************************************************************************
  // *** INETFQDN 型
  // ******************************************************************************
  public static class INETFQDN extends TEXT1 {
    /**
     * FQDN type. Every datum passes its check, and TEXT1's normalisation shapes the stored value.
     */
    static public final String NameOfType = "INETFQDN";
    static public final boolean multilingual = false;
    static public final String description = "FQDN";
    static public final String longdescription = "FQDN";
    static final public EdbBText explain = new EdbBText(
      "Type for storing the FQDN"
      , "FQDNを記憶するための型です．")
      ;
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      return true;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
    }
  }

  
  // ******************************************************************************
  // *** CERTIFICATE 型
  // ******************************************************************************
  public static class CERTIFICATE extends TEXT {
    /**
     * Certificate type extending TEXT. Every datum passes its check, and the stored value goes
     * through TEXT's textOneLine path with Japanese and pronunciation cleared.
     */
    static public final String NameOfType = "CERTIFICATE";
    static public final boolean multilingual = false;
    static public final String description = "証明書";
    static public final String longdescription = "X.509証明書(PEM形式)";
    static final public EdbBText explain = new EdbBText(
    		"Type(paste) for storing the X.509 certificate of server or user."
    		, "サーバ証明書やユーザ証明書などのX.509証明書を記憶するための型です．")
    		;
    public String edbtype_getName() { return NameOfType; }
    public boolean edbtype_isMultilingual() { return multilingual; }
    public String edbtype_getDescription() { return description; }
    public String edbtype_getLongDescription() { return longdescription; }
    public EdbBText edbtype_getExplain() { return explain; }
    public boolean edbtype_checkDatum(EdbDatum datum) {
      return true;
    }
    public void edbtype_modifyDatum(EdbDatum datum) {
      super.edbtype_modifyDatum(datum);
    }
  }

}
