package jp.ac.ixteria.edb.works;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;

/** 業績の層: ある EID の業績本体の，下位の業績本体(children)と同等の業績本体(buddies, 前身や後継)
 *
 * @param <A> 下位の業績本体
 * @param <B> 同等の業績本体
 */
public class WorksStratum<A extends WorksBody, B extends WorksBody> implements EdbEIDHolder {

    private final EdbEID eid;

    /** 業績対象期間 */
    public EdbDate2 worksPeriod;

    /** 下位の業績本体 */
    public Map<EdbEID,A> m_children = new LinkedHashMap<>();

    /** 同等の業績本体 */
    public Map<EdbEID,B> m_buddies = new LinkedHashMap<>();

    public WorksStratum(EdbEID eid, EdbDate2 period) {
        this.eid = eid;
        this.worksPeriod = period;
    }

    @Override
    public EdbEID eid() {
        return eid;
    }

    /** 下位の業績本体の EID (下位の下位も含む)
     *
     * @return EID の集合
     */
    public Set<EdbEID> getDecendants() {
        // Insertion order is kept: each child comes before its own descendants.
        Set<EdbEID> set = new LinkedHashSet<>();
        for (Map.Entry<EdbEID,A> entry : m_children.entrySet()) {
            // A child met again through another path is not walked twice.
            if (!set.add(entry.getKey())) continue;
            WorksStratum<? extends WorksBody,? extends WorksBody> ws = entry.getValue().getWorksStratum();
            if (ws != null) set.addAll(ws.getDecendants());
        }
        return set;
    }

    /** 期間に同等の業績本体の期間を合わせた期間
     *
     * @param visited 辿った EID (同等の業績本体の巡回を止める)
     * @param period 期間
     * @return 結合期間
     */
    public EdbDate2 getCombinedPeriod(Set<EdbEID> visited, EdbDate2 period) {
        // A false add means this stratum was already reached through a chain of buddies, so the
        // period is returned unchanged; this is what stops a cycle such as A ↔ B.
        if (!visited.add(eid)) return period;
        for (B body : m_buddies.values()) {
            WorksStratum<? extends WorksBody,? extends WorksBody> ws = body.getWorksStratum();
            // The buddy's own period is merged first, then its buddies are followed with the same
            // visited set.
            if (ws != null) period = ws.getCombinedPeriod(visited, period.union(ws.worksPeriod));
            else period = period.union(body.getPeriod());
        }
        return period;
    }
}
