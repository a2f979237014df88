/*
 * Builds the Swing menus and items of the EDB desktop client: a table menu, person and relation
 * menus, window, help and edit menus, permission checkboxes and popup selectors for choosing an
 * EID. Several menus fill themselves in menuSelected, either once behind a created flag or afresh
 * on every opening, so their database queries run only when a menu is opened. Items open table,
 * catalogue or web browsers through the EDB connection, or pass a chosen EID to an EdbEIDListener.
 * A static window list, newest first, feeds the window menu and the bulk redraw and close calls.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCandidateCondition;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPermission;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbText;

/**
 * EDBユーティリティ用スイング補助クラス群
 */
public class EdbMenu {
  // １つのメニューで表示できる最大項目数
  private static final int MENU_MAX_ITEMS=EdbGUI.getScreenHeight()/24;

  // メニュー項目の文字数の最大値
  private static final int MENU_CAPTION_LENGHT=64;

  // ショートカットキーストローク作成
  public static KeyStroke getShortcutKeyStroke(int keyCode){ return KeyStroke.getKeyStroke(keyCode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()); }

  /**
   * テーブルメニュー<BR>
   * データベーステーブルのメニューとそのサブメニューを構成するクラス．<BR>
   * ※サブメニューはメニューが初めに選択された時点で作成される．
   */
  static public class TableMenu extends JMenu implements MenuListener{
    /**
     * Connection used both to read the table catalogues and to open the browsers started from the
     * items.
     */
    EDB edb;
    /**
     * Set once the submenu has been built, so reopening the menu neither queries the database
     * again nor appends the items a second time; the contents then stay fixed for the menu's
     * lifetime.
     */
    boolean created=false;
    public TableMenu(EDB edb){
      super("\u30c6\u30fc\u30d6\u30eb");
      this.edb=edb;
      setFont(EdbGUI.MENUBAR_FONT);
      // The menu listens to itself, so its first menuSelected call triggers construction.
      addMenuListener(this);
    }

    /** メニューが初めに選択された際に実行されるメニュー生成ルーチン */
    public void menuSelected(MenuEvent e){
      if(created) return;
      // cm is the menu currently being filled; it moves down into a new overflow submenu whenever
      // the current one is full.
      JMenu cm=this;
      cm.add(new Item("\u6700\u8fd1\u306e\u767b\u9332\u60c5\u5831...",new ActionListener(){
        public void actionPerformed(ActionEvent e){
          // All arguments are taken as doubles: the value starts at 1 day and ranges from 0.5 to
          // 30 in steps of 1.
          SpinnerNumberModel model=new SpinnerNumberModel(1,0.5,30,1);
          int result;
          JSpinner daySpinner;
          if((result=JOptionPane.showOptionDialog(null, new Object[]{"\u671f\u9593(\u65e5\u6570)\u3092\u5165\u529b",daySpinner=new JSpinner(model)}, "Fresh Information", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null))==JOptionPane.OK_OPTION){
	    // commitEdit pushes any typed text into the model; on a parse error the exception is
	    // dropped and the model keeps its last valid value.
	    try{ daySpinner.commitEdit(); }catch(ParseException ex){}
	    double days=model.getNumber().doubleValue();
	    // Days are converted to seconds. For 1.5 days this passes 1.5*86400 = 129600, and the
	    // 30-day maximum gives 2592000, well inside int range.
	    if(days>0){ EdbCatalogueBrowser.openFreshBrowser(edb,(int)(days*24*60*60)); }
	  }
        }
      },true));
      cm.add(new Item("\u5168\u30c6\u30fc\u30d6\u30eb\u4e00\u89a7...",new ActionListener(){
        public void actionPerformed(ActionEvent e){ EdbTableCatalogueBrowser.open(edb); }
      },true));

      EdbCatalogue ca_reg=edb.getRegularTables();
      EdbCatalogue ca_aux=edb.getAuxiliaryTables();
      // num counts only the table items placed in the current menu, not the two fixed items added
      // above.
      int num=0;
      for(int i=0;i<ca_reg.size();i++,num++){
        // MENU_MAX_ITEMS is the screen height divided by 24, e.g. 45 on a 1080-pixel screen. Once
        // that many tables are in cm, a further submenu is appended as cm's last item and filling
        // continues there. With 100 tables the top menu gets 45, the first overflow submenu 45 and
        // a nested one the last 10.
        if(num>=MENU_MAX_ITEMS){
          JMenu m; cm.add(m=new JMenu("(\u305d\u306e\u4ed6...)")); 
	  m.setFont(EdbGUI.MENU_FONT); cm=m; num=0;
	}
        cm.add(new ItemTable(edb,ca_reg.getEID(i)));
      }
      // The auxiliary-table submenu is appended to cm as it stands after the loop, so when the
      // regular tables overflowed, it sits at the end of the deepest overflow submenu rather than
      // at the top level.
      JMenu m=new JMenu("\u88dc\u52a9\u30c6\u30fc\u30d6\u30eb"); m.setFont(EdbGUI.MENUBAR_FONT); cm.add(m); cm=m;
      // Counting restarts because the auxiliary tables fill a fresh submenu with its own limit.
      num=0;
      for(int i=0;i<ca_aux.size();i++,num++){
        if(num>=MENU_MAX_ITEMS){
          cm.add(m=new JMenu("(\u305d\u306e\u4ed6...)")); 
	  m.setFont(EdbGUI.MENU_FONT); cm=m; num=0;
	}
        cm.add(new ItemTable(edb,ca_aux.getEID(i)));
      }
      created=true;
    }
    public void menuDeselected(MenuEvent e){}
    public void menuCanceled(MenuEvent e){}
  }
	
  /**
   * Menu for one person's EID, titled with its caption, holding items to browse the record in the
   * client or on the web and a submenu of its relations.
   */
  static public class PersonMenu extends JMenu{
    EDB edb; int myEID;
    public PersonMenu(EDB ec,int eid){
      // The caption is computed once here and serves both as the menu text and inside the item
      // labels below.
      String cap=ec.makeCaption(eid);
      setText(cap);
      setFont(EdbGUI.MENUBAR_FONT);

      edb=ec;
      myEID=eid;

      add(new Item("\u300c"+cap+"\u300d\u3092\u95b2\u89a7",new ActionListener(){
        public void actionPerformed(ActionEvent e){
          (new Thread(new Runnable(){
	    public void run(){ EdbBrowser.openBrowser(edb,myEID); }
          })).start();
        }
      },EDB.EIDisValid(myEID)));

      add(new Item("\u300c"+cap+"\u300d\u3092Web\u95b2\u89a7",new ActionListener(){
        public void actionPerformed(ActionEvent e){ EdbBrowser.openWebBrowser(edb,myEID); }
      },EDB.EIDisValid(myEID)));

      add(new RelationalMenu(edb,"\u300c"+cap+"\u300d\u306e\u95a2\u9023\u60c5\u5831",myEID,true));
    }
  }
	
  /**
   * リレーショナルメニュー<BR>
   * あるEIDについて，保持しているリレーションを列挙して示す．
   */
  static public class RelationalMenu extends JMenu implements MenuListener{
    EDB edb;
    /**
     * Kept so the catalogue items can title their browsers with this text plus a per-relation
     * suffix.
     */
    String myTitle;
    boolean created=false;
    int myEID;

    /**
     * b sets the initial enabled state; the two-argument constructor passes true.
     */
    public RelationalMenu(EDB ec,String title,int eid,boolean b){
      super(title);
      setFont(EdbGUI.MENUBAR_FONT);
      myTitle=title;
      edb=ec;
      myEID=eid;
      setEnabled(b);
      addMenuListener(this);
    }
    public RelationalMenu(EDB ec,int eid){ this(ec,"\u95a2\u9023\u60c5\u5831",eid,true); }
    /**
     * On first opening, four count queries run for myEID, one per relation kind. Each result row
     * pairs a table EID with the number of matching records in that table. A kind with rows
     * becomes a submenu holding one ItemTable per table and a final catalogue item over all of
     * them; a kind without rows becomes a single disabled item.
     */
    public void menuSelected(MenuEvent e){
      if(created) return;
      List trList=edb.egTRCount(myEID).toList();
      List toList=edb.egTOCount(myEID).toList();
      List tpList=edb.egTPCount(myEID).toList();
      List tmList=edb.egTMCount(myEID).toList();
      if(trList.size()>0){
        JMenu sm=new JMenu("\u53c2\u7167\u3057\u3066\u3044\u308b\u60c5\u5831");
	sm.setFont(EdbGUI.MENU_FONT);
	int allnum=0;
	EdbCatalogue ca_tables=new EdbCatalogue();
	for(Iterator iter=trList.iterator();iter.hasNext();){
	  EdbGate.ResEETX res=(EdbGate.ResEETX)iter.next();
	  // For example, rows with 3 and 0 records give items labelled with (3) and with no suffix,
	  // allnum becomes 3, and only the first table goes into ca_tables.
	  int num=res.getContentAsInt();
	  // The mode string passed to ItemTable and ItemCatalogue selects the relation kind. The four
	  // blocks differ only in their query, their labels and this string: REF, OWN, PERM or MAP.
	  sm.add(new ItemTable(edb,res.getEID(),"REF",myEID,num));
	  allnum+=num;
	  // Tables with zero matches are left out of the catalogue, so the combined search on click
	  // skips them.
	  if(num>0) ca_tables.add(res.getEID());
	}
	sm.add(new ItemCatalogue(edb,"\u5168\u60c5\u5831\u306e\u30ab\u30bf\u30ed\u30b0...",myTitle+"(\u53c2\u7167)",ca_tables,"REF",myEID,allnum));
	add(sm);
      }else add(new Item("\u53c2\u7167\u3057\u3066\u3044\u308b\u60c5\u5831(\u306a\u3057)",false));
      if(toList.size()>0){
        JMenu sm=new JMenu("\u6240\u6709\u3057\u3066\u3044\u308b\u60c5\u5831");
	sm.setFont(EdbGUI.MENU_FONT);
	int allnum=0;
	EdbCatalogue ca_tables=new EdbCatalogue();
	for(Iterator iter=toList.iterator();iter.hasNext();){
	  EdbGate.ResEETX res=(EdbGate.ResEETX)iter.next();
	  int num=res.getContentAsInt();
	  sm.add(new ItemTable(edb,res.getEID(),"OWN",myEID,num));
	  allnum+=num;
	  if(num>0) ca_tables.add(res.getEID());
	}
	sm.add(new ItemCatalogue(edb,"\u5168\u60c5\u5831\u306e\u30ab\u30bf\u30ed\u30b0...",myTitle+"(\u6240\u6709)",ca_tables,"OWN",myEID,allnum));
	add(sm);
      }else add(new Item("\u6240\u6709\u3057\u3066\u3044\u308b\u60c5\u5831(\u306a\u3057)",false));
      if(tpList.size()>0){
        JMenu sm=new JMenu("\u6a29\u9650\u3092\u3082\u3064\u60c5\u5831");
	sm.setFont(EdbGUI.MENU_FONT);
	int allnum=0;
	EdbCatalogue ca_tables=new EdbCatalogue();
	for(Iterator iter=tpList.iterator();iter.hasNext();){
	  EdbGate.ResEETX res=(EdbGate.ResEETX)iter.next();
	  int num=res.getContentAsInt();
	  sm.add(new ItemTable(edb,res.getEID(),"PERM",myEID,num));
	  allnum+=num;
	  if(num>0) ca_tables.add(res.getEID());
	}
	sm.add(new ItemCatalogue(edb,"\u5168\u60c5\u5831\u306e\u30ab\u30bf\u30ed\u30b0...",myTitle+"(\u6a29\u9650)",ca_tables,"PERM",myEID,allnum));
	add(sm);
      }else add(new Item("\u6a29\u9650\u3092\u3082\u3064\u60c5\u5831(\u306a\u3057)",false));
      if(tmList.size()>0){
        JMenu sm=new JMenu("\u30de\u30c3\u30d7\u3057\u3066\u3044\u308b\u60c5\u5831");
	sm.setFont(EdbGUI.MENU_FONT);
	int allnum=0;
	EdbCatalogue ca_tables=new EdbCatalogue();
	for(Iterator iter=tmList.iterator();iter.hasNext();){
	  EdbGate.ResEETX res=(EdbGate.ResEETX)iter.next();
	  int num=res.getContentAsInt();
	  sm.add(new ItemTable(edb,res.getEID(),"MAP",myEID,num));
	  allnum+=num;
	  if(num>0) ca_tables.add(res.getEID());
	}
	sm.add(new ItemCatalogue(edb,"\u5168\u60c5\u5831\u306e\u30ab\u30bf\u30ed\u30b0...",myTitle+"(\u30de\u30c3\u30d7)",ca_tables,"MAP",myEID,allnum));
	add(sm);
      }else add(new Item("\u30de\u30c3\u30d7\u3057\u3066\u3044\u308b\u60c5\u5831(\u306a\u3057)",false));
      // Prevents a second opening from appending the four entries again.
      created=true;
    }
    public void menuDeselected(MenuEvent e){}
    public void menuCanceled(MenuEvent e){}
  }

  /**
   * Menu item for one table EID. Clicking opens a table browser filtered to the records related to
   * eoi in the given mode when both are set, or the whole table otherwise.
   */
  public static class ItemTable extends JMenuItem implements ActionListener,EdbPhantomListener{
    EDB edb; int myEID; String mode;
    /**
     * eoi is the EID the relation is about and count the number shown in parentheses. With the
     * two-argument constructor both stay 0 and mode stays null.
     */
    int eoi,count;
    ItemTable(EDB ec,int eid){
      myEID=eid;
      edb=ec;
      // Passing this as listener lets makeCaption work with a phantom that is still loading;
      // phantomLoaded then rewrites the text.
      setText("\u3010"+edb.makeCaption(myEID,this)+"\u3011");
      setFont(EdbGUI.MENU_FONT);
      addActionListener(this);
    }
    ItemTable(EDB ec,int eid,String moi,int eoi,int c){
      myEID=eid;
      edb=ec;
      mode=moi; this.eoi=eoi; count=c;
      setText("\u3010"+edb.makeCaption(myEID,this)+"\u3011"+
        ((count==0)?(""):("("+count+")")));
      setFont(EdbGUI.MENU_FONT);
      addActionListener(this);
    }
    /**
     * When the phantom has loaded, the caption is rebuilt if the object turns out to be a table;
     * otherwise the raw EID is shown, e.g. EID=1234(7).
     */
    public void phantomLoaded(EdbPhantom p){
      EdbObject o=p.getEDB().getPhantom(myEID,this);
      if(o.isTable()){
        setText("\u3010"+edb.makeCaption(myEID,this)+"\u3011"+
          ((count==0)?(""):("("+count+")")));
      } else setText("EID="+p.getEID()+((count==0)?(""):("("+count+")")));
    }
    public void actionPerformed(ActionEvent e){
      // The table is looked up by EID on each click, and its XN drives both branches.
      String xn=edb.getTable(myEID).getXN();
      // The filtered branch builds a column condition from mode and eoi; its last argument is
      // false only for MAP.
      if(EdbText.isValid(mode)&&EDB.EIDisValid(eoi)){
        EdbTableBrowser.openTableBrowser(edb,
          new jp.ac.ixteria.edb.EdbTableCondition(edb,xn,
          EdbColumnCondition.createCondition(edb,mode,new EdbEID(eoi),!mode.equals("MAP"))),mode,eoi); // ColumnCondition定義
      } else EdbTableBrowser.openTableBrowser(edb,xn); // カタログ
    }
  }
  /**
   * Menu item that collects, across the tables in ca_tables, the records related to eoi in the
   * given mode, and opens them together in one catalogue browser.
   */
  public static class ItemCatalogue extends JMenuItem implements ActionListener{
    EDB edb; String title; EdbCatalogue ca_tables; String mode;
    int eoi,count;
    ItemCatalogue(EDB ec,String cap,String tit,EdbCatalogue ca,String moi,int eoi,int c){
      edb=ec;
      title=tit; ca_tables=ca; mode=moi; this.eoi=eoi; count=c;
      setText(cap+((count==0)?(""):("("+count+")")));
      setFont(EdbGUI.MENU_FONT);
      addActionListener(this);
    }
    public void actionPerformed(ActionEvent e){
      // The query runs on click rather than at construction, so it reflects the data at that
      // moment.
      EdbCatalogue ca=new EdbCatalogue();
      int num=ca_tables.size();
      for(int i=0;i<num;i++){
        EdbTable ti=edb.getTable(ca_tables.getEID(i));
        // Tables that getTable no longer resolves are skipped.
        if(ti!=null){
          String xn=ti.getXN();
          EdbCatalogue ca0;
          // One query per table: for xn T, mode OWN and eoi 42 the text is T.{OWN=\E{42}}, while
          // MAP uses lower-case \e instead.
          if(mode.equals("MAP")) ca0=edb.egLook(xn+".{"+mode+"=\\e{"+eoi+"}}");
          else ca0=edb.egLook(xn+".{"+mode+"=\\E{"+eoi+"}}");
          int siz=ca0.size();
          // Results of all tables are appended, in table order, into one catalogue.
          for(int n=0;n<siz;n++) ca.add(ca0.getEID(n));
        }
      }
      // Nothing opens when no table yields a record.
      if(ca.size()>0) EdbCatalogueBrowser.openCatalogueBrowser(edb,title,ca);
    }
  }
	
  /**
   * Shared by all EDB windows in the process; index 0 holds the most recently added window.
   */
  private static Vector windowList=new Vector();
  /**
   * Removing first means that re-adding a window moves it to the front instead of listing it
   * twice.
   */
  public static void addWindow(EdbWindow w){ windowList.remove(w); windowList.add(0,w); }
  public static void removeWindow(EdbWindow w){ windowList.remove(w); }
  public static void redrawWindows(){
      @SuppressWarnings("unchecked")
      Vector<Object> wl=(Vector<Object>)(windowList.clone());
      for(Object o:wl) ((EdbWindow)o).redrawEdbWindow();
  }
  /**
   * Asks the windows to close, newest first, passing force through, and stops at the first one
   * that refuses. Windows before it stay closed and the result is false; the result is true only
   * when every window agreed.
   */
  public static boolean closeWindows(boolean force){
      @SuppressWarnings("unchecked")
      Vector<Object> wl=(Vector<Object>)(windowList.clone());
    boolean all=true;
    for(Object o:wl){
      EdbWindow w=(EdbWindow)o;
      if(!w.closeEdbWindow(force)){ all=false; break; }
    }
    return all;
  }

  /**
   * 開いた窓のリストメニュー<BR>
   * 現在開いているウィンドウのリストを構成する．
   */
  static public class ItemWindow extends JMenuItem implements ActionListener{
    EdbWindow win;
    /**
     * The title is read once, when the item is made; WindowMenu rebuilds its items on each
     * opening, so the titles shown are current.
     */
    ItemWindow(EdbWindow w){ setText(w.getEdbWindowTitle()); setFont(EdbGUI.MENU_FONT); win=w; addActionListener(this); }
    /**
     * Brings the chosen window forward by making it visible again.
     */
    public void actionPerformed(ActionEvent e){ win.setEdbWindowVisible(true); }
  }
	
  /**
   * ウィンドウメニュー<BR>
   * ウィンドウのメニューとそのサブメニューを構成するクラス．<BR>
   * ※サブメニューはメニューが選択されるたびに作り直される．
   */
  static public class WindowMenu extends JMenu implements MenuListener{
    EDB edb;
    public WindowMenu(EDB edb){
      super("\u30a6\u30a3\u30f3\u30c9\u30a6"); this.edb=edb; setFont(EdbGUI.MENUBAR_FONT);
      addMenuListener(this);
    }
	
    /** メニューが選択された際に実行されるメニュー生成ルーチン */
    public void menuSelected(MenuEvent e){
      // Rebuilt on every opening, so the list matches windowList at that moment, newest window
      // first.
      removeAll();
      @SuppressWarnings("unchecked")
      Vector<Object> wl=(Vector<Object>)(windowList.clone());
      for(Object o:wl) add(new ItemWindow((EdbWindow)o));
    }
	
    public void menuDeselected(MenuEvent e){}
    public void menuCanceled(MenuEvent e){}
  }
	
  /**
   * ヘルプメニュー<BR>
   * ヘルプのメニューとそのサブメニューを構成するクラス．
   */
  static public class HelpMenu extends JMenu implements MenuListener{
    EDB edb;
    Action actions[];
    /**
     * act is kept as given and read again on every opening.
     */
    public HelpMenu(EDB ec,Action act[]){
      super("\u30d8\u30eb\u30d7");
      edb=ec;
      actions=act;
      setFont(EdbGUI.MENUBAR_FONT);
      addMenuListener(this);
    }
    /**
     * Convenience form for a single extra help action.
     */
    public HelpMenu(EDB ec,Action act){ this(ec,new Action[]{act}); }
	
    /** メニューが選択された際に実行されるメニュー生成ルーチン */
    public void menuSelected(MenuEvent e){
      // Cleared and refilled on every opening. The fixed help-viewer item always comes first,
      // followed by the caller's actions.
      removeAll();

      add(new Item(new EdbHelpViewer.Action(edb,"EDB/Java","http://help.example/dist/EDB/Java/doc/index.html")));
      // Null entries in actions become separators, so callers can group their help items.
      for(int i=0;i<actions.length;i++){ if(actions[i]!=null) add(new Item(actions[i])); else addSeparator(); }
    }

    public void menuDeselected(MenuEvent e){}
    public void menuCanceled(MenuEvent e){}
  }

  /**
   * メニュー項目<BR>
   * メニュー項目の統一フォントのためのクラス
   */
  static public class Item extends JMenuItem{
    /**
     * Each constructor applies MENU_FONT, so all items share one font. The variants add an enabled
     * state, an accelerator, an ActionListener or an Action.
     */
    public Item(String s){ super(s); setFont(EdbGUI.MENU_FONT); }
    public Item(String s,boolean active){ super(s); setFont(EdbGUI.MENU_FONT); setEnabled(active);}
    public Item(String s,KeyStroke ks,boolean active){ this(s,active); setAccelerator(ks); }
    public Item(Action act){ super(act); setFont(EdbGUI.MENU_FONT); }
    public Item(Action act,boolean active){ super(act); setFont(EdbGUI.MENU_FONT); setEnabled(active);}
    public Item(String s,ActionListener lis,boolean active){
      super(s); setFont(EdbGUI.MENU_FONT); setEnabled(active); addActionListener(lis);
    }
    /**
     * Items given only a listener are enabled.
     */
    public Item(String s,ActionListener lis){ this(s,lis,true); }
    public Item(String s,KeyStroke ks,ActionListener lis,boolean active){ this(s,lis,active); setAccelerator(ks); }
  }
	
  /**
   * 情報選択メニュー<BR>
   * 情報の選択メニュー項目のクラス
   */
  static public class ItemEID extends JMenuItem implements ActionListener,EdbPhantomListener{
    int myEID;
    EdbEIDListener listener;
    /**
     * Enabled at the start only when there is no listener. With a listener, the state comes from
     * acceptableEID once the caption is known, so an item whose phantom is still loading stays
     * disabled until phantomLoaded runs.
     */
    ItemEID(EDB edb,int eid,EdbEIDListener lis){
      myEID=eid; listener=lis;
      setEnabled(listener==null);
      // A phantom that has not loaded yet shows a placeholder; registering this as listener brings
      // phantomLoaded back later to fill in the caption.
      if(edb.getPhantom(myEID,this).isPhantom()) setText("(loading...)");
      else setCaption(edb);
	    setFont(EdbGUI.MENU_FONT);
      addActionListener(this);
    }
    private void setCaption(EDB edb){
      EdbCaption cap=edb.getCaption(myEID,3,this);
      String s=cap.toString();
      // A caption longer than 64 characters is cut, so a 70-character caption becomes its first 64
      // characters followed by "...".
      if(s.length()>MENU_CAPTION_LENGHT) s=s.substring(0,MENU_CAPTION_LENGHT)+"...";
      if(!EdbText.isValid(s)) s="(no caption)";
	    setText(s);
      if(listener!=null) setEnabled(listener.acceptableEID(myEID));
    }
    public void phantomLoaded(EdbPhantom p){ setCaption(p.getEDB()); }
    /**
     * Clicking only reports the EID to the listener; with no listener, the item is enabled but
     * does nothing.
     */
    public void actionPerformed(ActionEvent e){ if(listener!=null) listener.eidListenerSetEID(myEID); }
  }
	
  /**
   * 公開度選択メニュー項目
   */
  static public class PermissionItem extends JCheckBoxMenuItem{
    /**
     * The permission level this item stands for, returned by getValue so a shared ActionListener
     * can tell which item fired.
     */
    int permission;
    PermissionItem(int value,boolean last,boolean st){
      super(EdbPermission.getString(value,last));
      setFont(EdbGUI.MENU_FONT);
      setState(st);
      permission=value;
    }
    public int getValue(){ return permission; }
  }
  /**
   * Builds a submenu with one checkbox for each permission level from 0 to 5, checking the one
   * equal to cvalue, so a cvalue outside that range checks none. last is forwarded to
   * EdbPermission.getString for the labels, and every item reports to al.
   */
  public static JMenu createPermissionSelector(int cvalue,boolean last,ActionListener al){
    JMenu m;
    int i;
    m=new JMenu("\u516c\u958b\u7bc4\u56f2");
    m.setFont(EdbGUI.MENU_FONT);
    for(i=0;i<6;i++){
      PermissionItem mi;
      m.add(mi=new PermissionItem(i,last,i==cvalue));
      mi.addActionListener(al);
    }
    return m;
  }
  /**
   * Adds the same six items directly to the given popup menu instead of wrapping them in a new
   * submenu.
   */
  public static void createPermissionSelector(JPopupMenu m,int cvalue,boolean last,ActionListener al){
    int i;
    for(i=0;i<6;i++){
      PermissionItem mi;
      m.add(mi=new PermissionItem(i,last,i==cvalue));
      mi.addActionListener(al);
    }
  }

  /**
   * EIDサブメニューの構成，フットプリントの消去など<BR>
   * フットプリントリストメニューの消去項目のクラス
   */
  private static class FootprintRemover implements ActionListener{
    /**
     * Selects which stored footprint list gets cleared.
     */
    String xn;
    FootprintRemover(String x){ xn=x; }
    public void actionPerformed(ActionEvent ae){ EdbPreferences.removeFootprints(xn); }
  }	

  /**
   * 情報選択メニューの構成用インタフェース<BR>
   * EIDリストからの情報選択サブメニューを作成．<BR>
   */
  private static JMenu makeEIDSelector(EDB edb,String cap,EdbCatalogue ca,EdbEIDListener lis){
    // Adds one ItemEID per catalogue entry, in catalogue order, each reporting to lis. No size
    // limit is applied here, so callers bound the catalogue.
    int i,size=ca.size();
    JMenu sm=new JMenu(cap);
    sm.setFont(EdbGUI.MENU_FONT);
    for(i=0;i<size;i++) sm.add(new EdbMenu.ItemEID(edb,ca.getEID(i),lis));
    return sm;
  }

  /**
   * 情報選択メニューの構成用インタフェース<BR>
   * 過去の選択結果からの情報選択サブメニューを作成．<BR><BR>
   */
  private static JMenu makeEIDSelector(EDB edb,String cap,String xn,int nreq,EdbEIDListener lis){
    // Loads the stored footprints for xn, requesting nreq of them, and attaches edb to the
    // catalogue before the items look up captions.
    EdbCatalogue ca=EdbPreferences.getFootprints(xn,nreq);
    ca.setEDB(edb);
    JMenu sm=makeEIDSelector(edb,cap,ca,lis);
    // The clear item is added only when there is something to clear. It removes the stored list
    // for xn, not the items already placed in this menu.
    if(ca.size()>0) sm.add(new EdbMenu.Item("---[\u4ee5\u4e0a\u306e\u30ea\u30b9\u30c8\u3092\u6d88\u53bb]---",new EdbMenu.FootprintRemover(xn)));
    return sm;
  }

  /**
   * 情報選択メニューの構成用インタフェース<BR>
   * テーブルリストからの情報選択サブメニューを作成
   */
  private static JMenu makeEIDSelector(EDB edb,EdbTable ti,int nreq,String cc,EdbEIDListener lis){
    // The table's caption labels the submenu, and its XN keys the footprint list.
    return makeEIDSelector(edb,"\u21d2\u9078\u629e:\u3010"+ti.makeCaption()+"\u3011",ti.getXN(),nreq,lis);
  }

  /**
   * テーブルリストからの情報選択メニュー項目<BR>
   * メニュー項目：テーブル内情報選択
   */
  private static Item makeTableSelector(EdbTableCondition tcon){
    // The item opens a table browser restricted by tcon through TableBrowseAction.
    Item mi=new Item("\u21d2\u30c6\u30fc\u30d6\u30eb\u3010"+tcon.getTable().makeCaption()+"\u3011\u304b\u3089\u9078\u629e...",new EdbTableBrowser.TableBrowseAction(tcon.getEDB(),"\u9078\u629e",tcon));
    mi.setToolTipText("\u30c6\u30fc\u30d6\u30eb\u30d6\u30e9\u30a6\u30b6\u306b\u8868\u793a\u3055\u308c\u305f\u60c5\u5831\u3092\u30c9\u30e9\u30c3\u30b0&\u30c9\u30ed\u30c3\u30d7\u3057\u3066\u4e0b\u3055\u3044");
    return mi;
  }

  /**
   * マップ先からの情報選択メニューの構成用インタフェース<BR>
   * マップ可能な情報のリストを構築する
   */
  public static void createMaptoSelector(JPopupMenu m,ArrayList maps,EdbDatum datum,EdbEIDListener lis){
    // Nothing is added for a null or empty map list.
    if(maps==null||maps.size()==0) return;
    
    // The footprint history for the datum's own XN comes first; when empty, it is disabled rather
    // than hidden.
    JMenu sm=makeEIDSelector(datum.getEDB(),"\u21d2\u9078\u629e:\u3014\u9805\u76ee\u5c65\u6b74\u3015",datum.getXN(),MENU_MAX_ITEMS,lis);
    m.add(sm);
    if(sm.getItemCount()<=0) sm.setEnabled(false);
    {
    // cc collects the text form of each candidate condition, while tcon receives the same
    // conditions as column conditions built from the datum's tuple.
    String cc="";
    for(Iterator iter=maps.iterator();iter.hasNext();){
      EdbMaplookup map=(EdbMaplookup)iter.next();
      EdbTable mtable=map.getMappingTable();
      if(mtable==null) continue;
      
      ArrayList cclist=map.getCandidateConditions();
      EdbTableCondition tcon=new EdbTableCondition(mtable);
      if(cclist!=null){
	for(Iterator it=cclist.iterator();it.hasNext();){
	  EdbCandidateCondition ccon=(EdbCandidateCondition)it.next();
	  cc=cc+" "+ccon.makeCondition(mtable,datum.getTuple());
	  tcon.addCondition(ccon.makeColumnCondition(mtable,datum.getTuple()));
	}
	EdbText.makeOneLine(cc);
      }

      boolean showAll=false;
      EdbCatalogue ca=null;
      // Only auxiliary tables are listed in full, and only when they have fewer than
      // MENU_MAX_ITEMS tuples. With a limit of 45, a table of 30 tuples becomes one direct
      // submenu, while one of 45 takes the fallback path. The full list does not apply tcon's
      // conditions.
      if(mtable.isAuxiliary()) ca=mtable.getAllTuples();
      if(ca!=null && ca.size()<MENU_MAX_ITEMS){
        // 可能な限り全件情報を表示
        m.add(makeEIDSelector(datum.getEDB(),"\u21d2\u9078\u629e:\u3010"+mtable.makeCaption()+"\u3011",ca,lis));
	showAll=true;
	}
      if(!showAll){
        // Fallback path: the mapping table's footprint history, disabled if empty, followed by an
        // item that opens the table browser filtered by tcon.
        JMenu sm1=makeEIDSelector(datum.getEDB(),mtable,MENU_MAX_ITEMS,cc,lis);
        if(sm1.getItemCount()==0) sm1.setEnabled(false);
        m.add(sm1);
        m.add(EdbMenu.makeTableSelector(tcon));
      }
    }
    }
  }
  /**
   * マップ先からの情報選択メニューの構成用インタフェース<BR>
   */
  public static void createMaptoSelector(JPopupMenu m,EDB edb,ArrayList maps,String xn,EdbEIDListener lis){
    // Variant without a datum. History for xn is added only when xn is valid, and each mapping
    // table gets its footprint submenu and a table-browse item.
    if(maps==null||maps.size()==0) return;
    if(EdbText.isValid(xn)){
      JMenu sm=makeEIDSelector(edb,"\u21d2\u9078\u629e:\u3014\u9805\u76ee\u5c65\u6b74\u3015",xn,MENU_MAX_ITEMS,lis);
      m.add(sm);
      if(sm.getItemCount()<=0) sm.setEnabled(false);
    }
    for(Iterator iter=maps.iterator();iter.hasNext();){
      EdbMaplookup map=(EdbMaplookup)iter.next();
      EdbTable mtable=map.getMappingTable();
      if(mtable==null) continue;
      
      // No conditions are added to this one, unlike the datum variant, so the browser is not
      // narrowed by any tuple.
      EdbTableCondition tcon=new EdbTableCondition(mtable);
      JMenu sm=makeEIDSelector(edb,mtable,MENU_MAX_ITEMS,"",lis);
      if(sm.getItemCount()==0) sm.setEnabled(false);
      m.add(sm);
      m.add(EdbMenu.makeTableSelector(tcon));
    }
  }

  /**
   * マップ先からの情報選択メニューの構成用インタフェース<BR>
   * サブテーブル部分のテーブルドロップ処理項目の付加のみを行う
   */
  public static void createMaptoSelector(JPopupMenu m,ArrayList maps,EdbDatum datum){
    // Adds only table-browse items, one per map whose makeTableCondition yields a condition for
    // the datum's tuple; maps yielding null are skipped.
    if(maps==null||maps.size()==0) return;

    for(Iterator iter=maps.iterator();iter.hasNext();){
      EdbMaplookup map=(EdbMaplookup)iter.next();
      EdbTableCondition tcon=map.makeTableCondition(datum.getTuple());
      if(tcon==null) continue;
      m.add(EdbMenu.makeTableSelector(tcon));
    }
  }

  /*** メニュー操作のインタフェース定義 ***/
  static public interface EditMenuListener{
    /**
     * Each Enabled query decides whether the matching item is enabled when the edit menu opens;
     * each Perform method runs when that item is chosen.
     */
    public boolean editActionEnabledUndo();
    public boolean editActionEnabledCut();
    public boolean editActionEnabledCopy();
    public boolean editActionEnabledPaste();
    public boolean editActionEnabledClear();
    public boolean editActionEnabledDuplicate();
    public boolean editActionEnabledSelectAll();
    public void editActionPerformUndo();
    public void editActionPerformCut();
    public void editActionPerformCopy();
    public void editActionPerformPaste();
    public void editActionPerformClear();
    public void editActionPerformDuplicate();
    public void editActionPerformSelectAll();
  }

  /** EDITメニュー */
  static public class EditMenu extends JMenu implements MenuListener{
    /**
     * Must be non-null, because every item action and menuSelected call it directly.
     */
    EditMenuListener listener;
    JMenuItem mi_Undo;
    JMenuItem mi_Cut;
    JMenuItem mi_Copy;
    JMenuItem mi_Paste;
    JMenuItem mi_Clear;
    JMenuItem mi_Duplicate;
    JMenuItem mi_SelectAll;
    public EditMenu(String title,EditMenuListener lis){ this(title,null,null,lis); }
    /**
     * pre items go above Undo and post items below Select All, each block set off by a separator;
     * null entries inside them become separators.
     */
    public EditMenu(String title,JMenuItem pre[],JMenuItem post[],EditMenuListener lis){
      super(title);
      setFont(EdbGUI.MENUBAR_FONT);

      listener=lis;
      // The platform's menu shortcut modifier, combined with Z, X, C, V, D and A for the
      // accelerators below; Clear has none.
      final int shortcutKeyMask=Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
      if(pre!=null){
        for(int i=0;i<pre.length;i++) if(pre[i]!=null) add(pre[i]); else addSeparator();
        addSeparator();
      }
      // Undo
      add(mi_Undo=new Item("Undo",KeyStroke.getKeyStroke(KeyEvent.VK_Z,shortcutKeyMask),new ActionListener(){
        public void actionPerformed(ActionEvent e){ listener.editActionPerformUndo(); }
      },false));
	      
      // Cut, Copy, Paste, Clear
      addSeparator();
      add(mi_Cut=new Item("Cut",KeyStroke.getKeyStroke(KeyEvent.VK_X,shortcutKeyMask),new ActionListener(){
        public void actionPerformed(ActionEvent e){ listener.editActionPerformCut(); }
      },false));
      add(mi_Copy=new Item("Copy",KeyStroke.getKeyStroke(KeyEvent.VK_C,shortcutKeyMask),new ActionListener(){
        public void actionPerformed(ActionEvent e){ listener.editActionPerformCopy(); }
      },false));
      add(mi_Paste=new Item("Paste",KeyStroke.getKeyStroke(KeyEvent.VK_V,shortcutKeyMask),new ActionListener(){
        public void actionPerformed(ActionEvent e){ listener.editActionPerformPaste(); }
      },false));
      add(mi_Clear=new Item("Clear",new ActionListener(){
        public void actionPerformed(ActionEvent e){ listener.editActionPerformClear(); }
      },false));
      add(mi_Duplicate=new Item("Duplicate",KeyStroke.getKeyStroke(KeyEvent.VK_D,shortcutKeyMask),new ActionListener(){
        public void actionPerformed(ActionEvent e){ listener.editActionPerformDuplicate(); }
      },false));
	      
      // Select All
      addSeparator();
      add(mi_SelectAll=new Item("Select All",KeyStroke.getKeyStroke(KeyEvent.VK_A,shortcutKeyMask),new ActionListener(){
        public void actionPerformed(ActionEvent e){ listener.editActionPerformSelectAll(); }
      },false));

	    if(post!=null){
	    	addSeparator();
        for(int i=0;i<post.length;i++) if(post[i]!=null) add(post[i]); else addSeparator();
	    }
	      
      addMenuListener(this);
    }

    /**
     * Re-queries the listener on every opening, so enabled states reflect the listener's answers
     * as of the most recent opening.
     */
    public void menuSelected(MenuEvent e){
      mi_Undo.setEnabled(listener.editActionEnabledUndo());
      mi_Cut.setEnabled(listener.editActionEnabledCut());
      mi_Copy.setEnabled(listener.editActionEnabledCopy());
      mi_Paste.setEnabled(listener.editActionEnabledPaste());
      mi_Clear.setEnabled(listener.editActionEnabledClear());
      mi_Duplicate.setEnabled(listener.editActionEnabledDuplicate());
      mi_SelectAll.setEnabled(listener.editActionEnabledSelectAll());
    }

    public void menuDeselected(MenuEvent e){}
    public void menuCanceled(MenuEvent e){}
  }
}
