package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.event.EdbTableEvent;
import jp.ac.ixteria.edb.event.EdbTableListener;

import org.w3c.dom.Element;

/** カタログのテーブル要素クラス。

    <p>注意：　カタログのテーブル要素の内容を変更してはいけない。属性値等の変更に対応したテーブルやカラムのクラス取得を期待しているプログラムは、内部情報が不整合になって問題が発生する。
 */
public class EdbTable extends EdbObject implements Iterable<EdbColumn>, EdbXMLSpi {

    static final String XML_EN_TABLE = "table";
    static final String XML_DTD_TABLE = "table";

    static final String EN_XN = "xmlname";
    protected static final String EN_SN = "sqlname";
    protected static final String EN_NAME = "name";
    protected static final String EN_DESC = "description";
    protected static final String EN_EXPLAIN = "explain";
    protected static final String EN_PTUPLE = "permtuple";
    protected static final String EN_PCOLUMN = "permcolumn";
    protected static final String EN_ATTRIBUTE = "attribute";
    protected static final String EN_MODULE = "module";
    protected static final String EN_MAPLOOKUP = "maplookup";
    protected static final String EN_COLUMN = "column";

    /** personに対応するテーブルのエクセサXML名。	*/
    public static final String Person_XN = "person";
    /** personificationに対応するテーブルのエクセサXML名。	*/
    public static final String Personification_XN = "personification";
    /** organizationに対応するテーブルのエクセサXML名。	*/
    public static final String Organization_XN = "organization";
    /** articleに対応するテーブルのエクセサXML名。	*/
    public static final String Article_XN = "article";
    /** patentに対応するテーブルのエクセサXML名。	*/
    public static final String Patent_XN = "patent";
    /** keywordに対応するテーブルのエクセサXML名。	*/
    public static final String Keyword_XN = "keyword";
    /** prizeに対応するテーブルのエクセサXML名。	*/
    public static final String Prize_XN = "prize";

    String xmlname;
    String sqlname;
    EdbMText name;
    EdbBText desc;
    EdbBText explain;

    /** テーブルに関連する検索語正規化情報 */
    protected EdbMaplookup firstMaplookup;

    /** テーブル権限 */
    EdbPermission perm_tuple;

    /** カラム権限 */
    EdbPermission perm_column;

    /** 認証等に使用される補助テーブル */
    boolean auxiliary;

    /** 階層テーブル */
    boolean hierarchical;

    /** 検閲テーブル */
    boolean censorship;

    /** 履歴テーブル */
    boolean chronological;

    /** 拡張モジュールコード。通常は空文字列または null */
    protected String module;

    /** カラム構造情報 */
    protected EdbColumn firstColumn;

    //######################## 一般メソッド ########################

    /** テーブルかどうか。
        @return true
     */
    @Override
    public final boolean isTable() {
	return true;
    }

    /** 履歴テーブルかどうか。
        @return true	履歴テーブル
     */
    public boolean isChronological() {
	return chronological;
    }

    //######################## カラム構造の参照 ########################

    /** カラムのイテレータを返す。
	@return		カラムのイテレータ
    */
    public Iterator<EdbColumn> iterator() {
	return new EdbList.EdbListIterator<EdbColumn>(firstColumn);
    }

    /** テーブルに関連付けられた検索語正規化情報を返す。
	@return		検索語正規化情報のイテラブル
    */
    public Iterable<EdbMaplookup> maplookups() {
        return new EdbList.EdbListIterable<EdbMaplookup>(firstMaplookup);
    }

    /** 最初のカラムを返す。<br />
        カラムリストは変更しないこと！
        @return カラム
    */
    public EdbColumn getFirstColumn() {
	return firstColumn;
    }

    /** メインカラムの末尾に追加カラムがある場合に、最初の追加カラムを返す。この派生クラスは必要に応じてこれをオーバーロードするべきである。
        @return カラム
    */
    public EdbColumn getFirstExtraColumn() {
	return null;
    }

    //######################## コンストラクタ ########################

    /** ノードをもとにオブジェクトを構築する。
        @param ec データベースオブジェクト
        @param root DOMノード
    */
    EdbTable(EDB ec, Element root) {
        super(ec, root);

        xmlname = EdbXML.getNodeText(EdbXML.getElementNode(root, EN_XN));
        sqlname = EdbXML.getNodeText(EdbXML.getElementNode(root, EN_SN));
        name = EdbXML.getNodeMText(EdbXML.getElementNode(root, EN_NAME));
        desc = EdbXML.getNodeBText(EdbXML.getElementNode(root, EN_DESC));
        explain = EdbXML.getNodeBText(EdbXML.getElementNode(root, EN_EXPLAIN));

        perm_tuple = EdbXML.getNodePermission(EdbXML.getElementNode(root, EN_PTUPLE));
        perm_column = EdbXML.getNodePermission(EdbXML.getElementNode(root, EN_PCOLUMN));

        for (Element node : EdbXML.getElementNodeList(root, EN_ATTRIBUTE)) {
	    // Only the four known attribute words set a flag. Any other attribute text is ignored, so
	    // a misspelled attribute is lost and is not written back by makeXML.
	    String n = EdbXML.getNodeText(node);
	    if (n.equals("auxiliary"))
		auxiliary = true;
            else if (n.equals("hierarchical"))
		hierarchical = true;
            else if (n.equals("censorship"))
		censorship = true;
            else if (n.equals("chronological"))
		chronological = true;
	}
	module = EdbXML.getNodeText(EdbXML.getElementNode(root, EN_MODULE));

	for (Element node : EdbXML.getElementNodeList(root, EN_MAPLOOKUP)) {
	    // Maplookups are prepended one by one, which builds the list backwards. The reversal that
	    // follows restores document order, and makeXML relies on that order to write them back in
	    // the same sequence.
	    firstMaplookup = EdbList.edbListConcatenate(new EdbMaplookup(edb, this, EdbXML.getNodeText(node)), firstMaplookup);
	}
	firstMaplookup = EdbList.edbListReverse(firstMaplookup);

        for (Element node : EdbXML.getElementNodeList(root, EN_COLUMN)) {
	    // Columns are prepended while the column elements are read and the list is reversed after
	    // the loop, so the final order matches document order. Each column gets a null parent
	    // here, which marks it as a top-level column of this table.
	    firstColumn = EdbList.edbListConcatenate(new EdbColumn(this, (EdbColumn)null, node), firstColumn);
	}
	firstColumn = EdbList.edbListReverse(firstColumn);
    }

    /** XMLを出力する。
	@param mode 属性値操作
	@return XML文字列
     */
    public StringBuffer makeXML(int mode) {
	StringBuffer xml = new StringBuffer();
	xml.append(base.makeXML(mode, true));

	xml.append(EdbXML.makeStringElement(EN_XN, mode, xmlname));
	xml.append(EdbXML.makeStringElement(EN_SN, mode, sqlname));
	xml.append(name.getXMLString(EN_NAME, mode));
	xml.append(desc.getXMLString(EN_DESC, mode));
	xml.append(explain.getXMLString(EN_EXPLAIN, mode));

	xml.append(perm_tuple.getXMLString(EN_PTUPLE, mode));
	xml.append(perm_column.getXMLString(EN_PCOLUMN, mode));

	// Each flag is written back as its own attribute element, using the same words the constructor
	// recognizes. This keeps the output readable by the same parsing code.
	if (auxiliary) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "auxiliary"));
	if (hierarchical) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "hierarchical"));
	if (censorship) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "censorship"));
	if (chronological) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "chronological"));
	// The module element is written only when module is neither null nor empty, so both cases read
	// back the same way.
	if (module != null && !module.equals(""))
	    xml.append(EdbXML.makeStringElement(EN_MODULE, mode, module));

	for (EdbMaplookup map : maplookups()) {
	    xml.append(map.makeXML(mode));
	}

	for (EdbColumn ci : this)
	    xml.append(ci.makeXML(mode));

	return EdbXML.makeEncloseRoot(XML_EN_TABLE, XML_DTD_TABLE, mode, xml);
    }

    /** 完全XMLを出力する。
	@return XML文字列
    */
    public StringBuffer makeCompletedXML() {
	// Mode 2 is the complete form and mode 0 is the plain form. Both feed the same makeXML(int).
	return makeXML(2);
    }

    /** XMLを出力する。
	@return XML文字列
     */
    public StringBuffer makeXML() {
	return makeXML(0);
    }

    /** テーブルの名前。日本語版。
	@return 表示名（日本語）
     */
    public String getName() {
	return name.japanese;
    }

    /** テーブルの名前。日英対訳版。
	@param mode 属性値操作
	@param phantom mutableを保証するphantom
	@return 表示名（日英対訳）
     */
    @Override
    public MLText getMLName(int mode, EdbPhantomListener phantom) {
	// A new MLText is built on every call, so callers do not share mutable state with this table.
	// The mode and phantom arguments are ignored here.
	return new MLText(name.japanese, name.english);
    }

    /** テーブルの説明。日本語版。
	@return 表示名（日本語）
     */
    public String getDescription() {
	return desc.japanese;
    }

    /** テーブルの説明。日英対訳版。
	@return 表示名（日英対訳）
     */
    public MLText getMLDescription() {
	return new MLText(desc.japanese, desc.english);
    }

    /** テーブルの説明。日本語版。
	@return 表示名（日本語）
     */
    public String getExplain() {
	return explain.japanese;
    }

    /** テーブルの説明。日英対訳版。
	@return 表示名（日英対訳）
     */
    public MLText getMLExplain() {
	return new MLText(explain.japanese, explain.english);
    }

    /** テーブルの名称をXMLで参照するための名称。XMLで参照するためのテーブルの名称。 */
    @Override
    public String getXN() {
	return xmlname;
    }

    /** カタログ項目の表題文字列を構築する。

	@param mode 属性値操作
	@param phantom mutableを保証するphantom
	@return 文字列
     */
    @Override
    public String makeCaption(int mode, EdbPhantomListener phantom) {
	return name.japanese;
    }

    /** テーブルのキャプション。
	@param mode 属性値操作
	@param phantom mutableを保証するphantom
	@param recurse 参照先を更に表示するレベル数
	@return EdbCaptionクラス
     */
    EdbCaption getCaption(int mode, EdbPhantomListener phantom, int recurse) {
	EdbCaption cap = new EdbCaption(mode);
	cap.main_en = name.english;
	cap.main_ja = name.japanese;
	cap.sub_en = desc.english;
	cap.sub_ja = desc.japanese;
	return cap;
    }

    /** テーブルのキャプション。
	@param mode 属性値操作
	@param phantom mutableを保証するphantom
	@return EdbCaptionクラス
     */
    public EdbCaption getCaption(int mode, EdbPhantomListener phantom) {
	return getCaption(mode, phantom, 0);
    }

    //######################### 分類メソッド ############################

    /** テーブルが正規テーブルかどうか。正規テーブルは実体的なタプルを保持するテーブルをいう。
        @return true	テーブルが正規テーブルの場合
     */
    public boolean isRegular() {
        // Regular means simply "not auxiliary". The other flags do not affect this.
        return !auxiliary;
    }

    /** テーブルが補助テーブルかどうか。補助テーブルは認証データなどを保持するテーブルをいう。
        @return true	テーブルが補助テーブルの場合
     */
    public boolean isAuxiliary() {
        return auxiliary;
    }

    /** カラムを返す。
        @return		カラムのArrayList　注意：リストを編集すると内部情報が不整合になる
     */
    public List<EdbColumn> getColumnList() {
        // The list is built from the linked column chain on each call and holds only top-level
        // columns. Use getAllColumns for nested ones.
        return EdbList.edbListToArrayList(firstColumn);
    }

    /** カラムを配列で返す。
        @return		カラムの配列　注意：リストを編集すると内部情報が不整合になる
     */
    public EdbColumn[] getColumnArray() {
        return EdbList.edbListToArray(firstColumn, new EdbColumn[0]);
    }

    /** 拡張カラムを返す。この派生クラスは必要に応じてこれをオーバーロードするべきである。
        @return		カラムのArrayList　注意：リストを編集すると内部情報が不整合になる
     */
    public List<EdbColumn> getExtraColumnList() {
	return new ArrayList<EdbColumn>();
    }

    /** テーブルが person テーブルかどうか。
        @return true	テーブルが person テーブルの場合
     */
    public boolean isPerson() {
        // These checks compare the XML name exactly. If xmlname was read as null, these calls
        // throw an exception.
        return getXN().equals(Person_XN);
    }

    /** テーブルが personification テーブルかどうか。
        @return true	テーブルが personification テーブルの場合
     */
    public boolean isPersonification() {
        return getXN().equals(Personification_XN);
    }

    /** テーブルが organization テーブルかどうか。
        @return true	テーブルが organization テーブルの場合
     */
    public boolean isOrganization() {
        return getXN().equals(Organization_XN);
    }

    /** テーブルが article テーブルかどうかを判定する。
        @return true	テーブルが article テーブルの場合
     */
    public boolean isArticle() {
        return getXN().equals(Article_XN);
    }

    //######################### 基本機能 ########################

    /** 特定のテーブルのCLASSIFY処理を行う。
	@param ci カラム
	@param condition 条件式
        @param opts CLASSIFYオプション列
	@return id/count対
     */
    public LinkedHashMap<Integer, Integer> classify(EdbColumn ci, String condition, String[] opts) {
	List<EdbGate.ResCLASSIFY> list = null;
	if (TextUtility.textIsValid(condition)) {
	    // When a condition is present it is wrapped as "table.{condition}". For example, table
	    // "article" with condition "x" becomes "article.{x}". When the condition is empty or
	    // invalid, the bare table name is used.
	    list = getEDB().edbgate.command_CLASSIFY(ci.getXN(), getXN() + ".{" + condition + "}", opts);
	}
	else {
	    list = getEDB().edbgate.command_CLASSIFY(ci.getXN(), getXN(), opts);
	}
	// A null result from the gate is passed on as null, which is different from an empty map.
	// Callers must tell these two cases apart.
	if (list == null) return null;

	LinkedHashMap<Integer, Integer> map = new LinkedHashMap<Integer, Integer>();
	for (EdbGate.ResCLASSIFY res : list) {
	    // LinkedHashMap keeps the order the gate returned. A repeated id overwrites the earlier
	    // count but keeps its original position.
	    map.put(TextUtility.textToInteger(res.id), new Integer(res.count));
	}
	return map;
    }

    /** 特定のテーブルのCLASSIFY処理を行う。
	@param ci カラム
	@param condition 条件式
	@return id/count対
     */
    public LinkedHashMap<Integer, Integer> classify(EdbColumn ci, String condition) {
	return classify(ci, condition, null);
    }

    /** 特定のテーブルのCLASSIFY処理を行う。
	@param ci カラム
	@return id/count対
     */
    public LinkedHashMap<Integer, Integer> classify(EdbColumn ci) {
	return classify(ci, null, null);
    }

    /** テーブルに登録されたタプルすべてのカタログを生成して返す。
	@return カタログ
     */
    public EdbCatalogue getAllTuples() {
	EdbCatalogue ca = new EdbCatalogue(getEDB());
	List<EdbGate.ResEETX> list = getEDB().edbgate.command_LOOK(getXN());
	// A failed LOOK returns null rather than an empty catalogue.
	if (list == null) return null;
	for (EdbGate.ResEETX res : list) {
	    ca.add(res.eid());
	}
	return ca;
    }

    //######################## 階層テーブル 対応 ########################

    /** テーブルが階層テーブルかどうか。
        @return true	テーブルが階層テーブルの場合
     */
    public boolean isHierarchical() {
        return hierarchical;
    }

    /** テーブルが階層テーブルの場合に、その階層を構成しているカラムを返す。
	@return カラム
     */
    public EdbColumn getHierarchyColumn() {
	// Only top-level columns are checked. The first one with hierarchyparent set wins.
	for (EdbColumn ci : this)
	    if (ci.hierarchyparent) return ci;
	return null;
    }

    //######################## 文字列正規化関係 ########################

    /** テーブルに関連付けられた検索語正規化情報の先頭を返す。
	@return 検索語正規化情報
    */
    public EdbMaplookup getFirstMaplookup() {
	return firstMaplookup;
    }

    //######################## テーブルエントリ生成 ########################

    /** このテーブルのタプルを新規に生成して返す。
        @return 新規のタプル
     */
    public EdbTuple createTuple() {
        return EdbObject.createTuple(getEDB(), this);
    }

    /** このテーブルのタプルを与えられたタプルの値をコピーして新規に生成する。
        @param tuple 原型タプル
        @return 新規のタプル
     */
    public EdbTuple createTuple(EdbTuple tuple) {
        tuple = tuple.duplicate();
        // The copy gets EdbEID.NULL so that it counts as a new tuple and not as the same entry as
        // the original.
        tuple.base.setEID(EdbEID.NULL);
        return tuple;
    }

    //#################### テーブル変化の監視 ####################

    /** テーブルが変化した時に送られるイベントを受け取るリスナの集合 */
    protected Set<EdbTableListener> tableListeners = Collections.synchronizedSet(new HashSet<EdbTableListener>());

    /** テーブル変化の監視リスナを登録する
	@param listener リスナ
     */
    public void addTableListener(EdbTableListener listener) {
	// A null listener is ignored rather than stored, so notifyTableListener never has to check for
	// null.
	if (listener == null) return;
	tableListeners.add(listener);
    }

    /** リスナ登録を削除する。
	@param listener リスナ
     */
    public void removeTableListener(EdbTableListener listener) {
	if (listener == null) return;
	tableListeners.remove(listener);
    }

    /** テーブル変化を各リスナへ通知する。
	@param te テーブル変化イベント
     */
    void notifyTableListener(EdbTableEvent te) {
	// The loop holds the set's own lock, because iterating a synchronizedSet without it can throw
	// a ConcurrentModificationException if another thread adds or removes a listener. Listeners
	// are not called inside the lock; each call is handed to dispatchNotifyTask.
	synchronized (tableListeners) {
	    for (EdbTableListener lis : tableListeners)
		getEDB().dispatchNotifyTask(ec -> lis.edbTableTupleChanged(te));
	}
    }

    //#################### 権限操作など ####################

    /** 属性-カラム限定形式を正規形のXN-表記系に正規化する。
	@param ci カラム
	@param xn XN-表記
	@return 正しいXN-表記
     */
    public String normalizeXN(EdbColumn ci, String xn) {
        return EDB.normalizeXN(this, ci, xn);
    }

    /** 属性のみ限定形式を正規形のXN-表記系に正規化する。
	@param xn XN-表記
	@return 正規化されたXN-表記
     */
    public String normalizeXN(String xn) {
        return EDB.normalizeXN(this, xn);
    }

    /** 全カラムを走査する。
	@param pcolumn 開始カラム。冒頭からなら null
	@param listener カラム処理を行うリスナ
	@return listenerが全カラムに対してtrueを返した場合のみtrue
     */
    public boolean columnCallback(EdbColumn pcolumn, final ColumnCallbackListener listener) {
	// A null start scans from this table's top-level columns. A non-null start scans only the
	// sub-columns of that column, not its siblings.
	Iterable<EdbColumn> cis = (pcolumn == null)? this : pcolumn;
	boolean cont = true;
	for (EdbColumn ci : cis) {
	    if (!listener.callback(ci)) cont = false;
	    // The scan is depth-first: each column is handed to the listener, and then its own
	    // sub-columns are scanned by iterating the column itself. Once the listener returns false
	    // at any depth, cont stays false and every enclosing loop breaks, so the whole scan stops.
	    if (!columnCallback(ci, listener)) cont = false;
	    if (!cont) break;
	}
        return cont;
    }

    /** 全カラムを走査する。
	@param listener カラム処理を行うリスナ
     */
    public boolean columnCallback(final ColumnCallbackListener listener) {
	return columnCallback(null, listener);
    }

    /** 全カラムを抜き出す。
	@return カラムのListオブジェクト
     */
    public List<EdbColumn> getAllColumns() {
	final CBD_allColumn cbd_all = new CBD_allColumn();
	columnCallback(new ColumnCallbackListener<CBD_allColumn>(cbd_all) {
	    @Override
		public boolean callback(EdbColumn ci) {
		CBD_allColumn cbd = getContext();
		// Columns are collected in depth-first order: each parent comes before its sub-columns.
		cbd.columnList.add(ci);
		return true;
	    }
	});
	return cbd_all.columnList;
    }

    /** 属性からそれに対応するカラムを取得する。
	@param pcolumn 検索開始位置。冒頭位置なら null
	@param xn XN-表記された属性
	@return 対応するカラムクラス
     */
    public EdbColumn seek(EdbColumn pcolumn, String xn) {
	// The name is normalized relative to the starting column before comparing. Matching uses exact
	// equals against getXN(), so a name that has not been normalized would never match.
	xn = normalizeXN(pcolumn, xn);
	final CBD_seekColumn cbd_seek = new CBD_seekColumn(xn);
	columnCallback(pcolumn, new ColumnCallbackListener<CBD_seekColumn>(cbd_seek) {
	    @Override
	    public boolean callback(EdbColumn column) {
		CBD_seekColumn cbd = getContext();
		// Returning false on the first match ends the whole traversal. The result is the first
		// column in depth-first order whose XN equals the normalized name, or null if none
		// matches.
		if (column.getXN().equals(cbd.xn)) {
		    cbd.column = column;
		    return false;
		}
		return true;
	    }
	});
	return cbd_seek.column;
    }

    /** 属性からそれに対応するカラムを取得する。上位の属性からみる。
	@param xn XN-表記された属性
	@return 対応するカラムクラス
     */
    public EdbColumn seek(String xn) {
	return seek(null, xn);
    }

    /** 認証用カラム（CERTIFICATEタイプのカラム）を返す。
	@return 認証用カラム
     */
    public EdbColumn getCertificateColumn() {
	for (EdbColumn ci : this) {
	    // Only top-level columns are checked, by exact type name. The first match is returned.
	    if (ci.getTypeName().equals("CERTIFICATE")) return ci;
	}
	return null;
    }

    /** カラムの処理を与えて全カラムを走査する際のリスナ
	@param <T> 処理中の文脈オブジェクト型
     */
    public abstract static class ColumnCallbackListener<T> {
	private T context;
	/** コンストラクタ
	    @param ct 処理中の文脈オブジェクト
	 */
	public ColumnCallbackListener(T ct) {
	    this.context = ct;
	}
	/** 文脈オブジェクトを得る
	    @return 文脈オブジェクト
	 */
	protected T getContext() {
	    return context;
	}
	/** カラム情報に対する処理を行う。
	    @param ci カラム
	    @return falseを返すと走査は終了
	 */
	public abstract boolean callback(EdbColumn ci);
    }

    /** 属性設定のためのカラムの一時集合 */
    List<EdbColumn> conductorColumns;

    /** 従属カラムを追加する
	@param ci カラム
     */
    void addConductor(EdbColumn ci) {
	// The list is created lazily, so hasConductor is true only after the first addConductor call.
	if (conductorColumns == null)
	    conductorColumns = new ArrayList<EdbColumn>();
	conductorColumns.add(ci);
    }

    /** 従属カラムがあるかどうかを示す。
	@return true	従属カラムがある
     */
    public boolean hasConductor() {
	return conductorColumns != null;
    }

    // seekColumn の作業領域クラス //
    private static class CBD_seekColumn {
	EdbColumn column;
	String xn;
	CBD_seekColumn(String xn) {
	    this.xn = xn;
	}
    }
    // allColumn の作業領域クラス //
    private static class CBD_allColumn {
	List<EdbColumn> columnList = new ArrayList<EdbColumn>();
    }

}
