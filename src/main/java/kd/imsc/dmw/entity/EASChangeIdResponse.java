/*
 * Carries the result of mapping one EAS record to its counterpart: the EAS id and type, the new
 * Long id and target entity type, and per-entry changes keyed by String. It is a plain holder with
 * getters and setters and no validation, so every field, including the entry map, stays null until
 * set.
 */
package kd.imsc.dmw.entity;

import java.util.Map;

public class EASChangeIdResponse {

    //EAS原始数据id
    private String EASId;

    //星瀚对应的数据id
    private Long xhId;

    //EAS类型
    private String easBosType;

    //星瀚对应的类型
    private String xhEntityType;

    //单据体ID变更返回
    private Map<String, EASEntryChange> entryList;

    public String getEASId() {
        return EASId;
    }

    public void setEASId(String EASId) {
        this.EASId = EASId;
    }

    public Long getXhId() {
        return xhId;
    }

    public void setXhId(Long xhId) {
        this.xhId = xhId;
    }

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

    public Map<String, EASEntryChange> getEntryList() {
        return entryList;
    }

    public void setEntryList(Map<String, EASEntryChange> entryList) {
        this.entryList = entryList;
    }
}
