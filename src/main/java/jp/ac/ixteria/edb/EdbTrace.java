/*
 * Callback through which EDB reports progress, warnings, alerts and abnormal gate disconnection.
 */
package jp.ac.ixteria.edb;

/**
 * EDBの処理経過・警告・異常を受け取るリスナ (EDB.setTrace で登録する)
 */
public interface EdbTrace {
	void edbTracePrint(CharSequence s);

	void edbTraceWarningPrint(CharSequence s);

	void edbTraceAlertPrint(CharSequence s);

	/** EDBゲートとの接続が異常に切れた */
	void edbAbnormallyDisconnected(CharSequence s);
}
