package jp.ac.ixteria.edb;

import java.util.Base64;

/**
 * 雑多な変換 (BASE64)
 */
public class EdbMisc {
	/**
	 * BASE64の復号 (改行などの空白は読み飛ばす)
	 * @param s BASE64テキスト
	 * @return バイト列、復号できなければ null
	 */
	public static byte[] base64Decode(String s) {
		if (s == null) return null;
		try {
			// The MIME decoder skips line breaks and any other character outside the BASE64
			// alphabet; bad padding throws and yields null.
			return Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * BASE64の符号化
	 * @param b バイト列
	 * @return BASE64テキスト
	 */
	public static String base64Encode(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}
}
