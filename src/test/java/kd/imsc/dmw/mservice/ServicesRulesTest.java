/*
 * Checks the edge rules of the public services through the helpers of ServicesJobsTest: an entry
 * that is already stored keeps its bill's id, and entries from two bills in one request are
 * refused. It also checks that upgrade hooks copy only the values that are set, and that look-ups
 * without their required parameters are refused with a message instead of a result.
 */
package kd.imsc.dmw.mservice;

import static kd.imsc.dmw.mservice.ServicesJobsTest.RES;
import static kd.imsc.dmw.mservice.ServicesJobsTest.results;
import static kd.imsc.dmw.mservice.ServicesJobsTest.rows;
import static kd.imsc.dmw.mservice.ServicesJobsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Launcher;

/** The rules the public services rest on, where they went wrong. */
class ServicesRulesTest {

    @Test
    void storedEntryKeepsItsBillTakesNewSubEntriesAndEntriesOfTwoBillsAreRefused() {
        String out = run("bills-stored.txt", "--data", RES + "bills-stored.json");
        List<Object> r = results(out);
        JSONObject first = (JSONObject) r.get(0);
        // 900 and 910 are the stored ids from bills-stored.json, reused instead of newly issued
        // ones.
        assertEquals(900, first.get("xhId"), out);
        assertEquals(910, first.getJSONObject("entryList").getJSONObject("ap_finapbill_entry").getJSONObject("entryData")
            .get(ServicesJobsTest.E1));
        // The new sub-entry is attached to 910, the stored entry's id.
        assertEquals(910L, QueryServiceHelper.queryOne("dmw_easidchange", "conparentid",
            new QFilter("easentryid", "=", "0b6f7c1e-2222-4000-8000-0000000000194A5C2B13").toArray()).getLong("conparentid"));
        // The second request mixes entries of two bills, so it prints the error below instead of a
        // result, and only one result remains.
        assertEquals(1, r.size(), out);
        assertTrue(out.contains("error: 数据库已存在该条分录数据，对应单头与此次请求其他分录对应单头不一致。单据id为"), out);
    }

    @Test
    void upgradeHooksCopyOnlyWhatIsSet() {
        String out = run("upgrade-partial.txt", "--data", RES + "upgrade-partial.json");
        // Only two hooks report success here, and each copies only its set value, so the org entry
        // table stays empty.
        assertEquals(2, out.split("result: \\{\"success\":true}").length - 1, out);
        assertEquals("[[14,23]]", JSON.toJSONString(rows("select fid, fbasedataid from t_dmw_checkitem_easobj")));
        assertEquals("[[15,33]]", JSON.toJSONString(rows("select fid, fbasedataid from t_dmw_checkitem_easmodule")));
        assertEquals("[]", JSON.toJSONString(rows("select fentryid, fbasedataid from t_dmw_univ_orgentry")));
    }

    @Test
    void lookUpsRefuseMissingParameters() {
        // Each line of the script is "call class method args", where args is a JSON array of
        // arguments.
        String out = Launcher.run("call kd.imsc.dmw.mservice.EASMigrateXhMappingServiceImpl getXhEntryIdByEasEntryIds [{\"splitMark\": \"p\"}]\n"
            + "call kd.imsc.dmw.mservice.EASMigrateXhMappingServiceImpl getXhEntityTypeByEasBosTypes [{\"easBosTypes\": []}]\n"
            + "call kd.imsc.dmw.mservice.EASMigrateServiceImpl getControlDateByOrg [\" \", [100]]\n"
            + "call kd.imsc.dmw.mservice.EASMigrateServiceImpl getControlDateByOrg [\"fi\", []]\n");
        List<Object> r = results(out);
        assertEquals(4, r.size(), out);
        // The refusals come back in call order; a blank bizScope of " " counts as empty, just as
        // the empty orgIds list and easBosTypes list do.
        String[] messages = {"参数entryEASIds为空", "参数easBosTypes为空", "参数bizScope 为空", "参数orgIds 为空"};
        for (int i = 0; i < messages.length; i++) {
            assertEquals(JSON.parse("{'success': false, 'status': '0', 'message': '" + messages[i] + "'}"), r.get(i), out);
        }
    }
}
