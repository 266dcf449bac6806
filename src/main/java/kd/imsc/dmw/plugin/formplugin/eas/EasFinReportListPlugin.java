/*
 * List plugin for the EAS financial-report entity dmw_fi_report_eas, whose attachments are kept in
 * the "attachmentpanelap" panel. It hides the per-row preview for rows without attachments. After
 * an operation finishes, it previews, exports or prints attachments through EasReportHelper, opens
 * the push-confirm form, or opens the push log. The push form is shown modally with the
 * close-callback key "pushfireport", which closedCallBack matches in order to refresh the list.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.helper.eas.EasReportHelper;
import kd.imsc.dmw.utils.FormUtil;

/**
 * <p>EAS财务报表-list插件</p>
 *
 */
public class EasFinReportListPlugin extends AbstractListPlugin {

    /**
     * 根据是否有附件，来判断是否显示预览操作
     */
    @Override
    public void initialize() {
        super.initialize();

        // The listener runs for each row the list packages and reads the row's attachnum and fseq;
        // one operationKeysList is shared by every call.
        BillList billlist = this.getView().getControl("billlistap");
        List<String> operationKeysList = new ArrayList<>(1);
        operationKeysList.add("viewreport");
        billlist.addPackageDataListener(pkEvent -> {
            int attachNum = pkEvent.getRowData().getInt("attachnum");
            // 没有附件时隐藏该操作
            if (attachNum <= 0) {
                // fseq starts at 1 and the hidden-item index at 0, so fseq 1 maps to row index 0.
                int rowInex = pkEvent.getRowData().getInt("fseq") - 1;
                billlist.hideOperateItems("opcolumn", rowInex, operationKeysList);
            }
        });
    }

    /**
     * 推送财务报表页面关闭回调事件，刷新财务报表列表
     * @param e 参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // 操作标识
        String actionId = e.getActionId();
        // Any close of the push form refreshes the list, whatever the form returns; other action
        // ids are ignored.
        if ("pushfireport".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // The operation key read from the AbstractOperate source selects the case below.
        AbstractOperate operate = (AbstractOperate)evt.getSource();
        String operateKey = operate.getOperateKey();

        switch (operateKey){
            case "viewreport":
                // 预览
                BillList billList = this.getControl("billlistap");
                // Preview follows the focused row, not the checked rows.
                ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
                Object pkValue = selectedRow.getPrimaryKeyValue();
                EasReportHelper.viewRptAttachment(pkValue, "dmw_fi_report_eas", "attachmentpanelap", this.getView());
                break;
            case "download_report":
                // 导出本地
                batchExportZip();
                break;
            case "print_report":
                // 打印
                Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
                // One attachment map covers every checked row and is exported as PDF under the
                // localized title.
                Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments("dmw_fi_report_eas", ids, "attachmentpanelap", true);
                // 附件中导出pdf文件
                EasReportHelper.exportRptDataToPdf(attachments, ResManager.loadKDString("EAS财务报表", "EasFinReportListPlugin_0",
                        "imsc-dmw-platform"), this.getView());
                break;
            case "pushfireport":
                Object[] selectIds = this.getSelectedRows().getPrimaryKeyValues();
                Map<String, Object> customParams = new HashMap<>(16);
                // Checked keys go to the confirm form as param_reportpks, and reporttype "1" marks
                // them as financial reports.
                customParams.put("param_reportpks", selectIds);
                // 报表类型，1-财务报表，2-合并报表
                customParams.put("reporttype", "1");
                FormShowParameter formShowParameter = FormUtil.formShowParameter("dmw_reportconfirm", ShowType.Modal, customParams);
                // 设置页面关闭回调事件
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "pushfireport"));
                this.getView().showForm(formShowParameter);
                break;
            case "pushreportlog":
                // 财务报表推送日志查看
                List<QFilter> qFilterList = new ArrayList<>(1);
                // 报表类型，1-财务报表，2-合并报表
                qFilterList.add(new QFilter("reporttype", "=", "1"));
                // Push records open in a new main tab, limited to reporttype 1.
                ListShowParameter listShowParameter = FormUtil.listShowParameter("dmw_reportpushrecord", null,
                        ShowType.MainNewTabPage, null, qFilterList);
                this.getView().showForm(listShowParameter);
                break;
            default:
                break;
        }
    }

    // 批量导出压缩文件
    private void batchExportZip() {
        // Loads the checked reports with org, reporttime, number and name and passes each loaded
        // report to getFiRptDownFileName. A single report is exported under its own name. Several
        // are mapped from primary key to name and exported together under the localized title. If
        // nothing loads, nothing is exported.
        Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", ids);
        String selectors = String.join(",", "org", "reporttime", "number", "name");
        DynamicObject[] reportDynObjs = BusinessDataServiceHelper.load("dmw_fi_report_eas", selectors, qFilter.toArray());
        if (reportDynObjs != null && reportDynObjs.length == 1) {
            String downFileName = EasReportHelper.getFiRptDownFileName(reportDynObjs[0]);
            EasReportHelper.singleRptDataExport(reportDynObjs[0].getPkValue(), downFileName, "dmw_fi_report_eas", "attachmentpanelap", this.getView());
        } else if (reportDynObjs != null && reportDynObjs.length > 1) {
            Map<Object, String> downFileNameMap = new HashMap<>(reportDynObjs.length);
            for (DynamicObject reportDynObj : reportDynObjs) {
                downFileNameMap.put(reportDynObj.getPkValue(), EasReportHelper.getFiRptDownFileName(reportDynObj));
            }
            EasReportHelper.batchRptDataExport(downFileNameMap, ResManager.loadKDString("EAS财务报表",
                            "EasFinReportListPlugin_0", "imsc-dmw-platform"),
                    "dmw_fi_report_eas", "attachmentpanelap", this.getView());
        }
    }

}
