/*
 * Represents one EDB data type by pairing per-instance bound settings with a type-specific
 * EdbTypeSpi, to which it delegates naming, checking, modifying and rendering of data. A static
 * table maps each type name to its SPI class and is filled with the built-in types when the class
 * loads. getInstance then builds a fresh SPI from that table and links it both ways with the new
 * EdbType and the given EDB. Minimum and maximum prefer values set through the package-private
 * setters and fall back to the SPI's own values when those are not valid.
 */
package jp.ac.ixteria.edb;

import java.util.Hashtable;

/**
 * EDB のデータ型を表すクラス．
 * 型ごとの処理は名前で登録された EdbTypeSpi の実装に委ねる．
 */
public class EdbType
{
  protected EdbTypeSpi spi;
  protected String v_minimum;
  protected String v_maximum;
  protected String v_default;
  protected String cryptography;

  /** 画像データの最大バイト数。*/
  public  static final int EDB_PICTURE_MAXSIZ = 65536;

  /**
   * Keys are the names the SPI instances report, not class names, so a later add with the same
   * name replaces the earlier class.
   */
  private static Hashtable edb_types = new Hashtable();
  /**
   * Creates one throwaway instance only to learn its name, so the class needs a usable no-argument
   * constructor; any failure is printed and the class is skipped.
   */
  public static void add(Class spi_class)
  {
    try {
      Object o = spi_class.newInstance();
      if (o instanceof EdbTypeSpi)
	edb_types.put(((EdbTypeSpi)o).edbtype_getName(), spi_class);
      else
	System.err.println("EdbType.add: not match EdbTypeSpi");
    } catch (Exception ex) {
      System.err.println(ex);
    }
  }

  /**
   * Returns null for an unregistered name or a failed instantiation; each call makes a new SPI, so
   * the edb and ctype links are never shared between EdbType objects.
   */
  static EdbType getInstance(EDB edb, String type_name)
  {
    EdbTypeSpi spi = null;
    try {
      Class spi_class = (Class)edb_types.get(type_name);
      if (spi_class != null)
	spi = (EdbTypeSpi)spi_class.newInstance();
    } catch (Exception ex) {
      edb.trace(ex);
    }
    if (spi == null) {
      System.err.println("Type "+type_name+" is not found.");
      return null;
    }
    EdbType type = new EdbType();
    spi.edb = edb;
    spi.ctype = type;
    type.spi = spi;
    return type;
  }

  // 組み込みの型を登録する
  static {
    // Runs when the class loads, so these names are registered before any getInstance lookup.
    add(EdbTypeSpi.TEXT.class);
    add(EdbTypeSpi.TEXT2.class);
    add(EdbTypeSpi.EID.class);
    add(EdbTypeSpi.BOOL.class);
    add(EdbTypeSpi.INTEGER.class);
    add(EdbTypeSpi.YEAR.class);
    add(EdbTypeSpi.MINUTE.class);
    add(EdbTypeSpi.REAL.class);
    add(EdbTypeSpi.MONETARY.class);
    add(EdbTypeSpi.NAME.class);
    add(EdbTypeSpi.SENTENCE.class);
    add(EdbTypeSpi.PARAGRAPH.class);
    add(EdbTypeSpi.PASSPHRASE.class);
    add(EdbTypeSpi.EMAIL.class);
    add(EdbTypeSpi.URL.class);
    add(EdbTypeSpi.PHONE.class);
    add(EdbTypeSpi.DATE.class);
    add(EdbTypeSpi.DATE2.class);
    add(EdbTypeSpi.PICTURE.class);

    add(EdbTypeSpi.IPv4CIDR.class);
    add(EdbTypeSpi.IPv4ADDR.class);
    add(EdbTypeSpi.INETNAME.class);
    add(EdbTypeSpi.INETFQDN.class);
    add(EdbTypeSpi.CERTIFICATE.class);
  }

  /**
   * 型クラス名を取得する。
   * @return	型クラス名
   */
  public String getName()		{ return(spi.edbtype_getName()); }

  /**
   * 型クラスがマルチリンガル対応かどうかを調べる。
   * @return マルチリンガル対応(2言語対応)であれば true を返す。
   */
  public boolean isMultilingual()	{ return spi.edbtype_isMultilingual(); }

  public String getDescription()	{ return(spi.edbtype_getDescription()); }
  public String getLongDescription()	{ return(spi.edbtype_getLongDescription()); }
  public  EdbBText getExplain()		{ return(spi.edbtype_getExplain()); }
  public boolean checkDatum(EdbDatum d)	{ return(spi.edbtype_checkDatum(d)); }
  /**
   * テキストデータをこの型の文法に沿うように修正する。
   */
  public  void modifyDatum(EdbDatum d)	{ spi.edbtype_modifyDatum(d); }

  /**
   * A valid override wins; otherwise the SPI's minimum is used, which may itself be invalid.
   */
  public String getMinimum() {
    String v= v_minimum;
    if (!EdbText.isValid(v))
      v= spi.edbtype_getMinimum();
    return v;
  }
  /**
   * Integer.MIN_VALUE stands for no lower bound, and also results from unparsable text, e.g. "1.5"
   * gives MIN_VALUE.
   */
  public int getMinimumAsInteger() {
    String v= getMinimum();
    if (!EdbText.isValid(v)) return Integer.MIN_VALUE;
    try {
      return Integer.parseInt(v);
    } catch(NumberFormatException ex) {
    }
    return Integer.MIN_VALUE;
  }
  /**
   * Missing or unparsable minimums give negative infinity.
   */
  public double getMinimumAsReal() {
    String v= getMinimum();
    if (!EdbText.isValid(v)) return Double.NEGATIVE_INFINITY;
    try {
      return Double.parseDouble(v);
    } catch(NumberFormatException ex) {
    }
    return Double.NEGATIVE_INFINITY;
  }

  public String getMaximum() {
    String v= v_maximum;
    if (!EdbText.isValid(v))
      v= spi.edbtype_getMaximum();
    return v;
  }
  public int getMaximumAsInteger() {
    String v= getMaximum();
    if (!EdbText.isValid(v)) return Integer.MAX_VALUE;
    try {
      return Integer.parseInt(v);
    } catch(NumberFormatException ex) {
    }
    return Integer.MAX_VALUE;
  }
  /**
   * Missing or unparsable maximums give Double.MAX_VALUE, not positive infinity.
   */
  public double getMaximumAsReal() {
    String v= getMaximum();
    if (!EdbText.isValid(v)) return Double.MAX_VALUE;
    try {
      return Double.parseDouble(v);
    } catch(NumberFormatException ex) {
    }
    return Double.MAX_VALUE;
  }

  public String getDefault() {
    return v_default;
  }

  public String getCryptography() {
    return cryptography;
  }

  /**
   * No validation happens here; the getters check validity each time they read the value.
   */
  void setMinimum(String min) {
    v_minimum= min;
  }

  void setMaximum(String max) {
    v_maximum= max;
  }

  void setDefault(String dft) {
    v_default= dft;
  }

  void setCryptography(String crpt) {
    cryptography= crpt;
  }

  /**
   * テキストを英語で作成する
   */
  public int docPutEnglish(EdbDoc doc, EdbDatum d) {
    return(spi.edbtype_docPutEnglish(doc, d));
  }
  /**
   * テキストを日本語で作成する
   */
  public int docPutJapanese(EdbDoc doc, EdbDatum d) {
    return(spi.edbtype_docPutJapanese(doc, d));
  }
  /**
   * テキストを読みで作成する
   */
  public int docPutPronounce(EdbDoc doc, EdbDatum d) {
    return(spi.edbtype_docPutPronounce(doc, d));
  }
}
