/*
 * Collects the string identifiers that the migration code refers to by constant instead of by
 * literal, all held as public static final Strings with no methods or state. Most dmw_ values come
 * in per-source families, where an _eas, _nc or _ecc suffix marks the variant of the same kind of
 * item. The isc_, bos_, wf_ and perm_ values sit outside that prefix. Several values are declared
 * twice under different names, so searching by the string value finds every use more reliably than
 * searching by one constant name.
 */
package kd.imsc.dmw.consts;

/**
 * @Classname EntityConst
 * @Description 常量
 **/
public class EntityConst {

    /**
     * Same value as DMW_MIGRATEOBJECT_EAS further down, so code that compares the string cannot
     * tell the two names apart.
     */
    public static final String DMW_MIGRATION_OBJECT_EAS = "dmw_migrateobject_eas";

    /**
     * 切换界面
     *
     */
    public static final String DMW_MODULE = "dmw_migratemodule_eas";

    /**
     * 方案
     *
     */
    public static final String DMW_SCHEME_EAS = "dmw_migratescheme_eas";

    /**
     * 项目
     *
     */
    public static final String DMW_PROJECT_EAS = "dmw_migrateproject_eas";

    /**
     * 校验
     *
     */
    public static final String DMW_CHECKITEM_EAS = "dmw_migratecheckitem_eas";

    /**
     * 测试库
     *
     */
    public static final String DMW_CHECK_TEST_DLG = "dmw_check_test_dlg";

    /**
     * 数据库连接
     *
     */
    public static final String ISC_DATABASE_LINK = "isc_database_link";

    /**
     * 部署使用指南
     *
     */
    public static final String DMW_USERQUIDE_EAS = "dmw_migrateuserguide_eas";

    /**
     * 部署指南
     *
     */
    public static final String DMW_MIGRATEUSERGUIDE_NC = "dmw_migrateuserguide_nc";


    /**
     * 数据拷贝触发器
     *
     */
    public static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";

    public static final String ISC_SERVICE_FLOW = "isc_service_flow";

    public static final String ISC_SOLUTION_CENTER = "isc_solution_center";

    /**
     * Equal to IscConst.ISC_DATA_COPY_EXECUTION, just as ISC_DATABASE_LINK and
     * ISC_DATA_COPY_TRIGGER above equal their IscConst namesakes.
     */
    public static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";

    public static final String ISC_SF_PROC_INST = "isc_sf_proc_inst";

    public static final String ISC_SF_PROC_LOG = "isc_sf_proc_log";

    public static final String WF_MSG_CENTER = "wf_msg_center";

    public static final String DMW_EASORGINFO = "dmw_easorginfo";

    public static final String DMW_REPAIR_DESCRIPTION = "dmw_repair_description";

    public static final String DMW_REPAIR_CONFIRM = "dmw_repair_confirm";

    /**
     * Equal to DMW_MIGRATEREPAIRLOG_EAS; the constant name drops the source suffix but the value
     * keeps _eas.
     */
    public static final String DMW_REPAIR_LOG = "dmw_migraterepairlog_eas";

    public static final String DMW_EXEC_PROGRESS = "dmw_exec_progress";

    public static final String DMW_HAND_FIX= "dmw_hand_fix";

    public static final String DMW_RES_IMPORT_MANUAL= "dmw_res_import_manual";

    public static final String DMW_RES_IMPORT_ONLINE= "dmw_res_import_online";

    public static final String ISC_METADATA_SCHEMA= "isc_metadata_schema";

    /**
     * Equal to IscConst.ISC_APIC_SCRIPT.
     */
    public static final String ISC_APIC_SCRIPT= "isc_apic_script";

    public static final String BOS_ENTITYOBJECT= "bos_entityobject";

    public static final String DMW_ACC_CONVERT= "dmw_acc_convert";

    public static final String DMW_CASH_CONVERT= "dmw_cash_convert";

    public static final String DMW_UNIVERSAL_CONVERT= "dmw_universal_convert";

    public static final String DMW_EAS_DIMENSION= "dmw_eas_dimension";

    public static final String DMW_EAS_ORG= "dmw_eas_org";

    public static final String DMW_OBTAIN_PAGE = "dmw_obtain_page";

    public static final String DMW_FI_REPORT_EAS = "dmw_fi_report_eas";

    public static final String DMW_RPT_FILE_UPLOAD = "dmw_rptfileupload";

    public static final String DMW_EASIDCHANGE = "dmw_easidchange";

    public static final String DMW_EASMIGRATE_LOG = "dmw_easmigrate_log";

    public static final String DMW_USER_MEMORY = "dmw_user_memory";

    public static final String DMW_MIGRATION_CONTENT = "dmw_migration_content";

    public static final String DMW_CUSTOMIZED_REQUIRE = "dmw_customized_require";

    public static final String DMW_EXEC_PROCESS = "dmw_exec_process";

    public static final String DMW_SCHEME_GUIDE = "dmw_scheme_guide";

    public static final String DMW_ENVIRONMENT_PREPARE = "dmw_environment_prepare";

    public static final String DMW_MIG_TOOL_LEARN = "dmw_mig_tool_learn";

    public static final String DMW_MIGRATION_WIZARD = "dmw_migration_wizard";

    public static final String DMW_CLOUD_SOLUTION = "dmw_cloud_solution";

    /**
     * The two bos_ values carry neither the dmw_ prefix nor a source suffix, unlike most entries
     * here.
     */
    public static final String BOS_TEMPLATETREELISTF7 = "bos_templatetreelistf7";

    public static final String BOS_LISTF7 = "bos_listf7";

    /**
     * NC variant of the value behind DMW_MODULE and DMW_MIGRATEMODULE_EAS; only the suffix
     * differs.
     */
    public static final String DMW_MIGRATEMODULE_NC = "dmw_migratemodule_nc";

    public static final String DMW_MODULE_CARD = "dmw_module_card";

    public static final String DMW_MIGRATION_CONTROL = "dmw_migration_control";

    /**
     * Most values from here through DMW_MIGRATEUSERGUIDE_EAS repeat strings declared above under
     * shorter names: DMW_MIGRATION_OBJECT_EAS, DMW_MODULE, DMW_SCHEME_EAS, DMW_REPAIR_LOG,
     * DMW_CHECKITEM_EAS, DMW_PROJECT_EAS and DMW_USERQUIDE_EAS. Changing one name's value without
     * also changing its twin splits references that currently point at the same string.
     */
    public static final String DMW_MIGRATEOBJECT_EAS = "dmw_migrateobject_eas";

    public static final String DMW_MIGRATEMODULE_EAS = "dmw_migratemodule_eas";

    public static final String DMW_MIGRATESCHEME_EAS = "dmw_migratescheme_eas";

    public static final String DMW_SCHEMEGROUP_EAS = "dmw_schemegroup_eas";

    public static final String DMW_MIGRATEREPAIRLOG_EAS = "dmw_migraterepairlog_eas";

    public static final String DMW_MIGRATECHECKITEM_EAS = "dmw_migratecheckitem_eas";

    public static final String DMW_MIGRATEPROJECT_EAS = "dmw_migrateproject_eas";

    public static final String DMW_MIGRATEUSERGUIDE_EAS = "dmw_migrateuserguide_eas";

    /**
     * One config value per source system, in the order EAS, NC, ECC.
     */
    public static final String DMW_EAS_CONFIG = "dmw_eas_config";

    public static final String DMW_NC_CONFIG = "dmw_nc_config";

    public static final String DMW_ECC_CONFIG = "dmw_ecc_config";

    /**
     * The ECC block mirrors the EAS block above name for name, with _ecc in place of _eas.
     */
    public static final String DMW_MIGRATEOBJECT_ECC = "dmw_migrateobject_ecc";

    public static final String DMW_MIGRATEMODULE_ECC = "dmw_migratemodule_ecc";

    public static final String DMW_MIGRATESCHEME_ECC = "dmw_migratescheme_ecc";

    public static final String DMW_SCHEMEGROUP_ECC = "dmw_schemegroup_ecc";

    public static final String DMW_MIGRATEREPAIRLOG_ECC = "dmw_migraterepairlog_ecc";

    public static final String DMW_MIGRATECHECKITEM_ECC = "dmw_migratecheckitem_ecc";

    public static final String DMW_MIGRATEPROJECT_ECC = "dmw_migrateproject_ecc";

    public static final String DMW_MIGRATEUSERGUIDE_ECC = "dmw_migrateuserguide_ecc";

    /**
     * The _TPL names map to values that share the stem of the suffixed project and check item
     * values but have no suffix at all.
     */
    public static final String DMW_MIGRATEPROJECT_TPL = "dmw_migrateproject";

    public static final String DMW_MIGRATECHECKITEM_TPL = "dmw_migratecheckitem";

    public static final String PERM_PERMITEM = "perm_permitem";

    /**
     * NC project value. The NC family here is smaller than the EAS and ECC ones; for example,
     * there is no NC scheme group value.
     */
    public static final String DMW_MIGRATEPROJECT_NC = "dmw_migrateproject_nc";

    /**
     * Check item parameter values come in the same EAS, NC and ECC trio, as do the ignore log
     * values further down.
     */
    public static final String DMW_CHECKITEM_PARAM_EAS = "dmw_checkitem_param_eas";

    public static final String DMW_CHECKITEM_PARAM_NC = "dmw_checkitem_param_nc";

    public static final String DMW_CHECKITEM_PARAM_ECC = "dmw_checkitem_param_ecc";

    public static final String DMW_REVERT_CHECKPARAM = "dmw_revert_checkparam";

    public static final String DMW_BATCHUPDATE_PARAM = "dmw_batchupdate_param";

    public static final String DMW_CHECK_DETAIL = "dmw_check_detail";

    public static final String DMW_IGNORELOG_EAS = "dmw_ignorelog_eas";

    public static final String DMW_IGNORELOG_NC = "dmw_ignorelog_nc";

    public static final String DMW_IGNORELOG_ECC = "dmw_ignorelog_ecc";

    public static final String DMW_MIGRATEOBJECT_NC = "dmw_migrateobject_nc";

    public static final String DMW_BALANCECHECKGUIDE = "dmw_balancecheckguide";

    public static final String ISC_VALUE_CONVER_RULE = "isc_value_conver_rule";

    public static final String DMW_PREONLINE_DEPLOY = "dmw_preonline_deploy";

}
