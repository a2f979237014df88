/*
 * Manages one section of an evaluation sheet: an ordered list of SectionItem objects created by
 * reflection from the section's class, plus the Swing tab that shows them. Section metadata (id,
 * title, field descriptions, string arrays) is read from public static fields of that class.
 * parseXML and parseUTLF replace the list and append one blank item; the duplicate, remove and
 * move methods mark the sheet modified and rebuild the tab through refreshPane. makePane must run
 * before refreshPane or refreshValue, which reuse the panel it creates. ItemDropListener turns
 * dropped files, EIDs, EID catalogues and items into list changes.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbHelpViewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 教員業績評価システムの2005版におけるセクション．
 */
public class ESSection {
	/**
	 * Element names shared by makeXML and parseXML; changing them stops saved sheets from loading
	 * back into their sections.
	 */
	static final String ES_EN_SECTION = "Section";
	static final String ES_EN_ITEM = "Item";
	static final String ES_EN_ID = "ID";

	/**
	 * Owning category; through category.es it reaches the sheet for the modified flag, repaint,
	 * EDB access and the help anchor numbering.
	 */
	ESCategory category;

	/**
	 * セクションに対応するクラス．
	 */
	Class c;

	/**
	 * アイテムの一覧．
	 */
	private ArrayList itemList = new ArrayList();

	/**
	 * セクションの構築．
	 * @param c セクションに対応するクラス．
	 */
	ESSection(ESCategory category, Class c) {
		this.category = category;
		this.c = c;
	}

	/**
	 * Reads the static String field "id" of the section class (get(null) works because the field
	 * is static); a missing or inaccessible field is printed and the default "○" is returned.
	 * parseXML and toBeUsed match sections by this value.
	 */
	public String getID() {
		String id = "○";
		try {
			id = (String)(c.getField("id").get(null));
		} catch(NoSuchFieldException e) {
			System.err.println(e);
		} catch(IllegalAccessException e) {
			System.err.println(e);
		}
		return id;
	}

	/**
	 * Same lookup as getID plus "title", joined by a space; if only "title" fails, the result is
	 * the real id followed by "(none)". Used for the tab title and item border titles.
	 */
	String getTitle() {
		String id = "○";
		String title = "(none)";
		try {
			id = (String)(c.getField("id").get(null));
			title = (String)(c.getField("title").get(null));
		} catch(NoSuchFieldException e) {
			System.err.println(e);
		} catch(IllegalAccessException e) {
			System.err.println(e);
		}
		return(id + " " + title);
	}

	/**
	 * Unlike getID, a missing "fields" field is silent and yields null, so callers such as
	 * makeDescription must check for null.
	 */
	SectionItem.ItemField[] getFields() {
		SectionItem.ItemField[] fields = null;
		try {
			fields = (SectionItem.ItemField[])(c.getField("fields").get(null));
		} catch(NoSuchFieldException e) {
		} catch(IllegalAccessException e) {
			System.err.println(e);
		}
		return fields;
	}

	/**
	 * Reads any static String[] field of the section class by name; an absent field gives null
	 * without a message.
	 */
	String[] getStrings(String name) {
		String[] ss = null;
		try {
			ss = (String[])(c.getField(name).get(null));
		} catch(NoSuchFieldException e) {
		} catch(IllegalAccessException e) {
			System.err.println(e);
		}
		return ss;
	}

	/**
	 * Blank items are skipped, so a section holding only blank items counts as available; returns
	 * false at the first filled item that is not available.
	 */
	boolean isAvailable() {
		Iterator iter;
		iter = itemList.iterator();
		while(iter.hasNext()) {
			SectionItem item = (SectionItem)(iter.next());
			if(item.isEmpty()) continue;
			if(!item.isAvailable()) return false;
		}
		return true;
	}

	/**
	 * セクション単位での点数の計算．
	 * @return 正規化された点数．
	 */
	public double getTotal() {
		// Sums getResult over every item, blank ones included, then hands the raw sum to the first
		// item's total_conversion so the section class decides the normalisation. Relies on the
		// list holding at least one item, which parsing, clearing and sweeping keep by adding a
		// blank one.
		double total = 0.0;
		Iterator iter = itemList.iterator();
		while(iter.hasNext()) {
			SectionItem item = (SectionItem)(iter.next());
			total += item.getResult();
		}
		SectionItem item = (SectionItem)(itemList.get(0));
		if(item != null)
			total = item.total_conversion(total);
		return total;
	}

	/**
	 * 項目(sum)の更新．
	 */
	public void refreshTotal() {
		// When no item is blank or unavailable, a fresh blank item is appended before the pane is
		// rebuilt, so the user gets a new empty slot once the last one is filled; the category
		// totals are updated either way.
		boolean fullfill = true;
		Iterator iter = itemList.iterator();
		while(iter.hasNext()) {
			SectionItem item = (SectionItem)(iter.next());
			if(item.isEmpty() || !item.isAvailable()) fullfill = false;
		}
		if(fullfill) {
			addNewItem();
			refreshPane();
			category.es.repaint();
		}
		category.refreshTotal();
	}

	public void refresh() {
	}

	/**
	 * 業績評価書XML構築．
	 * @param doc XMLドキュメント．
	 * @return XMLノード．
	 */
	public Node makeXML(Document doc) {
		// Builds a Section element with an ID child followed by one child per item; items whose
		// makeXML returns null are left out.
		Node sec = doc.createElement(ES_EN_SECTION);
		Node id = doc.createElement(ES_EN_ID);
		id.appendChild(doc.createTextNode(getID()));
		sec.appendChild(id);
		Iterator iter = itemList.iterator();
		while(iter.hasNext()) {
			SectionItem item = (SectionItem)(iter.next());
			Node itemNode = item.makeXML(doc);
			if(itemNode != null) sec.appendChild(itemNode);
		}
		return sec;
	}

	/**
	 * 業績評価書のxml再読み込み．
	 */
	public static void parseXML(EDB edb, ESCategory category, Element sec) {
		// Finds the section in the category whose getID equals the ID element's text; a missing,
		// empty or unknown id makes the whole element ignored.
		Node idNode = EvalSheet2005.getElementNode(sec, ES_EN_ID);
		if(idNode == null || idNode.getNodeType() != Node.ELEMENT_NODE) return;
		String id = EvalSheet2005.getNodeText(idNode);
		if(id == null || id.equals("")) return;
		ESSection section = null;
		for(int i = 0; i < category.sections.length; ++i) {
			if(id.equals(category.sections[i].getID())) {
				section = category.sections[i];
				break;
			}
		}
		if(section == null) return;
		// The list is replaced, not appended to, so reloading does not duplicate items; only Item
		// children that parse to non-null are kept, then one blank item is added.
		section.itemList = new ArrayList();
		Node node;
		for(node = sec.getFirstChild(); node != null; node = node.getNextSibling()) {
			if(node.getNodeType() == Node.ELEMENT_NODE && (((Element)node).getTagName().equals(ES_EN_ITEM))) {
				SectionItem item = SectionItem.parseXML(edb, section, (Element)node);
				if(item != null) section.itemList.add(item);
			}
		}
		section.addNewItem();
	}

	/**
	 * 提出用シート(UTLF)のこのセクションのアイテムを読む．parseXMLと同じく，それまでのアイテムと置き換え，
	 * 最後に空のアイテムを一つ加える．EvalSheet.setEliminate0PointItem ではポイントが0のアイテムを除く．
	 */
	void parseUTLF(List<UDict> items) {
		itemList = new ArrayList();
		for(UDict d : items) {
			SectionItem item = SectionItem.parseUTLF(this, d);
			// With eliminate0PointItem set, an item whose result is exactly 0.0 is dropped.
			if(item != null && !(EvalSheet.eliminate0PointItem && item.getResult() == 0.0)) itemList.add(item);
		}
		addNewItem();
	}

	/**
	 * IAMSの指標では (2) 研究の ②論文・作品，⑥科学研究費補助金，⑦学内外共同研究 だけを用いる．
	 */
	public boolean toBeUsed() {
		// In IAMS mode the section is used only if its category is used and its id is one of the
		// three listed symbols; every other mode uses all sections.
		if(ESCommon.processingMode == ESCommon.ProcessingMode.IAMS)
			return category.toBeUsed() && ("②".equals(getID()) || "⑥".equals(getID()) || "⑦".equals(getID()));
		return true;
	}

	/**
	 * セクションの集計．値は getTotal()，件数は空でないアイテムの数．
	 */
	ESCommon.ESS_Summary createSummary() {
		// Counts only filled items. err stays at its default when none is incomplete, is Warning
		// when some but not all are incomplete, and Alert when all are; e.g. count 4 with 1
		// incomplete gives Warning, 4 of 4 gives Alert.
		ESCommon.ESS_Summary summary = new ESCommon.ESS_Summary();
		summary.value = getTotal();
		int incomplete = 0;
		Iterator iter = itemList.iterator();
		while(iter.hasNext()) {
			SectionItem item = (SectionItem)(iter.next());
			if(item.isEmpty()) continue;
			++summary.count;
			if(!item.isAvailable()) ++incomplete;
			summary.l_works.add(item.createWork());
		}
		if(incomplete > 0)
			summary.err = (incomplete < summary.count) ? ESCommon.ESErr.Warning : ESCommon.ESErr.Alert;
		return summary;
	}

	/**
	 * Creates and initialises an item without adding it to the list; returns null when c is null
	 * or instantiation fails. importItem uses it as a template for edb_table_conditions.
	 */
	SectionItem newItem() {
		SectionItem item;
		if(c != null) {
			try {
				item = (SectionItem)c.newInstance();
				item.initialize(this);
				return item;
			} catch(InstantiationException e) {
				System.err.println(e);
			} catch(IllegalAccessException e) {
				System.err.println(e);
			}
		}
		return null;
	}

	/**
	 * セクション単位で新規項目を追加する．
	 */
	public void addNewItem() {
		// Same creation as newItem but appends the item; on failure the list is left unchanged.
		if(c != null) {
			try {
				SectionItem item = (SectionItem)c.newInstance();
				item.initialize(this);
				itemList.add(item);
			} catch(InstantiationException e) {
				System.err.println(e);
			} catch(IllegalAccessException e) {
				System.err.println(e);
			}
		}
	}

	/**
	 * EIDアイテムの追加．
	 * @param idx 追加する位置
	 * @param eid EID．
	 */
	public void addNewEIDItem(int idx, int eid) {
		// Invalid EIDs and EIDs the new item's acceptableEID rejects are dropped silently; an
		// accepted one is inserted at idx, shifting later items, and marks the sheet modified. The
		// GUI is not rebuilt here; callers call refreshPane.
		if(!EDB.EIDisValid(eid)) return;
		if(c == null) return;
		try {
			SectionItem item = (SectionItem)c.newInstance();
			item.initialize(this);
			if(item.acceptableEID(eid)) {
				item.valueEID = eid;
				itemList.add(idx, item);
				category.es.setModified(true);
			}
		} catch(InstantiationException e) {
			System.err.println(e);
		} catch(IllegalAccessException e) {
			System.err.println(e);
		}
	}

	/**
	 * EIDアイテムの追加．
	 * @param eid EID．
	 */
	public void addNewEIDItem(int eid) {
		// Appends at the end of the list.
		addNewEIDItem(itemList.size(), eid);
	}

	/**
	 * 項目GUIの構築
	 * @param title GUIのタイトル
	 * @return 項目GUIのコンポーネント
	 */
	private JComponent makeItemGUI(String title, SectionItem item) {
		// An item's panel is built once; later calls only retitle its existing border, so the
		// "(アイテムn)" number follows the item's current position after moves. The cast relies on
		// createTitledEtchedBorder giving a TitledBorder.
		if(item.panel == null) {
			item.panel = new JPanel(new GridBagLayout());
			item.panel.setBorder(EdbGUI.createTitledEtchedBorder(title));
			item.constraints.weightx = 1.0;
			item.constraints.weighty = 0.0;
			item.constraints.gridy = 0;
			item.bgc = Color.YELLOW;
			item.makeGUI();
		} else {
			TitledBorder tb = (TitledBorder)item.panel.getBorder();
			tb.setTitle(title);
		}
		return item.panel;
	}

	private JPanel descriptionPanel;

	/**
	 * 解説GUIの構築．
	 * @return 解説GUIのコンポーネント
	 */
	private JComponent makeDescription(String title) {
		// Built once and cached; on later calls the title argument is ignored.
		if(descriptionPanel != null)
			return descriptionPanel;
		descriptionPanel = new JPanel(new GridBagLayout());
		descriptionPanel.setBorder(EdbGUI.createTitledEtchedBorder(title));
		String message = "";
		SectionItem.ItemField[] fields = getFields();
		if(fields != null && fields.length > 0) {
			message += "<table border=\"1\" style=\"font-size:small\">\n";
			for(int i = 0; i < fields.length; ++i) {
				if(fields[i] == null) continue;
				message += "<tr><th>";
				if(fields[i].title != null) message += fields[i].title;
				message += "</th><td>";
				if(fields[i].description != null) message += fields[i].description;
				message += "</td></tr>\n";
			}
			message += "</table>\n";
		}
		if(!message.equals("")) {
			EdbGUI.addGridBag(descriptionPanel, 0, 0, new JLabel("<html>\n"+message));
		}
		// Anchor is the 1-based category position, a dash, and the 1-based section position; e.g.
		// the third section of the second category gives "2-3".
		String anc = "";
		for(int i = 0; i < category.es.myCategories.length; ++i) {
			if(category.es.myCategories[i] == category) {
				anc += (i+1);
				break;
			}
		}
		anc += "-";
		for(int i = 0; i < category.sections.length; ++i) {
			if(category.sections[i] == this) {
				anc += (i+1);
				break;
			}
		}
		EDB edb = category.es.getEDB();
		JButton b = new JButton(new EdbHelpViewer.Action(
														 edb,
														 "この項目の『教員業績評価の入力上の留意点』を見る",
														 "http://www.university.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4.ryu-iten.htm#"+anc
														 ));
		b.setFont(EdbGUI.MENU_FONT);
		b.setBackground(Color.WHITE);
		EdbGUI.addGridBag(descriptionPanel, 1, 0, b);
		return descriptionPanel;
	}

	JPanel panel;

	/**
	 * セクションのタブの構築．
	 */
	void makePane(JTabbedPane tabby) {
		// Separators are numbered 0..n around the items so a separator's idx equals the list
		// position a drop on it inserts at: the one before item 0 has idx 0, the one after item k
		// has k+1.
		panel = new AutoscrollingPanel(new GridLayout(1, 1));
		JComponent c1;
		Container box = Box.createVerticalBox();
		int i = 0;
		box.add(new ItemSeparator(i));
		Iterator iter = itemList.iterator();
		while(iter.hasNext()) {
			SectionItem item = (SectionItem)(iter.next());
			c1 = makeItemGUI(getTitle() + " (アイテム" + (i+1) + ")", item);
			box.add(c1);
			box.add(new ItemSeparator(i+1));
			// Items with a text field also get a drop target on it, forwarding to a listener that
			// searches this section's panel.
			if(item.fieldText != null) {
				new DropTarget(item.fieldText, new ItemDropListener(panel));
			}
			++i;
		}
		box.add(makeDescription(getTitle() + " (解説)"));
		panel.add(box);
		tabby.addTab(getTitle(), new JScrollPane(panel));
	}

	/**
	 * 空項目の削除．
	 */
	void sweepEmptyItem() {
		// Keeps only non-null, filled items and adds one blank item if none remain; the sheet is
		// marked modified even when nothing was removed.
		ArrayList newItems = new ArrayList();
		Iterator iter = itemList.iterator();
		while(iter.hasNext()) {
			SectionItem item = (SectionItem)(iter.next());
			if(item != null && !item.isEmpty()) {
				newItems.add(item);
			}
		}
		itemList = newItems;
		// 項目アイテムが0個になった場合には、項目アイテムを1つだけ追加する
		if(itemList.size() == 0) {
			addNewItem();
		}
		category.es.setModified(true);
	}

	/**
	 * 全項目を削除
	 */
	void clearItem() {
		// 項目アイテムが0個になった場合には、項目アイテムを1つだけ追加する
		itemList = new ArrayList();
		// The single blank item keeps refreshTotal from adding another, so it only propagates the
		// new totals.
		addNewItem();
		refreshTotal();
	}

	/**
	 * 既にセクション内に同じEIDの項目が存在するかどうかをチェックする．
	 * @param eid EID．
	 * @return 存在すれば true .
	 */
	boolean checkEIDAlreadyExist(int eid) {
		// Linear scan comparing getEID; true at the first match.
		Iterator iter = itemList.iterator();
		while(iter.hasNext()) {
			SectionItem item = (SectionItem)(iter.next());
			if(item.getEID() == eid) return true;
		}
		return false;
	}

	/**
	 * EDBから情報を引っ張ってくる関数．
	 */
	void importItem() {
		// Does nothing unless the section class defines EDB search conditions and the user
		// confirms.
		if(!importItemCheck()) return;
		if(!EdbGUI.confirm(category.es, "EDBから情報をインポートする",
						   "EDBから候補となりそうな情報をインポートします．\n" +
						   "ただし，情報抽出は完全ではありませんので，\n" +
						   "必ずインポートされたリストの確認をお願いします．\n" +
						   "(情報抽出の条件は広めに設定してありますので，\n" +
						   "余計な情報が含まれている可能性があります．)")) return;
		int all = 0, n = 0;
		EdbCursor.setWaitCursor(category.es);
		SectionItem item = newItem();
		// Each condition is queried in turn; all counts every hit, n the EIDs not already in the
		// list, so an EID found by two conditions counts twice in all but once in n.
		for(int c = 0; c < item.edb_table_conditions.length; ++c) {
			EdbCatalogue ca = category.es.getEDB().egLook(item.edb_table_conditions[c]);
			int size = ca.size();
			for(int i = 0; i < size; ++i) {
				int eid = ca.getEID(i);
				++all;
				if(checkEIDAlreadyExist(eid)) {
					// 既に同じEIDのアイテムが存在する場合は登録しない
				} else {
					addNewEIDItem(eid);
					++n;
				}
			}
		}
		// Sweeping removes the blank placeholder items, which sat before the newly appended ones,
		// before the pane is rebuilt.
		if(n > 0) {
			sweepEmptyItem();
			refreshPane();
			category.es.repaint();
		}
		EdbCursor.setNormalCursor(category.es);
		// Picks the notice from the counts; e.g. all 5 and n 3 reports 5 found, 3 added and 2
		// already listed.
		if(all == 0)
			EdbGUI.showNotice(category.es, "情報が見つかりませんでした．");
		else if(all == n)
			EdbGUI.showNotice(category.es, all + "個の情報を発見し，アイテムに追加しました．");
		else
			EdbGUI.showNotice(category.es,
							  all + "個の情報を発見し，このうち" + n + "個の情報をアイテムに追加しました．\n" +
							  "(残りの" + (all - n) + "個は既にリストに登録されていました．)");
	}

	/**
	 * Import is offered only when the section class can be instantiated and its items define
	 * edb_table_conditions.
	 */
	boolean importItemCheck() {
		SectionItem item = newItem();
		if(item == null) return false;
		if(item.edb_table_conditions == null) return false;
		return true;
	}

	/**
	 * idx is the insertion position used by drops; the separator is transparent until the drop
	 * listener makes it opaque and 16 pixels tall as a highlight.
	 */
	class ItemSeparator extends JSeparator {
		int idx;
		JSeparator separator;
		ItemSeparator(int idx) {
			super();
			this.idx = idx;
			setForeground(Color.WHITE);
			setBackground(Color.LIGHT_GRAY);
			setOpaque(false);
		}
	}

	/**
	 * Empties the section panel and passes each item through makeItemGUI with its current 1-based
	 * number; the components are not added to the panel here.
	 */
	void refreshValue() {
		panel.removeAll();
		int i = 0;
		Iterator iter = itemList.iterator();
		while(iter.hasNext()) {
			SectionItem item = (SectionItem)(iter.next());
			makeItemGUI(getTitle() + " (アイテム" + (i+1) + ")", item);
			++i;
		}
	}

	/**
	 * Rebuilds the same layout as makePane inside the existing panel, reusing item panels;
	 * iterates over a clone of the list. Unlike makePane it adds no drop targets.
	 */
	void refreshPane() {
		panel.removeAll();
		JComponent c1;
		Container box = Box.createVerticalBox();
		int i = 0;
		box.add(new ItemSeparator(i));
		Iterator iter = ((ArrayList)(itemList.clone())).iterator();
		while(iter.hasNext()) {
			SectionItem item = (SectionItem)(iter.next());
			c1 = makeItemGUI(getTitle() + " (アイテム" + (i+1) + ")", item);
			box.add(c1);
			box.add(new ItemSeparator(i+1));
			++i;
		}
		box.add(makeDescription(getTitle() + " (解説)"));
		panel.add(box);
	}

	/** 項目の数を返す．
	 *  @return 項目の数．
	 */
	int getNumberOfItems() {
		return itemList.size();
	}

	/** 項目のインデックスを返す.
	 *  @param it 項目．
	 *  @return 項目のインデックス．
	 */
	int getItemIdx(SectionItem it) {
		// Compares by identity; returns -1 when the item is not in the list.
		int i = 0;
		Iterator iter = itemList.iterator();
		while(iter.hasNext()) {
			SectionItem item = (SectionItem)(iter.next());
			if(item == it) return i;
			++i;
		}
		return -1;
	}

	/** 項目の複製.
	 * @param it 項目．
	 */
	void duplicateItem(SectionItem it) {
		// The copy goes right after the original; an item not in the list gives -1, so the copy
		// goes to the front.
		int idx = getItemIdx(it);
		itemList.add(idx+1, it.duplicate());
		category.es.setModified(true);
		refreshPane();
		category.es.repaint();
	}

	/**
	 * 項目の削除.
	 * @param it 項目．
	 */
	void removeItem(SectionItem it) {
		// Removal uses the list's equals-based lookup.
		itemList.remove(it);
		category.es.setModified(true);
		refreshPane();
		category.es.repaint();
	}

	/**
	 * 項目を先頭に移動.
	 * @param it 項目．
	 */
	void moveTopItem(SectionItem it) {
		itemList.remove(it);
		itemList.add(0, it);
		category.es.setModified(true);
		refreshPane();
		category.es.repaint();
	}

	/**
	 * 項目を一つ前の位置に移動.
	 * @param it 項目．
	 */
	void movePreviousItem(SectionItem it) {
		// Does nothing for the first item or an item not in the list.
		int idx = getItemIdx(it);
		if(idx > 0) {
			itemList.remove(it);
			itemList.add(idx-1, it);
			category.es.setModified(true);
			refreshPane();
			category.es.repaint();
		}
	}

	/**
	 * 項目を一つ後の位置に移動.
	 * @param it 項目．
	 */
	void moveNextItem(SectionItem it) {
		// After removal, idx+1 < size means an element still follows; e.g. A,B,C moving A gives
		// [B,C], inserts at 1 → B,A,C; moving C gives [A,B], 3 < 2 fails → appended.
		int idx = getItemIdx(it);
		itemList.remove(it);
		if(idx+1 < itemList.size()) {
			itemList.add(idx+1, it);
		} else {
			itemList.add(it);
		}
		category.es.setModified(true);
		refreshPane();
		category.es.repaint();
	}

	/**
	 * 項目を移動.
	 * @param it 項目．
	 * @param tidx 移動先の位置
	 */
	void moveItem(SectionItem it, int tidx) {
		// tidx is a separator index counted in the list before removal; removing an earlier item
		// shifts later positions down by one. E.g. A,B,C,D dropping A on separator 3 → remove
		// gives B,C,D, tidx 2 → B,C,A,D.
		int idx = getItemIdx(it);
		itemList.remove(it);
		if(idx < tidx) --tidx;
		itemList.add(tidx, it);
		category.es.setModified(true);
		refreshPane();
		category.es.repaint();
	}

	/**
	 * 項目を末尾の位置に移動.
	 * @param it 項目．
	 */
	void moveEndItem(SectionItem it) {
		itemList.remove(it);
		itemList.add(it);
		category.es.setModified(true);
		refreshPane();
		category.es.repaint();
	}

	/**
	 * True when the list is null or empty, or when every item is blank.
	 */
	private boolean isEmpty() {
		if(itemList == null || itemList.size() == 0) return true;
		Iterator iter = itemList.iterator();
		while(iter.hasNext()) {
			SectionItem item = (SectionItem)(iter.next());
			if(!item.isEmpty()) return false;
		}
		return true;
	}

	public void printHTML(EdbPrint ep) {
		// The total appears in the heading only for summable categories; an all-blank section
		// prints just the heading.
		if(category.isSummable()) {
			ep.textPuts3("<h3>", this.getTitle() + " (合計:" + EdbText.dtoa3g(1, this.getTotal()) + ")", "</h3>");
		} else {
			ep.textPuts3("<h3>", this.getTitle(), "</h3>");
		}
		if(isEmpty()) return;
		int num = 1;
		ep.puts("<table border=\"1\" width=\"90%\" align=\"center\">\n");
		ep.puts("<tr><th>#</th>\n");
		((SectionItem)(itemList.get(0))).printHTMLHead(ep);
		Iterator iter = itemList.iterator();
		while(iter.hasNext()) {
			SectionItem item = (SectionItem)(iter.next());
			if(item.isEmpty()) continue;
			ep.puts("<tr>\n");
			ep.puts("<th>" + num + "</th>\n");
			item.printHTML(ep);
			ep.puts("</tr>\n");
			++num;
		}
		ep.puts("</table>\n");
	}

	public void printLaTeX(EdbPrint ep) {
		// The second argument of the LaTeX macro carries the total for summable categories and is
		// left empty otherwise.
		if(category.isSummable()) {
			ep.textPuts3("\\ESSection{", this.getTitle(), "}{" + EdbText.dtoa3g(1, this.getTotal())+ "}%\n");
		} else {
			ep.textPuts3("\\ESSection{", this.getTitle(), "}{}%\n");
		}
		if(isEmpty()) return;
		((SectionItem)(itemList.get(0))).printLaTeXHead(ep);
		Iterator iter = itemList.iterator();
		while(iter.hasNext()) {
			SectionItem item = (SectionItem)(iter.next());
			if(item.isEmpty()) continue;
			item.printLaTeX(ep);
		}
	}

	class AutoscrollingPanel extends JPanel implements Autoscroll {
		/**
		 * Pixel width of the band near the visible edge that triggers autoscroll, also the
		 * half-size of the square scrolled into view.
		 */
		int margin = 32;
		AutoscrollingPanel(LayoutManager layout) {
			super(layout);
			new DropTarget(this, new ItemDropListener(this));
			setAutoscrolls(true);
		}
		/**
		 * Scrolls a square of twice the margin centred on the pointer into view.
		 */
		public void autoscroll(Point p) {
			Rectangle outer = getBounds();
			scrollRectToVisible(new Rectangle(p.x - margin, p.y - margin, margin * 2, margin * 2));
		}
		/**
		 * Insets are measured from the panel's edges and use the parent's bounds as the visible
		 * region, placing the autoscroll band margin pixels inside it.
		 */
		public Insets getAutoscrollInsets() {
			Rectangle outer = getBounds();
			Rectangle inner = getParent().getBounds();
			return new Insets(inner.y - outer.y + margin, inner.x - outer.x + margin,
							  outer.height - inner.height - inner.y + outer.y + margin,
							  outer.width - inner.width - inner.x + outer.x + margin);
		}
	}


	/**
	 * D & D 対応のための差し込み
	 */
	public class ItemDropListener implements DropTargetListener {
		/**
		 * panel is searched for the component under the pointer; selectedComponent is the
		 * highlighted target, kept between drag events and read by drop.
		 */
		JPanel panel = null;
		Component selectedComponent = null;

		ItemDropListener(JPanel p) {
			panel = p;
		}

		/**
		 * Undoes the highlight: a separator returns to transparent with its default size, any
		 * other component to its inherited background.
		 */
		private void resetComponent() {
			if (selectedComponent != null) {
				if (selectedComponent instanceof ItemSeparator) {
					((ItemSeparator)selectedComponent).setOpaque(false);
					((ItemSeparator)selectedComponent).setPreferredSize(null);
					((ItemSeparator)selectedComponent).revalidate();
				} else
					selectedComponent.setBackground(null);
			}
			selectedComponent = null;
		}

		private void setComponent(Component co) {
			// Same component again returns early, so repeated dragOver events do not re-layout.
			if (selectedComponent == co) {
				return;
			}

			if (selectedComponent != null) {
				resetComponent();
			}
			selectedComponent = co;
			if (selectedComponent != null) {
				if (selectedComponent instanceof ItemSeparator) {
				    ((ItemSeparator)selectedComponent).setOpaque(true);
				    ((ItemSeparator)selectedComponent).setPreferredSize(new Dimension(selectedComponent.getWidth(), 16));
				    ((ItemSeparator)selectedComponent).revalidate();
				} else
					selectedComponent.setBackground(Color.LIGHT_GRAY);
			}
		}

		private Component getSelectedComponent(DropTargetDragEvent dtde) {
			// File-list drags highlight the whole category tab pane, since a file drop loads a
			// sheet rather than editing this section.
			if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				return category.es.categoryTabbedPane;
			}

			DataFlavor[] flavors = dtde.getCurrentDataFlavors();
			boolean isItem = false;
			for (int i = 0; i < flavors.length; i++) {
				if (flavors[i].isFlavorJavaFileListType()) {
					return category.es.categoryTabbedPane;
				} else if (flavors[i].isFlavorSerializedObjectType()) {
				} else if (flavors[i].getHumanPresentableName().equals("SectionItem")) {
					// A flavor named "SectionItem" marks an item move, which may only land on a
					// separator, so item panels and the description return null and stay
					// unhighlighted.
					isItem = true;
				}
			}

			// The event location is relative to the drop target's component, which may be an
			// item's text field, so it is converted into panel coordinates first.
			Component co = panel.findComponentAt(SwingUtilities.convertPoint(dtde.getDropTargetContext().getComponent(), dtde.getLocation(), panel));

			Iterator iter = itemList.iterator();
			while(iter.hasNext()){
				SectionItem item = (SectionItem)(iter.next());
				if(item.panel == co || item.panel.isAncestorOf(co)) {
					return isItem ? null : item.panel;
				}
			}
			if(co == descriptionPanel) {
				return isItem ? null : descriptionPanel;
			}
			// Anything else, such as a separator, is returned as found.
			return co;
		}

		public void dragEnter(DropTargetDragEvent dtde) {
			setComponent(getSelectedComponent(dtde));
		}

		public void dragExit(DropTargetEvent dte) {
			resetComponent();
		}

		public void dragOver(DropTargetDragEvent dtde) {
			setComponent(getSelectedComponent(dtde));
		}

		public void dropActionChanged(DropTargetDragEvent dtde) {
		}

		public void drop(DropTargetDropEvent dtde) {
			// selectedComponent is read before resetComponent clears it.
			Component co = selectedComponent;
			SectionItem targetItem = null;
			resetComponent();

			// Default insert position is the end; a separator target supplies its own idx.
			int idx = itemList.size();
			if (co instanceof ItemSeparator) {
				idx = ((ItemSeparator)co).idx;
			}

			if(itemList.size() > 0) {
				Iterator iter = itemList.iterator();
				while(iter.hasNext()){
					SectionItem item = (SectionItem)(iter.next());
					if(item.panel == co || item.panel.isAncestorOf(co)) {
						targetItem = item;
					}
				}
			}

			try {
				Transferable tr = dtde.getTransferable();
				DataFlavor[] flavors = tr.getTransferDataFlavors();

				// Flavors are tried in order and the first one handled ends the drop.
				for (int i = 0; i < flavors.length; i++) {
					// Only the first file of the list is loaded.
					if (flavors[i].isFlavorJavaFileListType()) {
						dtde.acceptDrop(DnDConstants.ACTION_COPY);
						List list = (List)tr.getTransferData(flavors[i]);
						// Open first file on list
						if(list.size() > 0) category.es.dropLoad((File)(list.get(0)));
						dtde.dropComplete(true);
						return;
					} else if (flavors[i].isFlavorSerializedObjectType()) {
						Object o = tr.getTransferData(flavors[i]);

						if( o instanceof EdbEID ) {
							// EID
							dtde.acceptDrop(DnDConstants.ACTION_COPY);
							int eid = ((EdbEID)o).get();
							// An EID on an item sets it there if acceptable; elsewhere, if the
							// first item rejects the EID, the next flavor is tried, otherwise it
							// is inserted at idx.
							if (targetItem != null) {
								if( targetItem.acceptableEID(eid) )
									targetItem.eidListenerSetEID(eid);
							} else {
								SectionItem item;
								// 先頭項目が受け付けないEIDなら次のフレーバーを試す
								if ((itemList != null) &&
									(itemList.size() > 0) &&
									((item = (SectionItem)(itemList.get(0))) != null) &&
									!item.acceptableEID(eid)) {
									continue;
								}
								addNewEIDItem(idx, eid);
							}
							refreshPane();
							category.es.repaint();
							dtde.dropComplete(true);
							return;
						} else if( o instanceof EdbCatalogue ) {
							// EID list
							dtde.acceptDrop(DnDConstants.ACTION_COPY);
							EdbCatalogue ca = (EdbCatalogue)o;
							if(ca.size() > 0) {
								if (targetItem != null) {
									// Walks the catalogue backwards, setting each accepted EID on
									// the target and duplicating it after the target; e.g.
									// e0,e1,e2 gives target e2 then copy, target e1 then copy,
									// target e0, ending as e0,e1,e2 in order.
									for (int j = ca.size() - 1; j >= 0; j--) {
										int eid = ca.getEID(j);
										if( targetItem.acceptableEID(eid) ) {
											targetItem.eidListenerSetEID(eid);
											if(j > 0)
												duplicateItem(targetItem);
										}
									}
								} else {
									// Inserting each EID at the same idx while walking backwards
									// leaves them in catalogue order; e.g. e0,e1 at idx 2 puts e1
									// at 2, then e0 at 2, giving e0,e1. Each EID is checked
									// against the first item.
									for (int j = ca.size() - 1; j >= 0; j--) {
										int eid = ca.getEID(j);
										SectionItem item;
										if (itemList == null ||
											itemList.size() <= 0 ||
											(item = (SectionItem)(itemList.get(0))) == null ||
											item.acceptableEID(eid)) {
											addNewEIDItem(idx, eid);
										}
									}
								}
								refreshPane();
								category.es.repaint();
							}
							dtde.dropComplete(true);
						}
						return;
					} else if (flavors[i].getHumanPresentableName().equals("SectionItem")) {
						// SectionItem
						Object o = tr.getTransferData(flavors[i]);
						// An item move is accepted only over a separator and only for an item of
						// this section; otherwise the drop completes as failed, or the next flavor
						// is tried when not over a separator.
						if( o instanceof SectionItem && co instanceof ItemSeparator) {
							SectionItem item = (SectionItem)o;
							dtde.acceptDrop(DnDConstants.ACTION_MOVE);
							if(getItemIdx(item) >= 0) {
								moveItem(item, idx);
								dtde.dropComplete(true);
							} else {
								dtde.dropComplete(false);
							}
							return;
						}
					}
				}
				// No flavor handled the drop, so it is rejected; each caught exception is printed
				// and also rejected.
				dtde.rejectDrop();
			} catch (UnsupportedFlavorException ex) {
				ex.printStackTrace();
				dtde.rejectDrop();
			} catch (InvalidDnDOperationException ex) {
				ex.printStackTrace();
				dtde.rejectDrop();
			} catch (IOException ex) {
				ex.printStackTrace();
				dtde.rejectDrop();
			}
		}
	}
}
