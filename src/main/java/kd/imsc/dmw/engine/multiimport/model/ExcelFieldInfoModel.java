/*
 * Holds one column of a sheet's first row: its position, its name with the required marker
 * stripped, and whether it is required. The no-argument constructor and the setters let instances
 * be rebuilt from JSON.
 */
package kd.imsc.dmw.engine.multiimport.model;

import com.alibaba.fastjson.JSON;

/**
 * Excel页签首行的一列：列号、列名（去掉必录标记“*”）及是否必录
 */
public class ExcelFieldInfoModel {

    private int index;

    private String name;

    private boolean must;

    public ExcelFieldInfoModel() {
    }

    public ExcelFieldInfoModel(int index, String name, boolean must) {
        this.index = index;
        this.name = name;
        this.must = must;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMust() {
        return must;
    }

    public void setMust(boolean must) {
        this.must = must;
    }

    /**
     * Columns are compared by this text, so it depends only on the values (fields in name order).
     */
    @Override
    public String toString() {
        // For example, column 2 named Code and required gives
        // {"index":2,"must":true,"name":"Code"}.
        return JSON.toJSONString(this);
    }
}
