// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.metadata.entity;

/** A bill's header with the bill-type parameter form its bos_formmeta record names (null when none). */
public class BillEntity extends MainEntity {
    private final String billTypePara;

    public BillEntity(String billTypePara) {
        this.billTypePara = billTypePara;
    }

    public String getBillTypePara() {
        return billTypePara;
    }
}
