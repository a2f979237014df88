package jp.ac.ixteria.edb;

import java.io.Serializable;

/** EDB内の論理的な識別用オブジェクトを表すクラス<br>
 *  EDBの各論理的な部分構造（オブジェクト）は，それぞれリレーショナル・データモデルのキー制約と同じように， 0 以外の整数により一意的に識別される．<br>
 *  この数値のことをEID（EDB Identifier）と定義する．<br>
 *  このクラスは，EIDを実装するためのクラスである．<br>
 *
 *  @see EDB
 *  @see EdbObject
 *  @see EdbTuple
 *  @see EdbTable
 *  @see EdbSymbol
 *  @see EdbCSymbol
 *  @see EdbVector
 *  @see EdbString
 *  @see EdbBool
 *  @see EdbInteger
 *  @see EdbReal
 *  @see EdbCatalogue
 **/
public class EdbEID implements Serializable, Cloneable {
    /**
     * Zero marks an unset EID; valid EIDs are nonzero, so code receiving a default-constructed
     * instance must set it before use.
     */
    private int eid;

    /** EIDを生成する<br>
     *  実際にはEIDに意味のある整数を代入する前に｛@link jp.ac.ixteria.edb.EdbEID EdbEID｝を生成することが多いが，
     *    その段階では値が設定されていないので， EIDとしては無効な 0 を格納しておく． <br>
     **/
    public EdbEID () { eid = 0; }

    /** EIDを生成する e を整数値EIDとして設定する<br>
     *  @param e 設定するEID
     **/
    public EdbEID (final int e) { eid = e; }

    /** EIDを設定する<br>
     *  @param e 設定するEID
     **/
    public void set (final int e) { eid = e; }

    /** EIDを取得する<br>
     *  @return EIDの整数値
     **/
    public int get () { return eid; }

    /** ハッシュコードを取得する<br>
     *  Javaの提供する｛@link java.lang.Object Object｝クラスから受け継がれたメソッドのオーバーライド<br>
     *  @return EIDの整数値
     **/
    public int hashCode () { return eid; }

    /** E等価性判定を行う<br>
     *  @param e 比較対照物
     *  @return eid==e
     *  @see #equals(EdbEID e)
     *  @see #equals(Object o)
     **/
    public boolean equals (final int e) { return eid==e; }

    /** EID等価性判定を行う<br>
     *  @param e 比較対照物
     *  @return eid==e.eid
     *  @see #equals(int e)
     *  @see #equals(Object o)
     **/
    public boolean equals (final EdbEID e) { return eid==e.eid; }

    /** 等価性判定を行う<br>
     *  Javaの提供する｛@link java.lang.Object Object｝クラスから受け継がれたメソッドのオーバーライド<br>
     *  @param o 比較対照物
     *  @return this==o
     *  @see #equals(int e)
     *  @see #equals(EdbEID e)
     **/
    public boolean equals (final Object o) {
      // Identity short-circuit; otherwise any EdbEID with the same integer is equal, so the
      // Javadoc's this==o understates the rule.
      if (this == o) {
        return true;
      }
      else if (o instanceof EdbEID) {
	// The cast selects the EdbEID overload, comparing integers rather than recursing into
	// equals(Object).
	return equals ((EdbEID)o);
      }
      else {
        return false;
      }
    }
  }
