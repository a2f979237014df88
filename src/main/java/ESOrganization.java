/*
 * Builds one organization record per row of every sheet in the spreadsheet, with a display name, a
 * folder and a set of charger entries. The charger set is split from a comma-separated cell. The
 * person list and the counters start empty or zero here and are filled elsewhere.
 */
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.utlf.content.UObject;

public class ESOrganization {
    private String name;
    private String division;
    String dir;
    /**
     * Holds each comma-separated entry of the chargers text as split, without trimming; duplicate
     * entries collapse into one.
     */
    Set<String> s_chargers = new HashSet<>();
    List<ESPerson> l_persons = new ArrayList<>();
    int submitted = 0;
    int npersons = 0;

    /**
     * Appends the division in full-width parentheses only when it is valid text, so name A with
     * division B gives A（B）.
     */
    String getName() {
        if (TextUtility.textIsValid(division)) {
            return name + "（" + division + "）";
        }
        return name;
    }

    ESOrganization(String name, String division, String dir, String chargers) {
        this.name = name;
        this.division = division;
        this.dir = dir;
        if (TextUtility.textIsValid(chargers)) {
            for (String c : chargers.split(",")) {
                s_chargers.add(c);
            }
        }
    }

    /**
     * Missing cells stay empty strings, so every row yields an organization, even a blank one; mgr
     * is not read here.
     */
    static ArrayList<ESOrganization> parseList(EvalSheetProcessor.Mgr mgr, USS organizations) {
        ArrayList<ESOrganization> list = new ArrayList<>();
        for (USS.USheet sheet : organizations.getSheetList()) {
            for (USS.URow row : sheet.getRows()) {
                String name = "";
                String division = "";
                String dir = "";
                String charger = "";

                UObject uo;
                uo = row.getValue(sheet, "組織名");
                if (uo != null) {
                    name = uo.getText();
                }
                uo = row.getValue(sheet, "担当名称");
                if (uo != null) {
                    division = uo.getText();
                }
                uo = row.getValue(sheet, "FOLDER");
                if (uo != null) {
                    dir = uo.getText();
                }
                uo = row.getValue(sheet, "管理者");
                if (uo != null) {
                    charger = uo.getText();
                }
                // fall back to the organization name when no folder is given
                if (!TextUtility.textIsValid(dir)) {
                    // dir then equals the name, which may itself be empty.
                    dir = name;
                }

                ESOrganization organization = new ESOrganization(name, division, dir, charger);
                list.add(organization);
            }
        }
        return list;
    }
}
