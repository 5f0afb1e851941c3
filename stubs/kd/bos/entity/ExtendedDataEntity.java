// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** An object an operation works on (the library only uses it as a key). */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public String toString() {
        return String.valueOf(dataEntity);
    }
}
