/*
 * Lets any type holding an EdbEID get a validity check and a Logistics ID from it through default
 * methods.
 */
package jp.ac.ixteria.edb;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.edb.EID;

/**
 * EIDをもつもの
 */
public interface EdbEIDHolder {
	/** EIDを返す */
	EdbEID eid();

	/** EIDが妥当かどうか */
	default boolean eidIsValid() {
		return eid().isValid();
	}

	/** EIDの外部識別子(Logistics)としての識別子 */
	default Logistics.Id<Logistics.IdHandler> createLogisticsId() {
		// Concatenating with the empty string turns whatever get returns into text before the
		// handler builds the ID.
		return EID.idHandler.createId("" + eid().get());
	}
}
