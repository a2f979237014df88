/*
 * ISSN identifier. The handler normalises input with TextUtility.textBeISSN. Its checkIDText tests
 * the normalised text with textIsISSN rather than the local-part regex, so the rules for the check
 * digit come from TextUtility.
 */
package jp.ac.ixteria.db.logistics;

import jp.ac.ixteria.db.common.TextUtility;

/**
 * ISSN．
 */
public class ISSN extends Logistics.Id<Logistics.IdHandler> {
	/** ISSN(NNNN-NNNC)の扱い．ハイフンの無いものも読み，検査数字も確かめる． */
	public static final Logistics.IdHandler idHandler = new Logistics.IdHandler("issn.org", "ISSN=%s", "^ISSN=([0-9]{4}-[0-9]{3}[0-9X])$", "https://portal.issn.org/resource/ISSN/%s") {
		@Override
		public String modifyIDText(String text) {
			return TextUtility.textBeISSN(text);
		}

		@Override
		public boolean checkIDText(String text) {
			return TextUtility.textIsISSN(modifyIDText(text));
		}
	};

	public ISSN(String issn) {
		super(idHandler, idHandler.localPart(new String[]{ issn }));
	}
}
