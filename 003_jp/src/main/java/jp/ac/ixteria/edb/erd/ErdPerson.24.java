package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import jp.ac.ixteria.db.common.JSONUtility;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.CiNii;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.TUIR;
import jp.ac.ixteria.db.logistics.pa.PersonnelBook;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson;
import jp.ac.ixteria.db.logistics.tuir.ArticleID;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.PLAIN;
import jp.ac.ixteria.edb.extdb.ExtDBCommon;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbPatent;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.telvabex.CKPI;

public class ErdPerson implements ErdTable.DataProvider, ImageObserver
{
    enum Ixdevel_LANG_MODE
    {
        BOTH,
        JAPANESE,
        ENGLISH,
        NONE
    };

    EDB edb;

    EdbPerson person;

    private EdbDate birthdate;

    private String sexString;

    /**
     * Indexed in step with ErdCommon.erd_person_work_list, so ca_work[k] holds the works of the
     * k-th kind.
     */
    EdbCatalogue[] ca_work;

    private static HashMap<String, String> JUIR_lut_sex;

    /**
     * Builds one CKPI record for this person as of the creator's reference date and adds it to the
     * creator.
     */
    public void createJUIR_teacher(JUIR.Creator creator)
    {
        EdbDate date = creator.getDate();
        int year = date.year();
        UDict pdict = getPrimaryPersonnelDict();
        UDate uDate = new UDate(date.year(), date.month(), date.day());
        UDate hDate = null;
        // use the latest personnel history entry that began on or before the reference date
        for (UDict hdict : pdict.getObjectList(UDict.class, PersonnelBook.Path_History)) {
            UDate begin = hdict.getDate(new UPath("期間", "BEGIN"), null);
            // The >= lets a later entry with the same begin date replace an earlier one. Entries
            // without a begin date are ignored. If none qualifies, pdict stays the primary
            // personnel dict.
            if (begin != null && begin.compareTo(uDate) <= 0 && (hDate == null || begin.compareTo(hDate) >= 0)) {
                pdict = hdict;
                hDate = begin;
            }
        }
        CKPI.Record record = creator.createRecord(this);
        record.put("基準日", "" + date.intValue());
        record.put("大学名", "徳島大学");
        record.put("性別", JUIR_lut_sex.get(sexString));
        record.put("生年", birthdate != null ? "" + birthdate.year() : "");
        // pdict may be null here, in which case the organisation is an empty string.
        String org1 = pdict != null ? pdict.getText(new UPath("所属"), "") : "";
        record.put("所属名称", org1);
        String ja = "";
        EdbEID title_eid = person.getTitle(date);
        if (title_eid.isValid()) {
            EdbCaption cap = edb.getCaption(title_eid);
            ja = cap.getMainJapanese();
            if (TextUtility.textIsValid(ja)) {
                // Titles are folded by prefix. Any vice-president title becomes 副学長 and a hospital
                // director counts as 教授. 特任, 特命 and 名誉 titles are blanked so they fall through to
                // the catch-all below.
                if (ja.startsWith("副学長"))
                    ja = "副学長";
                if (ja.startsWith("病院長"))
                    ja = "教授";
                if (ja.startsWith("特任"))
                    ja = "";
                if (ja.startsWith("特命"))
                    ja = "";
                if (ja.startsWith("名誉"))
                    ja = "";
            }
        }
        // Reached both when the title EID is invalid and when a title was blanked above.
        if (!TextUtility.textIsValid(ja))
            ja = "特任等その他フルタイム教員";
        String kind = "大学教員";
        switch (ja) {
            case "学長":
                kind = "役員";
                break;
            case "理事":
                kind = "役員";
                break;
            case "副学長":
                kind = "役員";
                // year comes from the reference date. In 2015 a vice-president is reported with
                // the catch-all teacher title; in other years as 理事. Either way the kind stays 役員.
                if (year == 2015) {
                    ja = "特任等その他フルタイム教員";
                    break;
                }
                ja = "理事";
                break;
            default:
                break;
        }
        record.put("職名", ja);
        record.put("職種名称", kind);
        Set<String> s_fields = getResearcherFields();
        // getResearcherFields returns a sorted set, so only the alphabetically first field is
        // reported.
        if (s_fields.isEmpty()) {
            record.put("専門分野", "");
        } else {
            Iterator<String> iterator = getResearcherFields().iterator();
            if (iterator.hasNext()) {
                String s = iterator.next();
                record.put("専門分野", s);
            }
        }
        record.put("カナ氏名", TextUtility.textHiraganaToKatakana(getNamePronounce()));
        record.put("氏名", getNameJapanese());
        String org2 = pdict != null ? pdict.getText(new UPath("係・講座"), "") : "";
        String org3 = "";
        // Splits 係・講座 into a department and a sub-unit, depending on the organisation name. For 病院
        // the split is at the first space: "A B C" gives "A" and "B C". A leading space or no
        // space leaves it whole.
        switch (org1) {
            case "役員会":
                break;
            case "病院": {
                int idx = org2.indexOf(" ");
                if (idx > 0) {
                    org3 = org2.substring(idx + 1);
                    org2 = org2.substring(0, idx);
                }
                break;
            }
            default:
                // The match must not be at position 0. 係・講座 is cut just after the first 部門, so
                // "X部門Y" gives "X部門" and "Y". Otherwise it is cut before the first "(", which
                // stays with the sub-unit.
                if (org1.indexOf("研究部") > 0) {
                    int idx;
                    if ((idx = org2.indexOf("部門")) > 0) {
                        idx += "部門".length();
                        org3 = org2.substring(idx);
                        org2 = org2.substring(0, idx);
                        break;
                    }
                    if ((idx = org2.indexOf("(")) > 0) {
                        org3 = org2.substring(idx);
                        org2 = org2.substring(0, idx);
                    }
                }
                break;
        }
        record.put("担当_講座名称", org2);
        record.put("専攻等", org3);
        if (pdict != null) {
            // Takes the first appointment date after 2012-01-01, in list order. If every date is
            // on or before it, 採用年月日 is left unset.
            for (UDate d : pdict.getObjectList(UDate.class, new UPath("現機関発令年月日"))) {
                if (d.compareTo(new UDate(2012, 1, 1)) <= 0)
                    continue;
                record.put("採用年月日", d.getText());
                break;
            }
        }
        record.put("備考", EDB.createWebBrowserURL(person).toString());
        creator.add(record);
    }

    /**
     * Distinct researcher fields in sorted order, gathered over every id equivalent to this
     * person. Blank names are dropped.
     */
    Set<String> getResearcherFields()
    {
        TreeSet<String> s_fields = new TreeSet<>();
        for (UTLFId id : ErdCommon.eqIdRetriever.retrieveEqIds(person.createLogisticsId())) {
            String name = ErdCommon.erdMgr.getResearcherField(id);
            if (TextUtility.textIsValid(name))
                s_fields.add(name);
        }
        return s_fields;
    }

    /**
     * Collects the articles of the requested kinds, skipping entries whose article cannot be
     * loaded.
     */
    private List<EdbEID> getIxdevelArticles(HashSet<EdbEID> s_kind)
    {
        ArrayList<EdbEID> l_eids = new ArrayList<>();
        int kindSize = ErdCommon.erd_person_work_list.size();
        for (int k = 0; k < kindSize; ++k) {
            ErdCommon.ErdPersonWork pw = ErdCommon.erd_person_work_list.get(k);
            if ("article".equals(pw.getTableName()) && s_kind.contains(pw.getKind())) {
                for (EdbEID eid : ca_work[k].eidList()) {
                    EdbArticle article = edb.getArticle(eid);
                    if (article == null)
                        continue;
                    l_eids.add(eid);
                }
            }
        }
        return l_eids;
    }

    /**
     * Collects patents from every patent work kind, skipping entries that cannot be loaded.
     */
    private List<EdbEID> getIxdevelPatents()
    {
        ArrayList<EdbEID> l_eids = new ArrayList<>();
        int kindSize = ErdCommon.erd_person_work_list.size();
        for (int k = 0; k < kindSize; ++k) {
            ErdCommon.ErdPersonWork pw = ErdCommon.erd_person_work_list.get(k);
            if ("patent".equals(pw.getTableName())) {
                for (EdbEID eid : ca_work[k].eidList()) {
                    EdbPatent patent = edb.getTuple(EdbPatent.class, eid);
                    if (patent == null)
                        continue;
                    l_eids.add(eid);
                }
            }
        }
        return l_eids;
    }

    private CharSequence getColumnValueForIxdevel(EdbTuple tuple, int lang, String cxn)
    {
        // Renders one column of the tuple as plain text in the given language, joining multiple
        // values with ", ".
        EdbPrint ep = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, PLAIN.class));
        ep.setLanguage(lang);
        ep.print(ep.createContent(tuple, null, null, cxn, ", ", null, null, 0));
        return ep.getOutputSequence();
    }

    private CharSequence getColumnValueForIxdevel(EdbTuple tuple, EdbDatum datum, int lang, String cxn)
    {
        EdbPrint ep = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, PLAIN.class));
        ep.setLanguage(lang);
        ep.print(ep.createContent(tuple, datum, null, null, cxn, new EdbDoc.RawText(", "), null, null, 0));
        return ep.getOutputSequence();
    }

    /**
     * Writes one multilingual field built from the given columns. It returns the languages that
     * actually ended up non-empty. Values from several columns are joined with " --- ". JAPANESE
     * mode falls back to the English text when there is no Japanese, and ENGLISH the other way.
     * For example, ja empty, en "Title" and mode JAPANESE store "Title" as Japanese and return
     * JAPANESE.
     */
    private Ixdevel_LANG_MODE putIxdevelRecord(jp.ixdevel.Ixdevel.Record record, String csv_field,
        JSONUtility.JSONPath json_field, Ixdevel_LANG_MODE langMode, int mLang, EdbTuple tuple, String... cxns)
    {
        StringBuilder ja = new StringBuilder();
        StringBuilder en = new StringBuilder();
        // collect the values in the requested language and in English
        for (String cxn : cxns) {
            CharSequence s = getColumnValueForIxdevel(tuple, mLang, cxn);
            if (TextUtility.textIsValid(s)) {
                if (TextUtility.textIsValid(ja))
                    ja.append(" --- ");
                ja.append(s);
            }
            // Language 1 is the English rendering; mLang gives the other side.
            CharSequence s1 = getColumnValueForIxdevel(tuple, 1, cxn);
            if (TextUtility.textIsValid(s1)) {
                if (TextUtility.textIsValid(en))
                    en.append(" --- ");
                en.append(s1);
            }
        }
        switch (langMode) {
            case NONE:
                en = null;
                ja = null;
                break;
            case JAPANESE:
                if (!TextUtility.textIsValid(ja))
                    ja = en;
                en = null;
                break;
            case ENGLISH:
                if (!TextUtility.textIsValid(en))
                    en = ja;
                ja = null;
                break;
            case BOTH:
            default:
                break;
        }
        Ixdevel_LANG_MODE lm = Ixdevel_LANG_MODE.BOTH;
        if (TextUtility.textIsValid(ja))
            if (TextUtility.textIsValid(en))
                lm = Ixdevel_LANG_MODE.BOTH;
            else
                lm = Ixdevel_LANG_MODE.JAPANESE;
        else if (TextUtility.textIsValid(en))
            lm = Ixdevel_LANG_MODE.ENGLISH;
        else
            lm = Ixdevel_LANG_MODE.NONE;
        record.putML(csv_field, json_field, new MLText(ja, en));
        return lm;
    }

    /**
     * Language selection works as in putIxdevelRecord. Each datum's caption is also written
     * under json_field/en/name and ja/name regardless of the mode.
     */
    private Ixdevel_LANG_MODE putIxdevelRecordForNames(jp.ixdevel.Ixdevel.Record record,
        JSONUtility.JSONPath json_field, Ixdevel_LANG_MODE langMode, int mLang, EdbTuple tuple, String cxn)
    {
        CharSequence ja = getColumnValueForIxdevel(tuple, mLang, cxn);
        CharSequence en = getColumnValueForIxdevel(tuple, 1, cxn);
        switch (langMode) {
            case NONE:
                en = null;
                ja = null;
                break;
            case JAPANESE:
                if (!TextUtility.textIsValid(ja))
                    ja = en;
                en = null;
                break;
            case ENGLISH:
                if (!TextUtility.textIsValid(en))
                    en = ja;
                ja = null;
                break;
            case BOTH:
            default:
                break;
        }
        Ixdevel_LANG_MODE lm = Ixdevel_LANG_MODE.BOTH;
        if (TextUtility.textIsValid(ja))
            if (TextUtility.textIsValid(en))
                lm = Ixdevel_LANG_MODE.BOTH;
            else
                lm = Ixdevel_LANG_MODE.JAPANESE;
        else if (TextUtility.textIsValid(en))
            lm = Ixdevel_LANG_MODE.ENGLISH;
        else
            lm = Ixdevel_LANG_MODE.NONE;
        JSONUtility.JSONPath path_en = new JSONUtility.JSONPath(json_field, "en", "name");
        JSONUtility.JSONPath path_ja = new JSONUtility.JSONPath(json_field, "ja", "name");
        for (EdbDatum datum : tuple.iterable(cxn)) {
            EdbCaption cap = datum.getCaption(136);
            String eng = cap.getMainEnglish();
            String jap = cap.getMainJapanese();
            // Each name falls back to the other, so both are filled whenever either exists. If
            // neither exists, both are empty strings.
            if (! TextUtility.textIsValid(eng))
                eng = "";
            if (! TextUtility.textIsValid(jap))
                jap = eng;
            if (! TextUtility.textIsValid(eng))
                eng = jap;
            record.putJSON(path_en, eng);
            record.putJSON(path_ja, jap);
        }
        return lm;
    }

    /**
     * Emits YYYY, YYYY-MM or YYYY-MM-DD; a day is only added after a valid month. Unusable dates
     * and years before 1900 write nothing. For example, 2020/4/0 gives "2020-04".
     */
    private static void putDateForIxdevel(jp.ixdevel.Ixdevel.Record record, String name_csv,
        JSONUtility.JSONPath name_json, EdbDate date)
    {
        if (date != null && date.isUsable()) {
            StringBuilder sb = new StringBuilder();
            int year = date.year();
            if (year < 1900)
                return;
            sb.append("" + year);
            int month = date.month();
            if (1 <= month && month <= 12) {
                // Zero-pads to two digits: "00" + 4 is "004", and its last two characters are
                // "04".
                String s = "00" + month;
                sb.append("-").append(s.substring(s.length() - 2));
                int day = date.day();
                if (1 <= day && day <= 31) {
                    s = "00" + day;
                    sb.append("-").append(s.substring(s.length() - 2));
                }
            }
            record.put(name_csv, name_json, sb);
        }
    }

    /**
     * Expects compact YYYY[MM[DD]] text: "20200401" gives "2020-04-01" and "202004" gives
     * "2020-04".
     */
    private static void putDateForIxdevel(jp.ixdevel.Ixdevel.Record record, String name_csv,
        JSONUtility.JSONPath name_json, String date)
    {
        if (TextUtility.textIsValid(date)) {
            StringBuilder sb = new StringBuilder();
            int len = date.length();
            sb.append(date.substring(0, 4));
            if (len >= 6) {
                sb.append("-").append(date.substring(4, 6));
                if (len >= 8) {
                    sb.append("-").append(date.substring(6, 8));
                }
            }
            record.put(name_csv, name_json, sb);
        }
    }

    /**
     * The original URL is the only link with a CSV column. The rest are written to JSON only (null
     * CSV name) and accumulate under see_also in this order.
     */
    private void ixdevelPutArticleSeeAlso(jp.ixdevel.Ixdevel.DataSet rmap,
        jp.ixdevel.Ixdevel.Record record, EdbArticle article)
    {
        // Original document
        record.putURL("URL", new JSONUtility.JSONPath("see_also"), getColumnValueForIxdevel(article, 0, "@.url"));
        // Repository
        UTLFId repo_id = TUIR.retrieveArticleID(article.createLogisticsId());
        if (repo_id != null) {
            record.putURL(null, new JSONUtility.JSONPath("see_also"), ArticleID.getArticleURL(repo_id).get());
        }
        // PubMed
        PubMed.PMID pmid = article.getPMID();
        if (Logistics.isValid(pmid)) {
            record.putURL(null, new JSONUtility.JSONPath("see_also"), pmid.createURL().toString());
        }
        // CiNii
        CiNii.CRID crid = article.getCRID();
        if (Logistics.isValid(crid)) {
            record.putURL(null, new JSONUtility.JSONPath("see_also"), crid.createURL().toString());
        }
        // Scopus
        for (Scopus.ScopusArticleId scopusid : article.getScopusArticleIds()) {
            record.putURL(null, new JSONUtility.JSONPath("see_also"), scopusid.createURL().toString());
        }
        // Local DB
        record.putURL(null, new JSONUtility.JSONPath("see_also"), EDB.createWebBrowserURL(article).toString());
    }

    /**
     * Finds column xn under pdatum, or at tuple level when pdatum is null. When absent, a new
     * empty column is attached there, so later adds end up in the tuple.
     */
    private static EdbTC retrieveTC(EdbTuple tuple, EdbDatum pdatum, String xn)
    {
        EdbTable ti = tuple.getTable();
        EdbTC tc = tuple.seek(pdatum, xn);
        if (tc == null) {
            if (pdatum != null) {
                tc = new EdbTC(tuple, ti.seek(pdatum.getColumn(), xn));
                if (tc == null) {
                    return null;
                }
                pdatum.append(tc);
            } else {
                tc = new EdbTC(tuple, ti.seek(xn));
                if (tc == null) {
                    return null;
                }
                tuple.append(tc);
            }
        }
        return tc;
    }

    /**
     * Texts are normalised and blank ones become "". When the English and Japanese texts are
     * equal, only one copy is kept. English-looking text is kept as English and the reading is
     * dropped; otherwise it is kept as Japanese.
     */
    private static void addDatum(EdbTuple tuple, String xn, EdbEID eid, String en, String ja, String pr)
    {
        EdbTC tc = retrieveTC(tuple, null, xn);
        if (tc == null)
            return;
        en = TextUtility.textIsValid(en) ? TextUtility.textConversionOL(en, false) : "";
        ja = TextUtility.textIsValid(ja) ? TextUtility.textConversionOL(ja, false) : "";
        pr = TextUtility.textIsValid(pr) ? TextUtility.textConversionOL(pr, false) : "";
        if (en.equals(ja)) {
            if (TextUtility.textIsEnglish(en)) {
                pr = null;
                ja = null;
            } else {
                en = null;
            }
        }
        tc.add(new EdbDatum(tc, eid, ExtDBCommon.extdb_EnglishConversion(en), ja, pr));
    }

    /**
     * Same as the tuple-level overload, but the column is sought under pdatum.
     */
    private static void addDatum(EdbTuple tuple, EdbDatum pdatum, String xn, EdbEID eid, String en, String ja, String pr)
    {
        EdbTC tc = retrieveTC(tuple, pdatum, xn);
        if (tc == null)
            return;
        en = TextUtility.textIsValid(en) ? TextUtility.textConversionOL(en, false) : "";
        ja = TextUtility.textIsValid(ja) ? TextUtility.textConversionOL(ja, false) : "";
        pr = TextUtility.textIsValid(pr) ? TextUtility.textConversionOL(pr, false) : "";
        if (en.equals(ja)) {
            if (TextUtility.textIsEnglish(en)) {
                pr = null;
                ja = null;
            } else {
                en = null;
            }
        }
        tc.add(new EdbDatum(tc, eid, ExtDBCommon.extdb_EnglishConversion(en), ja, pr));
    }

    private static void addDatum_DATE(EdbTuple tuple, String xn, EdbDate date)
    {
        if (date == null)
            return;
        EdbTC tc = retrieveTC(tuple, null, xn);
        if (tc == null)
            return;
        // A date is stored as its integer value, with no EID, Japanese text or reading.
        tc.add(new EdbDatum(tc, EdbEID.NULL, date.intValue() + "", null, null));
    }

    /**
     * Returns the EID for the first valid language code that has a mapping. Codes without one,
     * such as spa, move on to the next entry. Returns NULL when nothing matches.
     */
    private EdbEID rmapLanguageToEID(JSONUtility.JSONArray<RMJson.RM_Language> languages)
    {
        for (RMJson.RM_Language lang : languages) {
            if (!lang.isValid())
                continue;
            switch (lang.get()) {
                case "fra":
                    return new EdbEID(60003);
                case "eng":
                    return new EdbEID(60001);
                case "deu":
                    return new EdbEID(60004);
                case "rus":
                    return new EdbEID(60005);
                case "jpn":
                    return new EdbEID(60002);
                case "kor":
                    return new EdbEID(144757);
                case "zho":
                    return new EdbEID(60006);
                case "spa":
                    break;
            }
        }
        return EdbEID.NULL;
    }

    /**
     * Parses YYYY[-MM[-DD]], with missing parts left as 0; "2019-07" gives year 2019, month 7, day
     * 0. Null input or blank text gives null.
     */
    private EdbDate rmapDateToEdbDate(RMJson.RM_Date rm_date)
    {
        if (rm_date == null)
            return null;
        EdbDate date = null;
        String datestr = rm_date.get();
        if (TextUtility.textIsValid(datestr)) {
            int year = 0;
            int month = 0;
            int day = 0;
            String ymd[] = datestr.split("-");
            if (ymd.length >= 1)
                year = TextUtility.textToInteger(ymd[0]);
            if (ymd.length >= 2)
                month = TextUtility.textToInteger(ymd[1]);
            if (ymd.length >= 3)
                day = TextUtility.textToInteger(ymd[2]);
            date = new EdbDate(year, month, day);
        }
        return date;
    }
}
