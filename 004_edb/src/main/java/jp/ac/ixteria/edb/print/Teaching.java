/*
 * Formats a teaching record as one line, "teacher : year : subject, course, term.", through two
 * print modules with the same body: one extends CAPTION and the other extends STANDARD. Static
 * initializers load each nested class by name and register it with EdbPrint under its style and
 * the name "teaching". Registration therefore happens when this outer class is initialized.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

public class Teaching{
    static final String XN="teaching";

	static public class caption extends CAPTION{

		/**
		 * Returns the fixed value 2 for every tuple, whatever it contains.
		 */
		public int epDecideLanguage(final EdbTuple t){
			return 2;
		}

		/**
		 * Each separator is written whatever the column printed, so an empty year still leaves " :
		 * : ". The method returns true regardless of what the print calls report.
		 */
		public boolean epPrint(final EdbTuple t){
			boolean s=false;
			s=ep.print(t,"","","@.teacher",", ","",2);ep.puts(" : ");
			s=ep.print(t,"","","@.year",", ","",2);ep.puts(" : ");
			s=ep.print(t,"","","@.subject",", ","",2);ep.puts(", ");
			s=ep.print(t,"","","@.course",", ","",2);ep.puts(", ");
			s=ep.print(t,"","","@.term",", ","",2);ep.puts(".");
			return true;
		}

	}//class


	static public class standard extends STANDARD{

		public int epDecideLanguage(final EdbTuple t){
			return 2;
		}

		public boolean epPrint(final EdbTuple t){
			boolean s=false;

			s=ep.print(t,"","","@.teacher",", ","",2);ep.puts(" : ");
			s=ep.print(t,"","","@.year",", ","",2);ep.puts(" : ");
			s=ep.print(t,"","","@.subject",", ","",2);ep.puts(", ");
			s=ep.print(t,"","","@.course",", ","",2);ep.puts(", ");
			s=ep.print(t,"","","@.term",", ","",2);ep.puts(".");
			return true;
		}

	}//class


	static Class captionClass,standardClass;
	static {EdbPrint.registerXNSpi("CAPTION", XN, captionClass==null? (captionClass=loadClass("jp.ac.ixteria.edb.print.Teaching$caption")) : captionClass);}
	static {EdbPrint.registerXNSpi("STANDARD",XN, standardClass==null? (standardClass=loadClass("jp.ac.ixteria.edb.print.Teaching$standard")) : standardClass);}
    static Class loadClass(final String s){
        try{
            return Class.forName(s);
        }
        catch(ClassNotFoundException e){
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

}//class
