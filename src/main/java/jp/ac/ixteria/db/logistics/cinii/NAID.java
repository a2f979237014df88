/*
 * Declares the CiNii Articles handler, whose pattern takes NAIDs of 9 or 10 digits and has a page
 * URL format.
 */
package jp.ac.ixteria.db.logistics.cinii;

import jp.ac.ixteria.db.logistics.Logistics;

/**
 * CiNii Articles の NAID．
 */
public class NAID {
	public static final Logistics.IdHandler idHandler
		= new Logistics.IdHandler("ci.nii.ac.jp", "NAID=%s", "^NAID=([0-9]{9,10})$", "https://ci.nii.ac.jp/naid/%s");
}
