/*
 * Fetches documents through a UTLFRepositoryClient and keeps the results in an access-ordered map,
 * including null for a missing document. The map drops its least recently used entry once it grows
 * past capacity.
 */
package jp.ac.ixteria.db.utlf.repository;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.UTLFResolver;

/**
 * UTLF リポジトリから識別子の文書を取り出す．取り出した文書(無かったことも)を，最近使った順に
 * setCacheCapacity の数まで覚えておく．mode は取り出し方(1: 包みを解いた中身)で，フォルダの文書は
 * 中身だけなのでどの mode でも同じ文書になる．
 */
public class UTLFRepositoryResolver implements UTLFResolver {
	private final UTLFRepositoryClient client;
	private final int mode;
	private int capacity = 0;
	/**
	 * Access order (the third argument, true) moves an entry to the end on each get, so the eldest
	 * is the least recently used. capacity is read on every insertion.
	 */
	private final Map<String, UTLF> cache = Collections.synchronizedMap(new LinkedHashMap<String, UTLF>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, UTLF> eldest) {
			return size() > capacity;
		}
	});

	public UTLFRepositoryResolver(UTLFRepositoryClient client, int mode) {
		this.client = client;
		this.mode = mode;
	}

	@Override
	public UTLF resolve(UTLFId id) throws UTLFException, IOException {
		return resolve(id, mode);
	}

	@Override
	public UTLF resolve(UTLFId id, int mode) throws UTLFException, IOException {
		// Example: mode 1 and ID "a/S" give key "1:a/S", so the same ID fetched in another mode is
		// cached separately.
		String key = mode + ":" + id;
		// Uses containsKey rather than a null check, so a cached null for a missing document is
		// returned without asking the client again.
		if(cache.containsKey(key)) return cache.get(key);
		UTLF u = client != null ? client.retrieve(id) : null;
		// With capacity 0 nothing is cached. After capacity is lowered, each later put removes
		// only one old entry.
		if(capacity > 0) cache.put(key, u);
		return u;
	}

	@Override
	public void setCacheCapacity(int capacity) {
		this.capacity = capacity;
	}
}
