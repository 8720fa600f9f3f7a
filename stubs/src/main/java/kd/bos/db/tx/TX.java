// Stand-in for the platform's kd.bos.db.tx.TX: required scopes join the open one, requiresNew ones stand alone.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import standin.Store;

public final class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle required(String name) {
        Deque<TXHandle> open = OPEN.get();
        TXHandle handle = new TXHandle(open.isEmpty() ? Store.snapshot() : null);
        open.push(handle);
        return handle;
    }

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(Store.snapshot());
        OPEN.get().push(handle);
        return handle;
    }

    public static TXHandle notSupported() {
        TXHandle handle = new TXHandle(null);
        OPEN.get().push(handle);
        return handle;
    }

    static void end(TXHandle handle, boolean rollback, Map<String, ?> snapshot) {
        Deque<TXHandle> open = OPEN.get();
        open.remove(handle);
        if (rollback && snapshot != null) {
            Store.restore(snapshot);
        } else if (rollback && !open.isEmpty()) {
            open.peek().markRollback();
        }
    }
}
