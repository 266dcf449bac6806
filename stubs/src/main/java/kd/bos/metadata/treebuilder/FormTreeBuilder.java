// Stand-in for the host platform's FormTreeBuilder: the filter columns of an entity, one per field.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FormTreeBuilder {
    public static List<Map<String, Object>> buildFilterColumns(MainEntityType entityType, FilterFieldBuildOption option) {
        List<Map<String, Object>> cols = new ArrayList<>();
        for (IDataEntityProperty p : entityType.getAllFields().values()) {
            Map<String, Object> col = new LinkedHashMap<>();
            col.put("fieldName", p.getName());
            col.put("caption", p.getDisplayName().toString());
            cols.add(col);
        }
        return cols;
    }
}
