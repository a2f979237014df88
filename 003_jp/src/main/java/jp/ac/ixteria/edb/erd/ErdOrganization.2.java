package jp.ac.ixteria.edb.erd;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.tuple.EdbTitle;

/**
 * Builds the HTML and LaTeX person listings of one organization, the breadcrumb chain to its
 * parents, and its page menu. The three person maps start as null and must be assigned before any
 * prepare or make pass, since those passes call put and get on them directly.
 */
public class ErdOrganization implements ErdTable.DataProvider {

	EdbOrganization organization;
	Map<EdbEID,ErdOrgPerson> hm_person_info=null;
	Map<EdbEID,ErdPerson> hm_regular_teacher_info=null;
	Map<EdbEID,ErdPerson> hm_new_professors_info=null;
	boolean personage=false;
	boolean isResearchCluster=false;
	boolean makeNewProfessorsPage=false;

	/**
	 * EIDs of research cluster chiefs. Chiefs go in the top listing and get the
	 * research-cluster-leader title.
	 */
	HashSet<EdbEID> s_chief_eids=new HashSet<EdbEID>();

	public List<ErdPage> myPages=new ArrayList<ErdPage>();

	/*
	 *  prepare pages
	 */
	private boolean preparePageSubPerson(ErdPage page,int layer,int layer2,boolean top,boolean japanese,boolean brief_profile){
		// Creates pages for every member with a matching title, whatever its top preference,
		// before the listing pass below.
		if(brief_profile){
			for(EdbEID title: ErdCommon.erdMgr.getPersonTitleOrder()){
				for(EdbDatum member: organization.members()){
					DoListingPerson info=new DoListingPerson(this,member);
					if(!info.check(title)) continue;
					ErdPerson.createPage(info.person,info.ap,personage||isResearchCluster);
				}
			}
		}

		// Spans every title in this call, so a person is listed once, under the first title in
		// getPersonTitleOrder that matches.
		HashSet<EdbEID> s_listed_person=new HashSet<EdbEID>();
		for(EdbEID title: ErdCommon.erdMgr.getPersonTitleOrder()){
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
			// Waits for background workers started by the createPage calls above, before the pages
			// are read below.
			if(brief_profile) ErdCommon.erdMgr.getEDB().waitForWorkers();
			List<EdbEID> order=ErdCommon.erdMgr.getPersonOrder(japanese);
			// With personage the catalogue's insertion order is used instead of the global person
			// order. Persons not in the catalogue are skipped just below.
			if(personage) order=ca_listing_person.eidList();
			for(EdbEID eid: order){
				DoListingPerson info=(DoListingPerson)ca_listing_person.lookup(eid);
				if(info==null) continue;

				// A repeat under a later title only adds that title's period to the existing
				// entry. Research clusters record EdbEID.NULL as the title.
				if(s_listed_person.contains(eid)){
					ErdOrgPerson op=hm_person_info.get(eid);
					if(op!=null)
						op.addTitlePeriod((isResearchCluster?EdbEID.NULL:title),info.ap2);
					continue;  /*  already listed  */
				}
				s_listed_person.add(eid);

				ErdPerson ppage=ErdPerson.createPage(info.person,null,personage||isResearchCluster);
				mergePersonInfo(new ErdOrgPerson(ppage,
												 (isResearchCluster?EdbEID.NULL:title),
												 info.ap2));
				if(s_listing_regular_teacher.contains(eid))
					hm_regular_teacher_info.put(ppage.person.eid(),ppage);
				if(makeNewProfessorsPage)
					if(ppage.is_fresh_professor)
						hm_new_professors_info.put(ppage.person.eid(),ppage);
			}
		}

		return true;
	}
	/**
	 * One member's listing decision for one title. check mutates the fields, so a new instance is
	 * made for each title and member.
	 */
	private static class DoListingPerson implements EdbEIDHolder {
		ErdOrganization org;
		EdbOrganization organization;
		EdbDatum member;
		EdbPerson person=null;
		boolean do_listing=false;
		boolean is_regular_teacher=false;
		boolean prefer_listing_top;
		EdbDate professorEmeritusDate;
		EdbDate2 ap=null;  /*  all  */
		EdbDate2 ap2=null;  /*  title-related  */
		DoListingPerson(ErdOrganization o,EdbDatum m){
			org=o;
			organization=org.organization;
			member=m;
		}
		/**
		 * With this constructor org stays null, so a research cluster member is never preferred
		 * for the top listing.
		 */
		DoListingPerson(EdbOrganization o,EdbDatum m){
			organization=o;member=m;
		}
		@Override
		public EdbEID eid(){ return (person!=null?person.eid():EdbEID.NULL); }
		/**
		 * Returns true when the member is listable. A null title matches any title, but only
		 * titles in getPersonTitleOrder set do_listing. ap is the union of the periods of all
		 * listable titles, and ap2 covers only the matching ones.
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
					ap=(ap==null?p:ap.union(p));
				}
			} else {  /*  department  */
				// Periods accumulate by union when a member holds several title entries.
				for(EdbDatum tdatum: organization.iterable(member,"@.title")){
					if(!tdatum.eidIsValid()) continue;
					if(!ErdCommon.erdMgr.tobeListing(tdatum)) continue;
					if(title==null || tdatum.eid().equals(title)){
						if(ErdCommon.erdMgr.getPersonTitleOrder().contains(tdatum.eid())){
							do_listing=true;
							prefer_listing_top=ErdCommon.erdMgr.preferListingTop(tdatum.eid());
							if(tdatum.eid().equals(74016))
								professorEmeritusDate=tdatum.getDateFrom();
							if(ErdCommon.erdMgr.getEDB().titleIsRegularTeacher(tdatum))
								is_regular_teacher=true;
							EdbDate2 p=ErdCommon.erdMgr.availablePeriod(tdatum.getAvailablePeriod());
							ap2=(ap2==null?p:ap2.union(p));
						}
					}
					{
						EdbDate2 p=ErdCommon.erdMgr.availablePeriod(tdatum.getAvailablePeriod());
						ap=(ap==null?p:ap.union(p));
					}
				}
			}
			return do_listing;
		}
	}
	private boolean makePageSubPerson(ErdPage page,int layer,int layer2,boolean top,boolean japanese,boolean brief_profile){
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

		// The text list of professors emeriti appears only in the top pass of the organization
		// configured for them.
		if(top && ErdCommon.erdMgr.getProfessorsEmeritiOrganization().isValid()
		   && ErdCommon.erdMgr.getProfessorsEmeritiOrganization().equals(organization.eid())){
			int num=0;
			for(ProfessorEmeritus tlp: ErdCommon.erdMgr.getProfessorsEmeritiTextListingPersons()){
				// The list is opened at the first entry, so an empty source writes neither the
				// list nor the trailing note.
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

		// Counts persons written across all titles. The brief profile table is opened at the first
		// person and closed only if one was written.
		int num=0;
		HashSet<EdbEID> s_listed_person=new HashSet<EdbEID>();
		for(EdbEID title: ErdCommon.erdMgr.getPersonTitleOrder()){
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

				EdbTitle ttuple=title_tuple;
				// In research clusters only chiefs show a title, the leader title. Others get null
				// and no title line.
				if(isResearchCluster){
					ttuple=(s_chief_eids.contains(info.person.eid())
							?(ErdCommon.erdMgr.getEDB().getTuple(EdbTitle.class,ErdCommon.EID_Title_ResearchClusterLeader))
							:null);
				}

				ErdPerson ppage;
				if(brief_profile){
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

					ep_html.print(ppage.createLinkToPageBriefProfile(page,34,japanese,ttuple,-1,organization.eid()));
				} else {
					// Without brief profiles each person is its own inline table, so no enclosing
					// table is needed.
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

					if(ttuple!=null){
						cell.add(
								 ep_html.createContent(ttuple,"<br /><span class=\"ptitle\">",null,"@.name",null,"</span>",null,0)
								 );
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

				// The LaTeX person entry is written only when layer2 is 0.
				if(layer2==0){
					ep_tex.puts("\\PERSONwithTITLE{"+ppage.person.eid()+"}{");
					if(ttuple!=null)
						ep_tex.print(ep_tex.createContent(ttuple,"@.name"));
					ep_tex.puts("}%\n");
				}
				++num;
			}
		}

		if(brief_profile){
			if(num>0)
				ep_html.puts("</table>\n");
		}

		return true;
	}
	/**
	 * Mirrors makePageSub's branching, so the same person pages and maps are set up without
	 * writing output.
	 */
	private boolean preparePageSub(ErdPage page,int layer,int layer2,boolean japanese){
		// Stops nesting beyond 10 layers. Deeper calls and organizations without members return
		// false.
		if(layer>10) return false;

		EdbTC tc=organization.seek("@.member");
		if((tc==null) || !tc.hasDatum()) return false;

		// Order is top persons, then children, then the rest. At the root both person passes use
		// brief profiles. Elsewhere persons are listed only if layer>0 or layer2==0, and brief
		// only if layer>1 or layer2==0. For example, layer 1 with layer2 1 gives a full listing,
		// and layer 0 with layer2 1 lists children only.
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
		// Recurses through parents and returns an empty container for an invalid EID or an unknown
		// organization. A DML other than HTML or TeX also yields an empty container.
		boolean japanese=!ep.languageIsEnglish();
		EdbDoc.Container container=new EdbDoc.Container();
		if(!eid.isValid()) return container;
		EdbOrganization organization=ep.getEDB().getOrganization(eid);
		if(organization==null) return container;

		// One "../" per depth level, e.g. depth 2 gives "../../", so links resolve from the page's
		// own directory.
		String dirprefix="";
		for(int i=page.getDepth(); i>0; i--)
			dirprefix=dirprefix+"../";

		if(ep.getDML().equals("HTML")){
			// HTML recursion stops at the top organization, which is still included in the chain.
			if(!eid.equals(ErdCommon.erdMgr.getTopOrganization()))
				container.add(erd_organization_create_upper(ep,page,organization.getParent()));
			EdbCaption cap=organization.getCaption(2);
			EdbDoc.Content text=null;
			if(japanese)
				text=new EdbDoc.Text(cap.getMainJapanese());
			else {
				String n=cap.getMainEnglish();
				// Falls back to the Japanese name when no valid English name exists.
				text=new EdbDoc.Text(TextUtility.textIsValid(n)?n:cap.getMainJapanese());
			}
			container.add(text.linkTo(dirprefix+organization.getXN()+"/"+organization.eid()+"/"
									  +ErdCommon.BILINGUAL(japanese,"index-ja.html","index-en.html")),
						  EdbDoc.Text.Space,
						  ErdCommon.text_MathRightAngleBracket,
						  EdbDoc.Text.Space,
						  EdbDoc.RawText.NewLine);
		} else if(ep.getDML().equals("TeX")){
			// The TeX chain never includes the top organization unless it starts there.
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
		EdbPrint ep_html=page.getHTML(japanese);
		page.getLaTeX(japanese);

		EdbDoc.Container div=new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents);

		EdbOrganization successor=organization.getSuccessorOrganization();
		// The successor link is shown only if the successor's page exists.
		if(successor!=null && ErdPage.exists(successor)){
			String dirprefix="";
			for(int i=page.getDepth(); i>0; i--)
				dirprefix=dirprefix+"../";
			EdbDoc.Content text=new EdbDoc.Text(successor.getMLName(2).get(japanese?MLText.JA:MLText.EN));
			div.add(EdbDoc.createParagraph(EdbDoc.TextWeight.Bold)
					.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"\u95a2\u9023\u7d44\u7e54:","Related Organization:")),
						 EdbDoc.Text.Space,
						 erd_organization_create_upper(ep_html,page,successor.getParent()),
						 text.linkTo(dirprefix+successor.getXN()+"/"+successor.eid()+"/"
									 +ErdCommon.BILINGUAL(japanese,"index-ja.html","index-en.html"),
									 HTML.Attr.Target_blank)));
		}

		EdbDatum datum=EdbTC.getFirstDatum(organization.seek("@.url"));
		// The URL is taken from the English field of the first @.url datum.
		if(datum!=null && datum.EnglishIsUsable()){
			div.add(EdbDoc.createParagraph(EdbDoc.TextWeight.Bold)
					.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"\u95a2\u9023\u30b5\u30a4\u30c8:","Related Site:")),
						 EdbDoc.Text.Space,
						 new EdbDoc.Text(datum.getEnglish()).linkTo(datum.getEnglish(),HTML.Attr.Target_blank)));
		}

		// The division is printed only if it holds at least one paragraph.
		if(div.contentSize()>0)
			ep_html.print(div);

		return true;
	}

	EdbDoc.Content createPageMenu(ErdPage page,boolean japanese){
		EdbDoc.Container list=EdbDoc.createListing(EdbDoc.ListingType.Unordered,ErdCommon.HTML_id_menu);
		for(ErdPage p: myPages){
			// Disabled pages are hidden, but the current page always stays in the menu.
			if(p!=page && !p.isEnabled()) continue;
			list.add(EdbDoc.createListItem()
					 .add(new EdbDoc.Text(p.getSubTitle(japanese))
						  .linkTo(p.getNameHTML(japanese),(p==page?ErdCommon.HTML_class_activePage:null))));
		}
		if(ErdCommon.erdMgr.getRDB()!=null){
			EdbEID scope=organization.eid();
			// The top organization passes EdbEID.NULL as the scope rather than its own EID.
			if(scope.equals(ErdCommon.erdMgr.getTopOrganization()))
				scope=EdbEID.NULL;
			list.add(EdbDoc.createListItem()
					 .add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"\u691c\u7d22","Search"))
						  .linkTo("../../search.cgi?LANG="+(japanese?"ja":"en")+"&SCOPE="+scope)));
		}
		return list;
	}

}
