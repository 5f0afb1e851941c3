// Stand-in for the host platform's API (kd.bos.entity.datamodel.events.ChangeData): one changed value, by row.
package kd.bos.entity.datamodel.events;

public class ChangeData {

    private final int rowIndex;

    public ChangeData(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
