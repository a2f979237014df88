/*
 * Declares the CiNii Research handler, whose pattern takes CRIDs of 13 to 20 digits and has a page
 * URL format.
 */
package jp.ac.ixteria.db.logistics.cinii;

import jp.ac.ixteria.db.logistics.Logistics;

/**
 * CiNii Research の CRID．
 */
public class CRID {
	public static final Logistics.IdHandler idHandler
		= new Logistics.IdHandler("cir.nii.ac.jp", "CRID=%s", "^CRID=([0-9]{13,20})$", "https://cir.nii.ac.jp/crid/%s");
}
