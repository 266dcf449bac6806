/*
 * Validates uploaded import templates, scheme field mappings and target schemes by running lists
 * of checker and alerter class names, each created by name through a factory. The static lists are
 * filled once at class load, and their order is the order in which checks run and messages appear.
 * Template parsing downloads the file and copies its sheets into a streaming workbook saved as a
 * local temp file. It then reads the sheet info back from that file and runs every pre-checker,
 * throwing all of their messages together. Mid checks, post checks and alerts do not throw; they
 * report through a BizOperationResult whose success flag turns false on the first failure.
 */
package kd.imsc.dmw.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.AppUtils;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.model.BizOperationResult;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTargetSchemeInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTemplateReadInfoModel;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.alerter.DataAlerterFactory;
import kd.imsc.dmw.helper.alerter.FieldModifyAlerter;
import kd.imsc.dmw.helper.alerter.IDataAlerter;
import kd.imsc.dmw.helper.checker.DataCheckerBuilderFactory;
import kd.imsc.dmw.helper.checker.DataTemplatePostChecker;
import kd.imsc.dmw.helper.checker.FieldMustMidChecker;
import kd.imsc.dmw.helper.checker.FieldValuePreChecker;
import kd.imsc.dmw.helper.checker.IDataChecker;
import kd.imsc.dmw.helper.checker.ImportFieldMidChecker;
import kd.imsc.dmw.utils.FileUtils;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 *
 * 该方法作用为数据检验代理层，通过代理，实现统一管理与扩展
 *
 */
public class MulImportCheckerProxy {

    /**
     * Only static members are used, so the class is not instantiated.
     */
    private MulImportCheckerProxy() {

    }

    private static final Log logger = LogFactory.getLog(MulImportCheckerProxy.class);

    /**
     * 数据检查部分
     * 1.前置检查
     * 2.中置检查
     * 3.后置检查
     */
    private static final List<String> preDataCheckList = new ArrayList<>();
    private static final List<String> midDataCheckList = new ArrayList<>();
    private static final List<String> postDataCheckList = new ArrayList<>();

    /**
     * 数据警告部分
     */
    private static final List<String> dataAlertList = new ArrayList<>();

    static {
        /**
         * 前置检查部分
         */
        preDataCheckList.add(FieldValuePreChecker.class.getName());

        /**
         * 中置检查部分
         */
        midDataCheckList.add(ImportFieldMidChecker.class.getName());
        // Both mid checkers run for every mapping, in this order, and their messages are appended
        // in the same order.
        midDataCheckList.add(FieldMustMidChecker.class.getName());

        /**
         * 后置检查部分
         */
        postDataCheckList.add(DataTemplatePostChecker.class.getName());

        /**
         * 告警部分
         */
        dataAlertList.add(FieldModifyAlerter.class.getName());
    }



    /**
     * Returns null for a null or empty URL without downloading. The download stream is closed by
     * try-with-resources once parsing ends. An IOException from the download or the close becomes
     * a DmwImptException with code 2001 that carries the URL and the cause message.
     */
    public static ImportTemplateReadInfoModel parseTemplateInfoByUrlWithTempFileCache(String templateUrl, int readMaxRow) throws DmwImptException {
        if (StringUtils.isEmpty(templateUrl)) {
            return null ;
        }
        try(InputStream inputStream = MultiImpAttachmentHelper.getAttachmentInputStreamFromUrl(templateUrl)) {
            return getImportTemplateReadInfoModel(readMaxRow, inputStream);
        } catch (IOException e) {
            throw new DmwImptException(String.format("Download [%1s] exception [%2s]", templateUrl, e.getMessage()), e, 2001);
        }

    }

    /**
     * Delegates to the temp-file variant, so both methods give the same result for the same URL
     * and row limit.
     */
    public static ImportTemplateReadInfoModel parseTemplateInfoByUrlWithAttachFileCache(String templateUrl, int readMaxRow) throws DmwImptException {
        if (StringUtils.isEmpty(templateUrl)) {
            return null ;
        }
        return parseTemplateInfoByUrlWithTempFileCache(templateUrl, readMaxRow);
    }

    /**
     * The upload is copied into a local template.xlsx and re-read from there, so the sheet info
     * comes from the rewritten workbook rather than the raw stream.
     */
    private static ImportTemplateReadInfoModel getImportTemplateReadInfoModel(int readMaxRow, InputStream inputStream) throws DmwImptException {
        String templatePath = FileUtils.generateLocalPath();
        File tempFile = FileUtils.checkAndCreateDir(templatePath);
        String fileUrlPath = templatePath + File.separator + ("template.xlsx");
        InputStream inStream = null;
        OutputStream oStream = null;
        ImportTemplateReadInfoModel infoModel = new ImportTemplateReadInfoModel() ;

        try{
            // A window of 1 keeps a single row in memory while the workbook is built, so large
            // uploads stay out of the heap.
            try (SXSSFWorkbook xssfWorkbook = new SXSSFWorkbook(1)) {
                ExcelReader excelReader = new ExcelReader() ;
                excelReader.read(inputStream, new ReadSheetHeadRowHandler(xssfWorkbook)) ;
                oStream = new FileOutputStream(fileUrlPath);
                xssfWorkbook.write(oStream);

                // Reads back the file just written; readMaxRow limits how many rows are read per
                // sheet.
                inStream = new FileInputStream(fileUrlPath);
                Tuple<List<String>, Map<String, List<ExcelFieldInfoModel>>> allSheetInfo =
                        ImportExcelReadHelper.getAllSheetInfo(inStream, readMaxRow, false) ;

                StringBuilder checkResult = new StringBuilder() ;
                // Every pre-checker runs even after one fails, so one upload reports all problems.
                // Messages are concatenated with no separator.
                for (String checker : preDataCheckList) {
                    try {
                        IDataChecker preChecker = DataCheckerBuilderFactory.getDataCheckerWithClassName(checker);
                        preChecker.dataCheck(allSheetInfo.item2);
                    } catch (DmwImptException e) {
                        checkResult.append(e.getMessage()) ;
                    }
                }

                // 检查不通过，阻断
                String checkMsg = checkResult.toString();
                // Any pre-check message aborts parsing with code 2001, and the model is never
                // filled.
                if (StringUtils.isNotEmpty(checkMsg)) {
                    throw new DmwImptException(checkMsg, 2001) ;
                }

                infoModel.setSheetNameList(allSheetInfo.item1);
                infoModel.setSheetTemplateMap(allSheetInfo.item2);
            }
        } catch (DmwImptException e) {
            // Rethrown as is, so check failures keep their own message and code instead of being
            // wrapped as 1001.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an unreadable workbook or an empty sheet, becomes the
            // generic code 1001 message.
            throw new DmwImptException(ResManager.loadKDString("文件传入异常，页签为空或者异常。",
                    "MulImportCheckerProxy_0", "imsc-dmw-platform", new Object[0]), e, 1001) ;
        } finally {
            // Cleanup errors are only logged, so they never replace the method's result or
            // exception.
            try {
                if (tempFile.exists()) {
                    AppUtils.deleteKd(tempFile);
                }
            } catch (Exception e) {
                logger.error(e) ;
            }
            safeClose(oStream);
            safeClose(inStream);
        }

        return infoModel ;
    }

    /**
     * Null is ignored and close failures are logged, not thrown, so callers can use it in finally
     * blocks.
     */
    public static void safeClose(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                logger.error(e) ;
            }
        }
    }

    public static void safeClose(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                logger.error(e) ;
            }
        }
    }


    /**
     * Each mid checker gets the same mapping object. Each failure adds a line "tarObj: message"
     * ending in CRLF. For example, two failing checkers on "T" give "T: a\r\nT: b\r\n" with
     * success false. With no failures the description is an empty string.
     */
    public static BizOperationResult invokeSchemeMidDataCheck(String tarObj, DynamicObject fieldMappingObj) {
        BizOperationResult result = new BizOperationResult(true) ;
        StringBuilder checkMsg = new StringBuilder() ;
        for (String checkerName : midDataCheckList) {
            try {
                IDataChecker midChecker = DataCheckerBuilderFactory.getDataCheckerWithClassName(checkerName);
                midChecker.dataCheck(fieldMappingObj);
            } catch (DmwImptException e) {
                result.setSuccess(false);
                checkMsg.append(tarObj).append(": ").append(e.getMessage()).append("\r\n") ;
            }
        }

        result.setErrorDesc(checkMsg.toString());

        return result ;
    }

    /**
     * A fresh tuple of the same stream and temInfo is built for each checker. Failure messages are
     * joined with a trailing CRLF after each one.
     */
    public static BizOperationResult invokePostDataChecker(InputStream inputStream, String temInfo) {
        BizOperationResult result = new BizOperationResult(true) ;
        StringBuilder checkMsg = new StringBuilder() ;
        for (String checkerName : postDataCheckList) {
            try {
                Tuple<InputStream, String> tuple = Tuple.create(inputStream, temInfo) ;
                IDataChecker postChecker = DataCheckerBuilderFactory.getDataCheckerWithClassName(checkerName);
                postChecker.dataCheck(tuple);
            } catch (DmwImptException e) {
                result.setSuccess(false);
                checkMsg.append(e.getMessage()).append("\r\n") ;
            }
        }

        result.setErrorDesc(checkMsg.toString());
        return result ;
    }

    /**
     * A null or empty list returns success without setting any error description.
     */
    public static BizOperationResult invokeDataAlerter(List<ImportTargetSchemeInfoModel> infoModelList) {
        BizOperationResult result = new BizOperationResult(true) ;
        if (infoModelList == null || infoModelList.isEmpty()) {
            return result ;
        }

        // Keyed by alerter class name; each value collects entries of the form
        // "formName#response".
        Map<String, List<String>> alertResultMap = new HashMap<>(1) ;
        for (ImportTargetSchemeInfoModel infoModel : infoModelList) {
            for (String alerterName : dataAlertList) {
                IDataAlerter dataAlerter = DataAlerterFactory.getDataAlerterWithClassName(alerterName);
                Object resp = dataAlerter.dataAlert(infoModel) ;
                // Only a non-empty response counts as an alert, and it is cast to String.
                if (resp == null || StringUtils.isEmpty((String)resp)) {
                    continue;
                }

                List<String> alertList = alertResultMap.getOrDefault(alerterName, new ArrayList<>()) ;
                // For example, an alerter that answers "x" for form "A" and an empty string for
                // form "B" stores just ["A#x"].
                alertList.add(String.format("%1$s#%2$s", infoModel.getFormName(), resp));
                alertResultMap.put(alerterName, alertList);
                result.setSuccess(false);
            }
        }

        // No alerter answered for any model, so no formatting pass is needed.
        if (result.getSuccess()) {
            return result ;
        }

        // Each alerter formats its own collected list, which is null if it raised nothing.
        // Non-empty blocks are joined by CRLF with no trailing separator.
        StringBuilder checkMsg = new StringBuilder() ;
        for (String alerterName : dataAlertList) {
            IDataAlerter dataAlerter = DataAlerterFactory.getDataAlerterWithClassName(alerterName);
            String msgFormat = dataAlerter.alertFormat(alertResultMap.get(alerterName)) ;
            if (StringUtils.isEmpty(msgFormat)) {
                continue;
            }
            if (checkMsg.length() > 0) {
                checkMsg.append("\r\n") ;
            }
            checkMsg.append(msgFormat);
        }
        result.setErrorDesc(checkMsg.toString());
        return result ;
    }

}
