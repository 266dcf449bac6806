/*
 * Runs the edit form of a multi-entity import task: the user picks an import scheme and uploads
 * one import file, and the scheme's target entities become sub-task rows in "entryentity". Picking
 * or refreshing a scheme rebuilds those rows, copies the scheme's template attachment and checks
 * the uploaded file again against the scheme's "modelinfo_tag". Execute and re-execute first save
 * the task, then store the chosen target form ids in the operation option, and after success they
 * submit a background job. The progress bar then refreshes the form on each tick until "impstatus"
 * is no longer executing, and reports the outcome. The page cache links these steps: it records
 * which button started a save, whether scheme info changed, which rows were re-executed, and
 * whether a manual status update has stopped the polling.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.task;

import com.google.common.primitives.Ints;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.engine.multiimport.MultiImportServiceTaskImpl;
import kd.imsc.dmw.engine.multiimport.helper.ImportServiceManagerHelper;
import kd.imsc.dmw.engine.multiimport.helper.MultiImpTaskHelper;
import kd.imsc.dmw.engine.multiimport.helper.StdImportLoggerHelper;
import kd.imsc.dmw.engine.multiimport.model.BizOperationResult;
import kd.imsc.dmw.enums.MultiImpTaskEntryStatusEnum;
import kd.imsc.dmw.enums.MultiImpTaskStatusEnum;
import kd.imsc.dmw.helper.MultiImpAttachmentHelper;
import kd.imsc.dmw.helper.MultiImpSchemeHelper;
import kd.imsc.dmw.plugin.formplugin.multiimport.MultiImpBaseSchemeTplEdit;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.FileUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 通用数据导入-任务界面插件
 */
public class MultiImpTaskEdit extends MultiImpBaseSchemeTplEdit implements BeforeF7SelectListener,
        UploadListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(MultiImpTaskEdit.class);
    /**
     * 工具栏标识
     */
    private static final String TBMAIN = "tbmain";
    /**
     * 重新执行时记录的执行的子任务行索引
     */
    private static final String TASK_SELECT_ROWINDEX = "task_select_rowindex";
    /**
     * Page-cache flag set to "1" whenever a scheme is loaded into the task. The next save then
     * removes the old template attachments, and a successful save clears the flag.
     */
    private static final String CACHE_SCHEMEINFO_CHANGED = "cache_schemeinfo_changed";
    /**
     * Page-cache key naming what started the current save, such as "updateshemebtn",
     * "ignoreschemebtn", "exectask" or "re_exectask". afterSaveOp picks its message and its
     * refresh behaviour from this value, and it always removes the key afterwards.
     */
    private static final String CACHE_SAVEOP_INVOKER = "cache_saveop_invoker";
    /**
     * Property that holds the locale id in each row of a multilingual name collection; rTrimName
     * reads it.
     */
    private static final String ML_LOCALEID = "localeid";
    private static final String WHITE_SPACE = " ";
    /**
     * Longest task name taken from an uploaded file name. A longer base name is cut to its first
     * 50 characters.
     */
    private static final int NAME_MAXLENGTH = 50;
    /**
     * Foreground color for each sub-task execution status, applied to the "execstatus" cell by
     * setEntryStatusColor. A row with an empty status gets the SAVE color.
     */
    private static final Map<String, String> entryStatusColorMap;

    static {
        entryStatusColorMap = new HashMap<>();
        entryStatusColorMap.put(MultiImpTaskEntryStatusEnum.SAVE.getStatus(), "#333333");
        entryStatusColorMap.put(MultiImpTaskEntryStatusEnum.EXECUTING.getStatus(), "#5E80EB");
        entryStatusColorMap.put(MultiImpTaskEntryStatusEnum.SUCCESS.getStatus(), "#18BC71");
        entryStatusColorMap.put(MultiImpTaskEntryStatusEnum.FAIL.getStatus(), "#FD6C6A");
        entryStatusColorMap.put(MultiImpTaskEntryStatusEnum.TERMINATE.getStatus(), "#CCCCCC");
    }

    @Override
    public void initialize() {
        super.initialize();
        this.setEntryOperationVisibleWhenPackageData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar userToolbar = this.getView().getControl(TBMAIN);
        userToolbar.addItemClickListener(this);

        Label taskTplDownload = this.getView().getControl("labeldownloadtpl");
        taskTplDownload.addClickListener(this);

        Button viewSchemeBtn = this.getView().getControl("viewschemebtn");
        Button updateSchemeBtn = this.getView().getControl("updateshemebtn");
        Button ignoreSchemeBtn = this.getView().getControl("ignoreschemebtn");
        viewSchemeBtn.addClickListener(this);
        updateSchemeBtn.addClickListener(this);
        ignoreSchemeBtn.addClickListener(this);

        BasedataEdit scheme = this.getView().getControl("scheme");
        scheme.addBeforeF7SelectListener(this);
        ProgressBar progressBar = this.getView().getControl("progressbarap");
        progressBar.addProgressListener(this);
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
        TextEdit replaceKeyWord = this.getControl("replacekeyword");
        replaceKeyWord.addClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        if (!this.terminateIfNoPermission(e)) {
            return;
        }
        this.terminateIfNotAuthedData(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String prop = e.getProperty().getName();
        if ("scheme".equals(prop)) {
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            QFilter schemeFilter =
                    new QFilter("creator", "=", RequestContext.get().getCurrUserId());
            schemeFilter.or("shared", "=", Boolean.TRUE);
            param.getListFilterParameter().setFilter(schemeFilter);
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Object source = e.getSource();

        boolean isTplAttClick = source instanceof Label
                && "labeldownloadtpl".equals(((Label) source).getKey());

        // The template URL comes from "tasktplurl", which initSetTaskTplUrl or
        // loadSchemeTplAttachment fill. Without it the user is told to configure a template on the
        // scheme.
        if (isTplAttClick) {
            String tplUrl = (String) this.getModel().getValue("tasktplurl");
            if (StringUtils.isEmpty(tplUrl)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("当前导入方案未配置模板，请到导入方案维护。",
                                "MultiImpTaskEdit_4", "imsc-dmw-platform",
                                new Object[0]));
                return;
            }

            // Download permission for the URL is registered under "dmw_imptask" before the
            // download starts.
            FileUtils.addDownloadPermission("dmw_imptask", tplUrl, "dmw");
            this.getView().download(tplUrl);
        } else if (source instanceof Button) {

            String btnKey = ((Button) source).getKey();
            switch (btnKey) {
                case "updateshemebtn":
                    this.refreshScheme();
                    break;
                case "viewschemebtn":
                    this.viewScheme();
                    break;
                case "ignoreschemebtn":
                    this.ignoreSchemeUpdating();
                    break;
                default:
                    break;
            }
        } else if (source instanceof TextEdit) {
            // Only the "replacekeyword" field opens a form; showEntityFieldsForm ignores any other
            // text field.
            this.showEntityFieldsForm((TextEdit) source);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initSetTaskTplUrl();
        this.setEntryStatusColor();
        this.setEntryMultiSelectWhenFailed();
        this.setSchemeFromShowParam();
        this.startProgressWhenExecuting();
        // The task status is derived from the row statuses. The status-update button is shown only
        // when isCanceUpdateStatus allows an update for that derived status.
        String taskStatus =
                MultiImpTaskHelper.getTaskStatusByEntryStatus(this.getModel().getDataEntity(true));
        boolean isCance = this.isCanceUpdateStatus(taskStatus);
        this.getView().setVisible(!isCance, "bar_updateimpstatus");
        this.setSchemeUpdateTipsVisible();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Object impStatus = this.getModel().getValue("impstatus");
        String opStr = this.getPageCache().get("updateimpstatus");
        if (!"updateimpstatus".equals(opStr)) {
            if (MultiImpTaskStatusEnum.EXECUTING.getStatus().equals(impStatus)) {
                this.getView().invokeOperation("refresh");
            } else {
                progressEvent.setProgress(100);
                ProgressBar progressBar = this.getView().getControl("progressbarap");
                progressBar.stop();

                String msg = ResManager.loadKDString("任务导入成功。", "MultiImpTaskEdit_13", "imsc-dmw-platform",
                        new Object[0]);
                if (MultiImpTaskStatusEnum.SUCCESS.getStatus().equals(impStatus)) {
                    this.getView().showSuccessNotification(msg);
                } else if (MultiImpTaskStatusEnum.FAIL.getStatus().equals(impStatus)) {

                    // A failed task may still be a re-execution that partly succeeded. The row
                    // indexes saved by setExecOpData are read back and those rows are counted by
                    // status.
                    String str = this.getPageCache().get(TASK_SELECT_ROWINDEX);

                    boolean isSuccess = false;
                    if (StringUtil.isNotEmpty(str)) {
                        List<Integer> rowIndexList =
                                (List<Integer>) SerializationUtils.fromJsonString(str, List.class);
                        List<DynamicObject> entryEntities = this.getExecTaskEntryList(
                                rowIndexList.stream().mapToInt(Integer::valueOf).toArray());
                        // Collects one int per re-executed row that is now SUCCESS, so the array
                        // length is the success count; the index values themselves are not used
                        // further.
                        int[] successRowIndex = entryEntities.stream().filter(
                                        e -> MultiImpTaskEntryStatusEnum.SUCCESS.getStatus()
                                                .equals(e.getString("execstatus")))
                                .mapToInt(entryEntities::indexOf).toArray();

                        if (!CommonUtils.isNull(successRowIndex)) {
                            isSuccess = true;
                            // Example: three rows were re-executed and two now succeed, so
                            // failCount is 1 and the message reports 2 successes and 1 failure. If
                            // all three succeed, only the success message shows.
                            int failCount = rowIndexList.size() - successRowIndex.length;
                            if (failCount > 0) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                                "子任务导入成功%1$s条，失败%2$s条。",
                                                "MultiImpTaskEdit_15", "imsc-dmw-platform", new Object[0]),
                                        successRowIndex.length, failCount));
                            } else {
                                this.getView().showSuccessNotification(String.format(ResManager.loadKDString(
                                                "子任务导入成功%s条。", "MultiImpTaskEdit_16", "imsc-dmw-platform", new Object[0]),
                                        successRowIndex.length));
                            }

                        }

                    }
                    // Reached when there was no stored re-execution record, or none of the
                    // re-executed rows succeeded.
                    if (!isSuccess) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("任务导入失败。", "MultiImpTaskEdit_14",
                                        "imsc-dmw-platform", new Object[0]));
                    }

                }
            }
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        Object source = evt.getSource();
        String sourceKey = source instanceof AttachmentPanel ? ((AttachmentPanel) source).getKey() : null;

        if ("attachmentpanelap".equals(sourceKey)) {
            Object[] urls = evt.getUrls();
            if (urls == null || urls.length < 1) {
                return;
            }
            Map<String, Object> attachment = (Map<String, Object>) urls[0];
            String fileUrl = attachment == null ? null : (String) attachment.get("url");
            BizOperationResult checkResult = this.validateImportFile(fileUrl);
            if (!checkResult.getSuccess()) {
                evt.setCancelMsg(checkResult.getErrorDesc());
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        Object source = evt.getSource();
        String sourceKey = source instanceof AttachmentPanel ? ((AttachmentPanel) source).getKey() : null;

        if ("attachmentpanelap".equals(sourceKey)) {
            String impFileName = this.getImpFileName();
            if (StringUtils.isNotEmpty(impFileName) && impFileName.length() > NAME_MAXLENGTH) {
                impFileName = impFileName.substring(0,NAME_MAXLENGTH);
            }
            if(StringUtils.isEmpty(((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue())){
                this.getModel().setValue("name", impFileName);
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String prop = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();

        if (changeSet == null || changeSet.length <= 0) {
            return;
        }
        Object newValue = changeSet[0] == null ? null : changeSet[0].getNewValue();

        switch (prop) {
            case "scheme":
                // A cleared scheme maps to id 0, so loadSchemeDetail leaves the sub-task rows
                // empty.
                long newSchemeId = !(newValue instanceof DynamicObject) ? 0
                        : ((DynamicObject) newValue).getLong("id");
                this.loadSchemeInfoFromF7(newSchemeId);
                break;
            case "name":
                // rTrimName writes the trimmed value back, which fires this handler again. The
                // second pass ends because the value no longer ends in a space.
                this.rTrimName(newValue);
                break;
            case "replacekeyword":
                // Clearing the keyword text also clears the field list chosen in the
                // "dmw_entity_fields" dialog.
                boolean isValueCleaned = newValue == null
                        || newValue instanceof String && StringUtils.isEmpty((String) newValue);
                if (isValueCleaned) {
                    this.getModel().setValue("replacekeyfield", null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String opKey = source.getOperateKey();

        switch (opKey) {
            case "save":
                // The flag is set by loadSchemeInfoFromF7 whenever the user picked or refreshed a
                // scheme.
                boolean isSchemeInfoChanged =
                        "1".equals(this.getPageCache().get(CACHE_SCHEMEINFO_CHANGED));

                if (isSchemeInfoChanged) {
                    // 方案变了，删除旧模板附件（保留临时文件），防止用错模板
                    this.deleteAttachment("tplpanelap", true);
                }
                // A save is refused when no uploaded import file with a URL exists. The invoker
                // key is removed so that a later plain save is not taken as started by a button.
                Map<String, Object> importFile = this.getImportFileInfo();
                if (importFile == null || importFile.isEmpty() || !importFile.containsKey("url")) {
                    args.setCancel(true);
                    this.getPageCache().remove(CACHE_SAVEOP_INVOKER);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请上传导入文件。", "MultiImpTaskEdit_5", "imsc-dmw-platform",
                                    new Object[0]));
                }
                break;
            case "exectask":
            case "re_exectask":
                // Clearing this key lets onProgress poll again for the new run.
                this.getPageCache().put("updateimpstatus", "");
                this.getPageCache().put(CACHE_SAVEOP_INVOKER, opKey);
                // The task is saved before it runs, and afterSaveOp reads the invoker recorded
                // just above. A failed save cancels the execution.
                OperationResult operationResult = this.getView().invokeOperation("save");
                if (!operationResult.isSuccess()) {
                    args.setCancel(true);
                    return;
                }
                this.setExecOpData(args);
                break;
            case "updateimpstatus":
                // The task status is derived again from the rows. Only when isCanceUpdateStatus
                // allows it is the stored "impstatus" replaced; otherwise the operation is
                // cancelled.
                String taskStatus = MultiImpTaskHelper
                        .getTaskStatusByEntryStatus(this.getModel().getDataEntity(true));
                boolean isCance = this.isCanceUpdateStatus(taskStatus);
                if (!isCance) {
                    if (MultiImpTaskStatusEnum.EXECUTING.getStatus().equals(taskStatus)) {
                        //任务执行中改为失败
                        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                        // Rows still marked executing are set to failed at row index seq - 1,
                        // because seq starts at 1. The task status is then derived again from the
                        // changed rows.
                        for (DynamicObject entryDynObj : entryEntity) {
                            if (MultiImpTaskStatusEnum.EXECUTING.getStatus()
                                    .equals(entryDynObj.getString("execstatus"))) {
                                this.getModel().setValue("execstatus",
                                        MultiImpTaskStatusEnum.FAIL.getStatus(),
                                        entryDynObj.getInt("seq") - 1);
                            }
                        }
                        taskStatus = MultiImpTaskHelper
                                .getTaskStatusByEntryStatus(this.getModel().getDataEntity(true));
                        this.setEntryStatusColor();
                    }
                    // Storing the operation key makes onProgress stop refreshing and reporting
                    // after the manual update.
                    this.getPageCache().put("updateimpstatus", opKey);
                    this.getModel().setValue("impstatus", taskStatus);
                } else {
                    args.setCancel(isCance);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        Object source = args.getSource();
        FormOperate op = (FormOperate) source;
        OperationResult operationResult = args.getOperationResult();
        boolean opSuccess = operationResult != null && operationResult.isSuccess();
        String opKey = op.getOperateKey();
        switch (opKey) {
            case "save":
                this.afterSaveOp(op, operationResult);
                break;
            case "expfaildata":
                this.downloadCurrentRowFailData();
                break;
            case "uploadentryimpfile":
                this.clickCurrentRowAttachmentField();
                break;
            case "exectask":
            case "re_exectask":
                if (opSuccess) {
                    // Refresh reloads the saved task before afterExecuteOp picks rows and submits
                    // the background job.
                    this.getView().invokeOperation("refresh");
                    this.afterExecuteOp(op);
                }
                break;
            case "terminate":
                if(opSuccess){
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "updateimpstatus":
                if (opSuccess) {
                    // After a manual status update the button is hidden, row multi-select follows
                    // the new status, and the scheme update tips are checked again.
                    this.getView().setVisible(Boolean.FALSE, "bar_updateimpstatus");
                    this.setEntryMultiSelectWhenFailed();
                    this.setSchemeUpdateTipsVisible();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if ("replacekeyword".equals(actionId) && closedCallBackEvent.getReturnData() instanceof String) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            //所选字段首尾加逗号
            if (StringUtils.isNotEmpty(returnData)) {
                // Example: "a,b" becomes ",a,b,", so every selected field sits between two commas.
                // An empty result is stored unchanged.
                returnData = "," + returnData + ",";
            }
            DynamicObject entry = this.getCurrentRowEntry();
            if (entry == null) {
                return;
            }
            entry.set("replacekeyfield", returnData);
            // Besides the field list, the row is passed to the base class's
            // setEntryObjectPropName. The status colors are applied again after the grid view is
            // updated.
            super.setEntryObjectPropName(entry);
            this.getView().updateView("entryentity");
            this.setEntryStatusColor();
        }
    }

    /**
     * Shows the update-tip panel when the scheme has changed since the task last copied its modify
     * time.
     */
    private void setSchemeUpdateTipsVisible() {

        boolean isVisible = false;
        Date schemeModifyTime =
                DynamicObjectUtils.getDate(this.getModel().getDataEntity(), "schememodifytime");
        Date schemeModifyTime2 = DynamicObjectUtils.getDate(
                this.getModel().getDataEntity().getDynamicObject("scheme"), "modifytime");

        // Tips show only when the task is still in SAVE status and the scheme's modify time
        // differs from the one stored on the task. Both times must be set.
        if (schemeModifyTime != null && schemeModifyTime2 != null
                && new Timestamp(schemeModifyTime.getTime()).compareTo(schemeModifyTime2) != 0
                && MultiImpTaskStatusEnum.SAVE.getStatus()
                .equals(this.getModel().getDataEntity().getString("impstatus"))) {
            isVisible = true;
        }
        // Example: the task stored time T1, the scheme now has T2, and the status is SAVE, so the
        // panel shows. Once refresh or ignore copies T2 onto the task, it hides.
        this.getView().setVisible(isVisible, "flexpanelap");
    }

    /**
     * Accepts only a bill show parameter. With a pk id it loads the task and cancels opening when
     * the task's creator is not the current user. A new task, which has no pk id, passes this
     * check.
     */
    private boolean terminateIfNotAuthedData(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object source = e.getSource();
        if (!(source instanceof BillShowParameter)) {
            e.setCancel(true);
            e.setCancelMessage(
                    ResManager.loadKDString("非法的访问参数。", "MultiImpTaskEdit_0", "imsc-dmw-platform",
                            new Object[0]));
            return false;
        }
        Object pkId = ((BillShowParameter) e.getSource()).getPkId();
        DynamicObject taskObj = pkId != null
                ? MultiImpTaskHelper.getTaskById(Long.parseLong(pkId.toString())) : null;
        long currUserId = RequestContext.get().getCurrUserId();
        boolean isCurrentUserData =
                taskObj != null && DynamicObjectUtils.getPkValue(taskObj, "creator") != currUserId;
        if (isCurrentUserData) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("你无该数据的访问权限。",
                    "MultiImpTaskEdit_1", "imsc-dmw-platform", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Checks the current user's permission on "dmw_imptask". When it fails, the message names the
     * form's localized title and the "查询" action.
     */
    private boolean terminateIfNoPermission(PreOpenFormEventArgs e) {
        long currUserId = RequestContext.get().getCurrUserId();
        boolean hasPermResult =
                PermissionServiceHelper.checkPermission(currUserId,
                        "dmw", "dmw_imptask",
                        "47150e89000000ac");

        if (!hasPermResult) {
            e.setCancel(true);
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(
                    MetadataDao.getIdByNumber("dmw_imptask", MetaCategory.Form),
                    MetaCategory.Form);
            e.setCancelMessage(
                    String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。",
                                    "MultiImpTaskEdit_2", "imsc-dmw-platform", new Object[0]),
                            formMetadata.getName().getLocaleValue(), ResManager
                                    .loadKDString("查询", "MultiImpTaskEdit_3",
                                            "imsc-dmw-platform", new Object[0])));

            return false;
        }

        return true;
    }

    /**
     * The listener decides the operation column's visibility row by row as the grid is packaged;
     * other columns are left as they are.
     */
    private void setEntryOperationVisibleWhenPackageData() {
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addPackageDataListener(pkgEvent -> {
            String entryStatus = pkgEvent.getRowData().getString("execstatus");
            Object source = pkgEvent.getSource();
            boolean isOperationColumn = source instanceof OperationColumn
                    && "operationcolumnap".equalsIgnoreCase(((OperationColumn) source).getKey());
            if (isOperationColumn) {
                List<OperationColItem> operationColItems =
                        (List<OperationColItem>) pkgEvent.getFormatValue();
                long failLogId = pkgEvent.getRowData().getLong("faillogid");
                // Operation items show only on FAIL rows that have a failure log. Example: a FAIL
                // row with faillogid 0 hides every item.
                boolean operationVisible = failLogId > 0L
                        && MultiImpTaskEntryStatusEnum.FAIL.getStatus().equals(entryStatus);
                for (OperationColItem operationColItem : operationColItems) {
                    operationColItem.setVisible(operationVisible);
                }
            }
        });
    }

    /**
     * Opens "dmw_entity_fields" as a modal form with the row's target form id and its current
     * field list. The close callback action id is "replacekeyword", which closedCallBack matches.
     */
    private void showEntityFieldsForm(TextEdit source) {
        String textKey = source.getKey();
        if (!"replacekeyword".equals(textKey)) {
            return;
        }
        DynamicObject currentRowEntry = this.getCurrentRowEntry();
        if (currentRowEntry == null) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dmw_entity_fields");
        showParameter.setCloseCallBack(new CloseCallBack(this, textKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //获取目标实体编码
        String formId = DynamicObjectUtils.getDynamicObjectStringValue(currentRowEntry, "billentity", "target_formid");
        //获取已经选中的字段
        String selectedFields = currentRowEntry.getString("replacekeyfield");
        showParameter.getCustomParams().put("entity_number", formId);
        showParameter.getCustomParams().put("entity_fields", selectedFields);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the chosen scheme read-only in a new main tab. With no scheme, pk id 0 is passed.
     */
    private void viewScheme() {
        Object scheme = this.getModel().getValue("scheme");
        long schemeId = scheme == null ? 0L : ((DynamicObject) scheme).getLong("id");
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId("dmw_impscheme");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setPkId(schemeId);
        param.setStatus(OperationStatus.VIEW);
        this.getView().showForm(param);
    }

    /**
     * Reloads the scheme into the task, which rebuilds the rows and copies the template, then
     * copies its target metadata and modify time so the tips hide. The save is tagged
     * "updateshemebtn", so afterSaveOp shows "方案已更新".
     */
    private void refreshScheme() {
        Object scheme = this.getModel().getValue("scheme");
        if (scheme != null) {
            DynamicObject dbScheme = this.loadSchemeInfoFromF7(((DynamicObject) scheme).getLong("id"));
            this.loadSchemeBaseInfoWhenRefresh(dbScheme);

            this.getPageCache().put(CACHE_SAVEOP_INVOKER, "updateshemebtn");
            this.getView().invokeOperation("save");
        }
    }

    /**
     * Keeps the current rows and copies only the scheme's modify time, so
     * setSchemeUpdateTipsVisible finds equal times. The save is tagged so afterSaveOp shows "已忽略".
     */
    private void ignoreSchemeUpdating() {
        Object scheme = this.getModel().getValue("scheme");
        if (scheme != null) {
            this.getModel().setValue("schememodifytime",
                    ((DynamicObject) scheme).getDate("modifytime"));
            this.getPageCache().put(CACHE_SAVEOP_INVOKER, "ignoreschemebtn");
            this.getView().invokeOperation("save");
        }
    }

    /**
     * Row checkboxes are turned on only when the task status is FAIL, so rows can be picked for
     * re_exectask.
     */
    private void setEntryMultiSelectWhenFailed() {
        String impStatus = (String) this.getModel().getValue("impstatus");
        Map<String, Object> egType = new HashMap<>(1);
        egType.put("selchexkbox", MultiImpTaskStatusEnum.FAIL.getStatus().equals(impStatus));
        this.getView().updateControlMetadata("entryentity", egType);
    }

    /**
     * Reads the template attachment saved for this task. The data-changed flag is reset so that
     * this load does not count as a user edit.
     */
    private void initSetTaskTplUrl() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long taskId = dataEntity.getLong("id");
        Map<String, Object> taskTpl =
                MultiImpTaskHelper.getTaskAttachment(taskId, "tplpanelap");
        if (taskTpl != null && !taskTpl.isEmpty()) {
            this.getModel().setValue("tasktplurl", taskTpl.get("url"));
        }
        this.getView().updateView("tasktplurl");
        this.getModel().setDataChanged(false);
    }

    /**
     * Builds one cell style per row and applies all of them at once; the row position in the
     * collection is used as the style row.
     */
    private void setEntryStatusColor() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
        List<CellStyle> csList = new ArrayList<>(entryEntity.size());
        for (int i = 0, size = entryEntity.size(); i < size; i++) {
            DynamicObject entry = entryEntity.get(i);
            String entryStatus = entry.getString("execstatus");
            if (StringUtils.isEmpty(entryStatus)) {
                entryStatus = MultiImpTaskEntryStatusEnum.SAVE.getStatus();
            }
            CellStyle cs = new CellStyle();
            cs.setFieldKey("execstatus");
            cs.setRow(i);
            cs.setForeColor(entryStatusColorMap.get(entryStatus));
            csList.add(cs);
        }
        grid.setCellStyle(csList);
    }

    /**
     * A caller may pass a scheme id as the custom parameter "scheme". Setting it fires
     * propertyChanged, which loads that scheme's rows and template.
     */
    private void setSchemeFromShowParam() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter != null) {
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            if (ObjectUtils.isEmpty(customParams) || !customParams.containsKey("scheme")) {
                return;
            }
            Object schemeId = customParams.get("scheme");
            this.getModel().setValue("scheme", schemeId);

        }
    }

    /**
     * Starting the bar begins the ticks that onProgress handles.
     */
    private void startProgressWhenExecuting() {
        Object impStatus = this.getModel().getValue("impstatus");
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
        if (MultiImpTaskStatusEnum.EXECUTING.getStatus().equals(impStatus)) {
            progressBar.start();
        }
    }
    /**
     * Sets the bar back to 0 after the save made for re_exectask, where no refresh follows.
     */
    private void initProgressBar(){
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
        progressBar.setPercent(0);
    }

    /**
     * A null scheme leaves both fields unchanged.
     */
    private void loadSchemeBaseInfoWhenRefresh(DynamicObject scheme) {
        if (scheme != null) {
            this.getModel().setValue("tarmeta", scheme.get("tarmeta"));
            this.getModel().setValue("schememodifytime", scheme.get("modifytime"));
        }
    }

    /**
     * Decides which rows an execution covers and passes their target form ids to the operation
     * through the option variable "cache_task_exec_data".
     */
    private void setExecOpData(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();
        EntryGrid eg = (EntryGrid) this.getView().getControl("entryentity");
        // With no rows selected, a plain execute covers every row, through getExecTaskEntryList.
        int[] selectRows = eg.getSelectRows();
        List<DynamicObject> entryEntities = this.getExecTaskEntryList(selectRows);
        if ("re_exectask".equals(opKey)) {
            if (selectRows == null || selectRows.length < 1) {
                args.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请勾选需要重新执行的子任务。", "MultiImpTaskEdit_6",
                                "imsc-dmw-platform", new Object[0]));
                return;
            }

            // Rows that already succeeded are dropped. If none are left, the re-execution is
            // refused.
            List<DynamicObject> entryList = entryEntities.stream().filter(
                            e -> !MultiImpTaskEntryStatusEnum.SUCCESS.getStatus().equals(e.getString("execstatus")))
                    .collect(Collectors.toList());

            if (entryList.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("导入成功的子任务，不能重新执行。",
                                "MultiImpTaskEdit_7", "imsc-dmw-platform", new Object[0]));
                args.setCancel(true);
                return;

            }

            entryEntities = entryList;
            // The stored indexes are seq - 1 of the remaining rows, and onProgress reads them
            // back. Example: rows with seq 2 and 4 store [1,3].
            int[] successRowIndex = entryList.stream().mapToInt(o -> o.getInt("seq") - 1).toArray();
            this.getView().getPageCache()
                    .put(TASK_SELECT_ROWINDEX, SerializationUtils
                            .toJsonString(Ints.asList(successRowIndex)));
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        List<String> execBillEntityNumber = entryEntities.stream().map(e -> {
            DynamicObject billEntity = e.getDynamicObject("billentity");
            return billEntity == null ? null : billEntity.getString("target_formid");
        }).filter(StringUtils::isNotEmpty).collect(Collectors.toList());

        // The map key is the task id and the value holds the target form ids of the chosen rows.
        // Rows without a bill entity or form id are skipped.
        Map<Long, List<String>> execData = new HashMap<>(1);
        execData.put(dataEntity.getLong("id"), execBillEntityNumber);
        op.getOption().setVariableValue("cache_task_exec_data",
                SerializationUtils.toJsonString(execData));
    }

    /**
     * Returns the rows whose position is in selectRows, or all rows when CommonUtils.isNull
     * reports the array as null or empty. Example: [0,2] on four rows returns the first and third
     * rows.
     */
    private List<DynamicObject> getExecTaskEntryList(int[] selectRows) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (!CommonUtils.isNull(selectRows)) {
            return entryEntity.stream().filter(
                            e -> Arrays.stream(selectRows)
                                    .anyMatch(i -> i == entryEntity.indexOf(e)))
                    .collect(Collectors.toList());
        }

        return entryEntity;
    }

    /**
     * Sends an attachment click on the "impfile" cell of the current row, with keys "c" for the
     * field and "r" for the row index.
     */
    private void clickCurrentRowAttachmentField() {
        EntryGrid entryGrid = this.getControl("entryentity");
        Map<String, Object> attClickParam = new HashMap<>(2);
        attClickParam.put("c", "impfile");
        attClickParam.put("r", this.getModel().getEntryCurrentRowIndex("entryentity"));
        entryGrid.attachmentClick(attClickParam);
    }

    /**
     * Downloads the failure log file of the current row. If no file URL can be built, an error
     * message is shown instead.
     */
    private void downloadCurrentRowFailData() {
        DynamicObject currentEntry = this.getCurrentRowEntry();
        long logId = currentEntry.getLong("faillogid");
        String importLogResultToUrl = null;
        String errorMessage = currentEntry.getString("failreason");
        if (logId > 0L) {
            try {
                importLogResultToUrl = StdImportLoggerHelper.getImportLogResultToUrl(logId);
            } catch (Exception e) {
                // If building the file fails, the exception message replaces the reason stored on
                // the row.
                errorMessage = e.getMessage();
            }
        }

        if (StringUtils.isEmpty(importLogResultToUrl)) {
            if (StringUtils.isEmpty(errorMessage)) {
                // With neither a file nor a message, the user is sent to the execution report and
                // to the target entity's import results. The report's name falls back to fixed
                // text when its metadata is missing.
                String entityName = DynamicObjectUtils
                        .getDynamicObjectStringValue(currentEntry, "billentity", "name");
                MainEntityType executeReport =
                        EntityMetadataCache.getDataEntityType("dmw_task_excute_report");
                String executeReportName = executeReport == null
                        ? ResManager.loadKDString("任务执行报告", "MultiImpTaskEdit_8", "imsc-dmw-platform",
                        new Object[0]) : executeReport.getDisplayName().getLocaleValue();
                errorMessage = String
                        .format(ResManager.loadKDString(
                                "下载失败，请通过%1$s或%2$s的导入结果获取。",
                                "MultiImpTaskEdit_9", "imsc-dmw-platform", new Object[0]),
                                executeReportName, entityName);
            }

            this.getView().showErrorNotification(errorMessage);
            return;
        }
        // The file is recorded against this task's import panel before the download starts.
        FileUtils.syncWriteFileBillMapping("", "dmw", importLogResultToUrl,
                "dmw_imptask", "attachmentpanelap", this.getModel().getDataEntity().getString("id"), "", 0L);
        this.getView().download(importLogResultToUrl);

    }

    /**
     * The map comes back from JSON, whose object keys are strings, so the task id is looked up as
     * text.
     */
    private void afterExecuteOp(FormOperate op) {
        String opKey = op.getOperateKey();
        long pkValue = (long) this.getModel().getDataEntity().getPkValue();
        Map<String, List<String>> opData =
                MultiImpTaskHelper
                        .deserializeOpCacheValue(op.getOption(), "cache_task_exec_data",
                                Map.class);
        List<String> entityNumbers = opData.get(pkValue + "");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Rows are picked again by target form id from the reloaded model, so only the rows sent
        // by setExecOpData are run.
        List<DynamicObject> entries = entryEntity.stream().filter(
                        e -> entityNumbers.contains(
                                DynamicObjectUtils.getDynamicObjectStringValue(e, "billentity", "target_formid")))
                .collect(Collectors.toList());
        Map<String, Object> jobParam = MultiImpTaskHelper.buildExecParams(pkValue, entries);
        // Empty parameters mean no row gave anything to run, so no job is submitted.
        if (jobParam.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("缺少有效的待执行任务信息，请先保存，或勾选任务信息后操作。",
                            "MultiImpTaskEdit_10", "imsc-dmw-platform", new Object[0]));
            return;
        }

        // 后台服务方式执行
        ImportServiceManagerHelper
                .buildAndCommitJobFormInfo(this.getView(), pkValue, "dmw",
                        "dmw_imptask",
                        MultiImportServiceTaskImpl.class.getName(),
                        MergeImportTaskClick.class.getName(), jobParam,
                        new CloseCallBack(this, opKey));

    }

    /**
     * A null invoker or "save" means a plain save with the default message. A save started by a
     * button suppresses that message and shows its own text.
     */
    private void afterSaveOp(FormOperate op, OperationResult saveResult) {
        String saveOpInvoker = this.getPageCache().get(CACHE_SAVEOP_INVOKER);
        boolean invokeBySave = saveOpInvoker == null || "save".equals(saveOpInvoker);
        if (saveResult != null && saveResult.isSuccess()) {
            if (!invokeBySave) {
                op.getOption().setVariableValue("isshowmessage", Boolean.FALSE.toString());
                String showMessage = "";
                if ("ignoreschemebtn".equals(saveOpInvoker)) {
                    showMessage = ResManager.loadKDString("已忽略。",
                            "MultiImpTaskEdit_11", "imsc-dmw-platform", new Object[0]);
                } else if ("updateshemebtn".equals(saveOpInvoker)) {
                    showMessage = ResManager.loadKDString("方案已更新。",
                            "MultiImpTaskEdit_12", "imsc-dmw-platform", new Object[0]);
                }
                if (!StringUtils.isEmpty(showMessage)) {
                    this.getView().showSuccessNotification(showMessage);
                }
            }
            // After a re_exectask save the page stays as it is and only the status and progress
            // are reset; every other save refreshes the form.
            if (!"re_exectask".equals(saveOpInvoker)) {
                this.getView().invokeOperation("refresh");
            }else{
                this.getView().updateView("impstatus");
                this.initProgressBar();
            }
            this.getView().getPageCache().remove(CACHE_SCHEMEINFO_CHANGED);
        }
        // The key is removed whether or not the save succeeded, so the next save starts without an
        // invoker.
        this.getPageCache().remove(CACHE_SAVEOP_INVOKER);
    }

    /**
     * Trims trailing spaces only. For a multilingual name, each locale whose value ends in a space
     * gets a trimmed entry, and the name is set only when at least one locale changed.
     */
    private void rTrimName(Object newValue) {
        if (newValue == null) {
            return;
        }
        if (newValue instanceof String) {
            String newName = (String) newValue;
            if (newName.endsWith(WHITE_SPACE)) {
                this.getModel().setValue("name", StringUtil.rtrim((String) newValue));
            }
        } else if (newValue instanceof LocaleDynamicObjectCollection) {
            LocaleDynamicObjectCollection newNameCol = (LocaleDynamicObjectCollection) newValue;
            LocaleString newName = new LocaleString();
            for (DynamicObject v : newNameCol) {

                String name = v.getString("name");
                if (name.endsWith(WHITE_SPACE)) {
                    newName.setItem(v.getString(ML_LOCALEID), StringUtil.rtrim(v.getString("name")));
                }
            }

            if (CollectionUtils.isNotEmpty(newName.keySet())) {
                this.getModel().setValue("name", newName);
            }
        }

    }

    /**
     * The order matters: the template is copied and the rows are rebuilt, then "modelinfo_tag" is
     * set before the uploaded file is checked again, so the check uses the new scheme. A mismatch
     * only warns and does not remove the file.
     */
    private DynamicObject loadSchemeInfoFromF7(long schemeId) {
        this.loadSchemeTplAttachment(schemeId);
        DynamicObject scheme = this.loadSchemeDetail(schemeId);
        this.getModel().setValue("modelinfo_tag",
                scheme == null ? null : scheme.get("modelinfo_tag"));
        this.getView().getPageCache().put(CACHE_SCHEMEINFO_CHANGED, "1");
        BizOperationResult checkResult =
                this.validateImportFile((String) this.getImportFileInfo().get("url"));
        if (!checkResult.getSuccess() && StringUtils.isNotEmpty(checkResult.getErrorDesc())) {
            this.getView().showTipNotification(checkResult.getErrorDesc());
        }

        return scheme;
    }

    /**
     * Copies the scheme's template into "tplpanelap" and takes its URL. A KDBizException is
     * logged, and "tasktplurl" then stays as it was.
     */
    private void loadSchemeTplAttachment(long schemeId) {
        try {
            Map<String, Object> attachment =
                    MultiImpAttachmentHelper.copyAttachmentToPage("dmw_impscheme", schemeId, "attachmentpanelap",
                            "t_dmw_mitask", "tplpanelap", this
                                    .getView());
            this.getModel().setValue("tasktplurl", attachment.get("url"));
            this.getView().updateView("tplpanelap");
        } catch (KDBizException e) {
           logger.error(e);
        }
    }

    /**
     * Example: with reserveTempFile set, an attachment whose URL contains
     * "tempfile/download.do?configKey" is kept and every other one is removed.
     */
    private void deleteAttachment(String attachmentPanelId, boolean reserveTempFile) {
        AttachmentPanel attachmentPanel = this.getView().getControl(attachmentPanelId);
        List<Map<String, Object>> oldAttachments = attachmentPanel.getAttachmentData();
        for (Map<String, Object> old : oldAttachments) {
            String url = (String) old.get("url");
            boolean isTemp = !StringUtils.isEmpty(url)
                    && url.contains("tempfile/download.do?configKey");
            if (reserveTempFile && isTemp) {
                continue;
            }
            attachmentPanel.remove(old);
        }
    }

    /**
     * Sub-entries are cleared before their parent rows, and then the rows are rebuilt from the
     * scheme. A schemeId of 0 leaves the table empty and returns null.
     */
    private DynamicObject loadSchemeDetail(long schemeId) {
        DynamicObject scheme = null;

        DynamicObjectCollection taskEntryEntity = this.getModel().getEntryEntity("entryentity");

        for (DynamicObject entry : taskEntryEntity) {
            DynamicObjectCollection subEntryEntity =
                    entry.getDynamicObjectCollection("subentryentity");
            subEntryEntity.clear();
        }
        taskEntryEntity.clear();

        if (schemeId > 0) {
            List<DynamicObject> schemes =
                    MultiImpSchemeHelper.getSchemeById(Stream.of(schemeId).collect(Collectors.toList()));
            scheme = schemes.get(0);
            MultiImpSchemeHelper.createEntryByScheme(scheme, taskEntryEntity);
        }
        this.getModel().updateEntryCache(taskEntryEntity);
        this.getView().updateView("entryentity");

        return scheme;
    }

    /**
     * Strips the part after the last dot. Example: "a.b.xlsx" gives "a.b", and a name without a
     * dot comes back unchanged.
     */
    private String getImpFileName() {
        String fileName = (String) this.getImportFileInfo().get("name");
        return StringUtils.isNotEmpty(fileName) && fileName.contains(".") ?
                fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
    }
    /**
     * The check passes when there is no "modelinfo_tag" or no file URL; otherwise it returns the
     * helper's template check result.
     */
    private BizOperationResult validateImportFile(String importFileUrl) {
        BizOperationResult checkResult = new BizOperationResult(true);
        String modelInfo = (String) this.getModel().getValue("modelinfo_tag");
        if (StringUtils.isEmpty(modelInfo)) {
            return checkResult;
        }
        if (StringUtils.isNotEmpty(importFileUrl)) {
            checkResult = MultiImpAttachmentHelper.validateFileBySchemeTpl(importFileUrl, modelInfo);
        }
        return checkResult;
    }


    /**
     * Only the first attachment counts. When there are none, an empty map is returned, so callers
     * read keys from it without a null check.
     */
    private Map<String, Object> getImportFileInfo() {
        AttachmentPanel attachmentPanel =
                (AttachmentPanel) this.getView().getControl("attachmentpanelap");
        List<Map<String, Object>> attachments = attachmentPanel.getAttachmentData();
        if (CollectionUtils.isEmpty(attachments)) {
            return new HashMap<>(0);
        }

        return attachments.get(0);
    }

    /**
     * Returns false, meaning the update may proceed, only when the derived status differs from the
     * stored one or is executing, and no background service is RUNNING or BEGIN. Example: stored
     * SAVE, derived SUCCESS and no service id give false; derived EXECUTING with no service id
     * gives true.
     */
    private boolean isCanceUpdateStatus(String taskStatus) {
        String oldTaskStatus = this.getStringValue("impstatus");
        boolean isCance = true;
        boolean isExcuting = MultiImpTaskStatusEnum.EXECUTING.getStatus().equals(taskStatus);
        if (!taskStatus.equals(oldTaskStatus) || isExcuting) {
            String serviceId = this.getStringValue("serviceid");
            if (StringUtil.isNotEmpty(serviceId)) {
                TaskInfo taskInfo = ImportServiceManagerHelper.getTaskInfoById(serviceId);
                String serviceStatus = taskInfo == null ? null : taskInfo.getStatus();
                if (!StringUtils.equalsIgnoreCase("RUNNING", serviceStatus)
                        && !StringUtils.equalsIgnoreCase("BEGIN", serviceStatus)) {
                    isCance = false;
                }
            } else {
                if (!isExcuting) {
                    isCance = false;
                }
            }
        }
        return isCance;
    }

}
