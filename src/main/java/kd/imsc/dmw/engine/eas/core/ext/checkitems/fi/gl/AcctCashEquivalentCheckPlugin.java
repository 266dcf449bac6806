/*
 * Checks the FISCASHEQUIVALENT flag through the shared hierarchy comparison and inherits the empty
 * specialVerify hook, so only the two queries run.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.dataentity.resource.ResManager;

public class AcctCashEquivalentCheckPlugin extends AbstractAcctCheckPlugin {

    /**
     * Child accounts whose flag differs from their parent account's are reported, whichever value
     * the parent holds.
     */
    private static final String SAME_ORG_SQL = "SELECT a.fid,a.fnumber,a.fname_l2,c.fname_l2 as orgname,c.fnumber as orgnum " +
            "FROM T_BD_AccountView a " +
            "INNER JOIN T_BD_AccountView p ON a.FParentID = p.FID left join T_Org_BaseUnit as c on c.fid = a.FCOMPANYID " +
            " WHERE a.FISCASHEQUIVALENT  <> p.FISCASHEQUIVALENT ";

    /**
     * Requires a same-numbered account in the parent company within the same account table, and
     * the final IS NOT NULL test excludes accounts without such a match.
     */
    private static final String SAME_ACCT_SQL = "SELECT a.fid,a.fnumber,a.fname_l2,o.fname_l2 as orgname,o.fnumber as orgnum " +
            " FROM T_BD_ACCOUNTVIEW AS a LEFT JOIN T_ORG_COMPANY AS o ON a.FCOMPANYID = o.fid " +
            "LEFT JOIN T_BD_ACCOUNTVIEW AS p_acc ON p_acc.FCOMPANYID = o.FPARENTID AND p_acc.FNUMBER = a.FNUMBER " +
            " WHERE a.FACCOUNTTABLEID  = p_acc.FACCOUNTTABLEID AND a.FISCASHEQUIVALENT  <> p_acc.FISCASHEQUIVALENT" +
            " AND p_acc.FNUMBER IS NOT NULL";

    public AcctCashEquivalentCheckPlugin() {
        super(SAME_ORG_SQL, SAME_ACCT_SQL,
                ResManager.loadKDString("现金等价物", "AcctCashEquivalentCheckPlugin_0", "imsc-dmw-platform"));
    }
}
