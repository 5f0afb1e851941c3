// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** An object an operation works on. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
