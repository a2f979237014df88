/*
 * Builds and caches per-article data for research reports. On the first request for an article's
 * EID, resolve matches the article to Scopus, records its citation count and collaboration, and
 * looks up journal metrics to derive a normalized citation count. It then guesses the first
 * author's category and collects the in-house teacher authors. Results are kept in a static
 * synchronized map keyed by EID, so get returns only articles that resolve has already stored.
 * resolve reads ErdCommon state (erdMgr, and hm_erd_person_page when a first author exists)
 * without null checks.
 */
package jp.ac.ixteria.edb.erd;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.works.JournalMetricResolver;

//
// ErdArticle: 研究業績レポート用の論文データ
//
public class ErdArticle {
    /**
     * Stays null unless there is a Scopus match, its citation count is non-negative and a journal
     * metric resolver exists.
     */
    JournalMetricResolver.ScopusMetrics jm_scopus;
    //論文の被引用数
    double tc_scopus=-1;
    //論文のNormalized被引用数
    double ntc_scopus=-1;
    //共同研究者リスト
    EdbEID collaboration=EdbEID.NULL;
    /**
     * Filled by resolve with authors that have a valid EID, resolve to an ErdPerson and are
     * teachers per erdMgr.
     */
    HashSet<ErdPerson> s_authors=new HashSet<>();
    //学内の著者（教員）を返す
    HashSet<ErdPerson> getAuthors(){return s_authors;}
    //第一著者の種別。正確な情報ではない可能性あり
    enum AuthorClass{
        TEACHER,STUDENT,EXTERIOR,UNKNOWN};
    /**
     * Stays UNKNOWN unless a Scopus match exists and the first author can be classified.
     */
    AuthorClass maybe_firstAuthorClassIs=AuthorClass.UNKNOWN;
    //EIDで保持
    private static Map<EdbEID,ErdArticle> m_article_info=Collections.synchronizedMap(new HashMap<EdbEID,ErdArticle>());
    /**
     * Returns null for an article whose EID resolve has not yet stored.
     */
    static ErdArticle get(EdbEIDHolder eh){return m_article_info.get(eh.eid());}
    //EIDが未登録のときのみ処理する。
    static ErdArticle resolve(EdbArticle article){
        ErdArticle art=m_article_info.get(article.eid());
        if(art!=null){
            //すでに処理済みであった場合にはそのインスタンスを返す
            return art;
        }
        art=new ErdArticle();
        // Without a Scopus resolver, only the teacher author list is built; citation fields keep
        // -1 and the class stays UNKNOWN.
        if(ErdCommon.res_scopus!=null){
            //論文情報を収集
            EdbArticle narticle=ErdCommon.res_scopus.resolve(article);
            if(narticle!=null){
                //一致したScopus論文の被引用数を記録
                art.tc_scopus=narticle.getCitation();
                //共同研究者リストを参照
                art.collaboration=narticle.getCollaboration();
                if(art.tc_scopus>=0){
                    //ジャーナル情報を参照
                    JournalMetricResolver.ScopusMetrics jm=null;
                    if(ErdCommon.journalMetricResolver!=null){
                        art.jm_scopus=ErdCommon.journalMetricResolver.resolveScopus(article);
                    }
                }
                //論文のNormalized被引用数の算出
                if(art.tc_scopus>=0 && art.jm_scopus!=null && art.jm_scopus.m_citescore>0){
                    // E.g. 10 citations, SNIP 1.5 and CiteScore 3.0 give 10*1.5/3.0 = 5.0; the
                    // CiteScore>0 test above keeps the divisor non-zero.
                    art.ntc_scopus = art.tc_scopus * art.jm_scopus.m_snip / art.jm_scopus.m_citescore;
                }
                //第一著者が教員か学生か他機関の著者かを確認。複数一致したときは最後のものを使う
                EdbDatum firstAuthor=article.getFirstAvailableDatum("@.author");
                if(firstAuthor!=null){
                    // A valid first-author EID found in the teacher page map settles the class
                    // without looking at Scopus affiliations.
                    if(firstAuthor.eid().isValid() && ErdCommon.hm_erd_person_page.containsKey(firstAuthor.eid())){
                        //EIDが存在して教員人事DBに一致した場合は教員
                        art.maybe_firstAuthorClassIs=AuthorClass.TEACHER;
                    }else{
                        EdbDatum nfirstAuthor=narticle.getFirstAvailableDatum("@.author");
                        if(nfirstAuthor!=null){
                            //教員に一致しない場合には、Scopus中の著者の所属で判断
                            for(EdbDatum aff:nfirstAuthor.iterable("@.affiliate")){
                                // With no affiliations the loop runs zero times and the class
                                // stays UNKNOWN.
                                if(EDB.EID_MyOrganizationTop.equals(aff.eid())){
                                    //本学学生とする
                                    art.maybe_firstAuthorClassIs=AuthorClass.STUDENT;
                                }else{
                                    //その他所属
                                    art.maybe_firstAuthorClassIs=AuthorClass.EXTERIOR;
                                }
                            }
                        }else{
                            //Scopus中の著者情報が存在しない場合は不明としておく
                            art.maybe_firstAuthorClassIs=AuthorClass.UNKNOWN;
                        }
                    }
                }
            }
        }
        //学内著者（教員）リストを準備する。
        for(EdbDatum datum:article.authors()){
            // Authors without a valid EID cannot be matched to a person.
            if(!datum.eidIsValid()){
                continue;
            }
            ErdPerson p=ErdCommon.getAvailablePerson(datum, article.getDate());
            if (p!=null && ErdCommon.erdMgr.isTeacher(p.person)){
                art.s_authors.add(p);
            }
        }
        //テーブルに記録
        m_article_info.put(article.eid(), art);
        // Stored before returning, so later resolve or get calls for the same EID reuse this
        // instance.
        return art;
    }
}
