package jp.ac.ixteria.db.logistics;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.ixteria.db.common.PgRDB;

/**
 * 外部RDB(PostgreSQL)の表．外部のデータベースから取り込んだ値を，取り込んだ時(age，エポックからの
 * ミリ秒)と共に置く．age は表の行を見分ける索引(レプリカ識別子)にも使う．
 */
public class ExtRDB extends PgRDB {
	/** 取り込んだ時 */
	public static final PgRDB.Column c_age = new PgRDB.Column("age", "bigint").notNull();

	private static final PgRDB.Table t_tables = new PgRDB.Table("information_schema.tables");
	private static final PgRDB.Column c_table_name = new PgRDB.Column("table_name");

	public ExtRDB(String database) {
		super(database);
	}

	public static void printSQLError(PrintStream out, String where, SQLException ex) {
		for(SQLException e = ex; e != null; e = e.getNextException())
			out.println(where + ": " + e.getMessage() + " (SQLState: " + e.getSQLState() + ")");
	}

	/** 外部RDB から読んだ値の組の共通の親． */
	public static class CommonValues {
		public CommonValues() {
		}
	}

	/** 識別子の列．値は識別子の文字列(局所部の group 1)． */
	public static class ExtRDBColumn extends PgRDB.Column {
		private final Logistics.IdHandler handler;

		public ExtRDBColumn(String name, Logistics.IdHandler handler) {
			this(name, handler, false);
		}

		private ExtRDBColumn(String name, Logistics.IdHandler handler, boolean notNull) {
			super(name, "text", false, notNull);
			this.handler = handler;
		}

		@Override
		public ExtRDBColumn notNull() {
			return new ExtRDBColumn(getName(), handler, true);
		}

		/** 識別子の文字列．識別子にならないものはそのまま． */
		private String idText(String text) {
			String lid = handler.getLocalId(handler.createId(text), 1);
			return lid != null ? lid : text;
		}

		@Override
		public PgRDB.Value createValue(String text) {
			return super.createValue(idText(text));
		}

		public PgRDB.Value createValue(Logistics.Id<?> id) {
			return super.createValue(id.getLocalId(1));
		}

		@Override
		public PgRDB.Condition eq(String text) {
			return super.eq(idText(text));
		}

		public PgRDB.Condition eq(Logistics.Id<?> id) {
			return super.eq(id.getLocalId(1));
		}
	}

	/**
	 * 外部RDB の表．列は与えたものと c_age．削除と登録はためておき，flush(ためたものが多く
	 * なったときも)でまとめて行う．
	 */
	public static class ExtRDBTable {
		private static final int FlushSize = 256;

		private final PgRDB.Table table;
		private final List<PgRDB.Column> columns;
		private ExtRDBCluster<ExtRDB> cluster = null;
		private final List<PgRDB.Cluster.Job> l_jobs = new ArrayList<>();

		public ExtRDBTable(String name, PgRDB.Column... columns) {
			table = new PgRDB.Table(name);
			this.columns = new ArrayList<>(Arrays.asList(columns));
			this.columns.add(c_age);
		}

		public PgRDB.Table getTable() {
			return table;
		}

		/** 表を cluster に作る(renew なら作り直す)．作ったら true．既にあるか，作れなければ false． */
		public boolean create(ExtRDBCluster<ExtRDB> cluster, boolean renew) {
			this.cluster = cluster;
			boolean[] created = { false };
			try {
				cluster.execute(rdb -> {
					boolean exists = !rdb.select(new PgRDB.Fields(c_table_name), new PgRDB.From(t_tables), new PgRDB.Where(c_table_name.eq(table.getName()))).isEmpty();
					if(renew || !exists) {
						rdb.createTable(table, columns);
						created[0] = true;
					}
				});
			} catch(SQLException ex) {
				printSQLError(System.err, "ExtRDBTable.create(" + table.getName() + ")", ex);
			}
			return created[0];
		}

		/** 索引を作り，その名前を返す．作れなければ null． */
		public String createIndex(boolean unique, PgRDB.Column... cols) {
			StringBuilder name = new StringBuilder(table.getName());
			StringBuilder list = new StringBuilder();
			for(PgRDB.Column c : cols) {
				name.append('_').append(c.getName());
				list.append(list.length() > 0 ? ", " : "").append(c.getName());
			}
			String sql = "CREATE " + (unique ? "UNIQUE " : "") + "INDEX " + name + " ON " + table.getName() + " (" + list + ")";
			return ddl(sql, "createIndex") ? name.toString() : null;
		}

		public String createIndex(PgRDB.Column column, boolean unique) {
			return createIndex(unique, column);
		}

		/** 論理レプリケーションで行を見分ける索引(一意で NOT NULL の列のもの)． */
		public void setReplicaIdentity(String index) {
			if(index != null) ddl("ALTER TABLE " + table.getName() + " REPLICA IDENTITY USING INDEX " + index, "setReplicaIdentity");
		}

		private boolean ddl(String sql, String where) {
			if(cluster == null) {
				System.err.println("ExtRDBTable." + where + ": " + table.getName() + " is not created");
				return false;
			}
			try {
				cluster.execute(rdb -> rdb.execute(sql));
				return true;
			} catch(SQLException ex) {
				printSQLError(System.err, "ExtRDBTable." + where + "(" + table.getName() + ")", ex);
				return false;
			}
		}

		public synchronized void delete(PgRDB.Where where) {
			add(rdb -> rdb.delete(table, where));
		}

		/**
		 * where の行を消し，行 rows を足す．行の age は順に age，age+1，… で，同じ物の行どうしも
		 * age で見分けられる．
		 */
		public synchronized void deleteAndMultipleInsert(long age, PgRDB.Where where, List<? extends List<PgRDB.Value>> rows) {
			add(rdb -> {
				rdb.delete(table, where);
				long age1 = age;
				for(List<PgRDB.Value> row : rows) {
					List<PgRDB.Value> values = new ArrayList<>(row);
					values.add(c_age.createValue(age1++));
					rdb.insertInto(table, values);
				}
			});
		}

		private void add(PgRDB.Cluster.Job job) {
			l_jobs.add(job);
			if(l_jobs.size() >= FlushSize) flush();
		}

		/** ためた削除と登録を行う． */
		public synchronized void flush() {
			if(l_jobs.isEmpty()) return;
			List<PgRDB.Cluster.Job> jobs = new ArrayList<>(l_jobs);
			l_jobs.clear();
			if(cluster == null) {
				System.err.println("ExtRDBTable.flush: " + table.getName() + " is not created");
				return;
			}
			try {
				cluster.execute(rdb -> {
					for(PgRDB.Cluster.Job job : jobs) job.run(rdb);
				});
			} catch(SQLException ex) {
				printSQLError(System.err, "ExtRDBTable.flush(" + table.getName() + ")", ex);
			}
		}

		/** before より前に取り込んだ行を消す． */
		public synchronized void sweep(long before) {
			flush();
			if(cluster == null) return;
			try {
				cluster.execute(rdb -> rdb.delete(table, new PgRDB.Where(c_age.lessThan(before))));
			} catch(SQLException ex) {
				printSQLError(System.err, "ExtRDBTable.sweep(" + table.getName() + ")", ex);
			}
		}
	}
}
