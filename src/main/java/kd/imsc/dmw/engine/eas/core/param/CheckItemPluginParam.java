/*
 * Mutable input handed to IMigrateCheckItemPlugin.doExecute: the data link to check against and
 * the check item's variable values. Both fields are null until set.
 */
package kd.imsc.dmw.engine.eas.core.param;

import java.util.Map;

/**
 * 检查项插件入参
 */
public class CheckItemPluginParam {

    /**
     * 数据连接id
     */
    private Long dbLinkId;

    /**
     * 检查项变量参数 {变量标识: 值列表}
     */
    private Map<String, Object> varParams;

    public Long getDbLinkId() {
        return dbLinkId;
    }

    public void setDbLinkId(Long dbLinkId) {
        this.dbLinkId = dbLinkId;
    }

    public Map<String, Object> getVarParams() {
        return varParams;
    }

    public void setVarParams(Map<String, Object> varParams) {
        this.varParams = varParams;
    }
}
