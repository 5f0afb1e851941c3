// Stand-in for the host platform's API (kd.bos.list.BillList): a list control holding its page's rows and the cell
// values the code writes.
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private final ListSelectedRowCollection currentRows = new ListSelectedRowCollection();

    private final Map<String, Object> cellValues = new HashMap<>();

    public BillList(String key) {
        super(key);
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return currentRows;
    }

    public void setCellFieldValue(String fieldKey, int rowKey, Object value) {
        cellValues.put(fieldKey + "#" + rowKey, value);
    }

    public Object getCellFieldValue(String fieldKey, int rowKey) {
        return cellValues.get(fieldKey + "#" + rowKey);
    }
}
