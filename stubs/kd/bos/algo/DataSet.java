// Stand-in for the host platform's API (kd.bos.algo): in-memory, only the members this library calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Rows in memory with a RowMeta. Reading (next, iterator, forEach) consumes rows; the operations
 * work on the rows not yet read and return new DataSets; copy() leaves this one unread.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
	final RowMeta meta;
	final List<Object[]> rows;
	private int pos;

	DataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = rows;
	}

	List<Object[]> rest() {
		return rows.subList(pos, rows.size());
	}

	public RowMeta getRowMeta() {
		return meta;
	}

	@Override
	public boolean hasNext() {
		return pos < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new Row(meta, rows.get(pos++));
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	public boolean isEmpty() {
		return !hasNext();
	}

	/**
	 * Close only marks every row as read, which leaves the DataSet empty; nothing is released,
	 * because the rows are a plain list rather than a result of the platform's engine.
	 */
	@Override
	public void close() {
		pos = rows.size();
	}

	public DataSet copy() {
		return new DataSet(meta, new ArrayList<>(rest()));
	}

	public DataSet filter(String expr) {
		Expr e = Expr.parse(expr, meta);
		List<Object[]> out = new ArrayList<>();
		for (Object[] r : rest()) {
			if (Expr.truth(e.eval(r))) {
				out.add(r);
			}
		}
		return new DataSet(meta, out);
	}

	public DataSet select(String... fields) {
		return project(Expr.parseSelect(fields, meta));
	}

	DataSet project(List<Expr> exprs) {
		List<Object[]> out = new ArrayList<>();
		for (Object[] r : rest()) {
			Object[] v = new Object[exprs.size()];
			for (int i = 0; i < v.length; i++) {
				v[i] = exprs.get(i).eval(r);
			}
			out.add(v);
		}
		return new DataSet(Expr.meta(exprs), out);
	}

	public DataSet addField(String expr, String alias) {
		return addFields(new String[] { expr }, new String[] { alias });
	}

	public DataSet addFields(String[] exprs, String[] aliases) {
		List<Expr> list = new ArrayList<>();
		for (int i = 0; i < meta.size(); i++) {
			list.add(Expr.column(meta, i));
		}
		for (int i = 0; i < exprs.length; i++) {
			Expr e = Expr.parseSelect(new String[] { exprs[i] + " as " + aliases[i] }, meta).get(0);
			list.add(e);
		}
		return project(list);
	}

	public GroupbyDataSet groupBy(String[] fields) {
		return new GroupbyDataSet(this, fields);
	}

	public JoinDataSet join(DataSet other) {
		return join(other, JoinType.INNER);
	}

	public JoinDataSet join(DataSet other, JoinType type) {
		return new JoinDataSet(this, other, type);
	}

	public JoinDataSet leftJoin(DataSet other) {
		return join(other, JoinType.LEFT);
	}

	/** Rows of this then of the others, under this RowMeta; the column counts must agree. */
	public DataSet union(DataSet... others) {
		List<Object[]> out = new ArrayList<>(rest());
		for (DataSet o : others) {
			if (o.meta.size() != meta.size()) {
				throw new IllegalArgumentException("union of " + Arrays.toString(meta.getFieldNames()) + " and "
						+ Arrays.toString(o.meta.getFieldNames()));
			}
			out.addAll(o.rest());
		}
		return new DataSet(meta, out);
	}

	public DataSet distinct() {
		Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
		for (Object[] r : rest()) {
			seen.putIfAbsent(key(r, null), r);
		}
		return new DataSet(meta, new ArrayList<>(seen.values()));
	}

	/** Fields as "name", "name asc" or "name desc". */
	public DataSet orderBy(String[] fields) {
		Comparator<Object[]> cmp = (a, b) -> 0;
		for (String f : fields) {
			String[] parts = f.trim().split("\\s+");
			int idx = meta.getFieldIndex(parts[0]);
			boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
			Comparator<Object[]> c = (a, b) -> Expr.order(a[idx], b[idx]);
			cmp = cmp.thenComparing(desc ? c.reversed() : c);
		}
		List<Object[]> out = new ArrayList<>(rest());
		out.sort(cmp);
		return new DataSet(meta, out);
	}

	/** Number of non-null values of the field (of distinct ones when distinct is set). */
	public int count(String field, boolean distinct) {
		int idx = meta.getFieldIndex(field);
		Set<Object> values = new HashSet<>();
		int n = 0;
		for (Object[] r : rest()) {
			if (r[idx] != null && (!distinct || values.add(Expr.key(r[idx])))) {
				n++;
			}
		}
		return n;
	}

	/** Keeps the unread rows under a cache id that Algo.getCacheDataSet finds. */
	public CachedDataSet cache(CacheHint hint) {
		return new CachedDataSet(meta, new ArrayList<>(rest()));
	}

	static List<Object> key(Object[] r, int[] idx) {
		List<Object> k = new ArrayList<>();
		for (int i = 0; i < (idx == null ? r.length : idx.length); i++) {
			k.add(Expr.key(r[idx == null ? i : idx[i]]));
		}
		return k;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(Arrays.toString(meta.getFieldNames()));
		for (Object[] r : rest()) {
			sb.append('\n').append(Arrays.toString(r));
		}
		return sb.toString();
	}
}
