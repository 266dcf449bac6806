/*
 * Copies each check item's single migration object and migration module from t_dmw_checkitem_eas
 * into the multi-value tables t_dmw_checkitem_easobj and t_dmw_checkitem_easmodule, as an upgrade
 * step run before SQL execution. It first checks both target tables and does nothing if either
 * already has rows, so once rows exist a later run inserts nothing. Otherwise it reads the source
 * rows into a map, reserves primary keys, builds two parameter lists and inserts both batches in
 * one new transaction, reporting any failure through the returned result rather than throwing.
 */
package kd.imsc.dmw.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 核查项多列基础资料 数据迁移
 */
public class MigrateCheckItemUpgradeServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        Map<String, List<String>> checkIdMap = new HashMap<>(8);

        String mulModuleSql = "SELECT distinct fid FROM t_dmw_checkitem_easmodule";
        String mulObjSql = "SELECT distinct fid FROM t_dmw_checkitem_easobj";
        try (DataSet idDataSet1 = DB.queryDataSet(MigrateCheckItemUpgradeServiceImpl.class.getName(), DBRoute.of("imsc"), mulModuleSql);
             DataSet idDataSet2 = DB.queryDataSet(MigrateCheckItemUpgradeServiceImpl.class.getName(), DBRoute.of("imsc"), mulObjSql)) {
            // If either multi-value table has any row, the migration counts as done and success is
            // returned with no inserts.
            if (idDataSet1.hasNext() || idDataSet2.hasNext()) {
                return upgradeResult;
            }
        }

        // An item is selected when at least one side is set, so the other side can still be 0 or
        // null; the loop below checks each side on its own.
        String checkSql = "SELECT fid,fmigrationobject,fmigrationmodule FROM t_dmw_checkitem_eas " +
                "WHERE (fmigrationobject != 0 AND fmigrationobject IS NOT NULL) " +
                "OR (fmigrationmodule != 0 AND fmigrationmodule IS NOT NULL)";
        try (DataSet idDataSet = DB.queryDataSet(MigrateCheckItemUpgradeServiceImpl.class.getName(), DBRoute.of("imsc"), checkSql)) {
            while (idDataSet.hasNext()) {
                Row checkItem = idDataSet.next();
                List<String> tempList = new ArrayList<>(2);
                // The list keeps the object at position 0 and the module at position 1, and the
                // loop reads them back by these positions.
                tempList.add(checkItem.getString("fmigrationobject"));
                tempList.add(checkItem.getString("fmigrationmodule"));
                checkIdMap.put(checkItem.getString("fid"), tempList);
            }
        }
        // 批量获取ids
        long[] moduleIdArray = DB.genLongIds("t_dmw_checkitem_easmodule", checkIdMap.size());
        long[] objIdArray = DB.genLongIds("t_dmw_checkitem_easobj", checkIdMap.size());
        // 批量插入对应表
        String insertObjSql = "INSERT INTO t_dmw_checkitem_easobj (fpkid, fid, fbasedataid) VALUES (?,?,?) ";
        String insertModuleSql = "INSERT INTO t_dmw_checkitem_easmodule (fpkid, fid, fbasedataid) VALUES (?,?,?)";
        List<Object[]> objParams = new ArrayList<>(8);
        List<Object[]> moduleParams = new ArrayList<>(8);
        int index = 0;
        for (Map.Entry<String, List<String>> map : checkIdMap.entrySet()) {
            String id = map.getKey();
            List<String> idList = map.getValue();

            String mulModuleId = String.valueOf(moduleIdArray[index]);
            String moduleId = idList.get(1);
            // A check item may have only one of the two set: an empty side gets no row.
            if (moduleId != null && !"0".equals(moduleId)) {
                Object[] tempModule = new Object[]{Long.valueOf(mulModuleId), Long.valueOf(id), Long.valueOf(moduleId)};
                moduleParams.add(tempModule);
            }

            // Index moves forward only here, after the module key is taken, so both arrays are
            // read at the same position for the same item.
            String mulObjId = String.valueOf(objIdArray[index++]);
            String objId = idList.get(0);
            if (objId != null && !"0".equals(objId)) {
                Object[] tempObj = new Object[]{Long.valueOf(mulObjId), Long.valueOf(id), Long.valueOf(objId)};
                objParams.add(tempObj);
            }
        }
        try (TXHandle handle = TX.requiresNew()) {
            // With no parameters at all, no batch is sent.
            if (!objParams.isEmpty() || !moduleParams.isEmpty()) {
                try {
                    // Both batches share the new transaction, so a failure in the module batch
                    // also rolls back the object rows.
                    DB.executeBatch(DBRoute.of("imsc"), insertObjSql, objParams);
                    DB.executeBatch(DBRoute.of("imsc"), insertModuleSql, moduleParams);
                } catch (Exception e) {
                    // 标记当前事务回滚
                    handle.markRollback();
                    // Only the exception message is kept in the result, and success is set to
                    // false.
                    upgradeResult.setLog(e.getMessage());
                    upgradeResult.setSuccess(false);
                }
            }
        }
        return upgradeResult;
    }

}
