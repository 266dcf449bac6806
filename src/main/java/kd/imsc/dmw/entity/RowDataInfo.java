/*
 * Record of one text cell read from an xlsx row, with its column, value and style. It also keeps
 * the row's first and last cell numbers, so a consumer can tell where the cell sits within the
 * row's filled range. All fields are final and set once in the constructor.
 */
package kd.imsc.dmw.entity;

import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * <p>
 * Excel 行内一个文本单元格的数据：列号、值、样式，以及所在行首末单元格的位置
 * </p>
 */
public class RowDataInfo {

    private final int columnIndex;

    private final String cellValue;

    private final XSSFCellStyle cellStyle;

    private final int rowFirstCellNum;

    private final int rowLastCellNum;

    public RowDataInfo(int columnIndex, String cellValue, XSSFCellStyle cellStyle, int rowFirstCellNum,
                       int rowLastCellNum) {
        this.columnIndex = columnIndex;
        this.cellValue = cellValue;
        this.cellStyle = cellStyle;
        this.rowFirstCellNum = rowFirstCellNum;
        this.rowLastCellNum = rowLastCellNum;
    }

    public String getCellValue() {
        return cellValue;
    }

    public XSSFCellStyle getCellStyle() {
        return cellStyle;
    }

    public int getRowFirstCellNum() {
        return rowFirstCellNum;
    }

    public int getRowLastCellNum() {
        return rowLastCellNum;
    }
}
