/*
 * Checks the guards the project guide enforces: the Next-step validation, the confirmation before
 * a saved project changes mode, which row and parameter actions each row and project status
 * allows, and the fields a source link and an org fetch require. SAVED walks the guide with the
 * Next button, including presses that must be refused. It ends by confirming the save, so each
 * test starts from one stored project loaded with scope.json.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import static kd.imsc.dmw.plugin.formplugin.tpl.ProjectJobsTest.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Launcher;
import standin.Store;

/** Rules the project jobs rest on: the guide's steps, row and parameter actions by status, link checks. */
class ProjectRulesTest {
    /**
     * The first btnnext lacks the two confirmations and the third lacks a scheme; both refusals
     * are asserted in the first test.
     */
    static final String SAVED = "open dmw_migrateuserguide_eas\nset projectname Ledger\nclick btnnext\nset confirmxhbackup true\n"
            + "set migrateillustrate true\nset migrationmodel A\nclick btnnext\nclick btnnext\nset mulmigratescheme 180000000000000201\n"
            + "click btnnext\nconfirm yes\n";

    @Test
    void guideStepsCheckBaseInformationAndScopeAndAModeChangeOfASavedProjectAsksFirst() throws Exception {
        String out = Launcher.run(SAVED + "set migrationmodel B\nconfirm no\nshow\nset migrationmodel B\nconfirm yes\nshow\n",
                "--data", data("scope.json"));
        assertTrue(out.contains("> click btnnext\n[dmw_migrateuserguide_eas] tip: 迁移请确认“confirmxhbackup” “migrateillustrate” 。\n"), out);
        assertTrue(out.contains("> click btnnext\n> click btnnext\n[dmw_migrateuserguide_eas] tip: 请选择 “mulmigratescheme” 。\n"), out);
        assertTrue(out.contains("> set migrationmodel B\n[dmw_migrateuserguide_eas] confirm: 修改迁移模式将重置迁移方案及迁移检查状态"), out);
        // Between confirm no and the second mode change, the project keeps mode A and its three
        // execution rows. After confirm yes the mode is B, and the scheme and the execution rows
        // are cleared.
        String kept = out.substring(out.indexOf("> confirm no"), out.lastIndexOf("> set migrationmodel B"));
        assertTrue(kept.contains("  migrationmodel = A\n") && kept.contains("  migtreeentryentity: 3 rows\n"), kept);
        String reset = out.substring(out.lastIndexOf("> show"));
        assertTrue(reset.contains("  migrationmodel = B\n") && reset.contains("  migtreeentryentity: 0 rows\n")
                && !reset.contains("mulmigratescheme: 1 rows"), reset);
    }

    @Test
    void rowAndParameterActionsFollowTheRowAndTheProjectStatus() throws Exception {
        // Batch update with no parameter row selected is refused. Row 0 can be marked complete
        // once, and a second mark is refused. Marking rows 1 and 2 finishes the project, after
        // which both check and batch update are refused.
        String out = Launcher.run(SAVED + "click batchupdateparam\ntab guidecontent tabpageap4\nselect migtreeentryentity 0\n"
                + "op markcomplete\nop markcomplete\nselect migtreeentryentity 1\nop markcomplete\nselect migtreeentryentity 2\n"
                + "op markcomplete\nselect checktreeentryentity 0\nop check\nselect checkparamentry 0\nclick batchupdateparam\n",
                "--data", data("scope.json"));
        assertTrue(out.contains("> click batchupdateparam\n[dmw_migrateuserguide_eas] tip: 请先选择需修改检查变量参数值的数据。"), out);
        assertTrue(out.contains("> op markcomplete\n> op markcomplete\n[dmw_migrateuserguide_eas] tip: 仅允许标记完成未迁移、迁移失败、部分成功的迁移对象。"), out);
        assertTrue(out.contains("> op check\n[dmw_migrateuserguide_eas] tip: 该项目已迁移完成，不允许执行操作。"), out);
        assertTrue(out.endsWith("tip: 仅迁移项目状态为“未开始“或”检查不通过”时，允许使用该操作按钮”。\n"), out);
        assertEquals("G", ProjectJobsTest.project().getString("projectstatus"));
    }

    @Test
    void aProjectSavedAgainWithAWrongParameterValueKeepsItsStoredParameters() throws Exception {
        // An invalid onlyleaf value makes the second save fail, so the single stored parameter row
        // keeps true.
        String out = Launcher.run(SAVED + "set imscdmw_onlyleaf yes 0\ntab guidecontent tabpageap2\nset sortnumexec 5 0\n"
                + "click btnnext\nconfirm yes\n", "--data", data("scope.json"));
        assertTrue(out.contains("tip: 保存失败，检查范围变量设置字段“仅末级”,第1行输入参数默认值错误"), out);
        kd.bos.dataentity.entity.DynamicObjectCollection params = ProjectJobsTest.project().getDynamicObjectCollection("checkparamentry");
        assertEquals(1, params.size());
        assertTrue(params.get(0).getString("autoparam_tag").contains("\"imscdmw_onlyleaf\":\"true\""));
    }

    @Test
    void aSourceLinkNeedsItsFieldsAndTheAdminPasswordUntilItIsDeployedAndAFetchNeedsALink() throws Exception {
        // The first save fails on the empty number and name. The second fails on the required
        // fields and the admin password, and no link is stored. The org fetch confirmed without a
        // link stops with an error.
        String out = Launcher.run("open dmw_migrateuserguide_eas\nclick savelink\nset linknumber IMSC_EAS_MIGRATE\n"
                + "set linkname EAS\nset server_port 6888\nclick savelink\nlist dmw_eas_org\nitem toolbarap obtaineasorg\nclick btnok\n",
                "--data", data("users.json"));
        assertTrue(out.contains("> click savelink\n[dmw_migrateuserguide_eas] error: 连接编码、连接名称不能为空。\n"), out);
        assertTrue(out.contains("error: 服务器IP或域名、服务器端口、数据中心、登录用户、当前账套回调代理用户为必填项。\n"
                + "[dmw_migrateuserguide_eas] error: EAS管理员密码为必填项。\n"), out);
        assertTrue(out.endsWith("> click btnok\n[dmw_obtain_page] error: 请先输入集成连接配置。\n"), out);
        assertTrue(Store.load("isc_database_link", null, null, -1).isEmpty());
    }
}
