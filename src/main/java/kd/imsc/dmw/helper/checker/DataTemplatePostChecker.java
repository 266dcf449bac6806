/*
 * Validates an uploaded data Excel against a scheme template given as JSON. The upload stream goes
 * through ReadSheetHeadRowHandler into a streaming workbook. That workbook is written to a
 * per-request temporary xlsx under the user home and reopened as a file stream, and the temporary
 * directory is removed in a finally block. The reopened stream is read by
 * ImportExcelReadHelper.getAllSheetInfo, and its sheet names and per-sheet header fields are
 * compared in order with the template's. Any mismatch or read failure is raised as a
 * DmwImptException with code 1001.
 */
package kd.imsc.dmw.helper.checker;

import com.alibaba.fastjson.JSON;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.consts.AppConst;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTemplateReadInfoModel;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.ExcelReader;
import kd.imsc.dmw.helper.ImportExcelReadHelper;
import kd.imsc.dmw.helper.ReadSheetHeadRowHandler;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 数据模板校验
 *
 */
public class DataTemplatePostChecker implements IDataChecker<Tuple<InputStream, String>> {

    /**
     * Used only for failures while deleting files or closing streams, which are logged rather than
     * thrown.
     */
    private static final Log logger = LogFactory.getLog(DataTemplatePostChecker.class);

    /**
     * item1 is the uploaded workbook stream and item2 the template JSON; the three argument checks
     * below fail fast with code 1001 before any file is touched.
     */
    @Override
    public void dataCheck(Tuple<InputStream, String> inputStreamStringTuple) throws DmwImptException {

        if (inputStreamStringTuple == null) {
            throw new DmwImptException(ResManager.loadKDString("tuple参数为空", "DataTemplatePostChecker_0", "imsc-dmw-platform", new Object[0]), 1001);
        }
        if (inputStreamStringTuple.item1 == null) {
            throw new DmwImptException(ResManager.loadKDString("任务上传的待数据Excel输入流异常", "DataTemplatePostChecker_1", "imsc-dmw-platform", new Object[0]), 1001);
        }
        if (StringUtils.isEmpty(inputStreamStringTuple.item2)) {
            throw new DmwImptException(ResManager.loadKDString("方案模板数据异常", "DataTemplatePostChecker_2", "imsc-dmw-platform", new Object[0]), 1001);
        }

        String appNumberPath = String.join("", AppConst.USER_HOME, File.separator, "KINGDEEDOWNLOAD", File.separator, "dmw");
        // Hashing the request trace id with SHA-256 gives a fixed-length hex directory name, so
        // each request writes to its own folder and the raw id never appears in the path.
        String traceIdHash = Hashing.sha256().hashString(RequestContext.get().getTraceId(), StandardCharsets.UTF_8).toString();
        String uuidPath = String.join(File.separator, appNumberPath, traceIdHash, "template");
        // Full path of the copy, e.g. <home>/.../dmw/<hash>/template/template.xlsx, which sits
        // inside the directory that the finally block deletes.
        String fileUrlPath = new StringBuilder(uuidPath).
                append(File.separator).
                append("template").
                append(".").
                append("xlsx").
                toString();

        // Creates the directory tree if absent so the FileOutputStream below can create its file.
        File templateFile = new File(uuidPath);
        if (!templateFile.exists()) {
            templateFile.mkdirs();
        }

        InputStream inStream = null;
        OutputStream oStream = null;
        // A row window of 1 keeps one row per sheet in memory and flushes the rest to temporary
        // storage; try-with-resources closes the workbook on every path.
        try (SXSSFWorkbook xssfWorkbook = new SXSSFWorkbook(1)) {
            ExcelReader excelReader = new ExcelReader();
            // The handler receives the parsed upload and writes into xssfWorkbook, which is then
            // saved as the temporary xlsx.
            excelReader.read(inputStreamStringTuple.item1, new ReadSheetHeadRowHandler(xssfWorkbook));

            oStream = new FileOutputStream(fileUrlPath);
            xssfWorkbook.write(oStream);

            // Reopened from the written file so the header reading below works on the workbook
            // built here rather than on the original upload stream.
            inStream = new FileInputStream(fileUrlPath);

        } catch (Exception e) {
            // Any read, write or open failure, including an empty or broken sheet, becomes one
            // generic message with the cause attached.
            throw new DmwImptException(ResManager.loadKDString("文件传入异常，页签为空或者异常。", "DataTemplatePostChecker_5", "imsc-dmw-platform", new Object[0]), e, 1001);
        } finally {
            try {
                // The directory is removed whether or not the copy succeeded; deletion and close
                // errors are only logged so they never replace the exception thrown above.
                if (templateFile.exists()) {
                    FileUtils.deleteDirectory(templateFile);
                }
            } catch (Exception e) {
                logger.error(e);
            }
            try {
                if (oStream != null) {
                    oStream.close();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        try {
            if (inStream == null) {
                return;
            }
            // 获取上传表格参数
            Tuple<List<String>, Map<String, List<ExcelFieldInfoModel>>> sheetInfo = ImportExcelReadHelper.getAllSheetInfo(inStream, 0, false);
            // 转换成前台模板
            ImportTemplateReadInfoModel infoModel = JSON.parseObject(inputStreamStringTuple.item2, ImportTemplateReadInfoModel.class);
            // 检查sheet名称
            List<String> sheetNameList = sheetInfo.item1;
            // Sheet names must match in count and in order, since checkSheetName compares them
            // index by index.
            boolean isSheetSame = this.checkSheetName(infoModel.getSheetNameList(), sheetNameList);
            if (!isSheetSame) {
                throw new DmwImptException(ResManager.loadKDString("上传文件页签名称与模板不一致，请更正后重新上传文件。", "DataTemplatePostChecker_3",
                        "imsc-dmw-platform", new Object[0]), 1001);
            }

            // 检查sheet首行字段
            boolean isSimpleName = this.checkSimpleSheetColumn(infoModel.getSheetTemplateMap(), sheetInfo.item2);
            // Reached only after the sheet names matched; header columns are then compared per
            // template sheet.
            if (!isSimpleName) {
                throw new DmwImptException(ResManager.loadKDString("上传文件首行字段与模板不一致，请更正后重新上传文件。", "DataTemplatePostChecker_4",
                        "imsc-dmw-platform", new Object[0]), 1001);
            }
        } finally {
            // The file stream is closed both on success and when a mismatch exception is thrown
            // above.
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Order- and case-sensitive: ["A","B"] against ["B","A"] returns false even though both hold
     * the same names.
     */
    private boolean checkSheetName(List<String> srcSheetList, List<String> dataSheetList) {
        if (srcSheetList.size() != dataSheetList.size()) {
            return false;
        }
        int size = srcSheetList.size();
        for (int i = 0; i < size; i++) {
            if (!srcSheetList.get(i).equals(dataSheetList.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Map sizes must agree; each template sheet's field list is then looked up by sheet name, and
     * fields are compared position by position through their toString forms, so the result depends
     * on what ExcelFieldInfoModel.toString includes.
     */
    private boolean checkSimpleSheetColumn(Map<String, List<ExcelFieldInfoModel>> srcSheetList, Map<String, List<ExcelFieldInfoModel>> dataSheetList) {
        if (srcSheetList.size() != dataSheetList.size()) {
            return false;
        }
        Set<Map.Entry<String, List<ExcelFieldInfoModel>>> entries = srcSheetList.entrySet();
        for (Map.Entry<String, List<ExcelFieldInfoModel>> entry : entries) {
            String key = entry.getKey();
            List<ExcelFieldInfoModel> value = entry.getValue();
            // A template sheet missing from the upload maps to an empty list, which fails the size
            // test unless that template sheet has no fields.
            List<ExcelFieldInfoModel> dataValues = dataSheetList.getOrDefault(key, new ArrayList<>());
            if (value.size() != dataValues.size()) {
                return false;
            }
            // 判断字段是否一致
            for (int i = 0; i < value.size(); i++) {
                if (!value.get(i).toString().equals(dataValues.get(i).toString())) {
                    return false;
                }
            }
        }

        return true;
    }

}
