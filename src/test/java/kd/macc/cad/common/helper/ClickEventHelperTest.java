/*
 * Checks ClickEventHelper's two jobs. It reads private fields of a filter container object, given
 * its class and instance, and it removes a custom filter by field name from a search click's
 * filter values. The removal works on the event's own lists, which the test reads back afterwards.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;

public class ClickEventHelperTest {

    /** A filter container's state, held in private fields as the read-out expects. */
    private static class FilterState {
        private final Object selectedCommomFilterFieldValues = Arrays.asList(7L);
        private final Map<String, List<Object>> commonFilters = new HashMap<>();
    }

    /**
     * Builds one custom filter in the shape the event holds: FieldName and Value lists of one item
     * each, wrapped in ArrayList so they stay mutable.
     */
    private static Map<String, List<Object>> customFilter(String field, Object value) {
        Map<String, List<Object>> filter = new HashMap<>();
        filter.put("FieldName", new ArrayList<>(Arrays.asList(field)));
        filter.put("Value", new ArrayList<>(Arrays.asList(value)));
        return filter;
    }

    /** Private selections are read out, and only the last custom filter on the field is removed. */
    @Test
    public void readsSelectionsAndRemovesLastCustomFilterOfField() {
        FilterState state = new FilterState();
        assertSame(state.selectedCommomFilterFieldValues, ClickEventHelper.getSelectValue(FilterState.class, state));
        assertSame(state.commonFilters, ClickEventHelper.getCommonFilters(FilterState.class, state));

        // Two costcenter filters, with values 1 and 3, sit around a material filter with value 2.
        // Removing costcenter is expected to drop only the later one (value 3), leaving 1 and 2 in
        // order. The outer list is an ArrayList because the helper removes from it in place.
        List<Map<String, List<Object>>> custom = new ArrayList<>(Arrays.asList(
                customFilter("costcenter", 1L), customFilter("material", 2L), customFilter("costcenter", 3L)));
        Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
        values.put("customfilter", custom);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(values));

        ClickEventHelper.deleteCustomFilter(args, "costcenter");

        List<Map<String, List<Object>>> left = args.getSearchClickEvent().getFilterValues().get("customfilter");
        assertEquals(2, left.size());
        assertEquals(Arrays.asList(1L), left.get(0).get("Value"));
        assertEquals(Arrays.asList(2L), left.get(1).get("Value"));
    }
}
