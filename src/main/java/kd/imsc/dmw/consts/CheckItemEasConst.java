/*
 * Collects the string keys and single-letter codes of the check-item extension form: header and
 * entry field keys, micro-service call settings, repair settings, and parameter names carried
 * between pages such as task id, batch flags and selected ids. The same letters mean different
 * things in different groups here, so a stored letter only has a meaning next to the constant set
 * it came from.
 */
package kd.imsc.dmw.consts;

/**
 * 数据检查项_EAS扩展实体 (item.bos_form)
 * 
 *
 */
public class CheckItemEasConst {
	/** 单据头 */
	public static final String MIGRATION_OBJECT = "migrationobject"; // 数据表
	public static final String MIGRATION_MODULE = "migrationmodule"; // 所属模块
	public static final String IS_REQUIRED = "isrequired"; // 检查项必做（原必做作业）
	public static final String PLUGIN = "plugin"; // 插件实现
	public static final String CALL_METHOD = "callmethod"; // 调用方式
	/** 微服务 */
	public static final String MICRO = "micro";// 微服务
	public static final String CLOUD = "cloud";// 云服务
	public static final String APPID = "appid"; // 应用ID
	public static final String SERVICE_NAME = "servicename"; // 服务名
	public static final String METHOD = "method"; // 方法
	public static final String PARAMS = "params";// 参数
	public static final String VAL = "val";
	public static final String KEY = "key";
	public static final String NAME = "name";
	/** 基础资料存放在导入引导的单据体是区分是插件调用还是微服务调用，插件调用是A，微服务调用是B */
	public static final String PLUGIN_CALL = "A";
	/**
	 * Plugin calls are A and micro-service calls are B here; the repair-method codes further down
	 * use the opposite letters.
	 */
	public static final String MICRO_CALL = "B";
	/** 默认修复方式 */
	public static final String DEFAULT_DATAREPAIR_METHOD = "defaultrepairmethod";
	public static final String DEFAULT_DATAREPAIR_DESC = "defaulrepairtillust";
	/** 单据体 (item.checkItemEas.entryentity.bos_form.entry)*/
	public static final String ENTRY_ENTITY = "entryentity";
	public static final String IS_DEFAULT_REPAIR = "isdefaultrepair"; // 默认修复方式
	public static final String CHECK_REPAIR_TYPE = "checkrepairtype"; // 检查多版本插件
	public static final String REPAIR_ILLUST = "repairillust"; // 修复方式描述
	public static final String IS_SUPPORT_REPAIR = "issupportrepair"; // 是否支持自动修复
	public static final String REPAIR_METHOD = "repairmethod"; // 修复类型；普通/变更
	public static final String REPAIR_PLUGIN = "repairplugin"; // 插件实现
	public static final String REPAIR_MICRO = "repairmicro"; // 微服务
	public static final String REPAIR_PAGE = "repairpage"; // 跳转页面
	public static final String COMMUNITY = "community"; // 取社区帮助
	/** 修复方式 */
	public static final String REPAIR_METHOD_PLUGIN = "B";
	/**
	 * Repair method codes: plugin is B and micro-service is A, the reverse of PLUGIN_CALL and
	 * MICRO_CALL, so a call-type letter can't be tested against these.
	 */
	public static final String REPAIR_METHOD_MICRO = "A";
	/** 自定义存储 */
	public static final String ENTRY_ID = "entryid"; // 分录ID
	/**
	 * Lower-case dblinkid, the same text as CheckTestDlgConst.DBLINK_ID;
	 * ConvMappingConst.DB_LINK_ID is the camel-case dbLinkId, which is a different key.
	 */
	public static final String DB_LINK_ID = "dblinkid"; // 同步链接ID
	public static final String PROJECT_ID = "projectid"; // 迁移项目ID
	/** 任务ID */		       
	public static final String TASK_ID = "taskId";
	/** 修复状态 */
	public static final String REPAIR_IDS = "repairIds";
	/** 批处理校验修复状态 */
	public static final String BATCH = "batch" ;
	/** 批处理检查项ID  */	
	public static final String CHECK_ITEM_IDS = "checkitemids";
	/** 检查结果任务类型 */
	public static final String TASK_DATA = "taskData";
	/**
	 * 单据头
	 */
    /**
     * 迁移项目表单标识参数
     */
    public static final String PROJECTFORMID = "projectFormId";
    /**
     * 检查项表单标识参数
     */
    public static final String CHECKITEMFORMID = "checkitemFormId";
    /**
     * 业务对象表单标识参数
     */
    public static final String OBJECTFORMID = "objectFormId";
    /**
     * 导入引导表单标识参数
     */
    public static final String GUIDEFORMID = "guideFormId";
    /**
     * 扩展引导表单参数配置表
     */
     public static final String CHECKITEM_PARAM = "checkitem_param";
     /** 勾选的单据体id集合（迁移算法） */
    public static final String MIGRATEENTRYIDS = "migrateEntryIds";
    /** 勾选的单据体旧状态（迁移算法） */
    public static final String MIGOLDSTATUS = "migOldStatus";
    //修复端 A：目标系统修复，B：源系统修复
    public static final String XH_REPAIR = "A";
    /**
     * Repair side: A is the target system and B the source system, while CheckRepairConst uses A
     * for the source system and B for the target.
     */
    public static final String SRC_REPAIR = "B";
    /** 数据中心编码映射 */
    public static final String COST_CENTER_MAP = "costCenterMap";
    /**
     * Plural list key; MISS_ROLE_TYPE below differs from it only by Types and List, so the two are
     * easy to swap.
     */
    public static final String MISS_ROLE_TYPES_LIST = "missRoleTypesList";

	public static final String MISS_ROLE_TYPE = "missRoleType";
	public static final String ROOT_NUM = "rootNum";
}
