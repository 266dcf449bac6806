/*
 * Static helpers for data-collection projects built on `dmw_projectdetail` rows and their
 * collect-result and import-result entries. Queries turn those entries into join-import flags and
 * "done/total" progress texts. Template downloads either go through the platform export endpoint
 * or copy a scheme attachment through a local temp file into the temp-file cache. Urging messages
 * are sent through the message center. Import progress is written straight into
 * `T_DMW_IMPORTRESULTENTRY`: `setDataStatusToImporting` sets status "3" first, then the
 * `updateDataCollectStatusBy*` methods write "4" or "5" with error text through
 * `updateCollectDataEntry`.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.AppUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.imsc.dmw.common.pagemodel.DmwProjectdetail;
import kd.imsc.dmw.engine.multiimport.helper.MultiImpTaskHelper;
import kd.imsc.dmw.helper.MultiImpAttachmentHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DateUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.FileUtils;
import kd.imsc.dmw.utils.StringUtil;

public class ProjectAllBaseUtil {

    private static final Log logger = LogFactory.getLog(ProjectAllBaseUtil.class);
    /**
     * Private constructor, so the class is only used through its static methods.
     */
    private ProjectAllBaseUtil(){}

    /**
     * 查询多个项目的加入导入的明细数据
     * @param dynObjList 项目集合
     * @return 返回上报组织已设置的明细集合
     */
    public static DynamicObjectCollection queryJoinImportResultList(List<DynamicObject> dynObjList){
        // Project primary keys go into a set, so a project passed twice adds only one value to the
        // "in" filter.
        Set<Object> pkIdSet = dynObjList.stream()
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());
        QFilter qFilter = new QFilter("projectid","in",pkIdSet);
        // Keeps only detail rows whose report org id is above 0, which is the "report org already
        // set" condition in the Javadoc.
        qFilter.and(new QFilter(DmwProjectdetail.EF_reportorgid2_Q,">",0L));
        String selectors = String.join(",","id", "entryseq",
                "dataobjid", "datatemplateid",
                "impscheme");

        // Rows come back ordered by `entryseq`; `getJoinImportResult` reads only their `id`
        // column.
        return QueryServiceHelper.query("dmw_projectdetail",selectors, qFilter.toArray(),
                "entryseq");
    }


    /**
     * 判断各项目明细是否已加入导入
     * @return Map
     */
    public static Map<Long, Boolean> getJoinImportResult(DynamicObject dynObj, List<Long> detailPkIdList) {
        // Wraps the single project in a list so the multi-project query can be reused unchanged.
        List<DynamicObject> dynObjList = new ArrayList<>(1);
        dynObjList.add(dynObj);
        DynamicObjectCollection dynObjColl = queryJoinImportResultList(dynObjList);
        // Each requested id maps to true only if some returned row has the same id. For example,
        // asking for [11, 12] when the query returns a row with id 11 gives {11=true, 12=false}. A
        // duplicate id in the list simply overwrites the same key.
        Map<Long, Boolean> map = new HashMap<>(detailPkIdList.size());
        for(Long detailPkId : detailPkIdList){
            boolean flag = false;
            if(!CommonUtils.isNull(dynObjColl)){
                // Linear scan of the whole result for every requested id, so the cost grows with
                // ids times rows.
                long size = dynObjColl.stream()
                        .filter(entry -> (detailPkId.longValue() == entry.getLong("id")))
                        .count();
                if(size>0){
                    flag = true;
                }
            }
            map.put(detailPkId,flag);
        }

        return map;
    }

    /**
     * Builds, per detail row of the project, the collect progress text and the import progress
     * text. The map is keyed by detail id, and each value holds keys `collectresult` and
     * `importresult`.
     */
    public static Map<Long, Map<String,String>> getEntryResultMsg(long projectId) {
        QFilter qFilter = new QFilter("projectid","=",projectId);
        String selectors = String.join(",","reportstatus","datastatus");

        // `reportstatus` and `datastatus` are entry-level fields; loading them brings in both
        // entry collections read below.
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load("dmw_projectdetail", selectors, qFilter.toArray());
        if(CommonUtils.isNull(dynObjs)){
            // A project with no detail rows gives an empty map rather than null.
            return new HashMap<>(0);
        }
        String msg = ResManager.loadKDString("提报完成（%1$s/%2$s）","ProjectAllBaseUtil_0","imsc-dmw-platform");
        String importMsg = ResManager.loadKDString("导入成功（%1$s/%2$s）","ProjectAllBaseUtil_1","imsc-dmw-platform");

        // The counters are reassigned for every detail row, not accumulated across rows.
        long finishCount = 0;
        long allCount = 0;
        long importSucessCount = 0;
        long importCount = 0;
        Map<Long, Map<String,String>> resultMsgMap = new HashMap<>(2);
        for(DynamicObject dynObj : dynObjs){
            DynamicObjectCollection collectEntryColl = dynObj.getDynamicObjectCollection(
                    "collectresultentry");
            //提报完成的数量
            finishCount = collectEntryColl.stream()
                    .filter(entry -> ("2".equals(entry.getString("reportstatus")))).count();
            //全部的数量
            allCount = collectEntryColl.stream()
                    .filter(entry -> !("3".equals(entry.getString("reportstatus")))).count();

            DynamicObjectCollection importEntryColl = dynObj.getDynamicObjectCollection(
                    "importresultentry");
            // Import entries with status "5" count as succeeded; the denominator leaves out
            // statuses "1" and "6". Statuses 5, 4, 1, 6, 3 give "导入成功（1/3）".
            importSucessCount = importEntryColl.stream()
                    .filter(entry -> "5".equals(entry.getString("datastatus")))
                    .count();
            importCount = importEntryColl.stream()
                    .filter(entry -> !("1".equals(entry.getString("datastatus"))
                    || "6".equals(entry.getString("datastatus")) ))
                    .count();

            Map<String, String> msgMap = new HashMap<>(2);
            msgMap.put("collectresult",String.format(msg,finishCount,allCount));
            msgMap.put("importresult",String.format(importMsg,importSucessCount,importCount));
            resultMsgMap.put(dynObj.getLong("id"),msgMap);
        }

        return resultMsgMap;
    }

    /**
     * Same collect-progress count as `getEntryResultMsg`, but for a single detail row. Returns ""
     * when the id is not found.
     */
    public static String getCollectResultMsg(long detailId) {
        QFilter qFilter = new QFilter("id","=",detailId);

        DynamicObject[] dynObjs = BusinessDataServiceHelper.load("dmw_projectdetail", "reportstatus", qFilter.toArray());
        if(CommonUtils.isNull(dynObjs)){
            return "";
        }
        String msg = ResManager.loadKDString("提报完成（%1$s/%2$s）","ProjectAllBaseUtil_0","imsc-dmw-platform");

        long finishCount = 0;
        long allCount = 0;
        // The id filter matches at most one row, so only the first element is read.
        DynamicObject dynObj = dynObjs[0];
        DynamicObjectCollection collectEntryColl = dynObj.getDynamicObjectCollection(
                "collectresultentry");
        //提报完成的数量
        finishCount = collectEntryColl.stream()
                .filter(entry -> ("2".equals(entry.getString("reportstatus")))).count();
        //全部的数量
        allCount = collectEntryColl.stream()
                .filter(entry -> !("3".equals(entry.getString("reportstatus")))).count();

        return String.format(msg,finishCount,allCount);
    }

    /**
     * An empty form id only shows a tip and downloads nothing.
     */
    public static void downloadImportTemplate(IFormView formView,String formId, long templateId, int rowIndex) throws IOException {
        if(StringUtil.isEmpty(formId)){
            formView.showTipNotification(ResManager.loadKDString("当前收集对象为空，请录入收集对象后再下载。",
                    "ProjectAllBaseUtil_11","imsc-dmw-platform"));
            return;
        }
        DynamicObject templateData = null;

        //读取导入模板
        String ctxPath = RequestContext.get().getClientFullContextPath();
        // The template is read from the cache by its id. If its name is empty, `getFileName` falls
        // back to the entity display name.
        Map<Object, DynamicObject> templateDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(new Object[]{templateId}, "bos_importtemplate");
        templateData = templateDynamicObjectMap.get(templateId);

        String fileName = getFileName(formId, DynamicObjectUtils.getString(templateData,"name"), rowIndex);
        // A "/" is added only when the context path lacks one. The file name gets ".xlsx" appended
        // and is URL-encoded as UTF-8 before going into the export URL.
        formView.download(ctxPath + (ctxPath.endsWith("/") ? "" : "/") + "form/export.do?templateid=" + templateId
                + "&formid=" + formId + "&plugin=&filename=" + URLEncoder.encode(fileName + ".xlsx", "UTF-8")
                + "&extenddata=null&routeappid=" + "id" + "&a=templateId");
        // Pushes the queued download action to the client.
        formView.sendFormAction(formView);
    }

    /**
     * A zero scheme id is treated like an empty collect object and only shows a tip.
     */
    public static void downloadImportTemplateByScheme(IFormView formView,long impSchemeId, int rowIndex) {
        if(impSchemeId == 0){
            formView.showTipNotification(ResManager.loadKDString("当前收集对象为空，请录入收集对象后再下载。",
                    "ProjectAllBaseUtil_11","imsc-dmw-platform"));
            return;
        }

        // Only the first attachment of the scheme's attachment panel is used as the template.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("dmw_impscheme",
                impSchemeId, "attachmentpanelap", true);
        Map<String, Object> taskTplMap = CommonUtils.isNull(attachments) ? new HashMap<>(0) : attachments.get(0);
        // With no attachment the method returns silently, without the "template not configured"
        // tip shown below.
        if (taskTplMap == null || taskTplMap.isEmpty()) {
            return;
        }
        Object tplUrl = taskTplMap.get("url");
        if (StringUtil.isEmpty(tplUrl)) {
            formView.showTipNotification(ResManager.loadKDString("当前收集对象未配置模板，请到收集对象中维护。",
                    "ProjectAllBaseUtil_12","imsc-dmw-platform"));
            return;
        }
        // The attachment is downloaded into a local temp directory. Its file name is prefixed with
        // the row index, for example "3-template.xlsx".
        String templatePath = FileUtils.generateLocalPath();
        File tempFile = FileUtils.checkAndCreateDir(templatePath);
        OutputStream outputStream = null;
        FileInputStream inputStream = null;
        try {
            String fileName = rowIndex + "-" + taskTplMap.get("name");
            String path = (String) taskTplMap.get("url");
            String fileUrlPath = templatePath + File.separator + fileName;
            outputStream = new FileOutputStream(fileUrlPath);
            String attachmentRelativePath = MultiImpAttachmentHelper.getAttachmentRelativePath(path);
            // The relative path is derived from the attachment URL. The file is written to local
            // disk, then reopened for reading, because the temp-file cache takes an input stream.
            FileServiceFactory.getAttachmentFileService().download(attachmentRelativePath, outputStream, "imsc-dmw");
            inputStream = new FileInputStream(fileUrlPath);
            // The cache returns a URL, and that URL is what the client actually downloads.
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 2);
            formView.download(urls);
        } catch (Exception e) {
            // Any failure is rethrown as `KDBizException` with an empty error code and the
            // original message.
            throw new KDBizException(e,new ErrorCode("",e.getMessage()));
        } finally {
            // The finally block removes the temp directory when it exists, then closes both
            // streams. Close failures are only logged, so they never hide an earlier exception.
            if (tempFile.exists()) {
                AppUtils.deleteKd(tempFile);
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                logger.error(e);
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Shows an OK/Cancel confirmation. The callback id and class name route the user's answer back
     * to the plugin that handles it.
     */
    public static void doDownloadFileConfirm(IFormView view, String className, String callBackId){
        String msg = ResManager.loadKDString("是否下载文件？","ProjectAllBaseUtil_10", "imsc-dmw-platform");
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmTypes confirmTypes = ConfirmTypes.Default;
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(callBackId, className);
        view.showConfirm(msg, options, confirmTypes, callBack);
    }
    /**
     * 获取下载模板名称
     */
    public static String getFileName(String formId, String templateName, int rowIndex) {
        // The row index fills the "%s" of the resource text. With row 3 and template name "Orders"
        // the result is "3-数据模板Orders", taking the default resource text.
        String fileName = ResManager.loadKDString("%s-数据模板", "ProjectAllBaseUtil_2",
                "imsc-dmw-platform", new Object[]{rowIndex});
        if (StringUtils.isNotEmpty(templateName)) {
            fileName = fileName + templateName;
        } else {
            // Without a template name, the display name of the entity metadata for `formId` is
            // appended instead.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
            fileName = fileName + mainEntityType.getDisplayName();
        }
        return fileName;
    }

    public static boolean sendTaskUrgingMessage(long projectDetailId, List<Long> receiveUserIdList,
                                                String datadescription, Date endDatetime) {
        // The content is built from parts joined by ',': the base notice, an optional description,
        // an optional deadline formatted "yyyy-MM-dd HH:mm:ss", and the closing request. Null or
        // empty parts are skipped.
        StringBuilder msgContent = new StringBuilder();
        msgContent.append(ResManager.loadKDString("您有一个数据收集提报任务已下发","ProjectAllBaseUtil_3","imsc-dmw-platform"));
        if (StringUtil.isNotEmpty(datadescription)) {
            msgContent.append(',').append(String.format(ResManager.loadKDString("收集说明：%s",
                    "ProjectAllBaseUtil_4","imsc-dmw-platform"), datadescription));
        }
        if (endDatetime != null) {
            msgContent.append(',').append(String.format(ResManager.loadKDString("收集截止时间：%s",
                    "ProjectAllBaseUtil_5","imsc-dmw-platform"), DateUtils.format(endDatetime, "yyyy-MM-dd HH:mm:ss")));
        }
        msgContent.append(',').append(ResManager.loadKDString("请及时处理。","ProjectAllBaseUtil_6","imsc-dmw-platform"));
        MessageInfo waitingMessage = buildMessage(projectDetailId, msgContent.toString(), receiveUserIdList);
        long sendMsgId = MessageCenterServiceHelper.sendMessage(waitingMessage);
        // Success means the message center returned a positive message id.
        return sendMsgId > 0 ? true: false;
    }

    /**
     * Builds a "warning" message tied to the `dmw_data_reporting` record with the given detail id,
     * using the "modify" operation, and sends it to the listed users through the MC channel.
     */
    private static MessageInfo buildMessage(long projectDetailId, String msgContent,
                                            List<Long> receiveUserIdList) {
        MessageInfo message = new MessageInfo();
        message.setTitle(ResManager.loadKDString("数据提报提醒", "ProjectAllBaseUtil_7","imsc-dmw-platform"));
        message.setContent(msgContent);
        // The message tag is an empty `LocaleString`; the visible tag text is set separately
        // through `setTag`.
        ILocaleString tag = new LocaleString();
        message.setMessageTag(tag);
        message.setTag(ResManager.loadKDString("紧急", "ProjectAllBaseUtil_8", "imsc-dmw-platform"));
        message.setUserIds(receiveUserIdList);
        message.setType("warning");
        message.setEntityNumber("dmw_data_reporting");
        message.setOperation("modify");
        message.setBizDataId(projectDetailId);
        message.setPubaccNumber("flowassist");
        String clientUrl = UrlService.getDomainContextUrl();
        // With detail id 42, the link is the domain context URL plus
        // "/index.html?formId=dmw_data_reporting&type=base&pkId=42&caption=" and the localized
        // caption.
        String contentUrl = clientUrl + String.format("/index.html?formId=%1$s&type=base&pkId=%2$s&caption=%3$s",
                "dmw_data_reporting", projectDetailId,ResManager.loadKDString("数据提报", "ProjectAllBaseUtil_9", "imsc-dmw-platform"));
        message.setContentUrl(contentUrl);
        message.setNotifyType(MessageChannels.MC.getNumber());
        return message;
    }

    /**
     * Returns detail rows whose collect-result entry id is in the list and whose report org is one
     * of the report orgs held by those same entries. Only the entry id and the data status are
     * selected.
     */
    public static DynamicObjectCollection queryProjectDetailColl(List<Long> collectEntryIdList) {
        QFilter qFilter = new QFilter(DmwProjectdetail.E_collectresultentry_id,"in",collectEntryIdList);
        StringBuilder useRangeSQL = new StringBuilder();
        // The subquery is raw SQL built by joining the ids with ','. The list is expected to hold
        // only numeric ids and not to be empty.
        useRangeSQL.append(" SELECT FREPORTORGID FROM ").append("T_DMW_COLLECTRESULTENTRY")
                .append(" WHERE FENTRYID IN (").append(StringUtil.join(collectEntryIdList.toArray(),","))
                .append(')');

        QFilter orgFilter = QFilter.sqlExpress(DmwProjectdetail.EF_reportorgid2_Q, "in", useRangeSQL.toString());
        qFilter.and(orgFilter);
        String selectors =String.join(",",DmwProjectdetail.E_collectresultentry_id,
                DmwProjectdetail.EF_datastatus_Q);
        //查询
        return QueryServiceHelper.query("dmw_projectdetail", selectors, qFilter.toArray());
    }

    /**
     * Marks one import-result entry with status "3" and stamps the current user and time. The row
     * must match both the parent entry id (`collectId`) and the entry id.
     */
    public static void setDataStatusToImporting(long entryId, long collectId) {
        String updateSql ="UPDATE T_DMW_IMPORTRESULTENTRY SET FDATASTATUS=?,FIMPORTORID=?,FIMPORTDATE=? " +
                "WHERE FMENTRYID=? AND FENTRYID=?;";
        // The order of the values must follow the placeholders: status, importer, date, parent
        // entry id, entry id.
        List<Object> list = new ArrayList<>(5);
        list.add("3");
        list.add(UserServiceHelper.getCurrentUserId());
        list.add(KDDateUtils.now());
        list.add(collectId);
        list.add(entryId);
        List<Object[]> paramsList = new ArrayList<>(1);
        paramsList.add(list.toArray());
        // Runs as a one-row batch on the "imsc" route, bypassing the ORM.
        DB.executeBatch(DBRoute.of("imsc"),updateSql,paramsList);
    }

    /**
     * Collects one localized line per task entry that has a fail reason, using the entry's bill
     * entity name and the reason, separated by newlines. A zero id or a task that is not found
     * gives "".
     */
    private static String getErrorMsgByTaskId(long taskId) {
        if(taskId==0){
            return "";
        }
        StringBuilder errorInfo = new StringBuilder();
        DynamicObject taskDynObj = MultiImpTaskHelper.getTaskById(taskId);
        if(taskDynObj!=null){
            DynamicObjectCollection entryColl = taskDynObj.getDynamicObjectCollection("entryentity");
            for(DynamicObject entryDynObj : entryColl ){
                String errorMsg = entryDynObj.getString("failreason");
                if(StringUtil.isNotEmpty(errorMsg)){
                    if(errorInfo.length()>0){
                        errorInfo.append('\n');
                    }
                    String msg = String.format(ResManager.loadKDString("%1$s导入失败，失败原因：%2$s",
                            "ProjectAllBaseUtil_13", "imsc-dmw-platform"),
                            DynamicObjectUtils.getString(entryDynObj.getDynamicObject("billentity"),"name"),
                            errorMsg);
                    errorInfo.append(msg);
                }
            }
        }

        return errorInfo.toString();
    }

    /**
     * Parses the log's JSON `data`, takes its "info" object, and deserializes each value into an
     * `ImportLogger`. Each logger's string form is appended on its own line.
     */
    private static String getErrorMsgByLogDynObj(DynamicObject logDynObj) {
        StringBuilder errorInfo = new StringBuilder();
        long logId = logDynObj.getLong("id");
        String data = logDynObj.getString("data");
        if(!StringUtils.isEmpty(data)){
            //获取info节点信息
            JSONObject info = JSON.parseObject(data).getJSONObject("info");
            for (Object value : info.values()) {
                ImportLogger importLogger = SerializationUtils.fromJsonString(value.toString(),
                        ImportLogger.class);

                if(errorInfo.length()>0){
                    errorInfo.append('\n');
                }
                errorInfo.append(importLogger);
            }
        }else {
            // Empty log data yields a single message naming the log id, instead of parsed details.
            String msg = String.format(ResManager.loadKDString("导入日志中数据为空，无法解析，请到单据列表界面查看导入结果进行确认，" +
                    "导入日志id：%s",
                    "ProjectAllBaseUtil_14", "imsc-dmw-platform"),logId);
            if(errorInfo.length()>0){
                errorInfo.append('\n');
            }
            errorInfo.append(msg);
        }

        return errorInfo.toString();
    }

    /**
     * Task-based import: status "5" when `exeStatus` is "C", otherwise "4". The task report id
     * goes into the log id column, and no error file is recorded.
     */
    public static void updateDataCollectStatusByScheme(long entryId, long taskReportId, long taskId, String exeStatus) {
        String errorInfo = getErrorMsgByTaskId(taskId);
        String dataStatus = "4";
        if ("C".equals(exeStatus)) {
            dataStatus = "5";
        }

        updateCollectDataEntry(entryId, taskReportId, errorInfo, "", dataStatus);
    }

    /**
     * Standard import: appends to the caller's `StringBuilder` rather than a fresh one. A missing
     * log adds a "log not found" message and forces status "4".
     */
    public static void updateDataCollectStatusByStandard(long entryId, long logId, StringBuilder errorInfo) {
        DynamicObject logDynObj = QueryServiceHelper.queryOne("bos_importlog",
                "id,importstatus,data,total,failed",new QFilter("id", "=", logId).toArray());
        boolean isSuccess = true;
        String errFile = " ";
        if(logDynObj==null){
            String msg = String.format(ResManager.loadKDString("导入日志未成功查询到，请到单据列表界面查看导入结果进行确认，" +
                    "导入日志id：%s",
                    "ProjectAllBaseUtil_15", "imsc-dmw-platform"),logId);
            errorInfo.append(msg);
            isSuccess = false;
        }else{
            // The parsed log text is added before the success check. The check below parses the
            // same "info" JSON a second time.
            errorInfo.append(getErrorMsgByLogDynObj(logDynObj));

            String data = logDynObj.getString("data");
            if(!StringUtils.isEmpty(data)){
                //获取info节点信息
                JSONObject info = JSON.parseObject(data).getJSONObject("info");
                for (Object value : info.values()) {
                    ImportLogger importLogger = SerializationUtils.fromJsonString(value.toString(),
                            ImportLogger.class);
                    // Each logger overwrites `errFile`, so the last one wins; a null becomes " ".
                    errFile = importLogger.getErrFile() == null ? " ":importLogger.getErrFile();
                    // Any logger with failures, or with a non-positive total, makes the import
                    // fail. For example, totals/failed of 10/0 and 5/1 give status "4". When the
                    // data is empty no logger is checked, so the status stays "5".
                    if (importLogger.getFailed() > 0 || importLogger.getTotal() <= 0) {
                        isSuccess = false;
                    }
                }
            }
        }
        String dataStatus = "4";
        if(isSuccess){
            dataStatus = "5";
        }
        updateCollectDataEntry(entryId, logId, errorInfo.toString(), errFile, dataStatus);
    }

    /**
     * Writes status, error text, error file and log id to the import-result row matched by entry
     * id alone, unlike `setDataStatusToImporting`, which also matches the parent id.
     */
    private static void updateCollectDataEntry(long entryId, long logId, String errorInfo, String errFile,
                                               String dataStatus) {
        String updateSql ="UPDATE T_DMW_IMPORTRESULTENTRY " +
                "SET FDATASTATUS=?,FERRORMSG=?,FERRORFILE=?,FLOGID=? " +
                "WHERE FENTRYID=?";

        List<Object> list = new ArrayList<>(6);
        list.add(dataStatus);
        // Error text is capped at 2000 characters, so a 2500-character text keeps only its first
        // 2000.
        String errorMsg = errorInfo.length()>2000 ? errorInfo.substring(0,2000) : errorInfo;

        list.add(errorMsg);
        list.add(errFile);
        list.add(logId);
        list.add(entryId);
        List<Object[]> paramsList = new ArrayList<>(1);
        paramsList.add(list.toArray());
        DB.executeBatch(DBRoute.of("imsc"),updateSql,paramsList);
    }
}
