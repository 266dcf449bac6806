/*
 * Exports one merge financial report and one merge budget report twice each: once from the list
 * with batch_exportzip and once from the edit form with exportreport. It checks that both ways
 * give the same file name. The data file holds one org, one report of each kind and a workbook
 * attachment for each in rptdataattachment, written to a fresh temp directory.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** The download names the report helpers build: an edit form exports a report under the name its list gives. */
class EasReportRulesTest {
    @TempDir
    Path dir;

    @Test
    void mergeReportsExportUnderTheSameNameFromTheirEditFormAndTheirList() throws IOException {
        // The final %s adds extra fields: the financial report gets a reportdate and the budget
        // report gets none.
        String merge = "{\"id\":%d,\"number\":\"%s\",\"name\":\"%s\",\"rptype\":\"%s\",\"orgmergename\":\"集团\","
                + "\"orgtreename\":\"集团树\",\"bgschemename\":\"年度预算\",\"bgschemenumber\":\"BG01\",\"orgunitid\":11%s}";
        String json = "{\"bos_org\":[{\"id\":11,\"number\":\"O1\",\"name\":\"总公司\"}],"
                + "\"dmw_fi_mergereport_eas\":[" + String.format(merge, 201, "M01", "合并资产负债表", "3", ",\"reportdate\":\"2024-03-31\"") + "],"
                + "\"dmw_mergebgreport_eas\":[" + String.format(merge, 301, "B01", "合并预算表", "2", "") + "],"
                + "\"bos_attachment\":[" + EasReportJobsTest.attachment("dmw_fi_mergereport_eas", 201, "rptdataattachment", "a.xlsx",
                        EasReportJobsTest.xlsx("A")) + "," + EasReportJobsTest.attachment("dmw_mergebgreport_eas", 301,
                        "rptdataattachment", "b.xlsx", EasReportJobsTest.xlsx("B")) + "]}";
        String data = Files.write(dir.resolve("data.json"), json.getBytes(StandardCharsets.UTF_8)).toString();
        String out = Launcher.run("list dmw_fi_mergereport_eas\nselect billlistap 0\nop batch_exportzip\nopen dmw_fi_mergereport_eas 201\n"
                + "op exportreport\nlist dmw_mergebgreport_eas\nselect billlistap 0\nop batch_exportzip\n"
                + "open dmw_mergebgreport_eas 301\nop exportreport\n", "--data", data);
        List<String> names = new ArrayList<>();
        for (Path file : EasReportJobsTest.downloads(out)) {
            names.add(file.getFileName().toString());
        }
        // The financial name joins the org merge name, the fixed 合并报表, the report date, name,
        // number and id. The budget name instead starts with the tree name and the scheme name and
        // number.
        String fi = "集团-合并报表-2024-03-31-合并资产负债表-M01-201.xlsx";
        String bg = "集团树-年度预算-BG01-集团-合并预算表-B01-301.xlsx";
        // The order follows the script: list first, then form, for each kind.
        assertEquals(String.join(",", fi, fi, bg, bg), String.join(",", names), out);
    }
}
