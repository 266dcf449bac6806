/*
 * Each deal method carries a fixed one-letter code, A, B or C, which getCode returns.
 */
package kd.imsc.dmw.consts;

/**
 * <p>
 * 检查项处理方式（dealmethod）：自动修复, 人工修复, 社区帮助
 * </p>
 */
public enum DealMethodEnum {

    /** 自动修复 */
    AUTO_REPAIR("A"),

    /** 人工修复 */
    HAND_FIX("B"),

    /** 社区帮助 */
    COMMUNITY("C");

    private final String code;

    DealMethodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
