// Stand-in for the host platform's MutexLockInfo: what a form lock is about (object, its number, group, entity, operation).
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private final String dataObjId;
    private final String number;
    private final String groupId;
    private final String entityKey;
    private final String operationKey;

    public MutexLockInfo(String dataObjId, String number, String groupId, String entityKey, String operationKey,
        boolean strict, String netCtrlGroup) {
        this.dataObjId = dataObjId;
        this.number = number;
        this.groupId = groupId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getNumber() {
        return number;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
