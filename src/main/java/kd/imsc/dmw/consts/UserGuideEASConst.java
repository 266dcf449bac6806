/*
 * String keys of the EAS migration guide form: controls for model and project selection, tree and
 * check entries, the database link test button, repair page fields and single-letter repair status
 * codes. It also holds keys for values handed to background tasks, such as check item ids and the
 * serialized check item log.
 */
package kd.imsc.dmw.consts;

/**
 * User guide EAS const (EAS-Cloud-EAS)
 */
public class UserGuideEASConst {
    /***********************************form control constant******************************/
    public static final String MIGRATION_MODEL = "migrationmodel";//迁移模型
    public static final String PROJECT_NAME = "projectname";//迁移项目名称
    public static final String TREE_ENTRYENTITY = "treeentryentity";//基类名称分录
    public static final String CHECK_TREE_ENTRYENTITY = "checktreeentryentity";//基类名称分录(校验)
    public static final String MIG_TREE_ENTRYENTITY = "migtreeentryentity";//基类名称分录(历史单据)
    public static final String ENTRY_ENTITY = "entryentity";//单据校验分录
    public static final String CHECK_STATUS = "checkstatus";//校验状态
    public static final String CHECK_DETAIL = "checkdetail";//校验状态详情
    public static final String MIGRATE_OBJECT = "migrateobject";//迁移对象
    /**
     * Built from the migrateobject key plus an _id suffix.
     */
    public static final String MIGRATE_OBJECT_ID = "migrateobject_id";//迁移对象id
    public static final String MIGRATE_OBJECT_EXEC = "migrateobjectexec";//迁移对象执行
    public static final String INTEGRAT_TYPE = "integrattype";//集成类型
    public static final String DB_LINK = "dblink";/*** 数据库链接 ***/
    public static final String PROJECT_ID = "projectid";//项目id
    /**
     * These four keys are camelCase, unlike the lowercase field keys around them, and must keep
     * that exact casing.
     */
    public static final String FIELD_KEY = "fieldKey";
    public static final String FIELD_CAPTION = "fieldCaption";
    public static final String GROUP_FIELD_KEY = "groupFieldKey";
    public static final String GROUP_FIELD_NAME = "groupFieldName";
    /**
     * The model codes A and B reuse the letters of REPAIR_PASS and REPAIR_FAIL, so a value only
     * has meaning together with the field it was read from.
     */
    public static final String INIT_MODEL_VALUE = "A";//期初模式标识
    public static final String ALL_MODEL_VALUE = "B";//全量模式标识

    /***********************************EAS校验执行标识添加******************************/

    public final static String DBLINK_TEST = "dblinktest";//测试链接按钮
    /**
     * Same value as ENTRY_ENTITY; both constants address the same entry, so changing one alone
     * would make them diverge.
     */
    public final static String ENTRYENTITY = "entryentity";//校验结果分录

    /**************************************校验修复*****************************************/
    public static final String REPAIR_ILLUST = "repairillust"; //修复说明
    public static final String REPAIR_IDS = "repairids"; //需要修复的数据id
    public static final String COMMUNITY = "community"; //社区文档，帮助文档
    public static final String REPAIR_STATUS = "repairstatus"; //修复状态
    public static final String REPAIR_PAGE = "repairpage"; //页签
    public static final String IS_SUPPORT_REPAIR = "issupportrepair"; // 是否支持校验修复
    public static final String CHECK_ITEM_ENTRIES = "checkItemEntries"; //校验项明细
    public static final String ROW = "row";//行
    /**
     * MigrateActionFactory.getCheckItemProcessor reads a List<Long> under this key and sizes its
     * progress by that list.
     */
    public static final String CHECK_ITEM_IDS = "checkitemids"; //检验项ids
    public static final String REPAIR_PASS = "A"; //校验通过
    public static final String REPAIR_FAIL = "B"; //校验失败
    public static final String REPAIR_IN_PROGRESS = "C"; //修复中
    public static final String REPAIR_PART = "D"; //部分修复
    public static final String REPAIR_JOBID_CACHE = "repair_jobid_cache"; //修复任务id缓存
    public final static String SCHEME_ID = "schemeid";//方案id
    public final static String SCHEME_NAME = "schemename";//方案name
    public static final String MIGOBJ_ENTRYENTITY = "migobjentryentity";//分录实体

    /** 功能性消息 ***/
    public static final String KEY_STATUS = "keystatus";	/*** 接口返回状态值 ***/
    /**
     * MigrateActionFactory.getRePairProcessor reads this key as a JSON string and parses it into a
     * CheckItemLog with fastjson.
     */
    public static final String CHECK_ITEM_LOG = "checkItemLog";	/*** 校验日志 ***/
    public static final String MIG_OBJ_TYPE = "migobjtype";	/*** 对象类型 ***/


}
