// Stand-in for the platform's kd.bos.db.tx.TXHandle: a transaction scope; a rolled-back scope restores the store.
package kd.bos.db.tx;

import java.util.Map;

public class TXHandle implements AutoCloseable {

    private final Map<String, ?> snapshot;

    private boolean rollback;

    private boolean closed;

    TXHandle(Map<String, ?> snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.end(this, rollback, snapshot);
    }
}
