/*
 * Runs each selected row's disable operation on its target records and marks the records that
 * succeed in the t_dmw_disable_mid table. onPreparePropertys loads the three row fields, and
 * beforeExecuteOperationTransaction groups the rows by target entity and then by operation key. It
 * makes one OperationUtils.OperatebyId call for each distinct pair. Ids reported as successful get
 * fxhstatus '0' before any failure of that call is raised.
 */
package kd.imsc.dmw.plugin.opplugin.eas;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.utils.OperationUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * 停用操作镜像表
 */
public class DmwMidDisableOp extends AbstractImbdOp {
    private static final String XH_ID = "xhid";
    private static final String XH_ENTITY = "xhentity";
    private static final String DISABLED_OP = "disabledop";

    /**
     * Registers the row fields read later so they are loaded into each data entity before the
     * transaction step reads them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> keys = e.getFieldKeys();
        keys.add(XH_ID);
        keys.add(XH_ENTITY);
        keys.add(DISABLED_OP);
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Example: rows (A, op1, 5), (A, op1, 6) and (B, op2, 7) give {A={op1=[5,6]},
        // B={op2=[7]}}, so the operation runs twice. An id repeated within one group is kept only
        // once by the set.
        Map<String, Map<String, Set<Object>>> paramMap = new HashMap<>(16);

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String xhEntity = dataEntity.getString(XH_ENTITY);
            paramMap.putIfAbsent(xhEntity, new HashMap<>(16));
            Map<String, Set<Object>> opMap = paramMap.get(xhEntity);
            String enableOp = dataEntity.getString(DISABLED_OP);
            opMap.putIfAbsent(enableOp, new HashSet<>());
            Set<Object> values = opMap.get(enableOp);
            Long xhId = dataEntity.getLong(XH_ID);
            values.add(xhId);
        }
        for (Map.Entry<String, Map<String, Set<Object>>> map : paramMap.entrySet()) {
            String entity = map.getKey();
            Map<String, Set<Object>> values = map.getValue();
            for (Map.Entry<String, Set<Object>> value : values.entrySet()) {
                String op = value.getKey();
                Set<Object> idSet = value.getValue();
                OperationResult operationResult = OperationUtils.OperatebyId(op, entity, idSet);
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (CollectionUtils.isNotEmpty(successPkIds)) {
                    String join = StringUtil.join(successPkIds, ",");
                    // The success ids are joined into the IN list, while the entity and operation
                    // are bound parameters, so only rows of the current group are updated.
                    String sql = "update t_dmw_disable_mid set fxhstatus = '0' where fxhentity = ?"
                            + " and fdisabledop = ? and fxhid in (" + join + ")";
                    DB.execute(DBRoute.of("imsc"), sql, new Object[]{entity, op});
                }
                // The throw ends both loops, so groups not yet reached are never operated on.
                // Status updates already issued for earlier groups, and for this call's own
                // successes, ran before it.
                if (!operationResult.isSuccess()) {
                    String errMsg = OperationUtils.getErrDetail(operationResult);
                    throw new DmwBizException("OperationUtils.OperateSingleDynamic do operat error," + errMsg);
                }
            }
        }
    }
}
