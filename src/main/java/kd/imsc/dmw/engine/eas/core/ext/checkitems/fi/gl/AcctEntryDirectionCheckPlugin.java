/*
 * Reports accounts whose accrual direction (FAccrualDirection) differs from that of their upper
 * account, except where the upper account holds '10'. Both queries and a localized label are
 * passed to AbstractAcctCheckPlugin.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.dataentity.resource.ResManager;

/**
 *
 * 科目检查：发生额方向
 * 上下级科目发生额方向不一致
 * 查询上级发生额方向不为'10'时，与上级发生额方向不一致的科目
 */
public class AcctEntryDirectionCheckPlugin extends AbstractAcctCheckPlugin {
    /**
     * Inner join to the parent by FParentID, so top-level accounts are never compared.
     */
    private static final String SAME_ORG_SQL = "SELECT a.fid,a.fnumber,a.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum FROM T_BD_AccountView a " +
            "INNER JOIN T_BD_AccountView p ON a.FParentID = p.FID " +
            "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID  " +
            "WHERE a.FAccrualDirection <> p.FAccrualDirection  AND p.FAccrualDirection <> '10'";
    /**
     * The '10' and account-table tests sit in the LEFT JOIN's ON clause. An excluded parent leaves
     * p_acc null, and p_acc.FNUMBER IS NOT NULL then drops the row.
     */
    private static final String SAME_ACCT_SQL = "SELECT a.fid,a.fnumber,a.fname_l2,o.fname_l2 as orgname,o.fnumber as orgnum FROM T_BD_ACCOUNTVIEW AS a " +
            "LEFT JOIN T_ORG_COMPANY AS o ON a.FCOMPANYID = o.fid " +
            "LEFT JOIN T_BD_ACCOUNTVIEW AS p_acc " +
            "ON p_acc.FCOMPANYID = o.FPARENTID AND p_acc.FNUMBER = a.FNUMBER AND  a.FACCOUNTTABLEID  = p_acc.FACCOUNTTABLEID " +
            "AND  p_acc.FAccrualDirection <>'10' WHERE a.FAccrualDirection <> p_acc.FAccrualDirection AND p_acc.FNUMBER IS NOT NULL";

    public AcctEntryDirectionCheckPlugin() {
        super(SAME_ORG_SQL, SAME_ACCT_SQL, ResManager.loadKDString("\u53d1\u751f\u989d\u65b9\u5411", "AcctEntryDirectionCheckPlugin_0", "imsc-dmw-platform", new Object[0]));

    }
}
