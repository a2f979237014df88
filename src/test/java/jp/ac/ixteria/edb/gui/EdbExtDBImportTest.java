package jp.ac.ixteria.edb.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cinii.CiNiiStandIn;
import edbgate.EdbGateStandIn;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.extdb.CiNii;

/**
 * Importing an article by its CiNii id into the editor (the re-import item of the id's pane),
 * against the CiNii and EDB gate stand-ins. Needs a display (Xvfb).
 */
class EdbExtDBImportTest {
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
	void aNAIDFillsTheNewRecordInTheEditor() throws Exception {
		EdbTupleBrowser tb = EdbTupleBrowser.createTupleAndEdit(edb, edb.getTable("article"), 0);
		for (int i = 0; i < 100 && (tb.tupleEditor.content == null || tb.tupleEditor.content.topChildren == null); i++) Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> tb.reimportFromCiNii(new CiNii(edb, false), "1100098765"));
		EdbTuple tuple = tb.tupleEditor.getCollectedTuple();
		tb.dispose();
		assertEquals(0, tuple.getEID());
		assertEquals("Query Processing in Distributed Databases", tuple.getPrimaryText("@.title"));
		// the first author is the operator (by name); the magazine keeps its ISSN
		assertEquals(30001, tuple.getPrimaryDatum(null, "@.author").getEID());
		assertEquals("1882-7764", tuple.getPrimaryText(tuple.getPrimaryDatum(null, "@.magazine"), "@.issn"));
		assertEquals("1100098765", tuple.getPrimaryText("@.naid"));
		assertTrue(tb.tupleEditor.isModified());
	}

	@Test
	void aCRIDIsReadFromTheResearchRecord() {
		EdbTuple tuple = new CiNii(edb, true).createTuple("1390001205123456789");
		assertEquals(10443, tuple.getPrimaryDatum(null, "@.kind").getEID());
		assertEquals("20210600", tuple.getPrimaryText("@.date"));
		assertEquals("10.11185/example.2021.001", tuple.getPrimaryText("@.doi"));
		assertEquals("1390001205123456789", tuple.getPrimaryText("@.crid"));
	}

	@Test
	void anIdThatCiNiiDoesNotHaveGivesNoArticle() {
		assertNull(new CiNii(edb, false).createTuple("1100000000"));
	}
}
