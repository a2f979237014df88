/*
 * Search conditions of the EDB gate stand-in (stubs/edbgate): parses the condition text that
 * EdbCondition, EdbTableCondition and EdbColumnCondition write, as LOOK, COUNT and CLASSIFY send
 * it, and tests records of the stand-in's data set against it.
 *
 *   condition := xn ["/" xn ...] ["." group]           e.g. person.{@.affiliation=\E{10992}}
 *   group     := [NOT|AND|OR|NAND|NOR|XOR|XNOR] "{" (group | column)* "}"    (bare "{...}" is AND)
 *   column    := name["|"name...] ("=" | "~") (value | [logic] "{" value* "}")   (bare "{...}" is OR)
 *   value     := \E{eid} (the EID, its hierarchy descendants and the records mapped to them)
 *              | \e{eid} | \E{NULL} (no value) | ANY | "text" | "from to" (period, 8-digit dates)
 * A name is a column XN ("@." stands for each table's XN) or one of the special columns REF, OWN,
 * PERM, MAP, CAP, EID, DATE, PARENT. "~" takes the text as a regular expression. A missing
 * closing brace at the end is accepted, and text after the top group is ignored.
 */
package edbgate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

class Condition {
	static final String[] LOGIC = {"NOT", "AND", "OR", "NAND", "NOR", "XOR", "XNOR"};
	static final int NOT = 0, AND = 1, OR = 2;

	final List<String> tables = new ArrayList<String>();
	final Node root;
	private final String text;
	private int pos;

	Condition(String condition) {
		text = condition.trim();
		int dot = text.indexOf('.');
		for (String xn : (dot < 0 ? text : text.substring(0, dot)).split("/"))
			if (!xn.trim().isEmpty()) tables.add(xn.trim());
		if (tables.isEmpty()) throw new IllegalArgumentException("no table in condition");
		pos = dot < 0 ? text.length() : dot + 1;
		root = pos < text.length() ? group(AND) : null;
	}

	boolean test(EdbGateStandIn.Obj t, EdbGateStandIn db) {
		return root == null || root.test(t, db, new HashMap<Integer, Set<Integer>>());
	}

	// ---- parser ----

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
	}
	/** A logic word directly followed by "{", or -1 (the position is kept then). */
	private int logicWord() {
		for (int i = 0; i < LOGIC.length; i++)
			if (text.startsWith(LOGIC[i] + "{", pos)) { pos += LOGIC[i].length(); return i; }
		return -1;
	}
	private boolean atGroup() {
		int p = pos;
		if (logicWord() >= 0 || (pos < text.length() && text.charAt(pos) == '{')) { pos = p; return true; }
		return false;
	}
	private Group group(int defaultLogic) {
		int logic = logicWord();
		Group g = new Group(logic < 0 ? defaultLogic : logic);
		if (pos >= text.length() || text.charAt(pos) != '{') throw new IllegalArgumentException("'{' expected at " + pos);
		pos++;
		for (;;) {
			skipSpace();
			if (pos >= text.length()) return g;
			if (text.charAt(pos) == '}') { pos++; return g; }
			g.items.add(atGroup() ? group(AND) : column());
		}
	}
	private Column column() {
		int start = pos;
		while (pos < text.length() && "=~{} ".indexOf(text.charAt(pos)) < 0) pos++;
		if (pos >= text.length() || "=~".indexOf(text.charAt(pos)) < 0 || pos == start)
			throw new IllegalArgumentException("column condition expected at " + start);
		Column c = new Column(text.substring(start, pos).split("\\|"), text.charAt(pos++));
		if (atGroup()) {
			int logic = logicWord();
			c.logic = logic < 0 ? OR : logic;
			pos++;
			for (;;) {
				skipSpace();
				if (pos >= text.length()) break;
				if (text.charAt(pos) == '}') { pos++; break; }
				c.values.add(value());
			}
		} else c.values.add(value());
		return c;
	}
	private Value value() {
		Value v = new Value();
		if (text.startsWith("\\E{", pos) || text.startsWith("\\e{", pos)) {
			v.expand = text.charAt(pos + 1) == 'E';
			int end = text.indexOf('}', pos);
			String s = text.substring(pos + 3, end < 0 ? text.length() : end).trim();
			pos = end < 0 ? text.length() : end + 1;
			if (s.equals("NULL")) v.kind = Value.NULL;
			else { v.kind = Value.EID; v.eid = Integer.parseInt(s); }
		} else if (text.charAt(pos) == '"') {
			int end = text.indexOf('"', pos + 1);
			v.text = text.substring(pos + 1, end < 0 ? text.length() : end);
			pos = end < 0 ? text.length() : end + 1;
			v.kind = Value.TEXT;
		} else {
			int start = pos;
			while (pos < text.length() && "{} ".indexOf(text.charAt(pos)) < 0) pos++;
			v.text = text.substring(start, pos);
			v.kind = v.text.equals("ANY") ? Value.ANY : Value.TEXT;
		}
		return v;
	}

	// ---- tree ----

	static boolean combine(int logic, List<Boolean> rs) {
		int n = 0;
		for (boolean r : rs) if (r) n++;
		switch (logic) {
		case OR: return n > 0;
		case 4: return n == 0;                   // NOR
		case 0: case 3: return n < rs.size();     // NOT, NAND
		case 5: return n % 2 == 1;               // XOR
		case 6: return n % 2 == 0;               // XNOR
		default: return n == rs.size();          // AND
		}
	}

	interface Node {
		boolean test(EdbGateStandIn.Obj t, EdbGateStandIn db, Map<Integer, Set<Integer>> expanded);
	}

	static class Group implements Node {
		final int logic;
		final List<Node> items = new ArrayList<Node>();
		Group(int logic) { this.logic = logic; }
		public boolean test(EdbGateStandIn.Obj t, EdbGateStandIn db, Map<Integer, Set<Integer>> expanded) {
			List<Boolean> rs = new ArrayList<Boolean>();
			for (Node n : items) rs.add(n.test(t, db, expanded));
			return combine(logic, rs);
		}
	}

	static class Value {
		static final int EID = 0, NULL = 1, ANY = 2, TEXT = 3;
		int kind, eid;
		boolean expand;
		String text;
		Pattern regex;
	}

	/** One value of a record's column as a condition sees it: the referred EID, texts and period. */
	static class Item {
		final int eid;
		final String[] texts;
		final int[] period;
		Item(int eid, String[] texts, int[] period) { this.eid = eid; this.texts = texts; this.period = period; }
	}

	static class Column implements Node {
		final String[] names;
		final char op;
		int logic = OR;
		final List<Value> values = new ArrayList<Value>();
		Column(String[] names, char op) { this.names = names; this.op = op; }

		public boolean test(EdbGateStandIn.Obj t, EdbGateStandIn db, Map<Integer, Set<Integer>> expanded) {
			for (String name : names) {
				List<Item> items = db.items(t, name);
				List<Boolean> rs = new ArrayList<Boolean>();
				for (Value v : values) rs.add(matches(v, items, db, expanded));
				if (combine(logic, rs)) return true;
			}
			return false;
		}

		private boolean matches(Value v, List<Item> items, EdbGateStandIn db, Map<Integer, Set<Integer>> expanded) {
			if (v.kind == Value.ANY) return !items.isEmpty();
			if (v.kind == Value.NULL) return items.isEmpty();
			if (v.kind == Value.EID) {
				Set<Integer> set = expanded.get(v.expand ? v.eid : -v.eid);
				if (set == null) expanded.put(v.expand ? v.eid : -v.eid, set = db.expand(v.eid, v.expand));
				for (Item i : items) if (set.contains(i.eid)) return true;
				return false;
			}
			if (op == '~') {
				if (v.regex == null) v.regex = Pattern.compile(v.text);
				for (Item i : items) for (String s : i.texts) if (s != null && v.regex.matcher(s).find()) return true;
				return false;
			}
			int[] period = EdbGateStandIn.period(v.text);
			for (Item i : items) {
				if (period != null && i.period != null) {
					if (i.period[0] <= period[1] && period[0] <= i.period[1]) return true;
					continue;
				}
				for (String s : i.texts) if (v.text.equals(s)) return true;
			}
			return false;
		}
	}
}
