/* Stand-in for the host platform's transaction handle: the store keeps no undo log, so a rollback mark changes nothing. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
