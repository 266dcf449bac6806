/*
 * Flags accounts that have the bank or cash flag set to '1' while FISOUTDAILYACCOUNT is '0', and
 * reports each one with its company's org number and name. doExecute opens an IscService on the
 * parameter's database link and runs one paged query. When that query returns rows, it records one
 * error message and then one entry tagged 'A' per account, before it builds and returns the log.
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
 * 出日记账:
 *
 *   1.系统中存在勾选了现金科目或银行科目但未勾选出日记账的会计科目
 *
 * </p>
 *
 * @header AcctPostToJournalCheckPlugin
 */
public class AcctPostToJournalCheckPlugin extends AbstractCheckPlugin {

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        // An account whose FISOUTDAILYACCOUNT is null or any value other than '0' is not matched.
        // FISBANK, FISCASH and FISOUTDAILYACCOUNT are selected, but nothing below reads them.
        String sql = "SELECT a.fid,"
                + "a.fnumber,"
                + "a.fname_l2,"
                + "c.fname_l2 as orgname,"
                + "c.fnumber as orgnum ,"
                + "a.FISBANK ,"
                + "a.FISCASH ,"
                + "a.FISOUTDAILYACCOUNT  "
                + "FROM T_BD_AccountView as a left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID "
                + "where (a.FISBANK = '1' or a.FISCASH ='1') "
                + "and a.FISOUTDAILYACCOUNT ='0'";
        List<Map<String, Object>> resultList = executePageQuery(service, sql);
        // An empty or null result adds no message and no entries.
        if (!CommonUtils.isNull(resultList)) {
            String errMsg = ResManager.loadKDString("EAS系统中存在勾选了现金科目或银行科目但未勾选出日记账的会计科目", "AcctPostToJournalCheckPlugin_0", "imsc-dmw-platform");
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

        // Runs on both paths, so a log is returned even when no account matched.
        buildCheckItemLog(checkItemLog);
        return checkItemLog;

    }
}
