/*
 * Reports accounts whose fpltype is '0' and whose account type has FPROPERTY '4', together with
 * the org number and name of their company. doExecute builds an IscService from the parameter's
 * database link and runs one paged query. If rows come back, it adds one error message and one
 * entry tagged 'A' per account, then builds the log on every path.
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

/**
 * <p>
 *
 * 损益类型:
 *
 *   1.系统中存在损益类会计科目的损益类型为“非损益类科目”
 *
 * </p>
 *
 * @header AcctProfitLossCheckPlugin
 */
public class AcctProfitLossCheckPlugin extends AbstractCheckPlugin {

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        // T_BD_AccountType is left-joined, but the b.FPROPERTY test in WHERE still drops accounts
        // without a type row, because a null property never equals '4'. The org join stays
        // optional, so org columns may be null.
        String sql = "SELECT a.fid,"
                + "a.fnumber,"
                + "a.fname_l2,"
                + "c.fname_l2 as orgname,"
                + "c.fnumber as orgnum "
                + "FROM T_BD_AccountView as a left join T_BD_AccountType as b on a.FACCOUNTTYPEID = b.fid "
                + "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID  "
                + "where a.fpltype='0' and b.FPROPERTY = '4'";
        List<Map<String, Object>> resultList = executePageQuery(service, sql);
        // The message is loaded only when rows exist and is shared by every entry added below.
        if (!CommonUtils.isNull(resultList)) {
            String errMsg = ResManager.loadKDString("EAS系统中存在损益类会计科目的损益类型为“非损益类科目”", "AcctProfitLossCheckPlugin_0", "imsc-dmw-platform");
            buildErrMsg(errMsg);
            for (Map<String, Object> result : resultList) {
                Object easId = result.get("fid");
                Object easName = result.get("fname_l2");
                Object easNum = result.get("fnumber");
                Object orgNum = result.get("orgnum");
                Object orgName = result.get("orgname");
                buildFixDataList("A", easId, easNum, easName, orgNum, orgName, errMsg);
            }
        }

        // Reached whether or not rows were found.
        buildCheckItemLog(checkItemLog);
        return checkItemLog;

    }
}
