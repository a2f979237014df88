package jp.ac.ixteria.edb;

import java.io.Serializable;

/**
 * EdbEID.java
 * 用語IDデータ構造。
 */
public class EdbEID implements Serializable, Cloneable, EdbEIDHolder, Comparable<EdbEID>
{
    /** 無効なEID */
    public static final EdbEID NULL = new EdbEID();

    /**
     * A plain int; 0 is the default and hashCode uses it directly.
     */
    private int			eid;

    /**
     * コンストラクタ。
     */
    public EdbEID() { eid = 0; }
    /**
     * コンストラクタ。
     * @param e 用語ID
     */
    public EdbEID(int e) { eid = e; }

    /**
     *  用語IDを登録。
     * @param e 用語ID
     */
    public final void set(int e){ eid = e; }
    /**
     * 用語IDを取得。
     * @return 用語ID
     */
    public final int get() { return eid; }
    /**
     * 用語IDを取得。
     * @return 自身
     */
    public final EdbEID eid() { return this; }
    /**
     * 比較
     * @param e 用語ID
     * @return 大小
     */
    public final int compareTo(EdbEID e) { return Integer.compare(eid, e.eid); }

    /**
     * Hash値
     * @return Hash値
     */
    public final int hashCode() { return eid; }
    /**
     * 等値
     * @param e 用語ID
     * @return 等値
     */
    public final boolean equals(int e) { return eid == e; }
    /**
     * 等値
     * @param e 用語ID
     * @return 等値
     */
    public final boolean equals(EdbEID e) { return eid == e.eid; }
    /**
     * 等値
     * @param o Object
     * @return 等値
     */
    public final boolean equals(Object o) {
	// Equal EdbEIDs have the same eid and so the same hashCode, which keeps hashed collections
	// consistent.
	if (this == o) return true;
	if (o instanceof EdbEID) {
	  return equals((EdbEID)o);
	} else return false;
    }
    /**
     * 妥当性判定。
     * @return 妥当な場合はtrue
     */
    public final boolean isValid() { return EDB.EIDisValid(eid); }
    /**
     * 文字列表現。
     * @return 文字列表現
     */
    public final String toString() { return Integer.toString(eid); }
}
