/*
 * Builds one column definition of an EdbTable from an XML "column" element and can write the same
 * definition back out as XML. The constructor reads names, texts, type limits, element count,
 * permission, attribute flags, map lookups, caption, order and size, then recurses into nested
 * column elements, giving each child this column as its parent. makeXML emits the same elements in
 * the same order, with nested children enclosed last, so parsing its output should give an
 * equivalent column. getXMLElements walks the parent chain to work out how many values a nested
 * column can hold. The getters turn absent or invalid texts into empty strings.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* EDB カラム
*/
public class EdbColumn implements EdbXMLSpi
{
	static final String XML_EN_COLUMN = "column";
	private static final String EN_XN = "xmlname";
	private static final String EN_SN = "sqlname";
	private static final String EN_TYPE = "type";
	private static final String EN_NAME = "name";
	private static final String EN_DESC = "description";
	private static final String EN_EXPLAIN = "explain";
	private static final String EN_ELEMENTS = "elements";
	private static final String EN_ELASTICITY = "elasticity";
	private static final String EN_PTUPLE = "permtuple";
	private static final String EN_ATTRIBUTE = "attribute";
	private static final String EN_MAPLOOKUP = "maplookup";
	private static final String EN_CAPTION = "caption";
	private static final String EN_PREFIX = "prefix";
	private static final String EN_SUFFIX = "suffix";
	private static final String EN_ORDER = "order";
	private static final String EN_SIZE = "size";
	private static final String EN_COLUMN = "column";
	private static final String EN_MINIMUM = "minimum";
	private static final String EN_MAXIMUM = "maximum";
	private static final String EN_DEFAULT = "default";
	private static final String EN_CRYPTOGRAPHY = "cryptography";

	/**
	 * The owning table; getEDB() goes through it, so it must not be null.
	 */
	EdbTable ti;
	/**
	 * The enclosing column, or null for a top-level column; getXMLElements climbs through this
	 * link.
	 */
	EdbColumn sci;

	private ArrayList l_child;
	public ArrayList getChildren() { return l_child; }
	public boolean hasChildren() { return (l_child != null); }

	int columns;
	int idx;
	int col;

	String xmlname;
	public String getXN() { return xmlname; }

	String sqlname;
	EdbType type;
	public EdbType getType() { return type; }
	public String getTypeName() { return type.getName(); }
	boolean authorize;
	public boolean isAuthorize() { return authorize; }

	// column classify field (column with including object id or secondary classify object id)
	public static final int CLASSIFY_NONE = 0;
	public static final int CLASSIFY_PRIMARY = 1;
	public static final int CLASSIFY_SECONDARY = 2;
	int classify;
	public int getClassify() { return classify; }

	// column is alias name?
	boolean alias;
	public boolean isAlias() { return alias; }

	// column is chronological?
	boolean chronological;
	public boolean isChronological() { return chronological; }

	// column is obsoleted?
	boolean obsoleted;
	public boolean isObsoleted() { return obsoleted; }

	// column is value exclusive?
	boolean exclusive;

	// column is hierarchy parents?
	boolean hierarchyparent;
	public boolean isHierarchyparent() { return hierarchyparent; }

	// column is person name?
	boolean personname;
	public boolean isPersonname() { return personname; }

	// column is page number?
	boolean pagenumber;
	public boolean isPagenumber() { return pagenumber; }

	// column is patent number?
	boolean patentnumber;
	public boolean isPatentnumber() { return patentnumber; }

	/**
	 * Number of values allowed; 0 stands for the "*" written in XML, meaning no fixed count.
	 */
	int elements;
	String elasticity;
	int elements_base;
	int elements_delta;
	ArrayList l_maplookup;
	EdbPermission perm_tuple;
	EdbMText name;
	EdbBText desc;
	EdbBText explain;
	EdbBText prefix;
	EdbBText suffix;

	public static final int EDB_CAPTION_NONE = 0;
	public static final int EDB_CAPTION_SHORT = 1;
	public static final int EDB_CAPTION_LONG = 2;
	int caption;

	int order;
	public int getOrder() { return order; }
	int size;

	/**
	 * Element lookups go through EdbXML, so a missing required element such as caption, order or
	 * size reaches Integer.parseInt and makes the constructor throw.
	 */
	EdbColumn(EdbTable table, EdbColumn parent, Element root) throws Exception {
		String s;
		Iterator iter;

		ti = table;
		sci = parent;

		String n;
		xmlname = EdbXML.getNodeText(EdbXML.getElementNode(root, EN_XN));
		sqlname = EdbXML.getNodeText(EdbXML.getElementNode(root, EN_SN));
		name = EdbXML.getNodeMText(EdbXML.getElementNode(root, EN_NAME));
		desc = EdbXML.getNodeBText(EdbXML.getElementNode(root, EN_DESC));
		explain = EdbXML.getNodeBText(EdbXML.getElementNode(root, EN_EXPLAIN));

		String typename = EdbXML.getNodeText(EdbXML.getElementNode(root, EN_TYPE));
		// The type comes from EdbType.getInstance for this database, and the minimum, maximum,
		// default and cryptography settings are then applied to that instance.
		type = EdbType.getInstance(table.getEDB(), typename);
		type.setMinimum(EdbXML.getNodeText(EdbXML.getElementNode(root, EN_MINIMUM)));
		type.setMaximum(EdbXML.getNodeText(EdbXML.getElementNode(root, EN_MAXIMUM)));
		type.setDefault(EdbXML.getNodeText(EdbXML.getElementNode(root, EN_DEFAULT)));
		// cryptography setting
		type.setCryptography(EdbXML.getNodeText(EdbXML.getElementNode(root, EN_CRYPTOGRAPHY)));

		s = EdbXML.getNodeText(EdbXML.getElementNode(root, EN_ELEMENTS));
		// "*" is stored as 0, and makeXML turns 0 back into "*"; any other text must be an integer
		// or parseInt throws.
		if (s.equals("*")) elements = 0;
		else elements = Integer.parseInt(s);
		elasticity = EdbXML.getNodeText(EdbXML.getElementNode(root, EN_ELASTICITY));
		perm_tuple = EdbXML.getNodePermission(EdbXML.getElementNode(root, EN_PTUPLE));

		List al = EdbXML.getElementNodeList(root, EN_ATTRIBUTE);
		iter = al.iterator();
		while (iter.hasNext()) {
			n = EdbXML.getNodeText((Node) iter.next());
			// The first six attribute names match in any case, but the rest are case-sensitive;
			// "CLASSIFY" and "classify" select the primary and the secondary classify mode.
			if (n.equalsIgnoreCase("authorize")) {
				authorize = true;
			} else if (n.equalsIgnoreCase("exclusive")) {
				exclusive = true;
			} else if (n.equalsIgnoreCase("hierarchyparent")) {
				// This attribute is kept only when the owning table is hierarchical; otherwise it
				// is silently dropped and will not be written back by makeXML.
				if (ti.hierarchical) hierarchyparent = true;
			} else if (n.equalsIgnoreCase("personname")) {
				personname = true;
			} else if (n.equalsIgnoreCase("pagenumber")) {
				pagenumber = true;
			} else if (n.equalsIgnoreCase("patentnumber")) {
				patentnumber = true;
			} else if (n.equals("CLASSIFY")) {
				classify = CLASSIFY_PRIMARY;
			} else if (n.equals("classify")) {
				classify = CLASSIFY_SECONDARY;
			} else if (n.equals("alias")) {
				alias = true;
			} else if (n.equals("chronological")) {
				chronological = true;
			} else if (n.equals("obsoleted")) {
				obsoleted = true;
			} else {
				// Unknown attributes are reported on standard error and ignored, so parsing
				// continues.
				System.err.println("edb_table_column_body_parse_xml: unknown attribute (" + n + ")");
			}
		}

		l_maplookup = new ArrayList();
		al = EdbXML.getElementNodeList(root, EN_MAPLOOKUP);
		iter = al.iterator();
		while (iter.hasNext()) {
			l_maplookup.add(new EdbMaplookup(table.getEDB(), EdbXML.getNodeText((Node) iter.next())));
		}

		// An empty list is replaced by null, so getMaplookups() returns null rather than an empty
		// list when there are none.
		if (l_maplookup.isEmpty()) l_maplookup = null;

		caption = Integer.parseInt(EdbXML.getNodeText(EdbXML.getElementNode(root, EN_CAPTION)));
		prefix = EdbXML.getNodeBText(EdbXML.getElementNode(root, EN_PREFIX));
		// Empty prefix and suffix texts become null, and makeXML then leaves out their elements.
		if (prefix.isEmpty()) prefix = null;
		suffix = EdbXML.getNodeBText(EdbXML.getElementNode(root, EN_SUFFIX));
		if (suffix.isEmpty()) suffix = null;

		order = Integer.parseInt(EdbXML.getNodeText(EdbXML.getElementNode(root, EN_ORDER)));
		size = Integer.parseInt(EdbXML.getNodeText(EdbXML.getElementNode(root, EN_SIZE)));

		l_child = new ArrayList();
		al = EdbXML.getElementNodeList(root, EN_COLUMN);
		iter = al.iterator();
		while (iter.hasNext()) {
			// Each child is built from the same table with this column as parent, which recurses
			// through any depth of nesting.
			l_child.add(new EdbColumn(ti, this, (Element) iter.next()));
		}
		// As with map lookups, no children means null, and hasChildren() tests exactly that.
		if (l_child.isEmpty()) l_child = null;
	}

	/**
	 * The mode value is passed unchanged to every EdbXML and text helper, so its meaning is
	 * decided there.
	 */
	public StringBuffer makeXML(int mode) {
		StringBuffer xml = new StringBuffer();

			xml.append(EdbXML.makeStringElement(EN_XN, mode, xmlname));
			xml.append(EdbXML.makeStringElement(EN_SN, mode, sqlname));
			xml.append(name.getXMLString(EN_NAME, mode));
			xml.append(desc.getXMLString(EN_DESC, mode));
			xml.append(explain.getXMLString(EN_EXPLAIN, mode));
			xml.append(EdbXML.makeStringElement(EN_TYPE, mode, type.getName()));
			xml.append(EdbXML.makeStringElement(EN_MINIMUM, mode, type.getMinimum()));
			xml.append(EdbXML.makeStringElement(EN_MAXIMUM, mode, type.getMaximum()));
			xml.append(EdbXML.makeStringElement(EN_DEFAULT, mode, type.getDefault()));
			xml.append(EdbXML.makeStringElement(EN_CRYPTOGRAPHY, mode, type.getCryptography()));
			if (elements == 0)
				xml.append(EdbXML.makeStringElement(EN_ELEMENTS, mode, "*"));
			else xml.append(EdbXML.makeStringElement(EN_ELEMENTS, mode, String.valueOf(elements)));
			// Elasticity is only written for columns with no fixed count, and only when non-empty,
			// so a value read for a counted column is lost on output.
			if (elements == 0 && elasticity != null && !elasticity.equals(""))
				xml.append(EdbXML.makeStringElement(EN_ELASTICITY, mode, elasticity));
			xml.append(perm_tuple.getXMLString(EN_PTUPLE, mode, false));
			if (authorize)
				xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "authorize"));
			if (exclusive)
				xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "exclusive"));
			if (hierarchyparent)
				xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "hierarchyparent"));
			if (personname)
				xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "personname"));
			if (pagenumber)
				xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "pagenumber"));
			if (patentnumber)
				xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "patentnumber"));
			// Only one classify attribute can be written, because classify holds a single value.
			if (classify == CLASSIFY_PRIMARY)
				xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "CLASSIFY"));
			else if (classify == CLASSIFY_SECONDARY)
				xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "classify"));
			if (alias)
				xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "alias"));
			if (chronological)
				xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "chronological"));
			if (obsoleted)
				xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "obsoleted"));
			if (l_maplookup != null) {
				Iterator iter = l_maplookup.iterator();
				while (iter.hasNext()) {
					EdbMaplookup map = (EdbMaplookup) iter.next();
					xml.append(EdbXML.makeStringElement(EN_MAPLOOKUP, mode, map.getContent()));
				}
			}
			xml.append(EdbXML.makeStringElement(EN_CAPTION, mode, String.valueOf(caption)));
			if (prefix != null)
				xml.append(prefix.getXMLString(EN_PREFIX, mode));
			if (suffix != null)
				xml.append(suffix.getXMLString(EN_SUFFIX, mode));
			xml.append(EdbXML.makeStringElement(EN_ORDER, mode, String.valueOf(order)));
			xml.append(EdbXML.makeStringElement(EN_SIZE, mode, String.valueOf(size)));

			// Children are written inside this column's element, after its own fields, which is
			// the nesting the constructor expects when it reads them back.
			if (l_child != null) {
				Iterator iter = l_child.iterator();
				while (iter.hasNext()) {
					EdbColumn column = (EdbColumn) iter.next();
					xml.append(column.makeXML(mode));
				}
			}

		return EdbXML.makeEncloseNode(EN_COLUMN, mode, xml);
	}
	/**
	 * Both shortcuts fix the mode, to 2 and to 0.
	 */
	public StringBuffer makeCompletedXML() { return makeXML(2); }
	public StringBuffer makeXML() { return makeXML(0); }

	public EDB getEDB() { return ti.getEDB(); }

	public int captionMode() { return caption; }
	/**
	 * Caption and name both use only the Japanese text.
	 */
	public String makeCaption() { return name.japanese; }

	public String getName() {
		return name.japanese;
	}

	public String getDescription() {
		return desc != null && EdbText.isValid(desc.japanese) ? desc.japanese : "";
	}

	/**
	 * Returns the explanation in the requested language without falling back to the other one,
	 * giving "" when that language's text is absent or invalid.
	 */
	public String getExplain(boolean ja) {
		if (explain != null) {
			if (ja) {
				if (EdbText.isValid(explain.japanese))
					return explain.japanese;
			} else {
				if (EdbText.isValid(explain.english))
					return explain.english;
			}
		}
		return "";
	}
	/**
	 * The language is taken from the owning database's isJapanese setting.
	 */
	public String getExplain() { return getExplain(getEDB().isJapanese()); }

	public String getEnglishPrefix() {
		return prefix != null && EdbText.isValid(prefix.english) ? prefix.english : "";
	}
	public String getJapanesePrefix() {
		return prefix != null && EdbText.isValid(prefix.japanese) ? prefix.japanese : "";
	}
	public String getEnglishSuffix() {
		return suffix != null && EdbText.isValid(suffix.english) ? suffix.english  : "";
	}
	public String getJapaneseSuffix() {
		return suffix != null && EdbText.isValid(suffix.japanese) ? suffix.japanese  : "";
	}

	/**
	 * Multiplies the element counts of this column and each ancestor up to, but not including,
	 * super_ci, or up to the root when super_ci is null or not an ancestor. For example, counts 3
	 * and 2 for a column and its parent, with super_ci the grandparent, give 6; an unbounded count
	 * or a chronological column anywhere on that path gives 0.
	 */
	public int getXMLElements(EdbColumn super_ci) {
		EdbColumn ssci = this;
		int elements = 1;
		while (elements != 0 && ssci != null && ssci != super_ci) {
			elements *= ssci.elements;
			// Chronological columns count as unbounded, so the whole product becomes 0 even when a
			// fixed count is set.
			if (ssci.chronological) elements = 0;
			if (elements == 0) return 0;
			ssci = ssci.sci;
		}
		return elements;
	}

	public EdbColumn getParent() { return sci; }

	public ArrayList getMaplookups() { return l_maplookup; }
}
