/*
 * Maps local articles to their records in an external bibliographic database and caches each
 * result under every identifier of both records, so a later article sharing any one identifier
 * hits the cache. Subclasses decide which identifiers make a lookup worthwhile and how the
 * external record is fetched. The base class derives citation counts and dates from whatever
 * resolve returns.
 */
package jp.ac.ixteria.edb.works;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.tuple.EdbArticle;

public abstract class ExtDBArticleResolver<T extends EdbArticle> {
    /**
     * Also holds null for lookups that found nothing, so those identifiers are not fetched again.
     */
    Map<UTLFId, T> m_id2article = Collections.synchronizedMap(new HashMap<>());

    

    public abstract T resolve(EdbArticle article);

    public abstract String resolveId(EdbArticle article);
    
    /**
     * Returns null both for ids never looked up and for ids whose lookup found nothing.
     */
    public T checkResolved(UTLFId id) {
        if (m_id2article.containsKey(id)) {
            return m_id2article.get(id);
        }
        return null;
    }

    // WebOfScience
    public static class WebOfScience extends ExtDBArticleResolver<EdbArticle> {

        public EdbArticle resolve(EdbArticle article) {
            // Without a valid WOS or DOI identifier there is nothing to look up, and nothing is
            // cached.
            if (!Logistics.isValid(article.getWOS()) && !Logistics.isValid(article.getDOI())) {
                return null;
            }
            Set<Logistics.Id> set = article.getLogisticsIds();
            for (Logistics.Id id : set) {
                if (m_id2article.containsKey(id)) {
                    return m_id2article.get(id);
                }
            }
            // On a miss, the external record's own identifiers join the set, so later lookups by
            // any of them also hit.
            EdbArticle narticle = article.getWOSArticle();
            if (narticle != null) {
                set.addAll(narticle.getLogisticsIds());
            }
            for (Logistics.Id id : set) {
                ((Map) m_id2article).put(id, narticle);
            }
            return narticle;
        }

        public String resolveId(EdbArticle article) {
            return null;
        }
    }

    // Scopus
    public static class Scopus extends ExtDBArticleResolver<jp.ac.ixteria.edb.extdb.Scopus.Article> {

        public jp.ac.ixteria.edb.extdb.Scopus.Article resolve(EdbArticle article) {
            // Needs at least one of a Scopus, PMID or DOI identifier.
            if (!TextUtility.textIsValid(article.getScopus()) && !Logistics.isValid(article.getPMID()) && !Logistics.isValid(article.getDOI())) {
                return null;
            }
            Set<Logistics.Id> set = article.getLogisticsIds();
            for (Logistics.Id id : set) {
                if (m_id2article.containsKey(id)) {
                    return m_id2article.get(id);
                }
            }
            jp.ac.ixteria.edb.extdb.Scopus.Article narticle = article.getScopusArticle();
            if (narticle != null) {
                set.addAll(narticle.getLogisticsIds());
            }
            for (Logistics.Id id : set) {
                ((Map) m_id2article).put(id, narticle);
            }
            return narticle;
        }

        public String resolveId(EdbArticle article) {
            jp.ac.ixteria.edb.extdb.Scopus.Article na = resolve(article);
            if (na == null) {
                return null;
            }
            return na.getScopus();
        }
    }

    /**
     * -1 when the article cannot be resolved.
     */
    public int resolveCitation(EdbArticle article) {
        T narticle = resolve(article);
        if (narticle != null) {
            return narticle.getCitation();
        }
        return -1;
    }
    
    public EdbDate resolveDate(EdbArticle article) {
        EdbArticle narticle = resolve(article);
        if (narticle != null) {
            return narticle.getDate();
        }
        return new EdbDate(0);
    }

    /**
     * Prefers the local date only when it is usable and tells more than a year already matched by
     * the external date, and then only if the external date is unusable or later. Example: a local
     * 2020 date with month 0 against external 2020-05 yields the external date; local 2019-11
     * against external 2020-02 yields 2019-11.
     */
    public EdbDate getEarlyDate(EdbArticle article) {
        EdbDate date = resolveDate(article); // date in external db
        EdbDate date2 = article.getDate(); // date in edb
        if (date2.isUsable() && (date.year() != date2.year() || date2.month() > 0)) {
            if (!date.isUsable()) {
                return date2;
            }
            if (date2.compareTo(date)<0) {
                return date2;
            }
        }
        return date;
    }

}
