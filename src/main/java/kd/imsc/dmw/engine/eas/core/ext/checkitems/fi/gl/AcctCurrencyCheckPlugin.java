/*
 * Reports child accounts whose facctcurrency is not '0' while the upper account's is '0'. One
 * query works within a company and one across parent and child companies, and both go to
 * AbstractAcctCheckPlugin with a localized label.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.dataentity.resource.ResManager;

/**
 *
 * 科目检查：不合算外币
 * 上下级合算外币设置不一致
 * 查询上级科目不合算外币而下级科目合算外币的科目
 */
public class AcctCurrencyCheckPlugin extends AbstractAcctCheckPlugin {

    /**
     * Here b is the child, and each child b with a different setting is reported.
     */
    private static final String SAME_ORG_SQL = "SELECT b.fid,b.fnumber,b.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum FROM T_BD_ACCOUNTVIEW a " +
            "left join T_BD_ACCOUNTVIEW b on a.fid = b.FPARENTID " +
            "left join T_Org_BaseUnit as c on c.fid = b.FCOMPANYID  " +
            "where a.facctcurrency = '0' and b.FACCTCURRENCY != '0'";

    /**
     * The subquery uses top 1 to pick one same-number, same-table account of the parent company.
     * When none exists it yields null, the comparison with '0' is not true, and the account is
     * skipped.
     */
    private static final String SAME_ACCT_SQL = "select a.fid,a.fnumber,a.fname_l2,o.fname_l2 as orgname,o.fnumber as orgnum from T_BD_ACCOUNTVIEW a " +
            "left join T_ORG_COMPANY o on a.FCOMPANYID  = o.fid " +
            "where a.facctcurrency  != '0' and (select top 1 v.facctcurrency  from T_BD_ACCOUNTVIEW v where v.FCOMPANYID  = o.FPARENTID and v.FNUMBER  = a.fnumber AND v.FACCOUNTTABLEID  = a.FACCOUNTTABLEID) = '0'";

    public AcctCurrencyCheckPlugin() {
        super(SAME_ORG_SQL, SAME_ACCT_SQL, ResManager.loadKDString("\u4e0d\u5408\u7b97\u5916\u5e01", "AcctCurrencyCheckPlugin_0", "imsc-dmw-platform", new Object[0]));
    }

}
