/*
 * A base tree list plugin: it resolves the view as a tree list view on first use, reloads the tree
 * from its root, builds node text from chosen fields, and appends optional filters.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 树形列表模板插件：列表的树视图与树模型、从根节点加载树、节点文本、子节点查询条件
 */
public class ImportTempListPlugin extends AbstractTreeListPlugin {

    protected ITreeListView treeListView;

    /**
     * 首次取用时关联当前树形列表视图
     */
    public ITreeListView getTreeListView() {
        // The field stays null when the view is not a tree list, so getTreeModel and initTree
        // require a tree list view.
        if (treeListView == null && this.getView() instanceof ITreeListView) {
            treeListView = (ITreeListView) this.getView();
        }
        return treeListView;
    }

    public ITreeModel getTreeModel() {
        return this.getTreeListView().getTreeModel();
    }

    /**
     * 从根节点加载树（子节点由refreshNode给出）
     */
    protected void initTree() {
        TreeNode root = this.getTreeModel().getRoot();
        root.setIsOpened(true);
        this.getTreeModel().refreshNode(root.getId());
    }

    /**
     * 按文本格式（以空格分隔的字段标识，如“number name”）设置节点文本，格式为空时取名称
     */
    protected TreeNode getLocaleStringName(DynamicObject group, String textFormat, TreeNode treeNode) {
        List<String> texts = new ArrayList<>();
        // Empty values are skipped, so the format "number name" with an empty number gives just
        // the name.
        for (String field : (StringUtils.isEmpty(textFormat) ? "name" : textFormat).split("\\s+")) {
            String text = group.getString(field);
            if (StringUtils.isNotEmpty(text)) {
                texts.add(text);
            }
        }
        treeNode.setText(String.join(" ", texts));
        return treeNode;
    }

    protected List<QFilter> addQFilters(List<QFilter> filters, QFilter filter) {
        // A null filter is ignored, and the same list is returned so calls can be chained.
        if (filter != null) {
            filters.add(filter);
        }
        return filters;
    }
}
