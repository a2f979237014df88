/*
 * A Swing window lists the people of one organization, filtered by a caption search and by the
 * persons selected in an organization classify pane, with an optional tuple editor beside the
 * list. Instances are cached per organization EID in a static table. openOrganizationBrowser
 * creates an instance and starts it on a new thread, whose run builds the whole UI; the
 * constructor only prefetches data. updateClassifyCondition is the central refresh: it intersects
 * the person query with the classify selection and pushes the result into the catalogue pane. It
 * runs on search Enter, order change, classify change, and on window activation after the
 * organization table reported a change. Catalogue selection drives the caption pane and the tuple
 * editor; in chooser mode, confirming a selection hands one EID to eidListener and hides the
 * window.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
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
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.event.EdbTableEvent;
import jp.ac.ixteria.edb.event.EdbTableListener;

public class EdbOrganizationBrowser extends EdbBrowser implements EdbTableListener,
								  EdbMenu.EditMenuListener,
								  EdbCataloguePane.EdbCataloguePaneOwner,
								  EdbTableClassify.ClassifyListener{

    /**
     * EID of the organization being browsed; it feeds the window title, the prefetch queries in
     * the constructor and the classify pane built in run.
     */
    private int organizationEID;
	/**
	 * Returns the person table, since table holds edb.getTable("person"), not the organization.
	 */
	public EdbObject getObject(){
	return table;
    }
    public int getEID(){
	return table.getEID();
    }

    private static final int WIDTH = 1024;
    private static final int HEIGHT = 768;
    /**
     * Shared by all instances: it maps the decimal string of an organization EID to its browser.
     * Closing only hides a window and does not remove its entry, so a later open for the same EID
     * reuses it.
     */
    private static Hashtable conditionList = new Hashtable();

    private EdbTableCondition tableCondition;
    private EdbTable table;
    EdbOrganizationClassifyPane organizationClassifyPane;

    private boolean isSeeker;
    private EdbEIDListener eidListener;

    private ControlPanel controlPanel;
    private javax.swing.JTextField searchText;
    private EdbLabel statusLabel;
    private JScrollPane tvpScrollPane;
    JSplitPane lowerSplitPane;
    private EdbCataloguePane tvp;
    private JPanel classifyPanel;

    private String modeOfInterest = "";

    /**
     * Set by the organization table listener and consumed on the next window activation, so
     * several change events between activations cause a single requery.
     */
    private boolean table_tuples_are_changed = false;
    @Override
    public void edbTableTupleChanged(EdbTableEvent ev){
	table_tuples_are_changed = true;	
    }
    
    public EdbBrowser getBrowser(){
	return this;
    }

    @Override
	public void browserRedraw(boolean force){
    }

    @Override
	public void registEditorObject(EdbEditorObject eo){
	tupleEditor.registEditorObject(eo);
    }

    protected Action openWebAction;
    public class openWebActionClass extends AbstractAction{
	public openWebActionClass(String text){
	    super(text);
	}
	public void actionPerformed(ActionEvent e){
	    browse(table.getEID());
	}
    }

    JMenuBar mainMenuBar = new JMenuBar();

    protected EdbMenu editMenu;
    protected EdbMenu tableMenu;
    protected EdbMenu dataMenu;
    protected EdbMenu viewMenu;
    protected EdbMenu selectedDataMenu;

    JMenuItem openTableWebMenuItem;

    EdbCatalogue ca_tuples;

    /**
     * Sets the title from the organization caption, runs the query for tcon in the given order,
     * and keeps the result in ca_tuples, the catalogue used by Save, Save As and Output.
     */
    private EdbCatalogue makeTVPObjects(EdbTableCondition tcon, String order){

    	setTitle("組織ブラウザ ("+edb.makeCaption(organizationEID)+")");
	ca_tuples = edb.egLook(tcon,order);
	return ca_tuples;
    }

    @Override
	public void classifyConditionChanged(EdbTableClassify classify){
	remakeClassify(classify);
	updateClassifyCondition(false);
    }
    @Override
    public void classifyStateChanged(EdbTableClassify classify){}

    private void remakeClassify(EdbTableClassify excvp){
    }

    /**
     * The classify argument is not read. The condition always targets the person table, and a
     * regex on the CAP column is added only when the search text is valid; with empty text the
     * condition matches all persons, and narrowing then comes only from the classify selection.
     */
    public EdbTableCondition makeAllCondition(EdbTableClassify excvp){
	EdbTableCondition tcon = new EdbTableCondition(table);	
	String s = searchText.getText();
	if( EdbText.isValid(s) ){
	    tcon.addCondition(EdbColumnCondition.createRegexCondition(table,"CAP",EdbText.toRegexCaption(s)));
	}
	return tcon;
    }
    /**
     * Holds the EG condition string of the most recent updateClassifyCondition call.
     */
    String previousCondition = "";
    @Override
	public void cataloguePaneSelectedEIDChanged(){
	// When the EID is invalid, for example after the selection is cleared, only the caption pane
	// is cleared. The tuple editor keeps showing the last tuple.
	int eid = tvp.getSelectedEID();
	if( EDB.EIDisValid(eid) ){
	    selectedEIDObject.setTuple(edb.getTuple(eid));
	    setTuplePane(edb.getTuple(eid));
	}
	else{
	    selectedEIDObject.setTuple(null);
	}
	selectedEIDObject.show();
    }
    /**
     * Used when this window acts as an EID chooser. Selected EIDs that eidListener rejects are
     * stored as 0; with several accepted EIDs the first accepted one is passed. With no accepted
     * EID the listener is not called. In every case the window is hidden afterwards.
     */
    @Override
	public void cataloguePaneEIDSelectedAction(){
	EdbCatalogue ca = tvp.getSelectedCatalogue(true);
	int siz = ca.size();
	int [] selEID = new int[siz];
	int anum=0;
	int aeid=0;
	for(int i=0;i<siz;i++){
	    int eid = ca.getEID(i);
	    if( eidListener.acceptableEID(eid) ){
		if( anum == 0 ) aeid = eid;
		selEID[i] = eid;
		anum++;
	    }
	    else{
		selEID[i] = 0;
	    }
	}
	if( anum == 1 ){
	    eidListener.eidListenerSetEID(aeid);
	}
	else if( anum > 1 ){
	    eidListener.eidListenerSetEID(aeid);
	}
	invisible();
    }

    @Override
	public void cataloguePaneOrderChanged(boolean force){
	updateClassifyCondition(force);
    }

    /**
     * Private so that instances come only from openOrganizationBrowser and stay in conditionList.
     * No component is built here; run does that on its own thread.
     */
    private EdbOrganizationBrowser(EDB ec, int eid){
	super(ec,"組織ブラウザ(EID="+eid+")");
	organizationEID = eid;
	tableCondition = new EdbTableCondition(edb,"person");
	table = edb.getTable("person");  // 人
	edb.getTable("organization");

	// 下位組織を読み込み
	edb.egLook("organization.{@.upper=\\E{"+organizationEID+"}}").prefetchObjects();

	// 関係人
	edb.egLook("person.{@.affiliation=\\E{"+organizationEID+"}}").prefetchObjects();

	// 人化
	edb.egLook("personification.{@.affiliation=\\E{"+organizationEID+"}}").prefetchObjects();
    }

    /**
     * Keeps every person matched by the search condition that is also in the classify pane's
     * selection, in the order of the query result. For example, query [10,11,12] and selection
     * {11,12,99} give [11,12]; 99 is dropped because it fails the search. The force flag is not
     * read. This method needs searchText, organizationClassifyPane, tvp and statusLabel, which
     * exist only after run has built them.
     */
    public void updateClassifyCondition(boolean force){
	EdbTableCondition tcon = makeAllCondition((EdbTableClassify)null);
	String cons = tcon.makeEGCondition();
	previousCondition = cons;

	EdbCursor.setWaitCursor(this);

	EdbCatalogue ca_selected_persons = organizationClassifyPane.getSelectionPersons();
	EdbCatalogue ca_persons = edb.egLook(tcon);

	EdbCatalogue ca = new EdbCatalogue();
	{
	    int size = ca_persons.size();
	    for(int i=0;i<size;i++){
		int eid = ca_persons.getEID(i);
		if( ca_selected_persons.contains(eid) ) ca.add(eid);
	    }
	}

	// ca_tuples is replaced so that Save and Output write exactly what the list now shows.
	ca_tuples = ca;
	tvp.updateCatalogue(ca);

	// The count is read back from tvp after the update, so it reflects the catalogue the pane
	// holds.
	statusLabel.setText(table.makeCaption()+" : ("+tvp.getCatalogue().size()+"件)");

	EdbCursor.setNormalCursor(this);
    }


    EdbTuple currentTuple = null;
    JPanel selectedPanel;
    EdbCaptionPane selectedEIDObject;
    JSplitPane mainPanel;
    JPanel  mainLeftPanel;
    JPanel  mainRightPanel;
    EdbDatePane presentDatePane;
    
    JMenuItem openWebMenuItem;
    JMenuItem openWebHistoryMenuItem;
    JMenuItem editMenuItem;
    JMenuItem duplicateEditMenuItem;
 
    public EdbTuple getTuple(){ return currentTuple; }
    public void editorStateChanged(EdbEditor e){
    }

    EdbTupleEditor tupleEditor;
    JComponent tuplePane;

    /**
     * Builds the initial editor panel that run places in the right half before any tuple is
     * selected.
     */
    JComponent makeTuplePane(){
	tupleEditor = new EdbTupleEditor(this);
	tuplePane = tupleEditor.getPanel();
	tuplePane.validate();
	return tuplePane;
    }
    void setTuplePane(EdbTuple tuple){
	// The check compares object references, so a different tuple object for the same EID still
	// rebuilds the editor.
	if( currentTuple == tuple ) return;  //すでに設定されたタプルなら何もしない
	currentTuple = tuple;
	if( tuple == null ) return;   // 割り当てるタプルがなければ何もしない
        // While the preview is hidden, the tuple is only remembered in currentTuple;
        // tuplePreviewControl(true) loads it into the existing editor later.
        if( ! tuplePane.isVisible() ) return;

	// A fresh editor replaces the old panel on each change. It is given tuple.duplicate() rather
	// than the tuple itself, and the same call is made in tuplePreviewControl.
	tupleEditor = new EdbTupleEditor(this);
	mainRightPanel.removeAll();
	mainRightPanel.add(tuplePane=tupleEditor.getPanel(),BorderLayout.CENTER);
	selectedDataMenu.setText("選択情報(EID="+tuple.getEID()+")");
	selectedDataMenu.setEnabled(true);
	tupleEditor.setTuple(tuple.duplicate());
	tuplePane.revalidate();
    }
    /**
     * true shows the editor and splits the window at half width. false hides it and moves the
     * divider fully right (proportion 1.0), so the list takes the whole width.
     */
    void tuplePreviewControl(boolean v){
	if( v ){
	    tuplePane.setVisible(true);
	    mainPanel.setDividerLocation(0.5);
	    if( currentTuple != null ){
		tupleEditor.setTuple(currentTuple.duplicate());
	    }
	}
	else{
	    tuplePane.setVisible(false);
	    mainPanel.setDividerLocation(1.0);
	}
    }

    /**
     * An EdbEditor whose editing hooks are all no-ops. It reports itself as never editing or
     * modified and owns no object, tuple or EID (null, null, 0). It exists as owner for the
     * present-date pane and forwards getEDB and registEditorObject to the browser.
     */
    class ControlPanel extends EdbPanel implements EdbEditor {
	EdbBrowser browser;
	ControlPanel(EdbBrowser b){
	    super();
	    browser = b;
	}
	@Override
	public void editorOwnerObjectChanged(Object o){}
	@Override
	public void editorOwnerDuplicateObject(Object o){}
	@Override
	public void editorOwnerRemoveObject(Object o){}
	@Override
	public boolean editorOwnerRotateFocus(Object o){ return false; }
	@Override
	public EdbEditor getEditor(){ return this; }
	//MouseListener定義（dummy）//
	@Override
	public void   mouseClicked(MouseEvent e){}
	@Override
	public void   mousePressed(MouseEvent e){}
	@Override
	public void   mouseReleased(MouseEvent e){}
	@Override
	public void   mouseEntered(MouseEvent e){}
	@Override
	public void   mouseExited(MouseEvent e){}
	@Override
	public boolean isEditting(){ return false; }
	@Override
	public boolean isModified(){ return false; }
	@Override
	public EdbBrowser getBrowser(){     return browser; }
	@Override
	public EDB getEDB(){
	    return browser.getEDB();
	}
	@Override
	public void registEditorObject(EdbEditorObject eo){
	    browser.registEditorObject(eo);
	}
	@Override
	public EdbObject getObject(){     return null; }
	@Override
	public EdbTuple getTuple(){     return null; }
	@Override
	public int getEID(){     return 0; }

	@Override
	public void editorInnovate(){}
    }


    /**
     * Runs on the thread started by openOrganizationBrowser. The order matters: tvp must exist
     * before the view menu reads tvp.viewColumns; makeTuplePane and mainPanel must exist before
     * tuplePreviewControl(false); createActions must precede makeMenus, whose first item wraps
     * openWebAction. The table listener is added last, so change events cannot trigger a refresh
     * before the components are built.
     */
    public void run(){
	this.setBounds(EdbGUI.getPreferredBounds(WIDTH,HEIGHT));
	setVisible(true);
	EdbCursor.setWaitCursor(this);

	tvp = new EdbCataloguePane(this,this,null,new EdbCatalogue(edb));

	{//表示メニュー//
	    viewMenu = new EdbMenu("表示",EdbGUI.MENUBAR_FONT);
	    JCheckBoxMenuItem cbmi = new JCheckBoxMenuItem("選択情報を表示");
	    cbmi.setFont(EdbGUI.MENU_FONT);
	    cbmi.setState(false);
	    viewMenu.add(cbmi);
	    cbmi.addItemListener(new ItemListener(){
		@Override
                    public void itemStateChanged(ItemEvent e){
		    tuplePreviewControl(e.getStateChange()==ItemEvent.SELECTED);
		}});
	    viewMenu.addSeparator();
	    for(Iterator iter=tvp.viewColumns.iterator();iter.hasNext();){
		EdbCataloguePane.ViewColumn vc = (EdbCataloguePane.ViewColumn)iter.next();
		viewMenu.add(vc);
	    }
	}

	controlPanel = new ControlPanel(this);
        {//現在日//
            presentDatePane = new EdbDatePane(controlPanel,"現在","",edb.presentDate,"");
            controlPanel.add(0,0,presentDatePane.getPanel());
            presentDatePane.show();
        }
	controlPanel.add(0,1,new EdbLabel("見出し語検索: "));
	controlPanel.add(0,2,searchText = new javax.swing.JTextField(10));
	controlPanel.add(0,3,new EdbLabel(" "));
	controlPanel.add(0,4,statusLabel = new EdbLabel(table.makeCaption()));
        controlPanel.add(0,5,1.0,new EdbLabel());
	// Pressing Enter in the search field refreshes the list with the new caption filter.
	searchText.addActionListener(new java.awt.event.ActionListener(){
		@Override
                       public void actionPerformed(ActionEvent e){
			  updateClassifyCondition(true);
                }});

	selectedEIDObject = new EdbCaptionPane(this,null);
	selectedEIDObject.setSmall(true);
	selectedEIDObject.setSubFont(EdbGUI.SMALL_FONT);
	selectedEIDObject.setToolTipText("(選択)");
	selectedEIDObject.setEditable(false);
	selectedEIDObject.setVisible(true);

	table.getFirstColumn();

	classifyPanel = new JPanel(new GridLayout(0,1));
	EdbTable otable = edb.getTable("organization");
	{
	    // The classify pane receives this browser as its listener, so selection changes come back
	    // through classifyConditionChanged. It also gets an EdbDate built from the present date.
	    organizationClassifyPane = new EdbOrganizationClassifyPane(this,otable, this,organizationEID, new EdbDate(edb.presentDate));
	    classifyPanel.add(organizationClassifyPane.pane);
	    organizationClassifyPane.setState(true);
	}
	tvpScrollPane = new JScrollPane(tvp.getPane());
	lowerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, classifyPanel, tvpScrollPane);
	mainLeftPanel = new JPanel(new BorderLayout());
	mainLeftPanel.add(controlPanel,BorderLayout.NORTH);
	mainLeftPanel.add(lowerSplitPane,BorderLayout.CENTER);

	selectedPanel = new JPanel(new GridLayout(1,1));
	selectedPanel.add(selectedEIDObject.getPanel());
	mainLeftPanel.add(selectedPanel,BorderLayout.SOUTH);

	mainRightPanel = new JPanel(new BorderLayout());
	mainRightPanel.add(makeTuplePane(),BorderLayout.CENTER);
	mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mainLeftPanel, mainRightPanel);

	this.getContentPane().add(mainPanel);


	mainPanel.revalidate();


	this.getContentPane().validate();

	// A pixel location is set first; the following tuplePreviewControl(false) then moves the
	// divider to the right edge.
	mainPanel.setDividerLocation(1024);
	tuplePreviewControl(false);
	setBackground(Color.WHITE);
	createActions();
	makeMenus();

	EdbCursor.setNormalCursor(this);
	EdbMenu.addWindow(this);
	setVisible(true);
        otable.addTableListener(this);

    }

    public void createActions(){
	Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	openWebAction = new openWebActionClass("Web閲覧");
    }

    private void invisible(){
	setVisible(false);
    }
    /**
     * True only when both the seeker flag is set and a listener exists.
     */
    public boolean isEIDChooser(){
	return isSeeker && eidListener != null;
    }

    /**
     * New instances are cached before their thread starts, so a second call for the same EID
     * returns the same window even while it is still being built. A cached window is re-registered
     * with EdbMenu, because WINDOW_CLOSING removed it, and made visible again.
     */
    public static EdbOrganizationBrowser openOrganizationBrowser(EDB edb, int eid){
	String id = "" + eid;
	EdbOrganizationBrowser tb = 
	    (EdbOrganizationBrowser)conditionList.get(id);
	if( tb == null ){
	    tb = new EdbOrganizationBrowser(edb, eid);
	    conditionList.put(id,tb);
	    new Thread(tb).start();
	}
	else{
	    EdbMenu.addWindow(tb);
	    tb.setVisible(true);
	}
	return tb;
    }


    /**
     * Needs openWebAction, viewMenu and tvp from run. selectedDataMenu starts disabled and is
     * enabled with the EID in its title by setTuplePane.
     */
    public void makeMenus(){
	mainMenuBar.setFont(EdbGUI.MENU_FONT);
	mainMenuBar.add(tableMenu = makeMainMenu("組織ブラウザ",new JMenuItem[] {
		openTableWebMenuItem = new EdbMenu.Item(openWebAction),
	    }));
	dataMenu = new EdbMenu("データ",EdbGUI.MENUBAR_FONT);
	dataMenu.add(new EdbMenu.Item("新規情報を作成して編集",new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent e){
		    EdbTupleBrowser.createTupleAndEdit(edb,table,0);
		}},true));
	dataMenu.add(new EdbMenu.Item("エクセルを開いて編集",new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent e){
		    try{
			// Writes a temporary CSV in SJIS: a first line with the table name in brackets, then
			// the column names joined by commas with no trailing newline. Columns A, B, C give the
			// line "A,B,C". The file is opened with the system handler on Windows or with open on
			// Mac; on any other system it is written but not opened.
			File file=File.createTempFile("EDBNewTuple", ".csv");
			EdbColumn columns = table.getFirstColumn();
			BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),"SJIS"));
			String line="【"+table.getName()+"】\n";
			writer.write(line,0,line.length());
			for(EdbColumn col=columns;col!=null;col=col.next()){
			    String sp=col.hasNext()?",":"";
			    line=col.getName()+sp;
			    writer.write(line,0,line.length());
			}
			writer.close();
			Runtime runtime=Runtime.getRuntime();
			if(System.getProperty("os.name").startsWith("Windows")){
			    runtime.exec(new String[]{"rundll32.exe", "url.dll,FileProtocolHandler",file.toString()});
			}
			else if(System.getProperty("os.name").startsWith("Mac")){
			    runtime.exec(new String[]{"open",file.toString()});
			}}
		    catch(IOException ex){
			// IO failures are only printed to standard error; the user sees no message.
			System.err.println(ex);
		    }
		}},true));
	dataMenu.addSeparator();
	dataMenu.add(new EdbMenu.Item("選択情報でカタログ作成",new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent e){
		    EdbCatalogueBrowser.openCatalogueBrowser(edb,tvp.getSelectedCatalogue(false));
		}},true));
	dataMenu.add(new EdbMenu.Item("選択情報を閲覧",new ActionListener(){
		@Override
                public void actionPerformed(ActionEvent e){
		    EdbCatalogue ca = tvp.getSelectedCatalogue(false);
		    int size = ca.size();
		    // 32 or more windows need confirmation, while 31 open without asking.
		    if( size >= 32 ){
			if( ! EdbGUI.confirm(size+"個のウィンドウを開きます．") ){
			    return;
			}
		    }
		    for(int i=0;i<size;i++){
			EdbCatalogueBrowser.openBrowser(edb,ca.getEID(i));
		    }
		}},true));
	mainMenuBar.add(dataMenu);
	mainMenuBar.add(editMenu = new EdbMenu.EditMenu("編集",null,null,this));
	mainMenuBar.add(viewMenu);
	mainMenuBar.add(new EdbMenu.TableMenu(edb));

	mainMenuBar.add(new EdbMenu.WindowMenu(edb,this));

	mainMenuBar.add(new EdbMenu.HelpMenu(edb, new EdbAction[] {
		new EdbHelpViewer.Action(edb,"組織ブラウザ","http://cms.db.example/dist/EDB/Java/lib/gui/doc/OrganizationBrowser.html"),
		new EdbHelpViewer.Action(edb,"【組織】について","http://cms.db.example/EDB/share/guide/table/" + table.getXN() + ".html"),
                new EdbHelpViewer.Action(edb,"【組織】の索引","http://web.db.example/index/" + table.getXN() + "/index.html"),
                new EdbHelpViewer.Action(edb,"【組織】の詳細情報",table.getEID(),"D_CMD=DESCRIPTION"),
	    }));

	selectedDataMenu = new EdbMenu("選択情報",EdbGUI.MENUBAR_FONT);
	selectedDataMenu.add(openWebMenuItem = new EdbMenu.Item("Web閲覧",new ActionListener(){
		@Override
		    public void actionPerformed(ActionEvent e){
		    openWebBrowser(tvp.getSelectedEID());
		}},true));

	selectedDataMenu.add(openWebHistoryMenuItem = new EdbMenu.Item("Web閲覧(変更履歴)",new ActionListener(){
		@Override
		    public void actionPerformed(ActionEvent e){
		    openWebHistoryBrowser(tvp.getSelectedEID());
		}},true));

	selectedDataMenu.addSeparator();

	selectedDataMenu.add(editMenuItem = new EdbMenu.Item("編集開始",new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent e){
		    EdbTupleBrowser.openTupleEditor(edb,tvp.getSelectedEID());
		}},true));
	selectedDataMenu.add(duplicateEditMenuItem = new EdbMenu.Item("複製を作成して編集",new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent e){
		    EdbTupleBrowser.createTupleAndEdit(edb,null,tvp.getSelectedEID());
		}},true));

	selectedDataMenu.addMenuListener(new MenuListener(){
		@Override
                public void menuSelected(MenuEvent e){
		    // Item states are recomputed each time the menu opens, so they follow the current list
		    // selection rather than the tuple in the editor.
		    boolean v = EDB.EIDisValid(tvp.getSelectedEID());
		    openWebMenuItem.setEnabled(v);
		    openWebHistoryMenuItem.setEnabled(v);
		    editMenuItem.setEnabled(v);
		    duplicateEditMenuItem.setEnabled(v);
		}
		@Override
                public void menuDeselected(MenuEvent e){}
		@Override
                public void menuCanceled(MenuEvent e){}
	    });
	selectedDataMenu.setEnabled(false);
	mainMenuBar.add(selectedDataMenu);

	setJMenuBar(mainMenuBar);
	userStateChanged();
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
    /**
     * Save, Save As and Output do nothing while ca_tuples is null or empty.
     */
    void browserActionPerformSave(){ if( ca_tuples != null && ca_tuples.size() > 0 ) saveObject(ca_tuples,false); }
    void browserActionPerformSaveAs(){ if( ca_tuples != null && ca_tuples.size() > 0 ) saveObject(ca_tuples,true); }
    void browserActionPerformOutput(){ if( ca_tuples != null && ca_tuples.size() > 0 ) outputObject(ca_tuples,true);}

    @Override
	public boolean editActionEnabledUndo(){ return false; }
    @Override
	public boolean editActionEnabledCut(){ return false; }
    @Override
	public boolean editActionEnabledCopy(){ return false; }
    @Override
	public boolean editActionEnabledPaste(){ return false; }
    @Override
	public boolean editActionEnabledClear(){ return false; }
    @Override
	public boolean editActionEnabledDuplicate(){ return false; }
    /**
     * Select All is offered only when the list holds at least one entry.
     */
    @Override
	public boolean editActionEnabledSelectAll(){
	EdbCatalogue ca = tvp.getCatalogue();
	return ca != null && ca.size() > 0;
    }
    @Override
	public void editActionPerformUndo(){}
    @Override
	public void editActionPerformCut(){}
    @Override
	public void editActionPerformCopy(){}
    @Override
	public void editActionPerformPaste(){}
    @Override
	public void editActionPerformClear(){}
    @Override
	public void editActionPerformDuplicate(){}
    @Override
	public void editActionPerformSelectAll(){ tvp.selectAllCatalogue(); }

    public static void browse(int eid){
	EDB.openWebBrowser(eid);
    }
    /**
     * A menu action that opens, or reuses from the cache, the browser for the organization EID
     * given at construction.
     */
    public static class OpenAction extends AbstractAction{
	EDB edb;
	int eid;
	public OpenAction(EDB ec, String text, int id){
	    super(text);
	    edb = ec; eid = id;
	}
	@Override
	public void actionPerformed(ActionEvent e){
	    openOrganizationBrowser(edb,eid);
	}
    }

    @Override
	public boolean edbWindowClose(boolean force){
	setVisible(false);
	return true;
    }
    public boolean isEditable(){
	return false;
    }
    public boolean isEditting(){
	return false;
    }
    public void innovate(){}


    /**
     * Activation triggers a requery only if the organization table changed since the last
     * activation; the flag is cleared on every activation.
     */
    public void processWindowEvent(WindowEvent ev){
	switch(ev.getID()){
	case WindowEvent.WINDOW_CLOSING:
	    EdbMenu.removeWindow(this); break;
	case WindowEvent.WINDOW_ACTIVATED:
            if( table_tuples_are_changed ){
                updateClassifyCondition(true);
            }
            table_tuples_are_changed = false;
	    break;
	}
 	super.processWindowEvent(ev);
    }

    @Override
	public void cataloguePaneStartDrag(DragGestureEvent dge, EdbCataloguePane cp){
	// With exactly one selected row, the drag is handed to the caption pane. With any other count,
	// a copy drag starts with the catalogue pane as both transferable and drag listener.
	if( tvp.getSelectedCount() == 1 ){
	    selectedEIDObject.dragGestureRecognized(dge);
	}
	else{
	    EdbGUI.clearAssistanceMessage();
	    dge.getDragSource().startDrag(dge, DragSource.DefaultCopyDrop, cp, cp);
	}
    }
}
