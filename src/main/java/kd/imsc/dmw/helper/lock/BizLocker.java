/*
 * Acquires mutex locks through MutexLockUtils on string keys and records every key it locked, so
 * one doRelease call or a try-with-resources close frees them together. The create overloads that
 * take keys lock at once. The no-argument create starts with no keys, and later doLock calls add
 * to it. Keys for check items combine the form id and the item id, so the static doRelease can
 * free one lock without the locker instance.
 */
package kd.imsc.dmw.helper.lock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class BizLocker implements AutoCloseable {

    /**
     * 需要锁的ID
     */
    private Collection<String> needLockIds;

    /**
     * Keeps the caller's collection itself rather than a copy, so later doLock calls add keys to
     * it; an immutable collection passed here makes those adds throw
     * UnsupportedOperationException.
     */
    public BizLocker(Collection<String> needLockIds) {
        this.needLockIds = needLockIds;
    }

    public BizLocker() {
        this.needLockIds = new ArrayList<>(16);
    }

    public static BizLocker create() {
        return new BizLocker();
    }

    public static BizLocker create(Collection<String> needLockIds) {
        BizLocker locker = new BizLocker(needLockIds);
        locker.doLock();
        return locker;
    }

    public static BizLocker create(Long key, String checkItemFormId) {
        String param = getLockKey(key, checkItemFormId);
        // Wraps the key in an ArrayList because the singleton list is immutable, and later doLock
        // calls on this locker add further keys to it.
        BizLocker locker = new BizLocker(new ArrayList<>(Collections.singletonList(param)));
        locker.doLock();
        return locker;
    }

    private void doLock() {
        MutexLockUtils.doLock(needLockIds);
    }

    public void doLocks(Collection<String> needLockIds) {
        MutexLockUtils.doLock(needLockIds);
        // Keys are recorded only after the lock call returns, so keys whose lock call threw are
        // not part of the later release.
        this.needLockIds.addAll(needLockIds);
    }

    public BizLocker doLock(Long checkItemId, String checkItemFormId) {
        String key = getLockKey(checkItemId, checkItemFormId);
        MutexLockUtils.doLock(Collections.singleton(key));
        this.needLockIds.add(key);
        return this;
    }

    public BizLocker doLock(List<Long> checkItemId, String checkItemFormId) {
        List<String> list = new ArrayList<>(16);
        checkItemId.forEach(n-> list.add(getLockKey(n, checkItemFormId)));
        MutexLockUtils.doLock(list);
        this.needLockIds.addAll(list);
        return this;
    }

    private static String getLockKey(Long checkItemId, String checkItemFormId) {
        // For form "dmw_x" and item 5 the key is "dmw_x&&5&&isNotReEntry"; the same pair always
        // gives the same key.
        return checkItemFormId + "&&" + checkItemId + "&&" + "isNotReEntry";
    }

    @Override
    public void close()  {
        doRelease();
    }

    public void doRelease() {
        MutexLockUtils.releaseLock(needLockIds);
    }

    /**
     * Rebuilds the key of one check item and releases only that key; no locker's recorded keys
     * change.
     */
    public static void doRelease(Long checkItem, String checkItemFormId) {
        String lockKey = getLockKey(checkItem, checkItemFormId);
        MutexLockUtils.releaseLock(Collections.singleton(lockKey));
    }
}
