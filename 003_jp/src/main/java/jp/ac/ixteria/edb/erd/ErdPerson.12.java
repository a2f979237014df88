package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.print.CAPTION;
import jp.ac.ixteria.edb.print.STANDARD;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ixdevel.Ixdevel_definition;

/**
 * Person profile producer for HTML and LaTeX pages; the catalogues and lists below feed its
 * profile sections.
 */
public class ErdPerson implements ImageObserver, ErdTable.DataProvider {
  EdbPerson person;
  Set<EdbEID> s_person;

  private String name_ja;
  private String name_en;
  private EdbDate birthdate;
  private String sexString;
  private String phone,phone2;

  public static class ErdPrintBirthday extends STANDARD {
    protected EdbDoc.Content epCreate(EdbDatum datum){
      if(!datum.EnglishIsValid())return EdbDoc.Text.Blank;
      EdbDate date = datum.getDate();
      // Only the year is printed, even where the label says date of birth. TeX output gets the
      // bare year; otherwise 1970 becomes "1970 A.D." in English or "西暦1970年" in Japanese.
      String y = ""+date.year();
      if(!ep.getDML().equals("TeX"))
        if(ep.languageIsEnglish())
          y += " A.D.";
        else{
          y = "西暦"+y+"年";
        }
      return new EdbDoc.Text(y);
    }
  }

  public static class ErdPrintYMTeX extends STANDARD {
    protected EdbDoc.Content epCreate(EdbDatum datum){
      if(!datum.EnglishIsValid())return EdbDoc.Text.Blank;
      EdbDate date = datum.getDate();
      int y = date.year();
      int m = date.month();
      String s = "";
      // The month is shown only when it lies in 1..12; otherwise the year stands alone. Year 2003,
      // month 4 gives \年月{2003.{\EdbZSp}4.}; month 0 gives \年月{2003.}.
      if(0<m && m<=12)
        s = "\\年月{"+y+".{\\EdbZSp}"+m+".}";
      else
        s = "\\年月{"+y+".}";
      return new EdbDoc.RawText(s);
    }
  }

  public static class ErdPrintOfficialNameOfDegreeDate extends STANDARD {
    protected EdbDoc.Content epCreate(EdbDatum datum){
      if(!datum.EnglishIsValid())return EdbDoc.Text.Blank;
      EdbDate date = datum.getDate();
      int y = date.year();
      int m = date.month();
      String s = "";
      // Same month rule as the year-month printer, but with no trailing period: 2003/4 gives
      // \DateYM{2003.{\EdbZSp}4}.
      if(0<m && m<=12)
        s = "\\DateYM{"+y+".{\\EdbZSp}"+m+"}";
      else
        s = "\\DateYM{"+y+"}";
      return new EdbDoc.RawText(s);
    }
  }

  public static class ErdPrintPhone extends STANDARD {
    protected EdbDoc.Content epCreateValue(EdbDatum datum){
      if(!datum.EnglishIsValid())return EdbDoc.Text.Blank;
      String s = datum.getEnglish();
      // Only a leading 0 is swapped for the country code, and only in English, e.g. "088-656-1234"
      // becomes "+81-88-656-1234". This runs before the hyphen padding below, so the added hyphen
      // gets padded too.
      if(ep.languageIsEnglish()) s = s.replaceAll("^0","+81-");
      // In HTML each hyphen becomes "&nbsp;-&nbsp;" so a number does not wrap. The result is
      // RawText so the entity reaches the page as written.
      if(ep.getDML().equals("HTML"))
        s = s.replaceAll(Pattern.quote("-"),Matcher.quoteReplacement("&nbsp;-&nbsp;"));
      return new EdbDoc.RawText(s);
    }
  }

  EdbCatalogue ca_teaching = new EdbCatalogue();
  Map<String,UDict> dict_teaching = new TreeMap<String, UDict>();

  public static class ErdPrintOfficialNameOfDegree extends STANDARD {
    protected EdbDoc.Content epCreate(EdbDatum datum){
      // This gives the degree name followed by " (conferrer)" and " (date)", each wrapped in
      // parentheses by createContent.
      return new EdbDoc.Container(
                                  super.epCreate(datum),
                                  ep.createContent(
                                                   datum.getTuple(), datum,
                                                   new EdbDoc.Text(" ("), null, "@.conferrer", new EdbDoc.Text(", "), new EdbDoc.Text(")"), null,
                                                   2
                                                   ),
                                  ep.createContent(
                                                   datum.getTuple(), datum,
                                                   new EdbDoc.Text(" ("), null, "@.date", new EdbDoc.Text(", "), new EdbDoc.Text(")"), null,
                                                   2
                                                   )
                                  );
    }
  }

  public static class ErdPrintLecture extends CAPTION {
    @Override
    protected EdbDoc.Content epCreate(EdbTuple tuple){
      // Blank is returned when there is no tuple or no @.name entry.
      if(tuple==null)return EdbDoc.Text.Blank;
      EdbTC tc = tuple.seek("@.name");
      if(tc==null)return EdbDoc.Text.Blank;
      return ep.createContent(tc);
    }
  }

  EdbCatalogue ca_lecture = new EdbCatalogue();

  EdbCatalogue ca_study = new EdbCatalogue();
  EdbCatalogue ca_history_a = new EdbCatalogue();
  EdbCatalogue ca_history_w = new EdbCatalogue();
  List<UDict> pa_workhistory;
  List<UDict> pa_retireddate;

  EdbCatalogue ca_asa = new EdbCatalogue();
  EdbCatalogue ca_sa_and_ph = new EdbCatalogue();
  EdbCatalogue ca_prize = new EdbCatalogue();
  boolean has_work;
  private String portrait_name;
  private boolean hasPortrait;

  boolean personage;
  EdbDate professorEmeritusDate;
  private boolean has_leading;

  private int leading_bachelor = 0;
  private int leading_master = 0;
  private int leading_doctor = 0;

  int num_academic_backgrounds = 0;
  int num_studies = 0;

  /**
   * This builds one profile page in the given language, writing the HTML and LaTeX versions side
   * by side. It always returns true.
   */
  private boolean makeProfilePage(ErdPage page,boolean japanese) {
        EdbPrint ep_html = page.getHTML(japanese);
	EdbPrint ep_tex = page.getLaTeX(japanese);
	// By default the portrait is the broken-portrait icon, reached two directory levels up. A
	// non-empty portrait_name replaces it.
	String pname = "../../"+ErdCommon.erdMgr.getIconBrokenPortraitPath();

	// The printer overrides must be registered before page.begin and any print, so every item on
	// this page is rendered through them.
	ep_html.addXNSpi(ep_html.getStyle(),"person.birthday",ErdPrintBirthday.class);
	ep_html.addTypeSpi(ep_html.getStyle(),"EMAIL",ErdPrintEMail.class);
	ep_html.addTypeSpi(ep_html.getStyle(),"PHONE",ErdPrintPhone.class);
	ep_html.addXNSpi(ep_html.getStyle(),"person.officialnameofdegree",ErdPrintOfficialNameOfDegree.class);
	ep_html.addXNSpi("CAPTION","lecture",ErdPrintLecture.class);
	ep_html.addEOI(s_person);

	ep_tex.addXNSpi(ep_tex.getStyle(),"person.birthday",ErdPrintBirthday.class);
	ep_tex.addXNSpi(ep_tex.getStyle(),"person.officialnameofdegree.date",ErdPrintOfficialNameOfDegreeDate.class);
	ep_tex.addXNSpi(ep_tex.getStyle(),"person.officialnameofdegree",ErdPrintOfficialNameOfDegree.class);
	ep_tex.addTypeSpi(ep_tex.getStyle(),"PHONE",ErdPrintPhone.class);
	ep_tex.addXNSpi("CAPTION","lecture",ErdPrintLecture.class);
	ep_tex.addXNSpi(ep_tex.getStyle(),"prize.date",ErdPrintYMTeX.class);
	ep_tex.addXNSpi(ep_tex.getStyle(),"socialactivity.post.period",ErdPrintPeriodTeX.class);
	ep_tex.addXNSpi(ep_tex.getStyle(),"posthistory.period",ErdPrintPeriodTeX.class);
	ep_tex.addXNSpi(ep_tex.getStyle(),"academicsocietyactivity.post.period",ErdPrintPeriodTeX.class);
	ep_tex.addEOI(s_person);

	page.begin(japanese);

	if(TextUtility.textIsValid(portrait_name))
	  pname = portrait_name;

	{//TeX Profile body
	  // This opens the PROFILE environment before the TeX opening is written. It is closed by the
	  // \end{PROFILE} at the end of tex_contents.
	  ep_tex.print(new EdbDoc.RawText("\\begin{PROFILE}\n"));
	  // The TeX portrait flag follows hasPortrait, while the HTML image below uses pname. The two
	  // are set independently.
	  ep_tex.print(new EdbDoc.RawText("\\HavePortrait"+(hasPortrait?"true":"false")+"%\n"));
	}

	openingForHTML(page,japanese);
	openingForTeX(page,japanese);

	ep_html.print(createPageMenu(page,japanese));
	ep_html.print(EdbDoc.createHeading(2, page.getSubTitle(japanese)));

	EdbDoc.Container division = new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents);
	division
	  .add(EdbDoc.createTableRow().add(
					   EdbDoc.createCell(
							     EdbDoc.createImage(
										pname,
										HTML.Attr.v_alt("Portrait"),
										HTML.Attr.v_width("180"),
										HTML.Attr.v_height("240")
										),
							     new EdbDoc.AttributeSpi[]{
							       new HTML.Style("padding","10px"),
							       new HTML.Style("border-width","0px")
							     }
							     ))
	       .enclosedBy(EdbDoc.CT.Table,HTML.Style.Display_block,HTML.Style.v_float("right"))
	       .bgc("white"))
	  ;

	EdbDoc.Container dl = EdbDoc.createListing(EdbDoc.ListingType.Definition,HTML.Attr.v_id("profile"), HTML.Attr.v_class("profile"));
	dl.add(createName(ep_html));
	// For a personage a title row appears only when an emeritus date is known; otherwise the row
	// is omitted. Other persons get their @.title values.
	if (personage) {
	    if (professorEmeritusDate != null) {
		dl.add(createProfileItem(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "称号", "Title")), "profile.title", new EdbDoc.Text(ProfessorEmeritus.getTitle(person, professorEmeritusDate, japanese))));
            }
        }
	else
	    dl.add(erd_create_person_column(ep_html, person, ErdCommon.BILINGUAL(japanese, "職名", "Title"), "profile.title", "", "@.title", ", ", 2));
	// In the special edition, sex is shown and the birth label reads "date of birth"; otherwise
	// only a year-of-birth row is added.
	if (ErdCommon.erd_specialEdition)
	  dl.add(erd_create_person_sex(ep_html,ErdCommon.BILINGUAL(japanese, "性別", "Sex"),"profile.sex",sexString,1));
	if (ErdCommon.erd_specialEdition)
	  dl.add(erd_create_person_birthday(ep_html,ErdCommon.BILINGUAL(japanese, "生年月日", "Date of Birth"),"profile.birth",birthdate,1));
	else
	  dl.add(erd_create_person_birthday(ep_html,ErdCommon.BILINGUAL(japanese, "生年", "Year of Birth"),"profile.birth",birthdate,1));
	// Phone, extension and e-mail are listed only for persons who are not personages. The
	// extension appears only in the special edition.
	if (!personage) {
	  dl.add(erd_create_person_phone(ep_html,ErdCommon.BILINGUAL(japanese, "電話", "Phone"),"profile.phone",phone,1));
	  if (ErdCommon.erd_specialEdition)
	    dl.add(erd_create_person_phone2(ep_html,ErdCommon.BILINGUAL(japanese, "内線", "Inner-Phone"),"profile.phone2",phone2,1));
	  dl.add(erd_create_person_column(ep_html, person, ErdCommon.BILINGUAL(japanese, "電子メール", "E-mail"), "profile.email", "", "@.email", ", ", 1));
        }

	// The catalogue history is preferred. Only when it is empty does the ixdevel education
	// list, sorted, take its place.
	Collection<? extends Object> list_academic_backgrounds =
	  (ca_history_a != null && ca_history_a.size()>0) ?
	  catalogueToTuples(ca_history_a) :
	  sortHistory(getIxdevelItems(Ixdevel_definition.rmap_Education))
	  ;
	// The count covers whichever source was used, and is 0 when that source is null.
	num_academic_backgrounds = (list_academic_backgrounds == null ? 0 : list_academic_backgrounds.size());
	dl.add(createProfileItem(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "学歴", "Academic Background")), "profile.academic-background",
				 erd_catalogue_create_in_table(ep_html, list_academic_backgrounds, new CreateContent_History(), 78, null, true)));
	dl.add(createDegree_Content(ep_html,ErdCommon.BILINGUAL(japanese, "学位 (又は称号)", "Academic Degree"),"profile.degree","<br />",EdbDoc.Text.Blank));
	// Without catalogue entries, the work history falls back to pa_workhistory, with a note that
	// only histories at this university from 2004 on are listed.
	if(ca_history_w != null && ca_history_w.size()>0)
	  dl.add(createProfileItem(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "職歴", "Work History")), "profile.work-history", erd_catalogue_create_in_table(ep_html, catalogueToTuples(ca_history_w), new CreateContent_History(), 78, null, true)));
        else
	  dl.add(createProfileItem(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "職歴", "Work History")), "profile.work-history", erd_catalogue_create_in_table(ep_html,pa_workhistory, new CreateContent_History(), 78, new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "2004年度以降の本学における職歴のみを掲載しています", "Display only working histories at our university after 2004.")), true)));
	// The retirement date is shown only for a personage with at least one entry in pa_retireddate.
	if (personage)
		if (pa_retireddate != null && pa_retireddate.size() > 0)
	  dl.add(createProfileItem(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "退職日", "Date of Retired")), "profile.retired-date", erd_catalogue_create_in_table(ep_html,pa_retireddate, new CreateContent_RetiredDate(), 14, new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "2004年度以降の本学における職歴のみを掲載しています", "Display only working histories at our university after 2004.")), true)));

	Collection<? extends Object> list_studies =
	  (ca_study != null && ca_study.size()>0) ?
	  catalogueToTuples(ca_study) :
	  getIxdevelItems(Ixdevel_definition.rmap_ResearchAreas)
	  ;

	num_studies = (list_studies == null ? 0 : list_studies.size());
	dl.add(createProfileItem(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "専門分野", "Field of Study")), "profile.study-field",
				 erd_catalogue_create_in_table(ep_html, list_studies, new CreateContent_Study1(false), 5, null, true)));

	EdbDoc.Container table =
	  EdbDoc.createTable(ErdCommon.HTML_class_listing, HTML.Style.Border_none)
	  .bgc("white");
	// Links come from @.url, then ixdevel permalinks, then ORCIDs. An ORCID whose URL cannot
	// be built is skipped.
	for(EdbDatum datum:person.iterable("@.url")){
	  table
	    .add(EdbDoc.createTableRow(EdbDoc.TextAlign.Top)
		 .add(
		      EdbDoc.createCell("○",new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}),
		      EdbDoc.createCell(
					new EdbDoc.Text(datum.getEnglish()).linkTo(datum.getEnglish(),HTML.Attr.Target_blank),
					new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,HTML.Attr.Width_p100}
					)
		      )
		 )
	    ;
        }
        for (String url: getIxdevelPermalinkURLs()) {
		table.add(EdbDoc.createTableRow(EdbDoc.TextAlign.Top)
			  .add(EdbDoc.createCell("○", new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}),
			       EdbDoc.createCell(new EdbDoc.Container()
						 .add(new EdbDoc.Text(url).linkTo(url, HTML.Attr.Target_blank),
						      new EdbDoc.Text(" (ixdevel)")
						      ),
						 new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left, HTML.Attr.Width_p100})
			       )
			  );
        }
	for(Logistics.Id orcid:person.getORCIDs()){
	  URL url = orcid.createURL();
	  if(url != null)
	    table.add(EdbDoc.createTableRow(EdbDoc.TextAlign.Top)
		      .add(
			   EdbDoc.createCell("○",new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}),
			   EdbDoc.createCell(new EdbDoc.Container()
					     .add(new EdbDoc.Text(url.toString()).linkTo(url,HTML.Attr.Target_blank),
						  new EdbDoc.Text(" (ORCID)")
						  ),
					     new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,HTML.Attr.Width_p100}
					     )
			   )
		      )
	      ;
        }
	// The web-page row is added only when at least one link row exists.
	if(table.hasContent())
	  dl.add(createProfileItem(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "個人のホームページ", "Personal Web Page")),"personalwebpage",table));

	// The trailing br with clear=all keeps later content below the right-floated portrait table.
	ep_html.print(division.add(dl, new HTML.Tag("br",new HTML.Attr("clear","all"))));

	{//TeX Profile body
	  EdbDoc.Container tex_contents = new EdbDoc.Container();

	  { //EID
	    // Each field is written as \DEF{key}{value}. The trailing % keeps the newline from adding
	    // a space in TeX.
	    tex_contents.add(new EdbDoc.RawText("\\DEF{EID}{"+person.eid()+"}%\n"));
	  }
	  { //肩書
	    // The emeritus title carries the date as year.month, e.g. "(2020.3)".
	    if(professorEmeritusDate != null)
	      tex_contents.add(new EdbDoc.RawText("\\DEF{肩書}{"),new EdbDoc.Text(ProfessorEmeritus.getTitle(null,null,japanese)+" ("+professorEmeritusDate.year()+"."+professorEmeritusDate.month()+")"),new EdbDoc.RawText("}%\n"));
	    else
	      tex_contents.add(ep_tex.createContent(person, "\\DEF{肩書}{", null, "@.title", ", ", "}%\n", null, 2));
	  }
	  { //姓名
	    tex_contents.add(new EdbDoc.RawText("\\DEF{名前}{"),new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, name_ja, name_en)),new EdbDoc.RawText("}%\n"));
	    tex_contents.add(createName(ep_tex));
	  }
	  { //職名
	    if(professorEmeritusDate != null)
	      tex_contents.add(new EdbDoc.RawText("\\DEF{職名}{"),new EdbDoc.Text(ProfessorEmeritus.getTitle(person,professorEmeritusDate,japanese)),new EdbDoc.RawText("}%\n"));
	    else
	      tex_contents.add(erd_create_person_column(ep_tex, person, "職名", null, "", "@.title", ", ", 2));
	  }
	  { //性別
	    // Outside the special edition an empty string is passed, instead of skipping the call.
	    tex_contents.add(erd_create_person_sex(ep_tex,"性別",null,ErdCommon.erd_specialEdition?sexString:"",1));
	  }
	  { //生年月日
	    tex_contents.add(erd_create_person_birthday(ep_tex,(ErdCommon.erd_specialEdition?"生年月日":"生年"),null,birthdate,1));
	  }
	  if(!personage){ //電話・内線・電子メール
	    tex_contents.add(erd_create_person_phone(ep_tex,"電話",null,phone,1));
	    if (ErdCommon.erd_specialEdition)
	      tex_contents.add(erd_create_person_phone2(ep_tex, "内線", null, phone2, 1));
	    tex_contents.add(erd_create_person_column(ep_tex, person, "電子メール", null, "", "@.email", ", ", 1));
	  }
	  { //学歴
	    // This uses the same source choice as the HTML academic background, recomputed here with
	    // width 14 instead of 78.
	    tex_contents.add(new EdbDoc.RawText("\\DEF{学歴}{%\n"),
			     erd_catalogue_create_in_table(ep_tex,
							   (ca_history_a != null && ca_history_a.size() > 0) ?
							   catalogueToTuples(ca_history_a) :
							   sortHistory(getIxdevelItems(Ixdevel_definition.rmap_Education)),
							   new CreateContent_History(), 14, null, true),
			     new EdbDoc.RawText("}%\n")
			     );
	    tex_contents.add(createDegree_Content(ep_tex,"学位",null,"\n",new EdbDoc.RawText("\\NONE")));
	  }
	  { //職歴
	    if (ca_history_w != null && ca_history_w.size() > 0)
	      tex_contents.add(new EdbDoc.RawText("\\DEF{職歴}{%\n"), erd_catalogue_create_in_table(ep_tex, catalogueToTuples(ca_history_w), new CreateContent_History(), 14, null, true), new EdbDoc.RawText("}%\n"));
            else
	      tex_contents.add(new EdbDoc.RawText("\\DEF{職歴}{%\n"), erd_catalogue_create_in_table(ep_tex, pa_workhistory, new CreateContent_History(), 14, null, true), new EdbDoc.RawText("}%\n"));
	  }
	  { //退職日
	    if (personage) {
	      if (pa_retireddate != null && pa_retireddate.size() > 0)
		tex_contents.add(new EdbDoc.RawText("\\DEF{退職日}{%\n"), erd_catalogue_create_in_table(ep_tex, pa_retireddate, new CreateContent_RetiredDate(), 14, null, true), new EdbDoc.RawText("}%\n"));
            }
	  }
	  if(!personage) {
	    EdbDoc.Content con = null;
	    { //担当授業科目
	      if (ca_teaching != null && ca_teaching.size() > 0)
		con = erd_catalogue_create_in_table(ep_tex, catalogueToTuples(ca_teaching), new CreateContent_Teaching(), 5, null, true);
	      else if (dict_teaching.size() > 0)
		con = erd_catalogue_create_in_table(ep_tex, dict_teaching.values(), new CreateContent_Teaching(), 5, null, true);
	      else if (ca_lecture != null && ca_lecture.size() > 0)
		con = erd_catalogue_create_in_table(ep_tex, catalogueToTuples(ca_lecture), new CreateContent_Teaching(), 5, null, true);
	      if (con != null)
		tex_contents.add(new EdbDoc.RawText("\\DEF{担当授業科目}{%\n"), con, new EdbDoc.RawText("}%\n"));
            }
	    { //学生指導経験数
	      // Only positive counts are listed, each after a ", " delimiter. Bachelor 3 and doctor 1
	      // give "3人 (学士), 1人 (博士)" in Japanese. If every count is zero, the fixed text なし is used
	      // whatever the language.
	      if (has_leading) {
		EdbDoc.Container con1 = new EdbDoc.Container();
		if (leading_bachelor > 0) {
		  con1.delimit(new EdbDoc.RawText(", ")).add(new EdbDoc.Text("" + leading_bachelor));
		  con1.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "人 (学士)", " students (bachelor)")));
		}
		if (leading_master > 0) {
		  con1.delimit(new EdbDoc.RawText(", ")).add(new EdbDoc.Text("" + leading_master));
		  con1.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "人 (修士)", " students (master)")));
		}
		if (leading_doctor > 0) {
		  con1.delimit(new EdbDoc.RawText(", ")).add(new EdbDoc.Text("" + leading_doctor));
		  con1.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, "人 (博士)", " students (doctor)")));
		}
		if (!con1.hasContent())
		  con1.add(new EdbDoc.RawText("なし"));
		tex_contents.add(new EdbDoc.RawText("\\DEF{学生指導経験数}{%\n"), con1, new EdbDoc.RawText("}%\n"));
              }
            }
	  }

	  { //専門分野
	    tex_contents.add(new EdbDoc.RawText("\\DEF{専門分野}{%\n"),
			     erd_catalogue_create_in_table(ep_tex,
							   (ca_study != null && ca_study.size() > 0) ?
							   catalogueToTuples(ca_study) :
							   getIxdevelItems(Ixdevel_definition.rmap_ResearchAreas),
							   new CreateContent_Study1(false), 5, null, true),
			     new EdbDoc.RawText("}%\n")
			     );
	    tex_contents.add(new EdbDoc.RawText("\\DEF{研究概要}{%\n"), erd_catalogue_create_in_table(ep_tex, catalogueToTuples(ca_study), new CreateContent_Study2(false), 5, null, true), new EdbDoc.RawText("}%\n"));
	  }

	  //著書・論文
	  tex_contents.add(new EdbDoc.RawText("\\DEF{著書・論文:数}{%\n")); tex_contents.add(has_work?erd_person_work_create_num(ep_tex):new EdbDoc.RawText("{\\NONE}")); tex_contents.add(new EdbDoc.RawText("}%\n"));
	  // The 著書・論文 macro is always written, but its list is filled only in the personage edition.
	  tex_contents.add(new EdbDoc.RawText("\\DEF{著書・論文}{%\n")); if (ErdCommon.erd_personageEdition) tex_contents.add(has_work?erd_person_work_create_all(ep_tex):new EdbDoc.RawText("{\\NONE}")); tex_contents.add(new EdbDoc.RawText("}%\n"));
	  //所属学会(役職):数
	  tex_contents.add(new EdbDoc.RawText("\\DEF{所属学会(役職):数}{"+ca_asa.size()+"}%\n"));
	  //社会・学内活動等:数
	  tex_contents.add(new EdbDoc.RawText("\\DEF{社会・学内活動等:数}{"+ca_sa_and_ph.size()+"}%\n"));
	  //受賞等:数
	  tex_contents.add(new EdbDoc.RawText("\\DEF{受賞等:数}{"+ca_prize.size()+"}%\n"));

	  tex_contents.add(new EdbDoc.RawText("\\DEF{所属学会(役職)}{%\n"),
			   erd_catalogue_create_in_table(ep_tex, catalogueToTuples(ca_asa), new CreateContent_ASA(), 5, null, false),
			   new EdbDoc.RawText("}%\n")
			   );
	  tex_contents.add(new EdbDoc.RawText("\\DEF{社会・学内活動等}{%\n"),
			   erd_catalogue_create_in_table(ep_tex, catalogueToTuples(ca_sa_and_ph), new CreateContent_SAandPH(), 5, null, false),
			   new EdbDoc.RawText("}%\n")
			   );
	  tex_contents.add(new EdbDoc.RawText("\\DEF{受賞等}{"),
			   erd_catalogue_create_in_table(ep_tex, catalogueToTuples(ca_prize), new CreateContent_Prize(), 5, null, false),
			   new EdbDoc.RawText("}%\n")
			   );
	  // Everything is collected in tex_contents and printed in one call, so the PROFILE
	  // environment closes after all \DEF entries.
	  tex_contents.add(new EdbDoc.RawText("\\end{PROFILE}\n"));

	  //全部まとめてTeXのテンプレートファイル
	  ep_tex.print(tex_contents);
	}

	page.end(japanese);
	return true;
  }

}
