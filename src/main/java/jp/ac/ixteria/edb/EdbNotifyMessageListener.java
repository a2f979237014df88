/*
 * Callback through which EDB hands notification message strings to a registered receiver.
 */
package jp.ac.ixteria.edb;

/**
 * EDBからの通知メッセージを受け取るリスナ (EDB.setNotifyMessageListener で登録する)
 */
public interface EdbNotifyMessageListener {
	void edbNotifyMessage(String s);
}
