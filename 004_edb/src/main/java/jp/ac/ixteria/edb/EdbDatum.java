/*
 * Holds one value of a table column (EdbTC): an EID reference or English, Japanese and
 * pronunciation text, a validity date range, a read permission and nested child columns. Values
 * are built from an XML element or filled in through set, and written back out by makeXML.
 * Captions follow a valid EID through EDB to the tuple it references, and fall back to the datum's
 * own text otherwise. Period checks climb through the parent datum or the tuple, so a value counts
 * as current only while all its enclosing levels are too.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * 定型データに関するクラス
 */
public class EdbDatum implements EdbXMLSpi,Cloneable{
    private EdbTC tc;

    /*
     * 読み出し権限
     */
    private byte p_read;
    public int getRead() { return p_read; }
    /**
     * Values of 6 or more are ignored and the old permission is kept.
     */
    public void setRead(int p) { if(p < 6) p_read = (byte)p; }

    /*
     * 属性名(attribute)
     */
    static final String AN_MAPTO = "mapto";
    static final String AN_READ = "read";
    /*
     * 日付(attribute)
     */
    static final String AN_DATE_FROM = "date.from";
    static final String AN_DATE_TO = "date.to";
    /*
     * 素項目名
     */
    static final String EN_ENGLISH = "english";
    static final String EN_JAPANESE = "japanese";
    static final String EN_PRONOUNCE = "pronounce";

    /**
     * from〜to　（両端を含む）　0以上99999999以下
     */
    private int date_from = 0;
    /**
     * The defaults span the whole date range, and makeXML writes the date attributes only when
     * they differ from these defaults.
     */
    private int date_to = EdbDate.DATE_MAX;

    public int getDateFrom(){ return date_from; }
    public int getDateTo(){ return date_to; }
    /**
     * Both ends are clamped and then ordered, so (20201231, 19990101) stores from 19990101 and to
     * 20201231.
     */
    public void setDateFromTo(int date1,int date2){
	date1 = EdbDate.round(date1);
	date2 = EdbDate.round(date2);
	if(date1 < date2){
	    date_from = date1;
	    date_to = date2;
	}
	else{
	    date_from = date2;
	    date_to = date1;
	}
    }

    /**
     * 概要
     */
    int d_eid;
    String d_english;
    String d_japanese;
    String d_pronounce;

    /**
     * 属性一覧
     */
    private ArrayList children;

    public EdbDatum(EdbTC parent){
	tc = parent;
	date_from = 0;
	date_to = EdbDate.DATE_MAX;
	p_read = 0;
    }

    /**
     * Limits how many EID hops getCaption follows, since each hop passes recurse-1 to
     * EDB.getCaption.
     */
    static final int MAX_CAP_RECURSE = 10;

    /**
     * Missing attributes fall back to mapto 0, the full date range and read permission 0. Unlike
     * setDateFromTo, the dates are stored as read, with no clamping or ordering.
     */
    EdbDatum(EdbTC parent,Element node){
	tc = parent;
	d_eid = EdbXML.getAttribute(node,AN_MAPTO,0);
	date_from = EdbXML.getAttribute(node,AN_DATE_FROM,0);
	date_to = EdbXML.getAttribute(node,AN_DATE_TO,EdbDate.DATE_MAX);
	p_read = EdbXML.getPermission(node,AN_READ,(byte)0);

	d_english = EdbXML.getNodeText(EdbXML.getElementNode(node,EN_ENGLISH));
	// Blank text is stored as null, so the getters return "" and isEmpty treats the field as
	// absent.
	if(!EdbText.isValid(d_english)) d_english = null;
	d_japanese = EdbXML.getNodeText(EdbXML.getElementNode(node,EN_JAPANESE));
	if(!EdbText.isValid(d_japanese)) d_japanese = null;
	d_pronounce = EdbXML.getNodeText(EdbXML.getElementNode(node,EN_PRONOUNCE));
	if(!EdbText.isValid(d_pronounce)) d_pronounce = null;

	/*
	 * 列構造のみ適用
	 */
	ArrayList list;
	// The child columns come from the column definition, and each is read from the same XML node.
	// Children that turn out empty are dropped, and an all-empty result leaves children null, not
	// an empty list.
	if((list = tc.ci.getChildren()) != null){
	    children = new ArrayList();
	    Iterator iter = list.iterator();
	    while(iter.hasNext()){
		EdbTC tcc = new EdbTC(this,(EdbColumn)iter.next(),node);
		if(tcc != null && !tcc.isEmpty()){
		    children.add(tcc);
		}
	    }
	    if(children.isEmpty()) children = null;
	}
    }
    /**
     * このインスタンスが空であるか否か<br />
     * 値が無効であり、空でない子供が無い場合にtrue
     * @return このインスタンスに実のある内容が含まれないか否か
     */
    public boolean isEmpty(){
	// This is stricter than isUsable: text counts only if isValid accepts it, and children count
	// only if at least one of them is itself non-empty.
	if(EDB.EIDisValid(d_eid)) return false;
	if(EdbText.isValid(d_english)) return false;
	if(EdbText.isValid(d_japanese)) return false;
	if(EdbText.isValid(d_pronounce)) return false;
	if(children != null){
	    Iterator iter = children.iterator();
	    while(iter.hasNext()){
		if(!((EdbTC)iter.next()).isEmpty()) return false;
	    }
	}
	return true;
    }
    /**
     * 指定されたインスタンスが空であるか否か<br />
     * (datum == null || datum.isEmpty()) のエイリアス
     * @see EdbDatum#isEmpty
     *
     * @return datumが空であるか否か
     */
    public static boolean isEmpty(EdbDatum datum){ return (datum == null || datum.isEmpty()); }
    /**
     * このインスタンスが有効であるか否か
     * @return このインスタンスが有効であるか否か
     */
    public boolean isUsable(){
	if(EDB.EIDisValid(d_eid)) return true;
	if(EnglishIsUsable()) return true;
	if(JapaneseIsUsable()) return true;
	if(PronounceIsUsable()) return true;
	// Any non-null child list makes the datum usable, even when every child is empty.
	if(children != null) return true;
	return false;
    }
    /**
     * 指定されたインスタンスが有効であるか否か<br />
     * (datum != null && datum.isUsable()) のエイリアス
     * @see EdbDatum#isUsable
     *
     * @return datumが有効であるか否か
     */
    public static boolean isUsable(EdbDatum datum){ return (datum != null && datum.isUsable()); }

    /*
     * 名称
     */
    /**
     * メンバ名をXMLとしたときの名称を取得
     * @return メンバ名
     */
    public String getXN(){ return tc.getColumn().getXN(); }
    /*
     * 親
     */
    /**
     * 列を取得
     * @return 属している列
     */
    public EdbColumn getColumn(){ return tc.getColumn(); }
    /**
     * 列の型を取得
     * @return 列の型
     */
    public EdbType getType(){ return tc.getType(); }
    /**
     * 型の名前を取得
     * @return 型の名前
     */
    public String getTypeName(){ return tc.getTypeName(); }
    /**
     * 概要を取得
     * @return 概要数
     */
    public int getEID(){ return d_eid; }
    /**
     * 英語を取得
     * @return 英語
     */
    public String getEnglish(){
	if(d_english == null) return "";
	return d_english;
    }
    /**
     * 日本語を取得
     * @return 日本語
     */
    public String getJapanese(){
	if(d_japanese == null) return "";
	return d_japanese;
    }
    /**
     * 発音記号を取得
     * @return 発音記号
     */
    public String getPronounce(){
	if(d_pronounce == null) return "";
	return d_pronounce;
    }
    /**
     * 原子項目に値を設定
     * @param eid 概要数
     * @param en 英語
     * @param ja 日本語
     * @param pr　発音記号
     *  */
    public boolean set(int eid,String en,String ja,String pr){
	// The old fields are saved first so that a rejected value can be rolled back.
	int s_eid = d_eid;
	String s_en = d_english;
	String s_ja = d_japanese;
	String s_pr = d_pronounce;

	EDB edb = getEDB();
	// An invalid EID becomes 0, and blank text becomes "" before any conversion is applied.
	eid = EDB.EIDisValid(eid) ? eid : 0;
	en = (EdbText.isValid(en)) ? edb.textConversion(en) : "";
	ja = (EdbText.isValid(ja)) ? edb.textConversion(ja) : "";
	pr = (EdbText.isValid(pr)) ? edb.textConversion(pr) : "";

	d_eid = eid;
	d_english = edb.textToEnglish(EdbText.makeOneLine(en));
	d_japanese = edb.textToJapanese(EdbText.makeOneLine(ja));
	d_pronounce = edb.textToPronounce(EdbText.makeOneLine(pr));
	// The type first normalises the new value and then validates it. If validation fails, the four
	// saved fields are restored and false is returned.
	getType().modifyDatum(this);
	if(getType().checkDatum(this)) return true;
	else{
	    d_eid = s_eid;
	    d_english = s_en;
	    d_japanese = s_ja;
	    d_pronounce = s_pr;
	    return false;
	}
    }
    /**
     * 概要が有効か否か
     */
    public boolean EIDisValid(){ return EDB.EIDisValid(d_eid); }
    /**
     * 英語（項目の値）が有効か否か
     */
    public boolean EnglishIsValid(){ return EdbText.isValid(d_english); }
    /**
     * 日本語（項目の値）が有効か否か
     */
    public boolean JapaneseIsValid(){ return EdbText.isValid(d_japanese); }
    /**
     * 発音記号（項目の値）が有効か否か
     */
    public boolean PronounceIsValid(){ return EdbText.isValid(d_pronounce); }

    /**
     * 英語が意味のある値を有するか否か
     */
    public boolean EnglishIsUsable(){ return EdbText.isUsable(d_english); }
    /**
     * 日本語が意味のある値を有するか否か
     */
    public boolean JapaneseIsUsable(){ return EdbText.isUsable(d_japanese); }
    /**
     * 発音記号が意味のある値を有するか否か
     */
    public boolean PronounceIsUsable(){ return EdbText.isUsable(d_pronounce); }
    /**
     * 日付としての日付を取得
     * @see jp.ac.ixteria.edb.EdbDate
     *
     * @return 英語の値 YYYYMMDD から作った日付
     */
    public EdbDate getDate(){ return new EdbDate(getEnglish()); }
    /**
     * 日付としての日付を２つ取得
     * @see jp.ac.ixteria.edb.EdbDate
     *
     * @return d[0]、d[1]からfromtoを成す
     */
    public EdbDate[] getDate2(){
	// The range defaults to DATE_MIN..DATE_MAX. The English text "20200101 20201231" gives both
	// ends, while "20200101" sets only the start and leaves the end at DATE_MAX.
	EdbDate[] d = {new EdbDate(EdbDate.DATE_MIN),new EdbDate(EdbDate.DATE_MAX)};
	if(EdbText.isValid(getEnglish())){
	    String ss[] = getEnglish().split(" ");
	    if(ss.length >= 1) d[0] = new EdbDate(ss[0]);
	    if(ss.length >= 2) d[1] = new EdbDate(ss[1]);
	}
	return d;
    }
    /**
     * 数値を取得
     *
     * @return 英語の値を整数にした値
     */
    public int getInteger(){
	return EdbText.atoi(getEnglish());
    }
    /**
     * 実数を取得
     *
     * @return 英語の値を実数にした値
     */
    public double getReal(){
	return EdbText.atof(getEnglish());
    }
    /**
     * 文字列を空白で分割
     *
     * @return ss[0]とss[1]からなる。空白が無ければss[0] = ss[1]
     */
    public String[] getText2(){
	// The text is split at the first space only. "ab cd ef" gives ["ab", "cd ef"], "ab" gives
	// ["ab", "ab"], and blank text gives ["", ""].
	String ss[] = { "", "" };
	if(EdbText.isValid(getEnglish())){
	    String s = getEnglish();
	    int idx = getEnglish().indexOf(" ");
	    if(idx < 0){
		ss[1] = s;
		ss[0] = s;
	    }
	    else{
		ss[0] = s.substring(0,idx);
		ss[1] = s.substring(idx+1);
	    }
	}
	return ss;
    }

    public ArrayList getChildren(){ return children; }

    public Iterator getChildrenIterator(){ return (children != null) ? children.iterator() : null; }

    public boolean hasChildren(){ return children != null && !children.isEmpty(); }
    /*
     * 出力
     */
    public StringBuffer makeXML(){ return makeXML(0); }

    public StringBuffer makeCompletedXML(){
	return makeXML(2);
    }

    public StringBuffer makeXML(int mode){
	// With a valid EID and no completion mode, only the mapto attribute is written and the text
	// elements are left out. In completion mode (makeCompletedXML passes 2), the text comes from
	// the caption of the referenced EID.
	if(isEmpty()) return new StringBuffer();
	StringBuffer content = new StringBuffer();
	if(!EIDisValid() || EdbXML.isCompletion(mode)){
	    if(EIDisValid()){
		EdbCaption cap = getEDB().getCaption(getEID());
		content.append(EdbXML.makeStringElement(EN_ENGLISH,mode,cap.main_en));
		content.append(EdbXML.makeStringElement(EN_JAPANESE,mode,cap.main_ja));
		content.append(EdbXML.makeStringElement(EN_PRONOUNCE,mode,cap.main_pr));
	    }
	    else{
		content.append(EdbXML.makeStringElement(EN_ENGLISH,mode,d_english));
		content.append(EdbXML.makeStringElement(EN_JAPANESE,mode,d_japanese));
		content.append(EdbXML.makeStringElement(EN_PRONOUNCE,mode,d_pronounce));
	    }
	}
	if(children != null){
	    Iterator iter = children.iterator();
	    while(iter.hasNext()) content.append(((EdbTC)iter.next()).makeXML(mode));
	}
	StringBuffer attr = new StringBuffer();
	// Each attribute is emitted only when it differs from its default, mirroring the fallbacks
	// used by the XML constructor.
	if(EDB.EIDisValid(d_eid)) attr.append(" " + AN_MAPTO + "=\"" + d_eid + "\"");
	if(date_from > EdbDate.DATE_MIN) attr.append(" " + AN_DATE_FROM + "=\"" + EdbDate.toString(date_from) + "\"");
	if(date_to < EdbDate.DATE_MAX) attr.append(" " + AN_DATE_TO + "=\"" + EdbDate.toString(date_to) + "\"");
	if(p_read != 0) attr.append(" " + AN_READ + "=\"" + EdbPermission.getXMLString(p_read,false) + "\"");
	// The element is named after the column definition's xmlname.
	return EdbXML.makeEncloseNodeWithAttribute(tc.ci.xmlname,mode,attr,content);
    }
    /*
     * 親子関係の探索
     */
    /**
     * この値を所有する定型データ集合を取得
     * @return この値を所有する定型データ集合
     */
    public EDB getEDB(){ return tc.getEDB(); }

    /**
     * この値を所有する項目を取得
     * @return この値を所有する項目
     */
    public EdbTuple getTuple(){ return tc.getTuple(); }

    /**
     * この値を所有する項目の所属する表を取得
     * @return この値を所有する項目の所属する表
     */
    public EdbTable getTable(){ return tc.getTuple().getTable(); }

    /**
     * 親の列を取得
     *
     * @return この値を所有する列
     */
    public EdbTC getParent(){ return tc; }
    /**
     * 複製を作成
     *
     * @return この定型データの複製
     */
    public EdbDatum duplicate(EdbTC parent){
	// clone copies the fields one by one, so the copy would share the child list. It is therefore
	// re-parented, and each child column is duplicated under the copy. If clone fails, the error
	// is traced and null is returned.
	EdbDatum datum = null;
	try{ datum = (EdbDatum)clone(); }
	catch(CloneNotSupportedException ex){
	    getEDB().trace(ex);
	}
	if(datum == null) return null;
	datum.tc = parent;
	if(children != null){
	    datum.children = new ArrayList();
	    Iterator iter = children.iterator();
	    while(iter.hasNext()) datum.children.add(((EdbTC)iter.next()).duplicate(datum));
	    if(datum.children.isEmpty()) datum.children = null;
	}
	return datum;
    }
    /*
     * 区別名称の作成
     */
    /**
     * 概要から表記を取得　内部一般ルーチン
     * @param lis 保留要素監視リスナ
     *
     * @return 表記文字列
     */
    private String makeCaption(EdbPhantomListener lis, int mode, int recurse){
	// Order of preference: for a valid EID, the referenced tuple's caption in brackets, or "[eid]"
	// if the tuple is not found. Otherwise the Japanese text, then the pronunciation, then the
	// English. With a listener, the phantom lookup may return a placeholder that is not yet a
	// tuple, which is shown as "(loading...)".
	String cap = "";
	if(recurse <= 0) return cap;
	if(EDB.EIDisValid(d_eid)){
	    if(lis != null){
		EdbObject obj = getEDB().getPhantom(d_eid,lis);
		if(obj == null) return "[" + d_eid + "]";
		if(!obj.isTuple()) return "(loading...)";
		EdbTuple tuple = (EdbTuple)obj;
		return "[" + tuple.makeCaption(mode,lis) + "]";
	    }
	    EdbTuple tuple = getEDB().getTuple(d_eid);
	    if(tuple != null) return "[" + tuple.makeCaption(mode) + "]";
	    else return "[" + d_eid + "]";
	}
	if(EdbText.isValid(d_japanese)) return d_japanese;
	if(EdbText.isValid(d_pronounce)) return d_pronounce;
	return d_english;
    }

    /**
     * 概要から表記を取得
     * @param lis 保留要素リスナ　nullを指定すると保留要素には答えない
     *
     * @return 表記文字列
     */
    public String makeCaption(int mode,EdbPhantomListener lis){
	// The public overloads all start at MAX_CAP_RECURSE. A null listener means placeholders are
	// not requested, and references that cannot be resolved show as "[eid]".
	return makeCaption(lis,mode,MAX_CAP_RECURSE);
    }

    public String makeCaption(EdbPhantomListener lis){
	return makeCaption(lis,0,MAX_CAP_RECURSE);
    }
    /**
     * 概要から表記を取得  リスナなし　他の項目を取得出来ない場合([数値]と言う表記が出現する）
     * @return 表記文字列
     */
    public String makeCaption(int mode){
	return makeCaption(null,mode,MAX_CAP_RECURSE);
    }

    public String makeCaption(){
	return makeCaption(null,0,MAX_CAP_RECURSE);
    }
    /**
     * 概要から表記を取得　内部一般ルーチン
     *
     * @return 表記文字列
     */
    EdbCaption getCaption(int mode,EdbPhantomListener lis,int recurse){
	// For a valid EID, the referenced caption's main texts are copied. When bit 8 of mode is
	// clear, the English and Japanese are wrapped in brackets ("Foo" becomes "[Foo]"), but the
	// pronunciation never is. The result stays complete only if the referenced caption was
	// complete. An empty referenced caption leaves this caption empty.
	EdbCaption cap = new EdbCaption(mode);
	if(recurse <= 0) return cap;
	if(EDB.EIDisValid(d_eid)){
	    EdbCaption scap = getEDB().getCaption(d_eid,mode,lis,recurse-1);
	    if(!scap.mainIsEmpty()){
		if((mode & 8) == 0){
		    cap.concatenate("[" + scap.getMainEnglish() + "]","[" + scap.getMainJapanese() + "]",scap.getMainPronounce());
		}
		else{
		    cap.concatenate(scap.getMainEnglish(),scap.getMainJapanese(),scap.getMainPronounce());
		}
		cap.complete = cap.complete && scap.complete;
	    }
	}
	else cap.concatenate(d_english,d_japanese,d_pronounce);
	return cap;
    }

    public EdbCaption getCaption(int mode,EdbPhantomListener lis){
	return getCaption(mode,lis,MAX_CAP_RECURSE);
    }

    public EdbCaption getCaption(EdbPhantomListener lis){
	return getCaption(0,lis,MAX_CAP_RECURSE);
    }
    /**
     * 概要から表記を取得  リスナなし　他の項目を取得出来ない場合(= '数値')
     */
    public EdbCaption getCaption(int mode){
	return getCaption(mode,null,MAX_CAP_RECURSE);
    }

    public EdbCaption getCaption(){
	return getCaption(0,null,MAX_CAP_RECURSE);
    }
    /**
     * 概要から表記を取得　概略の場合
     * @param lis 保留要素リスナ nullを指定すると保留要素には答えない
     *
     * @return 表記文字列
     */
    public String makeLongCaption(EdbPhantomListener lis){
	// Follows the same lookup order as makeCaption but passes no recursion depth, delegating the
	// long form to the referenced tuple.
	if(EDB.EIDisValid(d_eid)){
	    if(lis != null){
		EdbObject obj = getEDB().getPhantom(d_eid,lis);
		if(obj == null) return "[" + d_eid + "]";
		if(!obj.isTuple()) return "(loading...)";
		EdbTuple tuple = (EdbTuple)obj;
		return tuple.makeLongCaption(lis);
	    }
	    EdbTuple tuple = getEDB().getTuple(d_eid);
	    if(tuple != null) return tuple.makeLongCaption();
	    else return "[" + d_eid + "]";
	}
	if(EdbText.isValid(d_japanese)) return d_japanese;
	if(EdbText.isValid(d_pronounce)) return d_pronounce;
	return d_english;
    }

    public String makeLongCaption(){ return makeLongCaption(null); }
    /**
     * 定型データからの列を得る
     * @param xn 列名
     * @see jp.ac.ixteria.edb.EdbTuple#seek
     *
     * @return 目的の定型値
     */
    public EdbTC seek(String xn){ return getTuple().seek(this,xn); }
    /**
     * 定型データに子の列を加える
     * @param tc 加える列
     *
     * @return 追加結果
     * @see jp.ac.ixteria.edb.EdbTC
     */
    public boolean append(EdbTC tc){
	// The column's parent is set to this datum, and the child list is created on first use.
	if(tc == null) return false;
	if(children == null) children = new ArrayList();
	tc.parent = this;
	return children.add(tc);
    }
    /**
     * 全ての子の列を消す
     * @return true
     */
    public boolean removeAll(){ children = null; return true; }
    /**
     * 指定された子の列を消す
     * @param tc　削除する値
     *
     * @return 削除結果
     */
    public boolean remove(EdbTC tc){
	// Setting children back to null when the last child is removed keeps the convention that
	// children is either null or non-empty.
	if(children == null) return false;
	boolean st = children.remove(tc);
	if(children.isEmpty()) children = null;
	return st;
    }
    /*
     * 状況の判定
     */
    /**
     * 割り付け項目であるか否か
     *
     * @return 割り付け項目であるか否か
     */
    public boolean isMapped(){ return tc.isMapped(); }
    /**
     * 数値期間内であるか否か
     * @param d 参照する数値
     *
     * @return 数値dが期間内にあるか否か
     */
    public boolean inPeriod(int d){
	// The bounds are inclusive: with a range of 20200101..20201231, d=20201231 passes but 20210101
	// fails at once. A datum that passes must then also pass its parent datum's check, or the
	// tuple's check when it sits directly in a tuple.
	if(!EdbDate.isInner(d,date_from,date_to)) return false;
	if(tc == null) return true;
	EdbDatum p;
	if((p = tc.getParentDatum()) != null) return p.inPeriod(d);
	else return getTuple().inPeriod(d);
    }
    /**
     * 現在存在するか否か
     *
     * @return 現在存在するか否か
     */
    public boolean atPresent(){ return inPeriod(getEDB().presentDate); }
}
