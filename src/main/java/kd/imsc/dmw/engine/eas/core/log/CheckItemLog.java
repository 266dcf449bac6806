/*
 * Holds the outcome of one check item: a status code ("A" success, "B" failure), an error message,
 * the entity number, and the ids of failing records grouped by entity name for both the source
 * system and the new system. The boolean constructors turn a success flag into the status code,
 * and isSuccess turns it back by comparing with "A" only. The fix data lists and the param map are
 * carried for callers; this class only stores and returns them.
 */
package kd.imsc.dmw.engine.eas.core.log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckItemLog {

    //log表中的状态:( A：成功，B：失败)
    private String status;
    //错误描述信息
    private String validateInfo;
    //新系统实体标识(对应实体的number属性)
    private String xhEntityName;
    //用于内部获取源系统表
    private String srcSysTableName;
    //key:源系统实体名称  value:源系统单据id的list
    private Map<String, List<Object>> errorSrcSysIdMap = new HashMap<>(16);
    //key:新系统实体名称  value:新系统单据的oid
    private Map<String, List<Object>> errorXhIdMap = new HashMap<>(16);

    //源系统修复后的数据
    private List<Map<String,Object>> fixSrcSysDataList;

    private List<Map<String,Object>> fixXhSysDataList;

    /**
     * Null until setParamMap is called; nothing in this class reads it.
     */
    private Map<String, Object> paramMap;

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    /**
     * Leaves status null, so isSuccess returns false until setStatus is called.
     */
    public CheckItemLog() {
    }

    /**
     * Maps true to "A" and false to "B", the two values isSuccess distinguishes.
     */
    public CheckItemLog(boolean isSuccess) {
        if(isSuccess){
            this.status = "A";
        }else {
            this.status = "B";
        }
    }
    public CheckItemLog(boolean isSuccess, String validateInfo) {
        // Delegates first so the status is set before the message is stored.
        this(isSuccess);
        this.validateInfo = validateInfo;
    }

    public Map<String, List<Object>> getErrorSrcSysIdMap() {
        return errorSrcSysIdMap;
    }

    public void setErrorSrcSysIdMap(Map<String, List<Object>> errorSrcSysIdMap) {
        // Replaces the default empty map, so passing null makes the getter return null.
        this.errorSrcSysIdMap = errorSrcSysIdMap;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getValidateInfo() {
        // Never returns null: an unset message reads as "", unlike getSubValidateInfo, which
        // returns null in that case.
        return validateInfo == null ? "" : validateInfo;
    }

    public boolean isSuccess(){
        // The constant on the left keeps this null-safe, so a null status or "B" both give false.
        return "A".equals(this.status);
    }

    /**
     * 问题描述截取前50个字符
     */
    public String getSubValidateInfo(){
        if(validateInfo == null){
            return null;
        }
        // Example: a 60-character message returns its first 50 characters plus "...", 53 in all,
        // while one of exactly 50 characters is returned unchanged. Lengths count UTF-16 units.
        if(validateInfo.length() > 50){
            return  validateInfo.substring(0,50) + "...";
        }else{
            return validateInfo;
        }
    }

    public void setValidateInfo(String validateInfo) {
        this.validateInfo = validateInfo;
    }

    public Map<String, List<Object>> getErrorXhIdMap() {
        return errorXhIdMap;
    }

    public void setErrorXhIdMap(Map<String, List<Object>> errorXhIdMap) {
        // Same as setErrorSrcSysIdMap: null replaces the default empty map.
        this.errorXhIdMap = errorXhIdMap;
    }

    public String getXhEntityName() {
        return xhEntityName;
    }

    public void setXhEntityName(String xhEntityName) {
        this.xhEntityName = xhEntityName;
    }

    public String getSrcSysTableName() {
        return srcSysTableName;
    }

    public void setSrcSysTableName(String srcSysTableName) {
        this.srcSysTableName = srcSysTableName;
    }

    public List<Map<String, Object>> getFixSrcSysDataList() {
        return fixSrcSysDataList;
    }

    public void setFixSrcSysDataList(List<Map<String, Object>> fixSrcSysDataList) {
        this.fixSrcSysDataList = fixSrcSysDataList;
    }

    public List<Map<String, Object>> getFixXhSysDataList() {
        return fixXhSysDataList;
    }

    public void setFixXhSysDataList(List<Map<String, Object>> fixXhSysDataList) {
        this.fixXhSysDataList = fixXhSysDataList;
    }
}
