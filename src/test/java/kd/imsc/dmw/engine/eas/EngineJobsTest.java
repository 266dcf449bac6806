/*
 * Runs the engine's scheduled tasks end to end. Each test loads its JSON data and optional SQL
 * file from RES and dispatches a task class with the parameter map its form would build. It then
 * waits for every task and checks the task's failure state, progress and JSON data, along with the
 * records the task saved. The static helpers here are imported by EngineRulesTest, so changing
 * their signatures affects both classes.
 */
package kd.imsc.dmw.engine.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.plugin.formplugin.schedule.task.BalanceCheckdataTask;
import kd.imsc.dmw.plugin.formplugin.schedule.task.CheckItemRepairTask;
import kd.imsc.dmw.plugin.formplugin.schedule.task.CheckItemTask;
import kd.imsc.dmw.plugin.formplugin.schedule.task.CheckItemValidateTask;
import kd.imsc.dmw.plugin.formplugin.schedule.task.EasObtainDataTask;
import kd.imsc.dmw.plugin.formplugin.schedule.task.IscDataDeployTask;
import kd.imsc.dmw.plugin.formplugin.schedule.task.MigrateItemTask;
import kd.imsc.dmw.plugin.formplugin.schedule.task.PushReportTask;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import standin.Host;
import standin.LocalFiles;
import standin.Tasks;

/** The engine's background tasks (C6-C9, C11, C4, D1, E1), dispatched with the parameters their forms build. */
class EngineJobsTest {
    /**
     * Relative path, resolved against the working directory, so the tests must run from the
     * project root.
     */
    static final String RES = "src/test/resources/engine/";

    /** Starts afresh with the input files (either may be null). */
    static void start(String data, String source) {
        Host.reset();
        // A null file name passes null through rather than RES + "null"; the middle argument is
        // always null in these tests.
        Host.start(data == null ? null : RES + data, null, source == null ? null : RES + source);
    }

    /** Dispatches a task as its form does and waits for it; returns its info. */
    static TaskInfo dispatch(Class<?> task, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        // The job carries only the task class name and the parameter map, as the form's dispatch
        // does.
        job.setTaskClassname(task.getName());
        job.setParams(params);
        String id = ScheduleServiceHelper.dispatch(job);
        // Fails the test when the tasks have not all ended within the limit, rather than reading a
        // half-finished task.
        assertTrue(Tasks.awaitAll(60_000));
        // The task is queried by its dispatch id after it has ended, so progress, data and failure
        // reflect the end state.
        return ScheduleServiceHelper.queryTask(id);
    }

    static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            // Arguments alternate key and value: params("a", 1, "b", 2) gives {a=1, b=2}. Keys
            // must be Strings, an odd count throws ArrayIndexOutOfBoundsException, and the HashMap
            // keeps no order.
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    static DynamicObject project() {
        // Always project 1, reloaded on each call so it shows what the tasks saved.
        return BusinessDataServiceHelper.loadSingle(1L, "dmw_migrateproject_eas");
    }

    static DynamicObject projectRow(long projectId, int row) {
        // Reloads project projectId and takes the execution entry at that index, in entry order.
        return BusinessDataServiceHelper.loadSingle(projectId, "dmw_migrateproject_eas").getDynamicObjectCollection("treeentryentity").get(row);
    }

    static DynamicObject checkRow(int row) {
        // Row index into project 1's check entries, read after a fresh load.
        return project().getDynamicObjectCollection("checktreeentryentity").get(row);
    }

    @Test
    void checkRunWritesEachRowsStatusAndTheProjectStatus() {
        start("checks.json", "checks.sql");
        // Three check items run against link 11 for project 1; the form ids name the entities the
        // task reads and writes.
        TaskInfo task = dispatch(CheckItemTask.class, params("checkitemids", Arrays.asList(101L, 102L, 103L),
            "dblinkid", 11L, "projectid", 1L, "projectFormId", "dmw_migrateproject_eas",
            "checkitemFormId", "dmw_migratecheckitem_eas", "guideFormId", "dmw_migrateuserguide_eas"));
        // The failure reason is the assertion message, so a failed run shows why.
        assertFalse(task.isFailure(), task.getFailureReason());
        assertEquals(100, task.getProgress());
        DynamicObject project = project();
        Map<Object, String> statuses = new HashMap<>();
        for (DynamicObject row : project.getDynamicObjectCollection("checktreeentryentity")) {
            // Keyed by the referenced check item's key, so the map does not depend on entry order.
            statuses.put(row.getDynamicObject("checkitem").getPkValue(), row.getString("checkstatus"));
        }
        // The expected text relies on HashMap printing 101, 102, 103 in that order: with 16
        // buckets their indexes are 5, 6 and 7.
        assertEquals("{101=C, 102=D, 103=D}", statuses.toString());
        assertTrue(project.getDynamicObjectCollection("checktreeentryentity").get(0).getString("checkdetail").contains("BB01"));
        assertEquals("C", project.getString("projectstatus"));
        // The task data echoes the item ids back as a JSON array.
        assertEquals("[101,102,103]", JSON.parseObject(task.getData()).getString("checkitemids"));
    }

    @Test
    void checkTestOfOneItemFeedsItsResultWithoutWriting() {
        start("checks.json", "checks.sql");
        // taskTypeObj goes in through taskData and is expected back unchanged in the task data.
        Map<String, Object> taskData = params("taskTypeObj", "checkbar");
        TaskInfo task = dispatch(CheckItemValidateTask.class, params("checkitemids", Arrays.asList(101L), "dblinkid", 11L,
            "batch", "", "repairIds", "", "repairlogid", "", "taskData", taskData, "checkitemFormId", "dmw_migratecheckitem_eas"));
        Map<String, Object> data = JSON.parseObject(task.getData());
        assertEquals("checkbar", data.get("taskTypeObj"));
        // checkResultResponse is a JSON string inside the JSON data, so it is parsed a second time
        // into CheckItemLog.
        CheckItemLog log = JSON.parseObject((String) data.get("checkResultResponse"), CheckItemLog.class);
        assertEquals("B", log.getStatus());
        assertEquals("{\"price\":4,\"amt\":4}", JSON.toJSONString(log.getParamMap().get("CNY")));
        // The first check row is expected to still read "F" after the run, so validating one item
        // leaves the project's check rows as they were.
        assertEquals("F", project().getDynamicObjectCollection("checktreeentryentity").get(0).getString("checkstatus"));
    }

    /** The one-key repair as the guide's progress page dispatches it. */
    static TaskInfo repair(long checkItem, long repairId, CheckItemLog checkLog) {
        // The check log travels as a JSON string; checkresult, checkdetail and row 0 are fixed,
        // and only the item, the repair id and the log vary.
        return dispatch(CheckItemRepairTask.class, params("projectid", 1L, "dblinkid", 11L, "taskId", "",
            "repairIds", Arrays.asList(repairId), "checkresult", "C", "checkdetail", "精度不同",
            "taskData", params("taskTypeObj", "repairbar"), "checkItemLog", JSON.toJSONString(checkLog), "row", 0,
            "checkitemids", Arrays.asList(checkItem), "checkitemFormId", "dmw_migratecheckitem_eas"));
    }

    @Test
    void repairByMicroServiceSavesItsLogAndFeedsTheResult() {
        // No SQL source file, unlike the plugin repair test below.
        start("checks.json", null);
        TaskInfo task = repair(102L, 1021L, new CheckItemLog(false, "x"));
        Map<String, Object> data = JSON.parseObject(task.getData());
        assertEquals("A", data.get("repairstatus"));
        assertEquals("已修复2条", data.get("repairlog"));
        // String.valueOf of the parsed JSON array prints as "[102]".
        assertEquals("[102]", String.valueOf(data.get("checkitemids")));
        // The saved repair log is found through the repairlogid the task returns, and it records
        // two successes against item 102.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(data.get("repairlogid"), "dmw_migraterepairlog_eas");
        assertEquals(2, log.getInt("successcount"));
        assertEquals(102L, log.getLong("checkitem"));
    }

    @Test
    void repairByPluginChangesTheDataAndTheProjectRowsRepairStatus() {
        start("checks.json", "checks.sql");
        CheckItemLog checkLog = new CheckItemLog(false, "精度不同");
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("CNY", params("price", 4));
        // Under "CNY" the log carries {price=4}, and the test expects it to end up as currency
        // 21's priceprecision "4".
        checkLog.setParamMap(paramMap);
        TaskInfo task = repair(101L, 1011L, checkLog);
        assertEquals("A", JSON.parseObject(task.getData()).get("repairstatus"));
        assertEquals("4", BusinessDataServiceHelper.loadSingle(21L, "bd_currency").getString("priceprecision"));
        assertEquals("A", project().getDynamicObjectCollection("checktreeentryentity").get(0).getString("repairstatus"));
    }

    /** The migration run as the guide dispatches it: every row dispatched (F), its status before kept. */
    static TaskInfo migrate(long projectId, Long... entryIds) {
        // Every entry starts with the old status "A", passed as migOldStatus so the task can keep
        // the prior state.
        Map<Long, Object> old = new HashMap<>();
        for (Long id : entryIds) {
            old.put(id, "A");
        }
        // Apart from the project and its entry ids, the parameters are the same fixed values for
        // every migration test.
        return dispatch(MigrateItemTask.class, params("migrateEntryIds", Arrays.asList(entryIds), "migOldStatus", old,
            "dblinkid", 11L, "projectid", projectId, "migratemodel", "1", "projectFormId", "dmw_migrateproject_eas",
            "guideFormId", "dmw_migrateuserguide_eas", "companyNumber", "*", "companyNumberArray", "",
            "fromPeriodNumber", "2024-01", "fromBillDate", "2024-01-01"));
    }

    static String rowStatuses(long projectId) {
        StringBuilder s = new StringBuilder();
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(projectId, "dmw_migrateproject_eas")
            .getDynamicObjectCollection("treeentryentity")) {
            // Builds "id=status" pairs in entry order with spaces between, trimmed at the end: for
            // example "61=C 62=C 63=B".
            s.append(row.getPkValue()).append('=').append(row.getString("migratestatus")).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    void migrationRunsDataCopyFlowAndManualRowsAndSetsTheProjectStatus() {
        start("migrate.json", null);
        TaskInfo task = migrate(1L, 61L, 62L, 63L);
        assertFalse(task.isFailure(), task.getFailureReason());
        assertEquals(100, task.getProgress());
        assertEquals("61=C 62=C 63=B", rowStatuses(1L));
        DynamicObject row = project().getDynamicObjectCollection("treeentryentity").get(0);
        // A first row that ran through the data-copy flow is expected to have an execution id
        // recorded.
        assertTrue(row.getLong("iscexcutionid") > 0);
        assertEquals("E", project().getString("projectstatus"));
    }

    /**
     * The push reads the report's sheets with GcExcel, whose licence key the code keeps encrypted; the stand-in
     * decodes nothing, so the library refuses the key and the push ends with that refusal in failmsg.
     */
    @Test
    void reportPushOfAFinancialReportEndsWithTheSpreadsheetLibrarysLicenceRefusal() throws Exception {
        start("report.json", null);
        // Builds an in-memory xlsx with one sheet "BS01" holding one cell, so the push has a real
        // workbook to open.
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            book.createSheet("BS01").createRow(0).createCell(0).setCellValue("货币资金");
            book.write(xlsx);
        }
        String url = LocalFiles.saveTemp("R01.xlsx", new ByteArrayInputStream(xlsx.toByteArray()));
        // The file is hung on report 501's "attachmentpanelap", the same panel key FileUtils uses,
        // which is where the push looks for it.
        AttachmentServiceHelper.upload("dmw_fi_report_eas", 501L, "attachmentpanelap",
            Arrays.asList(params("name", "R01.xlsx", "url", url, "type", "xlsx")));
        TaskInfo task = dispatch(PushReportTask.class, params("pushRecordId", 601L, "pushRecordEntryIdList", Arrays.asList(611L),
            "bcmmodelid", 401L, "bcmmodelnumber", "M01", "bcmmodelname", "合并体系", "reporttype", "1", "btnclose", true));
        assertTrue(task.isFailure());
        // The message sits one level down, in failmsg.failmsg of the task data.
        String failMsg = JSON.parseObject(task.getData()).getJSONObject("failmsg").getString("failmsg");
        assertTrue(failMsg.contains("Invalid license key"), failMsg);
        // No bcm_reportentity row is written when the push fails.
        assertEquals(0, BusinessDataServiceHelper.load("bcm_reportentity", "id", null).length);
    }

    @Test
    void easDataFetchStoresTheSourceOrganisationsInPages() {
        start("fetch.json", "fetch.sql");
        String sql = "select a.Fid,a.FNumber,a.FName_L2,b.FLAYERTYPEID,c.FNAME_L2 as typename from T_ORG_BASEUNIT as a "
            + "left join T_Org_Admin as b on a.fid=b.fid left join T_ORG_LAYERTYPE as c on b.FLAYERTYPEID =c.FID where a.FIsUnion = '0'";
        // countsql is null. xhFields and easFields pair by position, so fnumber fills number and
        // typename fills orgform; that is why each org prints as number, name and type.
        TaskInfo task = dispatch(EasObtainDataTask.class, params("sql", sql, "countsql", null, "dbLinkId", 11L,
            "eastablename", "dmw_eas_org", "xhFields", "[\"easfid\",\"number\",\"name\",\"abbrname\",\"orgform\"]",
            "easFields", "[\"fid\",\"fnumber\",\"fname_l2\",\"fsimplename\",\"typename\"]"));
        assertEquals("{\"errmsg\":\"\",\"percent\":100}", task.getData());
        StringBuilder orgs = new StringBuilder();
        // Loaded in "number" order, so O1 comes before O2 in the expected text.
        for (DynamicObject org : BusinessDataServiceHelper.load("dmw_eas_org", "id", null, "number")) {
            orgs.append(org.getString("number")).append(org.getString("name")).append(org.getString("orgform")).append(' ');
        }
        assertEquals("O1华东公司公司 O2华南公司公司", orgs.toString().trim());
    }

    @Test
    void integrationResourceDeploySubscribesAndDeploysEachSchemeReportingTheFailedOnes() {
        start("deploy.json", null);
        // schemeIdMap keys the package id, as text, to its list of scheme ids.
        Map<String, Object> schemes = params("801", Arrays.asList("901", "902"));
        TaskInfo task = dispatch(IscDataDeployTask.class, params("packageIdList", Arrays.asList(801L), "schemeIdMap", schemes,
            "sum_cache", 2));
        Map<String, Object> data = JSON.parseObject(task.getData());
        // With two schemes, 50 percent and a remaining schemeIdList of [902] mean one scheme
        // deployed and one failed.
        assertEquals(50, data.get("percent"));
        assertEquals("[]", String.valueOf(data.get("packageIdList")));
        assertEquals("[902]", String.valueOf(data.get("schemeIdList")));
        assertTrue(String.valueOf(data.get("errMsg")).startsWith("部署失败"));
    }

    @Test
    void balanceCheckStartsThePresetFlowAndFeedsBackItsFailure() {
        start("balance.json", null);
        TaskInfo task = dispatch(BalanceCheckdataTask.class, params("orgNumberList", Arrays.asList("O1"), "easorg", params(),
            "booktypenumber", "01", "startperiodnumber", "2024-01", "endperiodnumber", "2024-03", "checkcurrencynumber", "BB01"));
        // The task itself does not fail; the balance query's failure comes back in errormsg
        // instead.
        assertFalse(task.isFailure());
        assertEquals("EAS余额表查询失败：期间不存在", JSON.parseObject(task.getData()).get("errormsg"));
        DynamicObject flow = BusinessDataServiceHelper.load("isc_sf_proc_inst", "inputs", null)[0];
        // The flow's inputs are the org list, book type, start and end period and currency, with
        // the task's own id last.
        assertEquals("[[\"O1\"],\"01\",\"2024-01\",\"2024-03\",\"BB01\",\"" + task.getId() + "\"]", flow.getString("inputs"));
    }
}
