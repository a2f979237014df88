/*
 * Contract for fetching the UTLF document an ID names, with an optional retrieval mode and a cache
 * size.
 */
package jp.ac.ixteria.db.utlf;

import java.io.IOException;

/**
 * UTLFId の指す UTLF 文書を取り出すもの．
 */
public interface UTLFResolver {
	UTLF resolve(UTLFId id) throws UTLFException, IOException;

	UTLF resolve(UTLFId id, int mode) throws UTLFException, IOException;

	/** 取り出した文書を覚えておく数 */
	void setCacheCapacity(int capacity);
}
