/*
 * Single-method callback that is handed an EdbTableEvent describing a table change.
 */
package jp.ac.ixteria.edb.event;

/**
 * テーブルの変化を受け取るリスナ
 */
public interface EdbTableListener {
	void edbTableTupleChanged(EdbTableEvent ev);
}
