// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.dataentity.entity;

import kd.bos.stub.MemoryStore;

/** Copies an object with its entries; may clear the ids so that saving the copy makes new objects. */
public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject dataEntity) {
        DynamicObject copy = MemoryStore.copy(dataEntity);
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", null);
        for (String key : obj.keys()) {
            Object v = obj.get(key);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearIds(row);
                }
            }
        }
    }
}
