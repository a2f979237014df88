/*
 * Stand-in for PubMed's E-utilities (NCBI), whose servers can't be had here.
 * It answers the efetch request that the ext-DB plug-in extdb.PubMed (006_edb) makes when it
 * imports an article: GET /entrez/eutils/efetch.fcgi?db=pubmed&retmode=xml&id=<PMID>, over HTTP on
 * localhost. The records are the efetch XML documents in a folder (stubs/pubmed/data/<PMID>.xml);
 * a PMID that is not there, or is not of the PMID's form, gets 404.
 *
 *   java -cp target/classes pubmed.PubMedStandIn <port> [<data-dir>]     (default stubs/pubmed/data)
 * Client setting: -Dedb.pubmed=http://localhost:<port>
 */
package pubmed;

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

public class PubMedStandIn {
	/** the query of efetch for one PMID (the form of db.logistics.PubMed: no leading zero) */
	private static final Pattern QUERY = Pattern.compile("^db=pubmed&retmode=xml&id=([1-9][0-9]*)$");

	private final HttpServer http;
	private final File data;

	private PubMedStandIn(HttpServer http, File data) {
		this.http = http;
		this.data = data;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: PubMedStandIn <port> [<data-dir>]");
			System.exit(2);
		}
		PubMedStandIn pubmed = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/pubmed/data"));
		System.out.println("PubMed stand-in on http://localhost:" + pubmed.getPort());
		System.out.println("client setting: -Dedb.pubmed=http://localhost:" + pubmed.getPort());
	}

	/** Starts serving the records in data on localhost:port (0: any free port). */
	public static PubMedStandIn start(int port, File data) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		PubMedStandIn pubmed = new PubMedStandIn(http, data);
		http.createContext("/entrez/eutils/efetch.fcgi", pubmed::handle);
		http.start();
		return pubmed;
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
			Matcher m = QUERY.matcher(query != null ? query : "");
			File file = m.matches() ? new File(data, m.group(1) + ".xml") : null;
			if (!"GET".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().equals("/entrez/eutils/efetch.fcgi") || file == null || !file.isFile()) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
