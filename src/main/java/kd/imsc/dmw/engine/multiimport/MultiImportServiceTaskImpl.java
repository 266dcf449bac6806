/*
 * Background task that imports several entity types from one uploaded workbook. It reads the task
 * id and a JSON list of per-entity install configs from params and loads the task's scheme
 * mappings. For each config it writes a standard single-entity workbook and runs the standard
 * import. Each entity's entry is marked executing, then success or fail with counts, and the
 * accumulated results are pushed as custom data after every entity. A stop request or any
 * exception fails the entities still pending, and a final feedback is written.
 */
package kd.imsc.dmw.engine.multiimport;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.helper.MultiImpTaskHelper;
import kd.imsc.dmw.engine.multiimport.helper.StdImportHelper;
import kd.imsc.dmw.engine.multiimport.model.SubDataConfigureInfo;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallInfo;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallResult;
import kd.imsc.dmw.engine.multiimport.model.ViewSchemeMappingInfoModel;
import kd.imsc.dmw.engine.multiimport.result.ImportSimpleResult;
import kd.imsc.dmw.engine.multiimport.result.MultiImpTaskDetailExecResult;
import kd.imsc.dmw.engine.multiimport.result.MultiImpTaskExecResult;
import kd.imsc.dmw.enums.MultiImpTaskEntryStatusEnum;
import kd.imsc.dmw.helper.ImportExcelReadHelper;
import kd.imsc.dmw.helper.MultiImpAttachmentHelper;
import kd.imsc.dmw.helper.SchemeDataPackageTransHelper;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.FileUtils;

/**
 * 多实体导入作业：按方案映射把导入文件中每个导入对象的页签转换为标准导入文件，逐个执行标准导入，
 * 回写分录执行结果，并反馈 {FCODE, MSG, 实体编码: ImportSimpleResult}
 */
public class MultiImportServiceTaskImpl extends AbstractTask {

    private static final Log logger = LogFactory.getLog(MultiImportServiceTaskImpl.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // im_t_id must be a Number; a String value throws ClassCastException here, outside the
        // try.
        long taskId = ((Number) params.get("im_t_id")).longValue();
        // Also parsed before the try, so malformed JSON propagates without any feedback; a null
        // result then fails at configs.size().
        List<SubDataConfigureInfo> configs = JSON.parseArray((String) params.get("std_im_t_t"), SubDataConfigureInfo.class);
        // LinkedHashMap keeps FCODE and MSG first and the entity results in import order. FCODE
        // stays 200 unless an exception is caught.
        Map<String, Object> feedback = new LinkedHashMap<>();
        feedback.put("FCODE", 200);
        feedback.put("MSG", "");
        // pending holds the form ids not yet imported. This list is what gets failed on stop or
        // error, so it must shrink only after an entity's import returns.
        List<String> pending = new ArrayList<>(configs.size());
        configs.forEach(c -> pending.add(c.getInstallInfo().getFormId()));
        try {
            DynamicObject task = MultiImpTaskHelper.getTaskById(taskId);
            Map<String, ViewSchemeMappingInfoModel> mappings = SchemeDataPackageTransHelper
                    .schemeMappingInfoModelParse(DynamicObjectUtils.getPkValue(task, "scheme"));
            String taskFileUrl = MultiImpTaskHelper.getImportFileUrl(taskId);
            for (int i = 0; i < configs.size(); i++) {
                // Checked only between entities, so an import already running is not interrupted;
                // after a stop the loop exits with FCODE still 200.
                if (this.isStop()) {
                    MultiImpTaskHelper.failTaskWhenServiceTerminated(taskId, pending);
                    break;
                }
                SubDataInstallInfo info = configs.get(i).getInstallInfo();
                String formId = info.getFormId();
                // Marked executing before the import. If importEntity throws, this form id is
                // still pending and is failed in the catch.
                updateEntryResult(taskId, new MultiImpTaskDetailExecResult(formId, MultiImpTaskEntryStatusEnum.EXECUTING));
                // A missing mapping passes null, which importEntity turns into an error result
                // instead of an exception.
                SubDataInstallResult result = importEntity(info, mappings.get(formId), taskFileUrl);
                // Removes only the first matching id, so if two configs share a form id, the
                // second stays pending until its own turn.
                pending.remove(formId);
                MultiImpTaskDetailExecResult detail = new MultiImpTaskDetailExecResult(formId, result.isSuccess() ?
                        MultiImpTaskEntryStatusEnum.SUCCESS : MultiImpTaskEntryStatusEnum.FAIL);
                // A negative total is reported as 0; the failed count and log id are copied
                // unchanged.
                detail.setCount(Math.max(result.getTotal(), 0));
                detail.setFailCount(result.getFailed());
                detail.setLogId(result.getLogId());
                if (!result.isSuccess()) {
                    detail.setFailReason(result.getReport());
                }
                updateEntryResult(taskId, detail);
                // A repeated form id overwrites the earlier result under the same key.
                feedback.put(formId, new ImportSimpleResult(result));
                this.feedbackCustomdata(feedback);
                // Multiplies before dividing: with 3 configs, progress goes 33, 66, 100.
                this.feedbackProgress((i + 1) * 100 / configs.size());
            }
        } catch (Exception e) {
            logger.error(e);
            feedback.put("FCODE", 500);
            // The catch covers the whole loop, so one entity's exception stops all later entities,
            // which are failed together with the current one.
            feedback.put("MSG", FileUtils.getExceptionDetailInfo(e));
            MultiImpTaskHelper.failTaskByEntityBeforeImport(taskId, pending);
        }
        // Runs on normal finish, on stop and on a caught error, so the last custom data written
        // holds the final FCODE and MSG.
        this.feedbackCustomdata(feedback);
    }

    /**
     * Wraps one entry's detail in a single-item task result, so each entity is written as soon as
     * its status changes.
     */
    private static void updateEntryResult(long taskId, MultiImpTaskDetailExecResult detail) {
        MultiImpTaskExecResult execResult = new MultiImpTaskExecResult(taskId);
        List<MultiImpTaskDetailExecResult> details = new ArrayList<>(1);
        details.add(detail);
        execResult.setDetailResults(details);
        MultiImpTaskHelper.updateExecuteResult(execResult);
    }

    /**
     * 导入文件取分录自己的文件，没有时取作业批次的导入文件
     */
    private static SubDataInstallResult importEntity(SubDataInstallInfo info, ViewSchemeMappingInfoModel mapping,
                                                     String taskFileUrl) throws Exception {
        // An entry-level file url overrides the task's batch file; an empty string counts as
        // absent.
        String fileUrl = StringUtils.isNotEmpty(info.getFileUrl()) ? info.getFileUrl() : taskFileUrl;
        // Returns an error result before any file work, so no temp directory is created.
        if (mapping == null || StringUtils.isEmpty(fileUrl)) {
            return new SubDataInstallResult(info.getName()).setError(ResManager.loadKDString(
                    "导入方案中没有该对象的映射或没有导入文件。", "MultiImportServiceTaskImpl_0", "imsc-dmw-platform"));
        }
        // A fresh local directory per entity; the finally block deletes it whether or not the
        // import succeeds.
        File dir = FileUtils.checkAndCreateDir(FileUtils.generateLocalPath());
        try {
            File stdFile = new File(dir, info.getFormId() + ".xlsx");
            // The input stream is closed before the import starts. Only the mapped sheets and
            // field mappings are carried into the standard workbook named after the form id.
            try (InputStream in = MultiImpAttachmentHelper.getAttachmentInputStreamFromUrl(fileUrl)) {
                ImportExcelReadHelper.writeStdImportFile(in, mapping.getMulSheets(), mapping.getFieldMappingValue(), stdFile);
            }
            // Only the first uploaded file entry is imported. An empty list throws
            // IndexOutOfBoundsException, which execute catches.
            List<Map<String, String>> fileInfos = StdImportHelper.handleSimpleExcelIntoFileService(stdFile, info.getFormId());
            Map<String, String> excelParams = new HashMap<>(2);
            // Non-empty entry values take precedence over the mapping's import way and key fields.
            excelParams.put("ImportType", StringUtils.isNotEmpty(info.getDataImportType()) ?
                    info.getDataImportType() : mapping.getImportWay());
            excelParams.put("KeyFields", StringUtils.isNotEmpty(info.getKeyFields()) ?
                    info.getKeyFields() : mapping.getKeyFields());
            return StdImportHelper.batchExecuteExcelImport(fileInfos.get(0), info.getFormId(),
                    StdImportHelper.getPageTypeWithFormId(info.getFormId()), excelParams, true);
        } finally {
            // deleteQuietly swallows errors, so a failed cleanup never replaces the import result
            // or exception.
            org.apache.commons.io.FileUtils.deleteQuietly(dir);
        }
    }
}
