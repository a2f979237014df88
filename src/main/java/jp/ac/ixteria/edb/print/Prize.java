/*
 * Formats a prize record: the awardee in bold, then the theme, prize name, awarder and date,
 * ending with a period. The caption and standard nested classes share the same logic and differ
 * only in their base class. The static block registers both with EdbPrint under "prize" when Prize
 * is initialized.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

public class Prize{
    static final String XN="prize";


	static public class caption extends CAPTION{

		/**
		 * Uses the language decided from the text of the @.name datum; a result of 0 gives no
		 * decision, so the fixed value 2 is returned instead.
		 */
		public int epDecideLanguage(final EdbTuple t){
			int l=decideLanguageByDatumText(t,"@.name");
			if( l != 0) return l;
			return 2;
		}

		public boolean epPrint(final EdbTuple t){
			boolean s=false;
			EdbPrint.TCPrint tcp;

			// The awardee column goes through its own TCPrint so that setAND can follow the output
			// language and bold applies to this column alone. The " : " suffix separates the
			// awardees from the rest of the line.
			tcp=new EdbPrint.TCPrint(t,"","","@.awardee",", "," : ",2);
			tcp.setAND(ep.languageIsEnglish());
			tcp.setBold(true);
			s=ep.print(tcp);
			s=ep.print(t,"","","@.theme",", ",", ",1);
			s=ep.print(t,"","","@.name",", ",", ",2);
			s=ep.print(t,"","","@.awarder",", ",", ",2);
			s=ep.print(t,"","","@.date",", ",".",2);
			return true;
		}

	}//class


	static public class standard extends STANDARD{

		public int epDecideLanguage(final EdbTuple t){
			int l=decideLanguageByDatumText(t,"@.name");
			if( l != 0) return l;
			return 2;
		}

		public boolean epPrint(final EdbTuple t){
			boolean s=false;
			EdbPrint.TCPrint tcp;

			tcp=new EdbPrint.TCPrint(t,"","","@.awardee",", "," : ",2);
			tcp.setAND(ep.languageIsEnglish());
			tcp.setBold(true);
			s=ep.print(tcp);
			s=ep.print(t,"","","@.theme",", ",", ",1);
			s=ep.print(t,"","","@.name",", ",", ",2);
			s=ep.print(t,"","","@.awarder",", ",", ",2);
			s=ep.print(t,"","","@.date",", ",".",2);
			return true;
		}

	}//class




	static Class captionClass,standardClass;
	static{
		EdbPrint.registerXNSpi("CAPTION", XN, captionClass==null? (captionClass=loadClass("jp.ac.ixteria.edb.print.Prize$caption")) : captionClass);
		EdbPrint.registerXNSpi("STANDARD",XN, standardClass==null? (standardClass=loadClass("jp.ac.ixteria.edb.print.Prize$standard")) : standardClass);
	}
	/**
	 * Turns a missing class into NoClassDefFoundError, keeping the ClassNotFoundException as its
	 * cause.
	 */
	static Class loadClass(final String s){
		try{
			return Class.forName(s);
		}
		catch(ClassNotFoundException e){
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
}//class
