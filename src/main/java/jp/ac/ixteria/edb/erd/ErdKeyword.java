/*
 * Loads keyword words and their readings into the shared dictionary under the keyword category,
 * and builds a keyword index page with the inherited word-index builder.
 */
package jp.ac.ixteria.edb.erd;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTuple;

public class ErdKeyword extends WordIndex {

	public static void initialize() {

		EDB edb = ErdCommon.erdMgr.getEDB();

		EdbCatalogue ca_keyword = edb.egLook(ErdCommon.erd_table_keyword.table.getXN());

		for (EdbEID eid : ca_keyword.eidList()) {
			EdbTuple tuple = edb.getTuple(eid);
			tuple.mapping();
			for (EdbDatum datum : tuple.iterable("@.word")) {
				// A word is registered only if both its Japanese form and its reading are valid;
				// any others are skipped.
				if (datum.JapaneseIsValid() && datum.PronounceIsValid()) {
					ErdDict.register(datum.getJapanese(), datum.getPronounce(), ErdDict.DICT_KEYWORD);
				}
			}
		}
	}

	public void makeKeywordIndexPage(ErdPage page, boolean japanese, boolean print_all, ErdOrganization org) {
		// Both macro names are set on this instance before the shared page builder runs.
		this.TeX_WORDINDEX = "\\KEYWORDINDEX";
		this.TeX_WordIndex = "\\KeywordIndex";
		this.erd_word_index_page(page, japanese, print_all, org);
	}

}
