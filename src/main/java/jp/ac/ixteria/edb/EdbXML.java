/*
 * Reads dictionary items from a DOM tree and writes them back out as XML text under the "edb"
 * namespace prefix. The readers look up child elements by prefixed name, join their direct text
 * and fill EdbMText, EdbBText or EdbPermission values, falling back to defaults when a node or
 * attribute is absent. The writers build StringBuffers from the inside out: makeStringElement
 * escapes leaf text, makeEncloseNode and makeEncloseNodeWithAttribute wrap inner content, and
 * makeEncloseRoot adds the XML declaration, DOCTYPE and namespace declaration. The mode bit flags
 * are passed down through every writer so that indentation and line breaks stay consistent.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * 辞書項目のXML変換
 */
public final class EdbXML
{
	static final String EDB_XMLNS = "edb";
	// XML namespace
	static final String EDB_XMLNS_URI = "http://edb.example/dtds/";
	static final String EDB_DTD_URI = EDB_XMLNS_URI;
	// xml element name
	static final String XML_EN_DEFINITION = "definition";	// 項目
	static final String XML_DTD_DEFINITION = EDB_XMLNS + "-" + XML_EN_DEFINITION;
	public static final String XML_EN_DATABASE = "database";	// database
	public static final String XML_DTD_DATABASE = EDB_XMLNS;
	// xml attribute name
	static final String XML_AN_MAPTO="mapto";	// 属性のマッピング先
	static final String XML_AN_DATE_FROM="date.from";	// 利用開始日
	static final String XML_AN_DATE_TO="date.to";	// 利用終了日
	static final int XML_AN_DATE_FROM_DEFAULT=0;
	static final int XML_AN_DATE_TO_DEFAULT=99999999;
	// 辞書ファイルのパーミッション指定属性名
	static final String XML_AN_READ = "read";
	static final String XML_AN_WRITE = "write";
	static final String XML_AN_DELETE = "delete";
	// xml element name
	static final String XML_EN_BASE="base";
	static final String XML_EN_ENGLISH="english";
	static final String XML_EN_JAPANESE="japanese";
	static final String XML_EN_PRONOUNCE="pronounce";

	/**
	 * Bit flags that callers combine with OR; for example MODE_MULTILINE|MODE_NOT_ROOT is 5, which
	 * gives indented output with no XML header.
	 */
	public static final int MODE_MULTILINE  = 0x01;
	public static final int MODE_COMPLETION = 0x02;
	public static final int MODE_NOT_ROOT = 0x04;

	public static boolean isMultiLine(int mode)
	{
		return ((mode & MODE_MULTILINE) != 0);
	}

	public static boolean isCompletion(int mode)
	{
		return ((mode & MODE_COMPLETION) != 0);
	}

	public static boolean isNotRoot(int mode)
	{
		return ((mode & MODE_NOT_ROOT) != 0);
	}

	public static boolean isRoot(int mode)
	{
		return !isNotRoot(mode);
	}

	/**
	 * Keeps the given default when the node has no attributes or lacks this one; a value that is
	 * present but not numeric makes Integer.parseInt throw NumberFormatException.
	 */
	static int getAttribute(Node node, String name, int value)
	{
		NamedNodeMap nnm = node.getAttributes();
		if(nnm != null){
			Node item = nnm.getNamedItem(name);
			if(item != null){
				value = Integer.parseInt(item.getNodeValue());
			}
		}
		return value;
	}
	static boolean getAttribute(Node node, String name, boolean value)
	{
		NamedNodeMap nnm = node.getAttributes();
		if(nnm != null){
			Node item = nnm.getNamedItem(name);
			if(item != null){
				// The Boolean(String) constructor yields true only for "true" in any letter case,
				// so any other value, including an empty one, gives false.
				value = (new Boolean(item.getNodeValue())).booleanValue();
			}
		}
		return value;
	}
	static byte getPermission(Node node, String name, byte value){
		NamedNodeMap nnm = node.getAttributes();
		if(nnm != null){
			Node item = nnm.getNamedItem(name);
			if(item != null){
				value = EdbPermission.getPermission(item.getNodeValue());
			}
		}
		return value;
	}

	/**
	 * Matches on the prefixed node name, for example "edb:english", and returns the first direct
	 * child element that matches; when none matches the loop runs out and null is returned.
	 */
	static Node getElementNode(Element parent, String name){
		Node node = null;
		for(node = parent.getFirstChild(); node != null; node = node.getNextSibling()){
			if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(EDB_XMLNS + ":" + name)){
				break;
			}
		}
		return node;
	}
	/**
	 * A non-element parent gives null, which the getNode*Text readers then turn into empty text.
	 */
	static Node getElementNode(Node parent, String name){
		if(parent.getNodeType() != Node.ELEMENT_NODE){
			return null;
		}
		return getElementNode((Element)parent, name);
	}
	static List<Element> getElementNodeList(Element parent, String name){
		List<Element> al = new ArrayList<Element>();
		Node node = null;
		for(node = parent.getFirstChild(); node != null; node = node.getNextSibling()){
			if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(EDB_XMLNS + ":" + name)){
				al.add((Element)node);
			}
		}
		return al;
	}

	/**
	 * Joins only the direct TEXT_NODE children, so CDATA sections and text inside nested elements
	 * are not included; a null node gives "".
	 */
	static String getNodeText(Node node)
	{
		if(node==null){
			return "";
		}

		NodeList nl = node.getChildNodes();
		String text = "";
		if(nl == null)
			return text;
		for(Node n = nl.item(0); n != null; n = n.getNextSibling()){
			if(n.getNodeType() == Node.TEXT_NODE){
				text += ((Text)n).getData();
			}
		}
		return text;
	}

	static EdbMText getNodeMText(Node node)
	{
		if(node==null){
			return new EdbMText("","","");
		}
		return new EdbMText(getNodeText(getElementNode(node,XML_EN_ENGLISH)),
			getNodeText(getElementNode(node,XML_EN_JAPANESE)),
			getNodeText(getElementNode(node,XML_EN_PRONOUNCE))
			);
	}

	static EdbBText getNodeBText(Node node)
	{
		if(node==null){
			return new EdbBText("","");
		}
		return new EdbBText(getNodeText(getElementNode(node,XML_EN_ENGLISH)),
			getNodeText(getElementNode(node,XML_EN_JAPANESE))
			);
	}

	static EdbPermission getNodePermission(Node node)
	{
		EdbPermission perm = new EdbPermission();
		if(node==null)
			return perm;
		// A missing child element yields "", which is still passed to EdbPermission.getPermission.
		perm.read   = EdbPermission.getPermission(getNodeText(getElementNode(node,"permread")));
		perm.create = EdbPermission.getPermission(getNodeText(getElementNode(node,"permcreate")));
		perm.write  = EdbPermission.getPermission(getNodeText(getElementNode(node,"permwrite")));
		perm.delete = EdbPermission.getPermission(getNodeText(getElementNode(node,"permdelete")));
		return perm;
	}

	/**
	 * The ampersand must be replaced first, or the ampersands of the entities added afterwards
	 * would be escaped a second time; for example "a<b&c" becomes "a&lt;b&amp;c".
	 */
	private static final String xmlencoder(String s) {
		if(s.indexOf('&') >= 0){
			s = s.replaceAll("&", "&amp;");
		}
		if(s.indexOf('<') >= 0){
			s = s.replaceAll("<", "&lt;");
		}
		if(s.indexOf('>') >= 0){
			s = s.replaceAll(">", "&gt;");
		}
		if(s.indexOf('"') >= 0){
			s = s.replaceAll("\"", "&quot;");
		}
		if(s.indexOf('\'') >= 0){
			s = s.replaceAll("'", "&apos;");
		}
		return s;
	}

	/**
	 * XMLヘッダの作成
	 * @param xn	ルート要素名
	 * @param dtd	DTD名
	 */
	public static final String makeXMLHeader(String xn, String dtd, int mode)
	{
		String xml = "";
		String nsen = makeNSElementName(xn);
		// xmlヘッダーの生成
		xml += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		if(isMultiLine(mode))	xml += "\n";
		// The DOCTYPE system identifier is the namespace URI followed by the dtd argument and
		// ".dtd".
		xml += "<!DOCTYPE "+nsen+" SYSTEM \""+EDB_DTD_URI+dtd+".dtd\">";
		if(isMultiLine(mode))	xml += "\n";
		xml += "<"+nsen+" xmlns:"+EDB_XMLNS+"=\""+EDB_XMLNS_URI+"\">";
		if(isMultiLine(mode))	xml += "\n";
		return xml;
	}

	/**
	 * XMLトレイラの作成
	 * @param xn	ルート要素名
	 */
	public static final String makeXMLTrailer(String xn, int mode)
	{
		return "</"+makeNSElementName(xn)+">";
	}

	private static final void doIndent(StringBuffer text)
	{
		// Inserts a tab after each newline, working backwards so that earlier offsets do not
		// shift; starting at length-2 skips a trailing newline. For example "a\nb\n" becomes
		// "a\n\tb\n".
		for(int off=text.length()-2;off>=0 && (off=text.lastIndexOf("\n",off))>=0;off--){
			text.insert(off+1,'\t');
		}
	}

	/**
	 *  項目配列をくくる
	 */
	public static final StringBuffer makeEncloseRoot(String en, String dtd, int mode, StringBuffer content)
	{
		// For a nested item the same content is wrapped as an ordinary element, with no XML
		// declaration or DOCTYPE.
		if(isNotRoot(mode)){
			return makeEncloseNode(en,mode,content);
		}
		StringBuffer xml = new StringBuffer();
		if(!EdbText.isValid(content))	return xml;
		
		// The content is changed in place, so the caller's buffer is indented too; the tab
		// appended after the header covers the first content line, which has no newline before it.
		if(isMultiLine(mode))	doIndent(content);
		xml.append(makeXMLHeader(en,dtd,mode));
		if(isMultiLine(mode))	xml.append("\t");
		xml.append(content).append(makeXMLTrailer(en,mode));
		return xml;
	}

	/**
	 *  要素をくくる
	 */
	static final StringBuffer makeEncloseNode(String en, int mode, StringBuffer content)
	{
		StringBuffer xml = new StringBuffer();
		if(!EdbText.isValid(content))	return xml;
		
		if(isMultiLine(mode))	doIndent(content);
		xml.append("<"+EDB_XMLNS+":"+en+">");
		if(isMultiLine(mode))	xml.append("\n\t");
		xml.append(content).append("</"+EDB_XMLNS+":"+en+">");
		if(isMultiLine(mode))	xml.append("\n");
		return xml;
	}

	/**
	 * 属性付、要素をくくる
	 */
	static final StringBuffer makeEncloseNodeWithAttribute(String en, int mode, StringBuffer attr, StringBuffer content)
	{
		StringBuffer xml = new StringBuffer();
		// When there are attributes but no content, a self-closing tag is written; attr is
		// appended directly, so it must begin with its own leading space.
		if(!EdbText.isValid(attr) && !EdbText.isValid(content))	return xml;
		
		xml.append("<"+EDB_XMLNS+":"+en);
		if(EdbText.isValid(attr))	xml.append(attr);
		if(EdbText.isValid(content)){
			if(isMultiLine(mode))	doIndent(content);
			xml.append(">");
			if(isMultiLine(mode))	xml.append("\n\t");
			xml.append(content).append("</"+EDB_XMLNS+":"+en+">");
		}else{
			xml.append("/>");
		}
		if(isMultiLine(mode))	xml.append("\n");
		return xml;
	}

	/**
	 * String要素作成
	 */
	static final StringBuffer makeStringElement(String en, int mode, String text)
	{
		StringBuffer xml = new StringBuffer();
		if(!EdbText.isValid(text))	return xml;
		text = xmlencoder(text);
		// The check is repeated on the escaped text before the element is built.
		if(!EdbText.isValid(text))	return xml;
		
		String nsen = makeNSElementName(en);
		xml.append("<").append(nsen).append(">");
		xml.append(text);
		xml.append("</").append(nsen).append(">");
		if(isMultiLine(mode))	xml.append("\n");
		return xml;
	}

	/**
	 * XMLのネームスペース接頭辞付名を作成
	 */
	public static final String makeNSElementName(String en)
	{
		return(EDB_XMLNS+":"+en);
	}

	/**
	 * XMLのネームスペース接頭辞付名を作成
	 */
	public static final String makeNSEN(String en)
	{
		return makeNSElementName(en);
	}
}
