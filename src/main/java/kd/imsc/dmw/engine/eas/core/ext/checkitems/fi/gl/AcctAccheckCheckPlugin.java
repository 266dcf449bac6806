/*
 * Flags every account view whose FAC column is '1' while its FCAA column is empty or null, and
 * reports each one with its company's number and name. Unlike the hierarchy checks, it runs a
 * single query and needs no parent comparison.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.CommonUtils;

public class AcctAccheckCheckPlugin extends AbstractCheckPlugin {

    /**
     * The left join keeps accounts whose company id has no matching base unit, and their orgname
     * and orgnum are then null. Both the empty string and null are tested because either can stand
     * for no FCAA value.
     */
    private static final String sql =
            "SELECT a.fid,a.fnumber,a.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum FROM T_BD_ACCOUNTVIEW a " +
                    "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID where a.FAC  = '1' and (a.FCAA = '' or a.FCAA  is null)";

    public AcctAccheckCheckPlugin() {
        super("T_BD_AccountView");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        IscService service = new IscServiceImpl(param.getDbLinkId());
        List<Map<String, Object>> resultList = executePageQuery(service, sql);
        String detailErrMsg = ResManager
                .loadKDString("EAS系统中存在会计科目勾选往来核算但未勾选无核算维度。", "AcctAccheckCheckPlugin_1", "imsc-dmw-platform");
        // With no hits, no message or fix row is added before the log is built.
        if (!CommonUtils.isNull(resultList)) {
            buildErrMsg(detailErrMsg);
            for (Map<String, Object> result : resultList) {
                Object easId = result.get("fid");
                Object easName = result.get("fname_l2");
                Object easNum = result.get("fnumber");
                Object orgNum = result.get("orgnum");
                Object orgName = result.get("orgname");
                buildFixDataList("A", easId, easNum, easName, orgNum, orgName, detailErrMsg);
            }
        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
}
