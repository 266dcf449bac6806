/*
 * Describes the change for one entry of a mapped record: its EAS type, the corresponding target
 * entity type, and a free-form map of entry data. Fields start null and are read and written only
 * through the accessors.
 */
package kd.imsc.dmw.entity;

import java.util.Map;

public class EASEntryChange {

    //EAS类型
    private String easBosType;

    //星瀚对应的类型
    private String xhEntityType;

    private Map<String,Object> entryData;

    public String getEasBosType() {
        return easBosType;
    }

    public void setEasBosType(String easBosType) {
        this.easBosType = easBosType;
    }

    public String getXhEntityType() {
        return xhEntityType;
    }

    public void setXhEntityType(String xhEntityType) {
        this.xhEntityType = xhEntityType;
    }

    public Map<String, Object> getEntryData() {
        return entryData;
    }

    public void setEntryData(Map<String, Object> entryData) {
        this.entryData = entryData;
    }
}
