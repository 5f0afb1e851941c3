// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.MemoryStore;
import kd.bos.stub.Values;

/**
 * Schemaless data object: property names match without regard to case, "a.b.c" paths walk through
 * references (held as objects or as ids, an id resolving through the store) and entry collections are
 * made on first use.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /** True when the object holds a value (or an entry) under this name. */
    public boolean containsProperty(String name) {
        return values.containsKey(name.toLowerCase()) || type.getProperty(name) != null;
    }

    /** The names of the values this object holds, lower-cased. */
    public java.util.Set<String> keys() {
        return values.keySet();
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase();
        if (value instanceof DynamicObjectCollection) {
            type.entryType(name);
        } else {
            type.learn(name, value);
        }
        values.put(key, value);
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            if (key.endsWith("_id") && values.containsKey(key.substring(0, key.length() - 3))) {
                // "x_id" is the id of the reference held in "x"
                return Values.plain(values.get(key.substring(0, key.length() - 3)));
            }
            // a field never set reads as the empty value of its kind in the saved records (a reference stays null)
            return type.getProperty(name) instanceof EntryProp ? getDynamicObjectCollection(name)
                    : Values.empty(MemoryStore.kind(type, key));
        }
        Object head = get(key.substring(0, dot));
        String rest = key.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) head;
            return rows.isEmpty() ? null : rows.get(0).get(rest);
        }
        if (head instanceof DynamicObject) {
            return MemoryStore.deref((DynamicObject) head, rest).get(rest);
        }
        if (Values.isEmptyId(head)) {
            return null;
        }
        if ("id".equals(rest)) {
            return head;
        }
        DynamicObject target = MemoryStore.find(head);
        return target == null ? null : target.get(rest);
    }

    /** The value at a position, in the order the object's values were first set. */
    public Object get(int index) {
        return new java.util.ArrayList<>(values.values()).get(index);
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(Values.toStr(v));
    }

    /** The referenced object; a reference held as an id resolves through the store. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject || v == null) {
            return (DynamicObject) v;
        }
        if (Values.isEmptyId(v)) {
            return null;
        }
        DynamicObject found = MemoryStore.find(v);
        if (found == null) {
            DynamicProperty p = type.getProperty(name);
            found = new DynamicObject(p instanceof BasedataProp
                    ? MemoryStore.type(((BasedataProp) p).getBaseEntityId()) : new DynamicObjectType(name));
            found.set("id", v);
        }
        return found;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = name.toLowerCase();
        Object v = values.get(key);
        if (v == null && key.indexOf('.') > 0) {
            DynamicObject owner = getDynamicObject(key.substring(0, key.lastIndexOf('.')));
            return owner == null ? null : owner.getDynamicObjectCollection(key.substring(key.lastIndexOf('.') + 1));
        }
        if (v == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(name));
            values.put(key, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
