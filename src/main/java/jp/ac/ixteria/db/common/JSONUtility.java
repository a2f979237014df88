/*
 * Small building blocks for assembling JSON values. The pieces are a path of member names walked
 * list-style with car and cdr, a context carrying a log writer and a value type, a list type for
 * arrays, and a factory interface for values.
 */
package jp.ac.ixteria.db.common;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * JSON の値を組み立てるときの道具．
 */
public class JSONUtility {

	/** JSON の中の場所(名前の並び)．car は先頭の名前，depth は名前の数． */
	public static class JSONPath {
		private final List<String> names;

		public JSONPath(String... names) {
			// Arrays.asList wraps the varargs array itself, so this list is fixed-size and backed
			// by that array.
			this.names = Arrays.asList(names);
		}

		public JSONPath(JSONPath base, String... names) {
			// The base names are copied before appending, so building a longer path never alters
			// base.
			List<String> l = new ArrayList<>(base.names);
			l.addAll(Arrays.asList(names));
			this.names = l;
		}

		public String car() {
			return names.isEmpty() ? null : names.get(0);
		}

		public int depth() {
			return names.size();
		}

		/** 先頭の名前を除いた残り． */
		public JSONPath cdr() {
			// Math.min keeps cdr of an empty path empty instead of throwing; e.g. [a,b,c] gives
			// [b,c], then [c], then [].
			return new JSONPath(names.subList(Math.min(1, names.size()), names.size()).toArray(new String[0]));
		}
	}

	/** JSON の値を組み立てる間の文脈．問題は log に書き，type はその値の種類． */
	public static class JSONContext {
		public final PrintWriter log;
		public final String type;

		public JSONContext(PrintWriter log) {
			this(log, null);
		}

		public JSONContext(PrintWriter log, String type) {
			this.log = log;
			this.type = type;
		}
	}

	/** JSON の配列の要素の並び． */
	public static class JSONArray<T> extends ArrayList<T> {
		private static final long serialVersionUID = 1L;
	}

	/** JSON の値を作るもの． */
	@FunctionalInterface
	public interface JSONValueCreator<T> {
		T createValue();
	}
}
