package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDict;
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
import jp.ac.ixteria.edb.print.CAPTION;
import jp.ac.ixteria.edb.print.STANDARD;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ixdevel.Ixdevel_definition;

public class ErdPerson implements ImageObserver ,ErdTable.DataProvider {
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Variables.
	EDB		edb;
	EdbPerson person;
	ErdPage myProfilePage;
	private EdbDate birthdate;
	private String sexString;
	private String portrait_thumbnail;
	boolean personage;
	EdbDate professorEmeritusDate;

	EdbCatalogue ca_affiliate=new EdbCatalogue();
	EdbCatalogue ca_teaching=new EdbCatalogue();
	EdbCatalogue ca_lecture=new EdbCatalogue();
	EdbCatalogue ca_study=new EdbCatalogue();

	/**
	 * 生年月日出力用.
	 */
	public static class ErdPrintBirthday extends STANDARD {
		@Override
		protected EdbDoc.Content epCreate (EdbDatum datum) {
			// A datum without valid English text prints as blank.
			if (!datum.EnglishIsValid()) return EdbDoc.Text.Blank;
			EdbDate date = datum.getDate();
			String y="" + date.year();
			// TeX output gets the bare year, English appends " A.D.", Japanese wraps it as 西暦…年.
			if (ep.getDML().equals("TeX")) {
			}else{
				if (ep.languageIsEnglish()) {
					y+=" A.D.";
				} else {
					y="西暦"+y+"年";
				}
			}
			return new EdbDoc.Text(y);
		}
	}

	/**
	 * 電話番号出力用.
	 */
	public static class ErdPrintPhone extends STANDARD {
		@Override
		protected EdbDoc.Content epCreateValue (EdbDatum datum) {
			if (!datum.EnglishIsValid()) return EdbDoc.Text.Blank;
			String s=datum.getEnglish();
			// Only a leading 0 is replaced, so "03-1234-5678" becomes "+81-3-1234-5678".
			if (ep.languageIsEnglish()) {
				// 日本国内の電話番号を+81-...に変換します
				s=s.replaceAll("^0","+81-");
			}
			// RawText keeps the inserted entities unescaped.
			if (ep.getDML().equals("HTML")) {
				// HTMLでは行分割抑制のため。
				s=s.replaceAll(Pattern.quote("-"),Matcher.quoteReplacement("&nbsp;-&nbsp;"));
			}
			return new EdbDoc.RawText(s);
		}
	}

	Map<String,UDict> dict_teaching=new TreeMap<String,UDict>();

	/**
	 * Shared by every call and used here only through duplicate(), so rows are added to copies.
	 */
	static final EdbDoc.Container TR_template=EdbDoc.createTableRow(new HTML.Attr("align","left"),new HTML.Attr("valign","top"));

	public static class ErdPrintLecture extends CAPTION {
		@Override
		protected EdbDoc.Content epCreate (EdbTuple tuple) {
			if(tuple==null) return EdbDoc.Text.Blank;
			// A tuple without "@.name" prints as blank.
			EdbTC tc=tuple.seek("@.name");
			if(tc==null) return EdbDoc.Text.Blank;
			return ep.createContent(tc);
		}
	}
	
	public EdbDoc.Content createLinkToPageBriefProfile (ErdPage page,int mode,boolean japanese,EdbTuple title,double percent, EdbEID ref_org) {
		EdbPrint ep=page.getHTML(japanese);
		String dirprefix="";
		// Relative prefix from the page's depth to the site root, applied to every link and image
		// path below: depth 2 gives "../../", depth 1 gives "../", anything else none.
		if (page.getDepth()==2) {
			dirprefix="../../";
		}else if (page.getDepth()==1) {
			dirprefix="../";
		} else {
			dirprefix="";
		}
		//////////////////////////////////////////////////////////////////////////////////////////////////
		// Entity
		
		ep.push();
		{
			ep.addXNSpi(ep.getStyle(), "person.birthday", ErdPrintBirthday.class);
			ep.addTypeSpi(ep.getStyle(), "EMAIL", ErdPrintEMail.class);
			ep.addTypeSpi(ep.getStyle(), "PHONE", ErdPrintPhone.class);
			ep.addXNSpi("CAPTION", "lecture", ErdPrintLecture.class);
			ErdCommon.erdMgr.isTeacher(person);
			EdbDoc.Container container=new EdbDoc.Container();
			EdbDoc.Container cell,row;
			EdbDoc.Container con;
			cell=EdbDoc.createCell(1,2,EdbDoc.TextSize.p120,
					new HTML.Style("padding-left", "10px"), // 左マージン.
					EdbDoc.TextAlign.Middle
					);
			con=new EdbDoc.Container();
			// A name shown in parentheses marks someone no longer present.
			if (isPresent()) con.add(new EdbDoc.Text(myProfilePage.getTitle(japanese))); // 在職者の場合
			else con.add(
					new EdbDoc.RawText(ErdCommon.BILINGUAL(japanese,"（","(")),
					new EdbDoc.Text(myProfilePage.getTitle(japanese)),
					new EdbDoc.RawText(ErdCommon.BILINGUAL(japanese,"）",")"))); // 退職者の場合はカッコ付で
			// Mode bits: 0x20 makes the name bold, 2 shows the portrait, 8 lists affiliations.
			if ((mode&0x20)!=0) con=con.add(EdbDoc.TextWeight.Bold);
			con.add(EdbDoc.TextSize.p150);
			con=con.linkTo(dirprefix+myProfilePage.getPathHTML(japanese));
			cell.add(con);
			// A negative percent means no share is shown and nothing is scaled.
			if (percent>=0) {
				cell.add(EdbDoc.createBlock(EdbDoc.TextSize.p90).addText(" ("+TextUtility.textFromReal(1,percent)+"%)"));
			}
			cell.add(new EdbDoc.Text(" / "));
			EdbDoc.Container block=EdbDoc.createBlock(EdbDoc.TextWeight.Bold);
			if (title!=null) {
					// For this title EID, when an emeritus date is known, the title text comes
					// from ProfessorEmeritus instead of the title's own name.
					if (title.eid().equals(74016)&&professorEmeritusDate!=null) {
						block.add(new EdbDoc.Text(ProfessorEmeritus.getTitle(person, professorEmeritusDate, japanese)));
					}else{
						block.add(ep.createContent(title, "@.name"));
					}
			} else if (professorEmeritusDate!=null) {
				block.add(new EdbDoc.Text(ProfessorEmeritus.getTitle(null, null, japanese)));
			} else if (!isPresent()) {
				block.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"（退職）","(Retired)")));
			} else {
				block.add(ep.createContent(person,null,null,"@.title",", ",null,null,0));
			}
			cell.add(block);
			// The participant type is added only for a valid reference organization that has a
			// name for it.
			if(ref_org.isValid()) {
				MLText mlt=getParticipantTypeMLName(ref_org);
				if (mlt!=null) cell.add(new EdbDoc.Text(" / "),new EdbDoc.Text(mlt.get(japanese?MLText.JA:MLText.EN)).add(EdbDoc.TextWeight.Bold));
			}
			
			//詳細ページへのリンクボタン
			cell.add(HTML.RawText.NBSpace,HTML.RawText.NBSpace,HTML.RawText.NBSpace);
			cell.add(EdbDoc.createBlock(EdbDoc.TextSize.p80).add(new EdbDoc.Text("["),new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"詳細","Detail")).linkTo(dirprefix+myProfilePage.getPathHTML(japanese)),new EdbDoc.Text("]")));
			row=EdbDoc.createTableRow(EdbDoc.TextAlign.Top)
					.add(cell)
					.add(
							new HTML.Style("border-top","solid 2px"),
							new HTML.Style("border-left","solid 10px"),
							new HTML.Style("border-color",titleToBackgroundColor(title)));
			// The row's text size grows with percent: 40 gives "140%", 0 gives "100%".
			if (percent>=0) row=row.add(new EdbDoc.TextSize(((int)(percent+100))+"%"));
			container.add(row);
			
			
			EdbDoc.Container table;
			
			EdbDoc.Container tr0=EdbDoc.createTableRow(new HTML.Attr("valign","top"));

			// col1
			cell=EdbDoc.createCell(
					HTML.Attr.v_width("96"),
					new HTML.Attr("align","right"));
			if ((mode&2)!=0) {
				int w=96;
				int h=128;
				if (percent>=0) {
					// Negative percent keeps the 96x128 portrait. Otherwise it scales from half
					// size at 0 to full size at 100; percent 40 gives a factor of 0.7, so 67x89.
					w=(int)(w* ((50+(percent/2)) /100));
					h=(int)(h* ((50+(percent/2)) /100));
				}
				EdbDoc.Container img=null;
				// Without a thumbnail, the placeholder image with alt "N/A" is shown at the same
				// size.
				if (TextUtility.textIsValid(portrait_thumbnail)) {
					img=EdbDoc.createImage(dirprefix+ErdCommon.erdMgr.getIconPath()+"/"+portrait_thumbnail, HTML.Attr.v_alt("Portrait"));
				} else {
					img=EdbDoc.createImage(dirprefix+ErdCommon.erdMgr.getIconBrokenPortraitPath(), HTML.Attr.v_alt("N/A"));
				}
				img.add(HTML.Attr.v_width(""+w),HTML.Attr.v_height(""+h),HTML.Style.Border_none);
				cell.add(img.linkTo(dirprefix+myProfilePage.getPathHTML(japanese)));
			}
			tr0.add(cell);

			// col2
			cell=EdbDoc.createCell();
			if ((mode&8)!=0) {
				EdbDoc.Container block1=EdbDoc.createBlock(EdbDoc.TextSize.p95);
				HashSet<EdbEID> s_aff_printed=new HashSet<EdbEID>();
				int size;
				for (EdbDatum d : person.iterable("@.affiliation")) {
					// The count is taken before any skip, so a line break goes only between
					// printed affiliations, never before the first.
					size=s_aff_printed.size();
					if (!d.eidIsValid()) continue;
					// 一覧に載せる所属のみ
					if (!ErdCommon.erdMgr.tobeListing(d)) continue;
					EdbTuple otuple=edb.getTuple(d);
					if (otuple==null) continue;
					if (!ErdPage.exists(otuple)) continue;
					if (size>0) block1.add(EdbDoc.Text.NewLine,EdbDoc.RawText.NewLine);
					block1
								.add(ErdOrganization.erd_organization_create_upper(ep,page,otuple.eid())
								.add(EdbDoc.TextWeight.Bold)
						);
					s_aff_printed.add(otuple.eid());
				}
				// Catalogue affiliations come after those from the person record.
				if (ca_affiliate!=null && ca_affiliate.size()>0) {
					for (EdbEID aeid : ca_affiliate.eidList()) {
						EdbOrganization otuple=edb.getOrganization(aeid);
						size=s_aff_printed.size();
						// Catalogue affiliations already printed from "@.affiliation" are skipped,
						// so each organization appears once.
						if(s_aff_printed.contains(otuple.eid()))continue;
						if (size>0) block1.add(EdbDoc.Text.NewLine,EdbDoc.RawText.NewLine);
						block1
									.add(ErdOrganization.erd_organization_create_upper(ep,page,otuple.eid())
									.add(EdbDoc.TextWeight.Bold)
							);
						s_aff_printed.add(otuple.eid());
					}
				}
				cell.add(block1);
			}
			table=EdbDoc.createTable(
					new HTML.Attr("border","1"),
					HTML.Attr.Width_p100
					,ErdCommon.HTML_class_briefProfile);
			// Cell templates are likewise used only through duplicate().
			EdbDoc.Container TH1_template=EdbDoc.createCell(EdbDoc.CellType.Header,EdbDoc.Attribute.NoWrap);
			EdbDoc.Container TD2_template=EdbDoc.createCell(HTML.Attr.v_width("90%"),EdbDoc.TextWeight.Bold);

			// 学位
			table.add(TR_template.duplicate().add(
					TH1_template.duplicate()
					.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"学位(又は称号)","Academic Degree")+":"))
				,
					TD2_template.duplicate()
					.add(createDegree_BriefContent(ep))
			));

			// 生年月日
			if(ErdCommon.erd_specialEdition) {
				table.add(TR_template.duplicate().add(
						TH1_template.duplicate()
						.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"生年月日","Date of Birth")+":"))
					,
						TD2_template.duplicate()
						.add(erd_create_person_brief_birthday(ep,"", birthdate, 1))
				));
			}

			// 性別
			if (ErdCommon.erd_specialEdition) {
				table.add(TR_template.duplicate().add(
						TH1_template.duplicate().add(
								new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"性別","Sex")+":"))
							,
							TD2_template.duplicate()
							.add(erd_create_person_brief_sex(ep, "", sexString, 2))
					));
			}

			// 専門分野
			table.add(TR_template.duplicate().add(
					TH1_template.duplicate()
					.add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"専門分野","Field of Study")+":"))
				,
					TD2_template.duplicate()
					.add(erd_catalogue_create_brief(ep,
						(ca_study!=null && ca_study.size()>0) ?
								catalogueToTuples(ca_study):
								getIxdevelItems(Ixdevel_definition.rmap_ResearchAreas),
								new CreateContent_Study1_noBold(),
								new EdbDoc.Text(", "),true)))
			);

			// The lecture row is left out when personage is set.
			if (!personage) {
				row=TR_template.duplicate();
				EdbDoc.Container th1=TH1_template.duplicate().add(new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,"担当授業科目","Lecture")+":"));
				EdbDoc.Container td2=TD2_template.duplicate().add(EdbDoc.TextSize.p95);
				// Lecture sources are tried in order: teaching catalogue, teaching dictionary,
				// then lecture catalogue. Only the first with entries is shown.
				if (ca_teaching!=null && ca_teaching.size()>0) {
					row.add(th1,td2.add(erd_catalogue_create_brief(ep,		// 担当授業科目
							catalogueToTuples(ca_teaching), new CreateContent_Teaching(),new EdbDoc.Text(", "),true)));
				} else if (dict_teaching.size()>0) {
					row.add(th1,td2.add(erd_catalogue_create_brief(ep,		// 担当授業科目
								dict_teaching.values(), new CreateContent_Teaching(),new EdbDoc.Text(", "),true)));
				} else if (ca_lecture!=null && ca_lecture.size()>0) {
					row.add(th1,td2.add(erd_catalogue_create_brief(ep,
							catalogueToTuples(ca_lecture), new CreateContent_Teaching(),new EdbDoc.Text(", "),true)));
				}
				table.add(row);
			}
			table.add(TR_template.duplicate().add(TH1_template.duplicate().add(
					new EdbDoc.Text(ErdCommon.BILINGUAL(
							japanese,
							"研究テーマ",
							"Subject of Study")
					+":")),
					TD2_template.duplicate().add(EdbDoc.TextSize.p95)
						.add(erd_catalogue_create_brief(
						ep,
						catalogueToTuples(ca_study),
						new CreateContent_Study2(false),
						new EdbDoc.Text(", "),true)))
				);
			cell.add(table);
			tr0.add(cell);
			container.add(tr0);
			ep.pop();
			return container;
		}
	}

	int num_academic_backgrounds=0;
	int num_studies=0;
	private static final String DataSet_Name="dataset";
}
