/*
 * Drives a migration guide form: it picks the project, scheme, object and check forms that belong
 * to the open guide form, builds the object tree and the scope, check, check-parameter and
 * execution grids from the ticked schemes or from a saved project, and writes those grids back
 * into a project bill on save. Calls share state through page cache keys: "belongSchemeCache"
 * (object to owning schemes), "changeDataMark" (per-object edits such as execution order),
 * "existProject", "projectstatus" and "checkParamMapping". Scheme entries must be built before
 * scope rows, change data recorded before check rows are sorted, and the parameter grid filled
 * before saving.
 */
package kd.imsc.dmw.helper.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.common.pagemodel.DmwMigrateuserguide;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.helper.eas.EasQueryHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.FormUtil;
import kd.imsc.dmw.utils.QFilterUtils;
import kd.imsc.dmw.utils.StringUtil;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 迁移向导项目帮助类
 */
public class MigrateUserGuideProjectHelper {

    /**
     * 日志类
     */
    private static final Log logger = LogFactory.getLog(MigrateUserGuideProjectHelper.class);
    /**
     * 上级父id
     */
    private static final String PARENT_ID = "parentid";
    /**
     * 需要添加节点
     */
    private static final String ADD_NODE = "A";
    /**
     * 不需要添加节点
     */
    private static final String ADD_NONE = "B";
    /**
     * 需要添加自己节点，不允许子节点再添加节点
     */
    private static final String ADD_PARENT = "C";

    /**
     * 工具类私有化
     */
    private MigrateUserGuideProjectHelper() {
    }

    /**
     * 初始化树结构
     *
     * @param view     视图
     * @param treeView 树控件标识
     */
    public static void initTree(IFormView view, String treeView) {
        // Every node is removed first, so nodes left over from an earlier scheme selection do not
        // survive a rebuild.
        TreeView tree = view.getControl(treeView);
        tree.deleteAllNodes();
        TreeNode rootNode = buildLeftTree(view, tree);
        // The cache entry uses the tree control key, so each tree keeps its own copy. What is
        // stored is the full tree from recursiveAddChildLeaf, not the pruned tree handed to the
        // control.
        view.getPageCache().put(treeView, JSON.toJSONString(rootNode));
    }

    /**
     * 创建树结构
     *
     * @param view 视图
     * @param tree 树
     */
    private static TreeNode buildLeftTree(IFormView view, TreeView tree) {
        // Scheme ids come from the rows of the multi-select field; an empty field gives an empty
        // array, and getMigObjIds then finds no objects unless a saved, unchanged project supplies
        // them.
        Object[] schemeIds = getMulMigSchemeIds(view);
        // The result mixes module rows and migration object rows. Both carry a "parentid" column,
        // so one parent lookup links objects to modules and modules to their parents.
        DynamicObjectCollection migrateObjectList = queryMigrationObject(view, schemeIds);
        // 按照sortnum升序排序
        List<DynamicObject> treeObjects = migrateObjectList.stream().sorted(Comparator.comparing(n -> n.getInt("sortnum"))).collect(Collectors.toList());
        String name = ResManager.loadKDString("全部", "MigrateUserGuideProjectHelper_0", "imsc-dmw-platform");
        // Two roots share id "0" and the label loaded above. rootNode collects every branch that
        // has a child or a selected object, and rootNodeLeafLess collects only the pruned branches
        // shown in the control.
        TreeNode rootNode = new TreeNode("", "0", name);
        TreeNode rootNodeLeafLess = new TreeNode("", "0", name);
        // 默认根节点
        tree.addNode(rootNodeLeafLess);
        // 获取迁移项目已保存的迁移对象id
        Set<Long> migObjIds = getMigObjIds(view, schemeIds);
        // Only records whose parentid is 0 start a branch here; every deeper record is reached
        // through the recursive helpers, which scan the whole sorted list for children.
        for (DynamicObject treeObj : treeObjects) {
            long parentId = treeObj.getLong(PARENT_ID);
            if (parentId == 0L) {
                TreeNode treeNode = new TreeNode(rootNode.getId(), treeObj.getString("id"), treeObj.getString("name"));
                // The boolean result is ignored, so each top-level record joins the full tree even
                // when nothing below it is selected.
                recursiveAddChildLeaf(treeNode, treeObjects, treeObj, migObjIds);
                rootNode.addChild(treeNode);

                TreeNode treeNodeLeafLess = new TreeNode(rootNodeLeafLess.getId(), treeObj.getString("id"), treeObj.getString("name"));
                recursiveAddChildLeafLess(treeNodeLeafLess, treeObjects, treeObj, migObjIds);
                // A top-level node joins the pruned tree only when the recursion attached at least
                // one child node to it. Example: module M, group G under M, selected object O
                // under G: O reports C, G reports A with no child nodes, M attaches G, so M and G
                // are shown and O is not.
                if (treeNodeLeafLess.getChildren() != null) {
                    rootNodeLeafLess.addChild(treeNodeLeafLess);
                }
            }
        }
        // The full tree is returned for caching even though the control received the pruned one.
        return rootNode;
    }

    /**
     * 获取多个方案id
     *
     * @param view
     * @return
     */
    private static Object[] getMulMigSchemeIds(IFormView view) {
        // The multi-select value is a collection of link rows whose "fbasedataid" holds the scheme
        // itself, so each scheme is reached one level down.
        DynamicObjectCollection mulSchemeData = (DynamicObjectCollection) view.getModel().getValue("mulmigratescheme");
        int size = 0;
        // A null value leaves size at 0 and yields an empty array instead of failing.
        if (!CommonUtils.isNull(mulSchemeData)) {
            size = mulSchemeData.size();
        }
        Object[] pkArray = new Object[size];
        for (int i = 0; i < size; i++) {
            DynamicObject scheme = mulSchemeData.get(i).getDynamicObject("fbasedataid");
            // Array order follows the row order of the field, which later decides how equal sort
            // numbers tie when several schemes are merged.
            pkArray[i] = scheme.getPkValue();
        }
        return pkArray;
    }

    /**
     * 查询迁移对象信息
     *
     * @param view
     * @param schemeIds 方案id
     * @return
     */
    private static DynamicObjectCollection queryMigrationObject(IFormView view, Object[] schemeIds) {
        // The object form id depends on the guide form; an unknown guide form yields an empty id
        // and an empty collection, which leaves the tree with only its root.
        String objectFormId = getObjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(objectFormId)) {
            return new DynamicObjectCollection();
        }
        Set<Long> migObjIds = getMigObjIds(view, schemeIds);
        // Object rows are limited to the objects of the saved project or of the ticked schemes.
        QFilter selectMigrateObjFilter = new QFilter("id", "in", migObjIds);
        // The object's "group" is read under the alias parentid, so an object hangs under its
        // group or module in the tree.
        DynamicObjectCollection queryList = QueryServiceHelper.query(objectFormId, "id,name,number,group parentid,sortnum", new QFilter[]{selectMigrateObjFilter});
        // Modules are not limited by selection: every enabled module is loaded, and the tree
        // builders later drop those with nothing selected below them.
        DynamicObjectCollection modelList = QueryServiceHelper.query(getModuleFormIdByUserGuide(view), "id,parent parentid,name,number,sortnum", QFilterUtils.getEnableQFilter().toArray());
        // Module rows come first and object rows follow; the caller re-sorts by sortnum, so this
        // order does not reach the tree.
        modelList.addAll(queryList);
        return modelList;
    }

    /**
     * 获取迁移对象id
     *
     * @param view      视图
     * @param schemeIds 方案id
     * @return
     */
    private static Set<Long> getMigObjIds(IFormView view, Object[] schemeIds) {
        // Collects the ids of the objects that count as selected: those saved on the project when
        // it exists and its schemes are unchanged, else those listed in the ticked schemes.
        Set<Long> migObjIds = new HashSet<>(8);
        // A project not yet saved, or one whose number matches nothing, yields 0 and takes the
        // scheme branch.
        long migrateProjectId = getCurrentMigrationProjectId(view);
        // The flag is read as a plain string; only the exact value "yes" forces the scheme branch
        // for a saved project.
        String schemeIsChanged = view.getPageCache().get("schemeIsChanged");
        // 已保存项目且迁移方案未被修改时取项目中的迁移对象，否则取勾选方案中的迁移对象
        if (migrateProjectId != 0L && !"yes".equals(schemeIsChanged)) {
            String projectFormId = getProjectFormIdByUserGuide(view);
            QFilter qFilter = new QFilter("id", "=", migrateProjectId);
            // Selecting an entry field returns one flat row per project entry, so each row carries
            // a single migrateobject id.
            DynamicObjectCollection projectEntry = QueryServiceHelper.query(projectFormId, "id,number,treeentryentity.migrateobject", qFilter.toArray());
            for (DynamicObject entry : projectEntry) {
                long objectId = entry.getLong("treeentryentity.migrateobject");
                migObjIds.add(objectId);
            }
        } else {
            String schemeFormId = getSchemeFormIdByUserGuide(view);
            // An unknown guide form has no scheme form, and the set stays empty.
            if (StringUtil.isNotEmpty(schemeFormId)) {
                QFilter qFilter = new QFilter("id", "in", schemeIds);
                DynamicObject[] migSchemes = BusinessDataServiceHelper.load(schemeFormId,
                        "id,treeentryentity,treeentryentity.migrateobject", qFilter.toArray());
                for (DynamicObject migScheme : migSchemes) {
                    DynamicObjectCollection schemeEntry = migScheme.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject obj : schemeEntry) {
                        DynamicObject migrateObject = (DynamicObject) obj.get("migrateobject");
                        if (migrateObject != null) {
                            // Entries with no migration object are skipped; the primary key is
                            // cast to Long to match the set type used by the tree builders.
                            migObjIds.add((Long) migrateObject.getPkValue());
                        }
                    }
                }
            }
        }

        return migObjIds;
    }

    /**
     * 递归添加子节点
     *
     * @param treeNode       树节点
     * @param migrateObjList 迁移对象
     * @param treeObject     迁移项目树信息
     */
    private static boolean recursiveAddChildLeaf(TreeNode treeNode, List<DynamicObject> migrateObjList,
                                                 DynamicObject treeObject, Set<Long> migObjIds) {
        // Returns true when this record has children or is itself a selected object, so the caller
        // keeps its node. Each child is attached only when its own call returns true. Example:
        // module M with selected object O1 and unselected leaf O2: O1 returns true and is
        // attached, O2 returns false and is dropped, and M returns true because it has children. A
        // record with children returns true even when none of them is kept.
        String id = treeObject.getString("id");
        // Children are found by scanning the whole list on each call, comparing this id with every
        // record's parentid as strings.
        List<DynamicObject> childrenAreas = migrateObjList.stream().filter(n -> id.equals(n.getString(PARENT_ID))).collect(Collectors.toList());
        if (!childrenAreas.isEmpty() || migObjIds.contains(treeObject.get("id"))) {
            for (DynamicObject childClass : childrenAreas) {
                // A fresh one-element list is built per child because addChildren takes a list.
                List<TreeNode> children = new ArrayList<>(8);
                TreeNode treeNodeTmp = new TreeNode(treeNode.getId(), childClass.getString("id"), childClass.getString("name"));
                if (recursiveAddChildLeaf(treeNodeTmp, migrateObjList, childClass, migObjIds)) {
                    children.add(treeNodeTmp);
                    treeNode.addChildren(children);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 递归添加子节点，删除树中的非叶子子节点
     *
     * @param treeNode       树节点
     * @param migrateObjList 迁移对象
     * @param migrateObj     迁移项目树信息
     */
    private static String recursiveAddChildLeafLess(TreeNode treeNode, List<DynamicObject> migrateObjList,
                                                    DynamicObject migrateObj, Set<Long> migObjIds) {
        // Returns A when this node should be attached to its parent, B when nothing selected lies
        // at or below it, and C when it is itself a selected object. A C child marks the parent as
        // A but its own node is not attached, so the pruned tree holds only the groups and modules
        // above selected objects, never the objects.
        String id = migrateObj.getString("id");
        String status = ADD_NODE;
        List<DynamicObject> childrenAreas = migrateObjList.stream().filter(n -> id.equals(n.getString(PARENT_ID))).collect(Collectors.toList());
        // 没有子节点且非迁移对象，设置不需要再添加该节点
        if (childrenAreas.isEmpty() && !migObjIds.contains(migrateObj.get("id"))) {
            return ADD_NONE;
            // 已勾选的迁移对象
        } else if (migObjIds.contains(migrateObj.get("id"))) {
            // A selected object returns at once without looking at its children, so nothing below
            // a selected object reaches the pruned tree.
            return ADD_PARENT;
        } else {
            // Starting from B means a node whose children all return B reports B and is dropped by
            // its parent.
            status = ADD_NONE;
            for (DynamicObject childClass : childrenAreas) {
                List<TreeNode> children = new ArrayList<>(8);
                TreeNode treeNodeTmp = new TreeNode(treeNode.getId(), childClass.getString("id"), childClass.getString("name"));
                // This method returns A when any child returns A or C, whatever the order of the
                // children, and B only when every child returns B.
                String childStatus = recursiveAddChildLeafLess(treeNodeTmp, migrateObjList, childClass, migObjIds);
                switch (childStatus) {
                    // Only an A child brings its own node along, together with whatever it
                    // attached below itself.
                    case ADD_NODE:
                        children.add(treeNodeTmp);
                        treeNode.addChildren(children);
                        status = ADD_NODE;
                        break;
                    case ADD_NONE:
                        break;
                    // A C child makes this node worth showing but adds no node for the object
                    // itself.
                    case ADD_PARENT:
                        status = ADD_NODE;
                        break;
                    default:
                        break;
                }
            }
        }

        return status;
    }

    /**
     * 根据编号获取迁移项目信息
     *
     * @param view 视图
     * @return
     */

    public static long getCurrentMigrationProjectId(IFormView view) {
        // Looks the project up by the number typed on the form, not by cache, so editing the
        // number changes which saved project is found.
        String projectFormId = getProjectFormIdByUserGuide(view);
        if (StringUtil.isNotEmpty(projectFormId)) {
            String projectNumber = (String) view.getModel().getValue("projectnumber");
            QFilter migrateNumFilter = new QFilter("number", "=", projectNumber);
            DynamicObject migrateProject = QueryServiceHelper.queryOne(projectFormId, "id", new QFilter[]{migrateNumFilter});
            if (migrateProject != null) {
                return migrateProject.getLong("id");
            }
        }

        // 0 stands for no saved project: an unknown guide form, an empty number, or a number with
        // no match.
        return 0L;
    }

    /**
     * 清空迁移顺序执行标识
     *
     * @param view
     */
    public static void clearExecNumberRecord(IFormView view) {
        // "changeDataMark" holds a JSON map from object id to a map of edited field values.
        String objectMapMapStr = view.getPageCache().get("changeDataMark");
        Map<Object, Map<String, String>> objectMapMap = JSON.parseObject(objectMapMapStr, Map.class);
        if (!CommonUtils.isNull(objectMapMap)) {
            for (Map<String, String> objectMap : objectMapMap.values()) {
                // Removing only "sortnumexec" keeps other edits while letting execution order fall
                // back to the values built from the schemes, since the cache readers copy
                // sortnumexec only when it is present.
                objectMap.remove("sortnumexec");
            }
        }
        // When the cache was empty the parsed map is null and fastjson writes the text "null";
        // isEntryChanged and sortCheckItem both treat that text as an empty cache.
        view.getPageCache().put("changeDataMark", JSON.toJSONString(objectMapMap));
    }

    /**
     * 根据勾选的迁移方案构建迁移对象
     *
     * @param view
     * @param fromCache
     */
    public static DynamicObjectCollection buildMigObjFromMulScheme(IFormView view, boolean fromCache) {
        // Merges the entries of every ticked scheme into one list with one entry per migration
        // object, gives each a dense execution rank when several schemes are merged, records which
        // schemes list each object, and can then overlay cached edits. The returned collection
        // holds the scheme entries themselves, so setting fields on them changes the loaded scheme
        // objects.
        DynamicObjectCollection schemeEntries = new DynamicObjectCollection();
        String schemeFormId = getSchemeFormIdByUserGuide(view);
        if (StringUtil.isEmpty(schemeFormId)) {
            return schemeEntries;
        }
        // 获取勾选的方案id
        Object[] schemeIds = getMulMigSchemeIds(view);
        // With one scheme the scheme's own order and stored sortnumexec are kept, and no ranks are
        // computed.
        boolean isMul = schemeIds.length > 1;
        // 加载方案单据
        DynamicObject[] schemes = BusinessDataServiceHelper.load(schemeIds, MetadataServiceHelper.getDataEntityType(schemeFormId));
        DynamicObjectCollection schemeEntriesDup = new DynamicObjectCollection();
        for (DynamicObject scheme : schemes) {
            // Entries from all schemes are gathered before de-duplication, so an object listed in
            // two schemes appears twice here.
            schemeEntriesDup.addAll(scheme.getDynamicObjectCollection("treeentryentity"));
        }

        // 勾选的方案只有1个，不需要进行排序
        List<DynamicObject> entryList = isMul ? schemeEntriesDup.stream().sorted(Comparator.comparing(n -> new BigDecimal(n.getString("sortnumdefault")))).collect(Collectors.toList())
                : new ArrayList<>(schemeEntriesDup);
        // 建立迁移对象与所属多个方案的映射
        Map<Object, List<Object>> schemeObjMap = new HashMap<>(8);
        // 记录已遍历的迁移对象id
        Set<Object> idSet = new HashSet<>(8);
        // sortNum is the current dense rank, raised by one each time sortnumdefault changes
        // between neighbours in the sorted list.
        int sortNum = 1;
        for (int i = 0; i < entryList.size(); i++) {
            DynamicObject entry = entryList.get(i);
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            // The entry's parent is the scheme bill that listed it, which is how an object's
            // owning schemes are found.
            DynamicObject scheme = (DynamicObject) entry.getParent();
            List<Object> tempList = new ArrayList<>(2);
            if (migObj != null) {
                // Only the first occurrence of an object, the one with the lowest sortnumdefault
                // after sorting, is kept; later occurrences only add their scheme id to the owner
                // list.
                if (!idSet.contains(migObj.getPkValue())) {
                    if (isMul) {
                        if (i - 1 >= 0) {
                            DynamicObject entryPre = entryList.get(i - 1);
                            // The comparison is with the previous sorted entry even when that
                            // entry was a duplicate or had no object. Example: (A,"1"), (B,"1"),
                            // (C,"2"), (A,"2"), (D,"3") gives A=1, B=1, C=2, skips the second A,
                            // and D=3.
                            if (entryPre.getString("sortnumdefault").equals(entry.getString("sortnumdefault"))) {
                                entry.set("sortnumexec", sortNum);
                            } else {
                                sortNum++;
                                entry.set("sortnumexec", sortNum);
                            }
                        } else {
                            entry.set("sortnumexec", sortNum);
                        }
                    }
                    schemeEntries.add(entry);
                    tempList.add(scheme.getPkValue());
                } else {
                    // The list fetched here is the one already stored for the object, so adding to
                    // it updates the map and the put below stores the same list again.
                    tempList = schemeObjMap.get(migObj.getPkValue());
                    tempList.add(scheme.getPkValue());
                }
                schemeObjMap.put(migObj.getPkValue(), tempList);
                idSet.add(migObj.getPkValue());
            }
        }

        // The object-to-schemes map is cached for buildScopeEntryByScheme and saveProject, which
        // read it back instead of reloading the schemes.
        String belongSchemeStr = JSON.toJSONString(schemeObjMap);
        view.getPageCache().put("belongSchemeCache", belongSchemeStr);
        // With fromCache the user's cached execution order is applied and the list re-sorted;
        // without it the computed ranks stand, which sortScopeEntryByDefault and handleEntries
        // rely on.
        if (fromCache) {
            updateEntryFromCache(view, schemeEntries);
        }


        return schemeEntries;
    }

    /**
     * 从迁移项目中构建迁移对象
     *
     * @param view
     * @param project   项目
     * @param fromCache 数据是否来源于临时的缓存
     */
    public static DynamicObjectCollection buildMigObjFromProject(IFormView view, DynamicObject project, boolean fromCache) {
        // The project's own entry collection is returned and, with fromCache, changed in place, so
        // the loaded project carries the cached values.
        DynamicObjectCollection migrateEntries = project.getDynamicObjectCollection("treeentryentity");
        if (fromCache) {
            updateProjectEntriesFromCache(view, migrateEntries);
        }


        return migrateEntries;
    }

    /**
     * 从临时缓存读取数据更新Entry
     *
     * @param view          视图
     * @param schemeEntries 迁移对象集合
     */
    public static void updateEntryFromCache(IFormView view, DynamicObjectCollection schemeEntries) {
        // Only "sortnumexec" is taken from the cache here; other cached fields are applied by
        // updateProjectEntriesFromCache or read through
        // MigrateUserGuideRelationHelper.getModifyRecord.
        String objectMapMapStr = view.getPageCache().get("changeDataMark");
        Map<Object, Map<String, String>> objectMapMap = JSON.parseObject(objectMapMapStr, Map.class);
        for (DynamicObject scheme : schemeEntries) {
            DynamicObject migObj = scheme.getDynamicObject("migrateobject");
            if (migObj != null) {
                Long migObjId = migObj.getLong("id");
                // Objects without cached edits keep the rank from buildMigObjFromMulScheme; a
                // missing cache parses to null and skips every entry.
                if (objectMapMap == null || CommonUtils.isNull(objectMapMap.get(migObjId))) {
                    continue;
                }

                Map<String, String> dataMap = objectMapMap.get(migObjId);
                if (dataMap.get("sortnumexec") != null) {
                    scheme.set("sortnumexec", dataMap.get("sortnumexec"));
                }
            }
        }

        // Every entry needs a numeric sortnumexec here. The stable sort keeps the incoming order
        // among equal numbers, so objects sharing a rank stay in sortnumdefault order.
        List<DynamicObject> entryList = schemeEntries.stream().sorted(Comparator.comparing(n -> new BigDecimal(n.getString("sortnumexec")))).collect(Collectors.toList());
        // Clearing and refilling reorders the caller's collection in place instead of returning a
        // new one.
        schemeEntries.clear();
        schemeEntries.addAll(entryList);
    }

    /**
     * 从临时缓存读取数据更新迁移项目
     *
     * @param view            视图
     * @param projectEntries  项目的数据
     */
    public static void updateProjectEntriesFromCache(IFormView view, DynamicObjectCollection projectEntries) {
        // Unlike updateEntryFromCache, this overlay copies all five flags and does not re-sort.
        String objectMapMapStr = view.getPageCache().get("changeDataMark");
        Map<Object, Map<String, String>> objectMapMap = JSON.parseObject(objectMapMapStr, Map.class);
        for (DynamicObject entry : projectEntries) {
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            if (migObj != null) {
                Long migObjId = migObj.getLong("id");
                if (objectMapMap == null || CommonUtils.isNull(objectMapMap.get(migObjId))) {
                    continue;
                }
                Map<String, String> dataMap = objectMapMap.get(migObjId);
                // The five flags are copied unconditionally, so a cached map lacking one of them
                // sets that field to null; only sortnumexec is guarded.
                entry.set("migbotp", dataMap.get("migbotp"));
                entry.set("migdap", dataMap.get("migdap"));
                entry.set("migrecord", dataMap.get("migrecord"));
                entry.set("enableinvaliddata", dataMap.get("enableinvaliddata"));
                entry.set("disableinvaliddata", dataMap.get("disableinvaliddata"));
                if (dataMap.get("sortnumexec") != null) {
                    entry.set("sortnumexec", dataMap.get("sortnumexec"));
                }
            }
        }
    }

    /**
     * 判断数据是否被修改，两个条件：界面缓存未被修改，选中的迁移方案未修改
     *
     * @param view
     * @param migrateProjectId 迁移项目id
     * @return
     */
    public static boolean isEntryChanged(IFormView view, long migrateProjectId) {
        // 判断顺序是否改变
        String changeDataMark = "changeDataMark";
        // Reports true when anything would need saving: the "changeDataMark" cache holds edits, or
        // the ticked schemes differ from those stored on the project.
        List<Object> nowIdList = new ArrayList<>(8);
        List<Object> preIdList = new ArrayList<>(8);
        // For an unsaved project both id lists stay empty and compare equal, so only the cache
        // decides.
        if (migrateProjectId > 0L) {
            String projectFormId = getProjectFormIdByUserGuide(view);
            if (StringUtil.isNotEmpty(projectFormId)) {
                // The project must exist for the given id, since its scheme rows are read straight
                // from the loaded bill.
                DynamicObject migProject = BusinessDataServiceHelper.loadSingle(migrateProjectId, projectFormId);
                DynamicObjectCollection preSchemes = migProject.getDynamicObjectCollection("mulmigratescheme");
                DynamicObjectCollection nowSchemes = (DynamicObjectCollection) view.getModel().getValue("mulmigratescheme");
                for (DynamicObject entry : preSchemes) {
                    DynamicObject preScheme = entry.getDynamicObject("fbasedataid");
                    if (preScheme != null) {
                        preIdList.add(preScheme.getPkValue());
                    }
                }

                for (DynamicObject entry : nowSchemes) {
                    DynamicObject nowScheme = entry.getDynamicObject("fbasedataid");
                    if (nowScheme != null) {
                        nowIdList.add(nowScheme.getPkValue());
                    }
                }
            }
        }

        String objectMapMapStr = view.getPageCache().get(changeDataMark);
        // The comparison is order-sensitive, so the same schemes ticked in another order count as
        // a change. An empty cache or the literal "null" counts as no edits.
        boolean isMark = (CommonUtils.isNull(objectMapMapStr) || "null".equals(objectMapMapStr)) && nowIdList.equals(preIdList);

        return !isMark;
    }

    /**
     * 初始化范围分录
     *
     * @param view            视图
     * @param entryColl       迁移范围集合
     * @param migObjIdList    迁移对象id集合
     * @param type            数据来源类型
     */
    public static void buildScopeEntry(IFormView view, DynamicObjectCollection entryColl, List<Object> migObjIdList, String type) {
        // Fills the scope grid either from merged scheme entries or from a saved project's
        // entries, keeping only objects in migObjIdList. An unknown guide form or an unknown type
        // leaves the grid untouched.
        String projectFormId = getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return;
        }
        switch (type) {
            case "dmw_migratescheme":
                DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject(projectFormId);
                // A blank project bill is built only to learn the table alias of its scope entry,
                // which is used to draw new ids for the rows.
                String tableName = newDynObj.getDynamicObjectCollection("treeentryentity").getDynamicObjectType().getAlias();
                // Each scheme entry id is mapped to a fresh id, so the scope rows never reuse
                // scheme entry ids; every call draws new ids.
                Map<Long, Object> idMappingMap = getIdMappingMap(entryColl, tableName);
                buildScopeEntryByScheme(view, entryColl, migObjIdList, idMappingMap);
                break;
            case "dmw_migrateproject":
                buildScopeEntryByProject(view, entryColl, migObjIdList);
                break;
            default:
                break;
        }
    }

    /**
     * 迁移对象执行执行顺序
     *
     * @param view
     * @param entryEntity
     */
    public static void sortScopeEntryByDefault(IFormView view, DynamicObjectCollection entryEntity) {
        // Resets execution order to the defaults: entries are ranked densely by sortnumdefault.
        // Example: defaults 1, 1, 3 give sortnumexec 1, 1, 2. The collection must hold at least
        // one entry, and every entry must have an object and a numeric default.
        List<DynamicObject> sortEntryList = entryEntity.stream().sorted(Comparator.comparing(n -> new BigDecimal(n.getString("sortnumdefault")))).collect(Collectors.toList());
        // The id list is taken before filtering, so every object in the grid is kept when the rows
        // are rebuilt.
        List<Object> migObjIdList = entryEntity.stream().map(n -> {
            return n.getDynamicObject("migrateobject").getPkValue();
        }).collect(Collectors.toList());
        sortEntryList.get(0).set("sortnumexec", 1);
        for (int i = 1; i < sortEntryList.size(); i++) {
            DynamicObject entryNow = sortEntryList.get(i);
            DynamicObject entryPre = sortEntryList.get(i - 1);
            String numNow = entryNow.getString("sortnumdefault");
            String numPre = entryPre.getString("sortnumdefault");
            // The previous entry's rank was set in the prior step, so each rank builds on the one
            // before it.
            int sortNumber = entryPre.getInt("sortnumexec");
            if (!numNow.equals(numPre)) {
                sortNumber += 1;
            }
            sortEntryList.get(i).set("sortnumexec", sortNumber);
        }

        // The type selects the guide branch, so each row's scheme is copied from the entry's
        // "scheme" field.
        buildScopeEntryBySortEntryList(view, sortEntryList, migObjIdList, "dmw_migrateuserguide");
        // 重新记录缓存数据
        DynamicObjectCollection schemeEntries = buildMigObjFromMulScheme(view, false);
        int[] rows = new int[schemeEntries.size()];
        for (int i = 0; i < schemeEntries.size(); i++) {
            rows[i] = i;
        }

        MigrateUserGuideRelationHelper.recordChangeData(view, schemeEntries, rows, true);
    }

    /**
     * 根据排序后的迁移对象列表重建迁移对象分录
     *
     * @param view
     * @param sortEntryList
     * @param migObjIdList
     * @param type
     */
    public static void buildScopeEntryBySortEntryList(IFormView view, List<DynamicObject> sortEntryList, List<Object> migObjIdList, String type) {
        // 赋值到迁移范围中
        IDataModel model = view.getModel();
        // All rows are deleted first and rebuilt in list order, so the grid follows sortEntryList
        // exactly.
        model.deleteEntryData("treeentryentity");
        DynamicObjectCollection entryEntities = model.getEntryEntity("treeentryentity");
        int j = 1;
        for (int i = 0; i < sortEntryList.size(); i++) {
            DynamicObject entry = sortEntryList.get(i);
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            // Entries without an object or outside migObjIdList are skipped, and seq counts only
            // the rows created, so it stays 1, 2, 3 without gaps.
            if (migObj == null || !migObjIdList.contains(migObj.getPkValue())) {
                continue;
            }

            DynamicObject row;
            row = entryEntities.addNew();
            // The source entry's id is kept, so a row keeps its identity when the grid is
            // re-sorted.
            row.set("id", entry.getPkValue());
            row.set("seq", j++);
            row.set("executetype", entry.getString("executetype"));
            row.set("migrateobject", migObj);
            row.set("sortnumexec", entry.get("sortnumexec"));
            row.set("sortnumdefault", entry.get("sortnumdefault"));
            row.set("belongschemes", entry.get("belongschemes"));
            row.set("integrattype", entry.getString("integrattype"));
            // Guide rows hold their scheme in "scheme" and project rows in "startscheme"; any
            // other type leaves the scheme empty.
            if ("dmw_migrateuserguide".equals(type)) {
                row.set("scheme", entry.get("scheme"));
            } else if ("dmw_migrateproject".equals(type)) {
                row.set("scheme", entry.get("startscheme"));
            }

            row.set("migbotp", entry.get("migbotp"));
            row.set("migdap", entry.get("migdap"));
            row.set("migrecord", entry.get("migrecord"));
            row.set("enableinvaliddata", entry.get("enableinvaliddata"));
            row.set("disableinvaliddata", entry.get("disableinvaliddata"));
        }

        // Rows were added straight to the entry collection, so the model cache and the grid are
        // refreshed explicitly.
        model.updateEntryCache(entryEntities);
        view.updateView("treeentryentity");
    }

    /**
     * 通过迁移方案构建迁移对象分录
     *
     * @param view     视图
     * @param schemeEntries 迁移方案信息
     */
    private static void buildScopeEntryByScheme(IFormView view, DynamicObjectCollection schemeEntries, List<Object> migObjIdList, Map<Long, Object> idMappingMap) {
        // The collection is cleared rather than deleted through the model; the loop below refills
        // it and the cache update at the end publishes the result.
        DynamicObjectCollection entryEntries = view.getModel().getEntryEntity("treeentryentity");
        entryEntries.clear();
        String schemeObjMapStr = view.getPageCache().get("belongSchemeCache");
        // Needs buildMigObjFromMulScheme to have run on this page, since the owner schemes of each
        // object come only from this cache entry.
        Map<Object, List<Object>> schemeObjMap = JSON.parseObject(schemeObjMapStr, Map.class);
        String intiType = "initintegrattype";
        String scheme = "initschemeid";
        String migBotp = "migbotpini";
        String migDap = "migdapini";
        String migRecord = "migrecordini";
        String migrateModel = (String) view.getModel().getValue("migrationmodel");
        // Migration model "B" switches every field name to the "all" variant; any other value,
        // null included, keeps the "ini" variants.
        if ("B".equals(migrateModel)) {
            intiType = "allintegrattype";
            scheme = "allschemeid";
            migBotp = "migbotpall";
            migDap = "migdapall";
            migRecord = "migrecordall";
        }

        String guideFormId = view.getModel().getDataEntityType().getName();
        // One query loads the extra object attributes (illustrate, organisation and period
        // support) for all entries, keyed by object id.
        Map<Long, DynamicObject> migObjMap = getEntryMigObjMap(schemeEntries, getMigObjFormIdByUserGuide(guideFormId), "migrateobject_id");
        // j counts created rows and is the row index passed to setEnable, because skipped entries
        // create no row.
        int j = 0;
        for (int i = 0; i < schemeEntries.size(); i++) {
            DynamicObject entry = schemeEntries.get(i);
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            // The lookup comes before the filter, so it also runs for entries that are then
            // skipped.
            DynamicObject migObjOtherAttr = migObjMap.get(migObj.getLong("id"));
            if (!migObjIdList.contains(migObj.getPkValue())) {
                continue;
            }
            DynamicObject row;
            row = entryEntries.addNew();
            // The row takes the new id drawn for this scheme entry, not the entry's own id.
            row.set("id", idMappingMap.get(entry.getLong("id")));
            row.set("migrateobject", migObj);
            row.set("sortnumdefault", entry.get("sortnumdefault"));
            row.set("sortnumexec", entry.get("sortnumexec"));
            DynamicObjectCollection belongSchemes = row.getDynamicObjectCollection("belongschemes");
            List<Object> schemeObjList = schemeObjMap.get(migObj.getPkValue());
            // Each owning scheme becomes a row holding only its id; the referenced data is filled
            // in by loadRefence after the loop.
            for (Object belongSchemeId : schemeObjList) {
                DynamicObject tempSchemes = new DynamicObject(belongSchemes.getDynamicObjectType());
                tempSchemes.set("fbasedataid_id", belongSchemeId);

                belongSchemes.add(tempSchemes);
            }

            row.set("integrattype", migObj.getString(intiType));
            // The key "scheme_id" sets the raw id of the start scheme chosen by migration model.
            row.set(String.join("_", "scheme", "id"), migObj.get(scheme));
            // getModifyRecord returns a string, and Boolean.parseBoolean treats anything but
            // "true", in any case, as false, including null.
            boolean supportBotp = Boolean.parseBoolean(MigrateUserGuideRelationHelper.getModifyRecord(view, migObj, migBotp));
            boolean supportDap = Boolean.parseBoolean(MigrateUserGuideRelationHelper.getModifyRecord(view, migObj, migDap));
            boolean supportRecord = Boolean.parseBoolean(MigrateUserGuideRelationHelper.getModifyRecord(view, migObj, migRecord));
            boolean supportEnable = Boolean.parseBoolean(MigrateUserGuideRelationHelper.getModifyRecord(view, migObj, "enableinvaliddata"));
            boolean supportDisable = Boolean.parseBoolean(MigrateUserGuideRelationHelper.getModifyRecord(view, migObj, "disableinvaliddata"));
            view.setEnable(supportBotp, j, "migbotp");
            view.setEnable(supportDap, j, "migdap");
            // The last call advances j, so the next row created gets the next index.
            view.setEnable(supportRecord, j++, "migrecord");
            // 迁移阶段是否支持流程、附件、操作记录迁移
            row.set("migbotp", supportBotp);
            row.set("migdap", supportDap);
            row.set("migrecord", supportRecord);
            row.set("enableinvaliddata", supportEnable);
            row.set("disableinvaliddata", supportDisable);
            row.set("supportorgmig", migObjOtherAttr.get("supportorgmig"));
            row.set("supportperiodmig", migObjOtherAttr.get("supportperiodmig"));

            row.set("executetype", migObj.get("executetype"));
        }

        if (!entryEntries.isEmpty()) {
            // References of all new rows are loaded in one call, using the first row's type for
            // all; the guard keeps get(0) off an empty grid.
            BusinessDataServiceHelper.loadRefence(entryEntries.toArray(), entryEntries.get(0).getDynamicObjectType());
        }

        view.getModel().updateEntryCache(entryEntries);
        view.updateView("treeentryentity");
    }

    /**
     * 通过迁移项目构建迁移对象分录
     *
     * @param view           视图
     * @param projectEntries 迁移项目中迁移对象分录
     * @param migObjIdList   迁移对象idList
     */
    @SuppressWarnings("unchecked")
    private static void buildScopeEntryByProject(IFormView view, DynamicObjectCollection projectEntries, List<Object> migObjIdList) {
        // Rows come from the saved project as stored; nothing is recomputed from object defaults.
        view.getModel().deleteEntryData("treeentryentity");
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        int j = 0;
        for (int i = 0; i < projectEntries.size(); i++) {
            DynamicObject projectEntry = projectEntries.get(i);
            projectEntry.getDataEntityType().getProperties();
            DynamicObject migObj = projectEntry.getDynamicObject("migrateobject");
            if (migObj != null) {
                Object migObjId = migObj.getPkValue();
                if (!migObjIdList.contains(migObjId)) {
                    continue;
                }
                DynamicObject row;
                row = entryEntity.addNew();
                row.set("id", projectEntry.get("id"));
                // seq is j+1 before j is advanced below, so it runs 1, 2, 3 over the rows actually
                // created.
                row.set("seq", j + 1);
                row.set("migrateobject", migObj);
                row.set("integrattype", projectEntry.get("integrattype"));
                row.set("scheme", projectEntry.get("startscheme"));
                row.set("belongschemes", projectEntry.get("belongschemes"));
                boolean supportBotp = projectEntry.getBoolean("migbotp");
                boolean supportDap = projectEntry.getBoolean("migdap");
                boolean supportRecord = projectEntry.getBoolean("migrecord");
                // The checkboxes are enabled only where the saved flag is true, matching the
                // scheme build.
                view.setEnable(supportBotp, j, "migbotp");
                view.setEnable(supportDap, j, "migdap");
                view.setEnable(supportRecord, j++, "migrecord");
                row.set("migbotp", supportBotp);
                row.set("migdap", supportDap);
                row.set("migrecord", supportRecord);
                row.set("sortnumdefault", projectEntry.get("sortnumdefault"));
                row.set("sortnumexec", projectEntry.get("sortnumexec"));
                row.set("disableinvaliddata", projectEntry.get("disableinvaliddata"));
                row.set("enableinvaliddata", projectEntry.get("enableinvaliddata"));
                row.set("supportorgmig", projectEntry.get("supportorgmig"));
                row.set("supportperiodmig", projectEntry.get("supportperiodmig"));

                row.set("executetype", projectEntry.get("executetype"));
            }

        }
        view.getModel().updateEntryCache(entryEntity);
        view.updateView("treeentryentity");
    }

    /**
     * 更新迁移项目的顺序
     * @param view 视图
     * @param entryEntity 迁移对象分录
     * @param selectedObjId 当前勾选的迁移对象id
     * @param sortNumExec 当前勾选迁移对象的可执行标识
     */
    public static void updateProjectSequence(IFormView view, DynamicObjectCollection entryEntity, Object selectedObjId, int sortNumExec) {
        // 更新缓存中的顺序
        DynamicObjectCollection schemeEntries = buildMigObjFromMulScheme(view, true);
        // Moves the selected object to position sortNumExec by raising by one every other object
        // whose number is at or above it. Example: A=1, B=1, C=2, with C set to 1: A and B become
        // 2 and C stays 1. The selected object keeps whatever number the cached data gives it.
        Map<Object, Integer> migObjSortNumMap = new HashMap<>(8);
        int currentSortNum;
        // The entries come back sorted by cached order, since buildMigObjFromMulScheme was called
        // with fromCache true.
        for (DynamicObject entry : schemeEntries) {
            currentSortNum = entry.getInt("sortnumexec");
            DynamicObject migObj = entry.getDynamicObject("migrateobject");

            // The comparison uses each entry's own number before raising it, so several objects
            // sharing a number move together and keep their tie.
            if (currentSortNum >= sortNumExec && !migObj.getPkValue().equals(selectedObjId)) {
                entry.set("sortnumexec", ++currentSortNum);
            }

            // The map holds each object's final number, raised or not, and is used to update the
            // visible grid.
            migObjSortNumMap.put(migObj.getPkValue(), currentSortNum);
        }
        // 随之更新迁移范围
        int[] rows = new int[schemeEntries.size()];
        for (DynamicObject entry : entryEntity) {
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            // Grid rows whose object is not among the scheme entries keep their number.
            if (migObjSortNumMap.containsKey(migObj.getPkValue())) {
                entry.set("sortnumexec", migObjSortNumMap.get(migObj.getPkValue()));
            }
        }

        for (int i = 0; i < schemeEntries.size(); i++) {
            rows[i] = i;
        }

        // Every scheme entry index is recorded, so the whole new order is written back, not just
        // the rows that moved.
        MigrateUserGuideRelationHelper.recordChangeData(view, schemeEntries, rows, true);
        view.getModel().updateEntryCache(entryEntity);
        view.updateView("treeentryentity");
        
    }


    /**
     * 项目基本信息赋值
     *
     * @param view 视图
     */
    public static void setProjectValue(IFormView view) {
        // The project to show arrives as the "projectid" custom parameter of the form.
        Object id = view.getFormShowParameter().getCustomParam("projectid");
        IDataModel model = view.getModel();
        // 传入项目id
        String billFormId = getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(billFormId)) {
            return;
        }
        DynamicObject project = BusinessDataServiceHelper.loadSingle(id, billFormId);
        // Caching the id marks the page as editing a saved project: saveProject then updates
        // instead of creating, and autoFields merges this project's saved parameter fields during
        // setMigrateCheckData below.
        view.getPageCache().put("existProject", String.valueOf(id));
        String name = project.getString("name");
        String number = project.getString("number");
        model.setValue("projectnumber", number);
        model.setValue("projectname", name);
        model.setValue("migrationmodel", project.get("migrationmodel"));
        model.setValue("dblink", project.get("dblink"));
        model.setValue("confirmxhbackup", project.get("confirmxhbackup"));
        String easOrgIds = project.getString("easorgrange_tag");
        // The saved tag is a comma list of organisation ids; any unparsable id yields an empty
        // selection.
        model.setValue("easorgrangef7", getEasOrgIds(easOrgIds));
        model.setValue("begindate", project.get("begindate"));
        model.setValue("migrateillustrate", project.get("migrateillustrate"));

        model.setValue("checktaskid", project.get("checktaskid"));
        model.setValue("exectaskid", project.get("exectaskid"));
        model.setValue("advancedset", project.get("advancedset"));
        FormUtil.setLabValue(view, "projectnumlab", number);
        FormUtil.setLabValue(view, "projectnamelab", name);
        // 设置项目基本信息中的标签是否显示
        view.setVisible(true, "projectinfoap");
        // 设置迁移项目状态
        String status = project.getString("projectstatus");
        // Status is applied before the grids are rebuilt, so the parameter-grid checks inside
        // setProjectStatus see the rows already on the form.
        setProjectStatus(view, status);

        // 初始化范围区
        setMigrateRangeData(view, project);

        // 初始化检查区
        setMigrateCheckData(view, project);
        // 初始化迁移区
        setMigrateExecData(view, project);
    }

    /**
     * 设置复制项目的基本数据值
     * @param view
     */
    public static void setCopyProjectValue(IFormView view) {
        // Copies only configuration from the source project: number, name, status and results are
        // left out, and "existProject" is not cached, so the next save creates a new project.
        Object id = view.getFormShowParameter().getCustomParam("projectid");
        IDataModel model = view.getModel();
        if( id != null) {
            // 传入项目id
            String billFormId = getProjectFormIdByUserGuide(view);
            if (StringUtil.isEmpty(billFormId)) {
                return;
            }
            DynamicObject project = BusinessDataServiceHelper.loadSingle(id, billFormId);
            model.setValue("migrationmodel", project.get("migrationmodel"));
            // 带出已审核且当前未禁用的方案
            handleCopyMulScheme(view, project);
            String easOrgIds = project.getString("easorgrange_tag");
            model.setValue("easorgrangef7", getEasOrgIds(easOrgIds));
            model.setValue("begindate", project.get("begindate"));
            model.setValue("advancedset", project.get("advancedset"));
            model.setValue("dblink", project.get("dblink"));

            // The grids are rebuilt from the carried-over schemes as for a new project.
            handleEntries(view);
        }
    }

    /**
     * 处理迁移对象和方案分录
     * @param view
     */
    public static void handleEntries(IFormView view) {
        // Rebuilds every grid from the ticked schemes. Order matters: scheme entries fill
        // "belongSchemeCache" needed by the scope build, and change data is recorded before the
        // check grid because check items are sorted by the cached execution order.
        IDataModel model = view.getModel();
        DynamicObjectCollection schemeEntryColl = buildMigObjFromMulScheme(view, false);
        List<Object> migObjIdList = getMigObjIdList(schemeEntryColl);
        // Every merged object is kept, since the id list comes from the same entries.
        buildScopeEntry(view, schemeEntryColl, migObjIdList, "dmw_migratescheme");
        DynamicObjectCollection scopeEntries = model.getEntryEntity("treeentryentity");
        // Row indexes cover the scope grid just built, which may hold fewer rows than
        // schemeEntryColl.
        int[] rows = new int[scopeEntries.size()];
        for (int i = 0; i < scopeEntries.size(); i++) {
            rows[i] = i;
        }
        // 记录缓存信息
        MigrateUserGuideRelationHelper.recordChangeData(view, scopeEntries, rows, false);
        setMigCheckEntry(view, schemeEntryColl, "dmw_migratescheme", null);
        setMigCheckParamEntry(view, schemeEntryColl, "dmw_migratescheme", null);
        String projectFormId = getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return;
        }
        DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject(projectFormId);
        String tableName = newDynObj.getDynamicObjectCollection("treeentryentity").getDynamicObjectType().getAlias();
        // A second id map is drawn, separate from the one made inside buildScopeEntry, so
        // execution rows get ids of their own; saveProject later uses those ids for the project
        // entries.
        Map<Long, Object> idMappingMap = getIdMappingMap(schemeEntryColl, tableName);
        setMigExecEntry(view, schemeEntryColl, idMappingMap, "dmw_migratescheme");
    }


    /**
     * 获取迁移对象id列表
     *
     * @param entryEntity
     * @return
     */
    public static List<Object> getMigObjIdList(DynamicObjectCollection entryEntity) {
        // Ids keep entry order and duplicates; entries without an object are left out.
        List<Object> migObjIdList = new ArrayList<>(8);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject migObj = entryEntity.get(i).getDynamicObject("migrateobject");
            if (migObj != null) {
                migObjIdList.add(migObj.getPkValue());
            }
        }

        return migObjIdList;
    }

    /**
     * 根据迁移方案或迁移项目构建迁移检查项
     *
     * @param view
     */
    public static void setMigCheckEntry(IFormView view, DynamicObjectCollection entryColl, String type, DynamicObject project) {
        // Clears the check grid and refills it from scheme entries or from the project's saved
        // check rows; entryColl means scheme entries in one case and project check rows in the
        // other, and any other type leaves the grid empty.
        IDataModel model = view.getModel();
        model.deleteEntryData("checktreeentryentity");
        DynamicObjectCollection guideCheckEntryColl = model.getEntryEntity("checktreeentryentity");
        if ("dmw_migratescheme".equals(type)) {
            buildCheckEntryByScheme(view, guideCheckEntryColl, entryColl);
        } else if ("dmw_migrateproject".equals(type)) {
            buildCheckEntryByProject(view, guideCheckEntryColl, entryColl, project);
        }

        view.getModel().updateEntryCache(guideCheckEntryColl);
        view.updateView("checktreeentryentity");
    }

    /**
     * 根据迁移方案或迁移项目构建检查项参数分录
     *
     * @param view
     */
    public static void setMigCheckParamEntry(IFormView view, DynamicObjectCollection entryColl, String type, DynamicObject project) {
        // Rebuilds the check-parameter grid, shows only the parameter columns that some row uses,
        // caches parameter names per check item for save-time validation, and then sets which
        // cells can be edited.
        IDataModel model = view.getModel();
        Map<Long, Map<String, Object>> checkParamFields = new HashMap<>(16);
        model.deleteEntryData("checkparamentry");
        DynamicObjectCollection checkParamEntry = model.getEntryEntity("checkparamentry");
        Set<Object> useFields = new HashSet<>(16);
        if ("dmw_migratescheme".equals(type)) {
            useFields = buildParamEntryByScheme(view, checkParamEntry, entryColl, checkParamFields);
        } else if ("dmw_migrateproject".equals(type)) {
            useFields = buildParamEntryByProject(checkParamEntry, entryColl, project, checkParamFields);
        }

        // 根据useFields设置字段可见性
        if (CollectionUtils.isNotEmpty(useFields)) {
            String guideFormId = view.getModel().getDataEntityType().getName();
            Map<String, String> autoFields = MigrateUserGuideProjectHelper.autoFields(guideFormId, MigrateUserGuideProjectHelper.getProjectId(view));
            Set<String> allFields = autoFields.keySet();
            // Every known parameter column outside the used set is hidden, then the used ones are
            // shown, so columns from an earlier build do not stay visible.
            for (String allField : allFields) {
                if (!useFields.contains(allField)) {
                    view.setVisible(false, allField);
                }
            }

            view.setVisible(true, useFields.toArray(new String[0]));
        }

        // The map from check item id to parameter number and name is cached even when empty;
        // checkParamData reads it when saving.
        view.getPageCache().put("checkParamMapping", JSONObject.toJSONString(checkParamFields));
        // 初始化参数变量是否可编辑
        dealFieldLock(view);
        view.getModel().updateEntryCache(checkParamEntry);
        view.updateView("checkparamentry");
    }

    /**
     * 根据实际检查项设置范围变量动态加载字段锁定状态
     * @param view
     */
    public static void dealFieldLock(IFormView view) {
        // For each parameter row, enables only the columns named by its check item's parameters
        // ("imscdmw_" plus the parameter number) and disables every other known parameter column.
        IDataModel model = view.getModel();
        String name = model.getDataEntity().getDataEntityType().getName();
        Map<String,String> autoFields = autoFields(name, getProjectId(view));
        DynamicObjectCollection entryEntity = model.getEntryEntity("checkparamentry");
        // Every row needs a check item, since its id is read without a null check.
        List<Object> checkItemIds = entryEntity.stream().map(n -> n.getDynamicObject("checkitemvar").getPkValue()).collect(Collectors.toList());
        // 根据检查项加载
        Map<Object, DynamicObject> checkItems = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(checkItemIds)) {
            QFilter qFilter = new QFilter("id", "in", checkItemIds);
            String formId = getCheckItemFormIdByUserGuide(view);
            // Check items are loaded by id in one call; each row's item must be found here, since
            // its parameter rows are read straight from the result.
            checkItems = BusinessDataServiceHelper.loadFromCache(formId, qFilter.toArray());
        }

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            Set<String> checkFields = new HashSet<>(16);
            DynamicObject checkItemvar = entry.getDynamicObject("checkitemvar");
            DynamicObject checkItemDb = checkItems.get(checkItemvar.getPkValue());
            DynamicObjectCollection paramEntrys = checkItemDb.getDynamicObjectCollection("paramentry");
            for (DynamicObject paramEntry : paramEntrys) {
                DynamicObject varSign = paramEntry.getDynamicObject("varsign");
                if (varSign != null) {
                    String number = varSign.getString("number");
                    String key = "imscdmw_" + number;
                    checkFields.add(key);
                }
            }

            for (String field : autoFields.keySet()) {
                if (!checkFields.contains(field)) {
                    // Cells are switched per row, so two rows on the same grid can have different
                    // editable columns.
                    view.setEnable(false, i, field);
                } else {
                    view.setEnable(true, i, field);
                }
            }
        }

        view.updateView("checkparamentry");
    }

    /**
     * 通过迁移方案构建迁移检查项分录
     *
     * @param view
     * @param guideCheckEntryColl 迁移检查项分录
     * @param schemeEntryColl     方案分录
     */
    public static void buildCheckEntryByScheme(IFormView view, DynamicObjectCollection guideCheckEntryColl,
                                               DynamicObjectCollection schemeEntryColl) {
        // Only entries with an object are passed on, so buildCheckItem matches check items against
        // real objects.
        List<DynamicObject> hasMigObjs = schemeEntryColl.stream().filter(n -> n.getDynamicObject("migrateobject") != null).map(n -> n.getDynamicObject("migrateobject")).collect(Collectors.toList());
        List<Map<String, Object>> checkItemDataList = buildCheckItem(hasMigObjs, view);
        if (CollectionUtils.isEmpty(checkItemDataList)) {
            return;
        }

        for (int i = 0; i < checkItemDataList.size(); i++) {
            DynamicObject row = guideCheckEntryColl.addNew();
            row.set("seq", i + 1);
            Map<String, Object> checkItemData = checkItemDataList.get(i);
            // The detail link starts disabled because no check has run yet; the project build
            // enables it only when a detail exists.
            view.setEnable(false, i, "checkdetail_show");
            // mustcheck is cast from the item's isrequired value, which must therefore be a
            // Boolean.
            boolean mustCheck = (Boolean) checkItemData.get("mustcheck");
            row.set("mustcheck", mustCheck);
            // The display column holds the code "must" or "notmust", not the Boolean.
            String must = mustCheck ? "must" : "notmust";
            row.set("mustcheck_show", must);
            List<DynamicObject> mulMigrateObjs = (List<DynamicObject>) checkItemData.get("migrateobjectcheck");
            DynamicObjectCollection rowObjs = row.getDynamicObjectCollection("mulmigrateobjectcheck");
            // Items covering no selected object may have no list and still get a row, just with no
            // linked objects.
            if (mulMigrateObjs != null) {
                for (DynamicObject obj : mulMigrateObjs) {
                    DynamicObject temp = new DynamicObject(rowObjs.getDynamicObjectType());
                    temp.set("fbasedataid_id", obj.getPkValue());
                    rowObjs.add(temp);
                }
            }

            row.set("checkitem", checkItemData.get("checkitem"));
            // New rows start at check status "A".
            row.set("checkstatus", "A");
        }
    }

    /**
     * 根据迁移方案构建检查项参数分录
     *
     * @param view
     * @param guideCheckEntryColl 检查项参数分录
     * @param schemeEntryColl     方案分录
     */
    public static Set<Object> buildParamEntryByScheme(IFormView view, DynamicObjectCollection guideCheckEntryColl,
                                                      DynamicObjectCollection schemeEntryColl, Map<Long, Map<String, Object>> checkParamFields) {
        // Builds one parameter row per check item that defines parameters, fills each parameter
        // column with the item's default value or "-", and returns the set of columns in use.
        List<DynamicObject> hasMigObjs = schemeEntryColl.stream().filter(n -> n.getDynamicObject("migrateobject") != null).map(n -> n.getDynamicObject("migrateobject")).collect(Collectors.toList());
        List<Map<String, Object>> checkItemDataList = buildCheckItem(hasMigObjs, view);
        if (CollectionUtils.isEmpty(checkItemDataList)) {
            return Collections.emptySet();
        }
        // 自动加载的分录
        String guideFormId = view.getModel().getDataEntityType().getName();
        // The column list is sorted by key and includes fields saved on the current project, so
        // every row sets the same columns.
        Map<String, String> autoFields = MigrateUserGuideProjectHelper.autoFields(guideFormId, MigrateUserGuideProjectHelper.getProjectId(view));
        Set<Object> useFields = new HashSet<>(16);
        int seq = 1;
        for (int i = 0; i < checkItemDataList.size(); i++) {
            Map<String, Object> checkItemData = checkItemDataList.get(i);
            DynamicObject checkItem = (DynamicObject) checkItemData.get("checkitem");
            DynamicObjectCollection paramEntry = checkItem.getDynamicObjectCollection("paramentry");
            // Items without parameters get no row, and seq counts only the rows created.
            if (!CollectionUtils.isEmpty(paramEntry)) {
                DynamicObject row = guideCheckEntryColl.addNew();
                row.set("seq", seq);
                row.set("checkitemvar", checkItem);
                List<DynamicObject> mulMigrateObjs = (List<DynamicObject>) checkItemData.get("migrateobjectcheck");
                DynamicObjectCollection rowObjs = row.getDynamicObjectCollection("mulmigrateobjectvar");
                if (mulMigrateObjs != null) {
                    for (DynamicObject obj : mulMigrateObjs) {
                        DynamicObject temp = new DynamicObject(rowObjs.getDynamicObjectType());
                        temp.set("fbasedataid_id", obj.getPkValue());
                        rowObjs.add(temp);
                    }
                }

                row.set("checkstatusvar", "A");
                // 设置默认值
                Map<String, Object> map = new HashMap<>(16);
                Map<String, Object> fieldMessage = new HashMap<>(16);
                for (DynamicObject entry : paramEntry) {
                    // Parameter numbers are stored without the "imscdmw_" prefix in fieldMessage
                    // but with it as column keys.
                    String key = entry.getString("varsign.number");
                    String name = entry.getString("varsign.name");
                    String defaultValue = entry.getString("defaultvalue");
                    map.put("imscdmw_" + key, defaultValue);
                    fieldMessage.put(key, name);
                    useFields.add("imscdmw_" + key);
                }
                // 暂存检查项参数
                checkParamFields.put((Long) checkItem.getPkValue(), fieldMessage);
                // Every known column gets a value. Example: an item whose only parameter is X with
                // default "10" gets "10" in imscdmw_X and "-" in every other parameter column.
                for (String field : autoFields.keySet()) {
                    if (map.containsKey(field)) {
                        Object defaultValue = map.get(field);
                        row.set(field, defaultValue);
                    } else {
                        row.set(field, "-");
                    }
                }

                seq += 1;
            }
        }

        return useFields;
    }

    /**
     * 通过迁移项目构建迁移检查项分录
     *
     * @param view
     * @param entryEntity           迁移检查项分录
     * @param projectCheckEntryColl 迁移项目中检查项分录
     */
    public static void buildCheckEntryByProject(IFormView view, DynamicObjectCollection entryEntity,
                                                DynamicObjectCollection projectCheckEntryColl, DynamicObject project) {
        // 获取迁移项目迁移对象分录
        DynamicObjectCollection scopeEntryEntity = project.getDynamicObjectCollection("treeentryentity");
        // Objects in the saved scope decide which of a check item's objects are listed on its row.
        List<Long> hasMigObjIdList = scopeEntryEntity.stream().filter(n -> n.getDynamicObject("migrateobject") != null).map(n -> n.getDynamicObject("migrateobject").getLong("id")).collect(Collectors.toList());
        for (int i = 0; i < projectCheckEntryColl.size(); i++) {
            DynamicObject entry = projectCheckEntryColl.get(i);
            DynamicObject row = entryEntity.addNew();
            // The saved entry's id is kept, so the row matches the project's check entry when
            // saved again.
            row.set("id", entry.getPkValue());
            row.set("seq", i + 1);
            DynamicObject checkItem = entry.getDynamicObject("checkitem");
            row.set("checkitem", checkItem);
            if (checkItem != null) {
                boolean mustCheck = checkItem.getBoolean("isrequired");
                row.set("repairids", entry.get("repairids"));
                row.set("mustcheck", mustCheck);
                String must = mustCheck ? "must" : "notmust";
                row.set("mustcheck_show", must);
                DynamicObjectCollection mulCheckObj = checkItem.getDynamicObjectCollection("mulmigrationobject");
                DynamicObjectCollection checkMigrateObj = row.getDynamicObjectCollection("mulmigrateobjectcheck");
                // An item tied to a single object lists that object even when it is outside the
                // scope; when that object is missing, id 0 and a null object are stored.
                if (mulCheckObj == null || mulCheckObj.isEmpty()) {
                    DynamicObject obj = checkItem.getDynamicObject("migrationobject");
                    Object objId = obj != null ? obj.getPkValue() : Long.valueOf(0L);
                    DynamicObject tempSchemes = new DynamicObject(checkMigrateObj.getDynamicObjectType());
                    tempSchemes.set("fbasedataid_id", objId);
                    tempSchemes.set("fbasedataid", obj);
                    checkMigrateObj.add(tempSchemes);
                } else {
                    for (DynamicObject mulCheck : mulCheckObj) {
                        DynamicObject checkObj = mulCheck.getDynamicObject("fbasedataid");
                        // For items with several objects only those still in the project's scope
                        // are listed.
                        if (checkObj == null || !hasMigObjIdList.contains(checkObj.getLong("id"))) {
                            continue;
                        }
                        DynamicObject tempSchemes = new DynamicObject(checkMigrateObj.getDynamicObjectType());
                        tempSchemes.set("fbasedataid_id", checkObj.getPkValue());
                        tempSchemes.set("fbasedataid", checkObj);
                        checkMigrateObj.add(tempSchemes);
                    }
                }

                String checkStatus = entry.getString("checkstatus");
                // Repair details are built only for status "C"; checkstatus must be non-null here.
                if (checkStatus.equals("C")) {
                    buildRepairillust(checkItem, entry, row);
                    // One-click repair takes precedence; manual repair is offered only for repair
                    // type "B", or type "A" with a repair page set.
                    boolean supportOneClick = row.getBoolean("issupportrepair");
                    if (supportOneClick) {
                        row.set("repaircolumn_show", ResManager.loadKDString("一键修复", "MigrateUserGuideProjectHelper_2", "imsc-dmw-platform"));
                        row.set("repaircolumn", "oneKeyRepair");
                    } else {
                        String repairPage = (String) row.get("repairpage");
                        String repairType = (String) row.get("checkrepairtype");
                        if ("B".equals(repairType) || ("A".equals(repairType) && StringUtil.isNotEmpty(repairPage))) {
                            row.set("repaircolumn_show", ResManager.loadKDString("手工修复", "MigrateUserGuideProjectHelper_3", "imsc-dmw-platform"));
                            row.set("repaircolumn", "handleRepair");
                        }
                    }
                }
            }

            String repairStatus = (String) entry.get("repairstatus");
            row.set("repairstatus", repairStatus);
            // repairstatus must be non-null; any non-empty value shows the view link for the
            // repair log.
            if (!repairStatus.isEmpty()) {
                row.set("repairlog_show", ResManager.loadKDString("查看", "MigrateUserGuideProjectHelper_1", "imsc-dmw-platform"));
            }

            row.set("checkstatus", entry.get("checkstatus"));
            row.set("checkdetail", entry.get("checkdetail"));
            row.set("checkdetail_show", entry.get("checkdetail_tag"));
            // The detail link is enabled only when a detail tag was saved.
            view.setEnable(StringUtil.isEmpty(entry.get("checkdetail_tag")) ? false : true, i, "checkdetail_show");
            row.set("checkdetail_tag", entry.get("checkdetail_tag"));
        }
    }

    /**
     * 构建修复方式说明
     *
     * @param checkItem
     * @param entry
     * @param row
     */
    public static void buildRepairillust(DynamicObject checkItem, DynamicObject entry, DynamicObject row) {
        // Chooses which repair instructions to show. When the check item has repair rows and the
        // saved entry has no repair type, a row marked default wins at once; otherwise the last
        // row whose rowindex equals the "checkEntryMark" from the saved check log, falling back to
        // the first row. In every other case the saved entry itself is used.
        DynamicObjectCollection itemEntryEntity = checkItem.getDynamicObjectCollection("entryentity");
        DynamicObject rightEntry = entry;
        if (CollectionUtils.isNotEmpty(itemEntryEntity) && StringUtil.isEmpty(entry.getString("checkrepairtype"))) {
            rightEntry = itemEntryEntity.get(0);
            String entyrMarkStr = "";
            // The saved check response is parsed as CheckItemLog to find which repair row the
            // failed check pointed at.
            CheckItemLog checkItemLog = JSON.parseObject(entry.getString("checkresultresponse_tag"), CheckItemLog.class);
            if (!CommonUtils.isNull(checkItemLog)) {
                Map<String, Object> paramMap = checkItemLog.getParamMap();
                if (!CommonUtils.isNull(paramMap)) {
                    Object entryMark = paramMap.get("checkEntryMark");
                    if (!CommonUtils.isNull(entryMark)) {
                        entyrMarkStr = entryMark.toString();
                    }
                }
            }

            for (DynamicObject itemEntry : itemEntryEntity) {
                boolean isIdMatch = true;
                try {
                    // isIdMatch starts true, so if reading rowindex throws, that row is treated as
                    // a match.
                    isIdMatch = entyrMarkStr.equals(itemEntry.getString("rowindex"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                boolean isDefaultRepair = itemEntry.getBoolean("isdefaultrepair");
                // Example: rows r0 (rowindex "1"), r1 (rowindex "2") and r2 marked default, with
                // mark "2": r1 is taken first, then r2 replaces it and the loop stops.
                if (isDefaultRepair) {
                    rightEntry = itemEntry;
                    break;
                } else if (isIdMatch) {
                    rightEntry = itemEntry;
                }
            }
        }

        String community = rightEntry.getString("community");
        String communityShow = StringUtils.isNotEmpty(community) ? ResManager.loadKDString("查看", "MigrateUserGuideProjectHelper_1", "imsc-dmw-platform") : "";
        // Repair ids come from the saved entry when it was used, else from the chosen repair row's
        // id.
        row.set("repairids", rightEntry == entry ? entry.get("repairids") : rightEntry.getPkValue());
        row.set("community", community);
        row.set("community_show", communityShow);
        row.set("repairpage", rightEntry.getString("repairpage"));
        // The flag is copied as a string; row.getBoolean reads it back in
        // buildCheckEntryByProject.
        row.set("issupportrepair", rightEntry.getString("issupportrepair"));
        row.set("checkrepairtype", rightEntry.getString("checkrepairtype"));
        row.set("repairillust", rightEntry.getString("repairillust"));
    }

    /**
     * 通过迁移项目构建检查项参数分录
     *
     * @param entryEntity           参数分录
     * @param projectCheckEntryColl 迁移项目中参数分录
     */
    @SuppressWarnings("unchecked")
    public static Set<Object> buildParamEntryByProject(DynamicObjectCollection entryEntity, DynamicObjectCollection projectCheckEntryColl, DynamicObject project, Map<Long, Map<String, Object>> checkParamFields) {
        // 获取迁移项目迁移对象分录
        DynamicObjectCollection scopeEntryEntity = project.getDynamicObjectCollection("treeentryentity");
        // Rebuilds parameter rows from the project's saved rows, restoring values from each row's
        // "autoparam_tag" JSON and returning the columns it names.
        List<Long> hasMigObjIdList = scopeEntryEntity.stream().filter(n -> n.getDynamicObject("migrateobject") != null).map(n -> n.getDynamicObject("migrateobject").getLong("id")).collect(Collectors.toList());
        Set<Object> useFields = new HashSet<>(16);
        for (int i = 0; i < projectCheckEntryColl.size(); i++) {
            DynamicObject entry = projectCheckEntryColl.get(i);
            DynamicObject row = entryEntity.addNew();
            row.set("id", entry.getPkValue());
            row.set("seq", i + 1);
            DynamicObject checkItem = entry.getDynamicObject("checkitemvar");
            row.set("checkitemvar", checkItem);
            if (checkItem != null) {
                DynamicObjectCollection mulCheckObj = checkItem.getDynamicObjectCollection("mulmigrationobject");
                DynamicObjectCollection checkMigrateObj = row.getDynamicObjectCollection("mulmigrateobjectvar");
                // The check item must have its multi-object collection, since it is iterated
                // without a null check; only objects still in scope are listed.
                for (DynamicObject mulCheck : mulCheckObj) {
                    DynamicObject checkObj = mulCheck.getDynamicObject("fbasedataid");
                    if (checkObj == null || !hasMigObjIdList.contains(checkObj.getLong("id"))) {
                        continue;
                    }
                    DynamicObject tempSchemes = new DynamicObject(checkMigrateObj.getDynamicObjectType());
                    tempSchemes.set("fbasedataid_id", checkObj.getPkValue());
                    tempSchemes.set("fbasedataid", checkObj);
                    checkMigrateObj.add(tempSchemes);
                }

                row.set("checkstatusvar", entry.get("checkstatusvar"));
                String paramTag = entry.getString("autoparam_tag");
                if (StringUtil.isNotEmpty(paramTag)) {
                    // The tag has the shape written by checkParamData: column key to value, plus
                    // "autoFieldMessage" mapping column key to display name, for example
                    // {"imscdmw_X":"5","autoFieldMessage":{"imscdmw_X":"name"}}.
                    Map<String, Object> paramMap = JSONObject.parseObject(paramTag, Map.class);
                    for (Map.Entry<String, Object> map : paramMap.entrySet()) {
                        Map<String, Object> fieldMessages = new HashMap<>(16);
                        if ("autoFieldMessage".equals(map.getKey())) {
                            Map<String, Object> fieldMaps = (Map<String, Object>) map.getValue();
                            for (Map.Entry<String, Object> fieldMap : fieldMaps.entrySet()) {
                                // Names are stored by parameter number without the "imscdmw_"
                                // prefix, matching what buildParamEntryByScheme caches.
                                String substring = fieldMap.getKey().substring("imscdmw_".length());
                                fieldMessages.put(substring, fieldMap.getValue());
                            }

                            checkParamFields.put((Long) checkItem.getPkValue(), fieldMessages);
                            continue;
                        }
                        // Every other key is set on the row as a column and counted as used, so
                        // the visible columns follow what was saved.
                        row.set(map.getKey(), map.getValue());
                        useFields.add(map.getKey());
                    }
                }
            }
        }

        return useFields;
    }

    /**
     * 构建检查项目根据迁移方案自动筛选
     *
     * @param hasMigObjs 拥有的迁移对象
     * @return
     */
    public static List<Map<String, Object>> buildCheckItem(List<DynamicObject> hasMigObjs, IFormView view) {
        // Loads the enabled check items that apply to the selected objects, orders them by
        // execution order, and returns per item the item, its required flag and the objects it
        // covers.
        if (CollectionUtils.isEmpty(hasMigObjs)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> list = new ArrayList<>(16);
        List<Object> migObjIdList = hasMigObjs.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Items whose multi-object field is empty pass through the null branch, so items not tied
        // to a list of objects are also loaded.
        QFilter qfilter = QFilterUtils.getEnableQFilter().and("mulmigrationobject.fbasedataid.id", "in", migObjIdList).or(QFilter.isNull("mulmigrationobject.fbasedataid.id")).and("enable", "=", "1");
        String selectors = "id,number,migrationobject,mulmigrationobject,isrequired,plugin,issupportall,issupportinit," +
                "entryentity,entryentity.isdefaultrepair,entryentity.checkrepairtype,entryentity.repairillust," +
                "entryentity.issupportrepair,entryentity.repairmethod,entryentity.repairplugin,entryentity.repairmicro,entryentity.repairpage,entryentity.community," +
                "paramentry.varsign,paramentry.defaultvalue";
        // The load is ordered by id, which stays the order among items with the same execution
        // rank because the later sort is stable.
        DynamicObject[] tempLoad = BusinessDataServiceHelper.load(getCheckItemFormIdByUserGuide(view), selectors, qfilter.toArray(), "id");
        // 排序
        DynamicObject[] load = sortCheckItem(view, tempLoad, migObjIdList);
        for (DynamicObject check : load) {
            Map<String, Object> map = new HashMap<>(16);
            DynamicObjectCollection mulMigrateObj = check.getDynamicObjectCollection("mulmigrationobject");
            // A single-object item lists its object whether or not it was selected.
            if (mulMigrateObj == null || mulMigrateObj.isEmpty()) {
                DynamicObject migObj = check.getDynamicObject("migrationobject");
                if (migObj != null) {
                    map.put("migrateobjectcheck", Collections.singletonList(migObj));
                }
            } else {
                List<DynamicObject> migObjList = new ArrayList<>(mulMigrateObj.size());
                for (int i = 0; i < mulMigrateObj.size(); i++) {
                    DynamicObject migObj = mulMigrateObj.get(i).getDynamicObject("fbasedataid");
                    // Multi-object items list only selected objects, keeping the item's own order.
                    if (migObjIdList.contains(migObj.getPkValue())) {
                        migObjList.add(migObj);
                    }
                }

                map.put("migrateobjectcheck", migObjList);
            }

            map.put("checkitem", check);
            map.put("mustcheck", check.get("isrequired"));
            list.add(map);
        }

        return list;
    }

    /**
     * 排序检查项
     *
     * @param view
     * @param checkItemArray
     * @return
     */
    private static DynamicObject[] sortCheckItem(IFormView view, DynamicObject[] checkItemArray, List<Object> migObjIdList) {
        // Orders check items by the cached execution number of the first object in each item's
        // multi-object list that is selected; items with no such object get 0 and come first.
        // Example: item1 on A (rank 3), item2 on B (rank 1), item3 on neither gives item3, item2,
        // item1.
        LinkedHashMap<DynamicObject, Integer> linkedMap = new LinkedHashMap<DynamicObject, Integer>(checkItemArray.length);
        String objectMapMapStr = view.getPageCache().get("changeDataMark");
        // An empty cache or the text "null" gives an empty map, so every item then ranks 0.
        Map<Object, Map<String, String>> objectMapMap = !CommonUtils.isNull(objectMapMapStr) && !"null".equals(objectMapMapStr) ? JSON.parseObject(objectMapMapStr, Map.class) : new HashMap<>(8);
        if( CommonUtils.isNull(objectMapMap)) {
            return checkItemArray;
        }
        for (DynamicObject checkItem : checkItemArray) {
            DynamicObjectCollection mulObject = checkItem.getDynamicObjectCollection("mulmigrationobject");
            int defaultSort = 0;
            if (mulObject != null) {
                for (DynamicObject obj : mulObject) {
                    Long tempId = obj.getLong("fbasedataid_id");
                    if (migObjIdList.contains(tempId)) {
                        DynamicObject migObj = obj.getDynamicObject("fbasedataid");
                        // Each matched object needs a cached map with a numeric "sortnumexec", or
                        // this lookup and the parse fail.
                        Map<String, String> tempMap = objectMapMap.get(migObj.getPkValue());
                        String tempNum = tempMap.get("sortnumexec");
                        defaultSort = Integer.parseInt(tempNum);
                        break;
                    }
                }
            }

            linkedMap.put(checkItem, defaultSort);
        }
        // 将LinkedHashMap转换为List，并按照值（执行顺序）进行升序排列
        List<Map.Entry<DynamicObject, Integer>> entryList = new ArrayList<Map.Entry<DynamicObject, Integer>>(linkedMap.entrySet());
        // List.sort is stable, so items with equal ranks keep the id order of the load.
        entryList.sort(Map.Entry.comparingByValue());

        DynamicObject[] sortedArray = new DynamicObject[checkItemArray.length];
        for (int i = 0; i < entryList.size(); i++) {
            sortedArray[i] = entryList.get(i).getKey();
        }

        return sortedArray;

    }

    /**
     * 根据迁移方案或迁移项目构建迁移执行项
     *
     * @param view
     * @param entryColl 范围分录
     * @param idMappingMap 单据分录id映射表
     */
    public static void setMigExecEntry(IFormView view, DynamicObjectCollection entryColl, Map<Long, Object> idMappingMap, String type) {
        // Rebuilds the execution grid from scheme entries or saved project rows. A collection
        // reported null by CommonUtils.isNull returns before the grid is cleared, so the old rows
        // remain.
        IDataModel model = view.getModel();
        if (CommonUtils.isNull(entryColl)) {
            return;
        }

        model.deleteEntryData("migtreeentryentity");
        DynamicObjectCollection guideExeEntryColl = model.getEntryEntity("migtreeentryentity");
        switch (type) {
            case "dmw_migratescheme":
                setMigExecEntryByScheme(view, entryColl, guideExeEntryColl, idMappingMap);
                break;
            case "dmw_migrateproject":
                setMigExecEntryByProject(entryColl, guideExeEntryColl);
                break;
            default:
                break;
        }


        view.getModel().updateEntryCache(guideExeEntryColl);
        view.updateView("migtreeentryentity");
    }

    /**
     * 根据迁移方案构建迁移执行项
     *
     * @param view                视图
     * @param schemeEntryColl     方案分录
     * @param guideExeEntryColl   迁移执行分录
     * @param idMappingMap 单据分录id映射表
     */
    private static void setMigExecEntryByScheme(IFormView view, DynamicObjectCollection schemeEntryColl,
                                                DynamicObjectCollection guideExeEntryColl, Map<Long, Object> idMappingMap) {
        // Builds one execution row per scheme entry with an object, plus an extra row for objects
        // whose invalid-data enabling is on and whose execute type is "1".
        IDataModel model = view.getModel();
        String guideFormId = view.getModel().getDataEntityType().getName();
        String tempName = ResManager.loadKDString("失效数据启用", "MigrateUserGuideRelationHelper_7", "imsc-dmw-platform");
        Map<Long, DynamicObject> migObjMap = getEntryMigObjMap(schemeEntryColl, getMigObjFormIdByUserGuide(guideFormId), "migrateobject_id");
        int i = 0;
        // i walks the entries and j is the seq counter; j rises once per pass and once more when
        // an extra row is added.
        for (int j = 1; i < schemeEntryColl.size(); j++) {
            DynamicObject entry = schemeEntryColl.get(i);
            // 获得迁移对象分录
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            if (migObj != null) {
                DynamicObject migObjOtherAttr = migObjMap.get(migObj.getLong("id"));
                // The object's row is added first and the extra row after it, but the extra row
                // takes seq j and the object's row j+1.
                DynamicObject row = guideExeEntryColl.addNew();
                // 执行失效数据启用
                if (Boolean.parseBoolean(MigrateUserGuideRelationHelper.getModifyRecord(view, migObj, "enableinvaliddata")) &&
                        "1".equals(migObj.getString("executetype"))) {
                    DynamicObject enableRow = guideExeEntryColl.addNew();
                    // The extra row gets a global id, points back at its object through
                    // "parentmigobj" and runs the fixed scheme ENABLE_SCHEME_ID as an
                    // "isc_service_flow".
                    enableRow.set("id", DB.genGlobalLongId());
                    enableRow.set("seq", j++);
                    enableRow.set("parentmigobj", migObj);
                    enableRow.set("migrateobjname", migObj.get("name") + tempName);
                    enableRow.set("migratestatus", "A");
                    enableRow.set("schemetype", "isc_service_flow");
                    enableRow.set("invalidatastatus", "1");
                    enableRow.set(String.join("_", "startscheme", "id"), DmwMigrateuserguide.ENABLE_SCHEME_ID);
                    enableRow.set("migrateexecutetype", "1");

                }

                // The row id comes from the id map made in handleEntries, and saveProject later
                // copies it into the project entry.
                row.set("id", idMappingMap.get(entry.getLong("id")));
                row.set("seq", j);
                row.set("migrateobjectexec", migObj);
                row.set("migrateobjname", migObj.getString("name"));
                row.set("migratestatus", "A");
                String migrateModel = (String) model.getValue("migrationmodel");
                // Migration model "B" picks the object's "all" integration type and scheme; any
                // other value picks the "init" pair.
                if ("B".equals(migrateModel)) {
                    row.set("schemetype", migObj.getString("allintegrattype"));
                    row.set(String.join("_", "startscheme", "id"), migObj.get("allschemeid"));
                } else {
                    row.set("schemetype", migObj.getString("initintegrattype"));
                    row.set(String.join("_", "startscheme", "id"), migObj.get("initschemeid"));
                }
                String executeType = migObj.getString("executetype");
                row.set("migrateexecutetype", executeType);
                // Execute type "2" rows show the object's illustrate text as their detail.
                if ("2".equals(executeType)) {
                    row.set("migratedeatil", migObjOtherAttr.get("illustrate"));
                }
                // 迁移执行页面展示人工迁移页面
                row.set("migratemanualpage", migObj.get("manualpage"));
                row.set("migratemanualpageparam", migObj.get("manualpageparam"));
                row.set("migratecommunity", migObj.get("community"));
                row.set("supportperiodmigexe", migObjOtherAttr.get("supportperiodmig"));
                row.set("supportorgmigexe", migObjOtherAttr.get("supportorgmig"));
            }

            ++i;
        }
    }

    /**
     * 根据迁移项目构建迁移执行项
     *
     * @param projectEntryColl    项目分录
     * @param guideExeEntryColl   迁移执行分录
     */
    private static void setMigExecEntryByProject(DynamicObjectCollection projectEntryColl, DynamicObjectCollection guideExeEntryColl) {
        // Copies each saved project entry into an execution row with the same id and seq =
        // position + 1, including rows without an object.
        for (int i = 0; i < projectEntryColl.size(); i++) {
            DynamicObject entry = projectEntryColl.get(i);
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            DynamicObject row = guideExeEntryColl.addNew();
            row.set("id", entry.getPkValue());
            row.set("seq", i + 1);
            row.set("migrateobjectexec", migObj);
            String migObjName = entry.getString("migrateobjectname");
            // A saved name wins; the object's name is used only when none was stored.
            if (migObj != null && StringUtil.isEmpty(migObjName)) {
                migObjName = migObj.getString("name");
            }

            row.set("parentmigobj", entry.get("parentmigobj"));
            row.set("migrateobjname", migObjName);
            row.set("schemetype", entry.get("integrattype"));
            row.set("startscheme", entry.get("startscheme"));
            row.set("migratestatus", entry.get("migratestatus"));
            row.set("migratelog", entry.get("migratelog"));
            row.set("iscexcutionid", entry.get("iscexcutionid"));
            String executeType = entry.getString("executetype");
            row.set("migrateexecutetype", executeType);
            if ("2".equals(executeType)) {
                row.set("migratedeatil", DynamicObjectUtils.getString(migObj, "illustrate"));
            }
            row.set("invalidatastatus", entry.get("invalidatastatus"));
            row.set("migratemanualpage", entry.get("manualpage"));
            row.set("migratemanualpageparam", entry.get("manualpageparam"));
            row.set("migratecommunity", entry.get("migratecommunity"));
            row.set("isignoreexistdata", entry.get("isignoreexistdata"));
            row.set("supportperiodmigexe", entry.get("supportperiodmig"));
            row.set("supportorgmigexe", entry.get("supportorgmig"));

        }
    }

    /**
     * 设置迁移执行数据
     *
     * @param view
     * @param projectDynObj 迁移项目值
     */
    private static void setMigrateExecData(IFormView view, DynamicObject projectDynObj) {
        // Fills the execution grid and its detail column from a loaded project.
        DynamicObjectCollection projectEntryColl = projectDynObj.getDynamicObjectCollection("treeentryentity");
        // 项目迁移分录非空时构建迁移执行分录
        if (!projectEntryColl.isEmpty()) {
            // Passing null for the id map is allowed because the project branch keeps the saved
            // entry ids.
            setMigExecEntry(view, projectEntryColl, null, "dmw_migrateproject");
        }
        // 设置终端用户迁移说明值
        setEntryMigrateDetail(projectEntryColl, view.getModel());
        view.updateView("migtreeentryentity");
    }

    /**
     * 设置终端用户迁移说明
     *
     * @param projectEntryColl 项目范围分录
     * @param model 视图模型
     */
    private static void setEntryMigrateDetail(DynamicObjectCollection projectEntryColl, IDataModel model) {
        // Writes the detail column of execution row i from project entry i, so both lists must
        // line up; setMigExecEntryByProject builds exactly one row per entry in order.
        List<Long> excutionIds = new ArrayList<>();
        for (DynamicObject e : projectEntryColl) {
            if ("isc_data_copy_trigger".equals(e.get("integrattype"))) {
                // 该集成类型未执行时没有执行id
                String idStr = (String) e.get("iscexcutionid");
                if (StringUtils.isNotBlank(idStr)) {
                    Long parseLong = Long.parseLong(idStr);
                    excutionIds.add(parseLong);
                }
            }
        }

        QFilter filter = new QFilter("id", "in", excutionIds);
        DynamicObjectCollection excutions = QueryServiceHelper.query("isc_data_copy_execution", "id, total_count, success_count, failed_count, ignored_count", filter.toArray());
        Map<Object, DynamicObject> excutionMap = new HashMap<>(excutions.size());
        for (DynamicObject excution : excutions) {
            // The map is keyed by id string, matching how "iscexcutionid" is stored on entries.
            excutionMap.put(excution.getString("id"), excution);
        }

        for (int i = 0; i < projectEntryColl.size(); i++) {
            DynamicObject entry = projectEntryColl.get(i);
            String excutionId = (String) entry.get("iscexcutionid");
            String executeType = entry.getString("executetype");
            // For execute type "1" rows with a run id the detail becomes a count summary, e.g.
            // 100, 95, 3 and 2 fill the four placeholders in turn; a run not found gives an empty
            // detail, and rows without an id are left alone.
            if ("1".equals(executeType)) {
                if (StringUtils.isNotBlank(excutionId)) {
                    DynamicObject excution = excutionMap.get(excutionId);
                    String dataExecLog = "";
                    if (excution != null) {
                        int total = excution.getInt("total_count");
                        int success = excution.getInt("success_count");
                        int failed = excution.getInt("failed_count");
                        int ignored = excution.getInt("ignored_count");
                        // 共%1$d行，成功%2$d行，失败%3$d行，忽略%4$d行。
                        dataExecLog = String.format(ResManager.loadKDString("共%1$d行，成功%2$d行，失败%3$d行，忽略%4$d行。", "MigrateUserGuideProjectHelper_4", "imsc-dmw-platform"), new Object[]{total, success, failed, ignored});
                    }

                    model.setValue("migratedeatil", dataExecLog, i);
                }
            } else {
                // Every other execute type shows the object's illustrate text, through
                // DynamicObjectUtils.getString on a possibly null object.
                model.setValue("migratedeatil", DynamicObjectUtils.getString(entry.getDynamicObject("migrateobject"), "illustrate"), i);
            }

        }

    }

    /**
     * 根据最新状态更新迁移区域的结果描述、状态、结果id
     *
     * @param view    视图
     * @param project 迁移项目
     */
    public static void updateMigrateExecData(IFormView view, DynamicObject project) {
        // 更新迁移执行分录的结果状态
        DynamicObjectCollection projectEntryColl = project.getDynamicObjectCollection("treeentryentity");
        // Refreshes status, log and run id of execution rows from a reloaded project; rows already
        // at status "C" are left as they are.
        if (!projectEntryColl.isEmpty()) {
            Map<Long, DynamicObject> entryMap = new HashMap<>(16);
            for (DynamicObject entry : projectEntryColl) {
                Object pkValue = entry.getPkValue();
                // Entries are keyed by their Long id, which equals the execution row id because
                // the grid was built with those ids.
                entryMap.put((Long) pkValue, entry);
            }

            IDataModel model = view.getModel();
            DynamicObjectCollection guideExeEntryColl = model.getEntryEntity("migtreeentryentity");
            setEntryMigrateDetail(projectEntryColl, model);
            for (int i = 0; i < guideExeEntryColl.size(); i++) {
                DynamicObject entryObj = guideExeEntryColl.get(i);
                Object value = entryObj.getString("migratestatus");
                Object pkValue = entryObj.getPkValue();
                if (!"C".equals(value)) {
                    // 更新单据分录状态，结果，结果id
                    DynamicObject projectEntry = entryMap.get((Long) pkValue);
                    model.setValue("migratelog", projectEntry.get("migratelog"), i);
                    model.setValue("iscexcutionid", projectEntry.get("iscexcutionid"), i);
                    model.setValue("migratestatus", projectEntry.get("migratestatus"), i);
                    view.updateView("migratelog", i);
                    view.updateView("iscexcutionid", i);
                    view.updateView("migratestatus", i);
                    view.updateView("migratedeatil", i);
                }
            }
        }
    }

    /**
     * 设置检查结果
     *
     * @param view
     * @param project 迁移项目值
     */
    public static void setMigrateCheckData(IFormView view, DynamicObject project) {
        IDataModel model = view.getModel();
        // The check task id is restored before the grids so it is set even when the project has no
        // check rows.
        model.setValue("checktaskid", project.get("checktaskid"));
        // 设置检查结果
        DynamicObjectCollection projectCheckEntryColl = project.getDynamicObjectCollection("checktreeentryentity");
        setMigCheckEntry(view, projectCheckEntryColl, "dmw_migrateproject", project);
        // 参数填值
        DynamicObjectCollection projectParamEntryColl = project.getDynamicObjectCollection("checkparamentry");
        setMigCheckParamEntry(view, projectParamEntryColl, "dmw_migrateproject", project);
    }

    /**
     * 设置社区值
     *
     * @param view
     * @param row
     * @param community 社区地址
     */
    public static void setCommnuity(IFormView view, int row, String community) {
        // community must be non-null; an empty string clears the view link text.
        view.getModel().setValue("community", community, row);
        // 如果非空则展示查看文本
        if (!community.isEmpty()) {
            view.getModel().setValue("community_show", ResManager.loadKDString("查看", "MigrateUserGuideProjectHelper_1", "imsc-dmw-platform"), row);
        } else {
            view.getModel().setValue("community_show", "", row);
        }
    }

    /**
     * 设置修复方式列值
     *
     * @param view
     * @param row
     * @param supportOneClick 是否支持一键修复
     * @param checkStatus     检查状态
     * @param repairPage      修复页面
     * @param repairType      修复类型
     */
    public static void setRepairColumn(IFormView view, int row, boolean supportOneClick, String checkStatus, String repairPage, String repairType) {
        // Sets the repair column of one check row. One-click repair wins; otherwise manual repair
        // applies for type "B", or type "A" with a page, matched case-insensitively here. The link
        // text appears only at check status "C", while the support flag and page are stored
        // whatever the status.
        IDataModel model = view.getModel();
        if (supportOneClick) {
            if (checkStatus.equals("C")) {
                model.setValue("repaircolumn_show", ResManager.loadKDString("一键修复", "MigrateUserGuideProjectHelper_2", "imsc-dmw-platform"), row);
                model.setValue("repaircolumn", "oneKeyRepair", row);
            }

            model.setValue("issupportrepair", true, row);
        } else if ("B".equalsIgnoreCase(repairType) || ("A".equalsIgnoreCase(repairType) && StringUtils.isNotEmpty(repairPage))) {
            if (checkStatus.equals("C")) {
                model.setValue("repaircolumn_show", ResManager.loadKDString("手工修复", "MigrateUserGuideProjectHelper_3", "imsc-dmw-platform"), row);
                model.setValue("repaircolumn", "handleRepair", row);
            }

            model.setValue("repairpage", repairPage, row);
            model.setValue("issupportrepair", false, row);
        } else {
            // Rows with no repair option get every repair column cleared.
            model.setValue("repaircolumn_show", "", row);
            model.setValue("repaircolumn", "", row);
            model.setValue("issupportrepair", false, row);
        }
    }

    /**
     * 迁移范围相关操作
     *
     * @param view 视图
     * @param migrationProject 迁移项目
     */
    private static void setMigrateRangeData(IFormView view, DynamicObject migrationProject) {
        IDataModel model = view.getModel();
        model.setValue("begindate", migrationProject.get("begindate"));
        model.setValue("beginperiodyear", migrationProject.get("beginperiodyear"));
        model.setValue("beginperiodmonth", migrationProject.get("beginperiodmonth"));
        // The saved schemes are put back before the scope grid is built from the project's saved
        // entries.
        model.initValue("mulmigratescheme", migrationProject.get("mulmigratescheme"));
        DynamicObjectCollection scopeEntries = migrationProject.getDynamicObjectCollection("treeentryentity");
        // Every saved object is kept, since the id list comes from the same entries.
        List<Object> migObjIdList = getMigObjIdList(scopeEntries);
        buildScopeEntry(view, scopeEntries, migObjIdList, "dmw_migrateproject");

    }

    /**
     * 设置项目状态相关信息
     *
     * @param view
     * @param status 项目状态
     */
    public static void setProjectStatus(IFormView view, String status) {
        // Hides every action button, then shows those fitting the status and the open tab, sets
        // the status label text and colour, locks finished parameter rows, and caches the status.
        Label checkStatusLabel = (Label) view.getControl("checkstatuslab");
        Label execStatusLabel = (Label) view.getControl("execstatuslab");
        view.setVisible(false, "startcheck", "retrycheck", "interruptcheck", "checkbackground", "startmigrate",
                "interruptmigrate", "retrymigrate", "migratebackground", "gocheckparam", "gocheck", "saveparamvalue");
        view.setEnable(false, "checkbackground", "migratebackground");
        // 检查项参数分录
        DynamicObjectCollection check = view.getModel().getDataEntity(true).getDynamicObjectCollection("checkparamentry");
        Tab tab = (Tab) view.getControl("guidecontent");
        Tab checkTab = (Tab) view.getControl("tabap");
        // The current tab must be non-null, since equals is called on it. "tabpageap3" gets the
        // check buttons and "tabpageap4" the migrate buttons; inside the check area "tabpageap5"
        // gets the run buttons and other sub-tabs the parameter buttons.
        String nowTab = tab.getCurrentTab();
        String nowCheckTab = checkTab.getCurrentTab();
        switch (status) {
            // Status A is labelled not started, B checking, C check failed, D check passed, E
            // migrating, F migration failed, G migration complete and H partly complete; A to D
            // set the check label and E to H the migrate label.
            case "A":
                FormUtil.setLabelStyle(view, "statuslabel", ResManager.loadKDString("未开始", "MigrateUserGuideProjectHelper_5", "imsc-dmw-platform"), "#B2B2B2", "white");
                checkStatusLabel.setText(ResManager.loadKDString("未开始", "MigrateUserGuideProjectHelper_5", "imsc-dmw-platform"));
                if (nowTab.equals("tabpageap3")) {
                    if ("tabpageap5".equals(nowCheckTab)) {
                        view.setVisible(true, "startcheck", "checkbackground");
                        // 有参数设置时显示修改检查项参数按钮
                        if (CollectionUtils.isNotEmpty(check)) {
                            view.setVisible(true, "gocheckparam");
                        }
                    } else {
                        view.setVisible(true, "gocheck", "saveparamvalue");
                    }
                }

                break;
            case "B":
                if (nowTab.equals("tabpageap3")) {
                    if ("tabpageap5".equals(nowCheckTab)) {
                        view.setVisible(true, "checkbackground", "interruptcheck");
                        view.setEnable(true, "checkbackground");
                        if (CollectionUtils.isNotEmpty(check)) {
                            view.setVisible(true, "gocheckparam");
                        }
                    } else {
                        view.setVisible(true, "gocheck", "saveparamvalue");
                    }
                }

                FormUtil.setLabelStyle(view, "statuslabel", ResManager.loadKDString("检查中", "MigrateUserGuideProjectHelper_6", "imsc-dmw-platform"), "#276FF5", "white");
                checkStatusLabel.setText(ResManager.loadKDString("检查中", "MigrateUserGuideProjectHelper_6", "imsc-dmw-platform"));
                break;
            case "C":
                if (nowTab.equals("tabpageap3")) {
                    if ("tabpageap5".equals(nowCheckTab)) {
                        view.setVisible(true, "retrycheck", "checkbackground");
                        // 有参数设置时显示修改检查项参数按钮
                        if (CollectionUtils.isNotEmpty(check)) {
                            view.setVisible(true, "gocheckparam");
                        }
                    } else {
                        view.setVisible(true, "gocheck", "saveparamvalue");
                    }
                }

                FormUtil.setLabelStyle(view, "statuslabel", ResManager.loadKDString("检查不通过", "MigrateUserGuideProjectHelper_7", "imsc-dmw-platform"), "#FB2323", "white");
                checkStatusLabel.setText(ResManager.loadKDString("检查不通过", "MigrateUserGuideProjectHelper_7", "imsc-dmw-platform"));
                break;
            case "D":
                if (nowTab.equals("tabpageap3")) {
                    if ("tabpageap5".equals(nowCheckTab)) {
                        view.setVisible(true, "startcheck", "checkbackground");
                        if (CollectionUtils.isNotEmpty(check)) {
                            view.setVisible(true, "gocheckparam");
                        }
                        // After a passed check the start button is shown but disabled.
                        view.setEnable(false, "startcheck");
                    } else {
                        view.setVisible(true, "gocheck", "saveparamvalue");
                    }
                }

                // 设置状态信息
                FormUtil.setLabelStyle(view, "statuslabel", ResManager.loadKDString("检查通过", "MigrateUserGuideProjectHelper_8", "imsc-dmw-platform"), "#1BA854", "white");
                checkStatusLabel.setText(ResManager.loadKDString("检查通过", "MigrateUserGuideProjectHelper_8", "imsc-dmw-platform"));
                break;
            case "E":
                if (nowTab.equals("tabpageap4")) {
                    view.setEnable(true, "migratebackground");
                    view.setVisible(true, "interruptmigrate", "migratebackground");
                    // While a manual object is still being migrated, interrupt is replaced by
                    // retry and the background button is disabled.
                    boolean isExist = MigrateUserGuideProjectHelper.verifyManualEntryMigrateStatus(view);
                    if (isExist) {
                        view.setEnable(false, "migratebackground");
                        view.setVisible(false, "interruptmigrate");
                        view.setEnable(true, "retrymigrate");
                        view.setVisible(true, "retrymigrate");
                    }
                }

                FormUtil.setLabelStyle(view, "statuslabel", ResManager.loadKDString("迁移中", "MigrateUserGuideProjectHelper_9", "imsc-dmw-platform"), "#276FF5", "white");
                execStatusLabel.setText(ResManager.loadKDString("迁移中", "MigrateUserGuideProjectHelper_9", "imsc-dmw-platform"));
                break;
            case "F":
                if (nowTab.equals("tabpageap4")) {
                    view.setVisible(true, "retrymigrate", "migratebackground");
                }

                FormUtil.setLabelStyle(view, "statuslabel", ResManager.loadKDString("迁移失败", "MigrateUserGuideProjectHelper_10", "imsc-dmw-platform"), "#FB2323", "white");
                execStatusLabel.setText(ResManager.loadKDString("迁移失败", "MigrateUserGuideProjectHelper_10", "imsc-dmw-platform"));
                break;
            case "G":
                if (nowTab.equals("tabpageap4")) {
                    // A finished migration shows the start button disabled.
                    view.setEnable(false, "startmigrate");
                    view.setVisible(true, "startmigrate", "migratebackground");
                }

                FormUtil.setLabelStyle(view, "statuslabel", ResManager.loadKDString("迁移完成", "MigrateUserGuideProjectHelper_11", "imsc-dmw-platform"), "#1BA854", "white");
                execStatusLabel.setText(ResManager.loadKDString("迁移完成", "MigrateUserGuideProjectHelper_11", "imsc-dmw-platform"));
                break;
            case "H":
                if (nowTab.equals("tabpageap4")) {
                    view.setVisible(true, "retrymigrate", "migratebackground");
                }

                FormUtil.setLabelStyle(view, "statuslabel", ResManager.loadKDString("迁移部分完成", "MigrateUserGuideProjectHelper_12", "imsc-dmw-platform"), "#FF991C", "white");
                execStatusLabel.setText(ResManager.loadKDString("迁移部分完成", "MigrateUserGuideProjectHelper_12", "imsc-dmw-platform"));
                break;
            default:
                break;
        }

        checkItemParamPageDeal(view);
        // saveProject reads the status back through getProjectStatus.
        view.getPageCache().put("projectstatus", status);
    }

    /**
     * 处理新增参数的锁定
     * @param view
     */
    public static void checkItemParamPageDeal(IFormView view) {
        // Parameter rows at status "D" get every known parameter column disabled; other rows keep
        // their current state.
        DynamicObjectCollection params = view.getModel().getDataEntity(true).getDynamicObjectCollection("checkparamentry");
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(params)) {
            String guideFormId = view.getModel().getDataEntityType().getName();
            Map<String, String> autoFields = MigrateUserGuideProjectHelper.autoFields(guideFormId, MigrateUserGuideProjectHelper.getProjectId(view));
            for (int i = 0; i < params.size(); i++) {
                DynamicObject param = params.get(i);
                String checkStatus = param.getString("checkstatusvar");
                if ("D".equals(checkStatus)) {
                    Set<String> fields = autoFields.keySet();
                    view.setEnable(false, i, fields.toArray(new String[0]));
                }
            }
        }
    }

    /**
     * 保存迁移项目信息
     *
     * @param view 视图
     * @return
     */
    public static boolean saveProject(IFormView view) {
        // Writes the form into a project bill: basic fields, execution rows merged with cached
        // flags, check rows and validated parameter rows, then saves it. Returns false for an
        // unknown guide form, failed parameter checks or a failed save.
        IDataModel model = view.getModel();
        String billFormId = getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(billFormId)) {
            return false;
        }
        DynamicObject project;
        // 新建项目还是更新项目
        if (isExistProject(view)) {
            // An existing project is reloaded by the cached id, so fields not written below keep
            // their saved values.
            Long pk = Long.valueOf(view.getPageCache().get("existProject"));
            project = BusinessDataServiceHelper.loadSingle(pk, billFormId);
        } else {
            project = BusinessDataServiceHelper.newDynamicObject(billFormId);
            // A new project gets its id now, and the page id is rebuilt from that id plus the
            // parent page id.
            long projectId = DB.genLongId(project.getDataEntityType().getAlias());
            project.set("id", projectId);
            String pageId = projectId + view.getFormShowParameter().getParentPageId();
            view.getFormShowParameter().setPageId(pageId);
            project.set("creator", RequestContext.get().getCurrUserId());
        }

        project.set("number", model.getValue("projectnumber"));
        project.set("name", model.getValue("projectname"));
        // Status comes from the cache, defaulting to "A" when none was set.
        project.set("projectstatus", MigrateUserGuideProjectHelper.getProjectStatus(view));
        String migrateModel = (String) model.getValue("migrationmodel");
        project.set("migrationmodel", migrateModel);
        project.set("mulmigratescheme", model.getValue("mulmigratescheme"));
        project.set("dblink", model.getValue("dblink"));
        MulBasedataDynamicObjectCollection easOrges = (MulBasedataDynamicObjectCollection) model.getValue("easorgrangef7");
        if (Objects.nonNull(easOrges)) {
            StringBuilder easOrgIds = new StringBuilder();
            // Each id is followed by a comma, e.g. three organisations give "11,12,13,". The short
            // field keeps the first 1000 characters and the tag keeps the whole list, which
            // getEasOrgIds splits back; split drops the trailing empty piece.
            easOrges.forEach(l -> easOrgIds.append(l.get("fbasedataid_id")).append(','));
            int filterDescLimit = 1000;
            String limitString = easOrgIds.toString();
            if (easOrgIds.length() > filterDescLimit) {
                limitString = easOrgIds.substring(0, filterDescLimit);
            }

            project.set("easorgrange", limitString);
            project.set("easorgrange_tag", easOrgIds);
        }
        project.set("begindate", model.getValue("begindate"));
        project.set("beginperiodyear", model.getValue("beginperiodyear"));
        project.set("beginperiodmonth", model.getValue("beginperiodmonth"));
        project.set("confirmxhbackup", model.getValue("confirmxhbackup"));
        project.set("migrateillustrate", model.getValue("migrateillustrate"));
        project.set("advancedset", model.getValue("advancedset"));
        // The confirming user and time are stamped only once, on the first save.
        if (project.get("confirmpeople") == null) {
            project.set("confirmpeople", RequestContext.get().getCurrUserId());
            project.set("confirmdate", new Date());
        }
        // 赋值迁移项目entry中的集成类型和集成方案
        DynamicObjectCollection migEntries = model.getEntryEntity("migtreeentryentity");
        // Scope entries come from the schemes with cached edits applied and supply flags, sort
        // numbers and owner schemes for each execution row.
        DynamicObjectCollection scopeEntries = buildMigObjFromMulScheme(view, true);
        DynamicObjectCollection projectMigrateEntryColl = project.getDynamicObjectCollection("treeentryentity");
        // The project's entries are rebuilt from scratch from the execution grid on every save.
        projectMigrateEntryColl.clear();
        // 全量迁移模式使用全量字段
        String migBotp = "migbotpini";
        String migDap = "migdapini";
        String migRecord = "migrecordini";
        if ("B".equals(migrateModel)) {
            migBotp = "migbotpall";
            migDap = "migdapall";
            migRecord = "migrecordall";
        }
        String schemeObjMapStr = view.getPageCache().get("belongSchemeCache");
        Map<Object, List<Object>> schemeObjMap = JSON.parseObject(schemeObjMapStr, Map.class);
        int scopeIndex = 0;
        // Execution rows become project entries with the same id and seq.
        for (DynamicObject entry : migEntries) {
            DynamicObject row = projectMigrateEntryColl.addNew();
            row.set("id", entry.getPkValue());
            row.set("seq", entry.get("seq"));
            DynamicObject execMigObj = (DynamicObject) entry.get("migrateobjectexec");
            row.set("migrateobject", execMigObj);
            row.set("migrateobjectname", entry.get("migrateobjname"));
            row.set("integrattype", entry.get("schemetype"));
            row.set("startscheme", entry.get("startscheme"));
            row.set("migratestatus", entry.get("migratestatus"));
            row.set("executetype", entry.get("migrateexecutetype"));
            row.set("invalidatastatus", entry.get("invalidatastatus"));
            if (execMigObj != null) {
                MulBasedataDynamicObjectCollection starvastObj = (MulBasedataDynamicObjectCollection) execMigObj.get("starvastobject");
                // pkid is cleared on each source object row before the collection is set as
                // "sourceobject".
                starvastObj.forEach(n -> n.set("pkid", null));
                row.set("sourceobject", starvastObj);
                // scopeIndex advances only for rows with an object, so extra enabling rows consume
                // no scope entry; the n-th such row is paired with the n-th scope entry, and both
                // lists must list objects in the same order.
                DynamicObject scopeEntry = scopeEntries.get(scopeIndex++);
                DynamicObject migObj = scopeEntry.getDynamicObject("migrateobject");
                row.set("migbotp", Boolean.parseBoolean(MigrateUserGuideRelationHelper.getModifyRecord(view, migObj, migBotp)));
                row.set("migdap", Boolean.parseBoolean(MigrateUserGuideRelationHelper.getModifyRecord(view, migObj, migDap)));
                row.set("migrecord", Boolean.parseBoolean(MigrateUserGuideRelationHelper.getModifyRecord(view, migObj, migRecord)));
                row.set("disableinvaliddata", Boolean.parseBoolean(MigrateUserGuideRelationHelper.getModifyRecord(view, migObj, "disableinvaliddata")));
                row.set("enableinvaliddata", Boolean.parseBoolean(MigrateUserGuideRelationHelper.getModifyRecord(view, migObj, "enableinvaliddata")));
                row.set("sortnumdefault", scopeEntry.get("sortnumdefault"));
                row.set("sortnumexec", scopeEntry.get("sortnumexec"));
                row.set("supportorgmig", entry.get("supportorgmigexe"));
                row.set("supportperiodmig", entry.get("supportperiodmigexe"));

                DynamicObjectCollection belongSchemes = row.getDynamicObjectCollection("belongschemes");
                // Every object needs an entry in "belongSchemeCache", since its list is iterated
                // without a null check.
                List<Object> schemeObjList = schemeObjMap.get(migObj.getPkValue());
                for (Object belongSchemeId : schemeObjList) {
                    DynamicObject tempSchemes = new DynamicObject(belongSchemes.getDynamicObjectType());
                    tempSchemes.set("fbasedataid_id", belongSchemeId);
                    belongSchemes.add(tempSchemes);
                }
                row.set("manualpage", execMigObj.get("manualpage"));
                row.set("manualpageparam", execMigObj.get("manualpageparam"));
                row.set("migratecommunity", execMigObj.get("community"));
            }

            // Only extra enabling rows carry a parent object.
            DynamicObject parentMigObj = (DynamicObject) entry.get("parentmigobj");
            if (parentMigObj != null) {
                row.set("parentmigobj", parentMigObj);
            }
        }

        // 赋值迁移项目entry中的检查项
        DynamicObjectCollection checkTreeEntry = model.getEntryEntity("checktreeentryentity");
        DynamicObjectCollection checkEntrys = project.getDynamicObjectCollection("checktreeentryentity");
        // Check entries are also rebuilt from scratch, field by field from the grid.
        checkEntrys.clear();
        for (DynamicObject entry : checkTreeEntry) {
            DynamicObject migrateEntry = checkEntrys.addNew();
            migrateEntry.set("seq", entry.get("seq"));
            migrateEntry.set("checkitem", entry.get("checkitem"));
            migrateEntry.set("repairids", entry.get("repairids"));
            migrateEntry.set("checkstatus", entry.get("checkstatus"));
            migrateEntry.set("checkdetail", entry.get("checkdetail"));
            migrateEntry.set("checkdetail_tag", entry.get("checkdetail_tag"));
            migrateEntry.set("checkrepairtype", entry.get("checkrepairtype"));
            migrateEntry.set("repairillust", entry.get("repairillust"));
            migrateEntry.set("community", entry.get("community"));
            migrateEntry.set("repairstatus", entry.get("repairstatus"));
            migrateEntry.set("issupportrepair", entry.get("issupportrepair"));
            migrateEntry.set("repairpage", entry.get("repairpage"));
        }
        // 赋值检查项参数分录，检查项参数不符合时不保存
        if (!setCheckParamEntry(view, model, project)) {
            return false;
        }
        OperateOption option = OperateOption.create();
        // 设置保存操作选项
        option.setVariableValue("importtag_of_datasource", String.valueOf(true));
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        OperationResult result = SaveServiceHelper.saveOperate(billFormId, new DynamicObject[]{project}, option);
        if (result.isSuccess()) {
            // Caching the id makes later saves on this page update the same project.
            view.getPageCache().put("existProject", String.valueOf(project.getPkValue()));
            FormUtil.setLabValue(view, "projectnumlab", (String) model.getValue("projectnumber"));
            view.setVisible(true, "flexapprojectname");
            FormUtil.setLabValue(view, "projectnamelab", (String) model.getValue("projectname"));
            // 设置项目基本信息中的标签是否显示
            view.setVisible(true, "projectinfoap");
            // 清除保存标记
            view.getPageCache().remove("isupdatedata");
            view.showSuccessNotification(ResManager.loadKDString("保存项目成功。", "MigrateUserGuideProjectHelper_13", "imsc-dmw-platform"));
        } else {
            // 输出错误信息
            List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
            StringBuilder builder = new StringBuilder();
            // Error messages are joined with no separator.
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                builder.append(iOperateInfo.getMessage());
            }

            view.showErrorNotification(builder.toString());
        }

        return result.isSuccess();
    }

    /**
     * 同步临时表中检查参数到检查项的保存字段
     * @param view
     * @param model
     * @param project
     */
    private static boolean setCheckParamEntry(IFormView view, IDataModel model, DynamicObject project) {
        // Validates parameter values first and copies rows into the project only when no errors
        // were found, attaching each row's values as JSON in "autoparam_tag".
        DynamicObjectCollection checkParamEntry = model.getEntryEntity("checkparamentry");
        DynamicObjectCollection checkParamEntrys = project.getDynamicObjectCollection("checkparamentry");
        // 事先检查保存值
        Map<Long, Object> checkMap = new HashMap<>(16);
        Map<String, List<Integer>> errorMsgs = new LinkedHashMap<>(16);
        checkParamData(view, checkParamEntry, checkMap, errorMsgs);
        // 不符合检查保存失败
        if (MapUtils.isNotEmpty(errorMsgs)) {
            return false;
        }
        // Rows are replaced as a whole, so removed parameter rows disappear from the project.
        checkParamEntrys.clear();
        for (DynamicObject entry : checkParamEntry) {
            DynamicObject migrateParamEntry = checkParamEntrys.addNew();
            migrateParamEntry.set("seq", entry.get("seq"));
            migrateParamEntry.set("checkitemvar", entry.get("checkitemvar"));
            migrateParamEntry.set("checkstatusvar", entry.get("checkstatusvar"));
            // 保存自动生成参数时用提前缓存处理
            DynamicObject check = entry.getDynamicObject("checkitemvar");
            // The JSON was built by checkParamData for this check item id.
            Object value = checkMap.get(check.getPkValue());
            if (value != null) {
                migrateParamEntry.set("autoparam_tag", value);
            }
        }
        return true;
    }

    /**
     * 检查动态参数类型
     * @param view
     * @param checkParamEntry
     * @param checkMap
     * @param errorMsgs
     */
    public static void checkParamData(IFormView view, DynamicObjectCollection checkParamEntry, Map<Long, Object> checkMap, Map<String, List<Integer>> errorMsgs) {
        // Validates each parameter value by the data type of its parameter, collects 1-based row
        // numbers per failing column, shows one tip listing them, and stores each row's values and
        // names as JSON in checkMap.
        String guideFormId = view.getModel().getDataEntityType().getName();
        // 获取自动加载参数key,value分别为字段标识和字段名
        Map<String, String> autoFields = MigrateUserGuideProjectHelper.autoFields(guideFormId, MigrateUserGuideProjectHelper.getProjectId(view));
        List<String> list = new ArrayList<>(16);
        for (String autoFiledNum : autoFields.keySet()) {
            // Only keys with the "imscdmw_" prefix name parameters; the prefix is removed to look
            // up parameter types.
            if (autoFiledNum.contains("imscdmw_")) {
                String substring = autoFiledNum.substring("imscdmw_".length(), autoFiledNum.length());
                list.add(substring);
            }
        }

        // 从检查参数获取每个字段的类型
        QFilter numbers = QFilterUtils.getAllDataQFilter().and("number", "in", list);
        String checkParamForm = getCheckParamFormIdByUserGuide(view);
        DynamicObjectCollection dataTypes = QueryServiceHelper.query(checkParamForm, "number,datatype", numbers.toArray());
        Map<String, String> dataTypeMap = new HashMap<>(16);
        for (DynamicObject dataType : dataTypes) {
            // Types are keyed back with the prefix so they match grid column keys.
            dataTypeMap.put("imscdmw_" + dataType.getString("number"), dataType.getString("datatype"));
        }

        // 遍历分录，检查类型, 各参数都需要检查，检查同一个检查项不同参数错误信息聚合
        Set<Long> checkItems = checkParamEntry.stream().map(n -> (Long) n.getDynamicObject("checkitemvar").getPkValue()).collect(Collectors.toSet());
        for (int i = 0; i < checkParamEntry.size(); i++) {
            DynamicObject entry = checkParamEntry.get(i);
            DynamicObject check = entry.getDynamicObject("checkitemvar");
            // 本身已有的参数
            String paramMapping = view.getPageCache().get("checkParamMapping");
            Map<String, Map<String,Object>> paramFieldMap = JSONObject.parseObject(paramMapping, Map.class);
            // The cached names decide which columns belong to this row; each row's check item must
            // have an entry there.
            Map<String, Object> fieldMaps = paramFieldMap.get(check.getPkValue());
            Set<String> checkItemVar = fieldMaps.keySet();
            Map<String, Object> paramMap = new HashMap<>(16);
            // 存在本身参数的保存自动加载参数键名字段和提示
            Map<String, Object> fieldMessage = new HashMap<>(16);
            for (Map.Entry<String, String> entrySet : autoFields.entrySet()) {
                String autoField = entrySet.getKey();
                String substring = autoField.substring("imscdmw_".length());
                // Columns not defined for this row's check item are neither validated nor saved
                // for it.
                if (!checkItemVar.contains(substring)) {
                    continue;
                }

                // 保存动态参数默认值
                String paramValue = (String) entry.get(autoField);
                paramMap.put(autoField, paramValue);
                String fieldName = entrySet.getValue();
                fieldMessage.put(autoField, fieldName);
                // 自动加载参数默认值校验
                String datatype = dataTypeMap.get(autoField);
                // 每行默认值可以有多个，之间用;隔开
                int seq = i + 1;
                // Several values are separated by ; (and also , for type B) and empty pieces are
                // skipped, so "true;;FALSE" passes the boolean check.
                String[] valuesSplit = paramValue.split("B".equals(datatype) ? "[;,]" : ";");
                for (String value : valuesSplit) {
                    if (StringUtil.isEmpty(value)) {
                        continue;
                    }

                    // The column's type must be known here, since a switch on a null string
                    // throws. Unknown type codes pass without checks.
                    switch (datatype) {
                        // datatype如果是布尔类型，默认值允许输入的布尔值true或false，不区分大小写
                        case "A":
                            if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                                // errorMsgs keeps columns in first-failure order; e.g. bad values
                                // in rows 2 and 5 of one column give "2,5" in the message.
                                errorMsgs.putIfAbsent(autoField, new ArrayList<>(16));
                                List<Integer> integers = errorMsgs.get(autoField);
                                integers.add(seq);
                            }
                            break;
                        // datatype如果是数字类型，默认值只能为数字
                        case "B":
                            if (!isNumeric(value)) {
                                errorMsgs.putIfAbsent(autoField, new ArrayList<>(16));
                                List<Integer> integers = errorMsgs.get(autoField);
                                integers.add(seq);
                            }
                            break;
                        // datatype如果是时间类型，默认值只能为年/月/日格式
                        case "C":
                            if (!isDateFormatValid(value)) {
                                errorMsgs.putIfAbsent(autoField, new ArrayList<>(16));
                                List<Integer> integers = errorMsgs.get(autoField);
                                integers.add(seq);
                            }
                            break;
                        default:
                            break;
                    }
                }

            }

            paramMap.put("autoFieldMessage", fieldMessage);
            //将参数值赋值到隐藏参数值
            checkMap.put(check.getLong("id"), JSONObject.toJSONString(paramMap));
        }

        // 如果存在错误信息，提示错误信息
        if (MapUtils.isNotEmpty(errorMsgs)) {
            StringBuilder errorMsgString = new StringBuilder();
            // Messages go only to the tip notification; callers decide what to do from errorMsgs.
            errorMsgString.append(ResManager.loadKDString("保存失败，", "MigrateUserGuideFormPlugin_44", "imsc-dmw-platform"));
            for (Map.Entry<String, List<Integer>> error : errorMsgs.entrySet()) {
                String key = error.getKey();
                List<Integer> value = error.getValue();
                String join = StringUtil.join(value, ",");
                String datatype = dataTypeMap.get(key);
                String fieldName = autoFields.get(key);
                if ("A".equals(datatype)) {
                    String msg = String.format(ResManager.loadKDString("检查范围变量设置字段“%1$s”,第%2$s行输入参数默认值错误,只能输入“true”或“false”。", "MigrateUserGuideFormPlugin_41", "imsc-dmw-platform", new Object[0]), fieldName, join);
                    errorMsgString.append(msg);
                } else if ("B".equals(datatype)) {
                    String msg = String.format(ResManager.loadKDString("检查范围变量设置字段“%1$s”,第%2$s行输入参数默认值格式错误，只能输入数字类型。", "MigrateUserGuideFormPlugin_42", "imsc-dmw-platform", new Object[0]), fieldName, join);
                    errorMsgString.append(msg);
                } else if ("C".equals(datatype)) {
                    String msg = String.format(ResManager.loadKDString("检查范围变量设置字段“%1$s”,第%2$s行输入参数默认值格式错误，只能按（年/月/日）格式填写。", "MigrateUserGuideFormPlugin_43", "imsc-dmw-platform", new Object[0]), fieldName, join);
                    errorMsgString.append(msg);
                }
            }

            view.showTipNotification(errorMsgString.toString());
        }
    }

    /**
     * 查询出自动添加字段key和提示字段value
     *
     * @param form      视图
     * @param projectId 迁移项目id
     * @return
     */
    public static Map<String, String> autoFields(String form, Object projectId) {
        // Returns the parameter columns of the guide form as key "imscdmw_" plus parameter number
        // mapped to a display name, sorted by key. Columns saved on the given project are merged
        // in, so values saved under parameters no longer defined still get a column.
        Map<String, String> map = new LinkedHashMap<>(16);
        if (StringUtil.isEmpty(form)) {
            return map;
        }

        // 根据表单查询检查项表
        String checkForm = getCheckItemFormIdByUserGuide(form);
        if (StringUtil.isEmpty(checkForm)) {
            return map;
        }

        // 查询值
        DynamicObjectCollection checkItems = QueryServiceHelper.query(checkForm, "paramentry.varsign", QFilterUtils.getAllDataQFilter().toArray());
        // Parameter ids are gathered from every check item of the form, enabled or not.
        Set<Long> varSignSet = checkItems.stream().map(n -> n.getLong("paramentry.varsign")).collect(Collectors.toSet());
        // 从检查参数表中查询字段值
        QFilter qFilter = new QFilter("id", "in", varSignSet);
        String checkParamForm = getCheckParamFormIdByUserGuide(form);
        DynamicObjectCollection params = QueryServiceHelper.query(checkParamForm, "name,number", qFilter.toArray(), "number");
        for (DynamicObject param : params) {
            String number = param.getString("number");
            String key = "imscdmw_" + number;
            String name = param.getString("name");
            map.put(key, name);
        }

        // 合并项目中已保存的参数字段
        if (projectId != null && Long.parseLong(projectId.toString()) != 0L) {
            String migProject = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(form);
            QFilter qFilterProject = new QFilter("id", "=", Long.valueOf(projectId.toString()));
            DynamicObjectCollection querys = QueryServiceHelper.query(migProject, "id,checkparamentry.autoparam_tag", qFilterProject.toArray());
            for (DynamicObject query : querys) {
                String autoParamTag = query.getString("checkparamentry.autoparam_tag");
                if (StringUtil.isNotEmpty(autoParamTag)) {
                    Map<String, Object> paramMaps = JSONObject.parseObject(autoParamTag, Map.class);
                    // 用key和value自动填充map
                    for (Map.Entry<String, Object> param : paramMaps.entrySet()) {
                        String key = param.getKey();
                        String s = map.get(key);
                        // 不存在先以key替代value
                        if (!"autoFieldMessage".equals(key) && s == null) {
                            // A saved key with no known parameter uses its own key as a name until
                            // a saved name replaces it.
                            map.put(key, key);
                        }
                    }

                    // Saved names override names loaded above, since they are put last.
                    Map<String, Object> fieldMessages = (Map<String, Object>) paramMaps.get("autoFieldMessage");
                    if (MapUtils.isNotEmpty(fieldMessages)) {
                        for (Map.Entry<String, Object> fieldMessage : fieldMessages.entrySet()) {
                            map.put(fieldMessage.getKey(), (String) fieldMessage.getValue());
                        }
                    }
                }
            }
        }

        // 按照key自然排序
        LinkedHashMap<String, String> sortedLinkedMap = map.entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));

        return sortedLinkedMap;
    }

    /**
     * 根据分录树结构id获取映射表
     * @param entries
     * @param table
     * @return
     */
    public static Map<Long, Object> getIdMappingMap(DynamicObjectCollection entries, String table) {
        // Draws one new id per entry from the given table's sequence, in entry order. Example:
        // entries with ids 7 and 9 map to the first and second ids drawn.
        Map<Long, Object> idMappings = new HashMap<>(16);
        List<Long> allTreeIds = entries.stream().map(o1 -> o1.getLong("id")).collect(Collectors.toList());
        long[] ids = DB.genLongIds(table, allTreeIds.size());
        for (int i = 0; i < allTreeIds.size(); i++) {
            idMappings.put(allTreeIds.get(i), ids[i]);
        }

        return idMappings;
    }

    /**
     * 根据迁移对象获取集成方案映射关系
     * @param guideScopeEntryColl
     * @param migrationModel
     * @return
     */
    public static Map<Long, Object> getIscObjMapping(DynamicObjectCollection guideScopeEntryColl, String migrationModel) {
        // 迁移对象id和集成方案的映射
        Map<Long, Object> iscObjMappings = new HashMap<>(16);
        // Maps each object id to its integration scheme object, chosen by migration model, by
        // grouping scheme ids per integration type and loading each group once with that type as
        // the entity name.
        Map<String, List<Long>> iscMaps = new HashMap<>(16);
        Map<String, Long> migrateObjMapping = new HashMap<>(16);
        for (DynamicObject schemeEntry : guideScopeEntryColl) {
            DynamicObject migObj = schemeEntry.getDynamicObject("migrateobject");
            // 获取对象的集成类型
            String initType = migObj.getString("initintegrattype");
            // An object without an init type is skipped whichever model is active.
            if (StringUtil.isEmpty(initType)) {
                continue;
            }

            if (migrationModel.equals("A")) {
                Long initSchemeId = migObj.getLong("initschemeid");
                iscMaps.putIfAbsent(initType, new ArrayList<>(4));
                List<Long> initschemeList = iscMaps.get(initType);
                // The "type&&schemeId" key lets a loaded scheme be traced back to its object; two
                // objects with the same type and scheme keep only the later one.
                String key = initType + "&&" + initSchemeId;
                migrateObjMapping.put(key, (Long) migObj.getPkValue());
                initschemeList.add(initSchemeId);
            } else {
                String allType = migObj.getString("allintegrattype");
                Long allSchemeId = migObj.getLong("allschemeid");
                iscMaps.putIfAbsent(allType, new ArrayList<>(4));
                List<Long> allSchemeList = iscMaps.get(allType);
                allSchemeList.add(allSchemeId);
                String value = allType + "&&" + allSchemeId;
                migrateObjMapping.put(value, (Long) migObj.getPkValue());
            }
        }

        for (Map.Entry<String, List<Long>> map : iscMaps.entrySet()) {
            String type = map.getKey();
            List<Long> schemeId = map.getValue();
            Map<Object, DynamicObject> iscSchemeMap = new HashMap<>(2);
            try {
                iscSchemeMap = BusinessDataServiceHelper.loadFromCache(schemeId.toArray(), type);
            } catch (KDException e) {
                // load会抛出异常
                logger.error(e);
                // Any load failure becomes a business exception carrying the scheme not found
                // message, after logging the original.
                throw new KDBizException(ResManager.loadKDString("迁移方案找不到，可能已被删除。", "MigrateUserGuideProjectHelper_14", "imsc-dmw-platform"));
            }

            for (Map.Entry<Object, DynamicObject> iscScheme : iscSchemeMap.entrySet()) {
                String key = type + "&&" + iscScheme.getKey();
                Long migrateObj = migrateObjMapping.get(key);
                iscObjMappings.put(migrateObj, iscScheme.getValue());
            }
        }

        return iscObjMappings;
    }

    /**
     * 判断是否已存在迁移项目
     *
     * @param view 视图
     * @return
     */
    public static boolean isExistProject(IFormView view) {
        String value = view.getPageCache().get("existProject");
        // Any non-empty cached id counts as an existing project.
        return StringUtils.isNotEmpty(value);
    }

    /**
     * 获取项目状态
     *
     * @param view 视图
     * @return
     */
    public static String getProjectStatus(IFormView view) {
        String status = view.getPageCache().get("projectstatus");
        if (StringUtils.isEmpty(status)) {
            // A project with no cached status counts as "A".
            status = "A";
        }

        return status;
    }

    /**
     * 获取eas组织单元
     *
     * @param easOrgIds eas组织ids字符串
     * @return
     */
    private static Long[] getEasOrgIds(String easOrgIds) {
        // A blank string gives an empty array instead of one empty piece.
        String[] easOrgIdStr = StringUtils.isBlank(easOrgIds) ? new String[0] : easOrgIds.split(",");
        Long[] easOrgIdLong = new Long[easOrgIdStr.length];
        for (int i = 0; i < easOrgIdStr.length; i++) {
            try {
                easOrgIdLong[i] = Long.valueOf(easOrgIdStr[i]);
            } catch (Exception e) {
                // 解析失败返回空数组
                logger.error(e);
                // One bad piece discards them all: "1,x,3" yields an empty array, not two ids.
                return new Long[0];
            }
        }

        return easOrgIdLong;
    }

    /**
     * 根据迁移向导获取迁移项目表单id
     * @param view
     * @return
     */
    public static String getProjectFormIdByUserGuide(IFormView view) {
        // Any guide form other than the three known ids yields "", which callers such as
        // saveProject and buildScopeEntry treat as nothing to do.
        String guideFormId = view.getModel().getDataEntityType().getName();
        String billFormId = "";
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migrateproject_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migrateproject_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migrateproject_ecc";
                break;
            default:
                break;
        }

        return billFormId;
    }

    /**
     * 根据迁移向导获取迁移项目表单id
     * @param form
     * @return
     */
    public static String getProjectFormIdByUserGuide(String form) {
        // Same mapping as the view variant, for callers that have only the guide form name, such
        // as autoFields.
        String billFormId = "";
        switch (form) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migrateproject_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migrateproject_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migrateproject_ecc";
                break;
            default:
                break;
        }

        return billFormId;
    }

    /**
     * 根据迁移向导获取迁移对象表单id
     * @param view
     * @return
     */
    public static String getObjectFormIdByUserGuide(IFormView view) {
        // Unknown guide forms give "", and queryMigrationObject then returns an empty collection.
        String guideFormId = view.getModel().getDataEntityType().getName();
        String billFormId = "";
        // 迁移对象表单id
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migrateobject_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migrateobject_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migrateobject_ecc";
                break;
            default:
                break;
        }

        return billFormId;
    }

    /**
     * 根据迁移向导获取检查参数表单id
     * @param view
     * @return
     */
    public static String getCheckParamFormIdByUserGuide(IFormView view) {
        // Parameter types for save-time validation are read from this form.
        String guideFormId = view.getModel().getDataEntityType().getName();
        String billFormId = "";
        // 检查参数id
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_checkitem_param_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_checkitem_param_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_checkitem_param_ecc";
                break;
            default:
                break;
        }

        return billFormId;
    }

    /**
     * 根据迁移向导获取检查参数表单id
     * @param form
     * @return
     */
    public static String getCheckParamFormIdByUserGuide(String form) {
        // Form-name variant used by autoFields to load parameter names.
        String billFormId = "";
        // 检查参数id
        switch (form) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_checkitem_param_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_checkitem_param_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_checkitem_param_ecc";
                break;
            default:
                break;
        }

        return billFormId;
    }

    /**
     * 获取迁移模块表单id
     * @param view 视图
     * @return
     */
    public static String getMigModuleFormIdByUserGuide(IFormView view) {
        // Returns the same form ids as getModuleFormIdByUserGuide.
        String guideFormId = view.getModel().getDataEntityType().getName();
        String billFormId = "";
        // 迁移模块表单id
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migratemodule_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migratemodule_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migratemodule_ecc";
                break;
            default:
                break;
        }

        return billFormId;
    }

    /**
     * 根据迁移向导获取迁移对象表单id
     * @param form 功能向导表名
     * @return
     */
    public static String getMigObjFormIdByUserGuide(String form) {
        // Form-name variant used by the scope and execution builders to load extra object
        // attributes.
        String billFormId = "";
        // 迁移对象表单id
        switch (form) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migrateobject_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migrateobject_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migrateobject_ecc";
                break;
            default:
                break;
        }

        return billFormId;
    }

    /**
     * 根据迁移向导获取迁移模块表单id
     * @param view
     * @return
     */
    public static String getModuleFormIdByUserGuide(IFormView view) {
        // Module rows for the object tree come from this form.
        String guideFormId = view.getModel().getDataEntityType().getName();
        String billFormId = "";
        // 迁移模块编号
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migratemodule_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migratemodule_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migratemodule_ecc";
                break;
            default:
                break;
        }

        return billFormId;
    }

    /**
     * 根据迁移向导获取迁移检查项表单id
     * @param view 视图
     * @return
     */
    public static String getCheckItemFormIdByUserGuide(IFormView view) {
        // Check items for buildCheckItem and dealFieldLock come from this form.
        String guideFormId = view.getModel().getDataEntityType().getName();
        String billFormId = "";
        // 迁移检查项编号
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migratecheckitem_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migratecheckitem_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migratecheckitem_ecc";
                break;
            default:
                break;
        }

        return billFormId;
    }

    /**
     * 根据迁移向导获取迁移检查项表单id
     * @param form
     * @return
     */
    public static String getCheckItemFormIdByUserGuide(String form) {
        // Form-name variant used by autoFields.
        String billFormId = "";
        // 迁移检查项编号
        switch (form) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migratecheckitem_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migratecheckitem_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migratecheckitem_ecc";
                break;
            default:
                break;
        }

        return billFormId;
    }

    /**
     * 根据功能向导获取忽略日志表单id
     * @param view 视图
     * @return
     */
    public static String getIgnoreLogFormIdByUserGuide(IFormView view) {
        // Unknown guide forms give "".
        String guideFormId = view.getModel().getDataEntityType().getName();
        String billFormId = "";
        // 忽略日志编号
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_ignorelog_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_ignorelog_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_ignorelog_ecc";
                break;
            default:
                break;
        }

        return billFormId;
    }

    /**
     * 根据功能向导获取忽略日志表单id
     * @param form 功能向导表名
     * @return
     */
    public static String getIgnoreLogFormIdByUserGuide(String form) {
        // Form-name variant of the mapping above.
        String billFormId = "";
        // 忽略日志编号
        switch (form) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_ignorelog_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_ignorelog_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_ignorelog_ecc";
                break;
            default:
                break;
        }

        return billFormId;
    }

    /**
     * 根据功能向导获取迁移方案表单id
     * @param view 视图
     * @return
     */
    public static String getSchemeFormIdByUserGuide(IFormView view) {
        // Schemes for the tree and for the merged scope come from this form.
        String guideFormId = view.getModel().getDataEntityType().getName();
        String billFormId = "";
        // 迁移方案编号
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migratescheme_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migratescheme_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migratescheme_ecc";
                break;
            default:
                break;
        }

        return billFormId;
    }

    /**
     * 根据功能向导获取迁移修复日志表单id
     * @param view 视图
     * @return
     */
    public static String getRepairLogFormIdByUserGuide(IFormView view) {
        // Unknown guide forms give "".
        String guideFormId = view.getModel().getDataEntityType().getName();
        String billFormId = "";
        // 迁移修复日志表单id
        switch (guideFormId) {
            case "dmw_migrateuserguide_eas":
                billFormId = "dmw_migraterepairlog_eas";
                break;
            case "dmw_migrateuserguide_nc":
                billFormId = "dmw_migraterepairlog_nc";
                break;
            case "dmw_migrateuserguide_ecc":
                billFormId = "dmw_migraterepairlog_ecc";
                break;
            default:
                break;
        }

        return billFormId;
    }

    /**
     * 根据迁移向导获取迁移项目迁移对象分录表格名
     */
    public static String getMigObjectTableNameByUserGuide(IFormView view) {
        // An unknown guide form gives "" without building a bill.
        String projectFormId = getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return "";
        }

        return getMigObjectTableNameByProjectFormId(projectFormId);
    }

    /**
     * 获取迁移项目检查项分录表格名
     * @param view
     * @return
     */
    public static String getMigCheckTableNameByUserGuide(IFormView view) {
        // An unknown guide form gives "".
        String projectFormId = getProjectFormIdByUserGuide(view);
        if (StringUtil.isEmpty(projectFormId)) {
            return "";
        }

        return getMigCheckTableNameByProjectFormId(projectFormId);
    }

    /**
     * 获取项目迁移对象分录表格名
     * @param projectFormId
     * @return
     */
    public static String getMigObjectTableNameByProjectFormId(String projectFormId) {
        // A blank project bill is built only to read the table alias of its scope entry.
        DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject(projectFormId);
        return newDynObj.getDynamicObjectCollection("treeentryentity").getDynamicObjectType().getAlias();
    }

    /**
     * 获取迁移项目检查项分录表格名
     * @param projectFormId
     * @return
     */
    public static String getMigCheckTableNameByProjectFormId(String projectFormId) {
        // Same approach, for the check entry table.
        DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject(projectFormId);
        return newDynObj.getDynamicObjectCollection("checktreeentryentity").getDynamicObjectType().getAlias();
    }

    /**
     * 获取迁移项目检查参数分录表格名
     * @param projectFormId
     * @return
     */
    public static String getMigCheckParamTableNameByProjectFormId(String projectFormId) {
        // Same approach, for the check-parameter entry table.
        DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject(projectFormId);
        return newDynObj.getDynamicObjectCollection("checkparamentry").getDynamicObjectType().getAlias();
    }

    /**
     * 校验手动执行按钮执行状态
     * @param view 视图
     * @return
     */
    public static boolean verifyManualEntryMigrateStatus(IFormView view) {
        // setProjectStatus uses this under status E to offer retry while a manual row is still
        // running.
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("migtreeentryentity");
        boolean isExist = false;
        for (DynamicObject migrateItemEntry : entryEntity) {
            // 存在人工执行且处于迁移中的迁移对象
            if ("2".equals(migrateItemEntry.getString("migrateexecutetype")) &&
                    "B".equals(migrateItemEntry.getString("migratestatus"))) {
                isExist = true;
                break;
            }
        }

        return isExist;
    }

    /**
     * 复制项目时，将已审核且启用的迁移方案带到迁移范围中
     */
    public static void handleCopyMulScheme(IFormView view, DynamicObject project) {
        // Appends to the form's scheme field only the source project's schemes with status "C" and
        // enable "1", silently dropping the rest; rows already in the field stay.
        IDataModel model = view.getModel();
        // The rows are added between beginInit and endInit.
        model.beginInit();
        DynamicObjectCollection schemes = project.getDynamicObjectCollection("mulmigratescheme");
        DynamicObjectCollection belongSchemes = (DynamicObjectCollection) model.getValue("mulmigratescheme");
        for (int i = 0; i < schemes.size(); i++) {
            DynamicObject mulScheme = schemes.get(i);
            DynamicObject scheme = mulScheme.getDynamicObject("fbasedataid");
            if (!CommonUtils.isNull(scheme)) {
                String status = scheme.getString("status");
                String enable = scheme.getString("enable");
                if ("C".equals(status) && "1".equals(enable)) {
                    DynamicObject tempSchemes = new DynamicObject(belongSchemes.getDynamicObjectType());
                    tempSchemes.set("fbasedataid_id", scheme.getPkValue());
                    tempSchemes.set("fbasedataid", scheme);
                    belongSchemes.add(tempSchemes);
                }
            }

        }

        model.endInit();
    }

    /**
     * 利用表格ID和迁移范围分录查询迁移对象字段
     * @param entryEntities
     * @param tableName
     * @return
     */
    public static Map<Long, DynamicObject> getEntryMigObjMap(DynamicObjectCollection entryEntities, String tableName, String objField) {
        // Loads number, name, illustrate and the organisation and period support flags for every
        // object id in one query. A null collection gives an empty map, and objects missing from
        // the table are absent, so callers get null for them.
        Map<Long, DynamicObject> migObjMap = new HashMap<>(8);
        if (entryEntities == null) {
            return migObjMap;
        }

        // objField names the column holding the object id, e.g. "migrateobject_id".
        List<Long> idList = entryEntities.stream().map(n -> n.getLong(objField)).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", idList);
        DynamicObjectCollection migObjList = QueryServiceHelper.query(tableName, "id,number,name,illustrate,supportorgmig,supportperiodmig", qFilter.toArray());
        for (DynamicObject migObj : migObjList) {
            migObjMap.put(migObj.getLong("id"), migObj);
        }

        return migObjMap;
    }

    /**
     * 获取选中的组织编码，多个组织用;隔开，未选择组织时返回*
     * @param view 视图
     * @return
     */
    public static String getOrgNumber(IFormView view) {
        // Joins the selected organisation numbers with ';', e.g. "01" and "02" give "01;02". The
        // last separator is removed, so at least one organisation must be present once the null
        // check passes.
        DynamicObjectCollection easOrges = view.getModel().getEntryEntity("easorgrangef7");
        if (CommonUtils.isNull(easOrges)) {
            return "*";
        }

        StringBuilder orgNumber = new StringBuilder();
        for (DynamicObject mulOrg : easOrges) {
            DynamicObject scheme = mulOrg.getDynamicObject("fbasedataid");
            orgNumber.append(scheme.getString("number")).append(';');
        }

        orgNumber.deleteCharAt(orgNumber.length() - 1);
        return orgNumber.toString();
    }

    /**
     * 获取选中的组织编码数组字符串，未选择组织时返回*
     * @param view 视图
     * @return
     */
    public static String getOrgNumberArray(IFormView view) {
        // Builds a quoted list, e.g. "01" and "02" give "['01','02']", or "*" when nothing is
        // selected.
        DynamicObjectCollection easOrges = view.getModel().getEntryEntity("easorgrangef7");
        if (CommonUtils.isNull(easOrges)) {
            return "*";
        }

        StringBuilder orgNumber = new StringBuilder("[");
        for (DynamicObject mulOrg : easOrges) {
            DynamicObject scheme = mulOrg.getDynamicObject("fbasedataid");
            orgNumber.append('\'').append(scheme.getString("number")).append("',");
        }

        orgNumber.deleteCharAt(orgNumber.length() - 1);
        orgNumber.append(']');
        return orgNumber.toString();
    }

    /**
     * 获取开始日期所在期间，无结果时返回*
     * @param view 视图
     * @return
     */
    public static String getStartPeriod(IFormView view) {
        // Takes the period number of the first row returned; no begin date or no matching period
        // gives "*".
        List<Map<String, Object>> resultList = MigrateUserGuideProjectHelper.getAllPeriodResult(view);
        if (resultList.isEmpty()) {
            return "*";
        }

        return resultList.get(0).get("periodnumber").toString();
    }

    /**
     * 获取所选EAS子公司开始日期的所有期间集合数据
     *
     * @param view 视图
     * @return 期间结果列表
     */
    public static List<Map<String, Object>> getAllPeriodResult(IFormView view) {
        // Queries the source system through the project's dblink for non-adjusting periods
        // containing the begin date, for the selected companies or, with none selected, for all
        // companies.
        IDataModel model = view.getModel();
        Date date = (Date) model.getValue("begindate");
        List<Map<String, Object>> resultList = new ArrayList<>(8);
        if (CommonUtils.isNull(date)) {
            return resultList;
        }

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The date is written as a JDBC timestamp escape in "yyyy-MM-dd HH:mm:ss" form inside the
        // SQL text.
        String dateStr = "{ts'" + dateFormat.format(date) + "'}";
        DynamicObjectCollection easOrgMul = (DynamicObjectCollection) model.getValue("easorgrangef7");
        List<Long> easOrgIdList = new ArrayList<>(8);
        for (DynamicObject easOrg : easOrgMul) {
            if (easOrg == null) {
                continue;
            }

            easOrgIdList.add(easOrg.getLong("fbasedataid_id"));
        }

        QFilter filter = new QFilter("id", "in", easOrgIdList);
        DynamicObjectCollection easOrgArray = QueryServiceHelper.query("dmw_eas_org", "id,number,easfid", filter.toArray());
        StringBuilder easOrgNum = new StringBuilder();
        StringBuilder easOrgFid = new StringBuilder();
        for (DynamicObject easOrg : easOrgArray) {
            String tempNum = easOrg.getString("number");
            String tempFid = easOrg.getString("easfid");
            // Numbers and source ids are quoted with embedded quotes doubled, so a value such as
            // A'B becomes 'A''B'.
            easOrgNum.append('\'').append(escapeSqlLiteral(tempNum)).append('\'').append(',');
            easOrgFid.append('\'').append(escapeSqlLiteral(tempFid)).append('\'').append(',');
        }

        // 如果组织为空则查询所有组织的当前期间
        String sql;
        // With no organisations found the company filter is left out entirely.
        if (easOrgNum.length() == 0 || easOrgFid.length() == 0) {
            sql =
                    "select a.fid,a.fnumber,a.fname_l2,a.FACCOUNTPERIODID,c.fnumber as periodnumber,c.FPERIODYEAR ,c.FPERIODQUARTER,c.FPERIODNUMBER ,c.FBEGINDATE ,c.FENDDATE " +
                            "  from T_ORG_COMPANY as a " +
                            "left join t_bd_periodType as b on a.FACCOUNTPERIODID = b.fid " +
                            "left join t_bd_period as c on c.FTYPEID  = b.fid where c.FISADJUSTPERIOD = '0' " +
                            "and c.FBEGINDATE <= " + dateStr + " and c.FENDDATE >= " + dateStr;

        } else {
            // The trailing comma is removed only here, since this branch needs both lists to be
            // non-empty.
            easOrgNum.deleteCharAt(easOrgNum.length() - 1);
            easOrgFid.deleteCharAt(easOrgFid.length() - 1);
            sql =
                    "select a.fid,a.fnumber,a.fname_l2,a.FACCOUNTPERIODID,c.fnumber as periodnumber,c.FPERIODYEAR ,c.FPERIODQUARTER,c.FPERIODNUMBER ,c.FBEGINDATE ,c.FENDDATE " +
                            "  from T_ORG_COMPANY as a " +
                            "left join t_bd_periodType as b on a.FACCOUNTPERIODID = b.fid " +
                            "left join t_bd_period as c on c.FTYPEID  = b.fid where c.FISADJUSTPERIOD = '0' " +
                            "and (a.fnumber in (" + easOrgNum + ") or a.fid in (" + easOrgFid + "))" +
                            " and c.FBEGINDATE <= " + dateStr + " and c.FENDDATE >= " + dateStr;

        }

        // A dblink must be selected, since its id is read without a null check.
        DynamicObject dbLink = (DynamicObject) model.getValue("dblink");
        Long dbLinkId = (Long) dbLink.getPkValue();
        resultList = EasQueryHelper.queryEasData(dbLinkId, sql);
        return resultList;
    }

    /**
     * 获取开始日期，如果没填则为*
     * @param view 视图
     * @return
     */
    public static String getStartDate(IFormView view) {
        // Formats the begin date as "yyyy-MM-dd", or returns "*" when it is empty.
        Date date = (Date) view.getModel().getValue("begindate");
        if (CommonUtils.isNull(date)) {
            return "*";
        }

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);
    }

    /**
     * 获取项目id
     *
     * @param view 视图
     * @return
     */
    private static Long getProjectId(IFormView view) {
        // Returns the cached project id, or 0 for an unsaved project, which makes autoFields skip
        // merging saved fields.
        String status = view.getPageCache().get("existProject");
        if (StringUtils.isEmpty(status)) {
            return 0L;
        }

        return Long.parseLong(status);
    }

    /**
     * 是否是数字，包含小数
     *
     * @param str
     * @return
     */
    public static boolean isNumeric(String str) {
        // Accepts an optional minus sign, digits and an optional fraction: "-3.5" passes, while
        // "+3", ".5" and "1e3" fail.
        return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }

    /**
     * 检查是否为年/月/日格式
     *
     * @param date
     * @return
     */
    public static boolean isDateFormatValid(String date) {
        // Checks only the shape: four digits, then one or two, then one or two, split by '/';
        // month and day ranges are not checked.
        String regex = "^\\d{4}/\\d{1,2}/\\d{1,2}$";
        return Pattern.matches(regex, date);
    }

    /**
     * 转义SQL字符串常量中的单引号
     *
     * @param value 原值
     * @return
     */
    private static String escapeSqlLiteral(String value) {
        // Null passes through unchanged; every single quote is doubled.
        return value == null ? null : value.replace("'", "''");
    }
}
