/*
 * Builds per-subject article totals for Scopus subjects. initialize loads the subject list into a
 * static list; makeSubjects then makes one instance per listed subject, walks a set of article
 * EIDs and adds each article to every subject it carries, both plainly and in a weighted form,
 * while spreading SNIP over that subject's areas. getTableRD copies the two totals into a row, and
 * createTablePrefix renders the subject abbreviation with its areas' nonzero SNIP sums. getSubject
 * and getSubjectArea resolve definitions and cache them in synchronized maps.
 */
package jp.ac.ixteria.edb.erd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.scopus.ASJCSubject;
import jp.ac.ixteria.db.logistics.scopus.ASJCSubjectArea;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.doc.HTML;

public class ErdScopusSubject implements ErdTable.DataProvider{
    ASJCSubject scopus_subject;
    UTLFId id;
    String abbrev;
    String name;
    /**
     * The constructor seeds this map with the subject's own areas at 0.0; makeSubjects adds only
     * to keys already present.
     */
    HashMap<UTLFId,Double> m_area_snip_sum = new HashMap<UTLFId,Double>();
    static ErdTable.TColumns erd_subjectColumns = new ErdTable.TColumns(new ErdTable.ColumnDescription("分野","Scopus の分野(Subject)の略称．","Scopus"),new ErdTable.ColumnDescription("Area","Scopus の分野細目(Area)．","Scopus"));
    ErdTable.ArtSum sum, sumD;
    @Override
    public EdbDoc.Container createTablePrefix(String link,String anc){
	EdbDoc.Container container = new EdbDoc.Container();
	container.add(EdbDoc.createCell(ErdScopusSubject.createSubjectName(scopus_subject, "(Unkown)"),EdbDoc.CellType.Header));
	EdbDoc.Container cell = EdbDoc.createCell(EdbDoc.TextAlign.Left);
	String delim = "";
	for(UTLFId a : m_area_snip_sum.keySet()){
	    double snip_sum = m_area_snip_sum.get(a);
	    // Areas that received no SNIP are left out of the cell.
	    if(snip_sum==0.0) continue;
	    ASJCSubjectArea area = ErdScopusSubject.getSubjectArea(a);
	    if(area==null) continue;
	    cell.addText(delim+"○"+area.getName("(Unknown)")+" ("+TextUtility.textFromReal3g(3, snip_sum)+")");
	    // Entries after the first start on a new line.
	    delim="\n";
	}
	container.add(cell);
	return container;
    }
    static EdbDoc.Content createSubjectName(ASJCSubject subject,String dv){
    	return new EdbDoc.Text(subject.getAbbreviation(dv)).enclosedBy(EdbDoc.CT.Block, HTML.Attr.v_title(subject.getName(dv)));
    }
    ErdScopusSubject(ASJCSubject d){
	scopus_subject = d;
	id = scopus_subject.getId();
	abbrev = scopus_subject.getAbbreviation("");
	name =  scopus_subject.getName("");
	for(UTLFId a : scopus_subject.getAreaIds()) m_area_snip_sum.put(a, 0.0);
	sum = new ErdTable.ArtSum();
	sumD = new ErdTable.ArtSum();
    }
    ErdTable.RD_Articles getTableRD(ErdTable.RD_Articles rd){
	rd.notDist.copyFrom(sum);
	rd.doDist.copyFrom(sumD);
	rd.provider = this;
	rd.link = null;
	rd.anchor = null;
	return rd;
    }
    private static List<ASJCSubject> l_subjects = new ArrayList<ASJCSubject>();
    static List<ASJCSubject> getSubjectList(){ return l_subjects; }
    /**
     * Adds one subject per dictionary entry in sorted key order; entries that are not dictionaries
     * are skipped.
     */
    public static void initialize() throws UTLFException,java.io.IOException{
	u_subjects = ErdCommon.utlfResolver.resolve(ASJCSubject.ID_SubjectList);
	UDict dict = u_subjects.getContentDict();
	for(String code : dict.getSortedKeyList()){
	    UDict sdict = dict.getDict(code);
	    if(sdict==null) continue;
	    l_subjects.add(new ASJCSubject(sdict, null));
	}
    }
    static List<ErdScopusSubject> makeSubjects(Set<EdbEID> s_articles,boolean byPerson){
	// A TreeMap keyed by subject id, so the returned list is ordered by id.
	Map<UTLFId,ErdScopusSubject> m_subjects = new TreeMap<UTLFId,ErdScopusSubject>();
	for(ASJCSubject d : l_subjects){
	    ErdScopusSubject sub = new ErdScopusSubject(d);
	    m_subjects.put(sub.id, sub);
	}
	for(EdbEID eid : s_articles){
	    ErdArticle am = ErdArticle.get(eid);
	    if(am==null) continue;
	    // Articles unknown to ErdArticle or without Scopus data add nothing.
	    if(am.jm_scopus==null) continue;
	    Set<UTLFId> s_sub = am.jm_scopus.getSubjects();
	    Set<UTLFId> s_area = am.jm_scopus.getSubjectAreas();
	    int num = s_sub.size();
	    for(UTLFId id : s_sub){
		ErdScopusSubject s = m_subjects.get(id);
		if(s==null) continue;
		s.sum.accumulate(am,1);
		// sumD receives the author count when byPerson is set, otherwise the article's number of
		// subjects, as the second argument to accumulate.
		if(byPerson) s.sumD.accumulate(am,am.getAuthors().size()); else s.sumD.accumulate(am,num);
		double snip = am.jm_scopus.m_snip;
		for(UTLFId a : s_area){
		    // Areas of the article that do not belong to this subject are skipped.
		    if(!s.m_area_snip_sum.containsKey(a)) continue;
		    double snip_sum = s.m_area_snip_sum.get(a);
		    // For example, with SNIP 1.2, three areas and byPerson false, each matching area gains
		    // 0.4, and this repeats for every subject of the article that owns the area.
		    snip_sum += byPerson ? snip / (double)(am.getAuthors().size()) : snip / (double)(s_area.size());
		    s.m_area_snip_sum.put(a, snip_sum);
		}
	    }
	}
	return new ArrayList<ErdScopusSubject>(m_subjects.values());
    }
    static Map<UTLFId,ASJCSubject> m_subject = Collections.synchronizedMap(new HashMap<UTLFId,ASJCSubject>());
    static ASJCSubject getSubject(UTLFId id){
	ASJCSubject subject = null;
	// A failed resolve caches nothing, so the call returns null and the next call tries again.
	if(m_subject.containsKey(id)) subject = m_subject.get(id);
	else{
	    try{
		m_subject.put(id, subject = new ASJCSubject(ErdCommon.utlfResolver.resolve(id),null));
	    }catch(UTLFException|IOException ex){
		System.err.println(ex);
	    }
	}
	return subject;
    }
    static Map<UTLFId,ASJCSubjectArea> m_area = Collections.synchronizedMap(new HashMap<UTLFId,ASJCSubjectArea>());
    static ASJCSubjectArea getSubjectArea(UTLFId id){
	ASJCSubjectArea area = null;
	if(m_area.containsKey(id)) area = m_area.get(id);
	else{
	    try{
		m_area.put(id, area = new ASJCSubjectArea(ErdCommon.utlfResolver.resolve(id),null));
	    }catch(UTLFException|IOException ex){
		System.err.println(ex);
	    }
	}
	return area;
    }
    private static UTLF u_subjects;
}
