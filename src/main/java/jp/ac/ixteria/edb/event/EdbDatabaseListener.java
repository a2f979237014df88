/*
 * Callback that EdbEventListeners.notifyListener calls with each event it dispatches.
 */
package jp.ac.ixteria.edb.event;

/**
 * データベースの変化を受け取るリスナ
 */
public interface EdbDatabaseListener {
	void edbDatabaseChanged(EdbDatabaseEvent ev);
}
