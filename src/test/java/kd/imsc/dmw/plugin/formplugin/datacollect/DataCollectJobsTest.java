/*
 * Covers data-collection projects: project rows and templates, task assignment with role grants,
 * upload of collected files, and import with progress. script() builds the workbooks each job
 * needs with POI in a new temp directory and rewrites the script's RES paths to point at that
 * directory. run() plays the script against collect.json, and details() reads back project 100's
 * detail rows for the assertions.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.imsc.dmw.TestFiles;
import standin.Launcher;
import standin.LocalFiles;
import standin.Store;

/** Jobs G1-G4: data-collection projects, task assignment, upload and import of collected data. */
class DataCollectJobsTest {
    static final String RES = "src/test/resources/collect/";

    /** A standard-template workbook: one sheet, the given rows (row 1 field keys, row 2 field names, then data). */
    static Path xlsx(Path dir, String name, String sheet, String[]... rows) throws IOException {
        Path file = dir.resolve(name);
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file.toFile())) {
            Sheet s = wb.createSheet(sheet);
            for (int r = 0; r < rows.length; r++) {
                Row row = s.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        return file;
    }

    /** The job's script with its files written by POI to a fresh directory. */
    static String script(String name) throws IOException {
        Path dir = Files.createTempDirectory("collect");
        String[] head = {"number", "name", "group"};
        // The header array is passed twice, giving the field-key row and the field-name row that a
        // standard template starts with.
        xlsx(dir, "客户.xlsx", "bd_customer", head, head, new String[] {"C001", "甲公司", "G01"}, new String[] {"C002", "乙公司", ""});
        xlsx(dir, "客户2.xlsx", "bd_customer", head, head, new String[] {"C003", "丙公司", "G99"}, new String[] {"C004", "丁公司", "G01"});
        // bad.xlsx has a sheet named "Sheet1" and no header rows, which the upload refuses as the
        // wrong format.
        xlsx(dir, "bad.xlsx", "Sheet1", new String[] {"a", "b"}, new String[] {"1", "2"});
        String text = TestFiles.text(RES + name);
        // Every RES path in the script is pointed at the generated directory, so the script must
        // refer to these exact file names.
        return text.replace(RES, dir.toString() + "/");
    }

    static String run(String script) {
        return Launcher.run(script, "--data", RES + "collect.json");
    }

    static List<DynamicObject> details() {
        // Only project 100's details are loaded, sorted by seq so that indexes follow row order.
        return Store.load("dmw_projectdetail", new QFilter("projectid", "=", 100L).toArray(), "seq", -1);
    }

    static List<String> zipEntries(String out) throws IOException {
        // Only the first download link in the output is used; its temp file is opened as a zip and
        // its entry names are listed.
        Matcher m = Pattern.compile("download: (tempfile\\S+)").matcher(out);
        List<String> names = new ArrayList<>();
        assertTrue(m.find(), out);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(LocalFiles.temp(m.group(1))))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                names.add(e.getName());
            }
        }
        return names;
    }

    @Test
    void g1ProjectRowsTemplateFilledInDetailDownloadsAndRefusedDelete() throws IOException {
        String out = run(script("g1.txt"));
        List<DynamicObject> rows = details();
        assertEquals(4, rows.size(), out);
        assertEquals(501L, rows.get(2).getLong("datatemplateid"), out);
        // two templates match the group: none is filled in, the row's lookup lists both
        assertTrue(out.contains("list bos_importtemplate (Modal)\n[bos_importtemplate] rows: 2\n  0: 502 分组模板A\n  1: 503 分组模板B\n"), out);
        assertEquals(503L, rows.get(3).getLong("datatemplateid"), out);
        assertTrue(out.contains("open dmw_projectdetail (MainNewTabPage) pk 110"), out);
        assertTrue(out.contains("form/export.do?templateid=501&formid=bd_customer"), out);
        // Only rows 1 and 3 appear in the zip, named by row number and template.
        assertEquals("[1-数据模板客户引入模板.xlsx, 3-数据模板客户引入模板.xlsx]", zipEntries(out).toString(), out);
        assertTrue(out.contains("tip: 第“2”行删除失败，当前任务已经提报数据，不允许删除行。"), out);
        // The output must end with the refused deleteentry, so nothing may be printed after it.
        assertTrue(out.endsWith("> op deleteentry\n[dmw_project] tip: 第“2”行删除失败，当前任务已经提报数据，不允许删除行。\n"), out);
    }

    @Test
    void g2TasksAssignedToEveryDetailBlankRowDroppedRoleGranted() throws IOException {
        String out = run(script("g2.txt"));
        assertTrue(out.contains("[dmw_projectauth] success: 快速授权成功。"), out);
        List<DynamicObject> grants = Store.load("perm_userrole", null, null, -1);
        assertEquals(1, grants.size(), out);
        // The granted role and org 201 must match the assignment made in g2.txt.
        assertEquals("3RU2WV2ALFCE", grants.get(0).getString("role"));
        assertEquals(201L, grants.get(0).getLong("org"));
        assertTrue(out.contains("[dmw_project] success: 任务分配成功。"), out);
        for (DynamicObject detail : details()) {
            // The last entry of collectresultentry is the assignment just made.
            DynamicObject last = detail.getDynamicObjectCollection("collectresultentry").get(
                    detail.getDynamicObjectCollection("collectresultentry").size() - 1);
            assertEquals(201L, last.getLong("reportorgid"), out);
            assertEquals(301L, last.getLong("reportorid"), out);
            assertEquals("1", last.getString("reportstatus"), out);
        }
        // The blank authorisation row is dropped, so one entry is left.
        assertEquals(1, Store.load("dmw_projectauth", null, null, -1).get(0).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void g3BadFileRefusedGoodFileStoredSameNameRefused() throws IOException {
        String out = run(script("g3.txt"));
        assertTrue(out.contains("upload cancelled: 文件格式不正确"), out);
        assertTrue(out.contains("[dmw_projectdetail] success: 文件上传成功"), out);
        assertTrue(out.contains("confirm: 系统中已存在相同文件名文件，请确认是否提报？"), out);
        // Submitting before any file is uploaded is cancelled.
        assertTrue(out.contains("op upload cancelled: 请先上传文件"), out);
        List<DynamicObject> results = new ArrayList<>(details().get(0).getDynamicObjectCollection("importresultentry"));
        // Only the first upload of 客户.xlsx is kept; the bad file and the same-name upload leave no
        // result row.
        assertEquals(1, results.size(), out);
        assertEquals("客户.xlsx", results.get(0).getString("filename"));
        assertEquals("1", results.get(0).getString("datastatus"));
        assertEquals(200L, results.get(0).getLong("reportorgid2"));
        long attachment = results.get(0).getDynamicObjectCollection("file").get(0).getLong("fbasedataid");
        assertEquals("客户.xlsx", Store.get("bd_attachment", attachment).getString("name"));
    }

    @Test
    void g4ImportWithProgressInTheBackgroundStatusesCountsAndFailedData() throws IOException {
        String out = run(script("g4.txt"));
        assertTrue(out.contains("progress progressbarap: 100%"), out);
        // Four rows were handled: three succeeded and one failed.
        assertTrue(out.contains("label handlecount = 4\n  label handlerow = 2\n  label success = 3\n  label failed = 1"), out);
        assertTrue(out.contains("[dmw_importingprogress] download: "), out);
        List<DynamicObject> results = new ArrayList<>(details().get(0).getDynamicObjectCollection("importresultentry"));
        assertEquals("5", results.get(0).getString("datastatus"), out);
        assertEquals("4", results.get(1).getString("datastatus"), out);
        // The failed row is the one carrying G99, a group that does not exist, so the second
        // file's status is "4" and its message names the row.
        assertTrue(results.get(1).getString("errormsg").contains("第3行：group：G99不存在"), out);
        assertEquals(3, Store.load("bd_customer", null, null, -1).size(), out);

        assertTrue(out.contains("\"import_taskid\""), out);

        // The same job is rerun with the cancel click swapped for suspend, so the import is
        // stopped and its progress form closes.
        out = run(script("g4.txt").replace("click btncancel", "click btnsuspend"));
        assertTrue(out.contains("[dmw_projectdetail] message: 导入数据已被终止"), out);
        assertTrue(out.contains("close dmw_importingprogress"), out);
    }
}
