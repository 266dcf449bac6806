/*
 * Runs the balance comparison over a set of requests that mostly fail, and the guide on a flow
 * that failed. It collects each request's errors, checks the rows saved for bill 901, and checks
 * that no refused request saved anything. A second test checks the guide's background button
 * before and after a failed flow.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import static kd.imsc.dmw.plugin.formplugin.checkdata.BalanceCheckJobsTest.RES;
import static kd.imsc.dmw.plugin.formplugin.checkdata.BalanceCheckJobsTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Launcher;
import standin.Store;

/** The balance comparison's rules and refusals, and the guide on a failed flow. */
class BalanceCheckRulesTest {
    @Test
    void easRowsOfOneAccountCollapseAgainstTheLedgerWhileUnmatchedDimensionsStandAloneAndRefusalsSaveNothing() {
        String out = Launcher.run(read("compare-rules.txt"), "--data", RES + "compare-rules.json");
        List<String> errors = new ArrayList<>();
        for (String line : out.split("\n")) {
            if (line.startsWith("result: ")) {
                // Each result payload is a JSON string whose content is JSON again, so it is
                // parsed twice to reach errors.
                errors.add(JSON.parseObject(JSON.parseObject(line.substring(8), String.class)).getString("errors"));
            }
        }
        // There are seven requests; only the first succeeds, so its errors is empty, and the other
        // six are refused with the messages that follow in call order.
        assertEquals("[, EAS会计科目1002的核算维度:DEPT，未配置映射关系，请检查数据。, EAS科目余额数据当前在获取执行中，请稍后再试。, "
            + "未成功获取到EAS科目余额数据，请先获取科目余额数据。, 不存在会计期间编码为：209912的会计期间数据，请检查数据。, "
            + "核对币种、星瀚的组织、星瀚的账簿类型、星瀚的期间类型、星瀚的会计期间、星瀚的币种不能为空。, "
            + "EAS科目余额核对数据未生成进行中的数据，请检查数据。]", errors.toString(), out);
        DynamicObjectCollection account = Store.get("dmw_balancecheckdata", 901L).getDynamicObjectCollection("entryentity");
        // The EAS rows of account 1002 collapse into one account row of 100 that matches the
        // ledger, so it is neither merged nor marked as a difference.
        assertEquals(1, account.size());
        assertEquals(0, new BigDecimal("100").compareTo(account.get(0).getBigDecimal("enddebitfor")));
        assertEquals("0", account.get(0).getString("ismerge"));
        assertFalse(account.get(0).getBoolean("isrowdiff"));
        assertFalse(Store.get("dmw_balancecheckdata", 901L).getBoolean("isdiff"));
        DynamicObject assgrp = Store.load("dmw_balancecheckdata", new QFilter("srcbillid", "=", 901L).toArray(), null, -1).get(0);
        assertTrue(assgrp.getBoolean("isdiff"));
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : assgrp.getDynamicObjectCollection("entryentity")) {
            rows.add(r.getString("easaccountnumber") + "/" + r.getString("accountnumber") + " "
                + r.getBigDecimal("diffenddebitfor").stripTrailingZeros().toPlainString() + " " + r.getBoolean("isrowdiff"));
        }
        // In the dimension bill, the two EAS rows whose dimension has no ledger match keep their
        // own diffs of 60 and 40, and the ledger-only row shows -100. 60 + 40 - 100 = 0, so the
        // account totals agree while every dimension row is still a difference.
        assertEquals("[1002/null 60 true, 1002/null 40 true, null/1002 -100 true]", rows.toString());
        // The refused requests leave bill 902's number unchanged.
        assertEquals("BCD-902", Store.get("dmw_balancecheckdata", 902L).getString("billno"));
        // Five bills in total shows that only 901's dimension bill was added.
        assertEquals(5, Store.load("dmw_balancecheckdata", null, null, -1).size(), "the four bills and 901's -02");
    }

    @Test
    void aFailedFlowShowsItsErrorAndNoCheckDataAndTheBackgroundButtonWantsARunningTask() {
        String out = Launcher.run(read("guide-failed.txt"), "--data", RES + "guide-failed.json");
        // Clicking the background button before the flow starts is refused with a tip.
        assertTrue(out.contains("> click btnbackgroud\n[dmw_balancecheckguide] tip: 任务未开始，无需转后台。"), out);
        assertTrue(out.contains("[dmw_balancecheckguide] error: EAS database link is down\n"), out);
        assertFalse(out.contains("list dmw_checkdatalist"), out);
        // After the failure, the same button reports that the task has ended, and no check-data
        // list is opened.
        assertTrue(out.contains("tip: 任务已结束，无需转后台。"), out);
    }
}
