package jp.ac.ixteria.db.logistics.sa;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.SA;

/**
 * 教務システムの授業科目．
 */
public class Subject {
	/** 科目コードの扱い． */
	public static final Logistics.DefaultUTLFHandler idHandler
		= new Logistics.DefaultUTLFHandler(SA.SystemId, "SUBJECT=%s", "^SUBJECT=([0-9A-Za-z]+)$", null);
}
