/*
 * Stand-in for PubMed's E-utilities (NCBI), whose servers can't be had here.
 * It answers the efetch request that the ext-DB plug-in extdb.PubMed (006_edb) makes when it
 * imports an article: GET /entrez/eutils/efetch.fcgi?db=pubmed&retmode=xml&id=<PMID>, over HTTP on
 * localhost. The records are the efetch XML documents in a folder (stubs/pubmed/data/<PMID>.xml);
 * a PMID that is not there, or is not of the PMID's form, gets 404. It serves them as the CiNii
 * stand-in (stubs/cinii) serves its records.
 *
 *   java -cp target/classes pubmed.PubMedStandIn <port> [<data-dir>]     (default stubs/pubmed/data)
 * Client setting: -Dedb.pubmed=http://localhost:<port>
 */
package pubmed;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import cinii.CiNiiStandIn;

public class PubMedStandIn extends CiNiiStandIn {
	/** the efetch request for one PMID (the form of db.logistics.PubMed: no leading zero) */
	private static final Pattern QUERY = Pattern.compile("^/entrez/eutils/efetch\\.fcgi\\?db=pubmed&retmode=xml&id=([1-9][0-9]*)$");

	private PubMedStandIn(int port, File data) throws IOException {
		// Unlike PubMed's efetch, which takes its parameters in any order and comma-separated ids,
		// this answers only that exact single-PMID query.
		super(port, data, QUERY, ".xml", "text/xml; charset=utf-8");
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
		return new PubMedStandIn(port, data);
	}
}
