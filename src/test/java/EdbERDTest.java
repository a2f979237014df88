/*
 * Starts an EdbGateStandIn and runs EdbERD once, with stubs/erd/erd.utlf and -today 20240601, into
 * a shared directory, then checks the person pages, indexes and lists that run wrote. Pages are
 * compared after text strips their tags and whitespace, so expected strings put single spaces
 * where markup stood. Some tests start their own runs into fresh directories or call
 * getAvailableYears directly, and every run takes its gate settings from the one started gate.
 * EdbERDRepositoryTest uses text from here.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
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
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;

/** EdbERD, run as the README runs it, against the EDB gate stand-in and its data (stubs/edbgate). */
class EdbERDTest {
	/**
	 * Shared by all tests; every output directory is made under it.
	 */
	@TempDir
	static Path work;
	static EdbGateStandIn gate;
	static File erd;

	@BeforeAll
	static void startGateAndMakeTheDirectory() throws Exception {
		gate = EdbGateStandIn.start(0, 0, new File("stubs/edbgate/data"), work.resolve("gate").toFile());
		erd = work.resolve("erd").toFile();
		erd.mkdir();
		// A failed run here fails the class, since most tests read this directory.
		assertEquals(0, edbERD("-conf", "file:stubs/erd/erd.utlf", "-today", "20240601", "-new-professors", "-make-organization-xml",
			erd.getPath()).exitValue);
	}

	@AfterAll
	static void stopGate() throws Exception {
		gate.stop();
	}

	static ProgramRun edbERD(String... args) throws Exception {
		return edbERD(new ProcessBuilder(), args);
	}

	/** pb: its folder, environment and input */
	static ProgramRun edbERD(ProcessBuilder pb, String... args) throws Exception {
		// The gate's settings come first, then the program name and its own arguments.
		return ProgramRun.run(pb, ProgramRun.gate(gate), "EdbERD", args);
	}

	static String page(File dir, String path) throws Exception {
		return Files.readString(new File(dir, path).toPath(), StandardCharsets.UTF_8);
	}

	/** The page without its tags, its spaces run together. */
	static String text(File dir, String path) throws Exception {
		// Each tag becomes a space and each run of whitespace shrinks to one, so
		// "<td>教授</td><td>1</td>" becomes " 教授 1 "; &nbsp; is replaced before the collapse, so it
		// merges into that single space.
		return page(dir, path).replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replaceAll("\\s+", " ");
	}

	@Test
	void theDirectoryHoldsThePersonPagesAndTheIndexWithTheRecordsOfTheStandIn() throws Exception {
		String profile = text(erd, "person/30001/profile-ja.html");
		assertTrue(profile.contains("山田 太郎 （ やまだ たろう ） Yamada, Taro"), profile);
		assertTrue(profile.contains("職名 教授"), profile);
		assertTrue(profile.contains("1998. 3. サンプル学院 大学院 博士課程 修了"), profile);
		assertTrue(text(erd, "person/30001/etcetera-ja.html").contains("2021年6月, 論文賞 (サンプル情報学会)"));
		// the top page is left unpublished (.tmp)
		String index = text(erd, "index.html.tmp");
		assertTrue(index.contains("サンプル大学 / 教育研究者総覧 (2024)"), index);
		// Checked on the raw page, because text removes tags and with them any link inside a tag's
		// attribute.
		assertTrue(page(erd, "index.html.tmp").contains("organization/10992/index-ja.html"));
		for (String f : new String[] {"js/erd.js", "css/erd-ja.css", "css/erd-en.css", "index.tex.tmp", "organization-idx-en.html",
				"person/30002/related-en.html", "person/30001/profile-en.tex", "organization/10993/keyword-idx-ja.html"})
			assertTrue(new File(erd, f).isFile(), f);
		// the administrative staff member (30003) is no teacher and gets no page
		assertEquals("30002\n30001\n", page(erd, "teachers.txt"));
		assertTrue(text(erd, "organization/10992/new-professors-en.html").contains("New Professors (Last 6.1 Months)"));
		assertTrue(page(erd, "organization/10993/index.xml").contains("<EID>30002</EID>"));
		// teachers.utlf holds a path, a type and a value per line, separated by tabs.
		assertTrue(page(erd, "teachers.utlf").contains("/Teacher[1]\tstring\t30001\n"));
	}

	@Test
	void eachWorkIsPrintedInItsOwnLanguageOnTheJapanesePageAndInEnglishOnTheEnglishPage() throws Exception {
		String ja = text(erd, "person/30001/work-ja.html");
		assertTrue(ja.contains("山田　太郎 , 佐藤　花子 : 研究者情報データベースの設計, サンプル学院紀要"), ja);
		assertTrue(ja.contains("Taro Yamada : Database Systems, Example Press, Sampletown, Jan. 2022."), ja);
		String en = text(erd, "person/30001/work-en.html");
		assertTrue(en.contains("Taro Yamada and Hanako Sato : Design of a Researcher Database, Bulletin of Sample Academy"), en);
		assertTrue(text(erd, "person/30001/profile-en.html").contains("Title Professor Year of Birth 1970 A.D."));
	}

	@Test
	void theIndexesListThePersonsUnderTheHeadingOfTheirReading() throws Exception {
		String ja = text(erd, "organization/10992/person-idx2-ja.html");
		// Searches only after the last kana heading row, so the heading list at the top of the
		// page cannot match.
		int list = ja.lastIndexOf(" あ い う え お ");
		assertTrue(ja.indexOf(" さ 佐藤 花子 准教授 理工学部 し ", list) > 0, ja);
		// 山田 must come after 佐藤, since や follows さ in the headings.
		assertTrue(ja.indexOf(" や 山田 太郎 教授 博士 理工学部 ゆ ", list) > ja.indexOf("佐藤 花子", list), ja);
		String en = text(erd, "organization/10992/person-idx2-en.html");
		assertTrue(en.contains(" S Sato, Hanako Associate Professor Faculty of Science and Technology T "), en);
		assertTrue(text(erd, "organization-idx-ja.html").contains(" ら り 理工学部 る "));
	}

	@Test
	void theDayOfTheDirectoryDecidesTheFiscalYearOfTheLectures() throws Exception {
		String education = text(erd, "person/30001/education-en.html");
		assertTrue(education.contains("Lecture (2024) ○ Database Systems"), education);
		File other = work.resolve("erd-2026").toFile();
		other.mkdir();
		// A second run dated 20260601 into its own directory, so the shared output is left
		// unchanged.
		assertEquals(0, edbERD("-conf", "file:stubs/erd/erd.utlf", "-today", "20260601", other.getPath()).exitValue);
		assertFalse(text(other, "person/30001/education-en.html").contains("Database Systems"));
		assertTrue(text(other, "index.html.tmp").contains("(2026)"));
	}

	@Test
	void theAvailableYearsOfAPeriodCountItsMonthsBothEndsIncluded() {
		EdbERD mgr = new EdbERD();
		// April 2019 to March 2022 is 36 months, both ends included, and 36 / 12 = 3.0; with the
		// markers, January 2019 to December 2021 is again 36 months, so 3.0.
		assertEquals(3.0, mgr.getAvailableYears(new EdbDate2(new EdbDate(2019, 4, 1), new EdbDate(2022, 3, 31))));
		// the open month markers 0 and 99 of a widened period count as January and December
		assertEquals(3.0, mgr.getAvailableYears(new EdbDate2(new EdbDate(2019, 0, 0), new EdbDate(2021, 99, 99))));
	}

	@Test
	void thePersonageEditionMakesPagesForTheGivenPersonsOnly() throws Exception {
		File personage = work.resolve("personage").toFile();
		personage.mkdir();
		// Only 30003 is named; this run writes index.html itself, where the full run leaves
		// index.html.tmp.
		assertEquals(0, edbERD("-conf", "file:stubs/erd/erd.utlf", "-personage", "30003", personage.getPath()).exitValue);
		assertTrue(new File(personage, "person/30003/profile-ja.html").isFile());
		assertFalse(new File(personage, "person/30001").exists());
		assertTrue(text(personage, "index.html").contains("鈴木 一郎 / 事務職員"));
	}

	@Test
	void withoutAConfigFileOrADirectoryItPrintsTheUsage() throws Exception {
		// A directory but no config file: the load error comes first, then the usage lines.
		ProgramRun noConf = edbERD(erd.getPath());
		assertEquals(1, noConf.exitValue);
		assertTrue(noConf.err.contains("Cannot load config file.\nUsage: EdbERD -version\nUsage: EdbERD [-top EID] [-conf config-file] directory\n"), noConf.err);
		// A config file but no directory: the error output ends with the usage line.
		ProgramRun noDir = edbERD("-conf", "file:stubs/erd/erd.utlf");
		assertEquals(1, noDir.exitValue);
		assertTrue(noDir.err.endsWith("Usage: EdbERD [-top EID] [-conf config-file] directory\n"), noDir.err);
	}
}
