/*
 * Marks migration projects complete at the end of the operation transaction. onPreparePropertys
 * makes sure projectstatus is loaded. endOperationTransaction then checks every project's status,
 * sets each one to G and stores the batch through a nested save operation. The check loop covers
 * all entities before any is changed, so one project in status B or E stops the whole batch with
 * nothing modified.
 */
package kd.imsc.dmw.plugin.opplugin.tpl.migrateproject;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * @Description 标记完成时更新项目状态
 */
public class MigrateProjectMarkCompleteOp extends AbstractImbdOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // projectstatus has to be among the loaded fields so that getString in
        // endOperationTransaction sees the stored value.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("projectstatus");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 检查中、迁移中不允许标记完成
        for (DynamicObject data : dataEntities) {
            String projectStatus = data.getString("projectstatus");
            if ("B".equals(projectStatus) || "E".equals(projectStatus)) {
                throw new KDBizException(ResManager.loadKDString("检查中、迁移中项目不允许标记完成。",
                    "MigrateProjectMarkCompleteOp_0", "imsc-dmw-platform"));
            }
        }
        // 项目状态改为标记完成后的状态
        for (DynamicObject data : dataEntities) {
            data.set("projectstatus", "G");
        }

        if (!CommonUtils.isNull(dataEntities)) {
            // The form id for the save comes from the first entity's type, so the batch is
            // expected to hold one entity type only.
            String formId = dataEntities[0].getDynamicObjectType().getName();
            OperationResult optResult =
                SaveServiceHelper.saveOperate(formId, dataEntities, OperateOption.create());
            // A failed save is rethrown as a KDBizException carrying the detail text from
            // CommonUtils.getErrDetail, so the operation does not end as if the new status were
            // stored.
            if (!optResult.isSuccess()) {
                throw new KDBizException(CommonUtils.getErrDetail(optResult));
            }
        }
    }
}
