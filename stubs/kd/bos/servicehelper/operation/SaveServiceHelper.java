// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.MemoryStore;

/** Stores objects (copies) in the in-memory store, giving ids to new objects and entry rows. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        MemoryStore.save(dataEntities);
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        MemoryStore.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        MemoryStore.save(dataEntity);
    }
}
