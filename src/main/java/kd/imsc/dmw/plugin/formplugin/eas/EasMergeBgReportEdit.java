/*
 * Edit-form plugin for one EAS merged budget report (dmw_mergebgreport_eas). On bind, it limits
 * every attachment in the "attachmentpanelap" panel to preview and download, and it shows
 * "bar_viewreport" only when attachnum is above 0. Its preview, export and print operations read
 * the open record's attachments through EasReportHelper under the panel key "rptdataattachment".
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

/**
 * <p>EAS合并预算报表单据插件</p>
 *
 */
public class EasMergeBgReportEdit extends AbstractImbdBdEditPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setAttachmentVisible();

        // 设置操作按钮“bar_viewreport”的可见性：有附件时“预览”操作可见
        boolean isVisible = getModel().getDataEntity(true).getInt("attachnum") > 0;
        this.getView().setVisible(isVisible, "bar_viewreport");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Each case uses only the record open in this form.
        switch (opKey) {
            case "viewreport":
                Object pkValue = getModel().getDataEntity(true).getPkValue();
                EasReportHelper.viewRptAttachment(pkValue, "dmw_mergebgreport_eas", "rptdataattachment", this.getView());
                break;
            case "exportreport":
                // 下载
                String downFileName = EasReportHelper.getMergeBgRptDownFileName(this.getView().getModel().getDataEntity(true));
                // The download name comes from getMergeBgRptDownFileName, while the
                // financial-report form uses getFiRptDownFileName.
                EasReportHelper.singleRptDataExport(getModel().getDataEntity(true).getPkValue(), downFileName,
                        "dmw_mergebgreport_eas", "rptdataattachment", this.getView());
                break;
            case "rpt_print":
                // 打印
                Object pkId = getModel().getDataEntity(true).getPkValue();
                // The single key is wrapped in an array for getAttachments, so the PDF export
                // covers this report alone, under the localized budget-report title.
                Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments("dmw_mergebgreport_eas", new Object[]{pkId}, "rptdataattachment", true);
                EasReportHelper.exportRptDataToPdf(attachments, ResManager.loadKDString("EAS合并预算报表", "EasMergeBgReportEdit_0",
                        "imsc-dmw-platform"), this.getView());
                break;
            default:
                break;
        }
    }

    // 设置附件权限：预览可用，下载可用，重命名不可用，删除不可用
    private void setAttachmentVisible() {
        // 附件面板控件标识
        AttachmentPanel attachControl = this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentData = attachControl.getAttachmentData();
        // Null or empty attachment data returns early and leaves the client untouched.
        if (ObjectUtils.isEmpty(attachmentData)) {
            return;
        }
        String isVisiblePreview = "1";
        String isVisibleDownload = "1";
        String isVisibleRename = "0";
        String isVisibleDelete = "0";
        // Every attachment gets the flags, read in the order preview, download, rename, delete,
        // giving "1100".
        for (Map<String, Object> map : attachmentData) {
            map.put("visible", isVisiblePreview + isVisibleDownload + isVisibleRename + isVisibleDelete);
        }
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The flagged list is written back to the panel's data property on the client.
        clientViewProxy.setEntryProperty("attachmentpanelap", "data", attachmentData);
    }
}
