// Stand-in for the host platform's ImportPermissionPlugin: the base of import pages, which checks the user's
// permission item on the imported entity (the permission stand-in grants it) and shows a refusal.
package kd.bos.form.plugin;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ImportPermissionPlugin extends AbstractFormPlugin {
    public boolean validatePermission(ImportPermissionParam param) {
        String entity = param.getRealEntityId() != null && !param.getRealEntityId().isEmpty()
                ? param.getRealEntityId() : param.getCurrentEntityId();
        boolean allowed = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                param.getBizAppId(), entity, param.getPermissionItemId());
        if (!allowed && param.getResult() != null) {
            param.getResult().setSuccess(false);
            param.getResult().setMessage("没有“" + entity + "”的“" + param.getOperateName() + "”权限。");
        }
        return allowed;
    }

    public void doFailCheckRight(OperationResult result) {
        getView().showErrorNotification(result.getMessage());
    }
}
