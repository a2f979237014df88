/*
 * EdbDatum holds one value in a tree of tuple-columns: either an EID link to another object or
 * three text forms (english, japanese, pronounce), plus a validity date range, a read permission
 * byte and a singly linked list of child EdbTC nodes. It is built empty under a parent EdbTC, or
 * parsed from an XML element, which reads the attributes and then builds one child per sub-column
 * of its column. set, append, removeAll and remove call checkChangable on the owning EdbTC before
 * changing anything. makeXML writes the value back in the same attribute and element form. The
 * caption methods follow EID links through EDB, and the period checks walk up through parent
 * datums to the tuple.
 */
package jp.ac.ixteria.edb;

import java.util.Iterator;

import org.w3c.dom.Element;

//
//------------------- Column.Tuple.TupleColumn.Datum
//

public class EdbDatum extends EdbList implements EdbXMLSpi, Cloneable {
	static final String AN_MAPTO = "mapto";
	static final String AN_READ = "read";
	static final String AN_DATE_FROM = "date.from";
	static final String AN_DATE_TO = "date.to";

	static final String EN_ENGLISH = "english";
	static final String EN_JAPANESE = "japanese";
	static final String EN_PRONOUNCE = "pronounce";

	/**
	 * Owning tuple-column; checkChangable and inPeriod tolerate null here, but most other
	 * accessors dereference it directly.
	 */
	private EdbTC myTC;

	protected int d_eid;
	protected String d_english;
	protected String d_japanese;
	protected String d_pronounce;

	/**
	 * Head of the child list, chained through EdbList next links; null when there are no children.
	 */
	private EdbTC firstChild;
	
	public EdbDatum next() {
		return (EdbDatum)edbListNext();
	}

	public final void checkChangable() {
		if (myTC != null)
			myTC.checkChangable();
	}

	public EdbTC getFirstChild() {
		return firstChild;
	}
	
	/**
	 * Read permission; 0 is the default, and makeXML writes no read attribute for it.
	 */
	private byte p_read;
	
	public int getRead() {
		return p_read;
	}
	
	/**
	 * Values of 7 or more are silently ignored, so setRead(7) keeps the previous permission;
	 * smaller values are narrowed to a byte.
	 */
	public void setRead(int p) {
		if (p < 7)
			p_read = (byte)p;
	}
	
	/**
	 * Dates are kept as integers; 0 and 99999999 act as open bounds, and makeXML omits an
	 * attribute that still holds its bound.
	 */
	private int date_from = 0; // 0000/00/00
	private int date_to = 99999999; // 9999/99/99

	public EdbDate getDateFrom() {
		return new EdbDate(date_from);
	}

	public EdbDate getDateTo() {
		return new EdbDate(date_to);
	}

	/**
	 * After rounding, the smaller value always goes to date_from, so (20201231, 20200101) is
	 * stored in swapped order; equal values take the else branch with the same result.
	 */
	public void setDateFromTo(int date1, int date2) {
		date1 = EdbDate.round(date1);
		date2 = EdbDate.round(date2);
		if (date1 < date2) {
			date_from = date1;
			date_to = date2;
		} else {
			date_from = date2;
			date_to = date1;
		}
	}

	public void setDateFromTo(EdbDate date1, EdbDate date2) {
		setDateFromTo(date1.toDate(), date2.toDate());
	}

	public EdbDatum(EdbTC parent) {
		myTC = parent;
		date_from = 0; // 0000/00/00
		date_to = 99999999; // 9999/99/99
		p_read = 0;
	}

	/**
	 * Missing attributes fall back to the same defaults the other constructor uses: EID 0, an open
	 * date range and read permission 0.
	 */
	EdbDatum(final EdbTC parent, final Element node) {
		myTC = parent;
		d_eid = EdbXML.getAttribute(node, AN_MAPTO, 0); // Nothing(EID)

		date_from = EdbXML.getAttribute(node, AN_DATE_FROM, 0); // 0000/00/00
		date_to = EdbXML.getAttribute(node, AN_DATE_TO, 99999999); // 9999/99/99

		p_read = EdbXML.getPermission(node, AN_READ, (byte) 0); // Nothing

		// For an EID-typed column, text children are read only when the mapto value is not a
		// valid EID; otherwise the three text fields stay null.
		if (!myTC.getType().getName().equals("EID") || !EDB.EIDisValid(d_eid)) {
			// EIDがシステムにより使われているとき、値の設定をしない
			d_english = EdbXML.getNodeText(EdbXML.getElementNode(node, EN_ENGLISH));
			if (!EdbText.isValid(d_english))
				d_english = null;
			d_japanese = EdbXML.getNodeText(EdbXML.getElementNode(node, EN_JAPANESE));
			if (!EdbText.isValid(d_japanese))
				d_japanese = null;
			d_pronounce = EdbXML.getNodeText(EdbXML.getElementNode(node, EN_PRONOUNCE));
			if (!EdbText.isValid(d_pronounce))
				d_pronounce = null;
		}
		// Each sub-column of this datum's column gets an EdbTC parsed from the same node, and
		// empty ones are dropped. Concatenating the new node in front builds the list backwards,
		// so the reverse afterwards restores column order.
		for (EdbColumn ci = myTC.getColumn().getFirstChild(); 
				ci != null; ci = ci.next()) {
			EdbTC tcc = new EdbTC(this, ci, node);
			if (tcc != null && !tcc.isEmpty())
				firstChild = (EdbTC)edbListConcatenate(tcc, firstChild);
		}
		firstChild = (EdbTC)edbListReverse(firstChild);
	}
	
	/**
	 * Counts only valid content; a child that is itself empty does not make this datum non-empty.
	 */
	public boolean isEmpty() {
		if (EDB.EIDisValid(d_eid))
			return false;
		if (EdbText.isValid(d_english))
			return false;
		if (EdbText.isValid(d_japanese))
			return false;
		if (EdbText.isValid(d_pronounce))
			return false;
		for (EdbTC tc = firstChild; tc != null; tc = tc.next())
			if (!tc.isEmpty())
				return false;
		return true;
	}

	public static boolean isEmpty(EdbDatum datum) {
		return (datum == null || datum.isEmpty());
	}

	/**
	 * Unlike isEmpty, this tests the texts with isUsable and treats any child, even an empty one,
	 * as enough.
	 */
	public boolean isUsable() {
		if (EDB.EIDisValid(d_eid))
			return true;
		if (EnglishIsUsable())
			return true;
		if (JapaneseIsUsable())
			return true;
		if (PronounceIsUsable())
			return true;
		if (firstChild != null)
			return true;
		return false;
	}

	public static boolean isUsable(EdbDatum datum) {
		return datum != null && datum.isUsable();
	}

	public String getXN() {
		return myTC.getColumn().getXN();
	}

	public boolean equalsXN(String xn) {
		// The given name is normalised against the parent's context before it is compared with the
		// column's own name.
		return getXN().equals(EDB.normalizeXN((EdbXMLSpi) myTC.getParent(), xn));
	}

	public EdbColumn getColumn() {
		return myTC.getColumn();
	}
	
	public EdbType getType() {
		return myTC.getType();
	}

	public String getTypeName() {
		return myTC.getTypeName();
	}

	public int getEID() {
		return d_eid;
	}

	/**
	 * These getters turn null into "", while the getUsable variants pass the raw field to
	 * EdbText.getUsable.
	 */
	public String getEnglish() {
		if (d_english == null)
			return "";
		return d_english;
	}

	public String getJapanese() {
		if (d_japanese == null)
			return "";
		return d_japanese;
	}

	public String getPronounce() {
		if (d_pronounce == null)
			return "";
		return d_pronounce;
	}

	public String getUsableEnglish() {
		return EdbText.getUsable(d_english);
	}

	public String getUsableJapanese() {
		return EdbText.getUsable(d_japanese);
	}

	public String getUsablePronounce() {
		return EdbText.getUsable(d_pronounce);
	}

	/**
	 * An invalid EID becomes 0, and invalid text becomes "" before conversion; each text is then
	 * collapsed to one line and converted per language, so fields may end up "" rather than null.
	 * If the type rejects the result, only these four fields are restored and false is returned;
	 * dates and children are never touched.
	 */
	public boolean set(int eid, String en, String ja, String pr) {
		checkChangable();
		int s_eid = d_eid;
		String s_en = d_english;
		String s_ja = d_japanese;
		String s_pr = d_pronounce;
		EDB edb = getEDB();
		eid = EDB.EIDisValid(eid) ? eid : 0;
		en = EdbText.isValid(en) ? edb.textConversion(en) : "";
		ja = EdbText.isValid(ja) ? edb.textConversion(ja) : "";
		pr = EdbText.isValid(pr) ? edb.textConversion(pr) : "";
		d_eid = eid;
		d_english = edb.textToEnglish(EdbText.makeOneLine(en));
		d_japanese = edb.textToJapanese(EdbText.makeOneLine(ja));
		d_pronounce = edb.textToPronounce(EdbText.makeOneLine(pr));

		// The type adjusts the value first, so checkDatum judges the adjusted value rather than
		// the raw input.
		getType().modifyDatum(this);

		if (getType().checkDatum(this)) {
			return true;
		}
		d_eid = s_eid;
		d_english = s_en;
		d_japanese = s_ja;
		d_pronounce = s_pr;
		return false;
	}

	public boolean EIDisValid() {
		return EDB.EIDisValid(d_eid);
	}

	public boolean EnglishIsValid() {
		return EdbText.isValid(d_english);
	}

	public boolean JapaneseIsValid() {
		return EdbText.isValid(d_japanese);
	}

	public boolean PronounceIsValid() {
		return EdbText.isValid(d_pronounce);
	}

	public boolean EnglishIsUsable() {
		return EdbText.isUsable(d_english);
	}

	public boolean JapaneseIsUsable() {
		return EdbText.isUsable(d_japanese);
	}

	public boolean PronounceIsUsable() {
		return EdbText.isUsable(d_pronounce);
	}

	public EdbDate getDate() {
		return new EdbDate(getEnglish());
	}

	/**
	 * The English text is split on single spaces: the first token gives the start and the second
	 * the end, and further tokens are ignored. A missing token keeps its default, so "20200101"
	 * yields that start and the end 99999999.
	 */
	public EdbDate[] getDate2() {
		EdbDate[] d = { new EdbDate(0), new EdbDate(99999999) };
		if (EdbText.isValid(getEnglish())) {
			String[] ss = getEnglish().split(" ");
			if (ss.length >= 1) {
				d[0] = new EdbDate(ss[0]);
			}
			if (ss.length >= 2) {
				d[1] = new EdbDate(ss[1]);
			}
		}
		return d;
	}

	public int getInteger() {
		return EdbText.atoi(getEnglish());
	}

	public double getReal() {
		return EdbText.atof(getEnglish());
	}

	/**
	 * "a b c" gives ["a", "b c"], "abc" gives ["abc", "abc"], and invalid text gives ["", ""].
	 */
	public String[] getText2() {
		String[] ss = { "", "" };
		if (EdbText.isValid(getEnglish())) {
			String s = getEnglish();
			int idx = getEnglish().indexOf(" ");
			if (idx < 0) {
				ss[1] = s;
				ss[0] = s;
			} else {
				ss[0] = s.substring(0, idx);
				ss[1] = s.substring(idx + 1);
			}
		}
		return ss;
	}

	public EdbTC[] getChildrenArray() {
		if (firstChild == null)
			return new EdbTC[0];
		return (EdbTC[])edbListToArray(firstChild);
	}

	/**
	 * Unlike getChildrenArray, this returns null rather than an empty result when there are no
	 * children, so callers must check for null.
	 */
	public Iterator getChildrenIterator() {
		if (firstChild == null)
			return null;
		return edbListToArrayList(firstChild).iterator();
	}

	public boolean hasChildren() {
		return (firstChild != null);
	}

	public StringBuffer makeXML() {
		return makeXML(0);
	}

	public StringBuffer makeCompletedXML() {
		return makeXML(2);
	}

	/**
	 * An empty datum yields a zero-length buffer. Text elements are written only when the value is
	 * neither EID-linked nor of an EID-typed column, or when EdbXML.isCompletion(mode) holds; in
	 * that case a linked value is written with its caption from EDB.
	 */
	public StringBuffer makeXML(int mode) {
		if (isEmpty())
			return new StringBuffer(); // 空の場合長さ0の列を返す
		StringBuffer content = new StringBuffer();

		// 目に見える内容
		if (!(EIDisValid() || myTC.getType().getName().equals("EID")) || EdbXML.isCompletion(mode)) {
			if (EIDisValid()) { // XMLでは完全な情報を出力する
				EdbCaption cap = getEDB().getCaption(getEID());
				content.append(EdbXML.makeStringElement(EN_ENGLISH, mode, cap.main_en));
				content.append(EdbXML.makeStringElement(EN_JAPANESE, mode, cap.main_ja));
				content.append(EdbXML.makeStringElement(EN_PRONOUNCE, mode, cap.main_pr));
			} else {
				content.append(EdbXML.makeStringElement(EN_ENGLISH, mode, d_english));
				content.append(EdbXML.makeStringElement(EN_JAPANESE, mode, d_japanese));
				content.append(EdbXML.makeStringElement(EN_PRONOUNCE, mode, d_pronounce));
			}
		}

		// 配下
		for (EdbTC tc = firstChild; tc != null; tc = tc.next())
			content.append(tc.makeXML(mode));

		// 属性
		StringBuffer attr = new StringBuffer();
		// Attributes are emitted only when they differ from the defaults the parsing constructor
		// assumes, so a round trip restores the same values.
		if (EDB.EIDisValid(d_eid))
			attr.append(" " + AN_MAPTO + "=\"" + d_eid + "\"");
		if (date_from > 0)
			// 0000/00/00
			attr.append(" " + AN_DATE_FROM + "=\"" + EdbDate.toString(date_from) + "\"");
		if (date_to < 99999999)
			// 9999/99/99
			attr.append(" " + AN_DATE_TO + "=\"" + EdbDate.toString(date_to) + "\"");

		if (p_read != 0)
			attr.append(" " + AN_READ + "=\"" + EdbPermission.getXMLString(p_read, false) +"\"");

		// まとめ
		return EdbXML.makeEncloseNodeWithAttribute(myTC.ci.xmlname, mode, attr, content);
	}

	public EDB getEDB() {
		return myTC.getEDB();
	}

	public EdbTuple getTuple() {
		return myTC.getTuple();
	}

	public EdbTable getTable() {
		return myTC.getTuple().getTable();
	}

	public EdbTC getParent() {
		return myTC;
	}

	/**
	 * clone copies the scalar fields and the text references. The copy is then re-parented, cut
	 * from this datum's sibling chain, and given its own duplicated children, prepended and
	 * reversed to keep their order. It returns null if cloning throws.
	 */
	public EdbDatum duplicate(EdbTC parent) {
		EdbDatum datum = null;
		try {
			datum = (EdbDatum) this.clone();
		} catch (CloneNotSupportedException ex) {
			getEDB().trace(ex);
		}
		if (datum == null)
			return null;
		datum.myTC = parent;
		datum.next = null;
		datum.firstChild = null;
		for (EdbTC tc = firstChild; tc != null; tc = tc.next())
			datum.firstChild = (EdbTC)edbListConcatenate(tc.duplicate(datum), datum.firstChild);
		datum.firstChild = (EdbTC)edbListReverse(datum.firstChild);
		return datum;
	}

	/**
	 * Depth limit that getCaption uses when following chains of EID links.
	 */
	static final int MAX_CAP_RECURSE = 10;

	/**
	 * With a listener, the phantom lookup decides the result: null gives "[eid]", a non-tuple
	 * placeholder gives "(loading...)", and a tuple gives its bracketed caption. Without a
	 * listener the tuple is looked up directly. Plain values prefer japanese, then pronounce, then
	 * english, which may be null.
	 */
	private String makeCaption(EdbPhantomListener lis, int mode,
			int recurse) {
		String cap = "";
		if (recurse <= 0)
			return cap;

		if (EDB.EIDisValid(d_eid)) {
			if (lis != null) {
				EdbObject obj = getEDB().getPhantom(d_eid, lis);
				if (obj == null) {
					return "[" + d_eid + "]";
				} else if (!obj.isTuple()) {
					return "(loading...)"; // (まだ)接続していない
				} else {
					EdbTuple tuple = (EdbTuple) obj;
					return "[" + tuple.makeCaption(mode, lis) + "]";
				}
			} else {
				// 同じEIDのTupleをもう一度検索する
				EdbTuple tuple = getEDB().getTuple(d_eid);
				if (tuple != null)
					return "[" + tuple.makeCaption(mode) + "]";
				return "[" + d_eid + "]";
			}
		}
        else if (EdbText.isValid(d_japanese))
            return d_japanese;
        else if (EdbText.isValid(d_pronounce))
            return d_pronounce;
        else
            return d_english;
	}

	public String makeCaption(int mode, EdbPhantomListener lis) {
		return makeCaption(lis, mode, MAX_CAP_RECURSE);
	}

	public String makeCaption(EdbPhantomListener lis) {
		return makeCaption(lis, 0, MAX_CAP_RECURSE);
	}

	public String makeCaption(int mode) {
		return makeCaption(null, mode, MAX_CAP_RECURSE);
	}

	public String makeCaption() {
		return makeCaption(null, 0, MAX_CAP_RECURSE);
	}

	/**
	 * Each linked hop lowers recurse by one, so a chain of links stops after MAX_CAP_RECURSE
	 * levels with an empty caption. Mode bit 8 drops the square brackets, so a link to "Foo" gives
	 * "[Foo]" in mode 0 and "Foo" in mode 8. The result is complete only if the linked caption was
	 * complete.
	 */
	EdbCaption getCaption(int mode, EdbPhantomListener lis, int recurse) {
		EdbCaption cap = new EdbCaption(mode);
		if (recurse <= 0)
			return cap;
		if (EDB.EIDisValid(d_eid)) {
			EdbCaption scap = getEDB().getCaption(d_eid, mode, lis, recurse - 1);
			if (!scap.mainIsEmpty()) {
				if ((mode & 8) == 0)
					cap.concatenate("[" + scap.getMainEnglish() + "]", 
									"[" + scap.getMainJapanese() + "]",
									scap.getMainPronounce());
				else
					cap.concatenate(scap.getMainEnglish(), 
									scap.getMainJapanese(), 
									scap.getMainPronounce());
				cap.complete = cap.complete && scap.complete;
			}
		} else
			cap.concatenate(d_english, d_japanese, d_pronounce);
		return cap;
	}

	public EdbCaption getCaption(int mode, EdbPhantomListener lis) {
		return getCaption(mode, lis, MAX_CAP_RECURSE);
	}

	public EdbCaption getCaption(EdbPhantomListener lis) {
		return getCaption(0, lis, MAX_CAP_RECURSE);
	}

	public EdbCaption getCaption(int mode) {
		return getCaption(mode, null, MAX_CAP_RECURSE);
	}

	public EdbCaption getCaption() {
		return getCaption(0, null, MAX_CAP_RECURSE);
	}

	/**
	 * Follows the same lookup rules as makeCaption, but returns the tuple's long caption without
	 * brackets.
	 */
	public String makeLongCaption(EdbPhantomListener lis) {
		if (EDB.EIDisValid(d_eid)) {
			if (lis != null) {
				EdbObject obj = getEDB().getPhantom(d_eid, lis);
				if (obj == null)
					return "[" + d_eid + "]";
				else if (!obj.isTuple())
					return "(loading...)"; // (まだ)接続していない
				else {
					EdbTuple tuple = (EdbTuple) obj;
					return tuple.makeLongCaption(lis);
				}
			} else {
				// 同じEIDのTupleをもう一度検索する
				EdbTuple tuple = getEDB().getTuple(d_eid);
				if (tuple != null)
					return tuple.makeLongCaption();
				return "[" + d_eid + "]";
			}
		} else if (EdbText.isValid(d_japanese))
			return d_japanese;
		else if (EdbText.isValid(d_pronounce))
			return d_pronounce;
		else
			return d_english;
	}

	public String makeLongCaption() {
		return makeLongCaption(null);
	}

	// 下に頭文字列sをもつ最初のEdbTC
	public EdbTC seek(String s) {
		return getTuple().seek(this, s);
	}

	//
	// EdbTupleColumnを追加する
	//
	public boolean append(EdbTC tc) {
		checkChangable();
		if (tc == null)
			return false;
		tc.parent = this;
		if (edbListContains(firstChild, tc)) // まだあったら
		    firstChild = (EdbTC)edbListRemove(firstChild, tc); // とりはずす
		firstChild = (EdbTC)edbListConcatenate(firstChild, tc); // 添加する
		return true;
	}

	public boolean removeAll() {
		checkChangable();
		firstChild = null;
		return true;
	}

	//
	// EdbTupleをとりはずす
	//
	public boolean remove(EdbTC tc) {
		checkChangable();
		if (firstChild == null)
			return false;
		if (edbListContains(firstChild, tc)) {
			firstChild = (EdbTC)edbListRemove(firstChild, tc);
			return true;
		}
		return false;
	}

	//
	// For Period
	//
	public boolean isMapped() {
		return myTC.isMapped();
	}

	/**
	 * The date must fall inside this datum's range and then pass its parent datum's check, or the
	 * tuple's when there is no parent datum. So it must lie within every enclosing range, for
	 * example 20200615 fails if any ancestor ends at 20191231.
	 */
	public boolean inPeriod(int d) {
		EdbDatum p;

		if (!EdbDate.isInner(d, date_from, date_to))
			return false;
		if (myTC == null)
			return true;
		if (myTC != null && (p = myTC.getParentDatum()) != null)
			return p.inPeriod(d);
		return getTuple().inPeriod(d);
	}

	/**
	 * Uses the EDB's presentDate as the reference day.
	 */
	public boolean atPresent() {
		return inPeriod(getEDB().presentDate);
	}

	/**
	 * Prefers english, then japanese, then pronounce, unlike the captions, which prefer japanese.
	 * It returns null when none of them is usable.
	 */
	public String getPrimaryText() {
		if (EnglishIsUsable()) {
			return getUsableEnglish();
		} else if (JapaneseIsUsable()) {
			return getUsableJapanese();
		} else if (PronounceIsUsable()) {
			return getUsablePronounce();
		}
		return null;
	}

	public EdbUsage getUsage() {
		return getParent().getUsage();
	}
}
