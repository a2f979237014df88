/*
 * Stand-in for the EDB gate server, which can't be had here (the university's own server).
 * It speaks the gate's line protocol over TLS as EdbGate (002_edb) writes and reads it, and does
 * the work over a small data set loaded from a folder (stubs/edbgate/data): table definitions and
 * records as EDB XML (*.xml), accounts (accounts.txt), the text conversion table (ctable.txt) and
 * the student register that LOOKUP studentcode reads (students.utlf, UTLF lines).
 * Updates are kept in memory while it runs. Its CA (StandInCA) signs the TLS key and the users'
 * certificates, and the CRL is served over HTTP on localhost.
 *
 *   java -cp target/classes edbgate.EdbGateStandIn <port> <data-dir> [<work-dir>]
 *       gate on localhost:<port>, CRL at http://localhost:<port+1>/ca/cert.crl; the CA and keys
 *       are made in (or loaded from) <work-dir>, default target/edbgate
 *   java -cp target/classes edbgate.EdbGateStandIn --issue <eid> <file.p12> <password> [<work-dir>]
 *       writes a PKCS#12 key and certificate for "S<eid>"
 * Client settings: -Dedb.gate=localhost:<port> -Dedb.ca=<work-dir>/ca.pem -Dedb.crl=<CRL URL>
 */
package edbgate;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpServer;

public class EdbGateStandIn {
	static final String NS = "http://edb.example/dtds/";
	static final String[] PERMISSIONS = {"public", "university", "user", "personnel", "teacher", "limited", "owner"};
	static final Pattern UTLF_ENTRY = Pattern.compile("^/\\[(\\d+)\\]/([^\t]*)\t(.*)$");

	/** A version of a table or record. */
	static class Obj {
		int eid, eoid, mapto, mtime, owner, dateFrom, dateTo = 99999999;
		int read = -1, write = -1, delete = -1;     // -1: inherit from the table's permtuple
		boolean avail = true;
		String xn;                                  // the root's name: "table" or the table XN
		Element root;
		Table table;                                // the record's table
	}
	static class Table {
		Obj obj;
		String xn;
		boolean auxiliary, hierarchical;
		int[] perm = {0, 2, 5, 5};                  // read, create, write, delete
		final Map<String, Col> columns = new LinkedHashMap<String, Col>();
		final List<Col> top = new ArrayList<Col>();
	}
	static class Col {
		String xn, type;
		int elements, caption;
		boolean authorize, hierarchyparent;
		final List<Col> children = new ArrayList<Col>();
	}
	static class Account {
		int eid;
		String passphrase, staffPassphrase;
		Set<String> roles = new HashSet<String>();
	}

	final File dataDir;
	final StandInCA ca;
	final Map<String, Table> tables = new LinkedHashMap<String, Table>();
	final Map<Integer, Obj> current = new TreeMap<Integer, Obj>();
	final Map<Integer, Obj> versions = new HashMap<Integer, Obj>();
	final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	final List<String[]> ctable = new ArrayList<String[]>();
	final List<String> students = new ArrayList<String>();
	int age;

	private SSLServerSocket server;
	private HttpServer http;
	private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());

	// ========================================================================
	// start
	// ========================================================================

	public static void main(String[] args) throws Exception {
		if (args.length >= 4 && args[0].equals("--issue")) {
			new StandInCA(new File(args.length > 4 ? args[4] : "target/edbgate"))
				.issuePKCS12(Integer.parseInt(args[1]), new File(args[2]), args[3].toCharArray());
			System.out.println("written " + args[2] + " for S" + args[1]);
			return;
		}
		if (args.length < 2) {
			System.err.println("Usage: EdbGateStandIn <port> <data-dir> [<work-dir>]");
			System.err.println("       EdbGateStandIn --issue <eid> <file.p12> <password> [<work-dir>]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		EdbGateStandIn gate = start(port, port + 1, new File(args[1]), new File(args.length > 2 ? args[2] : "target/edbgate"));
		System.out.println("EDB gate stand-in on localhost:" + gate.getPort() + ", CRL at " + gate.getCRLURL());
		System.out.println("client settings: -Dedb.gate=localhost:" + gate.getPort() + " -Dedb.ca=" + gate.ca.getCACertFile()
			+ " -Dedb.crl=" + gate.getCRLURL());
	}

	/** Starts the gate and the CRL server on localhost (port 0: a free port). */
	public static EdbGateStandIn start(int port, int httpPort, File data, File work) throws Exception {
		EdbGateStandIn gate = new EdbGateStandIn(data, new StandInCA(work));
		gate.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		gate.http.createContext("/ca/cert.crl", ex -> {
			byte[] crl;
			try { crl = gate.ca.crl(); } catch (Exception e) { throw new IOException(e); }
			ex.getResponseHeaders().set("Content-Type", "application/pkix-crl");
			ex.sendResponseHeaders(200, crl.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(crl); }
		});
		gate.http.start();
		gate.server = (SSLServerSocket)gate.ca.createSSLContext().getServerSocketFactory()
			.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		gate.server.setWantClientAuth(true);
		Thread t = new Thread(gate::accept, "EdbGateStandIn");
		t.setDaemon(true);
		t.start();
		return gate;
	}

	public int getPort() { return server.getLocalPort(); }
	public String getCRLURL() { return "http://localhost:" + http.getAddress().getPort() + "/ca/cert.crl"; }
	public File getCACertFile() { return ca.getCACertFile(); }
	public void issuePKCS12(int eid, File file, char[] pass) throws Exception { ca.issuePKCS12(eid, file, pass); }

	public void stop() throws IOException {
		http.stop(0);
		server.close();
		synchronized (sockets) { for (Socket s : sockets) s.close(); }
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(new Session((SSLSocket)s), "EdbGateStandIn session");
				t.setDaemon(true);
				t.start();
			} catch (IOException ex) {
				if (!server.isClosed()) System.err.println("EdbGateStandIn: " + ex);
			}
		}
	}

	// ========================================================================
	// data
	// ========================================================================

	EdbGateStandIn(File data, StandInCA ca) throws Exception {
		this.dataDir = data;
		this.ca = ca;
		List<Element> objs = new ArrayList<Element>();
		File[] files = data.listFiles((d, n) -> n.endsWith(".xml"));
		if (files == null) throw new IOException("no data folder: " + data);
		Arrays.sort(files);
		for (File f : files) {
			Element root = parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			if (root.getNodeName().equals("edb:database") || root.getNodeName().equals("edb:definition")) {
				for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element) objs.add((Element)n);
			} else objs.add(root);
		}
		for (Element e : objs) if (e.getNodeName().equals("edb:table")) store(e);
		for (Element e : objs) if (!e.getNodeName().equals("edb:table")) store(e);
		age = 100000;
		for (Obj o : current.values()) age = Math.max(age, o.eoid);
		for (Obj o : current.values()) if (o.eoid == 0) { o.eoid = ++age; base(o).setAttribute("eoid", "" + o.eoid); versions.put(o.eoid, o); }
		for (String line : lines("accounts.txt")) {
			String[] ss = line.split("\t");
			Account a = new Account();
			a.eid = Integer.parseInt(ss[0].trim());
			a.passphrase = ss[1];
			if (ss.length > 2) a.roles.addAll(Arrays.asList(ss[2].trim().split(",")));
			if (ss.length > 3) a.staffPassphrase = ss[3];
			accounts.put(a.eid, a);
		}
		for (String line : lines("ctable.txt")) ctable.add(line.split("\t", -1));
		students.addAll(lines("students.utlf"));
	}

	private List<String> lines(String name) throws IOException {
		List<String> list = new ArrayList<String>();
		File f = new File(dataDir, name);
		if (!f.exists()) return list;
		for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
			if (!s.trim().isEmpty() && !s.startsWith("#")) list.add(s);
		return list;
	}

	static Element parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder b = f.newDocumentBuilder();
		b.setEntityResolver((p, s) -> new InputSource(new StringReader("")));
		Element root = b.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		strip(root);
		return root;
	}
	private static void strip(Node n) {
		for (Node c = n.getFirstChild(); c != null; ) {
			Node next = c.getNextSibling();
			if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty() && n.getChildNodes().getLength() > 1) n.removeChild(c);
			else if (c.getNodeType() == Node.COMMENT_NODE) n.removeChild(c);
			else strip(c);
			c = next;
		}
	}

	static Element base(Obj o) { return child(o.root, "edb:base"); }
	static Element child(Element e, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(name)) return (Element)n;
		return null;
	}
	static List<Element> children(Element e) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) list.add((Element)n);
		return list;
	}
	static String text(Element e, String name) {
		Element c = e == null ? null : child(e, name);
		return c == null ? "" : c.getTextContent().trim();
	}
	static int atoi(String s, int def) {
		try { return Integer.parseInt(s.trim()); } catch (Exception ex) { return def; }
	}
	static int permission(String s) {
		return Arrays.asList(PERMISSIONS).indexOf(s.equals("inherit") ? "public" : s);
	}

	/** Reads an object element (a copy of it is kept) and makes it the current version. */
	synchronized Obj store(Element e) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = (Element)doc.importNode(e, true);
		doc.appendChild(root);
		root.setAttribute("xmlns:edb", NS);
		Obj o = new Obj();
		o.root = root;
		o.xn = root.getNodeName().substring(root.getNodeName().indexOf(':') + 1);
		Element b = base(o);
		if (b == null) throw new IllegalArgumentException("edb:base missing in " + o.xn);
		o.eid = atoi(b.getAttribute("eid"), 0);
		o.eoid = atoi(b.getAttribute("eoid"), 0);
		o.mapto = atoi(b.getAttribute("mapto"), 0);
		o.mtime = atoi(b.getAttribute("mtime"), 0);
		o.owner = atoi(b.getAttribute("owner"), 0);
		o.avail = !b.getAttribute("avail").equals("false");
		o.dateFrom = atoi(b.getAttribute("date.from"), 0);
		o.dateTo = atoi(b.getAttribute("date.to"), 99999999);
		if (!o.xn.equals("table") && tables.containsKey(o.xn)) {
			// the client reads a missing write level as "user": a record states its table's levels
			if (!b.hasAttribute("write")) b.setAttribute("write", PERMISSIONS[tables.get(o.xn).perm[2]]);
			if (!b.hasAttribute("delete")) b.setAttribute("delete", PERMISSIONS[tables.get(o.xn).perm[3]]);
		}
		if (b.hasAttribute("read")) o.read = permission(b.getAttribute("read"));
		if (b.hasAttribute("write")) o.write = permission(b.getAttribute("write"));
		if (b.hasAttribute("delete")) o.delete = permission(b.getAttribute("delete"));
		if (o.xn.equals("table")) {
			Table t = new Table();
			t.obj = o;
			t.xn = text(root, "edb:xmlname");
			for (Element a : children(root)) {
				if (!a.getNodeName().equals("edb:attribute")) continue;
				if (a.getTextContent().trim().equals("auxiliary")) t.auxiliary = true;
				if (a.getTextContent().trim().equals("hierarchical")) t.hierarchical = true;
			}
			Element p = child(root, "edb:permtuple");
			String[] names = {"edb:permread", "edb:permcreate", "edb:permwrite", "edb:permdelete"};
			for (int i = 0; p != null && i < 4; i++) if (child(p, names[i]) != null) t.perm[i] = permission(text(p, names[i]));
			for (Element c : children(root)) if (c.getNodeName().equals("edb:column")) t.top.add(column(t, c));
			tables.put(t.xn, t);
		} else {
			o.table = tables.get(o.xn);
			if (o.table == null) throw new IllegalArgumentException("no table " + o.xn);
		}
		if (o.eid != 0) current.put(o.eid, o);
		if (o.eoid != 0) versions.put(o.eoid, o);
		return o;
	}
	private Col column(Table t, Element e) {
		Col c = new Col();
		c.xn = text(e, "edb:xmlname");
		c.type = text(e, "edb:type");
		c.elements = text(e, "edb:elements").equals("*") ? 0 : atoi(text(e, "edb:elements"), 0);
		c.caption = atoi(text(e, "edb:caption"), 0);
		for (Element a : children(e)) {
			if (!a.getNodeName().equals("edb:attribute")) continue;
			if (a.getTextContent().trim().equalsIgnoreCase("authorize")) c.authorize = true;
			if (a.getTextContent().trim().equalsIgnoreCase("hierarchyparent")) c.hierarchyparent = true;
		}
		t.columns.put(c.xn, c);
		for (Element s : children(e)) if (s.getNodeName().equals("edb:column")) c.children.add(column(t, s));
		return c;
	}

	// ---- values of records, as conditions, captions and Order: see them ----

	/** Data elements of a column anywhere in the record (column XNs are full paths, e.g. organization.member.title). */
	static List<Element> data(Element e, String xn, List<Element> list) {
		for (Element c : children(e)) {
			if (c.getNodeName().equals("edb:" + xn)) list.add(c);
			else if (!c.getNodeName().equals("edb:base")) data(c, xn, list);
		}
		return list;
	}
	static int[] period(String s) {
		if (s == null || !s.trim().matches("\\d{8}( \\d{8})?")) return null;
		String[] ss = s.trim().split(" ");
		return new int[] {Integer.parseInt(ss[0]), Integer.parseInt(ss[ss.length - 1])};
	}
	static String[] texts(Element d) {
		return new String[] {text(d, "edb:english"), text(d, "edb:japanese"), text(d, "edb:pronounce")};
	}
	List<Integer> hierarchyParents(Obj t) {
		List<Integer> list = new ArrayList<Integer>();
		if (t.table == null || !t.table.hierarchical) return list;
		for (Col c : t.table.columns.values())
			if (c.hierarchyparent) for (Element d : data(t.root, c.xn, new ArrayList<Element>())) list.add(atoi(d.getAttribute("mapto"), 0));
		return list;
	}
	List<Integer> authorized(Obj t) {
		List<Integer> list = new ArrayList<Integer>();
		for (Col c : t.table.columns.values())
			if (c.authorize) for (Element d : data(t.root, c.xn, new ArrayList<Element>())) list.add(atoi(d.getAttribute("mapto"), 0));
		return list;
	}

	/** The values of a (special) column of a record, as Condition tests them. */
	List<Condition.Item> items(Obj t, String name) {
		List<Condition.Item> items = new ArrayList<Condition.Item>();
		List<Integer> eids = new ArrayList<Integer>();
		switch (name) {
		case "REF":
			refs(t.root, eids);
			break;
		case "OWN": eids.add(t.owner); break;
		case "PERM": eids.add(t.owner); eids.addAll(authorized(t)); break;
		case "MAP": eids.add(t.mapto); break;
		case "EID": eids.add(t.eid); break;
		case "PARENT": eids.addAll(hierarchyParents(t)); break;
		case "CAP": items.add(new Condition.Item(0, new String[] {caption(t, 0, 3), caption(t, 1, 3), caption(t, 2, 3)}, null)); break;
		case "DATE": items.add(new Condition.Item(0, new String[0], new int[] {t.dateFrom, t.dateTo})); break;
		default:
			String xn = name.startsWith("@.") ? t.xn + name.substring(1) : name;
			Col c = t.table.columns.get(xn);
			if (c == null) break;
			boolean date = c.type.startsWith("DATE");
			for (Element d : data(t.root, xn, new ArrayList<Element>())) {
				String[] ts = texts(d);
				items.add(new Condition.Item(atoi(d.getAttribute("mapto"), 0), ts, date ? period(ts[0]) : null));
			}
		}
		for (int eid : eids) if (eid >= 10001) items.add(new Condition.Item(eid, new String[0], null));
		return items;
	}
	private static void refs(Element e, List<Integer> eids) {
		for (Element c : children(e)) {
			if (c.getNodeName().equals("edb:base")) continue;
			if (c.hasAttribute("mapto")) eids.add(atoi(c.getAttribute("mapto"), 0));
			refs(c, eids);
		}
	}

	/** \E{eid}: the EID, the records below it in a hierarchy, and the records mapped to those. */
	synchronized Set<Integer> expand(int eid, boolean expand) {
		Set<Integer> set = new LinkedHashSet<Integer>();
		set.add(eid);
		for (boolean grown = expand; grown; ) {
			grown = false;
			for (Obj o : current.values()) {
				if (o.table == null || set.contains(o.eid)) continue;
				boolean in = set.contains(o.mapto);
				for (int p : hierarchyParents(o)) in |= set.contains(p);
				if (in) grown = set.add(o.eid);
			}
		}
		return set;
	}

	/** The caption of a record in English (0), Japanese (1) or reading (2), from its caption columns. */
	synchronized String caption(Obj t, int lang, int depth) {
		if (t.table == null) return text(child(t.root, "edb:name"), lang == 0 ? "edb:english" : "edb:japanese");
		StringBuilder sb = new StringBuilder();
		for (Col c : t.table.top) {
			if (c.caption != 1) continue;
			for (Element d : data(t.root, c.xn, new ArrayList<Element>())) {
				Obj r = current.get(atoi(d.getAttribute("mapto"), 0));
				String[] ts = texts(d);
				String s = r != null && depth > 0 ? "[" + caption(r, lang, depth - 1) + "]"
					: !ts[lang].isEmpty() ? ts[lang] : !ts[1].isEmpty() ? ts[1] : ts[0];
				if (s.isEmpty()) continue;
				if (sb.length() > 0) sb.append(t.xn.equals("person") ? " " : "/");
				sb.append(s);
			}
		}
		return sb.toString();
	}

	/** Sort key of a record for one column of Order: (the reading first, as EDB sorts names). */
	private String sortKey(Obj t, String name) {
		if (name.equals("EID")) return "" + t.eid;
		if (name.equals("DATE")) return "" + t.dateFrom;
		if (name.equals("CAP")) return caption(t, 2, 3);
		String xn = name.startsWith("@.") ? t.xn + name.substring(1) : name;
		List<Element> ds = data(t.root, xn, new ArrayList<Element>());
		if (ds.isEmpty()) return null;
		Obj r = current.get(atoi(ds.get(0).getAttribute("mapto"), 0));
		if (r != null) return caption(r, 2, 3);
		String[] ts = texts(ds.get(0));
		return !ts[2].isEmpty() ? ts[2] : !ts[0].isEmpty() ? ts[0] : ts[1];
	}
	private static int compareKeys(String a, String b) {
		if (a.matches("-?\\d{1,18}") && b.matches("-?\\d{1,18}")) return Long.compare(Long.parseLong(a), Long.parseLong(b));
		return a.compareTo(b);
	}

	/** LOOK: the records that the operator may read and that match, in the Order: given. */
	synchronized List<Obj> look(Session s, String condition, String order, String language) {
		Condition con = new Condition(condition);
		List<Obj> list = new ArrayList<Obj>();
		for (Obj o : current.values()) {
			if (o.table == null || !con.tables.contains(o.xn)) continue;
			if (!(o.avail || s.staff) || !canRead(s, o)) continue;
			if (con.test(o, this)) list.add(o);
		}
		if (order != null && !order.trim().isEmpty()) {
			String[] cols = order.trim().split("\\s+");
			list.sort((a, b) -> {
				for (String c : cols) {
					boolean desc = c.startsWith("!");
					String n = desc ? c.substring(1) : c;
					String ka = sortKey(a, n), kb = sortKey(b, n);
					if (ka == null || kb == null) { if (ka != kb) return ka == null ? 1 : -1; continue; }
					int r = compareKeys(ka, kb);
					if (r != 0) return desc ? -r : r;
				}
				return Integer.compare(a.eid, b.eid);
			});
		} else if (language != null) {
			// Language: Japanese|English orders by the name in that language (Japanese by its reading)
			int lang = language.equals("English") ? 0 : 2;
			list.sort((a, b) -> caption(a, lang, 3).compareTo(caption(b, lang, 3)));
		}
		return list;
	}

	// ---- permissions ----

	/** The permission level that the session has on a record (EdbPermission's levels). */
	int level(Session s, Obj t) {
		if (s.staff) return 6;
		if (s.operator < 10001) return 1;                   // anonymous connections come from the campus
		if (t != null && t.table != null && (t.eid == s.operator || t.owner == s.operator || authorized(t).contains(s.operator))) return 6;
		Account a = accounts.get(s.operator);
		return a != null && a.roles.contains("teacher") ? 4 : a != null && a.roles.contains("personnel") ? 3 : 2;
	}
	private int perm(Obj t, int own, int i) { return own >= 0 && own != 0 ? own : t.table != null ? t.table.perm[i] : 0; }
	boolean canRead(Session s, Obj t) { return perm(t, t.read, 0) <= Math.min(level(s, t), s.database); }
	boolean canWrite(Session s, Obj t) { return s.operator >= 10001 && perm(t, t.write, 2) <= level(s, t); }
	boolean canDelete(Session s, Obj t) { return s.operator >= 10001 && perm(t, t.delete, 3) <= level(s, t); }
	boolean canCreate(Session s, Table t) { return s.operator >= 10001 && t != null && !t.auxiliary && t.perm[1] <= level(s, null); }

	// ---- XML out ----

	/** One-line EDB XML of an object, without the data the session may not read. */
	String xml(Obj o, Session s) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE edb:");
		sb.append(o.xn).append(" SYSTEM \"").append(NS).append(o.xn).append(".dtd\">");
		write(o.root, sb, s == null ? 6 : Math.min(level(s, o), s.database));
		return sb.toString();
	}
	private static void write(Element e, StringBuilder sb, int level) {
		if (e.hasAttribute("read") && !e.getNodeName().equals("edb:base") && permission(e.getAttribute("read")) > level) return;
		sb.append('<').append(e.getNodeName());
		NamedNodeMap as = e.getAttributes();
		for (int i = 0; i < as.getLength(); i++)
			sb.append(' ').append(as.item(i).getNodeName()).append("=\"").append(escape(as.item(i).getNodeValue())).append('"');
		if (!e.hasChildNodes()) { sb.append("/>"); return; }
		sb.append('>');
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) write((Element)n, sb, level);
			else if (n.getNodeType() == Node.TEXT_NODE) sb.append(escape(n.getNodeValue()));
		}
		sb.append("</").append(e.getNodeName()).append('>');
	}
	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
			.replaceAll("[\\t\\r\\n]+", " ");
	}

	// ---- XML in: CHECK, MODIFY, UPDATE ----

	/** What is wrong with a record sent by a client (empty: it fits its table). */
	synchronized List<String> check(Element root) {
		List<String> errors = new ArrayList<String>();
		String xn = root.getNodeName().substring(root.getNodeName().indexOf(':') + 1);
		Table t = tables.get(xn);
		if (t == null) { errors.add("no table " + xn); return errors; }
		if (child(root, "edb:base") == null) errors.add("edb:base missing");
		checkData(root, t.top, errors);
		return errors;
	}
	private void checkData(Element e, List<Col> cols, List<String> errors) {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (Element c : children(e)) {
			String n = c.getNodeName();
			if (n.equals("edb:base") || n.equals("edb:english") || n.equals("edb:japanese") || n.equals("edb:pronounce")) continue;
			Col col = null;
			for (Col k : cols) if (n.equals("edb:" + k.xn)) col = k;
			if (col == null) { errors.add("unknown column " + n); continue; }
			counts.merge(col.xn, 1, Integer::sum);
			if (col.elements > 0 && counts.get(col.xn) > col.elements) errors.add("too many " + col.xn);
			int mapto = atoi(c.getAttribute("mapto"), 0);
			if (mapto != 0 && !current.containsKey(mapto)) errors.add(col.xn + ": no EID " + mapto);
			checkData(c, col.children, errors);
		}
	}

	/** MODIFY: the record as it is stored: texts converted, empty data dropped, columns in table order. */
	synchronized void normalize(Element e, List<Col> cols) {
		for (Element c : children(e)) {
			String n = c.getNodeName();
			if (n.equals("edb:english") || n.equals("edb:japanese") || n.equals("edb:pronounce")) {
				c.setTextContent(ctext(c.getTextContent()).trim());
				if (c.getTextContent().isEmpty()) e.removeChild(c);
			}
		}
		for (Col k : cols) for (Element c : children(e)) {
			if (!c.getNodeName().equals("edb:" + k.xn)) continue;
			normalize(c, k.children);
			e.removeChild(c);
			if (atoi(c.getAttribute("mapto"), 0) != 0 || !children(c).isEmpty()) e.appendChild(c);
		}
	}

	/** CTEXT: input characters and \name escapes of the conversion table to their inner form. */
	String ctext(String s) {
		for (String[] c : ctable) {
			if (c.length < 3) continue;
			if (!c[1].equals(".") && !c[1].isEmpty()) s = s.replace(c[1], c[2]);
			if (!c[0].equals(".") && !c[0].isEmpty()) s = s.replaceAll("\\\\" + c[0] + "(?![A-Za-z])(\\{\\})?", Matcher.quoteReplacement(c[2]));
		}
		return s;
	}

	/** UPDATE: stores the record as a new version; returns it, or null when not allowed. */
	synchronized Obj update(Session s, Element root) throws Exception {
		if (!check(root).isEmpty()) return null;
		Table t = tables.get(root.getNodeName().substring(root.getNodeName().indexOf(':') + 1));
		Element b = child(root, "edb:base");
		int eid = atoi(b.getAttribute("eid"), 0);
		Obj old = eid >= 10001 ? current.get(eid) : null;
		if (old != null) {
			if (old.table != t || !canWrite(s, old)) return null;
			if (old.avail && b.getAttribute("avail").equals("false") && !canDelete(s, old)) return null;
		} else {
			if (!canCreate(s, t)) return null;
			eid = 10001;
			for (int e : current.keySet()) eid = Math.max(eid, e + 1);
			if (atoi(b.getAttribute("owner"), 0) == 0) b.setAttribute("owner", "" + s.operator);
		}
		normalize(root, t.top);
		b.setAttribute("eid", "" + eid);
		b.setAttribute("eoid", "" + (age + 1));
		b.setAttribute("mtime", "" + System.currentTimeMillis() / 1000);
		b.setAttribute("operator", "" + s.operator);
		Obj o = store(root);
		age = o.eoid;
		return o;
	}

	/** CACERTSIGN: the signed certificate, on one line, is stored in the record's certificate column (a new version). */
	synchronized void storeCertificate(Session s, int eid, String cert) throws Exception {
		Obj old = current.get(eid);
		if (old == null || old.table == null) return;
		for (Col k : old.table.top) {
			if (!k.type.equals("CERTIFICATE")) continue;
			Element root = (Element)old.root.cloneNode(true);
			for (Element c : data(root, k.xn, new ArrayList<Element>())) root.removeChild(c);
			Element d = (Element)root.appendChild(root.getOwnerDocument().createElementNS(NS, "edb:" + k.xn));
			d.appendChild(root.getOwnerDocument().createElementNS(NS, "edb:english")).setTextContent(cert);
			Element b = child(root, "edb:base");
			b.setAttribute("eoid", "" + (age + 1));
			b.setAttribute("mtime", "" + System.currentTimeMillis() / 1000);
			b.setAttribute("operator", "" + s.operator);
			age = store(root).eoid;
		}
	}

	/**
	 * LOOKUP studentcode "&lt;name regex | code&gt; [LANG=Japanese|English|Pronounce|code] [DATE=yyyymmdd]":
	 * the students of the register that match, as UTLF lines (an empty entry ends a cut list).
	 */
	List<String> lookupStudents(String query) {
		String lang = null, text = "";
		int date = 0;
		for (String w : query.split(" ")) {
			if (w.startsWith("LANG=")) lang = w.substring(5);
			else if (w.startsWith("DATE=")) date = atoi(w.substring(5).replace("-", ""), 0);
			else text = text.isEmpty() ? w : text + " " + w;
		}
		Map<Integer, List<String[]>> entries = new TreeMap<Integer, List<String[]>>();
		List<String> out = new ArrayList<String>();
		for (String line : students) {
			Matcher m = UTLF_ENTRY.matcher(line);
			if (m.matches()) entries.computeIfAbsent(Integer.valueOf(m.group(1)), k -> new ArrayList<String[]>()).add(new String[] {m.group(2), m.group(3)});
			else out.add(line);
		}
		Pattern name = Pattern.compile(text);
		int n = 0;
		for (List<String[]> entry : entries.values()) {
			Map<String, String> v = new HashMap<String, String>();
			for (String[] kv : entry) v.putIfAbsent(kv[0], kv[1].substring(kv[1].indexOf('\t') + 1));
			boolean hit = false;
			if ("code".equals(lang)) hit = text.equals(v.get("学籍番号"));
			else for (String[] l : new String[][] {{"Japanese", "氏名/日本語"}, {"English", "氏名/英語"}, {"Pronounce", "氏名/読み"}})
				if ((lang == null || lang.equals(l[0])) && v.get(l[1]) != null && name.matcher(v.get(l[1])).find()) hit = true;
			if (date > 0 && (atoi(v.getOrDefault("入学/年月日", "0"), 0) > date || date > atoi(v.getOrDefault("出学/年月日", "99999999"), 0))) hit = false;
			if (!hit) continue;
			if (n == 20) { out.add("/[" + n + "]\tdict\t"); break; }
			for (String[] kv : entry) out.add("/[" + n + "]/" + kv[0] + "\t" + kv[1]);
			n++;
		}
		return out;
	}

	// ========================================================================
	// protocol
	// ========================================================================

	class Session implements Runnable {
		final SSLSocket socket;
		int operator, verbose;
		int database = 6;                           // CHOOSEDB: the widest permission level shown
		boolean staff;
		PrintStream out;

		Session(SSLSocket socket) { this.socket = socket; }

		public void run() {
			sockets.add(socket);
			try {
				socket.startHandshake();
				loginByCertificate();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, "UTF-8");
				int id = 0;
				String command = null;
				List<String> extra = new ArrayList<String>();
				String line;
				while ((line = in.readLine()) != null) {
					if (line.isEmpty()) {
						// the client sends lone blank lines while it waits; only a request ends here
						if (command != null && !request(id, command, extra)) break;
						id = 0;
						command = null;
						extra.clear();
					} else if (command == null && line.startsWith("Request-ID:")) id = atoi(line.substring(11), 0);
					else if (command == null) command = line;
					else extra.add(line);
				}
			} catch (IOException ex) {
				if (verbose > 0) System.err.println("EdbGateStandIn: " + ex);
			} finally {
				sockets.remove(socket);
				try { socket.close(); } catch (IOException ex) { }
			}
		}

		/** A client certificate "S&lt;eid&gt;" logs in the account if it allows that (SSLLOGINAUTO). */
		private void loginByCertificate() throws IOException {
			Certificate[] certs;
			try { certs = socket.getSession().getPeerCertificates(); }
			catch (SSLPeerUnverifiedException ex) { return; }
			X509Certificate cert = (X509Certificate)certs[0];
			Account a = accounts.get(StandInCA.eidOfCertificate(cert));
			if (a != null && a.roles.contains("autologin") && !ca.isRevoked(cert)) operator = a.eid;
		}

		void respond(int id, int status, List<String> contents) {
			StringBuilder sb = new StringBuilder();
			sb.append("--- BEGIN-OF-RESPONSE (").append(id).append(")\n");
			sb.append(id).append("\tStatus: ").append(status).append('\n');
			sb.append(id).append("\tOperator: ").append(operator).append(staff ? " Staff" : "").append('\n');
			synchronized (EdbGateStandIn.this) { sb.append(id).append("\tAge: ").append(age).append('\n'); }
			sb.append(id).append("\t\n");
			for (String c : contents) sb.append(id).append('\t').append(c).append('\n');
			sb.append("--- END-OF-RESPONSE (").append(id).append(")\n");
			out.print(sb);
			out.flush();
		}

		/** Handles one request; false when the connection ends (QUIT). */
		boolean request(int id, String line, List<String> extra) {
			int sp = line.indexOf(' ');
			String cmd = sp < 0 ? line : line.substring(0, sp);
			String arg = sp < 0 ? null : line.substring(sp + 1);
			Map<String, String> options = new HashMap<String, String>();
			for (String x : extra) {
				int colon = x.indexOf(": ");
				if ((cmd.equals("LOOK") || cmd.equals("COUNT") || cmd.equals("CLASSIFY")) && colon > 0 && x.substring(0, colon).matches("[A-Za-z-]+"))
					options.put(x.substring(0, colon), x.substring(colon + 2));
				else arg = (arg == null ? "" : arg + "\n") + x;
			}
			if (verbose > 0) System.err.println("EdbGateStandIn " + id + ": " + line);
			List<String> res = new ArrayList<String>();
			int status = 200;
			try {
				status = command(cmd, arg, options, res);
			} catch (Exception ex) {
				if (verbose > 0) ex.printStackTrace();
				status = 400;
				res.clear();
			}
			if (cmd.equals("QUIT")) return false;
			respond(id, status, res);
			return true;
		}

		private String eetx(Obj o) { return o.eid + "\t" + o.eoid + "\t" + (o.table != null ? o.table.obj.eid : 0); }

		private int command(String cmd, String arg, Map<String, String> options, List<String> res) throws Exception {
			String[] args = arg == null ? new String[0] : arg.trim().split("\\s+");
			synchronized (EdbGateStandIn.this) {
				switch (cmd) {
				case "BEGIN": case "END": case "QUIT":
					return 200;
				case "WHOAMI":
					res.add("" + operator);
					return 200;
				case "LOGIN": {
					Account a = accounts.get(atoi(args[0], 0));
					if (a == null || args.length < 2 || !a.passphrase.equals(arg.substring(arg.indexOf(' ') + 1))) return 401;
					operator = a.eid;
					staff = false;
					return 200;
				}
				case "SLOGIN": {
					Account a = accounts.get(operator);
					if (a == null || !a.roles.contains("staff") || a.staffPassphrase == null || !a.staffPassphrase.equals(arg)) return 401;
					staff = true;
					return 200;
				}
				case "SLOGOUT":
					staff = false;
					return 200;
				case "PASSPHRASE": {
					Account a = accounts.get(operator);
					if (a == null || arg == null || arg.isEmpty()) return 403;
					a.passphrase = arg;
					return 200;
				}
				case "SSLLOGINAUTO": {
					Account a = accounts.get(operator);
					if (a == null) return 403;
					if (Boolean.parseBoolean(arg)) a.roles.add("autologin"); else a.roles.remove("autologin");
					return 200;
				}
				case "VERBOSE":
					verbose = atoi(arg, 0);
					return 200;
				case "CHOOSEDB":
					if (permission(arg == null ? "" : arg) < 0) return 404;
					database = permission(arg);
					return 200;
				case "LOOKUP":
					if (!args[0].equals("studentcode")) return 404;
					res.addAll(lookupStudents(arg.substring(args[0].length()).trim()));
					return 200;
				case "NOW":
					res.add("" + System.currentTimeMillis() / 1000);
					return 200;
				case "AGE":
					res.add("" + age);
					return 200;
				case "INFO":
					if (arg.equals("MAX(eoid)")) res.add("" + age);
					else if (arg.equals("MAX(eid)")) res.add("" + ((TreeMap<Integer, Obj>)current).lastKey());
					else return 400;
					return 200;
				case "GET": {
					Obj o;
					if (args.length >= 2) {
						o = versions.get(atoi(args[1], 0));
						if (o != null && atoi(args[0], 0) != 0 && o.eid != atoi(args[0], 0)) o = null;
					} else if (args[0].matches("\\d+")) o = current.get(atoi(args[0], 0));
					else o = tables.containsKey(args[0]) ? tables.get(args[0]).obj : null;
					if (o == null) return 404;
					if (!canRead(this, o)) return 403;
					res.add(eetx(o) + "\t" + xml(o, this));
					return 200;
				}
				case "TABLE":
					for (Table t : tables.values())
						if (arg == null || (arg.equals("regular") ? !t.auxiliary : arg.equals("auxiliary") && t.auxiliary)) res.add(eetx(t.obj));
					return 200;
				case "LOOK":
					for (Obj o : look(this, arg, options.get("Order"), options.get("Language"))) res.add(eetx(o));
					return 200;
				case "COUNT":
					res.add("" + look(this, arg, null, null).size());
					return 200;
				case "FRESH": {
					long since = System.currentTimeMillis() / 1000 - atoi(arg, 0);
					List<Obj> list = new ArrayList<Obj>();
					for (Obj o : current.values()) if (o.table != null && o.mtime >= since && canRead(this, o)) list.add(o);
					list.sort((a, b) -> Integer.compare(b.mtime, a.mtime));
					for (Obj o : list) res.add(eetx(o));
					return 200;
				}
				case "TRCOUNT": case "TOCOUNT": case "TPCOUNT": case "TMCOUNT": {
					String special = cmd.equals("TRCOUNT") ? "REF" : cmd.equals("TOCOUNT") ? "OWN" : cmd.equals("TPCOUNT") ? "PERM" : "MAP";
					for (Table t : tables.values()) {
						int n = look(this, t.xn + ".{" + special + "=\\" + (special.equals("MAP") ? "e" : "E") + "{" + atoi(arg, 0) + "}}", null, null).size();
						if (n > 0) res.add(eetx(t.obj) + "\t" + n);
					}
					return 200;
				}
				case "CLASSIFY": {
					String column = args[0];
					Map<Integer, Integer> counts = new LinkedHashMap<Integer, Integer>();
					for (Obj o : look(this, arg.substring(column.length()).trim(), null, null)) {
						Set<Integer> ids = new LinkedHashSet<Integer>();
						for (Element d : data(o.root, column, new ArrayList<Element>())) ids.add(atoi(d.getAttribute("mapto"), 0));
						if (ids.isEmpty()) ids.add(0);
						for (int i : ids) counts.merge(i, 1, Integer::sum);
					}
					for (Map.Entry<Integer, Integer> e : counts.entrySet()) res.add(e.getKey() + "\t" + e.getValue());
					return 200;
				}
				case "WRITABLE": case "DELETABLE": {
					Obj o = current.get(atoi(arg, 0));
					res.add("" + (o != null && o.table != null && (cmd.equals("WRITABLE") ? canWrite(this, o) : canDelete(this, o))));
					return 200;
				}
				case "CREATABLE": {
					Obj o = arg.matches("\\d+") ? current.get(atoi(arg, 0)) : null;
					res.add("" + canCreate(this, o != null ? tables.get(text(o.root, "edb:xmlname")) : tables.get(arg)));
					return 200;
				}
				case "ISUSER": case "ISSTAFF": case "ISODIN": {
					Account a = accounts.get(atoi(arg, 0));
					res.add("" + (a != null && (cmd.equals("ISUSER") || a.roles.contains(cmd.equals("ISSTAFF") ? "staff" : "odin"))));
					return 200;
				}
				case "CHECK": {
					List<String> errors = check(parse(arg));
					res.addAll(errors);
					return errors.isEmpty() ? 200 : 400;
				}
				case "UPDATABLE": {
					Element root = parse(arg);
					if (!check(root).isEmpty()) return 400;
					Table t = tables.get(root.getNodeName().substring(root.getNodeName().indexOf(':') + 1));
					Obj old = current.get(atoi(child(root, "edb:base").getAttribute("eid"), 0));
					return (old != null ? old.table == t && canWrite(this, old) : canCreate(this, t)) ? 200 : 403;
				}
				case "MODIFY": {
					Element root = parse(arg);
					Table t = tables.get(root.getNodeName().substring(root.getNodeName().indexOf(':') + 1));
					if (t == null) return 400;
					normalize(root, t.top);
					Obj o = new Obj();
					o.root = root;
					o.xn = t.xn;
					res.add(xml(o, null));
					return 200;
				}
				case "UPDATE": {
					Obj o = update(this, parse(arg));
					if (o == null) return 403;
					res.add(eetx(o));
					return 200;
				}
				case "CTEXT":
					res.add(ctext(arg == null ? "" : arg));
					return 200;
				case "CTABLE":
					for (String[] c : ctable) res.add(String.join("\t", c));
					return 200;
				case "CACERTSIGN": {
					String cert = ca.signRequest(atoi(args[0], 0), arg);
					if (cert == null) return 403;
					cert = cert.trim().replaceAll("\\s*\n", " ");
					storeCertificate(this, atoi(args[0], 0), cert);
					res.add(cert);
					return 200;
				}
				}
			}
			return 400;
		}
	}
}
