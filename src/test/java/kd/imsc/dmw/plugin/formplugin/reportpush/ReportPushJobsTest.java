/*
 * Pushes EAS financial reports into consolidation reports through Launcher, then checks the
 * confirm page, the push record and the saved consolidation reports. data() writes one JSON file
 * into the JUnit temp directory. It holds two consolidation models, dimension members of model
 * 301, an existing consolidation report 501, and EAS reports 101 and 102, each with an xlsx
 * attachment built by EasReportJobsTest. records() reads that file back and prepends push records
 * 401 and 402, so the d2 test sees the same reports plus their history. Each run reads only the
 * data file passed with --data.
 */
package kd.imsc.dmw.plugin.formplugin.reportpush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imsc.dmw.plugin.formplugin.eas.EasReportJobsTest;
import standin.Launcher;
import standin.Store;

import static kd.imsc.dmw.plugin.formplugin.eas.EasReportJobsTest.attachment;
import static kd.imsc.dmw.plugin.formplugin.eas.EasReportJobsTest.xlsx;

/** Jobs D1-D2: pushing EAS reports to consolidation reports, and the push records. */
class ReportPushJobsTest {
    /**
     * JUnit injects a fresh directory per test, so the data.json and records.json written here
     * never leak between tests.
     */
    @TempDir
    Path dir;

    /**
     * Runs the same class-level preparation as EasReportJobsTest once, before any push test.
     */
    @BeforeAll
    static void spreadsheetLicenceRefusedOnce() {
        EasReportJobsTest.spreadsheetLicenceRefusedOnce();
    }

    String data() throws IOException {
        // Both reports share org O1, year 2024, period 3, the month cycle and CNY. Only id, number
        // and name vary, so they map to the same consolidation dimensions.
        String fi = "{\"id\":%d,\"number\":\"%s\",\"name\":\"%s\",\"org\":{\"id\":11,\"number\":\"O1\",\"name\":\"总公司\"},"
                + "\"reportyear\":2024,\"reportperiod\":3,\"reportcycle\":\"月报\",\"reporttime\":\"2024-03\",\"template\":\"BS\","
                + "\"currency\":{\"id\":21,\"number\":\"CNY\",\"name\":\"人民币\"},\"attachnum\":1}";
        String member = "{\"id\":%d,\"model\":301,\"%s\":\"%s\"}";
        // Model 301 has reporttype "2" and holds every member. Report 501 already occupies the
        // template 321 slot, so pushing R01 updates it while R02 must create a new report.
        String json = "{\"bcm_model\":[{\"id\":301,\"shownumber\":\"M1\",\"name\":\"合并体系\",\"reporttype\":\"2\"},"
                + "{\"id\":302,\"shownumber\":\"M2\",\"name\":\"合并体系二\",\"reporttype\":\"1\"}],"
                + "\"bcm_entitymembertree\":[" + String.format(member, 311, "number", "O1") + "],"
                + "\"bcm_fymembertree\":[" + String.format(member, 312, "number", "FY2024") + "],"
                + "\"bcm_periodmembertree\":[" + String.format(member, 313, "number", "M_M03") + "],"
                + "\"bcm_currencymembertree\":[" + String.format(member, 314, "name", "人民币") + "],"
                + "\"bcm_scenemembertree\":[" + String.format(member, 315, "number", "ACT") + "],"
                + "\"bcm_templateentity\":[" + String.format(member, 321, "number", "资产负债表") + ","
                + String.format(member, 322, "number", "利润表") + "],"
                + "\"bcm_reportentity\":[{\"id\":501,\"model\":301,\"entity\":311,\"scene\":315,\"fyear\":312,"
                + "\"period\":313,\"currency\":314,\"template\":321,\"spreadjson\":\"old\"}],"
                + "\"dmw_fi_report_eas\":[" + String.format(fi, 101, "R01", "资产负债表") + ","
                + String.format(fi, 102, "R02", "利润表") + "],"
                + "\"bos_attachment\":[" + attachment("dmw_fi_report_eas", 101, "attachmentpanelap", "资产负债表.xlsx", xlsx("资产负债表"))
                + "," + attachment("dmw_fi_report_eas", 102, "attachmentpanelap", "利润表.xlsx", xlsx("利润表")) + "]}";
        return Files.write(dir.resolve("data.json"), json.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void d1PushSendsEachReportSheetToItsConsolidationReportAndWritesTheRecord() throws IOException {
        String out = Launcher.run("list dmw_fi_report_eas\nselect billlistap 0,1\nop pushfireport\nclick bcmmodelname\n"
                + "select billlistap 0\nclick btnok\nop pushreportconfirm\nwait\nprogress\nshow\nclick btnclose\n", "--data", data());
        // The confirm page receives both selected pks and reporttype "1".
        assertTrue(out.contains("open dmw_reportconfirm (Modal) {\"param_reportpks\":[101,102],\"reporttype\":\"1\"}"), out);
        // The model picker lists only model 301, the one whose reporttype differs from the pushed
        // reports' type.
        assertTrue(out.contains("list bcm_model (Modal) {\"noNeedDefaultQFilter\":true}\n[bcm_model] rows: 1\n  0: 301 合并体系"), out);
        assertTrue(out.contains("[dmw_reportconfirm] progress progressbar: 100%"), out);
        // sucesscount is the label's name as the form defines it.
        assertTrue(out.contains("label pushmsg = 推送完成\n  label insuccesscount = 2\n  label allcount = 2\n"
                + "  label sucesscount = 2\n  label failcount = 0"), out);
        // Closing the confirm page returns its form id, and the report list shows its rows again.
        assertTrue(out.endsWith("close dmw_reportconfirm returns \"dmw_reportconfirm\"\n[dmw_fi_report_eas] rows: 2\n"
                + "  0: 101 R01 资产负债表\n  1: 102 R02 利润表\n"), out);
        DynamicObject record = Store.load("dmw_reportpushrecord", null, null, -1).get(0);
        // pushstatus 3 with pushgrogress "2/2" (the field name as it stands) records a push in
        // which both reports succeeded.
        assertEquals("1 301 M1 3 2/2", String.join(" ", record.getString("reporttype"), record.getString("bcmmodelid"),
                record.getString("bcmmodelnumber"), record.getString("pushstatus"), record.getString("pushgrogress")));
        StringBuilder entries = new StringBuilder();
        for (DynamicObject e : record.getDynamicObjectCollection("entryentity")) {
            entries.append(String.join(" ", e.getString("seq"), e.getString("reportnumber"), e.getString("orgnumber"),
                    e.getString("yearnumber"), e.getString("periodnumber"), e.getString("pushsubstatus"), e.getString("bcmreportid"))).append(';');
        }
        List<DynamicObject> reports = Store.load("bcm_reportentity", null, null, -1);
        assertEquals(2, reports.size());
        // Entry 1 points at the existing report 501. Entry 2 points at the report created during
        // the push, whose pk is only known after it is saved.
        assertEquals("1 R01 O1 FY2024 M_M03 3 501;2 R02 O1 FY2024 M_M03 3 " + reports.get(1).getPkValue() + ";", entries.toString());
        assertEquals("321 322", reports.get(0).getString("template") + " " + reports.get(1).getString("template"));
        // The "old" spreadsheet content of report 501 is replaced with newly generated content
        // beginning with this prefix.
        assertTrue(reports.get(0).getString("spreadjson").startsWith("base64H4sI"), reports.get(0).getString("spreadjson"));
        // Report 102 is flagged as pushed after the run.
        assertEquals("1", Store.get("dmw_fi_report_eas", 102L).getString("ispushreport"));
    }

    @Test
    void d2PushRecordsRetryRefreshOpenTheirReportAndListByReportType() throws IOException {
        String out = Launcher.run("list dmw_fi_report_eas\nop pushreportlog\nopen dmw_reportpushrecord 401\nop refresh\nshow\n"
                + "link reportnumber 0\nclose\nselect entryentity 0,1\nop retrypush\nop pushreportconfirm\n"
                + "wait\nprogress\nshow\nclick btnclose\nselect entryentity 2\nop signretrypush\n", "--data", records());
        // The push log opened from the financial report list shows only record 401, because 402
        // has reporttype "2".
        assertTrue(out.contains("list dmw_reportpushrecord (MainNewTabPage)\n[dmw_reportpushrecord] rows: 1\n  0: 401\n"), out);
        // Row 0 (substatus 3) hides the single-row retry button. After the refresh, the record's
        // stale "2" becomes 4 from its entries 3, 4 and 1.
        assertTrue(out.contains("[dmw_reportpushrecord] row 0 hides: [signretrypush] in operationcolumnap\n> op refresh"), out);
        assertTrue(out.contains("pushstatus = 4"), out);
        assertTrue(out.contains("open dmw_fi_report_eas (MainNewTabPage) pk 101"), out);
        // Selecting rows 0 and 1 for retry passes only entry 4012, leaving out the already pushed
        // 4011, and carries the record's model so no picker is needed.
        assertTrue(out.contains("open dmw_reportconfirm (Modal) {\"bcmmodelid\":\"301\",\"bcmmodelname\":\"合并体系\","
                + "\"bcmmodelnumber\":\"M1\",\"reporttype\":\"1\",\"retryPushRecordEntryIdList\":[4012],\"retryPushRecordId\":401}"), out);
        assertTrue(out.contains("label pushmsg = 推送完成\n  label insuccesscount = 1\n  label allcount = 1\n"), out);
        // Once entry 4012 succeeds, its row also hides the single-row retry.
        assertTrue(out.contains("[dmw_reportpushrecord] row 1 hides: [signretrypush] in operationcolumnap\n> select entryentity 2"), out);
        assertTrue(out.endsWith("\"retryPushRecordEntryIdList\":[4013],\"retryPushRecordId\":401}\n"), out);
        DynamicObject record = Store.get("dmw_reportpushrecord", 401L);
        // The record stays at 4 because entry 4013 is still unpushed, while entry 4012 now reads
        // 3.
        assertEquals("4 3", record.getString("pushstatus") + " " + record.getDynamicObjectCollection("entryentity").get(1).getString("pushsubstatus"));
    }

    /** Push record 401 of two financial reports (pushed, failed, planned), stale at "pushing"; 402 of a merge report. */
    String records() throws IOException {
        // Entry fields are id, seq, report number, report id and substatus. Org, year, period and
        // currency are shared by all entries.
        String entry = "{\"id\":%d,\"seq\":%d,\"reportnumber\":\"%s\",\"reportid\":%d,\"pushsubstatus\":\"%s\","
                + "\"orgnumber\":\"O1\",\"yearnumber\":\"FY2024\",\"periodnumber\":\"M_M03\",\"currencyname\":\"人民币\"}";
        // Re-runs data() and splices the push records in front of the "bcm_model" key, so the file
        // keeps everything data() wrote and gains one more top-level array.
        String json = new String(Files.readAllBytes(java.nio.file.Paths.get(data())), StandardCharsets.UTF_8).replace("{\"bcm_model\"", "{\"dmw_reportpushrecord\":[{\"id\":401,\"reporttype\":\"1\","
                + "\"bcmmodelid\":\"301\",\"bcmmodelnumber\":\"M1\",\"bcmmodelname\":\"合并体系\",\"pushstatus\":\"2\","
                + "\"entryentity\":[" + String.format(entry, 4011, 1, "R01", 101, "3") + "," + String.format(entry, 4012, 2, "R02", 102, "4")
                + "," + String.format(entry, 4013, 3, "R02", 102, "1") + "]},{\"id\":402,\"reporttype\":\"2\",\"pushstatus\":\"1\"}],"
                + "\"bcm_model\"");
        return Files.write(dir.resolve("records.json"), json.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
