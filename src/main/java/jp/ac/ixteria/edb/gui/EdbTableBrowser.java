/*
 * Shows a Swing window listing the tuples of one EDB table that match a condition, narrowed
 * further by column classify panes, special reference conditions and a caption search field. run()
 * builds the controls, classify panes and menus, then loads the first catalogue. After that, every
 * change from a classify pane, the search field or the column order goes through
 * updateClassifyCondition. That method merges all active conditions via makeAllCondition, builds a
 * sort order from the view columns and queries edb.egLook. Windows are cached in a static map
 * keyed by condition, mode and EID, and closing only hides them; in seeker mode a confirmed
 * selection is passed to an EdbEIDListener.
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
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.event.EdbTableEvent;
import jp.ac.ixteria.edb.event.EdbTableListener;
import jp.ac.ixteria.edb.gui.EdbTableClassify.EdbColumnClassifyPane;

//--------------------------------------------
/**
 * EDBテーブル閲覧用GUIクラス
 *
 */
//--------------------------------------------
public class EdbTableBrowser
	extends EdbBrowser
	implements EdbTableListener,
		EdbMenu.EditMenuListener,
		EdbCataloguePane.EdbCataloguePaneOwner,
		EdbTableClassify.ClassifyListener
{
	//--------------------------------------------
	// 定数
	//--------------------------------------------
	private static final int WIDTH = 768;
	/**
	 * WIDTH is also used as the window's x offset from the right screen edge and as the initial
	 * split divider position, so changing it moves all three.
	 */
	private static final int HEIGHT = 512;

	//--------------------------------------------
	// Properties
	//--------------------------------------------
	private static Hashtable conditionList = new Hashtable();

	/**
	 * The condition the browser was opened with; it supplies the initial column conditions for the
	 * classify panes and the first catalogue query in run().
	 */
	private EdbTableCondition tableCondition;
	private EdbTable table;
	private ArrayList cvpList;		// EdbColumnClassifyPane のリスト
	/**
	 * The order of this list is the order in which conditions are added in makeAllCondition and
	 * rebased in remakeClassify; special conditions come first, then column panes.
	 */
	private ArrayList ccList;			// EdbColumnClassifyPane と SpecialCondition のリスト (ClassifyListeners)
	private boolean isSeeker;
	private EdbEIDListener eidListener;

	//--------------------------------------------
	// 利用できるかどうか
	//--------------------------------------------
	public EdbObject getObject(){return table;}
	public int getEID(){return table.getEID();}
	public boolean isEditable(){return false;}
	public boolean isEditting(){return false;}

	//--------------------------------------------
	// 表示対象のテーブル
	//--------------------------------------------
	// @see EdbTableListener
	private String modeOfInterest = "";
	/**
	 * Stay at "" and 0 unless the constructor received both a valid mode string and a valid EID;
	 * run() uses them to decide which special conditions exist and which start switched on.
	 */
	private int eidOfInterest = 0;
	private boolean table_tuples_are_changed = false;
	/**
	 * Only sets a flag; the list is refreshed later in processWindowEvent when the window is next
	 * activated, so repeated tuple changes cost one query.
	 */
	public void edbTableTupleChanged(EdbTableEvent ev){table_tuples_are_changed = true;}

	//--------------------------------------------
	// ブラウザ関係
	//--------------------------------------------
	public EdbBrowser getBrowser(){return this;}
	public void browserRedraw(boolean justnow){}

	//--------------------------------------------
	// 内容
	//--------------------------------------------
	public void registEditorObject(EdbEditorObject eo){
		// Goes to whichever editor is current; setTuplePane replaces tupleEditor, so registrations
		// made earlier stay with the old editor.
		tupleEditor.registEditorObject(eo);
	}

	JMenuBar mainMenuBar = new JMenuBar();
	protected EdbMenu editMenu, tableMenu, dataMenu, viewMenu, classifyMenu, selectedDataMenu;

	//--------------------------------------------
	// Menus
	//--------------------------------------------
	protected Action openWebAction;

	//--------------------------------------------
	// ビューコンポーネント
	//--------------------------------------------
	private EdbPanel controlPanel;
	private JTextField searchText;
	private EdbLabel statusLabel;
	// EDB Catalogue
	private JScrollPane tvpScrollPane;
	JSplitPane lowerSplitPane;
	private EdbCataloguePane tvp;
	private JPanel classifyPanel;

	/**
	 * Besides querying, this sets the window title and stores the result in ca_tuples, which the
	 * save and output actions use; the title shows the EG condition only when tcon is not null.
	 */
	private EdbCatalogue makeTVPObjects(EdbTableCondition tcon,String order){
		if(tcon != null) setTitle("テーブル:【" + table.makeCaption() + "】(" + tcon.makeEGCondition() + ")");
		else setTitle("テーブル:【" + table.makeCaption() + "】");
		ca_tuples = edb.egLook(tcon,order);
		return ca_tuples;
	}

	/**
	 * Rebases every other active classifier on the new combined condition, then refreshes the list
	 * without forcing, so an unchanged condition string skips the query.
	 */
	public void classifyConditionChanged(EdbTableClassify classify){
		remakeClassify(classify);
		updateClassifyCondition(false);
	}

	/**
	 * Does nothing before run() has created cvpList; otherwise rebuilds the left panel from only
	 * the column panes whose state is on, in cvpList order, then rebases and refreshes like a
	 * condition change.
	 */
	public void classifyStateChanged(EdbTableClassify classify){
		if(cvpList == null) return;

		if(classifyPanel == null) classifyPanel = new JPanel(new GridLayout(0,1));
		classifyPanel.removeAll();
		for(Iterator iter = cvpList.iterator();iter.hasNext();){
			EdbColumnClassifyPane cvp = (EdbColumnClassifyPane)iter.next();
			if(cvp.getState()) classifyPanel.add(cvp.pane);
		}
		lowerSplitPane.setLeftComponent(classifyPanel);

		remakeClassify(classify);
		updateClassifyCondition(false);
	}

	/**
	 * Each active classifier except excvp gets a base condition made of every other active
	 * condition plus the search text, excluding its own. Example: with A, B and C active and B
	 * changed, A is based on B+C and C on A+B, while B keeps its previous base.
	 */
	private void remakeClassify(EdbTableClassify excvp){
		for(Iterator iter = ccList.iterator();iter.hasNext();){
			EdbTableClassify cvp = (EdbTableClassify)iter.next();
			if(!cvp.getState()) continue;
			if(cvp == excvp) continue;
			cvp.setClassifyBaseCondition(makeAllCondition(cvp));
		}
	}

	/**
	 * A null excvp includes every active classifier; this is how updateClassifyCondition gets the
	 * full filter. As a side effect each included pane is repainted. The early return when ccList
	 * is null avoids reading searchText before run() creates it.
	 */
	public EdbTableCondition makeAllCondition(EdbTableClassify excvp){
		EdbTableCondition tcon = new EdbTableCondition(table);
		if(ccList == null) return tcon;
		for(Iterator iter = ccList.iterator();iter.hasNext();){
			EdbTableClassify cvp = (EdbTableClassify)iter.next();
			if(cvp == excvp) continue;
			if(!cvp.getState()) continue;
			EdbCondition ccon = cvp.getCondition();
			if(ccon != null) tcon.addCondition(ccon);
			cvp.repaintPane();
		}
		String s = searchText.getText();
		// Non-empty search text adds a regular expression match on the CAP column, built by
		// EdbText.toRegexCaption.
		if(EdbText.isValid(s)){
			tcon.addCondition(EdbColumnCondition.createRegexCondition(table,"CAP",EdbText.toRegexCaption(s)));
		}
		return tcon;
	}

	String previousCondition = "";

	public void updateClassifyCondition(boolean force){
		EdbTableCondition tcon = makeAllCondition(null);
		String cons = tcon.makeEGCondition();
		// The comparison covers only the condition string, not the sort order; an order change
		// alone is reloaded only when the caller passes force, as cataloguePaneOrderChanged can.
		if(!force && cons.equals(previousCondition)) return;
		previousCondition = cons;
		String order = "";
		int size = tvp.getPane().getColumnCount();
		// Walks columns in their displayed order, mapped back to model indices, so the sort keys
		// follow the visible column order. Example: visible columns with on "A" order 1 and on "B"
		// order -1 give "A !B"; a column with order 0 or an empty on adds nothing.
		for(int i=0;i<size;i++){
			EdbCataloguePane.ViewColumn vc = tvp.getViewColumn(tvp.getPane().convertColumnIndexToModel(i));
			if(!EdbText.isValid(vc.on)) continue;
			if(vc.order > 0){
				if(EdbText.isValid(order)) order += " ";
				order += vc.on;
			}else if(vc.order < 0){
				if(EdbText.isValid(order)) order += " ";
				order += "!" + vc.on;
			}
		}
		tvp.updateCatalogue(makeTVPObjects(tcon,order));
		// The count comes from the catalogue the pane holds after the update, so it reflects the
		// query just made.
		statusLabel.setText(table.makeCaption() + " : (" + tvp.getCatalogue().size() + "件)");
	}

	/**
	 * Private; instances come only from openTableBrowser, which also starts run() on a new thread.
	 * The mode and EID are kept only when both are valid, otherwise both keep their defaults.
	 */
	private EdbTableBrowser(EdbTableCondition tcon,String moi,int eoi){
		super(tcon.getEDB(),"");
		tableCondition = tcon;
		table = tcon.getTable();
		edb = table.getEDB();
		if(EdbText.isValid(moi) && EDB.EIDisValid(eoi)){
			modeOfInterest = moi;
			eidOfInterest = eoi;
		}
	}

	EdbCatalogue ca_tuples;
	EdbTuple currentTuple = null;
	JPanel selectedPanel;
	EdbCaptionPane selectedEIDObject;	// 選択された情報のサマリ情報 オブジェクト
	JSplitPane mainPanel;				// Vertical split Panel
	JPanel mainLeftPanel;				// Horizontal split Panel
	JPanel mainRightPanel;				// Vertical split Panel
	JMenuItem openWebMenuItem;	// メインメニュバー
	JMenuItem openWebHistoryMenuItem;		// メインメニュバー
	JMenuItem editMenuItem, duplicateEditMenuItem;			// メインメニュバー

	public EdbTuple getTuple(){return currentTuple;}
	public void editorStateChanged(EdbEditor e){}

	EdbTupleEditor tupleEditor;
	JComponent tuplePane;

	JComponent makeTuplePane(){
		tupleEditor = new EdbTupleEditor(this);
		tuplePane = tupleEditor.getPanel();
		tuplePane.validate();
		return tuplePane;
	}

	/**
	 * currentTuple is updated before the visibility check, so tuplePreviewControl can show it
	 * later when preview is turned on. A null tuple leaves the old panel as it is. Each new tuple
	 * gets a fresh editor that replaces the right panel and enables the selected-data menu.
	 */
	void setTuplePane(EdbTuple tuple){
		if(currentTuple == tuple) return;
		currentTuple = tuple;
		if(tuple == null) return;
		if(!tuplePane.isVisible()) return;
		tupleEditor = new EdbTupleEditor(this);
		mainRightPanel.removeAll();
		mainRightPanel.add(tuplePane = tupleEditor.getPanel(),BorderLayout.CENTER);
		selectedDataMenu.setText("選択情報(EID="+tuple.getEID()+")");	// 選択情報メニューに情報を表示
		selectedDataMenu.setEnabled(true);
		tupleEditor.setTuple(tuple.duplicate()); // 複写したものを編集する
		tuplePane.revalidate();
	}

	/**
	 * The divider ratio 0.5 splits the window evenly; 1.0 pushes the preview fully off to the
	 * right.
	 */
	void tuplePreviewControl(boolean v){	// 右側にプレビューパネルを表示する
		tuplePane.setVisible(v);
		mainPanel.setDividerLocation(v ? 0.5 : 1.0);
		if(v && currentTuple != null){
			tupleEditor.setTuple(currentTuple.duplicate()); // 複写したものを編集する
		}
	}

	//--------------------------------------------
	// 起動する
	//--------------------------------------------
	public void run(){
		// Runs on the thread started by openTableBrowser; the window is shown first at the top
		// right of the screen with a wait cursor while the rest is built.
		setSize(WIDTH,HEIGHT);setLocation(EdbGUI.getScreenWidth()-WIDTH,0);setVisible(true);	// Window open!!
		EdbCursor.setWaitCursor(this);

		classifyMenu = new EdbMenu("分類",EdbGUI.MENUBAR_FONT);
		ccList = new ArrayList();
		// TableCVPaneの作成
		// Special Condition
		{
			int op = edb.getOperator(); // 担当者
			// The operator's four conditions are skipped when the operator is also the EID of
			// interest, since that EID gets its own set below; all four start switched off.
			if(EDB.EIDisValid(op) && op != eidOfInterest){
				EdbTableClassify.SpecialCondition sc;
				sc = new EdbTableClassify.SpecialCondition(table,this,"貴方を参照する情報","REF",op,false);
				ccList.add(sc);classifyMenu.add(sc);
				sc = new EdbTableClassify.SpecialCondition(table,this,"貴方が所有する情報","OWN",op,false);
				ccList.add(sc);classifyMenu.add(sc);
				sc = new EdbTableClassify.SpecialCondition(table,this,"貴方が権限をもつ情報","PERM",op,false);
				ccList.add(sc);classifyMenu.add(sc);
				sc = new EdbTableClassify.SpecialCondition(table,this,"貴方をマップする情報","MAP",op,false);
				ccList.add(sc);classifyMenu.add(sc);
				classifyMenu.addSeparator();
			}
			if(EDB.EIDisValid(eidOfInterest)){
				EdbObject obj = edb.getObject(eidOfInterest);
				// Only a tuple object gets conditions; of its four modes, the one equal to
				// modeOfInterest starts switched on.
				if(obj.isTuple()){
					EdbTuple tuple = (EdbTuple)obj;
					String cap = tuple.makeCaption();
					EdbTableClassify.SpecialCondition sc;
					sc = new EdbTableClassify.SpecialCondition(table,this,"["+cap+"]を参照する情報","REF",eidOfInterest,modeOfInterest.equals("REF"));
					ccList.add(sc);classifyMenu.add(sc);
					sc = new EdbTableClassify.SpecialCondition(table,this,"["+cap+"]が所有する情報","OWN",eidOfInterest,modeOfInterest.equals("OWN"));
					ccList.add(sc);classifyMenu.add(sc);
					sc = new EdbTableClassify.SpecialCondition(table,this,"["+cap+"]が権限をもつ情報","PERM",eidOfInterest,modeOfInterest.equals("PERM"));
					ccList.add(sc);classifyMenu.add(sc);
					sc = new EdbTableClassify.SpecialCondition(table,this,"["+cap+"]をマップする情報","MAP",eidOfInterest,modeOfInterest.equals("MAP"));
					ccList.add(sc);classifyMenu.add(sc);
					classifyMenu.addSeparator();
				}
			}
		}
		// Starts with an empty catalogue; the first real query happens at the end of run().
		tvp = new EdbCataloguePane(this,this,table,new EdbCatalogue(edb));	// 表示内容を指定する Paneの表示のためにオブジェクト作成
		// View Menu
		viewMenu = new EdbMenu("表示",EdbGUI.MENUBAR_FONT);
		JCheckBoxMenuItem cbmi;
		cbmi = new JCheckBoxMenuItem("選択情報を表示");
		cbmi.setFont(EdbGUI.MENU_FONT);
		cbmi.setState(false);
		viewMenu.add(cbmi);	// テーブルブラウザメニュー
		cbmi.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				tuplePreviewControl(e.getStateChange() == ItemEvent.SELECTED);
			}});
		viewMenu.addSeparator();
		// Each view column is itself added as a menu item, letting the user toggle columns from
		// the view menu.
		for(Iterator iter = tvp.viewColumns.iterator();iter.hasNext();){
			EdbCataloguePane.ViewColumn vc = (EdbCataloguePane.ViewColumn)iter.next();
			viewMenu.add(vc);
		}

		// テーブルブラウザのコントロールコンポーネント
		controlPanel = new EdbPanel();
		// Each control occupies the next row of column 0; the final label with weight 1.0 takes up
		// the remaining vertical space.
		int row = 0;
		// 検索欄
		controlPanel.add(0,row,new EdbLabel("見出し語検索: "));
		controlPanel.add(0,++row,searchText = new JTextField(10));
		controlPanel.add(0,++row,new EdbLabel(" "));
		// 結果表示
		controlPanel.add(0,++row,statusLabel = new EdbLabel(table.makeCaption()));
		controlPanel.add(0,++row,1.0,new EdbLabel());
		// Pressing Enter forces a refresh even when the combined condition string has not changed.
		searchText.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){updateClassifyCondition(true);}});

		// 選択された情報のサマリ情報 オブジェクト
		selectedEIDObject = new EdbCaptionPane(this,null);
		selectedEIDObject.setSmall(true);	//小フォント指定
		selectedEIDObject.setSubFont(EdbGUI.SMALL_FONT);	//小フォント指定
		selectedEIDObject.setToolTipText("(選択)");
		selectedEIDObject.setEditable(false);
		selectedEIDObject.setVisible(true);

		// Classify Panel
		EdbColumn columns = table.getFirstColumn(); // カラムの一覧(First)
		classifyPanel = new JPanel(new GridLayout(0,1));
		cvpList = new ArrayList();
		for(EdbColumn ci = columns;ci != null;ci = ci.next()){
			if(ci.isObsoleted()) continue;
			// A column gets a classify pane when it has a classify setting or a map lookup; only
			// those with a nonzero classify setting are placed in the panel and switched on at
			// start.
			if(ci.getClassify() == 0 && ci.getFirstMaplookup() == null) continue;
			EdbColumnClassifyPane cvp = new EdbColumnClassifyPane(this,table,this,ci,tableCondition.getColumnCondition(ci));
			cvpList.add(cvp);
			ccList.add(cvp);
			classifyMenu.add(cvp);
			if((ci.getClassify() != 0)){
				classifyPanel.add(cvp.pane);
				cvp.setState(true);
			}
		}
		tvpScrollPane = new JScrollPane(tvp.getPane());
		lowerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,classifyPanel,tvpScrollPane);
		mainLeftPanel = new JPanel(new BorderLayout());
		mainLeftPanel.add(controlPanel,BorderLayout.NORTH);
		mainLeftPanel.add(lowerSplitPane,BorderLayout.CENTER);
		selectedPanel = new JPanel(new GridLayout(1,1));
		selectedPanel.add(selectedEIDObject.getPanel());
		mainLeftPanel.add(selectedPanel,BorderLayout.SOUTH);
		mainRightPanel = new JPanel(new BorderLayout());
		mainRightPanel.add(makeTuplePane(),BorderLayout.CENTER);
		mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,mainLeftPanel,mainRightPanel);

		// パネルコンポーネントに貼り付け
		getContentPane().add(mainPanel);
		mainPanel.revalidate();
		getContentPane().validate();
		// The divider is first set past the left panel; tuplePreviewControl(false) then moves it
		// fully right and hides the preview.
		mainPanel.setDividerLocation(WIDTH);
		tuplePreviewControl(false);
		setBackground(Color.WHITE);

		// Actions must exist before makeMenus, which places openWebAction in the table menu.
		createActions();
		makeMenus();

		EdbCursor.setNormalCursor(this);
		EdbMenu.addWindow(this);
		setVisible(true);
		// The listener is added only once the UI exists. The first load uses tableCondition
		// directly with no sort order, so previousCondition stays empty until the first update.
		table.addTableListener(this); // listener登録
		tvp.updateCatalogue(makeTVPObjects(tableCondition,""));
	}

	//--------------------------------------------
	// 以下,Action,メニューを一括して処理するための部分です.
	//--------------------------------------------
	/**
	 * メニューのアクションを生成する
	 */
	public void createActions(){
		Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();	// コントロールキーマスク、Macではコマンドキーマスク

		// Webブラウザで開くアクション
		openWebAction = new openWebActionClass("Web閲覧");
	}

	// 本クラスのウィンドウを閉じる
	private void invisible(){
		setVisible(false);
	}

	//---------------------------------------
	// Create Table Browser
	//---------------------------------------
	// 選任時(Seeker)に利用する型の判定
	public boolean isEIDChooser(){return isSeeker && eidListener != null;}

	// このテーブルブラウザを開く
	public static EdbTableBrowser openTableBrowser(EDB edb,EdbTableCondition tcon,String moi,int eoi){
		tcon.getTable();
		tcon.getTable().getXN();
		// Example: condition string X, mode REF and EID 123 give the key "X:REF:123"; the same
		// table with another mode or EID gets its own window.
		String id = tcon.makeEGCondition() + ":" + moi + ":" + eoi;
		EdbTableBrowser tb = (EdbTableBrowser)conditionList.get(id);
		if(tb == null){
			tb = new EdbTableBrowser(tcon,moi,eoi);
			conditionList.put(id,tb);
			new Thread(tb).start();
		}else{
			// A cached window is re-registered with the window menu and shown, keeping its
			// previous filters and selection.
			EdbMenu.addWindow(tb);
			tb.setVisible(true);
		}
		return tb;
	}

	public static EdbTableBrowser openTableBrowser(EDB edb,EdbTableCondition tcon){return openTableBrowser(edb,tcon,"",0);}

	public static EdbTableBrowser openTableBrowser(EDB edb,String xn){
		return openTableBrowser(edb,new EdbTableCondition(edb,xn),"",0);
	}

	// Selection時（選任）に利用
	public static EdbTableBrowser createSeeker(EDB edb,EdbEIDListener listener,EdbTableCondition tcon,String moi,int eoi){
		// The seeker flags are set on whatever browser the cache returns, so an already open
		// window with the same key becomes a seeker too.
		EdbTableBrowser tb = openTableBrowser(edb,tcon,moi,eoi);
		if(tb == null) return null;
		tb.isSeeker = true;
		tb.eidListener = listener;
		return tb;
	}

	// Selection時（選任）に利用
	public static EdbTableBrowser createSeeker(EDB edb,EdbEIDListener listener,EdbTableCondition tcon){
		return createSeeker(edb,listener,tcon,"",0);
	}

	//--------------------------------------------
	// Make Menu
	//--------------------------------------------
	JMenuItem openTableWebMenuItem; // サーチオプションメニュバー

	public static void browse(int eid){EDB.openWebBrowser(eid);}

	// テーブルのデータの閲覧
	public static class TableBrowseAction extends AbstractAction {
		EDB edb;EdbEIDListener listener;EdbTableCondition tableCondition;
		public TableBrowseAction(EDB ec,String text,EdbTableCondition tcon){
			super(text);edb = ec;tableCondition = tcon;

		}
		public TableBrowseAction(EDB ec,String text,String xn){
			super(text);edb = ec;tableCondition = new EdbTableCondition(edb,xn);

		}
		/**
		 * With a listener the browser opens in seeker mode, otherwise as a plain browser.
		 */
		public void actionPerformed(ActionEvent e){
			if(listener != null)	createSeeker(edb,listener,tableCondition);
			else openTableBrowser(edb,tableCondition);
		}
	}

	/**
	 * An invalid selection clears only the footer; the right editor keeps showing the last valid
	 * tuple.
	 */
	public void cataloguePaneSelectedEIDChanged(){
		int eid = tvp.getSelectedEID();
		if(EDB.EIDisValid(eid)){
			selectedEIDObject.setTuple(edb.getTuple(eid));	// フッターの選択情報表示
			setTuplePane(edb.getTuple(eid));	// 右側の編集パネル
		}else{
			selectedEIDObject.setTuple(null);	// フッターの選択情報表示
		}
		selectedEIDObject.show();
	}

	/**
	 * Reached in seeker mode, where eidListener is set; only EIDs the listener accepts count, and
	 * the window hides afterwards even when none is accepted.
	 */
	public void cataloguePaneEIDSelectedAction(){
		EdbCatalogue ca = tvp.getSelectedCatalogue(true);
		int siz = ca.size();
		int[] selEID = new int[siz];
		int anum = 0,aeid = 0;
		for(int i = 0;i<siz;i++){
			int eid = ca.getEID(i);
			if(eidListener.acceptableEID(eid)){
				if(anum == 0) aeid = eid;
				selEID[i] = eid;
				anum++;
			}
			else selEID[i] = 0;
		}
		// With one acceptable EID that EID is passed on; with several, the first acceptable one is
		// passed.
		if(anum == 1) eidListener.eidListenerSetEID(aeid);
		else if(anum > 1) eidListener.eidListenerSetEID(aeid);
		invisible();
	}
	/**
	 * Passes force on so that a change of sort order alone can reload the list.
	 */
	public void cataloguePaneOrderChanged(boolean force){ updateClassifyCondition(force);}

	public boolean editActionEnabledUndo(){return false;}
	public boolean editActionEnabledCut(){return false;}
	public boolean editActionEnabledCopy(){return false;}
	public boolean editActionEnabledPaste(){return false;}
	public boolean editActionEnabledClear(){return false;}
	public boolean editActionEnabledDuplicate(){return false;}
	/**
	 * Select-all is offered only when the pane holds a non-empty catalogue.
	 */
	public boolean editActionEnabledSelectAll(){
		EdbCatalogue ca = tvp.getCatalogue();
		return ca != null && ca.size()>0;
	}

	public void editActionPerformUndo(){}
	public void editActionPerformCut(){}
	public void editActionPerformCopy(){}
	public void editActionPerformPaste(){}
	public void editActionPerformClear(){}
	public void editActionPerformDuplicate(){}
	public void editActionPerformSelectAll(){tvp.selectAllCatalogue();}

	/**
	 * Needs createActions to have run first; it ends with userStateChanged so the menus match the
	 * current user state.
	 */
	public void makeMenus(){
		mainMenuBar.setFont(EdbGUI.MENU_FONT);
		//メイン
		mainMenuBar.add(tableMenu = makeMainMenu("【"+table.makeCaption()+"】",new JMenuItem[]{
			openTableWebMenuItem = new EdbMenu.Item(openWebAction)}));
		//情報メニュー
		dataMenu = new EdbMenu("データ",EdbGUI.MENUBAR_FONT);
		dataMenu.add(new EdbMenu.Item("新規情報を作成して編集",new ActionListener(){public void actionPerformed(ActionEvent e){EdbTupleBrowser.createTupleAndEdit(edb,table,0);}},true));
		// Writes a CSV template to a temporary file in Shift_JIS encoding: a first line with the
		// table name, then the non-obsolete column names, each followed by its children. Example:
		// columns A, with children a1 and a2, and B give "A,a1,a2,B". The file is then opened with
		// EdbFile.open, and I/O errors are only printed.
		dataMenu.add(new EdbMenu.Item("エクセルを開いて編集",new ActionListener(){public void actionPerformed(ActionEvent e){
			try{
				File file = File.createTempFile("EDBNewTuple",".csv");
				EdbColumn columns = table.getFirstColumn(); // カラムの一覧(First)
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),"SJIS"));
				String line = "【" + table.getName() + "】\n";
				writer.write(line,0,line.length());
				for(EdbColumn ci = columns;ci != null;ci = ci.next()){
					if(ci.isObsoleted()) continue;
					String sp = ci.hasNext() || ci.hasChildren() ? "," : "";
					line = ci.getName() + sp;
					writer.write(line,0,line.length());
					if(ci.hasChildren()){
						for(EdbColumn cii = ci.getFirstChild();cii != null;cii = cii != null ? cii.next() : null){
							if(cii.isObsoleted()) continue;
							sp = ci.hasNext() || cii.hasNext() ? "," : "";
							line = cii.getName() + sp;
							writer.write(line,0,line.length());
						}
					}
				}
				writer.close();
				EdbFile.open(file);
			}catch(IOException ex){System.err.println(ex);}
		}},true));
		dataMenu.addSeparator();
		dataMenu.add(new EdbMenu.Item("選択情報でカタログ作成",new ActionListener(){public void actionPerformed(ActionEvent e){EdbCatalogueBrowser.openCatalogueBrowser(edb,tvp.getSelectedCatalogue(false));}},true));
		dataMenu.add(new EdbMenu.Item("選択情報を閲覧",new ActionListener(){public void actionPerformed(ActionEvent e){
			EdbCatalogue ca = tvp.getSelectedCatalogue(false);
			int size = ca.size();
			// Up to 31 selected tuples open at once; 32 or more ask for confirmation before one
			// window per tuple is opened.
			if(size < 32 || EdbGUI.confirm(size+"個のウィンドウを開きます．")) for(int i = 0;i<size;i++) EdbCatalogueBrowser.openBrowser(edb,ca.getEID(i));
		}},true));
		mainMenuBar.add(dataMenu);
		//編集メニュー
		mainMenuBar.add(editMenu = new EdbMenu.EditMenu("編集",null,null,this));
		mainMenuBar.add(classifyMenu);
		mainMenuBar.add(viewMenu);
		mainMenuBar.add(new EdbMenu.TableMenu(edb));
		// The person menu appears only when an operator EID is set.
		if(EDB.EIDisValid(edb.getOperator())) mainMenuBar.add(new EdbMenu.PersonMenu(edb,edb.getOperator()));
		//ウィンドウ
		mainMenuBar.add(new EdbMenu.WindowMenu(edb));
		//ヘルプメニュー
		mainMenuBar.add(new EdbMenu.HelpMenu(edb,new EdbAction[] {
			new EdbHelpViewer.Action(edb,"テーブルブラウザ","http://cms.db.example/dist/EDB/Java/lib/gui/doc/TableBrowser.html"),
			new EdbHelpViewer.Action(edb,"【"+table.getName()+"】について","http://cms.db.example/EDB/share/guide/table/"+table.getXN()+".html"),
			new EdbHelpViewer.Action(edb,"【"+table.getName()+"】の索引","http://web.db.example/index/"+table.getXN()+"/index.html"),
			new EdbHelpViewer.Action(edb,"【"+table.getName()+"】の詳細情報",table.getEID(),"D_CMD=DESCRIPTION") }));
		//選択情報メニュー
		selectedDataMenu = new EdbMenu("選択情報", EdbGUI.MENUBAR_FONT);
		selectedDataMenu.add(openWebMenuItem = new EdbMenu.Item("Web閲覧",new ActionListener(){public void actionPerformed(ActionEvent e){openWebBrowser(tvp.getSelectedEID());}},true));
		selectedDataMenu.add(openWebHistoryMenuItem = new EdbMenu.Item("Web閲覧(変更履歴)",new ActionListener(){public void actionPerformed(ActionEvent e){openWebHistoryBrowser(tvp.getSelectedEID());}},true));
		selectedDataMenu.addSeparator();
		selectedDataMenu.add(editMenuItem = new EdbMenu.Item("編集開始",new ActionListener(){public void actionPerformed(ActionEvent e){EdbTupleBrowser.openTupleEditor(edb,tvp.getSelectedEID());}},true));
		selectedDataMenu.add(duplicateEditMenuItem = new EdbMenu.Item("複製を作成して編集",new ActionListener(){public void actionPerformed(ActionEvent e){EdbTupleBrowser.createTupleAndEdit(edb,null,tvp.getSelectedEID());}},true));
		// Item states are recomputed each time the menu opens; the menu as a whole stays disabled
		// until setTuplePane first shows a tuple.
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
		selectedDataMenu.setEnabled(false);
		mainMenuBar.add(selectedDataMenu);
		setJMenuBar(mainMenuBar);
		userStateChanged();
	}

	//-------------------------------------------------------------
	// ボタン類のGUIを処理する
	//-------------------------------------------------------------
	boolean browserActionEnabledNew()   {return false;}
	boolean browserActionEnabledOpen()   {return false;}
	boolean browserActionEnabledClose(){return true;}
	boolean browserActionEnabledSave()   {return true;}
	boolean browserActionEnabledSaveAs() {return true;}
	boolean browserActionEnabledOutput() {return true;}

	void browserActionPerformNew(){}
	void browserActionPerformOpen(){}
	void browserActionPerformClose(){setVisible(false);}
	/**
	 * These save or output ca_tuples, the whole result of the last query rather than the
	 * selection, and do nothing when it is missing or empty.
	 */
	void browserActionPerformSave(){if(ca_tuples != null && ca_tuples.size()>0) saveObject(ca_tuples, false);}
	void browserActionPerformSaveAs(){if(ca_tuples != null && ca_tuples.size()>0) saveObject(ca_tuples, true);}
	void browserActionPerformOutput(){if(ca_tuples != null && ca_tuples.size()>0) outputObject(ca_tuples, true);}

	// WebBrowserでテーブルを開く
	public class openWebActionClass extends AbstractAction {
		public openWebActionClass(String text){	super(text);	}
		public void actionPerformed(ActionEvent e){browse(table.getEID());}
	}

	/**
	 * Only hides the window, so the instance stays in conditionList and can be reshown.
	 */
	public boolean edbWindowClose(boolean force){
		setVisible(false);
		return true;
	}

	public void innovate(){}

	/**
	 * Closing removes the window from the window menu, and activation reloads the list when tuples
	 * changed while it was inactive; super is always called so default window handling still
	 * happens.
	 */
	public void processWindowEvent(WindowEvent ev){
		switch(ev.getID()){
		case WindowEvent.WINDOW_CLOSING:
			EdbMenu.removeWindow(this);
			break;
		case WindowEvent.WINDOW_ACTIVATED:
			// テーブルの情報が変更されていれば一覧を更新する
			if(table_tuples_are_changed) updateClassifyCondition(true);
			table_tuples_are_changed = false;
			break;
		default:
			break;
		}
		super.processWindowEvent(ev);
	}

	/**
	 * One selected row is dragged through the footer caption pane; several are dragged with the
	 * catalogue pane serving as both the transferable and the drag source listener.
	 */
	public void cataloguePaneStartDrag(DragGestureEvent dge,EdbCataloguePane cp){
		if(tvp.getSelectedCount() == 1){
			selectedEIDObject.dragGestureRecognized(dge);
		}else{
			EdbGUI.clearAssistanceMessage();
			dge.getDragSource().startDrag(dge,DragSource.DefaultCopyDrop,cp,cp);
		}
	}
}
