/*
 * Flags accounts marked for the daily journal (FISOUTDAILYACCOUNT = '1') that are not bank, cash
 * or cash-equivalent accounts and have no assistant accounting type tied to t_bd_accountbanks.
 * doExecute queries them over the parameter's database link and sets aside the accounts that do
 * have such a type. It reports the rest as fix-data entries and returns the log built from those
 * findings.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

/**
 * 科目检查：登日记账
 * 查询勾选了登日记账的非现金类会计科目，
 * 辅助核算项目中未包含银行存款（t_bd_accountbanks）的科目视为异常。
 */
public class AcctCashJournalCheckPlugin extends AbstractCheckPlugin {

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();

        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);

        // The left joins give one row per account and assistant type, or a single row with null
        // type fields when the account has none.
        String sql1 = "select a.fid,a.fnumber,a.fname_l2 as acctname,d.Fname_l2 as asstname,d.FREALTIONDATAOBJECT,org.fname_l2 as orgname,org.fnumber as orgnum "
                + "from T_BD_AccountView as a left join T_BD_AsstAccount as b on b.fid= a.FCAA "
                + "left join T_BD_AsstActGroupDetail as c on b.fid = c.FASSTACCOUNTID "
                + "left join T_BD_AsstActType as d on d.fid= c.FASSTACTTYPEID "
                + "left join T_Org_BaseUnit as org on org.fid = a.FCOMPANYID "
                + "where  a.FISOUTDAILYACCOUNT = '1' and (a.FISBANK = '0' and a.FISCASH  = '0' and a.FISCASHEQUIVALENT = '0' )";
        List<Map<String, Object>> resultList = executePageQuery(service, sql1);
        List<Object> idList = new ArrayList<>(8);
        List<Object> rightIdList = new ArrayList<>(8);
        // idList gets one entry per row, so an account repeats once per type. rightIdList only
        // gets ids from rows whose type is t_bd_accountbanks, and a null type never matches.
        for (Map<String, Object> result : resultList) {
            Object easId = result.get("fid");
            String fRealTionDataObject = (String) result.get("frealtiondataobject");
            idList.add(easId);
            if ("t_bd_accountbanks".equalsIgnoreCase(fRealTionDataObject)) {
                rightIdList.add(easId);
            }
        }

        // 剩余的科目在辅助核算项目中均未包含银行存款
        idList.removeAll(rightIdList);

        // removeAll drops every copy of a listed id. Rows for account X with types customer and
        // t_bd_accountbanks give idList [X, X] and rightIdList [X], which leaves nothing, so any
        // single bank type clears the account.
        if (!idList.isEmpty()) {
            String errMsg = ResManager.loadKDString("EAS\u7cfb\u7edf\u4e2d\u5b58\u5728\u52fe\u9009\u4e86\u767b\u65e5\u8bb0\u8d26\u7684\u975e\u73b0\u91d1\u7c7b\u4f1a\u8ba1\u79d1\u76ee\u4f46\u8f85\u52a9\u6838\u7b97\u9879\u76ee\u672a\u5305\u542b\u94f6\u884c\u5b58\u6b3e\uff08t_bd_accountbanks\uff09",
                    "AcctCashJournalCheckPlugin_0", "imsc-dmw-platform", new Object[0]);
            buildErrMsg(errMsg);
            // Walks all rows again, so an account left with two non-bank types produces two
            // fix-data entries.
            for (Map<String, Object> result : resultList) {
                Object easId = result.get("fid");
                if (idList.contains(easId)) {
                    Object easName = result.get("acctname");
                    Object easNum = result.get("fnumber");
                    Object orgNum = result.get("orgnum");
                    Object orgName = result.get("orgname");
                    buildFixDataList("A", easId, easNum, easName, orgNum, orgName, errMsg);
                }
            }
        }

        // Runs whether or not anything was found.
        buildCheckItemLog(checkItemLog);

        return checkItemLog;
    }


}
