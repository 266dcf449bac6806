// Stand-in for the host platform's OrgUnitServiceHelper: orgs are stored bos_org objects (parent), an org's
// place in a view is a stored bos_org_structure object (org, view = bos_org_viewschema, parent, isctrlunit, ...).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrgUnitServiceHelper {
    private static final String STRUCTURE = "bos_org_structure";

    static {
        standin.Layouts.ref(STRUCTURE, "org", "bos_org");
        standin.Layouts.ref(STRUCTURE, "parent", "bos_org");
        standin.Layouts.ref(STRUCTURE, "view", "bos_org_viewschema");
    }

    /** The root org: the org without a parent (the first, by id). */
    public static long getRootOrgId() {
        DynamicObject[] roots = BusinessDataServiceHelper.load("bos_org", "id", new QFilter("parent", "=", 0L).toArray(), "id");
        return roots.length == 0 ? 0L : Long.parseLong(roots[0].getPkValue().toString());
    }

    private static DynamicObject[] structures(String viewNumber) {
        return BusinessDataServiceHelper.load(STRUCTURE, "org,parent,view",
                new QFilter("view.number", "=", viewNumber).toArray(), "org");
    }

    private static String orgId(DynamicObject structure) {
        return structure.getString("org");
    }

    private static TreeNode node(DynamicObject structure, DynamicObject[] all) {
        DynamicObject org = structure.getDynamicObject("org");
        String parent = structure.getString("parent");
        TreeNode node = new TreeNode(parent == null ? "" : parent, orgId(structure), org == null ? null : org.getString("name"));
        for (DynamicObject s : all) {
            if (orgId(structure).equals(s.getString("parent"))) {
                node.addChild(node(s, all));
            }
        }
        return node;
    }

    /** The tree of the view: its root org (the one without a parent in the view) with its descendants. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        DynamicObject[] all = structures(param.getOrgViewNumber());
        for (DynamicObject s : all) {
            if (s.getLong("parent") == 0L) {
                return node(s, all);
            }
        }
        return null;
    }

    /** The root's child nodes in the view, each with its descendants. */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        TreeNode root = getTreeRootNodeById(param);
        return root == null || root.getChildren() == null ? new ArrayList<>() : root.getChildren();
    }

    /** Adds or updates each org's place (parent and properties) in the views it names. */
    public static void addOrUpdate(List<OrgParam> params) {
        for (OrgParam param : params) {
            for (Map.Entry<String, OrgDutyView> view : param.getMultiViewMap().entrySet()) {
                QFilter filter = new QFilter("org", "=", param.getId()).and("view.number", "=", view.getKey());
                DynamicObject structure = BusinessDataServiceHelper.loadSingle(STRUCTURE, "org,view,parent", filter.toArray());
                if (structure == null) {
                    structure = BusinessDataServiceHelper.newDynamicObject(STRUCTURE);
                    structure.set("org", param.getId());
                    DynamicObject viewObj = BusinessDataServiceHelper.loadSingle("bos_org_viewschema", "id",
                            new QFilter("number", "=", view.getKey()).toArray());
                    structure.set("view", viewObj == null ? null : viewObj.getPkValue());
                }
                structure.set("parent", view.getValue().getParentId());
                for (Map.Entry<String, Object> p : view.getValue().getPropertyMap().entrySet()) {
                    structure.set(p.getKey(), p.getValue());
                }
                SaveServiceHelper.save(new DynamicObject[] {structure});
            }
        }
    }
}
