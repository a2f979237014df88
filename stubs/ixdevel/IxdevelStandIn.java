/*
 * Stand-in for the Ixdevel web API (researcher-profile registry), which can't be had here (no
 * outside service is reached). It serves, over HTTP on localhost, the calls that jp.ixdevel.RMapAPI
 * (003_jp) makes, working on what it holds in memory: the researchers' profiles loaded at start from
 * a JSON-lines file (one profile object a line), and the items registered through /_bulk.
 *
 *   ./run ixdevel.IxdevelStandIn <port> <researchers.jsonl> <client-id> <client-secret>
 *
 *   GET  /_profiles                 {"items":[profile...]}
 *   GET  /<user_id>                 profile
 *   GET  /<user_id>/<type>          {"items":[item...]}
 *        ?scope=complete also gives what is not public ("display" other than "public"; a
 *        profile that is not public has no public items); every call needs
 *        "Authorization: Basic" with the client id and secret.
 *   POST /_bulk[?check=1]           JSON lines {"insert":{"type":T[,"id":N]},"user_id":U,
 *                                   "mode":"merge"|"similar_merge"|"force","item":{...}};
 *                                   answers {"@id":<result URL>}; the lines are processed in the
 *                                   background (check=1: validated, not stored)
 *   GET  /_bulk_results/<n>         {"status":"processing"|"finished","check":b,"results":[...]}
 * A stored item gets "@id" (http://localhost:<port>/<user_id>/<type>/<n>) and "modified"; a
 * profile's "modified" is the latest of its own and its items'.
 */
package ixdevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class IxdevelStandIn {
	private final String base;
	private final String authorization;
	/** user_id -> profile */
	private final Map<String, JsonObject> profiles = new LinkedHashMap<>();
	/** user_id -> type -> number -> item */
	private final Map<String, Map<String, Map<Integer, JsonObject>>> items = new LinkedHashMap<>();
	private int lastItem = 0;
	/** number -> results of a bulk request (null while it is processed) */
	private final Map<Integer, JsonArray> bulkResults = new LinkedHashMap<>();
	private final Map<Integer, Boolean> bulkCheck = new LinkedHashMap<>();
	private final ExecutorService bulkWorker = Executors.newSingleThreadExecutor();
	private HttpServer server;

	public IxdevelStandIn(int port, List<String> researcherLines, String clientId, String clientSecret) {
		base = "http://localhost:" + port;
		authorization = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
		for(String line : researcherLines) {
			if(line.isBlank()) continue;
			JsonObject p = parse(line);
			profiles.put(p.getString("user_id"), p);
		}
	}

	public static void main(String[] args) throws IOException {
		if(args.length != 4) {
			System.err.println("usage: ixdevel.IxdevelStandIn <port> <researchers.jsonl> <client-id> <client-secret>");
			System.exit(1);
		}
		int port = Integer.parseInt(args[0]);
		new IxdevelStandIn(port, Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8), args[2], args[3]).start(port);
		System.err.println("Ixdevel stand-in on " + "http://localhost:" + port);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
	}

	public void stop() {
		server.stop(0);
		bulkWorker.shutdownNow();
	}

	private static JsonObject parse(String text) {
		try(JsonReader rd = Json.createReader(new StringReader(text))) {
			return rd.readObject();
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getQuery();
			boolean complete = "scope=complete".equals(query);
			if(!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				answer(ex, 401, error("unauthorized"));
				return;
			}
			String[] p = path.substring(1).split("/");
			JsonValue res;
			if("POST".equals(ex.getRequestMethod()) && path.equals("/_bulk")) {
				res = bulk(ex.getRequestBody(), "check=1".equals(query));
				answer(ex, 202, res);
				return;
			}
			if(!"GET".equals(ex.getRequestMethod())) {
				answer(ex, 405, error("method not allowed"));
				return;
			}
			synchronized(this) {
				if(path.equals("/_profiles")) res = profileList(complete);
				else if(p.length == 2 && p[0].equals("_bulk_results")) res = bulkResult(p[1]);
				else if(p.length == 1) res = profile(p[0], complete);
				else if(p.length == 2) res = itemList(p[0], p[1], complete);
				else res = null;
			}
			if(res == null) answer(ex, 404, error("not found: " + path));
			else answer(ex, 200, res);
		} catch(RuntimeException e) {
			answer(ex, 400, error(e.toString()));
		}
	}

	private static JsonObject error(String message) {
		return Json.createObjectBuilder().add("error", message).build();
	}

	private static void answer(HttpExchange ex, int status, JsonValue value) throws IOException {
		byte[] b = value.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		try(OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	private static boolean isPublic(JsonObject o) {
		return o.getString("display", "public").equals("public");
	}

	//-------------------------------------------------------------------------
	//	queries
	//-------------------------------------------------------------------------
	private JsonObject profile(String userId, boolean complete) {
		JsonObject p = profiles.get(userId);
		if(p == null || !(complete || isPublic(p))) return null;
		String modified = p.getString("modified", "");
		for(Map<Integer, JsonObject> m : items.getOrDefault(userId, Map.of()).values())
			for(JsonObject item : m.values())
				if(item.getString("modified").compareTo(modified) > 0) modified = item.getString("modified");
		return Json.createObjectBuilder(p).add("@id", base + "/" + userId).add("modified", modified).build();
	}

	private JsonObject profileList(boolean complete) {
		JsonArrayBuilder ab = Json.createArrayBuilder();
		for(String userId : profiles.keySet()) {
			JsonObject p = profile(userId, complete);
			if(p != null) ab.add(p);
		}
		return Json.createObjectBuilder().add("items", ab).build();
	}

	private JsonObject itemList(String userId, String type, boolean complete) {
		if(!profiles.containsKey(userId)) return null;
		JsonArrayBuilder ab = Json.createArrayBuilder();
		for(JsonObject item : items.getOrDefault(userId, Map.of()).getOrDefault(type, Map.of()).values())
			if(complete || (isPublic(profiles.get(userId)) && isPublic(item))) ab.add(item);
		return Json.createObjectBuilder().add("items", ab).build();
	}

	//-------------------------------------------------------------------------
	//	bulk registration
	//-------------------------------------------------------------------------
	private JsonObject bulk(InputStream body, boolean check) throws IOException {
		String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
		int n;
		synchronized(this) {
			n = bulkResults.size() + 1;
			bulkResults.put(n, null);
			bulkCheck.put(n, check);
		}
		bulkWorker.submit(() -> {
			JsonArrayBuilder ab = Json.createArrayBuilder();
			int i = 0;
			for(String line : text.split("\n")) {
				++i;
				if(line.isBlank()) continue;
				synchronized(this) {
					ab.add(bulkLine(i, line, check));
				}
			}
			synchronized(this) {
				bulkResults.put(n, ab.build());
			}
		});
		return Json.createObjectBuilder().add("@id", base + "/_bulk_results/" + n).build();
	}

	private JsonObject bulkResult(String number) {
		int n = Integer.parseInt(number);
		if(!bulkResults.containsKey(n)) return null;
		JsonArray results = bulkResults.get(n);
		JsonObjectBuilder ob = Json.createObjectBuilder()
			.add("status", results != null ? "finished" : "processing")
			.add("check", bulkCheck.get(n));
		if(results != null) ob.add("results", results);
		return ob.build();
	}

	/** One line: validates it and, unless check, stores its item. The result of the line. */
	private JsonObject bulkLine(int i, String line, boolean check) {
		JsonObjectBuilder res = Json.createObjectBuilder().add("line", i);
		JsonObject o;
		try {
			o = parse(line);
		} catch(JsonException | IllegalStateException ex) {
			return res.add("error", "not a JSON object").build();
		}
		JsonObject insert = o.get("insert") instanceof JsonObject ? o.getJsonObject("insert") : null;
		String type = insert != null ? insert.getString("type", "") : "";
		String userId = o.getString("user_id", "");
		String mode = o.getString("mode", "");
		if(!type.matches("[a-z_]+")) return res.add("error", "no type in insert").build();
		if(!profiles.containsKey(userId)) return res.add("error", "unknown user_id: " + userId).build();
		if(!(o.get("item") instanceof JsonObject)) return res.add("error", "no item").build();
		JsonObject item = o.getJsonObject("item");
		Map<Integer, JsonObject> m = items.getOrDefault(userId, Map.of()).getOrDefault(type, Map.of());
		Integer target = null;
		switch(mode) {
			case "merge":
				target = Integer.valueOf(insert.getString("id", "0"));
				if(!m.containsKey(target)) return res.add("error", "no " + type + " item " + target + " of " + userId).build();
				break;
			case "similar_merge":
				target = findSimilar(m, item);
				break;
			case "force":
				break;
			default:
				return res.add("error", "unknown mode: " + mode).build();
		}
		boolean update = (target != null);
		if(check) return res.add("result", "valid").add("action", update ? "update" : "insert").build();
		if(!update) target = ++lastItem;
		String id = base + "/" + userId + "/" + type + "/" + target;
		String modified = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString();
		items.computeIfAbsent(userId, k -> new LinkedHashMap<>()).computeIfAbsent(type, k -> new LinkedHashMap<>())
			.put(target, Json.createObjectBuilder(item).add("@id", id).add("modified", modified).build());
		return res.add("result", update ? "updated" : "inserted").add("@id", id).build();
	}

	/** The item that has a see_also "@id" or a DOI of the given one. */
	private static Integer findSimilar(Map<Integer, JsonObject> m, JsonObject item) {
		Set<String> keys = similarityKeys(item);
		for(Map.Entry<Integer, JsonObject> e : m.entrySet())
			for(String k : similarityKeys(e.getValue()))
				if(keys.contains(k)) return e.getKey();
		return null;
	}

	private static Set<String> similarityKeys(JsonObject item) {
		Set<String> keys = new HashSet<>();
		if(item.get("see_also") instanceof JsonArray)
			for(JsonValue v : item.getJsonArray("see_also"))
				if(v instanceof JsonObject && ((JsonObject)v).get("@id") instanceof JsonString)
					keys.add("url:" + ((JsonObject)v).getString("@id"));
		if(item.get("identifiers") instanceof JsonObject && item.getJsonObject("identifiers").get("doi") instanceof JsonArray)
			for(JsonValue v : item.getJsonObject("identifiers").getJsonArray("doi"))
				if(v instanceof JsonString) keys.add("doi:" + ((JsonString)v).getString().toLowerCase());
		return keys;
	}
}
