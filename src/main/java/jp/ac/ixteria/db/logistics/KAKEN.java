package jp.ac.ixteria.db.logistics;

/**
 * KAKEN(科学研究費助成事業データベース)．
 */
public class KAKEN {
	/**
	 * 研究者番号の研究者の研究課題(grantAwards の XML をリポジトリが UTLF にしたもの，
	 * kaken.GrantAward.parse で読む)．
	 */
	public static final Logistics.DefaultUTLFHandler idHandler_API_GrantAwards_XML
		= new Logistics.DefaultUTLFHandler("KAKEN.nii.ac.jp", "grantAwards/RID=%s", "^grantAwards/RID=([0-9]{8})$", null);
}
