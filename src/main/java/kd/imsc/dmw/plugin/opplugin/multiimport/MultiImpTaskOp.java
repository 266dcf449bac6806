/*
 * Dispatches task operations by key before the transaction. Execute and re-execute pass the
 * entities and the deserialized cache_task_exec_data map to the task helper. terminate passes them
 * to the helper's terminate, updateimpstatus stores them as edited, and other keys do nothing.
 */
package kd.imsc.dmw.plugin.opplugin.multiimport;

import java.util.Map;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.multiimport.helper.MultiImpTaskHelper;

/**
 * 导入任务操作：执行/重新执行（exectask、re_exectask）把操作变量cache_task_exec_data中的作业批次置为执行中，
 * 终止（terminate）停止作业并置为终止，更新状态（updateimpstatus）保存页面改过的状态
 */
public class MultiImpTaskOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        switch (this.getOperateKey()) {
            case "exectask":
            case "re_exectask":
                // The option cache value is read as a raw Map and passed on unchanged.
                Map opData = MultiImpTaskHelper.deserializeOpCacheValue(this.getOption(), "cache_task_exec_data", Map.class);
                MultiImpTaskHelper.executeTasks(e.getDataEntities(), opData);
                break;
            case "terminate":
                MultiImpTaskHelper.terminateTasks(e.getDataEntities());
                break;
            case "updateimpstatus":
                SaveServiceHelper.update(e.getDataEntities());
                break;
            default:
                break;
        }
    }
}
