/*
 * Runs the migration user guide over guide.json with checks.sql as the source. Launcher scripts
 * start checks, retries, repairs and migrations and wait for their background work. Every stored
 * id is P plus a small number, so project(n) and the other lookups add P. After a run, rows()
 * reduces the entry rows of a project to a sorted map from item number or object name to status,
 * optionally with a detail field. lastChecked() reads the check item ids from the schedule task
 * the project last stored. The tests compare these strings with the printed form output.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import standin.Launcher;
import standin.Store;

/** Jobs C6-C9: checks, check test, repairs and the migration run, from the user guide and its dialogs. */
class GuideRunsJobsTest {
    static final String RES = "src/test/resources/guideruns/";
    /**
     * Base added to every small id in the data. For example, P + 21 is the currency and P + 101 is
     * the check item printed as 180000000000000101.
     */
    static final long P = 180000000000000000L;

    /**
     * Every call loads the same data and source, so each script starts from the same projects.
     */
    static String run(String script) {
        return Launcher.run(script, "--data", RES + "guide.json", "--source", RES + "checks.sql");
    }

    static DynamicObject project(long id) {
        return Store.get("dmw_migrateproject_eas", P + id);
    }

    /** Row status (and detail) per check item or migration object of a stored project. */
    static String rows(long id, String entry, String status, String detail) {
        Map<String, String> rows = new HashMap<>();
        for (DynamicObject row : project(id).getDynamicObjectCollection(entry)) {
            // Check rows are keyed by the number of their check item and migration rows by
            // migrateobjectname. A row with neither gets the key null.
            Object key = row.get("checkitem") != null ? row.getDynamicObject("checkitem").getString("number") : row.get("migrateobjectname");
            // With detail null the value is the status alone. Otherwise it is status:detail, e.g.
            // D:A for check status D and repair status A.
            rows.put(String.valueOf(key), row.getString(status) + (detail == null ? "" : ":" + row.getString(detail)));
        }
        // A TreeMap sorts the keys, so the string is stable, e.g. {C01=E, C02=D, C04=E}.
        return new java.util.TreeMap<>(rows).toString();
    }

    /** The check items the project's last check task ran. */
    static String lastChecked(long id) {
        // The project stores the id of its check task. The task data is JSON, and its checkitemids
        // field is returned as text.
        String data = ScheduleServiceHelper.queryTask(project(id).getString("checktaskid")).getData();
        return JSON.parseObject(data).getString("checkitemids");
    }

    @Test
    void c6ChecksStartRetrySingleRowIgnoreBackgroundAndInterrupt() {
        // Starts a check, retries it, runs rows 1 and 0 singly, then ignores rows 0 and 2. The tip
        // asserted below shows that one single-row run is refused.
        String out = run("list dmw_migrateproject_eas\nlink number 0\ntab guidecontent tabpageap3\nclick startcheck\nwait\nprogress\nshow\n"
            + "click retrycheck\nwait\nprogress\nselect checktreeentryentity 1\nop check\n"
            + "select checktreeentryentity 0\nop check\nwait\nprogress\nop ignorecheck\n"
            + "select checktreeentryentity 2\nop ignorecheck\nshow\n");
        assertTrue(out.contains("checkstatus=C, checkdetail=EAS编码为BB01的币种精度与星瀚不同") && out.contains("checkstatus=D"), out);
        assertTrue(out.contains("label checkstatuslab = 检查不通过"), out);
        // split gives one more part than there are matches, so length - 1 counts the success
        // messages.
        assertEquals(2, out.split("success: 迁移项检查运行成功。").length - 1, out);
        assertTrue(out.contains("tip: 仅允许执行不通过或未开始检查项。"), out);
        // The last task ran only item P + 101, the row run singly last, not the whole list.
        assertEquals("[180000000000000101]", lastChecked(1), out);
        assertEquals("{C01=E, C02=D, C04=E}", rows(1, "checktreeentryentity", "checkstatus", null), out);
        assertEquals("D", project(1).getString("projectstatus"));
        // Ignoring C01 writes an ignore log that carries its number.
        assertEquals("C01", Store.load("dmw_ignorelog_eas", null, null, -1).get(0).getString("checkitemnumber"));
        assertTrue(out.contains("label checkstatuslab = 检查通过"), out);

        // a running flow check: to the background, reopened, interrupted; the task's click reopens the guide
        out = run("list dmw_migrateproject_eas\nlink number 1\ntab guidecontent tabpageap3\nclick startcheck\n"
            + "click checkbackground\nconfirm yes\nlink number 1\nclick interruptcheck\nconfirm yes\nwait\nprogress\nshow\n");
        // Sending the check to the background closes the guide. Linking the project again reopens
        // it as a modal.
        assertTrue(out.contains("close dmw_migrateuserguide_eas\n"), out);
        assertTrue(out.contains("open dmw_migrateuserguide_eas (Modal) {\"checkitemFormId\""), out);
        assertEquals("{C03=C}", rows(2, "checktreeentryentity", "checkstatus", null), out);
        assertEquals("C", project(2).getString("projectstatus"));
    }

    @Test
    void c6c9AProjectCheckingOrFailedOpensWithItsStoredTasksProgress() {
        // stored.json holds projects that are already checking or failed, so the guide shows the
        // 30% progress of the stored task at once, with no error.
        String out = Launcher.run("list dmw_migrateproject_eas\nlink number 0\nprogress\nlist dmw_migrateproject_eas\nlink number 1\nshow\n",
            "--data", RES + "stored.json");
        assertTrue(out.contains("> progress\n[dmw_migrateuserguide_eas] progress check_progressbarap: 30%\n"), out);
        assertTrue(out.contains("  label execstatuslab = 迁移失败\n") && !out.contains("error:"), out);
    }

    @Test
    void c7TheCheckTestDialogRunsTheItemOnTheChosenSourceAndRepairsIt() {
        // Saves item 101 and opens its test dialog. It confirms once without a data source to get
        // the error, then picks source 0, runs the test and repairs.
        String out = run("open dmw_migratecheckitem_eas 180000000000000101\nset description changed\nop save\n"
            + "item checkitem checkitem\nclick btnok\n"
            + "f7 datasource\nselect isc_data_source 0\nclick btnok\nclick btnok\nwait\nprogress\nshow\n"
            + "click dorepair\nconfirm yes\nwait\nprogress\nshow\n");
        assertTrue(out.contains("open dmw_check_test_dlg (Modal)") && out.contains("error: 请先选择数据源。"), out);
        assertTrue(out.contains("checkresult = B\n  checkdetail = EAS编码为BB01的币种精度与星瀚不同"), out);
        DynamicObject log = Store.load("dmw_migraterepairlog_eas", null, null, -1).get(0);
        assertTrue(out.contains("repairstatus = A\n") && out.contains("repairlogid = " + log.getPkValue()), out);
        // The repair set the price precision of currency P + 21 to 4.
        assertEquals("4", Store.get("bd_currency", P + 21).getString("priceprecision"));
        // a test leaves the projects' rows alone
        assertEquals("{C01=A, C02=A, C04=A}", rows(1, "checktreeentryentity", "checkstatus", null), out);
    }

    @Test
    void c8RepairDescriptionOneKeyRepairRepairLogHandFixAndCheckDetail() {
        // Covers the repair description, a one-key repair of row 0, its log, a retried check, then
        // hand fix and check detail on row 2.
        String out = run("list dmw_migrateproject_eas\nlink number 0\ntab guidecontent tabpageap3\nclick startcheck\nwait\nprogress\n"
            + "click repairillust 0\nshow\nclick btnok\nclick repaircolumn_show 0\nclick btnok\nwait\nprogress\nprogress\n"
            + "click repairlog_show 0\npage dmw_migrateuserguide_eas\nclick retrycheck\nwait\nprogress\n"
            + "click repaircolumn_show 2\nshow\npage dmw_migrateuserguide_eas\nclick checkdetail_show 2\nshow\nlist dmw_migraterepairlog_eas\n");
        assertTrue(out.contains("{repairids=180000000000001011, name=改为源系统精度, issupportrepair=true"), out);
        // The repair confirm returns the row index, and the progress dialog opens only after that.
        assertTrue(out.contains("close dmw_repair_confirm returns {\"row\":0}\nopen dmw_exec_progress (Modal)"), out);
        assertTrue(out.contains("close dmw_exec_progress returns {\"repair_jobid_cache\""), out);
        DynamicObject log = Store.load("dmw_migraterepairlog_eas", null, null, -1).get(0);
        assertTrue(out.contains("open dmw_migraterepairlog_eas (Modal) pk " + log.getPkValue())
            && out.contains("[dmw_migraterepairlog_eas] rows: 1\n  0: " + log.getPkValue()), out);
        assertEquals("A", log.getString("repairstatus"));
        assertEquals("4", Store.get("bd_currency", P + 21).getString("priceprecision"));
        // the repaired currency passes the retried check
        assertEquals("{C01=D:A, C02=D:, C04=C:}", rows(1, "checktreeentryentity", "checkstatus", "repairstatus"), out);
        assertTrue(out.contains("open dmw_hand_fix (MainNewTabPage)") && out.contains("{id=e1, errortype=科目编码重复, name=现金, number=A01"), out);
        assertTrue(out.contains("errmsg = 科目编码重复") && out.contains("{id=e1, sourcesystem=A, errortype=科目编码重复"), out);
    }

    @Test
    void c6c8MicroServiceItemChecksAndRepairsWithWhatItsParameterDialogReturned() {
        // Sets micro-service parameters for the check and repair of item 102, cancels a second
        // parameter dialog, saves, then runs the check and the repair from the guide.
        String out = run("open dmw_migratecheckitem_eas 180000000000000102\nclick micro\nshow\nset servicename CurrencyCheckService\n"
            + "set method checkPrecision\nset key scale 0\nset val 4 0\nclick btnok\nselect entryentity 0\nclick repairmicro\n"
            + "set servicename CurrencyRepairService\nset method fixPrecision\nclick btnok\nclick micro\nclick btncancel\nop save\n"
            + "list dmw_migrateproject_eas\nlink number 0\ntab guidecontent tabpageap3\nclick startcheck\nwait\nprogress\n"
            + "click repaircolumn_show 1\nclick btnok\nwait\nprogress\nprogress\n");
        // Before editing, the dialog shows the defaults CheckService and check with no parameter
        // rows.
        assertTrue(out.contains("servicename = CheckService\n  method = check\n  params: 0 rows\n"), out);
        assertTrue(out.contains("> click btncancel\nclose dmw_micro_param\n"), out);
        DynamicObject item = Store.get("dmw_migratecheckitem_eas", P + 102);
        // Only the confirmed check dialog is stored, with cloud fi, appid gl and the single key
        // scale set to 4. The cancelled dialog changed nothing.
        assertEquals("{\"cloud\":\"fi\",\"appid\":\"gl\",\"servicename\":\"CurrencyCheckService\",\"method\":\"checkPrecision\","
            + "\"list\":[{\"key\":\"scale\",\"val\":\"4\"}]}", item.getString("micro"));
        assertTrue(rows(1, "checktreeentryentity", "checkstatus", "checkdetail").contains("C02=C:2个币别的精度与源系统不同"), out);
        DynamicObject log = Store.load("dmw_migraterepairlog_eas", null, null, -1).get(0);
        // Repair status A with success count 2 matches the two currencies the check reported.
        assertEquals("A 2 已按源系统精度修复2个币别", log.getString("repairstatus") + " " + log.getString("successcount") + " "
            + log.getString("repairlog"));
    }

    @Test
    void c9MigrationByExecutionOrderManualStepRetrySingleRowBackgroundInterruptAndLogs() {
        // Migrates project 2, retries with a confirm, then tries to switch the migration model to
        // B.
        String out = run("list dmw_migrateproject_eas\nlink number 2\ntab guidecontent tabpageap4\nclick startmigrate\nwait\nprogress\n"
            + "show\nclick retrymigrate\nconfirm yes\npage dmw_migrateuserguide_eas\ntab guidecontent tabpageap1\n"
            + "set migrationmodel B\nshow\n");
        // 期初余额 ends as B while the others are C. The confirm asserted below asks for that object
        // to be handled by hand.
        assertEquals("{币别=C, 期初余额=B, 科目=C}", rows(3, "treeentryentity", "migratestatus", null), out);
        // a migrated project keeps its migration mode, with no offer to reset it
        assertTrue(out.contains("tip: 已进行迁移，不可修改迁移模式，请新增或复制项目进行处理。\n> show\n")
            && out.substring(out.lastIndexOf("> show")).contains("migrationmodel = A\n"), out);
        // The row count traced: 12 = 10 succeeded + 1 failed + 1 ignored.
        assertTrue(out.contains("migratedeatil=共12行，成功10行，失败1行，忽略1行。}"), out);
        assertEquals("E", project(3).getString("projectstatus"));
        assertTrue(out.contains("confirm: 很抱歉，请人工处理迁移对象：期初余额。 (YesNo)\n> confirm yes\nlist bd_currency"), out);

        // a running flow: to the background, reopened, interrupted; the later group is not run; then that row alone
        out = run("list dmw_migrateproject_eas\nlink number 3\ntab guidecontent tabpageap4\nclick startmigrate\n"
            + "click migratebackground\nconfirm yes\nlink number 3\nclick interruptmigrate\nconfirm yes\nwait\nprogress\nshow\n"
            + "select migtreeentryentity 1\nop manualexec\nwait\nprogress\nop toisclog\n");
        assertTrue(out.contains("open dmw_migrateuserguide_eas (Modal) {\"companyNumber\""), out);
        assertTrue(out.contains("success: 已发送中止请求。") && out.contains("migrateobjname=客户, schemetype=isc_data_copy_trigger, startscheme=180000000000000303, migratestatus=A"), out);
        String rows = rows(4, "treeentryentity", "migratestatus", "migratelog");
        // After the manual run, 客户 failed with a missing target field.
        assertTrue(!rows.startsWith("{余额=C") && rows.contains("客户=D:目标字段缺失"), rows);
        assertEquals("F", project(4).getString("projectstatus"));
        // The execution list opened by toisclog shows exactly the execution id stored on row 1.
        assertTrue(out.contains("[isc_data_copy_execution] rows: 1\n  0: " + project(4).getDynamicObjectCollection("treeentryentity").get(1).get("iscexcutionid")), out);
    }
}
