/*
 * Shows an EDB catalogue as a list on the left and an editor for the selected tuple on the right,
 * with menus to register edits with the database. The catalogue pane reports selection changes to
 * cataloguePaneSelectedEIDChanged, which fills the caption strip and calls setTuplePane to rebuild
 * the right-hand editor. currentId and currentTuple record what the editor shows, so
 * restoreEditorTuple can copy its edits back into the catalogue pane before the view changes.
 * Registration runs through askUpdate for one tuple or updateSelectedCatalogue for many, and each
 * replaces the pane's tuple with a fresh database copy under the returned EID. The cut, copy and
 * paste actions share one static clipboard across all catalogue browser windows.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * EDBカタログ用ブラウザ
 */
public class EdbCatalogueBrowser extends EdbBrowser
	implements EdbMenu.EditMenuListener, EdbCataloguePane.EdbCataloguePaneOwner
	,EdbTableClassify.ClassifyListener
{

	/**
	 * Initial window size; the constructor also uses WIDTH to put the window against the right
	 * edge of the screen.
	 */
	private static final int WIDTH = 1024;
	private static final int HEIGHT = 768;

	private ArrayList ccList;
	
	private String condition;

	private JScrollPane tvpScrollPane;
	JSplitPane lowerSplitPane;
	
	/**
	 * Catalogue list pane; nearly every action reads its selection or its held tuples.
	 */
	private EdbCataloguePane tvp;
  EdbCataloguePane getCataloguePane(){
    return tvp;
  }
  /** 一括編集の間，ブラウザを操作できなくする */
  void block(){
    // Disabling the frame blocks all input until unblock re-enables it.
    setEnabled(false);
  }
  void unblock(){
    setEnabled(true);
  }
	/**
	 * The browser holds a catalogue rather than a single object, so these report no object and an
	 * EID of 0.
	 */
	public EdbObject getObject(){
		return null;
	}
	public int getEID(){
		return 0;
	}

	private String modeOfInterest = "";
	private int eidOfInterest = 0;

	public EdbBrowser getBrowser(){
		return this;
	}
	public void browserRedraw(boolean all){
	}
	
	public void registEditorObject(EdbEditorObject eo){
		// Editor objects are registered with whichever tuple editor is current, which setTuplePane
		// replaces on each selection change.
		tupleEditor.registEditorObject(eo);
	}

	//menus
	JMenuBar mainMenuBar = new JMenuBar();
	protected EdbMenu editMenu;
	protected EdbMenu catalogueMenu;
	protected EdbMenu viewMenu;
	protected EdbMenu selectedDataMenu;

	JMenuItem openTableWebMenuItem;

	EdbTupleEditor tupleEditor;
	JComponent tuplePane;
	
	//Constructor
	private EdbCatalogueBrowser( EDB e, String title, EdbCatalogue ca ){
		super(e,"カタログ:"+title);
		setSize(WIDTH,HEIGHT);
		// Top-right placement: on a 1920-pixel-wide screen x is 1920-1024 = 896.
		setLocation(EdbGUI.getScreenWidth()-WIDTH,0);
		setVisible(true);
		EdbCursor.setWaitCursor(this);
		ccList = new ArrayList();
		
		// The pane must exist before the view menu is built, because the loop below adds its view
		// columns as menu entries.
		tvp = new EdbCataloguePane(this,this,null,ca);
		tvp.setEditable(true);

		//viewMenu
		viewMenu = new EdbMenu("表示",EdbGUI.MENUBAR_FONT);
		JCheckBoxMenuItem cbmi = new JCheckBoxMenuItem("選択情報を表示");
		cbmi.setFont(EdbGUI.MENU_FONT);
		cbmi.setState(true);
		viewMenu.add(cbmi);
		cbmi.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				// Selecting or clearing the check item shows or hides the right-hand tuple editor.
				tuplePreviewControl(e.getStateChange()==ItemEvent.SELECTED);
			}
		});
		viewMenu.addSeparator();
		Iterator iter = tvp.viewColumns.iterator();
		while(iter.hasNext()){
			EdbCataloguePane.ViewColumn vc = (EdbCataloguePane.ViewColumn)iter.next();
			viewMenu.add(vc);
		}
		
		// Caption strip under the list that shows the selected tuple; it is read-only and drawn in
		// small fonts.
		this.selectedEIDObject = new EdbCaptionPane(this,null);
		selectedEIDObject.setSmall(true);
		selectedEIDObject.setSubFont(EdbGUI.SMALL_FONT);
		selectedEIDObject.setToolTipText("(選択)");
		selectedEIDObject.setEditable(false);
		selectedEIDObject.setVisible(true);

		tvpScrollPane = new JScrollPane(tvp.getPane());
    mainLeftPanel = new JPanel ( new BorderLayout() );
    mainLeftPanel.add( tvpScrollPane, "Center" );

    selectedPanel = new JPanel ( new GridLayout(1,1) );
    selectedPanel.add(selectedEIDObject.getPanel());
    mainLeftPanel.add(selectedPanel, "South");

		mainRightPanel = new JPanel(new BorderLayout());
    // makeTuplePane also sets tupleEditor and tuplePane, which tuplePreviewControl uses below.
    mainRightPanel.add(makeTuplePane(),"Center");
    
		// Main Panel
		mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,mainLeftPanel,mainRightPanel);
		getContentPane().add(mainPanel);

		mainPanel.revalidate();
		getContentPane().validate();
		
		// This needs mainPanel and tuplePane, so it has to come after the split pane is built.
		tuplePreviewControl(true);

		setBackground(Color.WHITE);

    // make menus
    makeMenus();
		
		EdbCursor.setNormalCursor(this);

		EdbMenu.addWindow(this);

		//表示
		setVisible(true);

		// Closing disposes only this window; processWindowEvent can still cancel the close by
		// asking to save.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		//カタログ更新
		tvp.updateCatalogue(ca);
    // The list area accepts drops only when the pane supplies a drop listener.
    if(tvp.dropListener!=null) new DropTarget(mainLeftPanel,tvp.dropListener);

  }
  public void classifyConditionChanged(EdbTableClassify classify){
    remakeClassify(classify);
  }
  public void classifyStateChanged(EdbTableClassify classify){
    remakeClassify(classify);
  }
  private void remakeClassify(EdbTableClassify excvp){
  }
	JPanel selectedPanel;
	EdbCaptionPane selectedEIDObject;
	JSplitPane mainPanel;
  JPanel mainLeftPanel;
	JPanel mainRightPanel;
	//カタログパネル(リスト)の選択状態が変化したとき
  public void cataloguePaneSelectedEIDChanged(){
    // Three cases: the pane holds a tuple for the selection, the EID is valid and is fetched from
    // the database, or nothing usable is selected.
    int eid = tvp.getSelectedEID();
		EdbTuple tuple = tvp.getSelectedTuple();
    if(tuple!=null){
			//EDBへの問い合わせなしに反映
			selectedEIDObject.setTuple(tuple.duplicate());
			setTuplePane(eid,tuple);
			if(catalogueEditMenuItem!=null) catalogueEditMenuItem.setEnabled(true);
			if(catalogueEditMenuItem!=null) catalogueUpdateMenuItem.setEnabled(edb.loggedIn());
    } else if(EDB.EIDisValid(eid)) {
			//EDBへの問い合わせ後に反映
			selectedEIDObject.setTuple(edb.getTuple(eid).duplicate());
			setTuplePane(eid,edb.getTuple(eid));
			if(catalogueEditMenuItem!=null) catalogueEditMenuItem.setEnabled(true);
			if(catalogueEditMenuItem!=null) catalogueUpdateMenuItem.setEnabled(edb.loggedIn());
		} else {
			// With nothing selected the caption and the editor are both cleared and the catalogue
			// items are disabled.
			selectedEIDObject.setTuple(null);
			setTuplePane(0,null);
			if(catalogueEditMenuItem!=null) catalogueEditMenuItem.setEnabled(false);
			if(catalogueEditMenuItem!=null) catalogueUpdateMenuItem.setEnabled(false);
    }
		selectedEIDObject.show();
  }

	//カタログパネルが選択されたとき
	public void cataloguePaneEIDSelectedAction(){
	}
	
	//カタログの順序が変更されたとき
	public void cataloguePaneOrderChanged(boolean reversed){
	}

	//保存確認
	boolean askSave(){
		// Returns false on CANCEL or a closed dialog, which aborts the close. NO closes without
		// saving; YES saves only a non-empty catalogue.
		if(tvp.isModified()){
			int result = JOptionPane.showConfirmDialog(this,"カタログは修正されています．\nファイルに保存しますか?","カタログを閉じる",JOptionPane.YES_NO_CANCEL_OPTION);
			switch(result){
			case JOptionPane.CANCEL_OPTION: 
			case JOptionPane.CLOSED_OPTION:
				return false;
			case JOptionPane.YES_OPTION: 
				//カタログオブジェクトの保存
				EdbCatalogue ca = tvp.getCatalogue();
				if(ca!=null&&ca.size()>0) saveObject(ca,false);
			}
		}
		return true;
	}
	
	/**
	 * Modal message dialog with this window as its parent.
	 */
	void showDialog(String message){
		JOptionPane.showMessageDialog(this,message);
	}
	/**
	 * Returns the EID produced by registering, or 0 when nothing was registered: the tuple already
	 * matches the database, the user declined, permission is missing, or egUpdate returned null.
	 */
	int askUpdate(EdbTuple tuple){
		int eid = tuple.getEID();
		// A tuple with a valid EID that equals the database copy needs no registration.
		if(EDB.EIDisValid(eid)&&edb.getTuple(eid).equals(tuple)){
			showDialog("DBの内容と同じため登録する必要はありませんでした．");
			return 0;
		} else {
			int result = JOptionPane.showConfirmDialog(this,"データベースに編集結果を登録しますか?","情報の登録",JOptionPane.YES_NO_CANCEL_OPTION);
			switch(result){
			case JOptionPane.YES_OPTION:
				// An available tuple is sent through egModify and must then pass egUpdatable; an
				// unavailable tuple is a delete request and only needs egDeletable.
				if(tuple.getAvailable()){
					tuple = edb.egModify(tuple);
					if(tuple==null||!edb.egUpdatable(tuple)){
						showDialog("登録可能ではありませんでした．");
						return 0;
					}
				} else if(!edb.egDeletable(tuple.getEID())){
					showDialog("無効化(削除)可能ではありませんでした．");
					return 0;
				}
				EdbGate.ResEETX res = edb.egUpdate(tuple);
				if(res!=null){
					return res.getEID();
				} else {
					showDialog("登録に失敗しました．");
				}
				break;
			case JOptionPane.CANCEL_OPTION:
				break;
			}
		}
		return 0;
	}
	
	void updateSelectedTuple(){
		// neid starts as eid, so when the pane holds no tuple the entry is refreshed from the
		// database under its existing EID.
		int eid = tvp.getSelectedEID();
		EdbTuple tuple = tvp.getSelectedTuple();
		int neid = eid;
		if(tuple!=null) neid = askUpdate(tuple);
		if(EDB.EIDisValid(neid)){
			// The entry is re-keyed from the old EID to the new one and takes the database's
			// current tuple.
			tvp.replaceTuple(eid,neid,edb.getTuple(neid));
			tvp.getPane().repaint();
		}
	}
	private void editSelectedCatalogue(){
		// The single-tuple view is cleared first, and setTuplePane writes any editor changes back
		// into the pane before the catalogue is collected.
		selectedEIDObject.setTuple(null);
		setTuplePane(0,null);
		EdbCatalogue ca = tvp.getSelectedCatalogue(false);
		//全件先読み
		ca.prefetchObjects(edb);
		int siz = ca.size();
		int changed = 0,updatable = 0,updated = 0;
		EdbCursor.setWaitCursor(this);

		// Each entry gets the pane's tuple when it has one, which may hold unregistered edits, and
		// otherwise the database copy for a valid EID.
		for(int i=0;i<siz;i++){
			int eid = ca.getEID(i);
			Object o = tvp.lookupObject(eid);
			if(o instanceof EdbTuple) {
				ca.add(eid,o);
			} else if(EDB.EIDisValid(eid)){
				EdbTuple tuple = edb.getTuple(eid);
				ca.add(eid,tuple);
			} else {
				System.err.println("object is not tuple");
			}
		}
		EdbCursor.setNormalCursor(this);
		// The editor takes over the collected catalogue; block and unblock let it freeze this
		// window while it runs.
		EdbCatalogueEditor.startEdit(this,ca);
	}
	private void updateSelectedCatalogue(){
		selectedEIDObject.setTuple(null);
		setTuplePane(0,null);
		// First pass only counts: a tuple counts as changed when it has no valid EID or is not
		// equivalent to the database copy.
		EdbCatalogue ca = tvp.getSelectedCatalogue(false);
		//全件先読み
		ca.prefetchObjects(edb);
		int siz = ca.size();
		int changed = 0,updatable = 0,updated = 0;
		EdbCursor.setWaitCursor(this);
		EdbProgress pb = new EdbProgress(this,"登録情報の検査",siz);
		for(int i=0;i<siz;i++){
			pb.setValue(i);
			int eid = ca.getEID(i);
			Object o = tvp.lookupObject(eid);
			if(o instanceof EdbTuple) {
				//全件に対して変更点検査
				EdbTuple tuple = (EdbTuple)o;
				int neid = eid;
				if(!EDB.EIDisValid(eid)||!edb.getTuple(eid).equivalents(tuple)){
					changed++;
					// The check works on a duplicate, so egModify in this pass cannot change the
					// tuple held in the pane.
					tuple = tuple.duplicate();
					if(tuple.getAvailable()) {
						if((tuple = edb.egModify(tuple))==null||!edb.egUpdatable(tuple)) continue;
					} else if(!edb.egDeletable(tuple.getEID())){
						continue; //削除予約する権限が無い
					}
					updatable++; //更新可能か削除予約可能
				}
			}
		}
		pb.dispose();
		EdbCursor.setNormalCursor(this);
		if(updatable==0){
			showDialog("登録が必要/可能な情報がありませんでした．");
		} else {
			// Example: 10 selected, 3 changed and 2 registrable gives the counts 10, 3 and 2 in
			// the prompt.
			int result = JOptionPane.showConfirmDialog(this,"選択情報"+siz+"個のうち変更された情報: "+changed+"個，うち登録可能な情報: "+updatable+"個\n"
				+"これらの情報を登録しますか?","情報の登録",JOptionPane.YES_NO_CANCEL_OPTION);
			switch(result){
			// Only YES registers. After registering, it falls through to the break below.
			case JOptionPane.YES_OPTION:
				updated = 0;
				EdbCursor.setWaitCursor(this);
				pb = new EdbProgress(this,"登録の進行状況",siz);
				// Second pass repeats the same checks on the pane's own tuple and registers each
				// one that passes.
				for(int i=0;i<siz;i++){
					pb.setValue(i);
					int eid = ca.getEID(i);
					Object o = tvp.lookupObject(eid);
					if(o instanceof EdbTuple) {
						EdbTuple tuple = (EdbTuple)o;
						int neid = eid;
						if(!EDB.EIDisValid(eid)||!edb.getTuple(eid).equivalents(tuple)){
							if(tuple.getAvailable()){
								if(!edb.egUpdatable(tuple = edb.egModify(tuple))) continue;
							} else if(!edb.egDeletable(tuple.getEID())) continue;
							if(tuple==null||!edb.egUpdatable(tuple)) continue;
							EdbGate.ResEETX res = edb.egUpdate(tuple);
							// When egUpdate returns null, the row keeps its edits and is not
							// counted in updated.
							if(res==null) continue;
							neid = res.getEID();
							if(EDB.EIDisValid(neid)){
								// The registered tuple is reloaded from the database under the EID
								// that egUpdate returned.
								tvp.replaceTuple(eid,neid,edb.getTuple(neid));
								tvp.getPane().repaint();
								updated++;
							}
						}
					}
				}
				pb.dispose();
				EdbCursor.setNormalCursor(this);
				showDialog(updated+"個の情報を登録しました");
			case JOptionPane.NO_OPTION:
			case JOptionPane.CANCEL_OPTION:
				break;
			}
		}
	}

	//*****************************************************************************************************************
	//     タプルの表示
	//*****************************************************************************************************************
	
	int currentId = 0;
	/**
	 * currentId and currentTuple record what the right-hand editor was last given;
	 * restoreEditorTuple writes back under currentId.
	 */
	EdbTuple currentTuple = null;
	JMenuItem openWebMenuItem;
	JMenuItem openWebHistoryMenuItem;
	JMenuItem editMenuItem;
	JMenuItem availableMenuItem;
	JMenuItem updateMenuItem;
	JMenuItem extraEditMenuItem;
	JMenuItem duplicateEditMenuItem;
	JMenuItem catalogueEditMenuItem;
	JMenuItem catalogueUpdateMenuItem;

	public void editorStateChanged(EdbEditor e){
		// Notifications from any editor other than the current one are ignored.
		if(tupleEditor!=e) return;
	}
	
	/**
	 * Builds the first, empty editor; setTuplePane later replaces it with a new editor for each
	 * selection.
	 */
	JComponent makeTuplePane(){
		tupleEditor = new EdbTupleEditor(this);
		tuplePane = tupleEditor.getPanel();
		tuplePane.validate();
		return tuplePane;
	}

	void restoreEditorTuple(){
		// Edits are copied back only while editing; the pane gets a duplicate so later edits in
		// the editor do not reach it.
		if(tupleEditor.isEditting()){
			EdbTuple t = tupleEditor.getTuple();
			if(t!=null){
				tvp.replaceTuple(currentId,currentId,t.duplicate());
        tvp.getPane().repaint();
			}
		}
	}
	void setTuplePane(int id,EdbTuple tuple){
		// A matching id or the same tuple object ends the call, so reselecting the same entry
		// keeps the current editor and its edits.
		if(currentId==id) return;
		if(currentTuple==tuple) return;
		// Pending edits go back to the old entry before currentId changes, because
		// restoreEditorTuple writes under currentId.
		restoreEditorTuple();
		currentId = id;
		currentTuple = tuple;
		// No tuple: an empty editor replaces the old one and the selected-data menu is disabled.
		if(tuple==null){
			tupleEditor = new EdbTupleEditor(this);
	    mainRightPanel.removeAll();
			tuplePane = tupleEditor.getPanel();
	    mainRightPanel.add(tuplePane,"Center");
			selectedDataMenu.setText("選択情報");
			selectedDataMenu.setEnabled(false);
			mainRightPanel.revalidate();
			return;
		}
		// With the preview hidden only currentId and currentTuple are updated; tuplePreviewControl
		// loads the tuple when the preview is shown again.
		if(!tuplePane.isVisible()) return;
		//tupleEditorの更新
		tupleEditor = new EdbTupleEditor(this);
    mainRightPanel.removeAll();
		tuplePane = tupleEditor.getPanel();
    mainRightPanel.add(tuplePane,"Center");
		selectedDataMenu.setText("選択情報(EID="+tuple.getEID()+")");
		selectedDataMenu.setEnabled(true);
		// The editor works on a copy; its edits reach the pane only through restoreEditorTuple.
		tupleEditor.setTuple(tuple.duplicate());
		mainRightPanel.revalidate();
		// The thread checks the tuple argument and sets the editor made here, so a later selection
		// change does not alter them. The writability lookup runs on this new thread; the editor
		// is set on the event thread.
		final EdbTupleEditor editor = tupleEditor;
		final JComponent pane = tuplePane;
		new Thread(new Runnable(){
			public void run(){
				boolean writable = false;
				// Unavailable tuples are never editable; a valid EID asks for write permission on
				// that entry, and otherwise for permission to create in its table.
				if(tuple.getAvailable()){
					int eid = tuple.getEID();
					if(EDB.EIDisValid(eid)) writable = edb.egWritable(eid);
					else writable = edb.egCreatable(tuple.getTable());
				}
				final boolean w = writable;
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						editor.setCaptionVisible(true);
						editor.setEditting(w);
						pane.revalidate();
					}
				});
			}
		}).start();
	}
	void tuplePreviewControl(boolean v){
    // Edits are saved back before the editor is hidden, so they are not lost while the preview is
    // off.
    if(!v) restoreEditorTuple();
    tuplePane.setVisible(v);
		// 1.0 moves the divider to the right edge, giving the list the whole width.
		mainPanel.setDividerLocation( v ? 0.5 : 1.0 );
		// When the preview is shown again the editor reloads the last selected tuple, including
		// one chosen while the preview was hidden.
		if(v&&currentTuple!=null) tupleEditor.setTuple(currentTuple.duplicate());
	}
	public void run(){
	}
	private void invisible(){
		setVisible(false);
	}

	//EIDChooserかどうか
	public boolean isEIDChooser(){ return false; }


	//***************************************************************** 
	//     Static method for opening /open catalogue browser window
	//*****************************************************************

	/** open catalogue browser window */
	public static EdbCatalogueBrowser openCatalogueBrowser(EDB edb,String title,EdbCatalogue ca){
		return new EdbCatalogueBrowser(edb,title,ca);
	}
	
	/** open untitled catalogue browser window */
	public static EdbCatalogueBrowser openCatalogueBrowser(EDB edb,EdbCatalogue ca){
		return openCatalogueBrowser(edb,"Untitled",ca);
	}
	
	/** open catalogue browser for EG fresh list */
	public static EdbCatalogueBrowser openFreshBrowser(EDB edb, int sec){
		// sec is in seconds, so 604800 gives 7.0 days in the title.
		return openCatalogueBrowser(edb,"過去"+(sec/86400.0)+"日間に登録・修正された情報",edb.egFresh(sec));
	}
	
	//*****************************************************************
	//     MAKE MENUS for EDB Catalogue Browser
	//*****************************************************************
	
	public void makeMenus(){

		// MENU BAR
		mainMenuBar.setFont(EdbGUI.MENUBAR_FONT);

		// Platform menu shortcut modifier, for example Ctrl or Command, used for the bulk-edit
		// shortcut.
		int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		
		// The two catalogue items start disabled; cataloguePaneSelectedEIDChanged enables them
		// once a selection exists.
		mainMenuBar.add( catalogueMenu = makeMainMenu("カタログ",null,
			new JMenuItem[]{
				catalogueEditMenuItem = new EdbMenu.Item("選択情報を一括編集",KeyStroke.getKeyStroke(KeyEvent.VK_I,shortcutKeyMask),new ActionListener(){public void actionPerformed(ActionEvent e){ editSelectedCatalogue(); }},false)
				,null
				,catalogueUpdateMenuItem = new EdbMenu.Item("選択情報をEDBに登録",new ActionListener(){public void actionPerformed(ActionEvent e){ updateSelectedCatalogue(); }},false)
				})
			);

		// make edit menu
		editMenu = new EdbMenu.EditMenu("編集",null,null,this);
		mainMenuBar.add(editMenu);

		mainMenuBar.add(viewMenu);
		mainMenuBar.add(new EdbMenu.TableMenu(edb));

    // operator menu
    if(EDB.EIDisValid(edb.getOperator())) mainMenuBar.add(new EdbMenu.PersonMenu(edb,edb.getOperator()));

		mainMenuBar.add(new EdbMenu.WindowMenu(edb));
		mainMenuBar.add(new EdbMenu.HelpMenu(edb,new EdbAction[]{
					new EdbHelpViewer.Action(edb,"カタログブラウザ","http://manual.example/dist/EDB/Java/lib/gui/doc/CatalogueBrowser.html")
					,new EdbHelpViewer.Action(edb,"カタログについて","http://manual.example/dist/EDB/Java/lib/gui/doc/Catalogue.html")
					,new EdbHelpViewer.Action(edb,"登録情報の索引","http://web.example/index/index.html")
				}));

		selectedDataMenu = new EdbMenu("選択情報",EdbGUI.MENUBAR_FONT);
		selectedDataMenu.add(openWebMenuItem = new EdbMenu.Item("Web閲覧",new ActionListener(){public void actionPerformed(ActionEvent e){ openWebBrowser(tvp.getSelectedEID()); }},true));
		selectedDataMenu.add(openWebHistoryMenuItem = new EdbMenu.Item("Web閲覧(変更履歴)",new ActionListener(){public void actionPerformed(ActionEvent e){ openWebHistoryBrowser(tvp.getSelectedEID()); }},true));
		selectedDataMenu.addSeparator();
		// Toggles editing; leaving edit mode first copies the editor's tuple back into the pane.
		selectedDataMenu.add(editMenuItem = new EdbMenu.Item("編集開始",new ActionListener(){public void actionPerformed(ActionEvent e){
			boolean editting = tupleEditor.isEditting();
			if(editting) restoreEditorTuple();
			tupleEditor.setEditting(!editting);
			editorStateChanged(tupleEditor);
		}},true));
		selectedDataMenu.add(availableMenuItem = new EdbMenu.Item("無効化(削除)する",new ActionListener(){public void actionPerformed(ActionEvent e){
			boolean editting = tupleEditor.isEditting();
			// Has effect only while editing: it flips the availability flag of the tuple in the
			// editor.
			if(editting) tupleEditor.setTupleAvailable(!tupleEditor.getTupleAvailable());
		}},true));
		selectedDataMenu.add(updateMenuItem = new EdbMenu.Item("データベースに登録",new ActionListener(){public void actionPerformed(ActionEvent e){
			boolean editting = tupleEditor.isEditting();
			// Editing is ended and the edits written back first, so updateSelectedTuple registers
			// the edited tuple.
			if(editting){ restoreEditorTuple(); tupleEditor.setEditting(!editting); editorStateChanged(tupleEditor); }
			updateSelectedTuple();
		}},true));
		selectedDataMenu.add(extraEditMenuItem = new EdbMenu.Item("別ウィンドウで編集開始",new ActionListener(){public void actionPerformed(ActionEvent e){
			EdbTuple tuple = tvp.getSelectedTuple();
			if(tuple!=null) EdbTupleBrowser.openTupleEditor(edb,tuple);
		}},true));
		selectedDataMenu.add(duplicateEditMenuItem = new EdbMenu.Item("複製を作成して編集",new ActionListener(){public void actionPerformed(ActionEvent e){ EdbTupleBrowser.createTupleAndEdit(edb,null,tvp.getSelectedEID()); }},true));
		// Item states are worked out again each time the menu opens from the current selection and
		// editor state; the web items need only a valid EID, the others need a tuple held in the
		// pane.
		selectedDataMenu.addMenuListener(new MenuListener(){
			public void menuSelected(MenuEvent e){
				int eid = tvp.getSelectedEID();
				boolean v = (tvp.getSelectedTuple()!=null);
				openWebMenuItem.setEnabled(EDB.EIDisValid(eid));
				openWebHistoryMenuItem.setEnabled(EDB.EIDisValid(eid));
				editMenuItem.setEnabled(v);
				updateMenuItem.setEnabled(v);
				editMenuItem.setText(tupleEditor.isEditting() ? "編集終了" : "編集開始");
				duplicateEditMenuItem.setEnabled(v);
      	availableMenuItem.setText(tupleEditor.getTupleAvailable() ? "無効化(削除)する" : "有効化する");
      	availableMenuItem.setEnabled(v&&tupleEditor.isEditting());
			}
			public void menuDeselected(MenuEvent e){
			}
			public void menuCanceled(MenuEvent e){
			}
		});
		// Stays disabled until setTuplePane shows a tuple.
		selectedDataMenu.setEnabled(false);
		mainMenuBar.add(selectedDataMenu);
		
		setJMenuBar(mainMenuBar);
		
		userStateChanged();
	}

	//***************************************************************** 
	//     ACTION COMMANDS
	//*****************************************************************

	/** 「新規作成」をメニューに表示するかどうか */
	boolean browserActionEnabledNew(){ return true; }
	/** 「新規作成」実行時の動作 */
	void browserActionPerformNew(){
		// A new, empty catalogue opens in a separate browser window.
		openCatalogueBrowser(edb,new EdbCatalogue(edb));
	}

	/** 「開く」をメニューに表示するかどうか */
	boolean browserActionEnabledOpen(){ return true; }
	/** 「開く」実行時の動作 */
	void browserActionPerformOpen(){
		EdbCatalogue ca = loadObject();
		// Nothing opens when loadObject returns null.
		if(ca!=null) openCatalogueBrowser(edb,ca);
	}

	/** 「閉じる」をメニューに表示するかどうか */
	boolean browserActionEnabledClose(){ return true; }
	/** 「閉じる」実行時の動作 */
	void browserActionPerformClose(){
		// Cancelling the save prompt keeps the window open.
		if(!askSave()) return;
		EdbMenu.removeWindow(this);
		dispose();
	}

	/** 「上書き保存」をメニューに表示するかどうか */
	boolean browserActionEnabledSave(){ return true; }
	/** 「上書き保存」実行時の動作 */
	void browserActionPerformSave(){
		EdbCatalogue ca = tvp.getCatalogue();
		// Nothing is written when the pane has no catalogue or it is empty.
		if(ca!=null&&ca.size()>0) saveObject(ca,false);
	}

	/** 「別名で保存」をメニューに表示するかどうか */
	boolean browserActionEnabledSaveAs(){ return true; }
	/** 「別名で保存」実行時の動作 */
	void browserActionPerformSaveAs(){
		EdbCatalogue ca = tvp.getCatalogue();
		if(ca!=null&&ca.size()>0) saveObject(ca,false);
	}

	/** 「ファイルへ出力」をメニューに表示するかどうか */
	boolean browserActionEnabledOutput(){ return true; }
	/** 「ファイルへ出力」実行時の動作 */
	void browserActionPerformOutput(){ 
		EdbCatalogue ca = tvp.getCatalogue();
		if(ca!=null&&ca.size()>0) saveObject(ca,false);
	}


	/**
	 * Static, so a selection cut or copied in one catalogue browser can be pasted into another.
	 */
	private static EdbCatalogue catalogueClip = null;

	public boolean editActionEnabledUndo(){ return false; }
	public boolean editActionEnabledCut(){ return tvp.getSelectedCount()>0; }
	public boolean editActionEnabledCopy(){ return tvp.getSelectedCount()>0; }
	public boolean editActionEnabledPaste(){ return catalogueClip!=null&&catalogueClip.size()>0; }
	public boolean editActionEnabledClear(){ return false; }
	public boolean editActionEnabledDuplicate(){ return tvp.getSelectedCount()>0; }
	public boolean editActionEnabledSelectAll(){
		EdbCatalogue ca = tvp.getCatalogue();
		return ca!=null&&ca.size()>0;
	}

	/** 「元に戻す」実行時の動作 */
	public void editActionPerformUndo(){
	}
	/** 「切り取り」実行時の動作 */
	public void editActionPerformCut(){
		// Cut keeps the selection in the clipboard and then deletes it from this pane.
		catalogueClip = tvp.getSelectedCatalogue(false);
		tvp.deleteSelectedCatalogue();
	}
	/** 「コピー」実行時の動作 */
	public void editActionPerformCopy(){
		catalogueClip = tvp.getSelectedCatalogue(false);
	}
	/** 「貼り付け」実行時の動作 */
	public void editActionPerformPaste(){
		// Pasting appends the clipboard to this catalogue and leaves the clipboard as it is, so it
		// can be pasted again.
		if(catalogueClip!=null) tvp.appendCatalogue(catalogueClip);
	}
	/** 「消去」実行時の動作 */
	public void editActionPerformClear(){
	}
	/** 「複製」実行時の動作 */
	public void editActionPerformDuplicate(){
		tvp.duplicateSelectedCatalogue();
	}
	/** 「全選択」実行時の動作 */
	public void editActionPerformSelectAll(){
		tvp.selectAllCatalogue();
	}

	public boolean edbWindowClose(boolean force){
		return true;
	}

	public void processWindowEvent(WindowEvent ev){
		// A cancelled save prompt returns before super is called, so the close is dropped and the
		// window stays; otherwise the closing event falls through to unregistering the window.
		switch(ev.getID()){
		case WindowEvent.WINDOW_CLOSING:
			if(!askSave()) return;
		case WindowEvent.WINDOW_CLOSED:
			EdbMenu.removeWindow(this);
			break;
		}
		super.processWindowEvent(ev);
	}

	public void cataloguePaneStartDrag(DragGestureEvent dge,EdbCataloguePane cp){
		// A single selected entry is dragged through the caption pane; several entries are dragged
		// with the pane itself as the transferable and listener, using the copy cursor.
		if(tvp.getSelectedCount()==1){
			selectedEIDObject.dragGestureRecognized(dge);
		} else {
			EdbGUI.clearAssistanceMessage();
			dge.getDragSource().startDrag(dge,DragSource.DefaultCopyDrop,cp,cp);
		}
	}

}

//end of EdbCatalogueBrowser.java
