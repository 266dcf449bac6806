/*
 * Edit-form plugin for one EAS financial report (dmw_fi_report_eas). After data binds, it sets
 * every attachment in the "attachmentpanelap" panel to preview and download only, and it shows the
 * "previewreport" item only when attachnum is above 0. After an operation, it previews, downloads
 * or prints the open record's attachments through EasReportHelper.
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
 * <p>EAS财务报表-单据插件</p>
 *
 */
public class EasFinReportPlugin extends AbstractImbdBdEditPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setAttachmentVisible();

        // 设置操作按钮“预览”的可见性：有附件时“预览”操作可见
        boolean isVisible = getModel().getDataEntity(true).getInt("attachnum") > 0;
        this.getView().setVisible(isVisible, "previewreport");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // All three cases act only on the record open in this form, read through
        // getDataEntity(true).
        switch (opKey) {
            case "viewreport":
                // 预览
                Object pkValue = getModel().getDataEntity(true).getPkValue();
                EasReportHelper.viewRptAttachment(pkValue, "dmw_fi_report_eas", "attachmentpanelap", this.getView());
                break;
            case "download_report":
                // 下载
                String downFileName = EasReportHelper.getFiRptDownFileName(this.getView().getModel().getDataEntity(true));
                // The file name comes from getFiRptDownFileName, the same helper the
                // financial-report list uses, so a single download from the form and from the list
                // is named the same way.
                EasReportHelper.singleRptDataExport(getModel().getDataEntity(true).getPkValue(), downFileName, "dmw_fi_report_eas", "attachmentpanelap", this.getView());
                break;
            case "print_report":
                // 打印
                Object pkId = getModel().getDataEntity(true).getPkValue();
                // The lone primary key is wrapped in an array for getAttachments, so the map and
                // the PDF export cover this report alone.
                Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments("dmw_fi_report_eas", new Object[]{pkId}, "attachmentpanelap", true);
                EasReportHelper.exportRptDataToPdf(attachments, ResManager.loadKDString("EAS财务报表", "EasFinReportPlugin_0",
                        "imsc-dmw-platform"), this.getView());
                break;
            default:
                break;
        }
    }

    // 设置附件权限
    private void setAttachmentVisible() {
        // 附件面板控件标识
        AttachmentPanel attachControl = this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentData = attachControl.getAttachmentData();
        // A null or empty attachment list returns before any flag is set or anything is sent to
        // the client.
        if (ObjectUtils.isEmpty(attachmentData)) {
            return;
        }
        String isVisiblePreview = "1";
        String isVisibleDownload = "1";
        String isVisibleRename = "0";
        String isVisibleDelete = "0";
        // Every attachment gets the flags. The four characters stand, in order, for preview,
        // download, rename and delete, so this writes "1100": preview and download on, rename and
        // delete off.
        for (Map<String, Object> map : attachmentData) {
            map.put("visible", isVisiblePreview + isVisibleDownload + isVisibleRename + isVisibleDelete);
        }
        // The flagged list is written to the panel's data property on the client through
        // IClientViewProxy.
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty("attachmentpanelap", "data", attachmentData);
    }
}
