/*
 * Copies the organisations held on universal conversion headers into an organisation entry for
 * each mapping row, as a one-time upgrade step that runs before an SQL script. The hook first
 * checks whether the target table already has rows, and returns success if it does. Otherwise it
 * reads the joined header, mapping and organisation rows, gives each copied row a freshly
 * generated key, and inserts the rows in batches inside a new transaction. A failure while copying
 * rolls back every batch already sent and reports the exception message as an unsuccessful result.
 */
package kd.imsc.dmw.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.CollectionUtils;

public class CommonMappingtUpgradeServiceImpl implements IUpgradeService {
    private static final String SPIT = ",";
    private static final String SELECT_ENTRYORG_DATA = "select fpkid from  t_dmw_univ_orgentry";
    private static final String INSERT_BILLHEAD_ORG = "insert into t_dmw_univ_orgentry (fpkid,fentryid,fbasedataid) values(?, ?, ?)";
    private static final String SELECT_BILLHEAD_ORG  = "select m.fid,m.fentryid,o.fbasedataid from t_dmw_universal_convert c left join t_dmw_univ_mapping m on c.fid = m.fid left join t_dmw_univ_org o on c.fid = o.fid";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result starts as success, so both the early return and a completed copy report
        // success; only the catch below clears it.
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);

        // Already migrated: nothing to do
        try (DataSet idDataSet = DB.queryDataSet(CommonMappingtUpgradeServiceImpl.class.getName(), DBRoute.of("imsc"), SELECT_ENTRYORG_DATA)) { 
            if (!idDataSet.isEmpty()) {
                return upgradeResult;
            }
        }

        // The migration check above runs outside this transaction, while every insert batch below
        // belongs to it, so a rollback undoes all of them together.
        TXHandle txHandle = TX.requiresNew();
        try {
            try (DataSet mappingRows = DB.queryDataSet(CommonMappingtUpgradeServiceImpl.class.getName(), DBRoute.of("imsc"), SELECT_BILLHEAD_ORG)) { 
                int batch = 5 * 1000;
                List<Object[]> allParams = new ArrayList<>(16);
                while (mappingRows.hasNext()) {
                    Row row = mappingRows.next();
                    Long entryId = row.getLong("fentryid");
                    Long basedataid = row.getLong("fbasedataid");
                    // the left joins give a header without mapping rows or without orgs: nothing to copy
                    if (entryId == null || basedataid == null) {
                        continue;
                    }
                    List<Object> list = new ArrayList<>(4);
                    // 生成分布式ID
                    long newFidsId = DB.genLongId("t_dmw_univ_orgentry");
                    list.add(newFidsId);
                    list.add(entryId);
                    list.add(basedataid);
                    allParams.add(list.toArray());

                    // Parameters are flushed only once the list grows past 5000, so each full
                    // batch holds 5001 rows; clearing the list afterwards keeps memory bounded.
                    if (allParams.size() > batch) {
                        DB.executeBatch(DBRoute.of("imsc"), INSERT_BILLHEAD_ORG, allParams);
                        allParams.clear();
                    }

                }

                if (CollectionUtils.isNotEmpty(allParams)) {
                    DB.executeBatch(DBRoute.of("imsc"), INSERT_BILLHEAD_ORG, allParams);
                    allParams.clear();
                }
            } catch (Exception ex) {
                txHandle.markRollback();
                upgradeResult.setLog(ex.getMessage());
                upgradeResult.setSuccess(false);
            }
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
        

        return upgradeResult;
    }

}
