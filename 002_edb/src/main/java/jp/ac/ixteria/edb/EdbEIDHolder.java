package jp.ac.ixteria.edb;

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
}
