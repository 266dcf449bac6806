/*
 * Restricts a list to the task ids passed in through a custom view parameter, and stops two list
 * operations when the current user lacks the matching permission on the balance-check guide.
 * setFilter runs before rows load and adds its conditions to the ones the parent template already
 * set. beforeDoOperation checks the permission per operation key and cancels the operation with an
 * error notice when the check fails.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.tpl.ImbdBdTplListPlugin;

public class CheckdataListPlugin extends ImbdBdTplListPlugin {
    // 列表操作键
    private static final String OP_GUIDEDELETE = "guidedelete";
    private static final String OP_GUIDEEXPORTLIST_EXPT = "guideexportlist_expt";
    // 列表权限项：dmw_balancecheckguide
    private static final String EXPT_PERMITEMID = "4730fc9f000004ae";
    private static final String DELETE_PERMITEMID = "4715e1f1000000ac";
    private static final String PARAM_TASKIDLIST = "taskIdList";

    @Override
    public void setFilter(SetFilterEvent evt) {
        // The parent's filters are set first, so the conditions below narrow them and do not
        // replace them.
        super.setFilter(evt);
        String taskIdJson = CommonUtils.getStringCustomParamValue(this.getView(), PARAM_TASKIDLIST);
        if (StringUtil.isNotEmpty(taskIdJson)) {
            // The parameter is read as a JSON array, so ["t1","t2"] becomes the filter taskid in
            // (t1, t2).
            List<String> taskIdList = JSON.parseObject(taskIdJson, List.class);
            evt.getQFilters().add(new QFilter("taskid", "in", taskIdList));
            // Only rows whose iscontainassgrp is "0" are listed, even for a matching task.
            evt.getQFilters().add(new QFilter("iscontainassgrp", "=", "0"));
        } else {
            // 无任务参数时不显示任何数据
            evt.getQFilters().add(new QFilter("1", "=", 0));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to FormOperate to read the operation key that picks the permission
        // item below.
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        switch (opKey) {
            case OP_GUIDEDELETE:
                // 检查权限
                boolean hasPermResult = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "dmw", "dmw_balancecheckguide", DELETE_PERMITEMID);
                if (!hasPermResult) {
                    // Cancelling keeps the delete from running, and the notice tells the user why.
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("无“EAS科目余额核对”的“删除”权限，请联系管理员。", "CheckdataListPlugin_0", "imsc-dmw-platform", new Object[0]));
                }
                break;
            case OP_GUIDEEXPORTLIST_EXPT:
                // 检查权限
                boolean hasExportPermResult = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "dmw", "dmw_balancecheckguide", EXPT_PERMITEMID);
                if (!hasExportPermResult) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("无“EAS科目余额核对”的“导出”权限，请联系管理员。", "CheckdataListPlugin_1", "imsc-dmw-platform", new Object[0]));
                }
                break;
            // Any other operation key passes through without a permission check.
            default:
                break;
        }
    }
}
