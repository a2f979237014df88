/*
 * ErdPage describes one generated page in Japanese and English, each written as HTML and
 * optionally LaTeX. createTemplate builds a template holding only file names, titles, the top flag
 * and depth. The generating constructor copies a template and, when given a tuple, places the
 * files in an "XN/eid" directory under the store directory. The expected call order is: construct,
 * open (into ".tmp" files or a supplied writer), begin, menu and content, end, then close, which
 * renames each ".tmp" file to its final name when update is true. Static helpers build relative
 * links and expander buttons.
 */
package jp.ac.ixteria.edb.erd;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.doc.TeX;

// ページ情報格納クラス
public class ErdPage {

    // 外部ファイル名
    private String name_html_ja;
    /**
     * File names relative to the page directory; when the Japanese and English names give equal
     * ".tmp" paths, open() and close() share one file between both languages.
     */
    private String name_html_en;
    private String name_tex_ja;
    private String name_tex_en;

    // コンテンツタイトル，サブタイトル
    String title_ja, title_en;
    String subtitle_ja, subtitle_en;
    /**
     * An inactive page keeps its title but wraps it in parentheses, e.g. "Index" becomes
     * "(Index)"; menu() lists titles through this method, so inactive pages show that way there
     * too.
     */
    public String getTitle(boolean jap) {if (activeAtPresent) return (jap ? title_ja : title_en); else return "("+(jap ? title_ja: title_en)+")";}
    public String getSubTitle(boolean jap) {return jap ? subtitle_ja : subtitle_en;}
    public void setTitle(String ja, String en) {title_ja=ja; title_en=en;}
    public void setSubTitle(String ja, String en) {subtitle_ja=ja; subtitle_en=en;}

    // Topページか否か
    boolean top;

    // 現在有効か
    boolean activeAtPresent = true;
    /**
     * The flag is read only by getTitle, so it changes the displayed title and nothing about file
     * output.
     */
    public void setAcitiveAtPresent(boolean b) {activeAtPresent = b;}

    // enabled
    private boolean enabled = true;
    /**
     * Stored for callers; nothing else in this class reads it.
     */
    public void setEnabled(boolean b) {enabled = b;}
    public boolean isEnabled() {return enabled;}

    // ディレクトリの深さ
    int depth;
    /**
     * Number of directory levels below the store directory; begin, menu and relativePathToLink
     * prepend one "../" per level.
     */
    public int getDepth() {return depth;}

    // 雛形インスタンス生成メソッド
    public static ErdPage createTemplate(String name_html_ja, String name_html_en, String name_tex_ja, String name_tex_en, String title_ja, String title_en, boolean top, int depth, String persons) {
        ErdPage page = new ErdPage();
        page.name_html_ja = name_html_ja;
        page.name_html_en = name_html_en;
        page.name_tex_ja = name_tex_ja;
        page.name_tex_en = name_tex_en;
        page.title_ja = title_ja;
        page.title_en = title_en;
        page.top = top;
        page.depth = depth;
        return page;
    }

    // 空インスタンス生成メソッド
    private ErdPage() {
    }

    // EDB
    EDB edb;

    // C&Rデータ
    EdbEID eid = EdbEID.NULL;
    /**
     * Null for top-level pages; the constructor chooses the directory layout by testing it.
     */
    EdbTuple tuple;
    public EdbEID eid() {return eid;}
    /**
     * Directory relative to the store directory: "XN/eid" for tuple pages and the empty string for
     * top-level pages.
     */
    String dir;
    public String getDir() {return dir;}

    // HTMLツリー
    private String path_html_ja, path_html_en;
    /**
     * Output is written to the path plus ".tmp" and only moved to the real name in
     * close(update=true), so an unfinished run does not overwrite the published file.
     */
    private String path_html_tmp_ja, path_html_tmp_en;
    /**
     * The two language objects may wrap the same PrintWriter when both languages share a file.
     */
    EdbPrint ep_html_ja, ep_html_en;
    public EdbPrint getHTML(boolean jap) {return (jap ? ep_html_ja : ep_html_en);}
    public String getPathHTML(boolean jap) {return (jap ? path_html_ja : path_html_en);}
    public String getNameHTML(boolean jap) {return (jap ? name_html_ja : name_html_en);}

    // LaTeXツリー
    private String path_tex_ja, path_tex_en;
    private String path_tex_tmp_ja, path_tex_tmp_en;
    EdbPrint ep_tex_ja, ep_tex_en;
    public EdbPrint getLaTeX(boolean jap) {return (jap ? ep_tex_ja : ep_tex_en);}

    // 生成コンストラクタ
    public ErdPage(EDB edb, ErdPage template, EdbTuple tuple) {
        this.edb = edb;
        this.tuple = tuple;

        name_html_ja = template.name_html_ja;
        name_html_en = template.name_html_en;
        name_tex_ja = template.name_tex_ja;
        name_tex_en = template.name_tex_en;
        title_ja = template.title_ja;
        title_en = template.title_en;
        top = template.top;
        depth = template.depth;

        // C&Rデータベースのタプルから作成する場合
        if (this.tuple != null) {

            // 固有識別子設定
            eid = this.tuple.eid();
            // Built by string concatenation, so if getXN() returns "X" and the eid prints as "7",
            // dir is "X/7"; the two mkdir calls that follow create the parent first, then this
            // directory.
            dir = this.tuple.getXN() + "/" + this.tuple.eid();
            (new File(ErdCommon.erdMgr.getStoreDir(), this.tuple.getXN())).mkdir();
            (new File(ErdCommon.erdMgr.getStoreDir(), dir)).mkdir();
            // Overrides the template depth because tuple pages always lie two levels down, which
            // makes their links start with "../../".
            depth = 2;

            // ファイルパスを設定
            path_html_ja = TextUtility.textIsValid(name_html_ja) ? dir + "/" + name_html_ja : null;
            path_html_en = TextUtility.textIsValid(name_html_en) ? dir + "/" + name_html_en : null;
            path_tex_ja = TextUtility.textIsValid(name_tex_ja) ? dir + "/" + name_tex_ja : null;
            path_tex_en = TextUtility.textIsValid(name_tex_en) ? dir + "/" + name_tex_en : null;

            // C&Rデータベースのタプルから作成しない場合
        } else {

            // 固有識別子設定
            eid = EdbEID.NULL;
            // Top-level pages sit directly in the store directory, so their paths are the bare
            // names.
            dir = "";
            depth = 0;

            // ファイル名を設定
            path_html_ja = name_html_ja;
            path_html_en = name_html_en;
            path_tex_ja = name_tex_ja;
            path_tex_en = name_tex_en;
        }

        // 作業ファイル名を作成
        path_html_tmp_ja = TextUtility.textIsValid(path_html_ja) ? path_html_ja + ".tmp" : null;
        path_html_tmp_en = TextUtility.textIsValid(path_html_en) ? path_html_en + ".tmp" : null;
        path_tex_tmp_ja = TextUtility.textIsValid(path_tex_ja) ? path_tex_ja + ".tmp" : null;
        path_tex_tmp_en = TextUtility.textIsValid(path_tex_en) ? path_tex_en + ".tmp" : null;
    }

    // PrintWriter
    private PrintWriter pw_html_ja, pw_html_en;
    private PrintWriter pw_latex_ja, pw_latex_en;

    // オープンメソッド
    public boolean open() throws IOException {
        // The Japanese HTML ".tmp" path is used without a check, so open() needs a Japanese HTML
        // name.
        pw_html_ja = IOUtility.openPrintWriter(new File(ErdCommon.erdMgr.getStoreDir(), this.path_html_tmp_ja));
        this.ep_html_ja = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, HTML.class, pw_html_ja));
        // Language code 2 is Japanese and 1 is English; begin() relies on 1 meaning English when
        // it writes lang_is_japanese.
        this.ep_html_ja.setLanguage(2);
        this.ep_html_ja.setPrintAlert(false);
        this.ep_html_ja.setUsingColor(false);
        this.ep_html_ja.setUseLuxurySpace(true);
        // Equal ".tmp" paths mean one file for both languages: the English printer wraps the
        // Japanese writer and pw_html_en stays null, which close() relies on.
        if (path_html_tmp_ja.equals(path_html_tmp_en))
            this.ep_html_en = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, HTML.class, pw_html_ja));
        else{
            pw_html_en = IOUtility.openPrintWriter(new File(ErdCommon.erdMgr.getStoreDir(), this.path_html_tmp_en));
            this.ep_html_en = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, HTML.class, pw_html_en));
        }
        this.ep_html_en.setLanguage(1);
        this.ep_html_en.setPrintAlert(false);
        this.ep_html_en.setUsingColor(false);
        this.ep_html_en.setUseLuxurySpace(true);

        // LaTeX is optional; without a path a writer is still requested with a null file, so
        // ep_tex_ja is always assigned and end() can print to it unchecked.
        if (TextUtility.textIsValid(path_tex_tmp_ja)) {
            pw_latex_ja = IOUtility.openPrintWriter(new File(ErdCommon.erdMgr.getStoreDir(), this.path_tex_tmp_ja));
        } else {
            pw_latex_ja = IOUtility.openPrintWriter(null);
        }
        this.ep_tex_ja = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, TeX.class, pw_latex_ja));
        this.ep_tex_ja.setLanguage(2);
        this.ep_tex_ja.setPrintAlert(false);
        this.ep_tex_ja.setUsingColor(false);

        // Order matters: the invalid check comes first so the equals() below is only reached with
        // a valid English path. It calls equals() on the English tmp path, so the Japanese tmp
        // path may be null when only the English name is set.
        if (!TextUtility.textIsValid(path_tex_tmp_en)) {
            // No English LaTeX path: as on the Japanese side, a writer over a null file keeps
            // ep_tex_en usable by end().
            pw_latex_en = IOUtility.openPrintWriter(null);
            this.ep_tex_en = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, TeX.class, pw_latex_en));
        } else if (path_tex_tmp_en.equals(path_tex_tmp_ja))
            this.ep_tex_en = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, TeX.class, pw_latex_ja));
        else{
            // Only a distinct, valid English LaTeX path gets its own writer, so pw_latex_en is
            // null in the shared case and close() does not close the shared writer twice.
            pw_latex_en = IOUtility.openPrintWriter(new File(ErdCommon.erdMgr.getStoreDir(), this.path_tex_tmp_en));
            this.ep_tex_en = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, TeX.class, pw_latex_en));
        }
        this.ep_tex_en.setLanguage(1);
        this.ep_tex_en.setPrintAlert(false);
        this.ep_tex_en.setUsingColor(false);
        // Always returns true; open failures surface as IOException instead.
        return true;
    }

    // オープンメソッド
    public boolean open(java.io.PrintWriter pw) throws IOException {
        // All four printers are built over the caller's writer or none: both HTML languages write
        // to pw, and no files are opened here.
        this.pw_html_ja = pw;
        this.ep_html_ja = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, HTML.class, pw_html_ja));
        this.ep_html_ja.setLanguage(2);
        this.ep_html_ja.setPrintAlert(false);
        this.ep_html_ja.setUsingColor(false);

        this.ep_html_en = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, HTML.class, pw_html_ja));
        this.ep_html_en.setLanguage(1);
        this.ep_html_en.setPrintAlert(false);
        this.ep_html_en.setUsingColor(false);

        // The LaTeX printers are created over a null writer, so there is no LaTeX target, and
        // close() finds no LaTeX writer to close.
        this.pw_latex_ja = null;
        this.ep_tex_ja = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, TeX.class, pw_latex_ja));
        this.ep_tex_ja.setLanguage(2);
        this.ep_tex_ja.setPrintAlert(false);
        this.ep_tex_ja.setUsingColor(false);

        this.ep_tex_en = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, TeX.class, pw_latex_ja));
        this.ep_tex_en.setLanguage(1);
        this.ep_tex_en.setPrintAlert(false);
        this.ep_tex_en.setUsingColor(false);
        return true;
    }

    // Close メソッド
    public boolean close(boolean update) {
        if (ep_tex_en != null) {
            // English is handled only when it has its own file; a shared writer is closed once, by
            // the Japanese branch below.
            if (TextUtility.textIsValid(this.path_tex_tmp_en) && !this.path_tex_tmp_en.equals(this.path_tex_tmp_ja)) {
                if (null != pw_latex_en) {
                    pw_latex_en.close();
                }
                File tmp = (new File(ErdCommon.erdMgr.getStoreDir(), this.path_tex_tmp_en));
                if (update) {
                    // Moves e.g. "name.tex.tmp" to "name.tex" in the same directory, replacing the
                    // published file only at this point.
                    tmp.renameTo(new File(ErdCommon.erdMgr.getStoreDir(), this.path_tex_en));
                }
            }
        }
        if (null != ep_tex_ja) {
            if (null != pw_latex_ja) {
                pw_latex_ja.close();
            }
            // pw_latex_ja is closed above even without a path because it was opened over a null
            // file; only a real path has a ".tmp" file to rename.
            if (TextUtility.textIsValid(this.path_tex_tmp_ja)) {
                File tmp = (new File(ErdCommon.erdMgr.getStoreDir(), this.path_tex_tmp_ja));
                if (update) {
                    tmp.renameTo(new File(ErdCommon.erdMgr.getStoreDir(), this.path_tex_ja));
                }
            }
        }

        // HTML paths are dereferenced without a validity check, so this close assumes both HTML
        // names were set.
        if (null != ep_html_en && !this.path_html_tmp_ja.equals(this.path_html_tmp_en)) {
            if (null != pw_html_en) {
                pw_html_en.close();
            }
            File tmp = (new File(ErdCommon.erdMgr.getStoreDir(), this.path_html_tmp_en));
            if (update) {
                tmp.renameTo(new File(ErdCommon.erdMgr.getStoreDir(), this.path_html_en));
            }
        }
        if (null != ep_html_ja) {
            if (null != pw_html_ja) {
                pw_html_ja.close();
            }
            File tmp = (new File(ErdCommon.erdMgr.getStoreDir(), this.path_html_tmp_ja));
            if (update) {
                tmp.renameTo(new File(ErdCommon.erdMgr.getStoreDir(), this.path_html_ja));
            }
        }
        return true;
    }

    // Close メソッド
    public boolean close() {
        return close(true);
    }

    // BEGIN メソッド
    public void begin(boolean japanese) {
        EdbPrint ep = this.getHTML(japanese);
        String lang = japanese ? "ja" : "en";

        // Depth 0 gives "", 1 gives "../" and 2 gives "../../", and any other depth falls back to
        // no prefix; the prefix makes the stylesheet path resolve from the page's directory.
        String dirprefix =
                (this.depth == 0) ? "" :
                    (this.depth == 1) ? "../" :
                        (this.depth == 2) ? "../../" : "";

        // ヘッダ部の出力
        ep.puts("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
        ep.puts("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
        ep.puts("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"" + lang + "\" lang=\"" + lang + "\">\n");
        ep.puts("\t<head>\n");
        ep.puts("\t\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
        ep.puts("\t\t<meta http-equiv=\"Content-Style-Type\" content=\"text/css; charset=utf-8\" />\n");
        ep.puts("\t\t<meta name=\"viewport\" content=\"width=640\" media=\"screen and (max-width: 640px)\"/>\n");
        ep.puts("\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"" + dirprefix + "css/common.css\" title=\"common\" />\n");
        ep.puts("\t\t<title>");
        // The page title reads "<contents name> --- <page title>", with the parentheses of an
        // inactive page kept.
        ep.print(new EdbDoc.Text(ErdCommon.erdMgr.getNameOfContents(japanese)));
        ep.print(new EdbDoc.Text(" --- "));
        ep.print(new EdbDoc.Text(this.getTitle(japanese)));
        ep.puts("</title>\n");
        ep.puts("\t</head>\n");
        ep.puts("\t<body>\n");
        ep.puts("\t\t<div id=\"container\">\n");

        // ページトップへのJavaScript読み込み
        EdbDoc.Content js = null;
        if (this.depth == 0) {
            js = HTML.createJavaScript(new File(ErdCommon.erdMgr.getJSPath(japanese)));
        } else if (this.depth == 1) {
            js = HTML.createJavaScript(new File("../" + ErdCommon.erdMgr.getJSPath(japanese)));
        } else if (this.depth == 2) {
            js = HTML.createJavaScript(new File("../../" + ErdCommon.erdMgr.getJSPath(japanese)));
        }
        // The block with id "page.top" loads the shared script and sets lang_is_japanese from the
        // printer's language code, so code 1 writes false.
        ep.print(EdbDoc.createBlock(js, HTML.Attr.v_id("page.top")).add(HTML.createJavaScript(
                "lang_is_japanese = " + (ep.getLanguage() == 1 ? "false" : "true") + ";")));
    }

    // FOOTER メソッド
    public void footer(boolean japanese) {
        EdbPrint ep = getHTML(japanese);
        EdbDoc.Container con = new EdbDoc.Container();
        if (japanese) {
            con.add(EdbDoc.createParagraph(HTML.Style.TextIndent_1em).add(new EdbDoc.Text("本ページの内容は"),
                    new EdbDoc.Text("サンプル大学 教育・研究者情報データベース (EDB)").linkTo("http://portal.example", HTML.Attr.Target_blank),
                    new EdbDoc.Text("および教務情報システム，人事情報システムの登録情報に基づいて作成されています．"),
                    new EdbDoc.Text("（⇒"),
                    new EdbDoc.Text("利用情報と内容修正について").linkTo(
                            "http://cms.example/dist/EDB/Java/EdbERD/@University/construction.html"),
                    new EdbDoc.Text("）")));
        } else {
            con.add(EdbDoc.createParagraph(HTML.Style.TextIndent_1em).add(
                    new EdbDoc.Text("Content of this page is based on the information registered in "), new EdbDoc.Text(
                            "Educators and Researchers Information Database (Sample University) (EDB)").linkTo(
                                    "http://portal.example", HTML.Attr.Target_blank),
                    new EdbDoc.Text(", student affair information system, and personnel affair information system."),
                    new EdbDoc.Text(" (->"), new EdbDoc.Text("About construction").linkTo(
                            "http://cms.example/dist/EDB/Java/EdbERD/@University/construction.html"),
                    new EdbDoc.Text(")")));
        }
        // The timestamp comes from edb.getNow(), so it is the time this page was generated.
        con.add(EdbDoc.createParagraph(HTML.Style.TextIndent_1em).add(
                new EdbDoc.Text(" --- "), new EdbDoc.Text("EDB Working Group"), new EdbDoc.Text(" <"),
                new EdbDoc.Text("admin (at) portal (dot) example"),
                new EdbDoc.Text("> at "), new EdbDoc.Text(ChronoUtility.toDateTimeText(edb.getNow()) + ".")));
        ep.print(new EdbDoc.Container(EdbDoc.CT.Division, ErdCommon.HTML_id_footer, EdbDoc.TextAlign.Left).add(con));
    }

    // END メソッド
    public void end(boolean japanese) {
        // フッタの出力
        EdbPrint ep = getHTML(japanese);
        this.footer(japanese);

        // HTMLテール部の出力
        ep.puts("\t\t</div>\n");
        ep.puts("\t</body>\n");
        ep.puts("</html>\n");

        ep = getLaTeX(japanese);
        ep.print(new EdbDoc.RawText("\\endinput\n"));
    }

    // メニュー内容の選択肢を作成するローカルメソッド
    private EdbDoc.Content createMenuOption(String name, String file, int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++)
            sb.append("../");
        sb.append(file);
        return new HTML.Tag("option", HTML.Attr.v_value(sb)).addText(name);
    }

    // MENU メソッド
    public void menu(boolean japanese, boolean linkto_manual) {
        EdbPrint ep = getHTML(japanese);
        ErdPage[] linkPages = { ErdCommon.erd_new_professors_pages, ErdCommon.erd_person_index2_pages, ErdCommon.erd_person_index_pages,
                ErdCommon.erd_field_index_pages, ErdCommon.erd_keyword_index_pages };
        ErdPage[] linkTopPages = { ErdCommon.erd_organization_index_pages };

        EdbDoc.Container tr = EdbDoc.createTableRow();

        // PullDown MENU
        HTML.Tag select = new HTML.Tag("select", HTML.Attr.v_name("page_menu"), new HTML.Attr("onchange", "move_page(this);"),
                EdbDoc.TextSize.p150);
        // The first option carries an empty value and shows the contents name.
        select.add(createMenuOption(ErdCommon.erdMgr.getNameOfContents(japanese), "", 0));
        if (japanese) {
            // The organization index and the pages in linkPages live under "organization/<top
            // organization>/", so this prefix is joined to their file names.
            String s = "organization/" + ErdCommon.erdMgr.getTopOrganization() + "/";
            select.add(createMenuOption(" ⇒目次", "index.html", depth));
            select.add(createMenuOption(" ⇒所属別索引", s + "index-ja.html", depth));
            for (ErdPage p : linkPages) {
                select.add(createMenuOption(" ⇒" + p.getTitle(japanese), s + p.getNameHTML(japanese), depth));
            }
            // linkTopPages are placed at the store root, so they get no organization prefix.
            for (ErdPage p : linkTopPages) {
                select.add(createMenuOption(" ⇒" + p.getTitle(japanese), p.getNameHTML(japanese), depth));
            }
            // Search entries appear only when an RDB is configured; the same test guards both
            // search cells below.
            if (ErdCommon.erdMgr.getRDB() != null)
                select.add(createMenuOption(" ⇒検索", "search.cgi?LANG=ja", depth));
            // The separator and manual entry use depth 0 because their values are not relative
            // paths.
            if (linkto_manual) {
                select.add(createMenuOption("---", "", 0));
                select.add(createMenuOption("⇒利用情報と内容修正について",
                        "http://cms.example/dist/EDB/Java/EdbERD/@University/construction.html", 0));
            }
        } else {
            String s = "organization/" + ErdCommon.erdMgr.getTopOrganization() + "/";
            select.add(createMenuOption(" -> Table of Contents", "index.html", depth));
            select.add(createMenuOption(" -> Faculty List by Affiliation", s + "index-en.html", depth));

            for (ErdPage p : linkPages) {
                select.add(createMenuOption(" -> " + p.getTitle(japanese), s + p.getNameHTML(japanese), depth));
            }
            for (ErdPage p : linkTopPages) {
                select.add(createMenuOption(" -> " + p.getTitle(japanese), p.getNameHTML(japanese), depth));
            }
            if (ErdCommon.erdMgr.getRDB() != null)
                select.add(createMenuOption(" -> Search", "search.cgi?LANG=en", depth));

            if (linkto_manual) {
                select.add(createMenuOption("---", "", 0));
                select.add(createMenuOption("-> About construction",
                        "http://cms.example/dist/EDB/Java/EdbERD/@University/construction.html", 0));
            }
        }
        tr.add(EdbDoc.createCell(new HTML.Attr("align", "left")).add(select));

        // 特別編集版の表示
        if(ErdCommon.erd_specialEdition == true){
            tr.add(EdbDoc.createCell(EdbDoc.TextWeight.Bold).fgc("red").addText("（特別編集版）").add(EdbDoc.createImage("/icons/folder.png", HTML.Attr.v_alt("[Folder]"),EdbDoc.TextAlign.Bottom).linkTo("./")));
        }


        // The search button and the labelled search link go in two separate cells, tagged with the
        // small-screen and wide-screen classes.
        EdbDoc.Container td = EdbDoc.createCell(new EdbDoc.AttributeSpi[] {
                ErdCommon.HTML_class_smallScreen, new HTML.Attr("align", "right"), EdbDoc.Attribute.NoWrap
        });
        if (ErdCommon.erdMgr.getRDB() != null)
            td.add(ErdSearch.createButtonToSearch(japanese, this.depth));
        tr.add(td);

        EdbDoc.Container td1 = EdbDoc.createCell(new EdbDoc.AttributeSpi[] {
                ErdCommon.HTML_class_wideScreen, new HTML.Attr("align", "right"), EdbDoc.Attribute.NoWrap
        });
        if (ErdCommon.erdMgr.getRDB() != null)
            td1.addText(ErdCommon.BILINGUAL(japanese, "検索:", "Search:")).add(HTML.RawText.NewLine).add(
                    ErdSearch.createLinktoSearch(japanese, this.depth));
        tr.add(td1);

        ep.print(EdbDoc.createTable(HTML.Attr.Width_p100, HTML.Style.Border_none).add(tr));
    }

    // LanguageButton メソッド
    public EdbDoc.Content createLanguageButton(boolean japanese) {
        getHTML(japanese);
        return new HTML.Tag("input", HTML.Attr.v_type("button"), HTML.Attr.v_value(japanese ? "English" : "Japanese"),
                HTML.Attr.v_onclick("top.location='" + getNameHTML(!japanese) + "';"), ErdCommon.HTML_class_button1);
    }

    // EDBの情報からHTMLが作成されているかどうかを調べる- 簡易版
    public static boolean exists(EdbTuple tuple) {
        return (new File(ErdCommon.erdMgr.getStoreDir(), tuple.getXN() + "/" + tuple.eid())).exists();
    }

    // ファイル間の相対的なリンクファイル名を求める．
    public static String relativePathToLink(ErdPage from, EdbTuple tuple, String name) {
        // Top ページからの相対ファイル名
        if (tuple == null) {
            return "";
        }
        String pathFromTop = tuple.getXN() + "/" + tuple.eid() + "/" + name;
        if (!(new File(ErdCommon.erdMgr.getStoreDir(), pathFromTop)).exists()) {
            return "";
        }

        // Top ページ以外からの相対ファイル名
        StringBuilder path = new StringBuilder();
        for (int i = from.getDepth(); i > 0; i--) {
            path.append("../");
        }
        path.append(pathFromTop);

        return path.toString();
    }

    //
    // BlockExpander 通常版
    //
    public static EdbDoc.Content createBlockExpander(String id, String value, String title, String cls) {
        EdbDoc.Container expander = new HTML.Tag("input", HTML.Attr.v_type("button"),
                HTML.Attr.v_onclick("block_expander(this, '" + id + "')"));
        if (TextUtility.textIsValid(value))
            expander.add(HTML.Attr.v_value(value));
        if (TextUtility.textIsValid(title))
            expander.add(HTML.Attr.v_title(title));
        if (TextUtility.textIsValid(cls))
            expander.add(HTML.Attr.v_class(cls));
        return expander;
    }

    //
    // BlockExpander 展開・縮小ブロック版
    //
    public static class BlockExpander {

        String id;
        String value, title;

        /**
         * Uses a localized "Expand" label and no title.
         */
        public BlockExpander(String id, boolean japanese) {
            this(id, ErdCommon.BILINGUAL(japanese, "展開", "Expand"), null);
        }

        public BlockExpander(String id, String value, String title) {
            this.id = id;
            this.value = value;
            this.title = title;
        }

        public EdbDoc.Content createButton(String cls) {
            EdbDoc.Container button = new HTML.Tag("input", HTML.Attr.v_type("button"),
                    HTML.Attr.v_onclick("block_expander2(this, '" + id + "-s', '" + id + "-e');"));
            if (TextUtility.textIsValid(value))
                button.add(HTML.Attr.v_value(value));
            if (TextUtility.textIsValid(title))
                button.add(HTML.Attr.v_title(title));
            if (TextUtility.textIsValid(cls))
                button.add(HTML.Attr.v_class(cls));
            return button;
        }

        /**
         * true builds the "-s" division hidden with display none; false builds the "-e" division
         * shown as a block.
         */
        public EdbDoc.Content createBlock(boolean forExpand, EdbDoc.Content con) {
            return new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_id(id + (forExpand ? "-s" : "-e")),
                    forExpand ? HTML.Style.Display_none : HTML.Style.Display_block).add(con);
        }
    }
}
