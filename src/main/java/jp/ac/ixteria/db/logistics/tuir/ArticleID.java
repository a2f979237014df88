/*
 * Handles institutional-repository item identifiers of the form ID=<digits> and builds the item's
 * page address in Japanese and in English from the numeric local part.
 */
package jp.ac.ixteria.db.logistics.tuir;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * 機関リポジトリの資料ID．
 */
public class ArticleID {
	public static final Logistics.IdHandler idHandler
		= new Logistics.IdHandler("TUIR.example", "ID=%s", "^ID=([0-9]+)$", null);

	/** 資料のページの URL(日本語と英語)．資料ID でなければ空． */
	public static MLText getArticleURL(UTLFId id) {
		String lid = idHandler.getLocalId(id, 1);
		// An identifier that does not match the pattern gives an empty MLText, never null.
		if(lid == null) return new MLText();
		return new MLText("https://repository.example/ja/" + lid, "https://repository.example/en/" + lid);
	}
}
