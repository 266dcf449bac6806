/*
 * Checks the FISALLOWCA flag through the shared hierarchy comparison and reports it under the
 * label loaded in the constructor.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.dataentity.resource.ResManager;

public class AcctAllowAddCheckPlugin extends AbstractAcctCheckPlugin {

    /**
     * Only children of a parent whose FISALLOWCA is '0' are reported, so a differing child under a
     * parent with any other value passes.
     */
    private static final String SAME_ORG_SQL = "SELECT a.fid,a.fnumber,a.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum " +
            "FROM T_BD_AccountView a " +
            "INNER JOIN T_BD_AccountView p ON a.FParentID = p.FID " +
            "left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID " +
            " WHERE a.FISALLOWCA <> p.FISALLOWCA " +
            " AND p.FISALLOWCA = '0'";

    /**
     * Compares each account with the account of the same number and account table in its company's
     * parent company, again only where the parent company's flag is '0'.
     */
    private static final String SAME_ACCT_SQL = "SELECT a.fid,a.fnumber,a.fname_l2,o.fname_l2 as orgname,o.fnumber as orgnum " +
            "FROM T_BD_ACCOUNTVIEW AS a LEFT JOIN T_ORG_COMPANY AS o ON a.FCOMPANYID = o.fid " +
            "LEFT JOIN T_BD_ACCOUNTVIEW AS p_acc ON p_acc.FCOMPANYID = o.FPARENTID AND p_acc.FNUMBER = a.FNUMBER AND p_acc.FISALLOWCA = '0' " +
            "WHERE  a.FACCOUNTTABLEID  = p_acc.FACCOUNTTABLEID  AND a.FISALLOWCA <> p_acc.FISALLOWCA AND p_acc.FNUMBER IS NOT NULL ";

    public AcctAllowAddCheckPlugin() {
        super(SAME_ORG_SQL, SAME_ACCT_SQL,
                ResManager.loadKDString("允许公司增加下级科目", "AcctAllowAddCheckPlugin_0", "imsc-dmw-platform"));
    }
}
