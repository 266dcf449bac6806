/*
 * Runs the configuration forms for modules, objects, check items, schemes, conversion mappings,
 * control records, mirror enable and disable, entity mapping and cloud solutions. Each form is
 * driven by Launcher scripts over JSON data sets from the /setup resource folder. Tests assert on
 * transcript fragments and on records read back in id order, so indexes such as get(3) depend on
 * how many records the data set already holds. Two tests start a local HttpServer on a free port
 * to answer the calls the forms make over HTTP.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Launcher;
import standin.Store;

/** Jobs B1-B9, run as the user runs them: the launcher with a script and input data. */
class SetupJobsTest {

    /**
     * Turns a file under the /setup classpath folder into an absolute path for the --data option.
     */
    static String data(String name) throws Exception {
        return Paths.get(SetupJobsTest.class.getResource("/setup/" + name).toURI()).toString();
    }

    /**
     * Returns every record of the entity sorted by id, so the positional indexes in the tests
     * follow id order.
     */
    static List<DynamicObject> stored(String entity) {
        return Store.load(entity, null, "id", -1);
    }

    @Test
    void b1NewModuleTakesTheNextSortNumberOfItsGroupAndIsListed() throws Exception {
        // The new module in group 1 gets sortnum 5 and is read back as the fourth record. The list
        // must show four rows with the new one at index 3.
        String out = Launcher.run("open dmw_migratemodule_eas\nset type B\nset parent 1\nset bizapp 900\nop save\n"
                + "list dmw_migratemodule_eas\n", "--data", data("modules.json"));
        DynamicObject m = stored("dmw_migratemodule_eas").get(3);
        assertEquals("5 ar 应收 1", m.getInt("sortnum") + " " + m.getString("number") + " " + m.getString("name") + " "
                + m.getDynamicObject("parent").getPkValue());
        assertTrue(out.contains("rows: 4\n") && out.contains("3: " + m.getPkValue() + " ar 应收"), out);
    }

    @Test
    void b2NewObjectWithSchemePageSourceObjectsAndPageParametersIsSavedOnceItsDependencySupportsItsModes() throws Exception {
        // The first save, with dependency 2, is refused by the dependency mode-support check;
        // switching to dependency 3 lets the object save. The source objects are picked in the
        // order 1, 0.
        String out = Launcher.run("open dmw_migrateobject_eas\nset number O9\nset name 客户\nset group 11\n"
                + "set issupportinit true\nset issupportall true\nclick initschemename_l\nselect list 0\nclick btnok\n"
                + "f7 manualpage\nselect list 0\nclick btnok\nclick manualpageparam\nset parametertype ListShowParameter\nclick btnok\n"
                + "click easobjectname_l\nselect list 1,0\nclick btnok\n"
                + "set easobjectrelys 2\nop save\nset easobjectrelys 3\nop save\n", "--data", data("objects.json"));
        assertTrue(out.contains("> f7 manualpage\nlist bos_formmeta (Modal)\n[bos_formmeta] rows: 1\n  0: 500 bd_customer\n"), out);
        assertTrue(out.contains("open dmw_manualpageparam (Modal) {\"formnumber\":\"bd_customer\",\"modeltype\":\"BillFormModel\"}"), out);
        assertTrue(out.contains("op save: failed\n  Error: 依赖迁移对象“凭证”支持全量迁移，但当前对象不支持，请重新选择。\n"), out);
        DynamicObject o = stored("dmw_migrateobject_eas").get(3);
        // Number, sortnum 4, the integration type and scheme taken from the picked scheme, the
        // page parameter JSON, and the source object names and ids joined by semicolons in pick
        // order, then dependency 3.
        assertEquals("O9 4 isc_data_copy_trigger 700 科目初始化 {\"parametertype\":\"ListShowParameter\"} EAS供应商;EAS客户 601;600 3",
                String.join(" ", o.getString("number"), o.getString("sortnum"), o.getString("initintegrattype"),
                        o.getString("initschemeid"), o.getString("initschemename"), o.getString("manualpageparam"),
                        o.getString("easobjectname"), o.getString("easobjectid"),
                        o.getDynamicObjectCollection("easobjectrelys").get(0).getString("fbasedataid")));
    }

    @Test
    void b3CheckItemsOfEachCallMethodAreCheckedOnSaveAndOpenTheirRepairLog() throws Exception {
        // With call method B, show lists only the micro button as visible. The non-numeric default
        // abc is refused, and A saves with 12;30. C with flow 1 fails because it lacks an
        // integration-object variable, and flow 0 saves. Check item 60 then opens its repair log.
        String out = Launcher.run("open dmw_migratecheckitem_eas\nset number C1\nset callmethod B\nshow\nclick micro\nclose\n"
                + "set varsign 801 0\nset defaultvalue abc 0\nop save\nset defaultvalue 12;30 0\nset callmethod A\nop save\n"
                + "set callmethod C\nclick serviceflowname_l\nselect list 1\nclick btnok\nop save\n"
                + "click serviceflowname_l\nselect list 0\nclick btnok\nop save\nopen dmw_migratecheckitem_eas 60\nop checkpair\n",
                "--data", data("checkitems.json"));
        assertTrue(out.contains("visible: [micro] hidden: [serviceflowname_l, solutionpackage_l, plugin]\n"
                + "> click micro\nopen dmw_micro_param (Modal)"), out);
        assertTrue(out.contains("failed\n  Error: 检查范围变量设置第1行输入参数默认值格式错误，只能输入数字类型。\n"), out);
        assertTrue(out.contains("failed\n  Error: 服务流程中必须设置变量类型为【集成对象】"), out);
        // Splitting on the success text gives one more part than there are matches, so three parts
        // mean exactly two saves succeeded.
        assertEquals(3, out.split("op save: ok").length, out);
        DynamicObject item = stored("dmw_migratecheckitem_eas").get(1);
        assertEquals("C 900 好流程 12;30", item.getString("callmethod") + " " + item.getString("serviceflowid") + " "
                + item.getString("serviceflowname") + " " + item.getDynamicObjectCollection("paramentry").get(0).getString("defaultvalue"));
        assertTrue(out.endsWith("> op checkpair\nlist dmw_migraterepairlog_eas (MainNewTabPage)\n"
                + "[dmw_migraterepairlog_eas] rows: 2\n  0: 70\n  1: 71\n"), out);
    }

    @Test
    void b4SchemeBuiltFromTheObjectTreeWithItsDependencySortedSavedAndSubmitted() throws Exception {
        // Saving an empty scheme fails. Checking tree node 2 asks whether to add the object it
        // depends on, and yes adds both. A search for one character moves focus to the matching
        // node. After sortbydefault the scheme saves, and submit passes with a warning about the
        // dependency's later execution.
        String out = Launcher.run("open dmw_migratescheme_eas\nset number S1\nop save\nset migrationmodel ,A,\n"
                + "check treeviewap 2\nconfirm yes\nsearch searchap 科\nop sortbydefault\nop save\n"
                + "set sortnumexec 5 0\nop submit\n", "--data", data("objects.json"));
        assertTrue(out.contains("Error: 一个迁移方案必须有一个迁移对象。"), out);
        assertTrue(out.contains("confirm: 选择凭证对象依赖科目对象，\n请确认是否一起添加到方案。 (YesNoCancel)"), out);
        assertTrue(out.contains("focus treeviewap: 3 科目"), out);
        assertTrue(out.contains("op submit: ok\n  Warning: 迁移对象【凭证】的依赖迁移对象【科目】执行迁移排序在后。"), out);
        DynamicObject s = stored("dmw_migratescheme_eas").get(3);
        List<String> rows = new ArrayList<>();
        s.getDynamicObjectCollection("treeentryentity").forEach(r -> rows.add(r.getString("migrateobject") + ":"
                + r.getString("sortnumexec") + ":" + r.getString("sortnumdefault")));
        // Each row reads object:exec order:default order; the submitted scheme ends in status B.
        assertEquals("B [2:2:2.003, 3:5:2.001]", s.getString("status") + " " + rows);
    }

    @Test
    void b5OrgChangeClearsTheMappingsAndTheGeneralMappingIsSavedThroughItsValidator() throws Exception {
        // Changing the org on the account and cash conversions clears each row's mapping. The
        // first save of the universal mapping fails on two duplicate checks. It saves once row 1
        // gets target Y and another org from an F7 opened with the link id.
        String out = Launcher.run("open dmw_acc_convert\nset tarasst 31 0\nset mapping M1 0\nset org 1\nshow\n"
                + "open dmw_cash_convert\nset mapping M2 0\nset org 1,2\nshow\n"
                + "open dmw_universal_convert\nset org 1\nset srcnum A 0\nset tarnum X 0\nset orgentry 1 0\n"
                + "set srcnum A 1\nset tarnum X 1\nset orgentry 1 1\nop save\nset tarnum Y 1\nselect entryentity 1\nf7 orgentry\n"
                + "select list 1\nclick btnok\nop save\n",
                "--data", data("convert.json"));
        assertTrue(out.contains("{seq=1, tarasst=A31, tarasstnum=A31, mapping=null}\n  org: 1 rows\n    {fbasedataid=E01}\n"
                + "  orgmark = E01"), out);
        assertTrue(out.contains("{seq=1, mapping=null}\n  org: 2 rows"), out);
        assertTrue(out.contains("failed\n  Error: 该单据中同源对象编码第1行与第2行EAS组织(总部)重复，请复核数据。\n"
                + "  Error: 该单据中源对象编码和目标对象编码第1行与第2行数据重复，请复核数据。\n"), out);
        DynamicObject m = stored("dmw_universal_convert").get(0);
        assertTrue(out.contains("list dmw_eas_org (Modal) {\"linkId\":501}"), out);
        // orgmark E01, two entry rows, and org id 2 on row 1, taken from the F7 pick.
        assertEquals("E01 2 2", m.getString("orgmark") + " " + m.getDynamicObjectCollection("entryentity").size() + " "
                + m.getDynamicObjectCollection("entryentity").get(1).getDynamicObjectCollection("orgentry").get(0).getLong("fbasedataid"));
    }

    @Test
    void b6ControlRecordIsSavedAgainButAnotherOfTheSameScopeAndOrgIsRefused() throws Exception {
        // Saving the same record again is allowed. A second GL record that also covers org 100 is
        // refused, and after moving it to AP it saves, which leaves two records.
        String out = Launcher.run("open dmw_migration_control\nset bizscope GL\nset orgs 100\nop save\nop save\n"
                + "open dmw_migration_control\nset bizscope GL\nset orgs 101,100\nop save\nset bizscope AP\nop save\n",
                "--data", data("control.json"));
        assertTrue(out.contains("op save: ok\n> op save\n[dmw_migration_control] op save: ok\n"), out);
        assertTrue(out.contains("op save: failed\n  Error: 同一业务领域下适用组织不可重复。\n"), out);
        assertEquals(2, stored("dmw_migration_control").size());
    }

    @Test
    void b7EnableAndDisableRunTheTargetOperationAndSetTheMirrorStatus() throws Exception {
        // Each mirror row runs enable or disable on its target record, so the assertions read both
        // the mirror xhstatus and the targets' enable flags.
        Launcher.run("list dmw_disable_mid\nselect list 0,1\nop enable\nselect list 2\nop disable\n", "--data", data("mirror.json"));
        List<String> status = new ArrayList<>();
        stored("dmw_disable_mid").forEach(r -> status.add(r.getString("xhstatus")));
        assertEquals("[1, 0, 0]", status.toString());
        assertEquals("1 0", Store.get("bd_customer", 301).getString("enable") + " " + Store.get("bd_supplier", 401).getString("enable"));
    }

    @Test
    void b8EntityMappingFormsOpenOnlyFromAParent() {
        // Opened or listed directly, the mapping form is refused. Opened as a child of
        // dmw_micro_param it opens, and after close a child list shows zero rows.
        String out = Launcher.run("open dmw_easentitymapping\nlist dmw_easentitymapping\nopen dmw_micro_param\n"
                + "child open dmw_easentitymapping\nclose\nchild list dmw_easentitymapping\n");
        // split yields one part more than the number of matches, hence the minus one: exactly two
        // refusals.
        assertEquals(2, out.split("\\[dmw_easentitymapping] not opened").length - 1, out);
        assertTrue(out.endsWith("> child list dmw_easentitymapping\nlist dmw_easentitymapping (MainNewTabPage)\n"
                + "[dmw_easentitymapping] rows: 0\n"), out);
    }

    @Test
    void b9CloudSolutionsFromTheConfiguredServerAndTheLocalCentreArePickedForAnObject() throws Exception {
        List<String> calls = new ArrayList<>();
        // Records each request's path, appId and pageNo headers and whether a signature header was
        // sent. It answers with one cloud solution on a last page.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            calls.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("appId") + " "
                    + ex.getRequestHeaders().getFirst("pageNo") + " " + (ex.getRequestHeaders().getFirst("signature") != null));
            byte[] body = ("{\"data\": {\"lastPage\": true, \"totalCount\": 1, \"rows\": [{\"id\": 11, \"number\": \"CLD1\","
                    + " \"name\": \"云方案\", \"group_name\": \"云\", \"version\": \"1.0\"}]}}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            Path d = Files.createTempFile("cloud", ".json");
            // An app record with status B pointing at the server, plus two local solution-centre
            // entries: OLD shares id 11 with the cloud row, and LOC has its own id 12 and group.
            Files.write(d, ("{\"iscr_app_apply\": [{\"id\": 1, \"number\": \"app1\", \"publickey\": \"k\", \"status\": \"B\","
                    + " \"tenantid\": \"standin\", \"accountid\": \"standin\", \"server_url\": \"http://127.0.0.1:"
                    + server.getAddress().getPort() + "\"}], \"isc_solution_center\": [{\"id\": 11, \"number\": \"OLD\", \"enable\": \"1\"},"
                    + " {\"id\": 12, \"number\": \"LOC\", \"name\": \"本地方案\", \"enable\": \"1\", \"group\": {\"id\": 5, \"name\": \"财务组\"}}]}")
                    .getBytes(StandardCharsets.UTF_8));
            String out = Launcher.run("open dmw_migrateobject_eas\nclick solutionpackage_l\nshow\nsearch solution_search 本地\n"
                    + "select entryentity 0\nclick btnok\nshow\nclick solutionpackage_l\nclick btnok\n", "--data", d.toString());
            // The portal is queried three times during the script, always for page 1 with app1 as
            // appId and a signature header.
            assertEquals(java.util.Collections.nCopies(3, "/kapi/v2/kdec/iscb/isc_solution_center/query_solution_list_portal app1 1 true"),
                    calls);
            // Only two rows are listed: cloud solution 11 and local 12. The local entry OLD, which
            // shares id 11, gets no row of its own.
            assertTrue(out.contains("entryentity: 2 rows\n    {schemeid=11, number=CLD1, name=云方案, groupname=云, version=1.0,"
                    + " keywords=null, modifytime=null}\n    {schemeid=12, number=LOC, name=本地方案, groupname=财务组"), out);
            // reopened, the dialog preselects the object's solution
            assertTrue(out.endsWith("close dmw_cloud_solution returns {\"name\":\"本地方案\",\"number\":\"LOC\",\"schemeid\":12}\n"), out);
            // Confirming the pick copies the name, number and id into the object's solution fields
            // and its link label.
            assertTrue(out.contains("solutionpackage = 本地方案\n  solutionpackagenum = LOC\n  solutionpackageid = 12\n"
                    + "  solutionpackage_l = 本地方案"), out);
        } finally {
            // The server is stopped in finally, so its port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
