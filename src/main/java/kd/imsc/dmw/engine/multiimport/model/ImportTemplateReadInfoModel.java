/*
 * Carries a parsed import template: the sheet names in workbook order and, for each sheet name,
 * the list of its header columns. The list fixes the order and the map gives lookup by name, so a
 * caller walks the list and looks each name up in the map.
 */
package kd.imsc.dmw.engine.multiimport.model;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

/**
 * 导入模板解析结果：页签名称（按顺序）及各页签首行字段
 */
public class ImportTemplateReadInfoModel {

    private List<String> sheetNameList;

    private Map<String, List<ExcelFieldInfoModel>> sheetTemplateMap;

    public List<String> getSheetNameList() {
        return sheetNameList;
    }

    public void setSheetNameList(List<String> sheetNameList) {
        this.sheetNameList = sheetNameList;
    }

    public Map<String, List<ExcelFieldInfoModel>> getSheetTemplateMap() {
        return sheetTemplateMap;
    }

    public void setSheetTemplateMap(Map<String, List<ExcelFieldInfoModel>> sheetTemplateMap) {
        this.sheetTemplateMap = sheetTemplateMap;
    }

    /**
     * JSON text: it is cached, stored in modelinfo_tag and parsed back with JSON.parseObject.
     */
    @Override
    public String toString() {
        // Nested columns serialize through their getters too, so the text holds every sheet's full
        // header.
        return JSON.toJSONString(this);
    }
}
