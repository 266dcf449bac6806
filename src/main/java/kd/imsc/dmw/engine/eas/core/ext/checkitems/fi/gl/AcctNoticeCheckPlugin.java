/*
 * Checks account notice flags and reports each inconsistent account with its company's org number
 * and name. Two queries compare an account's FACNotice with its direct parent account and with the
 * same-numbered account of the parent company, and both go to the AbstractAcctCheckPlugin
 * constructor with a localized check name. The specialVerify override adds a third query for
 * accounts that have FACNotice '1' but no FCAA value.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.utils.CommonUtils;

/**
 * <p>
 *
 * 往来通知:
 *   1.系统中存在上级会计科目勾选往来通知而下级会计科目未勾选往来通知
 *   2.系统中存在会计科目勾选往来通知未勾选本级辅助账类型
 *
 *
 * </p>
 *
 * @header AcctNoticeCheckPlugin
 */
public class AcctNoticeCheckPlugin extends AbstractAcctCheckPlugin {

    /**
     * Pairs each account with its direct parent through FParentID. A row is returned only when the
     * parent's FACNotice is '1' and the child's value differs, so a child set to '1' under a '0'
     * parent is not reported. The INNER JOIN drops accounts that have no parent.
     */
    private static final String SAME_ORG_SQL = "SELECT a.fid,"
            + "a.fnumber,"
            + "a.fname_l2,"
            + "c.fname_l2 as orgname,"
            + "c.fnumber as orgnum FROM T_BD_AccountView a "
            + "INNER JOIN T_BD_AccountView p ON a.FParentID = p.FID "
            + "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID  "
            + "WHERE a.FACNotice  <> p.FACNotice and p.FACNotice='1'";
    /**
     * Matches an account to the account with the same number in its company's parent company,
     * within the same account table. Because the WHERE clause tests p_acc columns, accounts with
     * no counterpart drop out despite the LEFT JOIN.
     */
    private static final String SAME_ACCT_SQL = "SELECT a.fid,"
            + "a.fnumber,"
            + "a.fname_l2,"
            + "o.fname_l2 as orgname,"
            + "o.fnumber as orgnum  "
            + "FROM T_BD_ACCOUNTVIEW AS a LEFT JOIN T_ORG_COMPANY AS o ON a.FCOMPANYID = o.fid "
            + "LEFT JOIN T_BD_ACCOUNTVIEW AS p_acc ON p_acc.FCOMPANYID = o.FPARENTID AND p_acc.FNUMBER = a.FNUMBER  "
            + "WHERE a.FACCOUNTTABLEID  = p_acc.FACCOUNTTABLEID AND a.FACNotice  <> p_acc.FACNotice AND p_acc.FACNOTICE ='1'  "
            + "AND p_acc.FNUMBER IS NOT NULL";

    public AcctNoticeCheckPlugin() {
        super(SAME_ORG_SQL, SAME_ACCT_SQL,
                ResManager.loadKDString("往来通知", "AcctNoticeCheckPlugin_0", "imsc-dmw-platform"));
    }

    @Override
    protected void specialVerify(IscService service) {
        // FCAA counts as unset when it is an empty string, a single space or null.
        String sql = "SELECT a.fid,"
                + "a.fnumber,"
                + "a.fname_l2,"
                + "c.fname_l2 as orgname,"
                + "c.fnumber as orgnum "
                + "FROM T_BD_AccountView as a left join T_Org_BaseUnit as c on "
                + "c.fid = a.FCOMPANYID WHERE a.FACNotice='1' and ( a.FCAA = '' or a.FCAA = ' ' or a.FCAA is null)";
        List<Map<String, Object>> resultList;
        resultList = executePageQuery(service, sql);
        String detailErrMsg = ResManager.loadKDString("EAS系统中存在会计科目勾选往来通知未勾选本级辅助账类型。", "AcctNoticeCheckPlugin_1", "imsc-dmw-platform");
        // The header message is added once, and only when at least one account matched.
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
    }
}
