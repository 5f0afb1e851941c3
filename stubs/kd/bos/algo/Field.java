// Stand-in for the host platform's API (kd.bos.algo): in-memory, only the members this library calls.
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final DataType dataType;

	public Field(String alias, DataType dataType) {
		this.name = alias;
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return name;
	}

	public DataType getDataType() {
		return dataType;
	}

	/** Fields are the same column when their names match without regard to case. */
	@Override
	public boolean equals(Object o) {
		return o instanceof Field && ((Field) o).name.equalsIgnoreCase(name);
	}

	@Override
	public int hashCode() {
		return name.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return name + ":" + dataType;
	}
}
