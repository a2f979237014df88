/*
 * Wraps an integer usage code that compares by its value; only OBSOLETED has display text, and any
 * code other than NORMAL counts as worth showing.
 */
package jp.ac.ixteria.edb;

/**
 * 項目の用途 (情報の中での項目の使われ方)
 * <p>0: 通常、1: 廃止 (値が無ければ表示しない)
 */
public class EdbUsage implements Comparable<EdbUsage> {
	public static final int NORMAL = 0;
	public static final int OBSOLETED = 1;

	private final int usage;

	public EdbUsage(int u) {
		usage = u;
	}

	/** 表示すべき用途がある */
	public boolean isValid() {
		return usage != NORMAL;
	}

	/** 表示用テキスト */
	public String getString() {
		return usage == OBSOLETED ? "廃止" : "";
	}

	public int compareTo(int u) {
		return Integer.compare(usage, u);
	}

	public int compareTo(EdbUsage u) {
		return compareTo(u.usage);
	}
}
