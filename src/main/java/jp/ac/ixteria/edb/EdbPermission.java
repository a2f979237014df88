package jp.ac.ixteria.edb;

import jp.ac.ixteria.db.common.MLText;

/**
 * EDB のアクセス権クラスです．
 */
public final class EdbPermission
{

    /** 変更可能な権限の数 */
    static public final int NUMBER_OF_PERMISSIONS = 6;
    /** 上位の設定に従う */
    static public final byte INHERIT = 0;
    /** 公開権限 */
    static public final byte PUBLIC = 0;
    /** 学内ユーザ */
    static public final byte UNIVERSITY = 1;
    /** システムユーザ */
    static public final byte USER = 2;
    /** 職員 */
    static public final byte PERSONNEL = 3;
    /** 教師 */
    static public final byte TEACHER = 4;
    /** 与えられた権限 */
    static public final byte LIMITED = 5;
    /** 所有者のみ */
    static public final byte OWNER = 6;

    /** Read 権限 */
    byte read;
    /** Create 権限 */
    byte create;
    /** Write 権限 */
    byte write;
    /** Delete 権限 */
    byte delete;

    /** XML で保存・通信のために内部的に用いられる権限の文字列表現 */
    static private final String[] PERM_XML_String = {"inherit", "university", "user", "personnel", "teacher", "limited", "owner"};
    /** XML で保存・通信のために内部的に用いられる権限の文字列表現 */
    static private final String[] PERM_XML_String_last = {"public", "university", "user", "personnel", "teacher", "limited", "owner"};
    /** 権限の文字列表現(English) */
    static private final String[] PERM_String_EN = {"Inherit", "University", "User", "Personnel", "Teacher", "Limited", "Owner"};
    /** 権限の文字列表現(English) */
    static private final String[] PERM_String_EN_last = {"Public", "University", "User", "Personnel", "Teacher", "Limited", "Owner"};
    /** 権限の文字列表現(日本語) */
    static private final String[] PERM_String_JA = {"継承", "学内", "ユーザ", "職員", "教官", "制限", "所有者"};
    /** 権限の文字列表現(日本語) */
    static private final String[] PERM_String_JA_last = {"公開", "学内", "ユーザ", "職員", "教官", "制限", "所有者"};

    /**
     * XML表現の文字列から権限値を生成します．
     *
     * @param perm 文字列
     * @return 権限値
     */
    static byte getPermission(String perm)
    {
        // Both tables are searched at each index, so "inherit" and "public" each give 0; any other
        // unmatched string, null included, also falls back to 0.
        int n = PERM_XML_String.length;
        for( byte i = 0; i < n; i++ ){
            if( PERM_XML_String[i].equals(perm) ) return i;
            if( PERM_XML_String_last[i].equals(perm) ) return i;
        }
        return 0;
    }

    /**
     * 権限値から XML 表現の文字列を生成します．
     *
     * @param level 権限値
     * @param last 最終段の文字列ならば true
     * @return 文字列
     */
    static String getXMLString(int level, boolean last)
    {
        // No bounds check: level must be 0 to 6, or the array access throws
        // ArrayIndexOutOfBoundsException.
        if (last) {
            // Only index 0 differs between the two tables: the last level in a chain has nothing
            // above it to inherit from, so 0 reads as "public" there.
            return PERM_XML_String_last[level];
        } else {
            return PERM_XML_String[level];
        }
    }

    /**
     * 権限値から文字列を生成します．
     *
     * @param level 権限値
     * @param last 最終段の文字列ならば true
     * @return 文字列
     */
    public static String getString(int level, boolean last)
    {
        // Always the Japanese labels; getMLName gives both languages. Level must be 0 to 6.
        if (last) {
            return PERM_String_JA_last[level];
        } else {
            return PERM_String_JA[level];
        }
    }

    /**
     * 権限値から日本語・英語の名前を生成します．
     *
     * @param level 権限値
     * @param last 最終段の文字列ならば true
     * @return 名前
     */
    public static MLText getMLName(int level, boolean last)
    {
        if (last) {
            return new MLText(PERM_String_JA_last[level], PERM_String_EN_last[level]);
        } else {
            return new MLText(PERM_String_JA[level], PERM_String_EN[level]);
        }
    }

    /**
     * XML 表現を生成します．
     *
     * @param en 要素名
     * @param mode XML表記のモード
     * @param last 最終段の文字列を用いるためのフラグ
     * @return XMLのストリング表現
     */
    StringBuffer getXMLString(String en, int mode, boolean last)
    {
        // Elements are written in a fixed order (read, create, write, delete), and the same last
        // flag applies to all four.
        StringBuffer xml = new StringBuffer();
        xml.append(EdbXML.makeStringElement("permread", mode, getXMLString(read, last)));
        xml.append(EdbXML.makeStringElement("permcreate", mode, getXMLString(create, last)));
        xml.append(EdbXML.makeStringElement("permwrite", mode, getXMLString(write, last)));
        xml.append(EdbXML.makeStringElement("permdelete", mode, getXMLString(delete, last)));
        return EdbXML.makeEncloseNode(en, mode, xml);
    }

    /**
     * XML 表現を生成します．
     *
     * @param en 要素名
     * @param last 最終段の文字列を用いるためのフラグ
     * @return XMLのストリング表現
     */
    StringBuffer getXMLString(String en, boolean last) { return getXMLString(en, 0, last);}

    /**
     * XML 表現を生成します．
     *
     * @param en 要素名
     * @param mode XML表記のモード
     * @return XMLのストリング表現
     */
    StringBuffer getXMLString(String en, int mode) { return getXMLString(en, mode, true); }

    /**
     * XML 表現を生成します．
     *
     * @param en 要素名
     * @return XMLのストリング表現
     */
    StringBuffer getXMLString(String en) { return getXMLString(en, 0, true); }
}
