// Stand-in for the host platform's AppUtils: deletes a local file or directory.
package kd.bos.portal.util;

import java.io.File;

public class AppUtils {
    private AppUtils() {
    }

    public static void deleteKd(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteKd(child);
            }
        }
        file.delete();
    }
}
