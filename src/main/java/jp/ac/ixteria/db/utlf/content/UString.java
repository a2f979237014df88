/*
 * Immutable text value, returned unchanged by getText.
 */
package jp.ac.ixteria.db.utlf.content;

/**
 * UTLF の文字列．
 */
public class UString extends UObject {
	private final String text;

	public UString(String text) {
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}
}
