// Stand-in for the host platform's API (kd.bos.form.events.FilterContainerSearchClickArgs): in-memory, only the
// members this library calls.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs {

    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /** The values chosen for the named field (an ArrayList), or null when it has none. */
    public Object getFilterValue(String fieldName) {
        for (List<Map<String, List<Object>>> filters : searchClickEvent.getFilterValues().values()) {
            if (filters == null) {
                continue;
            }
            for (Map<String, List<Object>> filter : filters) {
                List<Object> names = filter.get("FieldName");
                if (names != null && names.contains(fieldName) && filter.get("Value") != null) {
                    return new ArrayList<>(filter.get("Value"));
                }
            }
        }
        return null;
    }
}
