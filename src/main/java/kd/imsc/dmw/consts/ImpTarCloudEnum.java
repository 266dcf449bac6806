/*
 * Lists the clouds an import target can belong to. Each constant carries the code for the cloud
 * field and an integer check type, which getType returns.
 */
package kd.imsc.dmw.consts;

/**
 * <p>
 * 导入对象所属云（dmw_importtarget.cloud）及其许可校验方式
 * </p>
 * type 0: always allowed; 1: allowed when the cloud is licensed; 2: allowed when the feature group
 * is licensed. PermissionHelper.buildImpTargetQFilter builds the import target filter from them.
 */
public enum ImpTarCloudEnum {

    /** 基础数据 */
    BASE("base", 0),

    /** 财务云 */
    FI("fi", 1),

    /** 供应链云 */
    SCM("scm", 1),

    /** 人力云 */
    HR("hr", 1),

    /** 实施服务 */
    IMSC("imsc", 2);

    private final String code;

    /**
     * Among the constants, BASE is the only type 0 and IMSC the only type 2; the rest are type 1.
     */
    private final int type;

    ImpTarCloudEnum(String code, int type) {
        this.code = code;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public int getType() {
        return type;
    }
}
