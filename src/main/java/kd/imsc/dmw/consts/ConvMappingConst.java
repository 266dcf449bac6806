/*
 * Holds field keys for document-type and code mapping: source and target pairs for codes, names,
 * accounts, auxiliary items and cash accounts, the guide's SQL and field-list keys, organization
 * entry keys, and one fixed link id held as a long.
 */
package kd.imsc.dmw.consts;

/**
 * 单据类型映射实体(item.bos_entity, item.bos_form)
 * 
 *
 */
public class ConvMappingConst {
	/** 组织实体 */
	public static final String EAS_ORG = "org";
	public static final String EAS_ORG_MARK = "orgmark";
	/** 单据头 */
	public static final String SRC_NUM = "srcnum"; // 源编码
	/**
	 * Source keys start with src and target keys with tar, so each source field has a tar
	 * counterpart, such as srcnum and tarnum.
	 */
	public static final String SRC_NAME = "srcname"; // 源名称
	public static final String TAR_NUM = "tarnum"; // 目标编码
	public static final String TAR_NAME = "tarname"; // 目标名称
	public static final String SRC_ACCT_NUM = "srcacctnum"; // 源科目编码
	public static final String TAR_ACCT_NUM = "taracctnum"; // 目标科目编码
	public static final String SRC_ASST = "srcasst"; // 源辅助项
	public static final String TAR_ASST_NUM = "tarasstnum"; // 目标辅助项编码
	public static final String TAR_ASST = "tarasst"; // 目标辅助项
	public static final String TAR_ASST_VAL = "tarasstval"; // 目标辅助项值
	public static final String TAR_ASST_NAME = "tarasstname"; // 目标辅助项值名称
	public static final String MAPPING = "mapping"; // 映射关系
	/** 出纳相关 */
	public static final String SRC_CASH_NUM = "srccashnum"; // 源现金账户编码
	public static final String SRC_CASH_NAME = "srccashname"; // 源现金账户名
	public static final String TAR_CASH_NUM = "tarcashnum"; // 目标现金账户编码
	public static final String TAR_CASH_NAME = "tarcashname"; // 目标现金名称
	/** 导入引导 */
	public static final String ABBR_NAME = "abbrname"; // 简称
	public static final String ORG_FORM = "orgform"; // 所属组织形式（名称，列示用）
	public static final String PROGRESS_TITLE = "progresstitle"; // 进度条名称
	public static final String SQL = "sql"; // sql
	public static final String COUNT_SQL = "countsql"; // countsql
	/**
	 * Camel-case dbLinkId, which is a different key from the lower-case dblinkid in
	 * CheckItemEasConst and CheckTestDlgConst.
	 */
	public static final String DB_LINK_ID = "dbLinkId"; // 连接ID(存放ISC_LINK_ID和DBLink_ID)
	public static final String EAS_TABLE_NAME = "eastablename"; // 对EAS基础资料进行分组加工
	public static final String XH_FIELDS = "xhFields"; // 目标系统字段
	public static final String EAS_FIELDS = "easFields"; // EAS字段

	public static final String LOCK_MARK = "lockmark"; // 引导编号映射的值

	/**
	 * 组织相关组织ID和单据体id，
	 */
	public static final String ORG_BASE_DATA_ID = "orgBaseDataId"; // 基础单据ID
	public static final String ORG_ENTRY = "orgentry"; // 不同组织形式单据体实体名称（组织编码映射放在映射信息里面）

	/**
	 * 集成链接
	 */
	public static final long ISC_LINK_ID = 2173489201918609409L;

}
