// Stand-in for the host platform's BaseDataRefrenceHelper: whether any stored object refers to a base data
// object (provisional, engine).
package kd.bos.servicehelper.basedata;

import standin.Store;

public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entityNumber, Object pkId) {
        return Store.isReferenced(entityNumber, pkId);
    }
}
