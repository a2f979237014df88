/*
 * Stand-in for CiNii (NII), whose servers can't be had here (no outside service is reached).
 * It answers the RDF/XML requests that the ext-DB plug-in extdb.CiNii (006_edb) makes when it
 * imports an article: GET /naid/<NAID>.rdf (CiNii Articles) and GET /crid/<CRID>.rdf (CiNii
 * Research), over HTTP on localhost. The records are the RDF documents in a folder
 * (stubs/cinii/data/naid/<NAID>.rdf, .../crid/<CRID>.rdf); an id that is not there, or is not of
 * the id's form, gets 404 as from the real service.
 *
 *   java -cp target/classes cinii.CiNiiStandIn <port> [<data-dir>]     (default stubs/cinii/data)
 * Client setting: -Dedb.cinii=http://localhost:<port>
 */
package cinii;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CiNiiStandIn {
	/** /naid/ is followed by 9 or 10 digits, /crid/ by 13 to 20 (the forms of db.logistics.cinii). */
	private static final Pattern PATH = Pattern.compile("^/(naid/[0-9]{9,10}|crid/[0-9]{13,20})\\.rdf$");

	private final HttpServer http;
	private final File data;
	private final Pattern request;
	private final String suffix, type;

	/** Serves on localhost:port (0: any free port) the file data/&lt;group 1 of request&gt;&lt;suffix&gt; for each request (path[?query]) that matches. */
	protected CiNiiStandIn(int port, File data, Pattern request, String suffix, String type) throws IOException {
		this.data = data;
		this.request = request;
		this.suffix = suffix;
		this.type = type;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: CiNiiStandIn <port> [<data-dir>]");
			System.exit(2);
		}
		CiNiiStandIn cinii = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/cinii/data"));
		System.out.println("CiNii stand-in on http://localhost:" + cinii.getPort());
		System.out.println("client setting: -Dedb.cinii=http://localhost:" + cinii.getPort());
	}

	/** Starts serving the records in data on localhost:port (0: any free port). */
	public static CiNiiStandIn start(int port, File data) throws IOException {
		return new CiNiiStandIn(port, data, PATH, ".rdf", "application/rdf+xml; charset=utf-8");
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String query = ex.getRequestURI().getRawQuery();
			Matcher m = request.matcher(ex.getRequestURI().getRawPath() + (query != null ? "?" + query : ""));
			File file = m.matches() ? new File(data, m.group(1) + suffix) : null;
			if (!"GET".equals(ex.getRequestMethod()) || file == null || !file.isFile()) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
