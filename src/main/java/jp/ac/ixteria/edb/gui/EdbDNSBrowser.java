/*
 * Shows a Swing window that lists the tuples of one table matching a condition, with classify
 * panes, a caption search box and an optional side editor for the selected tuple. openDNSBrowser
 * caches one window per condition, mode and EID key and starts run() on a new thread. run() builds
 * the classify conditions, the catalogue pane, the control panel, the split panes and the menus,
 * then loads the first list. When a classify pane, the search text or the column order changes,
 * updateClassifyCondition merges every enabled condition through makeAllCondition and re-queries
 * through makeTVPObjects. Listeners on three tables set a flag, and the list is re-queried the
 * next time the window is activated.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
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
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.event.EdbTableEvent;
import jp.ac.ixteria.edb.event.EdbTableListener;
import jp.ac.ixteria.edb.gui.EdbTableClassify.EdbColumnClassifyPane;

public class 
EdbDNSBrowser extends EdbBrowser implements 
	EdbTableListener, EdbMenu.EditMenuListener, EdbCataloguePane.EdbCataloguePaneOwner,
	EdbTableClassify.ClassifyListener {
	
	private static final int WIDTH=1024;
	private static final int HEIGHT=768;
	// Browsers already opened, keyed by condition, mode and EID of interest.
	private static Hashtable conditionList=new Hashtable();
	
	/**
	 * Condition passed to the constructor; it drives the first load and seeds the starting
	 * condition of each column classify pane.
	 */
	private EdbTableCondition tableCondition; 
	private EdbTable table;
	
	/**
	 * Holds only the column classify tree panes, which are the ones that can be placed in
	 * classifyPanel.
	 */
	private ArrayList cvpList;
	/**
	 * Holds the tree panes from cvpList plus the special REF/OWN/PERM/MAP conditions; each entry
	 * whose state is on adds its condition in makeAllCondition.
	 */
	private ArrayList ccList;
	private EdbEIDListener eidListener;
	
	private EdbPanel controlPanel;
	private JTextField searchText;
	private EdbLabel statusLabel;
	
	private JScrollPane tvpScrollPane;
	JSplitPane lowerSplitPane;
	private EdbCataloguePane tvp;
	private JPanel classifyPanel;
	
	public EdbObject getObject(){ return table; }
	public int getEID(){ return table.getEID(); }
	
	/**
	 * The constructor sets these two together, and only when both are valid; otherwise they stay
	 * "" and 0.
	 */
	private String modeOfInterest="";
	private int eidOfInterest=0;
	
	/**
	 * Set by any listened table's tuple change and cleared on the next WINDOW_ACTIVATED, which
	 * forces a re-query.
	 */
	private boolean table_tuples_are_changed=false;
	public void edbTableTupleChanged(EdbTableEvent ev){ table_tuples_are_changed=true; }
	
	public EdbBrowser getBrowser(){ return this; }
	public void
	browserRedraw(boolean force){
		}
	public void
	registEditorObject(EdbEditorObject eo){
		tupleEditor.registEditorObject(eo);
	}
	
	JMenuBar mainMenuBar=new JMenuBar();
	protected EdbMenu editMenu;
	protected EdbMenu tableMenu;
	protected EdbMenu dataMenu;
	protected EdbMenu viewMenu;
	protected EdbMenu classifyMenu;
	
	protected EdbMenu selectedDataMenu;
	JMenuItem openTableWebMenuItem;
	JMenuItem openWebMenuItem, openWebHistoryMenuItem, editMenuItem, duplicateEditMenuItem;
	
	/**
	 * Last catalogue returned by the query; save, save-as and output work on this list rather than
	 * on the selection.
	 */
	EdbCatalogue ca_tuples;
	
	/**
	 * Retitles the window with the EG form of the condition, then queries the database with that
	 * condition and the given order string.
	 */
	private EdbCatalogue makeTVPObjects(EdbTableCondition tcon, String order){
		if(tcon!=null){
			setTitle("DNSブラウザ ("+tcon.makeEGCondition()+")");
		}
		else setTitle("DNSブラウザ");
		
		ca_tuples=edb.egLook(tcon, order);
		return ca_tuples;
	}
	
	/**
	 * Recomputes the other panes' bases without touching the pane that changed, then re-queries
	 * only if the merged condition text differs.
	 */
	public void classifyConditionChanged(EdbTableClassify classify){
		remakeClassify(classify);
		updateClassifyCondition(false);
	}
	
	/**
	 * Returns early if called before run() has built cvpList. Otherwise it rebuilds the left panel
	 * so that it shows only the enabled tree panes, then recomputes the bases and re-queries like
	 * classifyConditionChanged.
	 */
	public void classifyStateChanged(EdbTableClassify classify){
		if(cvpList==null) return;
		if(classifyPanel==null) classifyPanel=new JPanel(new GridLayout(0,1));
		classifyPanel.removeAll();
		for(Iterator iter=cvpList.iterator();iter.hasNext();){
			EdbTableClassify.ClassifyTreePane cvp=(EdbTableClassify.ClassifyTreePane)iter.next();
			if(cvp.getState()) classifyPanel.add(cvp.pane);
		}
		lowerSplitPane.setLeftComponent(classifyPanel);
		
		remakeClassify(classify);
		updateClassifyCondition(false);
	}
	
	/**
	 * Each enabled pane except excvp gets a base made from every other enabled condition and the
	 * search text. For example, with panes A, B and C enabled and A changed, B gets A+C and C gets
	 * A+B.
	 */
	private void remakeClassify(EdbTableClassify excvp){
		for(Iterator iter=ccList.iterator();iter.hasNext();){
			EdbTableClassify cvp=(EdbTableClassify)iter.next();
			if(cvp.getState()) if(cvp!=excvp) cvp.setClassifyBaseCondition(makeAllCondition(cvp));
		}
	}
	
	/**
	 * Starts from an unrestricted condition on the table and adds the condition of each enabled
	 * pane except excvp; passing null includes all of them. Enabled panes are also repainted as a
	 * side effect. Before run() has filled ccList, only the bare table condition is returned.
	 */
	public EdbTableCondition
	makeAllCondition(EdbTableClassify excvp){
		EdbTableCondition tcon=new EdbTableCondition(table);
		if(ccList==null) return tcon;
		for(Iterator iter=ccList.iterator();iter.hasNext();){
			EdbTableClassify cvp=(EdbTableClassify)iter.next();
			if(cvp==excvp) continue;
			if(cvp.getState()){
				EdbCondition ccon=cvp.getCondition();
				if(ccon!=null) tcon.addCondition(ccon);
				cvp.repaintPane();
			}
		}
		String s=searchText.getText();
		// A valid search string adds a regular-expression match on the CAP column, so the search
		// filters on captions.
		if(EdbText.isValid(s)){
			tcon.addCondition(EdbColumnCondition.createRegexCondition(table, "CAP", EdbText.toRegexCaption(s)));
		}
		return tcon;
	}
	
	/**
	 * EG text of the last condition queried; it starts empty, so the first non-empty condition
	 * always queries.
	 */
	String previousCondition="";
	
	EdbTupleEditor tupleEditor;
	JComponent tuplePane;
	
	/**
	 * A valid EID updates both the caption pane and the tuple editor; an invalid one clears only
	 * the caption pane, and the editor keeps the previous tuple.
	 */
	public void
	cataloguePaneSelectedEIDChanged(){
		int eid=tvp.getSelectedEID();
		if(EDB.EIDisValid(eid)){
			selectedEIDObject.setTuple(edb.getTuple(eid));
			setTuplePane(edb.getTuple(eid));
		}
		else{
			selectedEIDObject.setTuple(null);
		}
		selectedEIDObject.show();
	}
	
	/**
	 * Passes the selection to eidListener: with exactly one acceptable EID it passes that one;
	 * with more it passes the first acceptable one. The window is hidden whether or not anything
	 * was passed.
	 */
	public void
	cataloguePaneEIDSelectedAction(){
		EdbCatalogue ca=tvp.getSelectedCatalogue(true);
		int siz=ca.size();
		int[] selEID=new int[siz];
		int anum=0;int aeid=0;
		for(int i=0;i<siz;i++){
			int eid=ca.getEID(i);
			if(eidListener.acceptableEID(eid)){
				if(anum==0) aeid=eid;
				selEID[i]=eid;
				anum++;
			}
			else selEID[i]=0;
		}
		if(anum==1){
			eidListener.eidListenerSetEID(aeid);
		}
		else if(anum>1){
			eidListener.eidListenerSetEID(aeid);
		}
		invisible();
	}
	
	public void
	cataloguePaneOrderChanged(boolean force){
		updateClassifyCondition(force);
	}

	/**
	 * The guard compares only the condition text, so a change in sort order alone reaches the
	 * query only when force is true.
	 */
	public void
	updateClassifyCondition(boolean force){
		EdbTableCondition tcon=makeAllCondition(null);
		String cons=tcon.makeEGCondition();
		if(!force&&cons.equals(previousCondition)) return;
		previousCondition=cons;
		
		String order="";
		int size=tvp.getPane().getColumnCount();
		// Walks the columns in their on-screen order and maps each to its model index. Ascending
		// columns add their name and descending ones add "!" plus the name. For example, x
		// ascending followed by y descending gives "x !y".
		for(int i=0;i<size;i++){
			EdbCataloguePane.ViewColumn vc=tvp.getViewColumn(tvp.getPane().convertColumnIndexToModel(i));
			if(EdbText.isValid(vc.on)){
				if(vc.order>0){
					if(EdbText.isValid(order)) order+=" ";
					order+=vc.on;
				}
				else if(vc.order<0){
					if(EdbText.isValid(order)) order+=" ";
					order+="!"+vc.on;
				}
			}
		}
		
		tvp.updateCatalogue(makeTVPObjects(tcon, order));
		statusLabel.setText(table.makeCaption()+" : ("+tvp.getCatalogue().size()+"件)");
	}
	
	/**
	 * Builds no GUI; run() does that on its own thread once openDNSBrowser starts it.
	 */
	private EdbDNSBrowser(EdbTableCondition tcon, String moi, int eoi){
		super(tcon.getEDB(),"");
		tableCondition=tcon;
		this.table=tcon.getTable();
		edb=table.getEDB();
		if(EdbText.isValid(moi)&&EDB.EIDisValid(eoi)){
			this.modeOfInterest=moi;
			this.eidOfInterest=eoi;
		}
	}
	
	/**
	 * Compared by reference in setTuplePane, so selecting the same object again does not rebuild
	 * the editor.
	 */
	EdbTuple currentTuple=null;
	JPanel selectedPanel;
	EdbCaptionPane selectedEIDObject;
	
	public EdbTuple getTuple(){ return currentTuple; }
	public void editorStateChanged(EdbEditor e){ }
	
	JSplitPane mainPanel;
	JPanel mainLeftPanel;
	JPanel mainRightPanel;
	
	
	JComponent makeTuplePane(){
		tupleEditor=new EdbTupleEditor(this);
		tuplePane=tupleEditor.getPanel();
		tuplePane.validate();
		return tuplePane;
	}
	/**
	 * A null tuple is stored and nothing else happens. While the preview is hidden the tuple is
	 * only stored, so tuplePreviewControl can load it when the preview is shown. Otherwise a fresh
	 * editor replaces the right panel and is given tuple.duplicate() rather than the tuple itself.
	 * The selected-data menu becomes enabled here.
	 */
	void setTuplePane(EdbTuple tuple){
		if(currentTuple==tuple) return;
		currentTuple=tuple;
		if(tuple==null) return;
		if(!tuplePane.isVisible()) return;
		tupleEditor=new EdbTupleEditor(this);
		mainRightPanel.removeAll();
		tuplePane=tupleEditor.getPanel();
		mainRightPanel.add(tuplePane, BorderLayout.CENTER);
		selectedDataMenu.setText("選択情報(EID="+tuple.getEID()+")");
		selectedDataMenu.setEnabled(true);
		tupleEditor.setTuple(tuple.duplicate());
		tuplePane.revalidate();
	}
	
	/**
	 * A divider at 1.0 pushes the right panel out of view. On showing, currentTuple is reloaded
	 * because setTuplePane skipped the editor while the preview was hidden.
	 */
	void tuplePreviewControl(boolean v){
		tuplePane.setVisible(v);
		mainPanel.setDividerLocation(v?0.5:1.0);
		if(v&&currentTuple!=null){
			tupleEditor.setTuple(currentTuple.duplicate());
		}
	}
	
	/**
	 * The window is shown early with a wait cursor while the panes and menus are built; makeMenus
	 * needs classifyMenu and viewMenu to exist first.
	 */
	public void run(){
			
		// ウインドウのサイズを設定する．
		this.setSize(WIDTH,HEIGHT);
		this.setBounds(EdbGUI.getPreferredBounds(WIDTH,HEIGHT));
		this.setVisible(true);
		
		// カーソルをwaitに設定する．
		EdbCursor.setWaitCursor(this);
		
		classifyMenu=new EdbMenu("分類", EdbGUI.MENUBAR_FONT);
		ccList=new ArrayList();
		{
			int op=edb.getOperator();
			// The operator's four conditions are added only when the operator is valid and is not
			// the EID of interest, so the same EID does not get two sets.
			if(EDB.EIDisValid(op)&&op!=eidOfInterest){
				EdbTableClassify.SpecialCondition sc=
					new EdbTableClassify.SpecialCondition(table, this, "貴方を参照する情報", "REF", op, false);
				ccList.add(sc);
				classifyMenu.add(sc);
				sc=new EdbTableClassify.SpecialCondition(table, this, "貴方が所有する情報", "OWN", op, false);
				ccList.add(sc);
				classifyMenu.add(sc);
				sc=new EdbTableClassify.SpecialCondition(table, this, "貴方が権限をもつ情報", "PERM", op, false);
				ccList.add(sc);
				classifyMenu.add(sc);
				sc=new EdbTableClassify.SpecialCondition(table, this, "貴方をマップする情報", "MAP", op, false);
				ccList.add(sc);
				classifyMenu.add(sc);
				classifyMenu.addSeparator();
			}
		}
		if(EDB.EIDisValid(eidOfInterest)){
			EdbObject obj=edb.getObject(eidOfInterest);
			if(obj.isTuple()){
				EdbTuple tuple=(EdbTuple)obj;
				String cap=tuple.makeCaption();
				EdbTableClassify.SpecialCondition sc=
					new EdbTableClassify.SpecialCondition(table, this, "["+cap+"]を参照する情報", "REF", eidOfInterest, modeOfInterest.equals("REF"));
				ccList.add(sc);
				classifyMenu.add(sc);
				sc=new EdbTableClassify.SpecialCondition(table, this, "["+cap+"]が所有する情報", "OWN", eidOfInterest, modeOfInterest.equals("OWN"));
				ccList.add(sc);
				classifyMenu.add(sc);
				sc=new EdbTableClassify.SpecialCondition(table, this, "["+cap+"]が権限をもつ情報", "PERM", eidOfInterest, modeOfInterest.equals("PERM"));
				ccList.add(sc);
				classifyMenu.add(sc);
				sc=new EdbTableClassify.SpecialCondition(table, this, "["+cap+"]をマップする情報", "MAP", eidOfInterest, modeOfInterest.equals("MAP"));
				ccList.add(sc);
				classifyMenu.add(sc);
				classifyMenu.addSeparator();
			}
		}
		
		tvp=new EdbCataloguePane(this, this, 
			table, new EdbCatalogue(edb),
			new String[]{
			"base.eid",
			"CAPTION.PLAIN",
			"@.address",
			"@.cname",
			}
		);
		
		viewMenu=new EdbMenu("表示", EdbGUI.MENUBAR_FONT);
		JCheckBoxMenuItem cbmi=new JCheckBoxMenuItem("選択情報を表示");
		cbmi.setFont(EdbGUI.MENU_FONT);
		cbmi.setState(false);
		viewMenu.add(cbmi);
		// The checkbox starts unchecked, which matches tuplePreviewControl(false) at the end of
		// run().
		cbmi.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				tuplePreviewControl(e.getStateChange()==ItemEvent.SELECTED);
			}
		});
		viewMenu.addSeparator();
		// Each view column doubles as a menu entry, so columns can be toggled from the view menu.
		for(Iterator iter=tvp.viewColumns.iterator();iter.hasNext();){
			EdbCataloguePane.ViewColumn vc=(EdbCataloguePane.ViewColumn)iter.next();
			viewMenu.add(vc);
		}
		
		
		// コントロールパネルを準備する．
		controlPanel=new EdbPanel();
		controlPanel.add(0,0,new EdbLabel("見出し語検索: "));
		controlPanel.add(0,1,searchText=new JTextField(10));
		controlPanel.add(0,2,new EdbLabel(" "));
		controlPanel.add(0,3,statusLabel=new EdbLabel(table.makeCaption()));
		controlPanel.add(0,20,1.0,new EdbLabel());
		// Pressing Enter forces a re-query even if the merged condition text has not changed.
		searchText.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){ updateClassifyCondition(true); }
		});
		
		
		selectedEIDObject=new EdbCaptionPane(this,null);
		selectedEIDObject.setSmall(true);
		selectedEIDObject.setSubFont(EdbGUI.SMALL_FONT);
		selectedEIDObject.setToolTipText("(選択)");
		selectedEIDObject.setEditable(false);
		selectedEIDObject.setVisible(true);
		
		
		
		EdbColumn columns=table.getFirstColumn();
		
		classifyPanel=new JPanel(new GridLayout(0,1));
		
		cvpList=new ArrayList();
		// Obsolete columns are skipped. A pane is made for a column that has a classify value, a
		// map lookup, or is @.address. @.domain and @.address get DNS panes; other columns get
		// column panes seeded from the initial condition.
		for(EdbColumn ci=columns;ci!=null;ci=ci.next()){
			if(ci.isObsoleted()) continue;
			if(ci.getClassify()!=0||ci.getFirstMaplookup()!=null||(ci.equalsXN("@.address"))){
				EdbTableClassify.ClassifyTreePane cvp;
				if(ci.equalsXN("@.domain")) cvp=new EdbDNSClassifyPane(this, table, this, ci, "ドメイン");
				else if(ci.equalsXN("@.address")) cvp=new EdbDNSClassifyPane(this, table, this, ci, "ネットワーク");
				else cvp=new EdbColumnClassifyPane(this, table, this, ci, tableCondition.getColumnCondition(ci));
				cvpList.add(cvp);
				ccList.add(cvp);
				classifyMenu.add(cvp);
				// Panes for columns with a map lookup only are listed in the menu but start off
				// and hidden; the others start on and shown.
				if(ci.getClassify()!=0||ci.equalsXN("@.address")){
					classifyPanel.add(cvp.pane);
					cvp.setState(true);
				}
			}
		}
		
		
		
		tvpScrollPane=new JScrollPane(tvp.getPane());
		lowerSplitPane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, classifyPanel, tvpScrollPane);
		lowerSplitPane.setDividerLocation(0.5);
		
		mainLeftPanel=new JPanel(new BorderLayout());
		mainLeftPanel.add(controlPanel,BorderLayout.NORTH);
		mainLeftPanel.add(lowerSplitPane, BorderLayout.CENTER);
		selectedPanel=new JPanel(new GridLayout(1,1));
		selectedPanel.add(selectedEIDObject.getPanel());
		mainLeftPanel.add(selectedPanel,BorderLayout.SOUTH);
		
		mainRightPanel=new JPanel(new BorderLayout());
		mainRightPanel.add(makeTuplePane(), BorderLayout.CENTER);
		
		mainPanel=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mainLeftPanel, mainRightPanel);
		
		this.getContentPane().add(mainPanel);
		mainPanel.revalidate();
		this.getContentPane().validate();
		// Setting the divider to WIDTH first is overridden by tuplePreviewControl(false), which
		// moves it to 1.0.
		mainPanel.setDividerLocation(WIDTH);
		tuplePreviewControl(false);
		
        this.setBackground(Color.WHITE);
		makeMenus();
		EdbCursor.setNormalCursor(this);
		EdbMenu.addWindow(this);
		this.setVisible(true);
		// Any tuple change in these three tables marks the list stale so it is re-queried on the
		// next activation.
		edb.getTable("inetdomain").addTableListener(this);
		edb.getTable("inetnetwork").addTableListener(this);
		edb.getTable("inethost").addTableListener(this);
		// The first load uses the constructor's condition with no order, not the merged condition
		// from makeAllCondition.
		tvp.updateCatalogue(makeTVPObjects(tableCondition, ""));
	}
	private void invisible(){
		setVisible(false);
	}
	public boolean isEIDChooser(){ return false; }
	public static EdbDNSBrowser openDNSBrowser(EDB edb, EdbTableCondition tcon, String moi, int eoi){
		EdbTable table=tcon.getTable();
		String xn=table.getXN();
		// Key joins the EG condition, mode and EID with colons; for example condition "C", mode
		// "REF" and EID 123 give "C:REF:123".
		String id=tcon.makeEGCondition()+":"+moi+":"+eoi;
		EdbDNSBrowser tb=(EdbDNSBrowser)conditionList.get(id);
		if(tb==null){
			tb=new EdbDNSBrowser(tcon,moi,eoi);
			conditionList.put(id,tb);
			new Thread(tb).start();
		}
		else{
			// An existing window is added back to the window menu, since WINDOW_CLOSING removed it
			// there.
			EdbMenu.addWindow(tb);
			tb.setVisible(true);
		}
		return tb;
	}
	public static EdbDNSBrowser openDNSBrowser(EDB edb, EdbTableCondition tcon){
		return openDNSBrowser(edb,tcon,"",0);
	}
	
	
	/**
	 * Must run after run() has built classifyMenu and viewMenu, since both are added to the bar
	 * here.
	 */
	public void makeMenus()
	{
		mainMenuBar.setFont(EdbGUI.MENU_FONT);
		mainMenuBar.add(tableMenu=makeMainMenu("DNSブラウザ"));
		dataMenu=new EdbMenu("データ", EdbGUI.MENUBAR_FONT);
		dataMenu.add(new EdbMenu.Item("新規情報を作成して編集", new ActionListener(){ public void actionPerformed(ActionEvent e){
			EdbTupleBrowser.createTupleAndEdit(edb, table, 0);
		}}, true));
		// Writes a temporary CSV holding a bracketed table name line and then the column names
		// joined by commas with no trailing comma. The file is opened through the OS shell on
		// Windows or Mac only; on other systems nothing opens. IOException is only printed.
		dataMenu.add(new EdbMenu.Item("エクセルを開いて編集", new ActionListener(){ public void actionPerformed(ActionEvent e){
			try{
				File file=File.createTempFile("EDBNewTuple",".csv");
				EdbColumn columns=table.getFirstColumn();
				BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "SJIS"));
				{
					String line="【"+table.getName()+"】\n";
					writer.write(line,0,line.length());
				}
				for(EdbColumn col=columns;col!=null;col=col.next()){
					String sp=(col.hasNext())?",":"";
					String line=col.getName()+sp;
					writer.write(line,0,line.length());
				}
				writer.close();
				Runtime runtime=Runtime.getRuntime();
				if(System.getProperty("os.name").startsWith("Windows")){
					runtime.exec(new String[]{ "rundll32.exe", "url.dll,FileProtocolHandler", file.toString() });
				}
				else if(System.getProperty("os.name").startsWith("Mac")){
					runtime.exec(new String[]{ "open", file.toString() });
				}
			}
			catch(IOException ex){ System.err.println(ex); }
		}}, true));
		dataMenu.addSeparator();
		dataMenu.add(new EdbMenu.Item("選択情報でカタログ作成", new ActionListener(){ public void actionPerformed(ActionEvent e){
			EdbCatalogueBrowser.openCatalogueBrowser(edb, tvp.getSelectedCatalogue(false));
		}}, true));
		dataMenu.add(new EdbMenu.Item("選択情報を閲覧", new ActionListener(){ public void actionPerformed(ActionEvent e){
			EdbCatalogue ca=tvp.getSelectedCatalogue(false);
			int size=ca.size();
			// Opening 32 or more windows needs the user's confirmation first; anything below that
			// opens at once.
			if(size>=32){
				String msg=size+"個のウインドウを開きます．";
				if(!EdbGUI.confirm(msg)) return;
			}
			for(int i=0;i<size;i++){
				EdbCatalogueBrowser.openBrowser(edb, ca.getEID(i));
			}
		}}, true));
		mainMenuBar.add(dataMenu);
		
		mainMenuBar.add((editMenu=new EdbMenu.EditMenu("編集",null,null,this)));
		mainMenuBar.add(classifyMenu);
		mainMenuBar.add(viewMenu);
		mainMenuBar.add(new EdbMenu.TableMenu(edb));
		if(EDB.EIDisValid(edb.getOperator())){
			mainMenuBar.add(new EdbMenu.PersonMenu(edb, edb.getOperator()));
		}
		mainMenuBar.add(new EdbMenu.WindowMenu(edb));
		mainMenuBar.add(new EdbMenu.HelpMenu(edb, new EdbAction[]{
			new EdbHelpViewer.Action(edb, "DNSブラウザ", "http://cms.edb.example/dist/EDB/Java/lib/gui/doc/DNSBrowser.html"),
			new EdbHelpViewer.Action(edb, "【"+table.getName()+"】について", "http://cms.edb.example/EDB/share/guide/table/"+table.getXN()+".html"),
			new EdbHelpViewer.Action(edb, "【"+table.getName()+"】の索引", "http://web.edb.example/index/"+table.getXN()+"/index.html"),
			new EdbHelpViewer.Action(edb, "【"+table.getName()+"】の詳細情報", table.getEID(), "D_CMD=DESCRIPTION"),
		}));
		
		selectedDataMenu=new EdbMenu("選択情報", EdbGUI.MENUBAR_FONT);
		selectedDataMenu.add(openWebMenuItem=new EdbMenu.Item("Web閲覧", new ActionListener(){ public void actionPerformed(ActionEvent e){
			openWebBrowser(tvp.getSelectedEID());
		}}, true));
		selectedDataMenu.add(openWebHistoryMenuItem=new EdbMenu.Item("Web閲覧(変更履歴)", new ActionListener(){ public void actionPerformed(ActionEvent e){
			openWebHistoryBrowser(tvp.getSelectedEID());
		}}, true));
		selectedDataMenu.addSeparator();
		selectedDataMenu.add(editMenuItem=new EdbMenu.Item("編集開始", new ActionListener(){ public void actionPerformed(ActionEvent e){
			EdbTupleBrowser.openTupleEditor(edb, tvp.getSelectedEID());
		}}, true));
		selectedDataMenu.add(duplicateEditMenuItem=new EdbMenu.Item("複製を作成して編集", new ActionListener(){ public void actionPerformed(ActionEvent e){
			EdbTupleBrowser.createTupleAndEdit(edb,null,tvp.getSelectedEID());
		}}, true));
		// Item states are recomputed from the current selection each time the menu opens, not when
		// the selection changes.
		selectedDataMenu.addMenuListener(new MenuListener(){
			public void menuSelected(MenuEvent e){
				boolean v=EDB.EIDisValid(tvp.getSelectedEID());
				openWebMenuItem.setEnabled(v);
				openWebHistoryMenuItem.setEnabled(v);
				editMenuItem.setEnabled(v);
				duplicateEditMenuItem.setEnabled(v);
			}
			public void menuDeselected(MenuEvent e){ }
			public void menuCanceled(MenuEvent e){ }
		});
		// Stays disabled until setTuplePane first shows a tuple.
		selectedDataMenu.setEnabled(false);
		mainMenuBar.add(selectedDataMenu);
		this.setJMenuBar(mainMenuBar);
		userStateChanged();
	}
	
	boolean browserActionEnabledNew(){ return false; }
	boolean browserActionEnabledOpen(){ return false; }
	boolean browserActionEnabledClose(){ return true; }
	boolean browserActionEnabledSave(){ return true; }
	boolean browserActionEnabledSaveAs(){ return true; }
	boolean browserActionEnabledOutput(){ return true; }
	
	void browserActionPerformNew(){  }
	void browserActionPerformOpen(){  }
	void browserActionPerformClose(){ setVisible(false); }
	/**
	 * An empty or not-yet-loaded list is not saved; the boolean asks for a file name only in
	 * save-as.
	 */
	void browserActionPerformSave(){
		if(ca_tuples!=null&&ca_tuples.size()>0) saveObject(ca_tuples, false);
	}
	void browserActionPerformSaveAs(){
		if(ca_tuples!=null&&ca_tuples.size()>0) saveObject(ca_tuples, true);
	}
	
	void browserActionPerformOutput(){
		if(ca_tuples!=null&&ca_tuples.size()>0) outputObject(ca_tuples, true);
	}
	
	public boolean editActionEnabledUndo(){ return false; }
	public boolean editActionEnabledCut(){ return false; }
	public boolean editActionEnabledCopy(){ return false; }
	public boolean editActionEnabledPaste(){ return false; }
	public boolean editActionEnabledClear(){ return false; }
	public boolean editActionEnabledDuplicate(){ return false; }
	/**
	 * Select-all is enabled only while the list has at least one row.
	 */
	public boolean editActionEnabledSelectAll(){
		EdbCatalogue ca=tvp.getCatalogue();
		return (ca!=null&&ca.size()>0);
	}
	
	public void editActionPerformUndo(){  }
	public void editActionPerformCut(){  }
	public void editActionPerformCopy(){  }
	public void editActionPerformPaste(){ }
	public void editActionPerformClear(){ }
	public void editActionPerformDuplicate(){ }
	public void
	editActionPerformSelectAll(){
		tvp.selectAllCatalogue();
	}
	
	public static void
	browse(int eid){
		EDB.openWebBrowser(eid);
	}
	
	public static class
	OpenAction extends AbstractAction{
		EDB edb;
		public OpenAction(EDB ec){
			super("DNSブラウザ");
			edb=ec;
		}
		public void
		actionPerformed(ActionEvent e){
			EdbDNSBrowser.openDNSBrowser(edb, new EdbTableCondition(edb,"inethost"));
		}
	}

	
	public boolean
	edbWindowClose(boolean force){
		setVisible(false);
		return true;
	}
	
	
	public boolean isEditable(){ return false; }
	public boolean isEditting(){ return false; }
	public void innovate(){ }
	
	/**
	 * Closing removes the window from the window menu. Activation after a table change forces a
	 * re-query, because the condition text is unchanged and would otherwise be skipped. The
	 * superclass still handles every event.
	 */
	public void
	processWindowEvent(WindowEvent ev){
		switch(ev.getID()){
		default: break;
		case WindowEvent.WINDOW_GAINED_FOCUS: break;
		case WindowEvent.WINDOW_LOST_FOCUS: break;
		case WindowEvent.WINDOW_CLOSING: EdbMenu.removeWindow(this); break;
		case WindowEvent.WINDOW_ACTIVATED:
			if(table_tuples_are_changed) updateClassifyCondition(true);
			table_tuples_are_changed=false;
			break;
		}
		super.processWindowEvent(ev);
	}
	
	
	/**
	 * A single selection drags through the caption pane. Multiple selections drag with the
	 * catalogue pane acting as both transferable and listener.
	 */
	public void
	cataloguePaneStartDrag(DragGestureEvent dge, EdbCataloguePane cp){
		if(tvp.getSelectedCount()==1)
			selectedEIDObject.dragGestureRecognized(dge);
		else{
			EdbGUI.clearAssistanceMessage();
			dge.getDragSource().startDrag(dge, DragSource.DefaultCopyDrop, cp, cp);
		}
	}
	
}
