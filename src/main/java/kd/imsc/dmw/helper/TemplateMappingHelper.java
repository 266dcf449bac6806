/*
 * Builds the list of standard fields an import object offers for column mapping, read from the
 * entity metadata cache: every top-level property except entry collections and the primary key,
 * paired with its display name in the current locale. getFieldNames resolves ids against that same
 * list, so both methods agree on which fields exist.
 */
package kd.imsc.dmw.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.model.FieldMappingModel;

/**
 * 导入对象的标准字段（表头字段，不含主键与分录）
 */
public class TemplateMappingHelper {

    private TemplateMappingHelper() {
    }

    public static List<FieldMappingModel> getFormFieldsMapping(String formId) {
        List<FieldMappingModel> fields = new ArrayList<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        // An unknown form id gives an empty list rather than an error, so getFieldNames then
        // echoes every id back unchanged.
        if (entityType == null) {
            return fields;
        }
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof DynamicCollectionProperty || property.getName().equals(entityType.getPrimaryKeyName())) {
                continue;
            }
            fields.add(new FieldMappingModel(property.getName(), property.getDisplayName().getLocaleValue()));
        }
        return fields;
    }

    /**
     * 字段标识串（如“,number,name,”）对应的字段名称，以“,”分隔
     */
    public static String getFieldNames(String formId, String fieldIds) {
        if (StringUtils.isEmpty(fieldIds)) {
            return "";
        }
        List<String> names = new ArrayList<>();
        List<FieldMappingModel> fields = getFormFieldsMapping(formId);
        // Empty segments from leading, trailing or doubled commas are skipped, and an id with no
        // matching field keeps its own text, so ",number,xyz," yields the display name of number
        // followed by ",xyz".
        for (String fieldId : fieldIds.split(",")) {
            if (StringUtils.isEmpty(fieldId)) {
                continue;
            }
            names.add(fields.stream().filter(f -> fieldId.equals(f.getStdFieldId())).map(FieldMappingModel::getStdFieldName)
                    .findFirst().orElse(fieldId));
        }
        return String.join(",", names);
    }
}
