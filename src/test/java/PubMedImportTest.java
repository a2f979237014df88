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

import edbgate.EdbGateStandIn;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.gui.EdbBrowser;
import jp.ac.ixteria.edb.gui.EdbLabel;
import pubmed.PubMedStandIn;

/**
 * The pmid field's "PubMedから取り込み直す" in the editor of a new article, against the PubMed and
 * EDB gate stand-ins; the imported record is stored and read back. Needs a display (Xvfb).
 */
class PubMedImportTest extends ClientWindows {
	@TempDir
	static Path work;
	static EdbGateStandIn gate;
	static PubMedStandIn pubmed;

	@BeforeAll
	static void start() throws Exception {
		gate = EdbGateStandIn.start(0, 0, new File("stubs/edbgate/data"), work.toFile());
		System.setProperty("edb.gate", "localhost:" + gate.getPort());
		System.setProperty("edb.ca", gate.getCACertFile().getPath());
		System.setProperty("edb.crl", gate.getCRLURL());
		pubmed = PubMedStandIn.start(0, new File("stubs/pubmed/data"));
		System.setProperty("edb.pubmed", "http://localhost:" + pubmed.getPort());
	}

	@AfterAll
	static void stop() throws Exception {
		pubmed.stop();
		gate.stop();
	}

	/** types the PMID into the editor's pmid field and chooses its popup item "PubMedから取り込み直す" */
	static void reimport(JFrame editor, String pmid) throws Exception {
		EdbClientTest.typeInto(editor, "PubMed PMID", " (テキスト) ", pmid);
		EdbLabel field = when(() -> find(editor.getContentPane(), EdbLabel.class, x -> x.isShowing() && String.valueOf(x.getText()).contains(pmid)));
		mouse(field, 2, 2, true);
		click(find(popup(), JMenuItem.class, x -> "PubMedから取り込み直す".equals(x.getText())));
	}

	@Test
	void aPMIDFillsTheNewArticleWhichIsStoredAndAnUnknownOneIsReported() throws Exception {
		EDB edb = new EDB();
		assertTrue(edb.connect(30001, "taro-pass".toCharArray()));
		// a new article from the browser of an article (one that no other test opens, as a browser stays per EID)
		SwingUtilities.invokeLater(() -> EdbBrowser.openBrowser(edb, 40001));
		click(menu(frame("EdbTupleBrowser", "(EID=40001) --- "), "【著作】", "新規情報を作成して編集"));
		JFrame editor = frame("EdbTupleBrowser", "(EID=0) --- ");

		reimport(editor, "99999999");
		JDialog message = window(JDialog.class, x -> !all(x.getContentPane(), JOptionPane.class).isEmpty());
		assertEquals("PubMedから 99999999 を取り込めませんでした．", onEDT(() -> find(message.getContentPane(), JOptionPane.class, x -> true).getMessage()));
		answer(JOptionPane.OK_OPTION);

		reimport(editor, "30123456");
		when(() -> { assertTrue(anyContains(textsNow(editor.getContentPane()), "Journal of Sample Health Studies")); return null; });
		click(menu(editor, "情報(新規)", "編集終了"));
		answer(JOptionPane.YES_OPTION);
		JFrame stored = window(JFrame.class, f -> f == editor && f.getTitle().matches(".*\\(EID=[1-9][0-9]*\\) --- .*"));
		String xml = EdbClientTest.readBack(Integer.parseInt(stored.getTitle().replaceAll(".*\\(EID=(\\d+)\\).*", "$1")));
		// the authors in order, the operator linked by name; the magazine keeps its ISSN
		assertEquals("<edb:article.author><edb:english>Hanako Sato</edb:english></edb:article.author>"
			+ "<edb:article.author mapto=\"30001\"/><edb:article.author><edb:english>Jiro Kimura</edb:english></edb:article.author>"
			+ "<edb:article.title><edb:english>Seasonal patterns of sleep duration in a sample cohort.</edb:english></edb:article.title>"
			+ "<edb:article.magazine><edb:english>Journal of Sample Health Studies</edb:english><edb:article.magazine.issn><edb:english>1234-5679</edb:english></edb:article.magazine.issn></edb:article.magazine>"
			+ "<edb:article.volume><edb:english>12</edb:english></edb:article.volume><edb:article.number><edb:english>3</edb:english></edb:article.number>"
			+ "<edb:article.page><edb:english>101 109</edb:english></edb:article.page><edb:article.date><edb:english>20210300</edb:english></edb:article.date>"
			+ "<edb:article.pmid><edb:english>30123456</edb:english></edb:article.pmid></edb:article>", xml.replaceAll(".*<edb:base [^>]*/>", ""));
	}
}
