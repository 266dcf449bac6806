// The stand-in's Excel import service (the host's importService.startImport): reads the uploaded sheet of the
// import page (first row: field keys; a second row of the fields' names, as the standard template has, is skipped;
// each further row: one object of the page's BillFormId), saves the rows to the ORM store and writes the import
// log (bos_importlog: importstatus 2 done / 1 failed, total, failed, msg, errfile, a temp xlsx of the failed rows
// with their reasons, and data {"info": {BillFormId: {total, failed, errFile, msg}}} as the host's ImportLogger).
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Imports {
    private Imports() {
    }

    /** Imports the file of an import page (custom params BillFormId, Url, ImportType new|override|overridenew, KeyFields). */
    public static void startImport(FormShowParameter page, Object logId) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "bos_importlog");
        String formId = page.getCustomParam("BillFormId");
        String type = page.getCustomParam("ImportType") == null ? "new" : page.getCustomParam("ImportType");
        String keys = page.getCustomParam("KeyFields");
        List<String> keyFields = new ArrayList<>();
        for (String k : (keys == null ? "" : keys).split(",")) {
            if (!k.trim().isEmpty()) {
                keyFields.add(k.trim());
            }
        }
        try {
            List<List<String>> rows = readFirstSheet(page.getCustomParam("Url"));
            List<String> head = rows.isEmpty() ? new ArrayList<>() : rows.remove(0);
            int firstRow = 2;
            if (!rows.isEmpty() && isNamesRow(formId, head, rows.get(0))) {
                rows.remove(0);
                firstRow = 3;
            }
            if (keyFields.isEmpty() && head.contains("number")) {
                keyFields.add("number");
            }
            List<DynamicObject> saved = new ArrayList<>();
            List<List<String>> failed = new ArrayList<>();
            for (int r = 0; r < rows.size(); r++) {
                List<String> row = rows.get(r);
                String reason = importRow(formId, type, keyFields, head, row, saved);
                if (reason != null) {
                    List<String> fail = new ArrayList<>(row);
                    while (fail.size() < head.size()) {
                        fail.add("");
                    }
                    fail.add("第" + (r + firstRow) + "行：" + reason);
                    failed.add(fail);
                }
            }
            SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
            log.set("total", rows.size());
            log.set("failed", failed.size());
            log.set("importstatus", "2");
            if (!failed.isEmpty()) {
                StringBuilder msg = new StringBuilder();
                failed.forEach(f -> msg.append(f.get(f.size() - 1)).append(System.lineSeparator()));
                log.set("msg", msg.toString());
                log.set("errfile", errorFile(formId, head, failed));
            }
        } catch (IOException | RuntimeException e) {
            log.set("importstatus", "1");
            log.set("msg", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        com.alibaba.fastjson.JSONObject logger = new com.alibaba.fastjson.JSONObject();
        logger.put("total", log.getInt("total"));
        logger.put("failed", log.getInt("failed"));
        logger.put("errFile", log.getString("errfile"));
        logger.put("msg", log.getString("msg"));
        log.set("data", "{\"info\": " + new com.alibaba.fastjson.JSONObject().fluentPut(formId, logger) + "}");
        SaveServiceHelper.update(log);
    }

    /** Whether a row holds the names of the head's fields (their display names, else their keys). */
    private static boolean isNamesRow(String formId, List<String> head, List<String> row) {
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(formId);
        for (int i = 0; i < head.size(); i++) {
            kd.bos.dataentity.metadata.IDataEntityProperty p = type.findProperty(head.get(i));
            String name = p == null || p.getDisplayName() == null || p.getDisplayName().getLocaleValue() == null
                    ? head.get(i) : p.getDisplayName().getLocaleValue();
            if (!head.get(i).isEmpty() && !name.equals(i < row.size() ? row.get(i) : "")) {
                return false;
            }
        }
        return !head.isEmpty();
    }

    /** The first sheet's rows as texts; a temp-file url or a file-service path. */
    private static List<List<String>> readFirstSheet(String url) throws IOException {
        File temp = LocalFiles.temp(url);
        List<List<String>> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = temp != null ? new FileInputStream(temp) : FileServiceFactory.getAttachmentFileService().getInputStream(url);
             Workbook workbook = WorkbookFactory.create(in)) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    cells.add(row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)).trim());
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    /** Null when the row is imported, else the reason it is not. */
    private static String importRow(String formId, String type, List<String> keyFields, List<String> head,
                                    List<String> row, List<DynamicObject> saved) {
        QFilter keyFilter = null;
        for (String key : keyFields) {
            int col = head.indexOf(key);
            String value = col >= 0 && col < row.size() ? row.get(col) : "";
            if (value.isEmpty()) {
                return "主键字段" + key + "为空";
            }
            QFilter f = new QFilter(key, "=", value);
            keyFilter = keyFilter == null ? f : keyFilter.and(f);
        }
        DynamicObject[] existing = keyFilter == null ? new DynamicObject[0]
            : BusinessDataServiceHelper.load(formId, String.join(",", head), keyFilter.toArray());
        String keyText = keyFilter == null ? "" : keyFilter.toString();
        if ("new".equals(type) && existing.length > 0) {
            return "数据已存在：" + keyText;
        }
        if ("override".equals(type) && existing.length == 0) {
            return "数据不存在：" + keyText;
        }
        DynamicObject obj = existing.length > 0 ? existing[0] : BusinessDataServiceHelper.newDynamicObject(formId);
        for (int i = 0; i < head.size(); i++) {
            String field = head.get(i);
            String value = i < row.size() ? row.get(i) : "";
            String refEntity = obj.getDynamicObjectType().getRefEntity(field);
            if (refEntity != null && !value.isEmpty()) {
                DynamicObject ref = BusinessDataServiceHelper.loadSingle(refEntity, new QFilter[] {new QFilter("number", "=", value)});
                if (ref == null) {
                    return field + "：" + value + "不存在";
                }
                obj.set(field, ref);
            } else {
                obj.set(field, value.isEmpty() ? null : value);
            }
        }
        saved.add(obj);
        return null;
    }

    private static String errorFile(String formId, List<String> head, List<List<String>> failed) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(formId);
            List<String> titles = new ArrayList<>(head);
            titles.add("错误信息");
            int r = 0;
            for (List<String> cells : prepend(titles, failed)) {
                Row row = sheet.createRow(r++);
                for (int c = 0; c < cells.size(); c++) {
                    row.createCell(c).setCellValue(cells.get(c));
                }
            }
            workbook.write(out);
            return LocalFiles.saveTemp(formId + "_失败数据.xlsx", new ByteArrayInputStream(out.toByteArray()));
        }
    }

    private static List<List<String>> prepend(List<String> first, List<List<String>> rest) {
        List<List<String>> all = new ArrayList<>();
        all.add(first);
        all.addAll(rest);
        return all;
    }
}
