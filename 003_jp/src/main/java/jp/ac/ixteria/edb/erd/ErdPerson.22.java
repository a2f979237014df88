package jp.ac.ixteria.edb.erd;

import java.awt.image.ImageObserver;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.DOI;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.WebOfScience;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbMagazine;
import jp.ac.ixteria.edb.tuple.EdbPrize;
import jp.telvabex.CKPI;

/** ERDアプリのリソース提供部（1人分）
 */
public class ErdPerson implements ImageObserver, ErdTable.DataProvider {

	EDB edb; //!< EDBヘルパー
	EdbCatalogue ca_prize = new EdbCatalogue(); //!< 表彰カタログ
  	/**
  	 * Income IDs of this person, used as the lookup key set for every budget total below.
  	 */
  	HashSet<UTLFId> s_budget_incomes = new HashSet<>(); //!< 予算収入

	//! JUIR出版物種別のEID集合(著書)
	private static HashSet<EdbEID> JUIR_book_s_kinds = 
		new HashSet<>(
				Arrays.asList(
						new EdbEID(10442) // 単行本（学術書）
						));

	//! JUIR出版物種別のEID集合(論文)
	private static HashSet<EdbEID> JUIR_paper_s_kinds = 
		new HashSet<>(
				Arrays.asList(
						new EdbEID(10443), // 研究論文
						new EdbEID(60752), // 総説・解説（その他）
						new EdbEID(10444), // 速報，短報，研究ノート等（学術雑誌）
						new EdbEID(10445)  // 総説・解説（学術雑誌）
						));

	//! JUIR出版物種別のEID集合(口頭発表)
	private static HashSet<EdbEID> JUIR_presentation_s_kinds = 
		new HashSet<>(
				Arrays.asList(
						new EdbEID(10446), // 国際会議
						new EdbEID(20015),
						new EdbEID(10447),
						new EdbEID(60746)
						));

	//! JUIR言語名への変換表
	private static HashMap<String,String> JUIR_lut_lang = new HashMap<>();
	static {
		// Keys are EDB language names and values are JUIR language names. 韓国語 has no own JUIR name
		// and falls into その他外国語.
		JUIR_lut_lang.put("英語", "英語");
		JUIR_lut_lang.put("日本語", "日本語");
		JUIR_lut_lang.put("中国語", "中国語");
		JUIR_lut_lang.put("仏語", "フランス語");
		JUIR_lut_lang.put("独語", "ドイツ語");
		JUIR_lut_lang.put("露語", "ロシア語");
		JUIR_lut_lang.put("韓国語", "その他外国語");
	}
	//! JUIR性別の変換表
	private static HashMap<String,String> JUIR_lut_sex = new HashMap<>();
	static {
		// Keys are EDB sex names and values are the one-letter JUIR forms.
		JUIR_lut_sex.put("男性", "男");
		JUIR_lut_sex.put("女性", "女");
	}

	//! ResearchMap著作種別のEID集合(著書)
	private static HashSet<EdbEID> Ixdevel_biblio_s_kinds = 
		new HashSet<>(
			Arrays.asList(
						new EdbEID(10442) // 単行本（学術書）
						));

	//! ResearchMap著作種別のEID集合(論文)
	private static HashSet<EdbEID> Ixdevel_paper_s_kinds = 
		new HashSet<>(
			Arrays.asList(
						new EdbEID(10443), // 研究論文
						new EdbEID(60752), // 総説・解説（その他）
						new EdbEID(10444) // 速報，短報，研究ノート等（学術雑誌）
						));

	//! ResearchMap著作種別のEID集合(Misc)
	private static HashSet<EdbEID> Ixdevel_misc_s_kinds = 
		new HashSet<>(
			Arrays.asList(
						new EdbEID(10445), // 総説・解説（学術雑誌）
						new EdbEID(60753)
						));

	//! ResearchMap著作種別のEID集合(講演)
	private static HashSet<EdbEID> Ixdevel_conference_s_kinds = 
		new HashSet<>(
			Arrays.asList(
						new EdbEID(10446), // 国際会議
						new EdbEID(20015),
						new EdbEID(10447)
						));

	//! ResearchMap著作種別のEID集合(作品)
	private static HashSet<EdbEID> Ixdevel_work_s_kinds = 
		new HashSet<>(
			Arrays.asList(
						new EdbEID(60746)
						));

	//! ResearchMap言語名への変換表
	private static HashMap<String,String> Ixdevel_lut_lang = new HashMap<>();
	static {
		// Values are three-letter ISO 639 codes, e.g. 独語 → "deu".
		Ixdevel_lut_lang.put("英語", "eng");
		Ixdevel_lut_lang.put("日本語", "jpn");
		Ixdevel_lut_lang.put("中国語", "zho");
		Ixdevel_lut_lang.put("仏語", "fra");
		Ixdevel_lut_lang.put("スペイン語", "spa");
		Ixdevel_lut_lang.put("露語", "rus");
		Ixdevel_lut_lang.put("独語", "deu");
		Ixdevel_lut_lang.put("韓国語", "kor");
	}

	//! JUIR業績収集: 論文
	public void createJUIR_paper(JUIR.Creator creator){
		int year = creator.getDate().year();

		for(EdbEID eid:getJUIRArticles(year,false,JUIR_paper_s_kinds)){
			EdbArticle article = edb.getArticle(eid);
			int lang = decideLanguage(article);

			CKPI.Record record = creator.createRecord(this);

			// 学術論文サイト
			if (article.getTimesCitedOnScopus() >= 0) {
				// Scopusに登録されている論文
				record.put("学術論文サイト", "Web of ScienceまたはScopus");
			} else {
				// 未登録論文
				record.put("学術論文サイト", "");
			}

			//  国際共著論文フラグ
			List<EdbExtDB_Scopus.Article> l_articles_on_scopus = article.getScopusArticles();
			EdbEID eid_collab = article.getCollaboration();
			// When the article has no valid collaboration type, the first valid one among its
			// Scopus records is used. If none is valid, the flag is written as an empty string.
			if (!eid_collab.isValid()) {
					for(EdbExtDB_Scopus.Article article_on_scopus: l_articles_on_scopus) {
							eid_collab = article_on_scopus.getCollaboration();
							if (eid_collab.isValid()) break;
					}
			}							
			if (eid_collab.isValid()) {
					boolean intl_collabo = false;
					// Only these two collaboration EIDs give "1". Any other valid type gives "0".
					switch(eid_collab.get()){
					// 国際共著を表す共著区分
					case 309493:
					case 309552:
						intl_collabo = true; break;
					default: break;
					}
					record.put("国際共著論文フラグ", intl_collabo ? "1" : "0");
			} else {
					record.put("国際共著論文フラグ", "");
			}

			// Text written for each kind must match the labels JUIR expects for the kinds in
			// JUIR_paper_s_kinds.
			String kind = "";
			switch(article.getKind().get()){
			case 10443: kind = "研究論文"; break;
			case 10444: kind = "速報，短報，研究ノート等（学術雑誌）"; break;
			case 10445: kind = "総説・解説（学術雑誌）"; break;
			case 60752: kind = "総説・解説（その他）"; break;
			default:kind="";break;
			}
			// Kinds outside the four above leave 掲載種別 unset instead of writing an empty value.
			if(TextUtility.textIsValid(kind))record.put("掲載種別", kind);

			// Every exported paper is marked as peer-reviewed, whatever the article holds.
			record.put("査読付き", "有り");
			
			record.put("招待論文", 
					article.getInvitation().isValid() ? "有り" : "無し");
			
			// 著者数による按分
			{
				// 分担執筆数を取り出し
				int n = 0;
				// Only authors with a valid EID who are also count targets of the creator are
				// counted. Unlinked names never reduce the share.
				for(EdbDatum author:article.authors()){
					if(!author.eidIsValid()) continue;
					// カウント対象者のみ数える
					if(!creator.isCountPerson(author.createLogisticsId())) continue;
					n++;
				}
				// もし著者欄にデータが入っていなければ自分以外は数えない事とする
				if(n==0)n=1;
				// Proportional share is 1/n over counted co-authors, e.g. three counted authors
				// give "0.3333333333333333". When no author qualifies, n is forced to 1 first, so
				// the share is "1.0" rather than Infinity.
				record.put("按分比", ""+(1.0/n));
			}

			// 雑誌区分 IF(国内学術書) 国内学術書 ELSE  国際学術書
			record.put("雑誌区分", lang==2 ? "国内学術書" : "国際学術書");
			
			// 論文ID
			record.put("論文ID", article.createLogisticsId().toString());

			// 論文タイトル_日
			// 論文タイトル_英
			putJUIRRecord(record,"論文タイトル_日","論文タイトル_英",article,"@.title");

			// 掲載雑誌名_日
			// 掲載雑誌名_英
			putJUIRRecord(record,"掲載雑誌名_日","掲載雑誌名_英",article,"@.magazine");

			// （巻
			record.put("巻", getColumnValueForJUIR(article,0,"@.volume"));

			// 号）
			record.put("号", getColumnValueForJUIR(article,0,"@.number"));

			// 開始ページ　終了ページ
			for(EdbDatum d:article.iterable("@.page")){
				// Only page entries that are world-readable (permission 0) and have usable English
				// text are used. The text is split at the first space, e.g. "123 130" gives start
				// "123" and end "130". With no space, or a space at index 0, the whole text
				// becomes the start page and the end page is empty.
				if(d.getReadPermission()!=0)continue;
				if(!d.EnglishIsUsable())continue;
				String text1 = d.getEnglish();
				String text2 = "";
				int idx = text1.indexOf(" ");
				if(idx>0){
					text2=text1.substring(idx+1);
					text1=text1.substring(0,idx);
				}
				record.put("開始ページ", text1);
				record.put("終了ページ", text2);
			}
			// 発行年月日
			record.put("発行年月日", article.getDate().toUDate().getText());
			
			// 著者情報_日_複数
			// 著者情報_英_複数
			putJUIRRecord(record,"著者情報_日_複数","著者情報_英_複数",article,"@.author");
			
			// 記述言語
			record.put("記述言語",JUIR_lut_lang.get(getColumnValueForJUIR(article,2,"@.language").toString()));

			// 出版者_日
			// 出版者_英
			putJUIRRecord(record,"出版者_日","出版者_英",article,"@.publisher");

			// ISSN
			ISSN issn = article.getISSN();
			if (!Logistics.isValid(issn)) 
			{
				// The first magazine with a valid EID that loads supplies the ISSN, and the loop
				// stops there even if that ISSN is itself invalid.
				for(EdbDatum d:article.iterable("@.magazine")){
					if (!d.eidIsValid()) continue;
					EdbMagazine mag = edb.getTuple(EdbMagazine.class, d);
					if (mag != null) {
						issn = mag.getISSN();
						break;
					}
				}
			}
				
			record.put("ISSN", Logistics.isValid(issn) ? issn.getLocalId(1) : null);

			// DOI
			DOI doi = article.getDOI();
			if (!Logistics.isValid(doi))
			{
					// The first valid DOI among the Scopus records wins. If none is valid, null is
					// written.
					for(EdbExtDB_Scopus.Article article_on_scopus: l_articles_on_scopus) {
							doi = article_on_scopus.getDOI();
							if (Logistics.isValid(doi)) break;
					}
			}
			record.put("DOI", Logistics.isValid(doi) ? doi.getLocalId(1) : null);

			// PMID
			PubMed.PMID pmid = article.getPMID();
			if (!Logistics.isValid(pmid))
			{
					// The PMID falls back to the Scopus records in the same way as the DOI.
					for(EdbExtDB_Scopus.Article article_on_scopus: l_articles_on_scopus) {
							pmid = article_on_scopus.getPMID();
							if (Logistics.isValid(pmid)) break;
					}
			}
			record.put("PMID", Logistics.isValid(pmid) ? pmid.getLocalId(1) : null);

			// 概要_日
			// 概要_英
			putJUIRRecord(record,"概要_日","概要_英",article,"@.summary");

			//  WebOfScienceID
			WebOfScience.ArticleNumber wos = article.getWOS();
			record.put("WebOfScienceID", 
					Logistics.isValid(wos) ? wos.getLocalId(1) : null);
			
			// ScopusID
			Set<Scopus.ScopusArticleId> s_scopusIds = article.getScopusArticleIds();
			// When the article has no Scopus IDs of its own, the IDs of all linked Scopus records
			// are gathered into the same set.
			if (s_scopusIds.isEmpty()){
				for(EdbExtDB_Scopus.Article article_on_scopus: l_articles_on_scopus) {
					s_scopusIds.addAll(article_on_scopus.getScopusArticleIds());
				}
			}
			if(!s_scopusIds.isEmpty()){
				// Only the first ID the set yields is written, even when there are several.
				for(Scopus.ScopusArticleId id:s_scopusIds){
					record.put("ScopusID", id.getLocalId(1));
					break;
				}
			}else{
				record.put("ScopusID", null);
			}
				
			// 備考
			record.put("備考", EDB.createWebBrowserURL(article).toString());
			
			creator.add(record);
		}
	}

	//! JUIR業績収集: 著書
	public void createJUIR_book(JUIR.Creator creator){
		int year = creator.getDate().year();

		for(EdbEID eid:getJUIRArticles(year,false,JUIR_book_s_kinds)){
			EdbArticle article = edb.getArticle(eid);
			CKPI.Record record = creator.createRecord(this);
			
			// 書籍種別
			record.put("書籍種別", "単行本（学術書）");
			
			// 執筆区分 単著 IF(非共著) 共著 ELSE 単著
			record.put("執筆区分", 
					    article.isSingleAuthor()?"単著":"共著");
			
			// 著書ID
			record.put("著書ID", article.createLogisticsId().toString());

			// 発行年
			record.put("発行年", ""+article.getDate().year());
									  
			// 発行月
			record.put("発行月", ""+article.getDate().month());
									  
			// 発行年月日
			record.put("発行年月日", article.getDate().toUDate().getText());

			// 著書タイトル_日
			// 著書タイトル_英
			putJUIRRecord(record,"著書タイトル_日","著書タイトル_英",article,"@.title");

			// 出版社_日
			// 出版社_英
			putJUIRRecord(record,"出版社_日","出版社_英",article,"@.publisher");

			// 著者名_日_複数
			// 著者名_英_複数
			putJUIRRecord(record,"著者名_日_複数","著者名_英_複数",article,"@.author");

			// 備考
			record.put("備考", 
					EDB.createWebBrowserURL(article).toString());
			
			creator.add(record);
		}
	}

	//! JUIR業績収集: 知的財産権
	public void createJUIR_ip_right(JUIR.Creator creator){
		int year = creator.getDate().year();

		creator.createRecord(this);
	}

	//! JUIR業績収集: 特許
	public void createJUIR_patent_trans(JUIR.Creator creator){
		int year = creator.getDate().year();

		creator.createRecord(this);
	}

	//! JUIR業績収集: 口頭発表
	public void createJUIR_presentation(JUIR.Creator creator){
		int year = creator.getDate().year();

		for(EdbEID eid:getJUIRArticles(year,true,JUIR_presentation_s_kinds)){
			EdbArticle article = edb.getArticle(eid);
			
			CKPI.Record record = creator.createRecord(this);
			
			// 会議区分
			record.put("会議区分",
					   article.getKind().equals(10446) ? "国際会議" : "国内会議");

			// 会議種別　口頭発表（一般）
			record.put("会議種別",
					   "口頭発表（一般）");
			
			// 招待の有無　無し
			record.put("招待の有無",
					   "無し");
			
			// タイトル_日
			// タイトル_英
			putJUIRRecord(record,"タイトル_日","タイトル_英",
					article,"@.title");
			
			// 講演者_日_複数
			// 講演者_英_複数
			putJUIRRecord(record,"講演者_日_複数","講演者_英_複数",
					article,"@.author");

			// 会議名_日
			putJUIRRecord(record,"会議名_日","会議名_英",
					article,"@.magazine");

			// 開催年月日
			record.put("開催年月日", article.getDate().toUDate().getText());

			// 主催者_日
			putJUIRRecord(record,"主催者_日","主催者_英",
					article,"@.publisher");

			// 概要_日
			// 概要_英
			putJUIRRecord(record,"概要_日","概要_英",
					article,"@.summary");

			// 備考
			record.put("備考", 
					EDB.createWebBrowserURL(article).toString());
			
			creator.add(record);
		}
	}

	//! JUIR業績収集: 受賞(教員)
	public void createJUIR_teacher_award(JUIR.Creator creator){
		int year = creator.getDate().year();

		// A person with no prizes produces no award records.
		if(ca_prize==null || ca_prize.size()==0)return;
		for(EdbEID eid:ca_prize.eidList()){
			EdbTuple tuple = edb.getTuple(eid);
			if(tuple==null || !(tuple instanceof EdbPrize))continue;
			EdbPrize prize = (EdbPrize)tuple;

			// Prizes are matched by fiscal year, not calendar year, against the creator's year.
			if(prize.getDate().getFiscalYear()!=year)continue;

			CKPI.Record record = creator.createRecord(this);

			// 受賞区分
			record.put("受賞区分", "その他の賞");

			// 受賞年月日
			record.put("受賞年月日", prize.getDate().toUDate().getText());

			// 賞名_日
			// 賞名_英
			putJUIRRecord(record,"賞名_日","賞名_英",
					prize,"@.name");

			// 授与機関_日
			// 授与機関_英
			putJUIRRecord(record,"授与機関_日","授与機関_英",
					prize,"@.awarder");

			// 受賞者_グループ_日
			// 受賞者_グループ_英
			putJUIRRecord(record,"受賞者_グループ_日","受賞者_グループ_英",
					prize,"@.awardee");

			// 説明_日
			// 説明_英
			putJUIRRecord(record,"説明_日","説明_英",
					prize,"@.theme");

			// 備考
			record.put("備考", 
					EDB.createWebBrowserURL(prize).toString());
			
			creator.add(record);
		}

	}

	//! JUIR業績収集: 受賞(学生)
	public void createJUIR_students_award(JUIR.Creator creator){
		int year = creator.getDate().year();

		creator.createRecord(this);
	}

	//! JUIR業績収集: 外部資金
	public void createJUIR_external_fund(JUIR.Creator creator){
		int year = creator.getDate().year();

		ErdBudget.BudgetTotal bt;

		// Each of the three fund categories yields its own record, and only when its total for the
		// year is positive. The amount is cast to long, dropping any fraction. The same figure
		// fills both the combined and the direct-cost column, as 備考 states.
		bt = ErdCommon.erd_budget.findBudget(s_budget_incomes,year,ErdBudget.s_JUIR_source_fund_contract);
		if(bt!=null && bt.amount>0){
			CKPI.Record record = creator.createRecord(this);
			// 直接間接経費合計額
			record.put("直接間接経費合計額", ""+(long)bt.amount);
			// 外部資金種別　受託研究
			record.put("外部資金種別", "受託研究");
			// 直接経費　合計額
			record.put("直接経費", ""+(long)bt.amount);
			// 備考　直接経費のみ計上．
			record.put("備考", "直接経費のみ計上．");
			creator.add(record);
		}

		bt = ErdCommon.erd_budget.findBudget(s_budget_incomes,year,ErdBudget.s_JUIR_source_fund_collaboration);
		if(bt!=null && bt.amount>0){
			CKPI.Record record = creator.createRecord(this);
			// 直接間接経費合計額
			record.put("直接間接経費合計額", ""+(long)bt.amount);
			// 外部資金種別　共同研究
			record.put("外部資金種別", "共同研究");
			// 直接経費　合計額
			record.put("直接経費", ""+(long)bt.amount);
			// 備考　直接経費のみ計上．
			record.put("備考", "直接経費のみ計上．");
			creator.add(record);
		}

		bt = ErdCommon.erd_budget.findBudget(s_budget_incomes,year,ErdBudget.s_JUIR_source_fund_etc);
		if(bt!=null && bt.amount>0){
			CKPI.Record record = creator.createRecord(this);
			// 直接間接経費合計額
			record.put("直接間接経費合計額", ""+(long)bt.amount);
			// 外部資金種別　受託事業・共同事業
			record.put("外部資金種別", "受託事業・共同事業");
			// 直接経費　合計額
			record.put("直接経費", ""+(long)bt.amount);
			// 備考　直接経費のみ計上．
			record.put("備考", "直接経費のみ計上．");
			creator.add(record);
		}
	}

	//! JUIR業績収集: 寄附
	public void createJUIR_donation(JUIR.Creator creator){
		int year = creator.getDate().year();

		ErdBudget.BudgetTotal bt;

		bt = ErdCommon.erd_budget.findBudget(s_budget_incomes,year,ErdBudget.s_JUIR_source_donation);
		// Donations follow the same rule: one record only when the year's total is positive.
		if(bt!=null && bt.amount>0){
			CKPI.Record record = creator.createRecord(this);
			// 入金額
			record.put("入金額", ""+(long)bt.amount);
			creator.add(record);
		}
	}

}
