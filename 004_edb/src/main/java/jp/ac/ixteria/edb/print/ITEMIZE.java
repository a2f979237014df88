/*
 * Prints each tuple as tab-separated key lines in the ITEMIZE style, which is registered under
 * that name when the class loads. epPrint(EdbTuple) seeds the inherited tcdIdx with the tuple EID.
 * epPrint(EdbTC) extends it with the column's last XN segment and a 1-based datum index.
 * epPrint(EdbDatum) uses the result as the key for lines ending in .@, .E and .J, writes both
 * languages for each datum, then prints that datum's child TCs.
 */
package jp.ac.ixteria.edb.print;

import java.util.Iterator;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 項目ごとにまとめて整形出力を行うクラス。
 */
public class ITEMIZE extends EdbPrintSpi {
	static {
		registerPrintSpiModule("ITEMIZE",ITEMIZE.class);
        }

	public void epInit()
	{
	}

	/**
	 * スタイル名を返す
	 * @return 常に<code>"ITEMIZE"</code>
	 */
	public String getStyle()
	{
		return "ITEMIZE";
	}
	
	/**
	 * 何もせずに<code>false</code>を返す
	 * @return 常に<code>false</code>
	 */
	public boolean epPrintStart()
	{
		return false;
	}
	
	/**
	 * 何もせずに<code>false</code>を返す
	 * @return 常に<code>false</code>
	 */
	public boolean epPrintEnd()
	{
		return false;
	}

	/**
	 * <b>注意：</b>必ず<code>true</code>を返す。
	 * @param m 箇条書き(リスト)モード（0xcのビットのみ反映される）
	 * @return 常に<code>true</code>を返す
	 */
	public boolean epListingStart(int m)
	{
		// Only bits 0x4 and 0x8 of the mode pass through; for example m=7 becomes 4 and m=3
		// becomes 0.
		ep.setListingMode(m&0xc);
		return true;
	}
	
	/**
	 * <b>注意：</b>必ず<code>true</code>を返す。
	 * @param m 箇条書き(リスト)モード（反映されない）
	 * @return 常に<code>true</code>を返す
	 */
	public boolean epListingEnd(int m)
	{
		// The mode is reset to 0 whatever m was.
		ep.setListingMode(0);
		return true;
	}

	/**
	 * 何もせずに<code>true</code>を返す
	 * @param table 着目すべきEDBTable
	 * @return 常に<code>true</code>
	 */
	public boolean epPrint(EdbTable table)
	{
		return true;
	}

	/**
	 * EDBTupleのXNとEIDを出力する
	 * @param tuple 着目すべきEDBTuple
	 * @return 出力の結果
	 */
	public boolean epPrintPrefix(EdbTuple tuple)
	{
		return ep.puts(tuple.getXN()+".@\t"+tuple.getEID()+"\n");
	}

	/**
	 * 改行を出力する
	 * @param tuple 着目すべきEDBTuple
	 * @return 出力の結果
	 */
	public boolean epPrintPostfix(EdbTuple tuple)
	{
		return ep.puts("\n");
	}

	/**
	 * <code>null</code>が与えられた時だけ<code>false</code>を返す
	 * @param tuple 着目すべきEDBTuple
	 * @return <code>null</code>でなければ<code>true</code>
	 */
	public boolean epPrint(EdbTuple tuple)
	{
		if(tuple == null) return false;
		ep.setUnderlineEnabled(false);
		// tcdIdx is the key that the later TC and datum calls extend; it starts as the bare EID,
		// e.g. "123".
		tcdIdx = ""+tuple.getEID();
		for(Iterator iter=tuple.getTCIterator(); iter!=null&&iter.hasNext();)
			ep.print((EdbTC)iter.next());
		return true;
	}
	
	/**
	 * 使えないEDBTCが与えられた時だけ<code>false</code>を返す
	 * @param tc 着目すべきEDBTC
	 * @return 使えれば<code>true</code>
	 * @see EdbTC#isUsable(EdbTC)
	 */
	public boolean epPrint(EdbTC tc)
	{
		if(!EdbTC.isUsable(tc))return false;
		int i = 1;
		String xn = tc.getXN();
		// With tcdIdx "123" and XN "a.b" the prefix is "123.b"; the XN must contain a '.', since
		// substring(-1) throws.
		String prefix = tcdIdx+xn.substring(xn.lastIndexOf('.'));
		for(Iterator iter=tc.getDatumIterator(); iter!=null&&iter.hasNext();)
		{
			// The index is 1-based and restarts for each TC, giving "123.b[1]", "123.b[2]" and so
			// on.
			tcdIdx = prefix+"["+(i++)+"]";
			ep.print((EdbDatum)iter.next());
		}
		return true;
	}

	/**
	 * データの前に必ず出す<i>英字</i>（項目名）を出力するための<i>接頭文字列</i>を返す
	 * @param datum 対象EDBデータ
	 * @return 接頭文字列
	 */
	public String datumPrefix(EdbDatum datum)
	{
		// Gives the datum key plus the current language tag, e.g. "123.b[1].E" when English is
		// selected.
		return ep.languageIsEnglish()?(tcdIdx+".E"):(tcdIdx+".J");
	}
	
	/**
	 * データの後に必ず出す<i>接尾文字列</i>を返す
	 * @param datum 対象EDBデータ
	 * @return 接尾文字列
	 */
	public String datumPostfix(EdbDatum datum)
	{
		return "}%\n";
	}

	/**
	 * EDBデータを英語・日本語の両方で出力し、<code>true</code>を返す
	 * @param datum  着目すべきEDBData
	 * @return 常に<code>true</code>
	 */
	public boolean epPrint(EdbDatum datum)
	{
		String prefix = tcdIdx;
		// A datum holding an EID is printed as that record's caption in both languages under the
		// CAPTION style; otherwise the datum's own value is printed in both languages.
		if(datum.EIDisValid())
		{
			ep.puts(prefix+".@\t"+datum.getEID()+"\n");
			ep.push("CAPTION");
			// Both branches write the other language first, so the line for the language selected
			// on entry always comes second.
			if(ep.languageIsEnglish())
			{
				ep.setLanguage(2);
				ep.print(prefix+".J\t",new EdbEID(datum.getEID()),"\n",null);
				ep.setLanguage(1);
				ep.print(prefix+".E\t",new EdbEID(datum.getEID()),"\n",null);
			}
			else
			{
				ep.setLanguage(1);
				ep.print(prefix+".E\t",new EdbEID(datum.getEID()),"\n",null);
				ep.setLanguage(2);
				ep.print(prefix+".J\t",new EdbEID(datum.getEID()),"\n",null);
			}
			ep.pop();
		}
		else if(datum.isUsable())
		{
			if(ep.languageIsEnglish())
			{
				// push and pop confine the language switch to the other-language line; the
				// current-language line is printed after the state is restored.
				ep.push();
				ep.setLanguage(2);
				ep.printValue(prefix+".J\t",datum,"\n");
				ep.pop();
				ep.printValue(prefix+".E\t",datum,"\n");
			}
			else
			{
				ep.push();
				ep.setLanguage(1);
				ep.printValue(prefix+".E\t",datum,"\n");
				ep.pop();
				ep.printValue(prefix+".J\t",datum,"\n");
			}
		}

		// Child TCs are printed only after the datum's own lines.
		for(Iterator iter=datum.getChildrenIterator(); iter!=null&&iter.hasNext();)
			ep.print((EdbTC)iter.next());
		return true;
	}

	/**
	 * 現在の言語設定に応じたデータ本体の文字列を出力する。
	 * 使えないEDBDatumが与えられた時だけ<code>false</code>を返す。
	 * @param datum 着目すべきEDBDatum
	 * @return 使えれば<code>true</code>
	 */
	public boolean epPrintValue(EdbDatum datum)
	{
		if(!datum.isUsable()) return false;
		String s;
		if(ep.languageIsEnglish()){
			// Falls back to the other language when the current one is unusable, and to "" when
			// neither is usable, still returning true.
			s = datum.EnglishIsUsable()?datum.getEnglish():
				datum.JapaneseIsUsable()?datum.getJapanese():"";
		}else{
			s = datum.JapaneseIsUsable()?datum.getJapanese():
				datum.EnglishIsUsable()?datum.getEnglish():"";
		}
		ep.textPuts(s);
		return true;
	}
}
