// Stand-in for the host platform's PermissionServiceHelper: permissions are granted, on every org.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static boolean checkPermission(Long userId, String appId, String entityNumber, String permItemId) {
        return true;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }
}
