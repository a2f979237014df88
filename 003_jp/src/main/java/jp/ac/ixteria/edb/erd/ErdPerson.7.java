package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.doc.PLAIN;
import jp.ac.ixteria.edb.print.CAPTION;
import jp.ac.ixteria.edb.print.STANDARD;
import jp.ixdevel.Ixdevel_definition;

/**
 * 教員に関する情報を収集・生成します。
 *
 */
public class ErdPerson implements ImageObserver, ErdTable.DataProvider {
	EDB edb;

	////////////////////////////////////////////////////////////////////////////
	// 基本情報

	private String name_ja,name_en,name_pr;

	////////////////////////////////////////////////////////////////////////////
	// 著作の一覧
	EdbCatalogue[] ca_work;

	////////////////////////////////////////////////////////////////////////////
	// collecting hooks

	abstract class CreateContentFunc {
		/**
		 * Each subclass answers all three source kinds: EDB tuples, UDict records and ixdevel
		 * records.
		 */
		abstract EdbDoc.Content create(EdbPrint ep,EdbTuple tp);
		abstract EdbDoc.Content create(EdbPrint ep,UDict rm);
		abstract EdbDoc.Content create(EdbPrint ep,RMJson.RM_BaseSet rm);
	}

	class CreateContent_Tuple extends CreateContentFunc {
		EdbDoc.Content create(EdbPrint ep,EdbTuple tp){ return ep.createContent(tp); }
		EdbDoc.Content create(EdbPrint ep,UDict rm){ return EdbDoc.Text.Blank; }
		EdbDoc.Content create(EdbPrint ep,RMJson.RM_BaseSet rm){ return EdbDoc.Text.Blank; }
	}

	/**
	 * Dispatches each element by its runtime type to the matching create overload. A null or empty
	 * list gives an empty container. delimit runs before the type check, so an element of any
	 * other type gets a delimiter but no content.
	 */
	private EdbDoc.Content erd_catalogue_create_brief(EdbPrint ep,Collection<? extends Object> list,CreateContentFunc pfunc,EdbDoc.Content delim,boolean all){
		EdbDoc.Container container=new EdbDoc.Container();
		if(list!=null && list.size()>0){
			for(Object obj:list){
				container.delimit(delim);
				if(obj instanceof EdbTuple)
					container.add(pfunc.create(ep, (EdbTuple)obj));
				else if(obj instanceof UDict)
					container.add(pfunc.create(ep, (UDict)obj));
				else if(obj instanceof RMJson.RM_BaseSet)
					container.add(pfunc.create(ep, (RMJson.RM_BaseSet)obj));
			}
		}
		return(container);
	}

	////////////////////////////////////////////////////////////////////////////
	// information collecting
	////////////////////////////////////////////////////////////////////////////

	private EdbDoc.Content erd_person_work_create_all(EdbPrint ep){
		EdbDoc.Container container=new EdbDoc.Container();
		// push saves the print state, so the language forced here is undone by the pop at the end.
		ep.push();
		if(!ep.languageIsEnglish())
			ep.setLanguage(0);

		// i walks ca_work in step with erd_person_work_list. ca_work needs an entry per work kind,
		// and here each entry must be non-null.
		int i=0;
		for(ErdCommon.ErdPersonWork pw:ErdCommon.erd_person_work_list){
			if(ca_work[i].size()>0){
				// Only HTML and TeX produce output; any other DML yields an empty container.
				if(ep.getDML().equals("HTML")){
					container.add(
							EdbDoc.createHeading(4
									,pw.getCaption(!ep.languageIsEnglish())+":"
									,HTML.Attr.v_id(pw.getAnchor())
									),
							new EdbDoc.Container(EdbDoc.CT.Division
									,HTML.Attr.v_id("DATA:"+pw.getAnchor())
									)
							.add(erd_catalogue_create_in_table(ep
									,catalogueToTuples(ca_work[i])
									,new CreateContent_Tuple()
									,36
									,null
									,true
									)));
				}
				else if(ep.getDML().equals("TeX")){
					container.add(
							new EdbDoc.RawText("\\item[]---("+pw.getCaption(!ep.languageIsEnglish())+")---"),
							erd_catalogue_create_in_table(ep
									,catalogueToTuples(ca_work[i])
									,new CreateContent_Tuple()
									,5
									,null
									,true
									),
							new EdbDoc.RawText("%\n")
							);
				}
			}
			i++;
		}
		ep.pop();
		return(container);
	}


	/**
	 * -1 means not yet counted. The sum is cached on first call, so later changes to ca_work are
	 * not reflected.
	 */
	private int number_of_articles=-1;
	public int getNumberOfArticles(){
		if(number_of_articles<0){
			int num=0;
			int i=0;
			for(ErdCommon.ErdPersonWork pw:ErdCommon.erd_person_work_list){
				// Only tables named "article" count, and null catalogue entries are skipped.
				if("article".equals(pw.getTableName()) && ca_work[i]!=null){
					num+=ca_work[i].size();
				}
				i++;
			}
			number_of_articles=num;
		}
		return(number_of_articles);
	}

	// 著作件数
	private EdbDoc.Content erd_person_work_create_num(EdbPrint ep){
		EdbDoc.Container container=new EdbDoc.Container();
		ep.push();
		if(!ep.languageIsEnglish())
			ep.setLanguage(0);
		int i=0;
		for(ErdCommon.ErdPersonWork pw:ErdCommon.erd_person_work_list){
			if(ca_work[i].size()>0){
				// HTML emits nothing for counts; only TeX writes a \著作件数{caption}{n} entry per
				// non-empty kind.
				if(ep.getDML().equals("HTML")){

				}else if(ep.getDML().equals("TeX")){
					container.add(
							new EdbDoc.RawText("\\著作件数{"),
							new EdbDoc.Text(pw.getCaption(!ep.languageIsEnglish())),
							new EdbDoc.RawText("}{"+ca_work[i].size()+"}")
							);
				}
			}
			i++;
		}
		ep.pop();
		return(container);
	}

	/**
	 * Renders the catalogue as plain text with a fresh printer. Nothing precedes the first tuple
	 * and a newline comes before each later one. A null or empty catalogue gives "".
	 */
	private String erd_collect(EDB edb, EdbCatalogue ca,CreateContentFunc pfunc,int lang){
		boolean status=false;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		EdbPrint ep=EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, PLAIN.class, pw));
		// The lecture printer must be registered on this printer before anything is printed.
		erd_print_setup(ep);
		ep.setLanguage(lang);
		if(ca!=null && ca.size()>0){
			EdbDoc.Content dlmt=EdbDoc.Text.Blank;
			for(EdbEID eid:ca.eidList()){
				ep.print(dlmt);
				ep.print(pfunc.create(ep,edb.getTuple(eid)));
				dlmt=EdbDoc.Text.NewLine;
			}
			status=true;
		}
		pw.flush();
		pw.close();
		return(sw.toString());
	}

	private String erd_collect(EDB edb,EdbTuple tp,CreateContentFunc pfunc,int lang){
		StringWriter sw=new StringWriter();
		PrintWriter pw=new PrintWriter(sw);
		EdbPrint ep=EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, PLAIN.class, pw));
		erd_print_setup(ep);
		ep.setLanguage(lang);
		ep.print(pfunc.create(ep,tp));
		pw.flush();
		pw.close();
		return(sw.toString());
	}
	private String erd_collect(EDB edb,Collection<UDict> list,CreateContentFunc pfunc,int lang){
		boolean status=false;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		EdbPrint ep=EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, PLAIN.class, pw));
		erd_print_setup(ep);
		ep.setLanguage(lang);
		if(list!=null && list.size()>0){
			// Joins entries with "\n" only between them, so three dicts give "a\nb\nc".
			String dlmt="";
			for(UDict dict:list){
				ep.print(new EdbDoc.Text(dlmt));
				ep.print(pfunc.create(ep,dict));
				dlmt="\n";
			}
			status=true;
		}
		return(sw.toString());
	}
	private String erd_collect(EDB edb,UDict dict,CreateContentFunc pfunc,int lang){
		boolean status=false;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		EdbPrint ep=EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, PLAIN.class, pw));
		erd_print_setup(ep);
		ep.setLanguage(lang);
		ep.print(pfunc.create(ep,dict));
		return(sw.toString());
	}

	static final EdbDoc.Container TR_template=EdbDoc.createTableRow(new HTML.Attr("align", "left"), new HTML.Attr("valign", "top"));
	static final String BGC_ProfessorEmeritus="#004C71";
	static final String BGC_ExecutiveStaff="#003399"; //r,g,b =0,0x33,0x99
	static final String BGC_Professor="#4477DD";
	static final String BGC_Teacher="#66DDDD";
	static final String BGC_Retired="#e0e0e0";
	static final String BGC_Other="#f0f0f0";

	/**
	 * English HTML shows only name_en. Japanese HTML shows name_ja, the reading in full-width
	 * parentheses, then name_en on a new line. TeX defines all three macros whatever the language.
	 */
	private EdbDoc.Content createName(EdbPrint ep){
		EdbDoc.Container container=new EdbDoc.Container();
		if(ep.getDML().equals("HTML")){
			if(ep.languageIsEnglish()){
				container.add(
						EdbDoc.createDefinitionTerm(HTML.Attr.v_id("profile.name")).add(new EdbDoc.Text("Name")),
						EdbDoc.createDefinitionDescription(HTML.Attr.v_id("DATA:profile.name"), EdbDoc.TextWeight.Bold).add(
								new EdbDoc.Text(name_en)
								)
						);
			}else{
				container.add(
						EdbDoc.createDefinitionTerm(HTML.Attr.v_id("profile.name")).add(new EdbDoc.Text("氏名")),
						EdbDoc.createDefinitionDescription(HTML.Attr.v_id("DATA:profile.name"), EdbDoc.TextWeight.Bold).add(
								new EdbDoc.Text(name_ja),
								EdbDoc.Text.Space,
								EdbDoc.createBlock("（ "+name_pr+" ）", EdbDoc.TextSize.p90),
								EdbDoc.Text.NewLine,
								new EdbDoc.Text(name_en)
								)
						);
			}
		}else if(ep.getDML().equals("TeX")){
			container.add(
					new EdbDoc.RawText("\\DEF{名前:日}{"),
					new EdbDoc.Text(name_ja),
					new EdbDoc.RawText("}%\n")
					,new EdbDoc.RawText("\\DEF{名前:読}{"),
					new EdbDoc.Text(name_pr),
					new EdbDoc.RawText("}%\n")
					,new EdbDoc.RawText("\\DEF{名前:英}{"),
					new EdbDoc.Text(name_en),
					new EdbDoc.RawText("}%\n")
					);
		}
		return(container);
	}

/**
 * 学位の正式名称を印刷します。
 *
 */
	public static class ErdPrintOfficialNameOfDegree extends STANDARD{
		/**
		 * Appends the conferrer and the date, each in its own parentheses, after the standard
		 * text, as in "X (conferrer) (date)".
		 */
		@Override protected EdbDoc.Content epCreate(EdbDatum datum){
			return(new EdbDoc.Container(super.epCreate(datum),
						ep.createContent(datum.getTuple(), datum,
								new EdbDoc.Text(" ("),null,
								"@.conferrer",
								new EdbDoc.Text(", "),
								new EdbDoc.Text(")"),null,2),
						ep.createContent(datum.getTuple(), datum,
								new EdbDoc.Text(" ("),null,
								"@.date",
								new EdbDoc.Text(", "),
								new EdbDoc.Text(")"),null,2)
						));
		}
	}
/**
 * 講義担当情報を印刷します。
 *
 */
	public static class ErdPrintLecture extends CAPTION{
		/**
		 * A null tuple or one without @.name prints blank rather than failing.
		 */
		@Override protected EdbDoc.Content epCreate(EdbTuple tuple){
			if(tuple==null)
				return(EdbDoc.Text.Blank);
			EdbTC
				tc=tuple.seek("@.name");
			if(tc==null)
				return(EdbDoc.Text.Blank);
			return(ep.createContent(tc));
		}
	}
	/**
	 * Makes "lecture" tuples print through ErdPrintLecture under the CAPTION style.
	 */
	static void erd_print_setup(EdbPrint ep){
		ep.addXNSpi("CAPTION","lecture",ErdPrintLecture.class);
	}

	/**
	 * lecture must not be null. Only the first course entry with a valid EID and an existing tuple
	 * is used, since the method returns inside the loop. With none, the container is empty.
	 */
	private EdbDoc.Content create_lecture(EdbPrint ep,EdbTuple lecture){
		EdbDoc.Container container=new EdbDoc.Container();
		lecture_list: for(EdbDatum datum: lecture.iterable("@.course")){
			if(!datum.eidIsValid())
				continue lecture_list;
			EdbTuple program=edb.getTuple(datum);
			if(program==null)
				continue lecture_list;
			boolean printed=false;
			program_list: for(EdbDatum program_datum: program.iterable("@.course")){
				if(!program_datum.eidIsValid())
					continue program_list;
				ErdCommon.ErdLectureCourseToName lc2n;
				if((lc2n=ErdCommon.ht_erd_lecture_course_to_name.get(program_datum.eid()))!=null){
					container.add(
							new EdbDoc.RawText(" ("),
							new EdbDoc.Text(lc2n.getName(!ep.languageIsEnglish())),
							new EdbDoc.RawText(")")
							);
					printed=true;
				}
				// Only the program's first valid course is looked up; later ones are ignored.
				break program_list;
			}
			// Without a mapped name, the program's own @.course list is printed instead.
			if(!printed){
				container.add(ep.createContent(program," (",null,"@.course",", ",")",null,0));
				printed=true;
			}
			return(container);
		}
		return(container);
	}

	class CreateContent_Teaching extends CreateContentFunc {
		/**
		 * Lectures print their bold name followed by the course from create_lecture. Other
		 * teachings print the subject, then resolve the course through up to two levels of
		 * @.course links. Failing that, they use the first valid subject as a lecture.
		 */
		EdbDoc.Content create(EdbPrint ep,EdbTuple teaching){
			EdbDoc.Container container=new EdbDoc.Container();
			boolean printed=false;
			if(teaching.getXN().equals("lecture")){
				ep.push();
				EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(teaching,null,null,"@.name",new EdbDoc.Text(", "),null,null,2);
				// Bold is applied only in HTML; other DMLs get null added.
				container.add(ep.createContent(tcp).add(ep.getDML().equals("HTML") ? EdbDoc.TextWeight.Bold : null));
				ep.pop();
				container.add(create_lecture(ep, teaching));
			}else{
				ep.push();
				EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(teaching,null,null,"@.subject",new EdbDoc.Text(", "),null,null,2);
				container.add(ep.createContent(tcp).add(ep.getDML().equals("HTML") ? EdbDoc.TextWeight.Bold : null));
				ep.pop();
				program_list: for(EdbDatum program_datum: teaching.iterable("@.course")){
					if(!program_datum.eidIsValid())
						continue program_list;
					ErdCommon.ErdLectureCourseToName lc2n;
					if((lc2n=ErdCommon.ht_erd_lecture_course_to_name.get(program_datum.eid()))!=null){
						container.add(EdbDoc.createBlock(EdbDoc.TextWeight.Normal).add(
								new EdbDoc.RawText(" ("),
								new EdbDoc.Text(lc2n.getName(!ep.languageIsEnglish())),
								new EdbDoc.RawText(")")
								));
						printed=true;
					}else{
						// Not mapped directly, so the linked tuple's first valid @.course is tried
						// once.
						EdbTuple course=edb.getTuple(program_datum);
						if(course!=null){
							course_list: for(EdbDatum course_datum: course.iterable("@.course")){
								if(!course_datum.eidIsValid())
									continue course_list;
								if((lc2n=ErdCommon.ht_erd_lecture_course_to_name.get(course_datum.eid()))!=null){
									container.add(EdbDoc.createBlock(EdbDoc.TextWeight.Normal).add(
											new EdbDoc.RawText(" ("),
											new EdbDoc.Text(lc2n.getName(!ep.languageIsEnglish())),
											new EdbDoc.RawText(")")
											));
									printed=true;
								}
								break course_list;
							}
						}
					}
					// Neither level gave a name, so the raw @.course list is printed.
					if(!printed){
						container.add(ep.createContent(teaching," (",null,"@.course",", ",")",null,0));
						printed=true;
					}
					break program_list;
				}
				// Reached only when no @.course entry had a valid EID.
				if(!printed){
					subject_list: for(EdbDatum datum:teaching.iterable("@.subject")){
						if(!datum.eidIsValid())
							continue subject_list;
						EdbTuple lecture=edb.getTuple(datum);
						container.add(create_lecture(ep, lecture));
						break subject_list;
					}
				}
			}
			return(container);
		}
		/**
		 * A null dict or one without a name gives an empty container. English prefers NAME_en and
		 * falls back to NAME.
		 */
		EdbDoc.Content create(EdbPrint ep,UDict dict){
			EdbDoc.Container container=new EdbDoc.Container();
			if(dict==null) return(container);
			String
				name=null;
			if(ep.languageIsEnglish())
				name=dict.getText("NAME_en",null);
			if(name==null)
				name=dict.getText("NAME",null);
			if(name==null)
				return(container);
			container.add(new EdbDoc.Text(name).add(EdbDoc.TextWeight.Bold));
			String
				faculty=dict.getText("FACULTY",null);
			if(faculty!=null){
				ErdCommon.ErdLectureFacultyToName lf2n;
				if((lf2n=ErdCommon.ht_erd_lecture_faculty_to_name.get(faculty))!=null){
					String
						course=lf2n.getName(!ep.languageIsEnglish());
					container.add(EdbDoc.createBlock(EdbDoc.TextWeight.Normal).add(
							new EdbDoc.RawText(" ("),
							new EdbDoc.Text(course),
							new EdbDoc.RawText(")")
							));
				}else
					if(!"ダミー学部".equals(faculty))
						System.err.println(faculty);
			}
			return(container);
		}
		EdbDoc.Content create(EdbPrint ep,RMJson.RM_BaseSet rm){ return(EdbDoc.Text.Blank); };
	}

	//////////////////////////////////////////////////////////////////////////////
	class CreateContent_Study1 extends CreateContentFunc {
		boolean withSummary=false;
		CreateContent_Study1(boolean ws){ super(); withSummary=ws; }
		/**
		 * Prints the bold @.field, followed by @.summary when withSummary is set.
		 */
		EdbDoc.Content create(EdbPrint ep,EdbTuple study){
			EdbDoc.Container container=new EdbDoc.Container();
			ep.push();
			EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(study,null,null,"@.field",new EdbDoc.Text(", "),null,null,2);
			container.add(ep.createContent(tcp).add(EdbDoc.TextWeight.Bold));
			if(withSummary)
				container.add(ep.createContent(new EdbPrint.TCPrint(study,null,null,"@.summary",new EdbDoc.Text(", "),null,null,2)));
			ep.pop();
			return(container);
		}
		EdbDoc.Content create(EdbPrint ep,UDict study){ return(EdbDoc.Text.Blank); }
		/**
		 * Only research areas produce text; other ixdevel records print blank.
		 */
		EdbDoc.Content create(EdbPrint ep,RMJson.RM_BaseSet rm){
			if(!(rm instanceof Ixdevel_definition.RM_ResearchArea))
				return(EdbDoc.Text.Blank);
			Ixdevel_definition.RM_ResearchArea
				area=(Ixdevel_definition.RM_ResearchArea)rm;
			EdbDoc.Container
				container=new EdbDoc.Container();
			StringBuilder
				sb=new StringBuilder();
			MLText
				mlt=area.discipline.getMLText();
			// The result is the discipline followed by the research field in brackets. A space is
			// inserted only when the discipline gave text, e.g. "A [B]", or "[B]" alone.
			if(!ep.languageIsEnglish()){
				if(mlt!=null && mlt.isValid()){
					String
						ja=mlt2JaEn(mlt);
					sb.append(ja);
				}
				mlt=area.research_field.getMLText();
				if(mlt!=null && mlt.isValid()){
					String
						ja=mlt2JaEn(mlt);
					if(TextUtility.textIsValid(ja))
						sb.append(TextUtility.textIsValid(sb) ? " " : "").append("["+ja+"]");
				}
			}else{
				// English uses the EN part directly instead of mlt2JaEn.
				if(mlt!=null && mlt.isValid()){
					String
						en=mlt.get(MLText.EN);
					sb.append(en);
				}
				mlt=area.research_field.getMLText();
				if(mlt!=null && mlt.isValid()){
					String
						en=mlt.get(MLText.EN);
					if(TextUtility.textIsValid(en))
						sb.append(TextUtility.textIsValid(sb) ? " " : "").append("["+en+"]");
				}
			}
			if(TextUtility.textIsValid(sb))
				container.add(new EdbDoc.Text(sb).add(EdbDoc.TextWeight.Bold));
			return(container);
		}
	}
	/**
	 * Same as CreateContent_Study1 without summary, and never bold.
	 */
	class CreateContent_Study1_noBold extends CreateContentFunc {
		CreateContent_Study1_noBold(){ super(); }
		EdbDoc.Content create(EdbPrint ep,EdbTuple study){
			EdbDoc.Container container=new EdbDoc.Container();
			ep.push();
			EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(study,null,null,"@.field",new EdbDoc.Text(", "),null,null,2);
			container.add(ep.createContent(tcp));
			ep.pop();
			return(container);
		}
		EdbDoc.Content create(EdbPrint ep,UDict study){ return(EdbDoc.Text.Blank); }
		EdbDoc.Content create(EdbPrint ep,RMJson.RM_BaseSet rm){
			if(!(rm instanceof Ixdevel_definition.RM_ResearchArea))
				return(EdbDoc.Text.Blank);
			Ixdevel_definition.RM_ResearchArea
				area=(Ixdevel_definition.RM_ResearchArea)rm;
			EdbDoc.Container
				container=new EdbDoc.Container();
			StringBuilder
				sb=new StringBuilder();
			MLText
				mlt=area.discipline.getMLText();
			if(!ep.languageIsEnglish()){
				if(mlt!=null && mlt.isValid()){
					String
						ja=mlt2JaEn(mlt);
					sb.append(ja);
				}
				mlt=area.research_field.getMLText();
				if(mlt!=null && mlt.isValid()){
					String
						ja=mlt2JaEn(mlt);
					if(TextUtility.textIsValid(ja))
						sb.append(TextUtility.textIsValid(sb) ? " " : "").append("["+ja+"]");
				}
			}else{
				if(mlt!=null && mlt.isValid()){
					String
						en=mlt.get(MLText.EN);
					sb.append(en);
				}
				mlt=area.research_field.getMLText();
				if(mlt!=null && mlt.isValid()){
					String
						en=mlt.get(MLText.EN);
					if(TextUtility.textIsValid(en))
						sb.append(TextUtility.textIsValid(sb) ? " " : "").append("["+en+"]");
				}
			}
			if(TextUtility.textIsValid(sb))
				container.add(new EdbDoc.Text(sb));
			return(container);
		}
	}
}
