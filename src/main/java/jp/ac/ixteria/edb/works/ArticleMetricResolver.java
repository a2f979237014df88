/*
 * Looks up per-article metric values by Scopus identifier and keeps them in a synchronized map, so
 * repeated lookups of an identifier reuse the first result. The generic resolve lets other metric
 * sources return their own result type.
 */
package jp.ac.ixteria.edb.works;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.logistics.scopus.ArticleMetrics;
import jp.ac.ixteria.db.logistics.scopus.eid;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.extdb.Scopus;

public abstract class ArticleMetricResolver<M> {
    
    public abstract M resolve(String id);

    // Metrics
    public static class Metrics {
        public double v_fwci;
        public double v_cb;
    }

    // ArticleMetricResolver_Scopus
    public static class ArticleMetricResolver_Scopus extends ArticleMetricResolver<Metrics> {

        EDB edb;
        Scopus scopus;
        Map<String, Metrics> m_scopus2articleMetrics = Collections.synchronizedMap(new HashMap<>());

        public ArticleMetricResolver_Scopus(EDB ec) {
            edb = ec;
            scopus = new Scopus(edb);
        }

        @Override
        public Metrics resolve(String scopusid) {
            // Identifiers without metrics are cached as null, so containsKey rather than a null
            // check tells a cached miss from an unseen id.
            if (m_scopus2articleMetrics.containsKey(scopusid)) {
                return m_scopus2articleMetrics.get(scopusid);
            }
            Metrics met = null;
            ArticleMetrics.Values values = ArticleMetrics.idHandler.getMetricValues(eid.idHandler.createId(scopusid));
            if (values != null) {
                met = new Metrics();
                met.v_fwci = values.v_fwci;
                met.v_cb = values.v_cb;
            }
            m_scopus2articleMetrics.put(scopusid, met);
            return met;
        }
    }
}
