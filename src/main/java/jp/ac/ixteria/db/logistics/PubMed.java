/*
 * Declares the PubMed handler, whose pattern takes PMIDs of digits with no leading zero, and PMID,
 * an id built through it.
 */
package jp.ac.ixteria.db.logistics;

/**
 * PubMed(米国国立医学図書館)．
 */
public class PubMed {
	public static final Logistics.IdHandler idHandler = new Logistics.IdHandler("pubmed.ncbi.nlm.nih.gov", "PMID=%s", "^PMID=([1-9][0-9]*)$", "https://pubmed.ncbi.nlm.nih.gov/%s/");

	/** PMID． */
	public static class PMID extends Logistics.Id<Logistics.IdHandler> {
		public PMID(String pmid) {
			super(idHandler, idHandler.localPart(new String[]{ pmid }));
		}
	}
}
