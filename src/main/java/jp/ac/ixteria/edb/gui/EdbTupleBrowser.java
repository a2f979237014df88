/*
 * Shows one database record in a Swing window, lets the user switch it into editing, and writes
 * changes back through the EDB gate calls. The static openers first look for an existing window
 * for the EID in the inherited registry. Otherwise they build one whose constructor fetches or
 * receives the tuple, duplicates and maps it, and gives the copy to an EdbTupleEditor; run,
 * started on a new thread, then builds the actions, menus and layout. The editor reports changes
 * through editorStateChanged, which rebuilds the window title. Every close or end-of-edit path
 * goes through askUpdate, which may register the edits and re-register the window under the EID
 * the update returns; an EID of 0 stands for a record not yet stored.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbPKI;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.extdb.CiNii;
import jp.ac.ixteria.edb.extdb.PubMed;

//============================================================
//	EdbTupleBrowser
//============================================================

public class EdbTupleBrowser extends EdbBrowser implements EdbMenu.EditMenuListener, EdbExtDBImportable {
    /**
     * Set by editorStateChanged and updateTitle(String); updateTitle() adds its suffix only to the
     * displayed title and never stores it here, so the marks do not pile up on repeated updates.
     */
    String frameTitle;// 無変更時タイトル(変更時は編末に変更マークが付く)

    /**
     * Zero while a new record is unsaved; askUpdate overwrites it with the EID returned by
     * egUpdate, so after the first registration the window refers to the stored record.
     */
    int myEID;
    /**
     * The constructors always store a duplicated and mapped copy here, never the tuple handed in
     * or returned by getTuple; certificate creation and the certificate menu check read this field
     * rather than the editor's tuple.
     */
    EdbTuple originalTuple;

    /**
     * Stays null only when the EID constructor finds no tuple; the static openers test for null to
     * detect that failure.
     */
    EdbTupleEditor tupleEditor;

    /**
     * Callers pass null before ending an edit and before replacing the contents on reimport.
     */
    public void registEditorObject(EdbEditorObject eo) {
        tupleEditor.registEditorObject(eo);
    }

    //------------------------------
    // Menu
    //------------------------------

    JMenuBar mainMenuBar = new JMenuBar();
    EdbMenu dataMenu;
    EdbMenu tableMenu;
    EdbMenu editMenu;

    //------------------------------
    // Actions
    //------------------------------

    protected Action switchEditAction;
    /**
     * The action's label is fixed when createActions runs, so the data menu's listener resets this
     * item's text every time the menu opens.
     */
    protected JMenuItem switchEditMenuItem;

    /**
     * Flips the record's availability flag, which askUpdate treats as a deletion request; it is
     * enabled only while editing.
     */
    protected JMenuItem availableMenuItem;

    protected JMenuItem openWebMenuItem;

    protected JMenuItem openWebHistoryMenuItem;

    /**
     * Toggles edit mode. Leaving edit mode runs askUpdate first, and a Cancel or a failed
     * registration keeps the editor open. A record still at EID 0 closes the window, because no
     * stored record exists to show. A modified stored record is reloaded from the database so the
     * view matches what was stored: the registered version after Yes, or the original after No
     * discards the edits. Entering edit mode requires egWritable.
     */
    @SuppressWarnings("serial")
    public class switchEditActionClass extends AbstractAction {
        public switchEditActionClass(String text) {
            super(text);
        }

        public void actionPerformed(ActionEvent e) {
            if (tupleEditor.isEditting()) {
                registEditorObject(null);
                if (!askUpdate()) {
                    return;
                }
                tupleEditor.setEditting(false);
                // After a successful Yes, askUpdate has already replaced the 0 with the new EID,
                // so this branch is reached only when a new record was not registered.
                if (myEID == 0) {
                    disposeTupleBrowser();
                } else {
                    if (tupleEditor.isModified()) {
                        // The reload duplicates and maps the stored tuple again, just as the
                        // constructor does, so the database's copy is never edited in place.
                        originalTuple = edb.getTuple(myEID).duplicate();
                        originalTuple.mapping();
                        tupleEditor.setTuple(originalTuple);
                        editorStateChanged(tupleEditor);
                        setVisible(true);
                    } else {
                        editorStateChanged(tupleEditor);
                    }
                }
            } else {
                if (edb.egWritable(myEID)) {
                    tupleEditor.setEditting(true);
                    editorStateChanged(tupleEditor);
                } else {
                    showDialog("編集権限がありません．");
                }
            }
        }
    }

    protected JMenuItem certificateMenuItem;

    //============================================================
    //  Title handler
    //============================================================

    private void updateTitle() {
        // For example, "【T】情報(EID=42) --- Name" becomes "【T】情報(EID=42) --- Name [Modified]" once
        // an edit has changed something, and gets the [編集中] mark while editing without changes.
        if (tupleEditor.isEditting()) {
            if (tupleEditor.isModified()) {
                setTitle(frameTitle + " [Modified]");
            } else {
                setTitle(frameTitle + " [編集中]");
            }
        } else {
            setTitle(frameTitle);
        }
        userStateChanged();
    }

    private void updateTitle(String t) {
        frameTitle = t;
        updateTitle();
    }

    /**
     * Ignores notifications from any other editor. It rebuilds the base title from the table
     * caption, the current EID and the tuple's main caption, so a record registered under a new
     * EID shows that EID at the next notification. A null tuple only logs and leaves the title as
     * it is.
     */
    public void editorStateChanged(EdbEditor e) {
        if (tupleEditor != e) {
            return;
        }

        EdbTuple tuple = tupleEditor.getTuple();
        if (tuple == null) {
            System.err.println("EdbTupleBrowser: can't get tuple (" + myEID + ")");
            return;
        }
        frameTitle = "【" + tuple.getTable().makeCaption() + "】情報(EID=" + myEID + ") --- " + tuple.getCaption().getMain();
        updateTitle();
    }

    //============================================================
    //  Initialize
    //============================================================

    void browserRedraw(boolean all) {
        tupleEditor.getTuple();
        updateTitle();
        if (all) {
            tupleEditor.redraw(all);
        }
    }

    /**
     * Runs on the thread that the static openers start. createActions must come before addMenus,
     * because the data menu wraps switchEditAction. editorStateChanged is called after the panel
     * is added so the title reflects the edit state the opener set.
     */
    private void initialize() {
        EdbCursor.setWaitCursor(this);
        createActions();
        addMenus();
        // Only stored records leave a footprint; a new record at EID 0 has nothing to point back
        // to.
        if (EDB.EIDisValid(myEID)) {
            EdbPreferences.putFootprint(originalTuple.getXN(), new EdbEID(myEID));
        }
        getContentPane().add(tupleEditor.getPanel());
        tupleEditor.setCaptionVisible(true);
        editorStateChanged(tupleEditor);
        setBackground(Color.WHITE);
        doLayout();
        validate();

        tupleEditor.show();

        EdbCursor.setNormalCursor(this);
        EdbMenu.addWindow(this);
        // Closing still passes through processWindowEvent, which may refuse and keep the window
        // open.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    /**
     * The frame is shown before the lookup so the not-found dialog has a parent. When the EID has
     * no tuple, the window is disposed and tupleEditor stays null, which the openers check.
     */
    private EdbTupleBrowser(EDB c, int n) {
        super(c, "情報(EID=" + n + ")");
        edb = c;
        myEID = n;
        // Requests half the screen width and nine tenths of its height, e.g. 960 by 972 on a 1920
        // by 1080 screen, and getPreferredBounds turns this into the frame bounds.
        setBounds(EdbGUI.getPreferredBounds(EdbGUI.getScreenWidth() / 2,
                EdbGUI.getScreenHeight() * 9 / 10));
        setVisible(true);
        originalTuple = c.getTuple(myEID);
        if (originalTuple == null) {
            showDialog("EID=" + n + "に対応する情報が見つかりません．");
            dispose();
            return;
        }

        originalTuple = originalTuple.duplicate();
        originalTuple.mapping();

        tupleEditor = new EdbTupleEditor(this);
        tupleEditor.setTuple(originalTuple);
    }

    /**
     * Does no null check on the tuple. Only a tuple with EID 0 starts in edit mode here; the
     * openers switch stored records into editing themselves.
     */
    private EdbTupleBrowser(EDB c, EdbTuple tuple) {
        super(c, "情報(EID=" + tuple.getEID() + ")");
        edb = c;
        myEID = tuple.getEID();
        setBounds(EdbGUI.getPreferredBounds(EdbGUI.getScreenWidth() / 2,
                EdbGUI.getScreenHeight() * 9 / 10));
        setVisible(true);
        originalTuple = tuple;

        // 複製を編集させる．
        originalTuple = originalTuple.duplicate();
        originalTuple.mapping();

        tupleEditor = new EdbTupleEditor(this);
        tupleEditor.setTuple(originalTuple);
        if (myEID == 0) {
            tupleEditor.setEditting(true);
        }
    }

    public void run() {
        initialize();
    }

    //============================================================
    //  Menu
    //============================================================

    public void createActions() {
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        switchEditAction = new switchEditActionClass(tupleEditor.isEditting() ? "編集終了" : "編集開始");
    }

    /**
     * Clears and rebuilds the whole bar. The web items are enabled only for a valid EID, and the
     * certificate item starts disabled; the data menu listener re-evaluates all of these whenever
     * the menu opens.
     */
    public void addMenus() {
        mainMenuBar.removeAll();
        mainMenuBar.setFont(EdbGUI.MENU_FONT);

        EdbTuple myTuple = originalTuple;

        //----------------------------------------
        // Main
        //----------------------------------------

        dataMenu = makeMainMenu(myEID == 0 ? "情報(新規)" : "情報(EID=" + myEID + ")", new JMenuItem[]{
                openWebMenuItem = new EdbMenu.Item("Web閲覧", new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        openWebBrowser(myEID);
                    }
                }, EDB.EIDisValid(myEID)),
                openWebHistoryMenuItem = new EdbMenu.Item("Web閲覧(変更履歴)", new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        openWebHistoryBrowser(myEID);
                    }
                }, EDB.EIDisValid(myEID)),
                null,
                switchEditMenuItem = new EdbMenu.Item(switchEditAction),
                availableMenuItem = new EdbMenu.Item("無効化(削除)する", new java.awt.event.ActionListener() {
                    // Does nothing outside edit mode, even though the item is only enabled while
                    // editing.
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        boolean editting = tupleEditor.isEditting();
                        if (editting) {
                            tupleEditor.setTupleAvailable(!tupleEditor.getTupleAvailable());
                        }
                    }
                }, true),
                new EdbMenu.Item("複製を作成して編集", new java.awt.event.ActionListener() {
                    // Passes the current EID, so createTupleAndEdit copies the stored record and
                    // not the unsaved edits; at EID 0 it creates an empty record of the same
                    // table.
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        EdbTuple myTuple = tupleEditor.getTuple();
                        createTupleAndEdit(edb, myTuple.getTable(), myEID);
                    }
                }, true),
                certificateMenuItem = new EdbMenu.Item("X.509証明書を作成する", new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        tupleEditor.getTuple();
                        createCertificate();
                    }
                }, false),
        });
        // Edit state, EID and availability can change after the menu is built, so labels and
        // enablement are recomputed each time it opens. The certificate conditions match the
        // guards in createCertificate, except that the certificate column is checked here in place
        // of isCertifiable.
        dataMenu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                openWebMenuItem.setEnabled(EDB.EIDisValid(myEID));
                openWebHistoryMenuItem.setEnabled(EDB.EIDisValid(myEID));
                switchEditMenuItem.setText(tupleEditor.isEditting() ? "編集終了" : "編集開始");
                availableMenuItem.setText(tupleEditor.getTupleAvailable() ? "無効化(削除)する" : "有効化する");
                availableMenuItem.setEnabled(tupleEditor.isEditting());
                certificateMenuItem.setEnabled(
                        originalTuple != null &&
                                originalTuple.EIDisValid() &&
                                originalTuple.getAvailable() &&
                                !tupleEditor.isEditting() &&
                                EdbPKI.getCertificateColumn(originalTuple) != null
                );
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
        mainMenuBar.add(dataMenu);

        //----------------------------------------
        // Table
        //----------------------------------------

        tableMenu = new EdbMenu("【" + myTuple.getTable().makeCaption() + "】", EdbGUI.MENUBAR_FONT);
        // The table items read the table from the editor's current tuple when clicked, not from
        // the tuple captured when the menu was built.
        tableMenu.add(new EdbMenu.Item("Web閲覧", new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                EdbTuple myTuple = tupleEditor.getTuple();
                EdbBrowser.openWebBrowser(edb, myTuple.getTable().getEID());
            }
        }, true));
        tableMenu.add(new EdbMenu.Item("登録情報の一覧", new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                EdbTuple myTuple = tupleEditor.getTuple();
                EdbTableBrowser.openTableBrowser(edb, myTuple.getTable().getXN());
            }
        }, true));
        tableMenu.addSeparator();
        // An EID of 0 makes createTupleAndEdit start from an empty tuple rather than a copy.
        tableMenu.add(new EdbMenu.Item("新規情報を作成して編集", new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                EdbTuple myTuple = tupleEditor.getTuple();
                createTupleAndEdit(edb, myTuple.getTable(), 0);
            }
        }, true));
        mainMenuBar.add(tableMenu);

        mainMenuBar.add(editMenu = new EdbMenu.EditMenu("編集", null, null, this));
        mainMenuBar.add(new EdbMenu.TableMenu(edb));
        // Relations exist only for stored records, so a new record gets no relational menu.
        if (myEID != 0) {
            mainMenuBar.add(new EdbMenu.RelationalMenu(edb, myEID));
        }
        mainMenuBar.add(new EdbMenu.WindowMenu(edb, this));

        // With no tuple, the help menu falls back to the general browser guide alone.
        EdbTable ti = (myTuple != null) ? myTuple.getTable() : null;
        mainMenuBar.add(new EdbMenu.HelpMenu(edb, (ti != null) ? new EdbAction[]{
                new EdbHelpViewer.Action(edb, "情報ブラウザ", "http://cms.edb.example/dist/EDB/Java/lib/gui/doc/TupleBrowser.html"),
                new EdbHelpViewer.Action(edb, "【" + ti.getName() + "】について", "http://cms.edb.example/EDB/share/guide/table/" + ti.getXN() + ".html"),
                new EdbHelpViewer.Action(edb, "【" + ti.getName() + "】の索引", "http://web.edb.example/index/" + ti.getXN() + "/index.html"),
                new EdbHelpViewer.Action(edb, "【" + ti.getName() + "】の詳細情報", ti.getEID(), "D_CMD=DESCRIPTION"),
        } : new EdbAction[]{
                new EdbHelpViewer.Action(edb, "情報ブラウザ", "http://cms.edb.example/dist/EDB/Java/lib/gui/doc/TupleBrowser.html"),
        }));

        //----------------------------------------
        // Set
        //----------------------------------------

        setJMenuBar(mainMenuBar);
        userStateChanged();
    }

    /**
     * The guards are checked again at call time because state can change between opening the menu
     * and clicking. Reissuing an existing certificate needs the user's confirmation.
     */
    private void createCertificate() {
        if (originalTuple == null) return;
        if (!originalTuple.EIDisValid()) return;
        if (!originalTuple.getAvailable()) return;
        if (tupleEditor.isEditting()) return;
        if (!originalTuple.isCertifiable()) return;

        if (originalTuple.getCertificate() != null) {
            if (!EdbGUI.confirm("この情報には既に証明書が発行されています．\n証明書を再発行しますか?")) {
                return;
            }
        }
        new EdbCertificateRegister(edb, originalTuple);
    }

    //------------------------------
    // File menu actions
    //------------------------------

    boolean browserActionEnabledNew() {
        return false;
    }

    boolean browserActionEnabledOpen() {
        return false;
    }

    boolean browserActionEnabledClose() {
        return true;
    }

    boolean browserActionEnabledSave() {
        return true;
    }

    boolean browserActionEnabledSaveAs() {
        return true;
    }

    boolean browserActionEnabledOutput() {
        return true;
    }

    void browserActionPerformNew() {
    }

    void browserActionPerformOpen() {
    }

    /**
     * A refused askUpdate leaves the window and the edits in place.
     */
    void browserActionPerformClose() {
        if (!askUpdate()) {
            return;
        }
        disposeTupleBrowser();
    }

    /**
     * These write the editor's current tuple, unsaved edits included, through the inherited save
     * and output helpers; a null tuple does nothing.
     */
    void browserActionPerformSave() {
        EdbTuple tuple = tupleEditor.getTuple();
        if (tuple == null) {
            return;
        }
        saveObject(tuple, false);
    }

    void browserActionPerformSaveAs() {
        EdbTuple tuple = tupleEditor.getTuple();
        if (tuple == null) {
            return;
        }
        saveObject(tuple, true);

    }

    void browserActionPerformOutput() {
        EdbTuple tuple = tupleEditor.getTuple();
        if (tuple == null) {
            return;
        }
        outputObject(tuple, true);
    }

    //------------------------------
    // Edit menu actions
    //------------------------------

    public boolean editActionEnabledUndo() {
        return false;
    }

    public boolean editActionEnabledCut() {
        return false;
    }

    public boolean editActionEnabledCopy() {
        return false;
    }

    public boolean editActionEnabledPaste() {
        return false;
    }

    public boolean editActionEnabledClear() {
        return false;
    }

    public boolean editActionEnabledDuplicate() {
        return false;
    }

    public boolean editActionEnabledSelectAll() {
        return false;
    }

    public void editActionPerformUndo() {
    }

    public void editActionPerformCut() {
    }

    public void editActionPerformCopy() {
    }

    public void editActionPerformPaste() {
    }

    public void editActionPerformClear() {
    }

    public void editActionPerformDuplicate() {
    }

    public void editActionPerformSelectAll() {
    }

    //============================================================
    //  Dispose
    //============================================================

    void disposeTupleBrowser() {
        EdbMenu.removeWindow(this);
        if (EDB.EIDisValid(myEID)) {
            removeBrowser(myEID);
        }
        dispose();
    }

    /**
     * A forced close skips askUpdate and discards any edits.
     */
    public boolean edbWindowClose(boolean force) {
        if (force || askUpdate()) {
            disposeTupleBrowser();
            return true;
        }
        return false;
    }

    /**
     * Returns true when the caller may go on closing or ending the edit. It does not ask when
     * nothing is being edited or nothing has changed. After Yes it saves and returns true only if
     * every step succeeds; otherwise it shows a dialog and returns false, so the caller keeps the
     * edits. No returns true and leaves the edits to be discarded, while Cancel or closing the
     * dialog returns false.
     */
    protected boolean askUpdate() {
        EdbTuple tuple = tupleEditor.getTuple();

        if (!tupleEditor.isEditting() || !tupleEditor.isModified()) {
            return true;
        }

        // A new record whose EID is not valid and that holds no content has nothing worth saving,
        // so it is dropped without asking.
        if (tuple != null &&                 //---------- 未登録
                !EDB.EIDisValid(tuple.getEID()) && tuple.isEmpty()) {
            return true;
        }

        int result = JOptionPane.showConfirmDialog(this, "編集中のデータは修正されています．\nデータベースに編集結果を登録しますか?",
                "編集終了", JOptionPane.YES_NO_CANCEL_OPTION);
        switch (result) {
            case JOptionPane.YES_OPTION:
                EdbCursor.setWaitCursor(this);

                // An unavailable record is a deletion request: a new record cannot be registered
                // in that state, and a stored one needs egDeletable.
                if (!tuple.getAvailable()) {
                    if (!tuple.EIDisValid()) {
                        EdbCursor.setNormalCursor(this);
                        showDialog("無効な新規情報は登録できません．");
                        return false;
                    }
                    if (!edb.egDeletable(tuple.getEID())) {
                        EdbCursor.setNormalCursor(this);
                        showDialog("無効化(削除)可能ではありませんでした．");
                        return false;
                    }
                }
                // egModify supplies the tuple that is checked and sent; a null result counts as
                // failure, just like a failed egUpdatable check.
                tuple = edb.egModify(tuple);

                if (tuple == null || !edb.egUpdatable(tuple)) {
                    EdbCursor.setNormalCursor(this);
                    showDialog("登録可能ではありませんでした．");
                    return false;
                }
                EdbGate.ResEETX res = edb.egUpdate(tuple);
                EdbCursor.setNormalCursor(this);
                if (res == null) {
                    showDialog("登録に失敗しました．");
                    return false;
                }
                // For a new record this replaces the 0 with the assigned EID; registering under it
                // lets the openers find this window from then on.
                myEID = res.getEID();
                registerBrowser(myEID, this);
                break;
            case JOptionPane.NO_OPTION:
                break;
            case JOptionPane.CANCEL_OPTION:
            case JOptionPane.CLOSED_OPTION:
                return false;
        }
        return true;
    }

    //============================================================
    //  WindowEvent
    //============================================================

    public void processWindowEvent(WindowEvent ev) {
        switch (ev.getID()) {
            case WindowEvent.WINDOW_CLOSING:
                if (!askUpdate()) {
                    return;
                }
            case WindowEvent.WINDOW_CLOSED:
                EdbMenu.removeWindow(this);
                if (EDB.EIDisValid(myEID)) {
                    removeBrowser(myEID);
                }
                break;
            // Activation adds the window to the window menu again, which covers any earlier
            // removal.
            case WindowEvent.WINDOW_ACTIVATED:
                EdbMenu.addWindow(this);
                break;
        }
        super.processWindowEvent(ev);
    }

    //============================================================
    //  Dialog etc.
    //============================================================

    void showDialog(String o) {
        JOptionPane.showMessageDialog(this, o);
    }

    //############################################################
    //  Class Methods
    //############################################################

    //============================================================
    //  Open browser / editor
    //============================================================

    public static EdbTupleBrowser openTupleBrowser(EDB edb, int eid) {
        EdbBrowser br;
        br = lookupBrowser(eid);
        if (br != null) {
            br.setVisible(true);
            return (EdbTupleBrowser) br;
        }
        EdbTupleBrowser tb = new EdbTupleBrowser(edb, eid);
        if (tb.tupleEditor == null) {
            return tb;
        }
        registerBrowser(eid, tb);
        new Thread(tb).start();
        return tb;
    }

    /**
     * Checks write permission before anything else. An existing window is returned as it is,
     * without switching it into edit mode, and a missing record returns null.
     */
    public static EdbTupleBrowser openTupleEditor(EDB edb, int eid) {
        if (edb.egWritable(eid)) {
            EdbBrowser br;
            br = lookupBrowser(eid);
            if (br != null) {
                br.setVisible(true);
                return (EdbTupleBrowser) br;
            }
            EdbTupleBrowser tb = new EdbTupleBrowser(edb, eid);
            if (tb.tupleEditor == null) {
                return null;
            }
            registerBrowser(eid, tb);
            tb.tupleEditor.setEditting(true);
            new Thread(tb).start();
            return tb;
        }
        JOptionPane.showMessageDialog(null, "編集権限がありませんでした．");
        return null;
    }

    /**
     * A stored tuple is handled like the EID variant, except that the given tuple is displayed
     * instead of a fresh database read. A tuple without a valid EID needs egCreatable on its table
     * and is not registered, since it has no EID to register under.
     */
    public static EdbTupleBrowser openTupleEditor(EDB edb, EdbTuple tuple) {
        int eid = tuple.getEID();
        if (EDB.EIDisValid(eid)) {
            if (edb.egWritable(eid)) {
                EdbBrowser br;
                br = lookupBrowser(eid);
                if (br != null) {
                    br.setVisible(true);
                    return (EdbTupleBrowser) br;
                }
                EdbTupleBrowser tb = new EdbTupleBrowser(edb, tuple);
                registerBrowser(eid, tb);
                tb.tupleEditor.setEditting(true);
                new Thread(tb).start();
                return tb;
            }
            JOptionPane.showMessageDialog(null, "編集権限がありませんでした．");
            return null;
        }
        if (edb.egCreatable(tuple.getTable())) {
            EdbTupleBrowser tb = new EdbTupleBrowser(edb, tuple);
            new Thread(tb).start();
            return tb;
        }
        JOptionPane.showMessageDialog(null, "新規情報を作成する権限がありません．");
        return null;
    }

    //============================================================
    //  Tuple create and edit
    //============================================================
    @SuppressWarnings("serial")
    public static class CreateAndEditAction extends AbstractAction {
        EDB edb;
        EdbTable table;
        int eid;

        /**
         * Keeps the arguments for actionPerformed, which calls createTupleAndEdit with the same
         * table and EID.
         */
        public CreateAndEditAction(EDB ec, String title, EdbTable ti, int e) {
            super(title);
            edb = ec;
            table = ti;
            eid = e;
        }

        /**
         * The default title names the EID being copied, e.g. "EID=42を複製して編集" for 42.
         */
        public CreateAndEditAction(EDB ec, EdbTable ti, int e) {
            this(ec, "EID=" + e + "を複製して編集", ti, e);
        }

        public void actionPerformed(ActionEvent ae) {
            createTupleAndEdit(edb, table, eid);
        }
    }

    /**
     * Uses the given table, or otherwise the stored record's table. It fails with a dialog when no
     * table can be found or creation is not permitted. A valid EID seeds the new tuple from that
     * stored record through table.createTuple, while any other EID gives an empty tuple. Either
     * way the new tuple is marked available, opened in a window that is not registered, and
     * started on its own thread.
     */
    public static EdbTupleBrowser createTupleAndEdit(EDB edb, EdbTable table, int eid) {
        if (table == null && EDB.EIDisValid(eid)) {
            EdbTuple tuple = edb.getTuple(eid);
            if (tuple != null) {
                table = tuple.getTable();
            }
        }
        if (table == null) {
            JOptionPane.showMessageDialog(null, "新規情報を作成すべきテーブルを決定できませんでした．");
            return null;
        }
        if (!edb.egCreatable(table)) {
            JOptionPane.showMessageDialog(null, "新規情報を作成する権限がありません．");
            return null;
        }
        EdbTupleBrowser tb;
        if (EDB.EIDisValid(eid)) {
            EdbTuple tuple = table.createTuple(table.getEDB().getTuple(eid));
            tuple.getBase().setAvailable(true);
            tb = new EdbTupleBrowser(edb, tuple);
        } else {
            EdbTuple tuple = table.createTuple();
            tuple.getBase().setAvailable(true);
            tb = new EdbTupleBrowser(edb, tuple);
        }
        new Thread(tb).start();
        return tb;
    }

    //============================================================
    //  外部データベースからの取り込み
    //============================================================

    public void reimportFromCiNii(CiNii cinii, String id) {
        reimport(cinii.importArticle(id), cinii.getCiNiiName(), id);
    }

    public void reimportFromPubMed(PubMed pubmed, String id) {
        reimport(pubmed.createTuple(id), pubmed.getName(), id);
    }

    /**
     * 編集中の情報の記述を，取り込んだ情報の記述に置き換える(EID などの基本情報はそのまま)．
     */
    private void reimport(EdbTuple imported, String name, String id) {
        if (imported == null) {
            showDialog(name + "から " + id + " を取り込めませんでした．");
            return;
        }
        registEditorObject(null);
        EdbTuple tuple = tupleEditor.getTuple();
        tuple.removeAll();
        for (Iterator iter = imported.getTCIterator(); iter != null && iter.hasNext();) {
            // Each imported column is duplicated against the target tuple before it is appended,
            // so the imported tuple's own columns are not moved into this one.
            tuple.append(((EdbTC) iter.next()).duplicate(tuple));
        }
        // The column panes are rebuilt after the content change so the editor shows the new
        // columns.
        tupleEditor.content.remakeTopColumnPanes(tuple);
        tupleEditor.content.show();
        tupleEditor.editorInnovate();
    }

    //============================================================
    //  Candidate strings
    //============================================================

    public void addCandidateString(String s) {
        // tupleEditor is null when the EID constructor found no record, so the call is skipped
        // then.
        if (tupleEditor == null) return;
        tupleEditor.addCandidateString(s);
    }
}
