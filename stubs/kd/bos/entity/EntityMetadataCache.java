// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.entity;

import java.util.Collection;

import kd.bos.stub.MemoryStore;

/** Entity types of the store (schemaless: each learns its properties from the values its objects get). */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return MemoryStore.type(entityNumber);
    }

    /** Loads through the store return whole objects, so the narrowed type is the entity's own type. */
    public static MainEntityType getSubDataEntityType(String entityNumber, Collection<String> properties) {
        return MemoryStore.type(entityNumber);
    }
}
