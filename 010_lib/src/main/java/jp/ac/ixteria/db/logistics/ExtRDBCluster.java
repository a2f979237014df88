package jp.ac.ixteria.db.logistics;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import jp.ac.ixteria.db.common.PgRDB;

/**
 * 外部RDB(PostgreSQL)への接続の集まり(Logistics.setupExtRDBCluster で作る)．
 */
public class ExtRDBCluster<T extends ExtRDB> extends PgRDB.Cluster<T> {
	public ExtRDBCluster(Function<String, T> creator, String database, int n, long timeout) {
		super(creator, database, n, timeout);
	}

	/** 空いている接続で SELECT する． */
	public List<List<String>> select(PgRDB.Fields fields, PgRDB.From from, PgRDB.Where where, PgRDB.OrderBy orderBy) throws SQLException {
		List<List<String>> rows = new ArrayList<>();
		execute(rdb -> rows.addAll(rdb.select(fields, from, where, orderBy)));
		return rows;
	}
}
