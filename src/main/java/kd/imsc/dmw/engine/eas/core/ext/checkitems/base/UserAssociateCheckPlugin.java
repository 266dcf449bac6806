/*
 * Finds users in the linked source database with FTYPE '20' whose FPERSONID is null or empty. For
 * such users it records one error message, an "A" fix entry for each user, and one extra "B" entry
 * that points at a fixed local record. The log is built the same way whether or not such users
 * exist.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.CommonUtils;

/**
 * 用户关联员工校验
 */
public class UserAssociateCheckPlugin extends AbstractCheckPlugin {

    public UserAssociateCheckPlugin() {
        // Passes the local entity name and the source table name to the base class.
        super("isc_value_conver_rule", "T_PM_User");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);

        // Both a null and an empty-string FPERSONID count as a user without a linked person.
        String sql = "select a.fid,a.fnumber,a.fname_l2 from T_PM_User as a where (a.FPERSONID is null or a.FPERSONID = '' ) and a.FTYPE = '20'";

        List<Map<String, Object>> resultList = executePageQuery(service, sql);
        if (!CommonUtils.isNull(resultList)) {
            String errMsg = ResManager.loadKDString("EAS系统中存在用户未关联员工的数据", "UserAssociateCheckPlugin_0", "imsc-dmw-platform");
            buildErrMsg(errMsg);
            // Each returned user gets its own "A" entry carrying its source id, number and name,
            // and all entries share the single message added above.
            for (Map<String, Object> result : resultList) {
                Object easId = result.get("fid");
                Object easName = result.get("fname_l2");
                Object number = result.get("fnumber");
                buildFixDataList("A", easId, number, easName, errMsg);
            }

            String name = ResManager.loadKDString("员工_个人信息-人员(EAS850-当前苍穹)", "UserAssociateCheckPlugin_1", "imsc-dmw-platform");
            // One "B" entry with a fixed local id and number is added once, however many users
            // were found.
            buildFixDataList("B", Long.valueOf(707220783235202048L), "1105ECEF", name, errMsg);
        }

        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
}
