package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * inethost 実体タプル
 */
public class EdbInethost extends EdbTupleSpi {
    /** 実体スキーマ XML記述要素名 */
    public static final String TUPLE_SPI_XML_XN = "inethost";

    /** 最大キャプション再帰レベル */
    static final int MAX_CAP_RECURSE = 10;

    /** 実体スキーマ登録処理 */
    static {
	registerTupleSpiModule(EdbInethost.TUPLE_SPI_XML_XN, EdbInethost.tupleClass != null ? EdbInethost.tupleClass : (EdbInethost.tupleClass = EdbInethost.classForName("jp.ac.ixteria.edb.tuple.EdbInethost")));
    }

    /**
     * コンストラクタ (データベースオブジェクト指定)
     * @param ec データベースオブジェクト
     * @param root XMLエレメント
     */
    public EdbInethost(EDB ec, Element root)
    {
	super(ec,root);
    }
        
    /**
     * コンストラクタ (実表オブジェクト指定)
     * @param ec データベースオブジェクト
     * @param tbl 実表オブジェクト
     */
    public EdbInethost(EDB ec,EdbTable tbl)
    {
	super(ec,tbl);
    }

    /**
     * FQDN文字列の取得
     * @return インターネットFQDN文字列
     */
    public String getFQDN()
    {
	// Unlike EdbInetdomain, this does not call mapping() first; getCaption() is left to load the
	// tuple.
	return getCaption().getMain();
    }

    /**
     * FQDN文字列の取得
     * @return インターネットFQDN文字列
     */
    public String getInetFQDN()
    {
	return getCaption().getMain();
    }

    /**
     * ホスト名の取得
     * @return ドメイン下インターネットホスト名
     */
    public String getInetName()
    {
	mapping();
	return getPrimaryText("@.name");
    }

    /**
     * ドメインコードの取得
     * @return domainコード
     */
    public int getDomain()
    {
	mapping();
	// The first present datum of @.domain wins. 0 comes back when none is present.
	for (EdbDatum datum=EdbTC.getFirstDatum(seek("@.domain"));datum != null;datum=datum.next()) {
	    if (datum.atPresent()) return datum.getEID();
	}
	return 0;
    }

    /**
     * キャプション索引の取得
     * @param mode キャプション付加情報
     * @param lis 不在列読み込み待機用リスナー
     * @param recurse 再帰レベル
     * @return キャプション文字列の索引
     */
    public EdbCaption getCaption(int mode,EdbPhantomListener lis,final int recurse)
    {
	EdbCaption cap = new EdbCaption(mode);
	if (recurse <= 0) return cap;
	int meid = getMapto();
	// Mappingが必要な場合には、Mappingを行う
	if (EDB.EIDisValid(meid)){
	    mapping(lis);
	    if (!isMapped()){
		cap.concatenate("(loading...)");
		cap.setComplete(false);
		return cap;
	    }
	}
	EdbCaption pcap = new EdbCaption();
	if ((mode & 2) == 0 && getTable().isHierarchical()){
	    final int parent = getHierarchyParent();
	    // The parent is captioned with recurse-1, so the depth limit holds across mixed host and
	    // domain chains.
	    if (EDB.EIDisValid(parent) && !getEDB().captionIsOmitted(parent)) pcap = getEDB().getCaption(parent,mode | 8,lis,recurse-1);
	}
	for (EdbTC tc=getFirstTC();tc != null;tc=tc.next()){
	    int m = mode;
	    if (getTable().isHierarchical()){
		if (tc.getColumn().isHierarchyparent() && (mode & 2) == 0) continue;
		// Bit 8 is added only for case 1 columns below, so case 2 sub-captions are built without
		// it.
		m &= ~2;
	    }
	    switch (tc.getColumn().captionMode()){
	    case 1:
		// Name parts are joined with "." in column order, before the parent caption is appended.
		cap.concatenate(".",tc.getCaption(m | 8,lis));
		break;
	    case 2:
		if ((mode & 1) != 0) cap.concatenateSub("/",tc.getCaption(m & (~3),lis));
		break;
	    }
	}
	cap.concatenate(".",pcap);
	cap.mainToLowerCase();
	return cap;
    }

    /**
     * キャプション文字列の取得
     * @param mode キャプション付加情報
     * @param lis 不在列読み込み待機用リスナー
     * @param recurse 再帰レベル
     * @return キャプション文字列
     */
    private String makeCaption(int mode,EdbPhantomListener lis,final int recurse)
    {
	mode |= 8;
	EdbCaption cap = getCaption(mode,lis,recurse);
	return cap.getMain();
    }

    /**
     * キャプション文字列の取得
     * @param mode キャプション付加情報
     * @param lis 不在列読み込み待機用リスナー
     * @return キャプション文字列
     */
    public String makeCaption(int mode,EdbPhantomListener lis)
    {
	return makeCaption(mode,lis,MAX_CAP_RECURSE);
    }

    /**
     * キャプション文字列の取得
     * @param lis 不在列読み込み待機用リスナー
     * @return キャプション文字列
     */
    public String makeCaption(EdbPhantomListener lis)
    {
	return makeCaption(0,lis,MAX_CAP_RECURSE);
    }

    /**
     * キャプション文字列の取得
     * @param mode キャプション付加情報
     * @return キャプション文字列
     */
    public String makeCaption(int mode)
    {
	return makeCaption(mode,null,MAX_CAP_RECURSE);
    }
    
    /**
     * キャプション文字列の取得
     * @return キャプション文字列
     */
    public String makeCaption()
    {
	return makeCaption(0,null,MAX_CAP_RECURSE);
    }

    static Class tupleClass;

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch(ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

}
