// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of an entry (or a list of query rows). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType itemType;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** Adds a new empty row and returns it. */
    public DynamicObject addNew() {
        if (itemType == null) {
            itemType = new DynamicObjectType("entry");
        }
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
