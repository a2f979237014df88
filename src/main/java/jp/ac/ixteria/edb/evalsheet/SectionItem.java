/*
 * Models one row of an evaluation-sheet section: an optional free text or linked database tuple,
 * plus up to three numeric factors A, B and C whose product is the row's result. The abstract base
 * builds the Swing row (GridBag cells, choosers, an operation combo and popup menus) and reads
 * edits back through recalc on Enter, chooser change or focus loss. recalc marks the sheet
 * modified and asks the section to refresh its total. parseXML and duplicate create items by
 * reflection on the section's class, and parseUTLF asks the section for a new one; initialize sets
 * the section and field array that nearly every other method reads. Each nested subclass supplies
 * field definitions, kind lists, table conditions and per-table hooks that fill text or factors
 * from a chosen tuple, and the item writes itself out as XML, HTML cells, LaTeX macros, work
 * records and a local drag-and-drop transfer.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbEIDListener;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbTableBrowser;
import jp.ac.ixteria.edb.gui.EdbTupleBrowser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 ***************************************************************************
 * 業績評価シートのセクションのアイテムを表示・編集します．
 ***************************************************************************
 */
abstract class SectionItem
implements ActionListener, FocusListener,
		EdbEIDListener, MouseListener,
		DragSourceListener, DragGestureListener, Transferable {

	/**
	 * Column count of the item's text area; makeGUI passes it as the width argument of
	 * makeTextArea, whatever the row count.
	 */
	static final int TEXT_FIELD_WIDTH = 40;

	/**
	 * アイテムXMLタグ
	 */
	static final String ES_EN_ITEM = "Item";
	/**
	 * IDXMLタグ
	 */
	static final String ES_EN_ID = "ID";

	/**
	 * Created in makeGUI and used by dragGestureRecognized to start drags, so it stays null until
	 * the GUI has been built.
	 */
	DragSource dragSource;

	/**
	 * Owning section, set by initialize; through section.category.es the item reaches the sheet,
	 * the database, the person, the year and the modified flag.
	 */
	private ESSection section;

	/**
	 * Walks section, category and sheet, so it fails with a null section, that is before
	 * initialize has run.
	 */
	EvalSheet2005 getES() {
		return section.category.es;
	}

	EDB getEDB() {
		return getES().getEDB();
	}

	int getPersonEID() {
		return getES().getPersonEID();
	}

	int getThisYear() {
		return getES().getThisYear();
	}

	/**
	 * Subclasses return the table filters used to link this item to database tuples, or null when
	 * the item has no database link; initialize caches the result in edb_table_conditions, and
	 * that cached array drives acceptableEID, the operation combo and the mouse hint.
	 */
	abstract EdbTableCondition[] getTableConditions();

	/**
	 * Shared by every addGB call; each call overwrites gridx, gridy, gridwidth and anchor, and
	 * every other constraint keeps its default value.
	 */
	GridBagConstraints constraints = new GridBagConstraints();

	/**
	 * Background given to a titled cell whose component starts empty; the add methods compare the
	 * component's text or value with the empty string before applying it.
	 */
	Color bgc = Color.WHITE;
	/**
	 * Result display; makeResultField replaces this default instance with a locked field placed in
	 * the row, and recalc writes the product into whichever instance is current.
	 */
	protected JTextField fieldTotal = new JTextField(5);

	/**
	 * ID of the chosen kind, matched against CBItemObj IDs by makeChooser and stored as the Kind
	 * element in XML.
	 */
	String valueKind = "";
	String valueText = "";
	/**
	 * EID of the linked tuple; 0 means the item is free text, and setEID resets it to 0 whenever
	 * the requested EID is not acceptable.
	 */
	int valueEID;
	/**
	 * Row container; it must be non-null before makeGUI, which adds every cell to it and registers
	 * the popup and drag listeners on it.
	 */
	JPanel panel;

	/**
	 * Factor values; initialize seeds them from field defaults, and recalc, the XML and UTLF
	 * readers and setEID hooks overwrite them.
	 */
	double valueA;
	double valueB;
	double valueC;

	/**
	 * 集計して得られた計算結果です．
	 */
	double valueResult = 0.0;

	/**
	 * Editors for A, B and C, either numeric text fields or choosers built by makeField; a factor
	 * stays null when its field is absent or the category is not summable, and recalc skips it
	 * then.
	 */
	JComponent fieldA;
	JComponent fieldB;
	JComponent fieldC;
	/**
	 * Kind chooser built by addTitledKindItemA; recalc reads it only while isAKindItem is true.
	 */
	JComboBox fieldKind;
	/**
	 * Kind choices supplied by itemMakeGUI; when non-null, column A becomes a kind chooser with a
	 * locked value field, and getSelectionValue maps UTLF selections through this list.
	 */
	CBItemObj[] fieldKindItems;
	/**
	 * Last kind chosen in the GUI or derived by a tuple hook or UTLF selection; setEID reselects
	 * it in the chooser, and the printers show its label before A.
	 */
	CBItemObj fieldKind_SelectedObject;
	/**
	 * Set by addTitledKindItemA so recalc copies the chosen kind's value into fieldA before
	 * reading A.
	 */
	boolean isAKindItem = false;
	/**
	 * Text area for column 0; setEID and recalc rely on it once makeGUI has built it for a present
	 * text field.
	 */
	JTextComponent fieldText;

	/**
	 * アイテムに対応するEDBテーブル定義を保持します．
	 */
	EdbTableCondition edb_table_conditions[];

	/**
	 * フィールド定義を保持します．
	 */
	ItemField[] itemFields;

	/**
	 * Must run before makeGUI or any field-dependent method, since it supplies both section and
	 * itemFields.
	 */
	void initialize(ESSection sec) {
		section = sec;

		ItemField[] fields = section.getFields();

		// Only an array of exactly four entries is kept; any other length leaves itemFields null,
		// and every field-dependent method then skips all columns.
		if (fields != null && fields.length == 4) {
			itemFields = fields;

			// Each present field seeds its factor from defValue, which is 0.0 for editable fields
			// and the fixed amount, for example 100.0, for locked ones.
			if (itemFields[1] != null)
				valueA = itemFields[1].defValue;
			if (itemFields[2] != null)
				valueB = itemFields[2].defValue;
			if (itemFields[3] != null)
				valueC = itemFields[3].defValue;
		}

		// Called last because subclass getTableConditions reaches the database and person through
		// section, which is assigned above.
		edb_table_conditions = getTableConditions();
	}

	/**
	 * 日付の指定条件を生成します．
	 * 
	 * @param ti
	 *            テーブルインスタンス
	 * @param cxn
	 *            カラム-式の文字列
	 * @param isFY
	 *            年度を利用する場合には<code>true</code>を指定します．
	 * @return 日付の指定条件を返します．
	 */
	EdbColumnCondition createDateCondition(EdbTable ti, String cxn,
			boolean isFY) {
		// Fiscal-year mode spans month 4 of the sheet year to month 3 of the next year; calendar
		// mode spans the whole sheet year. The values 0 and 99 serve as the lowest and highest
		// placeholders for the unspecified month and day parts.
		int year = section.category.es.getThisYear();
		if (isFY)
			return EdbColumnCondition.createCondition(ti, cxn, new EdbDate(year,
					4, 0), new EdbDate(year + 1, 3, 99));
		else
			return EdbColumnCondition.createCondition(ti, cxn, new EdbDate(year,
					0, 0), new EdbDate(year, 99, 99));
	}

	/**
	 * Cuts a column expression at its first dot: "a.b" gives "a", while a string with no dot or a
	 * leading dot comes back unchanged because idx must be greater than 0.
	 */
	private static String conditionToTXN(String s) {
		String xn = s;
		int idx = xn.indexOf('.');
		if (idx > 0)
			xn = xn.substring(0, idx);
		return xn;
	}

	/**
	 * EIDの指定が許容されるかどうかをチェックします．
	 * 
	 * @param eid
	 *            EID
	 * @return 許容されるときに<code>true</code>を返します．
	 */
	public boolean acceptableEID(int eid) {
		// Without table conditions no EID can be linked, so items with null conditions refuse
		// every EID.
		if (edb_table_conditions == null)
			return false;

		// An EID whose tuple cannot be loaded is refused before any table comparison.
		EdbTuple tuple = getEDB().getTuple(eid);
		if (tuple == null)
			return false;

		// Accepts the tuple when its table name equals the table name of any condition; the column
		// filters inside the conditions are not evaluated here.
		for (int i = 0; i < edb_table_conditions.length; i++) {
			String xn = edb_table_conditions[i].getTable().getXN();

			if (tuple.getXN().equals(xn))
				return true;
		}
		return false;
	}

	abstract int itemGetDate();

	/**
	 * アイテムのテキストを生成します．
	 */
	String getCaptionPlainText(int eid) {
		// Renders the linked tuple with the STANDARD printer in PLAIN mode and returns the
		// collected output as the caption text.
		EdbPrint ep = EdbPrint.getInstance(getEDB(), "STANDARD", "PLAIN");
		ep.print(new EdbEID(valueEID));
		return ep.getOutput();
	}

	/**
	 * Per-table hook run by setEID after a valid EID is stored; returning true means the hook set
	 * valueText itself, while false makes setEID use the plain caption.
	 */
	abstract boolean itemSetEID();

	public boolean setEID(int eid) {
		// Starts from 0 so a rejected EID unlinks the item instead of keeping the previous link.
		valueEID = 0;

		if (acceptableEID(eid))
			valueEID = eid;

		// Linked branch: the text becomes the hook text or caption and is locked grey, and the
		// cell turns cyan, or yellow when that text is empty.
		if (EDB.EIDisValid(valueEID)) {
			if (!itemSetEID())
				valueText = getCaptionPlainText(valueEID);

			fieldText.setText(valueText);
			fieldText.setBackground(Color.LIGHT_GRAY);
			fieldText.setEditable(false);

			fieldText.getParent().setBackground(fieldText.getText().equals("") ? Color.YELLOW
					: Color.CYAN);

			// Restores a kind chosen by the hook, such as the degree-based kind in
			// SectionEducation2, into the chooser.
			if (isAKindItem) {
				if (fieldKind_SelectedObject != null)
					fieldKind.setSelectedItem(fieldKind_SelectedObject);
			}

			// Pushes a hook-derived C value, such as teaching hours, into its editor; a C of 0 is
			// left unwritten.
			if (valueC != 0 && fieldC != null)
				setFieldValue(fieldC, valueC);

		} else {
			// Unlinked branch: the text becomes editable again and the cell turns yellow only when
			// the text is empty.
			fieldText.setBackground(Color.WHITE);
			fieldText.setEditable(true);

			fieldText.getParent().setBackground(fieldText.getText().equals("") ? Color.YELLOW
					: Color.WHITE);
		}

		// True when the requested EID is now held; setEID(0) therefore returns true, and an
		// unacceptable non-zero EID returns false.
		return (eid == valueEID) ? true : false;
	}

	/**
	 * Entry point for database browsers; only an actual change of EID marks the sheet modified,
	 * and the linking itself is delegated to setEID.
	 */
	public boolean eidListenerSetEID(int eid) {
		if (valueEID != eid)
			section.category.es.setModified(true);
		return setEID(eid);
	}

	/**
	 * Requires at least one EID. From the last index down to 1, each EID is set on this item and
	 * the section then duplicates it; finally eid[0] stays on this item, so for {e0, e1, e2}
	 * copies are made holding e2 and then e1. Returns false if any EID was refused.
	 */
	public boolean setEIDs(int[] eid) {
		boolean st = true;
		for (int i = eid.length - 1; i > 0; i--) {
			if (!setEID(eid[i]))
				st = false;
			section.duplicateItem(this);
		}

		if (!setEID(eid[0]))
			st = false;

		return st;
	}

	/**
	 * The held link, 0 when the item is free text.
	 */
	public int getEID() {
		return valueEID;
	}

	public int eidListenerGetEID() {
		return getEID();
	}

	/**
	 * Null and the empty string both count as empty.
	 */
	private static boolean textIsEmpty(String s) {
		return (s == null || s.equals("")) ? true : false;
	}

	/**
	 * True when nothing was entered beyond the defaults. Fixed fields, those with non-zero
	 * defValue, are ignored because their value is not user input. makeXML, parseXML, parseUTLF
	 * and the printers use it to drop blank rows.
	 */
	boolean isEmpty() {
		if (itemFields != null) {
			if (itemFields[0] != null
					&& (valueEID != 0 || !textIsEmpty(valueText)))
				return false;

			if (itemFields[1] != null && itemFields[1].defValue == 0.0
					&& valueA != 0.0)
				return false;

			if (itemFields[2] != null && itemFields[2].defValue == 0.0
					&& valueB != 0.0)
				return false;

			if (itemFields[3] != null && itemFields[3].defValue == 0.0
					&& valueC != 0.0)
				return false;
		}
		return true;
	}

	/**
	 * Stricter counterpart of isEmpty: false while any present editable field is unset, so recalc
	 * keeps the result cell yellow until the text or EID and every editable factor are filled.
	 */
	boolean isAvailable() {
		if (itemFields != null) {
			if (itemFields[0] != null && valueEID == 0
					&& textIsEmpty(valueText))
				return false;

			if (itemFields[1] != null && itemFields[1].defValue == 0.0
					&& valueA == 0.0)
				return false;

			if (itemFields[2] != null && itemFields[2].defValue == 0.0
					&& valueB == 0.0)
				return false;

			if (itemFields[3] != null && itemFields[3].defValue == 0.0
					&& valueC == 0.0)
				return false;
		}
		return true;
	}

	/**
	 * Chooser types get a fixed-step combo preselected from value; every other type, including
	 * FT_TEXT, yields a four-column numeric field.
	 */
	JComponent makeField(ItemField field, double value) {
		switch (field.type) {
		case FT_CH021:
			return make021Chooser(value);
		case FT_CH1:
			return make1Chooser(value);
		case FT_CH081:
			return make081Chooser(value);
		case FT_CH234:
			return make234Chooser(value);
		case FT_CH34:
			return make34Chooser(value);
		default:
			JTextField tf = makeValueField(value);
			// 固定値のフィールドは編集不可にして灰色背景にする
			if (field.defValue != 0.0) {
				// A fixed field shows its default but cannot be edited, so recalc always reads
				// back the same value.
				tf.setEditable(false);
				tf.setBackground(Color.LIGHT_GRAY);
				tf.setHorizontalAlignment(JTextField.CENTER);
			}
			return tf;
		}
	}

	abstract void itemMakeGUI();

	void makeGUI() {
		// The subclass hook runs first because it assigns fieldKindItems, which decides below
		// whether A becomes a kind chooser.
		itemMakeGUI();

		if (itemFields != null) {
			if (itemFields[0] != null) {
				// A plain FT_TEXT field gets a one-row area; any other type, such as FT_TEXTAREA,
				// gets ten rows.
				if (itemFields[0].type == FT_TEXT)
					fieldText = makeTextArea(valueText, TEXT_FIELD_WIDTH, 1);
				else
					fieldText = makeTextArea(valueText, TEXT_FIELD_WIDTH, 10);
				fieldText.addMouseListener(this);
				// Row 0 spans seven GridBag columns so it sits above the whole A × B × C = result
				// row.
				addTitledTextItem(0, 0, 7, itemFields[0].title, "", fieldText,
						edb_table_conditions, itemFields[0].postfix);
			}

			// Factor cells are built only for summable categories; otherwise fieldA, fieldB and
			// fieldC stay null and recalc skips them.
			if (section.category.isSummable()) {
				if (itemFields[1] != null) {
					// With kind items, A is a chooser plus a locked value field instead of a plain
					// editor.
					if (fieldKindItems != null)
						addTitledKindItemA(1, 0, itemFields[1].title, "A",
								fieldKindItems, itemFields[1].postfix);
					else {
						fieldA = makeField(itemFields[1], valueA);
						addTitledItem(1, 0, itemFields[1].title, "A", fieldA,
								itemFields[1].postfix);
					}
				}

				if (itemFields[2] != null) {
					fieldB = makeField(itemFields[2], valueB);
					// Row 1 holds, in columns 0 to 6, A, the first ×, B, the second ×, C, the =
					// sign and the result.
					addStringItem(1, 1, " × ");
					addTitledItem(1, 2, itemFields[2].title, "B", fieldB,
							itemFields[2].postfix);
				}

				if (itemFields[3] != null) {
					fieldC = makeField(itemFields[3], valueC);
					addStringItem(1, 3, " × ");
					addTitledItem(1, 4, itemFields[3].title, "C", fieldC,
							itemFields[3].postfix);
				}

				addStringItem(1, 5, " = ");

				// 合計値の表示フィールド
				addTitledItem(1, 6, "結果", "", makeResultField(valueResult), "");
			}

			// Reapplies an EID loaded before the GUI existed, now that fieldText can show the
			// caption and be locked.
			if (valueEID != 0)
				setEID(valueEID);
		}

		// パネルのポップアップメニューとドラッグを有効にする
		panel.addMouseListener(this);

		// The panel becomes a move-drag source whose transferred object is this item itself.
		dragSource = new DragSource();
		dragSource
				.createDefaultDragGestureRecognizer(panel, DnDConstants.ACTION_MOVE,
						this);
	}

	/**
	 * Maps a summed value to points; the identity in SectionItemNoTotalConversion, with step or
	 * logarithmic curves in the research-funding subclasses.
	 */
	abstract double total_conversion(double value);

	/**
	 * Subclasses may override, as SectionResearch2SNIP does to zero results in IAMS mode.
	 */
	double getResult() {
		return valueResult;
	}

	/**
	 * Places a component at column x and row y, spanning width columns and anchored on the left.
	 */
	void addGB(int y, int x, int width, JComponent component) {
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.gridwidth = width;
		constraints.anchor = GridBagConstraints.WEST;
		panel.add(component, constraints);
	}

	/**
	 * Replaces fieldTotal with a locked, centred, five-column field so recalc can write the
	 * product into the placed instance.
	 */
	protected JTextField makeResultField(double value) {
		fieldTotal = makeValueField(value, 5);
		JTextField tf = fieldTotal;
		tf.setEditable(false);
		tf.setBackground(Color.LIGHT_GRAY);
		tf.setHorizontalAlignment(JTextField.CENTER);
		return fieldTotal;
	}

	/**
	 * A zero value shows as an empty field, so an unset factor reads as blank rather than "0.0";
	 * 2.5 shows as "2.5".
	 */
	protected JTextField makeValueField(double value, int size) {
		JTextField tf;
		if (value != 0.0)
			tf = new JTextField(String.valueOf(value), size);
		else
			tf = new JTextField("", size);
		return tf;
	}

	protected JTextField makeTextField(String value, int size) {
		return new JTextField(value, size);
	}

	/**
	 * Wrapping area with an etched border; height is the row count and width the column count.
	 */
	protected JTextArea makeTextArea(String value, int width, int height) {
		JTextArea ta = new JTextArea(value, height, width);
		ta.setBorder(EdbGUI.etchedBorder);
		ta.setLineWrap(true);
		return ta;
	}

	/**
	 * Default width of four columns for factor fields.
	 */
	protected JTextField makeValueField(double value) {
		return makeValueField(value, 4);
	}

	/**
	 * Locks a field and greys it, matching the look of fixed fields.
	 */
	void fixTextField(JTextField tf) {
		tf.setEditable(false);
		tf.setBackground(Color.LIGHT_GRAY);
	}

	/**
	 * アイテムに設定された値を元に計算結果をセットします．
	 */
	private void recalculation() {
		// Non-summable categories keep the previous valueResult. Otherwise the result is the
		// product of the present factors, starting from 1: A = 150, B = 0.2 and no C give 30.0. An
		// absent factor is skipped, but a present factor of 0 makes the result 0.
		if (section.category.isSummable()) {
			valueResult = 1;

			if (itemFields != null) {
				if (itemFields[1] != null)
					valueResult *= valueA;
				if (itemFields[2] != null)
					valueResult *= valueB;
				if (itemFields[3] != null)
					valueResult *= valueC;
			}
		}
	}

	/**
	 * Pulls every editor's value into the model, marking the sheet modified on any change, then
	 * recolours cells, recomputes the product and asks the section to refresh its total.
	 */
	private void recalc() {
		if (fieldText != null) {
			String s = fieldText.getText();
			// Comparing with the old text keeps a focus change without an edit from flagging the
			// sheet.
			if (!valueText.equals(s))
				section.category.es.setModified(true);
			valueText = s;
			// Yellow marks empty text, cyan a linked tuple and white free text.
			if (textIsEmpty(valueText))
				fieldText.getParent().setBackground(Color.YELLOW);
			else if (valueEID != 0)
				fieldText.getParent().setBackground(Color.CYAN);
			else
				fieldText.getParent().setBackground(Color.WHITE);
		}

		if (isAKindItem) {
			// The kind chooser is read before fieldA so the chosen kind's value lands in A;
			// picking an item whose value is "150" makes valueA 150.0 below.
			fieldKind_SelectedObject = (CBItemObj) fieldKind.getSelectedItem();
			String s = fieldKind_SelectedObject.getID();
			if (!valueKind.equals(s))
				section.category.es.setModified(true);
			valueKind = s;
			((JTextField) fieldA)
					.setText(fieldKind_SelectedObject.getValue());
		}

		if (fieldA != null) {
			// Unparsable text reads as 0.0, which paints the cell yellow as unset.
			double v = getFieldValue(fieldA);
			if (valueA != v)
				section.category.es.setModified(true);
			valueA = v;
			fieldA.getParent().setBackground(
					(valueA == 0.0) ? Color.YELLOW : Color.WHITE);
		}

		if (fieldB != null) {
			double v = getFieldValue(fieldB);
			if (valueB != v)
				section.category.es.setModified(true);
			valueB = v;
			fieldB.getParent().setBackground(
					(valueB == 0.0) ? Color.YELLOW : Color.WHITE);
		}

		if (fieldC != null) {
			double v = getFieldValue(fieldC);
			if (valueC != v)
				section.category.es.setModified(true);
			valueC = v;
			fieldC.getParent().setBackground(
					(valueC == 0.0) ? Color.YELLOW : Color.WHITE);
		}

		// Recomputed only after all factors are read; a zero product is displayed as an empty
		// field.
		recalculation();
		fieldTotal.setText((valueResult != 0.0)
				? String.valueOf(valueResult)
				: "");

		// The result field may have no parent, as when the category is not summable and makeGUI
		// never placed it.
		if(fieldTotal.getParent()!=null)
			fieldTotal.getParent().setBackground((isAvailable()) ? Color.WHITE : Color.YELLOW);

		// Called last so the section total sees the new valueResult.
		section.refreshTotal();
	}

	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
		// Leaving any registered field commits its edits through recalc.
		recalc();
	}

	public void actionPerformed(ActionEvent e) {
		// Popup labels arrive as action commands; any other source, such as Enter in a field or a
		// chooser change, falls through to recalc.
		String cmd = e.getActionCommand();

		// Item commands go to the section, which owns the item list and its order; clipboard
		// commands act on the text area and are skipped when there is none.
		if (cmd.equals("複製"))
			section.duplicateItem(this);

		else if (cmd.equals("削除"))
			section.removeItem(this);
		else if (cmd.equals("最初に移動"))
			section.moveTopItem(this);
		else if (cmd.equals("前に移動"))
			section.movePreviousItem(this);
		else if (cmd.equals("後ろに移動"))
			section.moveNextItem(this);
		else if (cmd.equals("最後に移動"))
			section.moveEndItem(this);
		else if (fieldText != null && cmd.equals("カット"))
			fieldText.cut();
		else if (fieldText != null && cmd.equals("コピー"))
			fieldText.copy();
		else if (fieldText != null && cmd.equals("ペースト"))
			fieldText.paste();
		else
			recalc();
	}

	/**
	 * Last popup built; mousePopupShow replaces it on each trigger.
	 */
	JPopupMenu itemPopupMenu = null;

	/**
	 * Field types held in ItemField.type: FT_TEXT gives a one-row text area and FT_TEXTAREA a
	 * ten-row one. In makeField, FT_CH021 offers 0.2 and 1.0, FT_CH1 offers 1.0, FT_CH081 offers
	 * 0.8 and 1.0, FT_CH234 offers 2, 3 and 4, and FT_CH34 offers 3 and 4, each after a blank
	 * entry.
	 */
	private static final int FT_TEXT = 0;
	private static final int FT_TEXTAREA = 1;
	private static final int FT_CH021 = 2;
	private static final int FT_CH1 = 3;
	private static final int FT_CH081 = 4;
	private static final int FT_CH234 = 5;
	private static final int FT_CH34 = 6;

	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Builds a menu for the component under the pointer: a clipboard menu over an editable text
	 * area, or the item menu over the panel background.
	 */
	public void mousePopupShow(MouseEvent e) {
		Component c = e.getComponent();
		// A locked text area, meaning a linked EID, gets no clipboard menu.
		if (c == fieldText && fieldText.isEditable()) {
			itemPopupMenu = new JPopupMenu();

			JMenuItem mi;
			itemPopupMenu.add(mi = new JMenuItem("カット"));
			mi.setFont(EdbGUI.MENU_FONT);
			mi.setEnabled(true);
			mi.addActionListener(this);
			itemPopupMenu.add(mi = new JMenuItem("コピー"));
			mi.setFont(EdbGUI.MENU_FONT);
			mi.setEnabled(true);
			mi.addActionListener(this);
			itemPopupMenu.add(mi = new JMenuItem("ペースト"));
			mi.setFont(EdbGUI.MENU_FONT);
			mi.setEnabled(true);
			mi.addActionListener(this);
			// Shown 8 pixels to the right of the pointer on the component that raised the event.
			if (itemPopupMenu.getComponentCount() > 0)
				itemPopupMenu.show(e.getComponent(), e.getX() + 8,
						e.getY());
			else
				itemPopupMenu = null;

		} else if (c == panel) {
			itemPopupMenu = new JPopupMenu();

			// The item's position and the section's item count decide which move commands are
			// enabled.
			int allNum = section.getNumberOfItems();
			int myIdx = section.getItemIdx(this);

			JMenuItem mi;
			// Disabled header naming the item's 1-based position, so index 0 shows as item 1.
			itemPopupMenu.add(mi = new JMenuItem("(アイテム" + (myIdx + 1)
					+ ")"));
			mi.setFont(EdbGUI.MENU_FONT);
			mi.setEnabled(false);
			mi.addActionListener(this);
			itemPopupMenu.add(mi = new JMenuItem("複製"));
			mi.setFont(EdbGUI.MENU_FONT);
			mi.setEnabled(true);
			mi.addActionListener(this);
			itemPopupMenu.add(mi = new JMenuItem("削除"));
			mi.setFont(EdbGUI.MENU_FONT);
			mi.setEnabled(true);
			mi.addActionListener(this);
			itemPopupMenu.add(mi = new JMenuItem("最初に移動"));
			mi.setFont(EdbGUI.MENU_FONT);
			// Moving up needs an item above, so at index 0 both upward moves are disabled.
			mi.setEnabled(myIdx > 0);
			mi.addActionListener(this);
			itemPopupMenu.add(mi = new JMenuItem("前に移動"));
			mi.setFont(EdbGUI.MENU_FONT);
			mi.setEnabled(myIdx > 0);
			mi.addActionListener(this);
			itemPopupMenu.add(mi = new JMenuItem("後ろに移動"));
			mi.setFont(EdbGUI.MENU_FONT);
			// With 3 items, index 2 fails 2 < 2, so both downward moves are disabled.
			mi.setEnabled(myIdx < allNum - 1);
			mi.addActionListener(this);
			itemPopupMenu.add(mi = new JMenuItem("最後に移動"));
			mi.setFont(EdbGUI.MENU_FONT);
			mi.setEnabled(myIdx < allNum - 1);
			mi.addActionListener(this);

			if (itemPopupMenu.getComponentCount() > 0)
				itemPopupMenu.show(e.getComponent(), e.getX() + 8,
						e.getY());
			else
				itemPopupMenu = null;
		}
	}

	public void mousePressed(MouseEvent e) {
		// Popup triggers arrive on press on some platforms and on release on others, so both
		// events are checked.
		if (e.isPopupTrigger())
			mousePopupShow(e);
	}

	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger())
			mousePopupShow(e);
	}

	public void mouseEntered(MouseEvent e) {
		// Hand cursor plus assistance text; the drag-and-drop hint appears only when the item can
		// link to database tuples.
		EdbCursor.setHandCursor(e);

		EdbGUI.clearAssistanceMessage();
		EdbGUI.showAssistanceMessage("ポップアップメニューが表示されます．");
		if (edb_table_conditions != null)
			EdbGUI
					.showAssistanceMessage("EDBに目的の情報が登録されている場合には「操作」メニューで，EDBの情報の一覧を表示し，目的の情報をアイテム内にドラッグアンドドロップして下さい．");
	}

	public void mouseExited(MouseEvent e) {
		EdbCursor.setNormalCursor(e);
	}

	/**
	 * テキストフィールドを登録して，操作可能にします．
	 * 
	 * @param tf
	 *            テキストフィールド
	 */
	protected void addItemListener(JTextComponent tf) {
		// Text fields commit on Enter as well as on focus loss; text areas commit only on focus
		// loss.
		if (tf instanceof JTextField)
			((JTextField) tf).addActionListener(this);
		tf.addFocusListener(this);
	}

	/**
	 * コンボボックスを登録して，操作可能にします．
	 * 
	 * @param cb
	 *            コンボボックス
	 */
	protected void addItemListener(JComboBox cb) {
		// A chooser commits on each selection through actionPerformed, which falls through to
		// recalc.
		cb.addActionListener(this);
	}

	void addTitledItem(int y, int x, String title, String prefix,
			JTextComponent co, String postfix) {
		// Builds one etched cell holding "title: ", an optional prefix label, the component and an
		// optional postfix label, then registers the component so its edits trigger recalc.
		JPanel p = makeEtchedPanel();
		p.add(new JLabel(title + ": "));
		if (prefix != null && !prefix.equals(""))
			p.add(new JLabel(prefix));
		p.add(co);
		if (postfix != null && !postfix.equals(""))
			p.add(new JLabel(postfix));
		if (co.getText().equals(""))
			p.setBackground(bgc);
		addGB(y, x, 1, p);
		addItemListener(co);
	}

	void addTitledTextItem(int y, int x, int w, String title, String prefix,
			JTextComponent co, EdbTableCondition[] conditions, String postfix) {

		JComboBox cb = null;

		// The operation combo lists, in order, a header, return to text input, one search entry
		// per condition, a check entry, and one register entry per condition. The third
		// constructor argument is the operation code that textOperationClass reads.
		if (conditions != null) {
			cb = new JComboBox();
			cb.setFont(EdbGUI.MENU_FONT);

			cb.addItem(new CBItemObj("操作", "", ""));
			cb.addItem(new CBItemObj("テキスト入力", "", "0"));

			for (int i = 0; i < conditions.length; i++) {
				EdbTable ti = conditions[i].getTable();

				cb.addItem(new CBItemObj("EDBの【" + ti.makeCaption()
						+ "】から選択", "", "SEEKER", conditions[i]));
			}

			cb.addItem(new CBItemObj("選択を確認", "", "CHECK"));
			for (int i = 0; i < conditions.length; i++) {
				EdbTable ti = conditions[i].getTable();
				cb.addItem(new CBItemObj("EDBの【" + ti.makeCaption()
						+ "】に登録", "", "REGIST", conditions[i]));
			}

			// A separate listener, so operation choices never reach this item's actionPerformed
			// and recalc.
			cb.addActionListener(new textOperationClass("操作", this));
		}

		JPanel p = makeEtchedPanel();
		p.add(new JLabel(title + ": "));
		if (prefix != null && !prefix.equals(""))
			p.add(new JLabel(prefix));
		p.add(co);
		if (postfix != null && !postfix.equals(""))
			p.add(new JLabel(postfix));
		if (cb != null)
			p.add(cb);
		if (co.getText().equals(""))
			p.setBackground(bgc);

		// Placed with the caller's width, seven columns from makeGUI, unlike the one-column factor
		// cells.
		addGB(y, x, w, p);
		addItemListener(co);
	}

	void addTitledItem(int y, int x, String title, String prefix, JComboBox co,
			String postfix) {
		// Chooser cell; the selected item's value text decides whether the cell starts with bgc.
		JPanel p = makeEtchedPanel();
		p.add(new JLabel(title + ": "));
		if (prefix != null && !prefix.equals(""))
			p.add(new JLabel(prefix));
		p.add(co);
		if (postfix != null && !postfix.equals(""))
			p.add(new JLabel(postfix));
		if (((CBItemObj) co.getSelectedItem()).getValue().equals(""))
			p.setBackground(bgc);
		addGB(y, x, 1, p);
		addItemListener(co);
	}

	void addTitledItem(int y, int x, String title, String prefix,
			JComponent co, String postfix) {
		// Dispatches to the text or chooser overload; other component types are reported on stderr
		// and not added.
		if (co instanceof JTextComponent)
			addTitledItem(y, x, title, prefix, (JTextComponent) co, postfix);
		else if (co instanceof JComboBox)
			addTitledItem(y, x, title, prefix, (JComboBox) co, postfix);
		else
			System.err.println("addTitledItem : Unknown class"
					+ co.getClass());
	}

	void addTitledItem(int y, int x, String title, JComboBox co1,
			String prefix, JTextField co2, String postfix) {
		// Kind cell: the chooser followed by the locked value field, both registered, so a new
		// choice triggers recalc, which copies the kind's value into the field.
		JPanel p = makeEtchedPanel();
		p.add(new JLabel(title + ": "));
		p.add(co1);
		if (prefix != null && !prefix.equals(""))
			p.add(new JLabel(prefix));
		p.add(co2);
		if (postfix != null && !postfix.equals(""))
			p.add(new JLabel(postfix));
		if (co2.getText().equals(""))
			p.setBackground(bgc);
		addGB(y, x, 1, p);
		addItemListener(co1);
		addItemListener(co2);
	}

	void addTitledItem(int y, int x, String title, JComponent co1,
			String prefix, JComponent co2, String postfix) {
		// Only the combination of a chooser and a text field is supported; anything else is
		// reported on stderr.
		if (co1 instanceof JComboBox && co2 instanceof JTextField)
			addTitledItem(y, x, title, (JComboBox) co1, prefix,
					(JTextField) co2, postfix);
		else
			System.err.println("addTitledItem : Unknown method");
	}

	void addTitledKindItemA(int y, int x, String title, String prefix,
			CBItemObj[] kindItems, String postfix) {
		// Builds A as a locked value field beside a kind chooser preselected from valueKind, and
		// sets isAKindItem so recalc copies the kind's value into A.
		fieldA = makeValueField(valueA);
		JTextField tf = ((JTextField) fieldA);
		tf.setEditable(false);
		tf.setBackground(Color.LIGHT_GRAY);
		tf.setHorizontalAlignment(JTextField.CENTER);
		fieldKind = makeChooser(kindItems, valueKind);
		addTitledItem(y, x, title, fieldKind, prefix, fieldA, postfix);
		isAKindItem = true;
	}

	void addStringItem(int y, int x, String s) {
		addGB(y, x, 1, new JLabel(s));
	}

	/**
	 * Double.parseDouble ignores surrounding whitespace, so " 3 " gives 3.0; other unparsable
	 * text, such as "12a", yields 0.0.
	 */
	double getFieldValue(JTextComponent tf) {
		double value = 0.0;
		try {
			String s = tf.getText();
			if (s != null)
				value = Double.parseDouble(s);
		} catch (NumberFormatException ex) {
			value = 0.0;
		}
		return value;
	}

	/**
	 * Parses the selected item's value text, so "0.2" gives 0.2 and unparsable values give 0.0.
	 */
	double getFieldValue(JComboBox cb) {
		double value = 0.0;
		try {
			value = Double.parseDouble(((CBItemObj) cb.getSelectedItem())
					.getValue());
		} catch (NumberFormatException ex) {
			value = 0.0;
		}
		return value;
	}

	/**
	 * Components other than text or chooser yield 0 after a stderr note.
	 */
	double getFieldValue(JComponent co) {
		if (co instanceof JTextComponent)
			return getFieldValue((JTextComponent) co);
		else if (co instanceof JComboBox)
			return getFieldValue((JComboBox) co);
		else
			System.err.println("getFieldValue : Unknown method");
		return 0;
	}

	/**
	 * Writes the number in Java's double format, so 1.5 shows "1.5" and 2 shows "2.0"; the cell is
	 * recoloured only once the field has a parent.
	 */
	void setFieldValue(JTextComponent tf, double v) {
		tf.setText(String.valueOf(v));
		if(tf.getParent()!=null)
			tf.getParent().setBackground((v == 0.0) ? Color.YELLOW : Color.WHITE);
	}

	/**
	 * Only text components can be written; other editor types print a note to stderr and keep
	 * their selection.
	 */
	void setFieldValue(JComponent co, double v) {
		if (co instanceof JTextComponent)
			setFieldValue((JTextComponent) co, v);
		else
			System.err.println("setFieldValue : Unknown method");
	}

	/**
	 * Combo entry with an ID, a display name and a value text; the optional table condition is
	 * used by operation-combo entries.
	 */
	static class CBItemObj {

		String id;
		String name;
		String value;
		EdbTableCondition tcon;

		CBItemObj(String id, String name, String value) {
			this.id = id;
			// The display text joins ID and name with a space, so ("(1)", "全国レベル", "200") shows as
			// "(1) 全国レベル".
			this.name = id + " " + name;
			this.value = value;
		}

		CBItemObj(String id, String name, String value, EdbTableCondition tc) {
			this.id = id;
			this.name = id + " " + name;
			this.value = value;
			this.tcon = tc;
		}

		public String toString() {
			return name;
		}

		public String getID() {
			return id;
		}

		public String getValue() {
			return value;
		}

		public EdbTableCondition getTableCondition() {
			return tcon;
		}

	}

	/**
	 * Selects the bucket containing value: below 2 the blank entry, [2, 3) "2", [3, 4) "3", and 4
	 * or more "4"; 3.5 selects "3".
	 */
	private static JComboBox make234Chooser(double value) {
		JComboBox cb = new JComboBox();
		CBItemObj item;

		cb.addItem(item = new CBItemObj("", "", ""));
		if (value < 2)
			cb.setSelectedItem(item);

		cb.addItem(item = new CBItemObj("2", "", "2.0"));
		if (2 <= value && value < 3)
			cb.setSelectedItem(item);

		cb.addItem(item = new CBItemObj("3", "", "3.0"));
		if (3 <= value && value < 4)
			cb.setSelectedItem(item);

		cb.addItem(item = new CBItemObj("4", "", "4.0"));
		if (4 <= value)
			cb.setSelectedItem(item);

		cb.setFont(EdbGUI.MENU_FONT);
		return cb;
	}

	/**
	 * Same bucketing with 3 and 4: 3.7 selects "3", 5 selects "4", and anything below 3 the blank
	 * entry.
	 */
	private static JComboBox make34Chooser(double value) {
		JComboBox cb = new JComboBox();
		CBItemObj item;

		cb.addItem(item = new CBItemObj("", "", ""));
		if (value < 3)
			cb.setSelectedItem(item);

		cb.addItem(item = new CBItemObj("3", "", "3.0"));
		if (3 <= value && value < 4)
			cb.setSelectedItem(item);

		cb.addItem(item = new CBItemObj("4", "", "4.0"));
		if (4 <= value)
			cb.setSelectedItem(item);

		cb.setFont(EdbGUI.MENU_FONT);
		return cb;
	}

	/**
	 * 0.5 falls in [0.2, 1) and selects "0.2"; 1 or more selects "1.0".
	 */
	private static JComboBox make021Chooser(double value) {
		JComboBox cb = new JComboBox();
		CBItemObj item;

		cb.addItem(item = new CBItemObj("", "", ""));
		if (value < 0.2)
			cb.setSelectedItem(item);

		cb.addItem(item = new CBItemObj("0.2", "", "0.2"));
		if (0.2 <= value && value < 1)
			cb.setSelectedItem(item);

		cb.addItem(item = new CBItemObj("1.0", "", "1.0"));
		if (1 <= value)
			cb.setSelectedItem(item);

		cb.setFont(EdbGUI.MENU_FONT);
		return cb;
	}

	/**
	 * 0.9 falls in [0.8, 1) and selects "0.8"; 0.5 selects the blank entry.
	 */
	private static JComboBox make081Chooser(double value) {
		JComboBox cb = new JComboBox();
		CBItemObj item;

		cb.addItem(item = new CBItemObj("", "", ""));
		if (value < 0.8)
			cb.setSelectedItem(item);

		cb.addItem(item = new CBItemObj("0.8", "", "0.8"));
		if (0.8 <= value && value < 1)
			cb.setSelectedItem(item);

		cb.addItem(item = new CBItemObj("1.0", "", "1.0"));
		if (1 <= value)
			cb.setSelectedItem(item);

		cb.setFont(EdbGUI.MENU_FONT);
		return cb;
	}

	/**
	 * Only a value of 1 or more selects "1.0".
	 */
	private static JComboBox make1Chooser(double value) {
		JComboBox cb = new JComboBox();
		CBItemObj item;

		cb.addItem(item = new CBItemObj("", "", ""));
		if (value < 1)
			cb.setSelectedItem(item);

		cb.addItem(item = new CBItemObj("1.0", "", "1.0"));
		if (1 <= value)
			cb.setSelectedItem(item);

		cb.setFont(EdbGUI.MENU_FONT);
		return cb;
	}

	/**
	 * Selects the item whose ID equals id, the last match winning; with no match the combo keeps
	 * its first item selected.
	 */
	private static JComboBox makeChooser(CBItemObj[] items, String id) {
		JComboBox cb = new JComboBox();
		for (int i = 0; i < items.length; i++) {
			cb.addItem(items[i]);
			if (items[i].getID().equals(id))
				cb.setSelectedItem(items[i]);
		}

		cb.setFont(EdbGUI.MENU_FONT);

		return cb;
	}

	/**
	 * Panel with a titled etched border, with or without one initial component.
	 */
	static JPanel makeTitledPanel(String title) {
		JPanel p = new JPanel();
		p.setBorder(EdbGUI.createTitledEtchedBorder(title));
		return p;
	}

	static JPanel makeTitledPanel(String title, JComponent comp) {
		JPanel p = new JPanel();
		p.setBorder(EdbGUI.createTitledEtchedBorder(title));
		p.add(comp);
		return p;
	}

	/**
	 * Panel used for each row cell.
	 */
	static JPanel makeEtchedPanel() {
		JPanel p = new JPanel();
		p.setBorder(EdbGUI.etchedBorder);
		return p;
	}

	/**
	 * Base for items whose summed points equal the raw product.
	 */
	static abstract class SectionItemNoTotalConversion extends SectionItem {
		double total_conversion(double v) {
			return v;
		}
	}

	/**
	 * 「操作」コンボボックスで選ばれた操作を実行します．
	 */
	public class textOperationClass extends AbstractAction {
		/**
		 * Item the operations act on; the one construction shown passes the enclosing item itself.
		 */
		SectionItem item;

		public textOperationClass(String text, SectionItem sectionItem) {
			super(text);
			item = sectionItem;
		}

		public void actionPerformed(ActionEvent e) {
			JComboBox cb = (JComboBox) e.getSource();
			CBItemObj cbio = (CBItemObj) cb.getSelectedItem();
			// Operation code of the chosen entry; the header's blank code does nothing.
			String op = cbio.getValue();
			if (op != null && !op.equals("")) {
				if (op.equals("0")) {
					// テキスト入力に戻す
					if (valueEID != 0)
						section.category.es.setModified(true);
					// Code "0" unlinks: setEID(0) unlocks the text area, marking the sheet
					// modified only if an EID was held.
					item.setEID(0);
				} else if (op.equals("CHECK")) {
					// Opens a tuple browser on the linked EID, or tells the user that nothing is
					// selected.
					int eid = item.getEID();
					if (EDB.EIDisValid(eid))
						EdbTupleBrowser.openTupleBrowser(getEDB(), eid);
					else
						JOptionPane.showMessageDialog(null,
								"何も選択されていません．");
				} else if (op.equals("REGIST")) {
					// Registration is refused when already linked or when there are no condition
					// tables; otherwise a new tuple editor opens on the entry's table, seeded with
					// the item's text as a candidate string.
					int eid = item.getEID();
					if (EDB.EIDisValid(eid))
						JOptionPane.showMessageDialog(null,
								"既に登録されています．");
					else if (edb_table_conditions == null)
						JOptionPane.showMessageDialog(null,
								"EDBに対応する登録テーブルがありません．");
					else {
						EdbTableCondition tcon = cbio.getTableCondition();
						EdbTable ti = tcon.getTable();
						if (ti == null)
							JOptionPane.showMessageDialog(null,
									"EDBに対応する登録テーブルがありません．");
						else {
							EdbTupleBrowser tb = EdbTupleBrowser
									.createTupleAndEdit(getEDB(), ti, 0);
							if (tb != null && item.valueText != null)
								tb.addCandidateString(item.valueText);
						}
					}
				} else if (op.equals("SEEKER")) {
					// Opens a search browser over the condition's table, passing the item as its
					// EdbEIDListener together with the person EID.
					EdbTableCondition tcon = cbio.getTableCondition();
					EdbTableBrowser.createSeeker(getEDB(), item, tcon, "REF",
							getPersonEID());
				}
				// Resets the combo to its header so the same operation can be chosen again; the
				// event this fires has a blank code and is ignored above.
				cb.setSelectedIndex(0);
			}
		}
	}

	static class ItemField {
		/**
		 * Column definition: title, help description and optional unit postfix; type picks the
		 * editor, and a non-zero defValue makes the field fixed and locked.
		 */
		int type = FT_TEXT;
		String title;
		String description;
		String postfix;
		double defValue;

		ItemField(String t, String d, String pos) {
			title = t;
			description = d;
			postfix = pos;
		}

		ItemField(String t, String d) {
			title = t;
			description = d;
		}

		ItemField(double v, String t, String d) {
			// Fixed-value field: initialize seeds the factor from v and makeField locks the
			// editor.
			defValue = v;
			title = t;
			description = d;
		}

		/**
		 * The int constructor sets the field type (FT_CH021, FT_CH1, FT_CH081, ...).
		 */
		ItemField(int ft, String t, String d) {
			type = ft;
			title = t;
			description = d;
		}

	}

	/**
	 * Date of the linked tuple's column xn as an int date, or 0 when the EID, tuple, column or
	 * datum is missing. DATE gives the date, DATE2 the start of its range, and YEAR the first of
	 * April of that year.
	 */
	int itemGetDateDatum(String xn) {
		if (!EDB.EIDisValid(valueEID))
			return 0;
		EdbTuple tuple = getEDB().getTuple(valueEID);
		if (tuple == null)
			return 0;
		EdbTC tc = tuple.seek(xn);
		if (tc == null || tc.isEmpty())
			return 0;
		EdbDatum datum = tc.getFirstDatum();
		if (datum == null)
			return 0;
		String tn = datum.getTypeName();
		if (tn.equals("DATE"))
			return datum.getDate().toDate();
		else if (tn.equals("DATE2"))
			return datum.getDate2().getDateFrom().toDate();
		else if (tn.equals("YEAR"))
			return EdbDate.YMD(datum.getInteger(), 4, 1);
		return 0;
	}

	boolean itemSetEID_teaching() {
		// Converts the tuple's time column from minutes to hours into C, so 90 becomes 1.5.
		// Returns false so setEID still fills the caption text.
		EdbTuple tuple = getEDB().getTuple(valueEID);
		if (tuple == null)
			return false;
		EdbTC tc;
		if ((tc = tuple.seek("@.time")) != null) {
			EdbDatum d = tc.getFirstDatum();
			// 分単位の時間を時間単位に換算
			if (d != null && d.EnglishIsUsable())
				valueC = EdbText.atof(d.getUsableEnglish()) / 60.0;
		}
		return false;
	}

	boolean itemSetEID_article() {
		// Uses the default plain caption; the following stub hooks do the same.
		return false;
	}

	boolean itemSetEID_patent() {
		return false;
	}

	boolean itemSetEID_researchactivity() {
		// Builds the text from funding columns and returns true so setEID keeps it instead of the
		// caption.
		EdbTuple tuple = getEDB().getTuple(valueEID);
		if (tuple == null)
			return false;
		valueText = "";
		// Text shape: "budget, budget2 (sponsor), theme, amount", each part only when its column
		// exists; tuples of other tables keep an empty text.
		if (tuple.getXN().equals("researchactivity")) {
			EdbTC tc;
			if ((tc = tuple.seek("@.budget")) != null)
				valueText = tc.toString();
			if ((tc = tuple.seek("@.budget2")) != null)
				valueText = valueText + ", " + tc.toString();
			if ((tc = tuple.seek("@.sponsor")) != null)
				valueText = valueText + " (" + tc.toString() + ")";
			if ((tc = tuple.seek("@.theme")) != null)
				valueText = valueText + ", " + tc.toString();
			if ((tc = tuple.seek("@.amount")) != null)
				valueText = valueText + ", " + tc.toString();
		} else if (tuple.getXN().equals("collaboration")) {
			// Collaboration tuples give "organization, theme, amount".
			EdbTC tc;
			if ((tc = tuple.seek("@.organization")) != null)
				valueText = tc.toString();
			if ((tc = tuple.seek("@.theme")) != null)
				valueText = valueText + ", " + tc.toString();
			if ((tc = tuple.seek("@.amount")) != null)
				valueText = valueText + ", " + tc.toString();
		}
		return true;
	}

	boolean itemSetEID_academicsocietyactivity() {
		return false;
	}

	boolean itemSetEID_socialactivity() {
		return false;
	}

	boolean itemSetEID_report() {
		return false;
	}

	boolean itemSetEID_posthistory() {
		return false;
	}

	boolean itemSetEID_prize() {
		return false;
	}

	boolean itemSetEID_circleassist() {
		return false;
	}

	/**
	 * Lecture item: A is the 3-or-4 student-evaluation chooser, B a fixed 1.0, and C the teaching
	 * hours, which the linked tuple's time column can fill.
	 */
	static class SectionEducation1 extends SectionItemNoTotalConversion {
		public static final String id = "①";
		public static final String title = "講義・演習・実験等";
		public static final ItemField[] fields = {
				new ItemField("授業科目名", "担当した授業科目名を記入"),
				new ItemField(
						FT_CH34,
						"学生の授業評価",
						"\u5b66\u751f\u306e\u6388\u696d\u8a55\u4fa1\u3092\u9078\u629e<dl><dt>4=\u6388\u696d\u304c\u826f\u304b\u3063\u305f\u3068\u8a55\u4fa1\u3055\u308c\u305f\u6559\u54e1\u306e\u3046\u3061\u4e0a\u4f4d10%\u306e\u8005<dt>3=\u666e\u901a(4\u4ee5\u5916)</dl><ul><li>\u5168\u5b66\u5171\u901a\u6559\u80b2\u3068\u5c02\u9580\u79d1\u76ee\u306b\u5206\u3051\u3066\u8a55\u4fa1\u3092\u5b9f\u65bd</ul>"),
				new ItemField(1.0, "貢献度", "1 (固定)"),
				new ItemField("授業時間数",
						"当該年度に担当した授業の合計時間数を記入", "時間")
		};

		/**
		 * Links to this person's teaching tuples whose year equals the sheet year.
		 */
		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("teaching");

			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							EdbColumnCondition.createCondition(ti, "@.year",
									getThisYear()) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_teaching();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.year");
		}

		public void itemMakeGUI() {
		}
	}

	static class SectionEducation2 extends SectionItemNoTotalConversion {
		public static final String id = "②";
		public static final String title = "卒業研究等";
		public static final ItemField[] fields = {
				new ItemField("学生名，テーマ",
						"学生の氏名，学年とテーマを記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(1.0, "貢献度", "1 (固定)"),
				null,
		};
		/**
		 * The chosen kind's value becomes A; with B fixed at 1.0 and no C, kind (2) scores 90 ×
		 * 1.0 = 90.
		 */
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)", "卒業研究指導", "30"),
				new CBItemObj("(2)", "修士課程研究指導", "90"),
				new CBItemObj("(4)", "博士課程研究指導", "180"),
		};

		/**
		 * This person's thesis tuples dated within the fiscal year.
		 */
		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("thesis");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.date", true) }) };
		}

		/**
		 * Text becomes "name, title"; the degree datum's EID selects a kind, and returns true so
		 * the caption is not used.
		 */
		boolean itemSetEID() {
			EdbTuple tuple = getEDB().getTuple(valueEID);
			if (tuple == null)
				return false;
			valueText = "";
			EdbTC tc;
			if ((tc = tuple.seek("@.name")) != null)
				valueText = tc.toString();
			if ((tc = tuple.seek("@.title")) != null)
				valueText = valueText + ", " + tc.toString();
			EdbDatum datum;
			// 学位の種別から重要度を選ぶ
			if ((tc = tuple.seek("@.degree")) != null
					&& (datum = tc.getFirstDatum()) != null) {
				// Listed degree EIDs map onto kinds 1 to 3; any other EID leaves the kind
				// unchanged.
				switch (datum.getEID()) {
				case 10501:
					fieldKind_SelectedObject = kindItems[1];
					break;
				case 10502:
					fieldKind_SelectedObject = kindItems[2];
					break;
				case 10503:
				case 10504:
					fieldKind_SelectedObject = kindItems[3];
					break;
				default:
					break;
				}
			}
			return true;
		}

		int itemGetDate() {
			return itemGetDateDatum("@.date");
		}

		public void itemMakeGUI() {
			// Supplies the kinds before makeGUI builds column A.
			fieldKindItems = kindItems;
		}
	}

	static class SectionEducation3 extends SectionItemNoTotalConversion {
		public static final String id = "③";
		public static final String title = "教科書等作成";
		/**
		 * ItemField(2, ...) sets type 2, which equals FT_CH021, so B is the 0.2-or-1.0 chooser;
		 * with A fixed at 100 the item scores 100 or 20.
		 */
		public static final ItemField[] fields = {
				new ItemField("教科書等の名称", "作成した教科書等の名称を記入"),
				new ItemField(100.0, "重要度", "100 (固定)"),
				new ItemField(
						2,
						"貢献度",
						"貢献度を選択．1.0…単独作成者，第1作成者，主要共同作成者(第1作成者を除いて2名以内)，0.2…その他．"),
				null };

		/**
		 * This person's article tuples restricted to one kind EID and dated within the calendar
		 * year.
		 */
		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("article");
			return new EdbTableCondition[] { 
							new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							EdbColumnCondition.createCondition(ti, "@.kind",
									new EdbEID(10442)),
							createDateCondition(ti, "@.date", false) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_article();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.date");
		}

		public void itemMakeGUI() {
		}
	}

	static class SectionEducation4 extends SectionItemNoTotalConversion {
		public static final String id = "④";
		public static final String title = "教育賞等の受賞";
		public static final ItemField[] fields = {
				new ItemField("受賞名", "受賞名を記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(
						2,
						"貢献度",
						"貢献度を選択．1.0…単独受賞者，第1受賞者，主共同受賞者(第1受賞者を除いて2名以内)，0.2…その他．"),
				null };

		/**
		 * Kind value times contribution: a kind (1) award with contribution 0.2 scores 300 × 0.2 =
		 * 60.
		 */
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)",
						"全国学会の教育賞及びそれ相当の賞",
						"300"), new CBItemObj("(2)",
						"地方学会の教育賞及びそれ相当の賞",
						"100"), new CBItemObj("(3)", "その他の賞", "30"), };

		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("prize");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.date", true) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_prize();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.date");
		}

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}
	}

	static class SectionEducation5 extends SectionItemNoTotalConversion {
		public static final String id = "⑤";
		public static final String title = "教育助成金等";
		public static final ItemField[] fields = {
				new ItemField("助成金名", "助成金名を記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(FT_CH021,
						"貢献度",
						"貢献度を選択．1.0…単独教育代表者，教育代表者，主教育分担者(教育代表者を除いて2名以内)，0.2…その他．"),
				null, };
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)", "全国レベル", "200"),
				new CBItemObj("(2)", "その他のレベル", "100"), };

		/**
		 * Null conditions mean no operation combo, no drag hint, and acceptableEID refusing every
		 * EID.
		 */
		EdbTableCondition[] getTableConditions() {
			return null;
		}

		boolean itemSetEID() {
			return false;
		}

		int itemGetDate() {
			return 0;
		}

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}
	}

	static class SectionEducation6 extends SectionItemNoTotalConversion {
		public static final String id = "⑥";
		public static final String title = "FDプログラム企画・実施等(JABEEを含む)";
		public static final ItemField[] fields = {
				new ItemField("プログラム名", "プログラム名を記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(FT_CH021,
						"貢献度",
						"貢献度を選択．1.0…単独企画・実施者，第1企画・実施者，主要共同企画・実施者(第1企画・実施者を除いて2名以内)，0.2…その他．"),
					null };
		/**
		 * Kinds from 100 down to 30, multiplied by the 0.2-or-1.0 contribution.
		 */
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)", "全国レベルの企画・実施",
						"100"),
				new CBItemObj("(2)", "学内レベルの企画・実施",
						"50"),
				new CBItemObj("(3)", "部内レベルの企画・実施",
						"30"), };

		EdbTableCondition[] getTableConditions() {
			return null;
		}

		boolean itemSetEID() {
			return false;
		}

		int itemGetDate() {
			return 0;
		}

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}
	}

	static class SectionEducation7 extends SectionItemNoTotalConversion {
		public static final String id = "⑦";
		public static final String title = "就職指導担当";
		/**
		 * A is fixed at 50 and B is the 1.0 chooser, so the item scores 50 when selected and 0
		 * while B is blank.
		 */
		public static final ItemField[] fields = {
				new ItemField("役職名", "役職名を記入"),
				new ItemField(50.0, "重要度", "(固定)"),
				new ItemField(FT_CH1, "貢献度",
						"当該年度に該当した場合，1を選択"),
				null, };

		/**
		 * This person's post-history tuples whose period lies in the fiscal year.
		 */
		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("posthistory");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.period", true) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_posthistory();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.period");
		}

		public void itemMakeGUI() {
		}
	}

	static class SectionEducation8 extends SectionItemNoTotalConversion {
		public static final String id = "⑧";
		public static final String title = "インターンシップ担当";
		public static final ItemField[] fields = {
				new ItemField("役職名", "役職名を記入"),
				new ItemField(30.0, "重要度", "(固定)"),
				new ItemField(FT_CH1, "貢献度",
						"当該年度に該当した場合，1を選択"),
				null, };

		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("posthistory");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.period", true) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_posthistory();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.period");
		}

		public void itemMakeGUI() {
		}
	}

	static class SectionEducation9 extends SectionItemNoTotalConversion {
		public static final String id = "⑨";
		public static final String title = "課外活動指導(3位入賞以上の場合)";
		public static final ItemField[] fields = {
				new ItemField("役職名",
						"役職名と大会名および入賞者の氏名を記入"),
				new ItemField(30.0, "重要度", "(固定)"),
				new ItemField(FT_CH1, "貢献度",
						"当該年度に該当した場合，1を選択"),
				null, };

		/**
		 * This person's tuples of the circle-assist table within the fiscal year.
		 */
		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("circleassist");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.period", true) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_circleassist();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.period");
		}

		public void itemMakeGUI() {
		}
	}

	static class SectionEducation10 extends SectionItemNoTotalConversion {
		public static final String id = "⑩";
		public static final String title = "その他";
		public static final ItemField[] fields = {
				new ItemField("件名", "件名"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(1.0, "貢献度", "1 (固定)"), null, };
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)", "オープンキャンパスの担当", "30"),
				new CBItemObj("(2)", "高校生の体験授業の担当", "30"),
				new CBItemObj("(3)", "国際交流のコーディネータ", "50"), };

		/**
		 * Two conditions, so the operation combo offers one search and one register entry for each
		 * table, and acceptableEID accepts tuples from either.
		 */
		EdbTableCondition[] getTableConditions() {
			EdbTable ti1 = getEDB().getTable("opencampus");
			EdbTable ti2 = getEDB().getTable("dispatchlecturer");

			return new EdbTableCondition[] {
					new EdbTableCondition(
							ti1,
							new EdbColumnCondition[] {
									EdbColumnCondition
											.createCondition(
													ti1,
													"REF",
													new EdbEID(
															getPersonEID())),
									createDateCondition(
											ti1,
											"@.period",
											true) }),
					new EdbTableCondition(
							ti2,
							new EdbColumnCondition[] {
									EdbColumnCondition
											.createCondition(
													ti2,
													"REF",
													new EdbEID(
															getPersonEID())),
									createDateCondition(
											ti2,
											"@.period",
											true) }) };
		}

		/**
		 * No hook: a linked EID shows the plain caption.
		 */
		boolean itemSetEID() {
			return false;
		}

		int itemGetDate() {
			return 0;
		}

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}
	}

	static class SectionResearch1 extends SectionItemNoTotalConversion {
		public static final String id = "①";
		public static final String title = "受賞";
		public static final ItemField[] fields = {
				new ItemField("受賞名", "受賞名を記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(FT_CH021,
						"貢献度",
						"貢献度を選択．1.0…単独受賞者，第1受賞者，主共同受賞者(第1受賞者を除いて2名以内)，0.2…その他．"),
				null, };
		/**
		 * Kind values from 500 down to 50; a kind (3) award at contribution 1.0 scores 200.
		 */
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)", "国際学会賞及びそれ相当の賞",
						"500"),
				new CBItemObj("(2)", "全国学会賞及びそれ相当の賞", "300"),
				new CBItemObj("(3)", "国際学会奨励賞及びそれ相当の賞",
						"200"),
				new CBItemObj("(4)", "全国学会奨励賞及びそれ相当の賞", "100"),
				new CBItemObj("(5)", "その他の賞", "50"), };

		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("prize");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.date", true) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_prize();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.date");
		}

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}
	}

	static class SectionResearch2 extends SectionItemNoTotalConversion {
		public static final String id = "②";
		public static final String title = "論文・作品";
		public static final ItemField[] fields = {
				new ItemField("著作・作品名",
							"論文は雑誌名，巻，号，頁，年を，作品は出展先，発表年等を記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(
						2,
						"貢献度",
						"貢献度を選択．1.0…単著者，第1著者，主共著者(第1著者を除いて2名以内)，0.2…その他．"),
					null, };
		/**
		 * A kind (2) paper with contribution 0.2 scores 150 × 0.2 = 30.
		 */
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)",
						"国際超級の論文・作品(IFが20以上及びそれ相当のもの)", "500"),
				new CBItemObj("(2)",
						"国際上級の論文(国外発行欧文誌)・作品", "150"),
				new CBItemObj("(3)",
						"国際級の論文(国内発行欧文誌)・作品", "70"),
				new CBItemObj("(4)",
						"国内級の論文(国内発行和文誌)・作品", "50"),
				new CBItemObj("(5)",
						"その他の論文・作品(レフェリーがいない論文等)",
								"5") };

		/**
		 * Any article of this person in the calendar year, without the kind filter that
		 * SectionEducation3 uses.
		 */
		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("article");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.date", false) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_article();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.date");
		}

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}
	}

	static class SectionResearch3 extends SectionItemNoTotalConversion {
		public static final String id = "③";
		public static final String title = "学会発表等";
		public static final ItemField[] fields = {
				new ItemField("学会名", "学会名などを記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(
						2,
						"貢献度",
						"貢献度を選択．1.0…単独発表者，第1発表者，主共同発表者(第1発表者を除いて2名以内)，0.2…その他．"),
				null };
		/**
		 * Presentation kinds from 100 down to 2; a kind (4) talk at 1.0 scores 5.
		 */
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)", "国際学会招待発表", "100"),
				new CBItemObj("(2)", "全国学会招待発表", "50"),
				new CBItemObj("(3)", "国際学会自主発表", "10"),
				new CBItemObj("(4)", "全国学会自主発表", "5"),
				new CBItemObj("(5)", "その他(学会以外)",
						"2") };

		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("article");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.date", false) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_article();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.date");
		}

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}
	}

	static class SectionResearch4 extends SectionItemNoTotalConversion {
		public static final String id = "④";
		public static final String title = "著作等";
		public static final ItemField[] fields = {
				new ItemField("著作名", "著作・作品名を記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(
						2,
						"貢献度",
						"貢献度を選択．1.0…単独著者，単独編者者，第1著者，主共著者(第1著者を除いて2名以内)，0.2…その他．"), null };
		/**
		 * Book kinds from 300 down to 10.
		 */
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)", "英文海外出版及びそれ相当の著作", "300"),
				new CBItemObj("(2)", "英文国内出版及びそれ相当の著作", "200"),
				new CBItemObj("(3)", "和文国内出版及びそれ相当の著作", "100"),
				new CBItemObj("(4)", "その他(自費出版など)", "10") };

		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("article");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.date", false) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_article();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.date");
		}

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}
	}

	static class SectionResearch5 extends SectionItemNoTotalConversion {
		public static final String id = "⑤";
		public static final String title = "特許・職務発明";
		/**
		 * B uses the two-argument constructor, so it is a free numeric field for a share such as
		 * 0.5 rather than a chooser.
		 */
		public static final ItemField[] fields = {
				new ItemField("件名",
						"特許・職務発明の件名を記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(
						"貢献度",
						"\u8ca2\u732e\u5ea6\u3092\u9078\u629e\uff0e<dl><dt>(1)\u5927\u5b66\u5e30\u5c5e\u7279\u8a31\u767b\u9332, (2)\u5927\u5b66\u5e30\u5c5e\u7279\u8a31\u51fa\u9858<dd><ul><li>\u5358\u72ec\u767a\u660e\u8005\u306e\u5834\u5408\u306b\u306f1.0<li>\u5171\u540c\u767a\u660e\u8005\u306e\u5834\u5408\u306b\u306f\u300c\u767a\u660e\u8005\u306e\u6301\u3061\u5206\u6bd4\u7387\u300d\u5c0f\u6570\u70b9\u4ee5\u4e0b\u7b2c1\u4f4d\u307e\u3067\u8a18\u5165\uff0e</ul><dt>(3)\u8077\u52d9\u767a\u660e<dd><ul><li>\u5358\u72ec\u767a\u660e\u8005\u306e\u5834\u5408\u306b\u306f1.0<li>\u5171\u540c\u767a\u660e\u8005\u306e\u5834\u5408\u306b\u306f0.2</ul></dl>"),
				null};
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)", "大学帰属特許登録", "100"),
				new CBItemObj("(2)", "大学帰属特許出願", "20"),
				new CBItemObj("(3)", "職務発明", "5"), };

		/**
		 * Only the person filter: patents are not restricted by date.
		 */
		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("patent");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] { EdbColumnCondition
							.createCondition(ti, "REF",
									new EdbEID(getPersonEID())) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_patent();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.date");
		}

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}
	}

	static class SectionResearch6 extends SectionItemNoTotalConversion {
		public static final String id = "⑥";
		public static final String title = "学内外共同研究，科学研究費補助金，委任経理金，治験等";
		/**
		 * A is the amount in the postfix unit and B the contribution chooser, so the row result is
		 * amount × contribution, for example 500 × 0.2 = 100.
		 */
		public static final ItemField[] fields = {
				new ItemField("研究費名", "獲得した外部資金名を記入"),
				new ItemField("研究費", "研究費の額を記入", "万円"),
				new ItemField(FT_CH021, "貢献度",
						"貢献度を選択．1.0…単独研究代表者，研究代表者，主研究分担者(研究代表者を除いて2名以内)，0.2…その他．"),
				null };

		EdbTableCondition[] getTableConditions() {
			EdbTable ti1 = getEDB().getTable("researchactivity");
			EdbTable ti2 = getEDB().getTable("collaboration");

			return new EdbTableCondition[] {
					new EdbTableCondition(
							ti1,
							new EdbColumnCondition[] {
									EdbColumnCondition
											.createCondition(
													ti1,
													"REF",
													new EdbEID(
															getPersonEID())),
									createDateCondition(
											ti1,
											"@.period",
											true) }),
					new EdbTableCondition(
							ti2,
							new EdbColumnCondition[] {
									EdbColumnCondition
											.createCondition(
													ti2,
													"REF",
													new EdbEID(
															getPersonEID())),
									createDateCondition(
											ti2,
											"@.period",
											true) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_researchactivity();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.period");
		}

		public void itemMakeGUI() {
		}

		/**
		 * Step curve over a summed value: 5000 or more gives 500, 3000 gives 300, 1000 gives 200,
		 * 300 gives 150, any other positive sum 100, and 0 or less gives 0; 1200 maps to 200.
		 */
		double total_conversion(double v) {
			if (v >= 5000)
				return 500;
			if (v >= 3000)
				return 300;
			if (v >= 1000)
				return 200;
			if (v >= 300)
				return 150;
			return (v > 0) ? 100 : 0;
		}
	}

	/**
	 * 論文・作品(SNIPの有無で種別を分けたもの)．A の "SNIP" は，シートの A/SNIP にSNIPの値が
	 * 有ればそのポイント，無ければ「SNIPの無い国際言語論文」のポイントとし，その業績を
	 * ESCommon.SNIP_yes_but に，「SNIPの無い国際言語論文」の業績を ESCommon.SNIP_no_but に集める．
	 * IAMSの指標では，SNIPが0.7以上の国際言語論文以外はポイントを0とする．
	 */
	static class SectionResearch2SNIP extends SectionResearch2 {
		public static final String id = "②";
		public static final String title = "論文・作品";
		public static final ItemField[] fields = {
				new ItemField("著作・作品名",
							"論文は雑誌名，巻，号，頁，年を，作品は出展先，発表年等を記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField("貢献度",
						"貢献度を選択．1.0…単著者，第1著者，責任著者，0.2…共著者，その他．"),
					null, };
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("SNIP", "SNIPの有る国際言語論文", "150"),
				new CBItemObj("国際", "SNIPの無い国際言語論文", "70"),
				new CBItemObj("非国際", "国際言語以外の論文", "50"),
				new CBItemObj("その他", "その他の論文(レフェリーがいない論文等)", "5"),
				new CBItemObj("作品", "作品", "50") };
		/**
		 * Contribution choices for B in UTLF input; getSelectionValue maps their IDs to 1.0 or
		 * 0.2.
		 */
		static final CBItemObj[] contributionItems = {
				new CBItemObj("単著", "単著者", "1.0"),
				new CBItemObj("第1", "第1著者", "1.0"),
				new CBItemObj("責任", "責任著者", "1.0"),
				new CBItemObj("共著", "共著者", "0.2"),
				new CBItemObj("その他", "その他", "0.2") };
		/**
		 * Minimum SNIP for a result to count in IAMS mode.
		 */
		static final double IAMS_SNIP = 0.7;

		/**
		 * SNIP read from A/SNIP; -1.0 means none was given.
		 */
		double snip = -1.0;

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}

		/**
		 * For B, a contribution ID such as "共著" gives 0.2 and an unknown ID 0.0; A and C use the
		 * base rule.
		 */
		double getSelectionValue(int f, String sel) {
			if (f != 2)
				return super.getSelectionValue(f, sel);
			for (int i = 0; i < contributionItems.length; i++)
				if (contributionItems[i].getID().equals(sel))
					return EdbText.atof(contributionItems[i].getValue());
			return 0.0;
		}

		void setUTLFValues(UDict d) {
			// Base values first, so valueKind already holds the A selection when checked here.
			super.setUTLFValues(d);
			if (valueKind.equals("SNIP")) {
				try {
					snip = d.getReal(new UPath("A", "SNIP"), -1.0);
				} catch (UTLFException ex) {
					System.err.println(ex);
				}
				// With a SNIP, its value is appended to A's detail text; without one, A falls back
				// to the "国際" kind value of 70 and a valid EID is collected in SNIP_yes_but.
				if (snip >= 0) {
					selections[1] += " (SNIP=" + snip + ")";
				} else {
					valueA = EdbText.atof(kindItems[2].getValue());
					if (EDB.EIDisValid(valueEID))
						ESCommon.SNIP_yes_but.add(new EdbEID(valueEID));
				}
			} else if (valueKind.equals("国際") && EDB.EIDisValid(valueEID))
				ESCommon.SNIP_no_but.add(new EdbEID(valueEID));
		}

		double getResult() {
			// In IAMS mode only SNIP-kind items with a SNIP of at least 0.7 keep their result:
			// SNIP 0.9 keeps 150 × 1.0 = 150, while SNIP 0.5 gives 0.
			if (ESCommon.processingMode == ESCommon.ProcessingMode.IAMS
					&& !(valueKind.equals("SNIP") && snip >= IAMS_SNIP))
				return 0.0;
			return super.getResult();
		}
	}

	/**
	 * 科学研究費補助金，及びそれに準じるもの．研究費(万円)×貢献度の合計 v を
	 * 1200×log10(1+v/1000) のポイントにする．
	 */
	static class SectionResearch6Grant extends SectionResearch6 {
		public static final String id = "⑥";
		public static final String title = "科学研究費補助金，及びそれに準じるもの";

		double total_conversion(double v) {
			// Logarithmic curve: v = 1000 gives 1200 × log10(2) ≈ 361.2, v = 9000 gives 1200 × 1 =
			// 1200, and 0 or less gives 0.
			return (v > 0) ? 1200 * Math.log10(1 + v / 1000) : 0;
		}
	}

	/**
	 * 学内外共同研究，寄附金（助成金は除く），治験等．研究費(万円)×貢献度の合計 v を
	 * 200×log10(1+v/100) のポイントにする．主研究分担者の貢献度も1.0．
	 */
	static class SectionResearch7 extends SectionResearch6 {
		public static final String id = "⑦";
		public static final String title = "学内外共同研究，寄附金（助成金は除く），治験等";
		/**
		 * Same columns as SectionResearch6 with a different contribution description.
		 */
		public static final ItemField[] fields = {
				new ItemField("研究費名", "獲得した外部資金名を記入"),
				new ItemField("研究費", "研究費の額を記入", "万円"),
				new ItemField(FT_CH021, "貢献度",
						"貢献度を選択．1.0…単独研究代表者，研究代表者，主研究分担者，0.2…その他．"),
				null };

		double total_conversion(double v) {
			// v = 100 gives 200 × log10(2) ≈ 60.2, v = 900 gives 200 × 1 = 200, and 0 or less
			// gives 0.
			return (v > 0) ? 200 * Math.log10(1 + v / 100) : 0;
		}
	}

	static class SectionSocialContribution1 extends
			SectionItemNoTotalConversion {
		public static final String id = "①";
		public static final String title = "受賞 (国際交流や社会貢献に関する賞)";
		public static final ItemField[] fields = {
				new ItemField("受賞名", "受賞名を記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(
						2,
						"貢献度",
						"貢献度を選択．1.0…単独受賞者，第1受賞者，主共同受賞者(第1受賞者を除いて2名以内)，0.2…その他．"),
				null };
		/**
		 * Award kinds from 300 down to 50, multiplied by the contribution chooser.
		 */
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)", "国際賞及びそれ相当の賞", "300"),
				new CBItemObj("(2)", "全国賞及びそれ相当の賞", "200"),
				new CBItemObj("(3)", "国際奨励賞及びそれ相当の賞", "150"),
				new CBItemObj("(4)", "全国奨励賞及びそれ相当の賞", "100"),
				new CBItemObj("(5)", "その他の賞", "50") };

		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("prize");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.date", true) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_prize();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.date");
		}

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}
	}

	static class SectionSocialContribution2 extends
			SectionItemNoTotalConversion {
		public static final String id = "②";
		public static final String title = "学会活動等";
		public static final ItemField[] fields = { new ItemField("学会名",
				"学会名を記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(1.0, "貢献度", "(固定)"),
				null };
		/**
		 * Society posts from 300 down to 50, with B fixed at 1.0, so the kind value is the result.
		 */
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)", "国際学会会長",
						"300"),
				new CBItemObj("(2)", "国際学会役員",
						"150"),
				new CBItemObj("(3)", "国内学会会長",
						"200"),
				new CBItemObj("(4)", "国内学会役員", "100"),
				new CBItemObj(
						"(5)",
						"国内学会支部長及び国内学会支部役員",
						"50") };

		/**
		 * Filters society tuples on the nested post period column within the fiscal year.
		 */
		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("academicsocietyactivity");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.post.period",
									true) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_academicsocietyactivity();
		}

		/**
		 * Returns 0, so LaTeX output shows no date for these links.
		 */
		int itemGetDate() {
			return 0;
		}

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}
	}

	static class SectionSocialContribution3 extends
			SectionItemNoTotalConversion {
		public static final String id = "③";
		public static final String title = "国，徳島県等の地域活動にかかわる委員等";
		public static final ItemField[] fields = { new ItemField("委員名",
				"委員名を記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(1.0, "貢献度", "(固定)"),
				null };
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)", "国の委員", "50"),
				new CBItemObj("(2)", "県の委員及び市の委員", "10"),
				new CBItemObj("(3)", "その他の委員", "5") };

		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("socialactivity");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.post.period",
									true) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_socialactivity();
		}

		int itemGetDate() {
			return 0;
		}

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}
	}

	static class SectionSocialContribution4 extends
			SectionItemNoTotalConversion {
		public static final String id = "④";
		public static final String title = "マスメディア";
		/**
		 * Media coverage kinds of 50 or 10.
		 */
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)", "全国的規模で報道", "50"),
				new CBItemObj("(2)", "都道府県規模等で報道",
						"10") };
		public static final ItemField[] fields = {
				new ItemField("報道内容", "報道内容を簡潔に記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(1.0, "貢献度", "(固定)"), null };

		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("report");
			// This person's report tuples dated within the fiscal year.
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.date", true) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_report();
		}

		int itemGetDate() {
			return 0;
		}

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}
	}

	static class SectionSocialContribution5 extends
			SectionItemNoTotalConversion {
		public static final String id = "⑤";
		public static final String title = "一般市民向けの講演等";
		public static final ItemField[] fields = { new ItemField("講演等名",
				"講演等名を記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(1.0, "貢献度", "(固定)"), null };
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)", "全国的規模の講演", "50"),
				new CBItemObj("(2)", "都道府県規模等の講演",
						"10") };

		/**
		 * No database link for lectures, so the item is free text only.
		 */
		EdbTableCondition[] getTableConditions() {
			return null;
		}

		boolean itemSetEID() {
			return false;
		}

		int itemGetDate() {
			return 0;
		}

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}
	}

	static class SectionSocialContribution6 extends
			SectionItemNoTotalConversion {
		public static final String id = "⑥";
		public static final String title = "技術支援・産業支援・地域支援";
		public static final ItemField[] fields = { new ItemField("支援内容",
				"支援内容を簡潔に記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(1.0, "貢献度", "(固定)"),
				null };
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)", "全国的規模等の支援", "50"),
				new CBItemObj("(2)", "都道府県規模等の支援",
						"10") };

		EdbTableCondition[] getTableConditions() {
			return null;
		}

		boolean itemSetEID() {
			return false;
		}

		int itemGetDate() {
			return 0;
		}

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}
	}

	static class SectionManagement1 extends SectionItemNoTotalConversion {
		public static final String id = "①";
		public static final String title = "管理職手当の支給されていないセンター長";
		/**
		 * Fixed 200 times the 1.0 chooser: 200 when selected, 0 while B is blank; the following
		 * management items differ only in the fixed amount.
		 */
		public static final ItemField[] fields = {
				new ItemField("役職名", "役職名を記入"),
				new ItemField(200.0, "重要度", "(固定)"),
				new ItemField(FT_CH1, "貢献度",
						"当該年度に該当した場合，1を選択"),
				null, };

		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("posthistory");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.period", true) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_posthistory();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.period");
		}

		public void itemMakeGUI() {
		}
	}

	static class SectionManagement2 extends SectionItemNoTotalConversion {
		public static final String id = "②";
		public static final String title = "学生相談室長";
		public static final ItemField[] fields = {
				new ItemField("役職名", "役職名を記入"),
				new ItemField(150.0, "重要度", "(固定)"),
				new ItemField(FT_CH1, "貢献度",
						"当該年度に該当した場合，1を選択"),
				null, };

		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("posthistory");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.period", true) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_posthistory();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.period");
		}

		public void itemMakeGUI() {
		}
	}

	static class SectionManagement3 extends SectionItemNoTotalConversion {
		public static final String id = "③";
		public static final String title = "学生相談担当";
		public static final ItemField[] fields = {
				new ItemField("役職名", "役職名を記入"),
				new ItemField(100.0, "重要度", "(固定)"),
				new ItemField(FT_CH1, "貢献度",
						"当該年度に該当した場合，1を選択"),
				null, };

		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("posthistory");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.period", true) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_posthistory();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.period");
		}

		public void itemMakeGUI() {
		}
	}

	static class SectionManagement4 extends SectionItemNoTotalConversion {
		public static final String id = "④";
		public static final String title = "地域連係推進室長等の室長";
		public static final ItemField[] fields = {
				new ItemField("役職名", "役職名を記入"),
				new ItemField(150.0, "重要度", "(固定)"),
				new ItemField(FT_CH1, "貢献度",
						"当該年度に該当した場合，1を選択"),
				null, };

		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("posthistory");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.period", true) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_posthistory();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.period");
		}

		public void itemMakeGUI() {
		}
	}

	static class SectionManagement5 extends SectionItemNoTotalConversion {
		public static final String id = "⑤";
		public static final String title = "全学委員会委員長等";
		public static final ItemField[] fields = {
				new ItemField("役職名", "役職名を記入"),
				new ItemField(100.0, "重要度", "(固定)"),
				new ItemField(FT_CH1, "貢献度",
						"当該年度に該当した場合，1を選択"),
				null, };

		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("posthistory");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.period", true) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_posthistory();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.period");
		}

		public void itemMakeGUI() {
		}
	}

	static class SectionManagement6 extends SectionItemNoTotalConversion {
		public static final String id = "⑥";
		public static final String title = "全学委員会委員等(委員会への出席を重視)";
		public static final ItemField[] fields = {
				new ItemField("役職名", "役職名を記入"),
				new ItemField(70.0, "重要度", "(固定)"),
				new ItemField(FT_CH1, "貢献度",
						"当該年度に該当した場合，1を選択"),
				null, };

		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("posthistory");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.period", true) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_posthistory();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.period");
		}

		public void itemMakeGUI() {
		}
	}

	static class SectionManagement7 extends SectionItemNoTotalConversion {
		public static final String id = "⑦";
		public static final String title = "入試問題作成委員責任者";
		public static final ItemField[] fields = {
				new ItemField("役職名", "役職名を記入"),
				new ItemField(150.0, "重要度", "(固定)"),
				new ItemField(FT_CH1, "貢献度",
						"当該年度に該当した場合，1を選択"),
				null, };

		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("posthistory");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.period", true) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_posthistory();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.period");
		}

		public void itemMakeGUI() {
		}
	}

	static class SectionManagement8 extends SectionItemNoTotalConversion {
		public static final String id = "⑧";
		public static final String title = "入試問題作成委員";
		public static final ItemField[] fields = {
				new ItemField("役職名", "役職名を記入"),
				new ItemField(100.0, "重要度", "(固定)"),
				new ItemField(FT_CH1, "貢献度",
						"当該年度に該当した場合，1を選択"),
				null, };

		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("posthistory");
			return new EdbTableCondition[] { new EdbTableCondition(ti,
					new EdbColumnCondition[] {
							EdbColumnCondition.createCondition(ti, "REF",
									new EdbEID(getPersonEID())),
							createDateCondition(ti, "@.period", true) }) };
		}

		boolean itemSetEID() {
			return itemSetEID_posthistory();
		}

		int itemGetDate() {
			return itemGetDateDatum("@.period");
		}

		public void itemMakeGUI() {
		}
	}

	static class SectionManagement9 extends SectionItemNoTotalConversion {
		public static final String id = "⑨";
		public static final String title = "ISO取得";
		public static final ItemField[] fields = {
				new ItemField("ISO", "取得したISOの名称を記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(FT_CH1, "貢献度",
						"当該年度に該当した場合，1を選択"),
				null, };
		/**
		 * ISO kind (1) at 100 or (2) at 80, times the 1.0 chooser.
		 */
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)", "担当の長", "100"),
				new CBItemObj("(2)", "その他", "80") };

		EdbTableCondition[] getTableConditions() {
			return null;
		}

		boolean itemSetEID() {
			return false;
		}

		int itemGetDate() {
			return 0;
		}

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}
	}

	static class SectionManagement10 extends SectionItemNoTotalConversion {
		public static final String id = "⑩";
		public static final String title = "大学の管理運営上，置くこととされている有資格者等で，当該業務に従事している者";
		/**
		 * B is fixed at 1.0, so the result equals the kind value of 100.
		 */
		public static final ItemField[] fields = {
				new ItemField("業務名", "業務の名称を記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(1.0, "貢献度",
						"\u5f53\u8a72\u5e74\u5ea6\u306b\u6b21\u306e\u696d\u52d9\u3092\u62c5\u5f53(\u8907\u6570\u3082\u3042\u308a)\u3057\u305f\u5834\u5408\uff0c\u62c5\u5f53\u3057\u305f\u6570\u3092\u8a18\u5165\uff0e<dl><dd>\u30fb\u653e\u5c04\u7dda\u53d6\u6271\u4e3b\u4efb\u8005\u30fb\u4f5c\u696d\u74b0\u5883\u6e2c\u5b9a\u58eb\u30fb\u30a8\u30c3\u30af\u30b9\u7dda\u4f5c\u696d\u4e3b\u4efb\u8005\u30fb\u885b\u751f\u7ba1\u7406\u8005<dd>\u30fb\u30ac\u30f3\u30de\u7dda\u4f5c\u696d\u4e3b\u4efb\u8005\u30fb\u5371\u967a\u7269\u53d6\u6271\u8005\u30fb\u5b66\u751f\u76f8\u8ac7\u30ab\u30a6\u30f3\u30bb\u30e9\u30fc\u30fb\u7523\u696d\u533b<dd>\u30fb\u770b\u8b77\u76f8\u8ac7\u54e1\u30fb\u652f\u7dda\u7ba1\u7406\u8005</dl>"),
				null, };
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)", "放射線取扱主任者", "100"),
				new CBItemObj("(2)", "作業環境測定士", "100"),
				new CBItemObj("(3)", "エックス線作業主任者", "100"),
				new CBItemObj("(4)", "衛生管理者", "100"),
				new CBItemObj("(5)", "ガンマ線作業主任者", "100"),
				new CBItemObj("(6)", "危険物取扱者", "100"),
				new CBItemObj("(7)", "学生相談カウンセラー", "100"),
				new CBItemObj("(8)", "産業医", "100"),
				new CBItemObj("(9)", "看護相談員", "100"),
				new CBItemObj("(10)", "支線管理者", "100") };

		EdbTableCondition[] getTableConditions() {
			return null;
		}

		boolean itemSetEID() {
			return false;
		}

		int itemGetDate() {
			return 0;
		}

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}
	}

	/* ここから支援業務 */

	static class SectionSupport1 extends SectionItemNoTotalConversion {
		public static final String id = "○";
		public static final String title = "各センターにおける支援業務";
		/**
		 * Three factors: fixed 5, contribution 0.8 or 1.0, and a count, so 10 cases at 0.8 score 5
		 * × 0.8 × 10 = 40.
		 */
		public static final ItemField[] fields = {
				new ItemField("支援業務", "支援業務の内容を記入"),
				new ItemField(5.0, "重要度", "固定"),
				new ItemField(FT_CH081,
						"貢献度",
						"貢献度を選択．1.0…主支援業務者，0.8…その他．"),
				new ItemField("件数", "支援業務の件数を記入．", "件"), };

		EdbTableCondition[] getTableConditions() {
			return null;
		}

		boolean itemSetEID() {
			return false;
		}

		int itemGetDate() {
			return 0;
		}

		public void itemMakeGUI() {
		}
	}

	/* ここまで支援業務 */

	/* ここから診療内容 */

	static class SectionDiagnosis1 extends SectionItemNoTotalConversion {
		public static final String id = "①";
		public static final String title = "本学の病院における診療活動及び医療支援";
		public static final ItemField[] fields = {
				new ItemField("診療区分",
						"診療の区分(外来診療，病棟診療，手術，検査及び医療支援，先進医療)を記入"),
				new ItemField("重要度",
						"\u7a2e\u5225\u3092\u9078\u629e<dl><dd>(1)\u975e\u5c02\u9580\u533b<dd>(2)\u5c02\u9580\u533b\u30fb\u8a8d\u5b9a\u533b(5\u5e74\u4ee5\u4e0a)\u2026(\u533b\u79d1\u57fa\u672c\u9818\u57df\u306e\u5b66\u4f1a\u306e\u5c02\u9580\u533b\u30fb\u8a8d\u5b9a\u533b\uff0c\u65e5\u672c\u6b6f\u79d1\u533b\u5b66\u4f1a\u5c02\u9580\u5206\u79d1\u4f1a\u306e\u5c02\u9580\u533b\u30fb\u8a8d\u5b9a\u533b\u307e\u305f\u306f\u81e8\u5e8a\u7d4c\u9a135\u5e74\u4ee5\u4e0a)<dd>(3)\u5c02\u9580\u533b(8\u5e74\u4ee5\u4e0a)\u2026(\u533b\u79d1\u57fa\u672c\u9818\u57df\u306e\u5b66\u4f1a\u306e\u5c02\u9580\u533b\u306b\u52a0\u3048subspecialty\u306e\u5b66\u4f1a\u306e\u5c02\u9580\u533b\uff0c\u65e5\u672c\u6b6f\u79d1\u533b\u5b66\u4f1a\u5c02\u9580\u5206\u79d1\u4f1a\u306e\u5c02\u9580\u533b\u307e\u305f\u306f\u81e8\u5e8a\u7d4c\u9a138\u5e74\u4ee5\u4e0a)<dd>(4)\u6307\u5c0e\u533b(11\u5e74\u4ee5\u4e0a)\u2026(\u533b\u79d1\u57fa\u672c\u9818\u57df\u306e\u5b66\u4f1a\u306e\u6307\u5c0e\u533b\uff0c\u65e5\u672c\u6b6f\u79d1\u533b\u5b66\u4f1a\u5c02\u9580\u5206\u79d1\u4f1a\u306e\u6307\u5c0e\u533b\u307e\u305f\u306f\u81e8\u5e8a\u7d4c\u9a1311\u5e74\u4ee5\u4e0a\u306e\u6559\u6388\uff0c\u52a9\u6559\u6388\uff0c\u8b1b\u5e2b)<dd>(5)\u5148\u9032\u533b\u7642\u306e\u5b9f\u65bd"),
				new ItemField(1.0, "貢献度", "(固定)"),
				new ItemField("時間数",
						"当該年度の診療時間及び医療支援時間数の合計を記入．<br>ただし，(5)の場合には先進医療の実施時間数を記入．",
						"時間"), };
		/**
		 * Kind (3) at 4.0 with 100 hours scores 4.0 × 1.0 × 100 = 400.
		 */
		static final CBItemObj[] kindItems = {
				new CBItemObj("", "", ""),
				new CBItemObj("(1)", "非専門医", "3.0"),
				new CBItemObj("(2)", "専門医・認定医(5年以上)", "3.5"),
				new CBItemObj("(3)", "専門医(8年以上)", "4.0"),
				new CBItemObj("(4)", "指導医(11年以上)", "4.5"),
				new CBItemObj("(5)", "先進医療の実施",
						"5.0") };

		EdbTableCondition[] getTableConditions() {
			return null;
		}

		boolean itemSetEID() {
			return false;
		}

		int itemGetDate() {
			return 0;
		}

		public void itemMakeGUI() {
			fieldKindItems = kindItems;
		}
	}

	/**
	 * 診療活動の重要度．A は診療科等による重要度(一括処理が -diagnosis-importance の表から入れる)．
	 */
	static class SectionDiagnosis1_1 extends SectionItemNoTotalConversion {
		public static final String id = "①-1";
		public static final String title = "診療活動の重要度";
		/**
		 * Index 0 is null, so there is no text column; A is a free numeric field and B the 1.0
		 * chooser.
		 */
		public static final ItemField[] fields = {
				null,
				new ItemField("重要度", "診療科等による診療活動の重要度"),
				new ItemField(FT_CH1, "貢献度", "1 (固定)"),
				null, };

		EdbTableCondition[] getTableConditions() {
			return null;
		}

		boolean itemSetEID() {
			return false;
		}

		int itemGetDate() {
			return 0;
		}

		public void itemMakeGUI() {
		}
	}

	static class SectionDiagnosis2 extends SectionItemNoTotalConversion {
		public static final String id = "②";
		public static final String title = "臨床心理相談室における心理相談";
		/**
		 * 3.0 × 1.0 × hours, so 20 hours score 60.
		 */
		public static final ItemField[] fields = {
				null,
				new ItemField(3.0, "重要度", "(固定)"),
				new ItemField(1.0, "貢献度", "(固定)"),
				new ItemField("時間数",
						"当該年度の合計相談時間数を記入",
						"時間"), };

		EdbTableCondition[] getTableConditions() {
			return null;
		}

		boolean itemSetEID() {
			return false;
		}

		int itemGetDate() {
			return 0;
		}

		public void itemMakeGUI() {
		}
	}

	static class SectionDiagnosis3 extends SectionItemNoTotalConversion {
		public static final String id = "③";
		public static final String title = "卒後臨床研修指導";
		/**
		 * 90 per resident: 2 residents score 90 × 1.0 × 2 = 180.
		 */
		public static final ItemField[] fields = {
				null,
				new ItemField(90.0, "重要度", "(固定)"),
				new ItemField(1.0, "貢献度",
						"(固定) ただし，学生1人につき主たる指導教員は2名以内．"),
				new ItemField("研修医数",
						"指導した研修医人数を記入．",
						"人"), };

		EdbTableCondition[] getTableConditions() {
			return null;
		}

		boolean itemSetEID() {
			return false;
		}

		int itemGetDate() {
			return 0;
		}

		public void itemMakeGUI() {
		}
	}

	/* ここまで診療内容 */

	/* ここから補足 */

	static class SectionSupplementA extends SectionItem {
		public static final String id = "○";
		public static final String title = "補足";
		/**
		 * Only a ten-row text area, because FT_TEXTAREA is not FT_TEXT, with A, B and C absent.
		 */
		public static final ItemField[] fields = {
				new ItemField(FT_TEXTAREA, "内容",
						"各評価項目の記入欄に記入できない事項を記入．"), null,
				null, null, };

		EdbTableCondition[] getTableConditions() {
			return null;
		}

		boolean itemSetEID() {
			return false;
		}

		int itemGetDate() {
			return 0;
		}

		/**
		 * Extends SectionItem directly, so it supplies its own identity conversion.
		 */
		double total_conversion(double v) {
			return v;
		}

		public void itemMakeGUI() {
		}
	}

	/* ここまで補足 */

	public Node makeXML(Document doc) {
		// Serializes non-default values under an Item element; returns null for an empty item or
		// when nothing was appended.
		Node inode = doc.createElement(ES_EN_ITEM);
		Node value;

		if (isEmpty())
			return null;

		// EID takes precedence over text: a linked item stores only its EID, and setEID rebuilds
		// the text from the tuple.
		if (valueEID != 0) {
			value = doc.createElement("EID");
			value.appendChild(doc.createTextNode(String.valueOf(valueEID)));
			inode.appendChild(value);
		} else if (!textIsEmpty(valueText)) {
			value = doc.createElement("Text");
			value.appendChild(doc.createTextNode(valueText));
			inode.appendChild(value);
		}

		if (!textIsEmpty(valueKind)) {
			value = doc.createElement("Kind");
			value.appendChild(doc.createTextNode(valueKind));
			inode.appendChild(value);
		}

		// Zero factors are omitted and read back as the initialize defaults; a valueA of 150 is
		// written as "150.0".
		if (valueA != 0) {
			value = doc.createElement("A");
			value.appendChild(doc.createTextNode(String.valueOf(valueA)));
			inode.appendChild(value);
		}

		if (valueB != 0) {
			value = doc.createElement("B");
			value.appendChild(doc.createTextNode(String.valueOf(valueB)));
			inode.appendChild(value);
		}

		if (valueC != 0) {
			value = doc.createElement("C");
			value.appendChild(doc.createTextNode(String.valueOf(valueC)));
			inode.appendChild(value);
		}

		return (inode.hasChildNodes()) ? inode : null;
	}

	/**
	 * Prints one EID through a TeX printer on its own thread and keeps no output.
	 */
	static class Preload implements Runnable {
		EDB edb;
		int eid;

		Preload(EDB ec, int eid) {
			edb = ec;
			this.eid = eid;
		}

		public void run() {
			EdbPrint ep = EdbPrint.getInstance(edb, "STANDARD", "TeX");
			ep.print(new EdbEID(eid));
		}
	}

	public static SectionItem parseXML(EDB edb, ESSection section,
			Element itemNode) {

		SectionItem item = null;

		try {
			// Needs a no-argument constructor reachable by reflection in section.c; instantiation
			// failures are printed and yield null.
			item = (SectionItem) section.c.newInstance();
			item.initialize(section);
		} catch (InstantiationException e) {
			System.err.println(e);
		} catch (IllegalAccessException e) {
			System.err.println(e);
		}

		if (item == null)
			return null;

		Node node;

		// Each element is optional; a missing one leaves the initialize default.
		if ((node = EvalSheet2005.getElementNode(itemNode, "Kind")) != null) {
			String text = EvalSheet2005.getNodeText(node);
			if (text != null)
				item.valueKind = text;
		}

		if ((node = EvalSheet2005.getElementNode(itemNode, "Text")) != null) {
			String text = EvalSheet2005.getNodeText(node);
			if (text != null)
				item.valueText = text;
		}

		if ((node = EvalSheet2005.getElementNode(itemNode, "EID")) != null) {
			String text = EvalSheet2005.getNodeText(node);
			try {
				// An unparsable EID keeps valueEID at 0.
				if (text != null)
					item.valueEID = Integer.parseInt(text);
			} catch (NumberFormatException ex) { /* 無視 */
			}

			// Valid EIDs start a Preload thread so the tuple is printed once in the background.
			if (EDB.EIDisValid(item.valueEID))
				new Thread(new Preload(edb, item.valueEID)).start();
		}

		if ((node = EvalSheet2005.getElementNode(itemNode, "A")) != null) {
			String text = EvalSheet2005.getNodeText(node);
			try {
				if (text != null)
					item.valueA = Double.parseDouble(text);
			} catch (NumberFormatException ex) { /* 無視 */
			}
		}

		if ((node = EvalSheet2005.getElementNode(itemNode, "B")) != null) {
			String text = EvalSheet2005.getNodeText(node);
			try {
				if (text != null)
					item.valueB = Double.parseDouble(text);
			} catch (NumberFormatException ex) { /* 無視 */
			}
		}

		if ((node = EvalSheet2005.getElementNode(itemNode, "C")) != null) {
			String text = EvalSheet2005.getNodeText(node);
			try {
				if (text != null)
					item.valueC = Double.parseDouble(text);
			} catch (NumberFormatException ex) { /* 無視 */
			}
		}

		// Recomputes from the loaded factors without building any GUI; empty items are dropped by
		// returning null.
		item.recalculation();

		return (!item.isEmpty()) ? item : null;
	}

	/**
	 * 提出用シート(UTLF)のアイテム(鍵 "Work" の "EID" と "TEXT"，"A"，"B"，"C")を読む．
	 * parseXMLと同じく，値が全て既定のアイテムは null．
	 */
	public static SectionItem parseUTLF(ESSection section, UDict d) {
		// itemMakeGUI runs before values are read because it assigns fieldKindItems, which
		// getSelectionValue needs to map A's selection to a kind.
		SectionItem item = section.newItem();
		if (item == null)
			return null;
		item.itemMakeGUI();
		item.setUTLFValues(d);
		item.recalculation();
		return (!item.isEmpty()) ? item : null;
	}

	/**
	 * 選んだ選択肢(欄の番号 1: A, 2: B, 3: C)．
	 */
	String[] selections = new String[4];

	void setUTLFValues(UDict d) {
		// Reads Work/TEXT, defaulting to empty, and Work/EID, defaulting to 0; a failing EID read
		// is printed and leaves valueEID unchanged.
		valueText = d.getText(new UPath("Work", "TEXT"), "");
		try {
			valueEID = (int) d.getInteger(new UPath("Work", "EID"), 0L);
		} catch (UTLFException ex) {
			System.err.println(ex);
		}
		valueA = getUTLFValue(d, 1);
		valueB = getUTLFValue(d, 2);
		valueC = getUTLFValue(d, 3);
	}

	/**
	 * 欄 f の値．固定値の欄はその値，"SELECTION" は選択肢の値，ほかは "VALUE" か
	 * 欄の名前(例えば "研究費")の鍵の数．
	 */
	double getUTLFValue(UDict d, int f) {
		// Absent fields read 0.0; fixed fields ignore the sheet and return defValue.
		if (itemFields == null || itemFields[f] == null)
			return 0.0;
		if (itemFields[f].defValue != 0.0)
			return itemFields[f].defValue;
		// Field 1, 2 or 3 becomes the key "A", "B" or "C".
		String letter = "ABC".substring(f - 1, f);
		// A SELECTION entry wins and is remembered as that column's detail text.
		String sel = d.getText(new UPath(letter, "SELECTION"), null);
		if (sel != null) {
			selections[f] = sel;
			return getSelectionValue(f, sel);
		}
		try {
			// Otherwise VALUE, falling back to the key named by the field title and then to 0.0;
			// for SectionResearch6, A reads A/VALUE or A/研究費.
			return d.getReal(new UPath(letter, "VALUE"),
					d.getReal(new UPath(letter, itemFields[f].title), 0.0));
		} catch (UTLFException ex) {
			System.err.println(ex);
		}
		return 0.0;
	}

	/**
	 * 選択肢の値．A に種別の選択肢が有れば種別(valueKind)とその値，無ければ選択肢の数
	 * (例えば貢献度の "0.2")．
	 */
	double getSelectionValue(int f, String sel) {
		// For A with kinds, sel is a kind ID: it sets valueKind and the selected kind and returns
		// the kind's value, or 0.0 when no kind matches; "(2)" in SectionResearch2 gives 150.
		if (f == 1 && fieldKindItems != null) {
			valueKind = sel;
			for (int i = 0; i < fieldKindItems.length; i++) {
				if (fieldKindItems[i].getID().equals(sel)) {
					fieldKind_SelectedObject = fieldKindItems[i];
					return EdbText.atof(fieldKindItems[i].getValue());
				}
			}
			return 0.0;
		}
		// Otherwise sel is itself the number, such as "0.2".
		return EdbText.atof(sel);
	}

	/**
	 * 集計の一件の業績．EIDだけのアイテムは，その情報の文を業績の文とする．
	 */
	ESCommon.AWork createWork() {
		ESCommon.AWork work = new ESCommon.AWork();
		// Text-less linked items use the plain caption as their work text.
		work.v_text = (textIsEmpty(valueText) && EDB.EIDisValid(valueEID))
				? getCaptionPlainText(valueEID) : valueText;
		work.v_a = valueA;
		work.v_b = valueB;
		work.v_c = valueC;
		// Result via getResult, so subclass overrides such as the SNIP rule apply.
		work.v_result = getResult();
		work.v_a_detail = selections[1];
		work.v_b_detail = selections[2];
		work.v_c_detail = selections[3];
		return work;
	}

	public SectionItem duplicate() {
		SectionItem item = null;

		try {
			// Fresh instance of the section's class initialized on the same section; kind, text,
			// EID and factors are copied and the product recomputed, and the caller builds any
			// GUI.
			item = (SectionItem) section.c.newInstance();
			item.initialize(section);
		} catch (InstantiationException e) {
			System.err.println(e);
		} catch (IllegalAccessException e) {
			System.err.println(e);
		}

		if (item == null)
			return null;

		item.valueKind = valueKind;
		item.valueText = valueText;
		item.valueEID = valueEID;
		item.valueA = valueA;
		item.valueB = valueB;
		item.valueC = valueC;

		item.recalculation();

		return item;
	}

	public void printHTML(EdbPrint ep) {
		if (isEmpty())
			return;
		// Writes one row's cells in the order printHTMLHead writes headers: text, then, for
		// summable categories, A, B, C and result.
		if (itemFields != null) {
			if (itemFields[0] != null) {
				ep.puts("<td>\n");
				if (valueEID != 0 || !textIsEmpty(valueText)) {
					EdbTuple tuple;
					// A linked tuple is printed through the printer; otherwise the raw text is
					// written as text.
					if (valueEID != 0
							&& (tuple = getEDB().getTuple(valueEID)) != null)
						ep.print(tuple);
					else
						ep.textPuts(valueText);
				}
				if (itemFields[0].postfix != null)
					ep.textPuts(itemFields[0].postfix);
				// Linked items get a button that opens the tuple's web page.
				if (valueEID != 0)
					ep.puts("<input type=\"button\" value=\"→EDB\" "
							+ "style=\"font-size:small\" "
							+ "onclick=\"window.open('"
							+ EDB.createWebBrowserURL(valueEID)
							+ "');\">\n");
				ep.puts("</td>\n");
			}

			if (section.category.isSummable()) {
				if (itemFields[1] != null) {
					ep.puts("<td nowrap align=\"center\">\n");
					// A shows "kind / value" when a kind is known.
					if (fieldKindItems != null && fieldKind_SelectedObject != null)
						ep.textPuts(fieldKind_SelectedObject.toString()
								+ " / ");
					if (valueA != 0.0)
						ep.textPuts(String.valueOf(valueA));
					if (itemFields[1].postfix != null)
						ep.textPuts(itemFields[1].postfix);
					ep.puts("</td>\n");
				}

				if (itemFields[2] != null) {
					ep.puts("<td nowrap align=\"center\">\n");
					if (valueB != 0.0)
						ep.textPuts(String.valueOf(valueB));
					if (itemFields[2].postfix != null)
						ep.textPuts(itemFields[2].postfix);
					ep.puts("</td>\n");
				}

				if (itemFields[3] != null) {
					ep.puts("<td nowrap align=\"center\">\n");
					if (valueC != 0.0)
						ep.textPuts(String.valueOf(valueC));
					if (itemFields[3].postfix != null)
						ep.textPuts(itemFields[3].postfix);
					ep.puts("</td>\n");
				}

				ep.puts("<td nowrap align=\"right\">\n");
				// Uses getResult, so subclass overrides decide the printed points.
				ep.textPuts(String.valueOf(getResult()));
				ep.puts("</td>\n");
			}
		}
	}

	public void printHTMLHead(EdbPrint ep) {
		// Header cells match printHTML's columns under the same field and summable checks.
		if (itemFields != null) {
			if (itemFields[0] != null)
				ep.textPuts3("<th>", itemFields[0].title, "</th>");
			if (section.category.isSummable()) {
				if (itemFields[1] != null)
					ep.textPuts3("<th>", itemFields[1].title, "</th>");
				if (itemFields[2] != null)
					ep.textPuts3("<th>", itemFields[2].title, "</th>");
				if (itemFields[3] != null)
					ep.textPuts3("<th>", itemFields[3].title, "</th>");
				ep.textPuts3("<th>", "結果", "</th>");
			}
		}
	}

	public void printLaTeX(EdbPrint ep) {

		if (isEmpty())
			return;

		if (itemFields != null) {
			// Emits \ItemValue with seven brace groups: EID, text, date, A, B, C and result;
			// non-summable categories leave the last four empty.
			ep.puts("\\ItemValue{" + valueEID + "}{");

			if (itemFields[0] != null) {
				// A linked tuple is printed; otherwise the text goes through the database's text
				// conversion.
				if (EDB.EIDisValid(valueEID)
						&& getEDB().getTuple(valueEID) != null)
					ep.print(new EdbEID(valueEID));
				else if (!textIsEmpty(valueText))
					ep.textPuts(getEDB().textConversion(valueText));
				if (itemFields[0].postfix != null)
					ep.textPuts(itemFields[0].postfix);
			}

			ep.puts("}{");
			// EIDが有効でEDBにデータが存在するなら日付を表示
			if (EDB.EIDisValid(valueEID) && getEDB().getTuple(valueEID) != null) {
				int date = itemGetDate();
				if (EdbDate.isUsable(date))
					ep.puts("\\EdbDate{" + date + "}");
			}

			ep.puts("}{");

			if (section.category.isSummable()) {
				if (itemFields[1] != null) {
					if (fieldKindItems != null && fieldKind_SelectedObject != null)
						ep.textPuts(fieldKind_SelectedObject.toString()
								+ " / ");
					if (valueA != 0.0)
						ep.textPuts(String.valueOf(valueA));
					if (itemFields[1].postfix != null)
						ep.textPuts(itemFields[1].postfix);
				}
				ep.puts("}{");
				if (itemFields[2] != null) {
					if (valueB != 0.0)
						ep.textPuts(String.valueOf(valueB));
					if (itemFields[2].postfix != null)
						ep.textPuts(itemFields[2].postfix);
				}
				ep.puts("}{");
				if (itemFields[3] != null) {
					if (valueC != 0.0)
						ep.textPuts(String.valueOf(valueC));
					if (itemFields[3].postfix != null)
						ep.textPuts(itemFields[3].postfix);
				}
				ep.puts("}{");
				ep.textPuts(String.valueOf(getResult()));
			} else
				ep.puts("}{}{}{");
			ep.puts("}%\n");
		}
	}

	public void printLaTeXHead(EdbPrint ep) {
		if (itemFields != null) {
			// Emits \ItemHead with six groups: text title, date header, A, B, C and result;
			// non-summable categories leave the last five empty.
			String head = "\\ItemHead{";
			if (itemFields[0] != null)
				head += itemFields[0].title;
			head += "}{";

			if (section.category.isSummable()) {
				head += "年月}{";
				if (itemFields[1] != null)
					head += itemFields[1].title;
				head += "}{";
				if (itemFields[2] != null)
					head += itemFields[2].title;
				head += "}{";
				if (itemFields[3] != null)
					head += itemFields[3].title;
				head += "}{結果";
			} else
				head += "}{}{}{}{";
			head += "}";

			ep.puts(head + "%\n");
		}
	}

	public Object getTransferData(DataFlavor flavor) {
		// Drags carry the item itself, whatever flavor is requested.
		return this;
	}

	public DataFlavor[] getTransferDataFlavors() {
		try {
			// Single JVM-local object flavor; construction errors are printed and give null.
			return new DataFlavor[] { new DataFlavor(
					DataFlavor.javaJVMLocalObjectMimeType, "SectionItem") };
		} catch (Exception ex) {
			System.out.println(ex);
			return null;
		}
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Accepts any flavor, matching getTransferData's indifference to the flavor.
		return true;
	}

	// DragGesture

	public void dragGestureRecognized(DragGestureEvent dge) {
		// Starts a move drag with this item as both transferred object and drag listener.
		dragSource.startDrag(dge, DragSource.DefaultMoveDrop, this, this);
	}

	// DragSource

	public void dragEnter(DragSourceDragEvent dsde) {
	}

	public void dragExit(DragSourceEvent dse) {
	}

	public void dragOver(DragSourceDragEvent dsde) {
	}

	public void dragDropEnd(DragSourceDropEvent dsde) {
		if (dsde.getDropSuccess()) {
		}
	}

	public void dropActionChanged(DragSourceDragEvent dsde) {
	}

}
