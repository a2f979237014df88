package jp.ac.ixteria.edb.erd;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ERAD;
import jp.ac.ixteria.db.logistics.KAKEN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.edb.EID;
import jp.ac.ixteria.db.logistics.kaken.GrantAward;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UNull;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.telvabex.CKPI;

public class JUIR {
    /**
     * Last fiscal year handled; execute's loop includes it.
     */
    private static final int JUIR_EndYear = 2024;

    static final int LIMIT = 64;

    /**
     * One instance shared by every Creator's person-worker group, passed together with LIMIT when
     * each group is made.
     */
    static TaskWorkers limitter = new TaskWorkers(LIMIT);

    /**
     * Per-year context shared by all Creators of that year: the output folder, the reference date,
     * the selected persons, their ERAD lookup map and the grant awards. As a TaskWorkers of 16, it
     * also runs the Creators themselves.
     */
    static class CreatorMgr extends TaskWorkers {
        List<ErdPerson> l_persons;
        HashMap<UTLFId, ErdPerson> m_eradRid2persons;
        HashMap<String, GrantAward> m_grantAward_pn2ga;
        EdbDate date;
        File dir;

        CreatorMgr(File di, EdbDate da, List<ErdPerson> lp, HashMap<UTLFId, ErdPerson> m_e2p, HashMap<String, GrantAward> pn2ga) {
            super(16);
            dir = di;
            date = da;
            l_persons = lp;
            m_eradRid2persons = m_e2p;
            m_grantAward_pn2ga = pn2ga;
        }
    }
    /**
     * Fills one CKPI table. The table name selects the data table, and the method name selects
     * which createJUIR_* method each person is asked to run with this Creator as argument.
     */
    static class Creator {
        String tableName;
        String methodName;
        CKPI.DataTable dataTable;
        CreatorMgr mgr;

        Creator(String tn , String mn) {
            tableName = tn;
            methodName = mn;
        }
        /**
         * Looks the method up on each person's runtime class and runs it in its own worker.
         * Reflection failures inside a worker are printed and not rethrown, so one person's error
         * leaves the others running. A missing method stops any further persons from being started
         * for this table, yet the table is still awaited and written.
         */
        void create(CreatorMgr m) {
            mgr = m;
            try {
                TaskWorkers creators = new TaskWorkers(limitter, LIMIT);
                dataTable = CKPI.getDataTable(tableName);
                // The Creator handed to each person's method, through which it builds and adds its
                // records.
                Creator self = this;
                for (ErdPerson p : mgr.l_persons) {
                    try {
                        // each person fills the table through its own createJUIR_* method
                        final Method method = p.getClass().getMethod(methodName, Creator.class);
                        creators.startWorker(() -> {
                            try {
                                method.invoke(p, self);
                            } catch (SecurityException | IllegalAccessException ex1) {
                                System.err.println(ex1 + " ("+tableName+")");
                            } catch (InvocationTargetException ex1) {
                                System.err.println(ex1.getCause() + " ("+tableName+")");
                                Throwable cause = ex1.getCause();
                                if (cause != null) {
                                    cause.printStackTrace(System.err);
                                }
                            }
                        });
                    } catch (NoSuchMethodException ex) {
                        System.err.println(ex + " ("+tableName+")");
                        break;
                    }
                }
                // All person workers must finish before writing, or records added late would be
                // absent from the file.
                creators.waitForWorkers();
                dataTable.writeToFile(mgr.dir);
            } catch (IOException ex) {
                System.err.println(ex);
            }
        }
        EdbDate getDate() {
            return mgr.date;
        }
        /**
         * Starts a record already holding the fiscal year of the reference date and the person's
         * primary researcher number. The caller still has to pass it to add for it to reach the
         * table.
         */
        CKPI.Record createRecord(ErdPerson p) {
            CKPI.Record record = dataTable.createRecord();
            record.put("年度", ""+mgr.date.year());
            record.put("研究者番号", p.getPrimaryResearcherNumber());
            return record;
        }
        boolean add(CKPI.Record record) {
            return dataTable.add(record);
        }
        /**
         * True when any ERAD id equivalent to id0 belongs to a person selected for this year, so
         * ids reached through equivalence also match.
         */
        boolean isCountPerson(UTLFId id0) {
            for (Logistics.Id id : ErdCommon.eqIdRetriever.retrieveEqIds(id0, ERAD.eradHandler)) {
                if (mgr.m_eradRid2persons.containsKey(id)) {
                    return true;
                }
            }
            return false;
        }
        /**
         * Returns null for a subject absent from the subject sheet or whose class cell was empty.
         */
        public String getSubjectClass(UTLFId id) {
            return m_subject_class.get(id);
        }
        public String getSubjectLanguage(UTLFId id) {
            // Missing or invalid language text falls back to 日本語, so this never returns null.
            String lang = m_subject_language.get(id);
            if (!TextUtility.textIsValid(lang)) {
                lang = "日本語";
            }
            return lang;
        }
        public String getSubjectStyle(UTLFId id) {
            return m_subject_style.get(id);
        }
        /**
         * An undefined subject yields 0 credits and a message naming the subject, rather than an
         * exception.
         */
        public double getSubjectCredits(UTLFId id) {
            if (m_subject_credits.containsKey(id)) {
                return m_subject_credits.get(id);
            } else {
                System.err.println("getSubjectCredits: " + id + " (" + m_subject_name.get(id) + ") is not defined.");
            }
            return 0;
        }
        /**
         * Returns the stored list itself when present, or a new empty list when there is none, so
         * callers never get null.
         */
        public List<UDict> getKakenDivideList(UTLFId id) {
            List<UDict> list = m_eradCode2kakenList.get(id);
            if (list == null) {
                return new ArrayList<UDict>();
            }
            return list;
        }
        public GrantAward getGrantAward(String pn) {
            return mgr.m_grantAward_pn2ga.get(pn);
        }
        /**
         * Both a null id and an id with no roles give a fresh empty list.
         */
        public List<UDict> getRole(UTLFId id) {
            if (id == null) {
                return new ArrayList<UDict>();
            }
            List<UDict> list = m_roles.get(id);
            if (list != null) {
                return list;
            } else {
                return new ArrayList<UDict>();
            }
        }
        /**
         * Per-Creator cache of evaluation-sheet contents keyed by ERAD id alone. A null result is
         * cached too, so a person with no sheet is not searched again.
         */
        HashMap<UTLFId, UDict> m_eradCode2evalsheet = new HashMap<>();

        /**
         * Synchronized because the persons of one table call this from concurrent workers. On a
         * miss, it tries every EID equivalent to the ERAD id and reads <eid>.utlf from the year's
         * folder; a later readable file replaces an earlier one, and unreadable files are skipped.
         * An undefined folder returns null without caching, so the message repeats on each call.
         */
        public UDict getEvalSheetData(int year, UTLFId eradId) {
            if (eradId == null) {
                return null;
            }
            synchronized(m_eradCode2evalsheet) {
                if (m_eradCode2evalsheet.containsKey(eradId)) {
                    return m_eradCode2evalsheet.get(eradId);
                }
                File dir = m_evalsheet_dir.get(year);
                if (dir == null) {
                    System.err.println("Not defined evalsheet directory for "+year);
                    return null;
                }
                UDict dict = null;
                for (Logistics.Id id : ErdCommon.eqIdRetriever.retrieveEqIds(eradId, EID.idHandler)) {
                    String eidstr = EID.idHandler.getLocalId(id, 1);
                    if (!TextUtility.textIsValid(eidstr)) {
                        continue;
                    }
                    try {
                        UTLF u = new UTLF(new File(dir, eidstr+".utlf"));
                        if(u != null) {
                            dict = u.getContentDict();
                        }
                    } catch (UTLFException | java.io.IOException ex) {
                    }
                }
                m_eradCode2evalsheet.put(eradId, dict);
                return dict;
            }
        }
    }

    /**
     * Subject attributes keyed by subject id; only makeSubjectTable writes them, and Creator's
     * getters read them.
     */
    private static HashMap<UTLFId, String> m_subject_name = new HashMap<>();
    private static HashMap<UTLFId, String> m_subject_class = new HashMap<>();
    private static HashMap<UTLFId, String> m_subject_style = new HashMap<>();
    private static HashMap<UTLFId, Double> m_subject_credits = new HashMap<>();
    private static HashMap<UTLFId, String> m_subject_language = new HashMap<>();

    /**
     * Reads every sheet's rows, using only rows whose Subject cell parses as a UTLFId. Each
     * attribute is stored only when its cell holds valid text, and a later row for the same
     * subject replaces earlier values. Credits go through textToReal, so a cell of "2" is stored
     * as 2.0.
     */
    public static void makeSubjectTable(USS fields) {
        for (USS.USheet sheet : fields.getSheetList()) {
            for (USS.URow row : sheet.getRows()) {
                UTLFId subject_id = null;
                try {
                    UObject uo = row.getValue(sheet, "Subject");
                    if (uo != null) {
                        subject_id = new UTLFId(uo.getText());
                    }
                } catch (UTLFException ex) {
                    System.err.println("makeSubjectTable: " + ex);
                }
                if (subject_id == null) {
                    continue;
                }
                UObject uo;
                String text;
                uo = row.getValue(sheet, "NAME");
                if (uo != null && TextUtility.textIsValid(text = uo.getText())) {
                    m_subject_name.put(subject_id, text);
                }
                uo = row.getValue(sheet, "科目区分");
                if (uo != null && TextUtility.textIsValid(text = uo.getText())) {
                    m_subject_class.put(subject_id, text);
                }
                uo = row.getValue(sheet, "言語区分");
                if (uo != null && TextUtility.textIsValid(text = uo.getText())) {
                    m_subject_language.put(subject_id, text);
                }
                uo = row.getValue(sheet, "授業形態");
                if (uo != null && TextUtility.textIsValid(text = uo.getText())) {
                    m_subject_style.put(subject_id, text);
                }
                uo = row.getValue(sheet, "単位数");
                if (uo != null && TextUtility.textIsValid(text = uo.getText())) {
                    m_subject_credits.put(subject_id, TextUtility.textToReal(text));
                }
            }
        }
        System.err.println("makeSubjectTable: " +m_subject_class.size()+" classes were loaded.");
        System.err.println("makeSubjectTable: " +m_subject_language.size()+" langauges were loaded.");
        System.err.println("makeSubjectTable: " +m_subject_style.size()+" styles were loaded.");
    }
    /**
     * ERAD id to the list of role entries across all year sheets, appended by makeRoleTable.
     */
    private static HashMap<UTLFId, List<UDict>> m_roles = new HashMap<>();
    /**
     * Only sheets named by a nonzero integer are read, and that number becomes the year. For
     * example, a row on sheet "2023" with a researcher number becomes {年度: 2023, 組織, 職名, 区分, 対象者,
     * CKPI役職}, with UNull for any missing cell. Entries are appended, so loading the same sheet
     * twice doubles them.
     */
    public static void makeRoleTable(USS fields) {
        for (USS.USheet sheet : fields.getSheetList()) {
            String name = sheet.getName();
            int year = 0;
            if (TextUtility.textIsValid(name)) {
                if (TextUtility.textIsInteger(name)) {
                    year = TextUtility.textToInteger(name);
                }
            }
            if (year == 0) {
                continue;
            }
            for (USS.URow row : sheet.getRows()) {
                UTLFId eradId = null;
                UObject uo;
                String text;
                uo = row.getValue(sheet, "研究者番号");
                if (uo != null && TextUtility.textIsValid(text = uo.getText())) {
                    eradId = ERAD.eradHandler.createId(text);
                }
                if (eradId == null) {
                    continue;
                }
                List<UDict> list = m_roles.get(eradId);
                if (list == null) {
                    m_roles.put(eradId, list = new ArrayList<>());
                }
                UDict dict = new UDict();
                dict.putNodeObject(new UPath("年度"), new UInteger(year));
                for (String cn : new String[]{"組織", "職名", "区分", "対象者", "CKPI役職"}) {
                    uo = row.getValue(sheet, cn);
                    dict.putNodeObject(new UPath(cn), uo!=null ? uo : new UNull());
                }
                list.add(dict);
            }
        }
        int roles = 0;
        for (List<UDict> list : m_roles.values()) {
            roles += list.size();
        }
        System.err.println("makeRoleTable: "+roles+" roles were loaded.");
    }
    private static HashMap<Integer, File> m_evalsheet_dir = new HashMap<>();
    /**
     * One folder per fiscal year; y is parsed as an integer, and a second call for the same year
     * replaces the first folder.
     */
    public static void setEvalSheetDataDir(String y, String dir) {
        m_evalsheet_dir.put(TextUtility.textToInteger(y), new File(dir));
    }
    private static HashMap<UTLFId, List<UDict>> m_eradCode2kakenList = new HashMap<>();

    /**
     * Groups each dictionary of the budget-split data under the id its RID reference points to.
     * Dictionaries without a RID are skipped, and a bad reference is printed while the rest still
     * load.
     */
    public static void makeKakenDivideTable(UTLF divide) {
        for (UDict dict : divide.getObjectList(UDict.class)) {
            try {
                UReference ur = dict.getNodeObject(UReference.class, new UPath("RID"));
                if (ur == null) {
                    continue;
                }
                UTLFId rid = ur.toUTLFId();
                List<UDict> list = m_eradCode2kakenList.get(rid);
                if (list == null) {
                    m_eradCode2kakenList.put(rid, list = new ArrayList<>());
                }
                list.add(dict);
            } catch (UTLFException ex) {
                System.err.println(ex);
            }
        }
        System.err.println("makeKakenDivideTable: " +m_eradCode2kakenList.size()+" budgets were loaded.");
    }

    /**
     * Root under which one subfolder per fiscal year is created.
     */
    File dstDir;
    String name;
    JUIR(File dir) {
        dstDir = dir;
    }
    /**
     * Years run one after another, and each year waits for all its tables before the next begins.
     */
    public void execute(ErdOrganization.AdditionalInformationMaker mgr, int fromYear) {
        for (int year=fromYear; year<=JUIR_EndYear; ++year) {
            final File dir = new File(dstDir, ""+year);
            dir.mkdirs();
            // 1 May of the fiscal year is both the date persons must be active on and the year
            // stamped into every record.
            final EdbDate date = new EdbDate(year, 5, 1);
            ArrayList<ErdPerson> l_persons = new ArrayList<>();
            for (ErdPerson p : mgr.org.getDataSetPersonList()) {
                // A person counts only with a regular period containing the date and when both
                // teacher checks accept them for that single day.
                if (p.availablePeriod_regular != null && p.availablePeriod_regular.isInner(date) && ErdCommon.erdMgr.isTeacher(p.person) && p.person.isTeacher(new EdbDate2(date,date))) {
                    l_persons.add(p);
                }
            }
            // If two persons share a primary ERAD id, the later one replaces the earlier in the
            // map after the duplicate is reported; persons without one are only counted and
            // reported.
            HashMap<UTLFId, ErdPerson> m_eradRid2persons = new HashMap<>();
            {
                int undefined = 0;
                for (ErdPerson p : l_persons) {
                    UTLFId id = p.getPrimaryERAD_RID();
                    if (id!=null) {
                        {
                            if (m_eradRid2persons.containsKey(id)) {
                                System.err.println("ERROR: JUIR.executeTask: " +id+" is duplicated.");
                            }
                            m_eradRid2persons.put(id, p);
                        }
                    } else {
                        ++undefined;
                        System.err.println("ERROR: JUIR.executeTask: ERAD_RID is not defined (EID="+p.person.eid()+")");
                    }
                }
                if (undefined > 0) {
                    System.err.println(undefined+" person's ERAD_RID are not defined (/"+l_persons.size()+" @ "+year+")");
                }
            }

            // Award number to award for grants of any selected person that overlap this or the
            // next fiscal year. With year 2024, an award ending in 2023 is dropped, one starting
            // in 2025 is kept, and one starting in 2026 is dropped. Awards on which the person's
            // membership is declined are skipped, and an award found through several persons is
            // stored once under its number.
            HashMap<String, GrantAward> m_grantAward_pn2ga = new HashMap<>();
            for (ErdPerson p : l_persons) {
                for (UTLFId id_erad : p.s_erad_rid) {
                    final String erad = ERAD.eradHandler.getResearcherNumber(id_erad);
                    try {
                        // A grant lookup that resolves to nothing is skipped, and resolve or parse
                        // errors are printed so the remaining ids are still tried.
                        UTLF u = ErdCommon.utlfResolver.resolve(KAKEN.idHandler_API_GrantAwards_XML.createId(erad));
                        if (u == null) {
                            continue;
                        }
                        for (GrantAward ga : GrantAward.parse(u, null)) {
                            GrantAward.GA_PeriodOfAward period = ga.getPeriodOfAward();
                            if (period.getEndFiscalYear() < year || year+1 < period.getStartFiscalYear()) {
                                continue;
                            }
                            GrantAward.GA_Member m = ga.getMember(erad);
                            if (m != null && m.isDeclined()) {
                                continue;
                            }
                            m_grantAward_pn2ga.put(ga.getAwardNumber(), ga);
                        }
                    } catch (UTLFException | java.io.IOException ex) {
                        System.err.println(ex);
                    }
                }
            }

            final CreatorMgr creators = new CreatorMgr(dir, date, l_persons, m_eradRid2persons, m_grantAward_pn2ga);

            // One Creator per CKPI table, each asking persons to run createJUIR_ followed by the
            // table's item name, all started in the CreatorMgr's own workers.
            for (CKPI.DataTable dt : CKPI.getDataTables()) {
                creators.startWorker((new Creator(dt.getName(), "createJUIR_"+dt.getItemName()))::create, creators);
            }
            creators.waitForWorkers();
        }
    }
}
