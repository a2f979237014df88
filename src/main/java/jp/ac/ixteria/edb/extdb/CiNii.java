/*
 * Turns CiNii bibliographic records into EDB article tuples and opens CiNii web pages for the
 * user; one instance works either by NAID (the older Article RDF) or by CRID (the Research RDF).
 * createTuple goes through createArticle, which reuses an article already holding the same ID and
 * otherwise calls importArticle. importArticle fetches RDF/XML over HTTPS with a lazily built
 * static SSL handler and DTD cache, or reads it from a file or a UTLF. The private importArticle
 * then picks the parser from the root's children: rdf:Description records go through
 * analyzeCiNiiArticleRDFXML and analyzeArticle, while Article or Book records go through a
 * retriever tree in analyzeCiNiiResearchRDFXML. Both parsers store their results through
 * ExtDBCommon.addDatum.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.cinii.CRID;
import jp.ac.ixteria.db.logistics.cinii.NAID;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.cache.DTDCache;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.PLAIN;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbLanguage;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/**
 * External-database provider whose URL templates, ID handler and parsing path are all fixed at
 * construction by the crid flag; the page-range fields below are per-instance scratch state used
 * while one legacy record is parsed.
 */
public class CiNii extends EdbExtDBSpi {
  static String NAME = "CiNii";
  /**
   * The display name carries the ID scheme in use, e.g. "CiNii Research (CRID)" when useCRID is
   * true.
   */
  public String getName() { return NAME + (useCRID ? " Research (CRID)" : " Article (NAID)"); }

  public static final String HTML_BGC = "#e4f0ff";
  private Color Color_BGC;
  public Color getColor(){
    // Created on first request and cached, so every later call returns the same Color instance.
    if(Color_BGC==null) Color_BGC = new Color(0.89F, 0.9375F, 1.0F);
    return Color_BGC;
  }

  static String WWWHOME = "https://cir.nii.ac.jp/";
  static String SUMMARY_NAID = "https://ci.nii.ac.jp/naid/$id$/";
  static String SUMMARY_CRID = "https://cir.nii.ac.jp/crid/$id$/";
  static String SEARCH = "https://cir.nii.ac.jp/all?q=$term$";
  static String WWWEFETCH_NAID = "https://ci.nii.ac.jp/naid/$id$/";
  static String WWWEFETCH_CRID = "https://cir.nii.ac.jp/crid/$id$/";
  // -Dedb.cinii=<URL> points the RDF fetches at another server, e.g. the CiNii stand-in (stubs/cinii)
  static String EFETCH_NAID = System.getProperty("edb.cinii", "https://ci.nii.ac.jp")+"/naid/$id$.rdf";
  static String EFETCH_CRID = System.getProperty("edb.cinii", "https://cir.nii.ac.jp")+"/crid/$id$.rdf";
  /**
   * Per-instance URL templates chosen in the constructor from the NAID or CRID statics; each has
   * an "$id$" placeholder that the methods below replace.
   */
  String SUMMARY, WWWEFETCH, EFETCH;
  static String HELPPAGE = "http://docs.example/EDB/guide/CiNiiToEDB.pdf";
  /**
   * Returns null after printing the exception if HELPPAGE cannot be parsed as a URL.
   */
  public URL getHelpPage(){
    try {
      return new URL(HELPPAGE);
    } catch (MalformedURLException ex) {
      System.err.println(ex);
      return null;
    }
  }

  /**
   * Set once in the constructor; it selects the templates, the duplicate lookup in createArticle
   * and whether @.crid is filled in on Research imports.
   */
  boolean useCRID = false;

  /**
   * Handler that builds IDs for the RDF/XML API form of the record, as opposed to the handler
   * passed to the superclass.
   */
  private Logistics.IdHandler idHdr_RDFXML;

  public boolean useCRID() { return useCRID; }

  public String getCiNiiIDName(){ return useCRID ? "CRID" : "NAID"; }
  public String getCiNiiName(){ return useCRID ? "CiNii Research (CRID)" : "CiNii Article (NAID)"; }

  /**
   * Wraps a raw NAID or CRID string in an ID from the RDF/XML handler that matches the current
   * mode.
   */
  public Logistics.Id createRDFXMLId(String ciniiid){
    return idHdr_RDFXML.createId(ciniiid);
  }

  /**
   * The crid flag picks matching pairs throughout: the CRID or NAID handler for the superclass,
   * the summary, browser-fetch and RDF-fetch templates, and the RDF/XML ID handler.
   */
  public CiNii(EDB ec, boolean crid){
    super(ec, crid ? CRID.idHandler : NAID.idHandler);
    useCRID = crid;
    SUMMARY = crid ? SUMMARY_CRID : SUMMARY_NAID;
    WWWEFETCH = crid ? WWWEFETCH_CRID : WWWEFETCH_NAID;
    EFETCH = crid ? EFETCH_CRID : EFETCH_NAID;
    idHdr_RDFXML = useCRID ? jp.ac.ixteria.db.logistics.CiNii.idHandler_API_CRID_RDFXML : jp.ac.ixteria.db.logistics.CiNii.idHandler_API_NAID_RDFXML;
  }

  @Override
  public void openHome() {
    try {
      EdbFile.open(new URL(WWWHOME));
    } catch (MalformedURLException ex) {
      edb.trace(ex);
   }
  }

  @Override
  public void openPage(String id){
    try {
      // Opens the human-readable summary page for the ID in a browser; a malformed result is only
      // traced.
      EdbFile.open(new URL(SUMMARY.replace("$id$",id)));
    } catch (MalformedURLException ex) {
      edb.trace(ex);
    }
  }

  @Override
  public void search(String term) {
    try {
      // Converts the term to plain text first, so markup in the stored text does not reach the
      // query.
      term = EdbDoc.textToDMLText(edb, PLAIN.class, term).toString();
      // Hyphens, colons and middle dots become spaces, e.g. "Foo-Bar: Baz" becomes "Foo Bar  Baz",
      // so they act as word breaks in the query.
      term = term.replaceAll("-"," ").replaceAll("[:・]"," ");
      term = TextUtility.textToOneLine(term);
      // Drops words that ExtDBCommon treats as faulty before the term is URL-encoded into the
      // search template.
      term = ExtDBCommon.eliminateFaultWord(term);
      EdbFile.open(new URL(SEARCH.replace("$term$", TextUtility.textURLEncode(term))));
    } catch (MalformedURLException ex) {
      edb.trace(ex);
    }
  }

  @Override
  public URL importURL(String id){
    try {
      // Builds the RDF fetch URL for the ID; returns null after tracing if the result is not a
      // valid URL.
      return new URL(EFETCH.replace("$id$", id));
    } catch (MalformedURLException ex) {
      edb.trace(ex);
    }
    return null;
  }

  /**
   * Opens the browser-facing record page instead of the RDF document that importURL points at.
   */
  public void openEFetch(String id) throws MalformedURLException{
    try {
      EdbFile.open(new URL(WWWEFETCH.replace("$id$", id)));
    } catch (MalformedURLException e) { }
  }

  /**
   * Date shapes accepted by addDatumDate: year-month-day, year-month and year alone, with either
   * '-' or '/' as separator.
   */
  private Pattern pF3 = Pattern.compile("^(\\d+)[-/](\\d+)[-/](\\d+)$");
  private Pattern pF2 = Pattern.compile("^(\\d+)[-/](\\d+)$");
  private Pattern pF1 = Pattern.compile("^(\\d+)$");
  /**
   * Shared formatters for the yyyymmdd date code: nf4 pads the year to four digits and nf2 pads
   * month and day to two, with grouping off so 2019 is not printed as "2,019".
   */
  private static NumberFormat nf4 = NumberFormat.getIntegerInstance();
  private static NumberFormat nf2 = NumberFormat.getIntegerInstance();
  static {
    nf4.setMinimumIntegerDigits(4);
    nf4.setGroupingUsed(false);
    nf2.setMinimumIntegerDigits(2);
    nf2.setGroupingUsed(false);
  }
  /**
   * Turns the first date value of the legacy record into an eight-digit code, using zeros for
   * missing parts; e.g. "2019/4/1" gives "20190401", "2019-04" gives "20190400" and "2019" gives
   * "20190000". Text matching none of the three patterns adds nothing.
   */
  private void addDatumDate(EdbArticle article, String cxn, List<XMLUtility.XMLElement> list_ja, List<XMLUtility.XMLElement> list_en){
    String ja = list_ja.size() > 0 ? list_ja.get(0).text() : ""; 
    String en = list_en.size() > 0 ? list_en.get(0).text() : "";
    // When only the Japanese slot has a value and it reads as English, the value moves to the
    // English slot; all the parsing below looks only at en.
    if(!TextUtility.textIsValid(en) && TextUtility.textIsValid(ja) && TextUtility.textIsEnglish(ja)){
      en = ja;
      ja = "";    }
    // An identical Japanese value is dropped so the same text is not stored twice.
    if(TextUtility.textIsValid(en) && en.equals(ja))
      ja = "";
    if(!TextUtility.textIsValid(en) && !TextUtility.textIsValid(ja))
      return;
    Matcher m;
    int year = 0;
    int month = 0;
    int day = 0;
    // Patterns are tried from most to least specific; each is anchored, so trailing text such as
    // "2019-04-01T00" matches none of them and the date is skipped.
    if((m = pF3.matcher(en))!=null && m.matches()){
      year = Integer.parseInt(m.group(1));
      month = Integer.parseInt(m.group(2));
      day = Integer.parseInt(m.group(3));
    } else if((m = pF2.matcher(en))!=null && m.matches()){
      year = Integer.parseInt(m.group(1));
      month = Integer.parseInt(m.group(2));
      day = 0;
    } else if((m = pF1.matcher(en))!=null && m.matches()){
      year = Integer.parseInt(m.group(1));
      month = 0;
      day = 0;
    } else
      return;
    // e.g. year 985, month 4, day 0 gives "0985" + "04" + "00" = "09850400".
    String s = nf4.format(year)+nf2.format(month)+nf2.format(day);
    ExtDBCommon.addDatum(article, cxn, EdbEID.NULL, s, null, null);
  }
  
  /**
   * Stores only the first element of each language list, after the same English-detection swap and
   * duplicate removal as the other helpers; a valid prefix is prepended as "prefix: text" to each
   * language that has a value.
   */
  private void addDatumSingleString(EdbArticle article, String cxn, String prefix, List<XMLUtility.XMLElement> list_ja, List<XMLUtility.XMLElement> list_en){
    String ja = list_ja.size() > 0 ? list_ja.get(0).text() : ""; 
    String en = list_en.size() > 0 ? list_en.get(0).text() : "";
    if(!TextUtility.textIsValid(en) && TextUtility.textIsValid(ja) && TextUtility.textIsEnglish(ja)){
      en = ja;
      ja = "";
    }
    if(TextUtility.textIsValid(en) && en.equals(ja))
      ja = "";
    if(!TextUtility.textIsValid(en) && !TextUtility.textIsValid(ja))
      return;
    // Neither prefix branch runs when prefix is null, which is how analyzeArticle calls this
    // method.
    if(TextUtility.textIsValid(prefix) && TextUtility.textIsValid(en)){
      en = prefix+": "+en;
    }
    if(TextUtility.textIsValid(prefix) && TextUtility.textIsValid(ja)){
      ja = prefix+": "+ja;
    }
    ExtDBCommon.addDatum(article, cxn, EdbEID.NULL, en, ja, null);
  }
  /**
   * Pairs Japanese and English creator elements by position and stores one @.author datum per
   * pair. The lists are consumed with remove(0), so they are empty once the loop ends.
   */
  private void addDatumAuthor(EdbArticle article, String cxn, List<XMLUtility.XMLElement> list_ja, List<XMLUtility.XMLElement> list_en){
    String ja, en;
    boolean nameMatched = false;
    // The loop keeps going while either list still has elements, so a longer list pairs its extra
    // names with "".
    for(int i=0; list_ja.size() > 0 || list_en.size() > 0; i++){
      ja = list_ja.size() > 0 ? list_ja.remove(0).text() : "";
      en = list_en.size() > 0 ? list_en.remove(0).text() : "";
      if(!TextUtility.textIsValid(en) && TextUtility.textIsValid(ja) && TextUtility.textIsEnglish(ja)){
        en = ja;
        ja = "";
      }
      if(TextUtility.textIsValid(en) && en.equals(ja))
        ja = "";
      if(!TextUtility.textIsValid(en) && !TextUtility.textIsValid(ja))
        return;
      if(TextUtility.textIsValid(ja)){
        // Commas in a Japanese name become spaces before textToOneLine is applied.
        ja = TextUtility.textToOneLine(ja.replaceAll(","," "));
      }
      if(TextUtility.textIsValid(en)){
        // Each single upper-case letter token gets a period, so "Yamada, T" becomes "Yamada  T. "
        // before textToOneLine.
        en = en.replaceAll(","," ");
        String[] ss = en.split(" ");
        en = "";
        for(int j=0; j < ss.length; ++j){
          en += ss[j];
          if(ss[j].length()==1 && TextUtility.textIsUpper((ss[j])))
            en += ".";
          en += " ";
        }
        en = TextUtility.textToOneLine(en);
      }
      EdbEID eid = EdbEID.NULL;
      // The current operator's ID is linked to the first author whose English or Japanese name
      // matches the operator's stored name, ignoring case; later matches keep EdbEID.NULL because
      // nameMatched stays set.
      EdbEID op = new EdbEID(edb.getOperator());
      if(!nameMatched && op.isValid()){
        EdbPerson person = edb.getPerson(op);
        if(person!=null && en.equalsIgnoreCase(person.getNameEnglish())){
          eid = op;
          nameMatched = true;
        }
        if(person!=null && ja.equalsIgnoreCase(person.getNameJapanese())){
          eid = op;
          nameMatched = true;
        }
      }
      // eid is EdbEID.NULL unless the operator matched, so most authors are stored as unlinked
      // names.
      ExtDBCommon.addDatum(article, cxn, eid, en, ja, null);
    }
  }
  
  /**
   * Returns only the English-slot value after the English-detection swap; a Japanese-only value
   * that does not read as English yields "".
   */
  private String getSingleString(List<XMLUtility.XMLElement> list_ja, List<XMLUtility.XMLElement> list_en){
    String ja = list_ja.size() > 0 ? list_ja.get(0).text() : ""; 
    String en = list_en.size() > 0 ? list_en.get(0).text() : "";
    if(!TextUtility.textIsValid(en) && TextUtility.textIsValid(ja) && TextUtility.textIsEnglish(ja)){
      en = ja;
      ja = "";
    }
    return en;
  }
  
  /**
   * Like addDatumAuthor, but each datum comes from attribute an of the paired elements instead of
   * their text; a missing attribute counts as "", and the lists are emptied by remove(0).
   */
  private void addDatumAttribute(EdbArticle article, String cxn, String an, List<XMLUtility.XMLElement> list_ja, List<XMLUtility.XMLElement> list_en){
    String ja, en;
    for(int i=0; list_ja.size() > 0 || list_en.size() > 0; i++){
      ja = list_ja.size() > 0 ? list_ja.remove(0).attribute(an) : ""; 
      if(ja==null) ja ="";
      en = list_en.size() > 0 ? list_en.remove(0).attribute(an) : "";
      if(en==null) en = "";
      if(!TextUtility.textIsValid(en) && TextUtility.textIsValid(ja) && TextUtility.textIsEnglish(ja)){
        en = ja;
        ja = "";

      }
      if(TextUtility.textIsValid(en) && en.equals(ja))
        ja = "";
      if(!TextUtility.textIsValid(en) && !TextUtility.textIsValid(ja))
        return;
      if(TextUtility.textIsValid(en))
        en = en.replaceAll("_"," ");
      if(TextUtility.textIsValid(ja))
        ja = ja.replaceAll("_"," ");
      ExtDBCommon.addDatum(article, cxn, EdbEID.NULL, en, ja, null);
    }
  }
  
  /**
   * Scratch values for the legacy format, set by analyzeArticle and read after its loop in
   * analyzeCiNiiArticleRDFXML, which resets them first; two analyses on one instance must
   * therefore not overlap.
   */
  private String pageFrom = "";
  private String pageTo = "";
  private String pageFromTo = "";
  private static final String BASE_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
  private static final String BASE_DC = "http://purl.org/dc/elements/1.1/";
  private static final String BASE_FOAF = "http://xmlns.com/foaf/0.1/";
  private static final String BASE_PRISM = "http://prismstandard.org/namespaces/basic/2.0/";
  private static final String BASE_CON = "http://www.w3.org/2000/10/swap/pim/contact#";
  private static final String AN_resource = "rdf:resource";
  private static final String AN_title = "dc:title";
  private static final String EN_isPrimaryTopicOf = "foaf:isPrimaryTopicOf";
  private static final String EN_title = "dc:title";
  private static final String EN_creator = "dc:creator";
  private static final String EN_publisher = "dc:publisher";
  private static final String EN_publicationName = "prism:publicationName";
  private static final String EN_issn = "prism:issn";
  private static final String EN_volume = "prism:volume";
  private static final String EN_number = "prism:number";
  private static final String EN_startingPage = "prism:startingPage";
  private static final String EN_endingPage = "prism:endingPage";
  private static final String EN_pageRange = "prism:pageRange";
  private static final String EN_publicationDate = "prism:publicationDate";
  private static final String EN_description = "dc:description";
  private static final String EN_topic = "foaf:topic";
  private static final String EN_date = "dc:date";
  private static final String EN_doi = "prism:doi";
  private static final String EN_seeAlso = "rdfs:seeAlso";
  private static final String RES_DOI_prefix = "http://dx.doi.org/";
  private static final String RES_DOI_prefix2 = "https://dx.doi.org/";
  /**
   * Dispatches one element name of the legacy record to the helper that stores it under the
   * matching EDB field; page parts are only remembered in the fields above, and ISSN handling runs
   * after the dispatch.
   */
  private void analyzeArticle(EdbArticle article, String name, List<XMLUtility.XMLElement> list_ja, List<XMLUtility.XMLElement> list_en){
    String issn = null;
    if(name.equals(EN_creator))
      addDatumAuthor(article, "@.author", list_ja, list_en);
    else if(name.equals(EN_title))
      addDatumSingleString(article, "@.title", null, list_ja, list_en);
    else if(name.equals(EN_publisher))
      addDatumSingleString(article, "@.publisher", null, list_ja, list_en);
    else if(name.equals(EN_publicationName))
      addDatumSingleString(article, "@.magazine", null, list_ja, list_en);
    else if(name.equals(EN_volume))
      addDatumSingleString(article, "@.volume", null, list_ja, list_en);
    else if(name.equals(EN_number))
      addDatumSingleString(article, "@.number", null, list_ja, list_en);
    else if(name.equals(EN_issn)){
      // An ISSN that fails textIsISSN is kept as a note and cleared, so the attach step below is
      // skipped.
      issn = getSingleString(list_ja, list_en);
      if(!TextUtility.textIsISSN(issn)){
        addDatumSingleString(article, "@.note", null, list_ja, list_en);
        issn = null;
      }
    }
    else if(name.equals(EN_description))
      addDatumSingleString(article, "@.summary", null, list_ja, list_en);
    else if(name.equals(EN_isPrimaryTopicOf)){
      XMLUtility.XMLElement node = null;
      if(list_ja.size() > 0){ node = list_ja.get(0); }
      if(node==null && list_en.size() > 0){ node = list_en.get(0); }
      // The rdf:resource of the first node, Japanese list first, becomes @.url with its trailing
      // "rdf" suffix replaced by a slash, i.e. the record's HTML page.
      if(node!=null){
        String url = node.attribute(AN_resource);
        if(TextUtility.textIsValid(url)){
          url = url.replaceAll(".rdf$", "/");
          ExtDBCommon.addDatum(article, "@.url", EdbEID.NULL, url, null, null);
        }
      }
    }
    else if(name.equals(EN_publicationDate))
      addDatumDate(article, "@.date", list_ja, list_en);
    else if(name.equals(EN_date));
    else if(name.equals(EN_doi)){
      String doi = getSingleString(list_ja, list_en);
      if(TextUtility.textIsValid(doi)){
        ExtDBCommon.addDatum(article, "@.doi", EdbEID.NULL, doi, null, null);
      }
    } else if(name.equals(EN_topic)){
      // Keywords come from the dc:title attribute of each foaf:topic element, not from its text.
      addDatumAttribute(article, "@.keyword", AN_title, list_ja, list_en);
    }
    else if(name.equals(EN_startingPage))
      pageFrom = getSingleString(list_ja, list_en);
    else if(name.equals(EN_endingPage))
      pageTo = getSingleString(list_ja, list_en);
    else if(name.equals(EN_pageRange))
      pageFromTo = getSingleString(list_ja, list_en);
    else {
      for(XMLUtility.XMLElement node : list_ja)
        ExtDBCommon.addDatum(article, "@.note", EdbEID.NULL, null, name+": "+node.text(), null);
      for(XMLUtility.XMLElement node : list_en)
        ExtDBCommon.addDatum(article, "@.note", EdbEID.NULL, name+": "+node.text(), null, null);
    }
    // The ISSN is attached under the first @.magazine datum; with no magazine it is kept as an
    // "ISSN: ..." note instead. The caller passes prism:publicationName before prism:issn, so the
    // magazine already exists when this runs.
    if(TextUtility.textIsValid(issn)){
      issn = TextUtility.textBeISSN(issn);
      EdbDatum datum = EdbTC.getFirstDatum(article.seek("@.magazine"));
      if(datum!=null)
        ExtDBCommon.addDatum(article, datum, "@.issn", EdbEID.NULL, issn, null, null);
      else
        ExtDBCommon.addDatum(article, "@.note", EdbEID.NULL, "ISSN: "+issn, null, null);
    }
  }
  
  /**
   * Parses the legacy Article RDF, given its Japanese and English rdf:Description elements.
   * Unknown child names are only traced. Known names go through analyzeArticle in nodenames order,
   * then the page range is assembled and a DOI is sought in rdfs:seeAlso links if none was set.
   */
  private void analyzeCiNiiArticleRDFXML(EdbArticle article, XMLUtility.XMLElement parent_ja, XMLUtility.XMLElement parent_en){
    String[] nodenames = {
      EN_isPrimaryTopicOf,
      EN_title,
      EN_creator,
      EN_publisher,
      EN_publicationName,
      EN_issn,
      EN_volume,
      EN_number,
      EN_startingPage,
      EN_endingPage,
      EN_pageRange,
      EN_publicationDate,
      EN_description,
      EN_topic,
      EN_date,
      EN_doi
    };
    // Names that are expected but deliberately not stored; they only silence the "is not analyzed"
    // trace below.
    String[] ignorenodenames = {
      "cinii:naid",
      "cinii:ncid",
      "cinii:ndljpi",
      "dc:language",
      "dc:source",
      "cinii:fulltext",
      "cinii:references",
      "cinii:citedBy",
      "dcterms:isPartOf",
      EN_seeAlso,
      "rdf:type"
    };
    // This first pass only reports unhandled element names and stores nothing.
    for(XMLUtility.XMLElement p : new XMLUtility.XMLElement[]{parent_ja, parent_en}){
      for(XMLUtility.XMLElement node : p){
        String name = node.name();
        if(name==null) continue;
        boolean match = false;
        for(String n : nodenames)
          if(n.equals(name)){
            match = true;
            break;
          }
        for(String n : ignorenodenames)
          if(n.equals(name)){
            match = true;
            break;
          }
        if(!match)
          edb.trace(name+" is not analyzed !");
      }
    }
    // Reset before the loop because these fields still hold values from the previous record.
    pageFromTo = pageTo = pageFrom = "";
    // Order matters here: publicationName precedes issn, so the ISSN can be attached under the
    // magazine datum.
    for(String n : nodenames){
      List<XMLUtility.XMLElement> list_ja = parent_ja.children(n);
      List<XMLUtility.XMLElement> list_en = parent_en.children(n);
      analyzeArticle(article, n, list_ja, list_en);
    }
    String page = "";
    // A page range wins over separate start and end pages: "12-34" becomes "12 34", a range
    // already containing a space is kept as is, and a single value "7" becomes "7 7".
    if(TextUtility.textIsValid(pageFromTo)){
      if(pageFromTo.indexOf(" ") >= 0)
        page = pageFromTo;
      else if(pageFromTo.indexOf("-") >= 0)
        page = pageFromTo.replaceFirst("-", " ");
      else
        page = pageFromTo+" "+pageFromTo;
    } else if(TextUtility.textIsValid(pageFrom)){
      // With only a starting page, e.g. "5", the page is stored as "5 5".
      page = TextUtility.textToOneWord(pageFrom);
      if(TextUtility.textIsValid(pageTo))
        page += " "+TextUtility.textToOneWord(pageTo);
      else
        page += " "+page;
    }
    if(TextUtility.textIsValid(page))
      ExtDBCommon.addDatum(article, "@.page", EdbEID.NULL, page, null, null);
    // fall back to a DOI taken from rdfs:seeAlso links
    String doi = article.getDOI()!=null ? article.getDOI().getLocalId(1) : null;
    // rdfs:seeAlso is used only when the record gave no DOI; the first link under either DOI
    // resolver prefix wins, and a leading "info:doi/" is removed.
    if(!TextUtility.textIsValid(doi)){
      for(XMLUtility.XMLElement p : new XMLUtility.XMLElement[]{parent_ja, parent_en}){
        for(XMLUtility.XMLElement node : p){
          String name = node.name();
          if(name==null) continue;
          if(EN_seeAlso.equals(name)){
            String res = node.attribute(AN_resource);
            if(TextUtility.textIsValid(res) && res.startsWith(RES_DOI_prefix)){
              doi = res.substring(RES_DOI_prefix.length());
              if(doi.startsWith("info:doi/"))
                doi = doi.substring("info:doi/".length());
              break;
            }
            if(TextUtility.textIsValid(res) && res.startsWith(RES_DOI_prefix2)){
              doi = res.substring(RES_DOI_prefix2.length());
              if(doi.startsWith("info:doi/"))
                doi = doi.substring("info:doi/".length());
              break;
            }
          }
        }
        // Stops searching the second description once the first gave a value that passes
        // textIsDOI.
        if(TextUtility.textIsValid(doi) && TextUtility.textIsDOI(doi))
          break;
      }
      if(TextUtility.textIsValid(doi) && TextUtility.textIsDOI(doi))
        ExtDBCommon.addDatum(article, "@.doi", EdbEID.NULL, doi, null, null);
    }
  }
  
  /**
   * Stores one Research-format author from separate Japanese, English and reading strings; pr, the
   * "ja-Kana" text, is passed through to addDatum as the third value. The name normalization and
   * operator linking follow addDatumAuthor.
   */
  private void addDatumResearchAuthor(EdbArticle article, String cxn, String ja, String en, String pr){
    boolean nameMatched = false;
    // Null or invalid inputs become "" so the equalsIgnoreCase calls below never run on null.
    ja = TextUtility.textIsValid(ja) ? ja : "";
    en = TextUtility.textIsValid(en) ? en : "";
    if(!TextUtility.textIsValid(en) && TextUtility.textIsValid(ja) && TextUtility.textIsEnglish(ja)){
      en = ja;
      ja = "";    }
    if(TextUtility.textIsValid(en) && en.equals(ja))
      ja = "";
    if(!TextUtility.textIsValid(en) && !TextUtility.textIsValid(ja))
      return;
    if(TextUtility.textIsValid(ja)){
      ja = TextUtility.textToOneLine(ja.replaceAll(","," "));
    }
    if(TextUtility.textIsValid(en)){
      en = en.replaceAll(","," ");
      String[] ss = en.split(" ");
      en = "";
      for(int j=0; j < ss.length; ++j){
        en += ss[j];
        if(ss[j].length()==1 && TextUtility.textIsUpper((ss[j])))
          en += ".";
        en += " ";
      }
      en = TextUtility.textToOneLine(en);
    }
    EdbEID eid = EdbEID.NULL;
    EdbEID op = new EdbEID(edb.getOperator());
    if(!nameMatched && op.isValid()){
      EdbPerson person = edb.getPerson(op);
      if(person!=null && en.equalsIgnoreCase(person.getNameEnglish())){
        eid = op;
        nameMatched = true;
      }
      if(person!=null && ja.equalsIgnoreCase(person.getNameJapanese())){
        eid = op;
        nameMatched = true;
      }
    }
    ExtDBCommon.addDatum(article, cxn, eid, en, ja, pr);
  }
  
  /**
   * Keeps the first non-empty text: once text is valid, retrieve returns true without calling
   * super, so later text is ignored.
   */
  public static class XMLFirstTextRetriever extends XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> {
    @Override
    public boolean retrieve(XMLUtility.XMLNode node, XMLUtility.XMLRetrCtxt ctx) {
      String text = getText();
      if(!TextUtility.textIsValid(text))
        return super.retrieve(node, ctx);
      return true;
    }
  }

  /**
   * Reads a publicationIdentifier value together with its rdf:datatype; the datatype is the map
   * key, so lookups use the schema type strings tried in analyzeCiNiiResearchRDFXML.
   */
  public static class PublicationIdentifier extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements XMLUtility.XMLKeyValueRetriever<String, XMLUtility.XMLRetrCtxt> {

    XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> datatype = new XMLUtility.XMLTextRetriever();

    public PublicationIdentifier(){
      addAttributeRetriever("rdf:datatype", datatype);
      setTextRetriever(new XMLFirstTextRetriever());
    }
    
    /**
     * Only warns about a datatype missing from s_known_identifier_datatypes; the value is still
     * kept.
     */
    public void postProcess(XMLUtility.XMLRetrCtxt ctxt) {
      if(!datatype.hasValidText())
        return;
      String type = datatype.getText();
      if(!s_known_identifier_datatypes.contains(type)){
        ctxt.printWarning("Unknown datatype: "+type);
      }
    }

    @Override
    public String getKey(XMLUtility.XMLRetrCtxt ctx) {
      return datatype.getText();
    }
    
  }

  /**
   * Text of one element keyed by its xml:lang attribute, so MultilingualRetriever can hold one
   * entry per language.
   */
  public static class LangTextRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements XMLUtility.XMLKeyValueRetriever<String, XMLUtility.XMLRetrCtxt> {

    XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> lang = new XMLUtility.XMLTextRetriever();

    public LangTextRetriever(){
      addAttributeRetriever("xml:lang", lang);
      setTextRetriever(new XMLFirstTextRetriever());
    }
    
    @Override
    public String getKey(XMLUtility.XMLRetrCtxt ctx) {
      return lang.getText();
    }

  }

  /**
   * Collects the language variants of an element into a map from xml:lang to text.
   */
  public static class MultilingualRetriever extends XMLUtility.XMLMapRetriever<String, LangTextRetriever, XMLUtility.XMLRetrCtxt> {
    
    public MultilingualRetriever() {
      super(LangTextRetriever::new);
    }
    
    /**
     * Returns the text of the first listed language present in the map, or "" if none is; callers
     * pass null after "ja" to fall back to the entry stored under the null key.
     */
    public String getText(String... langs){
      for(String lang : langs){
        if(containsKey(lang))
          return get(lang).getText();
      }
      return "";
    }

  }
  
  /**
   * Only foaf:name is kept; the other registered names get null retrievers, so their content is
   * not stored in this object.
   */
  public static class ResearcherRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {
    
    MultilingualRetriever name;

    public ResearcherRetriever() {
      name = new MultilingualRetriever();
      addAttributeRetriever("rdf:about", null);
      addNodeRetriever("foaf:name", name);
      addNodeRetriever("personIdentifier", null); // list-of tuples
      addNodeRetriever("jpcoar:affiliationName", null); // literal
    }

  }

  /**
   * Holds the abstract: its types, its text per language in notation, and the license flag that
   * decides whether the summary is imported.
   */
  public static class DescriptionRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {
    
    XMLUtility.XMLListRetriever<XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>, XMLUtility.XMLRetrCtxt> types = new XMLUtility.XMLListRetriever(XMLUtility.XMLTextRetriever::new);
    MultilingualRetriever notation = new MultilingualRetriever();
    XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> abstractLicenseFlag = new XMLUtility.XMLTextRetriever();

    public DescriptionRetriever(){
      addAttributeRetriever("rdf:parseType", null);
      addNodeRetriever("type", types);
      addNodeRetriever("notation", notation);
      addNodeRetriever("abstractLicenseFlag", abstractLicenseFlag);
    }
    
    /**
     * A flag other than "allow" or "disallow" only produces a warning.
     */
    public void postProcess(XMLUtility.XMLRetrCtxt ctxt) {
      if(!abstractLicenseFlag.hasValidText())
        return;
      String flag = abstractLicenseFlag.getText();
      if(!s_known_licenseFlags.contains(flag)){
        ctxt.printWarning("Unknown license flag: "+flag);
      }
    }

  }

  /**
   * Keeps the dc:title attribute of a foaf:topic; the resource URL attribute is registered with a
   * null retriever.
   */
  public static class TopicRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {
    
    XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> title = new XMLUtility.XMLTextRetriever();
    
    public TopicRetriever(){
      addAttributeRetriever("rdf:resource", null); // URL
      addAttributeRetriever("dc:title", title);
    }

  }

  /**
   * Takes the URL from the rdf:about attribute of an rdf:Description under url.
   */
  public static class URLRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {
    
    XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> url = new XMLUtility.XMLTextRetriever();
    
    public URLRetriever(){
      addAttributeRetriever("rdf:about", url); // URL
    }

  }

  /**
   * Identifier text with its rdf:datatype, used for product and project identifiers; the list of
   * these is scanned for the DOI type.
   */
  public static class IdentifierRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {

    XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> datatype = new XMLUtility.XMLTextRetriever();
    
    public IdentifierRetriever(){
      addAttributeRetriever("rdf:datatype", datatype);
      setTextRetriever(new XMLFirstTextRetriever());
    }

    public void postProcess(XMLUtility.XMLRetrCtxt ctxt) {
      if(!datatype.hasValidText())
        return;
      String type = datatype.getText();
      if(!s_known_identifier_datatypes.contains(type)){
        ctxt.printWarning("Unknown datatype: "+type);
      }
    }
    
  }
  
  /**
   * Project data is collected by the retriever tree but not turned into any datum by
   * analyzeCiNiiResearchRDFXML.
   */
  public static class ProjectRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {
    
    XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> type = new XMLUtility.XMLTextRetriever();
    XMLUtility.XMLListRetriever<IdentifierRetriever, XMLUtility.XMLRetrCtxt> identifiers = new XMLUtility.XMLListRetriever(IdentifierRetriever::new);
    MultilingualRetriever notation = new MultilingualRetriever();

    public ProjectRetriever(){
      addAttributeRetriever("rdf:about", null); // URL
      addNodeRetriever("projectIdentifier", identifiers);
      addNodeRetriever("notation", notation);
    }

  }

  // known identifier datatypes
  private static HashSet<String> s_known_identifier_datatypes = new HashSet<>(Arrays.asList(new String[]{
    "https://cir.nii.ac.jp/schema/1.0/BIBCODE",
    "https://cir.nii.ac.jp/schema/1.0/CODEN",
    "https://cir.nii.ac.jp/schema/1.0/COI",
    "https://cir.nii.ac.jp/schema/1.0/DOI",
    "https://cir.nii.ac.jp/schema/1.0/DOI_AS_WRITTEN",
    "https://cir.nii.ac.jp/schema/1.0/EISSN",
    "https://cir.nii.ac.jp/schema/1.0/HDL",
    "https://cir.nii.ac.jp/schema/1.0/ISSN",
    "https://cir.nii.ac.jp/schema/1.0/ISBN",
    "https://cir.nii.ac.jp/schema/1.0/KAKEN",
    "https://cir.nii.ac.jp/schema/1.0/LISSN",
    "https://cir.nii.ac.jp/schema/1.0/MRID",
    "https://cir.nii.ac.jp/schema/1.0/NAID",
    "https://cir.nii.ac.jp/schema/1.0/NCID",
    "https://cir.nii.ac.jp/schema/1.0/NDL_BIB_ID",
    "https://cir.nii.ac.jp/schema/1.0/PISSN",
    "https://cir.nii.ac.jp/schema/1.0/PMID",
    "https://cir.nii.ac.jp/schema/1.0/URI"
  }));
  /**
   * The two flag values that DescriptionRetriever accepts without a warning.
   */
  private static HashSet<String> s_known_licenseFlags = new HashSet<>(Arrays.asList(new String[]{
    "allow",
    "disallow"
  }));

  /**
   * String form of addDatumSingleString for the Research parser; null or invalid inputs become ""
   * before the same swap, duplicate and prefix rules are applied.
   */
  private void addDatumSingleString(EdbArticle article, String cxn, String prefix, String ja, String en){
    ja = TextUtility.textIsValid(ja) ? ja : "";
    en = TextUtility.textIsValid(en) ? en : "";
    if(!TextUtility.textIsValid(en) && TextUtility.textIsValid(ja) && TextUtility.textIsEnglish(ja)){
      en = ja;
      ja = "";
    }
    if(TextUtility.textIsValid(en) && en.equals(ja))
      ja = "";
    if(!TextUtility.textIsValid(en) && !TextUtility.textIsValid(ja))
      return;
    if(TextUtility.textIsValid(prefix) && TextUtility.textIsValid(en)){
      en = prefix+": "+en;
    }
    if(TextUtility.textIsValid(prefix) && TextUtility.textIsValid(ja)){
      ja = prefix+": "+ja;
    }
    ExtDBCommon.addDatum(article, cxn, EdbEID.NULL, en, ja, null);
  }

  /**
   * String form of addDatumDate. The Research parser passes the date as ja with en null, so the
   * date is parsed only if the English-detection swap moves it into en.
   */
  private void addDatumDate(EdbArticle article, String cxn, String ja, String en){
    ja = TextUtility.textIsValid(ja) ? ja : "";
    en = TextUtility.textIsValid(en) ? en : "";
    if(!TextUtility.textIsValid(en) && TextUtility.textIsValid(ja) && TextUtility.textIsEnglish(ja)){
      en = ja;
      ja = "";
    }
    if(TextUtility.textIsValid(en) && en.equals(ja))
      ja = "";
    if(!TextUtility.textIsValid(en) && !TextUtility.textIsValid(ja))
      return;
    Matcher m;
    int year = 0;
    int month = 0;
    int day = 0;
    if((m = pF3.matcher(en))!=null && m.matches()){
      year = Integer.parseInt(m.group(1));
      month = Integer.parseInt(m.group(2));
      day = Integer.parseInt(m.group(3));
    } else if((m = pF2.matcher(en))!=null && m.matches()){
      year = Integer.parseInt(m.group(1));
      month = Integer.parseInt(m.group(2));
      day = 0;
    } else if((m = pF1.matcher(en))!=null && m.matches()){
      year = Integer.parseInt(m.group(1));
      month = 0;
      day = 0;
    } else
      return;
    String s = nf4.format(year)+nf2.format(month)+nf2.format(day);
    ExtDBCommon.addDatum(article, cxn, EdbEID.NULL, s, null, null);
  }
  
  /**
   * Parses one Research-format Article or Book element in two phases. First a retriever tree fills
   * the local retrievers from the XML; then the collected values become data in a fixed order that
   * puts @.magazine before the ISSN attached under it.
   */
  private void analyzeCiNiiResearchRDFXML(EdbArticle article, XMLUtility.XMLElement e, XMLUtility.XMLRetrCtxt ctx){
    
    // Each local retriever receives one part of the record when retrieve runs; null registrations
    // accept an element without storing it.
    XMLUtility.XMLTextRetriever about = new XMLUtility.XMLTextRetriever();
    XMLUtility.XMLListRetriever<IdentifierRetriever, XMLUtility.XMLRetrCtxt> productIdentifiers = new XMLUtility.XMLListRetriever(IdentifierRetriever::new);
    XMLUtility.XMLListRetriever<ResearcherRetriever, XMLUtility.XMLRetrCtxt> researchers = new XMLUtility.XMLListRetriever(ResearcherRetriever::new);
    XMLUtility.XMLTextRetriever resourceType = new XMLUtility.XMLTextRetriever();
    XMLUtility.XMLTextRetriever invited = new XMLUtility.XMLTextRetriever();
    MultilingualRetriever title = new MultilingualRetriever();
    MultilingualRetriever publicationName = new MultilingualRetriever();
    MultilingualRetriever publisher = new MultilingualRetriever();
    DescriptionRetriever description = new DescriptionRetriever();
    XMLUtility.XMLTextRetriever language = new XMLUtility.XMLTextRetriever();
    XMLUtility.XMLTextRetriever reviewd = new XMLUtility.XMLTextRetriever();
    XMLUtility.XMLListRetriever<TopicRetriever, XMLUtility.XMLRetrCtxt> topics = new XMLUtility.XMLListRetriever(TopicRetriever::new);
    XMLUtility.XMLListRetriever<URLRetriever, XMLUtility.XMLRetrCtxt> urls = new XMLUtility.XMLListRetriever(URLRetriever::new);
    XMLUtility.XMLTextRetriever publicationDate = new XMLUtility.XMLTextRetriever();
    XMLUtility.XMLTextRetriever date = new XMLUtility.XMLTextRetriever();
    
    XMLUtility.XMLTextRetriever volume = new XMLUtility.XMLTextRetriever();
    XMLUtility.XMLTextRetriever number = new XMLUtility.XMLTextRetriever();
    XMLUtility.XMLTextRetriever startingPage = new XMLUtility.XMLTextRetriever();
    XMLUtility.XMLTextRetriever endingPage = new XMLUtility.XMLTextRetriever();
    // Map keyed by rdf:datatype, so the ISSN step can ask for a specific identifier type.
    XMLUtility.XMLMapRetriever<String, PublicationIdentifier, XMLUtility.XMLRetrCtxt> publicationIdentifier = new XMLUtility.XMLMapRetriever(PublicationIdentifier::new);
    
    XMLUtility.XMLListRetriever<ProjectRetriever, XMLUtility.XMLRetrCtxt> projects = new XMLUtility.XMLListRetriever(ProjectRetriever::new);

    
    // Both publication and dcterms:publisher feed the same publisher and publicationDate
    // retrievers, so either location of the record supplies them.
    new XMLUtility.XMLUniversalRetriever()
      .addAttributeRetriever("rdf:about", about)
      .addNodeRetriever("productIdentifier",
          new XMLUtility.XMLUniversalRetriever()
          .addAttributeRetriever("rdf:parseType", null)
          .addNodeRetriever("identifier", productIdentifiers)
          .addNodeRetriever("extra", null)
        )
      .addNodeRetriever("creator",
          new XMLUtility.XMLUniversalRetriever()
          .addNodeRetriever("Researcher", researchers)
        )
      .addNodeRetriever("datacite:version", null)
      .addNodeRetriever("resourceType", resourceType) // 学術雑誌論文(journal article), 紀要論文(departmental bulletin paper), 会議発表資料(conference paper), 記事(article), 図書(book)
      .addNodeRetriever("dc:title", title) // multilingual
      .addNodeRetriever("dc:alternative", null) // literal
      .addNodeRetriever("description", description)
      .addNodeRetriever("foaf:topic", topics)
      .addNodeRetriever("dc:creator", null) // attr-literal
      .addNodeRetriever("dc:language", language)
      .addNodeRetriever("dcterms:extent", null)
      .addNodeRetriever("dc:date", date) // date
      .addNodeRetriever("reviewed", reviewd) // boolean
      .addNodeRetriever("url",
          new XMLUtility.XMLUniversalRetriever()
          .addNodeRetriever("rdf:Description", urls)
        )
      .addNodeRetriever("publication",
          new XMLUtility.XMLUniversalRetriever()
          .addAttributeRetriever("rdf:parseType", null)
          .addNodeRetriever("prism:publicationName", publicationName)
          .addNodeRetriever("dc:publisher", publisher)
          .addNodeRetriever("prism:publicationDate", publicationDate) // date
          .addNodeRetriever("prism:volume", volume) // literal
          .addNodeRetriever("prism:number", number) // literal
          .addNodeRetriever("prism:startingPage", startingPage) // literal
          .addNodeRetriever("prism:endingPage", endingPage) // literal
          .addNodeRetriever("publicationIdentifier", publicationIdentifier)
          .addNodeRetriever("jointInternationalResearch", null) // literal
        )
      .addNodeRetriever("publicationCountryCode", null)
      .addNodeRetriever("dcterms:publisher",
          new XMLUtility.XMLUniversalRetriever()
          .addAttributeRetriever("rdf:parseType", null)
          .addNodeRetriever("dc:publisher", publisher)
          .addNodeRetriever("publicationPlace", null) // literal
          .addNodeRetriever("prism:publicationDate", publicationDate) // date
        )
      .addNodeRetriever("project",
          new XMLUtility.XMLUniversalRetriever()
          .addNodeRetriever("Project", projects)
        )
      .addNodeRetriever("createdAt", null)
      .addNodeRetriever("modifiedAt", null)
      .addNodeRetriever("dc:rights", null)
      .addNodeRetriever("dcterms:accessRights", null)
      .addNodeRetriever("invited", invited) // boolean
      .addNodeRetriever("dc:subject", null)
      .addNodeRetriever("cinii:size", null)
      .addNodeRetriever("cinii:note", null)
      .addNodeRetriever("dcterms:medium", null)
      .addNodeRetriever("dcterms:subject", null)
      .addNodeRetriever("jpcoar:conferenceName", null)
      .addNodeRetriever("relatedProduct", null) // identifier list
      .addNodeRetriever("dataSourceIdentifier", null) // identifier
      .retrieve(e, ctx);
    
    // analyze
    if(resourceType.hasValidText()){
      // Each known resource type string maps to a fixed entity ID; an unknown type only warns, and
      // kind stays invalid so no @.kind is stored.
      EdbEID kind = EdbEID.NULL;
      String type = resourceType.getText();
      switch(type){
        case "学術雑誌論文(journal article)": // 10443
          kind = new EdbEID(10443);
          break;
        case "紀要論文(departmental bulletin paper)": // 60752
          kind = new EdbEID(60752);
          break;
        case "会議発表資料(conference paper)": // 20015
          kind = new EdbEID(20015);
          break;
        case "記事(article)": // 60753
          kind = new EdbEID(60753);
          break;
        case "図書(book)": // 10442
          kind = new EdbEID(10442);
          break;
        default:
          ctx.printWarning("Unknown resourceType: "+type);
          break;
      }
      if(kind.isValid()){
        ExtDBCommon.addDatum(article, "@.kind", kind, null, null, null);
      }
    }

    // "true" links a fixed invitation entity, "false" stores nothing silently and any other value
    // only warns.
    if(invited.hasValidText()){
      EdbEID kind = EdbEID.NULL;
      String type = invited.getText();
      switch(type){
        case "true": // 60022
          kind = new EdbEID(60022);
          break;
        case "false":
          break;
        default:
          ctx.printWarning("Unknown invitation: "+type);
          break;
      }
      if(kind.isValid()){
        ExtDBCommon.addDatum(article, "@.invitation", kind, null, null, null);
      }
    }

    // One @.author per Researcher: the Japanese name falls back to the null-key entry, and the
    // "ja-Kana" reading is passed as the extra value.
    for(ResearcherRetriever rr : researchers){
      addDatumResearchAuthor(article, "@.author", rr.name.getText("ja", null), rr.name.getText("en"), rr.name.getText("ja-Kana"));
    }
    
    addDatumSingleString(article, "@.title", null, title.getText("ja", null), title.getText("en"));

    // The abstract is imported unless the license flag is exactly "disallow"; a missing flag
    // counts as allowed.
    if(!description.abstractLicenseFlag.hasValidText() || !"disallow".equals(description.abstractLicenseFlag.getText()))
      addDatumSingleString(article, "@.summary", null, description.notation.getText("ja", null), description.notation.getText("en"));

    // Drops repeated topic titles; a topic with no title gives null, which addDatumSingleString
    // ignores and the set remembers once.
    HashSet<String> s_words = new HashSet<>();
    for(TopicRetriever topic : topics){
      String word = topic.title != null && topic.title.hasValidText() ? topic.title.getText() : null;
      if(s_words.contains(word))
        continue;
      addDatumSingleString(article, "@.keyword", null, word, null);
      s_words.add(word);
    }
    
    // Only "ja" and "en" are mapped to MARC codes; any other language code adds no @.language.
    if(language.hasValidText()){
      String marc = null;
      switch(language.getText()){
        case "ja":
          marc = "jpn";
          break;
        case "en":
          marc = "eng";
          break;
      }
      if(TextUtility.textIsValid(marc)){
        EdbEID eid = EdbLanguage.lookupByMARC(edb, marc);
        ExtDBCommon.addDatum(article, "@.language", eid, null, null, null);
      }
    }
    
    // Only the first URL is used; the loop breaks after one pass.
    for(URLRetriever u : urls){
      String url = u.url != null && u.url.hasValidText() ? u.url.getText() : null;
      addDatumSingleString(article, "@.url", null, url, null);
      break;
    }
    
    // Publisher and magazine both take their Japanese text from the "ja" or null-key entry and
    // their English text from "en".
    addDatumSingleString(article, "@.publisher", null, publisher.getText("ja", null), publisher.getText("en"));
    
    addDatumSingleString(article, "@.magazine", null, publicationName.getText("ja", null), publicationName.getText("en"));
    
    // Volume and number are passed in the Japanese slot and follow the English-detection swap.
    if(volume.hasValidText())
      addDatumSingleString(article, "@.volume", null, volume.getText(), null);
    if(number.hasValidText())
      addDatumSingleString(article, "@.number", null, number.getText(), null);
    
    // page
    String page = "";
    // With a start page and no end page, e.g. "5", the range is stored as "5 5", matching the
    // legacy parser.
    if(startingPage.hasValidText()){
      page = TextUtility.textToOneWord(startingPage.getText());
      if(endingPage.hasValidText())
        page += " "+TextUtility.textToOneWord(endingPage.getText());
      else
        page += " "+page;
    }
    if(TextUtility.textIsValid(page))
      ExtDBCommon.addDatum(article, "@.page", EdbEID.NULL, page, null, null);

    // date
    if(publicationDate.hasValidText()){
      // publicationDate is preferred; dc:date is used only when it is absent.
      addDatumDate(article, "@.date", publicationDate.getText(), null);
    } else if(date.hasValidText()){
      addDatumDate(article, "@.date", date.getText(), null);
    }
    
    // publicationIdentifier
    String issn = null;
    // Tries ISSN, then PISSN, then EISSN, normalizing each found value, and stops at the first
    // that passes textIsISSN.
    for(String type : new String[]{
      "https://cir.nii.ac.jp/schema/1.0/ISSN",
      "https://cir.nii.ac.jp/schema/1.0/PISSN",
      "https://cir.nii.ac.jp/schema/1.0/EISSN",
    }){
      if(publicationIdentifier.containsKey(type)){
        issn = publicationIdentifier.get(type).getText();
      }
      if(TextUtility.textIsValid(issn))
        issn = TextUtility.textBeISSN(issn);
      if(TextUtility.textIsISSN(issn))
        break;
    }
    // As in analyzeArticle, the ISSN is attached under the first @.magazine datum or stored as a
    // note if the record has no magazine.
    if(TextUtility.textIsValid(issn)){
      issn = TextUtility.textBeISSN(issn);
      EdbDatum datum = EdbTC.getFirstDatum(article.seek("@.magazine"));
      if(datum!=null)
        ExtDBCommon.addDatum(article, datum, "@.issn", EdbEID.NULL, issn, null, null);
      else
        ExtDBCommon.addDatum(article, "@.note", EdbEID.NULL, "ISSN: "+issn, null, null);
    }
    
    // productIdentifier
    for(IdentifierRetriever pi : productIdentifiers){
      // Only the first DOI-typed product identifier is considered; if it fails textIsDOI, no other
      // identifier is tried.
      String type = pi.datatype.getText();
      if(!"https://cir.nii.ac.jp/schema/1.0/DOI".equals(type))
        continue;
      String doi = pi.getText();
      if(TextUtility.textIsValid(doi) && TextUtility.textIsDOI(doi)){
        ExtDBCommon.addDatum(article, "@.doi", EdbEID.NULL, doi, null, null);
      }
      break;
    }
    
    // about 
    if(about.hasValidText()){
      // Removes the CRID base URL prefix and the ".rdf" suffix from rdf:about, leaving the bare
      // CRID stored as @.crid.
      String crid = about.getText();
      if(crid.startsWith("https://cir.nii.ac.jp/crid/"))
        crid = crid.substring("https://cir.nii.ac.jp/crid/".length());
      if(crid.endsWith(".rdf"))
        crid = crid.substring(0, crid.length()-".rdf".length());
      if(TextUtility.textIsValid(crid)){
        ExtDBCommon.addDatum(article, "@.crid", EdbEID.NULL, crid, null, null);
      }
    }

  }
  
  /**
   * Returns null unless the root is rdf:RDF; otherwise the children with the wanted name, possibly
   * an empty list.
   */
  private List<XMLUtility.XMLElement> getCiNiiRDFXMLDescription(XMLUtility.XMLElement root, String desire){
    if(!root.name().equals("rdf:RDF"))
      return null;
    return root.children(desire);
  }
  
  /**
   * Returns the first valid EID of an article whose @.crid equals id, or EdbEID.NULL if there is
   * none.
   */
  public EdbEID lookupByCRID(String id){
    for(EdbEID eid : edb.egLook("article.{@.crid=\""+id+"\"}").eidList()){
      if(eid.isValid())
        return eid;
    }
    return EdbEID.NULL;
  }

  /**
   * Same lookup as lookupByCRID, but on @.naid.
   */
  public EdbEID lookupByNAID(String id){
    for(EdbEID eid : edb.egLook("article.{@.naid=\""+id+"\"}").eidList()){
      if(eid.isValid())
        return eid;
    }
    return EdbEID.NULL;
  }
  
  @Override
  public EdbTuple createTuple(String id) {
    return createArticle(id);
  }

  /**
   * An existing tuple is reused only if it is an EdbArticle; in every other case the record is
   * imported again.
   */
  public EdbArticle createArticle(String id){
    EdbEID eid = useCRID ? lookupByCRID(id) : lookupByNAID(id);
    if(eid.isValid()){
      EdbTuple tuple = edb.getTuple(eid);
      if(tuple!=null && tuple instanceof EdbArticle)
          return (EdbArticle)tuple;
    }
    return importArticle(id);
  }

  /**
   * Shared by every instance and built once by createSSLHandler; the DTD cache uses the handler's
   * socket factory.
   */
  private static ExtDBSSLHandler cinii_sslHandler;
  private static DTDCache cinii_dtdHandler;
  /**
   * If building the SSL handler throws, the error is printed and both statics stay null, so the
   * next call tries again.
   */
  private static void createSSLHandler(){
    if(cinii_sslHandler==null){
      try {
        cinii_sslHandler = new ExtDBSSLHandler(jp.ac.ixteria.db.logistics.CiNii.getRootCertificates(), null);
      } catch (Exception ex) {
        System.err.println(ex);
      }
      if(cinii_sslHandler!=null && cinii_dtdHandler==null){
        cinii_dtdHandler = new DTDCache(cinii_sslHandler.getSSLSocketFactory());
      }
    }
  }

  /**
   * Tries the three record shapes in turn: at least three rdf:Description elements (legacy Article
   * RDF, using the first two as Japanese and English), then Article, then Book. It returns null
   * for a null root, for an unknown shape or when nothing was stored.
   */
  private EdbArticle importArticle(String id, XMLUtility.XMLElement root, PrintWriter wr){
    if(root==null)
      return null;
    EdbArticle article = EdbArticle.createTuple(edb);
    if(article==null)
      return null;
    article.getBase().setAvailable(true);
    {
      List<XMLUtility.XMLElement> list = getCiNiiRDFXMLDescription(root, "rdf:Description");
      // The legacy path always records the requested id as @.naid.
      if(list!=null && list.size() >= 3){
        analyzeCiNiiArticleRDFXML(article, list.get(0), list.get(1));
        if(article.isEmpty())
          return null;
        ExtDBCommon.addDatum(article, "@.naid", EdbEID.NULL, id, null, null);
        return article;
      }
    }
    {
      // Research records get the requested id as @.crid only in CRID mode and only when rdf:about
      // gave none.
      List<XMLUtility.XMLElement> list = getCiNiiRDFXMLDescription(root, "Article");
      if(list!=null && list.size() >= 1){
        XMLUtility.XMLRetrCtxt ctxt = new XMLUtility.XMLRetrCtxt(root, wr);
        analyzeCiNiiResearchRDFXML(article, list.get(0), ctxt);
        if(article.isEmpty())
          return null;
        if(useCRID && article.getCRID()==null)
          ExtDBCommon.addDatum(article, "@.crid", EdbEID.NULL, id, null, null);
        return article;
      }
    }
    {
      List<XMLUtility.XMLElement> list = getCiNiiRDFXMLDescription(root, "Book");
      if(list!=null && list.size() >= 1){
        XMLUtility.XMLRetrCtxt ctxt = new XMLUtility.XMLRetrCtxt(root, wr);
        analyzeCiNiiResearchRDFXML(article, list.get(0), ctxt);
        if(article.isEmpty())
          return null;
        if(useCRID && article.getCRID()==null)
          ExtDBCommon.addDatum(article, "@.crid", EdbEID.NULL, id, null, null);
        return article;
      }
    }
    // Neither shape matched, so no article is returned.
    return null;
  }

  /**
   * Fetches the RDF for id over HTTPS with the shared SSL factory and DTD cache, then parses it
   * into an article.
   */
  public EdbArticle importArticle(String id){
    createSSLHandler();
    // Retriever warnings go to standard error through wr.
    PrintWriter wr = new PrintWriter(System.err);
    try {
      return importArticle(
        id, 
        ExtDBCommon.parseXML(edb, EFETCH.replace("$id$", id), cinii_sslHandler.getSSLSocketFactory(), cinii_dtdHandler),
        wr
      );
    } finally {
      // Flushed but not closed, since closing the PrintWriter would also close System.err.
      wr.flush();
    }
  }

  /**
   * Reads the RDF from a local file without the SSL handler; id is still stored as @.naid or
   * @.crid.
   */
  public EdbArticle importArticle(String id, File file){
    PrintWriter wr = new PrintWriter(System.err);
    try {
      return importArticle(
        id,
        ExtDBCommon.parseXML(edb, file, null),
        wr
      );
    } finally {
      wr.flush();
    }
  }

  /**
   * Imports from a UTLF whose title is used as the record ID; throws for a null UTLF and returns
   * null if its XML content cannot be read.
   */
  public EdbArticle importArticle(UTLF utlf, PrintWriter wr) throws UTLFException{
    if(utlf==null)
      throw new UTLFException("Illegal UTLF");
    String id = utlf.getTitle();
    StringReader sr;
    try {
      // Reads the UTLF content as UTF-8, passing the XML declaration start "<?xml " to
      // getContentReader.
      sr = ExtDBCommon.getContentReader(utlf, IOUtility.CS_UTF8, "<?xml ");
    } catch (UTLFException ex) {
      return null;
    }
    return importArticle(
      id,
      ExtDBCommon.parseXML(edb, sr, null),
      wr
    );
  }

}
