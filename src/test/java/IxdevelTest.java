/*
 * Runs the EdbERD program in its own JVM against a local EDB gate, a copied UTLF repository and a
 * local HTTP API server loaded from researchers.jsonl, then checks the files each job writes and
 * the items the API server holds afterwards. startStandIns sets up the shared static state once:
 * the key files, the API port, and a repository copy whose rmap-api config is rewritten to that
 * port. Each test passes its arguments through edbERD and reads the server back through ask and
 * items. All tests share one API server, so items one test inserts or registers are visible to the
 * others.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateStandIn;
import ixdevel.IxdevelStandIn;

/**
 * EdbERD's three Ixdevel jobs, run as the README runs them, against the EDB gate stand-in, a copy of
 * the UTLF repository stand-in and the Ixdevel API stand-in (stubs/ixdevel).
 */
class IxdevelTest {
	@TempDir
	static Path work;
	static EdbGateStandIn gate;
	static IxdevelStandIn api;
	/**
	 * Picked before the server starts because both the server constructor and the repository
	 * config need the same port.
	 */
	static int apiPort;
	static File repository, p12, pass;

	@BeforeAll
	static void startStandIns() throws Exception {
		gate = EdbGateStandIn.start(0, 0, new File("stubs/edbgate/data"), work.resolve("gate").toFile());
		File[] key = EdbERDRepositoryTest.key(gate, work);
		p12 = key[0];
		pass = key[1];
		// Binding port 0 makes the OS choose a free port; the socket is closed at once so that
		// api.start can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			apiPort = s.getLocalPort();
		}
		// The last two arguments are the user and password that ask sends as Basic authorization.
		api = new IxdevelStandIn(apiPort, Files.readAllLines(Path.of("stubs/ixdevel/researchers.jsonl")), "edb-erd", "stand-in-secret");
		api.start(apiPort);
		// the repository stand-in, its -rmap-api-config pointed at this stand-in's port
		repository = work.resolve("repository").toFile();
		Path from = Path.of("stubs/repository");
		// Files.walk yields each directory before its contents, starting with the root
		// (relativized to ""), so every directory is created before the files are copied into it.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>)files::iterator) Files.copy(f, repository.toPath().resolve(from.relativize(f).toString()));
		}
		Path config = repository.toPath().resolve("ixdevel.jp/config=rmap-api.utlf");
		Files.writeString(config, Files.readString(config).replaceAll("http://localhost:[0-9]+", "http://localhost:" + apiPort));
	}

	@AfterAll
	static void stopStandIns() throws Exception {
		api.stop();
		gate.stop();
	}

	/**
	 * mkdir creates one level only; work already exists, so this is enough, and an existing
	 * directory is returned as is.
	 */
	static File directory(String name) {
		File dir = work.resolve(name).toFile();
		dir.mkdir();
		return dir;
	}

	/**
	 * Fails on a non-zero exit, with stderr as the message, so a failed run is reported here and
	 * not later as a missing file.
	 */
	static ProgramRun edbERD(String... args) throws Exception {
		ProgramRun r = EdbERDRepositoryTest.edbERD(gate, repository.getPath(), args);
		assertEquals(0, r.exitValue, r.err);
		return r;
	}

	/** What the Ixdevel stand-in answers to GET path (with scope=complete), or to POST path with the body */
	static JsonObject ask(String path, String... body) throws Exception {
		// A GET gets "?scope=complete" appended and must return 200; a POST sends only body[0] and
		// must return 202.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + apiPort + path + (body.length == 0 ? "?scope=complete" : "")))
			.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("edb-erd:stand-in-secret".getBytes(StandardCharsets.UTF_8)));
		if (body.length > 0) request.POST(HttpRequest.BodyPublishers.ofString(body[0]));
		HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(body.length == 0 ? 200 : 202, response.statusCode(), response.body());
		// The response body must be a JSON object, or readObject throws.
		try (JsonReader rd = Json.createReader(new StringReader(response.body()))) {
			return rd.readObject();
		}
	}

	static JsonArray items(String user, String type) throws Exception {
		return ask("/" + user + "/" + type).getJsonArray("items");
	}

	@Test
	void theExportWritesTheUploadAndDownloadFilesOfEachPerson() throws Exception {
		// a paper that Ixdevel holds and the EDB lacks
		String bulk = ask("/_bulk", "{\"insert\":{\"type\":\"published_papers\"},\"user_id\":\"yamada_taro\",\"mode\":\"force\","
			+ "\"item\":{\"paper_title\":{\"en\":\"A Paper Only In Ixdevel\"},\"publication_date\":\"2023-04\",\"referee\":true}}").getString("@id");
		while (!ask(bulk.substring(bulk.indexOf("/_bulk"))).getString("status").equals("finished")) Thread.sleep(100);
		File erd = directory("erd-export");
		edbERD("-pkcs12", p12.getPath(), "-pass", pass.getPath(), "-use-repository", "-for-ixdevel",
			"-rmap-api-config", "config=rmap-api/ixdevel.jp", "-rmap-top-dir", work.resolve("rmap-export").toString(), erd.getPath());
		Path dir = erd.toPath().resolve("person/30001/ixdevel");
		String csv = Files.readString(dir.resolve("published_papers.csv"));
		// The CSV starts with a byte order mark, then a line with the item type, then the quoted
		// headers.
		assertTrue(csv.startsWith("\ufeffpublished_papers\n\"タイトル(日本語)\",\"タイトル(英語)\""), csv);
		assertTrue(csv.contains("\"研究者情報データベースの設計\",\"Design of a Researcher Database\""), csv);
		String jsonl = Files.readString(dir.resolve("published_papers.jsonl"));
		assertTrue(jsonl.contains("\"insert\":{\"type\":\"published_papers\"}"), jsonl);
		// Each exported paper carries a url-labelled link back to its EDB record, here EID 40001.
		assertTrue(jsonl.contains("{\"@id\":\"https://web.edb.example/cgi-bin/edb_browse?EID=40001\",\"label\":\"url\"}"), jsonl);
		assertTrue(jsonl.contains("\"paper_title\":{\"en\":\"Design of a Researcher Database\",\"ja\":\"研究者情報データベースの設計\"}"), jsonl);
		// the KAKEN award of the repository, its direct cost under the schema's key
		String projects = Files.readString(dir.resolve("research_projects.jsonl"));
		assertTrue(projects.contains("\"ja\":\"研究者情報データベースの分散更新方式\""), projects);
		assertTrue(projects.contains("\"direct_cost\":"), projects);
		// The research project must use the key direct_cost, and the negative check rejects the
		// variant spelling.
		assertFalse(projects.contains("directl_cost"), projects);
		// Both archives are opened in one try-with-resources, so both are closed even if an
		// assertion fails.
		try (ZipFile csvZip = new ZipFile(dir.resolve("ixdevel-upload.zip").toFile());
				ZipFile jsonlZip = new ZipFile(dir.resolve("ixdevel-jsonl-upload.zip").toFile())) {
			assertNotNull(csvZip.getEntry("published_papers.csv"));
			assertNotNull(jsonlZip.getEntry("published_papers.jsonl"));
		}
		String download = Files.readString(dir.resolve("ixdevel-download.xml"));
		// (?s) lets . match newlines; the paper inserted above must appear inside an edb:article,
		// and only whitespace may follow </edb:database>.
		assertTrue(download.matches("(?s).*<edb:article>.*<edb:english>A Paper Only In Ixdevel</edb:english>.*</edb:article>\\s*</edb:database>\\s*"), download);
	}

	/**
	 * Needs no key file: only the API server and the repository config are used.
	 */
	@Test
	void theProfileListHoldsEveryProfileAsTheStandInAnswersIt() throws Exception {
		File rmap = work.resolve("rmap-profiles").toFile();
		edbERD("-rmap-api-config", "config=rmap-api/ixdevel.jp", "-rmap-top-dir", rmap.getPath(), "-rmap-api-retrieve-profiles",
			directory("erd-profiles").getPath());
		String profiles = Files.readString(rmap.toPath().resolve("rmap-profiles.csv"));
		// a registration changes a profile's "modified": the list shows what the stand-in answers
		String modified = ask("/yamada_taro").getString("modified");
		assertTrue(profiles.contains("\n\"\",yamada_taro,30001,,山田 太郎,Taro Yamada,サンプル大学,理工学研究部,https://ixdevel.jp/yamada_taro," + modified + ",12345678,"), profiles);
		assertTrue(profiles.contains("\n\"\",sato_hanako,30002,,佐藤 花子,Hanako Sato,サンプル大学,理工学研究部,https://ixdevel.jp/sato_hanako,2023-10-01T00:00:00Z,23456789,"), profiles);
		assertTrue(profiles.contains(",suzuki_jiro,"), profiles);
		assertTrue(new File(rmap, "rmap-profiles.xlsx").isFile());
	}

	/**
	 * Only users marked with ○ in the propagate list get their items posted; the others are
	 * exported but not sent.
	 */
	@Test
	void theRegistrationStoresTheItemsOfTheUserMarkedInThePropagateListOnly() throws Exception {
		File erd = directory("erd-regist");
		edbERD("-pkcs12", p12.getPath(), "-pass", pass.getPath(), "-use-repository", "-for-ixdevel",
			"-rmap-api-config", "config=rmap-api/ixdevel.jp", "-rmap-top-dir", work.resolve("rmap-regist").toString(),
			"-rmap-propagate-list", "stubs/ixdevel/propagate-list.xlsx", "-rmap-api-regist", "-lifetime", "600", erd.getPath());
		// EDB's paper 40001, once (beside a paper that only Ixdevel holds)
		JsonArray papers = items("yamada_taro", "published_papers");
		// Papers from the EDB are recognised by the EID 40001 link in their JSON; exactly one is
		// expected beside the paper inserted only on the server.
		List<JsonObject> edbPapers = papers.getValuesAs(JsonObject.class).stream().filter(o -> o.toString().contains("edb_browse?EID=40001")).toList();
		assertEquals(1, edbPapers.size(), papers.toString());
		JsonObject paper = edbPapers.get(0);
		assertEquals("研究者情報データベースの設計", paper.getJsonObject("paper_title").getString("ja"));
		assertTrue(paper.getJsonArray("see_also").toString().contains("\"https://web.edb.example/cgi-bin/edb_browse?EID=40001\""), paper.toString());
		assertEquals(1, items("yamada_taro", "books_etc").size());
		assertEquals(1, items("yamada_taro", "awards").size());
		// 30002 has papers and presentations too, but sato_hanako has no ○
		assertEquals(0, items("sato_hanako", "published_papers").size());
		assertEquals(0, items("sato_hanako", "presentations").size());
		// The request log records each POST with the JSONL file it sent, and one result line per
		// input line carrying the @id the server assigned.
		String log = Files.readString(erd.toPath().resolve("person/30001/ixdevel/rmap-request.log"));
		assertTrue(log.contains("POST /_bulk published_papers-propagate.jsonl\n"), log);
		assertTrue(log.contains("{\"line\":1,\"result\":\"inserted\",\"@id\":\"" + paper.getString("@id") + "\"}"), log);
		// No POST at all for 30002, whose user is not marked.
		assertFalse(Files.readString(erd.toPath().resolve("person/30002/ixdevel/rmap-request.log")).contains("POST"));
	}
}
