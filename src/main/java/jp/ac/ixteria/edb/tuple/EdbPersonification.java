package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/** Ｅ－ＤＢタプルＳＰＩ基底クラス(personification)
 */
public class EdbPersonification extends EdbTupleSpi {
    /** ＳＰＩ対応遂行番号
     */
    public static final String TUPLE_SPI_XML_XN = "personification";
    static{registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbPersonification.class);}
    /** 擬人タプルか確認
     *
     * @return 常にtrue
     */
    public boolean isPersonification(){return true;}
    /** コンストラクタ
     * 
     * @param ec 個人データベース
     * @param r タプルのＤＯＭエレメント
     */
    public EdbPersonification(EDB ec,Element r) throws Exception{
	// All state lives in EdbTupleSpi; this class only registers the "personification" XN and adds
	// a CMS path.
	super(ec,r);
    }
    /** コンストラクタ
     * 
     * @param ec 個人データベース
     * @param ca タプルのテーブル
     */
    public EdbPersonification(EDB ec,EdbTable ca){
	super(ec,ca);
    }
    /** 自らのＣＭＳ上の位置を取得
     *
     * @return ＣＭＳ上の位置
     */
    public String getCMSLocation(){
	// Same path scheme as EdbPerson: XN followed by "S" and the EID.
	return "http://cms.db.example/DAV/"+getXN()+"/S"+getEID();
    }
}
