/*
 * Handler for user IDs of letters, digits, underscore, dot or hyphen, each with a public page.
 */
package jp.ac.ixteria.db.logistics;

/**
 * Ixdevel(研究者の業績のサービス)．
 */
public class Ixdevel {
	/** 利用者ID(ixdevel.RID)の扱い． */
	public static class RIDHandler extends Logistics.DefaultUTLFHandler {
		public RIDHandler() {
			super("ixdevel.jp", "RID=%s", "^RID=([A-Za-z0-9_.-]+)$", "https://ixdevel.jp/%s");
		}
	}
}
