// Stand-in for the host platform's ImportOperationLog: the operation log of import pages (written to the log).
package kd.bos.form.util;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ImportOperationLog {
    private static final ImportOperationLog INSTANCE = new ImportOperationLog();
    private static final Log LOG = LogFactory.getLog(ImportOperationLog.class);

    public static ImportOperationLog getInstance() {
        return INSTANCE;
    }

    public void createAppLog(String appId, String formId, String opName, String opDesc) {
        LOG.info("operation log [" + appId + "/" + formId + "] " + opName + ": " + opDesc);
    }

    public void createAppLog(IFormView view, String formId, String opName, String opDesc) {
        createAppLog(view.getFormShowParameter().getAppId(), formId, opName, opDesc);
    }

    public void createAppLog(String formId, String opName, String opDesc) {
        createAppLog((String) null, formId, opName, opDesc);
    }

    /** The logged import operations: their names and description formats. */
    public enum OperationEnum {
        IMPORT_START_SUCCESS("引入数据", "引入数据成功"),
        IMPORT_START_FAIL("引入数据", "引入数据失败"),
        IMPORT_RESULT_SUCCESS("引入数据", "引入成功%s条，失败%s条"),
        IMPORT_RESULT_FAIL("引入数据", "引入成功%s条，失败%s条"),
        IMPORT_RESULT("引入数据", "引入成功%s条，失败%s条"),
        IMPORT_SUSPEND("终止引入", "终止引入"),
        IMPORT_AGAIN_FROMIMPORT_STOP_SUCCESS("重新引入", "重新引入成功"),
        IMPORT_AGAIN_FROMIMPORT_STOP_FAIL("重新引入", "重新引入失败"),
        VIEW_IMPORT_RESULT_FROM_IMPORT_STOP_SUCCESS("查看引入结果", "查看引入结果成功"),
        VIEW_IMPORT_RESULT_FROM_IMPORT_STOP_FAIL("查看引入结果", "查看引入结果失败"),
        EXPORT_ERROR_DATA_FROM_IMPORT_STOP_SUCCESS("导出错误数据", "导出错误数据%s成功"),
        EXPORT_ERROR_DATA_FROM_IMPORT_STOP_FAIL("导出错误数据", "导出错误数据%s失败");

        private final String opName;
        private final String opDescFormat;

        OperationEnum(String opName, String opDescFormat) {
            this.opName = opName;
            this.opDescFormat = opDescFormat;
        }

        public String getOpName() {
            return opName;
        }

        public String getOpDescFormat() {
            return opDescFormat;
        }
    }
}
