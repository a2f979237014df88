/*
 * Declares the UTLF handler for center user ids: a lowercase letter followed by lowercase letters,
 * digits, dots, underscores or hyphens.
 */
package jp.ac.ixteria.db.logistics.ait;

import jp.ac.ixteria.db.logistics.Logistics;

/**
 * 情報センター(AIT)の利用者ID．
 */
public class UID {
	public static final Logistics.DefaultUTLFHandler idHandler
		= new Logistics.DefaultUTLFHandler("AIT.example", "UID=%s", "^UID=([a-z][a-z0-9._-]*)$", null);
}
