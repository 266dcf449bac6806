// Stand-in for the host platform's ConvertUtil: the file name a download url names.
package kd.bos.export.util;

public class ConvertUtil {
    private ConvertUtil() {
    }

    /** The last path part of the url (before any query), else the default name; the suffix is added when missing. */
    public static String convertFileNameFromUrl(String url, String defaultName, String suffix) {
        String path = url == null ? "" : url.split("\\?")[0];
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.isEmpty()) {
            return defaultName;
        }
        return suffix == null || name.endsWith(suffix) ? name : name + suffix;
    }
}
