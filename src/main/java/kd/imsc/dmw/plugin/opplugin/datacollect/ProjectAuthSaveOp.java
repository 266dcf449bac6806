/*
 * Runs after the save transaction. It copies every assignment row that has an organization into
 * each collect detail named by the JSON id array in projectdetailid, then saves all the details in
 * one call.
 */
package kd.imsc.dmw.plugin.opplugin.datacollect;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 任务分配保存：把分配行（提报组织、提报负责人）写入操作参数 projectdetailid 所指收集明细的收集结果分录，
 * 已分配的组织改为新的负责人，新组织加一行待提报（reportstatus=1）
 */
public class ProjectAuthSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String detailIdsJson = getOption().getVariableValue("projectdetailid", "");
        // An empty variable or the literal text null means there is no detail to update.
        if (StringUtil.isEmpty(detailIdsJson) || "null".equals(detailIdsJson)) {
            return;
        }
        List<Long> detailIds = JSON.parseArray(detailIdsJson, Long.class);
        DynamicObject[] details = BusinessDataServiceHelper.load(detailIds.toArray(),
                EntityMetadataCache.getDataEntityType("dmw_projectdetail"));
        // Every saved assignment applies to every listed detail, so one save can fan out to
        // several details.
        for (DynamicObject auth : e.getDataEntities()) {
            for (DynamicObject row : auth.getDynamicObjectCollection("entryentity")) {
                long orgId = DynamicObjectUtils.getPkValue(row, "reportorgid");
                if (orgId == 0L) {
                    // Rows without an organization are skipped.
                    continue;
                }
                for (DynamicObject detail : details) {
                    assign(detail.getDynamicObjectCollection("collectresultentry"), orgId,
                            DynamicObjectUtils.getPkValue(row, "reportorid"));
                }
            }
        }
        SaveServiceHelper.save(details);
    }

    /**
     * Updates the first row for the organization, otherwise appends one. With org 10 held by user
     * 1 and an assignment giving user 2, that row now has user 2; org 20 with no row gets a new
     * row. If several assignment rows name the same organization, the last one processed sets the
     * user.
     */
    private static void assign(DynamicObjectCollection collectRows, long orgId, long userId) {
        for (DynamicObject collectRow : collectRows) {
            if (DynamicObjectUtils.getPkValue(collectRow, "reportorgid") == orgId) {
                collectRow.set("reportorid", userId);
                return;
            }
        }
        DynamicObject collectRow = collectRows.addNew();
        collectRow.set("reportorgid", orgId);
        collectRow.set("reportorid", userId);
        collectRow.set("reportstatus", "1");
    }
}
