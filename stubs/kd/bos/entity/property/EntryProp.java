// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

/** An entry (collection of rows) of an entity. */
public class EntryProp extends DynamicProperty implements ICollectionProperty {
    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super(name, kd.bos.dataentity.entity.DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    @Override
    public IDataEntityType getItemType() {
        return itemType;
    }
}
