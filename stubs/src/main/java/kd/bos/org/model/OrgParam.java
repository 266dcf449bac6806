// Stand-in for the host platform's OrgParam: an org and its places per view number.
package kd.bos.org.model;

import java.util.Map;
import java.util.TreeMap;

public class OrgParam {
    private long id;
    private Map<String, OrgDutyView> multiViewMap = new TreeMap<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Map<String, OrgDutyView> getMultiViewMap() {
        return multiViewMap;
    }

    public void setMultiViewMap(Map<String, OrgDutyView> multiViewMap) {
        this.multiViewMap = multiViewMap;
    }
}
