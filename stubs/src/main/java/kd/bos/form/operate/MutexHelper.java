// Stand-in for the host platform's MutexHelper: a form's edit lock on an object (DataMutex, group = operation).
package kd.bos.form.operate;

import kd.bos.form.IFormView;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {
    public static String getMutexGroupId(String entityKey, String operationKey) {
        return operationKey;
    }

    /** Takes the lock; when someone holds it, false and the holder in errMsg. */
    public static boolean require(IFormView view, MutexLockInfo info, StringBuilder errMsg) {
        String groupId = info.getGroupId() != null ? info.getGroupId()
                : getMutexGroupId(info.getEntityKey(), info.getOperationKey());
        DataMutex mutex = DataMutex.create();
        if (mutex.require(info.getDataObjId(), groupId, info.getEntityKey())) {
            return true;
        }
        errMsg.append(String.format("%s is locked by user %s", info.getNumber() == null ? info.getDataObjId()
                : info.getNumber(), mutex.getLockInfo(info.getDataObjId(), groupId, info.getEntityKey()).get("userid")));
        return false;
    }

    public static void release(String entityKey, String operationKey, String dataObjId) {
        DataMutex.create().release(dataObjId, getMutexGroupId(entityKey, operationKey), entityKey);
    }

    public static void clearErrLockByWebSocket(String entityKey, String dataObjId, String operationKey) {
        release(entityKey, operationKey, dataObjId);
    }
}
