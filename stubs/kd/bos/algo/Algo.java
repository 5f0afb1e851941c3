// Stand-in for the host platform's API (kd.bos.algo): in-memory, only the members this library calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Algo {
	private final String algoKey;

	private Algo(String algoKey) {
		this.algoKey = algoKey;
	}

	public static Algo create(String algoKey) {
		return new Algo(algoKey);
	}

	public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
		List<Object[]> list = new ArrayList<>();
		rows.forEachRemaining(list::add);
		return new DataSet(meta, list);
	}

	/**
	 * Finds only caches made in this process, and they never expire, unlike the platform's shared
	 * cache.
	 */
	public static CachedDataSet getCacheDataSet(String cacheId) {
		CachedDataSet cached = cacheId == null ? null : CachedDataSet.CACHE.get(cacheId);
		if (cached == null) {
			throw new IllegalArgumentException("No cached DataSet " + cacheId);
		}
		return cached;
	}

	@Override
	public String toString() {
		return algoKey;
	}
}
