// Stand-in for the host platform's IFormMutexService: the form service that closes a page holding a lock.
package kd.bos.form.operate;

public interface IFormMutexService {
    void destoryLockingPage(String entityId, String pkValue, String operationKey, boolean force);
}
