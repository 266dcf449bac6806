/*
 * Builds an import template workbook from entity metadata. Each header-level property of the
 * entity becomes one column: its key on the first row and its localized caption on the second.
 * Entry collections and the primary key are left out.
 */
package kd.imsc.dmw.utils;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 标准导入模板：一个以实体编码命名的页签，第一行为字段标识，第二行为字段名称，数据从第三行开始
 */
public class StdTemplateHelper {

    private StdTemplateHelper() {
    }

    /**
     * 按实体 formId 的表头字段生成标准导入模板，fileName 作为文档标题
     */
    public static SXSSFWorkbook getStdImportTemplateStream(String formId, String fileName) {
        // Column order follows the order of the properties in the cached metadata for formId.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        // SXSSFWorkbook wraps an XSSFWorkbook, and the title is set on the wrapped workbook's core
        // properties.
        workbook.getXSSFWorkbook().getProperties().getCoreProperties().setTitle(fileName);
        Sheet sheet = workbook.createSheet(formId);
        Row keyRow = sheet.createRow(0);
        Row nameRow = sheet.createRow(1);
        int col = 0;
        for (IDataEntityProperty property : entityType.getProperties()) {
            // Sub-entry collections and the primary key are skipped; col advances only for kept
            // properties, so the columns have no gaps.
            if (property instanceof DynamicCollectionProperty || entityType.getPrimaryKeyName().equals(property.getName())) {
                continue;
            }
            LocaleString displayName = property.getDisplayName();
            // Falls back to the field key when there is no caption in the current locale: a field
            // "remark" with no caption shows "remark" on both rows.
            String name = displayName == null || StringUtil.isEmpty(displayName.getLocaleValue())
                    ? property.getName() : displayName.getLocaleValue();
            keyRow.createCell(col).setCellValue(property.getName());
            nameRow.createCell(col).setCellValue(name);
            col++;
        }
        return workbook;
    }
}
