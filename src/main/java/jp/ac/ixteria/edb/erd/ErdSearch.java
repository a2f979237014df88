/*
 * Serves the search page as a CGI program. search() writes the HTTP header and reads parameters
 * from the POST body or the GET query string. It cleans the search word, resolves an optional
 * scope id to an organization or a person, then streams an HTML page: header, menu, search form,
 * and one result section per selected target. The result sections come from searchProfile,
 * searchOrganization and searchCategory. Each one queries PgRDB with one OR group per
 * space-separated word, pages the rows by offset and maxResults, and highlights matched words. The
 * scope fields, queryString, rdb and printWriter are set by search() and scopeAnalyze() before the
 * page builders read them, so search() is the entry point.
 */
package jp.ac.ixteria.edb.erd;

import static jp.ac.ixteria.db.common.TextUtility.textIsValid;
import static jp.ac.ixteria.db.common.TextUtility.textToInteger;
import static jp.ac.ixteria.db.common.TextUtility.textToOneLine;
import static jp.ac.ixteria.db.common.TextUtility.textURLDecode;
import static jp.ac.ixteria.edb.erd.ErdCommon.BILINGUAL;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.HTML;

/**
 * Per-request search page builder; the static members (targets, template, link and button
 * factories) are shared and are also called from other page generators.
 */
public class ErdSearch {
    /**
     * Engine handle given to the constructor; search() calls standalone() on it and passes it to
     * the ErdPage it opens.
     */
    EDB edb;

    public ErdSearch(EDB ec) {edb = ec;}

    //----------------------------------------
    static final int MAX_RESULTs = 20;

    /**
     * Built once when the class loads and reused as the template for every search page this class
     * opens.
     */
    static ErdPage search_template = ErdPage.createTemplate("-", "-", "-", "-", "検索", "SEARCH", true, 0, null);

    //----------------------------------------
    PrintWriter printWriter;
    /**
     * Pushes buffered HTML to the client; search() calls it after each section so the page arrives
     * in pieces. printWriter is null until search() opens the page, so calling this earlier fails.
     */
    void flush() throws IOException {printWriter.flush();}

    //----------------------------------------
    private String queryString = null;

    /**
     * Builds the left menu. eid starts as the top organization's id and is replaced by scope only
     * when scopeAnalyze resolved it to an organization or a person. An organization scope gives
     * the index pages; a person scope gives the profile pages. The last item links back to
     * search.cgi with the same LANG and SCOPE and is marked as the active page.
     */
    private EdbDoc.Content createPageMenu(int scope, boolean japanese) {
	int eid = ErdCommon.erdMgr.getTopOrganization().get();
	// Both branches use scope; when neither lookup succeeded, eid stays the top organization.
	if (scopeOrganization != null) eid = scope;
	else if (scopePerson != null) eid = scope;
	EdbDoc.Container listing = EdbDoc.createListing(EdbDoc.ListingType.Unordered, ErdCommon.HTML_id_menu);
	// Example: scope 123 resolved as a person gives dir "person/123/", so the first item links to
	// "person/123/profile-ja.html" in Japanese.
	String dir = scopeXN + "/" + eid + "/";
	// scopeIsOrganization defaults to true, so with no resolved scope the organization index menu
	// of the top organization is shown.
	if (scopeIsOrganization) {
	    listing
		.add(EdbDoc.createListItem().add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "所属別索引", "Hierarchical"))
						 .linkTo(dir + (ErdCommon.BILINGUAL(japanese, "index-ja.html", "index-en.html")))))
		.add(EdbDoc.createListItem().add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "氏名索引","Faculty"))
						 .linkTo(dir + (ErdCommon.BILINGUAL(japanese, "person-idx2-ja.html", "person-idx2-en.html")))))
		.add(EdbDoc.createListItem().add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "氏名索引 (顔写真付)", "Faculty (+portrait)"))
						 .linkTo(dir + (ErdCommon.BILINGUAL(japanese, "person-idx-ja.html", "person-idx-en.html")))))
		.add(EdbDoc.createListItem().add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "研究分野索引","Field"))
						 .linkTo(dir + (ErdCommon.BILINGUAL(japanese, "field-idx-ja.html", "field-idx-en.html")))))
		.add(EdbDoc.createListItem().add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "キーワード索引","Keyword"))
						 .linkTo(dir + (ErdCommon.BILINGUAL(japanese, "keyword-idx-ja.html", "keyword-idx-en.html")))))
		.add(EdbDoc.createListItem().add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "検索", "Search"))
						 .linkTo("./search.cgi?LANG=" + ErdCommon.BILINGUAL(japanese, "ja", "en") + "&SCOPE=" + eid, ErdCommon.HTML_class_activePage)))
		;
	} else {
	    // Person scope: links to the person's five static pages, plus the scoped search.
	    listing
		.add(EdbDoc.createListItem().add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "プロフィール", "Profile"))
						 .linkTo(dir + (ErdCommon.BILINGUAL(japanese, "profile-ja.html",  "profile-en.html")))))
		.add(EdbDoc.createListItem().add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "教育活動", "Education"))
						 .linkTo(dir + (ErdCommon.BILINGUAL(japanese, "education-ja.html", "education-en.html")))))
		.add(EdbDoc.createListItem().add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "研究活動", "Research"))
						 .linkTo(dir + (ErdCommon.BILINGUAL(japanese, "work-ja.html", "work-en.html")))))
		.add(EdbDoc.createListItem().add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "社会活動・その他", "Social, etc."))
						 .linkTo(dir + (ErdCommon.BILINGUAL(japanese, "etcetera-ja.html", "etcetera-en.html")))))
		.add(EdbDoc.createListItem().add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "関連情報","Related"))
						 .linkTo(dir + (ErdCommon.BILINGUAL(japanese, "related-ja.html", "related-en.html")))))
		.add(EdbDoc.createListItem().add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "検索", "Search"))
						     .linkTo("./search.cgi?LANG=" + ErdCommon.BILINGUAL(japanese, "ja", "en") + "&SCOPE=" + eid, ErdCommon.HTML_class_activePage)))
		;}
	return listing;
    }

    /**
     * Renders the search form: a POST to search.cgi carrying LANG as a hidden field, and a table
     * with up to three rows (scope checkbox, word box with submit button, target radio buttons).
     * Submitting it starts a fresh search with OFF absent, so results restart at offset 0.
     */
    private void showConfiguration(EdbPrint ep, TGT target, int scope, String word, boolean japanese) {
	String lang = (japanese)?"ja":"en";
	EdbDoc.Container form =
	    new HTML.Tag("form",
			 new HTML.Attr("method", "POST"),
			 new HTML.Attr("action", "search.cgi"),
			 new HTML.Attr("enctype", "application/x-www-form-urlencoded")
			 )
	    .add(HTML.createInput_hidden("LANG", new EdbDoc.Text(lang))) ;

	EdbDoc.Container table = EdbDoc.createTable(HTML.Style.Border_none,HTML.Attr.Width_p100, EdbDoc.TextAlign.Center);
	//検索範囲
	if (EDB.EIDisValid(scope)) {
	    // A valid id that matched neither an organization nor a person produces no scope row.
	    if (scopeOrganization == null && scopePerson == null) {scope = 0;}
	    else {
		EdbDoc.Container cell = EdbDoc.createCell(1, 2);
		// The checkbox is pre-checked and carries SCOPE. When it is unchecked the browser omits
		// SCOPE, search() keeps the field's default, and the search covers the whole range.
		cell.add(new HTML.Tag("input",HTML.Attr.v_type("checkbox"),HTML.Attr.v_name("SCOPE"),HTML.Attr.v_value(""+scope),HTML.Attr.Checked));
		if(japanese) {
		    // Shows the scope type label and the full name; for a person the full name is the same
		    // as the short name.
		    cell.add(new EdbDoc.Text("【" + scopeTName_ja+ "】「")
			     , EdbDoc.createBlock(EdbDoc.TextWeight.Bold).addText(scopeHName_ja)
			     , new EdbDoc.Text("」内に限定する．"), HTML.RawText.NBSpace, HTML.RawText.NBSpace
			     , EdbDoc.createBlock("（本学の全範囲について検索するには，チェックマークを外してください）", EdbDoc.TextSize.p95).fgc("#c08040")
			     );} else {
		    cell.add(new EdbDoc.Text("Restricted inside of the " + scopeTName_en + ", "), EdbDoc.createBlock(EdbDoc.TextWeight.Bold).addText(scopeHName_en)
			     , new EdbDoc.Text("."), HTML.RawText.NBSpace, HTML.RawText.NBSpace
			     , EdbDoc.createBlock("(Please uncheck, if you'd like to search for whole of our university.)", EdbDoc.TextSize.p95).fgc("#c08040")
			     );}
		table.add(EdbDoc.createTableRow(EdbDoc.TextAlign.Left)
			  .add(EdbDoc.createCell(BILINGUAL(japanese, "検索範囲:", "SEARCH\nSCOPE:"), EdbDoc.CellType.Header)
			       , cell));
	    }
	}
	//検索語句
	{
	    EdbDoc.Container cell = EdbDoc.createCell();
	    // word here is already cleaned by search(), so the box shows the cleaned form, not the raw
	    // input.
	    cell.add(new HTML.Tag("input",HTML.Attr.v_type("text"),HTML.Attr.v_name("WORD"),
				  HTML.Attr.v_value(word),HTML.Attr.v_size(30),EdbDoc.TextSize.p200));
	    // An empty word means no results are printed, so a red prompt points at the input box.
	    if (!TextUtility.textIsValid(word)) {
		cell.add(HTML.RawText.NBSpace, HTML.RawText.NBSpace,
			 EdbDoc.createBlock(BILINGUAL(japanese, "←（検索語句を入力してください）", "<-( Please input the SEARCH WORD. )"), EdbDoc.TextWeight.Bold).fgc("red"));
	    }
	    // The hint about separating family and given name with a space is shown only in Japanese.
	    if (japanese) {
		cell.add(EdbDoc.createListing(EdbDoc.ListingType.Unordered, EdbDoc.TextSize.p95)
			 .add(EdbDoc.createListItem("人名を指定する場合には，姓と名の間に空白を入れてください．")).fgc("#c08040"));
	    }
	    table.add(EdbDoc.createTableRow(EdbDoc.TextAlign.Left)
		      .add(EdbDoc.createCell(BILINGUAL(japanese, "検索語句:", "SEARCH\nWORD:"), EdbDoc.CellType.Header)
			   , cell
			   , EdbDoc.createCell(HTML.createInput_submit(new EdbDoc.Text(BILINGUAL(japanese, "検索", "Search")))
					       , EdbDoc.TextAlign.Center, EdbDoc.TextAlign.Middle, EdbDoc.CellType.Header)
			   ));
	}
	//検索対象
	{
	    // One radio button per entry of target_list, in that order; createTargetButton checks the
	    // one matching the current target.
	    EdbDoc.Container cell = EdbDoc.createCell(1, 2);
	    for (TGT tgt : target_list) {
		cell.add(createTargetButton(BILINGUAL(japanese, tgt.name_ja, tgt.name_en), target, tgt, japanese));
	    }
	    table.add(EdbDoc.createTableRow(EdbDoc.TextAlign.Left)
		      .add(EdbDoc.createCell(BILINGUAL(japanese, "検索対象:", "SEARCH\nTARGET:"), EdbDoc.CellType.Header), cell));
	}
	// Heading first, then the form wrapped in a contents division.
	ep.print(EdbDoc.createHeading(2, BILINGUAL(japanese, "検索設定", "Search Configuration")),
		 form.add(table).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));
    }

    //----------------------------------------
    private int scope = 0;
    /**
     * Defaults describe an organization scope with empty names; scopeAnalyze overwrites them only
     * when the scope id is found.
     */
    private boolean scopeIsOrganization = true;
    /**
     * Path segment used by createPageMenu to build menu links, "organization" or "person".
     */
    private String scopeXN = "organization";
    /**
     * TName is the type label shown in the scope row, for example "Organization".
     */
    private String scopeTName_en = "";
    private String scopeTName_ja = "";
    /**
     * Short name, appended to the page title in parentheses when scope is valid.
     */
    private String scopeName_en = "";
    private String scopeName_ja = "";
    /**
     * Full name shown in bold in the scope row; for persons it is copied from the short name.
     */
    private String scopeHName_en = "";
    private String scopeHName_ja = "";
    /**
     * scopeAnalyze leaves at most one of these two non-null, and createPageMenu uses that to
     * decide whether scope replaces the top organization id.
     */
    private ErdOrganization.RdbOrganization scopeOrganization;
    private ErdPerson.RdbPersonProfile scopePerson;
    /**
     * Looks scope up first as an organization, then as a person, and returns at the first hit, so
     * an id found in both tables is treated as an organization. Needs rdb open; if neither lookup
     * finds it, every scope field keeps its default.
     */
    private void scopeAnalyze() throws SQLException {
	scopeOrganization = ErdOrganization.getRdbOrganization(rdb, scope);
	if (scopeOrganization != null) {
	    scopeIsOrganization = true;
	    scopeXN = "organization";
	    scopeTName_en = "Organization";
	    scopeTName_ja = "組織";
	    scopeName_en = scopeOrganization.name_en;
	    scopeName_ja = scopeOrganization.name_ja;
	    scopeHName_en = scopeOrganization.fullname_en;
	    scopeHName_ja = scopeOrganization.fullname_ja;
	    return;
	}
	scopePerson = ErdPerson.getRdbPersonProfile(rdb, scope);
	if (scopePerson != null) {
	    scopeIsOrganization = false;
	    scopeXN = "person";
	    scopeTName_en = "Person";
	    scopeTName_ja = "個人";
	    scopeName_en = scopePerson.name_en;
	    scopeName_ja = scopePerson.name_ja;
	    scopeHName_en = scopePerson.name_en;
	    scopeHName_ja = scopePerson.name_ja;
	    return;
	}
    }

    //----------------------------------------
    //------------------------------------------------------------
    static abstract class TGT {
	/**
	 * Value sent as the TGT form parameter and compared by match.
	 */
	String name;
	String name_ja;
	String name_en;
	/**
	 * When true, the target is left out of an "all" search and runs only when chosen directly.
	 */
	boolean exclude = false;
	/**
	 * Table searchCategory queries for this target; null means the category loop in search() skips
	 * it.
	 */
	ErdPerson.RdbPersonTable rdbPersonTable;
	TGT(String n, String ja, String en, boolean ex, ErdPerson.RdbPersonTable rpt) {name=n;name_ja=ja;name_en=en;exclude=ex;rdbPersonTable=rpt;}
	/**
	 * Targets are identified by name string, so a TGT parameter selects a target only if it equals
	 * one of the names in target_list.
	 */
	boolean match(String n) {return name.equals(n);}
	boolean match(TGT n) {return name.equals(n.name);}
	/**
	 * Header opens a raw table and prints its head row; footer closes the table, so callers always
	 * pair them around the rows.
	 */
	abstract void printResultHeader(EdbPrint ep, boolean japanese);
	abstract void printResultFooter(EdbPrint ep, boolean japanese);
    }
    //------------------------------------------------------------
    static class TGT_Profile extends TGT {
	TGT_Profile(String n, String ja, String en, boolean ex, ErdPerson.RdbPersonTable rpt) {super(n, ja, en, ex, rpt);}
	void printResultHeader(EdbPrint ep, boolean japanese) {
	    ep.puts("<table width=\"100%\" style=\"font-size:120%;\">\n");
	    ep.print(
		     EdbDoc.createTableRow()
		     .add(EdbDoc.createCell("No.", HTML.Attr.v_width("1"))
			  , EdbDoc.createCell(BILINGUAL(japanese, "顔写真", "Portrait"), HTML.Attr.v_width("64"))
			  , EdbDoc.createCell(BILINGUAL(japanese, "氏名", "Name"), HTML.Attr.v_width("15%"))
			  , EdbDoc.createCell(BILINGUAL(japanese, "肩書", "Title"), HTML.Attr.v_width("10%"))
			  , EdbDoc.createCell(BILINGUAL(japanese, "専門分野", "Field of study"))
			  ).enclosedBy(EdbDoc.CT.TableHead)
		     );
	}
	void printResultFooter(EdbPrint ep, boolean japanese) {
	    ep.puts("</table>\n");
	}

    }
    //------------------------------------------------------------
    static class TGT_Category extends TGT {
	TGT_Category(String n, String ja, String en, boolean ex, ErdPerson.RdbPersonTable rpt) {super(n, ja, en, ex, rpt);}
	void printResultHeader(EdbPrint ep, boolean japanese) {
	    ep.puts("<table width=\"100%\" style=\"font-size:120%;\">\n");
	    ep.print(
		     EdbDoc.createTableRow()
		     .add(EdbDoc.createCell("No.", HTML.Attr.v_width("1"))
			  , EdbDoc.createCell(BILINGUAL(japanese, "氏名", "Name"), HTML.Attr.v_width("15%"))
			  , EdbDoc.createCell(BILINGUAL(japanese, "肩書", "Title"), HTML.Attr.v_width("10%"))
			  , EdbDoc.createCell(BILINGUAL(japanese, name_ja, name_en))
			  ).enclosedBy(EdbDoc.CT.TableHead)
		     );
	}
	void printResultFooter(EdbPrint ep, boolean japanese) {
	    ep.puts("</table>\n");
	}

    }
    //------------------------------------------------------------
    static class TGT_Organization extends TGT {
	TGT_Organization(String n, String ja, String en, boolean ex, ErdPerson.RdbPersonTable rpt) {super(n, ja, en, ex, rpt);}
	void printResultHeader(EdbPrint ep, boolean japanese) {
	    ep.puts("<table width=\"100%\" style=\"font-size:120%;\">\n");
	    ep.print(
		     EdbDoc.createTableRow()
		     .add(EdbDoc.createCell("No.", HTML.Attr.v_width("1"))
			  , EdbDoc.createCell(BILINGUAL(japanese, name_ja, name_en))
			  , EdbDoc.createCell(BILINGUAL(japanese, "組織内検索", "Search inside of this organization"), HTML.Attr.v_width("20%"))
			  ).enclosedBy(EdbDoc.CT.TableHead)
		     );
	}
	void printResultFooter(EdbPrint ep, boolean japanese) {
	    ep.puts("</table>\n");
	}

    }
    //------------------------------------------------------------
    static TGT tgt_PersonName = new TGT_Profile("person.name", "人名", "Person's name", false, null);
    static TGT tgt_Field = new TGT_Profile("study.field", "専門分野", "Field of study", false, null);
    /**
     * Keyword uses the same table as tgt_Research plus a kind filter in searchCategory, so its
     * rows are a subset of research rows; exclude keeps it out of "all".
     */
    static TGT tgt_Keyword = new TGT_Category("study.keyword", "研究テーマ＆キーワード", "Subject and keyword of study", true, ErdPerson.rdbTableResearch);
    static TGT tgt_Education = new TGT_Category("education", "教育活動（授業科目等）", "Educational Acitivity (Subject of lecture, etc)", false, ErdPerson.rdbTableEducation);
    static TGT tgt_Research = new TGT_Category("research", "研究活動（著書，論文等）", "Research Acitivity (book, paper, etc.)", false, ErdPerson.rdbTableResearch);
    static TGT tgt_Etcetera = new TGT_Category("etcetera", "社会活動・その他", "Social Acitivity, etc.", false, ErdPerson.rdbTableEtcetera);
    static TGT tgt_Organization = new TGT_Organization("organization", "組織名", "Organization's name", false, null);
    /**
     * A category with no table; the category loop skips it, and match against it tells search() to
     * run every section.
     */
    static TGT tgt_ALL = new TGT_Category("all", "全て", "All", false, null);
    /**
     * Order matters twice: radio buttons follow it, and search() starts its category loop at index
     * 3, after person name, organization and field, which have their own queries.
     */
    static TGT [] target_list = {
	tgt_PersonName,
	tgt_Organization,
	tgt_Field,
	tgt_Keyword,
	tgt_Education,
	tgt_Research,
	tgt_Etcetera,
	tgt_ALL,
    };

    //----------------------------------------
    String rdbURL;
    /**
     * Opened in search() only when the configuration supplies a database URL, and closed at the
     * end of the content branch.
     */
    ErdRDB rdb;
    /**
     * Gates the query and environment dumps in the content section.
     */
    boolean debug;

    //----------------------------------------
    public void search(UDict dict_rdbconf) throws IOException {
	// Defaults before parsing: Japanese, offset 0, no word, target "all".
	edb.standalone();
	boolean japanese = true;
	int offset = 0;
	String searchWord = null;
	TGT target = tgt_ALL;
	// The CGI header must precede the body; flushing here sends it before System.out is wrapped by
	// the UTF-8 writer.
	System.out.print("Content-type: text/html; charset=utf-8\r\n");
	System.out.print("\r\n");
	System.out.flush();

	// Remote address
	{
	    String remote = System.getenv("REMOTE_ADDR");
	    if (remote != null && remote.startsWith("203.0.113.")) {
		debug = true;
	    }
	    debug = false;
	}

	// Query String
	String method = System.getenv("REQUEST_METHOD");
	// Without REQUEST_METHOD, or with another method, queryString stays null and every default
	// applies.
	if (method != null) {
	    if (method.equals("POST")) {
		// POST method
		StringBuilder sb = new StringBuilder();
		// The POST body is read whole, line by line, with newlines re-added; textToOneLine below
		// then joins it into one line before splitting.
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		{
		    String s;
		    while ((s = br.readLine()) != null) sb.append(s + "\n");
		}
		queryString = sb.toString();
	    } else if (method.equals("GET")) {
		// GET method
		queryString = System.getenv("QUERY_STRING");
	    }
	}
	// Pairs split on "&", each on its first "=" only, so a value may itself contain "=" and a
	// missing value becomes empty. Example: "WORD=abc&TGT=research&OFF=20" gives searchWord "abc",
	// target tgt_Research and offset 20. Unknown names are ignored and a later duplicate overrides
	// an earlier one.
	if (queryString != null) {
	    queryString = textToOneLine(queryString);
	    String[] ss = queryString.split("&");
	    for (String s : ss) {
		String[] f = s.split("=", 2);
		String name = f.length > 0 ? f[0] : "";
		String value = textURLDecode(f.length > 1 ? f[1] : "");
		if ("WORD".equals(name)) {
		    searchWord = value;
		} else if ("LANG".equals(name)) {
		    // Any LANG other than "ja" selects English.
		    japanese = "ja".equals(value);
		} else if ("TGT".equals(name) && textIsValid(value)) {
		    // A TGT value matching no target leaves the previous target in place.
		    for (TGT tgt : target_list) {
			if (tgt.match(value)) {target = tgt; break;}
		    }
		} else if ("OFF".equals(name) && textIsValid(value)) {
		    offset = textToInteger(value);
		} else if ("SCOPE".equals(name) && textIsValid(value)) {
		    scope = textToInteger(value);
		}
	    }
	}

	String lang = (japanese)?"ja":"en";
	String word = "";

	//----------------------------------------
	if (textIsValid(searchWord)) {
	    // The ideographic full-width space becomes an ASCII space, so Japanese input also splits
	    // into words on " ".
	    word = searchWord.replaceAll("　", " ");
	    // Each of ^ $ [ ] ( ' " ) & # % * , . becomes a space before matching. Example: "Smith,
	    // J." becomes "Smith  J " before textToOneLine.
	    word = word.replaceAll("[\\^\\$\\[\\]('\")&#%*,.]"," ");
	    word = textToOneLine(word);
	}
	// A scope equal to the top organization is treated as no scope, so no scope filter, checkbox
	// or hidden SCOPE field appears.
	if (ErdCommon.erdMgr.getTopOrganization().equals(scope)) scope = 0;

	//----(page start)----
	ErdPage page = new ErdPage(edb, search_template, null);
	// The writer wraps System.out in UTF-8, matching the charset declared in the header;
	// printWriter is what flush() uses from here on.
	page.open(printWriter = new PrintWriter(new OutputStreamWriter(System.out, "UTF-8")));
	EdbPrint ep = page.getHTML(japanese);
	page.begin(japanese);
	page.menu(japanese, true);

	//----(database)----
	if (dict_rdbconf != null) {
	    // The URL comes from the "database" key; when it is absent, rdbURL stays null and the
	    // maintenance message is shown instead of results.
	    rdbURL = dict_rdbconf.getText("database", null);
	    if (debug) {
		ep.print(EdbDoc.createHeading(2, "DATABASE"));
		ep.print(EdbDoc.createParagraph(rdbURL).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));
	    }
	}

	// Sends the page start before the database is opened, so the client gets output while the
	// connection is made.
	flush();
	if (rdbURL != null) {
	    rdb = new ErdRDB(rdbURL);
	    rdb.open();
	}

	//----(page contents section)----
	if (rdbURL != null && rdb != null && rdb.isAvailable()) {
	    //----------------------------------------
	    if (EDB.EIDisValid(scope)) {
		// Scope resolution runs only for a valid id; an SQLException is logged to stderr and the
		// scope fields keep their defaults.
		try {
		    scopeAnalyze();
		} catch (SQLException e) {
		    System.err.println(e);
		}
	    }
	    //----------------------------------------
	    {
		// Header row: the contents name, "Search", and the scope's short name when scope is valid.
		EdbDoc.Container tr = EdbDoc.createTableRow();
		tr.add(EdbDoc.createCell(HTML.Attr.Width_p100).add(EdbDoc.createHeading(1)
								   .add(new EdbDoc.Text(ErdCommon.erdMgr.getNameOfContents(japanese)), new EdbDoc.Text(" --- "), new EdbDoc.Text(BILINGUAL(japanese, "検索", "Search"))
								       , (EDB.EIDisValid(scope))?new EdbDoc.Text(" (" + BILINGUAL(japanese, scopeName_ja, scopeName_en) + ")"):EdbDoc.Text.Blank
								       )));
		{
		    // Language toggle: resubmits the same SCOPE, cleaned WORD and TGT with the opposite
		    // LANG. OFF is not carried, so switching language returns to the first page of
		    // results.
		    EdbDoc.Container form =
			new HTML.Tag("form",
				     new HTML.Attr("method", "POST"),
				     new HTML.Attr("action", "search.cgi"),
				     new HTML.Attr("enctype", "application/x-www-form-urlencoded"),
				     HTML.Style.Display_inline
				     );
		    if (EDB.EIDisValid(scope)) {
			form.add(HTML.createInput_hidden("SCOPE", new EdbDoc.Text("" + scope)));
		    }
		    form.add(HTML.createInput_hidden("WORD", new EdbDoc.Text(word)))
			.add(HTML.createInput_hidden("TGT", new EdbDoc.Text(target.name)));

		    form
			.add(HTML.createInput_hidden("LANG", new EdbDoc.Text((japanese)?"en":"ja")))
			.add(HTML.createInput_submit(new EdbDoc.Text(japanese ? "English" : "Japanese"), ErdCommon.HTML_class_button1));
		    tr.add(EdbDoc.createCell(form));

		}
		ep.print(new EdbDoc.Container(EdbDoc.CT.Division, ErdCommon.HTML_id_header)
			 .add(EdbDoc.createTable(HTML.Style.Border_none).add(tr)));
		flush();

		//----- ----- ----- ----- ----- ----- ----- ----- -----
		//----(menu section)----
		ep.print(createPageMenu(scope, japanese));

		//----(contents section)----
		ep.puts("<div class=\"contents\">\n");
		flush();

		// Query dump goes before the form when debug is set.
		if (debug) dumpQueryString(ep, japanese);
		showConfiguration(ep, target, scope, word, japanese);

		// Results are printed only when the cleaned word is non-empty.
		if (textIsValid(word)) {
		    ep.print(EdbDoc.createHeading(2, BILINGUAL(japanese, "検索結果", "Search Result")));
		    ep.puts("<div class=\"contents\">\n");

		    // With "all", each section shows half of MAX_RESULTs per page (20 / 2 = 10), and every
		    // section uses the same offset.
		    boolean all = tgt_ALL.match(target);
		    int maxResults = MAX_RESULTs;

		    //(1) Profile-table (special table %.profile)
		    if (all) maxResults /= 2;
		    {
			// The profile query runs for "all", person name or field; searchProfile picks the
			// columns from the target it is given.
			if (all || tgt_PersonName.match(target) || tgt_Field.match(target)) {
			    searchProfile(ep, target, scope, maxResults, word, offset, japanese);
			    flush();
			}
		    }
		    //(2) Organization-table (a special table %.organization)
		    {
			if (all || tgt_Organization.match(target)) {
			    // It is passed tgt_Organization, not the current target, so this section's heading
			    // and paging buttons carry TGT=organization even during an "all" search.
			    searchOrganization(ep, tgt_Organization, scope, maxResults, word, offset, japanese);
			    flush();
			}
		    }
		    //(3) Standard Category Tables
		    for (int i = 3; i < target_list.length; i++) {
			TGT tgt = target_list[i];
			if ((all && !tgt.exclude) || tgt.match(target)) {
			    if (tgt.rdbPersonTable != null) {
				searchCategory(ep, tgt, scope, maxResults, word, offset, japanese);
				flush();
			    }
			}
		    }

		    ep.puts("</div>\n");
		}
		flush();

		if (debug) dumpEnvironmentVariables(ep, japanese);

		ep.puts("</div>\n");
		flush();
	    }
	    // Closed only in the branch that used the database.
	    rdb.close();

	} else {
	    //----(contents section)----
	    ep.print(EdbDoc.createParagraph(BILINGUAL(japanese, "現在，メンテナンス中です．", "Now, under maintenance."))
		     .enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_cautionBox));
	    ep.puts("</div>\n");
	}

	//----(page end)----
	page.end(japanese);
	// Final flush after page.end so the closing markup reaches the client.
	flush();
    }

    //------------------------------------------------------------
    private void searchProfile(EdbPrint ep, TGT tgt, int scope, int maxResults, String word, int offset, boolean japanese) {
	// Splitting on a single space means two adjacent spaces yield an empty word.
	String [] words = word.split(" ");
	boolean all = tgt_ALL.match(tgt);
	PgRDB.Fields resultFields = new PgRDB.Fields(ErdPerson.rdbCT_PersonEID);
	PgRDB.Where where = new PgRDB.Where();
	for (String w : words) {
	    // Each word gets its own OR group over the columns allowed by the target. In English only
	    // the English name is searched; Japanese adds the Japanese name and name_pr.
	    PgRDB.Condition condition = new PgRDB.Condition(PgRDB.Logic.OR);
	    if (all || tgt_PersonName.match(tgt)) {
		condition.append(ErdPerson.rdbCT_Name_en.matchesIgnoreCase(w));
		if (japanese) {
		    condition.append(ErdPerson.rdbCT_Name_ja.matchesIgnoreCase(w));
		    condition.append(ErdPerson.rdbCT_Name_pr.matchesIgnoreCase(w));
		}
	    }
	    if (all || tgt_Field.match(tgt)) {
		// The field column is chosen by language through getRdbCT_Field.
		condition.append(ErdPerson.getRdbCT_Field(japanese).matchesIgnoreCase(w));
	    }
	    where.append(condition);
	}
	// Scoped searches keep only rows whose scope array overlaps {scope}.
	if (EDB.EIDisValid(scope)) {
	    where.append(ErdPerson.rdbCT_Scope.overlaps(new int[]{scope}));
	}
	PgRDB.OrderBy orderBy = new PgRDB.OrderBy();
	// Japanese results sort on name_pr; English results sort on the English name.
	orderBy.append((japanese)?ErdPerson.rdbCT_Name_pr:ErdPerson.rdbCT_Name_en, true);

	List<String> results = null;
	// On an SQLException results stays null, which the code below treats as zero matches.
	try {
	    results = rdb.select1(resultFields, new PgRDB.From(ErdPerson.rdbTableProfile), where, orderBy);
	} catch (SQLException e) {
	    System.err.println(e);
	}

	// The count in the heading is the total number of matches, not the size of the current page.
	ep.print(EdbDoc.createHeading(3, BILINGUAL(japanese, "プロフィール", "Profile") + " (" + (results == null ? 0 : results.size()) + ")"));
	ep.puts("<div class=\"contents\" style=\"border-width:0px;\">\n");
	if (results == null || results.size() == 0) {
	    ep.print(EdbDoc.createParagraph(BILINGUAL(japanese, "検索語句にマッチする情報が見つかりませんでした．", "No information is found.")));
	} else if (results.size() > offset) {
	    // Paging buttons appear only when there is a previous or a next page. Example: 25 results,
	    // offset 0, max 20: 0+20<25, so they are shown.
	    if (0 < offset || offset + maxResults < results.size()) {
		ep.print(new EdbDoc.Container(EdbDoc.CT.Division, EdbDoc.TextAlign.Center, new HTML.Style("padding", "5px"))
			 .add(createMoveButtons(tgt, scope, offset, results.size(), maxResults, word, japanese)));
	    }
	    // The person name header is used whatever the target, because both profile targets print
	    // the same five columns.
	    tgt_PersonName.printResultHeader(ep, japanese);
	    int n = 0;
	    // n counts every row from 1, including skipped ones; rows with n at or below offset are
	    // skipped, and the loop stops after n reaches offset+maxResults. Example: offset 20, max
	    // 20, 45 rows prints rows 21 to 40. A row with an invalid id still advances n, so a page
	    // can hold fewer rows.
	    for (String eidstr : results) {
		if (++n <= offset) continue;
		int eid = textToInteger(eidstr);
		if (!EDB.EIDisValid(eid)) continue;
		ErdPerson.RdbPersonProfile pp = null;
		try {
		    pp = ErdPerson.getRdbPersonProfile(rdb, eid);
		} catch (SQLException e) {
		    System.err.println(e);
		    // A lookup failure stops the listing, but the footer and paging buttons are still
		    // printed.
		    break;
		}

		EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextAlign.Top);
		row.add(EdbDoc.createCell(new EdbDoc.IntegerText(n), EdbDoc.CellType.Header));
		// The portrait is read from icons/<eid>.jpg, shown at 64x85, and links to the person's
		// page in the current language.
		row.add(EdbDoc.createCell(EdbDoc.createImage("icons/" + pp.eid() + ".jpg", HTML.Attr.v_alt("Portrait"), HTML.Attr.v_width("64"), HTML.Attr.v_height("85")).linkTo(pp.getPath(japanese))));
		{
		    EdbDoc.Container con = new EdbDoc.Container();
		    if (japanese) {
			con.add(new EdbDoc.Text(pp.name_ja));
			// In Japanese the name_pr reading follows the name in smaller parentheses, then the
			// English name on a new line.
			if (textIsValid(pp.name_pr)) con.add(EdbDoc.Text.NewLine, EdbDoc.createBlock("（" + pp.name_pr + "）", EdbDoc.TextSize.p90));
			if (textIsValid(pp.name_en)) con.add(EdbDoc.Text.NewLine, new EdbDoc.Text(pp.name_en));
		    } else {
			con.add(new EdbDoc.Text(pp.name_en));
		    }
		    row.add(EdbDoc.createCell(con.linkTo(pp.getPath(japanese)), EdbDoc.TextWeight.Bold));
		}
		{
		    EdbDoc.Container con = new EdbDoc.Container();
		    if (japanese) {
			con.add(new EdbDoc.Text(pp.title_ja));
			if (textIsValid(pp.title_en)) con.add(EdbDoc.Text.NewLine, new EdbDoc.Text(pp.title_en));
		    } else {
			con.add(new EdbDoc.Text(pp.title_en));
		    }
		    row.add(EdbDoc.createCell(con));
		}
		// Matched words in the field text are highlighted with the same word list used for the
		// query.
		row.add(EdbDoc.createCell(createHighlightText(pp.getField(japanese), words)));
		ep.print(row);

		if (n >= offset + maxResults) break;
	    }
	    tgt_PersonName.printResultFooter(ep, japanese);
	    if (0 < offset || offset + maxResults < results.size()) {
		ep.print(new EdbDoc.Container(EdbDoc.CT.Division, EdbDoc.TextAlign.Center, new HTML.Style("padding", "5px"))
			 .add(createMoveButtons(tgt, scope, offset, results.size(), maxResults, word, japanese)));
	    }
	} else {
	    ep.print(EdbDoc.createParagraph(BILINGUAL(japanese, "検索結果の件数を越えました．", "Offset is exceeded more than the number of results.")));
	}
	ep.puts("</div>\n");
    }
    //------------------------------------------------------------
    private void searchCategory(EdbPrint ep, TGT tgt, int scope, int maxResults, String word, int offset, boolean japanese) {
	// The selected columns are read by index below: 0 eid, 1 English path, 2 Japanese path, 3
	// English value, 4 Japanese value.
	String [] words = word.split(" ");
	PgRDB.Fields resultFields = new PgRDB.Fields(ErdPerson.rdbCT_PersonEID, ErdPerson.rdbCT_Path_en, ErdPerson.rdbCT_Path_ja, ErdPerson.rdbCT_Value_en, ErdPerson.rdbCT_Value_ja);

	PgRDB.Where where = new PgRDB.Where();
	for (String w : words) {
	    PgRDB.Condition condition = new PgRDB.Condition(PgRDB.Logic.OR);
	    condition.append(ErdPerson.rdbCT_Value_en.matchesIgnoreCase(w));
	    // The Japanese value column is searched only in Japanese mode.
	    if (japanese) condition.append(ErdPerson.rdbCT_Value_ja.matchesIgnoreCase(w));
	    where.append(condition);
	}
	// The keyword target adds a kind filter to the research table it shares with tgt_Research.
	if (tgt.match(tgt_Keyword.name)) {
	    where.append(ErdPerson.rdbCT_Kind.eq("study2"));
	}
	if (EDB.EIDisValid(scope)) {
	    where.append(ErdPerson.rdbCT_Scope.overlaps(new int[]{scope}));
	}

	PgRDB.OrderBy orderBy = new PgRDB.OrderBy();
	orderBy.append(ErdPerson.rdbCT_Order, false);
	orderBy.append(ErdPerson.rdbCT_Index, true);

	List<List<String>> results = null;
	try {
	    // Each row is a list of strings in the order of resultFields.
	    results = rdb.select(resultFields, new PgRDB.From(tgt.rdbPersonTable), where, orderBy);
	} catch (SQLException e) {
	    System.err.println(e);
	}

	ep.print(EdbDoc.createHeading(3, BILINGUAL(japanese, tgt.name_ja, tgt.name_en) + " (" + (results == null ? 0 : results.size()) + ")"));
	ep.puts("<div class=\"contents\" style=\"border-width:0px;\">\n");
	if (results == null || results.size() == 0) {
	    ep.print(EdbDoc.createParagraph(BILINGUAL(japanese, "検索語句にマッチする情報が見つかりませんでした．", "No information is found.")));
	} else if (results.size() > offset) {
	    if (0 < offset || offset + maxResults < results.size()) {
		ep.print(new EdbDoc.Container(EdbDoc.CT.Division, EdbDoc.TextAlign.Center, new HTML.Style("padding", "5px"))
			 .add(createMoveButtons(tgt, scope, offset, results.size(), maxResults, word, japanese)));
	    }
	    tgt.printResultHeader(ep, japanese);
	    int n = 0;
	    for (List<String> fields : results) {
		if (++n <= offset) continue;
		int eid = textToInteger(fields.get(0));
		if (!EDB.EIDisValid(eid)) continue;
		ErdPerson.RdbPersonProfile pp = null;
		try {
		    pp = ErdPerson.getRdbPersonProfile(rdb, eid);
		} catch (SQLException e) {
		    System.err.println(e);
		    break;
		}

		EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextAlign.Top);
		row.add(EdbDoc.createCell(new EdbDoc.IntegerText(n), EdbDoc.CellType.Header));
		{
		    EdbDoc.Container con = new EdbDoc.Container();
		    if (japanese) {
			con.add(new EdbDoc.Text(pp.name_ja));
			if (textIsValid(pp.name_pr)) con.add(EdbDoc.Text.NewLine, EdbDoc.createBlock("（" + pp.name_pr + "）", EdbDoc.TextSize.p90));
			if (textIsValid(pp.name_en)) con.add(EdbDoc.Text.NewLine, new EdbDoc.Text(pp.name_en));
		    } else {
			con.add(new EdbDoc.Text(pp.name_en));
		    }
		    // The name links to the path stored with the matched row, in the current language,
		    // rather than to the profile page.
		    row.add(EdbDoc.createCell(con.linkTo(japanese ? fields.get(2) : fields.get(1)), EdbDoc.TextWeight.Bold));
		}
		{
		    // createCell is used directly as the container here, so the cell is added to the row
		    // without another wrap.
		    EdbDoc.Container con = EdbDoc.createCell();
		    if (japanese) {
			con.add(new EdbDoc.Text(pp.title_ja));
			if (textIsValid(pp.title_en)) con.add(EdbDoc.Text.NewLine, new EdbDoc.Text(pp.title_en));
		    } else {
			con.add(new EdbDoc.Text(pp.title_en));
		    }
		    row.add(con);
		}
		{
		    EdbDoc.Container con = EdbDoc.createCell();
		    if (japanese) {
			// In Japanese the Japanese value comes first, and the English value is added on a new
			// line only when it differs, so identical bilingual values appear once.
			String en = fields.get(3);
			String ja = fields.get(4);
			if (textIsValid(ja)) con.add(createHighlightText(ja, words));
			if (textIsValid(en) && !en.equals(ja)) con.add(EdbDoc.Text.NewLine, createHighlightText(en, words));
		    } else {
			con.add(createHighlightText(fields.get(3), words));
		    }
		    row.add(con);
		}
		ep.print(row);

		if (n >= offset + maxResults) break;
	    }
	    tgt.printResultFooter(ep, japanese);

	    if (0 < offset || offset + maxResults < results.size()) {
		ep.print(new EdbDoc.Container(EdbDoc.CT.Division, EdbDoc.TextAlign.Center, new HTML.Style("padding", "5px"))
			 .add(createMoveButtons(tgt, scope, offset, results.size(), maxResults, word, japanese)));
	    }
	} else {
	    ep.print(EdbDoc.createParagraph(BILINGUAL(japanese, "検索結果の件数を越えました．", "Offset is exceeded more than the number of results.")));
	}

	ep.puts("</div>\n");
    }
    //------------------------------------------------------------
    private void searchOrganization(EdbPrint ep, TGT tgt, int scope, int maxResults, String word, int offset, boolean japanese) {
	// Same word grouping, scope filter and paging as searchCategory, applied to the organization
	// table.
	String [] words = word.split(" ");
	PgRDB.Fields resultFields = new PgRDB.Fields(ErdOrganization.rdbCT_OrganizationEID,
						     ErdOrganization.rdbCT_Path_en, ErdOrganization.rdbCT_Path_ja,
						     ErdOrganization.rdbCT_Name_en, ErdOrganization.rdbCT_Name_ja);
	PgRDB.Where where = new PgRDB.Where();
	for (String w : words) {
	    PgRDB.Condition condition = new PgRDB.Condition(PgRDB.Logic.OR);
	    condition.append(ErdOrganization.rdbCT_Name_en.matchesIgnoreCase(w));
	    // The Japanese name column is searched only in Japanese mode.
	    if (japanese) condition.append(ErdOrganization.rdbCT_Name_ja.matchesIgnoreCase(w));
	    where.append(condition);
	}
	if (EDB.EIDisValid(scope)) {
	    where.append(ErdOrganization.rdbCT_Scope.overlaps(new int[]{scope}));
	}

	PgRDB.OrderBy orderBy = new PgRDB.OrderBy();
	orderBy.append(ErdOrganization.rdbCT_Order, false);
	orderBy.append(ErdOrganization.rdbCT_Index, true);

	List<List<String>> results = null;
	try {
	    results = rdb.select(resultFields, new PgRDB.From(ErdOrganization.rdbTableOrganization), where, orderBy);
	} catch (SQLException e) {
	    System.err.println(e);
	}

	ep.print(EdbDoc.createHeading(3, BILINGUAL(japanese, tgt.name_ja, tgt.name_en) + " (" + (results == null ? 0 : results.size()) + ")"));
	ep.puts("<div class=\"contents\" style=\"border-width:0px;\">\n");
	if (results == null || results.size() == 0) {
	    ep.print(EdbDoc.createParagraph(BILINGUAL(japanese, "検索語句にマッチする情報が見つかりませんでした．", "No information is found.")));
	} else if (results.size() > offset) {
	    if (0 < offset || offset + maxResults < results.size()) {
		ep.print(new EdbDoc.Container(EdbDoc.CT.Division, EdbDoc.TextAlign.Center, new HTML.Style("padding", "5px"))
			 .add(createMoveButtons(tgt, scope, offset, results.size(), maxResults, word, japanese)));
	    }
	    tgt.printResultHeader(ep, japanese);
	    int n = 0;
	    for (List<String> fields : results) {
		if (++n <= offset) continue;
		int eid = textToInteger(fields.get(0));
		if (!EDB.EIDisValid(eid)) continue;
		ErdOrganization.RdbOrganization oo = null;
		try {
		    oo = ErdOrganization.getRdbOrganization(rdb, eid);
		} catch (SQLException e) {
		    System.err.println(e);
		    break;
		}

		EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextAlign.Top);
		row.add(EdbDoc.createCell(new EdbDoc.IntegerText(n), EdbDoc.CellType.Header));
		{
		    EdbDoc.Container con = new EdbDoc.Container();
		    if (japanese) {
			// Japanese rows show the name, its name_pr reading in parentheses, then the English
			// name.
			con.add(new EdbDoc.Text(oo.name_ja));
			if (textIsValid(oo.name_pr)) con.add(EdbDoc.Text.NewLine, EdbDoc.createBlock("（" + oo.name_pr + "）", EdbDoc.TextSize.p90));
			if (textIsValid(oo.name_en)) con.add(EdbDoc.Text.NewLine, new EdbDoc.Text(oo.name_en));
		    } else {
			con.add(new EdbDoc.Text(oo.name_en));
		    }
		    row.add(EdbDoc.createCell(con.linkTo(japanese ? fields.get(2) : fields.get(1)), EdbDoc.TextWeight.Bold));
		}
		// Each organization links to a new search scoped to it. No WORD is sent, so that page
		// opens with the empty-word prompt.
		row.add(EdbDoc.createCell(new EdbDoc.Text(BILINGUAL(japanese, "この組織内で検索", "Search inside of this organization"))
					  .linkTo("./search.cgi?LANG=" + ErdCommon.BILINGUAL(japanese, "ja", "en") + "&SCOPE=" + eid)
					  , EdbDoc.TextAlign.Center, EdbDoc.TextAlign.Middle));
		ep.print(row);

		if (n >= offset + maxResults) break;
	    }
	    tgt.printResultFooter(ep, japanese);

	    if (0 < offset || offset + maxResults < results.size()) {
		ep.print(new EdbDoc.Container(EdbDoc.CT.Division, EdbDoc.TextAlign.Center, new HTML.Style("padding", "5px"))
			 .add(createMoveButtons(tgt, scope, offset, results.size(), maxResults, word, japanese)));
	    }
	} else {
	    ep.print(EdbDoc.createParagraph(BILINGUAL(japanese, "検索結果の件数を越えました．", "Offset is exceeded more than the number of results.")));
	}

	ep.puts("</div>\n");
    }

    //------------------------------------------------------------
    private EdbDoc.Content createHighlightText(String text, String[] words) {
	// Invalid text renders as a blank.
	if (!textIsValid(text)) return EdbDoc.Text.Blank;
	for (String w : words) {
	    // Words failing textIsValid are skipped; an empty word would match with an empty group 2
	    // and recurse on the unchanged text. Each recursion works on a strictly shorter part,
	    // because the match is non-empty.
	    if (textIsValid(w)) {
		// search words are matched literally
		Pattern pattern = Pattern.compile("^(.*)(" + Pattern.quote(w) + ")(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
		Matcher matcher = pattern.matcher(text);
		if (matcher != null && matcher.matches()) {
		    return new EdbDoc.Container
			(createHighlightText(matcher.group(1), words),
			 EdbDoc.createBlock(matcher.group(2)).bgc("yellow"),
			 createHighlightText(matcher.group(3), words));
		}
	    }
	}
	return new EdbDoc.Text(text);
    }

    //------------------------------------------------------------
    public static EdbDoc.Content createLinktoSearch(boolean japanese, int depth) {
	StringBuilder cgi = new StringBuilder();
	for (int i = 0; i < depth; i++) cgi.append("../");
	cgi.append("search.cgi");
	return new HTML.Tag("form",
			    new HTML.Attr("method", "GET"),
			    new HTML.Attr("action", cgi),
			    new HTML.Attr("enctype", "application/x-www-form-urlencoded"),
			    HTML.Style.Display_inline
			    )
	    .add(new HTML.Tag("input",
			      HTML.Attr.v_type("text"),
			      HTML.Attr.v_name("WORD"),
			      HTML.Attr.v_value(""),
			      HTML.Attr.v_size(20)
			      ),
		 HTML.createInput_hidden("LANG", new EdbDoc.Text(japanese ? "ja" : "en")),
		 HTML.createInput_submit(new EdbDoc.Text(japanese ? "検索" : "Search"), ErdCommon.HTML_class_button1)
		 );
    }
    //------------------------------------------------------------
    public static EdbDoc.Content createButtonToSearch(boolean japanese, int depth) {
	// Same form as createLinktoSearch, but with a hidden empty WORD, so it opens the search page
	// showing the prompt.
	StringBuilder cgi = new StringBuilder();
	for (int i = 0; i < depth; i++) cgi.append("../");
	cgi.append("search.cgi");
	return new HTML.Tag("form",
			    new HTML.Attr("method", "GET"),
			    new HTML.Attr("action", cgi),
			    new HTML.Attr("enctype", "application/x-www-form-urlencoded"),
			    HTML.Style.Display_inline
			    )
	    .add(HTML.createInput_hidden("WORD", new EdbDoc.Text("")),
		 HTML.createInput_hidden("LANG", new EdbDoc.Text(japanese ? "ja" : "en")),
		 HTML.createInput_submit(new EdbDoc.Text(japanese ? "検索" : "Search"), ErdCommon.HTML_class_button1)
		 );
    }

    //------------------------------------------------------------
    private static EdbDoc.Content createTargetButton(String name, TGT ctgt, TGT n, boolean japanese) {
	// A radio button named TGT with value n.name, checked when the current target ctgt matches n.
	// The label sits in a no-wrap block followed by spacing so the buttons wrap between entries.
	return new EdbDoc.Container(
				    EdbDoc.createBlock(EdbDoc.Attribute.NoWrap)
				    .add(new HTML.Tag("input", HTML.Attr.v_type("radio"), HTML.Attr.v_name("TGT"), HTML.Attr.v_value(n.name), ctgt.match(n) ? HTML.Attr.Checked : null),
					 HTML.RawText.NBSpace, new EdbDoc.Text(name))
				    , EdbDoc.Text.Space, HTML.RawText.NBSpace, EdbDoc.Text.Space, HTML.RawText.NBSpace, EdbDoc.Text.Space, EdbDoc.RawText.NewLine);
    }
    //------------------------------------------------------------
    static EdbDoc.Content createMoveButtons(TGT tgt, int scope, int offset, int num, int step, String word, boolean japanese) {
	// Builds Prev, up to 11 page buttons and Next, each a separate form from createMoveButton.
	EdbDoc.Container container = new EdbDoc.Container();
	int off;
	// Prev
	{
	    // Prev is clamped at 0 and enabled only when offset > 0. Example: offset 10, step 20 gives
	    // -10, clamped to 0, enabled.
	    off = offset - step;
	    if (off < 0) off = 0;
	    container.add(createMoveButton(tgt, scope, BILINGUAL(japanese, "前へ", "Prev"), off, word, japanese, 0 < offset && off != offset));
	}
	// Page numbers around the current offset
	{
	    // The window starts five steps back. If that is negative it starts at offset%step - step,
	    // so adding steps lands exactly on offset; a multiple of step starts at 0. Example: offset
	    // 30, step 20 starts at -10, giving buttons "1-" (offset 0), "11-", "31-" (current,
	    // disabled), and so on.
	    off = offset - step * 5;
	    if (off < 0) off = offset % step - step;
	    if (off < 0 && offset % step == 0) off = 0;
	    // At most 11 buttons. off advances only when a button is added, so once num <= off the
	    // remaining passes add nothing.
	    for (int o = 0; o <= 10; o++) {
		if (num > off) {
		    container.add(createMoveButton(tgt, scope, (((off < 0) ? 0 : off) + 1) + "-", ((off < 0) ? 0 : off), word, japanese, off != offset));
		    off += step;
		}
	    }
	}
	// Next
	off = offset + step;
	// Next is enabled only while offset+step < num. Example: num 45, offset 40, step 20 gives 60,
	// so it is disabled.
	container.add(createMoveButton(tgt, scope, BILINGUAL(japanese, "次へ", "Next"), off, word, japanese, off < num));
	return container;
    }

    /**
     * A POST form that repeats the search state (SCOPE when valid, WORD, TGT, LANG) with the new
     * OFF; the submit button is disabled when enable is false.
     */
    static EdbDoc.Content createMoveButton(TGT tgt, int scope, String name, int off, String word, boolean japanese, boolean enable) {
	return new HTML.Tag("form",
			    new HTML.Attr("method", "POST"),
			    new HTML.Attr("action", "search.cgi"),
			    new HTML.Attr("enctype", "application/x-www-form-urlencoded"),
			    HTML.Style.Display_inline
			    )
	    .add(EDB.EIDisValid(scope) ? HTML.createInput_hidden("SCOPE", new EdbDoc.Text("" + scope)) : null,
		 HTML.createInput_hidden("WORD", new EdbDoc.Text(word)),
		 HTML.createInput_hidden("TGT", new EdbDoc.Text(tgt.name)),
		 HTML.createInput_hidden("LANG", new EdbDoc.Text(japanese ? "ja" : "en")),
		 HTML.createInput_hidden("OFF", new EdbDoc.Text("" + off)),
		 HTML.createInput_submit(new EdbDoc.Text(name), ErdCommon.HTML_class_button1, enable ? null : HTML.Attr.Disabled)
		 )
	    ;
    }

    //----------------------------------------
    private void dumpQueryString(EdbPrint ep, boolean japanese) {
	// Does nothing when no query was read; otherwise shows the raw string and the decoded pairs,
	// parsed the same way search() parses them.
	if (queryString == null) return;
	String[] ss = queryString.split("&");
	EdbDoc.Container table = EdbDoc.createTable(HTML.Attr.Width_p100, EdbDoc.TextSize.p90);
	table.add(EdbDoc.createTableRow()
		  .add(EdbDoc.createCell("Name", EdbDoc.CellType.Header)
		       , EdbDoc.createCell("Value", EdbDoc.CellType.Header)
		       ));
	for (String s : ss) {
	    String[] f = s.split("=", 2);
	    String name = f.length > 0 ? f[0] : "";
	    String value = textURLDecode(f.length > 1 ? f[1] : "");
	    table.add(EdbDoc.createTableRow()
		      .add(EdbDoc.createCell(name, EdbDoc.CellType.Header)
			   , EdbDoc.createCell(value)
			   ));
	}
	ep.print(EdbDoc.createHeading(2, BILINGUAL(japanese, "クエリ", "Query")));
	ep.print(new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents)
		 .add(EdbDoc.createParagraph(queryString)
		      , table
		      ));
    }

    //----------------------------------------
    private void dumpEnvironmentVariables(EdbPrint ep, boolean japanese) {
	// Lists every environment variable in a table; the heading is always Japanese, whatever the
	// page language.
	Map<String,String> env = System.getenv();
	if (env != null) {
	    ep.print(EdbDoc.createHeading(2, "環境変数"));
	    EdbDoc.Container table = EdbDoc.createTable(HTML.Attr.Width_p100, EdbDoc.TextSize.p90);
	    for (String m : env.keySet()) {
		table.add(EdbDoc.createTableRow()
			  .add(EdbDoc.createCell(m, EdbDoc.CellType.Header)
			       , EdbDoc.createCell(env.get(m))
			       ));
	    }
	    ep.print(table.enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));
	}
    }
}
