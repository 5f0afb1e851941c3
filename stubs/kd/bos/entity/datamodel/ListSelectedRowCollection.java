// Stand-in for the host platform's API (kd.bos.entity.datamodel.ListSelectedRowCollection): rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        Object[] keys = new Object[size()];
        for (int i = 0; i < size(); i++) {
            keys[i] = get(i).getPrimaryKeyValue();
        }
        return keys;
    }
}
