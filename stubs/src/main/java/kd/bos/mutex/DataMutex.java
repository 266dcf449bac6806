// Stand-in for the host platform's DataMutex: cross-request, non-reentrant data locks held in memory,
// each recording the user and session that holds it.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements java.io.Closeable {
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    static {
        standin.Host.onReset(LOCKS::clear);
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String dataObjId, String groupId, String entityKey) {
        return entityKey + "|" + groupId + "|" + dataObjId;
    }

    /** Takes the lock; false if anyone (the caller too) holds it. */
    public boolean require(String dataObjId, String groupId, String entityKey) {
        RequestContext ctx = RequestContext.get();
        Map<String, String> holder = new HashMap<>(4);
        holder.put("userid", String.valueOf(ctx.getCurrUserId()));
        holder.put("username", String.valueOf(ctx.getCurrUserId()));
        holder.put("GLOBALSESSION", ctx.getGlobalSessionId());
        return LOCKS.putIfAbsent(key(dataObjId, groupId, entityKey), holder) == null;
    }

    public boolean release(String dataObjId, String groupId, String entityKey) {
        return LOCKS.remove(key(dataObjId, groupId, entityKey)) != null;
    }

    /** The holder of the lock (userid, username, GLOBALSESSION), or null when it is free. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        return LOCKS.get(key(dataObjId, groupId, entityKey));
    }

    @Override
    public void close() throws java.io.IOException {
    }
}
