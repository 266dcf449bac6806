/*
 * Drives the check-item tab of a migration user-guide form: it shows check status and progress,
 * dispatches background check tasks through the scheduler, and lets the user retry, interrupt,
 * move a check to the background, ignore an item or open execution logs. A helper wraps one form
 * view. It reads the project id and project status from that view's page cache and the running
 * task id from the model field "checktaskid". It also writes the last dispatched task id and the
 * serialized job info to the page cache for later calls. Starting a check always runs
 * dispatchCheckTask, then afterStartCheck, which marks the chosen entries and the project as
 * running, saves the project and reloads the tab through checkRefresh. Progress callbacks poll the
 * scheduled task and turn failures or long scheduling delays into a failed project status.
 * interruptCheck and toBackground act on the close events of the confirmations opened by the
 * matching confirm methods.
 */
package kd.imsc.dmw.helper.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.CheckItemTask;
import kd.imsc.dmw.plugin.formplugin.schedule.taskclick.CheckItemTaskClick;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 迁移用户引导 检查项页签助手
 *
 */
public class MigrateUserGuideCheckHelper {

    private static final Log logger = LogFactory.getLog(MigrateUserGuideCheckHelper.class);

    /**
     * Callback id attached to the move-to-background confirmation, so that its close event can be
     * told apart from the interrupt confirmation, which uses "interruptCheckConfirm".
     */
    private static final String CHECK_TO_BACKGROUND_CONFIRM = "checkToBackgroundConfirm";

    /**
     * 检查任务id缓存键
     */
    private static final String CHECK_TASKID_CACHE = "check_taskid_cache";

    /**
     * The view and its model are fixed at construction, and every method works against this one
     * form and its page cache.
     */
    private IFormView view;

    private IDataModel model;

    /**
     * Five minutes in milliseconds. checkOnProgress compares it with the time since dispatch to
     * decide that a task has stayed scheduled too long.
     */
    private static final int FIVE_MINUTES = 5 * 60 * 1000;

    /**
     * The model is taken from the view once here, so getModel and getView always refer to the same
     * form.
     */
    private MigrateUserGuideCheckHelper(IFormView view) {
        this.view = view;
        this.model = view.getModel();
    }

    /**
     * Each call returns a new helper. The only state that survives between calls lives in the
     * view's page cache and model, not in the helper.
     */
    public static MigrateUserGuideCheckHelper build(IFormView view) {
        return new MigrateUserGuideCheckHelper(view);
    }

    /**
     * 检查项页签的初始化
     */
    public void checkInit(Boolean isCopy) {
        // The task id is read before the switch because statuses B and C both ask the scheduler
        // for that task's current progress.
        String checkTaskId = (String) getModel().getValue("checktaskid");
        ProgressBar checkProgressBar = getView().getControl("check_progressbarap");
        Label checkStatusLabel = getView().getControl("checkstatuslab");
        Tab tab = getView().getControl("guidecontent");
        // 不可见
        getView().setVisible(false, "check_progressbarap", "checkstatuslab", "gocheck", "gocheckparam",
            "saveparamvalue");
        // 后台执行不可用
        getView().setEnable(false, "checkbackground");
        // The status comes from the page cache, not from the database. Status B shows a running
        // check, C a failed one with retry enabled, D a passed one, and any other status changes
        // nothing beyond the hidden and disabled controls above.
        String status = getProjectStatus();
        switch (status) {
            case "A":
                // In status A, a saved project (a non-zero id in the page cache) opens the second
                // tab page. An unsaved project opens the first page only for a copy, and a null
                // isCopy counts as not a copy.
                if (getProjectId() != 0L) {
                    tab.activeTab("tabpageap2");
                } else {
                    if (isCopy != null && isCopy) {
                        tab.activeTab("tabpageap1");
                    }
                }
                break;
            case "B":
                tab.activeTab("tabpageap3");
                // 检查
                getView().setVisible(false, "startcheck", "retrycheck");
                // The bar is started so that it keeps raising progress events while the check
                // runs, and setProgress seeds it with the scheduler's current percentage.
                checkProgressBar.start();
                setProgress(checkProgressBar, checkTaskId);
                checkStatusLabel.setText(
                    ResManager.loadKDString("检查中", "MigrateUserGuideCheckHelper_0", "imsc-dmw-platform", new Object[0]));
                break;
            case "C":
                tab.activeTab("tabpageap3");
                setProgress(checkProgressBar, checkTaskId);
                checkStatusLabel.setText(
                    ResManager.loadKDString("检查不通过", "MigrateUserGuideCheckHelper_1", "imsc-dmw-platform", new Object[0]));
                // After a failed check only retry is offered. The start button's visibility is
                // left as set elsewhere.
                getView().setEnable(true, "retrycheck");
                getView().setVisible(true, "retrycheck");
                break;
            case "D":
                tab.activeTab("tabpageap3");
                getView().setVisible(true, "startcheck");
                getView().setVisible(false, "retrycheck");
                getView().setEnable(false, "startcheck");
                // 检查完成，进度拉满
                checkProgressBar.setPercent(100);
                checkStatusLabel.setText(
                    ResManager.loadKDString("检查通过", "MigrateUserGuideCheckHelper_2", "imsc-dmw-platform", new Object[0]));
                break;
            default:
                break;
        }
    }

    /**
     * Copies the scheduler's progress for the task onto the bar unchanged. checkInit calls it only
     * for statuses B and C, where a task id is expected in the model.
     */
    private void setProgress(ProgressBar checkProgressBar, String checkTaskId) {
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(checkTaskId);
        int progress = taskInfo.getProgress();
        checkProgressBar.setPercent(progress);
    }

    /**
     * 【开始检查】按钮
     */
    public void startCheckClick() {
        // 判断当前用户是否有【检查项检查】的权限
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject", "4LZ15+4444IQ");
        // 获取检查项分录实体的所有检查项
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("checktreeentryentity");
        // Every row of the check entry is taken, whatever its status, so a full check also re-runs
        // items that already passed or were ignored.
        List<Object> checkItemIds = entryEntity.stream()
            .map(entry -> entry.getDynamicObject("checkitem").getPkValue())
            .collect(Collectors.toList());
        // Dispatch comes before any status change. If an earlier task is still running it throws,
        // and the project is then never marked as running.
        String taskId = dispatchCheckTask(checkItemIds);
        afterStartCheck(getProjectId(), taskId, checkItemIds);
        getView().showSuccessNotification(ResManager.loadKDString("迁移项检查运行成功。",
            "MigrateUserGuideCheckHelper_3", "imsc-dmw-platform", new Object[0]));
    }

    /**
     * 【重试检查】按钮
     */
    public void retryCheckClick() {
        // 判断当前用户是否有【检查项检查】的权限
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject", "4LZ15+4444IQ");
        // Retry is allowed only when the cached project status is C. Any other status gets a tip
        // and no task.
        if (!"C".equals(getProjectStatus())) {
            getView().showTipNotification(ResManager.loadKDString("检查不通过的情况才可以重试。",
                "MigrateUserGuideCheckHelper_4", "imsc-dmw-platform", new Object[0]));
            return;
        }
        // 获取检查项分录实体中检查状态为未检查和检查不通过的检查项
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("checktreeentryentity");
        // Only rows with status A or C are re-checked. Rows in any other state, such as running,
        // passed or ignored, are left out of the new task.
        List<Object> checkItemIds = entryEntity.stream()
            .filter(entry -> "A".equals(entry.getString("checkstatus"))
                || "C".equals(entry.getString("checkstatus")))
            .map(entry -> entry.getDynamicObject("checkitem").getPkValue())
            .collect(Collectors.toList());
        // When no row qualifies, nothing is dispatched and no message is shown.
        if (!CommonUtils.isNull(checkItemIds)) {
            String taskId = dispatchCheckTask(checkItemIds);
            afterStartCheck(getProjectId(), taskId, checkItemIds);
            getView().showSuccessNotification(ResManager.loadKDString("迁移项检查运行成功。",
                "MigrateUserGuideCheckHelper_3", "imsc-dmw-platform", new Object[0]));
        }
    }

    /**
     * 转后台检查确认
     *
     * @param formPlugin 表单插件
     */
    public void checkToBackgroundConfirm(IFormPlugin formPlugin) {
        // Moving to the background needs a task that exists and has not ended. Either failure ends
        // with a tip, and otherwise the user must confirm first.
        String checkTaskId = (String) getModel().getValue("checktaskid");
        if (StringUtil.isEmpty(checkTaskId)) {
            getView().showTipNotification(ResManager.loadKDString("任务未开始，无需转后台。",
                "MigrateUserGuideCheckHelper_5", "imsc-dmw-platform", new Object[0]));
            return;
        }
        TaskInfo checkTask = ScheduleServiceHelper.queryTask(checkTaskId);
        if (checkTask.isTaskEnd()) {
            getView().showTipNotification(ResManager.loadKDString("任务已结束，无需转后台。",
                "MigrateUserGuideCheckHelper_6", "imsc-dmw-platform", new Object[0]));
            return;
        }
        getView().showConfirm(
            ResManager.loadKDString("确认要把当前任务转为后台执行？转为后台执行后，可以再次通过右下角的后台运行进度球再次打开。",
                "MigrateUserGuideCheckHelper_7", "imsc-dmw-platform", new Object[0]),
            MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener(CHECK_TO_BACKGROUND_CONFIRM, formPlugin));
    }

    /**
     * 中止检查确认
     *
     * @param formPlugin 表单插件
     */
    public void interruptCheckConfirm(IFormPlugin formPlugin) {
        // 判断当前用户是否有【检查项检查】的权限
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject", "4LZ15+4444IQ");
        // Uses the task id saved on the project model, not the page-cache id that
        // dispatchCheckTask guards with.
        String checkTaskId = (String) getModel().getValue("checktaskid");
        if (StringUtil.isEmpty(checkTaskId)) {
            getView().showTipNotification(ResManager.loadKDString("任务未开始，无需转中止。",
                "MigrateUserGuideCheckHelper_8", "imsc-dmw-platform", new Object[0]));
            return;
        }
        if (StringUtil.isNotEmpty(checkTaskId)) {
            TaskInfo checkTask = ScheduleServiceHelper.queryTask(checkTaskId);
            // A task that already ended may have left entries stuck in a running state, so those
            // entries are repaired before the user is told there is nothing to stop.
            if (checkTask != null && checkTask.isTaskEnd()) {
                updateCheckStatusIfSystemError();
                getView().showTipNotification(ResManager.loadKDString("任务已结束，无需中止。",
                    "MigrateUserGuideCheckHelper_9", "imsc-dmw-platform", new Object[0]));
                return;
            }
        }
        // The confirmation only asks. The task is stopped later, in interruptCheck, when the user
        // answers OK.
        getView().showConfirm(ResManager.loadKDString("确认要中止检查？",
            "MigrateUserGuideCheckHelper_10", "imsc-dmw-platform", new Object[0]), MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener("interruptCheckConfirm", formPlugin));
    }

    /**
     * 迁移任务卡死，中断检查任务需要更新卡死的任务数据
     */
    private void updateCheckStatusIfSystemError() {
        // Works on a freshly loaded project rather than on the form model. Every entry still in F
        // or B is turned into C with a service-error text in both detail fields. For example,
        // entries [D, F, B] become [D, C, C].
        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return;
        }
        boolean hasStatusError = false;
        DynamicObject project = BusinessDataServiceHelper.loadSingle(getProjectId(), projectFormId);
        DynamicObjectCollection checkItemEntrys = project.getDynamicObjectCollection("checktreeentryentity");
        for (DynamicObject checkItemEntry : checkItemEntrys) {
            String checkStatus = checkItemEntry.getString("checkstatus");
            if (!"F".equals(checkStatus) && !"B".equals(checkStatus)) {
                continue;
            }
            hasStatusError = true;
            checkItemEntry.set("checkstatus", "C");
            checkItemEntry.set("checkdetail",
                ResManager.loadKDString("服务异常，请重试。", "MigrateUserGuideCheckHelper_11",
                    "imsc-dmw-platform", new Object[0]));
            checkItemEntry.set("checkdetail_tag",
                ResManager.loadKDString("服务异常，请重试。", "MigrateUserGuideCheckHelper_11",
                    "imsc-dmw-platform", new Object[0]));
        }
        // The project is set to C, saved and the tab reloaded only when at least one entry was
        // rewritten, so a task that ended cleanly causes no write.
        if (hasStatusError) {
            project.set("projectstatus", "C");
            SaveServiceHelper.save(new DynamicObject[] {project});
            checkRefresh();
        }
    }

    /**
     * 中止检查
     *
     * @param messageBoxClosedEvent 信息消息框关闭事件
     */
    public void interruptCheck(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes result stops the task, and cancel or close does nothing. This method sends
        // the stop request to the scheduler and changes no entry or project status itself.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String checkTaskId = (String) getModel().getValue("checktaskid");
            if (StringUtil.isNotEmpty(checkTaskId)) {
                ScheduleServiceHelper.stopTask(checkTaskId);
            }
        }
    }

    /**
     * 开始检查后
     *
     * @param taskId 任务Id
     */
    private void afterStartCheck(Long pk, String taskId, List<Object> checkItemIds) {
        // Marks the run in the database, not just on the form. When no project form id can be
        // resolved, nothing is saved and the page controls are left unchanged.
        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return;
        }
        DynamicObject project = BusinessDataServiceHelper.loadSingle(pk, projectFormId);
        DynamicObjectCollection checkItemEntrys = project.getDynamicObjectCollection("checktreeentryentity");
        for (DynamicObject checkItemEntry : checkItemEntrys) {
            DynamicObject checkItem = checkItemEntry.getDynamicObject("checkitem");
            // Entries whose item id is in checkItemIds are reset to F with both details cleared.
            // contains uses equals, so the ids in the list must have the same boxed type as the
            // key getPkId returns.
            if (!checkItemIds.contains(DynamicObjectUtils.getPkId(checkItem, "id"))) {
                continue;
            }
            checkItemEntry.set("checkstatus", "F");
            checkItemEntry.set("checkdetail", "");
            checkItemEntry.set("checkdetail_tag", "");
        }
        // Status B and the new task id are saved together. A later checkInit or progress event
        // then finds a running project with a task to poll.
        project.set("projectstatus", "B");
        project.set("checktaskid", taskId);
        SaveServiceHelper.save(new DynamicObject[] {project});

        // Both bars are started so that progress events begin flowing. The main bar shows 0 with a
        // start message, and start and retry are hidden while the task runs.
        ProgressBar checkProgressBar = getView().getControl("check_progressbarap");
        checkProgressBar.start();
        ProgressBar checkProgressShow = getView().getControl("check_progressbar_show");
        checkProgressShow.start();
        checkProgressBar.setPercent(0, ResManager.loadKDString("开始执行检查...",
            "MigrateUserGuideCheckHelper_12", "imsc-dmw-platform", new Object[0]));
        getView().setVisible(false, "startcheck", "retrycheck");
        checkRefresh();
    }

    /**
     * 检查项调度检查任务
     *
     * @param checkItemIds 检查项Id
     */
    private String dispatchCheckTask(List<Object> checkItemIds) {
        // Guards against overlapping runs with the task id this helper last cached in the page,
        // not the model's checktaskid. An unfinished earlier task raises DmwBizException, which
        // aborts the caller before any status is written.
        String taskIdOld = getView().getPageCache().get(CHECK_TASKID_CACHE);
        // 任务id
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskIdOld);
        if (StringUtils.isNotEmpty(taskIdOld) && !taskInfo.isTaskEnd()) {
            throw new DmwBizException(ResManager.loadKDString("正在检查中，请先等待执行完成。",
                "MigrateUserGuideCheckHelper_13", "imsc-dmw-platform", new Object[0]));
        }
        // Parameters packed into the job: the selected item ids, the intermediate database link
        // id, the project id, the project and check-item form ids, and the guide form's entity
        // name.
        Map<String, Object> param = new HashMap<>(4);
        param.put("checkitemids", checkItemIds);
        // 中间库链接
        Object dbLinkId = ((DynamicObject)getModel().getValue("dblink")).getPkValue();
        param.put("dblinkid", dbLinkId);
        // 迁移项目
        param.put("projectid", getProjectId());
        param.put("projectFormId", MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
        // 检查项实体
        param.put("checkitemFormId", MigrateUserGuideProjectHelper.getCheckItemFormIdByUserGuide(view));
        param.put("guideFormId", getView().getModel().getDataEntity().getDataEntityType().getName());
        // The job is named as the check-item task, runs CheckItemTask and uses CheckItemTaskClick
        // as its click handler.
        JobFormInfo jobFormInfo = ScheduleHelper
            .buildJobFormInfo(ResManager.loadKDString("检查项检查任务", "MigrateUserGuideCheckHelper_14",
                "imsc-dmw-platform", new Object[0]), CheckItemTask.class.getName(),
                CheckItemTaskClick.class.getName(), getView(), param);
        jobFormInfo.getJobInfo().setAppId("dmw");
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // The new id is cached so that the next dispatch from this page can check whether it has
        // finished.
        getView().getPageCache().put(CHECK_TASKID_CACHE, taskId);
        // The job info is cached as JSON so that toBackground can rebuild it. If serialization
        // fails, the error is logged and an empty string is cached, which getJobFormInfo later
        // treats as no job.
        String jsonString = "";
        try {
            jsonString = JSON.toJSONString(jobFormInfo);
        } catch (Exception e) {
            logger.error(e);
        }
        getView().getPageCache().put("imsc_jobforminfo", jsonString);
        return taskId;
    }

    /**
     * 检查项中存在勾选用户执行检查提示
     *
     * @param checkItemIds 检查项Ids
     */
    public void promptErrorInfo(List<Long> checkItemIds, String name) {
        // Builds one line per check-entry row whose item id is in checkItemIds, numbered from 1 by
        // row position. For example, if rows 0 and 2 match, the message lists numbers 1 and 3,
        // each naming the same user.
        String title = ResManager.loadKDString("很抱歉！当前有检查项在执行操作中，请稍后再试。",
            "MigrateUserGuideCheckHelper_15", "imsc-dmw-platform", new Object[0]);
        StringBuilder builder = new StringBuilder();

        DynamicObjectCollection checkEntry = getModel().getEntryEntity("checktreeentryentity");
        for (int i = 0; i < checkEntry.size(); i++) {
            DynamicObject checkItem = checkEntry.get(i).getDynamicObject("checkitem");
            Object checkItemId = checkItem.getPkValue();
            // The list holds Long values and the key is a plain Object, so a row matches only when
            // its primary key is a Long with the same value.
            if (checkItemIds.contains(checkItemId)) {
                builder.append(String.format(
                        ResManager.loadKDString("序号%1$s检查项员工信息检查用户%2$s正在执行检查。",
                                "MigrateUserGuideCheckHelper_16", "imsc-dmw-platform", new Object[0]), i + 1, name));
                builder.append('\n');
            }
        }

        // A single OK button is shown, relabelled through the button-name map under key 2, and the
        // callback id is empty.
        MessageBoxOptions options = MessageBoxOptions.OK;
        Map<Integer, String> btnNameMaps = new HashMap<>(8);
        btnNameMaps
            .put(2, ResManager
                .loadKDString("我知道了", "MigrateUserGuideCheckHelper_17", "imsc-dmw-platform", new Object[0]));
        getView().showConfirm(title,builder.toString(), options, null,
                new ConfirmCallBackListener("", getView().getRootControl()), btnNameMaps);
    }

    /**
     * 单项检查
     */
    public void singleCheck() {
        // 判断当前用户是否有【检查项检查】的权限
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject", "4LZ15+4444IQ");
        // The item comes from the current row of the check entry, and its primary key is turned
        // into a Long through its string form before dispatch.
        int selectRow = getModel().getEntryCurrentRowIndex("checktreeentryentity");
        DynamicObject checkItemObj = (DynamicObject)model.getValue("checkitem", selectRow);
        Long checkItemId = Long.parseLong(checkItemObj.getPkValue().toString());
        List<Object> checkItemIds = Collections.singletonList(checkItemId);
        String taskId = dispatchCheckTask(checkItemIds);
        afterStartCheck(getProjectId(), taskId, checkItemIds);
    }

    /**
     * 忽略检查
     */
    public void ignoreCheck() {
        // 判断当前用户是否有【检查项检查】的权限
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject", "4LZ15+4444IQ");
        // Ignoring is refused while the project is in B, so that the SQL below cannot race the
        // running check task.
        if ("B".equals(getProjectStatus())) {
            getView().showTipNotification(ResManager.loadKDString("正在检查中，请在检查执行完成后忽略。",
                "MigrateUserGuideCheckHelper_18", "imsc-dmw-platform", new Object[0]));
            return;
        }
        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return;
        }
        // The ring bar is started so that setCheckProgressPercent runs again and recomputes the
        // pass ratio after the ignore.
        ProgressBar checkProgressShow = getView().getControl("check_progressbar_show");
        checkProgressShow.start();
        int selectRow = getModel().getEntryCurrentRowIndex("checktreeentryentity");
        DynamicObject checkItem = (DynamicObject)getModel().getValue("checkitem", selectRow);
        // Marks the selected item E directly with SQL on the project's check table, keyed by
        // project id and item id. The table name is resolved from the guide form.
        String tableName = MigrateUserGuideProjectHelper.getMigCheckTableNameByUserGuide(view);
        String sql = "update " + tableName + " set fcheckstatus = ? where fid = ? and fcheckitem = ?";
        DB.execute(DBRoute.of("imsc"), sql,
                new Object[] {new SqlParameter(":fcheckstatus", Types.VARCHAR, "E"),
                        new SqlParameter(":fid", Types.BIGINT, getProjectId()),
                        new SqlParameter(":fcheckitem", Types.BIGINT, checkItem.getPkValue())});
        // 检查项配置更改，需要变更配置上的状态
        // 获取迁移项目的表单页面id
        String migProject = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
        // The same E mark is written to the matching check-parameter table, resolved from the
        // project form id, so that parameter rows stay in step with the item.
        String paramTableName = MigrateUserGuideProjectHelper.getMigCheckParamTableNameByProjectFormId(migProject);
        String paramSql = "update " + paramTableName + " set fcheckstatusvar = ? where fid = ? and fcheckitemvar = ?";
        DB.execute(DBRoute.of("imsc"), paramSql,
                new Object[] {new SqlParameter(":fcheckstatusvar", Types.VARCHAR, "E"),
                        new SqlParameter(":fid", Types.BIGINT, getProjectId()),
                        new SqlParameter(":fcheckitemvar", Types.BIGINT, checkItem.getPkValue())});
        // 是否已检查通过的标识
        DynamicObject project = BusinessDataServiceHelper.loadSingle(getProjectId(), projectFormId);
        DynamicObjectCollection checkEntry = project.getDynamicObjectCollection("checktreeentryentity");
        // The reload after the SQL sees the E mark. When every entry is D or E the project becomes
        // D. allMatch is true for an empty entry list, so a project with no entries is also set to
        // D.
        boolean needUpdateProjectStatus = checkEntry.stream()
            .allMatch(entry ->
                    "D".equals(entry.getString("checkstatus")) || "E".equals(entry.getString("checkstatus")));
        if (needUpdateProjectStatus) {
            project.set("projectstatus", "D");
            SaveServiceHelper.save(new DynamicObject[] {project});
            MigrateUserGuideProjectHelper.setProjectStatus(getView(), "D");
        }
        // The ignore log is written after the refresh, so it reads the row's details from the
        // reloaded entry at the same row index.
        checkRefresh();
        // 保存忽略日志
        saveIgnoreLog(selectRow);
    }

    /**
     * 保存忽略日志
     *
     * @param row 行索引
     */
    private void saveIgnoreLog(int row) {
        // Creates one ignore-log record for the row. Nothing is written when the project is
        // missing or no ignore-log form id can be resolved.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(getProjectId(),
                MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
        if (CommonUtils.isNull(project)) {
            return;
        }
        String ignoreFormId = MigrateUserGuideProjectHelper.getIgnoreLogFormIdByUserGuide(view);
        if (StringUtil.isEmpty(ignoreFormId)) {
            return;
        }
        DynamicObject checkItem = (DynamicObject)getModel().getValue("checkitem", row);
        DynamicObject ignoreLog = new DynamicObject(EntityMetadataCache.getDataEntityType(ignoreFormId));
        DynamicObjectCollection checkEntry = view.getModel().getEntryEntity("checktreeentryentity");
        // 设置值
        long id = DB.genLongId("dmw_ignorelog_eas");
        ignoreLog.set("id", id);
        ignoreLog.set("number",  CodeRuleServiceHelper.getNumber(ignoreFormId, project, null));
        ignoreLog.set("checkitemnumber", checkItem.get("number"));
        ignoreLog.set("checkitemname", checkItem.get("name"));
        ignoreLog.set("projectnumber", project.get("number"));
        ignoreLog.set("projectname", project.get("name"));
        ignoreLog.set("checkdetail", (checkEntry.get(row)).get("checkdetail"));
        ignoreLog.set("checkdetail_tag", (checkEntry.get(row)).get("checkdetail_tag"));
        // 检查参数
        DynamicObjectCollection checkParams = project.getDynamicObjectCollection("checkparamentry");
        // Takes the first parameter entry for this item. The full autoparam_tag goes into
        // checkparam_tag, and checkparam keeps at most 50 characters plus "..." (a 120-character
        // tag gives 53 characters). When no entry matches, both fields stay unset.
        String checkItemId = checkItem.getString("id");
        for (DynamicObject checkParam : checkParams) {
            DynamicObject checkItemVar = checkParam.getDynamicObject("checkitemvar");
            if (!checkItemId.equals(checkItemVar.getString("id"))) {
                continue;
            }
            String checkParamTag = checkParam.getString("autoparam_tag");
            // 超过50个字符时截断显示
            String checkParamSub = checkParamTag;
            if (checkParamTag.length() > 50) {
                checkParamSub = checkParamTag.substring(0, 50) + "...";
            }
            ignoreLog.set("checkparam", checkParamSub);
            ignoreLog.set("checkparam_tag", checkParamTag);
            break;
        }

        ignoreLog.set("creator", UserServiceHelper.getCurrentUserId());
        ignoreLog.set("modifytime", new Date());

        // Save failures and exceptions only raise error notifications and are not rethrown, so the
        // E status already written by ignoreCheck remains.
        try {
            // 保存
            OperationResult result = SaveServiceHelper.saveOperate(ignoreFormId, new DynamicObject[] {ignoreLog}, OperateOption.create());
            if (!result.isSuccess()) {
                String errMsg = CommonUtils.getErrDetail(result);
                getView().showErrorNotification(errMsg);
            }
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * 关闭进度条，并且提示任务转后台执行
     *
     * @param messageBoxClosedEvent 信息消息框关闭事件
     */
    public void toBackground(MessageBoxClosedEvent messageBoxClosedEvent, String taskId) {
        // Acts only on Yes with a non-blank task id.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if (StringUtils.isBlank(taskId)) {
                return;
            }
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // When the client has no record of the task, the cached job info is used to register
            // it and to start a single background monitor thread. Without cached job info, nothing
            // is registered but the page still closes.
            if (!TaskClientProxy.isExistTask(taskId)) {
                JobFormInfo jobFormInfo = getJobFormInfo();
                if (jobFormInfo != null) {
                    TaskClientProxy.addTask(getView(), Objects.requireNonNull(jobFormInfo), taskInfo);
                    BackgroundTaskSubscriber subscriber =
                            new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
                    ThreadPools.executeOnce(getClass().getSimpleName() + "-background-monitor", subscriber);
                }
            }
            // 关闭进度条
            TaskClientProxy.setProgressPageId(taskId, "");
            getView().close();
        }
    }

    /**
     * 检查项检查进度刷新
     *
     * @param progressEvent 进度球事件
     */
    public void checkOnProgress(ProgressEvent progressEvent, List<Long> checkItemIds) {
        // A failed task is handled first and returns early, without refreshing the tab or changing
        // the project status.
        String checkTaskId = (String) getModel().getValue("checktaskid");
        TaskInfo checkTask = ScheduleServiceHelper.queryTask(checkTaskId);
        // 检查前的参数检查（前置参数检查异常，返回提醒弹框，并报结果）
        if (checkTask.isFailure()) {
            Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(checkTask);
            String errorInfo = (String) taskCustomData.get("errorMessage");
            if (StringUtil.isNotEmpty(errorInfo)) {
                // The user name is cut from the error text, from the first occurrence of this
                // start character up to the localized "being edited" ending.
                char startMarker = 0x3A;
                String endMarker = ResManager.loadKDString("正在PC端编辑该记录，请稍后再试或联系管理员。",
                    "MigrateUserGuideCheckHelper_19", "imsc-dmw-platform", new Object[0]);

                int startIndex = errorInfo.indexOf(startMarker);
                int endIndex = errorInfo.indexOf(endMarker);

                // For an editing conflict with more than one item, a dialog lists each affected
                // row. For a single item, a notification shows the name with the ending. Any other
                // error text is shown as it is.
                if (checkItemIds != null && errorInfo.contains(endMarker)) {
                    String name = errorInfo.substring(startIndex, endIndex);
                    if (checkItemIds.size() > 1) {
                        promptErrorInfo(checkItemIds, name);
                    } else {
                        getView().showErrorNotification(name + endMarker);
                    }
                } else {
                    getView().showErrorNotification(errorInfo);
                }
            }
            progressEvent.setProgress(100);
            ProgressBar checkProgressBar = getView().getControl("check_progressbarap");
            checkProgressBar.stop();

            return;
        }
        // 页面刷新
        Label checkStatusLabel = getView().getControl("checkstatuslab");
        ProgressBar checkProgressBar = getView().getControl("check_progressbarap");
        // The refresh comes before the switch so that the status read below is the one saved in
        // the database, not a stale cached value.
        checkRefresh();
        switch (getProjectStatus()) {
            case "B":
                if (!StringUtils.isEmpty(checkTaskId)) {
                    // 检查任务执行失败
                    if (checkTask.isFailure()) {
                        progressEvent.setProgress(100);
                        handleErrorTaskStatus(checkTask.getFailureReason(), checkProgressBar);
                        checkStatusLabel.setText(
                            ResManager.loadKDString("检查不通过", "MigrateUserGuideCheckHelper_1", "imsc-dmw-platform",
                                new Object[0]));
                        break;
                    }
                    // 任务长时间处于 [计划状态而未执行]
                    boolean isScheduled = StringUtils.equals(checkTask.getStatus(), "SCHEDULED");
                    boolean isTimeOut = System.currentTimeMillis() - checkTask.getDispachTime() > FIVE_MINUTES;
                    if (isScheduled && isTimeOut) {
                        progressEvent.setProgress(0);
                        handleScheduleSystemError(checkProgressBar);
                        checkStatusLabel.setText(
                            ResManager.loadKDString("检查不通过", "MigrateUserGuideCheckHelper_1", "imsc-dmw-platform",
                                new Object[0]));
                    }
                    int progress = checkTask.getProgress();
                    // While the project is in B, the shown progress is capped at 98. A task
                    // reporting 100 displays 98 until the saved status leaves B.
                    progressEvent.setProgress(progress >= 100 ? 98 : progress);
                    checkStatusLabel.setText(
                        ResManager.loadKDString("检查中", "MigrateUserGuideCheckHelper_0", "imsc-dmw-platform",
                            new Object[0]));
                }
                break;
            // After a pass the start button returns and the bar is driven to 100 and stopped.
            case "D":
                getView().setVisible(true, "startcheck");
                getView().setVisible(false, "retrycheck");
                progressEvent.setProgress(100);
                checkProgressBar.stop();
                break;
            // Any other status, including C, ends polling with the retry button visible and
            // enabled.
            default:
                // 执行【重试检查】按钮显示
                getView().setVisible(true, "retrycheck");
                getView().setEnable(true, "retrycheck");
                progressEvent.setProgress(100);
                checkProgressBar.stop();
                break;
        }
        getView().updateView("check_progressbarap");
    }

    /**
     * 创建检查状态进度条
     *
     * @param progressEvent 进度事件
     * @param projectStatus 项目状态
     */
    public void setCheckProgressPercent(ProgressEvent progressEvent, String projectStatus) {
        // The ring shows the share of entries that are D or E, using integer division: 2 of 3
        // gives 66. An empty entry shows 100.
        DynamicObjectCollection checkItemEntrys = getModel().getEntryEntity("checktreeentryentity");
        // 检查状态为检查通过或已忽略的检查项
        List<String> passList = new ArrayList<>(8);
        // 遍历检查项条目根据checkstatus字段判断得到已检查项目
        for (DynamicObject checkItemEntry : checkItemEntrys) {
            String status = checkItemEntry.getString("checkstatus");
            if (status.equals("D") || status.equals("E")) {
                passList.add(status);
            }
        }
        if (!checkItemEntrys.isEmpty()) {
            int percent = passList.size() * 100 / checkItemEntrys.size();
            progressEvent.setProgress(percent);
        } else {
            progressEvent.setProgress(100);
        }
        // 设置进度条颜色
        Map<String, Object> styleMap = new HashMap<>(2);
        // 检查不通过
        if (projectStatus.equals("C")) {
            styleMap.put("fc", "#FB2323");
        } else if (!projectStatus.equals("D") && !projectStatus.equals("E") && !projectStatus.equals("F")
            && !projectStatus.equals("G") && !projectStatus.equals("H")) {
            styleMap.put("fc", "#276FF5");
        } else {
            styleMap.put("fc", "#1BA854");
        }
        getView().updateControlMetadata("check_progressbar_show", styleMap);
        getView().updateView("check_progressbar_show");
        String checkTaskId = (String) getModel().getValue("checktaskid");
        // The scheduler is queried only when a task id is present.
        TaskInfo checkTask = StringUtils.isEmpty(checkTaskId) ? null : ScheduleServiceHelper.queryTask(checkTaskId);
        checkRefresh();
        // The ring stops polling when there is no task or the task has ended or failed. Otherwise
        // it keeps firing progress events.
        if (StringUtils.isEmpty(checkTaskId) || checkTask.isTaskEnd() || checkTask.isFailure()) {
            ProgressBar checkProgressShow = getView().getControl("check_progressbar_show");
            checkProgressShow.stop();
        }
    }

    /**
     * 处理调度系统错误
     *
     * @param progressBar 进度条
     */
    private void handleScheduleSystemError(ProgressBar progressBar) {
        // Passes a fixed scheduling-timeout message on. checkOnProgress passes the main check bar,
        // so the project ends up in C.
        String error = ResManager.loadKDString("任务长时间等待后仍处于计划状态而未开始执行，请联系管理员检查调度服务是否正常运转。",
            "MigrateUserGuideCheckHelper_20", "imsc-dmw-platform", new Object[0]);
        handleErrorTaskStatus(error, progressBar);
    }

    /**
     * 任务执行异常处理
     *
     * @param error       错误信息
     * @param progressBar 进度条
     */
    private void handleErrorTaskStatus(String error, ProgressBar progressBar) {
        // The bar's key picks the outcome: the check bar sets the project to C with a
        // check-failure message, and any other bar sets F with a migration-failure message. When
        // no form id is resolved, nothing is shown, saved or stopped.
        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return;
        }
        DynamicObject project = BusinessDataServiceHelper.loadSingle(getProjectId(), projectFormId);
        // 检查不通过
        if ("check_progressbarap".equals(progressBar.getKey())) {
            getView().showErrorNotification(String.format(
                ResManager.loadKDString("检查任务执行失败:%s", "MigrateUserGuideCheckHelper_21", "imsc-dmw-platform",
                    new Object[0]), error));
            project.set("projectstatus", "C");
        }
        // 迁移不通过
        else {
            getView().showErrorNotification(String.format(
                ResManager.loadKDString("迁移任务执行失败:%s", "MigrateUserGuideCheckHelper_22", "imsc-dmw-platform",
                    new Object[0]), error));
            project.set("projectstatus", "F");
        }
        SaveServiceHelper.save(new DynamicObject[] {project});
        progressBar.stop();
    }

    /**
     * 获取迁移项目Id
     *
     * @return {@code Long} 项目Id
     */
    private Long getProjectId() {
        // Reads the page-cache key "existProject". Empty gives 0L, which checkInit treats as an
        // unsaved project. Non-numeric text throws NumberFormatException.
        String project = getView().getPageCache().get("existProject");
        if (StringUtils.isEmpty(project)) {
            return 0L;
        }
        return Long.parseLong(project);
    }

    /**
     * 获取项目状态
     *
     * @return {@code String} 项目状态
     */
    private String getProjectStatus() {
        // Returns whatever checkRefresh or other code last cached. It is null when nothing has
        // been cached yet.
        return getView().getPageCache().get("projectstatus");
    }

    /**
     * 当列表条数据为执行完成的。方案类型为中间库、ISC。点击查看日志会把结果记录显示出来
     */
    public void viewlog() {
        // 判断当前用户是否有【日志查看】的权限
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject", "4M/HDY7QQ6KA");
        // Uses the current row of the migration entry. An empty execution id becomes 0, which is
        // still passed as the link-query key.
        int rowIndex = getModel().getEntryCurrentRowIndex("migtreeentryentity");
        Object iscSchemeType = getModel().getValue("schemetype", rowIndex);
        String id = (String)getModel().getValue("iscexcutionid", rowIndex);
        long resultId = StringUtils.isEmpty(id) ? 0L : Long.parseLong(id);
        ListShowParameter parameter = new ListShowParameter();
        LinkQueryPkIdCollection pkIds = new LinkQueryPkIdCollection();
        pkIds.addLinkQueryPkId(resultId);
        parameter.setLinkQueryPkIdCollection(pkIds);

        // The list's bill form depends on the scheme type: data-copy executions or service-flow
        // process instances. Any other type leaves the bill form unset.
        if ("isc_data_copy_trigger".equals(iscSchemeType)) {
            parameter.setBillFormId("isc_data_copy_execution");
        } else if ("isc_service_flow".equals(iscSchemeType)) {
            parameter.setBillFormId("isc_sf_proc_inst");
        }
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPermissionItemId("47150e89000000ac");
        getView().showForm(parameter);
    }

    /**
     * 页面刷新方法
     */
    private void checkRefresh() {
        // Reloads the saved project, pushes its check data and status into the view and page
        // cache, then updates the model cache and redraws the entry. Callers use it after each
        // save so that the form matches the database.
        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return;
        }
        DynamicObject project = BusinessDataServiceHelper.loadSingle(getProjectId(), projectFormId);
        MigrateUserGuideProjectHelper.setMigrateCheckData(getView(), project);

        String status = project.getString("projectstatus");
        MigrateUserGuideProjectHelper.setProjectStatus(getView(), status);

        getModel().updateCache();
        getView().updateView("checktreeentryentity");
    }

    private JobFormInfo getJobFormInfo() {
        // Returns null when nothing was cached or serialization had failed. toBackground then
        // skips registering the task.
        String jobFormInfoJson = getView().getPageCache().get("imsc_jobforminfo");
        if (StringUtils.isBlank(jobFormInfoJson)) {
            return null;
        }
        return JSONObject.parseObject(jobFormInfoJson, JobFormInfo.class);
    }

    private IDataModel getModel() {
        return model;
    }

    private IFormView getView() {
        return view;
    }
}
