/*
 * Creates and watches bos_importlog records around a standard import. A caller creates the log
 * before starting and polls it with wait2ImportEnd until a final status appears. It then reads
 * totals and messages with parseExcelImportResult and the error file with getImportLogResultToUrl.
 * Each call reloads the log, so this class keeps no state.
 */
package kd.imsc.dmw.engine.multiimport.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallResult;
import kd.imsc.dmw.errorcode.DmwImptException;

/**
 * 标准导入日志（bos_importlog）辅助类
 * importstatus：0 导入中，1 导入失败，2 导入完成，3 已取消
 */
public class StdImportLoggerHelper {

    private static final String IMPORT_LOG = "bos_importlog";

    private static final String STATUS_IMPORTING = "0";

    private static final String STATUS_FAIL = "1";

    private static final String STATUS_FINISH = "2";

    private static final String STATUS_CANCEL = "3";

    /**
     * 等待导入结束的最长时间（毫秒）
     */
    private static final long WAIT_MAX_MILLIS = 10 * 60 * 1000L;

    /**
     * Polling every 100 ms within the ten-minute limit means at most about 6000 log loads per
     * wait.
     */
    private static final long WAIT_INTERVAL_MILLIS = 100L;

    private StdImportLoggerHelper() {
    }

    /**
     * 导入开始前创建导入日志，返回日志id
     */
    public static Object createImportLog(String displayName, String formId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(IMPORT_LOG);
        log.set("billformid", formId);
        log.set("name", displayName);
        // Starts at importing, so wait2ImportEnd keeps polling until the import side changes the
        // status.
        log.set("importstatus", STATUS_IMPORTING);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        // The key is read after the save; callers pass it back as logId to the other methods.
        return log.getPkValue();
    }

    /**
     * 等待导入结束
     * @return 正常结束时为空串，否则为失败信息
     * @throws DmwImptException 导入服务已取消（30001）
     */
    public static String wait2ImportEnd(Object logId, String formId, String pageId) throws DmwImptException {
        long deadline = System.currentTimeMillis() + WAIT_MAX_MILLIS;
        // Status 0 and any unrecognised value fall through to the sleep and keep polling until the
        // deadline.
        while (System.currentTimeMillis() < deadline) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, IMPORT_LOG);
            // A log that cannot be loaded is treated as failed, which ends the wait with the
            // default failure text.
            String status = log == null ? STATUS_FAIL : log.getString("importstatus");
            if (STATUS_FINISH.equals(status)) {
                return "";
            }
            if (STATUS_CANCEL.equals(status)) {
                throw new DmwImptException(ResManager.loadKDString("导入服务已取消。",
                        "StdImportLoggerHelper_0", "imsc-dmw-platform"), 30001);
            }
            if (STATUS_FAIL.equals(status)) {
                String msg = log == null ? null : log.getString("msg");
                return StringUtils.isEmpty(msg) ? ResManager.loadKDString("导入失败。",
                        "StdImportLoggerHelper_1", "imsc-dmw-platform") : msg;
            }
            try {
                Thread.sleep(WAIT_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller, and the loop ends with the
                // timeout message even if time remains.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Reached on timeout or interruption; the message names the form id.
        return String.format(ResManager.loadKDString("等待%s导入结束超时。", "StdImportLoggerHelper_2",
                "imsc-dmw-platform"), formId);
    }

    /**
     * 从导入日志读取总数、失败数及失败信息
     */
    public static void parseExcelImportResult(Object logId, SubDataInstallResult result) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, IMPORT_LOG);
        // A missing log records an error and leaves total and failed untouched.
        if (log == null) {
            result.setError(ResManager.loadKDString("导入日志不存在。", "StdImportLoggerHelper_3", "imsc-dmw-platform"));
            return;
        }
        result.setTotal(log.getInt("total"));
        result.setFailed(log.getInt("failed"));
        // Only a positive failed count changes success: it sets it false and appends the log
        // message. Otherwise success keeps whatever value the caller gave it.
        if (result.getFailed() > 0) {
            result.setSuccess(false);
            result.append(log.getString("msg"));
        }
    }

    /**
     * 导入日志的失败数据文件url，没有失败数据时为null
     */
    public static String getImportLogResultToUrl(long logId) {
        // Takes a primitive long, unlike the Object id used elsewhere; it also returns null when
        // the log cannot be loaded.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, IMPORT_LOG);
        return log == null ? null : log.getString("errfile");
    }
}
