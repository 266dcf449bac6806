/*
 * Marks every collected node of an organization view's tree as a control unit in that view.
 * setOrgCtrlByNumber loads the root and the view's child nodes and flattens them with the
 * recursive getChildrenNodeList. It then builds one OrgParam per collected node and writes them
 * all in a single addOrUpdate call.
 */
package kd.imsc.dmw.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织数据操作类
 */
public class OrgUtil {


    public static void setOrgCtrlByNumber(String ctrlNum){
        //获取该组织视图的结构树
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber(ctrlNum);
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        List<TreeNode> allNodelist = new ArrayList<>(16);
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);

        //收集所有节点
        getChildrenNodeList(rootNode, allNodelist);
        List<TreeNode> allChildOrgNodeList = OrgUnitServiceHelper.getTreeChildren(param);
        for (TreeNode treeNode : allChildOrgNodeList) {
            getChildrenNodeList(treeNode, allNodelist);
        }

        //批量将节点设为该视图下的控制单元
        List<OrgParam> orgParamList = new ArrayList<>(allNodelist.size());
        for (TreeNode node : allNodelist) {
            OrgParam orgParam = new OrgParam();
            orgParamList.add(orgParam);
            orgParam.setId(Long.parseLong(node.getId()));
            // A node with a blank parent id is written with parent 0. Ids are parsed with
            // Long.parseLong, so a non-numeric id throws before addOrUpdate runs.
            long parentId = 0;
            if(StringUtils.isNotBlank(node.getParentid())){
                parentId = Long.parseLong(node.getParentid());
            }
            // Each node gets a fresh map holding only this view, whose isctrlunit property is set
            // to 1.
            TreeMap<String,OrgDutyView> multiViewMap  = new TreeMap<>();
            orgParam.setMultiViewMap(multiViewMap);
            OrgDutyView orgDutyView = new OrgDutyView(parentId);
            Map<String,Object> propertyMap = new HashMap<>(1);
            propertyMap.put("isctrlunit","1");
            orgDutyView.setPropertyMap(propertyMap);
            multiViewMap.put(ctrlNum,orgDutyView);
        }
        OrgUnitServiceHelper.addOrUpdate(orgParamList);
    }

    /**
     * 树结构的递归
     * @param node 当前节点
     * @param list 收集节点的列表
     */
    private static  void getChildrenNodeList(TreeNode node ,List<TreeNode> list){
        // Walks depth-first, adding a parent before its children. A null node adds nothing, and a
        // node without children ends that branch.
        if(node == null){
            return;
        }
        list.add(node);
        List<TreeNode> children = node.getChildren();
        if(CollectionUtils.isEmpty(children)){
            return;
        }
        children.forEach(child -> getChildrenNodeList(child,list));
    }
}
