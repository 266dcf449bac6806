/*
 * Gathers the control keys of the check-result dialog, the letter codes written for check and
 * repair outcomes, the two run-mode values that choose between checking and repairing, and the
 * parameter keys passed in from the calling page. Check results and repair results both use A, B
 * and C, so a letter is read through the field it sits in, not on its own.
 */
package kd.imsc.dmw.consts;

/**
 * 数据迁移-检查结果对话框(item.fk_dmw_checkTestDlg.bos_form)
 * 
 *
 */
public class CheckTestDlgConst {
	/** 单据头 */
	public static final String DATA_SOURCE = "datasource";// 数据源
	public static final String DB_LINK = "dblink";// EAS同步链接
	public static final String CHECK_RESULT = "checkresult";// 检查结果
	public static final String PROGRESS_BARAP = "progressbarap";// 进度条(检查与执行修复公用)
	public static final String CHECK_DETAIL = "checkdetail";// 检查明细
	/**
	 * Tag keys are a base key plus _tag, as with checkdetail_tag here and repairlog_tag further
	 * down.
	 */
	public static final String CHECK_DETAIL_TAG = "checkdetail_tag";// 检查明细标签
	public static final String DEAL_METHOD = "dealmethod";// 处理方式: 自动修复, 人工修复, 社区帮助
	public static final String DEAL_ILLUST = "dealillust";// 处理说明
	/** 检查结果 */
	public static final String CHECK_RESULT_SUCCESS = "A";// 成功
	public static final String CHECK_RESULT_FAIL = "B";// 失败
	public static final String CHECK_RESULT_NOT_DETECT = "C";// 未检测
	/** 修复结果 */
	public static final String REPAIR_RESULT_SUCCESS = "A";// 修复成功
	/**
	 * Repair codes reuse A, B and C from the check results: C means not detected there but in
	 * progress here, and D exists only for repairs.
	 */
	public static final String REPAIR_RESULT_FAIL = "B";// 修复失败
	public static final String REPAIR_RESULT_DOING = "C";// 修复中
	public static final String REPAIR_RESULT_PAR_SUCCESS = "D";// 部分修复成功
	public static final String REPAIR_TYPE = "repairtype";// app的修复类型，目前分为两种：A：插件实现；B：微服务调用
	public static final String REPAIR_ILLUST = "repairillust";// 修复说明
	public static final String REPAIR_STATUS = "repairstatus";// 修复状态：A：修复成功C：修复中D：部分修复成功
															// B:修复失败
	public static final String REPAIR_LOG_ID = "repairlogid";// 修复结果主键
	/** 修复日志 */
	public static final String REPAIR_LOG = "repairlog";// 修复日志
	public static final String REPAIR_LOG_TAG = "repairlog_tag";// 修复日志标签
	/** 处理方式 */
	public static final String HAND_FIX = "handfix";// 人工修复
	public static final String COMMUNITY = "community";// 社区帮助
	/** 跳转页面 */
	public static final String HAND_FIX_URL = "handfixurl";// 人工修复跳转URL
	public static final String COMMUNITY_URL = "communityurl";// 社区帮助跳转URL

	public static final String FIX_RESULT = "fixresult";// 操作过程是否成功，默认成功
	/** 运行模式:校验或修复 */
	public static final String CHECK_REPAIR = "checkrepair";// 校验
	public static final String DO_REPAIR = "dorepair";// 修复

	/** 修复相关内容 */
	public static final String TASK_ID = "taskid"; // 任务ID
	public static final String TASK_OBJECT = "taskobject";// 任务对象
	/**
	 * Same letter as REPAIR_RESULT_SUCCESS, so either constant matches a successful repair status.
	 */
	public static final String REPAIR_SUCCESS = "A";// 修复成功
	/** 上一个页面传递过来的参数 */
	public static final String TASK_TYPE_OBJ = "taskTypeObj";
	/** 校验结果 */
	public static final String CHECK_RESULT_RESPONSE = "checkResultResponse";
	/** 检查结果与修复结果标签 */
	public static final String CHECK_DATA_TAG = "checkdata_tag"; 
	/** 错误信息 */
	public static final String ERROR_MESSAGE_RESPONSE = "errorMessage";
	/**
	 * 挂起检查的时候特有属性
	 */
	/** 检查项标识 */
	public static final String CHECK_ITEM_KEY = "btnok";
	/** 后台运行标识 */
	public static final String TO_BACKGROUND = "tobackground";
	public static final String CHECKING = "labelap311"; // 正在检查的内容
	public static final String CHECKED = "labelap31"; // 已经检查完毕的内容
	/** 查询_分段查询 刷新校验及修复进度条 */
	public static final String CHECK_BAR = "checkbar";
	/** EAS之间的迁移修复 */
	public static final String REPAIR_BAR = "repairbar";
	public static final String EAS = "eas";
	public static final String NC = "nc";
	public static final String ECC = "ecc";
	public static final String DBLINK_ID = "dblinkid";
	/**
	 * TASK_DATA, BATCH and CHECK_ITEM_IDS carry the same text as in CheckItemEasConst, but TASK_ID
	 * above is taskid while CheckItemEasConst.TASK_ID is taskId, and keys match only with the same
	 * case.
	 */
	public static final String TASK_DATA = "taskData";
	public static final String BATCH = "batch";
	public static final String CHECK_ITEM_IDS = "checkitemids";

}
