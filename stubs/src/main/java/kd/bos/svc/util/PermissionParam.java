// Stand-in for the host platform's PermissionParam: the id of an attachment that a permission check names
// (app, entity, form, pk, file type), and the check's parameters read back from it.
package kd.bos.svc.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionParam {
    private PermissionParam() {
    }

    public static String genAttacId(String appId, String entityNum, String formId, Object pkId, String fileType) {
        String text = String.join("@", appId, entityNum, formId, String.valueOf(pkId), fileType);
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static List<Map<String, Object>> getPermissionParamList(String attachId) {
        String[] parts = new String(Base64.getDecoder().decode(attachId), StandardCharsets.UTF_8).split("@", -1);
        Map<String, Object> param = new HashMap<>();
        param.put("appId", parts[0]);
        param.put("entityNum", parts.length > 1 ? parts[1] : null);
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(param);
        return list;
    }
}
