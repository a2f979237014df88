package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;

public class ErdPerson implements ImageObserver,ErdTable.DataProvider {
	EDB edb;
	EdbPerson person;
	private TreeSet<ListingLecture> sa_lecture_dicts=new TreeSet<>();
	static class PersonLectureInfo{
		double credits=0.0,creditsD=0.0,credittakers=0.0,credittakersD=0.0;
	};
	void printForPersonLectureSummary(EdbPrint ep,HashSet<String> s_courses,int year,boolean detail,PersonLectureInfo pli){
		UDict pdict=getPrimaryPersonnelDict();
		double credits=0.0,creditsD=0.0,credittakers=0.0,credittakersD=0.0;
		int takers=0;
		for(ListingLecture ll : sa_lecture_dicts){
			try{
				// If reading the "開講" flag throws, the exception is swallowed and the lecture is
				// kept, as long as its year matches.
				if(ll.listingYear!=year || !ll.dict.getBoolean("開講",false))continue;
			}catch(UTLFException e){}
			if(s_courses!=null && !s_courses.contains(ll.course))continue;
			ll.getTimetable();
			if(ll.getCredits()<=0.0)continue;
			if(ll.getTakers()<=0.0)continue;
			if(detail){
				EdbDoc.Container row=EdbDoc.createTableRow();
				try{
					row.add(createPersonCells(pdict,"education-ja.html","teaching"));
					row.add(ll.createCells());
				}catch(UTLFException e){}
				finally{ep.print(row);}
			}
			credits+=ll.getCredits();
			takers+=ll.getTakers();
			credittakers+=ll.getCredits()*ll.getTakers();
			int n=ll.numberOfTeachers();
			if(n>0){
				// Each teacher gets an equal share of a lecture. For example, 2 credits, 30 takers
				// and 3 teachers add 0.667 to creditsD and 20 to credittakersD. Lectures with no
				// teachers still count in the plain totals but add nothing to the shared ones.
				creditsD+=ll.getCredits()/n;
				credittakersD+=ll.getCredits()*ll.getTakers()/n;
			}
		}
		EdbDoc.Container row=EdbDoc.createTableRow();
		row.add(createPersonCells(pdict,"education-ja.html","teaching"));
		for(int i=0;i<5;++i)row.add(EdbDoc.createCell());
		for(int i=0;i<3;++i)row.add(EdbDoc.createCell());
		row.add(EdbDoc.createCell(new EdbDoc.IntegerText(takers),EdbDoc.TextAlign.Right));
		row.add(EdbDoc.createCell(new EdbDoc.RealText(credits),EdbDoc.TextAlign.Right));
		row.add(EdbDoc.createCell(new EdbDoc.RealText(credittakers),EdbDoc.TextAlign.Right));
		row.add(EdbDoc.createCell(new EdbDoc.RealText(creditsD),EdbDoc.TextAlign.Right));
		row.add(EdbDoc.createCell(new EdbDoc.RealText(credittakersD),EdbDoc.TextAlign.Right));
		ep.print(row);
		if(pli!=null){
			pli.credits=credits;
			pli.credittakers=credittakers;
			pli.creditsD=creditsD;
			// PersonLectureInfo has no takers field, so the takers total is only printed, never
			// handed back.
			pli.credittakersD=credittakersD;
		}
	}
	List<ListingLecture> getListingLectures(HashSet<String> s_courses,int year){
		ArrayList<ListingLecture> list=new ArrayList<>();
		for(ListingLecture ll : sa_lecture_dicts){
			try{
				if(ll.listingYear!=year || !ll.dict.getBoolean("開講",false))continue;
			}catch(UTLFException e){}
			if(s_courses!=null && !s_courses.contains(ll.course))continue;
			ll.getTimetable();
			if(ll.getCredits()<=0.0)continue;
			if(ll.getTakers()<=0.0)continue;
			list.add(ll);
		}
		return list;
	}
	ErdTable.RD_Teaching getTableRD(ErdTable.RD_Teaching rd,HashSet<String> s_courses,int year){
		double credits=0.0,creditsD=0.0,credittakers=0.0,credittakersD=0.0;
		int takers=0;
		// These are the same totals as printForPersonLectureSummary, and the filtering is shared
		// through getListingLectures.
		for(ListingLecture ll : getListingLectures(s_courses,year)){
			credits+=ll.getCredits();
			takers+=ll.getTakers();
			credittakers+=ll.getCredits()*ll.getTakers();
			int n=ll.numberOfTeachers();
			if(n>0){
				creditsD+=ll.getCredits()/n;
				credittakersD+=ll.getCredits()*ll.getTakers()/n;
			}
		}
		rd.t_takers=takers;
		rd.t_credits=credits;
		rd.t_credittakers=credittakers;
		rd.t_creditsD=creditsD;
		rd.t_credittakersD=credittakersD;
		rd.provider=this;
		rd.link="dataset.html";
		rd.anchor="teaching";
		return rd;
	}
	private EdbDoc.Container createForPersonLectureList(HashSet<String> s_courses,int year){
		EdbDoc.Container container=new EdbDoc.Container();
		ErdTable.T_Lecture et=new ErdTable.T_Lecture(ErdTable.Type.N,ErdTable.erd_numberingColumns);
		ErdTable.PrefixNumbering prefix=new ErdTable.PrefixNumbering();
		for(ListingLecture ll : getListingLectures(s_courses,year)){
			container.add(
				et.createCells(prefix,ll.getTableRD(new ErdTable.RD_Lecture())).
				enclosedBy(EdbDoc.CT.TableRow));
			// A fresh RD_Lecture is built for accumulation, separate from the one used for the
			// printed row.
			et.accumulate(ll.getTableRD(new ErdTable.RD_Lecture()));
		}
		container.add(et.createCells("合計").enclosedBy(EdbDoc.CT.TableRow));
		return container;
	}

	void collectLecture(TreeSet<ListingLecture> list,int year){
		for(ListingLecture ll : sa_lecture_dicts){
			try{
				if(ll.listingYear!=year || !ll.dict.getBoolean("開講",false))continue;
			}catch(UTLFException e){}
			list.add(ll);
		}
	}
	/**
	 * Keeps at most one lecture per subject. Lectures with no subject are dropped.
	 */
	void collectSubject(TreeSet<ListingLecture> list,int year){
		TreeSet<ListingLecture> l_lectures=new TreeSet<>();
		collectLecture(l_lectures,year);
		Map<UTLFId,ListingLecture> m_subject=new HashMap<>();
		// "Earlier" means earlier in TreeSet order, since the map is filled while walking
		// l_lectures.
		for(ListingLecture ll : l_lectures){
			UTLFId subject=ll.getSubject();
			if(subject==null)continue;
			ListingLecture ll0=m_subject.get(subject);
			if(ll0!=null){
				// 同一科目では、単位数・受講者数が劣らず、先の講義が集中講義であるときだけ置き換える。
				if(ll0.getCredits()>ll.getCredits())continue;
				if(ll0.getTakers()>ll.getTakers())continue;
				// This text is built only to test for "集中", and the test runs on the whole text,
				// including times and rooms.
				StringBuilder sb=new StringBuilder();
				String delim="";
				for(UDict d : ll0.timetables){
					sb.append(delim);delim="\n";
					String wday=d.getText("曜日","");
					sb.append(wday);
					if(!"集中".equals(wday) && !"実習".equals(wday))
						sb.append("［"+d.getText("開始","")+"〜"+d.getText("終了","")+"］");
					String bldg=d.getText("棟",""),room=d.getText("教室","");
					if(TextUtility.textIsValid(bldg) || TextUtility.textIsValid(room))
						sb.append("（"+bldg+"-"+room+"）");
				}
				if(sb.indexOf("集中")<0)continue;
			}
			m_subject.put(subject,ll);
		}
		// The HashMap's order does not matter, because the caller's TreeSet imposes its own
		// ordering.
		list.addAll(m_subject.values());
	}
	ErdEvalSheet.RD_EvalSheet getTableRD(String year,ErdEvalSheet.RD_EvalSheet rd){
		ErdEvalSheet erd_evalsheet=ErdCommon.erdMgr.getEvalSheet(year);
		if(erd_evalsheet!=null){
			ErdEvalSheet.ESV value=erd_evalsheet.m_eid_to_esvalue.get(person.eid());
			// rd is left unchanged when there is no sheet for the year or no entry for this
			// person, but provider, link and anchor are always set.
			if(value!=null)rd.copyFrom(value);
		}
		rd.provider=this;
		rd.link="dataset.html";
		rd.anchor="evalsheet";
		return rd;
	}
	ErdEKPI.RD_EKPI getTableRD(String year,ErdEKPI.RD_EKPI rd){
		ErdEKPI erd_ekpi=ErdCommon.erdMgr.getEKPI(year);
		if(erd_ekpi!=null){
			ErdEKPI.ESV value=erd_ekpi.m_eid_to_esvalue.get(person.eid());
			if(value!=null)rd.copyFrom(value);
		}
		rd.provider=this;
		rd.link="dataset.html";
		rd.anchor="ekpi";
		return rd;
	}
	/**
	 * Joined with newlines in sorted order. An invalid entry after a valid one leaves a blank
	 * line.
	 */
	private static class SMValue extends TreeSet<String>{
		@Override
		public String toString(){
			StringBuilder sb=new StringBuilder();
			for(String s : this){
				if(sb.length()>0)sb.append("\n");
				if(TextUtility.textIsValid(s))
					sb.append(s);
			}
			return sb.toString();
		}
	}
	final SMValue s_DOIs=new SMValue();
	final SMValue s_PubMed_PMIDs=new SMValue();
	final SMValue s_CiNii_CRIDs=new SMValue();
	final SMValue s_scopus_eids=new SMValue();
	/**
	 * The top organization is layer 0. Returns -1 when the parent chain breaks before reaching the
	 * top.
	 */
	private int sml_get_organization_layer(EdbEID o){
		// 最上位になるまで、親をたどってレイヤー番号を求める。
		for(int layer=0;;++layer){
			if(o.equals(ErdCommon.erdMgr.getTopOrganization()))return layer;
			EdbOrganization org=edb.getOrganization(o);
			if(org==null)return -1;
			EdbEID parent=org.getParent();
			if(!parent.isValid())return -1;
			o=parent;
		}
	}
	/**
	 * The layer is recomputed from scratch at every step up. Returns EdbEID.NULL when no ancestor
	 * sits at that level.
	 */
	private EdbEID sml_get_organization(EdbEID o,int level){
		// 指定されたレベルの親を求める。
		for(;;){
			if(sml_get_organization_layer(o)==level)return o;
			EdbOrganization org=edb.getOrganization(o);
			if(org==null)return EdbEID.NULL;
			EdbEID parent=org.getParent();
			if(!parent.isValid())return EdbEID.NULL;
			o=parent;
		}
	}
	/**
	 * Builds the ancestor ids from the top down, joined by "-". For example, with top 100, child
	 * 200 and o 300, the code is "100-200-300".
	 */
	private String sml_get_organization_code(EdbEID o){
		// 組織コードを生成。
		String code=""+o.eid();
		for(;;){
			if(o.equals(ErdCommon.erdMgr.getTopOrganization()))break;
			EdbOrganization org=edb.getOrganization(o);
			if(org==null)break;
			EdbEID parent=org.getParent();
			code=parent.eid()+"-"+code;
			if(!parent.isValid())break;
			o=parent;
		}
		return code;
	}
	private final int ScopusOrganization_LAYERs=4;
	/**
	 * Always emits exactly ScopusOrganization_LAYERs cells, one per layer from 0. A layer with no
	 * matching ancestor gives an empty cell.
	 */
	private EdbDoc.Content createScopusOrganization(EdbEID o,boolean japanese){
		EdbDoc.Container container=new EdbDoc.Container();
		for(int layer=0;layer<ScopusOrganization_LAYERs;++layer){
			SMValue smv=new SMValue();
			EdbEID oo=sml_get_organization(o,layer);
			if(oo.isValid()){
				EdbOrganization org=edb.getOrganization(oo);
				if(org!=null){
					EdbCaption cap=org.getCaption(130);
					String code=sml_get_organization_code(oo);
					if(japanese)smv.add(code+" "+cap.getMainJapanese());
					else if(oo.eid().equals(ErdCommon.erdMgr.getTopOrganization()))
						smv.add(code+" Northfield College (The College at Northfield)");
					else{
						// 英語名が未入力の部署には、部署ごとに決めた英語名を用いる。
						String name=cap.getMainEnglish();
						// A name that already passes as English is used as is. Any other name not
						// in this table is also kept unchanged.
						if(!TextUtility.textIsEnglish(name))
						switch(oo.eid().get()){
						case 310593:name="(Fujii Memorial Institute of Medical Sciences)";break;
						case 310629:name="(Diabetes Therapeutics and Research Center)";break;
						case 278667:name="(Enzyme Research)";break;
						case 310597:name="(Division of Pathology and Metabolome Research for Infectious Disease and Host Defense)";break;
						case 148399:name="(Life Clinical Pharmacology)";break;
						case 148400:name="(Medicinal Pharmacology)";break;
						case 148404:name="(Pharmaceutics)";break;
						case 148403:name="(Pharmaceutical Chemistry)";break;
						case 148402:name="(Pharmacognosy)";break;
						case 323658:name="(Division of Social Sciences)";break;
						case 323660:name="(Division of Bioscience and Bioindustry)";break;
						case 323661:name="(Comparative Studies in Sciety and Culture)";break;
						case 323662:name="(Human Sciences)";break;
						case 323663:name="(Public Policy Studies)";break;
						case 323664:name="(Community and Regional Information)";break;
						case 294727:name="(Pharmaceutical Sciences)";break;
						case 310207:name="(Division for Specific Research)";break;
						case 171738:name="(Cooperative Division)";break;
						case 293188:name="(Division for Cooperative Research)";break;
						case 312437:name="(Division for Specific Research)";break;
						case 312505:name="(Community and Regional Studies)";break;
						case 312506:name="(Archaeological Heritage Management)";break;
						case 312507:name="(Liberal Arts and Sciences Education)";break;
						case 334312:name="(Division for Cooperative Research)";break;
						case 334311:name="(Division for Cooperative Research)";break;
						case 312501:name="(Lifelong Education)";break;
						case 334302:name="(Division of Medicine)";break;
						case 334303:name="(Division of Dentistry)";break;
						case 334305:name="(Division of Pharmaceutical Sciences)";break;
						case 334306:name="(Division of Health Sciences)";break;
						}
						smv.add(code+" "+name);
					}
				}
			}
			container.add(EdbDoc.createCell(smv.toString()));
		}
		return container;
	}
	/**
	 * Emits empty cells when the organization is missing. Otherwise it emits the id, then the
	 * Japanese name split at its first space (the whole name twice when there is no space), then
	 * the parent's name only if the parent is valid. That gives 3 or 4 cells.
	 */
	private EdbDoc.Content createScopusCluster(EdbEID o){
		EdbDoc.Container container=new EdbDoc.Container();
		EdbOrganization org=edb.getOrganization(o);
		if(org==null){
			for(int i=0;i<ScopusOrganization_LAYERs;++i)
				container.add(EdbDoc.createCell(""));
			return container;
		}
		container.add(EdbDoc.createCell(""+o.get()));
		EdbCaption cap=org.getCaption(130);
		String oname=cap.getMainJapanese();
		int idx=oname.indexOf(" ");
		if(idx>=0){
			container.add(EdbDoc.createCell(oname.substring(0,idx)));
			container.add(EdbDoc.createCell(oname.substring(idx+1)));
		}else{
			container.add(EdbDoc.createCell(oname));
			container.add(EdbDoc.createCell(oname));
		}
		EdbEID p=org.getParent();
		if(p.isValid()){
			EdbOrganization porg=edb.getOrganization(p);
			if(porg==null)
				container.add(EdbDoc.createCell(""));
			else{
				EdbCaption pcap=porg.getCaption(130);
				String pname=pcap.getMainJapanese();
				container.add(EdbDoc.createCell(pname.toString()));
			}
		}
		return container;
	}
	private static Set<EdbEID> s_scopus_printed_organization=new HashSet<EdbEID>();
}
