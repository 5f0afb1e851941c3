// Stand-in for the host platform's API (kd.bos.entity.report.FilterItemInfo): one field of a report's filter panel.
package kd.bos.entity.report;

import kd.bos.stub.Values;

public class FilterItemInfo {

    private final String propName;

    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public String getString() {
        return Values.toStr(value);
    }
}
