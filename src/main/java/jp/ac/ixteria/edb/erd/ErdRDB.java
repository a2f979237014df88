/*
 * A PgRDB subclass that only passes the database name to its parent constructor.
 */
package jp.ac.ixteria.edb.erd;

import jp.ac.ixteria.db.common.PgRDB;

public class ErdRDB extends PgRDB {
	public ErdRDB(String db) {
		super(db);
	}
}
