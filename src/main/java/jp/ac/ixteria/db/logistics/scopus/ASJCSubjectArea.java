/*
 * Reads the name of one ASJC subject area from its document; with no document, getName returns the
 * caller's default.
 */
package jp.ac.ixteria.db.logistics.scopus;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;

/**
 * Scopus の ASJC の細目(Subject Area，4桁のコード)．文書は「ID」(参照)と「Name」(名称)を持つ．
 */
public class ASJCSubjectArea {
	private final UDict dict;

	/** id は文書を引いた識別子(使わない)． */
	public ASJCSubjectArea(UTLF utlf, UTLFId id) {
		// A null UTLF is accepted and leaves dict null.
		dict = utlf != null ? utlf.getContentDict() : null;
	}

	/** 名称．無ければ defaultValue． */
	public String getName(String defaultValue) {
		return dict != null ? dict.getText("Name", defaultValue) : defaultValue;
	}
}
