/*
 * Drives a popup that uploads one data file for a collection record and an organization, then
 * records it as an import result row on the project detail. The datatype custom parameter picks
 * one of two attachment panels. Value "2" uses the scheme panel, whose files are checked against
 * the import scheme template. The other panel's Excel file is checked by ExcelDataChecker for
 * format, data rows and sensitive words. A failed check cancels the upload event with a message,
 * and a passed one warns if a same-named file was already recorded. The upload operation then
 * needs a file and UploadUtil approval; on success addImportResultEntry attaches the file, saves,
 * notifies the parent and closes.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect.upload;

import java.io.InputStream;
import java.sql.Types;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.model.BizOperationResult;
import kd.imsc.dmw.helper.MultiImpAttachmentHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.FileUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * Listens to uploads on both attachment panels and to F7 selection on the organization field;
 * isImpSchemeType decides on each call which panel is the active one.
 */
public class CollectDataUploadForm extends ImbdDymicTplEditPlugin implements UploadListener, BeforeF7SelectListener {
    /**
     * Control key of the attachment panel used when the data type is not the import scheme type.
     */
    private static final String ATTACHMENT_PANEL_AP = "attachmentpanelap";
    /**
     * Control key of the attachment panel used for the import scheme type.
     */
    private static final String SCHEMEATTACHMENT_PANEL_AP = "schemeattachmentpanelap";
    /**
     * Organization field key; the model value orgfield_id holds the selected organization's id.
     */
    private static final String ORG_FIELD = "orgfield";

    /**
     * Opening is cancelled without a parent form id; addImportResultEntry later looks up the
     * parent view by page id.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String parentFormId = e.getFormShowParameter().getParentFormId();
        if (StringUtils.isEmpty(parentFormId)) {
            e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both panels get the listener because either one may be the visible panel, depending on
        // datatype.
        AttachmentPanel attachmentPanel = this.getControl(ATTACHMENT_PANEL_AP);
        attachmentPanel.addUploadListener(this);
        AttachmentPanel schemeAttachmentPanel = this.getControl(SCHEMEATTACHMENT_PANEL_AP);
        schemeAttachmentPanel.addUploadListener(this);
        BasedataEdit orgEdit = this.getControl(ORG_FIELD);
        orgEdit.addBeforeF7SelectListener(this);
    }

    /**
     * When the caller passes a non-empty filterOrgIdList, the organization list is limited to
     * those ids; a missing or empty list leaves the list unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String f7FiledKey = evt.getProperty().getName();
        if (ORG_FIELD.equals(f7FiledKey)) {
            List<Long> filterOrgIdList =
                (List<Long>) getView().getFormShowParameter().getCustomParam("filterOrgIdList");
            if (filterOrgIdList == null || filterOrgIdList.isEmpty()) {
                return;
            }
            QFilter idQfilter = new QFilter("id", "in", filterOrgIdList);
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(idQfilter);
        }
    }

    /**
     * A reportorgid custom parameter presets the organization; without it the field keeps its
     * default.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 传入了提报组织时，将其设为默认值
        Object reportOrgId = getView().getFormShowParameter().getCustomParam("reportorgid");
        if (Objects.nonNull(reportOrgId)) {
            getModel().setValue(ORG_FIELD, reportOrgId);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only operations that are AbstractOperate instances are checked, and only the upload key
        // triggers validParam.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate)args.getSource();
            String opKey = operate.getOperateKey();
            if ("upload".equals(opKey)) {
                validParam(args);
            }
        }
    }

    /**
     * Exactly one of the two panels is visible: datatype "2" shows the scheme panel, and any other
     * value shows the standard one.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean flag = isImpSchemeType();
        getView().setVisible(Boolean.valueOf(!flag), ATTACHMENT_PANEL_AP);
        getView().setVisible(Boolean.valueOf(flag), SCHEMEATTACHMENT_PANEL_AP);

        // 提报页面过来的则填报组织不可编辑
        boolean isEnable =
            !"dmw_data_reporting".equals(this.getView().getFormShowParameter().getParentFormId());
        getView().setEnable(Boolean.valueOf(isEnable), ORG_FIELD);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        boolean isSuccess = e.getOperationResult() != null && e.getOperationResult().isSuccess();
        // The import result is added only after an upload operation succeeds, which means
        // validParam let it through.
        if (isSuccess && ("upload".equals(key))) {
            addImportResultEntry();
        }
    }


    /**
     * Only the first file of the event is inspected. The scheme check and the Excel check never
     * both run, and either failure returns before the duplicate-name check.
     */
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            Map<String, Object> fileInfo = (Map<String, Object>)urls[0];
            String url = (String)fileInfo.get("url");
            if (isImpSchemeType()) {
                // The scheme is loaded by the impscheme custom parameter, and its modelinfo_tag
                // gives the template the file is validated against.
                long schemeId = CommonUtils.getLongCustomParamValue(this.getView(), "impscheme");
                DynamicObject schemeDynObj = BusinessDataServiceHelper
                    .loadSingle(schemeId, "dmw_impscheme");
                String modelInfo = DynamicObjectUtils.getString(schemeDynObj, "modelinfo_tag");
                BizOperationResult checkResult = MultiImpAttachmentHelper.validateFileBySchemeTpl(url, modelInfo);
                // The upload is refused only when the check fails and also returns error text; a
                // failure without text lets the file through.
                if (!checkResult.getSuccess()
                    && kd.bos.dataentity.utils.StringUtils.isNotEmpty(checkResult.getErrorDesc())) {
                    evt.setCancel(true);
                    evt.setCancelMsg(checkResult.getErrorDesc());
                    return;
                }
            } else {
                if (verifyExcelByStandard(evt, url)) {
                    return;
                }
            }
            String name = (String)fileInfo.get("name");
            // A duplicate name does not block the upload; it only raises a confirm whose Cancel
            // answer is handled in confirmCallBack.
            boolean fileUpload = fileHasUpload(name);
            if (fileUpload) {
                showFileHasUploadConfirm();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        // On Cancel the first attachment of the active panel is removed, which undoes the new file
        // when it is the only one.
        if ("fileExistConfirm".equals(key) && e.getResult() == MessageBoxResult.Cancel) {
            AttachmentPanel attachmentPanel = getAttachmentPanel();
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            attachmentPanel.remove(attachmentData.get(0));
        }
    }

    /**
     * Returns true when the event was cancelled. The three checks run in order, and each failure
     * overwrites the cancel message, so a file with both a bad format and sensitive words reports
     * the sensitive-word message. The try-with-resources closes the cached file stream.
     */
    private boolean verifyExcelByStandard(UploadEvent evt, String url) {
        TempFileCacheDownloadable.Content content = FileUtils.getCacheContentFromTempUrl(url);
        try (InputStream in = content.getInputStream()) {
            ExcelDataChecker excelDataChecker = new ExcelDataChecker(this.getView(), in);
            excelDataChecker.doCheck();

            if (!excelDataChecker.isRightEntity()) {
                evt.setCancel(true);
                evt.setCancelMsg(ExcelDataChecker.getExcelFormatErrorTips());
            } else if (!excelDataChecker.hasDataRow()) {
                String error = ResManager.loadKDString("未解析到有效数据，请录入数据后再试。", "CollectDataUploadForm_1", "imsc-dmw-platform");
                evt.setCancel(true);
                evt.setCancelMsg(error);
            }

            // 检查是否含有文本敏感字
            Map<String, String> tipsInfo = new HashMap<>(2);
            if (!excelDataChecker.validSensitiveFields(tipsInfo)) {
                evt.setCancel(true);
                // Joins the title and content filled in by the checker, using empty text for any
                // missing part.
                evt.setCancelMsg(tipsInfo.getOrDefault("title", "") + tipsInfo.getOrDefault("content", ""));
            }
        } catch (Exception e) {
            // Any exception while reading or checking cancels the upload, puts the exception
            // message on the event and also shows the generic format tip.
            evt.setCancel(true);
            evt.setCancelMsg(e.getMessage());
            this.getView().showErrorNotification(ExcelDataChecker.getExcelFormatErrorTips());
        }
        return evt.isCancel();
    }

    /**
     * Reads the organization and the first attachment of the active panel, and copies the file
     * from its temporary url onto the project detail's file field. It then appends an import
     * result row and saves the project detail with the save operation.
     */
    private void addImportResultEntry() {
        long reportOrgId = (long)this.getModel().getValue("orgfield_id");

        DynamicObject projectDetail = getProjectDetail();
        // A collectId that loads no record stops here with an error, before any file is uploaded.
        if (projectDetail == null) {
            getView().showErrorNotification(ResManager.loadKDString("找不到对应的收集数据处理的数据，请重新打开页面",
                "CollectDataUploadForm_5", "imsc-dmw-platform", new Object[0]));
            return;
        }
        AttachmentPanel attachmentPanel = getAttachmentPanel();
        List<Map<String, Object>> list = attachmentPanel.getAttachmentData();
        Map<String, Object> file = list.get(0);
        // 文件上传
        String url = (String)file.get("url");
        // Only the first stored attachment's id goes into the new row's multi-value attachment
        // field.
        List<DynamicObject> attchmentFileList = FileUtils.uploadFileByTempUrl("dmw_projectdetail",
            projectDetail.getPkValue(), "file", url, "dmw_rpt");
        // 给收集数据处理添加导入结果记录
        DynamicObjectCollection importResultEntry =
            projectDetail.getDynamicObjectCollection("importresultentry");
        DynamicObject importResultDy = new DynamicObject(importResultEntry.getDynamicObjectType());
        importResultDy.set("reportorgid2", reportOrgId);
        // 附件字段
        MulBasedataDynamicObjectCollection fileList =
            CommonUtils.createAttachmentField(importResultDy.getDynamicObjectCollection("file")
                .getDynamicObjectType(), attchmentFileList.get(0).getLong("id"));
        importResultDy.set("file", fileList);
        importResultDy.set("filename", file.get("name"));
        importResultDy.set("datastatus", "1");
        // The report date is the current time in milliseconds, and the reporter is the signed-in
        // user.
        importResultDy.set("reportdate", System.currentTimeMillis());
        importResultDy.set("reportorid2", UserServiceHelper.getCurrentUserId());
        // seq continues the entry numbering; for example 4 existing rows give seq 5.
        importResultDy.set("seq", importResultEntry.size() + 1);
        importResultEntry.add(importResultDy);
        OperationResult operationResult = OperationServiceHelper.
            executeOperate("save", "dmw_projectdetail",
                new DynamicObject[] {projectDetail}, OperateOption.create());
        // A failed save shows every error and validation message, one per line, and keeps the
        // popup open.
        if (!operationResult.isSuccess()) {
            StringBuilder errorInfo = new StringBuilder();
            operationResult.getAllErrorOrValidateInfo().forEach(p -> errorInfo.append(p.getMessage()).append('\n'));
            this.getView().showErrorNotification(errorInfo.toString());
            return;
        }
        // 通知父页面上传成功
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        // The parent view is fetched without plugins only to show the notification and to receive
        // this view's pending actions through sendFormAction.
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        parentView.showSuccessNotification(
            ResManager.loadKDString("文件上传成功", "CollectDataUploadForm_4", "imsc-dmw-platform"));
        
        getView().sendFormAction(parentView);
        // 关闭弹窗页面
        this.getView().close();
    }


    /**
     * Loads the project detail named by the collectId custom parameter; a missing record yields
     * null, which addImportResultEntry checks.
     */
    private DynamicObject getProjectDetail() {
        long collectId = CommonUtils.getLongCustomParamValue(this.getView(), "collectId");
        return BusinessDataServiceHelper.loadSingle(collectId, "dmw_projectdetail");
    }

    /**
     * Counts import result rows for this collect id with the same file name, leaving out rows
     * whose status is "6". The count(1) query always returns one row, so rs.next() is read without
     * a check.
     */
    private int getFileNameCount(long collectId, String fileName) {
        Object[] param = new Object[] {new SqlParameter(":fmentryid", Types.BIGINT, collectId),
            new SqlParameter(":ffilename", Types.VARCHAR, fileName),
            new SqlParameter(":fdatastatus", Types.VARCHAR, "6")};
        return DB.query(DBRoute.of("imsc"),
            "select count(1) from t_dmw_importresultentry where fmentryid=? and ffilename=? and fdatastatus !=?", param,
            rs -> {
                rs.next();
                return rs.getInt(1);
            });
    }

    /**
     * 同名文件是否已上传
     */
    private boolean fileHasUpload(String fileName) {
        // Any count above zero means a same-named file is already recorded; for example one
        // earlier upload of data.xlsx with a status other than "6" gives 1 and true.
        long collectId = CommonUtils.getLongCustomParamValue(this.getView(), "collectId");
        int fileNameCount = getFileNameCount(collectId, fileName);
        return fileNameCount > 0;
    }

    /**
     * Uses callback id fileExistConfirm, which confirmCallBack answers on Cancel by removing the
     * attachment.
     */
    private void showFileHasUploadConfirm() {
        String msg = ResManager.loadKDString("系统中已存在相同文件名文件，请确认是否提报？", "CollectDataUploadForm_2", "imsc-dmw-platform");
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmTypes confirmTypes = ConfirmTypes.Default;
        ConfirmCallBackListener callBack = new ConfirmCallBackListener("fileExistConfirm", this);
        getView().showConfirm(msg, options, confirmTypes, callBack);
    }

    /**
     * Cancels the upload operation when the active panel holds no file, showing the same tip it
     * sets as the cancel message. Otherwise UploadUtil decides for the collect id and
     * organization, and a refusal cancels without adding a message here.
     */
    private void validParam(BeforeDoOperationEventArgs args) {
        AttachmentPanel attachmentPanel = getAttachmentPanel();
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        if (attachmentData == null || attachmentData.isEmpty()) {
            args.setCancel(true);
            String tips = ResManager.loadKDString("请先上传文件", "CollectDataUploadForm_3", "imsc-dmw-platform");
            this.getView().showTipNotification(tips);
            args.setCancelMessage(tips);
            return;
        }
        long collectId = CommonUtils.getLongCustomParamValue(this.getView(), "collectId");
        long reportOrgId = (long)this.getModel().getValue("orgfield_id");
        boolean canUpload = UploadUtil.checkCanUpload(this.getView(), collectId, reportOrgId);
        if (!canUpload) {
            args.setCancel(true);
        }
    }

    /**
     * Picks the control by the same datatype test as afterBindData, so it returns the panel that
     * afterBindData made visible.
     */
    private AttachmentPanel getAttachmentPanel() {
        return this.getControl(isImpSchemeType() ? SCHEMEATTACHMENT_PANEL_AP : ATTACHMENT_PANEL_AP);
    }

    /**
     * 判断是否导入方案类型
     *
     */
    private boolean isImpSchemeType() {
        // Reads datatype from the custom parameters; only "2" counts as the import scheme type.
        String dataType =
                CommonUtils.getStringCustomParamValue(this.getView(), "datatype");
        return "2".equals(dataType);
    }

}
