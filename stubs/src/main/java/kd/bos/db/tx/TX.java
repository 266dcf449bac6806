// Stand-in for the host platform's TX: transaction scopes; the outermost required/requiresNew scope of a
// thread keeps a copy of the ORM store to go back to on rollback.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/**
 * Nested requiresNew keeps no snapshot, so its rollback undoes nothing; the platform's opens its
 * own transaction.
 */
public class TX {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    public static TXHandle required() {
        return begin();
    }

    public static TXHandle requiresNew() {
        return begin();
    }

    public static TXHandle notSupported() {
        DEPTH.set(DEPTH.get() + 1);
        return new TXHandle(null);
    }

    private static TXHandle begin() {
        int depth = DEPTH.get();
        DEPTH.set(depth + 1);
        return new TXHandle(depth == 0 ? Store.snapshot() : null);
    }

    static void end(TXHandle handle, Map<String, Map<Object, DynamicObject>> restore) {
        DEPTH.set(Math.max(0, DEPTH.get() - 1));
        if (restore != null) {
            Store.restore(restore);
        }
    }
}
