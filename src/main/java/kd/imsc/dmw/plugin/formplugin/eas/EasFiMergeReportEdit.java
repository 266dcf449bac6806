/*
 * Edit form for an EAS consolidated report record, handled like the budget report form but against
 * the dmw_fi_mergereport_eas entity. After binding, attachments are limited to preview and
 * download, and the view-report bar item shows only when attachnum is above zero. afterDoOperation
 * sends viewreport, exportreport and rpt_print to EasReportHelper with the record's primary key
 * and the rptdataattachment field, using getFiMergeRptDownFileName for the export name.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.imsc.dmw.helper.eas.EasReportHelper;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

public class EasFiMergeReportEdit extends AbstractImbdBdEditPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 附件没有值的话，不显示按钮
        setAttachmentVisible();
        // Visibility follows the attachnum field of the data entity, not the rows in the
        // attachment panel.
        boolean isVisible = getModel().getDataEntity(true).getInt("attachnum") > 0;
        getView().setVisible(isVisible, "bar_viewreport");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();

        switch (opKey) {
            case "viewreport":
                // 查看报表
                Object pkValue = getModel().getDataEntity(true).getPkValue();
                EasReportHelper.viewRptAttachment(pkValue, "dmw_fi_mergereport_eas", "rptdataattachment", getView());
                break;
            case "exportreport":
                // 导出报表数据
                String downFileName = EasReportHelper.getFiMergeRptDownFileName(getView().getModel().getDataEntity(true));
                EasReportHelper.singleRptDataExport(getModel().getDataEntity(true).getPkValue(), downFileName,
                        "dmw_fi_mergereport_eas", "rptdataattachment", getView());
                break;
            case "rpt_print":
                // 导出pdf报表数据
                Object pkId = getModel().getDataEntity(true).getPkValue();
                // A one-element key array limits the PDF to this record's rptdataattachment files.
                Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments("dmw_fi_mergereport_eas", new Object[]{pkId}, "rptdataattachment", true);
                EasReportHelper.exportRptDataToPdf(attachments, ResManager.loadKDString("EAS合并报表", "EasFiMergeReportEdit_0", "imsc-dmw-platform", new Object[0]), getView());
                break;
            default:
                break;
        }
    }

    /**
     * 设置附件面板的控件
     */
    private void setAttachmentVisible() {
        AttachmentPanel attachControl = this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentData = attachControl.getAttachmentData();
        // An empty list leaves the panel untouched, and nothing is sent to the client.
        if(ObjectUtils.isEmpty(attachmentData)) {
            return;
        }
        String visiblePreview = "1";
        String visibleDownload = "1";
        String visibleRename = "0";
        String visibleDelete = "0";
        // Every attachment gets the flags. They join in a fixed order (preview, download,
        // rename, delete) to "1100".
        for (Map<String, Object> map : attachmentData) {
            map.put("visible", visiblePreview + visibleDownload + visibleRename + visibleDelete);
        }
        // The edited maps are sent back as the data property of attachmentpanelap, so the client
        // shows the new flags.
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty("attachmentpanelap", "data", attachmentData);
    }
}
