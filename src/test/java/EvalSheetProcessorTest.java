import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateStandIn;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.evalsheet.ESCommon;

/**
 * EvalSheetProcessor in its three modes, run as the README runs it, against the EDB gate stand-in, the
 * UTLF repository stand-in and the input in stubs/evalsheet; then the distribution ranks of its graphs.
 * The evaluation sheets are (unshown) windows, so the program needs a display (xvfb-run), and gnuplot.
 */
class EvalSheetProcessorTest {
	@TempDir
	static Path work;
	static EdbGateStandIn gate;
	static final File IN = new File("stubs/evalsheet").getAbsoluteFile();

	@BeforeAll
	static void startGate() throws Exception {
		// The gate keeps its files under "gate" so they stay apart from the modes' output
		// directories.
		gate = EdbGateStandIn.start(0, 0, new File("stubs/edbgate/data"), work.resolve("gate").toFile());
		// The key of 30003 is issued with this passphrase; pass.txt holds the same passphrase
		// followed by a newline.
		gate.issuePKCS12(30003, work.resolve("S30003.p12").toFile(), "p12-secret".toCharArray());
		Files.writeString(work.resolve("pass.txt"), "p12-secret\n");
	}

	@AfterAll
	static void stopGate() throws Exception {
		gate.stop();
	}

	/** Runs EvalSheetProcessor as the README does, in dir; returns what it wrote to stderr. */
	static String run(File dir, String... args) throws Exception {
		// Copied into a new list, since settings are added to it.
		List<String> settings = new ArrayList<String>(ProgramRun.gate(gate));
		// The repository path is absolute because the program runs in dir, not here.
		settings.add("-Dedb.repository=" + new File("stubs/repository").getAbsolutePath());
		List<String> cmd = new ArrayList<String>(Arrays.asList("-pkcs12", work.resolve("S30003.p12").toString(),
			"-pkcs12pass", work.resolve("pass.txt").toString(), "-indir", new File(IN, "reports").getPath(), "-outdir", "out",
			"-graph-conf", new File(IN, "graph.utlf").getPath(), "-pdf-maker-script", new File(dir, "no-make-pdf.sh").getPath()));
		cmd.addAll(Arrays.asList(args));
		new File(dir, "document").mkdirs();    // as the README's "mkdir -p document"
		// Run in dir, so the relative -outdir "out" lands in dir/out.
		ProgramRun r = ProgramRun.run(new ProcessBuilder().directory(dir), settings, "EvalSheetProcessor", cmd.toArray(new String[0]));
		assertEquals(0, r.exitValue, r.err);
		return r.err;
	}

	static String read(File f) throws Exception {
		assertTrue(f.isFile(), f + " is missing");
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** The CSV row (of a summary spreadsheet) whose first cell is eid, by column name. */
	static List<String> row(List<String> lines, String eid) {
		// The limit -1 keeps trailing empty cells so indexes from the head line stay aligned; the
		// trailing comma stops 3000 from matching 30001.
		for (String line : lines) if (line.startsWith(eid + ",")) return Arrays.asList(line.split(",", -1));
		throw new AssertionError("no row for " + eid);
	}

	@Test
	void defaultModeWritesTheSheetsPagesGraphsSummariesAccessSheetAndLaunchers() throws Exception {
		File dir = work.resolve("default").toFile();
		String err = run(dir, "-person-list", new File(IN, "persons.xlsx").getPath(),
			"-organization-list", new File(IN, "organizations.xlsx").getPath());
		File out = new File(dir, "out");
		for (String f : new String[] { "evalsheet.utlf", "evalsheet.html", "evalsheet.tex", "evalsheet-2.png", "evalsheet-2-rank.png" })
			assertTrue(new File(out, "data/S30001/" + f).isFile(), f);
		assertTrue(read(new File(out, "data/S30001/evalsheet.tex")).startsWith("\\begin{教員業績評価シート}{30001}{山田 太郎}"));
		// 30004 is on the list without a report; 佐藤 (no EID in the list) is found by the personnel ledger
		assertTrue(read(new File(out, "data/S30004/evalsheet.html")).contains("業績報告されていません"));
		assertTrue(read(new File(out, "1-Submitted.html")).contains("提出者=2人/3"));
		assertTrue(read(new File(out, "0-TableOfContents.html")).contains("href=\"2-Distribution.html\""));
		assertTrue(read(new File(out, "2-Distribution.html")).contains("graph/evalsheet-2-Professor.png"));
		byte[] png = Files.readAllBytes(new File(out, "graph/evalsheet-2.png").toPath());
		// A PNG file starts with byte 0x89 followed by the letters PNG, so bytes 1–3 are checked.
		assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
		for (String f : new String[] { "summary/summary.html", "summary/summary.xlsx", "summary/all-works.html", "summary/all-works.xlsx",
				"summary/all-works-detail.xlsx", "division/rikou/summary-evalsheet.xlsx", "@T73アクセス.xls" })
			assertTrue(new File(out, f).isFile(), f);
		// (2) 研究: ② SNIP 150×1.0 + 国際 70×1.0; ⑥ 1200·log10(1+300/1000); ⑦ 200·log10(1+100/100)
		List<String> lines = Files.readAllLines(new File(out, "summary/summary.csv").toPath());
		List<String> head = Arrays.asList(lines.get(0).split(","));
		List<String> yamada = row(lines, "30001"), sato = row(lines, "30002");
		assertEquals(220.0, Double.parseDouble(yamada.get(head.indexOf("(2)-②"))), 1e-9);
		// 1 + 300/1000 = 1.3, so about 136.73.
		assertEquals(1200 * Math.log10(1.3), Double.parseDouble(yamada.get(head.indexOf("(2)-⑥"))), 1e-9);
		// 220 + 136.73 + 60.21 ≈ 416.94.
		assertEquals(220 + 1200 * Math.log10(1.3) + 200 * Math.log10(2), Double.parseDouble(yamada.get(head.indexOf("(2) 研究"))), 1e-9);
		// SNIP chosen but no SNIP value: counted as an international paper without SNIP, 70 × 共著 0.2
		assertEquals(14.0, Double.parseDouble(sato.get(head.indexOf("(2)-②"))), 1e-9);
		assertEquals("若手", sato.get(head.indexOf("年齢")));
		assertTrue(read(new File(out, "summary/SNIP-exists.jnlp")).contains("<argument>40001</argument>"));
		assertTrue(read(new File(out, "summary/SNIP-not-exists.jnlp")).contains("<argument>40002</argument>"));
		assertTrue(read(new File(dir, "document/reported.utlf")).contains("30002"));
		// no PDF maker here: the step is reported and the .tex files stay
		assertTrue(err.contains("Cannot run program"), err);
	}

	@Test
	void ekpiModeWritesItsOwnSetAndThePickupListRejectsALateReport() throws Exception {
		File dir = work.resolve("ekpi").toFile();
		String err = run(dir, "-mode", "EKPI", "-pickup-list", new File(IN, "pickup.utlf").getPath(),
			"-person-list", new File(IN, "persons.xlsx").getPath(), "-organization-list", new File(IN, "organizations.xlsx").getPath());
		File out = new File(dir, "out");
		assertTrue(err.contains("Report from 30002 has been REJECTED!"), err);
		assertTrue(new File(out, "data/S30001/ekpi.utlf").isFile());
		assertFalse(new File(out, "data/S30002/ekpi.utlf").exists());
		assertTrue(read(new File(out, "1-Submitted-ekpi.html")).contains("教員E-KPI"));
		assertTrue(new File(out, "2-Distribution-ekpi.html").isFile());
		List<String> lines = Files.readAllLines(new File(out, "summary/summary-ekpi.csv").toPath());
		List<String> head = Arrays.asList(lines.get(0).split(","));
		List<String> yamada = row(lines, "30001");
		// The E-KPI total adds 150 to the research points: about 566.94.
		assertEquals(150 + 220 + 1200 * Math.log10(1.3) + 200 * Math.log10(2), Double.parseDouble(yamada.get(head.indexOf("合計"))), 1e-9);
		assertFalse(new File(dir, "document/reported.utlf").exists());
	}

	@Test
	void iamsModeWeighsTitlesAndCountsSNIPPapersOncePerDivision() throws Exception {
		File dir = work.resolve("iams").toFile();
		run(dir, "-mode", "IAMS", "-person-list", new File(IN, "persons-iams.xlsx").getPath(),
			"-organization-list", new File(IN, "organizations-iams.xlsx").getPath());
		File out = new File(dir, "out");
		String iams = read(new File(out, "division/enzyme/iams.utlf"));
		// Splitting with -1 keeps trailing empties, so the piece count minus one is the number of
		// matches even when the last one ends the text.
		assertEquals(1, iams.split("/Work/EID\tinteger\t40001\n", -1).length - 1, iams);
		assertTrue(read(new File(out, "1-Submitted-iams.html")).contains("山田 太郎"));
		assertTrue(new File(out, "2-Distribution-iams.html").isFile());
		try (Workbook wb = WorkbookFactory.create(new FileInputStream(new File(out, "iams-summary.xlsx")))) {
			Sheet sh = wb.getSheetAt(0);
			Row org = sh.getRow(1), yamada = sh.getRow(2), sato = sh.getRow(3);
			// 教授 1.0 + 准教授 0.8; only the SNIP paper (SNIP 1.2 >= 0.7) counts, once for the division
			assertEquals(1.8, org.getCell(4).getNumericCellValue(), 1e-9);
			assertEquals(150.0, org.getCell(5).getNumericCellValue(), 1e-9);
			// 150 / 1.8 ≈ 83.33 per weighted title.
			assertEquals(150.0 / 1.8, org.getCell(6).getNumericCellValue(), 1e-9);
			// ⑥ of the division: the summed funds (300 + 150) converted once
			assertEquals(1200 * Math.log10(1 + 450.0 / 1000), org.getCell(7).getNumericCellValue(), 1e-9);
			assertEquals("山田 太郎", yamada.getCell(2).getStringCellValue());
			assertEquals(1.0, yamada.getCell(4).getNumericCellValue(), 1e-9);
			assertEquals(0.8, sato.getCell(4).getNumericCellValue(), 1e-9);
			// 佐藤's SNIP paper has no SNIP value: 0 points in IAMS
			assertEquals(0.0, sato.getCell(5).getNumericCellValue(), 1e-9);
		}
	}

	@Test
	void aMissingListPrintsTheUsage() throws Exception {
		File dir = work.resolve("usage").toFile();
		String err = run(dir, "-person-list", new File(IN, "persons.xlsx").getPath());
		assertTrue(err.contains("Person / Organization List was not specified.\nUsage: EvalSheetProcessor -pkcs12 <PKCS#12>\n"
			+ "Usage: EvalSheetProcessor <EID-of-person>\nUsage: EvalSheetProcessor -version\n"), err);
	}

	/** The distribution and rank graphs, read from the data handed to gnuplot (a stand-in command that keeps it). */
	@Nested
	class DistributionRanks {
		final EvalSheetProcessor.Mgr mgr = new EvalSheetProcessor.Mgr();
		final List<ESCommon.ESC_Summary> values = new ArrayList<ESCommon.ESC_Summary>();

		DistributionRanks() throws Exception {
			File plot = work.resolve("keep-plot.sh").toFile();
			// The script saves stdin to a temporary file, then renames it after the first "set
			// output" path with ".gp" added, so each graph's gnuplot input stays readable.
			Files.writeString(plot.toPath(), "#!/bin/sh\nt=$(mktemp)\ncat > \"$t\"\n"
				+ "mv \"$t\" \"$(sed -n \"s/^set output '\\(.*\\)'$/\\1/p\" \"$t\" | head -n 1).gp\"\n");
			plot.setExecutable(true);
			UDict conf = new UDict();
			conf.putObject(new UPath("GnuPlot"), new UString(plot.getPath()));
			mgr.grapherStart(conf);
			// The maximum passed to the graphs below is 300; the 0 tests how a zero value is
			// treated.
			for (double v : new double[] { 100, 300, 200, 0 })
				values.add(new ESCommon.ESC_Summary() {
					// Each anonymous summary captures its own loop value.
					@Override public double getValue() { return v; }
				});
		}

		/** The values of the series name in the gnuplot data of file, by x label. */
		List<String> series(File file, String name) throws Exception {
			// The grapher is ended first so the script has read all its input and renamed the file
			// before it is read.
			if (mgr.grapher != null) mgr.grapherTerminate();
			List<String> rows = new ArrayList<String>();
			boolean in = false;
			// The graph is written to file + ".png" and the script appends ".gp".
			for (String line : Files.readAllLines(new File(file + ".png.gp").toPath())) {
				// A series block starts at its "Item" line and ends at gnuplot's "e" line.
				if (line.equals("Item\t\"" + name + "\"")) in = true;
				else if (line.startsWith("e\t")) in = false;
				else if (in) rows.add(line);
			}
			return rows;
		}

		@Test
		void theTopValueIsRankedFirst() throws Exception {
			File gfn = work.resolve("rank").toFile();
			EvalSheetProcessor.createDistribution_rank(mgr, gfn.getPath(), 0, new MLText("rank"), values, 300);
			// The top value goes to the marked series as "*1" and is zero in points; the rest
			// follow in descending order, with 0 last.
			assertEquals(Arrays.asList("\"*1\"\t300.0", "\"\"\t0.0", "\"\"\t0.0", "\"\"\t0.0"), series(gfn, "*"));
			assertEquals(Arrays.asList("\"*1\"\t0.0", "\"\"\t200.0", "\"\"\t100.0", "\"\"\t0.0"), series(gfn, "points"));
		}

		@Test
		void theHistogramCountsEveryNonZeroValueIncludingTheMaximum() throws Exception {
			File gfn = work.resolve("histogram").toFile();
			EvalSheetProcessor.createDistribution_title(mgr, gfn.getPath(), 0, new MLText("histogram"), values, 300);
			// the axis runs to 400 in 50 bins of 8: 300 is marked in [296, 304), 0 is left out
			assertTrue(series(gfn, "*").contains("\"*<304\"\t1.0"));
			double persons = 0;
			for (String r : series(gfn, "#persons")) persons += Double.parseDouble(r.split("\t")[1]);
			// There are three non-zero values; 300 counts in the marked series, which leaves 2 in
			// #persons.
			assertEquals(2.0, persons);
		}
	}
}
