/*
 * Loads spreadsheets that list which staff are core faculty, research supervisors or assistant
 * research supervisors of each curriculum, and answers per-person lookups from them. load reads
 * the curriculum master into m_name2curriculum first, then every other workbook in the directory,
 * whose rows name a curriculum by faculty and department joined with a space and are matched
 * against that master. Results per personnel id accumulate in m_pid2coreFaculty;
 * getParticipantCurriculums later reads them, records the department EIDs each person serves in
 * the two reverse maps, and marks records as referred so printUnreferredRecord can list the rest.
 * All state is static and never cleared, so repeated loads add to it.
 */
package jp.ac.ixteria.edb.erd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.PA;
import jp.ac.ixteria.db.logistics.pa.PersonnelBook;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.media.UWorkbook;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EdbEID;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CoreFaculties {

	/**
	 * Master workbook name; its leading full-width ＠ also makes load skip it when scanning the
	 * directory for member lists.
	 */
	static final String CurriculumMasterFile="＠教育課程.xlsx";

	static final String cn_Faculty="学部研究科";
	static final String cn_Department="学科専攻";
	static final String cn_Name_ja="表示名（日）";
	static final String cn_Name_en="表示名（英）";
	static final String cn_EID="EID";
	
	/**
	 * Master rows keyed by "faculty department" with a single space; loadFile looks curricula up
	 * with keys built the same way. Filled by loadCurriculumMaster and never cleared.
	 */
	static Map<String,CurriculumInfo> m_name2curriculum=new HashMap<>();

	/**
	 * One master row. Ordered by position in the master, then department EID, then name, which
	 * fixes the iteration order of the TreeSets of ParticipantCurriculum.
	 */
	static class CurriculumInfo implements Comparable<CurriculumInfo> {
		String name;
		int order;
		UDict dict;
		
		EdbEID eid_dept;
		MLText mlt_name;
		
		CurriculumInfo(String n,int o,UDict d){
			eid_dept=EdbEID.NULL;
			mlt_name=new MLText();
			
			name=n;
			order=o;
			dict=d;

			// The EID column is used only when it holds an integer; otherwise eid_dept stays
			// EdbEID.NULL, so rows without an EID all share the NULL key in the reverse maps.
			String v=dict.getText(new UPath(cn_EID), "");
			if(TextUtility.textIsValid(v)&&TextUtility.textIsInteger(v)) {
				eid_dept=new EdbEID(TextUtility.textToInteger(v));
			}
			
			// Each display name falls back to the key when the master has no value for it.
			mlt_name=new MLText(dict.getText(cn_Name_ja, name),dict.getText(cn_Name_en, name));
		}

		@Override
		public int compareTo(CurriculumInfo ci) {
			int v;
			v=order-ci.order;
			if(v!=0)return v;
			v=eid_dept.compareTo(ci.eid_dept);
			if(v!=0)return v;
			return name.compareTo(ci.name);
		}
	}
	
	public static void loadCurriculumMaster(File master) {
		try {
			System.err.println("Loading master "+master);
			USS uss=UWorkbook.loadAsUSS(master,0,0,null,0);
			if(uss==null)return;
			// order counts accepted rows across all sheets, so it is a global position in the
			// master; a repeated key replaces the earlier entry and takes the new, higher order.
			int order=0;
			for(USS.USheet sheet:uss) {
				for(USS.URow row:sheet) {
					if(row.isEmpty())continue;
					UDict dict=new UDict();
					// Copies only the five known columns, so later code reads master values by
					// column name.
					for(String cn:new String[] {cn_Faculty,cn_Department,cn_Name_ja,cn_Name_en,cn_EID}) {
						dict.putObject(new UPath(cn), row.getValue(sheet, cn));
					}
					String fac=dict.getText(cn_Faculty,"");
					String dept=dict.getText(cn_Department,"");
					if(TextUtility.textIsValid(fac)&&TextUtility.textIsValid(dept)) {
						CurriculumInfo ci=new CurriculumInfo(fac+" "+dept,order++,dict);
						m_name2curriculum.put(ci.name,ci);
					}
				}
			}
		} catch (IOException ex) {
			System.err.println(ex);
		}
	}
	
	public static void load(File dir) {
		// The master must be loaded before the member files, because loadFile resolves each
		// curriculum name against m_name2curriculum.
		loadCurriculumMaster(new File(dir,CurriculumMasterFile));
		
		try {
			System.err.print("Loading core faculties in "+dir+" ");
			String[] list=dir.list();
			// list is null when dir is not a readable directory; returning here also skips the
			// duplicate report and the summary count.
			if(list==null)return;
			for(String name:list) {
				// Skips hidden files and any file starting with the full-width ＠, which includes
				// the master itself.
				if(name.startsWith(".")||name.startsWith("＠"))continue;
				if(name.endsWith(".xlsx")) {
					File file=new File(dir,name);
					loadFile(file);
				}
			}
		} catch (IOException ex) {
			System.err.println(ex);
		}
		
		// Reports each person listed as core faculty in more than one row, printing all three
		// kinds of labels for context.
		for(PersonCoreFaculty cf:m_pid2coreFaculty.values()) {
			if(cf.l_coreFaculty.size()>1) {
				System.err.print(cf.pid+" : ");
				System.err.print("2以上の教育課程の基幹教員 :");
				for(MLText p:cf.l_coreFaculty) {
					System.err.print(" "+p);
				}
				for(MLText p:cf.l_researchSupervisor) {
					System.err.print(" "+p);
				}
				for(MLText p:cf.l_researchAssistantSupervisor) {
					System.err.print(" " + p);
				}
				System.err.println();
			}
		}
		
		System.err.println(" "+m_pid2coreFaculty.size()+" are loaded.");
	}
	
	enum TYPE {
		CoreFaculty,
		ResearchSupervisor,
		ResearchAssistantSupervisor
	}
	
	/**
	 * One role of one person in one curriculum. compareTo ignores type, so in a TreeSet a second
	 * role for the same pid and curriculum counts as a duplicate and is not added; e.g. supervisor
	 * and assistant supervisor entries for the same graduate course keep only whichever came
	 * first.
	 */
	static class ParticipantCurriculum implements Comparable<ParticipantCurriculum> {
		String pid;
		TYPE type;
		MLText mlt_type;
		CurriculumInfo curriculumInfo;
		
		ParticipantCurriculum(String p,TYPE t,CurriculumInfo ci){
			mlt_type=new MLText();
			
			pid=p;
			type=t;
			curriculumInfo=ci;
			
			switch(type) {
			case CoreFaculty:
				mlt_type=ErdCommon.mlt_CoreFaculty;
				break;
			case ResearchSupervisor:
				mlt_type=ErdCommon.mlt_ResearchSupervisor;
				break;
			case ResearchAssistantSupervisor:
				mlt_type=ErdCommon.mlt_ResearchAssistantSupervisor;
				break;
			default:
				break;
			}
		}
		
		/**
		 * Joins the type label, " : " and the curriculum display name into one MLText.
		 */
		MLText getMLName() {
			return new MLText(mlt_type,new MLText(" : "),curriculumInfo.mlt_name);
		}
		
		EdbEID getCourseEID() {
			return curriculumInfo.eid_dept;
		}

		@Override
		public int compareTo(ParticipantCurriculum ci) {
			int v=curriculumInfo.compareTo(ci.curriculumInfo);
			if(v!=0)return v;
			return pid.compareTo(ci.pid);
		}
	}
	
	/**
	 * Header names looked for in the member workbooks.
	 */
	static final String cn_candidate_PersonID="個人番号";
	static final String cn_candidate_Faculty="学部";
	static final String cn_candidate_Course="教育課程（学部）";
	static final String cn_candidate_BasicFaculties="基幹教員の種別";
	static final String cn_candidate_Graduate="研究科";
	
	/**
	 * Personnel ids already seen by checkPresent, so each id is looked up at most once per run.
	 */
	static Set<String> s_present_checked=new HashSet<>();
	/**
	 * Appointment categories that checkPresent accepts without a warning.
	 */
	static Set<String> s_present_appdis=new HashSet<>(
			Arrays.asList(
					"一般在職者",
					"在職者",
					"任期付教員(1号)",
					"その他の任期付職員(4号)",
					"育児短時間勤務者",
					"育休代替職員(3号)",
					"代替採用者",
					"代替採用者(社保)",
					"俸給半減者",
					"在籍出向者",
					"再雇用(月給)"
					));
	/**
	 * Only logs: opens the personnel record for pid and warns when it cannot be opened, has no
	 * 任免区分 value, or that value is not in s_present_appdis. The id is marked before the lookup, so
	 * a failing id is reported once and not retried.
	 */
	static void checkPresent(String pid,EdbEID person_eid) {
		if(s_present_checked.contains(pid))return;
		
		s_present_checked.add(pid);
		PersonnelBook book=(PersonnelBook)new PA.PersonnelCode(pid).createBookId().resolveAndCreateUTLFHandler(null);
		if(book==null) {
			System.err.println("CoreFaculties.checkPresent: cannot create PersonnelBook("+person_eid+", "+pid+")");
			return;
		}
		UDict dict=book.getDict();
		if(dict==null) {
			System.err.println("CoreFaculties.checkPresent: cannot get PersonnelBook.Dict("+person_eid+", "+pid+")");
			return;
		}
		String appdis=dict.getText(new UPath("任免区分"),"");
		if(!TextUtility.textIsValid(appdis)) {
			System.err.println("CoreFaculties.checkPresent: AppDis is not defined("+person_eid+", "+pid+")");
			return;
		}
		if(!s_present_appdis.contains(appdis)) {
			System.err.println("CoreFaculties.checkPresent: Unknown AppDis ("+person_eid+", "+pid+") : "+appdis);
		}
	}
	
	/**
	 * Everything loaded for one personnel id: display labels per role in the order rows were read,
	 * duplicates included, plus the curriculum entries that matched the master. referred is set by
	 * getParticipantCurriculums.
	 */
	static class PersonCoreFaculty {
		String pid;
		Set<ParticipantCurriculum> s_curriculums;
		List<MLText> l_coreFaculty;
		List<MLText> l_researchSupervisor;
		List<MLText> l_researchAssistantSupervisor;
		boolean referred;
		
		PersonCoreFaculty(String p){
			s_curriculums=new TreeSet<>();
			l_coreFaculty=new ArrayList<>();
			l_researchSupervisor=new ArrayList<>();
			l_researchAssistantSupervisor=new ArrayList<>();
			referred=false;
			
			pid=p;
		}
		
		void print(PrintStream err) {
			err.print(pid+" : ");
			for(MLText p:l_coreFaculty) {
				err.print(" "+p);
			}
			for(MLText p:l_researchSupervisor) {
				err.print(" "+p);
			}
			for(MLText p:l_researchAssistantSupervisor) {
				err.print(" " + p);
			}
			err.println();
		}
	}
	
	static Map<String,PersonCoreFaculty> m_pid2coreFaculty=new HashMap<>();
	
	/**
	 * Department EID to the person EIDs found as core faculty there; filled only as
	 * getParticipantCurriculums runs, not at load time.
	 */
	static Map<EdbEID,Set<EdbEID>> m_eid2coreFaculties=new HashMap<>();
	/**
	 * Same, for research supervisors and assistant supervisors together.
	 */
	static Map<EdbEID,Set<EdbEID>> m_eid2researchSupervisors=new HashMap<>();
	
	/**
	 * Collects the roles of one person known under several personnel ids. Core-faculty entries are
	 * gathered in a first pass so the size check below counts only them; supervisor entries are
	 * added in a second pass. Each role also records person_eid under its department EID in the
	 * matching reverse map.
	 */
	static Set<ParticipantCurriculum> getParticipantCurriculums(Set<String> s_pids,EdbEID person_eid){
		Set<ParticipantCurriculum> set=new TreeSet<>();
		for(String pid:s_pids) {
			PersonCoreFaculty cf=m_pid2coreFaculty.get(pid);
			if(cf!=null) {
				for(ParticipantCurriculum pc:cf.s_curriculums) {
					if(pc.type==TYPE.CoreFaculty) {
						// Personnel status is checked only for ids holding a core-faculty role.
						checkPresent(pid,person_eid);
						
						set.add(pc);
						Set<EdbEID> s_teachers=m_eid2coreFaculties.get(pc.curriculumInfo.eid_dept);
						if(s_teachers==null) {
							m_eid2coreFaculties.put(pc.curriculumInfo.eid_dept, s_teachers=new HashSet<>());
						}
						s_teachers.add(person_eid);
					}
				}
				// Marks the record even if it holds no core role, so printUnreferredRecord skips
				// it.
				cf.referred=true;
			}
		}

		// set holds only core-faculty entries here, so this warns when the person is core faculty
		// in two or more distinct curricula across all their ids.
		if(set.size()>1) {
			System.err.print("2以上の教育課程の基幹教員 :");
			for(String pid:s_pids) {
				System.err.print(" "+pid);
			}
			System.err.println();
		}
		
		for(String pid:s_pids) {
			PersonCoreFaculty cf=m_pid2coreFaculty.get(pid);
			if(cf!=null) {
				for(ParticipantCurriculum pc:cf.s_curriculums) {
					if(pc.type==TYPE.ResearchSupervisor || pc.type==TYPE.ResearchAssistantSupervisor) {
						set.add(pc);
						Set<EdbEID> s_teachers=m_eid2researchSupervisors.get(pc.curriculumInfo.eid_dept);
						if(s_teachers==null) {
							m_eid2researchSupervisors.put(pc.curriculumInfo.eid_dept, s_teachers=new HashSet<>());
						}
						s_teachers.add(person_eid);
					}
				}
				cf.referred=true;
			}
		}
		
		return set;
	}
	
	/**
	 * Lists loaded records whose pid was never passed to getParticipantCurriculums, so it reports
	 * fully only after all lookups are done.
	 */
	public static void printUnreferredRecord(PrintStream err) {
		for(PersonCoreFaculty cf:m_pid2coreFaculty.values()) {
			if(cf.referred)continue;
			err.print("CoreFaculties.UNREFERRED: ");
			cf.print(err);
		}
	}
	
	/**
	 * Reads only the first sheet; the first row is the header and each later row is one person. A
	 * curriculum missing from the master still yields a display label but no
	 * ParticipantCurriculum, so it never reaches the reverse maps.
	 */
	private static void loadFile(File xlsx)
			throws IOException {
		try(FileInputStream in = new FileInputStream(xlsx);){
			XSSFWorkbook workbook=new XSSFWorkbook(in);
			if(workbook==null)return;
			
			int sheets=workbook.getNumberOfSheets();
			if(sheets<=0)return;
			
			Row header=null;
			Sheet sheet=workbook.getSheetAt(0);
			if(sheet==null)return;
			
			sheet.getSheetName();
			System.err.print(".");
			
			int cidx_pid=-1;
			int cidx_faculty=-1;
			int cidx_department=-1;
			int cidx_corefaculty=-1;
			int cidx_graduate=-1;
			
			Row row;
			boolean first=true;
			for (Iterator<Row> rows = sheet.iterator(); rows.hasNext();) {
				row=rows.next();
				
				if(first){
					header=row;
					int cells=header.getLastCellNum();
					for(int cidx=0;cidx<cells;cidx++){
						String cn=getCellValueAsString(header.getCell(cidx));
						// Header text is normalized with textToOneWord before matching, so columns
						// are found by name in any position.
						switch(TextUtility.textToOneWord(cn)){
						case cn_candidate_PersonID:
							cidx_pid=cidx;
							break;
						case cn_candidate_Faculty:
							cidx_faculty=cidx;
							break;
						case cn_candidate_Course:
							cidx_department=cidx;
							break;
						case cn_candidate_BasicFaculties:
							cidx_corefaculty=cidx;
							break;
						case cn_candidate_Graduate:
							cidx_graduate=cidx;
							break;
						default:
							break;
						}
					}
					first=false;
					// A file needs the person id column plus either all three core-faculty columns
					// or the graduate column; e.g. id, faculty and graduate without the type
					// column passes, but core data is then ignored. Otherwise the whole file is
					// skipped.
					if(cidx_pid<0||((cidx_corefaculty<0||cidx_faculty<0||cidx_department<0)&&(cidx_graduate<0))) {
						System.err.println("Illegal Header");
						return;
					}
					continue;
				}
				
				String pid=getCellValueAsString(row.getCell(cidx_pid));
				if(!TextUtility.textIsValid(pid))continue;
				
				if(cidx_corefaculty>=0&&cidx_faculty>=0&&cidx_department>=0) {
					String iscf=TextUtility.textToOneWord(getCellValueAsString(row.getCell(cidx_corefaculty)));
					if(TextUtility.textIsValid(iscf)) {
						// Any of A–D in either case or width marks a core-faculty row; as a
						// substring test a run such as "AB" matches too, while an empty value is
						// excluded by the check above.
						if(("ABCDabcdＡＢＣＤａｂｃｄ").indexOf(iscf)>=0) {
							PersonCoreFaculty cf=m_pid2coreFaculty.get(pid);
							if(cf==null){
								m_pid2coreFaculty.put(pid, cf=new PersonCoreFaculty(pid));
							}
							
							// The key joins the faculty and course cells with one space and must
							// equal a master key exactly.
							String name=getCellValueAsString(row.getCell(cidx_faculty))+" "+getCellValueAsString(row.getCell(cidx_department));
							String curr_ja=name;
							String curr_en=name;
							CurriculumInfo ci=m_name2curriculum.get(name);
							if(ci!=null) {
								curr_ja=ci.dict.getText(cn_Name_ja, curr_ja);
								curr_en=ci.dict.getText(cn_Name_en, curr_ja);
							}else {
								System.err.println("Curriculum not found: "+name);
							}
							
							cf.l_coreFaculty.add(new MLText(
									ErdCommon.mlt_CoreFaculty.get(MLText.JA)+" : "+curr_ja,
									ErdCommon.mlt_CoreFaculty.get(MLText.EN)+" : "+curr_en));
							if(ci!=null)cf.s_curriculums.add(new ParticipantCurriculum(pid,TYPE.CoreFaculty,ci));
						}else {
							// "0" and "-" mean not core faculty and are skipped without a message.
							if(iscf.equals("0")||iscf.equals("-")) {
							}else {
								System.err.println("Unknown Core Faculty : "+iscf);
							}
						}
					}
				}
				
				if(cidx_graduate>=0) {
					String gsname=getCellValueAsString(row.getCell(cidx_graduate));
					// Only rows whose graduate cell contains 研究科 are read as graduate roles.
					if(TextUtility.textIsValid(gsname)&&gsname.indexOf("研究科")>=0) {
						int cells=row.getLastCellNum();
						// columns after the graduate school come in (department, type) pairs
						for(int c=cidx_graduate+1;c+1<cells;c+=2) {
							// Example: graduate in column 3 and a row whose last cell number is 8
							// give pairs (4,5) and (6,7); a pair is used only when both its header
							// cells are non-empty.
							if(
									TextUtility.textIsValid(getCellValueAsString(header.getCell(c)))&&
									TextUtility.textIsValid(getCellValueAsString(header.getCell(c+1)))
									){
								String dept=getCellValueAsString(row.getCell(c));
								String type=getCellValueAsString(row.getCell(c+1));
								// "0" in either cell marks an unused pair.
								if(
										TextUtility.textIsValid(dept)&&TextUtility.textIsValid(type)&&
										(!dept.equals("0"))&&(!type.equals("0"))
										) {

									MLText mlt=null;
									
									String name=gsname+" "+dept;
									String curr_ja=name;
									String curr_en=name;
									CurriculumInfo ci=m_name2curriculum.get(name);
									if(ci!=null) {
										curr_ja=ci.dict.getText(cn_Name_ja, curr_ja);
										curr_en=ci.dict.getText(cn_Name_en, curr_ja);
									}else {
										System.err.println("Curriculum not found: "+name);
									}

									// The type cell must match one of the two role names exactly,
									// without normalization; anything else is logged and skipped.
									switch(type){
									case "研究指導教員":
										mlt=new MLText(
												ErdCommon.mlt_ResearchSupervisor.get(MLText.JA)+" : "+curr_ja,
												ErdCommon.mlt_ResearchSupervisor.get(MLText.EN)+" : "+curr_en);
										if(mlt!=null) {
											PersonCoreFaculty cf=m_pid2coreFaculty.get(pid);
											if(cf==null){
												m_pid2coreFaculty.put(pid, cf=new PersonCoreFaculty(pid));
											}
											cf.l_researchSupervisor.add(mlt);
											if(ci!=null)cf.s_curriculums.add(new ParticipantCurriculum(pid,TYPE.ResearchSupervisor,ci));
										}
										break;
									case "研究指導補助教員":
										mlt=new MLText(
												ErdCommon.mlt_ResearchAssistantSupervisor.get(MLText.JA)+" : "+curr_ja,
												ErdCommon.mlt_ResearchAssistantSupervisor.get(MLText.EN)+" : "+curr_en);
										if(mlt!=null) {
											PersonCoreFaculty cf=m_pid2coreFaculty.get(pid);
											if(cf==null){
												m_pid2coreFaculty.put(pid, cf=new PersonCoreFaculty(pid));
											}
											cf.l_researchAssistantSupervisor.add(mlt);
											if(ci!=null)cf.s_curriculums.add(new ParticipantCurriculum(pid,TYPE.ResearchAssistantSupervisor,ci));
										}
										break;
									default:
										System.err.println("Unknown Type : "+type);
										break;
									}

								}
							}
						}
					}
				}


			}
		}catch (IOException ex) {
			System.err.println(ex);
		}
	}

	/**
	 * Strings are flattened to one line and numbers are formatted with textFromReal3g; a missing
	 * cell and every other cell type, formula cells included, become the empty string.
	 */
	private static String getCellValueAsString(Cell cell){
		if(cell==null)return "";
		switch(cell.getCellType()){
		case STRING:
			return TextUtility.textToOneLine(cell.getStringCellValue());
		case NUMERIC:
			return TextUtility.textFromReal3g(0, cell.getNumericCellValue());
		default:
			return "";
		}
	}
}
