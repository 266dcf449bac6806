// Stand-in for the host platform's OrgDutyView: an org's place in one view (parent and properties).
package kd.bos.org.model;

import java.util.HashMap;
import java.util.Map;

public class OrgDutyView {
    private final long parentId;
    private Map<String, Object> propertyMap = new HashMap<>();

    public OrgDutyView(long parentId) {
        this.parentId = parentId;
    }

    public long getParentId() {
        return parentId;
    }

    public Map<String, Object> getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(Map<String, Object> propertyMap) {
        this.propertyMap = propertyMap;
    }
}
