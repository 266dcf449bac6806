/*
 * Drives a wizard form for migration projects with base-info, scope, check and execution tabs.
 * registerListener wires its buttons, grids, trees, tabs and progress bars to this plugin, and
 * each event method routes by control, field, operation or callback key. Check and execution work
 * goes to two helper objects built lazily from the view, while loading, saving and entry building
 * go through static helpers. The check-parameter grid gets one text column per autoFields entry,
 * added as properties on a cloned entity type, as runtime controls and as client column metadata.
 * Events share state through page-cache keys such as projectstatus, existProject, isupdatedata and
 * isNeedSave.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.dmw.helper.ScheduleHelper;
import kd.imsc.dmw.helper.tpl.MigrateCheckItemHelper;
import kd.imsc.dmw.helper.tpl.MigrateSortNumExecHelper;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideCheckHelper;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideExcuteHelper;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideProjectHelper;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideRelationHelper;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideSourceVerifyHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DateUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.OperationUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.common.utils.FormUtil;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 *<p>
 *@descption 迁移任务指引表单插件
 */
public class MigrateUserGuideFormPlugin extends ImbdDymicTplEditPlugin implements BeforeF7SelectListener,
        TabSelectListener, ProgresssListener, TreeNodeClickListener, RowClickEventListener, CellClickListener,
        EntryGridBindDataListener {

    // region 消息框标识
    private static final String PROJECT_SAVE_CALLBACK = "projectSaveCallback";
    /**
     * Confirm-box ids that confirmCallBack switches on: PROJECT_SAVE_CALLBACK comes from the scope
     * tab's next step, MODEL_UPDATE_CALLBACK from a migration-mode change and DATA_UPDATE_CALLBACK
     * from a change to another scope field while the project is past the not-started state.
     */
    private static final String MODEL_UPDATE_CALLBACK = "modelUpdateCallback";
    private static final String DATA_UPDATE_CALLBACK = "dataUpdateCallback";
    // endregion 消息框标识

    // region 缓存
    private static final String MIGRATION_MODEL_OLD_KEY = "migrationmodeloldkey";
    /**
     * Page-cache keys: setOldValue writes the changed field's name under MIGRATION_MODEL_OLD_KEY
     * and its previous value, as text, under MIGRATION_MODEL_OLD_VALUE, so the No branch of a
     * confirm box can put the field back. MIGRATION_MODEL_CHANGE_KEY is read in
     * modelUpdateCallBack and, when it holds text, becomes the new migration model.
     */
    private static final String MIGRATION_MODEL_CHANGE_KEY = "migrationmodelchangekey";
    private static final String MIGRATION_MODEL_OLD_VALUE = "migrationmodelyoldvalue";
    // endregion 缓存

    private static final String INTERRUPT_MIGRATE_CONFIRM = "interrupt_migrate_confirm";
    /**
     * Callback ids for the background and interrupt confirm boxes opened by the check and
     * execution helpers; the interrupt-check box is matched in confirmCallBack by the literal
     * "interruptCheckConfirm" instead of a constant.
     */
    private static final String CHECK_TO_BACKGROUND_CONFIRM = "checkToBackgroundConfirm";
    private static final String MIGRATE_TO_BACKGROUND_CONFIRM = "migrateToBackgroundConfirm";

    /**
     * TREE_VIEWAP is the scope tree's control key and also the page-cache key under which the tree
     * is held as JSON for handleScopeTree. INITIALIZE is a page-cache flag that pageInitDeal sets
     * to "yes"; controlLock does nothing until it is set.
     */
    private static final String TREE_VIEWAP = "treeviewap";
    private static final String TREE_VIEWAP_EXEC = "treeviewap_exec";
    private static final String INITIALIZE = "initialize";

    /**
     * Field keys whose change marks the guide as needing a save before the scope tab can be left;
     * judgeWhetherNeedSave checks membership after every property change. The set is built once
     * and cannot be modified.
     */
    private static final Set<String> MARK_NEED_SAVE = createMarkNeedSaveSet();
    private final static Log logger = LogFactory.getLog(MigrateUserGuideFormPlugin.class);
    /**
     * Helpers are cached per plugin instance and created on first use by their getters, each bound
     * to the current view.
     */
    private MigrateUserGuideCheckHelper userguideCheckHelper;
    private MigrateUserGuideExcuteHelper userguideExecuteHelper;

    /**
     * Every event handler in this class depends on these registrations: a new button key handled
     * in click must also be added to the addClickListeners list, and a grid needs
     * addCellClickListener before cellClick sees it. Both trees report clicks here, but
     * treeNodeClick only acts on the scope tree.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 检查树形控件增加事件监听
        TreeView treeView = (TreeView)getView().getControl(TREE_VIEWAP);
        TreeView treeViewExec = (TreeView)getView().getControl(TREE_VIEWAP_EXEC);
        treeView.addTreeNodeClickListener(this);
        treeViewExec.addTreeNodeClickListener(this);
        // F7字段增加监听
        FormUtil.addF7Listener(this, new String[] {"mulmigratescheme", "easorgrangef7"});
        // 按钮事件增加事件监听
        addClickListeners("startcheck", "retrycheck", "interruptcheck", "checkbackground", "startmigrate",
                "interruptmigrate", "migratebackground", "btnprev", "btnnext", "retrymigrate", "checkdetail",
                "sortbydefault", "sortbysequence", "xdbdeal", "updatesequence", "dblinktest", "closetips",
                "migrateschememag", "batchupdateparam", "revertparam", "gocheck","saveparamvalue","gocheckparam");
        // 复杂字段增加点击事件
        EntryGrid checkEntryGrid = (EntryGrid)getView().getControl("checktreeentryentity");
        // cellClick dispatches on the field key alone, so the three grids below share one handler
        // and their field keys must not overlap.
        checkEntryGrid.addCellClickListener(this);

        EntryGrid execEntryGrid = (EntryGrid)getView().getControl("migtreeentryentity");
        execEntryGrid.addCellClickListener(this);

        EntryGrid treeEntry = (EntryGrid)getView().getControl("treeentryentity");
        treeEntry.addCellClickListener(this);
        // 页签增加监听事件
        Tab tab = getView().getControl("guidecontent");
        tab.addTabSelectListener(this);
        Tab tabBar = getView().getControl("tabap");
        tabBar.addTabSelectListener(this);
        // 自定义样式（进度条）
        ProgressBar checkProgressBar = getControl("check_progressbarap");
        // onProgress tells the bars apart by key: the check and execution bars drive work, the two
        // "show" bars refresh percentage text.
        checkProgressBar.addProgressListener(this);
        ProgressBar execProgressBar = getControl("exec_progressbarap");
        execProgressBar.addProgressListener(this);
        // 进度条监听
        ProgressBar checkProgressShow = getControl("check_progressbar_show");
        checkProgressShow.addProgressListener(this);
        ProgressBar execProgressShow = getControl("exec_progressbar_show");
        execProgressShow.addProgressListener(this);
        ProgressBar progressBar = getControl("progressbarap");
        progressBar.addProgressListener(this);

    }

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        // Registers the data-bind listener so that every rebind of the scope grid reapplies the
        // per-row locks in controlLock; hideOperateItemsByExecuteType adds a package-data listener
        // on the execution grid.
        super.initialize();
        EntryGrid entryGrid = (EntryGrid)getView().getControl("treeentryentity");
        entryGrid.addDataBindListener(this);
        // 根据迁移对象配置的执行方式隐藏执行选项卡中相应的操作按钮
        hideOperateItemsByExecuteType();

        String guideFormId = getModel().getDataEntityType().getName();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object projectID = customParams.get("projectid");

        // The entry layout comes from the runtime metadata of the guide entity, with one text
        // column per autoFields entry for this form and project.
        EntryAp dynamicEntryAp = createDynamicEntryAp(guideFormId, projectID);

        EntryGrid paramEntryGrid = (EntryGrid)getView().getControl("checkparamentry");
        // Each generated control is bound to the view and given checkparamentry as its entry key,
        // so its value is read and written per entry row, then appended to the parameter grid's
        // items.
        List<Control> fieldEdits = ((Container)dynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(getView());
            if (fieldEdit instanceof FieldEdit) {
                FieldEdit editField = (FieldEdit)fieldEdit;
                editField.setEntryKey("checkparamentry");
            }
            paramEntryGrid.getItems().add(fieldEdit);
        }
        // 必须调用此方法，字段的控件和模型才能建立映射，由模型id可获取字段控件
        getView().createControlIndex(fieldEdits);
    }

    /**
     * 创建数据后初始化事件
     *
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Chooses how to prefill the model from the show parameters. Only the presence of isCopy
        // is tested, not its value: projectid=100 with isCopy=false still takes the copy branch,
        // projectid=100 without isCopy loads the existing project, and no projectid leaves a blank
        // guide.
        super.afterCreateNewData(e);
        // 获取迁移项目ID
        Object id = getView().getFormShowParameter().getCustomParam("projectid");

        Boolean isCopy = (Boolean)getView().getFormShowParameter().getCustomParam("isCopy");

        // 判断是为复制迁移项目
        if (id != null && isCopy != null) {
            // 设置复制迁移项目相关值
            MigrateUserGuideProjectHelper.setCopyProjectValue(getView());
        } else if (id != null) {
            MigrateUserGuideProjectHelper.setProjectValue(getView());
        }
        // 填充基础信息页签
        this.migrateBaseInfoTab();

        // Builds an index for every scope row so all rows are passed at once; three rows give {0,
        // 1, 2}.
        DynamicObjectCollection scopeEntries = getModel().getEntryEntity("treeentryentity");
        int[] rows = new int[scopeEntries.size()];
        for (int i = 0; i < scopeEntries.size(); i++) {
            // 收集所有行索引
            rows[i] = i;
        }
        // Runs only when the guide was opened for an existing or copied project; a new guide skips
        // the reset of enabled and disabled items.
        if (id != null || isCopy != null) {
            // 重置所有的禁用启用项
            MigrateUserGuideRelationHelper.recordChangeData(getView(), scopeEntries, rows, false);
        }
        // 显示手动页面标识
        showManualPageProcess();
        // 初始化迁移范围区域组织
        migScopeAssign();
    }

    /**
     * 数据加载前处理事件
     *
     * @param e 事件对象
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 页面初始化处理
        pageInitDeal();

        // Same construction of dynamic parameter columns as in initialize, run again before data
        // binding so the grid's items and the control index hold the generated fields when values
        // are bound.
        String guideFormId = getModel().getDataEntityType().getName();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object projectID = customParams.get("projectid");

        EntryAp dynamicEntryAp = createDynamicEntryAp(guideFormId, projectID);

        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("checkparamentry");
        List<Control> fieldEdits = ((Container)dynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(getView());
            if (fieldEdit instanceof FieldEdit) {
                FieldEdit editField = (FieldEdit)fieldEdit;
                // 没有设置EntryKey为迁移引导添加非表体控件动态字段，编辑时没有进行编辑态，造成填写数据不能保存
                editField.setEntryKey("checkparamentry");
            }
            entryGrid.getItems().add(fieldEdit);
        }
        // 必须调用此方法，字段的控件和模型才能建立映射，由模型id可获取字段控件
        getView().createControlIndex(fieldEdits);
    }

    /**
     * 数据加载后处理
     * <p>
     * 迁移项目存在，则同步迁移项目状态至插件缓存中
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        // The project status comes from the page cache; when it is empty, the check and execution
        // helpers are not initialised, but the scope tree and advanced-setting visibility are
        // still set up.
        super.afterBindData(e);
        // 获取迁移项目状态
        String status = getProjectStatus();
        Boolean isCopy = (Boolean)getView().getFormShowParameter().getCustomParam("isCopy");
        if (StringUtils.isNotEmpty(status)) {
            // 根据迁移状态，设置选项卡相关操作按钮
            MigrateUserGuideProjectHelper.setProjectStatus(getView(), status);
            // 初始化检查事件
            getMigrateUserGuideCheckHelper().checkInit(isCopy);
            // 初始化迁移事件
            getMigrateUserGuideExcuteHelper().migrateInit();
        }
        // 设置树形控件样式及数据
        setLTreeStyleAndData();
        // 设置高级设置字段显示
        setAdvancedVisibility();
    }

    /**
     * 点击事件参前处理事件
     *
     * @param evt 点击事件参
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Only the previous and next buttons are validated here; the called methods cancel evt
        // when a rule fails, which stops the click from going on.
        super.beforeClick(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "btnnext":
                btnNextBeforeClick(evt);
                break;
            case "btnprev":
                btnPreBeforeClick(evt);
                break;
            default:
                break;
        }

    }

    /**
     * 点击事件处理
     *
     * @param evt 点击事件参数
     */

    @Override
    public void click(EventObject evt) {
        // Routes button clicks by control key. Check and migration actions go to the helpers, and
        // confirm-style actions pass this plugin so the helpers can attach callbacks to it.
        super.click(evt);
        MigrateUserGuideCheckHelper checkHelper = this.getMigrateUserGuideCheckHelper();
        MigrateUserGuideExcuteHelper migrateHelper = this.getMigrateUserGuideExcuteHelper();
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "migrateschememag":
                schemeManageClick();
                break;
            // 开始检查
            case "startcheck":
                checkHelper.startCheckClick();
                break;
            // 重新检查
            case "retrycheck":
                checkHelper.retryCheckClick();
                break;
            // 转后台
            case "checkbackground":
                checkHelper.checkToBackgroundConfirm(this);
                break;
            // 中断检查
            case "interruptcheck":
                checkHelper.interruptCheckConfirm(this);
                break;
            case "startmigrate":
                migrateHelper.startMigrateClick(this);
                break;
            case "retrymigrate":
                migrateHelper.retryMigrateClick(this);
                break;
            // 转后台
            case "migratebackground":
                migrateHelper.migrateToBackgroundConfirm(this);
                break;
            case "interruptmigrate":
                migrateHelper.interruptMigrateConfirm(this);
                break;
            case "sortbydefault":
            case "sortbysequence":
            case "updatesequence":
                handleSequence(key);
                break;
            case "dblinktest":
                dbLinkTestClick();
                break;
            case "closetips":
                getView().setVisible(Boolean.FALSE, "tipsflex");
                break;
            case "xdbdeal":
                // Opens a fixed external knowledge article in a new browser page.
                getView().openUrl(
                        "https://club.kdcloud.com/knowledge/679623564852651776");
                break;
            case "batchupdateparam":
                openPage("dmw_batchupdate_param");
                break;
            case "revertparam":
                openPage("dmw_revert_checkparam");
                break;
            case "gocheck":
                // 判断用户是否修改参数数据
                boolean isUpdate = checkParamUpdate("gocheck");
                if (!isUpdate) {
                    Tab tab = getView().getControl("tabap");
                    tab.activeTab("tabpageap5");
                }
                break;
            case "gocheckparam":
                // Moves the inner tab back to the parameter page.
                Tab tab1 = getView().getControl("tabap");
                tab1.activeTab("tabpageap");
                break;
            // 参数页签保存按钮
            case "saveparamvalue":
                saveParamDeal();
                break;
            default:
                break;
        }
    }

    private void saveParamDeal() {
        // Validates the parameter rows, then copies the validated values into the saved project.
        // checkParamData fills map with check-item id to value and errorMsgs with problems; any
        // problem stops the save here.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("checkparamentry");
        // 校验参数数据
        Map<String,List<Integer>> errorMsgs = new LinkedHashMap<>(16);
        Map<Long,Object> map = new HashMap<>(16);
        MigrateUserGuideProjectHelper.checkParamData(getView(),entryEntity,map,errorMsgs);

        if(MapUtils.isNotEmpty(errorMsgs)){
            return ;
        }
        // The saved project is loaded fresh, so only its autoparam_tag values change; rows whose
        // check item has no entry in map keep their stored value.
        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(getView());
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(this.getProjectId(), projectFormId);
        DynamicObjectCollection paramEntry = obj.getDynamicObjectCollection("checkparamentry");
        for (DynamicObject entry : paramEntry) {
            DynamicObject check = entry.getDynamicObject("checkitemvar");
            Object value = map.get(check.getPkValue());
            if(value != null){
                entry.set("autoparam_tag", value);
            }
        }
        String proj = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(getView());
        OperationUtils.OperateSingleDynamic("save", proj, obj);
        // Removing isupdatedata means checkParamUpdate and btnPreBeforeClick stop asking to save
        // until another parameter edit sets it again.
        getView().getPageCache().remove("isupdatedata");
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。","MigrateUserGuideFormPlugin_37","imsc-dmw-platform",new Object[] {}));
    }

    // 打开页面
    private void openPage(String form){
        // 权限校验
        if("dmw_batchupdate_param".equals(form)){
            // Each target form is gated by its own permission item on dmw_migrateproject before
            // anything else is checked.
            PermissionHelper.checkPermission(this.getView(),"dmw_migrateproject","4TP+NKO7H64E");
        }
        if("dmw_revert_checkparam".equals(form)){
            PermissionHelper.checkPermission(this.getView(),"dmw_migrateproject","4TP+RZP+11MC");
        }

        EntryGrid paramEntryGrid = getControl("checkparamentry");
        // The action needs at least one selected row in the parameter grid.
        int[] selectedRows = paramEntryGrid.getSelectRows();
        if(selectedRows.length == 0){
            getView().showTipNotification(ResManager.loadKDString("请先选择需修改检查变量参数值的数据。","MigrateUserGuideFormPlugin_34",
                    "imsc-dmw-platform", new Object[]{}));
            return;
        }
        // 校验迁移项目状态
        String projectStatus = getProjectStatus();
        // Project status must be A or C, which the message names as not started and check failed.
        if(!"A".equals(projectStatus) && !"C".equals(projectStatus)){
            getView().showTipNotification(ResManager.loadKDString("仅迁移项目状态为“未开始“或”检查不通过”时，允许使用该操作按钮”。","MigrateUserGuideFormPlugin_35","imsc-dmw-platform",new Object[] {}));
            return;
        }

        // The parameter mapping held as JSON in the page cache is parsed into a map keyed by
        // check-item id, and only the entries for the selected rows are passed on.
        String paramMapping = getView().getPageCache().get("checkParamMapping");
        Map<Long,Map<String,Object>> paramMap = (Map<Long,Map<String,Object>>) JSONObject.parseObject(paramMapping, Map.class);

        Map<Long,Map<String,Object>> filterParamMap = new HashMap<>(16);

        // If any selected row has check status D (passed), the whole action stops with a message
        // naming its one-based row; selecting rows 0 and 2 with row 2 passed gives a message about
        // row 3.
        for (int i : selectedRows) {
            DynamicObject checkItem = (DynamicObject) getModel().getValue("checkitemvar", i);
            String checkStatus = (String) getModel().getValue("checkstatusvar", i);
            Map<String, Object> objects = paramMap.get((Long) checkItem.getPkValue());
            filterParamMap.put((Long) checkItem.getPkValue(),objects);

            if("D".equals(checkStatus)){
               // 状态为通过，不允许打开该页面
            getView().showTipNotification(String.format(ResManager.loadKDString("检查范围变量参数确认第%s行，检查状态为“通过”的分录数据不允许执行该操作。", "MigrateUserGuideFormPlugin_45", "imsc-dmw-platform", new Object[]{}), i + 1));
                return;
            }
        }

        // The modal form receives the filtered parameters and the guide entity name. The
        // close-callback action id equals the form id, so closedCallBack sends
        // dmw_batchupdate_param results to updateCheckParamEntry and dmw_revert_checkparam results
        // to revertCheckParamBatch.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId(form);
        showParam.setCustomParam("checkItemParam",filterParamMap);
        showParam.setCustomParam("guideForm",this.getModel().getDataEntity().getDataEntityType().getName());
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        if("dmw_batchupdate_param".equals(form)){
            showParam.setCloseCallBack(new CloseCallBack(this, "dmw_batchupdate_param"));
        }
        if("dmw_revert_checkparam".equals(form)){
            showParam.setCloseCallBack(new CloseCallBack(this, "dmw_revert_checkparam"));
        }
        getView().showForm(showParam);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Supplies a control when the framework asks for one whose key matches a dynamic parameter
        // field: a new TextEdit bound to the view and the parameter entry. Keys that match no
        // generated field leave e unchanged.
        String guideFormId = getModel().getDataEntityType().getName();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object projectID = customParams.get("projectid");
        Map<String, String> params = MigrateUserGuideProjectHelper.autoFields(guideFormId, projectID);
        for (Map.Entry<String, String> param : params.entrySet()) {
            String number = param.getKey();
            if (StringUtils.equals(number, e.getKey())) {
                TextEdit textEdit = new TextEdit();
                textEdit.setKey(number);
                textEdit.setEntryKey("checkparamentry");
                textEdit.setView(this.getView());
                e.setControl(textEdit);
            }
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // The guide form id comes from the openPageForm custom parameter here, while the other
        // builders use the model's entity name. Only the column list of the built entry is sent to
        // the client.
        super.loadCustomControlMetas(e);
        Object source = e.getSource();
        Map<String, Object> customParams = ((FormShowParameter)source).getCustomParams();
        String form = (String)customParams.get("openPageForm");
        Object projectID = customParams.get("projectid");

        EntryAp entryAp = createDynamicEntryAp(form,projectID);

        Map<String, Object> mapEntry = new HashMap<>();
        // 这里id必须和view中使用的一样，不然会取不到 或者取值不正常
        mapEntry.put("id", "checkparamentry");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }

    /**
     * 动态创建EntryAp
     *
     * @param form 动态表单id
     * @param projectId 当前项目id
     * @return 动态表单的EntryAp对象
     */

    private EntryAp createDynamicEntryAp(String form, Object projectId) {
        // 根据实体编码读取运行时表单及实体元数据
        String entityId = MetadataDao.getIdByNumber("dmw_migrateuserguide_eas", MetaCategory.Entity);
        FormMetadata formmeta = MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        EntityMetadata entitymeta = MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        formmeta.bindEntityMetadata(entitymeta);
        EntryAp entryAp = new EntryAp();
        // Uses the checkparamentry layout from the form metadata; if none is found, the empty
        // EntryAp created above is used.
        for (ControlAp ap : formmeta.getItems()) {
            if (StringUtils.equals(ap.getKey(), "checkparamentry")) {
                entryAp = (EntryAp)ap;
                break;
            }
        }
        // 设置分录标识
        entryAp.setKey("checkparamentry");

        // 添加字段，获取分录并创建添加字段
        Map<String, String> params = MigrateUserGuideProjectHelper.autoFields(form, projectId);
        // autoFields maps field key to display name; each pair becomes an entry column whose
        // EntryFieldAp and TextField share the key as id, so the column binds to the property of
        // the same name registered in registDynamicProps.
        for (Map.Entry<String, String> param : params.entrySet()) {
            String number = param.getKey();
            String name = param.getValue();
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setId(number);
            fieldAp.setKey(number);
            fieldAp.setName(new LocaleString(name));
            // Asks the client to post each edit at once, so propertyChanged can mark the parameter
            // page as modified.
            fieldAp.setFireUpdEvt(true);
            fieldAp.setParentId(entryAp.getId());

            TextField field = new TextField();
            field.setId(number);
            field.setKey(number);
            field.setName(new LocaleString(name));
            fieldAp.setField(field);
            entryAp.getItems().add(fieldAp);
        }

        // 操作列放最后
        List<ControlAp<?>> items = entryAp.getItems();
        // Moves the operation column behind the generated columns. The entry must contain
        // checkoperationvar, otherwise get() throws NoSuchElementException.
        ControlAp<?> controlAp = items.stream().filter(n -> "checkoperationvar".equals(n.getKey())).findFirst().get();
        items.remove(controlAp);
        items.add(controlAp);
        return entryAp;

    }

    /**
     * 获取实体定义
     *
     * @param e 事件对象
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Works on a clone of the original entity type, so the dynamic properties are added only
        // to this form's type; a clone failure is rethrown as DmwBizException.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new DmwBizException(exp, exp.getMessage());
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    private void registDynamicProps(MainEntityType newMainType) {
        // Registers one text property per autoFields entry on the parameter entry, so the model
        // can hold values for the generated columns.
        EntryType entryType = (EntryType)newMainType.getAllEntities().get("checkparamentry");
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object projectID = customParams.get("projectid");
        String guideFormId = getModel().getDataEntityType().getName();
        // 根据变量标识动态注册属性
        Map<String, String> params = MigrateUserGuideProjectHelper.autoFields(guideFormId, projectID);
        for (Map.Entry<String, String> param : params.entrySet()) {

            String number = param.getKey();
            String name = param.getValue();
            TextProp textProp = new TextProp();
            textProp.setName(number);
            textProp.setDisplayName(new LocaleString(name));
            // The properties are not mapped to database columns; the values reach storage through
            // saveParamDeal, which writes them into the project's autoparam_tag.
            textProp.setDbIgnore(true);
            textProp.setAlias("");
            entryType.registerSimpleProperty(textProp);
        }
    }

    /**
     * 前置操作处理
     *
     * @param args 操作事件处理参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Validates entry-row operations against the grid's current row before they run; a failed
        // rule shows a tip and cancels. Every branch that passes ends in checkProjectStatus, which
        // also cancels when the project status is G (completed).
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        String opKey = op.getOperateKey();
        switch (opKey) {
            case "check":
                // A check can run only on rows with status C or A, which the message calls failed
                // or not started.
                int selectRow = getModel().getEntryCurrentRowIndex("checktreeentryentity");
                String checkStatus = (String)this.getModel().getValue("checkstatus", selectRow);
                if (!"C".equals(checkStatus) && !"A".equals(checkStatus)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("仅允许执行不通过或未开始检查项。", "MigrateUserGuideFormPlugin_0", "imsc-dmw-platform", new Object[] {}));
                    args.setCancel(true);
                    return;
                }
                checkProjectStatus(args);
                break;
            case "ignorecheck":
                int selectRowIndex = getModel().getEntryCurrentRowIndex("checktreeentryentity");
                // The entry holds a reference to the check item, so the full item is loaded to
                // read isrequired. Ignoring is allowed only for status C on items that are not
                // required; when no check-item form id is found, this test is skipped.
                DynamicObject checkItemSimple = (DynamicObject)this.getModel().getValue("checkitem", selectRowIndex);
                String chemitemFormId = MigrateUserGuideProjectHelper.getCheckItemFormIdByUserGuide(this.getView());
                if (StringUtil.isNotEmpty(chemitemFormId)) {
                    DynamicObject checkItem =
                            BusinessDataServiceHelper.loadSingle(checkItemSimple.getPkValue(), chemitemFormId);
                    String entryCheckStatus = (String)this.getModel().getValue("checkstatus", selectRowIndex);
                    if (!"C".equals(entryCheckStatus) || checkItem.getBoolean("isrequired")) {
                        getView().showTipNotification(ResManager.loadKDString("仅允许忽略\"未通过且非必须检查通过检查项\"", "MigrateUserGuideFormPlugin_1",
                                "imsc-dmw-platform", new Object[] {}));
                        args.setCancel(true);
                        return;
                    }
                }
                checkProjectStatus(args);
                break;
            case "manualexec":
                // Execution status A, D or E allows a rerun; the system parameter dmwmanualexec
                // lets any status through. Status C with the parameter off is cancelled, with it
                // on it proceeds.
                int excuteSelectRow = getModel().getEntryCurrentRowIndex("migtreeentryentity");
                String migrateStatus = (String)this.getModel().getValue("migratestatus", excuteSelectRow);
                boolean migCondition = "A".equals(migrateStatus) || "D".equals(migrateStatus) || "E".equals(migrateStatus);
                boolean dmwManualExec = CommonUtils.checkParams("dmwmanualexec");
                if (!migCondition && !dmwManualExec) {
                    getView().showTipNotification(
                            ResManager.loadKDString("仅允许执行未迁移、迁移失败、部分成功的集成方案/服务流程。", "MigrateUserGuideFormPlugin_2",
                                    "imsc-dmw-platform", new Object[] {}));
                    args.setCancel(true);
                    return;
                }

                checkProjectStatus(args);
                break;
            case "markcomplete":
                int excuteSelectRowIndex = getModel().getEntryCurrentRowIndex("migtreeentryentity");
                String migrateEntryStatus = (String)this.getModel().getValue("migratestatus", excuteSelectRowIndex);
                // Rows with execute type "2", which hideOperateItemsByExecuteType treats as
                // manual, may also be marked complete in status B; other rows need A, D or E.
                String excuteType = (String)this.getModel().getValue("migrateexecutetype", excuteSelectRowIndex);
                if ("2".equals(excuteType)) {
                    boolean faileFlag = "B".equals(migrateEntryStatus) || "A".equals(migrateEntryStatus)
                            || "D".equals(migrateEntryStatus) || "E".equals(migrateEntryStatus);
                    if (!faileFlag) {
                        getView().showTipNotification(
                                ResManager.loadKDString("仅允许标记完成未迁移、迁移中、迁移失败、部分成功的迁移对象。", "MigrateUserGuideFormPlugin_3"
                                        , "imsc-dmw-platform", new Object[] {}));
                        args.setCancel(true);
                        return;
                    }
                } else {
                    boolean faileFlag = "A".equals(migrateEntryStatus) || "D".equals(migrateEntryStatus) || "E".equals(migrateEntryStatus);
                    if (!faileFlag) {
                        getView().showTipNotification(
                                ResManager.loadKDString("仅允许标记完成未迁移、迁移失败、部分成功的迁移对象。", "MigrateUserGuideFormPlugin_4",
                                        "imsc-dmw-platform", new Object[] {}));
                        args.setCancel(true);
                        return;
                    }
                }
                checkProjectStatus(args);
                break;
            case "revertsingle":
                // Reverting one parameter row needs the revert permission, project status A or C,
                // and a row whose check status is not D.
                PermissionHelper.checkPermission(this.getView(),"dmw_migrateproject","4TP+RZP+11MC");
                String projectStatus = getProjectStatus();
                if (!"A".equals(projectStatus) && !"C".equals(projectStatus)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("仅迁移项目状态为\"未开始\"或\"检查不通过\"时，允许使用该操作按钮。", "MigrateUserGuideFormPlugin_39"
                                    , "imsc-dmw-platform", new Object[] {}));
                    args.setCancel(true);
                    return;
                }
                int currentRow = getModel().getEntryCurrentRowIndex("checkparamentry");
                String paramStatus = (String)this.getModel().getValue("checkstatusvar", currentRow);
                if ("D".equals(paramStatus)) {
                    getView().showTipNotification(ResManager.loadKDString("不能恢复检查状态为“通过”状态检查范围变量参数。"
                            , "MigrateUserGuideFormPlugin_40", "imsc-dmw-platform", new Object[] {}));
                    args.setCancel(true);
                    return;
                }

                checkProjectStatus(args);
                break;
            default:
                break;
        }

    }

    /**
     * 后置操作处理
     * @param afterDoOperationEventArgs 操作参数事件对象
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Carries out each operation after it has passed beforeDoOperation.
        super.afterDoOperation(afterDoOperationEventArgs);
        MigrateUserGuideCheckHelper checkHelper = this.getMigrateUserGuideCheckHelper();
        MigrateUserGuideExcuteHelper migrateExcuteHelper = this.getMigrateUserGuideExcuteHelper();
        FormOperate op = (FormOperate)afterDoOperationEventArgs.getSource();
        String opKey = op.getOperateKey();
        switch (opKey) {
            case "check":
                checkHelper.singleCheck();
                break;
            case "ignorecheck":
                checkHelper.ignoreCheck();
                break;
            case "toisclog":
                checkHelper.viewlog();
                break;
            case "manualexec":
                migrateExcuteHelper.singleMigrate(this);
                break;
            case "markcomplete":
                // 校验标记完成权限
                PermissionHelper.checkPermission(this.getView(),"dmw_migrateproject","4M/HAKWAHJKO");
                int selectRowIndex = getModel().getEntryCurrentRowIndex("migtreeentryentity");
                Object migrateStatus = this.getModel().getValue("migratestatus", selectRowIndex);
                boolean isSucess = migrateExcuteHelper.markComplete();
                if (isSucess) {
                    DynamicObject selectEntryDynObj = this.getModel().getEntryRowEntity(
                            "migtreeentryentity", selectRowIndex);
                    if ("2".equals(selectEntryDynObj.getString("migrateexecutetype"))
                            && "B".equals(migrateStatus)) {
                        DynamicObjectCollection entryColl =
                                getModel().getEntryEntity("migtreeentryentity");
                        // A manual row marked complete while in status B restarts the run when any
                        // row is still neither C nor G; rows C, G and A give one unfinished row
                        // and trigger retryMigrateClick.
                        List<DynamicObject> unCompleteEntryList = entryColl.stream()
                                .filter(o -> !"C".equals(o.getString("migratestatus")) && !"G".equals(o.getString("migratestatus")))
                                .collect(Collectors.toList());
                        // 仍有未完成的分录时重新执行迁移
                        if (!CommonUtils.isNull(unCompleteEntryList)) {
                            migrateExcuteHelper.retryMigrateClick(this);
                        }
                    }
                }
                break;
            case "manualpage":
                int selectRow = getModel().getEntryCurrentRowIndex("migtreeentryentity");
                migrateExcuteHelper.openManualPage(selectRow);
                break;
            case "viewcommunity":
                openMigrateExeCommunityUrl();
                break;
            case "revertsingle":
                revertCheckParamSingle();
                break;
            default:
                break;
        }

    }

    /**
     * Resets the dynamic parameter fields of the current row's check item to their default values.
     * The query returns one record per parameter line, and every grid row with the same check item
     * gets the defaults, not only the current one.
     */
    private void revertCheckParamSingle() {
        // 当前选择行
        int currentRow = getModel().getEntryCurrentRowIndex("checkparamentry");
        // 参数分录
        DynamicObjectCollection paramEntry = getModel().getEntryEntity("checkparamentry");
        // 检查项
        DynamicObject checkItemVar = (DynamicObject)getModel().getValue("checkitemvar",currentRow);
        // 过滤条件
        QFilter filter = new QFilter("id","=",checkItemVar.getPkValue());
        String checkFormId = MigrateUserGuideProjectHelper.getCheckItemFormIdByUserGuide(this.getView());
        // 查询检查项的参数
        DynamicObjectCollection checkItems = QueryServiceHelper.query(checkFormId,"id,paramentry.varsign.number,paramentry.defaultvalue",filter.toArray());

        // 检查项ID：参数名：默认值
        Map<Long,Map<String,Object>> map = new HashMap<>(8);

        // 加载查询结果到Map
        for (DynamicObject checkItem : checkItems) {
            // Groups flattened query rows by check-item id; each parameter is keyed as "imscdmw_"
            // plus its variable sign number, matching the dynamic field keys, so sign X with
            // default "1" sets field imscdmw_X to "1".
            map.putIfAbsent(checkItem.getLong("id"),new HashMap<>(4));
            Map<String, Object> mapParam = map.get(checkItem.getLong("id"));
            mapParam.put("imscdmw_"+checkItem.getString("paramentry.varsign.number"),checkItem.getString("paramentry.defaultvalue"));
        }
        // Values are set through the model row by row, then the grid is refreshed and
        // dealFieldLock re-applies editability.
        for (int i = 0;i < paramEntry.size();i++) {
            DynamicObject entry = paramEntry.get(i);
            DynamicObject check = entry.getDynamicObject("checkitemvar");
            Map<String, Object> paramValue = map.get(check.getPkValue());
            if(MapUtils.isNotEmpty(paramValue)){
                for (Map.Entry<String,Object> paramVar : paramValue.entrySet()) {
                    getModel().setValue(paramVar.getKey(),paramVar.getValue(),i);
                }
            }
        }
        // 重新加载分录数据
        getView().updateView("checkparamentry");
        // 处理字段锁定
        MigrateUserGuideProjectHelper.dealFieldLock(getView());

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the change set is read, so the handlers below see one row and
        // one old and new value.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int row = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            case "migrationmodel":
                // 迁移模式变化处理
                this.migrateModelChanged(name, oldValue);

                break;
            case "beginperiodmonth":
            case "beginperiodyear":
                this.dataChangeDeal(name, oldValue);
                break;
            case "mulmigratescheme":
                this.schemeChangeDeal(name, oldValue);
                break;
            case "easorgrangef7":
                // checkMigrateStatus may revert the field or ask for confirmation; the org-scope
                // text is recomputed in any case.
                this.checkMigrateStatus(name, oldValue);
                migScopeAssign();

                break;
            case "checkrepairtype":
                this.openRepairPage(row, true);
                break;
            case "migbotp":
                MigrateUserGuideRelationHelper.judgeBotpMigration(this.getView(), row, (Boolean)newValue);
                break;
            case "migdap":
                MigrateUserGuideRelationHelper.judgeDapMigration(this.getView(), row, (Boolean)newValue);
                break;
            case "migrecord":
                MigrateUserGuideRelationHelper.judgeRecordMigration(this.getView(), row, (Boolean)newValue);
                break;
            case "enableinvaliddata":
            case "sortnumexec":
            case "disableinvaliddata":
                // Reapplies the enabled and disabled records for the changed scope row only.
                MigrateUserGuideRelationHelper.recordChangeData(this.getView(),
                        getModel().getEntryEntity("treeentryentity"), new int[] {row},
                        false);
                break;
            case "begindate":
                this.verifyDateFormat();
                migScopeAssign();
                break;
            case "advancedset":
                setAdvancedVisibility();
                break;
            default:
                break;
        }

        // After the field-specific handling, a change to a dynamic parameter field that really
        // changes the value marks the parameter page as modified. autoFields here uses the model's
        // entity name and the project id from the page cache.
        Map<String, String> autoFields = MigrateUserGuideProjectHelper.autoFields(
                getModel().getDataEntity().getDataEntityType().getName(), this.getProjectId());

        if(autoFields.containsKey(name) && !Objects.equals(newValue, oldValue)){
            getView().getPageCache().put("isupdatedata", "1");
        }
        // 判断是否需要保存数据
        judgeWhetherNeedSave(name);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Each progress tick reads the check task from the page-cache id check_taskid_cache and
        // its checkitemids custom data, whichever bar fired; only the check bar's branch uses that
        // list.
        ProgressBar progressBar = (ProgressBar)progressEvent.getSource();
        String progressBarKey = progressBar.getKey();
        MigrateUserGuideCheckHelper checkHelper = this.getMigrateUserGuideCheckHelper();
        MigrateUserGuideExcuteHelper migrateHelper = this.getMigrateUserGuideExcuteHelper();
        // 获取检查任务ID及检查项ID
        String checkTaskId = this.getView().getPageCache()
                .get("check_taskid_cache");
        TaskInfo checkTask = ScheduleServiceHelper.queryTask(checkTaskId);
        Map<String, Object> customData = ScheduleHelper.getTaskCustomData(checkTask);
        List<Long> checkItemIdList = (List<Long>)customData.get("checkitemids");
        if ("check_progressbarap".equals(progressBarKey)) {
            checkHelper.checkOnProgress(progressEvent,checkItemIdList);
        } else if ("exec_progressbarap".equals(progressBarKey)) {
            // 更新迁移执行进度
            migrateHelper.execOnProgress(progressEvent);
            // 显示手动页面标识
            showManualPageProcess();
        }else if ("check_progressbar_show".equals(progressBarKey)) {
            checkHelper.setCheckProgressPercent(progressEvent,getProjectStatus());
        } else if ("exec_progressbar_show".equals(progressBarKey)) {
            migrateHelper.setExecProgressPercent(progressEvent,getProjectStatus());
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // The scheme list is filtered by migration mode, and the org-range list gets the chosen
        // connection's id through a custom parameter and list plugin.
        if ("mulmigratescheme".equals(name)) {
            migrateSchemeF7(beforeF7SelectEvent);
        } else if ("easorgrangef7".equals(name)) {
            // 传入连接信息id，组织范围根据连接信息进行过滤
            long dbLinkId = DynamicObjectUtils.getPkValue((DynamicObject)getModel().getValue("dblink"));
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setCustomParam("linkId", dbLinkId);
            formShowParameter.addCustPlugin("kd.imsc.dmw.plugin.formplugin.eas.DmwEasOrgRangeListPlugin");

        }

    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Resets the common toolbar on every tab switch: previous and next are shown, every check,
        // migrate and parameter action is hidden, and both display progress bars are stopped. Each
        // case then turns on what its tab needs. The outer wizard tabs and the inner check tabs
        // share this listener.
        String tabKey = tabSelectEvent.getTabKey();
        getView().setVisible(Boolean.TRUE, "btnprev", "btnnext");// 显示上一步 下一步按钮
        getView().setVisible(Boolean.FALSE, "startcheck", "retrycheck", "interruptcheck", "checkbackground",
                        "startmigrate", "interruptmigrate", "retrymigrate", "migratebackground","check_progressbar_show",
                        "exec_progressbar_show", "migrateinfoflex","gocheck","gocheckparam","saveparamvalue");

        String projectStatus = getProjectStatus();
        ProgressBar checkProgressShow = (ProgressBar)getView().getControl("check_progressbar_show");
        checkProgressShow.stop();
        ProgressBar execProgressShow = (ProgressBar)getView().getControl("exec_progressbar_show");
        execProgressShow.stop();
        switch (tabKey) {
            case "tabpageap1":
                this.getView().setVisible(Boolean.FALSE, "btnprev", "migscopeflex");
                this.getView().setVisible(Boolean.TRUE, "migrateinfoflex");
                migrateBaseInfoTab();
                String status = getProjectStatus();
                // On the base-info tab the migration illustration can be edited only in project
                // statuses A to D.
                boolean isEnable = "A".equals(status) || "B".equals(status) || "C".equals(status) || "D".equals(status);
                getView().setEnable(isEnable, "migrateillustrate");
                break;
            case "tabpageap2":
                getView().setVisible(Boolean.FALSE, "migscopeflex");

                break;
            case "tabpageap3":
                // 设置修复说明字段可编辑性
                IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod("checktreeentryentity", "setColEditorProp",
                        new Object[] {"repairillust", "sx", false});
                clientViewProxy.invokeControlMethod("checktreeentryentity", "setColEditorProp",
                        new Object[] {"checkdetail_show", "sx", false});
                MigrateUserGuideProjectHelper.setProjectStatus(getView(), projectStatus);
                getView().setVisible(Boolean.TRUE, "check_progressbar_show");
                checkProgressShow.start();
                setMigScopeVisibility();
                // For statuses F, E, H and G the start and retry check buttons are shown but
                // disabled.
                if ("F".equals(projectStatus) || "E".equals(projectStatus) ||"H".equals(projectStatus)||"G".equals(projectStatus)) {
                    getView().setVisible(Boolean.TRUE, "startcheck", "retrycheck");
                    getView().setEnable(Boolean.FALSE, "startcheck", "retrycheck");
                }

                // 设置变量参数字段可编辑性
                MigrateUserGuideProjectHelper.dealFieldLock(this.getView());
                getView().updateView("checkparamentry");
                // 处理参数按钮权限
                checkParamStatusLockDeal(projectStatus);
                // 处理tab显示位置
                String name = this.getModel().getDataEntity().getDataEntityType().getName();
                // Parameter handling applies only to the guide entity dmw_migrateuserguide_eas. In
                // status A with parameter rows, the parameter page opens first with its own
                // buttons; with no rows, that page and its button are hidden and the check list
                // opens. Other statuses open the check list, hiding the parameter page when there
                // are no rows.
                if("dmw_migrateuserguide_eas".equals(name)){
                        // 显示检查变量参数设置按钮组
                    this.getView().setVisible(Boolean.TRUE,"gocheckparam");
                    Tab tabar = this.getView().getControl("tabap");
                    DynamicObjectCollection check = this.getModel().getDataEntity(true).getDynamicObjectCollection("checkparamentry");
                    if("A".equals(projectStatus)){
                        if(CollectionUtils.isEmpty(check)){
                            tabar.activeTab("tabpageap5");
                            this.getView().setVisible(Boolean.FALSE,"tabpageap","gocheckparam");
                        }else{
                            checkParamPage();
                            MigrateUserGuideProjectHelper.checkItemParamPageDeal(this.getView());
                            this.getView().setVisible(Boolean.TRUE,"tabpageap");
                            tabar.activeTab("tabpageap");
                        }
                    }else{
                        if(CollectionUtils.isEmpty(check)){
                            this.getView().setVisible(Boolean.FALSE,"tabpageap","gocheckparam");
                        }
                        tabar.activeTab("tabpageap5");
                    }
                }

                break;
            case "tabpageap4":
                // The execution tab is the last step, so next is hidden; start and background
                // buttons appear only in statuses D and A.
                this.getView().setVisible(Boolean.FALSE, "btnnext");
                this.getView().setVisible(Boolean.TRUE, "exec_progressbar_show");
                setMigScopeVisibility();
                setExecEntryVisibility();
                MigrateUserGuideProjectHelper.setProjectStatus(getView(), projectStatus);
                execProgressShow.start();
                if ("D".equals(projectStatus) || "A".equals(projectStatus)) {
                    this.getView().setVisible(Boolean.TRUE, "startmigrate", "migratebackground");

                }
                break;
            case "tabpageap5":
                MigrateUserGuideProjectHelper.setProjectStatus(getView(), projectStatus);
                // 存在检查参数时显示跳转参数页签按钮
                DynamicObjectCollection check = this.getModel().getDataEntity(true).getDynamicObjectCollection("checkparamentry");
                // The jump-to-parameters button appears only when parameter rows exist.
                if(kd.bos.util.CollectionUtils.isNotEmpty(check)){
                    this.getView().setVisible(Boolean.TRUE,"gocheckparam");
                }
                if ("F".equals(projectStatus) || "E".equals(projectStatus) ||"H".equals(projectStatus)||"G".equals(projectStatus)) {
                    getView().setVisible(Boolean.TRUE, "startcheck", "retrycheck");
                    getView().setEnable(Boolean.FALSE, "startcheck", "retrycheck");
                }
                // 检查参数页面检查状态的修改判断
                checkParamUpdate("tabpageap5");
                break;
            case "tabpageap":
                // The parameter page shows save and go-to-check buttons and applies the
                // status-based enabling.
                MigrateUserGuideProjectHelper.setProjectStatus(getView(), projectStatus);
                // 设置参数页签按钮显隐
                checkParamPage();
                // 处理按钮权限
                checkParamStatusLockDeal(projectStatus);
                break;

            default:
                break;
        }
    }

    /**
     * 判断是否需要保存数据
     * @param mark 字段标识
     */
    private void judgeWhetherNeedSave(String mark) {
        // advancedset is in MARK_NEED_SAVE, so it first sets isNeedSave to "yes"; in statuses E,
        // G, F or H it is then set back to "no", so toggling advanced settings on a migrated
        // project asks for no save.
        if(MARK_NEED_SAVE.contains(mark)){
            getView().getPageCache().put("isNeedSave","yes");
        }
        if("advancedset".equals(mark)){
            String status = this.getProjectStatus();
            if ("E".equals(status) || "G".equals(status) || "F".equals(status)||"H".equals(status)) {
                getView().getPageCache().put("isNeedSave","no");
            }

        }

    }

    private void checkParamPage(){
     // Hides the check actions and next button and shows go-to-check and save on the parameter
     // page.
     getView().setVisible(Boolean.FALSE,"startcheck","gocheckparam","retrycheck","checkbackground","btnnext","gocheckparam");
     getView().setVisible(Boolean.TRUE,"gocheck","saveparamvalue");
    }

    // 判断用户是否修改参数数据
    private boolean checkParamUpdate(String key){
        // Returns true and opens a Yes/No save prompt, carrying key as custom value, when
        // parameter edits are pending and isclickcheck is not set. The No branch of
        // callback_isupdatedata sets isclickcheck after switching to the check list, so a later
        // pass here skips the prompt once and clears the flag.
        IPageCache pageCache = getView().getPageCache();
        String isClickCheckItem = pageCache.get("isclickcheck");
        String value = pageCache.get("isupdatedata");
        if("1".equals(value) && !"1".equals(isClickCheckItem)){
            Tab tabar1 = this.getView().getControl("tabap");
            tabar1.activeTab("tabpageap");
            String msg = ResManager.loadKDString("该页签数据已被修改，是否确认保存修改数据？",
                    "MigrateUserGuideFormPlugin_38", "imsc-dmw-platform", new Object[] {});
            this.getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("callback_isupdatedata"),null, key);
            return true;
        }else{
            // 清除点击检查标识缓存
            pageCache.remove("isclickcheck");
        }
        return false;
    }

    // 处理检查按钮权限（参数页签相关按钮）
    private void checkParamStatusLockDeal(String projectStatus) {
        // Batch update and revert are enabled only in statuses A and C; saving parameters is also
        // allowed in status B.
        if ("A".equals(projectStatus) || "C".equals(projectStatus)) {
            getView().setEnable(Boolean.TRUE, "batchupdateparam");
            getView().setEnable(Boolean.TRUE, "revertparam");
        }else{
            getView().setEnable(Boolean.FALSE, "batchupdateparam");
            getView().setEnable(Boolean.FALSE, "revertparam");
        }

        if ("A".equals(projectStatus) || "C".equals(projectStatus) ||"B".equals(projectStatus)) {
            getView().setEnable(Boolean.TRUE, "saveparamvalue");
        }else{
            getView().setEnable(Boolean.FALSE, "saveparamvalue");
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Only clicks on the scope tree rebuild the scope entries.
        TreeView treeView = (TreeView)evt.getSource();
        if (treeView.getKey().equals(TREE_VIEWAP)) {
            handleScopeTree();

        }
    }

    // 单元格单击事件处理
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Dispatches on the clicked field; other fields are ignored.
        String fieldKey = cellClickEvent.getFieldKey();
        int row = cellClickEvent.getRow();

        switch (fieldKey) {
            case "repairillust":
                this.openRepairPage(row, false);
                break;
            case "community_show":
                this.openCommunityUrl(row);
                break;
            case "repaircolumn_show":
                this.execRepair(row);
                break;
            case "repairlog_show":
                this.openLogPage(row);
                break;
            case "checkrepairtype":
                // Clicking the repair-type cell re-lists every repair type as a visible option
                // before the user picks one.
                this.setRepairTypeVisible(row);
                break;
            case "checkdetail_show":

                this.openCheckDetailPage(row);
                break;
        }

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    // 确认框回调事件
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles every confirm box of the form by callback id; most branches act only on a Yes
        // result.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MigrateUserGuideCheckHelper checkHelper = this.getMigrateUserGuideCheckHelper();
        MigrateUserGuideExcuteHelper migrateHelper = this.getMigrateUserGuideExcuteHelper();
        MigrateSortNumExecHelper lTreeHelper = new MigrateSortNumExecHelper(this.getView());
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case PROJECT_SAVE_CALLBACK:
                // On Yes the scope rows are ordered by execution number before the check and
                // execution entries are built from them, then the guide is saved. Only a
                // successful save clears the dirty flag, moves to the check tab and clears
                // schemeIsChanged and isNeedSave.
                if (MessageBoxResult.Yes.equals(result)) {
                    // 重新排序，设定Seq值
                    lTreeHelper.sortByExecNum(getModel().getEntryEntity("treeentryentity"),
                            "dmw_migrateproject");

                    // 设置检查执行数据
                    MigrateUserGuideRelationHelper.buildCheckAndExecEntries(this.getView());
                    // 保存当前单据
                    boolean isSuccess = MigrateUserGuideProjectHelper.saveProject(this.getView());
                    if (isSuccess) {
                        // 切换到检查页签
                        this.getView().getModel().setDataChanged(false);
                        Tab tab = this.getView().getControl("guidecontent");
                        tab.activeTab("tabpageap3");
                        // 清除方案变更及需保存标识
                        getView().getPageCache().put("schemeIsChanged", null);
                        getView().getPageCache().put("isNeedSave", null);
                    }
                }
                break;
            case MODEL_UPDATE_CALLBACK:
                modelUpdateCallBack(messageBoxClosedEvent);
                break;
            case DATA_UPDATE_CALLBACK:
                dataUpdateCallBack(messageBoxClosedEvent);

                break;
            case CHECK_TO_BACKGROUND_CONFIRM:
                // Both background confirmations go through the check helper's toBackground, each
                // with the task id stored in its own model field.
                String checkTaskId = (String)this.getModel().getValue("checktaskid");
                checkHelper.toBackground(messageBoxClosedEvent, checkTaskId);
                break;
            case MIGRATE_TO_BACKGROUND_CONFIRM:
                String execTaskId = (String)this.getModel().getValue("exectaskid");
                checkHelper.toBackground(messageBoxClosedEvent, execTaskId);
                break;
            case "interruptCheckConfirm":
                checkHelper.interruptCheck(messageBoxClosedEvent);
                break;
            case INTERRUPT_MIGRATE_CONFIRM:
                migrateHelper.interruptMigrate(messageBoxClosedEvent);
                break;
            case "callback_execnum":
                if (MessageBoxResult.Yes.equals(result)) {
                    lTreeHelper.sortByDefault(getModel().getEntryEntity("treeentryentity"),
                            "dmw_migrateproject");
                    getView().getPageCache().put("isNeedSave", "yes");
                }
                break;
            case "manualpage":
                if (MessageBoxResult.Yes.equals(result)) {
                    // The custom value is the one-based seq of the manual row set by
                    // showManualPageProcess; seq "3" opens row index 2.
                    String customValue = messageBoxClosedEvent.getCustomVaule();
                    if (StringUtils.isNotEmpty(customValue)) {
                        getMigrateUserGuideExcuteHelper().openManualPage(Integer.parseInt(customValue) - 1);
                    }
                }
                break;
            case "callback_isupdatedata":
                // No navigates without saving: from previous to the scope tab, from go-to-check or
                // a tab switch to the check list with isclickcheck set. Any other answer saves.
                // isupdatedata stays set on No, so a later check can prompt again.
                if(MessageBoxResult.No.equals(result)){
                    String customValue = messageBoxClosedEvent.getCustomVaule();
                    if (StringUtils.isNotEmpty(customValue)) {
                        if("btnprev".equals(customValue)){
                            Tab tab = this.getView().getControl("guidecontent");
                            tab.activeTab("tabpageap2");
                        }else if("gocheck".equals(customValue) || "tabpageap5".equals(customValue)){
                            // 页面跳转到检查页
                            Tab tabar = this.getView().getControl("tabap");
                            tabar.activeTab("tabpageap5");
                            getView().getPageCache().put("isclickcheck","1");
                        }
                    }
                }else{
                    this.saveParamDeal();
                }
                break;
            default:
                break;

        }
    }

    // 关闭回调事件处理
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A child form closed without return data does nothing; otherwise the action id picks the
        // handler.
        super.closedCallBack(closedCallBackEvent);
        String eventActionId = closedCallBackEvent.getActionId();
        Object retData = closedCallBackEvent.getReturnData();
        Map<String, Object> map = (Map<String, Object>)retData;
        if (retData == null) {
            return;
        }
        switch (eventActionId) {
            case "dmw_repair_description":
                repairDescription(map);
                break;
            case "dmw_repair_confirm":
                repairConfirm(map);
                break;
            case "dmw_exec_progress":
                repairProgress(map);
                break;
            // Both resource-import forms end by refreshing the scheme cells and the execution
            // grid.
            case "dmw_res_import_manual":
            case "dmw_res_import_online":
                updateEntry();
                break;
            case "dmw_batchupdate_param":
                // 批量更新检查变量参数值
                updateCheckParamEntry(map);
                break;
            case "dmw_revert_checkparam":
                // 批量恢复检查变量参数值
                revertCheckParamBatch(map);
                break;

            default:
                break;
        }
    }
    /**
     * 单据界面释放
     *
     * @param e 事件对象
     */
    @Override
    public void pageRelease(EventObject e) {
        // In edit status the "modify" mutex on the project is released for the projectid show
        // parameter; view status holds none to release.
        Object id = getView().getFormShowParameter().getCustomParam("projectid");
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT == status) {//编辑态
           String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(this.getView());
            if (StringUtil.isNotEmpty(projectFormId)){
                MutexHelper.release(projectFormId, "modify", String.valueOf(id));
            }
        }
    }

    /**
     * 分录加载后处理
     *
     * @param e 处理后参数事件
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Each rebind of the scope grid reapplies the per-row locks.
        EntryGridBindDataListener.super.entryGridBindData(e);
        // 根据迁移方案中勾选的分录锁定控件
        controlLock();
    }

    /**
     * 让选择项为修改的分录重新绑定数据
     *
     */
    private void updateEntry() {
        // Refreshes the scheme cell of each scope row whose scheme id is in the list held as JSON
        // under schemeIdList, then the whole execution grid.
        String tempStr = getView().getPageCache().get("schemeIdList");
        List<Long> schemeIdList = JSON.parseObject(tempStr,List.class);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject scheme = entry.getDynamicObject("scheme");
            if(!CommonUtils.isNull(scheme)) {
                if (schemeIdList.contains(scheme.getLong("id"))) {
                    getView().updateView("scheme", i);
                }
            }
        }
        getView().updateView("migtreeentryentity");
    }

    /**
     * 处理迁移范围树
     */
    private void handleScopeTree() {
        // Rebuilds the scope entries for the clicked node and all nodes below it. The tree is read
        // back from the JSON held under TREE_VIEWAP, and the clicked node is matched by the tree's
        // focus node id.
        TreeView treeView = (TreeView)getView().getControl(TREE_VIEWAP);
        TreeView.TreeState treeState = treeView.getTreeState();
        // 获取所点击的树节点ID
        String selectNodeId = treeState.getFocusNodeId();
        TreeNode rootNode = JSON.parseObject(getPageCache().get(TREE_VIEWAP), TreeNode.class);
        TreeNode clickedNode = foundTreeNode(selectNodeId, rootNode);
        // 选中节点及其子节点ID集合
        List<Long> selectNodeIds = new ArrayList<>(16);
        if (clickedNode != null) {
            this.setChildrenNodeIds(clickedNode, selectNodeIds);

            if (!CommonUtils.isNull(selectNodeIds)) {
                long migrateProjectId = MigrateUserGuideProjectHelper.getCurrentMigrationProjectId(this.getView());
                String schemeIsChanged = getView().getPageCache().get("schemeIsChanged");
                // 迁移项目存在且迁移方案未被修改过，使用构建迁移项目分录逻辑
                if (migrateProjectId != 0 && !"yes".equals(schemeIsChanged)) {
                    boolean isModify = MigrateUserGuideProjectHelper.isEntryChanged(this.getView(), migrateProjectId);
                    String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(this.getView());
                    if (StringUtil.isNotEmpty(projectFormId)){
                        DynamicObject migrateProject =
                                BusinessDataServiceHelper.loadSingle(migrateProjectId, projectFormId);
                        DynamicObjectCollection migrateExecEntries =
                                MigrateUserGuideProjectHelper.buildMigObjFromProject(getView(), migrateProject, isModify);
                        MigrateUserGuideProjectHelper.buildScopeEntry(this.getView(), migrateExecEntries,
                                new ArrayList<>(selectNodeIds), "dmw_migrateproject");
                        // 按执行排序号排序后构建分录
                        List<DynamicObject> sortEntryList = migrateExecEntries.stream().filter(n -> {
                            String value = n.getString("sortnumexec");
                            return value != null && !value.isEmpty();
                        }).sorted(Comparator.comparing(n -> new BigDecimal(n.getString("sortnumexec"))))
                                .collect(Collectors.toList());
                        MigrateUserGuideProjectHelper.buildScopeEntryBySortEntryList(getView(), sortEntryList,
                                new ArrayList<>(selectNodeIds), "dmw_migrateproject");
                    }

                } else {// 否则使用新增迁移方案分录的逻辑
                    MigrateUserGuideProjectHelper.buildScopeEntry(this.getView(),
                            MigrateUserGuideProjectHelper.buildMigObjFromMulScheme(getView(), true),
                            new ArrayList<>(selectNodeIds), "dmw_migratescheme");
                }
            }

        }
    }

    /**
     * 模型修改框回调事件
     *
     * @param messageBoxClosedEvent 确认框关闭事件
     */
    private void modelUpdateCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Yes resets the project to status A and clears scheme, org range and start date so the
        // scope is chosen again for the new mode. No writes back the cached old value between
        // beginInit and endInit.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            MigrateUserGuideProjectHelper.setProjectStatus(getView(), "A");
            getView().setEnable(Boolean.TRUE, "startcheck");
            // 清空迁移方案（多选基础资料）的值，组织范围（多选基础资料）的值，迁移起始期间修改为空
            getModel().setValue("mulmigratescheme", null);
            getModel().setValue("easorgrangef7", null);
            // The start date is set to a single space, not null.
            getModel().setValue("begindate", " ");
            // When a target mode was cached, it is written with initValue and the wizard returns
            // to the base-info tab.
            String value = this.getView().getPageCache().get(MIGRATION_MODEL_CHANGE_KEY);
            if (StringUtils.isNotEmpty(value)) {
                getModel().initValue("migrationmodel", value);
                this.getView().updateView("migrationmodel");
                Tab tab = this.getView().getControl("guidecontent");
                tab.activeTab("tabpageap1");
            }
        } else {
            // 恢复字段值
            String key = this.getView().getPageCache().get(MIGRATION_MODEL_OLD_KEY);
            // Restores whichever field setOldValue recorded, using its text form.
            String value = this.getView().getPageCache().get(MIGRATION_MODEL_OLD_VALUE);
            // 在将该组件初始化之前将这些通知数据绑定器设置为暂停，直到完成初始化之后再恢复，
            getModel().beginInit();
            getModel().setValue(key, value);
            getModel().endInit();
            this.getView().updateView(key);
        }
    }

    /**
     * 在树形结构中找到ID为selectNodeId的节点
     * @param selectNodeId 选中的节点ID
     * @param rootNode 树形结构的根节点
     * @return ID为selectNodeId的节点
     */
    private TreeNode foundTreeNode(String selectNodeId, TreeNode rootNode) {
        // Depth-first search in preorder that returns the first node whose id equals selectNodeId,
        // or null when the root is null or no node matches.
        if(rootNode != null){
            if(rootNode.getId().equals(selectNodeId)){
                return rootNode;
            }else{
                if(rootNode.getChildren() != null){
                    for (int i = 0; i < rootNode.getChildren().size(); i++) {
                        TreeNode tempTreeNode = foundTreeNode(selectNodeId, (TreeNode)rootNode.getChildren().get(i));
                        if(tempTreeNode != null){
                            return tempTreeNode;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 递归查找子节点的id
     *
     * @param rootNode 根节点
     * @param selectNodeIds 选中的所有子ID
     */
    private void setChildrenNodeIds(TreeNode rootNode, List<Long> selectNodeIds) {
        // Collects ids in preorder: a tree 0 with children 5 (child 7) and 6 gives [0, 5, 7, 6].
        // Every node id must parse as a long, otherwise Long.parseLong throws
        // NumberFormatException.
        selectNodeIds.add(Long.parseLong(rootNode.getId()));
        if(rootNode.getChildren() != null){
            for (int i = 0; i < rootNode.getChildren().size(); i++) {
                this.setChildrenNodeIds((TreeNode)rootNode.getChildren().get(i), selectNodeIds);
            }
        }

    }

    /**
     * 打开手工修复说明页面
     *
     * @param row 选中行
     * @param isClear 是否清空已选修复说明
     */
    private void openRepairPage(int row, boolean isClear) {
        // Opens the repair-description dialog only for rows with check status C and a check item.
        // The dialog gets the repair methods of the row's current repair type, keyed by entry id;
        // the row index is cached under checkEntryRow because the close callback only returns the
        // dialog's data.
        DynamicObjectCollection checkItemList = this.getModel().getEntryEntity("checktreeentryentity");
        DynamicObject checkItem = checkItemList.get(row).getDynamicObject("checkitem");
        String checkStatus = checkItemList.get(row).getString("checkstatus");
        if ("C".equals(checkStatus) && checkItem != null) {
            String checkRepairType = checkItemList.get(row).getString("checkrepairtype");
            DynamicObjectCollection checkItemEntries = checkItem.getDynamicObjectCollection("entryentity");
            Map<Object, Map<String, Object>> repairMethod = new HashMap<>(8);
            for (DynamicObject item : checkItemEntries) {
                if (checkRepairType.equals(item.getString("checkrepairtype"))) {
                    Map<String, Object> map = new HashMap<>(4);
                    map.put("repairillust", item.getString("repairillust"));
                    map.put("issupportrepair", item.get("issupportrepair"));
                    map.put("community", item.get("community"));
                    map.put("repairpage", item.get("repairpage"));
                    repairMethod.put(item.getPkValue(), map);
                }
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("dmw_repair_description");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("checkItemEntries", repairMethod);
            // 传入当前的修复逻辑说明
            parameter.setCustomParam("repairillust", this.getModel().getValue("repairillust", row));
            this.getView().getPageCache().put("checkEntryRow", String.valueOf(row));
            parameter.addCustPlugin("kd.imsc.dmw.plugin.formplugin.eas.RepairMethodEditPlugin");
            parameter.setCloseCallBack(
                    new CloseCallBack(this, "dmw_repair_description"));
            this.getView().showForm(parameter);
            // With isClear, set when the repair type changed, the chosen description and ids are
            // cleared in the model and in the saved project, and the new repair type is saved
            // there.
            if (isClear) {
                String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(this.getView());
                if(StringUtil.isNotEmpty(projectFormId)){
                    Long projectId = getProjectId();
                    DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, projectFormId);
                    DynamicObjectCollection checkItemEntry = project.getDynamicObjectCollection("checktreeentryentity");
                    checkItemEntry.get(row).set("repairillust", "");
                    checkItemEntry.get(row).set("repairids", "");
                    checkItemEntry.get(row).set("checkrepairtype", checkItemList.get(row).get("checkrepairtype"));
                    this.getView().getModel().setValue("repairillust", "", row);
                    this.getView().getModel().setValue("repairids", "", row);
                    SaveServiceHelper.save(new DynamicObject[] {project});

                }

            }
        }

    }

    /**
     * 打开修复解决方案社区链接
     *
     * @param row 选中行
     */
    private void openCommunityUrl(int row) {
        DynamicObjectCollection checkItemList = this.getModel().getEntryEntity("checktreeentryentity");
        String url = checkItemList.get(row).getString("community");
        // An empty address opens nothing.
        if ("".equals(url)) {// 路径为空时不处理
            return;
        }
        this.getView().openUrl(url);
    }

    /**
     * 打开迁移 解决方案社区链接
     *
     */
    private void openMigrateExeCommunityUrl() {
        // Uses the execution grid's current row to find the community address.
        int selectRow = this.getModel().getEntryCurrentRowIndex("migtreeentryentity");
        DynamicObjectCollection migExeEntryColl =
                getModel().getEntryEntity("migtreeentryentity");
        String url = migExeEntryColl.get(selectRow).getString("migratecommunity");
        if ("".equals(url)) {// 路径为空时不处理
            return;
        }
        this.getView().openUrl(url);
    }

    // 执行修复
    private void execRepair(int row) {
        // 权限校验
        PermissionHelper.checkPermission(this.getView(),"dmw_migrateproject","4LZ195+J5E30");
        // Passing null only shows the tip and returns false for a completed project, since there
        // is no event to cancel.
        boolean isContinue = checkProjectStatus(null);
        if (!isContinue) {// 项目状态为“已完成”，不执行修复操作
            return;
        }
        DynamicObjectCollection checkItemList = this.getModel().getEntryEntity("checktreeentryentity");
        String repairColumn = checkItemList.get(row).getString("repaircolumn");
        String checkStatus = checkItemList.get(row).getString("checkstatus");
        String repairIllust = checkItemList.get(row).getString("repairillust");
        String repairType = checkItemList.get(row).getString("checkrepairtype");
        String repairPage = checkItemList.get(row).getString("repairpage");
        String repairOp = checkItemList.get(row).getString("repaircolumn_show");

        // Repair runs only on failed rows (status C) that show a repair operation and have a
        // repair description; type A with a handleRepair column also needs a repair page.
        if (!"C".equals(checkStatus) || StringUtil.isEmpty(repairOp)) {
            return;
        }
        if (StringUtil.isNull(repairIllust)) {
            getView().showTipNotification(
                    ResManager.loadKDString("修复逻辑说明为空。", "MigrateUserGuideFormPlugin_5", "imsc-dmw-platform", new Object[] {}));
            return;
        }
        if ("A".equalsIgnoreCase(repairType) && StringUtil.isEmpty(repairPage)
                && "handleRepair".equals(repairColumn)) {
            getView().showTipNotification(
                    ResManager.loadKDString("该检查项手工修复页面为空。", "MigrateUserGuideFormPlugin_33", "imsc-dmw-platform",
                            new Object[] {}));
            return;
        }
        // oneKeyRepair opens a confirm dialog whose close callback leads to repairConfirm;
        // handleRepair opens a page directly, the source-system page for type B and the configured
        // page for other types.
        if ("oneKeyRepair".equals(repairColumn)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("dmw_repair_confirm");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // 选择的行
            parameter.setCustomParam("row", row);
            parameter.addCustPlugin("kd.imsc.dmw.plugin.formplugin.eas.RepairConfirmEditPlugin");
            parameter.setCloseCallBack(
                    new CloseCallBack(this, "dmw_repair_confirm"));
            this.getView().showForm(parameter);
        } else if ("handleRepair".equals(repairColumn)) {
            CheckItemLog checkItemLog = this.getCheckItemLog(row);
            DynamicObject checkItemObj = this.getModel().getEntryEntity("checktreeentryentity")
                    .get(row).getDynamicObject("checkitem");
            if("B".equals(repairType)){
                handFixSrcSys(checkItemLog,checkItemObj);
            }else{
                // 原单修复页面打开
                MigrateCheckItemHelper.openXhFixPage(this.getView(), repairPage, checkItemLog);
            }

        }
    }
        /**
         * 打开检查明细页面
         *
         * @param row 选中行
         */
        private void openCheckDetailPage ( int row){
            // 获取检查项日志
            CheckItemLog checkItemLog = getCheckItemLog(row);
            // The log is loaded from the saved project first; the detail page opens only when the
            // check-detail display field has text.
            String checkDetail = (String)this.getModel().getValue("checkdetail_show");
            if (StringUtil.isNotEmpty(checkDetail)) {
                MigrateCheckItemHelper.openCheckDetailPage(this.getView(), checkItemLog);
            }

        }

        // 获取检查明细日志 checkresultresponse_tag
        private CheckItemLog getCheckItemLog (int row){
            // Returns an empty log when no project form id is found or the row has no stored
            // response; otherwise parses the JSON in checkresultresponse_tag. The page row index
            // is used on the saved project's check entries, so both must be in the same order.
            CheckItemLog checkItemLog = new CheckItemLog();
            String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(this.getView());
            if(StringUtil.isNotEmpty(projectFormId)){
                Long projectId = getProjectId();
                DynamicObject projectEas = BusinessDataServiceHelper.loadSingle(projectId, projectFormId);
                DynamicObjectCollection checkEntryEntity = projectEas.getDynamicObjectCollection("checktreeentryentity");
                String result = checkEntryEntity.get(row).getString("checkresultresponse_tag");
                if (StringUtils.isNotEmpty(result)) {
                    checkItemLog = JSON.parseObject(result, CheckItemLog.class);
                }
            }
            return checkItemLog;

        }

    /**
     * 打开源头系统手工修复界面
     * @param checkItemLog 检查项日志
     * @param checkItemObj 检查项对象
     */
    private void handFixSrcSys(CheckItemLog checkItemLog, DynamicObject checkItemObj) {
            // The check-item form id comes from the item's own type name; the connection id is
            // passed with it.
            if(checkItemObj != null){
                String checkItemFormId = checkItemObj.getDynamicObjectType().getName();
                long dbLinkId = DynamicObjectUtils.getPkValue((DynamicObject) getModel().getValue("dblink"));
                MigrateCheckItemHelper.openHandFixPage(this.getView(),checkItemLog,dbLinkId,checkItemFormId);
            }

    }

    /**
         * 打开修复日志页面
         * @param row 选中的行
         */
        private void openLogPage (int row){
            // Shows repair logs for the row's check item in the current project: a list in a new
            // tab for several, the single log read-only in a modal for one, and a tip for none.
            // Rows without a log label or without a log form id are skipped.
            DynamicObjectCollection checkItemList = this.getModel().getEntryEntity("checktreeentryentity");
            if (StringUtil.isEmpty(checkItemList.get(row).getString("repairlog_show"))) {
                return;
            }
            String repairLogFormId = MigrateUserGuideProjectHelper.getRepairLogFormIdByUserGuide(this.getView());
            if(StringUtil.isEmpty(repairLogFormId)){
                return;
            }
            DynamicObject checkItem = checkItemList.get(row).getDynamicObject("checkitem");
            Long checkItemId = (Long)checkItem.getPkValue();
            QFilter logFilter = new QFilter("checkitem", "=", checkItemId);
            // log表存在多条记录，因此需要筛选迁移项目与当前项目相同的数据
            logFilter.and("migrateproject", "=", this.getProjectId());
            List<Object> logIdList =
                    QueryServiceHelper.queryPrimaryKeys(repairLogFormId, new QFilter[] {logFilter}, "id",-1);
            if (logIdList.size() > 1) {
                // 存在多条修复日志时以列表打开
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId(repairLogFormId);
                parameter.setFormId("bos_list");
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                listFilterParameter.setFilter(logFilter);
                parameter.setListFilterParameter(listFilterParameter);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            } else if (logIdList.size() == 1) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(repairLogFormId);
                parameter.setPkId(logIdList.get(0));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setStatus(OperationStatus.VIEW);// 查看状态
                this.getView().showForm(parameter);
            } else {
                getView().showTipNotification(ResManager.loadKDString("暂无修复日志。", "MigrateUserGuideFormPlugin_7",
                        "imsc-dmw-platform", new Object[] {}));
            }
        }

    /**
     * 回调事件处理或关闭页面更新树形控件修复说明或检查结果
     * @param map 修复说明回调参数
     */
    private void repairDescription(Map<String, Object> map) {
        // Applies the dialog result to the row cached under checkEntryRow, in the model and in the
        // saved project, and saves the project. The repair-column and community settings are
        // derived from the returned support flag, page and address.
        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(this.getView());
        if(StringUtil.isNotEmpty(projectFormId)){
            int row = Integer.parseInt(this.getView().getPageCache().get("checkEntryRow"));
            Object repairIllust = map.get("repairillust");
            Object repairId = map.get("repairids");
            Boolean isSupportRepair = (Boolean)map.get("issupportrepair");
            String community = (String)map.get("community");
            String repairPage = (String)map.get("repairpage");
            String repairType = (String)this.getModel().getValue("checkrepairtype", row);
            Long projectId = this.getProjectId();
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, projectFormId);
            DynamicObjectCollection checkItemEntry =
                    project.getDynamicObjectCollection("checktreeentryentity");
            DynamicObjectCollection checkItemList = this.getModel().getEntryEntity("checktreeentryentity");
            DynamicObject checkEntry = checkItemList.get(row);
            this.getModel().setValue("repairillust", repairIllust, row);
            this.getModel().setValue("repairids", repairId, row);
            // 设置修复列可见或不可见
            MigrateUserGuideProjectHelper.setRepairColumn(this.getView(), row, isSupportRepair,
                    checkEntry.getString("checkstatus"), repairPage, repairType);
            // 设置可否获取社区解决方案
            MigrateUserGuideProjectHelper.setCommnuity(this.getView(), row, community);
            // 保存
            checkItemEntry.get(row).set("repairillust", repairIllust);
            checkItemEntry.get(row).set("repairids", repairId);
            checkItemEntry.get(row).set("checkrepairtype", checkEntry.get("checkrepairtype"));
            checkItemEntry.get(row).set("issupportrepair", isSupportRepair);
            checkItemEntry.get(row).set("repairpage", repairPage);
            checkItemEntry.get(row).set("community", community);
            SaveServiceHelper.save(new DynamicObject[] {project});

        }

    }

    /**
     * 修复确认后打开修复进度页面
     *
     * @param map 参数
     */
    private void repairConfirm(Map<String, Object> map) {
        // Opens the repair progress dialog for one row with the project, connection, repair id,
        // converted check result, detail, log and check-item form. Its close callback leads to
        // repairProgress.
        int row = (int)map.get("row");
        // 打开修复进度框页
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_exec_progress");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 连接信息标识
        long dbLinkId = DynamicObjectUtils.getPkValue((DynamicObject)getModel().getValue("dblink"));
        // 检查项
        DynamicObject checkItemObj = (DynamicObject)getModel().getValue("checkitem", row);
        Long checkItemId = Long.parseLong(checkItemObj.getPkValue().toString());
        // 修复ID
        String value = String.valueOf(this.getModel().getValue("repairids", row));
        // Needs a numeric repair id on the row: id 12345 becomes "12345" and then 12345, while a
        // null value becomes the text "null" and Long.valueOf throws NumberFormatException.
        Long repairIllust = Long.valueOf(value);
        // 迁移项目id
        parameter.setCustomParam("projectid", this.getProjectId());
        // 连接信息
        parameter.setCustomParam("dblinkid", dbLinkId);
        // 清空任务ID
        parameter.setCustomParam("taskId", "");
        // 应用自动修复keyList
        parameter.setCustomParam("repairIds", Collections.singletonList(repairIllust));
        // 检查结果
        parameter.setCustomParam("checkresult",this.statusConvert((String)this.getModel().getValue("checkstatus",row)));
        // 检查详情
        parameter.setCustomParam("checkdetail",this.getModel().getValue("checkdetail_tag",row));
        // 检查项日志
        CheckItemLog checkItemLog = this.getCheckItemLog(row);

        parameter.setCustomParam("checkItemLog",JSON.toJSONString(checkItemLog));
        // 设置任务类型
        Map<String, Object> data = new HashMap<>(8);
        data.put("taskTypeObj", "repairbar");
        parameter.setCustomParam("taskData", data);
        List<Long> checkItemIds = Collections.singletonList(checkItemId);
        parameter.setCustomParam("checkitemids", checkItemIds);
        parameter.setCustomParam("row", row);
        String checkItemFormId = MigrateUserGuideProjectHelper.getCheckItemFormIdByUserGuide(this.getView());
        parameter.setCustomParam("checkitemFormId",checkItemFormId);
        parameter.addCustPlugin("kd.imsc.dmw.plugin.formplugin.eas.ProgressBarEditPlugin");
        parameter.setCloseCallBack(new CloseCallBack(this, "dmw_exec_progress"));
        this.getView().showForm(parameter);

    }

    /**
     * Maps the entry check status to the value sent as checkresult: B and C give B, D and E give
     * A, any other status gives C. A null status throws NullPointerException from the string
     * switch.
     */
    private String statusConvert(String nowStatus) {
        String newStatus = "";
        switch (nowStatus){
            case "B":
            case "C":
                newStatus = "B";
                break;
            case "D":
            case "E":
                newStatus = "A";
                break;
            default:
                newStatus = "C";
                break;
        }

        return newStatus;
    }

    private void repairProgress(Map<String, Object> map) {
        // The progress dialog returns one of two shapes. With repair_jobid_cache, that job id and
        // the row are cached and used; with only taskinfo, the task id is taken from its JSON and
        // the row cached by an earlier call is reused.
        String repairJobId = (String)map.get("repair_jobid_cache");
        // 单一修复进度框返回标识
        String taskInfo = (String)map.get("taskinfo");
        if (StringUtils.isNotBlank(repairJobId)) {
            // 缓存更新修复状态对应的jobId
            this.getView().getPageCache().put("repair_jobid_cache", repairJobId);
            // 缓存记录更新数据到检查项分录的索引
            this.getView().getPageCache().put("row", String.valueOf(map.get("row")));
            this.updateRepairStatus(repairJobId);
        }else if(StringUtils.isNotBlank(taskInfo)){
            Map<String,Object> taskMap = SerializationUtils.fromJsonString(taskInfo, Map.class);
            this.updateRepairStatus((String)taskMap.get("id"));
        }
    }

    // 设置修复类型下拉项可见
    private void setRepairTypeVisible(int row) {
       // Rebuilds the repair-type options from the property with each one visible; it acts on the
       // whole column control, not on one row.
       List<ComboItem> data = new ArrayList<>(2);
        ComboProp comboProp = (ComboProp)getModel().getProperty("checkrepairtype");
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        for (ValueMapItem comboItem : comboItems) {
            ComboItem item = new ComboItem();
            item.setCaption(comboItem.getName());
            item.setValue(comboItem.getValue());
            item.setItemVisible(true);
            data.add(item);
        }
        ComboEdit comboEdit = (ComboEdit)getControl("checkrepairtype");
        comboEdit.setComboItems(data);
    }

    // 修复任务结束后，更新修复分录状态
    private void updateRepairStatus(String repairTaskId) {
        // Does nothing until the task has ended; then sets the row's repair status from the task's
        // custom data, sets the log cell to its view label, and saves the same status into the
        // project.
        TaskInfo repairTask = ScheduleServiceHelper.queryTask(repairTaskId);
        if (repairTask.isTaskEnd()) {// 任务结束
           Map<String, Object> repairCustomData = ScheduleHelper.getTaskCustomData(repairTask);
            int row = Integer.parseInt(this.getView().getPageCache().get("row"));
            this.getModel().setValue("repairstatus", repairCustomData.get("repairstatus"), row);
            this.getModel().setValue("repairlog_show", ResManager.loadKDString("查看","MigrateUserGuideFormPlugin_10", "imsc-dmw-platform",new Object[] {}), row);

            String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(this.getView());
            if(StringUtil.isNotEmpty(projectFormId)){
                // 同步更新迁移项目分录的属性
                Long projectId = getProjectId();
                DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, projectFormId);
                DynamicObjectCollection checkItemEntry =
                        project.getDynamicObjectCollection("checktreeentryentity");
                checkItemEntry.get(row).set("repairstatus", repairCustomData.get("repairstatus"));
                SaveServiceHelper.save(new DynamicObject[] {project});
            }

        }
    }
    //批量更新选中的数据
    private void updateCheckParamEntry(Map<String, Object> map) {
        // The returned map is keyed by check-item id as text, each value mapping field keys to new
        // values; rows sharing a check item all receive the same values.
        DynamicObjectCollection checkParams = getModel().getEntryEntity("checkparamentry");
        for (int i = 0; i < checkParams.size(); i++) {
            DynamicObject row = checkParams.get(i);
            Object checkItemId = row.getDynamicObject("checkitemvar").getPkValue();
            Map<String,Object> paramValue = (Map<String,Object>)map.get(String.valueOf(checkItemId));

            if(MapUtils.isNotEmpty(paramValue)){
                for (Map.Entry<String,Object> paramRow : paramValue.entrySet() ) {
                    getModel().setValue(paramRow.getKey(),paramRow.getValue(),i);
                }
            }

        }
        getView().updateView("checkparamentry");
        // 处理字段锁定
        MigrateUserGuideProjectHelper.dealFieldLock(this.getView());
    }

    /**
     * The returned map lists, per check-item id as text, the field keys to revert. Each key is
     * matched to the parameter line whose "imscdmw_" plus sign number equals it; key imscdmw_A
     * takes the default of sign A. A key with no matching line makes get() throw
     * NoSuchElementException.
     */
    private void revertCheckParamBatch(Map<String, Object> map) {
        DynamicObjectCollection checkParams = getModel().getEntryEntity("checkparamentry");
        for (int i = 0; i < checkParams.size(); i++) {
            DynamicObject row = checkParams.get(i);
            DynamicObject checkItem = row.getDynamicObject("checkitemvar");
            List<String> paramValues = (List<String>)map.get(String.valueOf(checkItem.getPkValue()));
            if(CollectionUtils.isNotEmpty(paramValues)){
                DynamicObjectCollection paramentry = checkItem.getDynamicObjectCollection("paramentry");
                for (String key : paramValues) {

                    String defaultValue = paramentry.stream().filter(n -> key.equals("imscdmw_" + n.getDynamicObject("varsign").getString("number")))
                            .map(n -> n.getString("defaultvalue")).findFirst().get();
                    getModel().setValue(key,defaultValue,i);
                }

            }

        }
        getView().updateView("checkparamentry");
        // 处理字段锁定
        MigrateUserGuideProjectHelper.dealFieldLock(this.getView());
    }

    /**
     * 页面初始化处理
     */
    private void pageInitDeal() {
        // Sets up the toolbar before data binding and sets the INITIALIZE flag that allows
        // controlLock to run.
        IFormView view = this.getView();
        Object id = view.getFormShowParameter().getCustomParam("projectid");
        Object isCopy = view.getFormShowParameter().getCustomParam("isCopy");
        // A new or copied guide has no project name area to show.
        if (null == id || null != isCopy) {// 新增或复制时隐藏项目名称区域
            view.setVisible(Boolean.FALSE, "flexapprojectname");
        }
        // 隐藏检查/迁移按钮
        this.getView().setVisible(Boolean.FALSE, "startmigrate", "saveitem");
        // Without a saved project, the status is set to A so later status checks start from not
        // started.
        if (isExistProject()) {
            this.getView().setVisible(Boolean.TRUE, "projectinfoap");
        } else {// 不存在则隐藏显示迁移项目单号信息的工具栏
            this.getView().setVisible(Boolean.FALSE, "projectinfoap");
            // 未初始化，将迁移项目状态设置为未开始
            MigrateUserGuideProjectHelper.setProjectStatus(this.getView(), "A");
        }
        Tab tab = this.getView().getControl("guidecontent");
        if ("tabpageap1".equals(tab.getCurrentTab())) {
            this.getView().setVisible(Boolean.FALSE, "btnprev");
        }
        FormUtil.updateView(this.getView(), new String[] {"startcheck", "startmigrate", "projectinfoap", "saveitem"});
        getView().getPageCache().put(INITIALIZE, "yes");

    }

    /**
     * 填充基础信息Tab
     */
    private void migrateBaseInfoTab() {
        // 生成迁移项目单号，并赋值
        String value = (String)this.getModel().getValue("projectnumber");
        // Runs only while the project number is empty, so a number is generated once, from the
        // code rule of a new empty project object; the migration model custom parameter is applied
        // in the same first pass.
        if (StringUtils.isNotEmpty(value)) {
            return;
        }
        String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(this.getView());
        if(StringUtil.isNotEmpty(projectFormId)){
            DynamicObject project = BusinessDataServiceHelper.newDynamicObject(projectFormId);
            String number = CodeRuleServiceHelper.getNumber(projectFormId, project, null);
            this.getModel().setValue("projectnumber", number);
        }
        // 迁移模型不为空时，为迁移模型赋值
        String migrationModel = (String)this.getView().getFormShowParameter().getCustomParam("migrationmodel");
        if (StringUtil.isNotEmpty(migrationModel)) {
            this.getModel().setValue("migrationmodel", migrationModel);
        }
    }

    /**
     * F7控件事件处理
     *
     * @param beforeF7SelectEvent F7多选参数
     */
    private void migrateSchemeF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Requires a migration mode before the scheme list opens.
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // 获取迁移模型
        String model = (String)this.getModel().getValue("migrationmodel");
        if (StringUtils.isEmpty(model)) {// 迁移模型为空，提示选择迁移模型
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择迁移模式。", "MigrateUserGuideFormPlugin_8",
                            "imsc-dmw-platform", new Object[] {}));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // Uses a contains match, so mode "B" also finds schemes whose migrationmodel text is
        // "A,B".
        model = "%" + model + "%";
        formShowParameter.getListFilterParameter()
                .setFilter(new QFilter("migrationmodel", "like", model));

    }

    /**
     * 判断项目状态
     *
     * @param args 事件对象
     * @return 若项目状态已完成，提示信息，返回false
     */
    private boolean checkProjectStatus(BeforeDoOperationEventArgs args) {
        // Returns false and cancels args when given, only for status G; callers outside an
        // operation pass null.
        String projectStatus = getProjectStatus();
        if ("G".equals(projectStatus)) {// 项目状态为“已完成”
            getView().showTipNotification(
                    ResManager.loadKDString("该项目已迁移完成，不允许执行操作。", "MigrateUserGuideFormPlugin_9",
                            "imsc-dmw-platform", new Object[] {}));
            if (args != null) {// 取消传入的事件
                args.setCancel(true);
            }
            return false;
        }
        return true;
    }

    /**
     * 更新数据变更框回调事件
     *
     * @param messageBoxClosedEvent 消息框关闭事件
     */
    private void dataUpdateCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Yes resets the status to A and wipes the scope, check and execution entries. No restores
        // the cached old value of the changed field, between beginInit and endInit.
        String key = this.getView().getPageCache().get(MIGRATION_MODEL_OLD_KEY);
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            MigrateUserGuideProjectHelper.setProjectStatus(getView(), "A");
            getView().setEnable(Boolean.TRUE, "startcheck");
            // 方案变更, 并清空所有数据, 清空检查后树图标
            migrateSchemeChanged();
        } else {// 恢复字段值
            // An empty cached value restores the field as null.
            Object value = this.getView().getPageCache().get(MIGRATION_MODEL_OLD_VALUE);
            if (StringUtils.isEmpty((String)value)) {
                // 在将该组件初始化之前将这些通知数据绑定器设置为暂停，直到完成初始化之后再恢复，
                getModel().beginInit();
                getModel().setValue(key, null);
                getModel().endInit();
                this.getView().updateView(key);
                return;
            }

            // The cached text is turned back into the field's type: a date string becomes a Date,
            // and a JSON id list such as "[101,102]" becomes two multi-select rows whose
            // references are loaded before the collection is set.
            switch (key) {
                case "begindate":
                    value = DateUtils.parseDate((String)value);
                    break;
                case "mulmigratescheme":
                case "easorgrangef7":
                    List<Object> list = JSON.parseObject((String)value, List.class);
                    DynamicObjectCollection mulF7Coll =
                            getModel().getDataEntity(true).getDynamicObjectCollection(key);
                    mulF7Coll.clear();
                    for (Object dataId : list) {
                        mulF7Coll.addNew().set("fbasedataid_id", dataId);
                    }
                    BusinessDataServiceHelper.loadRefence(mulF7Coll.toArray(),
                            mulF7Coll.getDynamicObjectType());
                    value = mulF7Coll;
                    break;
                default:
                    break;
            }

            getModel().beginInit();
            getModel().setValue(key, value);
            getModel().endInit();
            this.getView().updateView(key);
        }

    }

    /**
     * 方案管理按钮点击事件
     */
    private void schemeManageClick() {
        // Opens the scheme form of this guide in a tree list in a new main tab under a fixed
        // permission item id.
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(MigrateUserGuideProjectHelper.getSchemeFormIdByUserGuide(this.getView()));
        param.setFormId("bos_templatetreelist");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setPermissionItemId("47150e89000000ac");
        this.getView().showForm(param);
    }

    /**
     * 迁移起始日期、期间日期变化前处理事件
     *
     * @param name     字段标识
     * @param oldValue 原值
     */
    private void dataChangeDeal(String name, Object oldValue) {

        // The year range is checked only when the changed field is the year and checkMigrateStatus
        // allowed the change; 1999 is restored with initValue, which fires no new change event.
        if (this.checkMigrateStatus(name, oldValue)) {
            Integer year = (Integer)getModel().getValue("beginperiodyear");
            boolean result = year != null && (year < 2000 || year > 2999) && "beginperiodyear".equals(name);
            if (result) {
                getView().showTipNotification(ResManager.loadKDString("数值范围不能超过[2000,2999]。",
                        "MigrateUserGuideFormPlugin_11", "imsc-dmw-platform", new Object[] {}));
                getModel().initValue("beginperiodyear", oldValue);
                this.getView().updateView("beginperiodyear");
            }
        }
    }

    /**
     * 迁移方案值改变处理事件
     *
     * @param name     字段标识
     * @param oldValue 原值
     */
    private void schemeChangeDeal(String name, Object oldValue) {
        // The scheme-changed flag is set before the status check, so it stays set even when the
        // change is refused or waits for confirmation; handleScopeTree then builds from the
        // schemes.
        this.getView().getPageCache().put("schemeIsChanged","yes");
        if (this.checkMigrateStatus(name, oldValue)) {
            this.migrateSchemeChanged();
        }
    }

    /**
     * 校验当前迁移状态是否允许直接修改迁移信息
     *
     * @param name     字段标识
     * @param oldValue 原值
     * @return 已迁移或需确认修改时返回 false
     */
    private boolean checkMigrateStatus(String name, Object oldValue) {
        // Three outcomes. Statuses E, F and G put the old value back at once and return false. An
        // existing project in any status other than A caches the old value, asks for confirmation
        // through DATA_UPDATE_CALLBACK and returns false. Otherwise the change proceeds.
        String status = getProjectStatus();
        boolean isMigrateStatus = "E".equals(status) || "F".equals(status) || "G".equals(status);
        if (isMigrateStatus) {// 当前项目已执行迁移
            // 恢复原值
            getModel().initValue(name, oldValue);
            this.getView().updateView(name);
            String msg = ResManager.loadKDString("已进行迁移，不可修改迁移信息，请新增或复制项目进行处理。", "MigrateUserGuideFormPlugin_12",
                    "imsc-dmw-platform", new Object[] {});
            this.getView().showTipNotification(msg);
            return false;

        }
        if (isExistProject() && !"A".equals(status)) {// 当项目已存在又不是未开始状态
            setOldValue(name, oldValue);
            String msg = ResManager.loadKDString("修改迁移信息将重置迁移检查状态，请确认是否修改？",
                    "MigrateUserGuideFormPlugin_13", "imsc-dmw-platform", new Object[] {});
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(DATA_UPDATE_CALLBACK));
            return false;
        }
        return true;
    }

    /**
     * 判断修改迁移模式是否需要弹出提示
     * @param isUpdate 是否修改
     * @param evt 点击事件，可为空
     * @param isPopUp 是否弹出确认框
     */
    private void modelIsUpdateDeal(boolean isUpdate, BeforeClickEvent evt, boolean isPopUp) {
        // For statuses E, F and G the mode change is refused: a click event is cancelled, while a
        // field change is restored from the cached old value.
        String status = getProjectStatus();
        boolean isMigrateStatus = "E".equals(status) || "F".equals(status) || "G".equals(status);
        if (isMigrateStatus) {// 当前项目已执行迁移
            String msg = ResManager.loadKDString("已进行迁移，不可修改迁移模式，请新增或复制项目进行处理。",
                    "MigrateUserGuideFormPlugin_14", "imsc-dmw-platform", new Object[] {});
            this.getView().showTipNotification(msg);
            if (evt != null) {
                evt.setCancel(true);
            } else {
                // 恢复字段值
                getModel().beginInit();
                getModel().setValue("migrationmodel", this.getView().getPageCache().get(MIGRATION_MODEL_OLD_VALUE));
                getModel().endInit();
                this.getView().updateView("migrationmodel");
            }
            return;
        }
        // Asks for confirmation only when both flags are true; migrateModelChanged passes isPopUp
        // as "old value not null", so setting the mode for the first time never asks.
        if (isUpdate && isPopUp) {
            // 迁移模式改变，提示信息框，重置检查项和迁移对象
            String msg = ResManager.loadKDString("修改迁移模式将重置迁移方案及迁移检查状态，请确认是否修改。"
                    , "MigrateUserGuideFormPlugin_15", "imsc-dmw-platform", new Object[] {});
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(MODEL_UPDATE_CALLBACK));

            if (evt != null) {
                // 取消此次事件
                evt.setCancel(true);
            }
        }
    }

    /**
     * 下一步点击事件处理
     *
     * @param evt 事件参数
     */
    private void btnNextBeforeClick(BeforeClickEvent evt) {
        // Validates the current wizard tab before moving on; the last tab has no next check.
        Tab tab = this.getView().getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        switch (currentTab) {
            case "tabpageap1":
                migrateBaseMsgNextCheck(evt);
                break;
            case "tabpageap2":
                migrateRangeNextCheck(evt);
                break;
            case "tabpageap3":
                migrateCheckNextCheck(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 上一步点击事件处理
     *
     * @param evt 事件参数
     */
    private void btnPreBeforeClick(BeforeClickEvent evt) {
        // Leaving the check tab resets the dirty flag. If the parameter page is active with
        // unsaved edits, the move is cancelled and a save prompt opens; its No answer returns to
        // the scope tab.
        Tab tab = this.getView().getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        if ("tabpageap3".equals(currentTab)) {
            getModel().setDataChanged(false);
            Tab tabar = this.getView().getControl("tabap");
            // 当在检查项参数页签时
            if ("tabpageap".equals(tabar.getCurrentTab())) {
                String value = this.getView().getPageCache().get("isupdatedata");
                if ("1".equals(value)) {
                    String msg = ResManager.loadKDString("该页签数据已被修改，是否确认保存修改数据？",
                            "MigrateUserGuideFormPlugin_38", "imsc-dmw-platform", new Object[] {});
                    this.getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("callback_isupdatedata"),null, "btnprev");
                    evt.setCancel(true);
                }
            }

        }
    }

    /**
     * 检查项页签最终确认
     *
     * @param evt 事件参数
     */
    private void migrateCheckNextCheck(BeforeClickEvent evt) {
        // Statuses D to H count as passed; with check rows present and any other status, next is
        // cancelled.
        String status = getProjectStatus();
        boolean isPass = "D".equals(status) || "E".equals(status) || "F".equals(status) || "G".equals(
                status)||"H".equals(status);
        DynamicObjectCollection checkEntryEntity = getModel().getEntryEntity("checktreeentryentity");
        if (!isPass && !checkEntryEntity.isEmpty()) {
            getView().showTipNotification(
                    ResManager.loadKDString("存在检查不通过或未标记忽略的检查项，请确认再进行迁移。", "MigrateUserGuideFormPlugin_16",
                            "imsc-dmw-platform", new Object[] {}));
            evt.setCancel(true);
        }
        // With no check rows and a saved project still in status A, the project is saved as D and
        // the view status updated, so the empty check step counts as passed.
        long pkId = getProjectId();
        if (checkEntryEntity.isEmpty() && pkId > 0) {
            String projectFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(this.getView());
            DynamicObject project = BusinessDataServiceHelper.loadSingle(pkId, projectFormId);
            if ("A".equals(project.getString("projectstatus"))) {
                // 检查项为空且存在迁移项目记录，更新迁移项目状态为检查通过
                project.set("projectstatus", "D");
                SaveServiceHelper.save(new DynamicObject[] {project});
                MigrateUserGuideProjectHelper.setProjectStatus(this.getView(), "D");
            }

        }

    }

    /**
     * 迁移范围页签最终确认
     *
     * @param evt 事件参数
     */
    private void migrateRangeNextCheck(BeforeClickEvent evt) {
        // Runs the scope step's checks in order: required mode and schemes, invalid entries, start
        // date, then missing source resources. Missing resources open the import form and cancel.
        // Otherwise schemes are enabled, and if the project is new or isNeedSave is "yes" a save
        // confirmation opens and the click is cancelled until it is answered.
        StringBuilder msgBuilder = new StringBuilder();
        msgBuilder.append(
                ResManager.loadKDString("请选择 ", "MigrateUserGuideFormPlugin_17", "imsc-dmw-platform", new Object[] {}));
        boolean hasEmpty = fieldIsEmpty(msgBuilder, "migrationmodel",
                "mulmigratescheme");
        if (hasEmpty) {// 迁移模式或迁移方案为必填项
            this.getView().showTipNotification(msgBuilder.toString());
            evt.setCancel(true);
            return;
        }

        // The verifier reports its own errors; here the click is only cancelled.
        boolean hasError = MigrateUserGuideSourceVerifyHelper.verifyErrorEntries(this.getView());
        if (hasError) {
            evt.setCancel(true);
            return;
        }

        // 从字段获取开始期间，判断期间、日期有效性
        boolean isCompliant = this.verifyDateFormat();
        if (!isCompliant) {
            evt.setCancel(true);
            return;
        }

        // 来源与关联都保存，来源为主，
        Map<Object, Map<String, Object>> entryEntityMap = new LinkedHashMap<>(16);
        // 验证固定来源
        MigrateUserGuideSourceVerifyHelper.verifyFixedSource(this.getView(), entryEntityMap);
        // 验证迁移方案类型的源头数据不存在的服务模型，返回数据
        Map<Object, Map<String, Object>> entryEntitySchemeMap = MigrateUserGuideSourceVerifyHelper.verifyScheme(this.getView());
        // Scheme results are merged after the fixed sources, so an entry with the same key from
        // the scheme check replaces the earlier one.
        entryEntityMap.putAll(entryEntitySchemeMap);
        // 验证依赖资源
        MigrateUserGuideSourceVerifyHelper.verifyRelyResources(this.getView(), entryEntityMap);
        // 验证检查项源数据
        MigrateUserGuideSourceVerifyHelper.verifyCheckItemServiceFlowResource(this.getView(), entryEntityMap);
        // The connectivity result decides which import form is opened.
        if (!entryEntityMap.isEmpty()) {// 存在来源表有“服务模型”或“服务流程”的对象
            // 判断网络是否连通
            boolean isConnected = MigrateUserGuideSourceVerifyHelper.verifyWebsite();
            // 如果项目名称为“YUEMINGXINGXI”,则返回true时是无网，返回false是有网
            String projectName = (String)getModel().getValue("projectname");
            if ("YUEMINGXINGXI".equals(projectName)) {
                isConnected = !isConnected;
            }
            MigrateUserGuideSourceVerifyHelper.openImportInterface(this, this.getView(), isConnected,
                    entryEntityMap);
            evt.setCancel(true);
            return;
        } else {// 启用方案
            MigrateUserGuideSourceVerifyHelper.enableScheme(this.getView());
            // 判断是否需要保存数据
            String showStr = this.getView().getPageCache().get("isNeedSave");
            if (!isExistProject() || "yes".equals(showStr)) {// 项目单据不存在或迁移范围树形控件下分录改变时
                // 保存迁移引导单据
                DynamicObjectCollection entryEntity =
                        getModel().getEntryEntity("treeentryentity");
                // Maps each migration object to the dependencies ordered after it; each pair adds
                // one warning line, so object A with later dependencies B and C adds two lines
                // before the save question.
                Map<String, List<String>> errorSequenceMap = MigrateSortNumExecHelper.getErrorSequenceMap(entryEntity
                        , "dmw_migrateproject");
                String title = "";
                StringBuilder detail = new StringBuilder();
                // 迁移顺序错误，弹出提示
                if (!errorSequenceMap.isEmpty()) {
                    title = ResManager.loadKDString("请注意！依赖迁移对象执行顺序在后，可能导致迁移失败。", "MigrateUserGuideFormPlugin_18", "imsc-dmw-platform", new Object[] {});
                    for (Map.Entry<String, List<String>> entry : errorSequenceMap.entrySet()) {
                        String migObjName = entry.getKey();
                        List<String> relyObjNameList = entry.getValue();
                        for (String relyObjName : relyObjNameList) {
                            String tempMsg = String.format(ResManager.loadKDString("迁移对象【%1$s】的依赖迁移对象【%2$s】执行迁移排序在后。", "MigrateUserGuideFormPlugin_19", "imsc-dmw-platform", new Object[] {}), migObjName, relyObjName);
                            detail.append(tempMsg).append('\n');
                        }
                    }
                }
                String msg = ResManager.loadKDString("即将为您自动“保存”并进入到下一步骤，请确认是否继续操作？"
                        , "MigrateUserGuideFormPlugin_20", "imsc-dmw-platform", new Object[] {});
                detail.append(msg);
                this.getView().showConfirm(title, detail.toString(), MessageBoxOptions.OKCancel
                        , ConfirmTypes.Default, new ConfirmCallBackListener(PROJECT_SAVE_CALLBACK));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 迁移基础信息页签最终确认
     *
     * @param evt 事件参数
     */
    private void migrateBaseMsgNextCheck(BeforeClickEvent evt) {
        // The base-info step requires project number and name, a connection, and both confirmation
        // checkboxes, a false box counting as empty.
        StringBuilder msg = new StringBuilder();
        msg.append(ResManager.loadKDString("请填写 ", "MigrateUserGuideFormPlugin_21", "imsc-dmw-platform", new Object[] {}));
        boolean hasEmpty =
                fieldIsEmpty(msg, "projectnumber", "projectname");
        if (hasEmpty) {// 项目编号和项目名称为必填项
            this.getView().showTipNotification(msg.toString());
            evt.setCancel(true);
            return;
        }
        DynamicObject dbLink = (DynamicObject)getModel().getValue("dblink");
        if (dbLink == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先配置连接信息。", "MigrateUserGuideFormPlugin_22", "imsc-dmw-platform", new Object[] {}));
            evt.setCancel(true);
            return;
        }
        StringBuilder confirmMsg = new StringBuilder();
        confirmMsg.append(
                ResManager.loadKDString("迁移请确认", "MigrateUserGuideFormPlugin_23", "imsc-dmw-platform", new Object[] {}));
        boolean hasConfirm = fieldIsEmpty(confirmMsg, "confirmxhbackup", "migrateillustrate");
        if (hasConfirm) {// 确认项为必勾选项
            this.getView().showTipNotification(confirmMsg.toString());
            evt.setCancel(true);
            return;
        }
        // 项目未开始或检查不通过
        String status = getProjectStatus();
        // For statuses A to D, a pending connection edit flagged modifylink blocks the step, and
        // the connection is tested live; later statuses skip both.
        boolean isConnect = "A".equals(status) || "B".equals(status) || "C".equals(status) || "D".equals(status);
        if (isConnect) {// 先判断是否已保存连接信息
            String str = getPageCache().get("modifylink");
            if ("modifylink".equals(str)) {// 在进行下一步操作前需先保存连接配置
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先保存连接配置后，再进行“下一步”。", "MigrateUserGuideFormPlugin_31",
                                "imsc-dmw-platform", new Object[] {}));
                evt.setCancel(true);
                return;
            }
            IscServiceImpl iscService = new IscServiceImpl(Long.valueOf(dbLink.getLong("id")));
            Map<String, Object> result = iscService.testConnect();
            // Only an explicit false success flag cancels the step.
            if (Boolean.FALSE.equals(result.get("success"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("连接失败，请检查并修改正确连接配置后，再进行“下一步”。",
                                "MigrateUserGuideFormPlugin_30", "imsc-dmw-platform", new Object[] {}));
                evt.setCancel(true);
            }

        }

    }

    /**
     * 组装信息框提示信息
     * 若字段值为空或长度为零或值为False，则在信息框提示
     *
     * @param msg    消息框信息
     * @param fields 需要判断字段标识
     * @return 若字段值为空或长度为零或值为False则返回true，否则返回false
     */
    private boolean fieldIsEmpty(StringBuilder msg, String... fields) {
        // Treats a field as empty when it is null, a blank string, false, or a multi-select with
        // no rows. Each empty field's display name is appended in quotes; for empty fields X and Y
        // the text becomes prefix “X” “Y” followed by the full stop.
        MainEntityType dataEntityType = getModel().getDataEntityType();
        boolean hasEmpty = false;
        for (String field : fields) {
            Object value = getModel().getValue(field);
            boolean result = (value == null) || (value instanceof String && StringUtils.isBlank((String)value))
                    || (value instanceof Boolean && !(boolean)value);
            // For multi-select values this result replaces the earlier one.
            if (value instanceof MulBasedataDynamicObjectCollection) {
                result = CommonUtils.isNull((MulBasedataDynamicObjectCollection)value);
            }
            if (result) {
                IDataEntityProperty property = dataEntityType.findProperty(field);
                String name = property.getDisplayName().getLocaleValue();
                msg.append('“').append(name);
                msg.append("” ");
                hasEmpty = true;
            }
        }
        // The full stop is appended even when no field was empty; callers use the text only when
        // true is returned.
        msg.append('。');
        return hasEmpty;
    }

    /**
     * 迁移模式变化前处理事件
     *
     * @param name     字段标识
     * @param oldValue 原值
     */
    private void migrateModelChanged(String name, Object oldValue) {
        // 存放字段缓存
        setOldValue(name, String.valueOf(oldValue));
        // String.valueOf turns a null old value into the text "null" before caching, and a null
        // old value suppresses the confirm box.
        this.modelIsUpdateDeal(true, null, oldValue != null);

    }

    /**
     * 缓存字段标识和字段值，用户修改数据保存后点击取消按钮时恢复数据
     *
     * @param key   字段标识
     * @param value 原值
     */
    private void setOldValue(String key, Object value) {
        // Stores the old value as text: a Date through DateUtils, a reference as its primary key,
        // a multi-select as a JSON list of its fbasedataid_id values such as "[101,102]".
        // dataUpdateCallBack reverses these forms.
        if (value instanceof Date) {
            value = DateUtils.getDateString((Date)value);
        } else if (value instanceof DynamicObject) {
            value = ((DynamicObject)value).getPkValue();
        } else if (value instanceof MulBasedataDynamicObjectCollection) {
            List<Object> mulBasedatas =
                    ((MulBasedataDynamicObjectCollection)value).stream().map(n -> n.get("fbasedataid_id"))
                            .collect(Collectors.toList());
            value = JSON.toJSONString(mulBasedatas);
        }

        // Only one field is cached at a time; a later change overwrites the key and value of an
        // earlier one.
        this.getView().getPageCache().put(MIGRATION_MODEL_OLD_KEY, key);
        this.getView().getPageCache().put(MIGRATION_MODEL_OLD_VALUE, value == null ? null : String.valueOf(value));
    }

    /**
     * 设置树形控件样式及数据
     */
    private void setLTreeStyleAndData() {
        // Builds the scope tree, collapses the split panel and expands node "0".
        MigrateUserGuideProjectHelper.initTree(this.getView(), TREE_VIEWAP);
        Container splitPanel = this.getView().getControl("splitpanel_mscope");
        splitPanel.setCollapse(true);
        TreeView treeView = (TreeView)getView().getControl(TREE_VIEWAP);
        treeView.expand("0");

    }

    /**
     * 迁移方案变更处理
     */
    private void migrateSchemeChanged() {
        // Deletes the scope, check and execution rows and clears the cached repair job and change
        // marker, so progress and change tracking from the old schemes are not applied to the new
        // ones. The tree and entries are then rebuilt.
        getModel().deleteEntryData("treeentryentity");
        getModel().deleteEntryData("checktreeentryentity");
        getModel().deleteEntryData("migtreeentryentity");
        // 清除修复的taskId，防止迁移方案变更后，同步修复进度
        getView().getPageCache().put("repair_jobid_cache", null);
        // 清除页面缓存中当前entrySeq,用于变更数据时标记缓存
        getView().getPageCache().put("changeDataMark", null);
        // 重新初始化树形控件
        this.setLTreeStyleAndData();
        // 重新处理分录数据
        MigrateUserGuideProjectHelper.handleEntries(this.getView());
    }

    /**
     * 处理迁移对象执行顺序
     *
     * @param handleModel 操作模式
     */
    private void handleSequence(String handleModel) {
        // Default order asks before overwriting existing numbers, sequence order re-sorts by the
        // current numbers, and an update renumbers from one row; the last two mark the guide as
        // needing a save.
        MigrateSortNumExecHelper lTreeHelper = new MigrateSortNumExecHelper(this.getView());
        DynamicObjectCollection entryEntity = getView().getModel().getEntryEntity("treeentryentity");
        switch (handleModel) {
            case "sortbydefault":
                // 已有执行顺序号时先提示确认
                this.verifyHaveExecNum(entryEntity);
                break;
            case "sortbysequence":
                lTreeHelper.sortByExecNum(entryEntity, "dmw_migrateproject");
                this.getView().getPageCache().put("isNeedSave", "yes");
                break;
            case "updatesequence":
                EntryGrid entryGrid = (EntryGrid)getView().getControl("treeentryentity");
                // 获取选择的行
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择行。", "MigrateUserGuideFormPlugin_25",
                            "imsc-dmw-platform", new Object[] {}));
                    return;
                }
                // Only the first selected row is used, and its execution number is read as an int.
                int selectRow = selectRows[0];
                // 获取当前的执行序号
                int sortNumExec = entryEntity.get(selectRow).getInt("sortnumexec");
                // 更新整个树形分录的执行序号
                lTreeHelper.updateSequence(entryEntity, selectRow, sortNumExec,
                        "dmw_migrateproject");
                this.getView().getPageCache().put("isNeedSave", "yes");
                break;
            default:
                break;
        }
    }

    /**
     * 获取迁移项目ID
     *
     * @return 迁移项目ID，不存在时返回 0
     */
    private Long getProjectId() {
        // Returns 0 when no project id is cached; a non-numeric cached value makes Long.parseLong
        // throw NumberFormatException.
        String project = this.getView().getPageCache().get("existProject");
        if (StringUtils.isEmpty(project)) {
            return 0L;
        }
        return Long.parseLong(project);
    }

    /**
     * 获取迁移项目状态
     *
     * @return 迁移项目状态
     */
    private String getProjectStatus() {
        // The status is read from the page cache, not from the model.
        return getPageCache().get("projectstatus");
    }

    /**
     * 迁移项目是否存在
     *
     * @return 若迁移项目存在返回 true, 不存在返回 false
     */
    private boolean isExistProject() {
        // A cached id of 0 counts as no project.
        return getProjectId() != 0;
    }

    /**
     * 获取检查项帮助类对象
     *
     * @return 检查项帮助类对象
     */
    private MigrateUserGuideCheckHelper getMigrateUserGuideCheckHelper() {
        // Built once per plugin instance with the view of the first call.
        if (userguideCheckHelper == null) {
            userguideCheckHelper = MigrateUserGuideCheckHelper.build(this.getView());
        }
        return userguideCheckHelper;
    }

    /**
     * 获取执行帮助类对象
     *
     * @return 执行项帮助类对象
     */
    private MigrateUserGuideExcuteHelper getMigrateUserGuideExcuteHelper() {
        if (userguideExecuteHelper == null) {
            userguideExecuteHelper = MigrateUserGuideExcuteHelper.build(this.getView());
        }
        return userguideExecuteHelper;
    }

    // 已有执行顺序号时提示确认，否则直接按默认顺序排序
    private void verifyHaveExecNum(DynamicObjectCollection entryEntity) {
        // One non-zero number is enough to ask for confirmation: numbers [0, 0, 3] open the box
        // once, and sorting then waits for the Yes of callback_execnum. With all zeros the default
        // order is applied at once.
        boolean haveNum = false;
        for (DynamicObject item : entryEntity) {
            int sortNumExec = item.getInt("sortnumexec");
            if (sortNumExec != 0) {
                haveNum = true;
                String msg = ResManager.loadKDString("已有执行顺序号将被刷新，是否继续执行？"
                        , "MigrateUserGuideFormPlugin_26", "imsc-dmw-platform"
                        , new Object[] {});
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("callback_execnum"));
                break;
            }
        }
        if (!haveNum) {
            MigrateSortNumExecHelper lTreeHelper = new MigrateSortNumExecHelper(this.getView());
            lTreeHelper.sortByDefault(entryEntity, "dmw_migrateproject");
            this.getView().getPageCache().put("isNeedSave", "yes");
        }
    }

    /**
     * 根据迁移对象配置的执行方式隐藏执行选项卡中相应的操作按钮
     */
    private void hideOperateItemsByExecuteType() {
        // Adds a package-data listener that hides items in the execution grid's operation columns
        // per row, on each packaging of those cells.
        List<String> manualOperateIdList = new ArrayList<>(1);
        manualOperateIdList.add("manualpage");
        List<String> sysOperateIdList = new ArrayList<>(2);
        sysOperateIdList.add("manualexec");
        sysOperateIdList.add("toisclog");
        List<String> viewOperateIdList = new ArrayList<>(1);
        viewOperateIdList.add("viewcommunity");

        EntryGrid migExeEntryGrid = (EntryGrid)getControl("migtreeentryentity");
        migExeEntryGrid.addPackageDataListener(pkgEvent -> {
            Object source = pkgEvent.getSource();
            if (source instanceof OperationColumn) {
                String operateColumnKey = ((OperationColumn)source).getKey();
                DynamicObject entryDynObj = pkgEvent.getRowData();
                List<OperationColItem> operationColItems = (List<OperationColItem>)pkgEvent.getFormatValue();
                // For execute type "2", manualexec and toisclog are hidden and manualpage shows
                // only when a manual page is set; for other types manualpage is hidden and both
                // system operations shown.
                if ("execoperationcolumn".equalsIgnoreCase(operateColumnKey)) {
                    String executeType = entryDynObj.getString("migrateexecutetype");
                    // 人工数据
                    boolean isManual = "2".equals(executeType);
                    String manualPage = entryDynObj.getString("migratemanualpage");
                    boolean isVisible = isManual && StringUtil.isNotEmpty(manualPage);
                    for (OperationColItem operationColItem : operationColItems) {
                        if (manualOperateIdList.contains(operationColItem.getOperationKey())) {
                            operationColItem.setVisible(isVisible);
                        }
                        if (sysOperateIdList.contains(operationColItem.getOperationKey())) {
                            operationColItem.setVisible(!isManual);
                        }
                    }
                } else if ("communityoperationcolumn".equalsIgnoreCase(operateColumnKey)) {
                    // The community operation shows only when the row has a community address.
                    boolean isVisible = StringUtil.isNotEmpty(entryDynObj.getString("migratecommunity"));
                    for (OperationColItem operationColItem : operationColItems) {
                        if (viewOperateIdList.contains(operationColItem.getOperationKey())) {
                            operationColItem.setVisible(isVisible);
                        }
                    }
                }
            }
        });
    }

    /**
     * 根据迁移方案中勾选的分录锁定控件
     */
    private void controlLock() {
        // 页面初始化完成后才处理分录锁定
        String initialize = this.getView().getPageCache().get(INITIALIZE);
        // The *ini support flags apply by default and the *all flags when the migration model is
        // "B", which the comment calls full migration.
        if (!StringUtil.isEmpty(initialize) && "yes".equals(initialize)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
            // 默认取初始化迁移的支持字段
            String migBotp = "migbotpini";
            String migDap = "migdapini";
            String migRecord = "migrecordini";
            String migrateModel = (String)this.getView().getModel().getValue("migrationmodel");
            if ("B".equals(migrateModel)) {// 全量迁移
                migBotp = "migbotpall";
                migDap = "migdapall";
                migRecord = "migrecordall";
            }
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                // Rows without a migration object keep their current editability.
                DynamicObject migObj = entry.getDynamicObject("migrateobject");
                if (migObj != null) {
                    // 迁移对象对各附加迁移项的支持情况
                    boolean supportBotp = migObj.getBoolean(migBotp);
                    boolean supportDap = migObj.getBoolean(migDap);
                    boolean supportRecord = migObj.getBoolean(migRecord);
                    // 是否支持启用无效数据、禁用无效数据
                    boolean supportEnable = migObj.getBoolean("enableinvaliddata");
                    // 设置分录字段可编辑性
                    this.getView().setEnable(supportBotp, i, "migbotp");
                    this.getView().setEnable(supportDap, i, "migdap");
                    this.getView().setEnable(supportRecord, i, "migrecord");
                    this.getView().setEnable(supportEnable, i, "enableinvaliddata");
                    // All five setEnable calls on one row use the row's own index.
                    this.getView()
                            .setEnable(supportEnable, i, "disableinvaliddata");
                }
            }

        }
    }

    /**
     * 显示手动页面标识
     */
    private void showManualPageProcess() {
        // 人工处理提示是否已显示
        String showManualStr = this.getView().getPageCache().get("param_showmanual");
        // Shown at most once per page, marked by param_showmanual. The first manual row in status
        // B is named, and its seq is passed as custom value so the manualpage callback can open
        // that row.
        if (!"1".equals(showManualStr)) {
            // 校验人工迁移分录状态
            if (MigrateUserGuideProjectHelper.verifyManualEntryMigrateStatus(this.getView())) {
                DynamicObjectCollection entryEntityColl =
                        getModel().getEntryEntity("migtreeentryentity");
                List<DynamicObject> migrateInEntryList = entryEntityColl.stream()
                        .filter(o -> "2".equals(o.getString("migrateexecutetype")) && "B".equals(o.getString("migratestatus")))
                        .collect(Collectors.toList());
                if (!CommonUtils.isNull(migrateInEntryList)) {
                    DynamicObject migrateItemEntry = migrateInEntryList.get(0);
                    String msg = String.format(
                            ResManager.loadKDString("很抱歉，请人工处理迁移对象：%s。", "MigrateUserGuideFormPlugin_27", "imsc-dmw-platform", new Object[] {}),
                            migrateItemEntry.getString("migrateobjname"));
                    this.getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("manualpage", this),null, migrateItemEntry.getString("seq"));
                    this.getView().getPageCache().put("param_showmanual", "1");
                }
            }
        }
    }

    /**
     * 数据库连接测试方法
     */
    private void dbLinkTestClick() {
        // 连接信息校验
        DynamicObject dbLink = (DynamicObject)getModel().getValue("dblink");
        // Needs a connection on the form.
        if (dbLink == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先配置连接信息。", "MigrateUserGuideFormPlugin_22", "imsc-dmw-platform", new Object[] {}));
            return;
        }

        // The connection record is loaded so the test result can be stored on it: state F on
        // failure or exception, S on success.
        DynamicObject dataBaseLinkDynObj = BusinessDataServiceHelper.loadSingle(dbLink.getPkValue(), "isc_database_link");
        try {
            IscServiceImpl iscService = new IscServiceImpl(Long.valueOf(dbLink.getLong("id")));
            Map<String, Object> result = iscService.testConnect();
            if (Boolean.FALSE.equals(result.get("success"))) {
                String msgTpl = ResManager.loadKDString("连接失败，原因为:%s", "MigrateUserGuideFormPlugin_28"
                        , "imsc-dmw-platform", new Object[] {});
                String msg = String.format(msgTpl, result.get("message"));
                dataBaseLinkDynObj.set("state", "F");
                getView().showErrorNotification(msg);
            } else {
                dataBaseLinkDynObj.set("state", "S");
                getView().showSuccessNotification(
                        ResManager.loadKDString("测试连接成功。", "MigrateUserGuideFormPlugin_29", "imsc-dmw-platform", new Object[] {}));
            }
        } catch (Exception ex) {
            dataBaseLinkDynObj.set("state", "F");
            getView().showErrorNotification(ex.getMessage());
        }
        // The state is saved whatever the outcome, and the connection field is set again to the
        // same key so the form reloads the updated record.
        SaveServiceHelper.update(dataBaseLinkDynObj);
        getModel().setValue("dblink", dataBaseLinkDynObj.getPkValue());
    }

    /**
     * 验证开始日期合法性
     *
     * @return true 日期合法，false 日期不合法
     */
    private boolean verifyDateFormat() {
        // Fails when a start date is given but no period matches it, and when the orgs resolve to
        // different period numbers: P01 and P02 fail, P01 twice passes. No date and no results
        // pass.
        List<Map<String, Object>> resultList = MigrateUserGuideProjectHelper.getAllPeriodResult(this.getView());
        Date date = (Date)getModel().getValue("begindate");
        if (CommonUtils.isNull(resultList) && !CommonUtils.isNull(date)) {
            String msg = ResManager.loadKDString("找不到对应期间，请确认开始日期", "MigrateUserGuideFormPlugin_47"
                    , "imsc-dmw-platform", new Object[] {});
            this.getView().showErrorNotification(msg);
            return false;
        }
        // 校验各组织找到的期间类型是否一致
        Set<String> periodSet = new HashSet<>(8);
        for (Map<String, Object> result : resultList) {
            String period = result.get("periodnumber").toString();
            if (!periodSet.isEmpty() && !periodSet.contains(period)) {
                String msg = ResManager.loadKDString("多个组织找到多个期间类型，请新增迁移项目分开执行", "MigrateUserGuideFormPlugin_46"
                        , "imsc-dmw-platform", new Object[] {});
                this.getView().showErrorNotification(msg);
                return false;
            }
            periodSet.add(period);
        }
        return true;
    }

    /**
     * 基础信息中“组织范围”、“期间范围”字段赋值
     */
    private void migScopeAssign() {
        // Joins the chosen org names with ";" and drops the last one, giving "Org A;Org B"; no
        // orgs give an empty text.
        String period = MigrateUserGuideProjectHelper.getStartPeriod(this.getView());
        DynamicObjectCollection easOrges =
                (DynamicObjectCollection)getModel().getValue("easorgrangef7");
        if (!CommonUtils.isNull(easOrges)) {
            StringBuilder orgNameBuilder = new StringBuilder();
            for (DynamicObject mulOrg : easOrges) {
                DynamicObject org = mulOrg.getDynamicObject("fbasedataid");
                orgNameBuilder.append(org.getString("name")).append(';');
            }
            orgNameBuilder.deleteCharAt(orgNameBuilder.length() - 1);
            getModel().setValue("orgscope", orgNameBuilder.toString());
        } else {
            getModel().setValue("orgscope", "");
        }
        // The start period "*" is treated like an empty one.
        if (!"*".equals(period) && StringUtil.isNotEmpty(period)) {
            getModel().setValue("periodscope", period);
        } else {
            getModel().setValue("periodscope", "");
        }
    }

    /**
     * 设置高级模式相关字段的显隐、禁用启用
     */
    private void setAdvancedVisibility() {
        // Visibility follows the checkbox; the scope grid's editability also follows it, except
        // that statuses E, G, F and H lock it.
        Boolean advancedSet = (Boolean)getModel().getValue("advancedset");
        this.getView().setVisible(advancedSet, "migsequenceflex", "sortnumdefault", "migbotp", "migdap", "migrecord",
                "enableinvaliddata", "disableinvaliddata", "supportperiodmig", "supportorgmig");
        String status = this.getProjectStatus();
        if ("E".equals(status) || "G".equals(status) ||"F".equals(status) || "H".equals(status)) {// 已执行迁移
            advancedSet = false;
        }
        this.getView().setEnable(advancedSet, "treeentryentity");
    }

    /**
     * 设置迁移范围区域控件的可见性
     */
    private void setMigScopeVisibility() {
        // The scope area is shown, and each of its org and period parts only when it has text.
        String orgValue = (String)getModel().getValue("orgscope");
        String periodValue = (String)getModel().getValue("periodscope");
        this.getView().setVisible(true, "migscopeflex");
        this.getView().setVisible(!StringUtil.isEmpty(orgValue), "orgscopelabel", "orgscope");
        this.getView().setVisible((!StringUtil.isEmpty(periodValue)), "periodscope", "periodscopelabel");
    }

    /**
     * 设置执行分录可见性
     */
    private void setExecEntryVisibility() {
        // Each support column shows when at least one execution row supports it.
        DynamicObjectCollection execEntries = getModel().getEntryEntity("migtreeentryentity");
        boolean orgVisible = false;
        boolean periodVisible = false;
        for (DynamicObject entry : execEntries) {
            if (entry.getBoolean("supportperiodmigexe")) {
                periodVisible = true;
            }
            if (entry.getBoolean("supportorgmigexe")) {
                orgVisible = true;
            }
        }
        this.getView().setVisible(orgVisible, "supportorgmigexe");
        this.getView().setVisible(periodVisible, "supportperiodmigexe");
    }
    /**
     * Builds MARK_NEED_SAVE once at class load.
     */
    private static Set<String> createMarkNeedSaveSet() {
        Set<String> set = new HashSet<>(16);
        set.add("name");
        set.add("number");
        set.add("migrationmodel");
        set.add("begindate");
        set.add("beginperiodmonth");
        set.add("beginperiodyear");
        set.add("mulmigratescheme");
        set.add("easorgrangef7");
        set.add("checkrepairtype");
        set.add("migbotp");
        set.add("migdap");
        set.add("migrecord");
        set.add("enableinvaliddata");
        set.add("sortnumexec");
        set.add("disableinvaliddata");
        set.add("advancedset");
        return Collections.unmodifiableSet(set);
    }
}
