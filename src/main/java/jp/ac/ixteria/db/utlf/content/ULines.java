/*
 * Converts a UObject tree to and from the line form described below. Writing walks the tree depth
 * first, extending the path at each level and printing one line per leaf or empty container.
 * Reading splits each line, parses its path into steps and rebuilds the tree by walking those
 * steps from the root and appending at the end. Reading therefore needs the lines in the order
 * write produces them, because every index must be the next free slot of its list. escape and
 * unescape apply the backslash rules in the two directions.
 */
package jp.ac.ixteria.db.utlf.content;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.utlf.UTLFException;

/**
 * UTLF の中身の行の形．値ひとつが1行で，"場所 TAB 型 TAB 値"．
 * 場所は "/" で始まり，段ごとに "/鍵"(鍵の2番目以降の値は "/鍵[n]"，n は0から)，配列の要素は "/[n]"．
 * 中身そのもの(根)は "/"．空の辞書と配列は型 dict，array の行になる．
 * 型は string，integer，real，boolean，date(yyyyMMdd)，reference，null，dict，array．
 * 鍵と値の中の \ TAB 改行 復帰 は \\ \t \n \r，鍵の中の / [ は \/ \[ と書く．
 */
public final class ULines {
	private ULines() {
	}

	//--------------------------------------------------------------------
	//	書き出し
	//--------------------------------------------------------------------
	public static void write(UObject content, PrintWriter wr) {
		// The root starts with an empty prefix, so its children get paths such as "/key".
		write("", content, wr);
	}

	private static void write(String path, UObject o, PrintWriter wr) {
		// A non-empty container prints nothing itself, only its children. An empty one falls to
		// the else branch, so it survives as a dict or array line.
		if(o instanceof UDict && !((UDict)o).isEmpty()) {
			for(java.util.Map.Entry<String, List<UObject>> e : ((UDict)o).map.entrySet()) {
				int n = 0;
				for(UObject v : e.getValue()) {
					// Only the second and later values of a key carry an index. For a dict {a: [x,
					// y]} this gives "/a" and "/a[1]", and read takes "/a" as index 0.
					write(path + "/" + escape(e.getKey(), true) + (n > 0 ? "[" + n + "]" : ""), v, wr);
					++n;
				}
			}
		} else if(o instanceof UArray && !((UArray)o).elements.isEmpty()) {
			int n = 0;
			for(UObject v : ((UArray)o).elements) write(path + "/[" + (n++) + "]", v, wr);
		} else {
			wr.print(path.isEmpty() ? "/" : path);
			wr.print('\t');
			wr.print(typeOf(o));
			wr.print('\t');
			String s = o.getText();
			// A null text leaves the value field empty, but the tab before it is still printed, so
			// read still finds three fields.
			if(s != null) wr.print(escape(s, false));
			wr.print('\n');
		}
	}

	private static String typeOf(UObject o) {
		if(o instanceof UDict) return "dict";
		if(o instanceof UArray) return "array";
		if(o instanceof UInteger) return "integer";
		if(o instanceof UReal) return "real";
		if(o instanceof UBoolean) return "boolean";
		if(o instanceof UDate) return "date";
		if(o instanceof UReference) return "reference";
		if(o instanceof UNull) return "null";
		// Any UObject not matched above is written as string.
		return "string";
	}

	/**
	 * When key is true, / and [ are also escaped, so they cannot end a path step; values keep them
	 * as they are.
	 */
	private static String escape(String s, boolean key) {
		StringBuilder sb = new StringBuilder();
		for(char c : s.toCharArray()) {
			switch(c) {
				case '\\': sb.append("\\\\"); break;
				case '\t': sb.append("\\t"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '/': sb.append(key ? "\\/" : "/"); break;
				case '[': sb.append(key ? "\\[" : "["); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// An escaped character other than t, n or r stands for itself, which covers \\, \/ and
			// \[. A lone backslash at the very end is kept.
			if(c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				sb.append(c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c);
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	//--------------------------------------------------------------------
	//	読み込み
	//--------------------------------------------------------------------
	/** 場所の一段．key が null なら配列の要素． */
	private static class Step {
		final String key;
		final int index;
		Step(String key, int index) { this.key = key; this.index = index; }
	}

	/**
	 * Steps are separated by "/", and each holds a key, an index or both. For example,
	 * "/a\/b[2]/[0]" gives ("a/b", 2) then (null, 0), and "/" gives no steps.
	 */
	private static List<Step> parsePath(String path) throws UTLFException {
		if(!path.startsWith("/")) throw new UTLFException("Illegal UTLF path: " + path);
		List<Step> steps = new ArrayList<>();
		if(path.equals("/")) return steps;
		int i = 1;
		// The loop runs up to the length inclusive, so a trailing "/" as in "/a/", or an empty
		// step as in "//a", starts a step with neither key nor index, which is rejected.
		while(i <= path.length()) {
			StringBuilder key = new StringBuilder();
			boolean isKey = false;
			int index = 0;
			while(i < path.length() && path.charAt(i) != '/' && path.charAt(i) != '[') {
				char c = path.charAt(i++);
				isKey = true;
				if(c == '\\' && i < path.length()) {
					key.append(c);	// the escape is kept for unescape
					c = path.charAt(i++);
				}
				key.append(c);
			}
			if(i < path.length() && path.charAt(i) == '[') {
				int j = path.indexOf(']', i);
				if(j < 0) throw new UTLFException("Illegal UTLF path: " + path);
				try {
					index = Integer.parseInt(path.substring(i + 1, j));
				} catch(NumberFormatException ex) {
					throw new UTLFException("Illegal UTLF path: " + path);
				}
				i = j + 1;
			} else if(!isKey)
				throw new UTLFException("Illegal UTLF path: " + path);
			// After a key and an optional index, only "/" or the end may follow, so "/a[1]x"
			// fails.
			if(i < path.length() && path.charAt(i) != '/') throw new UTLFException("Illegal UTLF path: " + path);
			steps.add(new Step(isKey ? unescape(key.toString()) : null, index));
			++i;
		}
		return steps;
	}

	private static UObject createValue(String type, String text, String line) throws UTLFException {
		try {
			switch(type) {
				case "string": return new UString(unescape(text));
				case "integer": return new UInteger(Long.parseLong(text));
				case "real": return new UReal(Double.parseDouble(text));
				case "boolean": return new UBoolean(Boolean.parseBoolean(text));
				case "date": return new UDate(text);
				case "reference": return new UReference(unescape(text));
				case "null": return new UNull();
				case "dict": return new UDict();
				case "array": return new UArray();
				default: throw new UTLFException("Illegal UTLF type: " + line);
			}
		} catch(NumberFormatException | IndexOutOfBoundsException ex) {
			throw new UTLFException("Illegal UTLF value: " + line);
		}
	}

	private static UObject createContainer(Step next) {
		return next.key == null ? new UArray() : new UDict();
	}

	/** 中身の行を読んで中身(根)を返す．行が無ければ null． */
	public static UObject read(List<String> lines) throws UTLFException {
		UObject root = null;
		for(String line : lines) {
			// The limit of 3 keeps a trailing empty field, so "/x\tnull\t" still splits into three
			// fields.
			String[] f = line.split("\t", 3);
			if(f.length != 3) throw new UTLFException("Illegal UTLF line: " + line);
			List<Step> steps = parsePath(f[0]);
			UObject value = createValue(f[1], f[2], line);
			// A "/" line sets the root. It is accepted only as the first line, since any earlier
			// line has already created the root.
			if(steps.isEmpty()) {
				if(root != null) throw new UTLFException("Illegal UTLF line: " + line);
				root = value;
				continue;
			}
			// The first line with a path decides the root's kind: "/[0]..." makes a UArray,
			// "/a..." a UDict.
			if(root == null) root = createContainer(steps.get(0));
			UObject node = root;
			for(int i = 0; i < steps.size(); i++) {
				Step s = steps.get(i);
				boolean last = i == steps.size() - 1;
				List<UObject> list;
				if(s.key == null && node instanceof UArray)
					list = ((UArray)node).elements;
				else if(s.key != null && node instanceof UDict)
					list = ((UDict)node).map.computeIfAbsent(s.key, k -> new ArrayList<>());
				else
					throw new UTLFException("Illegal UTLF path: " + line);
				// An existing index is descended into. An index equal to the list size appends:
				// the value on the last step, otherwise a new container whose kind the next step
				// picks. A gap, or a last step on a taken slot, fails. For example, "/a[1]" before
				// "/a" fails, because the list for a is still empty.
				if(s.index < list.size() && !last)
					node = list.get(s.index);
				else if(s.index == list.size()) {
					node = last ? value : createContainer(steps.get(i + 1));
					list.add(node);
				} else
					throw new UTLFException("Illegal UTLF path: " + line);
			}
		}
		// This is null when there are no lines.
		return root;
	}
}
