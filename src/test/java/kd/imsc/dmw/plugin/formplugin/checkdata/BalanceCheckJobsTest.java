/*
 * Covers the balance-check flow from the guide form to the saved check bills. E1 runs the guide
 * and checks the process instance it starts and the list it opens for its task id. E2 reruns the
 * guide to get a fresh task id, loads check bills tied to that id, and drives list, export, delete
 * and switch operations with Script.run in the same session. E3 runs a comparison and reads the
 * account-level bill and its dimension bill, which is linked to it by srcbillid, row by row.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imsc.dmw.TestFiles;
import standin.Forms;
import standin.Launcher;
import standin.Script;
import standin.Store;

/** Jobs E1-E3: generate balance-check data, the check bills and their list, the balance comparison. */
class BalanceCheckJobsTest {
    /**
     * The trailing slash matters because file names are appended directly.
     */
    static final String RES = "src/test/resources/balance/";

    static String read(String file) {
        return TestFiles.text(RES + file);
    }

    /** The check bill's entry rows, by EAS account number (or the ledger's, for a ledger-only row). */
    static DynamicObject row(DynamicObject bill, String account) {
        // A ledger-only row has no EAS account number, so its ledger account number is matched
        // instead; the first matching row is returned, or null when no row matches.
        for (DynamicObject r : bill.getDynamicObjectCollection("entryentity")) {
            if (account.equals(r.getString(r.get("easaccountnumber") != null ? "easaccountnumber" : "accountnumber"))) {
                return r;
            }
        }
        return null;
    }

    @Test
    void e1TheFlowStartsWithTheGuidesValuesAndThisRunsTaskIdAndTheListShowsThatRun() {
        String out = Launcher.run(read("guide.txt"), "--data", RES + "guide.json");
        assertTrue(out.contains("tip: 请录入EAS组织。"), out);
        // After the run, Forms.current() is still the guide form, and the run has set its taskid.
        String task = (String) Forms.current().getModel().getValue("taskid");
        assertNotNull(task, out);
        List<DynamicObject> flows = Store.load("isc_sf_proc_inst", null, null, -1);
        assertEquals(1, flows.size(), out);
        assertEquals("flow_eas_balancecheck", flows.get(0).getString("flow"));
        // The flow inputs are stored as a JSON array in this order: EAS orgs, "01", the start and
        // end periods, the currency, the task id and "500". Both sides are parsed so that spacing
        // does not matter.
        assertEquals(JSON.parse(JSON.toJSONString(Arrays.asList(Arrays.asList("EAS01", "EAS02"), "01", "2024-01",
            "2024-03", "USD", task, "500"))), JSON.parse(flows.get(0).getString("inputs")));
        // The list opens inside the guide's panel, filtered by taskIdList, which is itself a JSON
        // string holding the one task id and so appears escaped twice in the output.
        assertTrue(out.contains("list dmw_checkdatalist (InContainer) in checkdataflexpanel {\"taskIdList\":\"[\\\""
            + task + "\\\"]\"}"), out);
        // The success message must be followed directly by the progress bar reaching 100%.
        assertTrue(out.contains("success: 核对数据生成完成。\n[dmw_balancecheckguide] progress exec_progressbar: 100%"), out);
    }

    @Test
    void e2TheRunsAccountBillsAreListedExportedDeletedAndSwitchedToTheirDimensionBillsAndNoneWithoutATask() throws IOException {
        Launcher.run(read("guide.txt"), "--data", RES + "guide.json");
        String task = (String) Forms.current().getModel().getValue("taskid");
        // $TASK is replaced so the loaded check bills belong to this run's task and show up in its
        // list.
        Store.loadJson(read("checkdata.json").replace("$TASK", task));
        // The script runs in the same session as the guide, so its output is read through
        // Forms.output() rather than as a return value.
        Script.run(new BufferedReader(new StringReader(read("checkdata.txt"))));
        String out = Forms.output();
        // Only 811 and 813 are listed; 812 is the dimension bill and is reached only by switching.
        assertTrue(out.contains("[dmw_checkdatalist] rows: 2\n  0: 811\n  1: 813\n"), out);
        assertTrue(out.contains("  export dmw_balancecheckdata 811 BCD-101-01\n  export dmw_balancecheckdata 813 BCD-102-01\n"), out);
        // After the export, 813 is deleted while 811 is kept.
        assertNull(Store.get("dmw_balancecheckdata", 813L), out);
        assertNotNull(Store.get("dmw_balancecheckdata", 811L));
        assertTrue(out.contains("> op containassgrp\nopen dmw_balancecheckdata (MainNewTabPage) pk 812"), out);
        assertTrue(out.contains("> op containaccount\nopen dmw_balancecheckdata (MainNewTabPage) pk 811"), out);
        assertTrue(out.contains("tip: 未查询到科目余额（含核算维度）核对数据。"), out);
        // The last list has no task id, so it shows no rows.
        assertTrue(out.endsWith("> list dmw_checkdatalist\nlist dmw_checkdatalist (MainNewTabPage)\n[dmw_checkdatalist] rows: 0\n"), out);
    }

    @Test
    void e3TheEasBalancesAreComparedWithTheLedgersAndBothCheckBillsSaved() {
        String out = Launcher.run(read("compare.txt"), "--data", RES + "compare.json");
        DynamicObject account = Store.get("dmw_balancecheckdata", 801L);
        // The dimension bill is found by its srcbillid, which points back to account bill 801.
        DynamicObject assgrp = Store.load("dmw_balancecheckdata", new kd.bos.orm.query.QFilter[] {
            new kd.bos.orm.query.QFilter("srcbillid", "=", 801L)}, null, -1).get(0);
        // The result is a JSON string that holds JSON: rows lists the dimension bill's pk and then
        // 801, and errors is empty.
        assertTrue(out.contains("result: \"{\\\"rows\\\":[" + assgrp.getPkValue() + ",801],\\\"errors\\\":\\\"\\\"}\""), out);
        assertEquals("BCD-001-01", account.getString("billno"));
        assertEquals("BCD-001-02", assgrp.getString("billno"));
        assertTrue(assgrp.getBoolean("iscontainassgrp") && !account.getBoolean("iscontainassgrp"));
        assertTrue(account.getBoolean("isdiff") && assgrp.getBoolean("isdiff"));
        assertEquals("T1", assgrp.getString("taskid"));
        DynamicObjectCollection rows = account.getDynamicObjectCollection("entryentity");
        assertEquals(5, rows.size());
        assertFalse(row(account, "1001").getBoolean("isrowdiff"));
        assertTrue(row(account, "1002").getBoolean("isrowdiff"));
        // Row 1002 differs from the ledger: its diff is -20 against a ledger debit of 100.
        assertEquals(0, new BigDecimal("-20").compareTo(row(account, "1002").getBigDecimal("diffenddebitfor")));
        assertEquals(0, new BigDecimal("100").compareTo(row(account, "1002").getBigDecimal("xhenddebitfor")));
        // 1122.01 is merged under group "1000", while 1122.02 still matches on its own.
        assertEquals("1000", row(account, "1122.01").getString("mergegroupno"));
        assertFalse(row(account, "1122.02").getBoolean("isrowdiff"));
        assertTrue(row(account, "2202").getBoolean("isrowdiff"));
        assertEquals(0, new BigDecimal("50").compareTo(row(account, "2202").getBigDecimal("xhendcrebitfor")));
        // The dimension bill has six rows against the account bill's five, since a single account
        // can split into several dimension rows.
        assertEquals(6, assgrp.getDynamicObjectCollection("entryentity").size());
        DynamicObject dept = row(assgrp, "1002");
        // assgrp_tag holds the row's dimensions as JSON, dimension code to value.
        assertEquals("{\"DEPT\":\"D01\"}", dept.getString("assgrp_tag"));
        assertEquals(0, BigDecimal.TEN.compareTo(dept.getBigDecimal("diffenddebitfor")));
    }
}
