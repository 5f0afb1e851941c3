// Stand-in for the host platform's API (kd.bos.algo): in-memory, only the members this library calls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class NumericType extends DataType {
	private static final long serialVersionUID = 1L;

	public NumericType(String name) {
		super(name);
	}
}
