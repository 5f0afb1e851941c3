// Stand-in for the host platform's API (kd.bos.algo): in-memory, only the members this library calls.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;

public class DataSetInput {
	private final DataSet dataSet;

	public DataSetInput(DataSet dataSet) {
		this.dataSet = dataSet;
	}

	public DataSet getDataSet() {
		return dataSet;
	}
}
