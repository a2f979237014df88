import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateStandIn;
import namecard.NamecardGUI;

/** Namecard's start without login and its window, against the EDB gate stand-in (stubs/edbgate); needs a display. */
class NamecardTest {
	@TempDir
	static Path work;
	static EdbGateStandIn gate;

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

	private static void texts(Container c, List<String> out) {
		for (Component co : c.getComponents()) {
			if (co instanceof JLabel) out.add(((JLabel)co).getText());
			if (co instanceof Container) texts((Container)co, out);
		}
	}

	@Test
	void theCardsShowThePersonsAffiliatedBelowTheOrganization() {
		assertTrue(Namecard.edb_connect(new String[] {"-nologin"}));
		NamecardGUI frame = new NamecardGUI(Namecard.edb);
		List<String> shown = new ArrayList<String>();
		texts(frame.getContentPane(), shown);
		frame.dispose();
		Namecard.tracer.dispose();
		Namecard.edb.terminate();
		// 30003 is affiliated to 10994 below 10992; 30004 to an organization outside it
		int i = shown.indexOf("鈴木 一郎");
		assertTrue(i >= 0, shown.toString());
		assertEquals(Arrays.asList("鈴木 一郎", "Suzuki Ichiro", "[事務職員]", "[情報センター]", "suzuki@example.ac.jp"),
			shown.subList(i, i + 5));
		assertTrue(shown.contains("山田 太郎") && shown.contains("佐藤 花子"), shown.toString());
		assertFalse(shown.toString().contains("Smith"), shown.toString());
	}
}
