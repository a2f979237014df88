/*
 * Reads journal-level Scopus data from a source dictionary: the per-year CiteScore subject ranks
 * and the Nature Index flag. A null dictionary makes the percentile -1 and the flag false.
 */
package jp.ac.ixteria.db.logistics.scopus;

import java.util.Set;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;

/**
 * Scopus の雑誌(source)．雑誌の文書の「Scopus」の辞書で，年ごとの「年/SJR」「年/SNIP」
 * 「年/CiteScore」と，分野ごとの順位の辞書の並び「年/CiteScore/SubjectRank」(「Code」「Rank」
 * 「Percentile」)，Nature Index の対象かどうか「NatureIndexed」を持つ．
 */
public class Source {
	/** 雑誌の Source ID の扱い． */
	public static final Logistics.IdHandler idHandler
		= new Logistics.IdHandler(Scopus.SystemId, "source=%s", "^source=([0-9]+)$", null);

	private final UDict dict;

	/** id は雑誌の識別子(使わない)． */
	public Source(UDict dict, UTLFId id) {
		this.dict = dict;
	}

	/**
	 * year 年の分野ごとの CiteScore の百分位の最大．codes(null なら全部)の分野のものだけ．
	 * 無ければ -1．
	 */
	public double getMaximumPercentile(int year, Set<String> codes) throws UTLFException {
		double max = -1;
		if(dict == null) return max;
		// The path is the year, CiteScore, SubjectRank, with the year turned into its decimal
		// text.
		for(UDict rank : dict.getObjectList(UDict.class, new UPath("" + year, "CiteScore", "SubjectRank"))) {
			// A rank without Code is compared as the empty string, so it passes a filter only if
			// that filter contains "".
			if(codes != null && !codes.contains(rank.getText("Code", ""))) continue;
			// Example: percentiles 85 and 92 under allowed codes give 92; a rank missing
			// Percentile counts as -1 and never raises the result.
			max = Math.max(max, rank.getReal(new UPath("Percentile"), -1));
		}
		return max;
	}

	public boolean isNatureIndexed() throws UTLFException {
		return dict != null && dict.getBoolean("NatureIndexed", false);
	}
}
