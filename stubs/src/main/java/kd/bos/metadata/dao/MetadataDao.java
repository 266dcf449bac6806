// Stand-in for the host platform's MetadataDao: a form's metadata read from its layout (the id of
// a form is its form id; an entry grid's columns are its "items").
package kd.bos.metadata.dao;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import standin.Layouts;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return Layouts.layout(number) == null ? null : number;
    }

    @SuppressWarnings("unchecked")
    public static <T> T readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Entity) {
            return (T) new EntityMetadata(Layouts.entityType(Layouts.entityOf(id)));
        }
        FormMetadata form = new FormMetadata();
        JSONObject layout = Layouts.layout(id);
        form.setName(new kd.bos.dataentity.entity.LocaleString(layout == null || layout.getString("name") == null ? id
                : layout.getString("name")));
        JSONObject controls = layout == null ? null : layout.getJSONObject("controls");
        for (Map.Entry<String, Object> c : controls == null ? new JSONObject().entrySet() : controls.entrySet()) {
            String type = c.getValue() instanceof JSONObject ? ((JSONObject) c.getValue()).getString("type")
                    : String.valueOf(c.getValue());
            ControlAp ap = "EntryGrid".equals(type) ? new EntryAp() : new ControlAp();
            ap.setId(c.getKey());
            ap.setKey(c.getKey());
            JSONArray items = c.getValue() instanceof JSONObject ? ((JSONObject) c.getValue()).getJSONArray("items") : null;
            for (Object item : ap instanceof EntryAp && items != null ? items : new JSONArray()) {
                ControlAp<?> column = new ControlAp<>();
                column.setId(item.toString());
                column.setKey(item.toString());
                ((EntryAp) ap).getItems().add(column);
            }
            form.getItems().add(ap);
        }
        return (T) form;
    }
}
