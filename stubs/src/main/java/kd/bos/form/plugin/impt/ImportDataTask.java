// Stand-in for the host platform's ImportDataTask: the page-cache key of an import page's log id.
package kd.bos.form.plugin.impt;

public class ImportDataTask {
    private ImportDataTask() {
    }

    public static String getCacheKey(String billFormId, String pageId) {
        return "importlog_" + billFormId + "_" + pageId;
    }
}
