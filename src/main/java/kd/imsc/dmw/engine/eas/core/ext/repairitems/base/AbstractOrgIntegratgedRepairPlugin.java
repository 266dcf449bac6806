/*
 * Repairs a data integration scheme (isc_data_copy) so that its root node is found by the
 * organization root number read from the source system. doExecute loads the scheme whose id the
 * subclass supplies through getIscSchemeId. It then calls getRootNodeNum, which runs a fixed query
 * through an IscService bound to the request's dbLinkId. With that number it sets the parent
 * field, clears the default root parent and writes the root node criteria before saving. Every
 * path ends in status "A" with success count 1, or status "B" with fail count 1 and a detail text.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.ICheckRepairPlugin;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.OperationUtils;

/**
 *
 * 修复根节点查询sql关联组织集成方案
 */
public abstract class AbstractOrgIntegratgedRepairPlugin implements ICheckRepairPlugin {
    private static final String ROOT_NUM = "rootNum";
    private static final String ERR_MSG = "errMsg";
    /**
     * Reads the number of the one base unit row with this fixed FID; the column comes back under
     * the lowercase key fnumber.
     */
    private static final String SQL = "select FNUMBER  from T_ORG_BaseUnit where FID='00000000-0000-0000-0000-000000000000CCE7AED4'";
    protected abstract Long getIscSchemeId();

    /**
     * Returns a map that holds rootNum only when the query returns rows: with several rows the
     * last one wins, and with none the map stays empty. ERR_MSG is not set by this method, so
     * doExecute's failure detail is null unless an override puts it in.
     */
    protected Map<String, String> getRootNodeNum(Long dbLinkId) {
        Map<String, String> resultMap = new HashMap<>(2);
        IscService service = new IscServiceImpl(dbLinkId);
        // 查询源系统组织根节点编码
        Object iscDataResult = service.executeQuerySql(SQL, 1000L);
        // Unchecked cast: the query result must be a list of row maps, or this throws
        // ClassCastException.
        List<Map<String, Object>> resultList = (List)iscDataResult;
        if (CollectionUtils.isNotEmpty(resultList)) {
            for (Map<String, Object> employee : resultList) {
                String rootNumber = (String)employee.get("fnumber");
                resultMap.put(ROOT_NUM, rootNumber);
            }
        }
        return resultMap;
    }

    @Override
    public RepairResponse doExecute(RepairPluginParam param) {
        RepairResponse repairResponse = new RepairResponse();
        // 加载集成方案实体
        DynamicObject iscDataCopy = BusinessDataServiceHelper.loadSingle(getIscSchemeId(), "isc_data_copy");
        if (iscDataCopy == null) {
            repairResponse.setStauts("B");
            repairResponse.setFailCount(1L);
            repairResponse.setDetail(
                    ResManager.loadKDString("找不到对应的数据集成方案，可能已被删除", "AbstractOrgIntegratgedRepairPlugin_0", "imsc-dmw-platform", new Object[0]));
            return repairResponse;
        }
        Map<String, String> resultMap = getRootNodeNum(param.getDbLinkId());
        // A missing root number stops the repair before the scheme is changed, so nothing is
        // saved.
        if (resultMap.get(ROOT_NUM) == null) {
            repairResponse.setStauts("B");
            repairResponse.setDetail(resultMap.get(ERR_MSG));
            repairResponse.setFailCount(1L);
            return repairResponse;
        }

        // Example: a root number of 100 gives the criteria "number=100", with the parent link read
        // from the field named parent.
        iscDataCopy.set("parent_field", "parent");
        iscDataCopy.set("default_root_parent", "");
        iscDataCopy.set("root_node_creteria", "number=" + resultMap.get(ROOT_NUM));

        // Saves through the save operation; on failure, CommonUtils.getErrDetail turns the result
        // into the response detail.
        OperationResult operationResult =OperationUtils.OperateSingleDynamic("save", "isc_data_copy", iscDataCopy);
        if (operationResult.isSuccess()) {
            repairResponse.setStauts("A");
            repairResponse.setSuccessCount(1L);
        } else {
            String errMsg = CommonUtils.getErrDetail(operationResult);
            repairResponse.setDetail(errMsg);
            repairResponse.setStauts("B");
            repairResponse.setFailCount(1L);
        }
        return repairResponse;
    }
}
