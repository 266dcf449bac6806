/*
 * Walks an Excel workbook sheet by sheet and passes each row to a callback as a list of cell
 * texts. For every sheet the handler is told the sheet first, then receives its rows in order.
 */
package kd.imsc.dmw.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Excel读取：按页签、按行把单元格文本交给处理器
 */
public class ExcelReader {

    /**
     * 行处理器
     */
    public interface SheetRowHandler {

        /**
         * 开始读取一个页签
         */
        void startSheet(int sheetIndex, String sheetName);

        /**
         * 处理一行，返回false时不再读取本页签其余行
         * @param rowIndex 行号（0开始）
         * @param cells 单元格文本，空单元格为""
         */
        boolean row(int rowIndex, List<String> cells);
    }

    public void read(InputStream inputStream, SheetRowHandler handler) throws IOException {
        // DataFormatter renders each cell as Excel displays it, so numbers and dates arrive as
        // formatted text rather than raw values.
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(inputStream)) {
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                handler.startSheet(i, sheet.getSheetName());
                // The sheet iterator skips rows that were never created, so the row indexes passed
                // on may have gaps.
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    // getLastCellNum is one past the last cell, so a row whose last cell is in
                    // column 3 yields four entries, with missing cells as blank text.
                    for (int c = 0; c < row.getLastCellNum(); c++) {
                        Cell cell = row.getCell(c);
                        cells.add(cell == null ? "" : formatter.formatCellValue(cell).trim());
                    }
                    if (!handler.row(row.getRowNum(), cells)) {
                        // This ends only the current sheet; reading resumes with the next one.
                        break;
                    }
                }
            }
        }
    }
}
