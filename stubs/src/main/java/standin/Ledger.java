// The stand-in's general ledger balance service ("fi"/"gl" BalanceService.getBalance): the run's input holds
// the ledger's balances as objects of entity "gl_balance" (org, booktype, period, account, assgrp, currency
// by id; amounts beginfor, debitlocal, ...); a query takes those of its org, book type, period and currency
// (a currency id 0: every currency), sums the amounts over the group-by fields and hands back a JSON array.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Ledger {
    private static final String[][] REFS = {{"org", "bos_org"}, {"booktype", "bd_accountbooktype"},
        {"period", "bd_period"}, {"account", "bd_accountview"}, {"assgrp", "gl_assist"}, {"currency", "bd_currency"}};

    private Ledger() {
    }

    public static String getBalance(String paramJson) {
        for (String[] ref : REFS) {
            Layouts.ref("gl_balance", ref[0], ref[1]);
        }
        JSONObject param = JSON.parseObject(paramJson);
        List<String> groupBy = param.getJSONArray("groupBy").toJavaList(String.class);
        Set<String> fields = new LinkedHashSet<>(groupBy);
        fields.addAll(param.getJSONArray("selector").toJavaList(String.class));
        QFilter filter = new QFilter("org", "=", param.getLongValue("orgId"))
            .and(new QFilter("booktype", "=", param.getLongValue("bookTypeId")))
            .and(new QFilter("period", "=", param.getLongValue("periodId")));
        if (param.getLongValue("currencyId") != 0L) {
            filter.and(new QFilter("currency", "=", param.getLongValue("currencyId")));
        }
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (DynamicObject row : Store.query("gl_balance", String.join(",", fields), filter.toArray(), null, -1)) {
            List<Object> key = new ArrayList<>();
            for (String g : groupBy) {
                key.add(row.get(g));
            }
            Map<String, Object> sum = groups.get(key);
            if (sum == null) {
                sum = new LinkedHashMap<>();
                for (String f : fields) {
                    sum.put(f, row.get(f));
                }
                groups.put(key, sum);
                continue;
            }
            for (String f : fields) {
                if (!groupBy.contains(f) && row.get(f) != null) {
                    sum.put(f, sum.get(f) == null ? row.get(f) : new BigDecimal(sum.get(f).toString())
                        .add(new BigDecimal(row.get(f).toString())));
                }
            }
        }
        return JSON.toJSONString(new ArrayList<>(groups.values()));
    }
}
