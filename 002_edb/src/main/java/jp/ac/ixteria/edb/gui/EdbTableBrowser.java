/*
 * A table-browsing window that lists one table's records filtered by a set of toggleable classify
 * conditions and a caption search. openTableBrowser keeps one browser per condition key and starts
 * run() on a new thread to build the window. Classifiers, the search field and column ordering all
 * feed updateClassifyCondition. It ANDs the checked conditions, builds a sort string from the
 * visible columns, queries through egLook and refreshes the list and status label. Selecting a row
 * updates the caption strip and an optional tuple preview. In seeker mode the chosen EID goes to a
 * listener and the window hides. Table change events only set a flag, which is consumed when the
 * window is next activated.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.event.EdbTableEvent;
import jp.ac.ixteria.edb.event.EdbTableListener;

public class EdbTableBrowser extends EdbBrowser implements EdbTableListener, EdbMenu.EditMenuListener, EdbCataloguePane.EdbCataloguePaneOwner, EdbTableClassify.ClassifyListener {
    private static final int WIDTH = 768, HEIGHT = 512;
    /**
     * Static map from "condition:mode:eid" keys to browsers, so reopening with the same key shows
     * the existing window with its state instead of building a new one.
     */
    private static Hashtable conditionList = new Hashtable();
    /**
     * Condition given at creation; it seeds each column pane's initial condition and the first
     * query in run().
     */
    private EdbTableCondition tableCondition;
    private EdbTable table;
    /**
     * Column value panes only, in table column order; a subset of ccList used to rebuild the left
     * panel.
     */
    private ArrayList cvpList;
    /**
     * Every classify item: operator special conditions first, then conditions on the object of
     * interest, then column panes; created at the start of run() before any item is added.
     */
    private ArrayList ccList;
    /**
     * Only counts as a chooser together with a non-null eidListener; see isEIDChooser.
     */
    private boolean isSeeker;
    private EdbEIDListener eidListener;
    private JPanel controlPanel;
    private JTextField searchText;
    private JLabel statusLabel;
    private JScrollPane tvpScrollPane;
    JSplitPane lowerSplitPane;
    private EdbCataloguePane tvp;
    private JPanel classifyPanel;
    public EdbObject getObject(){ return table; }
    public int getEID(){ return table.getEID(); }
    /**
     * Stay at these defaults unless the constructor received both a valid mode and a valid EID.
     */
    private String modeOfInterest = "";
    private int eidOfInterest = 0;
    /**
     * Set by table events and cleared on window activation, so the re-query is deferred until the
     * user returns to this window.
     */
    private boolean table_tuples_are_changed = false;
    // テーブルの情報が変化した
    public void edbTableTupleChanged(EdbTableEvent ev){
	// Only records the change; the list is refreshed in processWindowEvent.
	table_tuples_are_changed = true;
    }
    // 自オブジェクトのブラウザ 
    public EdbBrowser getBrowser(){ return this; }
    public void browserRedraw(boolean force){}

    // テーブルブラウザにGUI系オブジェクトを登録
    public void registEditorObject(EdbEditorObject eo){
	// Registers with whichever tuple editor is current at call time; setTuplePane later replaces
	// that editor with a new instance.
	tupleEditor.registEditorObject(eo);
    }

    /*======================== MenuBar ========================*/
    JMenuBar mainMenuBar = new JMenuBar();

    protected JMenu editMenu, tableMenu, dataMenu, viewMenu, classifyMenu;
    protected JMenu selectedDataMenu;
    JMenuItem openTableWebMenuItem;
    /**
     * Result of the most recent query; the save and output actions work on it.
     */
    EdbCatalogue ca_tuples; // このテーブルで条件によって選択された項目のカタログ

    /**
     * Puts the condition text in the title when a condition is given, then queries with that
     * condition and sort string and keeps the result in ca_tuples.
     */
    private EdbCatalogue makeTVPObjects(EdbTableCondition tcon, String order){
	// TableBrowserのTitle変更
	if (tcon!=null){
	    setTitle("テーブル:【"+table.makeCaption()+"】("+tcon.makeEGCondition()+")");
	} else {
	    setTitle("テーブル:【"+table.makeCaption()+"】");
	}
	ca_tuples = edb.egLook(tcon, order);
	return ca_tuples;
    }

    /**
     * Not forced, so when the rebuilt condition string matches the last one no query is run.
     */
    public void classifyConditionChanged(EdbTableClassify classify){
	remakeClassify(classify);
	updateClassifyCondition(false);
    }

    // 選択状態が変化した
    public void classifyStateChanged(EdbTableClassify classify){
	// Returns until run() has created cvpList, so state events during construction are ignored.
	if(cvpList==null) return; // 初期化がまだ
	if(classifyPanel==null) classifyPanel = new JPanel(new GridLayout(0,1));
	// Rebuilds the left panel from scratch with only the checked column panes, keeping column
	// order.
	classifyPanel.removeAll();
	Iterator iter = cvpList.iterator();
	while(iter.hasNext()){
	    EdbTableClassify.ColumnValuePane cvp = (EdbTableClassify.ColumnValuePane)iter.next();
	    if(cvp.getState()) classifyPanel.add(cvp.pane);
	}
	lowerSplitPane.setLeftComponent(classifyPanel);
	remakeClassify(classify);
	updateClassifyCondition(false);
    }

    // 条件が変更された,　CCのEXというか除外条件(などが変更された)
    private void remakeClassify(EdbTableClassify excvp){
	Iterator iter = ccList.iterator();
	while(iter.hasNext()){
	    EdbTableClassify cvp = (EdbTableClassify)iter.next();
	    if(!cvp.getState() || cvp==excvp) continue; // 選択されていないか,原因は自身
	    cvp.setClassifyBaseCondition(makeAllCondition(cvp));
	}
    }

    // 選択された分類の条件をすべてANDしたもを返す
    public EdbTableCondition makeAllCondition(EdbTableClassify excvp){
	EdbTableCondition tcon = new EdbTableCondition(table);
	if(ccList==null) return tcon; // まだ
	Iterator iter = ccList.iterator();
	while(iter.hasNext()){
	    EdbTableClassify cvp = (EdbTableClassify)iter.next();
	    // Passing null excludes nothing, which is how updateClassifyCondition gets the full
	    // condition.
	    if(cvp==excvp) continue; // 原因は除外
	    if(cvp.getState()){
		EdbCondition ccon = cvp.getCondition();
		// A checked classifier with no condition adds nothing but is still repainted.
		if(ccon!=null) tcon.addCondition(ccon);
		cvp.repaintPane();
	    }
	    // テーブルブラウザから条件を操作しはじめると
	    // 分類部カラムフィールドと左の状態パネルの整合が崩れる。
	    // そこで、操作後にリペイントすることで対処
	    // 実際変化しているのは選択状態だけなので、いまのところここでリペイントしておく
	}
	String s = searchText.getText(); // 値または無効値
	// Only valid text adds a regex match on the CAP column, so every classifier base and the main
	// query share the search filter.
	if(EdbText.isValid(s)){ // 無効値の場合、再取り出しの必要なし
	    tcon.addCondition(EdbColumnCondition.createRegexCondition(table, "CAP", EdbText.toRegexCaption(s)));
	}
	return tcon;
    }

    /**
     * Condition string of the last query; updateClassifyCondition compares against it to skip
     * repeat queries.
     */
    String previousCondition = "";

    // 選択レコードの更新
    public void updateClassifyCondition(boolean force){
	// 条件を取り出して、
	EdbTableCondition tcon = makeAllCondition(null); // 自身、ここのタイミングでは除外しない
	// ステータスパネルに表示、次からタイトルも
	// リストを更新
	String cons = tcon.makeEGCondition();
	// A sort-order change alone leaves cons unchanged, so it re-queries only when force is true.
	if(!force && cons.equals(previousCondition)) return;
	previousCondition = cons;
	String order = "";
	// Walks columns in displayed order; convertColumnIndexToModel maps a display position to the
	// model index that getViewColumn expects.
	int size = tvp.getPane().getColumnCount();
	for(int i=0; i<size; i++){
	    EdbCataloguePane.ViewColumn vc = tvp.getViewColumn(tvp.getPane().convertColumnIndexToModel(i));
	    // Columns without a valid name are skipped. Positive order adds the name as it is,
	    // negative adds it with a leading "!" and zero adds nothing. For example, displayed X(1),
	    // Y(0), Z(-1) gives "X !Z".
	    if(EdbText.isValid(vc.on)){ // 列
		if(vc.order>0){
		    if(EdbText.isValid(order)) order += " ";
		    order += vc.on;
		} else if(vc.order<0){
		    if(EdbText.isValid(order)) order += " ";
		    order += "!"+vc.on;
		}
	    }
	}
	tvp.updateCatalogue(makeTVPObjects(tcon, order));
	// The count shown comes from the catalogue just installed, not from ca_tuples directly.
	statusLabel.setText(table.makeCaption()+" : ("+tvp.getCatalogue().size()+"件)");
    }
    
    /*==================== Constructor ====================*/
    private EdbTableBrowser(EdbTableCondition tcon, String moi, int eoi){
	super(tcon.getEDB(), "");
	tableCondition = tcon;
	table = tcon.getTable();
	// Replaces the EDB set by super with the one owning the table.
	edb = table.getEDB();
	// If either the mode or the EID is invalid, both keep their defaults, and run() adds no
	// conditions for an object of interest.
	if(EdbText.isValid(moi) && EDB.EIDisValid(eoi)){
	    modeOfInterest = moi;
	    eidOfInterest = eoi;
	}
    }

    /*==================== Child ====================*/
    EdbTuple currentTuple = null;
    JPanel selectedPanel;
    EdbCaptionObject selectedEIDObject;
    JSplitPane mainPanel;
    JPanel mainLeftPanel, mainRightPanel;
    JMenuItem openWebMenuItem;
    JMenuItem openWebHistoryMenuItem;
    JMenuItem editMenuItem;
    JMenuItem duplicateEditMenuItem;

    public EdbTuple getTuple(){ return currentTuple; }

    public void editorStateChanged(EdbEditor e){}

    // TupleEditor:メインパネル右側表示部
    EdbTupleEditor tupleEditor;
    JComponent tuplePane;

    /*==================== TupleEditor画面作成 ====================*/
    JComponent makeTuplePane(){
	tupleEditor = new EdbTupleEditor(this);
	tuplePane = tupleEditor.getPanel();
	tuplePane.validate();
	return tuplePane;
    }

    /**
     * Compares by identity. currentTuple is updated even while the preview is hidden, so
     * tuplePreviewControl(true) can load it later. A null tuple clears currentTuple but leaves the
     * old editor on screen.
     */
    void setTuplePane(EdbTuple tuple){
	if(currentTuple==tuple) return; // 同じ情報なら何もしない
	currentTuple = tuple;
	if(tuple==null) return;
	// While the preview is hidden no editor is built and the selected-data menu stays as it was.
	if(!tuplePane.isVisible()) return;
	tupleEditor = new EdbTupleEditor(this);
	mainRightPanel.removeAll();
	mainRightPanel.add(tuplePane = tupleEditor.getPanel(), BorderLayout.CENTER);
	// This is the only place that enables the selected-data menu, which makeMenus creates
	// disabled.
	selectedDataMenu.setText("選択情報(EID="+tuple.getEID()+")");
	selectedDataMenu.setEnabled(true);
	tupleEditor.setTuple(tuple.duplicate());
	tuplePane.revalidate();
    }

    /**
     * When the selection has no valid EID, the caption strip is cleared but the tuple preview
     * keeps its last tuple.
     */
    public void cataloguePaneSelectedEIDChanged(){
	int eid = tvp.getSelectedEID();
	if(EDB.EIDisValid(eid)){
	    selectedEIDObject.setTuple(edb.getTuple(eid));
	    setTuplePane(edb.getTuple(eid));
	} else {
	    selectedEIDObject.setTuple(null);
	}
	selectedEIDObject.show();
    }
    /**
     * Seeker action: it uses eidListener without a null check, so it relies on createSeeker having
     * set it. The window is hidden even when no EID was accepted.
     */
    public void cataloguePaneEIDSelectedAction(){
	EdbCatalogue ca = tvp.getSelectedCatalogue(true);
	// Positions whose EID the listener does not accept are stored as 0; with several accepted
	// EIDs the first accepted one is passed.
	int siz = ca.size();
        int[] selEID = new int[siz];
        int anum = 0;
        int aeid = 0;
	// Example: selected EIDs 5, 7 and 9 with only 7 and 9 accepted give selEID {0,7,9}, anum 2,
	// and 7 is passed to the listener.
	for(int i=0; i<siz; i++) {
		int eid = ca.getEID(i);
		if(eidListener.acceptableEID(eid)) {
			if(anum==0) aeid = eid;
			selEID[i] = eid;
			anum++;
		} else {
			selEID[i] = 0;
		}
	}
	if (anum == 1) {
		eidListener.eidListenerSetEID(aeid);
	} else if (anum > 1) {
		eidListener.eidListenerSetEID(aeid);
	}
	invisible();
    }

    public void cataloguePaneOrderChanged(boolean force){
	updateClassifyCondition(force);
    }

    /*==================== TableBrowser本体 ====================*/

    public void run(){
	setSize(WIDTH, HEIGHT);
	setLocation(EdbGUI.getScreenWidth()-WIDTH, 0);
	setVisible(true);
	EdbCursor.setWaitCursor(this);
	classifyMenu = new JMenu("分類"); classifyMenu.setFont(EdbGUI.MENUBAR_FONT);
	ccList = new ArrayList(); // まずここで作成
	int op = edb.getOperator();
	// Operator conditions are added only for a valid operator who is not also the object of
	// interest, which keeps the two sets from duplicating. All four start unchecked.
	if(EDB.EIDisValid(op) && op!=eidOfInterest){
	    EdbTableClassify.SpecialCondition sc;
	    sc = new EdbTableClassify.SpecialCondition(table, this, "貴方を参照する情報", "REF", op, false);
	    ccList.add(sc); classifyMenu.add(sc);
	    sc = new EdbTableClassify.SpecialCondition(table, this, "貴方が所有する情報", "OWN", op, false);
	    ccList.add(sc); classifyMenu.add(sc);
	    sc = new EdbTableClassify.SpecialCondition(table, this, "貴方が権限をもつ情報", "PERM", op, false);
	    ccList.add(sc); classifyMenu.add(sc);
	    sc = new EdbTableClassify.SpecialCondition(table, this, "貴方をマップする情報", "MAP", op, false);
	    ccList.add(sc); classifyMenu.add(sc);
	    classifyMenu.addSeparator();
	}
	if(EDB.EIDisValid(eidOfInterest)){
	    EdbObject obj = edb.getObject(eidOfInterest);
	    // Only a tuple yields these four conditions. The one whose mode equals modeOfInterest
	    // starts checked; for example, opening with mode "OWN" checks the "owns" item.
	    if(obj.isTuple()){
		EdbTuple tuple = (EdbTuple)obj;
		String cap = tuple.makeCaption();
		EdbTableClassify.SpecialCondition sc;
		sc = new EdbTableClassify.SpecialCondition(table, this, "["+cap+"]を参照する情報", "REF", eidOfInterest, modeOfInterest.equals("REF"));
		ccList.add(sc); classifyMenu.add(sc);
		sc = new EdbTableClassify.SpecialCondition(table, this, "["+cap+"]が所有する情報", "OWN", eidOfInterest, modeOfInterest.equals("OWN"));
		ccList.add(sc); classifyMenu.add(sc);
		sc = new EdbTableClassify.SpecialCondition(table, this, "["+cap+"]が権限をもつ情報", "PERM", eidOfInterest, modeOfInterest.equals("PERM"));
		ccList.add(sc); classifyMenu.add(sc);
		sc = new EdbTableClassify.SpecialCondition(table, this, "["+cap+"]をマップする情報", "MAP", eidOfInterest, modeOfInterest.equals("MAP"));
		ccList.add(sc); classifyMenu.add(sc);
		classifyMenu.addSeparator();
	    }
	}
	// Starts with an empty catalogue; the last line of run() fills it.
	tvp = new EdbCataloguePane(this, this, table, new EdbCatalogue(edb));
	viewMenu = new JMenu("表示"); viewMenu.setFont(EdbGUI.MENUBAR_FONT);
	JCheckBoxMenuItem cbmi = new JCheckBoxMenuItem("選択情報を表示");
	cbmi.setFont(EdbGUI.MENU_FONT);
	cbmi.setState(false);
	viewMenu.add(cbmi);
	cbmi.addItemListener(new ItemListener(){
		public void itemStateChanged(ItemEvent e){
		    tuplePreviewControl(e.getStateChange()==ItemEvent.SELECTED);
		}
	    });
	viewMenu.addSeparator();
	{
	    // Each view column is itself a menu item that controls that column.
	    Iterator iter = tvp.viewColumns.iterator();
	    while(iter.hasNext()){
		EdbCataloguePane.ViewColumn vc = (EdbCataloguePane.ViewColumn)iter.next();
		viewMenu.add(vc);
	    }
	}
	// コントロールパネルの作成
	{
	    controlPanel = new JPanel(new GridBagLayout());
	    EdbGUI.addGridBag(controlPanel, 0, 0, new JLabel("見出し語検索: "));
	    EdbGUI.addGridBag(controlPanel, 0, 1, searchText = new JTextField(10));
	    EdbGUI.addGridBag(controlPanel, 0, 2, new JLabel(" ")); // 空き
	    EdbGUI.addGridBag(controlPanel, 0, 3, statusLabel = new JLabel(table.makeCaption()));
	    EdbGUI.addGridBag(controlPanel, 0, 4, 1.0, new JLabel());
	    // Pressing Enter forces a query even if the condition text is unchanged.
	    searchText.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent e){
			updateClassifyCondition(true);
		    }
		});
	}

	selectedEIDObject = new EdbCaptionObject(this, null);
	selectedEIDObject.setSmall(true);
	selectedEIDObject.setSubFont(EdbGUI.SMALL_FONT);
	selectedEIDObject.setToolTipText("(選択)");
	selectedEIDObject.setEditable(false);
	selectedEIDObject.setVisible(true);
	ArrayList columnList = table.getColumns();
	classifyPanel = new JPanel(new GridLayout(0, 1));
	int size = columnList.size();
	cvpList = new ArrayList();
	for(int i=0; i<size; i++){
	    EdbColumn ci = (EdbColumn)columnList.get(i);
	    // 廃止された列を除き、分類指定またはマップ参照のある列
	    if(!ci.isObsoleted() && (ci.getClassify()!=0
	       || ci.getMaplookups()!=null)){
		// The pane starts from this column's part of the initial condition, so a browser opened
		// with a column filter shows it.
		EdbTableClassify.ColumnValuePane cvp = new EdbTableClassify.ColumnValuePane(this, table, this, ci, tableCondition.getColumnCondition(ci));
		cvpList.add(cvp); ccList.add(cvp); // まずTableBrowserでグリップ
		classifyMenu.add(cvp);
		if(ci.getClassify()!=0){
		    classifyPanel.add(cvp.pane);
		    cvp.setState(true);
		}
	    }
	}
	tvpScrollPane = new JScrollPane(tvp.getPane());
  	lowerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, classifyPanel, tvpScrollPane);
	
	mainLeftPanel = new JPanel(new BorderLayout()); // 左メイン
	mainLeftPanel.add(controlPanel, BorderLayout.NORTH);
	mainLeftPanel.add(lowerSplitPane, BorderLayout.CENTER);
	selectedPanel = new JPanel(new GridLayout(1, 1));
	selectedPanel.add(selectedEIDObject.getPanel());
	mainLeftPanel.add(selectedPanel, BorderLayout.SOUTH);
	mainRightPanel = new JPanel(new BorderLayout());
	mainRightPanel.add(makeTuplePane(), BorderLayout.CENTER);
	mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mainLeftPanel, mainRightPanel);
	getContentPane().add(mainPanel);
	mainPanel.revalidate();
	getContentPane().validate();
	// The fixed divider position is overridden at once by tuplePreviewControl(false), which pushes
	// the divider fully right.
	mainPanel.setDividerLocation(WIDTH);
	tuplePreviewControl(false);
	setBackground(Color.WHITE);
	createActions();
	// createActions must run first because makeMenus uses openWebAction.
	makeMenus();
	EdbCursor.setNormalCursor(this);
	EdbMenu.addWindow(this); // Edb以下のウィンドウメニュー登録
	setVisible(true);
	// Registered before the first query, so a change during loading still sets the refresh flag.
	table.addTableListener(this); // 他EDBインスタンスによる変更意識
	// The first query uses the given condition directly with no sort order. previousCondition is
	// still empty, so the next non-forced update re-queries whenever its condition text differs.
	tvp.updateCatalogue(makeTVPObjects(tableCondition, ""));
    }

    void tuplePreviewControl(boolean v){
	tuplePane.setVisible(v);
	// Proportional positions: 0.5 splits the window evenly and 1.0 gives the list the full width.
	mainPanel.setDividerLocation(v ? 0.5 : 1.0);
	// Showing the preview loads the current tuple into the existing editor, which setTuplePane
	// skipped while the preview was hidden.
	if(v && currentTuple!=null) tupleEditor.setTuple(currentTuple.duplicate());
    }

    public void createActions(){
	int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	openWebAction = new openWebActionClass("Web閲覧");
    }

    // For EdbEIDListener
    private void invisible(){
	setVisible(false);
    }
    public boolean isEIDChooser(){ 
	return isSeeker && eidListener!=null;
    }

    /**
     * Example key: condition text C, mode "REF" and EID 123 give "C:REF:123". A cached browser is
     * only made visible again. A new one is stored before its thread starts, so a repeated call
     * finds it.
     */
    public static EdbTableBrowser openTableBrowser(EDB edb, EdbTableCondition tcon, String moi, int eoi){
	EdbTable table = tcon.getTable();
	String xn = table.getXN();
	String id = tcon.makeEGCondition()+":"+moi+":"+eoi;
	EdbTableBrowser tb = (EdbTableBrowser)conditionList.get(id);
	if(tb==null){
	    tb = new EdbTableBrowser(tcon, moi, eoi);
	    conditionList.put(id, tb);
	    (new Thread(tb)).start(); // run()
	} else {
	    tb.setVisible(true);
	}
	return tb;
    }
    public static EdbTableBrowser openTableBrowser(EDB edb, EdbTableCondition tcon){
	return openTableBrowser(edb, tcon, "", 0);
    }
    public static EdbTableBrowser openTableBrowser(EDB edb, String xn){
	return openTableBrowser(edb, new EdbTableCondition(edb, xn), "", 0);
    }

    /**
     * Works through openTableBrowser, so an ordinary browser cached under the same key becomes a
     * seeker. The flags are set after its build thread has started.
     */
    public static EdbTableBrowser createSeeker(EDB edb, EdbEIDListener listener, EdbTableCondition tcon, String moi, int eoi){
	final EdbTableBrowser tb = openTableBrowser(edb, tcon, moi, eoi);
	if(tb==null) return null;
	tb.isSeeker = true; tb.eidListener = listener;
	return tb;
    }
    public static EdbTableBrowser createSeeker(EDB edb, EdbEIDListener listener, EdbTableCondition tcon){
	return createSeeker(edb, listener, tcon, "", 0);
    }

    /*======================== MenuBar ========================*/
    public void makeMenus(){
	mainMenuBar.setFont(EdbGUI.MENU_FONT);
	mainMenuBar.add(tableMenu=makeMainMenu("【"+table.makeCaption()+"】", new JMenuItem[]{ openTableWebMenuItem = new EdbMenu.Item(openWebAction) }));
	dataMenu=new JMenu("データ"); dataMenu.setFont(EdbGUI.MENUBAR_FONT);
	{
	    dataMenu.add(new EdbMenu.Item("新規情報を作成して編集", new ActionListener(){
		    public void actionPerformed(ActionEvent e){
			EdbTupleBrowser.createTupleAndEdit(edb, table, 0);
		    }
		}, true));
	    // Writes a temporary CSV in Shift_JIS: a first line with the table name in brackets, then
	    // one line of comma-separated column names with no trailing newline. It then opens the
	    // file with the system handler on Windows or macOS; on other systems the file is only
	    // written.
	    dataMenu.add(new EdbMenu.Item("エクセルを開いて編集", new ActionListener(){
			public void actionPerformed(ActionEvent e){
			    try {
				File file = File.createTempFile("EDBNewTuple", ".csv");
				ArrayList columnList = table.getColumns();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),"SJIS"));
				String line = "【"+table.getName()+"】\n";
				writer.write(line, 0, line.length());
				for(Iterator iter=columnList.iterator(); iter.hasNext(); ){
				    EdbColumn col = (EdbColumn)iter.next();
				    // No separator after the last column.
				    String sp = iter.hasNext() ? "," : "";
				    line = col.getName()+sp;
				    writer.write(line, 0, line.length());
				}
				writer.close();
				Runtime runtime = Runtime.getRuntime();
				if(System.getProperty("os.name").startsWith("Windows")){
				    runtime.exec( new String[]{ "rundll32.exe", "url.dll,FileProtocolHandler", file.toString() } );
				} else if(System.getProperty("os.name").startsWith("Mac")){
				    runtime.exec( new String[]{"open", file.toString()} );
				}
			    } catch(IOException ex) {
				System.err.println(ex);
			    }
			}
		    }, true));
	}
	dataMenu.addSeparator();
	{
	    dataMenu.add(new EdbMenu.Item("選択情報でカタログ作成", new ActionListener(){
		    public void actionPerformed(ActionEvent e){
			EdbCatalogueBrowser.openCatalogueBrowser(edb, tvp.getSelectedCatalogue(false));
		    }
		}, true));
	    dataMenu.add(new EdbMenu.Item("選択情報を閲覧", new ActionListener(){
		    public void actionPerformed(ActionEvent e){
			EdbCatalogue ca = tvp.getSelectedCatalogue(false);
			int size = ca.size();
			// Opens directly for up to 31 selections; 32 or more needs confirmation first.
			if(size<32 || EdbGUI.confirm(size+"個のウィンドウを開きます．")){
			    for(int i=0; i<size; i++){
				EdbCatalogueBrowser.openBrowser(edb, ca.getEID(i));
			    }
			}
		    }
		}, true));
	}
	mainMenuBar.add(dataMenu);
	mainMenuBar.add(editMenu = new EdbMenu.EditMenu("編集", null, null, this));
	mainMenuBar.add(classifyMenu);
	mainMenuBar.add(viewMenu);
	mainMenuBar.add(new EdbMenu.TableMenu(edb));
	if(EDB.EIDisValid(edb.getOperator())) mainMenuBar.add(new EdbMenu.PersonMenu(edb, edb.getOperator()));
	mainMenuBar.add(new EdbMenu.WindowMenu(edb));
	mainMenuBar.add(new EdbMenu.HelpMenu(edb, new Action[]{
	    new EdbHelpViewer.Action(edb, "テーブルブラウザ", "http://help.example/dist/EDB/Java/lib/gui/doc/TableBrowser.html"),
	    new EdbHelpViewer.Action(edb, "【"+table.getName()+"】について", "http://help.example/EDB/share/guide/table/"+table.getXN()+".html"),
	    new EdbHelpViewer.Action(edb, "【"+table.getName()+"】の索引", "http://index.example/index/"+table.getXN()+"/index.html"),
	    new EdbHelpViewer.Action(edb, "【"+table.getName()+"】の詳細情報", table.getEID(), "D_CMD=DESCRIPTION")
	}));

	// 選択情報メニューの作成
	selectedDataMenu = new JMenu("選択情報"); selectedDataMenu.setFont(EdbGUI.MENUBAR_FONT);
	selectedDataMenu.add(openWebMenuItem = new EdbMenu.Item("Web閲覧", new ActionListener(){
		public void actionPerformed(ActionEvent e){ openWebBrowser(tvp.getSelectedEID()); }
	    }, true));
	selectedDataMenu.add(openWebHistoryMenuItem = new EdbMenu.Item("Web閲覧(変更履歴)", new ActionListener(){
		public void actionPerformed(ActionEvent e){ openWebHistoryBrowser(tvp.getSelectedEID()); }
	    }, true));
	selectedDataMenu.addSeparator();
	selectedDataMenu.add(editMenuItem = new EdbMenu.Item("編集開始", new ActionListener(){
		public void actionPerformed(ActionEvent e){
		    EdbTupleBrowser.openTupleEditor(edb, tvp.getSelectedEID());
		}
	    }, true));
	selectedDataMenu.add(duplicateEditMenuItem = new EdbMenu.Item("複製を作成して編集", new ActionListener(){
		public void actionPerformed(ActionEvent e){
		    EdbTupleBrowser.createTupleAndEdit(edb, null, tvp.getSelectedEID());
		}
	    }, true));
	// Items are enabled each time the menu opens, based on whether the list currently has a valid
	// selected EID.
	selectedDataMenu.addMenuListener(new MenuListener(){
		public void menuSelected(MenuEvent e){
		    boolean v = EDB.EIDisValid(tvp.getSelectedEID());
		    openWebMenuItem.setEnabled(v);
		    openWebHistoryMenuItem.setEnabled(v);
		    editMenuItem.setEnabled(v);
		    duplicateEditMenuItem.setEnabled(v);
		}
		public void menuDeselected(MenuEvent e){}
		public void menuCanceled(MenuEvent e){}
	    });
	selectedDataMenu.setEnabled(false); // 最初は無効
	mainMenuBar.add(selectedDataMenu);

	setJMenuBar(mainMenuBar);
	// Menu bar colour marks staff sessions; other sessions pass null.
	mainMenuBar.setBackground(edb.isStaff() ? EdbGUI.STAFF_COLOR : null); // Staffカラー
    }
    
    boolean browserActionEnabledNew(){ return false; }
    boolean browserActionEnabledOpen(){ return false; }
    boolean browserActionEnabledClose(){ return true; }
    boolean browserActionEnabledSave(){ return true; }
    boolean browserActionEnabledSaveAs(){ return true; }
    boolean browserActionEnabledOutput(){ return true; }

    void browserActionPerformNew(){ }
    void browserActionPerformOpen(){ }
    void browserActionPerformClose(){ setVisible(false); }
    void browserActionPerformSave(){
	// Does nothing when there is no query result or it is empty; Save and SaveAs differ only in
	// the flag passed to saveObject.
	if(ca_tuples==null || ca_tuples.size()<=0) return;
	saveObject(ca_tuples, false);
    }
    void browserActionPerformSaveAs(){
	if(ca_tuples==null || ca_tuples.size()<=0) return;
	saveObject(ca_tuples, true);
    }
    void browserActionPerformOutput(){
	if(ca_tuples==null || ca_tuples.size()<=0) return;
	// Same empty check as saving, then outputObject with its flag set to true.
	outputObject(ca_tuples, true);
    }

    /*-------------------- Web関連 --------------------*/
    protected Action openWebAction;
    /**
     * Opens the table's own EID in the web browser rather than the selected record.
     */
    public class openWebActionClass extends AbstractAction {
	public openWebActionClass(String text){ super(text); }
	public void actionPerformed(ActionEvent e){ browse(table.getEID()); }
    }
    /*-------------------- EditMenu --------------------*/
    public boolean editActionEnabledUndo(){ return false; }
    public boolean editActionEnabledCut(){ return false; }
    public boolean editActionEnabledCopy(){ return false; }
    public boolean editActionEnabledPaste(){ return false; }
    public boolean editActionEnabledClear(){ return false; }
    public boolean editActionEnabledDuplicate(){ return false; }
    /**
     * Select All is offered only when the list holds at least one record.
     */
    public boolean editActionEnabledSelectAll(){
	EdbCatalogue ca = tvp.getCatalogue();
	return ca!=null && ca.size()>0;
    }

    public void editActionPerformUndo(){}
    public void editActionPerformCut(){}
    public void editActionPerformCopy(){}
    public void editActionPerformPaste(){}
    public void editActionPerformClear(){}
    public void editActionPerformDuplicate(){}
    public void editActionPerformSelectAll(){ tvp.selectAllCatalogue(); }

    /*======================== Other methods ========================*/
    public static void browse(int eid){ EDB.openWebBrowser(eid); }

    public static class TableBrowseAction extends AbstractAction {
	EDB edb;
	EdbEIDListener listener;
	EdbTableCondition tableCondition;
	public TableBrowseAction(EDB ec, String text, EdbTableCondition tcon){
	    super(text);
	    edb = ec;
	    tableCondition = tcon;
	}
	public TableBrowseAction(EDB ec, String text, String xn){
	    super(text);
	    edb = ec;
	    tableCondition = new EdbTableCondition(edb, xn); // 条件なしのテーブル
	}
	/**
	 * Opens a seeker when listener is set, otherwise a plain browser; neither constructor sets
	 * listener.
	 */
	public void actionPerformed(ActionEvent e){
	    if(listener!=null){
		EdbTableBrowser.createSeeker(edb, listener, tableCondition);
	    } else {
		EdbTableBrowser.openTableBrowser(edb, tableCondition);
	    }
	}
    }
    public boolean closeEdbWindow(boolean force){
	// Only hides the window; the instance stays in conditionList and is reused on the next open
	// with the same key.
	setVisible(false); // hideと同じ
	return true;
    }
    public boolean isEditable(){ return false; }
    public boolean isEditting(){ return false; }
    public void innovate(){}

    // WindowListener
    public void processWindowEvent(WindowEvent ev){
	switch(ev.getID()){
	case WindowEvent.WINDOW_CLOSING:
	    EdbMenu.removeWindow(this); // Edb以下のウィンドウメニューから解除
	    break;
	case WindowEvent.WINDOW_ACTIVATED:
	    if(table_tuples_are_changed) updateClassifyCondition(true);
	    table_tuples_are_changed = false;
	    break;
	default:
	    break;
	}
	super.processWindowEvent(ev);
    }
    //---------- For Catalogue Pane ----------
    // ドラッグ開始
    public void cataloguePaneStartDrag(DragGestureEvent dge, EdbCataloguePane cp){
	// A single selection drags through the caption object. Otherwise the pane itself serves as
	// transferable and drag listener with a copy cursor.
	if(tvp.getSelectedCount()==1){
	    selectedEIDObject.dragGestureRecognized(dge);
	}else{ // カタログを直にドラッグ
	    EdbGUI.clearAssistanceMessage();
	    dge.getDragSource().startDrag(dge, DragSource.DefaultCopyDrop, cp, cp);
	}
    }
}
