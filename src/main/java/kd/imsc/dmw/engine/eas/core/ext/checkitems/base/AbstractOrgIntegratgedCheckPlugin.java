/*
 * Checks the advanced settings of one integration scheme against the root organization in the
 * linked source database. It loads the isc_data_copy record whose id the subclass supplies. It
 * then requires parent_field to equal "parent", default_root_parent to be empty, and
 * root_node_creteria to equal "number=" followed by the root number read through the db link. Each
 * failed rule adds its own message and a "B" fix entry, and later rules still run.
 * buildCheckItemLog then folds everything into the returned log.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractOrgIntegratgedCheckPlugin extends AbstractCheckPlugin {
    /**
     * Reads the number of the base unit row with one fixed FID; this number is the one
     * root_node_creteria must match.
     */
    private static final String SQL = "select FNUMBER  from T_ORG_BaseUnit where FID='00000000-0000-0000-0000-000000000000CCE7AED4'";

    /**
     * 集成方案ID
     *
     * @return id
     */
    protected abstract Long getIscSchemeId();

    /**
     * 校验未通过文案
     *
     * @return msg
     */
    protected abstract String getErrorMessage();

    /**
     * 校验
     *
     * @param param 插件执行参数
     * @return CheckItemLog
     */
    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long schemeId = getIscSchemeId();
        QFilter integrateFilter = new QFilter("id", "=", schemeId);
        // Only the fields the three rules read are loaded.
        DynamicObject iscDataCopy = BusinessDataServiceHelper.loadSingle("isc_data_copy", "id,number,name,parent_field,default_root_parent,root_node_creteria", new QFilter[]{integrateFilter});
        String errMsg = "";
        // Without the scheme no rule can be checked, so the subclass message is recorded with null
        // number and name and the log is built at once.
        if (iscDataCopy == null) {
            buildErrMsg(getErrorMessage());
            buildFixDataList("B", schemeId, null, null, getErrorMessage());
            buildCheckItemLog(checkItemLog);
            return checkItemLog;
        }
        String parentField = iscDataCopy.getString("parent_field");
        String defaultRootParent = iscDataCopy.getString("default_root_parent");
        String rootNode = iscDataCopy.getString("root_node_creteria");
        String number = iscDataCopy.getString("number");
        String name = iscDataCopy.getString("name");

        // 目标对象的上级对象字段
        if (!"parent".equals(parentField)) {
            errMsg = ResManager.loadKDString("编码为%s的数据集成方案-高级设置-目标对象的上级对象字段有误", "AdminOrgIntegratgedCheckPlugin_0", "imsc-dmw-platform", number);
            buildErrMsg(errMsg);
            buildFixDataList("B", schemeId, number, name, errMsg);
        }

        // 目标对象的根节点的上级对象ID应为空
        if (!defaultRootParent.isEmpty()) {
            errMsg = ResManager.loadKDString("编码为%s的数据集成方案-高级设置-目标对象的根节点的上级对象ID不为空", "AdminOrgIntegratgedCheckPlugin_1", "imsc-dmw-platform", number);
            buildErrMsg(errMsg);
            buildFixDataList("B", schemeId, number, name, errMsg);
        }

        //查询eas根组织
        IscService service = new IscServiceImpl(param.getDbLinkId());
        Object iscDataResult = service.executeQuerySql(SQL, 1000L);
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) iscDataResult;
        String rootNumber = "";
        // If several rows come back, the last row's fnumber is kept; with no rows rootNumber stays
        // the empty string.
        if (CollectionUtils.isNotEmpty(resultList)) {
            for (Map<String, Object> row : resultList) {
                rootNumber = (String) row.get("fnumber");
            }
        }
        // Example: a root number of 01 gives "number=01", which root_node_creteria must equal
        // exactly, case included, since String.equals is used.
        rootNumber = "number=" + rootNumber;
        if (!rootNode.equals(rootNumber)) {
            errMsg = ResManager.loadKDString("编码为%s的数据集成方案-高级设置-目标对象的根节点判断标准字段有误", "AdminOrgIntegratgedCheckPlugin_2", "imsc-dmw-platform", number);
            buildErrMsg(errMsg);
            buildFixDataList("B", schemeId, number, name, errMsg);
        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

}
