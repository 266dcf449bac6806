/*
 * Lists the merge report types by stored code and localized display name, and maps a code back to
 * that name. Each constant's name comes from a resource key in imsc-dmw-platform, so the
 * translations live in that resource.
 */
package kd.imsc.dmw.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.consts.MultiLangEnumBridge;

/**
 * <p>
 * 合并报表类型（rptype）
 * </p>
 */
public enum MergeReportTypeEnum {

    /**
     * 个别报表
     */
    INDIVIDUAL(
            "1",
            new MultiLangEnumBridge(
                    ResManager.loadKDString("个别报表", "MergeReportTypeEnum_0", "imsc-dmw-platform", new Object[0]),
                    "MergeReportTypeEnum_0", "imsc-dmw-platform")),

    /**
     * 汇总报表
     */
    SUMMARY(
            "2",
            new MultiLangEnumBridge(
                    ResManager.loadKDString("汇总报表", "MergeReportTypeEnum_1", "imsc-dmw-platform", new Object[0]),
                    "MergeReportTypeEnum_1", "imsc-dmw-platform")),

    /**
     * 合并报表
     */
    MERGE(
            "3",
            new MultiLangEnumBridge(
                    ResManager.loadKDString("合并报表", "MergeReportTypeEnum_2", "imsc-dmw-platform", new Object[0]),
                    "MergeReportTypeEnum_2", "imsc-dmw-platform"));

    private final String code;

    private final MultiLangEnumBridge name;

    MergeReportTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    /**
     * The name of the type with the given code, or "" for an unknown code.
     */
    public static String getName(String code) {
        // Linear search over the constants: for example, code 2 yields SUMMARY's localized name.
        // Calling equals on the constant's code means a null argument finds no match instead of
        // throwing.
        for (MergeReportTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value.name.loadKDString();
            }
        }
        return "";
    }
}
