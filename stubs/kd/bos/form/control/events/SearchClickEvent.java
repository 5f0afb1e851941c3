// Stand-in for the host platform's API (the search event of a filter container): the filter values of the search,
// by kind ("filter" for common filters, "customfilter" for custom ones), each a list of
// {"FieldName": [...], "Value": [...]} maps.
package kd.bos.form.control.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchClickEvent {

    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.filterValues = filterValues == null ? new HashMap<>() : filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
