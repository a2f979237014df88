package jp.ac.ixteria.db.logistics.pa;

import jp.ac.ixteria.db.logistics.PA;

/**
 * 人事システムの職員．
 */
public class Personnel {
	/** 個人番号の扱い(PA.idHandler_Personnel)． */
	public static final PA.PersonnelHandler idHandler = PA.idHandler_Personnel;
}
