package jp.ac.ixteria.edb.gui;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import jp.ac.ixteria.db.utlf.repository.UTLFRepositoryClient;
import jp.ac.ixteria.db.utlf.repository.UTLFRepositoryResolver;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.extdb.ISSN;

/** The journal metrics that the editor's ISSN pane shows, from the repository stand-in (stubs/repository). */
class EdbISSNPaneTest {
	@Test
	void theISSNsScopusMetricsAreShownByYear() {
		System.setProperty(UTLFRepositoryClient.PROPERTY, "stubs/repository");
		EDB edb = new EDB();
		edb.setUTLFResolver(new UTLFRepositoryResolver(new UTLFRepositoryClient(false, false), 1));
		System.clearProperty(UTLFRepositoryClient.PROPERTY);
		EdbISSNPane.ISSNInfoLabel label = new EdbISSNPane.ISSNInfoLabel(null, new ISSN(edb));
		// The ISSN is given without its hyphen.
		String info = label.getInfo("18827764").toString();
		assertTrue(info.contains("IPSJ Journal"), info);
		// 2019 is the only year of the document: SJR, CiteScore, SNIP and the best subject percentile
		String y2019 = info.substring(info.indexOf("SJR"));
		// (?s) lets .* run over the line breaks of the info text.
		assertTrue(y2019.matches("(?s).*n/a.*>0\\.25<.*CiteScore.*>1\\.4<.*SNIP.*>0\\.61<.*Percentile.*>48\\.5%<.*"), y2019);
		// An ISSN that has no record gives null rather than an empty info.
		assertNull(label.getInfo("0387-5806"));
	}
}
