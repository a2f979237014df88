/*
 * Builds the Swing menus and menu items used across the EDB client. Each item shows its
 * primary-language text as the label and, when a second language exists, that language as the
 * tooltip, all in a shared menu font, and long menus overflow into a submenu. Every menu open goes
 * through menuSelected to edbMenuSelected and then to the registered EdbMenuListeners, and most
 * subclasses use that hook to build or refresh their items lazily. Nested item classes connect
 * entry ids, tables and catalogues to browsers or to an EdbEIDListener, and static factories
 * assemble selectors for mapped values, permissions, relations and hierarchies. A static window
 * list shared by all menus backs the Window menu and the bulk redraw and close helpers.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.ArrayList;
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

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCandidateCondition;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPermission;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.PLAIN;

/**
 * Menu base class whose open event is funnelled into edbMenuSelected, with bilingual labels and
 * automatic overflow into an "(Others...)" submenu once the menu holds as many entries as fit on
 * the screen.
 */
public class EdbMenu extends JMenu implements MenuListener {

    /**
     * Maximum number of characters kept from each language's caption in ItemEID before "..." is
     * appended.
     */
    private static final int MENU_CAPTION_LENGHT = 64;
    /**
     * Number of entries a menu may hold before add() starts an overflow submenu: the screen height
     * divided by a 24-pixel row scaled by the GUI magnification. A 1080-pixel screen with a scaled
     * row of 24 gives 45. It is computed on every call, so it follows the current screen size and
     * magnification.
     */
    private static final int getMenuMaxItems(){
    	return EdbGUI.getScreenHeight()/EdbGUI.applySlightMagnification(24);
    }
    
    // MenuListener for specific EdbMenu
    private Vector<EdbMenuListener> edbMenuListeners = new Vector<>();
    /**
     * Listeners are called in registration order on each open; a listener added twice is called
     * twice.
     */
    public void addEdbMenuListener(EdbMenuListener lis) {
        edbMenuListeners.add(lis);
    }
    /**
     * Hook run first on every open; it is empty here so that subclasses can override it to build
     * or refresh their items just before the menu appears.
     */
    public void edbMenuSelected(EdbMenu m, MenuEvent e) {
    }
    /**
     * Final so the order cannot change: the menu's own edbMenuSelected runs before the registered
     * listeners. An event whose source is not an EdbMenu is ignored.
     */
    public final void menuSelected(MenuEvent e) {
        Object o = e.getSource();
        if(!(o instanceof EdbMenu)) return;
        edbMenuSelected((EdbMenu)o, e);
        for (EdbMenuListener lis : edbMenuListeners) {
            lis.edbMenuSelected((EdbMenu)o, e);
        }
    }
    /**
     * Deselect and cancel need no work, and they are final so that subclasses react to menu events
     * only through edbMenuSelected.
     */
    public final void menuDeselected(MenuEvent e) {
    }
    public final void menuCanceled(MenuEvent e) {
    }

    /**
     * Registering the menu as its own MenuListener is what makes edbMenuSelected and the
     * EdbMenuListeners fire. A monolingual text leaves the tooltip unset.
     */
    public EdbMenu(MLText s, Font f) {
        super(s.get());
        if (!(s.isMonolingual())) setToolTipText(s.get(MLText.Secondary));
        setFont(f);
        addMenuListener(this);
    }
    public EdbMenu(MLText s) {
        this(s, EdbGUI.MENU_FONT);
    }
    /**
     * Builds a menu that is disabled or enabled from the start; it still gets the open hook.
     */
    public EdbMenu(MLText s, boolean active) {

    	this(s, EdbGUI.MENU_FONT);
        setEnabled(active);
    }
	/**
	 * Unlike the MLText constructors, this one does not register the menu as its own MenuListener,
	 * so edbMenuSelected and any added EdbMenuListeners are not called for menus built from a
	 * plain String.
	 */
	public EdbMenu(String s, Font f){
		super(s);
		setFont(f);
	}
	
	public EdbMenu(String s){
		this(s, EdbGUI.MENU_FONT);
	}

    /**
     * A plain string has only one language, so any tooltip left over from an earlier bilingual
     * label is cleared.
     */
    public void setText(String s) {
        super.setText(s);
        setToolTipText(null);
    }
    /**
     * Replaces the label and the tooltip together; a monolingual text clears the tooltip instead
     * of keeping a stale one.
     */
    public void setText(MLText s) {
        super.setText(s.get());
        setToolTipText(!s.isMonolingual()?s.get(MLText.Secondary):null);
    }
    /**
     * Goes through the Component overload rather than add(JMenuItem), so separators are never
     * redirected into the overflow submenu and always land in this menu.
     */
    public void addSeparator() {
        add(new JSeparator());
    }
    /**
     * Overflow submenu; it is created once this menu fills and then receives every later item
     * added through add(JMenuItem).
     */
    private EdbMenu itemContainer;
    
    /**
     * Keeps long menus on screen. When this menu already holds max-1 entries (separators count),
     * an "(Others...)" submenu is appended as the last entry, and this item and all later ones go
     * into it. With a limit of 45, items 1 to 44 stay here and item 45 onward go to the submenu.
     * The submenu is itself an EdbMenu, so it overflows the same way into its own nested submenu.
     */
    public JMenuItem add(JMenuItem item) {
    	if(itemContainer!=null){
    		return itemContainer.add(item);
    	}
        if(this.getItemCount()>=getMenuMaxItems()-1){
    		itemContainer = new EdbMenu(new MLText("(その他...)","(Others...)"));
    		super.add(itemContainer);
    		return itemContainer.add(item);
    	}
    	return super.add(item);
    }
    /**
     * Items are added in list order, each through the same overflow rule as a single add.
     */
    public void add(List<JMenuItem> list) {
        for (JMenuItem it : list) add(it);
    }
    /**
     * Uses the platform's menu shortcut modifier from the toolkit, for example Control on most
     * systems and Command on macOS.
     */
    public static KeyStroke getShortcutKeyStroke(int keyCode) {
        return KeyStroke.getKeyStroke(keyCode, (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }
    /**
     * Same as the single-argument form, with Shift added to the modifier when shift is true.
     */
    public static KeyStroke getShortcutKeyStroke(int keyCode, boolean shift) {
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        if (shift) mask |= KeyEvent.SHIFT_MASK;
        return KeyStroke.getKeyStroke(keyCode, mask);
    }

    /**
     * Check-box item with the same bilingual label and tooltip rules as EdbMenu. Every constructor
     * chains down to the first one, so the font and tooltip are set once before the enabled state,
     * accelerator and listener options are applied.
     */
    public static class CBItem extends JCheckBoxMenuItem {
        public CBItem(MLText s, boolean st) {
            super(s.get(), st);
            if (!(s.isMonolingual())) setToolTipText(s.get(MLText.Secondary));
            setFont(EdbGUI.MENU_FONT);
        }
        public CBItem(MLText s, boolean st, boolean active) {
            this(s, st);
            setEnabled(active);
        }
        public CBItem(MLText s, boolean st, KeyStroke ks, boolean active) {
            this(s, st, active);
            if (ks!=null) setAccelerator(ks);
        }
        /**
         * The action command is set only when it is valid text. Otherwise Swing reports the label
         * text as the command, and a listener comparing commands sees that text instead.
         */
        public CBItem(MLText s, boolean st, ActionListener lis, String cmd, boolean active) {
            this(s, st, active);
            if (TextUtility.textIsValid(cmd)) setActionCommand(cmd);
            addActionListener(lis);
        }
        public CBItem(MLText s, boolean st, ActionListener lis, String cmd) {
            this(s, st, lis, cmd, true);
        }
        public CBItem(MLText s, boolean st, ActionListener lis, boolean active) {
            this(s, st, lis, null, active);
        }
        public CBItem(MLText s, boolean st, ActionListener lis) {
            this(s, st, lis, null, true);
        }
        public CBItem(String s, boolean st, ActionListener lis) {
            this(new MLText(s), st, lis);
        }
        /**
         * The accelerator is optional; a null KeyStroke leaves the item without one.
         */
        public CBItem(MLText s, boolean st, KeyStroke ks, ActionListener lis, String cmd, boolean active) {
            this(s, st, lis, cmd, active);
            if (ks!=null) setAccelerator(ks);
        }
        public CBItem(MLText s, boolean st, KeyStroke ks, ActionListener lis, boolean active) {
            this(s, st, ks, lis, null, active);
        }
        public void setText(String s) {
            super.setText(s);
            setToolTipText(null);
        }
        public void setText(MLText s) {
            super.setText(s.get());
            setToolTipText(!s.isMonolingual()?s.get(MLText.Secondary):null);
        }
    }

    /**
     * Plain menu item with the bilingual label and tooltip handling and chained constructors for
     * an action, listener, command, accelerator and enabled state.
     */
    public static class Item extends JMenuItem {
        public Item(MLText s, boolean active) {
            super(s.get());
            if (!(s.isMonolingual())) setToolTipText(s.get(MLText.Secondary));
            setFont(EdbGUI.MENU_FONT);
            setEnabled(active);
        }
        public Item(MLText s) {
            this(s, true);
        }
        /**
         * The label and behaviour come from the action, and the tooltip comes from the action's
         * bilingual name, which the Action constructor alone does not supply.
         */
        public Item(EdbAction act, boolean active) {
            super(act);
            MLText s = act.getName();
            if (!(s.isMonolingual())) setToolTipText(s.get(MLText.Secondary));
            setFont(EdbGUI.MENU_FONT);
            setEnabled(active);
        }
        public Item(EdbAction act) {
            this(act, true);
        }
		/**
		 * The String-based constructors set no tooltip because a plain string carries only one
		 * language.
		 */
		public Item(String s){
			super(s);
			setFont(EdbGUI.MENU_FONT);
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
        /**
         * As in CBItem, the command is set only for valid text, and without one Swing falls back
         * to the label text.
         */
        public Item(MLText s, ActionListener lis, String cmd, boolean active) {
            this(s, active);
            addActionListener(lis);
            if (TextUtility.textIsValid(cmd)) setActionCommand(cmd);
        }
        public Item(MLText s, ActionListener lis, String cmd) {
            this(s, lis, cmd, true);
        }
        public Item(MLText s, ActionListener lis, boolean active) {
            this(s, lis, null, active);
        }
        public Item(MLText s, ActionListener lis) {
            this(s, lis, null, true);
        }
        public Item(MLText s, KeyStroke ks, ActionListener lis, String cmd, boolean active) {
            this(s, lis, cmd, active);
            if (ks!=null) setAccelerator(ks);
        }
        public Item(MLText s, KeyStroke ks, ActionListener lis, String cmd) {
            this(s, ks, lis, cmd, true);
        }
        public Item(MLText s, KeyStroke ks, ActionListener lis, boolean active) {
            this(s, ks, lis, null, active);
        }
        public void setText(String s) {
            super.setText(s);
            setToolTipText(null);
        }
        public void setText(MLText s) {
            super.setText(s.get());
            setToolTipText(!s.isMonolingual()?s.get(MLText.Secondary):null);
        }
    }
    /**
     * Item standing for one database entry; choosing it hands the entry's id to an EdbEIDListener.
     * While the entry is still an unloaded phantom the item reads "(loading...)" until
     * phantomLoaded supplies the real caption.
     */
    public static class ItemEID extends Item implements ActionListener, EdbPhantomListener {

        EdbEID myEID;
        /**
         * Text placed before and after the caption, for example the full-width space that indents
         * hierarchy leaves.
         */
        String cprefix = "";
        String cpostfix = "";
        /**
         * Caption mode passed to EDB.getCaption; the constructors without one use 3.
         */
        int cmode;
        /**
         * When this is null the item stays enabled but a click does nothing; otherwise the
         * listener decides through acceptableEID whether the item is enabled.
         */
        EdbEIDListener listener;

        ItemEID(EDB edb, EdbEID eid, EdbEIDListener lis) {
            this(edb, eid, "", 3, "", lis);
        }
        ItemEID(EDB edb, EdbEID eid, int cm, EdbEIDListener lis) {
            this(edb, eid, "", cm, "", lis);
        }
        /**
         * The item starts enabled only when there is no listener. With a listener it stays
         * disabled until setCaption asks acceptableEID. Passing this to getPhantom registers the
         * item for phantomLoaded if the entry is still loading.
         */
        ItemEID(EDB edb, EdbEID eid, String cpre, int cm, String cpos, EdbEIDListener lis) {
            super(new MLText());
            this.myEID = eid;
            this.cprefix = cpre;
            this.cmode = cm;
            this.cpostfix = cpos;
            this.listener = lis;
            setEnabled(listener == null);
            if (edb.getPhantom(myEID, this).isPhantom()) setText(new MLText("(loading...)"));
            else setCaption(edb);
            setFont(EdbGUI.MENU_FONT);
            this.addActionListener(this);
        }
        /**
         * Builds each language's caption as the main text plus "   (sub)" when a sub text exists.
         * It cuts the result to MENU_CAPTION_LENGHT characters plus "...", so a 70-character
         * caption becomes 64 characters and "...", 67 in all, and it uses "(no caption)" when no
         * valid text is left. The prefix and postfix are joined around the result, and then, if a
         * listener exists, acceptableEID sets the enabled state.
         */
        private void setCaption(EDB edb) {
            EdbCaption cap = edb.getCaption(myEID, cmode, this);
            // Prints through a plain-text document printer to get the caption as flat text.
            EdbPrint ep = EdbPrint.getInstance(edb, "CAPTION", EdbDoc.getInstance(edb, PLAIN.class));
            ep.print(new EdbDoc.Text(cap.getMainJapanese()));
            String sub = cap.getSubJapanese();
            if (TextUtility.textIsValid(sub)) ep.print(new EdbDoc.Text("   ("+sub+")"));
            String ja = ep.getOutputSequence().toString();
            if (ja.length() > MENU_CAPTION_LENGHT) ja = ja.substring(0, MENU_CAPTION_LENGHT)+"...";
            if (!TextUtility.textIsValid(ja)) ja = "(no caption)";
            ep.print(new EdbDoc.Text(cap.getMainEnglish()));
            sub = cap.getSubEnglish();
            if (TextUtility.textIsValid(sub)) ep.print(new EdbDoc.Text("   ("+sub+")"));
            String en = ep.getOutputSequence().toString();
            if (en.length() > MENU_CAPTION_LENGHT) en = en.substring(0, MENU_CAPTION_LENGHT)+"...";
            if (!TextUtility.textIsValid(en)) en = "(no caption)";
            setText(new MLText(new MLText(cprefix), new MLText(ja, en), new MLText(cpostfix)));
            if (listener != null) setEnabled(listener.acceptableEID(myEID.get()));
        }
        /**
         * Called when the entry finishes loading; the caption and enabled state are recomputed
         * from the loaded data.
         */
        public void phantomLoaded(EdbPhantom p) {
            setCaption(p.getEDB());
        }
        /**
         * Passes the raw id to the listener; with no listener the click has no effect.
         */
        public void actionPerformed(ActionEvent e) {
            if (listener != null) listener.eidListenerSetEID(myEID.get());
        }
    }
    /**
     * Check-box item for one permission value. The label and tooltip come from EdbPermission, and
     * getValue lets a shared listener tell which value was picked.
     */
    public static class PermissionItem extends JCheckBoxMenuItem {
        int permission;
        PermissionItem(int value, boolean last, boolean st) {
            super(EdbPermission.getMLName(value, last).get());
            setToolTipText(EdbPermission.getMLName(value, last).get(MLText.Secondary));
            setFont(EdbGUI.MENU_FONT);
            setState(st);
            permission = value;
        }
        public int getValue() {
            return permission;
        }
    }
    /**
     * All items share one listener and one action command, so the listener must read getValue from
     * the source PermissionItem to learn the choice. The item equal to cvalue starts checked.
     */
    public static List<JMenuItem> createPermissionSelector(int cvalue, boolean last, ActionListener al, String cmd) {
        ArrayList<JMenuItem> list = new ArrayList<>();
        // one item for each permission value 0..7
        for (int i = 0; i < 8; i++) {
            PermissionItem mi;
            list.add(mi = new PermissionItem(i, last, i == cvalue));
            mi.addActionListener(al);
            mi.setActionCommand(cmd);
        }
        return list;
    }
	/**
	 * Builds a submenu with items for values 0 through 6 and checks the one equal to cvalue. No
	 * action command is set, so each item's label text serves as its command.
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
	 * Same items as the submenu version, values 0 through 6, appended to an existing popup menu.
	 */
	public static void createPermissionSelector(JPopupMenu m, int cvalue, boolean last, ActionListener al){
		for(int i=0; i<7; i++){
			PermissionItem mi;
			m.add(mi = new PermissionItem(i, last, i==cvalue));
			mi.addActionListener(al);
		}
	}
    /**
     * Caption with the Japanese main text as the primary language and the English main text as the
     * secondary one.
     */
    private static MLText makeMLCaption(EDB ec, EdbEID eid) {
        EdbCaption cap = ec.getCaption(eid);
        return new MLText(cap.getMainJapanese(), cap.getMainEnglish());
    }
    /**
     * Item that opens a table browser. With a relation mode and an entry of interest it opens the
     * table filtered to rows related to that entry; otherwise it opens the whole table.
     */
    public static class ItemTable extends Item implements ActionListener, EdbPhantomListener {
        EDB edb;
        EdbEID myEID;
        /**
         * Relation mode as passed by RelationalMenu ("REF", "OWN", "PERM" or "MAP") and the entry
         * the filter is built around.
         */
        String mode;
        EdbEID eoi;
        /**
         * Number of related rows, shown as "(n)" after the name when it is not zero.
         */
        int count;
        /**
         * Passing this to getMLName lets the item learn through phantomLoaded when the table's
         * name has finished loading.
         */
        ItemTable(EDB ec, EdbEIDHolder eh) {
            super(new MLText());
            this.myEID = eh.eid();
            this.edb = ec;
            setText(new MLText(new MLText("【"),edb.getMLName(myEID,this),new MLText("】")));
            addActionListener(this);
        }
        ItemTable(EDB ec, EdbEIDHolder eh, String moi, EdbEID eoi, int c) {
        	super(new MLText());
        	this.myEID = eh.eid();
        	this.edb = ec;
        	this.mode = moi;
        	this.eoi = eoi;
        	this.count = c;
        	// For example, a table named X with a count of 12 is labelled "【X】(12)"; a count of 0
        	// adds nothing.
        	setText(new MLText(new MLText("【"),edb.getMLName(myEID,this),new MLText("】"),new MLText(count==0?"":"("+count+")")));
        	addActionListener(this);
    	}
        /**
         * Once the entry is loaded, the label shows the table name if the entry is a table, or
         * otherwise "EID=" with the entry id, keeping the count suffix in both cases.
         */
        public void phantomLoaded(EdbPhantom p) {
            EdbObject o = p.getEDB().getPhantom(myEID, this);
            if (o.isTable()) setText(new MLText(new MLText("【"),edb.getMLName(myEID,this),new MLText("】"),new MLText(count==0?"":"("+count+")")));
            else setText(new MLText("EID="+p.eid()+(count==0?"":"("+count+")")));
        }
        /**
         * The filtered branch needs both a valid mode and a valid entry. The column condition's
         * last argument is false only for "MAP" and true for the other modes, and the mode and raw
         * id are also passed on to the browser.
         */
        public void actionPerformed(ActionEvent e) {
            String xn = edb.getTable(myEID).getXN();
        	if(TextUtility.textIsValid(mode) && eoi.isValid()){
        		EdbTableBrowser.openTableBrowser(edb, new EdbTableCondition(edb, xn, 
        				EdbColumnCondition.createCondition(edb, mode, eoi, !mode.equals("MAP"))),mode,eoi.get());
        	}else{
        		EdbTableBrowser.openTableBrowser(edb, xn);
        	}
        }
    }
    /**
     * Item that gathers every entry related to one entry across several tables and opens them
     * together in one catalogue browser.
     */
    public static class ItemCatalogue extends Item implements ActionListener {
    	EDB edb;
    	MLText title;
    	EdbCatalogue ca_tables;
    	String mode;
    	EdbEID eoi;
    	int count;
    	ItemCatalogue(EDB ec, MLText cap, MLText tit, EdbCatalogue ca, String moi, EdbEID eoi, int c) {
    		super(new MLText());
    		this.edb = ec;
    		this.title = tit;
    		this.ca_tables = ca;
    		this.mode = moi;
    		this.eoi = eoi;
    		this.count = c;
    		setText(new MLText(cap,new MLText(count==0?"":"("+count+")")));
    		addActionListener(this);
    	}
    	/**
    	 * For each table id in ca_tables it runs a query of the form xn.{MODE=\e{eoi}} for "MAP"
    	 * and xn.{MODE=\E{eoi}} for other modes, then merges all result ids into one catalogue.
    	 * Ids that getTable cannot resolve are skipped, and no browser opens when nothing was
    	 * found.
    	 */
    	public void actionPerformed(ActionEvent e) {
    		EdbCatalogue ca = new EdbCatalogue();
    		for(int i=0,num=ca_tables.size();i<num;i++){
    			EdbTable ti = edb.getTable(ca_tables.eid(i));
    			if(ti!=null){
    				String xn = ti.getXN();
    				EdbCatalogue ca0;
    				if(mode.equals("MAP"))
    					ca0 = edb.egLook(xn+".{"+mode+"=\\e{"+eoi+"}}");
    				else
    					ca0 = edb.egLook(xn+".{"+mode+"=\\E{"+eoi+"}}");
    				for(EdbEID eid: ca0.eidList())
    					ca.add(eid);
    			}
    		}
    		if(!ca.isEmpty())
    			EdbCatalogueBrowser.openCatalogueBrowser(edb, title.get(), ca);
    	}
    }

    /**
     * Open windows shared by all menus, newest first; Vector's methods are synchronized, so single
     * additions and removals from different threads do not interleave.
     */
    private static Vector<EdbWindow> windowList = new Vector<>();

    /**
     * Moves a window to the front. Removing it first keeps each window listed once, so re-adding
     * an existing window only reorders it.
     */
    public static void addWindow(EdbWindow w) {
        windowList.remove(w);
        windowList.add(0, w);
        windowList.trimToSize();
    }
    /**
     * Trimming keeps the backing array no larger than the list.
     */
    public static void removeWindow(EdbWindow w) {
        windowList.remove(w);
        windowList.trimToSize();
    }
    /**
     * Iterates over a copy so that a window may add or remove itself during its redraw without
     * disturbing the loop.
     */
    public static void redrawWindows() {
        for (EdbWindow w : new Vector<>(windowList)) w.edbWindowRedraw();
    }
    /**
     * Asks the windows newest first and stops at the first one that refuses, returning false;
     * windows asked before it may already be closed. An empty list returns true. The copy lets
     * closing windows remove themselves from the list during the loop.
     */
    public static boolean closeWindows(boolean force) {
        boolean all = true;
        for (EdbWindow w : new Vector<>(windowList)) {
            if (w.edbWindowClose(force) == false) {
                all = false;
                break;
            }
        }
        return all;
    }

    /**
     * Entry for one open window; choosing it shows that window. The label is the window's title at
     * the moment the item is built.
     */
    public static class ItemWindow extends Item implements ActionListener {
        EdbWindow win;
        ItemWindow(EdbWindow w) {
            super(w.edbWindowGetTitle());
            this.win = w;
            addActionListener(this);
        }
        public void actionPerformed(ActionEvent e) {
            win.edbWindowSetVisible(true);
        }
    }
    /**
     * Window menu refilled from windowList on every open, so it lists the windows open at that
     * moment.
     */
    public static class WindowMenu extends EdbMenu implements ActionListener {

        EDB edb;
        /**
         * Window this menu belongs to. The maximize items appear only when it is set, because they
         * resize this window.
         */
        EdbWindow menuContainerWindow;
        public WindowMenu(EDB edb) {
            super(new MLText("ウィンドウ","Window"), EdbGUI.MENUBAR_FONT);   		
            this.edb = edb;
        }
        public WindowMenu(EDB edb, EdbWindow win) {
            super(new MLText("ウィンドウ", "Window"));
            this.edb = edb;
            setFont(EdbGUI.MENUBAR_FONT);
            menuContainerWindow = win;
        }
        /**
         * Clears and refills the menu on each open. The command strings passed here equal the Act_
         * constants that actionPerformed matches.
         */
        public void edbMenuSelected(EdbMenu menu, MenuEvent e) {
            removeAll();
            int num = 0;
            for (EdbWindow w : new Vector<>(windowList)) {
                add(new ItemWindow(w));
            }
            if(menuContainerWindow!=null){
                addSeparator();
                add(new Item(new MLText("高さを最大化", "Maximize Height"), this, "jp.ac.ixteria.edb.gui.EdbMenu.WindowMenu.MaximizeHeight"));
                add(new Item(new MLText("幅を最大化", "Maximize Width"), this, "jp.ac.ixteria.edb.gui.EdbMenu.WindowMenu.MaximizeWidth"));
            }
            addSeparator();
            add(new Item(new MLText("ウィンドウポジショニングをリセット", "Reset Window Positioning"), this, "jp.ac.ixteria.edb.gui.EdbMenu.WindowMenu.ResetWindowPositioning"));
        }
        /**
         * Routes by action command; any command not listed here goes to EdbGUI's default handler.
         */
        public void actionPerformed(ActionEvent ae) {
            switch (ae.getActionCommand()) {
        	// Keeps x and width, and makes the window span the full screen height from the top
        	// edge.
        	case Act_MaximizeHeight:
        	{
        		Rectangle r = menuContainerWindow.getBounds();
        		r.y = 0;
        		r.height = EdbGUI.getScreenHeight();
        		menuContainerWindow.setBounds(r);
        		break;
        	}
        	// Keeps y and height, and makes the window span the full screen width from the left
        	// edge.
        	case Act_MaximizeWidth:
        	{
        		Rectangle r = menuContainerWindow.getBounds();
        		r.x = 0;
        		r.width = EdbGUI.getScreenWidth();
        		menuContainerWindow.setBounds(r);
        		break;
        	}
            case Act_ResetWindowPositioning:
                EdbGUI.resetPreferredBounds();
                break;
            default:
                EdbGUI.defaultActionPerformed(ae);
                break;
            }
        }

        static final String Act_MaximizeHeight = "jp.ac.ixteria.edb.gui.EdbMenu.WindowMenu.MaximizeHeight";
        static final String Act_MaximizeWidth = "jp.ac.ixteria.edb.gui.EdbMenu.WindowMenu.MaximizeWidth";        
        static final String Act_ResetWindowPositioning = "jp.ac.ixteria.edb.gui.EdbMenu.WindowMenu.ResetWindowPositioning";
    }
    /**
     * Help menu refilled on each open with fixed help pages, then the caller's actions, then
     * submenus for language, zoom and scrolling speed.
     */
    public static class HelpMenu extends EdbMenu {

        EDB edb;
        List<EdbAction> actions;

        /**
         * Flattens the action arrays in order. A null array is skipped, while a null action inside
         * an array is kept and later becomes a separator.
         */
        public HelpMenu(EDB ec, EdbAction[]... acts) {
            super(EdbGUI.mlt_Help, EdbGUI.MENUBAR_FONT);
            this.edb = ec;
            this.actions = new ArrayList<>();
            for (EdbAction[] act : acts) if (act != null) for (EdbAction a : act) this.actions.add(a);
        }
        public HelpMenu(EDB ec, EdbAction act) {
            this(ec, new EdbAction[][]{{act}});
        }

        /**
         * Rebuilding on every open lets the settings submenus show the current language,
         * magnification and speed.
         */
        public void edbMenuSelected(EdbMenu menu, MenuEvent e) {
            removeAll();
            add(new Item(new EdbHelpViewer.Action(edb,new MLText("EDBからのお知らせ","Notification from EDB"),"https://web.db.campus.example/Assistance/")));
            add(new Item(new EdbHelpViewer.Action(edb,new MLText("EDB/FAQ"),"http://cms.db.campus.example/DAV/organization/133039/FAQ/&action=show")));

            add(new Item(new EdbHelpViewer.Action(edb,new MLText("EdbAssistance"),"https://web.db.campus.example/Assistance/")));
            addSeparator();
            add(new Item(new EdbHelpViewer.Action(edb,new MLText("EDB/Java"),"http://cms.db.campus.example/dist/EDB/Java/doc/index.html")));
            // A null entry marks where a separator goes.
            for (EdbAction act : actions) {
                if (act != null)
                    add(new Item(act));
            else addSeparator();
            }
            addSeparator();
            add(new Item(new EdbHelpViewer.Action(edb,new MLText("EDB/CMS"),"http://cms.db.campus.example")));
            add(new Item(new EdbHelpViewer.Action(edb,new MLText("『教育研究者総覧』","『Educator and Researcher Directory』"),"http://pub2.db.campus.example/ERD/")));
            addSeparator();
            add(new LanguageMenu());
            add(new ZoomMenu());
            add(new ScrollingSpeedMenu());
        }
    }

    /**
     * Choice between English and Japanese; the check mark shows the current setting, and a
     * disabled last line repeats it.
     */
    public static class LanguageMenu extends EdbMenu implements ActionListener {
        public LanguageMenu() {
            super(new MLText("Language Setting"));
            MLText.ML ml = EdbGUI.getLanguage();
            for (MLText.ML l : new MLText.ML[]{MLText.EN, MLText.JA}) {
                // Each language's English name is both its label and its action command, which
                // actionPerformed matches back to the language.
                add(new CBItem(new MLText(MLText.getHumanReadableName(l).get(MLText.EN)), ml == l, this, MLText.getHumanReadableName(l).get(MLText.EN)));
            }
            addSeparator();
            add(new Item(new MLText("Current setting: "+MLText.getHumanReadableName(ml).get(MLText.EN)), false));
        }
        /**
         * Picks the language whose English name equals the command; a command that matches neither
         * falls back to Japanese. The notice says the setting applies to newly opened windows.
         */
        public void actionPerformed(ActionEvent ae) {
            MLText.ML ml = MLText.JA;
            String lang = ae.getActionCommand();
            for (MLText.ML l : new MLText.ML[]{MLText.EN, MLText.JA}) {
                if (MLText.getHumanReadableName(l).get(MLText.EN).equals(lang)) {
                    ml = l;
                }
            }
            EdbGUI.setLanguage(ml);
            EdbGUI.showNotice(null,
                    new MLText("Configure GUI language mode to "+MLText.getHumanReadableName(ml).get(MLText.EN)+".\n\nThis configuration will be referred by newly open window.\n(And also referred when next EdbClient execution.)", null)
                    );
        }
    }
    /**
     * Zoom choices from 300% down to 100%; the entry equal to the current magnification is
     * checked.
     */
    public static class ZoomMenu extends EdbMenu implements ActionListener {
        public ZoomMenu() {
            super(new MLText("ズーム","Zoom"));
            double mag = EdbGUI.getMagnification();
            for (double m : new double[]{3.0,2.5,2.0,1.75,1.5,1.25,1.0}) {
                // The comparison is exact on doubles, so a stored magnification that is not in the
                // list leaves every entry unchecked. The command holds the factor as text, not the
                // percentage, so that actionPerformed can parse it back.
                add(new CBItem(new MLText(TextUtility.textFromReal3g(0,m*100.0)+"%"), mag == m, this, TextUtility.textFromReal3g(2, m)));
            }
            addSeparator();
            add(new Item(new MLText(new MLText("現在: ","Current setting: "),new MLText(TextUtility.textFromReal3g(0,mag*100.0)+"%")), false));
        }
        /**
         * Parses the factor from the command and stores it; the notice reports it as a percentage,
         * so 1.25 appears as 125%.
         */
        public void actionPerformed(ActionEvent ae) {
            double mag = TextUtility.textToReal(ae.getActionCommand());
            EdbGUI.setMagnification(mag);
            EdbGUI.showNotice(
                    null,
                    new MLText("文字の拡大率を"+TextUtility.textFromReal3g(0, mag*100.0)+"%に設定しました．\n\n設定は新規に開くウィンドウから適用されます．\n（この設定は次回起動時にも参照されます．）",
                    		"Magnificaxtion ratio is set with"+TextUtility.textFromReal3g(0, mag*100.0)+"%.\n\nThis configuration will be referred by newly open window.\n(And also referred when next EdbClient execution.)")
                    );
        }
    }

    /**
     * Scrolling speed choices from ×5 down to ×1, checked the same way as the zoom entries.
     */
    public static class ScrollingSpeedMenu extends EdbMenu implements ActionListener {
        public ScrollingSpeedMenu() {
            super(new MLText("スクロール速度","Scrolling Speed"));
            double speed = EdbGUI.getScrollingSpeed();
            for (double m : new double[]{5.0,4.0,3.0,2.0,1.0}) {
                add(new CBItem(new MLText("×"+TextUtility.textFromReal3g(1,m)), speed == m, this, TextUtility.textFromReal3g(1, m)));
            }
            addSeparator();
            add(new Item(new MLText(new MLText("現在: ","Current setting: "),new MLText("×"+TextUtility.textFromReal3g(1,speed))), false));
        }
        /**
         * Parses the speed back from the command text, stores it and shows a notice with the new
         * value.
         */
        public void actionPerformed(ActionEvent ae) {
            double speed = TextUtility.textToReal(ae.getActionCommand());
            EdbGUI.setScrollingSpeed(speed);
            EdbGUI.showNotice(
                    null,
                    new MLText("ポインターによるスクロール速度を×"+TextUtility.textFromReal3g(1, speed)+"に設定しました．\n（この設定は次回起動時にも参照されます．）",
                    		"Scrolling speed is set with \u00d7"+TextUtility.textFromReal3g(1, speed)+"%.\n\n(And also referred when next EdbClient execution.)")
                    );
        }
    }


    /**
     * Callback for code that must react each time an EdbMenu opens; it runs after the menu's own
     * edbMenuSelected.
     */
    public static interface EdbMenuListener {
        public void edbMenuSelected(EdbMenu menu, MenuEvent e);
    }
    
    /**
     * Target of EditMenu: each enabled query is asked when the menu opens, and each perform method
     * runs when its item is chosen.
     */
    public static interface EditMenuListener {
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
    /**
     * Standard Edit menu whose items forward to an EditMenuListener; their enabled states are
     * refreshed from that listener on every open.
     */
    public static class EditMenu extends EdbMenu implements ActionListener {
        EditMenuListener listener;
        public EditMenu(MLText title, EditMenuListener lis) {
            this(title, null, null, lis);
        }
        public EditMenu(String title, JMenuItem[] pre, JMenuItem[] post, EditMenuListener lis) {
            this(new MLText(title), pre, post, lis);
        }
        /**
         * Caller items go before and after the edit items, with a null entry in pre or post
         * becoming a separator and each block set apart by a separator. Undo starts enabled and
         * the others start disabled until the first open asks the listener. Clear has no
         * accelerator; the others use the platform shortcut modifier with Z, X, C, V, D and A.
         */
        public EditMenu(MLText title, JMenuItem[] pre, JMenuItem[] post, EditMenuListener lis) {
            super(title, EdbGUI.MENUBAR_FONT);
            this.listener = lis;
            int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
            if (pre != null) {
                for (JMenuItem mi : pre) {
                    if (mi != null) add(mi);
                else addSeparator();
                }
                addSeparator();
            }
            add(mi_Undo = new Item(EdbGUI.mlt_Undo, KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutKeyMask), this, "jp.ac.ixteria.edb.gui.EdbGUI.Undo", true));
            addSeparator();
            add(mi_Cut = new Item(EdbGUI.mlt_Cut, KeyStroke.getKeyStroke(KeyEvent.VK_X, shortcutKeyMask), this, "jp.ac.ixteria.edb.gui.EdbGUI.Cut", false));
            add(mi_Copy = new Item(EdbGUI.mlt_Copy, KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask), this, "jp.ac.ixteria.edb.gui.EdbGUI.Copy", false));
            add(mi_Paste = new Item(EdbGUI.mlt_Paste, KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutKeyMask), this, "jp.ac.ixteria.edb.gui.EdbGUI.Paste", false));
            add(mi_Clear = new Item(EdbGUI.mlt_Clear, this, "jp.ac.ixteria.edb.gui.EdbGUI.Clear", false));
            add(mi_Duplicate = new Item(EdbGUI.mlt_Duplicate, KeyStroke.getKeyStroke(KeyEvent.VK_D, shortcutKeyMask), this, "jp.ac.ixteria.edb.gui.EdbGUI.Duplicate", false));
            addSeparator();
            add(mi_SelectAll = new Item(EdbGUI.mlt_SelectAll, KeyStroke.getKeyStroke(KeyEvent.VK_A, shortcutKeyMask), this, "jp.ac.ixteria.edb.gui.EdbGUI.SelectAll", false));
            if (post != null) {
                addSeparator();
                for (JMenuItem mi : post) {
                    if (mi != null) add(mi);
                else addSeparator();
                }
            }
        }
        JMenuItem mi_Undo;
        JMenuItem mi_Cut;
        JMenuItem mi_Copy;
        JMenuItem mi_Paste;
        JMenuItem mi_Clear;
        JMenuItem mi_Duplicate;
        JMenuItem mi_SelectAll;
        /**
         * Dispatches on the command strings set in the constructor; any other command, such as one
         * from a caller item wired to this menu, goes to EdbGUI's default handler.
         */
        public void actionPerformed(ActionEvent ae) {
            switch (ae.getActionCommand()) {
            case "jp.ac.ixteria.edb.gui.EdbGUI.Undo":
                listener.editActionPerformUndo();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.Cut":
                listener.editActionPerformCut();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.Copy":
                listener.editActionPerformCopy();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.Paste":
                listener.editActionPerformPaste();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.Clear":
                listener.editActionPerformClear();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.Duplicate":
                listener.editActionPerformDuplicate();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.SelectAll":
                listener.editActionPerformSelectAll();
                break;
            default:
                EdbGUI.defaultActionPerformed(ae);
                break;
            }
        }
        /**
         * The listener is asked on every open, so each item's enabled state matches what the
         * listener reports at that moment.
         */
        public void edbMenuSelected(EdbMenu menu, MenuEvent e) {
            mi_Undo.setEnabled(listener.editActionEnabledUndo());
            mi_Cut.setEnabled(listener.editActionEnabledCut());
            mi_Copy.setEnabled(listener.editActionEnabledCopy());
            mi_Paste.setEnabled( listener.editActionEnabledPaste());
            mi_Clear.setEnabled(listener.editActionEnabledClear());
            mi_Duplicate.setEnabled(listener.editActionEnabledDuplicate());
            mi_SelectAll.setEnabled(listener.editActionEnabledSelectAll());
        }
    }

    /**
     * These factories wrap an EdbBrowser action for the entry in an Item with the given enabled
     * state.
     */
    public static Item createItem_Browse(EDB edb, EdbEIDHolder eh, boolean enable) {
        return new Item(new EdbBrowser.OpenAction(edb, EdbGUI.mlt_info_Browse(eh), eh), enable);
    }
    public static Item createItem_BrowseWeb(EDB edb, EdbEIDHolder eh, boolean enable) {
        return new Item(new EdbBrowser.OpenWebAction(edb, EdbGUI.mlt_info_BrowseWeb(eh), eh), enable);
    }
    public static Item createItem_BrowseEdbAssistance(EDB edb, EdbEIDHolder eh, boolean enable) {
        return new Item(new EdbBrowser.OpenEdbAssistanceAction(edb, EdbGUI.mlt_info_BrowseEdbAssistance(eh), eh), enable);
    }
    public static Item createItem_BrowseHistoryWeb(EDB edb, EdbEIDHolder eh, boolean enable) {
        return new Item(new EdbBrowser.OpenHistoryWebAction(edb, EdbGUI.mlt_info_BrowseHistoryWeb(eh), eh), enable);
    }


    /**
     * Menu titled with an entry's caption that offers three ways to browse the entry and a submenu
     * of related information.
     */
    public static class PersonMenu extends EdbMenu implements ActionListener {
        EDB edb;
        EdbEID myEID;
        public PersonMenu(EDB ec, int eid) {
            this(ec, new EdbEID(eid));
        }
        /**
         * The caption is computed twice because super must run before any local variable can be
         * used. The browse items are enabled only when the id is valid, while the relational
         * submenu is always enabled.
         */
        public PersonMenu(EDB ec, EdbEID eid) {
            super(makeMLCaption(ec, eid), EdbGUI.MENUBAR_FONT);
            MLText cap = makeMLCaption(ec, eid);
            this.edb = ec;
            this.myEID = eid;
            this.add(new Item(new MLText(new MLText("「","Browse 「"), cap, new MLText("」を閲覧","」")), this, "jp.ac.ixteria.edb.gui.EdbGUI.Browse", myEID.isValid()));
            this.add(new Item(new MLText(new MLText("「","Browse 「"), cap, new MLText("」をEdbAssistance閲覧","」")), this, "jp.ac.ixteria.edb.gui.EdbGUI.EdbAssistance", myEID.isValid()));
            this.add(new Item(new MLText(new MLText("「","Browse 「"), cap, new MLText("」をWeb閲覧","」")), this, "jp.ac.ixteria.edb.gui.EdbGUI.BrowseWeb", myEID.isValid()));
            this.add(new RelationalMenu(edb, new MLText(new MLText("「","Related to 「"), cap, new MLText("」の関連情報","」")), myEID, true));
        }
        public void actionPerformed(ActionEvent ae) {
            switch (ae.getActionCommand()) {
            // Opens the browser on a new thread so the event dispatch thread is not held while it
            // loads.
            case "jp.ac.ixteria.edb.gui.EdbGUI.Browse":{
    			new Thread(new Runnable(){
    				public void run(){
    					EdbBrowser.openBrowser(edb, myEID.get());
    				}
    			}).start();
                break;
            }
            case "jp.ac.ixteria.edb.gui.EdbGUI.EdbAssistance":{
            	EDB.openEdbAssistance(myEID);
                break;
            }
            case "jp.ac.ixteria.edb.gui.EdbGUI.BrowseWeb":
            	EdbBrowser.openWebBrowser(edb, myEID.get());
                break;
            default:
                EdbGUI.defaultActionPerformed(ae);
                break;
            }
        }
    }
    /**
     * Table menu built once, on its first open: items for recent updates and for all tables, then
     * one item per regular table and a submenu of auxiliary tables.
     */
    public static class TableMenu extends EdbMenu implements ActionListener {
        EDB edb;
        boolean created = false;
        public TableMenu(EDB edb) {
            super(new MLText("テーブル","Table"), EdbGUI.MENUBAR_FONT);			
            this.edb = edb;
        }
        /**
         * The created flag stops later opens from adding the items again, so the table lists are
         * not read again afterwards.
         */
        public void edbMenuSelected(EdbMenu menu, MenuEvent e) {
            if (created) return;
            add(new Item(new MLText("最近の登録情報...","Recently Updated..."), this, Act_ShowRecentlyUpdated));
            addSeparator();
            add(new Item(new MLText("全テーブル一覧...","List of All Tables..."), this, Act_ListOfAllTables));
            addSeparator();
            EdbCatalogue
                ca_reg = edb.getRegularTables(),
                ca_aux = edb.getAuxiliaryTables();
            for (EdbEID eid : ca_reg.eidList()) add(new ItemTable(edb, eid));
            EdbMenu cm = new EdbMenu(new MLText("補助テーブル","Auxiliary Tables"));
            add(cm);
            for (EdbEID eid : ca_aux.eidList()) cm.add(new ItemTable(edb, eid));
            created = true;
        }
        public void actionPerformed(ActionEvent ae) {
            switch (ae.getActionCommand()) {
            case Act_ShowRecentlyUpdated:
                // Spinner from 0.5 to 30 days, starting at 1, in steps of 1.
                SpinnerNumberModel model = new SpinnerNumberModel(1.0, 0.5, 30.0, 1.0);
                int result;
                JSpinner daySpinner;
                // The dialog uses yes/no buttons but compares the result with OK_OPTION; the two
                // share the value 0, so pressing the first button proceeds.
                if ((result = JOptionPane.showOptionDialog(null, 
                        new Object[]{new MLText("期間(日数)を入力","Input period (days)"), daySpinner = new JSpinner(model)},
                        "Fresh Information",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null
                        )) == JOptionPane.OK_OPTION) {
                    try {
                        // Commits text typed into the spinner; if the text does not parse, the
                        // model keeps its last valid value.
                        daySpinner.commitEdit();
                    } catch (ParseException e) { /* unexpected */ }
                    double days = model.getNumber().doubleValue();
                    // Converts days to seconds, so 1.5 days gives 129600.
                    if (days > 0) EdbCatalogueBrowser.openFreshBrowser(edb, (int)(days*24*60*60));
                }
                break;
            case Act_ListOfAllTables:
                EdbTableCatalogueBrowser.open(edb);
                break;
            default:
                EdbGUI.defaultActionPerformed(ae);
                break;
            }
        }

        static final String Act_ShowRecentlyUpdated = "jp.ac.ixteria.edb.gui.EdbMenu.TableMenu.ShowRecentlyUpdated";
        static final String Act_ListOfAllTables = "jp.ac.ixteria.edb.gui.EdbMenu.TableMenu.ListOfAllTables";
    }
    /**
     * Clears the stored choice history for one table name when its menu item is chosen.
     */
    private static final class FootprintRemover implements ActionListener {
        String xn;
        FootprintRemover(String x) {
            xn = x;
        }
        public void actionPerformed(ActionEvent ae) {
            EdbPreferences.removeFootprints(xn);
        }
    }
    /**
     * One ItemEID per id, in list order, each reporting to the same listener.
     */
    private static EdbMenu makeEIDSelector(EDB edb, MLText cap, List<EdbEID> list, EdbEIDListener lis) {
        EdbMenu sm = new EdbMenu(cap);
        for (EdbEID eid : list) sm.add(new ItemEID(edb, eid, lis));
        return sm;
    }
    /**
     * History submenu built from the stored footprints for a table, at most nreq ids, with a
     * clear-history item only when the history is not empty.
     */
    private static EdbMenu makeEIDSelector(EDB edb, MLText cap, String xn, int nreq, EdbEIDListener lis) {
        List<EdbEID> list = EdbPreferences.getFootprints(xn, nreq);
        EdbMenu sm = makeEIDSelector(edb, cap, list, lis);
        if (!list.isEmpty()) sm.add(new Item(new MLText("---[以上のリストを消去]---","---[Clear Above List]---"), new FootprintRemover(xn)));
        return sm;
    }
    /**
     * Fills the submenu from the history first. If fewer than nreq ids came back and a candidate
     * condition is given, it adds query results that are not already in the history until the
     * submenu holds nreq items; with nreq 45 and 10 history ids, up to 35 candidates are added.
     * The clear item is appended after this loop, so it never counts toward nreq.
     */
    private static EdbMenu makeEIDSelector(EDB edb, MLText cap, String xn, int nreq, String cc, EdbEIDListener lis) {
        List<EdbEID> list = EdbPreferences.getFootprints(xn, nreq);
        EdbMenu sm = makeEIDSelector(edb, cap, list, lis);
        if (list.size() < nreq && TextUtility.textIsValid(cc)) {
            EdbCatalogue ca0 = edb.egLook(xn+".{"+cc+"}");
            for (EdbEID eid : ca0.eidList()) {
                if (list.contains(eid)) continue;
                sm.add(new ItemEID(edb, eid, lis));
                if (sm.getItemCount() < nreq) continue;
                else break;
            }
        }
        if (!list.isEmpty()) sm.add(new Item(new MLText("---[以上のリストを消去]---",
        		"---[Clear Above List]---"), new FootprintRemover(xn)));
        return sm;
    }
    /**
     * Same selector, captioned with the table's name and using the table's XN as the history key.
     */
    private static EdbMenu makeEIDSelector(EDB edb, EdbTable ti, int nreq, String cc, EdbEIDListener lis) {
        return makeEIDSelector(
                edb, 
                new MLText(new MLText("⇒選択:【","⇒Choose:【"),
                    ti.getMLName(),
                    new MLText("】〔選択履歴〕","】〔History〕")), 
                ti.getXN(), 
                nreq, cc, lis
                );
    }
    /**
     * Submenu listing a hierarchy below a top entry. It is built on a background thread that the
     * constructor starts, so the queries can run before the user opens the menu.
     */
    static class HierarchySelectorMaker extends EdbMenu implements Runnable {
        EDB edb;
        EdbTable mtable;
        EdbEID top;
        EdbTableCondition con_tree;
        EdbTableCondition con_select;
        EdbCatalogue ca_tree;
        EdbCatalogue ca_select;
        boolean include_top;
        EdbEIDListener lis;
        boolean created = false;
        HierarchySelectorMaker(MLText cap, EDB ec, EdbTable mti, EdbEID t, EdbTableCondition con_t, EdbTableCondition con_s, boolean intop, EdbEIDListener l) {
            super(cap);
            this.edb = ec;
            this.mtable = mti;
            this.top = t;
            this.con_tree = con_t;
            this.con_select = con_s;
            this.include_top = intop;
            this.lis = l;
            collector = new Thread(this);
            collector.start();
        }
        /**
         * Collector thread; it is set to null once it has been joined.
         */
        Thread collector = null;
        /**
         * Queries the tree set and the selectable set, adds top to the selectable set when
         * requested, and prefetches the tree's objects before the getTuple calls. The top entry
         * comes first if it is selectable. Each direct child gets a submenu of its own subtree,
         * with the child itself at index 0 when selectable, or a single indented item when its
         * subtree is empty. Each handled id is removed from both sets, so later scans see fewer
         * ids and no id is placed twice.
         */
        public void run() {
            ca_tree = edb.egLook(con_tree);
            ca_select = edb.egLook(con_select);
            if (include_top) {
                ca_select.add(top);
            }
            ca_tree.prefetchObjects(edb);
            if (ca_select.contains(top)) add(new ItemEID(edb, top, 2, lis));
            for (EdbEID eid : ca_tree.eidList()) {
                EdbTuple tuple = edb.getTuple(eid);
                if (!top.equals(tuple.getHierarchyParent())) continue;
                EdbMenu m = makeHierarchySelector(edb, eid);
                if (m != null && m.getItemCount() > 0) {
                    if (ca_select.contains(eid)) m.add(new ItemEID(edb, eid, 2, lis), 0);
                    add(m);
                }
                else if (ca_select.contains(eid)) add(new ItemEID(edb, eid, "　", 2, "", lis));
                ca_tree.remove(eid);
                ca_select.remove(eid);
            }
        }
        /**
         * On the first open it blocks until the collector has finished, so the menu is complete
         * when shown; an interrupted join is retried until it succeeds.
         */
        public void edbMenuSelected(EdbMenu menu, MenuEvent e) {
            if (created) return;
            created = true;
            while (collector != null) {
                try {
                    collector.join();
                    collector = null;
                } catch (InterruptedException e1) { }
            }
        }
        /**
         * Recursive step: builds a submenu captioned with the parent's caption in mode 2 that
         * holds the parent's direct children, each built the same way. With nothing below the
         * parent it returns an empty submenu, which the caller replaces with a single item.
         */
        private EdbMenu makeHierarchySelector(EDB edb, EdbEID parent) {
            EdbCaption cap = edb.getCaption(parent, 2);
            EdbMenu sm = new EdbMenu(new MLText("　"+cap.getMain(), "　"+cap.getMainEnglish()));
            for (EdbEID eid : ca_tree.eidList()) {
                EdbTuple tuple = edb.getTuple(eid);
                if (!parent.equals(tuple.getHierarchyParent())) continue;
                EdbMenu m = makeHierarchySelector(edb, eid);
                if (m != null && m.getItemCount() > 0) {
                    if (ca_select.contains(eid)) m.add(new ItemEID(edb, eid, 2, lis), 0);
                    sm.add(m);
                }
                else if (ca_select.contains(eid)) sm.add(new ItemEID(edb, eid, "　", 2, "", lis));
                ca_tree.remove(eid);
                ca_select.remove(eid);
            }
            return sm;
        }
    }
    /**
     * Item that opens a table browser for the condition; its tooltip tells the user to drag and
     * drop entries from that browser.
     */
    private static Item makeTableSelector(EdbTableCondition tcon) {
        Item mi = new Item(
                new MLText(new MLText("⇒テーブル【","⇒Choose in Table【"), tcon.getTable().getMLName(), new MLText("】から選択...","】...")), 
                new EdbTableBrowser.TableBrowseAction(tcon.getEDB(), new MLText("選択","Selection").get(), tcon)
                );
        mi.setToolTipText("テーブルブラウザに表示された情報をドラッグ&ドロップして下さい");
        return mi;
    }
    /**
     * Builds the selectors for a mapped column. A column-history submenu comes first. Then each
     * mapping table gets a full-list or history submenu, a hierarchy submenu when it is an
     * organization table and, unless the whole table was listed, a table-browser item. No maps
     * gives an empty list, and a map without a mapping table is skipped.
     */
    public static List<JMenuItem> createMaptoSelector(Iterable<EdbMaplookup> maps, EdbDatum datum, EdbEIDListener lis) {
        ArrayList<JMenuItem> list = new ArrayList<>();
        if (maps==null || !maps.iterator().hasNext()) return list;
        EDB edb = datum.getEDB();
        EdbMenu sm = makeEIDSelector(
                edb,
                new MLText("⇒選択:〔項目履歴〕", "⇒Choose:〔Column History〕"), 
                datum.getXN(), getMenuMaxItems(), lis
                );
        list.add(sm);
        if (sm.getItemCount() <= 0) sm.setEnabled(false);
        for (EdbMaplookup map : maps) {
            String cc = "";
            EdbTable mtable = map.getMappingTable();
            if (mtable == null) continue;
            List<EdbCandidateCondition> cclist = map.getCandidateConditions();
            EdbTableCondition tcon = new EdbTableCondition(mtable, new EdbCondition[0]);
            // Each candidate condition is added twice: as query text, joined with spaces and
            // flattened to one line for the history filler, and as a column condition for the
            // table browser and the hierarchy.
            if (cclist != null) {
                for (EdbCandidateCondition ccon : cclist) {
                    cc += " " + ccon.makeCondition(mtable, datum.getTuple());
                    tcon.addCondition(ccon.makeColumnCondition(mtable, datum.getTuple()));
                }
                cc = TextUtility.textToOneLine(cc);
            }
            boolean showAll = false;
            EdbCatalogue ca = null;
            // An auxiliary table with fewer rows than the menu limit is listed in full, and that
            // list takes the place of both the history submenu and the table-browser item.
            if(mtable.isAuxiliary()){
            	ca = mtable.getAllTuples();
                if(ca!=null && ca.size()<getMenuMaxItems()){
                	list.add(makeEIDSelector(edb,
                			new MLText(new MLText("⇒選択:【","⇒Choose:【"),mtable.getMLName(),new MLText("】")),
                			ca.eidList(),lis));
                	showAll = true;
                }
            }
            if(!showAll){
            	EdbMenu sm1 = makeEIDSelector(edb, mtable, getMenuMaxItems(), cc, lis);
            	if (sm1.getItemCount() == 0) sm1.setEnabled(false);
            	list.add(sm1);
            }
            // For organization tables the hierarchy starts at the fixed top organization. The
            // conditioned query tells whether that top itself meets the candidate conditions and
            // should therefore be selectable.
            if (mtable.isOrganization()) {
                EdbEID top = EDB.EID_MyOrganizationTop;
                ca = edb.egLook(tcon);
                EdbTableCondition tcon_tree = new EdbTableCondition(mtable, new EdbCondition[0]);
                tcon_tree.addCondition(EdbColumnCondition.createCondition(mtable.getHierarchyColumn(), top));
                EdbTableCondition tcon_select = new EdbTableCondition(mtable, new EdbCondition[0]);
                if (cclist != null) {
                    for (EdbCandidateCondition ccon : cclist) {
                        tcon_select.addCondition(ccon.makeColumnCondition(mtable, datum.getTuple()));
                    }
                }
                HierarchySelectorMaker hsm = new HierarchySelectorMaker(
                        new MLText(new MLText("⇒選択:【","⇒Choose:【"),mtable.getMLName(),new MLText("】〔","】〔in "),edb.getMLName(top),new MLText("内〕","〕")),
                        edb, mtable, top, tcon_tree, tcon_select, ca.contains(top), lis
                        );
                list.add(hsm);
            }
            if(!showAll)
            	list.add(makeTableSelector(tcon));
        }
        return list;
    }
    /**
     * Variant without a datum: it adds the history submenu only when xn is valid, and for each
     * mapping table a history-only selector and an item that browses the unfiltered table.
     */
    public static List<JMenuItem> createMaptoSelector(EDB edb, Iterable<EdbMaplookup> maps, String xn, EdbEIDListener lis) {
        ArrayList<JMenuItem> list = new ArrayList<>();
        if (maps==null || !maps.iterator().hasNext()) return list;
        if (TextUtility.textIsValid(xn)) {
            EdbMenu sm = makeEIDSelector(
                    edb,
                    new MLText("⇒選択:〔項目履歴〕", "⇒Choose:〔Column History〕"), 
                    xn, getMenuMaxItems(), lis
                    );
            list.add(sm);
            if (sm.getItemCount() <= 0) sm.setEnabled(false);
        }
        for (EdbMaplookup map : maps) {
            EdbTable mtable = map.getMappingTable();
            if (mtable == null) continue;
            EdbTableCondition tcon = new EdbTableCondition(mtable, new EdbCondition[0]);
            EdbMenu sm = makeEIDSelector(edb, mtable, getMenuMaxItems(), "", lis);
            if (sm.getItemCount() == 0) sm.setEnabled(false);
            list.add(sm);
            list.add(makeTableSelector(tcon));
        }
        return list;
    }
    /**
     * Only table-browser items, one per map whose makeTableCondition yields a condition; a null
     * map collection gives an empty list.
     */
    public static List<Item> createMaptoSelector(Iterable<EdbMaplookup> maps, EdbDatum datum) {
        ArrayList<Item> list = new ArrayList<>();
        if (maps == null) return list;
        for (EdbMaplookup map : maps) {
            EdbTableCondition tcon = map.makeTableCondition(datum.getTuple());
            if (tcon == null) continue;
            list.add(makeTableSelector(tcon));
        }
        return list;
    }
    /**
     * Submenu of information related to one entry in four groups (referring, owned, with
     * authority, mapping), followed by links to the entry's pages when they exist.
     */
    public static class RelationalMenu extends EdbMenu {
    	EDB edb;
    	MLText myTitle;
    	/**
    	 * Database age at the last rebuild; it starts at 0.
    	 */
    	int myAge = 0;
    	EdbEID myEID;
    	public RelationalMenu(EDB ec, EdbEIDHolder eh){
    		this(ec, new MLText("関連情報","Related"), eh,true);
    	}
    	public RelationalMenu(EDB ec, int eid){
    		this(ec, new EdbEID(eid));
    	}
    	public RelationalMenu(EDB ec, String title, int eid, boolean b){
    		this(ec, new MLText(title), new EdbEID(eid), b);
    	}
        /**
         * The title is kept so that each catalogue window can be titled with it plus the group
         * name; b sets whether the menu is enabled.
         */
        public RelationalMenu(EDB ec, MLText title, EdbEIDHolder eh, boolean b){
            super(title, EdbGUI.MENUBAR_FONT);
            this.myTitle = title;
            this.edb = ec;
            this.myEID = eh.eid();
            setEnabled(b);
        }
        /**
         * Rebuilds only when the database age has grown past the age recorded at the last build,
         * so repeated opens reuse the items. Each group's query gives one result per table with a
         * count, and an empty result gives a single disabled "(none)" item.
         */
        public void edbMenuSelected(EdbMenu menu, MenuEvent e) {
            int age = edb.getAge();
            if(myAge >= age) return;
            myAge = age;
            removeAll();
            List<Object> trList = edb.egTRCount(myEID).toList();
            List<Object> toList = edb.egTOCount(myEID).toList();
            List<Object> tpList = edb.egTPCount(myEID).toList();
            List<Object> tmList = edb.egTMCount(myEID).toList();
            if (trList.isEmpty()){
                add(new Item(new MLText("参照している情報(なし)","Referring (none)"), false));
        	}else{
        		EdbMenu sm = new EdbMenu(new MLText("参照している情報","Referring..."));
        		int allnum = 0;
        		EdbCatalogue ca_tables = new EdbCatalogue();
        		// Each result holds a table id and the number of related rows in that table. Every
        		// table gets an item, but only tables with a non-zero count join the catalogue,
        		// whose label shows the summed count; counts of 3 and 0 give a catalogue of one
        		// table labelled "(3)".
        		for(Object o: trList){
        			EdbGate.ResEETX res = (EdbGate.ResEETX)o;
        			int num = res.getContentAsInt();
    		   		sm.add(new EdbMenu.ItemTable(edb, res, "REF", myEID, num));
        			allnum += num;
        			if(num>0) ca_tables.add(res.eid());
        		}
        		sm.addSeparator();
        		sm.add(new EdbMenu.ItemCatalogue(
        				edb,
        				new MLText("全情報のカタログ...",
        						"Catalogue of all information..."),
        				new MLText(myTitle.get(MLText.JA)+"(参照)",
        						myTitle.get(MLText.EN)+"(Referring)"),
        				ca_tables,
        				"REF",
        				myEID,
        				allnum));
            	add(sm);
        	}
	    	if (toList.isEmpty()){
	            add(new Item(new MLText("所有している情報(なし)","Owned (none)"), false));
	    	}else{
	    		EdbMenu sm = new EdbMenu(new MLText("所有している情報","Owned..."));
	    		int allnum = 0;
	    		EdbCatalogue ca_tables = new EdbCatalogue();
	    		// Same per-table pattern as the referring group, with the mode "OWN".
	    		for(Object o: toList){
	    			EdbGate.ResEETX res = (EdbGate.ResEETX)o;
	    			int num = res.getContentAsInt();
		    		sm.add(new EdbMenu.ItemTable(edb, res, "OWN", myEID, num));
		    		allnum += num;
		    		if(num>0) ca_tables.add(res.eid());
	    		}
	    		sm.addSeparator();
	    		sm.add(new EdbMenu.ItemCatalogue(
	    				edb,
	    				new MLText("全情報のカタログ...",
	    						"Catalogue of all information..."),
	    				new MLText(myTitle.get(MLText.JA)+"(所有)",
	    						myTitle.get(MLText.EN)+"(Owned)"),
	    				ca_tables,
	    				"OWN",
	    				myEID,
	    				allnum));
	        	add(sm);
	    	}
	    	if (tpList.isEmpty()){
	            add(new Item(new MLText("権限をもつ情報(なし)","Transferring Authority (none)"), false));
	    	}else{
	    		EdbMenu sm = new EdbMenu(new MLText("権限をもつ情報","Transferring Authority..."));
	    		int allnum = 0;
	    		EdbCatalogue ca_tables = new EdbCatalogue();
	    		// Same per-table pattern, with the mode "PERM".
	    		for(Object o: tpList){
	    			EdbGate.ResEETX res = (EdbGate.ResEETX)o;
	    			int num = res.getContentAsInt();
		    		sm.add(new EdbMenu.ItemTable(edb, res, "PERM", myEID, num));
		    		allnum += num;
		    		if(num>0) ca_tables.add(res.eid());
	    		}
	    		sm.addSeparator();
	    		sm.add(new EdbMenu.ItemCatalogue(
	    				edb,
	    				new MLText("全情報のカタログ...",
	    						"Catalogue of all information..."),
	    				new MLText(myTitle.get(MLText.JA)+"(権限)",
	    						myTitle.get(MLText.EN)+"(Transferring Authority)"),
	    				ca_tables,
	    				"PERM",
	    				myEID,
	    				allnum));
	        	add(sm);
	    	}
	    	if (tmList.isEmpty()){
	            add(new Item(new MLText("マップしている情報(なし)","Mapping (none)"), false));
	    	}else{
	    		EdbMenu sm = new EdbMenu(new MLText("マップしている情報","Mapping..."));
	    		int allnum = 0;
	    		EdbCatalogue ca_tables = new EdbCatalogue();
	    		// Same per-table pattern, with the mode "MAP", which the table and catalogue items
	    		// handle with their own condition form.
	    		for(Object o: tmList){
	    			EdbGate.ResEETX res = (EdbGate.ResEETX)o;
	    			int num = res.getContentAsInt();
		    		sm.add(new EdbMenu.ItemTable(edb, res, "MAP", myEID, num));
		    		allnum += num;
		    		if(num>0) ca_tables.add(res.eid());
	    		}
	    		sm.addSeparator();
	    		sm.add(new EdbMenu.ItemCatalogue(
	    				edb,
	    				new MLText("全情報のカタログ...",
	    						"Catalogue of all information..."),
	    				new MLText(myTitle.get(MLText.JA)+"(マップ)",
	    						myTitle.get(MLText.EN)+"(Mapping)"),
	    				ca_tables,
	    				"MAP",
	    				myEID,
	    				allnum));
	        	add(sm);
	    	}
	    	// The CMS and directory links share one separator, added before whichever of them
	    	// comes first.
	    	boolean sep_added = false;
            String s = edb.getCMSLocation(myEID);
            if(TextUtility.textIsValid(s)){
            	addSeparator();
            	sep_added = true;
                add(new Item(new EdbHelpViewer.Action(edb,new MLText("EDB/CMS"), s)));
            }
            s = edb.getERDLocation(myEID);
            if(TextUtility.textIsValid(s)){
            	if(!sep_added){
                	addSeparator();
                	sep_added = true;
            	}
            add(new Item(new EdbHelpViewer.Action(edb,new MLText("『教育研究者総覧』","『Educator and Researcher Directory』"),s)));
            }
        }
    }
    
}
