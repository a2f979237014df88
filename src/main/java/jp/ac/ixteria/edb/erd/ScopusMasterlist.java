/*
 * Builds three spreadsheet workbooks (a person masterlist, an organization list and a cluster
 * list) and saves each to its own file in one directory. Each workbook gets two tables: first a
 * description table with one row per column definition, then an input table whose header row holds
 * the English column names. The three printers are advanced in lockstep, so every stage (start,
 * description, input header, body open) finishes on all three before the next begins. Only person
 * data fills the bodies: each person in the data set writes one masterlist row and is handed the
 * organization and cluster printers while their bodies are also open.
 */
package jp.ac.ixteria.edb.erd;

import java.io.File;
import java.io.IOException;

import jp.ac.ixteria.db.media.EdbDocUSS;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;

/**
 * Scopus用のマスターリスト・組織リスト・クラスターリストの作成.
 */
public class ScopusMasterlist {
	/**
	 * One column definition, used both as a row in the description table and as a header cell in
	 * the input table.
	 */
	static class SMLColumn {
		/**
		 * English column key; this is the only field copied into the input table's header row.
		 */
		String en;
		/**
		 * Japanese label shown next to the English key in the description table.
		 */
		String ja;
		/**
		 * Requirement level as free text (for example 必須, 任意, 推奨, 不要, 追加); it is printed as given
		 * and never checked by this code.
		 */
		String require;
		/**
		 * Description of how the column is filled; it may contain a newline, which is passed to
		 * the cell text unchanged.
		 */
		String example;
		/**
		 * Sample value for the description table; it is empty for most columns.
		 */
		String sample;
		/**
		 * Stores the five texts in the same order as the five description headers printed in
		 * execute, so the argument order here must match that header list.
		 */
		SMLColumn(String en,String ja,String require,String example,String sample){
			this.en=en; this.ja=ja; this.require=require; this.example=example; this.sample=sample;
		}
	}
	/**
	 * Masterlist columns with seven affiliation slots: 13 name and title columns, then 7 English
	 * slots of 4 columns each (organization, level1 to level3), then the same 7 slots in Japanese,
	 * then 18 further columns, giving 13+28+28+18 = 87 header cells.
	 */
	static SMLColumn[] smlColumns={
			new SMLColumn("SciValID","サイバルID","不要","空欄",""),
			new SMLColumn("fullname","氏名（英語）","不要","徳島大学教育・研究者情報データベース(EDB)に登録されている英語姓名(lastname firstname)",""),
			new SMLColumn("LastName","姓（英語）","必須","同 英語姓",""),
			new SMLColumn("Firstname","名（英語）","必須","同 英語名",""),
			new SMLColumn("Middlename","ミドルネーム（英語）","任意","同 英語ミドルネーム",""),
			new SMLColumn("another_Lastname","他の姓（英語）","任意","EDBに登録されている同値個人情報の英語姓",""),
			new SMLColumn("another name","他の氏名","任意","EDBに登録されている同値個人情報の英語姓名(lastname firstname)",""),
			new SMLColumn("fullname_(japanese)","氏名（日本語）","不要","EDBに登録されている日本語姓名(lastname firstname)",""),
			new SMLColumn("lastname _(japanese)","姓（日本語）","必須","同 日本語姓",""),
			new SMLColumn("firstname_(japanese)","名（日本語）","必須","同 日本語名",""),
			new SMLColumn("another_Lastname (japanese)","他の姓（英語）","任意","EDBに登録されている同値個人情報の日本語姓",""),
			new SMLColumn("title","職位（英語）","推奨","Professor、Associate Professor、Assistant Professor等",""),
			new SMLColumn("title_(japanese)","職位（日本語）","推奨","教授、准教授、助教等",""),
			new SMLColumn("orgaunit1_organization","所属研究機関（英語）","必須","徳島大学の英語名称","10992 Tokushima University (The University of Tokushima)"),
			new SMLColumn("orgaunit1_level1","所属部局：階層１（英語）","必須","徳島大学の学部等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit1_level2","所属部局：階層２（英語）","必須","徳島大学の学科等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit1_level3","所属部局：階層３（英語）","追加","徳島大学の講座等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit2_organization","所属研究機関（英語）","必須","徳島大学の英語名称","10992 Tokushima University (The University of Tokushima)"),
			new SMLColumn("orgaunit2_level1","所属部局：階層１（英語）","必須","徳島大学の学部等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit2_level2","所属部局：階層２（英語）","必須","徳島大学の学科等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit2_level3","所属部局：階層３（英語）","追加","徳島大学の講座等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit3_organization","所属研究機関（英語）","必須","徳島大学の英語名称","10992 Tokushima University (The University of Tokushima)"),
			new SMLColumn("orgaunit3_level1","所属部局：階層１（英語）","必須","徳島大学の学部等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit3_level2","所属部局：階層２（英語）","必須","徳島大学の学科等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit3_level3","所属部局：階層３（英語）","追加","徳島大学の講座等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit4_organization","所属研究機関（英語）","必須","徳島大学の英語名称","10992 Tokushima University (The University of Tokushima)"),
			new SMLColumn("orgaunit4_level1","所属部局：階層１（英語）","必須","徳島大学の学部等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit4_level2","所属部局：階層２（英語）","必須","徳島大学の学科等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit4_level3","所属部局：階層３（英語）","追加","徳島大学の講座等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit5_organization","所属研究機関（英語）","必須","徳島大学の英語名称","10992 Tokushima University (The University of Tokushima)"),
			new SMLColumn("orgaunit5_level1","所属部局：階層１（英語）","必須","徳島大学の学部等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit5_level2","所属部局：階層２（英語）","必須","徳島大学の学科等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit5_level3","所属部局：階層３（英語）","追加","徳島大学の講座等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit6_organization","所属研究機関（英語）","必須","徳島大学の英語名称","10992 Tokushima University (The University of Tokushima)"),
			new SMLColumn("orgaunit6_level1","所属部局：階層１（英語）","必須","徳島大学の学部等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit6_level2","所属部局：階層２（英語）","必須","徳島大学の学科等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit6_level3","所属部局：階層３（英語）","追加","徳島大学の講座等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit7_organization","所属研究機関（英語）","必須","徳島大学の英語名称","10992 Tokushima University (The University of Tokushima)"),
			new SMLColumn("orgaunit7_level1","所属部局：階層１（英語）","必須","徳島大学の学部等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit7_level2","所属部局：階層２（英語）","必須","徳島大学の学科等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit7_level3","所属部局：階層３（英語）","追加","徳島大学の講座等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit1_organization (japanese)","所属研究機関（日本語）","必須","徳島大学の日本語名称","10992 徳島大学"),
			new SMLColumn("orgaunit1_level1 (japanese)","所属部局：階層１（日本語）","必須","徳島大学の学部等の名称を記入",""),
			new SMLColumn("orgaunit1_level2 (japanese)","所属部局：階層２（日本語）","必須","徳島大学の学科等の名称を記入",""),
			new SMLColumn("orgaunit1_level3 (japanese)","所属部局：階層３（日本語）","追加","徳島大学の講座等の名称を記入",""),
			new SMLColumn("orgaunit2_organization (japanese)","所属研究機関（日本語）","必須","徳島大学の日本語名称","10992 徳島大学"),
			new SMLColumn("orgaunit2_level1 (japanese)","所属部局：階層１（日本語）","必須","徳島大学の学部等の名称を記入",""),
			new SMLColumn("orgaunit2_level2 (japanese)","所属部局：階層２（日本語）","必須","徳島大学の学科等の名称を記入",""),
			new SMLColumn("orgaunit2_level3 (japanese)","所属部局：階層３（日本語）","追加","徳島大学の講座等の名称を記入",""),
			new SMLColumn("orgaunit3_organization (japanese)","所属研究機関（日本語）","必須","徳島大学の日本語名称","10992 徳島大学"),
			new SMLColumn("orgaunit3_level1 (japanese)","所属部局：階層１（日本語）","必須","徳島大学の学部等の名称を記入",""),
			new SMLColumn("orgaunit3_level2 (japanese)","所属部局：階層２（日本語）","必須","徳島大学の学科等の名称を記入",""),
			new SMLColumn("orgaunit3_level3 (japanese)","所属部局：階層３（日本語）","追加","徳島大学の講座等の名称を記入",""),
			new SMLColumn("orgaunit4_organization (japanese)","所属研究機関（日本語）","必須","徳島大学の日本語名称","10992 徳島大学"),
			new SMLColumn("orgaunit4_level1 (japanese)","所属部局：階層１（日本語）","必須","徳島大学の学部等の名称を記入",""),
			new SMLColumn("orgaunit4_level2 (japanese)","所属部局：階層２（日本語）","必須","徳島大学の学科等の名称を記入",""),
			new SMLColumn("orgaunit4_level3 (japanese)","所属部局：階層３（日本語）","追加","徳島大学の講座等の名称を記入",""),
			new SMLColumn("orgaunit5_organization (japanese)","所属研究機関（日本語）","必須","徳島大学の日本語名称","10992 徳島大学"),
			new SMLColumn("orgaunit5_level1 (japanese)","所属部局：階層１（日本語）","必須","徳島大学の学部等の名称を記入",""),
			new SMLColumn("orgaunit5_level2 (japanese)","所属部局：階層２（日本語）","必須","徳島大学の学科等の名称を記入",""),
			new SMLColumn("orgaunit5_level3 (japanese)","所属部局：階層３（日本語）","追加","徳島大学の講座等の名称を記入",""),
			new SMLColumn("orgaunit6_organization (japanese)","所属研究機関（日本語）","必須","徳島大学の日本語名称","10992 徳島大学"),
			new SMLColumn("orgaunit6_level1 (japanese)","所属部局：階層１（日本語）","必須","徳島大学の学部等の名称を記入",""),
			new SMLColumn("orgaunit6_level2 (japanese)","所属部局：階層２（日本語）","必須","徳島大学の学科等の名称を記入",""),
			new SMLColumn("orgaunit6_level3 (japanese)","所属部局：階層３（日本語）","追加","徳島大学の講座等の名称を記入",""),
			new SMLColumn("orgaunit7_organization (japanese)","所属研究機関（日本語）","必須","徳島大学の日本語名称","10992 徳島大学"),
			new SMLColumn("orgaunit7_level1 (japanese)","所属部局：階層１（日本語）","必須","徳島大学の学部等の名称を記入",""),
			new SMLColumn("orgaunit7_level2 (japanese)","所属部局：階層２（日本語）","必須","徳島大学の学科等の名称を記入",""),
			new SMLColumn("orgaunit7_level3 (japanese)","所属部局：階層３（日本語）","追加","徳島大学の講座等の名称を記入",""),
			new SMLColumn("start date","入社日","任意","",""),
			new SMLColumn("end date","退職日","任意","",""),
			new SMLColumn("emeol","メールアドレス","必須","EDBに登録されているE-Mail",""),
			new SMLColumn("eradCode","eradCode","追加","徳島大学で把握している研究者ID（eRad-ID）",""),
			new SMLColumn("kaken URL","科研費データベースURL","必須","KAKEN.nii.ac.jpに存在が確認されている個人ページのURL（英語）","https://nrid.nii.ac.jp/en/nrid/1000000000000/"),
			new SMLColumn("kaken name","kaken 人名（英語）","追加","KAKENデータベースから抽出される人名（英語）",""),
			new SMLColumn("kaken name (japanese)","kaken 人名（日本語）","追加","KAKENデータベースから抽出される人名（日本語）",""),
			new SMLColumn("University site URL","学内研究者データベースURL","必須","徳島大学教育研究者総覧のページのURL\n「Research Activity」のページに論文のDOI, PMID@PubMed, CRID@CiNii, eid@Scopus等を記載",""),
			new SMLColumn("Ixdevel URL","ixdevelURL","必須","空欄","http://ixdevel.jp/sample_user/?lang=english"),
			new SMLColumn("Age","年齢/年齢階級","推奨","マスターリスト作成時点の5歳刻みの満年齢",""),
			new SMLColumn("Sex","性別","推奨","",""),
			new SMLColumn("note","備考欄","任意","",""),
			new SMLColumn("EDB/EID","EDB/EID","追加","徳島大学教育・研究者情報データベース(EDB)のID",""),
			new SMLColumn("Scopus/AuthorID","Scopus/AuthorID","追加","Scopus@ElsevierのAuthor ID",""),
			new SMLColumn("DOI","DOI","追加","徳島大学教育・執筆論文のDOI",""),
			new SMLColumn("PubMed/PMID","PubMed/PMID","追加","執筆論文のPMID@PubMed",""),
			new SMLColumn("CiNii/CRID","CiNii/CRID","追加","執筆論文のCRID@CiNii",""),
			new SMLColumn("Scopus/eid","Scopus/eid","追加","執筆論文のeid@Scopus","主にPMID, DOIで検索(Scopus)不可能な場合のeidを登録．"),
	};
	/**
	 * Same layout as smlColumns but with ten affiliation slots, giving 13+40+40+18 = 111 header
	 * cells; execute uses it only when scopus_print_cluster is true.
	 */
	static SMLColumn[] smlColumns10={
			new SMLColumn("SciValID","サイバルID","不要","空欄",""),
			new SMLColumn("fullname","氏名（英語）","不要","徳島大学教育・研究者情報データベース(EDB)に登録されている英語姓名(lastname firstname)",""),
			new SMLColumn("LastName","姓（英語）","必須","同 英語姓",""),
			new SMLColumn("Firstname","名（英語）","必須","同 英語名",""),
			new SMLColumn("Middlename","ミドルネーム（英語）","任意","同 英語ミドルネーム",""),
			new SMLColumn("another_Lastname","他の姓（英語）","任意","EDBに登録されている同値個人情報の英語姓",""),
			new SMLColumn("another name","他の氏名","任意","EDBに登録されている同値個人情報の英語姓名(lastname firstname)",""),
			new SMLColumn("fullname_(japanese)","氏名（日本語）","不要","EDBに登録されている日本語姓名(lastname firstname)",""),
			new SMLColumn("lastname _(japanese)","姓（日本語）","必須","同 日本語姓",""),
			new SMLColumn("firstname_(japanese)","名（日本語）","必須","同 日本語名",""),
			new SMLColumn("another_Lastname (japanese)","他の姓（英語）","任意","EDBに登録されている同値個人情報の日本語姓",""),
			new SMLColumn("title","職位（英語）","推奨","Professor、Associate Professor、Assistant Professor等",""),
			new SMLColumn("title_(japanese)","職位（日本語）","推奨","教授、准教授、助教等",""),
			new SMLColumn("orgaunit1_organization","所属研究機関（英語）","必須","徳島大学の英語名称","10992 Tokushima University (The University of Tokushima)"),
			new SMLColumn("orgaunit1_level1","所属部局：階層１（英語）","必須","徳島大学の学部等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit1_level2","所属部局：階層２（英語）","必須","徳島大学の学科等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit1_level3","所属部局：階層３（英語）","追加","徳島大学の講座等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit2_organization","所属研究機関（英語）","必須","徳島大学の英語名称","10992 Tokushima University (The University of Tokushima)"),
			new SMLColumn("orgaunit2_level1","所属部局：階層１（英語）","必須","徳島大学の学部等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit2_level2","所属部局：階層２（英語）","必須","徳島大学の学科等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit2_level3","所属部局：階層３（英語）","追加","徳島大学の講座等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit3_organization","所属研究機関（英語）","必須","徳島大学の英語名称","10992 Tokushima University (The University of Tokushima)"),
			new SMLColumn("orgaunit3_level1","所属部局：階層１（英語）","必須","徳島大学の学部等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit3_level2","所属部局：階層２（英語）","必須","徳島大学の学科等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit3_level3","所属部局：階層３（英語）","追加","徳島大学の講座等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit4_organization","所属研究機関（英語）","必須","徳島大学の英語名称","10992 Tokushima University (The University of Tokushima)"),
			new SMLColumn("orgaunit4_level1","所属部局：階層１（英語）","必須","徳島大学の学部等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit4_level2","所属部局：階層２（英語）","必須","徳島大学の学科等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit4_level3","所属部局：階層３（英語）","追加","徳島大学の講座等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit5_organization","所属研究機関（英語）","必須","徳島大学の英語名称","10992 Tokushima University (The University of Tokushima)"),
			new SMLColumn("orgaunit5_level1","所属部局：階層１（英語）","必須","徳島大学の学部等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit5_level2","所属部局：階層２（英語）","必須","徳島大学の学科等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit5_level3","所属部局：階層３（英語）","追加","徳島大学の講座等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit6_organization","所属研究機関（英語）","必須","徳島大学の英語名称","10992 Tokushima University (The University of Tokushima)"),
			new SMLColumn("orgaunit6_level1","所属部局：階層１（英語）","必須","徳島大学の学部等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit6_level2","所属部局：階層２（英語）","必須","徳島大学の学科等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit6_level3","所属部局：階層３（英語）","追加","徳島大学の講座等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit7_organization","所属研究機関（英語）","必須","徳島大学の英語名称","10992 Tokushima University (The University of Tokushima)"),
			new SMLColumn("orgaunit7_level1","所属部局：階層１（英語）","必須","徳島大学の学部等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit7_level2","所属部局：階層２（英語）","必須","徳島大学の学科等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit7_level3","所属部局：階層３（英語）","追加","徳島大学の講座等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit8_organization","所属研究機関（英語）","必須","徳島大学の英語名称","10992 Tokushima University (The University of Tokushima)"),
			new SMLColumn("orgaunit8_level1","所属部局：階層１（英語）","必須","徳島大学の学部等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit8_level2","所属部局：階層２（英語）","必須","徳島大学の学科等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit8_level3","所属部局：階層３（英語）","追加","徳島大学の講座等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit9_organization","所属研究機関（英語）","必須","徳島大学の英語名称","10992 Tokushima University (The University of Tokushima)"),
			new SMLColumn("orgaunit9_level1","所属部局：階層１（英語）","必須","徳島大学の学部等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit9_level2","所属部局：階層２（英語）","必須","徳島大学の学科等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit9_level3","所属部局：階層３（英語）","追加","徳島大学の講座等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit10_organization","所属研究機関（英語）","必須","徳島大学の英語名称","10992 Tokushima University (The University of Tokushima)"),
			new SMLColumn("orgaunit10_level1","所属部局：階層１（英語）","必須","徳島大学の学部等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit10_level2","所属部局：階層２（英語）","必須","徳島大学の学科等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit10_level3","所属部局：階層３（英語）","追加","徳島大学の講座等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("orgaunit1_organization (japanese)","所属研究機関（日本語）","必須","徳島大学の日本語名称","10992 徳島大学"),
			new SMLColumn("orgaunit1_level1 (japanese)","所属部局：階層１（日本語）","必須","徳島大学の学部等の名称を記入",""),
			new SMLColumn("orgaunit1_level2 (japanese)","所属部局：階層２（日本語）","必須","徳島大学の学科等の名称を記入",""),
			new SMLColumn("orgaunit1_level3 (japanese)","所属部局：階層３（日本語）","追加","徳島大学の講座等の名称を記入",""),
			new SMLColumn("orgaunit2_organization (japanese)","所属研究機関（日本語）","必須","徳島大学の日本語名称","10992 徳島大学"),
			new SMLColumn("orgaunit2_level1 (japanese)","所属部局：階層１（日本語）","必須","徳島大学の学部等の名称を記入",""),
			new SMLColumn("orgaunit2_level2 (japanese)","所属部局：階層２（日本語）","必須","徳島大学の学科等の名称を記入",""),
			new SMLColumn("orgaunit2_level3 (japanese)","所属部局：階層３（日本語）","追加","徳島大学の講座等の名称を記入",""),
			new SMLColumn("orgaunit3_organization (japanese)","所属研究機関（日本語）","必須","徳島大学の日本語名称","10992 徳島大学"),
			new SMLColumn("orgaunit3_level1 (japanese)","所属部局：階層１（日本語）","必須","徳島大学の学部等の名称を記入",""),
			new SMLColumn("orgaunit3_level2 (japanese)","所属部局：階層２（日本語）","必須","徳島大学の学科等の名称を記入",""),
			new SMLColumn("orgaunit3_level3 (japanese)","所属部局：階層３（日本語）","追加","徳島大学の講座等の名称を記入",""),
			new SMLColumn("orgaunit4_organization (japanese)","所属研究機関（日本語）","必須","徳島大学の日本語名称","10992 徳島大学"),
			new SMLColumn("orgaunit4_level1 (japanese)","所属部局：階層１（日本語）","必須","徳島大学の学部等の名称を記入",""),
			new SMLColumn("orgaunit4_level2 (japanese)","所属部局：階層２（日本語）","必須","徳島大学の学科等の名称を記入",""),
			new SMLColumn("orgaunit4_level3 (japanese)","所属部局：階層３（日本語）","追加","徳島大学の講座等の名称を記入",""),
			new SMLColumn("orgaunit5_organization (japanese)","所属研究機関（日本語）","必須","徳島大学の日本語名称","10992 徳島大学"),
			new SMLColumn("orgaunit5_level1 (japanese)","所属部局：階層１（日本語）","必須","徳島大学の学部等の名称を記入",""),
			new SMLColumn("orgaunit5_level2 (japanese)","所属部局：階層２（日本語）","必須","徳島大学の学科等の名称を記入",""),
			new SMLColumn("orgaunit5_level3 (japanese)","所属部局：階層３（日本語）","追加","徳島大学の講座等の名称を記入",""),
			new SMLColumn("orgaunit6_organization (japanese)","所属研究機関（日本語）","必須","徳島大学の日本語名称","10992 徳島大学"),
			new SMLColumn("orgaunit6_level1 (japanese)","所属部局：階層１（日本語）","必須","徳島大学の学部等の名称を記入",""),
			new SMLColumn("orgaunit6_level2 (japanese)","所属部局：階層２（日本語）","必須","徳島大学の学科等の名称を記入",""),
			new SMLColumn("orgaunit6_level3 (japanese)","所属部局：階層３（日本語）","追加","徳島大学の講座等の名称を記入",""),
			new SMLColumn("orgaunit7_organization (japanese)","所属研究機関（日本語）","必須","徳島大学の日本語名称","10992 徳島大学"),
			new SMLColumn("orgaunit7_level1 (japanese)","所属部局：階層１（日本語）","必須","徳島大学の学部等の名称を記入",""),
			new SMLColumn("orgaunit7_level2 (japanese)","所属部局：階層２（日本語）","必須","徳島大学の学科等の名称を記入",""),
			new SMLColumn("orgaunit7_level3 (japanese)","所属部局：階層３（日本語）","追加","徳島大学の講座等の名称を記入",""),
			new SMLColumn("orgaunit8_organization (japanese)","所属研究機関（日本語）","必須","徳島大学の日本語名称","10992 徳島大学"),
			new SMLColumn("orgaunit8_level1 (japanese)","所属部局：階層１（日本語）","必須","徳島大学の学部等の名称を記入",""),
			new SMLColumn("orgaunit8_level2 (japanese)","所属部局：階層２（日本語）","必須","徳島大学の学科等の名称を記入",""),
			new SMLColumn("orgaunit8_level3 (japanese)","所属部局：階層３（日本語）","追加","徳島大学の講座等の名称を記入",""),
			new SMLColumn("orgaunit9_organization (japanese)","所属研究機関（日本語）","必須","徳島大学の日本語名称","10992 徳島大学"),
			new SMLColumn("orgaunit9_level1 (japanese)","所属部局：階層１（日本語）","必須","徳島大学の学部等の名称を記入",""),
			new SMLColumn("orgaunit9_level2 (japanese)","所属部局：階層２（日本語）","必須","徳島大学の学科等の名称を記入",""),
			new SMLColumn("orgaunit9_level3 (japanese)","所属部局：階層３（日本語）","追加","徳島大学の講座等の名称を記入",""),
			new SMLColumn("orgaunit10_organization (japanese)","所属研究機関（日本語）","必須","徳島大学の日本語名称","10992 徳島大学"),
			new SMLColumn("orgaunit10_level1 (japanese)","所属部局：階層１（日本語）","必須","徳島大学の学部等の名称を記入",""),
			new SMLColumn("orgaunit10_level2 (japanese)","所属部局：階層２（日本語）","必須","徳島大学の学科等の名称を記入",""),
			new SMLColumn("orgaunit10_level3 (japanese)","所属部局：階層３（日本語）","追加","徳島大学の講座等の名称を記入",""),
			new SMLColumn("start date","入社日","任意","",""),
			new SMLColumn("end date","退職日","任意","",""),
			new SMLColumn("emeol","メールアドレス","必須","EDBに登録されているE-Mail",""),
			new SMLColumn("eradCode","eradCode","追加","徳島大学で把握している研究者ID（eRad-ID）",""),
			new SMLColumn("kaken URL","科研費データベースURL","必須","KAKEN.nii.ac.jpに存在が確認されている個人ページのURL（英語）","https://nrid.nii.ac.jp/en/nrid/1000000000000/"),
			new SMLColumn("kaken name","kaken 人名（英語）","追加","KAKENデータベースから抽出される人名（英語）",""),
			new SMLColumn("kaken name (japanese)","kaken 人名（日本語）","追加","KAKENデータベースから抽出される人名（日本語）",""),
			new SMLColumn("University site URL","学内研究者データベースURL","必須","徳島大学教育研究者総覧のページのURL\n「Research Activity」のページに論文のDOI, PMID@PubMed, CRID@CiNii, eid@Scopus等を記載",""),
			new SMLColumn("Ixdevel URL","ixdevelURL","必須","空欄","http://ixdevel.jp/sample_user/?lang=english"),
			new SMLColumn("Age","年齢/年齢階級","推奨","マスターリスト作成時点の5歳刻みの満年齢",""),
			new SMLColumn("Sex","性別","推奨","",""),
			new SMLColumn("note","備考欄","任意","",""),
			new SMLColumn("EDB/EID","EDB/EID","追加","徳島大学教育・研究者情報データベース(EDB)のID",""),
			new SMLColumn("Scopus/AuthorID","Scopus/AuthorID","追加","Scopus@ElsevierのAuthor ID",""),
			new SMLColumn("DOI","DOI","追加","徳島大学教育・執筆論文のDOI",""),
			new SMLColumn("PubMed/PMID","PubMed/PMID","追加","執筆論文のPMID@PubMed",""),
			new SMLColumn("CiNii/CRID","CiNii/CRID","追加","執筆論文のCRID@CiNii",""),
			new SMLColumn("Scopus/eid","Scopus/eid","追加","執筆論文のeid@Scopus","主にPMID, DOIで検索(Scopus)不可能な場合のeidを登録．"),
	};
	/**
	 * Columns of the organization list: four English levels followed by the same four levels in
	 * Japanese, eight in all.
	 */
	static SMLColumn[] scopus_organizationColumns={
			new SMLColumn("level1","所属研究機関（英語）","必須","徳島大学の英語名称","10992 Tokushima University (The University of Tokushima)"),
			new SMLColumn("level2","所属部局：階層１（英語）","必須","徳島大学の学部等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("level3","所属部局：階層２（英語）","必須","徳島大学の学科等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("level4","所属部局：階層３（英語）","追加","徳島大学の講座等の名称を記入","(数字はEDBの識別子)"),
			new SMLColumn("level1 (japanese)","所属研究機関（日本語）","必須","徳島大学の日本語名称","10992 徳島大学"),
			new SMLColumn("level2 (japanese)","所属部局：階層１（日本語）","必須","徳島大学の学部等の名称を記入",""),
			new SMLColumn("level3 (japanese)","所属部局：階層２（日本語）","必須","徳島大学の学科等の名称を記入",""),
			new SMLColumn("level4 (japanese)","所属部局：階層３（日本語）","追加","徳島大学の講座等の名称を記入",""),
	};
	/**
	 * Columns of the cluster list: four cluster fields followed by four member fields, eight in
	 * all.
	 */
	static SMLColumn[] scopus_clusterColumns={
			new SMLColumn("ClusterEID","研究クラスターのEID（EDB）","必須","研究クラスターのEDBにおけるID",""),
			new SMLColumn("ClusterID","研究クラスターのID（産連）","必須","研究クラスターの産連におけるID",""),
			new SMLColumn("ClusterName","研究クラスターの名称","必須","研究クラスターの研究課題等",""),
			new SMLColumn("ClusterClass","研究クラスターの分類","必須","研究クラスターの分類(指定，重点，選定，登録等)",""),
			new SMLColumn("Member.NameJa","メンバーの氏名(日)","追加","所属研究者の氏名(和名)",""),
			new SMLColumn("Member.NameEn","メンバーの氏名(英)","追加","所属研究者の氏名(英名)",""),
			new SMLColumn("EDB.EID","メンバーのEID（EDB）","追加","所属研究者のEDBにおけるID",""),
			new SMLColumn("Scopus.AuthorID","メンバーのID（Scopus）","追加","所属研究者のScopusにおけるAuthorID",""),
	};
	/**
	 * Static and not final, so one setting is shared by every instance; when true, execute builds
	 * the masterlist from smlColumns10 (111 columns) instead of smlColumns (87 columns). It
	 * changes the columns of the other two lists in no way.
	 */
	static boolean scopus_print_cluster=false;
	/**
	 * Directory that receives all three saved workbooks.
	 */
	File orgDir;
	/**
	 * File name, inside orgDir, of the masterlist workbook.
	 */
	String name;
	/**
	 * File name, inside orgDir, of the organization list workbook.
	 */
	String oname;
	/**
	 * File name, inside orgDir, of the cluster list workbook.
	 */
	String cname;
	/**
	 * Groups one output workbook's printer, document title, two table titles and column set, so
	 * execute can run the same stage over all three in a loop.
	 */
	class SpreadSheet {
		/**
		 * Printer for this workbook; the constructor leaves it null, and execute assigns it right
		 * after each SpreadSheet is built, before any loop uses it.
		 */
		EdbPrint ep;
		String title;
		/**
		 * The "" default is always overwritten by the constructor.
		 */
		String sheet1_name="";
		String sheet2_name="";
		/**
		 * Column definitions; they drive both the description rows and the input header, so both
		 * tables always list the same columns in the same order.
		 */
		SMLColumn[] columns;
		SpreadSheet(String title,String sheet1_name,String sheet2_name,SMLColumn[] columns){
			this.title=title;
			this.sheet1_name=sheet1_name;
			this.sheet2_name=sheet2_name;
			this.columns=columns;
		}
	}
	/**
	 * Only stores the output directory and the three file names; nothing is checked or created
	 * until execute saves.
	 */
	ScopusMasterlist(File dir,String name,String oname,String cname){
		orgDir=dir; this.name=name; this.oname=oname; this.cname=cname;
	}
	/**
	 * Writes all three workbooks for the persons of mgr.org and saves them under orgDir. Calls
	 * must follow the nesting printStart, tables, tableBodyStart, rows, tableBodyEnd, tableEnd,
	 * printEnd on every printer before the engines are saved.
	 */
	public void execute(ErdOrganization.AdditionalInformationMaker mgr){
		// Any IOException thrown inside this block ends the whole method at the catch below.
		try {
			// The masterlist column set is chosen once here from the static flag; with the default
			// false the input header gets 87 cells, with true it gets 111.
			SpreadSheet masterlist=new SpreadSheet(
					"マスターリスト",
					"Masterlist記入項目一覧",
					"Masterlist入力用",
					(scopus_print_cluster)? smlColumns10: smlColumns);
			// Each list gets its own printer over its own document with a fresh EdbDocUSS engine,
			// and that engine is cast back and saved below, so the three workbooks stay separate.
			masterlist.ep=EdbPrint.getInstance(
					ErdCommon.erdMgr.getEDB(),
					"SPREADSHEET",
					EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(), new EdbDocUSS()));
			// The organization and cluster lists use the same two table titles; only the document
			// title and columns differ from each other.
			SpreadSheet orglist=new SpreadSheet(
					"組織リスト",
					"記入項目一覧",
					"入力用",
					scopus_organizationColumns);
			orglist.ep=EdbPrint.getInstance(
					ErdCommon.erdMgr.getEDB(),
					"SPREADSHEET",
					EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(), new EdbDocUSS()));
			SpreadSheet clusterlist=new SpreadSheet(
					"クラスターリスト",
					"記入項目一覧",
					"入力用",
					scopus_clusterColumns);
			clusterlist.ep=EdbPrint.getInstance(
					ErdCommon.erdMgr.getEDB(),
					"SPREADSHEET",
					EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(), new EdbDocUSS()));
			// The array order (masterlist, organization list, cluster list) fixes the order in
			// which every stage below runs on the three printers.
			SpreadSheet[] spreadSheets={masterlist,orglist,clusterlist};
			// Every printer must be started before anything is printed to it, and the person loop
			// below prints to all three, so all are started up front.
			for(SpreadSheet ss:spreadSheets) ss.ep.printStart(ss.title);
			// First table of each workbook: a description table with one row per column
			// definition, titled with sheet1_name.
			for(SpreadSheet ss:spreadSheets){
				EdbDoc.Container row=EdbDoc.createTableRow();
				// These five header labels line up with the SMLColumn fields en, ja, require,
				// example and sample, which are added in that order below.
				for(String s:new String[]{"English","日本語項目名","記入要否","記入例","サンプル"}){
					row.add(EdbDoc.createCell().addText(s));
				}
				// Wraps the label row as the table head; the same row variable is then reused for
				// each body row.
				EdbDoc.Container head=row.enclosedBy(EdbDoc.CT.TableHead);
				// One body row per column definition; with smlColumns this table gets 87 rows,
				// with the organization or cluster columns 8.
				EdbDoc.Container body=EdbDoc.createTableBody();
				for(SMLColumn smc:ss.columns){
					// The new row is added to the body first and filled afterwards, so its cells
					// end up in that body row.
					body.add(row=EdbDoc.createTableRow());
					row.add(EdbDoc.createCell().addText(smc.en));
					row.add(EdbDoc.createCell().addText(smc.ja));
					row.add(EdbDoc.createCell().addText(smc.require));
					row.add(EdbDoc.createCell().addText(smc.example));
					row.add(EdbDoc.createCell().addText(smc.sample));
				}
				// The description table is printed whole, head and body together, before any input
				// table is started.
				ss.ep.print(EdbDoc.createTable(ss.sheet1_name).add(head,body));
			}
			// Second table of each workbook: the input table is opened and titled with
			// sheet2_name, and its header row holds only the English keys, one cell per column
			// definition.
			for(SpreadSheet ss:spreadSheets){
				ss.ep.tableStart(0,0); ss.ep.print(EdbDoc.createTableTitle(ss.sheet2_name));
				EdbDoc.Container row=EdbDoc.createTableRow();
				// The header is built from the same array as the description table, so for example
				// a masterlist with smlColumns gets 87 header cells in the order of the 87
				// description rows.
				for(SMLColumn smc:ss.columns) row.add(EdbDoc.createCell(smc.en));
				// Only the header is printed here; the table stays open so the body can be added
				// after this loop.
				ss.ep.print(row.enclosedBy(EdbDoc.CT.TableHead));
			}
			// Bodies of all three input tables are opened before any person is handled, since a
			// person may print to the organization and cluster printers as well as the masterlist.
			for(SpreadSheet ss:spreadSheets) ss.ep.tableBodyStart();
			// Each person yields exactly one masterlist row; with an empty person list all three
			// input tables are closed with a header and an empty body.
			for(ErdPerson p:mgr.org.getDataSetPersonList()){
				// The person builds the masterlist row content and receives orglist.ep and
				// clusterlist.ep while their bodies are open; the returned content is wrapped as a
				// table row here before printing.
				masterlist.ep.print(
						p.createScopusMasterlist(orglist.ep,clusterlist.ep)
						.enclosedBy(EdbDoc.CT.TableRow));
			}
			// Closing runs in the reverse order of opening: first the bodies, then the tables,
			// then the documents, each across all three printers.
			for(SpreadSheet ss:spreadSheets) ss.ep.tableBodyEnd();
			for(SpreadSheet ss:spreadSheets) ss.ep.tableEnd();
			// Printing must be finished on every printer before the engines are saved below.
			for(SpreadSheet ss:spreadSheets) ss.ep.printEnd();
			((EdbDocUSS)masterlist.ep.getDoc().getEngine()).getUSS().saveSpreadSheets(
					new File(orgDir,name),65,ErdCommon.ussSaverMgr);
			((EdbDocUSS)orglist.ep.getDoc().getEngine()).getUSS().saveSpreadSheets(
					new File(orgDir,oname),65,ErdCommon.ussSaverMgr);
			((EdbDocUSS)clusterlist.ep.getDoc().getEngine()).getUSS().saveSpreadSheets(
					new File(orgDir,cname),65,ErdCommon.ussSaverMgr);
		} catch (IOException ex) {
			// The error is only printed; the caller gets no exception or return value, and any
			// workbook whose save had not yet run is not written.
			System.err.println(ex);
		}
	}
}
