/*
 * Drives the data-collection detail form through scripted commands and checks both the messages it
 * prints and the rows it leaves in the store. Upload scripts start from the shared UPLOAD prefix,
 * so every later command runs in the upload dialog of detail 110. The status test calls
 * ProjectAllBaseUtil directly and reads the result back through importRow, which looks only at the
 * first import-result row of a detail. The last two tests load collect.json themselves before they
 * work on detail 111.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Forms;
import standin.Host;
import standin.Launcher;
import standin.Script;
import standin.Store;

/** Rules of data collection: the collected-file checks, who may upload, and the data status updates. */
class DataCollectRulesTest {
    /**
     * Every upload script begins here. The output prefixes in the assertions show that the
     * commands added after it go to the dmw_collectdataupload dialog the click opens.
     */
    static final String UPLOAD = "open dmw_projectdetail 110\nclick btnupload\n";

    /**
     * Looks the detail up by id on every call, so each assertion sees what the code under test
     * saved. It throws if the detail has no import-result row, because get(0) is used.
     */
    static DynamicObject importRow(long detailId) {
        return Store.get("dmw_projectdetail", detailId).getDynamicObjectCollection("importresultentry").get(0);
    }

    @Test
    void collectedFilesWithForeignFieldsNoDataOrScriptTextAreRefused() throws IOException {
        Path dir = Files.createTempDirectory("collect");
        // Three bd_customer workbooks: foreign puts a field foo where name belongs, empty has only
        // the two header rows, and script holds a script tag in the second cell of its only data
        // row.
        String[] head = {"number", "name"};
        Path foreign = DataCollectJobsTest.xlsx(dir, "foreign.xlsx", "bd_customer", new String[] {"number", "foo"},
                new String[] {"number", "foo"}, new String[] {"C001", "x"});
        Path empty = DataCollectJobsTest.xlsx(dir, "empty.xlsx", "bd_customer", head, head);
        Path script = DataCollectJobsTest.xlsx(dir, "script.xlsx", "bd_customer", head, head,
                new String[] {"C001", "<script>alert(1)</script>"});
        // All three files go into one session after the org is set, so each refusal is checked on
        // its own. None is accepted, which is why the final op upload still asks for a file.
        String out = DataCollectJobsTest.run(UPLOAD + "set orgfield 200\nupload attachmentpanelap " + foreign
                + "\nupload attachmentpanelap " + empty + "\nupload attachmentpanelap " + script + "\nop upload");
        // The message is pinned right after the echo of the foreign upload, which ties the format
        // refusal to that file and not to the other two.
        assertTrue(out.contains("> upload attachmentpanelap " + foreign + "\n[dmw_collectdataupload] upload cancelled: 文件格式不正确"), out);
        assertTrue(out.contains("upload cancelled: 未解析到有效数据，请录入数据后再试。"), out);
        // B3 traced: the script text is in the second column, and its data row follows the two
        // header rows passed to xlsx, which makes it row 3.
        assertTrue(out.contains("upload cancelled: 文件中含有敏感字符，请修改后再上传：B3"), out);
        assertTrue(out.contains("op upload cancelled: 请先上传文件"), out);
    }

    @Test
    void uploadNeedsAReportOrgThatTheTaskIsAssignedTo() {
        String good = "src/test/resources/collect/客户.xlsx";
        // The first op upload runs before any org is chosen. Org 201 is then set, and the task is
        // not assigned to it, so both attempts are refused.
        String out = DataCollectJobsTest.run(UPLOAD + "upload attachmentpanelap " + good + "\nop upload\nset orgfield 201\nop upload");
        assertTrue(out.contains("> op upload\n[dmw_collectdataupload] tip: 请先选择提报组织。"), out);
        assertTrue(out.contains("[dmw_collectdataupload] tip: 当前组织未分配该收集任务，不能上传数据。"), out);
        // Neither refusal may leave an import-result row on detail 110.
        assertTrue(Store.get("dmw_projectdetail", 110L).getDynamicObjectCollection("importresultentry").isEmpty(), out);
    }

    @Test
    void dataStatusFollowsTheImportLogOrTheImportTask() {
        Launcher.run("", "--data", DataCollectJobsTest.RES + "collect.json");
        // The row is first marked 3, and each call below overwrites the status of that same row.
        ProjectAllBaseUtil.setDataStatusToImporting(130L, 111L);
        assertEquals("3", importRow(111L).getString("datastatus"));
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_importlog");
        // A log with total 2 and failed 0 gives status 5. The same log rewritten to total 0 gives
        // 4, the same code the failed task gives further down.
        log.set("data", "{\"info\": {\"bd_customer\": {\"total\": 2, \"failed\": 0}}}");
        Store.save(log);
        ProjectAllBaseUtil.updateDataCollectStatusByStandard(130L, (Long) log.getPkValue(), new StringBuilder());
        assertEquals("5", importRow(111L).getString("datastatus"));
        log.set("data", "{\"info\": {\"bd_customer\": {\"total\": 0, \"failed\": 0}}}");
        Store.save(log);
        ProjectAllBaseUtil.updateDataCollectStatusByStandard(130L, (Long) log.getPkValue(), new StringBuilder());
        assertEquals("4", importRow(111L).getString("datastatus"));
        // When no log is found for the id, the status call writes an error message that starts
        // with the not-found text.
        ProjectAllBaseUtil.updateDataCollectStatusByStandard(130L, 999L, new StringBuilder());
        assertTrue(importRow(111L).getString("errormsg").startsWith("导入日志未成功查询到"));

        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("dmw_imptask");
        // The single entry row of the task carries the fail reason that the D call copies into the
        // error message.
        task.getDynamicObjectCollection("entryentity").addNew().set("failreason", "数据已存在");
        Store.save(task);
        // Outcome C maps to status 5 and D to 4. The other arguments are the same in both calls.
        ProjectAllBaseUtil.updateDataCollectStatusByScheme(130L, 0L, (Long) task.getPkValue(), "C");
        assertEquals("5", importRow(111L).getString("datastatus"));
        ProjectAllBaseUtil.updateDataCollectStatusByScheme(130L, 0L, (Long) task.getPkValue(), "D");
        assertEquals("4", importRow(111L).getString("datastatus"));
        assertTrue(importRow(111L).getString("errormsg").endsWith("导入失败，失败原因：数据已存在"));

        // Detail 110 has no collected data waiting, so the import progress dialog reports an
        // error. Progress is read both before and after wait.
        String out = DataCollectJobsTest.run("open dmw_projectdetail 110\nclick btnimport\nprogress\nwait\nprogress");
        assertTrue(out.contains("[dmw_importingprogress] error: 没有待导入的收集数据。"), out);
    }

    @Test
    void aSchemeRowIsImportedByATaskOfItsScheme() throws IOException {
        // Imports scheme.zip from the scheme list toolbar with targets.json as data. collect.json
        // is loaded next, so both sets of rows are present.
        Launcher.run("list dmw_impscheme\nitem toolbarap tblimport\nupload attachmentpanelap src/test/resources/import/scheme.zip\n"
                + "click btnok", "--data", "src/test/resources/import/targets.json");
        Host.loadData(Paths.get(DataCollectJobsTest.RES + "collect.json"));
        DynamicObject detail = Store.get("dmw_projectdetail", 111L);
        // Points detail 111 at the newest scheme (id descending, limit 1) and clears its import
        // rows, so the upload below creates the only row importRow reads.
        detail.set("impscheme", Store.load("dmw_impscheme", null, "id desc", 1).get(0).getPkValue());
        detail.getDynamicObjectCollection("importresultentry").clear();
        Store.save(detail);
        // The script runs directly on the state built above, and its output is then taken from
        // Forms.output().
        Script.run(new BufferedReader(new StringReader("open dmw_projectdetail 111\nclick btnupload\nset orgfield 200\n"
                + "upload schemeattachmentpanelap src/test/resources/import/data.xlsx\nop upload\nclick btnimport\nprogress\nwait")));
        String out = Forms.output();
        // Exactly one import task is expected. Its status D is the failed case, which leaves
        // status 4 and the row error.
        DynamicObject task = Store.load("dmw_imptask", null, null, -1).get(0);
        assertEquals("D", task.getString("impstatus"), out);
        assertEquals("4", importRow(111L).getString("datastatus"), out);
        assertTrue(importRow(111L).getString("errormsg").contains("第3行：group：G09不存在"), out);
        // Pins the number of customer groups at two after the partly failed import.
        assertEquals(2, Store.load("bd_customergroup", null, null, -1).size(), out);
    }
}
