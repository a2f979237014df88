/*
 * Converts spreadsheets to and from plain strings. parse and parsetoarray read every sheet of a
 * binary .xls workbook through Apache POI, XMLtoarray turns the Row and Data elements of an XML
 * spreadsheet into CSV lines, and saveXLS writes a string grid as a one-sheet workbook. The two
 * .xls readers convert cells the same way: text as is, booleans as "1" or "0", and numbers as text
 * without a trailing ".0". They differ in shape: parse keeps one array per row, while parsetoarray
 * puts all values in one list. Every method catches its own exceptions and prints their stack
 * traces, so a reader's caller sees failure only as a null or partly filled result.
 */
package jp.ac.ixteria.edb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.csv.CSVFormat;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods, and no state is shared between calls.
 */
public class EdbExcel {
  /**
   * Returns one String array per row that yielded values, with the rows of all sheets joined in
   * sheet order, or null when no row yielded a value or the workbook cannot be read.
   */
  public static String[][] parse (final File file) {
    String[][]contents = null;
    FileInputStream fis = null;
    try {
      fis = new FileInputStream (file.getPath ());
      POIFSFileSystem fs = new POIFSFileSystem (fis);
      HSSFWorkbook wb=new HSSFWorkbook (fs);
      int sheets=wb.getNumberOfSheets ();
      ArrayList totalList = new ArrayList ();
      for(int sheetIdx=0;sheetIdx<sheets;++sheetIdx){
        HSSFSheet sheet=wb.getSheetAt (sheetIdx);
        int firstRow=sheet.getFirstRowNum ();
        int lastRow=sheet.getLastRowNum ();
        // getRow returns null for rows the sheet does not store, and those rows are skipped, so
        // blank rows leave no gap in the result.
        for(int rowIdx=firstRow;rowIdx<=lastRow;++rowIdx){
          HSSFRow row=sheet.getRow (rowIdx);
          if (row != null) {
            short firstCell=row.getFirstCellNum ();
            short lastCell=row.getLastCellNum ();
            ArrayList colList=new ArrayList ();
            int icell=0;
            for(short cellIdx=firstCell;cellIdx<=lastCell;++cellIdx, ++icell){
              boolean bdata;
              double ddata;
              String data = "";
              HSSFCell cell=row.getCell (cellIdx);
              // An absent cell keeps its column as an empty string, but BLANK, FORMULA and ERROR
              // cells below add nothing, so the values after them in that row move one column to
              // the left.
              if (cell == null) {
		colList.add ("");
	      }
              else{
                CellType type=cell.getCellType ();
                switch(type){
                case STRING:
                  data=cell.getStringCellValue ();
                  colList.add (data);
                  break;
                case BOOLEAN:
                  bdata=cell.getBooleanCellValue ();
                  data = bdata ? "1" : "0";
                  colList.add (data);
                  break;
                case NUMERIC:
                  ddata=cell.getNumericCellValue ();
		  // Zero is written directly as "0". Any other value goes through String.valueOf, which
		  // gives forms such as "12.0" or "3.25".
		  if (ddata == 0) {
		    data = "" + 0;
		  }
		  else {
                    data = String.valueOf (ddata);
		  }
                  // A whole number loses its ".0", so 12.0 gives "12.0" and then "12". \Q makes
                  // the dot literal, and such text holds only that one ".0".
                  if (data.endsWith (".0")){
                    data=data.replaceAll ("\\Q.0","");
                  }
                  if(data.length ()>2 && data.charAt (data.length ()-2)=='E'){
                    data=data.replaceAll ("\\Q.","");
                    data=data.substring (0, data.length ()-2);
                  }
                  colList.add (data);
                  break;
                case BLANK:
                case FORMULA:
                case ERROR:
                default:
                  break;
                }
              }
            }
            // Rows that yielded no value are left out rather than kept as empty arrays.
            if (colList.size () > 0) {
              String[]colDatas=(String[])colList.toArray (new String[colList.size ()]);
              totalList.add (colDatas);
            }
          }
        }
      }
      // contents stays null unless at least one row yielded a value.
      if(totalList != null && totalList.size () > 0){
        contents=(String[][])totalList.toArray (new String[totalList.size ()][]);
      }
    }
    catch (Exception ex) {
      // A failure, such as a file that is not an .xls workbook, is printed, and the method then
      // returns null, because contents is only assigned after all sheets have been read.
      ex.printStackTrace ();
    }
    finally {
      try {
        fis.close ();
      }
      catch (Exception ex){
        ex.printStackTrace ();
      }
    }
    return contents;
  }
  /**
   * Reads the same cells as parse but appends every value to one flat list, row after row across
   * all sheets, so row boundaries are lost. Unlike parse, an absent cell adds nothing here. The
   * list is empty for a workbook without values, null when the file cannot be opened as a
   * workbook, and partly filled when a later step fails.
   */
  public static ArrayList parsetoarray (final File file) {
    ArrayList contents = null;
    FileInputStream fis = null;
    try {
      fis = new FileInputStream (file.getPath ());
      POIFSFileSystem fs = new POIFSFileSystem (fis);
      HSSFWorkbook wb=new HSSFWorkbook (fs);
      int sheets=wb.getNumberOfSheets ();
      contents=new ArrayList ();
      for(int sheetIdx=0;sheetIdx<sheets;++sheetIdx){
        HSSFSheet sheet=wb.getSheetAt (sheetIdx);
        int firstRow=sheet.getFirstRowNum ();
        int lastRow=sheet.getLastRowNum ();
        for(int rowIdx=firstRow;rowIdx<=lastRow;++rowIdx){
          HSSFRow row=sheet.getRow (rowIdx);
          if (row != null) {
            short firstCell=row.getFirstCellNum ();
            short lastCell=row.getLastCellNum ();
            int icell=0;
            for(short cellIdx=firstCell;cellIdx<=lastCell;++cellIdx,++icell){
              boolean bdata;
              double ddata;
              String data="";
              HSSFCell cell=row.getCell (cellIdx);
              if(cell!=null){
                CellType type=cell.getCellType ();
                switch(type){
                case STRING:
                  data=cell.getStringCellValue ();
                  contents.add (data);
                  break;
                case BOOLEAN:
                  bdata=cell.getBooleanCellValue ();
                  data=bdata?"1":"0";
                  contents.add (data);
                  break;
                case NUMERIC:
                  ddata=cell.getNumericCellValue ();
                  if (ddata == 0) {
		    data = "" + 0;
		  }
		  else {
                    data = String.valueOf(ddata);
		  }
                  if (data.endsWith (".0")){
                    data=data.replaceAll ("\\Q.0","");
                  }
                  if(data.length ()>2 && data.charAt(data.length ()-2)=='E'){
                    data=data.replaceAll ("\\Q.","");
                    data=data.substring (0, data.length ()-2);
                  }
                  contents.add (data);
                  break;
                case BLANK:
                case FORMULA:
                case ERROR:
                default:
                  break;
                }
              }
            }
          }
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace ();
    }
    finally {
      try {
        fis.close ();
      }
      catch (Exception ex) {
        ex.printStackTrace ();
      }
    }
    return contents;
  }
  /**
   * Reads an Excel XML (SpreadsheetML) workbook: one line per row of every worksheet, its cells
   * joined as CSV with the separator sp. Returns null if the file cannot be read.
   */
  public static ArrayList XMLtoarray (final File file, final char sp) {
    ArrayList contents = null;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance ();
      // getElementsByTagNameNS needs a namespace-aware parser. With "*" as the namespace, Row and
      // Data match in whatever namespace the workbook declares.
      dbf.setNamespaceAware (true);
      Document doc = dbf.newDocumentBuilder ().parse (file);
      // Starts from CSVFormat.DEFAULT, so a value holding the separator, a quote or a line break
      // is quoted as needed. Only the delimiter changes to sp.
      CSVFormat fmt = CSVFormat.DEFAULT.builder ().setDelimiter (sp).build ();
      contents = new ArrayList ();
      // Rows come in document order, so the rows of all worksheets follow one another with nothing
      // marking where a sheet ends.
      NodeList rows = doc.getElementsByTagNameNS ("*", "Row");
      for (int r = 0; r < rows.getLength (); ++r) {
        // Only Data elements count as cells. A cell without one adds no field, so the values after
        // it move left, and a row with no Data gives an empty line.
        NodeList data = ((Element) rows.item (r)).getElementsByTagNameNS ("*", "Data");
        String[] cells = new String[data.getLength ()];
        for (int c = 0; c < cells.length; ++c) cells[c] = data.item (c).getTextContent ();
        // The cast passes the array as the varargs values instead of as a single object.
        contents.add (fmt.format ((Object[]) cells));
      }
    }
    catch (Exception ex) {
      // A parse failure leaves contents null, while a failure inside the loop returns the lines
      // added so far.
      ex.printStackTrace ();
    }
    return contents;
  }
  /**
   * Writes contents as the only sheet, named ws, with one spreadsheet row per outer array element.
   * Rows may differ in length. A null grid returns before any file is created.
   */
  public static void saveXLS (final File file, final String ws, final String[][]contents) {
    if (contents == null) {
      return;
    }
    try {
      HSSFCell cell;
      HSSFWorkbook wb = new HSSFWorkbook ();
      FileOutputStream fileOut = new FileOutputStream (file.getPath ());
      HSSFSheet sheet1 = wb.createSheet ();
      wb.setSheetName (0, ws);
      for (int row = 0; row < contents.length; row++){
	HSSFRow trow = sheet1.createRow (row);
	for (int col = 0; col < contents[row].length; col++){
	  cell = trow.createCell ((short) col);
	  if ((contents[row][col] != null)){
	    // null, the empty string and the text "null" all become an empty text cell.
	    if (contents[row][col].equals ("") || contents[row][col].equals ("null")){
	      cell.setCellValue ("");
	    }
	    else{
	      if (EdbText.isInteger (contents[row][col])){
		cell.setCellValue (Integer.parseInt (contents[row][col]));
	      }
	      // The cell ends up numeric only when EdbText.isReal accepts the text. Otherwise it is
	      // set from the text itself, after any integer value set just above.
	      if (EdbText.isReal (contents[row][col])){
		cell.setCellValue (Double.parseDouble (contents[row][col]));
	      }
              else {
                cell.setCellValue (contents[row][col]);
              }
	    }
	  }
	  else{
	    cell.setCellValue ("");
	  }
	}
      }
      // The workbook is written only after every cell has been set. Failures are printed and not
      // reported to the caller.
      wb.write (fileOut);
      fileOut.close ();
    }
    catch (Exception ex){
      ex.printStackTrace ();
    }
  }
  /**
   * Names the single sheet "Sheet1".
   */
  public static void saveXLS (final File file, final String[][]contents) {
    saveXLS (file, "Sheet1", contents);
  }
}
