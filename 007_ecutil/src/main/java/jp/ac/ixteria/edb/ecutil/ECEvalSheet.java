package jp.ac.ixteria.edb.ecutil;

import java.io.File;

import jp.ac.ixteria.db.common.ClassUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.evalsheet.EvalSheet;

/**
 * 推薦書生成ツールEvalSheetを呼び出す
 * 
 */
public class ECEvalSheet {
	static{
		// Runs once when this class is first used, so the evalsheet jar is fetched before any
		// method below resolves the EvalSheet class; the download finishes before the static
		// initializer returns.
		ClassUtility.createDownloader("jp.ac.ixteria.edb.evalsheet.EvalSheet",
				new String[]{"https://cms.db.university.example/dist/EDB/Java/lib/evalsheet/evalsheet.jar"},
				null).download();
	}
	/**
	 * 推薦書フォームを生成
	 * @param ec EDBConnector
	 * @param year 年度
	 * @param ceid EID
	 */
	public static void newEvalSheet(EDB ec,int year,EdbEID ceid){
		// Calls are fully qualified and pass arguments through unchanged, so behaviour on null or
		// odd years is whatever EvalSheet does.
		jp.ac.ixteria.edb.evalsheet.EvalSheet.newEvalSheet(ec, year, ceid);
	}
	/**
	 * 推薦書ファイルを作成
	 * @param ec EDBConnector
	 * @param seid EID of Student
	 * @param graduated_year 年度
	 */
	public static void downloadEvalSheet(EDB ec,EdbEID seid,int graduated_year){
		jp.ac.ixteria.edb.evalsheet.EvalSheet.downloadEvalSheet(ec, seid, graduated_year);
	}
	/**
	 * 推薦書ファイルを作成
	 * @param ec EDBConnector
	 * @param seid EID of Student
	 * @param year 年度
	 * @param graduated_year 年度
	 */
	public static void downloadEvalSheet(EDB ec,EdbEID seid,int year,int graduated_year){
		// Same as the three-argument form, with an extra year passed ahead of graduated_year.
		jp.ac.ixteria.edb.evalsheet.EvalSheet.downloadEvalSheet(ec, seid, year,graduated_year);
	}
	/**
	 * 推薦書ファイルを開く
	 * @param ec EDBConnector
	 * @param graduated_year 年度
	 */
	public static void openEvalSheet(EDB ec,int graduated_year){
		jp.ac.ixteria.edb.evalsheet.EvalSheet.openEvalSheet(ec, graduated_year);
	}
	/**
	 * 推薦書ファイルを開く
	 * @param ec EDBConnector
	 * @param graduated_year 年度
	 * @param file 推薦書ファイル
	 */
	public static void openEvalSheet(EDB ec,int graduated_year,File file){
		jp.ac.ixteria.edb.evalsheet.EvalSheet.openEvalSheet(ec, graduated_year,file);
	}
}
