// Stand-in for the host platform's kd.bos.util.CollectionUtils: emptiness of collections (that of kd.bos.orm.util.CollectionUtils).
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
