/*
 * Base of every value. copy returns the same instance unless a mutable subclass such as UArray or
 * UDict overrides it.
 */
package jp.ac.ixteria.db.utlf.content;

/**
 * UTLF の値の共通の親．
 */
public abstract class UObject {
	/** 値の文字列．辞書と配列は null． */
	public abstract String getText();

	public boolean isNull() {
		return false;
	}

	public boolean isReference() {
		return false;
	}

	public UReference asReference() {
		return null;
	}

	/** 深い複製．変わらない値はそのもの． */
	UObject copy() {
		return this;
	}
}
