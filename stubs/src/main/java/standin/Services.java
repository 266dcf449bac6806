// The stand-in's other applications' services: a call answers what the run's input data gives for that
// service and method (objects of entity "standin_service": service, method, optional arg matched against
// the first argument, and result as JSON or text, or text handed back as it is); no answer gives null.
// The ledger's balance service computes its answer from the input's balances (Ledger).
package standin;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Services {
    private Services() {
    }

    public static Object answer(String service, String method, Object[] args) {
        if ("BalanceService".equals(service) && "getBalance".equals(method)) {
            return Ledger.getBalance((String) args[0]);
        }
        QFilter filter = new QFilter("service", "=", service).and(new QFilter("method", "=", method));
        for (DynamicObject answer : BusinessDataServiceHelper.load("standin_service", "service,method,arg,result,text",
            filter.toArray())) {
            String arg = answer.getString("arg");
            if (arg == null || arg.isEmpty() || (args.length > 0 && arg.equals(String.valueOf(args[0])))) {
                return answer.getString("text") != null ? answer.getString("text") : parse(answer.getString("result"));
            }
        }
        return null;
    }

    /** JSON text as maps and lists, other text as it is. */
    public static Object parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        return trimmed.startsWith("{") || trimmed.startsWith("[") ? JSON.parse(trimmed) : text;
    }
}
