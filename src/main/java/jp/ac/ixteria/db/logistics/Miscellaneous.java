package jp.ac.ixteria.db.logistics;

/**
 * 雑誌の，その他の外部データベースの識別子(雑誌の文書の ExtraID に書かれるもの)．
 */
public class Miscellaneous {
	/** NLM Catalog の NLM ID */
	public static final Logistics.IdHandler idHandler_NlmId
		= new Logistics.IdHandler("ncbi.nlm.nih.gov", "NlmId=%s", "^NlmId=([0-9]+[A-Z]?)$", null);
	/** 医学中央雑誌の収載誌コード */
	public static final Logistics.IdHandler idHandler_JAMAS_magazine_code
		= new Logistics.IdHandler("jamas.or.jp", "scode=%s", "^scode=([A-Z0-9]+)$", null);
	/** J-STAGE の資料コード */
	public static final Logistics.IdHandler idHandler_JSTAGE_resource_code
		= new Logistics.IdHandler("jstage.jst.go.jp", "cdjournal=%s", "^cdjournal=([A-Za-z0-9_]+)$", null);
	/** IEEE Xplore の publication number */
	public static final Logistics.IdHandler idHandler_IEEE_punumber
		= new Logistics.IdHandler("ieee.org", "punumber=%s", "^punumber=([0-9]+)$", null);
	/** CrossRef の雑誌の ISSN */
	public static final Logistics.IdHandler idHandler_CrossRef_ISSN
		= new Logistics.IdHandler("crossref.org", "ISSN=%s", "^ISSN=([0-9]{4}-[0-9]{3}[0-9X])$", null);
	/** Wiley の雑誌の DOI */
	public static final Logistics.IdHandler idHandler_Wiley_DOI
		= new Logistics.IdHandler("wiley.com", "DOI=%s", "^DOI=(10\\.[0-9]{4,9}/\\S+)$", null);
}
