/*
 * Takes and releases business data locks in group dmw_bizlock through the platform DataMutex. Each
 * key is split on "&&" into a form (part 0) and a data id (part 1), and anything after that is
 * ignored. doLock is all-or-nothing: either every key ends up locked, or the locks taken in this
 * call are released before the error is raised.
 */
package kd.imsc.dmw.helper.lock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mutex.DataMutex;
import kd.imsc.dmw.errorcode.DmwBizException;

/**
 * 业务锁：跨请求、不可重入的数据互斥锁。锁键形如 {表单}&&{数据id}&&isNotReEntry
 */
public class MutexLockUtils {

    private static final String GROUP_ID = "dmw_bizlock";

    private MutexLockUtils() {
    }

    /**
     * 依次加锁，任一已被占用时释放本次已加的锁并抛出提示（含占用人）
     */
    public static void doLock(Collection<String> lockKeys) {
        List<String> locked = new ArrayList<>(lockKeys.size());
        try (DataMutex mutex = DataMutex.create()) {
            for (String key : lockKeys) {
                String[] parts = key.split("&&");
                // Keys must contain "&&", since parts[1] is read unconditionally.
                if (!mutex.require(parts[1], GROUP_ID, parts[0])) {
                    Map<String, String> lockInfo = mutex.getLockInfo(parts[1], GROUP_ID, parts[0]);
                    String user = lockInfo == null ? "" : lockInfo.get("username");
                    // Rolling back before the throw means no partial lock set is left held; the
                    // message names the holder, or no one when lock info is missing.
                    releaseLock(locked);
                    throw new DmwBizException(ResManager.loadKDString("数据已被锁定", "MutexLockUtils_0", "imsc-dmw-platform")
                        + ":" + user + ResManager.loadKDString("正在PC端编辑该记录，请稍后再试或联系管理员。",
                        "MigrateUserGuideCheckHelper_19", "imsc-dmw-platform"));
                }
                locked.add(key);
            }
        } catch (IOException e) {
            // An IOException from closing the mutex is rethrown unchecked as DmwBizException.
            throw new DmwBizException(e.getMessage(), e);
        }
    }

    /**
     * 释放锁
     */
    public static void releaseLock(Collection<String> lockKeys) {
        try (DataMutex mutex = DataMutex.create()) {
            for (String key : lockKeys) {
                String[] parts = key.split("&&");
                mutex.release(parts[1], GROUP_ID, parts[0]);
            }
        } catch (IOException e) {
            throw new DmwBizException(e.getMessage(), e);
        }
    }
}
