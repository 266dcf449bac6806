/*
 * Reports accounts whose level (FGLEVEL) is lower than that of their upper account, by handing two
 * queries and a localized label to AbstractAcctCheckPlugin.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.dataentity.resource.ResManager;

/**
 *
 * 科目检查：控制下级级次
 * 上下级科目级次不一致
 * 查询上级科目级次大于本科目级次的科目
 */
public class AcctControlLevelCheckPlugin extends AbstractAcctCheckPlugin {

    /**
     * Finds the parent in the same company via FparentID, and the inner join skips top-level
     * accounts. For example, parent level 3 with child level 2 is reported.
     */
    private static final String SAME_ORG_SQL = "SELECT a.fid,a.fnumber,a.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum FROM T_BD_AccountView a " +
            "INNER JOIN T_BD_AccountView p ON a.FparentID = p.FID " +
            "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID   " +
            "WHERE p.FGLEVEL > a.FGLEVEL";

    /**
     * Compares with the same-numbered account of the parent company in the same account table.
     * Accounts without such a match are dropped by the WHERE conditions on p_acc.
     */
    private static final String SAME_ACCT_SQL = "SELECT a.fid,a.fnumber,a.fname_l2,o.fname_l2 as orgname,o.fnumber as orgnum FROM T_BD_ACCOUNTVIEW AS a " +
            "LEFT JOIN T_ORG_COMPANY AS o ON a.FCOMPANYID = o.fid " +
            "LEFT JOIN T_BD_ACCOUNTVIEW AS p_acc ON p_acc.FCOMPANYID = o.FPARENTID AND p_acc.FNUMBER = a.FNUMBER " +
            "WHERE  a.FACCOUNTTABLEID  = p_acc.FACCOUNTTABLEID AND a.FGLEVEL < p_acc.FGLEVEL AND p_acc.FNUMBER IS NOT NULL ";

    public AcctControlLevelCheckPlugin() {
        super(SAME_ORG_SQL, SAME_ACCT_SQL, ResManager.loadKDString("\u63a7\u5236\u4e0b\u7ea7\u7ea7\u6b21", "AcctControlLevelCheckPlugin_0", "imsc-dmw-platform", new Object[0]));
    }

}
