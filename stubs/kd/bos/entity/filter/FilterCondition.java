// Stand-in for the host platform's API (kd.bos.entity.filter.FilterCondition): a saved filter scheme, a list of rows
// (stored as JSON and read back with SerializationUtils.fromJsonString).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
