package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/** Ｅ－ＤＢタプルＳＰＩ基底クラス(picture)
 */
public class EdbPicture extends EdbTupleSpi {
    /** ＳＰＩ対応遂行番号
     */
    public static final String TUPLE_SPI_XML_XN = "picture";
    static{registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbPicture.class);}
    /** 画像タプルか確認
     *
     * @return 常にtrue
     */
    public boolean isPicture(){return true;}
    /** コンストラクタ
     * 
     * @param ec 個人データベース
     * @param r タプルのＤＯＭエレメント
     */
    public EdbPicture(EDB ec,Element r){
	// No extra state; the static block registers this class for the "picture" XN when the class is
	// loaded.
	super(ec,r);
    }
    /** コンストラクタ
     * 
     * @param ec 個人データベース
     * @param ca タプルのテーブル
     */
    public EdbPicture(EDB ec,EdbTable ca){
	// Builds the tuple from a table instead of a DOM element.
	super(ec,ca);
    }
}
