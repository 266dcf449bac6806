/*
 * Reads Excel uploads in two ways, both through ExcelReader with a SheetRowHandler callback.
 * getAllSheetInfo collects, for every sheet in order, the sheet name and the non-empty cells of
 * one field row as ExcelFieldInfoModel entries, and marks columns whose title starts with "*" as
 * required. writeStdImportFile loads every row of every sheet into memory and picks one sheet. It
 * then writes a new workbook whose first row holds the mapped standard field keys and whose later
 * rows hold only the mapped columns.
 */
package kd.imsc.dmw.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.errorcode.DmwImptException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 读取导入Excel的页签及字段行
 */
public class ImportExcelReadHelper {

    /**
     * 必录字段的列名前缀
     */
    public static final String MUST_FLAG = "*";

    private ImportExcelReadHelper() {
    }

    /**
     * @param headRowIndex 字段行的行号（0开始）
     * @param keepMustFlag 列名是否保留必录标记“*”
     * @return item1：页签名称（按顺序），item2：页签名称 -> 字段行的列（空列名不计）
     * @throws DmwImptException 文件无法读取（2001）
     */
    public static Tuple<List<String>, Map<String, List<ExcelFieldInfoModel>>> getAllSheetInfo(InputStream inputStream,
            int headRowIndex, boolean keepMustFlag) throws DmwImptException {
        // Both collections are filled by the callback as the reader reaches each sheet.
        // LinkedHashMap keeps the field lists in sheet order, matching the order of the name list.
        List<String> sheetNames = new ArrayList<>();
        Map<String, List<ExcelFieldInfoModel>> sheetFields = new LinkedHashMap<>();
        try {
            readSheetFields(inputStream, headRowIndex, keepMustFlag, sheetNames, sheetFields);
        } catch (IOException e) {
            // Only IOException is wrapped, with code 2001. Runtime failures from the reader pass
            // through unchanged.
            throw new DmwImptException(e.getMessage(), e, 2001);
        }
        return Tuple.create(sheetNames, sheetFields);
    }

    private static void readSheetFields(InputStream inputStream, int headRowIndex, boolean keepMustFlag,
                                        List<String> sheetNames, Map<String, List<ExcelFieldInfoModel>> sheetFields)
            throws IOException {
        // The anonymous handler keeps the current sheet name in a field, because row() is not
        // given the sheet and needs it to find the list to fill.
        new ExcelReader().read(inputStream, new ExcelReader.SheetRowHandler() {
            private String sheetName;

            @Override
            public void startSheet(int sheetIndex, String name) {
                sheetName = name;
                sheetNames.add(name);
                sheetFields.put(name, new ArrayList<>());
            }

            @Override
            public boolean row(int rowIndex, List<String> cells) {
                // Rows above the field row are skipped. Returning true asks for the next row.
                if (rowIndex < headRowIndex) {
                    return true;
                }
                // Every row that gets past the check adds its cells as fields. The list therefore
                // holds exactly one row only if the reader sends no further rows after this method
                // returns false.
                List<ExcelFieldInfoModel> fields = sheetFields.get(sheetName);
                for (int i = 0; i < cells.size(); i++) {
                    String title = cells.get(i);
                    // Empty titles are skipped, but i still counts them, so a field's column index
                    // stays its real position. For example, cells ["A", "", "*B"] give (0, "A",
                    // not required) and (2, "B", required).
                    if (title.isEmpty()) {
                        continue;
                    }
                    boolean must = title.startsWith(MUST_FLAG);
                    // With keepMustFlag false, "*Name" becomes "Name" (the "*" is dropped and the
                    // rest trimmed). With keepMustFlag true it stays "*Name". In both cases the
                    // required flag is true.
                    fields.add(new ExcelFieldInfoModel(i, must && !keepMustFlag ? title.substring(1).trim() : title, must));
                }
                return false;
            }
        });
    }

    /**
     * 把数据文件中页签sheetName（没有该页签时取第一个页签）写成标准导入文件：首行为映射到的标准字段标识，
     * 其后为数据行（全空行不写）；没有映射标准字段的列不写
     * @param columnFields Excel列名（不含“*”） -> 标准字段标识
     */
    public static void writeStdImportFile(InputStream inputStream, String sheetName, Map<String, String> columnFields,
                                          File outFile) throws IOException {
        // Every sheet is read in full here, before one is chosen, so memory grows with the whole
        // file and not just the chosen sheet.
        Map<String, List<List<String>>> sheets = new LinkedHashMap<>();
        new ExcelReader().read(inputStream, new ExcelReader.SheetRowHandler() {
            private List<List<String>> rows;

            @Override
            public void startSheet(int sheetIndex, String name) {
                rows = new ArrayList<>();
                sheets.put(name, rows);
            }

            @Override
            public boolean row(int rowIndex, List<String> cells) {
                rows.add(cells);
                return true;
            }
        });
        // An exact name match wins. Otherwise the first sheet read is used, and with no sheets at
        // all an empty list is used, which gives an output with an empty header row.
        List<List<String>> rows = sheets.containsKey(sheetName) ? sheets.get(sheetName)
                : sheets.values().stream().findFirst().orElse(new ArrayList<>());
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(outFile)) {
            // The output sheet takes the requested name even when the data fell back to the first
            // sheet, and is called "sheet1" only when no name was given.
            Sheet sheet = workbook.createSheet(sheetName == null ? "sheet1" : sheetName);
            List<Integer> columns = new ArrayList<>();
            Row head = sheet.createRow(0);
            List<String> titles = rows.isEmpty() ? new ArrayList<>() : rows.get(0);
            for (int i = 0; i < titles.size(); i++) {
                // The "*" prefix is removed and the rest trimmed, because the keys of columnFields
                // are titles without the required mark.
                String title = titles.get(i).startsWith(MUST_FLAG) ? titles.get(i).substring(1).trim() : titles.get(i);
                String field = columnFields == null ? null : columnFields.get(title);
                if (field != null && !field.isEmpty()) {
                    // Mapped columns are packed to the left. columns records which source index
                    // feeds each output column. For example, titles ["*Code", "Memo", "Name"] with
                    // {Code -> number, Name -> name} give the header [number, name] and columns
                    // [0, 2].
                    head.createCell(columns.size()).setCellValue(field);
                    columns.add(i);
                }
            }
            int rowNum = 1;
            // The first row is the title row and is skipped. Math.min keeps subList valid when
            // rows is empty.
            for (List<String> data : rows.subList(Math.min(1, rows.size()), rows.size())) {
                // A row is dropped only when every cell is empty, including unmapped ones. rowNum
                // advances only for written rows, so the output has no gaps.
                if (data.stream().allMatch(String::isEmpty)) {
                    continue;
                }
                Row row = sheet.createRow(rowNum++);
                for (int c = 0; c < columns.size(); c++) {
                    // Source rows shorter than a mapped column's index get an empty string for
                    // that cell.
                    row.createCell(c).setCellValue(columns.get(c) < data.size() ? data.get(columns.get(c)) : "");
                }
            }
            workbook.write(out);
        }
    }
}
