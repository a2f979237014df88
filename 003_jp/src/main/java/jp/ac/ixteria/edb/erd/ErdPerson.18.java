package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.pa.PersonnelBook;
import jp.ac.ixteria.db.logistics.sa.StaffBook;
import jp.ac.ixteria.db.logistics.sa.Subject;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.tuple.EdbPerson;

public class ErdPerson
	implements	ImageObserver, 
				ErdTable.DataProvider
{
    EdbPerson person ;							// person
	Set<UTLFId>	s_erad_rid = new TreeSet<UTLFId>() ;// ERAD RID
	
	private	List<UDict>		dict_pa = new ArrayList<UDict>() ;
	/**
	 * One lecture listing built from a UDict; a lecture can be listed twice (first and second),
	 * and the second listing swaps the term and reads the other timetable list.
	 */
	static class ListingLecture implements Comparable
		{
		private	UDict	dict ;
		String faculty ;					// ユニットの所属学部
		String department;					// ユニットの所属学科
		String division;					// ユニットの所属課程
		String course ;
		int course_code ;
		String term ;
		int term_code ;
		String period ;
		String name ;
		int takers ;
		int takers_r;
		int takers_nr;
		List<UDict> timetables ;
		int listingYear;
		boolean first ;

		ListingLecture(UDict d, int year, boolean fi)
			{
			dict = d ;
			listingYear = year;
			first = fi ;
			
			course = "" ;
			faculty = dict.getText(new UPath("FACULTY"), null) ;
			if (faculty != null) {
				ErdCommon.ErdLectureFacultyToName lf2n = ErdCommon.ht_erd_lecture_faculty_to_name.get(faculty) ;
				if (lf2n != null) course = lf2n.getName(true) ;
			}
			department = dict.getText(new UPath("DEPARTMENT"), "") ;
			division = dict.getText(new UPath("DIVISION"), "") ;
			// Default 4 for any other or empty course; the three names below map to 1–3, and
			// compareTo sorts on this code right after the term.
			course_code = 4 ;
			if ("共通教育".equals(course) || "教養教育院".equals(course)) {
				course_code = 1 ;
				}
			if ("学部".equals(course)) {
				course_code = 2 ;
				}
			if ("大学院".equals(course)) {
				course_code = 3 ;
				}
			// the second listing swaps the first and second semester
			if (first) {
				term = dict.getText("開講学期", "") ;				
			} else {
				term = dict.getText("開講学期", "") ;
				if ("前期".equals(term)) term = "後期" ;
				else if ("後期".equals(term)) term = "前期" ;
			}
			// Set after the swap, so a second listing sorts under its swapped term; any term but
			// the two named ones gets 3.
			term_code = 3 ;
			if ("前期".equals(term)) term_code = 1 ;
			if ("後期".equals(term)) term_code = 2 ;	
			period = dict.getText("期間", "") ;

			if (first) {
				timetables = dict.getObjectList(UDict.class, "開講A") ;
			} else {
				timetables = dict.getObjectList(UDict.class, "開講B") ;
			}
				

			name = dict.getText("科目名称", "") ;
			// Falls back to the subject's NAME when 科目名称 is missing or invalid.
			if (!TextUtility.textIsValid(name))
				name = dict.getText(new UPath("Subject","NAME"), "") ;

			// Each count is -1 when the timetable code is invalid; the second and third counts
			// read only the regular and non-regular sub-lists.
			takers = getNumberOfTimetableTakers(dict.getText("時間割コード", ""),    listingYear, null);
			takers_r = getNumberOfTimetableTakers(dict.getText("時間割コード", ""), listingYear, "正規学生");
			takers_nr= getNumberOfTimetableTakers(dict.getText("時間割コード", ""), listingYear, "非正規学生");
			}

		public	boolean	isThroughYear() {
			return (period.startsWith("通年") || period.equals("変則通年")) ;
			}

		public	String getCourse() {
			return course ;
			}
		public	String getTimetable() {
			return dict.getText("時間割コード", "") ;
			}
		public	double getCredits() {
			try {
				double credits = dict.getReal(new UPath("Subject", "単位数"), 0) ;
				// Through-year lectures count half, e.g. 2 credits give 1.0 per listing.
				if (isThroughYear()) credits /= 2.0 ;
				return credits ;
				} catch (UTLFException e) {
				return 0 ;
				}
			}
		public	double getTakers() {
			return takers ;
			}
		public	double getTeachers() {
			int n = 0 ;
			for (UDict d : dict.getObjectList(UDict.class, "担当教員")) {
				n ++ ;
				}
			// Never below 1, so it can be used as a divisor; numberOfTeachers gives the raw count,
			// which may be 0.
			return n > 0 ? n : 1 ;
			}
		public	UTLFId getSubject() {
			// Returns the first Subject reference that converts; failing ones are printed and
			// skipped, and null means none converted.
			for (UReference ur : dict.getObjectList(UReference.class, "Subject")) {
				try {
					return ur.toUTLFId() ;
					} catch (UTLFException ex) {
					System.err.println(ex) ;
					}
				}
			return null ;
			}
		public	List<UTLFId>	getTeacherIDs() {
			ArrayList<UTLFId> l_ids = new ArrayList<UTLFId>() ;
			for (UReference ur : dict.getObjectList(UReference.class, "担当教員")) {
				try {
					l_ids.add(ur.toUTLFId()) ;	
					}
				catch (UTLFException ex) {
					System.err.println(ex) ;
					}
				}
			return l_ids ;
			}
		/**
		 * Order: term, course code, class, timetable, name, takers (larger first), Lecture, then
		 * first before second listing. Only listings equal in all of these compare as 0, and
		 * sa_lecture_dicts keeps just one of them.
		 */
		public final int compareTo(ListingLecture l) {
			int v = term_code - l.term_code ;
			if (v != 0) return v ;
			v = course_code - l.course_code ;
			if (v != 0) return v ;
			String s1 = dict.getText("クラス", "") ;
			String s2 = l.dict.getText("クラス", "") ;
			v = s1.compareTo(s2) ;
			if (v != 0) return v ;
			s1 = getTimetable() ;
			s2 = l.getTimetable() ;
			v = s1.compareTo(s2) ;
			if (v != 0) return v ;
			v = name.compareTo(l.name) ;
			if (v != 0) return v ;
			v = l.takers - takers ;
			if (v != 0) return v ;
			s1 = dict.getText("Lecture", "") ;
			s2 = l.dict.getText("Lecture", "") ;
			v = s1.compareTo(s2) ;
			if (v != 0) return v ;
			if (first && !l.first) return -1 ;
			if (!first && l.first) return  1 ;
			return 0 ;
			}
		@Override
		public	final int compareTo(Object o) {
			if (this == o) return 0 ;
			if (o instanceof ListingLecture)
				return compareTo((ListingLecture) o) ;
			return -1 ;
			}
		public	int numberOfTeachers() {
			int n = 0 ;
			for (UDict d : dict.getObjectList(UDict.class, "担当教員")) {
				n ++ ;
				}
			return n ;
			}
		/**
		 * Cells in this order: term, course, timetable, name, period, teachers, class, schedule,
		 * takers, credits, credits×takers, and both per teacher. E.g. 2 credits, 30 takers, 3
		 * teachers give 60, 0.667 and 20.
		 */
		EdbDoc.Container createCells()
            throws UTLFException {
        	EdbDoc.Container container = new EdbDoc.Container() ;
			String delim ="" ;
			container.add(EdbDoc.createCell(term)) ;
			container.add(EdbDoc.createCell(course)) ;
			container.add(EdbDoc.createCell(getTimetable())) ;
			container.add(EdbDoc.createCell(name)) ;
			container.add(EdbDoc.createCell(dict.getText("期間", ""))) ;
			EdbDoc.Container cell = EdbDoc.createCell() ;
			delim = "" ;
			// Null teacher entries are skipped; names are joined by newlines.
			for (UDict po : dict.getObjectList(UDict.class, "担当教員")) {
				if (po == null)
					continue ;
				cell.addText(delim + po.getText(StaffBook.Path_NameJa, "")) ;
				delim = "\n" ;
      			}
			container.add(cell) ;
			container.add(EdbDoc.createCell(dict.getText("クラス", ""))) ;
			cell = EdbDoc.createCell() ;
			delim = "" ;
			for (UDict d : timetables) {
				cell.addText(delim) ;
				delim = "\n" ;
				String wday = d.getText("曜日","") ;
				cell.addText(wday) ;
				// 集中 and 実習 slots get no time range; building and room are shown when either one
				// is valid.
				if (!"集中".equals(wday) && !"実習".equals(wday))
					cell.addText("［"+d.getText("開始","")+"〜"+d.getText("終了","")+"］") ;
				String bldg = d.getText("棟","") ;
				String room = d.getText("教室","") ;
				if (TextUtility.textIsValid(bldg) || TextUtility.textIsValid(room))
					cell.addText("（"+bldg+"-"+room+"）") ;
                }
			container.add(cell) ;
			container.add(EdbDoc.createCell(new EdbDoc.IntegerText(takers), EdbDoc.TextAlign.Right)) ;
			double credits = getCredits() ;
			container.add(EdbDoc.createCell(new EdbDoc.RealText(credits), EdbDoc.TextAlign.Right)) ;
			container.add(EdbDoc.createCell(new EdbDoc.RealText(credits * takers), EdbDoc.TextAlign.Right)) ;
			int nteachers = numberOfTeachers() ;
			if (nteachers > 0) {
				container.add(EdbDoc.createCell(new EdbDoc.RealText(credits / nteachers), EdbDoc.TextAlign.Right)) ;
				container.add(EdbDoc.createCell(new EdbDoc.RealText(credits * takers/ nteachers), EdbDoc.TextAlign.Right)) ;
			} else {
				container.add(EdbDoc.createCell()) ;
				container.add(EdbDoc.createCell()) ;
			}
			return container ;
			}
		/**
		 * The cast selects the RD_Lecture overload, which fills the shared fields; calling without
		 * it would recurse into this method.
		 */
		ErdTable.RD_Lecture_TELVABEX getTableRD(ErdTable.RD_Lecture_TELVABEX rd) {
			getTableRD((ErdTable.RD_Lecture)rd) ;
			return rd ;
			}
		ErdTable.RD_Lecture getTableRD(ErdTable.RD_Lecture rd) {
			rd.c_term = term ;
			if (TextUtility.textIsValid(faculty))
				rd.c_faculty = faculty ;
			if (TextUtility.textIsValid(department))
				rd.c_department = department ;
			if (TextUtility.textIsValid(division))
				rd.c_division = division ;
			rd.c_course = course ;
			UTLFId id = getSubject() ;
			if (id != null)
				rd.c_subject = Subject.idHandler.getLocalId(id,1) ;
			rd.c_timetable = getTimetable() ;
			rd.c_name = name ;
			rd.c_period = dict.getText("期間", "") ;
			String delim = "" ;
			StringBuilder sb = new StringBuilder() ;
			// n_teachers counts only non-null entries, while the divisors below use
			// numberOfTeachers, which counts every entry.
			rd.n_teachers = 0 ;
			for (UDict po : dict.getObjectList(UDict.class, "担当教員")) {
				if (po == null)
					continue ;
				sb.append(delim + po.getText(StaffBook.Path_NameJa, "")) ;
				rd.n_teachers++ ;
				delim = "\n" ;
      			}			
			rd.c_teachers = sb.toString() ;
			rd.c_class = dict.getText("クラス", "") ;
			delim = "" ;
			sb = new StringBuilder() ;
			for (UDict d : timetables) {
				sb.append(delim) ;
				delim = "\n" ;
				String wday = d.getText("曜日","") ;
				sb.append(wday) ;
				if (!"集中".equals(wday) && !"実習".equals(wday))
					sb.append("［"+d.getText("開始","")+"〜"+d.getText("終了","")+"］") ;
				String bldg = d.getText("棟","") ;
				String room = d.getText("教室","") ;
				if (TextUtility.textIsValid(bldg) || TextUtility.textIsValid(room))
					sb.append("（"+bldg+"-"+room+"）") ;
                }
			rd.c_tt_list = sb.toString() ;
			rd.t_takers = takers ;
			rd.t_takers_r = takers_r ;
			rd.t_takers_nr = takers_nr ;
			double credits = getCredits() ;
			rd.t_credits = credits ;
			rd.t_credittakers = credits * takers ;
			rd.t_credittakers_r = credits * takers_r ;
			rd.t_credittakers_nr = credits * takers_nr ;
			int nteachers = numberOfTeachers() ;
			// With no teachers the per-teacher values are 0 rather than a division by zero.
			if (nteachers > 0) {
				rd.t_creditsD        = credits / nteachers ;
				rd.t_credittakersD   = credits * takers / nteachers ;
				rd.t_credittakersD_r = credits * takers_r / nteachers ;
				rd.t_credittakersD_nr = credits * takers_nr / nteachers ;
			} else {
				rd.t_creditsD        = 0 ;
				rd.t_credittakersD   = 0 ;
				rd.t_credittakersD_r = 0 ;
				rd.t_credittakersD_nr = 0 ;
			}
			return rd ;
			}
		}

	/**
	 * Ordered by ListingLecture.compareTo, so listings comparing equal collapse into one.
	 */
	private	TreeSet<ListingLecture> sa_lecture_dicts = new TreeSet<ListingLecture>() ;
	/**
	 * Union of the Students of every subject's result file at <subject result path>/<year>/<local
	 * id>.utlf. A UTLFException skips that subject silently; an IOException is printed.
	 */
	private static Set<UReference>
	getStudentSetFromSubjectResult(int year, List<UReference> l_subject) {
		Set<UReference> set = new  HashSet<UReference>() ;
		for (UReference subject_id : l_subject) {
			try {
				String subject = Subject.idHandler.getLocalId(subject_id.toUTLFId(), 1) ;
				UTLF u = new UTLF(new File(ErdCommon.erdMgr.getSubjectResultPath(), year + "/" + subject + ".utlf")) ;
				if (u != null) {
					UDict dict = u.getContentDict() ;
					if (dict != null) {
						set.addAll(dict.getNodeObjectList(UReference.class, "Students")) ;
						}
					}
				} catch (UTLFException e) {				
				} catch (IOException ex) {
					System.err.println(ex) ;
				}
			}
		return set ;
		}
	/**
	 * Counts takers under "<year>" or "<year>/<regular>" in <taker path>/<timetable>.utlf; -1 for
	 * an invalid code. On an error the count stays at whatever was reached.
	 */
	private static int
	getNumberOfTimetableTakers(String timetable, int year, String regular) {
		if (!TextUtility.textIsValid(timetable)) return -1 ;
		int takers = 0;				
		try {
			UTLF u_takers = new UTLF(new File(ErdCommon.erdMgr.getTimetableTakerPath(), timetable + ".utlf")) ;
			if (u_takers != null) {
				UDict tdict = u_takers.getContentDict() ;
				UPath path = new UPath(""+ year);
				if (TextUtility.textIsValid(regular)) {
					path = new UPath(path, regular); 
					}
				if (tdict != null) {
					// When subject results are configured, only takers also listed in those
					// results are counted.
					if (ErdCommon.erdMgr.getSubjectResultPath() != null) {
						Set<UReference> students =
						getStudentSetFromSubjectResult(year, tdict.getNodeObjectList(UReference.class, new UPath(""+ year, "Subject"))) ;
						for (UReference ur : tdict.getNodeObjectList(UReference.class, path)) {
							if (students.contains(ur)) takers ++ ;
							}
						} else {
						takers += tdict.getNodeObjectList(UReference.class, path).size() ;
						}
					}
				}				
			} catch (UTLFException e) {				
			} catch (IOException ex) {
				System.err.println(ex) ;
			}
		return takers ;
		}

	/**
	 * Cells must follow the order of getTCColumns. A null pdict gives empty text cells.
	 */
	EdbDoc.Container createPersonCells(final UDict pdict, String link, String anc) {
    	EdbDoc.Container container = new EdbDoc.Container() ;
        if (ErdCommon.erd_TELVABEX) {
        	// Only the first RID is shown, the smallest in the TreeSet's order; an empty cell
        	// keeps the column when there is none.
        	if (s_erad_rid.isEmpty())
        		container.add(EdbDoc.createCell()) ;
        	else for (Iterator<UTLFId> iterator = s_erad_rid.iterator(); iterator.hasNext();) {
				UTLFId id = iterator.next();
        		container.add(EdbDoc.createCell(id.toString())) ;
				break;
        		}
        	}
        container.add(EdbDoc.createCell(pdict != null ? pdict.getText(new UPath("職員番号"), "") : "")) ;
        container.add(EdbDoc.createCell(pdict != null ? pdict.getText(new UPath("職名"), "") : "")) ;
        String name = pdict != null ? pdict.getText(PersonnelBook.Path_Name,"") : "" ;
         // 退職者判定
        EdbDoc.Content con = new EdbDoc.Text(isPresent() ? name : "（" + name + "）") ;
        if (link != null) {
        	// Relative link to the person page: ../../person/<eid>/<link>#<anc>.
        	con = con.linkTo("../../person/"+ person.eid() +"/" + link + "#" + anc) ;
        }
        container.add(EdbDoc.createCell(con)) ;

        container.add(EdbDoc.createCell(pdict != null ? pdict.getText(new UPath("所属"), "") : "")) ;
        container.add(EdbDoc.createCell(pdict != null ? pdict.getText(new UPath("係・講座"), "") : "")) ;
        return container ;
        }
	
    /**
     * Used when erd_TELVABEX is set; it matches the extra leading RID cell.
     */
    private static ErdTable.TColumns 
    erd_personColumns_TELVABEX = 
    new ErdTable.TColumns(
			new ErdTable.ColumnDescription("研究者番号", "研究者番号．", "EDB"),
			new ErdTable.ColumnDescription("個人番号", "職員番号．", "人事システム"),
			new ErdTable.ColumnDescription("職名", "職名．", "人事システム"),
			new ErdTable.ColumnDescription("氏名", "氏名（括弧は退職した人）．", "人事システム"),
			new ErdTable.ColumnDescription("所属", "所属．", "人事システム"),
			new ErdTable.ColumnDescription("係・講座", "係・講座．", "人事システム")
			) ;    	   	
    private static ErdTable.TColumns 
    erd_personColumns = 
    new ErdTable.TColumns(
			new ErdTable.ColumnDescription("個人番号", "職員番号．", "人事システム"),
			new ErdTable.ColumnDescription("職名", "職名．", "人事システム"),
			new ErdTable.ColumnDescription("氏名", "氏名（括弧は退職した人）．", "人事システム"),
			new ErdTable.ColumnDescription("所属", "所属．", "人事システム"),
			new ErdTable.ColumnDescription("係・講座", "係・講座．", "人事システム")
			) ;    	
    
    static ErdTable.TColumns getTCColumns() {
        if (ErdCommon.erd_TELVABEX) {
        	return erd_personColumns_TELVABEX ;        	
        }
        return erd_personColumns ;
        }

	@Override
	public EdbDoc.Container createTablePrefix(String link, String anc) {
		return createPersonCells(getPrimaryPersonnelDict(), link, anc) ;
		}
	static class PersonLectureInfo {
		double credits = 0 ;
		double creditsD = 0 ;
		double credittakers = 0 ;
		double credittakersD = 0 ;
	}
    /**
     * Returns null when dict_pa is empty; otherwise starts from the first entry.
     */
    UDict getPrimaryPersonnelDict() {
    	UDict pdict = null ;
		for (UDict d : dict_pa) {
			if (pdict == null) {
				pdict = d ;
				continue ;
			}
			String pdictNo = pdict.getText(new UPath("職員番号"), "") ;
			String dictNo  = d.getText(new UPath("職員番号"), "") ;
			if (pdictNo == null && dictNo != null && pdictNo.compareTo(dictNo) < 0)
				pdict = d ;
		}
		return pdict ;
    }

}
