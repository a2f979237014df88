/*
 * Shows a window that lists the database's regular and then auxiliary tables in a grid. Each table
 * gets one row with its name, description, number of valid records, the numbers of records that
 * refer to, give permission to, and are owned by the operator, and explanation text. open() keeps
 * a single instance, and the constructor builds the whole grid once through makeMainPanel. Until
 * counting runs, every count shows "?". Database change events only set databaseIsChanged; the
 * next window activation clears it and starts run() on a new thread, which counts with egCount and
 * updates the existing labels in place.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.event.EdbDatabaseEvent;
import jp.ac.ixteria.edb.event.EdbDatabaseListener;

/**
 *  テーブルカタログブラウザ(TableCatalogueBrowser): テーブルカタログを表示するGUI
 */
public class EdbTableCatalogueBrowser extends EdbBrowser implements EdbDatabaseListener,EdbMenu.EditMenuListener
{
    // ダミー
    public EdbObject getObject() { return null; }
    /**
     * Returns the frame itself so that the popup code in the inner TableInformation can reach the
     * frame's popup helpers.
     */
    public EdbBrowser getBrowser() { return this; }
    public void browserRedraw(boolean force_redraw) { }

    public void registEditorObject(EdbEditorObject eo) { } // none

    // データベースが変更された時に呼ばれる (EdbDatabaseListener実装)
    boolean databaseIsChanged=false;
    /**
     * Only marks the data as stale, and the recount waits for the next window activation, so a
     * burst of changes while the window is inactive causes one recount.
     */
    public void edbDatabaseChanged(EdbDatabaseEvent ev) { databaseIsChanged=true; }

    public void editorStateChanged(EdbEditor op) { }

    // コンストラクタ
    private EdbTableCatalogueBrowser(EDB ec) {
        super(ec,"テーブルカタログブラウザ"); // title
	// 画面構築
	setBounds(EdbGUI.getPreferredBounds(WIDTH,HEIGHT));
	makeMainPanel();
        EdbMenu.addWindow(this);
	// Hiding instead of disposing keeps the instance alive so that open() can show it again; only
	// close() disposes it.
	setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        // The listener is added once per instance and removed again in close().
        edb.addDatabaseListener(this);
    }

//----------------------------------------------------------------------

    // メインウィンドウのサイズ
    private static final int WIDTH=1024;
    private static final int HEIGHT=768;

    //
    // ユーザーインターフェース
    //
    static EdbTableCatalogueBrowser tcBrowser=null;
    /**
     * Creates the window lazily. The flag is set on creation so that the first activation triggers
     * a count, because every label starts as "?".
     */
    public static void open(EDB edb) {
        if(tcBrowser==null) {
            tcBrowser=new EdbTableCatalogueBrowser(edb);
            tcBrowser.databaseIsChanged=true;
        }
        tcBrowser.setVisible(true);
    }
    /**
     * Requires an existing instance, since tcBrowser is dereferenced. Clearing the static field
     * makes the next open() build a fresh window with a fresh grid.
     */
    public static void close() {
        tcBrowser.edb.removeDatabaseListener(tcBrowser);
        tcBrowser.dispose();
        tcBrowser=null;
    }

//----------------------------------------------------------------------

    // テーブル情報
    private class TableInformation implements MouseListener  {
        // テーブル
        EdbTable table;

        // 表示用訂正項目実項目数
        int numberOfInformation=-1;
        /**
         * Like numberOfInformation, -1 means "not counted yet" and makeLabelString shows it as
         * "?". run() sets these three to 0 when there is no valid operator.
         */
        int numberOfRef=-1;
        int numberOfPerm=-1;
        int numberOfOwn=-1;

        /**
         * These labels are assigned only by show() for data rows; refresh() writes through them,
         * so it must run only on instances whose show() has already built a data row.
         */
        JLabel labelInfo;
        JLabel labelRef;
        JLabel labelPerm;
        JLabel labelOwn;

        /**
         * Integer formatter for the default locale; for example, 12345 becomes "12,345" in an
         * English locale.
         */
        NumberFormat numberFormatter=NumberFormat.getIntegerInstance();

        /**
         * A null table marks the instance that draws the column headers rather than a table row.
         */
        TableInformation(EdbTable ti) {
            this.table=ti;
        }

        /**
         * Builds a gray header cell spanning rows by cols grid cells; for example, 貴方に関係する情報 uses
         * rows=1, cols=3 to sit above its three sub-headers.
         */
        JPanel showHeader(JPanel panel, int row, int col,
                          int rows, int cols, String header) {
            JPanel p=new JPanel(new GridBagLayout());
            p.setBorder(EdbGUI.etchedBorder);
            JLabel l;
            EdbGUI.addGridBag(p,0,0,l=new JLabel(header));
            l.setFont(EdbGUI.MENU_FONT);
            EdbGUI.addGridBagFill(panel,row,col,cols,rows,p,GridBagConstraints.WEST);
            p.addMouseListener(this);
            p.setBackground(Color.LIGHT_GRAY);
            return p;
        }

        /**
         * Text cell with the label in column 0. For a data row, an empty label with weight 1.0 in
         * column 1 takes up the spare width, so the text stays left.
         */
        JPanel showCell(JPanel panel, int row, int col, String label, Font font) {
            JPanel p=new JPanel(new GridBagLayout());
            p.setBorder(EdbGUI.etchedBorder);
            JLabel l;
            // tabble name
            EdbGUI.addGridBag(p,0,0,l=new JLabel(label),GridBagConstraints.WEST);
            l.setFont(font);

            if(table!=null) {
                // justify
                EdbGUI.addGridBag(p,0,1,1.0,l=new JLabel(""));
                l.setFont(font);
            }

            EdbGUI.addGridBagFill(panel,row,col,p,GridBagConstraints.WEST);
            p.addMouseListener(this);
            // Regular tables get white cells; auxiliary tables and the header get light gray
            // cells, which visually separates the two groups.
            if(table==null) p.setBackground(Color.LIGHT_GRAY);
            else if(table.isRegular()) p.setBackground(Color.WHITE);
            else p.setBackground(Color.LIGHT_GRAY);

            return p;
        }
        JPanel showCell(JPanel panel, int row, int col, String label) {
            return showCell(panel,row,col,label,EdbGUI.NORMAL_FONT);
        }
        /**
         * For example, -1 before counting gives "?", and 0 gives "0".
         */
        String makeLabelString(int num) {
            return num<0 ? "?" : numberFormatter.format(num);
        }
        JLabel makeLabel(int num) {
            return new JLabel(makeLabelString(num));
        }
        /**
         * Numeric cell: the weighted empty label comes first in column 0 and the number follows in
         * column 1, so counts sit at the right edge.
         */
        JPanel showCell(JPanel panel, int row, int col, JLabel label, Font font) {
            JPanel p=new JPanel(new GridBagLayout());
            p.setBorder(EdbGUI.etchedBorder);
            JLabel l;
            // justify
            EdbGUI.addGridBag(p,0,0,1.0,l=new JLabel(""));
            label.setFont(font);
            EdbGUI.addGridBag(p,0,1,label,GridBagConstraints.WEST);
            l.setFont(font);

            EdbGUI.addGridBagFill(panel,row,col,p,GridBagConstraints.WEST);
            p.addMouseListener(this);
            if(table==null) p.setBackground(Color.LIGHT_GRAY);
            else if(table.isRegular()) p.setBackground(Color.WHITE);
            else p.setBackground(Color.LIGHT_GRAY);

            return p;
        }
        JPanel showCell(JPanel panel, int row, int col, JLabel label) {
            return showCell(panel,row,col,label,EdbGUI.NORMAL_FONT);
        }
        /**
         * The header instance fills HEADER_ROWS rows: 名前, 説明 and 登録情報数 span both rows in columns 0
         * to 2, the group header covers columns 3 to 5 of the first row, its sub-headers fill
         * columns 3 to 5 of the second row, and 解説 spans column 6. A data row fills columns 0 to 6
         * of a single row in the same order.
         */
        void show(JPanel panel, int row) {
            int col=0;
	    if(table==null) { // header table
		showHeader(panel,row,col++,HEADER_ROWS,1,"名前");
		showHeader(panel,row,col++,HEADER_ROWS,1,"説明");
		showHeader(panel,row,col++,HEADER_ROWS,1,"登録情報数");
		// col is not advanced here, so the three sub-headers on the next row start under the group
		// header.
		showHeader(panel,row,col,1,3,"貴方に関係する情報");
		showHeader(panel,row+1,col++,1,1,"参照");
		showHeader(panel,row+1,col++,1,1,"権限");
		showHeader(panel,row+1,col++,1,1,"所有");
		showHeader(panel,row,col++,HEADER_ROWS,1,"解説");
	    } else {
		JPanel p=showCell(panel,row,col++,"【"+table.getName()+"】");
		p.setToolTipText("XN="+table.getXN()+", EID="+table.getEID());
		p=showCell(panel,row,col++,table.getDescription());
		// The explanation is used twice: as the tooltip on the description cell and as the last
		// cell. "(none)" is used when EdbText.isValid rejects it.
		String explain=table.getExplain();
		p.setToolTipText(EdbText.isValid(explain) ? explain : "(none)");
		// The label references are kept so that refresh() can change the text later without
		// rebuilding the grid.
		p=showCell(panel,row,col++,labelInfo=makeLabel(numberOfInformation));
		p.setToolTipText("有効な全情報の数です．");
		p=showCell(panel,row,col++,labelRef=makeLabel(numberOfRef));
		p.setToolTipText("貴方を参照している情報の数です．");
		p=showCell(panel,row,col++,labelPerm=makeLabel(numberOfPerm));
		p.setToolTipText("貴方が権限を持っている情報の数です．");
		p=showCell(panel,row,col++,labelOwn=makeLabel(numberOfOwn));
		p.setToolTipText("貴方が所有している情報の数です．");
		showCell(panel,row,col++,
			 EdbText.isValid(explain) ? explain : "(none)",
			 EdbGUI.MEDIUM_FONT);
	    }
        }
        /**
         * Called by run() after the four counts are set; it only rewrites the label text.
         */
        void refresh() {
            labelInfo.setText(makeLabelString(numberOfInformation));
            labelRef.setText(makeLabelString(numberOfRef));
            labelPerm.setText(makeLabelString(numberOfPerm));
            labelOwn.setText(makeLabelString(numberOfOwn));
        }
        //
        // マウス
        //
        public void mouseClicked(MouseEvent e) {
	    if(table==null) return; // header table
        }
        /**
         * Builds a new popup on the frame each time with two items, both working on this row's
         * table EID.
         */
        private void mousePopupShow(MouseEvent e) {
            if(table==null) return;
            e.getComponent();
            EdbBrowser browser=getBrowser();
            browser.popupMake(e);
            browser.popupSeparator();
            browser.popupAdd(new EdbMenu.Item("【"+table.getName()+"】を閲覧",new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        openBrowser(getEDB(),table.getEID());
                    }
            },true));
            browser.popupAdd(new EdbMenu.Item("【"+table.getName()+"】をWeb閲覧",new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        openWebBrowser(getEDB(),table.getEID());
                    }
            },true));
            browser.popupShow(e);
        }
        /**
         * The popup trigger is checked on both press and release, because in Swing the platform
         * decides which of the two events reports it.
         */
        public void mousePressed(MouseEvent e) {
            if(e.isPopupTrigger()) mousePopupShow(e);
        }
        public void mouseReleased(MouseEvent e) {
            if(e.isPopupTrigger()) mousePopupShow(e);
        }
        public void mouseEntered(MouseEvent e)  {
	    if(table==null) return; // header table
            // Shows the table's name, description, explanation (only if valid) and a popup hint as
            // assistance messages.
            EdbCursor.setHandCursor(e);
            EdbGUI.clearAssistanceMessage();
            EdbGUI.showAssistanceMessage("【"+table.getName()+"】");
            EdbGUI.showAssistanceMessage(table.getDescription());
            String s=table.getExplain();
            if(EdbText.isValid(s)) EdbGUI.showAssistanceMessage(s);
            EdbGUI.showAssistanceMessage("ポップアップメニューが表示されます．");
        }
        public void mouseExited(MouseEvent e) {
            EdbCursor.setNormalCursor(e);
        }
    }
//----------------------------------------------------------------------
    //
    // メインパネルの構築
    //
    JMenuBar mainMenuBar;
    protected JMenu editMenu;
    protected JMenu tableMenu;
    JPanel panel;

    /**
     * Shows a wait cursor while it builds the scrollable grid, the menu bar, the header rows and
     * then one row for each table that resolves.
     */
    public void makeMainPanel() {
	Container contentPane=getContentPane();
	EdbCursor.setWaitCursor(this);

	// main panel;
	JPanel panel=new JPanel(new GridBagLayout());
        contentPane.add(new JScrollPane(panel));
	setBackground(Color.WHITE);

	// menu
	mainMenuBar=new JMenuBar();
	mainMenuBar.setFont(EdbGUI.MENUBAR_FONT);
	// メニューの外観
	mainMenuBar.add(tableMenu=makeMainMenu("テーブルカタログブラウザ"));
        // The edit menu reports to this browser, and every editActionEnabled method returns false.
        mainMenuBar.add(editMenu=new EdbMenu.EditMenu("編集",null,null,this));
	mainMenuBar.add(new EdbMenu.TableMenu(edb));
	// 個人メニュー
	if(EDB.EIDisValid(edb.getOperator())) {
            mainMenuBar.add(new EdbMenu.PersonMenu(edb,edb.getOperator()));
	}
	mainMenuBar.add(new EdbMenu.WindowMenu(edb));
	// ヘルプメニュー
	mainMenuBar.add(new EdbMenu.HelpMenu(edb,new EdbAction[] {
            new EdbHelpViewer.Action(edb,"テーブルカタログブラウザ","http://docs.example/dist/EDB/Java/lib/gui/doc/TableCatalogueBrowser.html"),
            new EdbHelpViewer.Action(edb,"登録情報の索引","http://index.example/index/index.html")
        }));
	// マネージャのメニューを設定
	setJMenuBar(mainMenuBar);
	// スタッフモードの場合の色設定
	mainMenuBar.setBackground(edb.isStaff()?EdbGUI.STAFF_COLOR:null);

        // ヘッダ
        int row=0;
        (new TableInformation(null)).show(panel,row++);

	// テーブルカタログの作成
        ca_all_tables=new EdbCatalogue();
        // Catalogue keyed by EID. Regular tables are added before auxiliary tables, which fixes
        // the row order, and EIDs for which getTable returns null get no row.
        EdbCatalogue ca_tables=edb.getRegularTables();
        int i;
        for(i=0; i<ca_tables.size(); i++) {
            EdbTable table=edb.getTable(ca_tables.getEID(i));
            if(table==null) continue;
            TableInformation ti=new TableInformation(table);
            ca_all_tables.add(ca_tables.getEID(i),ti);
        }
	ca_tables=edb.getAuxiliaryTables();
        for(i=0; i<ca_tables.size(); i++) {
            EdbTable table=edb.getTable(ca_tables.getEID(i));
            if(table==null) continue;
            TableInformation ti=new TableInformation(table);
            ca_all_tables.add(ca_tables.getEID(i),ti);
        }

        // テーブルカタログ
        row=HEADER_ROWS;
        int size=ca_all_tables.size();
        for(i=0; i<size; i++) {
            TableInformation ti=(TableInformation)ca_all_tables.getObject(i);
            ti.show(panel,row++);
        }

	contentPane.validate();
	validate();
	EdbCursor.setNormalCursor(this);
    }

    private static final int HEADER_ROWS=2;
    EdbCatalogue ca_all_tables;

    /**
     * Runs on the thread started from processWindowEvent. For each table it makes one egCount call
     * for all records and, with a valid operator, three more with REF, PERM and OWN conditions on
     * the operator EID, which is four queries per table. Each row's labels are refreshed as soon
     * as that row is counted.
     */
    public void run() {
        // 集計
        int size=ca_all_tables.size();
        // When nobody is logged in, op is 0, and EDB.EIDisValid decides whether the three operator
        // counts are queried or set to zero.
        int op=edb.loggedIn() ? edb.getOperator() : 0;
        int i;
        // all values
        for(i=0; i<size; i++) {
            TableInformation ti=(TableInformation)ca_all_tables.getObject(i);

            EdbTableCondition tcon=new EdbTableCondition(ti.table);
            ti.numberOfInformation=edb.egCount(tcon);

            if(EDB.EIDisValid(op)) {
                // A new condition is built for each count, because addCondition adds to the
                // condition object it is called on.
                tcon=new EdbTableCondition(ti.table);
                tcon.addCondition(EdbColumnCondition.createCondition(edb,"REF",new EdbEID(op)));
                ti.numberOfRef=edb.egCount(tcon);

                tcon=new EdbTableCondition(ti.table);
                tcon.addCondition(EdbColumnCondition.createCondition(edb,"PERM",new EdbEID(op)));
                ti.numberOfPerm=edb.egCount(tcon);

                tcon=new EdbTableCondition(ti.table);
                tcon.addCondition(EdbColumnCondition.createCondition(edb,"OWN",new EdbEID(op)));
                ti.numberOfOwn=edb.egCount(tcon);
            } else {
                ti.numberOfRef=0;
                ti.numberOfPerm=0;
                ti.numberOfOwn=0;
            }

            ti.refresh();
        }

	setVisible(true);
    }

    private void invisible() { setVisible(false); }

    // EdbBrowserAction Interface
    // 実装しない場合はfalseを返す．
    // Actions for browser menu
    boolean browserActionEnabledNew() { return false; }
    boolean browserActionEnabledOpen() { return false; }
    boolean browserActionEnabledClose() { return false; }
    boolean browserActionEnabledSave() { return false; }
    boolean browserActionEnabledSaveAs() { return false; }
    boolean browserActionEnabledOutput() { return false; }

    // 機能の実装
    void browserActionPerformNew() { }
    void browserActionPerformOpen() { }
    /**
     * Closing only hides the window; the instance and its database listener stay registered.
     */
    void browserActionPerformClose() { setVisible(false); }
    void browserActionPerformSave() { }
    void browserActionPerformSaveAs() { }
    void browserActionPerformOutput() { }

    // EdbMenu.EditMenuListener Interface
    // 実装しない場合はfalseを返す．
    // Actions for edit menu
    public boolean editActionEnabledUndo() { return false; }
    public boolean editActionEnabledCut() { return false; }
    public boolean editActionEnabledCopy() { return false; }
    public boolean editActionEnabledPaste() { return false; }
    public boolean editActionEnabledClear() { return false; }
    public boolean editActionEnabledDuplicate() { return false; }
    public boolean editActionEnabledSelectAll() { return false; }

    // 機能の実装
    public void editActionPerformUndo() { }
    public void editActionPerformCut() { }
    public void editActionPerformCopy() { }
    public void editActionPerformPaste() { }
    public void editActionPerformClear() { }
    public void editActionPerformDuplicate() { }
    public void editActionPerformSelectAll() { }

    // 編集状態
    public boolean edbWindowClose(boolean force) { setVisible(false); return true; }
    public boolean isEditable() { return false; }
    public boolean isEditting() { return false; }
    public void innovate() { }

    //  ウィンドウアクティブ化時にデータベースが更新されていれば件数を集計し直す
    public void processWindowEvent(WindowEvent ev) {
        switch(ev.getID()) {
        case WindowEvent.WINDOW_ACTIVATED:
          if(databaseIsChanged) {
              databaseIsChanged=false;
              (new Thread(this)).start();
              return;
          }
        }
        super.processWindowEvent(ev);
    }
}
