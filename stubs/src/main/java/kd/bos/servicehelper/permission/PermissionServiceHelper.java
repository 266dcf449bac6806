// Stand-in for the host platform's PermissionServiceHelper: every permission is granted.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return true;
    }
}
