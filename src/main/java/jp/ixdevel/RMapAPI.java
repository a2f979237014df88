/*
 * Fetches researcher profiles and items from a remote JSON API with Basic authentication, keeps
 * each response as a file under the working folder, and sends bulk JSON-lines registrations whose
 * results are polled later. initialize must run before any request; without it, retrieval uses
 * only files already on disk. setTopDir chooses the cache root and, if asked, the log file. All
 * threads share static state: the list of bulk requests, counters of ok, failed and skipped lines,
 * and the log writer. terminate polls each BulkResult held in l_api_results until all have
 * finished or the lifetime runs out, and printSummary reports the totals.
 */
package jp.ixdevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.JSONUtility.JSONContext;
import jp.ac.ixteria.db.common.JSONUtility.JSONPath;
import jp.ac.ixteria.db.common.JSONUtility.JSONValueCreator;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.edb.EID;
import jp.ac.ixteria.db.logistics.ixdevel.RID;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_BaseSet;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ixdevel.Ixdevel_definition.RMapTable;
import jp.ixdevel.Ixdevel_definition.RM_Achievement;
import jp.ixdevel.Ixdevel_definition.RM_AchievementSeeAlso;

/**
 * Ixdevel の Web API の利用者．
 * <p>
 * 設定(-rmap-api-config の UTLF)の「URL」が API の場所，「CLIENT-ID」「CLIENT-SECRET」が認証
 * (Basic)．API は
 * <pre>
 * GET  URL/_profiles           研究者のプロファイルの並び {"items":[...]}
 * GET  URL/利用者ID            研究者のプロファイル
 * GET  URL/利用者ID/種類       その種類の項目の並び {"items":[...]}
 *      (?scope=complete なら非公開のものも)
 * POST URL/_bulk[?check=1]     JSON lines の一括登録(check=1 は検査だけ)．返す「@id」を後で GET
 *                              すると，{"status":"processing"|"finished","results":[...]}
 * </pre>
 * どの要求にも認証を付ける．取り出した JSON は作業フォルダ(setTopDir)の範囲(public/complete)
 * ごとのフォルダに API の場所の名で置き，forceUpdate でなく置いてあるものがあればそれを使う．
 * 設定が無ければ置いてあるものだけを使う．
 */
public class RMapAPI {
	/** 取り出す範囲 */
	public enum RMapScope {
		/**
		 * The name is both the cache subfolder and, for Complete, the value of the scope query
		 * parameter.
		 */
		PublicOnly("public"),	// 公開のもの
		Complete("complete");	// 非公開のものも

		final String name;

		RMapScope(String name) {
			this.name = name;
		}
	}

	/**
	 * 一括登録の要求．結果は terminate が取り出して logfile(無ければ logWriter)に書く．
	 */
	public static class BulkResult {
		/**
		 * When set, poll appends the result here instead of writing it to logWriter.
		 */
		public File logfile = null;
		/**
		 * Used only in the header line of the written result.
		 */
		public String userId = null;
		final File file;
		final String url;
		/**
		 * Set once the service reports finished; terminate polls only unfinished requests, so each
		 * result's lines are counted once.
		 */
		boolean finished = false;

		BulkResult(File file, String url) {
			this.file = file;
			this.url = url;
		}

		/** 結果を問い合わせ，出ていれば書く． */
		void poll() {
			try {
				// request prefixes apiURL only when the url starts with a slash, so the @id works
				// whether it is a full URL or a path.
				JsonObject o = readJson(request("GET", url, null));
				// Any other status, or none at all, leaves finished false, so terminate asks again
				// on its next pass.
				if(!"finished".equals(o.getString("status", ""))) return;
				finished = true;
				StringBuilder sb = new StringBuilder();
				// For a file bulk1.jsonl and user r01 the header reads '=== Result (bulk1.jsonl,
				// r01) ==='; without a user it is just the file name.
				sb.append("=== Result (").append(file.getName()).append(userId != null ? ", " + userId : "").append(") ===\n");
				JsonArray results = o.getJsonArray("results");
				if(results != null) {
					for(JsonValue v : results) {
						sb.append(v).append("\n");
						// An entry counts as an error only when it is an object with an error key;
						// every other entry, non-objects included, counts as ok.
						if(v instanceof JsonObject && ((JsonObject)v).containsKey("error")) error_lines.incrementAndGet();
						else ok_lines.incrementAndGet();
					}
				}
				if(logfile != null) {
					// Opened in append mode and closed after each result, so the results of
					// several requests gather in one file.
					try(PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logfile, true), StandardCharsets.UTF_8))) {
						pw.print(sb);
					}
				} else logWriter.print(sb);
			} catch(IOException | JsonException ex) {
				// A failure before the status is read leaves finished false, so the next pass
				// retries it; a failure while writing the log happens after finished is already
				// set.
				System.err.println("RMapAPI.BulkResult: " + ex);
			}
		}
	}

	/** 一括登録の要求(terminate が結果を待つ) */
	public static final List<BulkResult> l_api_results = Collections.synchronizedList(new ArrayList<>());
	/** 変更が無いので登録しなかった項目の数 */
	public static final AtomicInteger skip_items = new AtomicInteger();
	/** 登録の記録 */
	public static PrintWriter logWriter = new PrintWriter(new OutputStreamWriter(System.err, StandardCharsets.UTF_8), true);

	/**
	 * Totals over all polled results, read only by printSummary.
	 */
	private static final AtomicInteger ok_lines = new AtomicInteger();
	private static final AtomicInteger error_lines = new AtomicInteger();
	/**
	 * Relative to the process's working directory until setTopDir replaces it.
	 */
	private static File topDir = new File("rmap");
	/**
	 * Null until initialize succeeds; while null, request throws and retrieveJson uses cached
	 * files only.
	 */
	private static String apiURL = null;
	/**
	 * Built once by initialize and sent with every request.
	 */
	private static String authorization = null;

	/**
	 * 作業フォルダ．logToFile なら(登録するときは)登録の記録をそこの rmap-api.log に足す．
	 */
	public static void setTopDir(File dir, boolean logToFile) {
		// The cache root changes even when logging stays where it is.
		topDir = dir;
		if(!logToFile) return;
		// If the folder can't be made, logWriter keeps its current target, which starts as
		// standard error.
		if(!dir.isDirectory() && !dir.mkdirs()) {
			System.err.println("RMapAPI.setTopDir: cannot create " + dir);
			return;
		}
		try {
			// Appends to an existing rmap-api.log, so records from earlier runs are kept.
			logWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, "rmap-api.log"), true), StandardCharsets.UTF_8), true);
		} catch(IOException ex) {
			System.err.println("RMapAPI.setTopDir: " + ex);
		}
	}

	/** API の場所と認証を設定から読む． */
	public static void initialize(UTLF config) {
		UDict dict = (config != null) ? config.getContentDict() : null;
		// A missing config, a missing dictionary or an empty URL leaves apiURL null, and the class
		// then works from cached files only.
		if(dict == null || !TextUtility.textIsValid(dict.getText("URL", null))) {
			System.err.println("RMapAPI.initialize: no URL in the config.");
			return;
		}
		// Trailing slashes are removed, so a base ending in 'api/' joined with '/_bulk' gives
		// 'api/_bulk' with a single slash.
		apiURL = dict.getText("URL", null).replaceFirst("/+$", "");
		// A missing id or secret becomes an empty string, so the credentials are at least ':'.
		String credentials = dict.getText("CLIENT-ID", "") + ":" + dict.getText("CLIENT-SECRET", "");
		authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	//-------------------------------------------------------------------------
	//	HTTP
	//-------------------------------------------------------------------------
	/** url(API の場所からのパスでもよい)への要求．body があればその中身を送る．答えの本文． */
	private static String request(String method, String url, File body) throws IOException {
		// This check stops a request from going out with no base URL and no authorization header.
		if(apiURL == null) throw new IOException("RMapAPI is not initialized.");
		// A leading slash marks a path relative to apiURL; anything else is used as a full URL, as
		// the @id of a bulk request may be.
		HttpURLConnection con = (HttpURLConnection)new URL(url.startsWith("/") ? apiURL + url : url).openConnection();
		con.setRequestMethod(method);
		con.setRequestProperty("Authorization", authorization);
		con.setRequestProperty("Accept", "application/json");
		// 60 seconds to connect and 600 seconds to read, so long bulk posts and large lists can
		// complete.
		con.setConnectTimeout(60000);
		con.setReadTimeout(600000);
		if(body != null) {
			con.setDoOutput(true);
			// The file's bytes are sent unchanged, labelled as UTF-8 newline-delimited JSON.
			con.setRequestProperty("Content-Type", "application/x-ndjson; charset=utf-8");
			try(OutputStream out = con.getOutputStream()) {
				Files.copy(body.toPath(), out);
			}
		}
		int status = con.getResponseCode();
		// For error statuses the body comes from the error stream, which can be null; the text is
		// then empty.
		InputStream in = (status < 400) ? con.getInputStream() : con.getErrorStream();
		String text = (in != null) ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "";
		if(in != null) in.close();
		// The server's error text goes into the exception message, so callers that log the
		// exception show the reason.
		if(status >= 400) throw new IOException("RMapAPI: " + method + " " + url + ": " + status + " " + text);
		return text;
	}

	private static JsonObject readJson(String text) {
		try(JsonReader rd = Json.createReader(new StringReader(text))) {
			// Throws JsonException unless the text is a single JSON object; every caller catches
			// it.
			return rd.readObject();
		}
	}

	/**
	 * API の場所 path の JSON(範囲 scope)．forceUpdate か置いてあるものが無ければ API から取り出して
	 * 置く．取り出せなければ置いてあるもの，それも無ければ null．
	 */
	private static JsonObject retrieveJson(String path, RMapScope scope, boolean forceUpdate) {
		// The cache path is topDir/scope/path.json; for example, user u and type t under Complete
		// give topDir/complete/u/t.json.
		File file = new File(new File(topDir, scope.name), path + ".json");
		// No request is made without initialize, or when a cached file exists and forceUpdate is
		// false.
		if(apiURL != null && (forceUpdate || !file.exists())) {
			try {
				String text = request("GET", "/" + path + (scope == RMapScope.Complete ? "?scope=complete" : ""), null);
				// Parsed only as a check: malformed text throws before anything is written, so the
				// cache keeps its last good copy.
				readJson(text);
				file.getParentFile().mkdirs();
				// The thread id in the temporary name stops concurrent fetches of one path from
				// sharing a temp file; the move then puts the complete text in place of the cache
				// file.
				File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
				IOUtility.bufferToFile(tmp, text);
				Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch(IOException | JsonException ex) {
				// A failed fetch falls through to whatever cached file already exists.
				System.err.println(ex);
			}
		}
		// Null when nothing was fetched and nothing is cached.
		if(!file.exists()) return null;
		try(JsonReader rd = Json.createReader(IOUtility.openReader(file))) {
			return rd.readObject();
		} catch(IOException | JsonException ex) {
			System.err.println("RMapAPI: " + file + ": " + ex);
			return null;
		}
	}

	/** o の「items」の各々を creator の作る記録に読む． */
	private static <T extends RM_BaseSet> List<T> toItems(JsonObject o, JSONValueCreator<T> creator, String type) {
		List<T> list = new ArrayList<>();
		// A null object or a missing items array gives an empty list, never null.
		JsonArray items = (o != null) ? o.getJsonArray("items") : null;
		if(items == null) return list;
		// The context is tagged with the type name and writes to standard error.
		JSONContext ctx = new JSONContext(new PrintWriter(System.err), type);
		for(JsonValue v : items) {
			T item = creator.createValue();
			// Each new item is filled from its JSON value, and the list keeps the array's order.
			item.putValue(v, ctx, new JSONPath());
			list.add(item);
		}
		return list;
	}

	//-------------------------------------------------------------------------
	//	研究者
	//-------------------------------------------------------------------------
	/**
	 * 研究者のプロファイルの一覧(範囲 scope)を取り出し，m に利用者IDから引けるように入れて返す．
	 * m が null か取り出せなければ null．
	 */
	public static Map<String, RMJson.RM_Profile> retrieveResearcherProfiles(RMapScope scope, boolean forceUpdate, Map<String, RMJson.RM_Profile> m) {
		// The fetch comes before the null check on m, so a call with a null m still refreshes the
		// cache.
		JsonObject o = retrieveJson("_profiles", scope, forceUpdate);
		if(m == null || o == null) return null;
		// Profiles with the same user id overwrite earlier ones, so the last one wins.
		for(RMJson.RM_Profile profile : toItems(o, RMJson.RM_Profile::new, "profiles")) m.put(profile.getUserId(), profile);
		return m;
	}

	/** 全ての研究者のプロファイルと項目(両方の範囲)を取り出し，プロファイルの一覧を返す． */
	public static Map<String, RMJson.RM_Profile> retrieveAll(boolean forceUpdate) {
		// The Complete list decides which researchers are visited.
		Map<String, RMJson.RM_Profile> m = retrieveResearcherProfiles(RMapScope.Complete, forceUpdate, new HashMap<>());
		if(m == null) return null;
		for(String userId : m.keySet()) {
			// The Researcher objects are dropped; the calls serve to fill the cache with each
			// researcher's items in both scopes, Complete through retrieve and PublicOnly in the
			// loop below.
			Researcher researcher = new Researcher(userId);
			researcher.retrieve(forceUpdate);
			for(RMapTable<? extends RM_BaseSet> table : Ixdevel_definition.l_ixdevel_tables)
				researcher.retrieveItems(table, RMapScope.PublicOnly, forceUpdate);
		}
		return m;
	}

	/**
	 * Ixdevel の研究者(利用者ID)．retrieve でプロファイルと登録された項目(範囲 Complete)を取り出す．
	 * 項目のうち関連ページ(see_also)に EDB のページを持つものは，その EID で引ける．
	 */
	public static class Researcher {
		final String userId;
		public RMJson.RM_Profile profile = null;
		/**
		 * Keyed by the EDB identifier taken from an item's related page; a later item with the
		 * same identifier replaces the earlier one in both maps together.
		 */
		private final Map<UTLFId, RM_Achievement> m_achievements = new HashMap<>();
		private final Map<UTLFId, String> m_types = new HashMap<>();

		public Researcher(String userId) {
			this.userId = userId;
		}

		private boolean isValid() {
			// A user id that RID.idHandler rejects makes retrieve and retrieveItems do nothing, so
			// no path is built from it.
			return RID.idHandler.checkIDText(userId);
		}

		public void retrieve(boolean forceUpdate) {
			if(!isValid()) return;
			JsonObject o = retrieveJson(userId, RMapScope.Complete, forceUpdate);
			// profile stays null when neither the API nor the cache has this researcher's profile.
			if(o != null) {
				profile = new RMJson.RM_Profile();
				profile.putValue(o, new JSONContext(new PrintWriter(System.err), "profile"), new JSONPath());
			}
			for(RMapTable<? extends RM_BaseSet> table : Ixdevel_definition.l_ixdevel_tables) {
				for(RM_BaseSet item : retrieveItems(table, RMapScope.Complete, forceUpdate)) {
					// Only items that can point to an EDB page are indexed; other items are still
					// fetched and cached but not kept.
					if(!(item instanceof RM_AchievementSeeAlso)) continue;
					UTLFId id = ((RM_AchievementSeeAlso)item).getUTLFId();
					// Items whose related pages name no EDB identifier are skipped.
					if(id == null) continue;
					m_achievements.put(id, (RM_Achievement)item);
					m_types.put(id, table.type);
				}
			}
		}

		/** 種類 type の項目の EDB の識別子． */
		public Set<UTLFId> getAchievementIds(String type) {
			Set<UTLFId> set = new HashSet<>();
			// Scans every indexed item; an unknown type gives an empty set.
			for(Map.Entry<UTLFId, String> e : m_types.entrySet()) if(e.getValue().equals(type)) set.add(e.getKey());
			return set;
		}

		/** EDB の識別子 id の項目．無ければ null． */
		public RM_Achievement getAchievement(UTLFId id) {
			return (id != null) ? m_achievements.get(id) : null;
		}

		/** EDB の識別子 id の項目の種類．無ければ null． */
		public String getAchievementType(UTLFId id) {
			return (id != null) ? m_types.get(id) : null;
		}

		/** 種類 table の項目(範囲 scope)． */
		public <T extends RM_BaseSet> List<T> retrieveItems(RMapTable<T> table, RMapScope scope, boolean forceUpdate) {
			if(!isValid()) return new ArrayList<>();
			// User u and type t give the path u/t, cached as topDir/public/u/t.json under
			// PublicOnly.
			return toItems(retrieveJson(userId + "/" + table.type, scope, forceUpdate), table.value_creator, table.type);
		}
	}

	/** EDB のページの URL(…?EID=n)の EID の識別子．そうでなければ null． */
	private static final Pattern pat_edb_url = Pattern.compile("^https?://[^?]*[?&]EID=([1-9][0-9]*)$");
	public static UTLFId id2utlfId(String url) {
		// A null url is treated as empty and so gives null.
		Matcher m = pat_edb_url.matcher((url != null) ? url : "");
		return m.matches() ? EID.idHandler.createId(m.group(1)) : null;
	}

	//-------------------------------------------------------------------------
	//	一括登録
	//-------------------------------------------------------------------------
	/**
	 * 一括登録の一行: 「insert」(種類と，あれば項目の番号)，「user_id」，「mode」(merge: その番号の項目を
	 * 置き換える，similar_merge: 同じものとみなせる項目(関連ページか DOI が同じ)があれば置き換え，
	 * 無ければ足す，force: 足す)，「item」(項目)．項目が空なら null．
	 */
	private static CharSequence createLine(String userId, RMapTable<? extends RM_BaseSet> table, String achiId, String mode, RM_BaseSet obj, JSONContext ctx) {
		// An item that serialises to nothing yields no line; callers get null and must skip it.
		JsonValue item = obj.createJsonValue(ctx);
		if(item == null) return null;
		Ixdevel_definition.RM_Insert insert = new Ixdevel_definition.RM_Insert();
		insert.rm_type.put(table.type, ctx);
		// The item number is added only when non-empty; the same test picks merge or similar_merge
		// in createRMJsonValueForRegister.
		if(TextUtility.textIsValid(achiId)) insert.rm_id.put(achiId, ctx);
		return Json.createObjectBuilder()
			.add("insert", insert.createJsonValue(ctx))
			.add("user_id", (userId != null) ? userId : "")
			.add("mode", mode)
			.add("item", item)
			.build().toString();
	}

	/** 登録する一行．achiId(登録済みの項目の番号)があればそれを置き換える． */
	public static CharSequence createRMJsonValueForRegister(String userId, RMapTable<? extends RM_BaseSet> table, String achiId, RM_BaseSet obj, JSONContext ctx) {
		// A non-empty achiId selects merge, which replaces that item; otherwise similar_merge lets
		// the service match or add.
		return createLine(userId, table, achiId, TextUtility.textIsValid(achiId) ? "merge" : "similar_merge", obj, ctx);
	}

	/** 新しい項目として登録する一行． */
	public static CharSequence createRMJsonValueForForceRegister(String userId, RMapTable<? extends RM_BaseSet> table, RM_BaseSet obj, JSONContext ctx) {
		return createLine(userId, table, null, "force", obj, ctx);
	}

	/**
	 * file(JSON lines)を API の path(/_bulk か /_bulk?check=1)に送る．要求と答えを log に書く．
	 * 受け付けられなければ null．
	 */
	public static BulkResult registerFile(String path, File file, PrintWriter log) {
		// The request line is logged before sending, so a failed post still leaves a trace.
		log.println("POST " + path + " " + file.getName());
		try {
			String text = request("POST", path, file);
			log.println(text);
			// A response without @id, or any error, gives null and nothing to poll.
			String url = readJson(text).getString("@id", null);
			return (url != null) ? new BulkResult(file, url) : null;
		} catch(IOException | JsonException ex) {
			log.println("RMapAPI.registerFile: " + ex);
			return null;
		}
	}

	/**
	 * 一括登録の結果を全て取り出すまで待つ(timeToDie が真になればやめる)．
	 */
	public static void terminate(BooleanSupplier timeToDie) {
		// Each pass polls every unfinished request once, then sleeps two seconds before the next
		// pass.
		while(true) {
			int pending = 0;
			// Iterating a synchronized list requires holding its lock; this also keeps other
			// threads from adding requests during the pass.
			synchronized(l_api_results) {
				for(BulkResult result : l_api_results) {
					if(!result.finished) result.poll();
					// finished is checked again after poll, so a request that has just finished is
					// not counted as pending.
					if(!result.finished) ++pending;
				}
			}
			if(pending == 0) break;
			// The lifetime is checked only after a pass that left something pending.
			if(timeToDie.getAsBoolean()) {
				System.err.println("RMapAPI.terminate: the lifetime is over; " + pending + " bulk requests are left unfinished.");
				break;
			}
			try {
				Thread.sleep(2000);
			} catch(InterruptedException ex) {
				break;
			}
		}
		// Flushed here because poll writes with print, which does not trigger the writer's
		// autoflush.
		logWriter.flush();
	}

	public static void printSummary() {
		int finished = 0;
		synchronized(l_api_results) {
			for(BulkResult result : l_api_results) if(result.finished) ++finished;
		}
		// Counts cover every result polled since the class was loaded.
		System.err.println("RMapAPI: bulk requests " + l_api_results.size() + " (finished " + finished + "), lines ok " + ok_lines.get()
			+ ", lines with error " + error_lines.get() + ", items skipped " + skip_items.get());
	}
}
