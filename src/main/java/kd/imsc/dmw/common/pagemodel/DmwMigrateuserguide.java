/*
 * Holds the fixed service-flow id used by the migration guide page. The private constructor
 * prevents instances, so the class only holds this constant.
 */
package kd.imsc.dmw.common.pagemodel;

/**
 * <p>
 * 迁移向导（dmw_migrateuserguide）页面模型
 * </p>
 */
public class DmwMigrateuserguide {

    /**
     * 失效数据启用/恢复服务流程（isc_service_flow）id，迁移执行分录中失效数据行的启动方案。
     * It is one of the fixed flows that MigrateUserGuideSourceVerifyHelper releases.
     */
    public static final Long ENABLE_SCHEME_ID = 2043581056250094592L;

    private DmwMigrateuserguide() {
    }
}
