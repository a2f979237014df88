/*
 * Represents people read from a personnel spreadsheet, ordered by reading, name and personal
 * number. parseList builds one person per row and runs setup on workers. setup fills the EID set
 * from a resolver lookup by personal number when no EID was given, then collects mapped user IDs
 * from the manager's dictionary. mergeDiagnosisImportance later applies importance values keyed by
 * personal number to the manager's person list and also stores them in a static map. createPerson
 * reads that map for persons built afterwards, so the merge must run first for them to get a
 * value.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.evalsheet.ESCommon;

public class ESPerson implements Comparable<ESPerson> {
    /**
     * The primary EID. s_eid holds every valid EID, this one included; when none was given, this
     * becomes the first EID that setup resolves.
     */
    EdbEID eid = EdbEID.NULL;
    Set<EdbEID> s_eid = new TreeSet<>();
    Set<String> s_aituid = new TreeSet<>();
    String pin;
    String name;
    String pronounce;
    String title;
    String affiliation1;
    String affiliation2;
    String affiliation3;
    String state;

    /**
     * Builds the same "S" plus EID key form that setup uses to look up user IDs.
     */
    String getEDBUID() {
        return "S" + eid;
    }

    /**
     * Returns the first valid ID in the sorted set, which is the lexicographically smallest, or
     * null when there is none.
     */
    String getAITUID() {
        for (String s : s_aituid) {
            if (TextUtility.textIsValid(s)) {
                return s;
            }
        }
        return null;
    }

    /**
     * state must be non-null; parseList and createPerson both pass a string.
     */
    boolean tobeCounted() {
        return !state.equals("除外") && !state.equals("退職");
    }

    boolean tobeDisplayed() {
        return !state.equals("除外") && !state.equals("退職");
    }

    /**
     * -1 marks the value as unset; any value taken from data is at least 0 because
     * mergeDiagnosisImportance skips negatives.
     */
    private double diagnosisImportance = -1;
    File dir;
    File nameInDiv;
    ESCommon.Summary summary;

    boolean hasDiagnosisImportance() {
        return diagnosisImportance >= 0;
    }

    double getDiagnosisImportance() {
        return diagnosisImportance;
    }

    @Override
    public int compareTo(ESPerson o) {
        // Orders by reading, which the constructor converts with textToPronounceOrder, then by
        // name, personal number and toString; a null in any compared field throws.
        int v = pronounce.compareTo(o.pronounce);
        if (v != 0) return v;
        v = name.compareTo(o.name);
        if (v != 0) return v;
        v = pin.compareTo(o.pin);
        if (v != 0) return v;
        v = toString().compareTo(o.toString());
        if (v != 0) return v;
        return 1;
    }

    ESPerson(EdbEID eid, String pin, String name, String pronounce, String title, String affiliation1, String affiliation2, String affiliation3, String state) {
        this.eid = eid;
        if (eid.isValid()) {
            s_eid.add(eid);
        }
        this.pin = pin;
        // Full-width spaces are replaced by ASCII spaces before the name is stored for sorting and
        // display.
        this.name = name.replaceAll("　", " ");
        this.pronounce = TextUtility.textToPronounceOrder(pronounce);
        this.title = title;
        this.affiliation1 = affiliation1;
        this.affiliation2 = affiliation2;
        this.affiliation3 = affiliation3;
        this.state = state;
    }

    /**
     * Runs on a worker thread from parseList, writing only this person's own fields while reading
     * the manager's shared resolver and dictionary.
     */
    void setup(EvalSheetProcessor.Mgr mgr) {
        // resolve EIDs from the personal number when no EID is known
        if (!eid.isValid() && TextUtility.textIsValid(pin)) {
            try {
                UTLF u = mgr.resolver.resolve(new UTLFId("PID=" + pin, "PA.jim.tokushima-u.ac.jp"), 1);
                if (u != null) {
                    UDict dict = u.getContentDict();
                    if (dict != null) {
                        for (UString uo : dict.getNodeObjectList(UString.class, "EID")) {
                            // Takes the local part after EID= from each resolved identifier and
                            // parses it as an integer; the first one becomes the primary EID.
                            String s = new UTLFId(uo.getText()).getLocalId("^EID=(.*)$", 1);
                            EdbEID e = new EdbEID(TextUtility.textToInteger(s));
                            s_eid.add(e);
                            if (!eid.isValid()) {
                                eid = e;
                            }
                        }
                    }
                }
            } catch (UTLFException | IOException ex) {
                // A resolution failure is printed and leaves the EID set as it was.
                System.err.println(ex);
            }
        }
        // For each known EID, every non-empty text under the path S<eid>/AIT is collected; with no
        // dictionary the set stays empty.
        if (mgr.edb2ait_dict != null) {
            for (EdbEID e : s_eid) {
                for (UString uo : mgr.edb2ait_dict.getObjectList(UString.class, new UPath("S" + e, "AIT"))) {
                    String uid = uo.getText();
                    if (!TextUtility.textIsValid(uid)) {
                        continue;
                    }
                    s_aituid.add(uid);
                }
            }
        }
    }

    /**
     * Each row's person is added to the list before its setup worker starts, and waitForWorkers
     * keeps the method from returning until all setups finish.
     */
    static ArrayList<ESPerson> parseList(EvalSheetProcessor.Mgr mgr, USS persons) {
        ArrayList<ESPerson> list = new ArrayList();
        for (USS.USheet sheet : persons.getSheetList()) {
            for (USS.URow row : sheet.getRows()) {
                EdbEID eid = EdbEID.NULL;
                String pin = "";
                String name = "";
                String pronounce = "";
                String title = "";
                String affiliation1 = "";
                String affiliation2 = "";
                String affiliation3 = "";
                String state = "";

                UObject uo;
                uo = row.getValue(sheet, "EID");
                if (uo != null) {
                    eid = new EdbEID(TextUtility.textToInteger(uo.getText()));
                }
                uo = row.getValue(sheet, "個人番号");
                if (uo != null) {
                    pin = uo.getText();
                }
                // A personal number shorter than eight characters only triggers a warning; the row
                // is still kept.
                if (TextUtility.textIsValid(pin) && pin.length() < 8) {
                    System.err.println("PIN: " + pin + " is short!!!!!");
                }
                uo = row.getValue(sheet, "漢字氏名");
                if (uo != null) {
                    name = uo.getText();
                }
                uo = row.getValue(sheet, "カナ氏名");
                if (uo != null) {
                    pronounce = uo.getText();
                }
                uo = row.getValue(sheet, "職位名称");
                if (uo != null) {
                    title = uo.getText();
                }
                uo = row.getValue(sheet, "所属名称");
                if (uo != null) {
                    affiliation1 = uo.getText();
                }
                uo = row.getValue(sheet, "担当名称");
                if (uo != null) {
                    affiliation2 = uo.getText();
                }
                uo = row.getValue(sheet, "係・講座名称");
                if (uo != null) {
                    affiliation3 = uo.getText();
                }
                // This column feeds state, which tobeCounted and tobeDisplayed test.
                uo = row.getValue(sheet, "対象外");
                if (uo != null) {
                    state = uo.getText();
                }

                ESPerson person = new ESPerson(eid, pin, name, pronounce, title, affiliation1, affiliation2, affiliation3, state);
                list.add(person);
                mgr.startWorker(person::setup, mgr);
            }
        }
        mgr.waitForWorkers();
        return list;
    }

    static HashMap<String,Double> m_diagnosisImportance = new HashMap();
    /**
     * Skips a row that has no number or has a negative or missing importance. A number that
     * matches several persons updates all of them, and a later row for the same number overwrites
     * an earlier one.
     */
    static void mergeDiagnosisImportance(EvalSheetProcessor.Mgr mgr, USS importance) {
        for (USS.USheet sheet : importance.getSheetList()) {
            for (USS.URow row : sheet.getRows()) {
                String pin = "";
                double value = -1;

                UObject uo;
                uo = row.getValue(sheet, "個人番号");
                if (uo != null) {
                    pin = uo.getText();
                }
                if (TextUtility.textIsValid(pin) && pin.length() < 8) {
                    System.err.println("PIN: \"" + pin + "\" is short!!!!!");
                }
                uo = row.getValue(sheet, "重要度");
                if (uo != null) {
                    value = TextUtility.textToReal(uo.getText());
                }

                if (!TextUtility.textIsValid(pin) || value < 0) {
                    continue;
                }
                m_diagnosisImportance.put(pin, value);

                boolean found = false;
                // Reads mgr.l_persons, so parseList's result must already be stored there.
                for (ESPerson p : mgr.l_persons) {
                    if (!pin.equals(p.pin)) {
                        continue;
                    }
                    p.diagnosisImportance = value;
                    found = true;
                }
                if (!found) {
                    System.err.println("ESPerson.mergeDiagnosisImportance: pin: \"" + pin + "\" is not found.");
                }
            }
        }
    }

    /**
     * Builds a person from outside the spreadsheet with empty affiliations and a fixed state, runs
     * setup on the calling thread, and takes any importance stored by an earlier
     * mergeDiagnosisImportance.
     */
    static ESPerson createPerson(EvalSheetProcessor.Mgr mgr, EdbEID eid, String pin, String name, String pronounce) {
        ESPerson p = new ESPerson(eid, pin, name, pronounce,"","","","","対象外");
        p.setup(mgr);
        if (m_diagnosisImportance.containsKey(pin)) {
            p.diagnosisImportance = m_diagnosisImportance.get(pin);
        }
        return p;
    }
}
