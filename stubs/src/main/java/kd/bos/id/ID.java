// Stand-in for the host platform's ID: new long ids (unique, increasing).
package kd.bos.id;

import standin.Store;

public class ID {
    public static long genLongId() {
        return Store.newId();
    }
}
