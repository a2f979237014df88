package jp.ac.ixteria.edb.ecutil;

import jp.ac.ixteria.db.common.MLText;

/**
 * EDBConnectorの共通定数/ユーティリティクラス
 * 
 */
public class ECCommon {
	/** ログイン要求エラー表示文字列 */
	public static final MLText mlt_AuthenticationRequired=new MLText("ログインが必要です．","Authentication(Login) is required.");
}
