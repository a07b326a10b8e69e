/*
 * Stand-in for the host platform's transaction handle: what is saved or deleted in the store while it is open is
 * undone when it closes marked for rollback, and stays otherwise.
 */
package kd.bos.db.tx;

import kd.bos.host.DataStore;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    private boolean closed;

    TXHandle() {
        DataStore.get().begin();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            DataStore.get().end(rollback);
        }
    }
}
