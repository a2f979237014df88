/*
 * Builds the institute-level research report: spreadsheet rows become Researcher and Organization
 * objects, and each researcher gets a weight from their job title. Researchers are grouped into
 * organizations, whose weight (iams_point) is the sum of their members' weights. For each
 * organization, synthesizeReport merges the members' per-person UTLF records into one division
 * file and starts a summary maker for it. createSummaryTable then reads the static s_organizations
 * set, the members' summaries and the weights to render one table, and createSummaryDescription
 * supplies its column glossary. Organizations must be parsed into s_organizations, and researchers
 * attached through Organization.add, before synthesizeReport or the table builder run.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.evalsheet.ESCommon;

public class IAMS {
    /**
     * Holds one title's sort rank (order) and its weight (point), the teacher point that is summed
     * per organization and divides the output columns.
     */
    static class Title2Point {
        int order;
        String title;
        double point;
        Title2Point(int o,String ti,double p) {
            order = o;
            title = ti;
            point = p;
        }
    }
    /**
     * Keyed by the exact title text, with ranks 1 to 8, so the fallback built in Researcher gets
     * rank 9 and sorts after every listed title.
     */
    static HashMap<String,Title2Point> m_title2point = new HashMap<>();
    static {
        m_title2point.put("教授",new Title2Point(1,"教授",1.0));
        m_title2point.put("特任教授",new Title2Point(2,"特任教授",1.0));
        m_title2point.put("准教授",new Title2Point(3,"准教授",0.8));
        m_title2point.put("特任准教授",new Title2Point(4,"特任准教授",0.8));
        m_title2point.put("講師",new Title2Point(5,"講師",0.7));
        m_title2point.put("特任講師",new Title2Point(6,"特任講師",0.7));
        m_title2point.put("助教",new Title2Point(7,"助教",0.6));
        m_title2point.put("特任助教",new Title2Point(8,"特任助教",0.6));
    }
    /**
     * A person row plus the Title2Point chosen for its title; the constructor resolves the title
     * once, so later changes to title do not move the researcher.
     */
    static class Researcher extends ESPerson {
        Title2Point title2point;
        Researcher(EdbEID e,String pi,String na,String pr,String tit,String aff1,String aff2,String aff3,String st) {
            super(e,pi,na,pr,tit,aff1,aff2,aff3,st);
            // Looks up by the exact 役職 text; any other title sorts after the listed ones with
            // a point of 0.
            title2point = m_title2point.getOrDefault(title, new Title2Point(m_title2point.size()+1, title, 0.0));
        }
        /**
         * This ordering also decides membership in Organization.s_researchers, a TreeSet, so two
         * researchers for which this returns 0 are kept there only once.
         */
        @Override public int compareTo(ESPerson p) {
            if (p instanceof Researcher) {
                Researcher r = (Researcher)p;
                // Researchers sort by title order first (教授 before 准教授 and so on); equal or
                // non-Researcher cases fall back to ESPerson ordering.
                int st = title2point.order-r.title2point.order;
                if (st != 0)
                    return st;
            }
            return super.compareTo(p);
        }
    }
    /**
     * Turns every row of every sheet into one Researcher, in sheet then row order; a missing
     * column leaves its field as an empty string or EdbEID.NULL, and pi, pr, aff3 and st are never
     * filled here.
     */
    static ArrayList<Researcher> parseResearcherList(EvalSheetProcessor.Mgr mgr,USS persons) {
        ArrayList<Researcher> list = new ArrayList<>();
        for (USS.USheet sheet : persons.getSheetList()) {
            for (USS.URow row : sheet.getRows()) {
                EdbEID   e   = EdbEID.NULL;
                String   pi  = "";
                String   na  = "";
                String   pr  = "";
                String   tit = "";
                String   aff1= "";
                String   aff2= "";
                String   aff3= "";
                String   st  = "";
                UObject  uo;
                uo = row.getValue(sheet,"EID");
                if (uo != null)
                    e = new EdbEID(TextUtility.textToInteger(uo.getText()));
                uo = row.getValue(sheet,"氏名");
                if (uo != null)
                    na = uo.getText();
                uo = row.getValue(sheet,"役職");
                if (uo != null)
                    tit = uo.getText();
                uo = row.getValue(sheet,"領域");
                if (uo != null)
                    aff1 = uo.getText();
                uo = row.getValue(sheet,"分野");
                if (uo != null)
                    aff2 = uo.getText();
                Researcher p = new Researcher(e,pi,na,pr,tit,aff1,aff2,aff3,st);
                list.add(p);
                // Each researcher's setup is handed to mgr as a worker, and mgr.waitForWorkers()
                // runs before the list is returned, so callers receive researchers whose setup has
                // already been passed to the manager.
                mgr.startWorker(p::setup, mgr);
            }
        }
        mgr.waitForWorkers();
        return list;
    }

    /**
     * Section indexes inside category 1 of a Summary, read by createSummaryCells for the 研究成果,
     * 外部資金⑥ and 外部資金⑦ columns.
     */
    private static final int Idx_Research_Paper   = 1;
    private static final int Idx_Research_Budget1 = 5;
    private static final int Idx_Research_Budget2 = 6;

    /**
     * Ranked choices for the A and B selections of a ② work entry; an earlier position is
     * preferred when a shared work is merged.
     */
    private static String[] research2_itemA_preference = { "SNIP","国際","非国際","その他","作品" };
    private static String[] research2_itemB_preference = { "単著","第1","責任","共著","その他" };
    /**
     * Returns the position of n in prefs, or prefs.length when it is absent, so an empty or
     * unknown selection loses to every listed one. Example: "共著" in the B list gives 3, and ""
     * gives 5.
     */
    private static int getPreference(String[] prefs,String n) {
        for (int i = 0; i < prefs.length; ++i)
            if (prefs[i].equals(n))
                return i;
        return prefs.length;
    }

    /**
     * Ordered by id, then name1, then name2; ids come from the row counter in
     * parseOrganizationList, so iteration follows spreadsheet order.
     */
    static class Organization extends ESOrganization implements Comparable<Organization> {
        int     id;
        String  name1;
        String  name2;
        File    file_utlf;
        TreeSet<Researcher> s_researchers = new TreeSet<>();
        /**
         * Builds a new set on each call, so changing it does not change s_researchers.
         */
        Set<EdbEID> getResearchersEIDs() {
            HashSet<EdbEID> set = new HashSet<>();
            for (Researcher r : s_researchers)
                set.add(r.eid);
            return set;
        }
        /**
         * Running sum of member weights kept by add. Example: a 教授, a 准教授 and a 助教 give 1.0 + 0.8
         * + 0.6 = 2.4.
         */
        double iams_point = 0.0;
        Organization(int n,String n1,String n2,String dir) {
            super(n1,n2,dir,"");
            id = n;
            name1 = n1;
            name2 = n2;
        }
        @Override
        public int compareTo(Organization o) {
            int st = id-o.id;
            if (st != 0)
                return st;
            st = name1.compareTo(o.name1);
            if (st != 0)
                return st;
            return name2.compareTo(o.name2);
        }
        void add(Researcher r) {
            s_researchers.add(r);
            iams_point += r.title2point.point;
        }
        UTLF utlf = null;
        ESCommon.Summary summary;
        /**
         * Writes division/<dir>/iams.utlf under mgr.outDir with EID set to the organization id,
         * AGE, YEAR and merged ② ⑥ ⑦ lists, reading each member's <eid>.utlf from mgr.inDir and
         * skipping members whose summary is null.
         */
        void synthesizeReport(EvalSheetProcessor.Mgr mgr) {
            try {
                utlf = new UTLF();
                utlf.setTitle(name1 + "(" + name2 + ")の業績報告書");
                UDict dict = new UDict();
                utlf.setContentDict(dict);
                dict.putNodeObject(new UPath("EID"), new UInteger(id));
                dict.putNodeObject(new UPath("AGE"), new UString("SENIOR"));
                dict.putNodeObject(new UPath("YEAR"), new UInteger(mgr.year));
                UArray array2 = new UArray();
                UArray array6 = new UArray();
                UArray array7 = new UArray();
                HashMap<EdbEID, UDict> m_eid2dict = new HashMap<>();
                for (Researcher r : s_researchers) {
                    if (r.summary == null)
                        continue;
                    UTLF u = new UTLF(new File(mgr.inDir, r.eid + ".utlf"));
                    if (u == null)
                        continue;
                    UDict d = u.getContentDict();
                    if (d == null)
                        continue;
                    // ② works are merged by Work/EID, so a paper shared by several members is
                    // counted once; entries lacking Work/EID read as 0 and therefore share one
                    // key.
                    for (UDict r2 : d.getObjectList(UDict.class,new UPath("(2)","②"))) {
                        EdbEID eid = new EdbEID((int)r2.getInteger(new UPath("Work","EID"),0L));
                        if (m_eid2dict.containsKey(eid)) {
                            // a work shared by several researchers keeps the most preferred selections
                            UDict dst = m_eid2dict.get(eid);
                            UPath path = new UPath("A","SELECTION");
                            // Example for A: if the stored copy says "国際" (1) and this member's
                            // says "SNIP" (0), then 0 < 1 and the stored selection becomes "SNIP";
                            // ties keep the first one seen.
                            int p1 = getPreference(research2_itemA_preference,dst.getText(path,""));
                            int p2 = getPreference(research2_itemA_preference,r2.getText(path,""));
                            if (p2 < p1) {
                                dst.putNodeObject(path, new UString(r2.getText(path,"")));
                            }
                            path = new UPath("B","SELECTION");
                            p1 = getPreference(research2_itemB_preference,dst.getText(path,""));
                            p2 = getPreference(research2_itemB_preference,r2.getText(path,""));
                            if (p2 < p1) {
                                dst.putNodeObject(path, new UString(r2.getText(path,"")));
                            }
                        }
                        else
                            m_eid2dict.put(eid,r2.duplicate());
                    }
                    // ⑥ and ⑦ entries are not merged: each one carrying an A/研究費 node is copied,
                    // and its Work/TEXT is prefixed with the member's name in parentheses so that
                    // the row's owner stays visible.
                    for (UDict r6 : d.getObjectList(UDict.class,new UPath("(2)","⑥"))) {
                        if (r6.getNodeObject(new UPath("A","研究費")) != null) {
                            UDict dd = r6.duplicate();
                            dd.putNodeObject(new UPath("Work", "TEXT"), new UString("(" + r.name + ") " + dd.getText(new UPath("Work", "TEXT"), "")));
                            array6.addObject(dd);

                        }
                    }
                    for (UDict r7 : d.getObjectList(UDict.class,new UPath("(2)","⑦"))) {
                        if (r7.getNodeObject(new UPath("A","研究費")) != null) {
                            UDict dd = r7.duplicate();
                            dd.putNodeObject(new UPath("Work","TEXT"), new UString("(" + r.name + ") " + dd.getText(new UPath("Work","TEXT"),"")));
                            array7.addObject(dd);
                        }
                    }
                }
                // Values come from a HashMap, so the order of ② entries in the saved file is not
                // tied to researcher or work order.
                for (UDict d : m_eid2dict.values()) {
                    array2.addObject(d);
                }
                dict.addObject(new UPath("(2)","②"),array2);
                dict.addObject(new UPath("(2)","⑥"),array6);
                dict.addObject(new UPath("(2)","⑦"),array7);
                (new File(mgr.outDir,"division/"+dir)).mkdir();
                // Sets file_utlf as a side effect; the summary table later links the matching
                // division/<dir>/iams.pdf path.
                utlf.save(file_utlf = new File(mgr.outDir, "division/" + dir + "/" + "iams.utlf"));
                // The summary maker is started only after a successful save, so a UTLF or IO
                // failure below means no maker runs for this organization.
                mgr.startWorker((new EvalSheetProcessor.EvalSheetSummaryMaker(this))::make, mgr, s_organizations.size());
            } catch (UTLFException | IOException ex) {
                // Failures are only printed, so the run continues with the other organizations.
                System.err.println("IAMS.Organization.synthesizeReport: "+ex);
            }
        }
    }
    /**
     * Shared ordered set of all organizations, filled by parseOrganizationList and iterated by
     * createSummaryTable.
     */
    static TreeSet<Organization> s_organizations = new TreeSet<>();
    /**
     * Numbers the rows 1, 2, 3 and so on across all sheets; when FOLDER is not valid text, the
     * organization name is used as its folder.
     */
    static ArrayList<Organization> parseOrganizationList(EvalSheetProcessor.Mgr mgr,USS organizations) {
        ArrayList<Organization> list = new ArrayList<>();
        int no = 0;
        for (USS.USheet sheet : organizations.getSheetList()) {
            for (USS.URow row : sheet.getRows()) {
                String  name = "";
                String  division = "";
                String  dir = "";
                String  charger = "";
                UObject uo;
                uo = row.getValue(sheet,"組織名");
                if (uo != null)
                    name = uo.getText();
                uo = row.getValue(sheet,"担当名称");
                if (uo != null)
                    division = uo.getText();
                uo = row.getValue(sheet,"FOLDER");
                if (uo != null)
                    dir = uo.getText();
                uo = row.getValue(sheet,"管理者");
                if (uo != null)
                    charger = uo.getText();
                if (!TextUtility.textIsValid(dir))
                    dir = name;
                Organization p = new Organization(++no,name,division,dir);
                list.add(p);
            }
        }
        // Because the ordering starts with id, a second call would restart ids at 1, and the
        // TreeSet drops any organization that compares equal to one already held.
        s_organizations.addAll(list);
        return list;
    }

    /**
     * Emits 14 columns: per organization, a header row with its totals, then one row per member.
     * Both row kinds hold 4 label cells, 9 cells from createSummaryCells and 1 PDF cell.
     */
    static EdbDoc.Container createSummaryTable(EvalSheetProcessor.Mgr mgr) {
        EdbDoc.Container head = EdbDoc.createTableHead();
        EdbDoc.Container tr;
        tr = EdbDoc.createTableRow();
        for (String s : new String[] {"領域","分野","氏名","肩書","教員ポイント\n(ΣC)","研究成果","研究成果\n/ΣC","外部資金⑥","外部資金⑥\n/ΣC","外部資金⑦","外部資金⑦\n/ΣC","外部資金⑥+⑦","外部資金⑥+⑦\n/ΣC","PDF"}) {
            tr.add(EdbDoc.createCell().addText(s));
        }
        head.add(tr);

        EdbDoc.Container body = EdbDoc.createTableBody();
        for (Organization org : s_organizations) {
            double op;
            EdbDoc.Container tr1  = EdbDoc.createTableRow();
            tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(org.name1));
            tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(org.name2));
            tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header));
            tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header));
            // tr1 is added to body before the member loop so that it comes first; its total cells
            // are appended after the loop.
            op = org.iams_point;
            body.add(tr1);
            for (Researcher r : org.s_researchers) {
                tr = EdbDoc.createTableRow();
                tr.add(EdbDoc.createCell().addText(org.name1));
                tr.add(EdbDoc.createCell().addText(org.name2));
                tr.add(EdbDoc.createCell().addText(r.name));
                tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).addText(r.title));
                double rp = r.title2point.point;
                tr.add(createSummaryCells(r.summary, rp,EdbDoc.createCell()));
                if (r.summary != null)
                    tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Center).add(new EdbDoc.Text("PDF").linkTo(new File(r.dir+"/iams.pdf").toString(),HTML.Attr.Target_blank)));
                else
                    tr.add(EdbDoc.createCell());
                body.add(tr);
            }
            tr1.add(createSummaryCells(org.summary, op,EdbDoc.createCell(EdbDoc.CellType.Header)));
            if (org.summary != null)
                tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header,EdbDoc.TextAlign.Center).add(new EdbDoc.Text("PDF").linkTo(new File("division/"+org.dir+"/iams.pdf").toString(),HTML.Attr.Target_blank)));
            else
                tr1.add(EdbDoc.createCell(EdbDoc.CellType.Header));
        }
        return EdbDoc.createTable("先端酵素学研究所", EdbDoc.TextSize.p80, new HTML.Style("line-height","100%"), HTML.Style.Display_inline)
                .add(head,body);
    }
    /**
     * Adds the weight cell and then, from the summary, the value and value/point for 研究成果, ⑥, ⑦
     * and ⑥+⑦, nine cells in all. Example: point 0.8 with 研究成果 4.0 gives a ratio of 5.0; a point
     * of 0 from an unlisted title makes the ratios infinite or NaN under double division.
     */
    private static EdbDoc.Container createSummaryCells(ESCommon.Summary summary, double point, EdbDoc.Container template_cell) {
        EdbDoc.Container container = new EdbDoc.Container();
        // The template is duplicated for each cell, so header rows keep header cells and the
        // template itself stays unchanged.
        container.add(template_cell.duplicate().add(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(point, TextUtility.textFromReal3g(1, point))));
        if (summary != null) {
            double v2 = summary.getCategory(1).getSection(Idx_Research_Paper).getValue();
            container.add(template_cell.duplicate().add(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(v2, TextUtility.textFromReal3g(2, v2))));
            container.add(template_cell.duplicate().add(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(v2 / point, TextUtility.textFromReal3g(2, v2 / point))));
            double v6 = summary.getCategory(1).getSection(Idx_Research_Budget1).getValue();
            container.add(template_cell.duplicate().add(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(v6, TextUtility.textFromReal3g(2, v6))));
            container.add(template_cell.duplicate().add(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(v6 / point, TextUtility.textFromReal3g(2, v6 / point))));
            double v7 = summary.getCategory(1).getSection(Idx_Research_Budget2).getValue();
            container.add(template_cell.duplicate().add(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(v7, TextUtility.textFromReal3g(2, v7))));
            container.add(template_cell.duplicate().add(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(v7 / point, TextUtility.textFromReal3g(2, v7 / point))));
            double v67 = v6 + v7;
            container.add(template_cell.duplicate().add(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(v67, TextUtility.textFromReal3g(2, v67))));
            container.add(template_cell.duplicate().add(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(v67 / point, TextUtility.textFromReal3g(2, v67 / point))));
        }
        else {
            // Eight blank cells stand in for the summary values so that the row still has 14
            // columns when no summary exists.
            for (int i = 0; i < 8; ++i)
                container.add(template_cell.duplicate());
        }
        return container;
    }

    /**
     * Builds the definition list that explains each table column, in table order, with its notes
     * shown in colored text.
     */
    static EdbDoc.Container createSummaryDescription(EvalSheetProcessor.Mgr mgr) {
        EdbDoc.Container dl = EdbDoc.createListing(EdbDoc.ListingType.Definition,EdbDoc.TextSize.p90);
        dl.add(EdbDoc.createDefinitionTerm("教員ポイント(ΣC)"));
        dl.add(EdbDoc.createDefinitionDescription("肩書に対応する教員ポイント．組織においてはその集計値．"));
        dl.add(EdbDoc.createDefinitionTerm("研究成果"));
        dl.add(EdbDoc.createDefinitionDescription("教員業績指標「(2)研究 ②論文・作品」のポイント．").add(new EdbDoc.Text("（ただし，SNIP(0.7以上)国際言語論文以外についてはポイント値を0として計算している．）組織においては論文等の重複排除後の集計値．（重複排除後の重要度は個々の登録の最大ポイントとなるように計算している）").fgc("#ff0000")));
        dl.add(EdbDoc.createDefinitionTerm("研究成果/ΣC"));
        dl.add(EdbDoc.createDefinitionDescription("研究成果を教員ポイント（ΣC）で除した値．"));
        dl.add(EdbDoc.createDefinitionTerm("外部資金⑥"));
        dl.add(EdbDoc.createDefinitionDescription("教員業績指標「(2)研究 ⑥科学研究費補助金，及びそれに準じるもの」のポイント．").add(new EdbDoc.Text("組織のポイント値は，研究費の合計値を集計後に1200×log10(1+研究費/1000)の式を適用しているため，各教員のポイントの単純な合計にならないことに注意．").fgc("#ff0000")));
        dl.add(EdbDoc.createDefinitionTerm("外部資金⑥/ΣC"));
        dl.add(EdbDoc.createDefinitionDescription("外部資金⑥を教員ポイント（ΣC）で除した値．"));
        dl.add(EdbDoc.createDefinitionTerm("外部資金⑦").add(new EdbDoc.Text("（参考）").fgc("#0000ff")));
        dl.add(EdbDoc.createDefinitionDescription("教員業績指標「(2)研究 ⑦学内外共同研究，寄附金（助成金は除く），治験等」のポイント．").add(new EdbDoc.Text("組織のポイント値は，研究費の合計値を集計後に200×log10(1+研究費/100)の式を適用しているため，各教員のポイントの単純な合計にならないことに注意．").fgc("#ff0000")
                ,new EdbDoc.Text("（外部資金⑥とは異なり，主研究分担者のウェイトが1.0であるため，複数人の研究者が関与する場合，ポイントを重複計算している可能性あり）").fgc("#00ff00")));
        dl.add(EdbDoc.createDefinitionTerm("外部資金⑦/ΣC").add(new EdbDoc.Text("（参考）").fgc("#0000ff")));
        dl.add(EdbDoc.createDefinitionDescription("外部資金⑦を教員ポイント（ΣC）で除した値．"));
        dl.add(EdbDoc.createDefinitionTerm("外部資金⑥+⑦").add(new EdbDoc.Text("（参考）").fgc("#0000ff")));
        dl.add(EdbDoc.createDefinitionDescription("外部資金⑥と外部資金⑦の合計値"));
        dl.add(EdbDoc.createDefinitionTerm("外部資金⑥+⑦/ΣC").add(new EdbDoc.Text("（参考）").fgc("#0000ff")));
        dl.add(EdbDoc.createDefinitionDescription("外部資金⑥+⑦を教員ポイント（ΣC）で除した値．"));
        dl.add(EdbDoc.createDefinitionTerm("PDF"));
        dl.add(EdbDoc.createDefinitionDescription("個票PDFへのリンク．"));
        return dl;
    }
}
