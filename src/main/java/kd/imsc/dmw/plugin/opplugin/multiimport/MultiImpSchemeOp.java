/*
 * Handles scheme operations by key. share and private set the shared flag and store it inside the
 * transaction. tblexport runs after the transaction, builds one package per scheme and hands their
 * urls to the caller through the e_r variable.
 */
package kd.imsc.dmw.plugin.opplugin.multiimport;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.helper.SchemeDataPackageTransHelper;

/**
 * 导入方案操作：共享（share）、私有（private）设置共享标识；导出（tblexport）生成方案数据包，
 * 其url列表（JSON）放入操作变量e_r
 */
public class MultiImpSchemeOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String opKey = this.getOperateKey();
        if ("share".equals(opKey) || "private".equals(opKey)) {
            for (DynamicObject scheme : e.getDataEntities()) {
                scheme.set("shared", "share".equals(opKey));
            }
            SaveServiceHelper.update(e.getDataEntities());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if (!"tblexport".equals(this.getOperateKey())) {
            return;
        }
        List<String> urls = new ArrayList<>();
        try {
            for (DynamicObject scheme : e.getDataEntities()) {
                String url = SchemeDataPackageTransHelper.exportSchemePackage((long) scheme.getPkValue());
                // Schemes for which no package url comes back are left out of the list.
                if (url != null) {
                    urls.add(url);
                }
            }
        } catch (IOException ex) {
            // An IO failure ends the whole export with its message, so no urls are returned.
            throw new KDBizException(ex.getMessage());
        }
        // Set as a JSON array: two schemes give ["u1","u2"], and none give [].
        this.getOption().setVariableValue("e_r", JSON.toJSONString(urls));
    }
}
