/*
 * Tests the rules the jobs depend on: paging of source queries, the order of migration rows, the
 * roll-up of project status, progress arithmetic, locking of check items, and replacement of
 * pushed reports on retry. The data setup and dispatch helpers come from EngineJobsTest.
 */
package kd.imsc.dmw.engine.eas;

import static kd.imsc.dmw.engine.eas.EngineJobsTest.dispatch;
import static kd.imsc.dmw.engine.eas.EngineJobsTest.migrate;
import static kd.imsc.dmw.engine.eas.EngineJobsTest.params;
import static kd.imsc.dmw.engine.eas.EngineJobsTest.project;
import static kd.imsc.dmw.engine.eas.EngineJobsTest.rowStatuses;
import static kd.imsc.dmw.engine.eas.EngineJobsTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.eas.action.impl.reportpush.ReportPushCallable;
import kd.imsc.dmw.engine.eas.core.config.ReportPushConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;
import kd.imsc.dmw.engine.eas.core.progress.MigrateProgress;
import kd.imsc.dmw.helper.eas.EasQueryHelper;
import kd.imsc.dmw.helper.lock.BizLocker;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideExcuteHelper;
import kd.imsc.dmw.plugin.formplugin.schedule.task.CheckItemTask;

/** The rules the engine's jobs rest on. */
class EngineRulesTest {

    @Test
    void sourceQueriesArePagedByIdAThousandRowsAtATimeUpToTenPages() {
        start("checks.json", "paging.sql");
        List<Map<String, Object>> rows = EasQueryHelper.queryEasData(11L, "select a.FID, a.FNumber from T_ORG_BaseUnit as a");
        // The result stops at 10000 rows, ten pages of 1000, even though the source holds more.
        assertEquals(10000, rows.size());
        assertEquals("F000001", rows.get(0).get("fid"));
        // The first and last ids show that the pages follow one another in id order with no gaps
        // or repeats.
        assertEquals("F010000", rows.get(9999).get("fid"));
        List<Object> ids = new IscServiceImpl(11L).pageQuery(
            "select a.FID from T_ORG_BaseUnit as a where a.FNumber like 'O1%'", true);
        // pageQuery with true returns the ids of every matching row across pages; the expected
        // total is 1612.
        assertEquals(1 + 10 + 100 + 1000 + 501, ids.size());
    }

    @Test
    void executionRowsRunByNumericOrderAndAFailedGroupStopsTheLaterOnes() {
        start("migrate.json", null);
        migrate(2L, 71L, 72L);
        // Row 71 keeps its old status "A" while 72 ends "D", which carries the failure.
        assertEquals("71=A 72=D", rowStatuses(2L));
        DynamicObject failed = EngineJobsTest.projectRow(2L, 1);
        assertTrue(failed.getString("migratelog").contains("目标字段缺失"), failed.getString("migratelog"));
    }

    @Test
    void projectStatusRollsUpFromTheExecutionRows() {
        start("migrate.json", null);
        // Each case is {row 0 status, status of rows 1 and 2, expected project status}: {"C", "D",
        // "F"} sets row 0 to C and rows 1 and 2 to D, and expects F.
        String[][] cases = {{"C", "G", "G"}, {"C", "A", "H"}, {"C", "D", "F"}, {"B", "C", "E"}, {"A", "A", "F"}};
        for (String[] c : cases) {
            DynamicObject project = project();
            List<DynamicObject> rows = project.getDynamicObjectCollection("treeentryentity");
            rows.get(0).set("migratestatus", c[0]);
            rows.get(1).set("migratestatus", c[1]);
            rows.get(2).set("migratestatus", c[1]);
            // Saved before each call, because updateProjectStatus reloads project 1 by id.
            SaveServiceHelper.save(new DynamicObject[] {project});
            // Arrays.toString(c) as the message names the case that failed.
            assertEquals(c[2], MigrateUserGuideExcuteHelper.updateProjectStatus(1L, "dmw_migrateproject_eas")
                .getString("projectstatus"), Arrays.toString(c));
        }
    }

    @Test
    void progressIsTheProcessorsWeightPlusTheActionsShareOfItsItems() {
        MigrateProgress progress = new MigrateProgress("t", 20);
        // The processor has weight 20; the action has weight 80 spread over 4 items.
        ActionProgress action = new ActionProgress(80, progress, 4);
        assertEquals(0, progress.getProgress());
        progress.start();
        assertEquals(20, progress.getProgress());
        action.updateComplete(1);
        // 20 + 80 * 1 / 4 = 40.
        assertEquals(40, progress.getProgress());
        action.addComplete(9);
        // addComplete(9) on 4 items stops at 4, so progress reaches 20 + 80 = 100 and goes no
        // further.
        assertEquals(4, action.getComplete());
        assertEquals(100, progress.getProgress());
    }

    @Test
    void checksOfAnItemLockedElsewhereFailWithTheHolderAndWriteNothing() {
        start("checks.json", "checks.sql");
        // The lock on check item 101 is taken before the dispatch and held until close.
        BizLocker lock = BizLocker.create().doLock(101L, "dmw_migratecheckitem_eas");
        Map<String, Object> params = params("checkitemids", Arrays.asList(101L, 102L), "dblinkid", 11L, "projectid", 1L,
            "projectFormId", "dmw_migrateproject_eas", "checkitemFormId", "dmw_migratecheckitem_eas");
        TaskInfo task = dispatch(CheckItemTask.class, params);
        assertTrue(task.isFailure());
        // The error names the lock's holder, and check row 0 keeps "F": nothing is written while
        // the lock is held.
        assertTrue(String.valueOf(JSON.parseObject(task.getData()).get("errorMessage")).contains(":1正在PC端编辑该记录"));
        assertEquals("F", EngineJobsTest.checkRow(0).getString("checkstatus"));
        lock.close();
        // After the lock is released the same parameters succeed and row 0 turns "C".
        assertTrue(!dispatch(CheckItemTask.class, params).isFailure());
        assertEquals("C", EngineJobsTest.checkRow(0).getString("checkstatus"));
    }

    @Test
    void aPushedReportUpdatesItsRecordAndIsReplacedNotDuplicatedOnRetry() {
        start("report.json", null);
        MigrateContext context = new MigrateContext();
        context.setTaskId("t");
        context.setProgressController(new MigrateProgress("t", 20));
        ReportPushConfig config = new ReportPushConfig(601L, 611L, 501L, "1");
        config.setModel(401L);
        config.setEntity(411L);
        // One spreadjson entry for template 416, which the saved report is expected to carry.
        config.setSpreadjsonList(Arrays.asList(Collections.singletonMap(416L, "base64json")));
        // Runs the push twice; both runs must succeed.
        for (int run = 0; run < 2; run++) {
            assertTrue(new ReportPushCallable(Arrays.asList(config), context).call().get(0).isSuccess());
        }
        DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_reportentity", "id", null);
        // Still a single report after two runs: the retry replaces the report rather than adding
        // another.
        assertEquals(1, reports.length);
        assertEquals(416L, reports[0].getLong("template"));
        DynamicObject record = BusinessDataServiceHelper.loadSingle(601L, "dmw_reportpushrecord");
        // The record ends with status "3" and progress "1/1"; its entry points to the new report,
        // and source report 501 is marked as pushed.
        assertEquals("3", record.getString("pushstatus"));
        assertEquals("1/1", record.getString("pushgrogress"));
        assertEquals(String.valueOf(reports[0].getPkValue()), record.getDynamicObjectCollection("entryentity").get(0).getString("bcmreportid"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(501L, "dmw_fi_report_eas").getString("ispushreport"));
    }
}
