/*
 * execute walks the pending rows in order, one file at a time, and picks the scheme or the
 * standard path by the detail's datatype. Both paths return that file's import-log info, which is
 * added to the running totals and rewritten to the page log after every file. The same feedback
 * map is reused, so an error report also carries the counts reached so far. The first failing file
 * stops the whole run, and a stop request is only checked between files.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.multiimport.MultiImportServiceTaskImpl;
import kd.imsc.dmw.engine.multiimport.helper.MultiImpTaskHelper;
import kd.imsc.dmw.engine.multiimport.helper.StdImportHelper;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallResult;
import kd.imsc.dmw.enums.MultiImpTaskStatusEnum;
import kd.imsc.dmw.helper.MultiImpSchemeHelper;
import kd.imsc.dmw.plugin.formplugin.datacollect.ProjectAllBaseUtil;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 数据收集导入作业（ImportingProgressForm 分派）：逐个导入收集明细 collectId 已上传（datastatus=1）的文件：
 * 标准模板的以 BillFormId 标准导入，导入方案的按方案建一个多实体导入任务执行；导入前数据状态置为导入中（3），
 * 导入后由 ProjectAllBaseUtil 按导入日志或任务结果置为成功（5）或失败（4）。
 * 每个文件后反馈 progress、curRowNum/totalRowNum（已导入/全部文件）、total（已处理数据行）、totalRow（已处理文件）、failed
 * （失败数据行），出错时反馈 err；各文件的导入结果（data.info）汇总到页面的导入日志 logId，失败数据可从页面下载
 */
public class DataCollectImportTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(DataCollectImportTask.class);

    private static final String IMPORT_LOG = "bos_importlog";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> feedback = new HashMap<>(8);
        try {
            // A missing or non-numeric collectId throws here and ends in the err feedback.
            long collectId = Long.parseLong(String.valueOf(params.get("collectId")));
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(collectId, "dmw_projectdetail");
            if (detail == null) {
                throw new KDBizException(ResManager.loadKDString("找不到对应的收集数据处理的数据。",
                        "DataCollectImportTask_0", "imsc-dmw-platform"));
            }
            List<DynamicObject> rows = detail.getDynamicObjectCollection("importresultentry").stream()
                    .filter(row -> "1".equals(row.getString("datastatus"))).collect(Collectors.toList());
            // Only rows still at status 1 are imported, so a rerun skips files already handled.
            if (rows.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("没有待导入的收集数据。",
                        "DataCollectImportTask_1", "imsc-dmw-platform"));
            }
            JSONObject info = new JSONObject();
            int total = 0;
            int failed = 0;
            // isStop is checked before each file; a file already started runs to its end.
            for (int i = 0; i < rows.size() && !this.isStop(); i++) {
                DynamicObject row = rows.get(i);
                long entryId = row.getLong("id");
                // The row is marked importing before any work, so the page shows its state while
                // the file runs.
                ProjectAllBaseUtil.setDataStatusToImporting(entryId, collectId);
                JSONObject rowInfo;
                try {
                    rowInfo = "2".equals(detail.getString("datatype"))
                            ? importByScheme(requestContext, detail, row) : importByStandard(params, row);
                } catch (RuntimeException e) {
                    // 数据状态置为失败（4）
                    ProjectAllBaseUtil.updateDataCollectStatusByScheme(entryId, 0L, 0L, null);
                    // Rethrowing ends the loop; the outer catch reports the message, and the
                    // remaining files stay untouched.
                    throw e;
                }
                for (String key : rowInfo.keySet()) {
                    JSONObject logger = rowInfo.getJSONObject(key);
                    total += logger.getIntValue("total");
                    failed += logger.getIntValue("failed");
                    // Keys are prefixed with the entry id so equal keys from different files do
                    // not overwrite each other in the combined info. For example, entry 123 with
                    // key k gives 123_k.
                    info.put(entryId + "_" + key, logger);
                }
                // Progress is the share of files done, in whole percent: with 3 files it goes 33,
                // 66, 100.
                feedback.put("progress", i + 1 == rows.size() ? 100 : (i + 1) * 100 / rows.size());
                feedback.put("curRowNum", i + 1);
                feedback.put("totalRowNum", rows.size());
                feedback.put("total", total);
                feedback.put("totalRow", i + 1);
                feedback.put("failed", failed);
                // The page log is rewritten with the cumulative info and totals after every file,
                // so a stopped or failed run still leaves the results so far.
                writeFormLog(params.get("logId"), info, total, failed);
                this.feedbackCustomdata(feedback);
            }
        } catch (Exception e) {
            logger.error(e);
            // An exception without a message is reported by its toString, so err is never null.
            feedback.put("err", e.getMessage() == null ? e.toString() : e.getMessage());
            this.feedbackCustomdata(feedback);
        }
    }

    /**
     * 标准导入一个文件，结果状态按其导入日志更新；返回导入日志的 info
     */
    private JSONObject importByStandard(Map<String, Object> params, DynamicObject row) {
        String formId = (String) params.get("BillFormId");
        Map<String, String> fileInfo = new HashMap<>(2);
        fileInfo.put(StdImportHelper.URL, getFileUrl(row));
        fileInfo.put(StdImportHelper.FILE_NAME, row.getString("filename"));
        SubDataInstallResult result = StdImportHelper.batchExecuteExcelImport(fileInfo, formId,
                StdImportHelper.getPageTypeWithFormId(formId), new HashMap<>(0), true);
        // Without a log id, the status update gets 0 and the returned info is empty.
        long logId = result.getLogId() == null ? 0L : Long.parseLong(result.getLogId().toString());
        // The report is passed on only when the import reports an error; otherwise the buffer is
        // empty.
        StringBuilder errorInfo = new StringBuilder(result.isError() && result.getReport() != null ? result.getReport() : "");
        ProjectAllBaseUtil.updateDataCollectStatusByStandard(row.getLong("id"), logId, errorInfo);
        return getLogInfo(logId);
    }

    /**
     * 按收集明细的导入方案建多实体导入任务（导入文件为上传的文件）并执行，结果状态按任务状态更新；返回各实体导入日志的 info
     */
    private JSONObject importByScheme(RequestContext requestContext, DynamicObject detail, DynamicObject row) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(DynamicObjectUtils.getPkValue(detail, "impscheme"),
                "dmw_impscheme");
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("dmw_imptask");
        task.set("name", row.getString("filename"));
        task.set("scheme", scheme);
        task.set("impstatus", MultiImpTaskStatusEnum.SAVE.getStatus());
        task.set("creator", requestContext.getCurrUserId());
        MultiImpSchemeHelper.createEntryByScheme(scheme, task.getDynamicObjectCollection("entryentity"));
        // The task is saved first because its primary key is needed for the attachment and for the
        // execution parameters.
        SaveServiceHelper.save(new DynamicObject[] {task});
        long taskId = (Long) task.getPkValue();
        Map<String, Object> file = new HashMap<>(4);
        file.put("name", row.getString("filename"));
        file.put("url", getFileUrl(row));
        // The collected file is attached to the new task under attachmentpanelap before execution
        // starts.
        AttachmentServiceHelper.upload("dmw_imptask", taskId, "attachmentpanelap", Collections.singletonList(file));
        // The import runs in this thread, so the loop waits for it before moving to the next file.
        new MultiImportServiceTaskImpl().execute(requestContext,
                MultiImpTaskHelper.buildExecParams(taskId, task.getDynamicObjectCollection("entryentity")));
        // The task is reloaded to read its entry statuses and fail log ids after execution.
        task = MultiImpTaskHelper.getTaskById(taskId);
        ProjectAllBaseUtil.updateDataCollectStatusByScheme(row.getLong("id"), taskId, taskId,
                MultiImpTaskHelper.getTaskStatusByEntryStatus(task));
        JSONObject info = new JSONObject();
        for (DynamicObject entry : task.getDynamicObjectCollection("entryentity")) {
            // Each entry's log info is merged into one object for the file.
            info.putAll(getLogInfo(entry.getLong("faillogid")));
        }
        return info;
    }

    /** 上传文件（附件字段 file 的第一个附件）的地址 */
    private static String getFileUrl(DynamicObject row) {
        // Only the first attachment is used. Without one, the id is 0 and the url is null when
        // nothing loads.
        long attachmentId = row.getDynamicObjectCollection("file").isEmpty() ? 0L
                : row.getDynamicObjectCollection("file").get(0).getLong("fbasedataid");
        DynamicObject attachment = BusinessDataServiceHelper.loadSingle(attachmentId, "bd_attachment");
        return attachment == null ? null : attachment.getString("url");
    }

    private static JSONObject getLogInfo(long logId) {
        // Returns an empty object when the id is 0, the log is missing, its data is empty or it
        // has no info, so callers can always iterate the result.
        DynamicObject log = logId == 0L ? null : BusinessDataServiceHelper.loadSingle(logId, IMPORT_LOG);
        String data = log == null ? null : log.getString("data");
        JSONObject info = StringUtil.isEmpty(data) ? null : JSON.parseObject(data).getJSONObject("info");
        return info == null ? new JSONObject() : info;
    }

    /** 页面的导入日志：汇总的 info、总数、失败数，导入完成 */
    private static void writeFormLog(Object logId, JSONObject info, int total, int failed) {
        // Without a page log id, or when the log cannot be loaded, nothing is recorded.
        DynamicObject log = logId == null ? null : BusinessDataServiceHelper.loadSingle(logId, IMPORT_LOG);
        if (log == null) {
            return;
        }
        // The data is replaced, not merged, so the caller must pass the cumulative info.
        JSONObject data = new JSONObject();
        data.put("info", info);
        log.set("data", data.toJSONString());
        log.set("total", total);
        log.set("failed", failed);
        log.set("importstatus", "2");
        SaveServiceHelper.update(log);
    }
}
