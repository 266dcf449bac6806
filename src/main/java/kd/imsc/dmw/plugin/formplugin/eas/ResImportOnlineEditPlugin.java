/*
 * Runs a dialog that lists migration-object rows passed in by a parent form and deploys them
 * through a background schedule job. On creation, the rows are read from a JSON custom parameter
 * into the "migobjentryentity" grid, and their scheme ids are written to the parent's page cache.
 * The online button checks the app key status and a permission, splits the rows into package ids
 * and scheme ids to deploy, dispatches an IscDataDeployTask job and starts the progress bar.
 * onProgress then polls that job and updates the text, colour and icons through setDeployStatus,
 * building row-numbered messages on failure. The page-cache key "isStart" moves from "notstart" to
 * "start" to "end" and controls both re-deploying and closing.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.dmw.helper.ProgressHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideSourceVerifyHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.IscDataDeployTask;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

public class ResImportOnlineEditPlugin extends ImbdDymicTplEditPlugin implements ProgresssListener {
    private final static Log logger = LogFactory.getLog(ResImportOnlineEditPlugin.class);


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String parentFormId = e.getFormShowParameter().getParentFormId();
        // Cancels opening when there is no parent form id, because afterCreateNewData writes into
        // the parent view's page cache.
        if (StringUtils.isEmpty(parentFormId)) {
            e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of these keys goes through beforeClick and then click, which picks the action from
        // the control key.
        this.addClickListeners("btnok", "btncancel", "btnonline", "operateinstruction", "secretkeyaffect", "secretkeyaffectcmp");
        ProgressBar progressBar = (ProgressBar) this.getControl("progressbar");
        // Makes onProgress run on each tick of the bar while it is started, from onlineDeployment
        // until a final state calls stop.
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //赋值详情信息
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String json = (String) formShowParameter.getCustomParam("migobjentryentity");
        // The custom parameter is a JSON object whose values are per-row maps; parsing it as a
        // LinkedHashMap keeps the rows in JSON order, so grid order, and with it the row numbers
        // in failure messages, follows the input.
        Map<Object, Map<String, Object>> migObjEntryEntityMap = (Map<Object, Map<String, Object>>) JSONObject.parseObject(json, LinkedHashMap.class);
        DynamicObjectCollection migObjEntryEntity = this.getModel().getEntryEntity("migobjentryentity");

        List<Long> schemeIdList = new ArrayList<>(8);
        // Sets the state that beforeClick and beforeClosed compare against; only "notstart" and
        // "end" allow a new deployment or closing.
        this.getView().getPageCache().put("isStart", "notstart");

        for (Map.Entry<Object, Map<String, Object>> entry : migObjEntryEntityMap.entrySet()) {
            DynamicObject migObjEntry = migObjEntryEntity.addNew();
            Map<String, Object> map = entry.getValue();
            migObjEntry.set("migobjtype", map.get("migobjtype"));
            migObjEntry.set("migrateobject_id", map.get("migrateobject"));
            migObjEntry.set("integrattype", map.get("integrattype"));
            migObjEntry.set("schemename", map.get("schemename"));
            migObjEntry.set("schemeid", map.get("schemeid"));
            migObjEntry.set("solutionpackageid", map.get("solutionpackageid"));
            migObjEntry.set("solutionpackage", map.get("solutionpackage"));
            // schemeid must be numeric text or a number; a missing value becomes "null" and
            // Long.parseLong throws NumberFormatException.
            schemeIdList.add(Long.parseLong(String.valueOf(map.get("schemeid"))));
        }
        //写入父页面为下个页面作准备
        this.getView().getParentView().getPageCache().put("schemeIdList", JSON.toJSONString(schemeIdList));
        DynamicObject[] migObjEntryArray = migObjEntryEntity.toArray();
        //设置对象类型加载
        DynamicObjectType dynamicObjectType = migObjEntryEntity.getDynamicObjectType();
        // Resolves the reference fields of all new rows in one batch, using the entry type, so the
        // grid can show the referenced data.
        BusinessDataServiceHelper.loadRefence(migObjEntryArray, dynamicObjectType);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // keystatus must be passed as a Boolean; a missing value fails on unboxing. True shows the
        // "flexsteponecmp" panel and false shows "flexstepone".
        boolean keyStatus = (Boolean) formShowParameter.getCustomParam("keystatus");
        this.getView().setVisible(keyStatus, "flexsteponecmp");
        this.getView().setVisible(!keyStatus, "flexstepone");
        // Icons and the percent text stay hidden until setDeployStatus first shows them.
        this.getView().setVisible(Boolean.FALSE, "imgerror", "imgright", "txtpercent");

        Map<String, Object> styleMap = new HashMap<>(2);
        styleMap.put("fc", "#999999");
        this.getView().updateControlMetadata("txtdetails", styleMap);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnonline".equals(key)) {
            String isStart = this.getView().getPageCache().get("isStart");
            // Vetoes a second click only while the state is "start"; after "end" the button
            // dispatches a fresh job.
            if (!isStart.equals("notstart") && !isStart.equals("end")) {
                this.getView().showTipNotification(ResManager.loadKDString("正在在线部署，请稍后再试", "ResImportOnlineEditPlugin_10",
                        "imsc-dmw-platform"));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
            case "btncancel":
                // Both buttons only close the view; beforeClosed can still cancel that while a
                // deployment runs.
                exit();
                break;
            case "btnonline":
                onlineDeployment();
                break;
            case "operateinstruction":
                openCommunityUrl();
                break;
            case "secretkeyaffect":
            case "secretkeyaffectcmp":
                openKeyApplyPage();
                break;
            default:
                break;
        }
    }


    public void onProgress(ProgressEvent evt) {
        ProgressBar progressBar = (ProgressBar) evt.getSource();
        String progressBarKey = progressBar.getKey();
        if (progressBarKey.equals("progressbar")) {
            // jobId was stored by onlineDeployment before the bar was started, so it is set
            // whenever this listener fires.
            String taskId = this.getView().getPageCache().get("jobId");
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);

            int progress = taskInfo.getProgress();
            Map<String, Object> customData = ScheduleHelper.getTaskCustomData(taskInfo);
            // A "percent" value in the task's custom data replaces the scheduler's own progress;
            // it must be an Integer.
            if (!CommonUtils.isNull(customData)) {
                Integer realProgress = (Integer) customData.get("percent");
                progress = realProgress;
            }

            // 100% is shown only on the second poll that reports it. onlineDeployment resets the
            // finished flag to false, so the first such poll shows 99% and sets the flag, and the
            // next one shows green success, stops the bar and sets "end".
            if (progress == 100) {
                //确保自定义代码（定时任务线程）执行完成
                if (ProgressHelper.isFinished(this.getView())) {
                    evt.setProgress(progress);
                    setDeployStatus(100, ResManager.loadKDString("部署成功", "ResImportOnlineEditPlugin_2",
                            "imsc-dmw-platform"), "#1BA854");
                    progressBar.stop();
                    this.getView().getPageCache().put("isStart", "end");
                }
                //等待界面更新标志
                else {
                    ProgressHelper.setFinished(this.getView(), true);
                    evt.setProgress(99);
                    setDeployStatus(99, ResManager.loadKDString("正在部署...", "ResImportOnlineEditPlugin_3",
                            "imsc-dmw-platform"), "#276FF5");
                }
            } else if (taskInfo.isTaskEnd() || taskInfo.isFailure()) {
                evt.setProgress(progress);

                // Missing custom data becomes an empty map, so the message is empty rather than
                // failing on a null lookup.
                String errMsg = buildDeployFailMsg(customData == null ? new HashMap<>(0) : customData);
                setDeployStatus(progress, errMsg, "#FB2323");
                progressBar.stop();
                this.getView().getPageCache().put("isStart", "end");
            } else {
                evt.setProgress(progress);
                setDeployStatus(progress, ResManager.loadKDString("正在部署...", "ResImportOnlineEditPlugin_3",
                        "imsc-dmw-platform"), "#276FF5");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String isStart = this.getView().getPageCache().get("isStart");
        Map<String, Object> map = new HashMap<>(2);
        // While the state is "start" the close is cancelled with a tip.
        if (!(isStart.equals("notstart")) && !(isStart.equals("end"))) {
            this.getView().showTipNotification(ResManager.loadKDString("正在在线部署，不允许关闭", "ResImportOnlineEditPlugin_0",
                    "imsc-dmw-platform"));
            e.setCancel(true);
        }
        // Returns an empty map to the parent on every close attempt, including one cancelled
        // above.
        this.getView().returnDataToParent(map);
    }


    /**
     * Shows the details and percent text and colours the progress bar with the given colour. Red
     * "#FB2323" shows the error icon and green "#1BA854" the tick; any other colour, such as the
     * blue in-progress one, leaves the icons as they were. Example: (42, text, "#276FF5") sets
     * "42%".
     */
    public void setDeployStatus(int percent, String details, String color) {
        this.getView().setVisible(Boolean.TRUE, "txtdetails", "txtpercent");
        Map<String, Object> styleMap = new HashMap<>(2);

        String percentStr = String.valueOf(percent) + '%';
        this.getModel().setValue("txtdetails", details);
        this.getModel().setValue("txtpercent", percentStr);
        styleMap.put("fc", color);
        if ("#FB2323".equals(color)) {
            this.getView().setVisible(Boolean.TRUE, "imgerror");
            this.getView().setVisible(Boolean.FALSE, "imgright");
        } else if ("#1BA854".equals(color)) {
            this.getView().setVisible(Boolean.TRUE, "imgright");
            this.getView().setVisible(Boolean.FALSE, "imgerror");
        }
        this.getView().updateControlMetadata("progressbar", styleMap);
    }

    /**
     * 退出事件
     */
    private void exit() {
        this.getView().close();
    }

    private void onlineDeployment() {
        DynamicObject cloudApp = MigrateUserGuideSourceVerifyHelper.getCloudApp(false);
        //应用秘钥申请状态
        boolean keyStatus = cloudApp != null && "S".equals(cloudApp.get("billstatus"));
        if (!keyStatus) {
            this.getView().showTipNotification(ResManager.loadKDString("请先完成应用秘钥申请，再进行部署", "ResImportOnlineEditPlugin_1",
                    "imsc-dmw-platform"));
            return;
        }

        //部署方案包和资源，需要具有方案包迁入权限
        PermissionHelper.checkPermission(null, "isc_solution_center", "2F0/XKR9O2+F","1O5+X0V9AM=+");
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("migobjentryentity");
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbar");

        Map<String, List<Long>> idListFilterMap = this.filterId(entryEntities);
        List<Long> schemeFilteredIdList = idListFilterMap.get("scheme");
        List<Long> packageFilteredIdList = idListFilterMap.get("package");
        // Only scheme ids kept by filterId are grouped under their package id for the job.
        Map<String, List<String>> packSourceMap = getPackSourceMap(entryEntities, schemeFilteredIdList);

        Map<String, Object> param = new HashMap<>(8);
        param.put("packageIdList", packageFilteredIdList);
        param.put("schemeIdMap", packSourceMap);
        // sum_cache is the number of scheme ids to deploy, not the number of grid rows.
        param.put("sum_cache", schemeFilteredIdList.size());

        JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(ResManager.loadKDString("在线部署任务",
                        "ResImportOnlineEditPlugin_8", "imsc-dmw-platform"),
                IscDataDeployTask.class.getName(), "", this.getView(), param);
        jobFormInfo.getJobInfo().setAppId("dmw");
        // The returned task id is what onProgress queries on each tick.
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        this.getView().getPageCache().put("jobId", taskId);
        // Resets the flag so the two-step 100% handling in onProgress starts fresh for this job.
        ProgressHelper.setFinished(this.getView(), false);
        progressBar.start();
        this.getView().getPageCache().put("isStart", "start");
        // Starts at 0% in blue; onProgress takes over from the next tick.
        setDeployStatus(0, ResManager.loadKDString("正在订阅...", "ResImportOnlineEditPlugin_9",
                "imsc-dmw-platform"), "#276FF5");
    }

    /**
     * Turns the failed ids in the task's custom data into one line per id, using the first grid
     * row that holds that id. Example: packageIdList [7] with package 7 first on row 3 gives a
     * row-3 subscribe-failure line. An id on no row formats as null. Any errMsg is appended after
     * a heading line.
     */
    public String buildDeployFailMsg(Map<String, Object> customData) {
        StringBuilder msg = new StringBuilder();
        List<Object> packageIdList = (List<Object>) customData.get("packageIdList");
        List<Object> schemeIdList = (List<Object>) customData.get("schemeIdList");
        String errMsg = (String) customData.get("errMsg");
        Map<String, Map<Long, Integer>> map = getPackEntryMap();
        Map<Long, Integer> schemeEntryMap = map.get("scheme");//每个schemeId选中行集合
        Map<Long, Integer> packEntryMap = map.get("package");//每个packageId选中行集合

        if (!CommonUtils.isNull(packageIdList)) {
            for (Object packageId : packageIdList) {
                msg.append(ResManager.loadKDString("第%s行方案包订阅失败",
                        "ResImportOnlineEditPlugin_5", "imsc-dmw-platform", packEntryMap.get(Long.valueOf(packageId.toString())))).append('\n');
            }
        }

        if (!CommonUtils.isNull(schemeIdList)) {
            for (Object schemeId : schemeIdList) {
                msg.append(ResManager.loadKDString("第%s行资源部署失败，该资源可能不在当前方案包",
                        "ResImportOnlineEditPlugin_6", "imsc-dmw-platform", schemeEntryMap.get(Long.valueOf(schemeId.toString())))).append('\n');
            }
        }

        if (!CommonUtils.isNull(errMsg)) {
            msg.append(ResManager.loadKDString("异常详情:", "ResImportOnlineEditPlugin_7",
                    "imsc-dmw-platform")).append('\n');
            msg.append(errMsg);
        }
        return msg.toString();
    }


    /**
     * Groups scheme ids by package id, keeping only schemes in the filter list and keeping
     * insertion order. Example: rows (P1,S1), (P2,S2), (P1,S3) with all schemes kept give
     * {P1:[S1,S3], P2:[S2]}. The same scheme twice in one package is listed twice.
     */
    private Map<String, List<String>> getPackSourceMap(DynamicObjectCollection entryEntities, List<Long> schemeIdListFilter) {
        Map<String, List<String>> packSourceMap = new LinkedHashMap<>(8);
        for (DynamicObject entry : entryEntities) {
            String packageId = entry.getString("solutionpackageid");
            String sourceId = entry.getString("schemeid");
            if (schemeIdListFilter.contains(Long.parseLong(sourceId))) {
                // A new list is made for each row but replaced by the stored one when the package
                // already has a list, so later rows append to it.
                List<String> sourceIdList = new ArrayList<>(8);
                if (packSourceMap.get(packageId) != null) {
                    sourceIdList = packSourceMap.get(packageId);
                }
                sourceIdList.add(sourceId);
                packSourceMap.put(packageId, sourceIdList);
            }
        }
        return packSourceMap;
    }

    /**
     * Maps each package id and each scheme id to the 1-based number of the first grid row that
     * holds it; putIfAbsent keeps that first row. Example: packages 5, 5, 6 give {5:1, 6:2}.
     */
    private Map<String, Map<Long, Integer>> getPackEntryMap() {
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("migobjentryentity");
        Map<String, Map<Long, Integer>> map = new HashMap<>(2);
        Map<Long, Integer> schemeEntryMap = new HashMap<>(8);//每个schemeId选中行集合
        Map<Long, Integer> packEntryMap = new HashMap<>(8);//每个packageId选中行集合
        for (int i = 0; i < entryEntities.size(); i++) {
            DynamicObject entry = entryEntities.get(i);
            Long packageId = entry.getLong("solutionpackageid");
            Long schemeId = entry.getLong("schemeid");
            packEntryMap.putIfAbsent(packageId, i + 1);
            schemeEntryMap.putIfAbsent(schemeId, i + 1);
        }
        map.put("scheme", schemeEntryMap);
        map.put("package", packEntryMap);
        return map;
    }

    /**
     * Splits the rows by integrattype: "isc_data_copy_trigger" rows are looked up in that entity
     * and all others in isc_service_flow. Scheme ids found there drop out of the scheme list, and
     * the rest are kept for deployment. The package list takes every row's package id, so
     * duplicates remain.
     */
    private Map<String, List<Long>> filterId(DynamicObjectCollection entryEntities) {
        //分别将老事务化id放入集合
        List<Long> planIdListOld = new ArrayList<>(8);
        List<Long> flowIdListOld = new ArrayList<>(8);
        for (DynamicObject entry : entryEntities) {
            String initType = entry.getString("integrattype");
            if ("isc_data_copy_trigger".equals(initType)) {
                planIdListOld.add(entry.getLong("schemeid"));
            } else {
                flowIdListOld.add(entry.getLong("schemeid"));
            }
        }

        //查询新事务化id
        QFilter planFilter = new QFilter("id", "in", planIdListOld);
        QFilter flowFilter = new QFilter("id", "in", flowIdListOld);
        // Returns the ids of each group that exist in its entity, which the second loop compares
        // against.
        List<Object> planIdListNew = QueryServiceHelper.queryPrimaryKeys("isc_data_copy_trigger", new QFilter[]{planFilter}, null, -1);
        List<Object> flowIdListNew = QueryServiceHelper.queryPrimaryKeys("isc_service_flow", new QFilter[]{flowFilter}, null, -1);

        List<Long> schemeFilterIdList = new ArrayList<>(8);
        List<Long> packageFilterIdList = new ArrayList<>(8);
        //筛选不在同步方案中的资源id
        for (DynamicObject entry : entryEntities) {
            Long packageId = entry.getLong("solutionpackageid");
            Long sourceId = entry.getLong("schemeid");
            //所有方案包id不需要过滤，取全
            packageFilterIdList.add(packageId);
            // A row is skipped when its id is found in either result, whatever its integrattype.
            if (planIdListNew.contains(sourceId) || flowIdListNew.contains(sourceId)) {
                continue;
            }
            //该id可能是事务化的老id（待更新的id），也可能是当前版本就有的id（无需更新的id）
            schemeFilterIdList.add(sourceId);
        }

        Map<String, List<Long>> idListFilterMap = new HashMap<>(2);
        idListFilterMap.put("scheme", schemeFilterIdList);
        idListFilterMap.put("package", packageFilterIdList);
        return idListFilterMap;

    }

    /**
     * 点击操作指引超链接，跳转到社区手册界面。
     */
    private void openCommunityUrl() {
        // The "opwebsite" field holds the address that is opened.
        String url = (String) this.getModel().getValue("opwebsite");
        this.getView().openUrl(url);
    }

    /**
     * 点击应用秘钥申请有影响超链接，弹出应用秘钥申请页面。
     */
    private void openKeyApplyPage() {
        BillShowParameter parameter = new BillShowParameter();
        // Opens the key application form as a modal; its result is not read here, so the key
        // status shown on this page is not refreshed.
        parameter.setFormId("res_pub_thirdapp_apply");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);

    }


}
