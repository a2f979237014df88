import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateStandIn;

/**
 * EdbERD's load into PostgreSQL (-rdb) and its search CGI (-search), on the server that .ci/run starts.
 * EDB_RDB_URL names the database (default: the role and database "edb" that .ci/run makes); each run
 * keeps its tables in a schema of its own.
 */
class EdbERDRDBTest {
	/**
	 * The URL without currentSchema serves the statements that create, drop and query the schema
	 * by its full name.
	 */
	static final String DATABASE = System.getenv().getOrDefault("EDB_RDB_URL", "jdbc:postgresql://localhost:5432/edb?user=edb&password=edb");
	/**
	 * The process id gives each run its own schema name, so concurrent runs on one database don't
	 * collide.
	 */
	static final String SCHEMA = "erd_test_" + ProcessHandle.current().pid();
	/**
	 * currentSchema is joined with & or ?, depending on whether the URL already has a query.
	 */
	static final String URL = DATABASE + (DATABASE.contains("?") ? "&" : "?") + "currentSchema=" + SCHEMA;
	@TempDir
	static Path work;
	static File erd;

	@BeforeAll
	static void loadTheDirectoryIntoTheDatabase() throws Exception {
		// Must exist before the load, since URL points into this schema.
		sql("CREATE SCHEMA " + SCHEMA);
		EdbERDTest.work = work;
		EdbERDTest.gate = EdbGateStandIn.start(0, 0, new File("stubs/edbgate/data"), work.resolve("gate").toFile());
		erd = work.resolve("erd").toFile();
		erd.mkdir();
		// The load must exit with 0; -rdb names URL as the database to fill.
		assertEquals(0, EdbERDTest.edbERD("-rdb", URL, "-conf", "file:stubs/erd/erd.utlf", "-today", "20240601", erd.getPath()).exitValue);
	}

	@AfterAll
	static void stopGateAndDropTheSchema() throws Exception {
		// Guarded because setup may have failed before the gate started.
		if (EdbERDTest.gate != null) EdbERDTest.gate.stop();
		// CASCADE drops the tables the load made together with the schema.
		sql("DROP SCHEMA " + SCHEMA + " CASCADE");
	}

	/** The rows of a statement, a line each, their values between '|'. */
	static String sql(String sql) throws Exception {
		StringBuilder rows = new StringBuilder();
		try (Connection c = DriverManager.getConnection(DATABASE); Statement st = c.createStatement()) {
			// Statements with no result set, such as CREATE, give an empty string.
			if (st.execute(sql)) {
				ResultSet rs = st.getResultSet();
				while (rs.next()) {
					// Values are joined by '|', so a row (1, 'a') becomes '1|a'; an SQL NULL
					// prints as 'null'.
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) rows.append(i > 1 ? "|" : "").append(rs.getString(i));
					rows.append('\n');
				}
			}
		}
		return rows.toString();
	}

	/** EdbERD -search run as a CGI from dir (a shell's cd sets PWD; EdbERD reads erd-rdb.utlf from there). */
	static String search(File dir, String method, String query) throws Exception {
		ProcessBuilder pb = new ProcessBuilder().directory(dir);
		// PWD is set by hand because ProcessBuilder.directory changes the working directory but
		// not that variable.
		pb.environment().put("PWD", dir.getAbsolutePath());
		pb.environment().put("REQUEST_METHOD", method);
		if (method.equals("GET")) {
			pb.environment().put("QUERY_STRING", query);
		} else {
			// For POST the query is the request body, and CONTENT_LENGTH carries its byte length.
			File body = work.resolve("body.txt").toFile();
			Files.writeString(body.toPath(), query);
			pb.environment().put("CONTENT_LENGTH", "" + body.length());
			pb.redirectInput(body);
		}
		ProgramRun r = EdbERDTest.edbERD(pb, "-search");
		// The child's standard error becomes the failure message.
		assertEquals(0, r.exitValue, r.err);
		return r.out;
	}

	@Test
	void aSearchWhereNoDatabaseIsNamedShowsTheMaintenancePage() throws Exception {
		File dir = work.resolve("no-rdb").toFile();
		dir.mkdir();
		// A new folder has no erd-rdb.utlf, so the search has no database to use.
		String page = search(dir, "GET", "WORD=山田&LANG=ja");
		assertTrue(page.startsWith("Content-type: text/html"), page);
		assertTrue(page.contains("現在，メンテナンス中です"), page);
	}

	static String text(String page) {
		// Removes tags and &nbsp; and collapses whitespace, so checks can match visible text with
		// single spaces.
		return page.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replaceAll("\\s+", " ");
	}

	@Test
	void theLoadFillsTheTablesFromTheRecordsOfTheStandInAndNamesTheDatabaseForTheSearch() throws Exception {
		assertEquals("30001|山田 太郎|やまだ たろう|Professor|情報学|{30001,10993,10992}|person/30001/profile-ja.html\n"
			+ "30002|佐藤 花子|さとう はなこ|Associate Professor|計算機科学|{30002,10993,10992}|person/30002/profile-ja.html\n",
			sql("SELECT c_person, c_name_ja, c_name_pr, c_title_en, c_field_ja, c_scope, c_path_ja FROM " + SCHEMA + ".profile ORDER BY c_person"));
		assertEquals("30001|Database Systems|person/30001/education-en.html#eid-56001\n",
			sql("SELECT c_person, c_value_en, c_path_en FROM " + SCHEMA + ".education WHERE c_kind = 'lecture'"));
		// Exact counts per kind depend on the stub records; changing them changes these numbers.
		assertEquals("study1|2\nstudy2|2\nwork|5\n", sql("SELECT c_kind, count(*) FROM " + SCHEMA + ".research GROUP BY c_kind ORDER BY c_kind"));
		assertEquals("academicsocietyactivity|1\nph|1\nprize|1\nsa|1\nstudy1|2\n",
			sql("SELECT c_kind, count(*) FROM " + SCHEMA + ".etcetera GROUP BY c_kind ORDER BY c_kind"));
		// the Information Center has no persons and gets no row
		assertEquals("10992|サンプル学院|{10992}\n10993|理工学部|{10993,10992}\n",
			sql("SELECT c_organ, c_name_ja, c_scope FROM " + SCHEMA + ".organization ORDER BY c_organ"));
		// The load writes the search's configuration, naming exactly the URL it loaded into,
		// schema included.
		assertEquals("UTLF\t1\n/database\tstring\t" + URL + "\n",
			Files.readString(new File(erd, "erd-rdb.utlf").toPath(), StandardCharsets.UTF_8));
	}

	@Test
	void theSearchListsThePersonsThatMatchTheWordAndNoneForAWordThatMatchesNobody() throws Exception {
		String page = search(erd, "GET", "WORD=%E5%B1%B1%E7%94%B0&LANG=ja&TGT=all");	// 山田
		assertTrue(page.startsWith("Content-type: text/html; charset=utf-8\r\n\r\n<?xml"), page);
		assertTrue(page.contains("<a href=\"person/30001/profile-ja.html\">山田 太郎<br />"), page);
		String text = text(page);
		assertTrue(text.contains(" プロフィール (1) "), text);
		// both authors of the paper; the load's workers number their rows in the order they run
		assertTrue(text.matches(".* 研究活動（著書，論文等） \\(2\\) No\\. 氏名 肩書 研究活動（著書，論文等） 1 (山田 太郎|佐藤 花子) .* 2 (?!\\1)(山田 太郎|佐藤 花子) .*"), text);
		String none = search(erd, "GET", "WORD=nobody&LANG=ja");
		assertTrue(text(none).contains(" 検索結果 プロフィール (0) 検索語句にマッチする情報が見つかりませんでした． 組織名 (0) "), none);
		assertFalse(none.contains("href=\"person/"), none);
	}

	@Test
	void aPostedSearchKeepsToItsScopeTargetAndLanguage() throws Exception {
		// SCOPE holds a person's EID and limits results to that person; TGT=research leaves out
		// the profile section.
		String text = text(search(erd, "POST", "WORD=Database&LANG=en&TGT=research&OFF=0&SCOPE=30002"));
		assertTrue(text.contains(" Search (Sato, Hanako) "), text);
		assertTrue(text.contains(" Restricted inside of the Person, Sato, Hanako . "), text);
		assertTrue(text.contains(" Research Acitivity (book, paper, etc.) (1) No. Name Title Research Acitivity (book, paper, etc.) "
			+ "1 Sato, Hanako Associate Professor Taro Yamada and Hanako Sato : Design of a Researcher Database "), text);
		assertFalse(text.contains("Profile ("), text);
	}

	@Test
	void withoutItsDatabaseTheSearchShowsTheMaintenanceNotice() throws Exception {
		File moved = work.resolve("moved").toFile();
		moved.mkdir();
		// Port 1 points at a database that can't be reached, so the search must fall back to the
		// notice.
		Files.writeString(new File(moved, "erd-rdb.utlf").toPath(), "UTLF\t1\n/database\tstring\tjdbc:postgresql://localhost:1/edb\n");
		assertTrue(text(search(moved, "GET", "WORD=x&LANG=en")).contains(" Now, under maintenance. "));
	}
}
