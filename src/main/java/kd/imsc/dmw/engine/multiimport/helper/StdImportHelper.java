/*
 * Runs the platform's standard Excel import for one data model. handleSimpleExcelIntoFileService
 * uploads a local workbook to the file service on a shared pool and returns its url and file name.
 * batchExecuteExcelImport takes one such url/fileName map with a form id and page type, builds the
 * import page parameters and calls executeExcelImport. That method creates an import log, opens
 * the import view, starts the import service and may wait for the log to finish. The upload throws
 * DmwImptException on failure, while executeExcelImport reports failures through the returned
 * SubDataInstallResult.
 */
package kd.imsc.dmw.engine.multiimport.helper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.engine.multiimport.install.FileUploadTask;
import kd.imsc.dmw.engine.multiimport.install.ImportParamAdapterProxy;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallResult;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.utils.FileUtils;

/**
 * 标准导入辅助类
 */
public class StdImportHelper {

    /**
     * One static pool, named after this class, serves every upload submitted from it.
     */
    private final static ThreadPool threadPool = ThreadPools.newCachedThreadPool(
            StdImportHelper.class.getSimpleName(), 8, 16);
    private static final Log logger = LogFactory.getLog(StdImportHelper.class);

    private StdImportHelper(){
        // Throwing here also blocks instantiation through reflection.
        throw new IllegalStateException("Utility class");
    }

    /**
     * FILE_NAME and URL are the map keys written by the upload method and read by
     * batchExecuteExcelImport.
     */
    public static final String FILE_NAME = "fileName";
    public static final String URL = "url";

    public static List<Map<String, String>> handleSimpleExcelIntoFileService(File xlsxFile, String formId) throws DmwImptException {
        // A null or missing file fails with code 1001 before any service call.
        if (xlsxFile == null || !xlsxFile.exists()) {
            throw new DmwImptException(ResManager.loadKDString(
                    "数据包文件不存在", "StdImportHelper_0", "imsc-dmw-platform"), 1001);
        }
        //上传fileService后的临时文件信息：url、文件名
        List<Map<String, String>> fileInfoList = new ArrayList<>();
        // The form's app id is resolved through the BOS form service and passed to the upload
        // task.
        String appId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId", new Object[]{formId});

        Future<String> uploadTask = threadPool.submit(new FileUploadTask(appId, formId, xlsxFile.getName(), xlsxFile));
        try {
            Map<String, String> fileInfo = new HashMap<>(2);
            // The caller blocks up to two minutes for the uploaded file's url. A timeout and any
            // other failure, including an upload exception, both raise code 2002 with different
            // messages. On success the list holds exactly one map.
            fileInfo.put(URL, uploadTask.get(2, TimeUnit.MINUTES));
            fileInfo.put(FILE_NAME, xlsxFile.getName());
            fileInfoList.add(fileInfo);
        } catch (TimeoutException e) {
            throw new DmwImptException(ResManager.loadKDString(
                    "标准导入上传临时文件超时", "StdImportHelper_1", "imsc-dmw-platform"), e, 2002);
        } catch (Exception e) {
            throw new DmwImptException(ResManager.loadKDString(
                    "标准导入上传临时文件异常", "StdImportHelper_2", "imsc-dmw-platform"), e, 2002);
        }
        return fileInfoList;
    }

    /**
     * 标准excel导入
     * @param fileInfoList 临时文件信息（url、文件名）
     * @param formId 数据模型标识
     * @param pageType 导入页面类型
     */
    public static SubDataInstallResult batchExecuteExcelImport(Map<String, String> fileInfoList, String formId,
                                                               String pageType, Map<String, String> excelParams, boolean waitResult) {
        SubDataInstallResult sumResult = new SubDataInstallResult(ResManager.loadKDString(
                "批量导入结果", "StdImportHelper_3", "imsc-dmw-platform"));
        // An empty map returns an error result without creating a log or opening a page.
        if (fileInfoList == null || fileInfoList.isEmpty()) {
            return sumResult.setError(ResManager.loadKDString(
                    "导入的内容为空", "StdImportHelper_4", "imsc-dmw-platform"));
        }
        FormShowParameter showParameter = ImportParamAdapterProxy.createFormShowParamForImport(formId, pageType, excelParams);
        if (showParameter == null) {
            return sumResult.setError(ResManager.loadKDString(
                    "创建导入跳转页面异常", "StdImportHelper_5", "imsc-dmw-platform"));
        }
        // Only the URL and FILE_NAME entries of the map are used.
        return executeExcelImport(fileInfoList.get(URL), fileInfoList.get(FILE_NAME), showParameter, waitResult);
    }

    /**
     * 执行标准导入
     * @param fileUrl 临时文件url
     * @param showParameter 导入相关参数
     * @return 导入结果
     */
    private static SubDataInstallResult executeExcelImport(String fileUrl, String fileName, FormShowParameter showParameter, boolean waitResult) {
        SubDataInstallResult result = new SubDataInstallResult(fileName);

        // Form id, service app id and display name are read back from the custom params filled in
        // by ImportParamAdapterProxy.
        String formId = (String) showParameter.getCustomParam("BillFormId");
        String serviceAppId = (String) showParameter.getCustomParam("ServiceAppId");
        String entityDisplayName = (String) showParameter.getCustomParam("ListName");

        //导入开始前创建导入日志
        Object logId = StdImportLoggerHelper.createImportLog(entityDisplayName, formId);
        result.setLogId(logId);
        // The page receives the file url, the log id and an "importProcess" marker, which the
        // import service reads through the opened view.
        showParameter.setCustomParam("Url", FileUtils.checkUrl(fileUrl));
        showParameter.setCustomParam("logId", logId);
        Map<String, String> customMap = new HashMap<>();

        customMap.put("importProcess", "imsc");
        showParameter.setCustomParam("customParamMap", customMap);
        String pageId = null;
        try {
            pageId = ImportParamAdapterProxy.openFormView(formId, showParameter);
            // The view is fetched without plugins only to confirm the page was cached; if it is
            // null, the log is marked failed and an error is returned.
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            if (view == null) {
                //当打开导入页面缓存异常时，将导入日志状态重置为导入失败
                DynamicObject logDy = BusinessDataServiceHelper.loadSingle(logId, "bos_importlog");
                if (logDy != null) {
                    logDy.set("importstatus", 1);
                    SaveServiceHelper.update(logDy);
                }
                return result.setError(ResManager.loadKDString(
                        "导入失败，可能是用户没有对应页面的权限，请尝试更换登录用户",
                        "StdImportHelper_6", "imsc-dmw-platform"));
            }
            // The import is started in the service's app with the page id and the log id as a
            // string.
            DispatchServiceHelper.invokeBOSServiceByAppId(serviceAppId, "importService", "startImport", new Object[]{pageId, logId.toString()});
            if (!waitResult) {
                // Without waiting, the result carries only the file name and log id, and progress
                // must be followed through the log.
                return result;
            }
            String msg = StdImportLoggerHelper.wait2ImportEnd(logId, formId, pageId);
            // An empty message from the wait means the import ended, and counts are filled in from
            // the log; otherwise the message becomes the error.
            if (StringUtils.isEmpty(msg)) {
                StdImportLoggerHelper.parseExcelImportResult(logId, result);
                return result;
            } else {
                return result.setError(msg);
            }
        } catch (Exception e) {
            // Code 30001 sets the total to -1, which distinguishes a cancelled service from other
            // exceptions; the error text with exception details is still set.
            if (e instanceof DmwImptException && ((DmwImptException) e).getCode() == 30001) {
                //原子服务取消不再执行结束导入
                result.setTotal(-1);
            }
            logger.error("StdImportHelper->executeExcelImport:", e);
            return result.setError(ResManager.loadKDString(
                    "导入出现未知异常: ", "StdImportHelper_7", "imsc-dmw-platform")).append(FileUtils.getExceptionDetailInfo(e));
        } finally {
            // The opened view is closed on every path once a page id exists, including the
            // null-view return and exceptions.
            if (StringUtils.isNotEmpty(pageId)) {
                ImportParamAdapterProxy.closeFormView(formId, pageId);
            }
        }
    }

    /**
     * Returns null for an empty form id or a form without list configuration; otherwise it returns
     * the list form id from the list config.
     */
    public static String getPageTypeWithFormId(String formId){
        if (StringUtils.isEmpty(formId)) {
            return null;
        }
        FormConfig formConfig = FormMetadataCache.getListFormConfig(formId);
        if (formConfig == null) {
            return null;
        }
        return formConfig.getListFormId();
    }
}
