/*
 * Writes tabular data into a one-sheet xlsx workbook in memory, saves it as a temporary file and
 * starts a download through the given view. The rows are ordered first, then a header and the data
 * rows are written. Each value's Java type picks the cell type.
 */
package kd.imsc.dmw.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IFormView;
import kd.imsc.dmw.errorcode.DmwBizException;

/**
 * Excel导出帮助类
 */
public class ExcelExportHelper {

    private ExcelExportHelper() {
    }

    /**
     * 将Map中的数据导出到Excel并下载：第一行为表头，其后每个键一行（键为行号文本，按行号排序）。
     *
     * @param name 文件及工作表名称
     * @param head 表头
     * @param rows 行号 -> 行数据
     * @param view 下载文件的视图
     */
    public static void exportMapToExcel(String name, List<String> head, Map<String, List<Object>> rows, IFormView view) {
        // Keys are row numbers stored as text, so they are ordered by length first and then as
        // strings. This matches numeric order for non-negative numbers without leading zeros: 2
        // comes before 10, while plain string order would put 10 first.
        Map<String, List<Object>> sorted = new TreeMap<>(Comparator.comparingInt(String::length)
                .thenComparing(Comparator.naturalOrder()));
        sorted.putAll(rows);
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // createSafeSheetName replaces characters that Excel forbids in sheet names and
            // shortens overlong names, so any file name can be used.
            Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(name));
            Row headRow = sheet.createRow(0);
            for (int i = 0; i < head.size(); i++) {
                headRow.createCell(i).setCellValue(head.get(i));
            }
            int rowIndex = 1;
            for (List<Object> values : sorted.values()) {
                Row row = sheet.createRow(rowIndex++);
                for (int i = 0; i < values.size(); i++) {
                    setCellValue(row.createCell(i), values.get(i));
                }
            }
            workbook.write(out);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(name + ".xlsx", out.toByteArray(), 5000);
            view.download(url);
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, carrying their message for display.
            throw new DmwBizException(e.getMessage(), e);
        }
    }

    private static void setCellValue(Cell cell, Object value) {
        if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
        } else if (value != null) {
            cell.setCellValue(value.toString());
        }
    }
}
