// Stand-in for the host platform's TreeNode: a node of a tree (id, parent id, text, children).
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String parentid;
    private String id;
    private String text;
    private String longNumber;
    private Object data;
    private boolean isOpened;
    private boolean disabled;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            addChild(n);
        }
    }

    /** The nodes under this one (itself included) whose text contains the text, at most max (provisional, engine). */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String text, int max) {
        if (found.size() < max && this.text != null && this.text.contains(text)) {
            found.add(this);
        }
        for (TreeNode c : children == null ? new ArrayList<TreeNode>() : children) {
            c.getTreeNodeListByText(found, text, max);
        }
        return found;
    }

    /** The node with this id at most depth levels down this subtree, or null. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        for (TreeNode c : depth <= 0 || children == null ? new ArrayList<TreeNode>() : children) {
            TreeNode found = c.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The node with this id in this subtree, or null. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        for (TreeNode c : children == null ? new ArrayList<TreeNode>() : children) {
            TreeNode found = c.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
