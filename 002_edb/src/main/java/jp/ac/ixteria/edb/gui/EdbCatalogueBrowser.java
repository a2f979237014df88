/*
 * Displays an EdbCatalogue as a Swing window: the catalogue pane and a caption of the selected
 * entry sit on the left, and a tuple editor sits on the right of a horizontal split pane. A
 * selection in the pane calls cataloguePaneSelectedEIDChanged, which fills the caption and
 * rebuilds the editor through setTuplePane. restoreEditorTuple copies edits back into the pane's
 * row, and askUpdate and updateSelectedCatalogue register rows with the database through egModify,
 * egUpdatable, egDeletable and egUpdate. currentId and currentTuple track what the editor shows,
 * and the static catalogueClip is shared by every browser for cut, copy and paste.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * Implements the edit-menu, catalogue-pane and classify listener interfaces, so those components
 * call back into this window.
 */
public class EdbCatalogueBrowser extends EdbBrowser implements EdbMenu.EditMenuListener,
														   EdbCataloguePane.EdbCataloguePaneOwner,
														   EdbTableClassify.ClassifyListener
{
	/**
	 * The window is 1024 by 768 and is placed at the screen's right edge, so x equals the screen
	 * width minus 1024.
	 */
	private static final int WIDTH = 1024;
	private static final int HEIGHT = 768;
	private ArrayList ccList;
	private String condition;
	private JScrollPane tvpScrollPane;
    JSplitPane lowerSplitPane;
	private EdbCataloguePane tvp;
	
	public EdbObject getObject() { return null; }
    public int getEID() { return 0; }
	private String modeOfInterest = "";
	private int eidOfInterest = 0;
	
	public EdbBrowser getBrowser() { return this; }
	public void browserRedraw(boolean setting_changed) {
	}
	/**
	 * Forwards to whichever editor is current at call time, because setTuplePane replaces
	 * tupleEditor on each new selection.
	 */
	public void registEditorObject(EdbEditorObject eo) {
		tupleEditor.registEditorObject(eo);
	}

	JMenuBar mainMenuBar = new JMenuBar();
	protected JMenu editMenu, catalogueMenu, viewMenu, selectedDataMenu;
	JMenuItem openTableWebMenuItem;

	// constructor
	private EdbCatalogueBrowser(EDB edb, String title, EdbCatalogue ca) {
		super(edb, "カタログ:" + title);
		setSize(WIDTH, HEIGHT);
		setLocation(EdbGUI.getScreenWidth() - WIDTH, 0);
		setVisible(true);
		// The wait cursor stays until the panes and menus are built, further down.
		EdbCursor.setWaitCursor(this);
		ccList = new ArrayList();

		// TVPanel
		tvp = new EdbCataloguePane(this, this, null, ca);
		// The pane is built before the view menu because that menu lists the pane's viewColumns.
		tvp.setEditable(true);

		viewMenu = new JMenu("表示");
		viewMenu.setFont(EdbGUI.MENUBAR_FONT);
		{
			JCheckBoxMenuItem cbmi = new JCheckBoxMenuItem("選択情報を表示");
			cbmi.setFont(EdbGUI.MENU_FONT);
			// Starts checked to match the tuplePreviewControl(true) call below; toggling it shows
			// or hides the editor side.
			cbmi.setState(true);
			viewMenu.add(cbmi);
			cbmi.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					tuplePreviewControl(e.getStateChange() == ItemEvent.SELECTED);
				}
			});
		}
		viewMenu.addSeparator();
		Iterator iter = tvp.viewColumns.iterator();
		while (iter.hasNext()) {
			EdbCataloguePane.ViewColumn vc = (EdbCataloguePane.ViewColumn)iter.next();
			// Each ViewColumn is added directly as a menu item, so every entry of viewColumns must
			// be usable as a menu component.
			viewMenu.add(vc);
		}

		// caption of the selected information
		selectedEIDObject = new EdbCaptionObject(this, null);
		selectedEIDObject.setSmall(true);
		selectedEIDObject.setSubFont(EdbGUI.SMALL_FONT);
		selectedEIDObject.setToolTipText("(選択)");
		selectedEIDObject.setEditable(false);
		selectedEIDObject.setVisible(true);
		
		// TVPanel
		tvpScrollPane = new JScrollPane(tvp.getPane());
		mainLeftPanel = new JPanel(new BorderLayout());
		mainLeftPanel.add(tvpScrollPane, BorderLayout.CENTER);
		selectedPanel = new JPanel(new GridLayout(1, 1));
		selectedPanel.add(selectedEIDObject.getPanel());
		mainLeftPanel.add(selectedPanel, BorderLayout.SOUTH);
		// dataPanel
		mainRightPanel = new JPanel(new BorderLayout());
		mainRightPanel.add(makeTuplePane(), BorderLayout.CENTER);
		mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mainLeftPanel, mainRightPanel);
		getContentPane().add(mainPanel);
        mainPanel.revalidate();
		getContentPane().validate();

		// Must follow makeTuplePane and the creation of the split pane, because it uses both
		// tuplePane and mainPanel.
		tuplePreviewControl(true);
		setBackground(Color.WHITE);
		makeMenus();	// pulldown menus
		EdbCursor.setNormalCursor(this);
        EdbMenu.addWindow(this);

        setVisible(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        tvp.updateCatalogue(ca);
        // A drop target is attached to the left panel only when the pane supplies a drop listener.
        if (tvp.dropListener != null)
            new DropTarget(mainLeftPanel, tvp.dropListener);
	}

	// EdbTableClassify.ClassifyListener
	public void classifyConditionChanged(EdbTableClassify classify) {
		remakeClassify(classify);
	}
	// EdbTableClassify.ClassifyListener
	public void classifyStateChanged(EdbTableClassify classify) {
		remakeClassify(classify);
	}
	private void remakeClassify(EdbTableClassify excvp) {
	}

	/* cataloguePane listener */
	public void cataloguePaneSelectedEIDChanged() {
		// Picks one of three cases: the pane holds a tuple for the row, or only a valid EID is
		// known and the tuple is fetched from edb, or nothing is selected and both views are
		// cleared. The caption gets duplicate(), while setTuplePane receives the object itself.
		int eid = tvp.getSelectedEID();
		EdbTuple tuple = tvp.getSelectedTuple();
		if (tuple != null) {
			selectedEIDObject.setTuple(tuple.duplicate());
			setTuplePane(eid, tuple);
		} else if (EDB.EIDisValid(eid)) {
			selectedEIDObject.setTuple(edb.getTuple(eid).duplicate());
			setTuplePane(eid, edb.getTuple(eid));
		} else {
			selectedEIDObject.setTuple(null);
			setTuplePane(0, null);
		}
		selectedEIDObject.show();
	}

	public void cataloguePaneEIDSelectedAction() {}
	public void cataloguePaneOrderChanged(boolean manual) {	}

	//
	// data Editor
	//

	void showDialog(String msg) {
		JOptionPane.showMessageDialog(this, msg);
	}

	/**
	 * Returns the EID that egUpdate reports after a successful registration, and 0 in all other
	 * cases: unchanged data, NO, CANCEL, a refused check, or a failed update.
	 */
	int askUpdate(EdbTuple tuple) {
		int eid = tuple.getEID();
		// An existing entry whose tuple equals the database copy is reported as needing no
		// registration, and no question is asked.
		if (EDB.EIDisValid(eid) && edb.getTuple(eid).equals(tuple)) {
			showDialog("DBの内容と同じため登録する必要はありませんでした．");
			return 0;
		}
		int result = JOptionPane.showConfirmDialog(this, "データベースに編集結果を登録しますか?", "情報の登録", JOptionPane.YES_NO_CANCEL_OPTION);
		switch (result) {
		case JOptionPane.YES_OPTION:
			// An available tuple goes through egModify and must then pass egUpdatable. An
			// unavailable tuple is an invalidation and must pass egDeletable instead. A failed
			// check breaks to return 0.
			if (tuple.getAvailable()) {
				tuple = edb.egModify(tuple);
				if ((tuple != null) && edb.egUpdatable(tuple)) {
				} else {
					showDialog("登録可能ではありませんでした．");
					break;
				}
			} else if (edb.egDeletable(tuple.getEID())) {
			} else {
				showDialog("無効化(削除)可能ではありませんでした．");
				break;
			}
			// A null result means failure; after the message, control falls through the empty
			// cases to return 0.
			EdbGate.ResEETX res = edb.egUpdate(tuple);
			if (res != null) return res.getEID();
			showDialog("登録に失敗しました．");
		case JOptionPane.NO_OPTION:
		case JOptionPane.CANCEL_OPTION:
		default:
		}
		return 0;
	}

	/**
	 * Returns false only on CANCEL or a closed dialog, which stops the close. YES saves and then
	 * falls into NO's break. A null or empty catalogue is not saved.
	 */
	boolean askSave() {
		// An unmodified catalogue closes without any question.
		if (tvp.isModified()) {
			int result = JOptionPane.showConfirmDialog(this, "カタログは修正されています．\nファイルに保存しますか?", "カタログを閉じる", JOptionPane.YES_NO_CANCEL_OPTION);
			switch (result) {
			case JOptionPane.YES_OPTION:
				EdbCatalogue ca = tvp.getCatalogue();
				if ((ca != null) && (ca.size() > 0)) saveObject(ca, false);
			case JOptionPane.NO_OPTION:
				break;
			case JOptionPane.CANCEL_OPTION:
			case JOptionPane.CLOSED_OPTION:
				return false;
			}
		}
		return true;
	}
	
	void updateSelectedTuple() {
		int eid = tvp.getSelectedEID();
		EdbTuple tuple = tvp.getSelectedTuple();
		int neid = eid;
		// neid starts as eid, so a row the pane holds only by EID is refreshed from edb under the
		// same EID. A held tuple takes askUpdate's result instead, where 0 skips the refresh.
		if (tuple != null) neid = askUpdate(tuple);
		if (EDB.EIDisValid(neid)) {
			// The row is re-keyed from the old EID to the one returned by registration, and it
			// gets the database's copy of the tuple.
			tvp.replaceTuple(eid, neid, edb.getTuple(neid));
			tvp.getPane().repaint();
		}
	}

	/**
	 * Works in two passes over the selected entries. The first pass only counts changed and
	 * registrable tuples and then asks for confirmation. The second pass repeats the same checks
	 * and calls egUpdate.
	 */
	void updateSelectedCatalogue() {
		EdbCatalogue ca = tvp.getSelectedCatalogue(false);
		int siz = ca.size();
		int changed = 0;
		int updatable = 0;
		int updated = 0;
		EdbCursor.setWaitCursor(this);
		EdbProgress pb = new EdbProgress(this, "登録情報の検査", siz);
		for (int i = 0; i < siz; i++) {
			pb.setValue(i);
			int eid = ca.getEID(i);
			Object o = tvp.lookupObject(eid);
			// Only entries that the pane holds as EdbTuple objects are considered; other entries
			// are skipped in both passes.
			if (o instanceof EdbTuple) {
				EdbTuple tuple = (EdbTuple)o;
				int neid = eid;
				// An entry with an invalid EID, such as a new tuple, always counts as changed; an
				// existing one counts only if it is not equivalent to the database copy.
				if (EDB.EIDisValid(eid) && edb.getTuple(eid).equivalents(tuple)) continue;
				changed++;
				// The first pass checks a duplicate, while the second pass gives the pane's own
				// object to egModify.
				tuple = tuple.duplicate();
				if (tuple.getAvailable()) {
					tuple = edb.egModify(tuple);
					if ((tuple != null) && edb.egUpdatable(tuple)) {
					} else continue;
				} else if (edb.egDeletable(tuple.getEID())) {
				} else continue;
				// For example, 10 selected entries with 4 differing from the database, of which 3
				// pass egUpdatable or egDeletable, give siz 10, changed 4 and updatable 3 in the
				// dialog.
				updatable++;
			}
		}
		pb.dispose();
		EdbCursor.setNormalCursor(this);
		// When nothing is registrable, the method ends before the confirmation dialog.
		if (updatable == 0) {
			showDialog("登録が必要/可能な情報がありませんでした．");
			return;
		}
		// NO, CANCEL and a closed dialog end here without registering anything.
		switch (JOptionPane.showConfirmDialog(this,
											  "選択情報" + siz + "個のうち変更された情報: " + changed + "個，"
											  + "うち登録可能な情報: " + updatable + "個\n"
											  + "これらの情報を登録しますか?",
											  "情報の登録", JOptionPane.YES_NO_CANCEL_OPTION)) {
		case JOptionPane.NO_OPTION:
		case JOptionPane.CANCEL_OPTION:
		case JOptionPane.CLOSED_OPTION:
			return;
		}
		// Only YES reaches this point.
		updated = 0;
		EdbCursor.setWaitCursor(this);
		pb = new EdbProgress(this, "登録の進行状況", siz);
		for (int i = 0; i < siz; i++) {
			pb.setValue(i);
			int eid = ca.getEID(i);
			Object o = tvp.lookupObject(eid);
			if (o instanceof EdbTuple) {
				EdbTuple tuple = (EdbTuple)o;
				int neid = eid;
				if (EDB.EIDisValid(eid) && edb.getTuple(eid).equivalents(tuple)) continue;
				if (tuple.getAvailable()) {
					tuple = edb.egModify(tuple);
					if (edb.egUpdatable(tuple)) {
					} else continue;
				} else if (edb.egDeletable(tuple.getEID())) {
				} else continue;
				// For an invalidation, tuple is still the unmodified pane object here, and it must
				// also pass egUpdatable before egUpdate runs.
				if ((tuple != null) && edb.egUpdatable(tuple)) {
					EdbGate.ResEETX res = edb.egUpdate(tuple);
					if (res != null) neid = res.getEID();
					else neid = 0;
					if (EDB.EIDisValid(neid)) {
						tvp.replaceTuple(eid, neid, edb.getTuple(neid));
						tvp.getPane().repaint();
						updated++;
					}
				}
			}
		}
		pb.dispose();
		EdbCursor.setNormalCursor(this);
		// updated may be lower than the updatable count shown earlier, because egUpdate can still
		// fail.
		showDialog(updated + "個の情報を登録しました");
	}
	
	
	//
	// data display
	//

	int currentId = 0;
	EdbTuple currentTuple = null;
	JPanel selectedPanel;
	EdbCaptionObject selectedEIDObject;
	JSplitPane mainPanel;
	JPanel mainLeftPanel, mainRightPanel;
	JMenuItem openWebMenuItem, openWebHistoryMenuItem;
	JMenuItem editMenuItem, availableMenuItem, updateMenuItem;
	JMenuItem extraEditMenuItem, duplicateEditMenuItem;
	public void editorStateChanged(EdbEditor e) {
		if (tupleEditor != e) return;
	}
	JComponent makeTuplePane() {
		// Creates the first editor for the constructor; setTuplePane later replaces it with a
		// fresh editor for each selection.
		tupleEditor = new EdbTupleEditor(this);
		tuplePane = tupleEditor.getPanel();
		tuplePane.validate();
		return tuplePane;
	}
	EdbTupleEditor tupleEditor;
	JComponent tuplePane;
	/**
	 * Only while editing, copies the editor's tuple back into the pane row at currentId under the
	 * same id, so edits survive a change of selection or a hidden preview. Nothing is sent to the
	 * database.
	 */
	void restoreEditorTuple(){
		if (!tupleEditor.isEditting()) return;
		EdbTuple t = tupleEditor.getTuple();
		if (t == null) return;
		tvp.replaceTuple(currentId, currentId, t.duplicate());
		tvp.getPane().repaint();
	}
	void setTuplePane(final int id, final EdbTuple tuple) {
		// Returns early if either the id or the exact tuple object matches what is already shown.
		if (currentId == id) return;
		if (currentTuple == tuple) return;
		// Must run before currentId changes, because it writes the pending edits to the old row.
		restoreEditorTuple();
		currentId = id;
		currentTuple = tuple;
		if (tuple == null) {
            tupleEditor = new EdbTupleEditor(this);
			mainRightPanel.removeAll();
			mainRightPanel.add(tuplePane = tupleEditor.getPanel(), BorderLayout.CENTER);
			// menu
			selectedDataMenu.setText("選択情報");
			selectedDataMenu.setEnabled(false);
			mainRightPanel.revalidate();
			return;
		}
		// With the preview hidden, only currentId and currentTuple change;
		// tuplePreviewControl(true) loads currentTuple when the preview is shown again.
		if (!tuplePane.isVisible()) return;
        tupleEditor = new EdbTupleEditor(this);
		mainRightPanel.removeAll();
		mainRightPanel.add(tuplePane = tupleEditor.getPanel(), BorderLayout.CENTER);
		// menuset
		selectedDataMenu.setText("選択情報(EID=" + tuple.getEID() + ")");
		selectedDataMenu.setEnabled(true);
		tupleEditor.setTuple(tuple.duplicate());
		mainRightPanel.revalidate();
		final EdbTupleEditor editor = tupleEditor;
		final JComponent pane = tuplePane;
		(new Thread(new Runnable() {
			public void run() {
				boolean writable = false;
				if (tuple.getAvailable()) {
					int eid = tuple.getEID();
					if (EDB.EIDisValid(eid)) writable = edb.egWritable(eid);
					else writable = edb.egCreatable(tuple.getTable());
				}
				final boolean w = writable;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						editor.setCaptionVisible(true);
						editor.setEditting(w);
						pane.revalidate();
					}
				});
			}
		})).start();
	}

	void tuplePreviewControl(boolean v) {
		// Hiding the preview first saves any pending edits into the pane.
		if (!v) restoreEditorTuple();
		tuplePane.setVisible(v);
        // A divider at 1.0 collapses the right panel; 0.5 splits the window evenly.
        mainPanel.setDividerLocation(v ? 0.5 : 1.0);
		// Showing the preview reloads currentTuple, because selections made while it was hidden
		// did not rebuild the editor.
		if (v && currentTuple != null) tupleEditor.setTuple(currentTuple.duplicate());
	}

	public void run() {
	}

	private void invisible() {
		setVisible(false);
	}

	public boolean isEIDChooser() { return false; }
	public static EdbCatalogueBrowser openCatalogueBrowser(EDB edb, String title, EdbCatalogue ca) {
		EdbCatalogueBrowser tb = new EdbCatalogueBrowser(edb, title, ca);
		return tb;
	}
	public static EdbCatalogueBrowser openCatalogueBrowser(EDB edb, EdbCatalogue ca) {
		return openCatalogueBrowser(edb, "Untitled", ca);
	}
	public static EdbCatalogueBrowser openFreshBrowser(EDB edb, int sec) {
		// sec is in seconds, and the title shows days: for example, 604800 gives 7.0.
		EdbCatalogueBrowser tb = openCatalogueBrowser(edb, "過去" + (sec / 86400.0) + "日間に登録・修正された情報", edb.egFresh(sec));
		return tb;
	}

	public void makeMenus() {
		mainMenuBar.setFont(EdbGUI.MENUBAR_FONT);
		mainMenuBar.add(catalogueMenu = makeMainMenu("カタログ", null, new JMenuItem[] {
			new EdbMenu.Item("選択情報をEDBに登録", new ActionListener() { public void actionPerformed(ActionEvent e) { updateSelectedCatalogue(); }}, true),
		}));
		mainMenuBar.add(editMenu = new EdbMenu.EditMenu("編集", null, null, this));
		mainMenuBar.add(viewMenu);
		mainMenuBar.add(new EdbMenu.TableMenu(edb));
		// The person menu is added only when the operator EID is valid.
		if (EDB.EIDisValid(edb.getOperator())) {
			mainMenuBar.add(new EdbMenu.PersonMenu(edb, edb.getOperator()));
		}
        mainMenuBar.add(new EdbMenu.WindowMenu(edb));
		mainMenuBar.add(new EdbMenu.HelpMenu(edb, new Action[] {
				new EdbHelpViewer.Action(edb, "カタログブラウザ", "http://cms.edb.example/dist/EDB/Java/lib/gui/doc/CatalogueBrowser.html"),
				new EdbHelpViewer.Action(edb, "カタログについて", "http://cms.edb.example/dist/EDB/Java/lib/gui/doc/Catalogue.html"),
				new EdbHelpViewer.Action(edb, "登録情報の索引", "http://web.edb.example/index/index.html"),
		}));
		/*-----*/
		selectedDataMenu = new JMenu("選択情報");
		selectedDataMenu.setFont(EdbGUI.MENUBAR_FONT);
		selectedDataMenu.add(openWebMenuItem = new EdbMenu.Item("Web閲覧", new ActionListener() { public void actionPerformed(ActionEvent e) { openWebBrowser(tvp.getSelectedEID()); }}, true));
		selectedDataMenu.add(openWebHistoryMenuItem = new EdbMenu.Item("Web閲覧(変更履歴)", new ActionListener() { public void actionPerformed(ActionEvent e) { openWebHistoryBrowser(tvp.getSelectedEID()); }}, true));
		selectedDataMenu.addSeparator();
		// When editing ends, restoreEditorTuple runs before setEditting(false), because it does
		// nothing once editing is off.
		selectedDataMenu.add(editMenuItem = new EdbMenu.Item("編集開始", new ActionListener() { public void actionPerformed(ActionEvent e) {
			boolean editting = tupleEditor.isEditting();
			if (editting) restoreEditorTuple();
			tupleEditor.setEditting(!editting);
            editorStateChanged(tupleEditor);
		}}, true));
		selectedDataMenu.add(availableMenuItem = new EdbMenu.Item("無効化(削除)する", new ActionListener() { public void actionPerformed(ActionEvent e) {
			boolean editting = tupleEditor.isEditting();
			if (editting) tupleEditor.setTupleAvailable(!tupleEditor.getTupleAvailable());
		}}, true));
		// Finishes editing and saves the edits into the pane first, since updateSelectedTuple
		// reads the tuple from the pane.
		selectedDataMenu.add(updateMenuItem = new EdbMenu.Item("データベースに登録", new ActionListener() { public void actionPerformed(ActionEvent e) {
			boolean editting = tupleEditor.isEditting();
			if (editting) {
				restoreEditorTuple();
				tupleEditor.setEditting(!editting);
                editorStateChanged(tupleEditor);
			}
			updateSelectedTuple();
		}}, true));
		selectedDataMenu.add(extraEditMenuItem = new EdbMenu.Item("別ウィンドウで編集開始", new ActionListener() { public void actionPerformed(ActionEvent e) {
			EdbTuple tuple = tvp.getSelectedTuple();
			if (tuple != null) EdbTupleBrowser.openTupleEditor(edb, tuple);
		}}, true));
		selectedDataMenu.add(duplicateEditMenuItem = new EdbMenu.Item("複製を作成して編集", new ActionListener() { public void actionPerformed(ActionEvent e) {
			EdbTupleBrowser.createTupleAndEdit(edb, null, tvp.getSelectedEID());
		}}, true));
		selectedDataMenu.addMenuListener(new MenuListener() {
			// Item states are recomputed each time the menu opens. The web items need a valid EID,
			// and edit, update and duplicate need a tuple held by the pane. The availability
			// toggle also needs editing to be on.
			public void menuSelected(MenuEvent e) {
				int eid = tvp.getSelectedEID();
				boolean v = (tvp.getSelectedTuple() != null);
				openWebMenuItem.setEnabled(EDB.EIDisValid(eid));
				openWebHistoryMenuItem.setEnabled(EDB.EIDisValid(eid));
				editMenuItem.setEnabled(v);
				updateMenuItem.setEnabled(v);
				editMenuItem.setText(tupleEditor.isEditting() ? "編集終了" : "編集開始");
				duplicateEditMenuItem.setEnabled(v);
				availableMenuItem.setText(tupleEditor.getTupleAvailable() ? "無効化(削除)する" : "有効化する");
				availableMenuItem.setEnabled(v && tupleEditor.isEditting());
			}
			public void menuDeselected(MenuEvent e) {}
			public void menuCanceled(MenuEvent e) {}
		});
		// Stays disabled until setTuplePane shows a non-null tuple.
		selectedDataMenu.setEnabled(false);
		mainMenuBar.add(selectedDataMenu);
		setJMenuBar(mainMenuBar);
		mainMenuBar.setBackground(edb.isStaff() ? EdbGUI.STAFF_COLOR : null);
	}
	

	//
	// EdbBrowser actions
	//
	boolean browserActionEnabledNew() { return true; }
	boolean browserActionEnabledOpen() { return true; }
	boolean browserActionEnabledClose() { return true; }
	boolean browserActionEnabledSave() { return true; }
	boolean browserActionEnabledSaveAs() { return true; }
	boolean browserActionEnabledOutput() { return true; }
	/**
	 * New, Open and the static openers each create a separate browser window.
	 */
	void browserActionPerformNew() { openCatalogueBrowser(edb, new EdbCatalogue(edb)); }
	void browserActionPerformOpen() {
		EdbCatalogue ca = loadObject();
		if (ca != null) openCatalogueBrowser(edb, ca);
	}
	void browserActionPerformClose() {
		// A false result from askSave means CANCEL or a closed dialog, and the window stays open.
		if (!askSave()) return;
        EdbMenu.removeWindow(this);
		dispose();
	}
	void browserActionPerformSave() {
		// Save, SaveAs and Output all call saveObject(ca, false) the same way, and they skip a
		// null or empty catalogue.
		EdbCatalogue ca = tvp.getCatalogue();
		if ((ca != null) && (ca.size() > 0)) saveObject(ca, false);
	}
	void browserActionPerformSaveAs() {
		EdbCatalogue ca = tvp.getCatalogue();
		if ((ca != null) && (ca.size() > 0)) saveObject(ca, false);
    }
	void browserActionPerformOutput() {
		EdbCatalogue ca = tvp.getCatalogue();
		if ((ca != null) && (ca.size() > 0)) saveObject(ca, false);
	}
	
	/*-----------------*
	 * EditMenuListner *
     *-----------------*/
	private static EdbCatalogue catalogueClip = null;
	public boolean editActionEnabledUndo() { return false; }
	public boolean editActionEnabledCut() { return tvp.getSelectedCount() > 0; }
	public boolean editActionEnabledCopy() { return tvp.getSelectedCount() > 0; }
	public boolean editActionEnabledPaste() { return (catalogueClip != null) && (catalogueClip.size() > 0); }
	public boolean editActionEnabledClear() { return false; }
	public boolean editActionEnabledDuplicate() { return tvp.getSelectedCount() > 0; }
	public boolean editActionEnabledSelectAll() {
		EdbCatalogue ca = tvp.getCatalogue();
		return (ca != null) && (ca.size() > 0);
	}
	public void editActionPerformUndo() {}
	public void editActionPerformCut() {
		// The selection is captured before deletion, so the cut entries stay available for
		// pasting.
		catalogueClip = tvp.getSelectedCatalogue(false);
		tvp.deleteSelectedCatalogue();
	}
	public void editActionPerformCopy() { catalogueClip = tvp.getSelectedCatalogue(false); }
	public void editActionPerformPaste() {
		// The clip is not cleared, so pasting again appends the same entries again.
		if (catalogueClip != null) tvp.appendCatalogue(catalogueClip);
	}
	public void editActionPerformClear() {}
	public void editActionPerformDuplicate() { tvp.duplicateSelectedCatalogue(); }
	public void editActionPerformSelectAll() { tvp.selectAllCatalogue(); }

	/*--------------*
	 * Window events *
	 *---------------*/
	public boolean closeEdbWindow(boolean force) { return true; }
	public void processWindowEvent(WindowEvent ev) {
		switch (ev.getID()) {
		case WindowEvent.WINDOW_CLOSING:
			// Returning without calling super leaves the window open, so DISPOSE_ON_CLOSE is not
			// applied; otherwise control falls into the CLOSED case.
			if (!askSave()) return;
		case WindowEvent.WINDOW_CLOSED:
            EdbMenu.removeWindow(this);
			break;
		}
        super.processWindowEvent(ev);
	}

	public void cataloguePaneStartDrag(DragGestureEvent dge, EdbCataloguePane cp) {
		// A single selection is dragged through the caption object. Any other count drags the pane
		// itself as a copy, with the pane as both transferable and listener.
		if (tvp.getSelectedCount() == 1)
			selectedEIDObject.dragGestureRecognized(dge);
		else {
            EdbGUI.clearAssistanceMessage();
            dge.getDragSource().startDrag(dge, DragSource.DefaultCopyDrop, cp, cp);
        }
	}
}
