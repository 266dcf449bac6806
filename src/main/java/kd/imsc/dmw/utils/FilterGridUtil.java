/*
 * Fills a FilterGrid with the filter columns of the entity behind a form number, falling back to
 * an empty column list when the number is blank or its entity cannot be resolved. Columns come
 * from FormTreeBuilder and are pruned by removeInvalidFilterColumns before being set on the grid.
 */
package kd.imsc.dmw.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PictureProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.FilterGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
 * 过滤器控件的工具类
 **/
public class FilterGridUtil {

    private static final Log log = LogFactory.getLog(FilterGridUtil.class);

    private FilterGridUtil() {
    }

    /**
     * 设置过滤控件的字段列表
     *
     * @param entityNumber
     * @param filterGrid
     */
    public static void setFilterControl(String entityNumber, FilterGrid filterGrid) {
        if (StringUtils.isBlank(entityNumber)) {
            filterGrid.setFilterColumns(new ArrayList<>());
            return;
        }
        MainEntityType entityType = getEntityTypeByFormId(entityNumber);
        if (entityType == null) {
            filterGrid.setFilterColumns(new ArrayList<>());
            return;
        }
        FilterFieldBuildOption option = new FilterFieldBuildOption();
        option.setCompatibleProductMode(true);
        List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(entityType, option);
        removeInvalidFilterColumns(entityType, cols);
        filterGrid.setFilterColumns(cols);
        filterGrid.setEntityNumber(entityType.getName());
    }

    /**
     * Resolves the form's configured entity type id and loads that entity; any failure is logged
     * and gives null.
     */
    public static MainEntityType getEntityTypeByFormId(String formId) {
        MainEntityType entityType = null;
        try {
            String realEntityId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
            entityType = EntityMetadataCache.getDataEntityType(realEntityId);
        } catch (Exception e) {
            log.error(String.format("not find %s", formId), e);
        }
        return entityType;
    }

    private static void removeInvalidFilterColumns(MainEntityType entityType, List<Map<String,Object>> cols) {
        Map<String, IDataEntityProperty> fields = entityType.getAllFields();
        // Drops null columns, columns without a fieldName and columns whose field is a
        // PictureProp; columns naming a field the entity lacks are kept.
        cols.removeIf(col -> col == null || col.get("fieldName") == null || (fields.get(col.get("fieldName")) instanceof PictureProp));
    }


}
