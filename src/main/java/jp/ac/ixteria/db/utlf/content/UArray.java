/*
 * Holds an ordered, mutable list of UObject values. copy duplicates each element, so the copy can
 * be changed without touching the original.
 */
package jp.ac.ixteria.db.utlf.content;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * UTLF の配列．
 */
public class UArray extends UObject implements Iterable<UObject> {
	/**
	 * Package-visible so UDict can expand arrays directly.
	 */
	final List<UObject> elements = new ArrayList<>();

	public UArray() {
	}

	public void addObject(UObject o) {
		elements.add(o);
	}

	@Override
	public Iterator<UObject> iterator() {
		return elements.iterator();
	}

	@Override
	public String getText() {
		return null;
	}

	@Override
	UArray copy() {
		UArray a = new UArray();
		for(UObject o : elements) a.elements.add(o.copy());
		return a;
	}
}
