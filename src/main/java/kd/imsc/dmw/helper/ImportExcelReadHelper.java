package kd.imsc.dmw.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;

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
     */
    public static Tuple<List<String>, Map<String, List<ExcelFieldInfoModel>>> getAllSheetInfo(InputStream inputStream,
            int headRowIndex, boolean keepMustFlag) throws IOException {
        List<String> sheetNames = new ArrayList<>();
        Map<String, List<ExcelFieldInfoModel>> sheetFields = new LinkedHashMap<>();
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
                if (rowIndex < headRowIndex) {
                    return true;
                }
                List<ExcelFieldInfoModel> fields = sheetFields.get(sheetName);
                for (int i = 0; i < cells.size(); i++) {
                    String title = cells.get(i);
                    if (title.isEmpty()) {
                        continue;
                    }
                    boolean must = title.startsWith(MUST_FLAG);
                    fields.add(new ExcelFieldInfoModel(i, must && !keepMustFlag ? title.substring(1).trim() : title, must));
                }
                return false;
            }
        });
        return Tuple.create(sheetNames, sheetFields);
    }
}
