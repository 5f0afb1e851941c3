// Stand-in for the host platform's API (kd.bos.algo): in-memory, only the members this library calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
	private final RowMeta meta;
	private final Object[] values;

	Row(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	public Object get(int index) {
		return values[index];
	}

	public Object get(String field) {
		return values[meta.getFieldIndex(field)];
	}

	public String getString(String field) {
		Object v = get(field);
		return v == null ? null : Expr.str(v);
	}

	public Long getLong(String field) {
		return Expr.toLong(get(field));
	}

	public Integer getInteger(String field) {
		Long v = getLong(field);
		return v == null ? null : v.intValue();
	}

	public BigDecimal getBigDecimal(String field) {
		return Expr.toBigDecimal(get(field));
	}

	public Boolean getBoolean(String field) {
		Object v = get(field);
		return v == null ? null : Expr.truth(v);
	}

	public Date getDate(String field) {
		return Expr.toDate(get(field));
	}

	@Override
	public String toString() {
		return java.util.Arrays.toString(values);
	}
}
