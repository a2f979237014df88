package jp.ac.ixteria.edb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateStandIn;

/** The logins and the update of EDB, against the EDB gate stand-in (stubs/edbgate). */
class EDBConnectTest {
	@TempDir
	static Path work;
	static EdbGateStandIn gate;
	private final EDB edb = new EDB();

	@BeforeAll
	static void startGate() throws Exception {
		gate = EdbGateStandIn.start(0, 0, new File("stubs/edbgate/data"), work.toFile());
		System.setProperty("edb.gate", "localhost:" + gate.getPort());
		System.setProperty("edb.ca", gate.getCACertFile().getPath());
		System.setProperty("edb.crl", gate.getCRLURL());
	}

	@AfterAll
	static void stopGate() throws Exception {
		gate.stop();
	}

	@AfterEach
	void disconnect() {
		edb.terminate();
	}

	@Test
	void aWrongPassphraseIsRefusedAndTheRightOneLogsIn() {
		assertTrue(edb.connect(30001, "taro".toCharArray()));
		assertFalse(edb.loggedIn());
		EDB user = new EDB();
		assertTrue(user.connect(30001, "taro-pass".toCharArray()));
		assertEquals(30001, user.getOperator());
		user.terminate();
	}

	@Test
	void aPKCS12FileLogsInTheEIDOfItsCertificate() throws Exception {
		File p12 = work.resolve("S30001.p12").toFile();
		gate.issuePKCS12(30001, p12, "p12-secret".toCharArray());
		assertTrue(edb.connect(p12.getPath(), "p12-secret".toCharArray()));
		assertEquals(30001, edb.getOperator());
	}

	@Test
	void anUpdatedRecordIsWhatGetReturnsNext() {
		assertTrue(edb.connect(30001, "taro-pass".toCharArray()));
		EdbTuple tuple = edb.getTuple(40002);
		String xml = tuple.makeXML().toString();
		EdbTuple changed = (EdbTuple)edb.parseXML(xml.replace(">Database Systems<", ">Database Systems, 2nd ed.<"));
		EdbGate.ResEETX res = edb.egUpdate(changed);
		assertEquals(40002, res.getEID());
		assertTrue(res.getEOID() > tuple.getEOID());
		EdbTuple stored = edb.getTuple(40002);
		assertEquals(res.getEOID(), stored.getEOID());
		assertEquals("Database Systems, 2nd ed.", stored.getPrimaryText("@.title"));
	}
}
