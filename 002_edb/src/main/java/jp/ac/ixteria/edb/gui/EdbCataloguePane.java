/*
 * Shows a catalogue of database entries as a Swing JTable whose columns come from a fixed set of
 * built-in metadata columns plus, when a table is given, that table's columns. The user can
 * select, delete, duplicate, append, drag and drop entries. The inner TupleValueMatrix model reads
 * rows straight from ca_objects and asks the database for objects as phantoms, so cells show a
 * loading text until phantomLoaded repaints the table. ViewColumn items hold each column's
 * visibility, sort direction and width, and also serve as menu check boxes. Selection, order and
 * drag-start events go to the owner through EdbCataloguePaneOwner, and edits set a modified flag
 * that the owner can read and reset.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * One object acts as phantom listener, model listener, selection listener, mouse listener, drag
 * source and Transferable for its own table, so each callback below works on the catalogue held in
 * ca_objects.
 */
public class EdbCataloguePane
    implements
	EdbPhantomListener,
	TableModelListener,
	ListSelectionListener,
	MouseListener,
	DragSourceListener,
	DragGestureListener,
	Transferable,
	ActionListener
{

    EdbBrowser browser;

    /**
     * Callbacks the hosting window must supply; isEIDChooser gates the chooser command in
     * actionPerformed, and cataloguePaneOrderChanged receives true on every model event and every
     * real sort-order change.
     */
    interface EdbCataloguePaneOwner {
	boolean isEIDChooser();

	void cataloguePaneSelectedEIDChanged();

	void cataloguePaneEIDSelectedAction();

	void cataloguePaneOrderChanged(boolean orderChanged);

	void cataloguePaneStartDrag(DragGestureEvent e, EdbCataloguePane cp);
    }
    EdbCataloguePaneOwner myOwner;

    TableModel tableModel;
    /**
     * EID captured when a row popup opens; actionPerformed acts on this value rather than on the
     * current selection.
     */
    int selectedEID;
    DragSource ds;
    DragGestureRecognizer dgr;
    /**
     * Every ViewColumn in a fixed order: twelve built-in columns first, then table columns; only
     * entries whose check state is on count as model columns.
     */
    ArrayList viewColumns = new ArrayList();
    EdbTable table;

    /**
     * True between dragGestureRecognized and dragDropEnd; the drop listener ignores events while
     * it is set, so the pane does not take a drop of its own rows.
     */
    private boolean dragging = false;
    public void setEditable(boolean editableFlag) {
	editable = editableFlag;
    }
    /**
     * Drops into the pane are handled only while this is true; it starts false.
     */
    private boolean editable = false;

    static private final String TRIANGLE_UP = "\u25b2";
    static private final String TRIANGLE_DOWN = "\u25bc";

    static private final int CS = 8;

    /**
     * Returns the nth visible view column, or null.
     */
    ViewColumn getViewColumn(int nth) {
	// Model column indexes skip hidden entries, so nth counts only checked ones; e.g., with STATUS
	// hidden and EID then Chronological shown, nth 0 is EID and nth 1 is Chronological. A negative
	// nth never matches and returns null.
	int n = 0;
	Iterator iter = viewColumns.iterator();
	while(iter.hasNext()){
	    ViewColumn vc = (ViewColumn)iter.next();
	    if (!vc.getState()) continue;
	    if (n == nth) return vc;
	    n++;
	}
	return null;
    }
    /**
     * Number of visible view columns.
     */
    int getViewColumnNum() {
	int n = 0;
	Iterator iter = viewColumns.iterator();
	while(iter.hasNext()){
	    ViewColumn vc = (ViewColumn)iter.next();
	    if (!vc.getState()) continue;
	    n++;
	}
	return n;
    }


    JTable catalogueTable;
    public JTable getPane() { return catalogueTable; }

    private EdbCatalogue ca_objects;

    private boolean modified = false;
    boolean isModified() { return modified; }
    void resetModified() { modified = false; }
    EdbCatalogue getCatalogue() {
	return ca_objects;
    }
    public int getSelectedCount() {
	return catalogueTable.getSelectedRowCount();
    }
    public int getSelectedEID() {
	// Only the first selected row counts; with no selection getSelectedRow is -1, the range check
	// fails and 0 is returned.
	int idx = catalogueTable.getSelectedRow();
	EdbCatalogue ca = ca_objects;
	if (0 <= idx && idx < ca.size()) {
	    return ca.getEID(idx);
	} else {
	    return 0;
	}
    }

    public EdbTuple getSelectedTuple() {
	int eid = getSelectedEID();
	Object o;
	// A tuple stored in the catalogue itself, for example a copy kept under a temporary id, wins
	// over the database copy; otherwise a valid EID is fetched from the database.
	if ((o=ca_objects.lookup(eid)) instanceof EdbTuple) {
	    return (EdbTuple)o;
	}
	if (EDB.EIDisValid(eid)) {
	    return browser.edb.getTuple(eid);
	}
	return null;
    }
    public EdbCatalogue getSelectedCatalogue(boolean valid) {
	// Builds a new catalogue of the selected rows' EIDs in selection order; with valid true,
	// entries whose EID is not valid are dropped, which is how the drag transfer builds its data.
	int[] selRows = catalogueTable.getSelectedRows();
	int[] selEID = new int[selRows.length];
	EdbCatalogue ca = ca_objects;
	EdbCatalogue ca_sel = new EdbCatalogue();
	for(int i=0; i<selRows.length; i++) {
	    int idx = selRows[i];
	    if (0 <= idx && idx < ca.size()) {
		int eid = ca.getEID(idx);
		if (!valid || EDB.EIDisValid(eid)) {
		    ca_sel.add(eid);
		}
	    }
	}
	return ca_sel;
    }
    public void selectAllCatalogue() {
	catalogueTable.selectAll();
    }
    public void deleteSelectedCatalogue() {
	// EIDs are collected before anything is removed, because each removal shifts the row indexes
	// that selRows refers to.
	int[] selRows = catalogueTable.getSelectedRows();
	int[] selEID = new int[selRows.length];
	EdbCatalogue ca = ca_objects;
	for(int i=0; i<selRows.length; i++) {
	    int idx = selRows[i];
	    if (0 <= idx && idx < ca_objects.size()) {
		selEID[i] = ca.getEID(idx);
	    }
	}
	// The selection is cleared and the owner notified before removal, so the owner sees an empty
	// selection rather than indexes into the shrinking catalogue.
	catalogueTable.clearSelection();
	myOwner.cataloguePaneSelectedEIDChanged();
	for(int i=0; i<selEID.length; i++) {
	    ca_objects.remove(selEID[i]);
	    modified = true;
	}
	// Tells the JTable that the whole row set changed, so the row count and all cells are read
	// again.
	catalogueTable.tableChanged(new TableModelEvent(tableModel));
    }

    public void duplicateSelectedCatalogue() {
	int[] selRows = catalogueTable.getSelectedRows();
	int[] selEID = new int[selRows.length];
	EdbCatalogue ca = ca_objects;
	for(int i=0; i<selRows.length; i++) {
	    int idx = selRows[i];
	    if (0 <= idx && idx < ca_objects.size()) {
		selEID[i] = ca.getEID(idx);
	    }
	}
	// Each copy is made by the tuple's own table from the original and stored under one below the
	// current minimum id; e.g., with minimum -3 the first copy gets -4 and the next gets -5. Rows
	// with no tuple are skipped.
	for (int i = 0; i < selEID.length; i++) {
	    int eid = selEID[i];
	    EdbTuple tuple = null;
	    Object obj = ca_objects.lookup(eid);
	    if (obj instanceof EdbTuple) {
		tuple = (EdbTuple) obj;
	    } else if (EDB.EIDisValid(eid)) {
		tuple = browser.edb.getTuple(eid);
	    }
	    if (tuple != null) {
		tuple = tuple.getTable().createTuple(tuple);
		ca_objects.add(ca_objects.getMinimumEID()-1, tuple);
		modified = true;
	    }
	}
	catalogueTable.tableChanged(new TableModelEvent(tableModel));
    }



    public void appendCatalogue(EdbCatalogue ca) {
	// Valid EIDs are added only if absent, keeping a carried tuple object when there is one;
	// entries with invalid ids are kept only when they carry a tuple, which gets an id one below
	// the current minimum.
	int siz0 = ca_objects.size();
	int eid = 0;
	int size = ca.size();
	catalogueTable.clearSelection();
	for(int i = 0; i < size; i++){
	    eid = ca.getEID(i);
	    Object o = ca.getObject(i);
	    if (EDB.EIDisValid(eid)) {
		if (!ca_objects.contains(eid)) {
		    if (o instanceof EdbTuple){
			ca_objects.add(eid, o);
		    } else {
			ca_objects.add(eid);
		    }
		    modified = true;
		}
	    } else if (o instanceof EdbTuple) {
		// unregistered tuple: give it a fresh temporary (negative) id
		ca_objects.add(ca_objects.getMinimumEID() - 1, o);
		modified = true;
	    }
	}
	catalogueTable.tableChanged(new TableModelEvent(tableModel));
	// Selects exactly the appended rows; e.g., 5 rows before and 3 added selects rows 5 to 7. When
	// nothing was added the selection stays cleared.
	if (siz0 < ca_objects.size()) catalogueTable.setRowSelectionInterval(siz0, ca_objects.size()-1);
	myOwner.cataloguePaneSelectedEIDChanged();
    }

    void replaceTuple(int id, int nid, EdbTuple tuple) {
	// When the ids differ, the old entry is removed first so the tuple is not listed under both
	// ids; when they are equal, only add runs on the existing id.
	if (id != nid) {
	    ca_objects.remove(id);
	}
	ca_objects.add(nid, tuple);
	modified = true;
    }

    Object lookupObject(int id) {
	return ca_objects.lookup(id);
    }


    /**
     * Rows are catalogue positions and columns are visible ViewColumns, both computed on every
     * call, so hiding a column or replacing the catalogue takes effect on the next tableChanged
     * without building a new model.
     */
    public class TupleValueMatrix
	extends AbstractTableModel
    {
	EdbCataloguePane parent;
	TupleValueMatrix(EdbCataloguePane p) {
	    parent = p;
	}
	public int getRowCount() {
	    return parent.ca_objects.size();
	}
	public int getColumnCount() {
	    return getViewColumnNum();
	}
	public Object getValueAt(int row, int column) {
	    int eid = parent.ca_objects.getEID(row);
	    // caobj is the catalogue's own object and is preferred for display; dbobj is the database
	    // copy, requested as a phantom with this pane as listener so that phantomLoaded can
	    // repaint once the data arrives.
	    EdbObject obj = null;
	    EdbObject dbobj = null;
	    EdbObject caobj = null;
	    Object o = parent.ca_objects.lookup(eid);
	    if (o instanceof EdbObject) {
		obj = caobj = (EdbObject)o;
	    }
	    if (EDB.EIDisValid(eid)) {
		dbobj = browser.edb.getPhantom(eid, parent);
	    }
	    if (obj == null) obj = dbobj;
	    if (obj.isPhantom()) return "(loading...)";
	    ViewColumn vc = getViewColumn(column);
	    if (vc == null) return "";
	    // Table columns show the caption of the tuple's value for the column's XN; when there is
	    // no value but the tuple maps to a valid object that is not yet mapped, loading is shown
	    // instead of a blank.
	    if (vc.ci != null) {
		if (!obj.isTuple()) return "(loading...)";
		EdbTuple tuple = (EdbTuple)obj;
		tuple.mapping(parent);
		String value = "";
		EdbTC tc = tuple.seek(vc.ci.getXN());
		if (tc != null) {
		    value = tc.getCaption(parent).getMain();
		} else if (EDB.EIDisValid(tuple.getMapto()) && !tuple.isMapped()) {
		    value = "(loading...)";
		}
		// Unavailable tuples are grayed by wrapping the value in HTML, which the default
		// label-based renderer displays as markup.
		if (!tuple.getAvailable()) {
		    value = "<html><font style=\"color:gray\">"+value+"</font></html>";
		}
		return value;
	    }
	    // Compares the catalogue copy with the database copy: an entry without a valid EID gets a
	    // red mark; when the copies differ, a newer database EOID gets a different red mark than
	    // other differences. Matching copies, or entries with no catalogue object, get the
	    // equivalence arrow, and a database object that is not yet loaded shows checking.
	    if (vc.xn.equals("STATUS")) {
		if (!EDB.EIDisValid(eid)) {
		    return "<html><font style=\"color:red\">未</font></html>";
		}
		if (dbobj.isTuple()) {
		    if (caobj != null && !caobj.equivalents(dbobj)) {
			if (dbobj.getEOID() > caobj.getEOID()) {
			    return "<html><font style=\"color:red\">＞</font></html>";
			}
			return "<html><font style=\"color:red\">≠</font></html>";
		    }
		    return "⇔";
		}
		return "(checking...)";
	    }
	    if (vc.xn.equals("base.eid")) {
		// EID and EOID are returned as Integer to match the Integer class that getColumnClass
		// reports for these columns, so the default number renderer draws them.
		return new Integer(obj.getEID());
	    }
	    if (vc.xn.equals("base.eoid")) {
		return new Integer(obj.getEOID());
	    }
	    if (vc.xn.equals("base.mapto")) {
		// Referenced objects are fetched as phantoms and shown as their bracketed caption once
		// loaded; an invalid reference gives an empty cell.
		if (!EDB.EIDisValid(obj.getMapto())) return "";
		EdbObject mobj = browser.edb.getPhantom(obj.getMapto(), parent);
		if (!mobj.isTuple()) return "(loading...)";
		return "["+((EdbTuple)mobj).makeCaption(parent)+"]";
	    }
	    if (vc.xn.equals("base.FromTo")) {
		EdbDate f = obj.getDateFrom();
		EdbDate t = obj.getDateTo();
		// When neither date is usable the cell is blank; otherwise both ends are shown even if
		// only one is usable.
		if (!f.isUsable() && !t.isUsable()) return "";
		return f.toString()+"〜"+t.toString();
	    }
	    if (vc.xn.equals("base.mtime")) {
		if (obj.isPhantom()) return "(loading...)";
		// getMTime is in seconds and Date wants milliseconds; the long literal keeps the product
		// from overflowing int, since 1,000,000,000 seconds times 1000 is 10^12, far past the int
		// limit.
		return new Date(obj.getMTime()*1000L).toString();
	    }
	    if (vc.xn.equals("base.operator")) {
		if (!EDB.EIDisValid(obj.getOperator())) return "";
		EdbObject oobj = browser.edb.getPhantom(obj.getOperator(), parent);
		if (!oobj.isTuple()) return "(loading...)";
		return "["+((EdbTuple)oobj).makeCaption(parent)+"]";
	    }
	    if (vc.xn.equals("base.avail")) {
		if (obj.isPhantom()) return "(loading...)";
		return obj.getAvailable() ? "有効"
		    : "<html><font style=\"color:gray\">無効</font></html>";
	    }
	    if (vc.xn.equals("base.owner")) {
		if (!EDB.EIDisValid(obj.getOwner())) return "";
		EdbObject oobj = browser.edb.getPhantom(obj.getOwner(), parent);
		if (!oobj.isTuple()) return "(loading...)";
		return "["+((EdbTuple)oobj).makeCaption(parent)+"]";
	    }
	    if (vc.xn.equals("TABLE")) {
		if (obj.isPhantom()) return "(loading...)";
		// A loaded object that is not a tuple falls through to the empty string at the end.
		if (obj.isTuple()) {
		    EdbTuple tuple = (EdbTuple)obj;
		    return "【"+tuple.getTable().makeCaption()+"】";
		}
	    } else if (vc.xn.equals("CAPTION.PLAIN")) {
		if (obj.isPhantom()) return "(loading...)";
		// The print instance formats the object's caption; registering the pane as phantom
		// listener lets data referenced during printing trigger a repaint when it loads.
		EdbPrint ep = EdbPrint.getInstance(browser.edb, "CAPTION", "PLAIN");
		ep.setPhantomListener(parent);
		ep.setPrintAlert(true);
		ep.print(obj);
		String s = ep.getOutput();
		return obj.getAvailable() ? s
		    : "<html><font style=\"color:gray\">"+s+"</font></html>";
	    } else if (vc.xn.equals("CAPTION.HTML")) {
		if (obj.isPhantom()) return "(loading...)";
		EdbPrint ep = EdbPrint.getInstance(browser.edb, "CAPTION", "HTML");
		ep.setPhantomListener(parent);
		ep.setPrintAlert(true);
		ep.print(obj);
		String s = ep.getOutput();
		return obj.getAvailable() ? "<html>"+s+"</html>"
		    : "<html><font style=\"color:gray\">"+s+"</font></html>";
	    }
	    return "";
	}
	public String getColumnName(int column) {
	    ViewColumn vc = getViewColumn(column);
	    if (vc != null) {
		// Positive order adds an up triangle to the header, negative order a down triangle, and
		// zero adds nothing.
		if (vc.order > 0) return vc.name+" "+TRIANGLE_UP;
		if (vc.order < 0) return vc.name+" "+TRIANGLE_DOWN;
		return vc.name;
	    }
	    return "";
	}
	public Class getColumnClass(int column) {
	    ViewColumn vc = getViewColumn(column);
	    // Only the built-in EID and EOID columns report Integer, and every other column reports
	    // String; Class objects are resolved by name once and cached in static fields.
	    if (vc != null && vc.ci == null
		&& (vc.xn.equals("base.eid") || vc.xn.equals("base.eoid"))) {
		return (integerClass == null
			? (integerClass = classForName(integerName))
			: integerClass);
	    }
	    return (stringClass == null
		    ? (stringClass = classForName(stringName))
		    : stringClass);
	}
    }

    /**
     * The check state is the column's visibility; xn picks what getValueAt shows, on is the
     * ordering name, order is 1 ascending, -1 descending or 0 none, and a positive width caps the
     * column at twice that value.
     */
    class ViewColumn
	extends JCheckBoxMenuItem
	implements ActionListener
    {
	String xn;
	String on;
	String name;
	EdbColumn ci;
	int order = 0;
	int width = 0;
	ViewColumn(EdbColumn ci) {
	    // Table-column form: xn and on both come from the column's XN, so ordering is offered
	    // whenever that XN is valid text, and the starting order comes from the column definition.
	    super("["+ci.makeCaption()+"]");
	    this.ci = ci;
	    xn = on = ci.getXN();
	    name = "["+ci.makeCaption()+"]";
	    order = ci.getOrder();
	    setFont(EdbGUI.MENU_FONT);
	    addActionListener(this);
	}
	ViewColumn(String xn,
		   String displayName,
		   String on,
		   int width) {
	    // Built-in form: a null on makes setOrder do nothing and hides the order items in the
	    // header popup.
	    super(displayName);
	    this.ci = null;
	    this.xn = xn;
	    this.on = on;
	    this.name = displayName;
	    this.width = width;
	    setFont(EdbGUI.MENU_FONT);
	    addActionListener(this);
	}
	public void setOrder(int o) {
	    // Only a real change on an orderable column notifies the owner and refreshes the header so
	    // that the triangle updates.
	    if (o != order && EdbText.isValid(on)) {
		order = o;
		myOwner.cataloguePaneOrderChanged(true);
		catalogueTable.tableChanged(new TableModelEvent(tableModel, TableModelEvent.HEADER_ROW));
	    }
	}
	public void actionPerformed(ActionEvent e) {
	    // Receives the header-popup order commands as well as this item's own check-box toggle;
	    // the hide command clears the state, and any other command, including the toggle, only
	    // refreshes the header and width caps.
	    String cmd = e.getActionCommand();
	    if (cmd.equals("昇順 ("+TRIANGLE_UP+")")) {
		setOrder(1);
	    } else if (cmd.equals("無順")) {
		setOrder(0);
	    } else if (cmd.equals("降順 ("+TRIANGLE_DOWN+")")) {
		setOrder(-1);
	    } else if (cmd.equals("カラムを隠す")) {
		setState(false);
		// A HEADER_ROW event makes the JTable rebuild its columns from the model, and the rebuilt
		// columns lose their limits, so adjustColumnWidth has to run afterward.
		catalogueTable.tableChanged(new TableModelEvent(tableModel, TableModelEvent.HEADER_ROW));
		adjustColumnWidth();
	    } else {
		catalogueTable.tableChanged(new TableModelEvent(tableModel, TableModelEvent.HEADER_ROW));
		adjustColumnWidth();
	    }
	}
    }

    /**
     * Creates the model, the table and their listeners first, then the view columns, then drag and
     * drop.
     */
    EdbCataloguePane(EdbBrowser edbBrowser,
		     EdbCataloguePaneOwner owner,
		     EdbTable edbTable,
		     EdbCatalogue catalogue) {
	browser = edbBrowser;
	myOwner = owner;
	table = edbTable;
	ca_objects = catalogue;
	tableModel = new TupleValueMatrix(this);
	catalogueTable = new JTable(tableModel);
	catalogueTable.addMouseListener(this);
	tableModel.addTableModelListener(this);

	catalogueTable.setFont(EdbGUI.MENU_FONT);
	catalogueTable.getSelectionModel().addListSelectionListener(this);
	// On a popup trigger the clicked header is mapped from view index to model index, so moved
	// columns still pick the right ViewColumn; a click outside any column gives -1 and no order
	// items.
	catalogueTable.getTableHeader().addMouseListener(new MouseListener() {
		public void mouseClicked(MouseEvent e) {
		}
		public void mousePopupShow(MouseEvent e) {
		    if (!e.isPopupTrigger()) return;
		    browser.popupMake(e);
		    int r = catalogueTable.convertColumnIndexToModel(catalogueTable.getTableHeader().columnAtPoint(new Point(e.getX(), e.getY())));
		    ViewColumn vc = getViewColumn(r);
		    if (vc != null) {
			browser.popupSeparator();
			if (EdbText.isValid(vc.on)) {
			    browser.popupAdd(new EdbMenu.Item("無順", vc));
			    browser.popupAdd(new EdbMenu.Item("昇順 ("+TRIANGLE_UP+")", vc));
			    browser.popupAdd(new EdbMenu.Item("降順 ("+TRIANGLE_DOWN+")", vc));
			}
		    }
		    browser.popupShow(e);
		}
		// Platforms raise the popup trigger on press or on release, so both are checked.
		public void mousePressed(MouseEvent e) { mousePopupShow(e); }
		public void mouseReleased(MouseEvent e) { mousePopupShow(e); }
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
	    });

	// Without a table, STATUS, EID, TABLE and the plain caption start visible; with a table, EID
	// and, for chronological tables, Chronological start visible. The EID, EOID and MTIME columns
	// get an ordering name only when a table is given.
	ViewColumn vc;
	viewColumns.add(vc = new ViewColumn("STATUS",	// 0
					    "状態",
					    null,
					    32));
	if (table == null) vc.setState(true);
	viewColumns.add(vc = new ViewColumn("base.eid", // 1
					    "EID",
					    (table==null?null:"EID"),
					    48));
	vc.setState(true);
	viewColumns.add(vc = new ViewColumn("base.eoid", // 2
					    "EOID",
					    (table==null?null:"EOID"),
					    48));
	viewColumns.add(vc = new ViewColumn("base.mapto", // 3
					    "Mapto",
					    null,
					    64));
	viewColumns.add(vc = new ViewColumn("base.FromTo", // 4
					    "Chronological",
					    null,
					    128));
	if (table != null && table.isChronological()) vc.setState(true);
	viewColumns.add(vc = new ViewColumn("base.mtime", // 5
					    "MTime",
					    (table==null?null:"MTIME"),
					    64));
	viewColumns.add(vc = new ViewColumn("base.operator", // 6
					    "Operator",
					    null,
					    64));
	viewColumns.add(vc = new ViewColumn("base.avail", // 7
					    "Available",
					    null,
					    32));
	viewColumns.add(vc = new ViewColumn("base.owner", // 8
					    "Owner",
					    null,
					    64));
	viewColumns.add(vc = new ViewColumn("TABLE", // 9
					    "テーブル",
					    null,
					    64));
	if (table == null) vc.setState(true);
	viewColumns.add(vc = new ViewColumn("CAPTION.PLAIN", // A
					    "見出し(PLAIN)",
					    null,
					    0));
	if (table == null) vc.setState(true);
	viewColumns.add(vc = new ViewColumn("CAPTION.HTML", // B
					    "見出し(HTML)",
					    null,
					    0));
	// Table columns are added in three passes by caption mode, 1 then 2 as visible and 0 as
	// hidden, so each mode's columns stay together whatever the table's own column order;
	// obsoleted columns are left out.
	if (table != null) {
	    for(Iterator iter = table.getColumnIterator();
		iter != null && iter.hasNext();){
		EdbColumn ci = (EdbColumn)iter.next();
		if (!ci.isObsoleted()
		    && ci.captionMode() == 1
			) {
		    vc = new ViewColumn(ci);
		    vc.setState(true);
		    viewColumns.add(vc);
		}	
	    }
	    for(Iterator iter = table.getColumnIterator();
		iter != null && iter.hasNext();){
		EdbColumn ci = (EdbColumn)iter.next();
		if (!ci.isObsoleted()
		    && ci.captionMode() == 2
			) {
		    vc = new ViewColumn(ci);
		    vc.setState(true);
		    viewColumns.add(vc);
		}	
	    }
	    for(Iterator iter = table.getColumnIterator();
		iter != null && iter.hasNext();){
		EdbColumn ci = (EdbColumn)iter.next();
		if (!ci.isObsoleted()
		    && ci.captionMode() == 0
			) {
		    vc = new ViewColumn(ci);
		    vc.setState(false);
		    viewColumns.add(vc);
		}	
	    }
	}


	// Dragging selected rows offers copy only; the same table is also a drop target through
	// dropListener, which checks editable and dragging.
	ds = new DragSource();
	dgr = ds.createDefaultDragGestureRecognizer
	    (catalogueTable, DnDConstants.ACTION_COPY, this);
        dropListener = new EIDDropListener();
  	new DropTarget(catalogueTable, dropListener);
    }

    private void adjustColumnWidth() {
	// Walks the JTable's current columns, finds each ViewColumn by model index and caps its width
	// at twice its width value; e.g., EID at 48 is capped at 96, while the caption columns with
	// width 0 stay unbounded.
	Enumeration c = catalogueTable.getTableHeader().getColumnModel().getColumns();
	while(c.hasMoreElements()){
	    TableColumn column = (TableColumn)c.nextElement();
	    ViewColumn vc =  getViewColumn(column.getModelIndex());
	    if (vc != null && vc.width > 0) {
		column.setMaxWidth(vc.width * 2);
	    }
	}
    }
    void updateCatalogue(EdbCatalogue ca) {
	// Swaps in a new catalogue and clears modified; row -1 is HEADER_ROW, so the JTable rebuilds
	// both columns and rows, and the width caps are applied again afterward.
	ca_objects = ca;
	modified = false;
	catalogueTable.tableChanged(new TableModelEvent(tableModel, -1));
	adjustColumnWidth();
    }
    /*
     * TableModelListener
     */
    public void tableChanged(TableModelEvent e) {
	// Any event fired by the model is reported to the owner as an order change.
	myOwner.cataloguePaneOrderChanged(true);
    }

    /**
     * EdbPhantomListener
     */
    public void phantomLoaded(EdbPhantom phantom) {

    // Repainting makes getValueAt run again, so loading texts are replaced by the loaded data; the
    // null check covers a call made before the table exists.
    if (catalogueTable != null) catalogueTable.repaint();
    }

    public void valueChanged(ListSelectionEvent e) {
	setSelectedEID();
    }

    public void actionPerformed(ActionEvent e) {
	String cmd = e.getActionCommand();
	// Acts on selectedEID as captured when the popup opened, and does nothing for an invalid id;
	// the chooser command applies only when the owner is an EID chooser.
	if (EDB.EIDisValid(selectedEID)) {
	    if (myOwner.isEIDChooser() && cmd.equals("参照選択")) {
		myOwner.cataloguePaneEIDSelectedAction();
	    } else if (cmd.equals("閲覧")) {
		EdbTupleBrowser.openTupleBrowser(browser.edb, selectedEID);
	    } else if (cmd.equals("Web閲覧")) {
		EdbBrowser.openWebBrowser(browser.edb, selectedEID);
	    } else if (cmd.equals("編集")) {
		EdbTupleBrowser.openTupleEditor(browser.edb, selectedEID);
	    } else if (cmd.equals("複製して編集")) {
		EdbTupleBrowser.createTupleAndEdit(browser.edb, table, selectedEID);
	    }
	}
    }

    public void mouseClicked(MouseEvent e) {
	e.getComponent();
	// When the browser reports a plain button-1 double click, the first selected row opens in a
	// tuple browser, unless its EID is invalid.
	if (browser.isSimpleButton1Click2(e)) {
	    int eid = 0;
	    int selectedRows = catalogueTable.getSelectedRowCount();
	    if (selectedRows == 0) return;
	    int idx = catalogueTable.getSelectedRow();
	    EdbCatalogue ca = ca_objects;
	    if (0 <= idx && idx < ca.size()) {
		eid = ca.getEID(idx);
	    }
	    if (EDB.EIDisValid(eid)) {
		EdbTupleBrowser.openTupleBrowser(browser.edb, eid);
	    }
	}
    }
    void setSelectedEID() {
	myOwner.cataloguePaneSelectedEIDChanged();
    }    
    public void mousePopupShow(MouseEvent e) {
	e.getComponent();
	if (!e.isPopupTrigger()) return;
	// Reset first, so a popup with no selection or an out-of-range row leaves no stale EID for
	// actionPerformed.
	selectedEID = 0;
	int selectedRows = catalogueTable.getSelectedRowCount();
	if (selectedRows != 0) {
	    int idx = catalogueTable.getSelectedRow();
	    EdbCatalogue ca = ca_objects;
	    if (0 <= idx && idx < ca.size()) {
		selectedEID = ca.getEID(idx);
	    }
	}
	browser.popupMake(e);
	// The entry commands are added only for a valid EID; otherwise the popup shows only what
	// popupMake provides.
	if (EDB.EIDisValid(selectedEID)) {
	    /*
	     * EIDが指定されているとき
	     */
	    browser.popupAdd(new EdbMenu.Item("閲覧", this));
	    browser.popupAdd(new EdbMenu.Item("Web閲覧", this));
	    browser.popupSeparator();
	    browser.popupAdd(new EdbMenu.Item("編集", this));
	    browser.popupAdd(new EdbMenu.Item("複製して編集", this));
	}
	browser.popupShow(e);
    }
    public void mousePressed(MouseEvent e) { mousePopupShow(e); }
    public void mouseReleased(MouseEvent e) { mousePopupShow(e); }
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}

    // Transferable
    public Object getTransferData(DataFlavor flavor) {
	// Only serialized-object flavors are served, and only when at least one selected row has a
	// valid EID; otherwise null is returned.
	if(flavor.isFlavorSerializedObjectType()){
	    EdbCatalogue ca = getSelectedCatalogue(true);
	    if (ca.size() > 0) {
		return ca;
	    }
	}
	return null;
    }
    public DataFlavor[] getTransferDataFlavors() {
	try {
	    // Offers a single flavor whose representation class is EdbCatalogue; if creating it
	    // throws, the exception is printed and null is returned.
	    return new DataFlavor[] {
		new DataFlavor(edbCatalogueClass == null
			       ? (edbCatalogueClass = classForName(edbCatalogueName))
			       : edbCatalogueClass,
			       "EdbCatalogue")
	    };
	}
	catch(Exception ex) {
	    System.out.println(ex);
	}
	return null;
    }
    public boolean isDataFlavorSupported(DataFlavor flavor) {
	if(flavor.isFlavorSerializedObjectType()){
	    Class c = flavor.getRepresentationClass();
	    if (c == (edbCatalogueClass == null
		      ? (edbCatalogueClass = classForName(edbCatalogueName))
		      : edbCatalogueClass
		      )) {
		return true;
	    }
	}
	return false;
    }
    /*
     * DragGestureListener
     */
    public void dragGestureRecognized(DragGestureEvent dge) {
	// The owner learns the current selection before it starts the drag with this pane as the
	// Transferable; dragging then stays true until dragDropEnd.
	setSelectedEID();
	myOwner.cataloguePaneStartDrag(dge, EdbCataloguePane.this);
	dragging = true;
    }
    /*
     * DragSourceListener
     */
    public void dragEnter(DragSourceDragEvent dsde) {}
    public void dragExit(DragSourceEvent dse) {}
    public void dragOver(DragSourceDragEvent dsde) {}
    public void dragDropEnd(DragSourceDropEvent dsde) {
	dragging = false;
    }
    public void dropActionChanged(DragSourceDragEvent dsde) {}
    /***************************************************************
     * Drop
     */
    public class EIDDropListener
	implements DropTargetListener
    {
	public void dragEnter(DropTargetDragEvent e) {
	    // The highlight is shown only for an editable pane and only when the drag did not start
	    // here.
	    if (!editable || dragging) return;
	    e.getCurrentDataFlavors();
	    dragEntered();
	}
	public void dragExit(DropTargetEvent e) {
	    if (!editable || dragging) return;
	    dragExited();
	}
	public void dragOver(DropTargetDragEvent e) {}
	public void dropActionChanged(DropTargetDragEvent e) {}
	private boolean getDropObject(DropTargetDropEvent e,
				      DataFlavor flavor,
				      boolean accepted) {
            // Reads the data for one flavor; an EdbEID is appended as a one-entry catalogue and an
            // EdbCatalogue as it is, and the drop is completed as successful. Read failures are
            // printed and yield false, so drop moves on to the next flavor.
            Object o = null;
	    try {
		Transferable tr = e.getTransferable();
		o = tr.getTransferData(flavor);
	    }
	    catch(Exception ex) {
		System.err.println(ex);
	    }
	    if (o != null){
		if (o instanceof EdbEID) {
		    EdbCatalogue ca = new EdbCatalogue();
		    ca.add(((EdbEID)o).get());
		    appendCatalogue(ca);
		    e.dropComplete(true);
		    return true;
		} else if (o instanceof EdbCatalogue) {
		    EdbCatalogue ca = (EdbCatalogue)o;
		    appendCatalogue(ca);
		    e.dropComplete(true);
		    return true;
		}
	    }
	    return false;
	}
	public void drop(DropTargetDropEvent e) {
	    // Flavors are tried catalogue first, then single EID; the drop is accepted at most once,
	    // on the first match, and the method returns on the first successful read.
	    if (!editable || dragging) return;
	    // The background is reset first, so the dragEnter highlight is cleared even when the drop
	    // fails.
	    dragExited();
	    boolean accepted = false;
	    try {
		Transferable tr = e.getTransferable();
		DataFlavor[] flavors = tr.getTransferDataFlavors();
		{
		    DataFlavor desired = new DataFlavor
			(edbCatalogueClass == null
			 ? (edbCatalogueClass = classForName(edbCatalogueName))
			 : edbCatalogueClass,
			 "EdbCatalogue");
		    for(int i = 0; i < flavors.length; i++){
			if(desired.equals(flavors[i])){
			    if (!accepted) {
				e.acceptDrop(DnDConstants.ACTION_COPY);
				accepted = true;
			    }
			    if (getDropObject(e, flavors[i], accepted)) return;
			}
		    }
		}
		{
		    DataFlavor desired = new DataFlavor
			(edbEIDClass == null
			 ? (edbEIDClass = classForName(edbEIDName))
			 : edbEIDClass,
			 "EdbEID");
		    for(int i = 0; i < flavors.length; i++){
			if (desired.equals(flavors[i])){
			    if (!accepted) {
				e.acceptDrop(DnDConstants.ACTION_COPY);
				accepted = true;
			    }
			    if (getDropObject(e, flavors[i], accepted)) return;
			}
		    }
		}
	    }
	    catch(Exception ex) {
		ex.printStackTrace();
	    }
	    // With no matching flavor the drop is rejected; if it was accepted but nothing could be
	    // read, it is completed as failed, because an accepted drop must still be completed.
	    if (!accepted) {
		e.rejectDrop();
	    } else {
		e.dropComplete(false);
	    }
	}
    }
    EIDDropListener dropListener = null;
    private void dragEntered() {
	// A light gray background marks the pane as a drop target during a drag; dragExited restores
	// white.
	getPane().setBackground(Color.LIGHT_GRAY);
    }
    private void dragExited() {
	getPane().setBackground(Color.WHITE);
    }

    /**
     * The Class objects for these names are looked up lazily through classForName and cached in
     * the paired static fields.
     */
    static String stringName = "java.lang.String";
    static Class stringClass = null;

    static String integerName = "java.lang.Integer";
    static Class integerClass = null;

    static String edbCatalogueName = "jp.ac.ixteria.edb.EdbCatalogue";
    static Class edbCatalogueClass = null;

    static String edbEIDName = "jp.ac.ixteria.edb.EdbEID";
    static Class edbEIDClass = null;

    static Class classForName(String className) {
	try{
	    return Class.forName(className);
	}
	catch(ClassNotFoundException e) {
	    // A missing class is turned into NoClassDefFoundError with the lookup failure as its
	    // cause; this unchecked error lets the lazy lookups above run without a try block.
	    throw(NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
	}
    }
}
