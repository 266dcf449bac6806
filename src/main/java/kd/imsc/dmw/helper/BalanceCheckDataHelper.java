/*
 * Supports balance checking by building Algo DataSets from queried balance rows, running AlgoX
 * jobs, and reading report attachments. getGlBalanceDataSet joins each balance row with
 * assist-group and account lookups. getSheetNameMap and getSpreadjsonList both download the first
 * attachment for a report key. The first lists the visible sheet names with POI. The second loads
 * a spreadsheet Workbook and exports the sheets named by templates as compressed, Base64 text,
 * using readWorkSheetJson and compressJson in that order. The remaining static methods delegate
 * directly to DB, TaskHelper, IscConst or Thread.
 */
package kd.imsc.dmw.helper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.grapecity.documents.excel.IWorksheet;
import com.grapecity.documents.excel.IWorksheets;
import com.grapecity.documents.excel.OpenFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.TaskHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.imsc.dmw.consts.IscConst;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.eas.EasReportHelper;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 余额表、核算项目余额表下载和校验结果保存的辅助方法
 * Algo & AlgoX
 */
public class BalanceCheckDataHelper {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(BalanceCheckDataHelper.class);

    /**
     * The output must be attached before commit, and its id is captured beforehand because the
     * result is fetched by that id after the blocking commit returns.
     */
    public static DataSet jobSessionCommit(JobSession job, DataSetX allData){
        // 以DataSetX的结构声明输出
        RowMeta rowMeta = allData.getRowMeta();
        DataSetOutput out = new DataSetOutput(rowMeta);
        // 获取输出的id，提交后据此读取结果
        String id = out.getId();
        allData.output(out);
        // 提交作业，最长等待30分钟
        job.commit(30, TimeUnit.MINUTES);
        // 从job session中读取输出结果
        return job.readDataSet(id);
    }


    /**
     * 获取总账余额表DataSet
     *
     * @param fieldList 字段
     * @param dataList  查询结果
     * @return DataSet
     */
    public static DataSet getGlBalanceDataSet(List<Field> fieldList, List<Map<String, Object>> dataList,
        Map<String, Tuple<String, Map<String, String>>> assistMap, Map<String, Map<String, Object>> accountInfoMap)
        throws IOException {
        // Field order in fieldList must match the 29 values appended per row below, running from
        // the sequence number through yearcreditlocal.
        RowMeta rowMeta = new RowMeta(fieldList.toArray(new Field[0]));
        DataSetBuilder dataSetBuilder = Algo.create("RulesParamData").createDataSetBuilder(rowMeta);
        // Only appended rows take a number, so there are no gaps: if the second of three rows has
        // an unknown account, the others get 1 and 2.
        int seq = 1;
        for (Map<String, Object> dataMap : dataList) {
            String assgrpJson = "";
            String assgrpName = "";
            // Each row needs non-null assgrp and account values, because toString is called on
            // both.
            String assgrpId = dataMap.get("assgrp").toString();
            // A row whose assist group is missing from assistMap is kept with empty JSON and name;
            // otherwise item2 becomes the JSON and item1 the name.
            if (assistMap.get(assgrpId) != null) {
                Tuple<String, Map<String, String>> tuple = assistMap.get(assgrpId);
                assgrpJson = JSONUtils.toString(tuple.item2);
                assgrpName = tuple.item1;
            }
            // A row whose account is missing from accountInfoMap is skipped entirely, so the
            // result can have fewer rows than dataList.
            Map<String, Object> accountMap = accountInfoMap.get(dataMap.get("account").toString());
            if (accountMap != null) {
                dataSetBuilder.append(new Object[] {seq++, dataMap.get("account"), accountMap.get("accountnumber"),
                    accountMap.get("accountname"), accountMap.get("accountdc"), dataMap.get("assgrp"), assgrpJson,
                    assgrpName, dataMap.get("beginfor"), dataMap.get("beginlocal"), dataMap.get("booktype"),
                    dataMap.get("booktype.number"), dataMap.get("debitfor"), dataMap.get("debitlocal"),
                    dataMap.get("creditfor"), dataMap.get("creditlocal"), dataMap.get("currency"),
                    dataMap.get("currency.number"), dataMap.get("currency.name"), dataMap.get("endfor"),
                    dataMap.get("endlocal"), dataMap.get("org"), dataMap.get("org.number"), dataMap.get("period"),
                    dataMap.get("period.number"), dataMap.get("yeardebitfor"), dataMap.get("yeardebitlocal"),
                    dataMap.get("yearcreditfor"), dataMap.get("yearcreditlocal")});
            }
        }
        return dataSetBuilder.build();
    }

    /**
     * Delegates to DB.genLongId for the named table; this and the next two methods add no logic of
     * their own.
     */
    public static long genLongId(String tableName) {
        return DB.genLongId(tableName);
    }

    public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
        return DB.execute(dbRoute, sql, params);
    }

    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        return DB.executeBatch(dbRoute, sql, paramsList);
    }

    /**
     * Returns, for each key with a non-empty attachment list, the names of the non-hidden sheets
     * of its first attachment. Keys with a null or empty list are absent from the result. Each
     * file is downloaded fully into memory before parsing.
     */
    public static Map<String, Set<String>> getSheetNameMap(Map<String, List<Map<String, Object>>> attachmentMap) {
        Map<String, Set<String>> sheetNameMap = new HashMap<>(attachmentMap.size());
        for (Map.Entry<String, List<Map<String, Object>>> map : attachmentMap.entrySet()) {
            List<Map<String, Object>> attachmentList = map.getValue();
            if (CollectionUtils.isEmpty(attachmentList)) {
                continue;
            }
            // Only the first attachment in each list is read.
            Map<String, Object> valuemap = attachmentList.get(0);
            String filename = (String) valuemap.get("name");
            String type = "\\." + (String) valuemap.get("type");
            // The type is placed after an escaped dot and used as a regex, so name report.xlsx
            // with type xlsx gives report.
            filename = filename.split(type)[0];
            String relativeUrl = (String) valuemap.get("relativeUrl");

            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                FileServiceFactory.getAttachmentFileService().download(relativeUrl, outputStream, null);
                try (XSSFWorkbook xssfWorkbook = new XSSFWorkbook(
                         new ByteArrayInputStream(outputStream.toByteArray()))) {
                    int sheetNum = xssfWorkbook.getNumberOfSheets();
                    Set<String> sheetNameSet = new HashSet<>(16);
                    for (int i = 0; i < sheetNum; i++) {
                        // Hidden sheets are left out of the set.
                        boolean sheetHidden = xssfWorkbook.isSheetHidden(i);
                        if (!sheetHidden) {
                            XSSFSheet sheetAt = xssfWorkbook.getSheetAt(i);
                            sheetNameSet.add(sheetAt.getSheetName());
                        }
                    }
                    sheetNameMap.put(map.getKey(), sheetNameSet);
                }
            } catch (Exception e) {
                logger.error(map.getKey(), e);
                throw new DmwBizException(map.getKey(), e);
            }
        }
        return sheetNameMap;
    }

    /**
     * Builds one single-entry map per template id whose sheet name equals a worksheet name,
     * holding that sheet's JSON compressed, Base64-encoded and prefixed with base64. Template ids
     * without a matching sheet add nothing, so the list can be shorter than templateIdMap. The
     * report key must have a non-empty attachment list, since its first element is read directly.
     */
    public static List<Map<Long, String>> getSpreadjsonList(String reportId,
        Map<String, List<Map<String, Object>>> attachmentMap, Map<Long, String> templateIdMap) throws IOException {
        List<Map<String, Object>> attachmentList = attachmentMap.get(reportId);
        Map<String, Object> valuemap = attachmentList.get(0);
        String filename = (String) valuemap.get("name");
        String type = "\\." + (String) valuemap.get("type");
        filename = filename.split(type)[0];
        String relativeUrl = (String) valuemap.get("relativeUrl");
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        FileServiceFactory.getAttachmentFileService().download(relativeUrl, outputStream, null);

        // The download is first passed through EasReportHelper.readExcel and the result opened as
        // xlsx. Calculation is disabled before open so the workbook does not recalculate formulas
        // while loading.
        Workbook workbook = EasReportHelper.getWorkbook();
        try (InputStream inStream = new ByteArrayInputStream(
            EasReportHelper.readExcel(new ByteArrayInputStream(outputStream.toByteArray())).toByteArray())) {
            workbook.setEnableCalculation(false);
            workbook.open(inStream, OpenFileFormat.Xlsx);
        }

        // The whole workbook is serialized once, and each matched sheet is then cut out of this
        // same JSON.
        String workbookJson = workbook.toJson();
        IWorksheets worksheets = workbook.getWorksheets();
        List<Map<Long, String>> spreadjsonList = new ArrayList<>(templateIdMap.size());
        for (Map.Entry<Long, String> mapEntry : templateIdMap.entrySet()) {
            for (IWorksheet worksheet : worksheets) {
                // This match is exact and case-sensitive, while readWorkSheetJson compares names
                // ignoring case. The break stops at the first worksheet with the name.
                if (mapEntry.getValue().equals(worksheet.getName())) {
                    String json = readWorkSheetJson(workbookJson, worksheet.getName());
                    // The sheet JSON is UTF-8 encoded and gzip-compressed, then Base64-encoded;
                    // the bytes become text again before the prefix is added.
                    byte[] base64Byte = Base64.getEncoder().encode(compressJson(json));
                    Map<Long, String> spreadjsonMap = new HashMap<>(1);
                    spreadjsonMap.put(mapEntry.getKey(), "base64" + new String(base64Byte, StandardCharsets.UTF_8));
                    spreadjsonList.add(spreadjsonMap);
                    break;
                }
            }
        }
        return spreadjsonList;
    }

    // 只保留指定名称的sheet，并将其作为唯一的第一个sheet
    private static String readWorkSheetJson(String workBookJson, String sheetName) {
        // Removing through the key set's iterator deletes entries from sheets itself while
        // looping. If two keys match ignoring case, both are kept and both get index 0.
        JsonObject asJsonObject = JsonParser.parseString(workBookJson).getAsJsonObject();
        // Set before filtering, so sheetCount is 1 even when no key matches and sheets ends up
        // empty.
        asJsonObject.addProperty("sheetCount", 1);
        JsonObject sheets = asJsonObject.getAsJsonObject("sheets");
        Set<String> keySets = sheets.keySet();
        Iterator<String> iterator = keySets.iterator();
        while (iterator.hasNext()) {
            String currentSheetName = iterator.next();
            if (!sheetName.equalsIgnoreCase(currentSheetName)) {
                iterator.remove();
            } else {
                sheets.getAsJsonObject(currentSheetName).addProperty("index", 0);
            }
        }
        return asJsonObject.toString();
    }

    private static byte[] compressJson(String str) throws IOException {
        // Empty input yields an empty array, whose Base64 form is empty, so the stored value would
        // be just the prefix.
        if (str == null || str.isEmpty()) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(str.getBytes(StandardCharsets.UTF_8));
        // Closing finishes the gzip stream and writes its trailer, so the bytes are read only
        // after it.
        gzip.close();
        return out.toByteArray();
    }

    /**
     * Delegates to TaskHelper.isStop; the two getters below only expose IscConst values.
     */
    public static boolean isStop(String taskId) {
        return TaskHelper.isStop(taskId);
    }

    public static int getDeafultTimeOut() {
        return IscConst.DEFAULT_TIMEOUT;
    }

    public static int getIndexThree() {
        return IscConst.INDEX_THREE;
    }

    /**
     * Calls TaskHelper.stop only after TaskHelper.isStop reports true for the id, and returns
     * nothing, so a caller that must end its own work should check isStop itself.
     */
    public static void checkIsStop(String taskId) {
        if (TaskHelper.isStop(taskId)) {
            TaskHelper.stop(taskId);
        }
    }

    /**
     * InterruptedException is passed to the caller, not handled here.
     */
    public static void sleep(long sleepMillis) throws InterruptedException {
        Thread.sleep(sleepMillis);
    }

}
