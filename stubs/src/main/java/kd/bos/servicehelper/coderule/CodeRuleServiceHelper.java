// Stand-in for the host platform's CodeRuleServiceHelper: numbers a form's objects in sequence
// (form number in capitals, the day, a six-digit counter per form).
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicInteger> COUNTERS = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    /**
     * dataEntity and orgId are ignored, and the counter lives only in memory, unlike the platform,
     * whose numbers follow the coding rule set up for the form.
     */
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        int seq = COUNTERS.computeIfAbsent(entityNumber, k -> new AtomicInteger()).incrementAndGet();
        return entityNumber.toUpperCase() + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date())
            + String.format("-%06d", seq);
    }
}
