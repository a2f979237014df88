package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import jp.ac.ixteria.db.common.JSONUtility;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.DOI;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbMagazine;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ixdevel.Ixdevel_definition;

/**
 * Converts Ixdevel items of this person into article and prize tuples, and writes this
 * person's articles into Ixdevel published-paper and MISC records.
 */
public class ErdPerson implements ImageObserver, ErdTable.DataProvider
{
	EDB edb;
	EdbPerson person;

	// article kinds: published papers
	private static HashSet<EdbEID> Ixdevel_paper_s_kinds;
	// article kinds: miscellaneous
	private static HashSet<EdbEID> Ixdevel_misc_s_kinds;
	// language name -> Ixdevel language code
	private static HashMap<String, String> Ixdevel_lut_lang;


	/**
	 * Returned by putIxdevelRecord for the title and passed on to later fields of the same
	 * record.
	 */
	enum Ixdevel_LANG_MODE{ BOTH, JAPANESE, ENGLISH, NONE};

	private void rmapIdentifiersToArticle(EdbTuple tuple, Ixdevel_definition.RM_AchiIdentifiers identifiers)
	{
		// ISSNs are attached under the magazine datum. If the tuple has no magazine datum, no ISSN
		// is stored at all.
		EdbDatum mag_datum = EdbTC.getFirstDatum(tuple.seek("@.magazine"));
		if(mag_datum != null){
			// issn (e-ISSN first, then ISSN)
			boolean set = false;
			for(RMJson.RM_ID id : identifiers.e_issn){
				if(id.isValid()){
					addDatum(tuple, mag_datum, "@.issn", EdbEID.NULL, id.get(), null, null);
					set = true;
					break;
				}
			}
			// Plain ISSN is used only when no valid e-ISSN was found. Each identifier kind stores
			// just its first valid entry.
			if(!set){
				for(RMJson.RM_ID id  : identifiers.issn){
					if(id.isValid()){
						addDatum(tuple, mag_datum, "@.issn", EdbEID.NULL, id.get(), null, null);
						break;
					}
				}
			}
		}
		// doi
		for(RMJson.RM_ID id  : identifiers.doi){
			if(id.isValid()){
				addDatum(tuple, "@.doi", EdbEID.NULL, id.get(), null, null);
				break;
			}
		}
		// pmid
		for(RMJson.RM_ID id  : identifiers.pm_id){
			if(id.isValid()){
				addDatum(tuple, "@.pmid", EdbEID.NULL, id.get(), null, null);
				break;
			}
		}
		// scopus_id
		for(RMJson.RM_ID id  : identifiers.scopus_id){
			if(id.isValid()){
				// The Scopus id is stored with the "2-s2.0-" prefix, so "123" becomes
				// "2-s2.0-123".
				addDatum(tuple, "@.scopus", EdbEID.NULL, "2-s2.0-" + id.get(), null, null);
				break;
			}
		}
		// cinii_cr_id
		for(RMJson.RM_ID id  : identifiers.cinii_cr_id){
			if(id.isValid()){
				addDatum(tuple, "@.crid", EdbEID.NULL, id.get(), null, null);
				break;
			}
		}
	}

	private EdbTuple rmapToArticle(Ixdevel_definition.RM_PublishedPaper_MISC item)
	{
		// The tuple is only built here and handed back. Its owner is this person and it is marked
		// available.
		EdbTuple tuple = edb.getTable("article").createTuple();
		tuple.getBase().setOwner(person.eid());
		tuple.getBase().setAvailable(true);
		MLText mlt;
		// location
		String location = item.getLocation();
		if(TextUtility.textIsValid(location)){
			addDatum(tuple, "@.ixdevel", EdbEID.NULL, location, null, null);
		}
		// author
		for(MLText name : item.authors.getMLTexts()){
			addDatum(tuple, "@.author", EdbEID.NULL, name.get(MLText.EN), name.get(MLText.JA), null);
		}
		// title
		mlt = item.paper_title.getMLText();
		addDatum(tuple, "@.title", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// summary
		mlt = item.description.getMLText();
		addDatum(tuple, "@.summary", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// publisher
		mlt = item.publisher.getMLText();
		addDatum(tuple, "@.publisher", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// journal title
		mlt = item.publication_name.getMLText();
		addDatum(tuple, "@.magazine", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// volume
		String text = item.volume.get();
		if(TextUtility.textIsValid(text)){
			// Only the exact prefix "Vol." is removed. "Vol.12" becomes "12", but "Vol. 12" keeps
			// its leading space.
			if(text.startsWith("Vol.")) text = text.substring("Vol.".length());
			addDatum(tuple, "@.volume", EdbEID.NULL, text, null, null);
		}
		// number
		String text1 = item.number.get();
		if(TextUtility.textIsValid(text1)){
			// Likewise only the exact prefix "No." is removed.
			if(text1.startsWith("No.")) text1 = text1.substring("No.".length());
			addDatum(tuple, "@.number", EdbEID.NULL, text1, null, null);
		}
		// page
		addDatum(tuple, "@.page", EdbEID.NULL, TextUtility.textToOneLine(item.starting_page.get() + " " + item.ending_page.get()), null, null);
		// date
		addDatum_DATE(tuple, "@.date", rmapDateToEdbDate(item.publication_date));
		// identifiers
		rmapIdentifiersToArticle(tuple, item.identifiers);

		// Language, flags and kind are added only when some content datum exists. An item that
		// yielded nothing stays empty instead of carrying only flags.
		if(!tuple.isEmpty()){
			// language
			EdbEID eid_language = rmapLanguageToEID(item.languages); if(eid_language.isValid()) addDatum(tuple, "@.language", eid_language, null, null, null);
			// invitation
			if(item.invited.isTrue()) addDatum(tuple, "@.invitation", new EdbEID(60022), null, null, null);
			// judge
			if(item.referee.isTrue()) addDatum(tuple, "@.judge", new EdbEID(60021), null, null, null);
			// kind
			if(item instanceof Ixdevel_definition.RM_PublishedPaper){
				// The published-paper kind set here is one of the kinds the export maps to
				// "scientific_journal". Anything else gets the kind the export maps to
				// "research_institution".
				addDatum(tuple, "@.kind", new EdbEID(10443), null, null, null);
			}else{
				addDatum(tuple, "@.kind", new EdbEID(60752), null, null, null);
			}
		}
		return(tuple);
	}

	private EdbTuple rmapToArticle(Ixdevel_definition.RM_Presentation item)
	{
		EdbTuple tuple = edb.getTable("article").createTuple();
		tuple.getBase().setOwner(person.eid());
		tuple.getBase().setAvailable(true);
		MLText mlt;
		// location
		String location = item.getLocation();
		if(TextUtility.textIsValid(location)){
			addDatum(tuple, "@.ixdevel", EdbEID.NULL, location, null, null);
		}
		// author
		for(MLText name : item.presenters.getMLTexts()){
			addDatum(tuple, "@.author", EdbEID.NULL, name.get(MLText.EN), name.get(MLText.JA), null);
		}
		// title
		mlt = item.presentation_title.getMLText();
		addDatum(tuple, "@.title", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// summary
		mlt = item.description.getMLText();
		addDatum(tuple, "@.summary", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// publisher
		mlt = item.promoter.getMLText();
		addDatum(tuple, "@.publisher", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// magazine
		mlt = item.event.getMLText();
		addDatum(tuple, "@.magazine", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// date
		addDatum_DATE(tuple, "@.date", rmapDateToEdbDate(item.publication_date));
		// identifiers
		rmapIdentifiersToArticle(tuple, item.identifiers);

		if(!tuple.isEmpty()){
			// language
			EdbEID eid_language = rmapLanguageToEID(item.languages); if(eid_language.isValid()) addDatum(tuple, "@.language", eid_language, null, null, null);
			// invitation
			if(item.invited.isTrue()) addDatum(tuple, "@.invitation", new EdbEID(60022), null, null, null);
			// kind
			if(item.is_international_presentation.isTrue()){
				addDatum(tuple, "@.kind", new EdbEID(10446), null, null, null);
			}else{
				addDatum(tuple, "@.kind", new EdbEID(20015), null, null, null);
			}
		}
		return(tuple);
	}

	private EdbTuple rmapToArticle(Ixdevel_definition.RM_BookEtc item)
	{
		EdbTuple tuple = edb.getTable("article").createTuple();
		tuple.getBase().setOwner(person.eid());
		tuple.getBase().setAvailable(true);
		MLText mlt;
		// location
		String location = item.getLocation();
		if(TextUtility.textIsValid(location)){
			addDatum(tuple, "@.ixdevel", EdbEID.NULL, location, null, null);
		}
		// author
		for(MLText name : item.originators.getMLTexts()){
			addDatum(tuple, "@.author", EdbEID.NULL, name.get(MLText.EN), name.get(MLText.JA), null);
		}
		// Originators come before authors, and names appearing in both lists are added twice.
		for(MLText name : item.authors.getMLTexts()){
			addDatum(tuple, "@.author", EdbEID.NULL, name.get(MLText.EN), name.get(MLText.JA), null);
		}
		// title
		mlt = item.book_title.getMLText();
		addDatum(tuple, "@.title", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// summary
		mlt = item.description.getMLText();
		addDatum(tuple, "@.summary", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// publisher
		mlt = item.publisher.getMLText();
		addDatum(tuple, "@.publisher", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// date
		addDatum_DATE(tuple, "@.date", rmapDateToEdbDate(item.publication_date));
		// identifiers
		rmapIdentifiersToArticle(tuple, item.identifiers);

		if(!tuple.isEmpty()){
			// language
			EdbEID eid_language = rmapLanguageToEID(item.languages); if(eid_language.isValid()) addDatum(tuple, "@.language", eid_language, null, null, null);
			// judge
			if(item.referee.isTrue()) addDatum(tuple, "@.judge", new EdbEID(60021), null, null, null);
			// kind
			addDatum(tuple, "@.kind", new EdbEID(10442), null, null, null);
		}
		return(tuple);
	}

	private EdbTuple rmapToArticle(Ixdevel_definition.RM_Work item)
	{
		EdbTuple tuple = edb.getTable("article").createTuple();
		tuple.getBase().setOwner(person.eid());
		tuple.getBase().setAvailable(true);
		MLText mlt;
		// location
		String location = item.getLocation();
		if(TextUtility.textIsValid(location)){
			addDatum(tuple, "@.ixdevel", EdbEID.NULL, location, null, null);
		}
		// author
		for(MLText name : item.creators.getMLTexts()){
			addDatum(tuple, "@.author", EdbEID.NULL, name.get(MLText.EN), name.get(MLText.JA), null);
		}
		// title
		mlt = item.work_title.getMLText();
		addDatum(tuple, "@.title", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// summary
		mlt = item.description.getMLText();
		addDatum(tuple, "@.summary", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// date
		addDatum_DATE(tuple, "@.date", rmapDateToEdbDate(item.from_date));
		// identifiers
		rmapIdentifiersToArticle(tuple, item.identifiers);

		if(!tuple.isEmpty()){
			// kind
			addDatum(tuple, "@.kind", new EdbEID(60746), null, null, null);
		}
		return(tuple);
	}

	/**
	 * Unlike the article converters, prizes get no isEmpty check and no kind.
	 */
	private EdbTuple rmapToPrize(Ixdevel_definition.RM_Award item)
	{
		EdbTuple tuple = edb.getTable("prize").createTuple();
		tuple.getBase().setOwner(person.eid());
		tuple.getBase().setAvailable(true);
		MLText mlt;
		// awardee
		for(MLText name : item.winners.getMLTexts()){
			addDatum(tuple, "@.awardee", EdbEID.NULL, name.get(MLText.EN), name.get(MLText.JA), null);
		}
		// awarder
		mlt = item.association.getMLText();
		addDatum(tuple, "@.awarder", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// prize name
		mlt = item.award_name.getMLText();
		addDatum(tuple, "@.name", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// prize title
		mlt = item.award_title.getMLText();
		addDatum(tuple, "@.theme", EdbEID.NULL, mlt.get(MLText.EN), mlt.get(MLText.JA), null);
		// date
		addDatum_DATE(tuple, "@.date", rmapDateToEdbDate(item.award_date));
		return(tuple);
	}

	/**
	 * Adds the records of published papers to the Ixdevel data set.
	 *
	 * @param rmap data set
	 */
	public void createIxdevel_PublishedPapers(jp.ixdevel.Ixdevel.DataSet rmap, Set<EdbEID> s_registered_publishedpapers, Set<EdbEID> s_registered_miscs)
	{
		// articles of the published paper kinds
		LinkedHashSet<EdbEID> l_publishedpapers = new LinkedHashSet<>(getIxdevelArticles(Ixdevel_paper_s_kinds));
		Set<EdbEID> s_miscs = new HashSet<>(getIxdevelArticles(Ixdevel_misc_s_kinds));
		// Avoiding information mismatch
		for(EdbEID eid : s_registered_miscs){
			if(!s_registered_publishedpapers.contains(eid)){//not registered as published paper
				if(l_publishedpapers.contains(eid)){//in found published paper entries
					l_publishedpapers.remove(eid);
				}
			}
		}
		// One registered as a published paper but whose kind is now a MISC kind is still exported
		// here. Appended ids go after the ones found by kind, because the set keeps insertion
		// order.
		for(EdbEID eid : s_registered_publishedpapers){
			if(s_miscs.contains(eid)){//in misc entries
				if(!l_publishedpapers.contains(eid)){//not in found published paper entries
					l_publishedpapers.add(eid);
				}
			}
		}
		for(EdbEID eid : l_publishedpapers){
			EdbArticle article = edb.getArticle(eid);
			int lang = decideLanguage(article);
			// The cast to long comes before the multiply, so seconds become milliseconds without
			// int overflow. For example, 1,700,000,000 s times 1000 would overflow an int.
			jp.ixdevel.Ixdevel.Record record = rmap.addRecord(Ixdevel_definition.rmap_PublishedPapers, eid.createLogisticsId(), ((long)(article.getMTime()))*1000);
			// kind: category
			String kind = "";
			// Two kinds both map to "scientific_journal". Any other kind writes no type field.
			switch(article.getKind().get()){
			case 10443:
				kind = "scientific_journal";
				break;
			case 10444:
				kind = "scientific_journal";
				break;
			case 60752:
				kind = "research_institution";
				break;
			default:
				kind = "";
				break;
			}
			if(TextUtility.textIsValid(kind)){
				record.put("\u63b2\u8f09\u7a2e\u5225", new JSONUtility.JSONPath("published_paper_type"), kind);
			}
			// paper_title
			Ixdevel_LANG_MODE langMode = putIxdevelRecord(record, "\u30bf\u30a4\u30c8\u30eb", new JSONUtility.JSONPath("paper_title"), Ixdevel_LANG_MODE.BOTH, lang, article, "@.title", "@.subtitle");
			// referee
			if(article.getKind().equals(10443)) record.put("\u67fb\u8aad\u306e\u6709\u7121", new JSONUtility.JSONPath("referee"), "true");
			// invited
			if(article.getInvitation().isValid()) record.put("\u62db\u5f85\u306e\u6709\u7121", new JSONUtility.JSONPath("invited"), "true");
			// author
			putIxdevelRecord(record, "\u8457\u8005", null, langMode, lang, article, "@.author");
			// authors
			putIxdevelRecordForNames(record, new JSONUtility.JSONPath("authors"), langMode, lang, article, "@.author");
			// publication_name
			putIxdevelRecord(record, "\u8a8c\u540d", new JSONUtility.JSONPath("publication_name"), langMode, lang, article, "@.magazine");
			// volume
			record.put("\u5dfb", new JSONUtility.JSONPath("volume"), getColumnValueForIxdevel(article, 0, "@.volume"));
			// number
			record.put("\u53f7", new JSONUtility.JSONPath("number"), getColumnValueForIxdevel(article, 0, "@.number"));
			// page
			for(EdbDatum d : article.iterable("@.page")){
				if(!d.EnglishIsUsable()) continue;
				String text1 = d.getEnglish();
				String text2 = "";
				// idx > 0 skips a leading space. Text starting with a space is kept whole as the
				// start page, and the end page is left empty.
				int idx = text1.indexOf(" ");
				if(idx > 0){
					text2 = text1.substring(idx + 1);
					text1 = text1.substring(0, idx);
				}
				record.put("\u958b\u59cb\u30da\u30fc\u30b8", new JSONUtility.JSONPath("starting_page"), text1);
				record.put("\u7d42\u4e86\u30da\u30fc\u30b8", new JSONUtility.JSONPath("ending_page"), text2);
			}
			// publication_date
			putDateForIxdevel(record, "\u51fa\u7248\u5e74\u6708", new JSONUtility.JSONPath("publication_date"), article.getDate());
			// languages
			record.put("\u8a18\u8ff0\u8a00\u8a9e", new JSONUtility.JSONPath("languages"), Ixdevel_lut_lang.get(getColumnValueForIxdevel(article, 2, "@.language").toString()));
			// identifiers
			// issn (from the magazine if the article has none)
			ISSN issn = article.getISSN();
			// The article's own ISSN wins. Otherwise the first magazine link that resolves to a
			// tuple is used. The loop stops there even if that magazine's ISSN is invalid, and
			// then no ISSN is written.
			if(!Logistics.isValid(issn)){
				for(EdbDatum d : article.iterable("@.magazine")){
					if(d.eidIsValid()){
						EdbMagazine mag = edb.getTuple(EdbMagazine.class, d);
						if(mag != null){
							issn = mag.getISSN();
							break;
						}
					}
				}
			}
			if(Logistics.isValid(issn)) record.put("ISSN", new JSONUtility.JSONPath("identifiers", "issn"), issn.getLocalId(1));
			// doi
			DOI doi = article.getDOI();
			// Unlike ISSN, the DOI key is always written, with null when there is no valid DOI.
			record.put("DOI", new JSONUtility.JSONPath("identifiers", "doi"), Logistics.isValid(doi) ? doi.getLocalId(1) : null);
			// see also
			ixdevelPutArticleSeeAlso(rmap, record, article);
			// description
			putIxdevelRecord(record, "\u6982\u8981", new JSONUtility.JSONPath("description"), langMode, 0, article, "@.summary");
		}
	}

	/**
	 * Adds the records of miscellaneous articles to the Ixdevel data set.
	 *
	 * @param rmap data set
	 */
	public void createIxdevel_MISC(jp.ixdevel.Ixdevel.DataSet rmap, Set<EdbEID> s_registered_publishedpapers, Set<EdbEID> s_registered_miscs)
	{
		// articles of the miscellaneous kinds
		LinkedHashSet<EdbEID> l_miscs = new LinkedHashSet<>(getIxdevelArticles(Ixdevel_misc_s_kinds));
		Set<EdbEID> s_publishedpapers = new HashSet<>(getIxdevelArticles(Ixdevel_paper_s_kinds));
		// Avoiding information mismatch
		for(EdbEID eid : s_registered_publishedpapers){
			if(!s_registered_miscs.contains(eid)){//not registered as misc
				if(l_miscs.contains(eid)){//in found misc entries
					l_miscs.remove(eid);
				}
			}
		}
		for(EdbEID eid : s_registered_miscs){
			if(s_publishedpapers.contains(eid)){//in published paper entries
				if(!l_miscs.contains(eid)){//not in found misc entries
					l_miscs.add(eid);
				}
			}
		}
		for(EdbEID eid : l_miscs){
			EdbArticle article = edb.getArticle(eid);
			int lang = decideLanguage(article);
			jp.ixdevel.Ixdevel.Record record = rmap.addRecord(Ixdevel_definition.rmap_MISC, eid.createLogisticsId(), ((long)(article.getMTime()))*1000);
			// kind: category
			String kind = "";
			// Only these two kinds write a MISC type; others write none.
			switch(article.getKind().get()){
			case 10445:
				kind = "introduction_scientific_journal";
				break;
			case 60753:
				kind = "others";
				break;
			default:
				kind = "";
				break;
			}
			if(TextUtility.textIsValid(kind)){
				record.put("\u63b2\u8f09\u7a2e\u5225", new JSONUtility.JSONPath("misc_type"), kind);
			}
			// paper_title
			Ixdevel_LANG_MODE langMode = putIxdevelRecord(record, "\u30bf\u30a4\u30c8\u30eb", new JSONUtility.JSONPath("paper_title"), Ixdevel_LANG_MODE.BOTH, lang, article, "@.title", "@.subtitle");
			// referee
			if(article.getKind().equals(10443)) record.put("\u67fb\u8aad\u306e\u6709\u7121", new JSONUtility.JSONPath("referee"), "true");
			// invited
			if(article.getInvitation().isValid()) record.put("\u62db\u5f85\u306e\u6709\u7121", new JSONUtility.JSONPath("invited"), "true");
			// author
			putIxdevelRecord(record, "\u8457\u8005", null, langMode, lang, article, "@.author");
			// authors
			putIxdevelRecordForNames(record, new JSONUtility.JSONPath("authors"), langMode, lang, article, "@.author");
			// publication_name
			putIxdevelRecord(record, "\u8a8c\u540d", new JSONUtility.JSONPath("publication_name"), langMode, lang, article, "@.magazine");
			// volume
			record.put("\u5dfb", new JSONUtility.JSONPath("volume"), getColumnValueForIxdevel(article, 0, "@.volume"));
			// number
			record.put("\u53f7", new JSONUtility.JSONPath("number"), getColumnValueForIxdevel(article, 0, "@.number"));
			// page
			for(EdbDatum d : article.iterable("@.page")){
				if(!d.EnglishIsUsable()) continue;
				String text1 = d.getEnglish();
				String text2 = "";
				int idx = text1.indexOf(" ");
				if(idx > 0){
					text2 = text1.substring(idx + 1);
					text1 = text1.substring(0, idx);
				}
				record.put("\u958b\u59cb\u30da\u30fc\u30b8", new JSONUtility.JSONPath("starting_page"), text1);
				record.put("\u7d42\u4e86\u30da\u30fc\u30b8", new JSONUtility.JSONPath("ending_page"), text2);
			}
			// publication_date
			putDateForIxdevel(record, "\u51fa\u7248\u5e74\u6708", new JSONUtility.JSONPath("publication_date"), article.getDate());
			// languages
			record.put("\u8a18\u8ff0\u8a00\u8a9e", new JSONUtility.JSONPath("languages"), Ixdevel_lut_lang.get(getColumnValueForIxdevel(article, 2, "@.language").toString()));
			// identifiers
			// issn (from the magazine if the article has none)
			ISSN issn = article.getISSN();
			// Same ISSN fallback as in published papers: the article's own ISSN first, then the
			// first magazine link that resolves to a tuple.
			if(!Logistics.isValid(issn)){
				for(EdbDatum d : article.iterable("@.magazine")){
					if(d.eidIsValid()){
						EdbMagazine mag = edb.getTuple(EdbMagazine.class, d);
						if(mag != null){
							issn = mag.getISSN();
							break;
						}
					}
				}
			}
			if(Logistics.isValid(issn)) record.put("ISSN", new JSONUtility.JSONPath("identifiers", "issn"), issn.getLocalId(1));
			// doi
			DOI doi = article.getDOI();
			// As in published papers, the DOI key is always written, with null when there is no
			// valid DOI.
			record.put("DOI", new JSONUtility.JSONPath("identifiers", "doi"), Logistics.isValid(doi) ? doi.getLocalId(1) : null);
			// see also
			ixdevelPutArticleSeeAlso(rmap, record, article);
			// description
			putIxdevelRecord(record, "\u6982\u8981", new JSONUtility.JSONPath("description"), langMode, 0, article, "@.summary");
		}
	}


}
