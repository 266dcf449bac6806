/*
 * Configures the FISOUTDAILYACCOUNT consistency check for the shared account-check base class. It
 * supplies the base class with two queries and a localized check name, and adds no extra
 * verification of its own. One query compares each account with its direct parent, and the other
 * compares it with the same-numbered account in the parent company.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>
 *
 * 出日记账:
 *   1.系统中存在上级出日记账而下级会计科目未勾选出日记账
 *
 * </p>
 *
 * @header AcctRegisterJournalCheckPlugin
 */
public class AcctRegisterJournalCheckPlugin extends AbstractAcctCheckPlugin {

    /**
     * An account is returned only when its parent has FISOUTDAILYACCOUNT '1' and the child's value
     * differs. Accounts without a parent are dropped by the INNER JOIN.
     */
    private static final String SAME_ORG_SQL = "SELECT a.fid,"
            + "a.fnumber,"
            + "a.fname_l2,"
            + "c.fname_l2 as orgname,"
            + "c.fnumber as orgnum "
            + "FROM T_BD_AccountView a "
            + "INNER JOIN T_BD_AccountView p ON a.FParentID = p.FID "
            + "left join T_Org_BaseUnit as c "
            + "on c.fid = a.FCOMPANYID  "
            + "WHERE a.FISOUTDAILYACCOUNT <> p.FISOUTDAILYACCOUNT "
            + "and p.FISOUTDAILYACCOUNT ='1'";
    /**
     * Compares each account with the account of the same number and account table in its company's
     * parent company. The WHERE conditions on p_acc exclude accounts that have no such
     * counterpart.
     */
    private static final String SAME_ACCT_SQL = "SELECT a.fid,"
            + "a.fnumber,"
            + "a.fname_l2,"
            + "o.fname_l2 as orgname,"
            + "o.fnumber as orgnum  "
            + "FROM T_BD_ACCOUNTVIEW AS a LEFT JOIN T_ORG_COMPANY"
            + " AS o ON a.FCOMPANYID = o.fid LEFT JOIN T_BD_ACCOUNTVIEW AS p_acc ON p_acc.FCOMPANYID = o.FPARENTID "
            + "AND p_acc.FNUMBER = a.FNUMBER  "
            + "WHERE a.FACCOUNTTABLEID  = p_acc.FACCOUNTTABLEID AND "
            + " a.FISOUTDAILYACCOUNT  <> p_acc.FISOUTDAILYACCOUNT "
            + "AND p_acc.FISOUTDAILYACCOUNT = '1' "
            + "AND p_acc.FNUMBER IS NOT NULL";

    public AcctRegisterJournalCheckPlugin() {
       super(SAME_ORG_SQL, SAME_ACCT_SQL,
                ResManager.loadKDString("出日记账", "AcctRegisterJournalCheckPlugin_0", "imsc-dmw-platform"));
    }
}
