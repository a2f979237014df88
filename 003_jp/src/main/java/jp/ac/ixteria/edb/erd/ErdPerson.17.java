package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ERAD;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.ait.UID;
import jp.ac.ixteria.db.logistics.pa.PersonnelBook;
import jp.ac.ixteria.db.media.EdbDocUSS;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ixdevel.RMapAPI;
import jp.ixdevel.Ixdevel_definition;

public class ErdPerson implements ImageObserver,ErdTable.DataProvider {
	//
	EDB edb;
	//
	EdbPerson person;
	private String name_en;
	private EdbDate birthdate;
	//
	Set<EdbEID> s_person;
	EdbCatalogue ca_teaching = new EdbCatalogue();
	EdbCatalogue ca_study = new EdbCatalogue();
	//
	static ERAD.RIDHandler idhdr_ERAD_RID = ERAD.eradHandler;
	Set<UTLFId> s_erad_rid = new TreeSet<UTLFId>();
	//
	private List<UDict> dict_pa = new ArrayList<UDict>();
	Map<String,UDict> dict_teaching = new TreeMap<String,UDict>();
	//
	EdbDoc.Content createForPersonList(ErdCommon.PersonListType listType,boolean includeBirthdate) {
		EdbDoc.Container container = new EdbDoc.Container();
		//
		UDict dict = null;
		EdbPrint uss = EdbPrint.getInstance(edb,"STANDARD",EdbDoc.getInstance(edb,new EdbDocUSS()));
		if(true) {
			// Picks the record with the greatest 職員番号 by string comparison, so "9" beats "10". The
			// first record seeds the choice. With no records, dict stays null and every personnel
			// cell below is "".
			for(UDict d : dict_pa) {
				if(dict == null) { dict = d; continue; }
				String currentNumber = dict.getText(new UPath("職員番号"),"");
				String candidateNumber = d.getText(new UPath("職員番号"),"");
				if(currentNumber != null && candidateNumber != null && currentNumber.compareTo(candidateNumber) < 0) { dict = d; continue; }
			}
		}
		//
		switch(listType) {
		case Basic:
			// UID
			{
				StringBuilder content = new StringBuilder();
				// The TreeSet sorts the ids and the break keeps only the smallest one. The
				// Logistics_ID column below lists them all, unsorted.
				for(Logistics.Id id : new TreeSet<Logistics.Id>(ErdCommon.eqIdRetriever.retrieveEqIds(person.createLogisticsId(),UID.idHandler))) {
					if(content.length() > 0) content.append("\n");
					content.append(id.getLocalId(1));
					break;
				}
				container.add(EdbDoc.createCell(content));
			}
			// 職員番号
			container.add(EdbDoc.createCell(dict != null ? dict.getText(new UPath("職員番号"),"") : ""));
			break;
		case Extension:
			// ERdID
			if(ErdCommon.erd_TELVABEX) {
				// In joint mode the cell lists every EID in s_person, sorted and comma-separated.
				// Otherwise it holds only this person's EID.
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(new TreeSet<EdbEID>(s_person),",")));
			} else {
				container.add(EdbDoc.createCell(""+person.eid().get()));
			}
			// 職員番号
			container.add(EdbDoc.createCell(dict != null ? dict.getText(new UPath("職員番号"),"") : ""));
			// ERAD_RID
			{
				StringBuilder erad = new StringBuilder();
				for(UTLFId id : s_erad_rid) {
					if(erad.length() > 0) erad.append("\n");
					erad.append(idhdr_ERAD_RID.getResearcherNumber(id));
				}
				container.add(EdbDoc.createCell(erad));
			}
			break;
		case AcademicProfile:
			// ERdID
			if(ErdCommon.erd_TELVABEX) {
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(new TreeSet<EdbEID>(s_person),",")));
			} else {
				container.add(EdbDoc.createCell(""+person.eid().get()));
			}
			// ERAD研究者番号
			container.add(EdbDoc.createCell(ErdCommon.set2cseq(getResearchNumbers(),",")));
			// researchmapユーザID
			container.add(EdbDoc.createCell(ErdCommon.set2cseq(getIxdevelUserIds(),",")));
			// 職種
			container.add(EdbDoc.createCell(dict != null ? dict.getText(new UPath("職種"),"") : ""));
			break;
		}
		// 職名
		container.add(EdbDoc.createCell(dict != null ? dict.getText(new UPath("職名"),"") : ""));
		// 氏名
		container.add(EdbDoc.createCell(dict != null ? dict.getText(PersonnelBook.Path_Name,"") : ""));
		// 氏名（フリガナ）
		container.add(EdbDoc.createCell(dict != null ? TextUtility.textHiraganaToKatakana(dict.getText(PersonnelBook.Path_NamePr,"")) : ""));
		// Basic and AcademicProfile add no columns here. Only Extension inserts the name-detail
		// and birthdate columns.
		switch(listType) {
		case Extension:
			// 氏名（英字表記）
			container.add(EdbDoc.createCell(name_en));
			{
				StringBuilder content;
				// For surname and then given name, this adds three cells: Japanese, English and
				// reading. Each joins only the data that is current, one per line.
				for(String cxn : new String[]{"@.surname","@.givenname"}) {
					// 姓・名（期間）
					content = null;
					content = new StringBuilder();
					for(EdbDatum datum : person.iterable(cxn)) {
						if(!datum.atPresent()) continue;
						if(content.length() > 0) content.append("\n");
						content.append(datum.getUsableJapanese());
					}
					container.add(EdbDoc.createCell(content));
					// 姓・名（英字表記）（期間）
					content = null;
					content = new StringBuilder();
					for(EdbDatum datum : person.iterable(cxn)) {
						if(!datum.atPresent()) continue;
						if(content.length() > 0) content.append("\n");
						content.append(datum.getUsableEnglish());
					}
					container.add(EdbDoc.createCell(content));
					// 姓・名（読み）（期間）
					content = null;
					content = new StringBuilder();
					for(EdbDatum datum : person.iterable(cxn)) {
						if(!datum.atPresent()) continue;
						if(content.length() > 0) content.append("\n");
						content.append(datum.getUsablePronounce());
					}
					container.add(EdbDoc.createCell(content));
				}
			}
			// 生年月日
			if(includeBirthdate) {
				// The column exists only when includeBirthdate is set. An unusable date still adds
				// a blank cell so later columns stay aligned.
				if(birthdate != null && birthdate.isUsable()) container.add(EdbDoc.createCell(birthdate.toUDate().getText()));
				else container.add(EdbDoc.createCell());
			}
			break;
		}
		// 旧氏名
		container.add(EdbDoc.createCell(dict != null ? dict.getText(PersonnelBook.Path_OldName,"") : ""));
		// 所属
		container.add(EdbDoc.createCell(dict != null ? dict.getText(new UPath("所属"),"") : ""));
		switch(listType) {
		case Extension:
			// 系
			container.add(EdbDoc.createCell(dict != null ? dict.getText(new UPath("系","NAME"),"") : ""));
			break;
		}
		// 系・講座
		container.add(EdbDoc.createCell(dict != null ? dict.getText(new UPath("系・講座"),"") : ""));
		switch(listType) {
		case Extension:
			// 電子メールアドレス
			if(true) {
				StringBuilder content = new StringBuilder();
				for(EdbDatum datum : person.iterable("@.email")) {
					if(!datum.atPresent()) continue;
					if(content.length() > 0) content.append("\n");
					content.append(datum.getUsableEnglish());
				}
				container.add(EdbDoc.createCell(content));
			}
			// Logistics_ID
			{
				StringBuilder content = new StringBuilder();
				for(Logistics.Id id : ErdCommon.eqIdRetriever.retrieveEqIds(person.createLogisticsId(),UID.idHandler)) {
					if(content.length() > 0) content.append("\n");
					content.append(id.getLocalId(1));
				}
				container.add(EdbDoc.createCell(content));
			}
			break;
		case AcademicProfile:
			// 論文(原著論文)
			{
				int article_num = getNumberOfArticles();
				// Zero articles gives a blank cell rather than "0".
				if(article_num > 0) container.add(EdbDoc.createCell(new EdbDoc.IntegerText(article_num)));
				else container.add(EdbDoc.BlankCell);
			}
			// 所属教育プログラム
			if(true) {
				StringBuilder sb = new StringBuilder();
				for(CoreFaculties.ParticipantCurriculum pc : getParticipantCurriculums()) {
					if(TextUtility.textIsValid(sb)) sb.append("\n");
					sb.append(pc.getMLName().get());
				}
				container.add(EdbDoc.createCell(sb));
			}
			// 教育業績
			if((ca_teaching != null && ca_teaching.size() > 0) || dict_teaching.size() > 0) container.add(EdbDoc.createCell("◯"));
			else container.add(EdbDoc.BlankCell);
			// 学位（最新のものとその他）
			if(true) {
				LinkedHashSet<CharSequence> s_degree = new LinkedHashSet<CharSequence>();
				LinkedHashSet<CharSequence> s_name = new LinkedHashSet<CharSequence>();
				LinkedHashSet<CharSequence> s_conferrer = new LinkedHashSet<CharSequence>();
				LinkedHashSet<CharSequence> s_date = new LinkedHashSet<CharSequence>();
				LinkedHashSet<CharSequence> s_source = new LinkedHashSet<CharSequence>();
				//
				LinkedHashSet<CharSequence> s_degree_etc = new LinkedHashSet<CharSequence>();
				LinkedHashSet<CharSequence> s_name_etc = new LinkedHashSet<CharSequence>();
				LinkedHashSet<CharSequence> s_conferrer_etc = new LinkedHashSet<CharSequence>();
				LinkedHashSet<CharSequence> s_date_etc = new LinkedHashSet<CharSequence>();
				LinkedHashSet<CharSequence> s_source_etc = new LinkedHashSet<CharSequence>();
				//
				boolean primary = true;
				// DegreeInfo's natural order decides which degree is primary. Only the first fills
				// the main five columns, and all later ones go to the _etc columns. The first
				// entry counts as primary even when none of its fields are valid. LinkedHashSet
				// drops repeated text and keeps first-seen order.
				for(DegreeInfo di : new TreeSet<DegreeInfo>(retrieveDegreeInfo())) {
					MLText mlt;
					mlt = di.degree;
					if(mlt != null && mlt.isValid()) {
						String str = mlt.get(MLText.JA);
						if(TextUtility.textIsValid(str)) (primary ? s_degree : s_degree_etc).add(str);
					}
					mlt = di.name;
					if(mlt != null && mlt.isValid()) {
						String str = mlt.get(MLText.JA);
						if(TextUtility.textIsValid(str)) (primary ? s_name : s_name_etc).add(str);
					}
					mlt = di.conferrer;
					if(mlt != null && mlt.isValid()) {
						String str = mlt.get(MLText.JA);
						if(TextUtility.textIsValid(str)) (primary ? s_conferrer : s_conferrer_etc).add(str);
					}
					if(di.date != null && di.date.isUsable()) (primary ? s_date : s_date_etc).add(di.date.toUDate().getYMDText());
					{
						String str = ErdCommon.dataSourceToMLName(di.source).get(MLText.JA);
						if(TextUtility.textIsValid(str)) (primary ? s_source : s_source_etc).add(str);
					}
					primary = false;
				}
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_degree,"\n")));
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_name,"\n")));
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_conferrer,"\n")));
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_date,"\n")));
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_source,"\n")));
				//
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_degree_etc,"\n")));
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_name_etc,"\n")));
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_conferrer_etc,"\n")));
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_date_etc,"\n")));
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(s_source_etc,"\n")));
			}
			// 研究分野（ixdevel）
			Set<String> rmap_fields = new LinkedHashSet<String>();
			if(true) {
				for(String user_id : getIxdevelUserIds()) {
					jp.ixdevel.Ixdevel.DataSet rmap = new jp.ixdevel.Ixdevel.DataSet(user_id);
					rmap.retrieveFromIxdevel(false);
					// Users with no researcher data are skipped.
					if(rmap.researcher == null) continue;
					for(Ixdevel_definition.RM_ResearchArea area : rmap.researcher.retrieveItems(Ixdevel_definition.rmap_ResearchAreas,RMapAPI.RMapScope.Complete,false)) {
						StringBuilder sb = new StringBuilder();
						//
						MLText mlt;
						mlt = area.discipline.getMLText();
						if(mlt != null && mlt.isValid()) {
							String str = mlt2JaEn(mlt);
							sb.append(str);
						}
						//
						mlt = area.research_field.getMLText();
						if(mlt != null && mlt.isValid()) {
							String str = mlt2JaEn(mlt);
							// Gives "discipline [field]". Without a discipline, the result is
							// "[field]" with no leading space.
							if(TextUtility.textIsValid(str)) sb.append(TextUtility.textIsValid(sb) ? " " : "").append("["+str+"]");
						}
						// add to Set
						if(TextUtility.textIsValid(sb)) rmap_fields.add(sb.toString());
					}
				}
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(getResearcherFields(),"\n")));
			}
			// 研究業績
			container.add(EdbDoc.createCell(erd_catalogue_create_brief(uss,catalogueToTuples(ca_study),new CreateContent_Study1_noBold(),EdbDoc.Text.NewLine,true)));
			// 科研費（研究者）
			{
				List<MLText> list = getGrantAwardFields();
				// Review sections are used only when no award fields exist.
				if(list.isEmpty()) list = getGrantAwardReviewSections();
				// HashSet removes duplicates, but the cell order then follows hash order, not list
				// order.
				Set<String> set = new HashSet<>();
				for(MLText mlt : list) {
					String str = mlt2JaEn(mlt);
					if(!TextUtility.textIsValid(str)) continue;
					if(set.contains(str)) continue;
					set.add(str);
				}
				container.add(EdbDoc.createCell(ErdCommon.set2cseq(set,"\n")));
			}
			// ixdevel
			container.add(EdbDoc.createCell(ErdCommon.set2cseq(rmap_fields,"\n")));
			// ERdLocationURL
			if(true) {
				String url = edb.getERDLocation(person);
				// Only a present person gets the link. Otherwise the cell is blank.
				container.add(isPresent() ? EdbDoc.createCell(new EdbDoc.Text(url).linkTo(url)) : EdbDoc.BlankCell);
			}
			break;
		}
		return container;
	}
	//
	private static String mlt2JaEn(MLText mlt) {
		if(mlt == null || !mlt.isValid()) return "";
		String ja = TextUtility.textToOneLine(mlt.get(MLText.JA));
		String en = TextUtility.textToOneLine(mlt.get(MLText.EN));
		if(!TextUtility.textIsValid(ja)) ja = en;
		if(en != null && TextUtility.textIsValid(en) && !en.equals(ja)) ja += " ("+en+")";
		return ja;
	}
	//
	// language codes: 1 = English, 2 = Japanese, 0 = undecided
	int decideLanguage(EdbArticle tuple) {
		int lang = 0;
		lang = decideLanguageByDatumEID(tuple,"@.language");
		if(lang != 0) return lang;
		lang = decideLanguageByDatumText(tuple,"@.title");
		if(lang != 0) return lang;
		return 2;
	}
	//
	int decideLanguageByDatumEID(EdbArticle tuple,String xn) {
		int lang = 0;
		for(EdbDatum d : tuple.iterable(xn)) {
			if(!d.eidIsValid()) continue;
			// The first datum with a valid EID decides. Any language not taken as Japanese counts
			// as English.
			if(tuple.getEDB().languageAsJapanese(d)) { lang = 2; break; }
			else { lang = 1; break; }
		}
		return lang;
	}
	//
	int decideLanguageByDatumText(EdbArticle tuple,String xn) {
		int lang = 0;
		for(EdbDatum d : tuple.iterable(xn)) {
			if(d.isEmpty()) continue;
			// Japanese wins when a datum has both Japanese and English usable.
			if(d.JapaneseIsUsable()) { lang = 2; break; }
			if(d.EnglishIsUsable()) { lang = 1; break; }
		}
		return lang;
	}
}
