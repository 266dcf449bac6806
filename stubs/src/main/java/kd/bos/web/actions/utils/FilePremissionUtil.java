// Stand-in for the host platform's FilePremissionUtil: file permissions by entity (the permission stand-in
// grants them) and the refusal text.
package kd.bos.web.actions.utils;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class FilePremissionUtil {
    private FilePremissionUtil() {
    }

    public static boolean hasEntityPermission(List<Map<String, Object>> params) {
        for (Map<String, Object> p : params) {
            if (!PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), (String) p.get("appId"),
                    (String) p.get("entityNum"), null)) {
                return false;
            }
        }
        return true;
    }

    public static String genNoPermissionTips(String entityNum, String permissionItem) {
        return "没有“" + entityNum + "”的“" + permissionItem + "”权限。";
    }
}
