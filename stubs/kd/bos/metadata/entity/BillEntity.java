// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.metadata.entity;

/** A bill's header; its bill-type parameter form is not described by the store, so it is null. */
public class BillEntity extends MainEntity {
    public BillEntity(String key) {
        super(key);
    }

    public String getBillTypePara() {
        return null;
    }
}
