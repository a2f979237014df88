/*
 * Immutable 64-bit integer whose value field UDict reads directly.
 */
package jp.ac.ixteria.db.utlf.content;

/**
 * UTLF の整数．
 */
public class UInteger extends UObject {
	final long value;

	public UInteger(long value) {
		this.value = value;
	}

	@Override
	public String getText() {
		return Long.toString(value);
	}
}
