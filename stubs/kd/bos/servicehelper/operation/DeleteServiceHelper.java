// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryQuery;
import kd.bos.stub.MemoryStore;

/** Removes objects from the in-memory store; returns how many were removed. */
public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject obj : MemoryQuery.find(entityName, filters)) {
            n += MemoryStore.delete(entityName, obj.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            MemoryStore.delete(type.getName(), pk);
        }
    }
}
