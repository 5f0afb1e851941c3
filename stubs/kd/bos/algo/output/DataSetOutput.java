// Stand-in for the host platform's API (kd.bos.algo): in-memory, only the members this library calls.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

public class DataSetOutput {
	private final String id = UUID.randomUUID().toString();
	private final RowMeta rowMeta;

	public DataSetOutput(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	public String getId() {
		return id;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}
}
