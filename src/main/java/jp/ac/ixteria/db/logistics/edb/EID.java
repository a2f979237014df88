package jp.ac.ixteria.db.logistics.edb;

import jp.ac.ixteria.db.logistics.Logistics;

/**
 * EDB の EID．EID の文書(その人などと同値な識別子)は UTLF リポジトリにある．
 */
public class EID {
	/**
	 * No leading zero: "EID=0" and "EID=012" do not match.
	 */
	public static final Logistics.DefaultUTLFHandler idHandler
		= new Logistics.DefaultUTLFHandler("EDB.example", "EID=%s", "^EID=([1-9][0-9]*)$", null);
}
