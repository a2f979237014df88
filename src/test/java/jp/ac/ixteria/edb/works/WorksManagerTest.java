/*
 * Writes a page of person 30001's articles over fiscal years 2022 to 2023 through a WorksManager
 * subclass, using a local EDB gate, and checks the HTML file. PersonWorks.write initializes
 * WorksRetriever with the manager, requests articles by author and by the term's date range, opens
 * the page with the person's caption and the first and last year names, prints each result that is
 * not omitted, and closes the page.
 */
package jp.ac.ixteria.edb.works;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateStandIn;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;

/** The works layer as the README shows it: a page of a person's works over fiscal years, from the EDB gate stand-in. */
class WorksManagerTest {
	@TempDir
	static Path work;
	static EdbGateStandIn gate;

	@BeforeAll
	static void startGate() throws Exception {
		gate = EdbGateStandIn.start(0, 0, new File("stubs/edbgate/data"), work.resolve("gate").toFile());
		System.setProperty("edb.gate", "localhost:" + gate.getPort());
		System.setProperty("edb.ca", gate.getCACertFile().getPath());
		System.setProperty("edb.crl", gate.getCRLURL());
	}

	@AfterAll
	static void stopGate() throws Exception {
		gate.stop();
	}

	/** The README's example. */
	static class PersonWorks extends WorksManager {
		/**
		 * The term set here gives getDateFrom, getDateTo, getYears and y2name; for 2022 to 2023
		 * the title reads 2022年度-2023年度.
		 */
		PersonWorks(EDB edb, int fromYear, int toYear) { super(edb); setTerm(fromYear, toYear, true); }
		public void printHTMLHeader(WorksPage page, String title) { page.open(title); }
		public void printHTMLFooter(WorksPage page) { page.close(); }
		public boolean isOmitted(EdbEIDHolder work) { return false; }
		void write(EdbEID person, String name) {
			// Called before the Retriever is created, so the retriever works for this manager.
			WorksRetriever.initialize(this);
			EdbTable article = getEDB().getTable("article");
			WorksRetriever.Retriever works = new WorksRetriever.Retriever();
			works.request(new EdbTableCondition(article, new EdbCondition[] {
				EdbColumnCondition.createCondition(article, "@.author", person),
				EdbColumnCondition.createCondition(article, "@.date", getDateFrom(), getDateTo())}));
			WorksPage page = new WorksPage(getEDB(), name);
			// y2name(0) and y2name(getYears() - 1) name the first and last years of the term.
			printHTMLHeader(page, getEDB().getPerson(person).makeCaption() + " " + y2name(0) + "-" + y2name(getYears() - 1));
			for (EdbEID e : works.getResultEIDList()) if (!isOmitted(e)) page.print(page.createContent(e));
			printHTMLFooter(page);
		}
	}

	@Test
	void thePageListsThePersonsArticlesOfTheFiscalYearsOnly() throws Exception {
		EDB edb = new EDB();
		assertTrue(edb.connect());
		// Sets the output directory, so the page named "yamada" is written there as yamada.html.
		WorksPage.initialize(work.toString());
		new PersonWorks(edb, 2022, 2023).write(new EdbEID(30001), "yamada");
		// Terminated before the file is read; the page has already been closed by printHTMLFooter.
		edb.terminate();
		String html = Files.readString(work.resolve("yamada.html"), StandardCharsets.UTF_8);
		assertTrue(html.contains("<title>山田 太郎 2022年度-2023年度</title>"), html);
		assertTrue(html.contains("<b><u>山田 太郎</u></b>, <b><u>佐藤 花子</u></b> : 研究者情報データベースの設計, <i>サンプル学院紀要</i>, 12, 3, 1--10, 2023年."), html);
		// 40002 (January 2022) falls in fiscal year 2021; 40004 and 40005 are 30002's alone
		assertFalse(html.contains("Database Systems") || html.contains("Author Identifiers") || html.contains("Linking Research"), html);
		// The page must end with the closing tags that close writes.
		assertTrue(html.endsWith("</body>\n</html>\n"), html);
	}
}
