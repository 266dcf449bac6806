// Stand-in for the host platform's PermissionServiceHelper: every permission is granted (provisional, engine).
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    public static boolean checkPermission(Long userId, String appId, String entityNumber, String permItemId) {
        return true;
    }
}
