// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.metadata.entity;

/** A bill's header; the store does not describe a bill-type parameter form, so there is none (null). */
public class BillEntity extends MainEntity {
    public String getBillTypePara() {
        return null;
    }
}
