package jp.ac.ixteria.edb.erd;

import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.CiNii;
import jp.ac.ixteria.db.logistics.DOI;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.TUIR;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson;
import jp.ac.ixteria.db.logistics.tuir.ArticleID;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.tuple.EdbArticle;

public class ErdPerson implements ImageObserver, ErdTable.DataProvider {

    /*======================================================================*
     * Scopus
     *======================================================================*/

    HashSet<EdbEID> s_recent_scopus_articles = new HashSet<>(); /* 直近のScopus論文 */

    /**
     * Recent Scopus articles are recorded only when their date lies inside this period. While it
     * is null nothing is recorded.
     */
    EdbDate2 availablePeriod = null;

    /* 共同研究者リスト */
    Set<ErdPerson> s_collaborators = new HashSet<>();
    /**
     * Coauthors who appear before this person in the author order of at least one article. It is a
     * subset of s_collaborators.
     */
    Set<ErdPerson> s_collaboratorsL = new HashSet<>();

    /* 研究指導 */
    Set<UTLFId> s_leading_bachelor = new HashSet<>(); //卒論
    Set<UTLFId> s_leading_master = new HashSet<>(); //修論
    Set<UTLFId> s_leading_doctor = new HashSet<>(); //博士論文

    /**
     * Each of these is the union of this person's own entries and those of the coauthors of every
     * rendered article.
     */
    Set<UTLFId> s_leading_bachelor2 = new HashSet<>(); //卒論(共同研究者を含む)
    Set<UTLFId> s_leading_master2 = new HashSet<>(); //修論(共同研究者を含む)
    Set<UTLFId> s_leading_doctor2 = new HashSet<>(); //博士論文(共同研究者を含む)

    /* 予算 */
    HashSet<UTLFId> s_budget_incomes = new HashSet<>();
    HashSet<UTLFId> s_budget_incomes2 = new HashSet<>();

    /**
     * コンテントの生成
     *
     */
    abstract class CreateContentFunc {

        abstract EdbDoc.Content create(EdbPrint ep, EdbTuple tuple);

        abstract EdbDoc.Content create(EdbPrint ep, UDict udict);

        abstract EdbDoc.Content create(EdbPrint ep, RMJson.RM_BaseSet rm);
    }

    /**
     * リストコンテントの生成
     *
     * @param ep       EdbPrint
     * @param list     リスト
     * @param pfunc    コンテント生成ルーチン
     * @param mode     コントロールモード
     * @param footnote 脚注
     * @param all      TeX出力で件数を制限しない
     * @return リスト情報のコンテント
     */
    private EdbDoc.Container erd_catalogue_create_in_table(EdbPrint ep,
                                                           Collection<? extends Object> list,
                                                           CreateContentFunc pfunc,
                                                           int mode,
                                                           EdbDoc.Content footnote,
                                                           boolean all) {
        EdbDoc.Container container = new EdbDoc.Container();
        int n = 1;
        // Bits of mode used for HTML: 1 ○ mark, 2 table width 100%, 4 "listing" class, 8 no 100%
        // width on the content cell, 16 no reference button, 32 row number, 64 tuple content
        // without a wrapping cell or article detail, 128 no ixdevel button. Any DML other than
        // HTML or TeX returns an empty container.
        if (ep.getDML().equals("HTML")) { // HTML-DML
            // An empty or null list in HTML gives an empty container, so the footnote is dropped
            // as well.
            if (list != null && list.size() > 0) {
                EdbDoc.Container table = EdbDoc.createTable(HTML.Style.Border_none).bgc("white");
                if ((mode & 2) != 0) // 表の幅を100%
                    table.add(HTML.Attr.Width_p100);
                if ((mode & 4) != 0) // "listing"
                    table.add(ErdCommon.HTML_class_listing);
                // Items of other types still get the mark and number cells and still advance n.
                for (Object obj : list) {
                    EdbDoc.Container tr = EdbDoc.createTableRow(EdbDoc.TextAlign.Top);
                    if (obj instanceof EdbTuple) {
                        // The row id "eid-" plus the EID lets a page anchor jump to this row.
                        tr.add(HTML.Attr.v_id("eid-" + ((EdbTuple) obj).eid().get()));
                    }
                    if ((mode & 1) != 0) // ○印
                        tr.add(EdbDoc.createCell("○", new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
                    if ((mode & 32) != 0) // 番号つけ
                        tr.add(EdbDoc.createCell(n + ".", new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
                    if (obj instanceof EdbTuple) {
                        EdbTuple tuple = (EdbTuple) obj;
                        if ((mode & 64) != 0) {
                            tr.add(pfunc.create(ep, tuple));
                        } else {
                            EdbDoc.Container td = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,
                                    ((mode & 8) != 0 ? null : HTML.Attr.Width_p100)});
                            td.add(pfunc.create(ep, tuple));
                            if (tuple.isArticle()) {
                                td.add(erd_create_article_detail(ep, (EdbArticle) tuple));
                            }
                            tr.add(td);
                        }
                        if ((mode & 16) == 0) {
                            tr.add(EdbDoc.createCell(HTML.createJavaScript("edb_ref_by_eid(" + tuple.eid().get() + ",'button2');"),
                                    new EdbDoc.AttributeSpi[]{ErdCommon.HTML_class_wideScreen}));
                        }
                    } else if (obj instanceof UDict) {
                        UDict ngram = (UDict) obj;
                        tr.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,
                                ((mode & 8) != 0 ? null : HTML.Attr.Width_p100)}).add(pfunc.create(ep, ngram)));
                    } else if (obj instanceof RMJson.RM_BaseSet) {
                        RMJson.RM_BaseSet bs = (RMJson.RM_BaseSet) obj;
                        tr.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,
                                (((mode & 8) != 0) ? null : HTML.Attr.Width_p100)}).add(pfunc.create(ep, bs)));
                        if ((mode & 128) == 0) {
                            EdbDoc.Container cell = EdbDoc.createCell();
                            String url = bs.getAtId();
                            if (TextUtility.textIsValid(url)) {
                                // The id names the API host, so it is rewritten to the public host
                                // that a browser can open in a new window.
                                url = url.replace("api.ixdevel.jp", "ixdevel.jp");
                                cell.delimit(EdbDoc.Text.NewLine).add(HTML.createInput_button(new EdbDoc.Text("ixdevel"),
                                        HTML.Attr.v_class("button2"),
                                        HTML.Attr.v_onclick("window.open('" + url + "', '_blank');")));
                            }
                            tr.add(cell);
                        }
                    }
                    table.add(tr);
                    n++;
                }
                container.add(table);
                if (footnote != null) {
                    container.add(EdbDoc.createParagraph(EdbDoc.TextSize.p90).addText("(").add(footnote).addText(")"));
                }
            }
        } else if (ep.getDML().equals("TeX")) {
            if (list != null && list.size() > 0) {
                for (Object obj : list) {
                    // Mask 33 is bits 1 and 32, so either the ○ mark or numbering gives a bullet
                    // in TeX, which shows no number.
                    if ((mode & 33) != 0) // ○印・番号つけ
                        container.add(new EdbDoc.RawText("\\BULLET{}"));
                    if (obj instanceof EdbTuple)
                        container.add(pfunc.create(ep, (EdbTuple) obj), new EdbDoc.RawText(" %\n"));
                    else if (obj instanceof UDict)
                        container.add(pfunc.create(ep, (UDict) obj), new EdbDoc.RawText(" %\n"));
                    else if (obj instanceof RMJson.RM_BaseSet)
                        container.add(pfunc.create(ep, (RMJson.RM_BaseSet) obj), new EdbDoc.RawText(" %\n"));
                    n++;
                    // TeX output stops after 1000 items unless all is true. n starts at 1 and is
                    // raised after each item, so it first exceeds 1000 right after the 1000th
                    // item. For a list of 1500 items, 1000 are printed and the rest is summarised
                    // as \他{500}. A list of exactly 1000 items prints in full with no summary.
                    if ((all == false) && n > 1000 && list.size() > 1000) {
                        container.add(new EdbDoc.RawText("\\他{" + (list.size() - 1000) + "}%\n"));
                        break;
                    }
                }
            } else {
                // In TeX an empty or null list still produces a marker, unlike in HTML.
                container.add(new EdbDoc.RawText("{\\NONE}"));
            }
        }
        return container;
    }

    private static final MLText mlt_Detail =
            new MLText("詳細", "Detail");
    private static final MLText mlt_ShowDetail =
            new MLText("詳細を表示", "Show Detail");
    private static final MLText mlt_Summary =
            new MLText("要約", "Summary");
    private static final MLText mlt_Keyword =
            new MLText("キーワード", "Keyword");

    /* 論文URLリスト */
    final SMValue s_DOIs = new SMValue();
    final SMValue s_PubMed_PMIDs = new SMValue();
    final SMValue s_CiNii_CRIDs = new SMValue();
    final SMValue s_scopus_eids = new SMValue();

    /**
     * Rendering an article also fills this person's state as a side effect. It records DOI, PMID,
     * CRID and Scopus ids when erd_ScopusMasterlist is set, recent Scopus articles, collaborators,
     * and the combined supervision and budget sets. The caller must render every article before
     * using those sets.
     */
    private EdbDoc.Content erd_create_article_detail(EdbPrint ep, EdbArticle article) {
        boolean japanese = !ep.languageIsEnglish();
        EdbDatum summary = EdbTC.getFirstDatum(article.seek("@.summary"));
        EdbTC keywords = article.seek("@.keyword");
        DOI doi = article.getDOI();
        PubMed.PMID pmid = article.getPMID();
        CiNii.CRID crid = article.getCRID();
        article.getWOS();
        Set<Scopus.ScopusArticleId> s_scopusIds = article.getScopusArticleIds();
        Logistics.Id repo_id = TUIR.retrieveArticleID(article.createLogisticsId());
        String repositoryid = (repo_id != null) ? repo_id.getLocalId(1) : null;

        EdbDoc.Container container = new EdbDoc.Container();

        MLText.ML ml = japanese ? MLText.JA : MLText.EN;

        EdbDoc.Container detailList = EdbDoc.createListing(EdbDoc.ListingType.Definition);
        // The summary term is added only when at least one language version is usable, so the list
        // never gets an empty entry.
        if (summary != null &&
                (summary.EnglishIsUsable() || summary.JapaneseIsUsable()))
            detailList.add(EdbDoc.createDefinitionTerm("(" + mlt_Summary.get(ml) + ")"),
                    EdbDoc.createDefinitionDescription(HTML.Style.TextIndent_1em).add(
                            ep.createContent(article, null, null, "@.summary", new EdbDoc.Text(", "), null, null, 0)));
        if (keywords != null && keywords.hasDatum())
            detailList.add(EdbDoc.createDefinitionTerm("(" + mlt_Keyword.get(ml) + ")"),
                    EdbDoc.createDefinitionDescription(HTML.Style.TextIndent_1em).
                            add(ep.createContent(article, null, null, "@.keyword", new EdbDoc.Text(" / "), null, null, 0)));
        if (TextUtility.textIsValid(repositoryid)) {
            detailList.add(EdbDoc.createDefinitionTerm("(" + TUIR.getName().get(ml) + ")"),
                    EdbDoc.createDefinitionDescription().add(new EdbDoc.Text("● Metadata: "),
                            new EdbDoc.Text(repositoryid).linkTo(ArticleID.getArticleURL(repo_id).get(ml),
                                    HTML.Attr.Target_blank,
                                    EdbDoc.TextWeight.Bold)
                    ));
        }
        if (Logistics.isValid(doi))
            detailList.add(EdbDoc.createDefinitionTerm("(" + new MLText("出版サイトへのリンク", "Link to Publication Site").get(ml) + ")"),
                    EdbDoc.createDefinitionDescription().add(new EdbDoc.Text("● Publication site (DOI): "), new EdbDoc.Text(doi.getLocalId(1)).linkTo(doi.createURL(), HTML.Attr.Target_blank, EdbDoc.TextWeight.Bold)));
        EdbDoc.Container searchSiteLinks = new EdbDoc.Container();
        if (Logistics.isValid(pmid)) searchSiteLinks.add(EdbDoc.createDefinitionDescription().add(new EdbDoc.Text("● PubMed @ National Institutes of Health, US National Library of Medicine (PMID): "), new EdbDoc.Text(pmid.getLocalId(1)).linkTo(pmid.createURL(), HTML.Attr.Target_blank, EdbDoc.TextWeight.Bold)));
        if (Logistics.isValid(crid)) searchSiteLinks.add(EdbDoc.createDefinitionDescription().add(new EdbDoc.Text("● CiNii @ " + new MLText("国立情報学研究所", "National Institute of Informatics").get(ml) + " (CRID): "), new EdbDoc.Text(crid.getLocalId(1)).linkTo(crid.createURL(), HTML.Attr.Target_blank, EdbDoc.TextWeight.Bold)));
        URL url = null;
        boolean linked = false;
        // Used only to build search URLs when no direct Scopus link exists.
        EdbExtDB_Scopus scopus = new EdbExtDB_Scopus(ErdCommon.erdMgr.getEDB());
        for (Scopus.ScopusArticleId scopusid : s_scopusIds) {
            if ((url = scopusid.createURL()) != null) {
                searchSiteLinks.add(EdbDoc.createDefinitionDescription().add(new EdbDoc.Text("● Summary page in Scopus @ Elsevier: "),
                        new EdbDoc.Text(scopusid.getLocalId(1)).linkTo(
                                url, HTML.Attr.Target_blank,
                                HTML.Attr.v_title("You must login to 'Scopus', before referring this link."), EdbDoc.TextWeight.Bold)));
                linked = true;
            }
        }
        // Scopus search links by PMID and DOI are offered only when no article id gave a direct
        // Scopus URL. Both search links may appear together.
        if (linked == false) {
            if (Logistics.isValid(pmid)) {
                if ((url = scopus.getSearchURL("PMID", pmid.getLocalId(1))) != null) {
                    searchSiteLinks.add(EdbDoc.createDefinitionDescription().add(new EdbDoc.Text("● Search Scopus @ Elsevier (PMID): "),
                            new EdbDoc.Text(pmid.getLocalId(1)).linkTo(
                                    url, HTML.Attr.Target_blank,
                                    HTML.Attr.v_title("You must login to 'Scopus', before referring this link."), EdbDoc.TextWeight.Bold)));
                }
            }
            if (Logistics.isValid(doi)) {
                if ((url = scopus.getSearchURL("DOI", doi.getLocalId(1))) != null) {
                    searchSiteLinks.add(EdbDoc.createDefinitionDescription().add(new EdbDoc.Text("● Search Scopus @ Elsevier (DOI): "),
                            new EdbDoc.Text(doi.getLocalId(1)).linkTo(
                                    url, HTML.Attr.Target_blank,
                                    HTML.Attr.v_title("You must login to 'Scopus', before referring this link."), EdbDoc.TextWeight.Bold)));
                }
            }
        }
        // The search-site term is added only when at least one link was found.
        if (searchSiteLinks.hasContent()) {
            detailList.add(EdbDoc.createDefinitionTerm("(" + new MLText("文献検索サイトへのリンク", "Link to Search Site for Scientific Articles").get(ml) + ")"), searchSiteLinks);
        }
        // The expander and the hidden division share the id "<eid>-summary". Both must change
        // together, or the button reveals nothing.
        if (detailList.hasContent())
            container.add(ErdPage.createBlockExpander(article.eid() + "-summary", mlt_Detail.get(ml),
                    mlt_ShowDetail.get(ml), "button1"),
                    new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_id(article.eid() + "-summary"),
                            HTML.Attr.Class_contents, HTML.Style.Display_none).add(detailList));

        // 外部ID
        ArrayList<EdbDoc.Container> l_externalLinks = new ArrayList<>();
        if (TextUtility.textIsValid(repositoryid)) {
            MLText.ML ml1 = japanese ? MLText.JA : MLText.EN;
            l_externalLinks.add(new EdbDoc.Container(new EdbDoc.Text(TUIR.getName().get(ml1) + ": "),
                    new EdbDoc.Text(repositoryid).
                            linkTo(ArticleID.getArticleURL(repo_id).get(ml1),
                                    HTML.Attr.Target_blank)));
        }
        if (Logistics.isValid(doi)) {
            l_externalLinks.add(new EdbDoc.Container(new EdbDoc.Text("DOI: "),
                    new EdbDoc.Text(doi.getLocalId(1)).linkTo(doi.createURL(),
                            HTML.Attr.Target_blank)));
            if (ErdCommon.erd_ScopusMasterlist)
                s_DOIs.add(doi.getLocalId(1));
        }
        if (Logistics.isValid(pmid)) {
            l_externalLinks.add(new EdbDoc.Container(new EdbDoc.Text("PubMed: "), new EdbDoc.Text(pmid.getLocalId(1)).linkTo(pmid.createURL(), HTML.Attr.Target_blank)));
            if (ErdCommon.erd_ScopusMasterlist)
                s_PubMed_PMIDs.add(pmid.getLocalId(1));
        }
        if (Logistics.isValid(crid)) {
            l_externalLinks.add(new EdbDoc.Container(new EdbDoc.Text("CiNii: "), new EdbDoc.Text(crid.getLocalId(1)).linkTo(crid.createURL(), HTML.Attr.Target_blank)));
            if (ErdCommon.erd_ScopusMasterlist)
                s_CiNii_CRIDs.add(crid.getLocalId(1));
        }
        if (s_scopusIds.isEmpty() == false) {
            URL url1 = null;
            new EdbExtDB_Scopus(ErdCommon.erdMgr.getEDB());
            for (Scopus.ScopusArticleId scopusid : s_scopusIds) {
                if ((url1 = scopusid.createURL()) != null) {
                    l_externalLinks.add(new EdbDoc.Container(new EdbDoc.Text("Elsevier: "),
                            new EdbDoc.Text("Scopus").linkTo(url1,
                                    HTML.Attr.Target_blank,
                                    HTML.Attr.v_title("You must login to 'Scopus', before referring this link."))));
                }
                if (ErdCommon.erd_ScopusMasterlist)
                    s_scopus_eids.add(scopusid.getLocalId(1));
            }
        }
        if (l_externalLinks.size() > 0) { // EID以外の外部ID
            EdbDoc.Container block = EdbDoc.createBlock(EdbDoc.TextSize.p95, EdbDoc.TextWeight.Bold);
            block.addText("(");
            int no = 0;
            for (EdbDoc.Container con : l_externalLinks) {
                // The separator goes before every entry except the first.
                if (no++ > 0) {
                    block.addText(", ").add(HTML.RawText.NBSpace).add(EdbDoc.Text.Space);
                }
                block.add(con);
            }
            block.addText(")");
            container.add(EdbDoc.Text.NewLine, block);
        }

        int no = 0;
        // The Scopus block is built only when WoS or Scopus results are loaded. It appears only
        // when tc_scopus is non-negative.
        if (ErdCommon.res_wos != null || ErdCommon.res_scopus != null) {
            ErdArticle am = ErdArticle.resolve(article);
            EdbDoc.Container list = EdbDoc.createListing(EdbDoc.ListingType.Definition);
            if (am.tc_scopus >= 0.0) {
                EdbDoc.Container dt = EdbDoc.createDefinitionTerm().bgc("#c0ffe0");
                if (am.jm_scopus != null) {
                    if (TextUtility.textIsValid(am.jm_scopus.title))
                        dt.add(EdbDoc.createBlock(am.jm_scopus.title, EdbDoc.TextShape.Italic));
                    if (TextUtility.textIsISSN(am.jm_scopus.issn))
                        dt.addText(" [ ").addText(am.jm_scopus.issn).addText(" ]");
                    if (am.jm_scopus.year > 0)
                        dt.addText(" @ " + am.jm_scopus.year);
                }
                list.add(dt);
                // Journal metrics show only when m_snip is non-negative. Each metric is then
                // printed only when it is strictly positive.
                if (am.jm_scopus != null && am.jm_scopus.m_snip >= 0.0) {
                    if (am.jm_scopus.m_citescore > 0.0) {
                        list.add(EdbDoc.createDefinitionDescription("CiteScore: ").add(EdbDoc.createBlock(TextUtility.textFromReal3g(3, am.jm_scopus.m_citescore), EdbDoc.TextWeight.Bold)));
                    }
                    if (am.jm_scopus.m_sjr > 0.0) {
                        list.add(EdbDoc.createDefinitionDescription("Scimago Journal Rank (SJR): ").add(EdbDoc.createBlock(TextUtility.textFromReal3g(3, am.jm_scopus.m_sjr), EdbDoc.TextWeight.Bold)));
                    }
                    if (am.jm_scopus.m_snip > 0.0) {
                        list.add(EdbDoc.createDefinitionDescription("Source Normalized Impact per Paper (SNIP): ").add(EdbDoc.createBlock(TextUtility.textFromReal3g(3, am.jm_scopus.m_snip), EdbDoc.TextWeight.Bold)));
                    }
                }
                // Zero digits for the raw count, three for the normalized value.
                list.add(EdbDoc.createDefinitionDescription("Times Cited: ").add(EdbDoc.createBlock(TextUtility.textFromReal3g(0, am.tc_scopus), EdbDoc.TextWeight.Bold)));
                list.add(EdbDoc.createDefinitionDescription("Normalized Times Cited: ").add(EdbDoc.createBlock(TextUtility.textFromReal3g(3, am.ntc_scopus), EdbDoc.TextWeight.Bold)));
                // 共同研究の種別
                switch (am.collaboration.get()) {
                    // Unlisted collaboration codes add no line.
                    case 309492:
                        list.add(EdbDoc.createDefinitionDescription("Collaboration: 国内共同研究"));
                        break;
                    case 309493:
                        list.add(EdbDoc.createDefinitionDescription("Collaboration: 国際共同研究"));
                        break;
                    case 309551:
                        list.add(EdbDoc.createDefinitionDescription("Collaboration: 徳島大学以外での国内共同研究"));
                        break;
                    case 309552:
                        list.add(EdbDoc.createDefinitionDescription("Collaboration: 徳島大学以外での国際共同研究"));
                        break;
                    default:
                        break;
                }
                if (ErdCommon.erdMgr.isRecent(article.getDate()) &&
                        availablePeriod != null &&
                        availablePeriod.isInner(article.getDate()))
                    s_recent_scopus_articles.add(article.eid());
            }
            if (list.hasContent())
                container.add(list);
        }
        //共同研究者探索
        boolean found_me = false;
        // Authors without a valid EID, or with no person available at the article date, are
        // skipped. Coauthors seen before this person reach s_collaboratorsL as well. If this
        // person is not among the authors at all, every coauthor goes there.
        for (EdbDatum datum : article.authors()) {
            if (datum.eidIsValid() == false)
                continue;
            ErdPerson p = ErdCommon.getAvailablePerson(datum, article.getDate());
            if (p == null)
                continue;
            if (p == this)
                found_me = true;
            else {
                s_collaborators.add(p);
                if (!found_me)
                    s_collaboratorsL.add(p);
            }
            // This also runs when p is this person, so the "2" sets hold this person's own entries
            // plus every coauthor's. A coauthor's entries are picked up only if that coauthor's
            // sets are already filled when this runs.
            s_leading_bachelor2.addAll(p.s_leading_bachelor);
            s_leading_master2.addAll(p.s_leading_master);
            s_leading_doctor2.addAll(p.s_leading_doctor);
            s_budget_incomes2.addAll(p.s_budget_incomes);
        }
        return container;
    }
}
