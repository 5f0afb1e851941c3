// Stand-in for the host platform's API (kd.bos.algox): in-memory, only the members this library calls.
package kd.bos.algox;

import java.util.List;
import java.util.function.Supplier;

import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

/** A job's data: the rows are computed when the session commits. */
public class DataSetX {
	final JobSession session;
	final RowMeta meta;
	final Supplier<List<Object[]>> rows;

	DataSetX(JobSession session, RowMeta meta, Supplier<List<Object[]>> rows) {
		this.session = session;
		this.meta = meta;
		this.rows = rows;
	}

	public RowMeta getRowMeta() {
		return meta;
	}

	public GroupbyDataSetX groupBy(String[] fields) {
		return new GroupbyDataSetX(this, fields);
	}

	public void output(DataSetOutput output) {
		session.outputs.put(output.getId(), this);
	}
}
