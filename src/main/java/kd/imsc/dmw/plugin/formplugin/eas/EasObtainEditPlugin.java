/*
 * Modal form that fetches EAS data by dispatching the scheduled task EasObtainDataTask and then
 * tracking it on a progress bar. The SQL, count SQL, target table name and field lists come from
 * the opener's custom params, and the user picks an EAS database link. A click on "btnok"
 * dispatches the task and stores its id in the page cache; each onProgress poll reads that id back
 * to query the task's state. The "lockmark" field stays true from dispatch until the task finishes
 * or fails, and beforeClosed refuses to close the form while it is set. On success the parent view
 * is refreshed.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.helper.ProgressHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.helper.eas.EasQueryHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.EasObtainDataTask;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

/**
 * 获取任务编辑插件
 */
public class EasObtainEditPlugin extends AbstractImbdBdEditPlugin implements BeforeF7SelectListener, ProgresssListener {

    /**
     * Page-cache key under which click stores the dispatched task id, which onProgress reads on
     * each poll.
     */
    private static final String JOB_ID = "jobId";
    private static final Log logger = LogFactory.getLog(EasObtainEditPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Opening is cancelled when there is no parent form, since the custom params come from the
        // opener and the parent view is refreshed when the task finishes.
        String parentFormId = e.getFormShowParameter().getParentFormId();
        if (StringUtils.isEmpty(parentFormId)) {
            e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "dblinktest"});
        // 绑定监听
        BasedataEdit cashMap = this.getControl("dblink");
        cashMap.addBeforeF7SelectListener(this);
        // 进度条
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The button caption comes from the opener's "name" param and is set as the zh_CN text of
        // "btnok".
        String name = (String) this.getView().getFormShowParameter().getCustomParam("name");
        Map<String, Object> styleMap = new HashMap<>(8);
        Map<String, Object> nameMap = new HashMap<>(8);

        styleMap.put("text", nameMap);
        nameMap.put("zh_CN", name);
        this.getView().updateControlMetadata("btnok", styleMap);
        // The progress bar stays hidden until a task is dispatched.
        this.getView().setVisible(Boolean.FALSE,"progressbarap");
    }
    /**
     * Restricts the "dblink" F7 picker to connections whose "database_type" is "eas".
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 过滤eas类型的数据库连接
        QFilter qFilter = new QFilter("database_type", QCP.equals, "eas");

        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();

        // 校验数据库连接信息是否完整
        DynamicObject dbLink = (DynamicObject) this.getModel().getValue("dblink");
        // Runs before either button is handled; when the helper reports that the link is
        // incomplete, the click stops here.
        if (EasQueryHelper.judgeDbLinkIsNull(dbLink, this.getView())) return;

        // Only "btnok" and "dblinktest" have click listeners, so every other click reaching this
        // point is the connection test.
        if (kd.imsc.dmw.utils.StringUtils.equals("btnok", controlKey)) {
            // 将锁标识设为锁定
            this.getModel().setValue("lockmark", Boolean.valueOf(true));
            // 显示进度条
            this.getView().setVisible(Boolean.TRUE,"progressbarap");
            String tableName = (String) this.getView().getFormShowParameter().getCustomParam("eastablename");
            String sql = (String) this.getView().getFormShowParameter().getCustomParam("sql");
            String countSql = (String) this.getView().getFormShowParameter().getCustomParam("countsql");
            String xhFieldsStr = (String) this.getView().getFormShowParameter().getCustomParam("xhFields");
            String easFieldsStr = (String) this.getView().getFormShowParameter().getCustomParam("easFields");

            // Assumes the database link's primary key is a Long.
            Long dbLinkId = (Long) dbLink.getPkValue();

            Map<String, Object> param = new HashMap<>(8);
            param.put("sql", sql);
            param.put("countsql", countSql);
            param.put("dbLinkId", dbLinkId);
            param.put("eastablename", tableName);
            param.put("xhFields", xhFieldsStr);
            param.put("easFields", easFieldsStr);

            // 派发获取EAS数据的调度任务
            JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(ResManager.loadKDString("获取EAS数据任务", "EasObtainEditPlugin_4", "imsc-dmw-platform", new Object[0]), EasObtainDataTask.class.getName(), "", this.getView(), param);
            jobFormInfo.getJobInfo().setAppId("dmw");
            // Dispatches the job under app "dmw"; the returned task id is the only handle
            // onProgress has on the task.
            String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            // 将任务id放入缓存
            this.getView().getPageCache().put(JOB_ID, taskId);

            // 进度条启动
            ProgressBar progressBar = this.getView().getControl("progressbarap");
            // Clears the finished flag so that the two-poll completion in onProgress starts over
            // for each new run.
            ProgressHelper.setFinished(this.getView(),false);
            updateProgress(0, "underway");
            progressBar.setPercent(0);
            progressBar.start();
        } else {// 数据库连接测试
            EasQueryHelper.dbLinkTestClick(dbLink, this.getView());
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        ProgressBar progressBar = this.getView().getControl("progressbarap");
        String taskId = this.getView().getPageCache().get(JOB_ID);
        // Queries the task by the cached id. A "percent" entry in the task's custom data overrides
        // the task's own progress and must be an Integer for the cast.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        int progress = taskInfo.getProgress();
        Map<String, Object> customData = ScheduleHelper.getTaskCustomData(taskInfo);
        if (!CommonUtils.isNull(customData)) progress = (int) customData.get("percent");

        // Trace: the first poll that sees 100 finds the flag false, so it sets the flag and shows
        // 99. The next poll at 100 finds the flag true, so it shows 100, unlocks the form, stops
        // the bar and refreshes the parent.
        if( progress == 100 ){ // 首次到达100时先停在99，下次轮询再完成
            if(ProgressHelper.isFinished(this.getView())){ // 100成功
                // 已完成
                evt.setProgress(progress);
                updateProgress(progress, "success");
                // 将锁标识设为未锁定
                this.getView().getModel().setValue("lockmark", Boolean.FALSE);
                // Prefers the task's own "errmsg" and falls back to the scheduler's failure
                // reason. Even on success, a non-empty message is shown as an error.
                String errMsg = customData == null || customData.get("errmsg") == null ? taskInfo.getFailureReason() : (String) customData.get("errmsg");
                if (!StringUtils.isEmpty(errMsg)) {
                    this.getView().showErrorNotification(errMsg);
                }
                progressBar.stop();
                IFormView parentView = this.getView().getParentView();
                parentView.invokeOperation("refresh");
                // After the parent is refreshed, sendFormAction pushes that view's pending actions
                // to the client.
                this.getView().sendFormAction(parentView);
            } else {
                ProgressHelper.setFinished(this.getView(),true);
                evt.setProgress(99);
                updateProgress(99, "success");
            }
        }else{ // 0~99
            // Below 100, a task counts as running only while it has neither failed nor ended. A
            // task that ended with a percent under 100 is therefore reported as "fail".
            if (!taskInfo.isFailure() && !taskInfo.isTaskEnd()) { // 执行中
                evt.setProgress(progress);
                updateProgress(progress, "underway");
            } else { // 失败或结束
                evt.setProgress(progress);
                updateProgress(progress, "fail");
                // 将锁标识设为未锁定
                this.getView().getModel().setValue("lockmark", Boolean.FALSE);
                String errMsg = customData == null || customData.get("errmsg") == null ? taskInfo.getFailureReason() : (String) customData.get("errmsg");
                this.getView().showErrorNotification(errMsg);
                logger.error(errMsg);
                progressBar.stop();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing is blocked while "lockmark" is true, which stays so until onProgress reaches
        // completion or failure.
        Boolean lockMark = (Boolean) this.getModel().getValue("lockmark");
        if (Boolean.TRUE.equals(lockMark)) {
            e.setCancel(true);
        }
    }

    /**
     * 更新进度
     *
     * @param rate   进度
     * @param status 进度状态
     */
    public void updateProgress(int rate, String status) {
        // Picks the "progresstitle" text from the status and rate. Any status other than "fail" at
        // rate 100 also shows a success notification; in onProgress that happens only on the
        // second poll at 100.
        String title;
        Map<String, Object> styleMap = new HashMap<>(2);
        if (!"fail".equals(status)) {
            if (rate == 100) {
                title = ResManager.loadKDString("已完成获取", "EasObtainEditPlugin_2", "imsc-dmw-platform", new Object[0]);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EasObtainEditPlugin_0", "imsc-dmw-platform", new Object[0]));
            } else {
                title = ResManager.loadKDString("数据获取中……", "EasObtainEditPlugin_1", "imsc-dmw-platform", new Object[0]);
            }
        } else {
            title = ResManager.loadKDString("获取失败或中断，请检查错误!", "EasObtainEditPlugin_3", "imsc-dmw-platform", new Object[0]);
        }
        this.getModel().setValue("progresstitle", title);
        this.getView().updateControlMetadata("progressbarap", styleMap);
    }
}
