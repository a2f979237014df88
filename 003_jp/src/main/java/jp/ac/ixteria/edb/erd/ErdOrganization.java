package jp.ac.ixteria.edb.erd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.tuple.EdbTitle;

/**
 * Builds the pages for one organization and gathers staff, regular teachers and new professors
 * from its sub-organizations into its own maps.
 */
public class ErdOrganization implements ErdTable.DataProvider {

    /**
     * ホームページ
     */
    public List<ErdPage> myPages = new ArrayList<>();

    /**
     * このホームページのもとになったTuple
     */
    EdbOrganization organization;

    /**
     * 組織のホームページ
     */
    public ErdPage myPage;

    /**
     * 組織のインデックス
     */
    boolean makeIndices = false;

    /**
     * 新任教授
     */
    ErdPage newProfessorsPage;

    /**
     * 教員索引
     */
    ErdPage personIndexPage;

    ErdPage personIndex2Page;

    /**
     * 研究分野索引
     */
    ErdPage fieldIndexPage;

    /**
     * キーワード索引
     */
    ErdPage keywordIndexPage;

    /**
     * 専任教員一覧
     */
    ErdPage teacherIndexPage;
    Set<EdbEID> s_teachers;

    /**
     * データセット
     */
    ErdPage datasetPage;

    /**
     * 組織の名称
     */
    String name_ja, name_en, name_en_idx, name_pr, order_ja, order_en;

    /**
     * 配下の組織のリスト
     */
    Map<EdbEID, ErdOrganization> hm_children_info;

    /**
     * 所属職員リスト
     */
    Map<EdbEID, ErdOrgPerson> hm_person_info;

    /**
     * 専任教員一覧に載る教員のリスト
     */
    Map<EdbEID, ErdPerson> hm_regular_teacher_info;

    /**
     * 新任教員のリスト
     */
    Map<EdbEID, ErdPerson> hm_new_professors_info;

    /**
     * 所属職員の一部にemeritiが含まれる時はtrue
     */
    boolean personage;

    /**
     * 研究クラスタのときtrue
     */
    boolean isResearchCluster;

    /**
     * 新任教員一覧対象のとき、trueにする
     */
    boolean makeNewProfessorsPage;

    /**
     * 職と期間のペア
     */
    class TitlePeriod {

        EdbEID title;
        EdbDate2 period;

        TitlePeriod(EdbEID t, EdbDate2 p) {
            title = t;
            period = p;
        }

        /**
         * The title tuple is fetched from the EDB on every call, not kept.
         */
        EdbTitle getTitle() {
            return ErdCommon.erdMgr.getEDB().getTuple(EdbTitle.class, title);
        }

        /**
         * Both isTeacher and isRegularTeacher must hold. The full-time check below likewise needs
         * isTeacher as well as isFullTime.
         */
        boolean isRegularTeacher() {
            EdbTitle tuple = getTitle();
            return tuple.isTeacher() && tuple.isRegularTeacher();
        }

        boolean isFullTimeTeacher() {
            EdbTitle tuple = getTitle();
            return tuple.isTeacher() && tuple.isFullTime();
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal pairs hash alike and the set keeps only
            // one of them.
            return title.hashCode() + period.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TitlePeriod && equals((TitlePeriod) o);
        }

        boolean equals(TitlePeriod tp) {
            return title.equals(tp.title) && period.equals(tp.period);
        }
    }

    /**
     * 組織の構成員とその職・期間
     */
    class ErdOrgPerson implements EdbEIDHolder {

        ErdPerson erdPerson;
        Set<TitlePeriod> s_title_period = Collections.synchronizedSet(new HashSet<>());

        ErdOrgPerson(ErdPerson p, EdbEID title, EdbDate2 period) {
            erdPerson = p;
            addTitlePeriod(title, period);
        }

        @Override
        public EdbEID eid() {
            if (erdPerson != null) {
                return erdPerson.person.eid();
            } else {
                return EdbEID.NULL;
            }
        }

        void addTitlePeriod(EdbEID t, EdbDate2 p) {
            // An invalid title or a null period is ignored, which lets callers create an entry
            // that has no title yet.
            if (!t.isValid() || p == null) {
                return;
            }
            TitlePeriod tp = new TitlePeriod(t, p);
            if (!s_title_period.contains(tp)) {
                s_title_period.add(tp);
            }
        }

        void addTitlePeriod(TitlePeriod tp) {
            addTitlePeriod(tp.title, tp.period);
        }

        void mergeTitlePeriod(ErdOrgPerson op) {
            // Copying the synchronized set into a list takes the snapshot under the set's lock, so
            // concurrent adds cannot disturb this loop. Iterating the set directly would need a
            // manual synchronized block.
            for (TitlePeriod tp : new ArrayList<>(op.s_title_period)) {
                addTitlePeriod(tp);
            }
        }

        boolean isFullTimeTeacher() {
            for (TitlePeriod tp : new ArrayList<>(s_title_period)) {
                if (tp.isFullTimeTeacher()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Only pairs whose period contains erd_presentDate count. A regular teacher title wins
         * first, then a full-time teacher title, then any current title. The result is EdbEID.NULL
         * when nothing is current. Within one tier the pick follows hash set order, so it is not
         * fixed.
         */
        EdbEID getPresentTitle() {
            List<TitlePeriod> l_tp = new ArrayList<>(s_title_period)
                    .stream()
                    .filter(tp -> tp.period.isInner(ErdCommon.erd_presentDate))
                    .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
            for (TitlePeriod tp : l_tp) {
                if (tp.isRegularTeacher()) {
                    return tp.title;
                }
            }
            for (TitlePeriod tp : l_tp) {
                if (tp.isFullTimeTeacher()) {
                    return tp.title;
                }
            }
            Iterator<TitlePeriod> iterator = l_tp.iterator();
            if (iterator.hasNext()) {
                TitlePeriod tp = iterator.next();
                return tp.title;
            }
            return EdbEID.NULL;
        }

    }

    /**
     * opをhm_person_infoにマージする
     */
    private void mergePersonInfo(ErdOrgPerson op) {
        ErdOrgPerson op0 = hm_person_info.get(op.eid());
        if (op0 == null) {
            // The placeholder gets a NULL title and a null period, which addTitlePeriod ignores,
            // so it starts with an empty set and holds only what mergeTitlePeriod copies in. It is
            // keyed by the person's EID, or by EdbEID.NULL when erdPerson is null.
            op0 = new ErdOrgPerson(op.erdPerson, EdbEID.NULL, null);
            hm_person_info.put(op0.eid(), op0);
        }
        op0.mergeTitlePeriod(op);
    }

    /**
     * 組織の長のEIDのセット
     */
    HashSet<EdbEID> s_chief_eids = new HashSet<>();

    /**
     * 組織総合ページテンプレート
     */
    static ErdPage organization_pages_template = ErdPage.createTemplate(
            "index-ja.html",
            "index-en.html",
            "index-ja.tex",
            "index-en.tex",
            "所属別教職員", "List of person classified by affiliation", true, 2, null
    );

    /**
     * EdbOrganizationから生成
     */
    ErdOrganization(EdbOrganization t) {
        organization = t;
        isResearchCluster = organization.isResearchCluster();
        hm_children_info = new HashMap<>();
        hm_person_info = new HashMap<>();
        hm_regular_teacher_info = new HashMap<>();
        // Chief EIDs are read once, from the "@.chief" data, when the object is built.
        for (EdbDatum p : organization.iterable("@.chief")) {
            s_chief_eids.add(p.eid());
        }
        if (ErdCommon.erd_new_professors) {
            // Research clusters and the professors-emeritus organization never get a
            // new-professors page. When erd_new_professors is off, hm_new_professors_info stays
            // null and makeNewProfessorsPage stays false.
            makeNewProfessorsPage = !isResearchCluster && !ErdCommon.erdMgr.getProfessorsEmeritiOrganization().equals(organization.eid());
            hm_new_professors_info = new HashMap<>();
        }
        myPage = new ErdPage(ErdCommon.erdMgr.getEDB(), organization_pages_template, t);
    }

    /**
     * 下位組織のページの準備
     */
    private boolean preparePageSubChild(ErdPage page, int layer, int layer2, boolean japanese) {
        int num = 0;
        List<EdbEID> children = new ArrayList<>();
        Set<EdbEID> present_children = new HashSet<>();
        if (layer == 0 && ErdCommon.erdMgr.getProfessorsEmeritiOrganization().isValid() && !ErdCommon.erdMgr.isOmitted(ErdCommon.erdMgr.getProfessorsEmeritiOrganization())) {
            //名誉教授
            children.add(ErdCommon.erdMgr.getProfessorsEmeritiOrganization());
        }
        for (EdbDatum d : organization.members()) {
            if (d.eidIsValid() && ErdCommon.erdMgr.tobeListing(d)) {
                EdbOrganization child = ErdCommon.erdMgr.getEDB().getOrganization(d);
                if (child != null && !ErdCommon.erdMgr.isOmitted(child)) {
                    children.add(child.eid());
                    if (d.atPresent()) {
                        present_children.add(d.eid());
                    }
                }
            }
        }
        if (children.size() > 0) {
            //第1階層は指定の掲載順を先頭にする
            if (layer == 0) {
                // Children named in the configured layer-1 order come first, in that order. Other
                // children follow in member order, skipping duplicates and omitted ones.
                // Configured entries that are not members here stay in the list and are filtered
                // by the checks in the loops below.
                List<EdbEID> children1 = new ArrayList<>(ErdCommon.erdMgr.getLayer1ListingOrder());
                for (EdbEID eid : children) {
                    if (!children1.contains(eid) && !ErdCommon.erdMgr.isOmitted(eid)) {
                        children1.add(eid);
                    }
                }
                children = children1;
            }
            //マルチタスクで整理する
            if (layer == 0) {
                // At layer 0 every child page is first built on up to 32 worker threads. The loop
                // below then calls createPage again, serially, for the same children with the same
                // arguments, and merges the results.
                TaskWorkers taskWorkers = new TaskWorkers(32);
                for (EdbEID eid : children) {
                    EdbOrganization child = ErdCommon.erdMgr.getEDB().getOrganization(eid);
                    // && binds tighter than ||. A child is skipped when it is missing, when it is
                    // omitted, or when it has a valid mapping outside the special edition. In the
                    // special edition, mapped organizations are kept.
                    if (child == null || ErdCommon.erdMgr.isOmitted(child) || !ErdCommon.erd_specialEdition && child.maptoIsValid()) {
                        continue;
                    }
                    boolean profemeriti = ErdCommon.erdMgr.getProfessorsEmeritiOrganization().isValid() && ErdCommon.erdMgr.getProfessorsEmeritiOrganization().equals(eid);
                    // An omitted attribute hides the child, except for the professors-emeritus
                    // organization, which is always kept here.
                    if (ErdCommon.erdMgr.isOmitted(child.getAttribute()) && !profemeriti) {
                        continue;
                    }
                    // Workers only read present_children and layer, and both are complete before
                    // any worker starts.
                    taskWorkers.startWorker(
                            ch -> createPage(ch, layer + 1, japanese, present_children.contains(ch.eid()), profemeriti),
                            child
                    );
                }
                // This blocks until all started workers finish, so the serial merge loop never
                // overlaps the parallel pass.
                taskWorkers.waitForWorkers();
            }
            //構成員を整理
            for (EdbEID e : children) {
                EdbOrganization child = ErdCommon.erdMgr.getEDB().getOrganization(e);
                if (child == null || ErdCommon.erdMgr.isOmitted(child) || !ErdCommon.erd_specialEdition && child.maptoIsValid()) {
                    continue;
                }
                boolean profemeriti = ErdCommon.erdMgr.getProfessorsEmeritiOrganization().isValid() && ErdCommon.erdMgr.getProfessorsEmeritiOrganization().equals(e);
                if (ErdCommon.erdMgr.isOmitted(child.getAttribute()) && !profemeriti) {
                    continue;
                }
                ErdOrganization opage = createPage(child, layer + 1, japanese, present_children.contains(child.eid()), profemeriti);
                // The child's title periods are unioned into this organization's entries, so a
                // person found under several children appears once with all periods.
                for (ErdOrgPerson op : opage.hm_person_info.values()) {
                    mergePersonInfo(op);
                }
                // Entries are keyed by person EID. A person listed under several children keeps
                // the entry from the last child processed.
                for (ErdPerson ppage : opage.hm_regular_teacher_info.values()) {
                    hm_regular_teacher_info.put(ppage.person.eid(), ppage);
                }
                // The professors-emeritus organization never contributes to the new-professors
                // list. This guard also keeps null maps from being read, because the maps exist
                // only when erd_new_professors is set.
                if (makeNewProfessorsPage && !profemeriti) {
                    for (ErdPerson ppage : opage.hm_new_professors_info.values()) {
                        hm_new_professors_info.put(ppage.person.eid(), ppage);
                    }
                }
                hm_children_info.put(opage.organization.eid(), opage);
            }
        }
        return true;
    }

    /**
     * 下位組織一覧の出力
     */
    private boolean makePageSubChild(ErdPage page, int layer, int layer2, boolean japanese) {
        EdbPrint ep_html = page.getHTML(japanese);
        EdbPrint ep_tex = page.getLaTeX(japanese);
        int num = 0;
        List<EdbEID> children = new ArrayList<>();
        Set<EdbEID> present_children = new HashSet<>();
        if (layer == 0 && ErdCommon.erdMgr.getProfessorsEmeritiOrganization().isValid() && !ErdCommon.erdMgr.isOmitted(ErdCommon.erdMgr.getProfessorsEmeritiOrganization())) {
            //名誉教授
            children.add(ErdCommon.erdMgr.getProfessorsEmeritiOrganization());
        }
        for (EdbDatum d : organization.members()) {
            int number_of_persons = 0;
            if (d.eidIsValid() && ErdCommon.erdMgr.tobeListing(d)) {
                EdbOrganization child = ErdCommon.erdMgr.getEDB().getOrganization(d);
                if (child != null && !ErdCommon.erdMgr.isOmitted(child)) {
                    children.add(child.eid());
                    if (d.atPresent()) {
                        present_children.add(d.eid());
                    }
                }
            }
        }
        if (children.size() > 0) {
            //第1階層は指定の掲載順を先頭にする
            if (layer == 0) {
                List<EdbEID> children1 = new ArrayList<>(ErdCommon.erdMgr.getLayer1ListingOrder());
                for (EdbEID eid : children) {
                    if (!children1.contains(eid) && !ErdCommon.erdMgr.isOmitted(eid)) {
                        children1.add(eid);
                    }
                }
                children = children1;
            }
            //都度整理
            for (EdbEID e : children) {
                int number_of_persons = 0;
                EdbOrganization child = ErdCommon.erdMgr.getEDB().getOrganization(e);
                if (child == null || ErdCommon.erdMgr.isOmitted(child) || !ErdCommon.erd_specialEdition && child.maptoIsValid()) {
                    continue;
                }
                boolean profemeriti = ErdCommon.erdMgr.getProfessorsEmeritiOrganization().isValid() && ErdCommon.erdMgr.getProfessorsEmeritiOrganization().equals(e);
                if (ErdCommon.erdMgr.isOmitted(child.getAttribute()) && !profemeriti) {
                    continue;
                }
                ErdOrganization opage = createPage(child, layer + 1, japanese, present_children.contains(child.eid()), profemeriti);
                for (ErdOrgPerson op : opage.hm_person_info.values()) {
                    mergePersonInfo(op);
                }
                for (ErdPerson ppage : opage.hm_regular_teacher_info.values()) {
                    hm_regular_teacher_info.put(ppage.person.eid(), ppage);
                }
                if (makeNewProfessorsPage && !profemeriti) {
                    for (ErdPerson ppage : opage.hm_new_professors_info.values()) {
                        hm_new_professors_info.put(ppage.person.eid(), ppage);
                    }
                }
                // The count is read from the child's hm_person_info after its page is created. A
                // child with no persons is still recorded in hm_children_info but gets no heading
                // or body.
                number_of_persons = opage.hm_person_info.size();
                hm_children_info.put(opage.organization.eid(), opage);
                if (number_of_persons == 0) {
                    continue;
                }
                //ページ記述開始
                if (layer == 0 && layer2 == 0) {
                    //大表題
                    ep_html.print(new EdbDoc.Container(
                            EdbDoc.CT.Division,
                            HTML.Attr.Class_contents,
                            EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p120)
                            .fgc("white")
                            .bgc("#003399")
                            .add(
                                    new EdbDoc.Text(opage.myPage.getTitle(japanese)).add(EdbDoc.TextSize.p150),
                                    HTML.RawText.NBSpace,
                                    HTML.RawText.NBSpace,
                                    HTML.RawText.NBSpace,
                                    HTML.RawText.NBSpace,
                                    new EdbDoc.Text("( " + number_of_persons + " " + ErdCommon.BILINGUAL(japanese, "名", (number_of_persons == 1 ? "person" : "persons")) + " )")
                            )
                            .linkTo("../../" + opage.myPage.getPathHTML(japanese))
                            .enclosedBy(EdbDoc.CT.Division, ErdCommon.HTML_class_smallScreen)
                    );
                    ep_html.puts("<div class=\"widescreen\">\n");
                }
                //見出し用の構造
                EdbDoc.Container heading_contents = new EdbDoc.Container(
                        new EdbDoc.Text(opage.myPage.getTitle(japanese)).linkTo("../../" + opage.myPage.getPathHTML(japanese)),
                        HTML.RawText.NBSpace,
                        HTML.RawText.NBSpace,
                        HTML.RawText.NBSpace,
                        HTML.RawText.NBSpace,
                        new EdbDoc.Text("( " + number_of_persons + " " + ErdCommon.BILINGUAL(japanese, "名", (number_of_persons == 1 ? "person" : "persons")) + " )").add(EdbDoc.TextSize.p80)
                );
                //見出し
                switch (layer2) {
                    case 0:
                        ep_html.print(
                                EdbDoc.createHeading(2).add(
                                        EdbDoc.createTable(HTML.Style.Border_none, HTML.Attr.Width_p100, ErdCommon.HTML_class_noBorder).add(
                                                EdbDoc.createTableRow(EdbDoc.TextAlign.Left).add(
                                                        EdbDoc.createCell(heading_contents, HTML.Attr.Width_p100, EdbDoc.TextSize.p120),
                                                        EdbDoc.createCell(HTML.createJavaScript("edb_ref_by_eid(" + opage.organization.eid() + ",'button2');"), ErdCommon.HTML_class_wideScreen)
                                                )
                                        )
                                )
                        );
                        ep_html.puts("<div class=\"contents\">\n");
                        break;
                    case 1:
                        ep_html.print(
                                EdbDoc.createHeading(3).add(
                                        EdbDoc.createTable(HTML.Style.Border_none, HTML.Attr.Width_p100, ErdCommon.HTML_class_noBorder).add(
                                                EdbDoc.createTableRow(EdbDoc.TextAlign.Left).add(
                                                        EdbDoc.createCell(heading_contents, HTML.Attr.Width_p100)
                                                                .add(
                                                                        HTML.createInput_button(
                                                                                new EdbDoc.Text("▶"),
                                                                                HTML.Attr.v_onclick("blockonoff(this, '" + opage.organization.eid() + "');"),
                                                                                HTML.Attr.v_title(
                                                                                        new EdbDoc.Text(
                                                                                                ErdCommon.BILINGUAL(
                                                                                                        japanese,
                                                                                                        "所属教員(下位組織)の一覧を展開/収縮",
                                                                                                        "Expand / collapse the list of faculties"
                                                                                                )
                                                                                        )),
                                                                                EdbDoc.TextSize.p90
                                                                        )
                                                                ),
                                                        EdbDoc.createCell(HTML.createJavaScript("edb_ref_by_eid(" + opage.organization.eid() + ",'button2');"), ErdCommon.HTML_class_wideScreen)
                                                )
                                        )
                                )
                        );
                        // The div id is the organization EID, the same value the toggle button
                        // passes to blockonoff. The block starts hidden.
                        ep_html.puts("<div class=\"contents\" id=\"" + opage.organization.eid() + "\" style=\"display:none;\">\n");
                        break;
                    case 2:
                        ep_html.print(
                                EdbDoc.createHeading(4).add(
                                        heading_contents
                                )
                        );
                        ep_html.puts("<div class=\"contents\" style=\"border-width:0px\">\n");
                        ep_html.puts("<dl>\n");
                        break;
                    default:
                        ep_html.print(
                                EdbDoc.createDefinitionTerm().add(
                                        heading_contents
                                )
                        );
                        ep_html.puts("<dd><dl>\n");
                        break;
                }
                if (layer2 == 0) {
                    // LaTeX output marks organizations only at the top heading level.
                    ep_tex.puts("\\ORGANIZATION{" + opage.organization.eid() + "}%\n");
                }
                //第1階層では下位組織のページへのリンクを出力
                //それ以外では下位組織を再帰的に出力
                if (layer == 0) {
                    EdbDoc.Container con = new EdbDoc.Container();
                    for (ErdPage p : opage.myPages) {
                        con.add(
                                HTML.RawText.NBSpace,
                                HTML.RawText.NBSpace,
                                HTML.RawText.NBSpace,
                                HTML.RawText.NBSpace,
                                ErdCommon.text_MathRightAngleBracket,
                                HTML.RawText.NBSpace
                        );
                        if (p.isEnabled()) {
                            con.add(
                                    new EdbDoc.Text(p.getSubTitle(japanese))
                                            .linkTo("../../" + p.getPathHTML(japanese))
                            );
                        } else {
                            con.add(
                                    EdbDoc.createBlock(new EdbDoc.Text(p.getSubTitle(japanese)))
                                            .fgc("#c0c0c0")
                            );
                        }
                    }
                    ep_html.print(con);
                } else {
                    opage.makePageSub(page, layer, layer2 + 1, japanese);
                }
                //テキスト終端
                switch (layer2) {
                    case 0:
                        ep_html.puts("</div>\n");
                        break;
                    case 1:
                        ep_html.puts("</div>\n");
                        break;
                    case 2:
                        ep_html.puts("</dl></div>\n");
                        break;
                    default:
                        ep_html.puts("</dl></dd>\n");
                }
                if (layer == 0 && layer2 == 0) {
                    ep_html.puts("</div>\n");
                }
                num++;
            }
        }
        return true;
    }

    /**
     * 個人ページの生成
     */
    public static void createPersonPage(EdbEID oeid, int layer, boolean personage) {
        EdbOrganization organization = ErdCommon.erdMgr.getEDB().getOrganization(oeid);
        if (organization == null) {
            return;
        }
        //階層10を超える場合は処理しない
        if (layer > 10) {
            return;
        }
        // Progress marks are printed only for the top two layers. The closing newline is printed
        // only by the top-level call.
        if (layer < 2) {
            System.out.print(">");
            System.out.flush();
        }
        //名誉教授
        if (layer == 0) {
            // At layer 0 the professors-emeritus organization is handled first, with personage
            // forced to true.
            EdbEID eid = ErdCommon.erdMgr.getProfessorsEmeritiOrganization();
            if (eid != null) {
                EdbOrganization child = ErdCommon.erdMgr.getEDB().getOrganization(eid);
                if (child != null && (ErdCommon.erd_specialEdition || !child.maptoIsValid()) && !ErdCommon.erdMgr.isOmitted(child.getAttribute())) {
                    createPersonPage(child.eid(), layer + 1, true);
                }
            }
        }
        for (EdbDatum member : organization.members()) {
            if (!member.eidIsValid() || !ErdCommon.erdMgr.tobeListing(member)) {
                continue;
            }
            EdbEID eid = member.eid();
            if (ErdCommon.erdMgr.isOmitted(eid)) {
                continue;
            }
            // A member that resolves to an organization is descended into. Otherwise the member is
            // tried as a person.
            EdbOrganization child = ErdCommon.erdMgr.getEDB().getOrganization(eid);
            if (child != null) {
                if (ErdCommon.erd_specialEdition == false && child.maptoIsValid()) {
                    continue;
                }
                if (ErdCommon.erdMgr.isOmitted(child.getAttribute())) {
                    continue;
                }
                // Once personage is true, it stays true for the whole subtree. A research cluster
                // turns it on for its members.
                createPersonPage(child.eid(), layer + 1, personage || child.isResearchCluster());
            } else {
                EdbPerson person = ErdCommon.erdMgr.getEDB().getPerson(eid);
                if (person != null) {
                    DoListingPerson info = new DoListingPerson(organization, member);
                    // Persons rejected by DoListingPerson.check get no page.
                    if (!info.check(null)) {
                        continue;
                    }
                    ErdPerson pp = ErdPerson.createPage(info.person, info.ap, personage);
                    // The emeritus date is copied only under personage, and only when check
                    // produced one.
                    if (personage) {
                        if (info.professorEmeritusDate != null) {
                            pp.professorEmeritusDate = info.professorEmeritusDate;
                        }
                    }
                    // Adds this organization and each ancestor to ca_scope. The walk stops when a
                    // parent is invalid or does not resolve.
                    for (EdbOrganization o = organization; o != null;) {
                        pp.ca_scope.add(o);
                        EdbEID parent = o.getParent();
                        if (parent.isValid()) {
                            o = ErdCommon.erdMgr.getEDB().getOrganization(parent);
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        //進捗表示の改行
        if (layer < 1) {
            System.out.println();
        }
    }

}
