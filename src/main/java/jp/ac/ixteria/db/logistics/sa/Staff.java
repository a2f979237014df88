package jp.ac.ixteria.db.logistics.sa;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.SA;

/**
 * 教務システムの教職員．
 */
public class Staff {
	/** 教職員番号の扱い．教職員の文書(StaffBook)は UTLF リポジトリにある． */
	public static final Logistics.DefaultUTLFHandler idHandler
		= new Logistics.DefaultUTLFHandler(SA.SystemId, "STAFF=%s", "^STAFF=([0-9A-Za-z]+)$", null);
}
