package jp.ac.ixteria.edb.erd;

import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import jp.ac.ixteria.db.logistics.ERAD;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ixdevel.Ixdevel_definition;

public class ErdPerson implements ImageObserver, ErdTable.DataProvider {
	EDB edb;
	EdbPerson person;

	private String name_ja, name_en;

	boolean personage;
	EdbDate professorEmeritusDate; //nullable

	EdbCatalogue ca_affiliate=new EdbCatalogue();//所属教員

	static ERAD.RIDHandler idhdr_ERAD_RID=ERAD.eradHandler;
	private List<ErdPage> myPages=new ArrayList<>();

	private boolean openingForHTML(ErdPage page,boolean japanese) {
		EdbPrint ep=page.getHTML(japanese);

		page.menu(japanese,true);

		EdbDoc.Container tr=EdbDoc.createTableRow();
		{//所属教員群
			// Personage entries get no affiliation cell, so the row may hold only the ixdevel
			// cell or nothing at all.
			if(!personage){
				EdbDoc.Container td=EdbDoc.createCell(EdbDoc.TextSize.p90);
				{
					HashSet<EdbEID> s_aff_printed=new HashSet<>();
					for(EdbDatum d:person.iterable("@.affiliation")){
						// The size is read before the filters run, so a separator is added only
						// when an earlier organization was already printed.
						int size=s_aff_printed.size();
						if(!d.eidIsValid() || !ErdCommon.erdMgr.tobeListing(d))continue;
						EdbTuple otuple=edb.getTuple(d);
						if(otuple==null || !ErdPage.exists(otuple))continue;
						if(size>0)td.add(EdbDoc.Text.NewLine,EdbDoc.RawText.NewLine);
						td.add(EdbDoc.createBlock(ErdOrganization.erd_organization_create_upper(ep,page,otuple.eid()),EdbDoc.TextWeight.Bold),EdbDoc.RawText.NewLine);
						s_aff_printed.add(otuple.eid());
					}
					// Organizations from the catalogue that the affiliation loop already printed
					// are skipped, so each one appears once.
					if(ca_affiliate!=null && ca_affiliate.size()>0){
						for(EdbEID aeid:ca_affiliate.eidList()){
							EdbOrganization otuple=edb.getOrganization(aeid);
							int size=s_aff_printed.size();
							if(s_aff_printed.contains(otuple.eid()))continue;
							if(size>0)td.add(EdbDoc.Text.NewLine,EdbDoc.RawText.NewLine);
							td.add(EdbDoc.createBlock(ErdOrganization.erd_organization_create_upper(ep,page,otuple.eid()),EdbDoc.TextWeight.Bold),EdbDoc.RawText.NewLine);
							s_aff_printed.add(otuple.eid());
						}
					}
				}
				tr.add(td);
			}
		}

		if(ErdCommon.erd_ixdevel) {
			tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right,EdbDoc.TextAlign.Bottom)
				.add(EdbDoc.createBlock(EdbDoc.Attribute.NoWrap)
					.add(new HTML.Text("("),
						new HTML.Text(ErdCommon.BILINGUAL(japanese,
							"researchmapへのインポート用ファイル",
							"Files for ixdevel"))
							.linkTo(ErdCommon.erd_ixdevel_dir+"/"),
						new HTML.Text(")"))
					,HTML.Text.Space
				,EdbDoc.createBlock(EdbDoc.Attribute.NoWrap)
					.add(new HTML.Text("["),
						new HTML.Text(ErdCommon.BILINGUAL(japanese,"PDF解説","PDF manual"))
						.linkTo(ErdCommon.url_ixdevel_manual,HTML.Attr.Target_blank),
						new HTML.Text("]"))
				,HTML.Text.Space
				,EdbDoc.createBlock(EdbDoc.Attribute.NoWrap)
					.add(new HTML.Text("["),
						new HTML.Text(ErdCommon.BILINGUAL(japanese,
							"researchmapへの自動反映について",
							"Auto-propagate to ixdevel"))
							.linkTo(ErdCommon.url_ixdevel_propagate_manual,HTML.Attr.Target_blank),
						new HTML.Text("]"))
				)
			);
		}
		ep.print(tr.enclosedBy(EdbDoc.CT.Table,HTML.Attr.Width_p100,HTML.Style.Border_none).enclosedBy(EdbDoc.CT.Division,ErdCommon.HTML_class_wideScreen));
		ep.print(EdbDoc.RawText.NewLine);

		//職名
		EdbDoc.Container h1=EdbDoc.createHeading(1);
		// The emeritus title takes precedence. The current title is shown only while the person is
		// present, so a former member gets the name alone.
		if(professorEmeritusDate!=null) h1.add(new EdbDoc.Text(ProfessorEmeritus.getTitle(person, null, japanese)+" : "));
		else if(isPresent()) h1.add(ep.createContent(person, null, null, "@.title", ", ", " : ", null, 2));
		h1.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,this.name_ja,this.name_en)));

		ep.print(EdbDoc.createTableRow()
			.add(EdbDoc.createCell(h1,HTML.Attr.Width_p100)
				,EdbDoc.createCell(page.createLanguageButton(japanese))
				,EdbDoc.createCell(HTML.createJavaScript("edb_ref_by_eid("+person.eid()+",'button1');")
					,ErdCommon.HTML_class_wideScreen)
			).enclosedBy(EdbDoc.CT.Table,HTML.Style.Border_none).enclosedBy(EdbDoc.CT.Division,ErdCommon.HTML_id_header));

		if(ErdCommon.erd_specialEdition){
			EdbDoc.Container ul=new EdbDoc.Container(EdbDoc.CT.UnorderedList);
			// The TreeSet puts the linked IDs in a stable order and drops duplicates before
			// listing.
			for(UTLFId id:new TreeSet<UTLFId>(ErdCommon.eqIdRetriever.retrieveEqIds(person.createLogisticsId()))){
				EdbDoc.Container li=EdbDoc.createListItem();
				if(Scopus.auidHandler.isHandlerOf(id)){
					li.add(EdbDoc.createBlock("Scopus AuthorID:",EdbDoc.TextWeight.Bold));
					String lid=Scopus.auidHandler.getLocalId(id,1);
					li.add(new EdbDoc.Text(" "+lid+" ⇒ "));
					li.add(new EdbDoc.Text("Scopus").linkTo("https://www.scopus.com/authid/detail.url?authorId="+lid,HTML.Attr.Target_blank));
				}
				else if(idhdr_ERAD_RID.isHandlerOf(id)){
					String eradCode=idhdr_ERAD_RID.getResearcherNumber(id);
					li.add(EdbDoc.createBlock("eRad ResearcherID:",EdbDoc.TextWeight.Bold));
					li.add(new EdbDoc.Text(" "+eradCode+" ⇒ "));
					// Left-pad to at least 12 digits, keep the last 12, then prefix "1". For
					// example, "12345678" becomes "000012345678", giving "1000012345678". Numbers
					// longer than 12 digits lose their leading digits.
					StringBuilder erad12=new StringBuilder();erad12.append("000000000000").append(eradCode);
					String erad13="1"+erad12.substring(erad12.length()-12);
					li.add(new EdbDoc.Text("KAKEN").linkTo("https://nrid.nii.ac.jp/"+ErdCommon.BILINGUAL(japanese,"ja","en")+"/nrid/"+erad13+"/",HTML.Attr.Target_blank));
				}
				else {
					li.add(new EdbDoc.Text(id.toString()+" ⇒ "));
					li.add(new EdbDoc.Text("UTLF").linkTo("https://utlf.repository.example/cgi-bin/rep-print?ID="+id,HTML.Attr.Target_blank));
				}
				ul.add(li);
			}
			ep.print(ul.enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents));
		}

		return true;
	}
	/**
	 * Writes the affiliation definition only, and returns true in every case, just as the HTML
	 * opening does.
	 */
	private boolean openingForTeX(ErdPage page,boolean japanese){
		EdbPrint ep_tex=page.getLaTeX(japanese);
		if(!personage){
			HashSet<EdbEID> s_aff_printed=new HashSet<>();
			ep_tex.puts("\\DEF{所属}{");
			for(EdbDatum d:person.iterable("@.affiliation")){
				int size=s_aff_printed.size();
				if(!d.eidIsValid() || !ErdCommon.erdMgr.tobeListing(d))continue;
				EdbTuple otuple=edb.getTuple(d);
				if(otuple==null || !ErdPage.exists(otuple))continue;
				// The first organization is written with \所属P and every later one with \所属S,
				// mirroring the separator logic on the HTML side.
				ep_tex.puts((size==0?"\\所属P{" : "\\所属S{")+otuple.eid()+"}{");
				ep_tex.print(ErdOrganization.erd_organization_create_upper(ep_tex,page,otuple.eid()));
				ep_tex.puts("}");
				s_aff_printed.add(otuple.eid());
			}
			if(ca_affiliate!=null && ca_affiliate.size()>0){
				for(EdbEID aeid:ca_affiliate.eidList()){
					EdbOrganization otuple=edb.getOrganization(aeid);
					int size=s_aff_printed.size();
					if(s_aff_printed.contains(otuple.eid()))continue;
					ep_tex.puts((size==0?"\\所属P{" : "\\所属S{")+otuple.eid()+"}{");
					ep_tex.print(ErdOrganization.erd_organization_create_upper(ep_tex,page,otuple.eid()));
					ep_tex.puts("}");
					s_aff_printed.add(otuple.eid());
				}
			}
			ep_tex.puts("}%\n");
		}
		return true;
	}

	//ページメニュー
	private EdbDoc.Content createPageMenu(ErdPage page,boolean japanese){
		EdbDoc.Container listing=new EdbDoc.Container(EdbDoc.CT.UnorderedList,ErdCommon.HTML_id_menu);
		for(ErdPage o:myPages) {
			EdbDoc.Content con=new EdbDoc.Text(o.getSubTitle(japanese)).linkTo(o.getNameHTML(japanese));
			// The entry for the page being rendered is marked as active, and every page in myPages
			// still gets a link.
			if(o==page)con=con.add(ErdCommon.HTML_class_activePage);
			listing.add(EdbDoc.createListItem().add(con));
		}
		// The search link is offered only when a relational database is configured, and it is
		// scoped to this person's EID.
		if(ErdCommon.erdMgr.getRDB()!=null){
			EdbDoc.Content con=new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"検索","Search"))
				.linkTo("../../search.cgi?LANG="+(japanese?"ja":"en")+"&SCOPE="+person.eid());
			listing.add(EdbDoc.createListItem().add(con));
		}
		return listing;
	}//プロファイル:　の個別のものを作成
	private EdbDoc.Content createProfileItem(EdbDoc.Content title,String id,EdbDoc.Content con){
		return new EdbDoc.Container(EdbDoc.createDefinitionTerm(HTML.Attr.v_id(id)).add(title),
				EdbDoc.createDefinitionDescription(HTML.Attr.v_id("DATA:"+id),HTML.Attr.v_class("list")).add(con));
	}

	//TODO: why not TreeSet
	private List<EdbTuple> catalogueToTuples(EdbCatalogue ca){
		List<EdbTuple> l_tuples=new ArrayList<>();
		for(Map.Entry<EdbEID,Object> entry:ca.entrySet()){
			Object obj=entry.getValue();
			// Stored values that are already tuples are used directly, and any other value is
			// looked up by its key. The list follows the catalogue's iteration order.
			l_tuples.add(obj instanceof EdbTuple?(EdbTuple)obj:ErdCommon.erdMgr.getEDB().getTuple(entry.getKey()));
		}
		return l_tuples;
	}

	//開始日・終了日・IDの順に並べる
	private Collection<Ixdevel_definition.RM_Education> sortHistory(List<Ixdevel_definition.RM_Education> list){
		// With fewer than two entries the caller's own list is returned as is, unsorted and not
		// deduplicated.
		if(list.size()<2)return list;

		// Entries that tie on start date, end date and id count as equal here, so the TreeSet
		// keeps only one of them. A list of two or more can therefore come back shorter.
		Set<Ixdevel_definition.RM_Education>set=new TreeSet<>(new Comparator<Ixdevel_definition.RM_Education>(){
			private int compare2string(String s1,String s2){
				// A null value sorts before any string, so entries with no date come first.
				if(s1==null && s2==null)return 0;
				else if(s1==null && s2!=null)return -1;
				else if(s1!=null && s2==null)return 1;
				else return s1.compareTo(s2);
			}
			@Override public int compare(Ixdevel_definition.RM_Education e1,Ixdevel_definition.RM_Education e2){
				int v;
				if((v=compare2string(e1.from_date.get(),e2.from_date.get()))!=0)return v;
				if((v=compare2string(e1.to_date.get(),e2.to_date.get()))!=0)return v;
				return compare2string(e1.getId(),e2.getId());
			}
		});
		set.addAll(list);
		return set;
	}
}
