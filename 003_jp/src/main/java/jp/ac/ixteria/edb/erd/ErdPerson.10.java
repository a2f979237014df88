package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.util.Map;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.print.STANDARD;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ixdevel.Ixdevel_definition;

/**
 * Renders one person as page content (links, portrait cards, table cells, TeX definitions) and
 * collects data such as coauthor counts for those renderings.
 */
public class ErdPerson implements ImageObserver, ErdTable.DataProvider
{
  EDB edb;
  EdbPerson person;
  ErdPage myProfilePage;
  private String portrait_thumbnail;
  boolean personage;
  EdbDate professorEmeritusDate;
  EdbCatalogue ca_study=new EdbCatalogue();

  /**
   * The mode bits select the parts. 0x02 is the portrait card, 0x04 the title line, 0x20 a bold
   * name and 0x10 table cells. In the non-portrait form, 0x40 adds degrees, 0x0100 curricula, 0x08
   * affiliation and 0x80 study fields. 0x01 adds the listing wrapper, but only without 0x10.
   * ref_org must not be null when 0x04 is set.
   */
  EdbDoc.Container linktoPage(ErdPage page, int mode, boolean japanese,EdbEID ref_org) {
    EdbPrint ep = page.getHTML(japanese);

    String dirprefix  = "";
    EdbDoc.Container container=new EdbDoc.Container();
    // Links are written relative to the page. Depth 2 gets "../../", depth 1 gets "../", and any
    // other depth gets no prefix.
    if (page.getDepth() == 2) {
      dirprefix = "../../";
    } else if (page.getDepth() == 1) {
      dirprefix = "../";
    } else {
      dirprefix = "";
    }

    if ((mode & 0x02) != 0) {
      EdbDoc.Container img =null;
      if (TextUtility.textIsValid(portrait_thumbnail)) {
	img=EdbDoc.createImage(dirprefix + ErdCommon.erdMgr.getIconPath() + "/" + portrait_thumbnail,
		        HTML.Attr.v_alt("Portrait"));
      }else{
	img=EdbDoc.createImage(  dirprefix + ErdCommon.erdMgr.getIconBrokenPortraitPath(),
			HTML.Attr.v_alt("N/A"));
      }
      img.add(HTML.Attr.v_width("96"),HTML.Attr.v_height("128"),HTML.Style.Border_none,HTML.Style.Display_inlineBlock);
      EdbDoc.Content con=new EdbDoc.Text(myProfilePage.getTitle(japanese));
      // A person who is not present has the name wrapped in brackets, full-width in Japanese.
      // Bolding is applied after this, so the brackets are bold too.
      if(!this.isPresent()){
	con=new EdbDoc.Container(
			  new EdbDoc.RawText(ErdCommon.BILINGUAL(japanese, "（", "(")),
			  con,
			  new EdbDoc.RawText(ErdCommon.BILINGUAL(japanese, "）", ")")));
      }
      if((mode&0x20)!=0)con=EdbDoc.createBlock(EdbDoc.TextWeight.Bold).add(con);
      container.add(
	  new EdbDoc.Container(
	      img,
	      EdbDoc.Text.NewLine,
	      con
	      ).linkTo(dirprefix + myProfilePage.getPathHTML(japanese))
      );
      if((mode&0x04)!=0){
	// The title line prefers the emeritus title, then a retired mark, then the registered titles.
	if(this.professorEmeritusDate!=null){
	  container.add(	    EdbDoc.Text.NewLine,
	      EdbDoc.createBlock(HTML.Attr.v_class("ptitle")).
		  addText(ProfessorEmeritus.getTitle(person, null, japanese))
	      );
	}else if(!this.isPresent()){
	  container.add(	    EdbDoc.Text.NewLine,
	      new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "（退職）", "(Retired)"))
	      );
	}else{
	  container.add(EdbDoc.Text.NewLine,
			  EdbDoc.createBlock(HTML.Attr.v_class("ptitle")).add(
			      ep.createContent(person, "", null, "@.title", ", ", "", null, 0))
	      );
	}
	if(ref_org.isValid()){
	  MLText mlt=getParticipantTypeMLName(ref_org);
	  if(mlt!=null){
	    container.add(
			  EdbDoc.Text.NewLine,
			  new EdbDoc.Text(mlt.get(japanese ? MLText.JA : MLText.EN)).add(HTML.Attr.v_class("ptitle"))
		);
	  }
	}
      }
    } else {
      EdbDoc.Content delimiter=new EdbDoc.RawText(" : ");
      EdbDoc.Content con=new EdbDoc.Text(myProfilePage.getTitle(japanese));
      if(!this.isPresent()){
	con=new EdbDoc.Container(
			  new EdbDoc.RawText(ErdCommon.BILINGUAL(japanese, "（", "(")),
			  con,
			  new EdbDoc.RawText(ErdCommon.BILINGUAL(japanese, "）", ")")));
      }
      if((mode&0x20)!=0)con=EdbDoc.createBlock(EdbDoc.TextWeight.Bold).add(con);
      con=new EdbDoc.Container(con).linkTo(dirprefix + myProfilePage.getPathHTML(japanese));
      if((mode&0x10)!=0)con=EdbDoc.createCell(con);
      container.add(con);
      if((mode&0x04)!=0){
	EdbDoc.Container con2=new EdbDoc.Container();
	if(this.professorEmeritusDate!=null){
	  con2.add(new EdbDoc.Text(ProfessorEmeritus.getTitle(person, null, japanese)));
	}else if(!this.isPresent()){
	  con2.add(
	      new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "（退職）", "(Retired)"))
	      );
	}else{
	  con2.add(ep.createContent(person,  null, null, "@.title", ", ", null, null, 0));
	}
	if(ref_org.isValid()){
	  MLText mlt=getParticipantTypeMLName(ref_org);
	  if(mlt!=null){
	    con2.add(new EdbDoc.Text(" / "),
			    new EdbDoc.Text(mlt.get(japanese ? MLText.JA : MLText.EN)));
	  }
	}
	if((mode&0x10)!=0)container.add(EdbDoc.createCell(con2));
	else container.add(delimiter,con2);
      }
      if((mode&0x40)!=0){
	EdbDoc.Content con2=null;
	if(ErdCommon.erd_specialEdition){
	  // push/pop keeps the degree printer override limited to this one rendering. Degrees
	  // elsewhere on the page keep the style's normal printer.
	  ep.push();
	  ep.addXNSpi(ep.getStyle(), "person.officialnameofdegree", ErdPrintOfficialNameOfDegree.class);
	  con2=createDegree_BriefContent(ep);
	  ep.pop();
	}else{
	  con2=createDegree_BriefContent(ep);
	}
	if((mode&0x10)!=0)container.add(EdbDoc.createCell(con2));
	else container.add(delimiter,con2);
      }
      if((mode&0x0100)!=0){
	EdbDoc.Container con2=new EdbDoc.Container();
	for(CoreFaculties.ParticipantCurriculum pc: getParticipantCurriculums()){
	  if(con2.hasContent())con2.add(EdbDoc.Text.NewLine);
	  String path=ErdPage.relativePathToLink(page,edb.getOrganization(pc.curriculumInfo.eid_dept),ErdCommon.mlt_TeacherIndexHTMLPage.get(japanese ? MLText.JA : MLText.EN));
	  con2.add(new EdbDoc.Text(pc.curriculumInfo.mlt_name.get(japanese?MLText.ML.JA:MLText.ML.EN)).linkTo(path),
		  new EdbDoc.Text(" ("),new EdbDoc.Text(pc.mlt_type.get(japanese?MLText.ML.JA:MLText.ML.EN)),new EdbDoc.Text(")"));
	}
	// Outside table cells the curriculum list is flattened to plain text, so its links are
	// dropped.
	if((mode&0x10)!=0)container.add(EdbDoc.createCell(con2));
	else container.add(delimiter,new EdbDoc.Text(con2.collectText(null)));
      }
      if((mode&0x08)!=0){
	if(this.professorEmeritusDate!=null){
	  con =new EdbDoc.Text(ProfessorEmeritus.getTitle(person, null, japanese));
	}else if(personage){
	  con=null;
	}else{
	  con = ep.createContent(person, "", null, "@.affiliation", " / ", null, "", 0);
	}
	if((mode&0x10)!=0)container.add(EdbDoc.createCell( con ));
	else container.add(delimiter,con);
      }
      if((mode&0x80)!=0){
	if(this.professorEmeritusDate!=null){
	  con =new EdbDoc.Text(ProfessorEmeritus.getTitle(person, null, japanese));
	}else if(personage){
	  con=null;
	}else{
	  // Registered study entries win. Research areas from Ixdevel are used only when there are
	  // none.
	  con=erd_catalogue_create_brief(ep,ca_study!=null&&ca_study.size()>0?
			catalogueToTuples(ca_study):getIxdevelItems(Ixdevel_definition.rmap_ResearchAreas), 
			new CreateContent_Study2(false), new EdbDoc.Text(", "), true);
	}
	if((mode&0x10)!=0)container.add(EdbDoc.createCell( con ));
	else container.add(delimiter,con);
      }
    }
    // The listing wrapper applies only outside cell mode. Cells must stay direct children of the
    // row.
    if((mode&0x10)==0)
    if ((mode & 1) != 0) { // listing
      container=new EdbDoc.Container().add(ErdCommon.HTML_class_listing).add(container);
    }
    return container;
  }

  /**
   * With HTML and no datum, only prefix+postfix is written, without the "not registered" text. TeX
   * always emits \DEF{prefix}{...}, and \NONE is the fallback. Other DMLs yield an empty
   * container.
   */
  private EdbDoc.Content erd_create_person_brief_column(EdbPrint ep, EdbTuple tuple, String prefix, String dprefix, String xn, String dpostfix, String postfix, int alert)
  {
    EdbDoc.Container container = new EdbDoc.Container();
    EdbTC tc = tuple.seek(xn);
    if (ep.getDML().equals("HTML")) {
      if (tc == null || tc.hasDatum() == false) {
	container.add(new EdbDoc.RawText(prefix + postfix));
	return container;
      }
      String substitute = prefix + "( <i>not registered</i> )" + postfix;
      container.add(ep.createContent(tuple, prefix, dprefix, xn, dpostfix, postfix, substitute, alert));
    } else if (ep.getDML().equals("TeX")) {
      String pre = "";
      String post = "";
      if (tc != null && tc.hasDatum()) {
	pre = "\\DEF{" + prefix + "}{";
	post = postfix + "}%\n";
      } else {
	pre = "\\DEF{" + prefix + "}{";
	post = postfix + "}%\n";
      }
      String substitute = pre + "{\\NONE}" + post;
      container.add(ep.createContent(tuple, pre, dprefix, xn, dpostfix, post, substitute, alert));
    }
    return container;
  }

  private EdbDoc.Content erd_create_person_column(EdbPrint ep, EdbTuple tuple, String prefix, String id, String dprefix, String xn, String dpostfix, int alert)
  {
    EdbDoc.Container container = new EdbDoc.Container();
    EdbTC tc = tuple.seek(xn);
    if (ep.getDML().equals("HTML")) {
      // The term gets the id and the description gets "DATA:"+id, so both can be addressed
      // separately. A blank id sets no id at all.
      container.add(EdbDoc.createDefinitionTerm((TextUtility.textIsValid(id) ? HTML.Attr.v_id(id) : null)).
		      add(new EdbDoc.RawText(prefix)));
      EdbDoc.Content con=null;
      // With no datum, con stays null and the description is left empty.
      if (tc != null && tc.hasDatum()) {
	String substitute = "( <i>not registered</i> )";
	con = ep.createContent(tuple, "", dprefix, xn, dpostfix, "", substitute, alert);
      }
      container.add(EdbDoc.createDefinitionDescription((TextUtility.textIsValid(id) ? HTML.Attr.v_id("DATA:" + id) : null)).add(con));
    } else if (ep.getDML().equals("TeX")) {
      String pre = "";
      String post = "";
      if (tc != null && tc.hasDatum()) {
	pre = "\\DEF{" + prefix + "}{";
	post = "}%\n";
      } else {
	pre = "\\DEF{" + prefix + "}{";
	post = "}%\n";
      }
      String substitute = pre + "{\\NONE}" + post;
      container.add(ep.createContent(tuple, pre, dprefix, xn, dpostfix, post, substitute, alert));
    }
    return container;
  }

  private EdbDoc.Container erd_create_person_column(EdbPrint ep, EdbDoc.Content title, String id, EdbDoc.Content con, int alert)
  {
    EdbDoc.Container container = new EdbDoc.Container();
    if (ep.getDML().equals("HTML")) {
      container.
	add(		EdbDoc.createDefinitionTerm(TextUtility.textIsValid(id) ? HTML.Attr.v_id(id) : null).add(title),
				EdbDoc.createDefinitionDescription(TextUtility.textIsValid(id) ? HTML.Attr.v_id("DATA:"+id) : null).add(con));
    } else if (ep.getDML().equals("TeX")) {
      container.add(
	      new EdbDoc.RawText("\\DEF{"),
	      title,		    new EdbDoc.RawText("}{"),
	      (con != null ? con : new EdbDoc.RawText("\\NONE")),
	      new EdbDoc.RawText("}%\n"));
    }
    return container;
  }

  private EdbDoc.Content erd_create_person_brief_value(EdbPrint ep, String prefix, String value, int alert)
  {
    String pre = "";
    String post = "";
    String substitute = "";
    EdbDoc.Container container = new EdbDoc.Container();
    if (ep.getDML().equals("HTML")) {
      // With HTML, a null value yields the prefix alone.
      if (value == null) {
	return container.add(new EdbDoc.RawText(prefix));
      }
      substitute = prefix + "( <i>not registered</i> )";
      container.add(new EdbDoc.RawText(((value != null) ? prefix + value : substitute)));
    } else if (ep.getDML().equals("TeX")) {
      if (value != null) {
	pre = "\\DEF{" + prefix + "}{";
	post = "}%\n";
      } else {
	pre = "\\DEF{" + prefix + "}{";
	post = "}%\n";
      }
      substitute = pre + "{\\NONE}" + post;
      container.add(new EdbDoc.RawText(((value != null) ? pre + value + post : substitute)));
    }
    return container;
  }

  private EdbDoc.Content erd_create_person_value(EdbPrint ep, String prefix,String id, String value, int alert)
  {
    String pre = "";
    String post = "";
    String substitute = "";
    EdbDoc.Container container = new EdbDoc.Container();
    if (ep.getDML().equals("HTML")) {
      container.add(
				EdbDoc.createDefinitionTerm(TextUtility.textIsValid(id) ? HTML.Attr.v_id(id) : null).add(new EdbDoc.RawText(prefix)),
				EdbDoc.createDefinitionDescription(TextUtility.textIsValid(id) ? HTML.Attr.v_id("DATA:"+id) : null).add(new EdbDoc.RawText(value)));
      return container;
    } else if (ep.getDML().equals("TeX")) {
      if (value != null) {
	pre = "\\DEF{" + prefix + "}{";
	post = "}%\n";
      } else {
	pre = "\\DEF{" + prefix + "}{";
	post = "}%\n";
      }
      substitute = pre + "{\\NONE}" + post;
      container.add(new EdbDoc.RawText(((value != null) ? pre + value + post : substitute)));
      return container;
    }
    return container;
  }

  /**
   * Only the two registered Japanese values are recognised. Any other or null value gives null,
   * which the callers render as an empty or \NONE field.
   */
  private String person_sex_value(EdbPrint ep,String sex)
  {
    String ss = null;
    if ("男性".equals(sex)) {
      ss =(ep.languageIsEnglish() ? "Male" : "男性");
    } else if ("女性".equals(sex)) {
      ss = (ep.languageIsEnglish() ? "Female" : "女性");
    }
    return ss;
  }

  private EdbDoc.Content erd_create_person_brief_sex(EdbPrint ep, String prefix,String sex, int alert)
  {
    return erd_create_person_brief_value(ep,prefix,person_sex_value(ep,sex),alert);
  }
  private EdbDoc.Content erd_create_person_sex(EdbPrint ep, String title,String id, String sex, int alert)
  {
    return erd_create_person_value(ep,title, id, person_sex_value(ep,sex),alert);
  }

  /**
   * Returns null for a missing or unusable date. Otherwise the special edition gives "1970.4.1"
   * plus the age. TeX gives just "1970". Other DMLs give "1970 A.D." or "西暦1970年", by language.
   */
  private String person_birthday_value(EdbPrint ep, EdbDate date)
  {
    String value = null;
    if (date != null && date.isUsable()) {
      value = date.year() + "";
      // The age is the year part of an EdbDate built from the difference of the two int values. It
      // is shown only when positive.
      EdbDate d_age=new EdbDate(edb.getPresentDate().intValue()-date.intValue());
      int age = d_age.year();
      if (ErdCommon.erd_specialEdition) {
	value = date.year() + "." + date.month() + "." + date.day();
	if(age>0){
	  if(ep.languageIsEnglish()){
	    value += " ( "+age+" years of age )";
	  }else{
	    value+=" ( "+age+"歳 )";
	  }
	}
      } else if (ep.getDML().equals("TeX")) {
      } else {
	if (ep.languageIsEnglish()) {
	  value = value + " A.D.";
	} else {
	  value = "西暦" + value + "年";
	}
      }
    }
    return value;
  }

  private EdbDoc.Content erd_create_person_brief_birthday(EdbPrint ep, String prefix, EdbDate date, int alert)
  {
    return erd_create_person_brief_value(ep,prefix,person_birthday_value(ep,date), alert);
  }

  private EdbDoc.Content erd_create_person_birthday(EdbPrint ep, String title, String id, EdbDate date, int alert)
  {
    return erd_create_person_value(ep, title, id, person_birthday_value(ep,date), alert);
  }

  private String person_phone_value(EdbPrint ep, String phone)
  {
    String value = null;
    if (TextUtility.textIsUsable(phone)) {
      value = phone;
      if(ep.languageIsEnglish()){
	// The English form swaps a leading 0 for the country code: "03-1234-5678" becomes
	// "+81-3-1234-5678". This runs before the HTML step, so the inserted dash is padded as well.
	value=value.replaceAll("^0","+81-");
      }
      if (ep.getDML().equals("HTML")) {
	// Each dash becomes a dash padded by non-breaking spaces, so HTML output keeps the number on
	// one line.
	value = value.replaceAll("-","&nbsp;-&nbsp;");
      }
    }
    return value;
  }
  private EdbDoc.Content erd_create_person_brief_phone(EdbPrint ep, String prefix, String phone, int alert)
  {
    return erd_create_person_brief_value(ep,prefix,person_phone_value(ep,phone),alert);
  }
  private EdbDoc.Content erd_create_person_phone(EdbPrint ep, String title, String id, String phone, int alert)
  {
    return erd_create_person_value(ep, title, id, person_phone_value(ep,phone), alert);
  }
  /**
   * Same as erd_create_person_phone but without the country-code rewrite.
   */
  private EdbDoc.Content erd_create_person_phone2(EdbPrint ep, String title, String id, String phone, int alert)
  {
    String value=null;
    if (TextUtility.textIsUsable(phone)) {
      value=phone;
      if (ep.getDML().equals("HTML")) {
	value = value.replaceAll("-","&nbsp;-&nbsp;");
      }
    }
    return erd_create_person_value(ep, title,id,value, alert);    
  }

  /**
   * Coauthor tally. Ordering is by descending count, then descending eid. Equality and hash use
   * the eid only.
   */
  class RR implements Comparable
  {
    EdbEID eid = EdbEID.NULL;
    int num = 0;
    RR(EdbEID e){eid=e;}
    public final int compareTo(RR rr){
      if (num != rr.num) return rr.num - num;
      return rr.eid.get() - eid.get();
    }
    public final int compareTo(Object o){
      if (this == o) return 0;
      if(o instanceof RR) return compareTo((RR)o);
      return -1;
    }
    public final int hashCode(){return eid.hashCode();}
    public final boolean equals(int e){
      return eid.equals(e);
    }
    public final boolean equals(RR e){
      return eid.equals(e.eid);
    }
    public final boolean equals(Object o){
      if(this==o) return true;
      else if(o instanceof RR) return equals((RR)o);
      else return false;
    }
  }
  /**
   * For each coauthor eid, adds one per author entry in each article of ca. A null catalogue adds
   * nothing. The person's own eid is skipped, and so are unknown articles, invalid eids and
   * authors not to be listed.
   */
  private void collect_coauthors(Map<EdbEID,RR> coauthors, EdbCatalogue ca){
    if(ca==null)return;
    eid_loop:
    for(EdbEID eid:ca.eidList()){
      EdbArticle article=edb.getArticle(eid);
      if(article==null)continue eid_loop;
      // mapping() is called before authors() is read.
      article.mapping();
      for(EdbDatum datum:article.authors()){
	if(!datum.eidIsValid())continue;
	if(!ErdCommon.erdMgr.tobeListing(datum))continue;
	EdbPerson author=edb.getPerson(datum);
	if(author==null)continue;
	// One author entry may expand to several eids, and each of them is counted.
	for(EdbEID a_eid:author.getExpand()){
          if(a_eid.equals(person.eid()))continue;
	  RR auth=coauthors.get(a_eid);
	  if(auth==null){
	    auth=new RR(a_eid);
	    coauthors.put(a_eid, auth);
	  }
	  ++auth.num;
	}
      }
    }
  }
  /**
   * Degree printer that appends the conferrer and the date after the standard rendering, each in
   * its own parentheses: "name (conferrer) (date)".
   */
  public static class ErdPrintOfficialNameOfDegree extends STANDARD{
    @Override
    protected EdbDoc.Content epCreate(EdbDatum datum) {
      return new EdbDoc.Container(super.epCreate(datum),
	      ep.createContent(datum.getTuple(), datum, new EdbDoc.Text(" ("), null, "@.conferrer", new EdbDoc.Text(", "), new EdbDoc.Text(")"), null, 2),
	      ep.createContent(datum.getTuple(), datum, new EdbDoc.Text(" ("), null, "@.date"    , new EdbDoc.Text(", "), new EdbDoc.Text(")"), null, 2));
    }
  }
}
