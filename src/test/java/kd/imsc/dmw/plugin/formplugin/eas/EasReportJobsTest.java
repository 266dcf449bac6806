/*
 * Runs the EAS report list and edit forms through Launcher scripts over data that data() writes to
 * a per-test temp file. It checks the preview, export, print, org assignment and file upload jobs
 * by their printed output and by stored rows. attachment() puts each file into the host file
 * service and returns the bos_attachment JSON row that points at it. The workbooks come from
 * xlsx(). downloads() turns the download lines of the output back into the temp files the forms
 * wrote, so the tests can open the real xlsx, zip and pdf. The licence refusal in the @BeforeAll
 * must come before any job.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.imsc.dmw.helper.eas.EasReportHelper;
import standin.Launcher;
import standin.LocalFiles;
import standin.Store;

/** Jobs D2-D7 on the EAS report forms, run through the launcher with a script and input data. */
public class EasReportJobsTest {
    /**
     * JUnit creates a new directory for each test, so data() writes a fresh data.json each time it
     * is called.
     */
    @TempDir
    Path dir;

    /**
     * The spreadsheet library's licence key stays undecoded: the library refuses the first key it is given in a
     * run and works unlicensed after that (its notice on every page). The jobs here run after that refusal.
     */
    @BeforeAll
    public static void spreadsheetLicenceRefusedOnce() {
        try {
            // Only a refusal is checked. If getWorkbook returns normally, the method passes
            // without asserting anything.
            EasReportHelper.getWorkbook();
        } catch (IllegalStateException refused) {
            assertTrue(refused.getMessage().contains("Invalid license key"), refused.getMessage());
        }
    }

    /** An xlsx with one sheet per name, each with a title and a number. */
    public static byte[] xlsx(String... sheets) throws IOException {
        // Both resources close on exit. toByteArray runs after wb.write, so the bytes hold the
        // whole workbook.
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String name : sheets) {
                XSSFSheet sheet = wb.createSheet(name);
                // The sheet name goes in A1 and 100.5 in B2, which gives every sheet text the
                // print test can find by name.
                sheet.createRow(0).createCell(0).setCellValue(name);
                sheet.createRow(1).createCell(1).setCellValue(100.5);
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    /** Stores a file in the host's attachment file service; returns its bos_attachment row. */
    public static String attachment(String form, long pk, String panel, String name, byte[] data) {
        // Builds rpt/form/pk/name, e.g. rpt/dmw_fi_report_eas/102/利润表.xlsx, which is the path the
        // d3 preview assertion expects.
        String path = String.join("/", "rpt", form, String.valueOf(pk), name);
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, new ByteArrayInputStream(data)));
        // The uid is u followed by the pk and the hashCode of the name, so two files on one report
        // get different uids when their names differ.
        return String.format("{\"formid\":\"%s\",\"interid\":\"%d\",\"panel\":\"%s\",\"name\":\"%s\",\"path\":\"%s\","
                + "\"type\":\"xlsx\",\"uid\":\"u%d%s\"}", form, pk, panel, name, path, pk, name.hashCode());
    }

    /** Two financial reports with an xlsx each, one without; two merge reports without an org; orgs. */
    String data() throws IOException {
        // Template for one financial report. With 101, R01, 资产负债表, 3, 3, 1 it gives reportperiod
        // 3, reporttime 2024-03 and attachnum 1.
        String fi = "{\"id\":%d,\"number\":\"%s\",\"name\":\"%s\",\"org\":11,\"reporttype\":\"1\",\"reportyear\":2024,"
                + "\"reportperiod\":%d,\"reportcycle\":\"月报\",\"reporttime\":\"2024-0%d\",\"template\":\"BS\","
                + "\"currency\":{\"id\":21,\"number\":\"CNY\",\"name\":\"人民币\"},\"attachnum\":%d}";
        String merge = "{\"id\":%d,\"number\":\"%s\",\"name\":\"%s\",\"isorgnull\":%s,\"orgmergename\":\"集团\"}";
        // Reports 101 and 102 each have an attachment, and the one on 102 has two sheets. Report
        // 103 has attachnum 0 and no attachment. Merge report 201 has isorgnull true and 202 has
        // false.
        String json = "{\"bos_org\":[{\"id\":11,\"number\":\"O1\",\"name\":\"总公司\"},{\"id\":12,\"number\":\"O2\",\"name\":\"分公司\"}],"
                + "\"dmw_fi_report_eas\":[" + String.format(fi, 101, "R01", "资产负债表", 3, 3, 1) + ","
                + String.format(fi, 102, "R02", "利润表", 4, 4, 1) + "," + String.format(fi, 103, "R03", "现金流量表", 5, 5, 0) + "],"
                + "\"dmw_fi_mergereport_eas\":[" + String.format(merge, 201, "M01", "合并资产负债表", true) + ","
                + String.format(merge, 202, "M02", "合并利润表", false) + "],"
                + "\"bos_attachment\":[" + attachment("dmw_fi_report_eas", 101, "attachmentpanelap", "资产负债表.xlsx", xlsx("资产负债表"))
                + "," + attachment("dmw_fi_report_eas", 102, "attachmentpanelap", "利润表.xlsx", xlsx("利润表", "附表")) + "]}";
        Path file = dir.resolve("data.json");
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    /** The temp files the forms handed to the user to download, in order. */
    public static List<Path> downloads(String out) {
        List<Path> files = new ArrayList<>();
        // Each download: line gives a name that LocalFiles.temp resolves to a file. Because \\S+
        // stops at the first space, names must not contain one.
        Matcher m = Pattern.compile("download: (\\S+)").matcher(out);
        while (m.find()) {
            files.add(LocalFiles.temp(m.group(1)).toPath());
        }
        return files;
    }

    @Test
    void d3PreviewShowsTheFirstAttachmentAndRowsWithoutAttachmentsLoseTheAction() throws IOException {
        // List row 1 is report 102 and previews its workbook. Report 103 has no attachment, so it
        // is opened alone to reach the tip and the hidden preview button. Its list row 2 loses
        // viewreport.
        String out = Launcher.run("list dmw_fi_report_eas\nselect billlistap 1\nop viewreport\n"
                + "open dmw_fi_report_eas 103\nop viewreport\nshow\n", "--data", data());
        assertTrue(out.contains("[dmw_fi_report_eas] row 2 hides: [viewreport] in opcolumn"), out);
        assertTrue(out.contains("[dmw_fi_report_eas] preview: 利润表.xlsx attachment/download.do?path=rpt/dmw_fi_report_eas/102/"), out);
        assertTrue(out.contains("[dmw_fi_report_eas] tip: 该报表无报表数据附件。"), out);
        assertTrue(out.contains("hidden: [previewreport]"), out);
    }

    @Test
    void d4ExportGivesOneXlsxForOneReportAndAZipForSeveral() throws IOException {
        // Row 0 alone exports an xlsx named org-year-month-name-number-id, e.g.
        // 总公司-2024-03-资产负债表-R01-101. Rows 0 and 1 together give a zip whose name ends in a
        // 14-digit stamp.
        String out = Launcher.run("list dmw_fi_report_eas\nselect billlistap 0\nop download_report\n"
                + "select billlistap 0,1\nop download_report\n", "--data", data());
        List<Path> files = downloads(out);
        assertEquals(2, files.size(), out);
        assertEquals("总公司-2024-03-资产负债表-R01-101.xlsx", files.get(0).getFileName().toString());
        assertTrue(files.get(1).getFileName().toString().matches("EAS财务报表\\d{14}\\.zip"), out);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(files.get(1)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                entries.add(e.getName());
            }
        }
        // The entries are sorted before comparing, so their order inside the zip does not matter.
        entries.sort(null);
        assertEquals("[总公司-2024-03-资产负债表-R01-101.xlsx, 总公司-2024-04-利润表-R02-102.xlsx]", entries.toString());
    }

    @Test
    void d5PrintMergesTheReportsIntoOnePdfWithPageNumbers() throws IOException {
        // Reports 101 and 102 hold three sheets between them (one plus two), and these become
        // three pages numbered 1/3 to 3/3.
        String out = Launcher.run("list dmw_fi_report_eas\nselect billlistap 0,1\nop print_report\n", "--data", data());
        List<Path> files = downloads(out);
        assertEquals(1, files.size(), out);
        assertTrue(files.get(0).getFileName().toString().matches("EAS财务报表\\d{14}\\.pdf"), out);
        try (PDDocument pdf = PDDocument.load(files.get(0).toFile())) {
            String text = new PDFTextStripper().getText(pdf);
            assertEquals(3, pdf.getNumberOfPages(), text);
            assertTrue(text.contains("1/3") && text.contains("2/3") && text.contains("3/3"), text);
            assertTrue(text.contains("资产负债表") && text.contains("附表"), text);
        }
    }

    @Test
    void d6MergeReportsWithoutAnOrgGetTheChosenOne() throws IOException {
        // Only 201 has no org, so the dialog opens with modifyIds [201]. Picker row 1 is org O2,
        // and 202 is left without an org.
        String out = Launcher.run("list dmw_fi_mergereport_eas\nselect billlistap 0,1\nop modifyreportorg\n"
                + "f7 orgunitid\nselect billlistap 1\nclick btnok\nclick btnok\n", "--data", data());
        assertTrue(out.contains("open dmw_modifyreportorg (Modal) {\"modifyIds\":[201],\"reportformid\":\"dmw_fi_mergereport_eas\"}"), out);
        assertTrue(out.contains("close dmw_modifyreportorg returns \"success\"\n[dmw_fi_mergereport_eas] success: 指定报表所属公司成功。"), out);
        assertEquals("O2", Store.get("dmw_fi_mergereport_eas", 201L).getDynamicObject("orgunitid").getString("number"));
        assertEquals(null, Store.get("dmw_fi_mergereport_eas", 202L).get("orgunitid"));
    }

    @Test
    void d7UploadedFilesReplaceTheAttachmentsOfTheReportTheirNameMatches() throws IOException {
        String data = data();
        // The name holds org, report number, type, year, period and currency separated by dots.
        // O1, R03, 1, 2024, 5, CNY matches report 103, while R09 matches no report.
        Path match = Files.write(dir.resolve("O1.R03.1.2024.5.CNY.xlsx"), xlsx("现金流量表"));
        Path other = Files.write(dir.resolve("O1.R09.1.2024.5.CNY.xlsx"), xlsx("其他"));
        String out = Launcher.run("list dmw_fi_report_eas\nop rptfileupload\nupload attachmentpanelap " + match
                + "\nupload attachmentpanelap " + other + "\nclick btnok\n", "--data", data);
        assertTrue(out.contains("close dmw_rptfileupload returns \"匹配成功1张报表，匹配失败1张报表\\nO1.R09.1.2024.5.CNY.xlsx报表匹配失败\\n\""), out);
        assertEquals(1, Store.get("dmw_fi_report_eas", 103L).getInt("attachnum"));
        // The same file is uploaded in a second run over the same data file. Afterwards attachnum
        // is still 1 and the preview shows the uploaded name.
        out = Launcher.run("list dmw_fi_report_eas\nop rptfileupload\nupload attachmentpanelap " + match
                + "\nclick btnok\nopen dmw_fi_report_eas 103\nop viewreport\n", "--data", data);
        assertTrue(out.contains("[dmw_fi_report_eas] preview: O1.R03.1.2024.5.CNY.xlsx"), out);
        assertEquals(1, Store.get("dmw_fi_report_eas", 103L).getInt("attachnum"));
    }
}
