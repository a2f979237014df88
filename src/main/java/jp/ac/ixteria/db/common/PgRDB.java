/*
 * Builds and runs PostgreSQL statements over one JDBC connection from small parts. Table, Column,
 * Condition/Where, Fields, From and OrderBy render SQL text. Every value travels separately as a
 * (Column, value) pair, which bind sets as a ? parameter in order of appearance. select returns
 * rows as strings. Cluster keeps n instances and hands a free one to each job through a blocking
 * queue, taking it back afterwards. open must succeed before any statement, since statements use
 * the connection directly.
 */
package jp.ac.ixteria.db.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * PostgreSQL のデータベースへの接続と SQL の組み立て．
 * database は JDBC の URL か，手元の PostgreSQL のデータベース名．
 * 値はすべて SQL の引数(?)として渡す．
 */
public class PgRDB {
	final String url;
	private Connection connection = null;

	public PgRDB(String database) {
		// A bare name such as mydb becomes jdbc:postgresql:mydb, which the PostgreSQL driver
		// resolves against a server on the local host.
		url = database.startsWith("jdbc:") ? database : "jdbc:postgresql:" + database;
	}

	/** 接続する．できなければ isAvailable() が false のまま． */
	public void open() {
		try {
			connection = DriverManager.getConnection(url);
		} catch(SQLException ex) {
			System.err.println("PgRDB.open: " + ex);
			// Left null on failure so that isAvailable reports it; no exception reaches the
			// caller.
			connection = null;
		}
	}

	public boolean isAvailable() {
		return connection != null;
	}

	public void close() {
		if(connection == null) return;
		try {
			connection.close();
		} catch(SQLException ex) {
			System.err.println("PgRDB.close: " + ex);
		}
		// Cleared even when close fails, so a later open starts afresh.
		connection = null;
	}

	/**
	 * params holds {Column, value} pairs in the order their ? marks were appended; n follows that
	 * order from 1, so SQL text and params must always be built together.
	 */
	private void bind(PreparedStatement ps, List<Object[]> params) throws SQLException {
		int n = 1;
		for(Object[] p : params) {
			Column c = (Column)p[0];
			Object v = p[1];
			// Order of the tests matters: arrays go first and use the column's type as element
			// type, boxed Integer and Long bind as numbers, and null binds as untyped NULL. Only
			// the remaining values reach the type test, where an integer column parses the text,
			// e.g. "42" binds 42 and "x" throws NumberFormatException.
			if(v instanceof Object[])
				ps.setArray(n++, connection.createArrayOf(c.type, (Object[])v));
			else if(v instanceof Integer)
				ps.setInt(n++, (Integer)v);
			else if(v instanceof Long)
				ps.setLong(n++, (Long)v);
			else if(v == null)
				ps.setNull(n++, java.sql.Types.NULL);
			else if(c.type.equals("integer"))
				ps.setInt(n++, Integer.parseInt(v.toString()));
			else
				ps.setString(n++, v.toString());
		}
	}

	/** 行ごとに，fields の順の値の並びを返す． */
	public List<List<String>> select(Fields fields, From from, Where where) throws SQLException {
		return select(fields, from, where, null);
	}

	public List<List<String>> select(Fields fields, From from, Where where, OrderBy orderBy) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT ").append(fields.sql).append(" FROM ").append(from.table.name);
		List<Object[]> params = new ArrayList<>();
		// An empty Where adds no clause at all, so every row is selected.
		if(where != null && !where.terms.isEmpty()) {
			sql.append(" WHERE ");
			where.append(sql, params);
		}
		if(orderBy != null && orderBy.sql.length() > 0) sql.append(" ORDER BY ").append(orderBy.sql);
		List<List<String>> rows = new ArrayList<>();
		try(PreparedStatement ps = connection.prepareStatement(sql.toString())) {
			bind(ps, params);
			try(ResultSet rs = ps.executeQuery()) {
				// Every column is read with getString, so numbers and arrays arrive in their text
				// form and SQL NULL as null.
				int n = rs.getMetaData().getColumnCount();
				while(rs.next()) {
					List<String> row = new ArrayList<>(n);
					for(int i = 1; i <= n; i++) row.add(rs.getString(i));
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/** 各行の最初の値の並びを返す． */
	public List<String> select1(Fields fields, From from, Where where, OrderBy orderBy) throws SQLException {
		List<String> list = new ArrayList<>();
		// Keeps only the first field of each row, preserving the ORDER BY order.
		for(List<String> row : select(fields, from, where, orderBy)) list.add(row.get(0));
		return list;
	}

	public void createTable(Table table, List<Column> columns) throws SQLException {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.name).append(" (");
		String sep = "";
		for(Column c : columns) {
			// e.g. Column("ids","integer",true).notNull() renders as "ids integer[] NOT NULL".
			sql.append(sep).append(c.name).append(' ').append(c.type);
			if(c.array) sql.append("[]");
			if(c.notNull) sql.append(" NOT NULL");
			sep = ", ";
		}
		sql.append(')');
		try(Statement st = connection.createStatement()) {
			// An existing table of the same name is dropped first, rows included, so the new table
			// starts empty.
			st.executeUpdate("DROP TABLE IF EXISTS " + table.name);
			st.executeUpdate(sql.toString());
		}
	}

	void createIndex(Table table, Column column, boolean unique) throws SQLException {
		try(Statement st = connection.createStatement()) {
			// The index is named table_column, e.g. books_isbn, so a second index on the same
			// column is rejected as a duplicate name.
			st.executeUpdate("CREATE " + (unique ? "UNIQUE " : "") + "INDEX " + table.name + "_" + column.name
				+ " ON " + table.name + " (" + column.name + ")");
		}
	}

	public void insertInto(Table table, List<Value> values) throws SQLException {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table.name).append(" (");
		StringBuilder marks = new StringBuilder();
		List<Object[]> params = new ArrayList<>();
		String sep = "";
		for(Value v : values) {
			sql.append(sep).append(v.column.name);
			marks.append(sep).append('?');
			// Column names, ? marks and params are appended in step, so the nth ? binds the nth
			// value.
			params.add(new Object[]{ v.column, v.value });
			sep = ", ";
		}
		sql.append(") VALUES (").append(marks).append(')');
		try(PreparedStatement ps = connection.prepareStatement(sql.toString())) {
			bind(ps, params);
			ps.executeUpdate();
		}
	}

	/** where の行を消し，消した行の数を返す． */
	public int delete(Table table, Where where) throws SQLException {
		// An empty Where renders as TRUE here, so it deletes every row.
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(table.name).append(" WHERE ");
		List<Object[]> params = new ArrayList<>();
		where.append(sql, params);
		try(PreparedStatement ps = connection.prepareStatement(sql.toString())) {
			bind(ps, params);
			return ps.executeUpdate();
		}
	}

	/** 値を持たない SQL(索引や表の定義)を行う． */
	public void execute(String sql) throws SQLException {
		try(Statement st = connection.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	/**
	 * 同じデータベースへの n 本の接続．表の作成と登録は空いている接続で行う．
	 * 接続が timeout ミリ秒の間空かなければ SQLException．
	 */
	public static <T extends PgRDB> Cluster<T> createCluster(Function<String, T> creator, String database, int n, long timeout) {
		return new Cluster<>(creator, database, n, timeout);
	}

	public static class Cluster<T extends PgRDB> {
		private final List<T> all = new ArrayList<>();
		private final BlockingQueue<T> free;
		private final long timeout;

		protected Cluster(Function<String, T> creator, String database, int n, long timeout) {
			// Instances are only created here; start opens them.
			for(int i = 0; i < n; i++) all.add(creator.apply(database));
			// Capacity is at least 1, so n of 0 still constructs, but such a cluster has nothing
			// to lend and execute then times out.
			free = new ArrayBlockingQueue<>(Math.max(1, n));
			this.timeout = timeout;
		}

		public void start() throws SQLException {
			for(T rdb : all) {
				rdb.open();
				// Stops at the first failed open; instances opened before it stay open and already
				// sit in free.
				if(!rdb.isAvailable()) throw new SQLException("PgRDB.Cluster: cannot connect to " + rdb.url);
				free.add(rdb);
			}
		}

		public void terminate() {
			free.clear();
			for(T rdb : all) rdb.close();
		}

		public interface Job {
			void run(PgRDB rdb) throws SQLException;
		}

		public void execute(Job job) throws SQLException {
			T rdb;
			try {
				// Waits up to timeout milliseconds; poll returns null on timeout, which becomes
				// the SQLException below.
				rdb = free.poll(timeout, TimeUnit.MILLISECONDS);
			} catch(InterruptedException ex) {
				// Restores the interrupt flag so callers further up can still see it.
				Thread.currentThread().interrupt();
				throw new SQLException(ex);
			}
			if(rdb == null) throw new SQLException("PgRDB.Cluster: no free connection");
			try {
				job.run(rdb);
			} finally {
				// Returned in finally so a failing job never removes its connection from the pool.
				free.add(rdb);
			}
		}

		public void createTable(Table table, List<Column> columns) throws SQLException {
			// Each wrapper borrows one connection per call, so calls from several threads run in
			// parallel, up to n at once.
			execute(rdb -> rdb.createTable(table, columns));
		}

		public void createIndex(Table table, Column column, boolean unique) throws SQLException {
			execute(rdb -> rdb.createIndex(table, column, unique));
		}

		public void insertInto(Table table, List<Value> values) throws SQLException {
			execute(rdb -> rdb.insertInto(table, values));
		}
	}

	//--------------------------------------------------------------------
	//	SQL の部品
	//--------------------------------------------------------------------
	public static class Table {
		final String name;

		public Table(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/** 列．type は PostgreSQL の型(既定は text)，array なら type の配列． */
	public static class Column {
		final String name;
		final String type;
		final boolean array;
		final boolean notNull;

		public Column(String name) {
			this(name, "text", false);
		}

		public Column(String name, String type) {
			this(name, type, false);
		}

		public Column(String name, String type, boolean array) {
			this(name, type, array, false);
		}

		protected Column(String name, String type, boolean array, boolean notNull) {
			this.name = name;
			this.type = type;
			this.array = array;
			this.notNull = notNull;
		}

		/** NOT NULL の制約の付いた同じ列 */
		public Column notNull() {
			// Returns a new Column instead of changing this one, so shared column objects stay
			// unconstrained.
			return new Column(name, type, array, true);
		}

		public Value createValue(String value) {
			return new Value(this, value);
		}

		public Value createValue(int value) {
			return new Value(this, value);
		}

		public Value createValue(long value) {
			return new Value(this, value);
		}

		public String getName() {
			return name;
		}

		public Value createValue(String[] values) {
			// Integer columns get boxed Integers so bind passes numbers to createArrayOf; e.g.
			// {"1","2"} becomes Integer[]{1,2}. A non-numeric entry throws NumberFormatException
			// here.
			if(type.equals("integer")) {
				Integer[] a = new Integer[values.length];
				for(int i = 0; i < a.length; i++) a[i] = Integer.valueOf(values[i]);
				return new Value(this, a);
			}
			return new Value(this, values);
		}

		public Condition eq(String value) {
			return new Condition(name + " = ?", this, value);
		}

		public Condition lessThan(long value) {
			return new Condition(name + " < ?", this, value);
		}

		/** 大文字小文字を区別せず value をそのまま含む */
		public Condition matchesIgnoreCase(String value) {
			// position() > 0 tests for a plain substring, so % and _ in value carry no meaning as
			// they would in LIKE; e.g. "Ab" matches "xaby".
			return new Condition("position(lower(?) in lower(" + name + ")) > 0", this, value);
		}

		/** 配列の列が values のどれかを含む */
		public Condition overlaps(int[] values) {
			Integer[] a = Arrays.stream(values).boxed().toArray(Integer[]::new);
			// && is PostgreSQL's array overlap operator; the boxed Integer[] reaches bind as an
			// array bound with this column's type.
			return new Condition(name + " && ?", this, a);
		}
	}

	public static class Value {
		final Column column;
		final Object value;

		Value(Column column, Object value) {
			this.column = column;
			this.value = value;
		}
	}

	public enum Logic {
		AND, OR
	}

	/** 条件．列の比較か，条件を logic でつないだもの． */
	public static class Condition {
		final Logic logic;
		final List<Condition> terms = new ArrayList<>();
		private final String sql;
		private final Column column;
		private final Object value;

		public Condition(Logic logic) {
			this.logic = logic;
			this.sql = null;
			this.column = null;
			this.value = null;
		}

		Condition(String sql, Column column, Object value) {
			this.logic = null;
			this.sql = sql;
			this.column = column;
			this.value = value;
		}

		public void append(Condition c) {
			terms.add(c);
		}

		void append(StringBuilder sb, List<Object[]> params) {
			if(sql != null) {
				sb.append(sql);
				params.add(new Object[]{ column, value });
				return;
			}
			if(terms.isEmpty()) {
				// An empty group renders as its identity: FALSE for OR, TRUE for AND.
				sb.append(logic == Logic.OR ? "FALSE" : "TRUE");
				return;
			}
			// Groups are parenthesized so nesting keeps precedence; e.g. Where(a.eq("x"), an OR
			// group of b.eq("1") and b.eq("2")) renders (a = ? AND (b = ? OR b = ?)) with params
			// x, 1, 2.
			sb.append('(');
			String sep = "";
			for(Condition c : terms) {
				sb.append(sep);
				c.append(sb, params);
				sep = " " + logic + " ";
			}
			sb.append(')');
		}
	}

	/** WHERE 句．条件はすべて AND でつなぐ． */
	public static class Where extends Condition {
		public Where(Condition... conditions) {
			super(Logic.AND);
			for(Condition c : conditions) append(c);
		}
	}

	public static class Fields {
		final String sql;

		public Fields(Column... columns) {
			StringBuilder sb = new StringBuilder();
			// Names are joined with ", " in the given order, which is also the order of each
			// returned row's values.
			for(Column c : columns) sb.append(sb.length() > 0 ? ", " : "").append(c.name);
			sql = sb.toString();
		}
	}

	public static class From {
		final Table table;

		public From(Table table) {
			this.table = table;
		}
	}

	public static class OrderBy {
		private final StringBuilder sql = new StringBuilder();

		public OrderBy(Column... columns) {
			for(Column c : columns) append(c, true);
		}

		/** ascending が false なら降順 */
		public void append(Column column, boolean ascending) {
			// Columns are appended in call order, so the first one is the primary sort key.
			sql.append(sql.length() > 0 ? ", " : "").append(column.name).append(ascending ? " ASC" : " DESC");
		}
	}
}
