// Stand-in for the host platform's API (kd.bos.algox): in-memory, only the members this library calls.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSetX {
	private final DataSetX src;
	private final String[] fields;

	GroupbyDataSetX(DataSetX src, String[] fields) {
		this.src = src;
		this.fields = fields;
	}

	public DataSetX reduceGroup(GroupReduceFunction function) {
		return new DataSetX(src.session, function.getResultRowMeta(), () -> {
			int[] idx = new int[fields.length];
			for (int i = 0; i < idx.length; i++) {
				idx[i] = src.meta.getFieldIndex(fields[i]);
			}
			Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
			for (Object[] r : src.rows.get()) {
				List<Object> key = new ArrayList<>();
				for (int i : idx) {
					key.add(r[i] instanceof Number ? new java.math.BigDecimal(r[i].toString()).stripTrailingZeros() : r[i]);
				}
				groups.computeIfAbsent(key, k -> new ArrayList<>()).add(new RowX(r.clone()));
			}
			List<Object[]> out = new ArrayList<>();
			function.setSourceRowMeta(src.meta);
			for (List<RowX> group : groups.values()) {
				function.reduce(group, row -> out.add(row.values));
			}
			return out;
		});
	}
}
