/*
 * Implements a Swing panel that gathers pasted, dropped or loaded content into a list of labels,
 * where each label wraps a string, image, certificate, date, entity reference or new tuple.
 * Content arrives through the panel drop listener, the paste popup item, addMessage or the
 * constructor body. It is split into lines or parsed by file extension, then routed through
 * add_string, add_object or add_fileobject to become a myLabel. Labels can be dragged out as
 * Transferables, edited in place by swapping them with a labelEditor, split, or converted between
 * EID references and numbers. When an EDB handle is present, two background threads fill the
 * table-caption lists and organization suffix patterns that header detection, the registration
 * menu and name matching read. Any change to the children should be followed by refresh so label
 * widths and the preferred size follow the viewport.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TooManyListenersException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCKEncoding;
import jp.ac.ixteria.edb.EdbCSV;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbExcel;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbMisc;
import jp.ac.ixteria.edb.EdbPKI;
import jp.ac.ixteria.edb.EdbRTF;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;

import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Listens to its own mouse events so a right-click on empty panel space opens the panel popup. Its
 * children are myLabel instances, or a labelEditor while one of them is being edited.
 */
public class EdbCopyPanel extends JPanel implements MouseListener {
    /**
     * Used only to size the placeholder message table in init_labels when no body is given.
     */
    private static final int WIDTH = 384;
    /**
     * Each character here is offered as a split separator by makeSplitMenu when the label text
     * contains it: tab, comma, semicolon, colon, pipe, slash and several escaped characters.
     */
    private static final String SPLIT_PATTERN = "\t,;:|/\u3001\u30fb\u3002\uff0c\uff0e\uff1a\uff1b\uff0f";
    /**
     * Entity kinds that findMatch searches with the whole label text; makeNameMenu formats person
     * and city candidates with extra info.
     */
    private static final String[] matchXN = {"person","organization","city"};
    private static final Color tupleColor = new Color(187,85,51);
    private static final Color nameColor = new Color(0x00aa00);
    /**
     * Static, so it is shared by every panel; collect_orgattrs replaces it with a fresh list and
     * then fills it. It holds short captions of organization-attribute entries, and findMatch
     * treats text ending with any of them as an organization name. It stays null until the first
     * fill, which findMatch tolerates.
     */
    private static ArrayList ORGS_PATTERN;

    private EDB edb;
    /**
     * Regular tables of the database; collect_tables copies their EIDs and captions into the two
     * parallel lists below.
     */
    private EdbCatalogue ca_table;
    /**
     * Index i here pairs with index i of ca_tablecap. Both lists are appended on a background
     * thread, so readers check i against the caption list size in case it is one entry behind.
     */
    private ArrayList ca_tableeid = new ArrayList();
    private ArrayList ca_tablecap = new ArrayList();
    private String title = "";
    private String body = "";
    /**
     * Text of the last label that offered only the string flavor; LabelDropListener ignores a drag
     * entering the label it started from.
     */
    private String dragString = "";
    private Container pane;
    /**
     * Insets of the outer pane, captured once in initialize and subtracted by getWidth and
     * init_labels.
     */
    private Insets insets;
    private JPanel panel;
    private JScrollBar sbh;
    private JScrollBar sbv;
    private JScrollPane jsp;
    private TitledBorder tb;
    private DropTarget target = new DropTarget();
    /**
     * Viewport or panel width minus 32, recomputed by setWidth; each label compares its own width
     * against it to decide whether to wrap.
     */
    private int labelWidth = 0;
    /**
     * Null means the background is inherited; it is reapplied after drag highlighting and on every
     * refresh.
     */
    private Color bgColor = null;
    /**
     * Load stage: 0 while the placeholder is built, 1 once it is shown, 2 or 3 once real content
     * exists. Each label snapshots it into myState, and labels created at stage 0 are inert (no
     * drag, drop, edit or double-click). The first label created at stage 1 clears the
     * placeholder.
     */
    private int loaded = 0;
    /**
     * Set by setScroll; when true, add_object and add_fileobject scroll to the bottom-left after
     * adding.
     */
    private boolean scroll = false;

    // cached representation classes for the DataFlavors
    static Class urlClass;
    static Class edbDateClass;
    static Class edbTupleClass;
    static Class edbEIDClass;
    static Class stringClass;
    static Class edbCatalogueClass;
    static Class datumObjectClass;
    static Class columnObjectClass;

    /**
     * Every constructor sets the layout before initialize, because initialize already adds the
     * placeholder or body labels. The pane must be non-null since its insets are read at once.
     */
    public EdbCopyPanel(Container pane) {
	super.setLayout(new FlowLayout());
	initialize(null,pane,"",null);
    }
    public EdbCopyPanel(Container pane, String body) {
	super.setLayout(new FlowLayout());
	initialize(null,pane,"",body);
    }
    public EdbCopyPanel(Container pane, String title, String body) {
	super.setLayout(new FlowLayout());
	initialize(null,pane,title,body);
    }
    /**
     * A nonzero cols gives a GridLayout with that many columns and as many rows as the children
     * need; zero keeps FlowLayout.
     */
    public EdbCopyPanel(Container pane, String body, int cols) {
	if (cols != 0)
	    super.setLayout(new GridLayout (0, cols));
	else
	    super.setLayout(new FlowLayout());
	initialize(null,pane,"",body);
    }
    public EdbCopyPanel(Container pane, String title, String body, int cols) {
	if (cols != 0)
	    super.setLayout(new GridLayout (0, cols));
	else
	    super.setLayout(new FlowLayout());
	initialize(null,pane,title,body);
    }
    public EdbCopyPanel(EDB edb, Container pane) {
	super.setLayout(new FlowLayout());
	initialize(edb, pane,"",null);
    }
    public EdbCopyPanel(EDB edb, Container pane, String body) {
	super.setLayout(new FlowLayout());
	initialize(edb, pane,"",body);
    }
    public EdbCopyPanel(EDB edb, Container pane, String title, String body) {
	super.setLayout(new FlowLayout());
	initialize(edb, pane,title,body);
    }
    public EdbCopyPanel(EDB edb, Container pane, String body, int cols) {
	if (cols != 0)
	    super.setLayout(new FlowLayout());
	else
	    super.setLayout(new FlowLayout());
	initialize(edb, pane,"",body);
    }
    public EdbCopyPanel(EDB edb, Container pane, String title, String body, int cols) {
	if (cols != 0)
	    super.setLayout(new FlowLayout());
	else
	    super.setLayout(new FlowLayout());
	initialize(edb, pane,title,body);
    }

    /**
     * Treats CR and LF as line breaks; isVisible uses it to skip blank lines.
     */
    private boolean isReturnCode(char c) {
	return (c == '\r' || c == '\n');
    }
    /**
     * True as soon as one character is not a line break, Unicode space or control character. For
     * example "\t \n" gives false and " a" gives true; an empty string gives false.
     */
    private boolean isVisible(String s) {
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (!(isReturnCode(c) || Character.isSpaceChar(c) || Character.isISOControl(c)))
		return true;
	}
	return false;
    }
    /**
     * Replaces every Unicode space separator, such as no-break or full-width spaces, with an ASCII
     * space. Tabs are not space characters and stay as they are.
     */
    private String convertSpace(String str) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < str.length(); i++) {
	    char c = str.charAt(i);
	    if (Character.isSpaceChar(c)) sb.append(' ');
	    else sb.append(c);
	}
	return new String(sb);
    }

    private JMenuItem newMI(String name, ActionListener al) {
	return new EdbMenu.Item(name,al,true);
    }
    /**
     * Caption level 2 gives the short form and level 1 the long form; without a database both
     * return an empty string.
     */
    private String getShortCaption(int eid) {
	if (edb == null) return "";
	EdbCaption cap = edb.getCaption(eid,2);
	return cap.getMain();
    }
    private String getLongCaption(int eid) {
	if (edb == null) return "";
	EdbCaption cap = edb.getCaption(eid,1);
	return cap.getMain();
    }
    /**
     * getXN and getXNInfo are reached only from makeNameMenu, which returns early when edb is
     * null.
     */
    private String getXN(int eid) {
	EdbTuple tuple = edb.getTuple(eid);
	if (tuple == null) return "";
	return tuple.getXN();
    }
    private String getXNInfo(int eid, String xs) {
	EdbTuple tuple = edb.getTuple(eid);
	if (tuple == null) return null;
	return getTupleInfo(tuple,xs);
    }
    /**
     * Returns null when the tuple or the column path is missing and an empty string when the
     * column has no datum; otherwise it returns the caption of the first datum only.
     */
    private String getTupleInfo(EdbTuple tuple, String xs) {
	if (tuple == null) return null;
	EdbTC tc = tuple.seek(xs);
	if (tc == null) return null;
	EdbDatum datum = tc.getFirstDatum();
	if (datum == null) return "";
	return datum.makeCaption();
    }

    /**
     * Runs on a background thread started by initialize. It appends the EID before the caption for
     * each table, which is why readers guard the caption index.
     */
    private void collect_tables() {
	for (int t = 0; t < ca_table.size(); t++) {
	    int eid = ca_table.getEID(t);
	    ca_tableeid.add(new Integer(eid));
	    ca_tablecap.add(getShortCaption(eid));
	}
    }
    /**
     * Runs on a second background thread; because the new empty list is published before filling,
     * findMatch may see only part of the suffixes during startup.
     */
    private void collect_orgattrs() {
	if (edb == null) return;
	ORGS_PATTERN = new ArrayList();
	ArrayList list = edbWhois(edb,"","organizationattribute");
	Iterator iter = list.iterator();
	while (iter.hasNext()) {
	    Integer i = (Integer)iter.next();
	    ORGS_PATTERN.add(getShortCaption(i.intValue()));
	}
    }
    /**
     * With a valid name it adds a caption match and an OR clause on the name to the kind xn; with
     * an empty or invalid name it lists every entry of that kind. It returns EIDs as Integers in
     * catalogue order, and returns an empty list rather than null.
     */
    private ArrayList edbWhois(EDB edb, String name, String xn) {
	EdbCatalogue ca;
	if (EdbText.isValid(name)) ca = edb.egLook(xn + ".{ CAP~\"" + name + "\"}" + ".OR{" + name + "}");
	else ca = edb.egLook(xn);
	int size = ca.size();
	ArrayList list = new ArrayList();
	if (size == 0) return list;
	for (int i = 0; i < size; i++) 
	    list.add(new Integer(ca.getEID(i)));
	return list;
    }
    /**
     * Blocks until the image has loaded, failed or the wait was interrupted; the interrupt is
     * swallowed and the result is always true.
     */
    private boolean loadPicture(Image pic) {
	MediaTracker mt = new MediaTracker(new JLabel());
	mt.addImage(pic, 0);
	try {
	    mt.waitForID(0);
	} catch (InterruptedException ex) {
	}
	return true;
    }
    /**
     * Loads the image synchronously so width and height are known. If either is not positive, as
     * after a failed load, it returns an empty string. For example 640x480 with 12345 bytes gives
     * three lines: xsize = 640 [pixels], ysize = 480 [pixels], size = 12345 [bytes].
     */
    private String getImageInfo(Image pic, long size) {
	StringBuffer s = new StringBuffer();
	int xs = -1, ys = -1, cnt = 0;

	loadPicture(pic);

	xs = pic.getWidth(this);
	ys = pic.getHeight(this);
	
	if (xs > 0 && ys > 0) {
	    s.append("xsize = ");
	    s.append(xs);
	    s.append(" [pixels]\nysize = ");
	    s.append(ys);
	    s.append(" [pixels]\nsize = ");
	    s.append(size);
	    s.append(" [bytes]");
	}
	return s.toString();
    }
    /**
     * Compares the leading signature bytes of each supported image format, with a length check
     * before each index so short arrays fall through. Masking with 0xff lets signed bytes compare
     * against values above 127. Anything unmatched, including an empty array, is reported as
     * ".txt" and callers treat it as text.
     */
    private String pictureTypeExtension(byte[] body) {
	if (body.length > 2 && 
	    (body[0] & 0xff) == 0xff && 
	    (body[1] & 0xff) == 0xd8 &&
	    (body[2] & 0xff) == 0xff)  return ".jpg";
	if (body.length > 3 && 
	    (body[0] & 0xff) == 0x89 && 
	    body[1] == 0x50 &&
	    body[2] == 0x4e &&
	    body[3] == 0x47)  return ".png";
	if (body.length > 5 &&
	    (body[0] == 0x47 &&
	     body[1] == 0x49 &&
	     body[2] == 0x46 &&
	     body[3] == 0x38 &&
	     body[4] == 0x39 &&
	     body[5] == 0x61 ||
	     body[0] == 0x47 &&
	     body[1] == 0x49 &&
	     body[2] == 0x46 &&
	     body[3] == 0x38 &&
	     body[4] == 0x37 &&
	     body[5] == 0x61))  return ".gif";
	return ".txt";
    }
    
    /**
     * Splits the string into lines and adds one label per line; null or blank input adds nothing
     * because readString returns null and add_stringlist ignores null.
     */
    public void addMessage(String str) {
	add_stringlist(readString(str));
    }
    /**
     * Removes every child, including the placeholder and any open editor.
     */
    public void clearMessage() {
	panel.removeAll();
	refresh();
    }
	
    private boolean isPastable() {
	return (EdbText.isValid(EdbGUI.clipboardGetString()));
    }
    private String paste() {
	return EdbGUI.clipboardGetString();
    }
	
    public void setColor(Color c) {
	bgColor = c;
	refresh();
    }
    /**
     * With a scroll pane, getWidth and setWidth measure the viewport, and resizing the viewport
     * triggers refresh so labels rewrap to the new width.
     */
    public void setScroll(JScrollPane sp) {
	scroll = true;
	jsp = sp;
	sbh = jsp.getHorizontalScrollBar();
	sbv = jsp.getVerticalScrollBar();
	
	jsp.getViewport().addComponentListener(new ComponentAdapter() {
	    public void componentShown(ComponentEvent evt) {}
		public void componentHidden(ComponentEvent evt) {}
		public void componentMoved(ComponentEvent evt) {}
		public void componentResized(ComponentEvent evt) {
		    refresh();
		}
	    });
    }

    /**
     * The panel is this object, so component counts refer to its own children. An empty panel
     * collapses to zero size; otherwise every myLabel gets labelWidth. Under a scroll pane the
     * preferred height reaches 16 pixels past the last child so it can be scrolled into view. For
     * example a 500-pixel viewport gives labelWidth 468 and preferred width 500, and a last child
     * at y 300 with height 40 gives height 356.
     */
    private void setWidth() {
	if (getComponentCount() <= 0) {
	    panel.setPreferredSize(new Dimension(0,0));
	    return;
	}
	labelWidth = (jsp != null)?jsp.getViewport().getWidth()-32:getWidth()-32;
	if (getComponentCount() == 0) return;
	for (int i = 0; i < getComponentCount(); i++) {
	    Component c = getComponent(i);
	    if (c instanceof myLabel) 
		((myLabel)c).setWidth(labelWidth);
	}
	if (getComponentCount() == 0) return;
	Component lastc = getComponent(getComponentCount()-1);
	if (jsp != null) {
	    int height = (int)(lastc.getY()+lastc.getHeight()+16);
	    panel.setPreferredSize(
			new Dimension(labelWidth+32,height));
	}
    }

    /**
     * Overrides the component width with the viewport or pane width minus the pane's horizontal
     * insets, clamped to at least 32. For example a pane 20 wide with insets 4 and 4 gives 12,
     * which becomes 32.
     */
    public int getWidth() {
	int w = ((jsp != null)?jsp.getViewport().getWidth():pane.getWidth()) - (insets.left + insets.right);
	if (w < 32) w = 32;
	return w;
    }

    /**
     * Insets must be read before getWidth and init_labels, and the drop target is attached before
     * any label exists. title must be non-null; the titled border is used only when it is
     * non-empty.
     */
    private void initialize(EDB edb, Container pane, String title, String body) {	
	this.edb = edb;
	panel = this;
	this.pane = pane;
	insets = pane.getInsets();
	this.title = title;
	if (!title.equals("")) {
	    tb = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title);
	    setBorder(tb);
	}

	labelWidth = getWidth();
	this.body = body;
	try {
	    target.addDropTargetListener(new PanelDropListener());
	} catch (TooManyListenersException e) {
	    e.printStackTrace();
	}
	panel.setDropTarget(target);
	panel.setBackground(bgColor);
	panel.addMouseListener(this);
	// Runs before the table-list threads start, so a constructor body's table headers find empty
	// caption lists and are not recognized as tables.
	init_labels();

	// Table captions and organization suffixes load in the background, so the registration menu,
	// header detection and name matching see partial lists until the threads finish.
	if (this.edb != null) {
	    ca_table = edb.getRegularTables();
	    Thread thread1 = new Thread() {
		    public void run() { collect_tables(); }
		};
	    thread1.start();
	    Thread thread2 = new Thread() {
		    public void run() { collect_orgattrs(); }
		};
	    thread2.start();
	}	
    }

    /**
     * Recomputes label widths first, then reapplies the background and revalidates the outer pane
     * so the layout picks up new sizes.
     */
    public void refresh() {
	setWidth();
	panel.setBackground(bgColor);
	panel.repaint();
	pane.validate();
	pane.repaint();
    }

    /**
     * The placeholder is built while loaded is 0, so it is inert; loaded then becomes 1, and the
     * first real label clears it. With a body, loaded jumps to 2 before the lines are added so
     * nothing is cleared, and ends at 3.
     */
    private void init_labels() {
	if (body == null) {
	    int w = WIDTH - (insets.left + insets.right);
	    add_string(
			   "<table width=\"" + 
			   w +
			   "\"><tr><td align=center><br><br>" +
			   "ここに文字列を追加することができます．<br>" + 
			   "(標準テキスト，リッチテキスト:RTF，Word 文書，<br>" +
			   "EXCEL ブック，CSV に対応)<br><br><br>" + 
			   "</td></tr>",true);
	}
	else {
	    loaded = 2;
	    add_stringlist(readString(body));
	}
	loaded ++;
    }
    /**
     * Reads the whole stream byte by byte into a list of Integers and then copies it into an
     * array. The wait cursor is shown meanwhile. Any failure restores the cursor, logs the error
     * and returns null.
     */
    private byte[] url2byte(URL url) {
	EdbCursor.setWaitCursor(this);
	ArrayList html = new ArrayList();
	try {
	    InputStream in = new BufferedInputStream(url.openStream());
	    int d;
	    while ((d = in.read()) != -1) html.add(new Integer(d));
	    in.close();
	}
	catch (Exception ex) {
	    EdbCursor.setNormalCursor(this);
	    System.err.println(ex);
	    return null;
	}
	byte[] b = new byte[html.size()];
	for (int i = 0; i < html.size(); i++) b[i] = (byte)((Integer)html.get(i)).intValue();
	EdbCursor.setNormalCursor(this);
	return b;
    }
    /**
     * Derives a temp-file prefix and suffix from the last path segment. For example
     * ".../photos/cat.jpeg" gives "cat", which is shorter than 5 and becomes "URLCachecat", with
     * suffix ".jpeg". A segment with no extension gets "URLCache" plus ".html" for text, or
     * "URLImage" plus the detected image extension. It returns null if the temp file cannot be
     * created.
     */
    private File url2file(URL url, String type) {
	File file = null;
	String path = url.getPath();
	String ext = "";
	if (path.lastIndexOf("/") > 0) path = path.substring(path.lastIndexOf("/")+1);
	if (path.lastIndexOf(".") > 0) {
	    ext = path.substring(path.lastIndexOf("."));
	    path = path.substring(0,path.lastIndexOf("."));
	}
	else {
	    if (type.equals(".txt")) {
		path = "URLCache";
		ext = ".html";
	    }
	    else {
		path = "URLImage";
		ext = type;
	    }
	}
	// File.createTempFile requires a prefix of at least three characters; short names are
	// lengthened and names over 64 characters are replaced.
	if (path.equals("") || path.length() < 5) path = "URLCache"+path;
	if (path.length() > 64) path = "URLCache";
	ext = ext.toLowerCase();
	try {
	    file = File.createTempFile(path+"-",ext);
	    file.deleteOnExit();
	} catch (IOException ex) {
	    System.err.println(ex);
	}
	return file;
    }
    /**
     * Localhost URLs are read as local files by path. Others are downloaded and classified by
     * signature: text is cached to a temp file and labelled with the URL itself as target, while
     * images get a size-info label with the Image as target. If writing the cache fails, the label
     * is added without a file path. The result is false only when the download failed, and the
     * drop handler then adds the URL as a plain object.
     */
    private boolean add_url(URL url) {
	if (url.getHost().equals("localhost")) return add_file(new File(url.getPath()));
	byte[] b = url2byte(url);
	if (b == null) return false;
	String type = pictureTypeExtension(b);
	if (type.equals(".txt")) {
	    try {
		File file = url2file(url,type);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(b);
		fos.close();
		add_fileobject(url.toString(),url,file.getPath());
	    } catch (IOException ex) {
		System.err.println(ex);
		add_object(url.toString(),url);
	    }
	}
	else {
	    Image pic = Toolkit.getDefaultToolkit().createImage(b);
	    try {
		File file = url2file(url,type);
		file.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(b);
		fos.close();
		add_fileobject(getImageInfo(pic,b.length),pic,file.getPath());
	    } catch (IOException ex) {
		System.err.println(ex);
		add_object(getImageInfo(pic,b.length),pic);
	    }
	}
	return true;
    }
    /**
     * Rejects empty files silently and files over 50000 bytes with a dialog. It then dispatches on
     * the text after the last dot in the whole path, lowercased. A path with no dot, or an
     * extension not listed, is read as plain text.
     */
    private boolean add_file(File file) {
	String filepath = file.getPath();
	int dot = filepath.lastIndexOf('.');
	String ext = (dot >= 0) ? filepath.substring(dot).toLowerCase() : "";
	if (file.length() == 0) return false;
	if (file.length() > 50000) {
	    JOptionPane.showMessageDialog(null,"ファイルサイズが大きすぎます．");
	    return false;
	}

	EdbCursor.setWaitCursor(this);
	// Spreadsheet rows are first checked for a table header, which turns them into tuple labels,
	// and then also added as plain text lines.
	if (ext.equals(".xls")) {
		ArrayList v = EdbExcel.parsetoarray(file);
		if (checkTableHeader((String)v.get(0)) > 0) 
			addTableList(v);
		add_stringlist(v);
	}
	else if (ext.equals(".csv"))
	    add_stringlist(readCSV(file));
	else if (ext.equals(".txt"))
	    add_stringlist(readFile(file));
	else if (ext.equals(".jpg") || ext.equals(".png") || ext.equals(".gif"))  {
	    Image pic = getToolkit().getImage(file.getPath());
	    add_fileobject(getImageInfo(pic,file.length()),pic,file.getPath());
	}
	else if (ext.equals(".crt") || ext.equals(".p12"))
	    add_certificate(file);
	else if (ext.equals(".xml") || ext.equals(".rdf"))
	    add_stringlist(readXML(file));
	else if (ext.equals(".html"))
	    add_stringlist(readHTML(file));
	else if (ext.equals(".rtf")) {
		ArrayList rtf = EdbRTF.readRTF(file);
		if (checkTableHeader((String)rtf.get(0)) > 0) {
		    addTableList(rtf);
		}
		add_stringlist(rtf);
	}
	else if (ext.equals(".doc")) {
		ArrayList xml = readXML(file);
		if (xml != null) {
	    	    if (checkTableHeader((String)xml.get(0)) > 0) {
		    	addTableList(xml);
	    	    }
	    	    add_stringlist(xml);
		} else {
		    ArrayList word = readWord(file);
		    if (word == null) {
	    	    	EdbCursor.setNormalCursor(this);
			JOptionPane.showMessageDialog(null,"対応しない"+ext+"フォーマットです．");
			return false;
		    }
	    	    if (checkTableHeader((String)word.get(0)) > 0) {
		    	addTableList(word);
	    	    }
	    	    add_stringlist(word);
		}
	} else {
		add_stringlist(readFile(file));
	}
	EdbCursor.setNormalCursor(this);
	return true;
    }
    /**
     * Returns null for null, invalid or blank input. Otherwise it turns CRLF and lone CR into LF
     * and splits, with \Q quoting the break so it is matched literally. For example "a\r\nb\rc"
     * gives [a, b, c], and trailing empty lines are dropped by split.
     */
    private ArrayList readString(String s) {
	if (s == null || !EdbText.isValid(s) || !isVisible(s)) return null;
	ArrayList v = new ArrayList();
	String ss[] = s.replaceAll("\\Q\r\n", "\n").replaceAll("\\Q\r", "\n").split("\\Q\n");
	for (int i = 0; i < ss.length; i++) 
	    v.add(ss[i]);
	return v;
    }
    /**
     * A null encoding returns null silently, while the literal string "null" means an unsupported
     * encoding and shows a dialog. A read error returns the lines read so far without the table
     * check.
     */
    private ArrayList readFile(File file) {
	ArrayList v = new ArrayList();
	EdbCKEncoding enc = new EdbCKEncoding(file);
	if (enc.getEncoding() == null) return null;
	if (enc.getEncoding().equals("null")) {
	    System.err.println("文字コードが対応していません\r\nEUC/SJIS/UTF-8等 に変換して下さい．");
	    JOptionPane.showMessageDialog(null,"対応しない形式です．");
	    return null;
	}
	System.out.println(file.getPath() + ": " + enc.getEncoding());
	try {
	    String str = "";
	    InputStreamReader fis  = new InputStreamReader (new FileInputStream(file.getPath()),enc.getEncoding());
	    BufferedReader br  = new BufferedReader(fis);
	    while ((str = br.readLine()) != null) v.add(str);
	    br.close();
	    fis.close();
	} catch (Exception ex) {
	    ex.printStackTrace();
	    return v;
	}
	if (checkTableHeader((String)v.get(0)) > 0) addTableList(v);
	return v;
    }
    /**
     * Shows the unsupported-encoding dialog when the CSV reader returns null.
     */
    private ArrayList readCSV(File file) {
	ArrayList v = EdbCSV.readCSV(file);
	if (v == null) {
	    System.err.println("文字コードが対応していません\r\nEUC/SJIS/UTF-8等 に変換して下さい．");
	    JOptionPane.showMessageDialog(null,"対応しない形式です．");
	    return null;
	}
	if (checkTableHeader((String)v.get(0)) > 0) addTableList(v);
	return v;
    }
    /**
     * Searches, for each map lookup of the column, the kind of the mapped table for str. Each pass
     * overwrites list, so only the last lookup's result is returned; the result is null when the
     * column has no lookups.
     */
    private ArrayList ColumnSearch(EdbColumn col, String str) {
	ArrayList maps = col.getMaplookups();
	ArrayList list = null;
	if (maps != null)
	    for (Iterator iter = maps.iterator(); iter.hasNext();) {
		EdbMaplookup m = (EdbMaplookup)iter.next();
		list = edbWhois(edb,str,m.getMappingTable().getXN());
	    }
	return list;
    }
    /**
     * Needs edb, tuple, column and valid text. Text with semicolons is split and each part is
     * handled recursively, so each part adds its own datum to tc. For example "A;B" on a NAME
     * column adds two data.
     */
    private void setDatum(EdbTuple tuple, EdbColumn col, EdbTC tc, String str) {
	if (edb == null) return;
	if (tuple == null ||
	    col == null) return;
	if (!EdbText.isValid(str)) return;
	String ss[] = str.split("\\Q;");
	if (ss.length > 1) {
	    for (int i = 0; i < ss.length ; i++) {new EdbDatum(tc); setDatum(tuple,col,tc,ss[i]);}
	}
	else {
	    EdbDatum datum = new EdbDatum(tc);
	    if (datum == null) return;	
	    // Date text is normalized through EdbDate so all three language slots hold the same
	    // canonical string.
	    if (col.getTypeName().equals("DATE")) {
		if (EdbText.isDate(str)) {
		    str = EdbText.toDate(str).toString();
		    datum.set(0,str,str,str);
		}
	    }
	    else if (col.getTypeName().equals("EID") || col.getTypeName().equals("NAME")) {
		ArrayList list = ColumnSearch(col,str);
		if (list == null) datum.set(0,"",str,"");
		else if (list.size() == 1) {
		    int eid = ((Integer)list.get(0)).intValue();
		    EdbCaption cap = edb.getCaption(eid,2);
		    datum.set(eid,cap.getMainEnglish(),cap.getMainJapanese(),cap.getMainPronounce());
		}
		else {
		    for (Iterator iter = list.iterator(); iter.hasNext();) {
			Integer i = (Integer)iter.next();
			int eid = i.intValue();
			add_object(getLongCaption(eid) + "(" + eid + ")",
				   new EdbEID(eid));
		    }
		    if (EdbText.isEnglish(str)) datum.set(0,str,str,"");
		    else datum.set(0,"",str,"");
		}
	    }
	    else {
		if (EdbText.isEnglish(str)) datum.set(0,str,"","");
		else if (EdbText.isPronounce(str)) datum.set(0,"","",str);
		else datum.set(0,"",str,"");
	    }
	    tc.add(datum);
	}
    }
    /**
     * A header line selects the table, and the next line is consumed as CSV column names. Each
     * later row becomes one tuple whose fields are matched to table columns by name. For example
     * "【T】", "name,date", "A,2020/1/1" yields a tuple with two columns and a label showing the
     * row. Lines before any header are ignored, and a new header switches tables. The result is
     * false only when there is no database.
     */
    private boolean addTableList(ArrayList v) {
	if (edb == null) return false; 
	int teid = 0;
	EdbTable table = null;
	EdbTuple tuple = null;
	ArrayList tctype = null;
	ArrayList fctype = null;
	for (int l = 0; l < v.size(); l++) {
	    String str = (String)v.get(l);
	    int eid;
	    if ((eid = checkTableHeader(str)) != 0) {
		teid = eid;
		table = edb.getTable(teid);
		tuple = table.createTuple();
		tuple.getBase().setAvailable(true);
		tctype = table.getColumns();
		if (l+1 < v.size()) {
		    fctype = EdbCSV.parsetoarray((String)v.get(l+1));
		    l++;
		}
	    }
	    else if (tuple != null && 
		     table != null &&
		     fctype != null && 
		     fctype.size() != 0 &&
		     tctype != null &&
		     tctype.size() != 0) {
		ArrayList vv = EdbCSV.parsetoarray(str);
		for (int f = 0; f < fctype.size() && f < vv.size(); f++) {
		    String s = (String)vv.get(f);
		    for (int t = 0; t < tctype.size(); t++) {
			String fs = (String)fctype.get(f); 
			EdbColumn col = (EdbColumn)tctype.get(t);
			if (fs.equals(col.getName())) {
			    EdbTC tc = new EdbTC(tuple,col);
			    setDatum(tuple,col,tc,s);
			    tuple.append(tc);
			}
		    }
		}
		add_object(str,tuple);
		// A fresh tuple is prepared after each row so the next row does not append into the one
		// just labelled.
		tuple = table.createTuple();
		tuple.getBase().setAvailable(true);
	    }
	}
	return true;
    }
    /**
     * A header must start with the full-width opening bracket. If it does not also end with the
     * closing bracket, the first CSV field is tried instead, so "【T】,,," still matches. It returns
     * the EID of the regular table whose bracketed short caption equals the header, or 0.
     */
    private int checkTableHeader(String header) {
	if (!header.startsWith("【")) return 0;
	String hstr = header;
	if (!hstr.endsWith("】")) {
	    ArrayList v = EdbCSV.parsetoarray(header);
	    hstr = (String)v.get(0);
	    if (!hstr.endsWith("】")) return 0;
	}
	for (int i = 0; i < ca_tableeid.size(); i++) {
	    int eid = ((Integer)ca_tableeid.get(i)).intValue();
	    if (i >= ca_tablecap.size()) return 0;
	    String tab = "【" + ca_tablecap.get(i) + "】"; 
	    if (tab.equals(hstr)) return eid;
	}
	return 0;
    }
    /**
     * The charset directive in the page is ignored so the detected encoding decides decoding. The
     * plain document text is split into lines. On a parse error whatever text was gathered is
     * used, and no text gives null.
     */
    private ArrayList readHTML(File file) {
	StringBuffer sb = new StringBuffer();

	EdbCKEncoding enc = new EdbCKEncoding(file);
	if (enc.getEncoding().equals("null")) {
	    System.err.println("文字コードが対応していません\r\nEUC/SJIS/UTF-8等 に変換して下さい．");
	    return null;
	}
	try {
 	    InputStream is = new FileInputStream(file);
 	    InputStreamReader isr = new InputStreamReader(is,enc.getEncoding());
	    HTMLEditorKit html = new HTMLEditorKit();
	    HTMLDocument doc = (HTMLDocument)html.createDefaultDocument();
	    doc.putProperty("IgnoreCharsetDirective", new Boolean(true));
	    html.read(isr,doc,0 );
	    if (doc.getLength() != 0)
		sb.append(doc.getText(0,doc.getLength()));
	} catch (ChangedCharSetException ex) {
	    System.err.println(ex + ": " + ex.getCharSetSpec());
	} catch (Exception ex) {
	    JOptionPane.showMessageDialog(null,"対応しないHTMLフォーマットです．");
	}
	return readString(new String(sb));
    }
    /**
     * Collects text node values recursively in document order. Inside an element named "w:p" the
     * visible strings from child elements are joined with delim and added as one entry after the
     * loop, while its direct text children are still added separately. Other elements just pass
     * their children's strings upward. Exceptions are logged and the partial list is returned.
     */
    private ArrayList readXMLNode(Element root , int depth , String delim) {
	ArrayList contents = new ArrayList();
	if (!root.hasChildNodes()) return contents;
	try {
	    NodeList nodes = root.getChildNodes();
	    Node node;
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; (node = nodes.item(i)) != null; i++) {
		if (node.getNodeType() == node.TEXT_NODE) {
		    if (node.getNodeValue() != null)
			contents.add(node.getNodeValue());
		}
		else if (node.getNodeType() == node.ELEMENT_NODE) {
		    ArrayList c = readXMLNode((Element)node,depth+1,delim);
		    if ("w:p".equals(root.getNodeName())) {
			for (int ci = 0; ci < c.size(); ci++) {
			    if (isVisible((String)c.get(ci))) {
				sb.append(c.get(ci));
			    	sb.append(delim);
			    }
			}
		    }
		    else {
			for (int ci = 0; ci < c.size(); ci++) {
			    contents.add(c.get(ci));
			}
		    }
		}
	    }
	    if ("w:p".equals(root.getNodeName())) {
		contents.add(sb.toString());
	    }
	} catch (Exception e) { e.printStackTrace(); }
	
	return contents;
    }
    private ArrayList readXML(File file) {
	ArrayList contents = new ArrayList();
	try {
	    DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
	    // External general and parameter entities and external DTD loading are turned off before
	    // any file is parsed.
	    dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    dbfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    DocumentBuilder builder = dbfactory.newDocumentBuilder();
	    Document doc = builder.parse(file);
	    Element root = doc.getDocumentElement();
	    // A spreadsheet XML root is handed to EdbExcel. A Word XML root reads paragraphs from the
	    // first w:body with no delimiter. Anything else is flattened with tab as the paragraph
	    // delimiter. Any error returns null, which the .doc branch uses to try the binary reader.
	    if ("Workbook".equals(root.getNodeName()))
		return EdbExcel.XMLtoarray(file);
	    else if ("w:wordDocument".equals(root.getNodeName())) {
		NodeList nodes = root.getElementsByTagName("w:body");
		Element node = (Element)nodes.item(0);
		ArrayList c = readXMLNode(node,0,"");
		for (int ci = 0; ci < c.size(); ci++) {
		    contents.add(c.get(ci));
		}
	    }
	    else {
		ArrayList c = readXMLNode(root,0,"\t");
		for (int ci = 0; ci < c.size(); ci++) {
		    contents.add(c.get(ci));
		}
	    }
	    return contents;
	}
	catch (SAXParseException e) { return null; }
	catch (Exception e) { return null; }
    }
    /**
     * Extracts text with the POI Word extractor and splits it into lines. An OutOfMemoryError is
     * reported to the user as a password-locked file; any other Throwable is logged, and both
     * return null.
     */
    private ArrayList readWord(File file) {
	ArrayList contents = null;
	try {
	    try {
		POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(file));
		WordExtractor extractor = new WordExtractor(fs);
		contents = readString(extractor.getText());
	    }
	    catch (OutOfMemoryError e) {
		JOptionPane.showMessageDialog(null,"パスワードでロックされています．");
		return null;
	    }
	    catch (Throwable t) {
		System.err.println(t);
		return null;
	    }
	}
	catch (Exception e) { System.err.println(e); }

	if (contents != null) return contents;
	else return null;
    }
    private void add_string(String str, boolean b_refresh){
	add_string(-1,str,b_refresh);
    }

    /**
     * Returns true whenever the text was visible, even when it became a certificate or image
     * label. A "[証明書]"-prefixed PEM block is checked first and always appended, then a bare PEM
     * block at lpos. Otherwise the text is tried as base64: decoded bytes with an image signature
     * become an image label, and anything else becomes a text label. Only the text path obeys
     * b_refresh; the other paths refresh on their own.
     */
    private boolean add_string(int lpos, String str, boolean b_refresh) {
	if (str != null && EdbText.isValid(str) && isVisible(str)) {
	    if (str.startsWith("[証明書] -----BEGIN CERTIFICATE-----") &&
		str.endsWith("-----END CERTIFICATE-----"))
		add_certificate(str.substring("[証明書] ".length()));
	    else if (str.startsWith("-----BEGIN CERTIFICATE-----") &&
		str.endsWith("-----END CERTIFICATE-----"))
		add_certificate(lpos,str);
	    else {
		// Plain text usually decodes to bytes without an image signature, so it falls through to
		// the text label.
		byte[] b = EdbMisc.base64Decode(str);
		String type = pictureTypeExtension(b);
		if (!type.equals(".txt")) {
		    Image pic = Toolkit.getDefaultToolkit().createImage(b);
		    try {
			File file = File.createTempFile("EDBimage-",type);
			file.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(b);
			fos.close();
			add_fileobject(getImageInfo(pic,b.length),pic,file.getPath());
		    } catch (IOException ex) {
			add_object(getImageInfo(pic,b.length),pic);
			System.err.println(ex);
		    }
		}
		else {
		    myLabel ta = new myLabel(convertSpace(str));
		    // lpos -1 is less than any count and is Container's append index, so -1 appends just
		    // as a position past the end does.
		    if (lpos < getComponentCount()) panel.add(ta,lpos);
		    else panel.add(ta);
		    if (b_refresh) refresh();
		}
	    }
	    return true;
	}
	return false;
    }
    /**
     * Adds each non-null element via String.valueOf without refreshing, then refreshes once at the
     * end.
     */
    private void add_stringlist(ArrayList sarray) { 
	if (sarray == null || sarray.size() == 0) return;
	for (int i = 0; i < sarray.size(); i++) {
	    if (sarray.get(i) != null) {
		add_string(String.valueOf(sarray.get(i)),false);
	    }
	}
	refresh();
    }
    /**
     * Inserts the strings directly after the given label, in order, and does nothing if that label
     * is no longer in the panel. split uses it so that pieces appear under the source label.
     */
    private void add_stringlist(myLabel c, ArrayList sarray) {
	if (sarray == null || sarray.size() == 0) return;
	int lno = -1;
	for (int i = 0; i < getComponentCount(); i++) {
	    if ((getComponent(i) instanceof myLabel) &&
		c == (myLabel)getComponent(i)) lno = i;
	}
	if (lno == -1) return;
	lno ++;
	for (int i = 0; i < sarray.size(); i++) {
	    if (sarray.get(i) != null) {
		if (add_string(lno,String.valueOf(sarray.get(i)),false)) lno++;
	    }
	}	
	refresh();
    }
    /**
     * Appends, refreshes, and when scrolling is enabled jumps to the bottom-left so the new label
     * is visible.
     */
    private void add_object(String s, Object o) {
	myLabel ta = new myLabel(s,o);
	panel.add(ta);
	refresh();
	if (scroll) {
	    sbh.setValue(0);
	    sbv.setValue(sbv.getMaximum());
	}	
    }
    private void add_fileobject(String s, Object o, String path) {
	add_fileobject(-1,s,o,path);
    }
    /**
     * Only a positive lpos inserts; 0 or negative appends, so this path cannot insert at the very
     * top.
     */
    private void add_fileobject(int lpos, String s, Object o, String path) {
	myLabel ta = new myLabel(s,o,path);
	if (lpos > 0) panel.add(ta,lpos);
	else panel.add(ta);
	refresh();
	if (scroll) {
	    sbh.setValue(0);
	    sbv.setValue(sbv.getMaximum());
	}	
    }
    /**
     * Reads the file line by line in the platform default charset, joining lines with LF. The
     * content must be exactly one PEM block ending in the END line and a newline; anything else
     * shows a dialog.
     */
    private void add_certificate(File file) {
	StringBuffer crt = new StringBuffer();
	try {
	    String str = "";
	    InputStreamReader fis  = new InputStreamReader (new FileInputStream(file.getPath()));
	    BufferedReader br  = new BufferedReader(fis);
	    while ((str = br.readLine()) != null) {
		crt.append(str);
		crt.append("\n");
	    }
	    br.close();
	    fis.close();
	} catch (Exception ex) {
	    ex.printStackTrace();	
	    return;
	}
	String str = crt.toString();
	if (str.startsWith("-----BEGIN CERTIFICATE-----") &&
	    str.endsWith("-----END CERTIFICATE-----\n")) add_certificate(str);
	else {
	    JOptionPane.showMessageDialog(null,"対応しない証明書の形式です．");
	}
    }
    private void add_certificate(String str) {
	add_certificate(-1,str);
    }
    /**
     * Without a database the PEM text becomes a plain text label. With one, the certificate is
     * parsed and its validity picks the normal or revoked icon. The subject DN becomes the label
     * text and its CN the temp-file prefix; an unparsable certificate gets "cert.crt" and "cert-".
     * The PEM form is written to a temp file so the label can be dragged as a file. For example a
     * subject "CN=Example, O=Org" gives a prefix "Example-".
     */
    private void add_certificate(int lpos, String str) {
	if (edb == null) {
	    myLabel ta = new myLabel(convertSpace(str));
	    if (lpos < getComponentCount()) panel.add(ta,lpos);
	    else panel.add(ta);
	    refresh();
	    return;
	}
	X509Certificate certificate  = EdbPKI.generateX509Certificate(edb, str);
	boolean revoked = !EdbPKI.checkValidate(edb, certificate);
	Image pic = (revoked)?EdbGUI.ICON_CERTIFICATE_REVOKED:EdbGUI.ICON_CERTIFICATE;
	try {
	    String crt = "cert.crt";
	    File file = null;
	    if (certificate != null) {
		String CN = "";
		crt = certificate.getSubjectDN().getName();
		String[] ss = crt.split(", ");
		for (int i = 0; i < ss.length; i++) {
		    if (ss[i].startsWith("CN=")) {
			CN = ss[i].substring(3); break;
		    }
		}
		file = File.createTempFile(CN+"-",".crt");
	    }
	    else 
		file = File.createTempFile("cert-",".crt");
	    file.deleteOnExit();
	    PrintStream ps = EdbFile.openForPrint(file);
	    ps.print(EdbPKI.certificate2pem(edb,str));
	    ps.close();
	    add_fileobject(lpos,crt,pic,file.getPath());
	} catch (IOException ex) {
	    System.err.println(ex);
	}	
	refresh();
    }
    /**
     * Matches by identity and removes only the first match.
     */
    void deleteText(myLabel c) {
	for (int i = 0; i < getComponentCount(); i++) {
	    if ((getComponent(i) instanceof myLabel) && 
		c == getComponent(i)) {
		panel.remove(i); refresh(); return;
	    }		
	}
    }
    /**
     * Puts the label's editor at the label's index, with the label's current text and size. It
     * posts a focus-gained event and moves the caret to the start. The label object is kept by the
     * editor, so Editor2Label can put it back.
     */
    void Label2Editor(myLabel c) {
	for (int i = 0; i < getComponentCount(); i++) {
	    if ((getComponent(i) instanceof myLabel) &&
		c == getComponent(i)) {
		c.setEditState(true);
		labelEditor nowEditor = c.getEditor();
		remove(i);
		add(nowEditor,i);
		refresh();
		FocusEvent aEvent = new FocusEvent(nowEditor,FocusEvent.FOCUS_GAINED);
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(aEvent);
		nowEditor.setCaret();
		return;
	    }		
	}
    }
    /**
     * Copies the edited text back and calls setEditState(false), which reclassifies the text, so
     * an edited string can become a date or a reference. The label returns to the editor's index.
     */
    void Editor2Label(myLabel c, labelEditor ed) {
	for (int i = 0; i < getComponentCount(); i++) {
	    if ((getComponent(i) instanceof labelEditor) &&
		ed == getComponent(i)) {
		c.setText(ed.getText());
		c.setEditState(false);
		remove(i);
		add(c,i);
		refresh();
		return;
	    }		
	}
    }
    /**
     * Both pressed and released check the popup trigger because platforms differ on which event
     * carries it.
     */
    public void mousePressed(MouseEvent e) {
	if (e.isPopupTrigger()) showPopup(e);
    }
    public void mouseReleased(MouseEvent e) {
	if (e.isPopupTrigger()) showPopup(e);
    }
    /**
     * A click on empty panel space commits and closes every open editor.
     */
    public void mouseClicked(MouseEvent e) {
	FocusEvent aEvent = new FocusEvent(this,FocusEvent.FOCUS_GAINED);
	Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(aEvent);
	for (int i = 0; i < getComponentCount(); i++) {
	    if (getComponent(i) instanceof labelEditor) {
		labelEditor ed = (labelEditor)getComponent(i);
 		FocusEvent bEvent = new FocusEvent(ed,FocusEvent.FOCUS_LOST);
 		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(bEvent);
		ed.toLabel();
		refresh();
	    }
	}
    }
    public void mouseEntered(MouseEvent e) {
    }
    public void mouseExited(MouseEvent e) {
    }
    /**
     * Paste appears only when the clipboard holds valid text; clear and re-layout are always
     * offered.
     */
    private void showPopup(MouseEvent e) {
	Component com = (Component)e.getSource();
	JPopupMenu pm = new JPopupMenu();
	if (isPastable())
	    pm.add(newMI("ペースト",new ActionListener(){
		    public void actionPerformed(ActionEvent e)
		    {
			addMessage(paste());
		    }
		}));
	pm.add(newMI("クリア",new ActionListener(){
		public void actionPerformed(ActionEvent e)
		{
		    clearMessage();
		}
	    }));

	pm.add(newMI("再配置",new ActionListener(){
		public void actionPerformed(ActionEvent e)
		{
		    refresh();
		}
	    }));

	pm.show(com, e.getX(), e.getY());
    }

    /**
     * The drop is accepted as a copy before the data is inspected. A file list that also has a
     * string form is taken as one string, so add_string can still spot a certificate or base64
     * image. Otherwise a serialized URL flavor wins over the files, and from a plain file list
     * only the first file is loaded. Any other transfer tries each flavor in order until
     * getDropObject handles one. dropEnd runs on every path so the drop completes and the
     * highlight clears.
     */
    public void DropToPanel(DropTargetDropEvent e) {
	try {
	    Transferable tr = e.getTransferable();
	    DataFlavor flavors[] = tr.getTransferDataFlavors();
	    e.acceptDrop(DnDConstants.ACTION_COPY);
	    if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) &&
		e.isDataFlavorSupported(DataFlavor.stringFlavor)) {
		System.out.println("javaFileListFlavor && stringFlavor");
		add_string((String)tr.getTransferData(DataFlavor.stringFlavor),true);
		dropEnd(e,true);
		return;
	    }
	    if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
		for (int i = 0; i < flavors.length; i++) { 
		    Object o = tr.getTransferData(flavors[i]);
		    if (flavors[i].isFlavorSerializedObjectType() && (o instanceof URL)) {
			System.out.println(flavors[i].getMimeType());
			add_string(((URL)o).toString(),true);
			dropEnd(e,true);
			return;
		    }
		}
		System.out.println(DataFlavor.javaFileListFlavor.getMimeType());
		List list = (List)tr.getTransferData(DataFlavor.javaFileListFlavor);
		Iterator iter = list.iterator();
		add_file((File)iter.next());
		dropEnd(e,true);
		return;
	    }
	    for (int i = 0; i < flavors.length; i++) {
		if (getDropObject(e,flavors[i])) { dropEnd(e,true); return; }
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	dropEnd(e,false);
    }

    /**
     * EIDs that fail the validity check are ignored; the label shows the short caption with a
     * database, otherwise the number.
     */
    private void dropEdbEID(EdbEID eid) {
	if (EDB.EIDisValid(eid.get())) {
	    if (edb != null) 
		add_object(getShortCaption(eid.get()),eid);
	    else add_object(String.valueOf(eid.get()),eid);
	}	    
    }
    private void dropEdbDate(EdbDate date) {
	add_object(date.toString(),date);
    }
    /**
     * A datum linked to an entity becomes one reference label; otherwise each valid language slot
     * becomes its own text label, up to three.
     */
    private void dropEdbDatum(EdbDatum datum) {
	if (EDB.EIDisValid(datum.getEID())) {
	    dropEdbEID(new EdbEID(datum.getEID()));
	}
	else {
	    if (datum.EnglishIsValid()) add_string(datum.getEnglish(),true);
	    if (datum.JapaneseIsValid()) add_string(datum.getJapanese(),true);
	    if (datum.PronounceIsValid()) add_string(datum.getPronounce(),true);
	}
    }
    /**
     * The object's own EID takes precedence over its datum.
     */
    private void dropEdbDatumObject(EdbDatumObject edo) {
	if (!EDB.EIDisValid(edo.getEID()))
	    dropEdbDatum(edo.getDatum());
	else dropEdbEID(new EdbEID(edo.getEID()));
    }
    private void dropEdbCatalogue(EdbCatalogue ca) {
	for (int c = 0; c < ca.size(); c++) 
	    dropEdbEID(new EdbEID(ca.getEID(c)));
    }
    /**
     * collect must run before getTC so the column's data are gathered; every datum is then dropped
     * in turn.
     */
    private void dropEdbColumnObject(EdbColumnObject cobj) {
	cobj.collect();
	EdbTC tc = cobj.getTC();
	if (tc == null) return;
	ArrayList dv = tc.getDatumList();
	if (dv != null) {
	    for (int d = 0; d < dv.size(); d++) 
		dropEdbDatum((EdbDatum)dv.get(d));
	} 
    }
    /**
     * Returns true when the object was handled, so the caller stops trying flavors. Known classes
     * are checked before text. A URL whose download fails is still added as a label. String text
     * is split into lines. For a Reader, the text is re-read through the plain Unicode flavor
     * reader. Unknown non-text objects give false so the next flavor is tried.
     */
    private boolean getDropObject(DropTargetDropEvent e, DataFlavor flavor) {
	Transferable tr = e.getTransferable();
	Object o = null;
	try {
	    o = tr.getTransferData(flavor);
	} catch (Exception ex) {
	    System.err.println(ex); return false;
	}
	if (o == null) return false;
	System.out.println(flavor.getMimeType());
	if (o instanceof Image) {
	    add_object("",o);
	    return true;
	} 
	else if (o instanceof EdbCatalogue) {
	    dropEdbCatalogue((EdbCatalogue)o);
	    return true;
	}
	else if (o instanceof EdbEID) {
	    dropEdbEID((EdbEID)o);
	    return true;
	}
	else if (o instanceof EdbDate) {
	    dropEdbDate((EdbDate)o);
	    return true;
	}
	else if (o instanceof EdbDatumObject) {
	    dropEdbDatumObject((EdbDatumObject)o);
	    return true;
	}	    
	else if (o instanceof EdbColumnObject) {
	    dropEdbColumnObject((EdbColumnObject)o);
	    return true;
	}
	else if (o instanceof URL) {
	    if (!add_url((URL)o)) add_object(((URL)o).toString(),o);
	    return true;
	}
	if (flavor.isFlavorTextType()) {
	    StringBuffer drag_text = new StringBuffer();
	    if (o instanceof String) {
		try {
		    drag_text.append((String)o);
		    add_stringlist(readString(drag_text.toString()));
		    return true;
		}
		catch (Exception ex) {
		    ex.printStackTrace();
		    return false;
		}
	    }
	    else if (o instanceof Reader) {
		try {
		    String str = "";
		    // The reader is obtained again from the transferable rather than using o, and then
		    // read fully line by line.
		    Reader reader = DataFlavor.getTextPlainUnicodeFlavor().getReaderForText(tr);
		    BufferedReader buffReader = new BufferedReader(reader);
		    while ((str = buffReader.readLine()) != null) {
			drag_text.append(str);
			drag_text.append("\n");
		    }
		    buffReader.close();
		    add_stringlist(readString(drag_text.toString()));
		    return true;
		}
		catch (Exception ex) {
		    ex.printStackTrace();
		    return false;
		} 
	    }
	    return false;
	}
	System.out.println(flavor.getMimeType()+": not supported.");
	return false;
    }
   
    /**
     * Reports the drop result to the source and restores the panel background after the drag
     * highlight.
     */
    private void dropEnd(DropTargetDropEvent e, boolean b_comp) {
	e.dropComplete(b_comp);
	panel.setBackground(bgColor);
	refresh();
    }

    /**
     * Greys the panel while a drag is over it and passes drops to DropToPanel.
     */
    public class PanelDropListener extends Exception implements DropTargetListener {
	public void drop(DropTargetDropEvent e) {
	    DropToPanel(e);
	}
	public void dragEnter(DropTargetDragEvent dtde) {
	    panel.setBackground(Color.LIGHT_GRAY);
	}    
	public void dragOver(DropTargetDragEvent dtde) {}
	public void dropActionChanged(DropTargetDragEvent dtde) {}
	public void dragExit(DropTargetEvent dte) {
	    panel.setBackground(bgColor);
	}
    }

    /**
     * When a string drag enters a label other than the one being dragged, it swaps that label for
     * its editor so the drag continues over editable text. It does nothing while the panel shows
     * only the placeholder. Its own drop only reports completion.
     */
    public class LabelDropListener extends Exception implements DropTargetListener {
	myLabel parent;
	public LabelDropListener(myLabel c) {
	    parent = c;
	}

	public void drop(DropTargetDropEvent e) {
	    e.dropComplete(true);
	}
	public void dragEnter(DropTargetDragEvent dtde) {
	    if (loaded == 0) return;
	    if (dtde.isDataFlavorSupported(DataFlavor.stringFlavor)) {
		if (parent.toString().equals(dragString)) return;
		panel.setBackground(Color.LIGHT_GRAY);
		parent.setBackground(Color.blue);
		panel.setBackground(bgColor);
		Label2Editor(parent);
		panel.setBackground(bgColor);
		refresh();
	    }
	}    
	public void dragOver(DropTargetDragEvent dtde) {
	}
	public void dropActionChanged(DropTargetDragEvent dtde) {}
	public void dragExit(DropTargetEvent dte) {
	    parent.setBackground(bgColor);
	}
    }

    /**
     * Text area that edits one label's text. myText is the text it was built with, which rewind
     * restores and the undo item compares against. Committing goes through toLabel and
     * Editor2Label.
     */
    private class labelEditor extends JTextArea implements DropTargetListener, MouseListener {
	myLabel label;
	private String myText;
	private JPopupMenu pm;

	labelEditor(myLabel c, String body, Dimension size) {
	    label = c;
	    myText = body;
	    setText(body);
	    setSize(size);
	    setEditable(true);
	    setLineWrap(true);
	    setWrapStyleWord(true);
	    setFont(EdbGUI.MENU_FONT);
	    addKeyListener(new KeyAdapter() {
		    public void keyPressed(KeyEvent e) {
			// Compares the typed character, so both Escape and Enter commit the edit.
			if (e.getKeyChar() == KeyEvent.VK_ESCAPE)
			    toLabel();
			if (e.getKeyChar() == KeyEvent.VK_ENTER)
			    toLabel();
		    }
		});
	    addFocusListener(new FocusAdapter() {
		    public void focusGained(FocusEvent e) { 
		    }
		    public void focusLost(FocusEvent e) {
		    }
		});
	    addMouseListener(this);
	}
	public void setCaret() {
	    getCaret().setVisible(true);
	    getCaret().setDot(0);
	}
	public void toLabel() {
	    Editor2Label(label,this);
	}
	public void drop(DropTargetDropEvent e) {
	    e.dropComplete(true);
	}
	public void dragEnter(DropTargetDragEvent dtde) {}    
	public void dragOver(DropTargetDragEvent dtde) {}
	public void dropActionChanged(DropTargetDragEvent dtde) {}
	/**
	 * Leaving the editor with a drag commits the edit, which reverses the swap done by
	 * LabelDropListener.
	 */
	public void dragExit(DropTargetEvent dte) {
	    toLabel();
	}
	public void mouseClicked(MouseEvent e) {
	}
	/**
	 * Inserts the closing marker at the selection end first, so that inserting the opening marker
	 * does not shift that offset. For example a selection 3..7 with "\^{" and "}" puts "}" at 7,
	 * then "\^{" at 3. An empty selection inserts both at the caret.
	 */
	private void beAttributed(String s, String e) {
	    int st = getSelectionStart();
	    int en = getSelectionEnd();
	    try {
		javax.swing.text.Document d = getDocument();
		d.insertString(en,e,null);
		d.insertString(st,s,null);
	    } catch (Exception ex) {}
	}

	/**
	 * The text is flattened to one line and split on spaces. Word reordering is enabled only for
	 * two or more words, cut, copy and delete only with a selection, and undo only when the text
	 * differs from the original.
	 */
	private void mousePopupShow(MouseEvent e) {
	    pm = new JPopupMenu();
	    String s = getSelectedText();
	    String text = EdbText.makeOneLine(getText());
	    String ss[] = text.split(" ");
	    int n = ss.length;

	    pm.add(new EdbMenu.Item("編集終了",new ActionListener(){
		    public void actionPerformed(ActionEvent e) {
			toLabel();
		    }
		},true));
		
	    pm.addSeparator();

	    pm.add(new EdbMenu.Item("カット",new ActionListener(){
		    public void actionPerformed(ActionEvent e) {
			cut();
		    }
		},EdbText.isValid(s)));

	    pm.add(new EdbMenu.Item("コピー",new ActionListener(){
		    public void actionPerformed(ActionEvent e) {
			copy();
		    }
		},EdbText.isValid(s)));
		
	    pm.add(new EdbMenu.Item("ペースト",new ActionListener(){
		    public void actionPerformed(ActionEvent e) 
		    {
			paste();
		    }
		},isPastable()));

	    pm.add(new EdbMenu.Item("削除",new ActionListener(){
		    public void actionPerformed(ActionEvent e) {
			deleteText();
		    }
		},EdbText.isValid(s)));


	    pm.addSeparator();
		
	    pm.add(new EdbMenu.Item("元に戻す",new ActionListener(){
		    public void actionPerformed(ActionEvent e) {
			rewind();
		    }
		},!(myText.equals(text))));
	    
	    pm.add(new EdbMenu.Item("逆順",new ActionListener(){
		    public void actionPerformed(ActionEvent e) {
			reverse();
		    }
		},EdbText.isValid(text) && n > 1));

	    pm.add(new EdbMenu.Item("左回転",new ActionListener(){
		    public void actionPerformed(ActionEvent e) {
			rotateLeft();
		    }
		},EdbText.isValid(text) && n > 1));

	    pm.add(new EdbMenu.Item("右回転",new ActionListener(){
		    public void actionPerformed(ActionEvent e) {
			rotateRight();
		    }
		},EdbText.isValid(text) && n > 1));

	    pm.addSeparator();
	    
	    pm.add(new EdbMenu.Item("上付き",new ActionListener(){
		    public void actionPerformed(ActionEvent e) {
			beAttributed("\\^{","}");
		    }
		},true));
		
	    pm.add(new EdbMenu.Item("下付き",new ActionListener(){
		    public void actionPerformed(ActionEvent e) {
			beAttributed("\\_{","}");
		    }
		},true));

	    pm.add(new EdbMenu.Item("数式",new ActionListener(){
		    public void actionPerformed(ActionEvent e) {
			beAttributed("\\M{","}");
		    }
		},true));

	    pm.add(new EdbMenu.Item("テクニカルターム",new ActionListener(){
		    public void actionPerformed(ActionEvent e) {
			beAttributed("\\N{","}");
		    }
		},true));

	    pm.add(new EdbMenu.Item("削除線",new ActionListener(){
		    public void actionPerformed(ActionEvent e) {
			beAttributed("\\D{","}");
		    }
		},true));

	    pm.add(new EdbMenu.Item("挿入印",new ActionListener(){
		    public void actionPerformed(ActionEvent e) {
			beAttributed("\\I{","}");
		    }
		},true));
		
	    if (pm.getComponentCount() > 0)
		pm.show(e.getComponent(), e.getX()+8, e.getY());
	    else pm = null;
	}
	/**
	 * Restores the original text padded with one space on each side, as the reorder actions do.
	 */
	private void rewind() {
	    setText(" "+myText+" ");
	}
	private void deleteText() {
	    replaceSelection("");
	}
	/**
	 * Reverses the space-separated words, so "a b c" becomes "c b a".
	 */
	private void reverse() {
	    String text = EdbText.makeOneLine(getText());
	    String ss[] = text.split(" ");
	    String s = "";
	    for (int i = ss.length-1; i >= 0; i--) s += " "+ss[i];
	    setText(" "+EdbText.makeOneLine(s)+" ");	    
	}
	/**
	 * Moves the first word to the end, so "a b c" becomes "b c a"; split always returns at least
	 * one element, so ss[0] exists.
	 */
	private void rotateLeft() {
	    String text = EdbText.makeOneLine(getText());
	    String ss[] = text.split(" ");
	    String s = "";
	    for (int i = 1; i < ss.length; i++) s += " "+ss[i];
	    s += " "+ss[0];
	    setText(" "+EdbText.makeOneLine(s)+" ");	    
	}
	/**
	 * Moves the last word to the front, so "a b c" becomes "c a b".
	 */
	private void rotateRight() {
	    String text = EdbText.makeOneLine(getText());
	    String ss[] = text.split(" ");
	    String s = "";
	    s += " "+ss[ss.length-1];
	    for (int i = 0; i < ss.length-1; i++) s += " "+ss[i];
	    setText(" "+EdbText.makeOneLine(s)+" ");	    
	}

	public void mousePressed(MouseEvent e) {
	    if (e.isPopupTrigger()) mousePopupShow(e);
	}
	public void mouseReleased(MouseEvent e) {
	    if (e.isPopupTrigger()) mousePopupShow(e);
	}
	public void mouseEntered(MouseEvent e) {} 
	public void mouseExited(MouseEvent e) {}
    }


    /**
     * Label holding display text, a type name shown as tooltip, its HTML rendering and a target
     * object. The target (String, Image, URL, EdbEID, EdbDate, EdbTuple and others) decides the
     * drag flavors, popup entries and double-click action. filepath is set for labels backed by a
     * file so they can be dragged as a file list.
     */
    private class myLabel extends JLabel implements Transferable, DragGestureListener,
						    DragSourceListener, MouseListener {
	String myText;
	String myType;
	String myHtml;
	String filepath = null;
	/**
	 * Set by getCaption and both toEID forms; the reference menu entries and browsers use it.
	 */
	int myEID;
	int myState;
	/**
	 * Filled asynchronously by the findMatch threads and read under its own lock through
	 * copyNameEids.
	 */
	ArrayList nameEids;
	DropTarget dropTarget;
	DragSource dragSource;
	Object target;
	labelEditor myEditor;
	boolean bDragged = false;
	boolean bEditor = false;
	JPopupMenu popupMenu = null;

	myLabel(String body) {
	    initialize(body,null);
	}
	myLabel(String body, Object target) {
	    initialize(body,target);
	}
	myLabel(String body, Object target, String path) {
	    filepath = path;
	    initialize(body,target);
	}
	public String toString() {
	    return myText;
	}
	public void setColor(Color c) {
	    setForeground(c);
	}
	/**
	 * The first label created at stage 1 clears the placeholder before it is added. Inert labels
	 * get no drop target, drag source or editor. Only plain string targets that are not URLs
	 * accept drops. The editor is pre-built with the initial text and the label's size at
	 * construction.
	 */
	private void initialize(String body, Object target) {	
	    setBorder(EdbGUI.etchedBorder);
	    super.setFont(EdbGUI.MENU_FONT);
	    super.setBackground(null);
	    myState = loaded;
	    if (loaded == 1) {
		clearMessage();
		loaded++;
	    }
	    set_target(body,target);
	    if (myState != 0) {
		if (this.target instanceof String &&
		    !myType.equals("データ型：URL")) {
		    dropTarget = new DropTarget();
		    try {
			dropTarget.addDropTargetListener(new LabelDropListener(this));
		    } catch (TooManyListenersException e) {
			System.err.println("drop many listener: " + e);
		    }
		    setDropTarget(dropTarget);
		}
		dragSource = new DragSource();
		dragSource.createDefaultDragGestureRecognizer(this,
							      DnDConstants.ACTION_COPY, this);
		myEditor = new labelEditor(this,myText,getSize());
	    }
	    addMouseListener(this);
	}
	/**
	 * Without a target the text itself becomes the target and is classified by EdbText. Images are
	 * scaled to 100 pixels wide with proportional height, and a ".crt" path marks a certificate.
	 * Styling then follows a fixed order: references become EIDs, tuples, URLs, names (which start
	 * a match search), then dates, where parseable string targets become EdbDate.
	 */
	private void set_target(String body, Object target) {
	    if (body == null) myText = "";
	    else myText = body;
	    setLabel(myText);
	    setForeground(Color.black);
	    if (target == null) {
		this.target = body;
		myType = EdbText.get_jtextType(EdbCopyPanel.this.edb,body);
	    }
	    else {
		if (target instanceof Image) {
		    Image i = (Image)target;
		    super.setIcon(new ImageIcon(i.getScaledInstance(100,-1,0)));
		    if (filepath == null) myType = "データ型：画像";
		    else if (filepath.endsWith(".crt")) myType = "データ型：証明書";
		    else myType = "データ型：画像";
		}
		else myType = EdbText.get_jtextType(EdbCopyPanel.this.edb,myText);
		this.target = target;
	    }
	    if (myType.equals("データ型：参照") ||
		this.target instanceof EdbEID) {
		toEID();
	    }
	    else if (target instanceof EdbTuple) {
		setForeground(tupleColor);
		myType = "データ型：登録情報";
	    }
	    else if (myType.equals("データ型：URL")) {
		setForeground(Color.blue);
	    }
	    else if (myType.equals("データ型：名称")) {
		setForeground(nameColor);
		findMatch();
	    }
	    else if (myType.equals("データ型：日付") || this.target instanceof EdbDate)	{
		setForeground(Color.blue);
		if (this.target instanceof String) {
		    EdbDate date = EdbText.toDate(body);
		    if (date != null) this.target = date;
		}
	    }
	    setToolTipText(myType);
	}
	/**
	 * Chooses organization when the text ends with any known organization suffix, otherwise
	 * person. An organization searches each space-separated word and the whole text. A single-word
	 * person name is tried at every split point: "ABCD" gives "A BCD", "AB CD" and "ABC D". A
	 * multi-word name searches each word as an organization, then the whole text as person,
	 * organization and city. Each search runs on its own thread, and results are appended under
	 * the list lock without de-duplication.
	 */
	public void findMatch() {
	    String nameXN = "person";
	    for (int i = 0; ORGS_PATTERN != null && i < ORGS_PATTERN.size(); i++) {
		if (myText.endsWith(ORGS_PATTERN.get(i).toString()))
		    nameXN = "organization";
	    }
	    final ArrayList eids = new ArrayList();
	    // The list is published before the threads start, so menus and hover help see it grow as
	    // searches finish.
	    nameEids = eids;
	    if (nameXN.equals("organization")) {
		String ss[] = myText.split(" ");
		if (ss.length > 1) {
		    for (int i = 0; i < ss.length; i++) {
			final String name = ss[i];
			Thread thread = new Thread() {
				public void run() { 
				    synchronized (eids) { eids.addAll(edbWhois(edb,name,"organization")); }
				}
			    };
			thread.start();
		    }
		}
		    Thread thread = new Thread() {
			    public void run() { 
				synchronized (eids) { eids.addAll(edbWhois(edb,myText,"organization")); }
			    }
			};
		    thread.start();
	    }
	    else {
		if (myText.split(" ").length == 1) {
		    for (int i = 1; i < myText.length(); i++) {
			final String name = myText.substring(0,i) + " " + myText.substring(i,myText.length());
			Thread thread = new Thread() {
				public void run() { 
				    synchronized (eids) { eids.addAll(edbWhois(edb,name,"person")); }
				}
			    };
			thread.start();
		    }
		}
		else {
		    String ss[] = myText.split(" ");
		    if (ss.length > 1) {
			for (int i = 0; i < ss.length; i++) {
			    final String name = ss[i];
			    Thread thread = new Thread() {
				    public void run() { 
					synchronized (eids) { eids.addAll(edbWhois(edb,name,"organization")); }
				    }
				};
			    thread.start();
			}
		    }		
		}
		for (int i = 0; i < matchXN.length; i++) {
		    final String xn = matchXN[i];
		    Thread thread = new Thread() {
			    public void run() { 
				synchronized (eids) { eids.addAll(edbWhois(edb,myText,xn)); }
			    }
			};
		    thread.start();
		}
	    }
	}
	public boolean isEditor() {
	    return bEditor;
	}
	/**
	 * Resets the editor's text and size from the label each time, so the editor shows the label's
	 * current state.
	 */
	public labelEditor getEditor() {
	    myEditor.setText(myText);
	    myEditor.setSize(getSize());
	    return myEditor;
	}
	/**
	 * Leaving edit mode reclassifies the text with the text itself as target, restyling it as a
	 * date, reference, URL or name as it now reads.
	 */
	public void setEditState(boolean b) {
	    bEditor = b;
	    if (!bEditor) {
		set_target(myText,myText);
		setBackground(null);
	    }
	}
	public void setText(String s) {
	    myText = s;
	    setLabel(s);
	}
	/**
	 * With a database on an active label, the text is rendered to HTML through EdbDoc, and text
	 * starting with "/" is padded with non-breaking spaces. Otherwise the raw text is used. A
	 * label already within 16 pixels of labelWidth is wrapped in a table of that width; a narrower
	 * one stays plain HTML and fits its content.
	 */
	private void setLabel(String s) {
	    EdbDoc doc = null;
	    myHtml = s;
	    if (edb != null && myState != 0) {
		doc = EdbDoc.getInstance(edb,"HTML");
		if (s.startsWith("/")) {
		    doc.enginePutc('&');
		    doc.textPuts("nbsp;");
		    doc.textPuts(s);
		    doc.enginePutc('&');
		    doc.textPuts("nbsp;"); 
		}
		else doc.textPuts(s);
		myHtml = doc.getString();
	    }
	    if (myHtml == null) myHtml = s;
	    StringBuffer sb = new StringBuffer();
	    if (getWidth() + 16 >= EdbCopyPanel.this.labelWidth) {
		sb.append("<html><table width=\"");
		sb.append(EdbCopyPanel.this.labelWidth);
		sb.append("\"><tr><td>");
		sb.append(myHtml);
		sb.append("</td></tr></html>");
	    }
	    else {
		sb.append("<html>");
		sb.append(myHtml);
		sb.append("</html>");
	    }
	    super.setText(sb.toString());
	}
	/**
	 * Applies the same wrapping rule as setLabel to the stored HTML with the width given by the
	 * panel.
	 */
	public void setWidth(int width) {
	    StringBuffer sb = new StringBuffer();
	    if (getWidth() + 16 >= width) {
		sb.append("<html><table width=\"");
		sb.append(width);
		sb.append("\"><tr><td>");
		sb.append(myHtml);
		sb.append("</td></tr></html>");
	    }
	    else {
		sb.append("<html>");
		sb.append(myHtml);
		sb.append("</html>");
	    }
	    super.setText(sb.toString());
	}
	/**
	 * Non-integer text is returned unchanged, and myEID is taken from an EdbEID target. Integer
	 * text that names an existing entity sets myEID and returns its short caption; for example
	 * "12345" becomes that entity's caption. Other integers come back unchanged.
	 */
	private String getCaption() {
	    if (!EdbText.isInteger(myText)) {
		if (target instanceof EdbEID)
		    myEID = ((EdbEID)target).get();
		return myText;
	    }
	    else {
		if (EdbText.isEID(edb,Integer.parseInt(myText))) {
		    myEID = Integer.parseInt(myText);
		    return getShortCaption(myEID);
		}
		else return myText;
	    }	    
	}
	private void delete() {
	    deleteText(this);
	}
	private void mycopy() {
	    if (!EdbText.isValid(myText)) return;
	    EdbGUI.clipboardPutString(myText, null);
	} 
	/**
	 * Splits this label's text on the character with the CSV parser and inserts the pieces below
	 * it; the original label stays.
	 */
	private void split(char sp) {
	    add_stringlist(this,EdbCSV.parsetoarray(myText,sp));
	}
	private void openeid() {
	    if (edb != null) EdbTupleBrowser.openTupleBrowser(edb,myEID); 
	}
	/**
	 * Without a database it opens the EID's web URL in the system browser.
	 */
	private void openwebeid() {
	    if (edb != null) EdbBrowser.openWebBrowser(edb,myEID);
	    else openWebBrowser(EDB.createWebBrowserURL(myEID).toString());
	}
	/**
	 * Opens the tuple editor and offers the whole text and each CSV field as candidate strings.
	 */
	private void opentuple() {
	    EdbTupleBrowser tb = EdbTupleBrowser.openTupleEditor(edb,(EdbTuple)target);
	    if (tb != null) {
		tb.addCandidateString(myText);
		ArrayList ss = EdbCSV.parsetoarray(myText);
		for (int i = 0; i < ss.size(); i++) tb.addCandidateString((String)ss.get(i));
	    }
	}	
	private void editStart() {
	    Label2Editor(this);	    
	}
	/**
	 * A string target is replaced by an EdbEID so drags and menus treat the label as a reference.
	 */
	private void toEID() {
	    myText = getCaption();
	    if (target instanceof String)
		target = new EdbEID(myEID);
	    setLabel(myText);
	    myType = "データ型：参照(" + myEID + ")";
	    setForeground(Color.blue);
	    setToolTipText(myType);
	}
	/**
	 * Used by the name-match menu to turn the label into a reference to the chosen candidate.
	 */
	private void toEID(int eid) {
	    myEID = eid;
	    myText = getShortCaption(eid);
	    if (target instanceof String)
		target = new EdbEID(myEID);
	    setLabel(myText);
	    myType = "データ型：参照(" + myEID + ")";
	    setForeground(Color.blue);
	    setToolTipText(myType);
	}
	/**
	 * Reverses toEID: the EID number becomes the text and a string target, typed and coloured as
	 * an integer.
	 */
	private void backtonum() {
	    myText = String.valueOf(myEID);
	    setLabel(myText);
	    target = myText;
	    myType = "データ型：整数";
	    setForeground(Color.orange);
	    setToolTipText(myType);
	}
	/**
	 * Creates an available tuple in the chosen table and opens its editor. The whole text is
	 * always offered, and individual CSV fields only when there is more than one.
	 */
	private void addTable(int eid) {
	    if (edb == null) return;
	    EdbTable ti = edb.getTable(eid);
	    EdbTuple tuple = ti.createTuple();
	    tuple.getBase().setAvailable(true);
	    EdbTupleBrowser tb = EdbTupleBrowser.openTupleEditor(edb,tuple);
	    if (tb != null) {
		tb.addCandidateString(myText);
		ArrayList ss = EdbCSV.parsetoarray(myText);
		if (ss.size() == 1) return;
		for (int i = 0; i < ss.size(); i++) tb.addCandidateString((String)ss.get(i));
	    }
	}
	/**
	 * Snapshots the list under its lock so menus iterate without racing the search threads.
	 */
	private ArrayList copyNameEids() {
	    synchronized (nameEids) {
		return new ArrayList(nameEids);
	    }
	}
	private void view_catalogue() {
	    if (edb == null) return;
	    EdbCatalogue ca = new EdbCatalogue(edb);
	    for (Iterator iter = copyNameEids().iterator(); iter.hasNext();) {
		Integer i = (Integer)iter.next();
		ca.add(i.intValue());
	    }
	    EdbCatalogueBrowser.openCatalogueBrowser(edb,ca);
	}
	/**
	 * Launches the URL with the Windows URL handler or the Mac open command; on other systems
	 * nothing happens.
	 */
	private void openWebBrowser(String url) {
	    if (url == null || url.equals("")) return;
	    Runtime runtime = Runtime.getRuntime();
	    if (System.getProperty("os.name").startsWith("Windows")) {
		try {
		    String[] cmds = {"rundll32.exe","url.dll,FileProtocolHandler",url};
		    runtime.exec(cmds);
		} catch (IOException ex) {
		    System.err.println(ex);
		}
	    }
	    else if (System.getProperty("os.name").startsWith("Mac")) {
		try {
		    runtime.exec(new String[]{"open",url});
		} catch (Exception e) { e.printStackTrace(); }
	    }
	}

	private boolean isPopupShown() {return popupMenu != null; }
	/**
	 * Plain left double-click with no popup open; popupMenu is cleared when the menu hides or is
	 * cancelled.
	 */
	private boolean isSimpleButton1Click2(MouseEvent e) {
	    return (e.getButton() == MouseEvent.BUTTON1) && !isPopupShown() && 
	    	!e.isPopupTrigger() && (e.getClickCount() == 2);
	} 

	public void mousePressed(MouseEvent e) {
	    if (e.isPopupTrigger()) showPopup(e);
	}
	public void mouseReleased(MouseEvent e) {
	    if (e.isPopupTrigger()) showPopup(e);
	    if (bDragged)
		;
	}

	/**
	 * Inert labels ignore clicks. On a double-click, a reference opens the tuple browser, a URL
	 * opens the web browser, a tuple opens its editor, and a string or date starts inline editing,
	 * checked in that order.
	 */
	public void mouseClicked(MouseEvent e) {
	    if (myState == 0) {
		return;
	    }
	    if (isSimpleButton1Click2(e)) {
		if (target instanceof EdbEID)
		    openeid();
		else if (myType.equals("データ型：URL"))
		    openWebBrowser(myText);
		else if (target instanceof EdbTuple) 
		    opentuple();
		else if (target instanceof String || target instanceof EdbDate)
		    editStart();
	    }
	} 
	/**
	 * Highlights the label and shows help lines for its type, checked in the same priority order
	 * as the popup. The name case mentions matches only when candidates have arrived.
	 */
	public void mouseEntered(MouseEvent e) {
	    setBackground(Color.BLUE);
	    EdbCursor.setHandCursor(e);	
	    EdbGUI.clearAssistanceMessage();
	    if (myType.equals("データ型：画像")) {
		EdbGUI.showAssistanceMessage("選択された項目は画像です");
		EdbGUI.showAssistanceMessage("【画像】のテーブルの [本体] に貼付けることができます．");		
	    }
	    else if (myType.equals("データ型：証明書")) {
	    	EdbGUI.showAssistanceMessage("選択された項目は証明書です．");
		EdbGUI.showAssistanceMessage("【個人】のテーブルの [証明書] に貼付けることができます．");
	    }
	    else if (myType.equals("データ型：参照") || target instanceof EdbEID) {
		EdbGUI.showAssistanceMessage("選択された項目はEIDにより割り当てられた参照型のテキストです．");
		EdbGUI.showAssistanceMessage("(参照)⇒ と表示された項目に貼付けることができます．");
		EdbGUI.showAssistanceMessage("ダブルクリックにより情報を閲覧することができます．");
		EdbGUI.showAssistanceMessage("EID（数値）に戻す場合は，ポップアップメニューの [数値に戻す] を選択してください．");
	    }
	    else if (target instanceof EdbTuple) {
		EdbGUI.showAssistanceMessage("選択された項目は新規に登録することができる情報です．");
		EdbGUI.showAssistanceMessage("ダブルクリックにより編集画面を開くことができます．");
	    }
	    else if (myType.equals("データ型：URL")) {
		EdbGUI.showAssistanceMessage("選択された項目はURL情報です．");
		EdbGUI.showAssistanceMessage("ダブルクリックによりサイトを開くことができます．");
	    }
	    else if (myType.equals("データ型：名称")) {
		EdbGUI.showAssistanceMessage("選択された項目は名称です．");
		if (nameEids.size() > 0) {
		    EdbGUI.showAssistanceMessage("EDBに登録されている情報とマッチする項目が見つかりました．");
		    EdbGUI.showAssistanceMessage("右クリックの [マッチする候補に変換] から候補を選択し，参照型のテキストに変換することができます．");
		}
	    }
	    else if (myType.equals("データ型：日付") || target instanceof EdbDate) {
		EdbGUI.showAssistanceMessage("選択された項目は日付型のテキストです．");
		EdbGUI.showAssistanceMessage("(日付) と表示された項目に貼付けることができます．");
	    }
	    else if (myType.equals("データ型：整数") &&
		target instanceof String &&
		edb != null && EdbText.EIDisValid(edb,Integer.parseInt(myText))) {
		EdbGUI.showAssistanceMessage("選択された項目は EID として登録されている数値です．");
		EdbGUI.showAssistanceMessage("対応する EID に対する参照型テキストに変換する場合は，ポップアップメニューの [EIDに変換] を選択してください．");
	    }
	    else {
		EdbGUI.showAssistanceMessage("テキストのドロップ もしくは ポップアップメニューの [ペースト] からテキストを追加することができます．テキストファイルや EXCEL, WORD ファイルをドロップすることもできます．");
		EdbGUI.showAssistanceMessage("また，テキストのドラッグにより他のテキスト部にコピーすることができます．");
		EdbGUI.showAssistanceMessage("追加されたテキストはダブルクリックにより編集することができます．");
	    }
	}
	public void mouseExited(MouseEvent e) {
	    setBackground(null);
	    EdbGUI.clearAssistanceMessage();
	    EdbGUI.showAssistanceMessage("テキストのドロップ もしくは ポップアップメニューの [ペースト] からテキストを追加することができます．テキストファイルや EXCEL, WORD ファイルをドロップすることもできます．");
	    EdbGUI.showAssistanceMessage("また，テキストのドラッグにより他のテキスト部にコピーすることができます．");
	    EdbGUI.showAssistanceMessage("追加されたテキストはダブルクリックにより編集することができます．");
	}
	private void showPopup(MouseEvent e) { 
	    Component com = (Component)e.getSource();
	    makePopup(e);
	    popupMenu.show(com, e.getX(), e.getY());
	}
	/**
	 * popupMenu is set to null when the menu hides or is cancelled, which re-enables double-click
	 * handling. Items are added by target class, type and state; registration, split and
	 * name-match submenus apply only to active labels.
	 */
	private void makePopup(final MouseEvent e) { 
	    popupMenu = new JPopupMenu();
	    popupMenu.addPopupMenuListener(new PopupMenuListener(){
		    public void popupMenuCanceled(PopupMenuEvent e) {
			popupMenu = null;
		    }
		    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {} 
		    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { popupMenu = null; } 
		});
	    if (isPastable())
		popupMenu.add(newMI("ペースト",new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
			    addMessage(paste());
			}
		    }));
	    popupMenu.add(newMI("クリア",new ActionListener(){
		    public void actionPerformed(ActionEvent e)
		    {
			clearMessage();
		    }
		}));


	    if ((target instanceof String || target instanceof EdbDate) && myState != 0) {
		popupMenu.add(newMI("編集",new ActionListener(){
			public void actionPerformed(ActionEvent e) 
			{
			    editStart(); 
			}
		    }));
	    }
	    if (target instanceof EdbTuple) {
		popupMenu.add(newMI("EDBに登録",new ActionListener(){
			public void actionPerformed(ActionEvent e) 
			{
			    opentuple(); 
			}
		    }));
	    }

	    if (myType.equals("データ型：参照") || target instanceof EdbEID) {
		if (edb != null) {
		    popupMenu.add(newMI("参照先(EID="+myEID+")を閲覧",new ActionListener(){
			    public void actionPerformed(ActionEvent e) 
			    {
				openeid(); 
			    }
			}));
		}
		popupMenu.add(newMI("参照先(EID="+myEID+")をWeb閲覧",new ActionListener(){
			public void actionPerformed(ActionEvent e) 
			{
			    openwebeid(); 
			}
		    }));
	    }	    
	    if (myType.equals("データ型：URL")) {
		popupMenu.add(newMI("Web閲覧",new ActionListener(){
			public void actionPerformed(ActionEvent e) 
			{
			    openWebBrowser(myText); 
			}
		    }));
	    }
	    if (target instanceof String && myState != 0) {
		popupMenu.add(newMI("コピー",new ActionListener(){
			public void actionPerformed(ActionEvent e) 
			{
			    mycopy();
			}
		    }));
	    }

	    if (myType.equals("データ型：整数") &&
		target instanceof String &&
		edb != null && EdbText.EIDisValid(edb,Integer.parseInt(myText))) {
		popupMenu.add(newMI("EIDに変換",new ActionListener(){
			public void actionPerformed(ActionEvent e) 
			{
			    toEID(); 
			}
		    }));
	    }	    
	    if (myType.equals("データ型：参照") || target instanceof EdbEID) {
		popupMenu.add(newMI("数値に戻す",new ActionListener(){
			public void actionPerformed(ActionEvent e) 
			{
			    backtonum(); 
			}
		    }));
	    }
	    
	    popupMenu.add(newMI("削除",new ActionListener(){
		    public void actionPerformed(ActionEvent e) {
			delete();
		    }
		}));
		
	    popupMenu.add(newMI("再配置",new ActionListener(){
		    public void actionPerformed(ActionEvent e)
		    {
			refresh();
		    }
		}));


	    if (target instanceof String && myState != 0)
		makeRegistMenu(e,popupMenu);
	    if (target instanceof String && myState != 0)
		    makeSplitMenu(popupMenu);
	    

	    if (myType.equals("データ型：名称") && myState != 0)
		makeNameMenu(e,popupMenu);
	}
	/**
	 * Adds one item per regular table that also has a caption. MENU_MAX_ITEMS is the screen room
	 * below the click divided by 30 pixels. When a level is full, a nested overflow submenu
	 * continues the list. For example a 1080-pixel screen and click at y 480 give 20 per level, so
	 * 45 tables become 20 items, 20 items and then 5 items in nested menus.
	 */
	private void makeRegistMenu(MouseEvent e, JPopupMenu p) {
	    if (edb == null) return;
 	    JMenu cm, spm; int i, eid, num;
	    final int MENU_MAX_ITEMS = (EdbGUI.getScreenHeight() - e.getY()) / 30;
	    cm = spm = new JMenu("新規登録"); spm.setFont(EdbGUI.MENU_FONT);
	    num = 0;
	    for (i = 0; i < ca_tableeid.size(); i++) {
		if (i >= ca_tablecap.size()) break;
		eid = ((Integer)ca_tableeid.get(i)).intValue();
		final int eid_ = eid;
		String dsp = "【" + (String)ca_tablecap.get(i) + "】";
		if (num >= MENU_MAX_ITEMS) {
		    JMenu m;
		    cm.add(m = new JMenu("(その他...)")); m.setFont(EdbGUI.MENU_FONT);
		    cm = m; num = 0;
		}			   
		cm.add(newMI(dsp,new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
			    addTable(eid_);
			}
		    })); 
		num ++;			
	    }
	    p.add(spm);
	}
	/**
	 * Counts separators across all characters, where split drops trailing empty parts, so a
	 * separator that appears only at the end does not count. For example "a,b;c" counts 2 and
	 * offers items for ',' and ';'. A tab is shown as \t.
	 */
	private void makeSplitMenu(JPopupMenu p) {
	    JMenu spm; int i; int count = 0;
	    for (i = 0; i < SPLIT_PATTERN.length(); i++) {
		count += myText.split("\\Q"+SPLIT_PATTERN.charAt(i)).length-1;
	    }
	    if (count > 0) {
		spm = new JMenu("文字列の分割"); spm.setFont(EdbGUI.MENU_FONT);
		for (i = 0; i < SPLIT_PATTERN.length(); i++) {
		    final char split_char = SPLIT_PATTERN.charAt(i);
		    if (myText.split("\\Q"+split_char).length > 1) {
			String dsp = "" + split_char;
			if (split_char == '\t') dsp = "\\t";
			spm.add(newMI("["+dsp+"]で分割",new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
				    split(split_char);
				}
			    })); 
		    }
		}
		p.add(spm);
	    }	    
	}
	/**
	 * Works on a snapshot of the candidates. When there are more than fit below the click, only
	 * the first MENU_MAX_ITEMS are listed, plus an entry that opens all of them in a catalogue
	 * browser. Persons show their affiliation, cities their nation and others only the long
	 * caption. With no candidates the submenu is still added, greyed.
	 */
	private void makeNameMenu(final MouseEvent e, JPopupMenu p) {
	    if (edb == null) return;
 	    JMenu spm; int i;
	    final int MENU_MAX_ITEMS = (EdbGUI.getScreenHeight() - e.getY()) / 30;
	    spm = new JMenu("マッチした候補に変換"); spm.setFont(EdbGUI.MENU_FONT);
	    ArrayList nameEids = copyNameEids();
	    if (nameEids.size() > MENU_MAX_ITEMS) {
		for (i = 0; i < MENU_MAX_ITEMS; i++) {
		    final int eid = ((Integer)nameEids.get(i)).intValue();
		    String dsp = ""; String info = "";
		    String xn = getXN(eid);
		    if (xn.equals("person")) {
			dsp = getLongCaption(eid) + "(" + getXNInfo(eid,"@.affiliation") + ")";
		    }
		    else if (xn.equals("organization")) {
			dsp = getLongCaption(eid);
		    }
		    else if (xn.equals("city")) { 
			dsp = getLongCaption(eid) + "(" + getXNInfo(eid,"@.nation") + ")";
		    }
		    else
			dsp = getLongCaption(eid);
		    spm.add(newMI(dsp,new ActionListener(){
			    public void actionPerformed(ActionEvent e)
			    {
				toEID(eid);
			    }
			}));
		}
		spm.add(newMI("他: "+nameEids.size()+"件",new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
			    view_catalogue();
			}
		    })); 
		
	    }
	    else {
		for (i = 0; i < nameEids.size(); i++) {
		    final int eid = ((Integer)nameEids.get(i)).intValue();
		    String dsp = ""; String info = "";
		    String xn = getXN(eid);
		    if (xn.equals("person")) {
			dsp = getLongCaption(eid) + "(" + getXNInfo(eid,"@.affiliation") + ")";
		    }
		    else if (xn.equals("organization")) {
			dsp = getLongCaption(eid);
		    }
		    else if (xn.equals("city")) { 
			dsp = getLongCaption(eid) + "(" + getXNInfo(eid,"@.nation") + ")";
		    }
		    else
			dsp = getLongCaption(eid);
		    spm.add(newMI(dsp,new ActionListener(){
			    public void actionPerformed(ActionEvent e)
			    {
				toEID(eid);
			    }
			}));
		}	
	    }

	    if (nameEids.size() == 0) {
		spm.setForeground(Color.darkGray);
	    }
	    p.add(spm);
	}
	public void dragExit(DragSourceEvent dse) {}
	public void dragEnter(DragSourceDragEvent dsde) {
	}
	public void dragOver(DragSourceDragEvent dsde) {
	}
	public void dropActionChanged(DragSourceDragEvent dsde) {}
	/**
	 * Clears the dragging flag and the hover highlight however the drag ended.
	 */
	public void dragDropEnd(DragSourceDropEvent dsde) {
	    if (dsde.getDropSuccess()) {
	    }
	    bDragged = false;
	    setBackground(null);
	}

	/**
	 * For each known target class it returns the object for its own flavor, or text for text
	 * flavors. An EID target asked for text gives its caption, and a file-backed image asked for a
	 * file list gives a one-element list. Every other request falls through to the target itself,
	 * or the text when the target is null.
	 */
	public Object getTransferData(DataFlavor flavor) {
	    if (target instanceof Image) {
		if (filepath != null && flavor.isFlavorJavaFileListType()) {
		    ArrayList list = new ArrayList();
		    list.add(new File(filepath));
		    return list;
		}
	    }
	    else if (target instanceof URL) {
		if (flavor.match(new DataFlavor(urlClass == null?(urlClass = EdbCopyPanel.loadClass("java.net.URL")):urlClass,"URL")))
		    return target;
		else if (flavor.isFlavorTextType()) {
		    return ((URL)target).toString();
		}
		else if (filepath != null && flavor.isFlavorJavaFileListType()) {
		    ArrayList list = new ArrayList();
		    list.add(new File(filepath));
		    return list;
		}
	    }
	    else if (target instanceof EdbDate) {
		if (flavor.match(new DataFlavor(edbDateClass == null?(edbDateClass = EdbCopyPanel.loadClass("jp.ac.ixteria.edb.EdbDate")):edbDateClass,"EdbDate")))
		     return target;
		else if (flavor.isFlavorTextType()) {
		    return target.toString();
		}
	    }
	    else if (target instanceof EdbTuple) {
		if (flavor.match(new DataFlavor(edbTupleClass == null?(edbTupleClass = EdbCopyPanel.loadClass("jp.ac.ixteria.edb.EdbTuple")):edbTupleClass,"EdbTuple")))
		     return target;
		else if (flavor.isFlavorTextType()) {
		    return myText;
		}
	    }
	    else if (target instanceof EdbEID) {
		if (flavor.match(new DataFlavor(edbEIDClass == null?(edbEIDClass = EdbCopyPanel.loadClass("jp.ac.ixteria.edb.EdbEID")):edbEIDClass,"EdbEID")))
		     return target;
		else if (flavor.isFlavorTextType()) {
		    return myText;
		}
	    }
	    if (target == null) return myText;
	    return target;
	}
	/**
	 * Reports every flavor as supported; getTransferData decides what is returned.
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
	    return true;
	}
	/**
	 * Lists flavors by target class. Strings and any unlisted class offer only the string flavor
	 * and record dragString, so LabelDropListener will not open this same label as a drop target.
	 * Plain images offer only the image flavor, and file-backed images add the file-list flavor
	 * first.
	 */
	public DataFlavor[] getTransferDataFlavors() {
	    if (target instanceof Image) {
		if (filepath != null) {
		    try {
			return new DataFlavor[] { 
			    DataFlavor.javaFileListFlavor,
				DataFlavor.imageFlavor 
				};
		    }  catch (Exception ex) { System.err.println(ex); }	
		}
		else {
		    try {
			return new DataFlavor[] { DataFlavor.imageFlavor };
		    }  catch (Exception ex) { System.err.println(ex); }	
		}
	    }
	    else if (target instanceof URL) {
		try {
		    return new DataFlavor[] { 
			new DataFlavor(urlClass == null?(urlClass = EdbCopyPanel.loadClass("java.net.URL")):urlClass,"URL"),
			    DataFlavor.stringFlavor,
			    DataFlavor.javaFileListFlavor
			    };
		} catch (Exception ex) { System.err.println(ex); }
	    }
	    else if (target instanceof EdbEID) {
		try {
		    return new DataFlavor[] { 
			new DataFlavor(edbEIDClass == null?(edbEIDClass = EdbCopyPanel.loadClass("jp.ac.ixteria.edb.EdbEID")):edbEIDClass,"EdbEID"),
			    new DataFlavor(stringClass == null?(stringClass = EdbCopyPanel.loadClass("java.lang.String")):stringClass,"String")
			    };
		} catch (Exception ex) { System.err.println(ex); }
	    }
	    else if (target instanceof EdbDate) {
		try {
		    return new DataFlavor[] { 
			new DataFlavor(edbDateClass == null?(edbDateClass = EdbCopyPanel.loadClass("jp.ac.ixteria.edb.EdbDate")):edbDateClass,"EdbDate"),
			    new DataFlavor(stringClass == null?(stringClass = EdbCopyPanel.loadClass("java.lang.String")):stringClass,"String")
			    };
		} catch (Exception ex) { System.err.println(ex); }
	    }
	    else if (target instanceof EdbTuple) {
		try {
		    return new DataFlavor[] { 
			new DataFlavor(edbTupleClass == null?(edbTupleClass = EdbCopyPanel.loadClass("jp.ac.ixteria.edb.EdbTuple")):edbTupleClass,"EdbTuple"),
			    new DataFlavor(stringClass == null?(stringClass = EdbCopyPanel.loadClass("java.lang.String")):stringClass,"String")
			    };
		} catch (Exception ex) { System.err.println(ex); }
	    }
	    else if (target instanceof EdbCatalogue) {
		try {
		    return new DataFlavor[] { 
			new DataFlavor(edbCatalogueClass == null?(edbCatalogueClass = EdbCopyPanel.loadClass("jp.ac.ixteria.edb.EdbCatalogue")):edbCatalogueClass,"EdbCatalogue"),
			};
		} catch (Exception ex) { System.err.println(ex); }
	    }	    
	    else if (target instanceof EdbDatumObject) {
		try {
		    return new DataFlavor[] { 
			new DataFlavor(datumObjectClass == null?(datumObjectClass = EdbCopyPanel.loadClass("jp.ac.ixteria.edb.gui.EdbDatumObject")):datumObjectClass,"EdbDatumObject") 
			    };
		} catch (Exception ex) { System.err.println(ex); }
	    }	    
	    else if (target instanceof EdbColumnObject) {
		try {
		    return new DataFlavor[] { 
			new DataFlavor(columnObjectClass == null?(columnObjectClass = EdbCopyPanel.loadClass("jp.ac.ixteria.edb.gui.EdbColumnObject")):columnObjectClass,"EdbColumnObject") 
			    };
		} catch (Exception ex) { System.err.println(ex); }
	    }
	    dragString = myText;
	    return new DataFlavor[] { DataFlavor.stringFlavor };
	}

	/**
	 * A gesture arriving while a drag is flagged resets the recognizer and clears the flag instead
	 * of starting another drag. Otherwise a copy drag starts with this label as both the
	 * transferable and the source listener.
	 */
	public void dragGestureRecognized(DragGestureEvent dge) {
	    if (bDragged) {
		dge.getSourceAsDragGestureRecognizer().resetRecognizer();
		bDragged = false;
		return;
	    }
	    if ((dge.getDragAction() | DnDConstants.ACTION_COPY_OR_MOVE) != 0) {
		bDragged = true;
		EdbGUI.startDrag(dge, DragSource.DefaultCopyDrop, this, this, this);
	    }
	}

    }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError with the cause attached, so the
   * flavor-building ternaries need no checked exception handling.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch(ClassNotFoundException e) {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }
}
