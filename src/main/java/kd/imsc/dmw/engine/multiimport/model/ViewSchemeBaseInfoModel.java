/*
 * Gathers the stored header data of an existing scheme, so the wizard can refill its fields when
 * the scheme is edited. All fields are set through plain setters with no checks and stay null
 * until set.
 */
package kd.imsc.dmw.engine.multiimport.model;

import java.util.Map;

/**
 * 方案向导编辑已有方案时的基础信息
 */
public class ViewSchemeBaseInfoModel {

    private String number;

    private String name;

    /**
     * 导入对象主键数组，用于多选基础资料字段赋值
     */
    private Object targetObjs;

    private String useStatus;

    /**
     * Typed as Object and stored without conversion, so it holds whatever the caller assigned.
     */
    private Object share;

    private String desc;

    /**
     * Attachment data keyed by text. The setter keeps the caller's map instance, so later changes
     * to that map are visible here.
     */
    private Map<String, Object> attachMap;

    private String templateInfo;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getTargetObjs() {
        return targetObjs;
    }

    public void setTargetObjs(Object targetObjs) {
        this.targetObjs = targetObjs;
    }

    public String getUseStatus() {
        return useStatus;
    }

    public void setUseStatus(String useStatus) {
        this.useStatus = useStatus;
    }

    public Object getShare() {
        return share;
    }

    public void setShare(Object share) {
        this.share = share;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Map<String, Object> getAttachMap() {
        return attachMap;
    }

    public void setAttachMap(Map<String, Object> attachMap) {
        this.attachMap = attachMap;
    }

    public String getTemplateInfo() {
        return templateInfo;
    }

    public void setTemplateInfo(String templateInfo) {
        this.templateInfo = templateInfo;
    }
}
