/*
 * Checks rules behind the guide's checks and repairs. It runs short scripts over the same data and
 * source as GuideRunsJobsTest and counts repair logs. START opens project 0 on the check tab,
 * starts a check and waits, so each script continues from a finished check.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Launcher;
import standin.Store;

/** Rules the guide's checks and repairs rest on. */
class GuideRunsRulesTest {
    static final String START = "list dmw_migrateproject_eas\nlink number 0\ntab guidecontent tabpageap3\nclick startcheck\nwait\nprogress\n";

    static String run(String script) {
        return Launcher.run(script, "--data", GuideRunsJobsTest.RES + "guide.json", "--source", GuideRunsJobsTest.RES + "checks.sql");
    }

    static int repairLogs() {
        return Store.load("dmw_migraterepairlog_eas", null, null, -1).size();
    }

    /** A repair way chosen in the guide is saved on the project row; after the rows are reloaded it is still the one repaired. */
    @Test
    void theChosenRepairWayIsRepairedAfterTheRowsAreReloaded() {
        // Exactly one repair log and currency precision 4 show that the repair after the retry
        // used the saved way.
        String out = run(START + "click repairillust 0\nclick btnok\nclick retrycheck\nwait\nprogress\n"
            + "click repaircolumn_show 0\nclick btnok\nwait\nprogress\nprogress\n");
        assertEquals(1, repairLogs(), out);
        assertEquals("4", Store.get("bd_currency", GuideRunsJobsTest.P + 21).getString("priceprecision"), out);
    }

    /** A repair sent to the background is reattached by its click, not run again, and frees its check item for the next repair. */
    @Test
    void aRepairSentToTheBackgroundIsReattachedAndReleasesItsLock() {
        String out = run(START + "click repaircolumn_show 0\nclick btnok\nclick btnok\nwait\nclose\n"
            + "page dmw_migrateuserguide_eas\nclick repaircolumn_show 0\nclick btnok\nwait\nprogress\nprogress\n");
        // Three progress dialogs open but only two repair logs exist, so one opening reattached a
        // running repair instead of starting another.
        assertEquals(3, out.split("open dmw_exec_progress").length - 1, out);
        assertEquals(2, repairLogs(), out);
        assertTrue(!out.contains("\nerror: "), out);
    }

    /** Dialogs opened without what they show: the check test needs a parent form, hand fix and detail need a check log;
     *  a repair confirm closed without OK starts nothing; only a failed, optional check may be ignored. */
    @Test
    void dialogsWithoutTheirInputAndRefusedRowActions() {
        // The three dialogs are first opened bare. Then the repair confirm of row 0 is closed, and
        // the ignore of row 1 is refused.
        String out = run("open dmw_check_test_dlg\nopen dmw_hand_fix\nopen dmw_check_detail\n" + START
            + "click repaircolumn_show 0\nclose\nselect checktreeentryentity 1\nop ignorecheck\n");
        assertTrue(out.contains("[dmw_check_test_dlg] not opened"), out);
        // Hand fix and check detail each give the same tip, hence two.
        assertEquals(2, out.split("tip: 检查项检查数据不存在。").length - 1, out);
        assertTrue(out.contains("close dmw_repair_confirm\n") && !out.contains("open dmw_exec_progress"), out);
        assertTrue(out.contains("tip: 仅允许忽略\"未通过且非必须检查通过检查项\""), out);
        assertEquals(0, repairLogs(), out);
    }
}
