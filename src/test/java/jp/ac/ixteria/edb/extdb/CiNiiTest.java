package jp.ac.ixteria.edb.extdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cinii.CiNiiStandIn;
import edbgate.EdbGateStandIn;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbArticle;

/** Importing an article by its CiNii id, against the CiNii and EDB gate stand-ins. */
class CiNiiTest {
	@TempDir
	static Path work;
	static EdbGateStandIn gate;
	static CiNiiStandIn cinii;
	static EDB edb;

	@BeforeAll
	static void start() throws Exception {
		gate = EdbGateStandIn.start(0, 0, new File("stubs/edbgate/data"), work.toFile());
		System.setProperty("edb.gate", "localhost:" + gate.getPort());
		System.setProperty("edb.ca", gate.getCACertFile().getPath());
		System.setProperty("edb.crl", gate.getCRLURL());
		cinii = CiNiiStandIn.start(0, new File("stubs/cinii/data"));
		System.setProperty("edb.cinii", "http://localhost:" + cinii.getPort());
		edb = new EDB();
		assertTrue(edb.connect(30001, "taro-pass".toCharArray()));
	}

	@AfterAll
	static void stop() throws Exception {
		edb.terminate();
		cinii.stop();
		gate.stop();
	}

	@Test
	void aNAIDFillsANewArticle() {
		EdbTuple tuple = new CiNii(edb, false).createTuple("1100098765");
		EdbArticle article = (EdbArticle)tuple;
		System.err.println(article.makeXML());
		assertEquals("Query Processing in Distributed Databases", article.getPrimaryText("@.title"));
	}

	@Test
	void aCRIDFillsANewArticle() {
		EdbTuple tuple = new CiNii(edb, true).createTuple("1390001205123456789");
		System.err.println(tuple.makeXML());
	}

	@Test
	void anUnknownIdGivesNoArticle() {
		assertNull(new CiNii(edb, false).createTuple("1100000000"));
	}
}
