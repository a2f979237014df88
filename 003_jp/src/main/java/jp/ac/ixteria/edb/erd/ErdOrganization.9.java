package jp.ac.ixteria.edb.erd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import jp.ac.ixteria.db.media.EdbDocUSS;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbTitle;

public class ErdOrganization implements ErdTable.DataProvider
{
	Map <EdbEID,ErdOrgPerson> hm_person_info;




	class TitlePeriod{
		EdbEID title;
		EdbDate2 period;
		TitlePeriod(EdbEID t,EdbDate2 p){
			title=t;
			period=p;
		}
		EdbTitle getTitle(){
			return ErdCommon.erdMgr.getEDB().getTuple(EdbTitle.class,title);
		}
		boolean isRegularTeacher(){
			EdbTitle tuple=getTitle();
			return tuple.isTeacher()&&tuple.isRegularTeacher();
		}
		boolean isFullTimeTeacher() {
			EdbTitle tuple=getTitle();
			return tuple.isTeacher()&&tuple.isFullTime();
		}
		@Override
		public int hashCode(){
			return title.hashCode()+period.hashCode();
		}
		boolean equals(TitlePeriod tp){
			return title.equals(tp.title)&&period.equals(tp.period);
		}
	}



	class SpecialEditionPageMaker{


		/**
		 * HTML output gets a heading with a toggle button over a collapsible description; other
		 * outputs get the description table as is.
		 */
		private <D extends ErdTable.RowData> EdbDoc.Content createDescription(ErdTable<D> et,ErdPage.BlockExpander expander,String title){
			EdbDoc.Content description =et.createDescriptionTable(title);
			return new EdbDoc.Container(
				new EdbDoc.Container(
					EdbDoc.createHeading(4)
						.add(new EdbDoc.Text("項目の説明"), EdbDoc.Text.Space, expander.createButton("button1")),
					expander.createBlock(true,description)
				).limitDML("HTML"),
				description.limitExceptDML("HTML")
			);
		}
		private <D extends ErdTable.RowData> EdbDoc.Content createDataTable(ErdTable<D> et,ErdPage.BlockExpander expander,String title,D top_rd,List<D> list,boolean printTotal,boolean printAverage){
			return createDataTable(et,expander,title,top_rd,list,printTotal,printAverage,null);
		}
		/**
		 * Builds two tables from one pass: table1 with every row plus total and average, table2
		 * with only the top row and the summary rows. HTML output gets both through the expander;
		 * other outputs get table1 alone.
		 */
		private <D extends ErdTable.RowData> EdbDoc.Content createDataTable(ErdTable<D> et,ErdPage.BlockExpander expander,String title,D top_rd,List<D> list,boolean printTotal,boolean printAverage,Comparator<D> comparator){
			double num=0.0;
			EdbDoc.Container	table1=EdbDoc.createTable(HTML.Style.Width_p100);
								table1.add(EdbDoc.createTableTitle(title));
								table1.add(et.createHeader().enclosedBy(EdbDoc.CT.TableHead));
			EdbDoc.Container	body1=EdbDoc.createTableBody();
								// top_rd is shown but never accumulated, so it is left out of the
								// total, the average and the row count.
								if(top_rd!=null) body1.add(et.createCells((ErdTable.DataProvider)top_rd.provider,top_rd).enclosedBy(EdbDoc.CT.TableRow));
								// Sorting happens before accumulation and changes only the row
								// order, not the totals.
								if(comparator!=null) list=et.sort(list,comparator);
								for(D rd:list){
										body1.add(et.createCells((ErdTable.DataProvider)rd.provider,rd).enclosedBy(EdbDoc.CT.TableRow));
								et.accumulate(rd);
								num+=1.0;
								}
								if(printTotal) body1.add(et.createCells("合計").enclosedBy(EdbDoc.CT.TableRow));
								// The average is taken on a duplicate of et, and only when at
								// least one row was added, so an empty list never divides by zero.
								if(printAverage&&num>0.0) body1.add(et.duplicate().divideBy(num).createCells("平均").enclosedBy(EdbDoc.CT.TableRow));
								table1.add(body1);

			// table2 must be built after the loop above, because its total and average rows read
			// the sums gathered there.
			EdbDoc.Container	table2=EdbDoc.createTable(HTML.Style.Width_p100);
								table2.add(EdbDoc.createTableTitle(title));
								table2.add(et.createHeader().enclosedBy(EdbDoc.CT.TableHead));
			EdbDoc.Container	body2=EdbDoc.createTableBody();
								if(top_rd!=null) body2.add(et.createCells((ErdTable.DataProvider)top_rd.provider,top_rd).enclosedBy(EdbDoc.CT.TableRow));
								if(printTotal) body2.add(et.createCells("合計").enclosedBy(EdbDoc.CT.TableRow));
								if(printAverage&&num>0.0) body2.add(et.duplicate().divideBy(num).createCells("平均").enclosedBy(EdbDoc.CT.TableRow));
								table2.add(body2);

			return new EdbDoc.Container(
				new EdbDoc.Container(
					expander.createBlock(true ,table1),
					expander.createBlock(false,table2)
				).limitDML("HTML"),
				table1.limitExceptDML("HTML")
			);
		}
	}


	////[教員]
	ErdTable.RD_Teacher getTableRD(EdbEID person,ErdTable.RD_Teacher rd,int year){
		// Rank is judged as of May 1 of the given year, so only title periods that contain that
		// day count.
		EdbDate date=new EdbDate(year,5,1);
		// tl holds the highest rank level found so far (1 to 5); 0 means no matching full-time
		// teacher title, and then no teacher field of rd is set.
		int tl=0;
		ErdOrgPerson op=hm_person_info.get(person);
		if(op!=null){
			for(TitlePeriod tp:new ArrayList<TitlePeriod>(op.s_title_period)){
				if(!tp.isFullTimeTeacher()) continue;
				if(!tp.period.isInner(date)) continue;
				// Each group only raises tl to its level, never lowers it, so when several titles
				// are current the highest level wins. Title EID 0 is skipped silently; any EID not
				// listed is logged and leaves tl unchanged.
				switch(tp.title.get()){
				case 0:
						break;
				case  10045:
				case  83223:
				case 104093:
				case 176537:
				case 231390:
				case 244823:
				case 289837:
						do{ if(tl<5) tl=5; }while(false);
						break;

				case  10047:
				case 104094:
				case 144963:
				case 151512:
				case 151513:
				case 289838:
						do{ if(tl<4) tl=4; }while(false);
						break;

				case  10048:
				case 104095:
				case 176538:
				case 289839:
						do{ if(tl<3) tl=3; }while(false);
						break;

				case  10049:
				case 104096:
				case 151514:
				case 151515:
				case 151516:
				case 151517:
				case 164619:
				case 176539:
				case 289840:
						do{ if(tl<2) tl=2; }while(false);
						break;
				case  82836:
				case  72731:
				case  73393:
						do{ if(tl<1) tl=1; }while(false);
						break;
				default:
					System.err.println("ErdPerson.getTableRD(RD_Teacher): Unknown Title(EID="+tp.title.get()+")");
				}
			}
		}
		// The level order is reversed against the field names: level 5 sets t_teacher1 and level 1
		// sets t_teacher5.
		switch(tl){
		case 1: rd.t_teacher5=1.0;  break;
		case 2: rd.t_teacher4=1.0;	break;
		case 3:	rd.t_teacher3=1.0;	break;
		case 4:	rd.t_teacher2=1.0;	break;
		case 5: rd.t_teacher1=1.0;	break;
		}
		rd.provider=this;
		rd.link="dataset.html";
		rd.anchor="teacher";
		return rd;
	}
	/**
	 * The average divides by the sum of each person's available ratio, not the head count; e.g.
	 * two persons with ratios 1.0 and 0.5 give a divisor of 1.5.
	 */
	ErdTable.RD_Teacher getTableRD(ErdTable.RD_Teacher rd,int fiscalYear,boolean doAverage){
		double num=0.0;
		for(ErdPerson p:getDataSetPersonList()){
				rd.accumulate(getTableRD(p.person.eid(),new ErdTable.RD_Teacher(),fiscalYear));
				num+=p.getAvailableRatio();
		}
		if(doAverage) rd.divideBy(num);
		rd.provider=this;
		rd.link="dataset.html";
		rd.anchor="teacher";
		return rd;
	}

	////[授業担当]
	ErdTable.RD_Teaching getTableRD(ErdTable.RD_Teaching rd,HashSet <String> s_courses,int fiscalYear,boolean doAverage){
		double num=0.0;
		for(ErdPerson p:getDataSetPersonList()){
				rd.accumulate(p.getTableRD(new ErdTable.RD_Teaching(),s_courses,fiscalYear));
				num+=p.getAvailableRatio();
		}
		if(doAverage) rd.divideBy(num);
		rd.provider=this;
		rd.link="dataset.html";
		rd.anchor="teaching";
		return rd;
	}

	////[授業担当(主指導学生)]
	ErdTable.RD_LeadingStudent getTableRD(ErdTable.RD_LeadingStudent rd,boolean doAverage){
		double num=0.0;
		for(ErdPerson p:getDataSetPersonList()){
				rd.accumulate(p.getTableRD(new ErdTable.RD_LeadingStudent()));
				num+=p.getAvailableRatio();
		}
		if(doAverage) rd.divideBy(num);
		rd.provider=this;
		rd.link="dataset.html";
		rd.anchor="leading";
		return rd;
	}

	////[授業担当(留学生数)]
	ErdTable.RD_ForeignStudent getTableRD(ErdTable.RD_ForeignStudent rd,boolean doAverage){
			double num=0.0;
			for(ErdPerson p:getDataSetPersonList()){
				rd.accumulate(p.getTableRD(new ErdTable.RD_ForeignStudent()));
				num+=p.getAvailableRatio();
			}
			if(doAverage) rd.divideBy(num);
			rd.provider=this;
			rd.link="dataset.html";
			rd.anchor="leading-foreign";
			return rd;
	}







	//授業担当リスト
	class OrganizationLectureListMaker  {
			File orgDir;
			String name;
			OrganizationLectureListMaker(File dir,String n){
					orgDir=dir;
					name=n;
			}
			public void execute(AdditionalInformationMaker mgr){
				try{
					EdbPrint ecuss=EdbPrint.getInstance(ErdCommon.erdMgr.getEDB(),"SPREADSHEET",EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(),new EdbDocUSS()));
									ecuss.printStart("担当授業リスト");
									ecuss.print(new ErdTable.T_Lecture(ErdTable.Type.P,null).createDescriptionTable("説明(授業担当)"));
					// Covers erd_recent_years years ending at the present fiscal year; e.g. 3
					// recent years and present year Y give Y-2, Y-1, Y.
					for(int year=ErdCommon.erd_presentFiscalYear-ErdCommon.erd_recent_years+1;year<=ErdCommon.erd_presentFiscalYear;year++){
						// One sorted set per year gathers the lectures of all persons and feeds
						// the five course tables below.
						TreeSet <ErdPerson.ListingLecture> list=new TreeSet <ErdPerson.ListingLecture>();
						for(ErdPerson p:getDataSetPersonList()){
							p.collectLecture(list,year);
						}
						ecuss.print(createLectureTable("共通教育〔"+year+"〕",new HashSet <String> (Arrays.asList(new String[]{"共通教育"})),list));
						ecuss.print(createLectureTable("学部〔"+year+"〕",new HashSet <String> (Arrays.asList(new String[]{"学部"})),list));
						ecuss.print(createLectureTable("共通教育＋学部〔"+year+"〕",new HashSet <String> (Arrays.asList(new String[]{"共通教育","学部"})),list));
						ecuss.print(createLectureTable("大学院〔"+year+"〕",new HashSet <String> (Arrays.asList(new String[]{"大学院"})),list));
						// A null course set turns off the course filter, so this table lists every
						// course.
						ecuss.print(createLectureTable("全て〔"+year+"〕",null,list));
					}
					ecuss.printEnd();
					((EdbDocUSS)ecuss.getDoc().getEngine()).getUSS().saveSpreadSheets(new File(orgDir,name),65,ErdCommon.ussSaverMgr);
				}catch(IOException ex){
					// An IOException from printing or saving is only written to stderr, and
					// execute returns normally.
					System.err.println(ex);
				}
			}
			private EdbDoc.Content createLectureTable(String title,HashSet <String> s_courses,Set <ErdPerson.ListingLecture> list){
						EdbDoc.Container table=EdbDoc.createTable();
									table.add(EdbDoc.createTableTitle(title));
									table.add(new ErdTable.T_Lecture(ErdTable.Type.N,null).createHeader().enclosedBy(EdbDoc.CT.TableHead));
						EdbDoc.Container body=EdbDoc.createTableBody();
						ErdTable.T_Lecture et=new ErdTable.T_Lecture(ErdTable.Type.N,null);
						for(ErdPerson.ListingLecture ll:list){
							if(s_courses!=null&&!s_courses.contains(ll.getCourse())) continue;
							// Lectures with no credits or no takers are dropped and add nothing to
							// the total.
							if(ll.getCredits()<=0.0) continue;
							if(ll.getTakers()<=0.0) continue;
							EdbDoc.Container row=EdbDoc.createTableRow();
							// The row is added even if accumulate or createCells throws; the
							// exception still propagates.
							try{
								// accumulate and createCells each get their own fresh RD_Lecture.
								et.accumulate(ll.getTableRD(new ErdTable.RD_Lecture()));
								row.add(et.createCells(ll.getTableRD(new ErdTable.RD_Lecture())));
							}finally{
								body.add(row);
							}
						}
						body.add(et.createCells("合計").enclosedBy(EdbDoc.CT.TableRow));
									table.add(body);
						return table;
			}
	}
	//授業担当リスト(教員別)
	class OrganizationLectureList2Maker  {
			File orgDir;
			String name;
			OrganizationLectureList2Maker(File dir,String n){
					orgDir=dir;
					name=n;
			}
			public void execute(AdditionalInformationMaker mgr){
				try{
					EdbPrint ecuss=EdbPrint.getInstance(ErdCommon.erdMgr.getEDB(),"SPREADSHEET",EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(),new EdbDocUSS()));
									ecuss.printStart("担当授業リスト");
									ecuss.print(new ErdTable.T_Lecture_TELVABEX(ErdTable.Type.P,ErdPerson.getTCColumns()).createDescriptionTable("説明(授業担当)"));
					for(int year=ErdCommon.erd_presentFiscalYear-ErdCommon.erd_recent_years+1;year<=ErdCommon.erd_presentFiscalYear;year++){
						EdbDoc.Container table=EdbDoc.createTable();
										table.add(EdbDoc.createTableTitle(""+year));
										table.add(new ErdTable.T_Lecture_TELVABEX(ErdTable.Type.P,ErdPerson.getTCColumns()).createHeader().enclosedBy(EdbDoc.CT.TableHead));
						EdbDoc.Container body=EdbDoc.createTableBody();
						ErdTable.T_Lecture_TELVABEX et=new ErdTable.T_Lecture_TELVABEX(ErdTable.Type.P,ErdPerson.getTCColumns());
						for(ErdPerson p:getDataSetPersonList()){
							// The set is built per person here, so rows come out grouped by person
							// and no total row is added.
							TreeSet <ErdPerson.ListingLecture> list=new TreeSet <ErdPerson.ListingLecture>();
							p.collectLecture(list,year);
							for(ErdPerson.ListingLecture ll:list){
								if(ll.getCredits()<=0.0) continue;
								if(ll.getTakers()<=0.0) continue;
								body.add(et.createCells(p,ll.getTableRD(new ErdTable.RD_Lecture_TELVABEX())).enclosedBy(EdbDoc.CT.TableRow));
							}
						}
										table.add(body);
						ecuss.print(table);
					}
					ecuss.printEnd();
					((EdbDocUSS)ecuss.getDoc().getEngine()).getUSS().saveSpreadSheets(new File(orgDir,name),65,ErdCommon.ussSaverMgr);
				}catch(IOException ex){
					System.err.println(ex);
				}
			}
	}
	//担当講義・科目リスト
	class OrganizationLectureList3Maker  {
			File orgDir;
			String name;
			OrganizationLectureList3Maker(File dir,String n){
					orgDir=dir;
					name=n;
			}
			public void execute(AdditionalInformationMaker mgr){
				try{
					EdbPrint ecuss=EdbPrint.getInstance(ErdCommon.erdMgr.getEDB(),"SPREADSHEET",EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(),new EdbDocUSS()));
									ecuss.printStart("担当授業リスト");
									ecuss.print(new ErdTable.T_Lecture_TELVABEX(ErdTable.Type.P,ErdPerson.getTCColumns()).createDescriptionTable("説明(授業担当)"));
					for(int year=ErdCommon.erd_presentFiscalYear-ErdCommon.erd_recent_years+1;year<=ErdCommon.erd_presentFiscalYear;year++){
						EdbDoc.Container table=EdbDoc.createTable();
										table.add(EdbDoc.createTableTitle(""+year));
										table.add(new ErdTable.T_Lecture_TELVABEX(ErdTable.Type.P,ErdPerson.getTCColumns()).createHeader().enclosedBy(EdbDoc.CT.TableHead));
						EdbDoc.Container body=EdbDoc.createTableBody();
						ErdTable.T_Lecture_TELVABEX et=new ErdTable.T_Lecture_TELVABEX(ErdTable.Type.P,ErdPerson.getTCColumns());
						for(ErdPerson p:getDataSetPersonList()){
							TreeSet <ErdPerson.ListingLecture> list=new TreeSet <ErdPerson.ListingLecture>();
							// Subjects come from collectSubject and, unlike the other lists, are
							// not filtered by credits or takers.
							p.collectSubject(list,year);
							for(ErdPerson.ListingLecture ll:list){
								body.add(et.createCells(p,ll.getTableRD(new ErdTable.RD_Lecture_TELVABEX())).enclosedBy(EdbDoc.CT.TableRow));
							}
						}
										table.add(body);
						ecuss.print(table);
					}
					ecuss.printEnd();
					((EdbDocUSS)ecuss.getDoc().getEngine()).getUSS().saveSpreadSheets(new File(orgDir,name),65,ErdCommon.ussSaverMgr);
				}catch(IOException ex){
					System.err.println(ex);
				}
			}
	}

}
