/*
 * Holds text for a UTLFId or a URL. isReference and asReference let callers spot it without
 * instanceof.
 */
package jp.ac.ixteria.db.utlf.content;

import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * UTLF の参照．文字列は UTLFId の文字列か URL．
 */
public class UReference extends UObject {
	private final String text;

	public UReference(String text) {
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public boolean isReference() {
		return true;
	}

	@Override
	public UReference asReference() {
		return this;
	}

	public UTLFId toUTLFId() throws UTLFException {
		// Parses the text through UTLFId, so text without a usable "local/system" split throws
		// UTLFException.
		return new UTLFId(this);
	}

	/** 同じ文字列の参照は同じもの(集合で重なりを除くのに使う)． */
	@Override
	public boolean equals(Object o) {
		return o instanceof UReference && text.equals(((UReference)o).text);
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}
}
