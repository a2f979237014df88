/*
 * Wraps an ORCID iD in a Logistics.Id. Its handler accepts the "ORCID=" form whose last character
 * is a digit or X, and it first strips an orcid.org URL prefix.
 */
package jp.ac.ixteria.db.logistics;

/**
 * ORCID iD．
 */
public class ORCID extends Logistics.Id<ORCID.IDHandler> {
	/** ORCID iD(0000-0002-1825-0097 の形)の扱い．URL の形("https://orcid.org/…")からも読む． */
	public static class IDHandler extends Logistics.IdHandler {
		IDHandler() {
			super("orcid.org", "ORCID=%s", "^ORCID=([0-9]{4}-[0-9]{4}-[0-9]{4}-[0-9]{3}[0-9X])$", "https://orcid.org/%s");
		}

		@Override
		public String modifyIDText(String text) {
			String s = super.modifyIDText(text);
			return s != null ? s.replaceFirst("^https?://orcid\\.org/", "").toUpperCase() : null;
		}
	}

	public static final IDHandler orcidHandler = new IDHandler();

	public ORCID(String orcid) {
		super(orcidHandler, orcidHandler.localPart(new String[]{ orcid }));
	}
}
