/*
 * Holds column and field keys for the check-and-repair configuration, a page size for loading
 * data, and the letter codes for the system an error belongs to.
 */
package kd.imsc.dmw.consts;

/**
 * 数据校验字段配置实体 (item.dmw_errorrepair.bos_form )
 * 
 *
 */
public class CheckRepairConst {
	/** 单据头 */
	public static final String F_LONG_NUMBER = "flongnumber"; // 长编码
	public static final String LONG_NUMBER = "longnumber"; // 长编码
	/**
	 * At 1000 rows a page, 2500 rows load in three pages: 1000, 1000 and 500.
	 */
	public static final int PAGE_SIZE = 1000; // 每次加载数据的条数
	public static final String F_ID = "fid"; // FID
	public static final String F_NUMBER = "fnumber"; // 编码
	public static final String F_NAME_L2 = "fname_l2"; // 名称
	public static final String F_PERSON_ID = "fpersonid"; // 个人ID(EAS)
	public static final String F_COMPANY_ID = "fcompanyid"; // 公司ID(EAS)
	public static final String EAS_NUMBER = "EAS_NUMBER"; // 单据编号
	public static final String LACK_TAX = "lack_tax"; //缺少税号
	public static final String CHECK_ENTRY_MARK = "checkEntryMark"; //校验分录标识
	public static final String ERROR_TYPE = "errortype"; //错误类型
	public static final String SOURCE_SYSTEM = "sourcesystem";  //所属系统
	/**
	 * A is the source system and B the target here, the reverse of CheckItemEasConst.XH_REPAIR and
	 * SRC_REPAIR.
	 */
	public static final String SRC_SYSTEM = "A";  //源系统
	public static final String XH_SYSTEM = "B";  //目标系统
	
	public static final String ORGNAME = "orgname";
	public static final String ORGNUM = "orgnum";
	/** 业务表：同级存放表名（检查项、快速修复） */
	public static final String IS_SUPPORT_REPAIR = "isSupportRepair";
	/** 检查适用于快速修复：单据体标识字段 */
	public static final String IS_INTERRUPTED = "IsInterrupted";

}
