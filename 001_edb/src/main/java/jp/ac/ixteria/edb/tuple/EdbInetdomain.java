package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * inetdomain 実体タプル
 */
public class EdbInetdomain extends EdbTupleSpi {
    /** 実体スキーマ XML記述要素名 */
    public static final String TUPLE_SPI_XML_XN = "inetdomain";

    /** 最大キャプション再帰レベル */
    static final int MAX_CAP_RECURSE = 10;

    /** 実体スキーマ登録処理 */
    static {
	// Caches the Class in tupleClass so the lookup by name runs only once, then registers this
	// class under the "inethost"-style element name "inetdomain".
	registerTupleSpiModule(EdbInetdomain.TUPLE_SPI_XML_XN, EdbInetdomain.tupleClass != null ? EdbInetdomain.tupleClass : (EdbInetdomain.tupleClass = EdbInetdomain.classForName("jp.ac.ixteria.edb.tuple.EdbInetdomain")));
    }

    /**
     * コンストラクタ (データベースオブジェクト指定)
     * @param ec データベースオブジェクト
     * @param root XMLエレメント
     */
    public EdbInetdomain(EDB ec, Element root)
    {
	super(ec,root);
    }
        
    /**
     * コンストラクタ (実表オブジェクト指定)
     * @param ec データベースオブジェクト
     * @param tbl 実表オブジェクト
     */
    public EdbInetdomain(EDB ec,EdbTable tbl)
    {
	super(ec,tbl);
    }

    /**
     * FQDN文字列の取得
     * @return インターネットFQDN文字列
     */
    public String getInetFQDN()
    {
	// The tuple may be a phantom that has not been loaded yet, so mapping() runs before the
	// caption is read.
	mapping();
	return getCaption().getMain();
    }

    /**
     * 名前の取得
     * @return ドメインの名前
     */
    public String getInetName()
    {
	mapping();
	return getPrimaryText("@.name");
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
	// Recursion guard: at zero an empty caption comes back, which bounds the climb through parent
	// domains to MAX_CAP_RECURSE levels.
	if (recurse <= 0) return cap;
	int meid = getMapto();
	if (EDB.EIDisValid(meid)){
	    // Only tuples with a valid mapto EID need loading; while loading is pending the caption is
	    // marked incomplete and holds "(loading...)".
	    mapping(lis);
	    if (!isMapped()){
		cap.concatenate("(loading...)");
		cap.setComplete(false);
		return cap;
	    }
	}
	EdbCaption pcap = new EdbCaption();
	// Bit 2 of mode suppresses the parent part. The parent caption is built with one less recurse
	// level, so a chain of eleven domains stops after ten.
	if ((mode & 2) == 0 && getTable().isHierarchical()){
	    final int parent = getHierarchyParent();
	    if (EDB.EIDisValid(parent) && !getEDB().captionIsOmitted(parent)) pcap = getEDB().getCaption(parent,mode | 8,lis,recurse-1);
	}
	for (EdbTC tc=getFirstTC();tc != null;tc=tc.next()){
	    int m = mode;
	    if (getTable().isHierarchical()){
		// In a hierarchical table the parent column is skipped unless bit 2 is set, because the
		// parent is already appended as pcap at the end.
		if (tc.getColumn().isHierarchyparent() && (mode & 2) == 0) continue;
		m &= ~2;
		m |= 8;
	    }
	    switch (tc.getColumn().captionMode()){
	    case 1:
		cap.concatenate(".",tc.getCaption(m,lis));
		break;
	    case 2:
		if ((mode & 1) != 0) cap.concatenateSub("/",tc.getCaption(m & (~3),lis));
		break;
	    }
	}
	cap.concatenate(".",pcap);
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
	// Bit 8 is always forced on here, so every makeCaption overload asks for that variant.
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
            // Turns a missing class into an Error, which fails class initialization instead of
            // forcing callers to catch a checked exception.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

}
