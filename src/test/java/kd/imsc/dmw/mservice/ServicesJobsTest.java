/*
 * Drives the public services the way other applications call them: each test runs a script file
 * from the services resources through Launcher.run and collects the values its calls printed on
 * "result: " lines. It then checks those values and the rows the calls wrote, either through SQL
 * with Sql.rows or through QueryServiceHelper. The helpers run, results and rows and the RES path
 * are imported statically by ServicesRulesTest, so changing them changes both classes. Results are
 * checked by position, so each test depends on the order of the calls in its script.
 */
package kd.imsc.dmw.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.TestFiles;
import standin.Launcher;
import standin.Sql;

/** Jobs H1-H5: the public services, called as other applications call them (the launcher's call). */
class ServicesJobsTest {
    /**
     * Script and data names are appended to this path by plain concatenation, so it must keep its
     * trailing slash.
     */
    static final String RES = "src/test/resources/services/";
    /**
     * The last eight characters of B1, E1 and S1 are the bostypes the tests expect back for a
     * bill, an entry and a sub-entry, for example "4A5C2B12" for E1 at the dmw_easidchange check
     * below.
     */
    static final String B1 = "0b6f7c1e-2222-4000-8000-0000000000104A5C2B11";
    static final String E1 = "0b6f7c1e-2222-4000-8000-0000000000114A5C2B12";
    static final String S1 = "0b6f7c1e-2222-4000-8000-0000000000124A5C2B13";

    /** Runs a script file of the test resources with the input files; returns what was printed. */
    static String run(String script, String... args) {
        return Launcher.run(TestFiles.text(RES + script), args);
    }

    /** The values the calls handed back, in order. */
    static List<Object> results(String out) {
        List<Object> results = new ArrayList<>();
        // Only lines that start with "result: " are kept, so a call that printed no result adds
        // nothing and every later index moves up by one.
        for (String line : out.split("\n")) {
            if (line.startsWith("result: ")) {
                // substring(8) drops the eight-character "result: " prefix; JSON.parse returns a
                // JSONObject, a JSONArray, a number or a string, depending on what was printed.
                results.add(JSON.parse(line.substring(8)));
            }
        }
        return results;
    }

    static List<List<Object>> rows(String sql) {
        List<List<Object>> rows = new ArrayList<>();
        // Each row's values are copied into a list, and the assertions compare those lists with
        // the column order of the select.
        Sql.rows(Sql.app(), sql, null).forEach(r -> rows.add(new ArrayList<>(r.values())));
        return rows;
    }

    @Test
    void h1EasIdGetsItsStoredIdOrANewStoredOneAndIdsGiveTheirBostype() {
        String out = run("h1-ids.txt", "--sql", RES + "h1-ids.sql");
        List<Object> r = results(out);
        // The first call asks for an EAS id that the h1-ids.sql file already maps, so 555 must
        // match the id stored in that file.
        assertEquals(555, r.get(0), out);
        // The second and third calls ask for the same unmapped id; equal answers show the first
        // call stored a new id and the second read it back rather than issuing another.
        assertEquals(r.get(1), r.get(2), out);
        // The stored mapping row pairs that new id with a bostype equal to the last eight
        // characters of the EAS id.
        assertEquals(JSON.parse("[[" + r.get(1) + ", \"4A5C2B11\"]]"), JSON.parse(JSON.toJSONString(rows(
            "select fconstellationid, fbostype from t_dmw_easidmapping where feasid = '0b6f7c1e-2222-4000-8000-0000000000024A5C2B11'"))));
        // The fourth call maps ids to bostypes: the lower-case id still yields the upper-case
        // "4A5C2B11", while the shorter id and the one with a "Z" among its digits stay in the map
        // with an empty string instead of being dropped.
        assertEquals(JSON.parse("{\"0b6f7c1e-2222-4000-8000-0000000000024a5c2b11\": \"4A5C2B11\", "
            + "\"0b6f7c1e-2222-4000-8000-00000000000\": \"\", \"0b6f7c1e-2222-4000-8000-00000000000Z4A5C2B11\": \"\"}"), r.get(3));
    }

    @Test
    void h1BillEntriesAndSubEntriesGetIdsKeptPerSplitMark() {
        String out = run("h1-bills.txt");
        List<Object> r = results(out);
        // The first call's billData is an object keyed by EAS bill id, while the second call's
        // billData is an array, so the two are read differently.
        JSONObject first = ((JSONObject) r.get(0)).getJSONObject("billData").getJSONObject(B1);
        JSONObject part2 = ((JSONObject) r.get(1)).getJSONArray("billData").getJSONObject(0);
        // Repeating the first request returns an identical object, so ids already stored for that
        // split mark are reused, not issued again.
        assertEquals(first, r.get(2), out);
        assertEquals("4A5C2B11", first.get("easBosType"));
        assertEquals(2, first.getJSONObject("entryList").getJSONObject("ap_finapbill_sub").getJSONObject("entryData").size());
        // The second part of the bill, under another split mark, gets a different xhId.
        assertNotEquals(first.get("xhId"), part2.get("xhId"));
        Object e1Id = first.getJSONObject("entryList").getJSONObject("ap_finapbill_entry").getJSONObject("entryData").get(E1);
        // The sub-entry's row names the entry E1 as its EAS parent and that entry's new id as
        // conparentid, so sub-entries hang off their entry, not off the bill.
        DynamicObject s1 = QueryServiceHelper.queryOne("dmw_easidchange", "easparentid,conparentid,bostype,entrybostype,conentryentity",
            new QFilter("easentryid", "=", S1).toArray());
        assertEquals(E1 + " " + e1Id + " 4A5C2B12 4A5C2B13 ap_finapbill_sub", s1.getString("easparentid") + " " + s1.getLong("conparentid")
            + " " + s1.getString("bostype") + " " + s1.getString("entrybostype") + " " + s1.getString("conentryentity"));
        // The repeated call adds no rows, so the total stays at five.
        assertEquals(5, QueryServiceHelper.query("dmw_easidchange", "id", null).size());
    }

    @Test
    void h2MappingLookUpsByEasIdsEntryIdsAndBostypesLogEachMiss() {
        String out = run("h2.txt", "--data", RES + "h2.json");
        List<Object> r = results(out);
        String e1 = E1;
        String e4 = "0b6f7c1e-2222-4000-8000-0000000000144A5C2B12";
        // The nine expected answers are in call order; fastjson accepts the single-quoted JSON
        // used here.
        String[] expected = {"{'" + B1 + "': '900'}", "{'" + e1 + "': '900'}", "{'" + e1 + "': '910'}",
            "{'" + e1 + "': {'easparentid': '" + B1 + "', 'bostype': '4A5C2B11', 'conentity': 'ap_finapbill', 'conparentid': 900,"
                + " 'easentryid': '" + e1 + "', 'entrybostype': '4A5C2B12', 'conentryentity': 'ap_finapbill_entry', 'conentryid': 910,"
                + " 'splitMark': 'default'}}",
            "{'" + e1 + "': 'ap_finapbill'}", "{'" + B1 + "': 'ap_finapbill'}", "{'4A5C2B11': 'ap_finapbill'}",
            "{'" + B1 + "': '950'}", "{'" + e4 + "': '951'}"};
        for (int i = 0; i < expected.length; i++) {
            // Each result is checked only through its "data" field.
            assertEquals(JSON.parse(expected[i]), ((JSONObject) r.get(i)).get("data"), out);
        }
        DynamicObjectCollection logs = QueryServiceHelper.query("dmw_easmigrate_log", "requestmethod,param,detailmsg_tag", null);
        // Seven misses are logged; the seventh row belongs to the bostype 99999999 lookup and
        // holds the method name, the parameter and the message.
        assertEquals(7, logs.size(), out);
        assertEquals("getXhEntityTypeByEasBosTypes 99999999 EAS的数据为99999999，在星瀚系统中未查询到对应的转换后数据。",
            logs.get(6).getString("requestmethod") + " " + logs.get(6).getString("param") + " " + logs.get(6).getString("detailmsg_tag"));
    }

    @Test
    void h3ControlDateByOrgForABusinessScopeAndTheTrackingTableOfAnEntity() {
        String out = run("h3.txt", "--data", RES + "h3.json");
        List<Object> r = results(out);
        // The control date comes back keyed by org id 100.
        assertEquals(JSON.parse("{100: '2024-01-31'}"), ((JSONObject) r.get(0)).get("data"), out);
        assertEquals("t_dmw_migration_control_tc", ((JSONObject) r.get(1)).get("tctable"), out);
    }

    @Test
    void h4OrgControlSetByViewNumber() {
        String out = run("h4.txt", "--data", RES + "h4.json");
        assertTrue(out.contains("result: {\"status\":\"success\"}"), out);
        List<String> ctrl = new ArrayList<>();
        // Rows are ordered by id, so the expected list below follows insertion order.
        QueryServiceHelper.query("bos_org_structure", "org,view.number,isctrlunit", null, "id")
            .forEach(o -> ctrl.add(o.getString("org") + "/" + o.getString("view.number") + "=" + o.getString("isctrlunit")));
        // Orgs 100 to 102 become control units in view 15, while org 100 in view 16 stays at 0, so
        // the call changes only the named view.
        assertEquals("[100/15=1, 101/15=1, 102/15=1, 100/16=0]", ctrl.toString());
    }

    @Test
    void h5EachUpgradeHookInsertsItsRowsOnceFromTheStoredObjectsAndTheObjectsHoldThem() {
        String out = run("h5.txt", "--data", RES + "h5.json");
        // Splitting on the success text gives one more piece than there are matches, so
        // subtracting one counts the four hooks that succeeded.
        assertEquals(4, out.split("result: \\{\"success\":true}").length - 1, out);
        assertEquals("[[11,21],[12,22]]", JSON.toJSONString(rows("select fid, fbasedataid from t_dmw_checkitem_easobj order by fid")));
        assertEquals("[[11,31],[12,32]]", JSON.toJSONString(rows("select fid, fbasedataid from t_dmw_checkitem_easmodule order by fid")));
        assertEquals("[[101,7001],[101,7002],[102,7001],[102,7002]]",
            JSON.toJSONString(rows("select fentryid, fbasedataid from t_dmw_univ_orgentry order by fentryid, fbasedataid")));
        // Besides the SQL tables, the stored objects carry the same base data ids, for example 21
        // for object 11.
        assertEquals(21L, standin.Store.get("dmw_migratecheckitem_eas", 11L).getDynamicObjectCollection("mulmigrationobject")
            .get(0).get("fbasedataid"));
        // The second entry of convert object 100 holds two org entries, matching the two
        // t_dmw_univ_orgentry rows with fentryid 102.
        assertEquals(2, standin.Store.get("dmw_universal_convert", 100L).getDynamicObjectCollection("entryentity").get(1)
            .getDynamicObjectCollection("orgentry").size());
    }
}
