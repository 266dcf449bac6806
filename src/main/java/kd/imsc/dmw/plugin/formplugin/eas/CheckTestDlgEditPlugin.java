/*
 * Runs the dialog in which a user checks one migration check item against a chosen data source
 * and, if the check fails, repairs it or opens a manual-fix or community page. The Check button
 * and the confirmed Repair button each dispatch a scheduled task and store its id in the model
 * field taskid. onProgress polls that task and routes its result to checkBarDeal or repairBarDeal,
 * chosen by the taskTypeObj marker in the task custom data. Repair choices come from a JSON list
 * of entries in the custom param checkitem_param, parsed once by getPageParams. The job form info
 * cached at dispatch lets a running task be handed to the background and the dialog closed.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.helper.tpl.MigrateCheckItemHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.CheckItemRepairTask;
import kd.imsc.dmw.plugin.formplugin.schedule.task.CheckItemValidateTask;
import kd.imsc.dmw.plugin.formplugin.schedule.taskclick.CheckItemValidateTaskClick;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.FormUtil;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

/***
 *  描述： 检查项处理弹窗
 */
public class CheckTestDlgEditPlugin extends AbstractImbdDymicPlugin implements ProgresssListener, ItemClickListener, BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(CheckTestDlgEditPlugin.class);
    /**
     * Callback id that confirmCallBack matches to send the answer of the repair confirmation to
     * doRepairService.
     */
    private static final String DO_REPAIR_CALLBACK = "dorepaircallback";
    /**
     * Callback id that confirmCallBack matches to send the answer of the background confirmation
     * to tobackGroundService.
     */
    private static final String TO_BACKGROUND_CONFIRM = "tobackgroundconfirm";
    /**
     * Repair entries for this check item, filled lazily by getPageParams and never null after that
     * first call. Each map is read by the keys entryid, checkrepairtype, repairillust, repairpage,
     * community, issupportrepair, isdefaultrepair and checkEntryMark.
     */
    private List<Map<String,Object>> pageParams;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Opening is cancelled when no parent form id is set, so the dialog only opens from
        // another form.
        super.preOpenForm(e);
        String parentFormId = e.getFormShowParameter().getParentFormId();
        if (StringUtils.isEmpty(parentFormId)) {
            e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok is registered both as an item and as a click control; click handles it by key.
        this.addItemClickListeners("btnok");
        this.addClickListeners("btnok", "dorepair", "tobackground","handfix","community");
        // Registering this plugin as progress listener is what makes the bar call onProgress while
        // it is started.
        ProgressBar progressbar = this.getControl("progressbarap");
        progressbar.addProgressListener(this);
        // Sends F7 selection on the datasource field to beforeF7Select, which narrows the list.
        FormUtil.addF7Listener(this, "datasource");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Progress bar, repair result, repair button and repair panel start hidden and are shown
        // only once a task reports or a repair logic is picked.
        this.getView().setVisible(Boolean.FALSE,"progressbarap", "fixresult", "dorepair", "checkrepair");
        List<Map<String,Object>> maps = this.getPageParams();
        Map<String,Object> defaultRepair = new HashMap<>(8);
        if (!CommonUtils.isNull(maps)) {
            // Picks the first entry flagged isdefaultrepair, else the first entry; an empty list
            // keeps the empty map, so both buttons end up hidden. Example: entries
            // [{isdefaultrepair:false, repairpage:"p"}, {isdefaultrepair:true,
            // checkrepairtype:"B"}] pick the second, and handfix shows because its type is B.
            defaultRepair = maps.stream().filter(n -> (Boolean) n.get("isdefaultrepair")).findFirst().orElseGet(() -> maps.get(0));
        }
        String url = (String) defaultRepair.get("repairpage");
        String community = (String) defaultRepair.get("community");
        String repairType =(String) defaultRepair.get("checkrepairtype");

        // Type B needs no page URL, because handFixClick opens the source-system fix page for B
        // from the check log and database link instead of from repairpage.
        boolean isShow = StringUtils.isNotEmpty(url) || "B".equalsIgnoreCase(repairType);
        this.getView().setVisible(isShow ,"handfix");
        this.getView().setVisible(StringUtils.isNotEmpty(community),"community");
        // The background button stays disabled until a task exists; initProgress or a dispatch
        // enables it.
        this.getView().setEnable(Boolean.FALSE,"tobackground");

        // 同步初始化progress进度条的状态
        this.initProgress();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        List<Map<String,Object>> maps = this.getPageParams();
        // Same default rule as afterBindData; an empty list leaves an empty map, so the setValue
        // calls below write nulls.
        Map<String, Object> map = maps.stream().filter(n -> (Boolean) n.get("isdefaultrepair")).findFirst().orElseGet(HashMap::new);
        if(map.isEmpty() && !maps.isEmpty()){
            map = maps.get(0);
        }
        String repairType =(String)map.get("checkrepairtype");
        // repairtype is set before the combos are built, so setRepairIllustCombo below filters by
        // this type.
        this.getModel().setValue("repairtype",repairType);
        this.getModel().setValue("repairillust",map.get("entryid"));
        this.getModel().setValue("handfixurl",map.get("repairpage"));
        this.getModel().setValue("communityurl",map.get("community"));
        // 修复类型列表获取，按repairType进行分组
        this.setRepairTypeCombo(maps);
        // If the type has only one entry, setRepairIllustCombo selects it and so replaces the
        // repairillust just set.
        this.setRepairIllustCombo(repairType, maps);

        // 任务处理设置相关字段值
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String taskId = (String) customParams.get("taskid");
        // Restores the data source saved into custom params by doCheckService or doRepairService.
        this.getModel().setValue("datasource", customParams.get("datasource"));
        // Runs last, so the repair type and logic cached for a running task override the defaults
        // set above.
        this.taskIdSetValue(maps, customParams, taskId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only repairtype and repairillust changes are handled; other fields are ignored here.
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("repairtype".equals(name)) {
            // 选择不同的修复类型，展示不同的修复逻辑说明内容
            this.repairTypeChanged();
        } else if ("repairillust".equals(name)) {
            // 选择不同的修复逻辑，展示不同的修复方式对应的帮助页面，跳转社区，手工修复
            this.repairLogicChanged();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                // The check starts at once without confirmation; only repair and background need a
                // confirm.
                this.doCheckService();
                break;
            case "dorepair":
                // Both format placeholders receive CRLF, which breaks the warning into three
                // lines.
                String msg = String.format(ResManager.loadKDString("执行操作前建议对数据进行备份,%1$s因执行操作影响系统现有数据，且操作无法回退，%2$s是否继续执行操作？",
                        "CheckTestDlgEditPlugin_0", "imsc-dmw-platform", new Object[0]), "\r\n", "\r\n");
                // The repair is not started here; it runs only after the user answers, via
                // confirmCallBack.
                getView().showConfirm(msg, MessageBoxOptions.OKCancel
                        , new ConfirmCallBackListener(DO_REPAIR_CALLBACK));
                break;
            case "tobackground":
                // 转后台执行需要确认
                checkToBackgroundConfirm(this);
                break;
            case "handfix":
                this.handFixClick();
                break;
            case "community":
                this.communityClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Each handler checks for the Yes result itself, so Cancel does nothing.
        super.confirmCallBack(event);
        // 判断点击确认的是哪个弹窗
        String callBackId = event.getCallBackId();
        if (DO_REPAIR_CALLBACK.equals(callBackId)) {
            // 修复需要确认
            this.doRepairService(event);
        } else if (TO_BACKGROUND_CONFIRM.equals(callBackId)) {
            tobackGroundService(event);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Only the datasource field is narrowed; other F7 fields open unfiltered.
        if ("datasource".equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Call method C limits the list to data sources referenced by the service flow whose
            // id is in the custom param serviceflowid.
            if ("C".equals(CommonUtils.getStringCustomParamValue(this.getView(), "callmethod"))) {
                //调用方式是接口   过滤出服务流程资源中引用的数据源
                DynamicObject[] flows = BusinessDataServiceHelper.load("isc_service_flow", "res_category,res_ref",
                        new QFilter("id", "=", CommonUtils.getLongCustomParamValue(this.getView(), "serviceflowid")).toArray());
                List<Long> dataSourceIdList = new ArrayList<>(2);
                for (DynamicObject flow : flows) {
                    // Walks the resources rows of each loaded flow and keeps only rows whose
                    // category is isc_data_source.
                    DynamicObjectCollection resourceDynObjs = flow.getDynamicObjectCollection("resources");
                    for (DynamicObject resourceDynObj : resourceDynObjs) {
                        if ("isc_data_source".equals(resourceDynObj.getString("res_category"))) {
                            // The referenced data source id is collected, so the F7 filter below
                            // matches the data source list by id.
                            long dataSourceId = DynamicObjectUtils.getPkValue(resourceDynObj, "res_ref");
                            dataSourceIdList.add(dataSourceId);
                        }
                    }
                }
                formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", dataSourceIdList));
            } else {
                //原生调用方式 按检查项表单过滤对应的系统连接
                String checkitemFormId = CommonUtils.getStringCustomParamValue(this.getView(), "checkitemFormId");
                List<String> linkIdList = new ArrayList<>(2);
                // Each known check item form id maps to its own fixed set of link ids.
                if("dmw_migratecheckitem_ecc".equals(checkitemFormId)){
                    linkIdList.add("0Z=EDQWTK34Y");
                    linkIdList.add("381V34W0TMWR");
                } else if("dmw_migratecheckitem_nc".equals(checkitemFormId)){
                    linkIdList.add("0COI9MP6A9=I");
                    linkIdList.add("0COIGTUZ7LW1");
                    linkIdList.add("2NXJFJD56QJB");
                }
                // Forms with no fixed list get no filter, so the full data source list is shown.
                if (!linkIdList.isEmpty()) {
                    formShowParameter.getListFilterParameter().setFilter(new QFilter("dblink.dum_link", "in", linkIdList));
                }
            }
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        // Runs on every progress poll while the bar is started.
        log.info("执行onProgress方法");
        // taskid is set by doCheckService, doRepairService or taskIdSetValue; the task is read
        // again on each poll, so status changes are picked up.
        String taskId = (String) this.getModel().getValue("taskid");
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        Map<String, Object> map = ScheduleHelper.getTaskCustomData(taskInfo);
        // taskTypeObj is the marker placed in taskData at dispatch: checkbar for a check and
        // repairbar for a repair.
        Object taskObj = map.get("taskTypeObj");
        // Progress is fixed at 40 on every poll; only barCompleteDeal moves it to 100 when the
        // task ends.
        evt.setProgress(40);
        if ("checkbar".equals(taskObj) ) {
            checkBarDeal(evt, taskInfo);
        } else if ("repairbar".equals(taskObj)) {
            // 修复结果处理
            repairBarDeal(evt, taskInfo);
        } else {
            // 其它情况处理
            if (taskInfo.isFailure()) {
                // 任务执行失败，结束进度条
                barCompleteDeal(evt);
                String failureReason = taskInfo.getFailureReason();
                this.getView().showErrorNotification(failureReason);
            }
        }
    }

    /**
     *   初始化进度条进度的默认状态
     */
    private void initProgress() {
        // Reads the task id from custom params, not the model, as it runs from afterBindData to
        // reflect a task started before this dialog opened.
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String taskId = (String) customParams.get("taskid");
        // 判断taskid是否有值: 有值就表示这个任务已经存在，并且是未完成的
        if (StringUtils.isNotEmpty(taskId)) {
            // 展示进度条，转后台按钮可以点击
            this.getView().setVisible(Boolean.TRUE, "progressbarap");
            this.getView().setEnable(Boolean.TRUE, "tobackground");
            // 当前进度条需要是started状态
            ProgressBar bar = this.getView().getControl("progressbarap");
            // Starting the bar begins the polling that calls onProgress.
            bar.start();
        }
    }

    /**
     * 任务id设置参数值
     * @param maps
     * @param customParams
     * @param taskId
     */
    private void taskIdSetValue(List<Map<String, Object>> maps, Map<String, Object> customParams, String taskId) {
        // 判断taskid是否有值: 有值就表示这个任务已经存在，并且是未完成的
        if (StringUtils.isNotEmpty(taskId)) {
            // Stored in the model because onProgress, getCheckItemLog and the dispatch guards all
            // read taskid from there.
            this.getModel().setValue("taskid", taskId);
            TaskInfo checkTask = ScheduleServiceHelper.queryTask(taskId);
            Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(checkTask);
            Object taskObj = taskCustomData.get("taskTypeObj");
            // For a running repair the check result came from the earlier check, so it is restored
            // from custom params instead of from a check task.
            if ("repairbar".equals(taskObj)) {
                // 当前是修复任务，检查结果相关数据需要回显
                this.getModel().setValue("checkresult", customParams.get("checkresult"));
                String checkDetail = (String) customParams.get("checkdetail");
                // checkdetail shows at most 50 characters through subDataDeal; the full text goes
                // to checkdetail_tag.
                this.getModel().setValue("checkdetail",StringUtil.subDataDeal(checkDetail,50));
                this.getModel().setValue("checkdetail_tag",checkDetail);
            }
            // 设置检查修复类型值
            List repairIds = (List) customParams.get("repairIds");
            if (CollectionUtils.isNotEmpty(repairIds)) {
                // 需要回显检查修复的缓存数据
                QFilter entryIdQfilter = new QFilter("entryentity.id", "in", repairIds);
                String checkitemFormId = CommonUtils.getStringCustomParamValue(this.getView(), "checkitemFormId");
                // queryOne takes the first entry row of the check item form whose id is among
                // repairIds, returning its repair type and id.
                DynamicObject entry = QueryServiceHelper.queryOne(checkitemFormId, "entryentity.checkrepairtype,entryentity.id", entryIdQfilter.toArray());
                if (entry == null) {
                    // With no matching row the defaults from afterCreateNewData stay in place.
                    return;
                }
                String repairTypeValue = (String)entry.get("entryentity.checkrepairtype");
                this.getModel().setValue("repairtype", repairTypeValue);
                this.getModel().setValue("repairillust", entry.get("entryentity.id"));
                // Rebuilding the combo for the restored type is needed so the restored
                // repairillust value is one of its options.
                this.setRepairIllustCombo(repairTypeValue, maps);
            }

        }
    }

    private void repairLogicChanged() {
        // repairillust holds an entryid as text, because setRepairIllustCombo builds option values
        // with String.valueOf.
        String value = (String) this.getModel().getValue("repairillust");

        // Clearing the logic hides the three repair buttons, since they all depend on a chosen
        // entry.
        if (StringUtils.isEmpty(value)) {
            this.getView().setVisible(Boolean.FALSE, "community");
            this.getView().setVisible(Boolean.FALSE, "handfix");
            this.getView().setVisible(Boolean.FALSE, "dorepair");
            return;
        }

        // 获取pageParams
        List<Map<String, Object>> maps = this.getPageParams();
        // String.valueOf lets a numeric entryid from the JSON match the text value; for example
        // entryid 12 matches "12". No match gives an empty map.
        Map<String, Object> entryId = maps.stream().filter(n -> String.valueOf(n.get("entryid")).equals(value)).findFirst().orElseGet(HashMap::new);
        String repairType = (String)entryId.get("checkrepairtype");
        // 判断其对应的repairpage是否为空
        String page = (String) entryId.get("repairpage");
        // Same rule as afterBindData: a page to open, or type B, which needs no page.
        boolean isShow = StringUtils.isNotEmpty(page) || "B".equalsIgnoreCase(repairType);
        this.getView().setVisible(isShow ,"handfix");
        // handfixurl and communityurl are kept in the model, so the click handlers read the URL of
        // the entry chosen last.
        this.getModel().setValue("handfixurl",page);

        String community = (String) entryId.get("community");
        // 交流社区
        this.getView().setVisible(StringUtils.isNotEmpty(community),"community");
        this.getModel().setValue("communityurl",community);

        // 执行修复
        Boolean isRepair = (Boolean)entryId.get("issupportrepair");
        // issupportrepair decides whether this entry offers an automatic repair through
        // doRepairService.
        this.getView().setVisible(isRepair, "dorepair");
    }

    private void repairTypeChanged() {
        List<Map<String,Object>> maps = this.getPageParams();
        // Reads the new type after the change and rebuilds the logic options for it.
        String repairType = (String)this.getModel().getValue("repairtype");
        // 修复按钮不可见
        this.getView().setVisible(Boolean.FALSE,"community");
        this.getView().setVisible(Boolean.FALSE,"handfix");
        this.getView().setVisible(Boolean.FALSE, "dorepair");
        // 设置修复逻辑的combo值
        this.setRepairIllustCombo(repairType, maps);

    }
    /**
     * 设置修复类型
     * @param maps 检查项对应的检查参数
     */
    private void setRepairTypeCombo(List<Map<String,Object>> maps) {
        // 获取类型字段中的所有的选项
        List<ComboItem> opItems = new ArrayList<>(4);
        ComboEdit srcBillType = this.getView().getControl("repairtype");
        // Collecting to a Set lists each repair type once however many entries share it; option
        // order follows the set, not the entry order.
        Set<String> checkRepairTypes = maps.stream().map(n -> (String)n.get("checkrepairtype")).collect(Collectors.toSet());
        for (String repairType : checkRepairTypes) {
            // Type A and type B get their localized captions; any other type value gets an empty
            // caption.
            String key = StringUtils.getEmpty();
            if ("A".equals(repairType)) {
                key = ResManager.loadKDString("星瀚中修复","CheckTestDlgEditPlugin_1", "imsc-dmw-platform");
            } else if ("B".equals(repairType)) {
                key = ResManager.loadKDString("源系统中修复","CheckTestDlgEditPlugin_2", "imsc-dmw-platform");
            }
            opItems.add(new ComboItem(new LocaleString(key), repairType));
        }
        srcBillType.setComboItems(opItems);
    }

    /**
     * 根据修复类型设置下拉选项
     * @param repairType 修复类型
     */
    private void setRepairIllustCombo(String repairType, List<Map<String,Object>> maps) {
        // 获取修复类型srcBillType字段中的所有的选项
        List<ComboItem> opItems = new ArrayList<>(8);
        ComboEdit srcBillType = this.getView().getControl("repairillust");
        // An empty type clears the options, so no stale logic from another type stays selectable.
        if (StringUtils.isEmpty(repairType)) {
            // 修复类型为空时，显示空
            srcBillType.setComboItems(opItems);
            return;
        }

        // Keeps only entries of the given type; each becomes an option with repairillust as
        // caption and entryid as value.
        List<Map<String,Object>> checkRepairTypeList = maps.stream().filter(n -> repairType.equals((String) n.get("checkrepairtype"))).collect(Collectors.toList());
        for (Map<String, Object> repairMap : checkRepairTypeList) {
            String repairIllust = (String) repairMap.get("repairillust");
            String entryId = String.valueOf(repairMap.get("entryid"));
            opItems.add(new ComboItem(new LocaleString(repairIllust), entryId));
        }
        srcBillType.setComboItems(opItems);
        // 选项只有一个时，直接设置值
        if (checkRepairTypeList.size() == 1) {
            this.getModel().setValue("repairillust", checkRepairTypeList.get(0).get("entryid"));
            this.getView().updateView("repairillust");
        }
    }

    /**
     * 点击社区：打开对应的社区地址
     */
    private void communityClick() {
        // Set from the chosen repair entry by afterCreateNewData, repairLogicChanged or
        // checkFailDeal.
        String communityUrl = (String) this.getModel().getValue("communityurl");
        if (StringUtils.isNotEmpty(communityUrl)) {
            this.getView().openUrl(communityUrl);
        }
    }

    /***用户点击手工修复
     *
     */
    private void handFixClick() {
        String fixUrl = (String) this.getModel().getValue("handfixurl");
        String repairType = (String) this.getModel().getValue("repairtype");
        // getCheckItemLog already shows a notice when the task is still running; a null result
        // stops the click with no page opened.
        CheckItemLog checkItemLog = this.getCheckItemLog();
        // 如果在检查项日志数据没有查询到，就不能进行手工修复操作
        if (checkItemLog == null) {
            return;
        }
        // Type B opens the source-system fix page, which needs the check log, the link id of the
        // selected data source and the check item form id.
        if ("B".equalsIgnoreCase(repairType)) {
            String checkitemFormId = CommonUtils.getStringCustomParamValue(this.getView(), "checkitemFormId");
            if (StringUtil.isEmpty(checkitemFormId)){
                // An empty checkitemFormId custom param falls back to this form id.
                checkitemFormId = "dmw_migratecheckitem_eas";
            }
            MigrateCheckItemHelper.openHandFixPage(this.getView(), checkItemLog, this.getDbLinkId(),checkitemFormId);
        } else {
            // 根据元数据是否存在，判断是否执行打开星瀚中手工修复页面
            if (StringUtil.isNull(fixUrl)) {
                return;
            }
            try {
                // 如果打开界面的元数据不存在会抛异常
                MetadataServiceHelper.getDataEntityType(fixUrl.toLowerCase());
            } catch (Exception e) {
                throw new DmwBizException(String.format(
                        ResManager.loadKDString("打开手工修复页面失败,原因为:%s",
                                "CheckTestDlgEditPlugin_3", "imsc-dmw-platform"), e.getMessage()));
            }

            // Reached only after the metadata lookup succeeded.
            MigrateCheckItemHelper.openXhFixPage(this.getView(), fixUrl, checkItemLog);
        }
    }

    /**
     * 查询检查后的检查日志的数据信息
     */
    private CheckItemLog getCheckItemLog() {
        // Reads the task of the latest check or repair started or restored in this dialog.
        String taskId = (String) this.getModel().getValue("taskid");
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // A running task blocks use of the log, so manual fix and repair wait for a finished
        // check.
        if (taskInfo != null && !taskInfo.isTaskEnd()) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务正在执行中，请先等待执行完成。","CheckTestDlgEditPlugin_4", "imsc-dmw-platform"));
            return null;
        }
        Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(taskInfo);
        Object taskObj = taskCustomData.get("taskTypeObj");
        // 检查项检查结果存放位置
        String result;
        // A finished check task still holds its response in custom data; after a repair task the
        // response saved earlier by checkBarDeal in checkdata_tag is used.
        if ("checkbar".equals(taskObj)) {
            result = (String) taskCustomData.get("checkResultResponse");
        } else {
            result = (String) this.getModel().getValue("checkdata_tag");
        }
        // An empty result gives null, which makes handFixClick and doRepairService return without
        // acting.
        return StringUtils.isNotEmpty(result) ? JSONObject.parseObject(result, CheckItemLog.class) : null;
    }

    /**
     * 获取dblink的id值
     *
     * @return Long
     */
    private Long getDbLinkId() {
        // Follows the selected data source to its system link and returns that link primary key as
        // a Long.
        DynamicObject dataSource = (DynamicObject) this.getModel().getValue("datasource");
        DynamicObject dbLink = dataSource.getDynamicObject("dblink");
        return (Long) dbLink.getPkValue();
    }

    /**
     * 转后台执行弹窗需要二次确认
     */
    private void checkToBackgroundConfirm(IFormPlugin formPlugin) {
        // The task is looked up by the id in the model, the same id that dispatch or
        // taskIdSetValue stored.
        String taskId = (String) this.getModel().getValue("taskid");
        TaskInfo checkTask = ScheduleServiceHelper.queryTask(taskId);
        // A finished task has nothing to hand over, so the user gets a tip and no confirmation.
        if (checkTask.isTaskEnd()) {
            this.getView().showTipNotification(ResManager.loadKDString("任务已结束，无需转后台","CheckTestDlgEditPlugin_5",
                    "imsc-dmw-platform"));
            return;
        }

        // The plugin is passed with the callback id so this plugin's confirmCallBack receives the
        // answer.
        this.getView().showConfirm(ResManager.loadKDString("确认要把当前任务转为后台执行？转为后台执行后，可以再次通过右下角的后台运行进度球再次打开",
                "CheckTestDlgEditPlugin_6", "imsc-dmw-platform"), MessageBoxOptions.OKCancel
                ,new ConfirmCallBackListener(TO_BACKGROUND_CONFIRM, formPlugin));
    }

    /**
     * 确认后将当前任务转为后台执行，并关闭当前页面
     * @param event
     */
    private void tobackGroundService(MessageBoxClosedEvent event) {
        // Only Yes hands the task over; any other answer leaves the dialog open and polling.
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            String taskId = (String) this.getModel().getValue("taskid");
            // Without a task id there is nothing to hand over and the dialog stays open.
            if (StringUtils.isBlank(taskId)) {
                return;
            }
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // A task already known to the task client proxy is not registered a second time.
            if (!TaskClientProxy.isExistTask(taskId)) {
                // The cached job form info exists only if this dialog instance dispatched a task;
                // without it no registration or monitor is started.
                JobFormInfo jobFormInfo = this.getJobFormInfo();
                if (jobFormInfo != null) {
                    TaskClientProxy.addTask(this.getView(), Objects.requireNonNull(jobFormInfo), taskInfo);
                    BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo,
                            taskId);
                    // Runs a one-off subscriber thread, named after this class, that follows the
                    // task with the current request context after the dialog closes.
                    ThreadPools.executeOnce(this.getClass().getSimpleName() + "-background-monitor", subscriber);
                }
            }
            // An empty progress page id is set because the dialog is closed right after.
            TaskClientProxy.setProgressPageId(taskId, "");
            this.getView().close();
        }
    }

    private JobFormInfo getJobFormInfo() {
        // Reads the JSON put in the page cache by doCheckService or doRepairService at dispatch.
        String jobFormInfoJson = this.getView().getPageCache().get("imsc_jobforminfo");
        if (StringUtils.isBlank(jobFormInfoJson)) {
            return null;
        }
        return SerializationUtils.fromJsonString(jobFormInfoJson, JobFormInfo.class);
    }

    /***
     * 切换进度提示标签的显示
     * @param visible311 labelap311是否可见
     * @param visible31 labelap31是否可见
     */
    private void progressFinish(Boolean visible311, Boolean visible31) {
        // Called with (TRUE, FALSE) when a task is dispatched and with (FALSE, TRUE) when a check
        // ends, so exactly one of the two labels shows.
        this.getView().setVisible(visible311, "labelap311");
        this.getView().setVisible(visible31, "labelap31");
    }

    /***
     * 修复任务进度处理
     * @param evt 进度事件
     * @param taskInfo 任务信息
     */
    private void repairBarDeal(ProgressEvent evt, TaskInfo taskInfo) {
        // Failure is tested before isTaskEnd; a task that is neither failed nor ended leaves the
        // bar running.
        if (taskInfo.isFailure()) {
            Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(taskInfo);
            String failureReason = taskInfo.getFailureReason();
            // Status B is written on failure; the message comes from errorMessage in task custom
            // data, while the notice shows the scheduler failure reason.
            this.getModel().setValue("repairstatus", "B");
            String errorMessage = (String) taskCustomData.get("errorMessage");
            // repairlog shows at most 50 characters; repairlog_tag keeps the full text.
            this.getModel().setValue("repairlog", StringUtil.subDataDeal(errorMessage,50));
            this.getModel().setValue("repairlog_tag", errorMessage);
            this.getView().setVisible(Boolean.TRUE,"fixresult","checkrepair");
            barCompleteDeal(evt);
            this.getView().showErrorNotification(failureReason);
        } else if (taskInfo.isTaskEnd()) {
            // The bar is stopped first so no further poll reads this task again.
            barCompleteDeal(evt);
            Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(taskInfo);
            String repairStatus = (String) taskCustomData.get("repairstatus");
            this.getModel().setValue("repairstatus", repairStatus);
            String repairLog = (String) taskCustomData.get("repairlog");
            this.getModel().setValue("repairlog",StringUtil.subDataDeal(repairLog,50));
            this.getModel().setValue("repairlog_tag",repairLog);
            // String.valueOf turns a missing repairlogid into the text "null" rather than null.
            String repairLogId = String.valueOf(taskCustomData.get("repairlogid"));
            this.getModel().setValue("repairlogid",repairLogId);
            this.getView().setVisible(Boolean.TRUE,"fixresult","checkrepair");

            // 当修复成功后，执行修复按钮不在展示，检查结果设置为不可编辑
            if ("A".equals(repairStatus)) {
                this.getView().setVisible(Boolean.FALSE, "dorepair");
                this.getView().setEnable(Boolean.FALSE, "repairtype");
                this.getView().setEnable(Boolean.FALSE, "repairillust");
            }
        }
    }

    private void checkBarDeal(ProgressEvent evt, TaskInfo taskInfo) {
        // On failure the result is forced to B, and checkFailDeal still offers the repair choices
        // for the item.
        if (taskInfo.isFailure()) {
            Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(taskInfo);
            // 任务报错页面文本展示和日志记录
            String errorMessage = (String) taskCustomData.get("errorMessage");
            this.getModel().setValue("checkresult","B");
            this.getModel().setValue("checkdetail",StringUtil.subDataDeal(errorMessage,50));
            this.getModel().setValue("checkdetail_tag",errorMessage);
            checkFailDeal(taskCustomData);
            barCompleteDeal(evt);
            this.getView().showErrorNotification(errorMessage);
        } else if (taskInfo.isTaskEnd()) {
            // 检查结果日志详情
            Map<String, Object> taskCustomData = ScheduleHelper.getTaskCustomData(taskInfo);
            // The raw response is saved in checkdata_tag so getCheckItemLog can still find it once
            // a later repair task replaces taskid.
            String result = (String) taskCustomData.get("checkResultResponse");
            this.getModel().setValue("checkdata_tag",result);
            if (StringUtils.isNotEmpty(result)) {
                // An empty response skips this step and leaves the result fields cleared by
                // doCheckService.
                CheckItemLog checkItemLog = JSONObject.parseObject(result, CheckItemLog.class);
                // 检查日志检查页面的数据回显
                setCheckItemLogValue(checkItemLog);
            }


            // 修复日志相关信息回显
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // A repairlogid in custom params means an earlier repair exists; both empty and the
            // text "null" count as none.
            String repairId = (String) customParams.get("repairlogid");
            if (StringUtils.isNotEmpty(repairId) && !"null".equals(repairId)) {
                this.getView().setVisible(Boolean.TRUE, "fixresult", "checkrepair");
                // The repair log form id is resolved from the check item form id, so each check
                // item form reads its own repair log.
                DynamicObject repairLogObj = BusinessDataServiceHelper.loadSingle(repairId, MigrateCheckItemHelper.getRepairLogFormId(
                        CommonUtils.getStringCustomParamValue(this.getView(), "checkitemFormId")));
                String repairStatus = repairLogObj.getString("repairstatus");
                this.getModel().setValue("repairstatus", repairStatus);
                String repairLog = repairLogObj.getString("repairlog");
                this.getModel().setValue("repairlog",StringUtil.subDataDeal(repairLog,50));
                this.getModel().setValue("repairlog_tag",repairLog);
                // The stored repairlogid comes from task custom data, not from the loaded repair
                // log record.
                String repairLogId = String.valueOf(taskCustomData.get("repairlogid"));
                this.getModel().setValue("repairlogid",repairLogId);

            }
            // 当没有检查异常时，检查项两个按钮不可编辑不可见，修复类型和修复逻辑字段不可编辑
            Object checkResult = this.getModel().getValue("checkresult");
            // Result A means the check passed: repair fields are locked and both repair actions
            // removed; any other result opens the repair choices.
            if ("A".equals(checkResult)) {
                this.getView().setEnable(Boolean.FALSE, "repairtype");
                this.getView().setEnable(Boolean.FALSE, "repairillust");
                this.getView().setEnable(Boolean.FALSE, "handfix");
                this.getView().setVisible(Boolean.FALSE, "dorepair");
            } else {
                checkFailDeal(taskCustomData);
                this.getView().setEnable(Boolean.TRUE, "handfix");
            }
            // Switches the labels and stops the bar last, after all result fields are set.
            progressFinish(Boolean.FALSE, Boolean.TRUE);
            barCompleteDeal(evt);

        }
    }

    /**
     * 进度条检查失败的处理
     * @param taskCustomData
     */
    private void checkFailDeal(Map<String,Object> taskCustomData) {
        // 当前检查项失败是能修复，定位到对应的检查项，根据其值设置选项
        List<Map<String,Object>> maps = this.getPageParams();
        // The current logic is the fallback when the check log carries no entry mark.
        Object value = this.getModel().getValue("repairillust");
        // A missing response, log or paramMap falls through the isNull checks, leaving
        // entryMarkStr empty.
        CheckItemLog checkItemLog = JSON.parseObject((String)taskCustomData.get("checkResultResponse"), CheckItemLog.class);
        String entryMarkStr = "";
        if (!CommonUtils.isNull(checkItemLog)) {
            Map<String, Object> paramMap = checkItemLog.getParamMap();
            if (!CommonUtils.isNull(paramMap)) {
                Object entryMark = paramMap.get("checkEntryMark");
                if (!CommonUtils.isNull(entryMark)) {
                    entryMarkStr = entryMark.toString();
                }
            }
        }
        boolean isRepair = false;
        if (StringUtils.isNotEmpty(entryMarkStr)) {
            // Every entry whose checkEntryMark matches is applied, so with duplicates the last
            // wins. Example: mark "M2" with entries M1 (entryid 11) and M2 (entryid 12,
            // issupportrepair true) sets repairillust to 12 and shows dorepair.
            for (Map<String,Object> map : maps) {
                if (entryMarkStr.equals(String.valueOf(map.get("checkEntryMark")))) {
                    String repairType = (String)map.get("checkrepairtype");
                    this.getModel().setValue("repairtype",repairType);
                    this.getModel().setValue("repairillust", map.get("entryid"));
                    this.getModel().setValue("handfixurl", map.get("repairpage"));
                    this.getModel().setValue("communityurl", map.get("community"));
                    // The flag is cast directly here, unlike the else branch, which treats a
                    // missing flag as false.
                    isRepair = (Boolean)map.get("issupportrepair");
                }
            }
        } else {
            Map<String, Object> entryId = maps.stream().filter(n -> String.valueOf(n.get("entryid")).equals(value)).findFirst()
                    .orElseGet(HashMap::new);
            // Boolean.TRUE.equals makes a missing or non-boolean flag count as no repair support.
            isRepair = Boolean.TRUE.equals(entryId.get("issupportrepair"));
        }
        this.getView().setVisible(isRepair,"dorepair");
        // The repair panel and both combos are enabled on every failed check, even when no
        // automatic repair is offered.
        this.getView().setVisible(Boolean.TRUE, "checkrepair");
        this.getView().setEnable(Boolean.TRUE, "repairtype");
        this.getView().setEnable(Boolean.TRUE, "repairillust");
    }


    /**
     * 进度条完成
     * @param evt
     */
    private void barCompleteDeal(ProgressEvent evt) {
        // Called on each path where a task ends: sets 100, stops polling and removes the
        // background option.
        ProgressBar bar = this.getView().getControl("progressbarap");
        evt.setProgress(100);
        bar.stop();
        this.getView().setVisible(Boolean.FALSE,"progressbarap");
        // Disabled because a finished task can no longer be sent to the background.
        this.getView().setEnable(Boolean.FALSE,"tobackground");
    }

    /***
     * 发起检查任务
     */
    private void doCheckService() {
        // Old results are cleared before validation, so even a rejected start leaves the fields
        // blank.
        this.deleteCheckItemLogValue();

        DynamicObject dataSource = (DynamicObject) this.getModel().getValue("datasource");
        if (dataSource == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择数据源。","CheckTestDlgEditPlugin_7", "imsc-dmw-platform"));
            return;
        }
        DynamicObject dblink = dataSource.getDynamicObject("dblink");
        if (dblink == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("当前数据源中系统连接为空，请先维护系统连接数据。","CheckTestDlgEditPlugin_8", "imsc-dmw-platform"));
            return;
        }
        // The check item id is always read from the custom param named dmw_migratecheckitem_eas,
        // whatever the check item form is; a missing param fails here.
        Long checkItem = Long.parseLong(this.getView().getFormShowParameter().getCustomParams().get("dmw_migratecheckitem_eas").toString());

        String taskIdOld = (String) this.getModel().getValue("taskid");
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskIdOld);
        // A new check is refused while the previous task of this dialog is still running; an ended
        // or unknown task lets it proceed.
        if (StringUtils.isNotEmpty(taskIdOld) && taskInfo != null && !taskInfo.isTaskEnd()) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务正在执行中，请先等待执行完成。","CheckTestDlgEditPlugin_4",
                    "imsc-dmw-platform"));
            return;
        }
        // Saved into custom params so afterCreateNewData can restore the data source when the form
        // is rebuilt.
        this.getView().getFormShowParameter().getCustomParams().put("datasource",dataSource.getPkValue());
        Map<String,Object> param = new HashMap<>(4);

        List<Long> checkItemIds = Collections.singletonList(checkItem);

        Object value = this.getModel().getValue("repairillust");
        Long repairIllustrate = null;
        // repairillust is optional for a check; with none, repairIds below is a list holding one
        // null.
        if (!CommonUtils.isNull(value)) {
            repairIllustrate = Long.parseLong((String)this.getModel().getValue("repairillust"));
        }
        Object repairLogId =  this.getModel().getValue("repairlogid");
        param.put("checkitemids", checkItemIds);
        param.put("dblinkid", dblink.getPkValue());
        // 本次检查的批次号
        String batch = UUID.randomUUID().toString().replace("-", "");
        param.put("batch",batch);
        Map<String,Object> data = new HashMap<>(8);
        // Same key and value that onProgress and taskIdSetValue compare to recognize a check task.
        data.put("taskTypeObj","checkbar");
        param.put("repairIds", Collections.singletonList(repairIllustrate));
        // The current repair log id travels with the check task, possibly null.
        param.put("repairlogid", repairLogId);

        param.put("taskData", data);
        param.put("checkitemFormId", CommonUtils.getStringCustomParamValue(this.getView(), "checkitemFormId"));
        try {
            JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(
                    ResManager.loadKDString("检查项检查任务", "CheckTestDlgEditPlugin_9", "imsc-dmw-platform"),
                    CheckItemValidateTask.class.getName(), CheckItemValidateTaskClick.class.getName(), this.getView(),
                    param);
            // The dispatched job runs CheckItemValidateTask under app id dmw; dispatch returns the
            // task id polled afterwards.
            jobFormInfo.getJobInfo().setAppId("dmw");
            String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            this.progressFinish(Boolean.TRUE,Boolean.FALSE);
            this.getView().setVisible(Boolean.TRUE, "progressbarap");
            ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
            // The bar shows 40 percent before start, matching the fixed value onProgress sets on
            // each poll.
            this.setProgressPercent(bar, 40);
            bar.start();
            // taskid is stored only after a successful dispatch, so a failed dispatch keeps the
            // old task id.
            this.getModel().setValue("taskid", taskId);
            this.getView().setEnable(Boolean.TRUE,"tobackground");

            // Cached so tobackGroundService can register this task with the task client proxy
            // later.
            this.getView().getPageCache().put("imsc_jobforminfo", JSON.toJSONString(jobFormInfo));
        } catch (Exception e) {
            log.error("开始执行检查失败", e);
            // Any failure while building or dispatching is logged and rethrown as a
            // DmwBizException with a localized message.
            throw new DmwBizException(ResManager.loadKDString("开始执行检查失败","CheckTestDlgEditPlugin_10", "imsc-dmw-platform"), e);
        }
    }

    /**
     * 设置进度条进度
     *
     * @param bar
     *            进度条控件
     * @param percent
     *            进度数
     */
    private void setProgressPercent(ProgressBar bar, int percent) {
        // Sets the percent shown by the bar through the client view proxy, addressing the control
        // by its key.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(bar.getKey(), "percent", percent);
    }

    /***
     * 确认后发起修复任务
     * @param event 确认框关闭事件
     */
    private void doRepairService(MessageBoxClosedEvent event) {
        // Runs only for Yes; the checks below repeat doCheckService's data source, link and
        // running-task checks, plus the repair choices.
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            DynamicObject dataSource = (DynamicObject) this.getModel().getValue("datasource");
            if (dataSource == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择数据源。","CheckTestDlgEditPlugin_7",
                        "imsc-dmw-platform"));
                return;
            }
            DynamicObject dbLink = dataSource.getDynamicObject("dblink");
            if (dbLink == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("当前数据源中系统连接为空，请先维护系统连接数据。","CheckTestDlgEditPlugin_8", "imsc-dmw-platform"));
                return;
            }
            String taskIdOld = (String) this.getModel().getValue("taskid");
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskIdOld);
            if (StringUtils.isNotEmpty(taskIdOld) && taskInfo != null && !taskInfo.isTaskEnd()) {
                this.getView().showErrorNotification(ResManager.loadKDString("任务正在执行中，请先等待执行完成。","CheckTestDlgEditPlugin_4",
                        "imsc-dmw-platform"));
                return;
            }
            String repairType = (String)this.getModel().getValue("repairtype");
            // Both a repair type and a repair logic must be chosen, as the logic entry id is the
            // repair id sent to the task.
            if (StringUtils.isEmpty(repairType)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择修复类型。","CheckTestDlgEditPlugin_11",
                        "imsc-dmw-platform"));
                return;
            }
            String value = (String)this.getModel().getValue("repairillust");
            if (StringUtils.isEmpty(value)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择修复逻辑说明。","CheckTestDlgEditPlugin_12",
                        "imsc-dmw-platform"));
                return;
            }
            // 查询检查后的检查日志的数据信息
            CheckItemLog checkItemLog = this.getCheckItemLog();
            // 如果在检查项日志数据没有查询到，就不能进行修复操作
            if (checkItemLog == null) {
                return;
            }

            this.getView().getFormShowParameter().getCustomParams().put("datasource", dataSource.getPkValue());
            // The logic value is an entryid in text form, parsed into the single repair id.
            Long repairIllust = Long.valueOf((String) this.getModel().getValue("repairillust"));
            Map<String, Object> param = new HashMap<>(8);
            // The repair job gets project id 0, the link primary key under both dblinkid and
            // taskId, and the full check detail from checkdetail_tag.
            param.put("projectid", 0L);
            param.put("dblinkid", dbLink.getPkValue());
            param.put("taskId", dbLink.getPkValue());
            param.put("repairIds", Collections.singletonList(repairIllust));
            param.put("checkresult",this.getModel().getValue("checkresult"));
            param.put("checkdetail",this.getModel().getValue("checkdetail_tag"));
            // The whole check log is sent as JSON, so the repair task works from the same result
            // the user saw.
            param.put("checkItemLog", JSON.toJSONString(checkItemLog));
            Map<String, Object> data = new HashMap<>(8);
            // Marks the task as a repair, so onProgress routes its polls to repairBarDeal.
            data.put("taskTypeObj", "repairbar");
            param.put("taskData", data);
            param.put("checkitemFormId", CommonUtils.getStringCustomParamValue(this.getView(), "checkitemFormId"));
            param.put("projectFormId", CommonUtils.getStringCustomParamValue(this.getView(), "projectFormId"));
            try {
                // Dispatches CheckItemRepairTask with the same task title and click class as the
                // check task.
                JobFormInfo jobFormInfo = ScheduleHelper.buildJobFormInfo(
                        ResManager.loadKDString("检查项检查任务", "CheckTestDlgEditPlugin_9", "imsc-dmw-platform"),
                        CheckItemRepairTask.class.getName(), CheckItemValidateTaskClick.class.getName(), this.getView(),
                        param);
                jobFormInfo.getJobInfo().setAppId("dmw");
                String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
                this.progressFinish(Boolean.TRUE,Boolean.FALSE);
                this.getView().setVisible(Boolean.TRUE, "progressbarap");
                ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                // Same 40 percent start as setProgressPercent, set here inline.
                proxy.setFieldProperty(bar.getKey(), "percent", 40);
                bar.start();

                this.getModel().setValue("taskid", taskId);
                this.getView().setEnable(Boolean.TRUE,"tobackground");
                // Cached the same way as for a check, replacing any cached check job.
                this.getView().getPageCache().put("imsc_jobforminfo", JSON.toJSONString(jobFormInfo));
            } catch (Exception e) {
                log.error("开始修复任务失败", e);
                // Any build or dispatch failure is logged and rethrown as a DmwBizException with a
                // localized message.
                throw new DmwBizException(ResManager.loadKDString("开始修复任务失败","CheckTestDlgEditPlugin_13", "imsc-dmw-platform"), e);
            }
        }
    }

    /**
     * 设置检查结果对应的视图值
     */
    private void setCheckItemLogValue(CheckItemLog checkItemLog) {
       // checkdetail gets the short sub info and checkdetail_tag the full info, the same short and
       // full split used elsewhere.
       this.getModel().setValue("checkresult", checkItemLog.getStatus());
       this.getModel().setValue("checkdetail", checkItemLog.getSubValidateInfo());
       this.getModel().setValue("checkdetail_tag", checkItemLog.getValidateInfo());
    }

    /**
     * 删除检查项日志对应的值
     */
    private void deleteCheckItemLogValue(){
        // Also clears dealmethod and dealillust, so no result of a previous run stays visible.
        this.getModel().setValue("checkresult", (Object) null);
        this.getModel().setValue("checkdetail", (Object) null);
        this.getModel().setValue("checkdetail_tag",(Object) null);
        this.getModel().setValue("dealmethod",(Object) null);
        this.getModel().setValue("dealillust",(Object) null);
    }

    /**
     * 获取打开页面时的参数信息
     *
     * @return List
     */
    private List<Map<String,Object>> getPageParams() {
        // Parsed once per plugin instance; later calls return the same list, so changes to it are
        // seen by every caller.
        if (this.pageParams == null) {
            Object checkitemParam = this.getView().getFormShowParameter().getCustomParams().get("checkitem_param");
            // Parses the custom param as a JSON array of maps; when parsing yields null, an empty
            // list replaces it so callers can stream without checks.
            this.pageParams = JSONObject.parseObject((String) checkitemParam, new TypeReference<List<Map<String,Object>>>() {}, new Feature[0]);
            if (this.pageParams == null) {
                this.pageParams = new ArrayList<>(2);
            }
        }
        return this.pageParams;
    }

}
