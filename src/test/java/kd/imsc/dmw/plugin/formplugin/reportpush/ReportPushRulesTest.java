/*
 * Checks the push rules around merge reports, record refresh and retry through Launcher runs on
 * JSON data written into a JUnit temp directory. Each test writes its own data.json, runs a
 * script, then reads the records from Store. The merge test pushes a merge report into a new
 * consolidation report. The refresh test derives four record statuses from their entries, and the
 * retry test collects the tips that refuse a retry and the confirm page opened by the accepted
 * one.
 */
package kd.imsc.dmw.plugin.formplugin.reportpush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imsc.dmw.plugin.formplugin.eas.EasReportJobsTest;
import standin.Launcher;
import standin.Store;

/** The rules the push rests on: merge-report records, the record status from its entries, refused retries. */
class ReportPushRulesTest {
    @TempDir
    Path dir;

    /**
     * Runs the same class-level preparation as EasReportJobsTest once, before these tests.
     */
    @BeforeAll
    static void spreadsheetLicenceRefusedOnce() {
        EasReportJobsTest.spreadsheetLicenceRefusedOnce();
    }

    /**
     * Every call overwrites the same data.json, so a test must write its data before passing the
     * path to Launcher.
     */
    String write(String json) throws IOException {
        return Files.write(dir.resolve("data.json"), json.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void mergeReportsPushFromTheirOwnPanelIntoAModelOfTheOtherReportType() throws IOException {
        // The members belong to model 302 this time, the model the merge report is pushed into.
        String member = "{\"id\":%d,\"model\":302,\"%s\":\"%s\"}";
        // Model 302 has reporttype "1", the opposite of a merge report's type. No bcm_reportentity
        // exists yet, and the merge report's spreadsheet sits on the rptdataattachment panel.
        String data = write("{\"bcm_model\":[{\"id\":301,\"shownumber\":\"M1\",\"name\":\"单体体系\",\"reporttype\":\"2\"},"
                + "{\"id\":302,\"shownumber\":\"M2\",\"name\":\"合并体系\",\"reporttype\":\"1\"}],"
                + "\"bcm_entitymembertree\":[" + String.format(member, 311, "number", "G1") + "],"
                + "\"bcm_fymembertree\":[" + String.format(member, 312, "number", "FY2024") + "],"
                + "\"bcm_periodmembertree\":[" + String.format(member, 313, "number", "M_M03") + "],"
                + "\"bcm_currencymembertree\":[" + String.format(member, 314, "name", "人民币") + "],"
                + "\"bcm_scenemembertree\":[" + String.format(member, 315, "number", "ACT") + "],"
                + "\"bcm_templateentity\":[" + String.format(member, 321, "number", "合并资产负债表") + "],"
                + "\"dmw_fi_mergereport_eas\":[{\"id\":201,\"number\":\"M01\",\"name\":\"合并资产负债表\",\"orgmergenumber\":\"G1\","
                + "\"orgmergename\":\"集团\",\"periodtype\":\"月\",\"year\":2024,\"period\":3,\"periodname\":\"2024年3期\","
                + "\"currencyid\":{\"id\":21,\"name\":\"人民币\"},\"orgtreename\":\"集团树\",\"templatename\":\"合并模板\"}],"
                + "\"bos_attachment\":[" + EasReportJobsTest.attachment("dmw_fi_mergereport_eas", 201, "rptdataattachment",
                        "合并资产负债表.xlsx", EasReportJobsTest.xlsx("合并资产负债表")) + "]}");
        String out = Launcher.run("list dmw_fi_mergereport_eas\nselect billlistap 0\nop pushmergereport\nclick bcmmodelname\n"
                + "select billlistap 0\nclick btnok\nop pushreportconfirm\nwait\nprogress\nshow\n", "--data", data);
        // The picker lists only model 302, the model of the other report type.
        assertTrue(out.contains("[bcm_model] rows: 1\n  0: 302 合并体系"), out);
        // The confirm page shows mergeflex for merge reports, alongside the progress and result
        // controls.
        assertTrue(out.contains("visible: [pushinfoflex, btnclose, progressbar, failerrormsg, mergeflex]"), out);
        DynamicObject record = Store.load("dmw_reportpushrecord", null, null, -1).get(0);
        DynamicObject entry = record.getDynamicObjectCollection("entryentity").get(0);
        // The record has reporttype 2 and status 3. Its entry copies org, org tree, cycle and
        // period name from the merge report, and the period number from the member tree.
        assertEquals("2 3 集团 G1 集团树 月 2024年3期 M_M03 3", String.join(" ", record.getString("reporttype"),
                record.getString("pushstatus"), entry.getString("orgname"), entry.getString("orgnumber"), entry.getString("orgtreename"),
                entry.getString("reportcycle"), entry.getString("periodname"), entry.getString("periodnumber"), entry.getString("pushsubstatus")));
        DynamicObject report = Store.load("bcm_reportentity", null, null, -1).get(0);
        // With no existing report, the push creates one on model 302, entity 311 and template 321.
        assertEquals("302 311 321", report.getString("model") + " " + report.getString("entity") + " " + report.getString("template"));
        assertEquals("1", Store.get("dmw_fi_mergereport_eas", 201L).getString("ispushreport"));
    }

    /** Records 411-414 with their entries' statuses; each is refreshed on its form. */
    @Test
    void aRefreshDerivesTheRecordStatusFromItsEntries() throws IOException {
        // A record template: id, head status, error text and the list of entries.
        String record = "{\"id\":%d,\"reporttype\":\"1\",\"pushstatus\":\"%s\",\"errorinfo\":\"%s\",\"entryentity\":[%s]}";
        String entry = "{\"seq\":%d,\"pushsubstatus\":\"%s\"}";
        // Entry statuses per record: 411 has 1,1 plus an error text; 412 has 3,3; 413 has 3,2; 414
        // has 3,1.
        String data = write("{\"dmw_reportpushrecord\":["
                + String.format(record, 411, "1", "模型不存在", String.format(entry, 1, "1") + "," + String.format(entry, 2, "1")) + ","
                + String.format(record, 412, "4", "", String.format(entry, 1, "3") + "," + String.format(entry, 2, "3")) + ","
                + String.format(record, 413, "1", "", String.format(entry, 1, "3") + "," + String.format(entry, 2, "2")) + ","
                + String.format(record, 414, "1", "", String.format(entry, 1, "3") + "," + String.format(entry, 2, "1")) + "]}");
        Launcher.run("open dmw_reportpushrecord 411\nop refresh\nopen dmw_reportpushrecord 412\nop refresh\n"
                + "open dmw_reportpushrecord 413\nop refresh\nopen dmw_reportpushrecord 414\nop refresh\n", "--data", data);
        StringBuilder statuses = new StringBuilder();
        // Reads the refreshed statuses of records 411 to 414 in order, so "4314" lines up with
        // those ids.
        for (long id = 411; id <= 414; id++) {
            statuses.append(Store.get("dmw_reportpushrecord", id).getString("pushstatus"));
        }
        // 413 would be "pushing", which only a record whose task has ended may be set to
        assertEquals("4314", statuses.toString());
    }

    @Test
    void aRetryIsRefusedWhileTheRecordIsPushingAndForMoreThanOneRecord() throws IOException {
        // Record 421 has status 2 and record 422 status 4. Each has one entry at substatus 4,
        // without an explicit entry id.
        String record = "{\"id\":%d,\"reporttype\":\"1\",\"pushstatus\":\"%s\",\"entryentity\":[{\"seq\":1,\"pushsubstatus\":\"4\"}]}";
        String data = write("{\"dmw_reportpushrecord\":[" + String.format(record, 421, "2") + "," + String.format(record, 422, "4") + "]}");
        // Retries are tried from 421's form, then from the list with both rows, only row 0 (421),
        // and only row 1 (422). Only the last is expected to open the confirm page.
        String out = Launcher.run("open dmw_reportpushrecord 421\nop retrypush\nlist dmw_reportpushrecord\nselect billlistap 0,1\n"
                + "op retrypush\nselect billlistap 0\nop retrypush\nselect billlistap 1\nop retrypush\n", "--data", data);
        assertTrue(out.contains("> op retrypush\n[dmw_reportpushrecord] tip: 仅推送状态为计划和推送失败的数据可重新推送。\n> list"), out);
        assertTrue(out.contains("> op retrypush\n[dmw_reportpushrecord] tip: 只能选择一条数据进行重新推送。\n"), out);
        assertTrue(out.contains("selected: [421]\n> op retrypush\n[dmw_reportpushrecord] tip: 仅推送状态为计划和推送失败的数据可重新推送。"), out);
        // The expected entry id is read from Store, because the data gave the entry no id of its
        // own.
        assertTrue(out.endsWith("open dmw_reportconfirm (Modal) {\"reporttype\":\"1\",\"retryPushRecordEntryIdList\":["
                + Store.get("dmw_reportpushrecord", 422L).getDynamicObjectCollection("entryentity").get(0).getPkValue()
                + "],\"retryPushRecordId\":422}\n"), out);
    }
}
