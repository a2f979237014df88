/*
 * Registers caption and standard printers for the "academicsocietyactivity" type, and both format
 * a tuple the same way. They append the person, then the academic society, then the post with its
 * period in brackets. Both report language 2 for every tuple without inspecting it.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

public class AcademicSocietyActivity
{
    final static String XN = "academicsocietyactivity";

    static Class captionClass;

    static {
	// Registration happens when the outer class is initialized, and the nested class is loaded by
	// name and cached in captionClass.
	EdbPrint.registerXNSpi("CAPTION",XN,captionClass != null ? captionClass : (captionClass = classForName("jp.ac.ixteria.edb.print.AcademicSocietyActivity$caption")));
    }

    public static class caption
	extends CAPTION
    {
	public int epDecideLanguage(EdbTuple t)
	{
	    return 2;
	}

	public boolean epPrint(EdbTuple t)
	{
	    boolean status = false;

	    // The three calls append the person, society and post columns in that order, and true is
	    // returned whatever each call reports.
	    status = ep.print(t, "", "", "@.person", ", ", " : ", 2);
	    status = ep.print(t, "", "", "@.academicsociety", ", ", ", ", 2);
	    // The period column is passed as a nested TCPrint, so it is printed inside the post entry
	    // with " [" and "]" around it.
	    status = ep.print(t, " (", "", "@.post", new EdbPrint.TCPrint(t, " [", "", "@.period", ", ", "]", 2), ", ", ").", 0);

	    return true;
	}
    }

    static Class standardClass;

    static {
	// Same registration pattern as the caption printer, under the "STANDARD" style.
	EdbPrint.registerXNSpi("STANDARD",XN,standardClass != null ? standardClass : (standardClass = classForName("jp.ac.ixteria.edb.print.AcademicSocietyActivity$standard")));
    }

    public static class standard
	extends STANDARD
    {
	public int epDecideLanguage(EdbTuple t)
	{
	    return 2;
	}

	public boolean epPrint(EdbTuple t)
	{
	    boolean status = false;

	    status = ep.print(t, "", "", "@.person", ", ", " : ", 2);
	    status = ep.print(t, "", "", "@.academicsociety", ", ", ", ", 2);
	    status = ep.print(t, " (", "", "@.post", new EdbPrint.TCPrint(t, " [", "", "@.period", ", ", "]", 2), ", ", ").", 0);

	    return true;
	}
    }

    static Class classForName(String className)
    {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
    }
}
