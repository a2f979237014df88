/*
 * Exposes the Scopus EID handler under the article-identifier class name.
 */
package jp.ac.ixteria.db.logistics.scopus;

import jp.ac.ixteria.db.logistics.Scopus;

/**
 * Scopus の論文の EID．
 */
public class eid {
	public static final Scopus.ArticleIdHandler idHandler = Scopus.eidHandler;
}
