/*
 * Batch-uploads report files and attaches each one to an existing EAS report record, matched by
 * its file name. Opening the form is cancelled when it has neither a parent form id nor a
 * mainPageId custom parameter. Pressing OK is refused while the page cache still holds an
 * uploading marker for this page. Otherwise importResult walks the uploaded files, builds a query
 * from the dot-separated name parts, replaces the matched report's attachments, recounts them
 * through updateReport and refreshes the parent view. At the end it returns a success and failure
 * summary to the parent and closes.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.utils.FileUtils;
import kd.imsc.dmw.utils.QFilterUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.dmw.utils.StringUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * 批量上传报表文件，按文件名匹配 EAS 报表并替换其附件
 */
public class RptFileUploadEditPlugin extends ImbdDymicTplEditPlugin implements UploadListener {
    /**
     * Control key of this form's upload panel; it is also the panel key used to read and remove
     * attachments on the matched report record.
     */
    private static final String ATTACHMENT_PANEL_AP = "attachmentpanelap";

    /**
     * Order must follow the dot-separated parts of a file name; a seventh part, the extension, is
     * expected but not matched.
     */
    private static final String[] MATCH_FIELDS = {"org.number", "number", "reporttype", "reportyear", "reportperiod", "currency.number"};

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String parentFormId = e.getFormShowParameter().getParentFormId();
        Map<String, Object> params = e.getFormShowParameter().getCustomParams();
        String param = (String) params.get("mainPageId");
        // Cancelled only when both the parent form id and mainPageId are empty; either one is
        // enough to open.
        if (StringUtils.isEmpty(parentFormId) && StringUtils.isEmpty(param)) {
            e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        AttachmentPanel attachmentPanel = this.getControl(ATTACHMENT_PANEL_AP);
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            IPageCache cache = this.getView().getService(IPageCache.class);
            // A non-empty value under this page-specific key is treated as an upload still
            // running, so the import waits.
            String uploadingAttJson = cache.get("UploadingAtt" + this.getView().getPageId());
            if (StringUtil.isNotEmpty(uploadingAttJson)) {
                this.getView().showTipNotification(ResManager.loadKDString("请等待文件上传完成。", "RptFileUploadEditPlugin_4",
                        "imsc-dmw-platform"));
                return;
            }
            importResult();
        }
    }

    private void importResult() {
        AttachmentPanel attachmentPanel = this.getControl(ATTACHMENT_PANEL_AP);
        // Each entry supplies the "url" and "name" used below.
        List<Map<String, Object>> list = attachmentPanel.getAttachmentData();
        List<String> errorList = new ArrayList<>(16);
        fileLoop:
        for (Map<String, Object> file : list) {
            String url = (String) file.get("url");
            String name = (String) file.get("name");
            String[] names = name.split("\\.");
            // A name must split into exactly seven parts, e.g. o.n.t.10.3.c.pdf; a dot inside any
            // part changes the count and the file fails.
            if (names.length != MATCH_FIELDS.length + 1) {
                errorList.add(name);
                continue;
            }
            QFilter qFilter = QFilterUtils.getAllDataQFilter();
            for (int i = 0; i < MATCH_FIELDS.length; i++) {
                Object value = names[i];
                // Year and period are compared as integers; a non-numeric part records the failure
                // and jumps to the next file through the labelled continue, so a partial filter is
                // never queried.
                if ("reportyear".equals(MATCH_FIELDS[i]) || "reportperiod".equals(MATCH_FIELDS[i])) {
                    try {
                        value = Integer.parseInt((String) value);
                    } catch (NumberFormatException ex) {
                        errorList.add(name);
                        continue fileLoop;
                    }
                }
                qFilter.and(MATCH_FIELDS[i], "=", value);
            }
            // No matching report counts as a failure; each failure path adds the name once, so the
            // counts below stay consistent.
            DynamicObject rptObj = BusinessDataServiceHelper.loadSingleFromCache("dmw_fi_report_eas", qFilter.toArray());
            if (rptObj == null) {
                errorList.add(name);
                continue;
            }
            List<Map<String, Object>> reportFiles = AttachmentServiceHelper.getAttachments("dmw_fi_report_eas",
                    rptObj.getPkValue(), ATTACHMENT_PANEL_AP);
            // Every existing attachment on the matched report is removed before the new file is
            // added, so the upload replaces rather than appends.
            for (Map<String, Object> report : reportFiles) {
                Object uid = report.get("uid");
                AttachmentServiceHelper.remove("dmw_fi_report_eas", rptObj.getPkValue(), uid);
            }
            FileUtils.uploadFilePanel("dmw_fi_report_eas", rptObj.getPkValue(), "file", url, "dmw_rpt");
            // Runs after the upload so the stored attachment count includes the new file.
            updateReport(rptObj.getPkValue());
            IFormView parentView = this.getView().getParentView();
            // The parent refresh is sent once per matched file, not once per batch.
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
        // For example, 5 files with 2 failures report 3 successes.
        int success = list.size() - errorList.size();
        StringBuilder builder = new StringBuilder();
        String msg1 = ResManager.loadKDString("匹配成功", "RptFileUploadEditPlugin_0", "imsc-dmw-platform");
        String msg2 = ResManager.loadKDString("张报表，匹配失败", "RptFileUploadEditPlugin_1", "imsc-dmw-platform");
        String msg3 = ResManager.loadKDString("张报表", "RptFileUploadEditPlugin_2", "imsc-dmw-platform");
        String msg4 = ResManager.loadKDString("报表匹配失败", "RptFileUploadEditPlugin_3", "imsc-dmw-platform");
        // Summary line first, then one line per failed file name.
        builder.append(msg1).append(success).append(msg2).append(errorList.size()).append(msg3).append('\n');
        for (String error : errorList) {
            builder.append(error).append(msg4).append('\n');
        }
        // The summary goes to the parent before this view closes.
        this.getView().returnDataToParent(builder.toString());
        this.getView().close();
    }

    private void updateReport(Object pkValue) {
        // Reloads the record instead of reusing the cached one, counts its current panel
        // attachments into attachnum and saves it.
        DynamicObject easFiReport = BusinessDataServiceHelper.loadSingle(pkValue, "dmw_fi_report_eas");
        List<Map<String, Object>> sourceFileList = AttachmentServiceHelper.getAttachments("dmw_fi_report_eas",
                pkValue, ATTACHMENT_PANEL_AP);
        easFiReport.set("attachnum", sourceFileList.size());
        SaveServiceHelper.save(new DynamicObject[]{easFiReport});
    }
}
