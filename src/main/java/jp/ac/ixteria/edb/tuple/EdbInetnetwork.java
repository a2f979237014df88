/*
 * Reads the "@.address" text as a CIDR string and splits it at the first slash into the network
 * address and the prefix length. Both getters read the text again on each call.
 */
package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * inetnetwork 実体タプル
 */
public class EdbInetnetwork extends EdbTupleSpi {
    /** 実体スキーマ XML記述要素名 */
    public static final String TUPLE_SPI_XML_XN = "inetnetwork";

    /** 実体スキーマ登録処理 */
    static {
        registerTupleSpiModule(EdbInetnetwork.TUPLE_SPI_XML_XN, EdbInetnetwork.tupleClass != null ? EdbInetnetwork.tupleClass : (EdbInetnetwork.tupleClass = EdbInetnetwork.classForName("jp.ac.ixteria.edb.tuple.EdbInetnetwork")));
    }

    /**
     * コンストラクタ (データベースオブジェクト指定)
     * @param ec データベースオブジェクト
     * @param root XMLエレメント
     */
    public EdbInetnetwork(EDB ec, Element root) throws Exception
    {
	super(ec,root);
    }
        
    /**
     * コンストラクタ (実表オブジェクト指定)
     * @param ec データベースオブジェクト
     * @param tbl 実表オブジェクト
     */
    public EdbInetnetwork(EDB ec,EdbTable tbl)
    {
	super(ec,tbl);
    }

    /**
     * アドレス取得
     * @return ネットワークアドレス
     */
    public String getAddress()
    {
	final String cidr = getPrimaryText("@.address");
	final int idx = cidr.indexOf("/");
	// Text without a slash gives an empty address here and a mask of 0 in getMask.
	if (idx < 0) return "";
	return cidr.substring(0,idx);
    }

    /**
     * マスク取得
     * @return mask
     */
    public int getMask()
    {
	final String cidr = getPrimaryText("@.address");
	final int idx = cidr.indexOf("/");
	if (idx < 0) return 0;
	final String mask = cidr.substring(idx+1);
	return EdbText.atoi(mask);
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
