/*
 * Runs a line-based request/response protocol with an EDB gate server over a TLS socket, using one
 * writer thread and one reader thread. Each command method builds a Request and passes it to the
 * Writer's queue. The Writer gives it an increasing ID and writes a "Request-ID" line, the command
 * line, any option lines and a blank line. The Reader collects reply lines tagged with that ID,
 * files them when the matching end marker arrives, and wakes the caller blocked in
 * Request.getResponse. Response splits header from content, and its header parsing updates the
 * shared operator, staff and age fields; a null socket tells both threads and all waiters that the
 * connection is over.
 */
package jp.ac.ixteria.edb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class EdbGate {
	EDB edb;
	/**
	 * Volatile because the two threads and the callers all read it; it is non-null only while
	 * connected, and either thread or disconnect sets it to null to end the session.
	 */
	volatile SSLSocket socket;
	Reader reader;
	Writer writer;

	/**
	 * These three fields are rewritten by Response header parsing on whichever thread builds the
	 * Response, as well as by the login commands.
	 */
	int edbgateAge = 0;
	int edbgateOperator = 0;
	boolean edbgateStaff = false;

	private static final String RESPONSE_BEGIN_PATTERN = "^--- BEGIN-OF-RESPONSE \\((\\d+)\\)$";
	private static final String RESPONSE_END_PATTERN = "^--- END-OF-RESPONSE \\((\\d+)\\)$";
	/**
	 * A content line is the decimal request ID, a tab, then the payload, for example "12\tStatus:
	 * 200" belongs to request 12.
	 */
	private static final String RESPONSE_CONTENT_PATTERN = "^(\\d+)\t.*";

	int getAge() { return this.edbgateAge; }
	int getOperator() { return this.edbgateOperator; }
	boolean isStaff() { return this.edbgateStaff; }

	/** false にすると chooseServer は設定サーバにゲートのリストを問い合わせず，既定のゲートを返す */
	public static boolean selectMainServer = true;

	/**
	 * Returns "host:port" from the system property if set, otherwise a random entry from the
	 * fetched gate list, falling back to the built-in default whenever the fetch fails or yields
	 * nothing usable.
	 */
	public static String chooseServer() {
		// -Dedb.gate=host:port names the gate to use (e.g. the stand-in in stubs/edbgate)
		if (System.getProperty("edb.gate") != null) return System.getProperty("edb.gate");
		if (!selectMainServer) return "gate-server.example:44443";
		ArrayList servers = new ArrayList();
		try {
			URL url = new URL("http://config-server.example/config/edbgate.list");
			Object content = url.getContent();
			if (!(content instanceof InputStream)) return "gate-server.example:44443";
			BufferedReader in = new BufferedReader(new InputStreamReader(
					(InputStream)content, "UTF-8"));
			String server;
			while ((server = in.readLine()) != null) {
				// Everything after '#' on a list line is a comment and is cut off before the line
				// is validated.
				int idx = server.indexOf('#');
				if (idx >= 0) server = server.substring(0, idx);
				server = EdbText.makeOneLine(server);
				if (!EdbText.isValid(server)) continue;
				String[] ss = server.split(":");
				// Only lines with exactly three colon-separated fields count; the middle field is
				// dropped, so "a:b:44443" becomes "a:44443".
				if (ss.length != 3) continue;
				servers.add(new StringBuffer().append(ss[0]).append(":").append(ss[2]).toString());
			}
		}
		catch (MalformedURLException ex) { System.err.println(ex); }
		catch (IOException ex) { System.err.println(ex); }

		if (servers.isEmpty()) return "gate-server.example:44443";
		// The random value is folded to non-negative before the modulo, so the index falls in
		// 0..size-1; with three servers and v = 7 the pick is index 1.
		int v = (new Random(System.currentTimeMillis())).nextInt();
		if (v < 0) v = -v;
		return (String)servers.get(v % servers.size());
	}

	/**
	 * Connects without naming a PKCS#12 file; what EdbPKI.initialize does with a null file is
	 * decided there.
	 */
	public EdbGate(EDB edb, String host, int port) {
		this(edb, host, port, (String)null, (char[])null);
	}
	public EdbGate(EDB edb, String host, int port, int userEID, char[] passphrase) {
		this(edb, host, port, (String)null, (char[])null);
		// The login runs only if the TLS connection came up; on a reply status of 200 to 399,
		// command_LOGIN records the EID as the operator.
		if (connected()) command_LOGIN(userEID, passphrase);
	}
	/**
	 * Initializes PKI, opens and handshakes the socket, then starts both threads. Any exception
	 * disconnects, so connected() reports false afterwards.
	 */
	public EdbGate(EDB edb, String host, int port, String pkcs12file, char[] passphrase) {
		SSLSocketFactory sslsf;
		this.edb = edb;
		try {
			if (!EdbPKI.initialize(edb, pkcs12file, passphrase)) return;
			sslsf = EdbPKI.createSSLSocketFactory();
			this.socket = (SSLSocket)sslsf.createSocket(host, port);
			// An early return here or at the PKI check leaves the socket null and the threads
			// unstarted, so WHOAMI below is skipped.
			if (this.socket == null) return;
			this.socket.setUseClientMode(true);
			this.socket.setEnableSessionCreation(true);
			this.socket.startHandshake();
			this.reader = new Reader(this);
			this.writer = new Writer(this);
			this.reader.start();
			this.writer.start();
		}
		catch (Exception ex) {
			edb.trace(ex.toString());
			disconnect();
			return;
		}
		// This is the first request on a fresh connection; it blocks until the reply arrives, and
		// a missing or empty reply gives operator 0.
		this.edbgateOperator = command_WHOAMI();
	}
	public boolean connected() { return this.socket != null; }
	/**
	 * Closing the socket makes the Reader's readLine fail, which ends that thread. Nulling the
	 * field stops both thread loops and makes pending getResponse calls return empty lists.
	 */
	public void disconnect() {
		try {
			if (this.socket != null) this.socket.close();
		} catch (IOException ex) { ; }
		this.socket = null;
	}

	/**
	 * Reads reply lines on its own thread and files them by request ID. Responses holds finished
	 * replies, while response_queue holds tagged lines whose end marker has not arrived yet.
	 */
	private class Reader extends Thread {
		private EdbGate client;
		private Pattern begin_of_response_pattern = Pattern.compile(RESPONSE_BEGIN_PATTERN);
		private Pattern end_of_response_pattern = Pattern.compile(RESPONSE_END_PATTERN);
		private Pattern response_pattern = Pattern.compile(RESPONSE_CONTENT_PATTERN);
		private Hashtable responses = new Hashtable();
		private LinkedList response_queue = new LinkedList();
		public Reader(EdbGate c) { super("EdbGate Reader"); this.client = c; }
		/**
		 * Runs until end of stream or an I/O error. The finally block nulls the socket so that
		 * blocked callers stop waiting.
		 */
		public void run() {
			try {
				BufferedReader sin = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				while (socket != null) {
					String s = sin.readLine();
					if (s == null) break;
					accumulateResponse(s);
				}
			}
			catch (IOException ex) {edb.trace("Reader: "+ex);}
			finally {
				try { if (socket != null) socket.close(); }
				catch (IOException e) { ; }
				socket = null;
			}
		}
		/**
		 * A content line is queued. An end marker for ID N moves every queued line tagged N, with
		 * its tag stripped, into a finished reply. Lines tagged with other IDs stay queued, so
		 * replies whose lines interleave are still separated correctly.
		 */
		void accumulateResponse(String res) {
			Matcher matcher;
			if ((matcher = this.response_pattern.matcher(res)) != null && matcher.matches()) {
				this.response_queue.add(res);
			}
			else if ((matcher = this.begin_of_response_pattern.matcher(res)) != null && matcher.matches()) {
				;// begin marker
			}
			else if ((matcher = this.end_of_response_pattern.matcher(res)) != null && matcher.matches()) {
				// The ID is compared as the digit string from the marker, so "007" on the marker
				// would only match lines tagged "007".
				String ids = matcher.group(1);
				int id = Integer.parseInt(ids);
				List res_list = new ArrayList();
				for (Iterator iter = this.response_queue.iterator(); iter.hasNext(); ){
					String s = (String)iter.next();
					int idx = s.indexOf('\t');
					String ss = s;
					if (idx > 0) ss = s.substring(0, idx);
					if (ss.equals(ids))	res_list.add(s);
				}
				List result = new LinkedList();
				for (Iterator iter = res_list.iterator(); iter.hasNext(); ){
					String s = (String)iter.next();
					int idx = s.indexOf('\t');
					// Only the text after the first tab is kept, so "12\tStatus: 200" is stored as
					// "Status: 200".
					if (idx >= 0) result.add(s.substring(idx+1));
					else result.add("");
					this.response_queue.remove(s);
				}
				putResponse(id, result);
				// This notification runs on the Reader thread, after the reply has been stored, so
				// a peek from the callback will find it.
				edb.edbgateGotNewResponse(id);
			}
			else {
				// Any line that fits none of the three patterns is passed to the trace and is not
				// kept.
				edb.trace(res);
			}
		}
		/**
		 * notify wakes only one waiter, which may be waiting for another ID; the 50 ms timed wait
		 * in getResponse makes every other waiter recheck soon anyway.
		 */
		synchronized void putResponse(int id, List result) {
			this.responses.put(new Integer(id), result);
			notify();
		}

		/**
		 * Leaves the reply in place, so a later getResponse for the same ID still receives it.
		 */
		synchronized List peekResponse(int id) {
			return (List)this.responses.get(new Integer(id));
		}

		/**
		 * Blocks until the reply for this ID is stored and then removes it, so each reply can be
		 * taken only once. If the socket is gone it returns an empty list, which Response turns
		 * into status 0 with no contents.
		 */
		synchronized List getResponse(int id) {
			Integer obj_id = new Integer(id);
			List obj;
			while ((obj = (List)this.responses.remove(obj_id)) == null) {
				// the connection is gone: no response will come
				if (socket == null) return new LinkedList();
				try {
					wait(50);
					// kick the writer thread, which ends once the socket is gone (its PrintStream hides write errors)
					writer.putRequest(null);
				}
				catch (InterruptedException ex) { ; }
			}
			return obj;
		}
	}

	/**
	 * Sends queued requests in FIFO order on its own thread. Request IDs start at 1 and only grow
	 * for the life of the connection.
	 */
	private class Writer extends Thread {
		private EdbGate client;
		private int requestID = 0;
		private LinkedList request_queue = new LinkedList();
		private static final String OPTION_REQUEST_ID = "Request-ID: ";
		public Writer(EdbGate c) { super("EdbGate Writer"); this.client = c; }
		private boolean request_noop = false;
		/**
		 * Each loop pass ends with a blank line and a flush. A null from getRequest, which is a
		 * wake-up, therefore sends only that blank line before the socket is checked again.
		 */
		public void run() {
			Request r;
			try {
				PrintStream sout = new PrintStream(socket.getOutputStream(), false, "UTF-8");
				while (socket != null) {
					r = getRequest();
					if (r != null) {
						if (r == null) continue;
						sout.println(OPTION_REQUEST_ID + r.reqID);
						String cmd = r.command;
						if (r.argument != null) cmd += " "+r.argument;
						sout.println(cmd);
						// Option lines that fail EdbText.isValid are skipped, so a null entry is
						// never written.
						if (r.options != null) { for (int i = 0; i < r.options.length; ++i) if (EdbText.isValid(r.options[i])) sout.println(r.options[i]); }
					}
					sout.println();
					sout.flush();
				}
			}
			catch (IOException e) { edb.trace("Writer: "+e); }
			finally {
				try { if (socket != null) socket.close(); }
				catch (IOException ex) { ; }
			}
		}
		/**
		 * Waits until there is a request or a wake-up flag, then clears the flag. It returns null
		 * when the wake was only a wake-up.
		 */
		synchronized Request getRequest() {
			while (this.request_queue.isEmpty() && !this.request_noop) {
				try { wait(); }
				catch (InterruptedException ex) { ; }
			}
			this.request_noop = false;
			if (!this.request_queue.isEmpty()) return (Request)this.request_queue.removeFirst();
			return null;
		}
		synchronized Request putRequest(Request r) {
			// A null request is just a wake-up signal, and it is set only when nothing is queued,
			// because a queued request already wakes the thread.
			if (r == null) {
				if (this.request_queue.isEmpty()) {
					this.request_noop = true;
					notify();
				}
				return null;
			}
			else {
				// The ID is assigned under the same lock that guards the queue, so IDs are unique
				// and follow the order in which requests are queued.
				r.reqID = ++this.requestID;
				this.request_queue.add(r);
				notify();
			}
			return r;
		}
	}

	/**
	 * Attaching the Reader lets Request.getResponse find its reply later. The returned object is
	 * the same request, now carrying its ID.
	 */
	Request sendRequest(Request request) {
		request.reader = this.reader;
		return this.writer.putRequest(request);
	}

	/** LOOKの応答が届いたことを受け取るリスナ */
	public interface LookListener {
		void edbgateLookResponsed(Request req);
	}

	/**
	 * Holds one outgoing command plus the ID the Writer assigns. The listener field is only
	 * attached here, and a LOOK caller can set it.
	 */
	public class Request {
		public int reqID;
		String command;
		String argument;
		String[] options;
		Reader reader;
		LookListener listener;
		Request(String cmd) { this.command = cmd; }
		Request(String cmd, String arg) { this.command = cmd; this.argument = arg; }
		/**
		 * Two arguments are joined with a single space; the server receives "CMD arg1 arg2".
		 */
		Request(String cmd, String arg1, String arg2) { this.command = cmd; this.argument = arg1+" "+arg2; }
		Request(String cmd, int v) { this.command = cmd; this.argument = String.valueOf(v); }
		Request(String cmd, int v1, int v2) { this.command = cmd; this.argument = String.valueOf(v1)+" "+String.valueOf(v2); }
		void setOptions(String[] o) { this.options = o; }
		/**
		 * Blocks the calling thread until the Reader has the reply or the connection ends.
		 */
		Response getResponse() { return new Response(this.reader.getResponse(this.reqID)); }
	}
	/**
	 * Lines up to the first empty line form the header and the rest form the contents. Without an
	 * empty line, every line is header and contents stays empty.
	 */
	private class Response {
		ArrayList header = new ArrayList();
		ArrayList contents = new ArrayList();
		int status = 0;
		Response(List list) {
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				String s = (String)iter.next();
				// The empty line only separates header from contents; it is not stored in either
				// list.
				if (s.equals("")) break;
				header.add(s);
				String[] ss = s.split(" ");
				// A reply without a "Status:" header leaves status 0, which every 200-to-399
				// success check below treats as failure.
				if (ss.length >= 2 && ss[0].equals("Status:")) {
					this.status = EdbText.atoi(ss[1]);
				}
				else if (ss.length >= 2 && ss[0].equals("Operator:")) {
					// "Operator: 42 Staff" sets the operator to 42 and staff to true. "Operator:
					// 42" sets the operator and clears staff.
					edbgateOperator = EdbText.atoi(ss[1]);
					edbgateStaff = false;
					if (ss.length >= 3 && ss[2].equals("Staff"))
						edbgateStaff = true;
				}
				else if (ss.length >= 2 && ss[0].equals("Age:")) {
					edbgateAge = EdbText.atoi(ss[1]);
				}
			}
			while (iter.hasNext()) {
				String s = (String)iter.next();
				contents.add(s);
			}
		}
		int getStatus() { return status; }
		boolean hasContents() { return !this.contents.isEmpty(); }
		String getFirstContent() {
			if (!hasContents()) return null;
			return (String)this.contents.get(0);
		}
		boolean getFirstContentAsBoolean(boolean defaultValue) {
			String s = getFirstContent();
			if (s == null) return defaultValue;
			String[] ss = s.split("\t");
			if (ss.length == 0) return defaultValue;
			// Boolean.valueOf gives true only for "true", in any letter case, and false for any
			// other text.
			return Boolean.valueOf(ss[0]);
		}
		int getFirstContentAsInt(int defaultValue) {
			String s = getFirstContent();
			if (s == null) return defaultValue;
			String[] ss = s.split("\t");
			if (ss.length == 0) return defaultValue;
			// Only the first tab-separated field is parsed; a non-numeric field throws
			// NumberFormatException to the caller.
			return Integer.parseInt(ss[0]);
		}
	}

	/**
	 * Parses a tab-separated row of eid, eoid, teid and content, so "5\t9\t3\tabc" gives 5, 9, 3
	 * and "abc". Missing trailing fields stay 0 or null, and a non-numeric ID throws.
	 */
	public class ResEETX implements EdbEIDHolder {
		int eid;
		int eoid;
		int teid;
		String content;

		ResEETX(String s) {
			String[] ss = s.split("\t");
			if (ss.length > 0) this.eid = Integer.parseInt(ss[0]);
			if (ss.length > 1) this.eoid = Integer.parseInt(ss[1]);
			if (ss.length > 2) this.teid = Integer.parseInt(ss[2]);
			if (ss.length > 3) this.content = ss[3];
		}

		public boolean EIDisValid() { return EDB.EIDisValid(this.eid); }
		public int getEID() { return this.eid; }
		public Integer getEIDasInteger() { return new Integer(this.eid); }
		public int getEOID() { return this.eoid; }
		public int getTEID() { return this.teid; }
		public String getContent() { return this.content; }
		/**
		 * Throws NumberFormatException if the content is absent or not a number.
		 */
		public int getContentAsInt() { return Integer.parseInt(this.content); }
		public EdbEID eid() { return new EdbEID(this.eid); }
	}

	public class ResCTABLE {
		String name;
		String input;
		String inner;
		String html;
		String tex;
	}

	public class ResCLASSIFY {
		String id;
		String count;
	}


	void command_BEGIN() {
		sendRequest(new Request("BEGIN")).getResponse();
	}
	void command_END() {
		sendRequest(new Request("END")).getResponse();
	}
	void command_QUIT() {
		// Unlike BEGIN and END, this does not wait, so its reply is never collected.
		sendRequest(new Request("QUIT"));
	}

	void command_LOGIN(int userEID, char[] pass) {
		// The passphrase goes into the command line as "eid passphrase". Any status from 200 to
		// 399 counts as success.
		Response res = sendRequest(new Request("LOGIN", Integer.toString(userEID) + " " + String.valueOf(pass))).getResponse();
		int code = res.getStatus();
		if (200 <= code && code < 400) {
			this.edbgateOperator = userEID;
		}
	}
	boolean command_SLOGIN(char[] pass) {
		Response res = sendRequest(new Request("SLOGIN", String.valueOf(pass))).getResponse();
		int code = res.getStatus();
		// Assigns the staff flag and returns it in one step, so a failed SLOGIN also clears any
		// earlier staff state.
		return this.edbgateStaff = (200 <= code && code < 400);
	}
	boolean command_SLOGOUT() {
		// Without staff rights the request is never sent.
		if (!isStaff()) return false;
		Response res = sendRequest(new Request("SLOGOUT")).getResponse();
		int code = res.getStatus();
		boolean st = (200 <= code && code < 400);
		if (st)
			this.edbgateStaff = false;
		return st;
	}

	ResEETX command_GET(String arg) {
		Response res = sendRequest(new Request("GET", arg)).getResponse();
		String s = res.getFirstContent();
		if (s != null) return new ResEETX(s);
		return null;
	}
	ResEETX command_GET(int eid) { return command_GET(String.valueOf(eid)); }
	/**
	 * Returns at once; pass the returned Request to command_GET_result later to block for and
	 * parse the row.
	 */
	Request command_GET_nowait(int eid) {
		return sendRequest(new Request("GET", eid));
	}
	ResEETX command_GET(int eid, int eoid) { return command_GET(String.valueOf(eid)+" "+String.valueOf(eoid)); }
	Request command_GET_nowait(int eid, int eoid) {
		return sendRequest(new Request("GET", eid, eoid));
	}
	ResEETX command_GET_result(Request req) {
		Response res = req.getResponse();
		String s = res.getFirstContent();
		if (s != null) return new ResEETX(s);
		return null;
	}

	/**
	 * On success it returns each content line followed by "\n", or "" when there is no content. On
	 * failure it returns null.
	 */
	String command_DTD(String xn) {
		Response res = sendRequest(new Request("DTD", xn)).getResponse();
		StringBuffer dtd = new StringBuffer(""); 
		int code = res.getStatus();
		if (200 <= code && code < 400) {
			if (res.hasContents()) {
				for (Iterator iter = res.contents.iterator(); iter.hasNext(); ){
					dtd.append((String)iter.next() + "\n");
				}
			}
			return dtd.toString();
		}
		return null;
	}

	List command_TABLE() {
		ArrayList list = new ArrayList();

		Response res = sendRequest(new Request("TABLE")).getResponse();
		if (res.hasContents()) {
			for (Iterator iter = res.contents.iterator(); iter.hasNext(); ) list.add(new ResEETX((String)iter.next()));
		}
		return list;
	}
	List command_TABLE(boolean regular) {
		ArrayList list = new ArrayList();

		Response res = sendRequest(new Request("TABLE", regular ? "regular" : "auxiliary")).getResponse();
		if (res.hasContents()) {
			for (Iterator iter = res.contents.iterator(); iter.hasNext(); ) list.add(new ResEETX((String)iter.next()));
		}
		return list;
	}

	/**
	 * The "Order:" option line is added only when an order is given.
	 */
	Request command_LOOK_sendRequest(String condition, String order) {
		Request req = new Request("LOOK", condition);
		if (EdbText.isValid(order)) req.setOptions(new String[] {"Order: " + order});
		return sendRequest(req);
	}
	Request command_LOOK_sendRequest(String condition, String order, LookListener lis) {
		Request req = command_LOOK_sendRequest(condition, order);
		req.listener = lis;
		return req;
	}
	Request command_LOOK_sendRequest(String condition) { return command_LOOK_sendRequest(condition, null); }
	/** 応答を受け取らずに、届いている応答を読む。まだ届いていなければ null */
	List command_LOOK_scanResponse(Request req) {
		List lines = this.reader.peekResponse(req.reqID);
		if (lines == null) return null;
		ArrayList list = new ArrayList();
		for (Iterator iter = new Response(lines).contents.iterator(); iter.hasNext(); ) list.add(new ResEETX((String)iter.next()));
		return list;
	}
	List command_LOOK_getResponse(Request req) {
		ArrayList list = new ArrayList();
		Response res = req.getResponse();
		if (res.hasContents()) {
			for (Iterator iter = res.contents.iterator(); iter.hasNext(); ) list.add(new ResEETX((String)iter.next()));
		}
		return list;
	}
	List command_LOOK(String condition, String order) {
		ArrayList list = new ArrayList();

		Request req = new Request("LOOK", condition);
		if (EdbText.isValid(order)) req.setOptions(new String[] {"Order: " + order});
		Response res = sendRequest(req).getResponse();
		if (res.hasContents()) {
			for (Iterator iter = res.contents.iterator(); iter.hasNext(); ) list.add(new ResEETX((String)iter.next()));
		}
		return list;
	}
	List command_LOOK(String condition) { return command_LOOK(condition, null); }
	/** lang ("Japanese"|"English") は順序の言語 */
	List command_LOOK(String condition, String order, String lang) {
		Request req = new Request("LOOK", condition);
		ArrayList opts = new ArrayList();
		if (EdbText.isValid(order)) opts.add("Order: " + order);
		if (EdbText.isValid(lang)) opts.add("Language: " + lang);
		// An empty options array is allowed; the Writer then writes no option lines.
		req.setOptions((String[])opts.toArray(new String[0]));
		return command_LOOK_getResponse(sendRequest(req));
	}

	/** 照会: 応答の内容は UTLF 文書の行 */
	List command_LOOKUP(String type, String text) {
		Response res = sendRequest(new Request("LOOKUP", type, text)).getResponse();
		int code = res.getStatus();
		// Returns the Response's own contents list rather than a copy.
		if (200 <= code && code < 400) return res.contents;
		return null;
	}

	boolean command_CHOOSEDB(String db) {
		Response res = sendRequest(new Request("CHOOSEDB", db)).getResponse();
		int code = res.getStatus();
		return (200 <= code && code < 400);
	}

	List command_FRESH(int seconds) {
		ArrayList list = new ArrayList();

		Response res = sendRequest(new Request("FRESH", seconds)).getResponse();
		if (res.hasContents()) {
			for (Iterator iter = res.contents.iterator(); iter.hasNext(); ) list.add(new ResEETX((String)iter.next()));
		}
		return list;
	}

	/**
	 * The command name is supplied by the caller, so the four wrappers below differ only in the
	 * word sent.
	 */
	List command_TxCOUNT(String cmd, int eid) {
		ArrayList list = new ArrayList();

		Response res = sendRequest(new Request(cmd, eid)).getResponse();
		if (res.hasContents()) {
			for (Iterator iter = res.contents.iterator(); iter.hasNext(); ) list.add(new ResEETX((String)iter.next()));
		}
		return list;
	}
	List command_TRCOUNT(int eid) { return command_TxCOUNT("TRCOUNT", eid); }
	List command_TOCOUNT(int eid) { return command_TxCOUNT("TOCOUNT", eid); }
	List command_TPCOUNT(int eid) { return command_TxCOUNT("TPCOUNT", eid); }
	List command_TMCOUNT(int eid) { return command_TxCOUNT("TMCOUNT", eid); }

	List command_CTABLE() {
		ArrayList list = new ArrayList();

		Response res = sendRequest(new Request("CTABLE")).getResponse();
		if (res.hasContents()) {
			for (Iterator iter = res.contents.iterator(); iter.hasNext(); ) {
				String s = (String)iter.next();
				ResCTABLE rf = new ResCTABLE();
				// Each row holds up to five tab-separated fields, name, input, inner, html and
				// tex; missing ones stay null.
				String[] ss = s.split("\t");
				if (ss.length > 0) rf.name = ss[0];
				if (ss.length > 1) rf.input = ss[1];
				if (ss.length > 2) rf.inner = ss[2];
				if (ss.length > 3) rf.html = ss[3];
				if (ss.length > 4) rf.tex = ss[4];
				list.add(rf);
			}
		}
		return list;
	}

	List command_CLASSIFY(String cxn, String condition) { return command_CLASSIFY(cxn, condition, null); }
	/**
	 * The argument is sent as "cxn condition". A null opts means no option lines are written.
	 */
	List command_CLASSIFY(String cxn, String condition, String[] opts) {
		ArrayList list = new ArrayList();

		Request req = new Request("CLASSIFY", cxn, condition);
		req.setOptions(opts);
		Response res = sendRequest(req).getResponse();
		if (res.hasContents()) {
			for (Iterator iter = res.contents.iterator(); iter.hasNext(); ) {
				String s = (String)iter.next();
				ResCLASSIFY rf = new ResCLASSIFY();
				String[] ss = s.split("\t");
				if (ss.length > 0) rf.id = ss[0];
				if (ss.length > 1) rf.count = ss[1];
				list.add(rf);
			}
		}
		return list;
	}

	int command_WHOAMI() {
		Response res = sendRequest(new Request("WHOAMI")).getResponse();
		// Returns the first field of the first content line as an int, or 0 when there is no
		// content.
		return res.getFirstContentAsInt(0);
	}
	int command_AGE() {
		Response res = sendRequest(new Request("AGE")).getResponse();
		return res.getFirstContentAsInt(0);
	}
	int command_NOW() {
		Response res = sendRequest(new Request("NOW")).getResponse();
		return res.getFirstContentAsInt(0);
	}
	int command_COUNT(String condition) {
		Response res = sendRequest(new Request("COUNT", condition)).getResponse();
		return res.getFirstContentAsInt(0);
	}

	/**
	 * Returns false when the reply has no content, and otherwise whether its first field reads
	 * "true".
	 */
	private boolean command_xxxxABLE(String xxxxable, String arg) {
		Response res = sendRequest(new Request(xxxxable, arg)).getResponse();
		return res.getFirstContentAsBoolean(false);
	}

	boolean command_WRITABLE(int eid) {
		return command_xxxxABLE("WRITABLE", Integer.toString(eid));
	}
	boolean command_DELETABLE(int eid) {
		return command_xxxxABLE("DELETABLE", Integer.toString(eid));
	}
	boolean command_CREATABLE(String xn) {
		return command_xxxxABLE("CREATABLE", xn);
	}
	boolean command_CREATABLE(int eid) {
		return command_xxxxABLE("CREATABLE", Integer.toString(eid));
	}

	/**
	 * Returns the first field of the first content line that splits into at least one field. If no
	 * such line exists, the input text is returned unchanged.
	 */
	String command_CTEXT(String text) {
		String ctext = text;
		Response res = sendRequest(new Request("CTEXT", text)).getResponse();
		if (res.hasContents()) {
			for (Iterator iter = res.contents.iterator(); iter.hasNext(); ) {
				String s = (String)iter.next();
				String[] ss = s.split("\t");
				if (ss.length > 0) {
					ctext = ss[0];
					break;
				}
			}
		}
		return ctext;
	}

	boolean command_UPDATABLE(String arg) {
		Response res = sendRequest(new Request("UPDATABLE", arg)).getResponse();
		int code = res.getStatus();
		return (200 <= code && code < 400);
	}

	ResEETX command_UPDATE(String arg) {
		Response res = sendRequest(new Request("UPDATE", arg)).getResponse();
		String s = res.getFirstContent();
		if (s != null) return new ResEETX(s);
		return null;
	}

	int command_INFO_MaxEID() {
		// "MAX(eid)" is sent as the INFO argument, and a missing value comes back as 0.
		Response res = sendRequest(new Request("INFO", "MAX(eid)")).getResponse();
		return res.getFirstContentAsInt(0);
	}
	int command_INFO_MaxEOID() {
		Response res = sendRequest(new Request("INFO", "MAX(eoid)")).getResponse();
		return res.getFirstContentAsInt(0);
	}

	boolean command_VERBOSE(int level) {
		Response res = sendRequest(new Request("VERBOSE", level)).getResponse();
		int code = res.getStatus();
		return (200 <= code && code < 400);
	}

	boolean command_CHECK(String xml) {
		Response res = sendRequest(new Request("CHECK", xml)).getResponse();
		int code = res.getStatus();
		return (200 <= code && code < 400);
	}

	String command_MODIFY(String xml) {
		Response res = sendRequest(new Request("MODIFY", xml)).getResponse();
		// Returns the raw first content line, tabs included, or null when there is none.
		return res.getFirstContent();
	}

	private boolean command_ISxxxx(String isxxxx, int eid) {
		Response res = sendRequest(new Request(isxxxx, eid)).getResponse();
		return res.getFirstContentAsBoolean(false);
	}
	boolean command_ISUSER(int eid) { return command_ISxxxx("ISUSER", eid); }
	boolean command_ISSTAFF(int eid) { return command_ISxxxx("ISSTAFF", eid); }
	boolean command_ISODIN(int eid) { return command_ISxxxx("ISODIN", eid); }

	boolean command_PASSPHRASE(String pass) {
		Response res = sendRequest(new Request("PASSPHRASE", pass)).getResponse();
		int code = res.getStatus();
		return (200 <= code && code < 400);
	}

	boolean command_SSLLOGINAUTO(boolean autologin) {
		Response res = sendRequest(new Request("SSLLOGINAUTO", autologin ? "true" : "false")).getResponse();
		int code = res.getStatus();
		return (200 <= code && code < 400);
	}

	String command_CACERTSIGN(int eid, String req) {
		// The argument is sent as "eid req". On a 200-to-399 status it returns the first content
		// line, otherwise null.
		Response res = sendRequest(new Request("CACERTSIGN", ""+eid, req)).getResponse();
		int code = res.getStatus();
		if (200 <= code && code < 400) return res.getFirstContent();
		return null;
	}
}
