/*
 * Holds the field keys of the batch-update parameter form: two header keys and the keys of its
 * variable-configuration entry rows. Nothing here is computed, so each constant stays linked to
 * its form field only through identical text, including case.
 */
package kd.imsc.dmw.consts;

/**
 * 批处理参数配置实体（item.checkItemParam.bos_form）
 * 
 *
 */
public class BatchUpdateParamConst {
	public static final String ENTITY = "dmw_batchupdate_param"; // 实体编号
	/** 表单 */
	public static final String CHECK_ITEM_PARAM = "checkItemParam"; // 参数配置（下拉）
	public static final String GUIDE_FORM = "guideForm"; // 引导表单
	
	/** 单据体 */
	public static final String ENTRY_ENTITY = "entryentity"; // 变量配置
	public static final String VAR_NAME = "varname"; // 变量名称
	public static final String VAR_NUM = "varnum"; // 变量编号
	/**
	 * Its value is VAR_NUM's text with param appended, but it names a separate field and is not
	 * built from VAR_NUM at runtime.
	 */
	public static final String VAR_NUM_PARAM = "varnumparam"; // 变量编号参数
	public static final String DATA_TYPE = "datatype"; // 变量类型
	public static final String PARAM_STANDARD = "paramstandard"; // 参数标准（下拉）
	public static final String PARAM_VALUE = "paramvalue"; // 变量示例
	public static final String PARAM_DEAL = "pageparamdeal"; // 参数处理
	public static final String CHECK_ITEM_ID = "checkItemId"; // 检查项ID
	public static final String CHECKITEM_PARAMKEY="checkItemParamKey";//操作列
	public static final String CHECKITEM_PARAMVALUE="checkItemParamValue";//列示信息

	public static final String CHECK_PARAM_FIELD_NUM = "checkparamfieldnum"; // 参数字段编号(不显示)
	public static final String CHECK_PARAM_FIELD_NAME = "checkparamfieldname"; // 参数字段名称

}
