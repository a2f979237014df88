/*
 * Renders tables as tab-separated text and registers itself under the style name "CSV" when the
 * class loads. Each tuple becomes one line: epPrintPrefix writes its EID and EOID, then
 * epPrint(EdbTuple) writes one tab-terminated cell per column of the tuple's table and a newline.
 * A cell joins its data with ", ". A datum carrying a valid EID is printed in the CAPTION style
 * with its children in parentheses. Any other datum is printed as its text, in the document's
 * language with the other language as fallback. Listing start and end set the listing mode and
 * then reset it to zero.
 */
package jp.ac.ixteria.edb.print;

import java.util.ArrayList;
import java.util.Iterator;

import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * CSVスタイル
 */
public class CSV extends EdbPrintSpi {
    public CSV() {}
    
    static {
        // Registration happens in the static initializer, so the "CSV" style can be looked up only
        // after this class has been loaded.
        registerPrintSpiModule("CSV", CSV.class);
    }

    /**
     * 初期化
     */
    public void epInit() {}
    
    /**
     * プリントスタイル名を取り出す
     * @return "CSV"
     */
    public String getStyle() { return "CSV"; }
    
    /**
     * 文書開始時に起動される
     * @return 完全な処理を終了する場合に真
     */
    public boolean epPrintStart() { return false; }
    
    /**
     * 文書末尾に達した時に呼び出される
     * @return 完全な処理を終了する場合に真
     */
    public boolean epPrintEnd() { return false; }

    /**
     * 列挙起動時に起動される
     * @param mode モード
     * @return 完全な処理を終了する場合に真
     */
    public boolean epListingStart(int mode) {
        // Only the bit with value 4 of the mode is kept, so mode 5 becomes 4 and mode 3 becomes 0.
        ep.setListingMode(mode & 4);
        return true;
    }
    
    /**
     * 列挙完了時に起動される
     * @param mode モード
     * @return 完全な処理を終了する場合に真
     */
    public boolean epListingEnd(int mode) {
        // Resets the listing mode that epListingStart set, whatever mode is passed in.
        ep.setListingMode(0);
        return true;
    }

    /**
     * テーブルを処理する
     * @param table テーブル
     * @return 完全な処理を終了する場合に真
     */
    public boolean epPrint(EdbTable table) {
        // The table itself adds no header or other output; returning true reports that the table
        // is fully handled.
        return true;
    }

    /**
     * タプル前置のための処理を行う
     * @param tuple タプル
     * @return 完全な処理を終了する場合に真
     */
    public boolean epPrintPrefix(EdbTuple tuple) {
        // The two identifiers lead each line as its first two tab-separated fields, before any
        // column values.
        return ep.puts(tuple.getEID() + "\t" + tuple.getEOID() + "\t");
    }

    /**
     * タプル後置のための処理を行う
     * @param tuple タプル
     * @return 完全な処理を終了する場合に真
     */
    public boolean epPrintPostfix(EdbTuple tuple) {
        // Nothing is written after the tuple here, because epPrint(EdbTuple) already ends the line
        // with a newline.
        return false;
    }

    /**
     * タプルを処理する
     * @param tuple タプル
     * @return 完全な処理を終了する場合に真
     */
    public boolean epPrint(EdbTuple tuple) {
	// A null tuple writes nothing, not even the newline.
	if(tuple == null) return false;
        Iterator iter = tuple.getTable().getColumnIterator();
        while(iter != null && iter.hasNext()) {
            EdbColumn ci = (EdbColumn)iter.next();
            EdbTC tc = tuple.seek(ci.getXN());
            if(tc != null) ep.print(tc);
            // The tab is written even when the tuple has no value for the column, which keeps the
            // columns aligned; three columns with the middle one empty give "a\t\tc\t\n".
            ep.puts("\t");
        }
        ep.puts("\n");
        return true;
    }

    /**
     * タプル中コラムを処理する
     * @param tc タプル中コラム
     * @return 完全な処理を終了する場合に真
     */
    public boolean epPrint(EdbTC tc) {
	if(!EdbTC.isUsable(tc)) return false;
	Iterator iter = tc.getDatumIterator();
	while(iter != null && iter.hasNext()) {
	    ep.print((EdbDatum)iter.next());
	    // An alias column prints only its first datum, so no ", " follows it.
	    if(tc.getColumn().isAlias()) break;
	    // The separator goes only between data, never after the last one.
	    if(iter.hasNext()) ep.puts(", ");
	}
	return true;
    }

    /**
     * データ前置のための処理を行う
     * @param d データ
     * @return 完全な処理を終了する場合に真
     */
    public boolean epPrintPrefix(EdbDatum d) {
        // Datum prefix and postfix are delegated to the datum's column; a null datum yields false.
        return (d != null) ? epPrintPrefix(d.getColumn()) : false;
    }

    /**
     * データ後置のための処理を行う
     * @param d データ
     * @return 完全な処理を終了する場合に真
     */
    public boolean epPrintPostfix(EdbDatum d) {
        return (d != null) ? epPrintPostfix(d.getColumn()) : false;
    }

    /**
     * データを処理する
     * @param datum データ
     * @return 完全な処理を終了する場合に真
     */
    public boolean epPrint(EdbDatum datum) {
	// st changes only in the EID branch, so a plain value returns false even when it was printed.
	boolean st = false;
	if(datum.EIDisValid()) {
	    // The pushed CAPTION style covers the EID and all of its children, and the pop below must
	    // stay paired with this push.
	    ep.push("CAPTION");
	    st = ep.print(new EdbEID(datum.getEID()));
	    if(datum.hasChildren()) {
	        ArrayList list = datum.getChildren();
	        ep.puts("(");
	        boolean first = true;
	        Iterator iter = list.iterator();
	        while(iter.hasNext()) {
	            EdbTC tc = (EdbTC)iter.next();
	            // The first child gets an empty lead-in and each later child gets ", ", so
	            // children appear as "(a, b, c)".
	            ep.print(new EdbPrint.TCPrint((first?"":", "), "", tc, ", ", "", "", 0));
	            first = false;
	        }
	        ep.puts(")");
	    }
	    ep.pop();
	} else {
	    ep.printValue("", datum, "");
	}
	return st;
    }

    /**
     * データ中の値を処理する
     * @param datum データ値
     * @return 完全な処理を終了する場合に真
     */
    public boolean epPrintValue(EdbDatum datum) {
        // An unusable datum writes nothing and returns false.
        if(!datum.isUsable()) return false;
        String s;
        // In English output, English text is used first, then Japanese, then an empty string; the
        // order is reversed otherwise.
        if(ep.languageIsEnglish()) {
            s = datum.EnglishIsUsable() ? datum.getEnglish() :
                datum.JapaneseIsUsable() ? datum.getJapanese() : "";
        } else {
            s = datum.JapaneseIsUsable() ? datum.getJapanese() :
                datum.EnglishIsUsable() ? datum.getEnglish() : "";
        }
        ep.textPuts(s);
        return true;
    }
    
}
