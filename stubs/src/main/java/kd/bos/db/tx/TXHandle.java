// Stand-in for the host platform's TXHandle: a transaction scope; a rolled-back outermost scope puts the
// ORM store back as it was when the scope began (SQL tables other than entity tables stay as they are).
package kd.bos.db.tx;

import java.util.Map;

public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Object, kd.bos.dataentity.entity.DynamicObject>> snapshot;
    private boolean rollback;

    TXHandle(Map<String, Map<Object, kd.bos.dataentity.entity.DynamicObject>> snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.end(this, rollback ? snapshot : null);
    }
}
