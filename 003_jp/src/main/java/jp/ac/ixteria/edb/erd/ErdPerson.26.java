package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import jp.ac.ixteria.db.common.JSONUtility.JSONPath;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbPatent;
import jp.ac.ixteria.edb.tuple.EdbPrize;
import jp.ixdevel.Ixdevel_definition;

/**
 * Builds ixdevel records for one person from the EDB catalogues and the teaching dictionary
 * below, one create method per ixdevel section.
 */
public class ErdPerson implements ImageObserver, ErdTable.DataProvider {
	EDB edb;

	//教授歴
	EdbCatalogue ca_lecture_all=new EdbCatalogue();
	//研究テーマ
	EdbCatalogue ca_study=new EdbCatalogue();
	//学歴
	EdbCatalogue ca_history_a=new EdbCatalogue();
	//職歴
	EdbCatalogue ca_history_w=new EdbCatalogue();
	//所属学会
	EdbCatalogue ca_asa=new EdbCatalogue();
	//委員歴
	EdbCatalogue ca_sa=new EdbCatalogue();
	//受賞歴
	EdbCatalogue ca_prize=new EdbCatalogue();

	//講義教本
	Map<String, UDict> dict_teaching_all=new TreeMap<String, UDict>();

	/**
	 * Article kind sets passed to getIxdevelArticles to choose which articles go to the books,
	 * presentations and works sections.
	 */
	private static HashSet<EdbEID> Ixdevel_biblio_s_kinds;
	private static HashSet<EdbEID> Ixdevel_conference_s_kinds;
	private static HashSet<EdbEID> Ixdevel_work_s_kinds;
	private static HashMap<String, String> Ixdevel_lut_lang;

	/**
	 * Returned by the title call in each section and passed to that record's later fields, so
	 * every field follows the language choice made for the title.
	 */
	enum Ixdevel_LANG_MODE {
		BOTH,JAPANESE,ENGLISH,NONE
	};


	/**** Presentations ****/
	/**
	 * 国際・国内会議種別
	 * ---
	 * eng. is_international_presentation
	 */
	/**
	 * 招待の有無
	 * ---
	 * eng. invited
	 */
	/**
	 * 講演者
	 * ---
	 * eng. NO LABEL
	 */
	/**
	 * eng. presenters
	 */
	/**
	 * 会議名
	 * ---
	 * eng. event
	 */
	/**
	 * 発表年月日
	 * ---
	 * eng. publication_date
	 */
	/**
	 * 記述言語
	 * ---
	 * eng. languages
	 */
	/**
	 * 主催者
	 * ---
	 * eng. promoter
	 */
	/**
	 * 開催地
	 * -----------
	 * eng. location
	 */
	/**
	 * see_also
	 */
	/**
	 * 概要
	 * ----------
	 * eng. description
	 */
	public void createIxdevel_Presentations(jp.ixdevel.Ixdevel.DataSet rmap){
		for(EdbEID eid:getIxdevelArticles(Ixdevel_conference_s_kinds)){
			EdbArticle article=edb.getArticle(eid);
			int lang=decideLanguage(article);
			//get item description
			jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_Presentations,eid.createLogisticsId(),article.getMTime()*1000L);
			//連携メモ：国際・国内会議種別
			{
				String kind="";

				// 10447 and 20015 both map to "false". Any other kind leaves the string empty, and
				// the check below then omits is_international_presentation entirely.
				switch(article.getKind().get()){
				case 10446:
					kind="true";	/*国際会議*/
					break;
				case 10447:
					kind="false";	/*国内会議*/
					break;
				case 20015:
					kind="false";	/*国内会議*/
					break;
				default:
					kind="";	/* */
				}
				if(TextUtility.textIsValid(kind)){
					record.put("国際・国内会議",new JSONPath("is_international_presentation"),kind);
				}
			}
			//Title
			Ixdevel_LANG_MODE langMode=putIxdevelRecord(record,"タイトル",new JSONPath("presentation_title"),Ixdevel_LANG_MODE.BOTH,lang,article,"@.title","@.subtitle");
			if(article.getInvitation().isValid()){
				record.put("招待の有無",new JSONPath("invited"),"true");
			}
			// This call passes no JSON path. The structured presenters list is written by the next
			// call from the same column.
			putIxdevelRecord(record,"講演者",null,langMode,lang,article,"@.author");
			putIxdevelRecordForNames(record, new JSONPath("presenters"), langMode, lang, article, "@.author");
			putIxdevelRecord(record,"会議名",new JSONPath("event"),langMode,lang,article,"@.magazine");
			putDateForIxdevel(record,"発表年月日",new JSONPath("publication_date"),article.getDate());
			// The language code looked up here may be absent from the table, in which case get
			// returns null.
			record.put("記述言語",new JSONPath("languages"),Ixdevel_lut_lang.get(getColumnValueForIxdevel(article,2,"@.language").toString()));
			putIxdevelRecord(record,"主催者",new JSONPath("promoter"),langMode,lang,article,"@.publisher");
			putIxdevelRecord(record,"開催地",new JSONPath("location"),langMode,lang,article,"@.city");
			ixdevelPutArticleSeeAlso(rmap, record, article);
			putIxdevelRecord(record,"概要",new JSONPath("description"),langMode,lang,article,"@.summary");
		}
	}
	/**** BooksEtc ****/
	/**
	 * eng. authors
	 */
	/**
	 * eng. publisher
	 */
	/**
	 * eng. languages
	 */
	/**
	 * eng. description
	 */
	public void createIxdevel_BooksEtc(jp.ixdevel.Ixdevel.DataSet rmap){
		//書籍等
		for(EdbEID eid:getIxdevelArticles(Ixdevel_biblio_s_kinds)){
			EdbArticle article=edb.getArticle(eid);
			int lang=decideLanguage(article);
			//get item description
			jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_BooksEtc,eid.createLogisticsId(),article.getMTime()*1000L);
			//Title
			Ixdevel_LANG_MODE langMode=putIxdevelRecord(record,"タイトル",new JSONPath("book_title"),Ixdevel_LANG_MODE.BOTH,lang,article,"@.title","@.subtitle");
			putIxdevelRecord(record,"著者(翻訳者)",null,langMode,lang,article,"@.author");
			putIxdevelRecordForNames(record, new JSONPath("authors"), langMode, lang, article, "@.author");
			putDateForIxdevel(record,"出版年月",new JSONPath("publication_date"),article.getDate());
			putIxdevelRecord(record,"出版者・発行元",new JSONPath("publisher"),langMode,lang,article,"@.publisher");
			record.put("記述言語",new JSONPath("languages"),Ixdevel_lut_lang.get(getColumnValueForIxdevel(article,2,"@.language").toString()));
			putIxdevelRecord(record,"概要",new JSONPath("description"),langMode,lang,article,"@.summary");
			ixdevelPutArticleSeeAlso(rmap, record, article);
		}
	}
	/**** Works ****/
	/**
	 * eng. creators
	 */
	/**
	 * 年月(From)
	 * eng. from_date
	 */
	/**
	 * 発表場所
	 * --------------
	 * eng. location
	 */
	/**
	 * see_also
	 */
	/**
	 * 発表内容
	 * ----------------
	 * eng. description
	 */
	public void createIxdevel_Works(jp.ixdevel.Ixdevel.DataSet rmap){
		//Works(Records)
		for(EdbEID eid:getIxdevelArticles(Ixdevel_work_s_kinds)){
			EdbArticle article=edb.getArticle(eid);
			int lang=decideLanguage(article);
			//get item description
			jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_Works,eid.createLogisticsId(),article.getMTime()*1000L);
			//Title
			Ixdevel_LANG_MODE langMode=putIxdevelRecord(record,"作品名",new JSONPath("work_title"),Ixdevel_LANG_MODE.BOTH,2,article,"@.title","@.subtitle");
			putIxdevelRecord(record,"発表者",null,langMode,lang,article,"@.author");
			putIxdevelRecordForNames(record, new JSONPath("creators"), langMode, lang, article, "@.author");
			putDateForIxdevel(record,"年月(From)",new JSONPath("from_date"),article.getDate());
			putIxdevelRecord(record,"発表場所",new JSONPath("location"),langMode,lang,article,"@.city");
			ixdevelPutArticleSeeAlso(rmap, record, article);
			putIxdevelRecord(record,"発表内容",new JSONPath("description"),langMode,lang,article,"@.summary");
		}
	}
	/**** Awards ****/
	/**
	 * eng. award_date
	 */
	/**
	 * 賞名
	 * --------
	 * eng. award_name
	 */
	/**
	 * eng. award_title
	 */
	/**
	 * 受賞者・グループ
	 * -----------------
	 * eng. winners
	 */
	/**
	 * see_also
	 */
	public void createIxdevel_Awards(jp.ixdevel.Ixdevel.DataSet rmap){
		//受賞
		for(EdbEID eid: ca_prize.eidList()){
			// Null is skipped, so a missing tuple produces no record.
			EdbPrize tuple=edb.getTuple(EdbPrize.class,eid);
			if(tuple==null) continue;

			// Every award field uses language value 2, whatever the tuple's contents.
			int lang=2;
			//get item description
			jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_Awards,eid.createLogisticsId(),tuple.getMTime()*1000L);
			//受賞年月
			putDateForIxdevel(record,"受賞年月",new JSONPath("award_date"),tuple.getDate());
			//Title
			Ixdevel_LANG_MODE langMode=putIxdevelRecord(record,"賞名",new JSONPath("award_name"),Ixdevel_LANG_MODE.BOTH,lang,tuple,"@.name");
			//授与機関
			putIxdevelRecord(record,"授与機関",new JSONPath("association"),langMode,lang,tuple,"@.awarder");
			//タイトル
			putIxdevelRecord(record,"タイトル",new JSONPath("award_title"),langMode,lang,tuple,"@.theme");
			//受賞者・グループ
			putIxdevelRecord(record,"受賞者・グループ",null,langMode,lang,tuple,"@.awardee");
			putIxdevelRecordForNames(record, new JSONPath("winners"), langMode, lang, tuple, "@.awardee");
			//see_also
			record.putURL(null,new JSONPath("see_also"),EDB.createWebBrowserURL(tuple).toString());
		}
	}
	/**** IndustrialPropertyRights ****/
	/**
	 * eng. industrial_property_right_title
	 */
	/**
	 * 発明者
	 * -------------
	 * eng. inventors
	 */
	/**
	 * 出願日
	 * ----------
	 * eng. application_date
	 */
	/**
	 * 出願番号
	 * --------------
	 * eng. application_number
	 */
	/**
	 * 公開日
	 * ------------
	 * eng. patent_announcement_date
	 */
	/**
	 * 公開番号
	 * ------------
	 * eng. patent_announcement_number
	 */
	/**
	 * 特許番号/登録番号
	 * -------------
	 * eng. patent_number
	 */
	/**
	 * 発行日
	 * -------------
	 * eng. issue_date
	 */
	/**
	 * 出願人(機関)
	 * --------------
	 * eng. applicants.applicant
	 */
	public void createIxdevel_IndustrialPropertyRights(jp.ixdevel.Ixdevel.DataSet rmap){
		//特許
		for(EdbEID eid:getIxdevelPatents()){
			EdbPatent tuple=edb.getTuple(EdbPatent.class,eid);
			if(tuple==null) continue;

			//get item description
			jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_IndustrialPropertyRights,eid.createLogisticsId(),tuple.getMTime()*1000L);

			//連携メモ：種類
			String kind="patent_right";
			// An unlisted kind keeps the "patent_right" default rather than omitting the field,
			// which differs from the presentation kind mapping.
			switch(tuple.getKind().get()){
			case 10463:kind="patent_right";break;
			case 10464:kind="utility_model_right";break;
			case 373934:kind="design_right";break;
			default:
			}
			record.put("産業財産権の種類",new JSONPath("industrial_property_right_type"),kind);

			//Title
			Ixdevel_LANG_MODE langMode=putIxdevelRecord(record,"産業財産権名",new JSONPath("industrial_property_right_title"),Ixdevel_LANG_MODE.BOTH,0,tuple,"@.name");

			//発明者
			putIxdevelRecord(record,"発明者/考案者/創作者",null,langMode,0,tuple,"@.inventor");
			putIxdevelRecordForNames(record, new JSONPath("inventors"), langMode, 0, tuple, "@.inventor");
			{
				//日付
				for(EdbDatum d:tuple.iterable("@.apply")){
					record.put("出願番号",new JSONPath("application_number"),d.getUsableEnglish());
					for(EdbDatum dd:d.iterable("@.date")){
						putDateForIxdevel(record,"出願日",new JSONPath("application_date"),dd.getDate());
						break;
					}
					break;
				}
				for(EdbDatum d:tuple.iterable("@.disclosure")){
					record.put("公開番号",new JSONPath("patent_announcement_number"),d.getUsableEnglish());
					for(EdbDatum dd:d.iterable("@.date")){
						putDateForIxdevel(record,"公開日",new JSONPath("patent_announcement_date"),dd.getDate());
						break;
					}
					break;
				}
				// The patent number is taken from column 0 of "@.number".
				record.put("特許番号/登録番号",new JSONPath("patent_number"),getColumnValueForIxdevel(tuple,0,"@.number"));
				putDateForIxdevel(record,"発行日",new JSONPath("issue_date"),tuple.getDate());
			}
			//出願人(機関)
			putIxdevelRecord(record,"出願人(機関)",new JSONPath("applicants","applicant"),langMode,0,tuple,"@.applicant");
			//概要
			putIxdevelRecord(record,"概要",new JSONPath("description"),langMode,0,tuple,"@.summary");
		}
	}
	/**** ResearchInterests ****/
	/**
	 * eng. keyword
	 */
	public void createIxdevel_ResearchInterests(jp.ixdevel.Ixdevel.DataSet rmap){
		//研究分野
		for(EdbEID eid: ca_study.eidList()){
			EdbTuple study=edb.getTuple(eid);
			if(study==null) continue;

			// One record is made per keyword, with no logistics id. Several records can therefore
			// come from one study tuple.
			for(EdbDatum d:study.iterable("@.keyword")){
				//get item description
				jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_ResearchInterests,null,study.getMTime()*1000L);
				//キーワード
				record.putML("キーワード",new JSONPath("keyword"),d.getMLName());
			}
		}
	}
	/**** AssociationMemberships ****/
	public void createIxdevel_AssociationMemberships(jp.ixdevel.Ixdevel.DataSet rmap){
		//所属学協会
		for(EdbEID eid: ca_asa.eidList()){
			EdbTuple asa=edb.getTuple(eid);
			if(asa==null) continue;

			//現在に該当しないものは登録しない
			if(!asa.atPresent()) continue;

			for(EdbDatum d:asa.iterable("@.academicsociety")){
				//get item description
				jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_AssociationMemberships,null,asa.getMTime()*1000L);
				//所属学協会名
				record.putML("所属学協会名",new JSONPath("academic_society_name"),d.getMLName());
			}
		}
	}
	/**** CommitteeMemberships ****/
	/**
	 * eng. committee_name
	 */
	/**
	 * eng. from_date
	 */
	/**
	 * To (年月)
	 * eng. to_date
	 */
	/**
	 * 団体区分  ★
	 * -------------
	 * eng. committee_type
	 */
	public void createIxdevel_CommitteeMemberships(jp.ixdevel.Ixdevel.DataSet rmap){
		//委員歴/社会学会
		for(EdbEID eid: ca_sa.eidList()){
			EdbTuple tuple=edb.getTuple(eid);
			if(tuple==null) continue;

			for(EdbDatum d:tuple.iterable("@.post")){
				//フィールドを日英問わず取得
				String ja=d.getUsableJapanese();
				String en=d.getUsableEnglish();
				//どちらかのみの場合は片方に寄せる
				if(!TextUtility.textIsValid(ja)) ja=en;
				if(!TextUtility.textIsValid(en)) en=ja;
				//両方とも空であれば次へ
				if(!TextUtility.textIsValid(ja)&&!TextUtility.textIsValid(en))continue;

				//get item description
				jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_CommitteeMemberships,null,tuple.getMTime()*1000L);
				//委員名
				record.putML("委員名",new JSONPath("committee_name"),new MLText(ja,en));

				{
					//日付
					for(EdbDatum dd:d.iterable("@.period")){
						EdbDate2 period=dd.getDate2();
						if(period==null) continue;
						EdbDate from=period.getDateFrom();
						EdbDate to=period.getDateTo();
						putDateForIxdevel(record,"年月(From)",new JSONPath("from_date"),from);
						// An open-ended period, where the end date is not usable, is written as
						// "9999" for to_date.
						if(to.isUsable()){
							putDateForIxdevel(record,"年月(To)",new JSONPath("to_date"),to);
						}else{
							record.put("年月(To)",new JSONPath("to_date"),"9999");
						}
						// Only the first non-null period is written.
						break;
					}
				}

				//団体名（委員）
				CharSequence org=getColumnValueForIxdevel(tuple,0,"@.organization");
				// The organization is written in BOTH mode with language 0, independent of the
				// committee name.
				putIxdevelRecord(record,"団体名",new JSONPath("association"),Ixdevel_LANG_MODE.BOTH,0,tuple,"@.organization");
				//団体区分
				if(TextUtility.textIsValid(org)){
					String name=org.toString();
					// A committee type is set only when the organization name ends in one of these
					// suffixes, and the type is then "autonomy". Other organizations get no
					// committee_type.
					if(name.endsWith("県")||name.endsWith("都")||name.endsWith("府")||name.endsWith("道")||name.endsWith("市")){
						record.put("団体区分",new JSONPath("committee_type"),"autonomy");
					}
				}
			}
		}
		//委員歴/社会学会
		for(EdbEID eid: ca_asa.eidList()){
			EdbTuple tuple=edb.getTuple(eid);
			if(tuple==null) continue;

			for(EdbDatum d:tuple.iterable("@.post")){
				//フィールドを日英問わず取得
				String ja=d.getUsableJapanese();
				String en=d.getUsableEnglish();
				//どちらかのみの場合は片方に寄せる
				if(!TextUtility.textIsValid(ja)) ja=en;
				if(!TextUtility.textIsValid(en)) en=ja;
				//両方とも空であれば次へ
				if(!TextUtility.textIsValid(ja)&&!TextUtility.textIsValid(en))continue;

				//get item description
				jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_CommitteeMemberships,null,tuple.getMTime()*1000L);
				//委員名
				record.putML("委員名",new JSONPath("committee_name"),new MLText(ja,en));

				{
					//日付
					for(EdbDatum dd:d.iterable("@.period")){
						EdbDate2 period=dd.getDate2();
						if(period==null) continue;
						EdbDate from=period.getDateFrom();
						EdbDate to=period.getDateTo();
						putDateForIxdevel(record,"年月(From)",new JSONPath("from_date"),from);
						// This loop has no break. put is called for every non-null period in
						// order, and not just for the first one.
						if(to.isUsable()){
							putDateForIxdevel(record,"年月(To)",new JSONPath("to_date"),to);
						}else{
							record.put("年月(To)",new JSONPath("to_date"),"9999");
						}
					}
				}
				//団体名（委員）
				putIxdevelRecord(record,"団体名",new JSONPath("association"),Ixdevel_LANG_MODE.BOTH,0,tuple,"@.academicsociety");
				//団体区分
				record.put("団体区分",new JSONPath("committee_type"),"society");
			}
		}
	}

	/**** Education ****/
	/**
	 * 学校名
	 * eng. affiliation
	 */
	public void createIxdevel_Education(jp.ixdevel.Ixdevel.DataSet rmap){
		//学歴
		for(EdbEID eid: ca_history_a.eidList()){
			EdbTuple tuple=edb.getTuple(eid);
			if(tuple==null) continue;

			//get item description
			jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_Education,eid.createLogisticsId(),tuple.getMTime()*1000L);
			//日付
			putDateForIxdevel(record,"年月(From)",new JSONPath("from_date"),tuple.getDate());
			//学校名
			putIxdevelRecord(record,"学校名",new JSONPath("affiliation"),Ixdevel_LANG_MODE.BOTH,0,tuple,"@.event");
		}
	}
	/**** ResearchExperience ****/
	/**
	 * 所属機関
	 * ------------
	 * eng. affiliation
	 */
	/**
	 * eng. affiliation
	 */
	public void createIxdevel_ResearchExperience(jp.ixdevel.Ixdevel.DataSet rmap){
		//経歴
		for(EdbEID eid: ca_history_w.eidList()){
			EdbTuple tuple=edb.getTuple(eid);
			if(tuple==null) continue;

			//get item description
			jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_ResearchExperience,eid.createLogisticsId(),tuple.getMTime()*1000L);
			//日付
			putDateForIxdevel(record,"年月(From)",new JSONPath("from_date"),tuple.getDate());
			//所属機関
			putIxdevelRecord(record,"所属",new JSONPath("affiliation"),Ixdevel_LANG_MODE.BOTH,0,tuple,"@.event");
		}
	}
	/**** TeachingExperience ****/
	/**
	 * eng. subject_name
	 */
	/**
	 * eng. institution_name
	 */
	/**
	 * eng. address_country
	 */
	public void createIxdevel_TeachingExperience(jp.ixdevel.Ixdevel.DataSet rmap){
		//教授歴
		{
			// Subject names are keyed by their Japanese text. A name in both the lecture catalogue
			// and the dictionary yields one record.
			HashSet<String> s_names=new HashSet<String>();
			HashMap<String,String> m_ja2en=new HashMap<String,String>();

			for(EdbEID eid: ca_lecture_all.eidList()){
				EdbTuple tuple=edb.getTuple(eid);
				if(tuple==null) continue;

				String ja=getColumnValueForIxdevel(tuple,0,"@.name").toString();
				String en=getColumnValueForIxdevel(tuple,1,"@.name").toString();
				// Entries with no usable Japanese name are dropped. A missing English name falls
				// back to the Japanese one.
				if(!TextUtility.textIsValid(ja)) continue;

				s_names.add(ja);
				if(!TextUtility.textIsValid(en)) en=ja;
				m_ja2en.put(ja,en);
			}

			// The dictionary is read after the catalogue, so for a shared Japanese name the
			// dictionary's English text replaces the catalogue's.
			for(UDict dict:dict_teaching_all.values()){
				String ja=dict.getText("NAME",null);
				String en=dict.getText("NAME_en",null);
				if(!TextUtility.textIsValid(ja)) continue;

				s_names.add(ja);
				if(!TextUtility.textIsValid(en)) en=ja;
				m_ja2en.put(ja,en);
			}

			for(String name:s_names){
				//get item description
				jp.ixdevel.Ixdevel.Record record=rmap.addRecord(Ixdevel_definition.rmap_TeachingExperience,null,0L);
				//科目
				record.putML("科目",new JSONPath("subject_name"),new MLText(name,m_ja2en.get(name)));
				//機関名
				record.putML("機関名",new JSONPath("institution_name"),new MLText("徳島大学","Tokushima University"));
				//国名
				record.put("国名",new JSONPath("address_country"),"JPN");
			}
		}
	}
}
