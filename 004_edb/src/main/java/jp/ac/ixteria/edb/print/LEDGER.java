/*
 * Prints records in the LEDGER style: a bracketed table caption with the EID, then a listing of
 * each usable column headed by its caption. epPrint(EdbTC) opens a nested listing only when a
 * column holds more than one datum. epPrint(EdbDatum) prints an EID reference as an HTML link to
 * the referenced record, a multilingual value as English, Japanese and reading lines, and any
 * other value through printValue. It then recurses into the datum's child columns.
 */
package jp.ac.ixteria.edb.print;

import java.util.Iterator;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 台帳形式で整形出力を行うクラス。
 */
public class LEDGER extends EdbPrintSpi {
	static {
		registerPrintSpiModule("LEDGER",LEDGER.class);
        }

	public void epInit()
	{
		ep.setUnderlineEnabled(false);
	}

	/**
	 * スタイル名
	 * @return 常に<code>"LEDGER"</code>
	 */
	public String getStyle()
	{
		return "LEDGER";
	}
	
	public boolean epPrintStart()
	{
		return false;
	}
	
	public boolean epPrintEnd()
	{
		return false;
	}

	public boolean epListingStart(int m)
	{
		// Unlike ITEMIZE, the mode is passed through unmasked, and epListingEnd also sets it to m
		// rather than 0.
		ep.setListingMode(m);
		return true;
	}
	
	public boolean epListingEnd(int m)
	{
		ep.setListingMode(m);
		return true;
	}

	public boolean epPrint(EdbTable table)
	{
		return true;
	}

	public boolean epPrint(EdbTuple tuple)
	{
		if(tuple == null) return false;
		ep.textPuts3("【",tuple.getTable().makeCaption(),
			     "】(EID="+tuple.getEID()+")\n");
		ep.listingStart(1);
		for(Iterator iter=tuple.getTCIterator(); iter!=null&&iter.hasNext();)
		{
			EdbTC tc = (EdbTC)iter.next();
			if(!tc.isUsable()) continue;
			ep.listingItemStart(0);
			ep.textPuts3("[",tc.getColumn().makeCaption(),"]\n");
			ep.print(tc);
			ep.listingItemEnd(0);
		}
		ep.listingEnd();
		return true;
	}

	public boolean epPrint(EdbTC tc)
	{
		if(!EdbTC.isUsable(tc))return false;
		int size = tc.size();
		// With one datum the value is printed inline under the column header; with two or more,
		// each datum becomes an item of a listing started with mode 3.
		if(size>1) ep.listingStart(3);
		for(Iterator iter=tc.getDatumIterator(); iter!=null&&iter.hasNext();)
		{
			if(size>1) ep.listingItemStart(0);
			ep.print((EdbDatum)iter.next());
			if(size>1) ep.listingItemEnd(0);
		}
		if(size>1) ep.listingEnd();
		return true;
	}
	
	public boolean epPrint(EdbDatum datum)
	{
		if(datum.EIDisValid())
		{
			ep.puts("<a href=\""+EDB.createWebBrowserURL(datum.getEID())+
				"\" target=\"_blank\">");
			// The caption lookup is called with 1 as its second argument; a non-empty sub caption
			// is appended in parentheses after the link.
			EdbCaption cap = ep.getEDB().getCaption(datum.getEID(),1);
			ep.textPuts(cap.getMain());
			ep.puts("</a>");
			if(!cap.subIsEmpty()) ep.textPuts3(" (",cap.getSub(),")\n");
		}
		else if(datum.isUsable())
		{
			if(datum.getType().isMultilingual())
			{
				ep.textPuts3("(英) ",datum.getEnglish(),"\n");
				ep.textPuts3("(日) ",datum.getJapanese(),"\n");
				ep.textPuts3("(読) ",datum.getPronounce(),"\n");
			}
			else
			{
				ep.printValue(datum);
		        }
		}

		if(datum.hasChildren())
		{
			// Child columns get the same header-and-listing layout as the tuple's top-level
			// columns, and unusable ones are skipped.
			ep.listingStart(1);
			for(Iterator iter=datum.getChildrenIterator(); iter!=null&&iter.hasNext();)
			{
				EdbTC tc = (EdbTC)iter.next();
				if(!tc.isUsable()) continue;
				ep.listingItemStart(0);
				ep.textPuts3("[",tc.getColumn().makeCaption(),"]\n");
				ep.print(tc);
				ep.listingItemEnd(0);
			}
			ep.listingEnd();
		}
		return true;
	}

	public boolean epPrintPageNumber(EdbDatum datum){
		// Joins the first two text parts with "--", e.g. "12" and "34" give "12--34"; getText2
		// must return at least two elements.
		if(!datum.EnglishIsUsable()) return false;
		String []s = datum.getText2();
		ep.textPuts(s[0]+"--"+s[1]);
		return true;
	}

	public boolean epPrintValue(EdbDatum datum)
	{
		if(!datum.isUsable()) return false;
		String s;
		if(ep.languageIsEnglish()){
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
