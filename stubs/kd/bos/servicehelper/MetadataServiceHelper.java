// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.MemoryStore;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return MemoryStore.type(entityNumber);
    }
}
