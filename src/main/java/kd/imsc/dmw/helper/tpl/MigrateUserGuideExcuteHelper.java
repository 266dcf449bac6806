/*
 * Runs the migration-execution step of a guided migration form. It opens the manual handling page
 * for an entry row, picks which entry rows to migrate and dispatches a background schedule job for
 * them, marks a single row complete, and follows the job's progress. Each instance wraps one form
 * view and the data model read from it, and shares state through page-cache keys ("existProject",
 * "projectstatus", "param_showmanual", MIGRATE_TASKID_CACHE) and the model field "exectaskid". The
 * start, retry and single-row paths collect entry ids and hand them to excuteMigTask. That method
 * syncs the ignore-existing-data flags to the saved project, dispatches the job, then saves
 * project status E and the new task id. Progress callbacks then query that task id and reload the
 * entry rows from the saved project, so dispatch has to happen before they can report anything.
 */
package kd.imsc.dmw.helper.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.MigrateItemTask;
import kd.imsc.dmw.plugin.formplugin.schedule.taskclick.CheckItemTaskClick;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * Instances exist only through build, so each helper is tied to exactly one view and to the model
 * taken from that view when it was built.
 */
public class MigrateUserGuideExcuteHelper {
    /**
     * Callback id of the confirm shown by migrateToBackgroundConfirm; the form plugin passed in
     * receives the dialog result under this key.
     */
    private static final String MIGRATE_TO_BACKGROUND_CONFIRM = "migrateToBackgroundConfirm";
    /**
     * Callback id of the confirm shown by interruptMigrateConfirm; when the user answers Yes, the
     * plugin is expected to route the result to interruptMigrate.
     */
    private static final String INTERRUPT_MIGRATE_CONFIRM = "interrupt_migrate_confirm";
    /**
     * Page-cache key for the task id from the last dispatch; dispatchMigrateTask refuses a new
     * dispatch while the task stored here has not ended.
     */
    private static final String MIGRATE_TASKID_CACHE = "MIGRATE_TASKID_CACHE";

    /**
     * 5 × 60 × 1000 = 300000 ms; execOnProgress treats a task still in SCHEDULED state for longer
     * than this after dispatch as a scheduling failure.
     */
    private static final int FIVE_MINUTES = 5 * 60 * 1000;
    private IFormView view;
    private IDataModel model;

    private MigrateUserGuideExcuteHelper(IFormView view) {
        this.view = view;
        // Read once here; getModel returns this cached reference for the life of the helper.
        this.model = view.getModel();
    }

    public static MigrateUserGuideExcuteHelper build(IFormView view) {
        return new MigrateUserGuideExcuteHelper(view);
    }

    public void openManualPage(int selectRow) {
        // The manual page form number and its JSON parameter both come from the selected row; if
        // either is empty, the method shows a tip and opens nothing.
        DynamicObject migExcuteEntryDynObj = getModel().getEntryRowEntity("migtreeentryentity", selectRow);
        // 手工执行页面表单标识
        String manaulPageFormId = DynamicObjectUtils.getString(migExcuteEntryDynObj.getDynamicObject("migratemanualpage"), "number");
        if (StringUtil.isEmpty(manaulPageFormId)) {
            getView().showTipNotification(ResManager.loadKDString("手工执行页面为空。", "MigrateUserGuideExcuteHelper_0", "imsc-dmw-platform"));
            return;
        }
        // 手工执行页面参数
        String manaulPageParam = migExcuteEntryDynObj.getString("migratemanualpageparam");
        if (StringUtil.isEmpty(manaulPageParam)) {
            getView().showTipNotification(ResManager.loadKDString("手工执行页面参数为空。", "MigrateUserGuideExcuteHelper_1", "imsc-dmw-platform"));
            return;
        }
        // The JSON's "parametertype" picks the show-parameter class. isEntity marks the kinds
        // whose form is backed by entity rows, so primary keys are queried for them below.
        JSONObject paramJson = JSON.parseObject(manaulPageParam);
        String parameterType = paramJson.getString("parametertype");
        FormShowParameter showParameter = null;
        boolean isEntity = false;
        // "parametertype" must be present, because a switch on a null String throws
        // NullPointerException.
        switch (parameterType) {
            case "ListShowParameter":
                showParameter = new ListShowParameter();
                isEntity = true;
                break;
            case "FormShowParameter":
                showParameter = new FormShowParameter();
                break;
            // Falls through on purpose, so BillShowParameter and BaseShowParameter share one
            // bill-style handling.
            case "BillShowParameter":
                // 继续执行
            case "BaseShowParameter":
                isEntity = true;
                showParameter = new BillShowParameter();
                break;
            case "ReportShowParameter":
                showParameter = new ReportShowParameter();
                break;
            case "ParameterShowParameter":
                showParameter = new ParameterShowParameter();
                break;
            case "MobileFormShowParameter":
                showParameter = new MobileFormShowParameter();
                break;
            // Any unrecognised type opens as a plain form with the manual page number as its form
            // id.
            default:
                showParameter = new FormShowParameter();
                showParameter.setFormId(manaulPageFormId);
        }

        // Starts empty, so the non-entity kinds carry no keys into the decisions and the page id
        // below.
        List<Object> pkIdList = new ArrayList<>(16);
        // 筛选条件
        String filterConditionStr = paramJson.getString("filtercondition");
        QFilter filter = null;
        // "filtercondition" holds a serialized FilterCondition. It is built against the metadata
        // of the manual page form into one QFilter, which is used both to count matching keys and
        // as the list filter.
        if (StringUtil.isNotEmpty(filterConditionStr)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(manaulPageFormId);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
            filterBuilder.buildFilter();
            filter = filterBuilder.getQFilter();
        }

        // At most two keys are fetched, which is enough to tell "none", "exactly one" and
        // "several" apart.
        if (isEntity) {
            // 最多取两条主键，用于判断是否多条
            pkIdList = QueryServiceHelper.queryPrimaryKeys(manaulPageFormId, filter == null ? null : filter.toArray(),
                    null, 2);
        }

        // 当条件查询id个数为多时，强制使用列表页打开
        if (pkIdList.size() > 1) {
            // For example, if the filter matches two records, even a bill-type parameter is
            // replaced by a list so that every match is visible.
            showParameter= new ListShowParameter();
        }
        // A bill with no matching key also falls back to a list; with exactly one key, that record
        // is opened directly.
        if (showParameter instanceof BillShowParameter) {
            if (CommonUtils.isNull(pkIdList)) {
                showParameter = new ListShowParameter();
            }  else {
                ((BillShowParameter)showParameter).setPkId(pkIdList.get(0));
                showParameter.setFormId(manaulPageFormId);
            }
        }
        // List pages get the optional filter and the manual form as their bill form, and their
        // form id is switched to the list form configured for it.
        if (showParameter instanceof ListShowParameter) {
            if (filter != null) {
                List<QFilter> qFilterList = new ArrayList<>();
                qFilterList.add(filter);
                ((ListShowParameter)showParameter).getListFilterParameter().setQFilters(qFilterList);
            }
            ((ListShowParameter)showParameter).setBillFormId(manaulPageFormId);
            FormConfig formConfig = FormMetadataCache.getListFormConfig(manaulPageFormId);
            showParameter.setFormId(formConfig.getListFormId());
        } else {
            showParameter.setFormId(manaulPageFormId);
            // Every non-list page opens read-only.
            showParameter.setStatus(OperationStatus.VIEW);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Built from the form, the root page and the keys, so the same form with the same keys
        // always yields the same page id.
        showParameter.setPageId(buildNewPageId(manaulPageFormId, pkIdList));
        // Fixed permission item id applied to the opened page.
        showParameter.setPermissionItemId("47150e89000000ac");
        // 打开页面
        getView().showForm(showParameter);
    }

    /**
     * Example: formId "f", root page "r" and keys [10, 11] give "f_r_10_11_"; with no keys the
     * result is "f_r_". The loop appends at most five keys, because it breaks right after
     * appending the key at index 4.
     */
    private String buildNewPageId(String formId, List<Object> pkIdList) {
        String rootPageId = getView().getFormShowParameter().getRootPageId();
        StringBuilder newPageId = new StringBuilder();
        newPageId.append(formId).append("_");
        newPageId.append(rootPageId).append("_");
        if (!CommonUtils.isNull(pkIdList)) {
            int index = 0;
            for (Object pkId : pkIdList) {
                newPageId.append(pkId).append("_");
                if (index > 3) {
                    break;
                }
                index++;
            }
        }
        return newPageId.toString();
    }

    /**
     * Collects eligible rows in entry order and dispatches them, unless the first row collected is
     * a manual row waiting for human handling.
     */
    public void startMigrateClick(IFormPlugin formPlugin) {
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject",
                "4M/H7HJLM6=V");

        // Cleared first, so the flag reads "1" only when this call ends at the manual-handling
        // prompt.
        getView().getPageCache().put("param_showmanual", "");
        // Only project statuses D, F and H, taken from the page cache, may start a migration; any
        // other status stops here with a tip.
        if (!"D".equals(getProjectStatus()) && !"F".equals(getProjectStatus()) && !"H".equals(getProjectStatus())) {
            getView().showTipNotification(ResManager.loadKDString("项目状态为检查通过、迁移失败、迁移部分完成才可以开始迁移。", "MigrateUserGuideExcuteHelper_2", "imsc-dmw-platform"));
            return;
        }

        // 判断所有迁移对象方案不能为空
        DynamicObjectCollection migrateItemEntrys = getModel().getEntryEntity("migtreeentryentity");
        List<Long> migEntryIds = new ArrayList<>(migrateItemEntrys.size());
        // Example: rows [auto A with scheme, auto E with scheme, manual A without scheme, auto A
        // with scheme] collect the first three ids, then the scan breaks, so the fourth row waits
        // for a later run.
        for (DynamicObject migrateItemEntry : migrateItemEntrys) {
            // 判断是否手工迁移对象
            boolean isManual = "2".equals(migrateItemEntry.getString("migrateexecutetype"));
            // 迁移状态为 无需迁移，迁移失败，未进行 可以重新迁移
            if (!"D".equals(migrateItemEntry.getString("migratestatus")) && !"A".equals(migrateItemEntry.getString("migratestatus")) && !"E".equals(migrateItemEntry.getString("migratestatus"))
                    && !(isManual && "B".equals(migrateItemEntry.getString("migratestatus")))) {
                continue;
            }
            // 自动迁移必须填启动方案
            Object scheme = migrateItemEntry.get("startscheme");
            // An eligible row with a start scheme is always collected, whether it is manual or
            // automatic.
            if (scheme != null) {
                migEntryIds.add(migrateItemEntry.getLong("id"));
                continue;
            }

            // An automatic row without a scheme cannot run, so it is left out of the batch.
            if (!isManual) {
                continue;
            }

            // A manual row without a scheme is collected and ends the scan. Only when it is the
            // first id collected and its status is B does the method prompt instead of
            // dispatching.
            migEntryIds.add(migrateItemEntry.getLong("id"));
            // 首个待迁移对象为手工迁移时提示人工处理
            if (migEntryIds.size() == 1 && "B".equals(migrateItemEntry.getString("migratestatus"))) {
                String msg = String.format(ResManager.loadKDString("很抱歉，请人工处理迁移对象：%s。",
                        "MigrateUserGuideExcuteHelper_3", "imsc-dmw-platform"), migrateItemEntry.getString("migrateobjname"));
                // The row's seq is passed as the confirm's custom value, so the "manualpage"
                // callback in the plugin can tell which row to open.
                getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("manualpage", formPlugin), null, migrateItemEntry.getString("seq"));
                getView().getPageCache().put("param_showmanual", "1");
                return;
            } else {
                break;
            }
        }

        // If no row was collected, excuteMigTask shows the empty-scheme tip rather than
        // dispatching anything.
        excuteMigTask(migEntryIds);
    }

    /**
     * Runs only the selected row, and checks no project status. The scan below only decides
     * whether a manual row needs the prompt first; the ids it collects are thrown away.
     */
    public void singleMigrate(IFormPlugin formPlugin) {
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject",
                "4M/H7HJLM6=V");
        getView().getPageCache().put("param_showmanual", "");
        int selectRow = getModel().getEntryCurrentRowIndex("migtreeentryentity");
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("migtreeentryentity", selectRow);
        DynamicObject scheme = (DynamicObject) entryRowEntity.get("startscheme");
        // Without a start scheme the selected row cannot be dispatched at all.
        if (scheme == null) {
            getView().showTipNotification(ResManager.loadKDString("启动方案/服务流程为空，可能已被删除。", "MigrateUserGuideExcuteHelper_4", "imsc-dmw-platform"));
            return;
        }

        // 判断所有迁移对象方案不能为空
        DynamicObjectCollection migrateItemEntrys = getModel().getEntryEntity("migtreeentryentity");
        List<Long> migEntryIds = new ArrayList<>(migrateItemEntrys.size());
        // Uses the same eligibility and break rules as startMigrateClick, so a pending manual
        // first row blocks even a single-row run.
        for (DynamicObject migrateItemEntry : migrateItemEntrys) {
            // 判断是否手工迁移对象
            boolean isManual = "2".equals(migrateItemEntry.getString("migrateexecutetype"));
            // 迁移状态为 无需迁移，迁移失败，未进行 可以重新迁移
            if (!"D".equals(migrateItemEntry.getString("migratestatus")) && !"A".equals(migrateItemEntry.getString("migratestatus")) && !"E".equals(migrateItemEntry.getString("migratestatus"))
                    && !(isManual && "B".equals(migrateItemEntry.getString("migratestatus")))) {
                continue;
            }

            // 自动迁移必须填启动方案
            Object schemeObj = migrateItemEntry.get("startscheme");
            if (schemeObj != null) {
                migEntryIds.add(migrateItemEntry.getLong("id"));
                continue;
            }

            if (!isManual) {
                continue;
            }

            migEntryIds.add(migrateItemEntry.getLong("id"));
            // 首个待迁移对象为手工迁移时提示人工处理
            if (migEntryIds.size() == 1 && "B".equals(migrateItemEntry.getString("migratestatus"))) {
                String msg = String.format(ResManager.loadKDString("很抱歉，请人工处理迁移对象：%s。",
                        "MigrateUserGuideExcuteHelper_3", "imsc-dmw-platform"), migrateItemEntry.getString("migrateobjname"));
                getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("manualpage", formPlugin), null, migrateItemEntry.getString("seq"));
                getView().getPageCache().put("param_showmanual", "1");
                return;
            } else {
                break;
            }
        }

        // The row's primary key is cast to Long, so the entry pk must be a Long.
        List<Long> migEntry = Collections.singletonList((Long) entryRowEntity.getPkValue());
        excuteMigTask(migEntry);
    }

    /**
     * Returns false without changing anything when the row has no migration object, or when the
     * user guide maps to no intermediate table.
     */
    public boolean markComplete() {
        int selectRow = getModel().getEntryCurrentRowIndex("migtreeentryentity");
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("migtreeentryentity", selectRow);
        DynamicObject migExec = entryRowEntity.getDynamicObject("migrateobjectexec");
        if (migExec == null) {
            return false;
        }
        // 获取中间表表名
        String tableName = MigrateUserGuideProjectHelper.getMigObjectTableNameByUserGuide(view);
        if (StringUtil.isEmpty(tableName)) {
            return false;
        }

        // 开始迁移进度条
        ProgressBar execProgressShow = getView().getControl("exec_progressbar_show");
        // The show bar is started before the update, so progress callbacks keep the display live
        // while refreshExecData runs.
        execProgressShow.start();

        // The table name is concatenated into the SQL, while the status, project id and object id
        // are bound as parameters. The row for this project and object is set to item status G.
        String sql = "update " + tableName + " set fmigratestatus = ? " + "where fid = ? and fmigrateobject = ?";
        boolean isSucess = DB.execute(DBRoute.of("imsc"), sql, new Object[] {new SqlParameter(":fmigratestatus", java.sql.Types.VARCHAR, "G"),
            new SqlParameter(":fid", java.sql.Types.BIGINT, getProjectId()), new SqlParameter(":fmigrateobject", java.sql.Types.BIGINT, migExec.getPkValue())});
        // 更新项目迁移状态
        if (isSucess) {
            DynamicObject project = updateProjectStatus(getProjectId(), MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
            MigrateUserGuideProjectHelper.setProjectStatus(getView(), project.getString("projectstatus"));
        }

        // The refresh rebuilds the entry grid, so the selected row is restored afterwards to keep
        // the user's place.
        refreshExecData();
        getView().getModel().setEntryCurrentRowIndex("migtreeentryentity", selectRow);
        return isSucess;
    }

    /**
     * Restores the execution tab's look from the cached project status after load. Statuses other
     * than E, F, G and H leave the page untouched.
     */
    public void migrateInit() {
        String execTaskId = (String) getModel().getValue("exectaskid");

        ProgressBar execProgressBar = getView().getControl("exec_progressbarap");
        Label execStatusLabel = getView().getControl("execstatuslab");

        Tab tab = getView().getControl("guidecontent");
        String status = getProjectStatus();
        switch (status) {
            case "E":
                // 迁移中
                tab.activeTab("tabpageap4");
                getView().setEnable(Boolean.FALSE, "retrymigrate", "tabpageap1", "tabpageap3");
                setScopeEnable();

                // While migrating, the live task progress is shown only when
                // verifyManualEntryMigrateStatus is false; otherwise the bar stays unstarted.
                if (!MigrateUserGuideProjectHelper.verifyManualEntryMigrateStatus(getView())) {
                    execProgressBar.start();
                    setProgress(execProgressBar, execTaskId);
                }
                execStatusLabel.setText(ResManager.loadKDString("迁移中", "MigrateUserGuideExcuteHelper_5", "imsc-dmw-platform"));
                break;
            case "G":
                // 迁移完成
                tab.activeTab("tabpageap4");
                getView().setEnable(Boolean.FALSE, "tabpageap1", "tabpageap3", "migrateinfoflex");
                setScopeEnable();
                // A completed project always shows 100 without querying the task.
                execProgressBar.setPercent(100);
                execStatusLabel.setText(ResManager.loadKDString("迁移完成", "MigrateUserGuideExcuteHelper_6", "imsc-dmw-platform"));
                break;
            case "F":
                // 迁移失败
                tab.activeTab("tabpageap4");
                getView().setEnable(Boolean.FALSE, "tabpageap1", "tabpageap3", "migrateinfoflex");
                setScopeEnable();
                // Failed and partly completed projects show whatever percent the task last
                // reported.
                setProgress(execProgressBar, execTaskId);
                execStatusLabel.setText(ResManager.loadKDString("迁移失败", "MigrateUserGuideExcuteHelper_7", "imsc-dmw-platform"));
                break;
            case "H":
                // 迁移部分完成
                tab.activeTab("tabpageap4");
                getView().setEnable(Boolean.FALSE, "tabpageap1", "tabpageap3", "migrateinfoflex");
                setScopeEnable();
                setProgress(execProgressBar, execTaskId);
                // The partly completed state reuses the completed label, so only the project
                // status tells the two apart.
                execStatusLabel.setText(ResManager.loadKDString("迁移完成", "MigrateUserGuideExcuteHelper_6", "imsc-dmw-platform"));
                break;
            default:
                break;
        }
    }

    /**
     * Locks scope, split and sequence panels during and after migration, leaving only advanced
     * settings editable.
     */
    private void setScopeEnable() {
        getView().setEnable(Boolean.FALSE, "scopeflex", "splitcontainer", "migsequenceflex");
        getView().setEnable(Boolean.TRUE, "advancedset");
    }

    /**
     * 按任务进度设置进度条
     */
    private void setProgress(ProgressBar checkProgressBar, String checkTaskId) {
        // The percent comes straight from the schedule service's record of the task, so the task
        // id must refer to a dispatched task.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(checkTaskId);
        int progress = taskInfo.getProgress();
        checkProgressBar.setPercent(progress);
    }

    /**
     * 重新迁移
     */
    public void retryMigrateClick(IFormPlugin formPlugin) {
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject", "4M/H7HJLM6=V");
        getView().getPageCache().put("param_showmanual", "");
        boolean isExist = MigrateUserGuideProjectHelper.verifyManualEntryMigrateStatus(view);
        if (!"F".equals(getProjectStatus()) && !"H".equals(getProjectStatus()) && !isExist) {
            getView().showTipNotification(ResManager.loadKDString("状态为检查通过、迁移失败、迁移部分完成才可以重新迁移。", "MigrateUserGuideExcuteHelper_8", "imsc-dmw-platform"));
            return;
        }

        // 判断所有迁移对象方案不能为空
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("migtreeentryentity");
        List<Long> migrateEntryIds = new ArrayList<>(entryEntity.size());

        // Uses the same collection rules as startMigrateClick, except that rows in status F are
        // also eligible here, so failed items rerun.
        for (DynamicObject migrateItemEntry : entryEntity) {
            // 判断是否手工迁移对象
            boolean isManual = "2".equals(migrateItemEntry.getString("migrateexecutetype"));
            // 迁移状态为 无需迁移，迁移失败，未进行 可以重新迁移
            if (!"D".equals(migrateItemEntry.getString("migratestatus")) && !"F".equals(migrateItemEntry.getString("migratestatus")) && !"A".equals(migrateItemEntry.getString("migratestatus"))
                    && !"E".equals(migrateItemEntry.getString("migratestatus"))
                    && !((isManual) && "B".equals(migrateItemEntry.getString("migratestatus")))) {
                continue;
            }
            // 自动迁移必须填启动方案
            Object scheme = migrateItemEntry.get("startscheme");
            if (scheme != null) {
                migrateEntryIds.add(migrateItemEntry.getLong("id"));
                continue;
            }

            if (!isManual) {
                continue;
            }

            migrateEntryIds.add(migrateItemEntry.getLong("id"));
            if (migrateEntryIds.size() == 1 && "B".equals(migrateItemEntry.getString("migratestatus"))) {

                // seq is 1-based and row indexes are 0-based, so seq 3 selects row 2; the prompted
                // row becomes current before the confirm opens.
                getView().getModel().setEntryCurrentRowIndex("migtreeentryentity", migrateItemEntry.getInt("seq") - 1);
                String msg = String.format(ResManager.loadKDString("很抱歉，请人工处理迁移对象：%s。",
                        "MigrateUserGuideExcuteHelper_3", "imsc-dmw-platform"), migrateItemEntry.getString("migrateobjname"));
                getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("manualpage", formPlugin), null, migrateItemEntry.getString("seq"));
                getView().getPageCache().put("param_showmanual", "1");
                return;
            } else {
                break;
            }
        }

        excuteMigTask(migrateEntryIds);
    }

    /**
     * 开始迁移
     */
    private void excuteMigTask(List<Long> migrateEntryIds) {
        if (migrateEntryIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("启动方案/服务流程为空，可能已被删除。", "MigrateUserGuideExcuteHelper_4", "imsc-dmw-platform"));
            return;
        }
        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
        if (StringUtil.isNotEmpty(projectFormId)) {
            // 将执行分录的是否忽略已有数据标记同步到迁移项目
            DynamicObjectCollection execItemEntryColl = getModel().getEntryEntity("migtreeentryentity");
            // Copies "isignoreexistdata" from each view row to the project entry with the same
            // primary key. The project is saved only if at least one pk matched, so the running
            // job sees the user's flags.
            if (!CommonUtils.isNull(execItemEntryColl)) {
                DynamicObject project = BusinessDataServiceHelper.loadSingle(getProjectId(), projectFormId);
                DynamicObjectCollection projectExcuteEntrys = project.getDynamicObjectCollection("treeentryentity");
                boolean isSave = false;
                for (DynamicObject excuteEntry : execItemEntryColl) {
                    for (DynamicObject projectExcuteEntry : projectExcuteEntrys) {
                        if (projectExcuteEntry.getPkValue().equals(excuteEntry.getPkValue())) {
                            projectExcuteEntry.set("isignoreexistdata",
                                excuteEntry.getBoolean("isignoreexistdata"));
                            isSave = true;
                        }
                    }
                }

                if (isSave) {
                    SaveServiceHelper.save(new DynamicObject[] {project});
                }
            }

        }

        // Dispatch comes before the status update: if dispatch throws, the saved project and the
        // item statuses stay unchanged.
        String taskId = dispatchMigrateTask(migrateEntryIds);
        afterStartExecTask(getProjectId(), taskId, migrateEntryIds);
    }

    /**
     * Only a Yes result sends the stop request; the success note confirms the request was sent,
     * not that the task has stopped.
     */
    public void interruptMigrate(MessageBoxClosedEvent event) {
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            String execTaskId = (String)getModel().getValue("exectaskid");
            ScheduleServiceHelper.stopTask(execTaskId);
            getView().showSuccessNotification(ResManager.loadKDString("已发送中止请求。", "MigrateUserGuideExcuteHelper_9", "imsc-dmw-platform"));
        }
    }

    /**
     * Offers to move the running job to the background only when its task has not ended and the
     * project status is E.
     */
    public void migrateToBackgroundConfirm(IFormPlugin formPlugin) {
        // 获取检查任务任务id
        String checkTaskId = (String)getModel().getValue("exectaskid");
        TaskInfo checkTask = ScheduleServiceHelper.queryTask(checkTaskId);
        if (checkTask.isTaskEnd()) {
            getView().showTipNotification(ResManager.loadKDString("任务已结束，无需转后台。", "MigrateUserGuideExcuteHelper_10", "imsc-dmw-platform"));
            return;
        }
        // 状态不为E 不允许
        if (!"E".equals(getProjectStatus())) {
            getView().showTipNotification(ResManager.loadKDString("项目状态为迁移中才可以后台运行。", "MigrateUserGuideExcuteHelper_11", "imsc-dmw-platform"));
            return;
        }

        getView().showConfirm(
            ResManager.loadKDString("确认要把当前任务转为后台执行？转为后台执行后，可以再次通过右下角的后台运行进度球再次打开。", "MigrateUserGuideExcuteHelper_12",
                "imsc-dmw-platform"),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(MIGRATE_TO_BACKGROUND_CONFIRM, formPlugin));
    }

    /**
     * Needs a task id in the model. A task that has already ended triggers a repair of stuck
     * automatic rows instead of asking to interrupt.
     */
    public void interruptMigrateConfirm(IFormPlugin formPlugin) {
        PermissionHelper.checkPermission(getView(), "dmw_migrateproject", "4M/H7HJLM6=V");
        String execTaskId = (String)getModel().getValue("exectaskid");
        if (StringUtil.isEmpty(execTaskId)) {
            getView().showTipNotification(ResManager.loadKDString("任务耒开始，无需中止。", "MigrateUserGuideExcuteHelper_13", "imsc-dmw-platform"));
            return;
        }

        TaskInfo execTask = ScheduleServiceHelper.queryTask(execTaskId);
        if (execTask.isTaskEnd()) {
            updateMigrateStatusIfSystemError();
            getView().showTipNotification(ResManager.loadKDString("任务已结束，无需中止。", "MigrateUserGuideExcuteHelper_14", "imsc-dmw-platform"));
            return;
        }
        if (!"E".equals(getProjectStatus())) {
            getView().showTipNotification(ResManager.loadKDString("项目状态为迁移中才可以中止迁移。", "MigrateUserGuideExcuteHelper_15", "imsc-dmw-platform"));
            return;
        }
        String msg = ResManager.loadKDString("确认要中止迁移执行？", "MigrateUserGuideExcuteHelper_16", "imsc-dmw-platform");

        getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(INTERRUPT_MIGRATE_CONFIRM, formPlugin));

    }

    // 任务已结束时重置异常的自动迁移对象状态
    private void updateMigrateStatusIfSystemError() {
        boolean hasServerError = false;
        DynamicObject project =
            BusinessDataServiceHelper.loadSingle(getProjectId(), MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
        DynamicObjectCollection migrateExecEntrys = project.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject migrateExecEntry : migrateExecEntrys) {
            String executeType = migrateExecEntry.getString("executetype");
            if ("2".equals(executeType)) {
                continue;
            }
            String migrateStatus = migrateExecEntry.getString("migratestatus");
            if ("F".equals(migrateStatus) || "B".equals(migrateStatus)) {
                migrateExecEntry.set("migratestatus", "D");
                migrateExecEntry.set("migratelog", ResManager.loadKDString("服务异常，请重试。", "MigrateUserGuideExcuteHelper_17", "imsc-dmw-platform"));
                hasServerError = true;
            }
        }
        // 更新迁移项目状态并刷新迁移执行数据
        if (hasServerError) {
            project.set("projectstatus", "F");
            SaveServiceHelper.save(new DynamicObject[] {project});
            refreshExecData();
        }
    }

    // 开始执行成功后更新项目&执行状态
    private void afterStartExecTask(Long pk, String taskId, List<Long> migrateEntryIds) {
        DynamicObject project =
            BusinessDataServiceHelper.loadSingle(pk, MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
        DynamicObjectCollection migrateExecEntrys = project.getDynamicObjectCollection("treeentryentity");
        // 设置迁移状态
        int i = 0;
        // Entries that have a scheme and were dispatched become F in the project and in the view.
        // Index i mirrors the value into view row i, so this relies on the project entries and the
        // view rows sharing one order.
        for (DynamicObject migrateExecEntry : migrateExecEntrys) {
            Object scheme = migrateExecEntry.get("startscheme");
            if (scheme != null && migrateEntryIds.contains((Long) migrateExecEntry.getPkValue())) {
                migrateExecEntry.set("migratestatus", "F");
                getView().getModel().setValue("migratestatus", "F", i);
            }
            i++;
        }
        // 更新迁移项目状态为迁移中并记录任务id
        project.set("projectstatus", "E");
        project.set("exectaskid", taskId);
        SaveServiceHelper.save(new DynamicObject[] {project});

        // 禁用页签及迁移信息面板
        getView().setEnable(Boolean.FALSE,
                "tabpageap1",
                "tabpageap2",
                "tabpageap3",
                "migrateinfoflex");

        // 开始迁移执行进度条
        ProgressBar execProgressShow = getView().getControl("exec_progressbar_show");
        execProgressShow.start();

        // 开始迁移任务进度条
        ProgressBar execProgressBar = getView().getControl("exec_progressbarap");
        execProgressBar.start();
        execProgressBar.setPercent(0, ResManager.loadKDString("开始执行...", "MigrateUserGuideExcuteHelper_18", "imsc-dmw-platform"));

        // Progress callbacks and interruption read the task through this model field.
        getModel().setValue("exectaskid", taskId);
        MigrateUserGuideProjectHelper.setProjectStatus(getView(), "E");
    }

    // 获取迁移对象状态快照
    private Map<Long, Object> getMigOldStatus(Long pk, List<Long> migrateEntryIds) {
        Map<Long, Object> map = new HashMap<>(16);
        DynamicObject project =
            BusinessDataServiceHelper.loadSingle(pk, MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
        DynamicObjectCollection migrateExecEntrys = project.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject migrateExecEntry : migrateExecEntrys) {
            Object scheme = migrateExecEntry.get("startscheme");
            // A dispatched row counts if it has a scheme or is manual (executetype "2"), which
            // matches the rows that the collection loops can include.
            if ((scheme == null && !("2".equals(migrateExecEntry.getString("executetype"))))
                || !migrateEntryIds.contains((Long) migrateExecEntry.getPkValue())) {
                continue;
            }
            map.put(migrateExecEntry.getLong("id"), migrateExecEntry.getString("migratestatus"));
        }
        return map;
    }

    /**
     * Throws DmwBizException instead of dispatching while the task id cached by an earlier
     * dispatch on this page is still running.
     */
    private String dispatchMigrateTask(List<Long> migrateEntryIds) {
        String taskIdOld = getView().getPageCache().get(MIGRATE_TASKID_CACHE);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskIdOld);
        // 当重试时旧任务没有结束时不处理
        if (StringUtils.isNotEmpty(taskIdOld) && !taskInfo.isTaskEnd()) {
            throw new DmwBizException(ResManager.loadKDString("正在迁移中，请先等待执行完成。", "MigrateUserGuideExcuteHelper_19", "imsc-dmw-platform"));
        }

        // 迁移对象快照
        Map<Long, Object> migOldStatus = getMigOldStatus(getProjectId(), migrateEntryIds);
        Map<String, Object> param = new HashMap<>(8);
        param.put("migrateEntryIds", migrateEntryIds);
        param.put("migOldStatus", migOldStatus);
        // The "dblink" field must be filled, because its value is cast and dereferenced for its
        // primary key.
        Object dbLinkId = ((DynamicObject)getModel().getValue("dblink")).getPkValue();
        param.put("dblinkid", dbLinkId);
        param.put("projectid", getProjectId());
        String migrateModel = (String)getModel().getValue("migrationmodel");
        param.put("migratemodel", migrateModel);
        param.put("projectFormId", MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
        param.put("guideFormId", getView().getModel().getDataEntity().getDataEntityType().getName());
        // Organisation numbers, start period and start date are read from the guide view and
        // passed to the job with the ids, the snapshot and the migration model.
        String orgNumber = MigrateUserGuideProjectHelper.getOrgNumber(getView());
        String orgNumberArray = MigrateUserGuideProjectHelper.getOrgNumberArray(getView());
        String startPeriod = MigrateUserGuideProjectHelper.getStartPeriod(getView());
        String startDate = MigrateUserGuideProjectHelper.getStartDate(getView());
        param.put("companyNumber", orgNumber);
        param.put("companyNumberArray", orgNumberArray);
        param.put("fromPeriodNumber", startPeriod);
        param.put("fromBillDate", startDate);
        JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(
            ResManager.loadKDString("迁移执行任务", "MigrateUserGuideExcuteHelper_20", "imsc-dmw-platform"),
            MigrateItemTask.class.getName(), CheckItemTaskClick.class.getName(), getView(), param);
        jobFormInfo.getJobInfo().setAppId("dmw");
        // The returned id is cached both for the next duplicate check and, through the caller, in
        // the project and the model.
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        getView().getPageCache().put(MIGRATE_TASKID_CACHE, taskId);
        // The job form info is kept as JSON in the page cache under "imsc_jobforminfo" for later
        // use on this page.
        getView().getPageCache().put("imsc_jobforminfo", JSON.toJSONString(jobFormInfo));
        return taskId;
    }

    /**
     * Called on each progress tick. It reports a percent according to the cached project status,
     * then always reloads the entry rows from the saved project.
     */
    public void execOnProgress(ProgressEvent progressEvent) {
        String execTaskId = (String)getModel().getValue("exectaskid");
        TaskInfo execTask = ScheduleServiceHelper.queryTask(execTaskId);
        Label execStatusLabel = getView().getControl("execstatuslab");
        ProgressBar execProgressBar = getView().getControl("exec_progressbarap");
        switch (getProjectStatus()) {
            case "E":
                if (!StringUtils.isEmpty(execTaskId)) {
                    // A failed task saves project status F through handleErrorTaskStatus and stops
                    // the bar.
                    if (execTask.isFailure()) {
                        handleErrorTaskStatus(execTask.getFailureReason(), execProgressBar);
                        execStatusLabel.setText(ResManager.loadKDString("迁移失败", "MigrateUserGuideExcuteHelper_7", "imsc-dmw-platform"));
                    } else {
                        // 超过5分钟还在调度中判定为系统异常
                        boolean isScheduled = StringUtils.equals(execTask.getStatus(), "SCHEDULED");
                        // Example: a task dispatched 6 minutes ago and still SCHEDULED gives
                        // 360000 > 300000, so it is reported as a scheduling error.
                        boolean isTimeOut = System.currentTimeMillis() - execTask.getDispachTime() > FIVE_MINUTES;
                        if (isScheduled && isTimeOut) {
                            progressEvent.setProgress(100);
                            handleScheduleSystemError(execProgressBar);
                        }
                        int progress = execTask.getProgress();
                        // Reported progress is capped at 98, so the bar never reads complete until
                        // the project status itself leaves E; a task reporting 100 shows 98.
                        progressEvent.setProgress(progress >= 100 ? 98 : progress);

                        execStatusLabel.setText(ResManager.loadKDString("迁移执行中", "MigrateUserGuideExcuteHelper_21", "imsc-dmw-platform"));
                    }
                    // When verifyManualEntryMigrateStatus is true, the bar is forced to 100 and
                    // stopped even though the project is still E.
                    if (MigrateUserGuideProjectHelper.verifyManualEntryMigrateStatus(getView())) {
                        progressEvent.setProgress(100);
                        execProgressBar.stop();
                    }
                }
                break;
            case "F":
                getView().setEnable(Boolean.TRUE, "retrymigrate");
                progressEvent.setProgress(100);
                execProgressBar.stop();
                break;
            case "G":
            case "H":
                progressEvent.setProgress(100);
                execProgressBar.stop();
                break;
            default:
                // Any status other than E, F, G or H re-enables retry and stops the bar without
                // setting a percent.
                getView().setEnable(Boolean.TRUE, "retrymigrate");
                execProgressBar.stop();
                break;
        }
        refreshExecData();
    }

    /**
     * 刷新迁移执行页面进度条
     */

    public void setExecProgressPercent(ProgressEvent progressEvent, String projectStatus) {

        DynamicObjectCollection execItemEntry = getModel().getEntryEntity("migtreeentryentity");
        List<String> passList = new ArrayList<>(8);
        for (DynamicObject checkItemEntry : execItemEntry) {
            String status = checkItemEntry.getString("migratestatus");
            if (!status.equals("C") && !status.equals("G")) {
                continue;
            }

            passList.add(status);
        }
        int persent = passList.size() * 100 / execItemEntry.size();
        progressEvent.setProgress(persent);

        // Bar colour: red for F, green for G or H, blue for any other status.
        Map<String, Object> styleMap = new HashMap<>(2);
        if (projectStatus.equals("F")) {
            styleMap.put("fc", "#FB2323");
        } else if (projectStatus.equals("G") || projectStatus.equals("H")) {
            styleMap.put("fc", "#1BA854");
        } else {
            styleMap.put("fc", "#276FF5");
        }
        getView().updateControlMetadata("exec_progressbar_show", styleMap);
        view.updateView("exec_progressbar_show");

        String execTaskId = (String)getModel().getValue("exectaskid");
        TaskInfo execTask = StringUtils.isEmpty(execTaskId) ? null : ScheduleServiceHelper.queryTask(execTaskId);
        // The empty-id check comes first, so execTask is never dereferenced when it is null; the
        // show bar stops once there is no task, or the task has ended or failed.
        if (StringUtils.isEmpty(execTaskId) || execTask.isTaskEnd() || execTask.isFailure()) {
            ProgressBar checkProgressShow =
                (ProgressBar)view.getControl("exec_progressbar_show");
            checkProgressShow.stop();
        }
    }

    // 处理任务执行出错的情况，更新项目执行状态&输出错误提示
    private void handleErrorTaskStatus(String error, ProgressBar progressBar) {
        DynamicObject project =
            BusinessDataServiceHelper.loadSingle(getProjectId(), MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
        if ("check_progressbarap".equals(progressBar.getKey())) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("检查任务执行失败:%s",
                "MigrateUserGuideExcuteHelper_22", "imsc-dmw-platform"), error));
            project.set("projectstatus", "C");
        } else {
            getView().showErrorNotification(String.format(ResManager.loadKDString("迁移任务执行失败:%s",
                "MigrateUserGuideExcuteHelper_23", "imsc-dmw-platform"), error));
            project.set("projectstatus", "F");
        }
        SaveServiceHelper.save(new DynamicObject[] {project});
        progressBar.stop();
    }

    // 查询状态为：scheduled且调度时间大于5分钟则认为是系统错误
    private void handleScheduleSystemError(ProgressBar progressBar) {
        String error =
            ResManager.loadKDString("任务长时间等待后仍处于计划状态而未开始执行，请联系管理员检查调度服务是否正常运转。", "MigrateUserGuideExcuteHelper_24", "imsc-dmw-platform");
        handleErrorTaskStatus(error, progressBar);
    }

    // 刷新迁移执行数据
    private void refreshExecData() {
        DynamicObject project =
            BusinessDataServiceHelper.loadSingle(getProjectId(), MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view));
        String status = project.getString("projectstatus");
        MigrateUserGuideProjectHelper.updateMigrateExecData(getView(), project);
        MigrateUserGuideProjectHelper.setProjectStatus(getView(), status);
        getModel().updateCache();
        getView().updateView("migtreeentryentity");
    }

    /**
     * Returns 0 when "existProject" is missing from the page cache; a value that is not numeric
     * throws NumberFormatException.
     */
    private Long getProjectId() {
        String project = getView().getPageCache().get("existProject");
        if (StringUtils.isEmpty(project)) {
            return 0L;
        }
        return Long.parseLong(project);
    }

    /**
     * migrateInit and execOnProgress switch on this value, so it must be in the page cache before
     * they run.
     */
    private String getProjectStatus() {
        return getView().getPageCache().get("projectstatus");
    }

    private IDataModel getModel() {
        return model;
    }

    private IFormView getView() {
        return view;
    }

    /**
     * 根据迁移对象状态更新迁移项目状态
     */
    public static DynamicObject updateProjectStatus(long projectId, String projectFormId) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, projectFormId);
        DynamicObjectCollection execObjects = project.getDynamicObjectCollection("treeentryentity");
        boolean matchResult = execObjects.stream().anyMatch(n -> !"C".equals(n.getString("migratestatus"))
            && !"G".equals(n.getString("migratestatus")));
        if (matchResult) {
            project.set("projectstatus", "G");
        }

        List<String> successList = new ArrayList<>(16);
        List<String> noStartList = new ArrayList<>(16);
        List<String> migrateInList = new ArrayList<>(16);
        // Counts items in C or G as successes, items in A as not started, and items in B as in
        // progress; every other status falls into none of these groups.
        for (DynamicObject dyna : execObjects) {
            String migStatus = dyna.getString("migratestatus");
            if ("C".equals(migStatus) || "G".equals(migStatus)) {
                successList.add(migStatus);
            } else if ("A".equals(migStatus)) {
                noStartList.add(migStatus);
            } else if ("B".equals(migStatus)) {
                migrateInList.add(migStatus);
            }
        }

        // Examples: [C, B] gives E; [C, G] gives G; [C, A] gives H; [C, D] gives F; [A, A] gives F
        // because H needs at least one success. An empty collection gives G, since 0 == 0.
        if (!migrateInList.isEmpty()) {
            project.set("projectstatus", "E");
        } else if (successList.size() == execObjects.size()) {
            project.set("projectstatus", "G");
        } else if (!successList.isEmpty() && successList.size() + noStartList.size() == execObjects.size()) {
            project.set("projectstatus", "H");
        } else {
            project.set("projectstatus", "F");
        }
        SaveServiceHelper.save(new DynamicObject[] {project});
        return project;
    }

}
