package jp.ixdevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateStandIn;
import ixdevel.IxdevelStandIn;
import jp.ac.ixteria.db.common.JSONUtility.JSONPath;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.logistics.edb.EID;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;

/** EdbERD's Ixdevel jobs against the EDB gate stand-in (stubs/edbgate) and the Ixdevel API stand-in (stubs/ixdevel). */
class IxdevelTest {
	@TempDir
	static Path work;
	static EdbGateStandIn gate;
	static IxdevelStandIn api;
	static File repository;

	@BeforeAll
	static void startStandIns() throws Exception {
		gate = EdbGateStandIn.start(0, 0, new File("stubs/edbgate/data"), work.resolve("gate").toFile());
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		api = new IxdevelStandIn(port, Files.readAllLines(Path.of("stubs/ixdevel/researchers.jsonl")), "edb-erd", "stand-in-secret");
		api.start(port);
		// the shipped -rmap-api-config, pointed at this stand-in's port
		repository = work.resolve("repository").toFile();
		Path config = work.resolve("repository/ixdevel.jp/config=rmap-api.utlf");
		Files.createDirectories(config.getParent());
		Files.writeString(config, Files.readString(Path.of("stubs/repository/ixdevel.jp/config=rmap-api.utlf"))
			.replaceAll("http://localhost:[0-9]+", "http://localhost:" + port));
	}

	@AfterAll
	static void stopStandIns() throws Exception {
		api.stop();
		gate.stop();
	}

	/** EdbERD ends with System.exit, so it runs in its own JVM. */
	private static void edbERD(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"--add-exports", "java.base/sun.security.pkcs10=ALL-UNNAMED", "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
			"--add-exports", "java.base/sun.security.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
			"-Dedb.gate=localhost:" + gate.getPort(), "-Dedb.ca=" + gate.getCACertFile(), "-Dedb.crl=" + gate.getCRLURL(),
			"-Dedb.repository=" + repository, "EdbERD", "-conf", new File("stubs/erd/erd.utlf").toURI().toString()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (!p.waitFor(300, TimeUnit.SECONDS)) p.destroyForcibly();
		assertEquals(0, p.exitValue());
	}

	@Test
	void forIxdevelWritesTheUploadAndDownloadFilesOfEachPerson() throws Exception {
		File www = Files.createDirectory(work.resolve("www")).toFile();
		edbERD("-for-ixdevel", "-rmap-top-dir", work.resolve("rmap-export").toString(), www.getPath());
		File dir = new File(www, "person/30001/ixdevel");
		String csv = Files.readString(dir.toPath().resolve("published_papers.csv"));
		assertTrue(csv.startsWith("\ufeffpublished_papers\n\"タイトル(日本語)\",\"タイトル(英語)\""), csv);
		assertTrue(csv.contains("\"研究者情報データベースの設計\",\"Design of a Researcher Database\""), csv);
		String jsonl = Files.readString(dir.toPath().resolve("published_papers.jsonl"));
		assertTrue(jsonl.contains("\"insert\":{\"type\":\"published_papers\"}"), jsonl);
		assertTrue(jsonl.contains("{\"@id\":\"https://web.edb.example/cgi-bin/edb_browse?EID=40001\",\"label\":\"url\"}"), jsonl);
		assertTrue(jsonl.contains("\"paper_title\":{\"en\":\"Design of a Researcher Database\",\"ja\":\"研究者情報データベースの設計\"}"), jsonl);
		try (ZipFile csvZip = new ZipFile(new File(dir, "ixdevel-upload.zip")); ZipFile jsonlZip = new ZipFile(new File(dir, "ixdevel-jsonl-upload.zip"))) {
			assertNotNull(csvZip.getEntry("published_papers.csv"));
			assertNotNull(jsonlZip.getEntry("published_papers.jsonl"));
		}
		assertTrue(Files.readString(dir.toPath().resolve("ixdevel-download.xml")).contains("<edb:database"));
	}

	/** A paper's record as ErdPerson.createIxdevel_PublishedPapers puts it, with the EDB page of eid among its links. */
	private static void addPaper(Ixdevel.DataSet ds, UTLFId eid) {
		Ixdevel.Record r = ds.addRecord(Ixdevel_definition.rmap_PublishedPapers, eid, System.currentTimeMillis());
		r.putML("タイトル", new JSONPath("paper_title"), new MLText("研究者情報データベースの設計", "Design of a Researcher Database"));
		r.putURL(null, new JSONPath("see_also"), "https://web.edb.example/cgi-bin/edb_browse?EID=" + eid.getLocalId("^EID=(.*)$", 1));
	}

	/**
	 * A registration as ErdPerson.createIxdevelExports makes it (Ixdevel.DataSet, RMapAPI.registerFile, terminate), then the
	 * profile retrieval of EdbERD -rmap-api-retrieve-profiles.
	 */
	@Test
	void aRegisteredItemIsFoundAgainAndShowsInTheProfileList() throws Exception {
		RMapAPI.setTopDir(work.resolve("rmap").toFile(), true);
		RMapAPI.initialize(new UTLF(new File(repository, "ixdevel.jp/config=rmap-api.utlf")));
		Ixdevel.addPropagateUser("yamada_taro");
		UTLFId eid = EID.idHandler.createId("40001");
		Ixdevel.DataSet ds = new Ixdevel.DataSet("yamada_taro");
		ds.retrieveFromIxdevel(true);
		addPaper(ds, eid);
		File dir = Files.createDirectory(work.resolve("person")).toFile();
		ds.writeToFiles(dir, true);
		RMapAPI.terminate(() -> false);
		String log = Files.readString(dir.toPath().resolve("rmap-request.log"), StandardCharsets.UTF_8);
		assertTrue(log.contains("POST /_bulk published_papers-propagate.jsonl"), log);
		assertTrue(log.contains("\"result\":\"inserted\""), log);

		// registered now: the next registration updates that item
		Ixdevel.DataSet ds2 = new Ixdevel.DataSet("yamada_taro");
		ds2.retrieveFromIxdevel(true);
		assertEquals("published_papers", ds2.researcher.getAchievementType(eid));
		addPaper(ds2, eid);
		String json = ds2.m_tables.get(Ixdevel_definition.rmap_PublishedPapers.name).createJson("yamada_taro", ds2.researcher, false, false, "", null).toString();
		assertTrue(json.contains("\"insert\":{\"type\":\"published_papers\",\"id\":\"" + ds2.researcher.getAchievement(eid).getId() + "\"}"), json);
		assertTrue(json.contains("\"mode\":\"merge\""), json);

		File rmap = work.resolve("rmap-profiles").toFile();
		edbERD("-rmap-api-config", "config=rmap-api/ixdevel.jp", "-rmap-top-dir", rmap.getPath(), "-rmap-api-retrieve-profiles", work.toString());
		String profiles = Files.readString(rmap.toPath().resolve("rmap-profiles.csv"));
		String today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
		assertTrue(profiles.contains(",yamada_taro,30001,,山田 太郎,Taro Yamada,サンプル大学,理工学研究部,https://ixdevel.jp/yamada_taro," + today), profiles);
		assertTrue(profiles.contains(",sato_hanako,30002,,佐藤 花子,Hanako Sato,サンプル大学,理工学研究部,https://ixdevel.jp/sato_hanako,2023-10-01T00:00:00Z,23456789,"), profiles);
		assertTrue(profiles.contains(",suzuki_jiro,"), profiles);
	}
}
