// Stand-in for the host platform's ImportLogHelper: appends a line to an import log's (bos_importlog) errmsg.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class ImportLogHelper {
    public static void append(Object logId, String msg) {
        DynamicObject log = Store.get("bos_importlog", logId);
        if (log != null) {
            String old = log.getString("errmsg");
            log.set("errmsg", old == null || old.isEmpty() ? msg : old + "\n" + msg);
            Store.save(log);
        }
    }
}
