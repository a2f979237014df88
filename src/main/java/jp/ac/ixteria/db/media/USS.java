/*
 * Holds spreadsheet data as named sheets, each with column names and rows of UObject values,
 * filled by EdbDocUSS, by UWorkbook or from a saved UTLF. Saving builds one Saver per format bit
 * in the mask. Each Saver writes its file and then releases a latch. Callers can therefore write
 * synchronously, in new threads or through a SaverMgr, and later block in
 * waitForSpreadSheetSavers. Sheets and rows are plain mutable lists shared with callers.
 */
package jp.ac.ixteria.db.media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UBoolean;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UNull;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReal;
import jp.ac.ixteria.db.utlf.content.UString;

/**
 * 表計算の表(Universal SpreadSheet)．シートの並びで，シートは列名の並びと行の並び．
 * saveSpreadSheets の mask で書き出す形を選ぶ:
 * 0x01 UTLF (.utlf)，0x02 Excel (.xls)，0x04 CSV UTF-8 (.csv)，0x08 CSV MS932 (.CSV)，0x40 Excel (.xlsx)．
 * CSV は最初のシートを名前.csv に，その後のシートを 名前-シート名.csv に書く．
 * UTLF では中身の辞書のシート名の鍵に，列名の配列と行ごとの値の配列を並べた配列を置く．
 */
public class USS implements Iterable<USS.USheet> {
	/**
	 * These are the mask bits: 0x10 and 0x20 select nothing, and each Saver gets exactly one of
	 * these values as its format.
	 */
	private static final int MASK_UTLF = 0x01;
	private static final int MASK_XLS = 0x02;
	private static final int MASK_CSV_UTF8 = 0x04;
	private static final int MASK_CSV_MS932 = 0x08;
	private static final int MASK_XLSX = 0x40;

	private final List<USheet> sheets = new ArrayList<>();

	USS() {
	}

	/** UTLF に書かれた表を読む． */
	public USS(UTLF utlf) throws UTLFException {
		UDict dict = utlf.getContentDict();
		// A document with no content dictionary is rejected.
		if(dict == null) throw new UTLFException("Illegal USS");
		// Each key becomes a sheet, in key order; the first array under it gives the column names
		// and each later array gives a row.
		for(String name : dict.getKeySet()) {
			USheet sheet = addSheet(name);
			boolean header = true;
			for(UArray a : dict.getObjectList(UArray.class, name)) {
				List<UObject> cells = new ArrayList<>();
				for(UObject o : a) cells.add(o);
				if(header) {
					// A header cell with no text becomes an empty column name.
					for(UObject o : cells) sheet.columns.add(o.getText() != null ? o.getText() : "");
					header = false;
				} else
					sheet.rows.add(new URow(cells));
			}
		}
	}

	/** シートを足す．同じ名前のものが有ればそれを返す． */
	USheet addSheet(String name) {
		// Lookup is linear by exact name, so adding "Sheet1" twice gives the same sheet and keeps
		// its rows.
		USheet sheet = getSheet(name);
		if(sheet == null) sheets.add(sheet = new USheet(name));
		return sheet;
	}

	public USheet getSheet(String name) {
		for(USheet sheet : sheets)
			if(sheet.name.equals(name)) return sheet;
		return null;
	}

	public List<USheet> getSheetList() {
		// Returns the live list, so a caller's changes change this USS.
		return sheets;
	}

	@Override
	public Iterator<USheet> iterator() {
		return sheets.iterator();
	}

	//--------------------------------------------------------------------
	//	シートと行
	//--------------------------------------------------------------------
	public static class USheet implements Iterable<URow> {
		private final String name;
		/**
		 * Package-visible so that EdbDocUSS and UWorkbook fill these lists directly.
		 */
		final List<String> columns = new ArrayList<>();
		final List<URow> rows = new ArrayList<>();

		USheet(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public List<URow> getRows() {
			return rows;
		}

		@Override
		public Iterator<URow> iterator() {
			return rows.iterator();
		}
	}

	public static class URow {
		/**
		 * Cell i belongs to column i of the sheet; a row may be shorter or longer than the column
		 * list.
		 */
		final List<UObject> cells;

		URow(List<UObject> cells) {
			this.cells = cells;
		}

		/** sheet の列 column の値．列が無ければ null，空の欄は UNull． */
		public UObject getValue(USheet sheet, String column) {
			// indexOf takes the first match, so with duplicate names only the first such column is
			// reachable.
			int idx = sheet.columns.indexOf(column);
			if(idx < 0) return null;
			// A cell past the end of a short row, or a null cell, reads as UNull, which tells an
			// empty cell apart from an unknown column.
			UObject o = idx < cells.size() ? cells.get(idx) : null;
			return o != null ? o : new UNull();
		}

		public boolean isEmpty() {
			for(UObject o : cells)
				if(o != null && TextUtility.textIsValid(o.getText())) return false;
			return true;
		}
	}

	//--------------------------------------------------------------------
	//	書き出し
	//--------------------------------------------------------------------
	/** ファイルひとつの書き出し．終われば waitForSpreadSheetSavers の待ちが解ける． */
	public static class Saver implements Runnable {
		private final USS uss;
		private final File file;
		private final int format;
		/**
		 * Holds one count per Saver, so await returns once this file is done.
		 */
		private final CountDownLatch done = new CountDownLatch(1);

		Saver(USS uss, File file, int format) {
			this.uss = uss;
			this.file = file;
			this.format = format;
		}

		void save() throws IOException {
			try {
				// A format value outside the five masks writes nothing.
				switch(format) {
					case MASK_UTLF: uss.saveUTLF(file); break;
					case MASK_XLS: uss.saveWorkbook(new HSSFWorkbook(), file); break;
					case MASK_XLSX: uss.saveWorkbook(new XSSFWorkbook(), file); break;
					case MASK_CSV_UTF8: uss.saveCSV(file, IOUtility.CS_UTF8); break;
					case MASK_CSV_MS932: uss.saveCSV(file, IOUtility.CS_MS932); break;
				}
			} finally {
				// Counting down in finally wakes waiters even when writing fails.
				done.countDown();
			}
		}

		@Override
		public void run() {
			try {
				save();
			} catch(IOException ex) {
				// In a thread the failure can only be printed; the latch is already released.
				System.err.println(ex);
			}
		}
	}

	/** 書き出しを受け持つワーカー */
	public static class SaverMgr extends TaskWorkers {
		public SaverMgr(int n) {
			super(n);
		}
	}

	/**
	 * Example: base "out" with mask 0x05 gives out.utlf and out.csv; with 0x08 the MS932 CSV goes
	 * to out.CSV, which differs from the UTF-8 file only by case.
	 */
	private List<Saver> createSavers(File base, int mask) {
		List<Saver> savers = new ArrayList<>();
		String path = base.getPath();
		if((mask & MASK_UTLF) != 0) savers.add(new Saver(this, new File(path + ".utlf"), MASK_UTLF));
		if((mask & MASK_XLS) != 0) savers.add(new Saver(this, new File(path + ".xls"), MASK_XLS));
		if((mask & MASK_CSV_UTF8) != 0) savers.add(new Saver(this, new File(path + ".csv"), MASK_CSV_UTF8));
		if((mask & MASK_CSV_MS932) != 0) savers.add(new Saver(this, new File(path + ".CSV"), MASK_CSV_MS932));
		if((mask & MASK_XLSX) != 0) savers.add(new Saver(this, new File(path + ".xlsx"), MASK_XLSX));
		return savers;
	}

	/** base に拡張子を付けたファイルに，mask の形で書き出す．書き終わってから返る． */
	public List<Saver> saveSpreadSheets(File base, int mask) throws IOException {
		List<Saver> savers = createSavers(base, mask);
		// Writes one file after another on the caller's thread; the first failure stops the rest
		// and propagates.
		for(Saver saver : savers) saver.save();
		return savers;
	}

	/** wait が false なら，書き出しを別のスレッドで始めて返る． */
	public List<Saver> saveSpreadSheets(File base, int mask, boolean wait) throws IOException {
		if(wait) return saveSpreadSheets(base, mask);
		List<Saver> savers = createSavers(base, mask);
		// Starts one new thread per file; errors are only printed, and callers wait with
		// waitForSpreadSheetSavers.
		for(Saver saver : savers) new Thread(saver, "USS.Saver").start();
		return savers;
	}

	/** mgr が有れば書き出しを mgr に任せて返る． */
	public List<Saver> saveSpreadSheets(File base, int mask, SaverMgr mgr) throws IOException {
		if(mgr == null) return saveSpreadSheets(base, mask);
		List<Saver> savers = createSavers(base, mask);
		for(Saver saver : savers) mgr.startWorker(saver);
		return savers;
	}

	public static void waitForSpreadSheetSavers(List<Saver> savers) {
		for(Saver saver : savers) {
			try {
				// Awaits in list order; savers that already ran synchronously return at once.
				saver.done.await();
			} catch(InterruptedException ex) {
				// On interrupt, keeps the flag and stops waiting, so some savers may still be
				// running.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private void saveUTLF(File file) throws IOException {
		UDict dict = new UDict();
		for(USheet sheet : sheets) {
			UArray header = new UArray();
			for(String c : sheet.columns) header.addObject(new UString(c));
			UArray rows = new UArray();
			// The header array comes first, matching what the UTLF constructor reads back.
			rows.addObject(header);
			for(URow row : sheet.rows) {
				UArray a = new UArray();
				// Null cells are stored as UNull so that cell positions are kept.
				for(UObject o : row.cells) a.addObject(o != null ? o : new UNull());
				rows.addObject(a);
			}
			dict.putObject(new UPath(sheet.name), rows);
		}
		UTLF utlf = new UTLF();
		utlf.setDateNow();
		utlf.setContentDict(dict);
		try {
			utlf.save(file);
		} catch(UTLFException ex) {
			// Only the message of the UTLF error is kept.
			throw new IOException(ex.getMessage());
		}
	}

	private void saveWorkbook(Workbook wb, File file) throws IOException {
		// Both the workbook and the stream are closed when the block ends, including on failure.
		try(wb; OutputStream out = new FileOutputStream(file)) {
			for(USheet sheet : sheets) {
				// POI's createSafeSheetName replaces characters Excel forbids in sheet names and
				// shortens names to Excel's length limit.
				Sheet sh = wb.createSheet(WorkbookUtil.createSafeSheetName(sheet.name));
				int r = 0;
				// Row 0 is the header only when columns exist; otherwise data starts at row 0.
				if(!sheet.columns.isEmpty()) {
					Row row = sh.createRow(r++);
					for(int c = 0; c < sheet.columns.size(); c++) row.createCell(c).setCellValue(sheet.columns.get(c));
				}
				for(URow ur : sheet.rows) {
					Row row = sh.createRow(r++);
					for(int c = 0; c < ur.cells.size(); c++) {
						UObject o = ur.cells.get(c);
						// Null and UNull cells create no cell, so the sheet shows a blank there.
						if(o == null || o.isNull()) continue;
						Cell cell = row.createCell(c);
						// Numbers are stored from their text form as doubles, booleans as Excel
						// booleans, and everything else as text.
						if(o instanceof UInteger || o instanceof UReal) cell.setCellValue(Double.parseDouble(o.getText()));
						else if(o instanceof UBoolean) cell.setCellValue(((UBoolean)o).isTrue());
						else if(o.getText() != null) cell.setCellValue(o.getText());
					}
				}
			}
			wb.write(out);
		}
	}

	private void saveCSV(File file, Charset cs) throws IOException {
		String path = file.getPath();
		int dot = path.lastIndexOf('.');
		boolean first = true;
		for(USheet sheet : sheets) {
			// The first sheet uses the file name as given; later sheets insert "-" and the sheet
			// name before the extension, for example out.csv and then out-Totals.csv.
			File f = first ? file : new File(path.substring(0, dot) + "-" + sheet.name + path.substring(dot));
			first = false;
			try(Writer wr = new OutputStreamWriter(new FileOutputStream(f), cs);
				CSVPrinter csv = new CSVPrinter(wr, CSVFormat.DEFAULT)) {
				// No header line is written when the sheet has no column names.
				if(!sheet.columns.isEmpty()) csv.printRecord(sheet.columns);
				for(URow row : sheet.rows) {
					List<String> values = new ArrayList<>();
					// Null cells and cells without text become empty fields, so every record keeps
					// its cell count.
					for(UObject o : row.cells) values.add(o != null && o.getText() != null ? o.getText() : "");
					csv.printRecord(values);
				}
			}
		}
	}
}
