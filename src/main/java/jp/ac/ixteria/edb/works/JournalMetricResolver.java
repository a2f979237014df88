/*
 * Finds journal-level metrics for an article through its journal's ISSN. The ISSN record holds,
 * under a path, one or more metric dictionaries keyed by year, and a search picks the year nearest
 * the article's year that passes a caller-supplied check. The article's own ISSN is tried first,
 * then the print and electronic ISSNs of its magazine tuple. Lookups by ISSN and by repository id
 * are cached in synchronized maps, null results included. resolveScopus runs the search twice with
 * separate checks, so SJR, CiteScore and SNIP may come from a different year than the subject
 * ranks.
 */
package jp.ac.ixteria.edb.works;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.extdb.ISSN;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbMagazine;

public class JournalMetricResolver {

    /**
     * Caches ISSN records, with null for ISSNs that have no record, so a failed lookup is not
     * repeated.
     */
    Map<String, UTLF> issn2metric = Collections.synchronizedMap(new HashMap<>());
    Map<UTLFId, UTLF> id2utlf = Collections.synchronizedMap(new HashMap<>());

    EDB edb;
    ISSN issnContext;

    public JournalMetricResolver(EDB ec) {
        edb = ec;
        issnContext = new ISSN(edb);
    }

    UTLF resolve(String issn) {
        if (TextUtility.textIsValid(issn)) {
            if (issn2metric.containsKey(issn)) {
                return issn2metric.get(issn);
            } else {
                UTLF metric = issnContext.getUTLF(issn);
                issn2metric.put(issn, metric);
                return metric;
            }
        }
        return null;
    }

    /**
     * Fetches through egRepGet and caches the result, null included.
     */
    UTLF resolve(UTLFId id) {
        if (id2utlf.containsKey(id)) {
            return id2utlf.get(id);
        }
        UTLF u = edb.egRepGet(id);
        id2utlf.put(id, u);
        return u;
    }

    // JournalMetrics
    public static class JournalMetrics {

        /**
         * Set to the search's starting year before a search and to the year actually found on
         * success.
         */
        public int year;
        public String issn;
        public String title;
        /**
         * The whole per-journal metric dictionary that the matching year came from, not the year
         * entry itself; getSubjects and getSubjectAreas read from it.
         */
        public UDict mDict;
    }
    /**
     * Search radius: the starting year and the 9 after it, plus the 10 before it, so 20 candidate
     * years per metric dictionary.
     */
    private final static int CheckYears = 10;
    private final static String Scopus_NN_Subject = "Subject";
    private final static String Scopus_NN_SubjectArea = "SubjectArea";

    /**
     * Decides whether one year's dictionary holds the values a particular search needs.
     */
    private abstract class MetricYearDictChecker {

        abstract boolean checkYearDict(UDict dict) throws UTLFException;
    }

    // searches the years around jm.year, alternating forwards and backwards
    private UDict resolveMetrics(String issn, UPath path, JournalMetrics jm, MetricYearDictChecker checker) {
        // Years are tried from jm.year = 2020 in the order 2020, 2019, 2021, 2018, … 2029, 2010.
        // The first metric dictionary in the list with any passing year wins, even if a later one
        // has a closer year.
        if (!TextUtility.textIsISSN(issn)) {
            return null;
        }
        UTLF u = resolve(issn);
        if (u == null) {
            return null;
        }
        try {
            UDict issnDict = u.getContentDict();
            List<UDict> mList = issnDict.getObjectList(UDict.class, path);
            if (mList.size() == 0) {
                return null;
            }
            for (UDict mDict : mList) {
                for (int y = 1; y <= CheckYears; y++) {
                    UDict dict = mDict.getDict(new UPath("" + (jm.year + y - 1)));
                    if (dict != null && checker.checkYearDict(dict)) {
                        // jm is updated only on a hit, so a failed search leaves jm.year at the
                        // starting year for the next ISSN to try.
                        jm.year = jm.year + y - 1;
                        jm.issn = issn;
                        // Keeps the previous title when the record has none.
                        jm.title = issnDict.getText("Title", jm.title);
                        jm.mDict = mDict;
                        return dict;
                    }
                    dict = mDict.getDict(new UPath("" + (jm.year - y)));
                    if (dict != null && checker.checkYearDict(dict)) {
                        jm.year = jm.year - y;
                        jm.issn = issn;
                        jm.title = issnDict.getText("Title", jm.title);
                        jm.mDict = mDict;
                        return dict;
                    }
                }
            }
        } catch (UTLFException ex) {
            // Errors while reading the record are printed and treated as no match.
            System.err.println(ex);
            return null;
        }
        return null;
    }

    /**
     * Tries the print ISSN first, then the electronic one, with the same jm and checker.
     */
    UDict resolveMetrics(EdbMagazine magazine, UPath path, JournalMetrics jm, MetricYearDictChecker checker) {
        if (magazine == null) {
            return null;
        }
        UDict dict;
        dict = resolveMetrics(magazine.getPISSN(), path, jm, checker);
        if (dict != null) {
            return dict;
        }
        dict = resolveMetrics(magazine.getEISSN(), path, jm, checker);
        if (dict != null) {
            return dict;
        }
        return null;
    }

    UDict resolveMetrics(EdbArticle article, UPath path, JournalMetrics jm, MetricYearDictChecker checker) {
        // Starts from the article's year when its date is usable, otherwise from the present year.
        jm.year = edb.getPresentDate().year();
        EdbDate date = article.getDate();
        if (date.isUsable()) {
            jm.year = date.year();
        }
        UDict dict;
        jp.ac.ixteria.db.logistics.ISSN issn = article.getISSN();
        // The article's own ISSN, via getLocalId(1), is tried before falling back to the magazine
        // linked under @.magazine.
        dict = resolveMetrics(issn != null ? issn.getLocalId(1) : null, path, jm, checker);
        if (dict != null) {
            return dict;
        }
        EdbEID eid = article.getFirstAvailableEID("@.magazine");
        if (eid.isValid()) {
            dict = resolveMetrics(edb.getTuple(EdbMagazine.class, eid), path, jm, checker);
            if (dict != null) {
                return dict;
            }
        }
        return null;
    }

    // ScopusMetrics
    public static class ScopusMetrics extends JournalMetrics {

        /**
         * Each is -1 when the found year lacks that value, because getReal returns its default.
         */
        public double m_sjr;
        public double m_citescore;
        public double m_snip;
        /**
         * Keyed by subject code; only ranks and percentiles above zero are stored.
         */
        public TreeMap<String, Integer> m_rank = new TreeMap<>();
        public TreeMap<String, Double> m_percentile = new TreeMap<>();

        /**
         * Collects the references under Subject in mDict; references that fail to convert are
         * printed and skipped, and the set is empty when no search has succeeded.
         */
        public Set<UTLFId> getSubjects() {
            Set<UTLFId> s_subjects = new HashSet<>();
            if (mDict != null) {
                for (UReference sub : mDict.getObjectList(UReference.class, new UPath(Scopus_NN_Subject))) {
                    try {
                        s_subjects.add(new UTLFId(sub));
                    } catch (UTLFException ex) {
                        System.err.println(ex);
                    }
                }
            }
            return s_subjects;
        }

        public Set<UTLFId> getSubjectAreas() {
            Set<UTLFId> s_subjectareas = new HashSet<>();
            if (mDict != null) {
                for (UReference sub : mDict.getObjectList(UReference.class, new UPath(Scopus_NN_SubjectArea))) {
                    try {
                        s_subjectareas.add(new UTLFId(sub));
                    } catch (UTLFException ex) {
                        System.err.println(ex);
                    }
                }
            }
            return s_subjectareas;
        }
    }

    public ScopusMetrics resolveScopus(EdbArticle article) {
        ScopusMetrics jm = new ScopusMetrics();
        UDict dict;
        // SJR, CiteScore, SNIP
        {
            dict = resolveMetrics(article, new UPath("Scopus"), jm, new MetricYearDictChecker() {
                // A year counts only if it has a SNIP value of zero or more; SJR and CiteScore may
                // still be missing and then read as -1.
                boolean checkYearDict(UDict dict) throws UTLFException {
                    if (dict == null) {
                        return false;
                    }
                    if (dict.getReal(new UPath("SNIP"), -1) >= 0) {
                        return true;
                    }
                    return false;
                }
            });
            if (dict != null) {
                try {
                    jm.m_sjr = dict.getReal(new UPath("SJR"), -1);
                    jm.m_citescore = dict.getReal(new UPath("CiteScore"), -1);
                    jm.m_snip = dict.getReal(new UPath("SNIP"), -1);
                } catch (UTLFException ex) {
                    System.err.println(ex);
                }
            }
        }
        UDict dict2;
        // subject ranks and percentiles
        {
            // A separate jm2 keeps this search from overwriting the year and metric dictionary
            // found for SNIP; only ranks and percentiles are copied into jm.
            ScopusMetrics jm2 = new ScopusMetrics();
            dict2 = resolveMetrics(article, new UPath("Scopus"), jm2, new MetricYearDictChecker() {
                boolean checkYearDict(UDict dict) throws UTLFException {
                    if (dict == null) {
                        return false;
                    }
                    if (dict.getObjectList(UDict.class, new UPath("CiteScore", "SubjectRank")).size() > 0) {
                        return true;
                    }
                    return false;
                }
            });
            if (dict2 != null) {
                try {
                    for (UDict rDict : dict2.getObjectList(UDict.class, new UPath("CiteScore", "SubjectRank"))) {
                        // Entries without a valid subject code are skipped; rank and percentile
                        // are each kept only when above zero.
                        String code = rDict.getText(new UPath("Code"), "");
                        if (!TextUtility.textIsValid(code)) {
                            continue;
                        }
                        long rank = rDict.getInteger(new UPath("Rank"), -1);
                        if (rank > 0) {
                            jm.m_rank.put(code, (int) rank);
                        }
                        double percentile = rDict.getReal(new UPath("Percentile"), -1);
                        if (percentile > 0) {
                            jm.m_percentile.put(code, percentile);
                        }
                    }
                } catch (UTLFException ex) {
                    System.err.println(ex);
                }
            }
        }
        // Returns null when no SNIP year was found, whether or not ranks were found.
        if (dict == null) {
            return null;
        }
        return jm;
    }
}
