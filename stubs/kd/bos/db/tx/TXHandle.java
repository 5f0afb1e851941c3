// Stand-in for the host platform's API (kd.bos.db.tx): the scope of a transaction; H2 here commits each statement.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    TXHandle() {
    }

    @Override
    public void close() {
    }
}
