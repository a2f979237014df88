/*
 * Receives document events from the EdbDoc printer and builds a USS in memory, which getUSS
 * returns once printing ends. Container begin and end calls drive a small state machine. A Table
 * pushes the current sheet and its end pops it, a TableTitle switches the sheet, and a TableHead
 * marks header rows. A TableRow collects cells, and a Cell buffers the characters that reach
 * enginePutc. engineTextPrint tracks whether a cell holds a single number.
 */
package jp.ac.ixteria.db.media;

import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UNull;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UReal;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.PLAIN;

/**
 * 文書の表を USS (表計算の表)に写すエンジン．DML は "EdbDocUSS"．
 * 文書の題名(EdbPrint.printStart の題名)が既定のシートで，表の題名(TableTitle)の後はその名前のシートに書く
 * (表の中の題名なら表の終わりまで)．
 * 表の頭(TableHead)の最初の行がシートの列名，ほかの行がシートの行で，セルの文字列が値になる．
 * 整数・実数の要素(IntegerText, RealText)だけのセルは数の値になる．表の外の文字は捨てる．
 */
public class EdbDocUSS extends PLAIN {
	private static final String DocML_USS = "EdbDocUSS";

	/** USS にだけ出力する文字列要素 */
	public static class Text extends EdbDoc.Text {
		public Text(String s) {
			super(s);
			limitDML(DocML_USS);
		}
	}

	private final USS uss = new USS();
	private String defaultName = "Sheet1";
	private USS.USheet sheet = null;
	/**
	 * Null entries are pushed when a table starts before any sheet exists, so the pop restores the
	 * lazy default.
	 */
	private final List<USS.USheet> sheets = new ArrayList<>();	// 表ごとのシートの積み重ね
	private boolean inHead = false;
	private List<UObject> row = null;
	private StringBuilder cell = null;
	private UObject number = null;		// セルの中身が数の要素だけならその値

	public EdbDocUSS() {
	}

	public USS getUSS() {
		return uss;
	}

	@Override
	public String engineGetDML() {
		return DocML_USS;
	}

	@Override
	public void enginePutc(char c) {
		lastc = c;
		// Characters outside a cell are dropped.
		if(cell != null) cell.append(c);
	}

	@Override
	public void enginePutDocumentHeader(String title) {
		// A later header resets sheet, so the default sheet is created lazily under the new title
		// on the next row.
		defaultName = title != null && !title.isEmpty() ? title : "Sheet1";
		sheet = null;
	}

	/** 書いているシート．既定のシートは行を書くときに作る． */
	private USS.USheet currentSheet() {
		if(sheet == null) sheet = uss.addSheet(defaultName);
		return sheet;
	}

	@Override
	public void engineTextPrint(EdbDoc.Text text) {
		// The test runs before the text is passed on, so empty means the cell held only blanks
		// before this element. A first numeric element sets number, and any later non-blank text,
		// including a second number, clears it. So "12" gives UInteger 12, while "12 pages" or "1
		// 2" gives a string.
		if(cell != null) {
			boolean empty = cell.toString().trim().isEmpty();
			if(text instanceof EdbDoc.IntegerText && empty && number == null)
				number = new UInteger(((EdbDoc.IntegerText)text).getValue());
			else if(text instanceof EdbDoc.RealText && empty && number == null)
				number = new UReal(((EdbDoc.RealText)text).getValue());
			else if(text.getText().toString().trim().length() > 0)
				number = null;
		}
		super.engineTextPrint(text);
	}

	@Override
	public void engineContainerBegin(EdbDoc.Container con) {
		EdbDoc.CT type = con.getType();
		if(type == EdbDoc.CT.Table) {
			// Pushes the sheet in use, so a title inside this table affects only this table.
			sheets.add(sheet);
		} else if(type == EdbDoc.CT.TableTitle) {
			// 題名はシート名にする(文字はセルの外なので捨てられる)
			String title = con.collectText(null).toString().trim();
			// A blank title keeps the current sheet; a title equal to an existing sheet's name
			// reuses that sheet.
			if(!title.isEmpty()) sheet = uss.addSheet(title);
		} else if(type == EdbDoc.CT.TableHead) {
			inHead = true;
		} else if(type == EdbDoc.CT.TableRow) {
			row = new ArrayList<>();
		} else if(type == EdbDoc.CT.Cell) {
			cell = new StringBuilder();
			number = null;
		} else
			super.engineContainerBegin(con);
	}

	@Override
	public void engineContainerEnd(EdbDoc.Container con) {
		EdbDoc.CT type = con.getType();
		if(type == EdbDoc.CT.Table) {
			sheet = sheets.remove(sheets.size() - 1);
		} else if(type == EdbDoc.CT.TableHead) {
			inHead = false;
		} else if(type == EdbDoc.CT.TableRow) {
			USS.USheet sh = currentSheet();
			// Only the first header row becomes column names; later header rows, and every header
			// row once columns exist, are stored as ordinary rows. Null cells become empty names.
			if(inHead && sh.columns.isEmpty()) {
				for(UObject o : row) sh.columns.add(o.isNull() ? "" : o.getText());
			} else
				sh.rows.add(new USS.URow(row));
			row = null;
		} else if(type == EdbDoc.CT.Cell) {
			String s = cell.toString().trim();
			// A number found by engineTextPrint beats the text; a blank cell becomes UNull.
			UObject value = number != null ? number : s.isEmpty() ? new UNull() : new UString(s);
			cell = null;
			// Cells outside a row are discarded.
			if(row != null) {
				row.add(value);
				// Pads a spanning cell with UNull so later cells stay under their columns: colspan
				// 3 adds the value and two nulls.
				for(int i = 1; i < con.getColSpan(); i++) row.add(new UNull());
			}
		} else if(type != EdbDoc.CT.TableTitle)
			super.engineContainerEnd(con);
	}
}
