/*
 * Formats a thesis record: the degree in brackets, the name in bold, the title and date, then the
 * teacher in bold, a second teacher in parentheses and the referees in brackets, ending with "].".
 * Neither nested class overrides epDecideLanguage, so both keep their base-class behaviour. The
 * caption and standard classes share the same body and are registered under "thesis" by the static
 * initializers.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

public class Thesis{
    static final String XN="thesis";


	static public class caption extends CAPTION{

		public boolean epPrint(final EdbTuple t){
			boolean s=false;
			EdbPrint.TCPrint tcp;

			s=ep.print(t,"[","","@.degree",", ","] : ",2);
			tcp=new EdbPrint.TCPrint(t,"","","@.name",", "," : ",2);
			tcp.setBold(true);
			s=ep.print(tcp);
			s=ep.print(t,"","","@.title",", ",", ",2);
			s=ep.print(t,"","","@.date",", ",", ",2);

			// A new TCPrint is built for the teacher so that bold applies to this column alone.
			// Its empty suffix lets the teacher2 text follow directly.
			tcp=new EdbPrint.TCPrint(t,"","","@.teacher",", ","",2);
			tcp.setBold(true);
			s=ep.print(tcp);
			// This call uses a different print overload, which takes one extra string argument
			// after ")".
			s=ep.print(t," (","","@.teacher2",", ",")",", ",1);
			s=ep.print(t," [","","@.referee",", ","].",2);

			return true;
		}

	}//class


	static public class standard extends STANDARD{

		public boolean epPrint(final EdbTuple t){
			boolean s=false;
			EdbPrint.TCPrint tcp;

			s=ep.print(t,"[","","@.degree",", ","] : ",2);
			tcp=new EdbPrint.TCPrint(t,"","","@.name",", "," : ",2);
			tcp.setBold(true);
			s=ep.print(tcp);
			s=ep.print(t,"","","@.title",", ",", ",2);
			s=ep.print(t,"","","@.date",", ",", ",2);

			tcp=new EdbPrint.TCPrint(t,"","","@.teacher",", ","",2);
			tcp.setBold(true);
			s=ep.print(tcp);
			s=ep.print(t," (","","@.teacher2",", ",")",", ",1);
			s=ep.print(t," [","","@.referee",", ","].",2);

			return true;
		}

	}//class



	static Class captionClass,standardClass;
	static {EdbPrint.registerXNSpi("CAPTION", XN, captionClass==null? (captionClass=loadClass("jp.ac.ixteria.edb.print.Thesis$caption")) : captionClass);}
	static {EdbPrint.registerXNSpi("STANDARD",XN, standardClass==null? (standardClass=loadClass("jp.ac.ixteria.edb.print.Thesis$standard")) : standardClass);}
    static Class loadClass(final String s){
        try{
            return Class.forName(s);
        }
        catch(ClassNotFoundException e){
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

}
