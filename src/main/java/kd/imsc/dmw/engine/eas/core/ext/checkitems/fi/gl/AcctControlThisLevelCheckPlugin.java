/*
 * Reports accounts whose FControlLevel is below that of their upper account, passing two queries
 * and a label loaded under key AcctControlLevelCheckPlugin_1 to AbstractAcctCheckPlugin.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.dataentity.resource.ResManager;

/**
 *
 * 科目检查：本级控制级次
 * 上下级科目本级控制不一致
 * 查询FControlLevel小于上级科目的科目
 */
public class AcctControlThisLevelCheckPlugin extends AbstractAcctCheckPlugin {

    /**
     * Finds the upper account through FparentID in the same table. Rows with a null FControlLevel
     * on either side fail the comparison and are not reported.
     */
    private static final String SAME_ORG_SQL = "SELECT a.fid,a.fnumber,a.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum FROM T_BD_AccountView a " +
            "INNER JOIN T_BD_AccountView p ON a.FparentID = p.FID " +
            "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID  " +
            "WHERE p.FControlLevel > a.FControlLevel";

    /**
     * The upper account here is the one with the same number and account table in the company's
     * parent company (T_ORG_COMPANY.FPARENTID). For example, parent value 2 and child value 1 is
     * reported.
     */
    private static final String SAME_ACCT_SQL = "SELECT a.fid,a.fnumber,a.fname_l2,o.fname_l2 as orgname,o.fnumber as orgnum  FROM T_BD_ACCOUNTVIEW AS a " +
            "LEFT JOIN T_ORG_COMPANY AS o ON a.FCOMPANYID = o.fid " +
            "LEFT JOIN T_BD_ACCOUNTVIEW AS p_acc ON p_acc.FCOMPANYID = o.FPARENTID AND p_acc.FNUMBER = a.FNUMBER " +
            "WHERE  a.FACCOUNTTABLEID  = p_acc.FACCOUNTTABLEID AND a.FControlLevel < p_acc.FControlLevel AND p_acc.FNUMBER IS NOT NULL ";

    public AcctControlThisLevelCheckPlugin() {
        super(SAME_ORG_SQL, SAME_ACCT_SQL, ResManager.loadKDString("\u672c\u7ea7\u63a7\u5236\u7ea7\u6b21", "AcctControlLevelCheckPlugin_1", "imsc-dmw-platform", new Object[0]));
    }
}
