/*
 * Builds the bilingual HTML and LaTeX pages for one organization and, recursively, for its listed
 * sub-organizations, together with its index pages, an XML summary, spreadsheets and a statistics
 * dataset page. createPage keeps one instance per EID in the shared
 * ErdCommon.hm_erd_organization_page map, and makePage runs once per instance in two passes. The
 * prepare pass walks members and children to fill hm_person_info, hm_regular_teacher_info and
 * hm_new_professors_info without printing. The make pass repeats the same walk and writes the
 * pages. Child maps are merged upward, so a parent's indices cover everyone listed beneath it, and
 * side outputs run afterwards on AdditionalInformationMaker workers that read those filled maps.
 */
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
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbTC;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Comparator;
import java.util.TreeMap;
import jp.ac.ixteria.db.common.IOUtility;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.media.EdbDocUSS;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import org.w3c.dom.DOMImplementation;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.logistics.PA;
import jp.ac.ixteria.db.utlf.UTLFId;
import java.util.LinkedHashMap;
import jp.ac.ixteria.db.logistics.scopus.ASJCSubject;
import jp.ac.ixteria.edb.erd.ErdPage.BlockExpander;
import java.util.TreeSet;

/**
 * Implements ErdTable.DataProvider, so aggregated table rows can name this organization as their
 * provider and get their leading cells from createTablePrefix.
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

    /**
     * Name index page without portraits; personIndexPage is the variant with portraits. Both are
     * created in makePage.
     */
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
    /**
     * Person set taken from CoreFaculties for this organization, with core faculties preferred
     * over research supervisors. It is null when neither map has an entry, and teacherIndexPage
     * then stays null.
     */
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

        /**
         * Title EID of one appointment. In research clusters the listing code passes EdbEID.NULL
         * here.
         */
        EdbEID title;
        EdbDate2 period;

        /**
         * Pairs are created only through addTitlePeriod, which filters out invalid titles and null
         * periods before constructing one.
         */
        TitlePeriod(EdbEID t, EdbDate2 p) {
            title = t;
            period = p;
        }

        /**
         * Looks the title tuple up on every call. The two teacher tests below use the result
         * directly, so the title EID must resolve to a tuple.
         */
        EdbTitle getTitle() {
            return ErdCommon.erdMgr.getEDB().getTuple(EdbTitle.class, title);
        }

        /**
         * True only when the title is a teacher title and is also flagged as regular.
         */
        boolean isRegularTeacher() {
            EdbTitle tuple = getTitle();
            return tuple.isTeacher() && tuple.isRegularTeacher();
        }

        /**
         * True only when the title is a teacher title and is also flagged full-time.
         */
        boolean isFullTimeTeacher() {
            EdbTitle tuple = getTitle();
            return tuple.isTeacher() && tuple.isFullTime();
        }

        @Override
        public int hashCode() {
            // Consistent with equals, since both combine title and period. The same title over the
            // same period is therefore stored only once in a set.
            return title.hashCode() + period.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            // Delegates to the typed overload. Any object that is not a TitlePeriod, including
            // null, compares unequal.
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

        /**
         * Person page shared with ErdPerson. The same ErdPerson object can sit in the maps of
         * several organizations at once.
         */
        ErdPerson erdPerson;
        /**
         * A synchronized set of appointments. Every reader below copies it into a list before
         * iterating.
         */
        Set<TitlePeriod> s_title_period = Collections.synchronizedSet(new HashSet<>());

        /**
         * Constructing with an invalid title or a null period adds no pair. mergePersonInfo relies
         * on this to create an empty holder.
         */
        ErdOrgPerson(ErdPerson p, EdbEID title, EdbDate2 period) {
            erdPerson = p;
            addTitlePeriod(title, period);
        }

        @Override
        public EdbEID eid() {
            // Returns EdbEID.NULL when there is no person page. All such holders would share one
            // map key.
            if (erdPerson != null) {
                return erdPerson.person.eid();
            } else {
                return EdbEID.NULL;
            }
        }

        /**
         * Ignores pairs with an invalid title or a null period. Equal pairs, meaning the same
         * title and period, are stored once.
         */
        void addTitlePeriod(EdbEID t, EdbDate2 p) {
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

        /**
         * Copies op's set before looping, so op may still be changed by other code while this
         * runs. Each pair passes through the same validity filter as a direct addition.
         */
        void mergeTitlePeriod(ErdOrgPerson op) {
            for (TitlePeriod tp : new ArrayList<>(op.s_title_period)) {
                addTitlePeriod(tp);
            }
        }

        /**
         * True as soon as any recorded pair has a full-time teacher title. The period is not
         * checked.
         */
        boolean isFullTimeTeacher() {
            for (TitlePeriod tp : new ArrayList<>(s_title_period)) {
                if (tp.isFullTimeTeacher()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Keeps only pairs whose period contains erd_presentDate. It then prefers a regular
         * teacher title, then a full-time teacher title, then any current title, and returns
         * EdbEID.NULL when nothing is current. The source is a hash set, so the choice within a
         * tier follows its iteration order. Example: a current part-time title plus a current
         * regular professor title yields the professor title.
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
            // Second tier, reached only when no current pair has a regular teacher title.
            for (TitlePeriod tp : l_tp) {
                if (tp.isFullTimeTeacher()) {
                    return tp.title;
                }
            }
            // Last tier: the first current pair of any kind.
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
        // Keeps exactly one holder per person EID in this organization's map. On a person's first
        // appearance, an empty holder around the same ErdPerson is stored; op's pairs are then
        // merged into it. Repeated merges from several children therefore add titles instead of
        // replacing them.
        ErdOrgPerson op0 = hm_person_info.get(op.eid());
        if (op0 == null) {
            // A NULL title with a null period creates the holder with no pairs of its own.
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
        // Only sets up state here. Names, titles and all page content are filled later by
        // makePage.
        organization = t;
        isResearchCluster = organization.isResearchCluster();
        hm_children_info = new HashMap<>();
        hm_person_info = new HashMap<>();
        hm_regular_teacher_info = new HashMap<>();
        // Chiefs are collected before any listing runs, because DoListingPerson reads s_chief_eids
        // when deciding who goes on top.
        for (EdbDatum p : organization.iterable("@.chief")) {
            s_chief_eids.add(p.eid());
        }
        // The new-professors map exists only when the feature is on. makeNewProfessorsPage stays
        // false otherwise, so the map is never read while null.
        if (ErdCommon.erd_new_professors) {
            // Research clusters and the professors-emeriti organization never get a new-professors
            // page.
            makeNewProfessorsPage = !isResearchCluster && !ErdCommon.erdMgr.getProfessorsEmeritiOrganization().equals(organization.eid());
            hm_new_professors_info = new HashMap<>();
        }
        // The main page object exists from construction so that children and menus can refer to
        // it. makePage sets its titles and subtitle later.
        myPage = new ErdPage(ErdCommon.erdMgr.getEDB(), organization_pages_template, t);
    }

    /**
     * 下位組織のページの準備
     */
    private boolean preparePageSubChild(ErdPage page, int layer, int layer2, boolean japanese) {
        // Prepare-pass handling of child organizations, printing nothing. It applies the same
        // child selection as makePageSubChild and builds each child through createPage, which runs
        // the child's own passes recursively. It then merges the child's person, regular-teacher
        // and new-professor maps into this instance and records the child in hm_children_info.
        int num = 0;
        List<EdbEID> children = new ArrayList<>();
        Set<EdbEID> present_children = new HashSet<>();
        // At the top layer the professors-emeriti organization is put first, when one is
        // configured and not omitted, so it is treated like a child.
        if (layer == 0 && ErdCommon.erdMgr.getProfessorsEmeritiOrganization().isValid() && !ErdCommon.erdMgr.isOmitted(ErdCommon.erdMgr.getProfessorsEmeritiOrganization())) {
            //名誉教授
            children.add(ErdCommon.erdMgr.getProfessorsEmeritiOrganization());
        }
        // A member counts only if it is valid, listable, resolves to an organization and is not
        // omitted; persons are handled by the person pass. A child whose membership datum is
        // current is remembered as present, which later shows it without brackets in the
        // organization index.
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
                // At the top layer every child subtree is first built on a pool of 32 workers so
                // the subtrees run in parallel. waitForWorkers ensures they have all finished
                // before the sequential loop below reuses them.
                TaskWorkers taskWorkers = new TaskWorkers(32);
                for (EdbEID eid : children) {
                    EdbOrganization child = ErdCommon.erdMgr.getEDB().getOrganization(eid);
                    // Skips missing or omitted children and, outside the special edition, children
                    // with a valid mapto. The same filter is repeated in the merge loop, so both
                    // loops see the same children.
                    if (child == null || ErdCommon.erdMgr.isOmitted(child) || !ErdCommon.erd_specialEdition && child.maptoIsValid()) {
                        continue;
                    }
                    boolean profemeriti = ErdCommon.erdMgr.getProfessorsEmeritiOrganization().isValid() && ErdCommon.erdMgr.getProfessorsEmeritiOrganization().equals(eid);
                    // Children whose attribute is omitted are skipped, except the
                    // professors-emeriti organization, which is always kept.
                    if (ErdCommon.erdMgr.isOmitted(child.getAttribute()) && !profemeriti) {
                        continue;
                    }
                    taskWorkers.startWorker(
                            ch -> createPage(ch, layer + 1, japanese, present_children.contains(ch.eid()), profemeriti),
                            child
                    );
                }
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
                // Calling createPage again costs little. The cache returns the same instance, and
                // makePage either returns at once because page_was_made is set or blocks until the
                // worker building it finishes. This loop then merges results in the fixed child
                // order.
                ErdOrganization opage = createPage(child, layer + 1, japanese, present_children.contains(child.eid()), profemeriti);
                for (ErdOrgPerson op : opage.hm_person_info.values()) {
                    mergePersonInfo(op);
                }
                for (ErdPerson ppage : opage.hm_regular_teacher_info.values()) {
                    hm_regular_teacher_info.put(ppage.person.eid(), ppage);
                }
                // New professors found under the professors-emeriti organization are not carried
                // upward.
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
        // Writes the child-organization section of page. It repeats the child selection of the
        // prepare pass. Then, for each child that lists at least one person, it prints a heading
        // shaped by layer2 and follows it with either links to the child's pages (at the top
        // layer) or the child's own content inlined one nesting level deeper.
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
                // The child was built in the prepare pass, so this returns the cached instance.
                // The merges repeat those of the prepare pass, and the repetition changes nothing
                // because maps are keyed by person EID and pairs are stored in a set.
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
                // Children whose subtree lists nobody are still recorded in hm_children_info but
                // print nothing. Example label: 1 prints '( 1 person )' and 3 prints '( 3 persons
                // )' in English, while Japanese always uses 名.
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
                    // Opens the widescreen wrapper that accompanies the small-screen banner
                    // printed just above. It is closed after this child's section ends.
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
                    // layer2 0 prints an h2 heading table with the person count and a reference
                    // button. The contents div opened here is closed in the closing switch.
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
                    // layer2 1 prints an h3 heading with a toggle button. Its blockonoff call
                    // targets the div whose id is the child's EID, and that div starts hidden.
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
                        ep_html.puts("<div class=\"contents\" id=\"" + opage.organization.eid() + "\" style=\"display:none;\">\n");
                        break;
                    // layer2 2 prints an h4 heading and a borderless div holding a definition
                    // list, which the deeper levels print into.
                    case 2:
                        ep_html.print(
                                EdbDoc.createHeading(4).add(
                                        heading_contents
                                )
                        );
                        ep_html.puts("<div class=\"contents\" style=\"border-width:0px\">\n");
                        ep_html.puts("<dl>\n");
                        break;
                    // Deeper levels become a definition term with their content inside dd. Each
                    // tag opened in this switch is closed in the matching case of the closing
                    // switch.
                    default:
                        ep_html.print(
                                EdbDoc.createDefinitionTerm().add(
                                        heading_contents
                                )
                        );
                        ep_html.puts("<dd><dl>\n");
                        break;
                }
                // Only the outermost nesting level writes the LaTeX organization marker; deeper
                // levels appear in HTML only.
                if (layer2 == 0) {
                    ep_tex.puts("\\ORGANIZATION{" + opage.organization.eid() + "}%\n");
                }
                //第1階層では下位組織のページへのリンクを出力
                //それ以外では下位組織を再帰的に出力
                if (layer == 0) {
                    // At the top layer the child's content is not inlined. Instead, one row lists
                    // each of the child's pages: linked when the page is enabled, grey text when
                    // it is not.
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
                    // Below the top layer, the child's persons and children are printed into this
                    // same page. layer is kept as it is and only layer2 grows, so the heading
                    // shapes step down while the page stays the same.
                    opage.makePageSub(page, layer, layer2 + 1, japanese);
                }
                //テキスト終端
                switch (layer2) {
                    // Closing tags mirror the opening switch. Cases 0 and 1 close the div, case 2
                    // closes the dl and the div, and deeper levels close the dl and the dd.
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
                // Closes the widescreen wrapper opened after the top banner.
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
        // Walks the organization tree depth-first and creates a person page for every listed
        // person member, separately from the organization page passes. At the top layer the
        // professors-emeriti organization is walked first in personage mode. An EID that is not an
        // organization ends the call silently.
        EdbOrganization organization = ErdCommon.erdMgr.getEDB().getOrganization(oeid);
        if (organization == null) {
            return;
        }
        //階層10を超える場合は処理しない
        if (layer > 10) {
            // Layers beyond 10 are not visited, the same depth limit used by preparePageSub and
            // makePageSub.
            return;
        }
        // Prints one '>' progress mark for each organization visited at layers 0 and 1.
        if (layer < 2) {
            System.out.print(">");
            System.out.flush();
        }
        //名誉教授
        if (layer == 0) {
            EdbEID eid = ErdCommon.erdMgr.getProfessorsEmeritiOrganization();
            if (eid != null) {
                EdbOrganization child = ErdCommon.erdMgr.getEDB().getOrganization(eid);
                // Same inclusion rule as the page passes: mapped organizations only in the special
                // edition, and never when the attribute is omitted.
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
            EdbOrganization child = ErdCommon.erdMgr.getEDB().getOrganization(eid);
            if (child != null) {
                if (ErdCommon.erd_specialEdition == false && child.maptoIsValid()) {
                    continue;
                }
                if (ErdCommon.erdMgr.isOmitted(child.getAttribute())) {
                    continue;
                }
                // personage is inherited downward and is also switched on by any research cluster
                // along the way.
                createPersonPage(child.eid(), layer + 1, personage || child.isResearchCluster());
            } else {
                // A member that is not an organization is tried as a person. check(null) accepts
                // any listable title that appears in the configured title order.
                EdbPerson person = ErdCommon.erdMgr.getEDB().getPerson(eid);
                if (person != null) {
                    DoListingPerson info = new DoListingPerson(organization, member);
                    if (!info.check(null)) {
                        continue;
                    }
                    ErdPerson pp = ErdPerson.createPage(info.person, info.ap, personage);
                    // The emeritus start date found by check is copied onto the person page only
                    // in personage mode.
                    if (personage) {
                        if (info.professorEmeritusDate != null) {
                            pp.professorEmeritusDate = info.professorEmeritusDate;
                        }
                    }
                    // Adds this organization and each of its ancestors to the person's scope
                    // catalogue. The walk stops at the first invalid parent or at a parent EID
                    // that does not resolve.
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

	/*
	 *  prepare pages
	 */
	private boolean preparePageSubPerson(ErdPage page,int layer,int layer2,boolean top,boolean japanese,boolean brief_profile){
		// Prepare-pass counterpart of makePageSubPerson. It selects the same persons, title by
		// title, and fills the three person maps without printing. top chooses between persons
		// preferred at the top (chiefs, or titles configured for the top) and the rest. With
		// brief_profile, it first requests person pages for every matching member and title.
		if(brief_profile){
			for(EdbEID title: ErdCommon.erdMgr.getPersonTitleOrder()){
				for(EdbDatum member: organization.members()){
					DoListingPerson info=new DoListingPerson(this,member);
					if(!info.check(title)) continue;
					ErdPerson.createPage(info.person,info.ap,personage||isResearchCluster);
				}
			}
		}

		// A person holding several titles is listed under the first title, in configured order,
		// that matches them. Later matching titles only add title/period pairs to the existing
		// entry. Example: with order [Professor, Lecturer], someone holding both is listed once,
		// under Professor.
		HashSet<EdbEID> s_listed_person=new HashSet<EdbEID>();
		for(EdbEID title: ErdCommon.erdMgr.getPersonTitleOrder()){
			// For the current title, collects each matching person's listing info keyed by person
			// EID. The flags come from a fresh DoListingPerson per member, because check fills the
			// person, periods and flags as it goes.
			EdbCatalogue ca_listing_person=new EdbCatalogue();
			HashSet<EdbEID> s_listing_regular_teacher=new HashSet<EdbEID>();
			for(EdbDatum member: organization.members()){
				DoListingPerson info=new DoListingPerson(this,member);
				if(!info.check(title) || top!=info.prefer_listing_top) continue;
				ca_listing_person.add(info.person.eid(),info);
				if(info.is_regular_teacher)
					s_listing_regular_teacher.add(info.person.eid());
				ErdPerson.createPage(info.person,info.ap,personage||isResearchCluster);
			}
			// In brief-profile mode this waits for the EDB's outstanding workers before the
			// ordering step reads any person data.
			if(brief_profile) ErdCommon.erdMgr.getEDB().waitForWorkers();
			// Listing order follows the global person order, or the catalogue's own order in
			// personage mode. EIDs that are not in this title's catalogue are skipped by the null
			// lookup.
			List<EdbEID> order=ErdCommon.erdMgr.getPersonOrder(japanese);
			if(personage) order=ca_listing_person.eidList();
			for(EdbEID eid: order){
				DoListingPerson info=(DoListingPerson)ca_listing_person.lookup(eid);
				if(info==null) continue;

				if(s_listed_person.contains(eid)){
					ErdOrgPerson op=hm_person_info.get(eid);
					// Research clusters record EdbEID.NULL instead of the title. ap2 is only set
					// for departments, so for clusters these calls add no pair.
					if(op!=null)
						op.addTitlePeriod((isResearchCluster?EdbEID.NULL:title),info.ap2);
					continue;  /*  already listed  */
				}
				s_listed_person.add(eid);

				// Gets the person page without a period. The page is wrapped and merged so that
				// this organization's map, and later its parents' maps, hold the person.
				ErdPerson ppage=ErdPerson.createPage(info.person,null,personage||isResearchCluster);
				mergePersonInfo(new ErdOrgPerson(ppage,
												 (isResearchCluster?EdbEID.NULL:title),
												 info.ap2));
				if(s_listing_regular_teacher.contains(eid))
					hm_regular_teacher_info.put(ppage.person.eid(),ppage);
				// Only persons whose page marks them as a fresh professor enter the new-professors
				// map.
				if(makeNewProfessorsPage)
					if(ppage.is_fresh_professor)
						hm_new_professors_info.put(ppage.person.eid(),ppage);
			}
		}

		return true;
	}
	/**
	 * Result of testing one membership datum against an optional title. check decides whether the
	 * member is listed and collects periods and flags. The constructor taking an ErdOrganization
	 * allows chief detection in research clusters; the one taking a tuple leaves org null, so
	 * nobody is preferred on top there.
	 */
	private static class DoListingPerson implements EdbEIDHolder {
		ErdOrganization org;
		EdbOrganization organization;
		EdbDatum member;
		EdbPerson person=null;
		boolean do_listing=false;
		boolean is_regular_teacher=false;
		/**
		 * True when the member should be listed in the top group: a chief in a research cluster,
		 * or the last matched title's top preference in a department.
		 */
		boolean prefer_listing_top;
		/**
		 * Set from the start date of the member's title datum with EID 74016, when check meets
		 * that title.
		 */
		EdbDate professorEmeritusDate;
		/**
		 * Union of the available periods of every listable title datum the member holds, or of the
		 * membership itself in a research cluster.
		 */
		EdbDate2 ap=null;  /*  all  */
		/**
		 * Union only over title data that matched the requested title and the configured title
		 * order. It becomes the period stored with the title pair.
		 */
		EdbDate2 ap2=null;  /*  title-related  */
		DoListingPerson(ErdOrganization o,EdbDatum m){
			org=o;
			organization=org.organization;
			member=m;
		}
		DoListingPerson(EdbOrganization o,EdbDatum m){
			organization=o;member=m;
		}
		@Override
		public EdbEID eid(){ return (person!=null?person.eid():EdbEID.NULL); }
		/**
		 * Returns false for invalid, unlisted, non-person or omitted members. In a research
		 * cluster every remaining member is listed. In a department the member's '@.title' data
		 * are scanned: a listable title that matches the request (any title when title is null)
		 * and appears in the configured order marks the member for listing and sets the flags.
		 */
		boolean check(EdbEID title){
			if(!member.eidIsValid()) return false;
			if(!ErdCommon.erdMgr.tobeListing(member)) return false;
			person=ErdCommon.erdMgr.getEDB().getPerson(member.eid());
			if(person==null) return false;
			if(ErdCommon.erdMgr.isOmitted(person)) return false;
			if(organization.isResearchCluster()){  /*  RC  */
				if(ErdCommon.erdMgr.tobeListing(member)){
					do_listing=true;
					prefer_listing_top=(org!=null && org.s_chief_eids.contains(person.eid()));
					EdbDate2 p=ErdCommon.erdMgr.availablePeriod(member.getAvailablePeriod());
					// The first period is taken as it is, and later ones are merged with union.
					ap=(ap==null?p:ap.union(p));
				}
			} else {  /*  department  */
				for(EdbDatum tdatum: organization.iterable(member,"@.title")){
					if(!tdatum.eidIsValid()) continue;
					if(!ErdCommon.erdMgr.tobeListing(tdatum)) continue;
					// Example: with title null, a member holding two ordered titles matches both.
					// prefer_listing_top then ends as the value for the last match, and ap2 spans
					// both periods.
					if(title==null || tdatum.eid().equals(title)){
						if(ErdCommon.erdMgr.getPersonTitleOrder().contains(tdatum.eid())){
							do_listing=true;
							prefer_listing_top=ErdCommon.erdMgr.preferListingTop(tdatum.eid());
							if(tdatum.eid().equals(74016))
								professorEmeritusDate=tdatum.getDateFrom();
							// A single regular-teacher title among the matches is enough to mark
							// the member as a regular teacher.
							if(ErdCommon.erdMgr.getEDB().titleIsRegularTeacher(tdatum))
								is_regular_teacher=true;
							EdbDate2 p=ErdCommon.erdMgr.availablePeriod(tdatum.getAvailablePeriod());
							ap2=(ap2==null?p:ap2.union(p));
						}
					}
					{
						// Runs for every listable title, matched or not, so ap covers the member's
						// whole set of appointments.
						EdbDate2 p=ErdCommon.erdMgr.availablePeriod(tdatum.getAvailablePeriod());
						ap=(ap==null?p:ap.union(p));
					}
				}
			}
			return do_listing;
		}
	}
	private boolean makePageSubPerson(ErdPage page,int layer,int layer2,boolean top,boolean japanese,boolean brief_profile){
		// Prints this organization's persons. In brief_profile mode each person becomes a row with
		// a short profile; otherwise each becomes a small inline table with a portrait link, title
		// and participant type. Selection, ordering and map filling repeat preparePageSubPerson
		// exactly, and every listed person also gets a LaTeX PERSONwithTITLE line at the outermost
		// nesting level.
		EdbPrint ep_html=page.getHTML(japanese);
		EdbPrint ep_tex=page.getLaTeX(japanese);

		if(brief_profile){
			for(EdbEID title: ErdCommon.erdMgr.getPersonTitleOrder()){
				for(EdbDatum member: organization.members()){
					DoListingPerson info=new DoListingPerson(this,member);
					if(!info.check(title) || top!=info.prefer_listing_top) continue;
					ErdPerson.createPage(info.person,info.ap,personage||isResearchCluster);
				}
			}
		}

		// In the top group of the professors-emeriti organization, honorees kept only as text come
		// first as a bullet list (a PERSONAGE environment in LaTeX). A note after the list names
		// the last fiscal year it covers.
		if(top && ErdCommon.erdMgr.getProfessorsEmeritiOrganization().isValid()
		   && ErdCommon.erdMgr.getProfessorsEmeritiOrganization().equals(organization.eid())){
			int num=0;
			for(ProfessorEmeritus tlp: ErdCommon.erdMgr.getProfessorsEmeritiTextListingPersons()){
				// The list is opened on the first entry, so an empty source prints nothing, not
				// even the note.
				if(num==0){
					ep_html.puts("<ul>\n");
					ep_tex.puts("\\begin{PERSONAGE}\n");
				}
				ep_html.puts("<li style=\"font-size:120%;\">");
				ep_tex.puts("\\item[] ");

				tlp.print(page,japanese,brief_profile);

				ep_html.puts("</li>\n");
				ep_tex.puts("\n");
				++num;
			}
			if(num>0){
				ep_html.puts("</ul>\n");
				ep_tex.puts("\\end{PERSONAGE}%\n");

				if(japanese){
					ep_html.print(new EdbDoc.Text("------------- (以上，"+ErdCommon.erdMgr.getProfessorsEmeritiTextListingYearTo()+"年度までの受称者)"));
					ep_tex.print(new EdbDoc.Text("(以上，"+ErdCommon.erdMgr.getProfessorsEmeritiTextListingYearTo()+"年度までの受称者)"));
				} else {
					ep_html.print(new EdbDoc.Text("------------- (above, Professors Emeriti until "+ErdCommon.erdMgr.getProfessorsEmeritiTextListingYearTo()+")"));
					ep_tex.print(new EdbDoc.Text("(above, Professors Emeriti until "+ErdCommon.erdMgr.getProfessorsEmeritiTextListingYearTo()+")"));
				}
				ep_html.puts("\n");
			}
		}

		// Counts persons printed across all titles. It decides when the brief-profile table is
		// opened and whether it needs closing.
		int num=0;
		HashSet<EdbEID> s_listed_person=new HashSet<EdbEID>();
		for(EdbEID title: ErdCommon.erdMgr.getPersonTitleOrder()){
			// Title label for this pass; null if the EID has no title tuple.
			EdbTitle title_tuple=ErdCommon.erdMgr.getEDB().getTuple(EdbTitle.class,title);

			EdbCatalogue ca_listing_person=new EdbCatalogue();
			HashSet<EdbEID> s_listing_regular_teacher=new HashSet<EdbEID>();
			for(EdbDatum member: organization.members()){
				DoListingPerson info=new DoListingPerson(this,member);
				if(!info.check(title) || top!=info.prefer_listing_top) continue;
				ca_listing_person.add(info.person.eid(),info);
				if(info.is_regular_teacher)
					s_listing_regular_teacher.add(info.person.eid());
				ErdPerson.createPage(info.person,info.ap,personage||isResearchCluster);
			}
			if(brief_profile) ErdCommon.erdMgr.getEDB().waitForWorkers();
			List<EdbEID> order=ErdCommon.erdMgr.getPersonOrder(japanese);
			if(personage)
				order=ca_listing_person.eidList();
			for(EdbEID eid: order){
				DoListingPerson info=(DoListingPerson)ca_listing_person.lookup(eid);
				if(info==null) continue;

				if(s_listed_person.contains(eid)){
					ErdOrgPerson op=hm_person_info.get(eid);
					if(op!=null)
						op.addTitlePeriod((isResearchCluster?EdbEID.NULL:title),info.ap2);
					continue;  /*  already listed  */
				}
				s_listed_person.add(eid);

				// The default label is the listing title. In research clusters only chiefs get the
				// cluster-leader title, and everyone else gets no label.
				EdbTitle ttuple=title_tuple;
				if(isResearchCluster){
					ttuple=(s_chief_eids.contains(info.person.eid())
							?(ErdCommon.erdMgr.getEDB().getTuple(EdbTitle.class,ErdCommon.EID_Title_ResearchClusterLeader))
							:null);
				}

				ErdPerson ppage;
				if(brief_profile){
					// The table opens before the first person of any title and closes after all
					// titles, so every title shares one table.
					if(num==0)
						ep_html.puts("<table border=\"0\" class=\"noborder\" width=\"100%\">\n");

					ppage=ErdPerson.createPage(info.person,null,personage||isResearchCluster);
					mergePersonInfo(new ErdOrgPerson(ppage,
													 (isResearchCluster?EdbEID.NULL:title),
													 info.ap2));
					if(s_listing_regular_teacher.contains(eid))
						hm_regular_teacher_info.put(ppage.person.eid(),ppage);
					if(makeNewProfessorsPage)
						if(ppage.is_fresh_professor)
							hm_new_professors_info.put(ppage.person.eid(),ppage);

					// Prints the brief-profile row with ttuple as the label and this
					// organization's EID as context.
					ep_html.print(ppage.createLinkToPageBriefProfile(page,34,japanese,ttuple,-1,organization.eid()));
				} else {
					EdbDoc.Container cell=EdbDoc.createCell(HTML.Attr.v_width("120"),EdbDoc.TextAlign.Center);

					ppage=ErdPerson.createPage(info.person,null,personage||isResearchCluster);
					mergePersonInfo(new ErdOrgPerson(ppage,
													 (isResearchCluster?EdbEID.NULL:title),
													 info.ap2));
					if(s_listing_regular_teacher.contains(eid))
						hm_regular_teacher_info.put(ppage.person.eid(),ppage);
					if(makeNewProfessorsPage)
						if(ppage.is_fresh_professor)
							hm_new_professors_info.put(ppage.person.eid(),ppage);

					cell.add(ppage.linktoPage(page,35,japanese,EdbEID.NULL));

					// The title and participant-type lines appear only when there is a label, so
					// unlabelled research-cluster members show only the portrait link.
					if(ttuple!=null){
						cell.add(
								 ep_html.createContent(ttuple,"<br /><span class=\"ptitle\">",null,"@.name",null,"</span>",null,0)
								 );
						// Participant type is looked up relative to this organization; nothing is
						// added when the person has none here.
						MLText mlt=ppage.getParticipantTypeMLName(organization.eid());
						if(mlt!=null)
							cell.add(EdbDoc.Text.NewLine,
									 new EdbDoc.Text(mlt.get(japanese?MLText.JA:MLText.EN))
									 .add(HTML.Attr.v_class("ptitle")));
					}

					ep_html.print(EdbDoc.createTable(ErdCommon.HTML_class_noBorder,
													 HTML.Style.Display_inlineTable,
													 EdbDoc.TextAlign.Top)
								  .add(EdbDoc.createTableRow(EdbDoc.TextAlign.Center,
															 EdbDoc.TextAlign.Top)
									   .add(cell)));
				}

				// Only the outermost nesting level writes LaTeX person lines, matching the
				// organization markers written in makePageSubChild.
				if(layer2==0){
					ep_tex.puts("\\PERSONwithTITLE{"+ppage.person.eid()+"}{");
					if(ttuple!=null)
						ep_tex.print(ep_tex.createContent(ttuple,"@.name"));
					ep_tex.puts("}%\n");
				}
				++num;
			}
		}

		// Closes the shared table only if at least one person opened it.
		if(brief_profile){
			if(num>0)
				ep_html.puts("</table>\n");
		}

		return true;
	}
	private boolean preparePageSub(ErdPage page,int layer,int layer2,boolean japanese){
		// Returns false beyond layer 10 and for organizations without member data, true otherwise.
		// The order is fixed: top persons, then child organizations, then the remaining persons.
		// At layer 0 with layer2 0 both person groups use brief profiles. Elsewhere, persons are
		// handled only when layer>0 or layer2==0, and brief profiles are used when layer>1 or
		// layer2==0. Example: layer 1 with layer2 1 lists persons with portraits.
		if(layer>10) return false;

		EdbTC tc=organization.seek("@.member");
		if((tc==null) || !tc.hasDatum()) return false;

		if(layer==0 && layer2==0){
			preparePageSubPerson(page,layer,layer2,true,japanese,true);
			preparePageSubChild(page,layer,layer2,japanese);
			preparePageSubPerson(page,layer,layer2,false,japanese,true);
		} else {
			if(layer>0||layer2==0)
				preparePageSubPerson(page,layer,layer2,true,japanese,(layer>1||layer2==0));
			preparePageSubChild(page,layer,layer2,japanese);
			if(layer>0||layer2==0)
				preparePageSubPerson(page,layer,layer2,false,japanese,(layer>1||layer2==0));
		}
		return true;
	}
	/**
	 * Printing counterpart with the same limits, order and conditions as preparePageSub. The two
	 * must stay in step so that the maps filled in the prepare pass match what gets printed.
	 */
	private boolean makePageSub(ErdPage page,int layer,int layer2,boolean japanese){
		page.getHTML(japanese);

		if(layer>10) return false;

		EdbTC tc=organization.seek("@.member");
		if((tc==null) || !tc.hasDatum()) return false;

		if(layer==0 && layer2==0){
			makePageSubPerson(page,layer,layer2,true,japanese,true);
			makePageSubChild(page,layer,layer2,japanese);
			makePageSubPerson(page,layer,layer2,false,japanese,true);
		} else {
			if(layer>0||layer2==0)
				makePageSubPerson(page,layer,layer2,true,japanese,(layer>1||layer2==0));
			makePageSubChild(page,layer,layer2,japanese);
			if(layer>0||layer2==0)
				makePageSubPerson(page,layer,layer2,false,japanese,(layer>1||layer2==0));
		}

		return true;
	}

	/*
	 *  chain of links to the upper organizations
	 */
	static EdbDoc.Content erd_organization_create_upper(EdbPrint ep,ErdPage page,EdbEID eid){
		// Builds the ancestor breadcrumb for eid, recursing upward first so the highest ancestor
		// comes first. For HTML the chain reaches the top organization and each entry links to
		// that organization's index page. For TeX the recursion stops when the parent is the top,
		// so the top is omitted unless eid is the top itself, and entries are plain text. Invalid
		// or unknown EIDs yield an empty container.
		boolean japanese=!ep.languageIsEnglish();
		EdbDoc.Container container=new EdbDoc.Container();
		if(!eid.isValid()) return container;
		EdbOrganization organization=ep.getEDB().getOrganization(eid);
		if(organization==null) return container;

		String dirprefix="";
		// The relative prefix climbs one directory per depth level. Example: depth 2 gives
		// '../../'.
		for(int i=page.getDepth(); i>0; i--)
			dirprefix=dirprefix+"../";

		if(ep.getDML().equals("HTML")){
			if(!eid.equals(ErdCommon.erdMgr.getTopOrganization()))
				container.add(erd_organization_create_upper(ep,page,organization.getParent()));
			EdbCaption cap=organization.getCaption(2);
			EdbDoc.Content text=null;
			if(japanese)
				text=new EdbDoc.Text(cap.getMainJapanese());
			else {
				String n=cap.getMainEnglish();
				// English falls back to the Japanese caption when no valid English main name
				// exists.
				text=new EdbDoc.Text(TextUtility.textIsValid(n)?n:cap.getMainJapanese());
			}
			// Link target: prefix + XN + '/' + eid + '/index-ja.html' or 'index-en.html'. A ' > '
			// separator and a newline follow each entry.
			container.add(text.linkTo(dirprefix+organization.getXN()+"/"+organization.eid()+"/"
									  +ErdCommon.BILINGUAL(japanese,"index-ja.html","index-en.html")),
						  EdbDoc.Text.Space,
						  ErdCommon.text_MathRightAngleBracket,
						  EdbDoc.Text.Space,
						  EdbDoc.RawText.NewLine);
		} else if(ep.getDML().equals("TeX")){
			if(!eid.equals(ErdCommon.erdMgr.getTopOrganization())
			   && !organization.getParent().equals(ErdCommon.erdMgr.getTopOrganization()))
				container.add(erd_organization_create_upper(ep,page,organization.getParent()));
			EdbCaption cap=organization.getCaption(2);
			if(japanese)
				container.add(new EdbDoc.Text(cap.getMainJapanese()));
			else {
				String n=cap.getMainEnglish();
				container.add(new EdbDoc.Text(TextUtility.textIsValid(n)?n:cap.getMainJapanese()));
			}
			container.add(EdbDoc.Text.Space);
		}
		return container;
	}

	boolean makePageBodyAdditional(ErdPage page,boolean japanese){
		// Adds a box to the current page with a link to the successor organization, shown only
		// when it has a page, and with the organization's first URL. Nothing is printed when
		// neither applies.
		EdbPrint ep_html=page.getHTML(japanese);
		page.getLaTeX(japanese);

		EdbDoc.Container div=new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents);

		EdbOrganization successor=organization.getSuccessorOrganization();
		if(successor!=null && ErdPage.exists(successor)){
			String dirprefix="";
			for(int i=page.getDepth(); i>0; i--)
				dirprefix=dirprefix+"../";
			EdbDoc.Content text=new EdbDoc.Text(successor.getMLName(2).get(japanese?MLText.JA:MLText.EN));
			// The successor link opens in a new window and is preceded by the breadcrumb of the
			// successor's ancestors.
			div.add(EdbDoc.createParagraph(EdbDoc.TextWeight.Bold)
					.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"\u95a2\u9023\u7d44\u7e54:","Related Organization:")),
						 EdbDoc.Text.Space,
						 erd_organization_create_upper(ep_html,page,successor.getParent()),
						 text.linkTo(dirprefix+successor.getXN()+"/"+successor.eid()+"/"
									 +ErdCommon.BILINGUAL(japanese,"index-ja.html","index-en.html"),
									 HTML.Attr.Target_blank)));
		}

		EdbDatum datum=EdbTC.getFirstDatum(organization.seek("@.url"));
		// The English part of the first '@.url' datum serves as both the link text and the target,
		// opened in a new window.
		if(datum!=null && datum.EnglishIsUsable()){
			div.add(EdbDoc.createParagraph(EdbDoc.TextWeight.Bold)
					.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"\u95a2\u9023\u30b5\u30a4\u30c8:","Related Site:")),
						 EdbDoc.Text.Space,
						 new EdbDoc.Text(datum.getEnglish()).linkTo(datum.getEnglish(),HTML.Attr.Target_blank)));
		}

		if(div.contentSize()>0)
			ep_html.print(div);

		return true;
	}

	EdbDoc.Content createPageMenu(ErdPage page,boolean japanese){
		// Lists this organization's pages as a menu. Disabled pages are hidden, except the current
		// page, which is always shown with the active class. When an RDB is configured, a Search
		// item is appended.
		EdbDoc.Container list=EdbDoc.createListing(EdbDoc.ListingType.Unordered,ErdCommon.HTML_id_menu);
		for(ErdPage p: myPages){
			if(p!=page && !p.isEnabled()) continue;
			list.add(EdbDoc.createListItem()
					 .add(new EdbDoc.Text(p.getSubTitle(japanese))
						  .linkTo(p.getNameHTML(japanese),(p==page?ErdCommon.HTML_class_activePage:null))));
		}
		if(ErdCommon.erdMgr.getRDB()!=null){
			EdbEID scope=organization.eid();
			// At the top organization the search scope is EdbEID.NULL. Example link otherwise:
			// '../../search.cgi?LANG=en&SCOPE=' followed by this EID.
			if(scope.equals(ErdCommon.erdMgr.getTopOrganization()))
				scope=EdbEID.NULL;
			list.add(EdbDoc.createListItem()
					 .add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"\u691c\u7d22","Search"))
						  .linkTo("../../search.cgi?LANG="+(japanese?"ja":"en")+"&SCOPE="+scope)));
		}
		return list;
	}

  EdbDoc.Content createPageTitle(ErdPage page, boolean japanese) {
    // Header table: a breadcrumb row spanning three cells when there is a parent, then a row with
    // the h1 title, the language switch and a reference button shown only on wide screens.
    EdbPrint ep_html = page.getHTML(japanese);
    EdbDoc.Container table = EdbDoc.createTable(HTML.Style.Border_none);
    EdbEID parent_eid = organization.getParent();
    if (parent_eid.isValid()) {
      table.add(EdbDoc.createTableRow().add(
          EdbDoc.createCell(1, 3, EdbDoc.TextWeight.Bold).add(
              erd_organization_create_upper(ep_html, page, parent_eid))));
    }
    table.add(EdbDoc.createTableRow().add(
        EdbDoc.createCell(EdbDoc.createHeading(1, page.getTitle(japanese)), HTML.Attr.Width_p100),
        EdbDoc.createCell(page.createLanguageButton(japanese)), EdbDoc.createCell(
            HTML.createJavaScript("edb_ref_by_eid(" + organization.eid() + ",'button1');"),
            ErdCommon.HTML_class_wideScreen)));
    return table.enclosedBy(EdbDoc.CT.Division, ErdCommon.HTML_id_header);
  }

  private boolean preparePageBody(ErdPage page, int layer, boolean japanese) {
    // Prepares the body starting at nesting level 0 for the given language; called once per
    // language before anything is written.
    preparePageSub(page, layer, 0, japanese);
    return true;
  }

  private boolean makePageBody(ErdPage page, int layer, boolean japanese) {
    // Writes one language of the main page: begin, menu, title, related info, a notice for the
    // professors-emeriti organization, the page menu once indices exist, and then the body inside
    // a contents div. The LaTeX body is wrapped in an environment chosen by layer: 1 chapter, 2
    // section, 3 subsection, 4 subsubsection. Layers 5 and deeper get only an OCAPTION line, and
    // layer 0 gets nothing.
    EdbPrint ep_html = page.getHTML(japanese);
    EdbPrint ep_tex = page.getLaTeX(japanese);
    ep_html.addEOI(organization);
    page.begin(japanese);
    page.menu(japanese, false);
    ep_html.print(createPageTitle(page, japanese));
    makePageBodyAdditional(page, japanese);

    // The professors-emeriti page carries a fixed notice that earlier honorees are listed only on
    // this page and are not indexed elsewhere.
    if (ErdCommon.erdMgr.getProfessorsEmeritiOrganization().equals(organization.eid())) {
      ep_html.print(new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_class("infoBox"))
          .add(EdbDoc.createParagraph(japanese ? "2004年3月以前の受称者については本ページに氏名，授与年月の記載のみとしており，氏名索引等の他のページには掲載しておりませんので御留意下さい．"
              : "Professors Emeriti before April 2004 are only listed in this page. Please notice that their is not indexed in other pages.")));
    }
    // makePage sets makeIndices before this runs, so the main page always shows the menu in the
    // current flow.
    if (makeIndices)
      ep_html.print(createPageMenu(page, japanese));
    ep_html.puts("<div class=\"contents\">\n");
    switch (layer) {
    case 1:
      ep_tex.print(new EdbDoc.RawText("\\begin{chapter}{"), new EdbDoc.Text(page.getTitle(japanese)),
          new EdbDoc.RawText("}\n"));
      break;
    case 2:
      ep_tex.print(new EdbDoc.RawText("\\begin{section}{"), new EdbDoc.Text(page.getTitle(japanese)),
          new EdbDoc.RawText("}\n"));
      break;
    case 3:
      ep_tex.print(new EdbDoc.RawText("\\begin{subsection}{"), new EdbDoc.Text(
          page.getTitle(japanese)), new EdbDoc.RawText("}\n"));
      break;
    case 4:
      ep_tex.print(new EdbDoc.RawText("\\begin{subsubsection}{"), new EdbDoc.Text(
          page.getTitle(japanese)), new EdbDoc.RawText("}\n"));
      break;
    default:
      // Layer 0 also lands here and prints no LaTeX heading.
      if (layer >= 5)
        ep_tex.print(new EdbDoc.RawText("\\OCAPTION{"), new EdbDoc.Text(page.getTitle(japanese)),
            new EdbDoc.RawText("}%\n"));
      break;
    }
    // The body starts at nesting level 0, so top persons, child sections and the remaining persons
    // follow the layout described in preparePageSub.
    makePageSub(page, layer, 0, japanese);
    // End tags mirror the begin switch. Layers 5 and deeper opened no environment, so none is
    // closed.
    switch (layer) {
    case 1:
      ep_tex.print(new EdbDoc.RawText("\\end{chapter}\n"));
      break;
    case 2:
      ep_tex.print(new EdbDoc.RawText("\\end{section}\n"));
      break;
    case 3:
      ep_tex.print(new EdbDoc.RawText("\\end{subsection}\n"));
      break;
    case 4:
      ep_tex.print(new EdbDoc.RawText("\\end{subsubsection}\n"));
      break;
    default:
      break;
    }
    ep_html.puts("</div>\n");
    page.end(japanese);
    return true;
  }

  static private void makeFreshPersonsPage(ErdPage page, ErdOrganization org, boolean japanese) {
    // Writes one language of the new-professors page for org. It prints the standard header and
    // menu, a heading giving the look-back window, and then one section per start date, newest
    // first. Each section lists that date's fresh professors in the global person order with brief
    // profiles.
    EdbPrint ep_html = page.getHTML(japanese);
    page.getLaTeX(japanese);
    ep_html.addEOI(ErdCommon.erdMgr.getTopOrganization());
    page.begin(japanese);
    page.menu(japanese, false);
    ep_html.print(org.createPageTitle(page, japanese));
    org.makePageBodyAdditional(page, japanese);
    ep_html.print(org.createPageMenu(page, japanese));
    EdbDoc.Container heading = EdbDoc.createHeading(2).add(new EdbDoc.Text(page.getSubTitle(japanese)));
    // Over 365 days the window is shown in years, exactly 365 as one year, and otherwise in 30-day
    // months. Example: 730 days gives 730/365 = 2.0 years and 180 days gives 180/30 = 6.0 months,
    // both before formatting by textFromReal3g.
    if (ErdCommon.erd_fresh_days > 365)
      heading.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, " （過去"
          + TextUtility.textFromReal3g(1, ((double) ErdCommon.erd_fresh_days) / 365.0) + "年間）",
          " (Last " + TextUtility.textFromReal3g(1, ((double) ErdCommon.erd_fresh_days) / 365.0)
              + " Years)")));
    else if (ErdCommon.erd_fresh_days == 365)
      heading.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, " （過去1年間）", " (Last 1 Year)")));
    else
      heading.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, " （過去"
          + TextUtility.textFromReal3g(1, ((double) ErdCommon.erd_fresh_days) / 30.0) + "月間）",
          " (Last " + TextUtility.textFromReal3g(1, ((double) ErdCommon.erd_fresh_days) / 30.0)
              + " Months)")));
    ep_html.print(heading, EdbDoc.RawText.NewLine);

    ep_html.puts("<div class=\"contents\">\n");
    // newest date first
    TreeMap<Integer, Set<EdbEID>> m_date_persons = new TreeMap<>(new Comparator<Integer>() {
      @Override
      public int compare(Integer v1, Integer v2) {
        return v2.intValue() - v1.intValue();
      }
    });
    // The map is null when new-professor tracking is off, and the page then has no sections.
    // Persons are grouped by fresh_professor_date, and a person already in a date's set is stored
    // once.
    if (org.hm_new_professors_info != null)
      for (ErdPerson p : org.hm_new_professors_info.values()) {
        if (!p.is_fresh_professor)
          continue;
        int date = p.fresh_professor_date.intValue();
        Set<EdbEID> s_eid = m_date_persons.get(date);
        if (s_eid == null)
          m_date_persons.put(date, s_eid = new HashSet<>());
        s_eid.add(p.person.eid());
      }

    // Each date becomes an h3 heading formatted as a Japanese or English year-month-day.
    for (int date : m_date_persons.keySet()) {
      Set<EdbEID> s_person_eids = m_date_persons.get(date);
      if (s_person_eids == null || s_person_eids.isEmpty())
        continue;
      ep_html.print(EdbDoc.createHeading(3,
          new EdbDate(date).toText(japanese ? EdbDate.FMT.ja_YMD : EdbDate.FMT.en_YMD)));
      List<EdbEID> order = ErdCommon.erdMgr.getPersonOrder(japanese);
      EdbDoc.Container table = EdbDoc.createTable(ErdCommon.HTML_class_noBorder, HTML.Attr.v_width("100%"));
      for (EdbEID eid : order) {
        if (!s_person_eids.contains(eid))
          continue;
        // Person pages are requested with personage false and linked with this organization's EID
        // as context.
        table.add(
            ErdPerson.createPage(eid, null, false).createLinkToPageBriefProfile(page, 42, japanese, null, -1.0, org.organization.eid()));
      }
      // A date whose persons are all missing from the global order prints its heading but no
      // table.
      if (table.hasContent())
        ep_html.print(table);
    }
    ep_html.puts("</div>\n\n");
    page.end(japanese);
  }

  /**
   * English prefixes moved to the end for the English index. They are matched case-insensitively,
   * and the first match wins, so list order matters. Example: 'Department of Physics' becomes
   * 'Physics, Department of '.
   */
  static String abbreviate_list[] = { "Center for ", "Course in ", "Course of ", "Sub-Course of ",
      "Department of ", "Department for the ", "Division of ", "Division for ", "Faculty of ",
      "Graduate School of ", "Institute for ", "Institute of ", "Major in ", "School of ",
      "Office of ", "The " };

  //  現存する組織なら真（偽なら廃止組織として括弧付きで表示）
  public boolean is_present;

  public static ErdOrganization createPage(EdbEIDHolder eh, int layer, boolean japanese,
      boolean present, boolean personage) {
    // Returns the single instance for an EID, creating it under the lock on the shared map. Only
    // the call that creates it sets personage and is_present, so later calls with other flags
    // change nothing. Returns null when the EID is not an organization. makePage runs outside this
    // lock, so different organizations can build in parallel.
    ErdOrganization page = null;
    synchronized (ErdCommon.hm_erd_organization_page) {
      page = ErdCommon.hm_erd_organization_page.get(eh.eid());
      if (page == null) {
        EdbOrganization organization = ErdCommon.erdMgr.getEDB().getOrganization(eh);
        if (organization == null)
          return null;
        page = new ErdOrganization(organization);
        page.personage = personage;
        if (present)
          page.is_present = true;
        ErdCommon.hm_erd_organization_page.put(eh.eid(), page);
      }
    }
    // makePage is synchronized on the instance, so concurrent callers for the same organization
    // wait until the first build finishes and then return.
    page.makePage(layer);
    return page;
  }

  /**
   * Ensures each instance is built only once, even though createPage is called for it in both the
   * prepare and the make pass and from worker threads.
   */
  private boolean page_was_made = false;

  private synchronized void makePage(int layer) {
    // Builds everything for this organization exactly once. It derives names and sort keys and
    // sets the main page titles. It then runs the prepare pass in both languages, which
    // recursively builds all children, and creates the index pages. Finally it writes the main and
    // index pages, queues the XML export, and queues the additional-information work.
    if (page_was_made)
      return;
    page_was_made = true;
    EdbCaption cap = organization.getCaption(2);
    name_ja = cap.getMainJapanese();
    if (!TextUtility.textIsValid(name_ja))
      name_ja = "[" + organization.eid() + "]";
    name_en = cap.getMainEnglish();
    if (!TextUtility.textIsValid(name_en))
      name_en = name_ja;
    name_pr = cap.getMainPronounce();
    if (!TextUtility.textIsValid(name_pr))
      name_pr = "";
    // The Japanese sort key comes from the pronunciation alone, not from the displayed name.
    order_ja = TextUtility.textToPronounceOrder(name_pr);

    name_en_idx = name_en;
    for (String abbr : abbreviate_list) {
      int len = abbr.length();
      if (name_en.length() >= len && name_en.substring(0, len).equalsIgnoreCase(abbr)) {
        name_en_idx = name_en.substring(len) + ", " + abbr;
        break;
      }
    }
    // Example: 'Graduate School of Engineering' gives name_en_idx 'Engineering, Graduate School of
    // ' and order_en 'ENGINEERING, GRADUATE SCHOOL OF '.
    order_en = name_en_idx.toUpperCase();
    if (ErdCommon.erdMgr.getProfessorsEmeritiOrganization().equals(organization.eid())) {
      // The professors-emeriti organization's main page is labelled as an honoree list; every
      // other main page is labelled as the hierarchical index.
      myPage.setSubTitle("受称者一覧", "Honoree List");
    } else
      myPage.setSubTitle("所属別索引", "Hierarchical");
    myPages.add(myPage);
    myPage.setTitle(name_ja, name_en);
    // Progress output: the English names of layers 0 and 1, indented two spaces per layer.
    if (layer < 2) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < layer; i++)
        sb.append("  ");
      sb.append(name_en);
      System.out.println(sb);
    }

    // first.
    preparePageBody(myPage, layer, true);
    preparePageBody(myPage, layer, false);
    // second.
    makeIndices = true;
    try {
      if (makeIndices) {
        if (makeNewProfessorsPage) {
          newProfessorsPage = new ErdPage(ErdCommon.erdMgr.getEDB(), ErdCommon.erd_new_professors_pages, organization);
          newProfessorsPage.setSubTitle("新任教授", "New Professors");
          myPages.add(newProfessorsPage);
          // Disabled when nobody is new. A disabled page is greyed out in the parent's child links
          // and hidden from this organization's menus except on itself.
          newProfessorsPage.setEnabled(!hm_new_professors_info.isEmpty());
        }
        personIndex2Page = new ErdPage(ErdCommon.erdMgr.getEDB(), ErdCommon.erd_person_index2_pages, organization);
        personIndex2Page.setSubTitle("氏名索引", "Faculty");
        myPages.add(personIndex2Page);
        personIndexPage = new ErdPage(ErdCommon.erdMgr.getEDB(), ErdCommon.erd_person_index_pages, organization);
        personIndexPage.setSubTitle("氏名索引 (顔写真付)", "Faculty (+portrait)");
        myPages.add(personIndexPage);
        fieldIndexPage = new ErdPage(ErdCommon.erdMgr.getEDB(), ErdCommon.erd_field_index_pages, organization);
        fieldIndexPage.setSubTitle("研究分野索引", "Field");
        myPages.add(fieldIndexPage);
        keywordIndexPage = new ErdPage(ErdCommon.erdMgr.getEDB(), ErdCommon.erd_keyword_index_pages, organization);
        keywordIndexPage.setSubTitle("キーワード索引", "Keyword");
        myPages.add(keywordIndexPage);
        // Core faculties take precedence. Research supervisors are used only when there is no
        // core-faculty entry for this organization.
        if ((s_teachers = CoreFaculties.m_eid2coreFaculties.get(organization.eid())) != null) {
          teacherIndexPage = new ErdPage(ErdCommon.erdMgr.getEDB(), ErdCommon.erd_coreFaculties_index_pages, organization);
          teacherIndexPage.setSubTitle("基幹教員", "Core Faculties");
          myPages.add(teacherIndexPage);
        } else if ((s_teachers = CoreFaculties.m_eid2researchSupervisors.get(organization.eid())) != null) {
          teacherIndexPage = new ErdPage(ErdCommon.erdMgr.getEDB(), ErdCommon.erd_researchSupervisors_index_pages, organization);
          teacherIndexPage.setSubTitle("研究指導教員", "Research Supervisors");
          myPages.add(teacherIndexPage);
        }
        // The dataset page exists only in the special edition. AdditionalInformationMaker checks
        // datasetPage for null before writing it.
        if (ErdCommon.erd_specialEdition) {
          datasetPage = new ErdPage(ErdCommon.erdMgr.getEDB(), ErdCommon.erd_dataset_pages, organization);
          datasetPage.setSubTitle("DataSet", "DataSet");
          myPages.add(datasetPage);
        }
        // All pages share the organization name as their title and differ only by subtitle.
        for (ErdPage p : myPages)
          p.setTitle(name_ja, name_en);
      }
      // The main page is opened once and receives both languages before it is closed.
      myPage.open();
      makePageBody(myPage, layer, true);
      makePageBody(myPage, layer, false);
      myPage.close();

      // index pages.
      if (makeIndices) {
        // Waits for the EDB's outstanding workers before the index pages read person data.
        ErdCommon.erdMgr.getEDB().waitForWorkers();
        if (makeNewProfessorsPage) {
          newProfessorsPage.open();
          makeFreshPersonsPage(newProfessorsPage, this, true);
          makeFreshPersonsPage(newProfessorsPage, this, false);
          newProfessorsPage.close();
        }
        // Index pages are written only when someone is listed. Otherwise they are left unwritten,
        // though they remain in myPages.
        if (hm_person_info.size() > 0) {
          personIndex2Page.open();
          // The last argument tells the name index whether this is the top organization.
          ErdIndex.makePersonIndex2Page(personIndex2Page, this, true, false, organization != null && organization.eid().equals(ErdCommon.erdMgr.getTopOrganization()));
          ErdIndex.makePersonIndex2Page(personIndex2Page, this, false, false, organization != null && organization.eid().equals(ErdCommon.erdMgr.getTopOrganization()));
          personIndex2Page.close();
          personIndexPage.open();
          ErdIndex.makePersonIndexPage(personIndexPage, this, true);
          ErdIndex.makePersonIndexPage(personIndexPage, this, false);
          personIndexPage.close();
          // Each listed person registers their fields into a fresh collector built only for this
          // organization; keywords are gathered the same way below.
          ErdField fields = new ErdField();
          for (ErdOrgPerson p : hm_person_info.values())
            p.erdPerson.registField(fields);
          fieldIndexPage.open();
          fields.makeFieldIndexPage(fieldIndexPage, true, false, this);
          fields.makeFieldIndexPage(fieldIndexPage, false, false, this);
          fieldIndexPage.close();
          ErdKeyword keywords = new ErdKeyword();
          for (ErdOrgPerson p : hm_person_info.values())
            p.erdPerson.registKeyword(keywords);
          keywordIndexPage.open();
          keywords.makeKeywordIndexPage(keywordIndexPage, true, false, this);
          keywords.makeKeywordIndexPage(keywordIndexPage, false, false, this);
          keywordIndexPage.close();
          if (teacherIndexPage != null) {
            teacherIndexPage.open();
            ErdIndex.makeTeacherIndexPage(teacherIndexPage, this, s_teachers, true);
            ErdIndex.makeTeacherIndexPage(teacherIndexPage, this, s_teachers, false);
            teacherIndexPage.close();
          }
        }
      }
      // The XML export is queued on the manager's workers, except for research clusters and the
      // professors-emeriti organization.
      if (ErdCommon.erd_makeOrganizationXML && !isResearchCluster
          && !ErdCommon.erdMgr.getProfessorsEmeritiOrganization().equals(organization.eid()))
        ErdCommon.erdMgr.startWorker(this::makeOrganizationXML, ErdCommon.erdMgr, 0);

    } catch (IOException ex) {
      // An IOException skips the rest of the page output, but the additional-information work
      // below is still queued.
      System.err.println(ex);
    }
    ErdCommon.erdMgr.startWorker(new AdditionalInformationMaker(this)::execute, ErdCommon.erdMgr, 0);
  }

  private void makeOrganizationXML(ErdCommon.ErdMgr mgr) {
    // Writes index.xml into the main page's directory through a .tmp file. The file is renamed to
    // the final name only when writing reports success; failures are printed.
    final File dst = new File(new File(ErdCommon.erdMgr.getStoreDir(), myPage.dir), "index.xml");
    final File tmp = new File(dst + ".tmp");
    try (Writer wr = IOUtility.openWriter(tmp)) {
      if (createOrganizataionXML(wr) && tmp.exists())
        tmp.renameTo(dst);
    } catch (IOException ex) {
      System.err.println(ex);
    }
  }

  private void createOrganizataionXML_organization(Element pnode, Document document) {
    // Adds the EID and the multilingual name elements. The same helper serves the root element and
    // each child element.
    ErdCommon.erdXML_createElement(pnode, document, "EID", organization.eid());
    ErdCommon.erdXML_createMultilingualElement(pnode, document, "name", name_en, name_ja, name_pr);
  }
    
    private boolean createOrganizataionXML(Writer wr){
        // Builds an organization document stamped with the current UTC time, with an optional
        // DOCTYPE when a DTD is configured. It contains this organization's EID and names, its
        // parent EID, one child element per child page, and one person element per listed person
        // with their present title's names. Elements that end up empty are not appended. Returns
        // the result of the SAX writer.
        StringBuilder reciever=new StringBuilder();
        // (*def)document
        Document document=XMLUtility.xmlCreateBuilder(true,true,false,null).newDocument();
        if(TextUtility.textIsValid(ErdCommon.erd_organizationDTD)){
            DOMImplementation impl=document.getImplementation();
            if(impl!=null) document.appendChild(impl.createDocumentType("organization",null,ErdCommon.erd_organizationDTD));
        }
        // (*def)root-node (organization)
        Element root=document.createElement("organization");
        document.appendChild(root);
        root.setAttribute("generated",ChronoUtility.dateTimeToISO8601(ChronoUtility.nowAsUTCDateTime(),true));
        if(organization!=null){
            Element item;
            createOrganizataionXML_organization(root,document);
            if(organization.getParent().isValid()){
                item=document.createElement("parent");
                ErdCommon.erdXML_createElement(item,document,"EID",organization.getParent());
                if(item.hasChildNodes()) root.appendChild(item);
            }
            // Children come from hm_children_info, so only children that passed the listing
            // filters appear.
            if(!hm_children_info.isEmpty()){
                for(ErdOrganization corg:hm_children_info.values()){
                    item=document.createElement("child");
                    corg.createOrganizataionXML_organization(item,document);
                    if(item.hasChildNodes()) root.appendChild(item);
                }
            }
            if(!hm_person_info.isEmpty()){
                EdbEID title_eid;
                for(ErdOrgPerson cop:hm_person_info.values()){
                    Element elem_person=document.createElement("person");
                    cop.erdPerson.createOrganizataionXML_person(elem_person,document);
                    // Uses getPresentTitle's tier choice. Persons without a current title pair get
                    // no title element.
                    title_eid=cop.getPresentTitle();
                    if(title_eid.isValid()){
                        EdbTitle title=ErdCommon.erdMgr.getEDB().getTuple(EdbTitle.class,title_eid);
                        if(title!=null){
                            // Only the first '@.name' datum of the title supplies the English,
                            // Japanese and pronunciation names.
                            Iterator iterator=title.iterable("@.name").iterator();
                            if(iterator.hasNext()){
                                EdbDatum datum=(EdbDatum)iterator.next();
                                ErdCommon.erdXML_createMultilingualElement(elem_person,document,"title",title_eid,datum.getUsableEnglish(),datum.getUsableJapanese(),datum.getUsablePronounce());
                            }
                        }
                    }
                    if(elem_person.hasChildNodes()) root.appendChild(elem_person);
                }
            }
        }
        return (XMLUtility.xml_write_sax(document,wr,true,true));
    }
    
    List<ErdOrganization> getChildren(){
        // For the top organization, children come in the configured listing order, followed by the
        // rest in map order. For other organizations they come in the map's order. Returns an
        // empty list when organization is null.
        var list=new ArrayList<ErdOrganization>();
        if(organization==null) ;
        else if(organization.eid().equals(ErdCommon.erdMgr.getTopOrganization())){
            var order=ErdCommon.erdMgr.getLayer1ListingOrder();
            for(var eid:order){
                var o=hm_children_info.get(eid);
                if(o!=null) list.add(o);
            }
            for(var eid:hm_children_info.keySet()){
                if(order.contains(eid)) continue;
                list.add(hm_children_info.get(eid));
            }
        }else{
            list.addAll(hm_children_info.values());
        }
        return list;
    }
    List<ErdOrganization> getDescendant(int layers){
        // Pre-order list reaching layers+1 levels: each child followed by its own descendants.
        // Example: layers 2 covers children, grandchildren and great-grandchildren.
        var list=new ArrayList<ErdOrganization>();
        for(var child:getChildren()){
            list.add(child);
            if(layers>0) list.addAll(child.getDescendant(layers-1));
        }
        return list;
        
    }
    /**
     * Worker pool of 8 that produces an organization's side outputs after its pages exist:
     * person-list spreadsheets, lecture lists and the dataset page, plus reports across the whole
     * structure at the top organization. In establish-council mode it also writes teacher profiles
     * and an access sheet. execute waits for its own workers and for all savers before returning.
     */
    class AdditionalInformationMaker extends TaskWorkers{
        ErdOrganization org;
        AdditionalInformationMaker(ErdOrganization o){
            super(8);
            org=o;
        }
        ErdOrganization getOrganization(){
            return org;
        }
        List<ErdOrganization> getChildren(){
            return org.getChildren();
        }
        List<ErdOrganization> getDescendant(){
            // Organization tables in the dataset cover three levels below this organization.
            return org.getDescendant(2);
        }
        public void execute(ErdCommon.ErdMgr erd){
            // Spreadsheet savers returned by each writer are collected and awaited together at the
            // end; any IOException is printed and ends the run.
            try{
                // 01: 個人情報関係
                List<USS.Saver> savers=new ArrayList<>();
                if(ErdCommon.erd_makeOrganizationPersonList){
                    // 個別組織一覧
                    File orgDir=new File(ErdCommon.erdMgr.getStoreDir(),ErdOrganization.this.myPage.getDir());
                    // The Basic and Extension lists are written for every organization; the
                    // academic profile list is written only for the top organization.
                    savers.addAll(ErdOrganization.this.makeOrganizationPersonList(orgDir,ErdCommon.PersonListType.Basic));
                    savers.addAll(ErdOrganization.this.makeOrganizationPersonList(orgDir,ErdCommon.PersonListType.Extension));
                    if(getOrganization().organization.eid().equals(erd.getTopOrganization())){
                        savers.addAll(ErdOrganization.this.makeOrganizationPersonList(orgDir,ErdCommon.PersonListType.AcademicProfile));
                    }
                    // The dataset page is made only when the special edition created datasetPage;
                    // the three lecture lists are always started on this pool.
                    if(datasetPage!=null) startWorker((new SpecialEditionPageMaker(orgDir,"dataset"))::execute,this);
                    startWorker((new OrganizationLectureListMaker(orgDir, "lecture"))::execute,this);
                    startWorker((new OrganizationLectureList2Maker(orgDir, "lecture2"))::execute,this);
                    startWorker((new OrganizationLectureList3Maker(orgDir, "lecture3"))::execute,this);
                    // For the top organization, all savers and workers are awaited first, so the
                    // reports below start only after the lists above are complete.
                    if(getOrganization().organization.eid().equals(erd.getTopOrganization())){
                        if(savers!=null){
                            USS.waitForSpreadSheetSavers(savers);
                            savers=new ArrayList<>();
                        }
                        this.waitForWorkers();
                        // Each report runs only when its flag is set. The TELVABEX run receives
                        // the present fiscal year minus erd_recent_years.
                        if(ErdCommon.erd_TELVABEX) new JUIR(ErdCommon.dir_TELVABEX).execute(this,ErdCommon.erd_presentFiscalYear-ErdCommon.erd_recent_years);
                        if(ErdCommon.erd_ScopusMasterlist) new ScopusMasterlist(orgDir,"scopus-masterlist","scopus-organization","scopus-cluster").execute(this);
                        if(ErdCommon.erd_KakenList) new KakenList(orgDir,"kaken-list").execute(this);
                        if(ErdCommon.erd_ProjectList) new ProjectList(orgDir,"project-list").execute(this);
                    }
                }
                if(ErdCommon.erd_makeForEstablishCouncil){
                    // Fixed establishment date used for every profile and for the council sheet.
                    EdbDate establishDate=new EdbDate(2026,4,1);
                    Map<String,String> accessSet=new HashMap<>();
                    File orgDir=new File(ErdCommon.erdMgr.getStoreDir(),ErdOrganization.this.myPage.getDir());
                    savers.addAll(ErdOrganization.this.makeForEstablishCouncil(orgDir,establishDate));
                    File profileDir=new File(orgDir,"profile-for-establish-council");
                    profileDir.mkdir();
                    // Goes through the teachers listed here in Japanese person order and writes
                    // one profile set per teacher into profile-for-establish-council. Each file is
                    // readable by @MY plus every UID the edb2ait dictionary gives for the person
                    // and their expanded identities.
                    for(EdbEID eid:ErdCommon.erdMgr.getPersonOrder(true)){
                        if(!eid.isValid()) continue;
                        if(!ErdOrganization.this.hm_person_info.containsKey(eid)) continue;
                        ErdOrgPerson op=ErdOrganization.this.hm_person_info.get(eid);
                        if(op==null) continue;
                        ErdPerson p=op.erdPerson;
                        if(!ErdCommon.erdMgr.isTeacher(p.person)) continue;
                        // Files are named from the EID and the Japanese name without spaces.
                        // Example: EID 123 with name 'X Y' gives the base name 教員個人調書-123-XY.
                        String fn0="教員個人調書"+"-"+p.person.eid()+"-";
                        String fn=fn0+p.getNameJapanese().replaceAll(" ","");
                        File filename=new File(profileDir,fn);
                        p.makeProfileForEstablishCouncil(this,filename,establishDate);
                        Set<String> uids=new HashSet<>();
                        for(EdbEID e:p.person.getExpand()){
                            EdbPerson person=ErdCommon.erdMgr.getEDB().getPerson(e);
                            if(person==null) continue;
                            for(UString uo:ErdCommon.erd_edb2aitDict.getNodeObjectList(UString.class,new UPath(person.getUID(), "AIT"))){
                                String uid=uo.getText();
                                if(TextUtility.textIsValid(uid)) uids.add(uid);
                            }
                        }
                        String reader="@MY";
                        for(String uid:uids){
                            reader+=","+uid;
                        }
                        // Access entries are registered for the three output extensions and for
                        // the EID-only prefix. The prefix entry lets the loop below match files
                        // whose name part differs.
                        accessSet.put(fn+".xls",reader);
                        accessSet.put(fn+".rtf",reader);
                        accessSet.put(fn+".docx",reader);
                        accessSet.put(fn0,reader);
                    }
                    this.waitForWorkers();
                    // After the workers finish, files already in the directory that are not
                    // registered inherit the reader of the profile with the same EID, or fall back
                    // to @MY.
                    String list[]=profileDir.list();
                    if(list!=null){
                        for(String ext:new String[]{".xls",".rtf",".docx"}){
                            // The pattern captures the digits between the first two hyphens.
                            // Example: 教員個人調書-123-XY.rtf yields 123, which maps to the 教員個人調書-123-
                            // entry.
                            Pattern filename_pattern=Pattern.compile("^教員個人調書"+"-([0-9]*)-.*"+ext+"$");
                            for(String fn:list){
                                String reader="@MY";
                                if(!fn.startsWith("教員個人調書"+"-")) continue;
                                if(!fn.endsWith(ext)) continue;
                                if(accessSet.containsKey(fn)) continue;
                                Matcher m=filename_pattern.matcher(fn);
                                if(m.matches()&&m.groupCount()>=1){
                                    String fn0="教員個人調書"+"-"+m.group(1)+"-";
                                    String rdr=accessSet.get(fn0);
                                    if(TextUtility.textIsValid(rdr)){
                                        reader=rdr;
                                    }
                                }
                                accessSet.put(fn,reader);
                            }
                        }
                    }
                    // Writes the access sheet: one row per registered profile file, in sorted name
                    // order, with the reader in both read-group columns and the other columns
                    // blank.
                    File uss_file=new File(profileDir,"@T73アクセス");
                    EdbPrint uss=EdbPrint.getInstance(ErdCommon.erdMgr.getEDB(),"SPREADSHEET",EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(),new EdbDocUSS()));
                    uss.printStart("アクセス");
                    uss.tableStart(0,0);
                    uss.print(EdbDoc.createTableTitle("アクセス"));
                    EdbDoc.Container row=EdbDoc.createTableRow();
                    for(String cn:new String[]{"FILE/FOLDER","書グループ","読グループ","事務外読グループ","事務外閲覧"}){
                        row.add(EdbDoc.createCell(cn));
                    }
                    uss.print(row.enclosedBy(EdbDoc.CT.TableHead));
                    EdbDoc.Container body=EdbDoc.createTableBody();
                    list=accessSet.keySet().toArray(new String[0]);
                    if(list!=null) Arrays.sort(list);
                    for(String fn:list){
                        // The EID-only prefix entries are skipped here because they carry no
                        // extension.
                        if(!fn.startsWith("教員個人調書"+"-")) continue;
                        if(!fn.endsWith(".xls")&&!fn.endsWith(".rtf")&&!fn.endsWith(".docx")) continue;
                        EdbDoc.Container row1=EdbDoc.createTableRow();
                        row1.add(EdbDoc.createCell(fn));
                        row1.add(EdbDoc.createCell());
                        String reader=accessSet.get(fn);
                        if(!TextUtility.textIsValid(reader)) reader="@MY";
                        row1.add(EdbDoc.createCell(reader));
                        row1.add(EdbDoc.createCell(reader));
                        row1.add(EdbDoc.createCell());
                        body.add(row1);
                    }
                    uss.print(body);
                    uss.tableEnd();
                    uss.printEnd();
                    savers.addAll(((EdbDocUSS)(uss.getDoc().getEngine())).getUSS().saveSpreadSheets(uss_file,2,false));
                    startWorker((new SpecialEditionPageMaker(orgDir,"dataset-lecture-list"))::execute,this);
                }
                // Final wait for every spreadsheet saver and worker started during this run.
                if(savers!=null) USS.waitForSpreadSheetSavers(savers);
                this.waitForWorkers();
            }catch(IOException ex){
                System.err.println(ex);
            }
        }
    }
    private static EdbDoc.Content erd_organization_create_upper_for_index(EDB edb,EdbEID eid,boolean japanese){
        // Builds the unlinked ancestor text for the organization index, leaving out the top
        // organization. Japanese runs from the highest ancestor down, separated by spaces. English
        // runs from the organization upward, separated by commas and ending with a period. Example
        // in English: 'Physics, Faculty of Science.'
        EdbOrganization organization=null;
        EdbEID parent=EdbEID.NULL;
        EdbDoc.Container container=new EdbDoc.Container();
        if(!eid.isValid()) return container;
        organization=edb.getOrganization(eid);
        if(organization==null) return container;
        if(eid.equals(ErdCommon.erdMgr.getTopOrganization())) return container;
        parent=organization.getParent();
        if(parent.equals(ErdCommon.erdMgr.getTopOrganization())) parent=EdbEID.NULL;
        EdbDoc.Content parent_content=null;
        if(parent.isValid()) parent_content=erd_organization_create_upper_for_index(edb,parent,japanese);
        EdbCaption cap=organization.getCaption(2);
        if(japanese){
            container.add(new EdbDoc.Text(cap.getMainJapanese()));
        }else{
            String n=cap.getMainEnglish();
            container.add(new EdbDoc.Text((TextUtility.textIsValid(n)?n:cap.getMainJapanese())));
        }
        if(japanese){
            if(parent.isValid()) return new EdbDoc.Container(parent_content,EdbDoc.Text.Space,container);
        }else{
            if(parent.isValid()) return new EdbDoc.Container(container,new EdbDoc.Text(", "),parent_content);
            container.add(new EdbDoc.Text("."));
        }
        return container;
    }

	//---------------------------------------------------------------------------
	static public void makeOrganizationIndexPage(ErdPage page, boolean japanese)
	{
		// Writes the alphabetical index of every organization page created in this run. It prints
		// a jump bar of initials, then a two-column table of name and ancestors sorted by order_ja
		// or order_en. A heading row for an initial is inserted whenever the sort keys pass it,
		// and initials never reached are appended at the end so every jump anchor exists.
		EdbPrint ep_html = page.getHTML(japanese);
		EdbPrint ep_tex = page.getLaTeX(japanese);
		ep_html.addEOI(ErdCommon.erdMgr.getTopOrganization());
		page.begin(japanese);
		page.menu(japanese, false);
		ep_html.print(new EdbDoc.Container(EdbDoc.CT.Division, ErdCommon.HTML_id_header).add(EdbDoc.createTable().add(EdbDoc.createTableRow().add(EdbDoc.createCell(HTML.Attr.Width_p100).add(EdbDoc.createHeading(1, page.getTitle(japanese))), EdbDoc.createCell(page.createLanguageButton(japanese))))));
		ep_html.puts("<div class=\"contents\">\n");
		int[] cap_index0, cap_index1;
		if(japanese){
			// cap_index0 supplies the displayed initials and anchor ids. cap_index1 supplies the
			// katakana code points compared against the first character of each Japanese sort key.
			cap_index0 = "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわゐゑをん".codePoints().toArray();
			cap_index1 = TextUtility.textHiraganaToKatakana("あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわゐゑをん").codePoints().toArray();
		}
		else {
			cap_index0 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".codePoints().toArray();
			cap_index1 = cap_index0;
		}
		int cap_max = cap_index0.length;
		EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents, EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p200);
		for(int i = 0; i < cap_max; i++){
			int u = cap_index0[i];
			div.add(new EdbDoc.Text(String.valueOf(Character.toChars(u))).linkTo("#"+ErdCommon.toHex08(u),HTML.Attr.v_onclick("top.location.replace('#"+ErdCommon.toHex08(u)+"'); return false;")),EdbDoc.RawText.NewLine);
		}
		ep_html.print(div);
		// Reads the shared page cache, so this must run after all organization pages have been
		// built.
		ErdOrganization[] opages = ErdCommon.hm_erd_organization_page.values().toArray(new ErdOrganization[0]);
		Arrays.sort(opages, japanese ? new Comparator<ErdOrganization>() {
			//日本語の順
			public int compare(ErdOrganization o1, ErdOrganization o2)
			{
				return o1.order_ja.compareTo(o2.order_ja);
			}
			public boolean equals(Object o){return false;}
		}
		: new Comparator<ErdOrganization>() {
			//英語の順
			public int compare(ErdOrganization o1, ErdOrganization o2)
			{
				return o1.order_en.compareTo(o2.order_en);
			}
			public boolean equals(Object o){return false;}
		});
		int cap_idx = -1;
		EdbDoc.Container table = EdbDoc.createTable(HTML.Style.Border_none);
		for(ErdOrganization opage : opages){
			EdbEID parent = EdbEID.NULL;
			String order = ErdCommon.BILINGUAL(japanese,opage.order_ja,opage.order_en);
			// An empty sort key uses character 0, which lies below every initial.
			char new_cap = order.length() > 0 ? order.charAt(0) : 0;
			// Advances through every initial whose code point is at or below the key's first
			// character, adding a heading row for each. Rows take the background of the current
			// initial, which alternates between two colours. Example in English: a first key
			// 'BIOLOGY' adds headings A and B before its row.
			if(cap_idx < 0 || cap_index1[cap_idx] < new_cap){
				while(cap_idx+1 < cap_max && cap_index1[cap_idx+1] <= new_cap){
					cap_idx++;
					int u = cap_index0[cap_idx];
					table.add(EdbDoc.createTableRow(EdbDoc.TextAlign.Left,EdbDoc.TextAlign.Top).add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,HTML.Style.v_width("50%")}).bgc(cap_idx%2!= 0?"#e0ffd0":"#e0e0ff").add(new EdbDoc.Text(String.valueOf(Character.toChars(u))).add(ErdCommon.HTML_class_cap,HTML.Attr.v_id(ErdCommon.toHex08(u))),EdbDoc.Text.Space,ErdCommon.BILINGUAL(japanese,ErdCommon.ERD_RtnTOP_ja,ErdCommon.ERD_RtnTOP_en)),EdbDoc.BlankCell));
				}
			}
			int npersons = opage.hm_person_info.size();
			EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextAlign.Left,EdbDoc.TextAlign.Top).bgc(cap_idx%2!= 0?"#e0ffd0":"#e0e0ff");
			EdbDoc.Container cell = EdbDoc.createCell();
			// Organizations that are no longer present are shown in brackets. A name links to its
			// page only when someone is listed there.
			if(!opage.is_present) cell.addText("(");
			EdbDoc.Content con = new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,opage.name_ja,opage.name_en_idx));
			if(npersons > 0) con = con.linkTo(opage.myPage.getPathHTML(japanese));
			cell.add(con);
			if(!opage.is_present) cell.addText(")");
			row.add(cell);
			EdbDoc.Container cell1 = EdbDoc.createCell();
			parent = opage.organization.getParent();
			if(parent.isValid()){
				cell1.add(erd_organization_create_upper_for_index(ep_html.getEDB(),parent,japanese));
			}
			row.add(cell1);
			table.add(row);
			// The LaTeX side only records one comment marker per organization.
			ep_tex.puts("%%ORGANIZATION "+opage.organization.eid()+"\n");
		}
		// Adds heading rows for the initials the sort keys never reached.
		while(cap_idx+1 < cap_max){
			cap_idx++;
			int u = cap_index0[cap_idx];
			table.add(EdbDoc.createTableRow(EdbDoc.TextAlign.Left,EdbDoc.TextAlign.Top).add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,HTML.Style.v_width("50%")}).bgc(cap_idx%2!= 0?"#e0ffd0":"#e0e0ff").add(new EdbDoc.Text(String.valueOf(Character.toChars(u))).add(ErdCommon.HTML_class_cap,HTML.Attr.v_id(ErdCommon.toHex08(u))),EdbDoc.Text.Space,ErdCommon.BILINGUAL(japanese,ErdCommon.ERD_RtnTOP_ja,ErdCommon.ERD_RtnTOP_en)),EdbDoc.BlankCell));
		}
		ep_html.print(table);
		ep_html.puts("</div>\n");
		page.end(japanese);
	}

	//---------------------------------------------------------------------------
	static class RdbOrganizationTable extends PgRDB.Table
	{
		/**
		 * Supplies c_idx values; incrementAndGet makes the first registered row 1 and keeps values
		 * distinct across threads.
		 */
		private AtomicInteger index = new AtomicInteger(0);
		RdbOrganizationTable(String t){super(t);}
	}
	static RdbOrganizationTable rdbTableOrganization = new RdbOrganizationTable("organization");
	static PgRDB.Column rdbCT_Index = new PgRDB.Column("c_idx","integer");
	static PgRDB.Column rdbCT_OrganizationEID = new PgRDB.Column("c_organ","integer");
	/**
	 * Holds the EIDs of the organization and all its ancestors, filled as a string array in
	 * createBaseValues.
	 */
	static PgRDB.Column rdbCT_Scope = new PgRDB.Column("c_scope","integer",true);
	static PgRDB.Column rdbCT_Path_en = new PgRDB.Column("c_path_en");
	static PgRDB.Column rdbCT_Path_ja = new PgRDB.Column("c_path_ja");
	static PgRDB.Column rdbCT_Order = new PgRDB.Column("c_order");
	static PgRDB.Column rdbCT_Name_en = new PgRDB.Column("c_name_en");
	static PgRDB.Column rdbCT_Name_ja = new PgRDB.Column("c_name_ja");
	static PgRDB.Column rdbCT_Name_pr = new PgRDB.Column("c_name_pr");
	static PgRDB.Column rdbCT_FullName_en = new PgRDB.Column("c_fname_en");
	static PgRDB.Column rdbCT_FullName_ja = new PgRDB.Column("c_fname_ja");
	static PgRDB.Column rdbCT_FullName_pr = new PgRDB.Column("c_fname_pr");
	// 基盤カラムの生成
	private static List<PgRDB.Column> createBaseColumns(PgRDB.Cluster<ErdRDB> rdb)
	{
		// The six base columns, in the same order createBaseValues produces their values.
		List<PgRDB.Column> columns = new ArrayList<>();
		columns.add(rdbCT_Index);
		columns.add(rdbCT_OrganizationEID);
		columns.add(rdbCT_Scope);
		columns.add(rdbCT_Path_en);
		columns.add(rdbCT_Path_ja);
		columns.add(rdbCT_Order);
		return columns;
	}
	// 基盤カラムの値の生成
	private List<PgRDB.Value> createBaseValues(PgRDB.Cluster<ErdRDB> rdb, RdbOrganizationTable table, ErdPage page, String anchor)
	{
		// Values must be added in the order of createBaseColumns.
		List<PgRDB.Value> columns = new ArrayList<>();
		columns.add(rdbCT_Index.createValue(table.index.incrementAndGet()));
		columns.add(rdbCT_OrganizationEID.createValue(organization.eid().get()));
		// 組織とその上位組織
		EdbCatalogue ca_scope = new EdbCatalogue();
		EdbEID parent;
		// Walks from the organization up through its parents, stopping at an invalid parent or at
		// an EID that does not resolve.
		for(EdbOrganization o = organization; o != null; o = ErdCommon.erdMgr.getEDB().getOrganization(parent)){
			ca_scope.add(o);
			parent = o.getParent();
			if(!parent.isValid()) break;
		}
		String[] values = new String[ca_scope.size()];
		for(int i = 0; i < values.length; i++) values[i] = ""+ca_scope.getID(i);
		columns.add(rdbCT_Scope.createValue(values));
		// 組織のページ
		String anc = TextUtility.textIsValid(anchor) ? "#"+anchor : "";
		columns.add(rdbCT_Path_en.createValue(page.getPathHTML(false)+anc));
		columns.add(rdbCT_Path_ja.createValue(page.getPathHTML(true)+anc));
		return columns;
	}

	// テーブルの生成
	public static void makeRDBTable(PgRDB.Cluster<ErdRDB> rdb) throws SQLException
	{
		// Base columns first, then names and full names. rdbRegist must add values in this same
		// order.
		List<PgRDB.Column> columns = createBaseColumns(rdb);
		columns.add(rdbCT_Name_en);
		columns.add(rdbCT_Name_ja);
		columns.add(rdbCT_Name_pr);
		columns.add(rdbCT_FullName_en);
		columns.add(rdbCT_FullName_ja);
		columns.add(rdbCT_FullName_pr);
		rdb.createTable(rdbTableOrganization,columns);
	}
	// インデックスの生成
	public static void makeRDBIndex(PgRDB.Cluster<ErdRDB> rdb) throws SQLException
	{
		rdb.createIndex(rdbTableOrganization,rdbCT_Index,true);
		rdb.createIndex(rdbTableOrganization,rdbCT_OrganizationEID,true);
		rdb.createIndex(rdbTableOrganization,rdbCT_Name_en,false);
		rdb.createIndex(rdbTableOrganization,rdbCT_Name_ja,false);
		rdb.createIndex(rdbTableOrganization,rdbCT_Name_pr,false);
	}
	// テーブルへの登録
	public void rdbRegist(PgRDB.Cluster<ErdRDB> rdb) throws SQLException
	{
		// Organizations with nobody listed are not registered. Values follow the column order of
		// makeRDBTable.
		if(hm_person_info.size()==0) return;
		List<PgRDB.Value> columns = createBaseValues(rdb,rdbTableOrganization,myPage,null);
		columns.add(rdbCT_Name_en.createValue(name_en));
		columns.add(rdbCT_Name_ja.createValue(name_ja));
		columns.add(rdbCT_Name_pr.createValue(name_pr));
		EdbCaption cap = organization.getCaption(64);
		columns.add(rdbCT_FullName_en.createValue(cap.getMainEnglish()));
		columns.add(rdbCT_FullName_ja.createValue(cap.getMainJapanese()));
		columns.add(rdbCT_FullName_pr.createValue(cap.getMainPronounce()));
		rdb.insertInto(rdbTableOrganization,columns);
	}

	//---------------------------------------------------------------------------
	static class RdbOrganization implements EdbEIDHolder
	{
		EdbEID eid = EdbEID.NULL;
		String path_en,path_ja;
		String name_en,name_ja,name_pr;
		String fullname_en,fullname_ja,fullname_pr;

		public EdbEID eid(){return eid;}
		String getPath(boolean japanese){return japanese?path_ja:path_en;}
	}
	static RdbOrganization getRdbOrganization(ErdRDB rdb, int eid) throws SQLException
	{
		// Fetches the first row with this EID and maps the nine fields in the select order.
		// Returns null when no row or an empty row comes back.
		PgRDB.Fields resultFields = new PgRDB.Fields(rdbCT_OrganizationEID,rdbCT_Path_en,rdbCT_Path_ja,rdbCT_Name_en,rdbCT_Name_ja,rdbCT_Name_pr,rdbCT_FullName_en,rdbCT_FullName_ja,rdbCT_FullName_pr);
		PgRDB.Where condition = new PgRDB.Where(rdbCT_OrganizationEID.eq(""+eid));
		List<List<String>> results = rdb.select(resultFields,new PgRDB.From(rdbTableOrganization),condition);
		if(results == null || results.size() == 0) return null;
		List<String> fields = results.get(0);
		if(fields == null || fields.size() == 0) return null;
		RdbOrganization profile = new RdbOrganization();
		int n = 0;
		profile.eid = new EdbEID(TextUtility.textToInteger(fields.get(n++)));
		profile.path_en = fields.get(n++);
		profile.path_ja = fields.get(n++);
		profile.name_en = fields.get(n++);
		profile.name_ja = fields.get(n++);
		profile.name_pr = fields.get(n++);
		profile.fullname_en = fields.get(n++);
		profile.fullname_ja = fields.get(n++);
		profile.fullname_pr = fields.get(n++);
		return profile;
	}

    List<USS.Saver> makeForEstablishCouncil(File dir, EdbDate establishDate) throws IOException {
        // Builds a spreadsheet with two tables: one describing each column and its source, then
        // one row per teacher listed in this organization, in Japanese person order. Each row's
        // person cells come from createForEstablishCouncil. The affiliation column lists, one per
        // line, the Japanese names of the direct children that also list the person.
        EdbPrint ecuss = EdbPrint.getInstance(ErdCommon.erdMgr.getEDB(), "SPREADSHEET", EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(), new EdbDocUSS()));
        ecuss.printStart("教員調書");
        ecuss.tableStart(0, 0);
        ecuss.print(EdbDoc.createTableTitle("説明"));
        ecuss.print(EdbDoc.createTableRow().add(EdbDoc.createCell("項目"), EdbDoc.createCell("説明"), EdbDoc.createCell("情報源")).enclosedBy(EdbDoc.CT.TableHead));
        EdbDoc.Container body = EdbDoc.createTableBody();
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("（教員リスト）"), EdbDoc.createCell("EDBの組織情報に登録されている教員をリストアップ．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("（並び順）"), EdbDoc.createCell("読みの50音順で記載．（職位，年齢でのソーティングは行なっていない．）")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("〔EID〕"), EdbDoc.createCell("（調書にはない）EDBの個人識別子")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("調書番号"), EdbDoc.createCell("（空欄）")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("専任等区分"), EdbDoc.createCell("（空欄）")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("職位"), EdbDoc.createCell("EDBに登録されている現在の肩書を記載．")));
        // The text about the appointment month and the age reference day is derived from
        // establishDate, so it follows the date passed in.
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("フリガナ\n氏名\n〈就任（予定）年月〉"), EdbDoc.createCell("EDBに登録されている氏名読みを記載．\nEDBに登録されている氏名を記載．（旧姓使用等のチェックはしていない．）\n〈就任（予定）年月〉は「" + establishDate.toJEraYearString() + establishDate.month() + "月」固定．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("年齢"), EdbDoc.createCell("人事システムに登録さている生年月日から" + establishDate.toJEraYearString() + establishDate.month() + "月" + establishDate.day() + "日現在の満年齢を導いて記載．\n完成年度前退職に必要な「（高）」のチェックはしていない．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("保有学位等"), EdbDoc.createCell("EDBに登録されている学位を記載．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("〔専門分野〕"), EdbDoc.createCell("（調書にはない）EDBに登録されている専門分野を記載．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("月額基本給（千円）"), EdbDoc.createCell("（空欄）")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("担当授業科目の名称"), EdbDoc.createCell("教務システムに登録されている本年度の担当科目を記載．\nカリキュラムに対する抽出でないことから，新旧カリキュラムが混在する場合には，過不足があると予想される．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("配当年次"), EdbDoc.createCell("（空欄）")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("担当単位数"), EdbDoc.createCell("教務システムに科目情報の単位数を記載．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("〔適用入学年度〕"), EdbDoc.createCell("（調書にはない）教務システムの科目情報にある適用入学年度を記載．適用入学年度の終りがある場合，旧カリキュラム科目の可能性がある．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("年間開講数"), EdbDoc.createCell("（空欄）")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("現職\n（就任年月）"), EdbDoc.createCell("現在の所属および職位を記載．\n就任年月日は人事システムの現機関発令年月日または任用年月日を記載．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("申請に係る大学等の職務に従事する週当たり平均日数"), EdbDoc.createCell("（空欄）")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("〔所属〕"), EdbDoc.createCell("整理用（調書にはない）．EDBに登録されている下位の組織名を記載．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("〔氏名読み〕"), EdbDoc.createCell("整理用（調書にはない）．EDBに登録されている氏名の読みを記載．")));
        ecuss.print(body);
        ecuss.tableEnd();
        ecuss.tableStart(0, 0);
        ecuss.print(EdbDoc.createTableTitle("教員調書"));
        ecuss.print(EdbDoc.createTableRow()
                .add(
                        EdbDoc.createCell("〔EID〕"),
                        EdbDoc.createCell("調書\n番号"),
                        EdbDoc.createCell("専任等\n区　分"),
                        EdbDoc.createCell("職位"),
                        EdbDoc.createCell("フリガナ\n氏名\n〈就任（予定）年月〉"),
                        EdbDoc.createCell("年齢"),
                        EdbDoc.createCell("保有\n学位等"),
                        EdbDoc.createCell("〔専門分野〕"),
                        EdbDoc.createCell("月　額\n基本給\n（千円）"),
                        EdbDoc.createCell("担当授業科目の名称"),
                        EdbDoc.createCell("配当\n年次"),
                        EdbDoc.createCell("担当\n単位数"),
                        EdbDoc.createCell("〔適用入学年度〕"),
                        EdbDoc.createCell("年　間\n開講数"),
                        EdbDoc.createCell("現　職\n（就任年月）"),
                        EdbDoc.createCell("申請に係る大学等\nの職務に従事する\n週当たり平均日数"),
                        EdbDoc.createCell("〔所属〕"),
                        EdbDoc.createCell("〔氏名読み〕")
                ).enclosedBy(EdbDoc.CT.TableHead)
        );
        body = EdbDoc.createTableBody();
        String orgname = organization.makeCaption(8);
        for (EdbEID eid : ErdCommon.erdMgr.getPersonOrder(true)) {
            if (!eid.isValid() || !hm_person_info.containsKey(eid)) continue;
            ErdOrgPerson op = hm_person_info.get(eid);
            if (op == null) continue;
            ErdPerson p = op.erdPerson;
            if (!ErdCommon.erdMgr.isTeacher(p.person)) continue;
            EdbDoc.Container row = EdbDoc.createTableRow();
            row.add(EdbDoc.createCell("" + eid.get()));
            row.add(EdbDoc.BlankCell);
            row.add(EdbDoc.BlankCell);
            row.add(p.createForEstablishCouncil(ecuss, establishDate, "サンプル学園 " + orgname));
            row.add(EdbDoc.BlankCell);
            StringBuilder sb = new StringBuilder();
            String delim = "";
            // Only direct children are checked. Child maps already include their descendants, so a
            // person listed deeper shows the child that contains them.
            for (ErdOrganization opage : hm_children_info.values()) {
                if (!opage.hm_person_info.containsKey(eid)) continue;
                sb.append(delim).append(opage.name_ja);
                delim = "\n";
            }
            row.add(EdbDoc.createCell(sb));
            row.add(EdbDoc.createCell(p.getNamePronounce()));
            body.add(row);
        }
        ecuss.print(body);
        ecuss.tableEnd();
        ecuss.printEnd();
        return ((EdbDocUSS) ecuss.getDoc().getEngine()).getUSS().saveSpreadSheets(new File(dir, "for-establish-council"), 67, false);
    }

    List<USS.Saver> makeOrganizationPersonList(File dir, ErdCommon.PersonListType listType) throws IOException {
        // Writes one of three teacher lists, to person-list, person-list-ext or
        // person-list-academic; any other type is treated as Basic. Header columns vary by type.
        // Rows cover listed persons with a full-time teacher title, in Japanese person order, and
        // the Basic list also requires isTeacher.
        String filename;
        switch (listType) {
            case Extension:
                filename = "person-list-ext";
                break;
            case AcademicProfile:
                filename = "person-list-academic";
                break;
            default:
                filename = "person-list";
                listType = ErdCommon.PersonListType.Basic;
                break;
        }
        File dst = new File(dir, filename);
        EdbPrint ecuss = EdbPrint.getInstance(ErdCommon.erdMgr.getEDB(), "SPREADSHEET", EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(), new EdbDocUSS()));
        ecuss.printStart("教員リスト");
        ecuss.tableStart(0, 0);
        ecuss.print(EdbDoc.createTableTitle("XXXXX"));
        EdbDoc.Container row = EdbDoc.createTableRow();
        switch (listType) {
            case Extension:
                row.add(EdbDoc.createCell("EID"));
                row.add(EdbDoc.createCell("個人番号"));
                row.add(EdbDoc.createCell("ERAD"));
                break;
            case AcademicProfile:
                row.add(EdbDoc.createCell("個人番号"));
                row.add(EdbDoc.createCell("EID"));
                row.add(EdbDoc.createCell("ERAD"));
                row.add(EdbDoc.createCell("ixdevel"));
                row.add(EdbDoc.createCell("職種"));
                break;
            default:
                row.add(EdbDoc.createCell("AITUID"));
                row.add(EdbDoc.createCell("個人番号"));
                break;
        }
        row.add(EdbDoc.createCell("職名"));
        row.add(EdbDoc.createCell("氏名"));
        row.add(EdbDoc.createCell("ヨミガナ"));
        switch (listType) {
            case Extension:
                row.add(EdbDoc.createCell("氏名(英)"));
                for (String cn : new String[]{"姓(日)", "姓(英)", "姓(読)", "名(日)", "名(英)", "名(読)"})
                    row.add(EdbDoc.createCell(cn));
                // The birth date column appears only when erd_special_for_directors is on,
                // matching the flag passed to createForPersonList.
                if (ErdCommon.erd_special_for_directors) row.add(EdbDoc.createCell("生年月日"));
                break;
        }
        row.add(EdbDoc.createCell("旧氏名"));
        row.add(EdbDoc.createCell("所属"));
        switch (listType) {
            case Extension:
                row.add(EdbDoc.createCell("系"));
                break;
        }
        row.add(EdbDoc.createCell("係・講座"));
        switch (listType) {
            case Extension:
                row.add(EdbDoc.createCell("EMAIL"));
                row.add(EdbDoc.createCell("EMAIL/AIT"));
                break;
            case AcademicProfile:
                for (String cn : new String[]{"著作数", "教育課程", "授業担当", "学位", "学位名称", "学位授与組織", "学位年月日", "学位(情報源)", "学位[他]", "学位[他]名称", "学位[他]授与組織", "学位[他]年月日", "学位[他](情報源)", "分野(人事)", "分野(EDB)", "分野(KAKEN)", "分野(ixdevel)", "教育研究者総覧"})
                    row.add(EdbDoc.createCell(cn));
                break;
        }
        ecuss.print(row.enclosedBy(EdbDoc.CT.TableHead));
        EdbDoc.Container body = EdbDoc.createTableBody();
        for (EdbEID eid : ErdCommon.erdMgr.getPersonOrder(true)) {
            if (!eid.isValid() || !hm_person_info.containsKey(eid)) continue;
            ErdOrgPerson op = hm_person_info.get(eid);
            if (op == null || !op.isFullTimeTeacher()) continue;
            ErdPerson p = op.erdPerson;
            if (listType == ErdCommon.PersonListType.Basic && !ErdCommon.erdMgr.isTeacher(p.person)) continue;
            switch (listType) {
                case AcademicProfile:
                    EdbDoc.Content cells = p.createForPersonList(listType, ErdCommon.erd_special_for_directors);
                    // The academic profile repeats the person's cells once per personnel ID, each
                    // row led by that personnel number. A person without personnel IDs gets no
                    // row.
                    for (UTLFId id : p.getPersonnelIds()) body.add(EdbDoc.createTableRow().add(EdbDoc.createCell(PA.idHandler_Personnel.getPersonnelNumber(id)), cells));
                    break;
                default:
                    body.add(p.createForPersonList(listType, ErdCommon.erd_special_for_directors).enclosedBy(EdbDoc.CT.TableRow));
                    break;
            }
        }
        ecuss.print(body);
        ecuss.tableEnd();
        ecuss.printEnd();
        return ((EdbDocUSS) ecuss.getDoc().getEngine()).getUSS().saveSpreadSheets(dst, 67, false);
    }

    //  集計表形成関係

    static ErdTable.TColumns erd_organizationColumns = new ErdTable.TColumns(
        new ErdTable.ColumnDescription("組織", "組織名（括弧は廃止組織）．", "EDB"),
        new ErdTable.ColumnDescription("教員数", "教員数．", "EDB")
    );

    //	組織からの表のセルの前半データの作成

    EdbDoc.Container createOrganizationCells(String link){
        // First two cells of an organization row. The Japanese name is bracketed when the
        // organization is not present and is linked to ../../organization/<eid>/<link> when a link
        // is given. The second cell is the weighted teacher count from getRecentAvailablePersons.
        EdbDoc.Container container = new EdbDoc.Container();
        EdbDoc.Content con = new EdbDoc.Text(is_present?name_ja:("("+name_ja+")"));
        if(link != null){
            con = con.linkTo("../../organization/"+organization.eid()+"/"+link);
        }
        container.add(EdbDoc.createCell(con));
        container.add(EdbDoc.createCell(new EdbDoc.RealText(getRecentAvailablePersons()), EdbDoc.TextAlign.Right));
        return container;
    }

    //	組織を含む表の先頭データの作成

    @Override
    public EdbDoc.Container createTablePrefix(String link, String anc){
        return createOrganizationCells(link);
    }

    //	組織に所属する現教員数

    double getRecentAvailablePersons(){
        // Sums availability ratios instead of counting heads. Only listed persons with a full-time
        // teacher title who pass isTeacher contribute. Example: two teachers with ratios 1.0 and
        // 0.5 give 1.5.
        double person_ratio = 0;
        for(EdbEID eid: ErdCommon.erdMgr.getPersonOrder(true)){
            if(!eid.isValid()) continue;
            if(!hm_person_info.containsKey(eid)) continue;
            ErdOrgPerson op = hm_person_info.get(eid);
            if(op == null || !op.isFullTimeTeacher()) continue;
            ErdPerson p = op.erdPerson;
            if(!ErdCommon.erdMgr.isTeacher(p.person)) continue;
            person_ratio += p.getAvailableRatio();
        }
        return person_ratio;
    }
	
    //	データセット対象の教員リスト	

    ArrayList<ErdPerson> getDataSetPersonList(){
        // Teachers for the dataset in Japanese person order, using the same filter as the teacher
        // count. A person is skipped when any of their expanded identities is already in the list,
        // so someone with several EIDs appears once.
        LinkedHashMap<EdbEID,ErdPerson> m_list = new LinkedHashMap<>();

        for(EdbEID eid: ErdCommon.erdMgr.getPersonOrder(true)){
			
            if(!eid.isValid()) continue;
            if(!hm_person_info.containsKey(eid)) continue;
            ErdOrgPerson op = hm_person_info.get(eid);
            if(op == null || !op.isFullTimeTeacher()) continue;
            ErdPerson p = op.erdPerson;
            if(!ErdCommon.erdMgr.isTeacher(p.person)) continue;

            boolean match = false;
            for(EdbEID meid: p.person.getExpand()){
                if(m_list.containsKey(meid)) match = true;
            }

            if(match) continue;

            m_list.put(eid, p);
        }

        return new ArrayList<>(m_list.values());
    }

    //	組織の帰属教員の最近論文

    HashSet<EdbEID> getRecentArticles(){
        // Union over all dataset teachers, so an article shared by several of them counts once.
        HashSet<EdbEID> s_articles = new HashSet<>();
        for(ErdPerson p: getDataSetPersonList()){
            s_articles.addAll(p.getRecentArticles());
        }
        return s_articles;
    }

    //	組織の帰属教員の最近の作品数の集計数

    ErdTable.RD_Articles getTableRD(ErdTable.RD_Articles rd, boolean doAverage, boolean doYearly){
        // Builds two sums. notDist comes from the deduplicated article set, and doDist accumulates
        // the per-person rows. Without doYearly the two parts are combined and, when averaging,
        // divided by the ratio sum.
        double person_ratio = 0;
        double person_years = 0;
        int npersons = 0;

        ErdTable.RD_Articles rd_sum1 = new ErdTable.RD_Articles(getRecentArticles());
        ErdTable.RD_Articles rd_sum = new ErdTable.RD_Articles();

        for(ErdPerson p: getDataSetPersonList()){
            rd_sum.accumulate(p.getTableRD(new ErdTable.RD_Articles(), doYearly));
            person_ratio += p.getAvailableRatio();
            person_years += p.getAvailableYears();
            ++npersons;
        }

        if(doYearly){
            // Yearly and averaged: notDist is divided by years times the ratio sum, and doDist by
            // the head count. Example: 5 years, ratio sum 4 and 3 persons divide notDist by 20 and
            // doDist by 3.
            if(doAverage && npersons > 0){ 
                rd_sum1.notDist.divideBy(ErdCommon.erd_recent_years*person_ratio);
                rd_sum.doDist.divideBy(npersons);
                rd_sum = new ErdTable.RD_Articles(rd_sum1.notDist, rd_sum.doDist);
            }
            else if(npersons > 0){
                rd_sum1.notDist.divideBy(ErdCommon.erd_recent_years);
                rd_sum.doDist.divideBy(npersons / person_ratio);
                rd_sum = new ErdTable.RD_Articles(rd_sum1.notDist, rd_sum.doDist);
            }
        }
        else{
            rd_sum = new ErdTable.RD_Articles(rd_sum1.notDist, rd_sum.doDist);
            if(doAverage && person_ratio > 0) rd_sum.divideBy(person_ratio);// 平均が求められている場合は在籍比率
        }

        // The result is copied into the caller's object, which also gets this organization as
        // provider and the dataset page's articles anchor.
        rd.copyFrom(rd_sum);
        rd.provider = this;
        rd.link = "dataset.html";
        rd.anchor = "articles";

        return rd;
    }
	
    //	組織の帰属教員の研究費の集計

    ErdTable.RD_Income getTableRD(ErdTable.RD_Income rd, boolean doAverage){
        // Sums each person's primary-only income row. With doAverage and a positive ratio sum it
        // divides by that sum. Example: a total of 900 over ratios summing to 3.0 gives 300.
        double person_ratio = 0;
        double person_years = 0;
        int npersons = 0;

        for(ErdPerson p: getDataSetPersonList()){
            rd.accumulate(p.getTableRD(new ErdTable.RD_Income(), true/*常にprimary_onlyとする*/));
            person_ratio += p.getAvailableRatio();
            person_years += p.getAvailableYears();
            ++npersons;
        }

        if(doAverage && person_ratio > 0) rd.divideBy(person_ratio); // 平均が求められている場合は在籍比率

        rd.provider = this;
        rd.link = "dataset.html";
        rd.anchor = "income";

        return rd;
    }

    //	組織の帰属教員の自己点検情報（点検情報）の集計

    ErdEvalSheet.RD_EvalSheet getTableRD(String year, ErdEvalSheet.RD_EvalSheet rd, boolean doAverage){
        // Only persons with a non-empty row are summed and counted, and averaging divides by that
        // count, not by ratios. Example: three of five persons with data totalling 12 average 4.
        int npersons = 0;

        for(ErdPerson p: getDataSetPersonList()){
            ErdEvalSheet.RD_EvalSheet r = p.getTableRD(year, new ErdEvalSheet.RD_EvalSheet());
            if(!r.isEmpty()){
                rd.accumulate(r);
                ++npersons;
            }
        }

        if(doAverage && npersons > 0) rd.divideBy(npersons); // 平均が求められている場合はデータのある教員数
		
        rd.provider = this;
        rd.link = "dataset.html";
        rd.anchor = "evalsheet-"+year;

        return rd;
    }
	
    //	組織の帰属教員の外部指標の集計

    ErdEKPI.RD_EKPI getTableRD(String year, ErdEKPI.RD_EKPI rd, boolean doAverage){
        // Same rule as the evaluation sheet: empty rows are ignored, and the average divides by
        // the number of persons who have data.
        int npersons = 0;

        for(ErdPerson p: getDataSetPersonList()){
            ErdEKPI.RD_EKPI r = p.getTableRD(year, new ErdEKPI.RD_EKPI());
            if(!r.isEmpty()){
                rd.accumulate(r);
                ++npersons;
            }
        }

        if(doAverage && npersons > 0) rd.divideBy(npersons); // 平均が求められている場合はデータのある教員数
		
        rd.provider = this;
        rd.link = "dataset.html";
        rd.anchor = "ekpi-"+year;

        return rd;
    }

    /**
     * Writes the dataset page and a matching spreadsheet for this organization. Each section
     * prints identical tables to the HTML page and to the spreadsheet. Organization tables range
     * over descendants or children, and person tables over the dataset person list.
     */
    class SpecialEditionPageMaker{
        File orgDir;
        String dataset_name;
        SpecialEditionPageMaker(File dir, String dn){ orgDir = dir; dataset_name = dn; }
        /**
         * Base name of the saved spreadsheet and of the Excel link in every section heading.
         */
        String DataSet_Name = "dataset";
		
        void make_opening(AdditionalInformationMaker mgr, ErdPage page, EdbPrint ecuss, boolean japanese){
            // Standard page head followed by the subtitle heading and an open contents div that
            // make_ending closes.
            EdbPrint ep_html = page.getHTML(japanese);
            page.begin(japanese);
            page.menu(japanese, false);
            ep_html.print(createPageTitle(page, japanese));
            makePageBodyAdditional(page, japanese);
            ep_html.print(createPageMenu(page, japanese));
            ep_html.print(EdbDoc.createHeading(2, page.getSubTitle(japanese)));
            ep_html.puts("<div class=\"contents\">\n");
        }
		
        void make_ending(AdditionalInformationMaker mgr, ErdPage page, EdbPrint ecuss, boolean japanese){
            EdbPrint ep_html = page.getHTML(japanese);
            ep_html.puts("</div>\n\n");
            page.end(japanese);
        }
		
        //	個人が申請した研究業績の集計表（組織別）

        EdbDoc.Content create_research_organization_print_table(AdditionalInformationMaker mgr, String title, boolean japanese, String id, boolean doAverage, boolean doYearly){
            // Organization table of article figures. It has the organization itself as the first
            // row and one row per descendant up to three levels, without total or average rows.
            // The heading with its toggle button is HTML only.
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdTable.T_Articles et = new ErdTable.T_Articles(ErdTable.Type.O, erd_organizationColumns);
            ArrayList<ErdTable.RD_Articles> list = new ArrayList<>();

            for(ErdOrganization o: mgr.getDescendant()){
                list.add(o.getTableRD(new ErdTable.RD_Articles(), doAverage, doYearly));
            }

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          mgr.getOrganization().getTableRD(new ErdTable.RD_Articles(), doAverage, doYearly),
                                          list,
                                          false, 
                                          false));

            return container;
        }
		
        //	個人が申請した研究業績の集計表（個人別）

        EdbDoc.Content create_research_person_print_table(AdditionalInformationMaker mgr, String title, boolean japanese, String id, boolean doYearly){
            // One row per dataset teacher, sorted by the article comparator, followed by total and
            // average rows.
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdTable.T_Articles et = new ErdTable.T_Articles(ErdTable.Type.P, ErdPerson.getTCColumns());
            ArrayList<ErdTable.RD_Articles> list = new ArrayList<>();

            for(ErdPerson p: getDataSetPersonList()){
                list.add(p.getTableRD(new ErdTable.RD_Articles(), doYearly));
            }	

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          null,
                                          list,
                                          true, 
                                          true, 
                                          ErdTable.RD_Articles.createComparator(true)));

            return container;
        }

        //	分野ごとの集計表（組織の研究業績の主分野）

        EdbDoc.Content create_research_subject_print_table(AdditionalInformationMaker mgr, String title, boolean japanese, String id){
            // One row per subject found in the organization's deduplicated recent articles,
            // sorted, without total or average rows.
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdTable.T_Articles et = new ErdTable.T_Articles(ErdTable.Type.S, ErdScopusSubject.erd_subjectColumns);
            ArrayList<ErdTable.RD_Articles> list = new ArrayList<>();

            for(ErdScopusSubject s: ErdScopusSubject.makeSubjects(mgr.getOrganization().getRecentArticles(), false)){
                list.add(s.getTableRD(new ErdTable.RD_Articles()));
            }

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          null,
                                          list,
                                          false, 
                                          false,
                                          ErdTable.RD_Articles.createComparator(true)));
            return container;
        }
		
        //	個人ごとの集計表（個人が申請した研究業績の特定の主分野）

        EdbDoc.Content create_research_subject_print_table(AdditionalInformationMaker mgr, String title, boolean japanese, String id,
                                                           ASJCSubject subject, boolean doYearly){
            // Collects only teachers with articles in the subject. When there are none, an empty
            // container is returned, so the subject adds nothing to the page.
            EdbDoc.Container container = new EdbDoc.Container();
            ArrayList<ErdTable.RD_Articles> list = new ArrayList<>();

            for(ErdPerson p: getDataSetPersonList()){
                ErdTable.RD_Articles rd = p.getTableRD(new ErdTable.RD_Articles(), subject, doYearly);
                if(!rd.isEmpty()) list.add(rd);
            }

            if(list.isEmpty()) return container; // 該当する教員がいなければ

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));
            ErdTable.T_Articles et = new ErdTable.T_Articles(ErdTable.Type.P, ErdPerson.getTCColumns());

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          null,
                                          list,
                                          true, 
                                          false,
                                          ErdTable.RD_Articles.createComparator(true)));
            return container;
        }

        //	個人ごとの共著者の集計表（個人が申請した研究業績の共著者）
		
        EdbDoc.Content create_collaborator_person_print_table(AdditionalInformationMaker mgr, String title, boolean japanese, String id){
            // One row per dataset teacher with collaborator counts, in list order, with total and
            // average rows.
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdTable.T_Collaborator et = new ErdTable.T_Collaborator(ErdTable.Type.P, ErdPerson.getTCColumns());
            ArrayList<ErdTable.RD_Collaborator> list = new ArrayList<>();

            for(ErdPerson p: getDataSetPersonList()){
                list.add(p.getTableRD(new ErdTable.RD_Collaborator()));
            }

            container.add(createDataTable(et, expander, title, null, list, true, true));
            return container;
        }

        //	個人が申請した研究費の集計表（組織別）

        EdbDoc.Content create_income_organization_print_table(AdditionalInformationMaker mgr, String title, boolean japanese, String id, boolean doAverage){
            // Income per organization over three levels of descendants, led by this organization's
            // own row. doAverage divides each row by its ratio sum.
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdTable.T_Income et = new ErdTable.T_Income(ErdTable.Type.O, erd_organizationColumns);
            ArrayList<ErdTable.RD_Income> list = new ArrayList<>();

            for(ErdOrganization o: mgr.getDescendant()){
                list.add(o.getTableRD(new ErdTable.RD_Income(), doAverage));
            }

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          mgr.getOrganization().getTableRD(new ErdTable.RD_Income(), doAverage),
                                          list,
                                          false, 
                                          false));

            return container;
        }

        //	個人が申請した研究費の集計表（個人別）

        EdbDoc.Content create_income_person_print_table(AdditionalInformationMaker mgr, String title, boolean japanese, String id, boolean primary){
            // primary selects which income view each teacher's row uses. Rows are sorted by the
            // income comparator, then totalled and averaged.
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdTable.T_Income et = new ErdTable.T_Income(ErdTable.Type.P, ErdPerson.getTCColumns());
            ArrayList<ErdTable.RD_Income> list = new ArrayList<>();

            for(ErdPerson p: getDataSetPersonList()){
                list.add(p.getTableRD(new ErdTable.RD_Income(), primary));
            }	

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          null,
                                          list,
                                          true, 
                                          true,
                                          ErdTable.RD_Income.createComparator()));	

            return container;
        }
		
        //	個人が申請した自己点検情報の集計表（組織別）

        EdbDoc.Content create_evalsheet_organization_print_table(AdditionalInformationMaker mgr, String year, String title, boolean japanese, String id, boolean doAverage){
            // Evaluation-sheet rows for the given year over three levels of descendants, led by
            // this organization's row.
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdEvalSheet.T_EvalSheet et = new ErdEvalSheet.T_EvalSheet(ErdTable.Type.O, erd_organizationColumns);
            ArrayList<ErdEvalSheet.RD_EvalSheet> list = new ArrayList<>();

            for(ErdOrganization o: mgr.getDescendant()){
                list.add(o.getTableRD(year, new ErdEvalSheet.RD_EvalSheet(), doAverage));
            }

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          mgr.getOrganization().getTableRD(year, new ErdEvalSheet.RD_EvalSheet(), doAverage),
                                          list,
                                          false, 
                                          false));

            return container;
        }
		
        //	個人が申請した自己点検情報の集計表（個人別）

        EdbDoc.Content create_evalsheet_person_print_table(AdditionalInformationMaker mgr, String year, String title, boolean japanese, String id){
            // One evaluation-sheet row per dataset teacher for the given year, with total and
            // average rows.
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdEvalSheet.T_EvalSheet et = new ErdEvalSheet.T_EvalSheet(ErdTable.Type.P, ErdPerson.getTCColumns());
            ArrayList<ErdEvalSheet.RD_EvalSheet> list = new ArrayList<>();

            for(ErdPerson p: getDataSetPersonList()){
                list.add(p.getTableRD(year, new ErdEvalSheet.RD_EvalSheet()));
            }	

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          null,
                                          list,
                                          true, 
                                          true));	

            return container;
        }
		
        //	個人が申請した外部指標の集計表（組織別）

        EdbDoc.Content create_ekpi_organization_print_table(AdditionalInformationMaker mgr, String year, String title, boolean japanese, String id, boolean doAverage){
            // EKPI rows for the given year over three levels of descendants, led by this
            // organization's row.
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdEKPI.T_EKPI et = new ErdEKPI.T_EKPI(ErdTable.Type.O, erd_organizationColumns);
            ArrayList<ErdEKPI.RD_EKPI> list = new ArrayList<>();

            for(ErdOrganization o: mgr.getDescendant()){
                list.add(o.getTableRD(year, new ErdEKPI.RD_EKPI(), doAverage));
            }

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          mgr.getOrganization().getTableRD(year, new ErdEKPI.RD_EKPI(), doAverage),
                                          list,
                                          false, 
                                          false));

            return container;
        }
		
        //	個人が申請した外部指標の集計表（個人別）

        EdbDoc.Content create_ekpi_person_print_table(AdditionalInformationMaker mgr, String year, String title, boolean japanese, String id){
            // One EKPI row per dataset teacher for the given year, with total and average rows.
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdEKPI.T_EKPI et = new ErdEKPI.T_EKPI(ErdTable.Type.P, ErdPerson.getTCColumns());
            ArrayList<ErdEKPI.RD_EKPI> list = new ArrayList<>();

            for(ErdPerson p: getDataSetPersonList()){
                list.add(p.getTableRD(year, new ErdEKPI.RD_EKPI()));
            }	

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          null,
                                          list,
                                          true, 
                                          true));	

            return container;
        }

        //	節の見出し（Excel ファイルへのリンク付き）と本文の開始
		
        void beginSection(EdbPrint ep, String title){
            // Section heading with a link to the spreadsheet '<DataSet_Name>.xlsx', then an open
            // contents div that endSection closes.
            ep.print(EdbDoc.createHeading(3).add(new EdbDoc.Text(title),
                                                 EdbDoc.Text.Space,
                                                 EdbDoc.createBlock(EdbDoc.TextSize.p95)
                                                 .add(new EdbDoc.Text("⇒ "),
                                                      new EdbDoc.Text("Excel").linkTo(DataSet_Name+".xlsx"),
                                                      new EdbDoc.Text("for Microsoft Excel."))));
            ep.puts("<div class=\"contents\">\n");
        }
        void endSection(EdbPrint ep){
            ep.puts("</div>\n\n");
        }

		public void execute(AdditionalInformationMaker mgr) {
			// Builds the Japanese dataset page and the spreadsheet section by section. Each
			// section assembles one container and prints it to both outputs, so the content
			// matches, while headings, buttons and collapsible blocks are limited to HTML. The
			// spreadsheet is saved under DataSet_Name in orgDir after the page is closed.
			try {
				final boolean japanese = true;
				datasetPage.open();
				final EdbPrint ep_html = datasetPage.getHTML(japanese);
				final EdbPrint ecuss = EdbPrint.getInstance(ErdCommon.erdMgr.getEDB(), "SPREADSHEET", EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(),
						new EdbDocUSS()));
				ecuss.printStart("データセット");
				make_opening(mgr, datasetPage, ecuss, true);

				{
					beginSection(ep_html, "教員構成");

					EdbDoc.Container con = new EdbDoc.Container();
					{
						// Each table gets its own duplicate of et, because createDataTable
						// accumulates totals into the table object it receives.
						final ErdTable.T_Teacher et = new ErdTable.T_Teacher(ErdTable.Type.O, erd_organizationColumns);
						con.add(createDescription(et.duplicate(), new BlockExpander("teachers-org-desc", true), "説明(教員構成)"));
						// Years run over the recent window ending with the present fiscal year.
						// Example: with 5 recent years the loop covers the present year minus 4
						// through the present year.
						for (int year = ErdCommon.erd_presentFiscalYear - ErdCommon.erd_recent_years + 1; year <= ErdCommon.erd_presentFiscalYear; ++year) {
							final BlockExpander expander = new BlockExpander("teacher-" + year + "-org", true);
							con.add(EdbDoc.createHeading(4)
									.add(new EdbDoc.Text("組織." + year + "年度"), EdbDoc.Text.Space, expander.createButton("button1"))
									.limitDML("HTML"));
							ArrayList<ErdTable.RD_Teacher> list = new ArrayList<>();
							// Teacher composition uses direct children only, while the other
							// organization tables use three levels of descendants.
							for (ErdOrganization o : mgr.getChildren())
								list.add(o.getTableRD(new ErdTable.RD_Teacher(), year, false));
							ErdTable.RD_Teacher top_rd = mgr.getOrganization().getTableRD(new ErdTable.RD_Teacher(), year, false);
							con.add(createDataTable(et.duplicate(), expander, "組織.教員構成〔" + year + "〕", top_rd, list, false, false));
						}
					}
					for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
						ep.print(con);
					endSection(ep_html);
				}

				{
					// Teaching section: organization rows over descendants for each recent year,
					// then per-teacher rows for each year sorted by the teaching comparator.
					beginSection(ep_html, "授業担当");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_Teaching et = new ErdTable.T_Teaching(ErdTable.Type.O, erd_organizationColumns);
							con.add(createDescription(et.duplicate(), new BlockExpander("teaching-org-desc", true), "説明(組織.授業担当)"));
							for (int year = ErdCommon.erd_presentFiscalYear - ErdCommon.erd_recent_years + 1; year <= ErdCommon.erd_presentFiscalYear; ++year) {
								final BlockExpander expander = new BlockExpander("teaching-" + year + "-org", true);
								con.add(EdbDoc.createHeading(4)
										.add(new EdbDoc.Text("組織." + year + "年度"), EdbDoc.Text.Space, expander.createButton("button1"))
										.limitDML("HTML"));
								ArrayList<ErdTable.RD_Teaching> list = new ArrayList<>();
								for (ErdOrganization o : mgr.getDescendant())
									list.add(o.getTableRD(new ErdTable.RD_Teaching(), null, year, true));
								ErdTable.RD_Teaching top_rd = mgr.getOrganization().getTableRD(new ErdTable.RD_Teaching(), null, year,
										true);

								con.add(createDataTable(et.duplicate(), expander, "組織.授業担当〔" + year + "〕", top_rd, list, false, false));
							}
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_Teaching et = new ErdTable.T_Teaching(ErdTable.Type.P, ErdPerson.getTCColumns());
							con.add(createDescription(et, new BlockExpander("teaching-person-desc", true), "説明(教員.授業担当)"));
							for (int year = ErdCommon.erd_presentFiscalYear - ErdCommon.erd_recent_years + 1; year <= ErdCommon.erd_presentFiscalYear; ++year) {
								final BlockExpander expander = new BlockExpander("teaching-" + year, true);
								con.add(EdbDoc.createHeading(4)
										.add(new EdbDoc.Text("教員." + year + "年度"), EdbDoc.Text.Space, expander.createButton("button1"))
										.limitDML("HTML"));
								ArrayList<ErdTable.RD_Teaching> list = new ArrayList<>();
								for (ErdPerson p : getDataSetPersonList()) {
									list.add(p.getTableRD(new ErdTable.RD_Teaching(), null, year));
								}

								con.add(createDataTable(et.duplicate(), expander, "教員.授業担当〔" + year + "〕", null, list, true, true,
										ErdTable.RD_Teaching.createComparator()));
							}
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					// Student supervision over the recent window: one organization table and one
					// teacher table, each with its own description block.
					beginSection(ep_html, "学生指導(過去" + ErdCommon.erd_recent_years + "年間)");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_LeadingStudent et = new ErdTable.T_LeadingStudent(ErdTable.Type.O, erd_organizationColumns);
							con.add(createDescription(et, new BlockExpander("teaching-leading-org-desc", true), "説明(組織.学生指導)"));
							final BlockExpander expander = new BlockExpander("teaching-leading-org", true);
							con.add(EdbDoc.createHeading(4)
									.add(new EdbDoc.Text("組織.学生指導"), EdbDoc.Text.Space, expander.createButton("button1"))
									.limitDML("HTML"));
							ArrayList<ErdTable.RD_LeadingStudent> list = new ArrayList<>();
							for (ErdOrganization o : mgr.getDescendant())
								list.add(o.getTableRD(new ErdTable.RD_LeadingStudent(), true));
							ErdTable.RD_LeadingStudent top_rd = mgr.getOrganization().getTableRD(new ErdTable.RD_LeadingStudent(), true);
							con.add(createDataTable(et.duplicate(), expander, "組織.学生指導(5年間)", top_rd, list, false, false));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_LeadingStudent et = new ErdTable.T_LeadingStudent(ErdTable.Type.P, ErdPerson.getTCColumns());
							con.add(createDescription(et, new BlockExpander("teaching-leading-person-desc", true), "説明(教員.学生指導)"));
							final BlockExpander expander = new BlockExpander("teaching-leading", true);
							con.add(EdbDoc.createHeading(4)
									.add(new EdbDoc.Text("教員.学生指導"), EdbDoc.Text.Space, expander.createButton("button1"))
									.limitDML("HTML"));
							ArrayList<ErdTable.RD_LeadingStudent> list = new ArrayList<>();
							for (ErdPerson p : getDataSetPersonList())
								list.add(p.getTableRD(new ErdTable.RD_LeadingStudent()));
							con.add(createDataTable(et.duplicate(), expander, "教員.学生指導(5年間)", null, list, true, true));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					// Foreign student supervision, structured the same way as the student
					// supervision section.
					beginSection(ep_html, "留学生指導(過去" + ErdCommon.erd_recent_years + "年間)");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_ForeignStudent et = new ErdTable.T_ForeignStudent(ErdTable.Type.O, erd_organizationColumns);
							con.add(createDescription(et, new BlockExpander("teaching-foreign-org-desc", true), "説明(組織.留学生指導)"));
							final BlockExpander expander = new BlockExpander("teaching-foreign-org", japanese);
							con.add(EdbDoc.createHeading(4)
									.add(new EdbDoc.Text("組織.留学生指導"), EdbDoc.Text.Space, expander.createButton("button1"))
									.limitDML("HTML"));
							ArrayList<ErdTable.RD_ForeignStudent> list = new ArrayList<>();
							for (ErdOrganization o : mgr.getDescendant())
								list.add(o.getTableRD(new ErdTable.RD_ForeignStudent(), true));
							con.add(createDataTable(et.duplicate(), expander, "組織.留学生指導(5年間)",
									mgr.getOrganization().getTableRD(new ErdTable.RD_ForeignStudent(), true), list, false, false));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_ForeignStudent et = new ErdTable.T_ForeignStudent(ErdTable.Type.P, ErdPerson.getTCColumns());
							con.add(createDescription(et, new BlockExpander("teaching-foreign-person-desc", true), "説明(教員.留学生指導)"));
							final BlockExpander expander = new BlockExpander("teaching-foreign", japanese);
							con.add(EdbDoc.createHeading(4)
									.add(new EdbDoc.Text("教員.留学生指導"), EdbDoc.Text.Space, expander.createButton("button1"))
									.limitDML("HTML"));
							ArrayList<ErdTable.RD_ForeignStudent> list = new ArrayList<>();
							for (ErdPerson p : getDataSetPersonList())
								list.add(p.getTableRD(new ErdTable.RD_ForeignStudent()));
							con.add(createDataTable(et.duplicate(), expander, "教員.留学生指導(5年間)", null, list, true, true));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					// Organization article section: plain sums and per-teacher averages, each both
					// as totals and as yearly figures.
					beginSection(ep_html, "組織Scopus論文情報 (過去" + ErdCommon.erd_recent_years + "年間)");
					{
						EdbDoc.Container con = new EdbDoc.Container();
						final ErdTable.T_Articles et = new ErdTable.T_Articles(ErdTable.Type.O, erd_organizationColumns);
						con.add(createDescription(et, new BlockExpander("research-org-desc", true), "説明(組織.論文)"));
						con.add(create_research_organization_print_table(mgr, "組織.論文.単純総和", japanese, "research-org-total", false, false));
						con.add(create_research_organization_print_table(mgr, "組織.論文.教員平均", japanese, "research-per-teacher", true, false));

						con.add(create_research_organization_print_table(mgr, "組織.論文.単純総和(年平均)", japanese, "research-org-yearly", false,
								true));
						con.add(create_research_organization_print_table(mgr, "組織.論文.教員平均(年平均)", japanese, "research-per-teacher-yearly", true,
								true));
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					beginSection(ep_html, "教員Scopus論文情報 (過去" + ErdCommon.erd_recent_years + "年間)");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_Articles et = new ErdTable.T_Articles(ErdTable.Type.P, ErdPerson.getTCColumns());
							con.add(createDescription(et, new BlockExpander("research-person-desc", true), "説明(教員.論文)"));
							con.add(create_research_person_print_table(mgr, "教員.論文.単純総和", japanese, "research-teacher", false));
							con.add(create_research_person_print_table(mgr, "教員.論文.年平均", japanese, "research-teacher-yearly", true));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					// One overall subject table, then one teacher table for each subject in the
					// list. Subjects without teachers add nothing.
					beginSection(ep_html, "Scopus分野情報 (過去" + ErdCommon.erd_recent_years + "年間)");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_Articles et = new ErdTable.T_Articles(ErdTable.Type.S, ErdScopusSubject.erd_subjectColumns);
							con.add(createDescription(et, new BlockExpander("research-subject-desc", true), "説明(分野.論文)"));
							con.add(create_research_subject_print_table(mgr, "分野.論文.単純総和", japanese, "research-subject"));
							for (ASJCSubject subject : ErdScopusSubject.getSubjectList()) {
								final String abbrev = subject.getAbbreviation("(Unknown)");
								con.add(create_research_subject_print_table(mgr, "分野(" + abbrev + ").教員.単純総和", japanese, "research-subject-"
										+ abbrev, subject, false));
							}
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					beginSection(ep_html, "教員.共著者数 (過去" + ErdCommon.erd_recent_years + "年間)");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_Collaborator et = new ErdTable.T_Collaborator(ErdTable.Type.P, ErdPerson.getTCColumns());
							con.add(createDescription(et, new BlockExpander("collaborator-person-desc", true), "説明(教員.共著者数)"));
							con.add(create_collaborator_person_print_table(mgr, "教員.共著者数", japanese, "collaborator-person"));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					// Organization income: plain sums and per-teacher averages over the budget
					// years.
					beginSection(ep_html, "組織.外部資金(" + ErdCommon.ErdBudgetYears_String + ")");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_Income et = new ErdTable.T_Income(ErdTable.Type.O, erd_organizationColumns);
							con.add(createDescription(et, new BlockExpander("income-org-desc", true), "説明(組織.外部資金)"));
							con.add(create_income_organization_print_table(mgr, "組織.外部資金.単純総和", japanese, "income-org-total", false));
							con.add(create_income_organization_print_table(mgr, "組織.外部資金.教員平均", japanese, "income-per-teacher", true));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					beginSection(ep_html, "教員.外部資金(" + ErdCommon.ErdBudgetYears_String + ")");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_Income et = new ErdTable.T_Income(ErdTable.Type.P, ErdPerson.getTCColumns());
							con.add(createDescription(et, new BlockExpander("income-person-desc", true), "説明(教員.外部資金)"));
							con.add(create_income_person_print_table(mgr, "教員.外部資金(" + ErdCommon.ErdBudgetYears_String + ")", japanese, "income-teacher",
									true));
							con.add(create_income_person_print_table(mgr, "教員.外部資金2(" + ErdCommon.ErdBudgetYears_String + ")", japanese, "income-teacher2",
									false));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					// Evaluation-sheet tables, a sum and an average, for every year returned by
					// getEKPIYearList.
					beginSection(ep_html, "組織.業績評価");

					{
						{
							EdbDoc.Container con = new EdbDoc.Container();
							{
								final ErdEvalSheet.T_EvalSheet et = new ErdEvalSheet.T_EvalSheet(ErdTable.Type.O, erd_organizationColumns);
								con.add(createDescription(et, new BlockExpander("evalsheet-org-desc", true), "説明(組織.業績評価)"));
								for (String year : ErdCommon.erdMgr.getEKPIYearList()) {
									con.add(create_evalsheet_organization_print_table(mgr, year, "組織.業績評価-" + year + ".単純総和", japanese,
											"evalsheet-org-total", false));
									con.add(create_evalsheet_organization_print_table(mgr, year, "組織.業績評価-" + year + ".教員平均", japanese,
											"evalsheet-per-teacher", true));
								}
							}
							for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
								ep.print(con);
						}
					}
					endSection(ep_html);
				}

				{
					beginSection(ep_html, "教員.業績評価");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdEvalSheet.T_EvalSheet et = new ErdEvalSheet.T_EvalSheet(ErdTable.Type.P, ErdPerson.getTCColumns());
							con.add(createDescription(et, new BlockExpander("evalsheet-person-desc", true), "説明(教員.業績評価)"));
							for (String year : ErdCommon.erdMgr.getEKPIYearList())
								con.add(create_evalsheet_person_print_table(mgr, year, "教員.業績評価-" + year, japanese,
										"evalsheet-" + year + "-teacher"));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					// EKPI tables for the same list of years, each year as a sum and as a
					// per-teacher average.
					beginSection(ep_html, "組織.EKPI");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdEKPI.T_EKPI et = new ErdEKPI.T_EKPI(ErdTable.Type.O, erd_organizationColumns);
							con.add(createDescription(et, new BlockExpander("ekpi-org-desc", true), "説明(組織.EKPI)"));
							for (String year : ErdCommon.erdMgr.getEKPIYearList()) {
								con.add(create_ekpi_organization_print_table(mgr, year, "組織.EKPI-" + year + ".単純総和", japanese, "ekpi-" + year
										+ "-org-total", false));
								con.add(create_ekpi_organization_print_table(mgr, year, "組織.EKPI-" + year + ".教員平均", japanese, "ekpi-" + year
										+ "-per-teacher", true));
							}
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					beginSection(ep_html, "教員.EKPI");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdEKPI.T_EKPI et = new ErdEKPI.T_EKPI(ErdTable.Type.P, ErdPerson.getTCColumns());
							con.add(createDescription(et, new BlockExpander("ekpi-person-desc", true), "説明(教員.EKPI)"));
							for (String year : ErdCommon.erdMgr.getEKPIYearList())
								con.add(create_ekpi_person_print_table(mgr, year, "教員.EKPI-" + year, japanese, "ekpi-" + year + "-teacher"));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				// Order at the end: page tail, close the page, end the spreadsheet, then save it.
				make_ending(mgr, datasetPage, ecuss, true);
				datasetPage.close();
				ecuss.printEnd();
				((EdbDocUSS) ecuss.getDoc().getEngine())//
						.getUSS()
						.saveSpreadSheets(new File(orgDir, DataSet_Name), 65, ErdCommon.ussSaverMgr);
			} catch (IOException ex) {
				System.err.println(ex);
			}
		}


		/**
		 * The description appears inside a collapsible block for HTML and as plain content for
		 * every other output.
		 */
		private <D extends ErdTable.RowData> EdbDoc.Content createDescription(ErdTable<D> et,ErdPage.BlockExpander expander,String title){
			EdbDoc.Content description =et.createDescriptionTable(title);
			return new EdbDoc.Container(
				new EdbDoc.Container(
					EdbDoc.createHeading(4)
						.add(new EdbDoc.Text("項目の説明"), EdbDoc.Text.Space, expander.createButton("button1")),
					expander.createBlock(true,description)
				).limitDML("HTML"),
				description.limitExceptDML("HTML")
			);
		}
		private <D extends ErdTable.RowData> EdbDoc.Content createDataTable(ErdTable<D> et,ErdPage.BlockExpander expander,String title,D top_rd,List<D> list,boolean printTotal,boolean printAverage){
			return createDataTable(et,expander,title,top_rd,list,printTotal,printAverage,null);
		}
		private <D extends ErdTable.RowData> EdbDoc.Content createDataTable(ErdTable<D> et,ErdPage.BlockExpander expander,String title,D top_rd,List<D> list,boolean printTotal,boolean printAverage,Comparator<D> comparator){
			// Builds two versions of the table. table1 holds the top row, every data row and the
			// optional total and average rows; table2 holds only the top, total and average rows.
			// HTML shows table1 expanded and table2 collapsed through the expander, and other
			// outputs get table1 only. The average divides the accumulated total by the row count.
			// Example: three rows totalling 9 give an average row of 3.
			double num=0.0;
			EdbDoc.Container	table1=EdbDoc.createTable(HTML.Style.Width_p100);
								table1.add(EdbDoc.createTableTitle(title));
								table1.add(et.createHeader().enclosedBy(EdbDoc.CT.TableHead));
			EdbDoc.Container	body1=EdbDoc.createTableBody();
								if(top_rd!=null) body1.add(et.createCells(top_rd.provider,top_rd).enclosedBy(EdbDoc.CT.TableRow));
								// Sorting happens before rows are added, so both the order and the
								// totals come from the sorted list.
								if(comparator!=null) list=et.sort(list,comparator);
								for(D rd:list){
										body1.add(et.createCells(rd.provider,rd).enclosedBy(EdbDoc.CT.TableRow));
								et.accumulate(rd);
								num+=1.0;
								}
								if(printTotal) body1.add(et.createCells("合計").enclosedBy(EdbDoc.CT.TableRow));
								if(printAverage&&num>0.0) body1.add(et.duplicate().divideBy(num).createCells("平均").enclosedBy(EdbDoc.CT.TableRow));
								table1.add(body1);

			// table2 reuses the totals accumulated in et while table1 was built, so it must be
			// built afterwards.
			EdbDoc.Container	table2=EdbDoc.createTable(HTML.Style.Width_p100);
								table2.add(EdbDoc.createTableTitle(title));
								table2.add(et.createHeader().enclosedBy(EdbDoc.CT.TableHead));
			EdbDoc.Container	body2=EdbDoc.createTableBody();
								if(top_rd!=null) body2.add(et.createCells(top_rd.provider,top_rd).enclosedBy(EdbDoc.CT.TableRow));
								if(printTotal) body2.add(et.createCells("合計").enclosedBy(EdbDoc.CT.TableRow));
								if(printAverage&&num>0.0) body2.add(et.duplicate().divideBy(num).createCells("平均").enclosedBy(EdbDoc.CT.TableRow));
								table2.add(body2);

			return new EdbDoc.Container(
				new EdbDoc.Container(
					expander.createBlock(true ,table1),
					expander.createBlock(false,table2)
				).limitDML("HTML"),
				table1.limitExceptDML("HTML")
			);
		}
    }


	////[教員]
	ErdTable.RD_Teacher getTableRD(EdbEID person,ErdTable.RD_Teacher rd,int year){
		// Classifies one person for fiscal year Y by the highest rank among their full-time
		// teacher titles whose period contains May 1 of Y. Exactly one of t_teacher1..5 is then
		// set to 1.0, with rank 5 mapping to t_teacher1 and rank 1 to t_teacher5; no match leaves
		// all at zero. Unlisted title EIDs print a warning and do not count, and EID 0 is ignored
		// silently.
		EdbDate date=new EdbDate(year,5,1);
		int tl=0;
		ErdOrgPerson op=hm_person_info.get(person);
		if(op!=null){
			for(TitlePeriod tp:new ArrayList<TitlePeriod>(op.s_title_period)){
				if(!tp.isFullTimeTeacher()) continue;
				if(!tp.period.isInner(date)) continue;
				switch(tp.title.get()){
				case 0:
						break;
				case  10045:
				case  83223:
				case 104093:
				case 176537:
				case 231390:
				case 244823:
				case 289837:
						// Each group only raises tl, so the highest rank among matching titles
						// wins. Example: matching titles from the rank-4 and rank-2 groups give tl
						// 4 and set t_teacher2.
						do{ if(tl<5) tl=5; }while(false);
						break;

				case  10047:
				case 104094:
				case 144963:
				case 151512:
				case 151513:
				case 289838:
						do{ if(tl<4) tl=4; }while(false);
						break;

				case  10048:
				case 104095:
				case 176538:
				case 289839:
						do{ if(tl<3) tl=3; }while(false);
						break;

				case  10049:
				case 104096:
				case 151514:
				case 151515:
				case 151516:
				case 151517:
				case 164619:
				case 176539:
				case 289840:
						do{ if(tl<2) tl=2; }while(false);
						break;
				case  82836:
				case  72731:
				case  73393:
						do{ if(tl<1) tl=1; }while(false);
						break;
				default:
					System.err.println("ErdPerson.getTableRD(RD_Teacher): Unknown Title(EID="+tp.title.get()+")");
				}
			}
		}
		switch(tl){
		case 1: rd.t_teacher5=1.0;  break;
		case 2: rd.t_teacher4=1.0;	break;
		case 3:	rd.t_teacher3=1.0;	break;
		case 4:	rd.t_teacher2=1.0;	break;
		case 5: rd.t_teacher1=1.0;	break;
		}
		rd.provider=this;
		rd.link="dataset.html";
		rd.anchor="teacher";
		return rd;
	}
	/**
	 * Sums the per-person classification for the fiscal year. With doAverage the sum is divided by
	 * the sum of availability ratios.
	 */
	ErdTable.RD_Teacher getTableRD(ErdTable.RD_Teacher rd,int fiscalYear,boolean doAverage){
		double num=0.0;
		for(ErdPerson p:getDataSetPersonList()){
				rd.accumulate(getTableRD(p.person.eid(),new ErdTable.RD_Teacher(),fiscalYear));
				num+=p.getAvailableRatio();
		}
		if(doAverage) rd.divideBy(num);
		rd.provider=this;
		rd.link="dataset.html";
		rd.anchor="teacher";
		return rd;
	}

	////[授業担当]
	ErdTable.RD_Teaching getTableRD(ErdTable.RD_Teaching rd,HashSet <String> s_courses,int fiscalYear,boolean doAverage){
		// Sums each dataset teacher's teaching row for the fiscal year and course set (null is
		// passed by the dataset page). With doAverage it divides by the ratio sum.
		double num=0.0;
		for(ErdPerson p:getDataSetPersonList()){
				rd.accumulate(p.getTableRD(new ErdTable.RD_Teaching(),s_courses,fiscalYear));
				num+=p.getAvailableRatio();
		}
		if(doAverage) rd.divideBy(num);
		rd.provider=this;
		rd.link="dataset.html";
		rd.anchor="teaching";
		return rd;
	}

	////[授業担当(主指導学生)]
	ErdTable.RD_LeadingStudent getTableRD(ErdTable.RD_LeadingStudent rd,boolean doAverage){
		// Sums each dataset teacher's student supervision row, dividing by the ratio sum when
		// averaging.
		double num=0.0;
		for(ErdPerson p:getDataSetPersonList()){
				rd.accumulate(p.getTableRD(new ErdTable.RD_LeadingStudent()));
				num+=p.getAvailableRatio();
		}
		if(doAverage) rd.divideBy(num);
		rd.provider=this;
		rd.link="dataset.html";
		rd.anchor="leading";
		return rd;
	}

	////[授業担当(留学生数)]
	ErdTable.RD_ForeignStudent getTableRD(ErdTable.RD_ForeignStudent rd,boolean doAverage){
			// Sums each dataset teacher's foreign student row, dividing by the ratio sum when
			// averaging.
			double num=0.0;
			for(ErdPerson p:getDataSetPersonList()){
				rd.accumulate(p.getTableRD(new ErdTable.RD_ForeignStudent()));
				num+=p.getAvailableRatio();
			}
			if(doAverage) rd.divideBy(num);
			rd.provider=this;
			rd.link="dataset.html";
			rd.anchor="leading-foreign";
			return rd;
	}







	//授業担当リスト
	class OrganizationLectureListMaker  {
			File orgDir;
			String name;
			OrganizationLectureListMaker(File dir,String n){
					orgDir=dir;
					name=n;
			}
			/**
			 * For each recent year, gathers every dataset teacher's lectures into one sorted set.
			 * It then writes five tables filtered by course category: common education,
			 * undergraduate, both, graduate, and all. The workbook is saved under name in orgDir.
			 */
			public void execute(AdditionalInformationMaker mgr){
				try{
					EdbPrint ecuss=EdbPrint.getInstance(ErdCommon.erdMgr.getEDB(),"SPREADSHEET",EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(),new EdbDocUSS()));
									ecuss.printStart("担当授業リスト");
									ecuss.print(new ErdTable.T_Lecture(ErdTable.Type.P,null).createDescriptionTable("説明(授業担当)"));
					for(int year=ErdCommon.erd_presentFiscalYear-ErdCommon.erd_recent_years+1;year<=ErdCommon.erd_presentFiscalYear;year++){
						TreeSet <ErdPerson.ListingLecture> list=new TreeSet <ErdPerson.ListingLecture>();
						for(ErdPerson p:getDataSetPersonList()){
							p.collectLecture(list,year);
						}
						ecuss.print(createLectureTable("共通教育〔"+year+"〕",new HashSet <String> (Arrays.asList(new String[]{"共通教育"})),list));
						ecuss.print(createLectureTable("学部〔"+year+"〕",new HashSet <String> (Arrays.asList(new String[]{"学部"})),list));
						ecuss.print(createLectureTable("共通教育＋学部〔"+year+"〕",new HashSet <String> (Arrays.asList(new String[]{"共通教育","学部"})),list));
						ecuss.print(createLectureTable("大学院〔"+year+"〕",new HashSet <String> (Arrays.asList(new String[]{"大学院"})),list));
						ecuss.print(createLectureTable("全て〔"+year+"〕",null,list));
					}
					ecuss.printEnd();
					((EdbDocUSS)ecuss.getDoc().getEngine()).getUSS().saveSpreadSheets(new File(orgDir,name),65,ErdCommon.ussSaverMgr);
				}catch(IOException ex){
					System.err.println(ex);
				}
			}
			private EdbDoc.Content createLectureTable(String title,HashSet <String> s_courses,Set <ErdPerson.ListingLecture> list){
						// Skips lectures outside the course set (null means all) and lectures with
						// no credits or takers. Each remaining row is added to the running total,
						// which is printed as a closing total row. The row is appended in finally,
						// so it is added even when creating its cells throws.
						EdbDoc.Container table=EdbDoc.createTable();
									table.add(EdbDoc.createTableTitle(title));
									table.add(new ErdTable.T_Lecture(ErdTable.Type.N,null).createHeader().enclosedBy(EdbDoc.CT.TableHead));
						EdbDoc.Container body=EdbDoc.createTableBody();
						ErdTable.T_Lecture et=new ErdTable.T_Lecture(ErdTable.Type.N,null);
						for(ErdPerson.ListingLecture ll:list){
							if(s_courses!=null&&!s_courses.contains(ll.getCourse())) continue;
							if(ll.getCredits()<=0.0) continue;
							if(ll.getTakers()<=0.0) continue;
							EdbDoc.Container row=EdbDoc.createTableRow();
							try{
								et.accumulate(ll.getTableRD(new ErdTable.RD_Lecture()));
								row.add(et.createCells(ll.getTableRD(new ErdTable.RD_Lecture())));
							}finally{
								body.add(row);
							}
						}
						body.add(et.createCells("合計").enclosedBy(EdbDoc.CT.TableRow));
									table.add(body);
						return table;
			}
	}
	//授業担当リスト(教員別)
	class OrganizationLectureList2Maker  {
			File orgDir;
			String name;
			OrganizationLectureList2Maker(File dir,String n){
					orgDir=dir;
					name=n;
			}
			/**
			 * For each recent year, one table lists each dataset teacher's lectures that have
			 * credits and takers, with every row labelled with the teacher.
			 */
			public void execute(AdditionalInformationMaker mgr){
				try{
					EdbPrint ecuss=EdbPrint.getInstance(ErdCommon.erdMgr.getEDB(),"SPREADSHEET",EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(),new EdbDocUSS()));
									ecuss.printStart("担当授業リスト");
									ecuss.print(new ErdTable.T_Lecture_TELVABEX(ErdTable.Type.P,ErdPerson.getTCColumns()).createDescriptionTable("説明(授業担当)"));
					for(int year=ErdCommon.erd_presentFiscalYear-ErdCommon.erd_recent_years+1;year<=ErdCommon.erd_presentFiscalYear;year++){
						EdbDoc.Container table=EdbDoc.createTable();
										table.add(EdbDoc.createTableTitle(""+year));
										table.add(new ErdTable.T_Lecture_TELVABEX(ErdTable.Type.P,ErdPerson.getTCColumns()).createHeader().enclosedBy(EdbDoc.CT.TableHead));
						EdbDoc.Container body=EdbDoc.createTableBody();
						ErdTable.T_Lecture_TELVABEX et=new ErdTable.T_Lecture_TELVABEX(ErdTable.Type.P,ErdPerson.getTCColumns());
						for(ErdPerson p:getDataSetPersonList()){
							TreeSet <ErdPerson.ListingLecture> list=new TreeSet <ErdPerson.ListingLecture>();
							p.collectLecture(list,year);
							for(ErdPerson.ListingLecture ll:list){
								if(ll.getCredits()<=0.0) continue;
								if(ll.getTakers()<=0.0) continue;
								body.add(et.createCells(p,ll.getTableRD(new ErdTable.RD_Lecture_TELVABEX())).enclosedBy(EdbDoc.CT.TableRow));
							}
						}
										table.add(body);
						ecuss.print(table);
					}
					ecuss.printEnd();
					((EdbDocUSS)ecuss.getDoc().getEngine()).getUSS().saveSpreadSheets(new File(orgDir,name),65,ErdCommon.ussSaverMgr);
				}catch(IOException ex){
					System.err.println(ex);
				}
			}
	}
	//担当講義・科目リスト
	class OrganizationLectureList3Maker  {
			File orgDir;
			String name;
			OrganizationLectureList3Maker(File dir,String n){
					orgDir=dir;
					name=n;
			}
			/**
			 * Same layout as the per-teacher lecture list, but filled from collectSubject and with
			 * no credit or taker filter.
			 */
			public void execute(AdditionalInformationMaker mgr){
				try{
					EdbPrint ecuss=EdbPrint.getInstance(ErdCommon.erdMgr.getEDB(),"SPREADSHEET",EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(),new EdbDocUSS()));
									ecuss.printStart("担当授業リスト");
									ecuss.print(new ErdTable.T_Lecture_TELVABEX(ErdTable.Type.P,ErdPerson.getTCColumns()).createDescriptionTable("説明(授業担当)"));
					for(int year=ErdCommon.erd_presentFiscalYear-ErdCommon.erd_recent_years+1;year<=ErdCommon.erd_presentFiscalYear;year++){
						EdbDoc.Container table=EdbDoc.createTable();
										table.add(EdbDoc.createTableTitle(""+year));
										table.add(new ErdTable.T_Lecture_TELVABEX(ErdTable.Type.P,ErdPerson.getTCColumns()).createHeader().enclosedBy(EdbDoc.CT.TableHead));
						EdbDoc.Container body=EdbDoc.createTableBody();
						ErdTable.T_Lecture_TELVABEX et=new ErdTable.T_Lecture_TELVABEX(ErdTable.Type.P,ErdPerson.getTCColumns());
						for(ErdPerson p:getDataSetPersonList()){
							TreeSet <ErdPerson.ListingLecture> list=new TreeSet <ErdPerson.ListingLecture>();
							p.collectSubject(list,year);
							for(ErdPerson.ListingLecture ll:list){
								body.add(et.createCells(p,ll.getTableRD(new ErdTable.RD_Lecture_TELVABEX())).enclosedBy(EdbDoc.CT.TableRow));
							}
						}
										table.add(body);
						ecuss.print(table);
					}
					ecuss.printEnd();
					((EdbDocUSS)ecuss.getDoc().getEngine()).getUSS().saveSpreadSheets(new File(orgDir,name),65,ErdCommon.ussSaverMgr);
				}catch(IOException ex){
					System.err.println(ex);
				}
			}
	}
}
