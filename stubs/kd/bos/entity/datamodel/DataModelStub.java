// Stand-in for the host platform's API: an in-memory IDataModel over one DynamicObject. Header values are
// fields of the data entity; row-indexed values are fields of the rows of the model's entry.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataModelStub implements IDataModel {

    private final DynamicObject dataEntity;

    private final String entryName;

    private final Map<String, Integer> currentRows = new HashMap<>();

    private boolean initializing;

    /** entryName: the entry whose rows the row-indexed getValue/setValue address (may be null). */
    public DataModelStub(DynamicObject dataEntity, String entryName) {
        this.dataEntity = dataEntity;
        this.entryName = entryName;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** A field of the model's entry (its current row holds it, the header does not) reads the current row. */
    @Override
    public Object getValue(String name) {
        int row = entryName == null ? -1 : getEntryCurrentRowIndex(entryName);
        if (row >= 0 && !dataEntity.containsProperty(name) && entryRows(entryName).get(row).containsProperty(name)) {
            return entryRows(entryName).get(row).get(name);
        }
        return dataEntity.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return rowIndex < 0 ? getValue(name) : entryRows(entryName).get(rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        if (rowIndex < 0) {
            setValue(name, value);
        } else {
            entryRows(entryName).get(rowIndex).set(name, value);
        }
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return entryRows(entryName).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        Integer row = currentRows.get(entryName);
        return row == null ? -1 : row;
    }

    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        currentRows.put(entryName, rowIndex);
    }

    /** Adds a row to the entry and returns its index. */
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = entryRows(entryName);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    private DynamicObjectCollection entryRows(String entryName) {
        if (entryName == null) {
            throw new IllegalStateException("the model has no entry");
        }
        return dataEntity.getDynamicObjectCollection(entryName);
    }
}
