/*
 * Empty text, but isNull is true, so UDict getters return their defaults.
 */
package jp.ac.ixteria.db.utlf.content;

/**
 * UTLF の空の値．文字列としては空．
 */
public class UNull extends UObject {
	public UNull() {
	}

	@Override
	public String getText() {
		return "";
	}

	@Override
	public boolean isNull() {
		return true;
	}
}
