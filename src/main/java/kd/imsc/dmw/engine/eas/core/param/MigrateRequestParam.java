/*
 * Normalizes a migrate request at construction: entry ids go into a set of Long and pre-run entry
 * statuses into a Long-keyed map, while the data link id is kept as given. The getters return
 * these internal collections themselves, so callers share them and can modify them.
 */
package kd.imsc.dmw.engine.eas.core.param;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 迁移执行请求参数。执行分录id与原状态的键统一转为Long，任务参数经序列化后可能为Integer或String。
 */
public class MigrateRequestParam {

    /**
     * 执行分录id
     */
    private final HashSet<Long> migrateEntryIdSet = new HashSet<>(16);

    /**
     * 数据连接id
     */
    private final Long migrateDataLink;

    /**
     * 执行前的分录状态 {分录id: 状态}
     */
    private final Map<Long, Object> migOldStatus = new HashMap<>(16);

    public MigrateRequestParam(List<Long> migrateEntryIds, Long migrateDataLink, Map<Long, Object> migOldStatus) {
        // Elements are read as Object because deserialized lists may hold Integer or String
        // despite the Long type: 12 and "12" both become 12L, and duplicates collapse. A null list
        // throws NullPointerException.
        for (Object id : migrateEntryIds) {
            migrateEntryIdSet.add(Long.valueOf(String.valueOf(id)));
        }
        this.migrateDataLink = migrateDataLink;
        // A null status map leaves migOldStatus empty rather than null.
        if (migOldStatus != null) {
            for (Map.Entry<?, Object> entry : ((Map<?, Object>) migOldStatus).entrySet()) {
                // If two keys normalize to the same Long, the value iterated last wins.
                this.migOldStatus.put(Long.valueOf(String.valueOf(entry.getKey())), entry.getValue());
            }
        }
    }

    public HashSet<Long> getMigrateEntryIdSet() {
        return migrateEntryIdSet;
    }

    public Long getMigrateDataLink() {
        return migrateDataLink;
    }

    public Map<Long, Object> getMigOldStatus() {
        return migOldStatus;
    }
}
