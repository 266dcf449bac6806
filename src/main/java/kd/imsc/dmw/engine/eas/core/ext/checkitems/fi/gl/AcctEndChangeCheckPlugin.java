/*
 * Checks the period-end exchange adjustment flag (fischangecurrency) between upper and lower
 * accounts through the two queries passed to AbstractAcctCheckPlugin. specialVerify adds a
 * separate check for accounts that set fischangecurrency to '1' while their facctcurrency is '0'.
 * Each such account gets one fix-data entry under a single error message.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.utils.CommonUtils;

/**
 *
 * 科目检查：期末调汇
 * 上下级期末调汇不一致
 * 查询系统中上下级期末调汇不一致的科目数据。
 */
public class AcctEndChangeCheckPlugin extends AbstractAcctCheckPlugin {

    /**
     * Reports child a when its parent b has '1' and a does not. A null child value fails the !=
     * test and is not reported.
     */
    private static final String SAME_ORG_SQL = "SELECT a.fid,a.fnumber,a.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum FROM T_BD_ACCOUNTVIEW a " +
            "left join T_BD_ACCOUNTVIEW b on a.FPARENTID  = b.FID " +
            "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID " +
            "where b.fischangecurrency = '1' and a.fischangecurrency != '1' ";

    /**
     * Applies the same rule against the same-numbered account of the parent company in the same
     * account table. The p_acc conditions in WHERE drop accounts with no such match.
     */
    private static final String SAME_ACCT_SQL = "select a.fid,a.fnumber,a.fname_l2,o.fname_l2 as orgname,o.fnumber as orgnum  " +
            " from T_BD_ACCOUNTVIEW as a left join T_ORG_COMPANY as o on a.FCOMPANYID  = o.fid " +
            "left join T_BD_ACCOUNTVIEW as p_acc ON p_acc.FCOMPANYID = o.FPARENTID AND p_acc.FNUMBER = a.FNUMBER WHERE" +
            " a.FACCOUNTTABLEID  = p_acc.FACCOUNTTABLEID AND a.fischangecurrency <> p_acc.fischangecurrency AND p_acc.fischangecurrency = '1' AND p_acc.FNUMBER IS NOT NULL";

    /**
     * Looks at each account on its own, with no parent comparison.
     */
    private static final String SELECT_SQL = "select a.fid,a.fnumber,a.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum from T_BD_ACCOUNTVIEW a " +
            "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID  " +
            "where a.facctcurrency = '0' and a.fischangecurrency = '1'";

    public AcctEndChangeCheckPlugin() {
        super(SAME_ORG_SQL, SAME_ACCT_SQL, ResManager.loadKDString("\u671f\u672b\u8c03\u6c47", "AcctEndChangeCheckPlugin_1", "imsc-dmw-platform", new Object[0]));
    }

    @Override
    protected void specialVerify(IscService service) {
        //单独查询会计科目表中既勾选了不合算外币也勾选了期末调汇的科目
        List<Map<String, Object>> resultList1 = executePageQuery(service, SELECT_SQL);
        String detailErrMsg = ResManager.loadKDString("EAS\u7cfb\u7edf\u4e2d\u5b58\u5728\u4f1a\u8ba1\u79d1\u76ee\u540c\u65f6\u52fe\u9009\u4e86\u671f\u672b\u8c03\u6c47\u4e0e\u4e0d\u5408\u7b97\u5916\u5e01\u3002", "AcctEndChangeCheckPlugin_2",
                "imsc-dmw-platform", new Object[0]);
        // No message or entry is added when CommonUtils.isNull holds for the result.
        if (!CommonUtils.isNull(resultList1)) {
            buildErrMsg(detailErrMsg);
            for (Map<String, Object> result : resultList1) {
                Object easId = result.get("fid");
                Object easName = result.get("fname_l2");
                Object easNum = result.get("fnumber");
                Object orgNum = result.get("orgnum");
                Object orgName = result.get("orgname");
                // Each row becomes one entry. The name comes from fname_l2 because SELECT_SQL does
                // not alias it.
                buildFixDataList("A", easId, easNum, easName, orgNum, orgName, detailErrMsg);
            }
        }
    }
}
