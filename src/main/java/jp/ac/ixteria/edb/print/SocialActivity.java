/*
 * Formats a social-activity record as "person : organization," followed by the post in
 * parentheses, with its period in square brackets. The caption and standard nested classes share
 * the same body. Both are registered under "socialactivity" when this class is initialized.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

public class SocialActivity{
    static final String XN="socialactivity";


	static public class caption extends CAPTION{

		public int epDecideLanguage(final EdbTuple t){
			return 2;
		}

		public boolean epPrint(final EdbTuple t){
			boolean s=false;

			s=ep.print(t,"","","@.person",", "," : ",2);
			s=ep.print(t,"","","@.organization",", ",", ",2);
			// The period is handed as a nested TCPrint to the @.post call instead of being printed
			// by a call of its own. The outer call supplies " (" before and ")." after.
			s=ep.print(t," (","","@.post",new EdbPrint.TCPrint(t," [","","@.period",", ","]",2),", ", ").",0);
			return true;
		}

	}//class


	static public class standard extends STANDARD{

		public int epDecideLanguage(final EdbTuple t){
			return 2;
		}


		public boolean epPrint(final EdbTuple t){
			boolean s=false;
			s=ep.print(t,"","","@.person",", "," : ",2);
			s=ep.print(t,"","","@.organization",", ",", ",2);
			s=ep.print(t," (","","@.post",new EdbPrint.TCPrint(t," [","","@.period",", ","]",2),", ", ").",0);
			return true;
		}

	}//class



	static Class captionClass,standardClass;
	static {EdbPrint.registerXNSpi("CAPTION", XN, captionClass==null? (captionClass=loadClass("jp.ac.ixteria.edb.print.SocialActivity$caption")) : captionClass);}
	static {EdbPrint.registerXNSpi("STANDARD",XN, standardClass==null? (standardClass=loadClass("jp.ac.ixteria.edb.print.SocialActivity$standard")) : standardClass);}
    static Class loadClass(final String s){
        try{
            return Class.forName(s);
        }
        catch(ClassNotFoundException e){
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

}//class
