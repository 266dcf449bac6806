/*
 * String constants for an online publishing page: control identifiers for its buttons, step
 * containers, progress bar and result icons, state values for whether execution has started or
 * ended, and keys for cached job, error, count, scheme and package data. Each value is matched
 * exactly as written, so its casing must be kept.
 */
package kd.imsc.dmw.consts;

/**
 * 联网发布方案
 */
public class ResImportOnlineConst {

	/*****************************控件标识********************************/

	public static final String BTN_OK = "btnok";

	/**
	 * Control keys here are all lowercase, while several state and cache keys further down are
	 * camelCase or snake_case.
	 */
	public static final String BTN_CANCEL = "btncancel";

	/**
	 * 步骤一容器
	 */
	public static final String FLEX_STEPONE = "flexstepone";

	/**
	 * 步骤一容器
	 */
	public static final String FLEX_STEPONE_CMP = "flexsteponecmp";

	/**
	 * 执行结果容器
	 */
	public static final String SECRET_KEY_AFFECT = "secretkeyaffect";

	/**
	 * 执行结果容器
	 */
	public static final String SECRET_KEY_AFFECT_CMP = "secretkeyaffectcmp";

	/**
	 * 请填写以下执行说明：
	 */
	public static final String OPERATE_INSTRUCTION = "operateinstruction";

	/**
	 * 联网启动方案按钮
	 */
	public static final String BTN_ONLINE = "btnonline";

	/**
	 * 完成率
	 */
	public static final String TXT_PERCENT = "txtpercent";

	/**
	 * 进度条
	 */
	public static final String PROGRESSBAR = "progressbar";

	/**
	 * 执行明细
	 */
	public static final String TXT_DETAILS = "txtdetails";

	/**
	 * 红色感叹号
	 */
	public static final String IMG_ERROR = "imgerror";

	/**
	 * 绿色对号
	 */
	public static final String IMG_RIGHT = "imgright";

	/**
	 * 是否启动执行
	 */
	public static final String IS_START = "isStart";

	/**
	 * 成功
	 */
	public static final String SUCCESS = "SUCCESS";

	/**
	 * 未启动执行
	 */
	public static final String NOTSTART = "notstart";

	/**
	 * 开始
	 */
	public static final String START = "start";

	/**
	 * 结束
	 */
	public static final String END = "end";

	/**
	 * 浏览器监听事件
	 */
	public static final String OPWEBSITE = "opwebsite";

	/**
	 * Not a key but a CSS-style hex colour value; #999999 is a mid grey.
	 */
	public static final String GRAY = "#999999";

	/**
	 * The cache keys below mix camelCase and snake_case (sum_cache), so each must be copied
	 * verbatim.
	 */
	public static final String JOB_ID_CACHE = "jobIdCache";
	/**
	 * 发布错误信息缓存
	 */
	public static final String DEPLOY_ERROR_MSG = "deployErrorMsg";
	/**
	 * 发布总数量
	 */
	public static final String SUM_CACHE = "sum_cache";
	/**
	 * 方案缓存
	 */
	public static final String SCHEME = "scheme";
	/**
	 * 迁移方案包
	 */
	public static final String PACKAGE = "package";
	/**
	 * 迁移方案包 Id
	 */
	public static final String PACKAGE_ID_LIST = "packageIdList";

	/**
	 * 迁移方案 id（单发布使用）
	 */
	public static final String SCHEME_ID_LIST = "schemeIdList";
	/**
	 * 迁移方案 id（包发布使用）
	 */
	public static final String SCHEME_ID_MAP = "schemeIdMap";
	/**
	 * JOB_ID differs from JOB_ID_CACHE (jobId versus jobIdCache), so the two never name the same
	 * entry.
	 */
	public static final String JOB_ID = "jobId";
	public static final String ERR_MSG = "errMsg";
	public static final String PERCENT = "percent";
	public static final String IS_END = "isEnd";
	/**
	 * 方案
	 */
	public static final String MIGOBJ_ENTRYENTITY = "migobjentryentity";
	public static final String SOLUTION_PACKAGE_ID = "solutionpackageid";
	/**
	 * SCHEME_ID and MIGOBJ_ENTRYENTITY hold the same values as the constants of those names in
	 * UserGuideEASConst.
	 */
	public static final String SCHEME_ID = "schemeid";

}
