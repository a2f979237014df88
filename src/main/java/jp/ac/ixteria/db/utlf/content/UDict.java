/*
 * Stores a tree of values in which every key maps to a list of UObjects, with keys in insertion
 * order. Reads go through collect, which walks a UPath key by key and expands arrays at each step.
 * The typed getters take the first value of the wanted class, or convert the first value's text.
 * Writes go through parentOf, which finds or creates the dictionary that holds the path's last
 * key. Values are shared between dictionaries unless duplicate is called.
 */
package jp.ac.ixteria.db.utlf.content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.utlf.UTLFException;

/**
 * UTLF の辞書．鍵ごとに値の並びを持つ(add は並びに足し，put は並びを置き換える)．
 * 場所(UPath)は鍵を順に辿る．途中や終わりの配列は，その要素を辿る．
 * get...List は場所の値をすべて，get... はその最初のものを返す．
 */
public class UDict extends UObject {
	/**
	 * LinkedHashMap keeps keys in first-insertion order, so putObject on an existing key leaves
	 * its position unchanged.
	 */
	final Map<String, List<UObject>> map = new LinkedHashMap<>();

	public UDict() {
	}

	@Override
	public String getText() {
		return null;
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public Set<String> getKeySet() {
		// Returns a live view: removing a key through it removes that key from the dictionary.
		return map.keySet();
	}

	public List<String> getSortedKeyList() {
		List<String> l = new ArrayList<>(map.keySet());
		l.sort(null);
		return l;
	}

	public UDict duplicate() {
		return copy();
	}

	@Override
	UDict copy() {
		// Keys keep their order. Immutable values are shared, while nested arrays and dictionaries
		// are copied.
		UDict d = new UDict();
		for(Map.Entry<String, List<UObject>> e : map.entrySet()) {
			List<UObject> l = new ArrayList<>();
			for(UObject o : e.getValue()) l.add(o.copy());
			d.map.put(e.getKey(), l);
		}
		return d;
	}

	//--------------------------------------------------------------------
	//	取り出し
	//--------------------------------------------------------------------
	private static void flatten(UObject o, List<UObject> out) {
		// Only one level is expanded, so an array nested inside an array stays a single element.
		if(o instanceof UArray) out.addAll(((UArray)o).elements);
		else out.add(o);
	}

	/** 場所の値をすべて(配列はその要素を)並べる． */
	private List<UObject> collect(UPath path) {
		// Example: for path (a, b), the first step reads key a of this dictionary. If a holds an
		// array of two dictionaries, the second step reads b from each, and arrays in the result
		// are expanded once more. Non-dictionary values along the way are skipped. A path with no
		// keys returns this dictionary itself.
		List<UObject> nodes = new ArrayList<>();
		nodes.add(this);
		for(String key : path.keys) {
			List<UObject> next = new ArrayList<>();
			for(UObject n : nodes) {
				List<UObject> dicts = new ArrayList<>();
				flatten(n, dicts);
				for(UObject d : dicts) {
					if(!(d instanceof UDict)) continue;
					List<UObject> values = ((UDict)d).map.get(key);
					if(values != null) next.addAll(values);
				}
			}
			nodes = next;
		}
		List<UObject> out = new ArrayList<>();
		for(UObject n : nodes) flatten(n, out);
		return out;
	}

	/**
	 * Filters collect's output, so each matching array element at the path is returned separately.
	 */
	public <T extends UObject> List<T> getObjectList(Class<T> cls, UPath path) {
		List<T> list = new ArrayList<>();
		for(UObject o : collect(path))
			if(cls.isInstance(o)) list.add(cls.cast(o));
		return list;
	}

	public <T extends UObject> List<T> getObjectList(Class<T> cls, String key) {
		return getObjectList(cls, new UPath(key));
	}

	/**
	 * Behaves exactly like getObjectList with the same arguments.
	 */
	public <T extends UObject> List<T> getNodeObjectList(Class<T> cls, UPath path) {
		return getObjectList(cls, path);
	}

	public <T extends UObject> List<T> getNodeObjectList(Class<T> cls, String key) {
		return getObjectList(cls, new UPath(key));
	}

	/**
	 * Returns the first value of class cls in collect's order, or null when none matches.
	 */
	public <T extends UObject> T getObject(Class<T> cls, UPath path) {
		for(UObject o : collect(path))
			if(cls.isInstance(o)) return cls.cast(o);
		return null;
	}

	public UObject getObject(UPath path) {
		return getObject(UObject.class, path);
	}

	public <T extends UObject> T getNodeObject(Class<T> cls, UPath path) {
		return getObject(cls, path);
	}

	public UObject getNodeObject(UPath path) {
		return getObject(UObject.class, path);
	}

	public UDict getDict(UPath path) {
		return getObject(UDict.class, path);
	}

	public UDict getDict(String key) {
		return getDict(new UPath(key));
	}

	public String getText(UPath path, String defaultValue) {
		UObject o = getObject(path);
		// Only the first value at the path is looked at. If it is a UNull, a dictionary or an
		// array, it counts as absent and defaultValue is returned.
		String s = o != null && !o.isNull() ? o.getText() : null;
		return s != null ? s : defaultValue;
	}

	public String getText(String key, String defaultValue) {
		return getText(new UPath(key), defaultValue);
	}

	/** 場所の値の整数．無ければ defaultValue，整数として読めなければ UTLFException． */
	public long getInteger(UPath path, long defaultValue) throws UTLFException {
		UObject o = getObject(path);
		// Example: a UString " 42 " gives 42, a UReal prints as "3.0" and throws, and a UNull
		// gives defaultValue.
		if(o instanceof UInteger) return ((UInteger)o).value;
		String s = o != null && !o.isNull() ? o.getText() : null;
		if(s == null) return defaultValue;
		try {
			return Long.parseLong(s.trim());
		} catch(NumberFormatException ex) {
			throw new UTLFException("Not an integer: " + s);
		}
	}

	public long getInteger(String key, long defaultValue) throws UTLFException {
		return getInteger(new UPath(key), defaultValue);
	}

	/** 場所の値の実数．無ければ defaultValue，実数として読めなければ UTLFException． */
	public double getReal(UPath path, double defaultValue) throws UTLFException {
		UObject o = getObject(path);
		// A UInteger is read through its text, so 7 becomes 7.0.
		if(o instanceof UReal) return ((UReal)o).value;
		String s = o != null && !o.isNull() ? o.getText() : null;
		if(s == null) return defaultValue;
		try {
			return Double.parseDouble(s.trim());
		} catch(NumberFormatException ex) {
			throw new UTLFException("Not a real: " + s);
		}
	}

	/** 鍵の値の真偽．無ければ defaultValue，true/false でなければ UTLFException． */
	public boolean getBoolean(String key, boolean defaultValue) throws UTLFException {
		// Takes a single key, not a path. The text is trimmed and compared without regard to case,
		// so " TRUE " gives true.
		UObject o = getObject(new UPath(key));
		if(o instanceof UBoolean) return ((UBoolean)o).isTrue();
		String s = o != null && !o.isNull() ? o.getText() : null;
		if(s == null) return defaultValue;
		if(s.trim().equalsIgnoreCase("true")) return true;
		if(s.trim().equalsIgnoreCase("false")) return false;
		throw new UTLFException("Not a boolean: " + s);
	}

	public UDate getDate(UPath path, UDate defaultValue) {
		UDate d = getObject(UDate.class, path);
		return d != null ? d : defaultValue;
	}

	public UDate getDate(String key, UDate defaultValue) {
		return getDate(new UPath(key), defaultValue);
	}

	//--------------------------------------------------------------------
	//	書き込み
	//--------------------------------------------------------------------
	/** 場所の最後の鍵を持つ辞書．無ければ create なら作り，でなければ null． */
	private UDict parentOf(UPath path, boolean create) {
		UDict d = this;
		// With one key the loop is skipped and this dictionary is returned. With no keys it is
		// skipped too, and lastKey then throws IndexOutOfBoundsException.
		for(int i = 0; i < path.keys.size() - 1; i++) {
			List<UObject> values = d.map.get(path.keys.get(i));
			List<UObject> flat = new ArrayList<>();
			if(values != null)
				for(UObject v : values) flatten(v, flat);
			UDict next = null;
			// The first dictionary among the key's values is followed, with arrays expanded. Other
			// values are left untouched.
			for(UObject o : flat)
					if(o instanceof UDict) {
						next = (UDict)o;
						break;
					}
			if(next == null) {
				if(!create) return null;
				next = new UDict();
				// The new dictionary is appended to the key's list, so values already there stay
				// beside it.
				d.map.computeIfAbsent(path.keys.get(i), k -> new ArrayList<>()).add(next);
			}
			d = next;
		}
		return d;
	}

	private static String lastKey(UPath path) {
		return path.keys.get(path.keys.size() - 1);
	}

	/** 場所の値を o だけにする． */
	public void putObject(UPath path, UObject o) {
		List<UObject> l = new ArrayList<>();
		l.add(o);
		// Missing intermediate dictionaries are created on the way down.
		parentOf(path, true).map.put(lastKey(path), l);
	}

	public void putNodeObject(UPath path, UObject o) {
		putObject(path, o);
	}

	/** 場所の値の並びに o を足す． */
	public void addObject(UPath path, UObject o) {
		// Appends after existing values, so two calls with the same path leave two entries.
		parentOf(path, true).map.computeIfAbsent(lastKey(path), k -> new ArrayList<>()).add(o);
	}

	public void addNodeObject(UPath path, UObject o) {
		addObject(path, o);
	}

	public void addNodeObject(String key, UObject o) {
		addObject(new UPath(key), o);
	}

	public void removeObject(UPath path) {
		// Nothing is created here. A missing intermediate dictionary makes this a no-op; otherwise
		// all values of the last key go.
		UDict d = parentOf(path, false);
		if(d != null) d.map.remove(lastKey(path));
	}
}
