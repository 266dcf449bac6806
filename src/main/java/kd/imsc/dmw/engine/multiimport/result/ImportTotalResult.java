/*
 * Aggregates a whole import job's outcome: overall progress, a numeric result code, a message and
 * a map of per-target ImportSimpleResult values. It is a plain bean, and the setter keeps the
 * caller's map, so entries added to that map later appear here.
 */
package kd.imsc.dmw.engine.multiimport.result;

import java.util.Map;

/**
 * 导入作业的总体结果：进度、结果码、信息及各导入对象的结果
 */
public class ImportTotalResult {

    private int totalProgress;

    private int code;

    private String msg;

    private Map<String, ImportSimpleResult> importMap;

    public int getTotalProgress() {
        return totalProgress;
    }

    public void setTotalProgress(int totalProgress) {
        this.totalProgress = totalProgress;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Map<String, ImportSimpleResult> getImportMap() {
        return importMap;
    }

    public void setImportMap(Map<String, ImportSimpleResult> importMap) {
        this.importMap = importMap;
    }
}
