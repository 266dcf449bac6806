/*
 * A SheetRowHandler that copies, for each sheet it is given, one row of cell text into a
 * same-named sheet of the target streaming workbook.
 */
package kd.imsc.dmw.helper;

import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 把每个页签的首行（字段行）复制到目标工作簿，数据行不复制
 */
public class ReadSheetHeadRowHandler implements ExcelReader.SheetRowHandler {

    private final SXSSFWorkbook workbook;

    /**
     * The sheet currently being written. startSheet replaces it, so row() always writes into the
     * latest sheet.
     */
    private Sheet sheet;

    public ReadSheetHeadRowHandler(SXSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    @Override
    public void startSheet(int sheetIndex, String sheetName) {
        sheet = workbook.createSheet(sheetName);
    }

    @Override
    public boolean row(int rowIndex, List<String> cells) {
        // Whatever row arrives is written as row 0 of the target sheet.
        Row row = sheet.createRow(0);
        for (int i = 0; i < cells.size(); i++) {
            row.createCell(i).setCellValue(cells.get(i));
        }
        // Returning false after the first row passes only that row on to this handler.
        return false;
    }
}
