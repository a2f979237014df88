package jp.ac.ixteria.db.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;

/** Spreadsheets as EvalSheetProcessor writes its summary and EdbERD loads it again. */
class USSTest {
	@TempDir
	Path dir;

	private static EdbDoc.Container summaryTable(String title) {
		EdbDoc.Container head = EdbDoc.createTableRow().add(EdbDoc.createCell("EID"), EdbDoc.createCell("氏名"),
			EdbDoc.createCell("(1) 教育"), EdbDoc.createCell("備考"));
		EdbDoc.Container body = EdbDoc.createTableBody().add(
			EdbDoc.createTableRow().add(EdbDoc.createCell(new EdbDoc.IntegerText(101)), EdbDoc.createCell("山田 太郎"),
				EdbDoc.createCell(new EdbDoc.RealText(2, 12.5)),
				EdbDoc.createCell().add(new EdbDoc.Text("a"), new EdbDocUSS.Text(","), EdbDoc.Text.NewLine, new EdbDoc.Text("b"))),
			EdbDoc.createTableRow().add(EdbDoc.createCell(new EdbDoc.IntegerText(102)), EdbDoc.createCell(1, 2),
				EdbDoc.createCell("")));
		return EdbDoc.createTable(title).add(head.enclosedBy(EdbDoc.CT.TableHead), body);
	}

	@Test
	void sheetIsWrittenAsXlsxAndReadBack() throws Exception {
		EdbDoc doc = EdbDoc.getInstance(new EDB(), new EdbDocUSS());
		doc.putDocumentHeader("集計");
		doc.print(EdbDoc.createParagraph("not in a table"), summaryTable("集計"), summaryTable("件数"));
		File base = dir.resolve("evalsheet-summary").toFile();
		USS.waitForSpreadSheetSavers(((EdbDocUSS)doc.getEngine()).getUSS().saveSpreadSheets(base, 0x45, false));

		try (XSSFWorkbook wb = new XSSFWorkbook(new File(base + ".xlsx"))) {
			assertEquals(2, wb.getNumberOfSheets());
			Sheet sh = wb.getSheet("集計");
			assertEquals("氏名", sh.getRow(0).getCell(1).getStringCellValue());
			assertEquals(CellType.NUMERIC, sh.getRow(1).getCell(0).getCellType());
			assertEquals(101.0, sh.getRow(1).getCell(0).getNumericCellValue());
			assertEquals(12.5, sh.getRow(1).getCell(2).getNumericCellValue());
			assertEquals("a,\nb", sh.getRow(1).getCell(3).getStringCellValue());
			assertNull(sh.getRow(2).getCell(2));
			assertEquals(2, sh.getLastRowNum());
		}
		assertTrue(Files.readString(new File(base + ".csv").toPath()).startsWith("EID,氏名,(1) 教育,備考"));
		assertTrue(new File(base + "-件数.csv").isFile());

		USS loaded = new USS(new UTLF(new File(base + ".utlf")));
		USS.USheet sheet = loaded.getSheet("集計");
		USS.URow row = sheet.getRows().get(1);
		assertEquals("102", row.getValue(sheet, "EID").getText());
		assertTrue(row.getValue(sheet, "氏名").isNull());
		assertNull(row.getValue(sheet, "no such column"));
	}
}
