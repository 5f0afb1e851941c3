// Stand-in for the host platform's API (kd.bos.algo): in-memory, only the members this library calls.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

public class DataSetOutput {
	private final String id = UUID.randomUUID().toString();

	/** The rows' meta is the job's own (DataSetX.getRowMeta); only the id is kept. */
	public DataSetOutput(RowMeta rowMeta) {
	}

	public String getId() {
		return id;
	}
}
