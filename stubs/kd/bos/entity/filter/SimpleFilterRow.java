// Stand-in for the host platform's API (kd.bos.entity.filter.SimpleFilterRow): one row of a saved filter scheme:
// field, compare type (a QFilter operator: =, !=, >, >=, <, <=, in, not in, like, is null,
// is not null), values, and the logic ("and"/"or") that joins it to the rows before it.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {

    private String fieldName;

    private String compareType = "=";

    private List<FilterValue> value = new ArrayList<>();

    private String logic = "and";

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
