/*
 * Loads budget records from UTLF files in a directory, links each project budget entry to
 * researchers, and totals entries into counts and amounts per funding category. load must run
 * first: it fills the year-and-project map of credit and income numbers from the credit and income
 * files, then reads the project budget file, storing each entry by its BID in m_budgets and
 * attaching that BID to ErdPerson objects by e-Rad number or through an optional delegation file.
 * The accumulate, find and print methods then group entries by source name and call
 * getProjectCount, which counts only entries whose project has a record in that map for the year.
 * ABudget wraps one BID as a table row provider.
 */
package jp.ac.ixteria.edb.erd;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.TextProgress;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ERAD;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PA;
import jp.ac.ixteria.db.logistics.SA;
import jp.ac.ixteria.db.logistics.fa.Budget;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.edb.EdbDoc;

public class ErdBudget {
public ErdBudget() {
	
}

/**
 * Column headers for the three prefix cells ABudget.createTablePrefix emits, in the same order:
 * executor, project name, fiscal year.
 */
static ErdTable.TColumns erd_budgetColumns = new ErdTable.TColumns(
	new ErdTable.ColumnDescription("代表者","研究プロジェクトの代表者","財務システム"),
	new ErdTable.ColumnDescription("プロジェクト","研究プロジェクトの名称","財務システム"),
	new ErdTable.ColumnDescription("年度","予算年度","財務システム")
);

/**
 * Table row for a single budget entry; as an inner class it reads the enclosing instance's
 * m_budgets.
 */
class ABudget implements ErdTable.DataProvider {
	UTLFId budgetID;
	ABudget(UTLFId id){
		budgetID = id;
	}
	@Override
	public EdbDoc.Container createTablePrefix(String link,String anc){
		EdbDoc.Container container = new EdbDoc.Container();
	    UDict dict = null;
	    // A null id, or an id distributeBudget never stored, yields three empty cells, so the row
	    // keeps the three-column layout of erd_budgetColumns.
	    if(budgetID!=null){ dict=m_budgets.get(budgetID); }
	    if(dict!=null){
			container.add(EdbDoc.createCell(dict.getText(Budget.Path_ExecutorName,"")));
			container.add(EdbDoc.createCell(dict.getText(Budget.Path_ProjectName,"")));
			container.add(EdbDoc.createCell(dict.getText(Budget.Path_FiscalYear,"")));
	    } else {
			container.add(EdbDoc.createCell());
			container.add(EdbDoc.createCell());
			container.add(EdbDoc.createCell());
	    }
		return container;
	}

	/**
	 * Totals just this one BID through the shared ErdCommon.erd_budget instance with year 0, then
	 * overwrites the caller's rd with those totals and points it back at this row with no link or
	 * anchor; the passed rd is returned, not the fresh one.
	 */
	ErdTable.RD_Income getTableRD(ErdTable.RD_Income rd){
		ErdTable.RD_Income r = new ErdTable.RD_Income();
		HashSet<UTLFId> set = new HashSet<>();
		set.add(budgetID);
		ErdCommon.erd_budget.accumulate(r,set,0);
		rd.copyFrom(r);
		rd.provider = this;
		rd.link = null;
		rd.anchor = null;
		return rd;
	}
}
ABudget createABudget(UTLFId id){
	return new ABudget(id);
}

/**
 * Per year and project code, the distinct credit management numbers and donation income numbers
 * collected by loadProject.
 */
class ProjectSet {
	HashSet<String> s_creditNo = new HashSet<>();
	HashSet<String> s_incomeNo = new HashSet<>();
	ProjectSet(){}
}
/**
 * Keys are built as year + ":" + project code, e.g. 2020 and "AB12" give "2020:AB12";
 * getProjectCount, isRealIncome and findBudgetGASR skip entries with no key here.
 */
private Map<String /*year+":"+ProjectCode*/,ProjectSet> m_yproject2set = new HashMap<>();

/**
 * Adds the number at p of each entry in u to its project's credit or income set. Credit entries
 * count unless their account name is 寄附金債務; income entries count only when the source name is
 * 寄附金収入. Entries with an invalid project or number are skipped, and repeated numbers collapse in
 * the sets.
 */
private void loadProject(int year,UTLF u,Map<String,ProjectSet> map,UPath p,boolean isCredit) throws UTLFException {
	for(UDict dict : u.getObjectList(UDict.class)){
		String pro = dict.getText("プロジェクト","");
		String no  = dict.getText(p,"");
		boolean valid = isCredit?
				!"寄附金債務".equals(dict.getText(new UPath("勘定科目","名称"),"")):
				"寄附金収入".equals(dict.getText(Budget.Path_SourceName,""));
		if(valid &&
			TextUtility.textIsValid(pro) &&
			TextUtility.textIsValid(no)){
			ProjectSet ps = map.get(year+":"+pro);
			if(ps==null) { map.put(year+":"+pro,ps=new ProjectSet()); }
			if(isCredit){
				ps.s_creditNo.add(no);
			} else {
				ps.s_incomeNo.add(no);
			}
		}
	}
}

/**
 * Must be called before any lookup method. Credit numbers are loaded before income numbers into
 * the same map, and projects that end up with both kinds are reported on stderr but kept. A
 * missing delegation.utlf leaves delegationDict null, so distributeBudget then does no delegation
 * lookups. Only the PRJ-M file is distributed, keyed by executor code.
 */
public boolean load(int year,File dir) throws UTLFException, IOException {
	loadProject(year,new UTLF(new File(dir,"budget-CREDIT.utlf")),m_yproject2set,new UPath("債権","管理NO"),true);
	loadProject(year,new UTLF(new File(dir,"budget-INCOME.utlf")),m_yproject2set,new UPath("入金","NO"),false);
	for(String ypro:m_yproject2set.keySet()){
		ProjectSet ps = m_yproject2set.get(ypro);
		if(ps.s_creditNo.size()>0 && ps.s_incomeNo.size()>0){
			System.err.println("Project: ERROR : "+ypro+" "+ps.s_creditNo+" "+ps.s_incomeNo);
		}
	}
	File delegationFile = new File(dir,"delegation.utlf");
	UDict delegationDict = null;
	if(delegationFile.exists()){
		delegationDict = new UTLF(delegationFile).getContentDict();
	}
	distributeBudget(new UTLF(new File(dir,"budget-PRJ-M.utlf")),BT.PM,delegationDict,Budget.Path_ExecutorCode);
	return true;
}
/**
 * Budget file kinds; load passes only PM, and only PM takes the person-linking branch in
 * distributeBudget.
 */
enum BT {
	M,
	J,
	PM,
	PJ
}

/**
 * Groups budget entries into the five counted funding categories by source name; each category is
 * a set, so repeated adds of an equal entry keep one copy.
 */
static class BudgetPM {
	Set<UDict> gasr = new HashSet<>(); //科研費補助金(文部科学省),科研費補助金(厚生労働省),科研費補助金(その他),
	Set<UDict> contract = new HashSet<>(); //受託研究収入(国),受託研究収入(国以外),								受託研究収入(間接経費)
	Set<UDict> collaboration = new HashSet<>(); //共同研究収入(国),共同研究収入(国以外),							共同研究収入(間接経費)
	Set<UDict> donation = new HashSet<>(); //寄附金収入,
	Set<UDict> etc = new HashSet<>(); //受託事業収入(国),受託事業収入(国以外),受託事業収入(自己収入),受託事業収入(間接経費)
	//集計対象外
	//運営費交付金(プロジェクト),徳島大学収入(プロジェクト),研究関連収入(プロジェクト),
	//目的積立金(プロジェクト),預り補助金,
	void add(UDict dict){
		// Sources listed as 集計対象外 are dropped silently; any other unlisted name is reported on
		// stderr and dropped.
		String source = dict.getText(Budget.Path_SourceName,"");
		switch(source){
		case "科研費補助金(文部科学省)":
		case "科研費補助金(厚生労働省)":
		case "科研費補助金(その他)":
			gasr.add(dict);
			break;
		case "受託研究収入(国)":
		case "受託研究収入(国以外)":
		case "受託研究収入(間接経費)":
			contract.add(dict);
			break;
		case "共同研究収入(国)":
		case "共同研究収入(国以外)":
		case "共同研究収入(間接経費)":
			collaboration.add(dict);
			break;
		case "寄附金収入":
			donation.add(dict);
			break;
		case "受託事業収入(国)":
		case "受託事業収入(国以外)":
		case "受託事業収入(自己収入)":
		case "受託事業収入(間接経費)":
			etc.add(dict);
			break;
		case "運営費交付金(プロジェクト)":
		case "徳島大学収入(プロジェクト)":
		case "研究関連収入(プロジェクト)":
		case "目的積立金(プロジェクト)":
		case "預り補助金":
			break;
		default:
			System.err.println("Unknown 財源名称: "+source);
			break;
		}
	}
	/**
	 * Merges this object's entries into pm; this object is left unchanged.
	 */
	void accumulate(BudgetPM pm){
		pm.gasr.addAll(gasr);
		pm.contract.addAll(contract);
		pm.collaboration.addAll(collaboration);
		pm.donation.addAll(donation);
		pm.etc.addAll(etc);
	}
}
/**
 * Id handlers for e-Rad numbers and for personnel and student ids, used to look up the equivalent
 * ids of a person.
 */
static ERAD.RIDHandler utlfIdHandler_erad = ERAD.eradHandler;
static Logistics.IdHandler utlfIdHandler_pid = PA.idHandler_Personnel;
static Logistics.IdHandler utlfIdHandler_sid = SA.idHandler_Student;
/**
 * BID to budget entry, filled by distributeBudget; an entry with several BID references is stored
 * under its first one only.
 */
Map<UTLFId,UDict> m_budgets = new HashMap<>();
/**
 * Attaches bid to every ErdPerson reached through the e-Rad ids equivalent to person. Returns
 * false only when person cannot be resolved; it returns true even when no ErdPerson matches.
 */
private boolean distributeToPerson(UTLFId bid,UTLFId person) throws UTLFException, IOException {
	if(ErdCommon.utlfResolver.resolve(person)==null) {
		System.err.println("ErdBudget.distributeToPerson: delegation is illegal : "+person);
		return false;
	}
	for(Logistics.Id erRad2:ErdCommon.eqIdRetriever.retrieveEqIds(person,utlfIdHandler_erad)){
		ErdPerson p = ErdCommon.m_eRad_person.get(erRad2);
		if(p!=null){
			p.s_budget_incomes.add(bid);
		}
	}
	return true;
}

/**
 * BIDs that distributeToPerson attached to a person through the delegation dictionary.
 */
Set<UTLFId> s_delegated = new HashSet<>();

/**
 * For each entry in u, records it under its BID, then for PM attaches the BID to the responsible
 * person; progress is printed to stderr.
 */
private void distributeBudget(UTLF u,BT type,UDict delegation,UPath ppath) throws UTLFException, IOException {
	TextProgress tprog = new TextProgress(System.err,256,1024);
	tprog.begin();
	for(UDict dict : u.getObjectList(UDict.class)){
		tprog.incrementAndGet();
		UTLFId bid = null;
		// Only the first BID reference is used; with none, bid stays null and the entry is not
		// stored, though it still goes through the person steps below.
		for(UReference ur:dict.getObjectList(UReference.class,new UPath("BID"))){
			bid = ur.toUTLFId();
			m_budgets.put(bid,dict);
			break;
		}
		// With no person path the entry is only stored.
		if(ppath==null) continue;
		String id = dict.getText(ppath,"");
		if(!TextUtility.textIsValid(id)) continue;
		if(type==BT.PM){
			//先頭"00"の10桁はe-Rad番号
			if(id.length()==10 && id.startsWith("00")){
				UTLFId eRad = utlfIdHandler_erad.createId(id.substring(2));
				ErdPerson p = null;
				for(Logistics.Id erRad2:ErdCommon.eqIdRetriever.retrieveEqIds(eRad,utlfIdHandler_erad)){
					p = ErdCommon.m_eRad_person.get(erRad2);
					if(p!=null) break;
				}
				if(p!=null){
					p.s_budget_incomes.add(bid);
				} else {
					if(ErdCommon.eqIdRetriever.retrieveEqIds(eRad,utlfIdHandler_pid,utlfIdHandler_sid).size()>0){
					} else {
						System.err.println("eRad: "+eRad+" is not found.");
					}
				}
				continue;
			}
			// Executor codes ending in 000000 get no person link and no report.
			if(id.endsWith("000000")){
				continue;
			}
			
			// Entries whose begin amount is not positive are neither linked nor reported.
			if(dict.getInteger(Budget.Path_BeginAmount,0)<=0) continue;
	
						boolean found = false;
			// Delegation is looked up first under 代表者 and the executor code; only when that gives
			// no node at all is it looked up under BID and bid. Each reference found goes to
			// distributeToPerson, and a success marks the BID as delegated. A node that exists but
			// fails still sets found, so the entry is not reported below.
			if(delegation!=null){
				for(UObject uo : delegation.getNodeObjectList(UObject.class,new UPath("代表者",id))){
					found = true;
					if(uo.isReference() &&
						distributeToPerson(bid,uo.asReference().toUTLFId())){
						s_delegated.add(bid);
					}
				}
				if(!found && bid!=null){
					for(UObject uo : delegation.getNodeObjectList(UObject.class,new UPath("BID",bid.toString()))){
						found = true;
						if(uo.isReference() &&
							distributeToPerson(bid,uo.asReference().toUTLFId())){
									s_delegated.add(bid);
						}
					}
				}
			}
			
			// Unlinked entries are reported only for direct-funding source names; indirect and
			// excluded sources stay silent, and unknown names are reported as unknown.
			if(found==false){
				String source = dict.getText(Budget.Path_SourceName,"");
				switch(source){
				case "科研費補助金(文部科学省)":
				case "科研費補助金(厚生労働省)":
				case "科研費補助金(その他)":
				case "受託研究収入(国)":
				case "受託研究収入(国以外)":
				case "共同研究収入(国)":
				case "共同研究収入(国以外)":
				case "寄附金収入":
				case "受託事業収入(国)":
				case "受託事業収入(国以外)":
					System.err.println("distributeBudget: "+dict.getText(Budget.Path_FiscalYear,"")+"-"+id+" is not found. ("+source+")");
					break;
				case "受託事業収入(自己収入)":
				case "受託研究収入(間接経費)":
				case "共同研究収入(間接経費)":
				case "受託事業収入(間接経費)":
				case "運営費交付金(プロジェクト)":
				case "徳島大学収入(プロジェクト)":
				case "研究関連収入(プロジェクト)":
				case "目的積立金(プロジェクト)":
				case "預り補助金":
					break;
				default:
					System.err.println("Unknown 財源名称: "+source);
					break;
				}
				
			}
		}
	}
	tprog.end();
}

/**
 * Prints each category's distinct project count and amount to stderr, the amount divided by 1000,
 * e.g. 2500000 prints as 2500.0.
 */
void printBudget(BudgetPM pm,int year){
	String name = "";
	//科研費補助金(文部科学省),科研費補助金(厚生労働省),科研費補助金(その他),
	BudgetTotal bt = getProjectCount(
		pm.gasr,Budget.Path_ProjectCode,Budget.Path_BeginAmount,false,false,true,name,year,"科学研究費補助金");
	System.err.println(new UPath("科学研究費補助金","件数",""+year)+" : "+bt.count);
	System.err.println(new UPath("科学研究費補助金","金額",""+year)+" : "+(bt.amount/1000));
	//受託研究収入(国),受託研究収入(国以外),								受託研究収入(間接経費)
	bt = getProjectCount(
		pm.contract,Budget.Path_ProjectCode,Budget.Path_BeginAmount,false,false,false,name,year,"受託研究");
	System.err.println(new UPath("受託研究","件数",""+year)+" : "+bt.count);
	System.err.println(new UPath("受託研究","金額",""+year)+" : "+(bt.amount/1000));
	//共同研究収入(国),共同研究収入(国以外),							共同研究収入(間接経費)
	bt = getProjectCount(
		pm.collaboration,Budget.Path_ProjectCode,Budget.Path_BeginAmount,false,false,false,name,year,"共同研究");
	System.err.println(new UPath("共同研究","件数",""+year)+" : "+bt.count);
	System.err.println(new UPath("共同研究","金額",""+year)+" : "+(bt.amount/1000));
	//寄附金収入,
	bt = getProjectCount(
		pm.donation,Budget.Path_ProjectCode,Budget.Path_BeginAmount,false,true,false,name,year,"奨学寄附金");
	System.err.println(new UPath("奨学寄附金","件数",""+year)+" : "+bt.count);
	System.err.println(new UPath("奨学寄附金","金額",""+year)+" : "+(bt.amount/1000));
	//受託事業収入(国),受託事業収入(国以外),受託事業収入(自己収入),受託事業収入(間接経費)
	bt = getProjectCount(
		pm.etc,Budget.Path_ProjectCode,Budget.Path_BeginAmount,false,false,false,name,year,"その他の外部資金");
	System.err.println(new UPath("その他の外部資金","採択件数",""+year)+" : "+bt.count);
	System.err.println(new UPath("その他の外部資金","採択金額",""+year)+" : "+(bt.amount/1000));
}

/**
 * Adds, per category, the counts and amounts of the given BIDs into rd; BIDs not in m_budgets are
 * ignored. Donations are counted by credit and income numbers and grant-in-aid with its code
 * merging. Because counts are added, calling this twice on the same rd sums a shared project twice
 * rather than merging it.
 */
void accumulate(ErdTable.RD_Income rd,Set<UTLFId> bids,int year){
	String name = "";
	BudgetPM pm = new BudgetPM();
	for(UTLFId bid:bids){
		UDict d = m_budgets.get(bid);
		if(d==null) continue;
		pm.add(d);
	}
	
	//科研費補助金(文部科学省),科研費補助金(厚生労働省),科研費補助金(その他),
	BudgetTotal bt = getProjectCount(
		pm.gasr,Budget.Path_ProjectCode,Budget.Path_BeginAmount,false,false,true,name,year,"科学研究費補助金");
	rd.gasr.count += bt.count;
	rd.gasr.amount += bt.amount;
	//受託研究収入(国),受託研究収入(国以外),								受託研究収入(間接経費)
	bt = getProjectCount(pm.contract,Budget.Path_ProjectCode,Budget.Path_BeginAmount,false,false,false,name,year,"受託研究");
	rd.contract.count += bt.count;
	rd.contract.amount += bt.amount;
	//共同研究収入(国),共同研究収入(国以外),							共同研究収入(間接経費)
	bt = getProjectCount(pm.collaboration,Budget.Path_ProjectCode,Budget.Path_BeginAmount,false,false,false,name,year,"共同研究");
	rd.collaboration.count += bt.count;
	rd.collaboration.amount += bt.amount;
	//寄附金収入,
	bt = getProjectCount(pm.donation,Budget.Path_ProjectCode,Budget.Path_BeginAmount,false,true,false,name,year,"奨学寄附金");
	rd.donation.count += bt.count;
	rd.donation.amount += bt.amount;
	//受託事業収入(国),受託事業収入(国以外),受託事業収入(自己収入),受託事業収入(間接経費)
	bt = getProjectCount(pm.etc,Budget.Path_ProjectCode,Budget.Path_BeginAmount,false,false,false,name,year,"その他の外部資金");
	rd.etc.count += bt.count;
	rd.etc.amount += bt.amount;
}

/**
 * A code counts unless it is invalid or has 'K' at index 8 or 9; a valid code shorter than 10
 * characters always counts. E.g. 12345678K0 is rejected, 1234567890 is accepted.
 */
private boolean countableProjectCode(String pcode){
	if(!TextUtility.textIsValid(pcode)) return false;
	if(pcode.length()<10) return true;
	if(pcode.charAt(8)=='K') return false;
	if(pcode.charAt(9)=='K') return false;
	return true;
}

/**
 * count holds a number of distinct keys and amount a sum of begin amounts; both are doubles.
 */
static class BudgetTotal {
	double count = 0;
	double amount = 0;
	void accumulate(BudgetTotal bt){
		count += bt.count;
		amount += bt.amount;
	}
	BudgetTotal duplicate(){
		BudgetTotal bt = new BudgetTotal();
		bt.count = count;
		bt.amount = amount;
		return bt;
	}
}
/**
 * Sums begin amounts and counts distinct keys over dicts. An entry is skipped when its source is
 * indirect (unless include_indirect), its amount is not positive or unreadable, its code is not
 * countable, or there is no project record for the year and code.
 */
private BudgetTotal getProjectCount(Set<UDict> dicts,UPath path,UPath apath,
	boolean include_indirect,boolean countIncome,boolean isGASR,String on,int year,String kn){
	BudgetTotal bt = new BudgetTotal();
	Set<String> set = new HashSet<>();
	for(UDict dict : dicts){
		if(!include_indirect){
			String src = dict.getText(Budget.Path_SourceCode,"");
			if(TextUtility.textIsValid(src) && Budget.isIndirectSource(src)) continue;
		}
		long amount = 0;
		try {
			amount = dict.getInteger(apath,0);
		} catch(UTLFException ex){
			System.err.println(ex);
		}
		if(amount<=0) continue;
		String project_code = dict.getText(path,"");
		if(!countableProjectCode(project_code)){
			continue;
		}
		if(year==0){
			try {
				year = (int)dict.getInteger(Budget.Path_FiscalYear,0);
			} catch(UTLFException ex){
				System.err.println(ex);
				continue;
			}
		}
		ProjectSet ps = m_yproject2set.get(year+":"+project_code);
		if(ps==null){
			continue;
		}
		// With countIncome the keys are code-number pairs, so project P with credit numbers {A,B}
		// adds P-A and P-B and counts as 2.
		if(countIncome){
			for(String s:ps.s_creditNo){
				set.add(project_code+"-"+s);
			}
			for(String s:ps.s_incomeNo){
				set.add(project_code+"-"+s);
			}
		} else {
			// For grant-in-aid with a 10-character code and a source code starting 10611, the last
			// two characters become 00, so 1234567801 and 1234567802 count once as 1234567800;
			// amounts are still summed per entry.
			if(isGASR && project_code.length()==10){
				String src = dict.getText(Budget.Path_SourceCode,"");
				if(TextUtility.textIsValid(src) && src.startsWith("10611")){
					set.add(project_code.substring(0,8)+"00");
				} else {
					set.add(project_code);
				}
			} else {
				set.add(project_code);
			}
		}
		bt.amount += amount;
	}
	bt.count = set.size();
	return bt;
}

boolean isDirectIncome(UDict dict) throws UTLFException {
	return !Budget.isIndirectSource(dict.getText(Budget.Path_SourceCode,""));
}

/**
 * Applies the same gate as getProjectCount, taking the year from the entry itself: positive begin
 * amount, countable code, and a project record for that fiscal year and code. Read errors
 * propagate to the caller.
 */
boolean isRealIncome(UDict dict) throws UTLFException {
	long amount = dict.getInteger(Budget.Path_BeginAmount,0);
	if(amount<=0) return false;
	String code = dict.getText(Budget.Path_ProjectCode,"");
	if(!countableProjectCode(code)) return false;
	int year = (int)dict.getInteger(Budget.Path_FiscalYear,0);
	ProjectSet ps = m_yproject2set.get(year+":"+code);
	if(ps==null) return false;
	return true;
}

/**
 * Totals grant-in-aid entries for year whose code starts with pn and whose source name is in
 * s_sources. With s_budgets null it scans every stored entry, leaving out those whose executor
 * code has the 10-character 00-prefixed e-Rad form.
 */
BudgetTotal findBudgetGASR(Set<UTLFId> s_budgets,int year,String pn,Set<String> s_sources){
	BudgetTotal bt = new BudgetTotal();
	Set<String> set = new HashSet<>();
	HashSet<UDict> s_bids = new HashSet<>();
	if(s_budgets!=null){
		for(UTLFId bid:s_budgets){
			UDict dict = m_budgets.get(bid);
			if(dict==null) continue;
			if(!s_sources.contains(dict.getText(Budget.Path_SourceName,""))) continue;
			s_bids.add(dict);
		}
	} else {
		for(UDict dict:m_budgets.values()){
			String project_code = dict.getText(Budget.Path_ProjectCode,"");
			if(!countableProjectCode(project_code)) continue;
			if(!project_code.startsWith(pn)) continue;
			if(!s_sources.contains(dict.getText(Budget.Path_SourceName,""))) continue;
			String person = dict.getText(Budget.Path_ExecutorCode,"");
			if(TextUtility.textIsValid(person) && person.length()==10 && person.startsWith("00")) continue;
			for(UReference bid : dict.getNodeObjectList(UReference.class,new UPath("BID"))){
				try {
					if(s_delegated.contains(bid.toUTLFId())){
					}
				} catch(UTLFException ex){
					System.err.println(ex);
				}
			}
			s_bids.add(dict);
		}
	}
	for(UDict dict : s_bids){
		try {
			if(dict.getInteger(Budget.Path_FiscalYear,0)!=year) continue;
		} catch(UTLFException ex){
			System.err.println(ex);
			continue;
		}
		if(Budget.isIndirectSource(dict.getText(Budget.Path_SourceCode,""))) continue;
		long amount = 0;
		try {
			amount = dict.getInteger(Budget.Path_BeginAmount,0);
		} catch(UTLFException ex){
			System.err.println(ex);
		}
		String project_code = dict.getText(Budget.Path_ProjectCode,"");

		if(!countableProjectCode(project_code)) continue;
		if(!project_code.startsWith(pn)) continue;
		ProjectSet ps = m_yproject2set.get(year+":"+project_code);
		// Only 10-character codes with a project record are summed, and only those whose source
		// code starts with 10611 add a key, merged to 8 characters plus 00 as in getProjectCount.
		if(ps==null || project_code.length()!=10) continue;
		String src = dict.getText(Budget.Path_SourceCode,"");
		if(TextUtility.textIsValid(src) && src.startsWith("10611")){
			set.add(project_code.substring(0,8)+"00");
		}
		bt.amount += amount;
	}
	bt.count = set.size();
	return bt;
}

/**
 * Source-name sets in the form findBudget and findBudgetGASR take as s_sources.
 */
static HashSet<String> s_JUIR_source_grant_in_aid_MEXT = new HashSet<>(Arrays.asList(
	"科研費補助金(文部科学省)"
));
static HashSet<String> s_JUIR_source_grant_in_aid_MHLW = new HashSet<>(Arrays.asList(
	"科研費補助金(厚生労働省)"
));
static HashSet<String> s_JUIR_source_grant_in_aid_ETC = new HashSet<>(Arrays.asList(
	"科研費補助金(その他)"
));
static HashSet<String> s_JUIR_source_fund_contract = new HashSet<>(Arrays.asList(
	"受託研究収入(国)",
	"受託研究収入(国以外)"
));
static HashSet<String> s_JUIR_source_fund_collaboration = new HashSet<>(Arrays.asList(
	"共同研究収入(国)",
	"共同研究収入(国以外)"
));
static HashSet<String> s_JUIR_source_donation = new HashSet<>(Arrays.asList(
	"寄附金収入"
));
static HashSet<String> s_JUIR_source_fund_etc = new HashSet<>(Arrays.asList(
	"受託事業収入(国)",
	"受託事業収入(国以外)",
	"受託事業収入(自己収入)"
));

/**
 * Narrows s_budgets, which must not be null, to stored entries with a listed source name, then
 * counts them by credit and income numbers via getProjectCount, excluding indirect sources.
 */
BudgetTotal findBudget(Set<UTLFId> s_budgets,int year,Set<String> s_sources){
	BudgetTotal bt = new BudgetTotal();
	Set<String> set = new HashSet<>();
	HashSet<UDict> s_bids = new HashSet<>();
	for(UTLFId bid:s_budgets){
		UDict dict = m_budgets.get(bid);
		if(dict==null) continue;
		if(!s_sources.contains(dict.getText(Budget.Path_SourceName,""))) continue;
		s_bids.add(dict);
	}
	return getProjectCount(s_bids,Budget.Path_ProjectCode,Budget.Path_BeginAmount,false,true,false,"",year,"");
}

/**
 * Six cells for one budget entry: source name, fiscal year, project name, project code, executor
 * name and begin amount; a missing number shows as 0.
 */
static EdbDoc.Container createBudgetCells(UDict dict) throws UTLFException {
	EdbDoc.Container container = new EdbDoc.Container();
	container.add(EdbDoc.createCell(dict.getText(Budget.Path_SourceName,"")));
	container.add(EdbDoc.createCell(new EdbDoc.IntegerText(dict.getInteger(Budget.Path_FiscalYear,0))));
	container.add(EdbDoc.createCell(dict.getText(Budget.Path_ProjectName,"")));
	container.add(EdbDoc.createCell(dict.getText(Budget.Path_ProjectCode,"")));
	container.add(EdbDoc.createCell(dict.getText(Budget.Path_ExecutorName,"")));
	container.add(EdbDoc.createCell(new EdbDoc.IntegerText(dict.getInteger(Budget.Path_BeginAmount,0))));
	return container;
}

}
