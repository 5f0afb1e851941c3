// Stand-in for the host platform's API (kd.bos.db.tx).
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
