/*
 * Drives the migration forms through scripted sessions. Launcher.run takes newline-separated
 * commands (open, set, click, op, confirm, check, show) and a --data fixture, and returns the
 * transcript as one string, echoing each command with "> ". The tests assert on messages in that
 * transcript. For schemes they also read the stored bills back with Store.get and line up their
 * tree rows with the rows helper. The cloud test starts a local HTTP server and writes its port
 * into a temporary fixture, so that the picker's API request reaches that server.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import static kd.imsc.dmw.plugin.formplugin.tpl.SetupJobsTest.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Launcher;
import standin.Store;

/** The rules the set-up jobs rest on: validators, scheme prompts and sort numbers, pickers' refusals. */
class SetupRulesTest {

    @Test
    void objectAndCheckItemSavesKeepSchemesDependenciesAndProjectsConsistent() throws Exception {
        // Object 3 picks its parameters and then withdraws full-migration support. Object 4 gets
        // initialization support and dependency 2. Module 11 then opens its relymodule picker.
        String out = Launcher.run("open dmw_migrateobject_eas 3\nclick manualpageparam\nclick btnok\nset issupportall false\nop save\n"
                + "open dmw_migrateobject_eas 4\nset issupportinit true\nset easobjectrelys 2\nop save\n"
                + "open dmw_migratemodule_eas 11\nf7 relymodule\n", "--data", data("objects.json"));
        // The picker must return a BillShowParameter that filters on the number field; the escaped
        // quotes are the filter JSON nested as a string inside the returned JSON.
        assertTrue(out.contains("returns {\"filtercondition\":\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"number\\\"}]}\","
                + "\"parametertype\":\"BillShowParameter\"}"), out);
        // Object 3 sits in a full-migration scheme, so its save refuses to withdraw full-migration
        // support.
        assertTrue(out.contains("Error: 迁移对象已包含在“全量迁移”方案[全量方案]中，不允许取消支持全量迁移。\n"), out);
        // Object 4's save is refused because its dependency "凭证" supports full migration and
        // object 4 does not.
        assertTrue(out.contains("Error: 依赖迁移对象“凭证”支持全量迁移，但当前对象不支持，请重新选择。\n"), out);
        // The transcript ends with the module list the picker shows, which holds module 1 only.
        assertTrue(out.endsWith("[dmw_migratemodule_eas] rows: 1\n  0: 1 FI 财务\n"), out);

        // A new check item gets a default on row 0 that variable 802 rejects, and a dash-separated
        // default on row 1. Check item 60 then changes only a default before trying to add a row,
        // and NC item 65 tries to add a row.
        out = Launcher.run("open dmw_migratecheckitem_eas\nset varsign 802 0\nset defaultvalue yes;TRUE 0\n"
                + "set varsign 803 1\nset defaultvalue 2024-01-01 1\nop save\nopen dmw_migratecheckitem_eas 60\n"
                + "set defaultvalue 7 0\nop save\nset varsign 802 1\nop save\nopen dmw_migratecheckitem_nc 65\nset varsign 802 1\n"
                + "op save\nlist dmw_migratecheckitem_eas\nop checkpair\n",
                "--data", data("checkitems.json"));
        // Both row errors come under one failed save, and they are numbered from 1 where the
        // script's rows are numbered from 0.
        assertTrue(out.contains("failed\n  Error: 检查范围变量设置第1行输入参数默认值错误。\n"
                + "  Error: 检查范围变量设置第2行输入参数默认值格式错误，只能按（年/月/日）格式填写。\n"), out);
        // Changing a default on item 60 saves. Adding a variable row is refused while project P1
        // still has items that are unchecked, being checked or failed.
        assertTrue(out.contains("op save: ok\n> set varsign 802 1\n> op save\n[dmw_migratecheckitem_eas] op save: failed\n"
                + "  Error: 迁移导航项目一(P1)存在未检查，检查中，检查失败的检查项，不允许增减检查范围变量参数设置。\n"), out);
        // The NC form keeps the same rule for its own project PN.
        assertTrue(out.contains("Error: 迁移导航NC项目(PN)存在未检查"), out);
        // op checkpair ends by opening the EAS repair-log list in a new main tab, showing rows 70
        // and 71.
        assertTrue(out.endsWith("list dmw_migraterepairlog_eas (MainNewTabPage)\n[dmw_migraterepairlog_eas] rows: 2\n  0: 70\n  1: 71\n"), out);
    }

    @Test
    void schemesDropObjectsOfAnotherModeRenumberAndLockOnceAudited() throws Exception {
        // Confirming on scheme 52 drops the balance object, which no longer supports the
        // initialization model. Scheme 53 accepts both renumbering prompts and is then submitted
        // and audited before edits are tried on it.
        String out = Launcher.run("open dmw_migratescheme_eas 52\nconfirm ok\nopen dmw_migratescheme_eas 53\nconfirm yes\n"
                + "op sortbydefault\nconfirm yes\nop submit\nop audit\ncheck treeviewap 2\n"
                + "set migrationmodel ,A,B,\nconfirm cancel\nshow\n", "--data", data("objects.json"));
        assertTrue(out.contains("confirm: 余额迁移对象已不支持初始化模型。"), out);
        // Only the row for object 3 remains in scheme 52.
        assertEquals("[3]", rows(Store.get("dmw_migratescheme_eas", 52), "migrateobject"));
        assertTrue(out.contains("confirm: 检测到默认顺序号有变，是否更新现有默认顺序号？ (YesNo)"), out);
        assertTrue(out.contains("confirm: 已有执行顺序号将被刷新，是否继续执行？ (YesNo)"), out);
        DynamicObject s = Store.get("dmw_migratescheme_eas", 53);
        // In seq order the rows hold objects 3 and 2, execution numbers 1 and 2, and default
        // numbers 2.001 and 2.003.
        assertEquals("C [3, 2] [1, 2] [2.001, 2.003]", s.getString("status") + " " + rows(s, "migrateobject") + " "
                + rows(s, "sortnumexec") + " " + rows(s, "sortnumdefault"));
        // After the audit the tree refuses a new check.
        assertTrue(out.contains("> check treeviewap 2\n  (node 2 can't be checked)\n"), out);
        // Cancelling the prompt raised by the model change leaves the model at its previous value
        // ,A,.
        assertTrue(out.contains("  migrationmodel = ,A,\n"), out);

        // This session declines the renumbering prompt and calls updatesequence with no row
        // selected. It then sets row 1's execution number to 1, updates again and sorts by
        // sequence.
        out = Launcher.run("open dmw_migratescheme_eas 53\nconfirm no\nop updatesequence\nselect treeentryentity 1\n"
                + "set sortnumexec 1 1\nop updatesequence\nop sortbysequence\nshow\n", "--data", data("objects.json"));
        assertTrue(out.contains("tip: 请先选择行。"), out);
        // After sorting, object 3 comes first with execution number 1, and object 2 follows with
        // 2.
        assertTrue(out.contains("{id=5300000002, migrateobject=O3, sortnumexec=1, sortnumdefault=1.001}\n"
                + "    {id=5300000001, migrateobject=O2, sortnumexec=2, sortnumdefault=2.003}\n"), out);

        // A new scheme with model ,A, checks node 11 and submits with no execution numbers. It
        // then unchecks node 3 and cancels the dependency prompt.
        out = Launcher.run("open dmw_migratescheme_eas\nset migrationmodel ,A,\ncheck treeviewap 11\nop submit\n"
                + "check treeviewap 3 no\nconfirm cancel\nshow\n", "--data", data("objects.json"));
        // The empty execution number is reported twice, once with a full stop and once without.
        assertTrue(out.contains("Error: 执行顺序号为空，请赋值。\n  Error: 执行顺序号为空，请赋值\n"), out);
        assertTrue(out.contains("confirm: 凭证对象依赖科目对象，\n请确认是否一起取消勾选。 (YesNoCancel)"), out);
        // Cancel keeps nodes 2 and 3 checked.
        assertTrue(out.contains("tree treeviewap checked = [2, 3]\n"), out);
    }

    /**
     * Reads one field from every treeentryentity row in seq order and joins the values as "[v1,
     * v2]". For example, rows seq 2 = O2 and seq 1 = O3 give "[O3, O2]".
     */
    private static String rows(DynamicObject bill, String field) {
        StringBuilder sb = new StringBuilder();
        bill.getDynamicObjectCollection("treeentryentity").stream().sorted((a, b) -> a.getInt("seq") - b.getInt("seq"))
                .forEach(r -> sb.append(sb.length() == 0 ? "" : ", ").append(r.getString(field)));
        return "[" + sb + "]";
    }

    @Test
    void conversionRowsLoseTheirMappingWhenTheirAssistantDataIsCleared() throws Exception {
        // Row 0 gets source and target assistant data and a mapping, and then its target is
        // cleared. The mapping is then set again and the source is cleared.
        String out = Launcher.run("open dmw_acc_convert\nset srcasst S1 0\nset tarasst 31 0\nset mapping M 0\n"
                + "set tarasst null 0\nshow\nset mapping M 0\nset srcasst null 0\nshow\n", "--data", data("convert.json"));
        // Clearing the target empties its value and name to null and its number to an empty
        // string, and it also drops the mapping while the source stays.
        assertTrue(out.contains("{seq=1, srcasst=S1, tarasstval=null, tarasstname=null, tarasst=null, tarasstnum=, mapping=null}"), out);
        // Clearing the source drops the mapping that was set again.
        assertTrue(out.endsWith("{seq=1, srcasst=null, tarasstval=null, tarasstname=null, tarasst=null, tarasstnum=, mapping=null}\n"), out);
    }

    @Test
    void cloudSolutionPickerRefusesWithoutParentWithoutApprovedAppAndOnAnApiMessage() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress. Every
        // path answers 200 with a JSON message, so the error text below carries that message.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "{\"message\": \"认证信息不正确\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            Path d = Files.createTempFile("cloud", ".json");
            // A one-app fixture whose status (%s) and server port (%d) are filled in by
            // String.format.
            String app = "{\"iscr_app_apply\": [{\"id\": 1, \"number\": \"app1\", \"publickey\": \"k\", \"status\": \"%s\","
                    + " \"tenantid\": \"standin\", \"accountid\": \"standin\", \"server_url\": \"http://127.0.0.1:%d/\"}]}";
            // dmw_cloud_solution opened on its own must be refused. The picker is then reached
            // from a check item by clicking solutionpackage_l.
            String script = "open dmw_cloud_solution\nopen dmw_migratecheckitem_eas\nclick solutionpackage_l\n";
            Files.write(d, String.format(app, "B", server.getAddress().getPort()).getBytes(StandardCharsets.UTF_8));
            String out = Launcher.run(script, "--data", d.toString());
            assertTrue(out.contains("[dmw_cloud_solution] not opened\n"), out);
            // With status "B" the request reaches the server, and its message is built into the
            // error.
            assertTrue(out.endsWith("error: 云端API请求失败，认证信息不正确，请通过【集成服务云】→【资源中心】→【应用密钥申请】申请公共资源云资源访问权限\n"), out);
            Files.write(d, String.format(app, "A", server.getAddress().getPort()).getBytes(StandardCharsets.UTF_8));
            out = Launcher.run(script, "--data", d.toString());
            // With status "A" the refusal is the message that the cloud resource app has not been
            // opened.
            assertTrue(out.endsWith("error: 云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。\n"), out);
        } finally {
            // Stops with no delay, in finally, so that the port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
