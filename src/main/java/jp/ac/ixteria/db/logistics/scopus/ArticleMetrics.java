/*
 * Looks up SciVal metrics for a Scopus article. The handler turns an EID into its local id, builds
 * the "metrics/eid=…" identifier, resolves that document and copies FWCI and CitationBenchmark
 * into a Values object.
 */
package jp.ac.ixteria.db.logistics.scopus;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;

/**
 * Scopus の論文の指標(SciVal)．論文の指標の文書 "metrics/eid=…" は「FWCI」
 * (Field-Weighted Citation Impact)と「CitationBenchmark」(被引用数の百分位)を持つ．
 */
public class ArticleMetrics {
	/** 指標の値．無いものは -1． */
	public static class Values {
		/**
		 * Field-Weighted Citation Impact, or -1 when the document lacks it.
		 */
		public double v_fwci;
		public double v_cb;
	}

	/** 論文の指標の文書の扱い． */
	public static class MetricsHandler extends Logistics.DefaultUTLFHandler {
		MetricsHandler() {
			super(Scopus.SystemId, "metrics/eid=%s", "^metrics/eid=(2-s2\\.0-[0-9]+)$", null);
		}

		/** 論文(EID)の指標．文書が無ければ null． */
		public Values getMetricValues(UTLFId eid) {
			// Takes the first captured group of the EID; an identifier that is not an EID gives
			// null, so no lookup is tried.
			String lid = Scopus.eidHandler.getLocalId(eid, 1);
			if(lid == null) return null;
			UTLF u = resolve(createId(lid), null);
			UDict dict = u != null ? u.getContentDict() : null;
			if(dict == null) return null;
			Values values = new Values();
			// A read failure on either value discards both and returns null rather than a
			// half-filled result.
			try {
				values.v_fwci = dict.getReal(new UPath("FWCI"), -1);
				values.v_cb = dict.getReal(new UPath("CitationBenchmark"), -1);
			} catch(UTLFException ex) {
				System.err.println("ArticleMetrics: " + eid + ": " + ex);
				return null;
			}
			return values;
		}
	}

	public static final MetricsHandler idHandler = new MetricsHandler();
}
