/*
 * Starts one EdbGateStandIn for the class, issues a PKCS#12 key for 30001 and runs EdbERD once, as
 * a separate process with the repository options, into the shared erd directory; most tests then
 * read the pages and spreadsheets that run wrote. Spreadsheets are flattened by rows into one
 * string per row and matched with assertRow, and pages are flattened by EdbERDTest.text. The
 * JOINT-U-IR test and the failure test start their own runs into fresh directories. The gate must
 * be running before any run, since every run takes its settings from it, and it is stopped once
 * after all tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateStandIn;

/**
 * EdbERD's options that read the UTLF repository (stubs/repository), run as the README runs them: a
 * PKCS#12 login to the EDB gate stand-in, the inputs of stubs/erd and the profile template named by
 * edb.profile.template.
 */
class EdbERDRepositoryTest {
	/**
	 * Static, so every test of the class shares it; the gate's files, the key files and every
	 * output directory live under it.
	 */
	@TempDir
	static Path work;
	/**
	 * Started once before any test and read by every edbERD call through ProgramRun.gate.
	 */
	static EdbGateStandIn gate;
	/**
	 * Set once before the tests: the key, its password file and the directory of the shared run;
	 * later runs log in with the same key and password file.
	 */
	static File p12, pass, erd;

	/** One special directory for the directors, with the person lists, the lists and the council's profiles. */
	@BeforeAll
	static void startGateAndMakeTheSpecialDirectory() throws Exception {
		// The gate keeps its own files under work/gate, apart from the directories the runs write.
		gate = EdbGateStandIn.start(0, 0, new File("stubs/edbgate/data"), work.resolve("gate").toFile());
		// key returns the key file first and the password file second.
		File[] key = key(gate, work);
		p12 = key[0];
		pass = key[1];
		erd = directory("erd");
		// One run with every repository option; -today 20240601 fixes the day of the output, and
		// the output directory comes last, after all options.
		ProgramRun r = edbERD("-pkcs12", p12.getPath(), "-pass", pass.getPath(), "-today", "20240601", "-for-directors", "-person-list",
			"-timespan-period", "-budget", "stubs/erd/budget", "-evalsheet", "2023", "stubs/erd/evalsheet-2023.utlf",
			"-ekpi", "2023", "stubs/erd/ekpi-2023.utlf", "-timetable-taker", "stubs/erd/timetable-taker",
			"-subject-result", "stubs/erd/subject-result", "-core-faculties", "stubs/erd/core-faculties",
			"-researcher-field", "stubs/erd/researcher-field.xlsx", "-make-scopus-masterlist", "-make-kaken-list",
			"-make-project-list", "-establish-council", "-edb2ait", "stubs/erd/edb2ait.utlf", erd.getPath());
		// A nonzero exit fails the whole class before any test runs, with the program's standard
		// error as the message.
		assertEquals(0, r.exitValue, r.err);
	}

	@AfterAll
	static void stopGate() throws Exception {
		gate.stop();
	}

	/**
	 * Makes work/name if it is absent; the result of mkdir is ignored, so an existing directory is
	 * simply reused.
	 */
	static File directory(String name) {
		File dir = work.resolve(name).toFile();
		dir.mkdir();
		return dir;
	}

	/** a PKCS#12 key of 30001 and the file of its password, in work, as the README makes them */
	static File[] key(EdbGateStandIn gate, Path work) throws Exception {
		File p12 = work.resolve("S30001.p12").toFile(), pass = work.resolve("pass.txt").toFile();
		// The gate issues the key for 30001 under the password p12-pass, which the password file
		// then holds with a trailing newline.
		gate.issuePKCS12(30001, p12, "p12-pass".toCharArray());
		Files.writeString(pass.toPath(), "p12-pass\n");
		return new File[] {p12, pass};
	}

	static ProgramRun edbERD(String... args) throws Exception {
		// Runs with stubs/repository as the repository folder.
		return edbERD(gate, "stubs/repository", args);
	}

	/** EdbERD with the configuration of stubs/erd, on the gate and the repository folder */
	static ProgramRun edbERD(EdbGateStandIn gate, String repository, String... args) throws Exception {
		// Builds a new list from the gate's settings and appends the repository folder and the
		// profile template as further -D options.
		List<String> settings = new ArrayList<String>(ProgramRun.gate(gate));
		settings.addAll(Arrays.asList("-Dedb.repository=" + repository, "-Dedb.profile.template=stubs/erd/profile-template.docx"));
		// -conf goes first and the caller's arguments follow it, so the output directory that
		// every caller passes last stays the last argument.
		List<String> conf = new ArrayList<String>(Arrays.asList("-conf", "file:stubs/erd/erd.utlf"));
		conf.addAll(Arrays.asList(args));
		return ProgramRun.run(new ProcessBuilder(), settings, "EdbERD", conf.toArray(new String[0]));
	}

	static String text(File dir, String path) throws Exception {
		return EdbERDTest.text(dir, path);
	}

	/** The rows of a sheet of a spreadsheet, each its cells joined by "|". */
	static List<String> rows(File dir, String path, String sheetName) throws Exception {
		List<String> rows = new ArrayList<>();
		DataFormatter fmt = new DataFormatter();
		// Opened read-only with no password; a sheet name the workbook lacks makes getSheet return
		// null, and the loop then throws.
		try (Workbook wb = WorkbookFactory.create(new File(dir, path), null, true)) {
			Sheet sheet = wb.getSheet(sheetName);
			// The iterator yields only the rows the sheet stores, so rows absent from the file add
			// no entry.
			for (Row row : sheet) {
				List<String> cells = new ArrayList<>();
				// getLastCellNum is one past the last cell index, or -1 for a row without cells,
				// which then gives an empty string; a missing cell formats as the empty string, so
				// cells "a", none, "b" join to "a||b".
				for (int c = 0; c < row.getLastCellNum(); c++) cells.add(fmt.formatCellValue(row.getCell(c)));
				rows.add(String.join("|", cells));
			}
		}
		return rows;
	}

	static void assertRow(List<String> rows, java.util.function.Predicate<String> row) {
		// On failure the message lists every row, one per line.
		assertTrue(rows.stream().anyMatch(row), String.join("\n", rows));
	}

	@Test
	void theDirectorsDataSetOfAPersonCountsItsStudentsAndItsScopusPapers() throws Exception {
		// The student table of 30001 after flattening: each row has name, title, date and six
		// counts, and the 合計 row sums them column by column, 1+0 in the first count and 0+1 in the
		// third.
		String dataset = text(erd, "person/30001/dataset.html");
		assertTrue(dataset.contains(" 中村 健 研究者情報の名寄せの評価 2023-03-25 1 0 0 0 0 0 リー メイ 分散データベースにおける一貫性の研究 2024-03-23 0 0 1 0 0 0 合計 1 0 1 "), dataset);
		assertTrue(dataset.contains(" 留学生指導(過去6年間) 氏名 論文題目 出学 学士 修士 博士 リー メイ "), dataset);
		assertTrue(text(erd, "person/30002/dataset.html").contains(" COMP ○Artificial Intelligence 1 1 0.61 1.4 0.25 4 1.743 "));
		// The same student row in the spreadsheet, its cells joined by "|".
		assertRow(rows(erd, "person/30001/dataset.xlsx", "学生指導(過去6年間)"), "中村 健|研究者情報の名寄せの評価|2023-03-25|1|0|0|0|0|0"::equals);
	}

	@Test
	void thePersonListsAndTheLectureListsOfTheTopOrganizationHoldThePersonnelAndTimetableRecords() throws Exception {
		// The empty field between the reading and the faculty is a blank cell.
		assertRow(rows(erd, "organization/10992/person-list.xlsx", "XXXXX"), "yamada.taro|T0012345|教授|山田 太郎|ヤマダ タロウ||理工学部"::equals);
		assertRow(rows(erd, "organization/10993/person-list-ext.xlsx", "XXXXX"), r -> r.startsWith("30002|T0023456|23456789|准教授|佐藤 花子|"));
		assertRow(rows(erd, "organization/10992/person-list-academic.xlsx", "XXXXX"), r -> r.startsWith("00123456|30001|12345678|") && r.contains("|博士（工学）|"));
		// endsWith pins the last six cells of the faculty's row.
		assertRow(rows(erd, "organization/10992/dataset.xlsx", "組織.教員構成〔2024〕"), r -> r.startsWith("理工学部|") && r.endsWith("|1|1|0|0|0|2"));
		// In the spreadsheet the two teachers share one cell, separated by a newline, where the
		// flattened page shows them separated by a space.
		assertRow(rows(erd, "organization/10992/lecture.xlsx", "学部〔2024〕"), "前期|学部|T100123|10001|データベース論|前期|山田 太郎\n佐藤 花子|A|月［10:25〜11:55］（理工学部A棟-101）|2|2|4|1|2"::equals);
		assertRow(rows(erd, "organization/10992/lecture2.xlsx", "2024"), r -> r.startsWith("T0012345|教授|山田 太郎|理工学部|||理工学部|情報工学科||||2|"));
	}

	@Test
	void jointUIRWritesEachTableOfEachYearInFourFormsAndEveryItemWithRecordsYieldsItsRows() throws Exception {
		// This run has its own output directories and is dated 20240501, so the shared erd output
		// is left as it was.
		File dir = directory("joint-u-ir");
		ProgramRun r = edbERD("-pkcs12", p12.getPath(), "-pass", pass.getPath(), "-today", "20240501", "-special", "-timespan-period",
			"-person-list", "-for-JOINT-U-IR", "-JOINT-U-IR-dir", dir.getPath(), "-CKPI-subject", "stubs/erd/ckpi-subject.xlsx",
			"-CKPI-role", "stubs/erd/ckpi-role.xlsx", "-CKPI-kaken-divide", "stubs/erd/kaken-divide.utlf",
			"-evalsheet-data-dir", "2023", "stubs/erd/evalsheet-data/2023", "-budget", "stubs/erd/budget",
			"-timetable-taker", "stubs/erd/timetable-taker", directory("erd-joint-u-ir").getPath());
		assertEquals(0, r.exitValue, r.err);
		// TreeSet sorts the names, so the comparison ignores the order in which the files are
		// listed.
		Set<String> withRows = new TreeSet<>();
		// A file counts when it has more than one line, a header and at least one record; the name
		// filter is case-sensitive, so the MS932 .CSV copies are not counted, and a missing year
		// directory makes listFiles return null and the loop throw.
		for (String year : new String[] {"2021", "2022", "2023", "2024"})
			for (File csv : new File(dir, year).listFiles((d, n) -> n.endsWith(".csv")))
				if (Files.readAllLines(csv.toPath()).size() > 1) withRows.add(csv.getName().replace(".csv", ""));
		// the other nine items (international_student_advising, ip_right, patent_trans, students_award, trial, other,
		// invitation, dispatch, medical_care) add no records in ErdPerson
		assertEquals(new TreeSet<>(Arrays.asList("administrative_allowance", "book", "class_responsible", "donation", "duty_add_allowance",
			"external_committee", "external_fund", "grant_in_aid", "paper", "phd_advising", "presentation", "social_educ", "student_advising",
			"teacher", "teacher_award")), withRows);
		File year = new File(dir, "2024");
		// Every field of the UTF-8 CSV is quoted.
		String csv = Files.readString(new File(year, "class_responsible.csv").toPath(), StandardCharsets.UTF_8);
		assertTrue(csv.contains("\"2024\",\"12345678\",\"専門\",\"2.0\",\"1.0\",\"日本語\",\"2024-10001\",\"理工学部\",\"データベース論\",\"前期\",\"2\",\"講義\",\"2\",\"0.5\",\"2\",\"1\""), csv);
		// Decoded as MS932, the .CSV form must equal the UTF-8 .csv text character for character.
		assertEquals(csv, Files.readString(new File(year, "class_responsible.CSV").toPath(), Charset.forName("MS932")));
		assertTrue(Files.readString(new File(year, "class_responsible.json").toPath()).contains("\"開講科目名\":\"データベース論\""));
		assertTrue(Files.readString(new File(year, "class_responsible.xml").toPath()).contains("<開講科目名>データベース論</開講科目名>"));
		// The third field is the sum of the sixth and seventh: 1500000 + 346153 = 1846153.
		String grants = Files.readString(new File(dir, "2023/grant_in_aid.csv").toPath());
		assertTrue(grants.contains("\"2023\",\"23456789\",\"1846153\",\"新規\",\"代表\",\"1500000\",\"346153\",\"科学研究費助成事業\",\"挑戦的研究(萌芽)\",\"23K22222\""), grants);
		// The 2022 file holds the same grant marked 継続, with its own total.
		assertTrue(Files.readString(new File(dir, "2022/grant_in_aid.csv").toPath()).contains("\"2022\",\"23456789\",\"390000\",\"継続\""));
	}

	@Test
	void theScopusKakenAndProjectListsOfTheTopOrganization() throws Exception {
		// The row starts with an empty cell, then the romanized full name split into surname and
		// given name, and it ends with a Scopus id.
		assertRow(rows(erd, "organization/10992/scopus-masterlist.xlsx", "Masterlist入力用"), r -> r.startsWith("|Sato Hanako|Sato|Hanako|") && r.contains("|23456789|https://nrid.nii.ac.jp/en/nrid/1000023456789/|") && r.endsWith("|2-s2.0-85100000003"));
		assertRow(rows(erd, "organization/10992/kaken-list.xlsx", "科研費リスト2"), r -> r.startsWith("20K11111|") && r.endsWith("|2021|1300000"));
		assertRow(rows(erd, "organization/10992/kaken-list.xlsx", "研究分野"), "00123456|山田 太郎|情報学"::equals);
		List<String> projects = rows(erd, "organization/10992/project-list.xlsx", "プロジェクトリスト");
		// Counts every row of the sheet, header rows included.
		assertEquals(6, projects.size(), projects.toString());
		assertRow(projects, r -> r.startsWith("山田 太郎|教授|") && r.endsWith("|寄附金収入|2023|情報学研究助成|2301D00001|山田 太郎|300000"));
	}

	@Test
	void theCouncilListAndOneProfileDocumentPerTeacher() throws Exception {
		// The first name cell joins the reading and the name with newlines.
		assertRow(rows(erd, "organization/10992/for-establish-council.xlsx", "教員調書"), r -> r.startsWith("30001|||教授|ヤマダ タロウ\n山田 太郎\n") && r.contains("|情報学||データベース論||2.0|2020〜||"));
		File profiles = new File(erd, "organization/10992/profile-for-establish-council");
		// Exactly these three files must be present; Set.of compares them whatever order list
		// returns.
		assertEquals(Set.of("@T73アクセス.xls", "教員個人調書-30001-山田太郎.docx", "教員個人調書-30002-佐藤花子.docx"), Set.of(profiles.list()));
		// The try closes both the document and the extractor.
		try (XWPFDocument doc = new XWPFDocument(Files.newInputStream(new File(profiles, "教員個人調書-30001-山田太郎.docx").toPath()));
				XWPFWordExtractor words = new XWPFWordExtractor(doc)) {
			String text = words.getText();
			assertTrue(text.contains("ヤマダ タロウ") && text.contains("サンプル学院 大学院 博士課程 修了") && text.contains("データベース論"), text);
		}
		// One row per profile document, with the document's file name in the first cell.
		assertRow(rows(profiles, "@T73アクセス.xls", "アクセス"), "教員個人調書-30001-山田太郎.docx||@MY,yamada.taro|@MY,yamada.taro"::equals);
	}

	@Test
	void theInputFilesShowOnTheDataSetTheIndexesAndTheLists() throws Exception {
		// The page of the shared run, where the stubs/erd inputs appear as timetable, project and
		// evaluation rows.
		String dataset = text(erd, "person/30001/dataset.html");
		// three takers of the timetable, two of them with a result of the subject; 2 credits shared by two teachers
		assertTrue(dataset.contains(" # 学期 コース 科目ID 時間割コード 授業名 期間 担当教員 クラス 開講 "), dataset);
		assertTrue(dataset.contains(" 1 前期 学部 T100123 10001 データベース論 前期 山田 太郎 佐藤 花子 A 月［10:25〜11:55］（理工学部A棟-101） 2 2 4 1 2 "), dataset);
		assertTrue(dataset.contains(" 山田 太郎 研究者データ連携に関する共同研究 2023 0 0 0 0 1 1500 0 0 0 0 1 1500 "), dataset);
		assertTrue(dataset.contains(" 2023 シニア 無 有 32.500 41.000 12.000 20.500 0.000 0.000 "), dataset);
		assertTrue(dataset.contains(" 2023 有 3.000 5.000 1.000 2.000 0.000 0.000 11.000 "), dataset);
		assertTrue(text(erd, "organization/10993/teacher-idx-ja.html").contains(" 山田 太郎 教授 / 基幹教員 "));
		assertRow(rows(erd, "organization/10992/person-list-academic.xlsx", "XXXXX"), r -> r.startsWith("00123456|30001|") && r.contains("|基幹教員 : 理工学部 情報工学科|") && r.contains("|情報学|情報学|"));
	}

	@Test
	void anOptionThatReadsTheRepositoryStopsWithoutAPKCS12File() throws Exception {
		ProgramRun r = edbERD("-for-JOINT-U-IR", directory("no-pkcs12").getPath());
		// A missing -pkcs12 for an option that reads the repository ends the run with exit 1 and
		// the usage line.
		assertEquals(1, r.exitValue);
		assertTrue(r.err.contains("Special Edition or Using Repository needs -pkcs12 parameter\nUsage: EdbERD -version\n"), r.err);
	}
}
