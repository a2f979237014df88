/*
 * Represents a closed period between two EdbDates, and a start after the end means an empty
 * period. Membership and overlap tests delegate to EdbDate. intersection and union build new
 * periods from the chosen ends. Equality, hashing and ordering use the start first and then the
 * end.
 */
package jp.ac.ixteria.edb;

//////////////////////////////////////////////////////
//  期間を表すクラス（開始日と終了日の両端を含む）
//  - 開始日が終了日より後なら空の期間
//////////////////////////////////////////////////////

	public class EdbDate2 implements Comparable<EdbDate2>
	{
	    protected EdbDate from;
	    protected EdbDate to;

//////////////////////////////////////////////////////
//  構築子＆複製
//////////////////////////////////////////////////////
	    public EdbDate2(EdbDate from, EdbDate to)
	    {
		this.from = from;
		this.to = to;
	    }
	    public EdbDate2 duplicate()
	    {
		return new EdbDate2(from.duplicate(), to.duplicate());
	    }

//////////////////////////////////////////////////////
//  値
//////////////////////////////////////////////////////
	    public EdbDate getDateFrom()
	    {
		return from;
	    }
	    public EdbDate getDateTo()
	    {
		return to;
	    }
	    /** EdbDatum.getDate2() の旧来の形（開始日と終了日の配列） */
	    public EdbDate[] toArray()
	    {
		return new EdbDate[]{from, to};
	    }
	    /** DATE2 の文字列表現 "YYYYMMDD YYYYMMDD" */
	    public String toString()
	    {
		return from.toString()+" "+to.toString();
	    }

//////////////////////////////////////////////////////
//  判定
//////////////////////////////////////////////////////
	public boolean isEmpty()
	{
		// Equal dates give a one-day period; only a start strictly after the end makes it empty.
		return from.compareTo(to) > 0;
	}
	public boolean isInner(EdbDate d)
	{
		return d.isInner(from, to);
	}
	public boolean isOverlap(EdbDate2 p)
	{
		return EdbDate.isOverlap(from, to, p.from, p.to);
	}

//////////////////////////////////////////////////////
//  演算
//////////////////////////////////////////////////////
	/** 共通部分（重ならなければ空の期間） */
	public EdbDate2 intersection(EdbDate2 p)
	{
		// Takes the later start and the earlier end. Example: [1..5] and [7..9] give [7..5], which
		// isEmpty reports as empty.
		return new EdbDate2(
			from.compareTo(p.from) >= 0 ? from : p.from,
			to.compareTo(p.to) <= 0 ? to : p.to);
	}
	/** 両方を覆う期間（空の期間は無視する） */
	public EdbDate2 union(EdbDate2 p)
	{
		// Empty periods are skipped before comparing. Otherwise [1..3] and [7..9] give [1..9],
		// which also covers the gap between them.
		if(p.isEmpty()) return this;
		if(isEmpty()) return p;
		return new EdbDate2(
			from.compareTo(p.from) <= 0 ? from : p.from,
			to.compareTo(p.to) >= 0 ? to : p.to);
	}

//////////////////////////////////////////////////////
//  比較
//////////////////////////////////////////////////////
	public boolean equals(EdbDate2 p)
	{
		return from.equals(p.from) && to.equals(p.to);
	}
	public boolean equals(Object o)
	{
		return (o instanceof EdbDate2) && equals((EdbDate2)o);
	}
	public int hashCode()
	{
		// Mixes the same two fields that equals compares, so equal periods hash alike.
		return from.hashCode()*31+to.hashCode();
	}
	/** 開始日順，同じなら終了日順 */
	public int compareTo(EdbDate2 p)
	{
		int c = from.compareTo(p.from);
		return c != 0 ? c : to.compareTo(p.to);
	}
}
