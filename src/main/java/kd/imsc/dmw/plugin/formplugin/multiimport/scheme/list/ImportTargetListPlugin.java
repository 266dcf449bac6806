/*
 * Drives a tree-plus-list view of import targets in which tree nodes are group records of the
 * list's bill form, loaded one level at a time or all at once. refreshNode builds child nodes
 * through getTreeChildren, which uses one grouped SQL query to mark expandable nodes and an
 * optional "l_f_s" filter to hide nodes. setFilter turns the focused node into an id filter from
 * queryGroupsByGroupId, so the list shows that group and its descendants. The framework's own tree
 * filter is cancelled, and controller core filters are added to the tree model at initialization.
 * On confirm, selections whose import codes start with different prefixes are rejected.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BasedataHelper;
import kd.bos.base.IBasedataController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 导入目标树形列表插件
 */
public class ImportTargetListPlugin extends ImportTempListPlugin {

  private final static Log logger = LogFactory.getLog(ImportTargetListPlugin.class);

  /**
   * 分组形态下的根节点id
   */
  public final static String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
  /**
   * Node id that treeNodeClick treats as a simulated top node, so clicking it loads no children.
   */
  private final static String NO_GROUP = "1";
  public final static String PROP_ID = "id";
  public final static String PROP_PARENT = "parent";
  public final static String PROP_ENABLE = "enable";
  public final static String OP_OPEN = "btn_open";
  public final static String OP_NEW = "new";
  public final static String BTNOK = "btnok";

  public final static String LICENCE_CLOUDS = "l_c";

  /**
   * Key of the bill list control that is refreshed and read for selected rows.
   */
  public final static String BILLLISTAP = "billlistap";

  /**
   * Cancels the framework's tree-list filter building; the list filter for the focused node is
   * added in setFilter instead.
   */
  public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    e.setCancel(true);
  }

  /**
   * Returns null for the root or a blank node, so setFilter falls back to excluding level-1
   * records; otherwise filters list ids to the ids from queryGroupsByGroupId.
   */
  private QFilter genRefreshFilter(String nodeId) {
    logger.info("genRefreshFilter nodeId {}", nodeId);
    ListShowParameter param = (ListShowParameter)getView().getFormShowParameter();
    // 树形结构所对应的表单
    String entity = param.getBillFormId();
    if (!ROOTNODEID.equals(nodeId) && !StringUtils.isBlank(nodeId)) {
      List<Long> groupIds = queryGroupsByGroupId(entity, nodeId);
      return new QFilter("id", QCP.in, groupIds);
    }
    return null;
  }

  public void treeNodeClick(TreeNodeEvent e) {
    String nodeId = e.getNodeId().toString();
    // The node must exist in the loaded tree (searched with a depth argument of 20), otherwise the
    // click does nothing.
    if (getTreeModel().getRoot() == null || getTreeModel().getRoot().getTreeNode(nodeId, 20) == null) {
      // 不存在的id 不进行下钻
      return;
    }
    if (NO_GROUP.equals(nodeId)) {
      // 自己模拟顶级节点
      return;
    }
    // Loads the clicked node's children under its parent in the tree view.
    treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(), nodeId);
  }

  public void initialize() {
    templateTreeInitialize();
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    addClickListeners(OP_OPEN, BTNOK);
  }

  /**
   * Runs every base-data controller of the group entity against a new ListShowParameter, then
   * copies the core filters they collect into the tree model's filter list.
   */
  public void templateTreeInitialize() {
    ITreeListView treeView = getTreeListView();
    if (treeView != null) {
      ITreeModel treeModel = treeView.getTreeModel();
      if (treeModel instanceof TreeListModel) {
        // Parent-based grouping hides the new, edit and delete buttons.
        if ((((TreeListModel) treeModel).getGroupProp()) instanceof ParentBasedataProp) {
          hideToolBar();
        }
        TreeListModel treeListModel = (TreeListModel)treeModel;
        BasedataEntityType entityType = treeListModel.getGroupProp().getEntityType();
        ListShowParameter param = new ListShowParameter();
        BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(this, param);
        List<IBasedataController> controllers =
          BasedataHelper.createPlugin(entityType.getBasedataControllersProp());
        for (IBasedataController controller : controllers) {
          controller.buildBaseDataCoreFilter(event);
        }
        param.getListFilterParameter().getQFilters().addAll(event.getQfilters());
        List<QFilter> ownFilters = param.getListFilterParameter().getQFilters();
        // The filters are copied before they are added, so the tree filter list does not share the
        // parameter's list.
        List<QFilter> filters = new ArrayList<>(ownFilters);
        ((TreeListModel) treeModel).getTreeFilter().addAll(filters);
      }
    }
  }

  private void hideToolBar() {
    getView().setVisible(Boolean.FALSE, new String[] {"btnnew", "btnedit", "btndel"});
  }

  @Override
  public void initializeTree(EventObject e) {
    super.initializeTree(e);
    initTree();
  }

  /**
   * When the page cache holds "true" under "isOpenAll", the whole subtree is fetched recursively
   * and every node is opened. Otherwise only one level is fetched, and expandable nodes get empty
   * child lists.
   */
  public void refreshNode(RefreshNodeEvent e) {
    String nodeId = e.getNodeId().toString();
    String isOpenAll = this.getPageCache().get("isOpenAll");
    boolean flag = false;
    if (Boolean.TRUE.toString().equals(isOpenAll)) {
      flag = true;
    }
    String textFormat = "";
    ITreeListView treeView = this.getTreeListView();
    if (treeView != null) {
      ITreeModel treeModel = treeView.getTreeModel();
      if (treeModel instanceof TreeListModel) {
        TreeListModel treeListModel = (TreeListModel)treeModel;
        textFormat = treeListModel.getTextFormat();
      }
    }
    List<TreeNode> treeNodes = this.getTreeChildren(nodeId, flag, flag, textFormat);
    e.setChildNodes(treeNodes);
  }

  /**
   * 递归获取子节点
   */
  private List<TreeNode> getTreeChildren(String nodeId, boolean isGetAllSub, boolean isOpen, String textFormat) {
    // Queries the direct children of nodeId from the bill form, sorts them by "order", and builds
    // one TreeNode per child that passes the visibility checks at the end of the loop.
    logger.info("getTreeChildren nodeId {}", nodeId);
    ListShowParameter param = (ListShowParameter) getView().getFormShowParameter();
    // 树形结构所对应的表单
    String entity = param.getBillFormId();

    // The synthetic root maps to parent 0. Any other node id must be numeric for Long.valueOf
    // below.
    if (ROOTNODEID.equals(nodeId)) {
      nodeId = "0";
    }
    // 根节点的父节点id为0
    QFilter qFilter2 = new QFilter(PROP_PARENT, QCP.equals, Long.valueOf(nodeId));
    List<QFilter> qFilters = new ArrayList<>(4);
    qFilters = addQFilters(qFilters, qFilter2);
    DynamicObjectCollection datas = QueryServiceHelper.query(entity,
        "id,number,name,parent,level,longnumber,order", qFilters.toArray(new QFilter[0]));
    // Sorts ascending by "order"; for example, orders 3, 1, 2 become 1, 2, 3.
    List<DynamicObject> groups = datas.stream().sorted((a, b) -> a.getInt("order") - b.getInt("order"))
        .collect(Collectors.toList());
    List<TreeNode> treeNodes = new ArrayList(datas.size());

    //判断是否有子集或者子树形子集
    Set<Long> parentIds = new HashSet<>(datas.size());
    for (DynamicObject group : groups) {
      if (group == null) {
        continue;
      }
      parentIds.add(group.getLong(PROP_ID));
    }

    // A single grouped query returns which of these group ids appear as a parent, instead of one
    // child query per node. With no groups the where clause is left out, but the loop below then
    // has nothing to check.
    SqlBuilder sql = new SqlBuilder();
    sql.append("select fparentid from t_dmw_import_target");
    if (!parentIds.isEmpty()) {
      sql.append(" where ");
      sql.appendIn("fparentid", new ArrayList<>(parentIds));
    }
    sql.append(" group by fparentid");
    Set<Long> parentids = DB.query(new DBRoute("imsc"), sql, (rs) -> {
      Set<Long> pids = new HashSet<>(datas.size());
      while (rs != null && rs.next()) {
        pids.add(rs.getLong("fparentid"));
      }
      return pids;
    });

    QFilter leafFilter = null;
    // Optional filter expression passed by the caller in custom parameter "l_f_s", parsed into a
    // QFilter that decides which nodes are shown.
    String filterStr = (String)getView().getFormShowParameter().getCustomParam("l_f_s");
    if (StringUtils.isNotEmpty(filterStr)) {
      leafFilter = QFilter.of(filterStr);
    }

    for (DynamicObject group : groups) {
      // Records with id 0 are skipped, because 0 stands for "no parent".
      if (group.getLong(PROP_ID) == 0L) {
        continue;
      }
      TreeNode treeNode = new TreeNode();
      Map<String, Integer> data = new HashMap<>(1);
      treeNode.setId(group.getString(PROP_ID));
      Long parent = group.getLong(PROP_PARENT);
      // Top-level records are attached under ROOTNODEID, so they hang from the synthetic root
      // node.
      treeNode.setParentid(parent == 0L ? ROOTNODEID : group.getString(PROP_PARENT));
      treeNode = getLocaleStringName(group, textFormat, treeNode);
      treeNode.setLongNumber(group.getString("longnumber"));
      int level = group.getInt("level");
      data.put("level", level);
      treeNode.setData(data);

      // In single-level mode, an empty child list marks the node as expandable without loading its
      // children.
      if (parentids.contains(group.getLong(PROP_ID))) {
        if (isGetAllSub) {
          treeNode.addChildren(getTreeChildren(group.getString(PROP_ID), isGetAllSub, isOpen, textFormat));
        } else {
          treeNode.addChildren(new ArrayList<>());
        }
      }

      if (isOpen) {
        treeNode.setIsOpened(isOpen);
      }

      boolean isAdd = true;
      // A level-1 node is kept only if at least one child record passes the leaf filter. A deeper
      // node is kept only if the record itself passes it. With no leaf filter, a level-1 node
      // still needs at least one child.
      if (level == 1) {
        isAdd = isHaveLeafData(entity, leafFilter, group.getLong(PROP_ID));
      } else {
        isAdd = isLeafNodeAllowQFilter(entity, leafFilter, group.getLong(PROP_ID));
      }

      if (isAdd) {
        treeNodes.add(treeNode);
      }
    }
    return treeNodes;
  }

  /**
   * Expands only nodes found in the current tree model. It reloads the node through the model's
   * refreshNode, marks it opened and hands it back to the event.
   */
  public void expendTreeNode(TreeNodeEvent e) {
    TreeNode rootNode = this.getTreeModel().getRoot();
    String nodeId = (String)e.getNodeId();
    TreeNode targetNode = rootNode == null || StringUtils.isBlank(nodeId) ? null : rootNode.getTreeNode(nodeId, 20);
    if (targetNode == null) {
      return;
    }
    TreeNode node = getTreeListView().getTreeModel().refreshNode(nodeId);
    if (node == null) {
      return;
    }
    node.setIsOpened(true);

    e.setExpandedNode(node);

  }

  /**
   * Removes any filter whose property is ROOTNODEID and drops the framework's main-organization
   * filter. It then restricts the list by the focused tree node, or excludes level-1 records when
   * no specific node is focused.
   */
  @Override
  public void setFilter(SetFilterEvent e) {
    super.setFilter(e);
    List<QFilter> filters = e.getQFilters();
    Iterator<QFilter> it = filters.iterator();
    while (it.hasNext()) {
      QFilter filter = it.next();
      if (ROOTNODEID.equals(filter.getProperty())) {
        it.remove();
      }
    }

    // 去掉自带的组织过滤行为
    e.setMainOrgQFilter(null);

    String nodeId = this.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
    QFilter filter = genRefreshFilter(nodeId);
    if (filter != null) {
      filters.add(filter);
    }else {
      filters.add(new QFilter("level","!=",1));
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String propertyName = e.getProperty().getName();
    // Toggling "iscontainnow" refreshes the bill list so its rows are reloaded.
    if ("iscontainnow".equals(propertyName)) {
      BillList billList = getControl(BILLLISTAP);
      billList.refresh();
    }
  }

  @Override
  public void beforeClick(BeforeClickEvent evt) {
    super.beforeClick(evt);
    String itemKey = ((Control) evt.getSource()).getKey();
    // Confirm is cancelled when the selected targets' import codes have different text before the
    // first ".". For example, "A.x" and "B.y" give {A, B}, which is cancelled, while "A.x" and
    // "A.y" give {A}, which passes. With no selection the set is empty and confirm proceeds.
    if (BTNOK.equals(itemKey)) {
      BillList billList = getControl(BILLLISTAP);
      ListSelectedRowCollection selectedRows = billList.getSelectedRows();
      // Each selected primary key must be a Long for this cast.
      List<Long> collect = selectedRows.stream().map(d -> (Long)d.getPrimaryKeyValue()).collect(Collectors.toList());
      QFilter qFilter = new QFilter("id", QCP.in, collect);
      DynamicObjectCollection query = QueryServiceHelper.query("dmw_importtarget", "importcode", qFilter.toArray());
      Set<Object> labelSet = query.stream().map(q -> q.getString("importcode").split("\\.")[0]).collect(Collectors.toSet());
      if(labelSet.size() > 1){
        evt.setCancel(true);
        getView().showTipNotification(ResManager.loadKDString("不同分组的业务对象，建议分开建立导入方案",
            "ImportTargetListPlugin_0", "imsc-dmw-platform", new Object[0]));
      }
    }
  }

  /**
   * Returns the given id plus the ids of all records whose longnumber starts with the group's
   * longnumber followed by the delimiter. For a level-1 group the given id is removed, so only its
   * descendants remain. If the record does not exist, the result is just the given id. A null id
   * gives an empty list.
   */
  private List<Long> queryGroupsByGroupId(String entity, Object id) {
    if (id == null) {
      return Collections.emptyList();
    }
    List<Long> list = new ArrayList<>();

    Long dataId = Long.valueOf(id.toString());
    QFilter filter = new QFilter(PROP_ID, QCP.equals, dataId);
    DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(entity, "number,longnumber,parent,level", filter.toArray());
    list.add(dataId);
    if (group == null) {
      return list;
    }
    // 如果选中的是无分组的行，则不用返回任何分组数据
    if (group.getInt("level") == 1) {
      list.clear();
    }
    // The default "." delimiter is replaced by the ParentBasedataProp's configured delimiter when
    // grouping uses that property type.
    String longNumberDlm = ".";
    MainEntityType dataEntityType = (MainEntityType) group.getDataEntityType();
    DynamicProperty property = dataEntityType.getProperty(PROP_PARENT);
    // The "parent" property of the entity must be a GroupProp, otherwise this cast throws.
    GroupProp groupProp = (GroupProp) property;
    if (groupProp instanceof ParentBasedataProp) {
      longNumberDlm = ((ParentBasedataProp)groupProp).getLongNumberDLM();
    }

    String longNumber = group.getString("longnumber");
    // The group's own longnumber is the prefix. With longnumber "01" and delimiter ".", this matches
    // longnumbers like "01.02" and "01.02.03".
    QFilter longNumberFilter = new QFilter("longnumber", QCP.like, longNumber + longNumberDlm + '%');
    // The try-with-resources closes the DataSet after the ids are read.
    try (final DataSet ds = ORM.create().queryDataSet(ImportTargetListPlugin.class.getName(), entity, "id", longNumberFilter.toArray())) {
      for (Row row : ds) {
        if (row.getLong(PROP_ID) != null) {
          list.add(row.getLong(PROP_ID));
        }
      }
    }

    return list;
  }

  /**
   * Checks whether any record has the given parent and, when a leaf filter exists, also matches
   * that filter.
   */
  private boolean isHaveLeafData(String entryId, QFilter leafFilter, Object parentId) {
    QFilter parentFilter = new QFilter(PROP_PARENT, QCP.equals, parentId);
    if (leafFilter != null) {
      parentFilter.and(leafFilter);
    }
    return QueryServiceHelper.exists(entryId, parentFilter.toArray());
  }

  /**
   * Checks whether the record with the given id exists and, when a leaf filter exists, also
   * matches that filter.
   */
  private boolean isLeafNodeAllowQFilter(String entryId, QFilter leafFilter, Object id) {
    QFilter idFilter = new QFilter(PROP_ID, QCP.equals, id);
    if (leafFilter != null) {
      idFilter.and(leafFilter);
    }
    return QueryServiceHelper.exists(entryId, idFilter.toArray());
  }
}
