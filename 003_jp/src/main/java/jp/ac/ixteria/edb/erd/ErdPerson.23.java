package jp.ac.ixteria.edb.erd;

import java.awt.image.ImageObserver;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ERAD;
import jp.ac.ixteria.db.logistics.KAKEN;
import jp.ac.ixteria.db.logistics.kaken.GrantAward;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.telvabex.CKPI;

public class ErdPerson implements ImageObserver, ErdTable.DataProvider {

	static ERAD.RIDHandler idhdr_ERAD_RID=ERAD.eradHandler;
	
	Set<UTLFId> s_erad_rid=new TreeSet<>();
	
	HashSet<UTLFId> s_budget_incomes=new HashSet<>();
	
	private String getJUIR_grant_in_aid_role(GrantAward ga){
		String role="代表";
		GrantAward.GA_Member m=ga.getPrincipalInvestigator();
		if(m!=null){
		  String id=m.getId();
		  // A principal investigator whose number is one of this person's e-Rad numbers makes the
		  // role 代表. Otherwise the PI's institution decides between an internal and an external
		  // co-investigator. With no PI the role stays 代表.
		  if(TextUtility.textIsValid(id) && s_erad_rid.contains(idhdr_ERAD_RID.createId(id))){
			role="代表";
		  }else if("徳島大学".equals(m.getInstitution().get(MLText.JA))){
			role="分担（学内）";
		  }else{
			role="分担（学外）";
		  }
		}
		return role;
	}
	public void createJUIR_grant_in_aid(JUIR.Creator creator){
		int year=creator.getDate().year();
		Set<GrantAward> s_ga=new TreeSet<>();
		for(UTLFId id_erad:s_erad_rid){
			String erad=idhdr_ERAD_RID.getResearcherNumber(id_erad);
			try{
				UTLF u=ErdCommon.utlfResolver.resolve(KAKEN.idHandler_API_GrantAwards_XML.createId(erad));
				if(u!=null){
					for(GrantAward ga:GrantAward.parse(u,null)){
						GrantAward.GA_Member m=ga.getMember(erad);
						// An award is kept when this researcher is not listed as a member or is
						// listed and has not declined.
						if(m==null || !m.isDeclined()){
							s_ga.add(ga);
						}
					}
				}
			}catch(UTLFException|IOException ex){
				System.err.println(ex);
			}
		}
		Map<String,GrantAward> m_year_ga=new HashMap<String,GrantAward>();
		for(GrantAward ga:s_ga){
			GrantAward.GA_PeriodOfAward period=ga.getPeriodOfAward();
			// Both fiscal-year bounds are inclusive. Awards are keyed by award number, so
			// duplicates collapse into one entry.
			if(year>=period.getStartFiscalYear() && period.getEndFiscalYear()>=year){
				m_year_ga.put(ga.getAwardNumber(),ga);
			}
		}
		ArrayList<UDict> l_divide=new ArrayList<>();
		for(UTLFId rid:s_erad_rid){
			l_divide.addAll(creator.getKakenDivideList(rid));
		}
		Set<String> s_printed=new HashSet<>();
		for(UDict dict:l_divide){
			try{
				// A missing 年度 reads as 0 and never matches, so that entry is skipped.
				if(dict.getInteger(new UPath("年度"),0L)!=year) continue;
				String pn=dict.getText(new UPath("課題番号"),"");
				// s_printed is shared with the award loop below, so a project already recorded
				// from the divide list is never recorded again from m_year_ga.
				if(!s_printed.add(pn)) continue;
				// 直接・間接
				UObject uo;
				// The direct amount is taken from the first path that exists, in this order:
				// requested amount, required amount, this year's direct amount, then the plain
				// direct amount.
				uo=dict.getNodeObject(new UPath("金額","本年度","直接","請求額"));
				if(uo==null) uo=dict.getNodeObject(new UPath("金額","本年度","直接","所要額"));
				if(uo==null) uo=dict.getNodeObject(new UPath("金額","本年度","直接"));
				if(uo==null) uo=dict.getNodeObject(new UPath("金額","直接"));
				long direct=0l;
				if(uo!=null){
					direct=TextUtility.textToInteger(uo.getText());
				}
				// Entries with no direct amount, or a zero one, produce no record.
				if(direct==0l) continue;
				// The default ratio is used when the award cannot be found or has no positive
				// direct cost. Direct 1,000,000 gives indirect 300,000 and total 1,300,000.
				double di_ratio=0.3;
				GrantAward ga=creator.getGrantAward(pn);
				if(ga==null){
					System.err.println("Warning GrantAward : ("+year+") "+pn+" is not found. "+getPrimaryResearcherNumber());
				}else{
					long ga_total=-1,ga_direct=-1,ga_indirect=-1;
					GrantAward.GA_AwardAmount aa=ga.getAwardAmount(year);
					if(aa==null) aa=ga.getAwardAmount();
					if(aa!=null){
						ga_total=aa.getTotalCost();
						ga_direct=aa.getDirectCost();
						ga_indirect=aa.getIndirectCost();
					}
					if(ga_direct>0)
						di_ratio=((double)ga_indirect)/ga_direct;
				}
				// The cast truncates toward zero, so fractional yen are dropped.
				long indirect=(long)(direct*di_ratio);
				long total=direct+indirect;
				CKPI.Record record=creator.createRecord(this);
				record.put("直接間接経費合計額",""+total);
				if(ga!=null) record.put("新規_継続区分",(ga.getFirstAwardYear()==year)?"新規":"継続");
				if(ga!=null) record.put("代表区分",getJUIR_grant_in_aid_role(ga));
				record.put("直接経費",""+direct);
				record.put("間接経費",""+indirect);
				record.put("制度名","科学研究費補助金事業");
				if(ga!=null) record.put("種目",ga.getCategory().getText());
				else record.put("種目",dict.getText(new UPath("課題番号","研究種目"),""));
				record.put("課題番号",pn);
				if(ga!=null) record.put("題目",ga.getTitle().get(MLText.JA));
				if(ga!=null) record.put("備考",ga.createURL()+"\n間接経費は全体の直接経費と間接経費の比より算定した．");
				creator.add(record);
			}catch(UTLFException ex){
				System.err.println(ex);
			}
		}
		for(GrantAward ga:m_year_ga.values()){
			String pn=ga.getAwardNumber();
			if(!s_printed.add(pn)) continue;
			if(ga.getAwardAmount().getTotalCost()==0l) continue;
			int members=0,ourMembers=0;
			for(GrantAward.GA_Member m:ga.getMembers()){
				if(m.isDeclined()) continue;
				members++;
				String id=m.getId();
				if(TextUtility.textIsValid(id) && creator.isCountPerson(idhdr_ERAD_RID.createId(id))){
					ourMembers++;
				}
			}
			long ga_total=0l,ga_direct=0l,ga_indirect=0l;
			GrantAward.GA_AwardAmount aa=ga.getAwardAmount(year);
			if(aa!=null){
				ga_total=aa.getTotalCost();
				ga_direct=aa.getDirectCost();
				ga_indirect=aa.getIndirectCost();
			}else{
				// Per-year amounts that exist but lack this year skip the award. Only an award
				// with no per-year list is spread evenly over its years with integer division:
				// 3,000,000 over 3 years gives 1,000,000.
				if(ga.getAwardAmountList().size()>0) continue;
				int years=ga.getYears();
				aa=ga.getAwardAmount();
				ga_total=aa.getTotalCost()/years;
				ga_direct=aa.getDirectCost()/years;
				ga_indirect=aa.getIndirectCost()/years;
			}
			if(ga_total==0l) continue;
			double di_radio=((double)ga_indirect)/ga_total;
			// evaluate budget in the case of joint works
			if(members>1){
				ErdBudget.BudgetTotal bt=ErdCommon.erd_budget.findBudgetGASR(s_budget_incomes,year,pn,ErdBudget.s_JUIR_source_grant_in_aid_MEXT);
				if(bt!=null && bt.count>0){
					ga_direct=(long)bt.amount;
					ga_indirect=(long)(ga_direct*di_radio);
					ga_total=ga_direct+ga_indirect;
				}else if(ourMembers>0 && (bt=ErdCommon.erd_budget.findBudgetGASR(null,year,pn,ErdBudget.s_JUIR_source_grant_in_aid_MEXT))!=null && bt.count>0){
					ga_direct=((long)bt.amount)/ourMembers;
					ga_indirect=(long)(ga_direct*di_radio);
					ga_total=ga_direct+ga_indirect;
				}else{
					continue;// 複数メンバーかつ予算未計上の場合は計上しない
				}
			}
			if(ga_total==0l) continue;
			CKPI.Record record=creator.createRecord(this);
			record.put("直接間接経費合計額",""+ga_total);
			record.put("新規_継続区分",(ga.getFirstAwardYear()==year)?"新規":"継続");
			record.put("代表区分",getJUIR_grant_in_aid_role(ga));
			record.put("直接経費",""+ga_direct);
			record.put("間接経費",""+ga_indirect);
			record.put("制度名","科学研究費助成事業");
			record.put("種目",ga.getCategory().getText());
			record.put("課題番号",pn);
			record.put("題目",ga.getTitle().get(MLText.JA));
			record.put("備考",ga.createURL()+"\n間接経費は全体の直接経費と間接経費の比より算定した．");
			creator.add(record);
		}
		ErdBudget.BudgetTotal bt;
		// MHLW and other grant budgets are recorded as direct cost only, truncated to whole units,
		// and only when positive.
		bt=ErdCommon.erd_budget.findBudget(s_budget_incomes, year,ErdBudget.s_JUIR_source_grant_in_aid_MHLW);
		if(bt!=null && bt.amount>0.0){
			CKPI.Record record=creator.createRecord(this);
			record.put("直接間接経費合計額",""+(long)bt.amount);
			record.put("制度名","厚生労働科研費補助金");
			record.put("直接経費",""+(long)bt.amount);
			record.put("備考","直接経費のみ計上．");
			creator.add(record);
		}
		bt=ErdCommon.erd_budget.findBudget(s_budget_incomes, year,ErdBudget.s_JUIR_source_grant_in_aid_ETC);
		if(bt!=null && bt.amount>0.0){
			CKPI.Record record=creator.createRecord(this);
			record.put("直接間接経費合計額",""+(long)bt.amount);
			record.put("制度名","科学研究費補助金(その他)");
			record.put("直接経費",""+(long)bt.amount);
			record.put("備考","直接経費のみ計上．");
			creator.add(record);
		}
	}
	/**
	 * Checks are cumulative: check 1 requires A, 2 requires A and B, and 3 requires A, B and C.
	 * Empty text fails every level. On false the caller drops the record, including any field
	 * already put into it.
	 */
	private boolean putJUIREvalSheetData(CKPI.Record record,UDict item,int check){
		String text=item.getText(new UPath("Work","TEXT"),"");
		if(!TextUtility.textIsValid(text)) return false;
		if(check>=1 && item.getObject(new UPath("A"))==null) return false;
		if(check>=2 && item.getObject(new UPath("B"))==null) return false;
		if(check>=3 && item.getObject(new UPath("C"))==null) return false;
		record.put("備考",text);
		return true;
	}
	public void createJUIR_trial(JUIR.Creator creator){
		// No record is added.
		int year=creator.getDate().year();
		CKPI.Record record=creator.createRecord(this);
	}
	public void createJUIR_other(JUIR.Creator creator){
		// No record is added.
		int year=creator.getDate().year();
		CKPI.Record record=creator.createRecord(this);
	}
	public void createJUIR_invitation(JUIR.Creator creator){
		// No record is added.
		int year=creator.getDate().year();
		CKPI.Record record=creator.createRecord(this);
	}
	public void createJUIR_dispatch(JUIR.Creator creator){
		// No record is added.
		int year=creator.getDate().year();
		CKPI.Record record=creator.createRecord(this);
	}
	public void createJUIR_social_educ(JUIR.Creator creator){
		int year=creator.getDate().year();
		UDict dict=creator.getEvalSheetData(year,getPrimaryERAD_RID());
		// Without an evaluation sheet for this year no records are added.
		if(dict==null) return;
		for(UDict item:dict.getObjectList(UDict.class,new UPath("(3)","④"))){
			CKPI.Record record=creator.createRecord(this);
			if(!putJUIREvalSheetData(record,item,2)) continue;
			creator.add(record);
		}
		for(UDict item:dict.getObjectList(UDict.class,new UPath("(3)","⑤"))){
			CKPI.Record record=creator.createRecord(this);
			if(!putJUIREvalSheetData(record,item,2)) continue;
			creator.add(record);
		}
		for(UDict item:dict.getObjectList(UDict.class,new UPath("(3)","⑥"))){
			CKPI.Record record=creator.createRecord(this);
			if(!putJUIREvalSheetData(record,item,3)) continue;
			creator.add(record);
		}
	}
	public void createJUIR_external_committee(JUIR.Creator creator){
		int year=creator.getDate().year();
		UDict dict=creator.getEvalSheetData(year,getPrimaryERAD_RID());
		if(dict==null) return;
		// 学協会
		for(UDict item:dict.getObjectList(UDict.class,new UPath("(3)","②"))){
			CKPI.Record record=creator.createRecord(this);
			record.put("区分","学協会");
			if(!putJUIREvalSheetData(record,item,2)) continue;
			creator.add(record);
		}
		for(UDict item:dict.getObjectList(UDict.class,new UPath("(3)","③"))){
			CKPI.Record record=creator.createRecord(this);
			String kind="その他";
			// Only the exact selections "国" and "県，市" map to a specific kind. Anything else,
			// including a missing selection, becomes その他.
			switch(item.getText(new UPath("A","SELECTION"),"")){
			case "国":
				kind="政府";
				break;
			case "県，市":
				kind="自治体";
				break;
			default:
				kind="その他";
				break;
			}
			record.put("区分",kind);
			if(!putJUIREvalSheetData(record,item,2)) continue;
			creator.add(record);
		}
	}
	public void createJUIR_medical_care(JUIR.Creator creator){
		// No record is added.
		int year=creator.getDate().year();
		CKPI.Record record=creator.createRecord(this);
	}
	public void createJUIR_duty_add_allowance(JUIR.Creator creator){
		int year=creator.getDate().year();
		UDict dict=creator.getEvalSheetData(year,getPrimaryERAD_RID());
		if(dict==null) return;
		for(UDict item:dict.getObjectList(UDict.class,new UPath("(4)","③"))){
			CKPI.Record record=creator.createRecord(this);
			record.put("全学_部局_委員会別","メンター");
			if(!putJUIREvalSheetData(record,item,3)) continue;
			creator.add(record);
		}
		for(UDict item:dict.getObjectList(UDict.class,new UPath("(4)","④"))){
			CKPI.Record record=creator.createRecord(this);
			String kind="部局";
			// Only the listed university-wide selections count as 全学. Every other value falls back
			// to 部局.
			switch(item.getText(new UPath("A","SELECTION"),"")){
			case "全学委員会":
			case "全学ワーキング":
			case "全学センター，室":
				kind="全学";
				break;
			default:
				kind="部局";
				break;
			}
			record.put("全学_部局_委員会別",kind);
			if(!putJUIREvalSheetData(record,item,2)) continue;
			creator.add(record);
		}
		for(UDict item:dict.getObjectList(UDict.class,new UPath("(4)","⑤"))){
			CKPI.Record record=creator.createRecord(this);
			String kind="部局";
			switch(item.getText(new UPath("A","SELECTION"),"")){
			case "全学委員会":
			case "全学ワーキング":
			case "全学センター等運営委員会":
				kind="全学";
				break;
			default:
				kind="部局";
				break;
			}
			record.put("全学_部局_委員会別",kind);
			if(!putJUIREvalSheetData(record,item,3)) continue;
			creator.add(record);
		}
	}
	public void createJUIR_administrative_allowance(JUIR.Creator creator){
		int year=creator.getDate().year();
		for(UDict dict:creator.getRole(getPrimaryERAD_RID())){
			try{
				// Role entries from other years, or without 年度, are skipped. A parse failure is
				// logged and the entry is skipped.
				if(dict.getInteger(new UPath("年度"),0L)!=year) continue;
			}catch(UTLFException ex){
				System.err.println(ex);
				continue;
			}
			CKPI.Record record=creator.createRecord(this);
			// A missing CKPI role name is recorded as その他役職.
			record.put("区分",dict.getText(new UPath("CKPI役職"),"その他役職"));
			record.put("役職等名",dict.getText(new UPath("組織"),"")+"/"+dict.getText(new UPath("職名"),""));
			creator.add(record);
		}
	}
}
