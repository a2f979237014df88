/*
 * Names the UPath locations of the fields in a budget record from the financial system. It also
 * tells indirect-cost funding sources apart from other sources by their source code.
 */
package jp.ac.ixteria.db.logistics.fa;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.ac.ixteria.db.utlf.content.UPath;

/**
 * 財務(FA)システムの予算の記録(budget-*.utlf の辞書)の場所．
 */
public class Budget {
	public static final UPath Path_FiscalYear = new UPath("年度");
	/** プロジェクトのコード(債権・入金の記録の「プロジェクト」と同じもの) */
	public static final UPath Path_ProjectCode = new UPath("プロジェクト");
	public static final UPath Path_ProjectName = new UPath("プロジェクト名");
	public static final UPath Path_SourceCode = new UPath("財源", "コード");
	public static final UPath Path_SourceName = new UPath("財源", "名称");
	/** 執行者の個人番号(先頭が "00" の10桁なら e-Rad の研究者番号) */
	public static final UPath Path_ExecutorCode = new UPath("執行者", "コード");
	public static final UPath Path_ExecutorName = new UPath("執行者", "氏名");
	public static final UPath Path_BeginAmount = new UPath("期首予算額");

	/** 間接経費の財源のコード: 受託研究収入(間接経費)，共同研究収入(間接経費)，受託事業収入(間接経費) */
	private static final Set<String> s_indirectSources = new HashSet<>(Arrays.asList("20109", "20209", "20309"));

	/** 財源が間接経費． */
	public static boolean isIndirectSource(String sourceCode) {
		// The code is trimmed before the lookup, so " 20109 " counts as indirect. A null code
		// gives false.
		return sourceCode != null && s_indirectSources.contains(sourceCode.trim());
	}
}
