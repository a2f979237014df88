/*
 * Looks up two article metrics (v_fwci and v_cb) for external article ids and caches each answer
 * per id. The Scopus resolver sets up the external RDB cluster when it is built.
 * resolve(EdbEIDHolder) first collects every external id linked to a record through
 * retrieveScopusArticleIds. It then calls resolve(String) for each id and keeps the largest value
 * of each field. One synchronized cache map per instance is shared by all of those calls.
 */
package jp.ac.ixteria.edb.works;

import com.valronor.scival.SciValPublications;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.Scopus.ScopusArticleId;
import jp.ac.ixteria.db.logistics.edb.ExtRDBTables;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.tuple.EdbArticle;

abstract public class ArticleMetricResolver<M> {

    public abstract M resolve(String target_id);

    /**
     * A field left at -1 means no value was set; resolve(String) leaves v_cb at -1 when the
     * fetched v_fwo_tcp is negative.
     */
    public static class Metrics {

        public double v_fwci = -1;
        public double v_cb = -1;
    }

    /**
     * Scopus
     */
    public static class ArticleMetricResolver_Scopus extends ArticleMetricResolver<Metrics> {

        EDB edb;
        EdbExtDB_Scopus scopus;

        /**
         * If the cluster URL is malformed, only the stack trace is printed and the constructor
         * still completes.
         */
        public ArticleMetricResolver_Scopus(EDB ec) {
            edb = ec;
            scopus = new EdbExtDB_Scopus(edb);
            try {
                Logistics.setupExtRDBCluster(
                        new URL("http://db.example/config/servers.utlf"),
                        32,
                        600000);
            } catch (MalformedURLException ex) {
                ex.printStackTrace(System.err);
            }
        }

        /**
         * Null results are cached too, which is why resolve checks containsKey rather than testing
         * get for null: an id with no data is fetched only once.
         */
        Map<String, Metrics> m_scopus2articleMetrics = Collections.synchronizedMap(new HashMap<>());

        @Override
        public Metrics resolve(String scopusid) {
            if (m_scopus2articleMetrics.containsKey(scopusid)) {
                return m_scopus2articleMetrics.get(scopusid);
            }
            Metrics met = null;
            SciValPublications.PublicationInfo values = SciValPublications.extrdbRetrievePublicationInfo(new ScopusArticleId(scopusid));
            if (values != null) {
                met = new Metrics();
                met.v_fwci = values.v_fwci;
                if (values.v_fwo_tcp >= 0) {
                    // v_cb is the complement of v_fwo_tcp against 100, e.g. v_fwo_tcp 12.5 gives
                    // v_cb 87.5.
                    met.v_cb = 100 - values.v_fwo_tcp;
                }
            }
            m_scopus2articleMetrics.put(scopusid, met);
            return met;
        }

        /**
         * Returns an insertion-ordered set and never null. Sources are tried in order: the holder
         * itself when it is a Scopus article, then the extDB cluster if one is configured, then
         * the EdbArticle's linked articles. An invalid EID or an unregistered article yields an
         * empty set.
         */
        public Set<ScopusArticleId> retrieveScopusArticleIds(EdbEIDHolder eh){
            Set<ScopusArticleId> s_scopusIds = new LinkedHashSet<>();
            if (eh instanceof EdbExtDB_Scopus.Article) {
                s_scopusIds.addAll(((EdbExtDB_Scopus.Article) eh).getScopusArticleIds());
                return s_scopusIds;
            } else {
                EdbEID eid = eh.eid();
                if (! eid.isValid()) {
                    // EID is invalid.
                    return s_scopusIds;
                }
                // extDB-cluster.
                if (Logistics.extrdbCluster != null) {
                    Set<jp.ac.ixteria.db.logistics.Logistics.Id> set = ExtRDBTables.extrdbRetrieveIdsByEID(eh.createLogisticsId(),Scopus.eidHandler);
                    if (set != null) {
                        for( jp.ac.ixteria.db.logistics.Logistics.Id id : set){
                            s_scopusIds.add(new ScopusArticleId(id));
                        }
                        // Any non-null set from the cluster, even an empty one, ends the search;
                        // the local EDB is consulted only when the cluster is absent or returns
                        // null.
                        return s_scopusIds;
                    }
                }
                EdbArticle article = edb.getTuple(EdbArticle.class, eid);
                if (article == null) {
                    // EdbArticle is not registered.
                    return s_scopusIds;
                }
                // Scopus articles in edb.
                for (EdbExtDB_Scopus.Article scopus_article : article.getScopusArticles()) {
                    s_scopusIds.addAll(scopus_article.getScopusArticleIds());
                }
                return s_scopusIds;
            }
        }
        
        /**
         * Combines per-id results by taking the maximum of each field, e.g. (1.2, 80) and (0.9,
         * 95) give (1.2, 95); returns null when no id yields metrics.
         */
        public Metrics resolve(EdbEIDHolder eh) {
            Metrics met = null;
            for(ScopusArticleId id : retrieveScopusArticleIds(eh)){
                Metrics m = resolve(id.getLocalId(0));
                if(m == null){
                    continue;
                }
                if(met == null){
                    met = new Metrics();
                    met.v_fwci = m.v_fwci;
                    met.v_cb = m.v_cb;
                }else{
                    if(met.v_fwci < m.v_fwci){
                        met.v_fwci = m.v_fwci;
                    }
                    if(met.v_cb < m.v_cb){
                        met.v_cb = m.v_cb;
                    }
                }
            }            
            return met;
        }
    }
}
