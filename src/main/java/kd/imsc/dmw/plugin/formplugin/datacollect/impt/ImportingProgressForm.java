/*
 * Shows the progress of a data-collection import that runs as a scheduled background job. It can
 * also stop that job, send it to the background, or act on its results. After the form's data is
 * created, it makes sure a bos_importlog record exists, caches that record's id in the page cache
 * and starts the progress bar. Each tick of the bar calls onProgress. The first tick dispatches
 * the job and caches its task id and serialized JobFormInfo. Later ticks read a progress JSON,
 * update the row and count labels, and at 100 show the success or failure panel. Close, suspend
 * and to-background requests go through confirm dialogs that confirmCallBack routes by callback
 * id. Result, retry and error-export buttons first pass an import permission check built from the
 * form's custom params.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.export.util.ConvertUtil;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.impt.background.ImportProgress;
import kd.bos.form.impt.background.ImportProgressImpl;
import kd.bos.form.plugin.ImportPermissionPlugin;
import kd.bos.form.plugin.impt.ImportDataTask;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.svc.util.PermissionParam;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.DataCollectImportTask;
import kd.imsc.dmw.plugin.formplugin.schedule.taskclick.DataCollectImportTaskClick;

/**
 * 导入进度插件
 */
public class ImportingProgressForm extends ImportPermissionPlugin implements ProgresssListener {
    private static final Log log = LogFactory.getLog(ImportingProgressForm.class);
    /**
     * Page-cache key for the import log primary key; the suspend key, the task-id key, the result
     * view and the job dispatch all read the log id from here, so it must be set before the bar
     * starts.
     */
    private static final String IMPORT_PROGRESS_ID = "IMPORT_PROGRESS_ID";
    // 确认
    private static final String BTN_OK = "btnok";
    // 错误信息
    private static final String BT_EXPORT_EXCEL_ERR_MSG = "btndetails";
    // 查看结果
    private static final String BT_SHOW_RESULT = "btnresult";
    // 进度条控件标识
    private static final String PROGRESSBARAP = "progressbarap";
    // 成功面板
    private static final String SUCCESSPANEL = "successpanel";
    // 终止导入
    private static final String BTNSUSPEND = "btnsuspend";
    // 失败面板
    private static final String FAILPANEL = "failpanel";
    // 关闭按钮
    private static final String BTNCLOSE = "buttonap";
    // 导入日志
    private static final String BOS_IMPORTLOG = "bos_importlog";
    // 挂起面板
    private static final String SUSPENDPANEL = "suspendpanel";
    // 单据标识
    private static final String BILLFORMID = "BillFormId";
    // 转后台
    private static final String TO_BACKGROUND = "btncancel";
    // 导入类型：导入数据
    private static final String IMPORTDATA = "1";
    // 导入类型标识
    private static final String IMPORTTYPE = "importtype";
    // 把导入进度条的开始状态放在缓存里面
    private static final String CHECK_START_KEY = "CHECK_START_KEY";

    /**
     * Value stored under CHECK_START_KEY by markStart; checkIsStart compares against exactly this
     * string.
     */
    private static final String START_MARK = "START_MARK";

    /**
     * Page-cache key that holds FINISHED_MARK once a tick sees progress of 100; beforeClosed then
     * lets the form close without a confirm.
     */
    private static final String CHECK_FINISHED_KEY = "CHECK_FINISHED_KEY";

    /**
     * Value that checkIsFinished compares against; any other content under the key counts as not
     * finished.
     */
    private static final String FINISHED_MARK = "FINISHED_MARK";

    /**
     * Callback id of the confirm shown when the user closes the form mid-import; in it Yes means
     * to background and Cancel means terminate.
     */
    private static final String CONFIRMED_TOBACKGROUND_OR_SUSPEND = "CLOSE_CONFIRMED_TOBACKGROUND_OR_SUSPEND";

    /**
     * Callback id of the confirm opened by the suspend button; only a Yes result suspends.
     */
    private static final String CONFIRMED_SUSPEND = "CLOSE_CONFIRMED_SUSPEND";

    /**
     * Callback id of the confirm opened by the to-background button; only a Yes result moves the
     * job to the background.
     */
    private static final String CONFIRMED_TOBACKGROUND = "CLOSE_CONFIRMED_TOBACKGROUND";
    // 全部导入成功label
    private static final String ALLSUCCESSLABEL = "labelap10";

    /**
     * Once true, beforeClosed returns at once and the close goes through; closeForm sets it, and
     * so does showing the close confirm.
     */
    private boolean canClose = false;
    /**
     * Custom param holding the list name; it becomes the dialog title, the job name suffix and the
     * name of a newly created import log.
     */
    private static final String CUSTPARAM_ENTITYNAME = "ListName";
    /**
     * Key for the JSON-serialized JobFormInfo; getJobFormInfo looks in the custom params first and
     * then in the page cache.
     */
    private static final String CACHEKEY_JOBFORMINFO = "import_jobforminfo";
    /**
     * Key for the scheduled task id; getTaskId also prefers a custom param of this name over the
     * page-cache entry.
     */
    private static final String CACHEKEY_TASKID = "import_taskid";
    /**
     * Page-cache flag set to "true" on the first progress tick, so the job is dispatched at most
     * once for this page.
     */
    private static final String CACHEKEY_ISSTART = "isstart";
    private static final String BACKGROUND_ACTIONID = "background_actionid";
    // 导入进度
    private ImportProgress importProgress;
    // 应用标识
    private static final String EXPORTAPP = "imp-exp";

    /**
     * Registers the five buttons handled in click and subscribes this plugin to the progress bar,
     * so onProgress runs on every bar tick.
     */
    @Override
    public void initialize() {
        this.addClickListeners(BTN_OK, BT_EXPORT_EXCEL_ERR_MSG, BT_SHOW_RESULT, BTNSUSPEND, TO_BACKGROUND);
        ProgressBar progressbar = this.getControl(PROGRESSBARAP);
        // 设置监听事件
        progressbar.addProgressListener(this);
    }

    /**
     * 初始化界面，必要时创建导入日志，并启动进度条
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // All result panels and the close and confirm buttons start hidden; onProgress reveals
        // them once progress reaches 100.
        IFormView view = this.getView();
        // 隐藏各分隔区域
        view.setVisible(false, FAILPANEL, SUCCESSPANEL, BTNCLOSE, BTN_OK, SUSPENDPANEL);
        // 页面参数
        FormShowParameter params = this.getView().getFormShowParameter();
        // 获取单据标识
        String billFormId = (String) params.getCustomParam(BILLFORMID);
        // 获取实体名称
        String listName = (String) params.getCustomParam(CUSTPARAM_ENTITYNAME);
        // 获取日志主键
        String logId = (String) params.getCustomParam("logId");
        Label title = this.getControl("title");
        title.setText(listName);
        // If the opener passed no logId, a new bos_importlog record is saved, and its primary key
        // becomes the log id for this run.
        if (StringUtils.isEmpty(logId)) {
            Object logIdObj = createImportlog(billFormId, listName);
            logId = logIdObj.toString();
        }

        // Must precede progress.start, because the first tick reads this id to dispatch the job
        // and the suspend and task-id keys are built from it.
        this.getPageCache().put(IMPORT_PROGRESS_ID, logId);

        ProgressBar progress = this.getControl(PROGRESSBARAP);
        try {
            // If starting the bar throws, the bar is forced to 100 with an interrupted caption and
            // the error text is appended to the import log. A failed import operation log is also
            // written, with zero counts, since nothing was imported.
            progress.start();
        } catch (Exception ex) {
            log.error(ex);
            progress.setPercent(100, ResManager.loadKDString("异常中断", "ImportingProgressForm_0",
                    "imsc-dmw-platform", new Object[0]));
            // 获取异常信息
            String errMsg = (ex instanceof KDBizException) ? ex.getMessage() :
                    ResManager.loadKDString("导入过程中失败，请查日志分析", "ImportingProgressForm_1", "bos-import", new Object[0]);
            // A KDBizException shows its own message; any other exception shows a generic message
            // that points the user to the log.
            this.getView().showErrorNotification(errMsg);
            ImportLogHelper.append(logId, errMsg);
            createOperationLogByImportDetail(false, 0, 0);
        }
    }

    /**
     * 分派数据收集导入任务
     *
     * @param logId
     */
    private void dispatchCollectDataTask(Object logId) {
        // 任务名称拼接
        String jobName = String.format(
                ResManager.loadKDString("数据收集导入系统 - %s", "ImportingProgressForm_15", "imsc-dmw-platform", new Object[0]),
                this.getEntityName());
        // 添加参数
        this.getView().getFormShowParameter().setCustomParam("logId", logId);
        // The job is built from the task class and click class names plus all custom params of
        // this form, which now include the logId set just above.
        JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(jobName, DataCollectImportTask.class.getName(), // 导入任务
                DataCollectImportTaskClick.class.getName(), // 点击事件
                this.getView(),
                // 参数
                this.getView().getFormShowParameter().getCustomParams());

        // Carries the opener's close callback over to the job form info so the job keeps it.
        if (getView().getFormShowParameter().getCloseCallBack() != null) {
            jobFormInfo.setCloseCallBack(getView().getFormShowParameter().getCloseCallBack());
        }

        // dispatch任务
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // 缓存任务信息，后续查询进度、终止和转后台时使用
        putTaskId(taskId);
        // Task id and job info go to the page cache for getTaskId and getJobFormInfo; the task id
        // is also put in the app cache under IMPT_TASKID_<form id>_<log id>.
        putJobFormInfo(jobFormInfo);
        this.getAppCache(this.getView()).put(this.getTaskIdKey(this.getView()), taskId);
    }


    /**
     * 获取实体名称
     *
     * @return
     */
    private String getEntityName() {
        // Read from the ListName custom param; null when the opener did not pass it.
        return (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_ENTITYNAME);
    }

    /**
     * A null argument removes the cached entry, after which getJobFormInfo returns null unless a
     * custom param supplies one.
     */
    private void putJobFormInfo(JobFormInfo jobFormInfo) {
        if (jobFormInfo == null) {
            getPageCache().remove(CACHEKEY_JOBFORMINFO);
        } else {
            String str = SerializationUtils.toJsonString(jobFormInfo);
            getPageCache().put(CACHEKEY_JOBFORMINFO, str);
        }
    }

    private void putTaskId(String taskId) {
        getPageCache().put(CACHEKEY_TASKID, taskId);
    }

    /**
     * A task id passed as a custom param wins over the one this page dispatched and cached.
     */
    private String getTaskId() {
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_TASKID)) {
            return (String) this.getView().getFormShowParameter().getCustomParam(CACHEKEY_TASKID);
        }
        return getPageCache().get(CACHEKEY_TASKID);
    }

    /**
     * 任务是否已经发起
     *
     * @return
     */
    private boolean isStart() {
        // A missing or blank entry means not started; otherwise Boolean.parseBoolean applies, so
        // any text other than "true" in any letter case gives false.
        String start = getPageCache().get(CACHEKEY_ISSTART);
        if (StringUtils.isBlank(start)) {
            return false;
        }
        return Boolean.parseBoolean(start);
    }

    /**
     * 设置当前任务已经发起
     */
    private void setStart(boolean start) {
        getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
    }

    /**
     * 导入进行中
     *
     * @param evt
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        // 标记开始
        this.markStart();
        // markStart has already cleared the finished flag, so the flag stays set only while ticks
        // keep reaching 100.
        String taskId = getTaskId();
        boolean start = this.isStart();
        // The flag is set before the check below, so even if dispatch leaves the task id blank,
        // later ticks never dispatch a second job.
        setStart(true);
        String logId = this.getPageCache().get(IMPORT_PROGRESS_ID);
        // On the first tick with no task id, the job is dispatched and the method returns without
        // reporting any progress for this tick.
        if (!start && StringUtils.isBlank(taskId)) {
            // 分派导入任务
            dispatchCollectDataTask(logId);
            return;
        }
        // After the first tick, a blank task id means there is nothing to poll, so the bar gets no
        // update.
        if (StringUtils.isBlank(taskId)) {
            // 没有任务时不处理
            return;
        }
        //页面进度条显示百分比
        int importProgress = 0;
        // Progress JSON comes from the page-cache entry Cached_Import_Logger when present;
        // otherwise it comes from the data field of the scheduled task.
        String cacheLogStr = this.getPageCache().get("Cached_Import_Logger");
        if (StringUtils.isEmpty(cacheLogStr) && StringUtils.isNotEmpty(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            String taskInfoData = taskInfo.getData();
            if (StringUtils.isNotEmpty(taskInfoData)) {
                cacheLogStr = taskInfoData;
            }
        }
        log.info("Cached_Import_Logger<----" + cacheLogStr);
        IFormView view = this.getView();
        JSONObject info;
        info = JSON.parseObject(cacheLogStr);
        // When there is no JSON and parsing gives null, the labels stay as they are and the bar is
        // set to 0.
        if (info != null) {

            // getIntValue yields 0 for a missing key. Either a negative progress or an "err" key
            // means failure; for example, progress -1 with no err shows the generic unknown-error
            // text.
            importProgress = info.getIntValue("progress");
            if (importProgress < 0 || info.containsKey("err")) {
                String err = info.containsKey("err") ? (String) info.get("err") :
                        ResManager.loadKDString("导入过程遇到未知错误", "ImportingProgressForm_2",
                                "imsc-dmw-platform", new Object[0]);
                view.showErrorNotification(err);
                //停止进度条
                ProgressBar progressbar = this.getControl(PROGRESSBARAP);
                // On failure the bar stops, a failed import operation log is written and the
                // task's ImportProgress is marked failed; the return skips evt.setProgress.
                progressbar.stop();
                createOperationLogByImportDetail(false, 0, 0);
                getImportProgress().fail(
                        ResManager.loadKDString("父列表已经关闭，无法获取需要导入的单据",
                                "ImportingProgressForm_6",
                                "imsc-dmw-platform", new Object[0]));
                return;
            }

            Label currRow = this.getControl("currentrow");
            Label rowCount = this.getControl("rowcount");
            Label handleCount = this.getControl("handlecount");
            Label handleRow = this.getControl("handlerow");

            // 解析当前日志字段
            int row = info.getIntValue("curRowNum");
            // totalRowNum is clamped to at least 0; it also decides below whether the bar
            // animation metadata is changed.
            int lastrow = Math.max(0, info.getIntValue("totalRowNum"));

            // While the import runs, suspend and to-background are offered and the close button
            // stays hidden.
            view.setVisible(Boolean.TRUE, "btnsuspend", "btncancel");
            view.setVisible(Boolean.FALSE, BTNCLOSE);

            int total = info.getIntValue("total");
            int totalRow = info.getIntValue("totalRow");
            // The current and total row labels change only when curRowNum is zero or more; a
            // missing key reads as 0 and so still updates them.
            if (row >= 0) {
                currRow.setText(row + "");
                rowCount.setText(lastrow + "");
            }
            handleCount.setText(total + "");
            handleRow.setText(totalRow + "");

            // 进度条显示完成后面板显示
            if (importProgress >= 100) {
                // Setting the finished flag lets a later close skip the terminate-or-background
                // confirm.
                markFinished();
                view.hideLoading();
                view.setVisible(Boolean.FALSE, "importpanel", "btncancel", BTNSUSPEND, SUSPENDPANEL);
                view.setVisible(Boolean.TRUE, BTNCLOSE);
                // Success is derived as total minus failed; for example, total 10 and failed 3
                // shows 7 succeeded and 3 failed and takes the failure panel.
                int failed = info.getIntValue("failed");
                // 导入失败显示失败面板
                if (failed > 0) {
                    Label success = this.getControl("success");
                    Label fail = this.getControl("failed");
                    success.setText((total - failed) + "");
                    fail.setText(failed + "");
                    view.setVisible(Boolean.TRUE, FAILPANEL);
                    // 存在确认按钮
                    if (StringUtils.isNotBlank((String) view.getFormShowParameter().getCustomParam("OperateKey"))) {
                        view.setVisible(Boolean.TRUE, BTN_OK);
                    }
                    Map<String, Object> notHidden = new HashMap<>();
                    notHidden.put("gr", 1);
                    view.updateControlMetadata(FAILPANEL, notHidden);
                } else {
                    // 显示成功面板
                    Label success = this.getControl("successall");
                    success.setText(total + "");
                    // With zero imported bills, the all-success label text is replaced by a note
                    // that the bill header had no valid data.
                    if (total == 0) {
                        Label allSuccessLabel = this.getControl(ALLSUCCESSLABEL);
                        allSuccessLabel.setText(
                                ResManager.loadKDString("单据头无有效数据，导入", "ImportingProgressForm_14",
                                        "imsc-dmw-platform", new Object[0]));
                    }
                    view.setVisible(Boolean.TRUE, SUCCESSPANEL);
                    Map<String, Object> notHidden = new HashMap<>();
                    notHidden.put("gr", 1);
                    view.updateControlMetadata(SUCCESSPANEL, notHidden);
                }
                // 导入完成后删除缓存中的终止标记
                getAppCache(view).remove(getSuspendKey(view));
                // For example, total 10 and failed 0 logs the all-success variant, while total 5
                // and failed 5 logs the all-failed variant.
                this.createOperationLogByImportDetail(true, total - failed, failed);
            }

            // 导入进度条动画配置
            if (lastrow > 0) {
                // 设置动画间隔
                Map<String, Object> meta = new HashMap<>();
                meta.put("itime", 3000);
                view.updateControlMetadata(PROGRESSBARAP, meta);
            }
        }
        // Reports the parsed progress to the bar, or 0 when no progress JSON was available.
        evt.setProgress(importProgress);
    }

    /**
     * Built lazily from the task id current at first use and then kept in the field, so later
     * calls reuse that same instance.
     */
    public ImportProgress getImportProgress() {
        if (importProgress == null) {
            importProgress = new ImportProgressImpl(getTaskId());
        }
        return importProgress;
    }

    /**
     * 导出错误数据日志
     *
     * @param status
     */
    private void createOperationLog(boolean status, String fileName) {
        // The status picks the success or failure operation for exporting error data; the file
        // name is formatted into the description.
        if (status) {
            ImportOperationLog.getInstance().createAppLog(this.getView().getFormShowParameter().getAppId(),
                    (String) this.getView().getFormShowParameter().getCustomParam(BILLFORMID),
                    ImportOperationLog.OperationEnum.EXPORT_ERROR_DATA_FROM_IMPORT_STOP_SUCCESS.getOpName(),
                    String.format(ImportOperationLog.OperationEnum.EXPORT_ERROR_DATA_FROM_IMPORT_STOP_SUCCESS.getOpDescFormat(),
                            fileName));
        } else {
            ImportOperationLog.getInstance().createAppLog(this.getView().getFormShowParameter().getAppId(),
                    (String) this.getView().getFormShowParameter().getCustomParam(BILLFORMID),
                    ImportOperationLog.OperationEnum.EXPORT_ERROR_DATA_FROM_IMPORT_STOP_FAIL.getOpName(),
                    String.format(ImportOperationLog.OperationEnum.EXPORT_ERROR_DATA_FROM_IMPORT_STOP_FAIL.getOpDescFormat(),
                            fileName));
        }
    }

    /**
     * 查看导入结果日志
     *
     * @param status
     */
    private void createOperationLogByViewImportResult(boolean status) {
        // Records the success or failure of opening the import result log, with this form's app id
        // and BillFormId.
        if (status) {
            ImportOperationLog.getInstance().createAppLog(this.getView().getFormShowParameter().getAppId(),
                    (String) this.getView().getFormShowParameter().getCustomParam(BILLFORMID),
                    ImportOperationLog.OperationEnum.VIEW_IMPORT_RESULT_FROM_IMPORT_STOP_SUCCESS.getOpName(),
                    ImportOperationLog.OperationEnum.VIEW_IMPORT_RESULT_FROM_IMPORT_STOP_SUCCESS.getOpDescFormat());
        } else {
            ImportOperationLog.getInstance().createAppLog(this.getView().getFormShowParameter().getAppId(),
                    (String) this.getView().getFormShowParameter().getCustomParam(BILLFORMID),
                    ImportOperationLog.OperationEnum.VIEW_IMPORT_RESULT_FROM_IMPORT_STOP_FAIL.getOpName(),
                    ImportOperationLog.OperationEnum.VIEW_IMPORT_RESULT_FROM_IMPORT_STOP_FAIL.getOpDescFormat());
        }
    }

    /**
     * 导入数据日志
     *
     * @param success
     */
    private void createOperationLogByImportDetail(Boolean success, int successCount, int failCount) {
        // On success, the description is chosen by counts. No failures uses the success format; no
        // successes uses the fail format; a mix such as 7 and 3 uses the plain result format. Both
        // counts are passed to each format.
        if (success) {
            String opDesc = "";
            if (failCount == 0) {
                opDesc = String.format(ImportOperationLog.OperationEnum.IMPORT_RESULT_SUCCESS.getOpDescFormat(), successCount, failCount);
            } else {
                if (successCount == 0) {
                    opDesc = String.format(ImportOperationLog.OperationEnum.IMPORT_RESULT_FAIL.getOpDescFormat(), successCount, failCount);
                } else {
                    opDesc = String.format(ImportOperationLog.OperationEnum.IMPORT_RESULT.getOpDescFormat(), successCount, failCount);
                }
            }
            ImportOperationLog.getInstance().createAppLog(this.getView(),
                    (String) this.getView().getFormShowParameter().getCustomParam(BILLFORMID),
                    ImportOperationLog.OperationEnum.IMPORT_START_SUCCESS.getOpName(), opDesc);
        } else {
            // The failure branch logs only the fixed import-start-failed name and description,
            // with no counts and no view or app id.
            ImportOperationLog.getInstance().createAppLog((String) this.getView().getFormShowParameter().getCustomParam(BILLFORMID),
                    ImportOperationLog.OperationEnum.IMPORT_START_FAIL.getOpName(),
                    ImportOperationLog.OperationEnum.IMPORT_START_FAIL.getOpDescFormat());
        }
    }

    /**
     * 重新导入日志
     *
     * @param status
     */
    private void createOperationLogByImportAgain(boolean status) {
        // Records whether re-running the import from this dialog passed the permission check.
        if (status) {
            ImportOperationLog.getInstance().createAppLog((String) this.getView().getFormShowParameter().getCustomParam(BILLFORMID),
                    ImportOperationLog.OperationEnum.IMPORT_AGAIN_FROMIMPORT_STOP_SUCCESS.getOpName(),
                    ImportOperationLog.OperationEnum.IMPORT_AGAIN_FROMIMPORT_STOP_SUCCESS.getOpDescFormat());
        } else {
            ImportOperationLog.getInstance().createAppLog((String) this.getView().getFormShowParameter().getCustomParam(BILLFORMID),
                    ImportOperationLog.OperationEnum.IMPORT_AGAIN_FROMIMPORT_STOP_FAIL.getOpName(),
                    ImportOperationLog.OperationEnum.IMPORT_AGAIN_FROMIMPORT_STOP_FAIL.getOpDescFormat());
        }
    }

    /**
     * 获取缓存
     *
     * @param view
     * @return
     */
    private IAppCache getAppCache(IFormView view) {
        // The cache is per app: the app id comes from the metadata of the entity named by
        // BillFormId, so suspend markers and task ids are shared by all pages of that app.
        String billFormId = (String) view.getFormShowParameter().getCustomParam(BILLFORMID);
        String appId = EntityMetadataCache.getDataEntityType(billFormId).getAppId();
        return AppCache.get(appId);
    }

    /**
     * 获取终止标记的缓存键
     *
     * @return
     */
    private String getSuspendKey(IFormView view) {
        // For example, BillFormId "bd_demo" with log id "42" gives "IMPT_SUSPEND_bd_demo_42"; the
        // key is unique for each import run.
        String logId = getPageCache().get(IMPORT_PROGRESS_ID);
        String billFormId = (String) view.getFormShowParameter().getCustomParam(BILLFORMID);
        return "IMPT_SUSPEND_" + billFormId + "_" + logId;
    }

    /**
     * Same pattern with the IMPT_TASKID_ prefix, for example "IMPT_TASKID_bd_demo_42";
     * dispatchCollectDataTask stores the task id under it.
     */
    private String getTaskIdKey(IFormView view) {
        String logId = getPageCache().get(IMPORT_PROGRESS_ID);
        String billFormId = (String) view.getFormShowParameter().getCustomParam(BILLFORMID);
        return "IMPT_TASKID_" + billFormId + "_" + logId;
    }

    /**
     * 关闭进度条事件
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The close is let through, without a prompt, in three cases: a close already approved, a
        // suspended import, or a finished import. Otherwise the close is cancelled and the user
        // chooses.
        super.beforeClosed(e);
        if (canClose) {
            return;
        }
        if (isSuspending()) {
            return;
        }
        if (checkIsFinished()) {
            return;
        }
        // The Yes and Cancel buttons are relabelled as to-background and terminate;
        // confirmToBackGroundOrSuspend maps them in the same way.
        Map<Integer, String> btNameMap = new HashMap<>(16);
        btNameMap.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("转入后台", "ImportingProgressForm_9", "imsc-dmw-platform", new Object[0]));
        btNameMap.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("终止", "ImportingProgressForm_10", "imsc-dmw-platform", new Object[0]));

        this.getView().showConfirm(
                ResManager.loadKDString("正在准备导入数据，您点击了关闭，请确认是终止还是转入后台?",
                        "ImportingProgressForm_11",
                        "imsc-dmw-platform", new Object[0]),
                "",
                MessageBoxOptions.OKCancel, null,
                new ConfirmCallBackListener(CONFIRMED_TOBACKGROUND_OR_SUSPEND, this),
                btNameMap);
        // Set before the user answers, so any later close request passes without asking again;
        // stopping the bar halts polling while the dialog is open.
        canClose = true;
        stopBar();
        // 取消关闭
        e.setCancel(true);
    }

    private void stopBar() {
        ProgressBar bar = (ProgressBar) this.getView().getControl(PROGRESSBARAP);
        bar.stop();
    }

    /**
     * 判断当前任务是否被终止
     *
     * @return
     */
    private boolean isSuspending() {
        IFormView view = this.getView();
        // Any value under the suspend key counts as suspended; suspendImport stores the key itself
        // as that value.
        return getAppCache(view).get(getSuspendKey(view), String.class) != null;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        String callBackId = messageboxclosedevent.getCallBackId();
        // Each dialog opened in this plugin carries its own callback id; unknown ids are ignored.
        switch (callBackId) {
            case CONFIRMED_TOBACKGROUND_OR_SUSPEND:
                confirmToBackGroundOrSuspend(messageboxclosedevent);
                break;
            case CONFIRMED_TOBACKGROUND:
                confirmToBackGround(messageboxclosedevent);
                break;
            case CONFIRMED_SUSPEND:
                confirmSuspend(messageboxclosedevent);
                break;
            default:
                break;
        }
    }

    /**
     * 响应挂起事件
     *
     * @param messageboxclosedevent
     */
    private void confirmSuspend(MessageBoxClosedEvent messageboxclosedevent) {
        // Only a Yes result suspends; any other answer leaves the import running.
        if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
            suspendImport();
        }
    }

    /**
     * 响应转后台事件
     *
     * @param messageboxclosedevent
     */
    private void confirmToBackGround(MessageBoxClosedEvent messageboxclosedevent) {
        // Only a Yes result moves the job to the background; otherwise the form stays open.
        if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
            toBackground();
        }
    }

    /**
     * 响应转后台或终止事件
     *
     * @param messageboxclosedevent
     */
    private void confirmToBackGroundOrSuspend(MessageBoxClosedEvent messageboxclosedevent) {
        // 点击取消，终止
        if (messageboxclosedevent.getResult() == MessageBoxResult.Cancel) {
            // Cancel terminates and Yes moves to the background; any other result leaves the form
            // open with the bar stopped by beforeClosed.
            suspendImport();
        } else if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
            // 点击确定，转到后台
            toBackground();
        }
    }

    /**
     * 执行挂起操作
     */
    private void suspendImport() {
        // The parent is told about the termination and a suspend operation log is written only
        // when the parent view can be found. The marker, the suspend call and the close happen in
        // every case.
        IFormView view = this.getView();
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        if (parentView != null) {

            parentView.showMessage(ResManager.loadKDString("导入数据已被终止，后台任务正在终止中，页面数据状态更新可能有延时，请稍后刷新页面查看",
                    "ImportingProgressForm_8", "imsc-dmw-platform", new Object[0]));
            // 发送指定动作
            this.getView().sendFormAction(parentView);
            this.suspendLog();
        }
        // The app-cache marker makes isSuspending true, so the close that follows and any other
        // page for this log skip the confirm.
        getAppCache(view).put(getSuspendKey(view), getSuspendKey(view));
        // Suspends the scheduled job using the cached job info and task id; both may be null if
        // they were never cached.
        TaskClientProxy.suspend(this.getJobFormInfo(), this.getTaskId());
        this.closeForm();
    }

    /**
     * 获取父view
     *
     * @return
     */
    private IFormView getParentView() {
        // Looked up without plugins by the parent page id; the result can be null, so callers
        // check it before use.
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        return this.getView().getViewNoPlugin(parentPageId);
    }

    /**
     * 转后台执行
     */
    private void toBackground() {
        // The form closes first in every case; when there is no task id, nothing else happens.
        this.closeForm();
        String taskId = getTaskId();
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        // 获取任务追踪详情
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // Registration and the monitor thread are started only for a task the client proxy does
        // not already track, so repeat calls add no second monitor.
        if (!TaskClientProxy.isExistTask(taskId)) {
            JobFormInfo jobFormInfo = this.getJobFormInfo();
            TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);
            // 启动后台任务监控
            BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
            // The monitor runs once on a pool thread with the current request context, the job
            // info and the task id.
            ThreadPools.executeOnce("task-background-monitor", subscriber);
        }
    }

    /**
     * 点击
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // The permission builder is filled from the opener's custom params and shared by the three
        // permission-checked actions; MainOrgIds is a JSON array of longs, and a blank value gives
        // an empty list.
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        // 校验操作
        OperationResult result = new OperationResult();
        // 权限校验参数
        String orgIdsStr = (String) currShowParameter.getCustomParam("MainOrgIds");

        ImportPermissionParam.Buidler importPermissionParamBuidler
                = new ImportPermissionParam.Buidler()
                .setBizAppId((String) currShowParameter.getCustomParam("CheckRightAppId"))
                .setMainOrgIds(StringUtils.isNotBlank(orgIdsStr) ?
                        JSON.parseArray(orgIdsStr, Long.class) : new ArrayList<>(0))
                .setRealEntityId((String) currShowParameter.getCustomParam("RealPermissionEntityId"))
                .setCurrentEntityId((String) currShowParameter.getCustomParam(BILLFORMID))
                .setOperateName((String) currShowParameter.getCustomParam("OperateName"))
                .setPermissionItemId((String) currShowParameter.getCustomParam("PermissionItemId"))
                .setResult(result);


        // Suspend and to-background only open confirms here; the actual work runs in
        // confirmCallBack after the user answers.
        String controlKey = ((Control) evt.getSource()).getKey();
        switch (controlKey) {
            // 导出错误信息
            case BT_EXPORT_EXCEL_ERR_MSG:

                exportExcelErrMsg(result, importPermissionParamBuidler);
                break;

            // 确认
            case BTN_OK:
                continueImport(result, importPermissionParamBuidler);
                break;
            // 查看结果
            case BT_SHOW_RESULT:
                showImportResult(result, importPermissionParamBuidler);
                break;
            // 终止导入
            case BTNSUSPEND:
                this.getView().showConfirm(
                        ResManager.loadKDString("您确认要终止导入任务?", "ImportingProgressForm_12", "imsc-dmw-platform",
                                new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMED_SUSPEND, this));
                break;
            // 转后台
            case TO_BACKGROUND:
                this.getView().showConfirm(
                        ResManager.loadKDString("您确认要把导入转为后台执行?", "ImportingProgressForm_13", "imsc-dmw-platform",
                                new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMED_TOBACKGROUND, this));
                break;
            default:
                break;
        }
    }

    /**
     * 查看导入结果
     *
     * @param result
     * @param importPermissionParamBuidler
     */
    private void showImportResult(OperationResult result, ImportPermissionParam.Buidler importPermissionParamBuidler) {
        // 权限校验
        if (!this.validatePermission(importPermissionParamBuidler.build())) {
            // On a denied permission, a failed result-view log is written and doFailCheckRight
            // reports the shared OperationResult.
            this.createOperationLogByViewImportResult(false);
            this.doFailCheckRight(result);
            return;
        }
        // 查看结果
        IFormView view = this.getView();
        String parentPageId = view.getFormShowParameter().getParentPageId();
        IFormView parentView = view.getViewNoPlugin(parentPageId);
        String pkId = this.getPageCache().get(IMPORT_PROGRESS_ID);
        // Opens the bos_importlog record for this run's log id as a new main tab on the parent
        // view. RealPermissionEntityId is passed as ParentEntityId for the permission check.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(BOS_IMPORTLOG);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setParentPageId(view.getFormShowParameter().getParentPageId());
        parameter.setPkId(pkId);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 传递权限实体标识
        parameter.getCustomParams().put("ParentEntityId", view.getFormShowParameter().getCustomParam("RealPermissionEntityId"));
        parentView.showForm(parameter);
        // 发送指定动作
        view.sendFormAction(parentView);
        // The result page is shown and this dialog closed before the success operation log is
        // written.
        view.close();
        this.createOperationLogByViewImportResult(true);
    }

    /**
     * 继续导入
     *
     * @param result
     * @param importPermissionParamBuidler
     */
    private void continueImport(OperationResult result, ImportPermissionParam.Buidler importPermissionParamBuidler) {
        // 权限校验
        if (!this.validatePermission(importPermissionParamBuidler.build())) {
            this.createOperationLogByImportAgain(false);
            this.doFailCheckRight(result);
            return;
        }
        // 继续重新导入
        IFormView view = this.getView();
        FormShowParameter parameter = view.getFormShowParameter();
        IFormView parentView = view.getViewNoPlugin(parameter.getParentPageId());
        // Re-runs the operation named by the OperateKey custom param on the parent view, then
        // closes this dialog and sends the parent's actions.
        parentView.invokeOperation((String) parameter.getCustomParam("OperateKey"));
        view.close();
        // 发送指定动作
        view.sendFormAction(parentView);
        this.createOperationLogByImportAgain(true);
    }

    /**
     * 导出错误信息
     *
     * @param result
     * @param importPermissionParamBuidler
     */
    private void exportExcelErrMsg(OperationResult result, ImportPermissionParam.Buidler importPermissionParamBuidler) {
        // 权限校验
        if (!this.validatePermission(importPermissionParamBuidler.build())) {
            // A denied permission only reports the shared result; no operation log is written on
            // this path.
            this.doFailCheckRight(result);
            return;
        }
        // 获取主键信息
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParam(BILLFORMID);
        // The log id is taken from the page-cache key that createImportlog fills; when blank, it
        // falls back to the logId custom param.
        String pk = this.getPageCache().get(ImportDataTask.getCacheKey(billFormId, this.getView().getPageId()));
        if (StringUtils.isBlank(pk)) {
            pk = (String) this.getView().getFormShowParameter().getCustomParam("logId");
        }

        // 加载日志单据体
        DynamicObject taskData = BusinessDataServiceHelper.loadSingle(pk, BOS_IMPORTLOG, "data");
        String jsonData;
        // Each logger entry is handled in turn. An entry with an error file starts a download.
        // Failures without a file ask the user to retry. Otherwise any non-empty logger text is
        // shown.
        if (taskData != null && !StringUtils.isBlank(jsonData = taskData.getString("data"))) {
            JSONObject data = JSON.parseObject(jsonData);
            log.info("exportExcelErrMsg data is " + SerializationUtils.toJsonString(data));
            try {
                JSONObject info = data.getJSONObject("info");
                for (Object obj : info.values()) {
                    ImportLogger logger = JSON.parseObject(((JSONObject) obj).toJSONString(), ImportLogger.class);
                    IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                    if (StringUtils.isNotBlank(logger.getErrFile())) {
                        String attachId;
                        String entityNum = "";
                        String appId = "";
                        // 导入日志附件权限校验
                        IAttachmentService attachmentService = ServiceFactory.getService(IAttachmentService.class);
                        boolean checkFilePermission = attachmentService.checkFilePermission();
                        // Attachment permission checks apply only when enabled and the parent is a
                        // ListView. The entity is RealPermissionEntityId, or the list's form id
                        // when that is blank, and a failed check stops at that logger.
                        if (checkFilePermission) {
                            if (this.getParentView() instanceof ListView) {
                                entityNum = (String) this.getView().getFormShowParameter().getCustomParam("RealPermissionEntityId");
                                entityNum = StringUtils.isNotBlank(entityNum) ? entityNum : ((ListView) this.getParentView()).getBillFormId();
                                appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
                                Object logPkId = taskData.getString("id");
                                String fileType = "";
                                attachId = PermissionParam.genAttacId(appId, entityNum, BOS_IMPORTLOG, logPkId, fileType);
                                // 增加该导入日志附件的权限校验
                                List<Map<String, Object>> permissionParamList = PermissionParam.getPermissionParamList(attachId);
                                log.info("attachId is " + attachId + ", permissionParamList is  " + permissionParamList);
                                if (!FilePremissionUtil.hasEntityPermission(PermissionParam.getPermissionParamList(attachId))) {
                                    String permissionItem = ResManager.loadKDString("导入", "Permission_IMPT", "bos-import", new Object[0]);
                                    String nopermissiontips = FilePremissionUtil.genNoPermissionTips(entityNum, permissionItem);
                                    this.getView().showErrorNotification(nopermissiontips);
                                    return;
                                }
                            } else {
                                // 非列表导入不做附件权限校验
                                String parentViewName = this.getParentView() != null ? this.getParentView().getEntityId() :
                                        this.getView().getEntityId();
                                log.warn("export parentView is not support " + parentViewName);
                                // 由导入日志主键生成附件标识
                                attachId = taskData.getString("id") + "@bos_importlog";
                                attachId = Base64.getEncoder().encodeToString(attachId.getBytes(StandardCharsets.UTF_8));
                            }
                        } else {
                            // 由导入日志主键生成附件标识
                            attachId = taskData.getString("id") + "@bos_importlog";
                            attachId = Base64.getEncoder().encodeToString(attachId.getBytes(StandardCharsets.UTF_8));
                        }
                        // 下载导入日志附件
                        proxy.addAction("download", UrlService.getDomainContextUrl()
                                + "/attachment/download.do?attachId="
                                + attachId
                                + "&appId="
                                + appId
                                + "&fId="
                                + entityNum
                                + "&a=t");
                        // The file name is taken from the error-file URL, with "unresolved.xlsx"
                        // as the fallback name.
                        this.createOperationLog(true, ConvertUtil.convertFileNameFromUrl(logger.getErrFile(), "unresolved.xlsx", ""));
                    } else if (logger.getFailed() > 0) {
                        // Failures with no error file yet mean the file is not ready, so the user
                        // is asked to try again later.
                        this.getView().showErrorNotification(ResManager.loadKDString("请稍后再试", "ImportingProgressForm_4", "imsc-dmw-platform",
                                new Object[0]));
                    } else {
                        String msg = logger.toString().trim();
                        if (!msg.isEmpty()) {
                            this.getView().showErrorNotification(msg);
                        }
                    }
                }
            } catch (Exception e) {
                // Any parse or cast failure while reading the log JSON ends with a message telling
                // the user to extract the download address manually.
                log.error(e);
                this.getView().showMessage(ResManager.loadKDString("从日志中提取下载地址失败，可能日志格式化太旧，请尝试从日志中手动提取到地址栏下载。",
                        "ImportingProgressForm_5", "imsc-dmw-platform", new Object[0]));
            }
        } else {
            // Shown when the log record is missing or its data field is blank.
            this.getView().showErrorNotification(ResManager.loadKDString("日志数据不存在。", "ImportingProgressForm_3",
                    "imsc-dmw-platform", new Object[0]));
        }
    }

    /**
     * 获取任务详细
     *
     * @return
     */
    private JobFormInfo getJobFormInfo() {
        // A custom param wins over the page cache; a blank value gives null, which suspend and
        // addTask then receive.
        String str;
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_JOBFORMINFO)) {
            str = (String) this.getView().getFormShowParameter().getCustomParam(CACHEKEY_JOBFORMINFO);
        } else {
            str = getPageCache().get(CACHEKEY_JOBFORMINFO);
        }
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return SerializationUtils.fromJsonString(str, JobFormInfo.class);
    }

    /**
     * 关闭导入页面
     */
    private void closeForm() {
        // canClose must be set before close so beforeClosed lets this close through without a
        // confirm.
        this.canClose = true;
        this.getView().close();
    }

    /**
     * 创建导入日志
     *
     * @param billFormId
     * @param name
     * @return
     */
    private Object createImportlog(String billFormId, String name) {
        // Builds a new log with fixed status values, import type IMPORTDATA and, when a form id is
        // given, the source object. The bill number comes from the code-rule service before
        // saving.
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType(BOS_IMPORTLOG);
        DynamicObject dyn = (DynamicObject) objType.createInstance();
        dyn.set("name", name);
        dyn.set("billstatus", "C");
        dyn.set("importstatus", "0");
        dyn.set("createtime", new Date());
        dyn.set(IMPORTTYPE, IMPORTDATA);
        if (StringUtils.isNotBlank(billFormId)) {
            dyn.set("sourceObj_id", billFormId);
        }
        // 编码规则
        ICodeRuleService coderule = ServiceFactory.getService(ICodeRuleService.class);
        String billno = coderule.getNumber(BOS_IMPORTLOG, dyn, null);
        dyn.set("billno", billno);
        dyn = (DynamicObject) BusinessDataWriter.save(objType, new Object[]{dyn})[0];
        // 将导入日志主键放入页面缓存
        getPageCache().put(ImportDataTask.getCacheKey(billFormId, this.getView().getPageId()), String.valueOf(dyn.getPkValue()));
        return dyn.getPkValue();
    }

    /**
     * 标记开始
     */
    private void markStart() {
        // Runs at the start of every tick, clearing the finished flag so it reflects only the
        // latest tick.
        this.getPageCache().remove(CHECK_FINISHED_KEY);
        this.getPageCache().put(CHECK_START_KEY, START_MARK);
    }

    /**
     * 标记结束
     */
    private void markFinished() {
        // Swaps the start mark for the finished mark, so checkIsStart turns false and
        // checkIsFinished turns true.
        this.getPageCache().remove(CHECK_START_KEY);
        this.getPageCache().put(CHECK_FINISHED_KEY, FINISHED_MARK);
    }

    /**
     * True only between a tick that called markStart and a tick that reached 100.
     */
    private boolean checkIsStart() {
        return START_MARK.equals(this.getPageCache().get(CHECK_START_KEY));
    }

    private boolean checkIsFinished() {
        return FINISHED_MARK.equals(this.getPageCache().get(CHECK_FINISHED_KEY));
    }

    /**
     * Records the termination in the operation log with the form's app id and BillFormId;
     * suspendImport calls it only when the parent view exists.
     */
    private void suspendLog() {
        ImportOperationLog.getInstance().createAppLog(this.getView().getFormShowParameter().getAppId(),
                (String) this.getView().getFormShowParameter().getCustomParam(BILLFORMID),
                ImportOperationLog.OperationEnum.IMPORT_SUSPEND.getOpName(),
                ImportOperationLog.OperationEnum.IMPORT_SUSPEND.getOpDescFormat());
    }
}
