/*
 * Base for configs that wrap one DynamicObject, possibly null; subclasses only supply how the
 * object is obtained.
 */
package kd.imsc.dmw.engine.eas.core.config;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 对象配置：包装一个数据对象（手工执行的方案没有对象，可为null）
 */
public abstract class AbstractObjConfig {

    private final DynamicObject obj;

    protected AbstractObjConfig(DynamicObject obj) {
        this.obj = obj;
    }

    public DynamicObject getObj() {
        return obj;
    }

    /**
     * 对象主键，无对象时为null
     */
    public Long getObjId() {
        // Converting through String.valueOf accepts a key held as Long, Integer or numeric String;
        // a non-numeric key throws NumberFormatException.
        return obj == null || obj.getPkValue() == null ? null : Long.valueOf(String.valueOf(obj.getPkValue()));
    }
}
