/*
 * Eight-digit researcher numbers stored as repository documents with no public page URL.
 * eradHandler is the single instance, because the constructor is package-private.
 */
package jp.ac.ixteria.db.logistics;

import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * e-Rad(府省共通研究開発管理システム)の研究者番号．
 */
public class ERAD {
	/** 研究者番号(8桁)の扱い．研究者番号の文書は UTLF リポジトリにある． */
	public static class RIDHandler extends Logistics.DefaultUTLFHandler {
		RIDHandler() {
			super("e-Rad.go.jp", "RID=%s", "^RID=([0-9]{8})$", null);
		}

		/** 研究者番号．e-Rad の研究者番号でなければ null． */
		public String getResearcherNumber(UTLFId id) {
			return getLocalId(id, 1);
		}
	}

	public static final RIDHandler eradHandler = new RIDHandler();
}
