/*
 * Models Ixdevel JSON records as trees of nodes. The leaves are text, boolean and choice nodes,
 * and RM_Object holds named children created by defineNode and defineArray calls in subclass field
 * initializers. Reading goes through set, which descends into each known key; put and putValue
 * instead follow a JSONPath through target to one node. createJsonValue builds JSON from the
 * bottom up and leaves out children that are not registrable or that produce null. Problems are
 * reported to the context's log when there is one.
 */
package jp.ac.ixteria.db.logistics.ixdevel;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;

import jp.ac.ixteria.db.common.JSONUtility.JSONArray;
import jp.ac.ixteria.db.common.JSONUtility.JSONContext;
import jp.ac.ixteria.db.common.JSONUtility.JSONPath;
import jp.ac.ixteria.db.common.JSONUtility.JSONValueCreator;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;

/**
 * Ixdevel の JSON の記録．記録(RM_Object)は名前をつけたノード(defineNode)とノードの配列
 * (defineArray)の並びで，JSON の値から読み(putValue)，文字列を場所に書き(put)，JSON の値を
 * 作る(createJsonValue: 登録するノードだけ，空のものは省く)．場所の途中や終わりの配列には，
 * 書くたびに要素を足す．書けないものは JSONContext の log に書く．
 */
public class RMJson {

	/** 公開の有無 */
	public static final RM_Option RM_OPT_display = new RM_Option(new RM_OptionItem[]{
		new RM_OptionItem("public", "公開"),
		new RM_OptionItem("researchers_only", "研究者のみ公開"),
		new RM_OptionItem("closed", "非公開"),
	});

	/** 職階 */
	public static final RM_Option RM_OPT_job_class = new RM_Option(new RM_OptionItem[]{
		new RM_OptionItem("professor", "教授"),
		new RM_OptionItem("associate_professor", "准教授"),
		new RM_OptionItem("lecturer", "講師"),
		new RM_OptionItem("assistant_professor", "助教"),
		new RM_OptionItem("research_assistant", "助手"),
		new RM_OptionItem("others", "その他"),
	});

	/**
	 * The message is dropped silently when there is no context or no log. With type "profile" a
	 * line reads "RMJson(profile): …", and the log is flushed after every message.
	 */
	static void report(JSONContext context, String message) {
		if(context == null || context.log == null) return;
		context.log.println("RMJson" + (context.type != null ? "(" + context.type + ")" : "") + ": " + message);
		context.log.flush();
	}

	//-------------------------------------------------------------------------
	//	選択肢
	//-------------------------------------------------------------------------
	public static class RM_OptionItem {
		final String value;
		final String label;

		public RM_OptionItem(String value, String label) {
			this.value = value;
			this.label = label;
		}
	}

	public static class RM_Option {
		/** 値から表示名 */
		public final Map<String, String> optionValues = new LinkedHashMap<>();

		public RM_Option(RM_OptionItem[] items) {
			// Items are kept in array order. A later item with the same value replaces the earlier
			// label but keeps its position, because LinkedHashMap keeps insertion order.
			for(RM_OptionItem item : items) optionValues.put(item.value, item.label);
		}
	}

	//-------------------------------------------------------------------------
	//	ノード
	//-------------------------------------------------------------------------
	public abstract static class RM_Node {
		/** JSON の値．空なら null． */
		public abstract JsonValue createJsonValue(JSONContext context);

		/** JSON の値から読む． */
		abstract void set(JsonValue value, JSONContext context);

		/** 文字列を書く． */
		public void put(String value, JSONContext context) {
			// Default for nodes that take no text, including RM_Object and its subclasses: the
			// text is only reported and nothing changes.
			report(context, getClass().getSimpleName() + " cannot take a text (" + value + ")");
		}

		public abstract boolean isValid();
	}

	/** 文字列 */
	public static class RM_Text extends RM_Node {
		/**
		 * Null means unset; put stores any text given, including "".
		 */
		String value = null;

		/** 値．無ければ ""． */
		public String get() {
			// Returning "" instead of null lets callers join parts directly, as getMLName and
			// RM_MText.getMLText do.
			return value != null ? value : "";
		}

		@Override
		public boolean isValid() {
			// isValid and createJsonValue both rest on TextUtility.textIsValid, so a stored value
			// it rejects is kept but never written out.
			return TextUtility.textIsValid(value);
		}

		@Override
		public void put(String value, JSONContext context) {
			this.value = value;
		}

		@Override
		void set(JsonValue v, JSONContext context) {
			// Numbers and booleans are stored as their JSON text, so 12 becomes "12" and true
			// becomes "true". JSON null clears the value directly instead of going through put,
			// and arrays and objects are reported.
			if(v instanceof JsonString) put(((JsonString)v).getString(), context);
			else if(v instanceof JsonNumber || v == JsonValue.TRUE || v == JsonValue.FALSE) put(v.toString(), context);
			else if(v == JsonValue.NULL) value = null;
			else report(context, getClass().getSimpleName() + " cannot take " + v);
		}

		@Override
		public JsonValue createJsonValue(JSONContext context) {
			// Always produces a JSON string, so a number read in as 12 is written back as "12".
			return isValid() ? Json.createValue(value) : null;
		}
	}

	/** 識別子 */
	public static class RM_ID extends RM_Text {
	}

	/** 日付(yyyy，yyyy-MM，yyyy-MM-dd) */
	public static class RM_Date extends RM_Text {
	}

	/** 言語(ISO 639-2 の3文字) */
	public static class RM_Language extends RM_Text {
	}

	/** 国(ISO 3166 の3文字) */
	public static class RM_Country extends RM_Text {
	}

	/** 選択肢のどれか */
	public static class RM_Chooser extends RM_Text {
		private final RM_Option option;

		public RM_Chooser(RM_Option option) {
			this.option = option;
		}

		@Override
		public void put(String value, JSONContext context) {
			// Null is allowed through and clears the value. A value outside the option set is
			// reported and the old value is kept: with RM_OPT_display, "public" is stored and
			// "open" is rejected.
			if(value != null && !option.optionValues.containsKey(value)) {
				report(context, "not an option value (" + value + ")");
				return;
			}
			super.put(value, context);
		}
	}

	/**
	 * Gives defineNode and defineArray a no-argument factory that carries the option set, since
	 * RM_Chooser can only be made with an option.
	 */
	public static class RM_ChooserCreator implements JSONValueCreator<RM_Chooser> {
		private final RM_Option option;

		public RM_ChooserCreator(RM_Option option) {
			this.option = option;
		}

		@Override
		public RM_Chooser createValue() {
			return new RM_Chooser(option);
		}
	}

	/** 真偽．値は "true" か "false"，選択肢のほかの値(""，"null")は未設定． */
	public static class RM_Boolean extends RM_Node {
		private final RM_Option option;
		/**
		 * Three states: null for unset, TRUE and FALSE.
		 */
		private Boolean value = null;

		public RM_Boolean() {
			this(null);
		}

		public RM_Boolean(RM_Option option) {
			this.option = option;
		}

		public boolean isTrue() {
			return Boolean.TRUE.equals(value);
		}

		@Override
		public boolean isValid() {
			return value != null;
		}

		@Override
		public void put(String s, JSONContext context) {
			// Only the exact lowercase texts "true" and "false" set a value. Null, or any key of
			// the option set, clears it. Any other text is reported and the old value is kept, so
			// "TRUE" or "yes" changes nothing.
			if("true".equals(s) || "false".equals(s)) value = Boolean.valueOf(s);
			else if(s == null || (option != null && option.optionValues.containsKey(s))) value = null;
			else report(context, "not a boolean (" + s + ")");
		}

		@Override
		void set(JsonValue v, JSONContext context) {
			// JSON null arrives as the text "null". It clears the value only when the option set
			// has a "null" key; otherwise it is reported and the value stays as it was. Numbers,
			// arrays and objects are reported.
			if(v == JsonValue.TRUE || v == JsonValue.FALSE || v == JsonValue.NULL) put(v.toString(), context);
			else if(v instanceof JsonString) put(((JsonString)v).getString(), context);
			else report(context, "not a boolean (" + v + ")");
		}

		@Override
		public JsonValue createJsonValue(JSONContext context) {
			// An unset value writes nothing, so the key is left out of the parent object.
			return value == null ? null : value ? JsonValue.TRUE : JsonValue.FALSE;
		}
	}

	public static class RM_BooleanCreator implements JSONValueCreator<RM_Boolean> {
		private final RM_Option option;

		public RM_BooleanCreator(RM_Option option) {
			this.option = option;
		}

		@Override
		public RM_Boolean createValue() {
			return new RM_Boolean(option);
		}
	}

	//-------------------------------------------------------------------------
	//	記録
	//-------------------------------------------------------------------------
	/** 名前のノードか配列．registrable でないものは登録の JSON に書かない． */
	private static class Def<T extends RM_Node> {
		/**
		 * False keeps the entry readable and writable but leaves it out of createJsonValue.
		 */
		final boolean registrable;
		/**
		 * Makes the single node when the entry is defined, and a fresh element on every addElement
		 * call.
		 */
		final JSONValueCreator<T> creator;
		/**
		 * defineNode sets node and leaves array null; defineArray does the opposite, and the rest
		 * of RM_Object branches on which one is set.
		 */
		final T node;
		final JSONArray<T> array;

		Def(boolean registrable, JSONValueCreator<T> creator, T node, JSONArray<T> array) {
			this.registrable = registrable;
			this.creator = creator;
			this.node = node;
			this.array = array;
		}

		/**
		 * Appends a fresh element and returns it so the caller can fill it in. Each call grows the
		 * array by one.
		 */
		T addElement() {
			T e = creator.createValue();
			array.add(e);
			return e;
		}
	}

	public static class RM_Object extends RM_Node {
		/**
		 * Keyed by JSON name in definition order, which also fixes the key order that
		 * createJsonValue writes. Defining a name again replaces the entry but keeps its place.
		 */
		private final Map<String, Def<?>> m_defs = new LinkedHashMap<>();

		public RM_Object() {
		}

		public <T extends RM_Node> T defineNode(String name, JSONValueCreator<T> creator) {
			return defineNode(true, name, creator);
		}

		public <T extends RM_Node> T defineNode(boolean registrable, String name, JSONValueCreator<T> creator) {
			// The node is created now, so each field initialized through defineNode holds a live
			// child once construction finishes.
			T node = creator.createValue();
			m_defs.put(name, new Def<>(registrable, creator, node, null));
			return node;
		}

		public <T extends RM_Node> JSONArray<T> defineArray(String name, JSONValueCreator<T> creator) {
			return defineArray(true, name, creator);
		}

		/**
		 * The array starts empty; elements are added later by target and set through the creator.
		 */
		public <T extends RM_Node> JSONArray<T> defineArray(boolean registrable, String name, JSONValueCreator<T> creator) {
			JSONArray<T> array = new JSONArray<>();
			m_defs.put(name, new Def<>(registrable, creator, null, array));
			return array;
		}

		/** path の場所に value を書く． */
		public void put(String value, JSONContext context, JSONPath path) {
			// Because target appends to arrays, every put through an array name adds a new
			// element: two puts along the path degrees then degree_date make two degrees.
			RM_Node node = target(context, path);
			if(node != null) node.put(value, context);
		}

		/** path の場所を JSON の値 value から読む． */
		public void putValue(JsonValue value, JSONContext context, JSONPath path) {
			RM_Node node = target(context, path);
			// A null value is ignored, so the node keeps what it had.
			if(node != null && value != null) node.set(value, context);
		}

		/** path の場所のノード(配列なら足した要素)．無ければ null． */
		private RM_Node target(JSONContext context, JSONPath path) {
			// A null or empty path means this object itself.
			if(path == null || path.depth() == 0) return this;
			Def<?> def = m_defs.get(path.car());
			if(def == null) {
				report(context, "unknown node (" + path.car() + ")");
				return null;
			}
			// For an array, a new element is appended here before the rest of the path is checked,
			// so the element stays in the array even when a deeper step fails.
			RM_Node node = def.array != null ? def.addElement() : def.node;
			if(path.depth() == 1) return node;
			// Only objects have children. The path user_id then x reports "user_id has no node
			// (x)" and returns null.
			if(!(node instanceof RM_Object)) {
				report(context, path.car() + " has no node (" + path.cdr().car() + ")");
				return null;
			}
			// Recurses with the rest of the path, one name per level.
			return ((RM_Object)node).target(context, path.cdr());
		}

		/** JSON の物から読む．知らない名前は読まない． */
		@Override
		void set(JsonValue v, JSONContext context) {
			// Anything other than a JSON object is reported and leaves this object unchanged.
			if(!(v instanceof JsonObject)) {
				report(context, getClass().getSimpleName() + " cannot take " + v);
				return;
			}
			for(Map.Entry<String, JsonValue> e : ((JsonObject)v).entrySet()) {
				Def<?> def = m_defs.get(e.getKey());
				// Keys with no definition are skipped without a report, so extra fields in the
				// source JSON are tolerated.
				if(def == null) continue;
				// A single node is read in place over its old value. For an array, each JSON
				// element appends a new element, and a lone non-array value becomes one element.
				// Existing elements are kept, so reading the same JSON twice doubles each array.
				if(def.array == null) def.node.set(e.getValue(), context);
				else if(e.getValue() instanceof JsonArray)
					for(JsonValue v1 : (JsonArray)e.getValue()) def.addElement().set(v1, context);
				else def.addElement().set(e.getValue(), context);
			}
		}

		@Override
		public JsonValue createJsonValue(JSONContext context) {
			JsonObjectBuilder builder = Json.createObjectBuilder();
			// Stays true until some registrable entry writes a value.
			boolean empty = true;
			for(Map.Entry<String, Def<?>> e : m_defs.entrySet()) {
				Def<?> def = e.getValue();
				if(!def.registrable) continue;
				JsonValue v = null;
				if(def.array != null) {
					JsonArrayBuilder ab = Json.createArrayBuilder();
					boolean any = false;
					for(RM_Node node : def.array) {
						JsonValue v1 = node.createJsonValue(context);
						if(v1 != null) {
							ab.add(v1);
							any = true;
						}
					}
					// An array whose elements all produce null is left out instead of being
					// written as [].
					if(any) v = ab.build();
				} else
					v = def.node.createJsonValue(context);
				if(v != null) {
					builder.add(e.getKey(), v);
					empty = false;
				}
			}
			// Returning null for an object with nothing to write lets its parent leave the key out
			// in turn, so an empty nested object disappears at every level.
			return empty ? null : builder.build();
		}

		@Override
		public boolean isValid() {
			// Unlike createJsonValue, this also counts entries that are not registrable, so a
			// record holding only @id is valid yet writes null.
			for(Def<?> def : m_defs.values()) {
				if(def.node != null && def.node.isValid()) return true;
				if(def.array != null)
					for(RM_Node node : def.array) if(node.isValid()) return true;
			}
			return false;
		}
	}

	/** 日本語と英語の文字列 */
	public static class RM_MText extends RM_Object {
		/**
		 * Read from the JSON keys "en" and "ja". getMLText passes Japanese first, with "" for a
		 * missing side.
		 */
		public final RM_Text en = defineNode("en", RM_Text::new);
		public final RM_Text ja = defineNode("ja", RM_Text::new);

		public MLText getMLText() {
			return new MLText(ja.get(), en.get());
		}
	}

	/** 関連するページ(「@id」が URL，「label」が種類) */
	public static class RM_SeeAlso extends RM_Object {
		private final RM_Text at_id = defineNode("@id", RM_Text::new);
		/**
		 * Defined so that "label" is read and written back along with the rest of the object,
		 * although no getter uses it.
		 */
		@SuppressWarnings("unused")
		private final RM_Text label = defineNode("label", RM_Text::new);

		public RM_SeeAlso() {
		}

		public String getId() {
			return at_id.get();
		}
	}

	/**
	 * Ixdevel の項目の記録．Ixdevel から読んだものは「@id」(項目の URL)と「modified」(更新日時，
	 * ISO 8601)を持つ．これらは登録しない．
	 */
	public static class RM_BaseSet extends RM_Object {
		private final RM_Text at_id = defineNode(false, "@id", RM_Text::new);
		/**
		 * Package-visible so subclasses such as RM_Profile can read it.
		 */
		final RM_Text modified = defineNode(false, "modified", RM_Text::new);

		/** 項目の URL */
		public String getAtId() {
			return at_id.get();
		}

		/** 項目の場所(URL のホストより後，"利用者ID/種類/番号")． */
		public String getLocation() {
			return at_id.get().replaceFirst("^[a-z]+://[^/]*/", "");
		}

		/** 項目の番号(URL の最後の部分)． */
		public String getId() {
			String s = at_id.get();
			// With no slash, lastIndexOf gives -1 and the whole text is returned; a missing @id
			// gives "".
			return s.substring(s.lastIndexOf('/') + 1);
		}

		/** 更新日時(エポックからのミリ秒)．無いか読めなければ 0． */
		public long getModifiedAsEpochMillisecond() {
			String s = modified.get();
			if(!TextUtility.textIsValid(s)) return 0;
			try {
				// Text of ten characters or fewer is read as a yyyy-MM-dd date at UTC midnight. A
				// bare yyyy or yyyy-MM fails LocalDate.parse, and the catch turns that into 0.
				if(s.length() <= 10) return LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
				// A trailing Z or numeric offset selects OffsetDateTime, so the offset written in
				// the text is honored.
				if(s.matches(".*([zZ]|[+-][0-9]{2}:?[0-9]{2})$")) return OffsetDateTime.parse(s).toInstant().toEpochMilli();
				// Otherwise the text is read as a local date-time and taken to be UTC.
				return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
			} catch(DateTimeParseException ex) {
				return 0;
			}
		}

		/** 登録できる(できなければ理由を err に書く)．既定は常にできる． */
		public boolean checkForRegister(StringBuilder err) {
			return true;
		}
	}

	//-------------------------------------------------------------------------
	//	研究者のプロファイル
	//-------------------------------------------------------------------------
	/** 所属 */
	public static class RM_Affiliation extends RM_Object {
		public final RM_MText affiliation = defineNode("affiliation", RM_MText::new);
		public final RM_MText section = defineNode("section", RM_MText::new);
	}

	/** 学位 */
	public static class RM_Degree extends RM_Object {
		public final RM_MText degree = defineNode("degree", RM_MText::new);
		public final RM_MText degree_institution = defineNode("degree_institution", RM_MText::new);
		/**
		 * Held as plain text; RM_Date adds no format check.
		 */
		public final RM_Date degree_date = defineNode("degree_date", RM_Date::new);
	}

	/**
	 * 研究者のプロファイル．「user_id」「permalink」「family_name」「given_name」，所属の並び
	 * 「affiliations」，学位の並び「degrees」，外部の識別子「identifiers」(e-Rad の研究者番号
	 * 「erad_id」，ORCID「orc_id」)を持つ．
	 */
	public static class RM_Profile extends RM_BaseSet {
		public static class RM_ProfileIdentifiers extends RM_Object {
			/**
			 * Arrays, so each identifier key may hold a single value or a JSON array of values.
			 */
			public final JSONArray<RM_ID> erad_id = defineArray("erad_id", RM_ID::new);
			public final JSONArray<RM_ID> orc_id = defineArray("orc_id", RM_ID::new);
		}

		private final RM_Text user_id = defineNode("user_id", RM_Text::new);
		public final RM_Text permalink = defineNode("permalink", RM_Text::new);
		private final RM_MText family_name = defineNode("family_name", RM_MText::new);
		private final RM_MText given_name = defineNode("given_name", RM_MText::new);
		public final JSONArray<RM_Affiliation> affiliations = defineArray("affiliations", RM_Affiliation::new);
		public final JSONArray<RM_Degree> degrees = defineArray("degrees", RM_Degree::new);
		public final RM_ProfileIdentifiers identifiers = defineNode("identifiers", RM_ProfileIdentifiers::new);

		public String getUserId() {
			return user_id.get();
		}

		public String getPermalink() {
			return permalink.get();
		}

		public String getModified() {
			return modified.get();
		}

		/** 氏名(日本語は「姓 名」，英語は「名 姓」)． */
		public MLText getMLName() {
			// A missing part is "", and trim removes the spare space: with only a family name F,
			// the Japanese name is "F", not "F ", and with neither part it is "".
			return new MLText((family_name.ja.get() + " " + given_name.ja.get()).trim(),
				(given_name.en.get() + " " + family_name.en.get()).trim());
		}
	}
}
