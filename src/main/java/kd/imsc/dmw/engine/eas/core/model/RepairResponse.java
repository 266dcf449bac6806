/*
 * Mutable repair outcome passed back from repair plugins and executors. The counts are boxed Long
 * values that stay null until set, so unboxing an unset count throws NullPointerException.
 */
package kd.imsc.dmw.engine.eas.core.model;

/**
 * 修复结果：状态（A成功 B失败）、成功数、失败数、详情
 */
public class RepairResponse {

    private String stauts;

    private Long successCount;

    private Long failCount;

    private String detail;

    public String getStauts() {
        return stauts;
    }

    public void setStauts(String stauts) {
        this.stauts = stauts;
    }

    public Long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(Long successCount) {
        this.successCount = successCount;
    }

    public Long getFailCount() {
        return failCount;
    }

    public void setFailCount(Long failCount) {
        this.failCount = failCount;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
