// Stand-in for the host platform's API (kd.bos.algo): in-memory, only the members this library calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Rows kept in this process under a cache id (see DataSet.cache and Algo.getCacheDataSet). */
public class CachedDataSet {
	static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

	private final String cacheId = UUID.randomUUID().toString();
	private final RowMeta meta;
	private final List<Object[]> rows;

	CachedDataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = rows;
		CACHE.put(cacheId, this);
	}

	public String getCacheId() {
		return cacheId;
	}

	public DataSet toDataSet(Algo algo, boolean autoClose) {
		return new DataSet(meta, new ArrayList<>(rows));
	}
}
