// Stand-in for the host platform's API (kd.bos.entity.report.FilterInfo): the fields of a report's filter panel,
// read by name; a missing field reads as null (0 / false for the primitive getters).
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Values;

/**
 * Looks fields up by name ignoring case and takes the first match; getDynamicObject,
 * getDynamicObjectCollection and getDate only cast, so a value of another type throws
 * ClassCastException.
 */
public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equalsIgnoreCase(propName)) {
                return item;
            }
        }
        return null;
    }

    private Object value(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) value(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) value(propName);
    }

    public String getString(String propName) {
        return Values.toStr(value(propName));
    }

    public long getLong(String propName) {
        return Values.toLong(value(propName));
    }

    public boolean getBoolean(String propName) {
        return Values.toBoolean(value(propName));
    }

    public Date getDate(String propName) {
        return (Date) value(propName);
    }
}
