/*
 * Runs EdbLook as a separate process against one EdbGateStandIn and checks what it prints for a
 * condition under each style and format the options name. edbLook fails the test on a nonzero exit
 * and returns standard output; the CA test builds its own settings and checks standard error
 * instead. The gate is started before all tests and stopped after them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateStandIn;

/** EdbLook, run as a user runs it, against the EDB gate stand-in and its data (stubs/edbgate). */
class EdbLookTest {
	@TempDir
	static Path work;
	static EdbGateStandIn gate;

	@BeforeAll
	static void startGate() throws Exception {
		gate = EdbGateStandIn.start(0, 0, new File("stubs/edbgate/data"), work.toFile());
	}

	@AfterAll
	static void stopGate() throws Exception {
		gate.stop();
	}

	/** EdbLook as ./run starts it; returns what it printed */
	private static String edbLook(String... args) throws Exception {
		// Every run takes its -D settings from the shared gate.
		ProgramRun r = ProgramRun.run(new ProcessBuilder(), ProgramRun.gate(gate), "EdbLook", args);
		assertEquals(0, r.exitValue, r.err);
		return r.out;
	}

	@Test
	void itemizeListsTheRecordsBelowAnOrganizationInTheGivenOrder() throws Exception {
		// Only the surname column is printed, each line starting with the record's EID.
		String out = edbLook("-o", "@.surname", "person.{@.affiliation=\\E{10992}}");
		List<String> eids = new ArrayList<String>();
		for (String line : out.split("\n")) {
			// The EID is the text before the first dot, so "30001.affiliation[1].E" gives 30001; a
			// line without a dot gives an empty string, which the digit test then rejects.
			String eid = line.substring(0, Math.max(0, line.indexOf('.')));
			// Keeps the first appearance of each EID, so the list follows the order of the output.
			if (eid.matches("\\d+") && !eids.contains(eid)) eids.add(eid);
		}
		// by the reading of the surname (さとう, すずき, やまだ); 30004 belongs to an organization outside 10992
		assertEquals(Arrays.asList("30002", "30003", "30001"), eids);
		assertTrue(out.contains("30001.affiliation[1].E\tFaculty of Science and Technology\n"), out);
	}

	@Test
	void standardPrintsTheArticleModuleAsHTMLListItemsWithPrefix() throws Exception {
		String out = edbLook("-s", "STANDARD", "-d", "HTML", "--listing", "--with-prefix", "--with-postfix",
			"article.{@.author=\\E{30002}}");
		// Each item starts with the EID and a tab.
		assertTrue(out.contains("<li>40001\t"), out);
		assertTrue(out.contains("<b>山田 太郎</b>, <b>佐藤 花子</b> : 研究者情報データベースの設計, <i>サンプル学院紀要</i>, 12, 3, 1--10, 2023年."), out);
		// 40002 does not match the author condition and must be absent.
		assertFalse(out.contains("40002"), out);
	}

	@Test
	void standardKeepsTheArticleModulesBoldAndItalicInRTF() throws Exception {
		String out = edbLook("-s", "STANDARD", "-d", "RTF", "--listing", "article.{@.author=\\E{30001}}");
		// the authors in bold; the journal (サンプル学院紀要) in italics
		assertTrue(out.contains("\\b Taro Yamada\\b0  : Database Systems"), out);
		assertTrue(out.contains(", \\i\\u12469 ?\\u12531 ?"), out);
	}

	@Test
	void listingNumbersTheRecordsInTurn() throws Exception {
		String out = edbLook("-s", "STANDARD", "-d", "TeX", "--listing", "article.{@.author=\\E{30001}}");
		// Items numbered 1 and 2 show that the number advances with each record.
		assertTrue(out.contains("\n\\item[1] ") && out.contains("\n\\item[2] "), out);
	}

	@Test
	void captionPrintsThePersonModuleInRTF() throws Exception {
		String out = edbLook("-s", "CAPTION", "-d", "RTF", "person.{EID=\\e{30004}}");
		assertTrue(out.startsWith("{\\rtf1"), out);
		assertTrue(out.contains("Smith Q. John"), out);
	}

	@Test
	void latexDefinesEachColumnInTeX() throws Exception {
		String out = edbLook("-s", "LaTeX", "-d", "TeX", "person.{EID=\\e{30004}}");
		assertTrue(out.contains("\\EdbEID{30004}"), out);
		assertTrue(out.contains("\\EdbColDef{edb:person.affiliation}{1}{E}{Example Institute}%"), out);
	}

	@Test
	void csvUsesEdbLooksOwnArticleColumns() throws Exception {
		// The condition limits the kind to 10443 and the date to 2023; fields are separated by
		// tabs, and empty fields leave adjacent tabs.
		String out = edbLook("-s", "CSV", "article.{@.kind=\\e{10443} @.date=\"20230101 20231231\"}");
		assertTrue(out.contains("\n40001\t10443\t20230401\t山田 太郎, 佐藤 花子\t研究者情報データベースの設計\t\tデータベース\t\tサンプル学院紀要\t12\t3\t1--10\t"), out);
		// 40003 falls outside the condition.
		assertFalse(out.contains("40003"), out);
	}

	@Test
	void completedXMLCarriesTheCaptionsOfReferredRecords() throws Exception {
		String out = edbLook("-s", "cXML", "-d", "XML", "person.{EID=\\e{30004}}");
		assertTrue(out.contains("<edb:person.affiliation mapto=\"20001\"><edb:english>Example Institute</edb:english>"), out);
	}

	@Test
	void catalogueWrapsTheRecordsInADatabase() throws Exception {
		// Only the children of 10992 are listed, so 20001 must not appear.
		String out = edbLook("-s", "CATALOGUE", "organization.{PARENT=\\e{10992}}");
		assertTrue(out.contains("<edb:database xmlns:edb=\"http://edb.example/dtds/\">"), out);
		assertTrue(out.contains("eid=\"10993\"") && out.contains("eid=\"10994\""), out);
		assertFalse(out.contains("eid=\"20001\""), out);
	}

	@Test
	void aGateThatTheCAOfTheSettingDidNotSignIsNotConnected() throws Exception {
		// Started and stopped at once, since only its CA certificate file is used.
		EdbGateStandIn other = EdbGateStandIn.start(0, 0, new File("stubs/edbgate/data"), work.resolve("other").toFile());
		other.stop();
		List<String> settings = new ArrayList<String>(ProgramRun.gate(gate));
		// Index 1 of the gate settings holds the -Dedb.ca option; pointing it at the other gate's
		// CA makes the handshake with the running gate fail.
		settings.set(1, "-Dedb.ca=" + other.getCACertFile());
		ProgramRun r = ProgramRun.run(new ProcessBuilder(), settings, "EdbLook", "person.{EID=\\e{30004}}");
		// The exit status is not checked; the exception name comes first on standard error and the
		// connection message follows.
		assertTrue(r.err.startsWith("javax.net.ssl.SSLHandshakeException") && r.err.contains("\nCannot connect to EDB\n"), r.err);
	}

	@Test
	void aConditionThatMatchesNothingPrintsNoRecord() throws Exception {
		String out = edbLook("person.{@.surname=\"Nobody\"}");
		// With no -s or -d option the header names ITEMIZE and PLAIN, and no record line follows
		// it.
		assertEquals("! Style: ITEMIZE, DML: PLAIN, Condition: person.{@.surname=\"Nobody\"}\n", out);
	}
}
