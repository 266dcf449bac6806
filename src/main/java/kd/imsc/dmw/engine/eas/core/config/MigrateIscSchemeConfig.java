/*
 * Holds one scheme entry for execution. The wrapped record supplies the scheme number, while the
 * type, entry id, execution order, execution type and auto-generate flag are fixed when build
 * calls the private constructor. Only the ignore-existing-data flag and the invalid-data status
 * can change afterwards, and they stay false and null until their setters run.
 */
package kd.imsc.dmw.engine.eas.core.config;

import kd.bos.dataentity.entity.DynamicObject;

public class MigrateIscSchemeConfig extends AbstractObjConfig {
    private final String schemeType;

    /**
     * 分录id
     */
    private final long entryId;

    /**
     * 执行次序
     */
    private final String sortnumexec;


    /**
     * 方案执行类型
     */
    private final String executeType;

    /**
     * 是否自动生成
     */
    private final boolean entryIsAutoGenerate;

    /**
     * 忽略已有数据
     */
    private boolean isIgnoreExistData;

    private String invalidatastatus;

    /**
     * Read from the wrapped record on every call rather than stored at construction.
     */
    public String getSchemeNumber() {
        return this.getObj().getString("number");
    }

    public long getEntryId() {
        return entryId;
    }

    public String getSortnumexec() {
        return sortnumexec;
    }

    public String getSchemeType() {
        return schemeType;
    }

    public String getExecuteType() {
        return executeType;
    }

    /**
     * Private, so instances come only from build, which forwards its arguments unchanged.
     */
    private MigrateIscSchemeConfig(DynamicObject obj, String schemeType, long entryId, String sortnumexec, String executeType, boolean entryIsAutoGenerate) {
        super(obj);
        this.schemeType = schemeType;
        this.entryId = entryId;
        this.sortnumexec = sortnumexec;
        this.executeType = executeType;
        this.entryIsAutoGenerate = entryIsAutoGenerate;
    }

    public static MigrateIscSchemeConfig build(DynamicObject obj, String schemeType, long entryId, String sortnumexec, String executeType, boolean entryIsAutoGenerate) {
        return new MigrateIscSchemeConfig(obj, schemeType, entryId, sortnumexec, executeType, entryIsAutoGenerate);
    }

    public boolean isEntryIsAutoGenerate() {
        return entryIsAutoGenerate;
    }

    public boolean isIgnoreExistData() {
        return isIgnoreExistData;
    }

    public void setIgnoreExistData(boolean ignoreExistData) {
        isIgnoreExistData = ignoreExistData;
    }

    public String getInvalidatastatus() {
        return invalidatastatus;
    }

    public void setInvalidatastatus(String invalidatastatus) {
        this.invalidatastatus = invalidatastatus;
    }
}
