/*
 * Loads study-field names and their readings into the shared dictionary, and builds a field index
 * page with the inherited word-index builder and field-specific TeX macros.
 */
package jp.ac.ixteria.edb.erd;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTuple;

public class ErdField extends WordIndex {

	public static void initialize() {

		EDB edb = ErdCommon.erdMgr.getEDB();

		EdbCatalogue ca_field = edb.egLook(ErdCommon.erd_table_studyfield.table.getXN());

		for (EdbEID eid : ca_field.eidList()) {
			EdbTuple tuple = edb.getTuple(eid);
			tuple.mapping();
			for (EdbDatum datum : tuple.iterable("@.name")) {
				// A name is registered only if both its Japanese form and its reading are valid;
				// any others are skipped.
				if (datum.JapaneseIsValid() && datum.PronounceIsValid()) {
					ErdDict.register(datum.getJapanese(), datum.getPronounce(), ErdDict.DICT_FIELD);
				}
			}
		}
	}

	public void makeFieldIndexPage(ErdPage page, boolean japanese, boolean print_all, ErdOrganization org) {
		// Both macro names are set on this instance before the shared page builder runs.
		this.TeX_WORDINDEX = "\\FIELDINDEX";
		this.TeX_WordIndex = "\\FieldIndex";
		this.erd_word_index_page(page, japanese, print_all, org);
	}

}
