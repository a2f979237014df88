/*
 * Builds one report page and writes it in several output formats at once: HTML, plain text, DOCX,
 * two CSV encodings, XLS, XLSX, LaTeX, and a spreadsheet model that is saved when the page closes.
 * Each format is a PageWriter that holds a target path, a temporary PrintWriter and an EdbPrint.
 * open() picks writers by an FMT bit mask, creates their EdbPrint objects and writes the HTML
 * head. The print, table, listing and EOI calls then go to every writer whose EdbPrint exists and
 * whose bit matches both the page format and the call's filter. close() finishes each writer and
 * renames its temp file, and static state (storeDir, the CSS/JS names, the output masks and the
 * delayed-write worker pools) is shared by all pages. Call the constructor, then open, then the
 * output calls, then close, and call waitWriters last when delayed writing is on.
 */
package jp.ac.ixteria.edb.works;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.EdbDocUSS;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.RawText;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.print.Article;

/**
 * 各フォーマットへの出力を行うページの共用ページプリンタ。
 */
public class WorksPage {

    /**
     * Colour codes exposed as public mutable statics for page builders; nothing in this class
     * reads them.
     */
    public static String LightGRAY = "#e0e0e0";
    public static String GRAY = "#c0c0c0";

    //連携するファイル名
    //  相対パスlinkTo()の相対性を計算するのに保持しておく．
    File dir;
    /**
     * Subdirectory under storeDir given to the first constructor, null for the others; other pages
     * append it when building relative links to this page.
     */
    File dir0;
    /**
     * Base file name without extension; each writer appends its own extension to it.
     */
    String fn;

    public File getDir() {
        return dir;
    }

    public File getDir0() {
        return dir0;
    }

    public String getFilename() {
        return fn;
    }

    //出力用のライタとEdbPrint
    public static final int MODE_3G = 1;

    /**
     * Each PageWriter ties a format bit to a link label, a target application label, a file
     * extension and a character encoding; ISO-8859-1 maps each char 0 to 255 to exactly one byte.
     */
    private PageWriter html = new PageWriter(FMT_HTML, "HTML", "Web Browser", ".html", "UTF-8", MODE_3G);
    private PageWriter txt = new PageWriter(FMT_TEXT, "TEXT", "Text Editor", ".txt", "UTF-8", MODE_3G);
    private PageWriter docx = new PageWriter(FMT_DOCX, "DOCX", "Microsoft Word", ".docx", "ISO-8859-1", MODE_3G);
    private PageWriter csv_utf8 = new PageWriter(FMT_CSV_utf8, "CSV(UTF-8)", "Apple Numbers", ".csv", "UTF-8", 0);
    private PageWriter csv_sjis = new PageWriter(FMT_CSV_sjis, "CSV", "Microsoft Excel", ".CSV", "MS932", 0);
    private PageWriter xls = new PageWriter(FMT_XLS, "XLS", "Microsoft Excel", ".xls", "ISO-8859-1", 0);
    private PageWriter xlsx = new PageWriter(FMT_XLSX, "XLSX", "Microsoft Excel", ".xlsx", "ISO-8859-1", 0);
    private PageWriter latex = new PageWriter(FMT_LaTeX, "TeX", "LaTeX", ".tex", "UTF-8", MODE_3G);
    /**
     * The USS writer has an empty extension and a null encoding, so open() never creates a temp
     * file for it; its content goes into an EdbDocUSS model that close() saves under the bare
     * path.
     */
    private PageWriter uss = new PageWriter(FMT_USS, "SS", "UTLF", "", null, 0);

    /**
     * This order drives every fan-out loop: links in createLinkToMedia appear in this order, and
     * createContent(EdbTuple) uses the first enabled writer here, which is USS when it is open.
     */
    private PageWriter[] writers = {
        uss,
        html,
        txt,
        docx,
        xls,
        xlsx,
        csv_utf8,
        csv_sjis,
        latex
    };

    public EdbPrint getHTML() {
        return html.ep;
    }

    public EdbPrint getTEXT() {
        return txt.ep;
    }

    public EdbPrint getDOCX() {
        return docx.ep;
    }

    public EdbPrint getLaTeX() {
        return latex.ep;
    }

    public EdbPrint getUSS() {
        return uss.ep;
    }

    //このメソッドの利用後は，与えられたLaTeX環境とEdbPrintは共用される
    public void setLaTeX(EdbPrint ep) {
        // open() calls createEdbPrint on the LaTeX writer whenever LaTeX is in the format, which
        // replaces an EdbPrint set here beforehand; close() also sets it to null.
        latex.ep = ep;
    }

    //このメソッドの利用後は，与えられたUSS環境とEdbPrintは共用される
    public void setUSS(EdbPrint ep) {
        uss.ep = ep;
    }

    /**
     * 各フォーマットの出力を有効化するかどうかを設定する。
     * @param f 設定対象のフォーマット
     * @param e true ... 有効化／false ... 無効化
     * @return 変更前に有効化されていれば true、そうでなければ false
     */
    public boolean setEnable(FMT f, boolean e) {
        // format is null until open() runs, so calling this earlier throws NullPointerException.
        // Only the mask changes, and writers are not opened or closed: with format 0x03,
        // setEnable(F_TEXT, false) returns true and leaves 0x01. Enabling a format that was not
        // opened has no visible effect, because its writer has no EdbPrint and isEnabled stays
        // false.
        boolean p = (format.fmt & f.fmt) != 0;
        if (e) {
            format.fmt |= f.fmt;
        } else {
            format.fmt &= ~f.fmt;
        }
        return p;
    }

    /**
     * 各フォーマットの出力が有効化されているかを判定する。
     * @param f 判定対象のフォーマット
     * @return    有効化されているなら true、
     * 無効化されているなら false
     */
    public boolean getEnabled(int f) {
        // Takes a raw bit mask and is true if any of its bits overlap the page format, so FMT_CSV
        // matches when either CSV encoding is on.
        return (format.fmt & f) != 0;
    }

    //EDBとの関連づけ
    EDB edb;

    public EDB getEDB() {
        return edb;
    }

    //ページ生成の深さ
    int depth;

    public int getDepth() {
        return depth;
    }

    //出力タイトル
    String title = "";

    public String getTitle() {
        return title;
    }

    //出力フォーマット設定
    FMT format;

    public FMT getFormat() {
        return format;
    }

    //フォーマット識別定数
    public static final int FMT_HTML = 0x01;
    public static final int FMT_TEXT = 0x02;
    private static final int FMT_XLS = 0x08;
    private static final int FMT_CSV_utf8 = 0x10;
    private static final int FMT_CSV_sjis = 0x20;
    private static final int FMT_CSV = 0x30;
    private static final int FMT_SS = 0x38;
    public static final int FMT_LaTeX = 0x40;
    public static final int FMT_USS = 0x80;
    public static final int FMT_DOCX = 0x100;
    private static final int FMT_XLSX = 0x200;
    private static final int FMT_ALL = 0x3ff;
    public static final int FMT_UALL = 0x1c3;
    private static final int FMT_TCR = 0x132;
    public static final int FMT_WP = 0x102;

    //フォーマットを制限するためのFMT
    private static final FMT F_ALL = new FMT(FMT_ALL);
    public static final FMT F_HTML = new FMT(FMT_HTML);
    public static final FMT F_TEXT = new FMT(FMT_TEXT);
    public static final FMT F_DOCX = new FMT(FMT_DOCX);
    public static final FMT F_LaTeX = new FMT(FMT_LaTeX);
    public static final FMT F_USS = new FMT(FMT_USS);
    public static final FMT F_UALL = new FMT(FMT_UALL);
    public static final FMT F_WP = new FMT(FMT_WP);

    //WorksPageの相当ディレクトリ
    static String storeDir = ".";
    /**
     * Copied into each page's ussOutputMask in its constructor, so a change here affects only
     * pages created afterwards.
     */
    static int globalUSSOutputMask = 0xffffffff;

    public static void initialize(String dir) {
        storeDir = dir;
    }

    public static void setGlobalUSSOutputMask(int mask) {
        globalUSSOutputMask = mask;
    }

    /**
     * Passed to saveSpreadSheets at close and tested in createLinkToMedia: bit 0x02 adds the xls
     * link, 0x40 the xlsx link, 0x04 the UTF-8 csv link and 0x08 the MS932 CSV link.
     */
    int ussOutputMask = 0xffffffff;

    public void setUSSOutputMask(int mask) {
        ussOutputMask = mask;
    }

    /**
     * Worker pools shared by all pages; they stay null until setDelayWrite(true) creates them.
     */
    private static USS.SaverMgr ussSaverMgr = null;
    private static TaskWorkers writerCloserMgr = null;
    static boolean delayWrite = false;

    /**
     * Creates each pool at most once and never discards it. close() hands writers to
     * writerCloserMgr whenever that pool exists, but it passes ussSaverMgr to the spreadsheet
     * saver only while delayWrite is true.
     */
    public static void setDelayWrite(boolean d) {
        delayWrite = d;
        if (delayWrite) {
            if (ussSaverMgr == null) {
                ussSaverMgr = new USS.SaverMgr(64);
            }
            if (writerCloserMgr == null) {
                writerCloserMgr = new TaskWorkers(16);
                writerCloserMgr.setTaskQueueSize(256);
            }
        }
    }

    /**
     * Blocks until both pools drain; with delayed writing on, output files may be incomplete or
     * still under their .tmp names until this returns.
     */
    public static void waitWriters() {
        if (ussSaverMgr != null) {
            ussSaverMgr.waitForWorkers();
        }
        if (writerCloserMgr != null) {
            writerCloserMgr.waitForWorkers();
        }
    }

    //コンストラクタ
    public WorksPage(EDB ec, File d0, int dep, String fn) {
        edb = ec;
        this.fn = fn;
        dir0 = d0;
        // Paths combine by string concatenation: storeDir "out", d0 "a" and fn "list" give dir
        // out/a and the HTML path out/a/list.html.
        dir = new File(storeDir + "/" + dir0);
        for (PageWriter wr : writers) {
            wr.setPath(dir + "/" + fn);
        }
        depth = dep;
        // Copies the global mask at construction time; setUSSOutputMask can override it per page.
        ussOutputMask = globalUSSOutputMask;
    }

    public WorksPage(EDB ec, String fn) {
        edb = ec;
        this.fn = fn;
        // Files go directly into storeDir, dir0 stays null and depth is 0, so relative links from
        // other pages need no subdirectory.
        dir = new File(storeDir);
        for (PageWriter wr : writers) {
            wr.setPath(dir + "/" + fn);
        }
        depth = 0;
        ussOutputMask = globalUSSOutputMask;
    }

    public WorksPage(EDB ec) {
        edb = ec;
        fn = null;
        // With no file name, every writer path is null, so open() creates no files and
        // createLinkToMedia skips every writer.
        dir = new File(storeDir);
        for (PageWriter wr : writers) {
            wr.setPath(null);
        }
        depth = 0;
        ussOutputMask = globalUSSOutputMask;
    }

    /**
     * 当ページの情報をlpageにリンクさせるEdbDoc.ContentをtextのリンクとしてEdbDoc.Containerで返す
     */
    public Content createLinkTo(WorksPage lpage, String anc, String target, Content text) {
        // With no target page, the caption is returned unlinked.
        if (lpage == null) {
            return text;
        }
        StringBuilder rurl = new StringBuilder();
        // When both pages share a directory the URL is only the file name. Otherwise it climbs
        // this page's depth and descends into the target's dir0: from depth 1 to dir0 "b", fn
        // "list" and anc "x" gives "../b/list.html#x".
        if (!dir.equals(lpage.dir)) {
            for (int l = 0; l < depth; l++) {
                rurl.append("../");
            }
            if (lpage.dir0 != null) {
                rurl.append(lpage.dir0 + "/");
            }
        }
        rurl.append(lpage.fn.toString() + ".html");
        if (TextUtility.textIsValid(anc)) {
            rurl.append("#").append(anc);
        }
        // The HTML target attribute is added only when target is non-blank.
        Container con = text.linkTo(rurl);
        if (TextUtility.textIsValid(target)) {
            con.add(HTML.Attr.v_target(target));
        }
        return con;
    }

    /**
     * 当ページの情報をlpageにリンクさせるEdbDoc.ContentをtextのリンクとしてEdbDoc.Containerで返す XLSX対応版
     */
    public Content createLinkToXLSX(WorksPage lpage, Content text) {
        // Same relative-path logic as createLinkTo, but the link points at the target's .xlsx file
        // and carries no anchor or target attribute.
        if (lpage == null) {
            return text;
        }
        StringBuilder rurl = new StringBuilder();
        if (!dir.equals(lpage.dir)) {
            for (int l = 0; l < depth; l++) {
                rurl.append("../");
            }
            if (lpage.dir0 != null) {
                rurl.append(lpage.dir0 + "/");
            }
        }
        rurl.append(lpage.fn.toString() + ".xlsx");
        return text.linkTo(rurl);
    }

    public Content createLinkTo(WorksPage lpage, String anc, String target, CharSequence cap) {
        return createLinkTo(lpage, anc, target, new Text(cap));
    }

    /**
     * Works out the directory prefix from this page to the target page, using this page's depth;
     * the result is empty when both share a directory.
     */
    private String getRelativePath(WorksPage to) {
        StringBuilder rpath = new StringBuilder();
        if (!dir.equals(to.dir)) {
            for (int l = 0; l < depth; l++) {
                rpath.append("../");
            }
            if (to.dir0 != null) {
                rpath.append(to.dir0 + "/");
            }
        }
        return rpath.toString();
    }

    /**
     * 当ページの各フォーマットのファイルへのリンクを列挙したEdbDoc.Containerで返す
     */
    public Container createLinkToMedia(WorksPage from, FMT... fmts) {

        // Call this on the target page and pass the linking page as from. A writer is listed only
        // if it has an EdbPrint (so this page is open), its bit is in both the filter and this
        // page's format, and it has a path.
        FMT fmt = new FMT(fmts);
        boolean printed = false;
        Container container = new Container();

        // The prefix comes from the linking page's depth, because the links are printed on that
        // page.
        String rpath = from.getRelativePath(this);

        for (PageWriter wr : writers) {

            if (wr.ep == null || (fmt.fmt & format.fmt & wr.fmt) == 0 || wr.path == null) {
                continue;
            }

            // Puts a comma and line break before every entry except the first.
            if (printed) {
                container.add(new Text(", "), RawText.NewLine);
            }

            // The single USS writer expands into one link per saved spreadsheet variant chosen by
            // ussOutputMask. Each link uses the bare USS file name plus that variant's extension;
            // for example, mask 0x06 yields the xls and UTF-8 csv links.
            if (wr.fmt == FMT_USS) {

                boolean out = false;

                //xls
                if ((ussOutputMask & 0x02) != 0) {
                    container.add(new Text("Excel(xls)").linkTo(rpath + wr.path.getName() + ".xls"));
                    container.add(EdbDoc.createBlock(" for Microsoft Excel", EdbDoc.TextSize.p80));
                    out = true;
                }

                //xlsx
                if ((ussOutputMask & 0x40) != 0) {
                    if (out) {
                        container.add(new Text(", "), RawText.NewLine);
                    }
                    container.add(new Text("Excel(xlsx)").linkTo(rpath + wr.path.getName() + ".xlsx"));
                    container.add(EdbDoc.createBlock(" for Microsoft Excel", EdbDoc.TextSize.p80));
                    out = true;
                }

                //CSV(UTF-8)
                if ((ussOutputMask & 0x04) != 0) {
                    if (out) {
                        container.add(new Text(", "), RawText.NewLine);
                    }
                    container.add(new Text("CSV(UTF-8)").linkTo(rpath + wr.path.getName() + ".csv"));
                    container.add(EdbDoc.createBlock(" for Apple Numbers", EdbDoc.TextSize.p80));
                    out = true;
                }

                //CSV(MS932)
                if ((ussOutputMask & 0x08) != 0) {
                    if (out) {
                        container.add(new Text(", "), RawText.NewLine);
                    }
                    container.add(new Text("CSV").linkTo(rpath + wr.path.getName() + ".CSV"));
                    container.add(EdbDoc.createBlock(" for Microsoft Excel", EdbDoc.TextSize.p80));
                    out = true;
                }

            } else {

                // Other writers link to their own file name with its extension, followed by the
                // application label in smaller text.
                container.add(new Text(wr.name).linkTo(rpath + wr.path.getName()));
                if (wr.forApp != null) {
                    container.add(EdbDoc.createBlock(" for " + wr.forApp, EdbDoc.TextSize.p80));
                }

            }

            printed = true;

        }

        return container;
    }

    /**
     * When the header is omitted, open() also drops the body margin style and skips the heading,
     * the format links and the rule.
     */
    private boolean omitHeader = false;
    private boolean omitFooter = false;

    public void omitHeader(boolean omit) {
        omitHeader = omit;
    }

    public void omitFooter(boolean omit) {
        omitFooter = omit;
    }

    /**
     * Opens the page for HTML output only.
     */
    public boolean open(String tit) {
        return open(tit, F_HTML);
    }

    public boolean open(String tit, FMT... fmts) {

        // Each open replaces the format mask and title set by the previous one.
        format = new FMT(fmts);
        title = tit;

        // Creates the page directory before any temp file is opened in it.
        dir.mkdirs();

        try {

            // Opens only the writers whose bit is in the format. The first open failure returns
            // false, and writers opened before it stay open.
            for (PageWriter wr : writers) {
                if ((format.fmt & wr.fmt) != 0) {
                    wr.open();
                }
            }

        } catch (FileNotFoundException ex) {
            System.err.println(ex);
            return false;
        } catch (UnsupportedEncodingException ex) {
            System.err.println(ex);
            return false;
        }

        // Each opened writer gets an EdbPrint bound to its own PrintWriter, with a print style and
        // a DML name for that format.
        if (html.isOpened()) {
            html.createEdbPrint(edb, "STANDARD", "HTML");
        }

        if (txt.isOpened()) {
            txt.createEdbPrint(edb, "STANDARD", "PLAIN");
        }

        if (docx.isOpened()) {
            docx.createEdbPrint(edb, "STANDARD", "DOCX");
        }

        // pw != null is the same test as isOpened(). The spreadsheet writers use the SPREADSHEET
        // style and register SSJapaneseColumn for six article columns, so those cells are produced
        // with language 2.
        if (xls.pw != null) {
            xls.createEdbPrint(edb, "SPREADSHEET", "XLS");
            xls.ep.addXNSpi("SPREADSHEET", "article.kind", SSJapaneseColumn.class);
            xls.ep.addXNSpi("SPREADSHEET", "article.language", SSJapaneseColumn.class);
            xls.ep.addXNSpi("SPREADSHEET", "article.invitation", SSJapaneseColumn.class);
            xls.ep.addXNSpi("SPREADSHEET", "article.judge", SSJapaneseColumn.class);
            xls.ep.addXNSpi("SPREADSHEET", "article.category", SSJapaneseColumn.class);
            xls.ep.addXNSpi("SPREADSHEET", "article.organization", SSJapaneseColumn.class);
        }

        if (xlsx.pw != null) {
            xlsx.createEdbPrint(edb, "SPREADSHEET", "XLSX");
            xlsx.ep.addXNSpi("SPREADSHEET", "article.kind", SSJapaneseColumn.class);
            xlsx.ep.addXNSpi("SPREADSHEET", "article.language", SSJapaneseColumn.class);
            xlsx.ep.addXNSpi("SPREADSHEET", "article.invitation", SSJapaneseColumn.class);
            xlsx.ep.addXNSpi("SPREADSHEET", "article.judge", SSJapaneseColumn.class);
            xlsx.ep.addXNSpi("SPREADSHEET", "article.category", SSJapaneseColumn.class);
            xlsx.ep.addXNSpi("SPREADSHEET", "article.organization", SSJapaneseColumn.class);
        }

        if (csv_utf8.isOpened()) {
            csv_utf8.createEdbPrint(edb, "SPREADSHEET", "CSV");
            csv_utf8.ep.addXNSpi("SPREADSHEET", "article.kind", SSJapaneseColumn.class);
            csv_utf8.ep.addXNSpi("SPREADSHEET", "article.language", SSJapaneseColumn.class);
            csv_utf8.ep.addXNSpi("SPREADSHEET", "article.invitation", SSJapaneseColumn.class);
            csv_utf8.ep.addXNSpi("SPREADSHEET", "article.judge", SSJapaneseColumn.class);
            csv_utf8.ep.addXNSpi("SPREADSHEET", "article.category", SSJapaneseColumn.class);
            csv_utf8.ep.addXNSpi("SPREADSHEET", "article.organization", SSJapaneseColumn.class);
        }

        if (csv_sjis.isOpened()) {
            csv_sjis.createEdbPrint(edb, "SPREADSHEET", "CSV");
            csv_sjis.ep.addXNSpi("SPREADSHEET", "article.kind", SSJapaneseColumn.class);
            csv_sjis.ep.addXNSpi("SPREADSHEET", "article.language", SSJapaneseColumn.class);
            csv_sjis.ep.addXNSpi("SPREADSHEET", "article.invitation", SSJapaneseColumn.class);
            csv_sjis.ep.addXNSpi("SPREADSHEET", "article.judge", SSJapaneseColumn.class);
            csv_sjis.ep.addXNSpi("SPREADSHEET", "article.category", SSJapaneseColumn.class);
            csv_sjis.ep.addXNSpi("SPREADSHEET", "article.organization", SSJapaneseColumn.class);
        }

        if (latex.isOpened()) {
            latex.createEdbPrint(edb, "LaTeX", "TeX");
        }

        if (uss.pw != null) {
            // The USS EdbPrint prints into a document backed by an EdbDocUSS engine instead of the
            // writer, so its output builds the spreadsheet model that close() saves.
            uss.createEdbPrint(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));
            uss.ep.addXNSpi("SPREADSHEET", "article.kind", SSJapaneseColumn.class);
            uss.ep.addXNSpi("SPREADSHEET", "article.language", SSJapaneseColumn.class);
            uss.ep.addXNSpi("SPREADSHEET", "article.invitation", SSJapaneseColumn.class);
            uss.ep.addXNSpi("SPREADSHEET", "article.judge", SSJapaneseColumn.class);
            uss.ep.addXNSpi("SPREADSHEET", "article.category", SSJapaneseColumn.class);
            uss.ep.addXNSpi("SPREADSHEET", "article.organization", SSJapaneseColumn.class);
        }

        // Starts printing on every opened format except HTML, whose head is written by hand below.
        for (PageWriter wr : writers) {
            if (wr.isOpened() && wr.fmt != FMT_HTML) {
                wr.ep.printStart();
            }
        }

        // With HTML not in the format, nothing more needs writing.
        if (html.ep == null) {
            return true;
        }

        html.ep.puts("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
        html.ep.puts("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
        html.ep.puts("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"ja\" lang=\"ja\">\n");
        html.ep.puts("\t<head>\n");
        html.ep.puts("\t\t<meta http-equiv=\"Pragma\" content=\"no-cache\" />\n");
        html.ep.puts("\t\t<meta http-equiv=\"Cache-Control\" content=\"no-cache\" />\n");
        html.ep.puts("\t\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
        html.ep.puts("\t\t<meta http-equiv=\"Content-Style-Type\" content=\"text/css; charset=utf-8\" />\n");
        html.ep.puts("\t\t<title>");
        // The title goes through Text rather than puts, so the HTML document handles it as text
        // while the surrounding markup is raw.
        html.ep.print(new Text(title));
        html.ep.puts("</title>\n");
        // makeCSS writes the stylesheet under storeDir, so the link climbs depth levels: depth 2
        // gives "../../edb-works.css".
        if (CSS_FN != null) {
            html.ep.puts("\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"");
            for (int i = 0; i < depth; i++) {
                html.ep.puts("../");
            }
            html.ep.puts(CSS_FN.toString());
            html.ep.puts("\" title=\"cms\">\n");
        }
        html.ep.puts("\t</head>\n");
        if (omitHeader) {
            html.ep.puts("\t<body text=\"black\" bgcolor=\"white\">\n");
        } else {
            html.ep.puts("\t<body text=\"black\" bgcolor=\"white\" style=\"margin:0px 3%\">\n");
        }
        if (JavaScript_FN != null) {
            StringBuilder path = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                path.append("../");
            }
            // The JavaScript file is referenced with the same depth-based prefix as the
            // stylesheet.
            html.ep.print(HTML.createJavaScript(new File(path.toString() + JavaScript_FN)));
        }

        if (!omitHeader) {
            html.ep.puts("<blockquote>\n");

            html.ep.print(EdbDoc.createHeading(2, title));

            // The bracketed link bar appears only if the format holds any bit besides HTML. The
            // links use the bare fn, because every format's file sits in the same directory as the
            // HTML file.
            if ((format.fmt & ~FMT_HTML) != 0) {
                Container block = EdbDoc.createBlock(EdbDoc.TextWeight.Bold).addText("[");
                if ((format.fmt & FMT_TEXT) != 0) {
                    block.add(new Text("Text").linkTo(fn + ".txt", HTML.Attr.Target_blank), new Text(" | "));
                }
                if ((format.fmt & FMT_DOCX) != 0) {
                    block.add(new Text("DOCX").linkTo(fn + ".docx", HTML.Attr.Target_blank), new Text(" (for Microsoft Word) | "));
                }
                if ((format.fmt & FMT_XLSX) != 0) {
                    block.add(new Text("XLSX").linkTo(fn + ".xlsx", HTML.Attr.Target_blank), new Text(" (for Microsoft Excel) | "));
                }
                if ((format.fmt & FMT_CSV_sjis) != 0) {
                    block.add(new Text("CSV").linkTo(fn + ".CSV", HTML.Attr.Target_blank), new Text(" (for Microsoft Excel) | "));
                }
                if ((format.fmt & FMT_CSV_utf8) != 0) {
                    block.add(new Text("CSV").linkTo(fn + ".csv", HTML.Attr.Target_blank), new Text(" (UTF8) | "));
                }
                if ((format.fmt & FMT_LaTeX) != 0) {
                    block.add(new Text("TeX").linkTo(fn + ".tex", HTML.Attr.Target_blank), new Text(" | "));
                    block.add(new Text("PDF").linkTo(fn + ".pdf", HTML.Attr.Target_blank), new Text(" | "));
                }
                if ((format.fmt & FMT_USS) != 0) {
                    block.add(new Text("UTLF").linkTo(fn + ".utlf", HTML.Attr.Target_blank), new Text(" | "));
                }
                block.add(new Text("(dir)").linkTo("./", HTML.Attr.Target_blank));
                html.ep.print(block.addText("]"));
            }
            html.ep.print(HTML.HorizontalRule);
        }

        return true;
    }

    /**
     * HTML gets a footer and closing tags, USS ends printing and saves its spreadsheets, and the
     * other formats end printing and close. Every writer's close sets its EdbPrint to null, so no
     * output call reaches the page afterwards.
     */
    public void close() {

        for (PageWriter wr : writers) {

            // Writers that were not opened are skipped.
            if (!wr.isOpened()) {
                continue;
            }

            if (wr.fmt == FMT_HTML) {

                if (wr.ep != null) {

                    // The footer stamps the time taken from the EDB's current time, formatted as
                    // date and time text.
                    if (!omitFooter) {
                        wr.ep.print(HTML.HorizontalRule);

                        wr.ep.puts("<span style=\"font-size:small\">");
                        wr.ep.puts("本ページの内容は『サンプル大学 教育・研究者情報データベース(EDB)』の登録内容を元に作成されています．");
                        wr.ep.puts("各組織のEDBへの情報登録が不完全な場合，実態を表す集計値になっていない可能性があります．");
                        wr.ep.puts("(Created by <b><i>サンプル大学 IR室</i></b> at <i>" + ChronoUtility.toDateTimeText(wr.ep.getEDB().getNow()) + ").");
                        wr.ep.puts("</span>\n");

                        wr.ep.puts("</blockquote>\n");
                    }
                    wr.ep.puts("\t</body>\n");
                    wr.ep.puts("</html>\n");

                }

                // Closing renames the temp file to the final .html path.
                wr.close();

            } else if (wr.fmt == FMT_USS) {

                if (wr.ep != null) {
                    // printEnd completes the model before saving. saveSpreadSheets writes the
                    // variants selected by ussOutputMask from the bare path, and it receives the
                    // saver pool only under delayed writing, so saving may finish after close
                    // returns; an IOException is printed and does not stop the other writers.
                    wr.ep.printEnd();
                    if (wr.path != null) {
                        try {
                            EdbDocUSS ss = (EdbDocUSS) wr.ep.getDoc().getEngine();
                            if (ss != null) {
                                ss.getUSS().saveSpreadSheets(wr.path, ussOutputMask, delayWrite ? ussSaverMgr : null);
                            }
                        } catch (IOException ex) {
                            System.err.println(ex);
                        }
                    }
                }

                wr.close();

            } else if (wr.isEnabled()) {

                // With the pool present, the writer is passed as the task argument and its
                // printEnd and close run on a worker thread. Call waitWriters before reopening
                // this page, because the worker still uses this PageWriter object.
                if (writerCloserMgr != null) {
                    writerCloserMgr.startWorker(w -> {
                        PageWriter writer = (PageWriter) w;
                        writer.ep.printEnd();
                        writer.close();
                    }, wr, 0);
                } else {
                    wr.ep.printEnd();
                    wr.close();
                }

            }
        }
    }

    /**
     * The same test, wr.isEnabled(format, fmt), is used by every filtered operation: the writer
     * needs an EdbPrint and its bit must overlap both the page format and the filter.
     */
    public void listingStart(FMT fmt, int mode) {
        for (PageWriter wr : writers) {
            if (wr.isEnabled(format, fmt)) {
                wr.ep.listingStart(mode);
            }
        }
    }

    public void listingEnd(FMT fmt) {
        for (PageWriter wr : writers) {
            if (wr.isEnabled(format, fmt)) {
                wr.ep.listingEnd();
            }
        }
    }

    public void tableStart(FMT fmt, CharSequence name, int mode, int cols) {
        for (PageWriter wr : writers) {
            if (wr.isEnabled(format, fmt)) {

                wr.ep.tableStart(mode, cols);

                // After the table starts, each writer also prints a table title built from name.
                wr.ep.print(EdbDoc.createTableTitle(name));

            }
        }
    }

    public void tableEnd(FMT fmt) {
        for (PageWriter wr : writers) {
            if (wr.isEnabled(format, fmt)) {
                wr.ep.tableEnd();
            }
        }
    }

    public void tableBodyStart(FMT fmt) {
        for (PageWriter wr : writers) {
            if (wr.isEnabled(format, fmt)) {
                wr.ep.tableBodyStart();
            }
        }
    }

    public void tableBodyEnd(FMT fmt) {
        for (PageWriter wr : writers) {
            if (wr.isEnabled(format, fmt)) {
                wr.ep.tableBodyEnd();
            }
        }
    }

    /**
     * Collects the DML names of the matching writers and restricts the content to them. It returns
     * null when none match, so callers must handle null.
     */
    public Content limitFMT(FMT fmt, Content con) {
        ArrayList<String> dmls = new ArrayList<String>();
        for (PageWriter wr : writers) {
            if (wr.isEnabled(format, fmt)) {
                dmls.add(wr.ep.getDML());
            }
        }

        if (dmls.isEmpty()) {
            return null;
        }

        return con.limitDML(dmls.toArray(new String[0]));
    }

    /**
     * 与えられた eid に対応する EdbDoc.Content をEdbDoc.Containerで返す。
     *
     * @param e 対象のEdbEID
     * @return EdbDoc.Content
     */
    public Content createContent(EdbEID e) {
        // An invalid EID yields Text.Blank.
        if (!e.isValid()) {
            return Text.Blank;
        }

        Container container = new Container();
        for (PageWriter wr : writers) {
            if (wr.isEnabled()) {
                // One piece per enabled writer, each limited to that writer's DML, so the combined
                // container prints only the matching piece in each format.
                container.add(wr.ep.createContent(e).limitDML(wr.ep.getDML()));
            }
        }
        return container;
    }

    public Content createContent(EdbTuple tuple) {
        if (tuple == null) {
            return Text.Blank;
        }

        // Only the first enabled writer in writers order is used; a STANDARD EdbPrint over its
        // document renders the tuple. The result is Text.Blank when the page is not open.
        for (PageWriter wr : writers) {
            if (wr.isEnabled()) {
                Container container = new Container();
                container.add(EdbPrint.getInstance(edb, "STANDARD", wr.ep.getDoc()).createContent(tuple));
                if (tuple.eidIsValid()) {
                    // The EdbClient and EDB links are limited to the HTML DML, so they appear only
                    // in HTML output.
                    container.add(EdbDoc.createBlock(EdbDoc.TextSize.p90).add(
                            new Text(" ["),
                            new Text("EdbClient").linkTo(EDB.createEdbClientURL(tuple.eid())),
                            new Text(" | "),
                            new Text("EDB").linkTo(EDB.createWebBrowserURL(tuple.eid()), HTML.Attr.Target_blank), new Text("]")).limitDML("HTML"));
                }
                return container;
            }
        }

        return Text.Blank;
    }

    //
    //情報提供用アクセッサ
    //
    public Content createContent(EdbTuple tuple, String cxn) {
        if (tuple == null) {
            return Text.Blank;
        }

        // Like the overload above, this uses only the first enabled writer's document, here to
        // render the tuple under the given cxn.
        for (PageWriter wr : writers) {
            if (wr.isEnabled()) {
                return EdbPrint.getInstance(edb, "STANDARD", wr.ep.getDoc()).createContent(tuple, cxn);
            }
        }

        return Text.Blank;
    }

    //
    //冗長アクセッサ群
    //
    private void puts(FMT fmt, CharSequence s) {
        for (PageWriter wr : writers) {
            if (wr.isEnabled(format, fmt)) {
                // Text is wrapped as RawText and skips text handling; a null string is passed on
                // as null content.
                wr.ep.print(s != null ? new RawText(s) : null);
            }
        }
    }

    public void tableStart(CharSequence name, int mode, int cols) {
        tableStart(F_ALL, name, mode, cols);
    }

    public void tableEnd() {
        tableEnd(F_ALL);
    }

    /**
     * Writes raw markup to the HTML output only.
     */
    public void htmlPuts(CharSequence s) {
        puts(F_HTML, s);
    }

    /**
     * 指定されたフォーマットに対してEdbDoc.Contentを出力する。
     *
     * @param fmt EdbDoc.Contentを出力するフォーマット
     * @param contents 出力するEdbDoc.Content
     */
    public void print(FMT fmt, Content... contents) {
        for (PageWriter wr : writers) {
            if (wr.isEnabled(format, fmt)) {
                wr.ep.print(contents);
            }
        }
    }

    /**
     * EdbDoc.Contentを出力する
     *
     * @param contents 出力するEdbDoc.Content
     */
    public void print(Content... contents) {
        print(F_ALL, contents);
    }

    /**
     * 指定されたフォーマットに対してEdbDoc.Contentを出力する。
     *
     * @param fmt EdbDoc.Contentを出力するフォーマット
     * @param contents 出力するEdbDoc.Contentのコレクション
     */
    public void print(FMT fmt, Collection<Content> contents) {
        if (contents == null) {
            return;
        }
        // A null collection prints nothing; otherwise it is converted to an array once and shared
        // by every writer.
        Content[] array = contents.toArray(new Content[0]);
        for (PageWriter wr : writers) {
            if (wr.isEnabled(format, fmt)) {
                wr.ep.print(array);
            }
        }
    }

    /**
     * EdbDoc.Contentを出力する
     *
     * @param contents 出力するEdbDoc.Contentのコレクション
     */
    public void print(Collection<Content> contents) {
        print(F_ALL, contents);
    }

    /**
     * 指定されたフォーマットに追加する。
     *
     * @param fmt EdbDoc.Contentを出力するフォーマット
     * @param contents 出力するEdbDoc.Content
     */
    public void append(FMT fmt, Content... contents) {
        for (PageWriter wr : writers) {
            if (wr.isEnabled(format, fmt)) {
                // Appends to each matching writer's in-memory buffer rather than printing; get()
                // later reads the buffer back.
                wr.append(contents);
            }
        }
    }

    /**
     * EdbDoc.Contentを追加する。
     *
     * @param contents 出力するEdbDoc.Content
     */
    public void append(Content... contents) {
        append(F_ALL, contents);
    }

    /**
     * 指定されたフォーマットに対して設定されたEdbDoc.Contentを取り出す。
     *
     * @param fmt EdbDoc.Contentを出力するフォーマット
     * @return 設定されたEdbDoc.ContentをまとめたEdbDoc.Container
     */
    public Container get(int fmt) {
        // Compares the writer's bit for exact equality, so a combined mask such as FMT_CSV matches
        // no writer and yields an empty container.
        for (PageWriter wr : writers) {
            if (wr.fmt == fmt) {
                return wr.get();
            }
        }
        return new Container();
    }

    /**
     * 指定されたフォーマットにEdbDoc.Contentを設定する（既存の内容は消去される）。
     *
     * @param fmt EdbDoc.Contentを出力するフォーマット
     * @param contents 設定するEdbDoc.Content
     */
    public void put(FMT fmt, Content... contents) {
        for (PageWriter wr : writers) {
            if (wr.isEnabled(format, fmt)) {
                // Replaces each matching writer's buffer; the buffer is independent of file output
                // and writers that are not open are skipped.
                wr.put(contents);
            }
        }
    }

    /**
     * 指定されたフォーマットのバッファを消去する。
     *
     * @param fmt EdbDoc.Contentを出力するフォーマット
     */
    public void clear(FMT fmt) {
        for (PageWriter wr : writers) {
            if (wr.isEnabled(format, fmt)) {
                wr.clear();
            }
        }
    }

    /**
     * 指定されたフォーマットに対する一時的EID Holderのeidをクリアーする。
     */
    public void clearEOI(FMT fmt) {
        for (PageWriter wr : writers) {
            if (wr.isEnabled(format, fmt)) {
                // Clears the temporary EID holder in each matching writer's EdbPrint.
                wr.ep.clearEOI();
            }
        }
    }

    /**
     * 一時的EID Holderのeidをクリアーする。
     */
    public void clearEOI() {
        clearEOI(F_ALL);
    }

    /**
     * 一時的EID Holderにeidを追加する。
     */
    public void addEOI(FMT fmt, EdbEIDHolder eh) {
        for (PageWriter wr : writers) {
            if (wr.isEnabled(format, fmt)) {
                wr.ep.addEOI(eh);
            }
        }
    }

    /**
     * 一時的EID Holderにeidを追加する。
     */
    public void addEOI(EdbEIDHolder eh) {
        addEOI(F_ALL, eh);
    }

    /**
     * 一時的EID Holderにeidを追加する。
     */
    public void addEOI(FMT fmt, Collection<EdbEID> eids) {
        for (PageWriter wr : writers) {
            if (wr.isEnabled(format, fmt)) {
                wr.ep.addEOI(eids);
            }
        }
    }

    /**
     * 一時的EID Holderにeidを追加する。
     */
    public void addEOI(Collection<EdbEID> eids) {
        addEOI(F_ALL, eids);
    }

    /**
     * 指定されたページのHTMLのeidを，このページの指定されたフォーマットにコピーする。
     *
     * @param fmt コピー先のページのフォーマット
     * @param page コピー元のWorksPage
     */
    public void copyEOI(FMT fmt, WorksPage page) {
        for (PageWriter wr : writers) {
            if (wr.isEnabled(format, fmt)) {
                // The source is always the other page's HTML EdbPrint, whatever filter is used
                // here.
                wr.ep.copyEOI(page.html.ep);
            }
        }
    }

    /**
     * HTMLのEIDのコピーを行う
     */
    public void copyEOI(WorksPage page) {
        copyEOI(F_ALL, page);
    }

    //for Button tag in Javascript
    public static final int Btn_Normal = 1;
    public static final int Btn_Small = 2;
    public static final int Btn_Tiny = 3;

    /**
     * EDBへリンクするJavaScriptのボタンのEdbDoc.Contentを返す
     */
    public Content createLinkToEDB(EdbEIDHolder eh, int size) {
        // Sizes 1, 2 and 3 map to button1, button2 and button3, and any other value falls back to
        // button1. The result is a script calling linktoEDB with the EID and that class name.
        String bn = "button1";
        switch (size) {
            case Btn_Normal:
                bn = "button1";
                break;
            case Btn_Small:
                bn = "button2";
                break;
            case Btn_Tiny:
                bn = "button3";
                break;
            default:
                bn = "button1";
                break;
        }
        return HTML.createJavaScript("linktoEDB(" + eh.eid() + ",'" + bn + "');");
    }

    /**
     * EdbClientへリンクするJavaScriptのボタンのEdbDoc.Contentを返す
     */
    public Content createLinkToEdbClient(EdbEIDHolder eh, int size) {
        // Same size mapping as createLinkToEDB, but the script calls linktoEdbClient.
        String bn = "button1";
        switch (size) {
            case Btn_Normal:
                bn = "button1";
                break;
            case Btn_Small:
                bn = "button2";
                break;
            case Btn_Tiny:
                bn = "button3";
                break;
            default:
                bn = "button1";
                break;
        }
        return HTML.createJavaScript("linktoEdbClient(" + eh.eid() + ",'" + bn + "');");
    }

    public Content createLinkToEDBBySelector(EdbEIDHolder eh, int size) {
        // Same size mapping again, but the script calls edbSelector.
        String bn = "button1";
        switch (size) {
            case Btn_Normal:
                bn = "button1";
                break;
            case Btn_Small:
                bn = "button2";
                break;
            case Btn_Tiny:
                bn = "button3";
                break;
            default:
                bn = "button1";
                break;
        }
        return HTML.createJavaScript("edbSelector(" + eh.eid() + ",'" + bn + "');");
    }

    //
    //CSS の設定
    //
    public static File CSS_FN = new File("edb-works.css");

    public static void setStyleSheet(File css) {
        CSS_FN = css;
    }

    //
    //JavaScript の設定
    //
    public static File JavaScript_FN = new File("edb-works.js");

    public static void setJavaScript(File js) {
        JavaScript_FN = js;
    }

    //
    //CSS/JavaScript　ファイルの生成
    //
    private static void makeFile(File fn, CharSequence content) {
        // Writes under storeDir to a .tmp file and renames it afterwards. If the temp file cannot
        // be opened, the whole JVM exits with status 1.
        File path = new File(storeDir + "/" + fn);
        File path_tmp = new File(path + ".tmp");

        PrintWriter pw = null;
        try {
            pw = IOUtility.openPrintWriter(path_tmp);

        } catch (FileNotFoundException ex) {
            System.err.println(ex);
            System.exit(1);
        }
        pw.print(content);
        pw.close();
        path_tmp.renameTo(path);
    }

    public static void makeCSS(CharSequence content) {
        makeFile(CSS_FN, content);
    }

    public static void makeJavaScript(CharSequence content) {
        makeFile(JavaScript_FN, content);
    }

    //
    //スプレッドシートの列を日本語で出力するnested class
    //
    public static class SSJapaneseColumn extends Article.csv {

        /**
         * Saves the EdbPrint state with push, switches to language 2 for this column, and the
         * finally block restores it with pop even if the superclass call throws.
         */
        @Override
        protected Content epCreate(EdbTC tc) {
            ep.push();
            try {
                //日本語
                ep.setLanguage(2);
                return super.epCreate(tc);
            } finally {
                ep.pop();
            }
        }

    }

    //出力フォーマット
    public static class FMT {

        /**
         * Bit mask built from the FMT_ constants.
         */
        int fmt;

        public int getFMT() {
            return fmt;
        }

        public boolean matches(int f) {
            return (fmt & f) != 0;
        }

        public boolean matches(FMT f) {
            return (fmt & f.fmt) != 0;
        }

        public FMT(int m) {
            fmt = m;
        }

        /**
         * ORs all given bits together, so new FMT(FMT_HTML, FMT_TEXT) holds 0x03.
         */
        public FMT(int... ms) {
            for (int m : ms) {
                fmt |= m;
            }
        }

        /**
         * Unions the masks of several FMT values; open() and createLinkToMedia use this to merge
         * their varargs filters.
         */
        public FMT(FMT... fmts) {
            for (FMT f : fmts) {
                fmt |= f.fmt;
            }
        }
    }

    /**
     * One output format: its target path, temporary writer, EdbPrint, link labels and a content
     * buffer that lives apart from the file.
     */
    static class PageWriter {
        //ファイルパス情報
        private File path;
        /**
         * The temporary file that is written first and renamed to path on close.
         */
        private File path_tmp;
        private PrintWriter pw;

        /**
         * Null until open() creates it and null again after close; fan-out calls use it as the
         * sign that this format is live.
         */
        EdbPrint ep;

        String name;
        String forApp;

        int fmt;
        private String extension;
        private String encode;
        private int mode;

        boolean isOpened() {
            return pw != null;
        }

        PageWriter(int f, String n, String fa, String e, String enc, int m) {
            fmt = f;
            name = n;
            forApp = fa;
            extension = e;
            encode = enc;
            mode = m;
        }

        /**
         * The extension is appended directly, so the USS writer's empty extension keeps the bare
         * path.
         */
        void setPath(String fn) {
            if (fn != null) {
                path = new File(fn + extension);
            } else {
                path = null;
            }
        }

        void open() throws FileNotFoundException, UnsupportedEncodingException {
            // A real temp file is opened only when there is both a path and an encoding; otherwise
            // the writer comes from IOUtility.openPrintWriter with a null file.
            if (path != null && encode != null) {
                path_tmp = new File(path + ".tmp");
                pw = IOUtility.openPrintWriter(path_tmp, encode);
            } else {
                pw = IOUtility.openPrintWriter((File) null);
            }
        }

        void close() {
            if (pw != null) {
                pw.close();
            }
            // The rename happens only when a temp file was opened; afterwards pw, path_tmp and ep
            // are cleared, so isOpened and isEnabled return false.
            if (path != null && path_tmp != null) {
                path_tmp.renameTo(path);
            }
            path_tmp = null;
            pw = null;
            ep = null;
        }

        /**
         * Buffer used by append, get, put and clear; close() does not empty it.
         */
        private ArrayList<Content> l_contents = new ArrayList<Content>();

        public void append(Content... cons) {
            for (Content c : cons) {
                if (c != null) {
                    l_contents.add(c);
                }
            }
        }

        public Container get() {
            return new Container().add(l_contents);
        }

        public void clear() {
            // Replaces the list with a new one rather than emptying the old one in place.
            l_contents = new ArrayList<Content>();
        }

        public void put(Content... contents) {
            clear();
            append(contents);
        }

        void createEdbPrint(EDB edb, String style, String dml) {
            // Binds a new EdbDoc of the given DML to this writer's PrintWriter, so pw must already
            // be open.
            ep = EdbPrint.getInstance(edb, style, EdbDoc.getInstance(edb, dml, pw));
        }

        void createEdbPrint(EDB edb, String style, EdbDoc doc) {
            ep = EdbPrint.getInstance(edb, style, doc);
        }

        /**
         * Needs an EdbPrint and every filter to overlap this writer's bit. For a TEXT writer
         * (0x02) with format 0x03 and filter F_HTML, 0x01 & 0x02 is 0, so the result is false;
         * with no filters it is true whenever ep exists.
         */
        boolean isEnabled(FMT... fmts) {
            if (ep == null) {
                return false;
            }
            for (FMT f : fmts) {
                if ((f.fmt & fmt) == 0) {
                    return false;
                }
            }
            return true;
        }
    }
}
