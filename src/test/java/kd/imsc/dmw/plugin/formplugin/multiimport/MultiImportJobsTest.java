/*
 * Runs the multi-entity import jobs end to end: each test feeds a script from
 * src/test/resources/import to Launcher together with a JSON data file, then checks the
 * transcript, the records in Store, the attachments and any downloaded zip or xlsx file. run
 * builds the script and data paths. only asserts that an entity holds exactly one record. rows
 * flattens an entry collection into slash-joined field values. attachments counts the files on one
 * attachment panel, and download resolves the last "download:" URL in the transcript to a local
 * temp file. The tests cover, in order, the scheme list, the mapping wizard, package import, the
 * target picker, task creation, execution and termination, and file validation.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.imsc.dmw.TestFiles;
import standin.Launcher;
import standin.LocalFiles;
import standin.Store;

/** Jobs F1-F7: multi-entity import, run as the user runs them (the launcher with a script and input files). */
class MultiImportJobsTest {
    /**
     * This path is relative, so the tests must run with the project root as the working directory.
     */
    static final String RES = "src/test/resources/import/";

    static String run(String script, String data) {
        return Launcher.run(TestFiles.text(RES + script), "--data", RES + data);
    }

    /**
     * Fails unless exactly one record exists. A duplicate save or a missing save is therefore
     * caught here, before any field is compared.
     */
    static DynamicObject only(String entity) {
        List<DynamicObject> all = Store.load(entity, null, null, -1);
        assertEquals(1, all.size());
        return all.get(0);
    }

    /**
     * Each row's chosen fields are joined with "/" and the rows with a space. For example, two
     * rows with execstatus/cnt/failcnt give "C/2/0 D/2/1". A null field prints as "null", as in
     * "1002/null".
     */
    static String rows(DynamicObject bill, String entry, String... fields) {
        return bill.getDynamicObjectCollection(entry).stream().map(r -> {
            List<String> values = new ArrayList<>();
            for (String f : fields) {
                values.add(r.getString(f));
            }
            return String.join("/", values);
        }).collect(Collectors.joining(" "));
    }

    /**
     * Counts the attachments on one panel of the given form for the bill's primary key. The tests
     * expect 1, so an upload repeated on resave would show as 2.
     */
    static int attachments(String formId, DynamicObject bill, String panel) {
        return AttachmentServiceHelper.getAttachments(formId, bill.getPkValue(), panel).size();
    }

    /** The temp file an output line "download: <url>" (the last one) names. */
    static String download(String out) {
        // Takes the text after the last "download: " (10 characters long) up to the end of that
        // line. The output must therefore contain at least one download line, and an earlier
        // download is ignored.
        String url = out.substring(out.lastIndexOf("download: ") + 10).split("\n")[0];
        return LocalFiles.temp(url).getPath();
    }

    @Test
    void f1SchemeListSharesExportsAndCreatesTasks() throws IOException {
        String out = run("f1-schemes.txt", "targets.json");
        // Both share operations must report success. The stored scheme ends up shared, so the
        // script's last share operation is the one that sets the flag.
        assertTrue(out.contains("[dmw_impscheme] op private: ok\n"), out);
        assertTrue(out.contains("[dmw_impscheme] success: 取消共享成功"), out);
        assertTrue(Store.load("dmw_impscheme", null, null, -1).get(0).getBoolean("shared"));
        List<String> names = new ArrayList<>();
        // The exported scheme package is a zip. Its entries are collected in stored order and
        // compared as a list.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(download(out)))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
            }
        }
        assertEquals("[base.json, mapping.json, template/template.xlsx]", names.toString());
        assertTrue(out.contains("open dmw_imptask (MainNewTabPage) {\"scheme\":"), out);
        // A "new" row keeps a null replace-key field. An "overridenew" row stores its key list
        // wrapped in commas (",number,") and carries the bare key as replacekeyword.
        assertTrue(out.contains("{billentity=customergroup, importtype=new, replacekeyfield=null, replacekeyword=, execstatus=A}\n"
                + "    {billentity=customer, importtype=overridenew, replacekeyfield=,number,, replacekeyword=number, execstatus=A}"), out);
    }

    @Test
    void f2WizardReportsAMissingRequiredColumnThenSavesTheMapping() {
        String out = run("f2-wizard.txt", "targets.json");
        // The unmapped-column confirmation separates its heading from the sheet:column list with
        // CRLF.
        assertTrue(out.contains("confirm: 以下列未映射标准字段，导入时将被忽略：\r\n客户：credit"), out);
        assertTrue(out.contains("[dmw_importschemeguide] error: 客户: 必录列未映射标准字段：credit。"), out);
        // The wizard first refuses to save because the required credit column is unmapped. After
        // the script maps it, the wizard closes returning true and the list reports the save.
        assertTrue(out.contains("close dmw_importschemeguide returns true\n[dmw_impscheme] success:  保存成功。"), out);
        DynamicObject scheme = only("dmw_impscheme");
        assertEquals("客户导入方案 1 客户分组,客户", scheme.getString("name") + " " + scheme.getString("enable") + " "
                + scheme.getString("tarmeta"));
        // fieldmapping holds a JSON object from Excel column to standard field for each sheet row,
        // in sheet order.
        assertEquals("客户分组/new/{\"number\":\"number\",\"name\":\"name\"} 客户/overridenew/{\"number\":\"number\","
                + "\"name\":\"name\",\"group\":\"group\"}", rows(scheme, "entryentity", "mulsheets", "importway", "fieldmapping"));
        assertEquals(1, attachments("dmw_impscheme", scheme, "attachmentpanelap"));
    }

    @Test
    void f3PackageImportBringsTheSchemeBackOnce() {
        String out = run("f3-package.txt", "targets.json");
        DynamicObject scheme = only("dmw_impscheme");
        // Imported rows keep the target ids and the comma-wrapped key field, and modelinfo_tag
        // keeps the sheet name list in template order.
        assertEquals("1002/null 1003/,number,", rows(scheme, "entryentity", "targetobj", "keyfields"));
        assertTrue(scheme.getString("modelinfo_tag").startsWith("{\"sheetNameList\":[\"客户分组\",\"客户\"]"));
        assertEquals(1, attachments("dmw_impscheme", scheme, "attachmentpanelap"));
        // The second import of the same package is refused because of the existing scheme number,
        // which is why only() still finds one scheme.
        assertTrue(out.contains("[dmw_impschemeimport] error: 方案编码" + scheme.getString("number") + "已存在。"), out);
    }

    @Test
    void f4TargetTreeAndListKeepToThePassedFilter() throws IOException {
        String out = run("f4-targets.txt", "targets.json");
        // Opening the target list as a main tab is refused. Opened as a modal with the l_f_s
        // filter, it shows only the base group node and its two targets.
        assertTrue(out.contains("list dmw_importtarget (MainNewTabPage)\n[dmw_importtarget] not opened"), out);
        assertTrue(out.contains("list dmw_importtarget (Modal) {\"l_f_s\":\"cloud in ('base')\"}\n[dmw_importtarget] tree: \n"
                + "  基础资料 (1001)\n[dmw_importtarget] rows: 2\n  0: 1002 customergroup 客户分组\n  1: 1003 customer 客户\n"), out);
        assertFalse(out.contains("财务"), out);
        // Choosing overridenew shows mulreplacefield with the key list. Choosing new hides it
        // again.
        assertTrue(out.contains("importway = overridenew\n  mulreplacefield = ,number,\n  visible: [mulreplacefield]"), out);
        assertTrue(out.contains("importway = new\n  visible: [] hidden: [mulreplacefield]"), out);
        assertTrue(out.contains("targetobjs: 2 rows\n    {fbasedataid=customergroup}\n    {fbasedataid=customer}"), out);
        // targets of two groups: the lookup's OK is refused
        Path other = Files.createTempFile("targets", ".json");
        // Copies targets.json with one target moved from group base.02 to other.02, so the two
        // rows picked below belong to different groups.
        Files.write(other, TestFiles.text(RES + "targets.json").replace("\"base.02\"", "\"other.02\"").getBytes(StandardCharsets.UTF_8));
        out = Launcher.run("list dmw_impscheme\nitem toolbarap newone\nf7 targetobjs\nselect billlistap 0,1\nclick btnok\n",
                "--data", other.toString());
        // The picker's OK is refused with a tip, and nothing further is printed after it.
        assertTrue(out.endsWith("> click btnok\n[dmw_importtarget] tip: 不同分组的业务对象，建议分开建立导入方案\n"), out);
    }

    @Test
    void f5TaskTakesAFileThatMatchesTheTemplateAndReplaceKeys() {
        String out = run("f5-task.txt", "targets.json");
        // Saving before any file is uploaded is refused with a tip. An upload whose sheet names
        // differ from the template is cancelled.
        assertTrue(out.contains("[dmw_imptask] tip: 请上传导入文件。"), out);
        assertTrue(out.contains("upload cancelled: 上传文件页签名称与模板不一致，请更正后重新上传文件。"), out);
        // The entity-field dialog returns the chosen replace key as a JSON string, and both task
        // rows then carry ",number,".
        assertTrue(out.contains("close dmw_entity_fields returns \"number\""), out);
        DynamicObject task = only("dmw_imptask");
        assertEquals("data A", task.getString("name") + " " + task.getString("impstatus"));
        assertEquals("customergroup/,number,/A customer/,number,/A",
                rows(task, "entryentity", "billentity.number", "replacekeyfield", "execstatus"));
        assertEquals(1, attachments("dmw_imptask", task, "attachmentpanelap"));
        // The data file and the template are attached on separate panels, one file each.
        assertEquals(1, attachments("dmw_imptask", task, "tplpanelap"));
        // the saved task is its creator's: it opens again
        assertTrue(out.contains("> link name 0\nopen dmw_imptask (MainNewTabPage) pk " + task.getPkValue() + "\n> show"), out);
    }

    @Test
    void f6ExecutionImportsEachEntityWritesRowResultsAndRerunsInTheBackground() throws IOException {
        String out = run("f6-execute.txt", "targets.json");
        // The loaded groups are compared in number order (the third argument to Store.load), so
        // both G01 and G02 must have been imported.
        assertEquals("G01 G02", Store.load("bd_customergroup", null, "number", -1).stream()
                .map(g -> g.getString("number")).collect(Collectors.joining(" ")));
        DynamicObject customer = only("bd_customer");
        // Only one customer is saved. The row that names group G09 fails because no such group
        // exists.
        assertEquals("C001 甲公司 G01", customer.getString("number") + " " + customer.getString("name") + " "
                + customer.getDynamicObject("group").getString("number"));
        DynamicObject task = only("dmw_imptask");
        assertEquals("D", task.getString("impstatus"));
        // The group row finishes with status C and no failures. The customer row has status D with
        // 2 rows and 1 failure, and the task head is D.
        assertEquals("C/2/0 D/2/1", rows(task, "entryentity", "execstatus", "cnt", "failcnt"));
        assertTrue(rows(task, "entryentity", "failreason").endsWith("第3行：group：G09不存在\n"));
        // Reads the error file from the download that appears before the rerun. Row index 1 is the
        // first data row: column 0 holds the customer number and column 3 the failure reason.
        try (InputStream in = new FileInputStream(download(out.substring(0, out.indexOf("> op re_exectask"))));
             Workbook book = WorkbookFactory.create(in)) {
            Row row = book.getSheetAt(0).getRow(1);
            assertEquals("C002 第3行：group：G09不存在", new DataFormatter().formatCellValue(row.getCell(0)) + " "
                    + new DataFormatter().formatCellValue(row.getCell(3)));
        }
        // The rest of the transcript belongs to the background rerun.
        String rerun = out.substring(out.indexOf("> op re_exectask"));
        // the rerun goes to the background; its task's click reopens the progress page on the task
        assertTrue(rerun.contains("> confirm yes\nclose dmw_impserviceprogress\n> wait\nopen dmw_impserviceprogress (Modal) "
                + "{\"im_t_id\":" + task.getPkValue() + ",\"taskId\":\"" + task.getString("serviceid") + "\"}"), rerun);
        assertTrue(rerun.contains("[dmw_impserviceprogress] error: 【bd_customer.xlsx】：导入部分成功"), rerun);
        // Only the entity that did not complete is imported again, so the group file never appears
        // in the rerun.
        assertFalse(rerun.contains("bd_customergroup.xlsx"), rerun);
        assertTrue(rerun.contains("[dmw_imptask] error: 任务导入失败。"), rerun);
    }

    @Test
    void f6TerminateStopsARunningTaskAndAnEndedJobFailsItsRows() {
        // running.json holds two tasks, 3001 and 3002, that the script terminates or finishes.
        run("f6-terminate.txt", "running.json");
        DynamicObject running = Store.get("dmw_imptask", 3001L);
        // Task 3001's head becomes E while its rows keep their own statuses C, B and E.
        assertEquals("E C B E", running.getString("impstatus") + " " + rows(running, "entryentity", "execstatus"));
        DynamicObject ended = Store.get("dmw_imptask", 3002L);
        // For the ended job 3002, the head is D with rows C and D.
        assertEquals("D C D", ended.getString("impstatus") + " " + rows(ended, "entryentity", "execstatus"));
    }

    @Test
    void f7TemplateAndDataFilesAreCheckedAgainstTheScheme() {
        String out = run("f7-checks.txt", "targets.json");
        // A template whose first row repeats a column is rejected by the wizard, naming the sheet
        // and the column.
        assertTrue(out.contains("[dmw_importschemeguide] error: 页签【客户】首行字段重复：number。"), out);
        // template_bad fails the header check and data_bad fails the sheet-name check. The plain
        // template.xlsx is accepted, because only sheets and headers are compared.
        assertTrue(out.contains("> upload attachmentpanelap src/test/resources/import/template_bad.xlsx\n"
                + "[dmw_imptask] upload cancelled: 上传文件首行字段与模板不一致，请更正后重新上传文件。"), out);
        assertTrue(out.contains("> upload attachmentpanelap src/test/resources/import/data_bad.xlsx\n"
                + "[dmw_imptask] upload cancelled: 上传文件页签名称与模板不一致，请更正后重新上传文件。"), out);
        assertTrue(out.contains("[dmw_imptask] uploaded: template.xlsx"), out);
    }
}
