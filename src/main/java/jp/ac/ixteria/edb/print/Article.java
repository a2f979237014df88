/*
 * Supplies caption, standard and csv printers for "article" tuples. Each one decides the language
 * from the @.language datum's EID, then from the title text, and falls back to 2. Caption and
 * standard look up the tuple's kind EID in ca_kind2mode. The resulting KindMode bit mask picks
 * which fields print, and it also picks whether DATE values use the year-month or the year-only
 * caption printer. Fields print in a fixed order: kind, author, title, subtitle, magazine, volume,
 * number, page, publisher, city, date.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;

public class Article
{
    final static String XN = "article";

    static Class captionClass;

    static {
	EdbPrint.registerXNSpi("CAPTION",XN,captionClass != null ? captionClass : (captionClass = classForName("jp.ac.ixteria.edb.print.Article$caption")));
    }

    public static class caption
	extends CAPTION
    {
	public int epDecideLanguage(EdbTuple t)
	{
	    int lang;

	    // A result of 0 means undecided, and the first nonzero answer wins.
	    lang = decideLanguageByDatumEID(t, "@.language");
	    if (lang != 0) return lang;

	    lang = decideLanguageByDatumText(t, "@.title");
	    if (lang != 0) return lang;

	    return 2;
	}

	public boolean epPrint(EdbTuple t)
	{
	    int kind = getKind(t);
	    KindMode km = null;

	    // Only a valid kind EID is looked up. An unknown kind gets null from the lookup and falls
	    // through to the default.
	    if (EDB.EIDisValid(kind)) km = (KindMode) ca_kind2mode.lookup(kind);
	    // A mask of -1 has every bit set, so isMode is true for every field flag. An article with
	    // no known kind prints all fields with year-month dates.
	    if (km == null) km = new KindMode(-1, true);

	    // The DATE printer is registered on every call under the current style. Its Class is
	    // cached in static fields shared by caption and standard.
	    if (km.isYM()) {
		ep.addTypeSpi(getStyle(), "DATE", dateCaptionYMClass != null ? dateCaptionYMClass : (dateCaptionYMClass = classForName("jp.ac.ixteria.edb.print.DATE$captionYM")));
	    } else {
		ep.addTypeSpi(getStyle(), "DATE", dateCaptionYClass != null ? dateCaptionYClass : (dateCaptionYClass = classForName("jp.ac.ixteria.edb.print.DATE$captionY")));
	    }

	    // Push and pop confine language 2 to the kind field, and the later fields use the language
	    // decided for the tuple.
	    ep.push();
	    ep.setLanguage(2);
	    if (km.isMode(ARTICLE_KIND)) ep.print(t, "", "", "@.kind", ", ", " : ", 2);
	    ep.pop();

	    // The author is printed for every kind, whether or not its mask holds the author bit.
	    EdbPrint.TCPrint tcp = new EdbPrint.TCPrint(t, "", "", "@.author", ", ", " : ", 2);
	    // The AND setting is switched on only when the output language is English.
	    tcp.setAND(ep.languageIsEnglish());
	    tcp.setBold(true);
	    ep.print(tcp);

	    if (km.isMode(ARTICLE_TITLE)) ep.print(t, "", "", "@.title", ", ", ", ", 2);
	    if (km.isMode(ARTICLE_SUBTITLE)) {
		EdbTC tc = t.seek("@.subtitle");
		EdbDatum datum;
		// The subtitle is printed only when its first datum has usable text for the current
		// language choice: English text when the language is English, or Japanese text when it
		// is Japanese.
		if (tc != null && (datum = tc.getFirstDatum()) != null && (ep.languageIsEnglish() && datum.EnglishIsUsable() || ep.languageIsJapanese() && datum.JapaneseIsUsable()))
		    ep.print(t, "--- ", " --- ", "@.subtitle", " ---, ", " ---, ", "", 1);
	    }
	    // The magazine name is printed in italics, using a fresh TCPrint that replaces the author
	    // one.
	    if (km.isMode(ARTICLE_MAGAZINE)) {
		tcp = new EdbPrint.TCPrint(t, "", "", "@.magazine", ", ", ", ", 2);
		tcp.setItalic(true);
		ep.print(tcp);
	    }
	    if (km.isMode(ARTICLE_VOLUME)) ep.print(t, "", "", "@.volume", ", ", ", ", 1);
	    if (km.isMode(ARTICLE_NUMBER)) ep.print(t, "", "", "@.number", ", ", ", ", 1);
	    if (km.isMode(ARTICLE_PAGE)) ep.print(t, "", "", "@.page", ", ", ", ", 1);
	    if (km.isMode(ARTICLE_PUBLISHER)) ep.print(t, "", "", "@.publisher", ", ", ", ", 2);
	    if (km.isMode(ARTICLE_PLACE)) ep.print(t, "", "", "@.city", ", ", ", ", 2);
	    // The date closes the entry with "." rather than ", ".
	    if (km.isMode(ARTICLE_DATE)) ep.print(t, "", "", "@.date", ", ", ".", 2);

	    return true;
	}
    }

    static Class csvClass;

    /**
     * Only overrides language selection; the output itself comes from the inherited CSV behaviour.
     */
    public static class csv
	extends CSV
    {
	public int epDecideLanguage(EdbTuple t)
	{
	    int lang;

	    lang = decideLanguageByDatumEID(t, "@.language");
	    if (lang != 0) return lang;

	    lang = decideLanguageByDatumText(t, "@.title");
	    if (lang != 0) return lang;

	    return 2;
	}
    }

    static Class standardClass;

    public static class standard
	extends STANDARD
    {
	public int epDecideLanguage(EdbTuple t)
	{
	    int lang;

	    lang = decideLanguageByDatumEID(t, "@.language");
	    if (lang != 0) return lang;

	    lang = decideLanguageByDatumText(t, "@.title");
	    if (lang != 0) return lang;

	    return 2;
	}

	/**
	 * Same field sequence as the caption printer, registered under the "STANDARD" style.
	 */
	public boolean epPrint(EdbTuple t)
	{
	    int kind = getKind(t);
	    KindMode km = null;

	    if (EDB.EIDisValid(kind)) km = (KindMode) ca_kind2mode.lookup(kind);
	    if (km == null) km = new KindMode(-1, true);

	    if (km.isYM()) {
		ep.addTypeSpi(getStyle(), "DATE", dateCaptionYMClass != null ? dateCaptionYMClass : (dateCaptionYMClass = classForName("jp.ac.ixteria.edb.print.DATE$captionYM")));
	    } else {
		ep.addTypeSpi(getStyle(), "DATE", dateCaptionYClass != null ? dateCaptionYClass : (dateCaptionYClass = classForName("jp.ac.ixteria.edb.print.DATE$captionY")));
	    }

	    ep.push();
	    ep.setLanguage(2);
	    if (km.isMode(ARTICLE_KIND)) ep.print(t, "", "", "@.kind", ", ", " : ", 2);
	    ep.pop();

	    EdbPrint.TCPrint tcp = new EdbPrint.TCPrint(t, "", "", "@.author", ", ", " : ", 2);
	    tcp.setAND(ep.languageIsEnglish());
	    tcp.setBold(true);
	    ep.print(tcp);

	    if (km.isMode(ARTICLE_TITLE)) ep.print(t, "", "", "@.title", ", ", ", ", 2);
	    if (km.isMode(ARTICLE_SUBTITLE)) {
		EdbTC tc = t.seek("@.subtitle");
		EdbDatum datum;
		// Uses the same first-datum text test as the caption subtitle.
		if (tc != null && (datum = tc.getFirstDatum()) != null && (ep.languageIsEnglish() && datum.EnglishIsUsable() || ep.languageIsJapanese() && datum.JapaneseIsUsable()))
		    ep.print(t, "--- ", " --- ", "@.subtitle", " ---, ", " ---, ", "", 1);
	    }
	    if (km.isMode(ARTICLE_MAGAZINE)) {
		tcp = new EdbPrint.TCPrint(t, "", "", "@.magazine", ", ", ", ", 2);
		tcp.setItalic(true);
		ep.print(tcp);
	    }
	    if (km.isMode(ARTICLE_VOLUME)) ep.print(t, "", "", "@.volume", ", ", ", ", 1);
	    if (km.isMode(ARTICLE_NUMBER)) ep.print(t, "", "", "@.number", ", ", ", ", 1);
	    if (km.isMode(ARTICLE_PAGE)) ep.print(t, "", "", "@.page", ", ", ", ", 1);
	    if (km.isMode(ARTICLE_PUBLISHER)) ep.print(t, "", "", "@.publisher", ", ", ", ", 2);
	    if (km.isMode(ARTICLE_PLACE)) ep.print(t, "", "", "@.city", ", ", ", ", 2);
	    if (km.isMode(ARTICLE_DATE)) ep.print(t, "", "", "@.date", ", ", ".", 2);

	    return true;
	}
    }

    static {
	// Registers standard and csv in a static block placed after their nested classes; caption is
	// registered in the earlier block.
	EdbPrint.registerXNSpi("STANDARD",XN,standardClass != null ? standardClass : (standardClass = classForName("jp.ac.ixteria.edb.print.Article$standard")));
	EdbPrint.registerXNSpi("CSV",XN,csvClass != null ? csvClass : (csvClass = classForName("jp.ac.ixteria.edb.print.Article$csv")));
    }

    /**
     * Maps a kind EID to a KindMode, and is filled once in the static block below.
     */
    static EdbCatalogue ca_kind2mode;

    /**
     * Each constant is one bit, and OR-ing them builds a KindMode mask.
     */
    private static final int ARTICLE_KIND		= 0x0001;
    private static final int ARTICLE_AUTHOR		= 0x0002;
    private static final int ARTICLE_TITLE		= 0x0004;
    private static final int ARTICLE_SUBTITLE		= 0x0008;
    private static final int ARTICLE_MAGAZINE		= 0x0010;
    private static final int ARTICLE_VOLUME		= 0x0020;
    private static final int ARTICLE_NUMBER		= 0x0040;
    private static final int ARTICLE_PAGE		= 0x0080;
    private static final int ARTICLE_PUBLISHER		= 0x0100;
    private static final int ARTICLE_PLACE		= 0x0200;
    private static final int ARTICLE_DATE		= 0x0400;

    // kind EID -> fields to print and whether the date shows year and month
    static {
	ca_kind2mode = new EdbCatalogue();
	// For kind 0x28ca the mask lacks the magazine, volume, number and page bits, so those fields
	// are skipped. Its true flag selects DATE$captionYM.
	ca_kind2mode.add(0x28ca, new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE | ARTICLE_PUBLISHER | ARTICLE_PLACE | ARTICLE_DATE, true));
	// Here the flag is false, so the date prints through DATE$captionY.
	ca_kind2mode.add(0x28cb, new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE | ARTICLE_MAGAZINE | ARTICLE_VOLUME | ARTICLE_NUMBER | ARTICLE_PAGE | ARTICLE_DATE, false));
	ca_kind2mode.add(0xed50, new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE | ARTICLE_MAGAZINE | ARTICLE_VOLUME | ARTICLE_NUMBER | ARTICLE_PAGE | ARTICLE_DATE, false));
	ca_kind2mode.add(0x28cc, new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE | ARTICLE_MAGAZINE | ARTICLE_VOLUME | ARTICLE_NUMBER | ARTICLE_PAGE | ARTICLE_DATE, false));
	ca_kind2mode.add(0x28cd, new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE | ARTICLE_MAGAZINE | ARTICLE_VOLUME | ARTICLE_NUMBER | ARTICLE_PAGE | ARTICLE_DATE, true));
	ca_kind2mode.add(0x28ce, new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE | ARTICLE_MAGAZINE | ARTICLE_VOLUME | ARTICLE_NUMBER | ARTICLE_PAGE | ARTICLE_PLACE | ARTICLE_DATE, true));
	ca_kind2mode.add(0x4e2f, new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE | ARTICLE_MAGAZINE | ARTICLE_VOLUME | ARTICLE_NUMBER | ARTICLE_PAGE | ARTICLE_DATE, true));
	ca_kind2mode.add(0xed51, new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE | ARTICLE_MAGAZINE | ARTICLE_VOLUME | ARTICLE_NUMBER | ARTICLE_PAGE | ARTICLE_PLACE | ARTICLE_DATE, true));
	ca_kind2mode.add(0xed4a, new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE | ARTICLE_MAGAZINE | ARTICLE_VOLUME | ARTICLE_NUMBER | ARTICLE_PAGE | ARTICLE_DATE, true));
	ca_kind2mode.add(0x28cf, new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE | ARTICLE_MAGAZINE | ARTICLE_VOLUME | ARTICLE_NUMBER | ARTICLE_PAGE | ARTICLE_DATE, true));
    }

    public static int getKind(EdbTuple tuple)
    {
	// Returns the first valid EID in the @.kind column, and callers check it with EDB.EIDisValid
	// before using it.
	return EdbTC.getFirstValidEID(tuple.seek("@.kind")).get();
    }

    public static int getInvitation(EdbTuple tuple)
    {
	return EdbTC.getFirstValidEID(tuple.seek("@.invitation")).get();
    }

    static Class dateCaptionYMClass;
    static Class dateCaptionYClass;

    static Class classForName(String className)
    {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
    }

    /**
     * Pairs a field bit mask with a flag that chooses between year-month and year-only dates.
     */
    static class KindMode
    {
	int mode;
	boolean ym;

	KindMode(int m, boolean ym)
	{
	    this.mode = m;
	    this.ym = ym;
	}

	boolean isMode(int m)
	{
	    // True if any requested bit is set. For a mode of 0x0006, isMode(0x0004) gives 0x0006 &
	    // 0x0004 = 4, which is nonzero, so it is true.
	    return (mode & m) != 0;
	}

	boolean isYM()
	{
	    return this.ym;
	}
    }
}
