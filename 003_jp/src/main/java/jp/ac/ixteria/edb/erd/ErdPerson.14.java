package jp.ac.ixteria.edb.erd;

import java.awt.image.ImageObserver;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.logistics.ERAD;
import jp.ac.ixteria.db.logistics.KAKEN;
import jp.ac.ixteria.db.logistics.kaken.GrantAward;
import jp.ac.ixteria.db.logistics.scopus.ASJCSubject;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.print.CAPTION;
import jp.ac.ixteria.edb.print.STANDARD;
import jp.ixdevel.Ixdevel_definition;

import static jp.ac.ixteria.db.common.TextUtility.textIsValid;
import static jp.ac.ixteria.edb.EdbDoc.createBlock;
import static jp.ac.ixteria.edb.EdbDoc.createHeading;
import static jp.ac.ixteria.edb.EdbDoc.createTable;
import static jp.ac.ixteria.edb.EdbDoc.CT.Division;
import static jp.ac.ixteria.edb.EdbDoc.TextSize.p95;
import static jp.ac.ixteria.edb.doc.HTML.Attr.Class_contents;
import static jp.ac.ixteria.edb.doc.HTML.Style.Border_none;
import static jp.ac.ixteria.edb.erd.ErdCommon.BILINGUAL;
import static jp.ac.ixteria.edb.erd.ErdCommon.HTML_class_noBorder;
import static jp.ac.ixteria.edb.erd.ErdCommon.hm_erd_person_page;

public class ErdPerson 
  implements ImageObserver, ErdTable.DataProvider
{
  static ERAD.RIDHandler idhdr_ERAD_RID = ERAD.eradHandler;

  // Co-author tally; ordered by count (descending), then by EID.
  class RR implements Comparable {
    EdbEID eid = EdbEID.NULL;
    int num = 0;
    RR(EdbEID e){
      eid = e;
    }
    /**
     * Higher count sorts first; among equal counts the larger EID sorts first.
     */
    final public int compareTo(RR rr){
      if(num != rr.num){
        return rr.num - num;
      }
      return rr.eid.get() - eid.get();
    }
    final public int compareTo(Object o){
      if(this == o){
        return 0;
      }
      if(o instanceof RR){
        return compareTo((RR)o);
      }else{
        return -1;
      }
    }
    @Override
    final public int hashCode() {
      return eid.hashCode();
    }
    final public boolean equals(int e){
      return eid.equals(e);
    }
    final public boolean equals(RR e){
      return eid.equals(e.eid);
    }
    /**
     * Equality and hash use the EID alone and ignore the count, so two tallies for one co-author
     * are equal.
     */
    @Override
    final public boolean equals(Object o){
      if(this == o){
        return true;
      }
      if(o instanceof RR){
        return equals((RR)o);
      }else{
        return false;
      }
    }
  }

  private boolean makeEtceteraPage(ErdPage page, boolean japanese) {
    EdbPrint ep_html = page.getHTML(japanese);
    // Printers are registered before page.begin, so they apply to everything printed on the page.
    ep_html.addXNSpi(ep_html.getStyle(), "person.birthday", ErdPrintBirthday.class);
    ep_html.addTypeSpi(ep_html.getStyle(), "EMAIL", ErdPrintEMail.class);
    ep_html.addXNSpi("CAPTION", "lecture", ErdPrintLecture.class);
    ep_html.addEOI(s_person);
    page.begin(japanese);
    openingForHTML(page, japanese);
    ep_html.print(createPageMenu(page, japanese));

    ep_html.print(createHeading(2, page.getSubTitle(japanese)));

    Container division = new Container(Division, Class_contents);
    division.add(createPersonalPageList(japanese));

    // When ca_study is null or empty, the ixdevel research areas are listed instead.
    division.add(createListingContentWithHeading3(new Text(BILINGUAL(japanese, "専門分野", "Field of Study")), "study1",
      erd_catalogue_create_in_table(ep_html, ca_study != null && ca_study.size() > 0 ? catalogueToTuples(ca_study) : getIxdevelItems(Ixdevel_definition.rmap_ResearchAreas), new CreateContent_Study1(false), 5, null, true)
    ));

    division.add(createListingContentWithHeading3(new Text(BILINGUAL(japanese, "所属学会(役職)", "Activity of Academic Society (Post)")), "academicsocietyactivity",
      erd_catalogue_create_in_table(ep_html, catalogueToTuples(ca_asa), new CreateContent_ASA(), 5, null, true)
    ));

    {
      Container con = new Container();
      // Each subsection is added only when its catalogue has entries; ca_sa and ca_ph must not be
      // null.
      if(ca_sa.size() > 0){
        con.add(createHeading(4, BILINGUAL(japanese, "社会活動", "Social Activity"), Attr.v_id("sa")), new Container(Division, Attr.v_id("DATA:sa")).add(erd_catalogue_create_in_table(ep_html, catalogueToTuples(ca_sa), new CreateContent_SAandPH(), 5, null, true)));
      }
      if(ca_ph.size() > 0){
        con.add(createHeading(4, BILINGUAL(japanese, "学内活動", "University Management"), Attr.v_id("ph")), new Container(Division, Attr.v_id("DATA:ph")).add(erd_catalogue_create_in_table(ep_html, catalogueToTuples(ca_ph), new CreateContent_SAandPH(), 5, null, true)));
      }

      division.add(createListingContentWithHeading3(new Text(BILINGUAL(japanese, "社会・学内活動等", "Social Activity / University Management")), "socialactivity", con
      ));
    }
    division.add(createListingContentWithHeading3(new Text(BILINGUAL(japanese, "受賞等", "Prize / Award")), "prize",
      erd_catalogue_create_in_table(ep_html, catalogueToTuples(ca_prize), new CreateContent_Prize(), 5, null, true)
    ));
    ep_html.print(division);

    page.end(japanese);
    return true;
  }

  List<GrantAward> getGrantAwardList(){
    // The TreeSet drops an award returned under more than one e-Rad number and keeps the awards in
    // their natural order.
    Set<GrantAward> s_ga = new TreeSet<>();
    for(UTLFId id_erad : s_erad_rid){
      String erad = idhdr_ERAD_RID.getResearcherNumber(id_erad);
      // A failed lookup is logged and skipped, so the remaining numbers are still queried.
      try{
        UTLF u = ErdCommon.utlfResolver.resolve(KAKEN.idHandler_API_GrantAwards_XML.createId(erad));
        if(u == null){
          continue;
        }
        s_ga.addAll(GrantAward.parse(u, null));
      }catch(UTLFException | IOException ex){
        System.err.println(ex);
      }
    }
    // A fresh list is returned, so callers may reverse it freely.
    return new ArrayList<>(s_ga);
  }

  List<MLText> getGrantAwardFields() {
    List<MLText> l_fields = new ArrayList<>();
    List<GrantAward> l_ga = getGrantAwardList();
    // The fields follow the reverse of the awards' natural order. Null or invalid texts are
    // dropped, and repeats across awards are kept.
    Collections.reverse(l_ga);
    for(GrantAward ga : l_ga){
      for(GrantAward.GA_Field field : ga.getFields()){
        MLText mlt = field.getMLText();
        if (mlt != null && mlt.isValid()) {
          l_fields.add(mlt);
        }
      }
    }
    return l_fields;
  }

  List<MLText> getGrantAwardReviewSections() {
    List<MLText> l_reviewSections = new ArrayList<>();
    List<GrantAward> l_ga = getGrantAwardList();
    // The sections follow the reverse of the awards' natural order. Null or invalid texts are
    // dropped, and repeats across awards are kept.
    Collections.reverse(l_ga);
    for(GrantAward ga : l_ga){
      for(GrantAward.GA_ReviewSection field : ga.getReviewSections()){
        MLText mlt = field.getMLText();
        if (mlt != null && mlt.isValid()) {
          l_reviewSections.add(mlt);
        }
      }
    }
    return l_reviewSections;
  }

  HashSet<EdbEID> s_recent_scopus_articles = new HashSet<>();
  
  ErdTable.RD_Articles getTableRD(ErdTable.RD_Articles rd, boolean doYearly) {
    // rd is overwritten in place and returned, so the caller's object holds the result.
    rd.copyFrom(new ErdTable.RD_Articles(s_recent_scopus_articles));
    if (doYearly) {
      double years = getAvailableYears();
      // Division happens only for a positive span, so with no available years the raw totals
      // remain; for example, 12 articles over 3 years gives 4.
      if (years > 0) {
        rd.divideBy(years);
      }
    }
    rd.provider = this;
    rd.link = "dataset.html";
    rd.anchor = "articles";
    return rd;
  }
  ErdTable.RD_Articles getTableRD(ErdTable.RD_Articles rd, ASJCSubject subject, boolean doYearly) {
    // The counts are limited to the given subject; otherwise this matches the method above.
    rd.copyFrom(new ErdTable.RD_Articles(s_recent_scopus_articles, subject));
    if (doYearly) {
      double years = getAvailableYears();
      if(years > 0){
        rd.divideBy(years);
      }
    }
    rd.provider = this;
    rd.link = "dataset.html";
    rd.anchor = "articles";
    return rd;
  }
  
  private boolean makeRelatedPage(ErdPage page, boolean japanese) {
    EdbPrint ep_html = page.getHTML(japanese);
    ep_html.addXNSpi(ep_html.getStyle(), "person.birthday", ErdPrintBirthday.class);
    ep_html.addTypeSpi(ep_html.getStyle(), "EMAIL", ErdPrintEMail.class);
    ep_html.addXNSpi("CAPTION", "lecture", ErdPrintLecture.class);
    ep_html.addEOI(s_person);
    page.begin(japanese);
    openingForHTML(page, japanese);
    ep_html.print(createPageMenu(page, japanese));

    ep_html.print(createHeading(2, page.getSubTitle(japanese)));
    
    Container division = new Container(Division, Class_contents);
    division.add(createPersonalPageList(japanese));

    {
      int num = 0;
      // Null catalogues are skipped. num totals the items of every catalogue and is the
      // denominator for the percentages below.
      for (EdbCatalogue ca : ca_work) {
        if (ca != null) {
          // Objects are prefetched before any co-author is collected from the catalogue.
          ca.prefetchObjects(edb);
          num += ca.size();
        }
      }
      Map<EdbEID, RR> coauthors = new HashMap<>();
      for (EdbCatalogue ca : ca_work) {
        collect_coauthors(coauthors, ca);
      }

      {
        // Only co-authors who have their own personal page are listed.
        Set<RR> coauthors2 = new TreeSet<>();
        // The map is keyed by EID, so each co-author enters the TreeSet once, ordered by count.
        for (RR auth: coauthors.values()) {
          if(hm_erd_person_page.containsKey(auth.eid)){
            coauthors2.add(auth);
          }
        }
        if (coauthors2.size() > 0) {
          Container table = createTable(HTML_class_noBorder, Attr.v_width("100%"));
          for (RR auth: coauthors2) {
            ErdPerson ppage = hm_erd_person_page.get(auth.eid);
            // A key that is present may still map to null.
            if(ppage == null){
              continue;
            }
            // The share is this co-author's count as a percentage of all items in ca_work; for
            // example, 3 of 60 items gives 5.0.
            table.add(ppage.createLinkToPageBriefProfile(page, 34, japanese, null, 100.0 * auth.num / num, EdbEID.NULL));
          }
          division.add(createListingContentWithHeading3(new Text(BILINGUAL(japanese, "関連のある学内の研究者", "Related Researchers in Our University")), "relatedresearcher", table.enclosedBy(Division, Class_contents, Border_none)));
        }
      }
    }

    ep_html.print(division);

    page.end(japanese);
    return true;
  }

  public static class ErdPrintBirthday extends STANDARD
  {
    @Override
    protected Content epCreate(EdbDatum datum) {
      // Blank unless the English value is valid. Only the year is printed: TeX output gets the
      // bare year, and other output gets era wording in the page language.
      if (! datum.EnglishIsValid()) {
        return Text.Blank;
      }
      EdbDate date = datum.getDate();
      String y = "" + date.year();
      if (! ep.getDML().equals("TeX")) {
        if (ep.languageIsEnglish()) {
          y = y + " A.D.";
        } else {
          y = "西暦" + y + "年";
        }
      }
      return new Text(y);
    }
  }

  public static class ErdPrintLecture extends CAPTION
  {
    @Override
    protected Content epCreate(EdbTuple tuple) {
      if (tuple == null) {
        return Text.Blank;
      }
      // Only the name element of the tuple is printed; a missing tuple or name gives a blank.
      EdbTC tc = tuple.seek("@.name");
      if (tc == null) {
        return Text.Blank;
      }
      return ep.createContent(tc);
    }
  }

  EDB edb;

  Set<EdbEID> s_person;

  EdbCatalogue ca_study = new EdbCatalogue();
  EdbCatalogue ca_asa = new EdbCatalogue();
  EdbCatalogue ca_sa = new EdbCatalogue();
  EdbCatalogue ca_ph = new EdbCatalogue();
  EdbCatalogue ca_prize = new EdbCatalogue();
  EdbCatalogue[] ca_work;

  /**
   * Ordered and free of duplicates; getGrantAwardList makes one lookup per id.
   */
  Set<UTLFId> s_erad_rid = new TreeSet<>();

  private void dataSetBeginSection(EdbPrint ep, String title, String anc) {
    Container heading = createHeading(3, title);
    // The heading gets an id only when the anchor is valid text.
    if (textIsValid(anc)) {
      heading.add(Attr.v_id(anc));
    }
    ep.print(heading.add(Text.Space, createBlock(p95).add(new Text("⇒ "), new Text("Excel").linkTo("dataset.xlsx")), new Text("for Microsoft Excel.</span>")));
    // This opens a div that only dataSetEndSection closes, so the two calls must be paired.
    ep.puts("<div class=\"contents\" style=\"border-width:0px\">\n");
  }
  private void dataSetEndSection(EdbPrint ep) {
    ep.puts("</div>\n\n");
  }
}
