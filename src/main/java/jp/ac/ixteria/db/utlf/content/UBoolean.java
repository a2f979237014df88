/*
 * Immutable true or false value whose text is "true" or "false".
 */
package jp.ac.ixteria.db.utlf.content;

/**
 * UTLF の真偽値．
 */
public class UBoolean extends UObject {
	private final boolean value;

	public UBoolean(boolean value) {
		this.value = value;
	}

	public boolean isTrue() {
		return value;
	}

	@Override
	public String getText() {
		return Boolean.toString(value);
	}
}
