// Stand-in for the host platform's API (kd.bos.algox): in-memory, only the members this library calls.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;

/** Runs its jobs in this process when committed; outputs are then read back by id. */
public class JobSession {
	private final String name;
	final Map<String, DataSetX> outputs = new LinkedHashMap<>();
	private final Map<String, List<Object[]>> results = new HashMap<>();

	JobSession(String name) {
		this.name = name;
	}

	public DataSetX fromInput(DataSetInput input) {
		DataSet ds = input.getDataSet();
		return new DataSetX(this, ds.getRowMeta(), () -> {
			List<Object[]> rows = new ArrayList<>();
			int n = ds.getRowMeta().getFields().length;
			for (Row row : ds.copy()) {
				Object[] v = new Object[n];
				for (int i = 0; i < n; i++) {
					v[i] = row.get(i);
				}
				rows.add(v);
			}
			return rows;
		});
	}

	/**
	 * The timeout is ignored: each output's rows are computed in this thread before commit
	 * returns, whereas AlgoX waits at most that long for the submitted job.
	 */
	public void commit(int timeout, TimeUnit unit) {
		for (Map.Entry<String, DataSetX> e : outputs.entrySet()) {
			results.put(e.getKey(), e.getValue().rows.get());
		}
	}

	public DataSet readDataSet(String outputId) {
		List<Object[]> rows = results.get(outputId);
		if (rows == null) {
			throw new IllegalStateException("Output " + outputId + " of session " + name + " is not committed");
		}
		return Algo.create(name).createDataSet(rows.iterator(), outputs.get(outputId).getRowMeta());
	}
}
