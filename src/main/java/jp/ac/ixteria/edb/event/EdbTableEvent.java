/*
 * Table-change event whose constructor only stores its three arguments in final fields, so
 * receivers cannot change it.
 */
package jp.ac.ixteria.edb.event;

import jp.ac.ixteria.edb.EdbTable;

/**
 * テーブルのタプルが変化したことを知らせるイベント
 */
public class EdbTableEvent extends EdbDatabaseEvent {
	/** 変化したテーブル */
	public final EdbTable table;
	/** 変化したタプルのEID (0 はテーブル全体) */
	public final int eid;
	/** 変化を検出したエイジ */
	public final int age;

	public EdbTableEvent(EdbTable table, int eid, int age) {
		this.table = table;
		this.eid = eid;
		this.age = age;
	}
}
