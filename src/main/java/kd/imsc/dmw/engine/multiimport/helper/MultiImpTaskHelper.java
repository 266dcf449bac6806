/*
 * Keeps import task records of form "dmw_imptask" and their "entryentity" rows in step with
 * execution: it sets header and row statuses, builds execution parameters and writes back
 * per-entity results. The terminate and execute paths change tasks the caller already holds in
 * memory through setTaskStatus, then persist them through saveTasks, which stamps modifier and
 * modify time and runs the save operation. The result paths reload the task by id, match rows to
 * detail results by the bill entity's target form id, and write with SaveServiceHelper.update.
 * Unless the header was manually terminated, its status is then derived from the row statuses.
 * Failure marking is routed through that same result path.
 */
package kd.imsc.dmw.engine.multiimport.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.model.SubDataConfigureInfo;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallInfo;
import kd.imsc.dmw.engine.multiimport.result.MultiImpTaskDetailExecResult;
import kd.imsc.dmw.engine.multiimport.result.MultiImpTaskExecResult;
import kd.imsc.dmw.enums.MultiImpTaskEntryStatusEnum;
import kd.imsc.dmw.enums.MultiImpTaskStatusEnum;
import kd.imsc.dmw.utils.DynamicObjectUtils;

public class MultiImpTaskHelper {

    private MultiImpTaskHelper(){}

    private static final Log logger = LogFactory.getLog(MultiImpTaskHelper.class);
    /**
     * DMW_IMPTASK.FAILREASON 字段长度
     */
    private static final int FAIL_REASON_MAXLENGTH = 1000;

    /**
     * 终止作业批次，同时将未成功且未执行中的分录状态设置为终止
     * @param tasks 作业批次
     */
    public static OperationResult terminateTasks(DynamicObject[] tasks){
        // Only a null array returns early without saving; an empty array still goes on to
        // saveTasks.
        if (tasks == null) {
            return new OperationResult();
        }
        // Selects rows with an empty status or any status other than success or executing. For
        // example, rows [success, fail, "", executing] give fail and "" to be set to terminate,
        // while the running and succeeded rows keep their status.
        Predicate<DynamicObject> entryFilter = entry -> {
            String entryStatus = entry.getString("execstatus");
            return StringUtils.isEmpty(entryStatus) ||
                    (!MultiImpTaskEntryStatusEnum.SUCCESS.getStatus().equals(entryStatus)
                    && !MultiImpTaskEntryStatusEnum.EXECUTING.getStatus().equals(entryStatus));
        };
        // Each task's running service is stopped before any status is changed, using the service
        // id that importServiceIdWriteBack stored on the task.
        for (DynamicObject task : tasks) {
            //停止正在执行的作业批次
            ImportServiceManagerHelper.stopTaskById(task.getString("serviceid"));
        }
        // The header becomes TERMINATE for every task, whatever its rows hold.
        setTaskStatus(tasks, MultiImpTaskStatusEnum.TERMINATE, MultiImpTaskEntryStatusEnum.TERMINATE, entryFilter);
        return saveTasks(tasks, null);
    }

    /**
     * 作业方式执行前，将opData中包含的作业批次状态设置为执行中
     * @param opData dict：key-单据id，value-分录id List
     */
    public static OperationResult executeTasks(DynamicObject[] tasks, Map<String, List<String>> opData){
        if (tasks == null) {
            return new OperationResult();
        }
        // Only tasks whose id string is a key of opData get EXECUTING; the entry id lists in the
        // values are not read, and rows are not touched because no entry status is passed.
        if (opData != null && opData.size() > 0) {
            for (DynamicObject task : tasks) {
                String pkValue = task.getString("id");
                if (opData.containsKey(pkValue)) {
                    setTaskStatus(new DynamicObject[]{task}, MultiImpTaskStatusEnum.EXECUTING, null, null);
                }
            }
        }
        // Every task in the array is saved, including those not named in opData, so all of them
        // get a new modifier and modify time.
        return saveTasks(tasks, null);
    }
    
    /**
     * 组装作业执行入参
     * @param taskId 任务id
     * @param entries 任务分录，不可为空
     * @return 入参
     */
    public static Map<String, Object> buildExecParams(long taskId, List<DynamicObject> entries){
        // A non-positive id or no entries yields an empty map without the "std_im_t_t" and
        // "im_t_id" keys, which callers must be ready for.
        if (taskId <= 0 || CollectionUtils.isEmpty(entries)) {
            return new HashMap<>(0);
        }
        List<SubDataConfigureInfo> configInfos = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            SubDataConfigureInfo configInfo = new SubDataConfigureInfo();

            SubDataInstallInfo installInfo = new SubDataInstallInfo();
            installInfo.setFormId(DynamicObjectUtils.getDynamicObjectStringValue(entry, "billentity", "target_formid"));
            installInfo.setName(DynamicObjectUtils.getDynamicObjectStringValue(entry, "billentity", "name"));
            installInfo.setCode(DynamicObjectUtils.getDynamicObjectStringValue(entry, "billentity", "importcode"));
            installInfo.setDataImportType(entry.getString("importtype"));
            installInfo.setKeyFields(entry.getString("replacekeyfield"));

            // The entry type may not declare "impfile", so the property is checked first to avoid
            // reading an undefined field. Only the first file's url is passed on.
            DynamicObjectCollection impFiles = entry.getDynamicObjectType().getProperties().containsKey("impfile") ?
                    entry.getDynamicObjectCollection("impfile") : null;
            if (impFiles != null && !impFiles.isEmpty()) {
                DynamicObject impFile = impFiles.get(0);
                installInfo.setFileUrl(DynamicObjectUtils.getDynamicObjectStringValue(impFile, "fbasedataid", "url"));
            }
            configInfo.setInstallInfo(installInfo);

            configInfos.add(configInfo);
        }
        // The config list goes in as one JSON array string, one element per entry in entry order,
        // next to the task id.
        Map<String, Object> params = new HashMap<>();
        params.put("std_im_t_t", JSONObject.toJSONString(configInfos));
        params.put("im_t_id", taskId);
        return params;
    }

    /**
     * 设置单据状态、分录执行状态
     * @param tasks 作业批次
     * @param statusEnum 作业批次状态，为空时不设置
     * @param entryStatusEnum 分录执行状态，为空时不设置
     * @param entryFilter 根据分录过滤条件
     */
    private static void setTaskStatus(DynamicObject[] tasks, MultiImpTaskStatusEnum statusEnum,
                                           MultiImpTaskEntryStatusEnum entryStatusEnum, Predicate<DynamicObject> entryFilter) {
        if (tasks == null || tasks.length < 1) {
            return;
        }
        if (statusEnum != null) {
            for (DynamicObject task : tasks) {
                task.set("impstatus", statusEnum.getStatus());
            }
        }
        // Rows of all tasks are flattened before the filter is applied, so one filter decides for
        // rows across every task in the array.
        if (entryStatusEnum != null) {
            List<DynamicObject> entries = Arrays
                    .stream(tasks)
                    .flatMap(t -> t.getDynamicObjectCollection("entryentity").stream())
                    .collect(Collectors.toList());
            if (entryFilter != null) {
                entries = entries.stream().filter(entryFilter).collect(Collectors.toList());
            }
            for (DynamicObject entry : entries) {
                entry.set("execstatus", entryStatusEnum.getStatus());
            }
        }
    }

    /**
     * Option variables are copied into the operate option. Both callers in this class pass null,
     * so the save runs with an empty option.
     */
    private static OperationResult saveTasks(DynamicObject[] tasks, Map<String, String> optionVariables) {
        OperateOption operateOption = OperateOption.create();
        if (optionVariables != null && !optionVariables.isEmpty()) {
            for (Map.Entry<String, String> entry : optionVariables.entrySet()) {
                operateOption.setVariableValue(entry.getKey(), entry.getValue());
            }
        }

        // Every task is stamped with the current request's user and time before the save
        // operation.
        for (DynamicObject task : tasks) {
            task.set("modifier", RequestContext.get().getCurrUserId());
            task.set("modifytime", KDDateUtils.now());
        }
        // Goes through the "dmw_imptask" save operation and returns its OperationResult, unlike
        // the update calls used by the result write-back paths.
        OperationResult result = SaveServiceHelper
                .saveOperate("dmw_imptask", tasks, operateOption);
        return result;
    }

    /**
     * 根据作业批次id、附件面板标识获取对应附件
     * @param taskId  作业批次id
     * @param attachmentPanel 附件面板标识
     * @return 文件附件信息map
     */
    public static Map<String, Object> getTaskAttachment(long taskId, String attachmentPanel) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(
                "dmw_imptask", taskId, attachmentPanel, false);
        // Only the first attachment on the panel is returned; an empty map stands for none.
        return CollectionUtils.isEmpty(attachments) ? new HashMap<>(0) : attachments.get(0);
    }

    /**
     * 获取指定任务的导入文件url
     * @param taskId 任务id
     * @return 导入文件url
     */
    public static String getImportFileUrl(long taskId){
        Map<String, Object> importFile = MultiImpTaskHelper.getTaskAttachment(taskId, "attachmentpanelap");
        // Returns null when the task has no attachment on "attachmentpanelap"; the "url" value is
        // cast to String.
        return importFile != null && !importFile.isEmpty() ? (String)importFile.get("url") : null;
    }

    /**
     * 从操作参数中反序列化缓存对象
     * @param opOption 操作参数
     * @param cacheKey 缓存key
     * @param clz 缓存对象Class
     * @return 缓存对象，不存在/操作参数为空/缓存key为空/转换异常/clz为空时返回null
     */
    public static <T extends Map> T deserializeOpCacheValue(OperateOption opOption, String cacheKey, Class<T> clz){
        if (opOption == null || StringUtils.isEmpty(cacheKey) || clz == null) {
            return null;
        }
        // A missing or empty variable and a JSON parse failure, which is logged, both end in null.
        String cachedString = opOption.getVariableValue(cacheKey, null);
        if (StringUtils.isEmpty(cachedString)) {
            return null;
        }
        try {
            return SerializationUtils.fromJsonString(cachedString, clz);
        } catch (Exception e) {
            logger.error(e);
        }
        return null;
    }

    /**
     * 回写作业批次执行id，用于完成取消
     * @param taskId 任务id
     * @param serviceId 执行id
     */
    public static void importServiceIdWriteBack(long taskId, String serviceId){
        // Stores the service id so that terminateTasks can later stop the running import. A direct
        // update is used, so modifier and modify time are not stamped.
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObject task = BusinessDataServiceHelper.loadSingle("dmw_imptask", new QFilter[]{filter});
        task.set("serviceid", serviceId);
        SaveServiceHelper.update(task);
    }

    /**
     * Writes row results and recomputes the header status from the rows.
     */
    public static void updateExecuteResult(MultiImpTaskExecResult execResult){
        updateExecuteResult(execResult, true);
    }

    /**
     * Writes row results only, leaving the header status as loaded.
     */
    public static void updateEntryExecuteResult(MultiImpTaskExecResult execResult){
        updateExecuteResult(execResult, false);
    }

    /**
     * 更新分录执行结果
     * @param execResult 执行结果，null或者表体执行结果为空时直接返回
     * @param isUpdateHeadStatus 是否更新批次状态
     */
    private static void updateExecuteResult(MultiImpTaskExecResult execResult, boolean isUpdateHeadStatus){
        if (execResult == null || execResult.getTaskId() <= 0 || CollectionUtils.isEmpty(execResult.getDetailResults())) {
            return;
        }
        // Detail results are keyed by entity number and null results are dropped; on duplicate
        // numbers the later one wins, so [A:fail, A:success] maps A to success.
        Map<String, MultiImpTaskDetailExecResult> resultMap = execResult.getDetailResults().stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(MultiImpTaskDetailExecResult::getEntityNumber, r -> r, (v1, v2) -> v2));
        QFilter filter = new QFilter("id", "=", execResult.getTaskId());
        DynamicObject task = BusinessDataServiceHelper.loadSingle("dmw_imptask", new QFilter[]{filter});
        DynamicObjectCollection entries = task.getDynamicObjectCollection("entryentity");
        // Rows with no matching result keep their values. For matched rows, counts, log id and
        // fail reason are overwritten even when null, while a null status leaves the row status
        // unchanged.
        for (DynamicObject entry : entries) {
            String entityNumber = DynamicObjectUtils.getDynamicObjectStringValue(entry, "billentity", "target_formid");
            MultiImpTaskDetailExecResult detailResult = resultMap.get(entityNumber);
            if (detailResult == null) {
                continue;
            }
            //明细执行状态
            if (detailResult.getStatus() != null) {
                entry.set("execstatus", detailResult.getStatus().getStatus());
            }
            //总数、失败数
            entry.set("cnt", detailResult.getCount());
            entry.set("failcnt", detailResult.getFailCount());
            //执行日志
            entry.set("faillogid", detailResult.getLogId());
            //失败原因
            String failReason = detailResult.getFailReason();
            if (StringUtils.isNotEmpty(failReason) && failReason.length() > FAIL_REASON_MAXLENGTH) {
                failReason = failReason.substring(0, FAIL_REASON_MAXLENGTH);
            }
            entry.set("failreason", failReason);
        }
        if (isUpdateHeadStatus) {
            setTaskStatusByEntryWhenExecuting(task);
        }
        // The header status, if recomputed, and the row changes are written in a single update.
        SaveServiceHelper.update(task);
    }

    /**
     * 导入之前失败处理
     * @param taskId 任务id
     * @param entityNumber entityNumber
     */
    public static void failTaskByEntityBeforeImport(long taskId, Collection<String> entityNumber){
        // With no excluded statuses and no reason, every row matching the entity numbers becomes
        // FAIL whatever its current status, with an empty fail reason.
        failTask(taskId, entityNumber, null, null);
    }

    /**
     * 手工终止后处理
     * @param taskId 任务id，非正数时退出
     * @param entityNumbers 实体编码，空时直接退出
     */
    public static void failTaskWhenServiceTerminated(long taskId, Collection<String> entityNumbers){
        // Rows that are still executing, already succeeded or already terminated are skipped; only
        // the other rows get FAIL with the localized manual-termination reason.
        MultiImpTaskEntryStatusEnum[] excludeStatus = new MultiImpTaskEntryStatusEnum[]{
                MultiImpTaskEntryStatusEnum.EXECUTING,
                MultiImpTaskEntryStatusEnum.SUCCESS,
                MultiImpTaskEntryStatusEnum.TERMINATE
        };
        String failReason = ResManager.loadKDString("手工终止。", "MultiImpTaskHelper_0", "imsc-dmw-platform");
        failTask(taskId, entityNumbers, excludeStatus, failReason);
    }

    /**
     * 排除指定执行状态的分录执行失败
     * @param taskId 任务id
     * @param entityNumbers entityNumbers
     * @param excludeStatus 排除状态
     */
    private static void failTask(long taskId, Collection<String> entityNumbers,
                                 MultiImpTaskEntryStatusEnum[] excludeStatus, String failReason){
        if (taskId <= 0 || CollectionUtils.isEmpty(entityNumbers)) {
            return;
        }
        List<DynamicObject> entries = getEntriesByEntityNumber(taskId, entityNumbers);
        if (excludeStatus != null && excludeStatus.length > 0) {
            List<String> excludeStatusList = Arrays.stream(excludeStatus)
                    .filter(Objects::nonNull).map(MultiImpTaskEntryStatusEnum::getStatus)
                    .collect(Collectors.toList());
            entries = entries.stream()
                    .filter(e -> !excludeStatusList.contains(e.getString("execstatus")))
                    .collect(Collectors.toList());
        }
        MultiImpTaskExecResult execResult = new MultiImpTaskExecResult(taskId);
        List<MultiImpTaskDetailExecResult> detailExecResults = null;
        // If the filter leaves no rows, the detail results stay null and updateExecuteResult
        // returns without saving anything.
        if (CollectionUtils.isNotEmpty(entries)) {
            detailExecResults = entries.stream().map(e -> {
                String formId = DynamicObjectUtils.getDynamicObjectStringValue(e, "billentity", "target_formid");
                MultiImpTaskDetailExecResult detailResult = new MultiImpTaskDetailExecResult(formId,
                        MultiImpTaskEntryStatusEnum.FAIL);
                detailResult.setFailReason(failReason);
                return detailResult;
            }).collect(Collectors.toList());
        }
        execResult.setDetailResults(detailExecResults);
        // The public overload is used, so the header status is recomputed after the rows are
        // marked failed.
        updateExecuteResult(execResult);
    }

    /**
     * Precedence is any executing row, then any failed row, then at least one success, otherwise
     * SAVE. For example, [fail, executing] gives EXECUTING, [success, terminate] gives SUCCESS,
     * and [terminate, ""] or no rows give SAVE. A header already TERMINATE keeps that status, and
     * a null task gives "".
     */
    public static String getTaskStatusByEntryStatus(DynamicObject task){
        if (task == null) {
            return "";
        }
        MultiImpTaskStatusEnum taskStatusEnum = null;
        DynamicObjectCollection entries = task.getDynamicObjectCollection("entryentity");
        List<String> entryStatus = entries.stream()
                .map(e -> e.getString("execstatus"))
                .collect(Collectors.toList());
        boolean hasExecutingEntry = entryStatus.stream().anyMatch(s -> MultiImpTaskEntryStatusEnum.EXECUTING.getStatus().equals(s));
        boolean hasFailedEntry = entryStatus.stream().anyMatch(s -> MultiImpTaskEntryStatusEnum.FAIL.getStatus().equals(s));
        List<String> allSuccessList = entryStatus.stream().filter(s -> MultiImpTaskEntryStatusEnum.SUCCESS.getStatus().equals(s)).collect(Collectors.toList());
        if (hasExecutingEntry) {
            taskStatusEnum = MultiImpTaskStatusEnum.EXECUTING;
        } else if (hasFailedEntry) {
            taskStatusEnum = MultiImpTaskStatusEnum.FAIL;
        } else {
            taskStatusEnum = !allSuccessList.isEmpty() ?
                    MultiImpTaskStatusEnum.SUCCESS : MultiImpTaskStatusEnum.SAVE;
        }
        //当头单据状态不为手工终止时，更新为新的状态
        return taskStatusEnum != null && !MultiImpTaskStatusEnum.TERMINATE.getStatus().equals(task.getString("impstatus")) ?
                taskStatusEnum.getStatus() : task.getString("impstatus");
    }

    /**
     * Runs only from updateExecuteResult when header updating is requested.
     */
    private static void setTaskStatusByEntryWhenExecuting(DynamicObject task){
        if (task == null) {
            return;
        }
        task.set("impstatus", getTaskStatusByEntryStatus(task));
    }

    /**
     * 获取指定任务内，数据模型为entityNumber的业务数据包数据
     * @param taskId 任务id
     * @param entityNumbers 数据模型，传null或者空的时候，返回任务对应的所有业务数据包
     * @return 业务数据包分录动态对象List
     */
    public static List<DynamicObject> getEntriesByEntityNumber(Object taskId, Collection<String> entityNumbers){
        // A null id or a task that cannot be found gives an empty list. With null or empty entity
        // numbers, the task's own row collection is returned as is rather than a filtered copy.
        if (taskId == null) {
            return new ArrayList<>(0);
        }
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject task = BusinessDataServiceHelper.loadSingle("dmw_imptask", new QFilter[]{taskFilter});
        if (task == null) {
            return new ArrayList<>(0);
        }
        DynamicObjectCollection entries = task.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isNotEmpty(entries) && CollectionUtils.isNotEmpty(entityNumbers)) {
            // Rows are matched by the target form id of their bill entity, the same key used when
            // writing results.
            return  entries.stream().filter(
                    entry -> entityNumbers.contains(
                            DynamicObjectUtils.getDynamicObjectStringValue(entry, "billentity", "target_formid")
            )).collect(Collectors.toList());
        }
        return entries;
    }

    /**
     * 根据id查询作业批次
     * @param taskId 作业批次id
     * @return 作业批次
     */
    public static DynamicObject getTaskById(Object taskId){
        QFilter taskFilter = new QFilter("id", "=", taskId);
        return  BusinessDataServiceHelper.loadSingle("dmw_imptask", new QFilter[]{taskFilter});
    }

    /**
     * 根据id查询作业批次
     * @param taskIds 作业批次id
     * @return 作业批次
     */
    public static DynamicObject[] getTaskByIds(Collection<Long> taskIds){
        // An empty or null id collection gives an empty array without querying.
        if (CollectionUtils.isEmpty(taskIds)) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(taskIds.toArray(new Object[0]),
                EntityMetadataCache.getDataEntityType("dmw_imptask"));
    }

    /**
     * 根据模型编码取指定批次的导入行
     * @param taskId 任务id
     * @param number 模型编码
     * @return 业务数据包分录动态对象
     */
    public static DynamicObject getEntryByNumber(Object taskId, String number){
        // Returns the first row whose bill entity target form id equals number, or null when none
        // matches.
        List<DynamicObject> dyList = getEntriesByEntityNumber(taskId, Collections.singletonList(number));
        return CollectionUtils.isNotEmpty(dyList) ? dyList.get(0) : null;
    }
}
