/*
 * Builds the Swing menus and menu items of the EDB client. At its core is a JMenu subclass whose
 * add spills extra items into a nested overflow submenu. Nested classes build menus for tables, a
 * person, relational lookups, editing, windows and help, and static factories fill popup menus
 * with EID pickers and permission choices. Several menus register themselves as MenuListener and
 * build, rebuild or re-enable their contents in menuSelected, so EDB lookups happen when the menu
 * opens rather than at construction. Items showing captions register as EdbPhantomListener and
 * rewrite their text when phantomLoaded fires. A static list of EdbWindow objects, kept most
 * recent first, is shared by addWindow, removeWindow, redrawWindows, closeWindows and WindowMenu.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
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
import javax.swing.JSeparator;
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

public class EdbMenu extends JMenu{
	/**
	 * Gives roughly one row per 24 pixels of screen height: on a 1080-pixel screen this is 45, so
	 * add starts overflowing once 44 entries exist. It is also the footprint request size and the
	 * cut-off for listing every tuple of an auxiliary table.
	 */
	private static final int MENU_MAX_ITEMS = EdbGUI.getScreenHeight()/24;
	/**
	 * Captions in ItemEID longer than this many characters are cut to this length and given a
	 * trailing ellipsis.
	 */
	private static final int MENU_CAPTION_LENGHT = 64;
	
	public EdbMenu(String s, Font f){
		super(s);
		setFont(f);
	}
	
	public EdbMenu(String s){
		this(s, EdbGUI.MENU_FONT);
	}

	public EdbMenu(String s, boolean active){
		this(s, EdbGUI.MENU_FONT);
		setEnabled(active);
	}

	/**
	 * The JSeparator goes through JMenu.add(Component), not the overridden add(JMenuItem), so
	 * separators are placed in this menu directly. They still count in getItemCount, which
	 * includes every menu component.
	 */
	public void addSeparator(){
		add(new JSeparator());
	}
	
	/**
	 * Overflow submenu; null until the item limit is first reached, after which it receives every
	 * further item.
	 */
	private EdbMenu itemContainer;
	/**
	 * Keeps the menu within screen height. When getItemCount reaches MENU_MAX_ITEMS-1, a nested
	 * EdbMenu is appended as the last entry, and this item and all later ones go into it. Because
	 * the nested menu is itself an EdbMenu, it overflows the same way, so long lists become a
	 * chain of submenus. Returns the item as returned by whichever menu actually received it.
	 */
	public JMenuItem add(JMenuItem item){
		if(itemContainer!=null){
			return itemContainer.add(item);
		}
		else if(getItemCount()>=MENU_MAX_ITEMS-1){
			itemContainer = new EdbMenu("(その他...)");
			super.add(itemContainer);
			return itemContainer.add(item);
		}
		else{
			return super.add(item);
		}
	}
	
	/**
	 * Combines the key with the toolkit's menu shortcut modifier, so the same code gives Ctrl on
	 * most platforms and Command on macOS.
	 */
	public static KeyStroke getShortcutKeyStroke(int keyCode){
		return KeyStroke.getKeyStroke(keyCode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
	}
	/**
	 * Same as above, with Shift OR-ed into the modifier mask when shift is true.
	 */
	public static KeyStroke getShortcutKeyStroke(int keyCode, boolean shift){
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		if(shift)
			mask |= InputEvent.SHIFT_MASK;
		return KeyStroke.getKeyStroke(keyCode, mask);
	}
	
	
	
	/**
	 * Table menu filled lazily on first open. The created flag makes later openings reuse the
	 * items, so tables registered afterwards do not appear.
	 */
	public static class TableMenu extends EdbMenu implements MenuListener{
		EDB edb;
		boolean created = false;
		public TableMenu(final EDB edb){
			super("テーブル", EdbGUI.MENUBAR_FONT);
			this.edb = edb;
			addMenuListener(this);
		}
		public void menuSelected(MenuEvent e){
			if(created) return;
			
			add(new EdbMenu.Item("最近の登録情報...", new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// Days default to 1.0, are limited to 0.5 through 30.0 and step by 1.0.
					final SpinnerNumberModel model = new SpinnerNumberModel(1.0, 0.5, 30.0, 1.0);
					JSpinner daySpinner;
					int result = JOptionPane.showOptionDialog(null, 
								new Object[]{"期間(日数)を入力", daySpinner = new JSpinner(model)},
								"Fresh Information",
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE,
								null, null, null);
					if(result == JOptionPane.OK_OPTION){
						// commitEdit pushes text typed into the spinner into the model before it
						// is read; on a parse failure the model keeps its last valid value.
						try{daySpinner.commitEdit();} catch(ParseException ex){}
						double days = ((Number)model.getNumber()).doubleValue();
						// Days are converted to whole seconds: 1.5 days gives 1.5*86400 = 129600,
						// and any fraction of a second is dropped by the int cast.
						if(days > 0)
							EdbCatalogueBrowser.openFreshBrowser(edb, (int)(days*24*60*60));
					}
				}
			}, true));

			addSeparator();
			
			add(new EdbMenu.Item("全テーブル一覧...", new ActionListener(){
				public void actionPerformed(ActionEvent e){
					EdbTableCatalogueBrowser.open(edb);
				}
			}, true));
			
			addSeparator();
			
			EdbCatalogue ca_reg = edb.getRegularTables();
			EdbCatalogue ca_aux = edb.getAuxiliaryTables();
			// Regular tables are listed at top level and auxiliary tables in their own submenu;
			// both lists still pass through the overflow logic of add.
			for(int i=0; i<ca_reg.size(); i++)
				add(new EdbMenu.ItemTable(edb, ca_reg.getEID(i)));
			EdbMenu cm = new EdbMenu("補助テーブル");
			add(cm);
			for(int i=0; i<ca_aux.size(); i++)
				cm.add(new EdbMenu.ItemTable(edb, ca_aux.getEID(i)));
			
			created = true;
		}
		public void menuDeselected(MenuEvent e){
		}
		public void menuCanceled(MenuEvent e){
		}
	}
	



	/**
	 * Menu titled by the caption of one EID, with browse, web-browse and relational entries. The
	 * first two are disabled when EDB.EIDisValid rejects the EID, while the relational submenu is
	 * always enabled.
	 */
	public static class PersonMenu extends EdbMenu{
		EDB edb; int myEID;
		public PersonMenu(EDB ec, int eid){
			super(ec.makeCaption(eid), EdbGUI.MENUBAR_FONT);
			String cap = getText();
			edb = ec; myEID = eid;
			
			add(new EdbMenu.Item("「"+cap+"」を閲覧", new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// The browser is opened on a new thread, so the menu action returns without
					// waiting for it.
					new Thread(new Runnable(){
						public void run(){
							EdbBrowser.openBrowser(edb, myEID);
						}
					}).start();
				}
			}, EDB.EIDisValid(myEID)));
			add(new EdbMenu.Item("「"+cap+"」をWeb閲覧", new ActionListener(){
				public void actionPerformed(ActionEvent e){
					EdbBrowser.openWebBrowser(edb, myEID);
				}
			}, EDB.EIDisValid(myEID)));
			add(new EdbMenu.RelationalMenu(edb, "「"+cap+"」の関連情報", myEID, true));
		}
	}



	/**
	 * Submenu of what an EID references, owns, has permission on and maps, each split by table.
	 * Contents are rebuilt only when edb.getAge() exceeds the age recorded at the last build, so
	 * reopening against an unchanged database reuses the items.
	 */
	public static class RelationalMenu extends EdbMenu implements MenuListener{
		EDB edb; String myTitle; int myAge = 0; int myEID;
		public RelationalMenu(EDB ec, String title, int eid, boolean b){
			super(title, EdbGUI.MENUBAR_FONT);
			myTitle = title;
			edb = ec; myEID = eid;
			setEnabled(b);
			addMenuListener(this);
		}
		public RelationalMenu(EDB ec, int eid){
			this(ec, "関連情報", eid, true);
		}
		public void menuSelected(MenuEvent e){
			int age = edb.getAge();
			// myAge starts at 0, so a build needs a reported age above 0; an equal or lower age
			// skips the lookups.
			if(myAge>=age) return;
			myAge = age;
			
			removeAll();
			List trList;
			List toList;
			List tpList;
			List tmList;
			
			// 参照、所有、権限、マップ、をそれぞれルックアップ
			trList = edb.egTRCount(myEID).toList();
			toList = edb.egTOCount(myEID).toList();
			tpList = edb.egTPCount(myEID).toList();
			tmList = edb.egTMCount(myEID).toList();
			
			// For each table, an ItemTable carries mode REF and this EID so that it opens a
			// filtered browser. Tables with a zero count still get an item but are left out of the
			// catalogue, and allnum sums the counts. For example, counts 3, 0 and 5 give three
			// items, a catalogue over two tables and a total of 8. The same pattern repeats below
			// for OWN, PERM and MAP.
			if(trList.size()>0){
				EdbMenu sm = new EdbMenu("参照している情報");
				int allnum=0;
				EdbCatalogue ca_tables = new EdbCatalogue();
				for(Iterator iter = trList.iterator(); iter.hasNext(); ){
					EdbGate.ResEETX res = (EdbGate.ResEETX)iter.next();
					int num = res.getContentAsInt();
					sm.add(new EdbMenu.ItemTable(edb, res.getEID(), "REF", myEID, num));
					allnum += num;
					if(num>0) ca_tables.add(res.getEID());
				}
				sm.addSeparator();
				sm.add(new EdbMenu.ItemCatalogue(edb, "全情報のカタログ...", myTitle+"(参照)", 
											ca_tables, "REF", myEID, allnum));
				add(sm);
			}
			else
				add(new EdbMenu.Item("参照している情報(なし)", false));
			
			if(toList.size()>0){
				EdbMenu sm = new EdbMenu("所有している情報");
				int allnum=0;
				EdbCatalogue ca_tables = new EdbCatalogue();
				for(Iterator iter = toList.iterator(); iter.hasNext(); ){
					EdbGate.ResEETX res = (EdbGate.ResEETX)iter.next();
					int num = res.getContentAsInt();
					sm.add(new EdbMenu.ItemTable(edb, res.getEID(), "OWN", myEID, num));
					allnum += num;
					if(num>0) ca_tables.add(res.getEID());
				}
				sm.addSeparator();
				sm.add(new EdbMenu.ItemCatalogue(edb, "全情報のカタログ...", myTitle+"(所有)", 
											ca_tables, "OWN", myEID, allnum));
				add(sm);
			}
			else
				add(new EdbMenu.Item("所有している情報(なし)", false));
			
			if(tpList.size()>0){
				EdbMenu sm = new EdbMenu("権限をもつ情報");
				int allnum=0;
				EdbCatalogue ca_tables = new EdbCatalogue();
				for(Iterator iter = tpList.iterator(); iter.hasNext(); ){
					EdbGate.ResEETX res = (EdbGate.ResEETX)iter.next();
					int num = res.getContentAsInt();
					sm.add(new EdbMenu.ItemTable(edb, res.getEID(), "PERM", myEID, num));
					allnum += num;
					if(num>0) ca_tables.add(res.getEID());
				}
				sm.addSeparator();
				sm.add(new EdbMenu.ItemCatalogue(edb, "全情報のカタログ...", myTitle+"(権限)", 
											ca_tables, "PERM", myEID, allnum));
				add(sm);
			}
			else
				add(new EdbMenu.Item("権限をもつ情報(なし)", false));

			if(tmList.size()>0){
				EdbMenu sm = new EdbMenu("マップしている情報");
				int allnum=0;
				EdbCatalogue ca_tables = new EdbCatalogue();
				for(Iterator iter = tmList.iterator(); iter.hasNext(); ){
					EdbGate.ResEETX res = (EdbGate.ResEETX)iter.next();
					int num = res.getContentAsInt();
					sm.add(new EdbMenu.ItemTable(edb, res.getEID(), "MAP", myEID, num));
					allnum += num;
					if(num>0) ca_tables.add(res.getEID());
				}
				sm.addSeparator();
				sm.add(new EdbMenu.ItemCatalogue(edb, "全情報のカタログ...", myTitle+"(マップ)", 
											ca_tables, "MAP", myEID, allnum));
				add(sm);
			}
			else
				add(new EdbMenu.Item("マップしている情報(なし)", false));
			
			// A CMS item is appended only when a valid location string exists for this EID.
			String s = edb.getCMSLocation(myEID);
			if(EdbText.isValid(s)){
				addSeparator();
				add(new EdbMenu.Item(new EdbHelpViewer.Action(edb, "EDB/CMS", s)));
			}
		}
		public void menuDeselected(MenuEvent e){
		}
		public void menuCanceled(MenuEvent e){
		}
	}




	/**
	 * Callback contract for EditMenu: the enabled queries run each time the menu opens, and the
	 * perform methods run when the matching item is chosen.
	 */
	public static interface EditMenuListener{
		// Enable UNDO, CUT, COPY, PASTE, CLEAR, DUPLICATE, SELECT-ALL
		public boolean editActionEnabledUndo();
		public boolean editActionEnabledCut();
		public boolean editActionEnabledCopy();
		public boolean editActionEnabledPaste();
		public boolean editActionEnabledClear();
		public boolean editActionEnabledDuplicate();
		public boolean editActionEnabledSelectAll();

		// Perform UNDO, CUT, COPY, PASTE, CLEAR, DUPLICATE, SELECT-ALL
		public void editActionPerformUndo();
		public void editActionPerformCut();
		public void editActionPerformCopy();
		public void editActionPerformPaste();
		public void editActionPerformClear();
		public void editActionPerformDuplicate();
		public void editActionPerformSelectAll();
	}

	/**
	 * Edit menu whose items start disabled and are enabled per the listener on every open. The
	 * listener is also the target of every action, so it has to be non-null before the menu is
	 * opened or used.
	 */
	public static class EditMenu extends EdbMenu implements MenuListener{
		EditMenuListener listener;
		JMenuItem mi_Undo;
		JMenuItem mi_Cut;
		JMenuItem mi_Copy;
		JMenuItem mi_Paste;
		JMenuItem mi_Clear;
		JMenuItem mi_Duplicate;
		JMenuItem mi_SelectAll;
		
		public EditMenu(String title, EditMenuListener lis){
			this(title, null, null, lis);
		}

		// menus to be padded the top (null ==> separator)
		// menus to be padded the bottom (null ==> separator)
		public EditMenu(String title, JMenuItem[] pre, JMenuItem[] post, EditMenuListener lis){
			super(title, EdbGUI.MENUBAR_FONT);
			listener = lis;
			int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
			// Resulting layout: optional pre items and a separator, Undo, separator, the clipboard
			// group, separator, Select All, then a separator and optional post items; null entries
			// in pre or post become separators.
			if(pre!=null){
				for(int i=0; i<pre.length; i++){
					if(pre[i]!=null)
						add(pre[i]);
					else
						addSeparator();
				}
				addSeparator();
			}
			add(mi_Undo = new Item("Undo", 
				KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutKeyMask), new ActionListener(){
					public void actionPerformed(ActionEvent e){listener.editActionPerformUndo();}
				}, false));
			addSeparator();
			add(mi_Cut = new Item("Cut", 
				KeyStroke.getKeyStroke(KeyEvent.VK_X, shortcutKeyMask), new ActionListener(){
					public void actionPerformed(ActionEvent e){listener.editActionPerformCut();}
				}, false));
			add(mi_Copy = new Item("Copy", 
				KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask), new ActionListener(){
					public void actionPerformed(ActionEvent e){listener.editActionPerformCopy();}
				}, false));
			add(mi_Paste = new Item("Paste", 
				KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutKeyMask), new ActionListener(){
					public void actionPerformed(ActionEvent e){listener.editActionPerformPaste();}
				}, false));
			// Clear is the only edit item without a keyboard accelerator.
			add(mi_Clear = new Item("Clear", 
				new ActionListener(){
					public void actionPerformed(ActionEvent e){listener.editActionPerformClear();}
				}, false));
			add(mi_Duplicate = new Item("Duplicate", 
				KeyStroke.getKeyStroke(KeyEvent.VK_D, shortcutKeyMask), new ActionListener(){
					public void actionPerformed(ActionEvent e){listener.editActionPerformDuplicate();}
				}, false));
			addSeparator();
			add(mi_SelectAll = new Item("Select All", 
				KeyStroke.getKeyStroke(KeyEvent.VK_A, shortcutKeyMask), new ActionListener(){
					public void actionPerformed(ActionEvent e){listener.editActionPerformSelectAll();}
				}, false));
			if(post!=null){
				addSeparator();
				for(int i=0; i<post.length; i++){
					if(post[i]!=null)
						add(post[i]);
					else
						addSeparator();
				}
			}
			addMenuListener(this);
		}
		
		/**
		 * Enablement is recomputed on each open, so it reflects the listener's state at that
		 * moment.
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
		public void menuDeselected(MenuEvent e){
		}
		public void menuCanceled(MenuEvent e){
		}
	}
	
	
	/**
	 * Menu item for one table. Built without a mode, it opens the whole table; built with a mode
	 * and an EID, it opens the table filtered to records related to that EID. A non-zero count is
	 * shown after the caption, so a count of 12 gives 【caption】(12).
	 */
	public static class ItemTable extends JMenuItem implements ActionListener, EdbPhantomListener{
		EDB edb;
		int myEID;
		String mode;
		int eoi;
		int count;
		ItemTable(EDB ec, int eid){
			myEID = eid;
			edb = ec;
			// Passing this to makeCaption registers the item for phantomLoaded, which replaces the
			// text once the table is loaded.
			setText("【"+edb.makeCaption(myEID, this)+"】");
			setFont(EdbGUI.MENU_FONT);
			addActionListener(this);
		}
		ItemTable(EDB ec, int eid, String moi, int eoi, int c){
			myEID = eid;
			edb = ec;
			mode = moi;
			this.eoi = eoi;
			count = c;
			setText("【"+edb.makeCaption(myEID, this)+"】"+
						(count==0? "" : "("+count+")"));
			setFont(EdbGUI.MENU_FONT);
			addActionListener(this);
		}
		public void phantomLoaded(EdbPhantom p){
			// If the loaded object is not a table, the item falls back to showing its EID with the
			// count.
			EdbObject o = p.getEDB().getPhantom(myEID, this);
			if(o.isTable()){
				setText("【"+edb.makeCaption(myEID, this)+"】"+
							(count==0? "" : "("+count+")"));
			}
			else{
				setText("EID="+p.getEID()+
							(count==0? "" : "("+count+")"));
			}
		}
		public void actionPerformed(ActionEvent e){
			String xn = edb.getTable(myEID).getXN();
			// The filtered path needs both a valid mode and a valid eoi. The column condition's
			// last argument is false only for mode MAP.
			if(EdbText.isValid(mode)&&EDB.EIDisValid(eoi)){
				EdbTableBrowser.openTableBrowser(
					edb, 
					new EdbTableCondition(edb, xn, 
										 EdbColumnCondition.createCondition(edb, mode, new EdbEID(eoi), 
										   		!mode.equals("MAP"))),
					mode, eoi
				);
			}
			else{
				EdbTableBrowser.openTableBrowser(edb, xn);
			}
		}
	}
	
	
	/**
	 * Item that gathers, across several tables, all records related to one EID under one mode, and
	 * opens them in a single catalogue browser.
	 */
	public static class ItemCatalogue extends JMenuItem implements ActionListener{
		EDB edb;
		String title;
		EdbCatalogue ca_tables;
		String mode;
		int eoi;
		int count;
		ItemCatalogue(EDB ec, String cap, String tit, EdbCatalogue ca, String moi, int eoi, int c){
			edb = ec;
			title = tit;
			ca_tables = ca;
			mode = moi;
			this.eoi = eoi;
			count = c;
			setText(cap+(count==0? "" : "("+count+")"));
			setFont(EdbGUI.MENU_FONT);
			addActionListener(this);
		}
		public void actionPerformed(ActionEvent e){
			EdbCatalogue ca = new EdbCatalogue();
			int num = ca_tables.size();
			for(int i=0; i<num; i++){
				EdbTable ti = edb.getTable(ca_tables.getEID(i));
				// Tables that no longer resolve are skipped.
				if(ti==null) continue;
				String xn = ti.getXN();
				EdbCatalogue ca0;
				// The query appends a condition to the table's xn. With xn T, mode OWN and eoi 42
				// it reads T.{OWN=\E{42}}; mode MAP uses \e in place of \E.
				if(mode.equals("MAP"))
					ca0 = edb.egLook(xn+ ".{"+mode+"=\\e{"+eoi+"}}");
				else
					ca0 = edb.egLook(xn+ ".{"+mode+"=\\E{"+eoi+"}}");
				int siz = ca0.size();
				for(int n=0; n<siz; n++) 
					ca.add(ca0.getEID(n));
			}
			// If no records are found, nothing opens.
			if(ca.size()>0){
				EdbCatalogueBrowser.openCatalogueBrowser(edb, title, ca);
			}
		}
	}


	
	
	/**
	 * Registered windows, most recently added first; being a Vector, each individual call is
	 * synchronized.
	 */
	private static Vector windowList = new Vector();
	/**
	 * Removing before inserting at index 0 keeps each window in the list once and moves an
	 * existing one to the front.
	 */
	public static void addWindow(EdbWindow w){
		windowList.remove(w);
		windowList.add(0, w);
		windowList.trimToSize();
	}
	public static void removeWindow(EdbWindow w){
		windowList.remove(w);
		windowList.trimToSize();
	}
	public static void redrawWindows(){
		// Iterating a clone lets a window add or remove itself during the callback without
		// disturbing the loop.
		Vector wl = (Vector)(windowList.clone());
		for(Iterator it = wl.iterator(); it.hasNext(); ){
			EdbWindow w = (EdbWindow)it.next();
			w.edbWindowRedraw();
		}
	}
	/**
	 * Asks windows to close in list order and stops at the first one that declines, returning
	 * false. Windows already closed stay closed and later ones are untouched. An empty list
	 * returns true.
	 */
	public static boolean closeWindows(boolean force){
		Vector wl = (Vector)(windowList.clone());
		boolean all = true;
		for(Iterator it = wl.iterator(); it.hasNext(); ){
			EdbWindow w = (EdbWindow)it.next();
			if(!w.edbWindowClose(force)){
				all = false;
				break;
			}
		}
		return all;
	}


	/**
	 * Item that brings its window back into view; the title is read once, at construction.
	 */
	public static class ItemWindow extends JMenuItem implements ActionListener{
		EdbWindow win;
		ItemWindow(EdbWindow w){
			setText(w.edbWindowGetTitle());
			setFont(EdbGUI.MENU_FONT);
			win = w;
			addActionListener(this);
		}
		public void actionPerformed(ActionEvent e){
			win.edbWindowSetVisible(true);
		}
	}
	
	
	/**
	 * Window menu rebuilt on every open from a snapshot of windowList, so windows are listed most
	 * recent first.
	 */
	public static class WindowMenu extends EdbMenu implements MenuListener{
		EDB edb;
		EdbWindow menuContainerWindow;

		public WindowMenu(EDB edb){
			super("ウィンドウ", EdbGUI.MENUBAR_FONT);
			this.edb = edb;
			addMenuListener(this);
		}

		/**
		 * With a container window, the menu also offers to stretch that window to full screen
		 * height or full screen width.
		 */
		public WindowMenu(EDB edb, EdbWindow win){
			super("ウィンドウ");
			this.edb = edb;
			setFont(EdbGUI.MENUBAR_FONT);
			addMenuListener(this);
			this.menuContainerWindow = win;
		}

		public void menuSelected(MenuEvent e){
			removeAll();
			int num = 0;
			Vector wl = (Vector)(windowList.clone());
			for(Iterator it = wl.iterator(); it.hasNext(); ){
				EdbWindow w = (EdbWindow)it.next();
				add(new EdbMenu.ItemWindow(w));
			}
			
			if(menuContainerWindow!=null){
				addSeparator();
				add(new EdbMenu.Item("高さを最大化", new ActionListener(){
					public void actionPerformed(ActionEvent e){
						// Only the vertical extent changes: x and width are kept, y becomes 0 and
						// height becomes the screen height.
						Rectangle r = menuContainerWindow.getBounds();
						r.y = 0;
						r.height = EdbGUI.getScreenHeight();
						menuContainerWindow.setBounds(r);
					}
				}));
				add(new EdbMenu.Item("幅を最大化", new ActionListener(){
					public void actionPerformed(ActionEvent e){
						Rectangle r = menuContainerWindow.getBounds();
						r.x = 0;
						r.width = EdbGUI.getScreenWidth();
						menuContainerWindow.setBounds(r);
					}
				}));
			}
		}
		public void menuDeselected(MenuEvent e){
		}
		public void menuCanceled(MenuEvent e){
		}
	}






	/**
	 * Help menu rebuilt on every open. A fixed EDB/Java help entry comes first, then the supplied
	 * actions, where a null entry becomes a separator.
	 */
	public static class HelpMenu extends EdbMenu implements MenuListener{
		EDB edb;
		Action[] actions;
		
		public HelpMenu(EDB ec, Action[] act){
			super("ヘルプ", EdbGUI.MENUBAR_FONT);
			edb = ec;
			actions = act;
			addMenuListener(this);
		}
		public HelpMenu(EDB ec, Action act){
			this(ec, new Action[]{act});
		}
		public void menuSelected(MenuEvent e){
			removeAll();
			add(new EdbMenu.Item(
				new EdbHelpViewer.Action(edb, "EDB/Java",
					"http://docs.example/dist/EDB/Java/doc/index.html")
			));
			for(int i=0; i<actions.length; i++){
				if(actions[i]!=null)
					add(new EdbMenu.Item(actions[i]));
				else
					addSeparator();
			}
		}
		public void menuDeselected(MenuEvent e){
		}
		public void menuCanceled(MenuEvent e){
		}
	}
	
	
	
	
	/**
	 * Menu item that always applies the menu font. Its overloads combine enabled state, an
	 * accelerator and an action listener.
	 */
	public static class Item extends JMenuItem{
		public Item(String s){
			super(s);
			setFont(EdbGUI.MENU_FONT);
		}
		public Item(String s, boolean active){
			super(s);
			setFont(EdbGUI.MENU_FONT);
			setEnabled(active);
		}
		public Item(String s, KeyStroke ks, boolean active){
			this(s, active);
			setAccelerator(ks);
		}
		public Item(Action act){
			super(act);
			setFont(EdbGUI.MENU_FONT);
		}
		public Item(Action act, boolean active){
			super(act);
			setFont(EdbGUI.MENU_FONT);
			setEnabled(active);
		}
		public Item(String s, ActionListener lis, boolean active){
			super(s);
			setFont(EdbGUI.MENU_FONT);
			setEnabled(active);
			addActionListener(lis);
		}
		public Item(String s, ActionListener lis){
			this(s, lis, true);
		}
		public Item(String s, KeyStroke ks, ActionListener lis, boolean active){
			this(s, lis, active);
			setAccelerator(ks);
		}
	}
	
	
	/**
	 * Check-box counterpart of Item, with the same overloads plus an initial checked state.
	 */
	public static class CBItem extends JCheckBoxMenuItem{
		public CBItem(String s, boolean st){
			super(s, st);
			setFont(EdbGUI.MENU_FONT);
		}
		public CBItem(String s, boolean st, boolean active){
			super(s, st);
			setFont(EdbGUI.MENU_FONT);
			setEnabled(active);
		}
		public CBItem(String s, boolean st, KeyStroke ks, boolean active){
			this(s, st, active);
			setAccelerator(ks);
		}
		public CBItem(Action act, boolean st){
			super(act);
			setState(st);
			setFont(EdbGUI.MENU_FONT);
		}
		public CBItem(Action act, boolean st, boolean active){
			super(act);
			setState(st);
			setFont(EdbGUI.MENU_FONT);
			setEnabled(active);
		}
		public CBItem(String s, boolean st, ActionListener lis, boolean active){
			super(s, st);
			setFont(EdbGUI.MENU_FONT);
			setEnabled(active);
			addActionListener(lis);
		}
		public CBItem(String s, boolean st, ActionListener lis){
			this(s, st, lis, true);
		}
		public CBItem(String s, boolean st, KeyStroke ks, ActionListener lis, boolean active){
			this(s, st, lis, active);
			setAccelerator(ks);
		}
	}






	/**
	 * Item standing for one record EID. Without a listener it is enabled but does nothing when
	 * chosen. With a listener it starts disabled, becomes enabled once its caption is set and the
	 * listener accepts the EID, and when chosen passes the EID to the listener.
	 */
	static public class ItemEID extends JMenuItem implements ActionListener, EdbPhantomListener{
		int myEID;
		EdbEIDListener listener;
		
		ItemEID(EDB edb, int eid, EdbEIDListener lis){
			myEID = eid;
			listener = lis;
			setEnabled(listener==null);
			// While the record is still a phantom the text is a placeholder; phantomLoaded later
			// sets the real caption.
			if(edb.getPhantom(myEID, this).isPhantom())
				setText("(loading...)");
			else
				setCaption(edb);
			setFont(EdbGUI.MENU_FONT);
			addActionListener(this);
		}
		private void setCaption(EDB edb){
			EdbCaption cap = edb.getCaption(myEID, 3, this);
			String s = cap.toString();
			// A 70-character caption becomes its first 64 characters plus ..., 67 characters in
			// all.
			if(s.length()>MENU_CAPTION_LENGHT)
				s = s.substring(0, MENU_CAPTION_LENGHT)+"...";
			// The fallback is checked after truncation, so it replaces any caption that
			// EdbText.isValid rejects.
			if(!EdbText.isValid(s)) s = "(no caption)";
			setText(s);
			if(listener!=null){
				setEnabled(listener.acceptableEID(myEID));
			}
		}
		public void phantomLoaded(EdbPhantom p){
			setCaption(p.getEDB());
		}
		public void actionPerformed(ActionEvent e){
			if(listener!=null)
				listener.eidListenerSetEID(myEID);
		}
	}


	/**
	 * Check-box item that remembers the permission value it stands for, so a shared listener can
	 * call getValue to tell which item fired.
	 */
	public static class PermissionItem extends JCheckBoxMenuItem{
		int permission;

		PermissionItem(int value, boolean last, boolean st){
			super(EdbPermission.getString(value, last));
			setFont(EdbGUI.MENU_FONT);
			setState(st);
			permission = value;
		}

		public int getValue(){
			return permission;
		}
	}

	/**
	 * Adds one item for each permission value 0 through 6 and checks the one equal to cvalue; a
	 * cvalue outside that range checks none. The items are not put in a ButtonGroup, so checking
	 * one does not uncheck the others.
	 */
	public static EdbMenu createPermissionSelector(int cvalue, boolean last, ActionListener al){
		EdbMenu m = new EdbMenu("公開範囲");
		for(int i=0; i<7; i++){
			PermissionItem mi;
			m.add(mi = new PermissionItem(i, last, i==cvalue));
			mi.addActionListener(al);
		}
		return m;
	}

	/**
	 * Same as above but fills an existing popup, which has no overflow handling.
	 */
	public static void createPermissionSelector(JPopupMenu m, int cvalue, boolean last, ActionListener al){
		for(int i=0; i<7; i++){
			PermissionItem mi;
			m.add(mi = new PermissionItem(i, last, i==cvalue));
			mi.addActionListener(al);
		}
	}






	/**
	 * Clears the footprints stored for one xn when the list-clearing item is chosen.
	 */
	private static class FootprintRemover implements ActionListener{
		String xn;
		FootprintRemover(String x){
			xn = x;
		}
		public void actionPerformed(ActionEvent ae){
			EdbPreferences.removeFootprints(xn);
		}
	}
	



	/**
	 * Adds one ItemEID per catalogue entry, all sharing the listener; long catalogues spill into
	 * overflow submenus through add.
	 */
	private static EdbMenu makeEIDSelector(EDB edb, String cap, EdbCatalogue ca, final EdbEIDListener lis){
		int size = ca.size();
		EdbMenu sm = new EdbMenu(cap);
		for(int i=0; i<size; i++) sm.add(new ItemEID(edb, ca.getEID(i), lis));
		return sm;
	}

	/**
	 * Lists up to nreq footprints that EdbPreferences has stored for xn. The clearing item is
	 * added only when at least one footprint exists, so an item count of zero means there are no
	 * footprints.
	 */
	private static EdbMenu makeEIDSelector(EDB edb, String cap, String xn, int nreq, final EdbEIDListener lis){
		EdbCatalogue ca = EdbPreferences.getFootprints(xn, nreq);
		ca.setEDB(edb);
		EdbMenu sm = makeEIDSelector(edb, cap, ca, lis);
		if(ca.size()>0)
			sm.add(new Item("---[以上のリストを消去]---", new FootprintRemover(xn)));
		return sm;
	}
	
	/**
	 * Footprint selector for a table, titled with the table's caption and keyed by its xn.
	 */
	private static EdbMenu makeEIDSelector(EDB edb, EdbTable ti, int nreq, String cc, 
											final EdbEIDListener lis){
		return makeEIDSelector(edb, "⇒選択:【"+ti.makeCaption()+"】", ti.getXN(), nreq, lis);
	}


	/**
	 * Item that opens a table browser on tcon. Its tooltip tells the user to drag and drop a
	 * record from that browser to select it.
	 */
	private static Item makeTableSelector(EdbTableCondition tcon){
		Item mi = new Item("⇒テーブル【"+tcon.getTable().makeCaption()+"】から選択...",
							new EdbTableBrowser.TableBrowseAction(tcon.getEDB(), "選択", tcon));
		mi.setToolTipText("テーブルブラウザに表示された情報をドラッグ&ドロップして下さい");
		return mi;
	}


	/**
	 * Fills a popup for choosing a mapped EID for datum. It first adds a history submenu of
	 * footprints for datum's xn. Then, for each mapping table in the maps chain, it adds either a
	 * full list of tuples or a footprint submenu plus a table-browse item. Nothing is added when
	 * maps is null.
	 */
	static public void createMaptoSelector(JPopupMenu m, EdbMaplookup maps, EdbDatum datum, EdbEIDListener lis){
		if(maps==null) return;

		EdbMenu sm = makeEIDSelector(datum.getEDB(), "⇒選択:〔項目履歴〕",
			datum.getXN(), MENU_MAX_ITEMS, lis);
		m.add(sm);
		// An empty history submenu is kept but disabled.
		if(sm.getItemCount()<=0) sm.setEnabled(false);

		// map情報を項目として抽出
		String cc = "";
		for(EdbMaplookup map=maps; map!=null; map=map.next()){
			EdbTable mtable = map.getMappingTable();
			if(mtable==null) continue;
			
			// 条件情報を抽出
			ArrayList cclist = map.getCandidateConditions();
			EdbTableCondition tcon = new EdbTableCondition(mtable);
			if(cclist!=null){
				// Each candidate condition is evaluated against datum's tuple and added to tcon,
				// so the table browser opened later shows only matching records.
				for(Iterator it=cclist.iterator(); it.hasNext(); ){
					EdbCandidateCondition ccon = (EdbCandidateCondition)it.next();
					cc = cc+" "+ccon.makeCondition(mtable, datum.getTuple());
					tcon.addCondition(ccon.makeColumnCondition(mtable, datum.getTuple()));
				}
				EdbText.makeOneLine(cc);
			}
			
			boolean showAll = false; // 全件取得済フラグ
			
			EdbCatalogue ca = null;
			// Only auxiliary tables are fetched whole. With fewer than MENU_MAX_ITEMS tuples (e.g.
			// 10 against 45), every tuple is listed directly and no browse item is added.
			if(mtable.isAuxiliary()){
				ca = mtable.getAllTuples();
			}
			if(ca!=null && ca.size()<MENU_MAX_ITEMS){
				m.add(makeEIDSelector(datum.getEDB(), "⇒選択:【"+mtable.makeCaption()+"】", ca, lis));
				showAll = true;
			} 
			
			// もし、全件取得フラグが立っていなければ、カタログを表示する
			if(!showAll){
				EdbMenu sm1 = makeEIDSelector(datum.getEDB(), mtable, MENU_MAX_ITEMS, cc, lis);
				if(sm1.getItemCount()==0) sm1.setEnabled(false);
				m.add(sm1);
				m.add(makeTableSelector(tcon));
			}
		}
	}



	/**
	 * Variant without a datum: the history submenu appears only when xn is valid, and each mapping
	 * table gets a footprint submenu and a browse item with no conditions.
	 */
	static public void createMaptoSelector(JPopupMenu m, EDB edb, EdbMaplookup maps, String xn, 
											EdbEIDListener lis){
		if(maps==null) return;

		if(EdbText.isValid(xn)){
			EdbMenu sm = makeEIDSelector(edb, "⇒選択:〔項目履歴〕", xn, MENU_MAX_ITEMS, lis);
			m.add(sm);
			if(sm.getItemCount()<=0) sm.setEnabled(false);
		}
		
		
		for(EdbMaplookup map=maps; map!=null; map=map.next()){
			EdbTable mtable = map.getMappingTable();
			if(mtable==null) continue;
			EdbTableCondition tcon = new EdbTableCondition(mtable);

			EdbMenu sm = makeEIDSelector(edb, mtable, MENU_MAX_ITEMS, "", lis);
			if(sm.getItemCount()==0) sm.setEnabled(false);
			m.add(sm);
			m.add(makeTableSelector(tcon));
		}

	}





	/**
	 * Adds only table-browse items, one for each map whose makeTableCondition on datum's tuple is
	 * non-null.
	 */
	public static void createMaptoSelector(JPopupMenu m, EdbMaplookup maps, EdbDatum datum){
		if(maps==null) return;
		for(EdbMaplookup map=maps; map!=null; map=map.next()){
			EdbTableCondition tcon = map.makeTableCondition(datum.getTuple());
			if(tcon==null) continue;
			m.add(makeTableSelector(tcon));
		}
	}
}
