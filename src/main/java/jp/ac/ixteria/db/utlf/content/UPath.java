/*
 * Ordered key list naming a place in a UDict.
 */
package jp.ac.ixteria.db.utlf.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * UDict の中の場所．鍵の並び．
 */
public class UPath {
	final List<String> keys;

	public UPath(String... keys) {
		// Arrays.asList wraps the caller's array without copying it, so later changes to that
		// array change the path.
		this.keys = Arrays.asList(keys);
	}

	public UPath(UPath base, String... keys) {
		List<String> l = new ArrayList<>(base.keys);
		l.addAll(Arrays.asList(keys));
		this.keys = l;
	}
}
