// Stand-in for the host platform's API (kd.bos.algo): in-memory, only the members this library calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** groupBy(fields) with its aggregates; finish() gives one row per group, in first-seen order. */
public class GroupbyDataSet {
	private final DataSet src;
	private final int[] keys;
	/** kind ("sum", "max", "count", "minP"), source field index, projected field index, alias. */
	private final List<Object[]> aggs = new ArrayList<>();

	GroupbyDataSet(DataSet src, String[] fields) {
		this.src = src;
		this.keys = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			keys[i] = src.meta.getFieldIndex(fields[i]);
		}
	}

	/**
	 * Only sum, max, count and minP exist here, whereas the platform's GroupbyDataSet also has
	 * others such as min and avg.
	 */
	public GroupbyDataSet sum(String field) {
		return sum(field, field);
	}

	public GroupbyDataSet sum(String field, String alias) {
		int i = src.meta.getFieldIndex(field);
		aggs.add(new Object[] { "sum", i, i, alias });
		return this;
	}

	public GroupbyDataSet max(String field) {
		int i = src.meta.getFieldIndex(field);
		aggs.add(new Object[] { "max", i, i, field });
		return this;
	}

	public GroupbyDataSet count(String alias) {
		aggs.add(new Object[] { "count", -1, -1, alias });
		return this;
	}

	/** The value of projectField in the row where field is least. */
	public GroupbyDataSet minP(String field, String projectField) {
		aggs.add(new Object[] { "minP", src.meta.getFieldIndex(field), src.meta.getFieldIndex(projectField), projectField });
		return this;
	}

	public DataSet finish() {
		Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
		for (Object[] r : src.rest()) {
			groups.computeIfAbsent(DataSet.key(r, keys), k -> new ArrayList<>()).add(r);
		}
		Field[] fields = new Field[keys.length + aggs.size()];
		for (int i = 0; i < keys.length; i++) {
			fields[i] = src.meta.getField(keys[i]);
		}
		for (int a = 0; a < aggs.size(); a++) {
			Object[] agg = aggs.get(a);
			DataType t = "count".equals(agg[0]) ? DataType.LongType : src.meta.getField((Integer) agg[2]).getDataType();
			fields[keys.length + a] = new Field((String) agg[3], t);
		}
		List<Object[]> out = new ArrayList<>();
		for (List<Object[]> rows : groups.values()) {
			Object[] v = new Object[fields.length];
			for (int i = 0; i < keys.length; i++) {
				v[i] = rows.get(0)[keys[i]];
			}
			for (int a = 0; a < aggs.size(); a++) {
				v[keys.length + a] = Expr.convert(aggregate(aggs.get(a), rows), fields[keys.length + a].getDataType());
			}
			out.add(v);
		}
		return new DataSet(new RowMeta(fields), out);
	}

	private static Object aggregate(Object[] agg, List<Object[]> rows) {
		int f = (Integer) agg[1];
		if ("count".equals(agg[0])) {
			return (long) rows.size();
		}
		BigDecimal sum = null;
		Object[] best = null;
		for (Object[] r : rows) {
			Object v = r[f];
			if (v == null) {
				continue;
			}
			if ("sum".equals(agg[0])) {
				sum = sum == null ? Expr.toBigDecimal(v) : sum.add(Expr.toBigDecimal(v));
			} else if (best == null || ("max".equals(agg[0]) ? Expr.order(v, best[f]) > 0 : Expr.order(v, best[f]) < 0)) {
				best = r;
			}
		}
		return "sum".equals(agg[0]) ? sum : best == null ? null : best[(Integer) agg[2]];
	}
}
