/*
 * Declares, as static data, the achievement record kinds that are read and written as RMJson. Each
 * kind has three parts: a record class whose fields are registered through defineNode or
 * defineArray under their JSON keys, an RMapTable, and the code/label option lists used by both.
 * The RMapTable pairs a Japanese display name and a key string with a constructor reference for
 * the record class and an ordered list of column items. Java initializes static fields in textual
 * order, so each option list sits above the tables that read it. The static block then gathers the
 * 19 tables into l_ixdevel_tables. Shared node types such as RM_AchiIdentifiers, RM_PersonNames,
 * RM_DataSet and RM_SeeAlsoDL are reused across many record classes.
 */
package jp.ixdevel;

import java.util.ArrayList;
import java.util.List;

import javax.json.JsonValue;

import jp.ac.ixteria.db.common.JSONUtility;
import jp.ac.ixteria.db.common.JSONUtility.JSONArray;
import jp.ac.ixteria.db.common.JSONUtility.JSONContext;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_BaseSet;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_Boolean;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_BooleanCreator;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_Chooser;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_ChooserCreator;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_Country;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_Date;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_ID;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_Language;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_MText;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_Object;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_SeeAlso;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_Text;
import jp.ac.ixteria.db.utlf.UTLFId;

import static jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_OPT_display;
import static jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_OPT_job_class;

//
// RMJson用テーブル定義
//
public class Ixdevel_definition {
	
	//
	// 定義されたテーブルをRMapTableとして整理集約
	//
	
	static RMJson.RM_Option RM_OPT_major_achievement = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("true", "主要"),
			new RMJson.RM_OptionItem("false", "主要でない"),
	});

	/**
	 * The codes are three-letter ISO 639-2 language codes. The last entry has an empty code for
	 * any other foreign language, so a language outside the eight listed has no code of its own.
	 * The 記述言語 columns of the paper, MISC, book and presentation tables all reference this one
	 * list.
	 */
	static RMJson.RM_Option RM_OPT_language = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("eng", "英語"),
			new RMJson.RM_OptionItem("jpn", "日本語"),
			new RMJson.RM_OptionItem("zho", "中国語"),
			new RMJson.RM_OptionItem("fra", "フランス語"),
			new RMJson.RM_OptionItem("spa", "スペイン語"),
			new RMJson.RM_OptionItem("rus", "ロシア語"),
			new RMJson.RM_OptionItem("deu", "ドイツ語"),
			new RMJson.RM_OptionItem("kor", "韓国語"),
			new RMJson.RM_OptionItem("", "その他外国語"),
	});

	/**
	 * The codes are the literal strings "false" and "true", the same pair the other boolean lists
	 * below use. The referee fields of RM_PublishedPaper_MISC and RM_BookEtc are built over it
	 * through RM_BooleanCreator. The paper, MISC and book tables reference it for their 査読の有無
	 * column.
	 */
	static RMJson.RM_Option RM_OPT_referee = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("false", "無し(査読無し)"),
			new RMJson.RM_OptionItem("true", "有り(査読有り)"),
	});

	/**
	 * Another "false"/"true" list. The invited fields of RM_PublishedPaper_MISC and
	 * RM_Presentation use it, as do the 招待の有無 columns of the paper, MISC and presentation tables.
	 */
	static RMJson.RM_Option RM_OPT_invited = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("false", "無し(通常論文)"),
			new RMJson.RM_OptionItem("true", "有り(招待論文)"),
	});

	/**
	 * A three-way list: an empty code for "not specified", then "false" and "true". A field built
	 * on it can therefore hold a state that is neither domestic nor international. It is used by
	 * is_international_journal and by the paper and MISC 国際・国内誌 columns.
	 */
	static RMJson.RM_Option RM_OPT_is_international_journal = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "指定無し"),
			new RMJson.RM_OptionItem("false", "国内誌"),
			new RMJson.RM_OptionItem("true", "国際誌"),
	});

	/**
	 * Three-way like the journal list, with the empty code first. Six record classes use it for
	 * is_international_collaboration: paper/MISC, book, presentation, work, research project and
	 * academic contribution. Only the paper, MISC and book tables point their 国際共著 column at it;
	 * the presentation, works and research project tables declare that column as a 500-character
	 * STRING item instead.
	 */
	static RMJson.RM_Option RM_OPT_is_international_collaboration = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "未設定"),
			new RMJson.RM_OptionItem("false", "国際共著していない"),
			new RMJson.RM_OptionItem("true", "国際共著している"),
	});

	/**
	 * The unset entry here has the four-letter code "null", whereas the journal and collaboration
	 * lists above use the empty string for their unset entry. Any code that compares these codes
	 * as text has to handle this list on its own. It backs
	 * RM_Presentation.is_international_presentation and the 国際・国内会議 column.
	 */
	static RMJson.RM_Option RM_OPT_is_international_presentation = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("null", "未設定"),
			new RMJson.RM_OptionItem("false", "国内会議"),
			new RMJson.RM_OptionItem("true", "国際会議"),
	});

	/**
	 * Used only by the rm:is_open_access fields of RM_PublishedPaper_MISC and RM_Presentation.
	 * Both are defined with the leading false flag, and no table item references this list.
	 */
	static RMJson.RM_Option RM_OPT_rm_is_open_access = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("false", "オープンアクセスでない"),
			new RMJson.RM_OptionItem("true", "オープンアクセスである"),
	});

	/**
	 * Its sole user is RM_SeeAlsoDL.is_downloadable, so every see_also entry of every
	 * RM_AchievementSeeAlso subclass carries a flag built on these two codes.
	 */
	static RMJson.RM_Option RM_OPT_is_downloadable = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("false", "無償でダウンロードできない"),
			new RMJson.RM_OptionItem("true", "無償でダウンロード可"),
	});

	/**
	 * Read only by RM_DataSet.dataset_type. This list has no empty entry, unlike most choice lists
	 * in this class, and its "others" code sits beside the separate free-text dataset_other_type
	 * node of RM_DataSet.
	 */
	static RMJson.RM_Option RM_OPT_dataset_type = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("preprint", "プレプリント・著者最終稿"),
			new RMJson.RM_OptionItem("published", "発表資料"),
			new RMJson.RM_OptionItem("experimental", "実験データ"),
			new RMJson.RM_OptionItem("summary", "要約"),
			new RMJson.RM_OptionItem("others", "その他"),
	});

	//
	// 研究キーワード
	//
	public static RMapTable<RM_ResearchInterest> rmap_ResearchInterests
		= new RMapTable<>(
				"研究キーワード", "research_interests",
				RM_ResearchInterest::new,
				new RMapTableItem[]{
					new RMapTableItem("キーワード(日本語)", TYPE.STRING, 500),
					new RMapTableItem("キーワード(英語)", TYPE.STRING, 500),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	//
	// 研究分野
	//
	public static RMapTable<RM_ResearchArea> rmap_ResearchAreas
		= new RMapTable<>(
				"研究分野", "research_areas",
				RM_ResearchArea::new,
				new RMapTableItem[]{
					new RMapTableItem("大分類番号"),
					new RMapTableItem("小分類番号"),
					new RMapTableItem("キーワード(日本語)",TYPE.STRING, 500),
					new RMapTableItem("キーワード(英語)", TYPE.STRING, 500),
					new RMapTableItem("主要な業績かどうか", RM_OPT_major_achievement),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	//
	// 経歴
	//
	public static RMapTable<RM_ResearchExperience> rmap_ResearchExperience
		= new RMapTable<>(
				"経歴", "research_experience",
				RM_ResearchExperience::new,
				new RMapTableItem[]{
					new RMapTableItem("年月(From)", TYPE.DATE),
					new RMapTableItem("年月(To)", TYPE.DATE),
					new RMapTableItem("所属(日本語)", TYPE.STRING, 500),
					new RMapTableItem("所属(英語)", TYPE.STRING, 500),
					new RMapTableItem("部署(日本語)", TYPE.STRING, 500),
					new RMapTableItem("部署(英語)", TYPE.STRING, 500),
					new RMapTableItem("職名(日本語)", TYPE.STRING, 500),
					new RMapTableItem("職名(英語)", TYPE.STRING, 500),
					new RMapTableItem("職階", TYPE.STRING, 500),
					new RMapTableItem("称号(日本語)", TYPE.STRING, 500),
					new RMapTableItem("称号(英語)", TYPE.STRING, 500),
					new RMapTableItem("備考(日本語)", TYPE.STRING, 100),
					new RMapTableItem("備考(英語)", TYPE.STRING, 100),
					new RMapTableItem("国名", TYPE.COUNTRY),
					new RMapTableItem("主要な業績かどうか", RM_OPT_major_achievement),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	//
	// 学歴
	//
	public static RMapTable<RM_Education> rmap_Education
		= new RMapTable<>(
				"学歴", "education",
				RM_Education::new,
				new RMapTableItem[]{
					new RMapTableItem("年月(From)", TYPE.DATE),
					new RMapTableItem("年月(To)", TYPE.DATE),
					new RMapTableItem("学校名(日本語)", TYPE.STRING, 500),
					new RMapTableItem("学校名(英語)", TYPE.STRING, 500),
					new RMapTableItem("学部・研究科等(日本語)", TYPE.STRING, 500),
					new RMapTableItem("学部・研究科等(英語)", TYPE.STRING, 500),
					new RMapTableItem("学科等(日本語)", TYPE.STRING, 500),
					new RMapTableItem("学科等(英語)", TYPE.STRING, 500),
					new RMapTableItem("備考(日本語)", TYPE.STRING, 100),
					new RMapTableItem("備考(英語)", TYPE.STRING, 100),
					new RMapTableItem("国名", TYPE.COUNTRY),
					new RMapTableItem("主要な業績かどうか", RM_OPT_major_achievement),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	//
	// 委員歴
	//
	static RMJson.RM_Option RM_OPT_committee_type = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "未設定"),
			new RMJson.RM_OptionItem("society", "学協会"),
			new RMJson.RM_OptionItem("government", "政府"),
			new RMJson.RM_OptionItem("autonomy", "自治体"),
			new RMJson.RM_OptionItem("others", "その他"),
	});

	/**
	 * Holds 11 items. RM_OPT_committee_type must stay declared above this table, because Java
	 * initializes static fields in textual order and rejects a forward reference by simple name
	 * inside an initializer. The two 15000-character 特記事項 items are the long-text columns; the
	 * name and organization columns are limited to 500.
	 */
	public static RMapTable<RM_CommitteeMembership> rmap_CommitteeMemberships
		= new RMapTable<>(
				"委員歴", "committee_memberships",
				RM_CommitteeMembership::new,
				new RMapTableItem[]{
					new RMapTableItem("年月(From)", TYPE.DATE),
					new RMapTableItem("年月(To)", TYPE.DATE),
					new RMapTableItem("委員名(日本語)", TYPE.STRING, 500),
					new RMapTableItem("委員名(英語)", TYPE.STRING, 500),
					new RMapTableItem("団体名(日本語)", TYPE.STRING, 500),
					new RMapTableItem("団体名(英語)", TYPE.STRING, 500),
					new RMapTableItem("特記事項(日本語)", TYPE.STRING, 15000),
					new RMapTableItem("特記事項(英語)", TYPE.STRING, 15000),
					new RMapTableItem("団体区分",  RM_OPT_committee_type),
					new RMapTableItem("主要な業績かどうか", RM_OPT_major_achievement),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	//
	// 受賞
	//
	static RMJson.RM_Option RM_OPT_award_type = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "未設定"),
			new RMJson.RM_OptionItem("international_academic_award", "国内外の国際的学術賞"),
			new RMJson.RM_OptionItem("international_society", "国際学会・会議・シンポジウム等の賞"),
			new RMJson.RM_OptionItem("japan_society", "国内学会・会議・シンポジウム等の賞"),
			new RMJson.RM_OptionItem("official_journal", "学会誌・学術雑誌による顕彰"),
			new RMJson.RM_OptionItem("publisher", "出版社・新聞社・財団等の賞"),
			new RMJson.RM_OptionItem("others", "その他の賞"),
	});

	/**
	 * Holds 16 items. There is one DATE column (受賞年月), one COUNTRY column and one choice column
	 * for the award category. The matching record class RM_Award keeps the winners as a structured
	 * name list plus an optional text node, and it refuses registration when the award name is
	 * empty in both languages.
	 */
	public static RMapTable<RM_Award> rmap_Awards
		= new RMapTable<>(
				"受賞", "awards",
				RM_Award::new,
				new RMapTableItem[]{
					new RMapTableItem("賞名(日本語)", TYPE.STRING, 500),
					new RMapTableItem("賞名(英語)", TYPE.STRING, 500),
					new RMapTableItem("受賞者・グループ(日本語)", TYPE.STRING, 500),
					new RMapTableItem("受賞者・グループ(英語)", TYPE.STRING, 500),
					new RMapTableItem("タイトル(日本語)", TYPE.STRING, 500),
					new RMapTableItem("タイトル(英語)", TYPE.STRING, 500),
					new RMapTableItem("授与機関(日本語)", TYPE.STRING, 500),
					new RMapTableItem("授与機関(英語)", TYPE.STRING, 500),
					new RMapTableItem("概要(日本語)", TYPE.STRING, 15000),
					new RMapTableItem("概要(英語)", TYPE.STRING, 15000),
					new RMapTableItem("受賞年月", TYPE.DATE),
					new RMapTableItem("受賞区分",  RM_OPT_award_type),
					new RMapTableItem("受賞国", TYPE.COUNTRY),
					new RMapTableItem("URL", TYPE.STRING, 500),
					new RMapTableItem("主要な業績かどうか", RM_OPT_major_achievement),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	//
	// 論文
	//
	
	static RMJson.RM_Option RM_OPT_published_paper_owner_role = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("lead", "筆頭著者"),
			new RMJson.RM_OptionItem("last", "ラスト(シニア)オーサー"),
			new RMJson.RM_OptionItem("corresponding", "責任著者"),
	});

	static RMJson.RM_Option RM_OPT_published_paper_type = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "未設定"),
			new RMJson.RM_OptionItem("scientific_journal", "研究論文（学術雑誌）"),
			new RMJson.RM_OptionItem("international_conference_proceedings", "研究論文（国際会議プロシーディングス）"),
			new RMJson.RM_OptionItem("research_institution", "研究論文（大学，研究機関等紀要）"),
			new RMJson.RM_OptionItem("symposium", "研究論文（研究会，シンポジウム資料等）"),
			new RMJson.RM_OptionItem("research_society", "研究論文（その他学術会議資料等）"),
			new RMJson.RM_OptionItem("in_book", "論文集(書籍)内論文"),
			new RMJson.RM_OptionItem("master_thesis", "学位論文(修士)"),
			new RMJson.RM_OptionItem("doctoral_thesis", "学位論文(博士)"),
			new RMJson.RM_OptionItem("others", "学位論文(その他)"),
	});

	/**
	 * Holds 29 items, in this order: bilingual title, author and abstract columns, then publisher,
	 * date and journal, then volume, issue and page columns, which are 100-character STRING items
	 * rather than NUMERIC, matching the RM_Text fields of the record. Next come the language,
	 * referee, invited, type, journal-scope and collaboration choices, and finally DOI, ISSN,
	 * eISSN and two URL columns before the two flags every table ends with.
	 */
	public static RMapTable<RM_PublishedPaper> rmap_PublishedPapers
		= new RMapTable<>(
				"論文", "published_papers",
				RM_PublishedPaper::new,
				new RMapTableItem[]{
					new RMapTableItem("タイトル(日本語)", TYPE.STRING, 500),
					new RMapTableItem("タイトル(英語)", TYPE.STRING, 500),
					new RMapTableItem("著者(日本語)", TYPE.STRING, 500),
					new RMapTableItem("著者(英語)", TYPE.STRING, 500),
					new RMapTableItem("担当区分",  RM_OPT_published_paper_owner_role),
					new RMapTableItem("概要(日本語)", TYPE.STRING, 15000),
					new RMapTableItem("概要(英語)", TYPE.STRING, 15000),
					new RMapTableItem("出版者・発行元(日本語)", TYPE.STRING, 500),
					new RMapTableItem("出版者・発行元(英語)", TYPE.STRING, 500),
					new RMapTableItem("出版年月", TYPE.DATE),
					new RMapTableItem("誌名(日本語)", TYPE.STRING, 500),
					new RMapTableItem("誌名(英語)", TYPE.STRING, 500),
					new RMapTableItem("巻", TYPE.STRING, 100),
					new RMapTableItem("号", TYPE.STRING, 100),
					new RMapTableItem("開始ページ", TYPE.STRING, 100),
					new RMapTableItem("終了ページ", TYPE.STRING, 100),
					new RMapTableItem("記述言語", RM_OPT_language),
					new RMapTableItem("査読の有無", RM_OPT_referee),
					new RMapTableItem("招待の有無", RM_OPT_invited),
					new RMapTableItem("掲載種別",  RM_OPT_published_paper_type),
					new RMapTableItem("国際・国内誌", RM_OPT_is_international_journal),
					new RMapTableItem("国際共著",  RM_OPT_is_international_collaboration),
					new RMapTableItem("DOI", TYPE.STRING, 500),
					new RMapTableItem("ISSN", TYPE.STRING, 100),
					new RMapTableItem("eISSN", TYPE.STRING, 100),
					new RMapTableItem("URL", TYPE.STRING, 500),
					new RMapTableItem("URL2", TYPE.STRING, 500),
					new RMapTableItem("主要な業績かどうか", RM_OPT_major_achievement),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	//
	// MISC
	//

	static RMJson.RM_Option RM_OPT_misc_type = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "未設定"),
			new RMJson.RM_OptionItem("report_scientific_journal", "速報，短報，研究ノート等（学術雑誌）"),
			new RMJson.RM_OptionItem("report_research_institution", "速報，短報，研究ノート等（大学，研究機関紀要）"),
			new RMJson.RM_OptionItem("summary_international_conference", "研究発表ペーパー・要旨（国際会議）"),
			new RMJson.RM_OptionItem("summary_national_conference", "研究発表ペーパー・要旨（全国大会，その他学術会議）"),
			new RMJson.RM_OptionItem("technical_report", "機関テクニカルレポート，技術報告書，プレプリント等"),
			new RMJson.RM_OptionItem("introduction_scientific_journal", "記事・総説・解説・論説等（学術雑誌）"),
			new RMJson.RM_OptionItem("introduction_international_proceedings", "記事・総説・解説・論説等（国際会議プロシーディングス）"),
			new RMJson.RM_OptionItem("introduction_research_institution", "記事・総説・解説・論説等（大学・研究所紀要）"),
			new RMJson.RM_OptionItem("introduction_commerce_magazine", "記事・総説・解説・論説等（商業誌，新聞，ウェブメディア）"),
			new RMJson.RM_OptionItem("introduction_other", "記事・総説・解説・論説等（その他）"),
			new RMJson.RM_OptionItem("lecture_materials", "講演資料（セミナー，チュートリアル，講習，講義他）"),
			new RMJson.RM_OptionItem("book_review", "書評論文，書評，文献紹介等"),
			new RMJson.RM_OptionItem("meeting_report", "会議報告等"),
			new RMJson.RM_OptionItem("others", "その他"),
			new RMJson.RM_OptionItem("scientific_journal", "研究論文（学術雑誌）"),
	});

	/**
	 * Lists the same 29 columns in the same order as the paper table. The only differences are
	 * that 掲載種別 draws on RM_OPT_misc_type and that ISSN and eISSN allow 500 characters instead of
	 * 100. Its record class RM_MISC shares every field except that chooser with RM_PublishedPaper
	 * through RM_PublishedPaper_MISC.
	 */
	public static RMapTable<RM_MISC> rmap_MISC
		= new RMapTable<>(
				"MISC", "misc",
				RM_MISC::new,
				new RMapTableItem[]{
					new RMapTableItem("タイトル(日本語)", TYPE.STRING, 500),
					new RMapTableItem("タイトル(英語)", TYPE.STRING, 500),
					new RMapTableItem("著者(日本語)", TYPE.STRING, 500),
					new RMapTableItem("著者(英語)", TYPE.STRING, 500),
					new RMapTableItem("担当区分",  RM_OPT_published_paper_owner_role),
					new RMapTableItem("概要(日本語)", TYPE.STRING, 15000),
					new RMapTableItem("概要(英語)", TYPE.STRING, 15000),
					new RMapTableItem("出版者・発行元(日本語)", TYPE.STRING, 500),
					new RMapTableItem("出版者・発行元(英語)", TYPE.STRING, 500),
					new RMapTableItem("出版年月", TYPE.DATE),
					new RMapTableItem("誌名(日本語)", TYPE.STRING, 500),
					new RMapTableItem("誌名(英語)", TYPE.STRING, 500),
					new RMapTableItem("巻", TYPE.STRING, 100),
					new RMapTableItem("号", TYPE.STRING, 100),
					new RMapTableItem("開始ページ", TYPE.STRING, 100),
					new RMapTableItem("終了ページ", TYPE.STRING, 100),
					new RMapTableItem("記述言語", RM_OPT_language),
					new RMapTableItem("査読の有無", RM_OPT_referee),
					new RMapTableItem("招待の有無", RM_OPT_invited),
					new RMapTableItem("掲載種別",  RM_OPT_misc_type),
					new RMapTableItem("国際・国内誌", RM_OPT_is_international_journal),
					new RMapTableItem("国際共著",  RM_OPT_is_international_collaboration),
					new RMapTableItem("DOI", TYPE.STRING, 500),
					new RMapTableItem("ISSN", TYPE.STRING, 500),
					new RMapTableItem("eISSN", TYPE.STRING, 500),
					new RMapTableItem("URL", TYPE.STRING, 500),
					new RMapTableItem("URL2", TYPE.STRING, 500),
					new RMapTableItem("主要な業績かどうか", RM_OPT_major_achievement),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	//
	// 書籍等出版物
	//
	static RMJson.RM_Option RM_OPT_book_owner_role = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("single_work", "単著"),
			new RMJson.RM_OptionItem("joint_work", "共著"),
			new RMJson.RM_OptionItem("single_translation", "単訳"),
			new RMJson.RM_OptionItem("joint_translation", "共訳"),
			new RMJson.RM_OptionItem("editor", "編者（編著者）"),
			new RMJson.RM_OptionItem("joint_editor", "共編者（共編著者）"),
			new RMJson.RM_OptionItem("supervisor", "監修"),
			new RMJson.RM_OptionItem("contributor", "分担執筆"),
			new RMJson.RM_OptionItem("translation_editing", "編訳"),
			new RMJson.RM_OptionItem("compilation", "編纂"),
			new RMJson.RM_OptionItem("others", "その他"),
	});

	/**
	 * The empty code stands for an unset book type. RM_BookEtc.book_type and the 著書種別 column of
	 * the book table both use this list.
	 */
	static RMJson.RM_Option RM_OPT_book_type = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "未設定"),
			new RMJson.RM_OptionItem("scholarly_book", "学術書"),
			new RMJson.RM_OptionItem("dictionary_or_encycropedia", "事典・辞書"),
			new RMJson.RM_OptionItem("textbook", "教科書・概説・概論"),
			new RMJson.RM_OptionItem("report", "調査報告書"),
			new RMJson.RM_OptionItem("general_book", "一般書・啓蒙書"),
			new RMJson.RM_OptionItem("musical_material", "音楽資料"),
			new RMJson.RM_OptionItem("film_or_video", "映像"),
			new RMJson.RM_OptionItem("image_material", "画像"),
			new RMJson.RM_OptionItem("phonetic_material", "音声"),
			new RMJson.RM_OptionItem("map", "地図"),
			new RMJson.RM_OptionItem("others", "その他"),
	});

	/**
	 * Holds 27 items. It is the only table with separate author/translator and original-author
	 * name columns, which correspond to the authors and originators name lists of RM_BookEtc. Its
	 * 担当区分 column draws on the book-specific role list rather than the paper role list.
	 */
	public static RMapTable<RM_BookEtc> rmap_BooksEtc
		= new RMapTable<>(
				"書籍等出版物", "books_etc",
				RM_BookEtc::new,
				new RMapTableItem[]{
					new RMapTableItem("タイトル(日本語)", TYPE.STRING, 500),
					new RMapTableItem("タイトル(英語)", TYPE.STRING, 500),
					new RMapTableItem("担当区分",  RM_OPT_book_owner_role),
					new RMapTableItem("著者(翻訳者)(日本語)", TYPE.STRING, 500),
					new RMapTableItem("著者(翻訳者)(英語)", TYPE.STRING, 500),
					new RMapTableItem("原著者(日本語)", TYPE.STRING, 500),
					new RMapTableItem("原著者(英語)", TYPE.STRING, 500),
					new RMapTableItem("担当範囲(日本語)", TYPE.STRING, 500),
					new RMapTableItem("担当範囲(英語)", TYPE.STRING, 500),
					new RMapTableItem("出版者・発行元(日本語)", TYPE.STRING, 500),
					new RMapTableItem("出版者・発行元(英語)", TYPE.STRING, 500),
					new RMapTableItem("概要(日本語)", TYPE.STRING, 15000),
					new RMapTableItem("概要(英語)", TYPE.STRING, 15000),
					new RMapTableItem("出版年月", TYPE.STRING, 500),
					new RMapTableItem("総ページ数", TYPE.STRING, 100),
					new RMapTableItem("担当ページ", TYPE.STRING, 100),
					new RMapTableItem("記述言語", RM_OPT_language),
					new RMapTableItem("査読の有無", RM_OPT_referee),
					new RMapTableItem("著書種別",  RM_OPT_book_type),
					new RMapTableItem("国際共著",  RM_OPT_is_international_collaboration),
					new RMapTableItem("DOI", TYPE.STRING, 500),
					new RMapTableItem("ISBN", TYPE.STRING, 500),
					new RMapTableItem("URL", TYPE.STRING, 500),
					new RMapTableItem("URL2", TYPE.STRING, 500),
					new RMapTableItem("主要な業績かどうか", RM_OPT_major_achievement),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	//
	// 講演・口頭発表等
	//
	static RMJson.RM_Option RM_OPT_presentation_type = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "未設定"),
			new RMJson.RM_OptionItem("oral_presentation", "口頭発表（一般）"),
			new RMJson.RM_OptionItem("invited_oral_presentation", "口頭発表（招待・特別）"),
			new RMJson.RM_OptionItem("keynote_oral_presentation", "口頭発表（基調）"),
			new RMJson.RM_OptionItem("poster_presentation", "ポスター発表"),
			new RMJson.RM_OptionItem("public_symposium", "シンポジウム・ワークショップ パネル（公募）"),
			new RMJson.RM_OptionItem("nominated_symposium", "シンポジウム・ワークショップ パネル（指名）"),
			new RMJson.RM_OptionItem("public_discourse", "公開講演，セミナー，チュートリアル，講習，講義等"),
			new RMJson.RM_OptionItem("media_report", "メディア報道等"),
			new RMJson.RM_OptionItem("others", "その他"),
	});

	/**
	 * Holds 25 items, with three DATE columns: the presentation date and the from/to span of the
	 * event. The conference-scope column uses RM_OPT_is_international_presentation, whose unset
	 * code differs from the other three-way lists.
	 */
	public static RMapTable<RM_Presentation> rmap_Presentations
		= new RMapTable<>(
				"講演・口頭発表等", "presentations",
				RM_Presentation::new,
				new RMapTableItem[]{
					new RMapTableItem("タイトル(日本語)", TYPE.STRING, 500),
					new RMapTableItem("タイトル(英語)", TYPE.STRING, 500),
					new RMapTableItem("講演者(日本語)", TYPE.STRING, 500),
					new RMapTableItem("講演者(英語)", TYPE.STRING, 500),
					new RMapTableItem("会議名(日本語)", TYPE.STRING, 500),
					new RMapTableItem("会議名(英語)", TYPE.STRING, 500),
					new RMapTableItem("発表年月日", TYPE.DATE),
					new RMapTableItem("開催年月日(From)", TYPE.DATE),
					new RMapTableItem("開催年月日(To)", TYPE.DATE),
					new RMapTableItem("招待の有無", RM_OPT_invited),
					new RMapTableItem("記述言語", RM_OPT_language),
					new RMapTableItem("会議種別",  RM_OPT_presentation_type),
					new RMapTableItem("主催者(日本語)", TYPE.STRING, 500),
					new RMapTableItem("主催者(英語)", TYPE.STRING, 500),
					new RMapTableItem("開催地(日本語)", TYPE.STRING, 500),
					new RMapTableItem("開催地(英語)", TYPE.STRING, 500),
					new RMapTableItem("国名", TYPE.COUNTRY),
					new RMapTableItem("概要(日本語)", TYPE.STRING, 15000),
					new RMapTableItem("概要(英語)", TYPE.STRING, 15000),
					new RMapTableItem("国際・国内会議", RM_OPT_is_international_presentation),
					new RMapTableItem("国際共著", TYPE.STRING, 500),
					new RMapTableItem("URL", TYPE.STRING, 500),
					new RMapTableItem("URL2", TYPE.STRING, 500),
					new RMapTableItem("主要な業績かどうか", RM_OPT_major_achievement),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	//
	// 担当経験のある科目(授業)
	//
	static RMJson.RM_Option RM_OPT_teaching_experience_type = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "未設定"),
			new RMJson.RM_OptionItem("undergraduate_liberal_arts", "学部教養科目"),
			new RMJson.RM_OptionItem("undergraduate_special_subjects", "学部専門科目"),
			new RMJson.RM_OptionItem("graduate_school_liberal_arts_course", "大学院教養科目"),
			new RMJson.RM_OptionItem("postgraduate_courses", "大学院専門科目"),
			new RMJson.RM_OptionItem("others", "その他"),
	});

	/**
	 * Holds 13 items. The subject and institution columns are bilingual pairs, and the course
	 * level comes from RM_OPT_teaching_experience_type. The matching record class has no
	 * identifiers node, unlike most RM_AchievementSeeAlso subclasses.
	 */
	public static RMapTable<RM_TeachingExperience> rmap_TeachingExperience
		= new RMapTable<>(
				"担当経験のある科目(授業)", "teaching_experience",
				RM_TeachingExperience::new,
				new RMapTableItem[]{
					new RMapTableItem("科目(日本語)", TYPE.STRING, 500),
					new RMapTableItem("科目(英語)", TYPE.STRING, 500),
					new RMapTableItem("機関名(日本語)", TYPE.STRING, 500),
					new RMapTableItem("機関名(英語)", TYPE.STRING, 500),
					new RMapTableItem("年月(From)", TYPE.DATE),
					new RMapTableItem("年月(To)", TYPE.DATE),
					new RMapTableItem("概要(日本語)", TYPE.STRING, 15000),
					new RMapTableItem("概要(英語)", TYPE.STRING, 15000),
					new RMapTableItem("科目区分", RM_OPT_teaching_experience_type),
					new RMapTableItem("国名", TYPE.COUNTRY),
					new RMapTableItem("URL", TYPE.STRING, 500),
					new RMapTableItem("主要な業績かどうか", RM_OPT_major_achievement),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	//
	// 所属学協会
	//
	public static RMapTable<RM_AssociationMembership> rmap_AssociationMemberships
		= new RMapTable<>(
				"所属学協会", "association_memberships",
				RM_AssociationMembership::new,
				new RMapTableItem[]{
					new RMapTableItem("所属学協会名(日本語)", TYPE.STRING, 500),
					new RMapTableItem("所属学協会名(英語)", TYPE.STRING, 500),
					new RMapTableItem("年月(From)", TYPE.DATE),
					new RMapTableItem("年月(To)", TYPE.DATE),
					new RMapTableItem("URL", TYPE.STRING, 500),
					new RMapTableItem("主要な業績かどうか", RM_OPT_major_achievement),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	//
	// Works(作品等)
	//
	static RMJson.RM_Option RM_OPT_work_type = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "未設定"),
			new RMJson.RM_OptionItem("artistic_activity", "芸術活動"),
			new RMJson.RM_OptionItem("architectural_works", "建築作品"),
			new RMJson.RM_OptionItem("software", "コンピュータソフト"),
			new RMJson.RM_OptionItem("database", "データベース"),
			new RMJson.RM_OptionItem("web_service", "Webサービス"),
			new RMJson.RM_OptionItem("educational_materials", "教材"),
			new RMJson.RM_OptionItem("others", "その他"),
	});

	/**
	 * Holds 17 items. The 作品分類 column draws on RM_OPT_work_type, and the from/to DATE pair spans
	 * the work's presentation period. The description columns allow 15000 characters.
	 */
	public static RMapTable<RM_Work> rmap_Works
		= new RMapTable<>(
				"Works(作品等)", "works",
				RM_Work::new,
				new RMapTableItem[]{
					new RMapTableItem("作品名(日本語)", TYPE.STRING, 500),
					new RMapTableItem("作品名(英語)", TYPE.STRING, 500),
					new RMapTableItem("発表者(日本語)", TYPE.STRING, 500),
					new RMapTableItem("発表者(英語)", TYPE.STRING, 500),
					new RMapTableItem("作品分類", RM_OPT_work_type),
					new RMapTableItem("年月(From)", TYPE.DATE),
					new RMapTableItem("年月(To)", TYPE.DATE),
					new RMapTableItem("発表場所(日本語)", TYPE.STRING, 500),
					new RMapTableItem("発表場所(英語)", TYPE.STRING, 500),
					new RMapTableItem("発表内容(日本語)", TYPE.STRING, 15000),
					new RMapTableItem("発表内容(英語)", TYPE.STRING, 15000),
					new RMapTableItem("国際共著", TYPE.STRING, 500),
					new RMapTableItem("DOI", TYPE.STRING, 500),
					new RMapTableItem("URL", TYPE.STRING, 500),
					new RMapTableItem("URL2", TYPE.STRING, 500),
					new RMapTableItem("主要な業績かどうか", RM_OPT_major_achievement),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	//
	// 共同研究・競争的資金等の研究課題
	//
	static RMJson.RM_Option RM_OPT_research_project_owner_role = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "未設定"),
			new RMJson.RM_OptionItem("principal_investigator", "研究代表者"),
			new RMJson.RM_OptionItem("coinvestigator", "研究分担者"),
			new RMJson.RM_OptionItem("coinvestigator_not_use_grants", "連携研究者"),
			new RMJson.RM_OptionItem("others", "その他"),
	});

	/**
	 * Backs RM_ResearchProject.fund_type and the 資金種別 column of the research project table. The
	 * empty code means unset.
	 */
	static RMJson.RM_Option RM_OPT_fund_type = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "未設定"),
			new RMJson.RM_OptionItem("competitive_research_funding", "競争的資金"),
			new RMJson.RM_OptionItem("industry_academia_cooperation", "産学連携による資金"),
			new RMJson.RM_OptionItem("others", "その他"),
	});

	/**
	 * Holds 26 items. The three 配分額 items are the only NUMERIC columns in this class, each limited
	 * to 100 characters; on the record side they are the three RM_Text nodes of RM_GrantAmount
	 * under overall_grant_amount.
	 */
	public static RMapTable<RM_ResearchProject> rmap_ResearchProjects
		= new RMapTable<>(
				"共同研究・競争的資金等の研究課題", "research_projects",
				RM_ResearchProject::new,
				new RMapTableItem[]{
					new RMapTableItem("タイトル(日本語)", TYPE.STRING, 500),
					new RMapTableItem("タイトル(英語)", TYPE.STRING, 500),
					new RMapTableItem("担当研究者(日本語)", TYPE.STRING, 500),
					new RMapTableItem("担当研究者(英語)", TYPE.STRING, 500),
					new RMapTableItem("提供機関(日本語)", TYPE.STRING, 500),
					new RMapTableItem("提供機関(英語)", TYPE.STRING, 500),
					new RMapTableItem("制度名(日本語)", TYPE.STRING, 500),
					new RMapTableItem("制度名(英語)", TYPE.STRING, 500),
					new RMapTableItem("研究種目(日本語)", TYPE.STRING, 500),
					new RMapTableItem("研究種目(英語)", TYPE.STRING, 500),
					new RMapTableItem("研究機関名(日本語)", TYPE.STRING, 500),
					new RMapTableItem("研究機関名(英語)", TYPE.STRING, 500),
					new RMapTableItem("研究期間(From)", TYPE.DATE),
					new RMapTableItem("研究期間(To)", TYPE.DATE),
					new RMapTableItem("担当区分", RM_OPT_research_project_owner_role),
					new RMapTableItem("配分額(総額)", TYPE.NUMERIC, 100),
					new RMapTableItem("配分額(直接経費)", TYPE.NUMERIC, 100),
					new RMapTableItem("配分額(間接経費)", TYPE.NUMERIC, 100),
					new RMapTableItem("研究概要(日本語)", TYPE.STRING, 15000),
					new RMapTableItem("研究概要(英語)", TYPE.STRING, 15000),
					new RMapTableItem("資金種別", RM_OPT_fund_type),
					new RMapTableItem("国際共著", TYPE.STRING, 500),
					new RMapTableItem("課題番号", TYPE.STRING, 500),
					new RMapTableItem("URL", TYPE.STRING, 500),
					new RMapTableItem("主要な業績かどうか", RM_OPT_major_achievement),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	//
	// 産業財産権
	//
	static RMJson.RM_Option RM_OPT_industrial_property_right_type = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "未設定"),
			new RMJson.RM_OptionItem("patent_right", "特許権"),
			new RMJson.RM_OptionItem("utility_model_right", "実用新案権"),
			new RMJson.RM_OptionItem("design_right", "意匠権"),
	});

	/**
	 * Applicant country has three codes, including one for an application under the Patent
	 * Cooperation Treaty, and no empty entry. Its counterpart just below, for the acquiring
	 * country, offers only domestic and foreign.
	 */
	static RMJson.RM_Option RM_OPT_applicant_country = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("domestic", "国内"),
			new RMJson.RM_OptionItem("foreign", "外国"),
			new RMJson.RM_OptionItem("pct", "特許協力条約より出願"),
	});

	/**
	 * Paired with the applicant-country list above. It backs acquisition_country and the 取得国
	 * column.
	 */
	static RMJson.RM_Option RM_OPT_acquisition_country = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("domestic", "国内"),
			new RMJson.RM_OptionItem("foreign", "外国"),
	});

	/**
	 * Holds 25 items. The first column is the right type. Five DATE columns follow the
	 * application, publication, announcement, registration and issue steps, and the matching
	 * number columns are STRING items of 100 characters. The record class keeps applicants as an
	 * array of RM_Applicant entries, each carrying its own institution code.
	 */
	public static RMapTable<RM_IndustrialPropertyRight> rmap_IndustrialPropertyRights
		= new RMapTable<>(
				"産業財産権", "industrial_property_rights",
				RM_IndustrialPropertyRight::new,
				new RMapTableItem[]{
					new RMapTableItem("産業財産権の種類", RM_OPT_industrial_property_right_type),
					new RMapTableItem("産業財産権名(日本語)", TYPE.STRING, 500),
					new RMapTableItem("産業財産権名(英語)", TYPE.STRING, 500),
					new RMapTableItem("発明者/考案者/創作者(日本語)", TYPE.STRING, 500),
					new RMapTableItem("発明者/考案者/創作者(英語)", TYPE.STRING, 500),
					new RMapTableItem("出願番号", TYPE.STRING, 100),
					new RMapTableItem("出願日", TYPE.DATE),
					new RMapTableItem("出願人(機関)(日本語)", TYPE.STRING, 500),
					new RMapTableItem("出願人(機関)(英語)", TYPE.STRING, 500),
					new RMapTableItem("公開番号", TYPE.STRING, 100),
					new RMapTableItem("公開日", TYPE.DATE),
					new RMapTableItem("公表番号", TYPE.STRING, 100),
					new RMapTableItem("公表日", TYPE.DATE),
					new RMapTableItem("特許番号/登録番号", TYPE.STRING, 100),
					new RMapTableItem("登録日", TYPE.DATE),
					new RMapTableItem("発行日", TYPE.DATE),
					new RMapTableItem("権利者(日本語)", TYPE.STRING, 500),
					new RMapTableItem("権利者(英語)", TYPE.STRING, 500),
					new RMapTableItem("出願国", RM_OPT_applicant_country),
					new RMapTableItem("取得国", RM_OPT_acquisition_country),
					new RMapTableItem("概要(日本語)", TYPE.STRING, 15000),
					new RMapTableItem("概要(英語)", TYPE.STRING, 15000),
					new RMapTableItem("URL", TYPE.STRING, 500),
					new RMapTableItem("主要な業績かどうか", RM_OPT_major_achievement),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	//
	// 社会貢献活動
	//
	static RMJson.RM_Option RM_OPT_social_contribution_role = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "未設定"),
			new RMJson.RM_OptionItem("appearance", "出演"),
			new RMJson.RM_OptionItem("panelist", "パネリスト"),
			new RMJson.RM_OptionItem("commentator", "コメンテーター"),
			new RMJson.RM_OptionItem("presenter", "司会"),
			new RMJson.RM_OptionItem("coverage_cooperation", "取材協力"),
			new RMJson.RM_OptionItem("chief", "編集長"),
			new RMJson.RM_OptionItem("interviewer", "インタビュアー"),
			new RMJson.RM_OptionItem("editor", "編集"),
			new RMJson.RM_OptionItem("lecturer", "講師"),
			new RMJson.RM_OptionItem("advisor", "助言・指導"),
			new RMJson.RM_OptionItem("informant", "情報提供"),
			new RMJson.RM_OptionItem("planner", "企画"),
			new RMJson.RM_OptionItem("organizing_member", "運営参加・支援"),
			new RMJson.RM_OptionItem("demonstrator", "実演"),
			new RMJson.RM_OptionItem("investigator", "調査担当"),
			new RMJson.RM_OptionItem("report_writing", "報告書執筆"),
			new RMJson.RM_OptionItem("contribution", "寄稿"),
			new RMJson.RM_OptionItem("others", "その他"),
	});

	/**
	 * Backs RM_SocialContribution.social_contribution_type and the 種別 column of the social
	 * contribution table. Some codes, such as media_report, paper, internet and pr, also appear in
	 * RM_OPT_media_coverage_type, with slightly different labels.
	 */
	static RMJson.RM_Option RM_OPT_social_contribution_type = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "未設定"),
			new RMJson.RM_OptionItem("media_report", "テレビ・ラジオ番組"),
			new RMJson.RM_OptionItem("paper", "新聞・雑誌"),
			new RMJson.RM_OptionItem("internet", "インターネット"),
			new RMJson.RM_OptionItem("pr", "会誌・広報誌"),
			new RMJson.RM_OptionItem("lecture", "講演会"),
			new RMJson.RM_OptionItem("seminar", "セミナー・ワークショップ"),
			new RMJson.RM_OptionItem("festival", "フェスティバル"),
			new RMJson.RM_OptionItem("qualification_seminar", "資格認定講習"),
			new RMJson.RM_OptionItem("visiting_lecture", "出前授業"),
			new RMJson.RM_OptionItem("research_advise", "研究指導"),
			new RMJson.RM_OptionItem("open_college", "施設一般公開"),
			new RMJson.RM_OptionItem("science_cafe", "サイエンスカフェ"),
			new RMJson.RM_OptionItem("meeting", "対話型集会・市民会議"),
			new RMJson.RM_OptionItem("investigation", "調査"),
			new RMJson.RM_OptionItem("others", "その他"),
	});

	/**
	 * The record side holds audience as an array of choosers built on this list, so one social
	 * contribution record can name several audiences, although the table lists a single 対象 column.
	 */
	static RMJson.RM_Option RM_OPT_audience = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "未設定"),
			new RMJson.RM_OptionItem("infants", "幼稚園以下"),
			new RMJson.RM_OptionItem("schoolchildren", "小学生"),
			new RMJson.RM_OptionItem("junior_high_school_students", "中学生"),
			new RMJson.RM_OptionItem("high_school_students", "高校生"),
			new RMJson.RM_OptionItem("college_students", "大学生"),
			new RMJson.RM_OptionItem("graduate_students", "大学院生"),
			new RMJson.RM_OptionItem("teachers", "教育関係者"),
			new RMJson.RM_OptionItem("guardians", "保護者"),
			new RMJson.RM_OptionItem("researchers", "研究者"),
			new RMJson.RM_OptionItem("general", "社会人・一般"),
			new RMJson.RM_OptionItem("scientific_organization", "学術団体"),
			new RMJson.RM_OptionItem("company", "企業"),
			new RMJson.RM_OptionItem("civic_organization", "市民団体"),
			new RMJson.RM_OptionItem("governmental_agency", "行政機関"),
			new RMJson.RM_OptionItem("media", "メディア"),
			new RMJson.RM_OptionItem("others", "その他"),
	});

	/**
	 * Holds 18 items. Role and audience are single columns here, while RM_SocialContribution
	 * stores both as arrays of choosers.
	 */
	public static RMapTable<RM_SocialContribution> rmap_SocialContribution
		= new RMapTable<>(
				"社会貢献活動", "social_contribution",
				RM_SocialContribution::new,
				new RMapTableItem[]{
					new RMapTableItem("タイトル(日本語)", TYPE.STRING, 500),
					new RMapTableItem("タイトル(英語)", TYPE.STRING, 500),
					new RMapTableItem("役割", RM_OPT_social_contribution_role),
					new RMapTableItem("主催者・発行元(日本語)", TYPE.STRING, 500),
					new RMapTableItem("主催者・発行元(英語)", TYPE.STRING, 500),
					new RMapTableItem("イベント・番組・新聞雑誌名(日本語)", TYPE.STRING, 500),
					new RMapTableItem("イベント・番組・新聞雑誌名(英語)", TYPE.STRING, 500),
					new RMapTableItem("年月日(From)", TYPE.DATE),
					new RMapTableItem("年月日(To)", TYPE.DATE),
					new RMapTableItem("場所・掲載箇所(日本語)", TYPE.STRING, 500),
					new RMapTableItem("場所・掲載箇所(英語)", TYPE.STRING, 500),
					new RMapTableItem("種別", RM_OPT_social_contribution_type),
					new RMapTableItem("対象", RM_OPT_audience),
					new RMapTableItem("概要(日本語)", TYPE.STRING, 15000),
					new RMapTableItem("概要(英語)", TYPE.STRING, 15000),
					new RMapTableItem("URL", TYPE.STRING, 500),
					new RMapTableItem("主要な業績かどうか", RM_OPT_major_achievement),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	//
	// メディア報道
	//
	static RMJson.RM_Option RM_OPT_writer_myself = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "未設定"),
			new RMJson.RM_OptionItem("myself", "本人"),
			new RMJson.RM_OptionItem("other_than_myself", "本人以外"),
	});

	/**
	 * Shares five codes with RM_OPT_social_contribution_type but has its own labels. The two lists
	 * are separate objects, so changing one leaves the other untouched.
	 */
	static RMJson.RM_Option RM_OPT_media_coverage_type = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "未設定"),
			new RMJson.RM_OptionItem("media_report", "テレビ・ラジオ番組"),
			new RMJson.RM_OptionItem("paper", "新聞・雑誌"),
			new RMJson.RM_OptionItem("internet", "インターネットメディア"),
			new RMJson.RM_OptionItem("pr", "会誌・広報誌"),
			new RMJson.RM_OptionItem("others", "その他"),
	});

	/**
	 * Holds 16 items. The 執筆者 column uses RM_OPT_writer_myself to record whether the piece was
	 * written by the researcher or by someone else, and the single DATE column is the report date.
	 */
	public static RMapTable<RM_MediaCoverage> rmap_MediaCoverage
		= new RMapTable<>(
				"メディア報道", "media_coverage",
				RM_MediaCoverage::new,
				new RMapTableItem[]{
					new RMapTableItem("タイトル(日本語)", TYPE.STRING, 500),
					new RMapTableItem("タイトル(英語)", TYPE.STRING, 500),
					new RMapTableItem("執筆者", RM_OPT_writer_myself),
					new RMapTableItem("発行元・放送局(日本語)", TYPE.STRING, 500),
					new RMapTableItem("発行元・放送局(英語)", TYPE.STRING, 500),
					new RMapTableItem("番組・新聞雑誌名(日本語)", TYPE.STRING, 500),
					new RMapTableItem("番組・新聞雑誌名(英語)", TYPE.STRING, 500),
					new RMapTableItem("報道年月", TYPE.DATE),
					new RMapTableItem("掲載箇所(日本語)", TYPE.STRING, 500),
					new RMapTableItem("掲載箇所(英語)", TYPE.STRING, 500),
					new RMapTableItem("種別", RM_OPT_media_coverage_type),
					new RMapTableItem("概要(日本語)", TYPE.STRING, 15000),
					new RMapTableItem("概要(英語)", TYPE.STRING, 15000),
					new RMapTableItem("URL", TYPE.STRING, 500),
					new RMapTableItem("主要な業績かどうか", RM_OPT_major_achievement),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	//
	// 学術貢献活動
	//
	static RMJson.RM_Option RM_OPT_academic_contribution_type = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("", "未設定"),
			new RMJson.RM_OptionItem("academic_society_etc", "学会・研究会等"),
			new RMJson.RM_OptionItem("competition_etc", "大会・シンポジウム等"),
			new RMJson.RM_OptionItem("exhibition", "展覧会"),
			new RMJson.RM_OptionItem("review", "審査・学術的助言"),
			new RMJson.RM_OptionItem("academic_research", "学術調査"),
			new RMJson.RM_OptionItem("peer_review_etc", "査読等"),
			new RMJson.RM_OptionItem("cultural_property_protectioin", "文化財保護"),
			new RMJson.RM_OptionItem("others", "その他"),
	});

	/**
	 * This role list has no empty entry, unlike the type list above it. RM_AcademicContribution
	 * stores roles as an array of choosers built on it.
	 */
	static RMJson.RM_Option RM_OPT_academic_contribution_role = new RMJson.RM_Option(new RMJson.RM_OptionItem[]{
			new RMJson.RM_OptionItem("planning_etc", "企画立案・運営等"),
			new RMJson.RM_OptionItem("panel_chair_etc", "パネル司会・セッションチェア等"),
			new RMJson.RM_OptionItem("supervision", "監修"),
			new RMJson.RM_OptionItem("review", "審査・評価"),
			new RMJson.RM_OptionItem("academic_research_planning", "学術調査立案・実施"),
			new RMJson.RM_OptionItem("peer_review", "査読"),
			new RMJson.RM_OptionItem("save_or_restore", "保存・修復"),
			new RMJson.RM_OptionItem("others", "その他"),
	});

	/**
	 * Holds 16 items. The 国際学術貢献 column is a plain 500-character STRING item rather than a choice,
	 * and the record class has no field of its own for it.
	 */
	public static RMapTable<RM_AcademicContribution> rmap_AcademicContribution
		= new RMapTable<>(
				"学術貢献活動", "academic_contribution",
				RM_AcademicContribution::new,
				new RMapTableItem[]{
					new RMapTableItem("タイトル(日本語)", TYPE.STRING, 500),
					new RMapTableItem("タイトル(英語)", TYPE.STRING, 500),
					new RMapTableItem("種別", RM_OPT_academic_contribution_type),
					new RMapTableItem("役割", RM_OPT_academic_contribution_role),
					new RMapTableItem("主催者・責任者(日本語)", TYPE.STRING, 500),
					new RMapTableItem("主催者・責任者(英語)", TYPE.STRING, 500),
					new RMapTableItem("実施年月日(From)", TYPE.DATE),
					new RMapTableItem("実施年月日(To)", TYPE.DATE),
					new RMapTableItem("場所(日本語)", TYPE.STRING, 500),
					new RMapTableItem("場所(英語)", TYPE.STRING, 500),
					new RMapTableItem("国際学術貢献", TYPE.STRING, 500),
					new RMapTableItem("概要(日本語)", TYPE.STRING, 15000),
					new RMapTableItem("概要(英語)", TYPE.STRING, 15000),
					new RMapTableItem("URL", TYPE.STRING, 500),
					new RMapTableItem("主要な業績かどうか", RM_OPT_major_achievement),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	//
	// その他
	//
	public static RMapTable<RM_Other> rmap_Others
		= new RMapTable<>(
				"その他", "others",
				RM_Other::new,
				new RMapTableItem[]{
					new RMapTableItem("タイトル(日本語)", TYPE.STRING, 500),
					new RMapTableItem("タイトル(英語)", TYPE.STRING, 500),
					new RMapTableItem("年月(From)", TYPE.DATE),
					new RMapTableItem("年月(To)", TYPE.DATE),
					new RMapTableItem("内容(日本語)", TYPE.STRING, 15000),
					new RMapTableItem("内容(英語)", TYPE.STRING, 15000),
					new RMapTableItem("主要な業績かどうか", RM_OPT_major_achievement),
					new RMapTableItem("公開の有無", RM_OPT_display),
				});
	
	// RMapTableのリスト
	static ArrayList<RMapTable<? extends RMJson.RM_BaseSet>> l_ixdevel_tables = new ArrayList<>();
	
	static {
		// The order of these additions fixes the iteration order of l_ixdevel_tables. Any code
		// that walks the list sees the tables in this order.
		l_ixdevel_tables.add(rmap_ResearchInterests);
		// Java requires each table field named here to be declared and initialized above this
		// block, which is why the block sits after every table definition.
		l_ixdevel_tables.add(rmap_ResearchAreas);
		l_ixdevel_tables.add(rmap_ResearchExperience);
		l_ixdevel_tables.add(rmap_Education);
		l_ixdevel_tables.add(rmap_CommitteeMemberships);
		l_ixdevel_tables.add(rmap_Awards);
		l_ixdevel_tables.add(rmap_PublishedPapers);
		l_ixdevel_tables.add(rmap_MISC);
		l_ixdevel_tables.add(rmap_BooksEtc);
		l_ixdevel_tables.add(rmap_Presentations);
		l_ixdevel_tables.add(rmap_TeachingExperience);
		l_ixdevel_tables.add(rmap_AssociationMemberships);
		l_ixdevel_tables.add(rmap_Works);
		l_ixdevel_tables.add(rmap_ResearchProjects);
		l_ixdevel_tables.add(rmap_IndustrialPropertyRights);
		l_ixdevel_tables.add(rmap_SocialContribution);
		l_ixdevel_tables.add(rmap_MediaCoverage);
		l_ixdevel_tables.add(rmap_AcademicContribution);
		// Each of the 19 public RMapTable fields above is added exactly once. A new table field
		// has to be added here as well, or it will not be reachable through l_ixdevel_tables.
		l_ixdevel_tables.add(rmap_Others);
	}
	
    //
    // データベース項目用データ型定義
    //
    
	enum TYPE {
		STRING,		// ShortTextに相当
		COUNTRY,	// 国名コードに相当
		/**
		 * DATE items are built with the two-argument constructor, so their nchars stays 0.
		 */
		DATE,		// yyyy(-mm)(-dd)に相当
		/**
		 * Only the three 配分額 columns of the research project table use this type.
		 */
		NUMERIC,	// ShortTextだが数値データ
		ASCII,		// ASCIIテキスト
	};
	
	//
	// 項目の定義(複数のテーブルから参照される)
	//
	static class RMapTableItem {
		/**
		 * The Japanese column label; it is the first argument of every constructor.
		 */
		String name;
		/**
		 * Items built from a name alone or from an option list keep this STRING default. Whether
		 * an item is a choice column therefore shows in option, not in type.
		 */
		TYPE type = TYPE.STRING;
		/**
		 * The length passed by the three-argument constructor: 100, 500 or 15000 in the tables
		 * above. Items from the other constructors keep 0.
		 */
		int nchars = 0;
		/**
		 * No constructor here assigns it, so every item is built with true.
		 */
		boolean acceptEmpty = true;
		/**
		 * Set only by the option constructor; it stays null for all other items.
		 */
		RMJson.RM_Option option;
		/**
		 * Used for the two classification-number columns of the research area table, which get
		 * type STRING and nchars 0.
		 */
		RMapTableItem(String name){
			this.name = name;
		}
		/**
		 * The general form, used for every STRING and NUMERIC column that has a length limit.
		 */
		RMapTableItem(String name, TYPE type, int nchars){
			this.name = name;
			this.type = type;
			this.nchars = nchars;
		}
		/**
		 * Delegates with nchars 0. The DATE and COUNTRY columns use it because they carry no
		 * length.
		 */
		RMapTableItem(String name, TYPE type){
			this(name, type, 0);
		}
		/**
		 * Leaves type at STRING and nchars at 0, so the option list is the only thing that marks
		 * this item as a choice.
		 */
		RMapTableItem(String name, RMJson.RM_Option option){
			this.name = name;
			this.option = option;
		}
	}
	
	//
	// テーブル(項目リストを含む)の定義
	//
	public static class RMapTable<T extends RMJson.RM_BaseSet> {
		/**
		 * The Japanese display name, for example 論文 for the paper table.
		 */
		public String name;
		/**
		 * A key string such as "published_papers", the second constructor argument. It is
		 * unrelated to the TYPE enum despite the field name.
		 */
		public String type;
		/**
		 * Items keep the order in which each table literal lists them.
		 */
		RMapTableItem[] items;
		/**
		 * A constructor reference such as RM_PublishedPaper::new. The type parameter ties each
		 * table to the record class it makes.
		 */
		JSONUtility.JSONValueCreator<T> value_creator;
		/**
		 * The items array is stored as passed, without a copy, so the table shares the array built
		 * in its initializer.
		 */
		RMapTable(String name, String type, JSONUtility.JSONValueCreator<T> creator, RMapTableItem[] items){
			this.name = name;
			this.type = type;
			this.value_creator = creator;
			this.items = items;
		}
	}
	
	/**
	 * A boolean node fixed to the major-achievement option list. RM_Achievement and
	 * RM_ResearchArea register it under "major_achievement".
	 */
	public static class RM_MajorAchievement extends RM_Boolean {
		/**
		 * Takes no arguments, so RM_MajorAchievement::new can serve as the creator in defineNode.
		 */
		RM_MajorAchievement() {
			super(RM_OPT_major_achievement);
		}

		/**
		 * A false value and an unset value both return null. Output from this node alone therefore
		 * cannot tell those two cases apart; only true produces a JSON value.
		 */
		@Override
		public JsonValue createJsonValue(JSONContext context) {
			// trueの時だけ設定
			if( this.isTrue() ) {
				return JsonValue.TRUE;
			}
			return null;
		}
		
	}
	
	/**
	 * A see_also entry with an extra downloadable flag. Every RM_AchievementSeeAlso subclass holds
	 * an array of these.
	 */
	static class RM_SeeAlsoDL extends RM_SeeAlso {
		/**
		 * Built through RM_BooleanCreator with RM_OPT_is_downloadable, so the flag's codes are
		 * that list's "false" and "true".
		 */
		RM_Boolean is_downloadable = defineNode("is_downloadable", new RM_BooleanCreator(RM_OPT_is_downloadable));
	}

	/**
	 * Nested under overall_grant_amount in RM_ResearchProject. All three amounts are RM_Text
	 * nodes, although their table columns are NUMERIC.
	 */
	public static class RM_GrantAmount extends RM_Object {		// 配分額
		RM_Text total_cost = defineNode("total_cost", RM_Text::new);
		RM_Text direct_cost = defineNode("direct_cost", RM_Text::new);
		RM_Text indirect_cost = defineNode("indirect_cost", RM_Text::new);
	}
	
	public static class RM_Insert extends RM_Object {
		// 挿入箇所指定
		RM_Text rm_type = defineNode("type", RM_Text::new);
		/**
		 * The JSON key "type" maps to the Java field rm_type, and "id" maps to rm_id.
		 */
		RM_ID rm_id = defineNode("id", RM_ID::new);
	}

	/**
	 * One element of the en or ja arrays in RM_PersonNames. Its single "name" text is what
	 * getMLTexts reads.
	 */
	public static class RM_Name extends RM_Object {
		public RM_Text name = defineNode("name", RM_Text::new);
	}
	
	/**
	 * Keeps names as two independent arrays, one per language. The two arrays are linked only by
	 * position, which getMLTexts relies on.
	 */
	public static class RM_PersonNames extends RM_Object {
		public JSONArray<RM_Name> en = defineArray("en", RM_Name::new);
		public JSONArray<RM_Name> ja = defineArray("ja", RM_Name::new);

		/**
		 * Pairs the two language arrays by index into bilingual entries and pads the shorter side
		 * with empty strings. For example, en = [A, B, C] and ja = [X] give num = 3 and produce
		 * MLText("X","A"), MLText("","B"), MLText("","C"). The Japanese name is the first
		 * constructor argument.
		 */
		public List<MLText> getMLTexts() {
	    	ArrayList<MLText> list = new ArrayList<>();
	    	ArrayList<String> l_en = new ArrayList<>();
	    	ArrayList<String> l_ja = new ArrayList<>();
	    	// Copies the English names in array order, since that order decides how they pair with
	    	// the Japanese names.
	    	for(RM_Name name : en) {
	    		l_en.add(name.name.get());
	    	}
	    	for(RM_Name name : ja) {
	    		l_ja.add(name.name.get());
	    	}
	        // num becomes the larger of the two sizes, so neither language's names are dropped.
	        // With 2 English and 4 Japanese names, num is 4.
	        int num = l_en.size();
	        if( num < l_ja.size() ) {
	        	num = l_ja.size();
	        }
	        for(int i = 0; i < num; ++i) {
	        	// Each side checks its own size, so an index past the shorter list yields an empty
	        	// string instead of an out-of-bounds read.
	        	list.add(new MLText( (i < l_ja.size())?l_ja.get(i):"", (i < l_en.size())?l_en.get(i):""));
	        }
	    	return list;
		}
	}
	
	/**
	 * One entry of RM_IndustrialPropertyRight.applicants, holding a bilingual applicant name next
	 * to an institution code.
	 */
	static class RM_Applicant extends RM_Object {
		/**
		 * The JSON key carries the "rm:" prefix; the Java field replaces it with "rm_". This node
		 * is defined with the leading false flag.
		 */
		public RM_ID rm_institution_code = defineNode(false, "rm:institution_code", RM_ID::new);
		public RM_MText applicant = defineNode("applicant", RM_MText::new);
	}
	
    /**
     * Identifier arrays shared by many achievement types. Each key may hold several ids, and the
     * "rm:" keys point at other ixdevel records.
     */
    public static class RM_AchiIdentifiers extends RM_Object {
    	/**
    	 * Arrays defined without the leading false argument are doi, issn, e_issn, cinii_nr_id,
    	 * cinii_cr_id, isbn, ean, asin, orcid_other_id and grant_number. All the others pass
    	 * false, whose effect lies in defineArray.
    	 */
    	public JSONArray<RM_ID> doi = defineArray("doi", RM_ID::new);
    	public JSONArray<RM_ID> issn = defineArray("issn", RM_ID::new);
    	public JSONArray<RM_ID> e_issn = defineArray("e_issn", RM_ID::new);
    	public JSONArray<RM_ID> dblp_id = defineArray(false, "dblp_id", RM_ID::new);
    	public JSONArray<RM_ID> jamas_id = defineArray(false, "jamas_id", RM_ID::new);
    	public JSONArray<RM_ID> j_global_id = defineArray(false, "j_global_id", RM_ID::new);
    	public JSONArray<RM_ID> cinii_na_id = defineArray(false, "cinii_na_id", RM_ID::new);
    	public JSONArray<RM_ID> cinii_nc_id = defineArray(false, "cinii_nc_id", RM_ID::new);
    	public JSONArray<RM_ID> cinii_nr_id = defineArray("cinii_nr_id", RM_ID::new);
    	public JSONArray<RM_ID> cinii_cr_id = defineArray("cinii_cr_id", RM_ID::new);
    	public JSONArray<RM_ID> orcid_put_cd = defineArray(false, "orcid_put_cd", RM_ID::new);
    	public JSONArray<RM_ID> arxiv_id = defineArray(false, "arxiv_id", RM_ID::new);
    	public JSONArray<RM_ID> pm_id = defineArray(false, "pm_id", RM_ID::new);
    	public JSONArray<RM_ID> pmc_id = defineArray(false, "pmc_id", RM_ID::new);
    	public JSONArray<RM_ID> scopus_id = defineArray(false, "scopus_id", RM_ID::new);
    	public JSONArray<RM_ID> wos_id = defineArray(false, "wos_id", RM_ID::new);
    	public JSONArray<RM_ID> bibcode = defineArray(false, "bibcode", RM_ID::new);
    	public JSONArray<RM_ID> isbn = defineArray("isbn", RM_ID::new);
    	public JSONArray<RM_ID> ean = defineArray("ean", RM_ID::new);
    	public JSONArray<RM_ID> asin = defineArray("asin", RM_ID::new);
    	public JSONArray<RM_ID> orcid_other_id = defineArray("orcid_other_id", RM_ID::new);
    	public JSONArray<RM_ID> grant_number = defineArray("grant_number", RM_ID::new);
    	public JSONArray<RM_ID> gakkai_jst_id = defineArray(false, "gakkai_jst_id", RM_ID::new);
    	/**
    	 * Each "rm:" key holds ids of another achievement kind, one key per kind that has its own
    	 * table, and each is defined with the false flag.
    	 */
    	public JSONArray<RM_ID> rm_research_project_id = defineArray(false, "rm:research_project_id", RM_ID::new);
    	public JSONArray<RM_ID> rm_published_paper_id = defineArray(false, "rm:published_paper_id", RM_ID::new);
    	public JSONArray<RM_ID> rm_misc_id = defineArray(false, "rm:misc_id", RM_ID::new);
    	public JSONArray<RM_ID> rm_book_etc_id = defineArray(false, "rm:book_etc_id", RM_ID::new);
    	public JSONArray<RM_ID> rm_presentation_id = defineArray(false, "rm:presentation_id", RM_ID::new);
    	public JSONArray<RM_ID> rm_award_id = defineArray(false, "rm:award_id", RM_ID::new);
    	public JSONArray<RM_ID> rm_work_id = defineArray(false, "rm:work_id", RM_ID::new);
    	public JSONArray<RM_ID> rm_industrial_property_right_id = defineArray(false, "rm:industrial_property_right_id", RM_ID::new);
    	public JSONArray<RM_ID> rm_social_contribution_id = defineArray(false, "rm:social_contribution_id", RM_ID::new);
    	public JSONArray<RM_ID> rm_media_coverage_id = defineArray(false, "rm:media_coverage_id", RM_ID::new);
    	public JSONArray<RM_ID> rm_academic_contribution_id = defineArray(false, "rm:academic_contribution_id", RM_ID::new);
    }

	/**
	 * Every node in this class, and every dataset field that embeds it (paper/MISC, presentation,
	 * work, social and academic contribution, other), is defined with the leading false flag.
	 */
	static class RM_DataSet extends RM_Object {
		public RM_Text dataset_name = defineNode(false, "dataset_name", RM_Text::new);
		/**
		 * Built on RM_OPT_dataset_type, the only user of that list.
		 */
		public RM_Chooser dataset_type = defineNode(false, "dataset_type", new RM_ChooserCreator(RM_OPT_dataset_type));
		public RM_MText dataset_other_type = defineNode(false, "dataset_other_type", RM_MText::new);
		public RM_Text access_url = defineNode(false, "access_url", RM_Text::new);
		public RM_Text rm_media_type = defineNode(false, "rm:media_type", RM_Text::new);
		/**
		 * Unlike the other boolean nodes in this class, it is created with RM_Boolean::new and no
		 * option list.
		 */
		public RM_Boolean rm_use_password = defineNode(false, "rm:use_password", RM_Boolean::new);
	}

	/**
	 * Adds the major-achievement flag to RM_BaseSet. Record classes that extend RM_BaseSet
	 * directly (research interests and research areas) do not inherit it. RM_ResearchArea declares
	 * its own copy; RM_ResearchInterest has none, and neither does its table.
	 */
	static class RM_Achievement extends RM_BaseSet {
		/**
		 * Uses RM_MajorAchievement, so this node emits a value only when it is true.
		 */
		public RM_Boolean major_achievement = defineNode("major_achievement", RM_MajorAchievement::new);
	}

	/**
	 * Adds the see_also array to RM_Achievement. All record classes below except the four that
	 * extend RM_Achievement or RM_BaseSet directly build on this one.
	 */
	static class RM_AchievementSeeAlso extends RM_Achievement {
		@SuppressWarnings("unused")
		JSONArray<RM_SeeAlsoDL> seeAlso = defineArray("see_also", RM_SeeAlsoDL::new);
		
		/**
		 * Walks see_also in array order and returns the first entry whose id converts to a UTLFId.
		 * It returns null when the array is empty or no entry converts.
		 */
		public UTLFId getUTLFId() {
			for(RM_SeeAlsoDL seeAlsoDL : seeAlso) {
				// A null result means this entry's id did not convert, so the loop moves on to the
				// next entry.
				UTLFId id = RMapAPI.id2utlfId(seeAlsoDL.getId());
				if( id != null ) return id;
			}
			return null;
		}
	}

	//
	// 研究キーワード
	//
	public static class RM_ResearchInterest extends RM_BaseSet {
		/**
		 * The only field of this class. Research interests carry neither a major-achievement node
		 * nor see_also.
		 */
		public RM_MText keyword = defineNode("keyword", RM_MText::new);
	}
	
	//
	// 研究分野
	//
	public static class RM_ResearchArea extends RM_BaseSet {
		/**
		 * discipline_number and item_number correspond to the two name-only items 大分類番号 and 小分類番号
		 * in the research area table.
		 */
		public RM_Text discipline_number = defineNode("discipline_number", RM_Text::new);
		public RM_Text item_number = defineNode("item_number", RM_Text::new);
		/**
		 * discipline and research_field are defined with the false flag and have no column in the
		 * research area table.
		 */
		public RM_MText discipline = defineNode(false, "discipline", RM_MText::new);
		public RM_MText research_field = defineNode(false, "research_field", RM_MText::new);
		public RM_MText research_keyword = defineNode("research_keyword", RM_MText::new);
		/**
		 * Declared here because this class extends RM_BaseSet rather than RM_Achievement. It uses
		 * the same key and creator as RM_Achievement.
		 */
		public RM_Boolean major_achievement = defineNode("major_achievement", RM_MajorAchievement::new);
	}
	
	//
	// 経歴
	//
	public static class RM_ResearchExperience extends RM_Achievement {
		/**
		 * The from/to pair matches the two DATE items at the head of the research experience
		 * table.
		 */
		public RM_Date from_date = defineNode("from_date", RM_Date::new);
		public RM_Date to_date = defineNode("to_date", RM_Date::new);
		/**
		 * Defined with the false flag; the research experience table has no column for it.
		 */
		public RM_ID rm_institution_code = defineNode(false, "rm:institution_code", RM_ID::new);
		public RM_MText affiliation = defineNode("affiliation", RM_MText::new);
		public RM_MText section = defineNode("section", RM_MText::new);
		public RM_MText job = defineNode("job", RM_MText::new);
		/**
		 * RM_OPT_job_class comes from RMJson through the static import, not from this class. The
		 * table's 職階 column is a plain STRING item.
		 */
		public RM_Chooser job_class = defineNode("job_class", new RM_ChooserCreator(RM_OPT_job_class));
		public RM_MText job_title = defineNode("job_title", RM_MText::new);
		public RM_MText note = defineNode("note", RM_MText::new);
		/**
		 * An RM_Country node, matching the COUNTRY item 国名 of the table.
		 */
		public RM_Country address_country = defineNode("address_country", RM_Country::new);
	}
	
	//
	// 学歴
	//
	public static class RM_Education extends RM_Achievement {
		/**
		 * Extends RM_Achievement directly, so education records have no see_also array.
		 */
		public RM_Date from_date = defineNode("from_date", RM_Date::new);
		public RM_Date to_date = defineNode("to_date", RM_Date::new);
		/**
		 * As in RM_ResearchExperience, the institution code uses the false flag and has no table
		 * column.
		 */
		public RM_ID rm_institution_code = defineNode(false, "rm:institution_code", RM_ID::new);
		public RM_MText affiliation = defineNode("affiliation", RM_MText::new);
		public RM_MText department = defineNode("department", RM_MText::new);
		public RM_MText course = defineNode("course", RM_MText::new);
		public RM_MText note = defineNode("note", RM_MText::new);
		public RM_Country address_country = defineNode("address_country", RM_Country::new);
	}

	//
	// 委員歴
	//
	public static class RM_CommitteeMembership extends RM_Achievement {
		/**
		 * Committee records extend RM_Achievement directly, so they have neither see_also nor
		 * identifiers.
		 */
		public RM_Date from_date = defineNode("from_date", RM_Date::new);
		public RM_Date to_date = defineNode("to_date", RM_Date::new);
		public RM_MText committee_name = defineNode("committee_name", RM_MText::new);
		public RM_MText association = defineNode("association", RM_MText::new);
		public RM_MText description = defineNode("description", RM_MText::new);
		/**
		 * Built on RM_OPT_committee_type, whose empty code means the organization category is
		 * unset.
		 */
		public RM_Chooser committee_type = defineNode("committee_type", new RM_ChooserCreator(RM_OPT_committee_type));
	}
	
	//
	// 受賞
	//
	public static class RM_Award extends RM_AchievementSeeAlso {
		/**
		 * Award records inherit major_achievement and see_also through RM_AchievementSeeAlso.
		 */
		public RM_MText award_name = defineNode("award_name", RM_MText::new);
		/**
		 * A structured name list that getMLTexts can turn into bilingual pairs. winners_text below
		 * is a separate text node defined with the false flag.
		 */
		public RM_PersonNames winners = defineNode("winners", RM_PersonNames::new);
		public RM_MText winners_text = defineNode(false, "winners_text", RM_MText::new);
		public RM_MText award_title = defineNode("award_title", RM_MText::new);
		public RM_MText association = defineNode("association", RM_MText::new);
		public RM_MText description = defineNode("description", RM_MText::new);
		public RM_Date award_date = defineNode("award_date", RM_Date::new);
		public RM_Chooser award_type = defineNode("award_type", new RM_ChooserCreator(RM_OPT_award_type));
		public RM_Country address_country = defineNode("address_country", RM_Country::new);
		public RM_AchiIdentifiers identifiers = defineNode("identifiers", RM_AchiIdentifiers::new);

		/**
		 * st becomes false only when the award name is invalid in both English and Japanese. One
		 * valid language is enough; an award with only a Japanese name passes.
		 */
		@Override
		public boolean checkForRegister(StringBuilder err) {
			boolean st = true;
			if( !award_name.en.isValid() && !award_name.ja.isValid() ) {
				// The message is appended to the caller's builder with no separator, so messages
				// from several checks sharing one builder run together.
				err.append("賞名が登録されていません．");
				st = false;
			}
			return st;
		}
	}
	
	/**
	 * Holds every field that papers and MISC have in common. RM_PublishedPaper and RM_MISC each
	 * add only their own type chooser, so a change here affects both kinds.
	 */
	public static class RM_PublishedPaper_MISC extends RM_AchievementSeeAlso {
		public RM_MText paper_title = defineNode("paper_title", RM_MText::new);
		public RM_PersonNames authors = defineNode("authors", RM_PersonNames::new);
		/**
		 * An array of choosers, so a record can hold several roles, for example both lead and
		 * corresponding, although the table has one 担当区分 column.
		 */
		public JSONArray<RM_Chooser> published_paper_owner_roles = defineArray("published_paper_owner_roles", new RM_ChooserCreator(RM_OPT_published_paper_owner_role));
		public RM_MText description = defineNode("description", RM_MText::new);
		public RM_MText publisher = defineNode("publisher", RM_MText::new);
		public RM_Date publication_date = defineNode("publication_date", RM_Date::new);
		public RM_MText publication_name = defineNode("publication_name", RM_MText::new);
		/**
		 * Volume, issue and page numbers are text nodes, matching the 100-character STRING columns
		 * of the tables.
		 */
		public RM_Text volume = defineNode("volume", RM_Text::new);
		public RM_Text number = defineNode("number", RM_Text::new);
		public RM_Text starting_page = defineNode("starting_page", RM_Text::new);
		public RM_Text ending_page = defineNode("ending_page", RM_Text::new);
		/**
		 * An array, so a paper can list several languages, while the 記述言語 column is a single
		 * choice.
		 */
		public JSONArray<RM_Language> languages = defineArray("languages", RM_Language::new);
		public RM_Boolean referee = defineNode("referee", new RM_BooleanCreator(RM_OPT_referee));
		public RM_Boolean invited = defineNode("invited", new RM_BooleanCreator(RM_OPT_invited));
		/**
		 * The false-flagged dataset node.
		 */
		public RM_DataSet dataset = defineNode(false, "dataset", RM_DataSet::new);
		public RM_Boolean is_international_journal = defineNode("is_international_journal", new RM_BooleanCreator(RM_OPT_is_international_journal));
		public RM_Boolean is_international_collaboration = defineNode("is_international_collaboration", new RM_BooleanCreator(RM_OPT_is_international_collaboration));
		/**
		 * Defined with the false flag and built on the open-access list; no table column refers to
		 * it.
		 */
		public RM_Boolean rm_is_open_access = defineNode(false, "rm:is_open_access", new RM_BooleanCreator(RM_OPT_rm_is_open_access));
		public RM_AchiIdentifiers identifiers = defineNode("identifiers", RM_AchiIdentifiers::new);
		
		/**
		 * A title valid in either language passes. Otherwise the method returns false after
		 * appending its message to err.
		 */
		@Override
		public boolean checkForRegister(StringBuilder err) {
			boolean st = true;
			if( !paper_title.en.isValid() && !paper_title.ja.isValid() ) {
				err.append("タイトルが登録されていません．");
				st = false;
			}
			return st;
		}
	}

	//
	// 論文
	//
	public static class RM_PublishedPaper extends RM_PublishedPaper_MISC {
		/**
		 * Defined after the inherited fields, so in the class it comes last, while the table
		 * places 掲載種別 among the middle columns.
		 */
		public RM_Chooser published_paper_type = defineNode("published_paper_type", new RM_ChooserCreator(RM_OPT_published_paper_type));
	}

	//
	// MISC
	//
	public static class RM_MISC extends RM_PublishedPaper_MISC {
		/**
		 * Mirrors published_paper_type, but with the MISC-specific list.
		 */
		public RM_Chooser misc_type = defineNode("misc_type", new RM_ChooserCreator(RM_OPT_misc_type));
	}

	//
	// 書籍等出版物
	//
	public static class RM_BookEtc extends RM_AchievementSeeAlso {
		/**
		 * The book record adds role, original authors, responsible range and page counts to the
		 * usual title, publisher and identifier set.
		 */
		public RM_MText book_title = defineNode("book_title", RM_MText::new);
		public RM_Chooser book_owner_role = defineNode("book_owner_role", new RM_ChooserCreator(RM_OPT_book_owner_role));
		public RM_PersonNames authors = defineNode("authors", RM_PersonNames::new);
		/**
		 * Original authors as a structured name list. originators_text below is the false-flagged
		 * text node beside it.
		 */
		public RM_PersonNames originators = defineNode("originators", RM_PersonNames::new);
		public RM_MText originators_text = defineNode(false, "originators_text", RM_MText::new);
		public RM_MText book_owner_range = defineNode("book_owner_range", RM_MText::new);
		public RM_MText publisher = defineNode("publisher", RM_MText::new);
		public RM_Date publication_date = defineNode("publication_date", RM_Date::new);
		/**
		 * Total pages and responsible pages are text nodes, matching the 100-character STRING
		 * columns.
		 */
		public RM_Text total_page = defineNode("total_page", RM_Text::new);
		public RM_Text rep_page = defineNode("rep_page", RM_Text::new);
		public JSONArray<RM_Language> languages = defineArray("languages", RM_Language::new);
		public RM_Boolean referee = defineNode("referee", new RM_BooleanCreator(RM_OPT_referee));
		public RM_Chooser book_type = defineNode("book_type", new RM_ChooserCreator(RM_OPT_book_type));
		public RM_MText description = defineNode("description", RM_MText::new);
		public RM_Boolean is_international_collaboration = defineNode("is_international_collaboration", new RM_BooleanCreator(RM_OPT_is_international_collaboration));
		public RM_AchiIdentifiers identifiers = defineNode("identifiers", RM_AchiIdentifiers::new);
		
		/**
		 * A book title valid in either language satisfies the check; only an empty title in both
		 * languages appends the message.
		 */
		@Override
		public boolean checkForRegister(StringBuilder err) {
			boolean st = true;
			if( !book_title.en.isValid() && !book_title.ja.isValid() ) {
				err.append("タイトルが登録されていません．");
				st = false;
			}
			return st;
		}
	}

	//
	// 講演・口頭発表等
	//
	public static class RM_Presentation extends RM_AchievementSeeAlso {
		/**
		 * The presentation record includes an event span and a single presentation date, both
		 * through RM_Date nodes.
		 */
		public RM_MText presentation_title = defineNode("presentation_title", RM_MText::new);
		public RM_PersonNames presenters = defineNode("presenters", RM_PersonNames::new);
		public RM_MText presenters_text = defineNode(false, "presenters_text", RM_MText::new);
		public RM_MText event = defineNode("event", RM_MText::new);
		public RM_Date publication_date = defineNode("publication_date", RM_Date::new);
		public RM_Date from_event_date = defineNode("from_event_date", RM_Date::new);
		public RM_Date to_event_date = defineNode("to_event_date", RM_Date::new);
		public RM_Boolean invited = defineNode("invited", new RM_BooleanCreator(RM_OPT_invited));
		public JSONArray<RM_Language> languages = defineArray("languages", RM_Language::new);
		public RM_Chooser presentation_type = defineNode("presentation_type", new RM_ChooserCreator(RM_OPT_presentation_type));
		public RM_DataSet dataset = defineNode(false, "dataset", RM_DataSet::new);
		public RM_MText promoter = defineNode("promoter", RM_MText::new);
		public RM_MText location = defineNode("location", RM_MText::new);
		public RM_Country address_country = defineNode("address_country", RM_Country::new);
		public RM_MText description = defineNode("description", RM_MText::new);
		/**
		 * Built on RM_OPT_is_international_presentation, the list whose unset code is the string
		 * "null".
		 */
		public RM_Boolean is_international_presentation = defineNode("is_international_presentation", new RM_BooleanCreator(RM_OPT_is_international_presentation));
		public RM_Boolean is_international_collaboration = defineNode("is_international_collaboration", new RM_BooleanCreator(RM_OPT_is_international_collaboration));
		public RM_Boolean rm_is_open_access = defineNode(false, "rm:is_open_access", new RM_BooleanCreator(RM_OPT_rm_is_open_access));
		public RM_AchiIdentifiers identifiers = defineNode("identifiers", RM_AchiIdentifiers::new);
		
		/**
		 * The same check as the other titled records, applied here to presentation_title.
		 */
		@Override
		public boolean checkForRegister(StringBuilder err) {
			boolean st = true;
			if( !presentation_title.en.isValid() && !presentation_title.ja.isValid() ) {
				err.append("タイトルが登録されていません．");
				st = false;
			}
			return st;
		}
	}
	
	//
	// 担当経験のある科目(授業)
	//
	public static class RM_TeachingExperience extends RM_AchievementSeeAlso {
		/**
		 * The teaching record has see_also but no identifiers node and no checkForRegister
		 * override.
		 */
		public RM_MText subject_name = defineNode("subject_name", RM_MText::new);
		/**
		 * False-flagged like the other institution codes; the teaching table has no column for it.
		 */
		public RM_ID rm_institution_code = defineNode(false, "rm:institution_code", RM_ID::new);
		public RM_MText institution_name = defineNode("institution_name", RM_MText::new);
		public RM_Date from_date = defineNode("from_date", RM_Date::new);
		public RM_Date to_date = defineNode("to_date", RM_Date::new);
		public RM_MText description = defineNode("description", RM_MText::new);
		public RM_Chooser teaching_experience_type = defineNode("teaching_experience_type", new RM_ChooserCreator(RM_OPT_teaching_experience_type));
		public RM_Country address_country = defineNode("address_country", RM_Country::new);
	}
	
	//
	// 所属学協会
	//
	public static class RM_AssociationMembership extends RM_AchievementSeeAlso {
		/**
		 * The association record has only a name, a period and identifiers besides the inherited
		 * nodes.
		 */
		public RM_MText academic_society_name = defineNode("academic_society_name", RM_MText::new);
		public RM_Date from_date = defineNode("from_date", RM_Date::new);
		public RM_Date to_date = defineNode("to_date", RM_Date::new);
		public RM_AchiIdentifiers identifiers = defineNode("identifiers", RM_AchiIdentifiers::new);
	}
	
	//
	// Works(作品等)
	//
	public static class RM_Work extends RM_AchievementSeeAlso {
		/**
		 * The work record names its creators through a structured name list, with a false-flagged
		 * text node beside it.
		 */
		public RM_MText work_title = defineNode("work_title", RM_MText::new);
		public RM_PersonNames creators = defineNode("creators", RM_PersonNames::new);
		public RM_MText creators_text = defineNode(false, "creators_text", RM_MText::new);
		public RM_Chooser work_type = defineNode("work_type", new RM_ChooserCreator(RM_OPT_work_type));
		public RM_Date from_date = defineNode("from_date", RM_Date::new);
		public RM_Date to_date = defineNode("to_date", RM_Date::new);
		public RM_DataSet dataset = defineNode(false, "dataset", RM_DataSet::new);
		public RM_MText location = defineNode("location", RM_MText::new);
		public RM_MText description = defineNode("description", RM_MText::new);
		public RM_Boolean is_international_collaboration = defineNode("is_international_collaboration", new RM_BooleanCreator(RM_OPT_is_international_collaboration));
		public RM_AchiIdentifiers identifiers = defineNode("identifiers", RM_AchiIdentifiers::new);
		
		/**
		 * A work with no valid title in either language fails, with a message of its own.
		 */
		@Override
		public boolean checkForRegister(StringBuilder err) {
			boolean st = true;
			if( !work_title.en.isValid() && !work_title.ja.isValid() ) {
				err.append("作品名が登録されていません．");
				st = false;
			}
			return st;
		}
	}
	
	//
	// 共同研究・競争的資金等の研究課題
	//
	public static class RM_ResearchProject extends RM_AchievementSeeAlso {
		/**
		 * The research project record has no checkForRegister override, so no title is required by
		 * this class.
		 */
		public RM_MText research_project_title = defineNode("research_project_title", RM_MText::new);
		/**
		 * Investigators as a structured name list, convertible through getMLTexts.
		 */
		public RM_PersonNames investigators = defineNode("investigators", RM_PersonNames::new);
		public RM_MText offer_organization = defineNode("offer_organization", RM_MText::new);
		public RM_MText system_name = defineNode("system_name", RM_MText::new);
		public RM_MText category = defineNode("category", RM_MText::new);
		public RM_MText institution_name = defineNode("institution_name", RM_MText::new);
		public RM_Date from_date = defineNode("from_date", RM_Date::new);
		public RM_Date to_date = defineNode("to_date", RM_Date::new);
		public RM_Chooser research_project_owner_role = defineNode("research_project_owner_role", new RM_ChooserCreator(RM_OPT_research_project_owner_role));
		public RM_GrantAmount overall_grant_amount = defineNode("overall_grant_amount", RM_GrantAmount::new);		// 配分額
		/**
		 * False-flagged text beside the structured overall_grant_amount object; the table has no
		 * column for it.
		 */
		public RM_MText overall_grant_amount_text = defineNode(false, "overall_grant_amount_text", RM_MText::new);
		public RM_MText description = defineNode("description", RM_MText::new);
		public RM_Chooser fund_type = defineNode("fund_type", new RM_ChooserCreator(RM_OPT_fund_type));
		public RM_Boolean is_international_collaboration = defineNode("is_international_collaboration", new RM_BooleanCreator(RM_OPT_is_international_collaboration));
		public RM_AchiIdentifiers identifiers = defineNode("identifiers", RM_AchiIdentifiers::new);
	}
	
	//
	// 産業財産権
	//
	public static class RM_IndustrialPropertyRight extends RM_AchievementSeeAlso {
		/**
		 * The record's first node is the right type, matching the first column of the table.
		 */
		public RM_Chooser industrial_property_right_type = defineNode("industrial_property_right_type", new RM_ChooserCreator(RM_OPT_industrial_property_right_type));
		public RM_MText industrial_property_right_title = defineNode("industrial_property_right_title", RM_MText::new);
		public RM_PersonNames inventors = defineNode("inventors", RM_PersonNames::new);
		public RM_MText inventors_text = defineNode(false, "inventors_text", RM_MText::new);
		public RM_Text application_number = defineNode("application_number", RM_Text::new);
		public RM_Date application_date = defineNode("application_date", RM_Date::new);
		/**
		 * An array of RM_Applicant entries, each with its own name and institution code, while the
		 * table has a single bilingual 出願人 pair.
		 */
		public JSONArray<RM_Applicant> applicants = defineArray("applicants", RM_Applicant::new);
		public RM_Text patent_announcement_number = defineNode("patent_announcement_number", RM_Text::new);
		public RM_Date patent_announcement_date = defineNode("patent_announcement_date", RM_Date::new);
		public RM_Text patent_publication_number = defineNode("patent_publication_number", RM_Text::new);
		public RM_Date patent_publication_date = defineNode("patent_publication_date", RM_Date::new);
		public RM_Text patent_number = defineNode("patent_number", RM_Text::new);
		public RM_Date registration_date = defineNode("registration_date", RM_Date::new);
		public RM_Date issue_date = defineNode("issue_date", RM_Date::new);
		public RM_MText right_holder = defineNode("right_holder", RM_MText::new);
		/**
		 * Applicant and acquiring countries use separate lists; only the applicant list has the
		 * PCT code.
		 */
		public RM_Chooser applicant_country = defineNode("applicant_country", new RM_ChooserCreator(RM_OPT_applicant_country));
		public RM_Chooser acquisition_country = defineNode("acquisition_country", new RM_ChooserCreator(RM_OPT_acquisition_country));
		public RM_MText description = defineNode("description", RM_MText::new);
		public RM_AchiIdentifiers identifiers = defineNode("identifiers", RM_AchiIdentifiers::new);
	}
	
	//
	// 社会貢献活動
	//
	public static class RM_SocialContribution extends RM_AchievementSeeAlso {
		/**
		 * The social contribution record holds its roles and audiences as chooser arrays.
		 */
		public RM_MText social_contribution_title = defineNode("social_contribution_title", RM_MText::new);
		public JSONArray<RM_Chooser> social_contribution_roles = defineArray("social_contribution_roles", new RM_ChooserCreator(RM_OPT_social_contribution_role));
		public RM_MText promoter = defineNode("promoter", RM_MText::new);
		public RM_MText event = defineNode("event", RM_MText::new);
		public RM_Date from_event_date = defineNode("from_event_date", RM_Date::new);
		public RM_Date to_event_date = defineNode("to_event_date", RM_Date::new);
		public RM_DataSet dataset = defineNode(false, "dataset", RM_DataSet::new);
		public RM_MText location = defineNode("location", RM_MText::new);
		public RM_Chooser social_contribution_type = defineNode("social_contribution_type", new RM_ChooserCreator(RM_OPT_social_contribution_type));
		/**
		 * Each element is a chooser over RM_OPT_audience, so one record can hold several codes
		 * such as students and teachers.
		 */
		public JSONArray<RM_Chooser> audience = defineArray("audience", new RM_ChooserCreator(RM_OPT_audience));
		public RM_MText description = defineNode("description", RM_MText::new);
		public RM_AchiIdentifiers identifiers = defineNode("identifiers", RM_AchiIdentifiers::new);
	}
	
	//
	// メディア報道
	//
	public static class RM_MediaCoverage extends RM_AchievementSeeAlso {
		/**
		 * The media coverage record adds a writer chooser and a single publication date.
		 */
		public RM_MText media_coverage_title = defineNode("media_coverage_title", RM_MText::new);
		/**
		 * Built on RM_OPT_writer_myself, whose empty code means unset.
		 */
		public RM_Chooser writer_myself = defineNode("writer_myself", new RM_ChooserCreator(RM_OPT_writer_myself));
		public RM_MText publisher = defineNode("publisher", RM_MText::new);
		public RM_MText event = defineNode("event", RM_MText::new);
		public RM_Date publication_date = defineNode("publication_date", RM_Date::new);
		public RM_MText location = defineNode("location", RM_MText::new);
		public RM_Chooser media_coverage_type = defineNode("media_coverage_type", new RM_ChooserCreator(RM_OPT_media_coverage_type));
		public RM_MText description = defineNode("description", RM_MText::new);
		public RM_AchiIdentifiers identifiers = defineNode("identifiers", RM_AchiIdentifiers::new);
	}
	
	//
	// 学術貢献活動
	//
	public static class RM_AcademicContribution extends RM_AchievementSeeAlso {
		/**
		 * Type is a single chooser, while roles form an array over
		 * RM_OPT_academic_contribution_role.
		 */
		public RM_MText academic_contribution_title = defineNode("academic_contribution_title", RM_MText::new);
		public RM_Chooser academic_contribution_type = defineNode("academic_contribution_type", new RM_ChooserCreator(RM_OPT_academic_contribution_type));
		public JSONArray<RM_Chooser> academic_contribution_roles = defineArray("academic_contribution_roles", new RM_ChooserCreator(RM_OPT_academic_contribution_role));
		public RM_MText promoter = defineNode("promoter", RM_MText::new);
		public RM_Date from_event_date = defineNode("from_event_date", RM_Date::new);
		public RM_Date to_event_date = defineNode("to_event_date", RM_Date::new);
		public RM_DataSet dataset = defineNode(false, "dataset", RM_DataSet::new);
		public RM_MText location = defineNode("location", RM_MText::new);
		public RM_MText description = defineNode("description", RM_MText::new);
		public RM_Boolean is_international_collaboration = defineNode("is_international_collaboration", new RM_BooleanCreator(RM_OPT_is_international_collaboration));
		public RM_AchiIdentifiers identifiers = defineNode("identifiers", RM_AchiIdentifiers::new);
	}
	
	//
	// その他
	//
	public static class RM_Other extends RM_Achievement {
		/**
		 * Extends RM_Achievement, not RM_AchievementSeeAlso, so it has no see_also, yet it still
		 * carries the false-flagged dataset node.
		 */
		public RM_MText other_title = defineNode("other_title", RM_MText::new);
		public RM_Date from_date = defineNode("from_date", RM_Date::new);
		public RM_Date to_date = defineNode("to_date", RM_Date::new);
		public RM_DataSet dataset = defineNode(false, "dataset", RM_DataSet::new);
		public RM_MText description = defineNode("description", RM_MText::new);
	}
}
