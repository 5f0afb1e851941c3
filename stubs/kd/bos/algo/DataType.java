// Stand-in for the host platform's API (kd.bos.algo): in-memory, only the members this library calls.
package kd.bos.algo;

import java.io.Serializable;

import kd.bos.algo.datatype.NumericType;

public class DataType implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final DataType StringType = new DataType("String");
	public static final DataType BooleanType = new DataType("Boolean");
	public static final DataType DateType = new DataType("Date");
	public static final DataType TimestampType = new DataType("Timestamp");
	public static final DataType IntegerType = new NumericType("Integer");
	public static final DataType LongType = new NumericType("Long");
	public static final DataType BigDecimalType = new NumericType("BigDecimal");
	public static final DataType DoubleType = new NumericType("Double");
	/** Type of a bare null literal. */
	static final DataType AnyType = new DataType("Any");

	private final String name;

	protected DataType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
