/*
 * Stores a finished flag for a form in its page cache under a fixed key, so it survives between
 * requests to the same page.
 */
package kd.imsc.dmw.helper;

import kd.bos.form.IFormView;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 进度条完成标记（页面缓存）：首次检测到任务结束时只做标记，再次触发时才结束
 */
public class ProgressHelper {

    private static final String FINISHED_KEY = "cachekey_isfinished";

    private ProgressHelper() {
    }

    public static boolean isFinished(IFormView view) {
        String finished = view.getPageCache().get(FINISHED_KEY);
        // Only the stored text "true" (in any letter case) counts as finished. A missing value or
        // any other text reads as false.
        return StringUtil.isNotEmpty(finished) && Boolean.parseBoolean(finished);
    }

    public static void setFinished(IFormView view, boolean finished) {
        view.getPageCache().put(FINISHED_KEY, String.valueOf(finished));
    }
}
