// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;

/**
 * The stand-in's database: entity number -> saved objects (copies, keyed by id), one id counter for
 * every entity (DB.genLongId, ID.genLongId and DBServiceHelper.genGlobalLongId draw from it) and one
 * schemaless type per entity.
 */
public final class MemoryStore {
    /** Ids are 64-bit, as the host's: the counter starts above the int range. */
    private static final AtomicLong COUNTER = new AtomicLong(1000000000000000000L);
    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();
    private static final Map<Object, DynamicObject> INDEX = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private MemoryStore() {
    }

    public static long nextId() {
        return COUNTER.incrementAndGet();
    }

    /** Empties the store (tests). */
    public static synchronized void clear() {
        DATA.clear();
        INDEX.clear();
        TYPES.clear();
    }

    /** The type of an entity, made on first use. */
    public static synchronized MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity.toLowerCase(), MainEntityType::new);
    }

    /** Ids compare as longs whatever their Java type. */
    public static Object key(Object id) {
        Object v = Values.plain(id);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+")) {
            return Long.parseLong(((String) v).trim());
        }
        return v;
    }

    /** Stores the objects, then writes their header rows to the database (outside the store's lock). */
    public static void save(DynamicObject... objects) {
        store(objects);
        for (DynamicObject obj : objects) {
            if (obj != null) {
                DB.saveRow(obj.getDataEntityType().getName(), obj);
            }
        }
    }

    /** Stores copies of the objects under their entity, giving ids to new objects and ids and seq to entry rows. */
    private static synchronized void store(DynamicObject... objects) {
        for (DynamicObject obj : objects) {
            if (obj == null) {
                continue;
            }
            assignIds(obj);
            DynamicObject copy = copy(obj);
            Object key = key(obj.getPkValue());
            DATA.computeIfAbsent(obj.getDataEntityType().getName().toLowerCase(), k -> new LinkedHashMap<>()).put(key, copy);
            INDEX.put(key, copy);
        }
    }

    private static void assignIds(DynamicObject obj) {
        if (Values.isEmptyId(obj.getPkValue())) {
            obj.set("id", nextId());
        }
        for (String k : new ArrayList<>(obj.keys())) {
            Object v = obj.get(k);
            if (v instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    seq++;
                    if (!row.keys().contains("seq")) {
                        row.set("seq", seq);
                    }
                    assignIds(row);
                }
            }
        }
    }

    /** A copy of the object and its entries; references stay shared. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        for (String k : new ArrayList<>(obj.keys())) {
            Object v = obj.get(k);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(k);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject rowCopy = copy(row);
                    DynamicObject added = rows.addNew();
                    for (String rk : rowCopy.keys()) {
                        added.set(rk, rowCopy.get(rk));
                    }
                }
            } else {
                copy.set(k, v);
            }
        }
        return copy;
    }

    /** The stored objects of an entity (the store's own instances: read, don't change). */
    public static synchronized List<DynamicObject> list(String entity) {
        Map<Object, DynamicObject> rows = DATA.get(entity.toLowerCase());
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
    }

    /** The stored object of an entity with this id, or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        Map<Object, DynamicObject> rows = DATA.get(entity.toLowerCase());
        return rows == null ? null : rows.get(key(id));
    }

    /** The stored object with this id, whatever its entity (ids are unique across entities), or null. */
    public static synchronized DynamicObject find(Object id) {
        return INDEX.get(key(id));
    }

    public static synchronized boolean delete(String entity, Object id) {
        Map<Object, DynamicObject> rows = DATA.get(entity.toLowerCase());
        Object key = key(id);
        if (rows == null || rows.remove(key) == null) {
            return false;
        }
        INDEX.remove(key);
        return true;
    }

    /**
     * The object to read "rest" from when walking a path through a reference: the referenced object itself,
     * or its stored version when the reference is a bare object that lacks that field.
     */
    public static DynamicObject deref(DynamicObject ref, String rest) {
        String first = (rest.indexOf('.') < 0 ? rest : rest.substring(0, rest.indexOf('.'))).toLowerCase();
        if (ref.keys().contains(first) || Values.isEmptyId(ref.getPkValue())) {
            return ref;
        }
        DynamicObject stored = find(ref.getPkValue());
        return stored == null ? ref : stored;
    }

    /**
     * The kind of a field: the class of the first value the saved records (or entry rows) of the type hold in it,
     * DynamicObject for a reference; null when none holds one.
     */
    public static synchronized Class<?> kind(IDataEntityType type, String field) {
        String key = field.toLowerCase();
        for (DynamicObject rec : records(type)) {
            Object v = rec.keys().contains(key) ? rec.get(key) : null;
            if (v != null && !(v instanceof DynamicObjectCollection)) {
                return v instanceof DynamicObject ? DynamicObject.class : v.getClass();
            }
        }
        return null;
    }

    private static List<DynamicObject> records(IDataEntityType type) {
        if (type.getParent() == null) {
            return list(type.getName());
        }
        List<DynamicObject> rows = new ArrayList<>();
        String entry = type.getName().toLowerCase();
        for (DynamicObject owner : records(type.getParent())) {
            Object v = owner.keys().contains(entry) ? owner.get(entry) : null;
            if (v instanceof DynamicObjectCollection) {
                rows.addAll((DynamicObjectCollection) v);
            }
        }
        return rows;
    }
}
