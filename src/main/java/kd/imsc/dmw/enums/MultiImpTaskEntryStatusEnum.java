/*
 * Status codes for the entry rows of a multi-entity import task; each constant carries the
 * single-letter code that is stored for it.
 */
package kd.imsc.dmw.enums;

/**
 * <p>
 * 多实体导入任务分录状态（execstatus）
 * </p>
 * The codes are the same as those of MultiImpTaskStatusEnum, because MultiImpTaskEdit writes
 * the task's FAIL status into the rows.
 */
public enum MultiImpTaskEntryStatusEnum {

    /** 暂存 */
    SAVE("A"),

    /** 执行中 */
    EXECUTING("B"),

    /** 执行成功 */
    SUCCESS("C"),

    /** 执行失败 */
    FAIL("D"),

    /** 已终止 */
    TERMINATE("E");

    private final String status;

    MultiImpTaskEntryStatusEnum(String status) {
        this.status = status;
    }

    /**
     * Returns the stored code, for example D for FAIL.
     */
    public String getStatus() {
        return status;
    }
}
