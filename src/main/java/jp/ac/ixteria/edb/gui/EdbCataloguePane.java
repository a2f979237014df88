/*
 * Shows an EdbCatalogue, a list of EIDs that may also hold locally kept objects, as a JTable whose
 * columns are a user-chosen subset of ViewColumn descriptors. TupleValueMatrix reads rows from the
 * shared ca_objects and the visible entries of viewColumns. It fetches database objects as
 * phantoms with this pane as listener, so phantomLoaded repaints once they arrive. Edits (delete,
 * duplicate, append, replace, drop) change ca_objects, set the modified flag and send a
 * TableModelEvent so the JTable refreshes. Selection changes, sort-order changes and drag starts
 * are reported to the EdbCataloguePaneOwner. The pane is also a drag source supplying the selected
 * valid EIDs, and a drop target taking EdbCatalogue or EdbEID data while editable.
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
import jp.ac.ixteria.edb.EdbPermission;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;

//////////////////////////////////////////////////////////////////////

public class EdbCataloguePane
    implements EdbPhantomListener,
	TableModelListener,
	ListSelectionListener,
	MouseListener,
	DragSourceListener,
	DragGestureListener,
	Transferable,
	ActionListener
{
    /**
     * Owning browser; its edb is used for every database lookup and its popup helpers build the
     * context menus.
     */
    EdbBrowser browser;
    /**
     * Receives selection, order-change, chooser and drag-start callbacks.
     */
    EdbCataloguePaneOwner myOwner;
    TableModel tableModel;
    /**
     * EID the outer actionPerformed acts on; mousePopupShow sets it last from the table selection,
     * and 0 means none.
     */
    int selectedEID;
    DragGestureRecognizer dgr;
    ArrayList viewColumns = new ArrayList();	// 列表示情報: 要素型はViewColumn
    /**
     * Table whose columns become extra view columns; null means the catalogue may mix tables,
     * which changes several default visibilities.
     */
    EdbTable table;
    /**
     * True while this pane is the drag source, so EIDDropListener ignores drops of its own data
     * back onto itself.
     */
    private boolean dragging = false;
    /**
     * Drops are handled only while this is true.
     */
    private boolean editable = false;
    public void setEditable( boolean e ){ editable = e; }

    /**
     * Maps a visible column number to its ViewColumn by counting only checked entries; for states
     * [on, off, on], nth 1 yields the third entry, and past the last visible one it returns null.
     */
    ViewColumn getViewColumn( int nth ){
	int n = 0;
	for( Iterator iter = viewColumns.iterator(); iter.hasNext(); ){
	    ViewColumn vc = (ViewColumn) iter.next();
	    if( ! vc.getState() ) continue;
	    if( n == nth ) return vc;
	    ++ n;
	}
	return null;
    }
    /**
     * Number of checked ViewColumns, which is the model's column count.
     */
    int getViewColumnNum(){
	int n = 0;
	for( Iterator iter = viewColumns.iterator(); iter.hasNext(); ){
	    ViewColumn vc = (ViewColumn) iter.next();
	    if( ! vc.getState() ) continue;
	    ++ n;
	}
	return n;
    }
    /**
     * Position c has among visible columns, counting only checked entries before it; a hidden c
     * still gets the index it would take if shown, and -1 means c is not in viewColumns.
     */
    int getColumnIndex( ViewColumn c ){
	int n = 0;
	for( Iterator iter = viewColumns.iterator(); iter.hasNext(); ){
	    ViewColumn vc = (ViewColumn) iter.next();
	    if( c == vc ) return n;
	    if( ! vc.getState() ) continue;
	    ++ n;
	}
	return -1;
    }

    // UI
    JTable catalogueTable;
    
    // variables
    private EdbCatalogue ca_objects;
    /**
     * Set by each edit to ca_objects; cleared only by resetModified and updateCatalogue.
     */
    private boolean modified = false;

    // getters
    public JTable getPane(){ return catalogueTable; }
    boolean isModified(){ return modified; }
    void resetModified(){ modified = false; }
    EdbCatalogue getCatalogue(){ return ca_objects; }
    /**
     * Swaps in a new catalogue; the -1 (header row) event tells the JTable its structure changed,
     * so columns are rebuilt before adjustColumnWidth caps their widths.
     */
    void updateCatalogue(EdbCatalogue ca) {
	ca_objects = ca;
	modified = false;
	catalogueTable.tableChanged(new TableModelEvent(tableModel, -1));
	adjustColumnWidth();
    }
    public int getSelectedCount(){
	return catalogueTable.getSelectedRowCount();
    }
    /**
     * Returns the EID of the first selected row, or 0 when nothing is selected (getSelectedRow
     * gives -1) or the index is out of range.
     */
    public int getSelectedEID(){
	int idx = catalogueTable.getSelectedRow();
	EdbCatalogue ca = ca_objects;
	if( 0 <= idx && idx < ca.size() ) return ca.getEID(idx);
	else return 0;
    }
    /**
     * A tuple held in the catalogue itself takes precedence; only when none is held and the EID
     * passes EDB.EIDisValid is it fetched from the database.
     */
    public EdbTuple getSelectedTuple(){
	int eid = getSelectedEID();
	Object o;
	if( (o=ca_objects.lookup(eid)) instanceof EdbTuple )
	    return (EdbTuple) o;
	if( EDB.EIDisValid(eid) )
	    return browser.edb.getTuple(eid);
	return null;
    }
    /**
     * With valid true, entries whose EID fails EDB.EIDisValid are left out; getTransferData uses
     * this so only valid EIDs leave the pane.
     */
    public EdbCatalogue getSelectedCatalogue( boolean valid ){
	int[] selRows = catalogueTable.getSelectedRows();
	int[] selEID = new int[selRows.length];
	EdbCatalogue ca = ca_objects;
	EdbCatalogue ca_sel = new EdbCatalogue();
	for( int i=0; i<selRows.length; ++i ){
	    int idx = selRows[i];
	    if( 0 <= idx && idx < ca.size() ){
		int eid = ca.getEID(idx);
		if( !valid || EDB.EIDisValid(eid) )
		    ca_sel.add(eid);
	    }
	}
	return ca_sel;
    }
    public void selectAllCatalogue(){
	catalogueTable.selectAll();
    }
    /**
     * EIDs are collected before removing because each removal shifts row indices. The selection is
     * cleared and the owner notified first, so the owner never reads a selected row that is about
     * to disappear.
     */
    public void deleteSelectedCatalogue(){
	int[] selRows = catalogueTable.getSelectedRows();
	int[] selEID = new int[selRows.length];
	EdbCatalogue ca = ca_objects;
	for( int i=0; i<selRows.length; ++i ){
	    int idx = selRows[i];
	    if( 0 <= idx && idx < ca_objects.size() )
		selEID[i] = ca.getEID(idx);
	}
	catalogueTable.clearSelection();
	myOwner.cataloguePaneSelectedEIDChanged();
	for( int i=0; i<selEID.length; ++i ){
	    ca_objects.remove(selEID[i]);
	    modified = true;
	}
	catalogueTable.tableChanged(new TableModelEvent(tableModel));
    }
    /**
     * Each selected entry is copied with its table's createTuple and stored under a new key one
     * below the catalogue's reported minimum EID. Entries with neither a held tuple nor a valid
     * EID are skipped.
     */
    public void duplicateSelectedCatalogue(){
	int[] selRows = catalogueTable.getSelectedRows();
	int[] selEID = new int[selRows.length];
	EdbCatalogue ca = ca_objects;
	for( int i=0; i<selRows.length; ++i ){
	    int idx = selRows[i];
	    if( 0 <= idx && idx < ca_objects.size() )
		selEID[i] = ca.getEID(idx);
	}
	for( int i=0; i<selEID.length; ++i ){
	    int eid = selEID[i];
	    EdbTuple tuple = null;
	    Object obj = ca_objects.lookup(eid);
	    if( obj instanceof EdbTuple )
		tuple = (EdbTuple) obj;
	    else if( EDB.EIDisValid(eid) )
		tuple = browser.edb.getTuple(eid);
	    if( tuple != null ){
		tuple = tuple.getTable().createTuple(tuple);
		ca_objects.add(ca_objects.getMinimumEID()-1,tuple);
		modified = true;
	    }
	}
	catalogueTable.tableChanged(new TableModelEvent(tableModel));
    }
    /**
     * Merges ca into this catalogue. A valid EID is added only if absent, with its held tuple if
     * it has one. An entry without a valid EID is added only when it is a tuple, under a new key
     * below the minimum. Afterwards the rows past the old size are selected; e.g. 5 rows plus 2
     * added selects rows 5 to 6.
     */
    public void appendCatalogue( EdbCatalogue ca ){
	int siz0 = ca_objects.size();
	int size = ca.size();
	catalogueTable.clearSelection();
	for( int i=0; i<size; ++i ){
	    int eid = ca.getEID(i);
	    Object o = ca.getObject(i);
	    if( EDB.EIDisValid(eid) ){
		if( ! ca_objects.contains(eid) ){
		    if( o instanceof EdbTuple )
			ca_objects.add(eid,o);
		    else
			ca_objects.add(eid);
		    modified = true;
		}
	    } else {
		if( o instanceof EdbTuple ){
		    ca_objects.add(ca_objects.getMinimumEID()-1,o);
		    modified = true;
		}
	    }
	}
	catalogueTable.tableChanged(new TableModelEvent(tableModel));
	if( siz0 < ca_objects.size() )
	    catalogueTable.setRowSelectionInterval
		( siz0, ca_objects.size()-1 );
	myOwner.cataloguePaneSelectedEIDChanged();
    }
    /**
     * When the key changes, the old entry is removed before the tuple is stored under nid; with
     * equal keys the add alone puts the new tuple under that key.
     */
    void replaceTuple( int id, int nid, EdbTuple tuple ){
	if( id != nid ) ca_objects.remove(id);
	ca_objects.add(nid,tuple);
	modified = true;
    }
    /**
     * Returns the object the catalogue holds for id, used where a caller needs the local copy
     * rather than the database one.
     */
    Object lookupObject( int id ){
	return ca_objects.lookup(id);
    }

    // 可視列情報
    private final static String TRIANGLE_UP = "\u25b2";
    private final static String TRIANGLE_DOWN = "\u25bc";
    private final static int CS = 8;
    /**
     * With no initialView, the column takes the given default. Otherwise it is only switched on
     * when its xn or its column's XN appears in views, and is never switched off. Unlisted columns
     * therefore keep the unselected state a new JCheckBoxMenuItem starts with.
     */
    private void setVisibleState( ViewColumn vc, String[] views, boolean def ){
	if( views == null ){
	    vc.setState(def);
	    return;
	}
	for( int i=0; i<views.length; ++i )
	    if( vc.xn.equals(views[i])
		|| (vc.ci!=null && vc.ci.equalsXN(views[i])) ){
		vc.setState(true);
		break;
	    }
    }

    // constructors
    EdbCataloguePane( EdbBrowser b, EdbCataloguePaneOwner o,
		      EdbTable ta, EdbCatalogue ca )
    {
	// Same as the full constructor with no initial view list, so every column takes its built-in
	// default visibility.
	this(b,o,ta,ca,null);
    }

    EdbCataloguePane( EdbBrowser b, EdbCataloguePaneOwner o,
		      EdbTable ta, EdbCatalogue ca, String[] initialView )
    {
	// Fields are assigned before the model is created because TupleValueMatrix and the listeners
	// read them.
	browser = b;
	myOwner = o;
	table = ta;
	ca_objects = ca;
	// The model is created before viewColumns is filled; its column count is computed from
	// viewColumns on each call, so the columns added below still appear.
	tableModel = new TupleValueMatrix(this);
	catalogueTable = new JTable(tableModel);
	catalogueTable.addMouseListener(this);
	tableModel.addTableModelListener(this);
	catalogueTable.setFont(EdbGUI.MENU_FONT);
	catalogueTable.getSelectionModel().addListSelectionListener(this);
	// ソート対象カラムの変更
	catalogueTable.getTableHeader().addMouseListener
	    (new MouseListener(){
		    public void mouseClicked( MouseEvent e ){}
		    // Builds the header popup. Both press and release call this because platforms differ
		    // on which event reports the popup trigger.
		    public void mousePopupShow( MouseEvent e ){
			if( ! e.isPopupTrigger() ) return;
			// カラムドラッグ終了
			TableColumn tc = catalogueTable.getTableHeader().getDraggedColumn();
			// Ends any column drag in progress so the header does not keep dragging while the
			// popup is open.
			if( tc != null ) catalogueTable.getTableHeader().setDraggedColumn(null);
			// カラムオーダー操作メニュー表示
			browser.popupMake(e);
			// columnAtPoint gives a view index, so it is converted to a model index before mapping
			// to the visible ViewColumn; a click beside the columns yields null and no order
			// items.
			ViewColumn vc = getViewColumn
			    ( catalogueTable.convertColumnIndexToModel
			      ( catalogueTable.getTableHeader().columnAtPoint( new Point(e.getX(),e.getY()) ) ) );
			if( vc != null ){
			    browser.popupSeparator();
			    // Order items are offered only for columns with an order name; for the built-in
			    // columns that means EID, EOID and MTime, and only when a table is set.
			    if( EdbText.isValid(vc.on) ){
				// Each item passes vc, so choosing it runs ViewColumn.actionPerformed; the last
				// argument is false for the order already in effect.
				browser.popupAdd( new EdbMenu.Item("無順",vc,vc.order!=0) );
				browser.popupAdd( new EdbMenu.Item("昇順 ("+TRIANGLE_UP+")",vc,vc.order!=1) );
				browser.popupAdd( new EdbMenu.Item("降順 ("+TRIANGLE_DOWN+")",vc,vc.order!=-1) );
			    }
			}
			browser.popupShow(e);
		    }
		    public void mousePressed( MouseEvent e ){
			mousePopupShow(e);
		    }
		    public void mouseReleased( MouseEvent e ){
			mousePopupShow(e);
		    }
		    public void mouseEntered( MouseEvent e ){}
		    public void mouseExited( MouseEvent e ){}
		}
	    );

	ViewColumn vc;

	// 汎用的BASE
	viewColumns.add(vc=new ViewColumn("STATUS","状態",null,32));
	setVisibleState(vc,initialView,(table==null));
	viewColumns.add(vc=new ViewColumn("base.eid","EID",(table==null)?null:"EID",48));
	setVisibleState(vc,initialView,true);
	viewColumns.add(vc=new ViewColumn("base.eoid","EOID",(table==null)?null:"EOID",48));
	setVisibleState(vc,initialView,false);
	viewColumns.add(vc=new ViewColumn("base.mapto","Mapto",null,64));
	setVisibleState(vc,initialView,false);
	viewColumns.add(vc=new ViewColumn("base.FromTo","Chronological",null,128));
	setVisibleState(vc,initialView,(table!=null&&table.isChronological()));
	viewColumns.add(vc=new ViewColumn("base.mtime","MTime",(table==null)?null:"MTIME",64));
	setVisibleState(vc,initialView,false);
	viewColumns.add(vc=new ViewColumn("base.operator","Operator",null,64));
	setVisibleState(vc,initialView,false);
	viewColumns.add(vc=new ViewColumn("base.avail","Available",null,32));
	setVisibleState(vc,initialView,false);
	viewColumns.add(vc=new ViewColumn("base.owner","Owner",null,64));
	setVisibleState(vc,initialView,true);
	viewColumns.add(vc=new ViewColumn("base.rdl","Read",null,32));
	setVisibleState(vc,initialView,false);
	viewColumns.add(vc=new ViewColumn("base.wrl","Write",null,32));
	setVisibleState(vc,initialView,false);
	viewColumns.add(vc=new ViewColumn("base.del","Delete",null,32));
	setVisibleState(vc,initialView,false);
	viewColumns.add(vc=new ViewColumn("TABLE","テーブル",null,64));
	setVisibleState(vc,initialView,(table==null));
	viewColumns.add(vc=new ViewColumn("CAPTION.PLAIN","見出し(PLAIN)",null,0));
	setVisibleState(vc,initialView,(table==null));
	viewColumns.add(vc=new ViewColumn("CAPTION.HTML","見出し(HTML)",null,0));
	setVisibleState(vc,initialView,false);

	// 各テーブル独自

	if( table != null ){

	    // Columns with caption mode 1 come first, then mode 2, both shown by default, then mode 0
	    // hidden by default; obsoleted columns are left out, and the three passes fix the menu and
	    // column order.
	    for( EdbColumn ci=table.getFirstColumn(); ci!=null; ci=ci.next() ){
		if( ci.isObsoleted() ) continue;
		if( ci.captionMode() != 1 ) continue;
		vc = new ViewColumn(ci);
		setVisibleState(vc,initialView,true);
		viewColumns.add(vc);
	    }
	    
	    for( EdbColumn ci=table.getFirstColumn(); ci!=null; ci=ci.next() ){
		if( ci.isObsoleted() ) continue;
		if( ci.captionMode() != 2 ) continue;
		vc = new ViewColumn(ci);
		setVisibleState(vc,initialView,true);
		viewColumns.add(vc);
	    }
	    
	    for( EdbColumn ci=table.getFirstColumn(); ci!=null; ci=ci.next() ){
		if( ci.isObsoleted() ) continue;
		if( ci.captionMode() != 0 ) continue;
		vc = new ViewColumn(ci);
		setVisibleState(vc,initialView,false);
		viewColumns.add(vc);
	    }

	}

	// Registers this pane as the drag gesture listener with copy as the only action, and installs
	// the drop listener on the same JTable.
	dgr = EdbDnD.createDefaultDragGestureRecognizer
	    (catalogueTable, DnDConstants.ACTION_COPY, this);
	dropListener = new EIDDropListener();
	DropTarget tmp = new DropTarget(catalogueTable,dropListener);
    }

    //////////////////////////////////////////////////////////////////////
    // View Column

    class ViewColumn
	extends JCheckBoxMenuItem
	implements ActionListener
    {
	/**
	 * xn identifies the column for setVisibleState and getValueAt; on is the order name, and
	 * without it the column cannot be sorted; name is the header text.
	 */
	String name, xn, on;
	EdbColumn ci;
	/**
	 * 1 ascending, -1 descending, 0 unordered; getColumnName turns the sign into an arrow.
	 */
	int order = 0;
	/**
	 * Preferred width in pixels; 0 leaves the column without a maximum in adjustColumnWidth.
	 */
	int width = 0;
	/**
	 * Columns built from a table column use its XN as both key and order name, take its stored
	 * order and keep width 0.
	 */
	ViewColumn( EdbColumn ci ){
	    super( "["+ci.makeCaption()+"]" );
	    this.ci = ci;
	    xn = on = ci.getXN();
	    name = "["+ci.makeCaption()+"]";
	    order = ci.getOrder();
	    setFont( EdbGUI.MENU_FONT );
	    addActionListener(this);
	}
	ViewColumn( String xn, String na, String on, int w ){
	    super( na );
	    this.ci = null;
	    this.xn = xn;
	    this.on = on;
	    name = na;
	    width = w;
	    setFont( EdbGUI.MENU_FONT );
	    addActionListener(this);
	}
	/**
	 * Ignores a repeat of the current order and columns without an order name. Otherwise it
	 * notifies the owner and signals a structure change, so the headers are rebuilt with the new
	 * arrow.
	 */
	public void setOrder( int o ){
	    if( o == order || !EdbText.isValid(on) ) return;
	    order = o;
	    myOwner.cataloguePaneOrderChanged(true);
	    catalogueTable.tableChanged(new TableModelEvent(tableModel,-1));
	}
	/**
	 * Handles both the header popup's order items and this checkbox itself. A plain toggle sends
	 * its own label as command, falls into the last branch, and rebuilds the columns with the new
	 * visibility.
	 */
	public void actionPerformed( ActionEvent e ){
	    String cmd = e.getActionCommand();
	    if( cmd.equals("昇順 ("+TRIANGLE_UP+")") )
		setOrder(1);
	    else if( cmd.equals("無順") )
		setOrder(0);
	    else if( cmd.equals("降順 ("+TRIANGLE_DOWN+")") )
		setOrder(-1);
	    else if( cmd.equals("カラムを隠す") ){
		// Hiding unchecks the item, then the structure change drops the column from the model.
		setState(false);
		TableModelEvent te = new TableModelEvent(tableModel,-1);
		catalogueTable.tableChanged(te);
		adjustColumnWidth();
	    }
	    else {
		catalogueTable.tableChanged(new TableModelEvent(tableModel,-1));
		adjustColumnWidth();
	    }
	}
    }

    /**
     * Callbacks through which the pane reports to whatever hosts it; isEIDChooser decides whether
     * the reference-select command is honoured.
     */
    interface EdbCataloguePaneOwner {
	boolean isEIDChooser();
	void cataloguePaneSelectedEIDChanged();
	void cataloguePaneEIDSelectedAction();
	void cataloguePaneOrderChanged( boolean self );
	void cataloguePaneStartDrag( DragGestureEvent e, EdbCataloguePane cp );
    }

    //////////////////////////////////////////////////////////////////////

    private void adjustColumnWidth(){
	// Caps each displayed column at twice its preferred width, e.g. EID at 48 may grow to 96.
	// Columns with width 0 are left without a cap.
	for( Enumeration c=catalogueTable.getTableHeader().getColumnModel().getColumns(); c.hasMoreElements(); ){
	    TableColumn column = (TableColumn) c.nextElement();
	    ViewColumn vc = getViewColumn(column.getModelIndex());
	    if( vc != null && vc.width > 0 )
		column.setMaxWidth( vc.width * 2 );
	}
    }

    //////////////////////////////////////////////////////////////////////

    public class TupleValueMatrix
	extends AbstractTableModel
    {
	/**
	 * The pane whose catalogue supplies the rows and which is passed as phantom listener, so loads
	 * trigger a repaint.
	 */
	EdbCataloguePane parent;
	
	TupleValueMatrix( EdbCataloguePane pane ){
	    this.parent = pane;
	}

	public int getRowCount(){
	    return parent.ca_objects.size();
	}

	public int getColumnCount(){
	    return getViewColumnNum();
	}

	/**
	 * A catalogue-held object takes precedence over the database phantom for display. The database
	 * phantom is still fetched for valid EIDs because the status column compares the two. Any
	 * phantom still loading shows a placeholder until phantomLoaded repaints.
	 */
	public Object getValueAt( int row, int column ){
	    int eid = parent.ca_objects.getEID(row);
	    EdbObject obj = null, dbobj = null, caobj = null;
	    Object o = parent.ca_objects.lookup(eid);
	    if( o instanceof EdbObject )
		obj = caobj = (EdbObject) o;
	    if( EDB.EIDisValid(eid) )
		dbobj = browser.edb.getPhantom(eid,parent);
	    if( obj==null ) obj = dbobj;
	    if( obj.isPhantom() )
		return "(loading...)";

	    ViewColumn vc = getViewColumn(column);
	    if( vc == null ) return "";
	    // Table-specific column: the value is the caption of the matching element. A mapped tuple
	    // whose mapping has not loaded shows a placeholder, and unavailable tuples are greyed with
	    // HTML.
	    if( vc.ci != null ){
		if( ! obj.isTuple() )
		    return "(loading...)";
		EdbTuple tuple = (EdbTuple) obj;
		tuple.mapping(parent);
		String value = "";
		EdbTC tc;
		if( (tc=tuple.seek(vc.ci.getXN())) != null )
		    value = tc.getCaption(parent).getMain();
		else if( tuple.maptoIsValid() && !tuple.isMapped() )
		    value = "(loading...)";
		if( ! tuple.getAvailable() )
		    value = "<html><font style=\"color:gray\">"+value+"</font></html>";
		return value;
	    }

	    // Status: an EID that fails EDB.EIDisValid is marked as unregistered in red. A local copy
	    // that differs from the database is marked as older when the database EOID is higher, else
	    // as different. A match, or no local copy, shows the equivalence sign.
	    if( vc.xn.equals("STATUS") )
		if( ! EDB.EIDisValid(eid) )
		    return "<html><font style=\"color:red\">未</font></html>";
		else if( dbobj.isTuple() ){
		    if( caobj != null && ! caobj.equivalents(dbobj) )
			if( dbobj.getEOID() > caobj.getEOID() )
			    return "<html><font style=\"color:red\">＞</font></html>";
			else
			    return "<html><font style=\"color:red\">≠</font></html>";
		    else
			return "⇔";
		}
		else
		    return "(checking...)";
	    else if( vc.xn.equals("base.eid") )
		return new Integer(obj.getEID());
	    else if( vc.xn.equals("base.eoid") )
		return new Integer(obj.getEOID());
	    else if( vc.xn.equals("base.mapto") )
		if( ! obj.maptoIsValid()  )
		    return "";
		else {
		    // Mapped-to, operator and owner values are shown as the referenced tuple's caption in
		    // brackets, each fetched as a phantom that may still be loading.
		    EdbObject mobj = browser.edb.getPhantom(obj.getMapto(),parent);
		    if( ! mobj.isTuple() )
			return "(loading...)";
		    else
			return "["+((EdbTuple)mobj).makeCaption(parent)+"]";
		}
	    else if( vc.xn.equals("base.FromTo") ){
		// Shows the period as from and to joined by a wave dash, or empty when neither date is
		// usable.
		EdbDate f = obj.getDateFrom();
		EdbDate t = obj.getDateTo();
		if( !f.isUsable() && !t.isUsable() )
		    return "";
		else
		    return f.toString()+"\u301c"+t.toString();
	    }
	    else if( vc.xn.equals("base.mtime") )
		if( obj.isPhantom() )
		    return "(loading...)";
		else {
		    new Date(obj.getMTime()*1000L);
		    // MTime is stored in seconds; multiplying by 1000L in long arithmetic gives the
		    // milliseconds Date expects, e.g. 1000 seconds becomes 1000000 ms.
		    return new Date(obj.getMTime()*1000L).toString();
		}
	    else if( vc.xn.equals("base.operator") )
		if( ! EDB.EIDisValid(obj.getOperator())  )
		    return "";
		else {
		    EdbObject oobj = browser.edb.getPhantom(obj.getOperator(),parent);
		    if( ! oobj.isTuple() )
			return "(loading...)";
		    else
			return "["+((EdbTuple)oobj).makeCaption(parent)+"]";
		}
	    else if( vc.xn.equals("base.avail") )
		if( obj.isPhantom() )
		    return "(loading...)";
		else
		    return obj.getAvailable()?"有効":"<html><font style=\"color:gray\">無効</font></html>";
	    else if( vc.xn.equals("base.owner") )
		if( ! EDB.EIDisValid(obj.getOwner())  )
		    return "";
		else {
		    EdbObject oobj = browser.edb.getPhantom(obj.getOwner(),parent);
		    if( ! oobj.isTuple() )
			return "(loading...)";
		    else
			return "["+((EdbTuple)oobj).makeCaption(parent)+"]";
		}
	    else if( vc.xn.equals("base.rdl") ){
		// Permission columns show the level as text and turn it red when it is not 0.
		int p = obj.getBase().getRead();
		if( p == 0 )
		    return EdbPermission.getString(p,false);
		else {
		    return "<html><font style=\"color:red\">"
			+EdbPermission.getString(p,false)
			+"</font></html>";
		}
	    }
	    else if( vc.xn.equals("base.wrl") ){
		int p = obj.getBase().getWrite();
		if( p == 0 )
		    return EdbPermission.getString(p,false);
		else {
		    return "<html><font style=\"color:red\">"
			+EdbPermission.getString(p,false)
			+"</font></html>";
		}
	    }
	    else if( vc.xn.equals("base.del") ){
		int p = obj.getBase().getDelete();
		if( p == 0 )
		    return EdbPermission.getString(p,false);
		else {
		    return "<html><font style=\"color:red\">"
			+EdbPermission.getString(p,false)
			+"</font></html>";
		}
	    }
	    else if( vc.xn.equals("TABLE") ){
		if( obj.isPhantom() ){
		    return "(loading...)";
		}
		else if( obj.isTuple() ){
		    EdbTuple tuple = (EdbTuple) obj;
		    return "【"+tuple.getTable().makeCaption()+"】";
		}
	    }
	    else if( vc.xn.equals("CAPTION.PLAIN") ){
		if( obj.isPhantom() )
		    return "(loading...)";
		// Caption columns render through EdbPrint with this pane as phantom listener, so captions
		// needing unloaded objects are repainted later.
		EdbPrint ep = EdbPrint.getInstance(browser.edb,"CAPTION","PLAIN");
		ep.setPhantomListener(parent);
		ep.setPrintAlert(true);
		ep.print(obj);
		String s = ep.getOutput();
		return obj.getAvailable()?s:"<html><font style=\"color:gray\">"+s+"</font></html>";
	    }
	    else if( vc.xn.equals("CAPTION.HTML") ){
		if( obj.isPhantom() )
		    return "(loading...)";
		EdbPrint ep = EdbPrint.getInstance(browser.edb,"CAPTION","HTML");
		ep.setPhantomListener(parent);
		ep.setPrintAlert(true);
		ep.print(obj);
		String s = ep.getOutput();
		return obj.getAvailable()?
		    "<html>"+s+"</html>":
		    "<html><font style=\"color:gray\">"+s+"</font></html>";
	    }

	    return "";
	}

	/**
	 * Appends an up arrow for ascending and a down arrow for descending order, so the header shows
	 * the current sort.
	 */
	public String getColumnName( int column ){
	    ViewColumn vc = getViewColumn(column);
	    if( vc != null )
		if( vc.order > 0 )
		    return vc.name+" "+TRIANGLE_UP;
		else if( vc.order < 0 )
		    return vc.name+" "+TRIANGLE_DOWN;
		else
		    return vc.name;
	    else
		return "";
	}

	/**
	 * Only EID and EOID report Integer, so JTable uses its numeric renderer for them; every other
	 * column, and an unmapped index, reports String.
	 */
	public Class getColumnClass( int column ){
	    ViewColumn vc = getViewColumn(column);
	    if( vc == null )
		return stringClass;
	    else if( vc.ci != null )
		return stringClass;
	    else if( vc.xn.equals("STATUS") )
		return stringClass;
	    else if( vc.xn.equals("base.eid") )
		return integerClass;
	    else if( vc.xn.equals("base.eoid") )
		return integerClass;
	    else if( vc.xn.equals("base.mapto") )
		return stringClass;
	    else if( vc.xn.equals("base.FromTo") )
		return stringClass;
	    else if( vc.xn.equals("base.mtime") )
		return stringClass;
	    else if( vc.xn.equals("base.operator") )
		return stringClass;
	    else if( vc.xn.equals("base.avail") )
		return stringClass;
	    else if( vc.xn.equals("base.owner") )
		return stringClass;
	    else if( vc.xn.equals("base.rdl") )
		return stringClass;
	    else if( vc.xn.equals("base.wrl") )
		return stringClass;
	    else if( vc.xn.equals("base.del") )
		return stringClass;
	    else if( vc.xn.equals("CAPTION.PLAIN") )
		return stringClass;
	    else if( vc.xn.equals("CAPTION.HTML") )
		return stringClass;
	    return stringClass;
	}

    }

    //////////////////////////////////////////////////////////////////////

    public void tableChanged( TableModelEvent e ){
	// Every model event, including the pane's own refreshes, is forwarded to the owner as an order
	// change made by this pane.
	myOwner.cataloguePaneOrderChanged(true);
    }

    /**
     * Called when a phantom requested with this pane as listener has loaded; a repaint makes
     * getValueAt run again and replace the placeholders.
     */
    public void phantomLoaded( EdbPhantom phantom ){
	if( catalogueTable != null )
	    catalogueTable.repaint();
    }

    /**
     * Any change of row selection is passed on to the owner.
     */
    public void valueChanged( ListSelectionEvent e ){
	setSelectedEID();
    }

    /**
     * Acts on selectedEID as set by the last popup, and does nothing when it is not a valid EID;
     * the reference-select command is honoured only when the owner is an EID chooser.
     */
    public void actionPerformed( ActionEvent e ){
	String cmd = e.getActionCommand();
	if( EDB.EIDisValid(selectedEID) ){
	    if( myOwner.isEIDChooser() && cmd.equals("参照選択") )
		myOwner.cataloguePaneEIDSelectedAction();
	    else if( cmd.equals("閲覧") )
		EdbTupleBrowser.openTupleBrowser(browser.edb,selectedEID);
	    else if( cmd.equals("Web閲覧") )
		EdbBrowser.openWebBrowser(browser.edb,selectedEID);
	    else if( cmd.equals("編集") )
		EdbTupleBrowser.openTupleEditor(browser.edb,selectedEID);
	    else if( cmd.equals("複製して編集") )
		EdbTupleBrowser.createTupleAndEdit(browser.edb,table,selectedEID);
	}
    }

    //////////////////////////////////////////////////////////////////////

    public void mouseClicked( MouseEvent e ){
	e.getComponent();
	// On the click browser.isSimpleButton1Click2 accepts, the first selected row's EID is opened
	// in a tuple browser if it is valid.
	if( browser.isSimpleButton1Click2(e ) ){
	    int eid = 0;
	    int selectedRows = catalogueTable.getSelectedRowCount();
	    if( selectedRows==0 ) return;
	    int idx = catalogueTable.getSelectedRow();
	    EdbCatalogue ca = ca_objects;
	    if( 0 <= idx && idx < ca.size() ) eid = ca.getEID(idx);
	    if( EDB.EIDisValid(eid) )
		EdbTupleBrowser.openTupleBrowser
		    (browser.edb,eid);
	}
    }

    void setSelectedEID(){
	myOwner.cataloguePaneSelectedEIDChanged();
    }

    /**
     * Builds the row popup in two parts. The first part acts on the row under the mouse. The
     * second is a submenu for the first selected row. selectedEID ends up holding the selected
     * row's EID, which the outer actionPerformed then uses.
     */
    public void mousePopupShow( MouseEvent e ){
	e.getComponent();

	// マウスの位置の行からEIDの取得
	if( ! e.isPopupTrigger() ) return;
	// Reset so that a click below the last row leaves it 0 and adds no single-row items.
	selectedEID = 0;
	int row = catalogueTable.rowAtPoint( new Point(e.getX(),e.getY()) );
	if( row >= 0 ) {
	    EdbCatalogue ca = ca_objects;
	    if( 0 <= row && row < ca.size() )
		selectedEID = ca.getEID(row);
	}

	// 単一行のメニュー
	browser.popupMake(e);
	if( EDB.EIDisValid(selectedEID) ){
	    EdbTuple tuple = browser.edb.getTuple(selectedEID);
	    browser.popupAdd(new EdbMenu.Item(new EdbBrowser.OpenAction(browser.edb,selectedEID) ));
	    browser.popupAdd(new EdbMenu.Item(new EdbBrowser.OpenWebAction(browser.edb,selectedEID) ));
	    browser.popupAdd(new EdbMenu.Item(new EdbBrowser.EditAction(browser.edb,selectedEID) ));
	    browser.popupAdd(new EdbMenu.Item(new EdbTupleBrowser.CreateAndEditAction(browser.edb,tuple.getTable(),selectedEID) ));
	}

	// 選択範囲からEIDの取得
	selectedEID = 0;
	int selectedRows = catalogueTable.getSelectedRowCount();
	if( selectedRows != 0 ){
	    int idx = catalogueTable.getSelectedRow();
	    EdbCatalogue ca = ca_objects;
	    if( 0 <= idx && idx < ca.size() )
		selectedEID = ca.getEID(idx);
	}
	if( EDB.EIDisValid(selectedEID) ){
	    EdbTuple tuple = browser.edb.getTuple(selectedEID);
	    browser.popupSeparator();
	    EdbMenu mi;
	    browser.popupAdd(mi=new EdbMenu("選択情報について"));
	    mi.add(new EdbMenu.Item(new EdbBrowser.OpenAction(browser.edb,selectedEID) ));
	    mi.add(new EdbMenu.Item(new EdbBrowser.OpenWebAction(browser.edb,selectedEID) ));
	    mi.add(new EdbMenu.Item(new EdbBrowser.EditAction(browser.edb,selectedEID) ));
	    mi.add(new EdbMenu.Item(new EdbTupleBrowser.CreateAndEditAction(browser.edb,tuple.getTable(),selectedEID) ));
	}

	browser.popupShow(e);
    }
    public void mousePressed( MouseEvent e ){
	mousePopupShow(e);
    }
    public void mouseReleased( MouseEvent e ){
	mousePopupShow(e);
    }
    public void mouseEntered( MouseEvent e ){}
    public void mouseExited( MouseEvent e ){}

    //////////////////////////////////////////////////////////////////////

    public Object getTransferData( DataFlavor flavor ){
	// Only serialized-object flavors are answered, with the valid selected EIDs; an empty
	// selection yields null.
	if( flavor.isFlavorSerializedObjectType() ){
	    EdbCatalogue ca = getSelectedCatalogue(true);
	    if( ca.size() > 0 )
		return ca;
	}
	return null;
    }			
    
    /**
     * Offers one flavor whose representation class is EdbCatalogue; the class is looked up once
     * and cached in the static catalogueClass.
     */
    public DataFlavor[] getTransferDataFlavors(){
	try {
	    return new DataFlavor[] {
		new DataFlavor
		(catalogueClass!=null? catalogueClass :
		 (catalogueClass=classForName("jp.ac.ixteria.edb.EdbCatalogue")),
		 "EdbCatalogue" )
	    };
	} catch( Exception ex ){
	    System.out.println(ex);
	}
	return null;
    }
    
    /**
     * Supported only when the flavor's representation class is the cached EdbCatalogue class.
     */
    public boolean isDataFlavorSupported( DataFlavor flavor ){
	if( flavor.isFlavorSerializedObjectType() ){
	    Class c = flavor.getRepresentationClass();
	    if( c == (catalogueClass!=null? catalogueClass :
		      (catalogueClass=classForName("jp.ac.ixteria.edb.EdbCatalogue"))) )
		return true;
	}
	return false;
    }
    
    /**
     * Reports the selection to the owner, lets the owner start the drag, then marks this pane as
     * source until dragDropEnd.
     */
    public void dragGestureRecognized( DragGestureEvent dge ){
	setSelectedEID();
	myOwner.cataloguePaneStartDrag(dge,this);
	dragging = true; }
    public void dragEnter( DragSourceDragEvent dsde ){}
    public void dragExit( DragSourceEvent dse ){}
    public void dragOver( DragSourceDragEvent e ){}
    public void dragDropEnd( DragSourceDropEvent dsde ){
	dragging = false; }
    public void dropActionChanged( DragSourceDragEvent dsde ){}

    //////////////////////////////////////////////////////////////////////

    public class EIDDropListener
	implements DropTargetListener
    {
	/**
	 * Greys the background as drop feedback, but only when drops are allowed and the drag did not
	 * start here.
	 */
	public void dragEnter( DropTargetDragEvent e ){
	    if( editable && !dragging ){
		DataFlavor[] flavors = e.getCurrentDataFlavors();
		dragEntered();
	    }
	}
	public void dragExit( DropTargetEvent e ){
	    if( editable && !dragging )
		dragExited();
	}
	public void dragOver( DropTargetDragEvent e ){}
	public void dropActionChanged( DropTargetDragEvent e ){}
	/**
	 * Reads the dropped data in the given flavor. A single EdbEID becomes a one-entry catalogue,
	 * and both kinds are merged through appendCatalogue and confirmed with dropComplete(true). A
	 * read failure or another type returns false, so the caller tries the next flavor.
	 */
	private boolean getDropObject( DropTargetDropEvent dtde, DataFlavor flavor, boolean accepted ){
	    Object o = null;
	    try {
		Transferable tr = dtde.getTransferable();
		o =  tr.getTransferData(flavor);
	    } catch( Exception ex ){
		System.err.println(ex);
	    }
	    if( o==null )
		return false;
	    if( o instanceof EdbEID ){
		EdbCatalogue ca = new EdbCatalogue();
		ca.add(((EdbEID)o).get());
		appendCatalogue(ca);
		dtde.dropComplete(true);
		return true;
	    }
	    else if( o instanceof EdbCatalogue ){
		EdbCatalogue ca = (EdbCatalogue) o;
		appendCatalogue(ca);
		dtde.dropComplete(true);
		return true;
	    }
	    else {
		return false;
	    }
	}
	/**
	 * Restores the background first, then tries every EdbCatalogue flavor before any EdbEID
	 * flavor. The drop is accepted once, on the first matching flavor.
	 */
	public void drop( DropTargetDropEvent dtde ){
	    if( editable && !dragging ){

		dragExited();

		boolean accepted = false;
		try {
		    Transferable tr = dtde.getTransferable();
		    DataFlavor[] flavors = tr.getTransferDataFlavors();

		    DataFlavor desired = 
			new DataFlavor
			(catalogueClass!=null? catalogueClass :
			 (catalogueClass=classForName("jp.ac.ixteria.edb.EdbCatalogue")),
			 "EdbCatalogue" );
		    for( int i=0; i<flavors.length; ++i )
			if( desired.equals(flavors[i]) ){
			    if( ! accepted ){
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
				accepted = true;
			    }
			    if( getDropObject(dtde,flavors[i],accepted) )
				return;
			}

		    desired = 
			new DataFlavor(
			eidClass!=null? eidClass :
			(eidClass=classForName("jp.ac.ixteria.edb.EdbEID")),
			"EdbEID");

		    for( int i=0; i<flavors.length; ++i )
			if( desired.equals(flavors[i]) ){
			    if( ! accepted ){
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
				accepted = true;
			    }
			    if( getDropObject(dtde,flavors[i],accepted) )
				return;
			}

		} catch( Exception ex ){ ex.printStackTrace(); }

		// With no matching flavor the drop is rejected; when accepted but no flavor gave usable
		// data, it is completed as failed.
		if( ! accepted )
		    dtde.rejectDrop();
		else
		    dtde.dropComplete(false);
	    }
	}
    }

    /**
     * Created in the constructor and attached to catalogueTable through its DropTarget.
     */
    EIDDropListener dropListener = null;

    //////////////////////////////////////////////////////////////////////
    // util

    private void dragEntered(){
	// Background change used as drop-zone feedback; dragExited restores white.
	getPane().setBackground(Color.LIGHT_GRAY);
    }

    private void dragExited(){
	getPane().setBackground(Color.WHITE);
    }

    //////////////////////////////////////////////////////////////////////
    
    static Class classForName( String className ){
	try {
	    // Class.forName() throws NullPointerException
	    // if className is null
	    return Class.forName(className);
	} catch( ClassNotFoundException ex ){
	    throw (NoClassDefFoundError)(new NoClassDefFoundError()).
		initCause(ex);
	}
    }
    
    static Class stringClass = String.class;
    static Class integerClass = Integer.class;
    /**
     * Filled on first use by the flavor code and shared by all panes; null means not yet looked
     * up.
     */
    static Class catalogueClass = null;
    static Class eidClass = null;
    
}
