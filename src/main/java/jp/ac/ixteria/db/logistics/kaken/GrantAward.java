/*
 * Wraps one grantAward dictionary from a KAKEN researcher document; instances come only from
 * parse. The constructor reads the period, the total amount, the yearly amounts and the members
 * into fields once. The remaining getters read the dictionary on every call and give "" for
 * missing text. Fiscal years start in April and drive both getYears and the ordering in compareTo.
 */
package jp.ac.ixteria.db.logistics.kaken;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;

/**
 * KAKEN の研究課題．研究者の研究課題の文書(KAKEN.idHandler_API_GrantAwards_XML)は，KAKEN の
 * grantAward の XML の要素ごとの辞書の並び「grantAward」で，各辞書は次のものを持つ．
 * <pre>
 * id, awardNumber, projectStatus, category       研究課題ID，課題番号，状態，研究種目
 * title/ja, title/en                             研究課題名
 * field, reviewSection, institution              研究分野，審査区分，研究機関(ja，en の辞書の並び)
 * periodOfAward/start, periodOfAward/end         研究期間(yyyy-MM-dd)
 * awardAmount/total, direct, indirect            配分額の総額
 * awardAmount/fiscalYear                         年度ごとの配分額(year，total，direct，indirect)の並び
 * member                                         研究者(id: 研究者番号，role，name/ja，name/en，
 *                                                institution/ja，institution/en，declined: 辞退)の並び
 * </pre>
 */
public class GrantAward implements Comparable<GrantAward> {
	private final UDict dict;
	private final GA_PeriodOfAward period;
	private final GA_AwardAmount awardAmount;
	private final List<GA_AwardAmount> l_awardAmounts = new ArrayList<>();
	private final List<GA_Member> l_members = new ArrayList<>();

	/**
	 * UTLFException from the amount or member readers propagates, so one bad grant makes the whole
	 * parse call throw.
	 */
	private GrantAward(UDict dict) throws UTLFException {
		this.dict = dict;
		period = new GA_PeriodOfAward(dict.getText(new UPath("periodOfAward", "start"), ""), dict.getText(new UPath("periodOfAward", "end"), ""));
		UDict d = dict.getDict("awardAmount");
		// A missing awardAmount is replaced by an empty dictionary, so every total reads as 0
		// instead of the field being null.
		awardAmount = new GA_AwardAmount(d != null ? d : new UDict());
		// Each item under awardAmount/fiscalYear becomes one yearly amount, in document order.
		for(UDict d1 : dict.getObjectList(UDict.class, new UPath("awardAmount", "fiscalYear"))) l_awardAmounts.add(new GA_AwardAmount(d1));
		for(UDict d1 : dict.getObjectList(UDict.class, "member")) l_members.add(new GA_Member(d1));
	}

	/** 文書の研究課題．awardNumber が null でなければその課題番号のものだけ． */
	public static List<GrantAward> parse(UTLF utlf, String awardNumber) throws UTLFException {
		List<GrantAward> list = new ArrayList<>();
		UDict dict = utlf.getContentDict();
		// A document with no content dictionary gives an empty list.
		if(dict == null) return list;
		for(UDict d : dict.getObjectList(UDict.class, "grantAward")) {
			GrantAward ga = new GrantAward(d);
			// The award number is compared exactly. Because a missing number reads as "", passing
			// "" selects only grants that have no awardNumber.
			if(awardNumber == null || awardNumber.equals(ga.getAwardNumber())) list.add(ga);
		}
		return list;
	}

	private static MLText getMLText(UDict d, UPath path) {
		// getTitle passes "title" to read title/ja and title/en, while the list getters pass an
		// empty path to read the ja and en keys of each item directly.
		return new MLText(d.getText(new UPath(path, "ja"), ""), d.getText(new UPath(path, "en"), ""));
	}

	/** 研究課題ID(KAKENHI-PROJECT-…) */
	public String getId() {
		return dict.getText("id", "");
	}

	public String getAwardNumber() {
		return dict.getText("awardNumber", "");
	}

	public MLText getTitle() {
		return getMLText(dict, new UPath("title"));
	}

	/** 研究種目 */
	public UString getCategory() {
		// A new UString is made on every call; a missing category gives one built from "".
		return new UString(dict.getText("category", ""));
	}

	public GA_ProjectStatus getProjectStatus() {
		return new GA_ProjectStatus(dict.getText("projectStatus", ""));
	}

	/** KAKEN の研究課題のページ． */
	public URL createURL() {
		try {
			// An empty id still yields a URL, one ending in "/grant//". Null is returned only if
			// URL rejects the text.
			return new URL("https://kaken.nii.ac.jp/grant/" + getId() + "/");
		} catch(MalformedURLException ex) {
			System.err.println(ex);
			return null;
		}
	}

	public List<GA_Field> getFields() {
		List<GA_Field> list = new ArrayList<>();
		// Each dictionary in the "field" list becomes one name, in document order; a missing list
		// gives an empty result.
		for(UDict d : dict.getObjectList(UDict.class, "field")) list.add(new GA_Field(getMLText(d, new UPath())));
		return list;
	}

	public List<GA_ReviewSection> getReviewSections() {
		List<GA_ReviewSection> list = new ArrayList<>();
		for(UDict d : dict.getObjectList(UDict.class, "reviewSection")) list.add(new GA_ReviewSection(getMLText(d, new UPath())));
		return list;
	}

	public List<GA_Institution> getInstitutions() {
		List<GA_Institution> list = new ArrayList<>();
		for(UDict d : dict.getObjectList(UDict.class, "institution")) list.add(new GA_Institution(getMLText(d, new UPath())));
		return list;
	}

	public GA_PeriodOfAward getPeriodOfAward() {
		return period;
	}

	/** 最初の年度 */
	public int getFirstAwardYear() {
		return period.getStartFiscalYear();
	}

	/** 研究期間の年度の数 */
	public int getYears() {
		// Counts fiscal years inclusively: a start in April of year Y and an end in March of year
		// Y+3 give (Y+2) - Y + 1 = 3.
		return period.getEndFiscalYear() - period.getStartFiscalYear() + 1;
	}

	/** 配分額の総額(無ければ 0)． */
	public GA_AwardAmount getAwardAmount() {
		return awardAmount;
	}

	/** 年度の配分額．無ければ null． */
	public GA_AwardAmount getAwardAmount(int year) {
		// Searches the yearly list in order. If two entries share a year the first one wins, and
		// an entry without a year has year 0.
		for(GA_AwardAmount aa : getAwardAmountList())
			if(aa.year == year) return aa;
		return null;
	}

	/** 年度ごとの配分額． */
	public List<GA_AwardAmount> getAwardAmountList() {
		// Returns the internal list itself, so a caller's changes affect this grant and
		// getAwardAmount(int).
		return l_awardAmounts;
	}

	public List<GA_Member> getMembers() {
		return l_members;
	}

	/** 研究者番号の研究者．無ければ null． */
	public GA_Member getMember(String researcherNumber) {
		for(GA_Member m : getMembers())
			if(m.getId().equals(researcherNumber)) return m;
		return null;
	}

	/** 研究代表者．無ければ null． */
	public GA_Member getPrincipalInvestigator() {
		for(GA_Member m : getMembers())
			if("principal_investigator".equals(m.getRole())) return m;
		return null;
	}

	/** 最初の年度，課題番号の順． */
	@Override
	public int compareTo(GrantAward ga) {
		// An earlier first fiscal year sorts first. Ties are broken by plain string order of the
		// award number, so "9" sorts after "10".
		int st = Integer.compare(getFirstAwardYear(), ga.getFirstAwardYear());
		return st != 0 ? st : getAwardNumber().compareTo(ga.getAwardNumber());
	}

	//-------------------------------------------------------------------------
	public static class GA_ProjectStatus {
		private final String statusCode;

		GA_ProjectStatus(String statusCode) {
			this.statusCode = statusCode;
		}

		public String getStatusCode() {
			return statusCode;
		}
	}

	/** 日本語と英語の名前だけのもの． */
	static class GA_Name {
		private final MLText mlt;

		GA_Name(MLText mlt) {
			this.mlt = mlt;
		}

		public MLText getMLText() {
			return mlt;
		}
	}

	public static class GA_Field extends GA_Name {
		GA_Field(MLText mlt) {
			super(mlt);
		}
	}

	public static class GA_ReviewSection extends GA_Name {
		GA_ReviewSection(MLText mlt) {
			super(mlt);
		}
	}

	public static class GA_Institution extends GA_Name {
		GA_Institution(MLText mlt) {
			super(mlt);
		}
	}

	/** 研究期間．年度は4月から． */
	public static class GA_PeriodOfAward {
		private final String start;
		private final String end;

		GA_PeriodOfAward(String start, String end) {
			this.start = start;
			this.end = end;
		}

		/** 始まりの日(yyyy-MM-dd) */
		public String getStart() {
			return start;
		}

		/** 終わりの日(yyyy-MM-dd) */
		public String getEnd() {
			return end;
		}

		public int getStartFiscalYear() {
			return fiscalYear(start);
		}

		public int getEndFiscalYear() {
			return fiscalYear(end);
		}

		private static int fiscalYear(String ymd) {
			// The year comes from the first hyphen-separated part and the month from the second,
			// defaulting to April when only a year is given, so a bare yyyy counts as that fiscal
			// year. The day is ignored.
			String[] f = ymd.split("-");
			int year = TextUtility.textToInteger(f[0]);
			int month = f.length > 1 ? TextUtility.textToInteger(f[1]) : 4;
			// January to March belong to the previous fiscal year: month 3 of year Y gives Y - 1,
			// and month 4 gives Y.
			return month >= 4 ? year : year - 1;
		}
	}

	/** 配分額(円)． */
	public static class GA_AwardAmount {
		final int year;
		private final long total;
		private final long direct;
		private final long indirect;

		GA_AwardAmount(UDict d) throws UTLFException {
			year = (int)d.getInteger("year", 0);
			direct = d.getInteger("direct", 0);
			indirect = d.getInteger("indirect", 0);
			// The total defaults to direct + indirect, so 3000000 and 900000 give 3900000 when
			// total is absent. An explicit total is kept even when it differs from that sum.
			total = d.getInteger("total", direct + indirect);
		}

		public long getTotalCost() {
			return total;
		}

		public long getDirectCost() {
			return direct;
		}

		public long getIndirectCost() {
			return indirect;
		}
	}

	public static class GA_Member {
		private final UDict dict;
		private final boolean declined;

		GA_Member(UDict dict) throws UTLFException {
			this.dict = dict;
			// Read once in the constructor; a missing flag means the member did not decline.
			declined = dict.getBoolean("declined", false);
		}

		/** 研究者番号 */
		public String getId() {
			return dict.getText("id", "");
		}

		/** 役割(principal_investigator，co_investigator_buntan など) */
		public String getRole() {
			return dict.getText("role", "");
		}

		public MLText getFullName() {
			// Reads name/ja and name/en, with "" for a missing side.
			return getMLText(dict, new UPath("name"));
		}

		public MLText getInstitution() {
			return getMLText(dict, new UPath("institution"));
		}

		/** 辞退した． */
		public boolean isDeclined() {
			return declined;
		}
	}
}
