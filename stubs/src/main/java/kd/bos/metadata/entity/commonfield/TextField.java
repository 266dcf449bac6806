// Stand-in for the host platform's TextField: the metadata of a text field.
package kd.bos.metadata.entity.commonfield;

public class TextField {
    private String id;
    private String key;
    private kd.bos.dataentity.entity.LocaleString name;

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

    public kd.bos.dataentity.entity.LocaleString getName() {
        return name;
    }

    public void setName(kd.bos.dataentity.entity.LocaleString name) {
        this.name = name;
    }
}
