// Stand-in for the host platform's API (kd.bos.algox): in-memory, only the members this library calls.
package kd.bos.algox;

import java.io.Serializable;

public class RowX implements Serializable {
	private static final long serialVersionUID = 1L;
	final Object[] values;

	public RowX(int size) {
		this.values = new Object[size];
	}

	RowX(Object[] values) {
		this.values = values;
	}

	public Object get(int index) {
		return values[index];
	}

	public String getString(int index) {
		Object v = values[index];
		return v == null ? null : v.toString();
	}

	public void set(int index, Object value) {
		values[index] = value;
	}
}
