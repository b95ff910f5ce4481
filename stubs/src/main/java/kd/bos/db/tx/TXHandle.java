/** Stand-in of the platform class kd.bos.db.tx.TXHandle: a transaction handle; the in-memory store does not roll back, so markRollback/close do nothing. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    /**
     * This does nothing in the stub; on the platform it makes the transaction roll back.
     */
    public void markRollback() {
    }

    @Override
    public void close() {
        // nothing to commit or undo in the in-memory store
    }
}
