package kd.imsc.dmw.consts;

/**
 * 查看报表界面(item.fin_report_list.bos_form)
 * 
 *
 */
public class EasFinReportConst {
	/** 单据头 */
	// 查看报表
	public static final String OP_VIEW_REPORT = "viewreport";

	/** 单据体 */
	public static final String ATTACH_NUM = "attachnum"; // 附件数量

	/** 操作控件 */
	public static final String OP_COLUMN = "opcolumn"; // 操作列
	// 导出报表
	public static final String OP_DOWNLOAD_REPORT = "download_report";
	// 报表填写
	public static final String PARAMETER_VIEW = "parameter_view";
	// 打印报表
	public static final String OP_PRINT_REPORT = "print_report";
	// 财务报表推送至帆软
	public static final String OP_PUSHFIREPORT = "pushfireport";
	// 合并报表推送至帆软
	public static final String OP_PUSHMERGEREPORT = "pushmergereport";
	// 编制报表记录推送至帆软
	public static final String OP_PUSHREPORTLOG = "pushreportlog";

}
