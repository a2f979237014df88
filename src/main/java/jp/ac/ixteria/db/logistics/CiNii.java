package jp.ac.ixteria.db.logistics;

import java.util.List;

/**
 * CiNii(国立情報学研究所)．
 */
public class CiNii {
	/** 書誌の NCID(CiNii Books)． */
	public static final Logistics.IdHandler idHandler_NCID
		= new Logistics.IdHandler("ci.nii.ac.jp", "NCID=%s", "^NCID=([A-Z]{2}[0-9]{7}[0-9X])$", "https://ci.nii.ac.jp/ncid/%s");
	/** CRID の論文の RDF/XML(CiNii Research の API)． */
	public static final Logistics.IdHandler idHandler_API_CRID_RDFXML
		= new Logistics.IdHandler("cir.nii.ac.jp", "rdf/CRID=%s", "^rdf/CRID=([0-9]{13,20})$", "https://cir.nii.ac.jp/crid/%s.rdf");
	/** NAID の論文の RDF/XML(CiNii Articles の API)． */
	public static final Logistics.IdHandler idHandler_API_NAID_RDFXML
		= new Logistics.IdHandler("ci.nii.ac.jp", "rdf/NAID=%s", "^rdf/NAID=([0-9]{9,10})$", "https://ci.nii.ac.jp/naid/%s.rdf");

	/** CiNii の HTTPS のルート証明書(PEM)． */
	public static List<String> getRootCertificates() {
		return Logistics.getRootCertificates();
	}

	/** 論文の CRID(CiNii Research)． */
	public static class CRID extends Logistics.Id<Logistics.IdHandler> {
		public CRID(String crid) {
			super(jp.ac.ixteria.db.logistics.cinii.CRID.idHandler,
				jp.ac.ixteria.db.logistics.cinii.CRID.idHandler.localPart(new String[]{ crid }));
		}
	}
}
