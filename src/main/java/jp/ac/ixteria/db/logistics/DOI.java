/*
 * DOI identifier. Its handler removes a leading resolver URL or 'doi:' in any case, then requires
 * '10.', a registrant of 4 to 9 digits, a slash and a suffix without spaces.
 */
package jp.ac.ixteria.db.logistics;

/**
 * DOI．
 */
public class DOI extends Logistics.Id<Logistics.IdHandler> {
	/** DOI("10.xxxx/…")の扱い．"https://doi.org/"，"doi:" の付いたものも読む． */
	public static final Logistics.IdHandler idHandler = new Logistics.IdHandler("doi.org", "DOI=%s", "^DOI=(10\\.[0-9]{4,9}/\\S+)$", "https://doi.org/%s") {
		@Override
		public String modifyIDText(String text) {
			String s = super.modifyIDText(text);
			return s != null ? s.replaceFirst("^(?i)(https?://(dx\\.)?doi\\.org/|doi:)", "") : null;
		}
	};

	public DOI(String doi) {
		super(idHandler, idHandler.localPart(new String[]{ doi }));
	}
}
