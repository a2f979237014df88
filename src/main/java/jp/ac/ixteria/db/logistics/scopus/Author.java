package jp.ac.ixteria.db.logistics.scopus;

import jp.ac.ixteria.db.logistics.Scopus;

/**
 * Scopus の著者．著者の文書 "author=…" は，その論文の EID の参照の並び「Article」を持つ．
 */
public class Author {
	/**
	 * This is the same instance as Scopus.auidHandler, not a separate handler.
	 */
	public static final Scopus.AuthorIdHandler idHandler = Scopus.auidHandler;
}
