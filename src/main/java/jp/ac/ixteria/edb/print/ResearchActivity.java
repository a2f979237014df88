/*
 * Formats a research-activity record: the researchers in bold, then sponsor, budget, a second
 * budget, theme, amount and period. getKind classifies a tuple from the first valid EIDs of its
 * sponsor and kind columns. Both nested modules use that result only to choose the final argument
 * for @.budget2. The caption and standard classes hold the same body and are registered under
 * "researchactivity" by the static block.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;

public class ResearchActivity{
    static final String XN="researchactivity";


	static final int EDB_NATION_A_INTL_EID=10062;

	static final int RESEARCH_MOE=0,RESEARCH_INTL=1,RESEARCH_CO=2;

	/**
	 * Starts at RESEARCH_CO. The three listed sponsor EIDs switch the result to RESEARCH_MOE, and
	 * a kind EID equal to EDB_NATION_A_INTL_EID then overrides either value. Example: sponsor
	 * 12334 with kind 10062 yields RESEARCH_INTL, while sponsor 12334 with any other kind yields
	 * RESEARCH_MOE.
	 */
	static public int getKind(final EdbTuple t){
		int kind=RESEARCH_CO;

		// these sponsors count as RESEARCH_MOE
		switch( EdbTC.getFirstValidEID(t.seek("@.sponsor")).get() ){
		case 11067:
		case 12334:
		case 15938:
			kind=RESEARCH_MOE;
			break;
		default:break;
		}

		if( EdbTC.getFirstValidEID(t.seek("@.kind")).get() == EDB_NATION_A_INTL_EID ) kind=RESEARCH_INTL;

		return kind;
	}

	static public class standard extends STANDARD{

		public int epDecideLanguage(final EdbTuple t){
			return 2;
		}

		public boolean epPrint(final EdbTuple t){
			final int kind=getKind(t);

			EdbPrint.TCPrint tcp;
			boolean s;

			tcp=new EdbPrint.TCPrint(t,"","","@.researcher",", "," : ",2);
			tcp.setAND(ep.languageIsEnglish());
			tcp.setBold(true);
			s=ep.print(tcp);

			s=ep.print(t,"","","@.sponsor",", ",", ",2);
			// The budget column ends with a middle dot (U+30FB) instead of a comma, which joins it
			// directly to budget2.
			s=ep.print(t,"","","@.budget",", ","\u30fb",2);
			s=ep.print(t,"","","@.budget2",", ",", ",kind==RESEARCH_MOE?2:1);
			s=ep.print(t,"","","@.theme",", ",", ",2);
			s=ep.print(t,"","","@.amount",", ",", ",2);
			s=ep.print(t,"","","@.period",", ",".",2);
			return true;
		}

	}//class

	static public class caption extends CAPTION{

		public int epDecideLanguage(final EdbTuple t){
			return 2;
		}

		public boolean epPrint(final EdbTuple t){
			final int kind=getKind(t);
			EdbPrint.TCPrint tcp;
			boolean s;

			tcp=new EdbPrint.TCPrint(t,"","","@.researcher",", "," : ",2);
			tcp.setAND(ep.languageIsEnglish());
			tcp.setBold(true);
			s=ep.print(tcp);
			s=ep.print(t,"","","@.sponsor",", ",", ",2);
			s=ep.print(t,"","","@.budget",", ","\u30fb",2);
			s=ep.print(t,"","","@.budget2",", ",", ",kind==RESEARCH_MOE?2:1);
			s=ep.print(t,"","","@.theme",", ",", ",2);
			s=ep.print(t,"","","@.amount",", ",", ",2);
			s=ep.print(t,"","","@.period",", ",".",2);

			return true;
		}

	}//class


	/**
	 * Writes delim only when s is true.
	 */
	static void printDelimiter(final EdbPrint pr,final boolean s,final String delim){
		if( s ) pr.puts(delim);
	}


	static Class captionClass,standardClass;
	static {
		EdbPrint.registerXNSpi("CAPTION", XN, captionClass==null? (captionClass=loadClass("jp.ac.ixteria.edb.print.ResearchActivity$caption")) : captionClass);
		EdbPrint.registerXNSpi("STANDARD",XN, standardClass==null? (standardClass=loadClass("jp.ac.ixteria.edb.print.ResearchActivity$standard")) : standardClass);
	}
	static Class loadClass(final String s){
		try{
			return Class.forName(s);
		}
		catch(ClassNotFoundException e){
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}

}//class
