/*
 * Checks an uploaded collection file against the standard template. doCheck must run first: it
 * streams the workbook once and records the first sheet's name, its row-0 field ids, the count of
 * non-blank rows from the third row on, and every cell that matches a script-like pattern.
 * isRightEntity, hasDataRow and validSensitiveFields only read that recorded state. isRightEntity
 * also loads the collection detail named by the page's collectId parameter to learn which entity
 * the sheet must be named after. The lists only accumulate, so doCheck should run once per
 * instance.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect.upload;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.poi.ss.util.CellReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.helper.ExcelReader;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 收集数据文件（标准导入模板）校验：页签以收集对象的实体编码命名，第一行为字段标识，第二行为字段名称，数据从第三行开始
 * （与 StdTemplateHelper 生成的模板相同）；收集对象取页面参数 collectId 的收集明细的数据对象
 */
public class ExcelDataChecker {

    /** 含脚本标记的文本视为敏感字符 */
    private static final Pattern SENSITIVE = Pattern.compile("<\\s*/?\\s*[a-zA-Z!]|javascript:", Pattern.CASE_INSENSITIVE);

    private final IFormView view;

    private final InputStream inputStream;

    private String sheetName;

    private final List<String> fieldKeys = new ArrayList<>();

    private int dataRowCount;

    private final List<String> sensitiveCells = new ArrayList<>();

    public ExcelDataChecker(IFormView view, InputStream inputStream) {
        this.view = view;
        this.inputStream = inputStream;
    }

    public static String getExcelFormatErrorTips() {
        return ResManager.loadKDString("文件格式不正确，请使用下载的收集模板填写后上传：页签为收集对象的编码，第一行为字段标识，第二行为字段名称，数据从第三行开始。",
                "ExcelDataChecker_0", "imsc-dmw-platform");
    }

    /**
     * 读取第一个页签：页签名、字段标识行、数据行数及含敏感字符的单元格
     */
    public void doCheck() throws IOException {
        new ExcelReader().read(inputStream, new ExcelReader.SheetRowHandler() {
            private boolean first;

            @Override
            public void startSheet(int sheetIndex, String name) {
                // Only sheet index 0 is recorded; rows of any other sheet are skipped.
                first = sheetIndex == 0;
                if (first) {
                    sheetName = name;
                }
            }

            @Override
            public boolean row(int rowIndex, List<String> cells) {
                if (!first) {
                    return false;
                }
                // Row 0 holds field ids and row 1 field names, so only rows from index 2 that have
                // some non-blank cell count as data, and blank header cells are dropped.
                if (rowIndex == 0) {
                    cells.stream().filter(StringUtil::isNotEmpty).forEach(fieldKeys::add);
                } else if (rowIndex > 1 && cells.stream().anyMatch(StringUtil::isNotEmpty)) {
                    dataRowCount++;
                }
                // Every row is scanned, headers included; a match at rowIndex 2, column 0 is
                // reported as "A3" because CellReference takes zero-based indexes.
                for (int i = 0; i < cells.size(); i++) {
                    if (SENSITIVE.matcher(cells.get(i)).find()) {
                        sensitiveCells.add(new CellReference(rowIndex, i).formatAsString());
                    }
                }
                return true;
            }
        });
    }

    /**
     * 页签是收集对象的实体编码，且字段标识都是该实体的字段
     */
    public boolean isRightEntity() {
        String formId = getCollectFormId();
        // The check fails when no collection detail is found, when the sheet is not named exactly
        // after the detail's data object id, or when row 0 had no ids.
        if (StringUtil.isEmpty(formId) || !formId.equals(sheetName) || fieldKeys.isEmpty()) {
            return false;
        }
        // Every id must be a property name of that entity, so one extra or misspelt id fails the
        // whole check.
        return fieldKeys.stream().allMatch(key -> EntityMetadataCache.getDataEntityType(formId).getProperties().containsKey(key));
    }

    public boolean hasDataRow() {
        return dataRowCount > 0;
    }

    /**
     * 不含敏感字符时返回true；否则在 tipsInfo 中给出 title 和 content（单元格位置）
     */
    public boolean validSensitiveFields(Map<String, String> tipsInfo) {
        if (sensitiveCells.isEmpty()) {
            return true;
        }
        tipsInfo.put("title", ResManager.loadKDString("文件中含有敏感字符，请修改后再上传：", "ExcelDataChecker_1", "imsc-dmw-platform"));
        // Cell addresses are joined with commas, for example "A3,C5".
        tipsInfo.put("content", String.join(",", sensitiveCells));
        return false;
    }

    private String getCollectFormId() {
        long collectId = CommonUtils.getLongCustomParamValue(view, "collectId");
        // A missing or zero collectId skips the load and yields null, which makes isRightEntity
        // return false.
        DynamicObject detail = collectId == 0L ? null : BusinessDataServiceHelper.loadSingle(collectId, "dmw_projectdetail");
        return detail == null ? null : DynamicObjectUtils.getStrPkValue(detail, "dataobjid");
    }
}
