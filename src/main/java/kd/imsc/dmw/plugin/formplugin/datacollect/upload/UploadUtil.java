/*
 * Decides whether a reporting org may upload data for a collection detail, and shows a tip
 * notification with the reason whenever it returns false.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect.upload;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.utils.DynamicObjectUtils;

/**
 * 收集数据上传的校验
 */
public class UploadUtil {

    private UploadUtil() {
    }

    /**
     * 能否为收集明细 collectId 上传提报组织 reportOrgId 的数据：须选了提报组织，且该组织是明细已分配的提报组织；
     * 不能上传时在页面提示原因
     */
    public static boolean checkCanUpload(IFormView view, long collectId, long reportOrgId) {
        // Zero means no organisation has been selected.
        if (reportOrgId == 0L) {
            view.showTipNotification(ResManager.loadKDString("请先选择提报组织。", "UploadUtil_0", "imsc-dmw-platform"));
            return false;
        }
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(collectId, "dmw_projectdetail");
        if (detail == null) {
            view.showTipNotification(ResManager.loadKDString("找不到对应的收集数据处理的数据，请重新打开页面",
                    "UploadUtil_1", "imsc-dmw-platform"));
            return false;
        }
        // Upload is allowed only if some collectresultentry row has a reportorgid primary key
        // equal to reportOrgId, so a detail with no rows always refuses.
        boolean assigned = detail.getDynamicObjectCollection("collectresultentry").stream()
                .anyMatch(row -> DynamicObjectUtils.getPkValue(row, "reportorgid") == reportOrgId);
        if (!assigned) {
            view.showTipNotification(ResManager.loadKDString("当前组织未分配该收集任务，不能上传数据。",
                    "UploadUtil_2", "imsc-dmw-platform"));
        }
        return assigned;
    }
}
