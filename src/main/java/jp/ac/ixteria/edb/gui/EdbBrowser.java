/*
 * Abstract Swing frame shared by the EDB browser windows, tying together window lookup, object
 * export and the common File menu. A static registry maps each EID to its open browser, so the
 * static open and edit entry points re-show an existing window before creating a tuple or table
 * browser through the subclass factories. Popup menus are built in a fixed order: popupMake, then
 * popupAdd or popupSeparator, then popupShow, with a listener clearing the menu once it closes.
 * Save and output ask for a file and a format through a chooser with a type selector, then write
 * through EdbPrint; single objects are written on the calling thread and catalogues on a new
 * thread. Subclasses supply the File menu's enabled flags and actions through the abstract
 * browserAction hooks that makeMainMenu wires up.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbText;

/**
 * EDBのオブジェクトを閲覧するブラウザ．
 */

public abstract class EdbBrowser extends JFrame implements EdbEditor.Manager, EdbWindow, EdbPopupMaker, Runnable {

  /**
   * Registry shared by every browser, keyed by EID; openBrowser and openEditor consult it so that
   * a second request for the same EID re-shows the registered window instead of building another.
   */
  private static EdbCatalogue ca_browser = new EdbCatalogue();
  
  static void registerBrowser(int eid, EdbBrowser br) {
    // Invalid EIDs are silently ignored, so such a browser is never registered and cannot be found
    // later.
    if( !EDB.EIDisValid(eid) ) return;
    ca_browser.add(eid, br);
  }
  
  static EdbBrowser lookupBrowser(int eid) {
    // An invalid EID yields null without consulting the registry.
    if( !EDB.EIDisValid(eid) ) return null;
    return (EdbBrowser)ca_browser.lookup(eid);
  }
  
  static void removeBrowser(int eid) {
    // Same validity guard as registerBrowser, so unregistering mirrors registering.
    if( !EDB.EIDisValid(eid) ) return;
    ca_browser.remove(eid);
  }

  /** 対応するデータベース **/
  EDB edb;

  /**
   * ブラウザの親を構築します．
   */
  public EdbBrowser(EDB ec, String title) {
    super(title);
    edb = ec;
    // Runs in the base constructor, before any subclass constructor body, so the assistance is
    // prepared before a subclass builds its window.
    EdbGUI.makeAssistance();
  }
  
  /**
   * 対応するEDBを返します．
   */
  public EDB getEDB() { return edb; }
  
  /**
   * ブラウザウインドウのタイトルを取得します．
   */
  public String edbWindowGetTitle() { return getTitle(); }
  
  /**
   * ウインドウの表示状態を設定します．
   */
  public void edbWindowSetVisible(boolean v) { setVisible(v); }
  
  /** 再描画 **/
  abstract void browserRedraw(boolean newEnv);
  

  // MouseListener
  /**
   * マウスクリックが感知されたら編集状態を解除するようにします．
   */
  public void mouseClicked(MouseEvent e) { registEditorObject(null); }
  /**
   * The other mouse events do nothing; only a click ends editing.
   */
  public void mousePressed(MouseEvent e) { }
  public void mouseReleased(MouseEvent e) { }
  public void mouseEntered(MouseEvent e) { }
  public void mouseExited(MouseEvent e) { }

  // Editor
  /** 編集対象のオブジェクトを登録します（null で解除） **/
  public abstract void registEditorObject(EdbEditorObject eo);

  /** 別スレッドから表示を書き換える部品どうしの排他 */
  final java.util.concurrent.locks.ReentrantLock browserLock = new java.util.concurrent.locks.ReentrantLock();

  // Popup-Menu
  JPopupMenu popupMenu; // ポップアップ係
  public void popupMake(MouseEvent e) {
    // Opening a popup first ends any editing, then replaces the previous menu with a new, empty
    // one.
    registEditorObject(null);
    popupMenu = new JPopupMenu();
    popupMenu.addPopupMenuListener(new PopupMenuListener() {
	// Cancelling or hiding the menu resets the field to null, which is what isPopupShown reports.
	public void popupMenuCanceled(PopupMenuEvent e) {
	  popupMenu = null;
	}
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) { }
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	  popupMenu = null;
	}
      });
  }
  /**
   * Requires a prior popupMake in this browser, since popupMenu is otherwise null.
   */
  void popupAdd(javax.swing.JMenu menu) { popupMenu.add(menu); }
  public void popupAdd(javax.swing.JMenuItem item) { popupMenu.add(item); }
  public void popupSeparator() {
    // A separator is added only after at least one item, so a menu never begins with one.
    if( popupMenu.getComponentCount() > 0 ) popupMenu.addSeparator();
  }
  /**
   * Shows the menu 8 pixels right of the click; an empty menu is discarded instead, so
   * isPopupShown becomes false.
   */
  public void popupShow(MouseEvent e) { if( popupMenu.getComponentCount() > 0 )
				   popupMenu.show(e.getComponent(), e.getX()+8, e.getY());
				 else popupMenu = null; }
  /**
   * True from popupMake until the menu is hidden, cancelled or discarded as empty.
   */
  boolean isPopupShown() { return popupMenu != null; }
  // クリックの一種
  boolean isSimpleButton1Click(MouseEvent e) {
    // A plain single left click: button 1, count 1, not the platform popup trigger, and no popup
    // of this browser currently open.
    return (e.getButton() == MouseEvent.BUTTON1 && !isPopupShown() && !e.isPopupTrigger()
	    && (e.getClickCount() == 1));
  }
  /**
   * Same test as isSimpleButton1Click but for a double click (click count 2).
   */
  public boolean isSimpleButton1Click2(MouseEvent e) {
    return (e.getButton() == MouseEvent.BUTTON1 && !isPopupShown() && !e.isPopupTrigger()
	    && (e.getClickCount() == 2));
  }

  /**
   * ユーザがEIDを入力するためのダイアログを開きます．
   */
  public static int askEID() {
    // The field sits inside the option dialog's message array, so its text is still readable after
    // the dialog closes.
    JTextField eidField = new JTextField(8);
    int result = JOptionPane.showOptionDialog(null,
      new Object[]{"閲覧する情報の識別子(EID)を入力してください．", eidField},
      "Browse Tuple by EID",
      JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
      null, null, null
      );
    // 0 is returned on Cancel or when the dialog is closed; callers in this class check the result
    // with EDB.EIDisValid before using it.
    int eid = 0;
    // The typed text is converted with EdbText.atoi.
    if( result == JOptionPane.OK_OPTION ) eid = EdbText.atoi(eidField.getText());
    return eid;
  }

  /**
   * 指定されたEIDに対応するブラウザを開きます．
   */
  public static boolean openBrowser(EDB edb, int eid) {
    // An invalid EID shows a message and returns false without touching the registry.
    if( !EDB.EIDisValid(eid) ) {
      JOptionPane.showMessageDialog(null, "EID("+eid+")が正しくありませんでした．");
      return false;
    }
    EdbBrowser br = lookupBrowser(eid);
    // An already registered browser is only brought back on screen, whatever its kind.
    if( br != null ) {
      br.setVisible(true); // 表示だけ
      return true;
    }
    EdbObject o = edb.getObject(eid);
    // Tuples open by their EID; tables open by the value from getXN rather than by EID; any other
    // kind shows a message and returns false.
    if( o.isTuple() ) {
      br = EdbTupleBrowser.openTupleBrowser(edb, eid);
    }
    else
    if( o.isTable() ) {
      br = EdbTableBrowser.openTableBrowser(edb, ((EdbTable)o).getXN());
    }
    else {
      JOptionPane.showMessageDialog(null, "EID("+eid+")に対応する情報がありませんでした．");
      return false;
    }
    // True only when the subclass factory returned a browser.
    return br != null;
  }

  /**
   * 指定されたEIDに対応するブラウザを開くアクション．
   */
  public static class OpenAction extends AbstractAction {
    /**
     * Package-visible so the web and assistance subclasses below reuse edb and eid in their own
     * actionPerformed.
     */
    EDB edb;
    int eid;
    public OpenAction(EDB ec, String title, int e) {
      super(title);
      edb = ec;
      eid = e;
    }
    public OpenAction(EDB ec, int e) { this(ec, "閲覧", e); }
    /**
     * The title and EID are read from the holder once, at construction; later changes to the
     * holder do not reach this action.
     */
    public OpenAction(EDB ec, MLText title, EdbEIDHolder eh) { this(ec, title.get(), eh.eid().get()); }
    public void actionPerformed(ActionEvent ae) { EdbBrowser.openBrowser(edb, eid); }
  }
  
  /**
   * 指定されたEIDに対応する編集ウインドウを開きます（可能な場合）．
   */
  public static boolean openEditor(EDB edb, int eid) {
    // Same validity check and message as openBrowser.
    if( !EDB.EIDisValid(eid) ) {
      JOptionPane.showMessageDialog(null, "EID("+eid+")が正しくありませんでした．");
      return false;
    }
    EdbBrowser br = lookupBrowser(eid);
    if( br != null ) {
      // An open tuple browser is switched into editing; an open table browser is shown with a
      // message, and true is still returned in both cases.
      br.setVisible(true);
      if( br instanceof EdbTupleBrowser ) {
        ((EdbTupleBrowser)br).tupleEditor.setEditting(true); // 編集状態にする
      }
      else {
        JOptionPane.showMessageDialog(null, "テーブルは編集できません．");
      }
      return true;
    }
    EdbObject o = edb.getObject(eid);
    // A tuple gets a new editor window; for a table only a message is shown and br stays null, so
    // false is returned.
    if( o.isTuple() ) {
      br = EdbTupleBrowser.openTupleEditor(edb, eid);
    }
    else
    if( o.isTable() ) {
      JOptionPane.showMessageDialog(null, "テーブルは編集できません．");
    }
    else {
      JOptionPane.showMessageDialog(null, "EID("+eid+")に対応する情報がありませんでした．");
      return false;
    }
    return br != null;
  }

  /**
   * 指定されたEIDに対応する編集ウインドウを開くアクション．
   */
  public static class EditAction extends AbstractAction {
    EDB edb;
    int eid;
    public EditAction(EDB ec, String title, int e) {
      super(title);
      edb = ec;
      eid = e;
    }
    public EditAction(EDB ec, int e) { this(ec, "編集", e); }
    public void actionPerformed(ActionEvent ae) { EdbBrowser.openEditor(edb, eid); }
  }
  
  /**
   * 指定されたEIDに対応するタプルのwebブラウザを開きます．
   */
  public static void openWebBrowser(EDB edb, int eid) { EDB.openWebBrowser(eid); }

  /** 内部インタフェース **/
  public boolean openBrowser(int eid) { return openBrowser(edb, eid); }

  /**
   * 指定されたEIDに対応するタプルの履歴をwebブラウザで開きます．
   */
  public static void openWebHistoryBrowser(EDB edb, int eid) {
    // Builds the tuple's web URL, adds an ACT=HISTORY parameter joined with '&', and opens the
    // result through edb.openURL.
    edb.openURL(EDB.createWebBrowserURL(eid).toString()+"&ACT=HISTORY");
  }

  /** 内部インタフェース **/
  public void openWebBrowser(int eid) { openWebBrowser(edb, eid); }

  /** 内部インタフェース **/
  public void openWebHistoryBrowser(int eid) { openWebHistoryBrowser(edb, eid); }

  /**
   * 指定されたEIDに対応するタプルのwebブラウザを開くアクション．
   */
  public static class OpenWebAction extends OpenAction {
    /**
     * Inherits OpenAction's edb and eid; only the action differs, opening the tuple's web page
     * instead of a browser window.
     */
    public OpenWebAction(EDB ec, int e) { super(ec, "Web閲覧", e); }
    public OpenWebAction(EDB ec, MLText title, EdbEIDHolder eh) { super(ec, title, eh); }
    public void actionPerformed(ActionEvent ae) { EdbBrowser.openWebBrowser(edb, eid); }
  }

  /**
   * 指定されたEIDに対応するタプルの履歴をwebブラウザで開くアクション．
   */
  public static class OpenHistoryWebAction extends OpenAction {
    public OpenHistoryWebAction(EDB ec, MLText title, EdbEIDHolder eh) { super(ec, title, eh); }
    /**
     * Uses the stored eid to open the tuple's history page through openWebHistoryBrowser.
     */
    public void actionPerformed(ActionEvent ae) { EdbBrowser.openWebHistoryBrowser(edb, eid); }
  }

  /**
   * 指定されたEIDに対応する情報をEdbAssistanceで開くアクション．
   */
  public static class OpenEdbAssistanceAction extends OpenAction {
    public OpenEdbAssistanceAction(EDB ec, MLText title, EdbEIDHolder eh) { super(ec, title, eh); }
    /**
     * The stored int EID is wrapped in an EdbEID for EDB.openEdbAssistance.
     */
    public void actionPerformed(ActionEvent ae) { EDB.openEdbAssistance(new EdbEID(eid)); }
  }


  /**
   * ファイルが存在するか否か確認し，存在する場合は，上書きしてよいか尋ねる．
   */
  private boolean checkOverwrite(File file) {
    // A file that does not exist passes at once without asking.
    if( file.exists() ) {
      int result = JOptionPane.showConfirmDialog(this, "ファイル( "+file.getName()+" )は既に存在します．\n上書きしますか?", "上書き保存", JOptionPane.YES_NO_OPTION);
      // Only an explicit YES allows the overwrite; NO or closing the confirm dialog cancels it.
      switch( result ) {
      case JOptionPane.YES_OPTION:
        break;
      default:
        return false;
      }
    }
    // Reached when the file is new or the user chose YES.
    return true;
  }
  
  /**
   * One format choice offered in the file chooser: display name, EdbPrint style and DML, listing
   * mode, and file suffix.
   */
  static class TypeDefinition {
    String name; // JComboBox 表示名
    String style; // Printスタイル
    String dml; // 利用するDML（Printスタイルにより変化する）
    int mode; // listingStart() に渡すモード
    String extension; // ファイルの接尾辞
    TypeDefinition(String name, String style, String dml, int mode, String extension) {
      this.name = name;
      this.style = style;
      this.dml = dml;
      this.mode = mode;
      this.extension = extension;
    }
    public String toString() { return name; } // GUIのコンボボックスに利用
    String getName() { return name; }
    String getStyle() { return style; }
    String getDML() { return dml; }
    int getMode() { return mode; }
    String getExtension() { return extension; }
  }

  /**
   * Formats offered when saving; entry 0 also supplies the suffix of the default file name, for
   * example 123.xml for EID 123.
   */
  static TypeDefinition[] saveDataTypes = {
    new TypeDefinition("XML", "CATALOGUE", "XML", 0, ".xml"),
    new TypeDefinition("cXML", "cCATALOGUE", "XML", 0, ".xml"),
  };
  /**
   * Formats offered for output, listed in combo-box order; entry 0 (the ledger, .html) sets the
   * default name's suffix, so EID 123 starts as 123.html.
   */
  static TypeDefinition[] outputDataTypes = {
    new TypeDefinition("台帳", "LEDGER", "HTML", 3, ".html"),
    new TypeDefinition("HTML", "STANDARD", "HTML", 3, ".html"),
    new TypeDefinition("RTF(MSWORD)", "STANDARD", "RTF", 3, ".rtf"),
    new TypeDefinition("CSV(PLAIN)", "CSV", "PLAIN", 5, ".txt"),
    new TypeDefinition("CSV(HTML)", "CSV", "HTML", 5, ".txt"),
    new TypeDefinition("LaTeX", "LaTeX", "TeX", 1, ".tex"),
    new TypeDefinition("XML", "CATALOGUE", "XML", 0, ".xml"),
    new TypeDefinition("cXML", "cCATALOGUE", "XML", 0, ".xml"),
  };
  
  /**
   * Chooser accessory holding a label and a format combo box; changing the format rewrites the
   * suffix of the chooser's selected file.
   */
  static class TypeSelector implements ItemListener {
    JComboBox type;
    JFileChooser chooser;
    JPanel panel;
    TypeSelector(JFileChooser chooser, TypeDefinition[] types) {
      this.chooser = chooser;
      panel = new JPanel(new GridBagLayout());
      JLabel l;
      EdbGUI.addGridBag(panel, 0, 0, l = new JLabel("Type:"));
      l.setFont(EdbGUI.NORMAL_FONT);
      type = new JComboBox(types);
      type.setFont(EdbGUI.NORMAL_FONT);
      // The first type is preselected, matching the default file name built from types[0].
      type.setSelectedItem(types[0]);
      EdbGUI.addGridBag(panel, 0, 1, type);
      type.addItemListener(this);
    }
    public void itemStateChanged(ItemEvent e) {
      TypeDefinition td;
      td = (TypeDefinition)type.getSelectedItem();
      File file = chooser.getSelectedFile();
      String s = file.getName();
      // Only the part after the last dot is replaced: choosing RTF turns 123.html into 123.rtf,
      // while a name with no dot, or whose only dot is its first character, is left unchanged.
      int idx = s.lastIndexOf('.');
      if( idx > 0 ) {
	// The new File is built from the name alone, without the directory part of the previous
	// selection.
	file = new File(s.substring(0,idx) + td.getExtension());
	chooser.setSelectedFile(file);
      }
    }
    /**
     * Read after the dialog closes to choose the style, DML, mode and suffix for writing.
     */
    TypeDefinition getSelectedType() { return (TypeDefinition)type.getSelectedItem(); }
  }
  
  /**
   * オブジェクトをロードします．
   * @return ロードしたカタログ，ロードに失敗した場合はnullを返します．
   */
  EdbCatalogue loadObject() {
    // ユーザにファイル名を尋ねる
    JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
    int result = chooser.showOpenDialog(this);
    // Only CANCEL_OPTION is tested here; any other result goes on to read the selected file.
    if( result == JFileChooser.CANCEL_OPTION ) return null;
    File file = chooser.getSelectedFile();
    System.out.println("Loading file from "+file);
    
    // The wait cursor covers the load and is restored before returning.
    EdbCursor.setWaitCursor(this);

    // 実行
    boolean st = false;
    EdbCatalogue ca = null;
    ca = EdbFile.load(edb, file);
    // EdbFile.load's result is the return value; success is any non-null catalogue.
    if( ca != null ) st = true;
    
    EdbCursor.setNormalCursor(this);

    // The chosen directory is remembered only after a successful load, so later choosers open
    // there.
    if( st ) EdbPreferences.putWarehouseDirectory(file);

    return ca;
  }

  /**
   * オブジェクトをセーブします．
   * @param obj データ
   * @return セーブに成功したら true を返します．
   */
  boolean saveObject(EdbObject obj, boolean as) {
    // ユーザにファイル名を尋ねる
    File file = new File(obj.getEID()+saveDataTypes[0].getExtension()); // 既定名
    // The chooser opens in the remembered directory with a default name from the object's EID.
    JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
    chooser.setSelectedFile(file);
    TypeSelector ts = new TypeSelector(chooser, saveDataTypes);
    chooser.setAccessory(ts.panel);
    int result = chooser.showSaveDialog(this);
    if( result == JFileChooser.CANCEL_OPTION ) return false;
    TypeDefinition type = ts.getSelectedType();
    file = chooser.getSelectedFile();
    // A suffix is added only when the name has no dot: "report" with cXML becomes "report.xml",
    // but "my.report" is kept as typed.
    if( file.getName().lastIndexOf('.') < 0 ) file = new File(file.getPath()+type.getExtension());
    // Declining the overwrite aborts with false before anything is written.
    if( !checkOverwrite(file) ) return false;
    System.out.println("Saving file to "+file);
    
    EdbCursor.setWaitCursor(this);

    // 実行
    boolean st = false;
    try {
      PrintStream ps = EdbFile.openForPrint(file);
      EdbPrint ep = EdbPrint.getInstance(edb, type.getStyle(), type.getDML(), ps);
      // The EdbPrint calls follow a fixed order: printStart, listingStart with the type's mode,
      // print, listingEnd, printEnd.
      ep.printStart("EID="+obj.getEID());
      ep.listingStart(type.getMode());
      ep.print(obj);
      ep.listingEnd();
      ep.printEnd();
      ps.close();
      // st is set only after the stream is closed, so a caught exception before that leaves it
      // false.
      st = true;
    } catch(FileNotFoundException ex) {
      // Each caught exception is reported through edb.traceAlert; execution continues so the
      // cursor is still restored.
      edb.traceAlert(ex);
    } catch(SecurityException ex) {
      edb.traceAlert(ex);
    } catch(UnsupportedEncodingException ex) {
      edb.traceAlert(ex);
    }
    
    EdbCursor.setNormalCursor(this);

    // The directory is remembered only after a successful write.
    if( st ) EdbPreferences.putWarehouseDirectory(file);
    return st;
  }

  /**
   * obj に指定されたオブジェクトを outputDataTypes で指定される型で出力します．
   * 出力後，そのファイルを開きます．
   * @param obj オブジェクト
   * @return 成功したら true を返します．
   */
  boolean outputObject(EdbObject obj, boolean as) {
    // ユーザにファイル名を尋ねる
    File file = new File(obj.getEID()+outputDataTypes[0].getExtension()); // 既定名
    JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
    chooser.setSelectedFile(file);
    TypeSelector ts = new TypeSelector(chooser, outputDataTypes);
    chooser.setAccessory(ts.panel);
    int result = chooser.showSaveDialog(this);
    if( result == JFileChooser.CANCEL_OPTION ) return false;
    TypeDefinition type = ts.getSelectedType();
    file = chooser.getSelectedFile();
    if( file.getName().lastIndexOf('.') < 0 ) file = new File(file.getPath()+type.getExtension());
    if( !checkOverwrite(file) ) return false;
    System.out.println("Saving file to "+file);
    
    EdbCursor.setWaitCursor(this);

    // 実行
    boolean st = false;
    try {
      PrintStream ps = EdbFile.openForPrint(file);
      EdbPrint ep = EdbPrint.getInstance(edb, type.getStyle(), type.getDML(), ps);
      ep.printStart("EID="+obj.getEID());
      ep.listingStart(type.getMode());
      ep.print(obj);
      ep.listingEnd();
      ep.printEnd();
      ps.close();
      st = true;
      // After a successful write the new file is opened for viewing; st is already true at this
      // point.
      EdbFile.open(file);
    } catch(FileNotFoundException ex) {
      edb.traceAlert(ex);
    } catch(SecurityException ex) {
      edb.traceAlert(ex);
    } catch(UnsupportedEncodingException ex) {
      edb.traceAlert(ex);
    }
    
    EdbCursor.setNormalCursor(this);

    if( st ) EdbPreferences.putWarehouseDirectory(file);
    return st;
  }
  
  /**
   * ca に指定されたカタログ（オブジェクトの集合）を別スレッドで保存します．
   * @param ca カタログ
   * @return 保存を開始したら true を返します．
   */
  boolean saveObject(EdbCatalogue ca, boolean as) {
    // ユーザにファイル名を尋ねる
    File file = new File("catalogue"+saveDataTypes[0].getExtension()); // 既定名
    JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
    chooser.setSelectedFile(file);
    TypeSelector ts = new TypeSelector(chooser, saveDataTypes);
    chooser.setAccessory(ts.panel);
    int result = chooser.showSaveDialog(this);
    // The type is read before the cancel check; on cancel it is simply unused.
    TypeDefinition type = ts.getSelectedType();
    if( result == JFileChooser.CANCEL_OPTION ) return false;
    file = chooser.getSelectedFile();
    if( file.getName().lastIndexOf('.') < 0 ) file = new File(file.getPath()+type.getExtension());
    if( !checkOverwrite(file) ) return false;
    
    // Writing runs on a new thread, so true means only that it started; the dialog and overwrite
    // check stay on the calling thread.
    new Thread(new saveOrOutputObjects(this, file, ca, type)).start();
    return true;
  }

  /**
   * ca に指定されたカタログ（オブジェクトの集合）を outputDataTypes で指定される型で別スレッドで出力します．
   * @param ca カタログ
   * @return 出力を開始したら true を返します．
   */
  boolean outputObject(EdbCatalogue ca, boolean as) {
    // ユーザにファイル名を尋ねる
    File file = new File("catalogue"+outputDataTypes[0].getExtension()); // 既定名
    JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
    chooser.setSelectedFile(file);
    TypeSelector ts = new TypeSelector(chooser, outputDataTypes);
    chooser.setAccessory(ts.panel);
    int result = chooser.showSaveDialog(this);
    TypeDefinition type = ts.getSelectedType();
    if( result == JFileChooser.CANCEL_OPTION ) return false;
    file = chooser.getSelectedFile();
    if( file.getName().lastIndexOf('.') < 0 ) file = new File(file.getPath()+type.getExtension());
    if( !checkOverwrite(file) ) return false;
    
    // Uses the same worker as saveObject, which opens the written file once it finishes.
    new Thread(new saveOrOutputObjects(this, file, ca, type)).start();
    return true;
  }
  
  // 下記の内部インタフェースは，サブクラスで実装されたメニューに対して機能を実装する
  
  /** new を利用可能にするなら true を返します． **/
  abstract boolean browserActionEnabledNew();

  /** open を利用可能にするなら true を返します． **/
  abstract boolean browserActionEnabledOpen();

  /** close を利用可能にするなら true を返します． **/
  abstract boolean browserActionEnabledClose();

  /** save を利用可能にするなら true を返します． **/
  abstract boolean browserActionEnabledSave();

  /** saveAs を利用可能にするなら true を返します． **/
  abstract boolean browserActionEnabledSaveAs();

  /** output を利用可能にするなら true を返します． **/
  abstract boolean browserActionEnabledOutput();

  /** new 実行 **/
  abstract void browserActionPerformNew();
  
  /** open 実行 **/
  abstract void browserActionPerformOpen();
  
  /** close 実行 **/
  abstract void browserActionPerformClose();

  /** save 実行 **/
  abstract void browserActionPerformSave();

  /** saveAs 実行 **/
  abstract void browserActionPerformSaveAs();

  /** output 実行 **/
  abstract void browserActionPerformOutput();

  /**
   * 以下は専用スレッド
   **/
  private class saveOrOutputObjects implements Runnable {
    /**
     * The browser frame, used for the wait cursor and as owner of the progress dialog.
     */
    JFrame frame;
    File file;
    EdbCatalogue catalogue;
    TypeDefinition type;
    saveOrOutputObjects(JFrame frame, File file, EdbCatalogue catalogue, TypeDefinition type) {
      this.frame = frame;
      this.file = file;
      this.catalogue = catalogue;
      this.type = type;
    }
    public void run () {
      // Runs on its own thread, not the Swing event thread.
      EdbCursor.setWaitCursor(frame);
      
      // 実行
      boolean st = false;
      // The progress bar ranges over the catalogue's entry count.
      EdbProgress pb = new EdbProgress(frame, "保存の進行状況", catalogue.size());

      // Prefetch distance: entries this many positions ahead are loaded as phantoms while earlier
      // ones are printed.
      final int REVOLVER = 2048;
      PrintStream ps=null;
      try {
        // An open failure is printed to standard error and leaves ps null, which skips all
        // writing; the dialog is still disposed and the cursor restored.
        ps = EdbFile.openForPrint(file);
      } catch(Exception ex) { System.err.println(ex); }
      if( ps != null ) {
        EdbPrint ep = EdbPrint.getInstance(edb, type.getStyle(), type.getDML(), ps);
        ep.printStart("Catalogue");
        ep.listingStart(type.getMode());
      
        // 先頭 REVOLVER 件を先読みしておく
        int size = catalogue.size();
        // Fetches phantoms for entries 0 to min(size, 2048)-1 that the catalogue does not already
        // hold as EdbObject and whose EID is valid.
        for(int i=0; i<size; i++) {
          if( i < REVOLVER ) {
            int eid = catalogue.getEID(i);
            if( !(catalogue.lookup(eid) instanceof EdbObject) && EDB.EIDisValid(eid) ) {
              edb.getPhantom(eid);
            }
          }
        }
      
        // REVOLVER 件先を先読みしながら出力する
        for(int i=0; i<size; i++) {
          // Shows how many entries are done before printing entry i.
          pb.setValue(i);
          // While printing entry i, entry i+2048 is prefetched; with 5000 entries, i=0 fetches
          // index 2048 and from i=2952 on nothing more is fetched.
          if( i + REVOLVER< size ) {
            int eid = catalogue.getEID(i + REVOLVER);
            if( !(catalogue.lookup(eid) instanceof EdbObject) && EDB.EIDisValid(eid) ) edb.getPhantom(eid);
          }
          int eid = catalogue.getEID(i);
          EdbObject obj = null;
          Object o = catalogue.lookup(eid);
          // Objects held in the catalogue print directly; other entries are fetched by EID when
          // valid, and invalid ones are skipped.
          if( o != null && o instanceof EdbObject ) {
            obj = (EdbObject)o;
          } else {
            if( EDB.EIDisValid(eid) ) obj = edb.getObject(eid);
          }
          if( obj != null ) ep.print(obj);
        }
        ep.listingEnd();
        ep.printEnd();
        ps.close();
        st = true;
        // Both save and output reach this line, so the written file is opened after either.
        EdbFile.open(file);
      }
      pb.dispose();
    
      EdbCursor.setNormalCursor(frame);

      // The directory is remembered only when the whole catalogue was written.
      if( st ) EdbPreferences.putWarehouseDirectory(file);
    }
  }

  /**
   * 「ファイル」メニューを構築します．
   * @param pre 標準項目の前に配置する項目，または null
   * @param post 標準項目の後に配置する項目, または null
   * @return 作成したファイルメニューを返します．
   */
  EdbMenu makeMainMenu(String title, JMenuItem[] pre, JMenuItem[] post) {
    // The platform's menu shortcut modifier, combined with N, O, W and S below.
    int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    EdbMenu mm = new EdbMenu(title);
    mm.setFont(EdbGUI.MENUBAR_FONT);
    if( pre != null ) {
      for(int i=0; i<pre.length; i++) {
        // A null entry becomes a separator, and one more separator closes the pre group.
        if( pre[i]!= null ) mm.add(pre[i]);
        else mm.addSeparator();
      }
      mm.addSeparator();
    }
    mm.add(new EdbMenu.Item("EIDを指定して情報閲覧", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          int eid = askEID();
          // Invalid input, including 0 from a cancelled dialog, is ignored without a message.
          if( EDB.EIDisValid(eid) ) openBrowser(edb, eid);
        }
      }, true));
    mm.add(new EdbMenu.Item("新規情報", KeyStroke.getKeyStroke(KeyEvent.VK_N, shortcutKeyMask), new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  browserActionPerformNew();
	}
      }, browserActionEnabledNew()));
    mm.add(new EdbMenu.Item("新規カタログ", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Opens a catalogue browser on a new, empty catalogue.
          EdbCatalogueBrowser.openCatalogueBrowser(edb, new EdbCatalogue(edb));
        }
      }, true));
    mm.add(new EdbMenu.Item("開く", KeyStroke.getKeyStroke(KeyEvent.VK_O, shortcutKeyMask), new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  browserActionPerformOpen();
	}
      }, browserActionEnabledOpen()));
    mm.add(new EdbMenu.Item("カタログを開く", new ActionListener() {
	public void actionPerformed(ActionEvent e) {
          // Nothing opens when loading is cancelled or fails.
          EdbCatalogue ca = loadObject();
          if( ca != null ) {
            EdbCatalogueBrowser.openCatalogueBrowser(edb, ca);
          }
	}
      }, true));
    mm.add(new EdbMenu.Item("閉じる", KeyStroke.getKeyStroke(KeyEvent.VK_W, shortcutKeyMask), new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  browserActionPerformClose();
	}
      }, browserActionEnabledClose()));
    mm.add(new EdbMenu.Item("保存", KeyStroke.getKeyStroke(KeyEvent.VK_S, shortcutKeyMask), new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  browserActionPerformSave();
	}
      }, browserActionEnabledSave()));
    mm.add(new EdbMenu.Item("名前をつけて保存...", new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  browserActionPerformSaveAs();
	}
      }, browserActionEnabledSaveAs()));
    mm.add(new EdbMenu.Item("出力...", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          browserActionPerformOutput();
        }
      }, browserActionEnabledOutput()));
    mm.addSeparator();
    mm.add(new EdbMenu.Item("再描画", new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  // Passes true for newEnv.
	  browserRedraw(true);
	}
      }, true));
    if( post != null ) {
      // The post group follows a separator, and its null entries become separators too.
      mm.addSeparator();
      for(int i=0; i<post.length; i++) {
        if( post[i]!= null ) mm.add(post[i]);
        else mm.addSeparator();
      }
    }
    return mm;
  }

  /**
   * 「ファイル」メニューを構築します．
   */
  EdbMenu makeMainMenu(String title) { return makeMainMenu(title, null, null); }

  /**
   * 前置きメニュー項目つきの「ファイル」メニューを構築します．
   */
  EdbMenu makeMainMenu(String title, JMenuItem[] pre) { return makeMainMenu(title, pre, null); }


  public void edbWindowRedraw() {
    // Refreshes the menu bar's staff colouring, then revalidates the layout.
    userStateChanged();
    validate();
  }

  /**
   * 利用者の状態（職員モード）をメニューバーに反映します．
   */
  void userStateChanged() {
    JMenuBar mm = getJMenuBar();
    // Staff users get STAFF_COLOR; otherwise the background is reset to null. A frame without a
    // menu bar is left alone.
    if( mm != null ) mm.setBackground(edb.isStaff() ? EdbGUI.STAFF_COLOR : null);
  }
}
