package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ERAD;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.kaken.GrantAward;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UBoolean;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.CT;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.IntegerText;
import jp.ac.ixteria.edb.EdbDoc.ListingType;
import jp.ac.ixteria.edb.EdbDoc.RawText;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.print.CAPTION;
import jp.ac.ixteria.edb.print.STANDARD;
import jp.ac.ixteria.edb.tuple.EdbPerson;

import static jp.ac.ixteria.edb.EdbDoc.createCell;
import static jp.ac.ixteria.edb.EdbDoc.createDefinitionDescription;
import static jp.ac.ixteria.edb.EdbDoc.createHeading;
import static jp.ac.ixteria.edb.EdbDoc.createListItem;
import static jp.ac.ixteria.edb.EdbDoc.createListing;
import static jp.ac.ixteria.edb.EdbDoc.createParagraph;
import static jp.ac.ixteria.edb.EdbDoc.createTable;
import static jp.ac.ixteria.edb.EdbDoc.createTableRow;
import static jp.ac.ixteria.edb.doc.HTML.Attr.Class_contents;
import static jp.ac.ixteria.edb.doc.HTML.Attr.Target_blank;
import static jp.ac.ixteria.edb.doc.HTML.Attr.Width_p100;
import static jp.ac.ixteria.edb.doc.HTML.Attr.v_id;
import static jp.ac.ixteria.edb.doc.HTML.Style.Border_none;
import static jp.ac.ixteria.edb.erd.ErdCommon.BILINGUAL;
import static jp.ac.ixteria.edb.erd.ErdCommon.HTML_class_listing;
import static jp.ac.ixteria.edb.erd.ErdCommon.erd_kakenDict;
import static jp.ac.ixteria.edb.erd.ErdCommon.erd_presentFiscalYear;
import static jp.ac.ixteria.edb.erd.ErdCommon.erd_recent_years;
import static jp.ac.ixteria.edb.erd.ErdCommon.mlt_TeacherIndexHTMLPage;
import static jp.ac.ixteria.edb.erd.ErdCommon.utlfResolver;
import static jp.ixdevel.Ixdevel_definition.rmap_ResearchAreas;

public class ErdPerson implements ImageObserver,ErdTable.DataProvider{
    /** EDB database */
    EDB edb;

    /** Personal data */
    EdbPerson person;
    /** Person EID's */
    Set<EdbEID> s_person;
    /** Personage status */
    boolean personage;

    /** Catalogues */
    
    /** 教授した事のある教育課程科目 */
    EdbCatalogue ca_teaching=new EdbCatalogue();
        
    /** 本年度に担当する教育課程科目 */
    EdbCatalogue ca_lecture=new EdbCatalogue();

    /** 学生指導 */
    EdbCatalogue ca_leading=new EdbCatalogue();
    
    /** 専門分野・研究テーマ */
    EdbCatalogue ca_study=new EdbCatalogue();

    /**
     * When false, the work page may replace the works listing with ixdevel links.
     */
    boolean has_work;

    /** ERAD研究者番号のハンドラ */
    static ERAD.RIDHandler idhdr_ERAD_RID=ERAD.eradHandler;
    /** ERAD.RID*/
    Set<UTLFId> s_erad_rid=new TreeSet<>();

    private boolean has_leading;

    /** 指導学生数 */
    private int leading_bachelor=0;
    private int leading_master=0;
    private int leading_doctor=0;

    public static class ErdPrintBirthday extends STANDARD{
	@Override
	protected Content epCreate(EdbDatum datum) {
	    // A blank is returned when the English value is invalid. TeX output gets the bare year;
	    // otherwise 1990 becomes "1990 A.D." in English and "西暦1990年" in Japanese.
	    if(!datum.EnglishIsValid())return Text.Blank;
	    EdbDate date=datum.getDate();
	    String y=(""+date.year());
	    if(!ep.getDML().equals("TeX")){
		if(ep.languageIsEnglish())
		    y+=" A.D.";
		else
		    y=("西暦"+y+"年");
	    }
	    return new Text(y);
	}
    }

    /**
     * Because this is a TreeMap, values come out in key order; it is the second source for the
     * lecture table.
     */
    Map<String,UDict> dict_teaching=new TreeMap<>();
    
    public static class ErdPrintLecture extends CAPTION{
	@Override
	protected EdbDoc.Content epCreate(EdbTuple tuple){
	    // A blank is returned when there is no tuple or the tuple has no @.name.
	    if(tuple==null)return Text.Blank;
	    EdbTC tc;
	    tc=tuple.seek("@.name");
	    if(tc==null)return Text.Blank;
	    return ep.createContent(tc);
        }
    }

    /**
     * The heading gets the given id and the content division gets "DATA:" plus it, so "study1"
     * becomes "DATA:study1".
     */
    private EdbDoc.Container createListingContentWithHeading3(
	Content title,String id,Content content){
	return new EdbDoc.Container(
	    createHeading(3,v_id(id)).add(title),
	    new EdbDoc.Container(CT.Division,Class_contents,v_id("DATA:"+id),Border_none)
	    .add(content)
	    );
    }

    private EdbDoc.Container createPersonalPageList(boolean japanese){
	Container list=createListing(ListingType.Definition);
	// The English value of each @.url is used both as link text and as link target.
	for(EdbDatum datum:person.iterable("@.url")){
	    list.add(
		createDefinitionDescription(TextWeight.Bold).add(
		    new Text(datum.getEnglish())
		    .linkTo(datum.getEnglish(),Target_blank)
		    )
		);
	}
	for(String url:getIxdevelPermalinkURLs()){
	    list.add(
		createDefinitionDescription(TextWeight.Bold).add(
		    new Text(url).linkTo(url,Target_blank),
		    new Text(" (ixdevel)")
		    )
		);
	}
	for(Logistics.Id orcid:person.getORCIDs()){
	    URL url=orcid.createURL();
	    // An ORCID that yields no URL is skipped.
	    if(url==null)continue;
	    list.add(
		createDefinitionDescription(TextWeight.Bold).add(
		    new Text(url.toString()).linkTo(url,Target_blank),
		    new Text(" (ORCID)")
		    )
		);
	}
	// This returns null when there is no homepage, ixdevel or ORCID link, and that null is
	// passed to division.add.
	if(list.hasContent())
	    return createListingContentWithHeading3(
	    new Text(BILINGUAL(japanese,"個人のホームページ","Personal Web Page")),
		"personalwebpage",
		list
		);
	else
	    return null;
    }
    
    private boolean makeEducationPage(ErdPage page,boolean japanese){
	// Print handlers and the EOI set are registered before page.begin and any print, so all
	// printed content on this page goes through them.
	EdbPrint ep_html=page.getHTML(japanese);
	ep_html.addXNSpi(ep_html.getStyle(),"person.birthday",ErdPrintBirthday.class);
	ep_html.addTypeSpi(ep_html.getStyle(),"EMAIL",ErdPrintEMail.class);
	ep_html.addXNSpi("CAPTION","lecture",ErdPrintLecture.class);
	ep_html.addEOI(s_person);
	
	page.begin(japanese);
	
	openingForHTML(page,japanese);

	ep_html.print(createPageMenu(page,japanese));
	ep_html.print(createHeading(2,page.getSubTitle(japanese)));

	Container division=new Container(CT.Division,Class_contents);

	division.add(createPersonalPageList(japanese));

	division.add(
	    createListingContentWithHeading3(
		new Text(BILINGUAL(japanese,"専門分野","Field of Study")),
		"study1",
		erd_catalogue_create_in_table(
		    ep_html,
		    (ca_study!=null&&ca_study.size()>0)?catalogueToTuples(ca_study):getIxdevelItems(rmap_ResearchAreas),
		    new CreateContent_Study1(false),
		    5,
		    null,
		    true
		    )
		)
	    );

	{
	    Container ul=new Container(CT.UnorderedList);
	    // There is one item per participant curriculum, linked to the teacher index page of the
	    // curriculum's department in the page language.
	    for(CoreFaculties.ParticipantCurriculum pc:getParticipantCurriculums()){
		String path=
		    ErdPage.relativePathToLink(
			page,
			edb.getOrganization(pc.curriculumInfo.eid_dept),
			mlt_TeacherIndexHTMLPage.get(japanese?MLText.JA:MLText.EN)
			);
		ul.add(
		    createListItem().add(
			new Text(pc.curriculumInfo.mlt_name.get(japanese?MLText.ML.JA:MLText.ML.EN)).linkTo(path),
			new Text(" ("),
			new Text(pc.mlt_type.get(japanese?MLText.ML.JA:MLText.ML.EN)),
			new Text(")")
			)
		    );
	    }

	    // The curriculum section and its note are added only when at least one curriculum was
	    // listed.
	    if(ul.hasContent()){
		Container container2=new Container();
		container2.add(ul);
		container2.add(
		    EdbDoc.createParagraph(EdbDoc.TextSize.p90)
		    .addText("(")
		    .add(
			new Text(BILINGUAL(japanese,
			    "基幹教員または研究指導教員(補助を含む)として関与している教育課程を表示しています．",
			    "Listing participant curriculums as Core Faculty or Research Supervisor (including assistant).")
		    )
		    )
		    .addText(")")
		    );

		division.add(
		    createListingContentWithHeading3(
			new Text(BILINGUAL(japanese,"担当教育課程","Participant Curriculum")),
			"curriculum",
			container2
		    )
		);
	    }
	}

	// For a personage, both the lecture and the student-supervision sections are skipped.
	if(!personage){
	    // 担当講義
	    Content content=null;

	    // Lecture sources are tried in a fixed order: ca_teaching, then dict_teaching, then
	    // ca_lecture. The first non-empty one is used alone, and if all are empty the lecture
	    // section is omitted.
	    if(ca_teaching!=null&&ca_teaching.size()>0){
		content=erd_catalogue_create_in_table(
		    ep_html,
		    catalogueToTuples(ca_teaching),
		    new CreateContent_Teaching(),
		    5,
		    null,
		    true
		    );
	    }else if(dict_teaching.size()>0){
		content=erd_catalogue_create_in_table(
		    ep_html,
		    dict_teaching.values(),
		    new CreateContent_Teaching(),
		    5,
		    new Text(BILINGUAL(japanese,
			"本学教務システムに登録されている授業担当教員により担当授業を掲載しています．授業を複数教員で担当している場合には担当授業が掲載されていないことがあります",
			"Lectures are listed by lecturer for subjects registered in our student affair database system.")
		    ),
		    true
		    );
	    }else if(ca_lecture!=null&&ca_lecture.size()>0){
		content=erd_catalogue_create_in_table(
		    ep_html,
		    catalogueToTuples(ca_lecture),
		    new CreateContent_Teaching(),
		    5,
		    new Text(BILINGUAL(japanese,
			"本年度入学生対象の授業概要より抽出した授業担当です",
			"Lectures are listed by lecturer of subjects recorded in syllabuses for students entered in this year.")
		    ),
		    true
		    );
	    }

	    if(content!=null){
		division.add(
		    createListingContentWithHeading3(
			new Text(BILINGUAL(japanese,
			    "担当授業科目 ("+erd_presentFiscalYear+"年度)",
			    "Lecture ("+erd_presentFiscalYear+")")),
			"lecture",
			content
			)
		    );
	    }

	    // 学生指導
	    if(has_leading){

		Container con=new Container();
		Container table=createTable(HTML_class_listing,Border_none).bgc("white");
		Container tr=createTableRow(EdbDoc.TextAlign.Top);
		tr.add(createCell("○",EdbDoc.TextAlign.Right));
		Container td=createCell(EdbDoc.TextAlign.Left,Width_p100);
		// Each degree level is shown only when its count is above zero, so with all three at zero
		// the cell stays empty even though has_leading is set.
		if(leading_bachelor>0)
		    td.delimit(new RawText(", "))
			.add(
			    new IntegerText(leading_bachelor).add(TextWeight.Bold),
			    new Text(BILINGUAL(japanese,"人 (学士)"," students (bachelor)"))
			    );
		if(leading_master>0)
		    td.delimit(new RawText(", "))
			.add(
			    new IntegerText(leading_master).add(TextWeight.Bold),
			    new Text(BILINGUAL(japanese,"人 (修士)"," students (master)"))
			    );
		if(leading_doctor>0)
		    td.delimit(new RawText(", "))
			.add(
			    new IntegerText(leading_doctor).add(TextWeight.Bold),
			    new Text(BILINGUAL(japanese,"人 (博士)"," students (doctor)"))
			    );

		con.add(
		    table.add(tr.add(td))
		    );
		// The note about student-affair data is added only when ca_leading is empty.
		if(ca_leading==null||ca_leading.size()==0){
		    con.add(
			createParagraph(EdbDoc.TextSize.p90).add(
			    new Text("("),
			    new Text(BILINGUAL(japanese,
				"本学教務システムに登録されている学生指導教員により指導学生数を掲載しています．実際に学生指導を行っていても，主任指導教員でない場合には，指導学生数に反映していない場合があります．",
				"Number of students is based on supervisory teacher of students registered in our student affair database system. In the case that teacher is not chief supervisor, these number may not include the students even if they were actually supervised.")),
			    new Text(")")
			    )
			);
		}

		division.add(
		    createListingContentWithHeading3(
			new Text(BILINGUAL(japanese, "学生指導経験数 ( 過去"+erd_recent_years+"年間 )", "Research Supervisory ( last "+ erd_recent_years+" years )")),
			"leading",
			con
			)
		    );
	    }
	}
	
	ep_html.print(division);
	
	page.end(japanese);
	// This always returns true.
	return true;
    }


    private boolean makeWorkPage(ErdPage page,boolean japanese){
	EdbPrint ep_html=page.getHTML(japanese);
	ep_html.addXNSpi(ep_html.getStyle(),"person.birthday",ErdPrintBirthday.class);
	ep_html.addTypeSpi(ep_html.getStyle(),"EMAIL",ErdPrintEMail.class);
	ep_html.addXNSpi("CAPTION","lecture",ErdPrintLecture.class);
	ep_html.addEOI(s_person);

	
	page.begin(japanese);
	
	openingForHTML(page,japanese);

	ep_html.print(createPageMenu(page,japanese));
	ep_html.print(createHeading(2,page.getSubTitle(japanese)));

	Container division=new Container(CT.Division,Class_contents);

	division.add(createPersonalPageList(japanese));
	
	// 専門分野
	division.add(
	    createListingContentWithHeading3(
		new Text(BILINGUAL(japanese,"専門分野","Field of Study")),
		"study1",
		erd_catalogue_create_in_table(
		    ep_html,
		    (ca_study!=null&&ca_study.size()>0)?catalogueToTuples(ca_study):getIxdevelItems(rmap_ResearchAreas),
		    new CreateContent_Study1(false),
		    5,
		    null,
		    true
		    )
		)
	    );

	// 研究テーマ
	division.add(
	    createListingContentWithHeading3(
		new Text(BILINGUAL(japanese,"研究テーマ","Subject of Study")),
		"study2",
		erd_catalogue_create_in_table(
		    ep_html,
		    catalogueToTuples(ca_study),
		    new CreateContent_Study2(true),
		    5,
		    null,
		    true
		    )
		)
	    );

	// 論文
	if(!has_work&&hasWorksInIxdevel()&&getIxdevelPermalinkURLs().size()>0){
	    // This branch runs when has_work is false and ixdevel has works with a permalink; the
	    // section then holds only links to ixdevel.
	    Container ul=new Container(CT.UnorderedList);
	    for(String url:getIxdevelPermalinkURLs()){
		ul.add(createListItem().add(
		    new Text(japanese?"著書・論文等の業績については":"Please see "),
		    new Text(url).linkTo(url,Target_blank),
		    new Text(" (ixdevel)"),
		    new Text(japanese?"を御覧ください．":" for Published Book / Papers / Presentations.")
		    )
		    );
	    }
	    division.add(
		createListingContentWithHeading3(
		    new Text(BILINGUAL(japanese,"著書・論文","Book / Paper")),
		    "work",
		    ul
		    )
		);
	}else{
	    // Otherwise the works listing is always printed. It is preceded by ixdevel links only
	    // when ixdevel has works and a permalink, since an empty list is replaced by null.
	    Container ul=new Container(CT.UnorderedList);
	    if(hasWorksInIxdevel()&&getIxdevelPermalinkURLs().size()>0){
		for(String url:getIxdevelPermalinkURLs()){
		    ul.add(createListItem().add(
			new Text(japanese?"(著書・論文等の業績については":"(See "),
			new Text(url).linkTo(url,Target_blank),
			new Text(" (ixdevel)"),
			new Text(japanese?"でも御覧頂けます．)":" for Published Book / Papers / Presentations.)")
			)
			);
		}
	    }
	    division.add(
		createListingContentWithHeading3(
		    new Text(BILINGUAL(japanese,"著書・論文","Book / Paper")),
		    "work",
		    new Container()
		    .add(
			ul.hasContent()?ul:null,
			erd_person_work_create_all(ep_html)
			)
		    )
		);
	}

	// KAKEN
	if(!s_erad_rid.isEmpty()){
	    // Without a resolver or the KAKEN dictionary, the whole KAKEN section is left out,
	    // including the researcher-number search links.
	    if(utlfResolver==null||erd_kakenDict==null)
		;
	    else{
		Container table=new Container();
		Container ul=new Container(CT.UnorderedList);

		List<GrantAward> l_ga=getGrantAwardList();
		// This reverses the returned list in place, so awards are listed in the opposite order to
		// the one getGrantAwardList gives.
		Collections.reverse(l_ga);
		for(GrantAward ga:l_ga){
		    String id=ga.getId();
		    String anum=ga.getAwardNumber();
		    // An award needs both an id and an award number to be listed; otherwise it is passed
		    // over without notice.
		    if(TextUtility.textIsValid(id)&&TextUtility.textIsValid(anum)){
			String statusCode=ga.getProjectStatus().getStatusCode();
			if(!TextUtility.textIsValid(statusCode))continue; // statuscode not set
			// The status code is looked up under ProjectStatusCode/<code>/Display in the KAKEN
			// dictionary. An unknown code is reported on stderr and skipped, and only a true
			// Display value lists the award.
			UBoolean v=erd_kakenDict.getNodeObject(UBoolean.class,new UPath("ProjectStatusCode",statusCode,"Display"));
			if(v==null){
			    System.err.println("Unknown status code of GrantAward: "+statusCode);
			    continue;
			}
			if(!v.isTrue())continue;
			ul.add(
			    createListItem().add(
				new Text(ga.getTitle().get(japanese?MLText.ML.JA:MLText.ML.EN)),
				new Text(" ("),
				new Text(BILINGUAL(japanese,"研究課題/領域番号: ","Project/Area Number: ")),
				new Text(anum).linkTo(ga.createURL(),Target_blank),
				new Text(" )")
				)
			    );
		    }
		}

		// One search link is added per ERAD researcher id, after all the award items.
		for(UTLFId id_erad:s_erad_rid){
		    String erad=idhdr_ERAD_RID.getResearcherNumber(id_erad);
		    StringBuilder erad12=new StringBuilder();
		    erad12.append("000000000000").append(erad);
		    
		    // The researcher number is left-padded with zeros to 12 digits, then prefixed with
		    // "1". For example, "12345678" becomes "000012345678" and then "1000012345678" in the
		    // link. Only the last 12 characters are kept, so a longer number would lose its
		    // leading digits.
		    String erad13="1"+erad12.substring(erad12.length()-12);
		    
		    ul.add(
			createListItem().add(
			    new Text(BILINGUAL(japanese,
				"研究者番号（"+erad+"）による検索",
				"Search by Researcher Number ("+erad+")"))
			    .linkTo("https://nrid.nii.ac.jp/"+BILINGUAL(japanese,"ja","en")+"/nrid/"+erad13+"/",Target_blank)
			    )
			);
		}

		// The section appears only if at least one award or search link was added.
		if(ul.hasContent()){
		    division.add(
			createListingContentWithHeading3(
			    new Container(
				new Text(BILINGUAL(japanese,"科学研究費補助金","Grants-in-Aid for Scientific Research")),
				new Text(" ("),
				new Text("KAKEN Grants Database @ NII.ac.jp")
				.linkTo("https://KAKEN.nii.ac.jp",Target_blank),
				new Text(")")
				),
			    "kaken",
			    ul
			    )
			);
		}
	    }
	}

	ep_html.print(division);
	
	page.end(japanese);


	return true;
    }

}
