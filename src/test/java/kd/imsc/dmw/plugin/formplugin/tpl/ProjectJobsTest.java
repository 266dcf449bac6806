/*
 * Drives the EAS migration project list and user guide by feeding scripts to Launcher.run, each
 * with one JSON data set from the /projects resource folder. Each test then checks the printed
 * transcript and the records left in Store. The shared SCOPE script fills the guide's base
 * information and scope pages, so tests that append to it start from a guide ready to save a
 * project. project() reads back the stored project, and column() flattens an entry collection into
 * lists that compare directly. Assertions match exact transcript fragments, so a change to the
 * launcher's output layout or to any message text makes them fail.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imsc.dmw.TestFiles;
import standin.Launcher;
import standin.LocalFiles;
import standin.Store;

/** Jobs C1-C5, C10 and C11: the project list and the user guide's set-up, run through the launcher. */
class ProjectJobsTest {
    /**
     * Entity name of the project list; project() loads from it and the status assertions read
     * single records from it by id.
     */
    static final String PROJECT = "dmw_migrateproject_eas";
    /** Base information and scope of a new EAS project (scheme S-FI, both EAS orgs, the GL module in the tree). */
    static final String SCOPE = "open dmw_migrateuserguide_eas\nset projectname \"Ledger migration\"\nset confirmxhbackup true\n"
            + "set migrateillustrate true\nset migrationmodel A\nclick btnnext\nset mulmigratescheme 180000000000000201\n"
            + "f7 easorgrangef7\nselect list 0,1\nclick btnok\nnode treeviewap 180000000000000002\nshow\nclick btnnext\n";

    /**
     * Turns a file under the /projects classpath folder into an absolute path for the --data or
     * --source option. A missing resource makes getResource return null, so the call fails with a
     * NullPointerException rather than returning a bad path.
     */
    static String data(String name) throws Exception {
        return Paths.get(ProjectJobsTest.class.getResource("/projects/" + name).toURI()).toString();
    }

    /**
     * Takes the first record that Store.load returns with null filter and order arguments, so the
     * tests rely on the script leaving exactly one project; an empty result makes get(0) throw.
     */
    static DynamicObject project() {
        return Store.load(PROJECT, null, null, -1).get(0);
    }

    /**
     * Maps each row to one string: a base-data reference gives the referenced object's number, and
     * any other value gives its getString form, so reference and plain columns compare alike.
     * Example: an execution row whose migrateobject refers to the object numbered ACCOUNT yields
     * ACCOUNT.
     */
    static List<Object> column(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.get(field) instanceof DynamicObject ? ((DynamicObject) r.get(field)).getString("number")
                : r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void c1ListOpensTheGuideNewOrCopiedOpensUnderTheEditLockAndMarksComplete() throws Exception {
        // The order of steps matters. User 2 first meets the edit lock held by user 1 and answers
        // yes to open in view mode. User 1 then closes the guide, and user 2's next link opens the
        // project for editing with its projectid. The two markcomplete calls come last: first two
        // rows, then one.
        String out = Launcher.run("list dmw_migrateproject_eas\nitem toolbarap tblnew\nlist dmw_migrateproject_eas\nselect list 0\n"
                + "item toolbarap tblcopy\nshow\nlist dmw_migrateproject_eas\nlink number 0\nuser 2\nlist dmw_migrateproject_eas\n"
                + "link number 0\nconfirm yes\nclose\nuser 1\npage dmw_migrateuserguide_eas\nclose\nuser 2\nlist dmw_migrateproject_eas\n"
                + "link number 0\nlist dmw_migrateproject_eas\nselect list 0,1\nitem toolbarap markcomplete\nselect list 0\nitem toolbarap markcomplete\n",
                "--data", data("list.json"));
        assertTrue(out.contains("> item toolbarap tblnew\nopen dmw_migrateuserguide_eas (MainNewTabPage) {\"openPageForm\":"
                + "\"dmw_migrateuserguide_eas\"}\n"), out);
        // Cuts the transcript from the copy command up to the next list command, so the copy
        // assertions cannot match output printed by later steps.
        String copy = out.substring(out.indexOf("> item toolbarap tblcopy"), out.indexOf("> list", out.indexOf("> item toolbarap tblcopy")));
        assertTrue(copy.contains("{\"isCopy\":true,\"openPageForm\":\"dmw_migrateuserguide_eas\",\"projectid\":11}\n"), out);
        // The copy keeps the source project's migration mode and link, gets a new number with the
        // entity prefix, and leaves the project name unset.
        assertTrue(copy.contains("  migrationmodel = A\n") && copy.contains("  dblink = IMSC_EAS_MIGRATE\n")
                && copy.contains("  projectnumber = DMW_MIGRATEPROJECT_EAS-") && !copy.contains("projectname ="), copy);
        assertTrue(out.contains("> link number 0\n[dmw_migrateproject_eas] confirm: P-001 is locked by user 1 [取消, 查看单据] (YesNo)\n"
                + "> confirm yes\nopen dmw_migrateuserguide_eas (MainNewTabPage) view {"), out);
        assertTrue(out.contains("> link number 0\nopen dmw_migrateuserguide_eas (MainNewTabPage) {\"openPageForm\":"
                + "\"dmw_migrateuserguide_eas\",\"projectid\":11}\n> list"), out);
        // Marking rows 0 and 1 together is refused as a whole because the selection holds a
        // project that is checking or migrating. Marking row 0 alone then succeeds, so project 11
        // ends at G while project 12 keeps E.
        assertTrue(out.contains("[dmw_migrateproject_eas] op markcomplete: failed: 检查中、迁移中项目不允许标记完成。\n"), out);
        assertEquals("G", Store.get(PROJECT, 11L).getString("projectstatus"));
        assertEquals("E", Store.get(PROJECT, 12L).getString("projectstatus"));
    }

    @Test
    void c2EachGuideSavesTestsAndDeploysItsSourceLinkUnlessAMigratingProjectUsesIt() throws Exception {
        // The link is saved twice. The first save has server_port emptied and fails the
        // required-field check; the second has the port restored and succeeds. The connection test
        // runs only after that successful save, and the NC guide then saves its own link in the
        // same run.
        String out = Launcher.run("open dmw_migrateuserguide_eas\nset linknumber IMSC_EAS_MIGRATE\nset linkname \"EAS migration\"\n"
                + "set server_ip 10.0.0.5\nset server_port 6888\nset data_center dc01\nset user admin\nset newpwd secret\n"
                + "set ierp_proxy_user 7\nset adminpassword root\nset server_port \"\"\nclick savelink\nset server_port 6888\n"
                + "click savelink\nclick dblinktest\nopen dmw_migrateuserguide_nc\n"
                + "set databasetype sqlserver\nset server_ip 10.0.0.6\nset server_port 1433\nset user sa\nset newpwd pw\n"
                + "set sql_database nc65\nclick savelink\n", "--data", data("users.json"));
        // an emptied port reads as 0: the required-field message
        assertTrue(out.contains("error: 服务器IP或域名、服务器端口、数据中心、登录用户、当前账套回调代理用户为必填项。"), out);
        assertTrue(out.contains("> click savelink\n[dmw_migrateuserguide_eas] success: 保存成功。\n> click dblinktest\n"
                + "[dmw_migrateuserguide_eas] success: 测试连接成功。\n"), out);
        // Picks the saved EAS link by its name from all stored links, which are read newest id
        // first.
        DynamicObject eas = Store.load("isc_database_link", null, "id desc", -1).stream()
                .filter(l -> "EAS migration".equals(l.getString("name"))).findFirst().get();
        // A successful test leaves the link deployed (Y) with state S, and the port is stored as
        // the int 6888 rather than as text.
        assertEquals("Y", eas.getString("deploy_state"));
        assertEquals("S", eas.getString("state"));
        assertEquals(6888, eas.getInt("server_port"));
        // The NC guide saves its link under a number that ends in the chosen database type, so it
        // is looked up as IMSC_NC_MIGRATE_SQLSERVER.
        DynamicObject nc = Store.load("isc_database_link", new kd.bos.orm.query.QFilter("number", "=",
                "IMSC_NC_MIGRATE_SQLSERVER").toArray(), null, -1).get(0);
        assertEquals("0COIGTUZ7LW1", nc.getString("dum_link"));
        assertEquals("nc65", nc.getString("sql_database"));

        // The second run uses a data set in which the migrating project P-002 uses link 501.
        // Modifying that link is refused, so its stored user stays admin. The ECC guide then shows
        // that switching databasetype twice leaves the dblink number at IMSC_ECC_MIGRATE.
        out = Launcher.run("open dmw_migrateuserguide_eas\nclick modifylink\nconfirm yes\nset user admin2\nclick savelink\n"
                + "open dmw_migrateuserguide_ecc\nset databasetype SAP-RFC-Proxy\nset databasetype SAP-RFC\nshow\n",
                "--data", data("links.json"));
        assertTrue(out.contains("error: 存在同一连接配置的迁移中项目：P-002，请迁移完成后，再修改连接配置。"), out);
        assertEquals("admin", Store.get("isc_database_link", 501L).getString("user"));
        assertTrue(out.contains("  dblink = IMSC_ECC_MIGRATE\n  databasetype = SAP-RFC\n"), out);
    }

    @Test
    void c3BaseInformationAndScopeSaveTheProjectWithCheckAndExecutionRows() throws Exception {
        // After SCOPE the guide asks to save, and confirming stores the project. Reopening it from
        // the list must reopen the guide with the new project id, which the endsWith check below
        // compares against the stored primary key.
        String out = Launcher.run(SCOPE + "confirm yes\nclose\nlist dmw_migrateproject_eas\nlink number 0\n", "--data", data("scope.json"));
        assertTrue(out.contains("  treeentryentity: 2 rows\n    {id="), out);
        assertTrue(out.contains("  orgscope = 总部;分公司\n"), out);
        assertTrue(out.contains("[dmw_migrateuserguide_eas] success: 保存项目成功。"), out);
        DynamicObject p = project();
        assertEquals("Ledger migration", p.getString("name"));
        assertEquals("A", p.getString("projectstatus"));
        // The source link, the two EAS orgs and the scheme are stored as ids. The org range tag
        // joins the ids with commas and keeps a trailing comma.
        assertEquals(180000000000000501L, p.getLong("dblink"));
        assertEquals("180000000000000601,180000000000000602,", p.getString("easorgrange_tag"));
        assertEquals(180000000000000201L, p.getDynamicObjectCollection("mulmigratescheme").get(0).getLong("fbasedataid"));
        // the saved project opens again in the guide
        assertTrue(out.endsWith("{\"openPageForm\":\"dmw_migrateuserguide_eas\",\"projectid\":" + p.getPkValue() + "}\n"), out);
        // The execution rows follow the scheme's objects in order, each keeps its integration
        // type, and sortnumexec numbers the rows from 1.
        DynamicObjectCollection exec = p.getDynamicObjectCollection("treeentryentity");
        assertEquals(java.util.Arrays.asList("ACCOUNT", "VOUCHER", "APBILL"), column(exec, "migrateobject"));
        assertEquals(java.util.Arrays.asList("isc_data_copy_trigger", "isc_service_flow", "isc_service_flow"), column(exec, "integrattype"));
        assertEquals(java.util.Arrays.asList("1", "2", "3"), column(exec, "sortnumexec"));
        // Every check row starts in status A. Only CK-ACCT has a parameter row, and its JSON tag
        // carries imscdmw_onlyleaf as the string true.
        DynamicObjectCollection checks = p.getDynamicObjectCollection("checktreeentryentity");
        assertEquals(java.util.Arrays.asList("CK-ACCT", "CK-VOUCHER"), column(checks, "checkitem"));
        assertEquals(java.util.Arrays.asList("A", "A"), column(checks, "checkstatus"));
        DynamicObjectCollection params = p.getDynamicObjectCollection("checkparamentry");
        assertEquals(java.util.Arrays.asList("CK-ACCT"), column(params, "checkitemvar"));
        assertTrue(params.get(0).getString("autoparam_tag").contains("\"imscdmw_onlyleaf\":\"true\""), params.get(0).getString("autoparam_tag"));
    }

    @Test
    void c4MissingResourcesAreListedForManualImportAndExportedOrDeployedOnline() throws Exception {
        // Downloading the missing-resource list opens the manual import dialog, which writes an
        // xlsx. Its URL is read from the download line of the transcript and resolved to a local
        // file through LocalFiles.temp.
        String out = Launcher.run(SCOPE + "click btndownloadlist\n", "--data", data("resources.json"));
        assertTrue(out.contains("open dmw_res_import_manual (Modal) {\"migobjentryentity\":"), out);
        Matcher url = Pattern.compile("\\[dmw_res_import_manual\\] download: (\\S+)").matcher(out);
        assertTrue(url.find(), out);
        File xlsx = LocalFiles.temp(url.group(1));
        // The sheet must hold the header row and exactly one resource row, for VOUCHER; a null row
        // 2 proves nothing else was listed.
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(xlsx))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("迁移对象编码", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("VOUCHER|凭证|isc_service_flow|凭证迁移", sheet.getRow(1).getCell(0).getStringCellValue() + "|"
                    + sheet.getRow(1).getCell(1).getStringCellValue() + "|" + sheet.getRow(1).getCell(2).getStringCellValue()
                    + "|" + sheet.getRow(1).getCell(3).getStringCellValue());
            assertNull(sheet.getRow(2));
        }

        // A local HTTP server on a free port answers every request with status 200 and no body
        // (length -1). Its address becomes the target URL of the third-party app record, so the
        // online deployment has something to call.
        HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        site.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        site.start();
        try {
            // JSON fragment that adds one third-party app record with billstatus S whose targeturl
            // points at the local server.
            String app = ", \"res_pub_thirdapp_apply\": [{\"id\": 701, \"tenantid\": \"standin\", \"accountid\": \"standin\","
                    + " \"billstatus\": \"S\", \"version\": 1, \"targeturl\": \"http://localhost:" + site.getAddress().getPort() + "/\"}]}";
            String noFlow = TestFiles.text(data("resources.json")).trim();
            Path onlineData = Files.createTempFile("resources", ".json");
            // Drops the data set's final closing brace and appends the fragment, which closes the
            // object again. This only works if the trimmed file ends in the top-level brace.
            Files.write(onlineData, (noFlow.substring(0, noFlow.length() - 1) + app).getBytes(StandardCharsets.UTF_8));
            // The two progress polls move the online bar from 99% to 100%, and then the dialog is
            // closed with btnok.
            out = Launcher.run(SCOPE + "click btnonline\nwait\nprogress\nprogress\nshow\nclick btnok\n", "--data", onlineData.toString());
        } finally {
            // The server is stopped in finally, so its port is freed even when the run throws.
            site.stop(0);
        }
        assertTrue(out.contains("open dmw_res_import_online (Modal) {\"keystatus\":true,"), out);
        assertTrue(out.contains("progress progressbar: 99%\n> progress\n[dmw_res_import_online] progress progressbar: 100%\n"), out);
        assertTrue(out.contains("  txtdetails = 部署成功\n  txtpercent = 100%\n"), out);
        assertTrue(out.contains("close dmw_res_import_online returns {}"), out);
        // The deployment leaves one solution-deploy record whose first main resource carries the
        // deployed resource number.
        assertEquals("180000000000009002", Store.load("isc_dts_solution_deploy", null, null, -1).get(0)
                .getDynamicObjectCollection("main_resources").get(0).getString("main_res_number"));
    }

    @Test
    void c5ParametersAreSavedBatchUpdatedAndReverted() throws Exception {
        // The script saves an edited parameter value, then batch-updates it. The value yes is
        // rejected and TRUE is accepted. Next it reverts one row, sets false again, saves, and
        // reverts once more through the revert dialog.
        String out = Launcher.run(SCOPE + "confirm yes\nset imscdmw_onlyleaf false 0\nclick saveparamvalue\n"
                + "select checkparamentry 0\nclick batchupdateparam\nselect entryentity 0\nset paramvalue yes 0\nclick btnok\n"
                + "set paramvalue TRUE 0\nclick btnok\nshow\nselect checkparamentry 0\nop revertsingle\nset imscdmw_onlyleaf false 0\n"
                + "click saveparamvalue\nclick revertparam\nselect entryentity 0\nclick btnok\nshow\n", "--data", data("scope.json"));
        assertTrue(out.contains("> click saveparamvalue\n[dmw_migrateuserguide_eas] success: 保存成功。\n"), out);
        assertTrue(out.contains("tip: 保存失败，检查范围变量设置字段“仅末级”,第1行输入参数默认值错误,只能输入“true”或“false”。"), out);
        assertTrue(out.contains("close dmw_batchupdate_param returns {\"180000000000000301\":{\"imscdmw_onlyleaf\":\"TRUE\"}}"), out);
        assertTrue(out.contains("checkstatusvar=A, imscdmw_onlyleaf=TRUE}"), out);
        assertTrue(out.contains("close dmw_revert_checkparam returns {\"180000000000000301\":[\"imscdmw_onlyleaf\"]}"), out);
        // The final show prints the reverted value true just before the link fields, while the
        // stored record below still holds false, so reverting changes only the form and does not
        // save.
        assertTrue(out.endsWith("checkstatusvar=A, imscdmw_onlyleaf=true}\n" + out.substring(out.lastIndexOf("  linknumber"))), out);
        String saved = project().getDynamicObjectCollection("checkparamentry").get(0).getString("autoparam_tag");
        assertTrue(saved.contains("\"imscdmw_onlyleaf\":\"false\""), saved);
    }

    @Test
    void c10MarkingOneExecutionRowCompleteRecomputesTheProjectStatus() throws Exception {
        // Opening the check and execution tabs prints their progress bars. Marking execution row 0
        // complete then updates both the row and the project status.
        String out = Launcher.run(SCOPE + "confirm yes\ntab guidecontent tabpageap3\nprogress\ntab guidecontent tabpageap4\nprogress\n"
                + "select migtreeentryentity 0\nop markcomplete\nshow\n", "--data", data("scope.json"));
        // the progress bars of a project with no check or migration task yet
        assertTrue(out.contains("progress check_progressbar_show: 0%\n") && out.contains("progress exec_progressbar_show: 0%\n"), out);
        // With one of three execution rows complete, the status label reads as partly migrated and
        // the project status becomes H.
        assertTrue(out.contains("  label execstatuslab = 迁移部分完成\n"), out);
        DynamicObject p = project();
        assertEquals("H", p.getString("projectstatus"));
        assertEquals(java.util.Arrays.asList("G", "A", "A"), column(p.getDynamicObjectCollection("treeentryentity"), "migratestatus"));
    }

    @Test
    void c11EasOrganisationsAreFetchedFromTheSourceAndPickedInTheOrgRange() throws Exception {
        // --source supplies the org rows fetched over the link. The obtain page runs the fetch
        // with progress polling and saves at 100%. The guide's org F7 then reloads the orgs and
        // picks both.
        String out = Launcher.run("list dmw_eas_org\nitem toolbarap obtaineasorg\nf7 dblink\nselect list 0\nclick btnok\n"
                + "click btnok\nwait\nprogress\nprogress\nopen dmw_migrateuserguide_eas\nf7 easorgrangef7\nclick geteasorgdata\n"
                + "select list 0,1\nclick btnok\nshow\n", "--data", data("scope.json"), "--source", data("orgs.sql"));
        assertTrue(out.contains("[dmw_obtain_page] progress progressbarap: 99%\n> progress\n[dmw_obtain_page] success: 保存成功。\n"), out);
        assertTrue(out.contains("[dmw_eas_org] rows: 2\n  0: 180000000000000601 01 总部\n  1: 180000000000000602 02 分公司\n"
                + "[dmw_obtain_page] progress progressbarap: 100%\n"), out);
        assertTrue(out.contains("[dmw_eas_org] success: EAS组织信息已成功获取"), out);
        assertTrue(out.contains("  orgscope = 总部;分公司\n"), out);
        List<DynamicObject> orgs = Store.load("dmw_eas_org", null, "number", -1);
        // Ordered by number, the stored orgs include 09 next to the two fetched rows 01 and 02.
        assertEquals(java.util.Arrays.asList("01", "02", "09"), orgs.stream().map(o -> o.getString("number")).collect(Collectors.toList()));
        // The fetched org 01 is stored with the easfid and org form read from the source.
        assertEquals("U1|公司", orgs.get(0).getString("easfid") + "|"
                + orgs.get(0).getString("orgform"));
    }
}
