/*
 * Keeps an insertion-ordered map from EDB object IDs, wrapped as EdbEID keys, to the key itself,
 * an EdbObject or any other value. Positional reads through getEID(int) and getObject(int) use key
 * and value arrays that are built on first use and dropped by every add, remove and clear. The
 * class also tracks the smallest ID added, which starts at 0, so only negative IDs ever lower it.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
* EDB カタログリスト
*/
public class EdbCatalogue extends LinkedHashMap
{
	EDB edb;
	public void setEDB(EDB ec) { edb = ec; }
	public EDB getEDB() { return edb; }

	private int minID = 0;
	public int getMinimumEID() { return minID; }

	public EdbCatalogue() { super(); }
	public EdbCatalogue(EDB ec) { super(); edb = ec; }

	private Object keyArray[] = null;
	private Object valueArray[] = null;
	public void clear() {
		valueArray = null;
		keyArray = null;
		super.clear();
		minID = 0;
	}
	/**
	 * When the removed ID was the minimum, the minimum is reset to 0 and the remaining keys are
	 * rescanned; getEID rebuilds keyArray after the removal, so the removed ID is not counted.
	 */
	public Object remove(int eid) {
		valueArray = null;
		keyArray = null;
		Object o = super.remove(new EdbEID(eid));
		if (eid == minID) {
			minID = 0;
			int siz = size();
			for (int i = 0; i < siz; i++) {
				int id = getEID(i);
				if (id < minID) minID = id;
			}
		}
		return o;
	}
	public void add(int eid) {
		valueArray = null;
		keyArray = null;
		EdbEID ee = new EdbEID(eid);
		put(ee, ee);
		if (eid < minID) minID = eid;
	}
	public void add(EdbObject o) {
		valueArray = null;
		keyArray = null;
		int eid = o.getEID();
		put(new EdbEID(eid), o);
		if (eid < minID) minID = eid;
	}
	public void add(int eid, Object o) {
		valueArray = null;
		keyArray = null;
		put(new EdbEID(eid), o);
		if (eid < minID) minID = eid;
	}
	/**
	 * Position follows insertion order; an index at or past the end returns null rather than
	 * throwing.
	 */
	public Object getObject(int idx) {
		if (valueArray == null) valueArray = values().toArray();
		if (valueArray != null && idx < valueArray.length) return valueArray[idx];
		return null;
	}

	public boolean contains(int eid) { return containsKey(new EdbEID(eid)); }
	public boolean contain(int eid) { return contains(eid); }
	public Object lookup(int eid) { return get(new EdbEID(eid)); }

	/**
	 * Returns 0 for an index at or past the end, which cannot be told apart from a stored ID of 0.
	 */
	public int getEID(int idx) {
		if (keyArray == null) keyArray = keySet().toArray();
		if (keyArray != null && idx < keyArray.length) return ((EdbEID) keyArray[idx]).get();
		return 0;
	}
	/**
	 * Returns 0 for any other type, including null.
	 */
	public static int getEID(Object o) {
		if (o instanceof EdbEID) return ((EdbEID) o).get();
		if (o instanceof EdbObject) return ((EdbObject) o).getEID();
		return 0;
	}

	public ArrayList toList() { return new ArrayList(values()); }
}
