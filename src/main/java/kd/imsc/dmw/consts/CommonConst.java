/*
 * Holds the application id, the system type string and the separators used to join keys; for
 * example, joining a and b with SPIT_KEY gives a&&b and with SPIT_KEY_SEG gives a-b.
 */
package kd.imsc.dmw.consts;

/**
 * @className: CommonConst
 * @description: 通用常量
 */
public class CommonConst {

    /**
     * Unlike CommonConstant, the constructor is public, so the class can be instantiated even
     * though it holds only static members.
     */
    public CommonConst() {
    }

    /**
     * 应用唯一标识
     */
    public static final String APPID = "dmw";

    /**
     * 系统类型
     */
    public static final String SYSTEM_TYPE = "imsc-dmw-platform";

    /**
     * isReEntry
     */
    public static final String IS_RE_ENTRY = "isReEntry";

    /**
     * isNotReEntry
     */
    public static final String IS_NOT_RE_ENTRY = "isNotReEntry";

    /**
     * 双&拼接Key
     */
    public static final String SPIT_KEY = "&&";

    /**
     * 单连字符串拼接Key
     */
    public static final String SPIT_KEY_SEG = "-";

    /**
     * 分号拼接字符
     */
    public static final String SPIT_SYMBOL = ";";

    /**
     * 自动字段前缀
     */
    public static final String AUTO_PREFIX = "imscdmw_";

    /**
     * 自动字段标识
     */
    public static final String AUTO_FIELD_MESSAGE = "autoFieldMessage";

}
