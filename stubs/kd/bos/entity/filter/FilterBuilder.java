// Stand-in for the host platform's API (kd.bos.entity.filter.FilterBuilder): turns a FilterCondition into one QFilter,
// joining its rows left to right by their logic; no rows give a null filter.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Joins each row onto the filter built so far, using that row's logic, so the first row's logic is
 * never read; the entity type argument is ignored.
 */
public class FilterBuilder {

    private final FilterCondition filterCondition;

    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            QFilter rowFilter = toQFilter(row);
            if (qFilter == null) {
                qFilter = rowFilter;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter.or(rowFilter);
            } else {
                qFilter.and(rowFilter);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private static QFilter toQFilter(SimpleFilterRow row) {
        String op = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
        List<Object> values = new ArrayList<>();
        if (row.getValue() != null) {
            for (FilterValue value : row.getValue()) {
                values.add(value.getValue());
            }
        }
        if (op.endsWith("in")) {
            return new QFilter(row.getFieldName(), op, values);
        }
        return new QFilter(row.getFieldName(), op, values.isEmpty() ? null : values.get(0));
    }
}
