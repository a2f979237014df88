/*
 * Immutable double whose text comes from Double.toString, such as "3.0".
 */
package jp.ac.ixteria.db.utlf.content;

/**
 * UTLF の実数．
 */
public class UReal extends UObject {
	final double value;

	public UReal(double value) {
		this.value = value;
	}

	@Override
	public String getText() {
		return Double.toString(value);
	}
}
