/*
 * Abstract base for building works reports: it holds the EDB handle, a reporting term given either
 * as civil or fiscal years or as explicit dates, and a link graph between records. Year indices y
 * count from zero at the first year of the term, and are turned into years, display names and
 * EdbDate ranges. Period and date values are rendered as content with one HTML form and one
 * EdbDocUSS form. Subclasses supply page header, footer and omission rules. A setTerm overload
 * must run before the y-based helpers, because they read works_yearFrom and works_dateFrom.
 */
package jp.ac.ixteria.edb.works;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.IntegerText;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.works.WorksPage.FMT;

import static jp.ac.ixteria.edb.EdbDoc.createBlock;
import static jp.ac.ixteria.edb.EdbDoc.createCell;
import static jp.ac.ixteria.edb.EdbDoc.TextSize.p90;
import static jp.ac.ixteria.edb.doc.HTML.Attr.v_title;
import static jp.ac.ixteria.edb.doc.HTML.RawText.NBSpace;
import static jp.ac.ixteria.edb.works.WorksPage.F_HTML;
import static jp.ac.ixteria.edb.works.WorksPage.F_UALL;
import static jp.ac.ixteria.edb.works.WorksPage.F_USS;

public abstract class WorksManager extends TaskWorkers {
	
	private EDB edb_for_works;
	private int works_years;

	/**
	 * th is passed unchanged to TaskWorkers; the no-argument constructor uses 64.
	 */
	public WorksManager(int th) {
		super(th);
	}
	
	public WorksManager() {
		this(64);
	}
	
	public WorksManager(EDB edb) {
		this();
		setEDB(edb);
	}
	
	public WorksManager(EDB edb, int th) {
		this(th);
		setEDB(edb);
	}
	
	protected void setEDB(EDB edb) {
		edb_for_works = edb;
	}

	public final EDB getEDB() {
		return edb_for_works;
	}
	
	protected final void setYears(int years) {
		works_years = years;
	}
	
	public final int getYears() {
		return works_years;
	}
	
	protected enum YM {
		CIVIL,
		FISCAL,
		UNKNOWN,
	}
	
	private YM works_year_mode = YM.CIVIL;
	private EdbDate works_dateFrom;
	private EdbDate works_dateTo;
	private EdbDate2 works_period;
	private int works_yearFrom,works_yearTo;
	
	protected final void setFiscal(boolean fiscal) {
		works_year_mode = fiscal ? YM.FISCAL : YM.CIVIL;
	}
	
	public final boolean isFiscal() {
		return works_year_mode == YM.FISCAL;
	}
	
	/**
	 * Gives the Japanese label for the year mode; UNKNOWN, set by the date-based setTerm, gives an
	 * empty string.
	 */
	public final String year_mode_string() {
		switch (works_year_mode) {
		case CIVIL :
			return "歴年";
		case FISCAL :
			return "年度";
		case UNKNOWN :
		default :
			return "";
		}
	}
	
	/**
	 * Example: fy=2020, ty=2022, fiscal gives 3 years, from EdbDate(2020,4,0) to
	 * EdbDate(2023,3,99); civil gives 2020.0.0 to 2022.99.99, with month and day 0 and 99 used as
	 * the open ends as in dateFloor and dateCeil.
	 */
	protected final void setTerm(int fy, int ty, boolean fiscal) {
		setFiscal(fiscal);

		works_yearFrom = fy;
		works_yearTo = ty;
		works_years = works_yearTo - works_yearFrom + 1;
		works_dateFrom = isFiscal() ? new EdbDate(fy,4,0) : new EdbDate(fy,0,0);
		works_dateTo = isFiscal() ? new EdbDate(ty+1,3,99) : new EdbDate(ty,99,99);
		works_period = new EdbDate2(works_dateFrom,works_dateTo);
	}
	
	/**
	 * Sets the mode to UNKNOWN, so isFiscal is false and the name helpers use the civil suffix;
	 * years counts the calendar years touched, so 2020-10 to 2021-03 gives 2.
	 */
	protected final void setTerm(EdbDate from,EdbDate to) {
		works_year_mode = YM.UNKNOWN;

		works_yearFrom = from.year();
		works_yearTo = to.year();
		works_years = works_yearTo - works_yearFrom + 1;
		works_dateFrom = from;
		works_dateTo = to;
		works_period = new EdbDate2(works_dateFrom,works_dateTo);
	}
	
	public final EdbDate getDateFrom() {
		return works_dateFrom;
	}
	
	public final EdbDate getDateTo() {
		return works_dateTo;
	}
	
	public final EdbDate2 getPeriod() {
		return works_period;
	}
	
	public final String year2name(int year) {
		return year+(isFiscal()?"年度":"年");
	}

	/**
	 * Era name by fixed offsets: 2018 gives 平成30, 2019 shows both 平成31 and 令和元, 2020 gives 令和2.
	 */
	public final String year2name_ja(int year) {
		if (year < 2019) {
			return "平成"+(year-1988)+(isFiscal()?"年度":"年");
		} else if (year == 2019) {
			return "平成"+(year-1988)+"(令和元)"+(isFiscal()?"年度":"年");
		} else {
			return "令和"+(year-2018)+(isFiscal()?"年度":"年");
		}
	}
	
	public final String y2name(int y) {
		return year2name(y2year(y));
	}
	
	public final String y2name_ja(int y) {
		return year2name_ja(y2year(y));
	}
	
	public final EdbDate year2begin(int year) {
		return isFiscal() ? new EdbDate(year,4,0) : new EdbDate(year,0,0);
	}
	
	public final EdbDate year2end(int year) {
		return isFiscal() ? new EdbDate(year+1,3,99) : new EdbDate(year,99,99);
	}
	
	/**
	 * y is a zero-based offset, so y=0 is works_yearFrom and y=works_years-1 is works_yearTo.
	 */
	public final int y2year(int y) {
		return works_yearFrom + y;
	}
	
	public final EdbDate y2begin(int y) {
		return isFiscal() ? new EdbDate(y2year(y),4,0) : new EdbDate(y2year(y),0,0);
	}
	
	public final EdbDate y2end(int y) {
		return isFiscal() ? new EdbDate(y2year(y)+1,3,99) : new EdbDate(y2year(y),99,99);
	}
	
	public final EdbDate2 y2period(int y) {
		return new EdbDate2(y2begin(y),y2end(y));
	}
	
	/**
	 * Protected so subclasses can move the reference date; the defaults build the date with month
	 * 5 and day 1 in year y.
	 */
	protected int Reference_YearDelta = 0;
	protected int Reference_Month = 5;
	protected int Reference_Day = 1;
	
	public final EdbDate y2referenceDate(int y) {
		return new EdbDate(y2year(y)+Reference_YearDelta,Reference_Month,Reference_Day);
	}
	
	/**
	 * Subtracts the intValue encodings of the date and the term start and reads the year part of
	 * the difference as the year index.
	 */
	public final int getYthFromDate(EdbDate date) {
		return new EdbDate(date.intValue()-works_dateFrom.intValue()).year();
	}
	
	/**
	 * One header cell per year of the term, showing the plain year name with the era-based name as
	 * its title.
	 */
	public final Container createYearsHeader() {
		final Container con = new Container();
		for (int y=0;y<works_years;++y) {
			final int fy = y;
			con.add(createCell(
				new Text(y2name(fy)),
				v_title(y2name_ja(fy))
			));
		}
		return con;
	}
	
	/**
	 * Package-private; set by subclasses through setGrapher and read through getGrapher.
	 */
	WorksGraph.Config grapher;
	
	protected void setGrapher(WorksGraph.Config grapher) {
		this.grapher = grapher;
	}
	
	public WorksGraph.Config getGrapher() {
		return grapher;
	}
	
	public abstract void printHTMLHeader(WorksPage page,String title);
	public abstract void printHTMLFooter(WorksPage page);
	
	public abstract boolean isOmitted(EdbEIDHolder bodyholder);
	
	/**
	 * Counts months inclusively, with each month clamped to 1..12 so that the 0 and 99 open ends
	 * act as January and December; 2020.4 to 2021.3 gives 12+3-4+1 = 12. An empty period gives 0.
	 */
	public final double periodToMonths(EdbDate2 period) {
		if (period.isEmpty()) {
			return 0.0;
		}
		final EdbDate df = period.getDateFrom();
		final EdbDate dt = period.getDateTo();
		double months = (dt.year()-df.year())*12.0;
		double m;
		m = dt.month();
		if (m <= 0.0) m = 1.0;
		if (m >= 12.0) m = 12.0;
		months += m;
		m = df.month();
		if (m <= 0.0) m = 1.0;
		if (m >= 12.0) m = 12.0;
		months -= m;
		months += 1.0;
		return months;
	}
	
	File works_topDir = new File(".");	
	
	protected void setTopDir(File topdir) {
		this.works_topDir = topdir;
	}
	
	public File getTopDir() {
		return works_topDir;
	}
	
	/**
	 * Widens a start date to the open start of its month, turning month 1 or less into 0; dateCeil
	 * does the same for an end date, turning month 12 or more into 99 with day 99.
	 */
	public EdbDate dateFloor(EdbDate date) {
		final int y = date.year();
		int m = date.month();
		if (m <= 1) m = 0;
		return new EdbDate(y,m,0);
	}
	public EdbDate dateCeil(EdbDate date) {
		final int y = date.year();
		int m = date.month();
		if (m >= 12) m = 99;
		return new EdbDate(y,m,99);
	}
	public EdbDate2 periodExpand(EdbDate2 period) {
		return new EdbDate2(
			dateFloor(period.getDateFrom()),
			dateCeil(period.getDateTo())
		);
	}
	public Content createPeriodContent(EdbDate2 basePeriod, EdbDate2 period) {
		return createPeriodContent(basePeriod,F_UALL,period);
	}
	/**
	 * The HTML form prints each end as y.m or y.m.d, clamping the month to at least 1 at the start
	 * and at most 12 at the end, dropping day 0 at the start and days above 31 at the end, and
	 * colouring an end red when it differs from the base period. The USS form is the raw intValues
	 * joined by a hyphen. Both forms are added when fmt matches both, and limitDML keeps each one
	 * to its own output.
	 */
	public Content createPeriodContent(EdbDate2 basePeriod, FMT fmt, EdbDate2 period) {
		final EdbDate baseFrom = basePeriod.getDateFrom();
		final EdbDate df = period.getDateFrom();
		final EdbDate baseTo = basePeriod.getDateTo();
		final EdbDate dt = period.getDateTo();
		final Container container = new Container();
		if (fmt.matches(F_HTML)) {
			final Container con = new Container();
			boolean neq;
			int y,m,d;
			neq = df.compareTo(baseFrom) != 0;
			y = df.year();
			m = df.month(); if (m < 1) m = 1;
			d = df.day();
			con.add(new Text(y+"."+m+(d>0?"."+d:"")).fgc(neq?"red":null));
			con.add(new Text("\u301c"));
			neq = dt.compareTo(baseTo) != 0;
			y = dt.year();
			m = dt.month(); if (m > 12) m = 12;
			d = dt.day();
			con.add(new Text(y+"."+m+(d<=31?"."+d:"")).fgc(neq?"red":null));
			container.add(con.limitDML("HTML"));
		}
		if (fmt.matches(F_USS)) {
			container.add(new Text(df.intValue()+"-"+dt.intValue()).limitDML("EdbDocUSS"));
		}
		return container;
	}

	/**
	 * A null date gives Text.Blank; otherwise the HTML form drops a zero day and the USS form uses
	 * toString.
	 */
	public Content createDateContent(EdbDate d) {
		if (d == null) return Text.Blank;
		final int day = d.day();
		return new Container(
			new Text(d.year()+"."+d.month()+(day>0?"."+day:"")).limitDML("HTML"),
			new Text(d.toString()).limitDML("EdbDocUSS")
		);
	}
	
	/**
	 * The vertical variant breaks the note over lines for a narrow column.
	 */
	public Container createLatinDescription(boolean vertical) {
		return createBlock(new Container(
			vertical ?
			new Content[]{new Text("("),NBSpace,NBSpace,new Text(")内は\n欧文数で\n内数")} :
			new Content[]{new Text("《("),NBSpace,NBSpace,new Text(")内は欧文数で内数》")}
		),p90);
	}

	public Container createLatinValue(int l) {
		return createBlock(new Container(
			new Text("("),new IntegerText(l),new Text(")")
		),p90);
	}
	
	/**
	 * Node of the link graph for one EID. m_predecessors holds a stratum only when a link was made
	 * through the WorksStratum overload of registSuccessor.
	 */
	static class Buddy {
		EdbEID eid;
		Buddy(EdbEID eid) {
			this.eid = eid;
		}
		Map<EdbEID,WorksStratum<? extends WorksBody,? extends WorksBody>> m_predecessors = new LinkedHashMap<>();
		Set<EdbEID> s_predecessors = new LinkedHashSet<>();
		Set<EdbEID> s_successors = new LinkedHashSet<>();
		Set<EdbEID> s_buddies = new LinkedHashSet<>();
	}
	/**
	 * Nodes keyed by EID. s_budied collects EIDs named as a buddy of another record, and s_solos
	 * collects records flagged Solo.
	 */
	Map<EdbEID,Buddy> m_buddies = new HashMap<>();
	Set<EdbEID> s_budied = new HashSet<>();
	Set<EdbEID> s_solos = new HashSet<>();
	
	/**
	 * An invalid successor is ignored. Otherwise nodes are created on demand for both ends and the
	 * link is stored in both directions, with the stratum kept on the successor's node.
	 */
	void registSuccessor(WorksStratum<? extends WorksBody,? extends WorksBody> ws,EdbEID suc) {
		if (!suc.isValid()) {
			return;
		}
		Buddy buddy = m_buddies.get(ws.eid());
		if (buddy == null) {
			m_buddies.put(ws.eid(), buddy = new Buddy(ws.eid()));
		}
		buddy.s_successors.add(suc);
		Buddy bbuddy = m_buddies.get(suc);
		if (bbuddy == null) {
			m_buddies.put(suc, bbuddy = new Buddy(suc));
		}
		bbuddy.s_predecessors.add(ws.eid());
		bbuddy.m_predecessors.put(ws.eid(),ws);
	}
	
	void registSuccessor(EdbEID eid,EdbEID suc) {
		if (!suc.isValid()) {
			return;
		}
		Buddy buddy = m_buddies.get(eid);
		if (buddy == null) {
			m_buddies.put(eid, buddy = new Buddy(eid));
		}
		buddy.s_successors.add(suc);
		Buddy bbuddy = m_buddies.get(suc);
		if (bbuddy == null) {
			m_buddies.put(suc, bbuddy = new Buddy(suc));
		}
		bbuddy.s_predecessors.add(eid);
	}
	
	/**
	 * A missing or zero EID skips the entry. A node is created only when a valid linked EID is
	 * found. buddy is read again before the predecessor loop because registSuccessor may have
	 * created the node after the first lookup.
	 */
	public void registBuddy(UDict dict) throws UTLFException {
		final long e = dict.getInteger("EID",0L);
		if (e == 0) {
			return;
		}
		final EdbEID eid = new EdbEID((int)e);
		if (dict.getBoolean("Solo",false)) {
			s_solos.add(eid);
		}
		
		Buddy buddy = m_buddies.get(eid);
		
		for (UDict bdict : dict.getObjectList(UDict.class, "Buddies")) {
			final EdbEID beid = new EdbEID((int)bdict.getInteger("EID",0L));
			if (!beid.isValid()) {
				continue;
			}
			if (buddy == null) {
				m_buddies.put(eid, buddy = new Buddy(eid));
			}
			buddy.s_buddies.add(beid);
			s_budied.add(beid);
		}
		
		for (UDict bdict : dict.getObjectList(UDict.class, "Successors")) {
			final EdbEID beid = new EdbEID((int)bdict.getInteger("EID",0L));
			if (!beid.isValid()) {
				continue;
			}
			registSuccessor(eid, beid);
		}

		buddy = m_buddies.get(eid);
		for (UDict bdict : dict.getObjectList(UDict.class, "Predecessors")) {
			final EdbEID beid = new EdbEID((int)bdict.getInteger("EID",0L));
			if (!beid.isValid()) {
				continue;
			}
			if (buddy == null) {
				m_buddies.put(eid, buddy = new Buddy(eid));
			}
			buddy.s_predecessors.add(beid);
			Buddy bbuddy = m_buddies.get(beid);
			if (bbuddy == null) {
				m_buddies.put(beid, bbuddy = new Buddy(beid));
			}
			bbuddy.s_successors.add(eid);
		}
	}
	
	/**
	 * True when any recorded successor of eid is in eids; an unknown eid gives false.
	 */
	public boolean buddyIsSucceededBy(EdbEID eid,Set<EdbEID> eids) {
		final Buddy buddy = m_buddies.get(eid);
		if (buddy == null) {
			return false;
		}
		for (EdbEID e : buddy.s_successors) {
			if (eids.contains(e)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Buddies come first and then predecessors, each in insertion order; an unknown eid gives a
	 * new empty list.
	 */
	public List<EdbEID> getBuddies(EdbEID eid) {
		if (m_buddies.containsKey(eid)) {
			final Buddy buddy = m_buddies.get(eid);
			List<EdbEID> list = new ArrayList<>(buddy.s_buddies);
			list.addAll(buddy.s_predecessors);
			return list;
		} else {
			return new ArrayList<>();
		}
	}
	
	/**
	 * Null when eid has no node, or when no stratum was stored for pre.
	 */
	public WorksStratum<? extends WorksBody,? extends WorksBody> getPredecessor(EdbEID eid,EdbEID pre) {
		if (m_buddies.containsKey(eid)) {
			return m_buddies.get(eid).m_predecessors.get(pre);
		}
		return null;
	}
	
	/**
	 * Factory used to build a WorksBody for one EID over a given period.
	 */
	@FunctionalInterface
	public interface WorksBodyCreator<T extends WorksBody> {
		public T create(WorksManager mngr,EdbEID eid,EdbDate2 period);
	}
}
