// Stand-in for the host platform's API (kd.bos.algo): in-memory, only the members this library calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** join(other, type).on(left, right)....select(...).finish(): rows matched on equal keys (null never matches). */
public class JoinDataSet {
	private final DataSet left;
	private final DataSet right;
	private final JoinType type;
	private final List<String[]> on = new ArrayList<>();
	private String[] leftFields;
	private String[] rightFields;

	JoinDataSet(DataSet left, DataSet right, JoinType type) {
		this.left = left;
		this.right = right;
		this.type = type;
	}

	public JoinDataSet on(String leftField, String rightField) {
		on.add(new String[] { leftField, rightField });
		return this;
	}

	/** Fields of either side; a name on both sides is the left one. */
	public JoinDataSet select(String[] fields) {
		this.leftFields = fields;
		this.rightFields = null;
		return this;
	}

	/** Left fields, then right fields; a name missing on its side is taken from the other side. */
	public JoinDataSet select(String[] leftFields, String[] rightFields) {
		this.leftFields = leftFields;
		this.rightFields = rightFields;
		return this;
	}

	public DataSet finish() {
		int[] lk = new int[on.size()], rk = new int[on.size()];
		for (int i = 0; i < lk.length; i++) {
			lk[i] = left.meta.getFieldIndex(on.get(i)[0]);
			rk[i] = right.meta.getFieldIndex(on.get(i)[1]);
		}
		Map<List<Object>, List<Integer>> index = new HashMap<>();
		List<Object[]> rrows = right.rest();
		for (int j = 0; j < rrows.size(); j++) {
			List<Object> k = DataSet.key(rrows.get(j), rk);
			if (!k.contains(null)) {
				index.computeIfAbsent(k, x -> new ArrayList<>()).add(j);
			}
		}
		int ln = left.meta.size(), rn = right.meta.size();
		List<Object[]> pairs = new ArrayList<>();
		Set<Integer> matched = new HashSet<>();
		for (Object[] l : left.rest()) {
			List<Integer> js = index.get(DataSet.key(l, lk));
			if (js != null) {
				for (int j : js) {
					pairs.add(new Object[] { l, rrows.get(j) });
					matched.add(j);
				}
			} else if (type == JoinType.LEFT) {
				pairs.add(new Object[] { l, new Object[rn] });
			}
		}
		if (type == JoinType.RIGHT) {
			for (int j = 0; j < rrows.size(); j++) {
				if (!matched.contains(j)) {
					pairs.add(new Object[] { new Object[ln], rrows.get(j) });
				}
			}
		}
		RowMeta lr = concat(left.meta, right.meta), rl = concat(right.meta, left.meta);
		String[] fields = leftFields;
		if (fields == null) {
			fields = new RowMeta(new LinkedHashSet<>(Arrays.asList(lr.getFields())).toArray(new Field[0])).getFieldNames();
		}
		List<Expr> le = Expr.parseSelect(fields, lr);
		List<Expr> re = rightFields == null ? new ArrayList<>() : Expr.parseSelect(rightFields, rl);
		List<Expr> all = new ArrayList<>(le);
		all.addAll(re);
		List<Object[]> out = new ArrayList<>();
		for (Object[] p : pairs) {
			Object[] l = (Object[]) p[0], r = (Object[]) p[1];
			Object[] lrRow = concat(l, r), rlRow = concat(r, l);
			Object[] v = new Object[all.size()];
			for (int i = 0; i < v.length; i++) {
				v[i] = i < le.size() ? le.get(i).eval(lrRow) : re.get(i - le.size()).eval(rlRow);
			}
			out.add(v);
		}
		RowMeta meta = Expr.meta(all);
		return new DataSet(meta, out);
	}

	private static RowMeta concat(RowMeta first, RowMeta second) {
		Field[] both = Arrays.copyOf(first.getFields(), first.size() + second.size());
		System.arraycopy(second.getFields(), 0, both, first.size(), second.size());
		return new RowMeta(both);
	}

	private static Object[] concat(Object[] first, Object[] second) {
		Object[] both = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		return both;
	}
}
