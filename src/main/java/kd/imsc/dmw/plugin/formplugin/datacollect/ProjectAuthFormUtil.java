/*
 * Opens the task assignment form as a modal dialog in add-new status, passing the chosen
 * collection detail ids as the parameter projectdetailid.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.imsc.dmw.helper.ShowFormHelper;

/**
 * 任务分配页面（dmw_projectauth）：为收集明细分配提报组织和提报负责人
 */
public class ProjectAuthFormUtil {

    public static final String FORM_ID = "dmw_projectauth";

    private ProjectAuthFormUtil() {
    }

    /**
     * 以弹窗打开任务分配页面，分配给 detailIds 的收集明细（参数 projectdetailid）；
     * 页面关闭后回调 plugin 的 taskassign
     */
    public static void showProjectAuthByDetailId(IFormView view, IFormPlugin plugin, List<Long> detailIds) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("projectdetailid", detailIds);
        // The close callback is bound to the caller's plugin with action id taskassign, which is
        // the id that plugin must match on to act when the dialog closes.
        view.showForm(ShowFormHelper.showFrom(FORM_ID, new CloseCallBack(plugin, "taskassign"), ShowType.Modal,
                OperationStatus.ADDNEW, params));
    }
}
