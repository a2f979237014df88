/*
 * Gives singly linked list nodes a typed next link. Static helpers join, reverse and copy chains,
 * and an iterator walks them. The self-referencing type bound lets next have the subclass's type.
 * The helpers change links in place and treat null as an empty list.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 単方向リストの要素: next() で次の要素をたどる (カラム、検索語正規化情報など)
 * @param <T> 要素の型
 */
public abstract class EdbList<T extends EdbList<T>> {
	/** 次の要素 */
	protected T next;

	/** 次の要素を返す
	    @return 次の要素、なければ null */
	public T next() {
		return next;
	}

	/** 次の要素があるかどうか */
	public boolean hasNext() {
		return next != null;
	}

	/** リスト a の末尾にリスト b をつなぐ
	    @return つないだリストの先頭 */
	public static <T extends EdbList<T>> T edbListConcatenate(T a, T b) {
		// Walks to the end of a, so the cost grows with a's length. b is linked as it is, not
		// copied.
		if (a == null) return b;
		T last = a;
		while (last.next != null) last = last.next;
		last.next = b;
		return a;
	}

	/** リストを逆順にする
	    @return 逆順にしたリストの先頭 */
	public static <T extends EdbList<T>> T edbListReverse(T first) {
		// Example: a→b→c becomes c→b→a. Each node's next is rewritten in place, and the old head
		// ends with next null.
		T reversed = null;
		while (first != null) {
			T n = first.next;
			first.next = reversed;
			reversed = first;
			first = n;
		}
		return reversed;
	}

	/** リストの要素を List にして返す */
	public static <T extends EdbList<T>> List<T> edbListToArrayList(T first) {
		List<T> list = new ArrayList<T>();
		for (T e = first; e != null; e = e.next) list.add(e);
		return list;
	}

	/** リストの要素を配列にして返す */
	public static <T extends EdbList<T>> T[] edbListToArray(T first, T[] a) {
		// List.toArray fills a when it is long enough; otherwise it allocates a new array of the
		// same component type.
		return edbListToArrayList(first).toArray(a);
	}

	/** リストをたどるイテレータ */
	public static class EdbListIterator<T extends EdbList<T>> implements Iterator<T> {
		private T cur;

		public EdbListIterator(T first) {
			cur = first;
		}

		public boolean hasNext() {
			return cur != null;
		}

		/**
		 * Moves the cursor before returning. remove keeps the Iterator default, which throws
		 * UnsupportedOperationException.
		 */
		public T next() {
			if (cur == null) throw new NoSuchElementException();
			T e = cur;
			cur = cur.next;
			return e;
		}
	}

	/** リストをたどるイテラブル */
	public static class EdbListIterable<T extends EdbList<T>> implements Iterable<T> {
		private final T first;

		public EdbListIterable(T first) {
			this.first = first;
		}

		public Iterator<T> iterator() {
			// Each call starts a new walk from first, so the iterable can be traversed any number
			// of times.
			return new EdbListIterator<T>(first);
		}
	}
}
