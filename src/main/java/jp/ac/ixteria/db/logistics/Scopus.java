/*
 * Declares Scopus handlers for article EIDs and author ids, both under the system id Scopus.com,
 * and id classes built on each handler. AuthorIdHandler resolves an author document and turns its
 * "Article" references into EIDs under eidHandler. ScopusArticleId can also rebind the local part
 * of an id from any other handler.
 */
package jp.ac.ixteria.db.logistics;

import java.util.LinkedHashSet;
import java.util.Set;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UReference;

/**
 * Scopus(Elsevier)．
 */
public class Scopus {
	public static final String SystemId = "Scopus.com";

	/** 論文の EID("2-s2.0-" に数字)の扱い．数字だけでも読む． */
	public static class ArticleIdHandler extends Logistics.DefaultUTLFHandler {
		ArticleIdHandler() {
			super(SystemId, "eid=%s", "^eid=(2-s2\\.0-[0-9]+)$", "https://www.scopus.com/record/display.uri?eid=%s&origin=inward");
		}

		@Override
		public String modifyIDText(String text) {
			String s = super.modifyIDText(text);
			// Bare digits get the prefix, so "85012345678" becomes "2-s2.0-85012345678" and
			// matches the pattern. Any other text passes through unchanged.
			return s != null && s.matches("[0-9]+") ? "2-s2.0-" + s : s;
		}
	}

	/** 著者ID(数字)の扱い．著者の文書(scopus.Author)は UTLF リポジトリにある． */
	public static class AuthorIdHandler extends Logistics.DefaultUTLFHandler {
		AuthorIdHandler() {
			super(SystemId, "author=%s", "^author=([0-9]+)$", "https://www.scopus.com/authid/detail.url?authorId=%s");
		}

		/** 著者の論文の EID(著者の文書の「Article」)．文書が無ければ空． */
		public Set<Logistics.Id<ArticleIdHandler>> getArticleIds(UTLFId auid) {
			// A LinkedHashSet keeps the document's order and drops repeated EIDs.
			Set<Logistics.Id<ArticleIdHandler>> s_ids = new LinkedHashSet<>();
			// A document that does not resolve, or one with no content dictionary, gives the empty
			// set rather than null.
			UTLF u = resolve(auid, null);
			UDict dict = u != null ? u.getContentDict() : null;
			if(dict == null) return s_ids;
			for(UReference ur : dict.getObjectList(UReference.class, "Article")) {
				try {
					// Each reference's local part is re-wrapped under eidHandler. A reference that
					// fails to convert is printed to stderr and skipped, so the remaining ones are
					// still collected.
					s_ids.add(new Logistics.Id<>(eidHandler, ur.toUTLFId().getLocalPart()));
				} catch(UTLFException ex) {
					System.err.println(ex);
				}
			}
			return s_ids;
		}
	}

	public static final ArticleIdHandler eidHandler = new ArticleIdHandler();
	public static final AuthorIdHandler auidHandler = new AuthorIdHandler();

	/** 論文の EID． */
	public static class ScopusArticleId extends Logistics.Id<ArticleIdHandler> {
		public ScopusArticleId(String eid) {
			super(eidHandler, eidHandler.localPart(new String[]{ eid }));
		}

		/**
		 * Unlike the String constructor, this one takes the local part as it is, without passing
		 * it through localPart.
		 */
		public ScopusArticleId(Logistics.Id<?> id) {
			super(eidHandler, id.getLocalPart());
		}
	}

	/** 著者ID． */
	public static class ScopusAuId extends Logistics.Id<AuthorIdHandler> {
		public ScopusAuId(String auid) {
			super(auidHandler, auidHandler.localPart(new String[]{ auid }));
		}
	}
}
