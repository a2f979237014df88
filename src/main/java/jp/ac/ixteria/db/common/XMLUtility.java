/*
 * Creates DOM parsers and turns a DOM document back into XML text. The document is replayed
 * through an identity transform into a SAX handler that builds the markup in a buffer, and both
 * JAXP factory steps run under one shared reentrant lock. The tree types wrap DOM nodes for
 * retrievers. XMLUniversalRetriever hands each attribute and child element, by name, to a
 * registered retriever, which may collect lists, keyed maps, text or nested elements. Warnings go
 * to the context's writer.
 */
package jp.ac.ixteria.db.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.Locator;
import org.xml.sax.ext.LexicalHandler;

/**
 * XML の道具．DOM の生成と書き出し，および XML の木から値を取り出す retriever．
 */
public class XMLUtility {

	//--------------------------------------------------------------------
	//	XML モジュールの排他
	//--------------------------------------------------------------------
	private static final ReentrantLock xml_lock = new ReentrantLock();

	/**
	 * Each lock call must be matched by one xml_module_unlock on the same thread, because the
	 * reentrant lock counts nested holds.
	 */
	public static void xml_module_lock() {
		xml_lock.lock();
	}

	public static void xml_module_unlock() {
		xml_lock.unlock();
	}

	/**
	 * DocumentBuilder を作る．resolver が null でなければ外部実体(DTD等)はそれで解決する．
	 */
	public static DocumentBuilder xmlCreateBuilder(boolean namespaceAware, boolean ignoringComments, boolean validating, EntityResolver resolver) {
		// Only factory setup and builder creation are locked; the returned builder is used outside
		// the lock, and finally releases it even on failure.
		xml_module_lock();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(namespaceAware);
			factory.setIgnoringComments(ignoringComments);
			factory.setValidating(validating);
			DocumentBuilder builder = factory.newDocumentBuilder();
			if(resolver != null) builder.setEntityResolver(resolver);
			return builder;
		} catch(ParserConfigurationException ex) {
			// A configuration failure is rethrown unchecked, so callers never receive null.
			throw new IllegalStateException(ex);
		} finally {
			xml_module_unlock();
		}
	}

	/**
	 * document を SAX を通して XML の文字列にし，wr に書く．書けたら true．
	 */
	public static boolean xml_write_sax(Document document, Writer wr, boolean indent, boolean declaration) {
		// The whole output is buffered and copied to wr only after the transform succeeds, so a
		// failed transform writes nothing.
		StringBuilder sb = new StringBuilder();
		try {
			// true gives two spaces per nesting level; 0 turns off every newline the handler would
			// add.
			ContentLexicalFormHandler handler = new ContentLexicalFormHandler(document, sb, indent ? 2 : 0);
			handler.declaration = declaration;
			SAXResult result = new SAXResult(handler);
			result.setLexicalHandler(handler);
			xml_module_lock();
			try {
				// An identity transformer without a stylesheet replays the DOM as SAX events into
				// the handler.
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), result);
			} finally {
				xml_module_unlock();
			}
			wr.append(sb);
			wr.flush();
			return true;
		} catch(TransformerException | IOException ex) {
			System.err.println(ex);
			return false;
		}
	}

	//--------------------------------------------------------------------
	//	SAX の出来事を XML の字面にする
	//--------------------------------------------------------------------
	/**
	 * SAX の出来事を XML の字面として sb に書く．indent が正ならその幅で字下げする．
	 * 文書型宣言は document のものを書く．
	 */
	public static class ContentLexicalFormHandler implements ContentHandler, LexicalHandler {
		/**
		 * Read only for its doctype in startDocument; when it is null no DOCTYPE is written.
		 */
		private final Document document;
		private final StringBuilder sb;
		private final int indent;
		/**
		 * Package-visible so xml_write_sax can set it after construction; it must be set before
		 * startDocument runs.
		 */
		boolean declaration = true;
		private int depth = 0;
		/**
		 * The '>' is held back so that an element with no content can end as '<x/>'; every other
		 * event calls closeTag first.
		 */
		private boolean openTag = false;		// 開始タグの '>' を書いていない
		private boolean hadText = false;		// 直前がテキスト
		/**
		 * Set by a child's endElement, so the parent's close tag goes on its own line only when it
		 * had child elements.
		 */
		private boolean hadChild = false;		// 今の要素に子要素があった
		/**
		 * Namespace declarations since the last startElement, each {prefix, uri}; the next start
		 * tag consumes and clears them.
		 */
		private final List<String[]> prefixes = new ArrayList<>();

		public ContentLexicalFormHandler(Document document, StringBuilder sb, int indent) {
			this.document = document;
			this.sb = sb;
			this.indent = indent;
		}

		private void closeTag() {
			if(openTag) {
				sb.append('>');
				openTag = false;
			}
		}

		private void newLine(int level) {
			if(indent <= 0) return;
			sb.append('\n');
			// Example: level 3 with indent 2 gives a newline followed by 6 spaces.
			for(int i = 0; i < level * indent; i++) sb.append(' ');
		}

		private static void escape(StringBuilder sb, String s, boolean attr) {
			for(int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch(c) {
					case '&': sb.append("&amp;"); break;
					case '<': sb.append("&lt;"); break;
					case '>': sb.append("&gt;"); break;
					// Double quotes are escaped only in attribute values, which are written inside
					// double quotes.
					case '"': if(attr) sb.append("&quot;"); else sb.append(c); break;
					default: sb.append(c); break;
				}
			}
		}

		@Override
		public void startDocument() {
			if(declaration) sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			DocumentType dt = document != null ? document.getDoctype() : null;
			if(dt != null) {
				sb.append("<!DOCTYPE ").append(dt.getName());
				// A public id is followed by the system id; a system id alone uses the SYSTEM
				// form, and neither gives just '<!DOCTYPE name>'.
				if(dt.getPublicId() != null) sb.append(" PUBLIC \"").append(dt.getPublicId()).append("\" \"").append(dt.getSystemId()).append('"');
				else if(dt.getSystemId() != null) sb.append(" SYSTEM \"").append(dt.getSystemId()).append('"');
				sb.append(">\n");
			}
		}

		@Override
		public void endDocument() {
			if(indent > 0) sb.append('\n');
		}

		@Override
		public void startPrefixMapping(String prefix, String uri) {
			prefixes.add(new String[]{ prefix, uri });
		}

		@Override
		public void endPrefixMapping(String prefix) {
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			closeTag();
			// The root gets no leading newline, and an element right after text stays on that
			// text's line, so mixed content keeps its spacing.
			if(depth > 0 && !hadText) newLine(depth);
			sb.append('<').append(qName);
			for(String[] p : prefixes) {
				String an = p[0].isEmpty() ? "xmlns" : "xmlns:" + p[0];
				// A declaration that already appears among the attributes is skipped so that it is
				// not written twice; an empty prefix is the default 'xmlns'.
				if(atts.getIndex(an) >= 0) continue;
				sb.append(' ').append(an).append("=\"");
				escape(sb, p[1], true);
				sb.append('"');
			}
			prefixes.clear();
			for(int i = 0; i < atts.getLength(); i++) {
				sb.append(' ').append(atts.getQName(i)).append("=\"");
				escape(sb, atts.getValue(i), true);
				sb.append('"');
			}
			openTag = true;
			hadText = false;
			hadChild = false;
			++depth;
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Decrementing first puts the close tag at the parent's indentation.
			--depth;
			if(openTag) {
				// Example with indent 2: <a><b/></a> comes out as '<a>', a newline, two spaces and
				// '<b/>', then a newline and '</a>'.
				sb.append("/>");
				openTag = false;
			} else {
				if(hadChild && !hadText) newLine(depth);
				sb.append("</").append(qName).append('>');
			}
			hadText = false;
			// Tells the enclosing element that it had a child.
			hadChild = true;
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Empty chunks neither close an open tag nor count as text.
			if(length == 0) return;
			closeTag();
			escape(sb, new String(ch, start, length), false);
			hadText = true;
		}

		/**
		 * Whitespace reported as ignorable is dropped; any indentation comes only from newLine.
		 */
		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) {
		}

		@Override
		public void processingInstruction(String target, String data) {
			closeTag();
			sb.append("<?").append(target).append(' ').append(data).append("?>");
		}

		@Override
		public void comment(char[] ch, int start, int length) {
			closeTag();
			sb.append("<!--").append(ch, start, length).append("-->");
		}

		/**
		 * CDATA boundaries are not kept; the enclosed text still reaches characters and is escaped
		 * like other text.
		 */
		@Override
		public void startCDATA() {
		}

		@Override
		public void endCDATA() {
		}

		/**
		 * DTD events are ignored because startDocument writes the doctype from document.
		 */
		@Override
		public void startDTD(String name, String publicId, String systemId) {
		}

		@Override
		public void endDTD() {
		}

		@Override
		public void startEntity(String name) {
		}

		@Override
		public void endEntity(String name) {
		}

		@Override
		public void setDocumentLocator(Locator locator) {
		}

		@Override
		public void skippedEntity(String name) {
		}
	}

	//--------------------------------------------------------------------
	//	XML の木
	//--------------------------------------------------------------------
	/** XML の節(要素または属性) */
	public static class XMLNode {
		protected final Node node;

		public XMLNode(Node node) {
			this.node = node;
		}

		public String text() {
			// For an element this is the joined text of all descendants; for an attribute it is
			// the value.
			return node.getTextContent();
		}
	}

	/** XML の要素．子要素を順に辿れる． */
	public static class XMLElement extends XMLNode implements Iterable<XMLElement> {

		public XMLElement(Element element) {
			super(element);
		}

		public String name() {
			return node.getNodeName();
		}

		public String attribute(String name) {
			Element e = (Element)node;
			// getAttribute alone returns an empty string for a missing attribute; checking
			// hasAttribute first makes a missing attribute return null.
			return e.hasAttribute(name) ? e.getAttribute(name) : null;
		}

		public List<XMLElement> children(String name) {
			List<XMLElement> list = new ArrayList<>();
			for(XMLElement e : this)
				if(e.name().equals(name)) list.add(e);
			return list;
		}

		@Override
		public Iterator<XMLElement> iterator() {
			// Builds a new list on each call that keeps only Element children, so text, comments
			// and processing instructions never reach retrievers.
			List<XMLElement> list = new ArrayList<>();
			NodeList nl = node.getChildNodes();
			for(int i = 0; i < nl.getLength(); i++)
				if(nl.item(i) instanceof Element) list.add(new XMLElement((Element)nl.item(i)));
			return list.iterator();
		}
	}

	/** 取り出しの文脈．警告は wr に書く． */
	public static class XMLRetrCtxt {
		private final XMLElement root;
		private final PrintWriter wr;

		public XMLRetrCtxt(XMLElement root, PrintWriter wr) {
			this.root = root;
			this.wr = wr;
		}

		public void printWarning(String message) {
			wr.println((root != null ? root.name() + ": " : "") + message);
		}
	}

	/** 節から値を取り出すもの */
	public interface XMLRetriever<C extends XMLRetrCtxt> {
		/**
		 * The boolean reports success; XMLUniversalRetriever always returns true whatever its
		 * sub-retrievers return.
		 */
		boolean retrieve(XMLNode node, C ctx);
	}

	/** 取り出したものを鍵で引けるようにするもの */
	public interface XMLKeyValueRetriever<K, C extends XMLRetrCtxt> {
		/**
		 * XMLMapRetriever calls this after retrieve, so the key may come from values already read.
		 */
		K getKey(C ctx);
	}

	/** 節のテキストを取り出す．後の節のテキストで置き換わる． */
	public static class XMLTextRetriever<C extends XMLRetrCtxt> implements XMLRetriever<C> {
		private String text = null;

		public XMLTextRetriever() {
		}

		@Override
		public boolean retrieve(XMLNode node, C ctx) {
			// Each call overwrites the previous text, so a repeated node keeps only the last text.
			text = node.text();
			return true;
		}

		public String getText() {
			return text;
		}

		public boolean hasValidText() {
			return TextUtility.textIsValid(text);
		}
	}

	/** 同じ名前の節ごとに retriever を作って，その並びを作る． */
	public static class XMLListRetriever<R extends XMLRetriever<C>, C extends XMLRetrCtxt> implements XMLRetriever<C>, Iterable<R> {
		private final Supplier<R> creator;
		private final List<R> list = new ArrayList<>();

		public XMLListRetriever(Supplier<R> creator) {
			this.creator = creator;
		}

		@Override
		public boolean retrieve(XMLNode node, C ctx) {
			// The creator must return a new retriever on each call, because each one is kept.
			// Example: three <author> children give three retrievers in document order.
			R r = creator.get();
			list.add(r);
			return r.retrieve(node, ctx);
		}

		@Override
		public Iterator<R> iterator() {
			return list.iterator();
		}
	}

	/** 同じ名前の節ごとに retriever を作って，その鍵で引ける表を作る． */
	public static class XMLMapRetriever<K, R extends XMLRetriever<C> & XMLKeyValueRetriever<K, C>, C extends XMLRetrCtxt> implements XMLRetriever<C> {
		private final Supplier<R> creator;
		private final Map<K, R> map = new HashMap<>();

		public XMLMapRetriever(Supplier<R> creator) {
			this.creator = creator;
		}

		@Override
		public boolean retrieve(XMLNode node, C ctx) {
			R r = creator.get();
			// retrieve runs before getKey so the key can come from the node's content; the
			// retriever is stored even when retrieve fails.
			boolean st = r.retrieve(node, ctx);
			// A later node with an equal key replaces the earlier entry.
			map.put(r.getKey(ctx), r);
			return st;
		}

		public boolean containsKey(K key) {
			return map.containsKey(key);
		}

		public R get(K key) {
			return map.get(key);
		}
	}

	/**
	 * 要素の属性と子要素を，名前ごとに登録した retriever に渡す．登録の無い名前は警告する．
	 * retriever を null で登録した名前は，既知として黙って読み飛ばす．
	 */
	public static class XMLUniversalRetriever<C extends XMLRetrCtxt> implements XMLRetriever<C> {
		private final Map<String, XMLRetriever<C>> attributes = new LinkedHashMap<>();
		private final Map<String, XMLRetriever<C>> nodes = new LinkedHashMap<>();
		private XMLTextRetriever<C> textRetriever = null;

		public XMLUniversalRetriever() {
		}

		/**
		 * Returns this for chaining; a null r marks the name as known but ignored.
		 */
		public XMLUniversalRetriever<C> addAttributeRetriever(String name, XMLRetriever<C> r) {
			attributes.put(name, r);
			return this;
		}

		public XMLUniversalRetriever<C> addNodeRetriever(String name, XMLRetriever<C> r) {
			nodes.put(name, r);
			return this;
		}

		public void setTextRetriever(XMLTextRetriever<C> r) {
			textRetriever = r;
		}

		public String getText() {
			return textRetriever != null ? textRetriever.getText() : null;
		}

		/** 取り出しの後で呼ばれる． */
		public void postProcess(C ctx) {
		}

		@Override
		public boolean retrieve(XMLNode node, C ctx) {
			// Only elements have attributes and children read; for a plain XMLNode only the text
			// retriever and postProcess run.
			if(node instanceof XMLElement) {
				XMLElement e = (XMLElement)node;
				NamedNodeMap nm = e.node.getAttributes();
				for(int i = 0; i < nm.getLength(); i++) {
					Node a = nm.item(i);
					String an = a.getNodeName();
					// Namespace declarations are never reported as unknown attributes.
					if(an.equals("xmlns") || an.startsWith("xmlns:")) continue;
					// containsKey rather than get separates an unregistered name, which is warned
					// as e.g. 'Unknown attribute: book/@lang', from a name registered with null.
					if(!attributes.containsKey(an)) {
						ctx.printWarning("Unknown attribute: " + e.name() + "/@" + an);
						continue;
					}
					XMLRetriever<C> r = attributes.get(an);
					if(r != null) r.retrieve(new XMLNode(a), ctx);
				}
				// Children are taken in document order; a repeated child name calls the same
				// retriever again, which is why list and map retrievers create a fresh one per
				// node.
				for(XMLElement child : e) {
					if(!nodes.containsKey(child.name())) {
						ctx.printWarning("Unknown node: " + e.name() + "/" + child.name());
						continue;
					}
					XMLRetriever<C> r = nodes.get(child.name());
					if(r != null) r.retrieve(child, ctx);
				}
			}
			// The text is read after all children, and postProcess runs last, so an override sees
			// every retrieved value.
			if(textRetriever != null) textRetriever.retrieve(node, ctx);
			postProcess(ctx);
			return true;
		}
	}
}
