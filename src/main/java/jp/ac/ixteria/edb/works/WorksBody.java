/*
 * Abstract base for a works item. Subclasses supply the period, captions, main page and the
 * request, retrieve and classify steps. The shared code here turns periods into months through the
 * WorksManager and adds up the per-person affiliation periods. Month figures use either the item's
 * own period or, when a WorksStratum is attached, the stratum's combined period. The public
 * affiliation map is not filled in this class and is only read by the three person-counting
 * helpers. createTargetOrganizationTable walks the stratum's children and buddies to list related
 * items, each with its period and its chain of successor organizations.
 */
package jp.ac.ixteria.edb.works;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.tuple.EdbOrganization;

/** EDBの業績アイテム本体
 *
 */
public abstract class WorksBody {

    /**
     * Manager used for period-to-month conversion, period rendering and organization lookups; set
     * once by the constructor.
     */
    WorksManager manager;
    public WorksBody(WorksManager mgr){
        manager=mgr;
    }

    /**
     * Affiliation periods keyed by person EID; a key holds only one AffiliatePeriod, so there is
     * one entry per person.
     */
    public Map<EdbEID,AffiliatePeriod> m_personAffiliatePeriod =new HashMap<>();

    /** 業績ストラム
     *
     * @return WorksStratum
     */
    public WorksStratum<? extends WorksBody,? extends WorksBody> getWorksStratum(){
        // By default there is no stratum, so getCombinedPeriod falls back to getPeriod;
        // collectBuddies and createTargetOrganizationTable need a subclass that returns a non-null
        // stratum.
        return null;
    }

    /** 業績対象期間
     *
     * @return 期間
     */
    public abstract EdbDate2 getPeriod();

    /** 業績名称
     *
     * @return 業績名称
     */
    public abstract CharSequence getCaption();

    /** 業績詳細名称
     *
     * @return 業績詳細名称
     */
    public abstract CharSequence getLongCaption();

    /** 業績ページ
     *
     * @return 業績ページ
     */
    public abstract WorksPage getMainPage();

    /** 結合期間
     *
     * @return 結合期間
     */
    public final EdbDate2 getCombinedPeriod(){
        WorksStratum<? extends WorksBody, ? extends WorksBody> ws=getWorksStratum();
        // Each call passes a fresh set, so nothing carries over between calls, and the combination
        // starts from the stratum's own worksPeriod.
        if(ws!=null) return ws.getCombinedPeriod(new HashSet<>(), ws.worksPeriod);
        return getPeriod();
    }

    /** 対応月数
     *
     * @return 対応月数
     */
    public double getMonths(){
        return manager.periodToMonths(getPeriod());
    }

    /** 結合期間の対応月数
     *
     * @return 結合期間の対応月数
     */
    public double getCombinedMonths(){
        return manager.periodToMonths(getCombinedPeriod());
    }

    /** 特定の所属を有する個人の基準期間内の月数の合計
     *
     * @param type
     * @param base
     * @return 月数
     */
    protected double getPersonMonths(AffiliatePeriod.Type type,EdbDate2 base){
        // Adds every person's months with no regard to overlap; e.g. two persons with 6 and 12
        // months in the base period give 18.0, and an empty map gives 0.
        double months=0;
        for(Map.Entry<EdbEID, AffiliatePeriod> entry:m_personAffiliatePeriod.entrySet()){
            months+=entry.getValue().getMonths(type, base);
        }
        return months;
    }

    /** 基準期間内に特定の所属を有する個人の数
     *
     * @param type
     * @param base
     * @return 個人の数
     */
    protected int getNumberOfPersons(AffiliatePeriod.Type type,EdbDate2 base){
        int num=0;
        for(Map.Entry<EdbEID, AffiliatePeriod> entry:m_personAffiliatePeriod.entrySet()){
            // A person counts once if any month of the chosen affiliation type falls in the base
            // period, however many months that is.
            if(entry.getValue().getMonths(type, base)>0) num++;
        }
        return num;
    }

    /** 所定の日付に特定の所属を有していた個人の数
     *
     * @param type
     * @param date
     * @return 個人の数
     */
    protected int getNumberOfPersonsAt(AffiliatePeriod.Type type,EdbDate date){
        int num=0;
        for(Map.Entry<EdbEID, AffiliatePeriod> entry:m_personAffiliatePeriod.entrySet()){
            if(entry.getValue().affiliatedAt(type, date)) num++;
        }
        return num;
    }

    /**
     * Gathers related bodies depth-first: children are searched but not added, while each buddy is
     * added and then searched in turn. After the recursion, the EIDs from this stratum's
     * getDecendants() go into s_omits, so the caller can skip buddies that are descendants of any
     * stratum visited. The same body can appear more than once in the returned list.
     */
    private List<WorksBody> collectBuddies(Set<EdbEID> s_omits){
        ArrayList<WorksBody> l_buddies=new ArrayList<>();
        for(WorksBody body : getWorksStratum().m_children.values()){
            l_buddies.addAll(body.collectBuddies(s_omits));
        }
        for(WorksBody body : getWorksStratum().m_buddies.values()){
            l_buddies.add(body);
            l_buddies.addAll(body.collectBuddies(s_omits));
        }
        s_omits.addAll(getWorksStratum().getDecendants());
        return l_buddies;
    }

    protected EdbDoc.Content createTargetOrganizationTable(WorksPage fromPage,CharSequence caption){
        EdbDoc.Container container=new EdbDoc.Container();
        container.add(new EdbDoc.Text(caption));

        EdbDoc.Container list=EdbDoc.createListing(EdbDoc.ListingType.Unordered);
        list.add(
            EdbDoc.createListItem().add(
                new EdbDoc.Text(getCaption()),
                EdbDoc.createBlock(
                        EdbDoc.TextSize.p80
                ).add(
                        new EdbDoc.Text(" ("),
                        manager.createPeriodContent(getPeriod(), WorksPage.F_HTML, getPeriod()),
                        new EdbDoc.Text(")")
                )
            )
        );
        // collectBuddies fills the omit set before the loop reads it, and each listed EID is then
        // added to it, so later duplicates are skipped.
        HashSet<EdbEID> s_omits=new HashSet<>();
        for(WorksBody body : collectBuddies(s_omits)){
            EdbEID beid=body.getWorksStratum().eid();
            if(s_omits.contains(beid)) continue;
            s_omits.add(beid);
            EdbDoc.Container item=EdbDoc.createListItem().add(
                    fromPage.createLinkTo(body.getMainPage(),null,null,body.getLongCaption()),
                    EdbDoc.createBlock(
                            EdbDoc.TextSize.p80
                    ).add(
                            new EdbDoc.Text(" ("),
                            manager.createPeriodContent(body.getPeriod(), WorksPage.F_HTML, body.getPeriod()),
                            new EdbDoc.Text(")")
                    )
            );
            // 後継組織をたどって表示する
            EdbOrganization org=manager.getEDB().getOrganization(beid);
            // Follows successor links until one is invalid or its organization is not found. A
            // successor already in s_omits is still shown, but the chain stops after it.
            // Successors are not added to s_omits, so one may also get its own list item.
            while(org!=null){
                EdbEID oeid=org.getSuccessor();
                if(!oeid.isValid()) break;
                org=manager.getEDB().getOrganization(oeid);
                if(org!=null) item.add(new EdbDoc.Text(" → "+org.makeCaption(1)));
                if(s_omits.contains(oeid)) break;
            }
            list.add(item);
        }
        container.add(list);
        return container;
    }

    /** 業績を要求する
     *
     */
    public abstract void requestWorks();
    /** 業績を取得する
     *
     */
    public abstract void retrieveWorks();
    /** 業績を分類する
     *
     */
    public abstract void classifyWorks();
}
