// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** A field of the entity or of one of its entries (entries searched after the header), or null. */
    public IDataEntityProperty findProperty(String name) {
        return getAllFields().get(name.toLowerCase());
    }

    /** Every field of the entity and of its entries (not the entries themselves), by lower-cased name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                all.putIfAbsent(p.getName().toLowerCase(), p);
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect((DynamicObjectType) ((EntryProp) p).getItemType(), all);
            }
        }
    }
}
