// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
