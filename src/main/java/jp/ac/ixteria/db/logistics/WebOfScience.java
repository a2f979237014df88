/*
 * Declares the Web of Science handler, an anonymous subclass that adds the "WOS:" prefix to bare
 * numbers, and ArticleNumber, an id built through it.
 */
package jp.ac.ixteria.db.logistics;

/**
 * Web of Science(Clarivate)．
 */
public class WebOfScience {
	/** 論文の Accession Number(UT，"WOS:" に15桁)の扱い．15桁の数字だけでも読む． */
	public static final Logistics.IdHandler idHandler = new Logistics.IdHandler("webofscience.com", "UT=%s", "^UT=(WOS:[0-9]{15})$", "https://www.webofscience.com/wos/woscc/full-record/%s") {
		@Override
		public String modifyIDText(String text) {
			String s = super.modifyIDText(text);
			// Only exactly 15 digits get the prefix: "000123456789012" becomes
			// "WOS:000123456789012", while 14 digits pass through unchanged and fail the pattern.
			return s != null && s.matches("[0-9]{15}") ? "WOS:" + s : s;
		}
	};

	/** 論文の Accession Number． */
	public static class ArticleNumber extends Logistics.Id<Logistics.IdHandler> {
		public ArticleNumber(String ut) {
			super(idHandler, idHandler.localPart(new String[]{ ut }));
		}
	}
}
