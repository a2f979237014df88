package jp.ac.ixteria.db.utlf.content;

/**
 * UTLF の空の値．
 */
public class UNull extends UObject {
	public UNull() {
	}

	@Override
	public String getText() {
		return null;
	}

	@Override
	public boolean isNull() {
		return true;
	}
}
