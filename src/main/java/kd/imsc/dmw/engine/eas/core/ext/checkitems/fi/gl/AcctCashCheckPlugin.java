/*
 * Checks the FISCASH flag through the shared hierarchy comparison, labelled by the string loaded
 * in the constructor.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.dataentity.resource.ResManager;

public class AcctCashCheckPlugin extends AbstractAcctCheckPlugin {

    /**
     * The inner join on FParentID limits this to accounts that have a parent account, and any
     * FISCASH difference is reported.
     */
    private static final String SAME_ORG_SQL = "SELECT a.fid,a.fnumber,a.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum " +
            " FROM T_BD_AccountView a " +
            "INNER JOIN T_BD_AccountView p ON a.FParentID = p.FID " +
            "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID " +
            " WHERE a.FISCASH <> p.FISCASH";

    /**
     * Pairs each account with the same-numbered account of its company's parent company in the
     * same account table, and the WHERE conditions drop unmatched accounts.
     */
    private static final String SAME_ACCT_SQL = "SELECT a.fid,a.fnumber,a.fname_l2,o.fname_l2 as orgname,o.fnumber as orgnum " +
            " FROM T_BD_ACCOUNTVIEW AS a LEFT JOIN T_ORG_COMPANY AS o ON a.FCOMPANYID = o.fid " +
            "LEFT JOIN T_BD_ACCOUNTVIEW AS p_acc ON p_acc.FCOMPANYID = o.FPARENTID AND p_acc.FNUMBER = a.FNUMBER" +
            " WHERE  a.FACCOUNTTABLEID  = p_acc.FACCOUNTTABLEID " +
            " AND  a.FISCASH <> p_acc.FISCASH AND p_acc.FNUMBER IS NOT NULL ";

    public AcctCashCheckPlugin() {
        super(SAME_ORG_SQL, SAME_ACCT_SQL,
                ResManager.loadKDString("现金科目", "AcctCashCheckPlugin_0", "imsc-dmw-platform"));
    }
}
