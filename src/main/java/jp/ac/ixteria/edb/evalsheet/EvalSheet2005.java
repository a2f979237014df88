/*
 * Runs a Swing window for one person's yearly evaluation sheet, whose content is the fixed
 * myCategories array of ESCategory objects, each built from section classes loaded by name. The
 * sheet round-trips through an XML file: makeEvalSheetXML and save write it, and parseEvalSheetXML
 * and load read it back into the same categories and personEID. The sheet can also be printed to
 * HTML or LaTeX through EdbPrint. The collector tools reuse this one instance for many files: each
 * XML file is parsed into the same categories, its values are recomputed with refreshValue, and
 * one CSV line or one LaTeX block is written, while the shared processed counter drives the
 * progress bar. Menus, the tab change listener and a drop target route user actions to the
 * selected category and section, and the modified flag feeds the window title and the close
 * prompt.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.gui.EdbAction;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbHelpViewer;
import jp.ac.ixteria.edb.gui.EdbMenu;
import jp.ac.ixteria.edb.gui.EdbProgress;
import jp.ac.ixteria.edb.gui.EdbWindow;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class EvalSheet2005 extends JFrame implements EdbWindow {

    /**
     * EvalSheet_dist_Howto is formed by appending a page name to this base; the help menu opens
     * Howto and Outline through EdbHelpViewer.
     */
    public static final String EvalSheet_dist_DIR = "http://cms.edb.example/dist/EDB/Java/EvalSheet";
    public static final String EvalSheet_dist_Howto = EvalSheet_dist_DIR + "/howto.html";
    public static final String EvalSheet_Outline = "http://www.univ.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/gyoseki.htm";
    public static final String EvalSheet_Attention = "http://www.univ.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4.ryu-iten.htm";

    /**
     * setFrameTitle writes the version into the title as literal text rather than reading this
     * constant, so changing one does not change the other.
     */
    public static final double EvalSheet_VERSION = 2.0;

    /**
     * When true, makeMainFrame shows a small setup progress frame while the category panes are
     * built, and closing the window ends the whole JVM through System.exit.
     */
    boolean standalone = false;

    /**
     * 一括処理(EvalSheet.setBatchProcessing)ではウィンドウを表示しない．
     */
    static boolean batchProcessing = false;

    /**
     * Every person lookup (tuple, phantom, name) and every EdbPrint instance goes through this
     * handle.
     */
    private EDB edb;
    EDB getEDB(){ return edb; }

    /**
     * The constructor replaces this default; the year is written into saved XML but never read
     * back from it, so a loaded sheet keeps the constructor's year.
     */
    private int thisYear = 2005; // Year!!
    /**
     * Zero means no person: titles then omit the caption, and the value still seeds default output
     * names such as 0.xml. A loaded file's Person element replaces it.
     */
    int personEID = 0; // Person
    int getPersonEID(){ return personEID; }
    int getThisYear(){ return thisYear; }

    /**
     * Last file opened, saved or successfully dropped; choosers use it as the default selection or
     * starting directory, and it stays null until one of those happens.
     */
    private File xmlFile = null;
    /**
     * Factory and builder are created lazily by getXMLBuilder and then shared by every parse and
     * every new document.
     */
    private DocumentBuilderFactory dbf;
    private DocumentBuilder parser;

    /**
     * getSelectedCategory and categorySelectActionClass treat tab i as myCategories[i], which
     * holds as long as makePane adds exactly one tab per category in array order.
     */
    JTabbedPane categoryTabbedPane;

    /**
     * colorCSel marks the selected category's total panel and colorSSel the selected section's
     * panel; unselected panels become white or yellow depending on isAvailable.
     */
    static final Color colorCSel = new Color(0.4f, 1.0f, 0.4f);
    static final Color colorSSel = new Color(0.7f, 1.0f, 0.7f);
    static final int TEXT_FIELD_WIDTH = 40;
    
    /**
     * Set only through setModified; save and load clear it, and askSave consults it before the
     * window may close.
     */
    private boolean sheetIsModified = false;

    /**
     * Batch walks compare this case-insensitively with the text after the last dot, and the save
     * dialogs append it when the chosen name has no dot at all.
     */
    static final String FILE_EXTENSION = "xml";

    /**
     * The factory is configured once, with external entities and external DTD loading turned off
     * before any builder exists; the builder is then cached and reused, so calls must stay on one
     * thread because a DocumentBuilder is not thread-safe. setFeature can throw for a parser that
     * lacks a feature, and callers only log that exception.
     */
    private DocumentBuilder getXMLBuilder()
	throws Exception {
	if (dbf == null) {
	    dbf = DocumentBuilderFactory.newInstance();
	    // sheet files must not pull in external entities or DTDs
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}
	// Namespace awareness affects only builders created afterwards, so with the cached parser only
	// the first call actually applies it.
	dbf.setNamespaceAware(true);
	if (parser == null) {
	    parser = dbf.newDocumentBuilder();
	}
	return parser;
    }

    /**
     * Scans only direct children and returns the first element whose node name matches, or null
     * once the sibling chain runs out; descendants deeper than one level are never examined.
     */
    static Node getElementNode(Element parent, String name) {
	Node n = null;
	for (n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
	    if (n.getNodeType() != Node.ELEMENT_NODE) continue;
	    if (n.getNodeName().equals(name)) break;
	}
	return n;
    }

    /**
     * Joins the data of direct TEXT_NODE children only, so CDATA sections and text inside nested
     * elements are skipped; for example, the text 12, a comment, then 34 yields "1234". A null
     * node or a node with no children yields "".
     */
    static String getNodeText(Node node) {
	if (node == null) return "";
	NodeList nl = node.getChildNodes();
	String text = "";
	if (nl == null) return text;
	// item(0) is null for a childless node, which ends the loop at once; after that the walk
	// follows sibling links.
	for (Node n = nl.item(0); n != null; n = n.getNextSibling()) {
	    if (n.getNodeType() == Node.TEXT_NODE) {
		text += ((Text)n).getData();
	    }
	}
	return text;
    }
	
    /**
     * Person and Year are written by makeEvalSheetXML; parseEvalSheetXML matches these names and
     * hands each Category element to ESCategory.parseXML.
     */
    static final String ES_EN_PERSON = "Person";
    static final String ES_EN_YEAR = "Year";
    static final String ES_EN_CATEGORY = "Category";
    static final String ES_EN_SECTION = "Section";
    static final String ES_EN_ITEM = "Item";
    static final String ES_EN_ID = "ID";


    /**
     * Builds a fresh document: an EvalSheet root holding a Person element, a Year element, then
     * one element per category from makeXML, in array order. Nothing in the sheet is changed.
     */
    public Document makeEvalSheetXML() {
	DocumentBuilder builder = null;
	try {
	    builder = getXMLBuilder();
	} catch (Exception ex) {
	    System.err.println(ex);
	}
	Document doc = builder.newDocument();
	Element root = doc.createElement("EvalSheet");
	doc.appendChild(root);
	{ // Person
	    Node person = doc.createElement(ES_EN_PERSON);
	    person.appendChild(doc.createTextNode(Integer.toString(personEID)));
	    root.appendChild(person);
	}
	{ // Year
	    Node year = doc.createElement(ES_EN_YEAR);
	    year.appendChild(doc.createTextNode(Integer.toString(thisYear)));
	    root.appendChild(year);
	}
	// Category order in the file follows myCategories, so reordering the array changes the order
	// of saved files.
	for (int i = 0; i < myCategories.length; ++i) {
	    Node cat = myCategories[i].makeXML(doc);
	    root.appendChild(cat);
	}
	return doc;
    }

    /**
     * Returns false only when parsing throws or the root is missing or not EvalSheet; these checks
     * run before the walk, so on false neither the categories nor personEID have been touched.
     * Otherwise every direct element child is dispatched and true is returned, even for an empty
     * root. This method does not reset the categories first; any clearing is left to
     * ESCategory.parseXML.
     */
    public boolean parseEvalSheetXML(File file) {
	DocumentBuilder builder = null;
	try {
	    builder = getXMLBuilder();
	} catch (Exception ex) {
	    System.err.println(ex);
	}
	Document doc = null;
	try {
	    // Both SAX and I/O failures land here; they are printed to stderr and reported to the
	    // caller only as false.
	    doc = builder.parse(file);
	} catch (Exception ex) {
	    System.err.println(ex);
	    return false;
	}
	Element root = doc.getDocumentElement();
	if (root == null) return false;
	if (!root.getTagName().equals("EvalSheet")) return false;
	for (Node child = root.getFirstChild();
	     child != null; child = child.getNextSibling()) {
	    if (child.getNodeType() != Node.ELEMENT_NODE) continue;
	    String tagname = ((Element)child).getTagName();
	    // The whole category array is passed in, so ESCategory.parseXML itself chooses which
	    // category receives the element.
	    if (tagname.equals(ES_EN_CATEGORY))
		ESCategory.parseXML(edb, myCategories, (Element)child);
	    else if (tagname.equals(ES_EN_PERSON)) {
		String text = getNodeText(child);
		try {
		    // getNodeText returns "" rather than null, so an empty or non-numeric Person, such as
		    // "abc", reaches parseInt, and the empty catch keeps the earlier personEID.
		    if (text != null) personEID = Integer.parseInt(text);
		} catch (NumberFormatException ex) {}
		// The returned phantom is discarded; the call is made only for its effect inside edb, and
		// only when the EID passes EDB.EIDisValid.
		if (EDB.EIDisValid(personEID)) {
		    edb.getPhantom(personEID); // UPDATE!!
		}
	    } else if (tagname.equals(ES_EN_YEAR)) {
		;
	    }
	}
	return true;
    }

    /**
     * Serialises a freshly built document as indented UTF-8 with standalone set to yes.
     * TransformerConfigurationException is a subclass of TransformerException, so a factory setup
     * failure also returns false.
     */
    public boolean save(File file) {
	Document doc = makeEvalSheetXML();
	try {
	    Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
	    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	    Source source = new DOMSource(doc);
	    Result output = new StreamResult(file);
	    transformer.transform(source, output);
	    // Runs only after transform succeeds, so a failed save leaves the Modified mark in the
	    // title.
	    setModified(false);
	} catch (TransformerException ex) {
	    System.err.println(ex);
	    return false;
	}
	return true;
    }

    /**
     * Shows progress messages and a wait cursor, parses, and on failure restores the cursor, shows
     * an alert and returns false. This method never records the file: procedureOpen sets xmlFile
     * before calling it, and dropLoad sets it only after success.
     */
    public boolean load(File file) {
	EdbGUI.clearAssistanceMessage();
	EdbGUI.showAssistanceMessage("ファイル ("+file+") を読み込んでいます．");
	EdbCursor.setWaitCursor(this);
	if (!parseEvalSheetXML(file)) {
	    EdbCursor.setNormalCursor(this);
	    EdbGUI.showAssistanceAlert("ファイルを正常に読み込めませんでした．");
	    return false;
	}
	// Panes are rebuilt from the parsed data before the flag is cleared, so the title ends without
	// the Modified mark.
	refreshMainFrame();
	EdbCursor.setNormalCursor(this);
	EdbGUI.showAssistanceMessage("読み込み終了．");
	setModified(false);
	return true;
    }

    /**
     * xmlFile is replaced only on success, so a bad drop keeps the previous default for later save
     * and open dialogs.
     */
    public boolean dropLoad(File file) {
	EdbCursor.setWaitCursor(this);
	boolean st = load(file);
	if (st) this.xmlFile = file;
	EdbCursor.setNormalCursor(this);
	return st;
    }

    /**
     * Writes a UTF-8 HTML page for the current person and then asks the platform to open it. The
     * method returns false only when the output stream cannot be opened; once the file is written
     * it returns true even if no viewer could be started.
     */
    public boolean printHTML(File file) {
	PrintStream otxt = null;
	try {
	    // The second argument turns on autoflush, so output reaches the file as it is printed;
	    // close below also releases the file.
	    otxt = new PrintStream(new FileOutputStream(file), true, "UTF-8");
	} catch (FileNotFoundException ex) {
	    System.err.println(ex);
	} catch (java.io.UnsupportedEncodingException ex) {
	    System.err.println(ex);
	}
	if (otxt == null) return false;
	EdbPrint ep = EdbPrint.getInstance(edb, "STANDARD", "HTML", otxt);
	// The print instance's EOI list is reset so that it holds only personEID before any output.
	ep.clearEOI();
	ep.addEOI(personEID);
	String title = "教員業績評価シート ("+thisYear+"年度)";
	if (personEID != 0) {
	    title += " --- "+edb.getTuple(personEID).makeCaption();
	}
	printHTMLHeader(ep, title, null);
	printHTMLBody(ep);
	printHTMLTailer(ep);
	otxt.close();
	boolean fail = false;
	// The "open" command is tried first; only if exec throws IOException is rundll32 with
	// FileProtocolHandler tried. exec returns without waiting for the viewer to finish.
	try {
	    Runtime.getRuntime().exec(new String[]{ "open", file.toString() });
	} catch (IOException ex) {
	    System.err.println(ex);
	    fail = true;
	}
	if (fail) {
	    try {
		Runtime.getRuntime().exec(new String[]{ "rundll32.exe", "url.dll,FileProtocolHandler", file.toString() });
	    } catch (IOException ex) {
		System.err.println(ex);
	    }
	}
	return true;
    }

    /**
     * HTMLの頭(題名の見出しまで)．css が null でなければそのスタイルシートを使う．
     */
    public static void printHTMLHeader(EdbPrint ep, String title, String css) {
	ep.puts("<html>\n");
	ep.puts("<head>\n");
	ep.puts("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n");
	// Fixed markup goes through puts, while the title goes through textPuts3 as the middle
	// argument, both in the title tag and in the h1 heading. The stylesheet link is added only
	// when css is non-null; printHTML passes null.
	ep.textPuts3("<title>", title, "</title>\n");
	if (css != null) ep.puts("<link rel=\"stylesheet\" type=\"text/css\" href=\""+css+"\">\n");
	ep.puts("</head>\n");
	ep.puts("<body>\n");
	ep.textPuts3("<h1>", title, "</h1>\n");
    }

    /**
     * Closes the body and html elements opened by printHTMLHeader, so the two calls must always be
     * paired.
     */
    public static void printHTMLTailer(EdbPrint ep) {
	ep.puts("</body>\n");
	ep.puts("</html>\n");
    }

    /**
     * 集計の表と各カテゴリのアイテム．
     */
    void printHTMLBody(EdbPrint ep) {
	// The summary table has a category column, a total column and ten section columns headed by
	// circled digits one to ten. Ten is the largest section count in myCategories (education and
	// management), so a category with six sections fills only the first six of those columns.
	ep.textPuts3("<h3>", "教員業績評価シート集計", "</h3>\n");
	//
	ep.puts("<table border=\"1\" width=\"90%\">\n");
	ep.puts("<tr>");
	ep.puts("<th>カテゴリ</th>");
	ep.puts("<th>合計</th>");
	ep.puts("<th>\u2460</th>");
	ep.puts("<th>\u2461</th>");
	ep.puts("<th>\u2462</th>");
	ep.puts("<th>\u2463</th>");
	ep.puts("<th>\u2464</th>");
	ep.puts("<th>\u2465</th>");
	ep.puts("<th>\u2466</th>");
	ep.puts("<th>\u2467</th>");
	ep.puts("<th>\u2468</th>");
	ep.puts("<th>\u2469</th>");
	ep.puts("</tr>\n");
	for (int c = 0; c < myCategories.length; ++c) {
	    ESCategory category = myCategories[c];
	    ep.puts("<tr>\n");
	    ep.textPuts3("<th align=\"left\">", category.name, "</th>\n");
	    // Rows for categories that are not summable carry only the name; summable rows add the
	    // total and then one cell per section.
	    if (category.isSummable()) {
		// Figures use EdbText.dtoa3g(1, …), the same call the CSV and LaTeX outputs use, so
		// printed totals match across formats.
		ep.textPuts3("<td align=\"right\">", ""+EdbText.dtoa3g(1, category.getTotal()), "</td>\n");
		for (int s = 0; s < category.sections.length; ++s) {
		    ep.textPuts3("<td align=\"right\">", ""+EdbText.dtoa3g(1, category.sections[s].getTotal()), "</td>\n");
		}
	    }
	    ep.puts("</tr>\n");
	}
	ep.puts("</table>\n");
	//
	for (int i = 0; i < myCategories.length; ++i) {
	    myCategories[i].printHTML(ep);
	}
    }

    /**
     * Uses the person's own name as the sheet name and lists no members.
     */
    public boolean printLaTeX(File file) {
	return printLaTeX(file, null, null);
    }

    /**
     * name はシートの名前(null なら本人の氏名)，members は組織のシートの構成員(無ければ null)．
     */
    public boolean printLaTeX(File file, String name, Set<EdbEID> members) {
	// Output is UTF-8; false is returned when the stream cannot be opened or EdbPrint has no TeX
	// printer. Unlike printHTML, this method neither resets the EOI list nor launches a viewer.
	PrintStream otxt = null;
	try {
	    otxt = new PrintStream(new FileOutputStream(file), true, "UTF-8");
	} catch (FileNotFoundException ex) {
	    System.err.println(ex);
	} catch (java.io.UnsupportedEncodingException ex) {
	    System.err.println(ex);
	}
	if (otxt == null) return false;
	EdbPrint ep = EdbPrint.getInstance(edb, "STANDARD", "TeX", otxt);
	if (ep == null) return false;
	// A null name falls back to the person record for personEID.
	if (name == null) name = edb.getPerson(personEID).getName();
	ep.textPuts3("\\begin{教員業績評価シート}{"+personEID+"}{", name, "}%\n");
	// Member lines follow the Set's own iteration order, and a member with no tuple gets an empty
	// caption rather than being skipped.
	if (members != null) {
	    for (EdbEID e : members) {
		EdbTuple tuple = edb.getTuple(e.get());
		ep.textPuts3("\\ESMember{"+e+"}{", tuple != null ? tuple.makeCaption() : "", "}%\n");
	    }
	}
	for (int i = 0; i < myCategories.length; ++i) {
	    myCategories[i].printLaTeX(ep);
	}
	// The closing line has no trailing newline, so the file ends right after the environment end.
	ep.puts("\\end{教員業績評価シート}");
	otxt.close();
	return true;
    }

    /**
     * Returns the text of the "@.title" field of the person's tuple, or "" when the tuple or the
     * field is missing.
     */
    public String personTitle(int eid) {
	String title = "";
	EdbTuple tuple = edb.getTuple(eid);
	if (tuple == null) return "";
	EdbTC tc = tuple.seek("@.title");
	if (tc == null) return "";
	return tc.toString();
    }

    /**
     * Returns the caption of the first affiliation datum that is atPresent and whose caption
     * passes EdbText.isValid. For example, with affiliations [past A, current B, current C] the
     * result is B's caption; with none current it is "".
     */
    public String personAffiliation(int eid) {
	String cap = "";
	EdbTuple tuple = edb.getTuple(eid);
	if (tuple == null) return "";
	EdbTC tc = tuple.seek("@.affiliation");
	if (tc == null) return "";
	Iterator iter = tc.getDatumIterator();
	while (iter != null && iter.hasNext()) {
	    EdbDatum datum = (EdbDatum)iter.next();
	    if (!datum.atPresent()) continue;
	    String s = datum.makeCaption();
	    if (EdbText.isValid(s)) {
		cap = s;
		break;
	    }
	}
	return cap;
    }

    /**
     * Counts files recursively whose text after the last dot equals .xml in any case: "a.XML"
     * counts, while "xml" (no dot) and "a.xml.bak" do not. An unreadable directory, where
     * listFiles gives null, adds 0. The result only sizes the progress bar before a batch walk.
     */
    int countProcessFiles(File file) {
	int count = 0;
	if (file.isDirectory()) {
	    File[] files = file.listFiles();
	    if (files != null) {
		for (int i = 0; i < files.length; ++i) {
		    count += countProcessFiles(files[i]);
		}
	    }
	} else {
	    String fn = file.getName();
	    int idx = fn.lastIndexOf('.');
	    if ((idx >= 0) && fn.substring(idx).equalsIgnoreCase("."+FILE_EXTENSION)) {
		++count;
	    }
	}
	return count;
    }

    /**
     * Walks the tree recursively. For each .xml file it parses the file into this sheet,
     * recomputes values and prints one tab-separated line: path, EID, name or "(no name)",
     * affiliation, title, then the totals of each summable category followed by its section
     * totals. A directory returns false only when it cannot be listed, and the results of its
     * children are ignored, so a file that fails to parse is logged and skipped without stopping
     * its siblings.
     */
    boolean csvSaveToFile(File file, PrintStream otxt, int level) {
	if (file.isDirectory()) {
	    File[] files = file.listFiles();
	    if (files == null) return false;
	    for (int i = 0; i < files.length; ++i) {
		csvSaveToFile(files[i], otxt, level+1);
	    }
	} else {
	    String line = "";
	    String fn = file.getName();
	    int idx = fn.lastIndexOf('.');
	    if ((idx >= 0) && fn.substring(idx).equalsIgnoreCase("."+FILE_EXTENSION)) {
		System.out.println(file);
		if (!parseEvalSheetXML(file)) {
		    System.err.println("Cannot parse data file: "+file);
		    return false;
		}
		// Values are recomputed after parsing and before any total is read, using refreshValue
		// because the per-file loop does not rebuild panes.
		refreshValue();
		//
		line = ""+file;
		line += "\t" + personEID;
		String name = "(no name)";
		EdbTuple tuple = edb.getTuple(personEID);
		if (tuple != null) {
		    name = tuple.makeCaption();
		}
		line += "\t" + name;
		line += "\t" + personAffiliation(personEID);
		line += "\t" + personTitle(personEID);
		// Uses the same isSummable test and loop order as the header in csvSave, so each value
		// lands under its own column.
		for (int c = 0; c < myCategories.length; ++c) {
		    ESCategory category = myCategories[c];
		    if (category.isSummable()) {
			line += "\t" + EdbText.dtoa3g(1, category.getTotal());
			for (int s = 0; s < category.sections.length; ++s) {
			    line += "\t" + EdbText.dtoa3g(1, category.sections[s].getTotal());
			}
		    }
		}
		otxt.println(line);
	    }
	    // Advances once for every regular file visited, whatever its extension; progress must
	    // already have been created by csvSave.
	    progress.setValue(++processed);
	}
	return true;
    }

    /**
     * Shared by csvSave, docSave and their recursive walkers; processed is reset to 0 at the start
     * of each batch.
     */
    EdbProgress progress;
    int processed = 0;
    /**
     * Opens the output in the given encoding, writes a header row, counts the inputs to size the
     * progress dialog, then walks each selected file or directory. Columns are separated by tabs.
     * The header is File, EID, Name, Affiliation, Title, then for each summable category its name
     * followed by the ID of each section, so a summable category with 10 sections adds 11 columns.
     */
    public boolean csvSave(File[] files, File file, String encoding) {
	PrintStream otxt = null;
	try {
	    otxt = new PrintStream(new FileOutputStream(file), true, encoding);
	} catch (FileNotFoundException ex) {
	    System.err.println(ex);
	} catch (java.io.UnsupportedEncodingException ex) {
	    System.err.println(ex);
	}
	if (otxt == null) return false;
	String line = "";
	line = "File";
	line += "\tEID";
	line += "\tName";
	line += "\tAffiliation";
	line += "\tTitle";
	for (int c = 0; c < myCategories.length; ++c) {
	    ESCategory category = myCategories[c];
	    if (category.isSummable()) {
		line += "\t" + category.name;
		for (int s = 0; s < category.sections.length; ++s) {
		    line += "\t" + category.sections[s].getID();
		}
	    }
	}
	otxt.println(line);
	
	EdbCursor.setWaitCursor(this);
	int nfiles = 0;
	processed = 0;
	for (int i = 0; i < files.length; ++i) {
	    nfiles += countProcessFiles(files[i]);
	}
	System.err.println("NumberOfFiles : "+nfiles);
	progress = new EdbProgress(this, "CSVに変換", nfiles);
	// Return values are not checked, so a failure in one selection does not stop the others.
	for (int i = 0; i < files.length; ++i) {
	    csvSaveToFile(files[i], otxt, 1);
	}
	progress.dispose();
	EdbCursor.setNormalCursor(this);

	otxt.close();
	// After the batch the sheet holds the last parsed file's data, and this redraws the window
	// with it; xmlFile and the modified flag are left unchanged.
	refreshMainFrame();
	return true;
    }

    /**
     * For each .xml file it parses the file, recomputes values, resets the EOI list to the file's
     * person, and writes one sheet environment whose arguments are EID, name, title, affiliation
     * and path. A summary of 評点 macros follows, then each category's LaTeX. Only directories at
     * level 1, meaning those selected directly, are wrapped in a 部局 environment named after the
     * directory; deeper directories are not wrapped.
     */
    boolean docSaveToFile(File file, EdbPrint ep, int level) {
	if (file.isDirectory()) {
	    File[] files = file.listFiles();
	    if (files == null) return false;
	    if (level == 1) {
		ep.textPuts3("\\begin{部局}{", file.getName(), "}%\n");
	    }
	    for (int i = 0; i < files.length; ++i) {
		docSaveToFile(files[i], ep, level+1);
	    }
	    if (level == 1) {
		ep.puts("\\end{部局}%\n\n");
	    }
	} else {
	    String fn = file.getName();
	    int idx = fn.lastIndexOf('.');
	    if ((idx >= 0) && fn.substring(idx).equalsIgnoreCase("."+FILE_EXTENSION)) {
		System.out.println(file);
		if (!parseEvalSheetXML(file)) {
		    System.err.println("Cannot parse data file: "+file);
		    return false;
		}
		refreshValue();
		ep.clearEOI();
		ep.addEOI(personEID);
		//
		String name = "(no name)";
		EdbTuple tuple = edb.getTuple(personEID);
		if (tuple != null) {
		    name = tuple.makeCaption();
		}
		ep.puts("\\begin{教員業績評価シート}");
		ep.textPuts3("{"+personEID+"}{", name, "}");
		ep.textPuts3("{", personTitle(personEID), "}");
		ep.textPuts3("{", personAffiliation(personEID), "}");
		ep.textPuts3("{", file.getPath(), "}%\n");
		//
		ep.puts("\\ESSummary{%\n");
		for (int c = 0; c < myCategories.length; ++c) {
		    ESCategory category = myCategories[c];
		    if (category.isSummable()) {
			// Score keys use array positions counted over all categories: the category total is
			// c+1, and its sections are c+1 and s+1 joined by a colon, so the third section of the
			// second category is keyed "2:3".
			ep.textPuts5("\\評点{", ""+(c+1), "}{", ""+EdbText.dtoa3g(1, category.getTotal()), "}%\n");
			for (int s = 0; s < category.sections.length; ++s) {
			    ep.textPuts5("\\評点{", (c+1)+":"+(s+1), "}{", ""+EdbText.dtoa3g(1, category.sections[s].getTotal()), "}%\n");
			}
		    }
		}
		ep.puts("}%\n");
		//
		for (int c = 0; c < myCategories.length; ++c) {
		    myCategories[c].printLaTeX(ep);
		}
		ep.puts("\\end{教員業績評価シート}%\n\n");
	    }
	    // Like the CSV walk, this advances for every regular file visited, not only the .xml ones.
	    progress.setValue(++processed);
	}
	return true;
    }

    /**
     * Same flow as csvSave but with no header, and all sheets go into one LaTeX stream opened
     * through EdbFile.openForPrint; false is returned when the file or the TeX printer cannot be
     * obtained.
     */
    public boolean docSave(File[] files, File file) {
	PrintStream otxt = null;
	try {
	    otxt = EdbFile.openForPrint(file);
	} catch (FileNotFoundException ex) {
	    System.err.println(ex);
	} catch (java.io.UnsupportedEncodingException ex) {
	    System.err.println(ex);
	}
	if (otxt == null) return false;
	EdbPrint ep = EdbPrint.getInstance(edb, "STANDARD", "TeX", otxt);
	if (ep == null) return false;
	
	EdbCursor.setWaitCursor(this);
	int nfiles = 0;
	processed = 0;
	for (int i = 0; i < files.length; ++i) {
	    nfiles += countProcessFiles(files[i]);
	}
	System.err.println("NumberOfFiles : "+nfiles);
	progress = new EdbProgress(this, "資料作成(LaTeX)", nfiles);
	for (int i = 0; i < files.length; ++i) {
	    docSaveToFile(files[i], ep, 1);
	}
	progress.dispose();
	EdbCursor.setNormalCursor(this);

	otxt.close();
	refreshMainFrame();
	return true;
    }

    /**
     * Wraps comp in a panel with a titled etched border; makeMainFrame later reaches this panel
     * through comp.getParent() to attach listeners and colours.
     */
    static JPanel makeTitledPanel(String title, JComponent comp) {
	JPanel p = new JPanel();
	p.setBorder(EdbGUI.createTitledEtchedBorder(title));
	p.add(comp);
	return p;
    }
    
    /**
     * Index-aligned with myCategories; entries for categories that are not summable stay null.
     */
    JTextField[] myCategoriesTotal;

    /**
     * Refreshes each category, then shows each summable category's total as String.valueOf(v), for
     * example "12.5" or "3.0", which is unformatted, unlike the dtoa3g output in prints and CSV.
     */
    public void refresh() {
	double total = 0;
	for (int i = 0; i < myCategories.length; ++i) {
	    ESCategory category = myCategories[i];
	    category.refresh();
	    double v = category.getTotal();
	    if (category.isSummable()) {
		myCategoriesTotal[i].setText(String.valueOf(v));
	    }
	    total += v;
	}
    }
    
    /**
     * Recomputes values only and touches no Swing pane, which is why the batch walkers call this
     * instead of refreshMainFrame.
     */
    private void refreshValue() {
	for (int i = 0; i < myCategories.length; ++i) {
	    myCategories[i].refreshValue();
	}
    }

    /**
     * Needs categoryTabbedPane from makeMainFrame. Each category rebuilds its pane and refreshes,
     * then refresh() refreshes every category again and updates the total fields before the frame
     * repaints.
     */
    private void refreshMainFrame() {
	for (int i = 0; i < myCategories.length; ++i) {
	    myCategories[i].refreshPane();
	    myCategories[i].refresh();
	}
	refresh();
	categoryTabbedPane.repaint();
	repaint();
    }

    /**
     * A click on a total field or on its titled panel selects the matching category tab and
     * rebuilds the section menu; both components are compared because makeMainFrame registers the
     * listener on each.
     */
    public class categoryTabbedMouseListener implements MouseListener {
	public void mouseClicked(MouseEvent e) {
	    Component co = e.getComponent();
	    for (int i = 0; i < myCategories.length; ++i) {
		if ((myCategoriesTotal[i] == co)
		    || (myCategoriesTotal[i].getParent() == co)) {
		    categoryTabbedPane.setSelectedIndex(i);
		    makeSectionMenu(myCategories[i]);
		    break;
		}
	    }
	}	    
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
    }

    /**
     * Builds a left column of titled, read-only total fields for the summable categories and, in
     * the centre, the category tabs, one pane per category added by makePane. The change listener
     * is registered before any tab exists, so it already fires while the first tab is added, which
     * is why myCategoriesTotal is filled above. In standalone mode a 256x64 progress frame is
     * centred: on a 1280-wide screen its x is (1280-256)/2 = 512.
     */
    private void makeMainFrame() {
	JPanel panel = new JPanel();
	Container box = Box.createVerticalBox();
	categoryTabbedMouseListener moLis = new categoryTabbedMouseListener();
	myCategoriesTotal = new JTextField[myCategories.length];
	for (int i = 0; i < myCategories.length; ++i) {
	    if (myCategories[i].isSummable()) {
		box.add(makeTitledPanel(myCategories[i].name, myCategoriesTotal[i] = new JTextField(6)));
		myCategoriesTotal[i].setEditable(false);
		myCategoriesTotal[i].setHorizontalAlignment(SwingConstants.RIGHT);
		myCategoriesTotal[i].setFont(EdbGUI.SMALL_FONT);
		myCategoriesTotal[i].addMouseListener(moLis);
		// The parent is the panel from makeTitledPanel, so clicks on its border area also reach
		// the listener.
		myCategoriesTotal[i].getParent().addMouseListener(moLis);
	    }
	}
	panel.add(box);
	//
	categoryTabbedPane = new JTabbedPane();
	categoryTabbedPane.addChangeListener(new tabbedChangeListener());
	categoryTabbedPane.setFont(EdbGUI.MENU_FONT);
	JFrame pbf = null;
	JProgressBar pb = null;
	if (standalone) {
	    pb = new JProgressBar(0, myCategories.length);
	    pbf = new JFrame();
	    pbf.getContentPane().add(pb);
	    Dimension screen = EdbGUI.getScreenSize();
	    pbf.setBounds((screen.width-256)/2,(screen.height-64)/2,256,64);
	    pbf.setTitle("Setup Progress");
	    pbf.setVisible(true);
	}
	for (int i = 0; i < myCategories.length; ++i) {
	    if (pb != null) pb.setValue(i);
	    myCategories[i].makePane(categoryTabbedPane);
	}
	if (pbf != null) {
	    pbf.dispose();
	}
	JPanel pane = new JPanel();
	pane.setLayout(new BorderLayout());
	pane.add(new JScrollPane(panel), BorderLayout.WEST);
	pane.add(categoryTabbedPane, BorderLayout.CENTER);
	getContentPane().add(pane);
	// The drop target covers the whole content panel, so a file dropped anywhere in the window
	// goes to XmlDropListener.
	dropTarget = new DropTarget(pane, new XmlDropListener());
    }
    DropTarget dropTarget;

    /**
     * Gives every section of every category one new item; the constructor calls this before
     * makeMainFrame, so a new sheet opens with one entry per section.
     */
    void makeDummyData() {
	for (int i = 0; i < myCategories.length; ++i) {
	    ESCategory category = myCategories[i];
	    for (int j = 0; j < category.sections.length; ++j) {
		category.sections[j].addNewItem();
	    }
	}
    }

    // Loads a section class by name; the results are cached in the static fields below
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    // The checked ClassNotFoundException becomes an unchecked NoClassDefFoundError with the
	    // original as its cause, so a missing section class fails the myCategories initializer and
	    // with it the construction of the sheet.
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
    }

    /**
     * Field initializers run before the constructor body, so the categories exist even in batch
     * mode, where the constructor returns early. There are seven categories, with 10, 6, 6, 10, 1,
     * 3 and 1 sections. Each class is looked up once and then reused from the static fields below
     * by later sheets.
     */
    ESCategory[] myCategories = {
	new ESCategory(this, true,
		       "(1)",
		       "教育",
		       new Class[]{
			   sectionEducation1Class == null ? sectionEducation1Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionEducation1") : sectionEducation1Class,
			   sectionEducation2Class == null ? sectionEducation2Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionEducation2") : sectionEducation2Class,
			   sectionEducation3Class == null ? sectionEducation3Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionEducation3") : sectionEducation3Class,
			   sectionEducation4Class == null ? sectionEducation4Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionEducation4") : sectionEducation4Class,
			   sectionEducation5Class == null ? sectionEducation5Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionEducation5") : sectionEducation5Class,
			   sectionEducation6Class == null ? sectionEducation6Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionEducation6") : sectionEducation6Class,
			   sectionEducation7Class == null ? sectionEducation7Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionEducation7") : sectionEducation7Class,
			   sectionEducation8Class == null ? sectionEducation8Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionEducation8") : sectionEducation8Class,
			   sectionEducation9Class == null ? sectionEducation9Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionEducation9") : sectionEducation9Class,
			   sectionEducation10Class == null ? sectionEducation10Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionEducation10") : sectionEducation10Class,
		       }),
	new ESCategory(this, true,
		       "(2)",
		       "研究",
		       new Class[]{
			   sectionResearch1Class == null ? sectionResearch1Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionResearch1") : sectionResearch1Class,
			   sectionResearch2Class == null ? sectionResearch2Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionResearch2") : sectionResearch2Class,
			   sectionResearch3Class == null ? sectionResearch3Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionResearch3") : sectionResearch3Class,
			   sectionResearch4Class == null ? sectionResearch4Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionResearch4") : sectionResearch4Class,
			   sectionResearch5Class == null ? sectionResearch5Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionResearch5") : sectionResearch5Class,
			   sectionResearch6Class == null ? sectionResearch6Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionResearch6") : sectionResearch6Class,
		       }),
	new ESCategory(this, true,
		       "(3)",
		       "社会貢献",
		       new Class[]{
			   sectionSocialContribution1Class == null ? sectionSocialContribution1Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionSocialContribution1") : sectionSocialContribution1Class,
			   sectionSocialContribution2Class == null ? sectionSocialContribution2Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionSocialContribution2") : sectionSocialContribution2Class,
			   sectionSocialContribution3Class == null ? sectionSocialContribution3Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionSocialContribution3") : sectionSocialContribution3Class,
			   sectionSocialContribution4Class == null ? sectionSocialContribution4Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionSocialContribution4") : sectionSocialContribution4Class,
			   sectionSocialContribution5Class == null ? sectionSocialContribution5Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionSocialContribution5") : sectionSocialContribution5Class,
			   sectionSocialContribution6Class == null ? sectionSocialContribution6Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionSocialContribution6") : sectionSocialContribution6Class,
		       }),
	new ESCategory(this, true,
		       "(4)",
		       "組織運営",
		       new Class[]{
			   sectionManagement1Class == null ? sectionManagement1Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionManagement1") : sectionManagement1Class,
			   sectionManagement2Class == null ? sectionManagement2Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionManagement2") : sectionManagement2Class,
			   sectionManagement3Class == null ? sectionManagement3Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionManagement3") : sectionManagement3Class,
			   sectionManagement4Class == null ? sectionManagement4Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionManagement4") : sectionManagement4Class,
			   sectionManagement5Class == null ? sectionManagement5Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionManagement5") : sectionManagement5Class,
			   sectionManagement6Class == null ? sectionManagement6Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionManagement6") : sectionManagement6Class,
			   sectionManagement7Class == null ? sectionManagement7Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionManagement7") : sectionManagement7Class,
			   sectionManagement8Class == null ? sectionManagement8Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionManagement8") : sectionManagement8Class,
			   sectionManagement9Class == null ? sectionManagement9Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionManagement9") : sectionManagement9Class,
			   sectionManagement10Class == null ? sectionManagement10Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionManagement10") : sectionManagement10Class,
		       }),
	new ESCategory(this, true,
		       "(5)",
		       "支援業務",
		       new Class[]{
			   sectionSupport1Class == null ? sectionSupport1Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionSupport1") : sectionSupport1Class,
		       }),
	new ESCategory(this, true,
		       "(6)",
		       "診療活動",
		       new Class[]{
			   sectionDiagnosis1Class == null ? sectionDiagnosis1Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionDiagnosis1") : sectionDiagnosis1Class,
			   sectionDiagnosis2Class == null ? sectionDiagnosis2Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionDiagnosis2") : sectionDiagnosis2Class,
			   sectionDiagnosis3Class == null ? sectionDiagnosis3Class = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionDiagnosis3") : sectionDiagnosis3Class,
		       }),
	new ESCategory(this, false,
		       "(A)",
		       "補足",
		       new Class[]{
			   sectionSupplementAClass == null ? sectionSupplementAClass = classForName("jp.ac.ixteria.edb.evalsheet.SectionItem$SectionSupplementA") : sectionSupplementAClass,
		       }),
    };

    /**
     * Null until the first sheet is constructed; these fields are filled without any
     * synchronisation.
     */
    static Class
	sectionEducation1Class,
	sectionEducation2Class,
	sectionEducation3Class,
	sectionEducation4Class,
	sectionEducation5Class,
	sectionEducation6Class,
	sectionEducation7Class,
	sectionEducation8Class,
	sectionEducation9Class,
	sectionEducation10Class;
    static Class
	sectionResearch1Class,
	sectionResearch2Class,
	sectionResearch3Class,
	sectionResearch4Class,
	sectionResearch5Class,
	sectionResearch6Class;
    static Class
	sectionSocialContribution1Class,
	sectionSocialContribution2Class,
	sectionSocialContribution3Class,
	sectionSocialContribution4Class,
	sectionSocialContribution5Class,
	sectionSocialContribution6Class;
    static Class
	sectionManagement1Class,
	sectionManagement2Class,
	sectionManagement3Class,
	sectionManagement4Class,
	sectionManagement5Class,
	sectionManagement6Class,
	sectionManagement7Class,
	sectionManagement8Class,
	sectionManagement9Class,
	sectionManagement10Class;
    static Class
	sectionSupport1Class;
    static Class
	sectionDiagnosis1Class,
	sectionDiagnosis2Class,
	sectionDiagnosis3Class;
    static Class
	sectionSupplementAClass;

    /**
     * The title is esTitle plus " (Modified)" when m is true, so setFrameTitle must run first for
     * the base text to be correct.
     */
    void setModified(boolean m) {
	sheetIsModified = m;
	setTitle(esTitle+(sheetIsModified?" (Modified)":""));
    }

    private String esTitle = "";

    /**
     * The base title carries the year and, when personEID is not 0, the caption, the EID in
     * parentheses, the affiliation and the job title separated by " / ". openEvalSheet calls this
     * again after loading because the file may have changed personEID.
     */
    private void setFrameTitle() {
	esTitle = "教員業績評価シート (Ver.2.0) ("+thisYear+"年度版)";
	if (personEID != 0) {
	    esTitle += " --- "+edb.getTuple(personEID).makeCaption();
	    esTitle += "("+personEID+")";
	    esTitle += " / "+personAffiliation(personEID);
	    esTitle += " / "+personTitle(personEID);
	}
	setTitle(esTitle);
    }

    /**
     * Stores the arguments and, in batch mode, returns before any window work, leaving the menus,
     * tabs and total fields null. Otherwise the window is shown first and then filled: menus,
     * dummy items, main frame, the import item's state and a first refresh; validate at the end
     * lays out what was added after setVisible.
     */
    public EvalSheet2005(EDB ec, int year, int person, boolean sa) {
	super("");
	edb = ec;
	thisYear = year;
	personEID = person;
	standalone = sa;
	// 一括処理ではウィンドウを作らない(シートの中身は EvalSheet が作る)
	if (batchProcessing) return;
	JFrame myframe = this;
	Container content = myframe.getContentPane();

	EdbCursor.setWaitCursor(this);
	setFrameTitle();
	setBounds(EdbGUI.getPreferredBounds(1024, 768));
	setBackground(Color.WHITE);
	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	setVisible(true);

	addMenus();
	// sectionMenu exists only after addMenus, so this call must stay below it.
	makeSectionMenu(myCategories[0]);
	setJMenuBar(mainMenuBar);

	makeDummyData();
	makeMainFrame();
	{
	    ESSection section = getSelectedSection();
	    // The import item is enabled only when the initially selected section reports
	    // importItemCheck as true.
	    if (section != null) miEdbImport.setEnabled(section.importItemCheck());
	}
	refresh();

	EdbGUI.makeAssistance();

	validate();
	EdbCursor.setNormalCursor(this);
    }

    /**
     * While a file list is dragged over the window, the category tabs turn light grey; the colour
     * is cleared on exit and on drop.
     */
    public class XmlDropListener implements DropTargetListener {
	public void dragEnter(DropTargetDragEvent dtde) {
	    if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
		categoryTabbedPane.setBackground(Color.LIGHT_GRAY);
	    }
	}
	public void dragExit(DropTargetEvent dte) {
	    categoryTabbedPane.setBackground(null);
	}
	public void dragOver(DropTargetDragEvent dtde) {}
	public void dropActionChanged(DropTargetDragEvent dtde) {}
	public void drop(DropTargetDropEvent dtde) {
	    categoryTabbedPane.setBackground(null);
	    try {
		Transferable tr = dtde.getTransferable();
		DataFlavor[] flavors = tr.getTransferDataFlavors();
		for (int i = 0; i < flavors.length; i++) {
		    if (flavors[i].isFlavorJavaFileListType()) {
			dtde.acceptDrop(DnDConstants.ACTION_COPY);
			List list = (List)tr.getTransferData(flavors[i]);
			// Only the first dropped file is loaded and any others are ignored; the drop is
			// completed as successful even when load returns false.
			if (list.size() > 0) dropLoad((File)list.get(0));
			dtde.dropComplete(true);
			return;
		    }
		}
		// Reached only when no offered flavor is a Java file list; that drop is rejected.
		System.out.println("Drop failed: "+dtde);
		dtde.rejectDrop();
	    } catch (java.awt.datatransfer.UnsupportedFlavorException ex) {
		ex.printStackTrace();
		dtde.rejectDrop();
	    } catch (InvalidDnDOperationException ex) {
		ex.printStackTrace();
		dtde.rejectDrop();
	    } catch (java.io.IOException ex) {
		ex.printStackTrace();
		dtde.rejectDrop();
	    }
	}
    }

    /**
     * On every category change this recolours the total panels: the selected one gets colorCSel
     * and the rest white or yellow according to isAvailable. It then rebuilds the section menu,
     * recolours the section panels of the selected category in the same way, and sets the import
     * item from the selected section.
     */
    public class tabbedChangeListener implements ChangeListener {
	public void stateChanged(ChangeEvent e) {
	    // Guards against events fired before the category array is available.
	    if (myCategories != null) {
		ESCategory category = getSelectedCategory();
		for (int i = 0; i < myCategories.length; ++i) {
		    if (myCategories[i] == category) {
			if (myCategories[i].isSummable()) {
			    myCategoriesTotal[i].getParent().setBackground(colorCSel);
			}
			makeSectionMenu(myCategories[i]);
		    } else {
			if (myCategories[i].isSummable()) {
			    myCategoriesTotal[i].getParent().setBackground(myCategories[i].isAvailable() ? Color.WHITE : Color.YELLOW);
			}
		    }
		}
		// secText is index-aligned with sections inside ESCategory, so both arrays are indexed by
		// the same i.
		if ((category != null) && (category.sections != null)) {
		    ESSection section = getSelectedSection();
		    for (int i = 0; i < category.sections.length; ++i) {
			if (category.sections[i] == section) {
			    category.secText[i].getParent().setBackground(colorSSel);
			} else {
			    category.secText[i].getParent().setBackground(category.sections[i].isAvailable() ? Color.WHITE : Color.YELLOW);
			}
		    }
		    if (section != null) miEdbImport.setEnabled(section.importItemCheck());
		}
	    }
	}
    }

    private JMenuBar mainMenuBar = new JMenuBar();
    protected JMenu
	fileMenu,
	editMenu,
	categoryMenu,
	sectionMenu,
	itemMenu,
	tableMenu,
	helpMenu;
    
    /**
     * Its enabled state follows the selected section's importItemCheck, updated at construction
     * and on each category change.
     */
    JMenuItem miEdbImport;

    JMenuItem makeMenuItem(Action act) {
	JMenuItem mi = new JMenuItem(act);
	mi.setFont(EdbGUI.MENU_FONT);
	return mi;
    }

    /**
     * Empties the section menu and adds one item per section of the given category; each item
     * selects that section's tab inside the category's own tabbed pane.
     */
    public void makeSectionMenu(ESCategory category) {
	sectionMenu.removeAll();
	for (int i = 0; i < category.sections.length; ++i) {
	    JMenuItem mi = new JMenuItem(new sectionSelectActionClass(category.sections[i].getTitle(), category, i));
	    sectionMenu.add(mi);
	    mi.setFont(EdbGUI.MENU_FONT);
	}
    }

    /**
     * Builds the menu bar: file operations and collector tools, one item per category, a section
     * menu filled later by makeSectionMenu, item commands routed through itemActionClass, and the
     * table and help menus from EdbMenu.
     */
    public void addMenus() {
	mainMenuBar.setFont(EdbGUI.MENU_FONT);
	    
	fileMenu = new JMenu("ファイル"); fileMenu.setFont(EdbGUI.MENUBAR_FONT);
	fileMenu.add(new EdbMenu.Item("新規作成", EdbMenu.getShortcutKeyStroke(KeyEvent.VK_N), new ActionListener() {
	    public void actionPerformed(ActionEvent ae){
	    }}, false));
	fileMenu.add(new EdbMenu.Item("開く (提出用テキストファイル)", EdbMenu.getShortcutKeyStroke(KeyEvent.VK_O), new ActionListener() {
	    public void actionPerformed(ActionEvent ae){
		procedureOpen();
	    }}, true));
	fileMenu.add(new EdbMenu.Item("閉じる", EdbMenu.getShortcutKeyStroke(KeyEvent.VK_W), new ActionListener() {
	    public void actionPerformed(ActionEvent ae){
		edbWindowClose(false);
	    }}, true));
	fileMenu.add(new EdbMenu.Item("保存 (提出用テキストファイル)", EdbMenu.getShortcutKeyStroke(KeyEvent.VK_S), new ActionListener() {
	    public void actionPerformed(ActionEvent ae){
		// Plain Save also opens a dialog; the false flag only stops the dialog from starting in
		// xmlFile's directory.
		saveProcedure(false);
	    }}, true));
	fileMenu.add(new EdbMenu.Item("名前をつけて保存 (提出用テキストファイル)...", new ActionListener() {
	    public void actionPerformed(ActionEvent ae){
		saveProcedure(true);
	    }}, true));
	fileMenu.addSeparator();
	fileMenu.add(new EdbMenu.Item("プリント出力(HTML)...", new ActionListener() {
	    public void actionPerformed(ActionEvent ae){
		procedurePrintHTML();
	    }}));
	fileMenu.add(new EdbMenu.Item("プリント出力(LaTeX)...", new ActionListener() {
	    public void actionPerformed(ActionEvent ae){
		procedurePrintLaTeX();
	    }}));
	fileMenu.addSeparator();
	fileMenu.add(new EdbMenu.Item("[以下は集計者用]"));
	fileMenu.add(new EdbMenu.Item("CSVに変換(集計用; UTF-8)...", new ActionListener() {
	    public void actionPerformed(ActionEvent ae){
		procedureCSV("UTF-8");
	    }}));
	fileMenu.add(new EdbMenu.Item("CSVに変換(集計用; Shift-JIS)...", new ActionListener() {
	    public void actionPerformed(ActionEvent ae){
		procedureCSV("Shift-JIS");
	    }}));
	fileMenu.add(new EdbMenu.Item("資料作成(LaTeX)...", new ActionListener() {
	    public void actionPerformed(ActionEvent ae){
		procedureDoc();
	    }}));
	mainMenuBar.add(fileMenu);

	categoryMenu = new JMenu("カテゴリ"); categoryMenu.setFont(EdbGUI.MENUBAR_FONT);
	for (int i = 0; i < myCategories.length; ++i) {
	    JMenuItem mi = new JMenuItem(new categorySelectActionClass(myCategories[i].name, i));
	    categoryMenu.add(mi);
	    mi.setFont(EdbGUI.MENU_FONT);
	}
	mainMenuBar.add(categoryMenu);

	sectionMenu = new JMenu("セクション"); sectionMenu.setFont(EdbGUI.MENUBAR_FONT);
	mainMenuBar.add(sectionMenu);

	itemMenu = new JMenu("アイテム"); itemMenu.setFont(EdbGUI.MENUBAR_FONT);
	JMenuItem mi;
	itemMenu.add(mi = makeMenuItem(new itemActionClass("新規アイテムを追加", "ADD")));
	itemMenu.add(mi = makeMenuItem(new itemActionClass("空アイテムを掃除", "SWEEP")));
	itemMenu.addSeparator();
	itemMenu.add(mi = makeMenuItem(new itemActionClass("全てのアイテムを削除", "CLEAR")));
	itemMenu.addSeparator();
	// Kept in a field so the selection listeners can enable or disable it.
	itemMenu.add(miEdbImport  = makeMenuItem(new itemActionClass("EDBからインポート", "IMPORT")));
	mainMenuBar.add(itemMenu);

	mainMenuBar.add(new EdbMenu.TableMenu(edb));

	mainMenuBar.add(new EdbMenu.HelpMenu(edb, new EdbAction[]{
	    null,
	    new EdbHelpViewer.Action(edb, "入力方法について...", EvalSheet_dist_Howto),
	    new EdbHelpViewer.Action(edb, "教員業績評価実施要領など...", EvalSheet_Outline),
	}));
    }

    /**
     * Any dialog result other than cancel goes on to load; xmlFile is replaced before load runs,
     * so it keeps the chosen file even if loading fails.
     */
    private void procedureOpen() {
	JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
	chooser.setDialogTitle("業績評価シートファイルを開く");
	if (xmlFile != null) chooser.setSelectedFile(xmlFile);
	int result = chooser.showOpenDialog(this);
	if (result == JFileChooser.CANCEL_OPTION) return;
	try {
	    xmlFile = chooser.getSelectedFile();
	    load(xmlFile);
	} catch (Exception ex) {
	    System.err.println(ex);
	}
    }
    
    /**
     * Returns save's result, or false on cancel or exception. A name without a dot gets .xml
     * appended: "report" becomes "report.xml", while "report.v2" is kept as it is.
     */
    boolean saveProcedure(boolean as) {
	JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
	if (xmlFile == null) {
	    // The default is a bare relative name such as 123.xml, whose getParent() is null, so the
	    // directory line below is skipped until a real path is chosen.
	    xmlFile = new File(String.valueOf(personEID)+"."+FILE_EXTENSION);
	}
	if (as && xmlFile.getParent() != null) chooser.setCurrentDirectory(new File(xmlFile.getParent()));
	int result = chooser.showSaveDialog(this);
	if (result == JFileChooser.CANCEL_OPTION) return false;
	try {
	    xmlFile = chooser.getSelectedFile();
	    int i = xmlFile.getName().lastIndexOf('.');
	    if (i < 0) xmlFile = new File(xmlFile.getPath()+"."+FILE_EXTENSION);
	    System.out.println("Saving file to "+xmlFile);
	    return save(xmlFile);
	} catch (Exception ex) {
	    System.err.println(ex);
	}
	return false;
    }

    /**
     * Preselects personEID.html, starts in xmlFile's directory when known, and appends .html to a
     * name without a dot.
     */
    private void procedurePrintHTML() {
	JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
	File printFile = new File(String.valueOf(personEID)+".html");
	if (xmlFile != null) {
	    if (xmlFile.getParent() != null) chooser.setCurrentDirectory(new File(xmlFile.getParent()));
	}
	chooser.setSelectedFile(printFile);
	int result = chooser.showSaveDialog(this);
	if (result == JFileChooser.CANCEL_OPTION) return;
	try {
	    printFile = chooser.getSelectedFile();
	    int i = printFile.getName().lastIndexOf('.');
	    if (i < 0) printFile = new File(printFile.getPath()+".html");
	    System.out.println("print HTML to "+printFile);
	    printHTML(printFile);
	} catch (Exception ex) {
	    System.err.println(ex);
	}
    }

    /**
     * Same flow as the HTML print, with a personEID.tex default and .tex appended to a name
     * without a dot.
     */
    private void procedurePrintLaTeX() {
	JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
	File printFile = new File(String.valueOf(personEID)+".tex");
	if (xmlFile != null) {
	    if (xmlFile.getParent() != null) chooser.setCurrentDirectory(new File(xmlFile.getParent()));
	}
	chooser.setSelectedFile(printFile);
	int result = chooser.showSaveDialog(this);
	if (result == JFileChooser.CANCEL_OPTION) return;
	try {
	    printFile = chooser.getSelectedFile();
	    int i = printFile.getName().lastIndexOf('.');
	    if (i < 0) printFile = new File(printFile.getPath()+".tex");
	    System.out.println("print LaTeX to "+printFile);
	    printLaTeX(printFile);
	} catch (Exception ex) {
	    System.err.println(ex);
	}
    }

    /**
     * Two dialogs: first any number of files and directories as inputs, then the output file,
     * which gets .txt appended when its name has no dot. Cancelling either dialog or selecting no
     * inputs ends the procedure without writing anything.
     */
    private void procedureCSV(String encoding) {
	File[] files = null;
	File outputfile = null;
	JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
	if (xmlFile != null) chooser.setSelectedFile(xmlFile);
	chooser.setDialogTitle("データファイル (XML形式) --- 複数選択可");
	chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	chooser.setMultiSelectionEnabled(true);
	int result = chooser.showOpenDialog(this);
	if (result == JFileChooser.CANCEL_OPTION) return;
	try {
	    files = chooser.getSelectedFiles();
	} catch (Exception ex) {
	    System.err.println(ex);
	}
	if ((files == null) || (files.length == 0)) return;
	//
	chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
	if (outputfile == null) {
	    outputfile = new File(String.valueOf(personEID)+".txt");
	}
	chooser.setDialogTitle("出力先 (CSV形式)");
	if (xmlFile != null && xmlFile.getParent() != null) chooser.setCurrentDirectory(new File(xmlFile.getParent()));
	result = chooser.showSaveDialog(this);
	if (result == JFileChooser.CANCEL_OPTION) return;
	try {
	    outputfile = chooser.getSelectedFile();
	    int i = outputfile.getName().lastIndexOf('.');
	    if (i < 0) outputfile = new File(outputfile.getPath()+".txt");
	    System.out.println("Saving file to "+outputfile);
	} catch (Exception ex) {
	    System.err.println(ex);
	}
	if (outputfile == null) return;
	//
	csvSave(files, outputfile, encoding);
    }

    /**
     * Same two-dialog flow as procedureCSV, but a name without a dot gets .tex appended and the
     * inputs go to docSave.
     */
    private void procedureDoc() {
	File[] files = null;
	File outputfile = null;
	JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
	if (xmlFile != null) chooser.setSelectedFile(xmlFile);
	chooser.setDialogTitle("データファイル (XML形式) --- 複数選択可");
	chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	chooser.setMultiSelectionEnabled(true);
	int result = chooser.showOpenDialog(this);
	if (result == JFileChooser.CANCEL_OPTION) return;
	try {
	    files = chooser.getSelectedFiles();
	} catch (Exception ex) {
	    System.err.println(ex);
	}
	if ((files == null) || (files.length == 0)) return;
	//
	chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
	if (outputfile == null) {
	    outputfile = new File(String.valueOf(personEID)+".txt");
	}
	chooser.setDialogTitle("出力先 (CSV形式)");
	if (xmlFile != null && xmlFile.getParent() != null) chooser.setCurrentDirectory(new File(xmlFile.getParent()));
	result = chooser.showSaveDialog(this);
	if (result == JFileChooser.CANCEL_OPTION) return;
	try {
	    outputfile = chooser.getSelectedFile();
	    int i = outputfile.getName().lastIndexOf('.');
	    if (i < 0) outputfile = new File(outputfile.getPath()+".tex");
	    System.out.println("Saving file to "+outputfile);
	} catch (Exception ex) {
	    System.err.println(ex);
	}
	if (outputfile == null) return;
	//
	docSave(files, outputfile);
    }

    /**
     * Returns null when no tab is selected (index -1) or the index lies beyond the array.
     */
    private ESCategory getSelectedCategory() {
	int catIdx = categoryTabbedPane.getSelectedIndex();
	if (catIdx < 0) return null;
	if (catIdx < myCategories.length) {
	    return myCategories[catIdx];
	}
	return null;
    }

    /**
     * Uses the selected category's inner tabbed pane; returns null when no category or no valid
     * section index is selected.
     */
    private ESSection getSelectedSection() {
	ESCategory category = getSelectedCategory();
	if (category == null) return null;
	int secIdx = category.tabbedPane.getSelectedIndex();
	if ((secIdx >= 0) && (secIdx < category.sections.length)) {
	    return category.sections[secIdx];
	}
	return null;
    }

    public class sectionSelectActionClass extends AbstractAction {
	ESCategory category;
	int secIdx;
	public sectionSelectActionClass(String t, ESCategory c, int i){
	    super(t);
	    category = c;
	    secIdx = i;
	}
	public void actionPerformed(ActionEvent e) {
	    category.tabbedPane.setSelectedIndex(secIdx);
	}
    }

    /**
     * Also rebuilds the section menu here, which repeats the work of the change listener when the
     * tab actually changes.
     */
    public class categorySelectActionClass extends AbstractAction {
	int catIdx;
	public categorySelectActionClass(String t, int i) {
	    super(t);
	    catIdx = i;
	}
	public void actionPerformed(ActionEvent e) {
	    categoryTabbedPane.setSelectedIndex(catIdx);
	    if (catIdx < myCategories.length) {
		makeSectionMenu(myCategories[catIdx]);
	    }
	}
    }

    /**
     * The command string chosen in addMenus selects the section operation; an unknown command does
     * nothing to the section but still refreshes and repaints.
     */
    public class itemActionClass extends AbstractAction {
	String command;
	public itemActionClass(String t, String cmd){
	    super(t);
	    command = cmd;
	}
	public void actionPerformed(ActionEvent e){
	    ESSection section = getSelectedSection();
	    if (section == null) return;
	    if (command.equals("ADD")) {
		section.addNewItem();
	    } else if (command.equals("SWEEP")) {
		section.sweepEmptyItem();
	    } else if (command.equals("CLEAR")) {
		section.clearItem();
	    } else if (command.equals("IMPORT")) {
		section.importItem();
	    }
	    // Only the affected section's pane is rebuilt, after which the whole category tab area is
	    // repainted.
	    section.refreshPane();
	    categoryTabbedPane.repaint();
	}
    }

    /**
     * Returns true when nothing changed or the user answers No, false on Cancel or a closed
     * dialog, and for Yes the result of a Save As dialog.
     */
    boolean askSave() {
	if (sheetIsModified) {
	    int result = JOptionPane.showConfirmDialog(this, 
						       "編集中のデータは修正されています．\n" +
						       "修正内容をファイルに保存しますか?",
						       "編集終了",
						       JOptionPane.YES_NO_CANCEL_OPTION);
	    switch (result) {
	    case JOptionPane.YES_OPTION:
		return saveProcedure(true);
	    case JOptionPane.CANCEL_OPTION:
	    case JOptionPane.CLOSED_OPTION:
		return false;
	    }
	}
	return true;
    }
    
    public void processWindowEvent(WindowEvent ev) {
	switch (ev.getID()) {
	case WindowEvent.WINDOW_CLOSING:
	    // askSave returns false on Cancel or a closed dialog, and also when the user chose Yes but
	    // the save dialog was cancelled or the save failed.
	    if (!askSave()) return;
	// WINDOW_CLOSING falls through to this case once askSave agrees, so a standalone sheet exits
	// at once; otherwise super runs and the DISPOSE_ON_CLOSE setting closes the window.
	case WindowEvent.WINDOW_CLOSED:
	    if (standalone) System.exit(0);
	    break;
	}

	super.processWindowEvent(ev);
    }

    public String edbWindowGetTitle() {
	return getTitle();
    }

    /**
     * No redraw work is done here; the sheet repaints itself through refreshMainFrame.
     */
    public void edbWindowRedraw() {}
	    
    public void edbWindowSetVisible(boolean v) {
	setVisible(v);
    }

    /**
     * force skips the save prompt; otherwise a false from askSave keeps the window open.
     */
    public boolean edbWindowClose(boolean force) {
	if (!force && !askSave()) return false;
	dispose();
	return true;
    }
    
    /**
     * The constructor shows the window itself, so the new instance needs no further call.
     */
    public static void newEvalSheet(EDB edb, int year, int eid) {
	EvalSheet2005 es = new EvalSheet2005(edb, year, eid, false);
    }
    
    /**
     * A sheet with person 0 is built and shown before loading; on failure it is disposed. The
     * title is rebuilt afterwards because the loaded file supplies personEID.
     */
    public static void openEvalSheet(EDB edb, int year) {
	JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
	chooser.setDialogTitle("業績評価シートファイルを開く");
	int result = chooser.showOpenDialog(null);
	if (result == JFileChooser.CANCEL_OPTION) return;
	try {
	    EvalSheet2005 es = new EvalSheet2005(edb, year, 0, false);
	    if (!es.load(chooser.getSelectedFile())) {
		es.dispose();
	    }
	    es.setFrameTitle();
	} catch (Exception ex) {
	    System.err.println(ex);
	}
    }
    
    public static void openEvalSheet(EDB edb, File file) {
	// The year is fixed at 2005 here regardless of the file, since loading never reads Year.
	EvalSheet2005 es = new EvalSheet2005(edb, 2005, 0, false);
	if (!es.load(file)) {
	    es.dispose();
	}
	es.setFrameTitle();
    }
}
