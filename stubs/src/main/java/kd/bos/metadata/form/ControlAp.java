// Stand-in for the host platform's ControlAp: the metadata of a control; createControl() gives the
// description a container adds at run time, buildRuntimeControl() the control itself.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T extends kd.bos.form.control.Control> {
    private String id;
    private String key;
    private String parentId;
    private LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id == null ? key : id);
        control.put("key", key);
        control.put("parentId", parentId);
        control.put("name", name == null ? null : name.toString());
        return control;
    }

    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.control.Control control = new kd.bos.form.control.Control();
        control.setKey(key);
        return control;
    }
}
