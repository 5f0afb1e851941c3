// Stand-in for the host platform's API (kd.bos.algox): in-memory, only the members this library calls.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** Called once per group of rows; emits result rows of getResultRowMeta() to the collector. */
public abstract class GroupReduceFunction implements Serializable {
	private static final long serialVersionUID = 1L;
	private RowMeta sourceRowMeta;

	public abstract RowMeta getResultRowMeta();

	public abstract void reduce(Iterable<RowX> rows, Collector collector);

	public RowMeta getSourceRowMeta() {
		return sourceRowMeta;
	}

	void setSourceRowMeta(RowMeta sourceRowMeta) {
		this.sourceRowMeta = sourceRowMeta;
	}
}
