/*
 * Drives the migration-scheme edit form. It keeps a tree of migration objects in step with the
 * treeentryentity entry grid, runs checks after data binding, and resolves object dependencies
 * when tree nodes are checked or unchecked. Most interactions take two steps. A method stores
 * context in the page cache (toggled node, dependency ids, nodes to uncheck, focus node, old model
 * value, pending sort numbers), then shows a confirm box with a callback id. confirmCallBack later
 * reads that cache to finish the work, so the keys written before each prompt must match the ones
 * its handler reads. Tree building and node checking go through MigrateSchemeHelper; sequence
 * numbering goes through MigrateSortNumExecHelper.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.dmw.helper.tpl.MigrateSchemeHelper;
import kd.imsc.dmw.helper.tpl.MigrateSortNumExecHelper;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.QFilterUtils;
import kd.imsc.imbd.formplugin.AbstractImbdBillPlugin;

/**
 * @Description 迁移方案插件
 **/
public class MigrateSchemeEditPlugin extends AbstractImbdBillPlugin implements TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {

    /* 树控件标识 */
    private static final String TREE_VIEWAP = "treeviewap";
    /* 搜索面板标识 */
    private static final String SEARCHAP = "searchap";
    /* 切换迁移模型回调标识 */
    private static final String CALLBACK_MODEL = "callback_model";
    /* 按默认排序的回调标识 */
    private static final String CALLBACK_EXECNUM = "callback_execnum";
    /* 迁移对象依赖的回调标识 */
    private static final String CALLBACK_RELY = "callback_rely";
    /* 更新迁移方案对象默认顺序号的回调标识 */
    private static final String CALLBACK_UPDATENUM = "callback_updatenum";
    /* 勾选的树节点key */
    private static final String CHECK_NODE = "check_node";
    /* 取消依赖对象的回调标识*/
    private static final String CALLBACK_RELY_CANCEL = "callback_rely_cancel";
    /* 迁移方案校验的回调标识 */
    private static final String CALLBACK_SCHEME_VALIDATE = "callback_scheme_validate";
    /*焦点树节点的key*/
    private static final String FOCUS_NODE = "focusNode";
    /* 待取消勾选节点的key */
    private static final String CALLBACK_UNCHECK = "callback_uncheck";
    /* 默认顺序号的缓存key */
    private static final String DEF_NUM_CACHE = "defNumCache";
    /* 新增状态 */
    private static final String ADD_NEW = "ADDNEW";
    /* 迁移方案辅助类 */
    private MigrateSchemeHelper migrateSchemeHelper;

    /**
     * 注册树控件节点单击、勾选事件及搜索事件
     *
     * @param e 事件属性
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Tree check events arrive at treeNodeCheck. The search control is looked up by key and
        // wired only when getControl finds it.
        TreeView treeView = getView().getControl(TREE_VIEWAP);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeCheckListener(this);
        Search search = getView().getControl(SEARCHAP);
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // getSchemeTreeHelper reuses one helper per plugin instance, so initTree here and the
        // later checkSortNum work on the same helper.
        MigrateSchemeHelper helper = getSchemeTreeHelper();
        helper.initTree();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
        Set<String> checkNodes = getCheckNodes(entryEntity);
        String status = (String) getModel().getValue("status");
        // The first list is always the set of migration-object ids already in the entry. Status B
        // or C also passes every node id from getNodeIds as the second list; any other status
        // passes an empty list.
        if ("B".equals(status) || "C".equals(status)) {
            helper.checkNodeByDmwObject(checkNodes, helper.getNodeIds(), null);
        } else {
            helper.checkNodeByDmwObject(checkNodes, Collections.emptyList(), null);
        }
        // 检查迁移方案的迁移对象的合法性
        checkShcemeObj(getView());
        // Runs after the object-support check, and both may open a confirm box on the same load.
        // The sort-number check is skipped for new bills.
        checkSortNum();
        // 同步方案模型（迁移模型）：如果包含A和B，显示；如果只包含A，分组2个初始化方案，其余不显示；如果只包含B，分组2个全量方案，其余不显示；如果都不包含，相关分组不显示
        pageStyleDeal();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Nothing below runs unless the operation returned a successful result. The entry and its
        // set of checked objects are read once up front and shared by the branches. updatesequence
        // is the only branch that can return early.
        super.afterDoOperation(args);
        if (args.getOperationResult() == null) {
            return;
        }
        if (args.getOperationResult().isSuccess()) {
            String operateKey = args.getOperateKey();
            MigrateSchemeHelper helper = getSchemeTreeHelper();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
            Set<String> checkNodes = getCheckNodes(entryEntity);
            // issyspreset is unboxed straight to boolean, so the field must hold a non-null value.
            boolean isSysPreset = (boolean) getModel().getValue("issyspreset");
            switch (operateKey) {
                // 提交、审核：重置树节点状态；已勾选的节点回填；节点状态全部锁定；
                case "submit":
                case "audit":
                    // The tree is rebuilt, then every node is locked, then re-checked with the
                    // entry's objects. A submitted or audited scheme therefore shows its selection
                    // with all nodes locked.
                    OperationResult operationResult = args.getOperationResult();
                    if (operationResult == null) {
                        break;
                    }
                    if (operationResult.isSuccess()) {
                        helper.initTree();
                        helper.lockAllNode();
                        helper.checkNodeByDmwObject(checkNodes, Collections.emptyList(), null);
                    }
                    break;
                // 反提交、反审核：重置树节点状态；已勾选的节点回填；非系统预置可以勾选；
                case "unsubmit":
                case "unaudit":
                    // System-preset schemes are left as they are after unsubmit or unaudit. Others
                    // get a fresh tree re-checked from the entry, with no lockAllNode call.
                    if (!isSysPreset) {
                        helper.initTree();
                        helper.checkNodeByDmwObject(checkNodes, Collections.emptyList(), null);
                    }
                    break;
                // 按默认顺序排序
                case "sortbydefault":
                    // Sorting runs at once only when no row has an execution number yet. Otherwise
                    // verifyHaveExecNum asks first, and the sort happens in the CALLBACK_EXECNUM
                    // branch of confirmCallBack.
                    verifyHaveExecNum(entryEntity);
                    break;
                // 按执行顺序排序
                case "sortbysequence":
                    MigrateSortNumExecHelper helper1 = new MigrateSortNumExecHelper(getView());
                    helper1.sortByExecNum(entryEntity, "dmw_migratescheme");
                    break;
                case "updatesequence":
                    EntryGrid entryGrid = this.getView().getControl("treeentryentity");
                    // Only the first selected row is used. Its current sortnumexec (for example 5)
                    // is passed to updateSequence together with its row index.
                    int[] rowIndexs = entryGrid.getSelectRows();
                    if (rowIndexs.length == 0) {
                        getView().showTipNotification(ResManager.loadKDString("请先选择行。", "MigrateSchemeEditPlugin_0", "imsc-dmw-platform"));
                        return;
                    }
                    int rowIndex = rowIndexs[0];
                    int sortNumExec = entryEntity.get(rowIndex).getInt("sortnumexec");
                    MigrateSortNumExecHelper helper2 = new MigrateSortNumExecHelper(this.getView());
                    helper2.updateSequence(entryEntity, rowIndex, sortNumExec, "dmw_migratescheme");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change-set entry is read, so in a batch change only the first row's old
        // value reaches modelChanged.
        ChangeData changeSet = e.getChangeSet()[0];
        Object oldValue = changeSet.getOldValue();
        String key = e.getProperty().getName();
        if ("migrationmodel".equals(key)) {
            modelChanged(oldValue);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        String callBackId = e.getCallBackId();
        // Each callback id maps to one handler. Any id not listed, including
        // CALLBACK_SCHEME_VALIDATE, falls to the default branch and is handled as the answer to
        // the scheme-validation prompt.
        switch (callBackId) {
            case CALLBACK_MODEL:
                modelCallBack(result);
                break;
            case CALLBACK_RELY:
                relyCallback(result);
                break;
            case CALLBACK_RELY_CANCEL:
                relyCancelCallback(result);
                break;
            case CALLBACK_EXECNUM:
                // Sorting by default order proceeds only on Yes; No leaves the existing execution
                // numbers untouched.
                if (MessageBoxResult.Yes.equals(result)) {
                    MigrateSortNumExecHelper lTreeHelper = new MigrateSortNumExecHelper(this.getView());
                    lTreeHelper.sortByDefault(getModel().getEntryEntity("treeentryentity"), "dmw_migratescheme");
                }
                break;
            case CALLBACK_UPDATENUM:
                updateDefNum(result);
                break;
            default:
                schemeValidateCallback(result);
                break;
        }

    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        // A fresh helper is built for each search instead of the cached one.
        MigrateSchemeHelper helper = new MigrateSchemeHelper(getView());
        helper.serch(searchText);
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // 缓存勾选/取消勾选的节点key
        getPageCache().put(CHECK_NODE, (String) treeNodeCheckEvent.getNodeId());
        TreeView treeView = getView().getControl(TREE_VIEWAP);
        TreeView.TreeState treeState = treeView.getTreeState();
        List<String> selectNodeIds = treeState.getCheckedNodeIds();
        // The checked set is read from the tree state after the event, so the logic works on all
        // checked nodes, not only the one just toggled. When nothing is left checked, the entry is
        // cleared and dependency checks are skipped.
        if (selectNodeIds.isEmpty()) {
            getModel().deleteEntryData("treeentryentity");
            return;
        }
        // 1、查询已经勾选的迁移对象id与节点名称
        String billFormId = getModel().getDataEntity().getDataEntityType().getName();
        // Only the eas, nc and ecc scheme forms get dependency handling. For any other form id,
        // the event only updates the cache written above, and the entry is left unchanged unless
        // nothing is checked.
        switch (billFormId) {
            case "dmw_migratescheme_eas":
            case "dmw_migratescheme_nc":
            case "dmw_migratescheme_ecc":
                boolean checked = treeNodeCheckEvent.getChecked();
                boolean isRely;
                // The object form follows the scheme form: eas maps to dmw_migrateobject_eas, ecc
                // is overridden to dmw_migrateobject_ecc, and nc falls through to
                // dmw_migrateobject_nc.
                String objectFormId = "dmw_migratescheme_eas".equals(billFormId) ? "dmw_migrateobject_eas" : "dmw_migrateobject_nc";
                if ("dmw_migratescheme_ecc".equals(billFormId)) {
                    objectFormId = "dmw_migrateobject_ecc";
                }
                // checkRelyDatas and cancelCheckRelyDatas return true when they opened a confirm
                // box, and the callback then rebuilds the entry. When they return false, the entry
                // is rebuilt here at once from the checked nodes.
                if (checked) {
                    isRely = checkRelyDatas(selectNodeIds, objectFormId);
                    if (!isRely) {
                        MigrateSchemeHelper helper = new MigrateSchemeHelper(getView());
                        helper.buildTreeEntityByNode(selectNodeIds);
                    }
                } else {
                    isRely = cancelCheckRelyDatas(selectNodeIds, objectFormId);
                    if (!isRely) {
                        MigrateSchemeHelper helper = new MigrateSchemeHelper(getView());
                        helper.buildTreeEntityByNode(selectNodeIds);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * @param entryEntity
     * @return Set<String>
     * @Description 获取当前迁移方案上已经选过的树节点集合
     **/
    private Set<String> getCheckNodes(DynamicObjectCollection entryEntity) {
        // Collects the ids, as strings, of the migration objects referenced by entry rows. Rows
        // without an object are skipped, and duplicate objects collapse into one id.
        Set<String> checkNodes = new HashSet<>(16);
        for (DynamicObject entry : entryEntity) {
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            if (migObj != null) {
                checkNodes.add(migObj.getString("id"));
            }
        }
        return checkNodes;
    }

    /**
     * @Description 检查迁移方案的迁移对象的合法性
     **/
    private void checkShcemeObj(IFormView view) {
        // migrationmodel is a multi-select value that getMulcomboSet splits into codes. A row is
        // flagged when the model contains A and its object lacks issupportinit, or contains B and
        // its object lacks issupportall. For example, model {A,B} with an object that supports
        // only init is flagged through the B test.
        String model = (String) getModel().getValue("migrationmodel");
        Set<String> migrateModel = DynamicObjectUtils.getMulcomboSet(model);
        boolean result;
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        List<DynamicObject> list = new ArrayList<>(16);
        for (DynamicObject dyObj : entryEntity) {
            DynamicObject migObj = dyObj.getDynamicObject("migrateobject");
            if (migObj == null) {
                continue;
            }
            result = migrateModel.contains("A") && !migObj.getBoolean("issupportinit") || migrateModel.contains("B") && !migObj.getBoolean("issupportall");
            if (result) {
                list.add(dyObj);
            }
        }
        if (!list.isEmpty()) {
            List<String> names = list.stream().map(n -> n.getDynamicObject("migrateobject").getString("name")).collect(Collectors.toList());
            // Entry-row primary keys are cached, not object ids, so the callback can find the rows
            // to delete. The cast assumes row keys are Long.
            Set<Long> id = list.stream().map(n -> (Long) n.getPkValue()).collect(Collectors.toSet());
            getPageCache().put(CALLBACK_SCHEME_VALIDATE, JSONObject.toJSONString(id));
            // The message depends only on whether A is in the model. With A present, the
            // init-model text lists every flagged row; without A, the full-migration text is used.
            if (migrateModel.contains("A")) {
                String msg = String.format(ResManager.loadKDString("%s迁移对象已不支持初始化模型。当前迁移方案已出现异常，将无法修改和执行迁移，请确认是否移除异常迁移对象？", "MigrateSchemeEditPlugin_1", "imsc-dmw-platform"), String.join(",", names));
                // The answer comes back through confirmCallBack to schemeValidateCallback, which
                // reads the row ids cached above.
                getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SCHEME_VALIDATE, this));
            } else {
                String msg = String.format(ResManager.loadKDString("%s迁移对象已不支持全量迁移模型。当前迁移方案已出现异常，将无法修改和执行迁移，请确认是否移除异常迁移对象？", "MigrateSchemeEditPlugin_2", "imsc-dmw-platform"), String.join(",", names));
                getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SCHEME_VALIDATE, this));
            }
        }
    }

    // （校验）迁移方案对象按默认顺序的排序号是否有变，给出提示
    private void checkSortNum() {
        // The show-parameter status is compared as a string with ADDNEW.
        String status = String.valueOf(getView().getFormShowParameter().getStatus());
        // 获取迁移方案辅助类（加载了模块树）
        MigrateSchemeHelper schemeHelper = getSchemeTreeHelper();
        // 只要不是新增状态都可以获取模块顺序号
        if (!ADD_NEW.equals(status)) {
            // 构造模块id与对应模块顺序号Map
            Map<Long, String> moduleSortNumMap = new HashMap<>(16);
            // 迁移方案的迁移对象分录集合
            DynamicObjectCollection migObjEntryColl = getModel().getEntryEntity("treeentryentity");
            // 获取不同模型下的模块对应模块顺序号（构造模块id与对应模块顺序号Map）
            String billFormId = getModel().getDataEntity().getDataEntityType().getName();
            // Module sort numbers are loaded from the module form that matches the scheme form.
            // For any other form id the map stays empty.
            switch (billFormId) {
                case "dmw_migratescheme_eas":
                    moduleSortNumMap.putAll(getModuleSortNumMap("dmw_migratemodule_eas", migObjEntryColl));
                    break;
                case "dmw_migratescheme_nc":
                    moduleSortNumMap.putAll(getModuleSortNumMap("dmw_migratemodule_nc", migObjEntryColl));
                    break;
                case "dmw_migratescheme_ecc":
                    moduleSortNumMap.putAll(getModuleSortNumMap("dmw_migratemodule_ecc", migObjEntryColl));
                    break;
                default:
                    break;
            }
            // 存放迁移对象id与应更新的默认顺序号Map
            Map<Object, String> difNumMap = new HashMap<>(8);
            // 遍历【迁移方案的迁移对象分录】，计算【应更新的默认顺序号】与【原来的默认顺序号】，不同则放入map
            for (DynamicObject entry : migObjEntryColl) {
                long moduleId = DynamicObjectUtils.getPkValue(entry.getDynamicObject("migrateobject"), "group");
                String moduleSortNumber = moduleSortNumMap.get(moduleId);
                // 获取迁移对象entry.getDynamicObject("migrateobject")的sortnum：3（未补0）
                String objectSortNumber = DynamicObjectUtils.getString(entry.getDynamicObject("migrateobject"), "sortnum");
                // 将objectSortNumber补足三位，如3变为003
                String objNewNum = schemeHelper.getThreeDigit(new StringBuilder(objectSortNumber));
                // The object's group id picks the module number. For example, module number 02 and
                // object sortnum 3 give 02.003; if the row holds 02.002, its key is mapped to
                // 02.003 in difNumMap.
                String objNewDefNum = moduleSortNumber + "." + objNewNum;
                String objOldDefNum = entry.getString("sortnumdefault");
                if (!objOldDefNum.equals(objNewDefNum)) {
                    difNumMap.put(entry.getPkValue(), objNewDefNum);
                }
            }
            // The map is cached and the Yes/No prompt shown only when at least one row differs.
            // updateDefNum applies the map on Yes.
            if (!difNumMap.isEmpty()) {
                // 缓存 方案分录id、更新应更新的默认顺序号Map的json化字符串
                getView().getPageCache().put(DEF_NUM_CACHE, JSON.toJSONString(difNumMap));
                String msg = ResManager.loadKDString("检测到默认顺序号有变，是否更新现有默认顺序号？", "MigrateSchemeEditPlugin_3", "imsc-dmw-platform");
                getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_UPDATENUM, this));
            }
        }
    }

    /**
     * @param formId              不同模型下迁移模块对应的标识
     * @param migObjEntryColl     迁移方案的迁移对象分录集合
     * @return java.util.Map<java.lang.Long , java.lang.String>
     * @Description 迁移模块id与迁移模块顺序号的Map
     **/
    private Map<Long, String> getModuleSortNumMap(String formId, DynamicObjectCollection migObjEntryColl) {
        Map<Long, String> moduleSortNumMap = new HashMap<>(16);
        // 迁移模型（eas、nc）中的迁移对象对应的迁移模块分组id集合
        Set<Long> moduleIdSet = (Set<Long>) migObjEntryColl.stream().map(n -> n.getDynamicObject("migrateobject").getDynamicObject("group").getLong("id")).collect(Collectors.toSet());
        // 构造QFilter
        QFilter qFilter = new QFilter("id", "in", moduleIdSet);
        // 加载模块，获取id及顺序号
        DynamicObject[] moduleDynObjs = BusinessDataServiceHelper.load(formId, String.join(",", "id", "sortnum"), new QFilter[]{qFilter});
        // 和模块对象集合遍历，放入map
        for (DynamicObject module : moduleDynObjs) {
            // Modules not returned by the load are absent from the map, so lookups for them give
            // null.
            moduleSortNumMap.put(module.getLong("id"), module.getString("sortnum"));
        }
        return moduleSortNumMap;
    }

    /**
     * @param oldValue 迁移模型的旧值
     * @return void
     * @Description 切换迁移模型，迁移模型发生变化，提示。
     **/
    private void modelChanged(Object oldValue) {
        // 获取迁移对象分录
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
        // With an empty entry there is nothing to lose, so the tree is reset and the fields are
        // shown or hidden at once, without asking.
        if (entryEntity == null || entryEntity.isEmpty()) {
            modelTreeDeal();
            pageStyleDeal();
            return;
        }
        // The old model value is cached so modelCallBack can restore it if the user does not
        // confirm the switch.
        getPageCache().put(CALLBACK_MODEL, (String) oldValue);
        String msg = ResManager.loadKDString("切换迁移模式将清空迁移对象分录，请确认。", "MigrateSchemeEditPlugin_4", "imsc-dmw-platform");
        getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_MODEL, this));

    }

    /**
     * @param result
     * @return void
     * @Description 更新应更新的默认顺序号
     **/
    private void updateDefNum(MessageBoxResult result) {
        if (MessageBoxResult.Yes.equals(result)) {
            // Permission is checked against the eas scheme form before any row changes, whatever
            // the current scheme form is.
            PermissionHelper.checkPermission(getView(), "dmw_migratescheme_eas", "4715a0df000000ac");
            // 应更新的默认顺序号的Map的json化字符串
            String numCache = getView().getPageCache().get(DEF_NUM_CACHE);
            // 反序列化为Map<方案分录id，默认顺序号>
            Map<Object, String> defNumMap = JSON.parseObject(numCache, Map.class);
            // 迁移方案的迁移对象分录集合
            DynamicObjectCollection migObjEntries = getModel().getEntryEntity("treeentryentity");
            for (DynamicObject entry : migObjEntries) {
                String defNum = defNumMap.get(entry.getPkValue());
                if (defNum != null) {
                    entry.set("sortnumdefault", defNum);
                }
            }
            // The grid is refreshed and a save is invoked, so accepting the prompt stores the new
            // default numbers right away.
            getView().updateView("treeentryentity");
            getView().invokeOperation("save");
        }
    }

    /**
     * @param result
     * @return void
     * @Description 对于树节点取消勾选的回调
     **/
    private void relyCancelCallback(MessageBoxResult result) {
        /* 取消依赖的回调：如果点击确定，一起取消依赖对象节点的勾选；如果点击取消，重新勾选该节点；如果点击忽略，补上依赖节点并重建分录 */
        MigrateSchemeHelper helper = new MigrateSchemeHelper(getView());
        if (MessageBoxResult.Yes.equals(result)) {
            // 已勾选 - 待取消的节点key
            String unCheck = getPageCache().get(CALLBACK_UNCHECK);
            List<String> list = JSONObject.parseObject(unCheck, List.class);
            // 待选中的节点key
            String focusNode = getPageCache().get(FOCUS_NODE);
            TreeView treeView = getView().getControl(TREE_VIEWAP);
            // 取消勾选
            treeView.uncheckNodes(list);
            // After unchecking, the node ids left in the tree state drive the rebuild. When none
            // remain, the entry is cleared first and the rebuild then runs on the empty list.
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
            // 树中无已选，删除方案分录
            if (selectedNodeId.isEmpty()) {
                getModel().deleteEntryData("treeentryentity");
            }
            helper.buildTreeEntityByNode(selectedNodeId);
            // 勾选焦点节点
            helper.checkNodeByDmwObject(selectedNodeId, Collections.emptyList(), focusNode);
        } else if (MessageBoxResult.Cancel.equals(result)) {
            // Cancel takes the node the user just unchecked from CHECK_NODE, adds it back, and
            // re-checks the tree with that node focused. The entry is not rebuilt in this branch.
            String checkNode = getPageCache().get(CHECK_NODE);
            TreeView treeView = getView().getControl(TREE_VIEWAP);
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
            selectedNodeId.add(checkNode);
            helper.checkNodeByDmwObject(selectedNodeId, Collections.emptyList(), checkNode);
        } else {
            // 待勾选的节点key
            String relyString = getPageCache().get(CALLBACK_RELY);
            String focusNode = getPageCache().get(FOCUS_NODE);
            Set<String> rely = JSONObject.parseObject(relyString, Set.class);
            TreeView treeView = getView().getControl(TREE_VIEWAP);
            // 已勾选的节点key
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
            // The third button keeps the current selection, adds back the cached dependency ids,
            // rebuilds the entry from the combined list and re-checks the tree at the focus node.
            selectedNodeId.addAll(new ArrayList<>(rely));
            helper.buildTreeEntityByNode(selectedNodeId);
            helper.checkNodeByDmwObject(selectedNodeId, Collections.emptyList(), focusNode);
        }
    }

    /**
     * @param result
     * @return void
     * @Description 迁移对象模型不正确，给出提示，如果点击确定，移除异常对象；否则禁用页面操作
     **/
    private void schemeValidateCallback(MessageBoxResult result) {
        if (MessageBoxResult.Yes.equals(result)) {
            // The ids were cached by checkShcemeObj. Matching rows are collected by index (for
            // example, hits at rows 1 and 4 give {1,4}) and deleted in one call, followed by save
            // and refresh.
            String ids = getPageCache().get(CALLBACK_SCHEME_VALIDATE);
            Set<String> idSet = JSONObject.parseObject(ids, Set.class);
            List<Integer> list = new ArrayList<>(16);
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                if (idSet.contains(entry.getPkValue())) {
                    list.add(i);
                }
            }
            int[] ints = new int[list.size()];
            for (int j = 0; j < list.size(); j++) {
                ints[j] = list.get(j);
            }
            getModel().deleteEntryRows("treeentryentity", ints);
            getView().invokeOperation("save");
            getView().invokeOperation("refresh");
        } else {
            // Any answer other than Yes disables the content panel and the bill toolbar buttons.
            // It then reloads the tree stored in the page cache under the tree control's key,
            // disables it through the helper, pushes it back to the client and expands its root.
            getView().setEnable(Boolean.FALSE, "conentpanel", "bar_new", "bar_copy", "bar_save", "bar_submit", "bar_unsubmit", "bar_audit", "bar_unaudit");
            TreeView treeView = (TreeView) this.getControl(TREE_VIEWAP);
            TreeNode rootNode = JSON.parseObject(getPageCache().get(TREE_VIEWAP), TreeNode.class);
            MigrateSchemeHelper helper = new MigrateSchemeHelper(getView());
            helper.setTreeEnable(rootNode);
            treeView.updateNode(rootNode);
            treeView.expand(rootNode.getId());
        }
    }

    private void relyCallback(MessageBoxResult result) {

        // Answers the prompt raised by checkRelyDatas. Yes adds the cached dependency ids to the
        // checked nodes and rebuilds. Cancel unchecks the cached objects that had unchecked
        // dependencies. The remaining answer rebuilds the entry from the checked nodes as they
        // stand, without the dependencies.
        if (MessageBoxResult.Yes.equals(result)) {
            String relyString = getPageCache().get(CALLBACK_RELY);
            String focusNode = getPageCache().get(FOCUS_NODE);
            Set<String> rely = JSONObject.parseObject(relyString, Set.class);
            TreeView treeView = getView().getControl(TREE_VIEWAP);
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
            selectedNodeId.addAll(new ArrayList<>(rely));
            MigrateSchemeHelper helper = new MigrateSchemeHelper(getView());
            helper.buildTreeEntityByNode(selectedNodeId);
            helper.checkNodeByDmwObject(selectedNodeId, Collections.emptyList(), focusNode);
        } else if (MessageBoxResult.Cancel.equals(result)) {
            String unCheck = getPageCache().get(CALLBACK_UNCHECK);
            List<String> list = JSONObject.parseObject(unCheck, List.class);
            TreeView treeView = getView().getControl(TREE_VIEWAP);
            treeView.uncheckNodes(list);
        } else {
            TreeView treeView = getView().getControl(TREE_VIEWAP);
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
            MigrateSchemeHelper helper = new MigrateSchemeHelper(getView());
            helper.buildTreeEntityByNode(selectedNodeId);
        }
    }

    private void modelCallBack(MessageBoxResult result) {
        // Yes clears the entry and rebuilds the tree through modelTreeDeal. Any other answer
        // writes the cached old value back between beginInit and endInit, then refreshes the field
        // on the client.
        if (MessageBoxResult.Yes.equals(result)) {
            modelTreeDeal();
            // 同步方案模型（迁移模型）：如果包含A和B，显示；如果只包含A，分组2个初始化方案，其余不显示；如果只包含B，分组2个全量方案，其余不显示；如果都不包含，相关分组不显示
            pageStyleDeal();
        } else {
            String oldValue = getPageCache().get(CALLBACK_MODEL);
            getModel().beginInit();
            getModel().setValue("migrationmodel", oldValue);
            getModel().endInit();
            getView().updateView("migrationmodel");
        }
    }

    /**
     * 同步方案模型（迁移模型）：如果包含A和B，显示；如果只包含A，分组2个初始化方案，其余不显示；如果只包含B，分组2个全量方案，其余不显示；如果都不包含，相关分组不显示
     */
    private void pageStyleDeal() {
        // The four fields are toggled in pairs: A shows initscheme and initintegrattype, and B
        // shows allscheme and allintegrattype. For example, model {B} shows the all pair and hides
        // the init pair.
        String model = (String) getModel().getValue("migrationmodel");
        Set<String> mulcomboSet = DynamicObjectUtils.getMulcomboSet(model);
        if (mulcomboSet.contains("A") && mulcomboSet.contains("B")) {
            getView().setVisible(Boolean.TRUE, "initscheme", "initintegrattype", "allscheme", "allintegrattype");
        } else if (mulcomboSet.contains("A")) {
            getView().setVisible(Boolean.TRUE, "initscheme", "initintegrattype");
            getView().setVisible(Boolean.FALSE, "allscheme", "allintegrattype");
        } else if (mulcomboSet.contains("B")) {
            getView().setVisible(Boolean.TRUE, "allscheme", "allintegrattype");
            getView().setVisible(Boolean.FALSE, "initscheme", "initintegrattype");
        } else {
            getView().setVisible(Boolean.FALSE, "initscheme", "initintegrattype", "allscheme", "allintegrattype");
        }
    }

    private void modelTreeDeal() {
        // Clears every entry row first, then rebuilds the tree and checks no nodes, so tree and
        // entry both start empty after a model switch.
        getModel().deleteEntryData("treeentryentity");
        MigrateSchemeHelper helper = new MigrateSchemeHelper(getView());
        helper.initTree();
        helper.checkNodeByDmwObject(Collections.emptyList(), Collections.emptyList(), null);
    }

    private boolean checkRelyDatas(List<String> nodeIds, String objectFormId) {
        Set<Long> idList = new HashSet<>(nodeIds.size());
        // Node ids are parsed as Long, so every checked node id must be a numeric object id. The
        // objects are then loaded together with their dependency collection.
        nodeIds.stream().forEach(n -> idList.add(Long.valueOf(n)));

        QFilter qFilter = new QFilter("id", "in", idList);
        DynamicObject[] migrationObjs = BusinessDataServiceHelper.load(
            objectFormId,
            "id,easobjectrelys,number,name",
            qFilter.toArray());
        Set<String> relyDatas = new HashSet<>(16);
        Set<String> unCheckTree = new HashSet<>(16);
        StringBuilder builder = new StringBuilder();
        TreeView treeView = (TreeView) this.getControl(TREE_VIEWAP);
        // The tree-state node ids, as Longs, mark what is already present. doMigRelyDeal reports
        // only dependencies outside this set. It fills relyDatas with ids to add, unCheckTree with
        // objects that have missing dependencies, and builder with the prompt text.
        Set<Long> selectNodes = new HashSet<>(16);
        List<String> selectedNodeIds = treeView.getTreeState().getSelectedNodeId();
        selectedNodeIds.forEach(n -> selectNodes.add(Long.valueOf(n)));
        doMigRelyDeal(selectNodes, migrationObjs, relyDatas, unCheckTree, builder, objectFormId);
        builder.append(ResManager.loadKDString("请确认是否一起添加到方案。", "MigrateSchemeEditPlugin_5", "imsc-dmw-platform"));
        // When no dependency is missing, no prompt is shown. Returning false tells treeNodeCheck
        // to rebuild the entry itself.
        if (relyDatas.isEmpty()) {
            return false;
        }
        getPageCache().put(CALLBACK_RELY, JSONObject.toJSONString(relyDatas));
        getPageCache().put(CALLBACK_UNCHECK, JSONObject.toJSONString(unCheckTree));
        // The first checked node id is cached as the focus node for the callback's re-check.
        getPageCache().put(FOCUS_NODE, nodeIds.get(0));
        MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
        // 按钮值：6 是，7 否，2 取消
        Map<Integer, String> btnNameMaps = new HashMap<>(8);
        btnNameMaps.put(6, ResManager.loadKDString("确定", "MigrateSchemeEditPlugin_6", "imsc-dmw-platform"));
        btnNameMaps.put(7, ResManager.loadKDString("忽略", "MigrateSchemeEditPlugin_7", "imsc-dmw-platform"));
        btnNameMaps.put(2, ResManager.loadKDString("取消", "MigrateSchemeEditPlugin_8", "imsc-dmw-platform"));
        // The CALLBACK_RELY id routes the answer to relyCallback.
        getView().showConfirm(builder.toString(), "", options, null, new ConfirmCallBackListener(CALLBACK_RELY, this), btnNameMaps);
        return true;
    }

    private boolean cancelCheckRelyDatas(List<String> nodeIds, String objectFormId) {
        Set<Long> idList = new HashSet<>(nodeIds.size());
        // Loads the still-checked objects with their dependencies. cancelMigRelyDeal then finds
        // those whose dependencies are no longer checked.
        nodeIds.stream().forEach(n -> idList.add(Long.valueOf(n)));

        QFilter qFilter = new QFilter("id", "in", idList);
        DynamicObject[] migrationObjs = BusinessDataServiceHelper.load(
            objectFormId,
            "id,easobjectrelys,number,name",
            qFilter.toArray());
        Set<String> relyDatas = new HashSet<>(16);
        StringBuilder builder = new StringBuilder();
        TreeView treeView = (TreeView) this.getControl(TREE_VIEWAP);
        Set<Long> selectNodes = new HashSet<>(16);
        List<String> selectedNodeIds = treeView.getTreeState().getSelectedNodeId();
        selectedNodeIds.forEach(n -> selectNodes.add(Long.valueOf(n)));
        Set<String> unCheckTree = new HashSet<>(16);
        // selectedNodeIds is passed as the tree-state list, and cancelMigRelyDeal removes objects
        // from it as it drops them.
        cancelMigRelyDeal(selectedNodeIds, migrationObjs, relyDatas, unCheckTree, builder);
        builder.append(ResManager.loadKDString("请确认是否一起取消勾选。", "MigrateSchemeEditPlugin_9", "imsc-dmw-platform"));
        // The decision rests on unCheckTree: a prompt is shown only when some checked object
        // depends on an unchecked one.
        if (unCheckTree.isEmpty()) {
            return false;
        }
        getPageCache().put(CALLBACK_RELY, JSONObject.toJSONString(relyDatas));
        // 去除勾选的树节点key收集，进行缓存，为处理回调结果使用
        getPageCache().put(CALLBACK_UNCHECK, JSONObject.toJSONString(unCheckTree));
        getPageCache().put(FOCUS_NODE, nodeIds.get(0));
        MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
        // 按钮值：6 是，7 否，2 取消
        Map<Integer, String> btnNameMaps = new HashMap<>(8);
        btnNameMaps.put(6, ResManager.loadKDString("确定", "MigrateSchemeEditPlugin_6", "imsc-dmw-platform"));
        btnNameMaps.put(7, ResManager.loadKDString("忽略", "MigrateSchemeEditPlugin_7", "imsc-dmw-platform"));
        btnNameMaps.put(2, ResManager.loadKDString("取消", "MigrateSchemeEditPlugin_8", "imsc-dmw-platform"));
        // Answers go to relyCancelCallback through CALLBACK_RELY_CANCEL.
        getView().showConfirm(builder.toString(), "", options, null, new ConfirmCallBackListener(CALLBACK_RELY_CANCEL, this), btnNameMaps);
        return true;
    }

    private void doMigRelyDeal(Set<Long> idList, DynamicObject[] migrationObjs, Set<String> relyDatas, Set<String> unCheckTree, StringBuilder builder, String objectFormId) {
        // For each loaded object, every dependency outside idList marks the object in unCheckTree
        // and is walked recursively by relyNestDeal, which appends names to relyName. For example,
        // object X depending on unchecked Y adds one line naming X and Y, with the trailing
        // full-width comma stripped.
        for (DynamicObject mig : migrationObjs) {
            DynamicObjectCollection easObjectRelies = mig.getDynamicObjectCollection("easobjectrelys");
            if (easObjectRelies == null || easObjectRelies.isEmpty()) {
                continue;
            }
            StringBuilder relyName = new StringBuilder();
            for (DynamicObject rely : easObjectRelies) {
                DynamicObject baseData = rely.getDynamicObject("fbasedataid");
                // The base-data key is cast to Long to match the Long ids in idList.
                if (baseData != null && !idList.contains((Long) baseData.getPkValue())) {
                    unCheckTree.add(mig.getString("id"));
                    relyNestDeal(idList, relyDatas, relyName, baseData, objectFormId);
                }
            }
            if (relyName.length() > 0) {
                String msg = String.format(ResManager.loadKDString("选择%1$s对象依赖%2$s对象，%3$s", "MigrateSchemeEditPlugin_10", "imsc-dmw-platform"), mig.getString("name"), relyName.substring(0, relyName.length() - 1), "\n");
                builder.append(msg);
            }
        }
    }

    private void cancelMigRelyDeal(List<String> selectIds, DynamicObject[] migrationObjs, Set<String> relyDatas, Set<String> unCheckTree, StringBuilder builder) {
        // Repeats passes until one removes nothing, with at most size+1 passes. Each pass drops
        // any object with a dependency missing from selectIds and also removes that object from
        // selectIds, so objects that depend on it fall out as well. Example: C depends on B, and B
        // on the just-unchecked A. B is dropped; C follows in the same pass if it comes later in
        // the array, otherwise in the next pass.
        Collection<DynamicObject> migrationObj = new ArrayList<>(Arrays.asList(migrationObjs));
        int size = migrationObj.size();
        boolean juge = true;
        for (int i = 0; juge && i <= size; i++) {
            juge = false;
            Iterator<DynamicObject> iterator = migrationObj.iterator();
            while (iterator.hasNext()) {
                DynamicObject mig = iterator.next();
                DynamicObjectCollection easobjectrelys = mig.getDynamicObjectCollection("easobjectrelys");
                if (easobjectrelys == null || easobjectrelys.isEmpty()) {
                    continue;
                }
                for (DynamicObject rely : easobjectrelys) {
                    DynamicObject basedata = rely.getDynamicObject("fbasedataid");
                    // Only the first missing dependency of an object is reported. The break moves
                    // on to the next object once the current one is removed.
                    if (!selectIds.contains(String.valueOf(basedata.getPkValue()))) {
                        juge = true;
                        selectIds.remove(mig.getString("id"));
                        iterator.remove();
                        unCheckTree.add(mig.getString("id"));
                        String msg = String.format(ResManager.loadKDString("%1$s对象依赖%2$s对象，%3$s", "MigrateSchemeEditPlugin_11", "imsc-dmw-platform"), mig.getString("name"), basedata.getString("name"), "\n");
                        builder.append(msg);
                        break;
                    }
                }
            }
        }
    }

    private void relyNestDeal(Set<Long> selectNodeIds, Set<String> relyDatas, StringBuilder relyName, DynamicObject basedata, String objectFormId) {
        // Only enabled, audited objects count as dependencies. A dependency that fails the filter
        // adds no name, no id and no further recursion.
        QFilter qFilter = QFilterUtils.getEnableQFilter().and(QFilterUtils.getAuditedQfilter()).and("id", "=", basedata.getPkValue());
        DynamicObject relyObj = BusinessDataServiceHelper
            .loadSingle(
                objectFormId,
                "id,easobjectrelys,number,name",
                qFilter.toArray());
        if (relyObj != null) {
            // Every name is followed by a full-width comma. The caller strips the last character,
            // so "A，B，" becomes "A，B".
            relyName.append(basedata.getString("name")).append('，');
            relyDatas.add(basedata.getString("id"));
            DynamicObjectCollection easObjectRelys = relyObj.getDynamicObjectCollection("easobjectrelys");
            if (easObjectRelys == null || easObjectRelys.isEmpty()) {
                return;
            }
            for (DynamicObject rely : easObjectRelys) {
                DynamicObject base = rely.getDynamicObject("fbasedataid");
                // Recursion stops at nodes already checked or already in relyDatas. Because the id
                // is added before recursing, cycles such as X needing Y and Y needing X also end.
                if (!selectNodeIds.contains((Long) base.getPkValue()) && !relyDatas.contains(base.getString("id"))) {
                    relyNestDeal(selectNodeIds, relyDatas, relyName, base, objectFormId);
                }
            }
        }
    }

    private MigrateSchemeHelper getSchemeTreeHelper() {
        // Lazily creates one helper per plugin instance. Methods that build their own
        // MigrateSchemeHelper do not go through this field.
        if (migrateSchemeHelper == null) {
            migrateSchemeHelper = new MigrateSchemeHelper(getView());
        }
        return migrateSchemeHelper;
    }

    /**
     * @param entryEntity
     * @return void
     * @Description 如果迁移对象已经存在执行顺序号，给出提示
     **/
    private void verifyHaveExecNum(DynamicObjectCollection entryEntity) {
        boolean haveNum = false;
        // The first row with a non-zero sortnumexec opens the confirm and stops the scan, so
        // sorting waits for the answer. When every row is zero, or the entry is empty, sorting
        // runs straight away.
        for (DynamicObject item : entryEntity) {
            int sortNumExec = item.getInt("sortnumexec");
            if (sortNumExec != 0) {
                haveNum = true;
                String msg = ResManager.loadKDString("已有执行顺序号将被刷新，是否继续执行？", "MigrateSchemeEditPlugin_12", "imsc-dmw-platform");
                getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_EXECNUM));
                break;
            }
        }
        if (!haveNum) {
            MigrateSortNumExecHelper lTreeHelper = new MigrateSortNumExecHelper(this.getView());
            lTreeHelper.sortByDefault(entryEntity, "dmw_migratescheme");
        }
    }

}
