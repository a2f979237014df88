package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.print.STANDARD;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;

public class ErdPerson implements ImageObserver, ErdTable.DataProvider {
	EdbPerson person;

	/** カタログ読み取り */
	class CatalogueReader implements EdbGate.LookListener {
		EDB edb;
		EdbGate.Request req;
		CatalogueReader(EDB ec, EdbTableCondition tcon) {
			edb = ec;
			// The request is issued as soon as the reader is built, with this reader as the
			// listener.
			req = edb.egLook_request(tcon, this);
		}

		/**
		 * カタログの受信
		 * @param req リクエスト
		 */
		@Override
		public void edbgateLookResponsed(EdbGate.Request req) {
			EdbCatalogue ca0 = edb.egLook_scan(req);
			// An empty or missing catalogue is not prefetched.
			if(ca0 == null || ca0.size() == 0) {
				return;
			}
			ca0.prefetchObjects(1);
		}

		/**
		 * カタログの取得
		 * @return カタログ
		 */
		EdbCatalogue getCatalogue() {
			return edb.egLook_response(req);
		}
	}

	/**
	 * 教育に関する報告
	 */
	private int leading_bachelor = 0;
	private int leading_master = 0;
	private int leading_doctor = 0;

	Set<UTLFId> s_leading_all = new HashSet<UTLFId>();
	Set<UTLFId> s_leading_bachelor = new HashSet<UTLFId>();
	Set<UTLFId> s_leading_master = new HashSet<UTLFId>();
	Set<UTLFId> s_leading_doctor = new HashSet<UTLFId>();

	Set<UTLFId> s_foreign_bachelor = new HashSet<UTLFId>();
	Set<UTLFId> s_foreign_master = new HashSet<UTLFId>();
	Set<UTLFId> s_foreign_doctor = new HashSet<UTLFId>();

	/**
	 * 期間プリンタ (TeX)
	 */
	public static class ErdPrintPeriodTeX extends STANDARD {
		@Override
		protected EdbDoc.Content epCreate(EdbDatum datum) {
			if(!datum.EnglishIsValid()) return EdbDoc.Text.Blank;
			EdbDate2 dat2 = datum.getDate2();
			EdbDate date1 = dat2.getDateFrom();
			EdbDate date2 = dat2.getDateTo();
			if(!date1.isUsable() && !date2.isUsable()) return EdbDoc.Text.Blank;
			EdbDoc.Container container = new EdbDoc.Container();
			int y1 = date1.year(); int m1 = date1.month();
			int y2 = date2.year(); int m2 = date2.month();
			container.add(new EdbDoc.RawText("\\期間{"));
			if(date1.compareTo(0) > 0) {
				container.add(new EdbDoc.RawText(""+y1));
				// A month is printed only when it is between 1 and 12, so a year-only date shows
				// just the year.
				if(1 <= m1 && m1 <= 12)
					container.add(new EdbDoc.RawText(".{\\EdbZSp}"+m1));
			}
			// When the end date compares equal to 99999999, no end value is printed, only the
			// tilde after a positive start. An end that is not later than the start prints nothing
			// after the start.
			if(date2.compareTo(99999999) == 0) {
				if(date1.compareTo(0) > 0)
					container.add(new EdbDoc.RawText("{\\EdbZSp}$\\sim${\\EdbZSp}"));
			} else if(y1 == y2 && m2 > m1) {
				container.add(new EdbDoc.RawText("{\\EdbZSp}$\\sim${\\EdbZSp}"));
				if(1 <= m2 && m2 <= 12) container.add(new EdbDoc.RawText(""+m2));
			} else if(y2 > y1) {
				container.add(new EdbDoc.RawText("{\\EdbZSp}$\\sim${\\EdbZSp}"));
				container.add(new EdbDoc.RawText(""+y2));
				if(1 <= m2 && m2 <= 12)
					container.add(new EdbDoc.RawText(".{\\EdbZSp}"+m2));
			}
			container.add(new EdbDoc.RawText("}"));
			return container;
		}
	}

	/**
	 * E-Mail プリンタ
	 *	<br>「@」「.」と各文字の間に白い小さな文字を挟んで出力する。
	 */
	public static class ErdPrintEMail extends STANDARD {
		private static EdbDoc.Content content_At = new EdbDoc.Container(
			new EdbDoc.RawText("<span style=\"color:white;font-size:30%;\">(</span>"),
			new EdbDoc.RawText("@"),
			new EdbDoc.RawText("<span style=\"color:white;font-size:30%;\">)</span>")
		);

		private static EdbDoc.Content content_Period = new EdbDoc.Container(
			new EdbDoc.RawText("<span style=\"color:white;font-size:30%;\">\u208d</span>"),
			new EdbDoc.RawText("."),
			new EdbDoc.RawText("<span style=\"color:white;font-size:30%;\">\u208e</span>")
		);

		private static EdbDoc.Content content_Space = new EdbDoc.Container(
			new EdbDoc.RawText(
				"<span\n style=\"color:white;font-size:30%;\">\u00a0</span>"));

		@Override
		protected EdbDoc.Content epCreateValue(EdbDatum datum) {
			// In the special edition, addresses are printed as-is by the standard printer.
			if(ErdCommon.erd_specialEdition)
				return super.epCreateValue(datum);
			if(!datum.EnglishIsValid()) return EdbDoc.Text.Blank;
			String s = datum.getEnglish();
			EdbDoc.Container container = new EdbDoc.Container();
			// A hidden space goes before the first character and after every character. The shared
			// static containers are reused for each occurrence.
			container.add(content_Space);
			// Iterating by code point keeps surrogate pairs together in a single RawText.
			for (int cp : s.codePoints().toArray()) {
				switch (cp) {
				case '@' :
					container.add(content_At);
					break;
				case '.' :
					container.add(content_Period);
					break;
				default:
					container.add(new EdbDoc.RawText(String.valueOf(Character.toChars(cp))));
					break;
				}
				container.add(content_Space);
			}
			return EdbDoc.createBlock(container,
									  new HTML.Style("font-family","cursive"))
				.bgc("white");
		}
	}

	/**
	 * 電話番号 プリンタ
	 *	<br>HTML 出力では - の前後に空白を入れる。
	 *	<br>また、英語表記では先頭の 0 を +81- に置き換える。
	 */
	public static class ErdPrintPhone extends STANDARD {
		@Override
		protected EdbDoc.Content epCreateValue(EdbDatum datum) {
			if(!datum.EnglishIsValid()) return EdbDoc.Text.Blank;
			String s = datum.getEnglish();
			// Only a leading 0 is replaced. This runs before the HTML step, so the hyphen in
			// "+81-" is padded too: "088-123" becomes "+81&nbsp;-&nbsp;88&nbsp;-&nbsp;123".
			if(ep.languageIsEnglish()) s = s.replaceAll("^0", "+81-");
			if(ep.getDML().equals("HTML")) {
				s = s.replaceAll(
					Pattern.quote("-"),
					Matcher.quoteReplacement("&nbsp;-&nbsp;"));
			}
			return new EdbDoc.RawText(s);
		}
	}

	/**
	 * 歴史の受け取りようのカタログ読みとりオブジェクト
	 * @param kind 歴史の種類
	 */
	private CatalogueReader getHistory(EdbEID kind) {
		EdbTable table = ErdCommon.erd_table_history.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.subject", person.eid()));
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.attribute", kind));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	/**
	 * 組織の受け取りようのカタログ読みとりオブジェクト
	 */
	private CatalogueReader getAffiliate() {
		EdbTable table = ErdCommon.erd_table_organization.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.member", person.eid()));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	/**
	 * 組織カタログの選別
	 * @param ca 元のカタログ
	 * @return 所属を持っているものだけがピックアップされたカタログ
	 */
	private EdbCatalogue processAffiliate(EdbCatalogue ca) {
		// The filters run in order, and a tuple is kept only if it passes all of them. Kept
		// entries carry the tuple along with the EID.
		EdbCatalogue ca_new = new EdbCatalogue();
		for(EdbEID oeid : ca.eidList()) {
			EdbOrganization otuple = ErdCommon.erdMgr.getEDB().
				getOrganization(oeid);
			if(otuple == null) continue;
			if(ErdCommon.erdMgr.isOmitted(otuple)) continue;
			EdbEID oattribute = otuple.getAttribute();
			if(!oattribute.isValid()) continue;
			if(ErdCommon.erdMgr.isOmitted(oattribute)) continue;
			if(!otuple.isInsideOf(ErdCommon.erdMgr.getTopOrganization())) continue;
			if(!ErdPage.exists(otuple)) continue;
			if(!otuple.personIsBelonged(person)) continue;
			ca_new.add(otuple.eid(), otuple);
		}
		return ca_new;
	}

	/**
	 * 授業のソートに供されるデータ
	 */
	class TEACHING_SORT_DATA {
		/** 授業のeid */
		EdbEID eid = EdbEID.NULL;

		/** 授業の順序計算用のオーダー */
		int order_course;

		/** 授業スタイルの順序計算用のオーダー */
		int order_style;

		/** 元のカタログ内の順序 */
		int order_name;
	}

	/**
	 * 授業の科目名と形態をもとにした順序づけ
	 * @param sd 授業のソートに供されるデータ
	 */
	private void teaching_sort_aux(TEACHING_SORT_DATA sd) {
		sd.order_course = 0;
		sd.order_style = 0;

		EdbTuple teaching = ErdCommon.erdMgr.getEDB().getTuple(sd.eid);
		if(teaching == null) return;

		for(EdbDatum program_datum : teaching.iterable("@.course")) {
			if(program_datum == null) continue;
			if(!program_datum.eidIsValid()) continue;

			ErdCommon.ErdLectureCourseToName lc2n;
			lc2n = ErdCommon.ht_erd_lecture_course_to_name.get(
				program_datum.eid());
			// A direct mapping is tried first. Otherwise the referenced course's own @.course is
			// searched one level deep. Only the first valid datum is ever examined, because the
			// loop always breaks at the end.
			if(lc2n != null) sd.order_course = lc2n.getOrder();
			if(sd.order_course != 0) break;

			EdbTuple course = ErdCommon.erdMgr.getEDB().getTuple(program_datum);
			if(course == null) continue;

			for(EdbDatum course_datum : course.iterable("@.course")) {
				if(!course_datum.eidIsValid()) continue;
				lc2n = ErdCommon.ht_erd_lecture_course_to_name.get(
					course_datum.eid());
				if(lc2n == null) continue;
				sd.order_course = lc2n.getOrder();
				break;
			}
			break;
		}

		for(EdbDatum program_datum : teaching.iterable("@.style")) {
			if(program_datum == null) continue;
			if(!program_datum.eidIsValid()) continue;

			ErdCommon.ErdLectureStyleToName ls2n;
			ls2n = ErdCommon.ht_erd_lecture_style_to_name.get(
				program_datum.eid());
			if(ls2n != null) sd.order_style = ls2n.getOrder();
			if(sd.order_style != 0) break;

			EdbTuple style = ErdCommon.erdMgr.getEDB().getTuple(program_datum);
			if(style == null) continue;

			for(EdbDatum style_datum : style.iterable("@.style")) {
				if(!style_datum.eidIsValid()) continue;
				ls2n = ErdCommon.ht_erd_lecture_style_to_name.get(
					style_datum.eid());
				if(ls2n == null) continue;
				sd.order_style = ls2n.getOrder();
				break;
			}
			break;
		}

		// 1000000 sorts teachings with no mapped course or style after every mapped one, as long
		// as the real orders stay below it.
		if(sd.order_course == 0) sd.order_course = 1000000;
		if(sd.order_style == 0) sd.order_style = 1000000;
	}

	/**
	 * 授業の受け取りのようのカタログ読みとるオブジェクト
	 * @return 授業の教員による照会のための
	 *	currentな(今年度の)カタログ
	 */
	private CatalogueReader getTeaching() {
		EdbTable table = ErdCommon.erd_table_teaching.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.teacher", person.eid()));
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.year",
							  ErdCommon.erd_presentFiscalYear));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	/**
	 * 講義 の受け取りのようのカタログ読みとるオブジェクト
	 * @return 教員による照会のためのcurrentカタログ
	 */
	private CatalogueReader getLecture() {
		EdbTable table = ErdCommon.erd_table_lecture.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.lecturer", person.eid()));
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.entryyear",
							  ErdCommon.erd_presentFiscalYear));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	/**
	 * 講義の受け取りのようのカタログ読み取るオブジェクト
	 * @return 教員による照会のための 全データ
	 */
	private CatalogueReader getLectureAll() {
		EdbTable table = ErdCommon.erd_table_lecture.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.lecturer", person.eid()));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	/**
	 * 指導の受け取りのようのカタログ読みとるオブジェクト
	 * @return 教員による照会のためのcurrentカタログ
	 */
	private CatalogueReader getLeading() {
		EdbTable table = ErdCommon.erd_table_thesis.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbCondition.applyLogic(
			ErdCommon.erdMgr.getEDB(), 2,
			EdbColumnCondition.createCondition(
				table, "@.teacher", person.eid()),
			EdbColumnCondition.createCondition(
				table, "@.teacher2", person.eid())));
		// Only theses dated from erd_recent_years ago up to today are requested.
		EdbDate today = ErdCommon.erdMgr.getEDB().getPresentDate();
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.date",
							  new EdbDate(
								  today.year()-ErdCommon.erd_recent_years,
								  today.month(), today.day()),
							  today));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	/**
	 * 教員を担当している授業カタログの並べ替え
	 * @param ca 授業カタログ
	 * @return 科目と形態の順序によるソートがかかった授業カタログ
	 */
	private EdbCatalogue processTeaching(EdbCatalogue ca) {
		// A catalogue of zero or one entry is returned unchanged, without any tuple lookups.
		if(ca.size() <= 1) return ca;
		TEACHING_SORT_DATA[] teachingSortData =
			new TEACHING_SORT_DATA[ca.size()];
		int i = 0;
		for(EdbEID eid : ca.eidList()) {
			teachingSortData[i] = new TEACHING_SORT_DATA();
			teachingSortData[i].eid = eid;
			// The original catalogue position is the last tie-breaker, so entries with equal
			// course and style keep their input order.
			teachingSortData[i].order_name = i;
			teaching_sort_aux(teachingSortData[i]);
			i++;
		}
		Arrays.sort(teachingSortData, new Comparator<TEACHING_SORT_DATA> () {
				public int compare(TEACHING_SORT_DATA sd1,
								   TEACHING_SORT_DATA sd2) {
					if(sd1.order_course < sd2.order_course) return -1;
					if(sd1.order_course > sd2.order_course) return 1;
					if(sd1.order_style < sd2.order_style) return -1;
					if(sd1.order_style > sd2.order_style) return 1;
					if(sd1.order_name < sd2.order_name) return -1;
					if(sd1.order_name > sd2.order_name) return 1;
					return 0;
				}
				public boolean equals(Object obj) {
					return false;
				}
			} );
		// The rebuilt catalogue holds only EIDs, not the tuples.
		ca = new EdbCatalogue();
		for(i = 0; i < teachingSortData.length; i++) {
			ca.add(teachingSortData[i].eid);
		}
		return ca;
	}

	/**
	 * 講義のカタログを科目(@.course)を持つものだけに篩にかける
	 * @param ca 元のカタログ
	 * @return 限定されたカタログ
	 */
	private EdbCatalogue processLecture(EdbCatalogue ca) {
		EdbCatalogue new_ca = new EdbCatalogue();
		for(EdbEID eid : ca.eidList()) {
			EdbTuple lecture = ErdCommon.erdMgr.getEDB().getTuple(eid);
			if(lecture.seek("@.course")==null) continue;
			new_ca.add(eid, lecture);
		}
		return new_ca;
	}

	/**
	 * 指導カタログの後処理
	 * @param ca 元のカタログ
	 * @param utlfs 学生情報
	 */
	private EdbCatalogue processLeading(
		EdbCatalogue ca, Map<String, UDict> utlfs)
	{
		// The counters accumulate across calls and nothing here resets them. Only the first valid
		// EID in @.degree decides the bucket, and values not listed leave every counter unchanged.
		if(ca.size() > 0) {
			for(EdbEID e : ca.eidList()) {
				EdbTuple t = ErdCommon.erdMgr.getEDB().getTuple(e);
				switch(EdbTC.getFirstValidEID(
						   t.seek("@.degree")).get()) {
				case 10501:
					++leading_bachelor;
					break;
				case 10502:
					++leading_master;
					break;
				case 10503:case 10504:
					++leading_doctor;
					break;
				default:
					break;
				}
			}
		}
		if(utlfs.size() > 0) {
			EdbDate today = ErdCommon.erdMgr.getEDB().getPresentDate();
			// The window starts erd_recent_years before today, on the same month and day. With
			// erd_recent_years = 5, year Y gives Y-5.
			String f = new UDate(
				today.year()-ErdCommon.erd_recent_years,
				today.month(), today.day()).getText();
			String t = new UDate(
				today.year(), today.month(), today.day()).getText();
			int bachelor = 0; int master = 0; int doctor = 0;
			for(UDict dict : utlfs.values()) {
				if(dict == null) continue;
				// The first SID reference that converts to a UTLFId is used. References that throw
				// are skipped, and a record with none is still counted in the totals, just not in
				// any set.
				UTLFId sid = null;
				for(UReference ur: dict.getObjectList(
						UReference.class, new UPath("SID")))
				{
					try {
						sid = ur.toUTLFId();
					} catch(UTLFException ue) {
						sid = null;
					}
					if(sid != null) break;
				}
				// Every student with a usable SID enters s_leading_all before the date and
				// exit-status filters, so this set can be larger than the bachelor, master and
				// doctor sets combined.
				if(sid != null) s_leading_all.add(sid);
				// The ABROAD text only has to be valid text for the student to be marked foreign.
				// Its content is not inspected.
				boolean foreign = TextUtility.textIsValid(
					dict.getText(new UPath("ABROAD"),""));

				String d = dict.getText(new UPath("出学","年月日"),null);
				if(d == null) continue;
				// The window is inclusive at both ends and is compared as text, so d must be in
				// the same form UDate.getText gives the bounds for the order to hold.
				if(!(f.compareTo(d)<=0 && d.compareTo(t)<=0))
					continue;
				String s = dict.getText(new UPath("出学","区分"),null);
				if(s == null) continue;
				// Only these completion statuses are counted. The listed exit statuses are skipped
				// silently, and any other status is printed to stderr.
				if(s.equals("卒業") ||
				   s.equals("修了") ||
				   s.equals("早期卒業・短縮修了")) {
					String k = dict.getText(new UPath("所属","学生等区分"),"");
					if(k.equals("学部学生") ||
					   k.equals("学部学生(夜間)") ||
					   k.equals("学部学生(6年一貫)") ||
					   k.equals("学部学生(夜間6年一貫)")) {
						++bachelor;
						if(sid != null)
							s_leading_bachelor.add(sid);
						if(sid != null && foreign)
							s_foreign_bachelor.add(sid);
					} else if(k.equals("大学院学生")) {
						// Graduate students are classified by a substring of FACULTY, checked in
						// this order, so the first match wins.
						k = dict.getText(new UPath("所属","FACULTY"),"");
						if(k.indexOf("博士前期課程") >= 0) {// master
							++master;
							if(sid != null)
								s_leading_master.add(sid);
							if(sid != null && foreign)
								s_foreign_master.add(sid);
						} else if(k.indexOf(("修士課程")) >= 0) {
							++master;
							if(sid != null)
								s_leading_master.add(sid);
							if(sid != null && foreign)
								s_foreign_master.add(sid);
						} else if(k.indexOf("博士後期課程") > 0) { // doctor
							++doctor;
							if(sid != null)
								s_leading_doctor.add(sid);
							if(sid != null && foreign)
								s_foreign_doctor.add(sid);
						} else if(k.indexOf(("博士課程")) > 0) {
							++doctor;
							if(sid != null)
								s_leading_doctor.add(sid);
							if(sid != null && foreign)
								s_foreign_doctor.add(sid);
						} else {
							System.err.println("Unknown degree: " + k);
						}
					} else if(k.equals("研究生")) {
					} else {
						System.err.println("Unknown degree: " + k);
					}
				} else if(s.equals("満了") ||
						  s.equals("退学") ||
						  s.equals("懲戒退学") ||
						  s.equals("除籍") ||
						  s.equals("転学") ||
						  s.equals("転出(転専攻)") ||
						  s.equals("転出(転研究科・教育") ||
						  s.equals("転出(転コース)") ||
						  s.equals("死亡") ||
						  s.equals("単位取得退学") ||
						  s.equals("単位修得退学")) {
					// bypass
				} else {
					System.err.println(s);
				}
			}
			// Each degree count becomes the larger of the thesis-catalogue count and the
			// student-record count, not their sum, so a student found in both sources is not
			// counted twice. For example, 3 from theses and 5 from records gives 5.
			if(bachelor > leading_bachelor) leading_bachelor = bachelor;
			if(master > leading_master) leading_master = master;
			if(doctor > leading_doctor) leading_doctor = doctor;
		}
		return ca;
	}

	/**
	 * 研究の受け取りのようのカタログ読み取るオブジェクト
	 * @return 教員の研究
	 */
	private CatalogueReader getStudy() {
		EdbTable table = ErdCommon.erd_table_study.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.researcher", person.eid()));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	/**
	 * ASA テーブルの受け取りようのカタログ読みとるオブジェクト
	 * @return 該当者のカタログ
	 */
	private CatalogueReader getASA() {
		EdbTable table = ErdCommon.erd_table_asa.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.person", person.eid()));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	/**
	 * SA テーブルの受け取りようのカタログ読み取るオブジェクト
	 * @return 該当者のカタログ
	 */
	private CatalogueReader getSA() {
		EdbTable table = ErdCommon.erd_table_sa.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.person", person.eid()));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}

	/**
	 * 役職歴の受け取りようのカタログ読み取るオブジェクト
	 * @return 役職歴
	 */
	private CatalogueReader getPostHistory() {
		EdbTable table = ErdCommon.erd_table_posthistory.table;
		EdbTableCondition tcon = new EdbTableCondition(table);
		tcon.addCondition(EdbColumnCondition.createCondition(
							  table, "@.person", person.eid()));
		return new CatalogueReader(ErdCommon.erdMgr.getEDB(), tcon);
	}
}
