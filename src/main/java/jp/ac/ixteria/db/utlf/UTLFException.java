/*
 * Checked exception carrying only a message for UTLF read, write and lookup failures.
 */
package jp.ac.ixteria.db.utlf;

/**
 * UTLF の読み書きの失敗．
 */
public class UTLFException extends Exception {
	private static final long serialVersionUID = 1L;

	public UTLFException(String message) {
		super(message);
	}
}
