package jp.ac.ixteria.db.utlf;

/**
 * 文字列から UTLFId を作るもの．
 */
public interface UTLFIdSpi {
	/**
	 * Two ways to build an id: from one string, or from an array of strings.
	 */
	UTLFId createId(String id);

	UTLFId createId(String[] id);
}
