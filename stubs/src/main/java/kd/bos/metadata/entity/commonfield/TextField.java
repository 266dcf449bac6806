// Stand-in for the host platform's TextField: the metadata of a text field.
package kd.bos.metadata.entity.commonfield;

public class TextField {
    private String id;
    private String key;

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
}
