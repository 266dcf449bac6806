/*
 * Reports accounts whose account type has an FPROPERTY other than '0' but which have the bank,
 * cash or cash-equivalent flag set to '1'. doExecute connects through an IscService for the
 * parameter's database link and runs one paged query. Each returned row becomes an entry tagged
 * 'A' under a single error message, and the log is built afterwards in every case.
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
 * 会计科目属性:
 *
 *   1.系统中存在非资产类会计科目但勾选了现金科目、银行科目、现金等价物其中某个参数
 *
 * </p>
 *
 * @header AcctPropertyCheckPlugin
 */
public class AcctPropertyCheckPlugin extends AbstractCheckPlugin {

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        // Any one of the three flags being '1' is enough to match. Accounts with no type row are
        // skipped, because a null FPROPERTY fails the != '0' comparison even through the LEFT
        // JOIN.
        String sql = "SELECT a.fid,"
                + "a.fnumber,"
                + "a.fname_l2,"
                + "c.fname_l2 as orgname,"
                + "c.fnumber as orgnum  "
                + "FROM T_BD_AccountView as a left join T_BD_AccountType as b on a.FACCOUNTTYPEID = b.fid "
                + "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID  "
                + "where b.FPROPERTY != '0' and (a.fisbank = '1' or a.FISCASH = '1' or a.FISCASHEQUIVALENT = '1' )";
        List<Map<String, Object>> resultList = executePageQuery(service, sql);
        // No message or entry is added when the query returns nothing.
        if (!CommonUtils.isNull(resultList)) {
            String errMsg = ResManager.loadKDString("EAS系统中存在非资产类会计科目但勾选了现金科目、银行科目、现金等价物其中某个参数", "AcctPropertyCheckPlugin_0", "imsc-dmw-platform");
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

        // Runs on both paths, so the returned log always goes through buildCheckItemLog.
        buildCheckItemLog(checkItemLog);
        return checkItemLog;

    }
}
