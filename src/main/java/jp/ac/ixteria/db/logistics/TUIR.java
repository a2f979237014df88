/*
 * Keeps an in-memory map from EDB achievement ids to repository article ids. retrieveArticleList
 * fills the map from the UTLF resolver set in Logistics, and retrieveArticleID reads it. Until a
 * load has run, and after a failed one, every lookup returns null. The map is synchronized, but a
 * reload clears it before filling, so concurrent readers can see it empty or only partly filled.
 */
package jp.ac.ixteria.db.logistics;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.logistics.tuir.ArticleID;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.UTLFResolver;
import jp.ac.ixteria.db.utlf.content.UDict;

/**
 * 機関リポジトリ(TUIR)．登録された資料の一覧(UTLF リポジトリの "list=articles" の文書の
 * 「Article」の辞書，「ID」が資料ID，「EID」が EDB の業績の識別子)から，EDB の業績の資料を引く．
 */
public class TUIR {
	/**
	 * The fixed document id of the article list, under the repository article handler's system id.
	 */
	private static final UTLFId ID_ArticleList = new UTLFId("list=articles", ArticleID.idHandler.getSystemId());
	private static final Map<UTLFId, Logistics.Id<Logistics.IdHandler>> m_eid2article = Collections.synchronizedMap(new HashMap<>());

	public static MLText getName() {
		return new MLText("機関リポジトリ", "Institutional Repository");
	}

	/** 資料の一覧を UTLF リポジトリ(Logistics.setUTLFResolver のもの)から読む． */
	public static void retrieveArticleList() {
		// Clearing first means a failed load leaves the map empty rather than holding the previous
		// list.
		m_eid2article.clear();
		UTLFResolver resolver = Logistics.getUTLFResolver();
		UDict dict = null;
		try {
			// A missing resolver is treated the same as a missing list.
			UTLF u = resolver != null ? resolver.resolve(ID_ArticleList) : null;
			if(u != null) dict = u.getContentDict();
		} catch(UTLFException | IOException ex) {
			// Read errors are printed and then fall through to the no-list branch below, so the
			// map stays empty.
			System.err.println("TUIR.retrieveArticleList: " + ex);
		}
		if(dict == null) {
			System.err.println("TUIR.retrieveArticleList: no article list (" + ID_ArticleList + ")");
			return;
		}
		for(UDict d : dict.getObjectList(UDict.class, "Article")) {
			// Missing fields read as "". An entry whose ID fails the handler's check is skipped.
			String id = d.getText("ID", "");
			String eid = d.getText("EID", "");
			if(!ArticleID.idHandler.checkIDText(id)) continue;
			try {
				// An entry whose conversion throws UTLFException is printed and dropped alone.
				// When two entries share an EID, the later one replaces the earlier.
				m_eid2article.put(new UTLFId(eid), new Logistics.Id<>(ArticleID.idHandler, ArticleID.idHandler.localPart(new String[]{ id })));
			} catch(UTLFException ex) {
				System.err.println("TUIR.retrieveArticleList: " + ex);
			}
		}
	}

	/** EDB の業績の資料ID．無ければ null． */
	public static Logistics.Id<Logistics.IdHandler> retrieveArticleID(UTLFId eid) {
		return m_eid2article.get(eid);
	}
}
