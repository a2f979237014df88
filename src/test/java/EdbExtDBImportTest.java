/*
 * Points the EDB client at a local EdbGateStandIn, CiNiiStandIn and PubMedStandIn through system
 * properties, logs in as 30001 and opens a browser on record 40001 in the Swing thread. Each test
 * opens the editor of a new article from that browser, types an id into one column and chooses the
 * popup item that imports it, then stores the record and reads it back as XML. importInto must
 * come before store, and the browser of 40001 stays open across all tests because every import
 * starts from it. The window helpers come from ClientWindows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cinii.CiNiiStandIn;
import edbgate.EdbGateStandIn;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.gui.EdbBrowser;
import jp.ac.ixteria.edb.gui.EdbLabel;
import pubmed.PubMedStandIn;

/**
 * An article imported into the editor of a new one through its id field's popup item ("…から取り込み
 * 直す"), against the CiNii, PubMed and EDB gate stand-ins; the record is stored and read back.
 * Needs a display (Xvfb).
 */
class EdbExtDBImportTest extends ClientWindows {
	/**
	 * Holds the gate's files; CiNii and PubMed read their data from the stubs folders.
	 */
	@TempDir
	static Path work;
	static EdbGateStandIn gate;
	static CiNiiStandIn cinii;
	static PubMedStandIn pubmed;
	static EDB edb;

	@BeforeAll
	static void start() throws Exception {
		gate = EdbGateStandIn.start(0, 0, new File("stubs/edbgate/data"), work.toFile());
		// All properties are set before the EDB object is made and connected, so the client
		// reaches the local services.
		System.setProperty("edb.gate", "localhost:" + gate.getPort());
		System.setProperty("edb.ca", gate.getCACertFile().getPath());
		System.setProperty("edb.crl", gate.getCRLURL());
		cinii = CiNiiStandIn.start(0, new File("stubs/cinii/data"));
		System.setProperty("edb.cinii", "http://localhost:" + cinii.getPort());
		pubmed = PubMedStandIn.start(0, new File("stubs/pubmed/data"));
		System.setProperty("edb.pubmed", "http://localhost:" + pubmed.getPort());
		edb = new EDB();
		// A failed login stops the class here.
		assertTrue(edb.connect(30001, "taro-pass".toCharArray()));
		// invokeLater returns at once; importInto later waits for the browser frame by its title.
		SwingUtilities.invokeLater(() -> EdbBrowser.openBrowser(edb, 40001));
	}

	@AfterAll
	static void stop() throws Exception {
		// The services stop in the reverse of their starting order.
		pubmed.stop();
		cinii.stop();
		gate.stop();
	}

	/** a new article from the browser of an article; the id typed into the column's field and its popup item chosen */
	static JFrame importInto(String column, String id, String item) throws Exception {
		// This menu item opens an editor for an unstored record, titled with EID=0.
		click(menu(frame("EdbTupleBrowser", "(EID=40001) --- "), "【著作】", "新規情報を作成して編集"));
		JFrame editor = frame("EdbTupleBrowser", "(EID=0) --- ");
		EdbClientTest.typeInto(editor, column, " (テキスト) ", id);
		// Waits until a showing label has taken the typed id; String.valueOf turns a null text
		// into "null" instead of throwing.
		EdbLabel field = when(() -> find(editor.getContentPane(), EdbLabel.class, x -> x.isShowing() && String.valueOf(x.getText()).contains(id)));
		// Opens the field's popup menu, which is searched for next.
		mouse(field, 2, 2, true);
		click(find(popup(), JMenuItem.class, x -> item.equals(x.getText())));
		return editor;
	}

	/** ends the editing with storing once the text is shown; the stored record, without its base */
	static String store(JFrame editor, String shown) throws Exception {
		// Waits until the imported text appears in the editor before the editing is ended.
		when(() -> { assertTrue(anyContains(textsNow(editor.getContentPane()), shown)); return null; });
		click(menu(editor, "情報(新規)", "編集終了"));
		// Answers yes to the dialog that ending the editing raises.
		answer(JOptionPane.YES_OPTION);
		// Waits for the same frame until its title shows a nonzero EID, which the record gets when
		// it is stored.
		JFrame stored = window(JFrame.class, f -> f == editor && f.getTitle().matches(".*\\(EID=[1-9][0-9]*\\) --- .*"));
		onEDT(() -> stored.dispose());
		// The EID is cut from the title, so "… (EID=40005) --- …" gives 40005; everything up to
		// the edb:base element is dropped, leaving only the columns.
		return EdbClientTest.readBack(Integer.parseInt(stored.getTitle().replaceAll(".*\\(EID=(\\d+)\\).*", "$1"))).replaceAll(".*<edb:base [^>]*/>", "");
	}

	@Test
	void aNAIDFillsTheNewArticleWhichIsStored() throws Exception {
		String xml = store(importInto("CiNii NAID", "1100098765", "CiNii Article (NAID)から取り込み直す"), "Query Processing in Distributed Databases");
		// the first author is the operator (by name); the magazine keeps its ISSN
		assertTrue(xml.startsWith("<edb:article.author mapto=\"30001\"/>"), xml);
		assertTrue(xml.contains("<edb:article.title><edb:english>Query Processing in Distributed Databases</edb:english>"), xml);
		assertTrue(xml.contains("<edb:article.magazine.issn><edb:english>1882-7764</edb:english></edb:article.magazine.issn>"), xml);
		assertTrue(xml.contains("<edb:article.naid><edb:english>1100098765</edb:english></edb:article.naid>"), xml);
	}

	@Test
	void aCRIDIsReadFromTheResearchRecord() throws Exception {
		String xml = store(importInto("CiNii CRID", "1390001205123456789", "CiNii Research (CRID)から取り込み直す"), "10.11185/example.2021.001");
		assertTrue(xml.contains("<edb:article.kind mapto=\"10443\"/>"), xml);
		assertTrue(xml.contains("<edb:article.date><edb:english>20210600</edb:english></edb:article.date>"), xml);
		assertTrue(xml.contains("<edb:article.doi><edb:english>10.11185/example.2021.001</edb:english></edb:article.doi>"), xml);
		assertTrue(xml.contains("<edb:article.crid><edb:english>1390001205123456789</edb:english></edb:article.crid>"), xml);
	}

	@Test
	void aPMIDFillsTheNewArticleWhichIsStoredAndAnUnknownOneIsReported() throws Exception {
		JFrame unknown = importInto("PubMed PMID", "99999999", "PubMedから取り込み直す");
		// The failed import shows a dialog holding a JOptionPane, whose message names the source
		// and the id.
		JDialog message = window(JDialog.class, x -> !all(x.getContentPane(), JOptionPane.class).isEmpty());
		assertEquals("PubMedから 99999999 を取り込めませんでした．", onEDT(() -> find(message.getContentPane(), JOptionPane.class, x -> true).getMessage()));
		answer(JOptionPane.OK_OPTION);
		// The unstored editor is closed, so only one frame titled EID=0 is left for the next
		// import to find.
		onEDT(() -> unknown.dispose());

		String xml = store(importInto("PubMed PMID", "30123456", "PubMedから取り込み直す"), "Journal of Sample Health Studies");
		// the authors in order, the operator linked by name; the magazine keeps its ISSN
		assertEquals("<edb:article.author><edb:english>Hanako Sato</edb:english></edb:article.author>"
			+ "<edb:article.author mapto=\"30001\"/><edb:article.author><edb:english>Jiro Kimura</edb:english></edb:article.author>"
			+ "<edb:article.title><edb:english>Seasonal patterns of sleep duration in a sample cohort.</edb:english></edb:article.title>"
			+ "<edb:article.magazine><edb:english>Journal of Sample Health Studies</edb:english><edb:article.magazine.issn><edb:english>1234-5679</edb:english></edb:article.magazine.issn></edb:article.magazine>"
			+ "<edb:article.volume><edb:english>12</edb:english></edb:article.volume><edb:article.number><edb:english>3</edb:english></edb:article.number>"
			+ "<edb:article.page><edb:english>101 109</edb:english></edb:article.page><edb:article.date><edb:english>20210300</edb:english></edb:article.date>"
			+ "<edb:article.pmid><edb:english>30123456</edb:english></edb:article.pmid></edb:article>", xml);
	}
}
