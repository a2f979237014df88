/*
 * Registers one keyword printer for the CAPTION style and one for STANDARD, both bound to the XN
 * "keyword". The two nested classes share the same logic: they choose a language from the "@.word"
 * text and print the words in the current language. Unless that language is English, they then
 * append the words again under language 1 inside parentheses.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * キーワードのXN出力を行うライブラリ
 */
public class Keyword {
	final static String XN = "keyword";
	static {
		EdbPrint.registerXNSpi("CAPTION",XN,caption.class);
		EdbPrint.registerXNSpi("STANDARD",XN,standard.class);
	}

	public static class caption extends CAPTION
	{
		public int epDecideLanguage(EdbTuple tuple){
			// A nonzero result from the "@.word" text wins; 0 means undecided, and the method then
			// falls back to 2.
			int lang = decideLanguageByDatumText(tuple,"@.word");
			if(lang!=0) return lang;
			return 2;
		}

		public boolean epPrint(EdbTuple tuple)
		{
			boolean status = false;
			status = ep.print(tuple,
					  "",         // prefix
					  "",         // prefix2 (No.)
					  "@.word",         // major
					  ", ",         // minor
					  "",            // posfix
					  2);
			// In English only the first list is printed; otherwise the output looks like "w1, w2
			// (…)", with the parenthesised list printed under language 1.
			if(ep.languageIsEnglish()) return true;
			ep.push();
			ep.setLanguage(1);
			status = ep.print(tuple,
					  " (",         // prefix
					  "",         // prefix2 (No.)
					  "@.word",         // major
					  ", ",         // minor
					  ")",            // posfix
					  2);
			ep.pop();
			return true;
		}

		public boolean epPrintValue(EdbDatum datum)
		{
			boolean status = false;
			if(ep.languageIsEnglish()){
				// There is no fallback to the other language here: if the current language text is
				// unusable, nothing is written and false is returned.
				if(datum.EnglishIsUsable()) status = ep.puts(datum.getEnglish());
			}else{
				if(datum.JapaneseIsUsable()) status = ep.puts(datum.getJapanese());
			}
			return status;
		}
	}

	public static class standard extends STANDARD
	{
		/**
		 * Same rule as in caption: a nonzero decision from "@.word", else 2.
		 */
		public int epDecideLanguage(EdbTuple tuple){
			int lang = decideLanguageByDatumText(tuple,"@.word");
			if(lang!=0) return lang;
			return 2;
		}

		public boolean epPrint(EdbTuple tuple)
		{
			boolean status = false;
			status = ep.print(tuple,
					  "",         // prefix
					  "",         // prefix2 (No.)
					  "@.word",         // major
					  ", ",         // minor
					  "",            // posfix
					  2);
			if(ep.languageIsEnglish()) return true;
			ep.push();
			ep.setLanguage(1);
			status = ep.print(tuple,
					  " (",         // prefix
					  "",         // prefix2 (No.)
					  "@.word",         // major
					  ", ",         // minor
					  ")",            // posfix
					  2);
			ep.pop();
			return true;
		}

		public boolean epPrintValue(EdbDatum datum)
		{
			boolean status = false;
			if(ep.languageIsEnglish()){
				if(datum.EnglishIsUsable()) status = ep.puts(datum.getEnglish());
			}else{
				if(datum.JapaneseIsUsable()) status = ep.puts(datum.getJapanese());
			}
			return status;
		}
	}
}
