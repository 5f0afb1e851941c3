// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryQuery;
import kd.bos.stub.MemoryStore;

/**
 * Loads copies of stored objects with all their fields (the select list does not narrow them: the code
 * reads fields it did not name); "FromCache" variants read the same store.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(MemoryStore.type(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        List<DynamicObject> found = MemoryQuery.find(entityName, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found = new ArrayList<>();
            for (Object id : QueryServiceHelper.queryPrimaryKeys(entityName, filters, orderBy, -1)) {
                found.add(MemoryStore.get(entityName, id));
            }
        }
        DynamicObject[] out = new DynamicObject[found.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = MemoryStore.copy(found.get(i));
        }
        return out;
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pkArray) {
            DynamicObject stored = MemoryStore.get(type.getName(), pk);
            if (stored != null) {
                out.add(MemoryStore.copy(stored));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject stored = MemoryStore.get(entityName, pk);
        return stored == null ? null : MemoryStore.copy(stored);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, DynamicObjectType type) {
        return byId(load(pkArray, type));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byId(load(entityName, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        return byId(load(entityName, selectProperties, filters));
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] objects) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject obj : objects) {
            out.put(obj.getPkValue(), obj);
        }
        return out;
    }

    /**
     * References resolve on read (an id reaches its object through the store); what is left is to point each
     * reference "x" at the id set as "x_id".
     */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object entity : dataEntities) {
            DynamicObject obj = (DynamicObject) entity;
            for (String key : new ArrayList<>(obj.keys())) {
                if (key.endsWith("_id") && key.length() > 3) {
                    obj.set(key.substring(0, key.length() - 3), obj.get(key));
                }
            }
        }
    }
}
