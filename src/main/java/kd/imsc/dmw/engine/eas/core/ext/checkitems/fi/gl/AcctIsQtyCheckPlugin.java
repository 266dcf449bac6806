package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.dataentity.resource.ResManager;

/**
 *
 * 科目检查：数量核算
 * 上下级数量核算不一致
 * 查询上级勾选了数量核算而下级未勾选的科目
 */
public class AcctIsQtyCheckPlugin extends AbstractAcctCheckPlugin {

    /**
     * b is the child, and each child b whose fisqty is set but not '1' is reported.
     * A child with null fisqty is not counted.
     */
    private static final String SAME_ORG_SQL = "SELECT b.fid,b.fnumber,b.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum FROM T_BD_ACCOUNTVIEW a " +
            "left join T_BD_ACCOUNTVIEW b on a.fid = b.FPARENTID " +
            "left join T_Org_BaseUnit as c on c.fid = b.FCOMPANYID  " +
            "where a.fisqty = '1' and b.fisqty != '1'";

    /**
     * Reports only cases where the parent company's same-numbered account has quantity accounting
     * on and this one differs.
     */
    private static final String SAME_ACCT_SQL = "select a.fid,a.fnumber,a.fname_l2,o.fname_l2 as orgname,o.fnumber as orgnum  " +
            "from T_BD_ACCOUNTVIEW as a left join T_ORG_COMPANY as o on a.FCOMPANYID  = o.fid " +
            "left join T_BD_ACCOUNTVIEW as p_acc ON p_acc.FCOMPANYID = o.FPARENTID AND p_acc.FNUMBER = a.FNUMBER WHERE " +
            "a.FACCOUNTTABLEID  = p_acc.FACCOUNTTABLEID AND a.fisqty <> p_acc.fisqty AND p_acc.fisqty = '1' AND p_acc.FNUMBER IS NOT NULL";

    public AcctIsQtyCheckPlugin() {
        super(SAME_ORG_SQL, SAME_ACCT_SQL, ResManager.loadKDString("\u6570\u91cf\u6838\u7b97", "AcctIsQtyCheckPlugin_0", "imsc-dmw-platform", new Object[0]));
    }

}
