/*
 * Starts Namecard in this JVM with -nologin, pointed at a local EDB gate through system
 * properties, then finds its NamecardGUI window and checks the texts its cards show.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateStandIn;
import namecard.NamecardGUI;

/** Namecard's start without login and its window, against the EDB gate stand-in (stubs/edbgate); needs a display. */
class NamecardTest extends ClientWindows {
	@TempDir
	static Path work;
	static EdbGateStandIn gate;

	@BeforeAll
	static void startGate() throws Exception {
		gate = EdbGateStandIn.start(0, 0, new File("stubs/edbgate/data"), work.toFile());
		// Set before Namecard.main runs, so the client connects to this gate and checks against
		// its CA and CRL.
		System.setProperty("edb.gate", "localhost:" + gate.getPort());
		System.setProperty("edb.ca", gate.getCACertFile().getPath());
		System.setProperty("edb.crl", gate.getCRLURL());
	}

	@AfterAll
	static void stopGate() throws Exception {
		gate.stop();
	}

	@Test
	void theCardsShowThePersonsAffiliatedBelowTheOrganization() throws Exception {
		Namecard.main(new String[] {"-nologin"});
		// Accepts any NamecardGUI window, since the filter always returns true.
		NamecardGUI frame = window(NamecardGUI.class, f -> true);
		List<String> shown = onEDT(() -> textsNow(frame.getContentPane()));
		// The window is disposed before the assertions, so it is closed even when one fails.
		onEDT(() -> frame.dispose());
		// 30003 is affiliated to 10994 below 10992; 30004 to an organization outside it
		int i = shown.indexOf("鈴木 一郎");
		assertTrue(i >= 0, shown.toString());
		// A card shows five texts in a row: two name forms, two bracketed labels and a mail
		// address.
		assertEquals(Arrays.asList("鈴木 一郎", "Suzuki Ichiro", "[事務職員]", "[情報センター]", "suzuki@example.ac.jp"),
			shown.subList(i, i + 5));
		assertTrue(shown.contains("山田 太郎") && shown.contains("佐藤 花子"), shown.toString());
		assertFalse(shown.toString().contains("Smith"), shown.toString());
	}
}
