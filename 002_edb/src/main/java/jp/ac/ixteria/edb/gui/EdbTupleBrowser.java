/*
 * Shows one database record in its own window, lets the user switch it into editing, and can
 * register the edited result through the EDB gateway. The static open methods first reuse a window
 * already registered under the record's EID. Otherwise they build a window from a duplicated
 * tuple, register it and start a thread whose run builds the actions, menus and layout. The tuple
 * editor holds the editing and modified state, and the title, menu labels and close prompt all
 * read from it. Closing the window, the edit toggle and window-closing events all pass through
 * askUpdate, which may register the edit and move the window to a newly assigned EID.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbPKI;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

/**
	情報表示・編集用のウィンドウ。
	<P>
	情報フレーム用のウィンドウ。
	タイトルバーやメニューバーは個別に存在するが，ツールバーはブラウザで共用である。

*/

public class EdbTupleBrowser extends EdbBrowser implements EdbMenu.EditMenuListener
{
	//Construction
	String frameTitle;
	int myEID;
	/**
	 * The tuple handed to the editor: the duplicate made in a constructor, and after an edit ends
	 * with modifications, a fresh duplicate of the stored record.
	 */
	EdbTuple originalTuple; //正本
	EdbTupleEditor tupleEditor;
	
	/**
		指定されたオブジェクトをコピー及び貼り付け操作の処理対象として設定します。
		@param eo コピー及び貼り付け対象とする EdbEditorObject
		@see EdbEditorObject
	*/
	
	public void registEditorObject(EdbEditorObject eo)
	{
		// Passing null, as the edit toggle does before it ends editing, is forwarded to the editor
		// unchanged.
		tupleEditor.registEditorObject(eo);
	}
	
	//GUI Components
	JMenuBar mainMenuBar=new JMenuBar();
	JMenu dataMenu;
	JMenu tableMenu;
	JMenu editMenu;
	
	//GUI Actions
	protected Action switchEditAction;
	protected JMenuItem switchEditMenuItem;
	protected JMenuItem availableMenuItem;
	protected JMenuItem openWebMenuItem;
	protected JMenuItem openWebHistoryMenuItem;
	protected JMenuItem certificateMenuItem;
	
	/**
	 * The title suffix follows the editor state: editing and modified gives " [Modified]", editing
	 * but unmodified gives the editing marker, and not editing gives the plain title. The menu bar
	 * is recolored on every call because the staff state is read again each time.
	 */
	private void updateTitle()
	{
		if(tupleEditor.isEditting()){
			if(tupleEditor.isModified()){
				setTitle(frameTitle+" [Modified]");
			}else{
				setTitle(frameTitle+" [編集中]");
			}
		}else{
				setTitle(frameTitle);
		}
		mainMenuBar.setBackground(edb.isStaff()?EdbGUI.STAFF_COLOR:null);
	}
	
	private void updateTitle(String t)
	{
		frameTitle=t;
		updateTitle();
	}
	
	/**
	 * Events from any editor other than this window's are ignored. For EID 12 the title becomes
	 * the table caption in 【】, then "情報(EID=12) --- ", then the record's main caption. A new
	 * record shows EID=0 until it is registered.
	 */
	public void editorStateChanged(EdbEditor e)
	{
		if(tupleEditor!=e)return;
		EdbTuple t=tupleEditor.getTuple();
		if(t==null){
			System.err.println("EdbTupleBrowser: can't get tuple ("+myEID+")");
			return;
		}
		frameTitle="【"+t.getTable().makeCaption()+"】"+"情報(EID="+myEID+") --- "+t.getCaption().getMain();
		updateTitle();
	}
	
	/**
	 * Only the title and menu bar color are refreshed here; the tuple returned by the editor is
	 * not used.
	 */
	void browserRedraw(boolean d)
	{
		tupleEditor.getTuple();
		updateTitle();
	}
	
	/**
	 * GUIコンポーネントの初期化を行います．
	 */
	private void initialize()
	{
		// Runs on the thread started by the open methods, after a constructor has set up
		// tupleEditor and originalTuple, so both must be non-null here.
		EdbCursor.setWaitCursor(this);
		// Actions must exist before addMenus, because the edit toggle menu item is built from
		// switchEditAction.
		createActions();
		addMenus();
		// The footprint is keyed by the table XN and the EID, and it is skipped for a new record
		// whose EID is not valid.
		if(EDB.EIDisValid(myEID))EdbPreferences.putFootprint(originalTuple.getXN(),myEID);
		getContentPane().add(tupleEditor.getPanel());
		tupleEditor.setCaptionVisible(true);
		// Sets the real title before the editor is shown; until now the window carries the
		// constructor's provisional title.
		editorStateChanged(tupleEditor);
		setBackground(Color.WHITE);
		doLayout();
		validate();
		tupleEditor.show();
		EdbCursor.setNormalCursor(this);
		EdbMenu.addWindow(this);
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
	}

	/**
	 * The window becomes visible before the record is loaded. If no record exists for the EID, a
	 * dialog is shown and the window is disposed with tupleEditor still null, which the open
	 * methods test to detect the failure.
	 */
	private EdbTupleBrowser(EDB edb,int eid)
	{
		super(edb,"情報(EID="+eid+")");
		this.edb=edb;
		myEID=eid;
		setBounds(EdbGUI.getPreferredBounds(EdbGUI.getScreenWidth()/2,EdbGUI.getScreenHeight()*9/10));
		setVisible(true);
		originalTuple=edb.getTuple(myEID);
		if(originalTuple==null){
			showDialog("EID="+eid+"に対応する情報が見つかりません．");
			dispose();
			return;
		}
		// The editor receives the tuple returned by duplicate, after mapping, not the one returned
		// by getTuple.
		originalTuple=originalTuple.duplicate();
		originalTuple.mapping();
		tupleEditor=new EdbTupleEditor(this);
		tupleEditor.setTuple(originalTuple);
	}

	/**
	 * Unlike the EID constructor, this one has no lookup-failure path, so tuple must not be null.
	 */
	private EdbTupleBrowser(EDB edb,EdbTuple tuple)
	{
		super(edb,"情報(EID="+tuple.getEID()+")");
		this.edb=edb;
		myEID=tuple.getEID();
		setBounds(EdbGUI.getPreferredBounds(EdbGUI.getScreenWidth()/2,EdbGUI.getScreenHeight()*9/10));
		setVisible(true);
		originalTuple=tuple;
		originalTuple=originalTuple.duplicate();
		originalTuple.mapping();
		tupleEditor=new EdbTupleEditor(this);
		tupleEditor.setTuple(originalTuple);
		// EID 0 marks a new record, so the window opens directly in editing mode.
		if(myEID==0){
			tupleEditor.setEditting(true);
		}
	}

	public void run()
	{
		initialize();
	}

	//Methods
	public void createActions()
	{
		Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		// The label reflects the editing state at this moment; the data menu listener updates the
		// text each time the menu opens.
		switchEditAction=new switchEditActionClass(tupleEditor.isEditting()?"編集終了":"編集開始");
	}

	public void addMenus()
	{
		mainMenuBar.removeAll();
		mainMenuBar.setFont(EdbGUI.MENU_FONT);
		// Captured when the menus are built; the table menu caption and the help entries come from
		// it, while each action reads the editor's tuple again when it is clicked.
		final EdbTuple myTuple=originalTuple;
		dataMenu=makeMainMenu(
			myEID==0?"情報(新規)":"情報(EID="+myEID+")",
			new JMenuItem[]{
				(openWebMenuItem=new EdbMenu.Item("Web閲覧",new ActionListener(){ public void actionPerformed(ActionEvent e){openWebBrowser(myEID);}},EDB.EIDisValid(myEID))),
				(openWebHistoryMenuItem=new EdbMenu.Item("Web閲覧(変更履歴)",new ActionListener(){ public void actionPerformed(ActionEvent e){openWebHistoryBrowser(myEID);}},EDB.EIDisValid(myEID))),
				null,
				(switchEditMenuItem=new EdbMenu.Item(switchEditAction)),
				(availableMenuItem=new EdbMenu.Item("無効化(削除)する",new ActionListener(){
					public void actionPerformed(ActionEvent e)
					{
						// Toggling availability does nothing unless the editor is editing, and the
						// menu listener also disables the item outside editing.
						boolean editting=tupleEditor.isEditting();
						if(editting){
							tupleEditor.setTupleAvailable(!tupleEditor.getTupleAvailable());
						}
					}
				},true)),
				new EdbMenu.Item("複製を作成して編集",new ActionListener(){
					public void actionPerformed(ActionEvent e)
					{
						EdbTuple myTuple=tupleEditor.getTuple();
						// The table is passed along, so createTupleAndEdit does not need to look
						// it up again from the EID.
						createTupleAndEdit(edb,myTuple.getTable(),myEID);
					}
				},true),
				(certificateMenuItem=new EdbMenu.Item("X.509証明書を作成する",new ActionListener(){
					public void actionPerformed(ActionEvent e)
					{
						tupleEditor.getTuple();
						// createCertificate checks the same conditions again, because the enabled
						// state was computed only when the menu last opened.
						createCertificate();
					}
				},false)),
			}
		);
		// Enabled states and labels are recomputed every time the menu opens, because editing
		// state and the EID can change after the menus are built, for example when a new record
		// receives its EID on registration.
		dataMenu.addMenuListener(new MenuListener(){
			public void menuCanceled(MenuEvent e){}
			public void menuDeselected(MenuEvent e){}
			public void menuSelected(MenuEvent e){
				openWebMenuItem.setEnabled(EDB.EIDisValid(myEID));
				openWebHistoryMenuItem.setEnabled(EDB.EIDisValid(myEID));
				switchEditMenuItem.setText(tupleEditor.isEditting()?"編集終了":"編集開始");
				availableMenuItem.setText(tupleEditor.getTupleAvailable()?"無効化(削除)する":"有効化する");
				availableMenuItem.setEnabled(tupleEditor.isEditting());
				// Enabled only for a stored, available record that is not being edited and whose
				// table has a certificate column.
				certificateMenuItem.setEnabled(
					originalTuple!=null && originalTuple.EIDisValid() && originalTuple.getAvailable() && !tupleEditor.isEditting() && EdbPKI.getCertificateColumn(originalTuple)!=null
				);
			}
		});
		mainMenuBar.add(dataMenu);
		tableMenu=new JMenu("【"+myTuple.getTable().makeCaption()+"】");
		tableMenu.setFont(EdbGUI.MENUBAR_FONT);
		tableMenu.add(new EdbMenu.Item("Web閲覧",new ActionListener(){public void actionPerformed(ActionEvent e){
			EdbTuple myTuple=tupleEditor.getTuple();
			EdbBrowser.openWebBrowser(edb,myTuple.getTable().getEID());
		}},true));
		tableMenu.add(new EdbMenu.Item("登録情報の一覧",new ActionListener(){public void actionPerformed(ActionEvent e){
			EdbTuple myTuple=tupleEditor.getTuple();
			EdbTableBrowser.openTableBrowser(edb,myTuple.getTable().getXN());
		}},true));
		tableMenu.addSeparator();
		tableMenu.add(new EdbMenu.Item("新規情報を作成して編集",new ActionListener(){public void actionPerformed(ActionEvent e){
			EdbTuple myTuple=tupleEditor.getTuple();
			EdbTupleBrowser.createTupleAndEdit(edb,myTuple.getTable(),0);
		}},true));
		mainMenuBar.add(tableMenu);
		mainMenuBar.add(editMenu=new EdbMenu.EditMenu("編集",null,null,this));
		mainMenuBar.add(new EdbMenu.TableMenu(edb));
		// Whether the relational menu appears is decided once, when the menus are built, so a new
		// record that is registered later does not gain it.
		if(myEID!=0)mainMenuBar.add(new EdbMenu.RelationalMenu(edb,myEID));
		mainMenuBar.add(new EdbMenu.WindowMenu(edb));
		// Without a table, the help menu offers only the browser's own help entry.
		EdbTable table=(myTuple!=null)?(myTuple.getTable()):null;
		mainMenuBar.add(
			new EdbMenu.HelpMenu(edb,
				(table!=null)?(
					new Action[]{
						new EdbHelpViewer.Action(edb,"情報ブラウザ","http://cms.edb.example/dist/EDB/Java/lib/gui/doc/TupleBrowser.html"),
						new EdbHelpViewer.Action(edb,"【"+table.getName()+"】について","http://cms.edb.example/EDB/share/guide/table/"+table.getXN()+".html"),
						new EdbHelpViewer.Action(edb,"【"+table.getName()+"】の索引","http://web.edb.example/index/"+table.getXN()+"/index.html"),
						new EdbHelpViewer.Action(edb,"【"+table.getName()+"】の詳細情報",table.getEID(),"D_CMD=DESCRIPTION"),
					}
				):(
					new Action[]{
						new EdbHelpViewer.Action(edb,"情報ブラウザ","http://cms.edb.example/dist/EDB/Java/lib/gui/doc/TupleBrowser.html"),
					}
				)
			)
		);
		mainMenuBar.setBackground(edb.isStaff()?EdbGUI.STAFF_COLOR:null);
		this.setJMenuBar(mainMenuBar);
	}
	
	private void createCertificate()
	{
		if(originalTuple==null)return;
		if(!originalTuple.EIDisValid())return;
		if(!originalTuple.getAvailable())return;
		if(tupleEditor.isEditting())return;
		if(!originalTuple.isCertifiable())return;
		// An existing certificate is reissued only after the user confirms.
		if(originalTuple.getCertificate()!=null && !EdbGUI.confirm("この情報には既に証明書が発行されています．\n証明書を再発行しますか?"))return;
		new EdbCertificateRegister(edb,originalTuple);
	}
	
	boolean browserActionEnabledNew()
	{
		return false;
	}
	
	boolean browserActionEnabledOpen()
	{
		return false;
	}
	
	boolean browserActionEnabledClose()
	{
		return true;
	}
	
	boolean browserActionEnabledSave()
	{
		return true;
	}
	
	boolean browserActionEnabledSaveAs()
	{
		return true;
	}
	
	boolean browserActionEnabledOutput()
	{
		return true;
	}
	
	void browserActionPerformNew()
	{
	}
	
	void browserActionPerformOpen()
	{
	}
	
	void browserActionPerformClose()
	{
		// The window stays open when the user cancels or registration fails.
		if(!askUpdate())return;
		disposeTupleBrowser();
	}
	
	void browserActionPerformSave()
	{
		EdbTuple myTuple=tupleEditor.getTuple();
		// Save, save-as and output all do nothing when the editor has no tuple; save-as passes
		// true where save passes false.
		if(myTuple!=null)saveObject(myTuple,false);
	}
	
	void browserActionPerformSaveAs()
	{
		EdbTuple myTuple=tupleEditor.getTuple();
		if(myTuple!=null)saveObject(myTuple,true);
	}
	
	void browserActionPerformOutput()
	{
		EdbTuple myTuple=tupleEditor.getTuple();
		if(myTuple!=null)outputObject(myTuple,true);
	}
	
	//EditMenuListener
	public boolean editActionEnabledUndo(){return false;}
	public boolean editActionEnabledCut(){return false;}
	public boolean editActionEnabledCopy(){return false;}
	public boolean editActionEnabledPaste(){return false;}
	public boolean editActionEnabledClear(){return false;}
	public boolean editActionEnabledDuplicate(){return false;}
	public boolean editActionEnabledSelectAll(){return false;}
	public void editActionPerformUndo(){}
	public void editActionPerformCut(){}
	public void editActionPerformCopy(){}
	public void editActionPerformPaste(){}
	public void editActionPerformClear(){}
	public void editActionPerformDuplicate(){}
	public void editActionPerformSelectAll(){}
	
	/**
	 * The window is removed from the window menu, and from the browser registry only when it has a
	 * valid EID, before it is disposed.
	 */
	void disposeTupleBrowser()
	{
		EdbMenu.removeWindow(this);
		if(EDB.EIDisValid(myEID))removeBrowser(myEID);
		dispose();
	}
	
	public boolean closeEdbWindow(boolean force)
	{
		// With force set, the prompt is skipped and unsaved edits are discarded.
		if(!force){
			if(!askUpdate())return false;
		}
		disposeTupleBrowser();
		return true;
	}
	
	boolean askUpdate()
	{
		// No prompt is needed unless the editor is both editing and modified.
		if(!(tupleEditor.isEditting() && tupleEditor.isModified()))return true;
		EdbTuple t=tupleEditor.getTuple();
		// A new, unregistered record that is still empty is closed without asking.
		if(t!=null && !EDB.EIDisValid(t.getEID()) && t.isEmpty())return true;
		int result=JOptionPane.showConfirmDialog(this,"編集中のデータは修正されています．\nデータベースに編集結果を登録しますか?","編集終了",JOptionPane.YES_NO_CANCEL_OPTION);
		// Closing the dialog is treated like cancel and keeps the window open.
		switch(result)
		{
			// Registering an unavailable record means deleting it: a new record cannot be
			// registered as unavailable, and an existing one must pass the deletable check first.
			case JOptionPane.YES_OPTION:
				EdbCursor.setWaitCursor(this);
				if(!t.getAvailable()){
					if(!t.EIDisValid()){
						EdbCursor.setNormalCursor(this);
						showDialog("無効な新規情報は登録できません．");
						return false;
					}
					if(!edb.egDeletable(t.getEID())){
						EdbCursor.setNormalCursor(this);
						showDialog("無効化(削除)可能ではありませんでした．");
						return false;
					}
				}
				// egModify's result must be non-null and updatable before egUpdate runs. The EID
				// returned by egUpdate replaces myEID and is registered, so a new record with EID
				// 0 is filed under its assigned EID from then on.
				t=edb.egModify(t);
				if(t!=null && edb.egUpdatable(t)){
					EdbGate.ResEETX res=edb.egUpdate(t);
					EdbCursor.setNormalCursor(this);
					if(res==null){
						showDialog("登録に失敗しました．");
						return false;
					}
					myEID=res.getEID();
					registerBrowser(myEID,this);
				}else{
					EdbCursor.setNormalCursor(this);
					showDialog("登録可能ではありませんでした．");
					return false;
				}
				break;
			// Answering No accepts closing without registering the edit.
			case JOptionPane.NO_OPTION:
				break;
			case JOptionPane.CANCEL_OPTION:
			case JOptionPane.CLOSED_OPTION:
				return false;
		}
		return true;
	}
	
	public void processWindowEvent(WindowEvent ev)
	{
		switch(ev.getID()){
			case WindowEvent.WINDOW_CLOSING:
				// Returning before super.processWindowEvent vetoes the close, so the window stays
				// open.
				if(!askUpdate())return;
				// fall through: closing also unregisters the window
			case WindowEvent.WINDOW_CLOSED:
				EdbMenu.removeWindow(this);
				if(EDB.EIDisValid(myEID))removeBrowser(myEID);
				break;
			case WindowEvent.WINDOW_ACTIVATED:
				// Activation adds the window again, so it reappears in the window menu after it
				// has been removed.
				EdbMenu.addWindow(this);
				break;
			default:
				break;
		}
		super.processWindowEvent(ev);
	}
	
	//Dialog utilities
	void showDialog(String msg){JOptionPane.showMessageDialog(this,msg);}
	
	//Inner classes
	public class switchEditActionClass extends AbstractAction
	{
		public switchEditActionClass(String text){super(text);}
		public void actionPerformed(ActionEvent e)
		{
			if(tupleEditor.isEditting()){
				registEditorObject(null);
				// Clears the copy/paste target before the prompt, so a cancelled prompt leaves
				// editing on but the target unset.
				if(!askUpdate())return;
				tupleEditor.setEditting(false);
				// myEID is still 0 only if a new record was not registered (the user answered No),
				// and that window is closed instead of dropping back to viewing.
				if(myEID==0){
					disposeTupleBrowser();
				}else{
					if(tupleEditor.isModified()){
						// After a modified edit the stored record is loaded again by EID, so the
						// view shows what the database now holds.
						originalTuple=edb.getTuple(myEID).duplicate();
						originalTuple.mapping();
						tupleEditor.setTuple(originalTuple);
						editorStateChanged(tupleEditor);
						EdbTupleBrowser.this.setVisible(true);
					}else{
						editorStateChanged(tupleEditor);
					}
				}
			}else{
				// Editing starts only with write permission for this EID; otherwise a dialog is
				// shown and the state stays unchanged.
				if(edb.egWritable(myEID)){
					tupleEditor.setEditting(true);
					editorStateChanged(tupleEditor);
				}else{
					showDialog("編集権限がありません．");
				}
			}
		}
	}
    
	//Open methods
	/**
	 * 指定されたEIDの情報を表示する情報ブラウザを開きます．
	 *
	 *@param  edb        本アプリケーション上のEdbオブジェクト
	 *@param  tupleEid 表示する情報のEID
	 */
	public static EdbTupleBrowser openTupleBrowser(EDB edb,int tupleEid)
	{
		// An already open window for this EID is brought forward and returned instead of opening a
		// second one.
		EdbBrowser br=lookupBrowser(tupleEid);
		if(br!=null){
			br.setVisible(true);
			return (EdbTupleBrowser)br;
		}
		EdbTupleBrowser tb=new EdbTupleBrowser(edb,tupleEid);
		// A failed constructor leaves tupleEditor null; the disposed window is returned
		// unregistered and with no thread started.
		if(tb.tupleEditor==null)return tb;
		registerBrowser(tupleEid,tb);
		(new Thread(tb)).start();
		return tb;
	}

	/**
	 * 指定されたEIDの情報を編集する情報ブラウザを開きます．
	 *
	 *@param  edb        本アプリケーション上のEdbオブジェクト
	 *@param  tupleEid 編集する情報のEID
	 */
	public static EdbTupleBrowser openTupleEditor(EDB edb,int tupleEid)
	{
		if(edb.egWritable(tupleEid)){
			EdbBrowser br=lookupBrowser(tupleEid);
			if(br!=null){
				br.setVisible(true);
				return (EdbTupleBrowser)br;
			}
			EdbTupleBrowser tb=new EdbTupleBrowser(edb,tupleEid);
			if(tb.tupleEditor==null)return null;
			registerBrowser(tupleEid,tb);
			// Editing is turned on before the thread starts, so createActions labels the toggle
			// for ending the edit.
			tb.tupleEditor.setEditting(true);
			(new Thread(tb)).start();
			return tb;
		}
		JOptionPane.showMessageDialog(null,"編集権限がありませんでした．");
		return null;
	}
	
	/**
		情報編集用の情報ブラウザを起動します．
	 @param	edb	本アプリケーション上のEdbオブジェクト
	 @param	tuple	編集する情報
	 */
	public static EdbTupleBrowser openTupleEditor(EDB edb,EdbTuple tuple)
	{
		int eid=tuple.getEID();
		if(EDB.EIDisValid(eid)){
			if(edb.egWritable(eid)){
				EdbBrowser br=lookupBrowser(eid);
				if(br!=null){
					br.setVisible(true);
					return (EdbTupleBrowser)br;
				}
				EdbTupleBrowser tb=new EdbTupleBrowser(edb,tuple);
				registerBrowser(eid,tb);
				tb.tupleEditor.setEditting(true);
				(new Thread(tb)).start();
				return tb;
			}
			JOptionPane.showMessageDialog(null,"編集権限がありませんでした．");
			return null;
		}
		// A tuple without a valid EID is opened as a new record if the table allows creation, and
		// it is not registered, having no EID yet.
		if(edb.egCreatable(tuple.getTable())){
			EdbTupleBrowser tb=new EdbTupleBrowser(edb,tuple);
			(new Thread(tb)).start();
			return tb;
		}
		JOptionPane.showMessageDialog(null,"新規情報を作成する権限がありません．");
		return null;
	}
	
	/**
	 * 指定されたEIDの情報を複製作成し，登録させるための情報編集ウィンドウを起動します．
	 * @param edb 本アプリケーション上のEdbオブジェクト
	 * @param table 新規作成に用いるテーブル (null 指定時はEIDから自動決定)
	 * @param fromTupleEid 複製元の情報EID (新規作成の場合は 0 を指定)
	 */
	public static EdbTupleBrowser createTupleAndEdit(EDB edb,EdbTable table,int fromTupleEid)
	{
		// With no table given, the table is taken from the source record; if that lookup fails as
		// well, the method reports the failure and returns null.
		if(table==null && EDB.EIDisValid(fromTupleEid)){
			EdbTuple t=edb.getTuple(fromTupleEid);
			if(t!=null)table=t.getTable();
		}
		if(table==null){
			JOptionPane.showMessageDialog(null,"新規情報を作成すべきテーブルを決定できませんでした．");
			return null;
		}
		if(!edb.egCreatable(table)){
			JOptionPane.showMessageDialog(null,"新規情報を作成する権限がありません．");
			return null;
		}
		EdbTupleBrowser tb;
		if(EDB.EIDisValid(fromTupleEid)){
			// The source record is read through the table's EDB, and the new tuple is created from
			// it.
			EdbTuple fromTuple=table.getEDB().getTuple(fromTupleEid);
			EdbTuple tuple=table.createTuple(fromTuple);
			// Each new tuple, copied or empty, is marked available before the editor opens.
			tuple.getBase().setAvailable(true);
			tb=new EdbTupleBrowser(edb,tuple);
		}else{
			EdbTuple tuple=table.createTuple();
			tuple.getBase().setAvailable(true);
			tb=new EdbTupleBrowser(edb,tuple);
		}
		(new Thread(tb)).start();
		return tb;
	}
	
	/**
	 * 情報エディタに候補文字列を追加します．
	 * @param candidate 候補文字列
	 */
	public void addCandidateString(String candidate)
	{
		// tupleEditor is null when the constructor could not find the record, so the candidate is
		// dropped.
		if(tupleEditor==null)return;
		tupleEditor.addCandidateString(candidate);
	}
    
}
