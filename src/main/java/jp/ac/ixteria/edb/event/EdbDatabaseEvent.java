package jp.ac.ixteria.edb.event;

/**
 * データベースの変化を知らせるイベント
 */
public class EdbDatabaseEvent {
}
