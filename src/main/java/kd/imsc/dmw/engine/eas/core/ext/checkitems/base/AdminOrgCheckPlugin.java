/*
 * Compares the number and name of the local root administrative org with the admin org row in the
 * linked source database that has a fixed FID. The local root is loaded from the cache, and the
 * source row's fnumber and fname_l2 are compared with it. Each difference records its own "B" fix
 * entry against the local root id. If the local root is missing, status "B" is set and the method
 * returns at once.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

/**
 * 行政组织核对
 */
public class AdminOrgCheckPlugin extends AbstractCheckPlugin {

    private static final String SQL = "select fnumber,fname_l2 from T_ORG_Admin where FID='00000000-0000-0000-0000-000000000000CCE7AED4'";

    /**
     * Passes the local entity name and the source table name to the base class.
     */
    public AdminOrgCheckPlugin() {
        super("bos_adminorg", "T_ORG_Admin");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        // 通过星瀚方法取根组织ID
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // The cache lookup by the root org id loads only the number and name fields that are
        // compared below.
        DynamicObject bosOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(rootOrgId), "bos_adminorg", "number,name");
        // This path sets status and message directly and returns without calling buildErrMsg,
        // buildFixDataList or buildCheckItemLog.
        if (bosOrg == null) {
            checkItemLog.setStatus("B");
            checkItemLog.setValidateInfo(ResManager.loadKDString("星瀚根组织为空，找不到对应根组织", "AdminOrgCheckPlugin_0", "imsc-dmw-platform"));
            return checkItemLog;
        }
        String xhNumber = bosOrg.getString("number");
        String xhName = bosOrg.getString("name");

        IscService service = new IscServiceImpl(param.getDbLinkId());
        Object iscDataResult = service.executeQuerySql(SQL, 1000L);
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) iscDataResult;
        // When the source query returns no rows, no comparison runs and the log built below
        // carries no error from this check.
        if (CollectionUtils.isNotEmpty(resultList)) {
            if (CollectionUtils.isEmpty(resultList)) {
                checkItemLog.setStatus("B");
                checkItemLog.setValidateInfo(ResManager.loadKDString("EAS根组织为空，找不到对应根组织", "AdminOrgCheckPlugin_1", "imsc-dmw-platform"));
            }
            Map<String, Object> map = resultList.get(0);
            String easNumber = (String) map.get("fnumber");
            String easName = (String) map.get("fname_l2");
            // The number and name checks are independent, so a root differing in both gets two
            // errors with the same local id. In both formats, %1$s takes the local value and %2$s
            // the source value.
            if (!xhNumber.equals(easNumber)) {
                String errMsg = String.format(ResManager.loadKDString("星瀚根组织(%1$s)与EAS根组织(%2$s)编码不一致", "AdminOrgCheckPlugin_3", "imsc-dmw-platform"), xhNumber, easNumber);
                buildErrMsg(errMsg);
                buildFixDataList("B", Long.valueOf(rootOrgId), xhNumber, xhName, errMsg);
            }
            if (!xhName.equals(easName)) {
                String errMsg = String.format(ResManager.loadKDString("星瀚根组织(%1$s)与EAS根组织(%2$s)名称不一致", "AdminOrgCheckPlugin_4", "imsc-dmw-platform"), xhName, easName);
                buildErrMsg(errMsg);
                buildFixDataList("B", Long.valueOf(rootOrgId), xhNumber, xhName, errMsg);
            }
        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
}
