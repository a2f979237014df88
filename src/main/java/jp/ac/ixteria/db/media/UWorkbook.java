/*
 * Reads an Excel workbook through Apache POI into a USS. Each sheet becomes a USS sheet: a chosen
 * row gives the column names, and the rows after it, less a number skipped, become rows of typed
 * values. Both entry points open the workbook with the password and close it once load returns.
 */
package jp.ac.ixteria.db.media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import jp.ac.ixteria.db.utlf.content.UBoolean;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UNull;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UReal;
import jp.ac.ixteria.db.utlf.content.UString;

/**
 * Excel の本(xls, xlsx)を USS として読む．
 */
public class UWorkbook {

	/**
	 * 各シートの headerRow 行目(0から)を列名とし，その後 skipRows 行を飛ばした残りを行とする．
	 * 列は firstColumn 列目(0から)から．password は暗号化された本のもの(無ければ null)．
	 */
	public static USS loadAsUSS(InputStream in, int headerRow, int firstColumn, String password, int skipRows) throws IOException {
		try(Workbook wb = WorkbookFactory.create(in, password)) {
			return load(wb, headerRow, firstColumn, skipRows);
		}
	}

	public static USS loadAsUSS(File file, int headerRow, int firstColumn, String password, int skipRows) throws IOException {
		// The third argument opens the file read-only.
		try(Workbook wb = WorkbookFactory.create(file, password, true)) {
			return load(wb, headerRow, firstColumn, skipRows);
		}
	}

	private static USS load(Workbook wb, int headerRow, int firstColumn, int skipRows) {
		USS uss = new USS();
		DataFormatter fmt = new DataFormatter();
		for(Sheet sh : wb) {
			USS.USheet sheet = uss.addSheet(sh.getSheetName());
			// A missing header row leaves the sheet without column names, but its rows are still
			// read.
			Row header = sh.getRow(headerRow);
			// getLastCellNum is one past the last cell, so the loop runs from firstColumn through
			// that cell; a row with no cells gives -1 and adds nothing.
			if(header != null)
				for(int c = firstColumn; c < header.getLastCellNum(); c++)
					sheet.columns.add(fmt.formatCellValue(header.getCell(c)).trim());
			// Example: headerRow 0 and skipRows 2 start the data at row 3; getLastRowNum is
			// inclusive.
			for(int r = headerRow + 1 + skipRows; r <= sh.getLastRowNum(); r++) {
				Row row = sh.getRow(r);
				List<UObject> cells = new ArrayList<>();
				// A missing row is still added as an empty URow, which keeps row positions.
				if(row != null)
					for(int c = firstColumn; c < row.getLastCellNum(); c++)
						cells.add(toUObject(row.getCell(c)));
				sheet.rows.add(new USS.URow(cells));
			}
		}
		return uss;
	}

	private static UObject toUObject(Cell cell) {
		if(cell == null) return new UNull();
		CellType type = cell.getCellType();
		// Formulas are read by their cached result, not recalculated.
		if(type == CellType.FORMULA) type = cell.getCachedFormulaResultType();
		switch(type) {
			case STRING:
				return new UString(cell.getStringCellValue());
			case BOOLEAN:
				return new UBoolean(cell.getBooleanCellValue());
			case NUMERIC:
				// Date-formatted numbers keep only the year, month and day.
				if(DateUtil.isCellDateFormatted(cell)) {
					java.time.LocalDateTime d = cell.getLocalDateTimeCellValue();
					return new UDate(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
				}
				double v = cell.getNumericCellValue();
				// Whole numbers below 1e15 in magnitude become UInteger, well inside the range of
				// long: 3.0 gives 3, while 2.5 stays UReal.
				if(v == Math.rint(v) && Math.abs(v) < 1e15) return new UInteger((long)v);
				return new UReal(v);
			default:
				// Blank, error and other cell types become UNull.
				return new UNull();
		}
	}
}
