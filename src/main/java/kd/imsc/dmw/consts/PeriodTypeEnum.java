/*
 * Defines six report period types, from day through year, each pairing a code from 1 to 6 with a
 * localized name. Each constant loads its default text through ResManager.loadKDString under keys
 * PeriodTypeEnum_0 to PeriodTypeEnum_5 in imsc-dmw-platform and wraps the result in a
 * MultiLangEnumBridge. Callers map a stored code back to a constant with of and read the display
 * text with getName.
 */
package kd.imsc.dmw.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>
 * 期间类型
 * </p>
 */
public enum PeriodTypeEnum {

    /**
     * 日报
     */
    PERIODTYPE_DAY(
            "1",
            new MultiLangEnumBridge(
                    ResManager.loadKDString("日报", "PeriodTypeEnum_0", "imsc-dmw-platform", new Object[0]),
                    "PeriodTypeEnum_0", "imsc-dmw-platform")),

    /**
     * 周报
     */
    PERIODTYPE_WEEK(
            "2",
            new MultiLangEnumBridge(
                    ResManager.loadKDString("周报", "PeriodTypeEnum_1", "imsc-dmw-platform", new Object[0]),
                    "PeriodTypeEnum_1", "imsc-dmw-platform")),


    /**
     * 月报
     */
    PERIODTYPE_MONTH(
            "3",
            new MultiLangEnumBridge(
                    ResManager.loadKDString("月报", "PeriodTypeEnum_2", "imsc-dmw-platform", new Object[0]),
                    "PeriodTypeEnum_2", "imsc-dmw-platform")),


    /**
     * 季报
     */
    PERIODTYPE_SEASON(
            "4",
            new MultiLangEnumBridge(
                    ResManager.loadKDString("季报", "PeriodTypeEnum_3", "imsc-dmw-platform", new Object[0]),
                    "PeriodTypeEnum_3", "imsc-dmw-platform")),


    /**
     * 半年报
     */
    PERIODTYPE_HALFYEAR(
            "5",
            new MultiLangEnumBridge(
                    ResManager.loadKDString("半年报", "PeriodTypeEnum_4", "imsc-dmw-platform", new Object[0]),
                    "PeriodTypeEnum_4", "imsc-dmw-platform")),


    /**
     * 年报
     */
    PERIODTYPE_YEAR(
            "6",
            new MultiLangEnumBridge(
                    ResManager.loadKDString("年报", "PeriodTypeEnum_5", "imsc-dmw-platform", new Object[0]),
                    "PeriodTypeEnum_5", "imsc-dmw-platform"));

    /**
     * Digit code "1" to "6" in declaration order, the value that of compares against.
     */
    private String code;

    /**
     * Bridge built from the loaded text plus its resource key and project.
     */
    private MultiLangEnumBridge name;

    private PeriodTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns whatever the bridge's loadKDString yields, rather than a string fixed in this class.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Scans values() in declaration order and compares codes ignoring case, so of("4") gives
     * PERIODTYPE_SEASON. When nothing matches, including a null code (equalsIgnoreCase(null) is
     * false), it falls back to the first constant, so of("9") returns PERIODTYPE_DAY rather than
     * null or an exception.
     */
    public static PeriodTypeEnum of(String code) {
        final PeriodTypeEnum[] enums = PeriodTypeEnum.values();
        for (PeriodTypeEnum anEnum : enums) {
            if (anEnum.getCode().equalsIgnoreCase(code)) {
                return anEnum;
            }
        }
        return enums[0];
    }
}
