package jp.ac.ixteria.edb.erd;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ErdOrganization implements ErdTable.DataProvider {
  EdbOrganization organization;
  public ErdPage myPage;
  boolean makeIndices = false;
  ErdPage personIndex2Page;

  EdbDoc.Content createPageTitle(ErdPage page, boolean japanese) {
    EdbPrint ep_html = page.getHTML(japanese);
    EdbDoc.Container table = EdbDoc.createTable(HTML.Style.Border_none);
    EdbEID parent_eid = organization.getParent();
    // The upper-organization row appears only when a valid parent exists.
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
    preparePageSub(page, layer, 0, japanese);
    return true;
  }

  private boolean makePageBody(ErdPage page, int layer, boolean japanese) {
    EdbPrint ep_html = page.getHTML(japanese);
    EdbPrint ep_tex = page.getLaTeX(japanese);
    ep_html.addEOI(organization);
    page.begin(japanese);
    page.menu(japanese, false);
    ep_html.print(createPageTitle(page, japanese));
    makePageBodyAdditional(page, japanese);

    // Only the Professors Emeriti page shows this notice.
    if (ErdCommon.erdMgr.getProfessorsEmeritiOrganization().equals(organization.eid())) {
      ep_html.print(new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_class("infoBox"))
          .add(EdbDoc.createParagraph(japanese ? "2004年3月以前の受称者については本ページに氏名，授与年月の記載のみとしており，氏名索引等の他のページには掲載しておりませんので御留意下さい．"
              : "Professors Emeriti before April 2004 are only listed in this page. Please notice that their is not indexed in other pages.")));
    }
    if (makeIndices)
      ep_html.print(createPageMenu(page, japanese));
    ep_html.puts("<div class=\"contents\">\n");
    // LaTeX level follows the layer: 1 chapter, 2 section, 3 subsection, 4 subsubsection, 5 and
    // above an \OCAPTION line with no closing; layer 0 or below gets no heading. The closing
    // switch below must match this one.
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
      if (layer >= 5)
        ep_tex.print(new EdbDoc.RawText("\\OCAPTION{"), new EdbDoc.Text(page.getTitle(japanese)),
            new EdbDoc.RawText("}%\n"));
      break;
    }
    makePageSub(page, layer, 0, japanese);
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
    EdbPrint ep_html = page.getHTML(japanese);
    page.getLaTeX(japanese);
    // The fresh-persons page is attributed to the top organization, not to org.
    ep_html.addEOI(ErdCommon.erdMgr.getTopOrganization());
    page.begin(japanese);
    page.menu(japanese, false);
    ep_html.print(org.createPageTitle(page, japanese));
    org.makePageBodyAdditional(page, japanese);
    ep_html.print(org.createPageMenu(page, japanese));
    EdbDoc.Container heading = EdbDoc.createHeading(2).add(new EdbDoc.Text(page.getSubTitle(japanese)));
    // The period is shown in years above 365 days (730 days gives 730/365 = 2.0), as exactly one
    // year at 365, and otherwise in 30-day months (90 days gives 3.0).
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
    if (org.hm_new_professors_info != null)
      for (ErdPerson p : org.hm_new_professors_info.values()) {
        // Only persons flagged as fresh professors are grouped, keyed by their
        // fresh_professor_date.
        if (!p.is_fresh_professor)
          continue;
        int date = p.fresh_professor_date.intValue();
        Set<EdbEID> s_eid = m_date_persons.get(date);
        if (s_eid == null)
          m_date_persons.put(date, s_eid = new HashSet<>());
        s_eid.add(p.person.eid());
      }

    for (int date : m_date_persons.keySet()) {
      Set<EdbEID> s_person_eids = m_date_persons.get(date);
      if (s_person_eids == null || s_person_eids.isEmpty())
        continue;
      ep_html.print(EdbDoc.createHeading(3,
          new EdbDate(date).toText(japanese ? EdbDate.FMT.ja_YMD : EdbDate.FMT.en_YMD)));
      List<EdbEID> order = ErdCommon.erdMgr.getPersonOrder(japanese);
      EdbDoc.Container table = EdbDoc.createTable(ErdCommon.HTML_class_noBorder, HTML.Attr.v_width("100%"));
      // Persons are listed in the global person order for the language, not in set order; anyone
      // absent from that order is not shown.
      for (EdbEID eid : order) {
        if (!s_person_eids.contains(eid))
          continue;
        table.add(
            ErdPerson.createPage(eid, null, false).createLinkToPageBriefProfile(page, 42, japanese, null, -1.0, org.organization.eid()));
      }
      // Dates whose persons produced no rows print a heading but no table.
      if (table.hasContent())
        ep_html.print(table);
    }
    ep_html.puts("</div>\n\n");
    page.end(japanese);
  }

  boolean personage, isResearchCluster;

  static String abbreviate_list[] = { "Center for ", "Course in ", "Course of ", "Sub-Course of ",
      "Department of ", "Department for the ", "Division of ", "Division for ", "Faculty of ",
      "Graduate School of ", "Institute for ", "Institute of ", "Major in ", "School of ",
      "Office of ", "The " };

  public boolean is_present;

  public static ErdOrganization createPage(EdbEIDHolder eh, int layer, boolean japanese,
      boolean present, boolean personage) {
    ErdOrganization page = null;
    // One instance per organization EID is shared through this map, so the lookup and insert stay
    // under one lock; a null return means the EDB has no such organization.
    synchronized (ErdCommon.hm_erd_organization_page) {
      page = ErdCommon.hm_erd_organization_page.get(eh.eid());
      if (page == null) {
        EdbOrganization organization = ErdCommon.erdMgr.getEDB().getOrganization(eh);
        if (organization == null)
          return null;
        page = new ErdOrganization(organization);
        // personage and is_present are set only when the instance is first created; later calls
        // with other flags leave them unchanged.
        page.personage = personage;
        if (present)
          page.is_present = true;
        ErdCommon.hm_erd_organization_page.put(eh.eid(), page);
      }
    }
    // Called outside the map lock; makePage is synchronized and runs its body once, so concurrent
    // callers wait for the first build.
    page.makePage(layer);
    return page;
  }

  public List<ErdPage> myPages = new ArrayList<>();

  private boolean page_was_made = false;

  private synchronized void makePage(int layer) {
    if (page_was_made)
      return;
    page_was_made = true;
    EdbCaption cap = organization.getCaption(2);
    // Name fallbacks chain: a missing Japanese name becomes "[eid]", a missing English name copies
    // the Japanese one, and a missing pronunciation becomes empty.
    name_ja = cap.getMainJapanese();
    if (!TextUtility.textIsValid(name_ja))
      name_ja = "[" + organization.eid() + "]";
    name_en = cap.getMainEnglish();
    if (!TextUtility.textIsValid(name_en))
      name_en = name_ja;
    name_pr = cap.getMainPronounce();
    if (!TextUtility.textIsValid(name_pr))
      name_pr = "";
    order_ja = TextUtility.textToPronounceOrder(name_pr);

    name_en_idx = name_en;
    // Moves a leading generic prefix to the end for the English index, e.g. "Department of
    // Physics" becomes "Physics, Department of ". Only the first match in list order is used, and
    // the match ignores case.
    for (String abbr : abbreviate_list) {
      int len = abbr.length();
      if (name_en.length() >= len && name_en.substring(0, len).equalsIgnoreCase(abbr)) {
        name_en_idx = name_en.substring(len) + ", " + abbr;
        break;
      }
    }
    // order_en is upper-cased so English index sorting does not depend on case.
    order_en = name_en_idx.toUpperCase();
    if (ErdCommon.erdMgr.getProfessorsEmeritiOrganization().equals(organization.eid())) {
      myPage.setSubTitle("受称者一覧", "Honoree List");
    } else
      myPage.setSubTitle("所属別索引", "Hierarchical");
    myPages.add(myPage);
    myPage.setTitle(name_ja, name_en);
    // Progress output only for the two top layers, indented two spaces per layer.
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
          // The new-professors page is disabled when no new professors were collected.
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
        // Core faculties take precedence; research supervisors are used only when the organization
        // has no core-faculty entry. s_teachers keeps whichever set was found.
        if ((s_teachers = CoreFaculties.m_eid2coreFaculties.get(organization.eid())) != null) {
          teacherIndexPage = new ErdPage(ErdCommon.erdMgr.getEDB(), ErdCommon.erd_coreFaculties_index_pages, organization);
          teacherIndexPage.setSubTitle("基幹教員", "Core Faculties");
          myPages.add(teacherIndexPage);
        } else if ((s_teachers = CoreFaculties.m_eid2researchSupervisors.get(organization.eid())) != null) {
          teacherIndexPage = new ErdPage(ErdCommon.erdMgr.getEDB(), ErdCommon.erd_researchSupervisors_index_pages, organization);
          teacherIndexPage.setSubTitle("研究指導教員", "Research Supervisors");
          myPages.add(teacherIndexPage);
        }
        if (ErdCommon.erd_specialEdition) {
          datasetPage = new ErdPage(ErdCommon.erdMgr.getEDB(), ErdCommon.erd_dataset_pages, organization);
          datasetPage.setSubTitle("DataSet", "DataSet");
          myPages.add(datasetPage);
        }
        // Every page of this organization carries the same title; subtitles tell them apart.
        for (ErdPage p : myPages)
          p.setTitle(name_ja, name_en);
      }
      myPage.open();
      makePageBody(myPage, layer, true);
      makePageBody(myPage, layer, false);
      myPage.close();

      // index pages.
      if (makeIndices) {
        // Blocks until the EDB workers have finished, so the index pages are built after the work
        // started during the body passes.
        ErdCommon.erdMgr.getEDB().waitForWorkers();
        if (makeNewProfessorsPage) {
          newProfessorsPage.open();
          makeFreshPersonsPage(newProfessorsPage, this, true);
          makeFreshPersonsPage(newProfessorsPage, this, false);
          newProfessorsPage.close();
        }
        // Person, field, keyword and teacher index pages are written only when the organization
        // has at least one person.
        if (hm_person_info.size() > 0) {
          personIndex2Page.open();
          ErdIndex.makePersonIndex2Page(personIndex2Page, this, true, false, organization != null && organization.eid().equals(ErdCommon.erdMgr.getTopOrganization()));
          ErdIndex.makePersonIndex2Page(personIndex2Page, this, false, false, organization != null && organization.eid().equals(ErdCommon.erdMgr.getTopOrganization()));
          personIndex2Page.close();
          personIndexPage.open();
          ErdIndex.makePersonIndexPage(personIndexPage, this, true);
          ErdIndex.makePersonIndexPage(personIndexPage, this, false);
          personIndexPage.close();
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
      // No XML is produced for research clusters or for the Professors Emeriti organization.
      if (ErdCommon.erd_makeOrganizationXML && !isResearchCluster
          && !ErdCommon.erdMgr.getProfessorsEmeritiOrganization().equals(organization.eid()))
        ErdCommon.erdMgr.startWorker(this::makeOrganizationXML, ErdCommon.erdMgr, 0);

    } catch (IOException ex) {
      System.err.println(ex);
    }
    // Started even when page writing failed with an IOException above.
    ErdCommon.erdMgr.startWorker(new AdditionalInformationMaker(this)::execute, ErdCommon.erdMgr, 0);
  }

  private void makeOrganizationXML(ErdCommon.ErdMgr mgr) {
    // The XML is written to a ".tmp" file first and renamed onto index.xml only when generation
    // reports success, so a failed run does not replace the previous index.xml.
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
    ErdCommon.erdXML_createElement(pnode, document, "EID", organization.eid());
    ErdCommon.erdXML_createMultilingualElement(pnode, document, "name", name_en, name_ja, name_pr);
  }

  String name_ja, name_en, name_en_idx, name_pr;
  String order_ja, order_en;

  boolean makeNewProfessorsPage;

  ErdPage personIndexPage, fieldIndexPage, keywordIndexPage, teacherIndexPage;

  ErdPage datasetPage, newProfessorsPage;

  Set<EdbEID> s_teachers;

  Map<EdbEID, ErdOrgPerson> hm_person_info;

  Map<EdbEID, ErdPerson> hm_new_professors_info;
}
