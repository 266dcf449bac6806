// Stand-in for the host platform's PermissionServiceHelper: every permission is granted, on every org; a role given to users
// in orgs is kept as stored perm_userrole objects (role, user, org, includesub).
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Store;

public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /**
     * Every argument is ignored here, unlike the platform, where the answer depends on the user's
     * rights to that item of the entity.
     */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return true;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(true, new java.util.ArrayList<>());
    }

    /** Gives the role to each user in the user's orgs (orgs: org id -> whether its sub-orgs are included). */
    public static boolean roleAssignUserOrg(String roleId, Map<Long, List<Long>> userOrgs, Map<Long, Boolean> orgs,
            boolean includeSub) {
        for (Map.Entry<Long, List<Long>> e : userOrgs.entrySet()) {
            for (Long org : e.getValue()) {
                DynamicObject grant = Store.newObject("perm_userrole");
                grant.set("role", roleId);
                grant.set("user", e.getKey());
                grant.set("org", org);
                grant.set("includesub", orgs.getOrDefault(org, includeSub));
                Store.save(grant);
            }
        }
        return true;
    }
}
