/*
 * Exports grant-project data for an organization's people as a spreadsheet. The first table lists
 * every column name with its description. The second table uses the same column names as headers,
 * and each person in the data set adds rows built by createProjectList for the configured year
 * range. The result is saved as a file named by name inside orgDir. An IOException is only printed
 * to standard error.
 */
package jp.ac.ixteria.edb.erd;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import jp.ac.ixteria.db.logistics.kaken.GrantAward;
import jp.ac.ixteria.db.media.EdbDocUSS;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;

public class ProjectList {

    static class ProjectColumn {

	String name;
	String description;

	ProjectColumn(String n, String d) {
	    this.name = n;
	    this.description = d;
	}
    }

    /**
     * The order of this array sets the header order of both tables, so adding, removing or
     * reordering entries shifts the columns that the person rows must line up with.
     */
    static ProjectColumn[] projectColumns = {
	new ProjectColumn("氏名", "EDBに登録されている日本語姓名"),
	new ProjectColumn("職位", "教授、准教授、助教等"),
	new ProjectColumn("Birthdate", "生年月日"),
	new ProjectColumn("Sex", "男性/女性"),
	new ProjectColumn("退職日", "YYYY-MM-DD"),
	new ProjectColumn("所属始", "YYYY-MM-DD"),
	new ProjectColumn("所属終", "YYYY-MM-DD"),
	new ProjectColumn("研究者番号", "サンプル大学で把握している研究者ID（eRad-ID）"),
	new ProjectColumn("EID", "サンプル大学教育・研究者情報データベース(EDB)のID"),
	new ProjectColumn("個人番号", "人事の個人ID"),
	new ProjectColumn("科研費URL", "KAKEN.nii.ac.jpに存在が確認されている個人ページのURL"),
	new ProjectColumn("科研費氏名EN", "KAKENデータベースから抽出される人名"),
	new ProjectColumn("科研費氏名JA", "KAKENデータベースから抽出される人名"),
	new ProjectColumn("総覧URL", "研究者総覧URL"),
	new ProjectColumn("財源名称", "財源の名称"),
	new ProjectColumn("予算年度", "予算年度"),
	new ProjectColumn("研究課題等", "研究課題等"),
	new ProjectColumn("CODE", "プロジェクトコード"),
	new ProjectColumn("代表者", "代表者"),
	new ProjectColumn("予算額", "当初予算額(直接経費のみ，繰越金除く，債権の無いものを除く)")
    };

    /**
     * These bounds are passed unchanged to every createProjectList call below.
     */
    final static int ProjectList_StartYear = 2013;
    final static int ProjectList_EndYear = 2025;

    File orgDir;
    String name;

    ProjectList(File dir, String n) {
	this.orgDir = dir;
	this.name = n;
    }

    /**
     * Pairs a GrantAward with a principal flag and a set of years; ordering is delegated to
     * GrantAward.compareTo.
     */
    static class GA implements Comparable<GA> {

	GrantAward grantAward;
	boolean principal = false;
	Set<Integer> s_years = new HashSet<>();

	GA(GrantAward ga) {
	    this.grantAward = ga;
	}

	@Override
	public int compareTo(GA other) {
	    return this.grantAward.compareTo(other.grantAward);
	}
    }

    public void execute(ErdOrganization.AdditionalInformationMaker mgr) {
	try {
	    // Building the printer over an EdbDocUSS engine sends all printed tables into a
	    // spreadsheet instead of a text document.
	    EdbPrint ecuss = EdbPrint.getInstance(ErdCommon.erdMgr.getEDB(), "SPREADSHEET", EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(), new EdbDocUSS()));
	    ecuss.printStart("説明");

	    //プロジェクト一覧の説明
	    EdbDoc.Container head = EdbDoc.createTableRow().add(
		EdbDoc.createCell("項目名"),
		EdbDoc.createCell("説明")
	    ).enclosedBy(EdbDoc.CT.TableHead);
	    TreeMap<Integer, List<GA>> map = new TreeMap<>();

	    EdbDoc.Container body = EdbDoc.createTableBody();
	    for (ProjectColumn kc : projectColumns) {
		body.add(EdbDoc.createTableRow().add(
		    EdbDoc.createCell(kc.name),
		    EdbDoc.createCell(kc.description)
		));
	    }
	    ecuss.print(EdbDoc.createTable("記入項目一覧(プロジェクトリスト)").add(head, body));

	    //プロジェクトリスト
	    EdbDoc.Container row = EdbDoc.createTableRow();
	    for (ProjectColumn kc : projectColumns) {
		row.add(EdbDoc.createCell(kc.name));
	    }
	    EdbDoc.Container head1 = row.enclosedBy(EdbDoc.CT.TableHead);
	    EdbDoc.Container body1 = EdbDoc.createTableBody();
	    // Rows are added one person at a time, in the order the data-set person list returns them.
	    for (ErdPerson p : mgr.org.getDataSetPersonList()) {
		body1.add(p.createProjectList(ProjectList_StartYear, ProjectList_EndYear));
	    }
	    ecuss.print(EdbDoc.createTable("プロジェクトリスト").add(head1, body1));
	    ((EdbDocUSS) ecuss.getDoc().getEngine()).getUSS().saveSpreadSheets(new File(this.orgDir, this.name), 0x41, ErdCommon.ussSaverMgr);
	} catch (IOException ex) {
	    // The error is only printed, so execute returns normally and the spreadsheet may not have
	    // been saved.
	    System.err.println(ex);
	}
    }
}
