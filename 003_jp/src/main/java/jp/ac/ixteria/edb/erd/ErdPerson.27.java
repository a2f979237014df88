package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.JSONUtility;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ERAD;
import jp.ac.ixteria.db.logistics.ORCID;
import jp.ac.ixteria.db.logistics.edb.EID;
import jp.ac.ixteria.db.logistics.kaken.GrantAward;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ixdevel.Ixdevel_definition;

public class ErdPerson implements ImageObserver,ErdTable.DataProvider {
    EDB edb;
    EdbPerson person;
    ErdPage myProfilePage;
    static ORCID.IDHandler idhdr_ORCID = ORCID.orcidHandler;
    static ERAD.RIDHandler idhdr_ERAD_RID = ERAD.eradHandler;
    Set<UTLFId> s_erad_rid = new TreeSet<>();

    public void createIxdevel_ResearchProjects(jp.ixdevel.Ixdevel.DataSet rmap) {
	List<GrantAward> l_ga = getGrantAwardList();
	for (GrantAward ga : l_ga) {
	    ga.getAwardNumber();
	    // A grant whose award amount is present but totals zero is skipped before any record is
	    // added.
	    if (ga.getAwardAmount() != null && ga.getAwardAmount().getTotalCost() == 0) continue;
	    GrantAward.GA_AwardAmount aa = ga.getAwardAmount();
	    long ga_total = 0, ga_direct = 0, ga_indirect = 0;
	    // With no single award amount but a non-empty amount list, the grant is skipped. With no
	    // amount at all, the total stays 0 and the check below skips it.
	    if (aa != null) {
		ga_total = aa.getTotalCost();
		ga_direct = aa.getDirectCost();
		ga_indirect = aa.getIndirectCost();
	    } else if (ga.getAwardAmountList().size() > 0) {
		continue;
	    }
	    if (ga_total == 0) continue;
	    jp.ixdevel.Ixdevel.Record record = rmap.addRecord(Ixdevel_definition.rmap_ResearchProjects, null, 0);
	    record.putML("制度名", new JSONUtility.JSONPath("system_name"), new MLText("科学研究費助成事業","Grants-in-Aid for Scientific Research"));
	    String ja = ga.getTitle().get(MLText.JA);
	    String en = ga.getTitle().get(MLText.EN);
	    // Each title language falls back to the other. If both are invalid, both stay as they are.
	    if (!TextUtility.textIsValid(en)) en = ja;
	    if (!TextUtility.textIsValid(ja)) ja = en;
	    record.putML("タイトル", new JSONUtility.JSONPath("research_project_title"), new MLText(ja,en));
	    GrantAward.GA_PeriodOfAward period = ga.getPeriodOfAward();
	    // A year-only period is widened to the fiscal year (April 1 .. March 31 of the next year)
	    String from = period.getStart().replaceAll(Pattern.quote("-"), "");
	    if (from.length() == 4) {
		from = period.getStartFiscalYear()+"0401";
	    }
	    String to = period.getEnd().replaceAll(Pattern.quote("-"), "");
	    if (to.length() == 4) {
		// With a numeric fiscal year, the addition happens before the string concatenation, so an
		// end fiscal year of 2021 gives "20220331", not "202110331".
		to = period.getEndFiscalYear()+1+"0331";
	    }
	    putDateForIxdevel(record, "研究期間(From)", new JSONUtility.JSONPath("from_date"), from);
	    putDateForIxdevel(record, "研究期間(To)", new JSONUtility.JSONPath("to_date"), to);
	    GrantAward.GA_Member m = ga.getPrincipalInvestigator();
	    if (m != null) {
		MLText fullname = m.getFullName();
		// The multilingual name has no JSON path, so each language is written under investigators
		// separately below.
		record.putML("担当研究者", null, fullname);
		record.putJSON(new JSONUtility.JSONPath("investigators", "en", "name"), fullname.get(MLText.EN));
		record.putJSON(new JSONUtility.JSONPath("investigators", "ja", "name"), fullname.get(MLText.JA));
	    }
	    // Only positive amounts are written. A zero or negative direct or indirect cost is left
	    // out of the record.
	    if (ga_total > 0) record.put("配分額(総額)", new JSONUtility.JSONPath("overall_grant_amount", "total_cost"), ga_total);
	    if (ga_direct > 0) record.put("配分額(直接経費)", new JSONUtility.JSONPath("overall_grant_amount", "directl_cost"), ga_direct);
	    if (ga_indirect > 0) record.put("配分額(間接経費)", new JSONUtility.JSONPath("overall_grant_amount", "indirect_cost"), ga_indirect);
	}
    }

    /**
     * Keeps only ids the EID handler recognises and whose local part parses to a valid EID.
     * Duplicates collapse, and the order is not kept.
     */
    private Set<EdbEID> convertUTLFIdToEID(Collection<UTLFId> utlfids) {
	Set<EdbEID> s_eids = new HashSet<>();
	for (UTLFId utlfid : utlfids) {
	    if (!EID.idHandler.isHandlerOf(utlfid)) continue;
	    EdbEID eid = new EdbEID(TextUtility.textToInteger(EID.idHandler.getLocalId(utlfid, 1)));
	    if (!eid.isValid()) continue;
	    s_eids.add(eid);
	}
	return s_eids;
    }

    public void createIxdevelExports() {
	// mkdir creates only the last directory, so the profile page directory must already exist.
	File dir = new File(ErdCommon.erdMgr.getStoreDir(), myProfilePage.getDir()+"/"+ErdCommon.erd_ixdevel_dir);
	if (!dir.exists() && !dir.mkdir()) {
	    System.err.println("ErdPerson.createIxdevelExports: cannot create "+dir);
	    return;
	}
	try {
	    String user_id = getPrimaryIxdevelUserId();
	    jp.ixdevel.Ixdevel.DataSet rmap = new jp.ixdevel.Ixdevel.DataSet(user_id);
	    rmap.retrieveFromIxdevel(ErdCommon.erd_rmap_api_regist);

	    // These identifier checks only report mismatches to stderr. They change neither the person
	    // nor the dataset.
	    if (ErdCommon.erd_rmap_api_regist) {
		{
		    // compare ORCID,e-Rad id & ixdevel.profile.identifier
		    if (rmap.researcher != null && rmap.researcher.profile != null) {
			for (RMJson.RM_ID id : rmap.researcher.profile.identifiers.erad_id) {
			    if (!id.isValid()) continue;
			    if (!s_erad_rid.contains(idhdr_ERAD_RID.createId(id.get()))) {
				System.err.println("EID="+person.eid()+"("+person.getMLName().get()+") has e-Rad("+id.get()+"). RMap.userId ("+user_id+")");
			    }
			}
		    }
		}
		{
		    if (rmap.researcher != null && rmap.researcher.profile != null) {
			Set<ORCID> s_orcid = person.getORCIDs();
			for (RMJson.RM_ID id : rmap.researcher.profile.identifiers.orc_id) {
			    if (!id.isValid()) continue;
			    if (!s_orcid.contains(idhdr_ORCID.createId(id.get()))) {
				System.err.println("EID="+person.eid()+"("+person.getMLName().get()+") has ORCID("+id.get()+"). RMap.userId ("+user_id+")");
			    }
			}
		    }
		}
	    }
	    
	    // Both registered sets are passed to both the PublishedPapers and MISC builders, so they
	    // must be computed before either runs.
	    Set<EdbEID> s_registered_publishedpapers = convertUTLFIdToEID(rmap.retrieveRegisteredAchievements(Ixdevel_definition.rmap_PublishedPapers.type));
	    Set<EdbEID> s_registered_miscs = convertUTLFIdToEID(rmap.retrieveRegisteredAchievements(Ixdevel_definition.rmap_MISC.type));

	    createIxdevel_PublishedPapers(rmap, s_registered_publishedpapers, s_registered_miscs);
	    createIxdevel_MISC(rmap, s_registered_publishedpapers, s_registered_miscs);
	    createIxdevel_Presentations(rmap);
	    createIxdevel_BooksEtc(rmap);
	    createIxdevel_Works(rmap);
	    createIxdevel_Awards(rmap);
	    createIxdevel_IndustrialPropertyRights(rmap);
	    createIxdevel_ResearchInterests(rmap);
	    createIxdevel_AssociationMemberships(rmap);
	    createIxdevel_CommitteeMemberships(rmap);
	    createIxdevel_Education(rmap);
	    createIxdevel_ResearchExperience(rmap);
	    createIxdevel_TeachingExperience(rmap);
	    createIxdevel_ResearchProjects(rmap);
	    // Files are written only after every category has been added. An IOException anywhere
	    // above means nothing is written.
	    rmap.writeToFiles(dir, ErdCommon.erd_rmap_api_regist);
	} catch (IOException ex) {
	    System.err.println("ErdPerson.createIxdevelExports: "+ex);
	}
    }
    
    public void createIxdevelDownloads() {
	File dir = new File(ErdCommon.erdMgr.getStoreDir(), myProfilePage.getDir()+"/"+ErdCommon.erd_ixdevel_dir);
	if (!dir.exists() && !dir.mkdir()) {
	    System.err.println("ErdPerson.createIxdevelDownloads: cannot create "+dir);
	    return;
	}
	// try-with-resources closes the writer even if printing fails midway.
	try (PrintWriter writer = IOUtility.openPrintWriter(new File(dir,"ixdevel-download.xml"));) {
	    EdbPrint ep = EdbPrint.getInstance(edb, "CATALOGUE", EdbDoc.getInstance(edb, "XML", writer));
	    // printStart and printEnd bracket every printed tuple. An exception before printEnd leaves
	    // the file unterminated.
	    ep.printStart();

	    getPrimaryIxdevelUserId();
	    for (Ixdevel_definition.RM_PublishedPaper item : getIxdevelItems(Ixdevel_definition.rmap_PublishedPapers)) {
		// Items that already carry a UTLFId are skipped, so only items without one are converted.
		if (item.getUTLFId() != null) continue;
		EdbTuple tuple = rmapToArticle(item);
		if (tuple != null) ep.print(ep.createContent(tuple));
	    }
	    for (Ixdevel_definition.RM_MISC item : getIxdevelItems(Ixdevel_definition.rmap_MISC)) {
		if (item.getUTLFId() != null) continue;
		EdbTuple tuple = rmapToArticle(item);
		if (tuple != null) ep.print(ep.createContent(tuple));
	    }
	    for (Ixdevel_definition.RM_Presentation item : getIxdevelItems(Ixdevel_definition.rmap_Presentations)) {
		if (item.getUTLFId() != null) continue;
		EdbTuple tuple = rmapToArticle(item);
		if (tuple != null) ep.print(ep.createContent(tuple));
	    }
	    for (Ixdevel_definition.RM_BookEtc item : getIxdevelItems(Ixdevel_definition.rmap_BooksEtc)) {
		if (item.getUTLFId() != null) continue;
		EdbTuple tuple = rmapToArticle(item);
		if (tuple != null) ep.print(ep.createContent(tuple));
	    }
	    for (Ixdevel_definition.RM_Work item : getIxdevelItems(Ixdevel_definition.rmap_Works)) {
		if (item.getUTLFId() != null) continue;
		EdbTuple tuple = rmapToArticle(item);
		if (tuple != null) ep.print(ep.createContent(tuple));
	    }
	    for (Ixdevel_definition.RM_Award item : getIxdevelItems(Ixdevel_definition.rmap_Awards)) {
		if (item.getUTLFId() != null) continue;
		EdbTuple tuple = rmapToPrize(item);
		if (tuple != null) ep.print(ep.createContent(tuple));
	    }
	    ep.printEnd();
	} catch (IOException ex) {
	    System.err.println("ErdPerson.createIxdevelDownloads: "+ex);
	}
    }

    public void createIxdevelExportsAndDownloads() {
	// Exports run first. Each method catches its own IOException, so a failure in one does not
	// stop the other.
	createIxdevelExports();
	createIxdevelDownloads();
    }

    boolean hasWorksInIxdevel() {
	// Works and Awards are not counted, so only these four categories decide the result.
	return
	    getIxdevelItems(Ixdevel_definition.rmap_PublishedPapers).size()>0 ||
	    getIxdevelItems(Ixdevel_definition.rmap_MISC).size()>0 ||
	    getIxdevelItems(Ixdevel_definition.rmap_BooksEtc).size()>0 ||
	    getIxdevelItems(Ixdevel_definition.rmap_Presentations).size()>0;
    }
}
