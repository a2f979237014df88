/*
 * Builds a table definition from a table XML element and writes it back as XML in the same element
 * order. The constructor fills the shared state: names, texts, permissions, the four attribute
 * flags, the module, maplookup entries and the top-level column list. Other methods read that
 * state to give captions, to find columns, or to build edbgate commands that return tuple
 * catalogues. Column lookups walk the column tree depth-first through a callback object that can
 * carry a result back out. Table listeners are kept here and receive events through
 * notifyTableListener.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import jp.ac.ixteria.edb.event.EdbEventListeners;
import jp.ac.ixteria.edb.event.EdbTableEvent;
import jp.ac.ixteria.edb.event.EdbTableListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * TABLEのクラスです。
 * @see EDB
 * @see EdbColumn
 * @see EdbTuple
 */
public class EdbTable extends EdbObject implements EdbXMLSpi
{
    /**
     * Element names below are used both when reading the definition in the constructor and when
     * writing it in makeXML, so renaming one changes both directions.
     */
    static final String XML_EN_TABLE="table";
    static final String XML_DTD_TABLE="table";
    private static final String EN_XN="xmlname";
    private static final String EN_SN="sqlname";
    private static final String EN_NAME="name";
    private static final String EN_DESC="description";
    private static final String EN_EXPLAIN="explain";
    private static final String EN_PTUPLE="permtuple";
    private static final String EN_PCOLUMN="permcolumn";
    private static final String EN_ATTRIBUTE="attribute";
    private static final String EN_MODULE="module";
    private static final String EN_MAPLOOKUP="maplookup";
    private static final String EN_COLUMN="column";

    /** XMLNODE:人物テーブルのXMLNAME */
    public static final String Person_XN="person";
    /** XMLNODE:組織的人物テーブルのXMLNAME */
    public static final String Personification_XN="personification";
    /** XMLNODE:団体テーブルのXMLNAME */
    public static final String Organization_XN="organization";

    String xmlname;
    String sqlname;
    EdbMText name;
    EdbBText desc;
    EdbBText explain;
    /**
     * Stays null, not an empty list, when the definition has no maplookup element, so
     * getMaplookups callers and makeXML must test for null.
     */
    ArrayList l_maplookup;
    EdbPermission perm_tuple;
    EdbPermission perm_column;
    /**
     * These four flags default to false and become true only when an attribute element carries the
     * matching word.
     */
    boolean auxiliary;
    boolean hierarchical;
    boolean censorship;
    boolean chronological;
    String module;
    int ncol;

    /**
     * このクラスがtableを意味するか否かを取り出します。
     */
    public boolean isTable(){return true;}
    /**
     * このテーブルが期間属性(chronological)を持つか否かを取り出します。
     * @return 期間属性を持つときtrue
     */
    public boolean isChronological(){return chronological;}

    /**
     * Holds only the top-level columns; field initializers run after super() and before the
     * constructor body, so the list exists when the column loop adds to it.
     */
    ArrayList l_column=new ArrayList();

    /**
     * TABLE定義のXMLからのコンストラクタです。
     */
    EdbTable(EDB edb,Element root)throws Exception {
	super(edb,root);
	xmlname=EdbXML.getNodeText(EdbXML.getElementNode(root,EN_XN));
	sqlname=EdbXML.getNodeText(EdbXML.getElementNode(root,EN_SN));
	name=EdbXML.getNodeMText(EdbXML.getElementNode(root,EN_NAME));
	desc=EdbXML.getNodeBText(EdbXML.getElementNode(root,EN_DESC));
	explain=EdbXML.getNodeBText(EdbXML.getElementNode(root,EN_EXPLAIN));
	perm_tuple=EdbXML.getNodePermission(EdbXML.getElementNode(root,EN_PTUPLE));
	perm_column=EdbXML.getNodePermission(EdbXML.getElementNode(root,EN_PCOLUMN));

	// Each attribute element's text is compared with the four fixed words; unknown words are
	// ignored and a repeated word just sets the same flag again.
	List al;
	al=EdbXML.getElementNodeList(root,EN_ATTRIBUTE);
	for(Iterator iter=al.iterator();iter.hasNext();){
	    String n=EdbXML.getNodeText((Node)iter.next());
	    if(n.equals("auxiliary"))auxiliary=true;
	    else if(n.equals("hierarchical"))hierarchical=true;
	    else if(n.equals("censorship"))censorship=true;
	    else if(n.equals("chronological"))chronological=true;
	}
	module=EdbXML.getNodeText(EdbXML.getElementNode(root,EN_MODULE));
	l_maplookup=new ArrayList();
	al=EdbXML.getElementNodeList(root,EN_MAPLOOKUP);
	for(Iterator iter=al.iterator();iter.hasNext();){
	    l_maplookup.add(new EdbMaplookup(edb,EdbXML.getNodeText((Node)iter.next())));
	}
	// Swapping an empty list for null keeps a single "none" state, which makeXML and getMaplookups
	// rely on.
	if(l_maplookup.isEmpty())l_maplookup=null;
	al=EdbXML.getElementNodeList(root,EN_COLUMN);
	for(Iterator iter=al.iterator();iter.hasNext();){
	    // Each top-level column gets this table as owner and a null parent column.
	    l_column.add(new EdbColumn(this,(EdbColumn)null,(Element)iter.next()));
        }
    }

    /**
     * XML文字列を取り出します。
     */
    public StringBuffer makeXML(int mode){
	// Elements are appended in the order the constructor reads them, so a written definition can
	// be read back into an equal table.
	StringBuffer xml=new StringBuffer();
	xml.append(base.makeXML(mode,true));			//base
	xml.append(EdbXML.makeStringElement(EN_XN,mode,xmlname));
	xml.append(EdbXML.makeStringElement(EN_SN,mode,sqlname));
	xml.append(name.getXMLString(EN_NAME,mode));
	xml.append(desc.getXMLString(EN_DESC,mode));
	xml.append(explain.getXMLString(EN_EXPLAIN,mode));
	xml.append(perm_tuple.getXMLString(EN_PTUPLE,mode));
	xml.append(perm_column.getXMLString(EN_PCOLUMN,mode));
	// Only true flags are written, one attribute element each, matching how the constructor turns
	// them back on.
	if(auxiliary)xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"auxiliary"));
	if(hierarchical)xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"hierarchical"));
	if(censorship)xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"censorship"));
	if(chronological)xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"chronological"));
	// A null or empty module is left out rather than written as an empty element.
	if(module!=null && !module.equals(""))xml.append(EdbXML.makeStringElement(EN_MODULE,mode,module));
	if(l_maplookup!=null){
	    for(Iterator iter=l_maplookup.iterator();iter.hasNext();){
		EdbMaplookup map=(EdbMaplookup)iter.next();
		xml.append(EdbXML.makeStringElement(EN_MAPLOOKUP,mode,map.getContent()));
	    }
	}
	if(l_column!=null){
	    for(Iterator iter=l_column.iterator();iter.hasNext();){
		xml.append(((EdbColumn)iter.next()).makeXML(mode));
	    }
	}
	// The collected children are wrapped in the table root element using the same mode.
	return EdbXML.makeEncloseRoot(XML_EN_TABLE,XML_DTD_TABLE,mode,xml);
    }

    /**
     * XMLを取り出します。
     * @return 取り出されたXML
     */
    public StringBuffer makeCompletedXML(){return makeXML(2);}
    /**
     * XMLを取り出します。
     * @return 取り出されたXML
     */
    public StringBuffer makeXML(){return makeXML(0);}

    /**
     * テーブルの日本語名を取り出します。
     * @return	テーブルの日本語名
     */
    public String getName(){
	return name.japanese;
    }

    /**
     * テーブルの日本語説明を取り出します。
     * @return テーブルの日本語説明
     */
    public String getDescription(){
	return desc.japanese;
    }

    /**
     * テーブルの「説明」を取り出します。
     * @return テーブルの「説明」
     */
    public String getExplain(){
	return explain.japanese;
    }

    /**
     * テーブルのXMLNAMEを取り出します。
     * @return テーブルのXMLNAME
     */
    public String getXN(){
        return xmlname;
    }

    /**
     * テーブルの表題を作成します。
     * テーブルの日本語名を返します。
     * @param mode	値の省略形 (使用されません)
     * @param lis	「EdbPhantomListener」のインプリメントです。
     * @return		表題の文字列
     */
    public String makeCaption(int mode,EdbPhantomListener lis){
	// Neither mode nor lis is used; the result is always the Japanese name.
	return name.japanese;
    }

    /**
     * テーブルの表題を作成します。
     * @param lis	「EdbPhantomListener」のインプリメントです。
     * @return 表題の文字列
     */
    public String makeCaption(EdbPhantomListener lis){
	return makeCaption(0,lis);
    }

    /**
     * テーブルの表題を作成します。
     * @param mode	値の省略形 (使用されません)
     * @return		表題の文字列
     */
    public String makeCaption(int mode){
	return makeCaption(mode,(EdbPhantomListener)null);
    }

    /**
     * テーブルの表題を作成します。
     * @return 表題の文字列
     */
    public String makeCaption(){
	return makeCaption(0,(EdbPhantomListener)null);
    }

    /**
     * テーブルの表題構造を取り出します。
     * 名前を主表題、説明を副表題とします。
     * @param mode 値の省略形
     * @param lis EdbPhantomListenerのインプリメントです (nullでも構いません)。
     * @return EdbCaptionのインスタンスを返します。
     */
    public EdbCaption getCaption(int mode,EdbPhantomListener lis){
	return getCaption(mode,lis,0);
    }
    
    /**
     * The recurse argument is not used here; the main caption comes from name and the sub caption
     * from desc, each in English and Japanese.
     */
    EdbCaption getCaption(int mode,EdbPhantomListener lis,int recurse){
	EdbCaption cap=new EdbCaption(mode);
	cap.main_en=name.english;
	cap.main_ja=name.japanese;
	cap.sub_en=desc.english;
	cap.sub_ja=desc.japanese;
	return cap;
    }
   
    /**
     * テーブルが管理上の分類のregularであることを検証します。
     * @return regularであるときtrueになります。
     */
    public boolean isRegular(){return !auxiliary;}
    /**
     * テーブルが管理上の分類のauxiliaryであることを検証します。
     * @return auxiliaryであるときtrueになります。
     */
    public boolean isAuxiliary(){return auxiliary;}

    /**
     * テーブルのカラム情報のリストを取り出します。
     * @return カラム情報のリスト
     * @see EdbColumn
     */
    public ArrayList getColumns(){return l_column;}

    /**
     * Returns null only if l_column is null, so callers such as getCertificateColumn test the
     * iterator for null.
     */
    public Iterator getColumnIterator(){
	return l_column!=null?l_column.iterator():null;
    }

    /**
     * Each check is an exact comparison of xmlname with one of the fixed XMLNAME constants above.
     */
    public boolean isPerson(){return getXN().equals(Person_XN);}
    public boolean isPersonification(){return getXN().equals(Personification_XN);}
    public boolean isOrganization(){return getXN().equals(Organization_XN);}

    /**
     * テーブルのタプルを分類します。
     * @param ci 分類の対象となるカラム表現
     * @param condition 分類するタプルの条件です。
     * nullやゼロ長のときは条件なしでカタログを作ります。
     * @return 作成されたカタログを返します。 処理中にエラーが発生したときnullを返します。
     * @see EdbCatalogue
     * @see EdbCondition
     */
    public EdbCatalogue classify(EdbColumn ci,String condition){
	List list=null;
	// With a valid condition the target becomes "xn.{condition}", for example table "person" and
	// condition "c" give "person.{c}"; otherwise the bare table xn is sent.
	if(EdbText.isValid(condition)){
	    list=getEDB().edbgate.command_CLASSIFY(ci.getXN(),getXN()+".{"+condition+"}");
	}else{
	    list=getEDB().edbgate.command_CLASSIFY(ci.getXN(),getXN());
	}
	// A null result from the gate is passed on as null, which the doc comment treats as an error.
	if(list==null)return null;
	EdbCatalogue ca=new EdbCatalogue();
	for(Iterator iter=list.iterator();iter.hasNext();){
	    EdbGate.ResCLASSIFY res=(EdbGate.ResCLASSIFY)iter.next();
	    // Each result adds its id, parsed by atoi, together with its count.
	    ca.add(EdbText.atoi(res.id),new Integer(res.count));
	}
	return ca;
    }

    /**
     * テーブルのタプルを分類します。(簡便メソッドです)。
     * @param ci 分類の対象となるカラム表現
     * @return 作成されたカタログを返します。 処理中にエラーが発生したときnullを返します。
     * @see EdbCatalogue
     */
    public EdbCatalogue classify(EdbColumn ci){
        // Passes an empty condition, which takes the no-condition branch of
        // classify(EdbColumn,String).
        return classify(ci,"");
    }
    
    /**
     * 全タプル・フラグなしのカタログを作ります。
     */
    public EdbCatalogue getAllTuples(){
	// Unlike classify, this catalogue is built with the EDB instance, and only entry ids are
	// added, without counts.
	EdbCatalogue ca=new EdbCatalogue(getEDB());
	List list=getEDB().edbgate.command_LOOK(getXN());
	if(list==null)return null;
	Hashtable ht=new Hashtable();
	for(Iterator iter=list.iterator();iter.hasNext();){
	    EdbGate.ResEETX res=(EdbGate.ResEETX)iter.next();
	    ca.add(res.eid);
	}
	return ca;
    }

    /**
     * テーブルが階層構造をもつことを検証します。
     * 階層はテーブルのカラム情報内で、親階層のカラムを管理しています。
     * @see #getHierarchyColumn()
     */
    public boolean isHierarchical(){return hierarchical;}

    /**
     * テーブルのカラムのなかの、親の階層を指すカラムを取り出します。
     * @return 親の階層を指すカラム。存在しないときnullを返します。
     */

    public EdbColumn getHierarchyColumn(){
	// Only top-level columns are checked, and the first one marked hierarchyparent wins.
	if(l_column!=null){
	    for(Iterator iter=l_column.iterator();iter.hasNext();){
		EdbColumn ci=(EdbColumn)iter.next();
		if(ci.hierarchyparent)return ci;
	    }
	}
	return null;
    }
    
    /**
     * テーブルに設定されたmaplookupを取りだします。
     * @return maplookupの表現をもつArrayListを返します。
     * 設定されていないときnullが返ります。
     */
    public ArrayList getMaplookups(){return l_maplookup;}

    /**
     *このテーブルの新しいタプルを作成します。
     */
    public EdbTuple createTuple(){
	return EdbObject.createTuple(getEDB(),this);
    }
    
    /**
     *タプルの複写を取り出します。
     * 複写のEIDは0になります。
     * @return 複写されたタプルを返します。
     */
    public EdbTuple createTuple(EdbTuple tuple){
	// The object returned by duplicate gets EID 0, which marks it as a tuple without an assigned
	// EID.
	tuple=tuple.duplicate();
	tuple.base.setEID(0);
	return tuple;
    }

    /**
     * Registry behind addTableListener and removeTableListener.
     */
    private EdbEventListeners tableListeners=new EdbEventListeners();
    /**
     * テーブルリスナを加えます。
     * @see jp.ac.ixteria.edb.event.EdbTableListener
     * @see jp.ac.ixteria.edb.event.EdbTableEvent
     */
    public void addTableListener(EdbTableListener listener){tableListeners.addListener(listener);}
    /**
     * テーブルリスナを解除します。
     */
    public void removeTableListener(EdbTableListener listener){tableListeners.removeListener(listener);}
    /**
     * Package-private, so only code in this package can fire table events.
     */
    void notifyTableListener(EdbTableEvent te){
	tableListeners.notifyListener(te);
    }

    /**
     * xn文字列を正規化します。
     * @param ci このxn文字列が基準とするカラムです。
     */
    public String normalizeXN(EdbColumn ci,String xn){
	return EDB.normalizeXN(this,ci,xn);
    }
    /**
     * xn文字列を正規化します。
     */
    public String normalizeXN(String xn){
	return EDB.normalizeXN(this,xn);
    }

    /**
     * カラムを順にたどるときのコールバックです。
     * ユーザデータを保持できます。
     */
    public static abstract class ColumnCallbackListener
    {
	/**
	 * Set once in the constructor and read by subclasses through getData; seek uses it to carry
	 * its search state out of an anonymous callback.
	 */
	private Object user_data;
	public ColumnCallbackListener(Object ud){
	    user_data=ud;
	}
	protected Object getData(){return user_data;}
	public abstract boolean callback(EdbColumn column);
    };

    /**
     * カラムの系統をたどって、各カラムについてコールバックします。
     * @param pcolumn たどり始める親カラムです。nullのときテーブルの最上位のカラムからたどります。
     * @param listener 各カラムに対して呼ばれるコールバックです。falseを返すと探索を打ち切ります。
     * @return 最後までたどったときtrueを返します。
     */
    public boolean columnCallback(EdbColumn pcolumn,ColumnCallbackListener listener){
	// Pre-order walk: the callback sees each column before recursing into that column's children.
	// A null pcolumn starts at the top-level columns, and a null list counts as fully walked.
	List cis=(pcolumn==null)?l_column:pcolumn.getChildren();
	if(cis==null)return true;
	boolean cont=true;
	// Once a callback or a subtree returns false, cont stops this sibling loop and the false
	// result makes each enclosing loop stop as well.
	for(Iterator iter=cis.iterator();cont && iter.hasNext();){
	    EdbColumn ci=(EdbColumn)iter.next();
	    // Null entries are skipped without calling the callback.
	    if(ci==null)continue;
	    if(!listener.callback(ci))cont=false;
	    if(!columnCallback(ci,listener))cont=false;
	}
	return cont;
    }
    /**
     * テーブルの全カラムの系統をたどって、各カラムについてコールバックします。
     * @param listener 各カラムに対して呼ばれるコールバックです。falseを返すと探索を打ち切ります。
     * @return 最後までたどったときtrueを返します。
     */
    public boolean columnCallback(ColumnCallbackListener listener){
	return columnCallback((EdbColumn)null,listener);
    }
    /**
     * Carries the normalized target xn in and the found column out; the instance is final so the
     * anonymous callback can reach it.
     */
    private static class CBD_seekColumn{
	EdbColumn column;
	String xn;
	CBD_seekColumn(String xn){this.xn=xn;}
    }
    /**
     * カラムの系統をたどって、目的のカラムを検索します。
     * @return 存在しないとき、nullを返します。
     */
    public EdbColumn seek(EdbColumn pcolumn,String xn){
	// The xn is normalized against pcolumn first, so the later equals test compares it with the
	// normalized form.
	xn=normalizeXN(pcolumn,xn);
	final CBD_seekColumn cbd_seek=new CBD_seekColumn(xn);
	columnCallback(pcolumn,new EdbTable.ColumnCallbackListener(cbd_seek){
		public boolean callback(EdbColumn column){
		    CBD_seekColumn cbd=(CBD_seekColumn)getData();
		    if(column.getXN().equals(cbd.xn)){
			cbd.column=column;
			// Returning false after a match ends the walk.
			return false;
		    }
		    return true;
		}
	    });
	// Stays null when no column matched.
	return cbd_seek.column;
    }
    public EdbColumn seek(String xn){
	return seek(null,xn);
    }
    /** 型名がCERTIFICATEである最初のカラムを取り出します。存在しないときnullを返します。 */
    public EdbColumn getCertificateColumn(){
	// Only top-level columns are scanned; the null check covers a null column list.
	for(Iterator it=getColumnIterator();it!=null && it.hasNext();){
	    EdbColumn ci=(EdbColumn)it.next();
	    if(ci.getTypeName().equals("CERTIFICATE"))return ci;
	}
	return null;
    }

}
