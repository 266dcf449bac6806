/*
 * Builds and drives a migration scheme form: it loads migration modules and objects for the form's
 * entity, arranges them into a tree, and mirrors the checked objects as rows of the tree entry
 * grid. initTree queries the rows through queryDefaultDmwObject, links each row to its parent, and
 * caches the whole tree as JSON in the page cache under TREE_VIEWAP. checkNodeByDmwObject,
 * lockAllNode and serch parse that cached JSON, so initTree must run first on the page.
 * buildTreeEntityByNode compares the checked ids with the grid, removes and adds rows, and gives
 * each new row a default code of the form module sortnum plus a padded object sortnum.
 * sortSchemeEntryByDefault and updateSchemeSequence then renumber the execution order.
 */
package kd.imsc.dmw.helper.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.QFilterUtils;

/**
 * @Description 主档类，方案
 */
public class MigrateSchemeHelper {

    /**
     * Serves both as the tree control key and as the page-cache key under which initTree stores
     * the serialized tree that later calls parse.
     */
    private final static String TREE_VIEWAP = "treeviewap";
    /**
     * 左侧可迁移部分
     **/
    private final static String TREE_ENTRYENTITY = "treeentryentity";
    /**
     * Alias given to the "group" field of objects and the "parent" field of modules in the query
     * select strings, so both kinds of row expose their parent under one name.
     */
    private static final String PARENT_ID = "parentid";
    /**
     * Collects the root id and the id of every queried row each time initTree runs; nothing in
     * this class removes entries, so repeated initTree calls on one helper add to the same set.
     */
    private Set<String> nodeIds = new HashSet<>(16);
    /**
     * Form whose model, page cache and controls every instance method works through.
     */
    private IFormView view;

    /**
     * 默认构造器
     *
     * @param view
     */
    public MigrateSchemeHelper(IFormView view) {
        this.view = view;
    }

    /**
     * 根据执行顺序(默认)排序
     */
    public void sortSchemeEntryByDefault(DynamicObjectCollection entryEntity) {
        // Sorts numerically through BigDecimal, so "10.001" follows "2.001" instead of preceding
        // it as a string would; a blank or non-numeric code throws NumberFormatException, and the
        // collection must hold at least one row because get(0) follows.
        List<DynamicObject> sortEntryList = entryEntity.stream().sorted(Comparator.comparing(n -> new BigDecimal(n.getString("sortnumdefault"))))
                .collect(Collectors.toList());
        // 重置执行排序号，从1开始
        sortEntryList.get(0).set("sortnumexec", 1);
        // Assigns dense ranks in sorted order, e.g. codes 2.001, 2.001, 10.001 give execution
        // numbers 1, 1, 2.
        for (int i = 1; i < sortEntryList.size(); i++) {
            DynamicObject entryNow = sortEntryList.get(i);
            DynamicObject entryPre = sortEntryList.get(i - 1);
            String numNow = entryNow.getString("sortnumdefault");
            String numPre = entryPre.getString("sortnumdefault");
            // 两个节点的编码一样的话，它们的序号一样
            if (numNow.equals(numPre)) {
                sortEntryList.get(i).set("sortnumexec", entryPre.getInt("sortnumexec"));
            } else {
                // 编号不一样，后一节点序号+1
                sortEntryList.get(i).set("sortnumexec", entryPre.getInt("sortnumexec") + 1);
            }
        }

        // 将排好的顺序重新赋值给分录控件
        buildSchemeEntryBySortEntryList(sortEntryList);

    }

    /**
     * 根据重新排序后的entryList重新构造 treeEntry分录控件内容
     */
    public void buildSchemeEntryBySortEntryList(List<DynamicObject> sortEntryList) {
        // Replaces the whole grid, so the order of sortEntryList becomes the displayed row order.
        IDataModel model = this.view.getModel();
        // 清除分录已有数据
        model.deleteEntryData(TREE_ENTRYENTITY);
        // 获取排序分录
        DynamicObjectCollection entryEntities = model.getEntryEntity(TREE_ENTRYENTITY);
        // 构建排序后的分录实体
        for (DynamicObject entry : sortEntryList) {
            DynamicObject row = entryEntities.addNew();
            // Reuses each source row's primary key, so rows keep their identity across the
            // rebuild.
            row.set("id", entry.getPkValue());
            row.set("migrateobject", entry.get("migrateobject"));
            row.set("sortnumexec", entry.get("sortnumexec"));
            row.set("sortnumdefault", entry.get("sortnumdefault"));
        }
        // 更新模型
        model.updateEntryCache(entryEntities);
        // 刷新视图
        view.updateView(TREE_ENTRYENTITY);
    }

    /**
     * 方案内容拖拽后更新执行排序号
     */
    public void updateSchemeSequence(DynamicObjectCollection entryEntity, int selectRow, int sortNumExec) {
        // Makes room at position sortNumExec: every row except selectRow whose number is at least
        // sortNumExec moves up by one. For example, with numbers 1, 2, 3 and selectRow 2 moved to
        // 2, the rows become 1, 3, and the moved row keeps its own value.
        for (int i = 0; i < entryEntity.size(); i++) {
            // 跳过当前插单对象
            if (i == selectRow) {
                continue;
            }
            DynamicObject entry = entryEntity.get(i);
            int preSortNum = entry.getInt("sortnumexec");
            if (preSortNum >= sortNumExec) {
                entry.set("sortnumexec", preSortNum + 1);
            }
        }

        // 更新model
        this.view.getModel().updateEntryCache(entryEntity);
        // 刷新界面
        this.view.updateView(TREE_ENTRYENTITY);
    }

    /**
     * 根据迁移库对象，在treeview尝试加锁
     *
     * @param nodeIds     要勾选的id集合
     * @param lockIds     要锁定的id集合
     * @param focusNodeId 要聚焦的节点id
     */
    public void checkNodeByDmwObject(Collection<String> nodeIds, Collection<String> lockIds, String focusNodeId) {
        // Ids that have no node in the cached tree are skipped silently for both checking and
        // locking.
        TreeView treeView = this.getControl(TREE_VIEWAP);
        // Needs the tree JSON that initTree put in the page cache.
        TreeNode rootNode = JSON.parseObject(this.getPageCache().get(TREE_VIEWAP), TreeNode.class);
        List<TreeNode> selectNodes = new ArrayList<>(16);
        for (String id : nodeIds) {
            TreeNode node = rootNode.getTreeNode(id);
            if (node == null) {
                continue;
            }
            selectNodes.add(node);
        }
        List<TreeNode> lockNodes = new ArrayList<>(16);
        for (String lockId : lockIds) {
            TreeNode node = rootNode.getTreeNode(lockId);
            if (node == null) {
                continue;
            }
            // The disabled flag is set on the parsed copy and reaches the control only through
            // updateNodes; the cached JSON is not rewritten.
            node.setDisabled(true);
            lockNodes.add(node);
        }
        treeView.updateNodes(lockNodes);
        treeView.checkNodesWithoutChild(selectNodes);
        // When no focus id is given, the root node is expanded.
        treeView.expand(focusNodeId != null ? focusNodeId : rootNode.getId());
    }

    /**
     * 锁住所有节点，无法打钩
     */
    public void lockAllNode() {
        TreeView treeView = this.getControl(TREE_VIEWAP);
        TreeNode rootNode = JSON.parseObject(this.getPageCache().get(TREE_VIEWAP), TreeNode.class);
        List<TreeNode> lockNodes = new ArrayList<>(16);
        // Collects the root and every descendant, each marked disabled, so one updateNodes call
        // locks the whole tree.
        setNodeLock(rootNode, lockNodes);
        treeView.updateNodes(lockNodes);
        treeView.expand(rootNode.getId());
    }

    /**
     * Pre-order walk: a node is disabled and added before its children.
     */
    private void setNodeLock(TreeNode treeNode, List<TreeNode> lockNodes) {
        treeNode.setDisabled(true);
        lockNodes.add(treeNode);
        List<TreeNode> childrens = treeNode.getChildren();
        if (CollectionUtils.isNotEmpty(childrens)) {
            for (TreeNode children : childrens) {
                setNodeLock(children, lockNodes);
            }
        }
    }

    /**
     * 查询迁移模块和迁移对象
     */
    private List<DynamicObject> queryDefaultDmwObject(String billFormId) {
        // 迁移模式构建过滤条件
        String migrateModel = (String) getModel().getValue("migrationmodel");
        // The multi-select value is split into option codes: "A" requires issupportinit, "B"
        // requires issupportall, and both together require both flags.
        Set<String> mulcomboSet = DynamicObjectUtils.getMulcomboSet(migrateModel);
        // 获取启用和审核后的过滤条件
        QFilter migrateObjFilter = QFilterUtils.getEnableQFilter().and(QFilterUtils.getAuditedQfilter());
        // 勾选了初始化；IA带静态表
        if (mulcomboSet.contains("A") && mulcomboSet.contains("B")) {
            migrateObjFilter.and("issupportinit", "=", Boolean.TRUE);
            migrateObjFilter.and("issupportall", "=", Boolean.TRUE);
        } else if (mulcomboSet.contains("A")) {
            // 勾选了初始化
            migrateObjFilter.and("issupportinit", "=", Boolean.TRUE);
        } else if (mulcomboSet.contains("B")) {
            // 留下IB带静态表的
            migrateObjFilter.and("issupportall", "=", Boolean.TRUE);
        } else {
            // 都不勾，查不出结果 0
            migrateObjFilter.and("1", "!=", 1);
        }
        List<DynamicObject> defaultDmwObjList = new ArrayList<>(16);

        // The aliases map object "group" and module "parent" onto PARENT_ID so initTree can link
        // both kinds of row the same way.
        String objSelectFields = "id,name,number,group parentid,sortnum";
        String moduleSelectFields = "id,name,number,parent parentid,sortnum";
        // 默认迁移模块和迁移对象
        switch (billFormId) {
            case "dmw_migratescheme_eas":
            case "dmw_migratescheme_nc":
            case "dmw_migratescheme_ecc":
                // The eas scheme maps to eas tables, ecc to ecc, and the remaining case, nc, to nc
                // tables.
                String objectFormId = "dmw_migratescheme_eas".equals(billFormId) ? "dmw_migrateobject_eas" : "dmw_migrateobject_nc";
                if ("dmw_migratescheme_ecc".equals(billFormId)) {
                    objectFormId = "dmw_migrateobject_ecc";
                }

                // 默认迁移对象
                DynamicObjectCollection ncMigrateObjColl = QueryServiceHelper.query(objectFormId, objSelectFields,
                        migrateObjFilter.toArray());
                if (!CommonUtils.isNull(ncMigrateObjColl)) {
                    defaultDmwObjList.addAll(ncMigrateObjColl);
                }

                // 默认迁移模块
                String moduleFormId = "dmw_migratescheme_eas".equals(billFormId) ? "dmw_migratemodule_eas" : "dmw_migratemodule_nc";
                if ("dmw_migratescheme_ecc".equals(billFormId)) {
                    moduleFormId = "dmw_migratemodule_ecc";
                }
                // Modules are filtered only by the enable filter, not by migration mode, so
                // modules show up even when none of their objects qualify.
                DynamicObjectCollection ncMigrateModuleColl = QueryServiceHelper.query(moduleFormId, moduleSelectFields,
                        QFilterUtils.getEnableQFilter().toArray());
                if (!CommonUtils.isNull(ncMigrateModuleColl)) {
                    defaultDmwObjList.addAll(ncMigrateModuleColl);
                }
                break;
            // Any other form id returns an empty list, which leaves a tree with only the root.
            default:
                break;
        }
        return defaultDmwObjList;
    }

    /**
     * 加载数据，初始化树
     */
    public TreeView initTree() {
        TreeView tree = getControl(TREE_VIEWAP);
        // 避免remove节点崩了
        tree.deleteAllNodes();
        // The entity type name chooses the scheme kind and so which tables queryDefaultDmwObject
        // reads.
        String billFormId = this.getModel().getDataEntity().getDataEntityType().getName();
        // 抽出 编号 名称 排序号 字段，并据此进行构造树
        List<DynamicObject> modelList = queryDefaultDmwObject(billFormId);
        // 按排序号排序后的节点们
        List<DynamicObject> treeObjects = modelList.stream().sorted(Comparator.comparing(n -> n.getInt("sortnum")))
                .collect(Collectors.toList());
        // 根节点
        String topId = "0";
        // Root has id "0" and an empty parent id; rows whose parent is null or 0 hang directly
        // under it.
        TreeNode rootNode = new TreeNode("", topId, ResManager.loadKDString("全部", "MigrateSchemeHelper_0", "imsc-dmw-platform"));
        this.nodeIds.add(topId);
        // 添加总根节点
        tree.addNode(rootNode);
        Long parentId;
        // 根节点子阶查找过程递归
        for (DynamicObject model : treeObjects) {
            parentId = model.getLong(PARENT_ID);
            // The id is recorded before the top-level check, so nodeIds receives every row, not
            // only the first level.
            this.nodeIds.add(model.getString("id"));
            // 只从第一级节点开始构造
            if (parentId != null && parentId != 0) {
                continue;
            }
            TreeNode treeNode = new TreeNode(rootNode.getId(), model.getString("id"), model.getString("name"));
            // The full subtree is built before the node is attached to the root.
            recursiveAddChild(treeNode, treeObjects, model);
            rootNode.addChild(treeNode);
        }
        // This cached JSON is the tree that checking, locking and search later parse.
        this.getPageCache().put(TREE_VIEWAP, JSONObject.toJSONString(rootNode));
        return tree;
    }

    /**
     * 查找每层的treenode
     */
    private void recursiveAddChild(TreeNode treeNode, List<DynamicObject> modelList, DynamicObject curObject) {
        // Scans the whole list for each node and matches children by comparing the string id with
        // the string parent id; children keep the sortnum order of the list.
        String id = curObject.getString("id");
        List<DynamicObject> childrenAreas = modelList.stream().filter(n -> id.equals(n.getString(PARENT_ID)))
                .collect(Collectors.toList());
        for (DynamicObject childClass : childrenAreas) {
            List<TreeNode> children = new ArrayList<>(16);
            TreeNode treeNodeTmp = new TreeNode(treeNode.getId(), childClass.getString("id"),
                    childClass.getString("name"));
            recursiveAddChild(treeNodeTmp, modelList, childClass);
            children.add(treeNodeTmp);
            treeNode.addChildren(children);
        }
    }

    /**
     * 勾选对象对应的分录记录
     */
    public void buildTreeEntityByNode(List<String> nodeList) {
        // 被迁移对象id
        if (org.apache.commons.collections.CollectionUtils.isEmpty(nodeList)) {
            return;
        }
        // Every id must parse as a long; the root id "0" and module ids parse but match no object
        // row, so only object ids survive the query.
        Set<Long> nodeIdSet = nodeList.stream().map(o -> Long.parseLong(o)).collect(Collectors.toSet());
        List<Long> migObjIdList = new ArrayList<>(16);
        List<DynamicObject> migDynObjList = new ArrayList<>(16);
        QFilter qFilter = new QFilter("id", "in", nodeIdSet);
        String billFormId = this.getModel().getDataEntity().getDataEntityType().getName();
        // "group", "number" and "sortnum" are needed later by getObjIdDefaultMap for the default
        // codes.
        String migSelectFields = "id,sortnum,group,number,name";
        switch (billFormId) {
            case "dmw_migratescheme_eas":
            case "dmw_migratescheme_nc":
            case "dmw_migratescheme_ecc":
                String objectFormId = "dmw_migratescheme_eas".equals(billFormId) ? "dmw_migrateobject_eas" : "dmw_migrateobject_nc";
                if ("dmw_migratescheme_ecc".equals(billFormId)) {
                    objectFormId = "dmw_migrateobject_ecc";
                }
                // Ordered by sortnum, so new rows are created in object sort order.
                DynamicObjectCollection ncMigObjColl = QueryServiceHelper.query(objectFormId, migSelectFields,
                        qFilter.toArray(), "sortnum");
                if (!CommonUtils.isNull(ncMigObjColl)) {
                    migObjIdList.addAll(ncMigObjColl.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
                    migDynObjList.addAll(ncMigObjColl);
                }
                break;
            default:
                break;
        }
        DynamicObjectCollection entryEntityOld = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
        // Diff against the grid, e.g. existing objects {1, 2} and checked {2, 3} delete the row
        // for 1 and add 3; the row for 2 keeps its values.
        List<Long> existIdList = getExistIds(entryEntityOld);
        List<Long> addIdList = getAddIds(migObjIdList, existIdList);
        List<Long> subIdList = getSubIds(migObjIdList, existIdList);
        // Rows are deleted before new rows are created, so the returned indexes refer to the grid
        // after deletion.
        if (!subIdList.isEmpty()) {
            deleteRowsBySubIds(subIdList, entryEntityOld);
        }
        // 没有新增的则返回
        if (addIdList.isEmpty()) {
            return;
        }
        // 批量新增分录行
        int[] newIndexs = this.getModel().batchCreateNewEntryRow(TREE_ENTRYENTITY, addIdList.size());
        // 计算编码
        Map<Long, String> sortnumDefaultMap = getObjIdDefaultMap(billFormId, migDynObjList);
        int count = 0;
        // New row indexes are paired in order with addIdList through count.
        for (int index : newIndexs) {
            Long objId = addIdList.get(count);
            this.getModel().setItemValueByID("migrateobject", objId, index);
            // New rows start with execution number 0 until the grid is renumbered.
            this.getModel().setValue("sortnumexec", 0, index);
            this.getModel().setValue("sortnumdefault", sortnumDefaultMap.get(objId), index);
            count++;
        }
        // 新增行置顶
        this.getModel().setEntryRowTop(TREE_ENTRYENTITY, newIndexs);
    }

    /**
     * 获取已存在的迁移对象or模块的id集合
     */
    private List<Long> getExistIds(DynamicObjectCollection entryEntity) {
        // 原有的ids
        List<Long> existIds = new ArrayList<>();
        // Rows with no object are skipped, so empty rows never take part in the diff or get
        // deleted by it.
        for (DynamicObject item : entryEntity) {
            DynamicObject migObj = item.getDynamicObject("migrateobject");
            if (migObj != null) {
                existIds.add(migObj.getLong("id"));
            }
        }
        return existIds;
    }

    /**
     * 取差集：c=a-b拿到要添加的元素
     */
    private List<Long> getAddIds(List<Long> migObjIdList, List<Long> existIdList) {
        // Keeps the order of migObjIdList, which is sortnum order; contains on a list makes this
        // quadratic in the row counts.
        List<Long> addIdList = new ArrayList<>();
        for (Long item : migObjIdList) {
            if (!existIdList.contains(item)) {
                addIdList.add(item);
            }
        }
        return addIdList;
    }

    /**
     * 取差集：c=b-a拿到要删除的元素
     */
    private List<Long> getSubIds(List<Long> migObjIdList, List<Long> existIdList) {
        // One entry per grid row whose object is no longer checked, including duplicates if two
        // rows hold the same object.
        List<Long> subIdList = new ArrayList<>();
        for (Long item : existIdList) {
            if (!migObjIdList.contains(item)) {
                subIdList.add(item);
            }
        }
        return subIdList;
    }

    /**
     * 获取新的index值
     */
    public int getIndex(DynamicObjectCollection entryEntity) {
        // Returns the index of the first row without an object; 0 is returned both when row 0 is
        // empty and when no row is empty.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject item = entryEntity.get(i);
            DynamicObject migObjTmp = item.getDynamicObject("migrateobject");
            if (migObjTmp == null) {
                return i;
            }
        }
        return 0;
    }

    private void deleteRowsBySubIds(List<Long> subIdList, DynamicObjectCollection entryEntityOld) {
        // subIdList holds one entry per matching row of the same unchanged collection, so the
        // array fills exactly.
        int[] subRows = new int[subIdList.size()];
        int index = 0;
        for (int i = 0; i < entryEntityOld.size(); i++) {
            DynamicObject item = entryEntityOld.get(i);
            DynamicObject migObj = item.getDynamicObject("migrateobject");
            if (migObj != null && subIdList.contains(migObj.getLong("id"))) {
                subRows[index++] = i;
            }
        }
        // 按行删除
        this.getModel().deleteEntryRows(TREE_ENTRYENTITY, subRows);
    }

    /**
     * Builds a map from module id to sortnum, then gives each object the code moduleSortnum + "."
     * + padded object sortnum, e.g. module "3" and object "7" give "3.007".
     */
    private Map<Long, String> getObjIdDefaultMap(String billFormId, List<DynamicObject> migDynObjList) {
        List<DynamicObject> moduleObjList = new ArrayList<>(16);
        QFilter moduleFilter = QFilterUtils.getEnableQFilter();
        String moduleSelectFields = "id,sortnum";
        switch (billFormId) {
            case "dmw_migratescheme_eas":
            case "dmw_migratescheme_nc":
            case "dmw_migratescheme_ecc":
                String moduleFormId = "dmw_migratescheme_eas".equals(billFormId) ? "dmw_migratemodule_eas" : "dmw_migratemodule_nc";
                if ("dmw_migratescheme_ecc".equals(billFormId)) {
                    moduleFormId = "dmw_migratemodule_ecc";
                }
                DynamicObject[] ncModuleObjs = BusinessDataServiceHelper.load(moduleFormId, moduleSelectFields,
                        moduleFilter.toArray());
                moduleObjList.addAll(Arrays.asList(ncModuleObjs));
                break;
            default:
                break;
        }

        Map<Long, String> moduleSortnumMap = new HashMap<>(16);
        for (DynamicObject item : moduleObjList) {
            moduleSortnumMap.put(item.getLong("id"), item.getString("sortnum"));
        }
        // 存放生成的排序号
        Map<Long, String> idSortnumMap = new HashMap<>(16);
        for (DynamicObject item : migDynObjList) {
            // Stops at the first object whose group is 0 or whose module is missing or has a blank
            // sortnum, shows an error, and returns only the codes built so far.
            if (item.getLong("group") == 0 || StringUtils.isBlank(moduleSortnumMap.get(item.getLong("group")))) {
                // 若找不到对应的模块运行时
                this.view.showErrorNotification(
                        ResManager.loadKDString("编码为%s的迁移对象找不到对应迁移模块，可能已被删除。", "MigrateSchemeHelper_1", "imsc-dmw-platform", item.getString("number")));
                return idSortnumMap;
            }
            StringBuilder moduleSortnum = new StringBuilder(moduleSortnumMap.get(item.getLong("group")));
            StringBuilder objSortnum = new StringBuilder(item.getString("sortnum"));
            // moduleSortNum.objSortNum 字符串拼接
            StringBuilder sortnumDefault = moduleSortnum.append('.').append(getThreeDigit(objSortnum));
            idSortnumMap.put(item.getLong("id"), sortnumDefault.toString());
        }
        return idSortnumMap;
    }

    /**
     * 为执行排序号和默认排序号构造3位的字段
     */
    public String getThreeDigit(StringBuilder objSortNum) {
        // Pads one- or two-character values with leading zeros to three, e.g. "5" to "005" and
        // "42" to "042"; empty or longer values stay as they are, and the passed builder itself is
        // modified.
        switch (objSortNum.length()) {
            case 1:
                objSortNum.insert(0, "00");
                break;
            case 2:
                objSortNum.insert(0, "0");
                break;
            default:
                break;
        }
        return String.valueOf(objSortNum);
    }

    /**
     * 禁用treeNode
     */
    public void setTreeEnable(TreeNode rootNode) {
        // Sets the disabled flag on the node and every descendant; it changes only the node
        // objects and sends nothing to a control.
        rootNode.setDisabled(true);
        List<TreeNode> children = rootNode.getChildren();
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                setTreeEnable(child);
            }
        }
    }

    /**
     * 搜索事件
     */
    public void serch(String searchText) {
        TreeNode rootNode = JSON.parseObject(this.getPageCache().get(TREE_VIEWAP), TreeNode.class);
        IPageCache pageCache = this.view.getService(IPageCache.class);
        // 上一次搜索到的 node
        final String searchNodesCacheKey = this.view.getPageId() + "_searchNodes";
        // 记录匹配节点的缓存key
        final String matchNodesCacheKey = this.view.getPageId() + "_matchNodes";
        // 上一次搜索的文本
        final String oldSearchTextCacheKey = this.view.getPageId() + "_oldSearchText";
        // 记录索引的缓存key
        final String searchIndexCacheKey = this.view.getPageId() + "_searchIndex";

        List<TreeNode> treeNodes;
        // The previous text is read before the new one overwrites it, so the two can be compared.
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // 如果新搜索的文本和旧搜索的文本不同，就重新查询
        boolean search = (oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache);
        // 新搜索文本与缓存不同，重新搜索value值
        if (search) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 100);
            // 搜索到的所有节点
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            // A fresh search resets the cursor, so the first press shows the first match.
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            // 搜索文本与缓存相同，沿用上次搜索的value值
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            // Falls back to the full match list when the searched-nodes entry is blank.
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }

        // 如果没找到
        if (treeNodes.isEmpty()) {
            // Repeats the search so the caches hold the empty result, then shows the not-found
            // tip.
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 100);
            // 搜索到的所有节点
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.view.showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", "MigrateSchemeHelper_2", "imsc-dmw-platform"));
        } else {
            TreeView treeView = this.getControl(TREE_VIEWAP);
            // 如果有缓存的索引值则在没有找到新的搜索时候，沿用原来找到的值，如果找到新的搜索文本，则重置该值
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                // The cached index is the next match to show and wraps when it reaches the list
                // size, e.g. with three matches repeated presses show 0, 1, 2, 0.
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache == treeNodes.size()) {
                    indexCache = 0;
                }
                focusNode(treeView, rootNode, treeNodes.get(indexCache));
                indexCache++;
                pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
            } else {
                // Without a cached index the first match is shown and 0 is stored, so the next
                // press shows the first match again.
                focusNode(treeView, rootNode, treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // 搜索到的所有节点
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * 聚焦到某个节点
     */
    private void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode) {
        // 展开父节点
        expandParents(treeView, rootNode, treeNode);
        // 滚动到节点
        treeView.showNode(treeNode.getParentid());
        // Ancestors are expanded first so the node is visible before it is focused and its click
        // is raised.
        treeView.focusNode(treeNode);
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }

    /**
     * Recurses up to the topmost ancestor before expanding, so ancestors open from the top down;
     * it stops at a blank parent id, as on the root, or at an id not found in the tree.
     */
    private void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
        String parentid = node.getParentid();
        if (StringUtils.isNotBlank(parentid)) {
            TreeNode p = rootNode.getTreeNode(parentid);
            if (p != null) {
                expandParents(treeView, rootNode, p);
                treeView.expand(parentid);
            }
        }
    }

    private IPageCache getPageCache() {
        return this.view.getPageCache();
    }

    private IDataModel getModel() {
        return this.view.getModel();
    }

    /**
     * Unchecked cast: a control of another type fails with ClassCastException where the caller
     * assigns it.
     */
    private <T extends Control> T getControl(String value) {
        return (T) this.view.getControl(value);
    }

    /**
     * Returns the live set that initTree fills.
     */
    public Set<String> getNodeIds() {
        return nodeIds;
    }

    /**
     * 根据不同的迁移对象，返回不同的方案FormId
     *
     * @param objectFormId 迁移对象FormId
     * @return 迁移方案 formId
     */
    public static String getSchemeFormIdByMigrateObject(String objectFormId) {
        // Maps each migration object form id to its matching scheme form; any other id leaves the
        // initial value unchanged.
        String billFormId = "";
        switch (objectFormId) {
            case "dmw_migrateobject_eas":
                billFormId = "dmw_migratescheme_eas";
                break;
            case "dmw_migrateobject_nc":
                billFormId = "dmw_migratescheme_nc";
                break;
            case "dmw_migrateobject_ecc":
                billFormId = "dmw_migratescheme_ecc";
                break;
            default:
                break;
        }
        return billFormId;
    }
}
