package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.EdbDocUSS;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.print.CAPTION;
import jp.ac.ixteria.edb.print.STANDARD;
import jp.ac.ixteria.edb.tuple.EdbPerson;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 教員(及び非常勤講師) に対応するクラス.
 * A class for EdbPerson
 *
 */
public class ErdPerson implements  ImageObserver, ErdTable.DataProvider {

    /** 有効期間 */
    EdbDate2 availablePeriod = null;
    /** 常勤としての有効期間 */
    EdbDate2 availablePeriod_regular = null;
    //EDBERD OBJ
    /**
     * データベース
     */
    EDB edb;
    /**
     * 対象の人物データ
     * Teacher for EdbPerson
     */
    EdbPerson person;
    /**
     * 教員個人ページ
     * Personal page 
     */
    ErdPage myProfilePage;
    private ErdPage myEducationPage;
    private ErdPage myWorkPage;
    private ErdPage myEtceteraPage;
    private ErdPage myRelatedPage;
    private ErdPage myDataSetPage;
    //VALUE
    /** 氏名 */
    private String name_ja, name_en, name_pr;
    /** 展開された人物の eid の集合 */
    Set<EdbEID> s_person;
    /** 直近の Scopus 論文 */
    HashSet<EdbEID> s_recent_scopus_articles = new HashSet<>();
    private String portrait_name;
    private boolean hasPortrait;
    /** 常勤でない人物のページ */
    boolean personage;
    /** 研究分野等の Catalogue */
    EdbCatalogue ca_study = new EdbCatalogue();
    /** 指導した学士論文の学生 */
    Set<UTLFId> s_leading_bachelor = new HashSet<>();
    /** 指導した修士論文の学生 */
    Set<UTLFId> s_leading_master = new HashSet<>();
    /** 指導した博士論文の学生 */
    Set<UTLFId> s_leading_doctor = new HashSet<>();
    /** 指導した学士論文の留学生 */
    Set<UTLFId> s_foreign_bachelor = new HashSet<>();
    /** 指導した修士論文の留学生 */
    Set<UTLFId> s_foreign_master = new HashSet<>();
    /** 指導した博士論文の留学生 */
    Set<UTLFId> s_foreign_doctor = new HashSet<>();
    /** 外部資金 */
    HashSet<UTLFId> s_budget_incomes = new HashSet<>();
    /** 個人情報のページ */
    private List<ErdPage> myPages = new ArrayList<>();

    /**
     * 生年表示用 Print クラス
     */
    public static class ErdPrintBirthday extends STANDARD {

        @Override
        protected EdbDoc.Content epCreate(EdbDatum datum) {
            // Gives a blank unless the English side of the datum is valid.
            if (!datum.EnglishIsValid()) {
                return EdbDoc.Text.Blank;
            }
            EdbDate date = datum.getDate();
            String y = "" + date.year();
            // TeX output gets the bare year. Other output gets "Y A.D." in English or "西暦Y年" in
            // Japanese.
            if (!ep.getDML().equals("TeX")) {
                if (ep.languageIsEnglish()) {
                    y += " A.D.";
                } else {
                    y = "西暦" + y + "年";
                }
            }
            return new EdbDoc.Text(y);
        }
    }

    /**
     * 授業名表示用 Print クラス
     */
    public static class ErdPrintLecture extends CAPTION {

        @Override
        protected EdbDoc.Content epCreate(EdbTuple tuple) {
            // Gives a blank when the tuple is null or has no @.name, so a lecture without a name
            // still prints as an empty cell.
            if (tuple == null) {
                return EdbDoc.Text.Blank;
            }
            EdbTC tc = tuple.seek("@.name");
            if (tc == null) {
                return EdbDoc.Text.Blank;
            }
            return ep.createContent(tc);
        }
    }

    /**
     * データセットページを作成する
     */
    private boolean makeDataSetPage(ErdPage page, boolean japanese) {
        File personDir
                = new File(ErdCommon.erdMgr.getStoreDir(), page.getDir());
        // ep_html writes the web page and ecuss writes the spreadsheet. Each table below is
        // printed to both, but the section markers go only to the HTML.
        EdbPrint ep_html = page.getHTML(japanese), ecuss;

        ecuss = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));
        ecuss.printStart("データセット");
        ep_html.addEOI(s_person);
        ecuss.addEOI(s_person);
        // These print classes are registered only on the HTML printer, so the spreadsheet renders
        // birthday, e-mail and lecture fields with its default printers.
        ep_html.addXNSpi(ep_html.getStyle(), "person.birthday", ErdPrintBirthday.class);
        ep_html.addTypeSpi(ep_html.getStyle(), "EMAIL", ErdPrintEMail.class);

        ep_html.addXNSpi("CAPTION", "lecture", ErdPrintLecture.class);
        ep_html.addEOI(s_person);

        page.begin(japanese);

        openingForHTML(page, japanese);
        ep_html.print(createPageMenu(page, japanese));
        ep_html.print(EdbDoc.createHeading(2, page.getSubTitle(japanese)));
        ep_html.puts("<div class=\"contents\">");
        try {
            if (ErdCommon.erd_special_for_directors) {
                // 担当授業科目
                dataSetBeginSection(ep_html, "担当授業科目(過去" + ErdCommon.erd_recent_years + "年間)" + " (単位×履修数)", "teaching");
                // Covers the last erd_recent_years fiscal years, ending with the present one. With
                // present year P and 3 recent years, the loop runs P-2, P-1, P.
                for (int year = ErdCommon.erd_presentFiscalYear - ErdCommon.erd_recent_years + 1;
                        year <= ErdCommon.erd_presentFiscalYear; year++) {
                    ep_html.print(EdbDoc.createHeading(4, year + "年度"));
                    for (EdbPrint ep : new EdbPrint[]{ep_html, ecuss}) {
                        EdbDoc.Container table = EdbDoc.createTable(HTML.Style.Width_p100);
                        table.add(EdbDoc.createTableTitle("担当授業(" + year + "年度)"));
                        table.add(new ErdTable.T_Lecture(ErdTable.Type.N, ErdTable.erd_numberingColumns).createHeader().enclosedBy(EdbDoc.CT.TableHead));
                        table.add(createForPersonLectureList(null, year).enclosedBy(EdbDoc.CT.TableBody));
                        ep.print(table);
                    }
                }
                dataSetEndSection(ep_html);
            }
            // 学生指導
            if (ErdCommon.erd_special_for_directors) {
                String title = "学生指導(過去" + ErdCommon.erd_recent_years + "年間)";
                String anc = "leading-students";
                dataSetBeginSection(ep_html, title, anc);
                List<ErdTable.RD_LeadingStudent> list = new ArrayList<>();
                // Rows are grouped bachelor, then master, then doctor. Inside each group the order
                // follows HashSet iteration and is not sorted.
                for (UTLFId id : s_leading_bachelor) {
                    list.add(new ErdStudentThesis(id, ErdStudentThesis.Thesis.BACHELOR).getTableRD(new ErdTable.RD_LeadingStudent()));
                }
                for (UTLFId id : s_leading_master) {
                    list.add(new ErdStudentThesis(id, ErdStudentThesis.Thesis.MASTER).getTableRD(new ErdTable.RD_LeadingStudent()));
                }
                for (UTLFId id : s_leading_doctor) {
                    list.add(new ErdStudentThesis(id, ErdStudentThesis.Thesis.DOCTOR).getTableRD(new ErdTable.RD_LeadingStudent()));
                }
                for (EdbPrint ep : new EdbPrint[]{ep_html, ecuss}) {
                    ErdTable.T_LeadingStudent et = new ErdTable.T_LeadingStudent(ErdTable.Type.N, ErdStudentThesis.erd_studentColumns);
                    ep.print(createDataSetTable(et, title, list));
                }
                dataSetEndSection(ep_html);
            }

            //留学生指導
            if (ErdCommon.erd_special_for_directors) {
                String title = "留学生指導(過去" + ErdCommon.erd_recent_years + "年間)";
                String anc = "leading-foreign-students";
                dataSetBeginSection(ep_html, title, anc);
                List<ErdTable.RD_ForeignStudent> list = new ArrayList<>();
                for (UTLFId id : s_foreign_bachelor) {
                    list.add(new ErdStudentThesis(id, ErdStudentThesis.Thesis.BACHELOR).getTableRD(new ErdTable.RD_ForeignStudent()));
                }
                for (UTLFId id : s_foreign_master) {
                    list.add(new ErdStudentThesis(id, ErdStudentThesis.Thesis.MASTER).getTableRD(new ErdTable.RD_ForeignStudent()));
                }
                for (UTLFId id : s_foreign_doctor) {
                    list.add(new ErdStudentThesis(id, ErdStudentThesis.Thesis.DOCTOR).getTableRD(new ErdTable.RD_ForeignStudent()));
                }
                for (EdbPrint ep : new EdbPrint[]{ep_html, ecuss}) {
                    ErdTable.T_ForeignStudent et = new ErdTable.T_ForeignStudent(ErdTable.Type.N, ErdStudentThesis.erd_studentColumns);
                    ep.print(createDataSetTable(et, title, list));
                }
                dataSetEndSection(ep_html);
            }

            //Scopus論文情報 
            if (ErdCommon.erd_special_for_directors) {
                String title = "Scopus論文情報 (過去" + ErdCommon.erd_recent_years + "年間)";
                String anc = "articles";
                dataSetBeginSection(ep_html, title, anc);
                List<ErdTable.RD_Article> list = new ArrayList<>();
                ErdTable.PrefixNumbering prefix = new ErdTable.PrefixNumbering();
                for (EdbEID eid : s_recent_scopus_articles) {
                    // Each article row gets its own copy of s_person, so the row cannot change the
                    // person's EID set.
                    ErdTable.RD_Article rd = new ErdTable.RD_Article(eid, new HashSet<>(s_person));
                    rd.provider = prefix;
                    rd.link = null;
                    rd.anchor = null;
                    list.add(rd);
                }
                // The TreeSet sorts the rows, and it also drops any rows its comparator counts as
                // equal.
                TreeSet<ErdTable.RD_Article> set = new TreeSet<>(ErdTable.RD_Article.createComparator(true));
                set.addAll(list);
                list = new ArrayList<>(set);
                for (EdbPrint ep : new EdbPrint[]{ep_html, ecuss}) {
                    ErdTable.T_ArticleList et = new ErdTable.T_ArticleList(ErdTable.Type.N, ErdTable.erd_numberingColumns);
                    ep.print(createDataSetTable(et, title, list));
                }
                dataSetEndSection(ep_html);
            }

            //Scopus分野情報
            String title = "Scopus分野情報 (過去" + ErdCommon.erd_recent_years + "年間)";
            String anc = "subject";
            dataSetBeginSection(ep_html, title, anc);
            List<ErdTable.RD_Articles> list = new ArrayList<>();
            for (ErdScopusSubject s : ErdScopusSubject.makeSubjects(s_recent_scopus_articles, true)) {
                list.add(s.getTableRD(new ErdTable.RD_Articles()));
            }
            // 分野ごとにソートして出力
            for (EdbPrint ep : new EdbPrint[]{ep_html, ecuss}) {
                ErdTable.T_Articles et = new ErdTable.T_Articles(ErdTable.Type.N, ErdScopusSubject.erd_subjectColumns);
                ep.print(createDataSetTable(et, title, et.sort(list, ErdTable.RD_Articles.createComparator(true))));
            }
            dataSetEndSection(ep_html);

            // 外部資金
            if (ErdCommon.erd_special_for_directors) {
                String title1 = "外部資金";
                String anc1 = "income";
                dataSetBeginSection(ep_html, title1, anc1);
                List<ErdTable.RD_Income> list1 = new ArrayList<>();
                for (UTLFId id : s_budget_incomes) {
                    list1.add(ErdCommon.erd_budget.createABudget(id).getTableRD(new ErdTable.RD_Income()));
                }
                for (EdbPrint ep : new EdbPrint[]{ep_html, ecuss}) {
                    ErdTable.T_Income et = new ErdTable.T_Income(ErdTable.Type.N, ErdBudget.erd_budgetColumns);
                    ep.print(createDataSetTable(et, title1, et.sort(list1, ErdTable.RD_Income.createComparator())));
                }
                dataSetEndSection(ep_html);
            }

            if (ErdCommon.erd_special_for_directors) {}

            // 業績評価(年度ごと)
            if (ErdCommon.erd_special_for_directors) {
                String title1 = "業績評価";
                String anc1 = "evalsheet";
                dataSetBeginSection(ep_html, title1, anc1);
                List<ErdEvalSheet.RD_EvalSheet> list1 = new ArrayList<>();
                for (String year : ErdCommon.erdMgr.getEvalSheetYearList()) {
                    ErdEvalSheet.RD_EvalSheet rd = getTableRD(year, new ErdEvalSheet.RD_EvalSheet());
                    rd.provider = new ErdEvalSheet.PrefixYear(year);
                    rd.link = null;
                    rd.anchor = null;
                    list1.add(rd);
                }
                for (EdbPrint ep : new EdbPrint[]{ep_html, ecuss}) {
                    ErdEvalSheet.T_EvalSheet et = new ErdEvalSheet.T_EvalSheet(ErdTable.Type.N, ErdEvalSheet.erd_yearColumns);
                    ep.print(createDataSetTable(et, title1, list1));
                }
                dataSetEndSection(ep_html);
            }

            // EKPI(年度ごと)
            if (ErdCommon.erd_special_for_directors) {
                String title1 = "EKPI";
                String anc1 = "ekpi";
                dataSetBeginSection(ep_html, title1, anc1);
                List<ErdEKPI.RD_EKPI> list1 = new ArrayList<>();
                for (String year : ErdCommon.erdMgr.getEKPIYearList()) {
                    ErdEKPI.RD_EKPI rd = getTableRD(year, new ErdEKPI.RD_EKPI());
                    rd.provider = new ErdEKPI.PrefixYear(year);
                    rd.link = null;
                    rd.anchor = null;
                    list1.add(rd);
                }
                for (EdbPrint ep : new EdbPrint[]{ep_html, ecuss}) {
                    ErdEKPI.T_EKPI et = new ErdEKPI.T_EKPI(ErdTable.Type.N, ErdEKPI.erd_yearColumns);
                    ep.print(createDataSetTable(et, title1, list1));
                }
                dataSetEndSection(ep_html);
            }

            // The HTML page is closed before the spreadsheet is ended and saved.
            ep_html.puts("</div>\n");
            page.end(japanese);
            ecuss.printEnd();
            ((EdbDocUSS) ecuss.getDoc().getEngine()).getUSS()
                    .saveSpreadSheets(new File(personDir, "dataset"), 65, ErdCommon.ussSaverMgr);
        } catch (IOException ex) {
            System.err.println(ex);
        }
        return true;
    }

    /**
     * Empty rows are skipped and left out of the running totals. The total row 合計 is always
     * appended, so an empty list still gives a header and a total line.
     */
    private <D extends ErdTable.RowData> EdbDoc.Content createDataSetTable(ErdTable<D> et, String title, List<D> list) {
        EdbDoc.Container table = EdbDoc.createTable(HTML.Style.Width_p100);
        table.add(EdbDoc.createTableTitle(title));
        table.add(et.createHeader().enclosedBy(EdbDoc.CT.TableHead));
        EdbDoc.Container body = EdbDoc.createTableBody();
        for (D rd : list) {
            if (rd.isEmpty()) {
                continue;
            }
            // rd.provider must be an ErdTable.DataProvider, or this cast throws
            // ClassCastException.
            body.add(et.createCells((ErdTable.DataProvider) rd.provider, rd).enclosedBy(EdbDoc.CT.TableRow));
            et.accumulate(rd);
        }
        body.add(et.createCells("合計").enclosedBy(EdbDoc.CT.TableRow));
        table.add(body);
        return table;
    }

    /**
     * ErdPerson を取得または作成する(ErdCommon の hm に登録)
     */
    public static ErdPerson createPage(EdbEIDHolder eh, EdbDate2 period, boolean notRegular) {
        // Returns the cached ErdPerson for this EID, or builds and registers one, so repeated
        // calls for the same person share one object. Returns null only when the person is not
        // cached and the database has no such person.
        ErdPerson page = null;
        page = ErdCommon.hm_erd_person_page.get(eh.eid());
        if (page == null) {
            EdbPerson person = ErdCommon.erdMgr.getEDB().getPerson(eh);
            if (person == null) {
                return null;
            }
            page = new ErdPerson(person);
            page.personage = notRegular;
            ErdCommon.hm_erd_person_page.put(eh.eid(), page);
        }
        // personage stays true only while every call so far passed notRegular; a single regular
        // call clears it for good, and no later call sets it back.
        if (!notRegular) {
            page.personage = false;
        }
        if (period != null) {
            // The period grows as the union of every period passed in, then goes through
            // erdMgr.availablePeriod. A null period leaves both periods unchanged.
            page.availablePeriod = (page.availablePeriod == null) ? period : page.availablePeriod.union(period);
            page.availablePeriod = ErdCommon.erdMgr.availablePeriod(page.availablePeriod);
            if (!notRegular) {
                // The regular period is built only from calls with notRegular false, so it can be
                // narrower than availablePeriod or stay null.
                page.availablePeriod_regular
                        = (page.availablePeriod_regular == null)
                                ? period : page.availablePeriod_regular.union(period);
                page.availablePeriod_regular = ErdCommon.erdMgr.availablePeriod(page.availablePeriod_regular);
            }
        }
        return page;
    }

    boolean page_is_created = false;
    public static final int STAGEs = 8;

    /**
     * Reads basic person data, sets both titles on every page in myPages, and expands the person's
     * EIDs into s_person.
     */
    private void makePage0() {
        boolean is_teacher = ErdCommon.erdMgr.isTeacher(person);
        getPersonInfo(0);
        for (ErdPage page : myPages) {
            page.setTitle(name_ja, name_en);
        }
        s_person = person.getExpand();
        if (is_teacher) {
            // Every expanded EID of a teacher maps to this same object, so a lookup by any of the
            // person's EIDs reaches one page.
            for (EdbEID e : s_person) {
                ErdCommon.m_expanded_available_staffs.put(e, this);
            }
        }
        // Set last, so it is true only after s_person and the titles are in place.
        page_is_created = true;
    }

    /** ページ作成の各段階を実行する */
    public void executeStage(int stage) {
        try {
            switch (stage) {
                case 0:
                    makePage0();
                    break;
                case 1:
                    getPersonInfo(1);
                    break;
                // getPersonInfo(2) runs before the profile page is written, and each page is
                // written in Japanese and then in English between open and close.
                case 2:
                    getPersonInfo(2);
                    myProfilePage.open();
                    makeProfilePage(myProfilePage, true);
                    makeProfilePage(myProfilePage, false);
                    myProfilePage.close();
                    break;
                case 3:
                    myEducationPage.open();
                    makeEducationPage(myEducationPage, true);
                    makeEducationPage(myEducationPage, false);
                    myEducationPage.close();
                    break;
                case 4:
                    myWorkPage.open();
                    makeWorkPage(myWorkPage, true);
                    makeWorkPage(myWorkPage, false);
                    myWorkPage.close();
                    break;
                case 5:
                    myEtceteraPage.open();
                    makeEtceteraPage(myEtceteraPage, true);
                    makeEtceteraPage(myEtceteraPage, false);
                    myEtceteraPage.close();
                    break;
                case 6:
                    myRelatedPage.open();
                    makeRelatedPage(myRelatedPage, true);
                    makeRelatedPage(myRelatedPage, false);
                    myRelatedPage.close();
                    break;
                // The data set page is built only for directors and only in Japanese.
                case 7:
                    if (ErdCommon.erd_special_for_directors) {
                        myDataSetPage.open();
                        makeDataSetPage(myDataSetPage, true);
                        myDataSetPage.close();
                    }
                    break;
            }
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }

    void createOrganizataionXML_person(Element pnode, Document document) {
        // create the person node
        ErdCommon.erdXML_createElement(pnode, document, "EID", person.eid());
        ErdCommon.erdXML_createMultilingualElement(pnode, document, "name", name_en, name_ja, name_pr);
        // The portrait path is built as "/" + profile page directory + "/" + file name, and it is
        // written only when hasPortrait is set and the name is valid text.
        if (hasPortrait && TextUtility.textIsValid(portrait_name)) {
            ErdCommon.erdXML_createElement(pnode, document,
                    "portrait", "/" + myProfilePage.getDir() + "/" + portrait_name);
        }

        Element elem_degree = document.createElement("degree");
        {
            // Only the first degree datum is used.
            for (EdbDatum datum : person.iterable("@.degree")) {
                ErdCommon.erdXML_createMultilingualElement(elem_degree, document,
                        "kind", datum, true);
                break;
            }
            for (EdbDatum datum : person.iterable("@.officialnameofdegree")) {
                Element elem_officialname = document.createElement("officialname");
                ErdCommon.erdXML_createMultilingualElement(elem_officialname, document,
                        "name", datum, false);
                // Only the first conferrer is written, and only the first usable date, written as
                // year-month-day text.
                for (EdbDatum datum2 : datum.iterable("@.conferrer")) {
                    ErdCommon.erdXML_createMultilingualElement(elem_officialname, document,
                            "conferrer", datum2, false);
                    break;
                }
                for (EdbDatum datum2 : datum.iterable("@.date")) {
                    EdbDate date = datum2.getDate();
                    if (date.isUsable()) {
                        ErdCommon.erdXML_createElement(elem_officialname, document,
                                "date", date.toUDate().getYMDText());
                        break;
                    }
                }
                // An officialname, and then the degree element itself, is attached only when it
                // got at least one child, so empty tags never appear.
                if (elem_officialname.hasChildNodes()) {
                    elem_degree.appendChild(elem_officialname);
                }
            }
        }
        if (elem_degree.hasChildNodes()) {
            pnode.appendChild(elem_degree);
        }

        // e-mail address, obscured against harvesting
        for (EdbDatum datum : person.iterable("@.email")) {
            if (datum.EnglishIsUsable()) {
                String SPACE = "\u00A0";// NO-WRAP
                StringBuilder cb = new StringBuilder();
                cb.append(SPACE);
                for (int cp : datum.getUsableEnglish().codePoints().toArray()) {
                    switch (cp) {
                        case (int) '@':
                            cb.append("(@)");
                            break;
                        case (int) '.':
                            cb.append("₍.₎");
                            break;
                        default:
                            cb.appendCodePoint(cp);
                            break;
                    }
                    cb.append(SPACE);
                }
                if (TextUtility.textIsValid(cb)) {
                    ErdCommon.erdXML_createElement(pnode, document, "email", cb.toString());
                }
            }
            break;
        }

        // study information
        for (EdbTuple study : catalogueToTuples(ca_study)) {
            Element elem_study = document.createElement("study");

            ErdCommon.erdXML_createMultilingualElements(elem_study, document,
                    "field", study.iterable("@.field"), false);
            ErdCommon.erdXML_createMultilingualElements(elem_study, document,
                    "theme", study.iterable("@.theme"), false);
            ErdCommon.erdXML_createMultilingualElements(elem_study, document,
                    "keyword", study.iterable("@.keyword"), false);

            // One study element is made per catalogue tuple and kept only when it holds a field,
            // theme or keyword.
            if (elem_study.hasChildNodes()) {
                pnode.appendChild(elem_study);
            }
        }
    }

    //その他
    static class RdbPersonTable extends PgRDB.Table {

        private AtomicInteger index = new AtomicInteger(0);

        RdbPersonTable(String t) {
            super(t);
        }
    }
    static RdbPersonTable rdbTableProfile = new RdbPersonTable("profile");
    static RdbPersonTable rdbTableEducation = new RdbPersonTable("education");
    static RdbPersonTable rdbTableResearch = new RdbPersonTable("research");
    static RdbPersonTable rdbTableEtcetera = new RdbPersonTable("etcetera");
    static PgRDB.Column rdbCT_Index = new PgRDB.Column("c_idx" , "integer");
    static PgRDB.Column rdbCT_PersonEID = new PgRDB.Column("c_person", "integer");
    static PgRDB.Column rdbCT_Scope = new PgRDB.Column("c_scope", "integer", true);
    static PgRDB.Column rdbCT_Path_en = new PgRDB.Column("c_path_en");
}
